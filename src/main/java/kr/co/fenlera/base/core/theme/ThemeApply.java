/*
 * Wires views to named actions on a host screen, which is either a Fragment or an Activity passed
 * as a plain Object. applyAction installs a click listener for a recognized name, and ableAction
 * reports whether a name is recognized, using the same nine names. Each action resolves its target
 * at click time through the private helpers, which branch on the host's type. Web view actions
 * look up the view with id wisa_webview, and the others start activities through the host. For a
 * host of any other type, the starters do nothing and the lookups return null.
 */
package kr.co.fenlera.base.core.theme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import kr.co.undress.magicapp.R;
import kr.co.fenlera.base.core.WNofiActivity;
import kr.co.fenlera.base.core.WSettingActivity;
import kr.co.fenlera.base.core.WWebView;
import kr.co.fenlera.common.ActivityReq;
import kr.co.fenlera.common.tools.WInfo;

public abstract class ThemeApply {

    /**
     * action_name must be non-null. An unknown name installs nothing and leaves any listener
     * already on the view.
     */
    public static void applyAction(Object fragment_activity, View view, String action_name) {
        if(action_name.equals("prev"))
            view.setOnClickListener(_v -> actionPrev(fragment_activity));

        else if(action_name.equals("next"))
            view.setOnClickListener(_v -> actionNext(fragment_activity));

        else if(action_name.equals("reload"))
            view.setOnClickListener(_v -> actionReload(fragment_activity));

        else if(action_name.equals("home"))
            view.setOnClickListener(_v -> actionHome(fragment_activity));

        else if(action_name.equals("share"))
            view.setOnClickListener(_v -> actionShare(fragment_activity));

        else if(action_name.equals("push"))
            view.setOnClickListener(_v -> actionPush(fragment_activity));

        else if(action_name.equals("tab"))
            view.setOnClickListener(_v -> actionTab(fragment_activity));

        else if(action_name.equals("setting"))
            view.setOnClickListener(_v -> actionSetting(fragment_activity));

        else if(action_name.equals("browser"))
            view.setOnClickListener(_v -> actionBrowser(fragment_activity));
    }


    /**
     * Mirrors the names handled by applyAction, so a name added to one list must be added to the
     * other or the two will disagree.
     */
    public static boolean ableAction(String action_name) {
        if(action_name.equals("prev"))
            return true;

        else if(action_name.equals("next"))
            return true;

        else if(action_name.equals("reload"))
            return true;

        else if(action_name.equals("home"))
            return true;

        else if(action_name.equals("share"))
            return true;

        else if(action_name.equals("push"))
            return true;

        else if(action_name.equals("tab"))
            return true;

        else if(action_name.equals("setting"))
            return true;

        else if(action_name.equals("browser"))
            return true;

        return false;
    }

    private static void actionPrev(Object fragment_activity) {
        // The web view is fetched on each click rather than captured, so the host's view must
        // still exist when the button is pressed.
        getWebView(fragment_activity).back();
    }

    private static void actionNext(Object fragment_activity) {
        getWebView(fragment_activity).next();
    }

    private static void actionReload(Object fragment_activity) {
        Log.v("nain reload test",":");
        getWebView(fragment_activity).clearHistory();
        getWebView(fragment_activity).clearCache(true);
        getWebView(fragment_activity).loadUrl("about:blank");
        getWebView(fragment_activity).reload();
    }

    private static void actionHome(Object fragment_activity) {
        getWebView(fragment_activity).home();
    }

    private static void actionTab(Object fragment_activity) {
    }

    private static void actionShare(Object fragment_activity) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The shared text is the web view's current URL, offered through a system chooser.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getWebView(fragment_activity).getUrl());
        startActivity(fragment_activity, Intent.createChooser(sendIntent, "공유하기"));
    }

    private static void actionPush(Object fragment_activity) {
        // The result comes back with request code REQUEST_NOTI to onActivityResult of the Fragment or
        // Activity passed in.
        startActivityForResult(fragment_activity, WNofiActivity.class, ActivityReq.REQUEST_NOTI);
    }

    private static void actionSetting(Object fragment_activity) {
        // The Class overload builds an explicit intent from the host's context.
        startActivity(fragment_activity, WSettingActivity.class);
    }

    private static void actionBrowser(Object fragment_activity) {
        // Opens the API URL from WInfo with ACTION_VIEW, so it goes to an external app rather than
        // the in-app web view.
        startActivity(fragment_activity, new Intent(Intent.ACTION_VIEW, Uri.parse(WInfo.getAPI_URL(getContext(fragment_activity)))));
    }


    private static void startActivity(Object fragment_activity, Intent i) {
        // Fragment is tested first; a host of neither type is ignored without an error.
        if(fragment_activity instanceof Fragment)
            ((Fragment) fragment_activity).startActivity(i);
        else if(fragment_activity instanceof Activity)
            ((Activity) fragment_activity).startActivity(i);
    }

    private static void startActivity(Object fragment_activity, Class activity) {
        // For a Fragment the intent is built from getContext, which is null while the fragment is
        // detached.
        if(fragment_activity instanceof Fragment)
            ((Fragment) fragment_activity).startActivity(new Intent(((Fragment) fragment_activity).getContext(), activity));
        else if(fragment_activity instanceof Activity)
            ((Activity) fragment_activity).startActivity(new Intent(((Activity) fragment_activity), activity));
    }

    private static void startActivityForResult(Object fragment_activity, Class activity, int requestCode) {
        if(fragment_activity instanceof Fragment)
            ((Fragment) fragment_activity).startActivityForResult(new Intent(((Fragment) fragment_activity).getContext(), activity), requestCode);
        else if(fragment_activity instanceof Activity)
            ((Activity) fragment_activity).startActivityForResult(new Intent(((Activity) fragment_activity), activity), requestCode);
    }

    private static WWebView getWebView(Object fragment_activity) {
        // For a Fragment the lookup goes through getView, which is null before the view is created
        // or after it is destroyed.
        if(fragment_activity instanceof Fragment)
            return ((Fragment) fragment_activity).getView().findViewById(R.id.wisa_webview);
        else if(fragment_activity instanceof Activity)
            return ((Activity) fragment_activity).findViewById(R.id.wisa_webview);
        return null;
    }

    private static Context getContext(Object fragment_activity) {
        if(fragment_activity instanceof Fragment)
            return ((Fragment) fragment_activity).getContext();
        else if(fragment_activity instanceof Activity)
            return (Activity) fragment_activity;
        return null;
    }
}
