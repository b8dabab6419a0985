/*
 * One run: the window is drawn after createSurface has settled both loopers, so the picture shows
 * the screen with the camera open, and the buttons are listed depth-first in child order.
 */
package com.dratevel.picbox.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dratevel.picbox.NativeCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

/**
 * The start: runs NativeCamera in Robolectric as a phone would, with the stand-in camera installed
 * and both permissions granted as a user would at the prompt; draws the screen into
 * target/picbox.png and prints what it shows. `mvn -B -q test -Dtest=PicBoxStart`
 */
@RunWith(RobolectricTestRunner.class)
public class PicBoxStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInCamera.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Activity camera = Robolectric.buildActivity(NativeCamera.class).setup().get();
        StandInCamera.createSurface(camera);

        View screen = camera.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream png = new FileOutputStream("target/picbox.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        View overlay = ReflectionHelpers.getField(camera, "overlay");
        StringBuilder line = new StringBuilder(camera.getTitle() + ": ")
                .append(ReflectionHelpers.<String>getField(overlay, "resolution")).append(" | ")
                .append(ReflectionHelpers.<String>getField(overlay, "label")).append(" |");
        appendButtons(screen, line);
        System.out.println(line);
    }

    private static void appendButtons(View v, StringBuilder line) {
        if (v instanceof Button) line.append(" [").append(((Button) v).getText()).append(']');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) appendButtons(((ViewGroup) v).getChildAt(i), line);
        }
    }
}
