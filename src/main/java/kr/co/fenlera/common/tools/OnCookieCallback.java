package kr.co.fenlera.common.tools;

/**
 * Answer of CookieTools.create_cookie: the cookie and whether it was set.
 */
public interface OnCookieCallback {
    void cbCookieCallback(String cookie, Boolean success);
}
