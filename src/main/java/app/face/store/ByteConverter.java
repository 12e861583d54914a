/*
 * Converts face embeddings between float arrays and the byte blobs stored in the database, using
 * ByteBuffer's default big-endian order both ways so a round trip gives back the same floats.
 */
package app.face.store;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class ByteConverter {
    public static final ByteConverter INSTANCE = new ByteConverter();

    public static final byte[] toBytes(float[] floatArray) {
        if (floatArray == null) {
            return null;
        } else {
            // Room for 192 floats of 4 bytes each
            ByteBuffer buffer = ByteBuffer.allocate(768);
            FloatBuffer floatBuffer = buffer.asFloatBuffer();
            // More than 192 floats overflow the buffer and throw; fewer leave trailing zero bytes
            // that toFloats reads back as extra 0.0 floats.
            floatBuffer.put(floatArray);
            return buffer.array();
        }
    }

    public static final float[] toFloats(byte[] byteArray) {
        if (byteArray == null) return null;
        FloatBuffer buffer = ByteBuffer.wrap(byteArray).asFloatBuffer();
        // The limit is the byte length divided by 4, rounded down, e.g. 768 bytes give 192 floats.
        float[] floatArray = new float[buffer.limit()];
        buffer.get(floatArray);
        return floatArray;
    }
}
