// Stand-in for lib_zxing's CaptureActivity: instead of the camera it decodes the QR code in the picture
// named by the system property "capture.image". Result extras: result_type 1 + result_string, or 2.
package com.uuzuche.lib_zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = decode(System.getProperty("capture.image"));
        Intent data = new Intent().putExtra("result_type", text != null ? 1 : 2);
        if (text != null) data.putExtra("result_string", text);
        setResult(RESULT_OK, data);
        finish();
    }

    // text of the QR code in the picture, or null
    private static String decode(String path) {
        if (path == null) return null;
        try {
            // read here: BitmapFactory.decodeFile's descriptor close fails under Robolectric on JDK 17
            byte[] bytes = Files.readAllBytes(Path.of(path));
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            int w = bmp.getWidth(), h = bmp.getHeight();
            int[] pixels = new int[w * h];
            bmp.getPixels(pixels, 0, w, 0, 0, w, h);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
            return new QRCodeReader().decode(bitmap, Map.of(DecodeHintType.TRY_HARDER, true, DecodeHintType.CHARACTER_SET, "UTF-8")).getText();
        } catch (Exception e) { // no such file, not a picture, or no QR code in it
            return null;
        }
    }
}
