package com.melvarex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melvarex.billing.BillingManager;
import com.melvarex.commands.ReadIssueCommand;
import com.melvarex.commands.ReadIssueCommand.IssuePlayMode;
import com.melvarex.host.Device;
import com.melvarex.iledelareunion.DownloadService;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.Issue;
import com.melvarex.readerpdfproto.muPDF.DocumentReaderView;
import com.melvarex.readerpdfproto.view.ReaderPageLayout;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.WebserviceProxy;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the reader tests share: an issue of the stub server's catalogue downloaded through DownloadService and
 * installed by IssueSetUpHandler as the issue details do it, opened as ReadIssueCommand opens it from a screen of
 * the app, and the screens it starts for a result run as the OS runs them.
 */
public final class ReaderTestSupport
{
    /** The app's singletons, dropped before each test as a new process starts without them. */
    private static final String[][] SINGLETONS = {
            {"com.melvarex.utils.IssueAccessFacade", "downloadIssueManagerSharedInstance"},
            {"com.melvarex.utils.PreviewManager", "previewManager"},
            {"com.melvarex.utils.BookmarksManager", "bookmarksManager"},
            {"com.melvarex.utils.SecureDataHandler", "secureDataHandler"},
            {"com.melvarex.readerpdfproto.utils.ThumbnailManager", "instance"}};

    /** Holds the command while it runs: its update check keeps its callback only weakly. */
    private static ReadIssueCommand command;

    private ReaderTestSupport()
    {
    }

    /** Lets the app's clock run while its background work (downloads, renders) goes on. */
    public static void idle(int millis)
    {
        for (int passed = 0; passed < millis; passed += 50)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Idles until the condition holds, 30 s at most. */
    public static void idleUntil(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
        {
            idle(100);
        }
    }

    /**
     * The app's screen the reader is opened from (the billing manager bound to it, as the start does), with the
     * download service running and the given issue of the catalogue downloaded and installed.
     */
    public static Activity hostWithIssue(String contentId, AtomicReference<Issue> downloadedIssue) throws Exception
    {
        SCREENS.clear();
        for (String[] singleton : SINGLETONS)
        {
            ReflectionHelpers.setStaticField(Class.forName(singleton[0]), singleton[1], null);
        }
        new Device(); // gives the device its ANDROID_ID
        GenericMagDataHolder app = GenericMagDataHolder.getSharedInstance();
        Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Activity host = show(Robolectric.buildActivity(Activity.class));
        app.setBillingManager(new BillingManager(host));

        final AtomicReference<JSONObject> catalogue = new AtomicReference<>();
        WebserviceProxy.WebserviceProxyCallback callback = new WebserviceProxy.WebserviceProxyCallback()
        {
            @Override
            public void onJSONObjectReturned(int taskCode, boolean fromLocalFile, JSONObject json)
            {
                catalogue.set(json);
            }

            @Override
            public void onError(JSONObject errorJsonObject, int taskCode, int errorCode)
            {
            }
        };
        new WebserviceProxy.WebserviceProxyBuilder("https://backend.example/api/fetchContents")
                .withParameters(new HashMap<String, String>()).responseCallback(callback).build().callWebservice();
        idleUntil(() -> catalogue.get() != null);
        Issue issue = new Issue();
        JSONArray menus = catalogue.get().getJSONArray("menus");
        for (int i = 0; i < menus.length(); i++)
        {
            JSONArray contents = menus.getJSONObject(i).getJSONArray("contents");
            for (int j = 0; j < contents.length(); j++)
            {
                if (contents.getJSONObject(j).getString("contentId").equals(contentId))
                {
                    issue.fillObjectFromJSON(contents.getJSONObject(j));
                    app.currentlySelectedMenuAction = menus.getJSONObject(i).getString("id");
                }
            }
        }
        issue.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);
        if (issue.hasEnrichments)
        {
            issue.addPartToBeDownloaded(Issue.PartToDownload.ENRICHEMENT);
        }
        if (issue.hasReflow)
        {
            issue.addPartToBeDownloaded(Issue.PartToDownload.REFLOW);
        }
        IssueAccessFacade facade = IssueAccessFacade.getIssueAccessFacade();
        // The issue details listen to the download as the facade's callback.
        facade.setIssueAccessFacadeCallback(new IssueAccessFacade.IssueAccessFacadeCallback()
        {
            @Override
            public void reportDownloadProgress()
            {
            }

            @Override
            public void issueStartDownloading(Issue startedIssue)
            {
            }

            @Override
            public void issueDownloadError(Issue finishedIssue, DownloadService.DownloadStatus status)
            {
            }

            @Override
            public void issueHasBeenDownloaded(Issue issue)
            {
                downloadedIssue.set(issue);
            }
        });
        facade.addIssueToDownloadQueue(issue, IssueAccessFacade.DownloadPriority.NORMAL);
        idleUntil(() -> downloadedIssue.get() != null);
        // The scan of the device after the download found it installed.
        assertNotNull("issue " + contentId + " installed", app.getIssueFromLocalIssueMap(contentId));
        return host;
    }

    /** Runs ReadIssueCommand from the host and starts the reader it asks for (request 103) as the OS would. */
    public static MuPDFActivity open(Activity host, Issue issue, IssuePlayMode playMode)
    {
        command = new ReadIssueCommand(host);
        command.execute(issue, playMode, null);
        if (playMode == IssuePlayMode.PREVIEW)
        {
            // The first preview explains itself in a dialog, whose button starts the opening.
            idle(300);
            View validate = new Device().find(host.getString(R.string.validate_delition));
            if (validate != null)
            {
                validate.performClick();
            }
        }
        return (MuPDFActivity) startedForResult(host, 103);
    }

    /** The screens shown, by activity, as the OS runs them. */
    private static final Map<Activity, ActivityController<? extends Activity>> SCREENS = new HashMap<>();

    private static Activity show(ActivityController<? extends Activity> controller)
    {
        SCREENS.put(controller.setup().get(), controller);
        return controller.get();
    }

    /** Builds and shows the screen the given one started for a result, as the OS would. */
    public static Activity startedForResult(Activity from, int requestCode)
    {
        final ShadowActivity shadow = shadowOf(from);
        final AtomicReference<ShadowActivity.IntentForResult> started = new AtomicReference<>();
        idleUntil(() -> {
            if (started.get() == null)
            {
                started.set(shadow.getNextStartedActivityForResult());
            }
            return started.get() != null;
        });
        assertNotNull("a screen started for a result", started.get());
        assertEquals(requestCode, started.get().requestCode);
        try
        {
            SCREENS.get(from).pause().stop();
            Class<? extends Activity> screen = Class.forName(started.get().intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = show(Robolectric.buildActivity(screen, started.get().intent));
            idle(600);
            return activity;
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Closes a screen that finished itself and hands its result to the one that started it (request code given),
     * which comes back to the front, as the OS does.
     */
    public static void closed(Activity finished, Activity caller, int requestCode)
    {
        assertTrue("the screen finished", finished.isFinishing());
        SCREENS.remove(finished).pause().stop().destroy();
        ReflectionHelpers.callInstanceMethod(Activity.class, caller, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, shadowOf(finished).getResultCode()),
                ReflectionHelpers.ClassParameter.from(Intent.class, shadowOf(finished).getResultIntent()));
        SCREENS.get(caller).restart().start().resume();
        idle(600);
    }

    public static DocumentReaderView pages(MuPDFActivity reader)
    {
        return (DocumentReaderView) reader.getFragmentManager().findFragmentById(R.id.reader_fragment).getView();
    }

    /** The colour of the middle of the displayed page as rendered (the host's canvas does not paint). */
    public static int middleOfShownPage(MuPDFActivity reader)
    {
        View page = ((ReaderPageLayout) pages(reader).getDisplayedView()).getPageView();
        Bitmap rendered = ReflectionHelpers.getField(page, "mEntireBm");
        return rendered.getPixel(rendered.getWidth() / 2, rendered.getHeight() / 2);
    }

    /** A finger dragged across the view from x0 to x1 (a swipe), or a tap when they are equal. */
    public static void drag(View view, float x0, float x1)
    {
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int step = 1; step <= 5 && x0 != x1; step++)
        {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * step / 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x1, y, 0));
        idle(600);
    }

    /** Swipes the displayed page on to the next one. */
    public static void swipeToNextPage(View view)
    {
        drag(view, view.getWidth() * 0.8f, view.getWidth() * 0.1f);
    }
}
