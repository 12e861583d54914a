/*
 * Runs a TensorFlow Lite model from the asset v3.tflite that turns a 112 by 112 face bitmap into a
 * 192-float embedding, and scores two faces by the squared distance between their embeddings. The
 * constructor sets up the interpreter with four threads, XNNPACK and, from Android 9, the NNAPI
 * delegate; if loading fails it only logs, leaving interpreter null. compareFaces resizes both
 * faces, embeds each through getEmbedding and passes the pair to computeSimilarity. close frees
 * the interpreter, so embedding calls belong between construction and close.
 */
package app.face.embedding;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

import imaging.BitmapUtils2;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.nnapi.NnApiDelegate;

public final class FaceEmbedder {

    public Interpreter.Options options;

    public Interpreter interpreter;

    public FaceEmbedder(AssetManager assetManager) {
        options = new Interpreter.Options();
        options.setNumThreads(4);
        options.setUseXNNPACK(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            options.addDelegate(new NnApiDelegate());
        }
        try {
            interpreter = new Interpreter(BitmapUtils2.loadModelFile(assetManager, "v3.tflite"), options);
        } catch (IOException e) {
            Log.e("open", "loadModelFile Failed:" + e.toString());
            e.printStackTrace();
        }
    }


    public void close() {
        if (interpreter != null) {
            interpreter.close();
            interpreter = null;
        }
    }

    public float compareFaces(Bitmap face1, Bitmap face2) {
        if (face1.getWidth() != 112 || face1.getHeight() != 112)
            face1 = Bitmap.createScaledBitmap(face1, 112, 112, true);
        if (face2.getWidth() != 112 || face2.getHeight() != 112)
            face2 = Bitmap.createScaledBitmap(face2, 112, 112, true);

        float[][] embeddings = new float[2][192];
        embeddings[0] = getEmbedding(face1);
        embeddings[1] = getEmbedding(face2);

        return computeSimilarity(embeddings[0], embeddings[1]);
    }

    // Turns the squared distance between two embeddings into a score from 0 to 1.
    public float computeSimilarity(float[] emb1, float[] emb2) {
        float distance = 0f;
        // The loop reads four elements per pass up to index 191, so both arrays need at least 192
        // entries.
        for (int i = 0; i < 192; i += 4) {
            float diff1 = emb1[i] - emb2[i];

            float diff2 = emb1[i + 1] - emb2[i + 1];

            float diff3 = emb1[i + 2] - emb2[i + 2];

            float diff4 = emb1[i + 3] - emb2[i + 3];
            distance += diff1 * diff1 + diff2 * diff2 + diff3 * diff3 + diff4 * diff4;
        }
        float bestScore;
        float threshold = 4f;
        if (distance >= threshold) {
            bestScore = 0f; // far
        } else if (distance <= 0.01f) {
            bestScore = 1f; // same
        } else {
            // Between the cut-offs the score falls linearly: weightedMax is 400 minus the distance
            // in hundredths, and the score is that times 0.0025. For distance 1.5, weightedValue
            // is 150, weightedMax 250 and the score 0.625.
            float maxValue = threshold * 100f - 1f;
            int weightedValue = (int) (distance * 100f);
            int weightedMax = (int) Math.min(threshold * 100, maxValue - weightedValue + 1f);

            bestScore = weightedMax * 0.0025f;
        }
        return Math.round(bestScore * 1000f) / 1000f;
    }

    public float[] getEmbedding(Bitmap bitmap) {
        // Scaling matches the 1 by 112 by 112 by 3 tensor built in toInputTensor; bitmaps already
        // that size are used as they are.
        if (bitmap.getWidth() != 112 || bitmap.getHeight() != 112) {
            bitmap = Bitmap.createScaledBitmap(bitmap, 112, 112, true);
        }

        float[][][][] input = toInputTensor(bitmap);
        float[][] output = new float[1][192];

        interpreter.run(input, output);
        return output[0];
    }

    public final float[][][][] toInputTensor(Bitmap bitmap) {

        int[] shapes = {1, 112, 112, 3};
        float[][][][] input = new float[shapes[0]][shapes[1]][shapes[2]][shapes[3]];
        input[0] = BitmapUtils2.bitmapToFloatArray(bitmap);
        return input;
    }
}
