package rsea.tool.http.resource;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One HTTP request. Parameters given with ap go in the query (GET) or as a form body (POST), by
 * the class's ResourceInfo; the answer goes through headerParsor and parsor, and body() gives the
 * result.
 */
public abstract class HttpBaseResource {

    private static final String TAG = "HttpBaseResource";

    protected String req_url;
    /** When set, an error status or a failed connection still ends in parsor (with null). */
    protected boolean ignoreError = false;
    protected JSONObject responseData;

    private final Map<String, String> parameters = new LinkedHashMap<>();

    public HttpBaseResource ap(String key, String value) {
        parameters.put(key, value == null ? "" : value);
        return this;
    }

    public abstract void setParameter(String... args);

    protected abstract String charSet();

    public abstract void headerParsor(HttpURLConnection con) throws Exception;

    protected abstract void parsor(InputStream is) throws Exception;

    public abstract JSONObject body();

    /**
     * Sends the request on the calling thread. Returns 0 when the answer was read, otherwise the
     * HTTP status, or -1 when there was no answer or it could not be read.
     */
    public int request() {
        ResourceInfo info = getClass().getAnnotation(ResourceInfo.class);
        String method = info == null ? "GET" : info.method();
        HttpURLConnection con = null;
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> p : parameters.entrySet()) {
                if (query.length() > 0) query.append('&');
                query.append(URLEncoder.encode(p.getKey(), charSet())).append('=')
                        .append(URLEncoder.encode(p.getValue(), charSet()));
            }
            String url = req_url;
            if (!"POST".equals(method) && query.length() > 0) {
                url += (url.contains("?") ? "&" : "?") + query;
            }
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(20000);
            con.setRequestMethod(method);
            if ("POST".equals(method)) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charSet());
                try (OutputStream os = con.getOutputStream()) {
                    os.write(query.toString().getBytes(charSet()));
                }
            }
            int code = con.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            if (!ok && !ignoreError) return code;
            headerParsor(con);
            parsor(ok ? con.getInputStream() : null);
            return 0;
        } catch (Exception e) {
            Log.w(TAG, req_url + ": " + e);
            if (!ignoreError) return -1;
            try {
                parsor(null);
                return 0;
            } catch (Exception e2) {
                return -1;
            }
        } finally {
            if (con != null) con.disconnect();
        }
    }
}
