/*
 * Converts captured raw preview frames into JPEG files on a background thread and reports the list
 * of written paths. For each NV21 buffer it compresses a JPEG at the camera's preview size, reads
 * that JPEG's bounds, decodes it again downsampled and writes it to a new file from BitmapSaver; a
 * frame that fails either the compress step or the bounds check is skipped. onPostExecute, back on
 * the main thread, sends a null result to onText and any array, even an empty one, to onList.
 */
package com.dravotec.petnfans.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;

import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.util.BitmapSaver;
import com.dravotec.petnfans.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;

public class FastCaptureSaveTask extends AsyncTask<Void, Void, JSONArray> {
    /**
     * Only the preview size is read from these parameters; it has to match the size the frames
     * were captured at for the NV21 buffers to be read with the right layout.
     */
    Camera.Parameters parameters;
    ArrayList<byte[]> frames;
    private ActivityCallbacks.TextOrListListener callback;
    private final String logTag = "FastCaptureSaveFileAsyncTask";

    private Context context;
    public FastCaptureSaveTask(Context context, Camera.Parameters parameters, ArrayList<byte[]> frames, ActivityCallbacks.TextOrListListener callback){
        this.parameters=parameters;
        this.frames=frames;
        this.callback=callback;
        this.context=context;
    }

    @Override
    protected void onPostExecute(JSONArray pathArray) {
        super.onPostExecute(pathArray);
        // A null array means an exception escaped saveFrames; a partial save is still delivered as
        // a list.
        if(pathArray==null) {
            callback.onText("Save File Fail");
        }else{
            callback.onList(pathArray);
        }
    }

    @Override
    protected JSONArray doInBackground(Void... voids) {
          return saveFrames(this.frames);
    }
    /**
     * Returns the file paths in frame order with skipped frames left out, or null if anything
     * outside the per-frame JPEG step throws, such as a file write.
     */
    private JSONArray saveFrames(ArrayList<byte[]> frames){
        try {
            JSONArray pathArray=new JSONArray();
            //YuvImage to byte array to Bitmap
            Camera.Size previewSize=this.parameters.getPreviewSize();
            for(int i=0;i<frames.size();i++) {
                ByteArrayOutputStream jpgStream=new ByteArrayOutputStream();
                try {
                    // Reads each buffer as NV21 at the preview dimensions; a failure here skips
                    // only this frame.
                    YuvImage yuvimage = new YuvImage(frames.get(i), ImageFormat.NV21, previewSize.width, previewSize.height, null);
                    yuvimage.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 90, jpgStream);
                }catch(Exception e){
                    e.printStackTrace();
                    continue;
                }

                byte[] jpegData = jpgStream.toByteArray();
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                // 避免Decode bitmap時memory overflow
                bitmapOptions.inJustDecodeBounds = true;
                // The bounds-only decode checks the JPEG's size before a full bitmap is allocated,
                // and a result with no size skips the frame.
                BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, bitmapOptions);
                Logger.debug(logTag,bitmapOptions.outHeight+":"+bitmapOptions.outWidth);
                if(bitmapOptions.outHeight>0 && bitmapOptions.outWidth>0) {
                    Logger.debug(logTag,"No null");
                    // Downsampling depends on width: 2 by default, 3 above 1000 pixels and 4 above
                    // 1800. A 1920-wide frame gets 4 and decodes about 480 wide, while a 640-wide
                    // frame gets 2 and decodes 320 wide.
                    bitmapOptions.inSampleSize = 2;
                    if(bitmapOptions.outWidth>1000){
                        bitmapOptions.inSampleSize = 3;
                    }
                    if(bitmapOptions.outWidth>1800){
                        bitmapOptions.inSampleSize = 4;
                    }
                    bitmapOptions.inPurgeable = true;
                    bitmapOptions.inInputShareable = true;
                    bitmapOptions.inJustDecodeBounds = false;
                    bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, bitmapOptions);
                    //save bitmap to pic + put file path in JSON
                    File imgFile =  BitmapSaver.createImageFile(this.context);
                    FileOutputStream out = new FileOutputStream(imgFile);
                    // Re-encodes at quality 90; the bitmap is recycled right after so its pixels
                    // are freed before the next frame.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();
                    bitmap.recycle();
                    // Only frames that reach this line appear in the result, so its length can be
                    // less than frames.size().
                    pathArray.put(imgFile.getPath());
                    Logger.debug(logTag,"finish Save "+i);
                }else{
                    Logger.debug(logTag,"is null");
                }

            }
            System.gc();
            Logger.debug(logTag,"finish Save all");
            return pathArray;
        }catch(Exception e){
            Logger.debug(logTag,e.toString());
            return null;
        }
    }
}
