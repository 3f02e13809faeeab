/*
 * Checks the push path end to end. A token is set on FirebaseInstanceId and the app is launched;
 * the regIds file written by the stub server must then hold the device id and that token on one
 * line. The test then creates PushMessagingService directly and feeds it a notification message.
 * It reads the shadow NotificationManager to find the single notification posted and the activity
 * its content intent opens.
 */
package com.melvarex.iledelareunion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.melvarex.host.Device;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Push: the token is registered with the stub server at start, and a message is shown as a notification. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class PushTest {

    @Test
    public void theTokenIsRegisteredAtStartAndAMessageShowsANotificationOpeningTheApp() throws Exception {
        // The nanoTime suffix makes the token unique, so a line left in the shared regIds file by
        // an earlier run cannot satisfy the check.
        String token = "push-token-" + System.nanoTime();
        FirebaseInstanceId.getInstance().setToken(token);
        new Device().launch();
        File regIds = new File("target/stub-server/received/regIds.txt");
        // Matches the exact line: the android id, one space, the token, then a newline; a bare
        // match on the token would not do.
        assertTrue(new String(Files.readAllBytes(regIds.toPath()), "UTF-8").contains(Device.ANDROID_ID + " " + token + "\n"));

        PushMessagingService service = Robolectric.buildService(PushMessagingService.class).create().get();
        // The service is called directly with a message that carries only a notification title and
        // body.
        service.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification("Nouveau numéro", "Le numéro de mars est paru.")));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Exactly one notification must be posted, carrying the message's title and text
        // unchanged.
        assertEquals(1, shown.size());
        assertEquals("Nouveau numéro", shadowOf(shown.get(0)).getContentTitle());
        assertEquals("Le numéro de mars est paru.", shadowOf(shown.get(0)).getContentText());
        // The PendingIntent can hold several intents; only the last one is checked, and it must
        // target MainActivity.
        Intent[] opened = shadowOf(shown.get(0).contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), opened[opened.length - 1].getComponent().getClassName());
    }
}
