/*
 * Tests the SDK's usage counting and expiry notice. Each test seeds a stored load or search count,
 * runs a check, then reads the count back and looks at toasts, dialogs and started activities.
 * Counts go through the embedding DAO in the form FaceAIModelInterface produces. Tests reset the
 * manager's last-check time to 0 so the next check falls outside the counting interval. Signature
 * fingerprint format and emulator detection are checked as well.
 */
package face.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.ai.face.base.FaceCameraActivity;
import com.ai.face.core.db.DatabaseManger;
import com.ai.face.faceSearch.search.FaceSearchManager;
import com.ai.face.faceSearch.search.SearchProcessBuilder;
import com.ai.face.faceVerify.verify.FaceVerifyUtils;
import com.ai.face.lib.R;
import com.ai.face.testing.Host;
import com.ndk.face.FaceAIModelInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import app.checks.DeviceFingerprint;
import app.device.DeviceInfo;
import app.face.model.FaceModelManager;
import face.runtime.AnalysisResult;

@RunWith(RobolectricTestRunner.class)
public class TrialAndExpiryTest {
    private Application app;
    private String notice;

    @Before
    public void setUp() {
        app = Host.signedApp();
        notice = app.getString(R.string.load_model_error_tips_content);
        // The flag stops a second dialog from showing, so each test starts with it cleared.
        ExpiryGuard.dialogShown = false;
    }

    /** Stores a count as the SDK stores it, encoded. */
    private void seed(String key, int count) {
        // The count's decimal string is passed through loadAIModel and stored under key; tests
        // re-seed the same key and expect the new value to take effect.
        DatabaseManger.Companion.getDatabase(app).getEmbeddingDao().insertAnalysis(new AnalysisResult(key, FaceAIModelInterface.loadAIModel(String.valueOf(count))));
    }

    private int stored(String key) {
        // releaseAIModel turns the stored tag back into text, which is parsed as an int.
        return Integer.parseInt(FaceAIModelInterface.releaseAIModel(DatabaseManger.Companion.getDatabase(app).getEmbeddingDao().getAnalysis(key).getTag()));
    }

    private Intent startedActivity() {
        // Next activity started on the application, or null if none was started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void modelLoadsAreCountedOncePerIntervalAndTheNoticeComesPastTheLimit() {
        FaceModelManager manager = FaceModelManager.getInstance(app, false);
        String key = FaceModelManager.modelKey;
        // A last-check time of 0 lies far in the past, so this check is counted.
        manager.lastCheckTime = 0;
        seed(key, 8);
        manager.checkModel(app, false, null);
        assertEquals(9, stored(key));
        assertFalse(ShadowToast.showedToast(notice));

        // A second check right away falls inside the interval and stores nothing.
        manager.checkModel(app, false, null);
        assertEquals("within the interval nothing is counted", 9, stored(key));

        // The next counted check from 9 shows the notice as a toast without starting an activity.
        manager.lastCheckTime = 0;
        manager.checkModel(app, false, null);
        assertTrue(ShadowToast.showedToast(notice));
        assertNull(startedActivity());

        manager.lastCheckTime = 0;
        // From 18 a counted check starts FaceCameraActivity with FLAG_ACTIVITY_NEW_TASK, which
        // Android requires when starting from an application context.
        seed(key, 18);
        manager.checkModel(app, false, null);
        Intent intent = startedActivity();
        assertEquals(FaceCameraActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // After 8000 ms of looper time the home screen is started.
        Host.idle(8000);
        assertEquals(Intent.CATEGORY_HOME, startedActivity().getCategories().iterator().next());
    }

    @Test
    public void debuggableAppsGetHigherModelLimits() {
        // With FLAG_DEBUGGABLE, a check from 67 shows no notice and the next one from 68 does;
        // from 76 nothing starts, and from 77 the camera activity does. Without the flag the
        // previous test sees these at 9 and 18.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        FaceModelManager manager = FaceModelManager.getInstance(app, false);
        manager.lastCheckTime = 0;
        seed(FaceModelManager.modelKey, 67);
        manager.checkModel(app, false, null);
        assertFalse(ShadowToast.showedToast(notice));
        manager.lastCheckTime = 0;
        manager.checkModel(app, false, null);
        assertTrue(ShadowToast.showedToast(notice));
        manager.lastCheckTime = 0;
        seed(FaceModelManager.modelKey, 76);
        manager.checkModel(app, false, null);
        assertNull(startedActivity());
        manager.lastCheckTime = 0;
        manager.checkModel(app, false, null);
        assertEquals(FaceCameraActivity.class.getName(), startedActivity().getComponent().getClassName());
    }

    @Test
    public void searchesAreCountedOncePerIntervalWithAToastThenTheNotice() {
        FaceSearchManager manager = FaceSearchManager.getInstance(app);
        SearchProcessBuilder builder = new SearchProcessBuilder.Builder(app).create();
        String key = FaceSearchManager.modelKey;
        manager.lastSearchTime = 0;
        // Two back-to-back searches from 709 count once, storing 710.
        seed(key, 709);
        manager.search(app, builder);
        manager.search(app, builder);
        assertEquals(710, stored(key));
        assertFalse(ShadowToast.showedToast(notice));

        manager.lastSearchTime = 0;
        // From 727 a counted search shows the notice without starting an activity; from 1476 it
        // starts the camera activity.
        seed(key, 727);
        manager.search(app, builder);
        assertTrue(ShadowToast.showedToast(notice));
        assertNull(startedActivity());

        manager.lastSearchTime = 0;
        seed(key, 1476);
        manager.search(app, builder);
        assertEquals(FaceCameraActivity.class.getName(), startedActivity().getComponent().getClassName());
    }

    @Test
    public void theNoticeOnAnActivityOpensTheProjectPageThenTheScreenCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Times are in seconds. Both arguments one second in the past show the dialog with the
        // notice as its message.
        long now = System.currentTimeMillis() / 1000;
        FaceSearchManager.getInstance(app).showExpiryDialog(activity, now - 1, now - 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(notice, shadowOf(dialog).getMessage().toString());

        FaceSearchManager.getInstance(app).showExpiryDialog(activity, now - 1, now - 1);
        // While dialogShown is set, a second call creates no new dialog.
        assertTrue("shown once until its button is pressed", dialog == ShadowAlertDialog.getLatestAlertDialog());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles 1 ms so that work the button posts to the main thread runs.
        Host.idle(1);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Pressing the button opens a browsable view intent and clears dialogShown.
        assertFalse(ExpiryGuard.dialogShown);

        // 8000 ms of looper time later the activity is finishing.
        Host.idle(8000);
        assertTrue(activity.isFinishing());

        // Called with the application and the second time 1000 s ahead: only a toast is expected.
        FaceSearchManager.getInstance(app).showExpiryDialog(app, now - 1, now + 1000);
        assertTrue("expired but not yet noticed: a toast", ShadowToast.showedToast(notice));
    }

    @Test
    public void faceCameraActivityShowsTheNotice() {
        // Launching FaceCameraActivity shows the notice dialog by itself, and its positive button
        // opens an https page.
        FaceCameraActivity activity = Robolectric.buildActivity(FaceCameraActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.load_model_error_tips_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(1);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getData().toString().startsWith("https://"));
    }

    @Test
    public void deviceInfoAndSignature() {
        String sha1 = DeviceInfo.getSignatureSha1(app);
        // Twenty colon-separated upper-case hex pairs, the SHA-1 fingerprint format.
        assertTrue(sha1, sha1.matches("([0-9A-F]{2}:){19}[0-9A-F]{2}"));
        assertEquals(sha1, ExpiryGuard.Companion.getSignatureSha1(app));
        // printInfo only needs to run without throwing.
        new FaceVerifyUtils().printInfo(app);

        assertFalse(DeviceFingerprint.instance.isSimulator());
        // The same instance answers differently after the override, so ro.kernel.qemu is read on
        // each call.
        ShadowSystemProperties.override("ro.kernel.qemu", "1");
        assertTrue(DeviceFingerprint.instance.isSimulator());
    }
}
