/*
 * Builds and posts a system notification from the key/value pairs of a push message. All the work
 * runs on a new thread, so the caller returns at once while the image download blocks only that
 * thread. The bundle's keys choose the notification style and fill the extras of the intent that
 * opens WMainActivity when the notification is tapped. Images are fetched by getBitmapFromURL,
 * which waits and retries on I/O errors.
 */
package kr.co.fenlera.base.core.nofi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kr.co.fenlera.base.core.WMainActivity;
import kr.co.fenlera.common.tools.AppUtils;
import kr.co.fenlera.common.tools.WInfo;

public class NotificationHelper {

    private Thread notification_play;


    public static void doNotification(Context context, Bundle bundle) {
        new Thread(() -> {
            // Icons are looked up by name in the app's mipmap resources; a name that is not found
            // gives id 0.
            int resIdIcon = context.getResources().getIdentifier("ic_launcher", "mipmap" , context.getPackageName());
            int resIdSmallIcon = context.getResources().getIdentifier("ic_notification", "mipmap" , context.getPackageName());
            // The millisecond clock is truncated to int and used as both the notification id and
            // the pending intent request code. Messages posted in different milliseconds therefore
            // neither replace each other nor share a PendingIntent.
            int notification_id = (int) System.currentTimeMillis();

            String title    = bundle.getString("title");
            String subtitle = bundle.getString("subtitle");
            String msg      = bundle.getString("msg");
            String img_url  = bundle.getString("img_url");
            String type     = bundle.getString("type");
            String push_seq = bundle.getString("push_seq");

            // The channel follows the account id stored in WInfo.
            String channelId = WInfo.getAccountID(context);

            Uri soundUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);

            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resIdIcon));
            notificationBuilder.setSmallIcon(resIdSmallIcon);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setSound(soundUri);
            notificationBuilder.setAutoCancel(true);

            Intent intent = new Intent(context, WMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("type", type);
            intent.putExtra("page", bundle.getString("link"));
            intent.putExtra("push_seq", push_seq);
            // The whole bundle is also attached, so the activity can read any key the message
            // carried, not only the three copied above.
            intent.putExtra("notification", bundle);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, notification_id, intent, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentIntent(pendingIntent);

            Notification notification = null;

            // The style is chosen by precedence: a non-empty img_url gives a big-picture layout
            // even when msg is set. Failing that, a non-empty msg gives expandable big text, and
            // otherwise the notification is plain. The subtitle is the collapsed text in all three
            // cases.
            if (img_url != null && !img_url.isEmpty()) {
                notificationBuilder.setContentText(subtitle);
                // A retry count of 10 allows up to 12 download attempts with 30 seconds between
                // them, so this thread may wait about five and a half minutes before posting.
                notification = new NotificationCompat.BigPictureStyle(notificationBuilder).bigPicture(getBitmapFromURL(context, img_url, 10)).setSummaryText(subtitle).build();

            }else if(msg != null && !msg.isEmpty()) {
                notificationBuilder.setContentText(subtitle);
                notification = new NotificationCompat.BigTextStyle(notificationBuilder).setBigContentTitle(title).bigText(msg).build();

            }else{
                notificationBuilder.setContentText(subtitle);
                notification = notificationBuilder.build();
            }

            if (notification != null) {

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Channels exist only from API 26. Registering an id that already exists keeps the
                // user's settings for it, so repeating this before each notify does not reset
                // them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel mChannel = new NotificationChannel(channelId, AppUtils.getApplicationName(context)+" 알림", NotificationManager.IMPORTANCE_DEFAULT);
                    mChannel.enableVibration(true);                         //진동 여부
                    mChannel.enableLights(true);                            //알림 led깜빡임
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    notificationManager.createNotificationChannel(mChannel);
                }


                notificationManager.notify(notification_id, notification);
            }
        }).start();
    }


    // Retries after 30 seconds on failure until the retry count drops below zero
    private static Bitmap getBitmapFromURL(Context context, String src, int nUrlRetryCount) {
        // Whatever decodeStream produces is returned, including null for data it cannot decode;
        // only an IOException leads to a retry.
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {

            // Traced with a count of 10, attempts run with counts 10, 9, … 0, then -1, where a
            // failure returns null: 12 attempts and 11 sleeps.
            if(nUrlRetryCount < 0)
                return null;

            try {
                Thread.sleep(30*1000);
            } catch (InterruptedException ie) {
                // An interrupt ends the retries at once with no image.
                return null;
            }

            return getBitmapFromURL(context, src, --nUrlRetryCount);
        }
    }
}
