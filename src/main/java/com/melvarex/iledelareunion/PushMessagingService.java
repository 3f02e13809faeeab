/*
 * Turns incoming Firebase messages that carry a notification payload into system notifications
 * that open MainActivity. onMessageReceived pulls out the title and body, and sendNotification
 * builds the notification in one of two ways depending on the Android version, catching any
 * Exception thrown along the way and only printing its stack trace.
 */
package com.melvarex.iledelareunion;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class PushMessagingService extends FirebaseMessagingService {

    /**
     * Shows a notification with the given title and message.
     * An empty title falls back to the app name; an empty message shows nothing.
     */
    @SuppressLint("NewApi")
    private static void sendNotification(Context context, String title, String message)
    {
        try
        {
            if (TextUtils.isEmpty(title))
                title = context.getString(R.string.app_name);

            if (!TextUtils.isEmpty(message))
            {
                Random random = new Random();
                // Random ID from 1 to 1000; only the pre-Jelly Bean branch posts with it.
                int id = random.nextInt(1000) + 1;

                NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

                Intent notificationIntent = new Intent(context, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead
                // of stacking a new copy on top of it.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
                Notification.Builder builder = new Notification.Builder(context);

                Notification notification = null;
                // On Jelly Bean and later the tap goes through a TaskStackBuilder, so the parents
                // declared for MainActivity form the back stack; FLAG_UPDATE_CURRENT reuses the
                // pending intent with request code 0 and refreshes its extras.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    builder.setContentTitle(title);
                    builder.setContentText(message);
                    builder.setTicker(title);

                    builder.setSmallIcon(R.drawable.ic_launcher);

                    // Notification accent color is only available from Lollipop on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        builder.setColor(ContextCompat.getColor(context, R.color.primary));

                    builder.setAutoCancel(true);

                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                    stackBuilder.addParentStack(MainActivity.class);
                    stackBuilder.addNextIntent(notificationIntent);

                    contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                    builder.setContentIntent(contentIntent);
                    // BigTextStyle lets the expanded notification show the full message instead of
                    // a single truncated line.
                    Notification.BigTextStyle style = new Notification.BigTextStyle();
                    style.bigText(message);
                    builder.setStyle(style);
                    notification = builder.build();
                    // The fixed ID 0 means each new notification on these versions replaces the
                    // one already shown.
                    mNotificationManager.notify(0, notification);
                }
                else
                {
                    // Older versions build with getNotification and the plain pending intent
                    // created above, each posted under its random ID.
                    notification = builder
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(title)
                            .setTicker(title)
                            .setContentText(message)
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true)
                            .getNotification();

                    mNotificationManager.notify(id, notification);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Data-only messages have no notification part and are ignored.
        if (remoteMessage.getNotification() != null)
            sendNotification(this, remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
    }
}
