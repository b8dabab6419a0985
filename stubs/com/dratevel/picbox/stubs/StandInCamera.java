/*
 * Sets Robolectric shadows so NativeCamera finds cameras and an accelerometer, and steps its
 * loopers by hand in place of a running camera thread.
 */
package com.dratevel.picbox.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/**
 * Stand-in for the phone's camera hardware and window system under Robolectric: installs one back
 * camera ("0") and an accelerometer, creates the viewfinder's surface as the window system would,
 * and lets the camera thread run what it was handed. Used by the start and the tests.
 */
public final class StandInCamera {
    public static final Rect ACTIVE_ARRAY = new Rect(0, 0, 4000, 3000);
    /** HAL formats under which StreamConfigurationMapBuilder takes JPEG and SurfaceTexture sizes. */
    public static final int BLOB = 0x21, IMPLEMENTATION_DEFINED = 0x22;

    private StandInCamera() { }

    public static void install(Context context) {
        addCamera(context, "0", CameraCharacteristics.LENS_FACING_BACK, new Range<>(100, 6400),
                new Size[]{new Size(1600, 1200), new Size(1280, 720), new Size(640, 480)},
                new Size[]{new Size(2560, 1440), new Size(1600, 1200), new Size(1280, 720), new Size(640, 480)});
        shadowOf(context.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** One camera with these JPEG and preview sizes, the 4000×3000 active array and sensor orientation 90. */
    public static void addCamera(Context context, String id, int facing, Range<Integer> iso, Size[] jpeg, Size[] preview) {
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        for (Size s : jpeg) sizes.addOutputSize(BLOB, s);
        for (Size s : preview) sizes.addOutputSize(IMPLEMENTATION_DEFINED, s);
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = shadowOf(camera);
        c.set(CameraCharacteristics.LENS_FACING, facing);
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        c.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, ACTIVE_ARRAY);
        c.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, iso);
        c.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(context.getSystemService(CameraManager.class)).addCamera(id, camera);
    }

    /** The window system's part: the viewfinder's surface is created, then the camera opens on its thread. */
    public static void createSurface(Activity activity) {
        SurfaceView view = ReflectionHelpers.getField(activity, "previewView");
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Only surfaceCreated is called, never surfaceChanged, unlike Android, which calls
        // surfaceChanged at least once after surfaceCreated. The list is copied so that a callback
        // may remove itself.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        settle(activity);
    }

    /** Runs what the camera thread and then the main thread have been handed, until both are idle. */
    public static void settle(Activity activity) {
        Looper camera = ReflectionHelpers.<HandlerThread>getField(activity, "bgThread").getLooper();
        for (int i = 0; i < 4; i++) {
            shadowOf(camera).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
