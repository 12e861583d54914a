/*
 * Decides from ML Kit face readings whether the user has made a requested motion: lip gap, smiling
 * probability, eye-open probabilities, yaw or pitch. A caller keeps one ActionRecord list per
 * attempt and passes it to checkAction on each frame; checkAction appends that frame's reading and
 * re-evaluates the whole list with the matching check method. The mode passed in is stored in the
 * static livenessMode, and every check method reads it to choose the FAST or the stricter
 * thresholds.
 */
package face.liveness;

import android.graphics.PointF;

import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;

import java.util.List;

public abstract class LivenessChecker {
    /**
     * Shared by all callers, and checkAction overwrites it on every call, so a check method called
     * directly uses the mode from the last checkAction call, or FAST if none has run.
     */
    public static MotionLivenessMode livenessMode = MotionLivenessMode.FAST;

    /**
     * @return true: 完成动作
     */
    public static boolean checkAction(int actionType, Face face, List<ActionRecord> actions, MotionLivenessMode config) {
        // Must be stored before the switch, because the check methods read this field rather than
        // taking the mode as a parameter.
        livenessMode = config;
        // Types are 1 lip gap, 2 smiling probability, 3 eye-open probabilities, 4 yaw (Euler Y)
        // and 5 pitch (Euler X); any other type returns false and leaves the list untouched.
        switch (actionType) {
            case 1: {
                // Recorded even when it is the -1.11 marker for missing lip contours, which
                // checkMouthOpen skips.
                float lipGap = measureContourGap(face);
                actions.add(new ActionRecord(1, lipGap));
                return checkMouthOpen(actions);
            }
            case 2: {
                // A frame without a smiling probability adds nothing, but the list is still
                // evaluated.
                if (face.getSmilingProbability() != null) {
                    actions.add(new ActionRecord(2, face.getSmilingProbability()));
                }
                return checkSmile(actions);
            }
            case 3: {
                if (face.getRightEyeOpenProbability() != null) {
                    // Eye readings count only while the head is within 12 degrees of frontal on
                    // both axes; any frame outside that clears every record gathered so far,
                    // whatever its type.
                    if (Math.abs(face.getHeadEulerAngleY()) < 12 && Math.abs(face.getHeadEulerAngleX()) < 12) {
                        actions.add(new ActionRecord(3, face.getRightEyeOpenProbability()));
                        // Each accepted frame adds two records, right eye then left, so
                        // checkBlink's counts can rise by two per frame.
                        actions.add(new ActionRecord(3, face.getLeftEyeOpenProbability()));
                    } else {
                        actions.clear();
                    }
                }
                return checkBlink(actions);
            }
            case 4: {
                // Yaw from -2 to 2 degrees is not recorded, so a still frontal face adds nothing.
                if (face.getHeadEulerAngleY() < -2 || face.getHeadEulerAngleY() > 2) {
                    actions.add(new ActionRecord(4, face.getHeadEulerAngleY()));
                }
                return checkHeadYaw(actions);
            }
            case 5: {
                // Pitch from -2 to 2 degrees is skipped for the same reason.
                if (face.getHeadEulerAngleX() < -2 || face.getHeadEulerAngleX() > 2) {
                    actions.add(new ActionRecord(5, face.getHeadEulerAngleX()));
                }
                return checkHeadPitch(actions);
            }
        }
        return false;
    }

    /**
     * Measures mouth opening as the lower lip's top y minus the upper lip's bottom y, each taken
     * at the middle point of its contour (index size/2, e.g. point 2 of 5). If several contours
     * share a type, the last one wins; if either is absent, the result is -1.11.
     */
    public static float measureContourGap(Face face) {
        FaceContour upperLipBottom = null;
        FaceContour lowerLipTop = null;
        List<FaceContour> allContours = face.getAllContours();
        for (FaceContour contour : allContours) {
            if (contour.getFaceContourType() == FaceContour.UPPER_LIP_BOTTOM) {
                upperLipBottom = contour;
            }
            if (contour.getFaceContourType() == FaceContour.LOWER_LIP_TOP) {
                lowerLipTop = contour;
            }
        }
        float lipGap = -1.11f;
        if (upperLipBottom != null && lowerLipTop != null) {
            float upLipBottomY = upperLipBottom.getPoints().get(upperLipBottom.getPoints().size() / 2).y;
            float lowLipTopY = lowerLipTop.getPoints().get(lowerLipTop.getPoints().size() / 2).y;
            lipGap = lowLipTopY - upLipBottomY;
        }
        return lipGap;
    }

    //嘴巴张开判断:
    public static boolean checkMouthOpen(List<ActionRecord> actions) {
        int closedCount = 0;
        int openCount = 0;
        float maxValue = 0, minValue = 0;
        for (ActionRecord item : actions) {
            if (item.getActionValue() == -1.11f) {
                continue;
            }
            // 0 doubles as "no bound yet", so the first usable reading sets both max and min;
            // records of every type in the list feed these bounds.
            if (item.getActionValue() > maxValue || maxValue == 0) {
                maxValue = item.getActionValue();
            }
            if (item.getActionValue() < minValue || minValue == 0) {
                minValue = item.getActionValue();
            }
            if (item.getActionType() == 1) {
                //嘴巴张开的大小数值: 小于6或大于11
                if (item.getActionValue() < 6) {
                    closedCount++;
                }
                else if (item.getActionValue() > 11) {
                    openCount++;
                }
            }
        }
        // A spread above 5 adds one to each count, e.g. gaps 3 and 13 give closed 1 and open 1,
        // then 2 each after this step, which passes in either mode.
        if (maxValue - minValue > 5 ) {
            closedCount++;
            openCount++;
        }
        // FAST needs one open and one closed reading; other modes need at least three readings,
        // with at least one of each kind.
        if(livenessMode.equals(MotionLivenessMode.FAST)){
            if (openCount > 0 && closedCount > 0) {
                return true;
            }
        }else{
            if(openCount > 1 && closedCount > 0){
                return true;
            }else if(openCount > 0 && closedCount > 1){
                return true;
            }
        }

        return false;
    }

    //微笑判断
    public static boolean checkSmile(List<ActionRecord> actions) {
        float maxValue = 0, minValue = 0;
        // A probability above 0.7 in FAST, or 0.8 otherwise, counts as a smile; one below 0.12
        // counts as neutral, and anything in between counts as neither.
        float smileThreshold = 0.7f;
        if(livenessMode.equals(MotionLivenessMode.FAST)){
            smileThreshold = 0.7f;
        }else{
            smileThreshold = 0.8f;
        }
        int smileCount = 0;
        int neutralCount = 0;
        for (ActionRecord item : actions) {
            if (item.getActionType() == 2) {
                // As in checkMouthOpen, 0 marks an unset bound, so the first type 2 reading sets
                // both.
                if (item.getActionValue() > maxValue || maxValue == 0) {
                    maxValue = item.getActionValue();
                }
                if (item.getActionValue() < minValue || minValue == 0) {
                    minValue = item.getActionValue();
                }
                if (item.getActionValue() > smileThreshold) {
                    smileCount++;
                } else if (item.getActionValue() < 0.12f) {
                    neutralCount++;
                }
            }
        }
        //有微笑且变化超过0.1
        if(livenessMode.equals(MotionLivenessMode.FAST)){
            // E.g. FAST readings 0.6 and 0.75 give one smile and a spread of 0.15, which passes
            // here.
            if (smileCount > 0 && (maxValue - minValue) > 0.1) {
                return true;
            }
        }
        //多于1次微笑且变化超过0.11
        if (smileCount > 1 && (maxValue - minValue) > 0.11) {
            return true;
        }
        //有微笑和未微笑
        if (smileCount > 0 && neutralCount > 0) {
            return true;
        }
        //微笑数变化超过0.22
        if ((maxValue - minValue) > 0.22) {
            return true;
        }

        return false;
    }

    /**
     * Counts type 3 readings against the mode's open threshold and the 0.2 closed threshold; both
     * eyes of a frame arrive as separate records, so one frame with both eyes shut adds two closed
     * readings.
     */
    public static boolean checkBlink(List<ActionRecord> actions) {
        float maxValue = 0, minValue = 0;
        // Open eyes score above 0.77 (0.88 outside FAST), closed eyes below 0.2.
        float openThreshold = 0.77f;
        if(livenessMode.equals(MotionLivenessMode.FAST)){
            openThreshold = 0.77f;
        }else{
            openThreshold = 0.88f;
        }
        int closedCount = 0;
        int openCount = 0;
        for (ActionRecord item : actions) {
            if (item.getActionType() == 3) {
                if (item.getActionValue() > maxValue || maxValue == 0) {
                    maxValue = item.getActionValue();
                }
                if (item.getActionValue() < minValue || minValue == 0) {
                    minValue = item.getActionValue();
                }
                if (item.getActionValue() > openThreshold) {
                    openCount++;
                } else if (item.getActionValue() < 0.2) {
                    closedCount++;
                }
            }
        }
        //有大眼和小眼
        if(livenessMode.equals(MotionLivenessMode.FAST)){
            // In FAST, one frame at 0.9 per eye followed by one eye at 0.1 passes; other modes
            // need two closed readings, such as one frame with both eyes shut.
            if (closedCount > 0 && openCount > 1) {
                return true;
            }
        }else{
            if (closedCount > 1 && openCount > 1) {
                return true;
            }
        }

        //变化范围很大
        if ((maxValue - minValue) > 0.66f ) {
            return true;
        }

        return false;
    }

    /**
     * Counts yaw readings in a wide tier (beyond ±10 in FAST, ±11 otherwise) and a narrow tier
     * (beyond ±6 or ±8); the *HighCount counters take angles below the negative threshold, and the
     * *LowCount counters take angles above the positive one.
     */
    public static boolean checkHeadYaw(List<ActionRecord> actions) {
        float maxValue = 0, minValue = 0;
        int maybeYYHigh = -10;
        int maybeYYLow = 10;
        int maybeYHigh = -6;
        int maybeYLow = 6;
        if(livenessMode.equals(MotionLivenessMode.FAST)){
            maybeYYHigh = -10;
            maybeYYLow = 10;
            maybeYHigh = -6;
            maybeYLow = 6;
        }else{
            maybeYYHigh = -11;
            maybeYYLow = 11;
            maybeYHigh = -8;
            maybeYLow = 8;
        }

        int maybeYYHighCount = 0;
        int maybeYHighCount = 0;
        int maybeYYLowCount = 0;
        int maybeYLowCount = 0;
        for (ActionRecord item : actions) {
            if (item.getActionType() == 4) {
                // The two if chains are independent, so a reading past a wide threshold also
                // counts in the narrow tier, e.g. -12 in FAST adds to both maybeYYHighCount and
                // maybeYHighCount.
                if (item.getActionValue() < maybeYYHigh) {
                    maybeYYHighCount++;
                } else if (item.getActionValue() > maybeYYLow) {
                    maybeYYLowCount++;
                }
                if (item.getActionValue() < maybeYHigh) {
                    maybeYHighCount++;
                } else if (item.getActionValue() > maybeYLow) {
                    maybeYLowCount++;
                }
                if (item.getActionValue() > maxValue || maxValue == 0) {
                    maxValue = item.getActionValue();
                }
                if (item.getActionValue() < minValue || minValue == 0) {
                    minValue = item.getActionValue();
                }
            }
        }
        // Passes when the head turned both ways: two narrow readings on each side, one wide on
        // each side, or two narrow on one side with one wide on the other. E.g. FAST readings -12
        // and 12 pass the second branch; failing all of these, a spread above 16 passes, e.g. -7
        // and 10.
        if (maybeYHighCount > 1 && maybeYLowCount > 1) {
            return true;
        } else if (maybeYYLowCount > 0 && maybeYYHighCount > 0) {
            return true;
        } else if (maybeYHighCount > 1 && maybeYYLowCount > 0) {
            return true;
        } else if (maybeYYHighCount > 0 && maybeYLowCount > 1) {
            return true;
        } else if ((maxValue - minValue) > 16) {
            return true;
        }

        return false;
    }

    /**
     * Works like checkHeadYaw on Euler X, but with uneven thresholds: wide above 9 or below -8 in
     * FAST, or above 13 or below -12 otherwise; narrow above 5 or below -5, or above 7 or below
     * -6.
     */
    public static boolean checkHeadPitch(List<ActionRecord> actions) {
        float maxValue = 0, minValue = 0;
        float maybeXXHigh = -8;
        float maybeXXLow = 9;
        float maybeXHigh = -5;
        float maybeXLow = 5;
        if(livenessMode.equals(MotionLivenessMode.FAST)){
            maybeXXHigh = -8;
            maybeXXLow = 9;
            maybeXHigh = -5;
            maybeXLow = 5;
        }else{
            maybeXXHigh = -12;
            maybeXXLow = 13;
            maybeXHigh = -6;
            maybeXLow = 7;
        }

        int maybeXXHighCount = 0;
        int maybeXHighCount = 0;
        int maybeXXLowCount = 0;
        int maybeXLowCount = 0;
        for (ActionRecord item : actions) {
            if (item.getActionType() == 5) {
                // Unlike the yaw check, this is one else-if chain, so each reading lands in at
                // most one counter and a wide reading never counts as narrow; e.g. 14 outside FAST
                // counts only in maybeXXLowCount.
                if (item.getActionValue() > maybeXXLow) {
                    maybeXXLowCount++;
                } else if (item.getActionValue() < maybeXXHigh) {
                    maybeXXHighCount++;
                } else if (item.getActionValue() > maybeXLow) {
                    maybeXLowCount++;
                } else if (item.getActionValue() < maybeXHigh) {
                    maybeXHighCount++;
                }
                if (item.getActionValue() > maxValue || maxValue == 0) {
                    maxValue = item.getActionValue();
                }
                if (item.getActionValue() < minValue || minValue == 0) {
                    minValue = item.getActionValue();
                }
            }
        }
        // allowed spread of pitch values before the action counts as done
        int maxRange = 15;
        // FAST also passes on one narrow reading on each side, e.g. 6 and -6; wide readings do not
        // count in this test.
        if(livenessMode.equals(MotionLivenessMode.FAST)){
            maxRange = 12;
            if (maybeXLowCount > 0 && maybeXHighCount > 0) {
                return true;
            }
        }

        // E.g. outside FAST, readings 14 and -7 give one wide positive and one narrow negative,
        // which match no count pair, but their spread of 21 exceeds 15 and passes.
        if (maybeXXLowCount > 0 && maybeXXHighCount > 0) {
            return true;
        } else if (maybeXLowCount > 0 && maybeXHighCount > 1) {
            return true;
        } else if (maybeXLowCount > 1 && maybeXHighCount > 0) {
            return true;
        } else if ((maxValue - minValue) > maxRange) {
            return true;
        } else if (maybeXXLowCount > 0 && maybeXHighCount > 1) {
            return true;
        } else if (maybeXXHighCount > 0 && maybeXLowCount > 1) {
            return true;
        }

        return false;
    }
}
