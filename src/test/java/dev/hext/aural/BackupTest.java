/*
 * Exercises AuralBackupAgent's full backup and restore in the credential-protected storage
 * context. DeviceShadows.BackupTar records each path the backup sends. The helpers build
 * zero-filled files of a given size under the agent's data directory. backup() clears that record,
 * runs onFullBackup with a quota and transport flags, and returns the sent paths relative to root.
 * The restore test writes one stream of framed contents and feeds it to onRestoreFile one file at
 * a time.
 */
package dev.hext.aural;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupAgent;
import android.app.backup.FullBackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * These two flags match BackupAgent's transport flag bits for device-to-device transfer and
     * client-side encryption.
     */
    private static final int DEVICE_TRANSFER = 2;
    private static final int ENCRYPTED_CLOUD = 1;
    private AuralBackupAgent agent;
    private File root;

    @Before
    public void createAgent() {
        // On a device the app's own storage is the credential-protected one; Robolectric keeps
        // them apart, and the agent backs up only from the latter.
        agent = new AuralBackupAgent();
        agent.attach(RuntimeEnvironment.getApplication().createCredentialProtectedStorageContext());
        agent.onCreate();
        root = agent.getDataDir();
        // Set on every device; Robolectric leaves it out.
        agent.getApplicationInfo().nativeLibraryDir = new File(root, "lib").getPath();
        DeviceShadows.BackupTar.sent.clear();
    }

    private File write(String path, int size) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        // Contents are all zero bytes; only the length matters to the quota arithmetic.
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    private void prefs(String json) throws Exception {
        Files.write(new File(root, "backup-prefs.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private void recording(String id, long modified, String audio, int audioBytes) throws Exception {
        if (audio != null) {
            write("recordings/" + id + "/" + audio, audioBytes);
        }
        // The modified time is set on metadata.json, so the recording's age comes from this file.
        // A recording with no audio gets only this file.
        write("recordings/" + id + "/metadata.json", 2).setLastModified(modified);
    }

    /** The data-directory paths that a full backup with these flags and quota sends. */
    private List<String> backup(int flags, long quota) {
        DeviceShadows.BackupTar.sent.clear();
        agent.onFullBackup(new FullBackupDataOutput(quota, flags));
        List<String> sent = new ArrayList<>();
        for (String path : DeviceShadows.BackupTar.sent) {
            // Drops the root path and its separator, leaving paths such as
            // recordings/newest/audio.wav.
            sent.add(path.substring(root.getPath().length() + 1));
        }
        return sent;
    }

    @Test
    public void backupSendsFixedFilesThenTheNewestRecordingsThatFit() throws Exception {
        prefs("{\"deviceTransfer\": true, \"cloud\" : false}");
        write("backup-settings.json", 100);
        write("speech-engine", 50);
        recording("newest", 5000, "audio.wav", 100_000);
        write("recordings/newest/notes.txt", 10);
        recording("middle", 4000, "audio.m4a", 300_000);
        recording("oldest", 3000, "audio.mp3", 5_000);
        recording("silent", 6000, null, 0);
        recording("bad.name", 7000, "audio.wav", 10);
        // The expected cost of a backup is 0x10000, plus each sent file's length plus 0x600. The
        // quota leaves 1000 to spare after newest and oldest. Middle, at 300,000 bytes, does not
        // fit and is skipped, yet the older oldest still goes, so fitting goes on past a recording
        // that is too big. Silent has no audio, and bad.name has an id with a dot, so neither is
        // sent. notes.txt is never sent. A quota of 0 still sends the three fixed files.
        long fixed = 0x10000 + (new File(root, "backup-prefs.json").length() + 0x600) + (100 + 0x600) + (50 + 0x600);
        long newest = (2 + 0x600) + (100_000 + 0x600);
        long oldest = (2 + 0x600) + (5_000 + 0x600);

        assertEquals(Arrays.asList("backup-settings.json", "backup-prefs.json", "speech-engine",
                "recordings/newest/audio.wav", "recordings/newest/metadata.json",
                "recordings/oldest/audio.mp3", "recordings/oldest/metadata.json"),
                backup(DEVICE_TRANSFER, fixed + newest + oldest + 1000));
        assertEquals(Arrays.asList("backup-settings.json", "backup-prefs.json", "speech-engine"),
                backup(DEVICE_TRANSFER, 0));
    }

    @Test
    public void theTransportFollowsThePrefs() throws Exception {
        write("backup-settings.json", 1);
        List<String> settingsOnly = Arrays.asList("backup-settings.json");
        // With no prefs file, device transfer sends only the settings file and cloud sends
        // nothing. Once prefs allow only cloud, cloud sends settings and prefs, while flags of 0
        // and device transfer send nothing.
        assertEquals(settingsOnly, backup(DEVICE_TRANSFER, Long.MAX_VALUE));
        assertEquals(List.of(), backup(ENCRYPTED_CLOUD, Long.MAX_VALUE));

        prefs("{\"cloud\": true, \"deviceTransfer\": false}");
        List<String> withPrefs = Arrays.asList("backup-settings.json", "backup-prefs.json");
        assertEquals(withPrefs, backup(ENCRYPTED_CLOUD, Long.MAX_VALUE));
        assertEquals(List.of(), backup(0, Long.MAX_VALUE));
        assertEquals(List.of(), backup(DEVICE_TRANSFER, Long.MAX_VALUE));
    }

    @Test
    public void restoreKeepsPolicyFilesAndRecordingsDrainsTheRestAndDropsSilentRecordings() throws Exception {
        // The paths cover a path that leaves the root, a recording id with a dot, a non-audio
        // recording file, and a recording (r2) with metadata but no audio.
        String[] paths = {"../outside.json", "recordings/bad.id/metadata.json", "recordings/r1/notes.txt",
                "recordings/r1/metadata.json", "recordings/r1/audio.wav", "recordings/r2/metadata.json",
                "backup-settings.json", "other.json"};
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (String path : paths) {
            // Each file's content is its path in angle brackets. The size passed, path.length() +
            // 2, makes each call consume exactly its own frame from the shared descriptor, in
            // order, including calls whose file is not kept.
            stream.write(("<" + path + ">").getBytes(StandardCharsets.UTF_8));
        }
        // Written one level above root, so the stream itself is not part of the tree being
        // checked.
        File tar = write("../restore-stream", 0);
        Files.write(tar.toPath(), stream.toByteArray());
        try (ParcelFileDescriptor data = ParcelFileDescriptor.open(tar, ParcelFileDescriptor.MODE_READ_ONLY)) {
            for (String path : paths) {
                agent.onRestoreFile(data, path.length() + 2, new File(root, path), BackupAgent.TYPE_FILE, 0600, 0);
            }
        }

        for (String path : paths) {
            File file = new File(root, path);
            // Kept means under recordings/r* and not .txt, or a backup- file; "../outside.json",
            // "bad.id" and "other.json" must not exist.
            boolean kept = path.startsWith("recordings/r") && !path.endsWith(".txt") || path.startsWith("backup-");
            assertEquals(path, kept, file.exists());
            if (kept) {
                assertArrayEquals(("<" + path + ">").getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
            }
        }
        // The marker appears only in onRestoreFinished, not while files arrive.
        assertFalse(new File(root, "backup-restored").exists());

        // Finishing removes r2, which has metadata but no audio, keeps r1's audio, and writes the
        // marker.
        agent.onRestoreFinished();
        assertTrue(new File(root, "recordings/r1/audio.wav").exists());
        assertFalse(new File(root, "recordings/r2").exists());
        assertTrue(new File(root, "backup-restored").exists());

        // With backup-settings.json gone, a second finish writes no marker.
        new File(root, "backup-restored").delete();
        new File(root, "backup-settings.json").delete();
        agent.onRestoreFinished();
        assertFalse(new File(root, "backup-restored").exists());
    }
}
