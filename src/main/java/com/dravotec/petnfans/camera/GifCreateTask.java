package com.dravotec.petnfans.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;

import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.util.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/** Encodes the burst frames into a looping GIF in the app's pictures folder, reporting progress in percent. */
public class GifCreateTask extends AsyncTask<Void, Double, File> {

    private final Context context;
    private final JSONArray framePaths;
    private final int frameMs;
    private final ActivityCallbacks.ProgressListener listener;

    public GifCreateTask(Context context, JSONArray framePaths, int frameMs, ActivityCallbacks.ProgressListener listener) {
        this.context = context.getApplicationContext();
        this.framePaths = framePaths;
        this.frameMs = frameMs;
        this.listener = listener;
    }

    @Override
    protected File doInBackground(Void... voids) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(dir, "PetNfans_" + System.currentTimeMillis() + ".gif");
        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            try {
                int width = 0;
                int height = 0;
                for (int i = 0; i < framePaths.length(); i++) {
                    Bitmap frame = BitmapFactory.decodeFile(framePaths.getString(i));
                    if (frame == null) {
                        continue;
                    }
                    if (width == 0) {
                        width = frame.getWidth();
                        height = frame.getHeight();
                        writeHeader(out, width, height);
                    } else if (frame.getWidth() != width || frame.getHeight() != height) {
                        Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
                        frame.recycle();
                        frame = scaled;
                    }
                    writeFrame(out, frame, width, height);
                    frame.recycle();
                    publishProgress(100.0 * (i + 1) / framePaths.length());
                }
                if (width == 0) {
                    return null;
                }
                out.write(0x3B);
            } finally {
                out.close();
            }
        } catch (IOException | JSONException e) {
            Logger.debug("GifCreateTask", e.toString());
            file.delete();
            return null;
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, new String[]{"image/gif"}, null);
        return file;
    }

    @Override
    protected void onProgressUpdate(Double... values) {
        listener.onAmount(values[0]);
    }

    @Override
    protected void onPostExecute(File file) {
        listener.onComplete();
    }

    private void writeHeader(OutputStream out, int width, int height) throws IOException {
        out.write("GIF89a".getBytes("US-ASCII"));
        writeShort(out, width);
        writeShort(out, height);
        out.write(0xF7); // global colour table of 256 entries
        out.write(0);
        out.write(0);
        for (int i = 0; i < 256; i++) {
            if (i < 216) {
                out.write(i / 36 * 51);
                out.write(i / 6 % 6 * 51);
                out.write(i % 6 * 51);
            } else {
                out.write(new byte[3]);
            }
        }
        out.write(new byte[]{0x21, (byte) 0xFF, 0x0B});
        out.write("NETSCAPE2.0".getBytes("US-ASCII"));
        out.write(new byte[]{0x03, 0x01, 0x00, 0x00, 0x00}); // loop forever
    }

    private void writeFrame(OutputStream out, Bitmap frame, int width, int height) throws IOException {
        out.write(new byte[]{0x21, (byte) 0xF9, 0x04, 0x00});
        writeShort(out, Math.max(1, frameMs / 10));
        out.write(new byte[]{0x00, 0x00});

        out.write(0x2C);
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, width);
        writeShort(out, height);
        out.write(0);

        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        int[] pixels = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            pixels[i] = ((c >> 16) & 0xFF) / 43 * 36 + ((c >> 8) & 0xFF) / 43 * 6 + (c & 0xFF) / 43;
        }
        out.write(8);
        byte[] data = lzw(pixels);
        for (int offset = 0; offset < data.length; offset += 255) {
            int length = Math.min(255, data.length - offset);
            out.write(length);
            out.write(data, offset, length);
        }
        out.write(0);
    }

    /** GIF variant of LZW with 8-bit symbols: clear code 256, end code 257, codes up to 12 bits. */
    private static byte[] lzw(int[] pixels) {
        final int clear = 256;
        final int end = 257;
        BitWriter bits = new BitWriter();
        HashMap<Integer, Integer> table = new HashMap<>();
        int codeSize = 9;
        int next = 258;
        bits.write(clear, codeSize);
        int prefix = pixels[0];
        for (int i = 1; i < pixels.length; i++) {
            int key = (prefix << 8) | pixels[i];
            Integer code = table.get(key);
            if (code != null) {
                prefix = code;
                continue;
            }
            bits.write(prefix, codeSize);
            if (next >= (1 << codeSize) && codeSize < 12) {
                codeSize++;
            }
            if (next < 4096) {
                table.put(key, next++);
            } else {
                bits.write(clear, codeSize);
                table.clear();
                codeSize = 9;
                next = 258;
            }
            prefix = pixels[i];
        }
        bits.write(prefix, codeSize);
        if (next >= (1 << codeSize) && codeSize < 12) {
            codeSize++;
        }
        bits.write(end, codeSize);
        return bits.toByteArray();
    }

    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    private static class BitWriter {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int buffer;
        private int count;

        void write(int code, int size) {
            buffer |= code << count;
            count += size;
            while (count >= 8) {
                out.write(buffer & 0xFF);
                buffer >>>= 8;
                count -= 8;
            }
        }

        byte[] toByteArray() {
            if (count > 0) {
                out.write(buffer & 0xFF);
                count = 0;
                buffer = 0;
            }
            return out.toByteArray();
        }
    }
}
