/*
 * Lets callers pick, open, name and delete user documents through the Android storage framework.
 * pick hands the launch to the UI thread, where launchPicker registers a one-shot result launcher
 * under a fresh key and adds an observer to the activity. The calling thread then waits on a latch
 * until deliverPick stores the URI string and unregisters both, or until a launch failure or a
 * destroy event releases the latch. A holder object carries the answer across the two threads.
 * delete, displayName and open act on a URI string that was already picked, and they turn every
 * failure into false, null or -1.
 */
package dev.hext.aural;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.lang.ref.Reference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class BackupDocs {
    public static final BackupDocs INSTANCE = new BackupDocs();
    private static final String TAG = "AuralBackup";
    private static final AtomicInteger requests = new AtomicInteger(0);

    private BackupDocs() {
    }

    /**
     * Returns null when no live activity is reachable. Returns an empty string on timeout or when
     * no URI comes back, null when the launch throws, and otherwise the picked URI string. It
     * posts work to the UI thread and then waits, so a caller on the UI thread would block the
     * very thread that must deliver the result.
     */
    public static final String pick(boolean mediaPicker, String name, String mime) throws InterruptedException {
        MainActivity activity;
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(mime, "mime");
        Reference ref = MainActivity.activityRef;
        if (ref == null || (activity = (MainActivity) ref.get()) == null) {
            return null;
        }
        CountDownLatch latch = new CountDownLatch(1);
        Ref.ObjectRef result = new Ref.ObjectRef();
        // Preset to empty so that a latch released without a delivered URI, for example by
        // onLifecycleEvent, yields an empty string rather than null.
        result.element = "";
        activity.runOnUiThread(
                () -> launchPicker(activity, mediaPicker, mime, name, result, latch)
        );
        // Blocks the calling thread until the picker on the UI thread reports back
        if (!latch.await(30, TimeUnit.MINUTES)) {
            // A timeout looks the same to the caller as a cancelled pick.
            return "";
        }
        return (String) result.element;
    }

    private static void launchPicker(MainActivity $activity, boolean $mediaPicker, String $mime, String $name, Ref.ObjectRef $result, CountDownLatch $latch) {
        ActivityResultRegistry registry;
        Intrinsics.checkNotNullParameter($activity, "$activity");
        registry = $activity.activityResultRegistry;
        Intrinsics.checkNotNullParameter($mime, "$mime");
        Intrinsics.checkNotNullParameter($name, "$name");
        Intrinsics.checkNotNullParameter($result, "$result");
        Intrinsics.checkNotNullParameter($latch, "$latch");
        Ref.ObjectRef launcherRef = new Ref.ObjectRef();
        Ref.ObjectRef observerRef = new Ref.ObjectRef();
        try {
            // Each call takes a new key from the shared counter, such as aural-backup-1 and then
            // aural-backup-2, so repeated or overlapping picks never register under the same key.
            String key = "aural-backup-" + requests.incrementAndGet();
            ActivityResultCallback callback = uri ->
                    deliverPick(
                            $result,
                            launcherRef,
                            observerRef,
                            $latch,
                            $activity,
                            (Uri) uri
                    );
            LifecycleEventObserver observer = (owner, event) -> onLifecycleEvent(launcherRef, $latch, owner, event);
            // The observer is stored in its holder before it is added, so deliverPick can find it
            // later and remove it.
            observerRef.element = observer;
            $activity.lifecycleRegistry.addObserver(observer);
            if ($mediaPicker) {
                launcherRef.element = registry.register(key, new app.documents.CreateDocumentContract($mime), callback);
                ((ActivityResultLauncher) launcherRef.element).launch($name);
            } else {
                launcherRef.element = registry.register(key, new ActivityResultContracts.OpenDocument(), callback);
                ((ActivityResultLauncher) launcherRef.element).launch(new String[]{"*/*"});
            }
        } catch (Exception e) {
            // Any failure during registration or launch unregisters what was registered, stores
            // null and releases the latch at once, so pick returns null without waiting out the
            // timeout.
            Log.w(TAG, "picker failed", e);
            if (launcherRef.element != null) ((ActivityResultLauncher) launcherRef.element).unregister();
            if (observerRef.element != null) $activity.lifecycleRegistry.removeObserver((LifecycleEventObserver) observerRef.element);
            $result.element = null;
            $latch.countDown();
        }
    }

    /**
     * A null URI, meaning nothing was chosen, becomes an empty string. The result is written
     * before countDown, and the latch guarantees that the thread returning from await sees that
     * write. The launcher is then unregistered and the observer removed, so each key and observer
     * serves exactly one pick.
     */
    private static void deliverPick(Ref.ObjectRef $result, Ref.ObjectRef $launcher, Ref.ObjectRef $observer, CountDownLatch $latch, MainActivity $activity, Uri it) {
        Intrinsics.checkNotNullParameter($result, "$result");
        Intrinsics.checkNotNullParameter($launcher, "$launcher");
        Intrinsics.checkNotNullParameter($observer, "$observer");
        Intrinsics.checkNotNullParameter($latch, "$latch");
        Intrinsics.checkNotNullParameter($activity, "$activity");
        String picked = "";
        String text = it == null ? picked : it.toString();
        if (text != null) {
            picked = text;
        }
        $result.element = picked;
        ActivityResultLauncher launcher = (ActivityResultLauncher) $launcher.element;
        if (launcher != null) {
            launcher.unregister();
        }
        LifecycleEventObserver observer = (LifecycleEventObserver) $observer.element;
        if (observer != null) {
            $activity.lifecycleRegistry.removeObserver(observer);
        }
        $latch.countDown();
    }

    /**
     * On ON_DESTROY, unregisters the launcher and releases the latch without writing a result, so
     * a waiting pick returns its preset empty string. Every other event is ignored.
     */
    private static void onLifecycleEvent(Ref.ObjectRef $launcher, CountDownLatch $latch, LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        Intrinsics.checkNotNullParameter($launcher, "$launcher");
        Intrinsics.checkNotNullParameter($latch, "$latch");
        Intrinsics.checkNotNullParameter(lifecycleOwner, "<anonymous parameter 0>");
        Intrinsics.checkNotNullParameter(event, "event");
        if (event == Lifecycle.Event.ON_DESTROY) {
            ActivityResultLauncher launcher = (ActivityResultLauncher) $launcher.element;
            if (launcher != null) {
                launcher.unregister();
            }
            $latch.countDown();
        }
    }

    /**
     * Returns the provider's answer, or false when parsing or deletion throws. In that case the
     * failure is only logged.
     */
    public static final boolean delete(Context context, String uri) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(uri, "uri");
        try {
            return DocumentsContract.deleteDocument(
                    context.getContentResolver(),
                    Uri.parse(uri)
            );
        } catch (Exception e) {
            Log.w(TAG, "delete failed", e);
            return false;
        }
    }

    /**
     * Queries only the display-name column and reads the first row. Returns null for a null
     * cursor, an empty result, a null value in that column, or any thrown exception.
     */
    public static final String displayName(Context context, String uri) {
        Cursor cursor;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(uri, "uri");
        try {
            cursor = context.getContentResolver().query(
                    Uri.parse(uri),
                    new String[]{"_display_name"},
                    null,
                    null,
                    null
            );
            if (cursor == null) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        try {
            String name;
            try {
                name = cursor.moveToFirst() && !cursor.isNull(0)
                        ? cursor.getString(0)
                        : null;
            } catch (Throwable t) {
                // Close the cursor without hiding the original failure
                kotlin.io.CloseableKt.closeFinally(cursor, t);
                throw t;
            }
            // This close covers the success path; on failure the cursor is closed in the catch
            // above before the rethrow.
            cursor.close();
            return name;
        } catch (Exception e) {
            // The rethrown failure also ends up here and becomes null.
            return null;
        }
    }

    /**
     * Returns a raw file descriptor that the caller then owns and must close, or -1 when opening
     * throws or no descriptor is returned. detachFd keeps the descriptor open after the
     * ParcelFileDescriptor wrapper is dropped.
     */
    public static final int open(Context context, String uri, boolean write) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(uri, "uri");
        int i = -1;
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri documentUri = Uri.parse(uri);
            ParcelFileDescriptor parcelFileDescriptor;
            if (write) {
                try {
                    // Write mode first asks for truncation with wt, so nothing of a longer old
                    // file stays past the new end. Only when wt throws does it fall back to plain
                    // w.
                    parcelFileDescriptor = resolver.openFileDescriptor(documentUri, "wt");
                } catch (Exception e) {
                    // Retry without truncation
                    parcelFileDescriptor = resolver.openFileDescriptor(documentUri, "w");
                }
            } else {
                parcelFileDescriptor = resolver.openFileDescriptor(documentUri, "r");
            }
            if (parcelFileDescriptor != null) {
                i = parcelFileDescriptor.detachFd();
            }
        } catch (Exception e) {
            Log.w(TAG, "open failed", e);
        }
        return i;
    }
}
