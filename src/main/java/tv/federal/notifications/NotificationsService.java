/*
 * Shows a system notification for each Firebase message that carries a notification payload;
 * data-only messages are ignored here. Tapping the notification opens SplashActivity through a
 * push intent built from the message's data value under id. counter gives every notification this
 * service instance shows its own id and pending-intent request code, so later pushes do not
 * replace earlier ones. On Android O and later the high-importance channel is registered before
 * each notify, under the same channel id the builder names.
 */
package tv.federal.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import tv.federal.online.R;
import tv.federal.ui.splash.activities.SplashActivity;

public class NotificationsService extends FirebaseMessagingService {
    /**
     * Starts at 0 for each service instance and rises only after a notification is posted, so ids
     * begin again at 0 if the service is recreated.
     */
    private int counter = 0;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        RemoteMessage.Notification notification = message.getNotification();
        if (notification != null) {
            showNotification(notification.getTitle(), notification.getBody(), message.getData().get("id"));
        }
    }

    private void showNotification(String title, String body, String channelId) {
        Intent intent = SplashActivity.getPushIntent(this, channelId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Limits the intent to this app's package, so only its own activities can receive it.
        intent.setPackage("tv.federal.online");

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE requires API 23 or later. The request code is the notification's id, so
        // each shown push keeps its own pending intent and extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, counter, intent, flags);
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int defaultColor = getResources().getColor(R.color.colorPrimary);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "chas_notification_channel_id")
                        .setSmallIcon(R.drawable.ic_stat_logo_short)
                        .setColor(defaultColor)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setContentTitle(title)
                        .setSound(defaultSound)
                        .setVibrate(new long[]{0, 500, 0})
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setPriority(5);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager nothing is shown and counter stays unchanged.
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("chas_notification_channel_id", "Chas notification channel", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0, 500, 0});
            // Creating a channel whose id already exists leaves the user's settings for it in
            // place, so this can run on every push.
            manager.createNotificationChannel(channel);
        }
        manager.notify(counter, builder.build());
        counter++;
    }
}
