package com.garsavan.tvitalia;

import static com.garsavan.tvitalia.Start.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private menu activity;

    private void tap(int row) throws Exception {
        ListView listView = activity.findViewById(R.id.listView);
        idleUntil(() -> listView.getChildCount() == listView.getCount());
        listView.performItemClick(listView.getChildAt(row), row, 0);
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.nameKanal)).getText().toString();
    }

    @Test
    public void tapPlaysTheRowWithExoPlayer() throws Exception {
        activity = Start.open().get();
        tap(1);
        assertTrue(menu.progressDialog.isShowing());
        assertEquals(activity.getString(R.string.currentChannel) + ": Belarus 2", label());
        assertTrue(idleUntil(() -> !menu.progressDialog.isShowing()));
        Player player = ((PlayerView) activity.findViewById(R.id.exoView)).getPlayer();
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }
}
