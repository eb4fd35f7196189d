/*
 * Resizes and rotates bitmaps and loads size-reduced bitmaps from a file path, a byte array or a
 * content Uri. Each loader first decodes only the bounds, derives an inSampleSize from the image
 * size relative to reqWidth, decodes the subsampled image, and then passes it to changeBitmapScale
 * for the exact fit plus rotation, or to changeBitmapRotate when no scaling is wanted.
 * changeBitmapScale fits the longer side to reqWidth, enlarging as well as shrinking.
 * getByteArrayFromBitmap encodes a bitmap as PNG.
 */
package com.ixvelio.bookmanager;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class clsImage {
    
    public clsImage() {
        
    }

    /**
     * Uses the smaller of the two ratios so the longer side becomes reqWidth; e.g. 800x400 with
     * reqWidth 200 gives ratios 0.25 and 0.5, so 0.25 and a 200x100 result. A zero dimension
     * leaves its ratio at 1. Filtering is on here, unlike in the three-argument version.
     */
    public Bitmap changeBitmapScale(Bitmap bmp, int reqWidth) {

        // 画像の拡大率を求める
        float scaleWidth = 1;
        if (bmp.getWidth() > 0) {
            scaleWidth = ((float) reqWidth) / bmp.getWidth();
        }

        float scaleHeight = 1;
        if (bmp.getHeight() > 0) {
            scaleHeight = ((float) reqWidth) / bmp.getHeight();
        }

        // Both ratios are 1 only for a reqWidth-by-reqWidth square, which is returned as the same
        // instance.
        if ((scaleWidth != 1) || (scaleHeight != 1)) {
            if (scaleWidth > scaleHeight) {
                scaleWidth = scaleHeight;
            }
            Matrix mtx = new Matrix();
            mtx.postScale(scaleWidth, scaleWidth);
            // 変換後の画像
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true);
        }
        return bmp;
    }

    /**
     * Rotation is applied after the scaling, so the rotation works on the smaller bitmap.
     */
    public Bitmap changeBitmapScale(Bitmap bmp, int reqWidth, int degreesRotate) {

        // Guards the divisions below against a zero width or height.
        if ((bmp.getWidth() == 0) || (bmp.getHeight() == 0)) return bmp; //サイズ0の画像はそのまま返す

        // 画像の拡大率を求める
        float scaleWidth = ((float) reqWidth) / bmp.getWidth();
        float scaleHeight = ((float) reqWidth) / bmp.getHeight();

        float scale = 1;
        // A nonzero angle enters this branch even when no resizing is needed, in which case scale
        // can be 1.
        if ((scaleWidth != 1) || (scaleHeight != 1) || (degreesRotate != 0)) {
            //変換後の画像
            scale = Math.min(scaleWidth, scaleHeight);
            Matrix mtx = new Matrix();
            mtx.postScale(scale, scale);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, false);
            if ( degreesRotate != 0) {
                Matrix mtx2 = new Matrix();
                mtx2.postRotate(degreesRotate);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx2, false);
            }
        }
        return bmp;
    }

    /**
     * 画像を指定角度回転させる.<br>
     *
     * @param bmp 回転させる画像
     * @param degreesRotate 回転角度
     * @return 回転させた画像
     */
    public Bitmap changeBitmapRotate(Bitmap bmp, int degreesRotate) {
        if ((bmp.getWidth() == 0) || (bmp.getHeight() == 0)) return bmp; //サイズ0の画像はそのまま返す
        // A zero angle returns the same instance.
        if (degreesRotate == 0) return bmp;

        //変換後の画像
        Matrix mtx = new Matrix();
        mtx.postRotate(degreesRotate);
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, false);

        return bmp;
    }

    /**
     * PNG is lossless, so the quality argument of 100 does not change the output.
     */
    public byte[] getByteArrayFromBitmap(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    public Bitmap readSmallImage(String imgPath, int reqWidth, int degreesRotate) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, opts);

        if ((opts.outHeight == 0) || (opts.outWidth == 0)) return null;

        // 画像の縮小率を求める
        int scale = 1;
        float ratio = 1.0f;
        // The +1 makes ratio at least 2 whenever a side exceeds reqWidth, so scale is at least 1;
        // e.g. 1600x1200 with reqWidth 400 gives ratios 5 and 4, so ratio 5 and inSampleSize 4,
        // decoding at 400x300 before changeBitmapScale fits it.
        if (opts.outWidth > reqWidth || opts.outHeight > reqWidth) {
            ratio = Math.max((float)opts.outWidth/(float)reqWidth + 1.0f, (float)opts.outHeight/(float)reqWidth + 1.0f);
            if (ratio < 1.0f) {
                ratio = 1.0f;
            } else if (ratio >= 2.0f) {
                // 間引き率は縮小率より1小さくする
                scale = ((int) ratio - 1);
            }
        }

        // 画像の読み出し
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = scale;
        Bitmap bmp = BitmapFactory.decodeFile(imgPath, opts);

        // 読み出した画像の補正
        if (ratio > 1.0f) {
            bmp = changeBitmapScale(bmp, reqWidth, degreesRotate);
        } else {
            if (degreesRotate != 0) bmp = changeBitmapRotate(bmp, degreesRotate);
        }

        return bmp;
    }

    public Bitmap readSmallImageFromByteArray(byte[] inData, int reqWidth, int degreesRotate) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(inData, 0, inData.length, opts);
        if ((opts.outHeight == 0) || (opts.outWidth == 0)) return null;

        // 画像の縮小率を求める
        int scale = 1;
        // There is no size check here, and the +1 makes ratio above 1 for any positive size, so
        // every image goes through changeBitmapScale; e.g. 100x50 with reqWidth 400 gives ratio
        // 1.25 and scale 1, then is enlarged to 400x200.
        float ratio = Math.max((float)opts.outWidth/(float)reqWidth + 1.0f, (float)opts.outHeight/(float)reqWidth + 1.0f);
        if (ratio < 1.0f) {
            ratio = 1.0f;
        } else if (ratio >= 2.0f) {
            // 間引き率は縮小率より1小さくする
            scale = ((int) ratio - 1);
        }

        // 画像の読み出し
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = scale;
        Bitmap bmp = BitmapFactory.decodeByteArray(inData, 0, inData.length, opts);

        // 読み出した画像の補正
        if (ratio > 1.0f) {
            bmp = changeBitmapScale(bmp, reqWidth, degreesRotate);
        } else {
            if (degreesRotate != 0) bmp = changeBitmapRotate(bmp, degreesRotate);
        }

        return bmp;
    }

    /// <summary>
    /// 小さな画像の読み込み
    /// </summary>
    /// <param name="reqWidth">要求する最大サイズ</param>
    public Bitmap readSmallImageFromUri(Uri imguri, int reqWidth, int degreesRotate, ContentResolver cr) {
        Bitmap bmp = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        InputStream inputStream;

        opts.inJustDecodeBounds = true;

        try {
            // Any exception in the bounds pass is swallowed, leaving outWidth and outHeight at
            // their default of 0, so the method then returns null.
            inputStream = cr.openInputStream(imguri);
            BitmapFactory.decodeStream(inputStream, null, opts);
            inputStream.close();
        } catch (Exception e) {
        }

        if ((opts.outHeight == 0) || (opts.outWidth == 0)) return bmp;

        // 画像の縮小率を求める
        int scale = 1;
        // As in readSmallImageFromByteArray, ratio is above 1 for every image, so small images are
        // also enlarged to reqWidth.
        float ratio = Math.max((float)opts.outWidth/(float)reqWidth + 1.0f, (float)opts.outHeight/(float)reqWidth + 1.0f);
        if (ratio < 1.0f) {
            ratio = 1.0f;
        } else if (ratio >= 2.0f) {
            // 間引き率は縮小率より1小さくする
            scale = ((int) ratio - 1);
        }

        // 画像の読み出し
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = scale;
        try {
            // A fresh stream is opened because the first one has been read and closed by the
            // bounds pass.
            inputStream = cr.openInputStream(imguri);
            bmp = BitmapFactory.decodeStream(inputStream, null, opts);
            inputStream.close();
        } catch (Exception e) {
        }

        // 読み出した画像の補正
        if (ratio > 1.0f) {
            bmp = changeBitmapScale(bmp, reqWidth, degreesRotate);
        } else {
            if (degreesRotate != 0) bmp = changeBitmapRotate(bmp, degreesRotate);
        }

        return bmp;
    }

}
