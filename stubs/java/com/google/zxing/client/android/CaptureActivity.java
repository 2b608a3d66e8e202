/*
 * CaptureActivity: a stand-in for ZXing's scanner screen, which BridgeEvent.scanner opens by
 * this name and which neither the app nor a served package holds. The phone's camera is not
 * rebuilt: the picture it would see is the image file named by the setting stubs.scan (a system
 * property, read when the screen opens). The screen decodes it with ZXing and finishes with
 * RESULT_OK and the extras "text" and "format", or with RESULT_CANCELED when there is no picture
 * or no code in it.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        String picture = System.getProperty("stubs.scan", "");
        try {
            BufferedImage image = picture.isEmpty() ? null : ImageIO.read(new File(picture));
            if (image != null) {
                Result code = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image))));
                setResult(RESULT_OK, new Intent()
                        .putExtra("text", code.getText())
                        .putExtra("format", code.getBarcodeFormat().name()));
            }
        } catch (Exception e) {
            // no code in the picture, or no readable picture: the scan is cancelled
            e.printStackTrace();
        }
        finish();
    }
}
