/*
 * Runs the face search engine end to end under Robolectric. Drawn faces are registered into a
 * folder-backed library, the singleton engine is started with builder parameters, and frames are
 * fed while a Recorder keeps every callback. setUp clears the shared embedding library and waits
 * until it is empty, and stop() halts the engine after each test, because both are singletons that
 * would otherwise carry state between tests. The tests cover one-face and many-face search, the
 * strict threshold, the timed reporting window, tip codes, the IR path and out-of-range
 * thresholds.
 */
package com.ai.face.faceSearch.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.ai.face.faceSearch.utils.FaceSearchResult;
import com.ai.face.lib.R;
import com.ai.face.testing.FaceDrawing;
import com.ai.face.testing.Frames;
import com.ai.face.testing.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.camera.face.BaseSearchProcessor;
import app.camera.face.FaceSearchProcessor;
import app.camera.face.FaceSearchProcessor2;
import app.face.embedding.FaceEmbedder;
import detection.DetectedFace;
import detection.FaceAligner;
import detection.FaceDetector;
import imaging.BitmapUtils2;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceSearchTest {
    private Application app;
    private LifecycleOwner owner;

    /** Records what an app's search callback receives. */
    static class Recorder extends SearchProcessCallBack {
        final List<Integer> tips = new ArrayList<>();
        final List<String> similar = new ArrayList<>();
        final List<Float> similarScores = new ArrayList<>();
        Bitmap similarBitmap;
        List<FaceSearchResult> matched;
        List<FaceSearchResult> detected = new ArrayList<>();

        public void onProcessTips(int code) {
            tips.add(code);
        }

        public void onFaceDetected(List<FaceSearchResult> result) {
            detected = new ArrayList<>(result);
        }

        public void onMostSimilar(String faceName, float score, Bitmap bitmap) {
            similar.add(faceName);
            similarScores.add(score);
            similarBitmap = bitmap;
        }

        public void onFaceMatched(List<FaceSearchResult> matchedResults, Bitmap bitmap) {
            matched = new ArrayList<>(matchedResults);
        }
    }

    /** A lifecycle owner as an app's screen is one. */
    static class Owner implements LifecycleOwner {
        final LifecycleRegistry registry = new LifecycleRegistry(this);

        @NonNull
        public Lifecycle getLifecycle() {
            return registry;
        }
    }

    @Before
    public void setUp() {
        app = Host.signedApp();
        Owner screen = new Owner();
        screen.registry.setCurrentState(Lifecycle.State.RESUMED);
        owner = screen;
        FaceSearchEmbeddingManger library = FaceSearchEmbeddingManger.Companion.getInstance(app);
        library.clearFaceEmbeddings();
        // Clearing completes asynchronously, so the test waits for the library to report empty
        // before registering faces.
        Host.await(() -> library.getFaceEmbeddings().isEmpty());
    }

    @After
    public void stop() {
        FaceSearchEngine.Companion.getInstance().stopSearchProcess();
    }

    static void register(Application app, String name, FaceDrawing.Face face) {
        // The callback runs on another thread, so a one-element array acts as a mutable flag the
        // lambda can read. Only onSuccess sets it.
        boolean[] done = {false};
        FaceSearchImagesManger.Companion.getInstance(app).insertOrUpdateFaceImage(FaceDrawing.face(300, 340, face),
                new File(app.getFilesDir(), "faces/" + name).getPath(), new FaceSearchImagesManger.Callback() {
                    public void onSuccess(Bitmap bitmap, float[] faceEmbedding) {
                        done[0] = true;
                    }

                    public void onFailed(String msg) {
                    }
                });
        Host.await(() -> done[0]);
    }

    /**
     * Returns once tip 1 has arrived, which the tests treat as the engine being ready; tip 0
     * arrives before it.
     */
    private Recorder start(SearchProcessBuilder.SearchType type, float threshold, boolean allMatches) {
        Recorder recorder = new Recorder();
        FaceSearchEngine.Companion.getInstance().initSearchParams(new SearchProcessBuilder.Builder(app).setLifecycleOwner(owner)
                .setFaceLibFolder(new File(app.getFilesDir(), "faces").getPath()).setThreshold(threshold).setProcessCallBack(recorder)
                .setSearchType(type).setSearchIntervalTime(1500).setCallBackAllMatch(allMatches).create());
        Host.await(() -> recorder.tips.contains(1));
        return recorder;
    }

    private static Bitmap frame(FaceDrawing.Face face) {
        return FaceDrawing.face(480, 480, face);
    }

    /** One camera frame into the engine, then what it posts. */
    private static void runFrame(Bitmap frame) {
        FaceSearchEngine.Companion.getInstance().runSearchWithBitmap(frame);
        // The 20 ms idle lets the callbacks the engine posts to the main looper run before the
        // test checks the Recorder.
        Host.idle(20);
    }

    /** Feeds frames for a while, as a camera does, running what the SDK posts. */
    private static void feed(Bitmap frame, long millis, java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        // Stops at the time limit or as soon as the condition holds, whichever comes first, with
        // about 100 ms between frames.
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            runFrame(frame);
            Host.sleep(100);
        }
    }

    @Test
    public void findsTheRegisteredFaceHeldInView() {
        register(app, "alice.jpg", new FaceDrawing.Face());
        register(app, "bob.jpg", FaceDrawing.otherPerson());
        Recorder recorder = start(SearchProcessBuilder.SearchType.N_SEARCH_1, 0.88f, false);
        assertEquals(0, (int) recorder.tips.get(0));

        feed(frame(new FaceDrawing.Face()), 4000, () -> !recorder.similar.isEmpty());
        assertEquals("alice.jpg", recorder.similar.get(0));
        assertTrue(recorder.similarScores.get(0) > 0.88f);
        assertNotNull(recorder.similarBitmap);
    }

    /** The embedding the N_SEARCH_1 processor computes for a frame. */
    private float[] queryOf(Bitmap frame) {
        FaceDetector detector = new FaceDetector(app.getAssets());
        Bitmap aligned = FaceAligner.align(frame, detector.detectFaces(frame, 100).get(0).landmarks);
        DetectedFace face = detector.detectFaces(aligned, 144).get(0);
        face.adjustRect();
        face.clipRect(aligned.getWidth(), aligned.getHeight());
        return new FaceEmbedder(app.getAssets()).getEmbedding(BitmapUtils2.cropBitmap(aligned, face.getRect()));
    }

    /** An embedding at the given squared distance from the query. */
    private static float[] atDistance(float[] query, double squared) {
        float[] moved = query.clone();
        moved[0] += (float) Math.sqrt(squared);
        return moved;
    }

    @Test
    public void allMatchesAreListedBestFirstAndOnlyStrictlyOverTheThreshold() {
        Bitmap alice = frame(new FaceDrawing.Face());
        register(app, "alice.jpg", new FaceDrawing.Face());
        FaceSearchEmbeddingManger library = FaceSearchEmbeddingManger.Companion.getInstance(app);
        float[] query = queryOf(alice);
        library.insertOrUpdateFaceEmbedding("over", atDistance(query, 0.395)); // scores 0.903
        library.insertOrUpdateFaceEmbedding("edge", atDistance(query, 0.405)); // scores 0.9, the threshold
        // Three entries: the registered alice plus the two synthetic ones.
        Host.await(() -> library.getFaceEmbeddings().size() == 3);
        Recorder recorder = start(SearchProcessBuilder.SearchType.N_SEARCH_1, 0.9f, true);

        feed(alice, 4000, () -> recorder.matched != null);
        // The "edge" entry scores exactly the 0.9 threshold and is left out, because a match must
        // be strictly above it. The list is ordered by score, with alice first.
        assertEquals(2, recorder.matched.size());
        assertEquals("alice.jpg", recorder.matched.get(0).getFaceName());
        assertEquals("over", recorder.matched.get(1).getFaceName());
        assertEquals(0.903f, recorder.matched.get(1).getFaceScore(), 0.0001f);
    }

    @Test
    public void aMatchIsReportedAfterTheWindowWithTheBestScoreOfEachName() {
        register(app, "alice.jpg", new FaceDrawing.Face());
        Recorder recorder = start(SearchProcessBuilder.SearchType.N_SEARCH_1, 0.88f, true);
        FaceDrawing.Face variant = new FaceDrawing.Face();
        variant.mouthWidth = 0.4f;
        // Both frames fall inside the first reporting window, so neither is reported yet.
        runFrame(frame(variant));
        runFrame(frame(new FaceDrawing.Face()));
        assertTrue("nothing is reported within 600 ms", recorder.similar.isEmpty());

        Host.sleep(700);
        FaceDrawing.Face weaker = new FaceDrawing.Face();
        weaker.mouthWidth = 0.38f;
        // This first frame after the window closes triggers the report. The score is 1.0 from the
        // earlier plain face, the best seen for the name, not the score of this weaker frame.
        runFrame(frame(weaker));
        assertEquals(1, recorder.matched.size());
        assertEquals(1.0f, recorder.matched.get(0).getFaceScore(), 0f);
        assertEquals(1.0f, recorder.similarScores.get(0), 0f);
    }

    @Test
    public void tipsTellWhereTheFaceIs() {
        register(app, "alice.jpg", new FaceDrawing.Face());
        Recorder recorder = start(SearchProcessBuilder.SearchType.N_SEARCH_1, 0.88f, false);
        // Each row pairs a frame with a tip code that must be among the tips it produces. Other
        // tips may appear too.
        Object[][] cases = {
                {FaceDrawing.picture(600, 600), 3},
                {FaceDrawing.picture(900, 600, new FaceDrawing.Face().at(0.25f, 0.5f), new FaceDrawing.Face().at(0.75f, 0.5f)), 7},
                {FaceDrawing.face(600, 600, new FaceDrawing.Face().size(160, 200)), 6},
                {FaceDrawing.face(600, 600, new FaceDrawing.Face().size(400, 440)), 9},
                {FaceDrawing.face(600, 600, new FaceDrawing.Face().size(380, 420)), 10},
                {FaceDrawing.face(600, 600, FaceDrawing.otherPerson()), -2}};
        for (Object[] c : cases) {
            // Tips are cleared per row so a code left from an earlier row cannot satisfy the
            // check.
            recorder.tips.clear();
            runFrame((Bitmap) c[0]);
            assertTrue("tip " + c[1] + " in " + recorder.tips, recorder.tips.contains((Integer) c[1]));
        }
        FaceSearchEngine.Companion.getInstance().stopSearchProcess();
        recorder.tips.clear();
        runFrame(frame(new FaceDrawing.Face()));
        assertTrue("a stopped search answers nothing", recorder.tips.isEmpty());

        // A new session with NIR liveness on. Its library folder is the files directory itself,
        // not the faces folder.
        Recorder ir = new Recorder();
        FaceSearchEngine.Companion.getInstance().initSearchParams(new SearchProcessBuilder.Builder(app).setLifecycleOwner(owner)
                .setFaceLibFolder(app.getFilesDir().getPath()).setThreshold(0.88f).setProcessCallBack(ir)
                .setSearchType(SearchProcessBuilder.SearchType.N_SEARCH_1).setNeedNirLiveness(true).create());
        Host.await(() -> ir.tips.contains(1));
        // Given a faceless picture as the first image and a face frame as the second, the search
        // must answer with tip 8.
        FaceSearchEngine.Companion.getInstance().runSearchWithIR(FaceDrawing.picture(480, 480), frame(new FaceDrawing.Face()));
        Host.idle(20);
        assertTrue(ir.tips.contains(8));
    }

    @Test
    public void nSearchMNamesEachFaceInTheFrame() {
        register(app, "alice.jpg", new FaceDrawing.Face());
        register(app, "bob.jpg", FaceDrawing.otherPerson());
        Recorder recorder = start(SearchProcessBuilder.SearchType.N_SEARCH_M, 0.93f, false);
        // Below the 0.93 threshold against both registered faces, so it should stay unnamed.
        FaceDrawing.Face stranger = new FaceDrawing.Face(); // scores 0.875 against alice, 0.912 against bob
        stranger.skin = Color.rgb(200, 150, 40);
        stranger.eyeShiftY = -0.1f;
        stranger.mouthHeight = 50;
        stranger.mouthWidth = 0.6f;
        // One 1440 x 480 picture with the three faces centred at 17, 50 and 83 percent of the
        // width.
        Bitmap three = FaceDrawing.picture(1440, 480, new FaceDrawing.Face().at(0.17f, 0.5f), FaceDrawing.otherPerson().at(0.5f, 0.5f),
                stranger.at(0.83f, 0.5f));
        FaceSearchEngine.Companion.getInstance().runSearchWithImageProxy(Frames.imageProxy(three, 0), 0);
        Host.idle(20);

        assertEquals(3, recorder.detected.size());
        // The callback's order is not asserted, so results are sorted by their left edge to map
        // them back to the three faces from left to right.
        recorder.detected.sort((a, b) -> a.getRect().left - b.getRect().left);
        assertEquals("alice.jpg", recorder.detected.get(0).getFaceName());
        assertTrue(recorder.detected.get(0).getFaceScore() > 0.93f);
        assertEquals("bob.jpg", recorder.detected.get(1).getFaceName());
        // An unmatched face is still reported, with an empty name and a score of 0.
        assertEquals("", recorder.detected.get(2).getFaceName());
        assertEquals(0f, recorder.detected.get(2).getFaceScore(), 0f);
        // Several faces in one frame are expected here, so tip 7, which the two-face row expects
        // in N_SEARCH_1, does not appear.
        assertFalse(recorder.tips.contains(7));
    }

    @Test
    public void aWindowClosedWithoutAReportForgetsItsBest() {
        register(app, "alice.jpg", new FaceDrawing.Face());
        register(app, "bob.jpg", FaceDrawing.otherPerson());
        Recorder recorder = start(SearchProcessBuilder.SearchType.N_SEARCH_1, 0.88f, true);
        // Alice for 300 ms and then 1500 ms of frames without a face lets the window close with no
        // report.
        feed(frame(new FaceDrawing.Face()), 300, () -> false);
        feed(FaceDrawing.picture(480, 480), 1500, () -> false);
        assertTrue(recorder.similar.isEmpty());

        // The report that follows names only bob, so the best result from the closed window,
        // alice, was dropped rather than carried over.
        feed(frame(FaceDrawing.otherPerson()), 4000, () -> !recorder.similar.isEmpty());
        assertEquals("bob.jpg", recorder.similar.get(0));
        assertEquals(1, recorder.matched.size());
        assertEquals("bob.jpg", recorder.matched.get(0).getFaceName());
    }

    @Test
    public void aResetProcessorAndAFrameWithoutIrKeepSearching() {
        register(app, "alice.jpg", new FaceDrawing.Face());
        Recorder recorder = new Recorder();
        SearchProcessBuilder builder = new SearchProcessBuilder.Builder(app).setLifecycleOwner(owner)
                .setFaceLibFolder(new File(app.getFilesDir(), "faces").getPath()).setThreshold(0.88f).setProcessCallBack(recorder)
                .setNeedNirLiveness(true).create();
        // Both processor types share one builder, which sets no search type. Each is reset and
        // then given a frame with no IR image, and must still report exactly one face.
        for (BaseSearchProcessor processor : new BaseSearchProcessor[]{new FaceSearchProcessor(builder), new FaceSearchProcessor2(builder)}) {
            Host.await(processor::isEnabled);
            processor.reset();
            recorder.detected.clear();
            processor.processBitmap(frame(new FaceDrawing.Face()), null);
            Host.idle(20);
            assertEquals(1, recorder.detected.size());
        }
    }

    @Test
    public void loadingTipsAndAThresholdOutOfRange() {
        // With an empty library, tip 0 comes first and tip -1 follows some time later.
        Recorder empty = start(SearchProcessBuilder.SearchType.N_SEARCH_M, 0.88f, false);
        assertEquals(0, (int) empty.tips.get(0));
        Host.await(() -> empty.tips.contains(-1));
        FaceSearchEngine.Companion.getInstance().stopSearchProcess();

        register(app, "alice.jpg", new FaceDrawing.Face());
        // A threshold of 0.8 triggers the range toast, yet the session still runs frames and gives
        // tip 5 without tip -1.
        Recorder outOfRange = start(SearchProcessBuilder.SearchType.N_SEARCH_M, 0.8f, false);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.search_threshold_scope_tips)));
        runFrame(frame(new FaceDrawing.Face()));
        assertTrue(outOfRange.tips.contains(5));
        assertFalse(outOfRange.tips.contains(-1));
    }
}
