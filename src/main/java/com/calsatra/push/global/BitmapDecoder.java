package com.calsatra.push.global;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

/**
 * Decodes a photo file upright: the pixels are turned by the EXIF orientation the camera wrote.
 */
public final class BitmapDecoder {
    private BitmapDecoder() {
    }

    /**
     * When the orientation can't be read, the bitmap is returned as stored.
     */
    public static Bitmap decode(String path) {
        Bitmap source = BitmapFactory.decodeFile(path);
        int rotationAngle = 0;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // EXIF orientation values 6, 3 and 8 stand for 90, 180 and 270 degrees
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationAngle = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationAngle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationAngle = 90;
                    break;
                default:
                    rotationAngle = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (source == null || rotationAngle == 0) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(rotationAngle, source.getWidth() / 2f, source.getHeight() / 2f);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
