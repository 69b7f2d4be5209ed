/*
 * Robolectric tests of playback from the menu screen. Each test opens menu through Start.open,
 * keeps it in the activity field, and drives it by tapping rows, clicking buttons or sending keys.
 * Results are read back from the on-screen label, the play/pause icon, the ExoPlayer attached to
 * the PlayerView, and the static menu.progressDialog and menu.videoPlayer. Log lines from the
 * InterstitialAd stub and from ExoPlayer's own constructor are counted through ShadowLog to see
 * how many ads were shown and how many players were built. Wherever playback runs on background
 * threads, idleUntil polls for up to ten seconds.
 */
package com.garsavan.tvitalia;

import static com.garsavan.tvitalia.Start.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Every helper below reads this field, so each test must assign it before calling them.
     */
    private menu activity;

    /**
     * Waits until every row is laid out, then clicks the row view at that position with an id of
     * 0.
     */
    private void tap(int row) throws Exception {
        ListView listView = Start.rows(activity);
        listView.performItemClick(listView.getChildAt(row), row, 0);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.nameKanal)).getText().toString();
    }

    /**
     * Builds the label the player shows: the localized currentChannel string, a colon, a space and
     * the channel name.
     */
    private String channel(String name) {
        return activity.getString(R.string.currentChannel) + ": " + name;
    }

    private Player exoPlayer() {
        return ((PlayerView) activity.findViewById(R.id.exoView)).getPlayer();
    }

    /**
     * Gives the resource id the play/pause button's current drawable was created from, so tests
     * can compare it with the platform play and pause icons.
     */
    private int icon() {
        ImageButton playPause = activity.findViewById(R.id.btnPlayPause);
        return shadowOf(playPause.getDrawable()).getCreatedFromResId();
    }

    /**
     * Counts the "shown" lines that the InterstitialAd stub logs on each show call.
     */
    private static int interstitials() {
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    /**
     * ExoPlayer logs a line starting with Init each time a player instance is constructed, so this
     * counts the players built during the test.
     */
    private static long exoPlayersBuilt() {
        return ShadowLog.getLogsForTag("ExoPlayerImpl").stream().filter(log -> log.msg.startsWith("Init")).count();
    }

    @Test
    public void tapPlaysTheRowWithExoPlayer() throws Exception {
        activity = Start.open().get();
        tap(1);
        // The dialog appears synchronously on the tap, before any looper idling.
        assertTrue(menu.progressDialog.isShowing());
        assertEquals(channel("Belarus 2"), label());
        assertTrue(idleUntil(() -> !menu.progressDialog.isShowing()));
        assertEquals(Player.STATE_READY, exoPlayer().getPlaybackState());
        // One tap has shown exactly one interstitial.
        assertEquals(1, interstitials());

        // Changing the channel builds the one new player, and a stream that fails is not retried.
        menu.videoPlayer.setStringsArray(new String[]{"Missing"}, new String[]{"http://127.0.0.1:18093/missing.m3u8"});
        // Row 0 now points at a file the stream server lacks, so the server answers 404 and
        // playback fails.
        tap(0);
        // This is read before any idling, which shows the new player is built synchronously within
        // the tap.
        assertEquals(2, exoPlayersBuilt());
        assertTrue(idleUntil(() -> exoPlayer().getPlayerError() != null));
        // The count is still two after the error surfaced, so no further player was built to
        // retry.
        assertEquals(2, exoPlayersBuilt());
    }

    @Test
    public void lowPlayerPlaysWithMediaPlayerFromTheNextStart() throws Exception {
        // Item 3 of the settings list picks the low player, and a fresh start is needed to see the
        // change.
        MenuTest.settings(Start.open().get(), DialogInterface.BUTTON_POSITIVE, 3);
        activity = Start.open().get();
        // With that setting, menu.videoPlayer is a TVMediaPlayer.
        assertTrue(menu.videoPlayer instanceof TVMediaPlayer);
        // As on a device, a call that the player's state does not allow fails.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        tap(0);
        assertTrue(menu.progressDialog.isShowing());
        assertEquals(channel("Belarus 1"), label());
        // Another channel chosen while the first one still prepares.
        tap(2);
        // The label follows the second tap at once, although the first source is still preparing;
        // with ASSERT behaviour, any invalid-state call during this switch would fail the test.
        assertEquals(channel("Belarus 3"), label());
        assertTrue(idleUntil(() -> !menu.progressDialog.isShowing()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.surfaceView).getVisibility());
        // The pause icon shows that playback is running.
        assertEquals(android.R.drawable.ic_media_pause, icon());

        // A stream that can't be opened still dismisses the dialog.
        ShadowMediaPlayer.addException(DataSource.toDataSource(new chBelarus().urls()[1]), new IOException("refused"));
        // Row 1's url was registered just above to throw IOException when it is set as the data
        // source, so preparation never starts.
        tap(1);
        // This is checked without idling, because the failure path dismisses the dialog
        // synchronously.
        assertFalse(menu.progressDialog.isShowing());
    }

    @Test
    public void prevAndNextWrapRoundByButtonAndKey() throws Exception {
        activity = Start.open().get();
        tap(0);
        // From channel 0, previous wraps to the last index, 2.
        click(R.id.btnPrev);
        assertEquals(channel("Belarus 3"), label());
        // From index 2, next wraps back to 0.
        click(R.id.btnNext);
        assertEquals(channel("Belarus 1"), label());
        // The D-pad left and right keys, on key up, step through the channels the same way as the
        // buttons.
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(channel("Belarus 3"), label());
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(channel("Belarus 1"), label());
        // Five channel changes happened in this test but only three ads were shown, so not every
        // change shows one.
        assertEquals(3, interstitials());
    }

    @Test
    public void playPauseStartsChannelZeroThenPausesAndResumes() throws Exception {
        activity = Start.open().get();
        // With nothing playing yet, the button starts channel 0.
        click(R.id.btnPlayPause);
        assertEquals(channel("Belarus 1"), label());
        assertEquals(android.R.drawable.ic_media_pause, icon());
        click(R.id.btnPlayPause);
        // Pausing clears playWhenReady on the same ExoPlayer, and the third press sets it again.
        assertFalse(exoPlayer().getPlayWhenReady());
        assertEquals(android.R.drawable.ic_media_play, icon());
        click(R.id.btnPlayPause);
        assertTrue(exoPlayer().getPlayWhenReady());
        assertEquals(android.R.drawable.ic_media_pause, icon());
    }

    @Test
    public void fullScreenMovesTheVideoAndBackPutsItBack() throws Exception {
        activity = Start.open().get();
        // Both views are looked up before the switch so their parent relation can be compared
        // afterwards.
        View video = activity.findViewById(R.id.exoView);
        View frame = activity.findViewById(R.id.openPlayer);
        click(R.id.btnFullScreen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // In full screen the PlayerView is moved out of its frame and into the dialog.
        assertNotSame(frame, video.getParent());
        // Entering full screen also shows one interstitial.
        assertEquals(1, interstitials());
        dialog.onBackPressed();
        // Back returns the very same view to its original frame and dismisses the dialog.
        assertSame(frame, video.getParent());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void stopPausesUnlessWorkInBackgroundAndDestroyReleases() throws Exception {
        ActivityController<menu> controller = Start.open();
        activity = controller.get();
        tap(0);
        // Waits for READY so that the stop below acts on a prepared player.
        assertTrue(idleUntil(() -> exoPlayer().getPlaybackState() == Player.STATE_READY));
        controller.pause().stop();
        // With the default settings, stop leaves the player paused.
        assertFalse(exoPlayer().getPlayWhenReady());
        // The playback looper is taken before destroy so that it can still be checked after the
        // player is released.
        Looper playback = ((SimpleExoPlayer) exoPlayer()).getPlaybackLooper();
        controller.destroy();
        // The looper's thread exits once the player is released, which shows that destroy released
        // it.
        assertTrue(idleUntil(() -> !playback.getThread().isAlive()));

        // Item 2 enables work in background, and the next start reads it.
        MenuTest.settings(Start.open().get(), DialogInterface.BUTTON_POSITIVE, 2);
        controller = Start.open();
        activity = controller.get();
        tap(0);
        controller.pause().stop();
        // With that setting, stop leaves playWhenReady true.
        assertTrue(exoPlayer().getPlayWhenReady());
    }

    @Test
    public void parsingFollowsRedirectsWithTheMobileAgent() throws Exception {
        // Port 0 asks the system for any free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A one-element array lets the handler lambda hand the received User-Agent back to the
        // test.
        String[] agent = new String[1];
        server.createContext("/old", exchange -> {
            exchange.getResponseHeaders().set("Location", "/new");
            // A response length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/new", exchange -> {
            agent[0] = exchange.getRequestHeaders().getFirst("User-Agent");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // get blocks until Parsing has finished, so the logs read below are complete.
            new menu.Parsing().execute(base + "/old").get();
        } finally {
            server.stop(0);
        }
        // Parsing logs the url it was redirected to under this tag.
        List<ShadowLog.LogItem> found = ShadowLog.getLogsForTag("ParsingLocationLocation");
        assertEquals(base + "/new", found.get(0).msg);
        // The request that reached /new carried menu's mobile user agent, so the agent is kept
        // across the redirect.
        assertEquals(menu.getUserAgentMobile(), agent[0]);

        // The server is stopped by now, so this run cannot connect and logs exactly one error.
        new menu.Parsing().execute(base + "/old").get();
        assertEquals(1, ShadowLog.getLogsForTag("ParsingLocationError").size());
    }
}
