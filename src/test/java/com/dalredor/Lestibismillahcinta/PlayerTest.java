package com.dalredor.Lestibismillahcinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.stop();
    }

    private Audioplayer_1617608752_211e346c3f start() {
        ActivityController<Audioplayer_1617608752_211e346c3f> controller =
                Robolectric.buildActivity(Audioplayer_1617608752_211e346c3f.class).setup();
        return controller.get();
    }

    private static String row(Audioplayer_1617608752_211e346c3f player, int position, int viewId) {
        RecyclerView list = player.findViewById(R.id.tracks);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId)).getText().toString();
    }

    @Test
    public void withNoSavedPlaylistThePlaceholderTracksShowAndAreSaved() throws Exception {
        Audioplayer_1617608752_211e346c3f player = start();
        RecyclerView list = player.findViewById(R.id.tracks);
        host.until(() -> (list.getAdapter().getItemCount() == 3)
                && (Audioplayer_1617608752_211e346c3f_PlaylistManager.readStatus(player) == PlaylistState.SAVED));
        assertEquals("Placeholder track 1", row(player, 0, R.id.track_title));
        assertEquals("Not downloaded", row(player, 0, R.id.track_status));
        assertTrue(player.getFileStreamPath(Audioplayer_1617608752_211e346c3f.PLAYLIST_FILE).exists());
    }
}
