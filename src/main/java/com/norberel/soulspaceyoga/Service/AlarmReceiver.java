package com.norberel.soulspaceyoga.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.norberel.soulspaceyoga.Constants.Constants;
import com.norberel.soulspaceyoga.MainActivity;
import com.norberel.soulspaceyoga.R;

/**
 * Posts a next-day class reminder built from the "className" and "classTime" extras of the alarm
 * intent.
 */
public class AlarmReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        String className = bundle.getString("className");
        String classTime = bundle.getString("classTime");

        String title = "示例工作室";
        // The wording says "tomorrow", so the alarm has to fire the day before the class.
        String message = "提提您～預約了明天" + classTime + "的" + className + "，請提早10分鐘簽到！";

        // A fresh ID per alarm keeps earlier reminders from being replaced; the same ID travels in
        // the launch intent.
        int mNotificationID = Constants.createNotificationID();

        Intent pushIntent = new Intent(context, MainActivity.class);
        pushIntent.putExtra("LaunchFrom", "gcm_notification");
        pushIntent.putExtra("NotificationID", mNotificationID);
        // If MainActivity is already in the task, the activities above it are closed.
        pushIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The stack builder object will contain an artificial back stack for the started Activity.
        // This ensures that navigating backward from the Activity leads out of the application to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(MainActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(pushIntent);

        // The notification ID as request code gives each reminder its own PendingIntent, so a tap
        // hands on that reminder's own ID.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(mNotificationID, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Accent and LED share one pink; the LED blinks 300 ms on, 300 ms off.
        Notification notification = builder.setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setTicker("活動時間提醒！")
                .setSound(defaultSoundUri)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_face_black_24dp)
                .setColor(Color.argb(255,255,133,226))
                .setLights(Color.argb(255,255,133,226), 300, 300)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.mipmap.ic_launcher))
                .setContentIntent(resultPendingIntent)
                .build();

        // Notification Manager for notifications
        NotificationManager  mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.notify(mNotificationID,notification);

    }

}
