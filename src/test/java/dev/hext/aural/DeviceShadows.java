package dev.hext.aural;

import android.app.backup.FullBackup;
import android.app.backup.FullBackupDataOutput;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.speech.ModelDownloadListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowSpeechRecognizerImpl;

/** What a device does where Robolectric does nothing (robolectric.properties installs these). */
final class DeviceShadows {
    private DeviceShadows() {
    }

    /**
     * Robolectric's descriptors wrap a RandomAccessFile; detachFd hands out its real file
     * descriptor number, which the caller then owns, as on a device.
     */
    @Implements(ParcelFileDescriptor.class)
    public static class DetachableFd extends ShadowParcelFileDescriptor {
        /** Detached descriptors stay reachable, so that nothing closes them behind their owner. */
        private static final List<Object> detached = new ArrayList<>();

        @Implementation
        protected int detachFd() {
            detached.add(this);
            return getFd();
        }
    }

    /** The backup transport's tar writer: keeps the path of each file a full backup sends. */
    @Implements(FullBackup.class)
    public static class BackupTar {
        static final List<String> sent = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected static int backupToTar(String packageName, String domain, String linkDomain,
                String rootPath, String path, FullBackupDataOutput output) {
            sent.add(path);
            return 0;
        }
    }

    /**
     * The speech service's side of a model download: the test reports progress and outcome to
     * the listener of the latest request, through the executor it named.
     */
    @Implements(className = "android.speech.SpeechRecognizerImpl", isInAndroidSdk = false, minSdk = 35)
    public static class DownloadingRecognizer extends ShadowSpeechRecognizerImpl {
        static volatile ModelDownloadListener listener;
        static volatile Executor executor;

        @Implementation
        protected void triggerModelDownload(Intent intent, Executor executor, ModelDownloadListener listener) {
            DownloadingRecognizer.executor = executor;
            DownloadingRecognizer.listener = listener;
        }
    }
}
