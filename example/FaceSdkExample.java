// A short example of an app using the face SDK: it registers a face from a picture, verifies a
// camera frame 1:1 and searches a frame 1:N, printing each callback it gets. It runs under
// Robolectric, the Android host here (mvn -B -Pexample test), on faces it draws with the test
// helpers; it asserts nothing.
import android.app.Application;
import android.graphics.Bitmap;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.ai.face.base.baseImage.FaceAIUtils;
import com.ai.face.faceSearch.search.FaceSearchEngine;
import com.ai.face.faceSearch.search.FaceSearchImagesManger;
import com.ai.face.faceSearch.search.SearchProcessBuilder;
import com.ai.face.faceSearch.search.SearchProcessCallBack;
import com.ai.face.faceSearch.utils.FaceSearchResult;
import com.ai.face.faceVerify.verify.FaceProcessBuilder;
import com.ai.face.faceVerify.verify.FaceVerifyUtils;
import com.ai.face.faceVerify.verify.ProcessCallBack;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessType;
import com.ai.face.testing.FaceDrawing;
import com.ai.face.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * The class is its own LifecycleOwner so that step 3 can hand the search engine `this` through
 * setLifecycleOwner.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceSdkExample implements LifecycleOwner {
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);

    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Test
    public void run() {
        Application app = Host.signedApp(); // the host gives the app its signing certificate
        // The registry is set to RESUMED here, before `this` is given to the search engine in step
        // 3.
        lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        Bitmap photo = FaceDrawing.face(300, 340, new FaceDrawing.Face());
        Bitmap frame = FaceDrawing.face(480, 480, new FaceDrawing.Face());

        // 1. Register a face from a picture: its embedding for 1:1, and the library for 1:N.
        float[][] embedding = new float[1][];
        // The callbacks can only capture effectively final locals, so they write their results
        // into these one-element arrays.
        boolean[] stored = {false};
        FaceAIUtils.Companion.getInstance(app).disposeBaseFaceImage(app, photo, new FaceAIUtils.Callback() {
            public void onSuccess(Bitmap bitmap, float[] faceEmbedding) {
                System.out.println("register: onSuccess " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", " + faceEmbedding.length + " floats");
                embedding[0] = faceEmbedding;
            }

            public void onFailed(String msg, int errorCode) {
                System.out.println("register: onFailed " + errorCode + " " + msg);
            }
        });
        // The picture is stored under the files directory's "faces" folder. That is the folder
        // step 3 searches, so alice.jpg is in the library the search reads.
        FaceSearchImagesManger.Companion.getInstance(app).insertOrUpdateFaceImage(photo, new File(app.getFilesDir(), "faces/alice.jpg").getPath(),
                new FaceSearchImagesManger.Callback() {
                    public void onSuccess(Bitmap bitmap, float[] faceEmbedding) {
                        System.out.println("library: onSuccess alice.jpg");
                        stored[0] = true;
                    }

                    public void onFailed(String msg) {
                        System.out.println("library: onFailed " + msg);
                    }
                });
        // Both registrations answer through callbacks. The steps below read embedding[0] and the
        // faces folder, so both results must be in first.
        Host.await(() -> embedding[0] != null && stored[0]);

        // 2. Verify a camera frame 1:1 against the registered face.
        FaceVerifyUtils verify = new FaceVerifyUtils();
        // Only embedding[0] from step 1 is given as the reference face, with liveness set to NONE.
        verify.setDetectorParams(new FaceProcessBuilder.Builder(app).setFaceEmbedding(embedding[0]).setThreshold(0.85f)
                .setLivenessType(MotionLivenessType.NONE).setProcessCallBack(new ProcessCallBack() {
                    public void onVerifyMatched(boolean isMatched, float similarity, float livenessScore, Bitmap bitmap) {
                        System.out.println("verify: onVerifyMatched " + isMatched + " similarity " + similarity + " liveness " + livenessScore);
                    }

                    public void onProcessTips(int code) {
                        System.out.println("verify: onProcessTips " + code);
                    }
                }).create());
        // One drawn frame is the whole 1:1 check; each callback prints what it gets.
        verify.goVerifyWithBitmap(frame);
        // The process is destroyed once the single frame has been handed over.
        verify.destroyProcess();

        // 3. Search a frame 1:N in the face library.
        FaceSearchEngine search = FaceSearchEngine.Companion.getInstance();
        // The library folder is the same "faces" directory that step 1 wrote alice.jpg into.
        search.initSearchParams(new SearchProcessBuilder.Builder(app).setLifecycleOwner(this)
                .setFaceLibFolder(new File(app.getFilesDir(), "faces").getPath()).setThreshold(0.88f)
                .setSearchType(SearchProcessBuilder.SearchType.N_SEARCH_1).setSearchIntervalTime(1500)
                .setProcessCallBack(new SearchProcessCallBack() {
                    public void onProcessTips(int code) {
                        System.out.println("search: onProcessTips " + code);
                    }

                    public void onFaceDetected(List<FaceSearchResult> result) {
                        System.out.println("search: onFaceDetected " + result.size() + " face(s)");
                    }

                    public void onMostSimilar(String faceName, float score, Bitmap bitmap) {
                        System.out.println("search: onMostSimilar " + faceName + " " + score);
                    }

                    public void onLog(String log) {
                        System.out.println("search: onLog " + log);
                    }
                }).create());
        // Twelve frames, 100 ms apart, span about 1.2 s. The search interval is set to 1500 ms.
        for (int i = 0; i < 12; i++) { // a camera's frames for about a second
            search.runSearchWithBitmap(frame);
            Host.sleep(100);
            Host.idle(20);
        }
        // The search is stopped before the test returns.
        search.stopSearchProcess();
    }
}
