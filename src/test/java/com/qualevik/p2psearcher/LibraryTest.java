/*
 * Robolectric tests of helpers that need no main screen: the AuthCode cipher, local favourites in
 * the database, the Api's error replies, size formatting, file-type icons and level names, the
 * delayed BaseDialog, the self-hiding episode window, the two page transformers, the tips bubble
 * layout, and links in the help text followed through MovementCheck. Time moves only when idle
 * advances the main looper's clock, so the timing checks are exact. The two link tests run with
 * native graphics, so a tap placed by measured text position lands on the intended character.
 */
package com.qualevik.p2psearcher;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.content.Intent;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualevik.p2psearcher.api.Api;
import com.qualevik.p2psearcher.dialog.BaseDialog;
import com.qualevik.p2psearcher.entity.ErrorMsg;
import com.qualevik.p2psearcher.transformers.CubeTransformer;
import com.qualevik.p2psearcher.transformers.DepthPageTransformer;
import com.qualevik.p2psearcher.windows.EpisodesItemWindow;
import com.qualevik.stubs.Device;
import com.qualevik.stubs.IndexServer;
import com.qualevik.views.SearchTipsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Moves the main looper's clock forward by millis, running each posted task that falls due in
     * that span.
     */
    private static void idle(long millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void authCodeRoundTripsAndRejectsAWrongKeyOrATamperedText() {
        String text = "{\"key_word\":\"星际花园 Star Garden\"}";
        // An expiry of 0 makes a text that never expires.
        String encoded = AuthCode.encode(text, "trsearcher", 0);
        assertEquals(text, AuthCode.decode(encoded, "trsearcher", 0));
        // Each encoding has its own random key prefix.
        assertFalse(encoded.equals(AuthCode.encode(text, "trsearcher", 0)));
        // The base64 part carries no padding.
        assertFalse(encoded.contains("="));
        // A wrong key decrypts to other bytes, which fail the stamp parse or the md5 check, so
        // decode gives the empty string.
        assertEquals("", AuthCode.decode(encoded, "YOUR_AUTHCODE_KEY", 0));
        char[] tampered = encoded.toCharArray();
        // Index 10 lies past the 4-character prefix, in the base64 part; swapping that digit
        // changes the decrypted bytes, so the check fails.
        tampered[10] = tampered[10] == 'A' ? 'B' : 'A';
        assertEquals("", AuthCode.decode(new String(tampered), "trsearcher", 0));
        // A plain reply that was never encoded fails as base64 or fails the check, and also gives
        // the empty string.
        assertEquals("", AuthCode.decode("{\"error_code\":1}", "trsearcher", 0));
    }

    @Test
    public void favouritesAreSavedFoundListedAndDeletedLocally() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With no rows, getFavs gives null rather than an empty list.
        assertNull(Utils.getFavs(activity));
        Utils.saveFav(activity, "1001", "HASH1", "Big Buck Bunny", null);
        // The repeat save still leaves a single row, as the size check below shows.
        Utils.saveFav(activity, "1001", "HASH1", "Big Buck Bunny", null);
        assertTrue(Utils.isFaved(activity, "HASH1"));
        List<Map<String, Object>> favs = Utils.getFavs(activity);
        assertEquals(1, favs.size());
        // Each row comes back as a map keyed id, hash and title.
        assertEquals("1001", favs.get(0).get("id"));
        assertEquals("HASH1", favs.get(0).get("hash"));
        assertEquals("Big Buck Bunny", favs.get(0).get("title"));
        Utils.delFav(activity, "HASH1", null);
        assertFalse(Utils.isFaved(activity, "HASH1"));
        assertNull(Utils.getFavs(activity));
    }

    @Test
    public void apiReturnsTheReplyOrTheErrorJsonOfEachFailure() throws Exception {
        IndexServer server = Device.connect();
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The server list URL replies with the base address, which getString returns as the reply
        // body.
        assertEquals(server.baseUrl(), Api.getString(context, server.serverListUrl()));

        // Port 1 on loopback refuses the connection, and getString returns an error JSON instead
        // of throwing.
        ErrorMsg refused = ErrorMsg.getErrorMsg(Api.getString(context, "http://127.0.0.1:1/server.dat"));
        assertEquals(Api.CODE_HOST_CONNECT_REFUSED, refused.getErrorCode());
        assertEquals(context.getString(R.string.connect_refused), refused.getErrorMsg());

        // A reply that is not 200 counts as empty.
        ErrorMsg empty = ErrorMsg.getErrorMsg(Api.postString(context, server.baseUrl() + "/missing", null));
        // The missing path's error reply is parsed into the empty-data code and its message.
        assertEquals(Api.CODE_RECEIVE_EMPTY_DATA, empty.getErrorCode());
        assertEquals(context.getString(R.string.receive_empty_data), empty.getErrorMsg());
    }

    @Test
    public void fileSizesIconsAndLevelNames() {
        // Sizes under 1024 stay in bytes; larger ones divide by powers of 1024 with two decimals,
        // so 1536 gives 1.50 K.
        assertEquals("1023 B", Utils.getFileSizeFormatted(1023));
        assertEquals("1.00 K", Utils.getFileSizeFormatted(1024));
        assertEquals("1.50 K", Utils.getFileSizeFormatted(1536));
        assertEquals("1.00 M", Utils.getFileSizeFormatted(1024 * 1024));
        // One byte under 1 G stays in M: 1073741823 / 1048576 is about 1023.999, which rounds to
        // 1024.00.
        assertEquals("1024.00 M", Utils.getFileSizeFormatted(1024L * 1024 * 1024 - 1));
        assertEquals("1.00 G", Utils.getFileSizeFormatted(1024L * 1024 * 1024));

        android.content.Context context = RuntimeEnvironment.getApplication();
        // Matching ignores case and finds the type inside a longer text; unknown or null text
        // gives the unknown icon.
        assertEquals(R.drawable.video, Utils.getIconIdentifier(context, "MKV"));
        assertEquals(R.drawable.audio, Utils.getIconIdentifier(context, "mp3 audio"));
        assertEquals(R.drawable.unknown, Utils.getIconIdentifier(context, "xyz"));
        assertEquals(R.drawable.unknown, Utils.getIconIdentifier(context, null));

        // With no loyalty stored the value reads as 0 and gives the lowest level; 13 and 100 reach
        // the next two.
        assertEquals("Newcomer", Utils.getLvName(context));
        LoyaltyManager.setLoyalty(context, 13);
        assertEquals("Explorer", Utils.getLvName(context));
        LoyaltyManager.setLoyalty(context, 100);
        assertEquals("Master", Utils.getLvName(context));
    }

    @Test
    public void baseDialogShowsOnlyAfterTheDelayAndCloseCancelsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Subclassed here only to supply setDialogContent.
        BaseDialog dialog = new BaseDialog(activity, R.style.style_dialog) {
            @Override
            public void setDialogContent(String title) {
            }
        };
        dialog.setContentView(R.layout.wait_dialog);
        Dialog d = dialog.getDialog();
        // While the delay runs, the decor view stays GONE; it turns VISIBLE once 500 ms pass,
        // checked at 600.
        dialog.showDialogDelay(500);
        assertEquals(View.GONE, d.getWindow().getDecorView().getVisibility());
        idle(600);
        assertEquals(View.VISIBLE, d.getWindow().getDecorView().getVisibility());
        dialog.closeDialog();
        assertFalse(d.isShowing());

        dialog.showDialogDelay(500);
        // Closing before the delay ends cancels the pending show, so nothing appears at 600 ms.
        dialog.closeDialog();
        idle(600);
        assertFalse(d.isShowing());
    }

    @Test
    public void episodesItemWindowHidesItselfAfterTheDelay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = activity.findViewById(android.R.id.content);
        EpisodesItemWindow window = new EpisodesItemWindow(activity, R.layout.layout_label, anchor,
                200, 100, Gravity.CENTER, R.style.Animation, null);
        // Shown for 1000 ms: still up at 900, gone by 1100.
        window.show(1000);
        assertTrue(window.getWindow().isShowing());
        idle(900);
        assertTrue(window.getWindow().isShowing());
        idle(200);
        assertFalse(window.getWindow().isShowing());
    }

    @Test
    public void pageTransformersFollowThePosition() {
        View page = new View(RuntimeEnvironment.getApplication());
        // The page is given a 200 by 100 size, since the transformers' results follow its width
        // and height.
        page.layout(0, 0, 200, 100);
        page.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        DepthPageTransformer depth = new DepthPageTransformer();
        // At 0.5 the page is half faded, moved back by half of its 200 width to -100, and scaled
        // to 0.875.
        depth.transformPage(page, 0.5f);
        assertEquals(0.5f, page.getAlpha(), 0.001f);
        assertEquals(-100f, page.getTranslationX(), 0.001f);
        assertEquals(0.875f, page.getScaleX(), 0.001f);
        // At -0.5 the page keeps full alpha and scale and no offset.
        depth.transformPage(page, -0.5f);
        assertEquals(1f, page.getAlpha(), 0f);
        assertEquals(0f, page.getTranslationX(), 0f);
        assertEquals(1f, page.getScaleY(), 0f);
        // Past position 1 the page is fully transparent.
        depth.transformPage(page, 1.5f);
        assertEquals(0f, page.getAlpha(), 0f);

        CubeTransformer cube = new CubeTransformer();
        // At -0.5 the page turns -45 degrees about its right edge, pivot 200; at 0.5 it turns 45
        // about its left edge, pivot 0, with the vertical pivot at mid-height, 50.
        cube.transformPage(page, -0.5f);
        assertEquals(-45f, page.getRotationY(), 0.001f);
        assertEquals(200f, page.getPivotX(), 0f);
        cube.transformPage(page, 0.5f);
        assertEquals(45f, page.getRotationY(), 0.001f);
        assertEquals(0f, page.getPivotX(), 0f);
        assertEquals(50f, page.getPivotY(), 0f);
    }

    @Test
    public void searchTipsViewPutsItsFirstBubbleInTheCentre() {
        SearchTipsView tips = new SearchTipsView(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) {
            TextView bubble = new TextView(RuntimeEnvironment.getApplication());
            bubble.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
            tips.addView(bubble);
        }
        // Three 100 by 100 bubbles in a 400 by 600 view: the first is centred at (400 - 100) / 2 =
        // 150 and (600 - 100) / 2 = 250, and the second must sit somewhere else.
        tips.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        tips.layout(0, 0, 400, 600);
        View first = tips.getChildAt(0);
        assertEquals(150, first.getLeft());
        assertEquals(250, first.getTop());
        assertEquals(250, first.getRight());
        assertEquals(350, first.getBottom());
        assertTrue(tips.getChildAt(1).getLeft() != 150 || tips.getChildAt(1).getTop() != 250);
    }

    /** A finger tap on the character at offset. */
    private static void tap(TextView text, int offset) {
        // Only an ACTION_UP is sent; x lands 1 pixel into the character and y at its line's
        // middle, both offset by the padding.
        Layout layout = text.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 1;
        float y = text.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long t = SystemClock.uptimeMillis();
        text.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    // Taps land on text by its measured position, which needs real text measurement.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void helpShowsItsTextWithALinkThatCanBeFollowed() {
        // setup runs onCreate, so the help text and its movement method are in place.
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        TextView text = help.findViewById(R.id.help_text);
        assertTrue(text.getText().toString().startsWith("Tap a bubble"));
        Spanned spanned = (Spanned) text.getText();
        // The first URL span in the text is the link that the tap follows.
        URLSpan link = spanned.getSpans(0, spanned.length(), URLSpan.class)[0];
        // One character past the span start, so the tap lands inside the link rather than on its
        // edge.
        tap(text, spanned.getSpanStart(link) + 1);
        Intent market = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // A link that can be followed starts its VIEW intent as usual under MovementCheck.
        assertEquals("market://details?id=com.qualevik.p2psearcher", market.getDataString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void movementCheckTurnsAFailingLinkIntoAToast() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView text = new TextView(activity);
        SpannableString s = new SpannableString("broken link");
        // The span throws when clicked, like a link that cannot be followed.
        s.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                throw new IllegalStateException("cannot follow");
            }
        }, 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setText(s);
        text.setMovementMethod(new MovementCheck());
        activity.setContentView(text);
        // Lets the layout pass run, so the text has a Layout for tap to measure.
        idle(10);
        tap(text, 2);
        // MovementCheck catches the failure and shows linkmovement_error in a toast.
        assertEquals(activity.getString(R.string.linkmovement_error), ShadowToast.getTextOfLatestToast());
    }
}
