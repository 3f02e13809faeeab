/*
 * The device's part, for running the app under Robolectric as its host (not part of the app): launches
 * MainActivity as the launcher would, runs the services and the app's own activities that the app starts as the OS
 * would, lets time pass on the main looper while background work finishes, reads the texts on screen, taps views,
 * presses back and takes screenshots. Used by the start (AppHost) and by the tests.
 */
package com.melvarex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class Device
{
    public static final String ANDROID_ID = "0123456789abcdef";

    /** One running activity of the app, with the one that started it for a result. */
    private static class Screen
    {
        final ActivityController<? extends Activity> controller;
        final Screen caller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Screen caller, int requestCode)
        {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private final Application application;
    private final Deque<Screen> screens = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> outsideIntents = new ArrayList<>();
    private int startId;

    public Device()
    {
        application = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    /** Starts the launcher activity, as a tap on the app's icon does, and lets the screen settle. */
    public Activity launch()
    {
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        startActivity(launcher, null, -1);
        settle();
        return top();
    }

    public Activity top()
    {
        return screens.isEmpty() ? null : screens.peek().controller.get();
    }

    /** Intents the app sent outside itself (browser, share chooser, e-mail, store), oldest first. */
    public List<Intent> outsideIntents()
    {
        return outsideIntents;
    }

    public <T extends Service> T service(Class<T> serviceClass)
    {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    private void startActivity(Intent intent, Screen caller, int requestCode)
    {
        try
        {
            Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (caller != null)
            {
                // The caller is paused and stopped before the new activity is even created,
                // whereas on a device the caller is paused first and stopped only after the new
                // activity has been created, started and resumed.
                caller.controller.pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).create();
            // As the OS does, an activity that finishes in onCreate is not started.
            if (!controller.get().isFinishing())
            {
                controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            }
            screens.push(new Screen(controller, caller, requestCode));
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the intents the app started to the services, activities or the outside, as the OS does. */
    private boolean dispatchStarts()
    {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null)
        {
            any = true;
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null)
            {
                try
                {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                }
                catch (ClassNotFoundException e)
                {
                    throw new IllegalStateException(e);
                }
                services.put(name, controller);
            }
            // The start id here counts starts across all services together, while Android numbers
            // start requests per service; the flags are always 0, so a redelivered or retried
            // start is never signalled.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowOf(application).getNextStartedActivity()) != null)
        {
            any = true;
            Screen caller = screens.peek();
            int requestCode = -1;
            if (caller != null)
            {
                ShadowActivity.IntentForResult forResult = shadowOf(caller.controller.get()).getNextStartedActivityForResult();
                if (forResult != null)
                {
                    requestCode = forResult.requestCode;
                }
            }
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(application.getPackageName()))
            {
                startActivity(intent, caller, requestCode);
            }
            else
            {
                // Intents for other packages, and intents with no explicit component, are only
                // recorded and printed and never resolved, so no ActivityNotFoundException arises
                // as it would on a device with no matching app; an implicit intent for one of the
                // app's own activities also ends up here instead of opening it.
                outsideIntents.add(intent);
                System.out.println("[device] intent sent outside the app: " + describe(intent));
            }
        }
        Screen screen = screens.peek();
        if (screen != null && screen.controller.get().isFinishing())
        {
            any = true;
            Activity finished = screen.controller.get();
            int resultCode = shadowOf(finished).getResultCode();
            Intent data = shadowOf(finished).getResultIntent();
            if (ReflectionHelpers.<Boolean>getField(finished, "mResumed"))
            {
                screen.controller.pause().stop();
            }
            screen.controller.destroy();
            screens.pop();
            if (screen.caller != null)
            {
                Activity caller = screen.caller.controller.get();
                if (screen.requestCode >= 0)
                {
                    // onActivityResult reaches the caller while it is still stopped, before
                    // restart, whereas Android delivers it as the caller comes back, just before
                    // onResume.
                    ReflectionHelpers.callInstanceMethod(Activity.class, caller, "onActivityResult",
                            ReflectionHelpers.ClassParameter.from(int.class, screen.requestCode),
                            ReflectionHelpers.ClassParameter.from(int.class, resultCode),
                            ReflectionHelpers.ClassParameter.from(Intent.class, data));
                }
                screen.caller.controller.restart().start().resume();
            }
        }
        return any;
    }

    private static String describe(Intent intent)
    {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null)
        {
            text.append(' ').append(intent.getData());
        }
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (inner != null)
        {
            text.append(" [").append(describe(inner)).append(']');
        }
        if (intent.getExtras() != null)
        {
            for (String key : intent.getExtras().keySet())
            {
                if (!Intent.EXTRA_INTENT.equals(key))
                {
                    text.append(' ').append(key).append('=').append(intent.getExtras().get(key));
                }
            }
        }
        return text.toString();
    }

    /** Lets time pass, about 100 ms of the app's clock a step, until the screen and the background work rest. */
    public void settle()
    {
        settle(30000);
    }

    public void settle(long maxMillis)
    {
        long end = System.currentTimeMillis() + maxMillis;
        String last = null;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 8)
        {
            boolean started = dispatchStarts();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(15);
            boolean busy = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
            String now = String.join("\n", texts());
            quiet = (started || busy || !now.equals(last)) ? 0 : quiet + 1;
            last = now;
        }
    }

    /** Lets the app's clock run for the given time (timers, animations, countdowns). */
    public void wait(int millis)
    {
        for (int passed = 0; passed < millis; passed += 100)
        {
            dispatchStarts();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(5);
        }
        settle();
    }

    private static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /** The roots of the windows on screen, the top one last (activity, dialogs, popups). */
    public List<View> windows()
    {
        Object global = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "android.view.WindowManagerGlobal"), "getInstance");
        List<?> roots = ReflectionHelpers.getField(global, "mRoots");
        List<View> views = new ArrayList<>();
        for (Object root : roots)
        {
            View view = ReflectionHelpers.callInstanceMethod(root, "getView");
            if (view != null && view.isShown())
            {
                views.add(view);
            }
        }
        return views;
    }

    /** The texts shown, window by window, in drawing order. */
    public List<String> texts()
    {
        List<String> texts = new ArrayList<>();
        for (View window : windows())
        {
            collectTexts(window, texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts)
    {
        if (!view.isShown())
        {
            return;
        }
        if (view instanceof TextView)
        {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty())
            {
                texts.add(text);
            }
        }
        else if (view.getContentDescription() != null && view.isClickable())
        {
            texts.add("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Finds, top window first, a shown view whose text or content description is the given one. */
    public View find(String label)
    {
        List<View> windows = windows();
        for (int exact = 1; exact >= 0; exact--)
        {
            for (int i = windows.size() - 1; i >= 0; i--)
            {
                View found = find(windows.get(i), label.trim(), exact == 1);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View view, String label, boolean exact)
    {
        if (!view.isShown())
        {
            return null;
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--)
            {
                View found = find(group.getChildAt(i), label, exact);
                if (found != null)
                {
                    return found;
                }
            }
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        CharSequence description = view.getContentDescription();
        for (CharSequence candidate : new CharSequence[] {text, description})
        {
            if (candidate != null && (exact ? candidate.toString().trim().equalsIgnoreCase(label)
                    : candidate.toString().toLowerCase().contains(label.toLowerCase())))
            {
                return view;
            }
        }
        return null;
    }

    /** Taps the view labelled so (a row of a list is tapped as the list's item), then lets the screen settle. */
    public void tap(String label)
    {
        View view = find(label);
        if (view == null)
        {
            throw new IllegalArgumentException("nothing shown is labelled \"" + label + "\"; shown: " + texts());
        }
        tap(view);
    }

    public void tap(View view)
    {
        View row = view;
        ViewParent parent = view.getParent();
        while (parent instanceof View && !(parent instanceof AdapterView))
        {
            row = (View) parent;
            parent = parent.getParent();
        }
        View clickable = view;
        while (!clickable.isClickable() && clickable.getParent() instanceof View && clickable != row)
        {
            clickable = (View) clickable.getParent();
        }
        if (parent instanceof AdapterView && !clickable.isClickable())
        {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
        else
        {
            clickable.performClick();
        }
        settle();
    }

    /** Presses the back key on the top activity. */
    public void back()
    {
        // onBackPressed is called on the activity directly, so a dialog or popup on top does not
        // get the back key as it would on a device, and the activity's onKeyDown is skipped.
        top().onBackPressed();
        settle();
    }

    /** Draws the top window into a PNG file. */
    public File screenshot(File file)
    {
        List<View> windows = windows();
        if (windows.isEmpty())
        {
            return null;
        }
        View activityWindow = top().getWindow().getDecorView();
        int width = Math.max(1, activityWindow.getWidth());
        int height = Math.max(1, activityWindow.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows)
        {
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(window == activityWindow ? 0 : (width - window.getWidth()) / 2f,
                    window == activityWindow ? 0 : (height - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        catch (java.io.IOException e)
        {
            throw new IllegalStateException(e);
        }
        return file;
    }
}
