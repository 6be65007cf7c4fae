/*
 * Runs as a foreground service that records 16 kHz mono 16-bit microphone audio and passes it in
 * fixed chunks to MicBridge.nativeFeedPcm from a worker thread. onStartCommand posts the ongoing
 * notification and then calls startCapture, which builds the AudioRecord, attaches optional gain
 * and noise effects and starts CaptureTask. The volatile running flag is shared between the main
 * thread and the worker: clearing it ends the read loop. Stop paths clear it and report
 * MicBridge.serviceStopped with the current sessionId. FixtureTask instead replays a WAV file's
 * data chunk at the same cadence.
 */
package dev.hext.aural

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import java.io.File

/**
 * Foreground microphone service.
 *
 * Capture is [CHUNK_SAMPLES]-sized mono s16 PCM at [SAMPLE_RATE] into
 * [MicBridge.nativeFeedPcm]. AGC/NS effects apply when the device offers them;
 * their absence degrades to raw capture, never to failure.
 */
class MicCaptureService : Service() {
    private var recorder: AudioRecord? = null
    private var agc: AutomaticGainControl? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    private var captureThread: Thread? = null
    /**
     * The main thread writes this flag and the worker checks it on every chunk, so it is volatile
     * to make a cleared value visible to the loop.
     */
    @Volatile private var running = false
    @Volatile private var sessionId = 0

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent gets no notification or capture: the service stops at once and is not
        // restarted.
        if (intent == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Updated on every start, including repeats while already running, so the stop report
        // carries the latest id; it stays 0 without the extra.
        sessionId = intent.getIntExtra("dev.hext.aural.SIT", 0)
        if (running) {
            // Notification already shown and capture already live.
            MicBridge.INSTANCE.captureReported(sessionId, "ok")
            return START_NOT_STICKY
        }
        // The notification is posted before the AudioRecord is created, so the service is already
        // foreground with the microphone type.
        startForegroundWithNotification(intent)
        // A WAV fixture in the files directory stands in for the microphone.
        val fixture = File(filesDir, FIXTURE_NAME)
        if (fixture.isFile) streamFixture(fixture) else startCapture()
        // Start failures have already ended the session through serviceStopped.
        if (running) MicBridge.INSTANCE.captureReported(sessionId, "ok")
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cleared first so the loop exits after its current read; join waits at most one second
        // before the effects and recorder are released.
        running = false
        MicBridge.INSTANCE.serviceStopped(sessionId)
        captureThread?.join(1_000)
        captureThread = null
        agc?.release()
        agc = null
        noiseSuppressor?.release()
        noiseSuppressor = null
        // stop() throws IllegalStateException if recording never started; it is swallowed so
        // release() still runs.
        recorder?.run {
            try {
                stop()
            } catch (e: IllegalStateException) {
                // Not stoppable in its current state.
            }
            release()
        }
        recorder = null
        super.onDestroy()
    }

    private fun startCapture() {
        val minBuffer = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // Leaves room for at least four chunks: 1280 samples × 2 bytes × 4 = 10240 bytes, unless
        // the device minimum is larger.
        val bufferSize = maxOf(minBuffer, CHUNK_SAMPLES * 2 * 4)
        val audio =
            try {
                @Suppress("MissingPermission")
                AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize,
                )
            } catch (error: SecurityException) {
                Log.e(TAG, "mic permission missing", error)
                stopOnStartFailure()
                return
            }
        // The failed recorder is released here because it was never stored in recorder, so
        // onDestroy could not free it.
        if (audio.state != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecord failed to initialize")
            audio.release()
            stopOnStartFailure()
            return
        }
        // Effects attach to the recorder's audio session only when offered; create may return
        // null, leaving capture raw.
        if (AutomaticGainControl.isAvailable()) {
            agc = AutomaticGainControl.create(audio.audioSessionId)?.apply { enabled = true }
        }
        if (NoiseSuppressor.isAvailable()) {
            noiseSuppressor = NoiseSuppressor.create(audio.audioSessionId)?.apply { enabled = true }
        }
        Log.i(TAG, "capture effects: agc=${agc?.enabled == true} ns=${noiseSuppressor?.enabled == true}")

        // recorder and running are set before recording starts, so the loop sees running true on
        // its first check and onDestroy can find the recorder.
        recorder = audio
        running = true
        audio.startRecording()
        captureThread = Thread(CaptureTask(audio), "aural-mic-capture").apply { start() }
    }

    /**
     * Streams a WAV capture fixture at real-time cadence, then paces silence
     * while the service keeps running.
     */
    private class FixtureTask(private val file: File, private val service: MicCaptureService) :
        Runnable {
        override fun run() {
            val bytes = file.readBytes()
            // Skips the RIFF header and any chunks before data, so only samples are fed.
            var cursor = service.dataChunkOffset(bytes)
            while (service.running && cursor < bytes.size) {
                // Full 2560-byte chunks, then a shorter final remainder; copyOfRange passes an
                // exact-length array.
                val byteCount = minOf(CHUNK_SAMPLES * 2, bytes.size - cursor)
                MicBridge.nativeFeedPcm(bytes.copyOfRange(cursor, cursor + byteCount), byteCount)
                cursor += byteCount
                // One chunk lasts 1280 × 1000 / 16000 = 80 ms, matching the live capture rate.
                Thread.sleep(CHUNK_SAMPLES * 1_000L / SAMPLE_RATE)
            }
            // After the file ends, zero-filled chunks keep the 80 ms cadence until running is
            // cleared.
            val silence = ByteArray(CHUNK_SAMPLES * 2)
            while (service.running) {
                MicBridge.nativeFeedPcm(silence, silence.size)
                Thread.sleep(CHUNK_SAMPLES * 1_000L / SAMPLE_RATE)
            }
        }
    }

    /** Offset of the `data` chunk payload; falls back to the canonical 44-byte header. */
    private fun dataChunkOffset(bytes: ByteArray): Int {
        // Offset 12 follows the RIFF id, size field and WAVE id; each sub-chunk has a 4-byte id
        // and a 4-byte little-endian size.
        var cursor = 12
        while (cursor + 8 <= bytes.size) {
            val chunkSize = readU32(bytes, cursor + 4)
            // In a canonical file "fmt " sits at 12 with size 16, so the next chunk is at 12 + 8 +
            // 16 = 36 and "data" there gives 44.
            if (String(bytes, cursor, 4) == "data") return cursor + 8
            // Chunks are padded to an even size.
            val next = cursor + 8 + chunkSize + (chunkSize and 1L)
            // An odd size adds one pad byte, so size 17 advances 26 bytes; the Long sum cannot
            // wrap, and a chunk running past the end stops the scan.
            if (next > bytes.size) break
            cursor = next.toInt()
        }
        Log.w(TAG, "fixture has no data chunk; assuming 44-byte header")
        return 44
    }

    /**
     * Masking each byte with 0xFF drops sign extension, giving an unsigned 32-bit little-endian
     * value.
     */
    private fun readU32(bytes: ByteArray, offset: Int): Long =
        (bytes[offset].toLong() and 0xFFL) or
            ((bytes[offset + 1].toLong() and 0xFFL) shl 8) or
            ((bytes[offset + 2].toLong() and 0xFFL) shl 16) or
            ((bytes[offset + 3].toLong() and 0xFFL) shl 24)

    /**
     * Shares running and captureThread with live capture, so onDestroy stops and joins this thread
     * the same way.
     */
    private fun streamFixture(file: File) {
        running = true
        captureThread = Thread(FixtureTask(file, this), "aural-mic-fixture").apply { start() }
    }

    private inner class CaptureTask(private val recorder: AudioRecord) : Runnable {
        override fun run() {
            val buffer = ByteArray(CHUNK_SAMPLES * 2)
            while (running) {
                val read = recorder.read(buffer, 0, buffer.size)
                // Only the bytes actually read are passed on; a zero read feeds nothing and the
                // loop reads again.
                if (read > 0) {
                    try {
                        MicBridge.nativeFeedPcm(buffer, read)
                    } catch (error: UnsatisfiedLinkError) {
                        // Native library not loaded: stop capturing.
                        Log.e(TAG, "native feed unavailable", error)
                        stopFromCaptureThread()
                        return
                    }
                } else if (read < 0) {
                    // Negative results are AudioRecord error codes; capture ends without retrying.
                    Log.e(TAG, "AudioRecord read error: $read")
                    stopFromCaptureThread()
                    return
                }
            }
        }
    }

    /** Called on the capture thread when capture fails. */
    private fun stopFromCaptureThread() {
        running = false
        MicBridge.INSTANCE.serviceStopped(sessionId)
        // stopSelf is posted to the main looper, and this thread returns right after posting,
        // before onDestroy joins it.
        Handler(Looper.getMainLooper()).post { stopSelf() }
    }

    /**
     * Runs on the main thread before any worker exists, so stopSelf is called directly.
     */
    private fun stopOnStartFailure() {
        MicBridge.INSTANCE.serviceStopped(sessionId)
        stopSelf()
    }

    private fun startForegroundWithNotification(intent: Intent) {
        val channelName = intent.notificationText(
            "dev.hext.aural.CHANNEL_NAME",
            R.string.recording_channel_name,
        )
        val title = intent.notificationText(
            "dev.hext.aural.TITLE",
            R.string.recording_notification_title,
        )
        val text = intent.notificationText(
            "dev.hext.aural.TEXT",
            R.string.recording_notification_text,
        )
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    channelName,
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }
        // Opens the app when the notification is tapped.
        val openApp =
            android.app.PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                android.app.PendingIntent.FLAG_IMMUTABLE,
            )
        val notification =
            (
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Notification.Builder(this, CHANNEL_ID)
                } else {
                    @Suppress("DEPRECATION")
                    Notification.Builder(this)
                }
            )
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentIntent(openApp)
                .setOngoing(true)
                .build()
        // From Android Q the microphone foreground-service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Blank or whitespace-only extras fall back to the string resource.
     */
    private fun Intent.notificationText(
        extra: String,
        fallbackId: Int,
    ): String = this.getStringExtra(extra)?.takeIf { it.isNotBlank() } ?: getString(fallbackId)

    companion object {
        private const val TAG = "MicCaptureService"
        const val CHANNEL_ID = "aural_recording"
        const val NOTIFICATION_ID = 0x41
        const val FIXTURE_NAME = "capture-fixture.wav"
        private const val SAMPLE_RATE = 16_000
        // A chunk of 1280 samples is 2560 bytes of 16-bit PCM.
        private const val CHUNK_SAMPLES = 1_280
    }
}
