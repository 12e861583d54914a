/*
 * Compares two face bitmaps by building an embedder from the app assets and returning its
 * similarity score.
 */
package app.face.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import app.face.embedding.FaceEmbedder;

public class FaceSimilarity {

    public float evaluateSimilarity(Context context, Bitmap bitmap1, Bitmap bitmap2){

        FaceEmbedder mFaceEmbedder = new FaceEmbedder(context.getAssets());

        // If either bitmap is missing, the method returns 0.0 and never calls compareFaces.
        if (bitmap1==null||bitmap2==null){
            Log.e("evaluateFaceSimi","bitmap1==null||bitmap2==null");
            return 0.0f;
        }

        return   mFaceEmbedder.compareFaces(bitmap1,bitmap2);
    }
}
