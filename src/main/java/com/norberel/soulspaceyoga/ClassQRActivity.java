package com.norberel.soulspaceyoga;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norberel.soulspaceyoga.Constants.Constants;
import com.norberel.soulspaceyoga.Model.YogaClass;

/**
 * Shows a booked class with a QR code of its booking id (UserClassID), scanned at the studio for
 * check-in. Started with CLEAR_TOP|SINGLE_TOP, so a repeat start arrives in onNewIntent.
 */
public class ClassQRActivity extends AppCompatActivity {

    private TextView tvClassName;
    private TextView tvClassTime;
    private ImageView ivQRCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_qr);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_class_qr);
        }

        tvClassName = findViewById(R.id.tvClassName);
        tvClassTime = findViewById(R.id.tvClassTime);
        ivQRCode = findViewById(R.id.ivQRCode);

        showClass();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showClass();
    }

    private void showClass() {
        YogaClass yogaClass = getIntent().getParcelableExtra("YogaClass");
        if (yogaClass == null) {
            return;
        }

        tvClassName.setText(yogaClass.name);
        tvClassTime.setText(Constants.classDateTimeFormat(yogaClass.startDate, yogaClass.endDate));

        // zxing rejects empty contents, so a class without a booking id shows no code.
        if (yogaClass.userClassId == null || yogaClass.userClassId.isEmpty()) {
            ivQRCode.setImageDrawable(null);
            return;
        }

        try {
            int size = Constants.dpToPx(this, 240);
            ivQRCode.setImageBitmap(createQRCode(yogaClass.userClassId, size));
        } catch (WriterException e) {
            e.printStackTrace();
            ivQRCode.setImageDrawable(null);
        }
    }

    /**
     * Encodes text as a size x size QR code, one pixel per matrix cell, black on white.
     */
    private Bitmap createQRCode(String text, int size) throws WriterException {
        BitMatrix bitMatrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();

        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
