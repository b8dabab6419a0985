/*
 * Runs a full-screen camera on the back camera with the largest JPEG output, drawing the
 * viewfinder into a SurfaceView with an OverlayView of grid, level, focus box and labels on top.
 * Control flows from surfaceCreated or a granted camera permission into openCamera, whose device
 * callback calls startPreview, whose session callback stores session and sends the first repeating
 * request through applyPreviewParams; until then taps, zoom and the shutter do nothing. Stills
 * arrive at an ImageReader on a background handler thread, are turned upright, graded and written
 * to MediaStore, while an HDR burst first collects three bracketed frames and merges them. Video
 * closes the preview session and opens one that feeds a MediaRecorder, and stopping it rebuilds
 * the preview. The shared previewBuilder is changed by zoom, focus, EV and ISO, and each change
 * resends it as the repeating request.
 */
package com.dratevel.picbox;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * PicBox native camera (Camera2):
 * full-resolution JPEG capture (ImageReader), video recording (MediaRecorder),
 * pinch zoom, touch-to-focus with metering, EV compensation, manual ISO,
 * HDR multi-shot bracketing fused with an exposure-weighted merge, and
 * Leica-ish colour grades.
 *
 * Photos and videos are saved to MediaStore (Pictures/图匣 / Movies/图匣).
 */
public class NativeCamera extends Activity implements SurfaceHolder.Callback, SensorEventListener {

    /**
     * Log tag for every error logged here.
     */
    private static final String TAG = "PicBoxCam";
    /**
     * Request code for asking for both permissions; REQ_PERM + 1 marks the microphone-only
     * request, which onRequestPermissionsResult does not act on.
     */
    private static final int REQ_PERM = 2001;

    // ---- camera core ----
    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private CameraCaptureSession session;
    private CaptureRequest.Builder previewBuilder;
    /**
     * Receives full-size JPEGs from each still capture; a still request can only target it because
     * startPreview builds the session with its surface.
     */
    private ImageReader stillReader;
    private MediaRecorder recorder;
    /**
     * Input surface taken from the prepared recorder; it is a target of the recording session and
     * of its repeating request.
     */
    private Surface recorderSurface;

    private String cameraId;
    private Size previewSize, stillSize;
    /**
     * Active pixel array of the sensor, in whose coordinates both the zoom crop and the focus and
     * metering rectangles are given; while it is null, zoom and focus are skipped.
     */
    private Rect sensorArraySize;
    /**
     * Sensitivity range reported by the camera, or null when it reports none, in which case the
     * ISO button only shows a notice.
     */
    private Range<Integer> isoRange;
    /**
     * Sensor angle, taken as 90 when the camera does not report it; it sets the JPEG and video
     * orientation and how many quarter turns focusAt applies.
     */
    private int sensorOrientation;

    private HandlerThread bgThread;
    /**
     * Handler on bgThread that receives device and session callbacks, still images and the posted
     * HDR steps.
     */
    private Handler bgHandler;

    // ---- UI ----
    private SurfaceView previewView;
    private OverlayView overlay;
    private Button shutterBtn, videoBtn, filterBtn, hdrBtn, isoBtn, evUpBtn, evDownBtn;
    private SensorManager sensorManager;
    /**
     * Last tilt from the accelerometer in degrees, where 0 means the phone is held upright and
     * level.
     */
    private float levelTilt = 0f;

    // ---- state ----
    private float zoom = 1f;
    private boolean hdrOn = true;
    private boolean flashOn = false;
    private int evComp = 0;          // -3..+3
    private int manualIso = 0;       // 0 = auto
    private boolean recording = false;
    /**
     * Content URI of the video entry made in startVideo, into whose file the recorder writes.
     */
    private Uri pendingVideoUri;
    /**
     * Current grade key; it must match filters[filterIndex], which is why it starts as the entry
     * at index 1.
     */
    private String filter = "leica-classic";
    private final String[] filters = {"none", "leica-classic", "leica-vivid", "leica-mono"};
    /**
     * Button labels, index for index with filters.
     */
    private final String[] filterNames = {"直出", "徕卡经典", "徕卡鲜艳", "徕卡黑白"};
    private int filterIndex = 1;

    // HDR bracket
    private final List<Bitmap> hdrFrames = new ArrayList<>();
    /**
     * EV offsets added to evComp for the bracketed frames, in shooting order; their count also
     * sizes the ImageReader and decides when a burst is complete.
     */
    private final int[] hdrEvs = {-1, 0, 1};
    /**
     * Number of bracket requests sent so far, which can run ahead of the number of frames
     * received.
     */
    private int hdrStep = 0;
    /**
     * Set while a burst is under way; onStillAvailable then holds frames back instead of grading
     * and saving them.
     */
    private boolean hdrShooting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the camera is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        previewView = new SurfaceView(this);
        previewView.getHolder().addCallback(this);
        root.addView(previewView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        overlay = new OverlayView(this);
        root.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // bottom control column
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // Translucent black behind the two rows of controls so they read over the viewfinder.
        col.setBackgroundColor(0xCC000000);

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER);
        isoBtn = mkBtn("ISO 自动");
        evDownBtn = mkBtn("EV-"); evUpBtn = mkBtn("EV+");
        hdrBtn = mkBtn("HDR 开"); Button gridBtn = mkBtn("网格");
        top.addView(isoBtn); top.addView(evDownBtn); top.addView(evUpBtn);
        top.addView(hdrBtn); top.addView(gridBtn);

        LinearLayout bot = new LinearLayout(this);
        bot.setOrientation(LinearLayout.HORIZONTAL);
        bot.setGravity(Gravity.CENTER);
        filterBtn = mkBtn("徕卡经典");
        shutterBtn = mkBtn("拍照"); videoBtn = mkBtn("录像");
        Button closeBtn = mkBtn("关闭");
        bot.addView(filterBtn); bot.addView(shutterBtn); bot.addView(videoBtn); bot.addView(closeBtn);

        col.addView(top); col.addView(bot);
        root.addView(col, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // listeners
        filterBtn.setOnClickListener(v -> {
            // Cycles through the four grades and wraps to the first; with filterIndex starting at
            // 1, the first press picks index 2.
            filterIndex = (filterIndex + 1) % filters.length;
            filter = filters[filterIndex];
            filterBtn.setText(filterNames[filterIndex]);
            // The overlay label shows HDR state and grade name together, so both the filter and
            // HDR handlers rebuild the same text.
            overlay.setLabel("HDR " + (hdrOn ? "开" : "关") + "  ·  " + filterNames[filterIndex]);
        });
        hdrBtn.setOnClickListener(v -> {
            hdrOn = !hdrOn;
            hdrBtn.setText(hdrOn ? "HDR 开" : "HDR 关");
            overlay.setLabel("HDR " + (hdrOn ? "开" : "关") + "  ·  " + filterNames[filterIndex]);
        });
        evDownBtn.setOnClickListener(v -> {
            // Each press moves one step and stops at -3; applyPreviewParams resends the preview so
            // the change shows at once.
            evComp = Math.max(-3, evComp - 1);
            Toast.makeText(this, "EV " + (evComp > 0 ? "+" : "") + evComp, Toast.LENGTH_SHORT).show();
            applyPreviewParams();
        });
        evUpBtn.setOnClickListener(v -> {
            evComp = Math.min(3, evComp + 1);
            Toast.makeText(this, "EV " + (evComp > 0 ? "+" : "") + evComp, Toast.LENGTH_SHORT).show();
            applyPreviewParams();
        });
        isoBtn.setOnClickListener(v -> {
            if (isoRange == null) { Toast.makeText(this, "这台设备不支持手动 ISO", Toast.LENGTH_SHORT).show(); return; }
            // The ISO button cycles auto, then 400 pulled into the usable range, then doubling up
            // to the top, then auto again. With a reported range of 100 to 1000, hi is 1000 and
            // presses give 400, 800, 1000, auto; with 50 to 6400, hi is capped at 3200 and presses
            // give 400, 800, 1600, 3200, auto.
            int hi = Math.min(3200, isoRange.getUpper());
            int lo = Math.max(50, isoRange.getLower());
            if (manualIso == 0) manualIso = clamp(400, lo, hi);
            else if (manualIso < hi) manualIso = Math.min(hi, manualIso * 2);
            else manualIso = 0;
            isoBtn.setText(manualIso == 0 ? "ISO 自动" : "ISO " + manualIso);
            applyPreviewParams();
        });
        // The grid flag lives on the overlay and is flipped directly, so a redraw is asked for by
        // hand.
        gridBtn.setOnClickListener(v -> { overlay.gridOn = !overlay.gridOn; overlay.invalidate(); });
        shutterBtn.setOnClickListener(v -> takePhoto());
        videoBtn.setOnClickListener(v -> toggleVideo());
        closeBtn.setOnClickListener(v -> finish());

        // tap to focus and meter
        previewView.setOnTouchListener((v, ev) -> {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                focusAt(ev.getX(), ev.getY(), v.getWidth(), v.getHeight());
            }
            return true;
        });

        // pinch zoom
        ScaleGestureDetector sgd = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                // Scale factors multiply, so two pinch steps of 1.5 and 1.2 take zoom from 1 to
                // 1.8; the result is held between 1 and 10.
                zoom = clampF(zoom * d.getScaleFactor(), 1f, 10f);
                overlay.setZoom(zoom);
                applyZoom();
                // Only the crop has changed, so the builder is resent directly as the repeating
                // request instead of through applyPreviewParams; any failure is dropped.
                try { if (session != null && previewBuilder != null) session.setRepeatingRequest(previewBuilder.build(), null, bgHandler); } catch (Exception ignore) {}
                return true;
            }
        });
        // Every event goes to the pinch detector first; a lift triggers focus only when the
        // detector reports no pinch in progress, and returning true keeps the view receiving the
        // rest of the gesture.
        previewView.setOnTouchListener((v, ev) -> { sgd.onTouchEvent(ev);
            if (ev.getAction() == MotionEvent.ACTION_UP && !sgd.isInProgress())
                focusAt(ev.getX(), ev.getY(), v.getWidth(), v.getHeight()); return true; });

        setContentView(root);

        cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The camera thread and its handler are made before the surface can be created, so
        // openCamera finds them set.
        bgThread = new HandlerThread("picbox-cam"); bgThread.start();
        bgHandler = new Handler(bgThread.getLooper());

        // Both permissions are requested, but only the camera result, res[0], decides whether the
        // activity stays open. With the camera already granted, the microphone is asked for alone,
        // under a code that the result handler leaves be.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, REQ_PERM);
        } else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_PERM + 1);
        }
    }

    /**
     * Pins v into lo..hi; for example clamp(5000, 50, 3200) gives 3200.
     */
    private static int clamp(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }
    private static float clampF(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }

    /**
     * Builds a row button with width 0 and weight 1, so the buttons of a row share its width
     * equally.
     */
    private Button mkBtn(String t) {
        Button b = new Button(this); b.setText(t); b.setTextSize(11f);
        b.setAllCaps(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(dp(2), dp(4), dp(2), dp(4)); b.setLayoutParams(lp);
        return b;
    }
    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(4) gives 11.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        // A camera denial, or an empty result from an interrupted request, closes the activity; a
        // grant opens the camera here, since the earlier openCamera from surfaceCreated returned
        // while permission was missing.
        if (req == REQ_PERM && (res.length == 0 || res[0] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(this, "没有相机权限", Toast.LENGTH_LONG).show(); finish();
        } else if (req == REQ_PERM) openCamera();
    }

    // ---------------- surface / open ----------------

    @Override public void surfaceCreated(SurfaceHolder holder) { openCamera(); }
    @Override public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) { }
    @Override public void surfaceDestroyed(SurfaceHolder holder) { closeCamera(); }

    @Override protected void onResume() {
        super.onResume();
        // Accelerometer updates arrive at UI rate only while resumed; onPause stops them.
        if (sensorManager != null) sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }
    @Override protected void onPause() { super.onPause(); if (sensorManager != null) sensorManager.unregisterListener(this); }
    @Override public void onSensorChanged(SensorEvent e) {
        if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // atan2 of the x and y gravity parts gives the roll in degrees: held upright, gravity
            // lies along y and the angle is near 0; turned onto its side, x carries gravity and
            // the angle is near 90 in size.
            levelTilt = (float)(Math.atan2(e.values[0], e.values[1]) * 180.0 / Math.PI);
            overlay.setLevel(levelTilt);
        }
    }
    @Override public void onAccuracyChanged(Sensor s, int a) { }

    private void openCamera() {
        // Guards the surfaceCreated path, which can run before the permission dialog is answered.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            // pick the back camera with the largest JPEG output
            cameraId = null;
            long bestPixels = 0;
            // Cameras not facing back, or without a configuration map or JPEG sizes, are skipped;
            // the strict comparison keeps the first back camera when two share the largest JPEG
            // size.
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);
                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) continue;
                StreamConfigurationMap map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) continue;
                Size[] out = map.getOutputSizes(ImageFormat.JPEG);
                if (out == null) continue;
                for (Size s : out) {
                    long px = (long) s.getWidth() * s.getHeight();
                    if (px > bestPixels) { bestPixels = px; cameraId = id; }
                }
            }
            if (cameraId == null) {
                // fallback: whatever is first
                String[] ids = cameraManager.getCameraIdList();
                if (ids.length > 0) cameraId = ids[0];
            }
            if (cameraId == null) { Toast.makeText(this, "没找到摄像头", Toast.LENGTH_LONG).show(); return; }

            CameraCharacteristics c = cameraManager.getCameraCharacteristics(cameraId);
            sensorArraySize = c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            isoRange = c.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            Integer so = c.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = so == null ? 90 : so;

            StreamConfigurationMap map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) return;
            // Sizes offered for SurfaceTexture outputs are the viewfinder's candidates, and the
            // chosen size later also sets the video size.
            previewSize = pickPreview(map.getOutputSizes(SurfaceTexture.class));
            // The viewfinder's buffers take the chosen size, one the camera can output.
            previewView.getHolder().setFixedSize(previewSize.getWidth(), previewSize.getHeight());
            // Stills use the largest JPEG size by area, which also becomes the overlay's
            // resolution text.
            stillSize = pickLargest(map.getOutputSizes(ImageFormat.JPEG));

            // Up to three images can be held at once, one per bracket frame, until
            // onStillAvailable closes them.
            stillReader = ImageReader.newInstance(stillSize.getWidth(), stillSize.getHeight(), ImageFormat.JPEG, hdrEvs.length);
            stillReader.setOnImageAvailableListener(this::onStillAvailable, bgHandler);

            // Opening is asynchronous: onOpened stores the device and starts the preview on the
            // background thread, and on disconnect or error the device field is cleared, which
            // makes takePhoto and startVideo refuse.
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice camera) { cameraDevice = camera; startPreview(); }
                @Override public void onDisconnected(CameraDevice camera) { camera.close(); cameraDevice = null; }
                @Override public void onError(CameraDevice camera, int error) { camera.close(); cameraDevice = null; Log.e(TAG, "camera error " + error); }
            }, bgHandler);

            overlay.setLabel("HDR " + (hdrOn ? "开" : "关") + "  ·  " + filterNames[filterIndex]);
            overlay.setResolution(stillSize.getWidth() + "\u00d7" + stillSize.getHeight());
        } catch (Exception e) {
            // Any failure while choosing or opening is logged and shown by its exception class
            // name.
            Log.e(TAG, "openCamera", e);
            Toast.makeText(this, "打开相机失败：" + e.getClass().getSimpleName(), Toast.LENGTH_LONG).show();
        }
    }

    private Size pickPreview(Size[] sizes) {
        // Without a size list, 1920×1080 is assumed.
        if (sizes == null) return new Size(1920, 1080);
        // prefer 16:9, widest up to 1920
        Size best = null;
        for (Size s : sizes) {
            // Widths within 0.03 of 16:9 qualify, and among those no wider than 1920 the widest
            // wins: from 3840×2160, 1920×1080 and 1440×1080 the pick is 1920×1080. With no such
            // size the largest area wins.
            boolean r169 = Math.abs((double) s.getWidth() / s.getHeight() - 16.0 / 9.0) < 0.03;
            if (r169 && s.getWidth() <= 1920) {
                if (best == null || s.getWidth() > best.getWidth()) best = s;
            }
        }
        if (best != null) return best;
        Size bestAny = sizes[0];
        for (Size s : sizes) if ((long) s.getWidth() * s.getHeight() > (long) bestAny.getWidth() * bestAny.getHeight()) bestAny = s;
        return bestAny;
    }
    private Size pickLargest(Size[] sizes) {
        // Largest by area, multiplied in long so big products cannot overflow; without a list,
        // 4000×3000 is assumed.
        if (sizes == null) return new Size(4000, 3000);
        Size b = sizes[0];
        for (Size s : sizes) if ((long) s.getWidth() * s.getHeight() > (long) b.getWidth() * b.getHeight()) b = s;
        return b;
    }

    private void startPreview() {
        try {
            Surface surface = previewView.getHolder().getSurface();
            // Preview requests start from the preview template with continuous autofocus; the
            // session gets both the viewfinder and the still reader, so later still requests can
            // target the reader without a new session.
            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewBuilder.addTarget(surface);
            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            List<Surface> outs = new ArrayList<>();
            outs.add(surface); outs.add(stillReader.getSurface());
            cameraDevice.createCaptureSession(outs, new CameraCaptureSession.StateCallback() {
                // session is set only here, so the controls stay inert until configuration
                // finishes; the first repeating request comes from applyPreviewParams.
                @Override public void onConfigured(CameraCaptureSession s) { session = s; applyPreviewParams(); }
                @Override public void onConfigureFailed(CameraCaptureSession s) { Log.e(TAG, "session configure failed"); }
            }, bgHandler);
        } catch (Exception e) { Log.e(TAG, "startPreview", e); }
    }

    private void applyPreviewParams() {
        // Does nothing until a session and builder exist.
        if (session == null || previewBuilder == null) return;
        try {
            // AE mode is written first on every call so that returning ISO to auto restores
            // automatic exposure; the manual branch below then overrides it.
            previewBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                    flashOn ? CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH : CaptureRequest.CONTROL_AE_MODE_ON);
            previewBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, evComp);
            // Manual ISO turns automatic exposure off, so sensitivity and exposure time must both
            // be set.
            if (manualIso > 0) {
                previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                previewBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, manualIso);
                previewBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, 16_666_666L); // ~1/60
            }
            // The crop is rewritten from zoom so each rebuilt request keeps the current zoom.
            applyZoom();
            session.setRepeatingRequest(previewBuilder.build(), null, bgHandler);
        } catch (Exception e) { Log.e(TAG, "applyPreview", e); }
    }

    private void applyZoom() {
        if (sensorArraySize == null || previewBuilder == null) return;
        // The crop keeps the sensor's aspect and stays centred. On a 4000×3000 array at zoom 3 it
        // is 1333×1000; the left offset 1333 becomes 1332 and the top 1000 stays, giving (1332,
        // 1000, 2665, 2000).
        int fw = sensorArraySize.width(), fh = sensorArraySize.height();
        int cw = (int) (fw / zoom), ch = (int) (fh / zoom);
        int l = (fw - cw) / 2; l = (l / 2) * 2; // even
        int t = (fh - ch) / 2; t = (t / 2) * 2;
        previewBuilder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(l, t, l + cw, t + ch));
    }

    private void focusAt(float vx, float vy, int vw, int vh) {
        if (session == null || previewBuilder == null || sensorArraySize == null) return;
        try {
            // The view position is turned back by the sensor orientation, a quarter turn at a time,
            // then mapped by ratio into the current zoom crop. On a 1080×1920 view at zoom 1, a tap
            // at (540, 960) lands at (2000, 1500) on a 4000×3000 array.
            float nx = vx / Math.max(1, vw), ny = vy / Math.max(1, vh);
            // Each quarter turn maps (nx, ny) to (ny, 1 - nx); at orientation 90 a tap in the
            // view's top-left corner, (0, 0), becomes (0, 1), the bottom-left of the crop.
            for (int q = 0; q < sensorOrientation / 90; q++) { float t = nx; nx = ny; ny = 1 - t; }
            Rect crop = previewBuilder.get(CaptureRequest.SCALER_CROP_REGION);
            if (crop == null) crop = sensorArraySize;
            int sx = crop.left + (int) (nx * crop.width());
            int sy = crop.top + (int) (ny * crop.height());
            // The region is a square of side one fifth of the shorter array side, clipped to the
            // array: on 4000×3000 half is 300, so a point at (0, 3000) gives (0, 2700, 300, 3000).
            int half = Math.min(sensorArraySize.width(), sensorArraySize.height()) / 10;
            Rect r = new Rect(clamp(sx - half, 0, sensorArraySize.width()),
                    clamp(sy - half, 0, sensorArraySize.height()),
                    clamp(sx + half, 0, sensorArraySize.width()),
                    clamp(sy + half, 0, sensorArraySize.height()));
            // The same rectangle, with weight 800, drives both focus and exposure metering.
            previewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{new MeteringRectangle(r, 800)});
            previewBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{new MeteringRectangle(r, 800)});
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            session.capture(previewBuilder.build(), null, bgHandler);
            // START goes out in that one request. The trigger is then reset in the builder, so the
            // repeating request and those rebuilt later by zoom, EV or ISO changes do not carry it.
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            session.setRepeatingRequest(previewBuilder.build(), null, bgHandler);
            // The overlay gets view coordinates, not sensor ones, so the box is drawn where the
            // finger lifted.
            overlay.setFocus(vx, vy);
        } catch (Exception e) { Log.e(TAG, "focus", e); }
    }

    // ---------------- capture ----------------

    private void takePhoto() {
        // Until the session is configured the shutter only shows a notice; with HDR on, the single
        // shot is replaced by a burst.
        if (session == null || cameraDevice == null) { Toast.makeText(this, "相机还没准备好", Toast.LENGTH_SHORT).show(); return; }
        if (hdrOn) { startHdrCapture(); return; }
        try {
            // A separate still-capture request targets only the reader, so the viewfinder's
            // repeating request carries on unchanged.
            CaptureRequest.Builder b = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            b.addTarget(stillReader.getSurface());
            b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            b.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, evComp);
            if (manualIso > 0) {
                // A manual ISO holds for the photo too, with the preview's fixed exposure time.
                b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                b.set(CaptureRequest.SENSOR_SENSITIVITY, manualIso);
                b.set(CaptureRequest.SENSOR_EXPOSURE_TIME, 16_666_666L);
            }
            // Asks for the sensor orientation as the JPEG rotation; onStillAvailable handles the
            // case where it is only written as a tag.
            b.set(CaptureRequest.JPEG_ORIENTATION, sensorOrientation);
            b.set(CaptureRequest.JPEG_QUALITY, (byte) 98);
            applyZoomOn(b);
            // The result comes back through onStillAvailable on the background thread; the overlay
            // flash is only feedback.
            session.capture(b.build(), null, bgHandler);
            overlay.flash();
        } catch (Exception e) { Log.e(TAG, "takePhoto", e); }
    }

    private void startHdrCapture() {
        // Clears the collected frames and the step count, and marks the burst so that incoming
        // images are held back.
        hdrFrames.clear(); hdrStep = 0; hdrShooting = true;
        Toast.makeText(this, "HDR 拍摄中…", Toast.LENGTH_SHORT).show();
        captureHdrFrame();
    }

    private void captureHdrFrame() {
        // Runs once more after the last frame is requested, and again from onStillAvailable for
        // each frame that comes in later. The merge happens once all three frames have arrived.
        if (hdrStep >= hdrEvs.length) {
            if (hdrFrames.size() == hdrEvs.length) {
                hdrShooting = false;
                // Fusion and grading run off the camera thread so the 420 ms frame posts and the
                // UI are not blocked. The thread takes its own copy of the frames, so a new burst
                // can clear and refill the list meanwhile.
                List<Bitmap> frames = new ArrayList<>(hdrFrames);
                hdrFrames.clear();
                new Thread(() -> {
                    Bitmap fused = fuseExposures(frames);
                    // fuseExposures returns a newly made bitmap, so every input frame is recycled
                    // here.
                    for (Bitmap b : frames) if (b != fused) b.recycle();
                    Bitmap graded = grade(fused);
                    boolean saved = saveToGallery(graded);
                    // Merging and saving run off the UI thread, so the result notice is posted
                    // back to it.
                    runOnUiThread(() -> Toast.makeText(this, saved ? "HDR 已保存 " + graded.getWidth() + "×" + graded.getHeight() : "HDR 保存失败", Toast.LENGTH_SHORT).show());
                }).start();
            }
            return;
        }
        try {
            // Each frame's EV is the user's compensation plus its offset, kept within -3..3: with
            // evComp at +3 the three frames ask for +2, +3 and +3.
            int ev = clamp(evComp + hdrEvs[hdrStep], -3, 3);
            CaptureRequest.Builder b = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            b.addTarget(stillReader.getSurface());
            b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            b.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, ev);
            b.set(CaptureRequest.JPEG_ORIENTATION, sensorOrientation);
            b.set(CaptureRequest.JPEG_QUALITY, (byte) 96);
            applyZoomOn(b);
            session.capture(b.build(), null, bgHandler);
            overlay.flash();
            hdrStep++;
            // Posting on bgHandler runs the later steps on the same thread as the image listener,
            // which also reads hdrStep and adds to hdrFrames.
            bgHandler.postDelayed(this::captureHdrFrame, 420);
        } catch (Exception e) { Log.e(TAG, "hdr frame", e); hdrShooting = false; }
    }

    /**
     * Same centred, even-offset crop as applyZoom, written into a still request so photos match
     * the zoomed viewfinder.
     */
    private void applyZoomOn(CaptureRequest.Builder b) {
        if (sensorArraySize == null) return;
        int fw = sensorArraySize.width(), fh = sensorArraySize.height();
        int cw = (int) (fw / zoom), ch = (int) (fh / zoom);
        int l = ((fw - cw) / 2 / 2) * 2, t = ((fh - ch) / 2 / 2) * 2;
        b.set(CaptureRequest.SCALER_CROP_REGION, new Rect(l, t, l + cw, t + ch));
    }

    private void onStillAvailable(ImageReader r) {
        // try-with-resources closes the Image, freeing its reader slot even when decoding fails;
        // plane 0 holds the whole JPEG.
        try (Image img = r.acquireNextImage()) {
            ByteBuffer bb = img.getPlanes()[0].getBuffer();
            // Bytes are copied out because the buffer is only valid while the image is open.
            byte[] data = new byte[bb.remaining()];
            bb.get(data);
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bmp == null) return;
            // A camera may record JPEG_ORIENTATION only as an EXIF tag, which decoding ignores and
            // saving drops, so the pixels are turned by it here.
            int tag = new ExifInterface(new ByteArrayInputStream(data)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotation tags are handled; mirrored or missing tags leave the
            // bitmap as decoded.
            int turn = tag == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : tag == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : tag == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (turn != 0) {
                Matrix m = new Matrix(); m.postRotate(turn);
                // A turn of 90 or 270 swaps width and height, so a 4000×3000 frame becomes
                // 3000×4000.
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            }
            // During an HDR burst, decoded frames are collected instead of saved. A frame arriving
            // after the last one was requested completes the burst if the merge is waiting on it.
            if (hdrShooting) { hdrFrames.add(bmp); if (hdrStep >= hdrEvs.length) captureHdrFrame(); return; }
            // Outside a burst, each image is graded and saved right away on the background thread.
            Bitmap graded = grade(bmp);
            boolean saved = saveToGallery(graded);
            runOnUiThread(() -> Toast.makeText(this, saved ? "已保存 " + graded.getWidth() + "×" + graded.getHeight() : "保存失败", Toast.LENGTH_SHORT).show());
        } catch (Exception e) { Log.e(TAG, "onStillAvailable", e); }
    }

    /** Exposure-weighted merge: pixels closer to mid-grey get more weight. */
    private Bitmap fuseExposures(List<Bitmap> frames) {
        // The first frame sets the output size, and any frame of another size is scaled to it.
        Bitmap base = frames.get(0);
        int w = base.getWidth(), h = base.getHeight();
        Bitmap[] maps = new Bitmap[frames.size()];
        for (int i = 0; i < frames.size(); i++) {
            Bitmap b = frames.get(i);
            if (b.getWidth() != w || b.getHeight() != h) b = Bitmap.createScaledBitmap(b, w, h, true);
            maps[i] = b;
        }
        Bitmap merged = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The merge runs 64 rows at a time. Its buffers hold n*3 ints plus n floats and n ints, and
        // out adds another n, so a 4000-pixel-wide band needs about 1.5 million 4-byte slots
        // however tall the frame is.
        for (int y = 0; y < h; y += 64) {
            int bh = Math.min(64, h - y), n = w * bh;
            int[] accRgb = new int[n * 3]; float[] wSum = new float[n];
            int[] px = new int[n];
            for (int i = 0; i < maps.length; i++) {
                maps[i].getPixels(px, 0, w, 0, y, w, bh);
                for (int idx = 0; idx < n; idx++) {
                    int c = px[idx];
                    float r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                    // Luma from the 0.299, 0.587 and 0.114 channel weights, scaled to 0..1.
                    float lum = (0.299f * r + 0.587f * g + 0.114f * b) / 255f;
                    // Weight falls off with distance from mid-grey: with the floor it is about
                    // 1.02 at luma 0.5 and about 0.07 at black or white. For grey values 50, 128
                    // and 250 the weights are about 0.357, 1.02 and 0.086; the truncated sums 17 +
                    // 130 + 21 = 168 divided by 1.463 give 115.
                    float wgt = (float) Math.exp(-((lum - 0.5f) * (lum - 0.5f)) / 0.085f);
                    wgt += 0.02f; // floor
                    // Weighted channels are summed as ints, each product truncated; with three
                    // frames of at most 255 × 1.02 the sums stay far inside int range.
                    accRgb[idx * 3] += (int) (r * wgt);
                    accRgb[idx * 3 + 1] += (int) (g * wgt);
                    accRgb[idx * 3 + 2] += (int) (b * wgt);
                    wSum[idx] += wgt;
                }
            }
            int[] out = new int[n];
            for (int i = 0; i < n; i++) {
                // The floor gives each frame at least 0.02 weight, so the sum is nonzero whenever
                // a frame is present; the 0.001 bound only guards the division.
                float ws = Math.max(wSum[i], 0.001f);
                int r = clamp(Math.round(accRgb[i * 3] / ws), 0, 255);
                int g = clamp(Math.round(accRgb[i * 3 + 1] / ws), 0, 255);
                int b = clamp(Math.round(accRgb[i * 3 + 2] / ws), 0, 255);
                // Output alpha is always opaque; input alpha is ignored.
                out[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
            // Each band is written back at its own row offset before the next band's buffers are
            // made.
            merged.setPixels(out, 0, w, 0, y, w, bh);
        }
        return merged;
    }

    /** Applies the selected grade: saturation, contrast, optional warmth, then a vignette. */
    private Bitmap grade(Bitmap src) {
        // The unfiltered choice still gets a light vignette of strength 0.12, applied to a copy.
        if ("none".equals(filter)) return addVignette(src, 0.12f);
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(out);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        ColorMatrix cm = new ColorMatrix();
        // Each grade draws the source through a saturation matrix into a fresh bitmap, changes
        // contrast and warmth on it in place, and returns a vignetted copy. Saturation 0 gives
        // monochrome, above 1 boosts colour and below 1 mutes it.
        switch (filter) {
            case "leica-mono":
                cm.setSaturation(0f); p.setColorFilter(new ColorMatrixColorFilter(cm));
                cv.drawBitmap(src, 0, 0, p); applyContrast(out, 1.18f);
                return addVignette(out, 0.26f);
            case "leica-vivid":
                cm.setSaturation(1.16f); p.setColorFilter(new ColorMatrixColorFilter(cm));
                cv.drawBitmap(src, 0, 0, p); applyContrast(out, 1.08f); applyWarm(out, 0.05f);
                return addVignette(out, 0.16f);
            case "leica-classic":
                cm.setSaturation(0.93f); p.setColorFilter(new ColorMatrixColorFilter(cm));
                cv.drawBitmap(src, 0, 0, p); applyContrast(out, 1.12f); applyWarm(out, 0.03f);
                return addVignette(out, 0.24f);
            default:
                return out;
        }
    }

    private void applyContrast(Bitmap bmp, float k) {
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Scales each colour channel by k about 127.5, which stays fixed: with k 1.12 the offset
        // is -15.3, so 127.5 stays 127.5 and 200 becomes 208.7. Alpha passes through.
        float t = (1f - k) * 127.5f;
        ColorMatrix cm = new ColorMatrix(new float[]{k, 0, 0, 0, t, 0, k, 0, 0, t, 0, 0, k, 0, t, 0, 0, 0, 1, 0});
        p.setColorFilter(new ColorMatrixColorFilter(cm));
        c.drawBitmap(bmp, 0, 0, p);
    }
    private void applyWarm(Bitmap bmp, float w) {
        Canvas c = new Canvas(bmp);
        Paint p = new Paint();
        // Scales red up and blue down by w, leaving green: with w 0.03, a red of 200 becomes 206
        // and a blue of 200 becomes 194.
        ColorMatrix cm = new ColorMatrix(new float[]{1 + w, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1 - w, 0, 0, 0, 0, 0, 1, 0});
        p.setColorFilter(new ColorMatrixColorFilter(cm));
        c.drawBitmap(bmp, 0, 0, p);
    }
    private Bitmap addVignette(Bitmap bmp, float strength) {
        // Works on a mutable ARGB copy, so the input bitmap is left as it was.
        Bitmap out = bmp.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(out);
        int w = out.getWidth(), h = out.getHeight();
        Paint p = new Paint();
        // The gradient is clear out to 55% of a radius of 0.62 times the longer side, then darkens
        // toward black at alpha 255 × strength, holding that alpha beyond. On 4000×3000 the radius
        // is 2480 and the clear zone reaches 1364 px from centre; at strength 0.24 the corners,
        // 2500 px out, get alpha 61.
        p.setShader(new RadialGradient(w / 2f, h / 2f, Math.max(w, h) * 0.62f,
                new int[]{0x00000000, Color.argb((int) (255 * strength), 0, 0, 0)},
                new float[]{0.55f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, p);
        return out;
    }

    private boolean saveToGallery(Bitmap bmp) {
        try {
            // File names carry the time in milliseconds; RELATIVE_PATH places them in a subfolder
            // of Pictures.
            String name = "图匣_" + System.currentTimeMillis() + ".jpg";
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/图匣");
            // A null URI means no entry was made, and the method reports failure.
            Uri u = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (u == null) return false;
            try (OutputStream os = getContentResolver().openOutputStream(u)) {
                // False when no stream opens or compression fails; the try block closes the stream
                // either way. The graded bitmap is the only form written, at quality 97.
                return os != null && bmp.compress(Bitmap.CompressFormat.JPEG, 97, os);
            }
        } catch (Exception e) { Log.e(TAG, "save", e); return false; }
    }

    // ---------------- video ----------------

    private void toggleVideo() { if (recording) stopVideo(); else startVideo(); }

    private void startVideo() {
        if (cameraDevice == null) return;
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, "图匣_" + System.currentTimeMillis() + ".mp4");
            cv.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/图匣");
            // The video entry is made before recording so the recorder can write straight into its
            // file descriptor.
            pendingVideoUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(pendingVideoUri, "rw");
            if (pfd == null) return;

            recorder = new MediaRecorder();
            // MediaRecorder needs its sources before the output format, the encoders after it, and
            // prepare before getSurface; the calls follow that order.
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Video uses the preview size, at 30 fps and 24 Mbit/s, tagged with the sensor
            // orientation.
            recorder.setVideoSize(previewSize.getWidth(), previewSize.getHeight());
            recorder.setVideoFrameRate(30);
            recorder.setVideoEncodingBitRate(24_000_000);
            recorder.setOrientationHint(sensorOrientation);
            recorder.setOutputFile(pfd.getFileDescriptor());
            recorder.prepare();
            // The recorder holds its own copy of the descriptor from prepare() on.
            pfd.close();
            recorderSurface = recorder.getSurface();

            // The still session is closed and a new one is made with only the viewfinder and
            // recorder surfaces.
            session.close(); session = null;
            List<Surface> outs = new ArrayList<>();
            outs.add(previewView.getHolder().getSurface());
            outs.add(recorderSurface);
            // previewBuilder is replaced by a record-template request, so the crop, EV, ISO and
            // focus regions set on the old builder are not carried over; pinch and EV changes made
            // while recording then act on this builder.
            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            previewBuilder.addTarget(previewView.getHolder().getSurface());
            previewBuilder.addTarget(recorderSurface);
            cameraDevice.createCaptureSession(outs, new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession s) {
                    session = s;
                    try {
                        // Frames must flow to the recorder surface, so the repeating request goes
                        // first; recording turns true only once start succeeds.
                        session.setRepeatingRequest(previewBuilder.build(), null, bgHandler);
                        recorder.start(); recording = true;
                        // The session callback runs on the background thread, so the button text
                        // is changed on the UI thread.
                        runOnUiThread(() -> { videoBtn.setText("停止"); Toast.makeText(NativeCamera.this, "开始录像", Toast.LENGTH_SHORT).show(); });
                        } catch (Exception e) { Log.e(TAG, "start recorder", e); }
                }
                @Override public void onConfigureFailed(CameraCaptureSession s) { Log.e(TAG, "record session failed"); }
            }, bgHandler);
        } catch (Exception e) {
            Log.e(TAG, "startVideo", e);
            Toast.makeText(this, "录像启动失败：" + e.getClass().getSimpleName(), Toast.LENGTH_LONG).show();
        }
    }

    private void stopVideo() {
        try {
            // Stop then release frees the recorder; startPreview then builds a fresh preview
            // session with the still reader, and its configuration reruns applyPreviewParams,
            // bringing back EV, ISO and zoom.
            recorder.stop(); recorder.release(); recorder = null;
            recording = false;
            runOnUiThread(() -> videoBtn.setText("录像"));
            Toast.makeText(this, "录像已保存", Toast.LENGTH_SHORT).show();
            startPreview();
        } catch (Exception e) { Log.e(TAG, "stopVideo", e); }
    }

    private void closeCamera() {
        try {
            // Closes the session, then the device, then the reader; a live recorder is released
            // and the button reset. Exceptions are swallowed so onDestroy carries on with its own
            // teardown.
            if (session != null) session.close(); session = null;
            if (cameraDevice != null) cameraDevice.close(); cameraDevice = null;
            if (stillReader != null) stillReader.close(); stillReader = null;
            if (recorder != null) { recorder.release(); recorder = null; recording = false; videoBtn.setText("录像"); }
        } catch (Exception ignore) { }
    }

    @Override protected void onDestroy() {
        closeCamera();
        // quitSafely lets messages already due on the camera thread finish before its looper
        // stops.
        if (bgThread != null) bgThread.quitSafely();
        super.onDestroy();
    }

    // ---------------- overlay view ----------------

    static class OverlayView extends View {
        /**
         * Read and flipped directly by the activity's grid button.
         */
        boolean gridOn = true;
        private String label = "", resolution = "";
        /**
         * fx and fy start at -1 so no focus box is drawn before the first tap.
         */
        private float zoom = 1f, level = 0, fx = -1f, fy = -1f;
        /**
         * Times in milliseconds of the last capture flash and focus tap, compared against the
         * clock in onDraw.
         */
        private long flashAt = 0, focusShownAt = 0;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        OverlayView(Context c) { super(c); }

        void setLabel(String s) { label = s; invalidate(); }
        void setResolution(String s) { resolution = s; invalidate(); }
        void setZoom(float z) { zoom = z; invalidate(); }
        void setLevel(float l) { level = l; invalidate(); }
        void setFocus(float x, float y) { fx = x; fy = y; focusShownAt = System.currentTimeMillis(); invalidate(); postDelayed(this::invalidate, 900); }
        /**
         * The follow-up redraw at 160 ms comes after the 140 ms fade window, so it clears the
         * white wash.
         */
        void flash() { flashAt = System.currentTimeMillis(); invalidate(); postDelayed(this::invalidate, 160); }

        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            int w = getWidth(), h = getHeight();
            if (gridOn) {
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1f); p.setColor(0x33FFFFFF);
                // Two vertical and two horizontal lines at thirds of the view.
                for (int i = 1; i < 3; i++) {
                    c.drawLine(w * i / 3f, 0, w * i / 3f, h, p);
                    c.drawLine(0, h * i / 3f, w, h * i / 3f, p);
                }
            }
            // level indicator at center
            p.setStyle(Paint.Style.FILL);
            // A bar 120 px wide and 2 px high, yellow when the tilt is under 1.2 degrees either
            // way, rotated about the centre by the tilt angle.
            p.setColor(Math.abs(level) < 1.2f ? 0xFFFFD60A : 0x88FFFFFF);
            c.save();
            c.rotate(level, w / 2f, h / 2f);
            c.drawRect(w / 2f - 60, h / 2f - 1, w / 2f + 60, h / 2f + 1, p);
            c.restore();
            // The box needs both coordinates above 0 and shows for 1200 ms after a tap.
            if (fx > 0 && fy > 0 && System.currentTimeMillis() - focusShownAt < 1200) {
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2f); p.setColor(0xFFFFD60A);
                c.drawRect(fx - 34, fy - 34, fx + 34, fy + 34, p);
            }
            p.setStyle(Paint.Style.FILL); p.setColor(0xFFFFFFFF);
            p.setTextSize(28f); p.setShadowLayer(4f, 0, 2f, 0xFF000000);
            c.drawText(resolution, 30, 48, p);
            p.setTextSize(24f);
            // Zoom is appended only above 1.05, with one decimal, as in "2.5x".
            c.drawText(label + (zoom > 1.05f ? "  ·  " + String.format("%.1fx", zoom) : ""), 30, 84, p);
            // capture flash
            long age = System.currentTimeMillis() - flashAt;
            // White wash whose alpha fades linearly from 160 over 140 ms: at 70 ms it is 80,
            // giving 0x50FFFFFF.
            if (age < 140) { p.setColor((int)(160 * (1f - age / 140f)) << 24 | 0xFFFFFF); c.drawRect(0, 0, w, h, p); }
        }
    }
}
