/*
 * Posts and cancels a single high-priority, ongoing notification for an incoming direct call;
 * tapping it brings MainActivity forward. notifyIncomingDirectCall checks the Android 13+
 * permission, makes sure the channel exists, builds the tap intent and posts under a fixed id.
 * dismissNotification cancels that same id, so show and dismiss always refer to one notification.
 */
package com.example.audio

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.MainActivity
import com.example.R

/**
 * The OS notification for an incoming direct call; it opens the app and stays while the offer
 * stands. Without the notification permission (Android 13+) only the in-app offer shows.
 */
class IncomingCallNotifier(context: Context) {
    /**
     * The application context is kept, so the notifier does not hold on to whatever activity or
     * context created it.
     */
    private val appContext = context.applicationContext
    private val notificationManager = NotificationManagerCompat.from(appContext)

    fun notifyIncomingDirectCall(roomId: String, callerLabel: String, callerAge: Int) {
        // Below Android 13 there is no runtime notification permission, so only API 33+ checks it.
        // A denied permission returns quietly and posts nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        val title = appContext.getString(R.string.incoming_call_title)
        // This runs on every notify. Creating a channel whose id already exists does not add a
        // second channel; it can only update the name, which is the same string as the
        // notification title.
        notificationManager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(title)
                .build()
        )
        // The room id's hash is the request code, so different rooms get distinct PendingIntents.
        // FLAG_UPDATE_CURRENT refreshes a matching one. A mutability flag is mandatory from
        // Android 12, and SINGLE_TOP reuses MainActivity when it is already on top instead of
        // stacking another.
        val openApp = PendingIntent.getActivity(
            appContext,
            roomId.hashCode(),
            Intent(appContext, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // An ongoing notification cannot be swiped away, so it stays until dismissNotification
        // cancels it.
        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(title)
            .setContentText("$callerLabel, $callerAge")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openApp)
            .setOngoing(true)
            .build()
        // Because the id is fixed, a newer invite replaces the one shown rather than adding a
        // second notification.
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    fun dismissNotification() {
        notificationManager.cancel(NOTIFICATION_ID)
    }

    private companion object {
        const val CHANNEL_ID = "incoming_direct_calls"
        const val NOTIFICATION_ID = 4201
    }
}
