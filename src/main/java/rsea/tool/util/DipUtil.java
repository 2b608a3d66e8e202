/*
 * Converts density-independent pixels to pixels, truncating toward zero; for example, 10dp at
 * density 1.5 gives 15.
 */
package rsea.tool.util;

import android.content.res.Resources;
import android.util.TypedValue;

public class DipUtil {

    public static int toPixel(float dp, Resources resources) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
