/*
 * Each test builds a BaseImageDispose with a Recorder, feeds it drawn frames and checks the tip
 * codes it reports, in order. The expected codes for face count, face size, head angle, eye
 * openness and silent liveness are paired with the frames that trigger them. The mode constants
 * change which angles are accepted. After a capture completes, nothing more is reported until
 * retry.
 */
package com.ai.face.base.baseImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.ai.face.testing.FaceDrawing;
import com.ai.face.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseImageDisposeTest {
    private Application app;

    /**
     * Records every tip in arrival order, plus the latest completed crop and its live score.
     */
    static class Recorder extends BaseImageCallBack {
        final List<Integer> tips = new ArrayList<>();
        Bitmap face;
        float liveScore;

        public void onProcessTips(int code) {
            tips.add(code);
        }

        public void onCompleted(Bitmap bitmap, float score) {
            face = bitmap;
            liveScore = score;
        }

        /**
         * The most recent tip; it throws if no tip has arrived yet.
         */
        int last() {
            return tips.get(tips.size() - 1);
        }
    }

    @Before
    public void setUp() {
        app = Host.signedApp();
    }

    private static Bitmap frame(FaceDrawing.Face face) {
        return FaceDrawing.face(480, 480, face);
    }

    @Test
    public void capturesAFaceHeldSteady() {
        Recorder recorder = new Recorder();
        BaseImageDispose dispose = new BaseImageDispose(app, BaseImageDispose.PERFORMANCE_MODE_FAST, recorder);
        Bitmap face = frame(new FaceDrawing.Face());
        // Feeds the same frame for up to 4 seconds, letting main-thread work run between frames,
        // until onCompleted supplies a crop.
        long end = System.currentTimeMillis() + 4000;
        while (recorder.face == null && System.currentTimeMillis() < end) {
            dispose.dispose(face);
            Host.idle(20);
            Host.sleep(100);
        }
        assertTrue(recorder.tips.contains(-10));
        assertTrue(recorder.tips.contains(30));
        assertTrue(recorder.liveScore > 0.8f);
        // The crop should match the drawn face's own 200x240 box to within 5 pixels on each side.
        assertTrue("the face's own box: " + recorder.face.getWidth(), Math.abs(recorder.face.getWidth() - 200) < 6);
        assertTrue(Math.abs(recorder.face.getHeight() - 240) < 6);

        Bitmap first = recorder.face;
        dispose.dispose(face);
        Host.idle(20);
        // Identity comparison: after a completion, another frame delivers no new crop until retry
        // is called.
        assertTrue("nothing more until retry", recorder.face == first);
        dispose.retry();
        // Cleared after retry so the loop below waits for a fresh completion, not the old one.
        recorder.face = null;
        end = System.currentTimeMillis() + 4000;
        while (recorder.face == null && System.currentTimeMillis() < end) {
            dispose.dispose(face);
            Host.idle(20);
            Host.sleep(100);
        }
        assertTrue(recorder.face != null);
        dispose.release();
    }

    @Test
    public void faceCountAndSizeTips() {
        // Each case pairs a picture with the last tip expected: -7 for a blank picture, -11 for
        // two faces, -9 for a 130x160 face in a 480 frame, and -8 for a 400x440 face in a 600
        // frame.
        Object[][] cases = {
                {FaceDrawing.picture(480, 480), -7},
                {FaceDrawing.picture(900, 480, new FaceDrawing.Face().at(0.25f, 0.5f), new FaceDrawing.Face().at(0.75f, 0.5f)), -11},
                {frame(new FaceDrawing.Face().size(130, 160)), -9},
                {FaceDrawing.face(600, 600, new FaceDrawing.Face().size(400, 440)), -8}};
        for (Object[] c : cases) {
            Recorder recorder = new Recorder();
            // A new dispose and recorder per case, so no tips carry over between pictures.
            BaseImageDispose dispose = new BaseImageDispose(app, BaseImageDispose.PERFORMANCE_MODE_EASY, recorder);
            dispose.dispose((Bitmap) c[0]);
            assertEquals((int) (Integer) c[1], recorder.last());
            dispose.release();
        }
    }

    @Test
    public void silentLivenessGivesUpAfterTwoSeconds() {
        Recorder recorder = new Recorder();
        BaseImageDispose dispose = new BaseImageDispose(app, BaseImageDispose.PERFORMANCE_MODE_FAST, recorder);
        FaceDrawing.Face featureless = new FaceDrawing.Face();
        // No eyes and no mouth are drawn, leaving a flat face.
        featureless.eyeSize = 0;
        featureless.mouthWidth = 0;
        Bitmap flat = frame(featureless);
        dispose.dispose(flat);
        Host.idle(20);
        // One frame in, tip 36 has not yet been reported.
        assertTrue("no angle check before liveness is done", !recorder.tips.contains(36));
        // Sleeps past two seconds, then feeds two more frames before reading the last tip.
        Host.sleep(2100);
        dispose.dispose(flat);
        dispose.dispose(flat);
        Host.idle(20);
        assertEquals("the flat face has no eyes", 36, recorder.last());
        // Below the 0.8 that the steady face in capturesAFaceHeldSteady exceeds.
        assertTrue(dispose.liveScore < 0.8f);

        dispose.retry();
        dispose.dispose(flat);
        // Right after retry and one frame, liveDone is false again, so liveness is timed anew.
        assertFalse("a retry times liveness from the retry", dispose.liveDone);
        dispose.release();
    }

    /**
     * A default face with only the eye position, tilt and openness changed.
     */
    private static FaceDrawing.Face face(float eyeShiftX, float eyeShiftY, float eyeTilt, float eyeOpen) {
        FaceDrawing.Face face = new FaceDrawing.Face();
        face.eyeShiftX = eyeShiftX;
        face.eyeShiftY = eyeShiftY;
        face.eyeTilt = eyeTilt;
        face.eyeOpen = eyeOpen;
        return face;
    }

    @Test
    public void angleAndEyeLimitsFollowTheMode() {
        FaceDrawing.Face lookingDown = new FaceDrawing.Face().size(200, 300);
        lookingDown.eyeSize = 0.02f;
        lookingDown.eyeShiftY = 0.092f; // pitch about -8.3
        int easy = BaseImageDispose.PERFORMANCE_MODE_EASY, fast = BaseImageDispose.PERFORMANCE_MODE_FAST,
                accurate = BaseImageDispose.PERFORMANCE_MODE_ACCURATE;
        // The same face passes a looser mode but not a stricter one. For example, yaw 9 gets 31 in
        // ACCURATE but 30 in FAST, and yaw -13.5 gets 32 in FAST but 30 in EASY. Eyes at 0.1
        // openness get 36 in FAST, while 0.17 passes EASY with 30.
        Object[][] cases = {
                {accurate, face(0.1f, 0, 0, 1), 31}, {fast, face(0.1f, 0, 0, 1), 30}, // yaw 9
                {fast, face(-0.15f, 0, 0, 1), 32}, {easy, face(-0.15f, 0, 0, 1), 30}, // yaw -13.5
                {accurate, face(0, 0, 0.053f, 1), 35}, {fast, face(0, 0, 0.053f, 1), 30}, // roll 9
                {accurate, face(0, -0.1f, 0, 1), 33}, {fast, face(0, -0.1f, 0, 1), 30}, // pitch 9
                {accurate, lookingDown, 34}, {fast, lookingDown, 30},
                {fast, face(0, 0, 0, 0.1f), 36}, {easy, face(0, 0, 0, 0.17f), 30}}; // eyes nearly shut
        for (int i = 0; i < cases.length; i++) {
            Recorder recorder = new Recorder();
            BaseImageDispose dispose = new BaseImageDispose(app, (int) cases[i][0], recorder);
            Bitmap frame = frame((FaceDrawing.Face) cases[i][1]);
            // Two frames are fed before idling, and only the last tip is compared.
            dispose.dispose(frame);
            dispose.dispose(frame);
            Host.idle(20);
            // The message includes every tip recorded, so a failing case shows the full sequence.
            assertEquals("case " + i + " " + recorder.tips, (int) (Integer) cases[i][2], recorder.last());
            dispose.release();
        }
    }
}
