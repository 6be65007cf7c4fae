/*
 * Drives a RustWebView through Robolectric's ShadowWebView to check the bridge between the page
 * and the native side. NativeLog records what reaches native code as one string per call. Each
 * test starts from a launched MainActivity that holds a fresh web view labelled "main" with
 * session "s1". The tests cover ipc messages from the page, loads and script runs posted to the
 * main looper, and the JavaScript alert, confirm and prompt dialogs. They also cover page
 * permission requests mapped to Android permissions and the file chooser's activity result.
 */
package dev.hext.aural;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    private MainActivity activity;
    private RustWebView webView;
    private ShadowWebView shadow;

    /** What the native side does after launch: creates the web view and hands it over. */
    @Before
    public void createWebView() {
        activity = LaunchTest.launch().get();
        // Answers the activity's pending permission request with two -1 values,
        // PackageManager.PERMISSION_DENIED.
        LaunchTest.answerPermissions(activity, -1, -1);
        webView = new RustWebView(activity, "main", "s1");
        // setWebView puts the view under the content view, where findWebView finds it in the first
        // test.
        activity.setWebView(webView);
        shadow = shadowOf(webView);
        // Clears what NativeLog recorded so far, so tests that compare the whole log see only
        // their own calls.
        NativeLog.clear();
    }

    @Test
    public void pageMessagesReachTheNativeSideWithTheCurrentUrl() {
        assertSame(webView, MainActivity.findWebView(activity.findViewById(android.R.id.content)));
        // Has the shadow run the page-load client callbacks for the following load; that URL then
        // appears in each ipc log line.
        shadow.performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl("https://app.local/index.html");
        shadowOf(Looper.getMainLooper()).idle();
        // The page-facing object is registered as the JavaScript interface named "ipc".
        Ipc ipc = (Ipc) shadow.getJavascriptInterface("ipc");

        ipc.postMessage("{\"cmd\":\"ping\"}");
        // A null message is dropped: the log below holds only the ping.
        ipc.postMessage(null);

        // Each line holds "ipc", the web view's label, the current URL and the message, separated
        // by spaces.
        assertEquals(Collections.singletonList("ipc main https://app.local/index.html {\"cmd\":\"ping\"}"),
                NativeLog.calls());
    }

    @Test
    public void nativeLoadsRunOnTheMainThreadAndScriptResultsComeBack() {
        webView.loadUrlMainThread("https://app.local/a");
        // Loads are posted to the main looper, so nothing is loaded until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://app.local/a", shadow.getLastLoadedUrl());

        webView.loadUrlMainThread("https://app.local/b", Collections.singletonMap("X-Token", "t"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://app.local/b", shadow.getLastLoadedUrl());
        assertEquals("t", shadow.getLastAdditionalHttpHeaders().get("X-Token"));

        webView.loadHTMLMainThread("<p>hi</p>");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("<p>hi</p>", shadow.getLastLoadData().data);
        assertEquals("text/html", shadow.getLastLoadData().mimeType);

        // 7 is an id that comes back in the log line together with the session and the script's
        // result.
        webView.evalScript(7, "1+1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1+1", shadow.getLastEvaluatedJavascript());
        // The session changes before the result arrives and the log shows s2, so the callback
        // reads sessionId when it fires, not when evalScript ran.
        webView.sessionId = "s2";
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertEquals(Collections.singletonList("onEval s2 7 2"), NativeLog.calls());
    }

    /** Clicks a button of the latest dialog (0 cancels it) and tells how the page's call ended. */
    private String resolve(JsPromptResult result, int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        if (button == 0) {
            dialog.cancel();
        } else {
            dialog.getButton(button).performClick();
        }
        // Idling lets the dialog's click handlers run before its state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // A cancelled result counts first; otherwise a confirmed one reports its text, and "open"
        // marks a dialog that closed without either.
        if (((ShadowJsResult) Shadow.extract(result)).wasCancelled()) {
            return "cancel";
        }
        return result.getResult() ? "confirm " + result.getStringResult() : "open";
    }

    @Test
    public void pageDialogsResolveAsTheirButtonsSay() {
        WebChromeClient chrome = shadow.getWebChromeClient();
        List<String> outcomes = new ArrayList<>();
        // The page receiver ignores the outcome; resolve reads it from the JsResult and its
        // shadow.
        JsResult.ResultReceiver page = result -> { };

        JsPromptResult alert = new JsPromptResult(page);
        // True tells the WebView that the client shows the alert itself.
        assertTrue(chrome.onJsAlert(webView, "u", "hello", alert));
        outcomes.add(resolve(alert, DialogInterface.BUTTON_POSITIVE));
        // Confirm is tried with the positive button, the negative button and a plain cancel of the
        // dialog.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, 0}) {
            JsPromptResult confirm = new JsPromptResult(page);
            chrome.onJsConfirm(webView, "u", "sure?", confirm);
            outcomes.add(resolve(confirm, button));
        }
        JsPromptResult prompt = new JsPromptResult(page);
        chrome.onJsPrompt(webView, "u", "name?", "x", prompt);
        // The prompt dialog's view is the text field, filled with the page's default value "x".
        EditText input = (EditText) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView();
        assertEquals("x", input.getText().toString());
        // The spaces and newline around the answer are trimmed, so the result is "Ada".
        input.setText("  Ada \n");
        outcomes.add(resolve(prompt, DialogInterface.BUTTON_POSITIVE));
        JsPromptResult refused = new JsPromptResult(page);
        chrome.onJsPrompt(webView, "u", "name?", "x", refused);
        outcomes.add(resolve(refused, DialogInterface.BUTTON_NEGATIVE));

        // OK on the alert and on the confirm both confirm with no string, hence "confirm null";
        // the negative button and cancelling both cancel.
        assertEquals(List.of("confirm null", "confirm null", "cancel", "cancel", "confirm Ada", "cancel"), outcomes);
    }

    /**
     * Records how the request ended: grant stores the number of resources granted, deny stores
     * "denied".
     */
    private static final class PageRequest extends PermissionRequest {
        final String[] resources;
        String outcome;

        PageRequest(String... resources) {
            this.resources = resources;
        }

        @Override
        public Uri getOrigin() {
            return Uri.parse("https://app.local/");
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] granted) {
            outcome = "granted " + granted.length;
        }

        @Override
        public void deny() {
            outcome = "denied";
        }
    }

    /**
     * The chrome client turns the request into an Android permission request on the activity,
     * answered here in the order asked (0 granted, -1 denied).
     */
    private PageRequest askPage(int[] grants, String... resources) {
        PageRequest request = new PageRequest(resources);
        shadow.getWebChromeClient().onPermissionRequest(request);
        LaunchTest.answerPermissions(activity, grants);
        return request;
    }

    @Test
    public void pagePermissionRequestsFollowTheAndroidAnswer() {
        // Audio capture asks for RECORD_AUDIO; once that is granted, the single resource is
        // granted.
        PageRequest granted = askPage(new int[]{0}, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("granted 1", granted.outcome);

        // With one of two Android permissions refused, the whole page request is denied, not
        // granted in part; video capture maps to CAMERA.
        PageRequest refused = askPage(new int[]{0, -1},
                PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("denied", refused.outcome);
    }

    @Test
    public void pageFileChooserGetsThePickedFile() {
        List<Uri[]> picked = new ArrayList<>();
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // picked::add serves as the ValueCallback that receives the chosen URIs.
        shadow.getWebChromeClient().onShowFileChooser(webView, picked::add, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return chooser; }
        });
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The intent from createIntent is started for a result as it is.
        assertSame(chooser, started.intent);

        Uri file = Uri.parse("content://media/picked/1");
        // The data URI of an OK result goes back to the page as a one-element array.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(file));

        assertEquals(1, picked.size());
        assertArrayEquals(new Uri[]{file}, picked.get(0));
    }
}
