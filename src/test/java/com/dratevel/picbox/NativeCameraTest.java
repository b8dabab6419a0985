package com.dratevel.picbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Range;
import android.util.Size;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dratevel.picbox.stubs.StandInCamera;
import com.dratevel.picbox.stubs.StandInCaptureSession;
import com.dratevel.picbox.stubs.StandInImageReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeCameraTest {
    /**
     * These are the values of PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED, passed as
     * grant results to onRequestPermissionsResult.
     */
    private static final int GRANTED = 0, DENIED = -1;
    /**
     * The order matters: the launch test compares the requested array with assertArrayEquals, so
     * the activity must ask for the camera first and then audio.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so that a test can later drive the lifecycle to destroy. Each launch
     * replaces both the controller and camera.
     */
    private ActivityController<NativeCamera> controller;
    private NativeCamera camera;

    @Before
    public void clearSession() {
        // Without this reset, one test's stills, repeating request, EXIF mode or 500 ms latency
        // would leak into the next test's assertions.
        StandInCaptureSession.lastRepeatingRequest = null;
        StandInCaptureSession.stillRequests.clear();
        StandInCaptureSession.orientationInExif = false;
        StandInImageReader.latencyMs = 0;
    }

    // ---- how the program runs: launch, surface, clicks, shutter ----

    private NativeCamera launch(boolean granted) {
        // When not granted, the grants are left as they are, so earlier grants or denials in the
        // same test still hold at the next launch.
        if (granted) shadowOf(app).grantPermissions(PERMISSIONS);
        controller = Robolectric.buildActivity(NativeCamera.class).setup();
        return camera = controller.get();
    }

    /** Launch with the permissions granted and create the viewfinder, with whatever cameras are installed. */
    private NativeCamera start() {
        launch(true);
        StandInCamera.createSurface(camera);
        return camera;
    }

    /**
     * Adds the default back camera "0" before launching. Calling start() alone with no camera
     * installed yields the "没找到摄像头" toast.
     */
    private NativeCamera open() {
        StandInCamera.install(app);
        return start();
    }

    /**
     * Searches the whole window by exact label and returns null when nothing shows that text.
     * Toggling changes labels, so after two HDR clicks the button is found again as "HDR 开".
     */
    private Button button(String text) { return find(camera.getWindow().getDecorView(), text); }

    /**
     * Searches depth-first, and the first match in child order wins. contentEquals compares the
     * contents of whatever CharSequence getText returns.
     */
    private static Button find(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /**
     * Settling after the click lets the handlers the activity posted to the camera thread and the
     * main thread run before the test asserts.
     */
    private void click(Button b) { b.performClick(); StandInCamera.settle(camera); }
    private void click(String text) { click(button(text)); }

    /**
     * Records the label after each click. For example, four clicks on the filter button give 徕卡鲜艳,
     * 徕卡黑白, 直出, 徕卡经典, which ends back at the start.
     */
    private List<String> clicks(Button b, int times) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < times; i++) { click(b); texts.add(b.getText().toString()); }
        return texts;
    }

    /** Shutter; the camera thread's 420 ms HDR steps and the merge run until a photo is saved. */
    private Bitmap shoot() throws Exception {
        // Clearing toasts first stops the wait loop below from ending on an earlier shot's "已保存"
        // toast.
        ShadowToast.reset();
        click("拍照");
        Looper cameraLooper = ReflectionHelpers.<HandlerThread>getField(camera, "bgThread").getLooper();
        // Four idleFor steps of 420 ms advance the camera looper's clock by 1680 ms in all, which
        // releases the delayed posts of each bracket step.
        for (int i = 0; i < 4; i++) shadowOf(cameraLooper).idleFor(Duration.ofMillis(420));
        // The real sleeps let work that runs off the loopers finish. The loop stops at the first
        // toast containing 已保存, which also matches "HDR 已保存". After 1200 × 50 ms = 60 s it falls
        // through anyway.
        for (int i = 0; i < 1200 && !String.valueOf(ShadowToast.getTextOfLatestToast()).contains("已保存"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // moveToLast takes the newest row, and assertTrue fails when nothing has been saved at
        // all.
        try (Cursor rows = query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            assertTrue(rows.moveToLast());
            Uri photo = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.getLong(rows.getColumnIndexOrThrow("_id")));
            try (InputStream in = app.getContentResolver().openInputStream(photo)) { return BitmapFactory.decodeStream(in); }
        }
    }

    private Cursor query(Uri table) { return app.getContentResolver().query(table, null, null, null, null); }

    private static String column(Cursor c, String name) { return c.getString(c.getColumnIndexOrThrow(name)); }

    /**
     * Null until a capture session has been configured, which is how the permission test tells
     * that no camera opened.
     */
    private static CaptureRequest preview() { return StandInCaptureSession.lastRepeatingRequest; }

    /**
     * Gives the exposure compensation of every one-off capture sent since clearSession, in order.
     * A single shot adds one entry and an HDR shot adds three; a tap-to-focus trigger is also
     * recorded here.
     */
    private List<Integer> stillEvs() {
        List<Integer> evs = new ArrayList<>();
        for (CaptureRequest r : StandInCaptureSession.stillRequests) evs.add(r.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        return evs;
    }

    /**
     * Reads private fields by name, so renaming them in NativeCamera breaks these tests at run
     * time rather than at compile time.
     */
    private NativeCamera.OverlayView overlay() { return ReflectionHelpers.getField(camera, "overlay"); }
    private String overlayText(String field) { return ReflectionHelpers.getField(overlay(), field); }

    /**
     * The bitmap starts fully transparent, so any pixel the overlay leaves untouched has alpha 0.
     * The grid test relies on this.
     */
    private Bitmap drawOverlay() {
        View o = overlay();
        Bitmap b = Bitmap.createBitmap(o.getWidth(), o.getHeight(), Bitmap.Config.ARGB_8888);
        o.draw(new Canvas(b));
        return b;
    }

    /**
     * Takes x, y pairs, one per pointer, with ids numbered from 0. An odd trailing value is
     * dropped because n = length / 2.
     */
    private static MotionEvent touch(long time, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties(); ids[i].id = i; ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords(); at[i].x = xy[2 * i]; at[i].y = xy[2 * i + 1]; at[i].pressure = 1; at[i].size = 1;
        }
        return MotionEvent.obtain(time, time, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0x1002, 0);
    }

    /**
     * Luma on the 0–255 scale, using the Rec. 601 weights for red, green and blue.
     */
    private static float luma(int c) { return 0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c); }

    private void addBackCamera(Range<Integer> iso) {
        // 640×480 is the only size for both JPEG and preview. A null ISO range gives a camera with
        // no sensitivity range, as errorPaths uses.
        StandInCamera.addCamera(app, "0", CameraCharacteristics.LENS_FACING_BACK, iso,
                new Size[]{new Size(640, 480)}, new Size[]{new Size(640, 480)});
    }

    // ---- one test a job ----

    @Test
    public void launchWithoutPermissionAsksForBothAndAGrantOpensTheCamera() throws Exception {
        StandInCamera.install(app);
        launch(false);
        ShadowActivity.PermissionsRequest asked = shadowOf(camera).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, asked.requestedPermissions);
        StandInCamera.createSurface(camera);
        // With permission still missing, creating the surface opens no session, so no repeating
        // request exists.
        assertEquals(null, preview());

        shadowOf(app).grantPermissions(PERMISSIONS);
        // Robolectric does not deliver the result itself, so the test calls the callback with both
        // grants and then settles so that the camera opens.
        camera.onRequestPermissionsResult(asked.requestCode, PERMISSIONS, new int[]{GRANTED, GRANTED});
        StandInCamera.settle(camera);
        click("HDR 开");
        shoot();
        // 1600×1200 is the largest JPEG size that install() offers.
        assertEquals("已保存 1600×1200", ShadowToast.getTextOfLatestToast());

        // Camera stays granted from the earlier grant and only audio is denied, so the new launch
        // must ask for RECORD_AUDIO alone.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        launch(false);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(camera).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void viewfinderOpensTheBackCameraWithItsSizes() {
        open();
        assertNotNull(preview());
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) preview().get(CaptureRequest.CONTROL_AF_MODE));
        // From the installed preview sizes 2560×1440, 1600×1200, 1280×720 and 640×480, the
        // activity must pick 1280×720 even though the JPEG size is 4:3.
        assertEquals(new Size(1280, 720), ReflectionHelpers.getField(camera, "previewSize"));
        assertEquals("1600×1200", overlayText("resolution"));
        assertEquals("HDR 开  ·  徕卡经典", overlayText("label"));
    }

    @Test
    public void photoWithHdrOffIsSavedAtTheSetEv() throws Exception {
        open();
        click("HDR 开");
        click("EV+");
        Bitmap photo = shoot();
        assertEquals("已保存 1600×1200", ShadowToast.getTextOfLatestToast());
        // With HDR off there is exactly one still, at the EV +1 set by the single EV+ click.
        assertEquals(List.of(1), stillEvs());
        // At zoom 1 the crop covers the whole 4000×3000 active array.
        assertEquals(new Rect(0, 0, 4000, 3000), StandInCaptureSession.stillRequests.get(0).get(CaptureRequest.SCALER_CROP_REGION));
        assertEquals(1600, photo.getWidth());
        assertEquals(1200, photo.getHeight());
        try (Cursor rows = query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertTrue(column(rows, MediaStore.MediaColumns.DISPLAY_NAME).matches("图匣_\\d+\\.jpg"));
            assertTrue(column(rows, MediaStore.MediaColumns.RELATIVE_PATH).startsWith("Pictures/图匣"));
        }

        // A camera that records the 90° turn only in EXIF: the photo is turned clockwise, so the
        // red block at the sensor's lower left comes out at the upper left.
        StandInCaptureSession.orientationInExif = true;
        Bitmap turned = shoot();
        assertEquals("已保存 1200×1600", ShadowToast.getTextOfLatestToast());
        // Turning the 1600×1200 frame clockwise maps sensor (x, y) to (1200 − y, x). The red block
        // at x 10–30 %, y 55–85 % lands at 15–45 % across and 10–30 % down, which contains the
        // sampled point at 30 % and 20 %.
        int red = turned.getPixel(turned.getWidth() * 3 / 10, turned.getHeight() / 5);
        assertTrue(Color.red(red) > Color.green(red) + 60);
    }

    @Test
    public void hdrPhotoBracketsThreeFramesAndSavesOne() throws Exception {
        open();
        Bitmap photo = shoot();
        assertTrue(ShadowToast.showedToast("HDR 拍摄中…"));
        assertEquals("HDR 已保存 1600×1200", ShadowToast.getTextOfLatestToast());
        // The three brackets sit one step either side of the EV 0 setting.
        assertEquals(List.of(-1, 0, 1), stillEvs());
        assertEquals(1600, photo.getWidth());
        try (Cursor rows = query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) { assertEquals(1, rows.getCount()); }

        // Each frame arrives 500 ms after its request, so the last one comes after the merge step.
        StandInImageReader.latencyMs = 500;
        shoot();
        assertEquals("HDR 已保存 1600×1200", ShadowToast.getTextOfLatestToast());
        // Exactly one more row appears, so a frame arriving after the merge step causes neither a
        // second save nor a lost one.
        try (Cursor rows = query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) { assertEquals(2, rows.getCount()); }
    }

    @Test
    public void filterButtonCyclesTheGrades() {
        open();
        assertEquals(List.of("徕卡鲜艳", "徕卡黑白", "直出", "徕卡经典"), clicks(button("徕卡经典"), 4));
        // After the four-click cycle the label is back at 徕卡经典. One more click selects 徕卡鲜艳, which
        // the overlay shows after the HDR part.
        click("徕卡经典");
        assertEquals("HDR 开  ·  徕卡鲜艳", overlayText("label"));
    }

    @Test
    public void hdrButtonTogglesTheMode() {
        open();
        assertEquals(List.of("HDR 关", "HDR 开"), clicks(button("HDR 开"), 2));
        click("HDR 开");
        assertEquals("HDR 关  ·  徕卡经典", overlayText("label"));
    }

    @Test
    public void evButtonsStepTheCompensation() {
        open();
        click("EV+");
        assertEquals("EV +1", ShadowToast.getTextOfLatestToast());
        // The EV step must reach the live preview request, not only the toast.
        assertEquals(1, (int) preview().get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        click("EV-");
        // Two steps down from +1 give −1, and the toast shows the sign.
        click("EV-");
        assertEquals("EV -1", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, (int) preview().get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
    }

    @Test
    public void isoButtonSetsAManualSensitivity() throws Exception {
        open();
        click("ISO 自动");
        // The first step from auto is ISO 400.
        assertNotNull(button("ISO 400"));
        click("HDR 开");
        shoot();
        // Manual ISO must reach both the preview and the still. AE is turned off and the exposure
        // is fixed at 16,666,666 ns, about 1/60 s.
        for (CaptureRequest r : List.of(preview(), StandInCaptureSession.stillRequests.get(0))) {
            assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, (int) r.get(CaptureRequest.CONTROL_AE_MODE));
            assertEquals(400, (int) r.get(CaptureRequest.SENSOR_SENSITIVITY));
            assertEquals(16_666_666L, (long) r.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        }
    }

    @Test
    public void gridButtonTogglesTheThirds() {
        open();
        Bitmap on = drawOverlay();
        click("网格");
        Bitmap off = drawOverlay();
        // Samples the first vertical thirds line at a third of the width, low in the frame.
        // Summing the alpha over three columns tolerates the line landing one pixel off. The grid
        // is on at launch, and one click turns it off.
        int x = on.getWidth() / 3, y = on.getHeight() * 5 / 6, alphaOn = 0, alphaOff = 0;
        for (int dx = -1; dx <= 1; dx++) { alphaOn += Color.alpha(on.getPixel(x + dx, y)); alphaOff += Color.alpha(off.getPixel(x + dx, y)); }
        assertTrue(alphaOn > 0);
        assertEquals(0, alphaOff);
    }

    @Test
    public void tapFocusesAndMetersThereWithASquare() {
        open();
        SurfaceView view = ReflectionHelpers.getField(camera, "previewView");
        float x = view.getWidth() / 4f, y = view.getHeight() / 2f;
        tap(view, x, y);
        // The sensor is turned 90°: a tap a quarter across, halfway down, is at the array's
        // centre column, three quarters down.
        Rect region = new Rect(1700, 1950, 2300, 2550);
        assertEquals(region, preview().get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect());
        assertEquals(region, preview().get(CaptureRequest.CONTROL_AE_REGIONS)[0].getRect());
        // The focus trigger goes out as a one-off capture, so it appears among the stills, while
        // the repeating request stays at IDLE.
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) StandInCaptureSession.stillRequests.get(0).get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) preview().get(CaptureRequest.CONTROL_AF_TRIGGER));
        // The yellow focus square's left edge is drawn 34 px left of the tap.
        assertEquals(0xFFFFD60A, drawOverlay().getPixel((int) x - 34, (int) y));
        // At zoom 2 the same tap maps into the crop (1000, 750)-(3000, 2250).
        ReflectionHelpers.setField(camera, "zoom", 2f);
        // Setting the field does not send anything by itself. The EV+ click makes the activity
        // send a fresh preview request that carries the new zoom.
        click("EV+");
        tap(view, x, y);
        // Three quarters down the 1500-high crop is 750 + 1125 = 1875, so the square spans
        // 1575–2175 while its columns stay at 1700–2300.
        assertEquals(new Rect(1700, 1575, 2300, 2175), preview().get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect());
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(now, MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(touch(now + 50, MotionEvent.ACTION_UP, x, y));
    }

    @Test
    public void pinchZoomsTheSameCentredCropForPreviewAndStills() throws Exception {
        open();
        View view = ReflectionHelpers.getField(camera, "previewView");
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The two fingers start 200 px apart, and each of the ten moves widens the gap by 20,
        // ending 400 px apart, a span ratio of 2. The test allows for the scale detector's slop by
        // asking only for more than 1.5.
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, cx - 100, cy));
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - 100, cy, cx + 100, cy));
        for (int i = 1; i <= 10; i++) {
            float half = 100 + 10 * i;
            view.dispatchTouchEvent(touch(t + 10 * i, MotionEvent.ACTION_MOVE, cx - half, cy, cx + half, cy));
        }
        float zoom = ReflectionHelpers.getField(overlay(), "zoom");
        assertTrue(zoom > 1.5f);
        Rect crop = preview().get(CaptureRequest.SCALER_CROP_REGION);
        // The crop keeps the array's centre (2000, 1500), and its width is 4000 / zoom truncated
        // to an int.
        assertEquals((int) (4000 / zoom), crop.width());
        assertEquals(2000, crop.centerX(), 1);
        assertEquals(1500, crop.centerY(), 1);
        ReflectionHelpers.setField(camera, "zoom", 3f);
        click("EV+");
        // At zoom 3 the centred crop is about a third of each side: 1333 wide and 1000 high.
        assertEquals(new Rect(1332, 1000, 2665, 2000), preview().get(CaptureRequest.SCALER_CROP_REGION));
        click("HDR 开");
        shoot();
        // The still must use the same crop as the preview.
        assertEquals(new Rect(1332, 1000, 2665, 2000), StandInCaptureSession.stillRequests.get(0).get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void videoRecordsToMoviesAndStopsBackToPreview() {
        open();
        Button video = button("录像");
        click(video);
        assertEquals("停止", video.getText().toString());
        assertEquals("开始录像", ShadowToast.getTextOfLatestToast());
        ShadowMediaRecorder recorder = shadowOf(ReflectionHelpers.<MediaRecorder>getField(camera, "recorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // The recorder takes the 1280×720 preview size, 30 fps and 24 Mbit/s.
        assertEquals(1280, recorder.getVideoWidth());
        assertEquals(720, recorder.getVideoHeight());
        assertEquals(30, recorder.getVideoFrameRate());
        assertEquals(24_000_000, recorder.getVideoEncodingBitRate());
        // The video row already exists in MediaStore while recording, before the stop.
        try (Cursor rows = query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
            assertTrue(rows.moveToFirst());
            assertTrue(column(rows, MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".mp4"));
            assertTrue(column(rows, MediaStore.MediaColumns.RELATIVE_PATH).startsWith("Movies/图匣"));
        }
        click(video);
        assertEquals("录像", video.getText().toString());
        assertEquals("录像已保存", ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        // After stopping, the preview request returns to continuous-picture autofocus.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) preview().get(CaptureRequest.CONTROL_AF_MODE));
    }

    @Test
    public void levelFollowsTheAccelerometer() {
        open();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Gravity almost entirely along y gives a level of atan2(0.1, 9.8), about 0.58°, and the
        // line through the centre is drawn in the level colour.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0.1f, 9.8f, 0}).build());
        Bitmap level = drawOverlay();
        assertEquals(0xFFFFD60A, level.getPixel(level.getWidth() / 2, level.getHeight() / 2));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{3f, 9.3f, 0}).build());
        // atan2(3, 9.3) is about 17.9°. At that tilt the centre pixel must no longer be the level
        // colour.
        assertEquals(Math.toDegrees(Math.atan2(3, 9.3)), (float) ReflectionHelpers.getField(overlay(), "level"), 0.01);
        Bitmap tilted = drawOverlay();
        assertFalse(0xFFFFD60A == tilted.getPixel(tilted.getWidth() / 2, tilted.getHeight() / 2));
    }

    @Test
    public void closingReleasesTheCameraAndTheThread() throws Exception {
        open();
        click("录像");
        MediaRecorder recorder = ReflectionHelpers.getField(camera, "recorder");
        CameraDevice device = ReflectionHelpers.getField(camera, "cameraDevice");
        // The test calls the callback directly, as the window system would when the viewfinder
        // goes away. A closed CameraDevice throws IllegalStateException when asked for a new
        // request.
        camera.surfaceDestroyed(((SurfaceView) ReflectionHelpers.getField(camera, "previewView")).getHolder());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
        click("拍照");
        // With no surface the shutter is refused, not queued.
        assertEquals("相机还没准备好", ShadowToast.getTextOfLatestToast());
        // A new surface reopens the camera, and recording works again.
        StandInCamera.createSurface(camera);
        click("录像");
        assertEquals("开始录像", ShadowToast.getTextOfLatestToast());

        click("关闭");
        assertTrue(camera.isFinishing());
        HandlerThread thread = ReflectionHelpers.getField(camera, "bgThread");
        // The thread is read before destroy, because destroy must quit bgThread. The join then
        // confirms it has ended within 5 s.
        controller.pause().stop().destroy();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void cameraChoiceAndPreviewSize() {
        start();
        // No camera is installed, so opening fails with this toast.
        assertEquals("没找到摄像头", ShadowToast.getTextOfLatestToast());

        Range<Integer> iso = new Range<>(100, 6400);
        StandInCamera.addCamera(app, "0", CameraCharacteristics.LENS_FACING_FRONT, iso,
                new Size[]{new Size(4000, 3000)}, new Size[]{new Size(800, 600), new Size(1600, 1200), new Size(640, 480)});
        // A front camera is used when it is the only camera.
        start();
        assertEquals("4000×3000", overlayText("resolution"));
        assertEquals(new Size(1600, 1200), ReflectionHelpers.getField(camera, "previewSize"));

        Size[] wide = {new Size(2560, 1440), new Size(1920, 1080), new Size(1280, 720)};
        StandInCamera.addCamera(app, "1", CameraCharacteristics.LENS_FACING_BACK, iso, new Size[]{new Size(640, 480)}, wide);
        StandInCamera.addCamera(app, "2", CameraCharacteristics.LENS_FACING_BACK, iso, new Size[]{new Size(320, 240), new Size(1600, 1200)}, wide);
        // Both back cameras beat the front one even though its JPEG is larger, and the one
        // offering 1600×1200 wins over the 640×480 one.
        start();
        assertEquals("1600×1200", overlayText("resolution"));
        assertEquals(new Size(1920, 1080), ReflectionHelpers.getField(camera, "previewSize"));
    }

    @Test
    public void isoCyclesWithinTheRangeAndEvIsClamped() {
        open();
        // Five clicks step through four manual values inside 100–6400 and return to auto, which
        // restores AE_MODE_ON.
        assertEquals(List.of("ISO 400", "ISO 800", "ISO 1600", "ISO 3200", "ISO 自动"), clicks(button("ISO 自动"), 5));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) preview().get(CaptureRequest.CONTROL_AE_MODE));
        // Four steps up from 0 stop at the +3 limit, and seven steps down from there stop at −3.
        clicks(button("EV+"), 4);
        assertEquals("EV +3", ShadowToast.getTextOfLatestToast());
        clicks(button("EV-"), 7);
        assertEquals("EV -3", ShadowToast.getTextOfLatestToast());
        assertEquals(-3, (int) preview().get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));

        shadowOf(app.getSystemService(CameraManager.class)).removeCamera("0");
        addBackCamera(new Range<>(50, 800));
        start();
        // With a 50–800 range, only 400 and 800 are offered before auto.
        assertEquals(List.of("ISO 400", "ISO 800", "ISO 自动"), clicks(button("ISO 自动"), 3));
    }

    @Test
    public void gradesColourAndVignetteTheSavedPhoto() throws Exception {
        open();
        click("HDR 开");
        Button filter = button("徕卡经典");
        // Each pass shoots with the current grade and then advances the filter, so every grade is
        // checked once.
        for (int i = 0; i < 4; i++) {
            String grade = filter.getText().toString();
            Bitmap photo = shoot();
            int w = photo.getWidth(), h = photo.getHeight();
            // The grey card is at the centre. (w/5, 0.7h) lies inside the red block, which spans x
            // 10–30 % and y 55–85 %.
            int grey = photo.getPixel(w / 2, h / 2), red = photo.getPixel(w / 5, h * 7 / 10);
            if (grade.equals("徕卡黑白")) {
                // Black and white must leave red within 1 of green and blue.
                assertEquals(grade, Color.red(red), Color.green(red), 1);
                assertEquals(grade, Color.blue(red), Color.green(red), 1);
            } else if (grade.equals("直出")) {
                // The straight grade must keep the grey card neutral, red within 2 of blue.
                assertEquals(grade, Color.red(grey), Color.blue(grey), 2);
            } else {
                // The two 徕卡 colour grades must warm the grey card.
                assertTrue(grade, Color.red(grey) > Color.blue(grey) + 3);
            }
            // The scene gradient is vertical, so comparing a corner with the top centre on the
            // same row isolates the vignette.
            assertTrue(grade, luma(photo.getPixel(2, 2)) + 5 < luma(photo.getPixel(w / 2, 2)));
            click(filter);
        }
    }

    @Test
    public void hdrMergeAtEvPlus3BracketsNarrowerAndWeighsWellExposedFrames() throws Exception {
        open();
        clicks(button("EV+"), 4);
        Bitmap hdr = shoot();
        // Brackets of one step either side of +3 would give 2, 3 and 4, but the upper one is
        // clamped to 3.
        assertEquals(List.of(2, 3, 3), stillEvs());
        click("HDR 开");
        Bitmap single = shoot();
        // The grey card clips in the two EV +3 frames, so the EV +2 frame must outweigh them.
        assertTrue(luma(hdr.getPixel(800, 600)) + 15 < luma(single.getPixel(800, 600)));
    }

    @Test
    public void errorPaths() {
        StandInCamera.install(app);
        // Both an empty result (a cancelled request) and a denied camera must end the activity
        // with the toast.
        for (int[] result : new int[][]{{}, {DENIED, GRANTED}}) {
            launch(false);
            camera.onRequestPermissionsResult(shadowOf(camera).getLastRequestedPermission().requestCode, PERMISSIONS, result);
            assertEquals("没有相机权限", ShadowToast.getTextOfLatestToast());
            assertTrue(camera.isFinishing());
        }

        // Permissions are granted but no surface has been created, so there is nothing to capture
        // with yet.
        launch(true);
        click("拍照");
        assertEquals("相机还没准备好", ShadowToast.getTextOfLatestToast());

        shadowOf(app.getSystemService(CameraManager.class)).removeCamera("0");
        addBackCamera(null);
        start();
        click("ISO 自动");
        // A camera with no sensitivity range refuses manual ISO with a toast.
        assertEquals("这台设备不支持手动 ISO", ShadowToast.getTextOfLatestToast());
    }
}
