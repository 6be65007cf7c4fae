/*
 * Exercises BackupDocs, which picks, opens, names and deletes documents through the platform's
 * document framework. The first two tests run BackupDocs.pick on a worker thread, because it
 * blocks until the picker answers. Meanwhile the test thread runs the main looper, checks the
 * picker intent and either feeds back a result or destroys the activity. The third test registers
 * Documents under AUTHORITY, so every document Uri built for that authority resolves to a real
 * file under the app's files dir, and open, displayName and delete act on real bytes.
 */
package dev.hext.aural;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.os.Bundle;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    /**
     * Registered by setupContentProvider in the third test; document Uris built with it reach
     * Documents, while any other authority has no provider at all.
     */
    private static final String AUTHORITY = "dev.hext.test.documents";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Stands in for the system's documents provider: one file per document id. */
    public static final class Documents extends ContentProvider {
        private File file(Uri uri) {
            return new File(getContext().getFilesDir(), "docs/" + DocumentsContract.getDocumentId(uri));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes whatever projection the caller asks for, but MatrixCursor.addRow
            // needs one value per column, so the single-value row fits only a one-column
            // projection. A missing file leaves the cursor empty, and the test expects displayName
            // to turn that into null once the document is deleted.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (file(uri).isFile()) {
                cursor.addRow(new Object[]{"Notes " + DocumentsContract.getDocumentId(uri)});
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns the caller's mode string into open flags, so whether an existing
            // file is truncated depends on the mode BackupDocs passes.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        /** DocumentsContract.deleteDocument arrives as this call. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // deleteDocument packs the target Uri into the extras under EXTRA_URI; this typed
            // getParcelable overload needs API 33 or newer.
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
            // Any other method, or a file that cannot be deleted, throws instead of answering, so
            // a failed delete is visible to the caller.
            if (!"android:deleteDocument".equals(method) || !file(uri).delete()) {
                throw new IllegalArgumentException("cannot " + method + " " + uri);
            }
            return new Bundle();
        }

        @Override
        public String getType(Uri uri) {
            return "application/json";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * pick blocks until the picker answers, so it runs on its own thread and the test collects the
     * answer later through the future, with a timeout.
     */
    private static FutureTask<String> pickOnWorker(boolean create) {
        FutureTask<String> picked = new FutureTask<>(() -> BackupDocs.pick(create, "notes.json", "application/json"));
        new Thread(picked).start();
        return picked;
    }

    private static ShadowActivity.IntentForResult launched(MainActivity activity) throws InterruptedException {
        // The launch is not assumed to be immediate: the main looper runs until a for-result start
        // appears, and that start is then consumed so the next call sees only newer ones.
        MicTest.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void pickLaunchesTheDocumentPickerAndReturnsTheChosenUri() throws Exception {
        // Both permissions are granted up front, so the launch makes no permission request and the
        // only for-result start is the picker.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = LaunchTest.launch().get();

        FutureTask<String> created = pickOnWorker(true);
        ShadowActivity.IntentForResult create = launched(activity);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("application/json", create.intent.getType());
        assertEquals("notes.json", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        // A RESULT_OK answer carrying a data Uri is expected to come back from pick as that Uri's
        // string.
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://docs/document/7")));
        assertEquals("content://docs/document/7", created.get(5, TimeUnit.SECONDS));

        FutureTask<String> opened = pickOnWorker(false);
        ShadowActivity.IntentForResult open = launched(activity);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        // The open picker is expected to filter by MIME types through EXTRA_MIME_TYPES, with the
        // wildcard as its first entry.
        assertEquals("*/*", open.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)[0]);
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        // A cancelled picker yields the empty string rather than null, which keeps null for the
        // case of having no activity at all.
        assertEquals("", opened.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void aDestroyedActivityEndsThePickAndNoActivityGivesNull() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> controller = LaunchTest.launch();
        FutureTask<String> picked = pickOnWorker(true);
        launched(controller.get());

        // Destroying the activity while the picker is open must release the waiting worker; the
        // five-second timeout turns a hang into a failure.
        controller.pause().stop().destroy();

        assertEquals("", picked.get(5, TimeUnit.SECONDS));
        // With the static activity reference cleared there is nothing to launch from, so pick
        // returns null at once and can run on the test thread.
        MainActivity.activityRef = null;
        assertNull(BackupDocs.pick(true, "n", "text/plain"));
    }

    @Test
    public void aPickedDocumentOpensForWriteAndReadNamesItselfAndDeletes() throws Exception {
        Robolectric.setupContentProvider(Documents.class, AUTHORITY);
        File file = new File(app.getFilesDir(), "docs/7");
        file.getParentFile().mkdirs();
        // The existing text is 21 bytes, longer than what is written next. If the write-mode open
        // did not truncate, the file would read "{}" followed by the remaining 19 bytes, and the
        // assertion below would fail.
        Files.write(file.toPath(), "an older, longer text".getBytes(StandardCharsets.UTF_8));
        String uri = DocumentsContract.buildDocumentUri(AUTHORITY, "7").toString();

        // open hands back a raw descriptor number; the test reaches it through /proc/self/fd, so
        // the number must be a live descriptor of this process.
        int writeFd = BackupDocs.open(app, uri, true);
        try (RandomAccessFile out = new RandomAccessFile("/proc/self/fd/" + writeFd, "rw")) {
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("{}", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        int readFd = BackupDocs.open(app, uri, false);
        try (FileInputStream in = new FileInputStream("/proc/self/fd/" + readFd)) {
            assertEquals("{}", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The name comes from the provider's query row: "Notes " plus the document id.
        assertEquals("Notes 7", BackupDocs.displayName(app, uri));
        assertTrue(BackupDocs.delete(app, uri));
        assertFalse(file.exists());

        String nowhere = "content://nowhere/document/1";
        // An authority with no provider gives -1 from open, null from displayName and false from
        // delete, rather than throwing.
        assertEquals(-1, BackupDocs.open(app, nowhere, false));
        assertNull(BackupDocs.displayName(app, nowhere));
        assertFalse(BackupDocs.delete(app, nowhere));
        // After the delete the provider's query finds no file and returns an empty cursor, which
        // displayName turns into null.
        assertNull(BackupDocs.displayName(app, uri));
    }
}
