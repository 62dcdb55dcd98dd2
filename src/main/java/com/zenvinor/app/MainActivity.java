/*
 * Hosts a single-page web app in a WebView and backs it with native services: an offline copy of
 * the app page, an error screen with automatic reloads, camera, microphone and file-chooser
 * permission handling, downloads and gallery saves, incoming-call ringing and call audio routing,
 * and app-integrity signals. The page reaches native code through one JsBridge object. On API 23
 * and later it does so over a WebMessagePort channel set up after each page load; on older
 * releases it uses addJavascriptInterface. Channel requests run one at a time on a background
 * executor, and their replies return on the main thread. The WebViewClient callbacks and the retry
 * methods share errorUrl, uiRevealed and the splash and error views, and bridgeReady must be
 * cleared at each page start so the next finished page gets a new channel.
 */
package com.zenvinor.app;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.media.audiofx.LoudnessEnhancer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Start page for fresh launches and retries. It is also the base that callUrlFromIntent
     * appends its query string to, and the address downloadShell fetches for the offline copy.
     */
    private static final String APP_URL = "https://messenger.example/app/";

    /**
     * Origin the bridge handshake is posted to, and the prefix onPageFinished checks before it
     * refreshes the offline copy or opens a channel.
     */
    private static final String SHELL_ORIGIN = "https://messenger.example";
    /**
     * PATH_APP matches the bare path and PATH_APP_PREFIX anything below it, so
     * shouldInterceptRequest treats both as app pages.
     */
    private static final String PATH_APP = "/app";
    private static final String PATH_APP_PREFIX = "/app/";
    /**
     * A navigation or media request counts as in-app only when its host equals HOST_MAIN or ends
     * with HOST_SUFFIX. The leading dot in the suffix stops a host that merely ends in the same
     * letters from matching.
     */
    private static final String HOST_MAIN = "messenger.example";
    private static final String HOST_SUFFIX = ".messenger.example";

    /**
     * Hex SHA-256 fingerprint that checkAppSignature compares, ignoring case, with the digest of
     * each signing certificate, and also passes as bytes to hasSigningCertificate.
     */
    private static final String RELEASE_CERT_SHA256 =
            "d33375ba02c71543270983ef64b35828b7fb043a5cf8000bca9fe2eb5d7951de";

    /**
     * Delay between automatic reloads while the error view is shown, 15 seconds.
     */
    private static final int ERROR_RETRY_INTERVAL_MS = 15_000;

    /**
     * Request codes must stay distinct, because onRequestPermissionsResult and onActivityResult
     * choose their branch by code alone.
     */
    private static final int PERM_REQUEST_CODE = 1001;

    private WebView webView;
    /**
     * WebView media request waiting on the runtime permission dialog. Only one is held, so a later
     * request replaces an earlier one.
     */
    private PermissionRequest pendingPermissionRequest;
    private View errorView;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Set once the splash has faded for the current load; onPageFinished runs the fade only while
     * this is false.
     */
    private boolean uiRevealed = false;
    /**
     * Main-frame URL that last failed to load. It is null when no error is showing and empty when
     * the failed request had no URL; onPageFinished uses it to tell the error page from a real
     * load.
     */
    private String errorUrl = null;

    /**
     * One shared instance, so removeCallbacks can cancel whatever retry is pending.
     */
    private final Runnable retryRunnable = () -> retryLoad();
    /**
     * Main-looper handler used only to schedule and cancel retryRunnable.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final int FILE_CHOOSER_REQUEST_CODE = 1002;
    private static final int CAMERA_PERM_REQUEST_CODE = 1004;
    /**
     * Callback the WebView passed to onShowFileChooser. It is held until onActivityResult answers
     * it or a failed launch drops it.
     */
    private ValueCallback filePathCallback;
    /**
     * File URI handed to the camera app; onActivityResult returns it when the camera result
     * carries no data.
     */
    private Uri cameraOutputUri;
    /**
     * Chooser parameters parked while the camera permission dialog is open, and consumed in
     * onRequestPermissionsResult.
     */
    private WebChromeClient.FileChooserParams pendingChooserParams;

    private static final int NOTIF_PERM_REQUEST_CODE = 1003;

    private View splashView;

    /**
     * Full user agent after the app suffix is added. It is copied into the shell download so the
     * server sees the same string as the WebView.
     */
    private String userAgent = "";

    /**
     * Native end of the current message channel. Incoming messages and replies are dropped unless
     * their port is this one, so a channel left over from an earlier page goes silent.
     */
    private WebMessagePort bridgePort;

    /**
     * Built in onCreate. While it is null, the gate bridge methods answer with empty text or
     * "unavailable".
     */
    private HardwareKeyGate keyGate;

    /**
     * Message channels need API 23; below that the bridge object is exposed with
     * addJavascriptInterface instead.
     */
    private final boolean supportsBridge = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    private final JsBridge jsBridge = new JsBridge();

    /**
     * Cleared in onPageStarted and set once a handshake is posted, so a new channel is made once
     * per page load.
     */
    private boolean bridgeReady = false;

    /**
     * Bridge handlers run here one at a time, in arrival order, off the main thread; bridgeHandler
     * brings channel callbacks and replies back to the main thread.
     */
    private final ExecutorService jsExecutor = Executors.newSingleThreadExecutor();
    private final Handler bridgeHandler = new Handler(Looper.getMainLooper());

    /**
     * Either "repackaged" or empty. checkAppSignature sets it, and refreshProofs and the bridge
     * read it.
     */
    private volatile String tamperState = "";
    /**
     * JSON report from DeviceIntegrityChecker; empty before the first run finishes or after a run
     * fails.
     */
    private volatile String raspState = "";
    /**
     * Keeps at most one integrity computation in flight.
     */
    private final AtomicBoolean proofRunning = new AtomicBoolean(false);
    /**
     * Starts 60 seconds in the past so the first refreshProofs passes its 45-second throttle even
     * right after boot, when elapsedRealtime is still small: 0 minus -60000 is 60000, which is
     * above 45000.
     */
    private volatile long lastProofMillis = -60_000L;
    /**
     * Static field written by onResume and onPause; retryLoad skips automatic reloads while it is
     * false.
     */
    static volatile boolean inForeground = false;

    /**
     * 0 means no overlay seen, 1 a partly covered window and 2 a fully covered one.
     * dispatchTouchEvent only ever raises it, so it keeps the highest level seen while this
     * activity lives.
     */
    private volatile int overlayLevel = 0;

    /**
     * Looping player for the incoming-call tone, null when nothing is ringing; onRingtonePrepared
     * compares against it to spot stale players.
     */
    private MediaPlayer ringtonePlayer;

    /**
     * Focus request held during a connected call and released by abandonCallAudioFocus.
     */
    private AudioFocusRequest callFocusRequest;

    private AudioFocusRequest ringFocusRequest;
    private AudioManager audioManager;
    /**
     * Proximity wake lock for calls, null when the device lacks that level. It is not reference
     * counted, so one release drops it however many times it was acquired.
     */
    private PowerManager.WakeLock callWakeLock;

    /**
     * Waveform of 0 ms delay, 1000 ms on and 1000 ms off. startVibration repeats it from index 0,
     * so the phone buzzes once every two seconds until cancelled.
     */
    private static final long[] vibratePattern = new long[]{0, 1000, 1000};

    /**
     * Stream volume from before the first boost, or -1 when nothing is saved; applyCallVolume
     * restores it once and then resets it.
     */
    private int savedVolume = -1;

    /**
     * Enhancer on audio session 0. It is created on the first boost above 1.0 and released when
     * the volume drops back.
     */
    private LoudnessEnhancer loudnessEnhancer;
    /**
     * Holds only the 46-second ringing guard, so stopRinging may clear all of its callbacks.
     */
    private final Handler ringHandler = new Handler(Looper.getMainLooper());

    /**
     * Lets only one shell download run at a time; downloadShell clears it in its finally block.
     */
    private final AtomicBoolean downloadingShell = new AtomicBoolean(false);
    /**
     * Static, so every instance of this activity queues shell downloads on the same single thread.
     */
    private static final ExecutorService shellExecutor = Executors.newSingleThreadExecutor();

    /**
     * Offline copy of the app page. downloadShell writes a temp file and renames it to this name;
     * readShellFile and onPageFinished read it.
     */
    private File cachedShellFile() {
        return new File(getFilesDir(), "vizo_shell.html");
    }
    /**
     * Static single thread shared by every instance, so integrity reports are computed one after
     * another.
     */
    private static final ExecutorService proofExecutor =
            Executors.newSingleThreadExecutor();

    /**
     * Schedules a new integrity report at most once every 45 seconds and never while one is
     * running. The time is stamped before the work starts, so a failed run also waits out the
     * interval. When the interval has passed but a run is still busy, the stamp is left alone and
     * the next call tries again.
     */
    private void refreshProofs() {
        final long now = android.os.SystemClock.elapsedRealtime();
        if (now - lastProofMillis < 45_000L) return;
        if (!proofRunning.compareAndSet(false, true)) return;
        lastProofMillis = now;
        // The inputs are fixed here, on the calling thread, before the work is handed to the
        // executor.
        final Context appCtx = getApplicationContext();
        final boolean repackaged = "repackaged".equals(tamperState);
        try {
            proofExecutor.execute(() -> computeRaspSignals(appCtx, repackaged));
        } catch (Throwable t) {
            proofRunning.set(false);
        }
    }

    // Records whether touches are delivered through a fully or partially overlaying window.
    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
        // Any error while reading the event is swallowed and super is always called, so touch
        // delivery is unchanged.
        try {
            if (ev != null) {
                final int flags = ev.getFlags();
                // A full obscure sets level 2 outright, while a partial one only lifts 0 to 1, so
                // a full reading is never downgraded.
                if ((flags & android.view.MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
                    overlayLevel = 2;
                } else if ((flags & android.view.MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0) {
                    if (overlayLevel < 1) overlayLevel = 1;
                }
            }
        } catch (Throwable ignored) {
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Runs on proofExecutor. Any throwable leaves raspState empty, and finally releases the
     * running flag in every case so the next refresh is not blocked.
     */
    private void computeRaspSignals(Context appCtx, boolean repackaged) {
        try {
            this.raspState = DeviceIntegrityChecker.buildReportJson(
                    appCtx, repackaged, false);
        } catch (Throwable t) {
            this.raspState = "";
        } finally {
            proofRunning.set(false);
        }
    }

    /**
     * Saved under fcm_token in the vizo preferences, where the bridge's getFcmToken reads it back;
     * that value is empty until the first token arrives.
     */
    private void storeFcmToken(String token) {
        getSharedPreferences("vizo", MODE_PRIVATE).edit()
                .putString("fcm_token", token).apply();
    }

    /**
     * Appends an entry to a diagnostic log that preferences keep as a JSON array string, but only
     * once the page has turned logging on through setDiag. Each entry holds the wall-clock time,
     * the event and the data, with null data stored as empty text. Corrupt stored JSON or any
     * other error drops the entry without notice.
     */
    static void writeDiag(Context ctx, String event, String data) {
        try {
            final android.content.SharedPreferences p =
                    ctx.getSharedPreferences("vizo", MODE_PRIVATE);
            if (!p.getBoolean("diag_on", false)) return;
            final JSONArray buf = new JSONArray(
                    p.getString("diag_buf", "[]"));
            final JSONObject e = new JSONObject();
            e.put("ts", System.currentTimeMillis());
            e.put("event", event);
            e.put("data", data == null ? "" : data);
            while (buf.length() >= 200) buf.remove(0);
            buf.put(e);
            p.edit().putString("diag_buf", buf.toString()).apply();
        } catch (Exception ignored) { }
    }

    /**
     * Starts the incoming-call alert according to the ringer mode. Any earlier ring is stopped
     * first, so only one player, vibration and guard exist at a time. Silent mode does nothing
     * more. Vibrate mode vibrates and arms the guard but plays no sound. Normal mode also plays
     * the ringtone in a loop, and the guard stops everything after 46 seconds if nothing else
     * does.
     */
    private void startRingtone() {
        stopRinging("restart");
        final int rm = audioManager.getRingerMode();
        writeDiag(this, "ring.start", "rm=" + rm);
        if (rm == AudioManager.RINGER_MODE_SILENT) return;
        final AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        startVibration();
        // Clears any callback left on ringHandler before arming the new guard, so only one timeout
        // is pending.
        ringHandler.removeCallbacksAndMessages(null);
        ringHandler.postDelayed(() -> onGuardTimeout(), 46_000L);
        if (rm == AudioManager.RINGER_MODE_VIBRATE) return;
        // Uses the ringtone the user picked and falls back to the system default; with neither,
        // only the vibration remains.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
        if (uri == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        if (uri == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ringFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(attrs)
                        .build();
                // Focus is taken before the player exists. stopRinging abandons it, including on
                // the prepare-fail path.
                audioManager.requestAudioFocus(ringFocusRequest);
            } else {
                // Before API 26, focus is requested on the ring stream with no listener.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_RING,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }

            // The player prepares asynchronously so the main thread is not blocked; playback
            // starts only in onRingtonePrepared.
            ringtonePlayer = new MediaPlayer();
            ringtonePlayer.setAudioAttributes(attrs);
            ringtonePlayer.setDataSource(this, uri);
            ringtonePlayer.setLooping(true);
            ringtonePlayer.setOnPreparedListener(this::onRingtonePrepared);
            ringtonePlayer.prepareAsync();
        } catch (Exception e) {
            // Any error while creating or preparing the player, such as an unreadable ringtone
            // URI, tears down the whole alert, vibration included.
            stopRinging("prepare-fail");
        }
    }

    /**
     * Starts the player only if it is still the current one. If the ring was stopped or restarted
     * while it prepared, the field points elsewhere and this stale player is released instead.
     */
    private void onRingtonePrepared(MediaPlayer mp) {
        if (mp == ringtonePlayer) {
            try { mp.start(); } catch (Exception ignored) { }
        } else {
            writeDiag(this, "ring.orphanReleased", "");
            try { mp.release(); } catch (Exception ignored) { }
        }
    }

    /**
     * Undoes every part of the ring: the guard, the player, the vibration, the ring focus and the
     * call notification from VizoMessagingService. Each step has its own try, so one failure does
     * not skip the rest, and a call with nothing ringing only cancels and abandons what is already
     * idle. The reason is used only for the diagnostic log.
     */
    private void stopRinging(String reason) {
        writeDiag(this, "ring.stop", reason);
        ringHandler.removeCallbacksAndMessages(null);
        if (ringtonePlayer != null) {
            try { if (ringtonePlayer.isPlaying()) ringtonePlayer.stop(); }
            catch (Exception ignored) { }
            try { ringtonePlayer.release(); } catch (Exception ignored) { }
            // Nulling the field sends any later prepared callback for the released player down the
            // stale branch.
            ringtonePlayer = null;
        }
        try {
            final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) v.cancel();
        } catch (Exception ignored) { }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (ringFocusRequest != null) {
                    audioManager.abandonAudioFocusRequest(ringFocusRequest);
                    ringFocusRequest = null;
                }
            } else {
                // Before API 26, focus is abandoned with a null listener, matching the null
                // listener used when it was requested.
                audioManager.abandonAudioFocus(null);
            }
        } catch (Exception ignored) { }
        try {
            VizoMessagingService.cancelCallNotification(
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        } catch (Exception ignored) { }
    }

    /**
     * Fires 46 seconds after startRingtone if the ring was not stopped sooner, so an unanswered
     * call does not ring forever.
     */
    private void onGuardTimeout() {
        stopRinging("guard-46s");
    }

    private void startVibration() {
        try {
            final Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Devices without a vibrator are skipped without error.
            if (v == null || !v.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A repeat index of 0 loops the whole pattern until stopRinging cancels the
                // vibrator.
                v.vibrate(VibrationEffect.createWaveform(vibratePattern, 0));
            } else {
                v.vibrate(vibratePattern, 0);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Releases the focus taken by requestCallAudioFocus. The request object is kept, so a second
     * call abandons the same request again.
     */
    private void abandonCallAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (callFocusRequest != null) audioManager.abandonAudioFocusRequest(callFocusRequest);
        } else {
            audioManager.abandonAudioFocus(null);
        }
    }

    /**
     * Boosts call loudness for values above 1.0 and undoes the boost for anything else. The stream
     * is the voice-call stream in communication mode and the music stream otherwise. A boost saves
     * the current volume once, sets the stream to its maximum and adds gain of 2000 times log10 of
     * the factor in millibels, with the factor clamped to 1 through 3. For example, 2.0 gives 602
     * mB, and 5.0 is clamped to 3.0, which gives 954 mB.
     */
    private void applyCallVolume(double percent) {
        final int stream = (audioManager != null
                && audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION)
                ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
        try {
            if (percent > 1.0) {
                // Only the first boost saves the volume, so repeated boosts still restore the
                // level from before any of them.
                if (savedVolume < 0) savedVolume = audioManager.getStreamVolume(stream);
                final int max = audioManager.getStreamMaxVolume(stream);
                audioManager.setStreamVolume(stream, max, 0);
            } else if (savedVolume >= 0) {
                audioManager.setStreamVolume(stream, savedVolume, 0);
                savedVolume = -1;
            }
        } catch (Exception ignored) { }
        try {
            if (percent > 1.0) {
                if (loudnessEnhancer == null) loudnessEnhancer = new LoudnessEnhancer(0);
                final double amp = Math.max(1.0, Math.min(3.0, percent));
                final int gain = (int) Math.round(2000.0 * Math.log10(amp));
                loudnessEnhancer.setTargetGain(Math.min(gain, 1200));
                loudnessEnhancer.setEnabled(true);
            } else if (loudnessEnhancer != null) {
                try { loudnessEnhancer.setEnabled(false); loudnessEnhancer.release(); }
                catch (Exception ignored) { }
                loudnessEnhancer = null;
            }
        } catch (Exception ignored) { }
    }

    /**
     * Takes transient focus for voice communication and keeps the request so abandonCallAudioFocus
     * can release the same one.
     */
    private void requestCallAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            callFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attrs)
                    .build();
            audioManager.requestAudioFocus(callFocusRequest);
        } else {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    /**
     * Puts audio in communication mode. On API 31 and later it then picks the built-in speaker or
     * earpiece from the available communication devices. If no device of that type is listed, or
     * on older releases, it falls back to the speakerphone switch.
     */
    private void routeCallAudio(boolean speakerOn) {
        try {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                final int want = speakerOn ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                        : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                for (AudioDeviceInfo d : audioManager.getAvailableCommunicationDevices()) {
                    if (d.getType() == want) {
                        audioManager.setCommunicationDevice(d);
                        return;
                    }
                }
            }
            audioManager.setSpeakerphoneOn(speakerOn);
        } catch (Exception ignored) { }
    }

    /**
     * Removing first leaves at most one retry pending, and the newest delay wins: a network
     * callback's 1.5 s replaces a waiting 15 s retry.
     */
    private void scheduleRetry(long delay) {
        mainHandler.removeCallbacks(retryRunnable);
        mainHandler.postDelayed(retryRunnable, delay);
    }

    /**
     * Retry for the button. Unlike retryLoad, it ignores foreground and network state, shows the
     * splash again and reloads the start page.
     */
    private void resetToHome() {
        errorUrl = null;
        mainHandler.removeCallbacks(retryRunnable);
        errorView.setVisibility(View.GONE);
        // The last fade-out left the splash at alpha 0, so it is set back to opaque before it is
        // shown.
        splashView.setAlpha(1f);
        splashView.setVisibility(View.VISIBLE);
        uiRevealed = false;
        webView.loadUrl(APP_URL);
    }

    private void onRetryClick(View v) {
        resetToHome();
    }

    /**
     * Automatic reload, run from retryRunnable. It acts only while the error view is visible, the
     * app is in the foreground and a network looks available. It never reschedules itself; the
     * next attempt comes from a network callback, onResume or another failed load.
     */
    private void retryLoad() {
        if (webView == null) return;
        if (errorView.getVisibility() != View.VISIBLE) {
            return;
        }

        if (!inForeground) return;

        if (!isNetworkAvailable()) return;
        errorUrl = null;
        // Clearing uiRevealed makes a successful load hide the error view and fade the splash.
        uiRevealed = false;
        webView.loadUrl(APP_URL);
    }

    /**
     * Builds the call deep link from the intent's extras. A call id is required; the thread id and
     * caller name are added only when present, and each value is URL-encoded. For example, call id
     * "a b" with thread "t1" gives the start page plus ?call=a%20b&thread=t1.
     */
    private String callUrlFromIntent(Intent intent) {
        if (intent == null) return null;
        String callId = intent.getStringExtra("vizo_call_id");
        if (callId == null || callId.isEmpty()) return null;
        String threadId = intent.getStringExtra("vizo_thread_id");
        String fromName = intent.getStringExtra("vizo_call_name");
        String url = APP_URL + "?call=" + Uri.encode(callId);
        if (threadId != null && !threadId.isEmpty()) url += "&thread=" + Uri.encode(threadId);
        if (fromName != null && !fromName.isEmpty()) url += "&from=" + Uri.encode(fromName);
        return url;
    }

    /**
     * Returns the cached page bytes, or null when the file is absent or cannot be read.
     */
    private byte[] readShellFile() {
        try {
            File f = cachedShellFile();
            if (!f.exists()) return null;
            java.io.FileInputStream fis = new java.io.FileInputStream(f);
            byte[] buf = readAllBytes(fis);
            fis.close();
            return buf;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads until the end of the stream in 8 KB chunks; the caller closes the stream.
     */
    private static byte[] readAllBytes(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = is.read(chunk)) != -1) os.write(chunk, 0, n);
        return os.toByteArray();
    }

    /**
     * Leans towards true: with no ConnectivityManager, or on any error, it reports a network so a
     * load is still tried. On API 23 and later, an active network counts when it has the internet
     * capability or its capabilities are unknown; failing that, any network with the capability
     * counts. Older releases ask whether the active network is connected.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network active = cm.getActiveNetwork();
                if (active != null) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(active);
                    if (caps == null || caps.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_INTERNET)) return true;
                }
                for (Network net : cm.getAllNetworks()) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                    if (caps != null &&
                            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                        return true;
                }
                return false;
            }
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * The compareAndSet lets only one download start. The user agent and files directory are read
     * on this thread before the work is queued.
     */
    private void startShellDownload() {
        if (!downloadingShell.compareAndSet(false, true)) return;
        final String ua = userAgent;
        final File filesDir = getApplicationContext().getFilesDir();
        shellExecutor.execute(() -> downloadShell(ua, filesDir));
    }

    /**
     * Fetches the start page and keeps it as the offline copy only when the status is 200, the
     * body is over 500 bytes and looksLikeHtml accepts it. Identity encoding asks for an
     * uncompressed body, so the stored bytes are plain HTML. Any failure leaves the earlier copy
     * in place.
     */
    private void downloadShell(String ua, File filesDir) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new java.net.URL(APP_URL).openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Accept-Encoding", "identity");
            if (ua != null && ua.length() > 0) {
                conn.setRequestProperty("User-Agent", ua);
            }
            if (conn.getResponseCode() == 200) {
                InputStream in = conn.getInputStream();
                byte[] buf = readAllBytes(in);
                in.close();
                if (buf != null && buf.length > 500 && looksLikeHtml(buf)) {
                    // Writing to a temp file and then renaming it keeps readers from seeing a
                    // half-written page.
                    File out = new File(filesDir, "vizo_shell.tmp");
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        fos.write(buf);
                        fos.flush();
                    }
                    out.renameTo(new File(filesDir, "vizo_shell.html"));
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (conn != null) {
                try { conn.disconnect(); } catch (Exception ignored) { }
            }
            // Cleared in finally so a failed download does not block later ones.
            downloadingShell.set(false);
        }
    }

    /**
     * Opens the file chooser, first asking for camera permission when the page wants capture and
     * the permission is not granted. In that case the parameters are parked and true is returned,
     * and onRequestPermissionsResult launches the chooser later. If the permission request itself
     * throws, the chooser opens at once without the camera.
     */
    private boolean handleFileChooser(final WebChromeClient.FileChooserParams params) {
        final boolean wantCapture = params != null && params.isCaptureEnabled();
        if (wantCapture && !hasPermission(Manifest.permission.CAMERA)) {
            pendingChooserParams = params;
            try {
                androidx.core.app.ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA}, CAMERA_PERM_REQUEST_CODE);
                return true;
            } catch (Exception ignored) {
                pendingChooserParams = null;
            }
        }
        final boolean includeCamera = wantCapture && hasPermission(Manifest.permission.CAMERA);
        return launchChooser(params, includeCamera);
    }

    /**
     * Tries the chooser with its optional camera entry, then the WebView's own picker intent. When
     * both fail, the callback and camera URI are dropped and false is returned, which
     * onShowFileChooser passes back to the WebView.
     */
    private boolean launchChooser(WebChromeClient.FileChooserParams params, boolean includeCamera) {
        try {
            startActivityForResult(buildChooserIntent(params, includeCamera), FILE_CHOOSER_REQUEST_CODE);
            return true;
        } catch (Exception e) {
            try {
                startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST_CODE);
                return true;
            } catch (Exception e2) {
                filePathCallback = null;
                cameraOutputUri = null;
                return false;
            }
        }
    }

    private Intent buildChooserIntent(WebChromeClient.FileChooserParams params,
                                      boolean includeCamera) {
        // The page's own picker intent goes inside a system chooser so the camera intent can be
        // offered beside it as an initial intent.
        final Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INTENT, params.createIntent());
        if (includeCamera) {
            final Intent cameraIntent = buildCameraIntent(params);
            if (cameraIntent != null) {
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ cameraIntent });
            }
        }
        return chooser;
    }

    /**
     * Builds a capture intent, or returns null when no camera app can handle it. Any accept type
     * containing "video" switches to video, so "video/mp4" records to an .mp4 file. The output
     * file goes in the cache's camera folder and is exposed through FileProvider; setting
     * cameraOutputUri here is what lets onActivityResult return the capture.
     */
    private Intent buildCameraIntent(WebChromeClient.FileChooserParams params) {
        final String[] accept = params != null ? params.getAcceptTypes() : null;
        boolean video = false;
        if (accept != null) {
            for (String t : accept) {
                if (t != null && t.toLowerCase(Locale.ROOT).contains("video")) video = true;
            }
        }
        final Intent cam = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE
                : MediaStore.ACTION_IMAGE_CAPTURE);
        if (cam.resolveActivity(getPackageManager()) == null) return null;
        try {
            File dir = new File(getCacheDir(), "camera");
            if (!dir.exists()) dir.mkdirs();
            File out = new File(dir, "cap_" + System.currentTimeMillis()
                    + (video ? ".mp4" : ".jpg"));
            cameraOutputUri = FileProvider.getUriForFile(
                    this, getPackageName() + ".fileprovider", out);
            cam.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
            cam.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Extras that some camera apps read to open on the front camera; other apps ignore
            // them.
            cam.putExtra("android.intent.extras.CAMERA_FACING", 1);
            cam.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
            cam.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
            return cam;
        } catch (Exception e) {
            cameraOutputUri = null;
            return null;
        }
    }

    /**
     * Decodes at most the first 4096 bytes as UTF-8, lowercases them and looks for a doctype, an
     * html tag or the app's own marker text.
     */
    private static boolean looksLikeHtml(byte[] buf) {
        try {
            String head = new String(buf, 0, Math.min(buf.length, 4096), "utf-8").toLowerCase();
            return head.contains("<!doctype") || head.contains("<html")
                    || head.contains("zenvinor");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Queues a download with the system DownloadManager, for https URLs only. The file name comes
     * from the URL, Content-Disposition and MIME type, the file lands in the public Downloads
     * folder with a notification on completion, and a toast shows the name. Any error drops the
     * download without notice.
     */
    private void startDownload(String url, String userAgent, String contentDisposition, String mimeType) {
        if (url == null || !url.startsWith("https://")) return;
        try {
            String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setMimeType(mimeType);
            req.addRequestHeader("User-Agent", userAgent);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (dm != null) {
                dm.enqueue(req);
                Toast.makeText(this, filename, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Asks once per install to exempt the app from battery optimisation. The prompted flag is
     * saved before the check, so the user is never asked again, whether the device was already
     * exempt or the user declined. If the direct request screen cannot open, the general
     * optimisation list is shown.
     */
    private void requestBatteryExemption() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
            android.content.SharedPreferences p = getSharedPreferences("vizo", MODE_PRIVATE);
            if (p.getBoolean("rel_prompted", false)) return;
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            boolean already = pm != null
                    && pm.isIgnoringBatteryOptimizations(getPackageName());
            p.edit().putBoolean("rel_prompted", true).apply();
            if (already) return;
            try {
                startActivity(new Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        .setData(Uri.parse("package:" + getPackageName())));
            } catch (Exception e) {
                startActivity(new Intent(
                        Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            }
        } catch (Exception ignored) { }
    }

    /**
     * On API 33 and later, asks for notification permission if it is missing; its request code has
     * no branch in onRequestPermissionsResult.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (!hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
            androidx.core.app.ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NOTIF_PERM_REQUEST_CODE);
        }
    }

    private boolean hasPermission(String permission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Answers a page's camera or microphone request. Pages whose host is neither the main host nor
     * one of its subdomains are denied. When every needed runtime permission is already held, all
     * listed resources are granted. Otherwise the request waits while the missing permissions are
     * asked for, and onRequestPermissionsResult grants what was allowed.
     */
    private void handlePermissionRequest(PermissionRequest request) {
        final Uri origin = request.getOrigin();
        final String host = origin != null ? origin.getHost() : null;
        final boolean trusted = host != null && (host.equals(HOST_MAIN) || host.endsWith(HOST_SUFFIX));
        if (!trusted) {
            request.deny();
            return;
        }
        final String[] resources = request.getResources();
        boolean wantVideo = false;
        boolean wantAudio = false;
        for (String r : resources) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) wantVideo = true;
            else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) wantAudio = true;
        }
        List<String> missing = new ArrayList<>();
        if (wantVideo && !hasPermission(Manifest.permission.CAMERA)) {
            missing.add(Manifest.permission.CAMERA);
        }
        if (wantAudio && !hasPermission(Manifest.permission.RECORD_AUDIO)) {
            missing.add(Manifest.permission.RECORD_AUDIO);
        }
        if (missing.isEmpty()) {
            request.grant(request.getResources());
        } else {
            pendingPermissionRequest = request;
            androidx.core.app.ActivityCompat.requestPermissions(this,
                    missing.toArray(new String[0]), PERM_REQUEST_CODE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The signature check runs first, so tamperState is already set when the first integrity
        // refresh runs 1.5 s later.
        checkAppSignature();
        keyGate = new HardwareKeyGate(this);

        writeDiag(this, "app.ver", BuildConfig.VERSION_NAME);

        webView = findViewById(R.id.webview);

        webView.setBackgroundColor(0xFF111827);
        splashView = findViewById(R.id.splash);
        errorView = findViewById(R.id.error_view);

        findViewById(R.id.retry_button).setOnClickListener(v -> onRetryClick(v));

        webView.postDelayed(() -> refreshProofs(), 1500);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The proximity wake lock is created only when supported; connectCall and endCall skip it
        // while it is null.
        if (pm != null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            callWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "zenvinor:call");
            callWakeLock.setReferenceCounted(false);
        }

        // Remote debugging is off, while script, DOM storage and database storage are on for the
        // web app.
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Media in the page may start without a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);

        // File URL access is off in every form, while content URIs stay readable.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        // Pages served over https may not load http subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportMultipleWindows(false);
        settings.setGeolocationEnabled(false);
        try {
            settings.setSaveFormData(false);
        } catch (Throwable ignored) { }
        try {
            settings.setSavePassword(false);
        } catch (Throwable ignored) { }
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        final String baseUA = settings.getUserAgentString();
        // Appends the app token, and adds the bridge token only when the message channel is the
        // bridge in use.
        settings.setUserAgentString(baseUA
                + " ZenviNorApp/2.7.7"
                + (supportsBridge ? " VizoBridge/1" : ""));
        userAgent = settings.getUserAgentString();

        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new WebViewClient() {
            private void hideSplash() { splashView.setVisibility(View.GONE); }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The finished page counts as the error page when a failure was recorded and one
                // of these holds: the URL is null, no failed URL was known, the URL equals the
                // failed one, or it uses an error, data or about scheme. In that case the error
                // view stays up and a retry is queued.
                if (errorUrl != null && (url == null || errorUrl.isEmpty()
                        || url.equals(errorUrl)
                        || url.startsWith("chrome-error:")
                        || url.startsWith("data:")
                        || url.startsWith("about:"))) {
                    splashView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    scheduleRetry(ERROR_RETRY_INTERVAL_MS);
                    return;
                }
                // Any other finish is a real load, so the error record is cleared.
                errorUrl = null;

                // The splash fades over 260 ms once per load, and the error view is hidden at the
                // same moment.
                if (!uiRevealed) {
                    uiRevealed = true;
                    errorView.setVisibility(View.GONE);
                    splashView.animate().alpha(0f).setDuration(260)
                            .withEndAction(this::hideSplash)
                            .start();
                }

                // While online on an app page, the offline copy is refreshed when it is missing or
                // older than six hours, which is 21,600,000 ms.
                if (url != null && url.startsWith(SHELL_ORIGIN + PATH_APP)
                        && isNetworkAvailable()) {
                    final File shell = cachedShellFile();
                    if (!shell.exists()
                            || System.currentTimeMillis() - shell.lastModified() > 6L * 60 * 60 * 1000) {
                        startShellDownload();
                    }
                }

                // The trailing slash limits channels to pages of the exact shell origin, and
                // bridgeReady limits them to one per load.
                if (supportsBridge && !bridgeReady && url != null
                        && url.startsWith(SHELL_ORIGIN + "/")) {
                    setupBridgeChannel();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // A new page loses the old channel, so onPageFinished sets up a fresh one.
                bridgeReady = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // Only main-frame failures show the error view; failed images or scripts are
                // ignored.
                if (request.isForMainFrame()) {
                    splashView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    uiRevealed = false;
                    errorUrl = request.getUrl() != null
                            ? request.getUrl().toString() : "";
                    scheduleRetry(ERROR_RETRY_INTERVAL_MS);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {
                try {
                    // This runs off the main thread. Any main-frame request cancels a pending
                    // automatic retry, because a load is already under way.
                    if (request != null && request.isForMainFrame()) {
                        mainHandler.removeCallbacks(retryRunnable);
                    }
                    // Only GET main-frame requests to the exact main host under the app path can
                    // get the offline copy; subdomains cannot.
                    if (request != null && request.isForMainFrame()
                            && "GET".equalsIgnoreCase(request.getMethod())) {
                        final Uri u = request.getUrl();
                        final String p = u != null ? u.getPath() : null;
                        final boolean appPath = u != null
                                && HOST_MAIN.equals(u.getHost())
                                && p != null
                                && (p.equals(PATH_APP) || p.startsWith(PATH_APP_PREFIX));
                        if (appPath) {
                            // Offline: serve the cached app shell instead of the network page.
                            if (!isNetworkAvailable()) {
                                final byte[] cached = readShellFile();
                                // Copies under 200 bytes are not served; returning null lets the
                                // WebView try the network and fail in the usual way.
                                if (cached != null && cached.length >= 200) {
                                    final Map<String, String> h = new HashMap<>();
                                    h.put("Cache-Control", "no-store");
                                    h.put("Access-Control-Allow-Origin", "*");
                                    return new WebResourceResponse(
                                            "text/html", "utf-8", 200, "OK", h,
                                            new ByteArrayInputStream(cached));
                                }
                            }
                        }
                    }
                } catch (Exception ignored) { }
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String host = uri.getHost();
                // The main host and its subdomains stay inside the WebView.
                if (host != null && (host.equals(HOST_MAIN) || host.endsWith(HOST_SUFFIX))) {
                    return false;
                }
                String scheme = uri.getScheme();
                final String sc = scheme == null ? "" : scheme.toLowerCase(Locale.ROOT);
                // These schemes are swallowed: returning true without acting keeps them from
                // loading anywhere.
                if (sc.equals("intent") || sc.equals("javascript")
                        || sc.equals("file") || sc.equals("content")
                        || sc.equals("data")) {
                    return true;
                }
                // Every other link is handed to whatever app handles it, and the WebView never
                // loads it itself; with no handler, the link does nothing.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Moved to the UI thread, where the permission dialog is started.
                runOnUiThread(() -> handlePermissionRequest(request));
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback callback,
                                             FileChooserParams params) {
                // An earlier request that is still waiting gets null first, so only one callback
                // is ever pending.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = callback;
                return handleFileChooser(params);
            }
        });

        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                onDownloadRequested(url, userAgent, contentDisposition, mimeType, contentLength));

        // On releases without message channels, the same bridge object is exposed directly to
        // script.
        if (!supportsBridge) {
            webView.addJavascriptInterface(jsBridge, "VizoNative");
        }

        requestNotificationPermission();
        VizoMessagingService.createMessageChannel(
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        try {
            // The token arrives asynchronously and is stored for the page to read later.
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> storeFcmToken(token));
        } catch (Exception ignored) { }

        try {
            ConnectivityManager cm = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // onAvailable runs off the main thread, so the error-view check is moved onto it;
                // a retry is queued only while the error view is showing.
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    private void retryIfNeeded() {
                        if (webView != null && errorView.getVisibility() == View.VISIBLE) {
                            scheduleRetry(1500);
                        }
                    }

                    @Override
                    public void onAvailable(Network network) {
                        runOnUiThread(() -> retryIfNeeded());
                    }
                };
                cm.registerNetworkCallback(
                        new NetworkRequest.Builder()
                                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                .build(),
                        networkCallback);
            }
        } catch (Exception ignored) {
            networkCallback = null;
        }

        // A fresh start loads the call deep link from the launch intent, or else the start page. A
        // recreated activity restores the WebView history instead and marks the UI as revealed,
        // since there is no splash to fade.
        if (savedInstanceState == null) {
            String callUrl = callUrlFromIntent(getIntent());
            webView.loadUrl(callUrl != null ? callUrl : APP_URL);
        } else {
            webView.restoreState(savedInstanceState);
            splashView.setVisibility(View.GONE);
            uiRevealed = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Camera permission for the file chooser. Only the first result is read, and the chooser
        // includes the camera entry only if that result was a grant.
        if (requestCode == CAMERA_PERM_REQUEST_CODE) {
            final WebChromeClient.FileChooserParams pending = pendingChooserParams;
            pendingChooserParams = null;
            final boolean granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (pending != null) {
                // launchChooser drops the callback when it fails, so it is held here to answer.
                final ValueCallback callback = filePathCallback;
                final boolean launched = launchChooser(pending, granted);
                if (!launched && callback != null) {
                    callback.onReceiveValue(null);
                }
            }
            return;
        }

        // WebView media permissions. Each requested resource is granted only if its runtime
        // permission is held now, checked fresh rather than read from grantResults. For example, a
        // request for camera and microphone where only the microphone was allowed grants the audio
        // resource alone; if nothing was allowed, the request is denied.
        if (requestCode != PERM_REQUEST_CODE) return;
        PermissionRequest req = pendingPermissionRequest;
        if (req == null) return;
        pendingPermissionRequest = null;
        List<String> granted = new ArrayList<>();
        for (String r : req.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)
                    && hasPermission(Manifest.permission.CAMERA)) {
                granted.add(r);
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)
                    && hasPermission(Manifest.permission.RECORD_AUDIO)) {
                granted.add(r);
            }
        }
        if (granted.isEmpty()) {
            req.deny();
        } else {
            req.grant(granted.toArray(new String[0]));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Answers the chooser callback. A cancelled result gives null. A result with neither data
        // nor clip data is taken as a camera capture written to cameraOutputUri, and anything else
        // is parsed as picked files. Both fields are cleared afterwards so the next chooser starts
        // clean.
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            // With no callback waiting there is nothing to answer, so only the camera URI is
            // dropped.
            if (filePathCallback == null) {
                cameraOutputUri = null;
                return;
            }
            Uri[] results = null;
            if (resultCode == RESULT_OK) {
                if (data == null
                        || (data.getData() == null && data.getClipData() == null)) {
                    if (cameraOutputUri != null) {
                        results = new Uri[]{cameraOutputUri};
                    } else {
                        results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                    }
                } else {
                    results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                }
            }
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
            cameraOutputUri = null;
        }
    }

    private void onDownloadRequested(String url, String userAgent, String contentDisposition,
                                     String mimeType, long contentLength) {
        startDownload(url, userAgent, contentDisposition, mimeType);
    }

    /**
     * Native methods the page calls, either directly through addJavascriptInterface or through
     * handleBridgeMessage on jsExecutor. Getters read volatile fields or preferences and return at
     * once. Methods that touch audio, the window or services post their work to the UI thread and
     * return before it runs.
     */
    private class JsBridge {
        @JavascriptInterface public String tamperState()          { return tamperState; }
        @JavascriptInterface public String raspSignals()          {
            return raspState == null ? "" : raspState;
        }
        /**
         * Returns the KeyAttestation chain for the page's nonce, or empty text on any throwable.
         */
        @JavascriptInterface public String appProof(String nonce) {
            try { return KeyAttestation.getAttestationChain(nonce); }
            catch (Throwable t) { return ""; }
        }
        /**
         * Same contract for RemoteTokenFetcher: its result, or empty text on failure.
         */
        @JavascriptInterface public String playProof(String nonce, String projectNumber) {
            try {
                return RemoteTokenFetcher.fetch(getApplicationContext(), nonce, projectNumber);
            } catch (Throwable t) { return ""; }
        }
        /**
         * Maps the overlay level to "full", "partial" or empty text.
         */
        @JavascriptInterface public String overlayObscured() {
            final int lvl = overlayLevel;
            if (lvl >= 2) return "full";
            if (lvl == 1) return "partial";
            return "";
        }
        /**
         * The three gate methods answer with empty text or "unavailable" when keyGate was not
         * created.
         */
        @JavascriptInterface public String provisionOfflineGate() {
            return keyGate == null ? "" : keyGate.provision();
        }
        @JavascriptInterface public String verifyOfflineGate(String absenceToken) {
            return keyGate == null ? "unavailable" : keyGate.verify(absenceToken);
        }
        @JavascriptInterface public String offlineGateStatus() {
            return keyGate == null ? "unavailable" : keyGate.availability();
        }

        /**
         * Call events log where noted and move to the UI thread; each returns before its work
         * runs.
         */
        @JavascriptInterface public void callRinging()   { writeDiag(MainActivity.this, "bridge.callRinging", "in"); runOnUiThread(this::answerCall); }
        @JavascriptInterface public void callStarted()   { writeDiag(MainActivity.this, "bridge.callStarted", "in"); runOnUiThread(this::connectCall); }
        @JavascriptInterface public void callEnded()     { runOnUiThread(this::endCall); }
        @JavascriptInterface public void setSpeaker(boolean on) { runOnUiThread(() -> routeSpeaker(on)); }

        /**
         * Adds or clears FLAG_SECURE on the window, which keeps its content out of screenshots and
         * non-secure displays.
         */
        @JavascriptInterface public void setSecure(boolean secure) {
            runOnUiThread(() -> {
                try {
                    if (secure) getWindow().addFlags(
                            android.view.WindowManager.LayoutParams.FLAG_SECURE);
                    else getWindow().clearFlags(
                            android.view.WindowManager.LayoutParams.FLAG_SECURE);
                } catch (Exception ignored) { }
            });
        }

        @JavascriptInterface public void setCallVolume(double percent) {
            writeDiag(MainActivity.this, "bridge.setCallVolume", String.valueOf(percent));
            runOnUiThread(() -> applyVolume(percent));
        }

        @JavascriptInterface public String getFcmToken() {
            return getSharedPreferences("vizo", MODE_PRIVATE).getString("fcm_token", "");
        }
        @JavascriptInterface public void playRingtone(String tone) {
            runOnUiThread(() -> MainActivity.this.startRingtone());
        }
        @JavascriptInterface public void stopRingtone() {
            writeDiag(MainActivity.this, "bridge.stopRingtone", "in");
            runOnUiThread(() -> stopRing());
        }
        /**
         * Turns the diagnostic log on or off; writeDiag checks this flag on every call.
         */
        @JavascriptInterface public void setDiag(boolean on) {
            getSharedPreferences("vizo", MODE_PRIVATE).edit().putBoolean("diag_on", on).apply();
        }
        /**
         * Returns the whole log and resets it to an empty array, so each drain hands out the
         * entries gathered since the last one.
         */
        @JavascriptInterface public String drainDiag() {
            final android.content.SharedPreferences p = getSharedPreferences("vizo", MODE_PRIVATE);
            final String buf = p.getString("diag_buf", "[]");
            p.edit().putString("diag_buf", "[]").apply();
            return buf;
        }
        @JavascriptInterface public void openReliabilitySettings() {
            runOnUiThread(() -> openOemAutostartSettings());
        }
        /**
         * Returns "ok" as soon as a save is started, before decoding or writing, so a later
         * failure is not reported to the page.
         */
        @JavascriptInterface public String saveToGallery(String dataUrl, String name, String mime) {
            if (dataUrl != null && !dataUrl.isEmpty()) {
                saveMediaAsync(dataUrl, name, mime);
                return "ok";
            }
            return "";
        }

        /**
         * Answering stops the ring, starts CallService in the foreground and keeps the screen on.
         */
        private void answerCall() {
            stopRinging("answered");
            try {
                androidx.core.content.ContextCompat.startForegroundService(MainActivity.this,
                        new Intent(MainActivity.this, CallService.class));
                getWindow().addFlags(
                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception ignored) { }
        }

        /**
         * Once the call connects, the ring stops, call focus is taken, communication mode is set,
         * and the proximity lock is acquired if it is not already held.
         */
        private void connectCall() {
            stopRinging("connected");
            try {
                requestCallAudioFocus();
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                if (callWakeLock != null && !callWakeLock.isHeld()) {
                    callWakeLock.acquire();
                }
            } catch (Exception ignored) { }
        }

        /**
         * Undoes the call audio state in turn: the volume boost through applyCallVolume(1.0), the
         * chosen device or speakerphone, communication mode, focus, keep-screen-on, the wake lock
         * and CallService.
         */
        private void endCall() {
            applyCallVolume(1.0);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    audioManager.clearCommunicationDevice();
                } else {
                    audioManager.setSpeakerphoneOn(false);
                }
                audioManager.setMode(AudioManager.MODE_NORMAL);
                abandonCallAudioFocus();
                getWindow().clearFlags(
                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (callWakeLock != null && callWakeLock.isHeld()) callWakeLock.release();
                stopService(new Intent(MainActivity.this, CallService.class));
            } catch (Exception ignored) { }
        }

        private void routeSpeaker(boolean on) {
            routeCallAudio(on);
        }

        private void applyVolume(double percent) {
            applyCallVolume(percent);
        }

        private void stopRing() {
            stopRinging("bridge");
        }
    }

    /**
     * Error reply carrying the request id, ok set to false and a short code in e; null only if
     * building the JSON fails.
     */
    private static String errorReply(long id, String error) {
        try {
            return new JSONObject().put("id", id).put("ok", false).put("e", error).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only a real JSON true counts; the string "true" or a missing argument gives false.
     */
    private static boolean getBoolArg(JSONArray a, int i) {
        Object v = a.opt(i);
        return v instanceof Boolean && (Boolean) v;
    }

    /**
     * Anything that is not a number gives 0, so the string "2" becomes 0.0, which applyCallVolume
     * treats as a restore.
     */
    private static double getDoubleArg(JSONArray a, int i) {
        Object v = a.opt(i);
        return v instanceof Number ? ((Number) v).doubleValue() : 0d;
    }

    /**
     * JSON null or a missing slot gives null; other values become text, so 42 is passed as "42".
     */
    private static String getStringArg(JSONArray a, int i) {
        Object v = a.opt(i);
        return (v == null || v == JSONObject.NULL) ? null : (v instanceof String ? (String) v : String.valueOf(v));
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and leaves the activity only from the first
        // page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the app as in the foreground so automatic reloads may run, then refreshes
        // integrity data, subject to its 45-second throttle.
        inForeground = true;
        refreshProofs();
        writeDiag(this, "onResume", "uiRevealed=" + uiRevealed);
        if (webView != null) {
            try {
                webView.onResume();
                webView.resumeTimers();
            } catch (Exception ignored) { }
            // Once the UI is up, the page's resume hook is called if the page defines one; the
            // result, or NO-HOOK, goes to the diagnostic log.
            if (uiRevealed) {
                webView.evaluateJavascript(
                        "(window.__vizoResume?window.__vizoResume():'NO-HOOK')",
                        this::logResumeEval);
            }
        }
        // Returning to an error screen tries again after 800 ms instead of waiting out the
        // 15-second retry.
        if (webView != null && errorView.getVisibility() == View.VISIBLE) {
            scheduleRetry(800);
        }
        VizoMessagingService.cancelCallNotification(
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        if (webView != null) {
            // The battery prompt waits 3.5 s and is shown at most once per install.
            webView.postDelayed(() -> requestBatteryExemption(), 3500);
        }
    }

    private void logResumeEval(String result) {
        writeDiag(this, "resume.eval", result);
    }

    @Override
    protected void onPause() {
        super.onPause();
        inForeground = false;
        writeDiag(this, "onPause", "");
        // Cookies held in memory are written to storage before the app leaves the foreground.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current; only intents carrying a call id reload the page.
        setIntent(intent);
        String callUrl = callUrlFromIntent(intent);
        writeDiag(this, "onNewIntent", callUrl != null ? "call-reload" : "app");
        if (callUrl != null && webView != null) webView.loadUrl(callUrl);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history for the restoreState path in onCreate.
        if (webView != null) webView.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        // Teardown stops ringing and closes the channel port first. Shutting down jsExecutor lets
        // queued work finish, but later execute calls throw, and handleBridgeRequest ignores that.
        stopRinging("destroy");
        if (bridgePort != null) {
            try { bridgePort.close(); } catch (Exception ignored) { }
            bridgePort = null;
        }
        jsExecutor.shutdown();
        try {
            if (callWakeLock != null && callWakeLock.isHeld()) callWakeLock.release();
        } catch (Exception ignored) { }
        // A call still running goes with the page, so its audio state is undone as callEnded does.
        jsBridge.endCall();
        // The pending retry and the network callback are removed before the WebView is destroyed
        // and its field nulled, which retryLoad checks.
        mainHandler.removeCallbacks(retryRunnable);
        try {
            if (networkCallback != null) {
                ConnectivityManager cm = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                cm.unregisterNetworkCallback(networkCallback);
            }
        } catch (Exception ignored) { }
        networkCallback = null;
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Creates a message channel and hands one end to the page, closing any earlier native port.
     * The handshake carries the other port and is posted only to the shell origin, so a page of
     * another origin does not receive it. Incoming messages arrive on bridgeHandler. If anything
     * fails, bridgeReady stays false and the next finished page tries again.
     */
    private void setupBridgeChannel() {
        if (webView == null) return;
        try {
            WebMessagePort[] ports = webView.createWebMessageChannel();
            if (bridgePort != null) {
                try { bridgePort.close(); } catch (Exception ignored) { }
            }

            final WebMessagePort channelPort = ports[0];
            bridgePort = channelPort;

            channelPort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                @Override
                public void onMessage(WebMessagePort port, WebMessage message) {
                    handleBridgeRequest(channelPort, message == null ? null : message.getData());
                }
            }, bridgeHandler);
            WebMessage handshake = new WebMessage(
                    "vizo-bridge/1", new WebMessagePort[]{ ports[1] });
            webView.postWebMessage(handshake, Uri.parse(SHELL_ORIGIN));
            bridgeReady = true;
        } catch (Exception ignored) {
            bridgeReady = false;
        }
    }

    private void handleBridgeRequest(WebMessagePort fromPort, String data) {
        // Messages from any port other than the current one are dropped. The work then moves to
        // jsExecutor so slow calls such as attestation do not block the main thread.
        if (data == null || fromPort != bridgePort) return;
        try {
            jsExecutor.execute(() -> dispatchBridgeMessage(data, fromPort));
        } catch (Exception ignored) { }
    }

    private void dispatchBridgeMessage(String data, WebMessagePort port) {
        // A null reply, from a malformed envelope, gets no answer; every other reply goes back
        // through the main thread.
        String reply = handleBridgeMessage(data);
        if (reply == null) return;
        bridgeHandler.post(() -> postReply(port, reply));
    }

    private void postReply(WebMessagePort port, String reply) {
        // A reply for a channel that was replaced in the meantime is dropped.
        if (port != bridgePort) return;
        try {
            port.postMessage(new WebMessage(reply));
        } catch (Exception ignored) { }
    }

    // Handles a {"id", "m", "a"} request from the message-port bridge and builds the JSON reply.
    private String handleBridgeMessage(String envelope) {
        final long id;
        final String m;
        final JSONArray a;
        try {
            JSONObject env = new JSONObject(envelope);
            // Input that is not JSON, or lacks id or m, gets no reply; a missing or non-array a
            // counts as no arguments.
            if (!env.has("id") || !env.has("m")) return null;
            id = env.getLong("id");
            m = env.getString("m");
            JSONArray raw = env.optJSONArray("a");
            a = raw != null ? raw : new JSONArray();
        } catch (Exception e) {
            return null;
        }

        try {
            // Each method needs an exact argument count or it gets an "arity" error. For example,
            // {"id":7,"m":"overlayObscured","a":[]} at level 1 replies
            // {"id":7,"ok":true,"r":"partial"}, while {"id":8,"m":"setSpeaker","a":[]} replies
            // {"id":8,"ok":false,"e":"arity"}.
            final int n = a.length();
            final String result;
            switch (m) {
                case "tamperState":          if (n != 0) return errorReply(id, "arity");
                    result = jsBridge.tamperState(); break;
                case "raspSignals":          if (n != 0) return errorReply(id, "arity");
                    result = jsBridge.raspSignals(); break;
                case "appProof":             if (n != 1) return errorReply(id, "arity");
                    result = jsBridge.appProof(getStringArg(a, 0)); break;
                case "playProof":            if (n != 2) return errorReply(id, "arity");
                    result = jsBridge.playProof(getStringArg(a, 0), getStringArg(a, 1)); break;
                case "overlayObscured":      if (n != 0) return errorReply(id, "arity");
                    result = jsBridge.overlayObscured(); break;
                case "provisionOfflineGate": if (n != 0) return errorReply(id, "arity");
                    result = jsBridge.provisionOfflineGate(); break;
                case "verifyOfflineGate":    if (n != 1) return errorReply(id, "arity");
                    result = jsBridge.verifyOfflineGate(getStringArg(a, 0)); break;
                case "offlineGateStatus":    if (n != 0) return errorReply(id, "arity");
                    result = jsBridge.offlineGateStatus(); break;
                case "callRinging":          if (n != 0) return errorReply(id, "arity");
                    jsBridge.callRinging();  result = null; break;
                case "callStarted":          if (n != 0) return errorReply(id, "arity");
                    jsBridge.callStarted();  result = null; break;
                case "callEnded":            if (n != 0) return errorReply(id, "arity");
                    jsBridge.callEnded();    result = null; break;
                case "setSpeaker":           if (n != 1) return errorReply(id, "arity");
                    jsBridge.setSpeaker(getBoolArg(a, 0)); result = null; break;
                case "setSecure":            if (n != 1) return errorReply(id, "arity");
                    jsBridge.setSecure(getBoolArg(a, 0)); result = null; break;
                case "setCallVolume":        if (n != 1) return errorReply(id, "arity");
                    jsBridge.setCallVolume(getDoubleArg(a, 0)); result = null; break;
                case "getFcmToken":          if (n != 0) return errorReply(id, "arity");
                    result = jsBridge.getFcmToken(); break;
                case "playRingtone":         if (n != 1) return errorReply(id, "arity");
                    jsBridge.playRingtone(getStringArg(a, 0)); result = null; break;
                case "stopRingtone":         if (n != 0) return errorReply(id, "arity");
                    jsBridge.stopRingtone(); result = null; break;
                case "setDiag":              if (n != 1) return errorReply(id, "arity");
                    jsBridge.setDiag(getBoolArg(a, 0)); result = null; break;
                case "drainDiag":            if (n != 0) return errorReply(id, "arity");
                    result = jsBridge.drainDiag(); break;
                case "openReliabilitySettings": if (n != 0) return errorReply(id, "arity");
                    jsBridge.openReliabilitySettings(); result = null; break;
                case "saveToGallery":        if (n != 3) return errorReply(id, "arity");
                    result = jsBridge.saveToGallery(getStringArg(a, 0), getStringArg(a, 1), getStringArg(a, 2)); break;
                default:
                    return errorReply(id, "unknown");
            }
            // Methods without a result reply with only the id and ok set to true; a getter that
            // returns null also leaves out r.
            JSONObject reply = new JSONObject().put("id", id).put("ok", true);
            if (result != null) reply.put("r", result);
            return reply.toString();
        } catch (Exception e) {
            // Any throw inside a handler becomes an "error" reply with the same id.
            return errorReply(id, "error");
        }
    }

    /**
     * Opens the autostart settings screen for a few device makers, matched by a substring of the
     * lowercased manufacturer name. When none matches, or that screen cannot be opened, the app's
     * own details page in system settings opens instead.
     */
    private void openOemAutostartSettings() {
        final String mfr = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        ComponentName cn = null;
        if (mfr.contains("xiaomi") || mfr.contains("redmi") || mfr.contains("poco")) {
            cn = new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity");
        } else if (mfr.contains("oppo") || mfr.contains("realme")) {
            cn = new ComponentName("com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity");
        } else if (mfr.contains("vivo")) {
            cn = new ComponentName("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
        } else if (mfr.contains("letv")) {
            cn = new ComponentName("com.letv.android.letvsafe",
                    "com.letv.android.letvsafe.AutobootManageActivity");
        }
        if (cn != null) try { startActivity(new Intent().setComponent(cn)); return; }
        catch (Exception ignored) { }
        try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + getPackageName()))); } catch (Exception ignored) { }
    }

    // Marks the install as repackaged when no APK signer matches the release certificate.
    private void checkAppSignature() {
        try {
            PackageManager pm = getPackageManager();
            List<byte[]> certs = new ArrayList<>();
            // On API 28 and later, the package manager checks the fingerprint first; a match
            // returns with tamperState left empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    byte[] pinned = hexToBytes(RELEASE_CERT_SHA256);
                    if (pinned != null && pm.hasSigningCertificate(
                            getPackageName(), pinned,
                            PackageManager.CERT_INPUT_SHA256)) return;
                } catch (Throwable ignored) { }
                // Failing that, the current signers' certificates are collected; missing signing
                // data returns without marking the app.
                SigningInfo si = pm.getPackageInfo(getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                if (si == null) return;
                Signature[] signers = si.getApkContentsSigners();
                if (signers == null) return;
                for (Signature s : signers) certs.add(s.toByteArray());
            } else {
                // Before API 28, the older signatures field is used.
                @SuppressWarnings("deprecation")
                PackageInfo pi = pm.getPackageInfo(getPackageName(),
                        PackageManager.GET_SIGNATURES);
                Signature[] sigs = pi.signatures;
                if (sigs == null) return;
                for (Signature s : sigs) certs.add(s.toByteArray());
            }
            if (certs.isEmpty()) return;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Any certificate whose SHA-256 matches ends the check with the app unmarked; the app
            // is marked only when every digest differs. Any exception resets the state to empty.
            for (byte[] certBytes : certs) {
                String fp = toHex(md.digest(certBytes));
                if (RELEASE_CERT_SHA256.equalsIgnoreCase(fp)) return;
            }
            tamperState = "repackaged";
        } catch (Exception ignored) {
            tamperState = "";
        }
    }

    /**
     * Parses hex pairs into bytes, so 64 characters give 32 bytes. Empty, odd-length or non-hex
     * input gives null, which skips the package-manager check.
     */
    private static byte[] hexToBytes(String hex) {
        try {
            if (hex == null) return null;
            int n = hex.length();
            if (n == 0 || (n & 1) != 0) return null;
            byte[] out = new byte[n / 2];
            for (int i = 0; i < n; i += 2) {
                int hi = Character.digit(hex.charAt(i), 16);
                int lo = Character.digit(hex.charAt(i + 1), 16);
                if (hi < 0 || lo < 0) return null;
                out[i / 2] = (byte) ((hi << 4) | lo);
            }
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Writes two lowercase hex digits per byte. Masking handles negative bytes, so -1 becomes
     * "ff".
     */
    private static String toHex(byte[] bytes) {
        final char[] HEX = "0123456789abcdef".toCharArray();
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0xF]);
            sb.append(HEX[b & 0xF]);
        }
        return sb.toString();
    }

    /**
     * Each save runs on its own new thread, and the method returns at once.
     */
    private void saveMediaAsync(final String dataUrl, final String name, final String mime) {
        new Thread(() -> saveBase64ToGallery(dataUrl, mime, name)).start();
    }

    /**
     * Decodes a base64 payload and saves it to shared media storage, choosing the folder by MIME
     * type. A data URL loses everything up to its first comma; any other string is decoded whole.
     * Decoding errors and all other failures end the save without notice.
     */
    private void saveBase64ToGallery(String dataUrl, String mime, String name) {
        try {
            if (dataUrl == null || dataUrl.isEmpty()) return;

            int comma = dataUrl.indexOf(',');
            String b64 = (dataUrl.startsWith("data:") && comma > -1)
                    ? dataUrl.substring(comma + 1) : dataUrl;
            byte[] data = Base64.decode(b64, Base64.DEFAULT);
            if (data.length == 0) return;

            String m = mime == null ? "" : mime.toLowerCase();

            // The name is cut to its last path segment and stripped of "..". If nothing is left, a
            // timestamped default takes its place. For example, a\b/..pic.jpg becomes pic.jpg.
            String display = (name == null || name.trim().isEmpty())
                    ? ("ZenviNor-" + System.currentTimeMillis())
                    : name.trim();
            display = display.replace('\\', '/');
            int slash = display.contains("/") ? display.lastIndexOf('/') : -1;
            if (slash >= 0) display = display.substring(slash + 1);
            display = display.replace("..", "").trim();
            if (display.isEmpty()) display = "ZenviNor-" + System.currentTimeMillis();

            // The mime prefix picks Pictures, Movies or Downloads, each with a ZenviNor subfolder.
            boolean isImage = m.startsWith("image/");
            boolean isVideo = m.startsWith("video/");

            // On API 29 and later, the file goes through MediaStore with IS_PENDING set during the
            // write and becomes visible once the flag is cleared; a failed write deletes the row.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri collection;
                String relDir;
                if (isImage) {
                    collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    relDir = Environment.DIRECTORY_PICTURES + "/ZenviNor";
                } else if (isVideo) {
                    collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    relDir = Environment.DIRECTORY_MOVIES + "/ZenviNor";
                } else {
                    collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    relDir = Environment.DIRECTORY_DOWNLOADS + "/ZenviNor";
                }

                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, display);
                if (!m.isEmpty()) cv.put(MediaStore.MediaColumns.MIME_TYPE, m);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, relDir);
                cv.put(MediaStore.MediaColumns.IS_PENDING, 1);

                ContentResolver resolver = getContentResolver();
                Uri item = resolver.insert(collection, cv);
                if (item == null) return;
                try (OutputStream os = resolver.openOutputStream(item)) {
                    if (os != null) {
                        os.write(data);
                        os.flush();
                    }
                } catch (Exception e) {
                    try {
                        resolver.delete(item, null, null);
                    } catch (Exception ignored) { }
                    return;
                }
                cv.clear();
                cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(item, cv, null, null);
                return;
            }

            // Older releases write straight into the public folder. While the name is taken, a
            // counter is added before the extension: a.jpg, then a(1).jpg, then a(2).jpg. The
            // media scanner is then told about the new file.
            String publicDir = isImage ? Environment.DIRECTORY_PICTURES
                    : isVideo ? Environment.DIRECTORY_MOVIES
                    : Environment.DIRECTORY_DOWNLOADS;
            File dir = new File(
                    Environment.getExternalStoragePublicDirectory(publicDir), "ZenviNor");
            if (!dir.exists()) dir.mkdirs();
            File out = new File(dir, display);
            int c = 1;
            while (out.exists()) {
                // A name whose only dot is its first character, such as .note, is treated as
                // having no extension, which gives .note(1).
                int dot = display.lastIndexOf('.');
                String base = dot > 0 ? display.substring(0, dot) : display;
                String ext = dot > 0 ? display.substring(dot) : "";
                out = new File(dir, base + "(" + (c++) + ")" + ext);
            }
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(data);
                fos.flush();
            }
            MediaScannerConnection.scanFile(
                    this, new String[]{out.getAbsolutePath()},
                    m.isEmpty() ? null : new String[]{m}, null);
        } catch (Throwable ignored) { }
    }
}
