/*
 * Handles Firebase Cloud Messaging callbacks. A new registration token is saved to the default
 * shared preferences. Each incoming data message becomes a system notification that opens
 * IntroActivity, followed by a local "MESSAGE_RECEIVED" broadcast for in-app listeners.
 */
package com.dradadex.ezphoto;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class EzPhotoFirebaseInstanceIDService extends FirebaseMessagingService {

    private static final String TAG = "PJSLOG";

    /**
     * Small icon for the next notification; onMessageReceived sets it before sendNotification
     * reads it.
     */
    private int		mIcon;

    @Override
    public void onNewToken(String registrationId) {
        super.onNewToken(registrationId);

        Log.d(TAG, "Refreshed token");
        setRegistrationToServer(registrationId);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Only messages that carry a data payload are handled, and the notification text comes
        // from the "message" key.
        if (remoteMessage.getData().size() > 0) {
            String str = remoteMessage.getData().get("message");
            mIcon = R.drawable.app_icon;
            sendNotification(str, null);

            // The broadcast has no extras, so receivers only learn that a message arrived.
            Intent intent = new Intent("MESSAGE_RECEIVED");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @SuppressWarnings("deprecation")
    private void sendNotification(String message, String image) {
    	Intent intent = new Intent(this, IntroActivity.class);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	
    	// With request code 0 and FLAG_ONE_SHOT, the pending intent can fire only once.
    	PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
        	.setSmallIcon(mIcon)
        	.setContentTitle(getString(R.string.app_name))
        	.setContentText(message)
        	.setAutoCancel(true)
        	.setSound(sound)
        	.setContentIntent(pendingIntent);
        
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is always 0, so each new notification replaces the one still shown.
        notificationManager.notify(getNotificationId(), notificationBuilder.build());
    }
    
    private void setNotificationId(int id) {
    }
    
    private int getNotificationId() {
    	return 0;
    }
    
    private void setRegistrationToServer(String registrationId) {
    	// An empty token is ignored, which leaves any previously stored value in place.
    	if(registrationId.isEmpty()) {
            return;
        }
    	
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	
    	SharedPreferences.Editor editor = pref.edit();
    	editor.putString("reg_id", registrationId);
    	// commit writes synchronously, and the token is kept only locally under "reg_id".
    	editor.commit();
    }

}
