/*
 * Shows one alarm-style notification telling the user that an event starts in a given number of
 * minutes. onStartCommand reads the "eventname" and "minutesToEventStart" string extras, which are
 * the same keys EventsSyncService puts on its alarm intent. It formats them into the message,
 * posts the notification and then stops itself. Tapping the notification opens MainActivity.
 */
package taldaza.wuff2018.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import taldaza.wuff2018.MainActivity;
import taldaza.wuff2018.R;

public class ShowNotificationService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it only works when started.
        return null;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        String eventname = intent.getExtras().getString("eventname");
        String minutesToEventStart = intent.getExtras().getString("minutesToEventStart");
        // The event name and the minutes fill the resource format string in that order.
        String notificationMessage = String.format(getString(R.string.notify_msg_event_will_start_in), eventname, minutesToEventStart);
        sendNotification(notificationMessage);
        // stopSelf with this start id stops the service only if no newer start request has
        // arrived, and START_NOT_STICKY keeps the system from restarting the service after it is
        // killed.
        stopSelf(startid);
        return Service.START_NOT_STICKY;
    }

    private void sendNotification(String notificationMessage) {

        // Create intent that will start activity from notification
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, CLEAR_TOP closes the activities above it so that
        // it ends up on top.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        // Get notification channel id and alarm sound
        String notificationChannelID = getString(R.string.default_notification_channel_id);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        // Build notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, notificationChannelID)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle(getString(R.string.notify_alarm_title))
                .setContentText(notificationMessage)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(contentIntent);

        // push notification
        int notificationId = 0;
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android 8 and later a notification needs a channel; creating a channel with an
        // existing id does not make a duplicate, and on those versions the channel's settings, not
        // the builder's sound, decide how the notification sounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(notificationChannelID,
                    getString(R.string.notify_alarm_title),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 means each new alert replaces the one still showing, so only the latest
        // event's notification remains.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
