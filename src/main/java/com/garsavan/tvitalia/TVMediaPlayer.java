/*
 * Plays the channel list through the platform MediaPlayer. Each play releases the old player, then
 * builds and asynchronously prepares a new one, and the prepared callback starts it. The
 * SurfaceView stays hidden during preparation and is shown afterwards. Its holder callback
 * attaches whichever player is current when a surface is created. Channel selection, wrap-around
 * and full-screen moves use the same index and view-parent rules as the ExoPlayer variant.
 */
package com.garsavan.tvitalia;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

public class TVMediaPlayer implements VideoPlayer {

    private String[] names;
    private String[] urls;
    private int currentKanal = 0;
    private boolean playerFullscreen = false;
    private Dialog fullScreenDialog;
    /**
     * Null until the first play and after destroy.
     */
    private MediaPlayer player;
    TextView nameKanal;
    Context context;
    private ImageButton playPause;
    private SurfaceView playerView;
    /**
     * Cached holder of playerView. play() adds and removes its surface callback here.
     */
    private SurfaceHolder surfaceHolder;
    private SurfaceHolder.Callback surfaceCallback;
    private FrameLayout frameLayout;


    @SuppressLint("SetTextI18n")
    @Override
    public void play() {
        try {
            destroy();
            // A fresh player for each play. destroy() just above has released the old one.
            player = new MediaPlayer();
            player.setLooping(false);
            // Each play replaces the previous play's callback. The callback reads the player field
            // when it runs, so it binds the surface to the current player.
            surfaceHolder.removeCallback(surfaceCallback);
            surfaceCallback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    player.setDisplay(holder);
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {

                }
            };
            surfaceHolder.addCallback(surfaceCallback);
            // A SurfaceView has a surface only while it is visible. Hiding it here and showing it
            // in the prepared listener makes surfaceCreated fire again, which attaches the new
            // player.
            playerView.setVisibility(View.INVISIBLE);
            // Setting the source can throw, for example with an IOException. The catch below then
            // closes the progress dialog.
            player.setDataSource(urls[currentKanal]);
            // Preparation runs asynchronously, so start waits for the prepared listener instead of
            // following this call.
            player.prepareAsync();
            // Returning false lets MediaPlayer go on to its completion handling after the error is
            // logged.
            player.setOnErrorListener((mediaPlayer, what, extra) -> {
                Log.e("ErrorListener", "error=" + what);
                return false;
            });

            player.setOnPreparedListener(mediaPlayer -> {
                // start is legal only after preparation, and this listener runs only then.
                player.start();
                playPause.setImageResource(android.R.drawable.ic_media_pause);
                playerView.setVisibility(View.VISIBLE);
                menu.progressDialog.dismiss();
            });
            // The player is still preparing here, so isPlaying is false and the play icon shows
            // until the prepared listener sets the pause icon.
            setImagePlayPause();
            nameKanal.setText(context.getString(R.string.currentChannel) + ": " + names[currentKanal]);
        } catch (Exception e) {
            menu.progressDialog.dismiss();
            Log.e("ErrorListener", e.toString());
        }
    }

    TVMediaPlayer(Context context, SurfaceView playerView, ImageButton playPause, FrameLayout frameLayout, TextView nameKanal, ProgressDialog dialog) {
        this.context = context;
        this.playerView = playerView;
        this.playPause = playPause;
        this.frameLayout = frameLayout;
        this.nameKanal = nameKanal;
        this.playerView.setVisibility(View.VISIBLE);
        // Read once here so the first play() has a holder to register its callback on.
        surfaceHolder = playerView.getHolder();
        fullScreenDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                if (playerFullscreen)
                    closeFullscreenDialog();
                super.onBackPressed();
            }
        };
    }

    @Override
    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void resume() {
        player.start();
    }

    @Override
    public void prev() {
        if (player != null) {
            // Wraps around: index 0 goes to urls.length - 1. Without a player the current index is
            // replayed.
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
            if (currentKanal + 1 < urls.length)
                currentKanal++;
            else
                currentKanal = 0;
        }
        play();
    }

    @Override
    public Integer getCurrentKanal() {
        return currentKanal;
    }

    @Override
    public void playPause() {
        if (player == null) {
            currentKanal = 0;
            play();
        } else {
            // Toggles on the actual playing state, then redraws the icon from that state.
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.start();
            }
            setImagePlayPause();
        }
    }

    @Override
    public void fullScreen() {
        // Refreshes the cached holder before the view is moved into the dialog.
        surfaceHolder = playerView.getHolder();
        ((ViewGroup) playerView.getParent()).removeView(playerView);
        fullScreenDialog.addContentView(playerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playerFullscreen = true;
        fullScreenDialog.show();
    }

    @Override
    public void setStringsArray(String[] names, String[] urls) {
        this.names = names;
        this.urls = urls;
    }

    @Override
    public void setImagePlayPause() {
        if (player.isPlaying())
            playPause.setImageResource(android.R.drawable.ic_media_pause);
        else
            playPause.setImageResource(android.R.drawable.ic_media_play);
    }

    @Override
    public void destroy() {
        if (player != null) {
            // reset(), unlike stop(), is allowed in every state, also while preparing or after an
            // error, so release() is always reached.
            player.reset();
            player.release();
            // Clearing the field makes later null checks and playPause treat the player as gone.
            player = null;
        }
    }

    @Override
    public void setCurrentKanal(int currentKanal) {
        this.currentKanal = currentKanal;
    }

    /**
     * Puts the view back into frameLayout and re-reads its holder before closing the dialog.
     */
    private void closeFullscreenDialog() {
        ((ViewGroup) playerView.getParent()).removeView(playerView);
        frameLayout.addView(playerView);
        surfaceHolder = playerView.getHolder();
        playerFullscreen = false;
        fullScreenDialog.dismiss();
    }

}
