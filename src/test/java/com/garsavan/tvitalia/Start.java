/*
 * Shared setup for the other tests, plus a runnable smoke test. open starts the stream server,
 * registers each channel url with Robolectric's MediaPlayer, and builds menu through its full
 * start-up lifecycle. idleUntil and rows let tests wait for asynchronous work, such as Picasso
 * image loads, player preparation and list layout, before asserting.
 */
package com.garsavan.tvitalia;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import streams.StreamServer;

/**
 * The host's part: starts the stream stand-in, opens menu under Robolectric as the phone would and
 * prints what the screen shows. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static ActivityController<menu> open() throws Exception {
        // Only the first call starts the server, and later tests reuse it.
        StreamServer.start();
        // Registers Picasso's content provider so that Picasso is initialised before menu loads
        // the logos.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Robolectric's MediaPlayer plays only the data sources that it is told of.
        for (String url : new chBelarus().urls())
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 100));
        // Each url is registered above with a 60000 ms duration and a 100 ms preparation delay;
        // setup runs create, start, postCreate, resume and visible, so the screen is fully up on
        // return.
        return Robolectric.buildActivity(menu.class).setup();
    }

    /** Runs the main looper, with real time passing for background work, until done or 10 s. */
    static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms looper time plus a 10 ms real sleep, which gives a limit of
        // about ten seconds; the loop stops as soon as done holds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            // The real sleep gives threads outside the main looper, such as image loading and
            // playback, time to progress.
            Thread.sleep(10);
        }
        // The condition is checked once more so that one which became true in the last round still
        // counts; false means the ten seconds ran out.
        return done.getAsBoolean();
    }

    /** The channel list, once each of its rows is laid out. */
    static ListView rows(menu activity) throws InterruptedException {
        ListView listView = activity.findViewById(R.id.listView);
        // Rows exist only after layout has run; the result is ignored, so a list that never fills
        // returns after ten seconds with fewer children.
        idleUntil(() -> listView.getChildCount() == listView.getCount());
        return listView;
    }

    @Test
    public void start() throws Exception {
        ListView listView = rows(open().get());
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.itemPosition)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.itemName)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.itemUrl)).getText());
        }
        // Shows which player class was chosen under the saved settings.
        System.out.println("player: " + menu.videoPlayer.getClass().getSimpleName());
    }
}
