/*
 * Creates uniquely named JPEG files in the app's external files area or in a shared Pictures
 * subfolder, and copies bytes between streams. copyToPicturesDir uses copyStream to do the actual
 * transfer. Each name joins a timestamp accurate to the second with the random suffix that
 * File.createTempFile adds, so two calls in the same second still get different files.
 */
package com.dravotec.loginlibrary.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileHelper {
    public static File createImageFile(Context context) throws IOException {
        String dateTime = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageName = "JPEG_" + dateTime + "_";
        // getExternalFilesDir(null) can return null when external storage is unavailable. new
        // File(null, child) then treats the child as a path relative to the working directory.
        File storageDir = new File(context.getExternalFilesDir(null), "SampleApp/Temp");
        if(!storageDir.exists()) {
            // The result of mkdirs is not checked. If the folder cannot be made, createTempFile
            // below throws IOException to the caller.
            storageDir.mkdirs();
        }

        return File.createTempFile(imageName, ".jpg", storageDir);
    }

    public static File copyToPicturesDir(File source) {
        String dateTime = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageName = "JPEG_" + dateTime + "_";
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "SampleApp");
        if(!storageDir.exists()) {
            storageDir.mkdirs();
        }

        File file = null;

        try {
            file = File.createTempFile(imageName, ".jpg", storageDir);
            try (FileInputStream inputStream = new FileInputStream(source);
                 FileOutputStream outputStream = new FileOutputStream(file)) {
                copyStream(inputStream, outputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    public static void copyStream(InputStream inputStream, OutputStream outputStream)
            throws IOException
    {
        final int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];

        int count = -1;
        // read returns -1 only at end of stream. Only count bytes are written because the last
        // read often fills the buffer partly: a 2500-byte source gives writes of 1024, 1024 and
        // 452. Neither stream is closed here, so the caller owns both.
        while((count = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, count);
        }

    }
}
