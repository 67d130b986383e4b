/*
 * Robolectric tests of the favourites tab of the main screen, run against a local index server
 * stub. They cover a favourite saved from the details screen that is then listed and opened, a
 * restore by sync from the server for a device identity, a sync that finishes after the activity
 * is destroyed, and a sync with no device identity. Each test points the app at the stub's address
 * first, then opens the main activity and moves its pager to the third page.
 */
package com.qualevik.p2psearcher;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.qualevik.p2psearcher.fragments.FavoritesFragment;
import com.qualevik.stubs.Device;
import com.qualevik.stubs.IndexServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {
    /**
     * The hash that item 1005's favourite is stored under, needed to delete that row locally in
     * the sync test.
     */
    private static final String HASH_1005 = "E3481704B976C48F6A36CB57F2FF1208B4B49B06";

    @Before
    public void setUp() throws Exception {
        IndexServer server = Device.connect();
        // Saved before any screen opens, so the app's requests in each test reach the stub.
        Utils.saveServerAddr(RuntimeEnvironment.getApplication(), server.baseUrl());
    }

    private static MainActivity openTab() {
        MainActivity activity = Device.launch();
        ((ViewPager) activity.findViewById(R.id.center_container)).setCurrentItem(2, false);
        return activity;
    }

    /** The favourite button of the details screen. */
    private static TorrentInfo addFavourite(long id) {
        TorrentInfo details = Screens.details(id, null);
        details.findViewById(R.id.add_favorite).performClick();
        // The save is awaited by polling until the button turns disabled, which marks the
        // favourite as stored.
        Device.waitFor(() -> !details.findViewById(R.id.add_favorite).isEnabled());
        return details;
    }

    @Test
    public void savedFavouriteIsListedAndOpensItsDetailsFromFav() {
        addFavourite(1003);
        MainActivity activity = openTab();
        ListView favs = activity.findViewById(R.id.favorites_list);
        // fav_tip is hidden once the list has a favourite.
        assertEquals(View.GONE, activity.findViewById(R.id.fav_tip).getVisibility());
        assertEquals(1, favs.getAdapter().getCount());
        assertEquals("Tears of Steel [OpenFilm] 1080p", ((Map<?, ?>) favs.getAdapter().getItem(0)).get("title"));

        // A real row view is passed so the list's click listener runs as it would for a tap.
        favs.performItemClick(favs.getAdapter().getView(0, null, favs), 0, 0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(TorrentInfo.class.getName(), details.getComponent().getClassName());
        // The details screen gets the numeric id as hash_id and the marker fav as from.
        assertEquals(1003, details.getLongExtra("hash_id", 0));
        assertEquals("fav", details.getStringExtra("from"));
    }

    @Test
    public void syncBringsBackWhatThisDeviceSavedOnTheServer() {
        // Sync needs a device identity; without one the tab refuses, as the last test shows.
        Device.giveIdentity("device-sync");
        TorrentInfo details = addFavourite(1005);
        // Lost locally, as after a reinstall: the server still has it for this device.
        Utils.delFav(details, HASH_1005, null);

        MainActivity activity = openTab();
        // With the local row gone, the tip shows until the sync refills the list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fav_tip).getVisibility());
        Screens.fragment(activity, FavoritesFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
        ListView favs = activity.findViewById(R.id.favorites_list);
        // Sync completes later, so the test polls until the server's copy is back in the list.
        Device.waitFor(() -> favs.getAdapter().getCount() == 1);
        assertEquals(activity.getString(R.string.sync_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Cosmos Laundromat [OpenFilm] 1080p", ((Map<?, ?>) favs.getAdapter().getItem(0)).get("title"));
    }

    @Test
    public void syncEndingAfterTheScreenClosesStillSaysItIsDone() {
        Device.giveIdentity("device-sync-closed");
        // Keeps the ActivityController so the test can destroy the screen while the sync is still
        // out.
        ActivityController<MainActivity> controller = Device.open();
        // The splash hiding marks the main screen as ready for the menu action.
        Device.waitFor(() -> controller.get().findViewById(R.id.splash).getVisibility() == View.GONE);
        Screens.fragment(controller.get(), FavoritesFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
        // Tears the activity down before the sync reply arrives, so the result toast must not
        // depend on the live screen.
        controller.pause().stop().destroy();
        Device.waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.sync_success)
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void syncWithoutDeviceIdSaysItCannot() {
        MainActivity activity = openTab();
        // No giveIdentity here, so the refusal toast is already the latest one and is checked
        // without waiting.
        Screens.fragment(activity, FavoritesFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
        assertEquals(activity.getString(R.string.cannot_fav_to_network), ShadowToast.getTextOfLatestToast());
    }
}
