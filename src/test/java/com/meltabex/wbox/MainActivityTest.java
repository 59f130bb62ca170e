/*
 * Tests MainActivity through the objects it attaches to its WebView instead of through a real
 * page: the WebViewClient taken from the shadow in setUp, the WebChromeClient's file chooser, and
 * the long-click listener. A MockWebServer provides every fetched body. Each test queues the
 * responses it needs, and setUp starts the server before it builds the activity. Robolectric's
 * shadows record started intents, dialogs, toasts, broadcasts and permission requests, so each
 * test fires a callback and then reads those records. Saving and sharing are polled while
 * main-looper tasks run, because their result does not appear at once.
 */
package com.meltabex.wbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.GridView;

import com.huantansheng.easyphotos.AlbumActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** MainActivity's features, each through the clients and the listener that it sets on its WebView. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * These are the permissions the activity must request. The order matters because
     * assertArrayEquals compares them against the recorded request.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * JUnit builds a new test object for each test, so each test gets its own server and cache
     * traffic.
     */
    private final MockWebServer server = new MockWebServer();
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        server.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.webView;
        // The shadow keeps the client the activity set, so the tests call its callbacks directly
        // and load no pages.
        client = shadowOf(webView).getWebViewClient();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds a minimal non-main-frame GET request. Its headers are null, so the code under test
     * gets no request headers to use.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * Sends one mock-server URL through the client and reads the body as UTF-8. A null result
     * means the client left the load to the WebView.
     */
    private String intercept(String path) throws Exception {
        WebResourceResponse response = client.shouldInterceptRequest(webView, request(server.url(path).toString()));
        return response == null ? null : new Buffer().readFrom(response.getData()).readUtf8();
    }

    @Test
    public void cachesResourcesAndServesThemFromDisk() throws Exception {
        // Responses are served in queue order, so the first request to reach the server gets the
        // JSON and the second gets the video.
        server.enqueue(new MockResponse().setBody("{\"a\":1}").setHeader("Content-Type", "application/json; charset=utf-8"));
        server.enqueue(new MockResponse().setBody("video"));
        WebResourceResponse json = client.shouldInterceptRequest(webView, request(server.url("/d.json").toString()));
        // The client splits the Content-Type header into a MIME type and a charset. The charset
        // comes back by its canonical name, so "utf-8" becomes "UTF-8".
        assertEquals("application/json", json.getMimeType());
        assertEquals("UTF-8", json.getEncoding());
        assertEquals(200, json.getStatusCode());
        assertEquals("{\"a\":1}", new Buffer().readFrom(json.getData()).readUtf8());
        // A video is served through the interceptor as well. The default extension config refuses
        // media, so this checks the config the activity installs.
        assertEquals("video", intercept("/v.mp4"));
        // The page comes back null without reaching the server, as the final request count of 2
        // confirms.
        assertNull(intercept("/p.html"));

        // With the server down, both bodies can only come from the disk cache, and the count of 2
        // shows that no repeat reached the network.
        server.shutdown();
        assertEquals("{\"a\":1}", intercept("/d.json"));
        assertEquals("video", intercept("/v.mp4"));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void mailtoAndTelLinksStartApps() {
        // True means the activity handled the link by starting an app, so the WebView does not
        // load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:a@b.example")));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:a@b.example", mail.getDataString());
        // The deprecated String overload is checked as well, because the WebView may call either
        // overload.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:123", dial.getDataString());

        // Ordinary web links return false from both overloads, so the WebView loads them itself
        // and no app is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://a.example/")));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://a.example/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void badCertificateIsCancelled() {
        boolean[] cancelled = {false};
        // The error is passed as null, so the cancel must not depend on what the error was.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void pageFinishedDisablesTextSelection() {
        // Robolectric records javascript: URLs given to loadUrl like any other URL, so the last
        // loaded URL is the injected script.
        client.onPageFinished(webView, activity.WEBSITE);
        String script = shadowOf(webView).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:"));
        assertTrue(script.contains("body.style['user-select'] = 'none'"));
    }

    /**
     * Fires the page's file input, checks that the album was started for request code 1, and
     * builds that album from the same intent so the test can drive it.
     */
    private Activity openAlbum(ValueCallback<Uri[]> callback) {
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        return Robolectric.buildActivity(AlbumActivity.class, started.intent).setup().get();
    }

    private void returnFrom(Activity album) {
        // Passing the album's own starting intent lets Robolectric match the pending request and
        // deliver the result to MainActivity.
        shadowOf(activity).receiveResult(album.getIntent(), shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
    }

    @Test
    public void fileInputPicksPhotosFromTheAlbum() {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Set<Uri> rows = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "p" + i + ".jpg");
            // The three rows carry only a name and no date, so the album's date order among them
            // is not fixed.
            rows.add(activity.getContentResolver().insert(images, values));
        }
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        Activity album = openAlbum(picked::set);
        GridView grid = album.findViewById(android.R.id.list);
        Adapter listed = grid.getAdapter();
        // A set comparison is used because that order is not fixed.
        assertEquals(rows, Set.of(listed.getItem(0), listed.getItem(1), listed.getItem(2)));
        // Positions 0 and 2 are tapped, so the page must receive exactly those two photos, in tap
        // order.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 2, 2);
        album.findViewById(android.R.id.button1).performClick();
        returnFrom(album);
        assertArrayEquals(new Uri[]{(Uri) listed.getItem(0), (Uri) listed.getItem(2)}, picked.get());

        // An empty choice and a cancel both hand the page null.
        album = openAlbum(picked::set);
        // No photo is tapped, so done returns an empty list, and the page must still receive null.
        album.findViewById(android.R.id.button1).performClick();
        returnFrom(album);
        assertNull(picked.get());
        // Setting a non-null value first ensures the null checked after the cancel is not left
        // over from the previous step.
        picked.set(new Uri[0]);
        album = openAlbum(picked::set);
        // Back finishes the album without setting a result, so MainActivity receives a cancel.
        album.onBackPressed();
        returnFrom(album);
        assertNull(picked.get());

        // The camera entry writes its shot through the app's FileProvider and returns it.
        album = openAlbum(picked::set);
        // The album only adds button2 when the intent asks for the camera, so this also checks
        // that the activity asked for it.
        album.findViewById(android.R.id.button2).performClick();
        Intent camera = shadowOf(album).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The album builds the output URI from the authority the activity passes in, so this check
        // fixes that value.
        assertEquals("com.meltabex.wbox.fileprovider", shot.getAuthority());
        // The camera is answered with no data, so the returned URI must be the output URI the
        // album stored.
        shadowOf(album).receiveResult(camera, Activity.RESULT_OK, null);
        returnFrom(album);
        assertArrayEquals(new Uri[]{shot}, picked.get());
    }

    @Test
    public void backStepsThroughHistoryThenCloses() {
        // Faked history: while the WebView can go back, back moves one page back and the activity
        // stays open. Without history, back finishes the activity.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private void longPress(String extra) {
        // The hit-test extra carries the image source. A true return means the listener consumed
        // the press.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, extra));
        assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
    }

    /**
     * Taps an item in the latest dialog, then polls up to 500 times at 10 ms intervals (about five
     * seconds), running main-looper tasks until done holds. It never fails by itself on a timeout;
     * the caller's next assert does.
     */
    private void chooseAndWait(int item, BooleanSupplier done) throws InterruptedException {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String servedImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4×4 PNG gives the save and share paths decodable image data.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        return server.url("/i.png").toString();
    }

    @Test
    public void longPressSavesImageOnceStorageIsGranted() throws Exception {
        String url = servedImage();
        // Without the grant, the first press only requests storage and shows no dialog.
        longPress(url);
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // Request code 1 with two zeros reports PERMISSION_GRANTED for both permissions.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{0, 0});

        // Item 0 of the menu is save.
        longPress(url);
        chooseAndWait(0, () -> ShadowToast.getLatestToast() != null);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // The saved file is announced to the media scanner. Its name is IMG_, eight digits, three
        // two-digit groups, then .jpg.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertTrue(scan.getData().getLastPathSegment().matches("IMG_\\d{8}_\\d\\d_\\d\\d_\\d\\d\\.jpg"));
    }

    @Test
    public void longPressSharesImage() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        String url = servedImage();
        longPress(url);
        longPress(url);
        // Item 1 is share. The wait peeks at the started activity, so the next line can still take
        // it.
        chooseAndWait(1, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The image is shared as a content URI, not as a file path.
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void sourceThatIsNoImageFailsToSave() throws Exception {
        // With invalid data disallowed, Robolectric's BitmapFactory fails on bytes that are not an
        // image, so a save can fail as it would on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // This inline data URI must fail to decode.
        String notAnImage = "data:image/png;base64,bm8gaW1hZ2U=";
        longPress(notAnImage);
        longPress(notAnImage);
        chooseAndWait(0, () -> ShadowToast.getLatestToast() != null);
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());

        // Clearing the first toast makes the wait below end only on a new toast.
        ShadowToast.reset();
        // A bare name with no scheme or host must also end in the failure toast.
        longPress("image.png");
        chooseAndWait(0, () -> ShadowToast.getLatestToast() != null);
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
    }
}
