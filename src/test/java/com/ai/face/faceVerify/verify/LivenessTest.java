/*
 * Tests the liveness modes of FaceVerifyUtils (motion actions, silent scoring, both together,
 * infrared pairs, liveness-only), plus timeout and retry handling. Unlike FaceVerifyTest,
 * register() computes the reference embedding synchronously by detecting, cropping and embedding a
 * drawn face. Recorder adds countdown and liveness callbacks to the FaceVerifyTest recorder. The
 * helpers action, doActions and feed drive the verifier frame by frame as a camera would, sleeping
 * in real time between frames and idling the main looper where the SDK posts work. Timeouts are
 * checked against the main looper's clock through Host.idle, so those tests do no real waiting.
 */
package com.ai.face.faceVerify.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessType;
import com.ai.face.testing.FaceDrawing;
import com.ai.face.testing.Frames;
import com.ai.face.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import app.face.embedding.FaceEmbedder;
import detection.DetectedFace;
import detection.FaceDetector;
import imaging.BitmapUtils2;

@RunWith(RobolectricTestRunner.class)
public class LivenessTest {
    private Application app;
    private float[] registered;

    static class Recorder extends FaceVerifyTest.Recorder {
        /**
         * Countdown fractions in order. The timeout test expects them below 1 partway through and
         * exactly 1.0 once the time is up.
         */
        final List<Float> countDown = new ArrayList<>();
        /**
         * Scores from onLivenessDetected, which liveness-only runs report instead of a comparison.
         */
        final List<Float> liveness = new ArrayList<>();

        @Override
        public void onTimeCountDown(float percent) {
            countDown.add(percent);
        }

        @Override
        public void onLivenessDetected(float livenessScore, Bitmap bitmap) {
            liveness.add(livenessScore);
        }

        /**
         * Scans tips from newest to oldest and returns the latest code from 1 to 5, the actions
         * action() can draw; returns 0 if no action has been asked for.
         */
        int lastAction() {
            for (int i = tips.size() - 1; i >= 0; i--) {
                if (tips.get(i) >= 1 && tips.get(i) <= 5) return tips.get(i);
            }
            return 0;
        }
    }

    @Before
    public void register() {
        app = Host.signedApp();
        Bitmap photo = FaceDrawing.face(480, 480, new FaceDrawing.Face());
        // Takes the first face the detector finds in the 480x480 photo.
        DetectedFace face = new FaceDetector(app.getAssets()).detectFaces(photo, 150).get(0);
        face.adjustRect();
        // clipRect(480, 480) runs after adjustRect, so whatever adjustRect does to the box, the
        // crop stays inside the picture.
        face.clipRect(480, 480);
        registered = new FaceEmbedder(app.getAssets()).getEmbedding(BitmapUtils2.cropBitmap(photo, face.getRect()));
    }

    private FaceVerifyUtils start(Recorder recorder, MotionLivenessType type, MotionLivenessMode mode, int timeOut, boolean livenessOnly) {
        FaceVerifyUtils utils = new FaceVerifyUtils();
        // Compare duration is fixed at 3000 ms. The timeout tests pass 2 as timeOut and see it end
        // between 1000 and 2200 ms of looper time.
        utils.setDetectorParams(new FaceProcessBuilder.Builder(app).setFaceEmbedding(registered).setProcessCallBack(recorder)
                .setLivenessType(type).setLivenessDetectionMode(mode).setMotionLivenessTimeOut(timeOut)
                .setLivenessOnly(livenessOnly).setCompareDurationTime(3000).create());
        return utils;
    }

    /** The two frames that perform an action, one after the other. */
    static Bitmap[] action(int action) {
        // Frame a is the default face and b changes one feature, so alternating them performs the
        // action. 1 makes the mouth taller, 2 widens it, 3 nearly closes the eyes, 4 moves the
        // eyes from left to right (a turn), and 5 moves smaller eyes from up to down (a nod).
        FaceDrawing.Face a = new FaceDrawing.Face(), b = new FaceDrawing.Face();
        switch (action) {
            case 1: b.mouthHeight = 20; break;
            case 2: b.mouthWidth = 0.5f; break;
            case 3: b.eyeOpen = 0.1f; break;
            case 4: a.eyeShiftX = -0.15f; b.eyeShiftX = 0.15f; break;
            case 5: a.eyeShiftY = -0.12f; b.eyeShiftY = 0.07f; a.eyeSize = b.eyeSize = 0.06f; break;
        }
        return new Bitmap[]{FaceDrawing.face(480, 480, a), FaceDrawing.face(480, 480, b)};
    }

    /** Does each action the tips ask for until tip 20, or until the time is up. */
    static void doActions(FaceVerifyUtils utils, Recorder recorder) {
        // Hard cap of 15 seconds in real time; the loop stops early once tip 20 arrives.
        long end = System.currentTimeMillis() + 15000;
        int frame = 0;
        while (!recorder.tips.contains(20) && System.currentTimeMillis() < end) {
            // Math.max(1, ...) draws action 1 until the verifier asks for an action, then
            // whichever action the latest tip names.
            Bitmap[] frames = action(Math.max(1, recorder.lastAction()));
            // frame++ % 2 alternates a, b, a, b, so the feature keeps changing between consecutive
            // frames.
            utils.goVerifyWithBitmap(frames[frame++ % 2]);
            // 20 ms of looper time runs posted callbacks; 150 ms of real sleep leaves room for
            // background work before the next frame.
            Host.idle(20);
            Host.sleep(150);
        }
    }

    /** Feeds the frame as a camera does until done, for at most five seconds. */
    static void feed(FaceVerifyUtils utils, Bitmap frame, BooleanSupplier done) {
        // One frame every 100 ms until done holds or 5000 ms of real time pass.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            utils.goVerifyWithBitmap(frame);
            Host.sleep(100);
        }
    }

    @Test
    public void motionLivenessThenVerification() {
        Recorder recorder = new Recorder();
        // FAST mode with timeout 20; two distinct actions are expected before tip 20.
        FaceVerifyUtils utils = start(recorder, MotionLivenessType.MOTION, MotionLivenessMode.FAST, 20, false);
        doActions(utils, recorder);

        assertTrue("tips " + recorder.tips, recorder.tips.contains(20));
        List<Integer> actions = new ArrayList<>();
        // Collects each action code once, in the order it was first asked for.
        for (int tip : recorder.tips) if (tip >= 1 && tip <= 5 && !actions.contains(tip)) actions.add(tip);
        assertEquals("two different actions were asked for: " + recorder.tips, 2, actions.size());
        assertFalse(recorder.countDown.isEmpty());

        // After the actions, 1300 ms pass before a single default frame is sent, which is expected
        // to produce a match.
        Host.sleep(1300);
        utils.goVerifyWithBitmap(FaceDrawing.face(480, 480, new FaceDrawing.Face()));
        assertEquals(1, recorder.matches.size());
        assertEquals(true, recorder.matches.get(0)[0]);
    }

    @Test
    public void silentAndMotionTogetherInAccuracyMode() {
        Recorder recorder = new Recorder();
        // SILENT_MOTION in ACCURACY mode: actions first, then a match whose liveness score lies
        // above 0.88 and at most 1.
        FaceVerifyUtils utils = start(recorder, MotionLivenessType.SILENT_MOTION, MotionLivenessMode.ACCURACY, 20, false);
        doActions(utils, recorder);
        assertTrue("tips " + recorder.tips, recorder.tips.contains(20));

        Host.sleep(1300);
        feed(utils, FaceDrawing.face(480, 480, new FaceDrawing.Face()), () -> !recorder.matches.isEmpty());
        assertEquals(true, recorder.matches.get(0)[0]);
        float liveness = (float) recorder.matches.get(0)[2];
        assertTrue("liveness " + liveness, liveness > 0.88f && liveness <= 1f);
    }

    @Test
    public void silentLivenessPassesALiveFaceAndNeverAFlatOne() {
        Recorder live = new Recorder();
        FaceVerifyUtils utils = start(live, MotionLivenessType.SILENT, MotionLivenessMode.FAST, 20, false);
        feed(utils, FaceDrawing.face(480, 480, new FaceDrawing.Face()), () -> !live.matches.isEmpty());
        assertEquals(true, live.matches.get(0)[0]);
        assertTrue((float) live.matches.get(0)[2] > 0.88f);

        Recorder flat = new Recorder();
        utils = start(flat, MotionLivenessType.SILENT, MotionLivenessMode.FAST, 20, false);
        // A skin ellipse whose eyes and mouth have zero width. It is expected to be reported once,
        // as not matched, with liveness below 0.88.
        FaceDrawing.Face featureless = new FaceDrawing.Face();
        featureless.eyeSize = 0;
        featureless.mouthWidth = 0;
        feed(utils, FaceDrawing.face(480, 480, featureless), () -> !flat.matches.isEmpty());
        assertEquals(1, flat.matches.size());
        assertEquals(false, flat.matches.get(0)[0]);
        assertTrue((float) flat.matches.get(0)[2] < 0.88f);
    }

    @Test
    public void motionTimesOutWithTipMinus2() {
        Recorder recorder = new Recorder();
        // Only looper time advances here. After 1000 ms there is no -2 and the countdown is below
        // 1; after 2200 ms in total, -2 is the latest tip and the countdown is exactly 1.0.
        start(recorder, MotionLivenessType.MOTION, MotionLivenessMode.FAST, 2, false);
        Host.idle(1000);
        assertFalse(recorder.tips.contains(-2));
        assertTrue(recorder.countDown.get(recorder.countDown.size() - 1) < 1f);
        Host.idle(1200);
        assertEquals(Integer.valueOf(-2), recorder.tips.get(recorder.tips.size() - 1));
        assertEquals(1.0f, recorder.countDown.get(recorder.countDown.size() - 1), 0f);
    }

    @Test
    public void aRetryDuringTheCountdownGetsItsOwnTimeout() {
        Recorder recorder = new Recorder();
        FaceVerifyUtils utils = start(recorder, MotionLivenessType.MOTION, MotionLivenessMode.FAST, 2, false);
        // Retries 1200 ms into a countdown of 2. At 2400 ms the first countdown would have run
        // out, yet no -2 is expected; by 3400 ms, 2200 ms after the retry, -2 arrives.
        Host.idle(1200);
        utils.retryVerify();
        Host.idle(1200);
        assertFalse("the first countdown still ended the retried run: " + recorder.tips, recorder.tips.contains(-2));
        Host.idle(1000);
        assertTrue(recorder.tips.contains(-2));
    }

    @Test
    public void anOutOfRangeStepSizeRunsAsStepSizeZero() {
        Recorder recorder = new Recorder();
        FaceVerifyUtils utils = new FaceVerifyUtils();
        // Built without start() so that setMotionLivenessStepSize(3) can be added. Step size 3 is
        // expected to run as 0: no action tip appears, and the default face matches.
        utils.setDetectorParams(new FaceProcessBuilder.Builder(app).setFaceEmbedding(registered).setProcessCallBack(recorder)
                .setLivenessType(MotionLivenessType.MOTION).setMotionLivenessStepSize(3).setMotionLivenessTimeOut(20).create());
        feed(utils, FaceDrawing.face(480, 480, new FaceDrawing.Face()), () -> !recorder.matches.isEmpty());
        assertEquals("no action is asked for: " + recorder.tips, 0, recorder.lastAction());
        assertEquals(true, recorder.matches.get(0)[0]);
    }

    @Test
    public void irLivenessNeedsAFaceInTheIrFrame() {
        Recorder recorder = new Recorder();
        FaceVerifyUtils utils = start(recorder, MotionLivenessType.IR, MotionLivenessMode.FAST, 20, false);
        Bitmap face = FaceDrawing.face(480, 480, new FaceDrawing.Face());
        Bitmap noFace = FaceDrawing.picture(480, 480);
        // The first argument is the IR frame. Two pairs without a face in it, 250 ms apart, should
        // raise tip -31 and produce no report.
        utils.goVerifyWithIR(noFace, face);
        Host.sleep(250);
        utils.goVerifyWithIR(noFace, face);
        assertTrue(recorder.tips.contains(-31));
        assertTrue(recorder.matches.isEmpty());

        // Then up to 20 pairs with a face in both frames, 100 ms apart, until a match.
        for (int i = 0; i < 20 && recorder.matches.isEmpty(); i++) {
            utils.goVerifyWithIR(face, face);
            Host.sleep(100);
        }
        assertEquals(true, recorder.matches.get(0)[0]);

        // After a retry in IR mode, a plain bitmap frame is expected to leave -30 as the latest
        // tip.
        utils.retryVerify();
        utils.goVerifyWithBitmap(face);
        assertEquals(Integer.valueOf(-30), recorder.tips.get(recorder.tips.size() - 1));
    }

    @Test
    public void silentLivenessScoresItsOwnFrameWhenTheNextOneArrives() throws Exception {
        // FaceVerifier is used directly to reach its executor and livenessScore fields.
        FaceVerifier verifier = new FaceVerifier(new FaceProcessBuilder.Builder(app).setFaceEmbedding(registered)
                .setProcessCallBack(new Recorder()).setLivenessType(MotionLivenessType.SILENT).setCompareDurationTime(3000).create());
        CountDownLatch busy = new CountDownLatch(1);
        // Holds the executor busy, so both frames are handed in before any of its work runs. The
        // score must still come from the face frame, not from the empty frame that follows it.
        verifier.executor.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        verifier.processImageProxy(Frames.imageProxy(FaceDrawing.face(480, 480, new FaceDrawing.Face()), 0), 0);
        verifier.processImageProxy(Frames.imageProxy(FaceDrawing.picture(480, 480), 0), 0);
        busy.countDown();
        // Waits on an empty task submitted after the release, so the check runs once the executor
        // has reached that task.
        verifier.executor.submit(() -> { }).get();
        assertTrue("liveness " + verifier.livenessScore, verifier.livenessScore > 0.88f);
    }

    @Test
    public void livenessOnlyReportsLivenessInsteadOfAComparison() {
        Recorder recorder = new Recorder();
        // livenessOnly true: exactly one liveness report above 0.88, and no comparison report.
        FaceVerifyUtils utils = start(recorder, MotionLivenessType.SILENT, MotionLivenessMode.FAST, 20, true);
        feed(utils, FaceDrawing.face(480, 480, new FaceDrawing.Face()), () -> !recorder.liveness.isEmpty());
        assertEquals(1, recorder.liveness.size());
        assertTrue(recorder.liveness.get(0) > 0.88f);
        assertTrue(recorder.matches.isEmpty());
    }
}
