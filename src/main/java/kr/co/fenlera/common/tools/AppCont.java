/*
 * String constants used as keys for the screen a theme is applied to: main, notification page or
 * settings page.
 */
package kr.co.fenlera.common.tools;

public class AppCont {

    public static final String APPLY_THEME_MAIN = "apply_main";
    public static final String APPLY_THEME_NOTI_PAGE= "apply_noti_page";
    public static final String APPLY_THEME_SETTING_PAGE= "apply_setting_page";

}
