/*
 * Checks three helpers under Robolectric. FaceCoverView is laid out inside an activity and drawn
 * to an offscreen bitmap, and any() probes rectangles of that bitmap for colours.
 * TextToSpeechManager is driven through Robolectric's TextToSpeech shadow, with the test calling
 * the init and utterance-done callbacks by hand to control timing. The brightness helper is
 * checked against the activity's window attributes.
 */
package com.ai.face.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.speech.tts.TextToSpeech;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.ai.face.base.view.FaceCoverView;
import com.ai.face.lib.R;
import com.ai.face.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Scans the half-open rectangle from left to right and from top to bottom, and returns on the
     * first pixel the predicate accepts.
     */
    private static boolean any(Bitmap bitmap, int left, int top, int right, int bottom, java.util.function.IntPredicate colour) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (colour.test(bitmap.getPixel(x, y))) return true;
            }
        }
        return false;
    }

    @Test
    public void faceCoverViewDrawsTheTipTheRingAndTheHole() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Sizes are given in px so they do not depend on screen density, and both progress colours
        // are the same blue so any progress pixel tests as blue.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.circle_margin, "80px")
                .addAttribute(R.attr.tip_text_size, "30px")
                .addAttribute(R.attr.tip_text_color, "#FF000000")
                .addAttribute(R.attr.background_color, "#FFFFFFFF")
                .addAttribute(R.attr.progress_start_color, "#FF0000FF")
                .addAttribute(R.attr.progress_end_color, "#FF0000FF")
                .build();
        FaceCoverView view = new FaceCoverView(activity, attrs);
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 400));
        // Layout sets maxRadius asynchronously and radius then has to reach it, so drawing earlier
        // would show a smaller circle. For a 400-pixel view with 80 px margins the radius is (400
        // - 2 * 80) / 2 = 120.
        Host.await(() -> view.maxRadius > 0 && view.radius == view.maxRadius);
        view.setTipText("Look here");
        // Half of the countdown, so the arc covers only half of the ring.
        view.startCountDown(0.5f);

        Bitmap shown = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        assertEquals(120, view.maxRadius);
        // The centre pixel must be fully transparent, not just light.
        assertEquals("the hole is clear", 0, Color.alpha(shown.getPixel(200, 200)));
        assertEquals(Color.WHITE, shown.getPixel(5, 395));
        // The band from y 40 to 80 lies above the circle, whose top is at 200 - 120 = 80.
        assertTrue("tip text above the circle", any(shown, 100, 40, 300, 80, c -> c != Color.WHITE && Color.red(c) < 100));
        // Probes just outside the right edge of the ring at x 320; the matching probe at x 74 to
        // 82 sits at the left edge.
        assertTrue("progress on the right half", any(shown, 318, 195, 326, 205, c -> Color.blue(c) > 200 && Color.red(c) < 100));
        assertTrue("track only on the left half", !any(shown, 74, 195, 82, 205, c -> Color.blue(c) > 200 && Color.red(c) < 100));
    }

    @Test
    public void textToSpeechSpeaksQueuedMessagesInOrder() {
        // Locale.US must be registered with the shadow before the engine is created, or the
        // manager treats the language as missing.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        TextToSpeechManager speech = new TextToSpeechManager(Host.signedApp(), Locale.US);
        speech.speak("first");
        Host.idle(300);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech shadow = shadowOf(engine);
        // A message spoken before the engine reports init is held back, not lost.
        assertTrue(shadow.getSpokenTextList().isEmpty());
        shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine's service has bound
        assertTrue(speech.isTTSReady());
        assertEquals("first", shadow.getLastSpokenText());

        // Each further message waits until the previous utterance reports done. The blank string
        // and the literal "null" are dropped, so after two done callbacks the spoken list is
        // first, second, third.
        speech.speak("second");
        speech.speak(" ");
        speech.speak("null");
        speech.speak("third");
        assertEquals(Arrays.asList("first"), shadow.getSpokenTextList());
        shadow.getUtteranceProgressListener().onDone("first");
        shadow.getUtteranceProgressListener().onDone("second");
        assertEquals(Arrays.asList("first", "second", "third"), shadow.getSpokenTextList());

        speech.stop();
        assertTrue(shadow.isStopped());
        speech.shutdown();
        assertTrue(shadow.isShutdown());
        assertTrue(!speech.isTTSReady());
    }

    @Test
    public void aSpeechEngineWithoutTheLanguageIsShutDown() {
        // Locale.JAPAN is not registered here, so a successful init still leaves the manager
        // unready and the manager shuts the engine down.
        TextToSpeechManager speech = new TextToSpeechManager(Host.signedApp(), Locale.JAPAN);
        speech.speak("first");
        ShadowTextToSpeech failed = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        failed.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the language is missing
        assertTrue(!speech.isTTSReady());
        assertTrue(failed.isShutdown());
    }

    @Test
    public void brightnessIsSetOnTheActivitysWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The value is stored on the window's layout attributes, and the getter reads back exactly
        // what was set.
        MyBrightnessUtil.setBrightness(activity, 0.3f);
        assertEquals(0.3f, MyBrightnessUtil.getBrightness(activity), 0f);
        assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }
}
