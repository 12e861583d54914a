/*
 * Checks that FaceVerifyUtils scores two drawn faces: identical drawings give exactly 1.0, a face
 * drawn with different skin, size, eyes and mouth scores below 0.85, and a null second picture
 * gives 0 rather than throwing.
 */
package com.ai.face.faceVerify.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.ai.face.testing.FaceDrawing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceSimilarityTest {

    @Test
    public void comparesTwoFacePictures() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap face = FaceDrawing.face(240, 280, new FaceDrawing.Face());
        // Several features change at once so that the pair is clearly a different person, not a
        // near copy.
        FaceDrawing.Face other = new FaceDrawing.Face();
        other.skin = FaceDrawing.DARK_SKIN;
        other.size(236, 276);
        other.eyeSize = 0.22f;
        other.mouthWidth = 0.5f;
        other.mouthHeight = 20;
        Bitmap otherFace = FaceDrawing.face(240, 280, other);

        FaceVerifyUtils utils = new FaceVerifyUtils();
        // A fresh drawing with the same parameters counts as the same picture and must score
        // exactly 1.0.
        assertEquals(1.0f, utils.evaluateFaceSimi(context, face, FaceDrawing.face(240, 280, new FaceDrawing.Face())), 0f);
        float different = utils.evaluateFaceSimi(context, face, otherFace);
        assertTrue("different faces scored " + different, different < 0.85f);
        assertEquals(0f, utils.evaluateFaceSimi(context, face, null), 0f);
    }
}
