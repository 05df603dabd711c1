/*
 * Each start command first releases any current player. PLAY then builds a new MediaPlayer on the
 * EXTRA_SOURCE path or URL, prepares it asynchronously and starts it once prepared; STOP or a null
 * intent stops the service, whose onDestroy releases the player again. playlist is static and
 * replaced whole by the two playlist callbacks.
 */
package com.dalredor.Lestibismillahcinta;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays one URL or file at a time with MediaPlayer (actions PLAY and STOP), and keeps the playlist
 * that the PlaylistManagers hand to it.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.dalredor.Lestibismillahcinta.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.dalredor.Lestibismillahcinta.AudioService.action.STOP";
    static final String EXTRA_SOURCE = "com.dalredor.Lestibismillahcinta.AudioService.extra.SOURCE";

    /**
     * Volatile, so a playlist set from another thread is seen by later readers.
     */
    static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Releasing first means a second PLAY cuts off the running track instead of playing over
        // it.
        stop();
        if ((intent != null) && ACTION_PLAY.equals(intent.getAction())) {
            player = new MediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_SOURCE));
                player.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                stop();
            }
        } else {
            stopSelf();
        }
        // A killed service is not recreated unless start requests are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
