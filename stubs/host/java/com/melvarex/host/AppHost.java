/*
 * The start of the app on this machine, where Robolectric is the host: does the device's part (see Device) and
 * no more. Run by stubs/start.sh, which gives the texts to tap, in order, in -Dhost.taps (separated by '|';
 * "back" presses back). It gives the push stand-in the device's token before the launch. After the launch and after
 * each tap it prints the texts shown and writes a screenshot to target/host/.
 */
package com.melvarex.host;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class AppHost
{
    @Test
    public void run()
    {
        Device device = new Device();
        FirebaseInstanceId.getInstance().setToken(System.getProperty("host.push.token", "host-device-push-token"));
        device.launch();
        show(device, 0, "start");
        String taps = System.getProperty("host.taps", "");
        int step = 0;
        for (String tap : taps.split("\\|"))
        {
            if (tap.isEmpty())
            {
                continue;
            }
            step++;
            if (tap.equals("back"))
            {
                device.back();
            }
            else
            {
                device.tap(tap);
            }
            show(device, step, tap);
        }
    }

    private static void show(Device device, int step, String what)
    {
        System.out.println("=== screen " + step + " (" + what + ") ===");
        for (String text : device.texts())
        {
            System.out.println("  " + text.replace('\n', ' '));
        }
        File shot = device.screenshot(new File("target/host/screen-" + step + ".png"));
        System.out.println("  screenshot: " + shot);
    }
}
