/*
 * Converts dp to screen pixels with the context's display metrics; dpToPixelSize rounds the result
 * to whole pixels, e.g. 1.5 becomes 2.
 */
package device;

import android.content.Context;
import android.util.TypedValue;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static float dpToPixel(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int dpToPixelSize(Context context, float dp) {
        return Math.round(dpToPixel(context, dp));
    }
}
