/*
 * Robolectric tests that drive MainActivity as a user would: launch and init, the splash, tip
 * bubbles, drawer items, the back key, tab styling and the update dialog. Before each test, setUp
 * takes the shared IndexServer from Device.connect, which writes its server list URL into the
 * "infos" preferences. A test that needs another URL saves its own after that and before it opens
 * the activity. The app works on its own threads, so any check on the result of init or a download
 * goes through Device.waitFor. That call advances the main looper 100 ms at a time until the
 * condition holds. launchWithNewerVersion raises the server's version only for the duration of one
 * launch.
 */
package com.qualevik.p2psearcher;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.qualevik.p2psearcher.fragments.SearchFragment;
import com.qualevik.stubs.Device;
import com.qualevik.stubs.IndexServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shared index server. Tests that change its version put it back, so later tests see the
     * default again.
     */
    private IndexServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each launch starts with a working server list unless the test
        // overwrites "server_list" afterwards.
        server = Device.connect();
    }

    /**
     * Casts the view to TextView, so an id for any other kind of view throws ClassCastException.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void initHidesSplashAndShowsTabsAndEightTipBubbles() {
        MainActivity activity = Device.launch();

        // "1.0.0" is also the version name that launchWithNewerVersion restores on the server, so
        // a plain launch shows no update dialog.
        assertEquals("1.0.0", text(activity, R.id.version));
        // The tab strip keeps one child per pager page in a container. Child order follows the
        // page order checked below.
        ViewGroup tabs = ((PagerSlidingTabStrip) activity.findViewById(R.id.tabs)).getTabsContainer();
        assertEquals(3, tabs.getChildCount());
        assertEquals(activity.getString(R.string.search), ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals(activity.getString(R.string.follow_episodes), ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals(activity.getString(R.string.favorite), ((TextView) tabs.getChildAt(2)).getText().toString());
        // With no device id and no ANDROID_ID the user is told favourites stay local.
        assertEquals(activity.getString(R.string.no_devid), ShadowToast.getTextOfLatestToast());

        ViewGroup bubbles = activity.findViewById(R.id.search_tips);
        // The bubbles are added only after init fetches the tips on another thread, so the count
        // is polled rather than read once.
        Device.waitFor(() -> bubbles.getChildCount() == 8);
        // The ad source that init fetched is kept as a String.
        assertEquals("APPX", SharedPreferencesUtils.getData(activity, "infos", "ad_source", ""));

        // The floating button reshuffles the bubbles; a tap on one opens the search with its text.
        View first = bubbles.getChildAt(0);
        activity.findViewById(R.id.change_tips).performClick();
        // Child 0 must be a different view object, not just in another position. If the button
        // reordered or refilled the same views, this wait would time out.
        Device.waitFor(() -> bubbles.getChildCount() == 8 && bubbles.getChildAt(0) != first);
        // Any bubble works. Index 3 shows that the tapped bubble's own text, not the first one's,
        // becomes the "pre_key_word" extra.
        TextView bubble = (TextView) bubbles.getChildAt(3);
        bubble.performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(bubble.getText().toString(), search.getStringExtra("pre_key_word"));
    }

    @Test
    public void splashStaysForItsMinimumTimeWhenInitIsDoneSooner() throws Exception {
        // start() gives focus but does not wait for the splash to hide, unlike launch(), so the
        // splash timing can be observed.
        MainActivity activity = Device.start();
        ViewGroup bubbles = activity.findViewById(R.id.search_tips);
        // Runs what the app's threads post, without moving the clock past the splash timeout.
        for (int i = 0; i < 500 && bubbles.getChildCount() < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Flushes anything posted after the loop's last check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, bubbles.getChildCount());
        View splash = activity.findViewById(R.id.splash);
        // Init is done, yet the splash is still shown, because the looper clock has not moved and
        // the minimum time has not passed.
        assertEquals(View.VISIBLE, splash.getVisibility());
        // Moving the looper clock 2500 ms runs the delayed hide, so the minimum splash time is
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(View.GONE, splash.getVisibility());

        // The Search tab's search item opens the search screen.
        Screens.fragment(activity, SearchFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        assertEquals(SearchActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedInitShowsTheErrorAndRetryRunsItAgain() {
        // A closed port on this machine: the connection is refused.
        SharedPreferencesUtils.saveData(RuntimeEnvironment.getApplication(), "infos", "server_list",
                "http://127.0.0.1:1/server.dat");
        // open() keeps the controller, which recreate() needs below.
        ActivityController<MainActivity> controller = Device.open();
        View failed = controller.get().findViewById(R.id.splash).findViewById(R.id.retry);
        // Waits for the first instance to fail before recreating, so the failure shown later comes
        // from the recreated screen.
        Device.waitFor(() -> failed.getVisibility() == View.VISIBLE);
        // Turned, the phone makes the screen anew, and the fragment manager brings back its tabs.
        MainActivity activity = controller.recreate().windowFocusChanged(true).get();
        Button retry = activity.findViewById(R.id.splash).findViewById(R.id.retry);
        Device.waitFor(() -> retry.getVisibility() == View.VISIBLE);
        // A refused connection maps to the connect_refused text.
        assertEquals(activity.getString(R.string.connect_refused), text(activity, R.id.init_status));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());

        // Retry must see the working URL, so it is saved first. Passing the test shows that retry
        // reads "server_list" again.
        SharedPreferencesUtils.saveData(activity, "infos", "server_list", server.serverListUrl());
        retry.performClick();
        // The splash hiding means the second init run succeeded.
        Device.waitFor(() -> activity.findViewById(R.id.splash).getVisibility() == View.GONE);
    }

    @Test
    public void initLeftRunningWhenTheScreenCloses() throws Exception {
        // The server list comes from a socket of this test's, which answers once the screen is gone.
        try (ServerSocket serverList = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A blocked accept() or read fails after 10 s instead of hanging the test.
            serverList.setSoTimeout(10000);
            SharedPreferencesUtils.saveData(RuntimeEnvironment.getApplication(), "infos", "server_list",
                    "http://127.0.0.1:" + serverList.getLocalPort() + "/server.dat");
            ActivityController<MainActivity> controller = Device.open();
            // Blocks until the app's init requests the server list.
            try (Socket request = serverList.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream()));
                // An HTTP request head ends with an empty line. Reading up to it consumes the
                // whole request before the answer is sent.
                while (!in.readLine().isEmpty()) {
                    // the request's head
                }
                // The activity is paused, stopped and destroyed while its request is still
                // waiting, so the reply reaches an init whose screen is gone.
                controller.pause().stop().destroy();
                // An HTTP/1.0 reply with no headers. Its body, the index server's base URL, ends
                // when try-with-resources closes the socket.
                request.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + server.baseUrl()).getBytes());
            }
        }
        // Init goes on to its end: the tips are stored.
        Device.waitFor(() -> Utils.getTips(RuntimeEnvironment.getApplication()).length > 1);
    }

    @Test
    public void drawerItemsShareRateShowAboutAndOpenHelp() {
        MainActivity activity = Device.launch();
        NavigationView nav = activity.findViewById(R.id.nav_view);

        // Invokes the drawer item's handler directly, as a tap on it would.
        nav.getMenu().performIdentifierAction(R.id.menu_item_share, 0);
        // getNextStartedActivity removes the intent it returns, so each later call sees only the
        // intent from the next item's action.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.share_app_content), share.getStringExtra(Intent.EXTRA_TEXT));

        nav.getMenu().performIdentifierAction(R.id.menu_item_score, 0);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rating link names the app's package on the store scheme.
        assertEquals("market://details?id=com.qualevik.p2psearcher", rate.getDataString());

        nav.getMenu().performIdentifierAction(R.id.menu_item_about, 0);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertTrue(((TextView) about.findViewById(R.id.dlg_msg)).getText().toString().contains("1.0.0"));
        // Confirm must dismiss the about dialog.
        about.findViewById(R.id.dlg_confirm).performClick();
        assertFalse(about.isShowing());

        nav.getMenu().performIdentifierAction(R.id.menu_item_help, 0);
        assertEquals(Help.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstBackPromptsAndAKeyOnlyClosesTheOpenDrawer() {
        MainActivity activity = Device.launch();
        // The key is handed straight to onKeyDown. A first back press only shows the prompt and
        // does not close the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());

        // Clears the prompt toast, so the null check below catches only toasts shown after this
        // point.
        ShadowToast.reset();
        DrawerLayout drawer = activity.findViewById(R.id.drawer);
        // animate=false opens the drawer at once, so the back press meets an open drawer.
        drawer.openDrawer(GravityCompat.START, false);
        // true means the activity consumed the key.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The drawer slides shut as frames are drawn.
        Device.waitFor(() -> {
            // The looper alone does not draw frames. Calling computeScroll on each poll advances
            // the drawer's slide until it reports closed.
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        // The key only closed the drawer: no exit prompt.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectedTabIsDrawnAtFullAlphaInTheIconsColour() {
        MainActivity activity = Device.launch();
        ViewGroup tabs = ((PagerSlidingTabStrip) activity.findViewById(R.id.tabs)).getTabsContainer();
        int icons = ContextCompat.getColor(activity, R.color.icons);
        TextView search = (TextView) tabs.getChildAt(0);
        TextView episodes = (TextView) tabs.getChildAt(1);
        // The first tab is selected on launch and drawn at exactly full alpha. Unselected tabs use
        // 0.7.
        assertEquals(1f, search.getAlpha(), 0f);
        assertEquals(icons, search.getCurrentTextColor());
        assertEquals(0.7f, episodes.getAlpha(), 0.001f);

        ((ViewPager) activity.findViewById(R.id.center_container)).setCurrentItem(1, false);
        // Tab styling follows the page change, so the new alpha is polled.
        Device.waitFor(() -> episodes.getAlpha() == 1f);
        assertEquals(icons, episodes.getCurrentTextColor());
        assertEquals(0.7f, search.getAlpha(), 0.001f);
    }

    private Dialog launchWithNewerVersion() {
        // Version code 101 is above the 100 restored below, which makes init offer an update.
        server.setVersion(101, "1.0.1");
        try {
            Device.launch();
            // Waits for any dialog at all. The message check below confirms that it is the update
            // dialog.
            Device.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        } finally {
            // The server is shared, so the newer version is removed even if the wait times out.
            // Otherwise every later launch would show the dialog.
            server.setVersion(100, "1.0.0");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message names the new version, as given to setVersion.
        assertTrue(((TextView) dialog.findViewById(R.id.dlg_msg)).getText().toString().contains("1.0.1"));
        return dialog;
    }

    @Test
    public void updateConfirmDownloadsThePackageAndAsksToInstallIt() {
        // Mounted storage lets the download start. Without it the no_sdcard toast shows, as
        // updateWithoutStorageSaysSo checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Dialog dialog = launchWithNewerVersion();
        ProgressBar bar = dialog.findViewById(R.id.dlg_pro);
        dialog.findViewById(R.id.dlg_confirm).performClick();
        // Right after confirm, the progress area shows 0 and confirm is disabled, so a second tap
        // cannot start another download.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dlg_pro_layout).getVisibility());
        assertEquals(0, bar.getProgress());
        assertEquals("0", ((TextView) dialog.findViewById(R.id.dlg_pro_hint)).getText().toString());
        assertFalse(dialog.findViewById(R.id.dlg_confirm).isEnabled());

        // The dialog closes by itself when the download ends.
        Device.waitFor(() -> !dialog.isShowing());
        // The bar is only required to pass 90, not to reach 100.
        assertTrue(bar.getProgress() > 90);
        // The install intent is started from the application context, not the activity, so the
        // application's shadow is queried.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals("p2psearcher-update.apk", apk.getName());
        // The saved file must hold all 20480 bytes the server sends, so a cut-short download fails
        // here.
        assertEquals(20480, apk.length());
    }

    @Test
    public void updateCancelStopsTheDownload() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Dialog dialog = launchWithNewerVersion();
        dialog.findViewById(R.id.dlg_confirm).performClick();
        // Cancel is tapped while the download started by confirm is running.
        dialog.findViewById(R.id.dlg_cancel).performClick();
        assertFalse(dialog.isShowing());
        // The cancel toast comes after the download thread stops, so it is polled.
        Device.waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.download_cancel)
                .equals(ShadowToast.getTextOfLatestToast()));
        // No install intent may follow a cancelled download.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void updateWithoutStorageSaysSo() {
        // External storage is never set to mounted here, so confirm takes the no-storage path.
        Dialog dialog = launchWithNewerVersion();
        dialog.findViewById(R.id.dlg_confirm).performClick();
        Device.waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.no_sdcard)
                .equals(ShadowToast.getTextOfLatestToast()));
    }
}
