/*
 * Tests the category screen fragment after a full app launch. start() launches the device, closes
 * the interstitial and returns the fragment in the contents frame. The helpers re-read the
 * fragment and its view from the top activity on every call, so they follow fragment changes.
 * Tests assert on shown texts, the list's header and rows, the details and supplements panels,
 * banner links routed to the browser or to other fragments, the share chooser and the timing of
 * back presses. Two tests build widgets apart from the screen, a cover image view and a scroll
 * listener on a bare ListView, to check drawing and scroll snapping.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvarex.billing.IabHelper;
import com.melvarex.fcad.FCAdView;
import com.melvarex.host.Device;
import com.melvarex.iledelareunion.R;
import com.melvarex.views.ContentsListViewHeader;
import com.melvarex.views.ContentsOnScrollListener;
import com.melvarex.views.MagContentsView;
import com.melvarex.widget.AspectRatioImageView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The category screen (MagContentsScreenFragment) as the start opens it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class MagContentsScreenTest
{
    /**
     * JUnit makes a new instance for each test, so each test launches the app on a fresh device.
     */
    private final Device device = new Device();

    /**
     * Starts the app and closes the interstitial: the default menu entry, "À la une", is shown. The store gives issue
     * 1003's price, asked for at the start.
     */
    private MagContentsScreenFragment start()
    {
        // The price is set only for the launch and cleared after it, so a price shown later must
        // be the one fetched at the start.
        IabHelper.setSkuPrice("reunion.issue.1003", "2,99 €");
        device.launch();
        device.tap("Fermer");
        IabHelper.setSkuPrice("reunion.issue.1003", null);
        return contents();
    }

    private MagContentsScreenFragment contents()
    {
        // Looked up in the current top activity by container id, so the result is whichever
        // fragment the frame holds now.
        Fragment fragment = device.top().getFragmentManager().findFragmentById(R.id.contents_frame);
        assertTrue(String.valueOf(fragment), fragment instanceof MagContentsScreenFragment);
        return (MagContentsScreenFragment) fragment;
    }

    private MagContentsView view()
    {
        // The fragment's root view is cast to MagContentsView.
        return (MagContentsView) contents().getView();
    }

    private List<String> texts()
    {
        return device.texts();
    }

    @Test
    public void aCategoryShowsItsTitleTheALaUneHeaderAndEachCoversState()
    {
        start();
        MagContentsView view = view();
        // containsAll checks that the texts are present, not their order.
        assertTrue(texts().toString(), texts().containsAll(java.util.Arrays.asList("À la une", "Numéro découverte", "Gratuit", "Mars 2024")));

        // Four issues: the first is the large cover of the header, the others are in rows of two.
        ListView list = (ListView) view.findViewById(R.id.contents_list_view);
        // Exactly one header view, which holds the large cover.
        assertEquals(1, list.getHeaderViewsCount());
        // With the list at its top, child 0 is the header.
        ContentsListViewHeader header = (ContentsListViewHeader) list.getChildAt(0);
        assertNotNull(header.findViewById(R.id.cover_issue_view_xl));
        // Position 0 is the issue shown in the header.
        assertEquals("Numéro découverte", ((TextView) view.getIssueViewAtPosition(0).findViewById(R.id.cover_title_text_view)).getText());

        // A paid issue shows its price as the store gave it.
        View paid = view.getIssueViewAtPosition(1);
        assertEquals("Mars 2024", ((TextView) paid.findViewById(R.id.cover_title_text_view)).getText());
        // The price is shown exactly as the store's string.
        assertEquals("2,99 €", ((TextView) paid.findViewById(R.id.issue_state_text_view)).getText().toString());
    }

    @Test
    public void aCoverOpensItsDetailsAndBackReturnsToTheList()
    {
        start();
        device.tap("Mars 2024");
        MagContentsView view = view();
        // Index 1 of the view's screens is the details, and 0 is the list.
        assertEquals(1, view.getShowingViewIndex());
        // Not owned, no preview: the top button buys, there is no bottom button; the store and editor
        // subscriptions are offered.
        assertTrue(texts().toString(), texts().containsAll(java.util.Arrays.asList(
                "Retour", "Mars 2024", "Acheter 2,99 €", "S'ABONNER", "DÉJÀ ABONNÉ ?")));
        // With no preview, the bottom button is hidden rather than empty.
        assertEquals(View.GONE, view.findViewById(R.id.preview_button).getVisibility());

        // Back goes from the details to the list inside the same view, without leaving the screen.
        device.back();
        assertEquals(0, view.getShowingViewIndex());
        // The list's share button shows again.
        assertTrue(texts().contains("Partager"));
    }

    @Test
    public void theDetailsOfAnIssueWithASupplementOpenTheSupplementsPanel()
    {
        start();
        // Goes through the menu's Magazines entry to reach the issue that has a supplement.
        device.tap("Menu");
        device.tap("Magazines");
        device.tap("Mai 2024");
        // The badge shows the supplement count, next to its label.
        assertTrue(texts().toString(), texts().containsAll(java.util.Arrays.asList("+1", "supplément inclus")));

        // Tapping the badge opens the supplements panel.
        device.tap("+1");
        View panel = view().findViewById(R.id.supplements_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The issue is not owned, so the panel asks for a purchase to reach its supplements.
        assertTrue(texts().toString(), texts().containsAll(java.util.Arrays.asList(
                "1 supplément", "Hors-série randonnées", "Achetez le numéro pour accéder à ses suppléments.")));
    }

    @Test
    public void aCoverWiderThanTheCanvasAllowsIsScaledOnceAndNotSetAgainAtEachDraw()
    {
        start();
        // A 200 by 200 bitmap canvas, whose maximum bitmap width bounds the cover.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        AspectRatioImageView cover = new AspectRatioImageView(RuntimeEnvironment.getApplication(), null);
        // The image is 100 pixels wider than the canvas allows and 4 pixels high.
        cover.setImageBitmap(Bitmap.createBitmap(canvas.getMaximumBitmapWidth() + 100, 4, Bitmap.Config.ARGB_8888));
        // Measured and laid out at exactly 200 by 200, so draw works on a real size.
        cover.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        cover.layout(0, 0, cover.getMeasuredWidth(), cover.getMeasuredHeight());
        // The first draw replaces the image with one scaled to the canvas's maximum width.
        cover.draw(canvas);
        Drawable scaled = cover.getDrawable();
        assertEquals(canvas.getMaximumBitmapWidth(), scaled.getIntrinsicWidth());
        // Each new image would be set again from the next draw, and its invalidation draw again, without end.
        cover.draw(canvas);
        // A second draw must keep the same drawable object.
        assertSame(scaled, cover.getDrawable());
    }

    @Test
    public void anIdleScrollOnAnEmptyListLeavesTheNextScrollSnappingToAWholeRow()
    {
        start();
        // A plain activity hosts a bare ListView, apart from the app's screens.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        activity.setContentView(list);
        ContentsOnScrollListener listener = new ContentsOnScrollListener();
        // The idle state arrives while the list has no rows, which the later snap must survive.
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);

        // Forty rows, so the list overflows the screen and can scroll.
        String[] rows = new String[40];
        Arrays.fill(rows, "Mars 2024");
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        // Idling lays out the rows, so child 0 has a height.
        shadowOf(Looper.getMainLooper()).idle();
        // Scrolls by three quarters of a row's height.
        list.scrollListBy(list.getChildAt(0).getHeight() * 3 / 4);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Advances the clock 1 s so the snap scroll can finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The snap ends with row 1 first and its top at 0, a whole row and not part of one.
        assertEquals(1, list.getFirstVisiblePosition());
        assertEquals(0, list.getChildAt(0).getTop());
    }

    @Test
    public void theBannerShowsAndItsInAppLinkOpensTheMenuEntry()
    {
        MagContentsScreenFragment fragment = start();
        // The banner is visible and has loaded its ad object.
        FCAdView banner = (FCAdView) view().findViewById(R.id.banner_fcad);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertNotNull(banner.getFCAdObject());

        // A link to a page goes to the browser.
        fragment.onFCAdClick("https://adserver.example/page/printemps");
        device.settle();
        // The last intent sent outside the app is a VIEW carrying the link's address unchanged.
        Intent sent = device.outsideIntents().get(device.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("https://adserver.example/page/printemps", sent.getDataString());

        // A link to the shop's menu entry goes to the browser at the tap.
        fragment.onFCAdClick("http://page=openWebViewOutside:21&option=");
        device.settle();
        // The intent carries that menu entry's page address, not the link itself.
        assertEquals("https://publishing-server.example/page/shop", device.outsideIntents().get(device.outsideIntents().size() - 1).getDataString());

        // banner-1 links in the app to http://page=openLibrary&option=
        device.tap(banner);
        // Tapping the banner follows its own in-app link, so the frame now holds the library
        // fragment.
        Fragment shown = device.top().getFragmentManager().findFragmentById(R.id.contents_frame);
        assertTrue(String.valueOf(shown), shown instanceof LibraryScreenFragment);

        // Back on the category, a link to the site's menu entry opens it in the app.
        device.tap("Menu");
        device.tap("À la une");
        // contents() is fetched again because the frame's fragment changed after returning to the
        // entry.
        contents().onFCAdClick("http://page=openWebViewInside:20&option=");
        device.settle();
        shown = device.top().getFragmentManager().findFragmentById(R.id.contents_frame);
        // The inside-app link puts a web content fragment in the frame.
        assertTrue(String.valueOf(shown), shown instanceof WebContentScreenFragment);
    }

    @Test
    public void theShareButtonOpensTheChooserWithTheAppsTextAndLink()
    {
        start();
        device.tap("Partager");
        // The chooser is the last intent sent outside the app.
        Intent chooser = device.outsideIntents().get(device.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Partager avec", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the SEND intent that holds the subject and text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Découvrez l'application Île de la Réunion", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Je lis Île de la Réunion sur mon mobile : https://publishing-server.example/page/share",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backShowsTheToastAndOnlyASecondPressWithinTwoSecondsLeaves()
    {
        MagContentsScreenFragment fragment = start();
        // The first press stays in the app (a press that leaves would end the JVM: System.exit).
        device.back();
        // The first press shows the toast.
        assertEquals("Appuyez de nouveau sur retour pour quitter", ShadowToast.getTextOfLatestToast());
        // Called directly rather than through back. False means a second press now is not consumed
        // and leaves the app.
        assertFalse(fragment.onBackButtonPressedEventHandled());

        // After 2.1 s the two-second window has passed.
        device.wait(2100);
        // A press is consumed again, as a first press is.
        assertTrue(fragment.onBackButtonPressedEventHandled());
    }
}
