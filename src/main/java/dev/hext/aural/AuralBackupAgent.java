/*
 * Chooses which app files go into a full Android backup and filters what a restore may write.
 * onFullBackup reads backup-prefs.json and decides from the transport flags whether the backup is
 * allowed. It then picks the listed top-level files plus whole recording directories, newest
 * first, within the transport quota, and passes each one to fullBackupFile. onRestoreFile accepts
 * only destinations inside the data directory that fit the same file list or recording layout and
 * drains the rest. onRestoreFinished then deletes restored recordings that hasAudio rejects and
 * creates a marker when backup settings came back.
 */
package dev.hext.aural;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FullBackupDataOutput;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import kotlin.io.CloseableKt;

import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;

import kotlin.io.FilesKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import kotlin.io.FileWalkDirection;

public final class AuralBackupAgent extends BackupAgent {
  /**
   * Every backup and restore path resolves against the app's data directory, so the names in
   * BackupPolicy are relative to it.
   */
  public final File getBackupRoot() {
    File dataDir = this.getDataDir();
    Intrinsics.checkNotNullExpressionValue(dataDir, "getDataDir(...)");
    return dataDir;
  }

  /**
   * Key-value backup writes nothing; all data goes through onFullBackup.
   */
  @Override  // android.app.backup.BackupAgent
  public final void onBackup(ParcelFileDescriptor oldState, BackupDataOutput output, ParcelFileDescriptor newState) {
  }

  @Override  // android.app.backup.BackupAgent
  public final void onFullBackup(FullBackupDataOutput output) {
    Intrinsics.checkNotNullParameter(output, "data");
    int flags = 0;
    // Before API 28 the flags stay 0, so the decision below takes the cloud branch, which needs
    // the encryption flag and so refuses the backup.
    if(Build.VERSION.SDK_INT >= 28) {
      flags = output.getTransportFlags();
    }

    // These defaults allow device transfer and refuse cloud backup, and they stand when the prefs
    // file is missing or reading it throws.
    BackupPolicy.Prefs prefs = new BackupPolicy.Prefs(true, false);
    File prefsFile = new File(this.getBackupRoot(), "backup-prefs.json");
    String prefsJson = null;
    try {
      if(prefsFile.isFile()) {
        prefsJson = FilesKt.readText(prefsFile, Charsets.UTF_8);
      }

    }
    catch(Exception ignored) {
    }

    if(prefsJson != null) {
      boolean deviceTransfer = BackupPolicy.readBooleanSetting(true, prefsJson, "deviceTransfer");
      prefs = new BackupPolicy.Prefs(deviceTransfer, BackupPolicy.readBooleanSetting(false, prefsJson, "cloud"));
    }

    // Flag 2 marks a device-to-device transfer, flag 1 an encrypted cloud backup.
    boolean allowed = (flags & FLAG_DEVICE_TO_DEVICE_TRANSFER) == 0 ? prefs.cloud && ((flags & FLAG_CLIENT_SIDE_ENCRYPTION_ENABLED) != 0) : prefs.deviceTransfer;
    // With flags 3 (transfer and encryption) only deviceTransfer counts; with flags 1 cloud must
    // be true; with flags 0 nothing is backed up.
    if(allowed) {
      // Before API 26 there is no quota to read, so every selected file fits.
      long quota = Build.VERSION.SDK_INT < 26 ? Long.MAX_VALUE : output.getQuota();
      List backupFileNames = BackupPolicy.backupFiles;
      ArrayList candidates = new ArrayList(CollectionsKt.collectionSizeOrDefault(backupFileNames, 10));
      for(Object fileName: backupFileNames) {
        candidates.add(new File(this.getBackupRoot(), ((String)fileName)));
      }

      ArrayList existingFiles = new ArrayList();
      for(Object candidate: candidates) {
        File candidateFile = (File)candidate;
        // Only names from BackupPolicy.backupFiles that exist as regular files are kept; missing
        // ones are left out without a log entry.
        if(candidateFile.isFile()) {
          existingFiles.add(candidate);
        }
      }

      File[] recordingEntries = new File(this.getBackupRoot(), "recordings").listFiles();
      if(recordingEntries == null) {
        recordingEntries = new File[0];
      }

      ArrayList recordingDirs = new ArrayList();
      for(File entry: recordingEntries) {
        if(entry.isDirectory()) {
          List policyForRecording = BackupPolicy.backupFiles;
          String dirName = entry.getName();
          Intrinsics.checkNotNullExpressionValue(dirName, "getName(...)");
          // Recording directories must match the name pattern; other subdirectories of recordings
          // are never considered.
          if(BackupPolicy.matchesNamePattern(dirName)) {
            recordingDirs.add(entry);
          }
        }
      }

      int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(existingFiles, 10));
      if(capacity < 16) {
        capacity = 16;
      }

      LinkedHashMap fileSizes = new LinkedHashMap(capacity);
      for(Object existing: existingFiles) {
        File existingFile = (File)existing;
        fileSizes.put(existingFile.getName(), existingFile.length());
      }

      ArrayList recordings = new ArrayList(CollectionsKt.collectionSizeOrDefault(recordingDirs, 10));
      for(Object dir: recordingDirs) {
        File recordingDir = (File)dir;
        // Only regular files directly inside the directory are sized; nested directories are
        // ignored.
        File[] dirEntries = recordingDir.listFiles();
        if(dirEntries == null) {
          dirEntries = new File[0];
        }

        ArrayList recordingFiles = new ArrayList();
        for(File dirEntry: dirEntries) {
          if(dirEntry.isFile()) {
            recordingFiles.add(dirEntry);
          }
        }

        int recordingCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(recordingFiles, 10));
        if(recordingCapacity < 16) {
          recordingCapacity = 16;
        }

        LinkedHashMap recordingSizes = new LinkedHashMap(recordingCapacity);
        for(Object recordingFile: recordingFiles) {
          File file = (File)recordingFile;
          recordingSizes.put(file.getName(), file.length());
        }

        // The recording's timestamp is the modification time of metadata.json, which
        // File.lastModified gives as 0 when that file is absent.
        long lastModified = new File(recordingDir, "metadata.json").lastModified();
        String recordingName = recordingDir.getName();
        Intrinsics.checkNotNullExpressionValue(recordingName, "getName(...)");
        recordings.add(new BackupPolicy.Recording(recordingName, recordingSizes, lastModified));
      }

      List policyForBudget = BackupPolicy.backupFiles;
      // 64 KiB base allowance plus 1.5 KiB overhead per file.
      long usedBytes = 0x10000L;
      ArrayList selected = new ArrayList();
      // Base files are always counted, even if they alone exceed the quota; for example, files of
      // 10,000 and 2,000 bytes bring usedBytes to 65,536 + 11,536 + 3,536 = 80,608.
      for(Object fileName: BackupPolicy.backupFiles) {
        Long fileSize = (Long)fileSizes.get(((String)fileName));
        if(fileSize != null) {
          selected.add(((String)fileName));
          usedBytes += fileSize + 0x600L;
        }
      }

      // Newest recordings first; each is taken whole or skipped if it would exceed the quota.
      for(Object item: CollectionsKt.sortedWith(recordings, new NewestFirstComparator())) {
        BackupPolicy.Recording recording = (BackupPolicy.Recording)item;
        // The pattern and audio checks are applied to each recording here, so a directory without
        // audio is never backed up.
        if(BackupPolicy.matchesNamePattern(recording.id)) {
          if(recording.hasAudio()) {
            LinkedHashMap recordingFiles = recording.files;
            LinkedHashMap keptFiles = new LinkedHashMap();
            for(Object entry: recordingFiles.entrySet()) {
              if(BackupPolicy.isBackupFile(((String)((Map.Entry)entry).getKey()))) {
                keptFiles.put(((Map.Entry)entry).getKey(), ((Map.Entry)entry).getValue());
              }
            }

            // TreeMap orders the kept file names, so each recording's paths are added
            // alphabetically.
            TreeMap sortedFiles = new TreeMap(keptFiles);
            Intrinsics.checkNotNullExpressionValue(sortedFiles.values(), "<get-values>(...)");
            long recordingBytes = 0L;
            for(Object size: ((Iterable)sortedFiles.values())) {
              recordingBytes += ((long)(((Long)size))) + 0x600L;
            }

            long totalBytes = usedBytes + recordingBytes;
            // A recording that does not fit is skipped without stopping the loop, so an older,
            // smaller one can still be taken. With quota 1,000,000 and usedBytes 80,608, a
            // 900,000-byte file makes 982,144 and fits; a 20,000-byte one after it would reach
            // 1,003,680 and be skipped.
            if(totalBytes <= quota) {
              Intrinsics.checkNotNullExpressionValue(sortedFiles.keySet(), "<get-keys>(...)");
              for(Object fileName: ((Iterable)sortedFiles.keySet())) {
                selected.add("recordings/" + recording.id + '/' + ((String)fileName));
              }

              usedBytes = totalBytes;
            }
          }
        }
      }

      // The files count covers every selected path, base and recording files together, while the
      // last number counts all candidate recording directories, not just the ones chosen.
      Log.i("AuralBackup", "backup: flags=" + flags + " quota=" + quota + " files=" + selected.size() + " of " + recordings.size() + " recordings");
      for(Object path: selected) {
        this.fullBackupFile(new File(this.getBackupRoot(), ((String)path)), output);
      }

      return;
    }

    Log.i("AuralBackup", "backup skipped: flags=" + flags + " prefs=" + prefs);
  }

  /**
   * Key-value restore does nothing, matching the empty onBackup.
   */
  @Override  // android.app.backup.BackupAgent
  public final void onRestore(BackupDataInput input, int appVersionCode, ParcelFileDescriptor newState) {
  }

  @Override  // android.app.backup.BackupAgent
  public final void onRestoreFile(ParcelFileDescriptor data, long size, File destination, int type, long mode, long mtime) throws IOException {
    Intrinsics.checkNotNullParameter(data, "data");
    Intrinsics.checkNotNullParameter(destination, "destination");
    // Canonical paths resolve .. segments and symbolic links, so a destination that leaves the
    // data directory fails the prefix check and is dropped. The trailing separator stops a sibling
    // directory with the same leading name from matching.
    String rootPrefix = this.getBackupRoot().getCanonicalPath() + File.separator;
    String canonicalPath = destination.getCanonicalPath();
    Intrinsics.checkNotNull(canonicalPath);
    String relativePath = null;
    if(StringsKt.startsWith(canonicalPath, rootPrefix, false)) {
      relativePath = StringsKt.removePrefix(canonicalPath, rootPrefix);
    }

    if(relativePath != null) {
      // A top-level file is restored only when its relative path appears exactly in the backup
      // list.
      if(BackupPolicy.backupFiles.contains(relativePath)) {
        super.onRestoreFile(data, size, destination, type, mode, mtime);
        return;
      }

      List parts = StringsKt.split(relativePath, new char[]{'/'}, false, 0);
      // A recording file is restored only at exactly recordings/<id>/<name>, where the id matches
      // the pattern and the name passes isBackupFile; deeper or shallower paths are dropped.
      if(parts.size() == 3 && Intrinsics.areEqual(parts.get(0), "recordings") && BackupPolicy.matchesNamePattern(((String)parts.get(1))) && BackupPolicy.isBackupFile(((String)parts.get(2)))) {
        super.onRestoreFile(data, size, destination, type, mode, mtime);
        return;
      }
    }

    Log.w("AuralBackup", "restore: dropped " + destination.getPath());
    // Consume the rejected file's bytes so the stream stays aligned.
    FileInputStream inputStream = new FileInputStream(data.getFileDescriptor());
    byte[] buffer = new byte[0x8000];
    while(size > 0L) {
      // Math.min keeps each read at 32,768 bytes or fewer, so the int cast never truncates; a
      // 70,000-byte file is drained as 32,768, 32,768 and 4,464.
      int read = inputStream.read(buffer, 0, ((int)Math.min(0x8000L, size)));
      if(read <= 0) {
        break;
      }

      size -= read;
    }
  }

  @Override  // android.app.backup.BackupAgent
  public final void onRestoreFinished() {
    File recordingsDir = new File(this.getBackupRoot(), "recordings");
    File[] entries = recordingsDir.listFiles();
    if(entries == null) {
      entries = new File[0];
    }

    ArrayList recordingDirs = new ArrayList();
    for(File entry: entries) {
      if(entry.isDirectory()) {
        String dirName = entry.getName();
        Intrinsics.checkNotNullExpressionValue(dirName, "getName(...)");
        if(BackupPolicy.matchesNamePattern(dirName)) {
          recordingDirs.add(entry);
        }
      }
    }

    for(Object dir: recordingDirs) {
      File recordingDir = (File)dir;
      String[] fileNames = recordingDir.list();
      if(fileNames == null) {
        fileNames = new String[0];
      }

      int capacity = MapsKt.mapCapacity(fileNames.length);
      if(capacity < 16) {
        capacity = 16;
      }

      LinkedHashMap files = new LinkedHashMap(capacity);
      for(int index = 0; index < fileNames.length; ++index) {
        // Only the names are recorded, with sizes and timestamp set to 0, so hasAudio has nothing
        // but the file list to go on.
        files.put(fileNames[index], 0L);
      }

      String recordingName = recordingDir.getName();
      Intrinsics.checkNotNullExpressionValue(recordingName, "getName(...)");
      if(!new BackupPolicy.Recording(recordingName, files, 0L).hasAudio()) {
        // A restored recording without audio is removed, children before parents.
        FileWalkDirection direction = FileWalkDirection.BOTTOM_UP;
        // File.delete fails on a non-empty directory, so walking bottom-up empties each directory
        // before it is removed.
        Iterator iterator = FilesKt.walk(recordingDir, direction).iterator();
        boolean allDeleted = true;
        while(iterator.hasNext()) {
          File file = (File)iterator.next();
          allDeleted = (file.delete() || !file.exists()) && allDeleted;
        }
      }
    }

    File settingsFile = new File(this.getBackupRoot(), "backup-settings.json");
    // The marker is created only when backup-settings.json came back with the restore.
    if(settingsFile.isFile()) {
      try {
        File markerFile = new File(this.getBackupRoot(), "backup-restored");
        Charset charset = Charsets.UTF_8;
        Intrinsics.checkNotNullParameter(charset, "charset");
        FileOutputStream stream = new FileOutputStream(markerFile);
        Throwable failure = null;
        try {
          byte[] bytes = "".getBytes(charset);
          Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
          stream.write(bytes);
        }
        catch(Throwable writeError) {
          failure = writeError;
          try {
            throw writeError;
          }
          catch(Throwable rethrown) {
            // On a write failure the stream is closed with that error attached and the error is
            // rethrown; an IOException lands in the outer catch, and any other error leaves the
            // method.
            CloseableKt.closeFinally(stream, failure);
            throw rethrown;
          }
        }

        stream.close();
      }
      catch(IOException e) {
        // A failure to write the marker is only logged, and the restore still completes.
        Log.w("AuralBackup", "restore: marker not written", e);
      }
    }
  }

  public static final class Companion {
  }

}
