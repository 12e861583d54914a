// Stand-in for the TensorFlow Lite runtime (no JVM build is served here). It reads no weights:
// run turns the [1][112][112][3] input into 192 floats, the mean of each channel over an 8x8 grid
// of 14x14-pixel cells, scaled to unit length. The same face gives the same vector (score 1);
// clearly different faces fall below 0.85 in FaceEmbedder.computeSimilarity.
package org.tensorflow.lite;

import org.tensorflow.lite.nnapi.NnApiDelegate;

import java.nio.ByteBuffer;

public final class Interpreter implements AutoCloseable {
    private static final int GRID = 8;

    public Interpreter(ByteBuffer model, Options options) {
    }

    public void run(Object input, Object output) {
        float[][][] image = ((float[][][][]) input)[0];
        float[] embedding = ((float[][]) output)[0];
        int cellH = image.length / GRID;
        int cellW = image[0].length / GRID;
        double norm = 0;
        for (int gy = 0; gy < GRID; gy++) {
            for (int gx = 0; gx < GRID; gx++) {
                for (int c = 0; c < 3; c++) {
                    float sum = 0;
                    for (int y = gy * cellH; y < (gy + 1) * cellH; y++) {
                        for (int x = gx * cellW; x < (gx + 1) * cellW; x++) {
                            sum += image[y][x][c];
                        }
                    }
                    float mean = sum / (cellH * cellW);
                    embedding[(gy * GRID + gx) * 3 + c] = mean;
                    norm += mean * mean;
                }
            }
        }
        float length = (float) Math.sqrt(norm);
        if (length == 0) return;
        for (int i = 0; i < embedding.length; i++) {
            embedding[i] /= length;
        }
    }

    /**
     * Frees nothing; TensorFlow Lite's close releases native memory.
     */
    @Override
    public void close() {
    }

    /**
     * Setters are ignored; TensorFlow Lite applies them when running.
     */
    public static class Options {
        public Options setNumThreads(int numThreads) {
            return this;
        }

        public Options setUseXNNPACK(boolean useXNNPACK) {
            return this;
        }

        public Options addDelegate(NnApiDelegate delegate) {
            return this;
        }
    }
}
