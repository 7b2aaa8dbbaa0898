/*
 * Runs as a started foreground service, since onBind returns null, and shows an ongoing
 * notification that opens VideoActivity when tapped. Each start recreates the notification
 * channel, builds the notification with the launcher image as its large icon, and promotes the
 * service to the foreground under a fixed id.
 */
package com.oblelia.app.jokesphone.huawei;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.oblelia.app.jokesphone.R;

public class ScreenCaptureService extends Service {


    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotificationChannel();
        Intent videoIntent = new Intent(this, VideoActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents in apps targeting API 31 and above. With
        // request code 0, repeated starts reuse the same PendingIntent.
        PendingIntent pend = PendingIntent.getActivity(this, 0, videoIntent, PendingIntent.FLAG_IMMUTABLE);

        // If decoding fails the icon stays null and the notification is built without a large
        // icon.
        Bitmap icon = null;
        try {
            icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_launcher);
        }catch (Exception e){
            e.printStackTrace();
        }
        Notification notification =
                new NotificationCompat.Builder(this, "ScreenRecorder")
                        .setSmallIcon(R.drawable.jokesphone_icon2)
                        .setLargeIcon(icon)
                        .setContentTitle("JokesPhone " + this.getString(R.string.grabando))
                        .setOngoing(true)
                        .setContentIntent(pend)
                        .build();

        // Using the same id on every start replaces the existing notification rather than adding a
        // second one.
        startForeground(1234, notification);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        stopSelf();
        super.onDestroy();
    }

    private void createNotificationChannel() {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "Foreground notification";
            // With no importance and no sound or badge, the channel shows no alert for the ongoing
            // notification.
            int importance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel channel = new NotificationChannel("ScreenRecorder", name, importance);
            channel.setSound(null, null);
            channel.setShowBadge(false);
            channel.setImportance(NotificationManager.IMPORTANCE_NONE);
            // Recreate the channel so its settings are applied
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            // A channel's importance and sound cannot be changed after it is created, so the
            // channel is deleted and created again for these settings to apply. Failures are
            // swallowed so the service still starts.
            try {
                notificationManager.deleteNotificationChannel(channel.getId());
                notificationManager.createNotificationChannel(channel);

            }catch (Exception e){}

        }
    }
}
