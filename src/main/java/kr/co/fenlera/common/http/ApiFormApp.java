package kr.co.fenlera.common.http;

import android.content.Context;

import kr.co.fenlera.common.AppProperties;
import kr.co.fenlera.common.tools.WInfo;

import rsea.tool.http.resource.ResourceInfo;

/**
 * Form POST to the app API server (app.api.url); the caller adds "mode", "pack_name" and the
 * mode's fields, this device's id is always sent.
 */
@ResourceInfo(method = "POST")
public class ApiFormApp extends ResourceBase {

    public ApiFormApp(Context context) {
        this.req_url = AppProperties.getInstance().get("app.api.url");
        ap("device_id", WInfo.getUDID(context));
    }
}
