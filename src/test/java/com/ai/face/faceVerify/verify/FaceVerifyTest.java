/*
 * Exercises face verification end to end under Robolectric: each test registers one drawn face as
 * the reference embedding, feeds drawn frames through FaceVerifyUtils, and checks what a Recorder
 * callback has collected. The @Before step runs first and idles the main looper until the
 * embedding arrives, so every start call has a reference to compare against. ShadowYuvImage is
 * installed so NV21 frames can be encoded to JPEG inside the test runtime. The tests cover a
 * match, a non-match after the compare duration, the three frame input paths, face-position tips,
 * retry and pause, and correction of out-of-range settings.
 */
package com.ai.face.faceVerify.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.ai.face.base.baseImage.FaceAIUtils;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessType;
import com.ai.face.lib.R;
import com.ai.face.testing.FaceDrawing;
import com.ai.face.testing.Frames;
import com.ai.face.testing.Host;
import com.ai.face.testing.ShadowYuvImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowYuvImage.class)
public class FaceVerifyTest {
    private Application app;
    /**
     * Reference embedding filled in by register(); every start call in a test compares against it.
     */
    private float[] registered;

    /** Records what an app's callback receives. */
    static class Recorder extends ProcessCallBack {
        /**
         * Tip codes in arrival order; tests read index 0 for the first tip and the last index for
         * the latest one.
         */
        final List<Integer> tips = new ArrayList<>();
        /**
         * Each entry holds the four onVerifyMatched arguments in order (matched flag, similarity,
         * liveness score, bitmap), which tests cast back by index.
         */
        final List<Object[]> matches = new ArrayList<>();

        @Override
        public void onVerifyMatched(boolean isMatched, float similarity, float livenessScore, Bitmap bitmap) {
            matches.add(new Object[]{isMatched, similarity, livenessScore, bitmap});
        }

        @Override
        public void onProcessTips(int code) {
            tips.add(code);
        }
    }

    @Before
    public void register() {
        // signedApp supplies the signing certificate and ML Kit start-up that Robolectric lacks,
        // before the SDK is used.
        app = Host.signedApp();
        // One-slot array so the anonymous callback can hand the result back; a plain local would
        // have to be effectively final.
        float[][] embedding = new float[1][];
        FaceAIUtils.Companion.getInstance(app).disposeBaseFaceImage(app, FaceDrawing.face(300, 340, new FaceDrawing.Face()),
                new FaceAIUtils.Callback() {
                    public void onSuccess(Bitmap bitmap, float[] faceEmbedding) {
                        embedding[0] = faceEmbedding;
                    }

                    public void onFailed(String msg, int errorCode) {
                    }
                });
        // Host.await idles the main looper in 10 ms steps and fails after about five seconds;
        // onFailed does nothing, so a failed registration shows up as that timeout.
        Host.await(() -> embedding[0] != null);
        registered = embedding[0];
    }

    private FaceVerifyUtils start(Recorder recorder, int compareDuration) {
        FaceVerifyUtils utils = new FaceVerifyUtils();
        // With liveness NONE only the comparison runs, so the reported liveness score is exactly
        // 1.0; the 0.85 threshold is the bound the similarity asserts use.
        utils.setDetectorParams(new FaceProcessBuilder.Builder(app).setFaceEmbedding(registered).setThreshold(0.85f)
                .setCompareDurationTime(compareDuration).setProcessCallBack(recorder).setLivenessType(MotionLivenessType.NONE).create());
        return utils;
    }

    private static Bitmap frame(FaceDrawing.Face face) {
        // Every verify frame is 480x480, the same size passed to the NV21 path below.
        return FaceDrawing.face(480, 480, face);
    }

    @Test
    public void samePersonMatchesOnce() {
        Recorder recorder = new Recorder();
        FaceVerifyUtils utils = start(recorder, 3000);
        // Three matching frames yield a single report: after the first match, nothing more is
        // reported until a retry.
        for (int i = 0; i < 3; i++) utils.goVerifyWithBitmap(frame(new FaceDrawing.Face()));

        assertEquals(1, recorder.matches.size());
        Object[] match = recorder.matches.get(0);
        assertEquals(true, match[0]);
        assertTrue((float) match[1] > 0.85f);
        assertEquals(1.0f, (float) match[2], 0f);
        assertNotNull(match[3]);
        // The first tip for a default frame is expected to be -10.
        assertEquals(Integer.valueOf(-10), recorder.tips.get(0));
    }

    @Test
    public void anotherPersonFailsOnceTheCompareDurationHasPassed() {
        Recorder recorder = new Recorder();
        FaceVerifyUtils utils = start(recorder, 3000);
        // Keeps sending another person every 200 ms. A non-match is only reported after the 3000
        // ms compare duration, so the loop is capped at 5000 ms and the elapsed time is then
        // checked to be at least 3000.
        long start = System.currentTimeMillis();
        while (recorder.matches.isEmpty() && System.currentTimeMillis() - start < 5000) {
            utils.goVerifyWithBitmap(frame(FaceDrawing.otherPerson()));
            Host.sleep(200);
        }
        assertEquals(1, recorder.matches.size());
        assertEquals(false, recorder.matches.get(0)[0]);
        assertTrue((float) recorder.matches.get(0)[1] < 0.85f);
        assertTrue(System.currentTimeMillis() - start >= 3000);
    }

    @Test
    public void nv21BytesAndImageProxyFramesReachTheSameResult() {
        Bitmap upright = frame(new FaceDrawing.Face());
        Recorder nv21 = new Recorder();
        start(nv21, 3000).goVerifyWithNV21Bytes(Frames.nv21(upright), 480, 480);
        Recorder proxy = new Recorder();
        // The proxy holds the picture turned back by 90 degrees and reports 90 as its rotation, so
        // a match means the verifier turned it upright.
        start(proxy, 3000).goVerifyWithImageProxy(Frames.imageProxy(upright, 90), 0);

        for (Recorder recorder : new Recorder[]{nv21, proxy}) {
            assertEquals(1, recorder.matches.size());
            assertEquals(true, recorder.matches.get(0)[0]);
        }
    }

    @Test
    public void tipsTellWhereTheFaceIs() {
        // Row i goes with frame i: an empty picture, a 120x150 face, a 400x440 face filling most
        // of a 600x600 picture, and two faces side by side in an 800x480 picture.
        int[][] expected = {{-3}, {-9}, {-8}, {-11}};
        Bitmap[] frames = {
                FaceDrawing.picture(480, 480),
                frame(new FaceDrawing.Face().size(120, 150)),
                FaceDrawing.face(600, 600, new FaceDrawing.Face().size(400, 440)),
                FaceDrawing.picture(800, 480, new FaceDrawing.Face().at(0.25f, 0.5f), new FaceDrawing.Face().at(0.75f, 0.5f))};
        for (int i = 0; i < frames.length; i++) {
            Recorder recorder = new Recorder();
            // A fresh verifier per frame, so each first tip reflects that frame alone.
            start(recorder, 3000).goVerifyWithBitmap(frames[i]);
            assertEquals("frame " + i, expected[i][0], (int) recorder.tips.get(0));
        }
    }

    @Test
    public void retryReportsAgainFromAFreshScore() {
        Recorder recorder = new Recorder();
        FaceVerifyUtils utils = start(recorder, 3000);
        utils.goVerifyWithBitmap(frame(new FaceDrawing.Face()));
        utils.goVerifyWithBitmap(frame(new FaceDrawing.Face()));
        assertEquals(1, recorder.matches.size());

        // After retryVerify, one frame of another person within the compare duration gives no
        // report, so no score carries over from the last run; the next matching frame gives the
        // second report.
        utils.retryVerify();
        utils.goVerifyWithBitmap(frame(FaceDrawing.otherPerson()));
        assertEquals("a retry must not report the last run's score", 1, recorder.matches.size());
        utils.goVerifyWithBitmap(frame(new FaceDrawing.Face()));
        assertEquals(2, recorder.matches.size());
        assertEquals(true, recorder.matches.get(1)[0]);

        // pauseProcess is expected to leave -12 as the latest tip; destroyProcess then ends the
        // run.
        utils.pauseProcess();
        assertEquals(Integer.valueOf(-12), recorder.tips.get(recorder.tips.size() - 1));
        utils.destroyProcess();
    }

    @Test
    public void setDetectorParamsCorrectsOutOfRangeSettings() {
        // Threshold 0.5, step size 5 and compare duration 2000 are each outside what
        // setDetectorParams accepts; the timeout is left at its default.
        FaceProcessBuilder builder = new FaceProcessBuilder.Builder(app).setFaceEmbedding(registered).setThreshold(0.5f)
                .setMotionLivenessStepSize(5).setCompareDurationTime(2000).setProcessCallBack(new Recorder())
                .setLivenessType(MotionLivenessType.NONE).create();
        new FaceVerifyUtils().setDetectorParams(builder);

        // setDetectorParams writes the corrected values back into the same builder: step size 0
        // and compare duration 5000.
        assertEquals(0, builder.getMotionLivenessStepSize());
        assertEquals(5000, builder.getCompareDurationTime());
        // One toast per corrected setting, and none for the timeout, which was not set.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.threshold_scope_tips)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.liveness_step_size)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.compare_time_scope_tips)));
        assertFalse(ShadowToast.showedToast(app.getString(R.string.timeout_scope_tips)));
    }
}
