/*
 * Checks that each enrichment of issue 1003 appears at its zone and reacts to touches as a reader
 * would see it. Setup fakes media playback, downloads and opens the issue, and pauses the
 * Choreographer so frames advance only with the looper clock. settle then polls until the
 * displayed page and its first enrichment have a width. Helpers build touches at fractions of a
 * view's on-screen box and send them through the activity. Other helpers collect started intents
 * by short class name or by action, and run a started full-screen activity until its close button
 * finishes it. Views are found by tag in the displayed page's left enrichments layout.
 */
package com.melvarex.readerpdfproto.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.melvarex.host.Device;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.reader.MuPDFActivity;
import com.melvarex.reader.ReaderTestSupport;
import com.melvarex.readerpdfproto.muPDF.DocumentReaderView;
import com.melvarex.readerpdfproto.view.EnrichementsLayout;
import com.melvarex.readerpdfproto.view.ReaderPageLayout;
import com.melvarex.readerpdfproto.view.SlideshowView;
import com.melvarex.readerpdfproto.view.widget.PageIndicatorView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The enrichments of the stub server's PDF issue 1003, downloaded and installed as the app does it (ReaderTestSupport)
 * and opened from the library in MuPDFActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GenericMagDataHolder.class)
public class PdfEnrichmentsTest {

    /**
     * Set anew by openIssue for each test. device runs settle and gives the top activity; reader
     * receives the touches and records the activities it started.
     */
    private Device device;
    private MuPDFActivity reader;

    @Before
    public void openIssue() throws Exception {
        // The device plays any media file it is given (60 s long).
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        device = ReaderTestSupport.libraryWithIssue("1003");
        // Frames (animations) come with the clock, as on a device: an animation does not end at once.
        ShadowChoreographer.setPaused(true);
        reader = ReaderTestSupport.open(device, "Mars 2024");
        // Waits for the first page's enrichments before any test looks them up by tag.
        settle();
    }

    /** Lets the page be drawn (off the main thread) and its enrichments placed. */
    private static void settle() throws InterruptedException {
        // Up to 200 rounds, each of 50 ms looper time and 20 ms real sleep, about 10 s of looper
        // time in all. The loop stops as soon as a page is selected and its layout's first child
        // has a width. It never fails on a timeout; the tests' own asserts do. The final 500 ms
        // runs whatever is posted after the first child is placed.
        for (int i = 0; i < 200 && !(docView().getSelectedView() != null && layout().getChildCount() > 0
                && layout().getChildAt(0).getWidth() > 0); i++) {
            idle(50);
            Thread.sleep(20);
        }
        idle(500);
    }

    private static void idle(long millis) throws InterruptedException {
        // Moves the paused main looper's clock on, running due messages and frames. It then sleeps
        // 5 ms so background threads can post their work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(5);
    }

    // ---- the reader as a user sees and touches it ----

    private static DocumentReaderView docView() {
        // The view comes from the ReaderViewController singleton and not from the reader field,
        // which lets this helper be static.
        return (DocumentReaderView) ReaderViewController.getReaderViewControllerInstance().getView();
    }

    /** The enrichments layout of the displayed page. */
    private static EnrichementsLayout layout() {
        return ((ReaderPageLayout) docView().getSelectedView()).getLeftEnrichementsLayout();
    }

    private static View byTag(String id) {
        // Looks only in the displayed page's layout, so a view on any other page is not found.
        return layout().findViewWithTag(id);
    }

    /** Checks the view is shown and laid out on its zone (factors of the page's layout). */
    private static void assertInZone(View view, double x, double y, double width, double height) {
        assertEquals(View.VISIBLE, view.getVisibility());
        assertPlaced(view, x, y, width, height);
    }

    /**
     * Expected edges are fractions of the parent layout, rounded to whole pixels. For example, x
     * 0.1 on a 720-wide layout expects left 72, and width 0.8 expects 576. Unlike assertInZone it
     * ignores visibility, which lets the hidden mask be checked.
     */
    private static void assertPlaced(View view, double x, double y, double width, double height) {
        EnrichementsLayout layout = (EnrichementsLayout) view.getParent();
        assertEquals(Math.round(x * layout.getWidth()), view.getLeft());
        assertEquals(Math.round(y * layout.getHeight()), view.getTop());
        assertEquals(Math.round(width * layout.getWidth()), view.getWidth());
        assertEquals(Math.round(height * layout.getHeight()), view.getHeight());
    }

    /** The activities the reader started, by action or class name. */
    private Map<String, Intent> started() {
        // Drains the shadow's queue of started activities, so each call sees only intents started
        // since the one before. Explicit intents are keyed by class name with the package removed
        // by the regex; implicit ones are keyed by action. A second intent with the same key
        // replaces the first.
        Map<String, Intent> intents = new HashMap<>();
        Intent intent;
        while ((intent = shadowOf(reader).getNextStartedActivity()) != null) {
            intents.put(intent.getComponent() != null ? intent.getComponent().getClassName().replaceAll(".*\\.", "") : intent.getAction(), intent);
        }
        return intents;
    }

    /** Runs the full-screen activity of the intent, checks what it shows, then closes it back to the page. */
    private static Activity openAndClose(Intent intent) {
        Class<? extends Activity> type;
        try {
            // Loads the activity class from the intent's component name; a class that cannot be
            // found fails the test as an AssertionError.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // setup() takes the activity through creation and resume, so its views exist before they
        // are searched.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // The close button is searched for only among the direct children of the content view's
        // first child.
        Button close = child((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0), Button.class);
        assertEquals("Fermer", close.getText().toString());
        // A click on Fermer must finish the activity. The activity is returned so that callers can
        // inspect its views.
        close.performClick();
        assertTrue(activity.isFinishing());
        return activity;
    }

    /** Screen point at the given fractions of the view. */
    private static float[] at(View view, double fx, double fy) {
        // Screen coordinates are the view's top-left on screen plus the fraction of its size. For
        // example, a 400x300 view at (0, 200), at (0.5, 0.5), gives (200, 350).
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new float[] {(float) (location[0] + fx * view.getWidth()), (float) (location[1] + fy * view.getHeight())};
    }

    private void touch(int action, float[] point) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, point[0], point[1], 0);
        // Dispatching on the activity routes the event through the window and view tree, so it
        // reaches whatever lies at that point.
        reader.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Down and up 50 ms apart at the view's centre, then 400 ms of looper time for the reaction to
     * run.
     */
    private void tap(View view) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, at(view, 0.5, 0.5));
        idle(50);
        touch(MotionEvent.ACTION_UP, at(view, 0.5, 0.5));
        idle(400);
    }

    /**
     * The second down follows the first up after 100 ms, well within Android's default 300 ms
     * double-tap timeout.
     */
    private void doubleTap(View view) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, at(view, 0.5, 0.5));
        idle(50);
        touch(MotionEvent.ACTION_UP, at(view, 0.5, 0.5));
        idle(100);
        touch(MotionEvent.ACTION_DOWN, at(view, 0.5, 0.5));
        idle(50);
        touch(MotionEvent.ACTION_UP, at(view, 0.5, 0.5));
        idle(400);
    }

    /** A quick drag to the left over the view, at the given height. */
    private void swipeLeft(View view, double fy) throws InterruptedException {
        // Starts at 90% of the width, moves at about 70%, 50%, 30% and 10% with 10 ms between
        // moves, then lifts at 10%. The loop ends once fx drops below zero. The height fraction
        // lets the caller choose where on the view the swipe runs.
        touch(MotionEvent.ACTION_DOWN, at(view, 0.9, fy));
        for (double fx = 0.7; fx > 0; fx -= 0.2) {
            idle(10);
            touch(MotionEvent.ACTION_MOVE, at(view, fx, fy));
        }
        touch(MotionEvent.ACTION_UP, at(view, 0.1, fy));
        idle(500);
    }

    /**
     * Searches direct children only and returns the first match in order, or null when nothing
     * matches.
     */
    private static <T extends View> T child(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                return type.cast(group.getChildAt(i));
            }
        }
        return null;
    }

    @Test
    public void theButtonOfPageOneShowsTheMaskGoesToPageTwoAndOpensTheLinkAndTheEmail() throws Exception {
        View button = byTag("button-1");
        View mask = byTag("mask-1");
        // The button's zone as fractions of the page layout: at (0.1, 0.7), 0.2 wide and 0.08
        // high.
        assertInZone(button, 0.1, 0.7, 0.2, 0.08);
        // Shown only by the button.
        assertEquals(View.GONE, mask.getVisibility());
        // The hidden mask is already laid out at its zone, so the button's action changes only its
        // visibility.
        assertPlaced(mask, 0.5, 0.6, 0.3, 0.2);
        EnrichementsLayout pageOne = layout();

        tap(button);
        // The extra 1500 ms lets the mask animation and the page change run.
        idle(1500);
        // Activation brings the mask in and it stays (its exit animation, run by the touch-down,
        // does not hide it again); GoToPage 2 clears page 1 and shows page 2.
        assertEquals(View.VISIBLE, mask.getVisibility());
        assertEquals(1, docView().getDisplayedViewIndex());
        assertEquals(0, pageOne.getChildCount());
        assertNotNull(byTag("slideshow-1"));
        // The button also started a link as ACTION_VIEW and an email chooser wrapping an
        // ACTION_SEND. Neither names a component, so started() keys them by action.
        Map<String, Intent> started = started();
        assertEquals("https://publishing-server.example/page/lagon", started.get(Intent.ACTION_VIEW).getDataString());
        Intent email = started.get(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("redaction@publisher.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void turningThePageShowsTheSlideshowWithDotsAndLegendsTheWebPageAndTheWebMediaOfPageTwo() throws Exception {
        EnrichementsLayout pageOne = layout();
        swipeLeft(pageOne, 0.3);
        // settle waits for page two's enrichments before they are looked up.
        settle();
        assertEquals(1, docView().getDisplayedViewIndex());
        // The page-one layout captured before the swipe is emptied when the page turns.
        assertEquals(0, pageOne.getChildCount());

        View html = byTag("web-1");
        assertInZone(html, 0.1, 0.45, 0.8, 0.2);
        String page = shadowOf(child((ViewGroup) html, WebView.class)).getLastLoadedUrl();
        // The web enrichment loads the issue's local file under /1003/enrichements/, while the web
        // media loads the remote URL.
        assertTrue(page, page.startsWith("file:///") && page.endsWith("/1003/enrichements/page.html"));
        View media = byTag("webmedia-1");
        assertInZone(media, 0.1, 0.7, 0.8, 0.2);
        assertEquals("https://publishing-server.example/page/media", shadowOf(child((ViewGroup) media, WebView.class)).getLastLoadedUrl());

        SlideshowView slideshow = (SlideshowView) byTag("slideshow-1");
        assertInZone(slideshow, 0.1, 0.1, 0.8, 0.3);
        TextView legend = child(slideshow, TextView.class);
        PageIndicatorView dots = child(slideshow, PageIndicatorView.class);
        // Private fields of the indicator: pageCount matches the two slides, and selectedPosition
        // follows the slide on show.
        assertEquals(2, (int) ReflectionHelpers.getField(dots, "pageCount"));
        assertEquals("Le lagon", legend.getText().toString());
        assertEquals(0, (int) ReflectionHelpers.getField(dots, "selectedPosition"));
        // A swipe shows the second slide, the page stays.
        swipeLeft(slideshow, 0.5);
        assertEquals(1, docView().getDisplayedViewIndex());
        assertEquals("Le volcan", legend.getText().toString());
        assertEquals(1, (int) ReflectionHelpers.getField(dots, "selectedPosition"));
        // Then it slides by itself every 3 s, round to the first.
        idle(3500);
        assertEquals("Le lagon", legend.getText().toString());
        assertEquals(0, (int) ReflectionHelpers.getField(dots, "selectedPosition"));
    }

    @Test
    public void pageThreePlaysItsVideoAndItsAudio() throws Exception {
        // Two swipes, each followed by settle, reach index 2.
        swipeLeft(layout(), 0.3);
        settle();
        swipeLeft(layout(), 0.42);
        settle();
        assertEquals(2, docView().getDisplayedViewIndex());

        View video = byTag("video-1");
        assertInZone(video, 0.1, 0.1, 0.8, 0.4);
        ShadowVideoView player = shadowOf(child((ViewGroup) video, VideoView.class));
        assertTrue(player.getVideoPath().endsWith("/1003/enrichements/video.mp4"));
        // The video starts on its own when the page is shown, and the audio's private mediaPlayer
        // is already playing.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        View audio = byTag("audio-1");
        assertInZone(audio, 0.1, 0.6, 0.3, 0.1);
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(audio, "mediaPlayer")).isPlaying());
        // Its player (ShowPlayer) shows at a tap.
        tap(audio);
        assertTrue(((MediaController) ReflectionHelpers.getField(audio, "mediaController")).isShowing());
    }

    @Test
    public void aDoubleTapOpensTheSlideshowTheWebPageTheWebMediaAndTheVideoFullScreen() throws Exception {
        swipeLeft(layout(), 0.3);
        settle();
        doubleTap(byTag("slideshow-1"));
        // Each started() call drains the queue, so this lookup sees only the intent from this
        // double tap. The intent carries both slide entries and position 1.
        Intent diapo = started().get("FullScreenDiapoActivity");
        assertEquals(2, diapo.getStringArrayListExtra("diapo_slide_list_key").size());
        assertEquals(1, diapo.getIntExtra("diapo_position_key", -1));
        // openAndClose runs the full-screen activity; its SlideshowView is found under the content
        // view's first child.
        SlideshowView slideshow = child((ViewGroup) ((ViewGroup) openAndClose(diapo).findViewById(android.R.id.content)).getChildAt(0), SlideshowView.class);
        assertEquals("Le lagon", child(slideshow, TextView.class).getText().toString());

        doubleTap(byTag("web-1"));
        Intent html = started().get("FullScreenHTMLActivity");
        assertTrue(html.getStringExtra("url_link_key").endsWith("/1003/enrichements/page.html"));
        openAndClose(html);

        doubleTap(byTag("webmedia-1"));
        Intent media = started().get("FullScreenWebMediaActivity");
        assertEquals("https://publishing-server.example/page/media", media.getStringExtra("web_media_link_key"));
        openAndClose(media);

        // Turns on to page three, where the video is.
        swipeLeft(layout(), 0.42);
        settle();
        // The video has played 4.2 s when it is double tapped: full screen goes on from there.
        child((ViewGroup) byTag("video-1"), VideoView.class).seekTo(4200);
        doubleTap(byTag("video-1"));
        // The device opens it over the reader, which stops.
        device.settle();
        // This activity is read from device.top() and not from started(), because the device runs
        // it.
        Activity video = device.top();
        assertEquals("FullScreenFileVideoActivity", video.getClass().getSimpleName());
        assertEquals(4200, video.getIntent().getIntExtra("playback_position_key", -1));
        // While the full-screen video is on top, the reader's page holds no enrichments.
        assertEquals(0, layout().getChildCount());
        device.tap("Fermer");
        // Back on the page, its enrichments are placed again.
        assertSame(reader, device.top());
        settle();
        // Once back, the video is at the same zone as before it went full screen.
        assertInZone(byTag("video-1"), 0.1, 0.1, 0.8, 0.4);
    }
}
