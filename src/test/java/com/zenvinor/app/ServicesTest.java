/*
 * Robolectric tests that drive the app's push handler, call service and device integrity report,
 * then check what reaches the user through the shadowed NotificationManager or the report's JSON.
 * All tests share the application and its notification manager from the fields. Push tests read
 * back the newest posted notification (through latest()) or the call ring under id 43, and cancel
 * all notifications between pushes so each check sees only the latest one.
 */
package com.zenvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Reads the arguments as alternating key/value pairs, so push("title", "Bo", "body", "yo")
     * becomes a message with data {title=Bo, body=yo}; an odd count runs past the array end.
     */
    private static RemoteMessage push(String... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) bundle.putString(pairs[i], pairs[i + 1]);
        return new RemoteMessage(bundle);
    }

    /**
     * Gives the last notification posted, or null when none are showing, which is how the tests
     * prove that a push posted nothing.
     */
    private Notification latest() {
        List<Notification> all = shadowOf(nm).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    @Test
    public void messagePushesShowTheirText() {
        VizoMessagingService service =
                Robolectric.buildService(VizoMessagingService.class).create().get();
        // Title and body are given both in notification keys and in data keys; the asserts require
        // the notification pair ("Ana", "hi") to win.
        service.onMessageReceived(push("gcm.n.e", "1", "gcm.n.title", "Ana", "gcm.n.body", "hi",
                "title", "data title", "body", "data body"));
        assertEquals("Ana", shadowOf(latest()).getContentTitle());
        assertEquals("hi", shadowOf(latest()).getContentText());
        assertEquals("vizo_messages", latest().getChannelId());
        // Clears the shade so the next latest() can only return what the following push posts.
        nm.cancelAll();
        service.onMessageReceived(push("title", "Bo", "body", "yo"));
        assertEquals("Bo", shadowOf(latest()).getContentTitle());
        assertEquals("yo", shadowOf(latest()).getContentText());
        nm.cancelAll();
        // A data push with a title but no body must post nothing at all.
        service.onMessageReceived(push("title", "no body"));
        assertNull(latest());
    }

    @Test
    public void callPushRingsOnlyWhileTheAppIsInTheBackground() {
        // setup() runs the activity through create, start and resume, so the app counts as in the
        // foreground for the first push.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        VizoMessagingService service =
                Robolectric.buildService(VizoMessagingService.class).create().get();
        RemoteMessage call = push("type", "call", "call_id", "c1", "thread_id", "t1",
                "kind", "video", "name", "Ana");
        service.onMessageReceived(call);
        // The app is in front, so the call push must not ring.
        assertNull(shadowOf(nm).getNotification(43));

        screen.pause().stop();
        service.onMessageReceived(call);
        Notification ring = shadowOf(nm).getNotification(43);
        assertEquals("Ana", shadowOf(ring).getContentTitle());
        assertEquals("Video call", shadowOf(ring).getContentText());
        assertEquals("vizo_calls", ring.getChannelId());
        assertNotNull(ring.fullScreenIntent);
        assertEquals("Answer", ring.actions[0].title.toString());
        // Unwraps the Intent held by the Answer action's PendingIntent, so its target and extras
        // can be checked.
        Intent answer = shadowOf(ring.actions[0].actionIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals("c1", answer.getStringExtra("vizo_call_id"));
        assertEquals("t1", answer.getStringExtra("vizo_thread_id"));
        assertEquals("Ana", answer.getStringExtra("vizo_call_name"));

        // Answering opens the call page.
        screen.newIntent(answer).start().resume();
        // The page URL is built from the answer intent's extras: call id c1, thread t1 and caller
        // Ana become call=c1&thread=t1&from=Ana.
        assertEquals("https://messenger.example/app/?call=c1&thread=t1&from=Ana",
                shadowOf((android.webkit.WebView) screen.get().findViewById(R.id.webview))
                        .getLastLoadedUrl());
        // Opening the call from the intent also removes the ringing notification.
        assertNull(shadowOf(nm).getNotification(43));

        // Only paused, not stopped: the next assert shows that a paused activity already counts as
        // background for ringing.
        screen.pause();
        // A call push without kind or name falls back to the app name as title and "Voice call" as
        // text.
        service.onMessageReceived(push("type", "call", "call_id", "c2"));
        ring = shadowOf(nm).getNotification(43);
        assertEquals("ZenviNor", shadowOf(ring).getContentTitle());
        assertEquals("Voice call", shadowOf(ring).getContentText());
    }

    @Test
    public void callServiceShowsAnOngoingNotificationThatOpensTheApp() {
        // startCommand(0, 1) delivers onStartCommand with no flags and start id 1, which is where
        // the service goes to the foreground.
        CallService service = Robolectric.buildService(CallService.class,
                new Intent(app, CallService.class)).create().startCommand(0, 1).get();
        // Id 42 keeps the in-call notification apart from the ring under 43.
        assertEquals(42, shadowOf(service).getLastForegroundNotificationId());
        Notification note = shadowOf(service).getLastForegroundNotification();
        assertEquals("ZenviNor", shadowOf(note).getContentTitle());
        assertEquals("Call in progress", shadowOf(note).getContentText());
        assertTrue((note.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("vizo_call", note.getChannelId());
        assertEquals(MainActivity.class.getName(), shadowOf(note.contentIntent).getSavedIntent()
                .getComponent().getClassName());
    }

    @Test
    public void integrityReportWeighsItsFindingsAndClampsTheScore() throws Exception {
        // The test class path holds XposedBridge, so the hook check finds a hooking framework.
        JSONObject plain = new JSONObject(DeviceIntegrityChecker.buildReportJson(app, false, true));
        // True because the XposedBridge test class is on the class path; debugger and repackaged
        // stay false with these arguments and a non-debuggable app.
        assertTrue(plain.getBoolean("hook"));
        assertFalse(plain.getBoolean("debugger"));
        assertFalse(plain.getBoolean("repackaged"));
        // Weights the test expects: root 25, hook 40, emulator 12. With hook alone the score is
        // 40; with root and emulator as well it is 77.
        int expected = (plain.getBoolean("root") ? 25 : 0) + 40
                + (plain.getBoolean("emulator") ? 12 : 0);
        assertEquals(expected, plain.getInt("score"));
        // The flags array must hold one entry for each check that came out true.
        int found = 0;
        for (String check : new String[] {"root", "hook", "emulator", "debugger", "repackaged"}) {
            if (plain.getBoolean(check)) found++;
        }
        assertEquals(found, plain.getJSONArray("flags").length());
        assertEquals("android-15", plain.getString("osBucket"));
        // An emulator reports "emulator" as its model bucket (see the second report), so memory
        // buckets are only testable on a non-emulator result.
        if (!plain.getBoolean("emulator")) {
            ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            for (long gib : new long[] {8, 4, 2}) {
                // Shifting by 30 turns GiB into bytes: 8 << 30 = 8589934592.
                memory.totalMem = gib << 30;
                shadowOf(am).setMemoryInfo(memory);
                assertEquals(gib == 8 ? "flagship" : gib == 4 ? "mid" : "budget", new JSONObject(
                        DeviceIntegrityChecker.buildReportJson(app, false, true))
                        .getString("modelBucket"));
            }
        }

        // The qemu property makes the emulator check fire, and the debuggable flag makes the
        // debugger check fire.
        ShadowSystemProperties.override("ro.kernel.qemu", "1");
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Swapping the boolean arguments from (false, true) to (true, false) is what turns the
        // repackaged finding on.
        JSONObject all = new JSONObject(DeviceIntegrityChecker.buildReportJson(app, true, false));
        assertTrue(all.getBoolean("emulator") && all.getBoolean("debugger"));
        assertTrue(all.getBoolean("repackaged"));
        // The weights of all five findings together exceed 100, and the score is clamped there.
        assertEquals(100, all.getInt("score"));
        assertEquals("emulator", all.getString("modelBucket"));
        String flags = all.getJSONArray("flags").toString();
        // Flags follow check order; endsWith is used because "root" may or may not come first,
        // depending on the host.
        assertTrue(flags, flags.endsWith("\"hook\",\"emulator\",\"debugger\",\"repackaged\"]"));
    }
}
