/*
 * Captures here draw a synthetic scene rather than reading a sensor. The session never streams
 * frames and never calls any capture callback or handler it is given.
 */
package com.dratevel.picbox.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.media.ExifInterface;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the camera sensor behind a capture session (CameraCaptureSessionImpl), as a
 * Robolectric shadow. A still capture exposes a test scene for each ImageReader it targets: framed
 * by the request's crop region within the active array, brighter or darker by its exposure
 * compensation (a third of a stop a step), encoded as JPEG at its quality. Its JPEG orientation is
 * left out, or with orientationInExif set by a test, recorded only as an EXIF tag, as some cameras
 * do. The last repeating request and the still requests are kept for the tests to read. Closing
 * calls the session's onClosed, as Robolectric's own shadow does.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
public class StandInCaptureSession extends ShadowCameraCaptureSessionImpl {
    public static volatile CaptureRequest lastRepeatingRequest;
    public static final List<CaptureRequest> stillRequests = new CopyOnWriteArrayList<>();
    public static boolean orientationInExif;

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        // The request is only stored, and no frames follow. The returned sequence id is always 1,
        // unlike a real session, which returns a new id for each call and reports through the
        // callback.
        lastRepeatingRequest = request;
        return 1;
    }

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        stillRequests.add(request);
        for (Surface target : request.getTargets()) {
            StandInImageReader reader = StandInImageReader.of(target);
            if (reader != null) reader.deliver(expose(request, reader.width(), reader.height()));
        }
        return 1;
    }

    /** The scene: a sky-to-ground gradient, a sun, a red and a green block, a grey card at the centre. */
    private static byte[] expose(CaptureRequest request, int w, int h) {
        Rect array = StandInCamera.ACTIVE_ARRAY;
        Rect crop = request.get(CaptureRequest.SCALER_CROP_REGION);
        if (crop == null) crop = array;
        Integer ev = request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        Byte quality = request.get(CaptureRequest.JPEG_QUALITY);
        float gain = (float) Math.pow(2, (ev == null ? 0 : ev) / 3.0);

        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(frame);
        c.scale((float) w / crop.width(), (float) h / crop.height());
        c.translate(-crop.left, -crop.top);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        ColorMatrix exposure = new ColorMatrix();
        exposure.setScale(gain, gain, gain, 1f);
        p.setColorFilter(new ColorMatrixColorFilter(exposure));
        float aw = array.width(), ah = array.height();
        p.setShader(new LinearGradient(0, 0, 0, ah, 0xFF5A7FA8, 0xFF4A4032, Shader.TileMode.CLAMP));
        c.drawRect(array, p);
        p.setShader(null);
        p.setColor(0xFFE8C547); c.drawCircle(aw * 0.8f, ah * 0.25f, ah * 0.1f, p);
        p.setColor(0xFFA8382C); c.drawRect(aw * 0.1f, ah * 0.55f, aw * 0.3f, ah * 0.85f, p);
        p.setColor(0xFF2F7D4A); c.drawRect(aw * 0.7f, ah * 0.6f, aw * 0.9f, ah * 0.9f, p);
        p.setColor(0xFF808080); c.drawRect(aw * 0.4f, ah * 0.4f, aw * 0.6f, ah * 0.6f, p);

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, quality == null ? 95 : quality, jpeg);
        frame.recycle();
        Integer turn = request.get(CaptureRequest.JPEG_ORIENTATION);
        return orientationInExif && turn != null ? tagged(jpeg.toByteArray(), turn) : jpeg.toByteArray();
    }

    /** The JPEG with the orientation in degrees recorded as an EXIF tag, its pixels as they were. */
    private static byte[] tagged(byte[] jpeg, int degrees) {
        int[] tags = {ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_ROTATE_90,
                ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_ROTATE_270};
        try {
            File file = File.createTempFile("still", ".jpg");
            Files.write(file.toPath(), jpeg);
            ExifInterface exif = new ExifInterface(file);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(tags[degrees / 90]));
            exif.saveAttributes();
            byte[] out = Files.readAllBytes(file.toPath());
            file.delete();
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
