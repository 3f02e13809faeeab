/*
 * Runs the app's full-screen main screen. onCreate sets up crash reporting, window flags,
 * orientation and push registration, then adds a headless startup fragment and a splash fragment
 * only on a fresh start; after a recreation the fragment manager restores them instead. Tablets
 * rotate freely, phones stay in portrait, and showing the splash pins whatever orientation the
 * screen has at that moment. Back presses go first to the main fragment, and activity results go
 * to a delegate that another object registers and that is held only weakly.
 */
package com.melvarex.iledelareunion;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.melvarex.controllers.MainFragment;
import com.melvarex.controllers.SplashScreenFragment;
import com.melvarex.controllers.StartupManager;
import com.melvarex.model.GenericConst;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;

public class MainActivity extends Activity
{
    /**
     * Set on every onCreate from the isTablet boolean resource and static so other classes can
     * read it; it stays false until the first activity is created.
     */
    public static boolean DEVICE_IS_A_TABLET = false;

    /**
     * Assigned in onCreate and reused by onBackPressed, so back handling depends on onCreate
     * having run.
     */
    private FragmentManager fragmentManager;
    private SplashScreenFragment splashScreenFragment;
    /**
     * Can still be null after onCreate; onBackPressed looks it up again by tag while it is
     * missing.
     */
    private MainFragment mainFragment;

    /**
     * Held weakly so the activity does not keep the delegate alive; the registering code must keep
     * its own strong reference, or get() returns null and results are dropped.
     */
    private WeakReference<HandleActivityResultDelegate> handleActivityResultDelegateWeakReference;

    public void setHandleActivityResultDelegate(HandleActivityResultDelegate handleActivityResultDelegate)
    {
        this.handleActivityResultDelegateWeakReference = new WeakReference<>(handleActivityResultDelegate);
    }

    public interface HandleActivityResultDelegate
    {
        void handleActivityResult(int requestCode, int responseCode, Intent intent);
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Crash reporting starts only when the build_type string is anything other than DEBUG, and
        // each report then carries that value under ENVIRONMENT.
        String BUILD_TYPE = getResources().getString(R.string.build_type);
        if (!BUILD_TYPE.equals("DEBUG")) {
            Fabric.with(this, new Crashlytics());

            Crashlytics.setString("ENVIRONMENT",BUILD_TYPE);
        }

        // The no-title feature must be requested before setContentView below; Android throws if
        // the order is reversed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Tablets may follow the sensor, while phones are held in portrait whatever the device's
        // position.
        if (getResources().getBoolean(R.bool.isTablet))
        {
            DEVICE_IS_A_TABLET = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            DEVICE_IS_A_TABLET = false;
        }

        // Sends the current push token, when one already exists, on every creation of the
        // activity.
        PushInstanceIDService.registerToken();
        setContentView(R.layout.activity_main);
        // Turns off persistent HTTP connections for the whole process, not only for this activity.
        System.setProperty("http.keepAlive", "false");
        getWindow().setFormat(PixelFormat.RGBA_8888);

        fragmentManager = getFragmentManager();
        StartupManager startupManager = (StartupManager)fragmentManager.findFragmentByTag("sartup_manager");
        // The startup fragment has no view, so it is added without a container; when
        // savedInstanceState is non-null the fragment manager restores the existing one instead of
        // a new one being added.
        if(startupManager == null && savedInstanceState == null)
        {
            startupManager = new StartupManager();
            fragmentManager.beginTransaction().add(startupManager, "sartup_manager").commitAllowingStateLoss();
        }

        mainFragment = (MainFragment) fragmentManager.findFragmentByTag(GenericConst.MAIN_SCREEN_FRAGMENT_TAG);
        // The splash is shown only on a fresh start with no main fragment, and the tag lookup
        // keeps a second splash from being added.
        if(mainFragment == null && savedInstanceState == null){
            splashScreenFragment = (SplashScreenFragment) fragmentManager.findFragmentByTag(GenericConst.SPLASH_SCREEN_FRAGMENT_TAG);
            if(splashScreenFragment == null){
                splashScreenFragment = new SplashScreenFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.main_frame, splashScreenFragment, GenericConst.SPLASH_SCREEN_FRAGMENT_TAG).commitAllowingStateLoss();
                lockScreenRotation();
            }
        }
    }

    /**
     * Pins the screen to the orientation it has now. Example: a tablet held in landscape gets
     * LANDSCAPE, a phone in landscape is forced to PORTRAIT, and in an undefined orientation only
     * phones are set to portrait, while tablets keep the UNSPECIFIED mode set in onCreate.
     */
    private void lockScreenRotation()
    {
        int orientation = getResources().getConfiguration().orientation;

        switch (orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
            {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            break;
            case Configuration.ORIENTATION_LANDSCAPE:
            {
                if (getResources().getBoolean(R.bool.isTablet))
                {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                else
                {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
            break;

            default:
            {
                if (!getResources().getBoolean(R.bool.isTablet))
                {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed()
    {
        // The main fragment can be added after onCreate, so the lookup is repeated until it is
        // found.
        if(mainFragment == null){
            mainFragment = (MainFragment) fragmentManager.findFragmentByTag(GenericConst.MAIN_SCREEN_FRAGMENT_TAG);
        }

        // If the main fragment consumes the back press, nothing else happens; otherwise the
        // default back handling finishes the activity and System.exit(0) then ends the whole
        // process.
        if(mainFragment == null || !mainFragment.onBackButtonPressedEventHandled()){
            super.onBackPressed();
            System.exit(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        // Results are forwarded only while a delegate is registered and still reachable; otherwise
        // they are ignored, and the superclass method is not called in either case.
        if(handleActivityResultDelegateWeakReference != null && handleActivityResultDelegateWeakReference.get() != null)
        {
            handleActivityResultDelegateWeakReference.get().handleActivityResult(requestCode, responseCode, intent);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
