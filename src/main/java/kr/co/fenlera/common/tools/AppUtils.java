/*
 * Static helpers for resources and display units, version comparison, file download into app
 * storage, a root-file check, the marketing push consent request and its confirmation toast.
 */
package kr.co.fenlera.common.tools;

import android.content.Context;
import android.util.TypedValue;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.co.fenlera.common.AppProperties;
import kr.co.fenlera.common.http.ApiFormApp;
import kr.co.fenlera.common.http.ResourceBase;

import rsea.tool.http.RSHttp;
import rsea.tool.http.resource.HttpBaseResource;

public class AppUtils {

    public static final String getApplicationName(Context context) {
        // getIdentifier returns 0 when no "app_name" string exists, and getString then throws
        // Resources.NotFoundException.
        final int stringId = context.getResources().getIdentifier(
                "app_name", "string", context.getPackageName());
        return context.getResources().getString(stringId);
    }

    /**
     * Returns true only when newVersion is greater than nowVersion, comparing part by part as
     * integers. For example ("1.9.3", "1.10.0") gives true.
     * Equal versions give false. Different part counts, such as "1.2" against "1.2.0", always give
     * false. A non-numeric part throws NumberFormatException.
     */
    public static boolean isNewVersion(String nowVersion, String newVersion){
        String[] target = newVersion.split("\\.");
        String[] now = nowVersion.split("\\.");

        if( target.length != now.length ){
            return false;
        }

        for( int i=0; i<now.length; i++ ){
            if( Integer.valueOf(target[i]) > Integer.valueOf(now[i]) ){
                return true;
            }else if( Integer.valueOf(target[i]) < Integer.valueOf(now[i]) ){
                return false;
            }
        }

        return false;
    }

    public static int dpToPixel(Context con, float dp) {
        // Scales dp by the display density, and the cast truncates: 10dp at density 2.625 gives
        // 26.25, returned as 26.
        float pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, con.getResources().getDisplayMetrics());
        return (int) pixel;
    }

    public static String CORE_VERSION = "wmgkcore_v3.1.7";

    /*FILE DOWNLOAD SUPPORT*/
    public static String internal_download(Context context, String url, String filePath, String fileName) throws Exception {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            URL link = new URL(url);
            // The file goes under the app-specific external directory, in the subfolder named by
            // filePath; an existing file of that name is overwritten.
            File infile = new File(context.getExternalFilesDir(filePath), fileName);

            inputStream = link.openStream();
            outputStream = new FileOutputStream(infile);

            int read = 0;
            // Copies in 4 KB chunks until read returns -1 at end of stream.
            byte[] bytes = new byte[1024 * 4];

            while ((read = inputStream.read(bytes, 0, 1024 * 4)) != -1) {
                outputStream.write(bytes, 0, read);
            }
            return infile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            // The failure is printed and still thrown to the caller; the finally block closes
            // whichever streams were opened.
            throw e;
        } finally {
            if (inputStream != null) inputStream.close();
            if (outputStream != null) outputStream.close();
        }
    }

    /**
     * Builds the same path internal_download writes to, without checking that the file exists.
     */
    public static File getInternalFile(Context context,String filePath, String fileName){
        File infile = new File(context.getExternalFilesDir(filePath), fileName);
        return infile;
    }

    public static boolean verifySuperuser() {


        String[] p = {"/system/bin/su", "/system/xbin/su", "/system/app/SuperUser.apk",
                "/data/data/com.noshufou.android.su"};

        // Setting "app.testBinary" to "YES" makes the check report no root at all.
        if (AppProperties.getInstance().get("app.testBinary").equals("YES")) {
            return false;
        }

        // True as soon as any one of the four paths exists.
        for (String pp : p) {
            if (new File(pp).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 마케팅 푸시 수신동의 세팅
     * @param agreeYn N or Y
     */
    public static void setSendAgree(final Context context, final String agreeYn, final Runnable callback){
        // The request goes out with no progress UI and no error display; only success has an
        // effect.
        RSHttp.session( context, "set_push_agree_tot" )
                .progress(false)
                .callback( new RSHttp.RSHttpCallback() {
                    @Override
                    public void cbRSHttpSuccess(String s, HttpBaseResource... httpBaseResources) {
                        AppUtils.getMarketingToast(context, agreeYn);
                        // Runs after the toast and only on success, so callback must not be null
                        // when the request succeeds.
                        callback.run();
                    }

                    @Override
                    public void cbRSHttpFail(String s, int i, HttpBaseResource... httpBaseResources) {
                    }
                }).showError(false)
                .req(ResourceBase.instance(ApiFormApp.class, context)
                        .ap("mode", "set_push_agree_tot")
                        .ap("pack_name", AppProperties.getInstance().get("app.id"))
                        .ap("marketing_agree", agreeYn)
                );
    }

    public static void getMarketingToast(Context context, String agree){
        String temp_agree;
        String temp_agree_date;

        // Only exactly "Y" selects the "allowed" wording; "N", "y" or anything else selects the
        // "released" wording.
        if( agree.equals("Y") ){
            temp_agree = "허용";
        }else{
            temp_agree = "해제";
        }

        // The toast shows today's date as yyyy.MM.dd, for example 2.5 → "…(…)" is not used; a date
        // like the fifth of March prints as 0000.03.05 in that pattern with the real year.
        temp_agree_date = new SimpleDateFormat("yyyy.MM.dd",
                Locale.getDefault()).format(new Date());

        Toast.makeText(context, "마케팅 푸시알림이 " + temp_agree+" 처리되었습니다.\n"
                +WInfo.getAppName(context)+" (" + temp_agree_date+")", Toast.LENGTH_SHORT).show();
    }

    public static boolean verifyGoogleInstaller( Context ctx ){
        return true;
    }
}
