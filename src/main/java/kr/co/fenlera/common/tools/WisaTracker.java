package kr.co.fenlera.common.tools;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import kr.co.fenlera.common.AppProperties;
import kr.co.fenlera.common.http.ApiFormApp;
import kr.co.fenlera.common.tracker.TrackerInstance;

import rsea.tool.http.RSHttp;
import rsea.tool.http.resource.HttpBaseResource;

/**
 * The app's own tracker (app.tracker.wisa.class): reports each screen and the first visit to the
 * app API server under the tracker id that check_apikey saved.
 */
public class WisaTracker extends TrackerInstance {

    private static WisaTracker tracker;

    public WisaTracker(Context context) {
        super(context);
        tracker = this;
    }

    /** The tracker WSTracker created from app.properties. */
    public static WisaTracker getTracker() {
        return tracker;
    }

    @Override
    public void init() {

    }

    @Override
    public void setJavascriptInterface(WebView webView) {

    }

    @Override
    public void markFirstvisit() {
        report(new ApiFormApp(context).ap("mode", "first_visit"));
    }

    public void page(Activity activity, String title) {
        report(new ApiFormApp(activity).ap("mode", "page_view").ap("page", title));
    }

    private void report(HttpBaseResource resource) {
        String trackerId = WInfo.getTrackerID(context);
        // nothing to report to before check_apikey gave the id
        if (trackerId.isEmpty()) return;
        RSHttp.session(context, "tracker").progress(false).showError(false)
                .req(resource.ap("pack_name", AppProperties.getInstance().get("app.id"))
                        .ap("tracker_id", trackerId));
    }
}
