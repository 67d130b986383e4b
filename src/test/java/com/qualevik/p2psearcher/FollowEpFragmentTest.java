/*
 * Robolectric tests of the series tab, the second page of the main screen's pager, fed by the
 * index server stub. They cover paging with a footer that says whether more pages remain, the
 * three sort orders chosen from the toolbar spinner and kept in the infos preferences, folding of
 * long descriptions, the dialog that lists an episode's torrents, a double load-more that must
 * fetch no page twice, and a retry after a refused load. setUp connects the stub, each test opens
 * the tab itself, and tearDown lifts any refusal.
 */
package com.qualevik.p2psearcher;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.qualevik.p2psearcher.entity.Episodes;
import com.qualevik.p2psearcher.entity.Label;
import com.qualevik.p2psearcher.fragments.FollowEpFragment;
import com.qualevik.stubs.Device;
import com.qualevik.stubs.IndexServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Comparator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FollowEpFragmentTest {
    /**
     * Kept so a test can make the stub refuse the episodes request and tearDown can undo it.
     */
    private IndexServer server;
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        server = Device.connect();
    }

    private void openTab() {
        activity = Device.launch();
        ((ViewPager) activity.findViewById(R.id.center_container)).setCurrentItem(1, false);
        list = activity.findViewById(R.id.episodes_list);
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so a refusal cannot outlast the test that set it.
        server.setRefused("get_episodes_list_page", false);
    }

    private String footer() {
        // The footer is looked up under the list's parent, where it sits beside the list.
        return ((TextView) ((View) list.getParent()).findViewById(R.id.footer_text)).getText().toString();
    }

    /** The refresh item of the tab's menu. */
    private void refresh() {
        // Calls the fragment's menu handler directly with a fake item, as a toolbar tap would.
        Screens.fragment(activity, FollowEpFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
    }

    @Test
    public void seriesPageInEachOrderWithLabelsAndTheChoiceIsKept() {
        openTab();
        refresh();
        // The first page holds ten series.
        Device.waitFor(() -> Screens.rows(list) == 10);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spinner_nav).getVisibility());
        // Newest update first.
        assertEquals("Harbor Lights", ((Episodes) list.getItemAtPosition(0)).getEpisodesName());
        assertEquals("Green Valley", ((Episodes) list.getItemAtPosition(1)).getEpisodesName());
        // More pages remain, so the footer invites loading them.
        assertEquals(activity.getString(R.string.pull_to_load), footer());

        Screens.scrollToFooter(list);
        // The second page adds two rows, 12 in all, and the footer then says nothing more remains.
        Device.waitFor(() -> Screens.rows(list) == 12);
        assertEquals(activity.getString(R.string.no_more_data), footer());

        Spinner spinner = activity.findViewById(R.id.spinner_nav);
        // Selection 1 groups by weekday, and the rebuilt list puts a Label row above each group,
        // so row 0 becomes a label.
        spinner.setSelection(1, true);
        Device.waitFor(() -> list.getItemAtPosition(0) instanceof Label);
        // Waits for the list to fill past ten rows, the labels included.
        Device.waitFor(() -> Screens.rows(list) > 10);
        assertEquals("Mon", ((Label) list.getItemAtPosition(0)).getLabelText());
        assertEquals("Star Garden", ((Episodes) list.getItemAtPosition(1)).getEpisodesName());
        assertEquals("Apple Street", ((Episodes) list.getItemAtPosition(2)).getEpisodesName());
        assertEquals("Tue", ((Label) list.getItemAtPosition(3)).getLabelText());
        // The chosen order is stored as an int; the int default makes getData return an Integer,
        // so it equals 1.
        assertEquals(1, SharedPreferencesUtils.getData(activity, "infos", "ep_sorting_method", 0));

        spinner.setSelection(2, true);
        // Selection 2 groups under letter headings, with C ahead of G.
        Device.waitFor(() -> list.getItemAtPosition(0) instanceof Label
                && "C".equals(((Label) list.getItemAtPosition(0)).getLabelText()));
        assertEquals("Tea House", ((Episodes) list.getItemAtPosition(1)).getEpisodesName());
        assertEquals("G", ((Label) list.getItemAtPosition(2)).getLabelText());
        assertEquals(2, SharedPreferencesUtils.getData(activity, "infos", "ep_sorting_method", 0));
    }

    @Test
    public void longTextsFoldAndAnEpisodeNumberOpensItsTorrents() {
        openTab();
        refresh();
        Device.waitFor(() -> Screens.rows(list) == 10);
        Episodes first = (Episodes) list.getItemAtPosition(0);
        View cell = list.getChildAt(0);
        TextView desc = cell.findViewById(R.id.episodes_desc);
        // Until unfolded, a description shows its first 40 characters followed by an ellipsis.
        assertEquals(first.getEpisodesDesc().substring(0, 40) + "...", desc.getText().toString());
        // fold_controller toggles between the full text and the cut one.
        cell.findViewById(R.id.fold_controller).performClick();
        assertEquals(first.getEpisodesDesc(), desc.getText().toString());
        cell.findViewById(R.id.fold_controller).performClick();
        assertTrue(desc.getText().toString().endsWith("..."));

        ViewGroup items = cell.findViewById(R.id.episodes_item_list);
        TextView number = items.getChildAt(0).findViewById(R.id.ep_item_index);
        // Tapping an episode number opens a dialog for that episode.
        number.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(number.getText().toString(),
                ((TextView) dialog.findViewById(R.id.episodes_item_index)).getText().toString());
        ListView torrents = dialog.findViewById(R.id.episodes_item_torrent_list);
        // The dialog lists as many torrents as the episode's entry in the item map, keyed by its
        // number.
        assertEquals(first.getEpisodesItem().get(Integer.valueOf(number.getText().toString())).size(),
                torrents.getAdapter().getCount());
        dialog.dismiss();

        // The tab's search item opens the search screen.
        Screens.fragment(activity, FollowEpFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        assertEquals(SearchActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void secondLoadMoreBeforeTheFirstIsTakenUpFetchesNoPageTwice() {
        openTab();
        refresh();
        Device.waitFor(() -> Screens.rows(list) == 10);
        // The newest loader thread is this tab's: held, it takes up no request until let go.
        Looper loader = ShadowLooper.getAllLoopers().stream()
                .filter(l -> "get episodes thread".equals(l.getThread().getName()))
                .max(Comparator.comparingLong(l -> l.getThread().getId())).get();
        // Paused, the loader's looper keeps both requests queued, so the first cannot finish
        // before the second tap.
        shadowOf(loader).pause();
        // Two taps on the footer's retry, which runs the same load-more as a scroll to the footer.
        View more = ((View) list.getParent()).findViewById(R.id.btn_retry);
        more.performClick();
        // The second tap comes while the first load-more is still queued.
        more.performClick();
        shadowOf(loader).unPause();
        // Pausing again returns once the loader has handled all that was queued.
        shadowOf(loader).pause();
        shadowOf(loader).unPause();
        Device.waitFor(() -> Screens.rows(list) >= 12);
        // Exactly twelve rows: the second tap fetched no page again.
        assertEquals(12, Screens.rows(list));
    }

    @Test
    public void failedLoadOffersRetry() {
        // Refused before the tab opens, so the tab's first load fails.
        server.setRefused("get_episodes_list_page", true);
        openTab();
        // Looked up two levels above the list, where the tab's loading-state views are.
        View retry = ((View) list.getParent().getParent()).findViewById(R.id.retry);
        Device.waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(0, Screens.rows(list));
        // The loading-state area stays shown, holding the retry, while the list is empty.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.episodes_loading_state).getVisibility());

        server.setRefused("get_episodes_list_page", false);
        // With the refusal lifted, retry loads the first page of ten.
        retry.performClick();
        Device.waitFor(() -> Screens.rows(list) == 10);
    }
}
