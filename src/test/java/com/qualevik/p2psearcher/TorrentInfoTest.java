/*
 * Robolectric tests of the TorrentInfo details screen. setUp saves the shared IndexServer's base
 * URL as the server address, and Screens.details opens the screen with "hash_id" and "from" extras
 * and waits for its file list. Tests check the shown name, magnet link and files, and the copy,
 * open and share buttons. They also cover the fallback dialog when nothing can open the link, a
 * magnet link built from a hash, the server's error for an unknown id, and adding then removing a
 * favourite, which depends on "from" being "fav".
 */
package com.qualevik.p2psearcher;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.qualevik.stubs.Device;
import com.qualevik.stubs.IndexServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TorrentInfoTest {
    /**
     * Info hash of torrent 1002. It builds the expected magnet link and is the key for the
     * favourite checks.
     */
    private static final String SINTEL_HASH = "D70BD1C0DC7350003FB664199507D59FFCDA9549";
    private Application app;

    @Before
    public void setUp() throws Exception {
        IndexServer server = Device.connect();
        app = RuntimeEnvironment.getApplication();
        Utils.saveServerAddr(app, server.baseUrl());
    }

    private static String text(TorrentInfo activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsListFilesWithBannerAndCopyOpenOrShareTheLink() {
        // A null "from" opens the screen as from a search result, so the favourite button adds.
        TorrentInfo activity = Screens.details(1002, null);
        String link = "magnet:?xt=urn:btih:" + SINTEL_HASH;
        assertEquals("Sintel [OpenFilm] 1080p", text(activity, R.id.file_name));
        assertEquals(link, text(activity, R.id.file_magnet));
        ListView files = activity.findViewById(R.id.file_list);
        assertEquals(2, files.getAdapter().getCount());
        // Each file row is a map with "title", "size" and "img" keys.
        Map<?, ?> video = (Map<?, ?>) files.getAdapter().getItem(0);
        assertEquals("Sintel.1080p.mp4", video.get("title"));
        // Sizes are shown with two decimals and a unit letter.
        assertEquals("701.00 M", video.get("size"));
        assertEquals(R.drawable.video, video.get("img"));
        // The details screen puts one ad view in its container.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.adcontainer)).getChildCount());

        activity.findViewById(R.id.copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The open button starts ACTION_VIEW on the magnet link.
        activity.findViewById(R.id.go_xunlei).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());

        activity.findViewById(R.id.share_link).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the name, a newline, then the link.
        assertEquals("Sintel [OpenFilm] 1080p\n" + link, send.getStringExtra(Intent.EXTRA_TEXT));

        // With no app for the link, the "can't download" dialog shows instead.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.go_xunlei).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.can_not_download),
                ((TextView) dialog.findViewById(R.id.dlg_title)).getText().toString());
    }

    @Test
    public void magnetWithoutLinkGetsOneBuiltFromItsHash() {
        TorrentInfo activity = Screens.details(1004, null);
        assertEquals("Elephants Dream [OpenFilm] 1080p", text(activity, R.id.file_name));
        // Torrent 1004 has no stored link, so the shown one must be a magnet URI with 40 uppercase
        // hex digits.
        assertTrue(text(activity, R.id.file_magnet).matches("magnet:\\?xt=urn:btih:[0-9A-F]{40}"));
    }

    @Test
    public void unknownTorrentShowsTheServerError() {
        // No "hash_id" extra is given. The server's message shows that id 0 was requested.
        Intent intent = new Intent(app, TorrentInfo.class);
        TorrentInfo activity = Robolectric.buildActivity(TorrentInfo.class, intent).setup().get();
        Device.waitFor(() -> "No such torrent: 0".equals(ShadowToast.getTextOfLatestToast()));
        // With nothing loaded, the favourite button does nothing.
        activity.findViewById(R.id.add_favorite).performClick();
    }

    @Test
    public void favouriteIsAddedThenDeletedWhenOpenedFromFavourites() {
        // An ANDROID_ID gives the device an identity for recording favourites.
        Device.giveIdentity("device-torrent-info");
        TorrentInfo activity = Screens.details(1002, null);
        Button fav = activity.findViewById(R.id.add_favorite);
        fav.performClick();
        // The button text changes once the add completes, and the button is then disabled against
        // a second add.
        Device.waitFor(() -> app.getString(R.string.have_favorited).equals(fav.getText().toString()));
        assertFalse(fav.isEnabled());
        assertTrue(Utils.isFaved(app, SINTEL_HASH));

        // "fav" makes the same button delete instead of add.
        TorrentInfo fromFav = Screens.details(1002, "fav");
        Button del = fromFav.findViewById(R.id.add_favorite);
        assertEquals(app.getString(R.string.del_favorite), del.getText().toString());
        assertTrue(del.isEnabled());
        del.performClick();
        // After the delete, the button reads as cancelled and the hash is no longer a favourite.
        Device.waitFor(() -> app.getString(R.string.canceled).equals(del.getText().toString()));
        assertFalse(Utils.isFaved(app, SINTEL_HASH));
    }
}
