/*
 * Base for requests to JSON servers: the response is decoded as UTF-8, parsed into a JSONObject
 * and exposed through body(), and the header and parameter hooks do nothing.
 */
package kr.co.fenlera.common.http;

import android.content.Context;

import com.google.common.io.CharStreams;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

import rsea.tool.http.resource.HttpBaseResource;

/**
 * The app's own servers answer in JSON: the answer is read into body().
 */
public abstract class ResourceBase extends HttpBaseResource {

    /**
     * Builds a resource through its public Context constructor.
     */
    public static <T extends HttpBaseResource> T instance(Class<T> type, Context context) {
        try {
            // Needs a public constructor taking exactly a Context; any failure, including one
            // thrown inside that constructor, becomes an IllegalArgumentException naming the
            // class.
            return type.getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            throw new IllegalArgumentException(type.getName(), e);
        }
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
        // A body that is not a JSON object throws here, and request() turns that into -1.
        responseData = new JSONObject(CharStreams.toString(new InputStreamReader(is, charSet())));
    }

    @Override
    public JSONObject body() {
        return responseData;
    }
}
