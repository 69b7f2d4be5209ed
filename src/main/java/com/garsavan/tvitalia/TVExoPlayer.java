/*
 * Plays a list of HLS streams through ExoPlayer, one channel at a time. The channel index picks a
 * URL and a display name from two parallel arrays set by setStringsArray, which must run before
 * play. Every play first releases the old player and builds a new one, so prev, next and the error
 * restart all go through the same teardown and setup. fullScreen and closeFullscreenDialog move
 * the single PlayerView between its frame and a full-screen dialog, and playerFullscreen records
 * where the view currently is.
 */
package com.garsavan.tvitalia;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

public class TVExoPlayer implements VideoPlayer {

    private String[] names;
    private String[] urls;
    /**
     * Index into both names and urls. It wraps at either end in prev and next.
     */
    private int currentKanal = 0;
    /**
     * True while the PlayerView sits inside fullScreenDialog rather than frameLayout. The dialog's
     * back handler reads it.
     */
    private boolean playerFullscreen = false;
    private Dialog fullScreenDialog;
    /**
     * Null until the first play and after destroy. pause, resume, prev and next check it before
     * using it.
     */
    private ExoPlayer player;
    TextView nameKanal;
    Context context;
    private ImageButton playPause;
    private PlayerView playerView;
    private FrameLayout frameLayout;


    @SuppressLint("SetTextI18n")
    @Override
    public void play() {
        // Releasing the previous player first keeps only one player bound to the view and the
        // network at a time.
        destroy();
        DefaultBandwidthMeter bandwidthMeterA = new DefaultBandwidthMeter();
        // The default connect and read timeouts (8000 ms each), and true allows redirects that
        // switch between http and https.
        DataSource.Factory mediaDataSourceFactory = new DefaultHttpDataSourceFactory(menu.getUserAgentMobile(), null, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);

        // Adaptive selection lets the player switch between HLS variants as the bandwidth meter's
        // estimate changes.
        ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeterA).build();

        playerView.setPlayer(player);
        // Playback starts by itself once enough of the stream is buffered, so reaching READY in
        // the listener means the stream is actually playing.
        player.setPlayWhenReady(true);

        // The URL at currentKanal is parsed as is, and an index outside urls throws here.
        MediaSource hlsMediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(urls[currentKanal]));
        player.prepare(hlsMediaSource);
        player.addListener(new Player.EventListener() {
            // Set once the stream has played, so a stream that never plays is not retried.
            private boolean played;

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Player.EventListener.super.onPlayerStateChanged(playWhenReady, playbackState);
                // READY closes the progress dialog that the activity shows while a channel loads.
                if (playbackState == Player.STATE_READY) {
                    played = true;
                    menu.progressDialog.dismiss();
                } else if (playbackState == Player.STATE_IDLE && played && player.getPlayerError() != null) {
                    // A stream that played and then failed restarts the current channel through
                    // play(), which replaces this player instance. stop() in destroy() also
                    // leaves the player idle, but with no error.
                    play();
                } else
                    Log.e("EXOPLAYERSTATE", "=" + playbackState);
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Player.EventListener.super.onPlayerError(error);
                Log.e("EXOPLAYERERROR", error.toString());
            }
        });
        // setImagePlayPause needs a non-null player, which holds here. With play-when-ready true
        // it shows the pause icon.
        setImagePlayPause();
        // The name comes from the same index as the URL, so names and urls must be in matching
        // order.
        nameKanal.setText(context.getString(R.string.currentChannel) + ": " + names[currentKanal]);
    }

    TVExoPlayer(Context context, PlayerView playerView, ImageButton playPause, FrameLayout frameLayout, TextView nameKanal, ProgressDialog dialog) {
        this.context = context;
        this.playerView = playerView;
        this.frameLayout = frameLayout;
        this.nameKanal = nameKanal;
        this.playPause = playPause;
        this.playerView.setVisibility(View.VISIBLE);
        // One dialog is built per player object and reused by every fullScreen call.
        fullScreenDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                // Moves the view back into its frame before the dialog's normal back handling
                // closes it.
                if (playerFullscreen)
                    closeFullscreenDialog();
                super.onBackPressed();
            }
        };
    }

    @Override
    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void resume() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void prev() {
        if (player != null) {
            // Wraps around: with five URLs, prev from index 0 goes to 4. With no player yet the
            // index stays the same and play() starts the current channel.
            if (currentKanal - 1 >= 0)
                currentKanal--;
            else
                currentKanal = urls.length - 1;
        }
        play();
    }

    @Override
    public void next() {
        if (player != null) {
            // Wraps around: with five URLs, next from index 4 goes back to 0.
            if (currentKanal + 1 < urls.length)
                currentKanal++;
            else
                currentKanal = 0;
        }
        play();
    }

    @Override
    public void playPause() {
        // No player means nothing has been started yet, so the first channel starts.
        if (player == null) {
            currentKanal = 0;
            play();
        } else {
            // Toggles play-when-ready on the existing player, which keeps its buffered stream,
            // then updates the icon to match.
            if (player.getPlayWhenReady()) {
                player.setPlayWhenReady(false);
            } else {
                player.setPlayWhenReady(true);
            }
            setImagePlayPause();
        }
    }

    @Override
    public void setStringsArray(String[] names, String[] urls) {
        this.names = names;
        this.urls = urls;
    }

    /**
     * Reads play-when-ready, so it needs a non-null player. Each call in this class comes after
     * one has been built.
     */
    @Override
    public void setImagePlayPause() {
        if (player.getPlayWhenReady())
            playPause.setImageResource(android.R.drawable.ic_media_pause);
        else
            playPause.setImageResource(android.R.drawable.ic_media_play);
    }

    @Override
    public void destroy() {
        if (player != null) {
            // The player is stopped, released and then dropped, so later null checks see no
            // player.
            player.stop();
            player.release();
            player = null;
        }
    }

    @Override
    public void setCurrentKanal(int currentKanal) {
        this.currentKanal = currentKanal;
    }

    @Override
    public Integer getCurrentKanal() {
        return currentKanal;
    }


    /**
     * A view can have only one parent, so it is detached from its current one before being added
     * to the dialog at full size.
     */
    @Override
    public void fullScreen() {
        ((ViewGroup) playerView.getParent()).removeView(playerView);
        fullScreenDialog.addContentView(playerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playerFullscreen = true;
        fullScreenDialog.show();
    }

    /**
     * Reverses fullScreen: the view goes back into frameLayout, and then the dialog is dismissed.
     */
    private void closeFullscreenDialog() {
        ((ViewGroup) playerView.getParent()).removeView(playerView);
        frameLayout.addView(playerView);
        playerFullscreen = false;
        fullScreenDialog.dismiss();
    }

}
