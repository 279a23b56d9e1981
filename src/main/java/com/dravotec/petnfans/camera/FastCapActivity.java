/*
 * Records a short burst of camera preview frames and hands them off for saving. onResume opens the
 * camera, places a FastCapPreview in the preview container and registers this activity as the
 * preview callback. An orientation listener allows capture only while the device reads between 225
 * and 315 degrees. A tap on the capture button starts a CountDownTimer whose every tick arms the
 * capturing flag, and onPreviewFrame stores one frame per arming. When the timer ends, the preview
 * stops and the frames and camera parameters go to FastCaptureSaveTask; saved paths open
 * FastCapturePreviewActivity, while a failure calls resetCapture so the user can try again.
 */
package com.dravotec.petnfans.camera;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.petnfans.util.DensityUtil;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.ToastUtil;
import com.dravotec.petnfans.widgets.CircleProgressDrawable;

import java.util.ArrayList;

import org.json.JSONArray;

public class FastCapActivity extends BaseActivity implements Camera.PreviewCallback {

  public FastCapActivity() {
    super(R.string.app_name);
  }

  /**
   * Opened in initCamera on each resume and released in onPause; onFinish reads its parameters so
   * the saver can size the raw frames.
   */
  private Camera camera;
  private OrientationEventListener orientationListener;
  /**
   * Last sensor reading in degrees, kept so an ORIENTATION_UNKNOWN reading (device lying flat) can
   * fall back to it.
   */
  private int orientation = 0;
  /**
   * Raw preview buffers, later decoded as NV21, at most one per timer tick; the list object itself
   * goes to the save task and is replaced with a new list after each save attempt.
   */
  private ArrayList<byte[]> frames = new ArrayList<>();
  /**
   * Set by each tick and cleared by onPreviewFrame after it stores one frame, which limits capture
   * to one frame per tick.
   */
  private boolean capturing = false;
  /**
   * True only while the orientation listener sees the accepted range; until then the capture
   * button does nothing.
   */
  private boolean readyToCapture = false;
  private int buffer[] = new int[1];
  /**
   * Timer length and tick spacing in milliseconds; selectDuration always sets them as a pair, and
   * these defaults match the 2-second choice.
   */
  private int captureDurationMs = 2200;
  private int frameIntervalMs = 200;
  private int durationIndex = 0;//0: 2秒, 1: 5秒, 2: 10秒
  /**
   * Kept so onPause can cancel a capture that is still running.
   */
  private CountDownTimer countDownTimer;

  private FastCapPreview preview;
  private FrameLayout previewContainer;

  private TextView warningText;
  private ImageView button2s;
  private ImageView button5s;
  private ImageView button10s;

  /**
   * Drawn as the capture button image; its progress, circle scale and center colour are animated
   * during capture and set back to 0, .75 and the red colour on resume and on reset.
   */
  private CircleProgressDrawable progressDrawable;
  private Animator progressAnimator;
  ImageView captureButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.camera.FastCapActivity");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fast_cap);
    previewContainer = findViewById(R.id.camera_preview);
    warningText = findViewById(R.id.warning_textview);
    button2s = findViewById(R.id.imageView_fastcap_2s);
    button5s = findViewById(R.id.imageView_fastcap_5s);
    button10s = findViewById(R.id.imageView_fastcap_10s);
    bindDurationButtons();
    captureButton = findViewById(R.id.button_capture);
    progressDrawable = new CircleProgressDrawable.CircleProgressDrawableBuilder()
      .strokeWidth((int) DensityUtil.dpToPx(context, 14))
      .backgroundColor(getResources().getColor(android.R.color.transparent))
      .progressColor(Color.parseColor("#F27474"))
      .circleColor(Color.parseColor("#F27474")).autoStart(true).build();

    captureButton.setImageDrawable(progressDrawable);
    // Taps are ignored until the orientation check sets readyToCapture; once a capture starts,
    // orientation updates and further taps stay off until resetCapture or the next onResume turns
    // them back on.
    captureButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (readyToCapture) {
          startCountdown();
          orientationListener.disable();
          v.setEnabled(false);
          progressAnimator = buildProgressAnimator();
          progressAnimator.start();
        }
      }
    });

    orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {

      @Override
      public void onOrientationChanged(int degrees) {
        // A flat device reports ORIENTATION_UNKNOWN, and capture stays enabled only if the stored
        // reading was in range: a stored 270 followed by an unknown reading stays ready, while a
        // stored 90 falls to the else branch, stores -1 and disables capture.
        if (degrees == ORIENTATION_UNKNOWN && (orientation >= 225 && orientation <= 315)) {
          findViewById(R.id.disable_camera_framelayout).setVisibility(View.GONE);
          setDurationButtonsEnabled(true);
          readyToCapture = true;
        } else {
          orientation = degrees;
          // Only readings from 225 to 315 degrees hide the blocking overlay and unlock the
          // duration buttons.
          if (degrees >= 225 && degrees <= 315) {
            Logger.debug(logTag, "Work");
            findViewById(R.id.disable_camera_framelayout).setVisibility(View.GONE);
            setDurationButtonsEnabled(true);
            readyToCapture = true;
          } else {
            Logger.debug(logTag, "Fail");
            findViewById(R.id.disable_camera_framelayout).setVisibility(View.VISIBLE);
            setDurationButtonsEnabled(false);
            readyToCapture = false;
          }
        }
      }
    };

  }

  /**
   * Builds three animations that start together: the ring progress runs linearly from 0 to -1
   * across the whole capture time, while the inner circle shrinks from .75 to .4 and its colour
   * fades during the first 500 ms.
   */
  private Animator buildProgressAnimator() {
    final AnimatorSet result = new AnimatorSet();
    final ObjectAnimator progressAnim = ObjectAnimator.ofFloat(progressDrawable, "progress",
      0.0f, -1.0f);
    progressAnim.setDuration(captureDurationMs);
    progressAnim.setInterpolator(new LinearInterpolator());
    final Animator scaleAnimator = ObjectAnimator
      .ofFloat(progressDrawable, "circleScale", .75f, .4f);
    scaleAnimator.setDuration(500);
    scaleAnimator.setInterpolator(new AnticipateInterpolator());
    final ObjectAnimator colorAnim = ObjectAnimator.ofInt(progressDrawable, "centerColor",
      Color.parseColor("#F27474"), Color.parseColor("#E1BBBB"));
    // ArgbEvaluator blends each colour channel separately; plain int interpolation would pass
    // through unrelated colours between the two packed values.
    colorAnim.setEvaluator(new ArgbEvaluator());
    colorAnim.setDuration(500);
    result.playTogether(progressAnim, scaleAnimator, colorAnim);
    return result;
  }

  /**
   * Called from onResume; on a null camera it shows an error and closes the activity before any
   * preview view is added.
   */
  private void initCamera() {
    camera = FastCapActivity.openCamera();
    if (camera == null) {
      ToastUtil.showToast(context, R.string.warning_error);
      finish();
      return;
    }
    // Removes the previous resume's preview view so only one surface is bound to the newly opened
    // camera.
    previewContainer.removeAllViews();
    preview = new FastCapPreview(FastCapActivity.this, camera, this);
    previewContainer.addView(preview);
    camera.setPreviewCallback(this);
    captureButton.setEnabled(true);
  }

  /**
   * Returns null instead of throwing when the camera cannot be opened, so every caller must check
   * the result.
   */
  public static Camera openCamera() {
    Camera c = null;
    try {
      c = Camera.open();
    } catch (Exception e) {
    }
    return c;
  }

  @Override
  protected void onResume() {
    AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.camera.FastCapActivity");
    super.onResume();
    // Restores the ring drawable and its start state on every return, since onFinish swaps in the
    // finished image.
    captureButton.setImageDrawable(progressDrawable);
    progressDrawable.setProgress(0.0f);
    progressDrawable.setCircleScale(.75f);
    progressDrawable.setCenterColor(Color.parseColor("#F27474"));
    initCamera();
    if (orientationListener.canDetectOrientation()) {
      orientationListener.enable();
    }
    warningText.setText(getString(R.string.common_hello));
  }

  private void resetCapture() {
    this.frames = new ArrayList<>();
    captureButton.setImageDrawable(progressDrawable);
    progressDrawable.setProgress(0.0f);
    progressDrawable.setCircleScale(.75f);
    progressDrawable.setCenterColor(Color.parseColor("#F27474"));
    if (orientationListener.canDetectOrientation()) {
      orientationListener.enable();
    }
    // onFinish stopped the preview before saving, so it has to restart here before another capture
    // can collect frames.
    camera.startPreview();
    captureButton.setEnabled(true);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Clears the callback before release so no frame arrives for a camera that is already
    // released.
    if (camera != null) {
      camera.setPreviewCallback(null);
      camera.stopPreview();
      camera.release();
    }
    orientationListener.disable();

    if (countDownTimer != null) {
      countDownTimer.cancel();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (orientationListener != null) {
      orientationListener.disable();
      orientationListener = null;
    }
    unbindDrawables(findViewById(R.id.rootView));
    System.gc();
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {

    // The first frame after a tick is stored and the flag drops at once, so later frames are
    // ignored until the next tick sets it again.
    if (capturing == true) {
      frames.add(data);
      stopCapturing();
    }
  }

  /**
   * Runs a capture of captureDurationMs with a tick every frameIntervalMs; with the 2-second
   * choice that is 2200 ms in 200 ms steps, about 11 ticks and so about 11 stored frames.
   */
  public void startCountdown() {
    setDurationButtonsEnabled(false);
    countDownTimer = new CountDownTimer(captureDurationMs, frameIntervalMs) {
      public void onTick(long millisUntilFinished) {
        startCapturing();
      }

      public void onFinish() {
        try {
          // The finished image replaces the ring drawable; resetCapture and onResume put the ring
          // back.
          captureButton.setImageResource(R.drawable.fastcap_record_finish);


          // Clears any pending arming so no frame is added after the list has been handed to the
          // saver.
          stopCapturing();

          setDurationButtonsEnabled(true);
          // The parameters are read before stopPreview; the save task uses their preview size to
          // decode each raw frame.
          android.hardware.Camera.Parameters parameters = camera.getParameters();
          Logger.debug(logTag, "---------");
          progressDialog.setCancelable(false);
          progressDialog.show();
          camera.stopPreview();

          Logger.debug(logTag, "" + frames.size());
          // The frames list is passed as it is; on success the field gets a new list so later
          // captures do not add to the saved one.
          new FastCaptureSaveTask(context, parameters, frames, new ActivityCallbacks.TextOrListListener() {
            @Override
            public void onText(String text) {
              Logger.debug(logTag, "FastCaptureSaveFileAsyncTask onFail");
              progressDialog.dismiss();
              resetCapture();
              ToastUtil.showToast(context, R.string.warning_error);
            }

            @Override
            public void onList(JSONArray pathArray) {
              progressDialog.dismiss();
              if (pathArray != null) {
                Logger.debug(logTag, "FastCaptureSaveFileAsyncTask onComplete");
                frames = new ArrayList<>();
                Intent i = new Intent(context, FastCapturePreviewActivity.class);
                i.putExtra("json", pathArray.toString());
                startActivity(i);
              } else {

                //error save frames
                resetCapture();
                ToastUtil.showToast(context, R.string.warning_error);
              }

            }
          }).execute();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    Logger.debug(logTag, "---------");
    // Arms capture before the timer starts so a frame is stored right away; the loop below exits
    // on its first check because startCapturing has already set the flag on this thread.
    startCapturing();
    while(true) {
      if (capturing) {
        break;
      }
    }
    countDownTimer.start();
  }

  public void startCapturing() {
    this.capturing = true;
  }

  public void stopCapturing() {
    this.capturing = false;
  }

  private void bindDurationButtons() {
    button5s.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectDuration(1);
      }
    });
    button10s.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectDuration(2);
      }
    });
    button2s.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectDuration(0);
      }
    });
  }

  /**
   * Maps 0, 1 and 2 to 2200/200, 5200/250 and 10200/300 ms; any other index only resets the icons
   * and keeps the previous timing. At 5200/250 a capture gets about 20 ticks, and at 10200/300
   * about 34.
   */
  private void selectDuration(int index) {
    durationIndex = index;
    resetDurationIcons();
    switch (durationIndex) {
      case 0:
        button2s.setImageResource(R.drawable.fastcap_2s_01);
        captureDurationMs = 2200;
        frameIntervalMs = 200;
        break;
      case 1:
        captureDurationMs = 5200;
        frameIntervalMs = 250;
        button5s.setImageResource(R.drawable.fastcap_5s_01);
        break;
      case 2:
        captureDurationMs = 10200;
        frameIntervalMs = 300;
        button10s.setImageResource(R.drawable.fastcap_10s_01);
        break;
    }
  }

  /**
   * These buttons are locked during capture and while the orientation is out of range, so the
   * timing cannot change in the middle of a capture.
   */
  private void setDurationButtonsEnabled(boolean enabled) {
    button2s.setEnabled(enabled);
    button5s.setEnabled(enabled);
    button10s.setEnabled(enabled);
  }

  private void resetDurationIcons() {
    button2s.setImageResource(R.drawable.fastcap_2s_00);
    button5s.setImageResource(R.drawable.fastcap_5s_00);
    button10s.setImageResource(R.drawable.fastcap_10s_00);
  }

  @Override
  protected void onStart() {
    AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.camera.FastCapActivity");
    super.onStart();
  }
}
