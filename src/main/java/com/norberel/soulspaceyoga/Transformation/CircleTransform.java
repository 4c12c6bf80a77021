package com.norberel.soulspaceyoga.Transformation;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops the centre square of the image into a circle.
 */
public class CircleTransform implements Transformation
{
    @Override
    public Bitmap transform(Bitmap source)
    {
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        // May return source itself when it is already square.
        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
        if (squared != source)
        {
            source.recycle();
        }

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);

        // Recycles the source too when squared is the source.
        squared.recycle();

        return output;
    }

    @Override
    public String key()
    {
        return "circle";
    }
}
