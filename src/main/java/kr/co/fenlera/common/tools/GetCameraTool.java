package kr.co.fenlera.common.tools;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class GetCameraTool {

    /**
     * A new empty file for the camera's picture, in the app's Pictures folder that the
     * FileProvider shares (xml/file_paths).
     */
    public static File generateFile(Activity activity, String ext) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            return File.createTempFile("IMG_", "." + ext, dir);
        } catch (IOException e) {
            return new File(dir, "IMG_" + System.currentTimeMillis() + "." + ext);
        }
    }
}
