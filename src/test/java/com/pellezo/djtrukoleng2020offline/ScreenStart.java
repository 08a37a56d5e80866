package com.pellezo.djtrukoleng2020offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): starts the player screen in Robolectric, the host, prints what it
 * shows, taps track N (1 first) when -Dtrack=N is given and prints the dialog that opens, and
 * saves a picture of the screen to target/screen.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenStart {

    @Test
    public void start() throws Exception {
        PlayerScreen.supplyBundledTags(RuntimeEnvironment.getApplication());
        PlayerScreen screen = new PlayerScreen();
        // Each start is a first run on a new device: the playlist is expanded and saved.
        AudioplayerActivity activity = screen.start(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        System.out.println("== " + activity.getTitle());
        for (String title : screen.shownTitles()) {
            System.out.println("[ " + title + " ]");
        }
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        window.draw(canvas);
        String track = System.getProperty("track");
        if (track != null) {
            screen.tap(Integer.parseInt(track) - 1);
            Dialog dialog = screen.dialog(2);
            if (dialog != null) {
                System.out.println("-- " + shadowOf(dialog).getTitle());
                System.out.println(shadowOf((AlertDialog) dialog).getMessage());
                View shown = dialog.getWindow().getDecorView();
                canvas.drawARGB(0x99, 0, 0, 0);
                canvas.translate((window.getWidth() - shown.getWidth()) / 2f, (window.getHeight() - shown.getHeight()) / 2f);
                shown.draw(canvas);
            } else {
                System.out.println("-- " + ShadowToast.getTextOfLatestToast());
            }
        }
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
        screen.stop();
    }
}
