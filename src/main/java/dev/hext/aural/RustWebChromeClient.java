/*
 * Shows the page's JavaScript dialogs as Android dialogs, and turns the page's permission requests
 * and file choosers into an Android permission request and an activity started for its result.
 * The answers come back through MainCallback to the listener set for the request in flight.
 */
package dev.hext.aural;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.ArrayList;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Each web view gets its own client, and its constructor registers two more launchers, so
 * WryActivity's key counter grows by two per client. A new permission request or file chooser
 * replaces the listener in the matching public field.
 */
public final class RustWebChromeClient extends WebChromeClient {
    /**
     * Receives a single flag for the whole request, not one per permission.
     */
    public interface PermissionListener {
        void onResult(boolean granted);
    }

    /**
     * Receives the raw ActivityResult, with result code and intent, from the
     * StartActivityForResult contract.
     */
    public interface ActivityResultListener {
        void onResult(ActivityResult result);
    }

    private final WryActivity activity;
    /**
     * Uses the RequestMultiplePermissions contract, which WryActivity's registry sends to
     * requestPermissions instead of starting an activity.
     */
    private final ActivityResultLauncher permissionLauncher;
    private final ActivityResultLauncher activityLauncher;
    public PermissionListener permissionListener;
    public ActivityResultListener activityResultListener;

    public RustWebChromeClient(WryActivity activity) {
        this.activity = activity;
        // The launchers are created here, up front, because registering is what gives each its key
        // in the activity's registry.
        this.permissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new MainCallback(0, this));
        this.activityLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainCallback(1, this));
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Both the OK button and dismissing the dialog resolve the JsResult. Returning true tells
        // WebView that the app shows the dialog itself, so the page waits until the result is
        // confirmed or cancelled.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 0))
                .setOnCancelListener(new JsDialogCancelListener(result, 0))
                .show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // OK, Cancel and dismissing the dialog each have their own listener, so every way out of
        // the dialog resolves the JsResult.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 2))
                .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 1))
                .setOnCancelListener(new JsDialogCancelListener(result, 1))
                .show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // The field starts with the page's default value; PromptConfirmListener gets the field
        // itself, so the text is read when OK is pressed.
        EditText input = new EditText(activity);
        input.setText(defaultValue);
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new PromptConfirmListener(input, result))
                .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 3))
                .setOnCancelListener(new JsDialogCancelListener(result, 2))
                .show();
        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Only audio and video capture map to Android permissions. A request for other resources
        // alone launches with an empty array.
        ArrayList<String> permissions = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                permissions.add(Manifest.permission.CAMERA);
            }
        }
        // Set before launch, because WryActivity's registry dispatches a result known at once from
        // inside launch. If granted, every resource the page asked for is granted, including any
        // that mapped to no permission.
        permissionListener = granted -> {
            if (granted) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        };
        permissionLauncher.launch(permissions.toArray(new String[0]));
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        activityResultListener = result -> {
            Uri picked = result.getResultCode() == Activity.RESULT_OK && result.getData() != null ? result.getData().getData() : null;
            filePathCallback.onReceiveValue(picked == null ? null : new Uri[]{picked});
        };
        // Returning true commits this client to calling filePathCallback later, which the listener
        // above does once the activity returns.
        activityLauncher.launch(params.createIntent());
        return true;
    }
}
