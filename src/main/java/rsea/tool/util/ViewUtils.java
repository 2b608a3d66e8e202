/*
 * Glide image loading and a screen-width lookup from display metrics.
 */
package rsea.tool.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ViewUtils {

    public static void loadServerImage(Context context, ImageView view, String url) {
        // Glide loads asynchronously and ties the request to the context's lifecycle.
        Glide.with(context).load(url).into(view);
    }

    /** The screen's width in pixels. */
    public static int calculateWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
