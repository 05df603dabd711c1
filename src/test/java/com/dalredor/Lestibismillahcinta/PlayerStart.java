/*
 * Launches the app's launcher activity under Robolectric with native graphics. It waits until the
 * track list has rows and the playlist manager is idle, prints each row's title and status, and
 * saves a PNG of the window. The activity class is resolved from the package manager's launch
 * intent at run time. An optional playlist file is copied into the app's files directory before
 * launch.
 */
package com.dalredor.Lestibismillahcinta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The player's start in Robolectric (see README): launches the app's launcher activity, does the
 * system's part through TestHost, prints the rows and writes target/player.png. The plain test
 * command does not run it. -Dplaylist=FILE puts a saved playlist where the player loads it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerStart {

    @Test
    public void start() throws Exception {
        TestHost host = new TestHost();
        String playlist = System.getProperty("playlist");
        if (playlist != null) {
            // Copied before the activity exists so its first load sees the file; Files.copy throws
            // if the target already exists.
            Files.copy(Paths.get(playlist), host.app.getFileStreamPath(Audioplayer_1617608752_211e346c3f.PLAYLIST_FILE).toPath());
        }
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // setup drives the activity through create, start, resume and the first layout.
        Activity player = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        RecyclerView list = player.findViewById(R.id.tracks);
        // Rows can appear before loading or expanding ends, so both conditions must hold.
        host.until(() -> (list.getChildCount() > 0)
                && !Audioplayer_1617608752_211e346c3f_PlaylistManager.isLoadingOrExpanding(player));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.track_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.track_status)).getText());
        }
        View screen = player.getWindow().getDecorView();
        // Sized to the laid-out window; NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target must already exist.
        try (OutputStream out = new FileOutputStream("target/player.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/player.png");
        host.stop();
    }
}
