/*
 * Main activity: lists the channels, chooses a player implementation, and routes clicks, D-pad
 * keys and lifecycle events to that player. Settings live in the activity's private preferences
 * and are applied by ZagruzitNastroyki. Its lowPlayer value decides in onCreate which player is
 * built, so a new player choice takes effect on the next onCreate. videoPlayer and progressDialog
 * are static so the player classes can dismiss the dialog once a stream is ready. An interstitial
 * ad is shown after channel changes and full screen whenever one is loaded.
 */
package com.garsavan.tvitalia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class menu extends AppCompatActivity {

    AdView adView;
    private InterstitialAd mInterstitialAd;
    /**
     * Static, so it belongs to the class rather than one activity instance. Each onCreate replaces
     * it.
     */
    static VideoPlayer videoPlayer;
    private boolean itsNoch, appFullscreen, workInBackground;
    /**
     * ZagruzitNastroyki overwrites this initializer with a default of false, so with no saved
     * settings the ExoPlayer variant is built on Jelly Bean and later.
     */
    private boolean lowPlayer = true;
    ListView listView;
    String[] names, urls, images;
    ConstraintLayout menuActivity;
    /**
     * Shown while a channel loads and dismissed by the player classes once playback is ready.
     */
    static ProgressDialog progressDialog;


    @SuppressLint("CutPasteId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        listView = findViewById(R.id.listView);
        menuActivity = findViewById(R.id.menuActivity);
        adView = findViewById(R.id.adView);
        // The banner becomes visible only after an ad has loaded.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        // Must run after menuActivity is found, because it sets that layout's background, and
        // before the player is chosen, because it sets lowPlayer.
        ZagruzitNastroyki();
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.wait);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        // Below Jelly Bean only the MediaPlayer variant is built, whatever lowPlayer holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (!lowPlayer)
                videoPlayer =
                        new TVExoPlayer(this, findViewById(R.id.exoView),
                                findViewById(R.id.btnPlayPause),
                                findViewById(R.id.openPlayer),
                                findViewById(R.id.nameKanal),
                                progressDialog);
            else
                videoPlayer =
                        new TVMediaPlayer(this, findViewById(R.id.surfaceView),
                                findViewById(R.id.btnPlayPause),
                                findViewById(R.id.openPlayer),
                                findViewById(R.id.nameKanal),
                                progressDialog);
        } else {
            videoPlayer = new TVMediaPlayer(this, findViewById(R.id.surfaceView),
                    findViewById(R.id.btnPlayPause),
                    findViewById(R.id.openPlayer),
                    findViewById(R.id.nameKanal),
                    progressDialog);
        }
        // Needs videoPlayer to exist already, since it passes the channel arrays to it.
        RefreshListView();
        // Keeps the screen on while this activity's window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progressDialog.dismiss();
    }

    static String getUserAgentMobile() {
        String device = Build.MODEL;
        // Keeps only a leading major.minor pair when there is one. A release of 8.1.0 becomes 8.1,
        // while 9 has no dot, is left as is and parses to 9.0, giving Android 9.0.
        double andr = Double.parseDouble(Build.VERSION.RELEASE.replaceAll("(\\d+[.]\\d+)(.*)", "$1"));
        String mozillaVersion = "Mozilla/5.0";
        String androidVersion = "Android " + andr;
        String chromeVersion = "Chrome/71.0.3578.99";
        String mobileVersion = "Mobile";
        String safariVersion = "Safari/537.36";
        String appleWebKit = "AppleWebKit/537.36 (KHTML, like Gecko) ";
        // Assembled as a mobile Chrome user agent with the real device model and build. The
        // ExoPlayer data source and Parsing both send it.
        String pdaMobile = mozillaVersion + " (Linux; " + androidVersion + "; " + device + " Build/" + Build.VERSION.INCREMENTAL + ") " + appleWebKit + chromeVersion + " " + mobileVersion + " " + safariVersion;
        return pdaMobile;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // D-pad right / left switch channels
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            videoPlayer.next();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            videoPlayer.prev();
        }

        // Returning the super result leaves every other key to the default handling.
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player when the activity is destroyed.
        videoPlayer.destroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback keeps running in the background only when the workInBackground setting is on.
        if (videoPlayer != null && !workInBackground) {
            videoPlayer.pause();
        }
    }

    public void ClickPrev(View view) {
        videoPlayer.prev();
        if (mInterstitialAd.isLoaded())
            mInterstitialAd.show();

    }

    public void ClickNext(View view) {
        videoPlayer.next();
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    public void ClickPlayPause(View view) {
        videoPlayer.playPause();
    }

    public void ClickFullScreen(View view) {
        videoPlayer.fullScreen();
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * The fourth option, lowPlayer, appears only from Jelly Bean on, the same levels where
     * onCreate can choose between players.
     */
    public void ClickOptions(View v) {
        String[] listitems;
        boolean[] checkedItems;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            checkedItems = new boolean[]{itsNoch, appFullscreen, workInBackground, lowPlayer};
            listitems = new String[]{getString(R.string.night), getString(R.string.appfull),
                    getString(R.string.workInBackground), getString(R.string.lowPlayer)};
        } else {
            checkedItems = new boolean[]{itsNoch, appFullscreen, workInBackground};
            listitems = new String[]{getString(R.string.night), getString(R.string.appfull),
                    getString(R.string.workInBackground)};
        }
        // checkedItems starts from the current settings and the multi-choice listener changes it
        // in place. Save copies it into the fields, and cancel drops it.
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings)
                .setPositiveButton(R.string.save,
                        (dialog, which) -> {
                            itsNoch = checkedItems[0];
                            appFullscreen = checkedItems[1];
                            workInBackground = checkedItems[2];
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                // Index 3 exists only in the Jelly Bean array, hence the same
                                // check here.
                                lowPlayer = checkedItems[3];
                            }
                            // Saving reloads the settings, which applies the night background and
                            // full-screen flag at once.
                            SohranitNastroyki();
                        })
                .setNegativeButton(R.string.cancel,
                        (dialog, which) -> {
                        })
                .setMultiChoiceItems(listitems, checkedItems, (dialog, which, isChecked) -> checkedItems[which] = isChecked)
                .show();
    }

    void RefreshListView() {
        // The three arrays come back in matching order. names and urls go to both the player and
        // the adapter.
        chBelarus chbl = new chBelarus();
        names = chbl.names();
        urls = chbl.urls();
        images = chbl.images();
        videoPlayer.setStringsArray(names, urls);
        listView.setAdapter(new listAdapter(this, names, urls, images));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The dialog stays up until the player reports ready or prepared, or the MediaPlayer
            // setup fails.
            progressDialog.show();
            TextView positionText = view.findViewById(R.id.itemPosition);
            String urlNumberStr = positionText.getText().toString();
            // The row's position text, written by listAdapter, gives the channel index: the third
            // row reads 2.
            int pos = Integer.parseInt(urlNumberStr);
            videoPlayer.setCurrentKanal(pos);
            videoPlayer.play();
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
        });
        listView.invalidateViews();
    }

    public void SohranitNastroyki() {
        // getPreferences uses a preferences file private to this activity.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("itsNoch", this.itsNoch);
        ed.putBoolean("appFullscreen", this.appFullscreen);
        ed.putBoolean("workInBackground", this.workInBackground);
        ed.putBoolean("lowPlayer", this.lowPlayer);
        // apply updates the in-memory values at once, so the reload just below already reads the
        // new settings.
        ed.apply();
        ZagruzitNastroyki();
    }

    public void ZagruzitNastroyki() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        this.itsNoch = sp.getBoolean("itsNoch", false);
        this.appFullscreen = sp.getBoolean("appFullscreen", false);
        this.workInBackground = sp.getBoolean("workInBackground", false);
        this.lowPlayer = sp.getBoolean("lowPlayer", false);
        if (this.itsNoch) {
            this.menuActivity.setBackgroundResource(R.color.colorBlack);
        } else this.menuActivity.setBackgroundResource(R.color.colorWhite);
        if (this.appFullscreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // setFlags changes only the bits in the mask, and the mask is FLAG_FULLSCREEN, so this
            // clears full screen without setting the force-not-fullscreen bit.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }


    /**
     * Fetches the first URL on a background thread with the mobile user agent, following redirects
     * and accepting any content type, and logs the final URL reached. IO failures are logged, and
     * the result is always null.
     */
    public static class Parsing extends AsyncTask<String, Integer, Document> {

        @Override
        protected Document doInBackground(String... urls) {
            try {
                Connection.Response response = Jsoup.connect(urls[0])
                        .followRedirects(true).userAgent(getUserAgentMobile()).ignoreContentType(true).execute();

                String docNeed = response.url().toExternalForm();
                Log.e("ParsingLocationLocation", docNeed);
            } catch (IOException e) {
                Log.e("ParsingLocationError", e.toString());
            }
            return null;
        }
    }
}
