package kr.co.fenlera.common.http;

import rsea.tool.http.resource.ResourceInfo;

/**
 * The shop's member login (member_id, pwd, rURL, exec_file); answers "success" and the session's
 * "cookie" list.
 */
@ResourceInfo(method = "POST")
public class ResourceWingLogin extends ResourceBase {

    public ResourceWingLogin(String siteUrl) {
        this.req_url = siteUrl + "/main/exec.php";
    }
}
