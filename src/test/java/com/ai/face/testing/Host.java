package com.ai.face.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the Android host gives an app: a signing certificate (Robolectric's package manager has
 * none), ML Kit started as its MlKitInitProvider starts it on a device (Robolectric starts no
 * manifest providers), and a main looper to run what the SDK posts.
 */
public final class Host {
    private Host() {
    }

    public static Application signedApp() {
        Application app = RuntimeEnvironment.getApplication();
        // Gives the package a fixed signing certificate, so code that reads the signature finds
        // one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082010a0282010100c0ffee")};
        // Starts ML Kit only if it is not started yet, so calling this in every test's setup is
        // harmless.
        MlKitContext.initializeIfNeeded(app);
        return app;
    }

    /** Runs what is posted to the main thread, letting the given time pass on its clock. */
    public static void idle(long millis) {
        // Moves the main looper's clock, not real time, and runs every post that falls due in that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds, for at most five seconds of real time. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        // Sleeps in real time as well, so work on other threads can finish and post back.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            sleep(10);
            idle(10);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure rather than being swallowed.
            throw new AssertionError(e);
        }
    }
}
