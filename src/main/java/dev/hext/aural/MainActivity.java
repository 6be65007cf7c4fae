/*
 * Main screen. On creation it publishes itself through a weak static reference, which
 * BackupDocs.pick reads, calls MicBridge.nativeInit and nativeInitTls with the application
 * context, and requests audio permission, plus notification permission on API 33 and later.
 * Callbacks waiting on the audio permission sit in pendingCallbacks and are answered with granted,
 * denied or blocked once the permission result arrives or the activity is destroyed. findWebView
 * locates the embedded WebView by walking the view tree.
 */
package dev.hext.aural;

import ranges.Progression;
import ranges.ProgressionIterator;

import insets.ViewInsets;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class MainActivity extends TauriActivity {
    /**
     * Weak so that a destroyed activity can still be collected. Readers must handle both a null
     * field and a cleared reference, as pick does.
     */
    public static WeakReference activityRef;
    public boolean permissionPending;
    public volatile String viewportBounds = "0,0,0,0";
    public final ArrayList pendingCallbacks = new ArrayList();

    public static final class Companion {
    }

    // Depth-first search for the first WebView in the view hierarchy
    public static WebView findWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (!(v instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) v;
        int childCount = group.getChildCount();
        // Children are visited in index order, so the first WebView found in that order is the one
        // returned.
        Iterator iterator = (childCount <= Integer.MIN_VALUE ? Progression.EMPTY : new Progression(0, childCount - 1, 1)).iterator();
        while (((ProgressionIterator) iterator).hasNext) {
            ProgressionIterator progression = (ProgressionIterator) iterator;
            int index = progression.next;
            if (index == progression.last) {
                if (!progression.hasNext) {
                    throw new NoSuchElementException();
                }
                progression.hasNext = false;
            } else {
                progression.next = progression.step + index;
            }
            View childAt = group.getChildAt(index);
            Intrinsics.checkNotNullExpressionValue(childAt, "getChildAt(...)");
            WebView found = findWebView(childAt);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Set first, so the newest activity replaces any earlier one before the rest of setup
        // runs.
        activityRef = new WeakReference<>(this);
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        MicBridge.nativeInit(applicationContext);
        Context tlsContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(tlsContext, "getApplicationContext(...)");
        MicBridge.nativeInitTls(tlsContext);
        View view = findViewById(android.R.id.content);
        getWindow().getDecorView().setBackgroundColor(0xFF171430);
        MainCallback listener = new MainCallback(2, this);
        ViewInsets.setOnApplyWindowInsetsListener(view, listener);
        String[] required = {"android.permission.RECORD_AUDIO"};
        ArrayList permissions = CollectionsKt.arrayListOf(required);
        if (Build.VERSION.SDK_INT >= 33) {
            permissions.add("android.permission.POST_NOTIFICATIONS");
        }
        // Request only the permissions that are not granted yet
        ArrayList missing = new ArrayList<>();
        int size = permissions.size();
        int index = 0;
        while (index < size) {
            Object permission = permissions.get(index);
            index++;
            // Any result other than 0, PERMISSION_GRANTED, counts as missing.
            if (checkSelfPermission((String) permission) != 0) {
                missing.add(permission);
            }
        }
        String[] toRequest = (String[]) missing.toArray(new String[0]);
        // When everything is already granted, no request is made and permissionPending stays
        // false.
        if (toRequest.length == 0) {
            return;
        }
        permissionPending = true;
        // 16725 is the request code that onRequestPermissionsResult checks for.
        requestPermissions(toRequest, 16725);
    }

    @Override
    public final void onDestroy() {
        stopService(new Intent(this, MicCaptureService.class));
        // Waiters are answered with only granted or denied here, because the activity is going
        // away.
        String str = checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED ? "granted" : "denied";
        ArrayList arrayList = this.pendingCallbacks;
        Iterable callbacks = CollectionsKt.toList(arrayList);
        arrayList.clear();
        for (Function1 callback : (Iterable<Function1>) callbacks) {
            callback.invoke(str);
        }
        // Passes fadeOut true, so bells that are still playing go through the delayed fade steps
        // instead of stopping abruptly.
        BellScheduler.stopPlayers(true);
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are left to the superclass.
        if (requestCode == 16725) {
            this.permissionPending = false;
            ArrayList arrayList = this.pendingCallbacks;
            if (arrayList.isEmpty()) {
                return;
            }
            // When permissions fails the a0 check for RECORD_AUDIO and the permission is still not
            // granted, RECORD_AUDIO is requested again on its own and the callbacks keep waiting
            // for that new result.
            if (!ArraysKt.contains(permissions, "android.permission.RECORD_AUDIO") && checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                String[] strArr = {"android.permission.RECORD_AUDIO"};
                this.permissionPending = true;
                requestPermissions(strArr, 16725);
                return;
            }
            // granted if the permission is held now. denied when grantResults is empty, meaning
            // the request was interrupted, or when the system would still show a rationale.
            // Otherwise blocked, which is the case after a refusal once the system no longer
            // offers a rationale.
            String str = checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED ? "granted" : (grantResults.length == 0 || shouldShowRequestPermissionRationale("android.permission.RECORD_AUDIO")) ? "denied" : "blocked";
            Iterable callbacks = CollectionsKt.toList(arrayList);
            arrayList.clear();
            for (Function1 callback : (Iterable<Function1>) callbacks) {
                callback.invoke(str);
            }
        }
    }
}
