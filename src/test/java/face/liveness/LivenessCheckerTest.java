/*
 * Exercises LivenessChecker's per-action rules on short hand-made value series. records builds a
 * list of ActionRecords that share one type code. check stores the mode in the static
 * LivenessChecker.livenessMode and then applies the rule. Each test asserts verdicts in both FAST
 * and ACCURACY mode. The mode is shared static state, and check overwrites it before every rule
 * call, so no assertion depends on the mode an earlier one left.
 */
package face.liveness;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class LivenessCheckerTest {

    /**
     * Values keep their order in the list, and passing no values gives an empty list.
     */
    private static List<ActionRecord> records(int type, float... values) {
        List<ActionRecord> list = new ArrayList<>();
        for (float v : values) list.add(new ActionRecord(type, v));
        return list;
    }

    /**
     * The rule receives only the records, so each assertion picks its mode through the static
     * field set just before the call.
     */
    private static boolean check(MotionLivenessMode mode, java.util.function.Predicate<List<ActionRecord>> rule, List<ActionRecord> records) {
        LivenessChecker.livenessMode = mode;
        return rule.test(records);
    }

    @Test
    public void mouthOpensWhenTheGapSpreadsAndSkipsTheMissingLipsSentinel() {
        // A rise from 4 to 10 passes FAST but a rise from 4 to 8 does not, and ACCURACY is checked
        // with 4 to 12.
        assertTrue(check(MotionLivenessMode.FAST, LivenessChecker::checkMouthOpen, records(1, 4, 10)));
        assertFalse(check(MotionLivenessMode.FAST, LivenessChecker::checkMouthOpen, records(1, 4, 8)));
        assertTrue(check(MotionLivenessMode.ACCURACY, LivenessChecker::checkMouthOpen, records(1, 4, 12)));
        // Putting -1.11 in place of the 4 makes an otherwise passing FAST series fail.
        assertFalse(check(MotionLivenessMode.FAST, LivenessChecker::checkMouthOpen, records(1, -1.11f, 10)));
    }

    @Test
    public void smileNeedsAWiderChangeInAccuracyMode() {
        assertTrue(check(MotionLivenessMode.FAST, LivenessChecker::checkSmile, records(2, 0.6f, 0.75f)));
        // The same 0.6 to 0.75 series passes FAST but fails ACCURACY, and 0.5 to 0.55 fails even
        // in FAST.
        assertFalse(check(MotionLivenessMode.ACCURACY, LivenessChecker::checkSmile, records(2, 0.6f, 0.75f)));
        assertTrue(check(MotionLivenessMode.ACCURACY, LivenessChecker::checkSmile, records(2, 0.1f, 0.85f)));
        assertFalse(check(MotionLivenessMode.FAST, LivenessChecker::checkSmile, records(2, 0.5f, 0.55f)));
    }

    @Test
    public void blinkNeedsOpenAndClosedEyes() {
        assertTrue(check(MotionLivenessMode.FAST, LivenessChecker::checkBlink, records(3, 0.8f, 0.8f, 0.15f)));
        assertFalse(check(MotionLivenessMode.ACCURACY, LivenessChecker::checkBlink, records(3, 0.8f, 0.8f, 0.15f)));
        assertTrue(check(MotionLivenessMode.ACCURACY, LivenessChecker::checkBlink, records(3, 0.95f, 0.95f, 0.1f, 0.1f)));
        // Two high values with no low one after them fail.
        assertFalse(check(MotionLivenessMode.FAST, LivenessChecker::checkBlink, records(3, 0.9f, 0.9f)));
    }

    @Test
    public void headTurnNeedsBothSides() {
        assertTrue(check(MotionLivenessMode.FAST, LivenessChecker::checkHeadYaw, records(4, -7, -7, 7, 7)));
        // Going from -7 to 7 passes FAST but not ACCURACY, while -12 to 12 passes ACCURACY.
        assertFalse(check(MotionLivenessMode.ACCURACY, LivenessChecker::checkHeadYaw, records(4, -7, -7, 7, 7)));
        assertTrue(check(MotionLivenessMode.ACCURACY, LivenessChecker::checkHeadYaw, records(4, -12, 12)));
        // Angles on one side only, here 12 and 14, fail even in FAST mode.
        assertFalse(check(MotionLivenessMode.FAST, LivenessChecker::checkHeadYaw, records(4, 12, 14)));
    }

    @Test
    public void nodNeedsUpAndDown() {
        assertTrue(check(MotionLivenessMode.FAST, LivenessChecker::checkHeadPitch, records(5, 6, -6)));
        assertFalse(check(MotionLivenessMode.ACCURACY, LivenessChecker::checkHeadPitch, records(5, 6, -6)));
        assertTrue(check(MotionLivenessMode.ACCURACY, LivenessChecker::checkHeadPitch, records(5, 14, -13)));
        // Two positive values, 6 and 8, fail in FAST mode, while 6 to -6 passes it.
        assertFalse(check(MotionLivenessMode.FAST, LivenessChecker::checkHeadPitch, records(5, 6, 8)));
    }
}
