/*
 * Holds fixed request codes that callers pass when starting activities or asking for permissions,
 * so results can be matched back to their request.
 */
package kr.co.fenlera.common;

public class ActivityReq {

    public static final int REQUEST_CODE_INPUT_FILE = 36999;
    public static final int REQUEST_CODE_GPS = 37000;
    public static final int REQUEST_CODE_CAMERA = 37001;

    public static final int REQUEST_PERMISSION_SETTING = 1365;
    public static final int REQUEST_PERMISSION_AC = 21845;

    public static final int REQUEST_NOTI = 32896;
    public static final int REQUEST_LOGIN = 38144;

    public static final int REQUEST_PERMISSION = 85;
    public static final int REQUEST_GPS = 86;
}
