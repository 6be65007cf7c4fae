/*
 * Holds the fixed rules for which files belong in a backup, and reads boolean flags out of
 * settings text. isBackupFile accepts the metadata file or an audio file with one of three
 * extensions. matchesNamePattern tests names against one shared compiled pattern.
 * readBooleanSetting pulls a single flag by key with a regex instead of a JSON parser. Prefs and
 * Recording are value types whose equality covers every field; Recording maps a recording's file
 * names and reports whether it has both metadata and audio.
 */
package dev.hext.aural;

import regex.PatternHolder;

import regex.MatchResult;

import regex.GroupValues;
import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.SetsKt;

import kotlin.collections.CollectionsKt;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackupPolicy {
    public static final List backupFiles = CollectionsKt.listOf(new String[]{"backup-settings.json", "backup-prefs.json", "speech-engine", "speech-language"});
    /**
     * Membership is an exact string match, so the extension must appear in exactly this form.
     */
    public static final Set audioExtensions = SetsKt.setOf(new String[]{"wav", "mp3", "m4a"});
    public static final PatternHolder namePattern = new PatternHolder(1);

    /**
     * Accepts exactly metadata.json, or a name that passes the audio. prefix check and whose
     * remainder after that prefix is one of audioExtensions.
     */
    public static boolean isBackupFile(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        return name.equals("metadata.json") || (StringsKt.startsWith(name, "audio.", false) && audioExtensions.contains(StringsKt.removePrefix(name, "audio.")));
    }

    public static boolean matchesNamePattern(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        namePattern.getClass();
        // matches() requires the whole name to fit the pattern; a match on part of it is not
        // enough.
        return ((Pattern) namePattern.value).matcher(name).matches();
    }

    /**
     * key goes into the regex unquoted, so it must contain no regex metacharacters if it is to
     * match literally. The first "key": true or false anywhere in json wins, at any nesting depth
     * and with any whitespace around the colon. For example, key cloud in {"cloud" : false} yields
     * false; when the key is absent or its value is not a bare boolean, defaultValue is returned.
     */
    public static final boolean readBooleanSetting(boolean defaultValue, String json, String key) {
        String regex = "\"" + key + "\"\\s*:\\s*(true|false)";
        Intrinsics.checkNotNullParameter(regex, "pattern");
        Pattern pattern = Pattern.compile(regex);
        Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
        Matcher matcher = pattern.matcher(json);
        Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
        MatchResult match;
        if (!matcher.find(0)) {
            match = null;
        } else {
            match = new MatchResult(matcher, json);
        }
        if (match != null) {
            if (match.groupValues == null) {
                match.groupValues = new GroupValues(match);
            }
            GroupValues groups = (GroupValues) match.groupValues;
            Intrinsics.checkNotNull(groups);
            // Group 1 holds the captured literal, true or false.
            String value = (String) groups.get(1);
            if (value.equals("true")) {
                return true;
            }
            if (!value.equals("false")) {
                throw new IllegalArgumentException("The string doesn't represent a boolean value: ".concat(value));
            }
            return false;
        }
        return defaultValue;
    }

    public static final class Prefs {
        public final boolean cloud;
        public final boolean deviceTransfer;

        /**
         * The constructor takes deviceTransfer first and cloud second, which is the reverse of the
         * field order, so callers must pass the arguments in this order.
         */
        public Prefs(boolean deviceTransfer, boolean cloud) {
            this.deviceTransfer = deviceTransfer;
            this.cloud = cloud;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Prefs)) {
                return false;
            }
            Prefs prefs = (Prefs) obj;
            return this.deviceTransfer == prefs.deviceTransfer && this.cloud == prefs.cloud;
        }

        @Override
        public final int hashCode() {
            // Computes hash(deviceTransfer) * 31 + hash(cloud), which is consistent with equals on
            // the same two fields.
            return Boolean.hashCode(this.cloud) + (Boolean.hashCode(this.deviceTransfer) * 31);
        }

        @Override
        public final String toString() {
            return "Prefs(deviceTransfer=" + this.deviceTransfer + ", cloud=" + this.cloud + ")";
        }
    }

    public static final class Recording {
        public final LinkedHashMap files;
        public final String id;
        public final long modified;

        public Recording(String id, LinkedHashMap files, long modified) {
            this.id = id;
            this.files = files;
            this.modified = modified;
        }

        /**
         * Returns true only when metadata.json is a key and at least one key passes the audio.
         * prefix check. Keys {metadata.json, audio.wav} give true, while {audio.wav} alone gives
         * false because the metadata is missing.
         */
        public final boolean hasAudio() {
            LinkedHashMap linkedHashMap = this.files;
            if (linkedHashMap.containsKey("metadata.json")) {
                Set keySet = linkedHashMap.keySet();
                if (keySet != null && keySet.isEmpty()) {
                    return false;
                }
                Iterator it = keySet.iterator();
                while (it.hasNext()) {
                    if (StringsKt.startsWith((String) it.next(), "audio.", false)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Recording)) {
                return false;
            }
            Recording recording = (Recording) obj;
            // files are compared as maps, so two recordings with the same entries in a different
            // insertion order are still equal.
            return this.id.equals(recording.id) && this.files.equals(recording.files) && this.modified == recording.modified;
        }

        @Override
        public final int hashCode() {
            return Long.hashCode(this.modified) + ((this.files.hashCode() + (this.id.hashCode() * 31)) * 31);
        }

        @Override
        public final String toString() {
            return "Recording(id=" + this.id + ", files=" + this.files + ", modified=" + this.modified + ")";
        }
    }
}
