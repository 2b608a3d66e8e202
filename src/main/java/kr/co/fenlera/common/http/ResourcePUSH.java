/*
 * POST request that sends the device's account id and push token to the URL configured as
 * "app.push.url". It adds no custom parameter, header or body parsing, and body() hands back the
 * inherited responseData.
 */
package kr.co.fenlera.common.http;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;

import kr.co.fenlera.common.AppProperties;
import kr.co.fenlera.common.tools.WInfo;

import org.json.JSONObject;

import rsea.tool.http.resource.HttpBaseResource;
import rsea.tool.http.resource.ResourceInfo;

@ResourceInfo(method = "POST")
public class ResourcePUSH extends HttpBaseResource {

    private static final String TAG = "ResourceBase";

    private Context context;

    public ResourcePUSH(Context context){
        this.context = context;
        // The target URL comes only from AppProperties, so the key must be configured before
        // construction.
        this.req_url = AppProperties.getInstance().get("app.push.url");
        this.ignoreError = true;
        // Parameters are read from WInfo once, at construction, so a resource built before the
        // token exists sends the value WInfo held then.
        ap("account_id", WInfo.getAccountID(context));
        ap("aos_token", WInfo.getGCM_KEY( context ));
    }

    @Override
    public void setParameter(String... args) {

    }

    @Override
    protected String charSet() {
        return "utf-8";
    }

    @Override
    public void headerParsor(HttpURLConnection con) throws Exception {

    }

    @Override
    protected void parsor(InputStream is) throws Exception {

    }

    @Override
    public JSONObject body() {
        return responseData;
    }
}
