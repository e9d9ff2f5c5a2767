/*
 * Robolectric tests of the messaging service. The service is created fresh for each test, and a
 * local receiver for MESSAGE_RECEIVED collects any broadcast it sends. Tokens are checked in the
 * default shared preferences, and messages through the notification manager's shadow and the
 * collected broadcasts. Crash reporting is checked by ACRA's reporter being the default uncaught
 * exception handler.
 */
package com.dradadex.ezphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import org.acra.ACRA;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the local receiver and read by the message tests to count broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    private EzPhotoFirebaseInstanceIDService service;

    @Before
    public void startService() {
        service = Robolectric.buildService(EzPhotoFirebaseInstanceIDService.class).create().get();
        // The receiver is registered before any test calls the service, so every broadcast those
        // calls send is collected.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("MESSAGE_RECEIVED"));
    }

    private static RemoteMessage message(String text) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender");
        // A null text leaves the message key out entirely, which is the case the no-data test
        // relies on.
        if (text != null) bundle.putString("message", text);
        return new RemoteMessage(bundle);
    }

    @Test
    public void tokenIsStoredAndAnEmptyOneIgnored() {
        service.onNewToken("token-1");
        // The empty token must not replace the stored one, so reg_id still holds token-1.
        service.onNewToken("");
        assertEquals("token-1", PreferenceManager.getDefaultSharedPreferences(app).getString("reg_id", null));
    }

    @Test
    public void dataMessageBecomesANotificationThatOpensTheApp() {
        service.onMessageReceived(message("New frames are here"));
        Screens.idle(0);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is expected under id 0, with the app icon, the app name as title and
        // the message as text.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New frames are here", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping it must open IntroActivity, and exactly one MESSAGE_RECEIVED broadcast must go
        // out.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(IntroActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(1, received.size());
    }

    @Test
    public void messageWithoutDataPostsNothing() {
        // A message without the message key must post no notification and send no broadcast.
        service.onMessageReceived(message(null));
        Screens.idle(0);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
        assertTrue(received.isEmpty());
    }

    @Test
    public void crashReportsAreStartedWithTheApp() {
        assertNotNull(ACRA.getErrorReporter());
        // The reporter has to be in place as soon as the application exists, installed as the
        // default uncaught exception handler.
        assertSame(ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler());
    }
}
