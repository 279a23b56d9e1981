/*
 * Plays back saved capture frames as a looping animation and lets the user pick a playback speed
 * before posting. The frame file paths arrive as a JSON string in the "json" extra, and
 * showPreviewAnimation rebuilds the whole AnimationDrawable from them whenever the speed changes,
 * using frameDurationMs for every frame. The send menu item offers to build a GIF with
 * GifCreateTask first, and either answer ends in openCreatePost, which forwards the paths and the
 * chosen duration and finishes this screen. The back key and the home button both ask before
 * discarding the preview.
 */
package com.dravotec.petnfans.camera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.petnfans.activity.community.CommunityCreatePostActivity;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.ProgressDialogHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class FastCapturePreviewActivity extends BaseActivity {
    ImageView previewImage;
    /**
     * Parsed again from the intent on every rebuild; generateGif and openCreatePost use the most
     * recent parse.
     */
    JSONArray framePaths;
    TextView slowestText;
    TextView fastestText;
    SeekBar speedSeekBar;
    ProgressDialogHelper progressHelper;
    /**
     * Milliseconds each frame stays on screen, written both by the seek bar and by speedOnClick;
     * 100 is also the normal speed button's value.
     */
    int frameDurationMs = 100;
    public FastCapturePreviewActivity(){
        super(R.string.fast_cap_preview_title);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.camera.FastCapturePreviewActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_cap_preview);
        previewImage=findViewById(R.id.imageView1);
        speedSeekBar=(SeekBar)findViewById(R.id.seekBar1);

        slowestText=(TextView)findViewById(R.id.textview_slowest);
        fastestText=(TextView)findViewById(R.id.textview_fastest);


        // The seek bar only records its value while it moves; the animation is rebuilt once, when
        // the user lets go.
        speedSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        Logger.debug("onStopTrackingTouch","onStopTrackingTouch");
                        showPreviewAnimation();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        Logger.debug("onStartTrackingTouch","onStartTrackingTouch");
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {

                        Logger.debug("onProgressChanged",progress+"");
                        // The progress value is used directly as milliseconds per frame, so the
                        // seek bar's range sets the possible speeds.
                        frameDurationMs=progress;
                    }
                }
        );


        // Builds and starts the first preview on creation at the default 100 ms per frame.
        showPreviewAnimation();
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Detaches the frame animation from the view before the rest of the view tree is released.
        previewImage.setBackground(null);
        unbindDrawables(findViewById(R.id.rootView));
        System.gc();
    }
    @Override
    protected void onResume(){
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.camera.FastCapturePreviewActivity");
        super.onResume();
        fastestText.setText(getString(R.string.fast_cap_fastest));
        slowestText.setText(getString(R.string.fast_cap_slowest));
        this.setTitle(R.string.fast_cap_preview_title);
    }
    /**
     * Builds a new AnimationDrawable from every path in order, each frame shown for
     * frameDurationMs, then reads only the first file's bounds to size the view. The view takes
     * the screen width minus its margins and keeps the frame's aspect ratio.
     */
    private void showPreviewAnimation(){
        try {
            framePaths=new JSONArray(getIntent().getStringExtra("json"));
            AnimationDrawable frameAnimation=new AnimationDrawable();

            for(int i=0;i<framePaths.length();i++){
                frameAnimation.addFrame(Drawable.createFromPath(framePaths.getString(i)),frameDurationMs);
            }

            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating the bitmap.
            bitmapOptions.inJustDecodeBounds = true;
            // An empty path array makes getString(0) throw JSONException, which the catch below
            // logs, and the view is left without an animation.
            BitmapFactory.decodeFile(framePaths.getString(0), bitmapOptions);
            int h = bitmapOptions.outHeight;
            int w = bitmapOptions.outWidth;

            //設定為螢幕等寬
            DisplayMetrics metrics=new DisplayMetrics();
            FastCapturePreviewActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);


            LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) previewImage.getLayoutParams();
            layoutParams.width=metrics.widthPixels-layoutParams.leftMargin-layoutParams.rightMargin;
            // The height follows the frame's aspect ratio: a 640x480 frame on a 1080-pixel screen
            // with 16-pixel side margins gets width 1048 and height 480/640*1048 = 786.
            int heightZoom=(int)((double)h/(double)w*(double)layoutParams.width);
            layoutParams.height=heightZoom;

            frameAnimation.setOneShot(false);
            previewImage.setBackground(frameAnimation);
            // The start call is posted to the view's queue so it runs after the new background is
            // attached and laid out.
            previewImage.post(new Runnable() {
                @Override
                public void run() {
                    ((AnimationDrawable)previewImage.getBackground()).start();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.base_use_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Send opens the save-GIF question; unlike home, the event is still passed on to the base
        // class.
        if (item.getItemId() == R.id.base_menu_item_send) {
            askSaveGif();
            return super.onOptionsItemSelected(item);
        }

        // The toolbar's up arrow gets the same discard confirmation as the back key.
        if (item.getItemId() == android.R.id.home) {
            confirmDelete();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Handles the five speed buttons. It clears the old highlight first, while frameDurationMs
     * still holds the previous speed, then sets 200, 150, 100, 50 or 25 ms, colours the matching
     * end label for the two extremes and rebuilds the animation.
     */
    public void speedOnClick(View view){
        this.resetSpeedButtons();
        Button speedButton = (Button) view;
        speedButton.setBackgroundResource(R.drawable.fast_capture_preview_speed_select_ring);
        if(view.getId()==R.id.very_slow_button){
            this.frameDurationMs=200;
            slowestText.setTextColor(getResources().getColor(R.color.app_main_color));
        }else if(view.getId()==R.id.slow_button){
            this.frameDurationMs=150;
        }else if(view.getId()==R.id.normal_button){
            this.frameDurationMs=100;
        }else if(view.getId()==R.id.fast_button){
            this.frameDurationMs=50;
        }else if(view.getId()==R.id.very_fast_button){
            this.frameDurationMs=25;
            fastestText.setTextColor(getResources().getColor(R.color.app_main_color));
        }
        showPreviewAnimation();

        Logger.debug(logTag,"speedOnClick");
    }
    /**
     * Finds the button for the current frameDurationMs, gives it back its unselected ring and
     * greys both end labels. When the duration matches none of the five presets, as after a
     * seek-bar change, the ring goes on a new Button that is not attached, so no visible button
     * changes.
     */
    private void resetSpeedButtons(){
        Button selectedButton = new Button(context);
        slowestText.setTextColor(Color.parseColor("#d3d3d3"));
        fastestText.setTextColor(Color.parseColor("#d3d3d3"));
        if(this.frameDurationMs==200){
            selectedButton=(Button)findViewById(R.id.very_slow_button);
        }else if(this.frameDurationMs==150){
            selectedButton=(Button)findViewById(R.id.slow_button);
        }else if(this.frameDurationMs==100){
            selectedButton=(Button)findViewById(R.id.normal_button);
        }else if(this.frameDurationMs==50){
            selectedButton=(Button)findViewById(R.id.fast_button);
        }else if(this.frameDurationMs==25){
            selectedButton=(Button)findViewById(R.id.very_fast_button);
        }
        selectedButton.setBackgroundResource(R.drawable.fast_capture_preview_speed_non_select_ring);

    }
    @Override
    public void onBackPressed() {
       confirmDelete();
    }
    /**
     * Shows a progress dialog that cannot be cancelled, on a 0 to 100 scale, while GifCreateTask
     * works on the current paths and frame duration; when the task completes the dialog closes and
     * openCreatePost runs.
     */
    private void generateGif(){
        progressHelper=new ProgressDialogHelper(context);
        progressHelper.setMessage(R.string.make_gif_loading);
        progressHelper.setMax(100);
        progressHelper.setCancelable(false);
        progressHelper.show();
        new GifCreateTask(context, framePaths, frameDurationMs, new ActivityCallbacks.ProgressListener() {
            @Override
            public void onAmount(Double amount) {
                Logger.debug(logTag,amount+"");
                progressHelper.setProgress(amount.intValue());
            }

            @Override
            public void onComplete() {
                progressHelper.dismiss();
                openCreatePost();
            }
        }).execute();
    }
    private void openCreatePost(){

        Intent i = new Intent(context, CommunityCreatePostActivity.class);
        // SINGLE_TOP together with CLEAR_TOP reuses an existing create-post screen in the task and
        // removes the activities above it, instead of stacking a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("all_path", framePaths.toString());
        // The receiver gets the raw frame paths and the playback duration under the
        // ACTION_FAST_CAP action, whether or not a GIF was made.
        i.putExtra("duration", frameDurationMs);
        i.setAction("ACTION_FAST_CAP");
        startActivity(i);
        // Finishing here keeps this preview out of the back stack once posting starts.
        FastCapturePreviewActivity.this.finish();
    }
    private void askSaveGif() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.question_save_gif);

        // Answering no skips the GIF and goes straight to the post screen; answering yes builds
        // the GIF first.
        builder.setNegativeButton(R.string.save_gif_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openCreatePost();
            }
        });
        builder.setPositiveButton(R.string.save_gif_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                    generateGif();
            }
        });
        builder.show();
    }
    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.warning_sure_delete_preview_title);
        builder.setMessage(R.string.warning_sure_delete_preview_msg);

        // Cancel only closes the dialog; confirming finishes this activity without passing the
        // frames on.
        builder.setNegativeButton(R.string.common_cancel, null);
        builder.setPositiveButton(R.string.common_determine, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FastCapturePreviewActivity.this.finish();
            }
        });
        builder.show();
    }

  @Override
  protected void onStart() {
    AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.camera.FastCapturePreviewActivity");
    super.onStart();
  }
}
