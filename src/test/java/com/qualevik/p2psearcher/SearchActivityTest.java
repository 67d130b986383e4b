/*
 * Robolectric tests of SearchActivity against the shared IndexServer: paging, loyalty points, the
 * footer ad, error toasts, footer retry and the episode dialog. setUp saves the server's base URL
 * as init would, so the search screen can be opened without MainActivity. search() opens the
 * screen with "pre_key_word", which submits that keyword at once. rows() counts list items without
 * the footer. Tests make the server refuse "search_tr" to force failures, and tearDown lifts that
 * refusal because the server is shared with later tests.
 */
package com.qualevik.p2psearcher;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qualevik.p2psearcher.entity.Episodes;
import com.qualevik.p2psearcher.entity.Torrent;
import com.qualevik.stubs.Device;
import com.qualevik.stubs.IndexServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * Shared across tests. Any refusal set here must be undone in tearDown.
     */
    private IndexServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = Device.connect();
        // The application context is used for strings, preferences and the clipboard.
        app = RuntimeEnvironment.getApplication();
        // What init stores before the user can reach the search screen.
        Utils.saveServerAddr(app, server.baseUrl());
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so a refused search endpoint never leaks into the next
        // test.
        server.setRefused("search_tr", false);
    }

    /** Opens the search screen as a tip bubble does: the keyword is submitted at once. */
    private SearchActivity search(String keyword) {
        // The extra makes the activity submit the keyword on its own, so no typing is needed.
        Intent intent = new Intent(app, SearchActivity.class).putExtra("pre_key_word", keyword);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /**
     * The adapter count includes the footer, and Screens.rows subtracts it.
     */
    private static int rows(SearchActivity activity) {
        return Screens.rows(activity.findViewById(R.id.result_list));
    }

    private static String footer(SearchActivity activity) {
        return ((TextView) activity.findViewById(R.id.footer_text)).getText().toString();
    }

    @Test
    public void searchListsMatchesAddsLoyaltyAndPagesToTheEnd() {
        // Loyalty starts at 12, so the first page of the day should give 13 to 17.
        LoyaltyManager.setLoyalty(app, 12);
        SearchActivity activity = search("OpenFilm");
        // "OpenFilm" fills a first page of 20 rows.
        Device.waitFor(() -> rows(activity) == 20);
        assertEquals(app.getString(R.string.pull_to_load), footer(activity));
        float loyalty = LoyaltyManager.getLoyalty(app);
        assertTrue("first page of the day adds 1 to 5 points: " + loyalty, loyalty >= 13 && loyalty <= 17);
        ViewGroup adLayout = activity.findViewById(R.id.ad_layout);
        // The ad area stays hidden while more pages remain.
        assertEquals(View.GONE, adLayout.getVisibility());

        // Dragging past the footer loads the next page.
        Screens.scrollToFooter(activity.findViewById(R.id.result_list));
        // The second page adds 2 rows, 20 + 2 = 22, and it is the last one.
        Device.waitFor(() -> rows(activity) == 22);
        assertEquals(app.getString(R.string.no_more_data), footer(activity));
        // Once no more data remains, the ad area shows exactly one ad view.
        assertEquals(View.VISIBLE, adLayout.getVisibility());
        assertEquals(1, adLayout.getChildCount());
        // The second page of the day adds nothing.
        assertEquals(loyalty, LoyaltyManager.getLoyalty(app), 0f);

        ListView list = activity.findViewById(R.id.result_list);
        // Position 21 is the last data row. The footer follows it at 22.
        Torrent last = (Torrent) list.getItemAtPosition(21);
        assertTrue(last.getInfoName().contains("OpenFilm"));
        // After the scroll the footer is the last child, so the second-to-last child is row 21's
        // view.
        list.performItemClick(list.getChildAt(list.getChildCount() - 2), 21, 0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(TorrentInfo.class.getName(), details.getComponent().getClassName());
        // The details screen receives the torrent id as "hash_id".
        assertEquals(last.getId(), details.getLongExtra("hash_id", 0));
    }

    @Test
    public void emptyKeywordAndServerErrorEachGiveAToast() {
        SearchActivity activity = search("Sintel");
        // "Sintel" matches a single row.
        Device.waitFor(() -> rows(activity) == 1);

        // A keyword of only spaces counts as empty.
        activity.onQueryTextSubmit("  ");
        Device.waitFor(() -> app.getString(R.string.empty_keyword).equals(ShadowToast.getTextOfLatestToast()));

        // The server now refuses searches, and the toast carries its message text.
        server.setRefused("search_tr", true);
        activity.onQueryTextSubmit("Sintel");
        Device.waitFor(() -> "Service unavailable".equals(ShadowToast.getTextOfLatestToast()));
        // A failed new search leaves the list with no rows.
        assertEquals(0, rows(activity));
    }

    @Test
    public void failedLaterPageOffersRetryInTheFooter() {
        SearchActivity activity = search("OpenFilm");
        Device.waitFor(() -> rows(activity) == 20);
        // Refusing before the scroll makes the second page, not the first, fail.
        server.setRefused("search_tr", true);
        Screens.scrollToFooter(activity.findViewById(R.id.result_list));
        View retry = activity.findViewById(R.id.btn_retry);
        Device.waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.load_error), footer(activity));
        // The rows already shown stay when a later page fails.
        assertEquals(20, rows(activity));

        server.setRefused("search_tr", false);
        // Retry requests the same page again, now that the server accepts.
        retry.performClick();
        Device.waitFor(() -> rows(activity) == 22);
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void episodeNumberOpensItsTorrentsToOpenOrCopy() {
        SearchActivity activity = search("Star Garden");
        // The series first, then its three episode torrents.
        Device.waitFor(() -> rows(activity) == 4);
        ListView list = activity.findViewById(R.id.result_list);
        Episodes series = (Episodes) list.getItemAtPosition(0);
        // The torrent whose link the dialog for episode number 1 should open and copy.
        Torrent episode1 = series.getEpisodesItem().get(1).get(0);

        ViewGroup items = list.getChildAt(0).findViewById(R.id.episodes_item_list);
        assertEquals(3, items.getChildCount());
        TextView number = null;
        // Searches by the shown number instead of assuming which child holds "1".
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView tv = items.getChildAt(i).findViewById(R.id.ep_item_index);
            if ("1".equals(tv.getText().toString())) {
                number = tv;
            }
        }
        number.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("1", ((TextView) dialog.findViewById(R.id.episodes_item_index)).getText().toString());
        ListView torrents = dialog.findViewById(R.id.episodes_item_torrent_list);
        assertEquals(1, torrents.getAdapter().getCount());

        // The row is built from the adapter rather than taken from the dialog list's laid-out
        // children.
        torrents.performItemClick(torrents.getAdapter().getView(0, null, torrents), 0, 0);
        // The link is opened from the application context, so the application's shadow holds the
        // intent.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(episode1.getFullLink(), open.getDataString());

        View row = torrents.getAdapter().getView(0, null, torrents);
        // The long-click listener is called directly. true means it consumed the press.
        assertTrue(torrents.getOnItemLongClickListener().onItemLongClick(torrents, row, 0, 0));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(episode1.getFullLink(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copy_link_success), ShadowToast.getTextOfLatestToast());

        // The close prompt starts pulsing 3 s after the dialog shows.
        View prompt = dialog.findViewById(R.id.close_prompt);
        assertEquals(0f, prompt.getAlpha(), 0f);
        // waitFor moves the looper clock 100 ms per step, so the 3 s delay passes in looper time.
        Device.waitFor(() -> prompt.getAlpha() > 0f);
    }
}
