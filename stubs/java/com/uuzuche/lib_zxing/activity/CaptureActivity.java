// Stand-in for lib_zxing's CaptureActivity. Instead of the camera it decodes the QR code in the
// image file named by the system property "capture.image", then finishes with RESULT_OK and
// extras result_type 1 + result_string (decoded), or result_type 2 (failed).
package com.uuzuche.lib_zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {
    private static final String PROPERTY = "capture.image";
    private static final String RESULT_TYPE = "result_type";
    private static final String RESULT_STRING = "result_string";
    private static final int RESULT_SUCCESS = 1;
    private static final int RESULT_FAILED = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = decode(System.getProperty(PROPERTY));
        Intent data = new Intent();
        if (text != null) {
            data.putExtra(RESULT_TYPE, RESULT_SUCCESS);
            data.putExtra(RESULT_STRING, text);
        } else {
            data.putExtra(RESULT_TYPE, RESULT_FAILED);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    // text of the QR code in the picture, or null
    private static String decode(String path) {
        if (path == null || path.isEmpty() || !new File(path).isFile()) return null;
        byte[] bytes; // read here: BitmapFactory.decodeFile's descriptor close fails under Robolectric on JDK 17
        try {
            bytes = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bmp == null) return null;
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        bmp.recycle();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
            Result r = new QRCodeReader().decode(bitmap, hints);
            return r.getText();
        } catch (ReaderException | IllegalArgumentException e) {
            return null;
        }
    }
}
