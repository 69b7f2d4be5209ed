/*
 * Robolectric tests of the menu screen. Each test opens a fresh menu through Start.open, which
 * also starts the local stream server, and then inspects the channel rows or drives the settings
 * dialog. The settings helper clicks the options button, ticks list items by position and presses
 * a dialog button. It then idles the main looper so the choice is applied before the asserts run.
 * The save and cancel tests open a second activity afterwards to check what carries over to the
 * next start.
 */
package com.garsavan.tvitalia;

import static android.os.Looper.getMainLooper;
import static com.garsavan.tvitalia.Start.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void startListsTheChannelsAndShowsTheBanner() throws Exception {
        menu activity = Start.open().get();
        ListView listView = Start.rows(activity);
        chBelarus channels = new chBelarus();
        // There is one laid-out row per channel, since rows waits until the list has laid out all
        // of them.
        assertEquals(channels.urls().length, listView.getChildCount());
        for (int i = 0; i < channels.urls().length; i++) {
            View row = listView.getChildAt(i);
            assertEquals(channels.names()[i], ((TextView) row.findViewById(R.id.itemName)).getText().toString());
            assertEquals(channels.urls()[i], ((TextView) row.findViewById(R.id.itemUrl)).getText().toString());
            // The position column shows the zero-based index, for example "0" for the first row.
            assertEquals(i + "", ((TextView) row.findViewById(R.id.itemPosition)).getText().toString());
        }
        ImageView logo = listView.getChildAt(0).findViewById(R.id.itemImage);
        // Row 0's logo loads asynchronously from the stream server, so the test waits up to ten
        // seconds for a drawable to appear.
        assertTrue(idleUntil(() -> logo.getDrawable() != null));
        ImageView launcher = listView.getChildAt(1).findViewById(R.id.itemImage);
        // Row 1 has no image url, so its drawable comes from the launcher mipmap resource.
        assertEquals(R.mipmap.ic_launcher, shadowOf(launcher.getDrawable()).getCreatedFromResId());
        // No playback was requested, so the loading dialog is not up after start.
        assertFalse(menu.progressDialog.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        // Keep-screen-on is checked as one bit within the window flags.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    /** Opens the settings dialog, ticks the given items and presses the given button. */
    static void settings(menu activity, int button, int... items) {
        // The dialog is the latest AlertDialog that Robolectric has recorded, so no other dialog
        // may be opened between this click and the lookup.
        activity.findViewById(R.id.btnOptions).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Clicking an entry of the dialog's list ticks that choice by its position, and a null
        // view is enough for this call.
        for (int item : items)
            dialog.getListView().performItemClick(null, item, 0);
        dialog.getButton(button).performClick();
        // Idling runs any work the button posted, so the settings are applied before the caller
        // asserts.
        shadowOf(getMainLooper()).idle();
    }

    private static int background(menu activity) {
        // The root layout's background must be a ColorDrawable, or this cast throws.
        return ((ColorDrawable) activity.findViewById(R.id.menuActivity).getBackground()).getColor();
    }

    private static boolean fullscreen(menu activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void saveAppliesTheSettingsAndTheNextStartReadsThem() throws Exception {
        menu activity = Start.open().get();
        assertEquals(Color.WHITE, background(activity));
        // Ticking items 0 and 1 and saving turns the background from white to black and sets
        // fullscreen, as the asserts below check.
        settings(activity, DialogInterface.BUTTON_POSITIVE, 0, 1);
        assertEquals(Color.BLACK, background(activity));
        assertTrue(fullscreen(activity));
        // A new activity instance reads the saved choices, which shows the settings outlive the
        // activity that saved them.
        menu next = Start.open().get();
        assertEquals(Color.BLACK, background(next));
        assertTrue(fullscreen(next));
    }

    @Test
    public void cancelChangesNothing() throws Exception {
        menu activity = Start.open().get();
        // These are the same ticks as in the save test, but the negative button discards them.
        settings(activity, DialogInterface.BUTTON_NEGATIVE, 0, 1);
        assertEquals(Color.WHITE, background(activity));
        assertFalse(fullscreen(activity));
        // Nothing was saved, so a fresh start is still white.
        assertEquals(Color.WHITE, background(Start.open().get()));
    }
}
