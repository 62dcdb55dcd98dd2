/*
 * Drives the app's JavaScript bridge under Robolectric. Each test launches MainActivity, loads a
 * Page against it and sends JSON requests that carry an id, a method name m and an argument array
 * a over the page's message port. Replies echo the id with an ok flag and either a result r or an
 * error e, and the call helper asserts ok and returns r. The tests then check what each bridge
 * method leaves behind in Android services, the keystore, the window, media players and a test
 * content provider. launch must run before any send, because it creates the activity and the page.
 */
package com.zenvinor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebMessage;

import com.zenvinor.stubs.Page;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private Page page;
    /**
     * Request id counter used by send. It starts at zero in each test, so the first send uses id
     * 1, and the protocol test counts on this.
     */
    private int nextId;

    private void launch() {
        // Marks the proximity screen-off wake lock level as supported before the activity is
        // built, so the call tests can obtain and hold a wake lock.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new Page(activity);
        page.load();
    }

    private JSONObject send(String m, Object... args) throws Exception {
        // Each request gets a fresh id, and the varargs become the JSON argument array: send("m")
        // sends an empty array and send("m", 1) sends one element.
        String reply = page.call(new JSONObject().put("id", ++nextId).put("m", m)
                .put("a", new JSONArray(args)).toString());
        return new JSONObject(reply);
    }

    private String call(String m, Object... args) throws Exception {
        JSONObject reply = send(m, args);
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        // A method with no result replies without r, so call returns null for it. When ok is
        // false, the reply text is the failure message.
        return reply.optString("r", null);
    }

    @Test
    public void protocolAnswersByIdAndRefusesBadRequests() throws Exception {
        launch();
        // The exact reply text fixes the field order and shows that a default launch reports an
        // empty tamper state.
        assertEquals("{\"id\":7,\"ok\":true,\"r\":\"\"}",
                page.call("{\"id\":7,\"m\":\"tamperState\",\"a\":[]}"));
        assertEquals("{\"id\":8,\"ok\":true}", page.call("{\"id\":8,\"m\":\"setDiag\",\"a\":[false]}"));
        // These replies use ids 1 and 2 for the argument-count errors and id 3 for the unknown
        // method.
        assertEquals("arity", send("tamperState", 1).getString("e"));
        assertEquals("arity", send("appProof").getString("e"));
        assertEquals("unknown", send("launchMissiles").getString("e"));
        // Malformed requests get no reply: the next reply is the one for the request after them.
        page.port.postMessage(new WebMessage("not json"));
        page.port.postMessage(new WebMessage("{\"m\":\"tamperState\"}"));
        assertEquals(4, send("tamperState").getInt("id"));

        // A new page gets a new port; the old page's port is no longer answered.
        RoboWebMessagePort old = page.port;
        // Loading another page replaces the port.
        page.load("https://messenger.example/app/other");
        assertNotEquals(old, page.port);
        int answered = old.getReceivedMessages().size();
        // The request sent on the stale port gets no answer: the next reply still carries id 5,
        // and the old port's received count stays the same.
        old.postMessage(new WebMessage("{\"id\":99,\"m\":\"tamperState\",\"a\":[]}"));
        assertEquals(5, send("tamperState").getInt("id"));
        assertEquals(answered, old.getReceivedMessages().size());
    }

    @Test
    public void tamperStateIsRepackagedWhenNoSignerMatches() throws Exception {
        // Replaces the package's signing info with a single signature before launch, so no
        // expected signer matches.
        PackageInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature("0badc0de")});
        launch();
        assertEquals("repackaged", call("tamperState"));
    }

    @Test
    public void raspSignalsReportsTheDeviceChecks() throws Exception {
        launch();
        String report = "";
        // raspSignals returns empty until its checks finish, so the test polls up to 200 times at
        // 50 ms, about ten seconds in all.
        for (int i = 0; i < 200 && report.isEmpty(); i++) {
            Thread.sleep(50);
            report = call("raspSignals");
        }
        JSONObject json = new JSONObject(report);
        for (String key : new String[] {"root", "hook", "emulator", "debugger", "repackaged",
                "score", "flags", "osBucket", "modelBucket"}) {
            assertTrue(key, json.has(key));
        }
        assertFalse(json.getBoolean("repackaged"));
        // The OS bucket expected for the SDK the test runs on.
        assertEquals("android-15", json.getString("osBucket"));
    }

    @Test
    public void appProofAttestsTheChallengeWithAFreshKey() throws Exception {
        launch();
        // The last character becomes non-ASCII bytes in UTF-8, so the round trip covers bytes
        // above 0x7F.
        byte[] challenge = "challenge-\u00ff".getBytes("UTF-8");
        // appProof takes the challenge as unpadded, unwrapped, URL-safe Base64.
        String encoded = Base64.encodeToString(challenge,
                Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        // The result is a JSON array of Base64 certificates, leaf first and then its signer.
        JSONArray chain = new JSONArray(call("appProof", encoded));
        assertEquals(2, chain.length());
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate leaf = (X509Certificate) factory.generateCertificate(
                new ByteArrayInputStream(Base64.decode(chain.getString(0), Base64.DEFAULT)));
        X509Certificate root = (X509Certificate) factory.generateCertificate(
                new ByteArrayInputStream(Base64.decode(chain.getString(1), Base64.DEFAULT)));
        leaf.verify(root.getPublicKey());
        // Reads the leaf's extension by its OID. Both sides are decoded as ISO-8859-1, which maps
        // each byte to one char, so contains() compares the raw challenge bytes inside the
        // extension.
        byte[] extension = leaf.getExtensionValue("1.3.6.1.4.1.11129.2.1.17");
        assertTrue(new String(extension, "ISO-8859-1")
                .contains(new String(challenge, "ISO-8859-1")));
        JSONArray second = new JSONArray(call("appProof", encoded));
        // A different leaf on a second call shows that each call uses a new key.
        assertNotEquals(chain.getString(0), second.getString(0));
        // The key does not outlive the call.
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        assertFalse(store.containsAlias("zenvinor.app.proof.v1"));

        // An empty challenge, a non-Base64 challenge and a 257-character challenge each yield an
        // empty result, not an error reply.
        assertEquals("", call("appProof", ""));
        assertEquals("", call("appProof", "not base64!"));
        assertEquals("", call("appProof", new String(new char[257]).replace('\0', 'A')));
    }

    @Test
    public void playProofIsEmptyWithoutGooglePlayOrForBadInput() throws Exception {
        launch();
        // All three calls return empty: the second because its nonce is empty, the third because
        // its second argument is not numeric.
        assertEquals("", call("playProof", "bm9uY2U", "12345"));
        assertEquals("", call("playProof", "", "12345"));
        assertEquals("", call("playProof", "bm9uY2U", "abc"));
    }

    @Test
    public void overlayObscuredReportsTheWorstTouchSeen() throws Exception {
        launch();
        // With no touch yet the result is empty. The report keeps the worst flag seen, so a
        // partial touch after a full one still reads full.
        assertEquals("", call("overlayObscured"));
        touch(MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED);
        assertEquals("partial", call("overlayObscured"));
        touch(MotionEvent.FLAG_WINDOW_IS_OBSCURED);
        touch(MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED);
        assertEquals("full", call("overlayObscured"));
    }

    private void touch(int flags) {
        // Builds a single-pointer ACTION_DOWN at the origin whose flags argument carries the
        // obscured flags the activity inspects.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1,
                props, coords, 0, 0, 1f, 1f, 0, 0, 0, flags));
    }

    @Test
    public void offlineGateProvesTheKeystoreKey() throws Exception {
        launch();
        // With no key provisioned, the status is reset.
        assertEquals("reset", call("offlineGateStatus"));
        String envelope = call("provisionOfflineGate");
        // The envelope is the literal prefix HKG1, a 16-character Base64url field and a Base64url
        // body, joined by dots.
        assertTrue(envelope, envelope.matches("HKG1\\.[A-Za-z0-9_-]{16}\\.[A-Za-z0-9_-]+"));
        assertEquals("ready", call("verifyOfflineGate", envelope));
        assertEquals("ready", call("offlineGateStatus"));

        String[] parts = envelope.split("\\.");
        // Changes the body's second-to-last character to A or B, whichever differs, and keeps the
        // last one. In unpadded Base64url the final character can carry bits a decoder drops, so
        // changing the one before it always changes the decoded bytes.
        char last = parts[2].charAt(parts[2].length() - 2);
        String tampered = parts[0] + "." + parts[1] + "." + parts[2].substring(0,
                parts[2].length() - 2) + (last == 'A' ? 'B' : 'A') + parts[2].charAt(parts[2].length() - 1);
        assertEquals("unavailable", call("verifyOfflineGate", tampered));
        // Truncated envelopes, envelopes with an extra segment and envelopes with the wrong prefix
        // all give unavailable, not reset.
        assertEquals("unavailable", call("verifyOfflineGate", "HKG1.short"));
        assertEquals("unavailable", call("verifyOfflineGate", envelope + "."));
        assertEquals("unavailable", call("verifyOfflineGate", "XXXX" + envelope.substring(4)));

        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // After the keystore entry is deleted, the envelope that verified before now gives reset,
        // and so does the status.
        store.deleteEntry("zenvinor.offline.gate.v1");
        assertEquals("reset", call("verifyOfflineGate", envelope));
        assertEquals("reset", call("offlineGateStatus"));
        // A new key does not open an envelope made under the old one.
        assertNotEquals("", call("provisionOfflineGate"));
        assertEquals("unavailable", call("verifyOfflineGate", envelope));
    }

    @Test
    public void offlineGateFallsBackWhenStrongBoxIsRefused() throws Exception {
        // Reports StrongBox as present on the device; provisioning must still produce an envelope
        // that verifies.
        shadowOf(app.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, true);
        launch();
        String envelope = call("provisionOfflineGate");
        assertEquals("ready", call("verifyOfflineGate", envelope));
    }

    @Test
    public void callLifecycleTakesAndReleasesTheDevice() throws Exception {
        launch();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The keep-screen-on bit is checked in the window attributes: set after ringing and clear
        // after the call ends.
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        call("callRinging");
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(CallService.class.getName(), service.getComponent().getClassName());
        assertTrue((activity.getWindow().getAttributes().flags & keepOn) != 0);

        call("callStarted");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // callStarted also requests transient audio focus and leaves the latest wake lock held.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                shadowOf(audio).getLastAudioFocusRequest().durationHint);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        call("callEnded");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        // callEnded abandons the same focus request it took, returns the mode to normal, releases
        // the lock, clears keep-screen-on and stops CallService.
        assertEquals(shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest,
                shadowOf(audio).getLastAbandonedAudioFocusRequest());
        assertFalse(lock.isHeld());
        assertTrue((activity.getWindow().getAttributes().flags & keepOn) == 0);
        assertEquals(CallService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void setSpeakerRoutesCallAudio() throws Exception {
        launch();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A speaker and an earpiece are both listed as available communication devices.
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder
                .newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder
                .newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        List<AudioDeviceInfo> devices = new ArrayList<>();
        devices.add(earpiece);
        devices.add(speaker);
        shadowOf(audio).setAvailableCommunicationDevices(devices);
        call("setSpeaker", true);
        // true selects the listed speaker and puts audio in communication mode, and false then
        // selects the earpiece.
        assertEquals(speaker, audio.getCommunicationDevice());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        call("setSpeaker", false);
        assertEquals(earpiece, audio.getCommunicationDevice());
        // With no such device listed, the speakerphone flag is used.
        shadowOf(audio).setAvailableCommunicationDevices(new ArrayList<>());
        call("setSpeaker", true);
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void setSecureSetsAndClearsFlagSecure() throws Exception {
        launch();
        int secure = WindowManager.LayoutParams.FLAG_SECURE;
        call("setSecure", true);
        assertTrue((activity.getWindow().getAttributes().flags & secure) != 0);
        call("setSecure", false);
        assertTrue((activity.getWindow().getAttributes().flags & secure) == 0);
    }

    @Test
    public void setCallVolumeBoostsThenRestores() throws Exception {
        launch();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starts from a known music level of 3.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // A factor of 2.0 raises the music stream to its maximum. A second boost to 2.5 followed
        // by 1.0 restores 3, the level before the first boost, not the boosted level.
        call("setCallVolume", 2.0);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        call("setCallVolume", 2.5);
        call("setCallVolume", 1.0);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void getFcmTokenReturnsTheStoredToken() throws Exception {
        launch();
        assertEquals("", call("getFcmToken"));
        // The service stores the new token where getFcmToken reads it.
        Robolectric.buildService(VizoMessagingService.class).create().get().onNewToken("tok-1");
        assertEquals("tok-1", call("getFcmToken"));
    }

    @Test
    public void ringtonePlaysLoopingUntilStoppedOrAfter46Seconds() throws Exception {
        launch();
        Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // Registers a 100-second ringtone, so the player is still running at 46 s and only the
        // timeout can stop it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone),
                new ShadowMediaPlayer.MediaInfo(100_000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created, in order, to reach the ones the bridge made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        call("playRingtone", "default");
        Page.idle(10);
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertTrue(shadowOf(vibrator).isVibrating());
        call("stopRingtone");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(shadowOf(vibrator).isVibrating());

        call("playRingtone", "default");
        Page.idle(10);
        MediaPlayer second = players.get(1);
        assertTrue(second.isPlaying());
        // After 46 s the second player has reached END without any stopRingtone call.
        Page.idle(46_000);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());

        // Vibrate mode vibrates without sound.
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // In vibrate mode no third player is created, yet the vibrator runs.
        call("playRingtone", "default");
        assertEquals(2, players.size());
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void diagnosticsBufferWhileOnAndDrainEmptiesThem() throws Exception {
        launch();
        // With diagnostics off, this call records no event.
        call("callStarted");
        assertEquals("[]", call("drainDiag"));
        call("setDiag", true);
        // Logs 205 events into a buffer that returns 200; the last of them is a setCallVolume
        // event.
        for (int i = 0; i < 205; i++) call("setCallVolume", 0.5);
        JSONArray events = new JSONArray(call("drainDiag"));
        assertEquals(200, events.length());
        assertEquals("bridge.setCallVolume", events.getJSONObject(199).getString("event"));
        // A drain empties the buffer, and once diagnostics are off again callStarted adds nothing.
        assertEquals("[]", call("drainDiag"));
        call("setDiag", false);
        call("callStarted");
        assertEquals("[]", call("drainDiag"));
    }

    @Test
    public void reliabilitySettingsOpenTheMakersScreenElseAppDetails() throws Exception {
        launch();
        call("openReliabilitySettings");
        // With the default build manufacturer, the app-details screen for the app's own package
        // opens.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.zenvinor.app", details.getDataString());
        // Setting the manufacturer switches the target to that maker's settings package.
        ShadowBuild.setManufacturer("Xiaomi");
        call("openReliabilitySettings");
        assertEquals("com.miui.securitycenter",
                shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void saveToGalleryWritesTheDecodedFileUnderPictures() throws Exception {
        launch();
        // Registers the test provider under the media authority, so the image insert lands in the
        // MediaStore class below.
        MediaStore store = Robolectric.setupContentProvider(MediaStore.class, "media");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        String dataUrl = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP);
        // Only the last path segment is kept, so "../x/photo.png" is stored as photo.png.
        assertEquals("ok", call("saveToGallery", dataUrl, "../x/photo.png", "image/png"));
        // The write completes on another thread, so the test waits up to about 4 s (200 × 20 ms)
        // until the item is inserted and is_pending is no longer 1.
        for (int i = 0; i < 200 && (store.values == null || store.values.containsKey("is_pending")
                && store.values.getAsInteger("is_pending") == 1); i++) {
            Thread.sleep(20);
        }
        assertEquals("content://media/external/images/media", store.collection.toString());
        assertEquals("photo.png", store.values.getAsString("_display_name"));
        assertEquals("Pictures/ZenviNor", store.values.getAsString("relative_path"));
        assertEquals(Integer.valueOf(0), store.values.getAsInteger("is_pending"));
        // The stored file holds exactly the decoded bytes.
        assertArrayEquals(png, Files.readAllBytes(store.file.toPath()));

        // An empty data URL yields an empty result.
        assertEquals("", call("saveToGallery", "", "a.png", "image/png"));
    }

    /** The media store, as the test plays it: one item, kept in a file. */
    public static class MediaStore extends ContentProvider {
        /**
         * URI of the last insert, which the test checks against the images collection.
         */
        Uri collection;
        /**
         * Copy of the inserted values, later merged by update.
         */
        ContentValues values;
        /**
         * Temp file backing the single item, created anew by each openFile.
         */
        File file;

        @Override public boolean onCreate() { return true; }
        /**
         * Keeps a copy of the values and returns the collection URI with 1 appended as the item's
         * URI.
         */
        @Override public Uri insert(Uri uri, ContentValues v) {
            collection = uri;
            values = new ContentValues(v);
            return Uri.withAppendedPath(uri, "1");
        }
        /**
         * Opens a new temp file in the requested mode. An IOException is rethrown as
         * FileNotFoundException, the only checked exception openFile may throw.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
                throws FileNotFoundException {
            try {
                file = File.createTempFile("media", ".bin");
            } catch (java.io.IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * Merges into the inserted values, which is how is_pending moves from 1 to 0. It assumes
         * insert ran first.
         */
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) {
            values.putAll(v);
            return 1;
        }
        /**
         * The save flow does not use query, getType or delete here, and they answer null or 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }
}
