/*
 * Exercises MainActivity's screen behaviour under Robolectric. This covers the WebView settings,
 * the splash and error views, retry timing, offline serving of a saved page shell, link routing,
 * camera and microphone grants, the file chooser, downloads, the back button, the resume path and
 * state restore. launch builds the activity through an ActivityController and keeps its WebView
 * and WebViewClient, which tests call directly with requests built by request(). answer() plays
 * the user's reply to the most recent permission prompt, so tests that need a later prompt first
 * clear the one raised at launch.
 */
package com.zenvinor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvinor.stubs.Device;
import com.zenvinor.stubs.Page;
import com.zenvinor.stubs.WebServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Home URL loaded at launch. Its trailing slash matters to the offline test, which probes
     * paths just beside it.
     */
    private static final String APP_URL = "https://messenger.example/app/";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;

    /**
     * The intent may be null, and setup runs the activity through to resumed.
     */
    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webview);
        client = shadowOf(web).getWebViewClient();
    }

    private void launch() {
        launch(null);
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Answers the app's pending permission request as the user would. */
    private void answer(int... results) {
        // Takes the permission request Robolectric recorded, then skips started activities until
        // the system's permission intent, since other activities may have started before it.
        ShadowActivity.PermissionsRequest os = shadowOf(activity).getLastRequestedPermission();
        Intent ask;
        do {
            ask = shadowOf(activity).getNextStartedActivity();
        } while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(ask.getAction()));
        // Results pair with requestedPermissions by index. Only entries marked granted are granted
        // to the app, and then the result reaches the activity with names and results in the
        // extras the system would send.
        for (int i = 0; i < results.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                shadowOf(app).grantPermissions(os.requestedPermissions[i]);
            }
        }
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, os.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** A request as the WebView engine hands it to the client. */
    private static WebResourceRequest request(String url, String method, boolean mainFrame) {
        // Supplies only what the client reads: hasGesture is always true and the headers are
        // empty.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Test
    public void launchShowsTheAppAndFadesTheSplashWhenThePageFinishes() {
        launch();
        assertEquals(APP_URL, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, shown(R.id.splash));
        assertEquals(View.GONE, shown(R.id.error_view));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        // The user agent ends with the app and bridge markers.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" ZenviNorApp/2.7.7 VizoBridge/1"));
        // Loading a Page finishes the page, which hides the splash.
        new Page(activity).load();
        assertEquals(View.GONE, shown(R.id.splash));
    }

    @Test
    public void callExtrasOpenTheCallPage() {
        Intent call = new Intent(app, MainActivity.class).putExtra("vizo_call_id", "a b")
                .putExtra("vizo_thread_id", "t1").putExtra("vizo_call_name", "Ana");
        launch(call);
        // Call extras become query parameters with URL encoding, so the call id "a b" becomes
        // a%20b.
        assertEquals(APP_URL + "?call=a%20b&thread=t1&from=Ana", shadowOf(web).getLastLoadedUrl());
        // A new intent without a call id leaves the page as it is. One with a call id reloads with
        // only the parameters it carries.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("vizo_thread_id", "t2"));
        assertEquals(APP_URL + "?call=a%20b&thread=t1&from=Ana", shadowOf(web).getLastLoadedUrl());
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("vizo_call_id", "c2"));
        assertEquals(APP_URL + "?call=c2", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsTheErrorViewAndRetries() {
        launch();
        new Page(activity).load();
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // Every 15 s while in the foreground and online.
        fail();
        // After a failure the error view is still up at 14 s and gone at 15 s, when the retry
        // reloads.
        Page.idle(14_000);
        assertEquals(View.VISIBLE, shown(R.id.error_view));
        Page.idle(1_000);
        assertEquals(View.GONE, shown(R.id.error_view));

        // Offline: no retry until the network comes back.
        fail();
        // While offline, 30 s pass with no retry. A network callback reporting availability brings
        // a retry within 1.5 s.
        Device.online(app, false);
        Page.idle(30_000);
        assertEquals(View.VISIBLE, shown(R.id.error_view));
        Device.online(app, true);
        for (ConnectivityManager.NetworkCallback callback : shadowOf((ConnectivityManager)
                app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks()) {
            callback.onAvailable(null);
        }
        Page.idle(1_500);
        assertEquals(View.GONE, shown(R.id.error_view));

        // In the background: none until resumed.
        fail();
        // While paused, nothing retries; resuming retries within 800 ms.
        controller.pause();
        Page.idle(30_000);
        assertEquals(View.VISIBLE, shown(R.id.error_view));
        controller.resume();
        Page.idle(800);
        assertEquals(View.GONE, shown(R.id.error_view));

        // The retry button goes home with the splash.
        fail();
        // Stops the shadow from firing load callbacks, so after the click the splash stays up and
        // the home URL is the last one loaded.
        shadowOf(web).performNoPageLoadClientCallbacks();
        web.loadUrl("about:blank");
        activity.findViewById(R.id.retry_button).performClick();
        assertEquals(View.GONE, shown(R.id.error_view));
        assertEquals(View.VISIBLE, shown(R.id.splash));
        assertEquals(APP_URL, shadowOf(web).getLastLoadedUrl());
    }

    private void fail() {
        // Reports a main-frame error and then the page finishing, and checks that the error view
        // has replaced the splash.
        client.onReceivedError(web, request(APP_URL, "GET", true), null);
        client.onPageFinished(web, APP_URL);
        assertEquals(View.VISIBLE, shown(R.id.error_view));
        assertEquals(View.GONE, shown(R.id.splash));
    }

    @Test
    public void subframeErrorsLeaveThePage() {
        launch();
        // An error in a subframe does not show the error view.
        client.onReceivedError(web, request(APP_URL + "ad", "GET", false), null);
        assertEquals(View.GONE, shown(R.id.error_view));
    }

    @Test
    public void offlineTheAppPageIsServedFromTheDownloadedShell() throws Exception {
        WebServer.start();
        launch();
        new Page(activity).load();
        File shell = new File(app.getFilesDir(), "vizo_shell.html");
        // The shell is saved in the background, so the test waits up to 10 s (500 × 20 ms) for the
        // file.
        for (int i = 0; i < 500 && !shell.exists(); i++) Thread.sleep(20);
        byte[] page = Files.readAllBytes(shell.toPath());
        assertTrue(page.length > 500);
        // While online the client intercepts nothing, and the request goes to the network.
        assertNull(client.shouldInterceptRequest(web, request(APP_URL + "chat", "GET", true)));

        Device.online(app, false);
        WebResourceResponse cached =
                client.shouldInterceptRequest(web, request(APP_URL + "chat", "GET", true));
        assertEquals("text/html", cached.getMimeType());
        assertArrayEquals(page, cached.getData().readAllBytes());
        // Offline, main-frame GETs under the app path get the shell, including the path without
        // the trailing slash. A path that only begins with the same letters is not served, and
        // neither are POST or subframe requests.
        assertNotNull(client.shouldInterceptRequest(web, request(
                "https://messenger.example/app", "GET", true)));
        assertNull(client.shouldInterceptRequest(web, request(
                "https://messenger.example/apply", "GET", true)));
        assertNull(client.shouldInterceptRequest(web, request(APP_URL, "POST", true)));
        assertNull(client.shouldInterceptRequest(web, request(APP_URL, "GET", false)));
    }

    @Test
    public void linksStayOnTheMessengerOrOpenElsewhereOrAreDropped() {
        launch();
        ShadowActivity shadow = shadowOf(activity);
        // Returning false lets the WebView load the messenger's own pages and its subdomains.
        assertFalse(client.shouldOverrideUrlLoading(web, request(APP_URL + "x", "GET", true)));
        assertFalse(client.shouldOverrideUrlLoading(web,
                request("https://media.messenger.example/a", "GET", true)));
        // Each of these links is consumed and opens nothing, including a data URL with an
        // uppercase scheme.
        for (String dropped : new String[] {"intent://x#Intent;end", "javascript:alert(1)",
                "file:///etc/hosts", "content://x/y", "DATA:text/html,x"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(dropped, "GET", true)));
        }
        // Discards the one activity already queued by launch, so the null that follows shows that
        // no dropped link started anything.
        shadow.getNextStartedActivity();
        assertNull(shadow.getNextStartedActivity());
        // A host that only ends with the same name does not count as the messenger, so it opens
        // outside through ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web,
                request("https://xmessenger.example/", "GET", true)));
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://xmessenger.example/", view.getDataString());
    }

    /** A page's request for camera or microphone, as the WebView hands it over. */
    static class Capture extends PermissionRequest {
        final String origin;
        final String[] resources;
        /**
         * Resources passed to grant, null until grant is called.
         */
        String[] granted;
        boolean denied;

        Capture(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void cameraAndMicrophoneGoOnlyToTrustedOriginsWithThePermission() {
        launch();
        // Declines the launch-time notification prompt, so the next recorded request is the camera
        // one.
        answer(PackageManager.PERMISSION_DENIED);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        String video = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
        String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
        Capture foreign = new Capture("https://evil.example", video);
        // An unknown origin is denied outright.
        chrome.onPermissionRequest(foreign);
        assertTrue(foreign.denied);

        Capture asked = new Capture("https://messenger.example", video, audio);
        // With neither permission held, nothing is granted until the user answers. Then only
        // resources whose permission was granted reach the page, here audio only.
        chrome.onPermissionRequest(asked);
        assertNull(asked.granted);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[] {audio}, asked.granted);

        // With both permissions now held (audio from the answer above), a subdomain origin gets
        // both at once with no prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Capture held = new Capture("https://call.messenger.example", video, audio);
        chrome.onPermissionRequest(held);
        assertArrayEquals(new String[] {video, audio}, held.granted);
    }

    /** The page's file input, as the WebView hands it over. */
    static class Input extends WebChromeClient.FileChooserParams {
        /**
         * Value returned by isCaptureEnabled, which chooses between the camera path and the plain
         * chooser.
         */
        final boolean capture;

        Input(boolean capture) {
            this.capture = capture;
        }

        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        @Override public boolean isCaptureEnabled() { return capture; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
    }

    @Test
    public void fileChooserOffersTheFrontCameraAndAnswersThePage() {
        launch();
        // Registers a camera activity for ACTION_IMAGE_CAPTURE, so a capture intent can resolve.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.camera";
        camera.activityInfo.name = "Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Uri[][] answer = new Uri[1][];
        // The page callback stores the latest answer in answer[0].
        ValueCallback<Uri[]> page = value -> answer[0] = value;
        answer(PackageManager.PERMISSION_DENIED);

        // With capture requested and no camera permission, the chooser waits for the camera
        // prompt, and granting it starts the chooser.
        assertTrue(chrome.onShowFileChooser(web, page, new Input(true)));
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser's initial intent is the capture intent. It asks for the front camera with
        // facing 1 and writes to a URI from the app's file provider.
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(
                Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(1, capture.getIntExtra("android.intent.extras.CAMERA_FACING", 0));
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.zenvinor.app.fileprovider", output.getAuthority());
        // RESULT_OK with no data means a photo was taken, so the page gets the output URI.
        activity.onActivityResult(chooser.requestCode, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {output}, answer[0]);

        // Without capture: the plain chooser; a pick goes back, a cancel answers null.
        assertTrue(chrome.onShowFileChooser(web, page, new Input(false)));
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertNull(chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        Uri picked = Uri.parse("content://media/external/images/media/5");
        activity.onActivityResult(chooser.requestCode, Activity.RESULT_OK,
                new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, answer[0]);
        // A third chooser is answered through the same request code, and a cancel gives the page
        // null.
        chrome.onShowFileChooser(web, page, new Input(false));
        activity.onActivityResult(chooser.requestCode, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
    }

    @Test
    public void httpsDownloadsGoToDownloadManager() {
        launch();
        android.app.DownloadManager dm =
                (android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // An http download is not enqueued. An https one is, and the toast shows the name taken
        // from Content-Disposition.
        shadowOf(web).getDownloadListener().onDownloadStart("http://messenger.example/f.pdf",
                "ua", null, "application/pdf", 10);
        assertEquals(0, shadowOf(dm).getRequestCount());
        shadowOf(web).getDownloadListener().onDownloadStart("https://messenger.example/f/report.pdf",
                "ua", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("https://messenger.example/f/report.pdf",
                shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        assertEquals("report.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInTheWebViewElseLeaves() {
        launch();
        ShadowWebView shadow = shadowOf(web);
        // When the WebView can go back, back navigates inside it; otherwise the activity finishes.
        shadow.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadow.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeAsksOnceCancelsTheCallAlertAndCallsThePageHook() {
        // Turns diagnostics on before launch, so the resume hook's result gets logged.
        app.getSharedPreferences("vizo", Context.MODE_PRIVATE).edit()
                .putBoolean("diag_on", true).commit();
        launch();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(PackageManager.PERMISSION_GRANTED);
        // 3.5 s after the notification answer, the request to ignore battery optimizations for the
        // app's own package opens.
        Page.idle(3_500);
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:com.zenvinor.app", battery.getDataString());

        new Page(activity).load();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts notification 43 so the resume can be seen cancelling it.
        nm.notify(43, new Notification());
        controller.pause().resume();
        Page.idle(3_500);
        // The second resume does not repeat the battery request, cancels 43 and evaluates the
        // page's resume hook.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(nm).getNotification(43));
        assertEquals("(window.__vizoResume?window.__vizoResume():'NO-HOOK')",
                shadowOf(web).getLastEvaluatedJavascript());
        // The hook's JSON result is logged as a resume.eval event in the diag_buf preference.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"resumed\"");
        assertTrue(app.getSharedPreferences("vizo", Context.MODE_PRIVATE).getString("diag_buf", "")
                .contains("\"event\":\"resume.eval\",\"data\":\"\\\"resumed\\\"\""));
    }

    @Test
    public void stateIsRestoredWithoutSplashAndDestroyReleasesAll() {
        launch();
        Page page = new Page(activity);
        page.load();
        Bundle saved = new Bundle();
        // Saving state and destroying the activity destroys the WebView, closes the page's port
        // and unregisters every network callback.
        controller.pause().saveInstanceState(saved).stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertTrue(page.port.getConnectedPort().isClosed());
        assertTrue(shadowOf((ConnectivityManager) app.getSystemService(
                Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks().isEmpty());

        // Restoring from the saved bundle skips the splash and loads no URL.
        controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
        activity = controller.get();
        assertEquals(View.GONE, shown(R.id.splash));
        assertNull(shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
