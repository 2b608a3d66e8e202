/*
 * GET request to the store URL configured as "app.store.url", with this app's package name as
 * "id". parsor scrapes the returned page for the first text that looks like a version number and
 * puts it under "version" in responseData. On any branch that finds nothing, or on an error, it
 * falls back to the installed version from WInfo. As a result, every path through parsor puts some
 * "version" value.
 */
package kr.co.fenlera.common.http;

import android.content.Context;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.regex.Pattern;

import kr.co.fenlera.common.AppProperties;
import kr.co.fenlera.common.tools.WInfo;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

import rsea.tool.http.resource.HttpBaseResource;
import rsea.tool.http.resource.ResourceInfo;

@ResourceInfo(method = "GET")
public class ResourceVER extends HttpBaseResource {

    private static final String TAG = "ResourceBase";

    private Context context;

    public ResourceVER(Context context){
        this.context = context;
        // The store page is looked up by the running package's own name.
        String appId = context.getPackageName();
        this.req_url = AppProperties.getInstance().get("app.store.url");
        this.ignoreError = true;
        ap( "id", appId );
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
        responseData = new JSONObject();
        try {
            if (is != null) {
                // The body is decoded as UTF-8 regardless of charSet().
                String storeString = CharStreams.toString(new InputStreamReader(is, Charsets.UTF_8));
                String newVer = WInfo.getVersion(context);
                // Candidate texts come from elements with class "htlgb"; with none, newVer keeps
                // the installed version it starts with.
                Elements versionElements = Jsoup.parse(storeString).select(".htlgb");
                for (int i = 0; i < versionElements.size(); i++) {
                    newVer = versionElements.get(i).text();
                    // Accepts one to four dot-separated numeric parts, and the last part may be
                    // "*": "2.3.1" matches, "10M+" does not. With texts "10M+" and "2.3.1", the
                    // loop stops at "2.3.1".
                    if (Pattern.matches("(^(?:(\\d+)\\.)?(?:(\\d+)\\.)?(?:(\\d+)\\.)?(\\*|\\d+)$)", newVer)) {
                        break;
                    } else if (i == versionElements.size() - 1) {
                        newVer = WInfo.getVersion(context);
                    }
                }
                responseData.put("version", newVer);
            } else {
                responseData.put("version", WInfo.getVersion(context));
            }
        } catch (NumberFormatException nfe) {
            responseData.put("version", WInfo.getVersion(context));
        } catch (Exception e) {
            responseData.put("version", WInfo.getVersion(context));
        }
    }

    @Override
    public JSONObject body() {
        return responseData;
    }
}
