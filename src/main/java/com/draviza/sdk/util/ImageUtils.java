package com.draviza.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageUtils {

    /**
     * 压缩图片
     */
    public static File compressImage(Uri uri, Context context) {
        String filename = uri.getPath();
        File outputFile = null;
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, newOpts);
        int height = newOpts.outHeight;
        int width = newOpts.outWidth;

        // whole-number scale factor of the width against 1080px
        double scale = (float) (width / 1080);

        if (scale > 1) {
            newOpts.outHeight = (int) (height / scale);
            newOpts.outWidth = (int) (width / scale);
            newOpts.inSampleSize = (int) scale;
        } else {
            newOpts.inSampleSize = 1;
        }

        newOpts.inJustDecodeBounds = false;

        try {

            Bitmap bitmap = BitmapFactory.decodeFile(filename, newOpts);
            outputFile = new File(createImageUri(context).getPath());
            FileOutputStream fos = new FileOutputStream(outputFile);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
            } finally {
                fos.close();
            }
            Log.d("UploadUtil", "OutputFile.length" + outputFile.length());
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            } else {
                File copiedFile = new File(createImageUri(context).getPath());
                ImageUtils.copyFile(outputFile, copiedFile);
                outputFile = copiedFile;
            }
        } catch (Exception e) {
            e.printStackTrace();
            outputFile = null;
        }

        return outputFile;

    }

    public static Uri createImageUri(Context context) {
        String dateStr = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        File imagePath = new File(Environment.getExternalStorageDirectory()
                .getAbsoluteFile(), context.getPackageName());

        Uri returnUri = null;
        File tempFile = null;
        try {
            if (imagePath.exists()) {
                tempFile = File.createTempFile(dateStr, "", imagePath);
            } else {
                if (imagePath.mkdir()) {
                    tempFile = File.createTempFile(dateStr, "", imagePath);
                } else {
                    return returnUri;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return returnUri;
        }
        returnUri = Uri.fromFile(tempFile);
        return returnUri;
    }

    /**
     * Copy file
     */
    public static void copyFile(File src, File dst) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
