package com.realsil.sdk.bbpro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.List;

/**
 * Base of the SDK's bound service: hands out mBinder on bind and can run in the foreground with
 * a notification on its own channel.
 */
public abstract class BaseService extends Service {

    /**
     * Returned to every client from onBind; subclasses assign it in onCreate.
     */
    protected IBinder mBinder;
    protected Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public abstract String getChannelId();

    public abstract String getChannelName();

    public abstract int getNotificationId();

    /**
     * Posts an ongoing notification on the channel of getChannelId() and enters the foreground
     * with getNotificationId(). The channel is created on Android 8.0 and later.
     */
    protected void showNotification(String title, String text, PendingIntent pendingIntent,
                                    int smallIcon, int largeIcon) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel channel = new NotificationChannel(getChannelId(),
                        getChannelName(), NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
            }
        }

        Notification notification = new NotificationCompat.Builder(this, getChannelId())
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), largeIcon))
                .setOngoing(true)
                .build();
        startForeground(getNotificationId(), notification);
    }

    /**
     * Resolves an implicit service intent to its component.
     *
     * @return an explicit copy of the intent, or null unless exactly one service matches
     */
    public static Intent getExplicitIntent(Context context, Intent implicitIntent) {
        List<ResolveInfo> resolveInfos = context.getPackageManager()
                .queryIntentServices(implicitIntent, 0);
        if (resolveInfos == null || resolveInfos.size() != 1) {
            return null;
        }
        ResolveInfo resolveInfo = resolveInfos.get(0);
        ComponentName component = new ComponentName(resolveInfo.serviceInfo.packageName,
                resolveInfo.serviceInfo.name);
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }
}
