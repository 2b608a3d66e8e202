package kr.co.fenlera.base.core.theme;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

/**
 * A theme drawn into a frame, an Activity or a Fragment: applyMain builds the main menu,
 * applyNavi styles the sub screens' navigation bar.
 */
public abstract class CommonMkTheme {

    private final Object frame;
    protected JSONObject uiData;

    public CommonMkTheme(Object frame, JSONObject uiData) {
        this.frame = frame;
        this.uiData = uiData;
    }

    public abstract void applyMain();

    public abstract void applyNavi();

    /** The view in the frame's layout, or null. */
    public View findViewById(int id) {
        if (frame instanceof Fragment) {
            View view = ((Fragment) frame).getView();
            return view == null ? null : view.findViewById(id);
        }
        return ((Activity) frame).findViewById(id);
    }

    public Context getContext() {
        return frame instanceof Fragment ? ((Fragment) frame).getContext() : (Activity) frame;
    }

    public Activity getActivity() {
        return frame instanceof Fragment ? ((Fragment) frame).getActivity() : (Activity) frame;
    }

    public Object getObject() {
        return frame;
    }
}
