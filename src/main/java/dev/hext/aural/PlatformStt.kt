/*
 * Runs Android speech recognition over caller-supplied 16 kHz mono 16-bit PCM instead of the
 * microphone, either as one blocking capture (recognize) or as a long-lived session driven by
 * streamOpen, streamFeed and streamFinish or streamCancel and keyed by an integer id. In both
 * modes a recognizer is created and started on the main looper with the read end of a pipe as its
 * audio source, while a worker thread writes PCM into the write end. Listener callbacks record
 * segments, partials and one terminal outcome, which a compare-and-set settle admits only once.
 * The calling thread waits on a latch for that settle or a timeout, then has the recognizer
 * destroyed on the main thread and joins the writer. probe, checkSupport and startLanguageDownload
 * report device and language support or request a model, and every step goes into a capped
 * in-memory log that drainLog hands out as JSON.
 */
package dev.hext.aural

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.media.AudioFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.LocaleList
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.Settings
import android.speech.ModelDownloadListener
import android.speech.RecognitionListener
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

// Speech recognition through Android's SpeechRecognizer, fed 16 kHz mono PCM through an audio-source pipe.
object PlatformStt {
    private const val TAG = "PlatformStt"


    // Interactions, kept in memory until drainLog collects them.

    private val log = ArrayDeque<String>()


    /**
     * note drops the oldest entry once the log holds this many, so at most 100 entries wait
     * between drainLog calls.
     */
    private const val LOG_CAP = 100


    /**
     * SimpleDateFormat keeps mutable state, so it is only used inside note's synchronized(log)
     * block; times are UTC with milliseconds, such as 14:03:07.125.
     */
    private val clock = SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }


    /**
     * Hands out every pending entry as a JSON array string and empties the log in the same locked
     * step, so each entry is returned once; with nothing logged it returns [].
     */
    @JvmStatic
    fun drainLog(): String = synchronized(log) {
        val out = JSONArray(log)
        log.clear()
        out.toString()
    }


    // The latest language-download request and its outcome.

    private val downloadLock = Any()


    /**
     * Replaced as a whole by setDownload and read by languageDownloadStatus, both under
     * downloadLock; it always has a state key and starts as idle.
     */
    private var downloadState: JSONObject = JSONObject().put("state", "idle")


    /** The latest language-download request and its outcome. */
    @JvmStatic
    fun languageDownloadStatus(): String = synchronized(downloadLock) { downloadState.toString() }


    /** Record a download step and log it like every other interaction. */
    private fun setDownload(state: String, extra: JSONObject.() -> Unit = {}) {
        // The extra block fills the new object before it is published, so a reader never sees a
        // state without its fields, such as progress without percent.
        synchronized(downloadLock) {
            val json = JSONObject().put("state", state)
            json.extra()
            downloadState = json
        }

        // Logged only after downloadLock is released, so the two locks are never held together.
        note("language download: $state")
    }


    /** Request the download of [language] on the main thread. Returns "started", or "unsupported" below API 33. */

    @JvmStatic
    fun startLanguageDownload(context: Context, language: String): String {
        // Below API 33 nothing is recorded, so languageDownloadStatus keeps reporting the previous
        // state.
        if (Build.VERSION.SDK_INT < 33) return "unsupported"

        setDownload("requesting") { put("language", language) }

        val main = Handler(Looper.getMainLooper())

        // SpeechRecognizer is used from the main thread, and the listener below runs on the main
        // executor, so the download recognizer is only touched there.
        main.post(DispatchTask(context as Any, language, main, 2))

        // started only means the request was posted; the outcome is read later through
        // languageDownloadStatus.
        return "started"
    }


    /** The recognizer of the current download request, destroyed when the download settles or by a timeout. */
    private var downloadRecognizer: SpeechRecognizer? = null


    /** Trigger the model download for [language] and record its progress and outcome. */
    @JvmStatic
    fun startDownloadRecognizer(context: Context, language: String, main: Handler) {
        try {
            // A new request retires the previous recognizer first, so at most one download
            // recognizer exists.
            destroyDownloadRecognizer()

            val recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context)

            // Recorded so destroyDownloadRecognizer can tell this recognizer from a later one when
            // a delayed destroy fires.
            downloadRecognizer = recognizer

            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)

            // API 34 adds the listener form of triggerModelDownload; on API 33 only the plain form
            // in the else branch is used.
            if (Build.VERSION.SDK_INT >= 34) {
                recognizer.triggerModelDownload(intent, context.mainExecutor, object : ModelDownloadListener {
                    // Each progress event replaces the whole state, for example {state: progress,
                    // percent: 40}.
                    override fun onProgress(percent: Int) = setDownload("progress") { put("percent", percent) }

                    override fun onSuccess() {
                        setDownload("success")

                        // Passing the recognizer makes the destroy do nothing if a newer request
                        // has already replaced it.
                        destroyDownloadRecognizer(recognizer)
                    }

                    override fun onScheduled() {
                        // scheduled is treated as final here, so the recognizer is destroyed as on
                        // success.
                        setDownload("scheduled")

                        destroyDownloadRecognizer(recognizer)
                    }

                    override fun onError(error: Int) {
                        // Without download events, fall back to the plain request.
                        if (error == SpeechRecognizer.ERROR_CANNOT_LISTEN_TO_DOWNLOAD_EVENTS) {
                            // The plain request reports no outcome, so the state stops at
                            // requested, or at error if the call throws.
                            try {
                                recognizer.triggerModelDownload(intent)

                                setDownload("requested")
                            } catch (e: Exception) {
                                setDownload("error") { put("exception", e.toString()) }
                            }

                            // Kept alive 30 seconds after the plain request before being
                            // destroyed, as in the API 33 branch.
                            main.postDelayed({ destroyDownloadRecognizer(recognizer) }, 30_000)

                            return
                        }

                        // Any other error code is final: it is stored under error and the
                        // recognizer destroyed.
                        setDownload("error") { put("error", error) }

                        destroyDownloadRecognizer(recognizer)
                    }
                })
            } else {
                recognizer.triggerModelDownload(intent)

                setDownload("requested")

                main.postDelayed({ destroyDownloadRecognizer(recognizer) }, 30_000)
            }

            // A ten-minute backstop for when no terminal callback arrives; if the recognizer was
            // already destroyed or replaced by a newer request, the guard in
            // destroyDownloadRecognizer makes this a no-op.
            main.postDelayed({ destroyDownloadRecognizer(recognizer) }, 600_000)
        } catch (e: Exception) {
            // Covers both creation and the trigger call; the exception text is recorded instead of
            // escaping the posted block.
            setDownload("error") { put("exception", e.toString()) }
        }
    }


    /** Destroy the download recognizer, unless [recognizer] is given and is no longer the current one. */
    private fun destroyDownloadRecognizer(recognizer: SpeechRecognizer? = null) {
        // Reached only on the main thread, through posts and main-executor callbacks, so the read
        // and the clear of downloadRecognizer happen on one thread.
        val current = downloadRecognizer

        // With no argument the current recognizer is always destroyed; with one, a stale timer or
        // callback from an earlier request leaves the newer recognizer alone.
        if (current == null || (recognizer != null && recognizer !== current)) return

        // Cleared before destroy, so a second call for the same recognizer returns early instead
        // of destroying it twice.
        downloadRecognizer = null

        try {
            current.destroy()
        } catch (_: Exception) {}
    }


    /**
     * A sentinel matched by identity (===) in the pump, so an ordinary empty array can never end a
     * stream; streamFeed also never queues empty chunks.
     */
    private val END_OF_AUDIO = ByteArray(0)


    /** A listener that does nothing by default, subclasses will override only what they need. */
    open class SilentListener : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}

        override fun onBeginningOfSpeech() {}

        // The final overrides keep subclasses from handling RMS, raw buffers, end of speech and
        // generic events; onSegmentResults and onEndOfSegmentedSession are RecognitionListener
        // defaults that subclasses override directly.
        final override fun onRmsChanged(rmsdB: Float) {}

        final override fun onBufferReceived(buffer: ByteArray) {}

        final override fun onEndOfSpeech() {}

        // onResults, onPartialResults and onError stay open so each recognition can record its own
        // outcome.
        override fun onResults(results: Bundle) {}

        override fun onPartialResults(partialResults: Bundle?) {}

        override fun onError(error: Int) {}

        final override fun onEvent(eventType: Int, params: Bundle?) {}
    }


    /** An open streamed session, fed by chunks through streamFeed and ended by streamFinish. The segments and
     *  partial are written by recognition callbacks and read by streamFeed, a monitor brackets every access,
     *  while [settled] is written once and read without the monitor. */
    class Stream(val id: Int) {

        /**
         * Guards segments, sentSegments, partial, lastPartial, the outcome fields and the partial
         * timing fields; the pump thread never takes it.
         */
        val lock = Object()

        /**
         * Set on the main thread once the posted setup runs, and null until then.
         */
        var recognizer: SpeechRecognizer? = null

        /**
         * The read end of the pipe, handed to the recognizer as its audio source and closed by
         * release.
         */
        var audioPipe: ParcelFileDescriptor? = null

        /**
         * The pump thread that owns the write end; release waits up to 2 seconds for it.
         */
        var audioThread: Thread? = null


        /**
         * Finished segment texts in arrival order; streamFeed returns only those past
         * sentSegments, and streamFinish returns all of them.
         */
        val segments = ArrayList<String>()

        /**
         * Segments already returned by streamFeed: with 5 segments and sentSegments 3, the next
         * feed returns the last 2 and sets this to 5.
         */
        var sentSegments = 0

        /**
         * The newest interim hypothesis, cleared when a segment finishes because the segment
         * supersedes it.
         */
        var partial: String? = null

        /**
         * The partial last returned by streamFeed, so an unchanged partial is not sent twice.
         */
        var lastPartial: String? = null

        /**
         * results, ended, error and exception are written only from a settle block, so a single
         * winner sets its field; results holds the final hypothesis from onResults.
         */
        var results: String? = null

        /**
         * Set when the session ended without a usable final hypothesis, from onResults or
         * onEndOfSegmentedSession.
         */
        var ended = false

        var error: Int? = null

        var exception: String? = null


        /** Set once when the session settles; the latch opens then. */

        val settled = AtomicBoolean(false)

        /**
         * Counted down only after the winning settle has written its field under the lock, so
         * streamFinish sees the outcome once its await returns.
         */
        val settledLatch = CountDownLatch(1)


        /** PCM waiting to be pumped to the service. */

        val audioQueue = LinkedBlockingQueue<ByteArray>()


        /**
         * Bytes accepted by streamFeed; writtenBytes counts what the pump actually wrote, so the
         * two differ when a session settles with audio still queued.
         */
        val totalBytes = AtomicLong(0)

        val writtenBytes = AtomicLong(0)


        /** Timing of the session, logged by streamFinish. */

        val startTime = SystemClock.elapsedRealtime()

        /** -1 until the first onReadyForSpeech and the first onBeginningOfSpeech. */

        @Volatile
        var readyMs = -1L

        /**
         * Both timings are written on the main thread and read by streamFinish on another thread,
         * hence volatile.
         */
        @Volatile
        var speechMs = -1L

        /**
         * partialCount, firstPartial, lastPartialMs and longestGap change together under lock on
         * each partial and are reported by streamFinish.
         */
        var partialCount = 0

        var firstPartial: String? = null

        var lastPartialMs = -1L

        /**
         * Largest time between consecutive partials: partials at 400, 700 and 1500 ms give gaps of
         * 300 and 800, so 800.
         */
        var longestGap = 0L

        /**
         * One elapsedLabel per finished segment, showing when it arrived against how much audio
         * had been written by then.
         */
        val segmentTimes = ArrayList<String>()


        /** Settle the session, first call wins. Ends both the recognition and the feed loop. */

        fun settle(setResult: () -> Unit) {

            // compareAndSet admits one caller; later settles, such as a callback arriving after a
            // timeout, return without touching the outcome.
            if (!settled.compareAndSet(false, true)) return

            synchronized(lock) {

                // Run under lock so a streamFeed or streamFinish reading the fields never sees a
                // half-written outcome.
                setResult()

            }

            // Opened after the lock is released, which lets streamFinish's await return.
            settledLatch.countDown()

        }


        /** Elapsed time since open against audio written. */

        fun elapsedLabel(): String {

            val elapsed = SystemClock.elapsedRealtime() - startTime

            // 16 kHz mono 16-bit PCM is 32 bytes per millisecond, so 32000 written bytes read as
            // audio 1000 ms.
            val audioMs = writtenBytes.get() / 32

            return "+${elapsed} ms (audio ${audioMs} ms)"

        }

    }


    /** The open sessions, keyed by the id streamOpen returns. */
    private val streams = ConcurrentHashMap<Int, Stream>()


    /**
     * Ids start at 1 and only increase, so a closed session's id is not handed out again in this
     * process.
     */
    private val nextStream = AtomicInteger(1)


    /** Open a streamed recognition: start a pipe-backed on-device recognition on the main thread and pump the
     *  chunks streamFeed queues into the pipe, paced by [pacingRate] bytes per second when it is positive. */

    @JvmStatic
    fun streamOpen(context: Context, language: String?, pacingRate: Int): String {
        val result = JSONObject()

        // Audio-source recognition needs API 33; below it, and on the main thread, the result
        // carries only exception and no id.
        if (Build.VERSION.SDK_INT < 33) return result.put("exception", "API ${Build.VERSION.SDK_INT} has no audio-source recognition").toString()

        if (Looper.myLooper() === Looper.getMainLooper()) return result.put("exception", "streamOpen called on the main thread").toString()

        // pipe[0] is the read end given to the recognizer, pipe[1] the write end owned by the pump
        // thread.
        val pipe = try {
            ParcelFileDescriptor.createPipe()
        } catch (e: Exception) {
            return result.put("exception", "pipe: $e").toString()
        }

        // Nothing is registered yet; streams gets the session only after the pump has started,
        // just before the id is returned.
        val id = nextStream.getAndIncrement()

        val stream = Stream(id)

        stream.audioPipe = pipe[0]


        // This call does not wait for the setup, so a startup failure shows up only as settled in
        // a later streamFeed and as exception in streamFinish.
        Handler(Looper.getMainLooper()).post(DispatchTask(context, stream, language, 0))


        // The pump owns the write end of the pipe: it takes queued chunks until END_OF_AUDIO or the session
        // settles, writing them in 3200-byte pieces.

        val output = pipe[1]

        // Runs beside the main-thread setup, so chunks can be written before the recognizer starts
        // reading; writes block once the pipe's buffer fills.
        val thread = Thread(PlayerTask(pacingRate, 0, output, stream))

        thread.name = "aural-stt-stream"

        thread.start()

        stream.audioThread = thread


        // Registered last, so the id is visible to streamFeed only once the pump is running.
        streams[id] = stream

        note("streamed session $id opened")


        return result.put("id", id).toString()

    }


    /** streamOpen's main-thread setup: creates the session's recognizer and starts it on the pipe. */
    @JvmStatic
    fun startStreamRecognizer(context: Context, stream: Stream, language: String?) {

        try {

            val recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context)

            stream.recognizer = recognizer


            // Callbacks run on the main thread while streamFeed reads on the caller's thread,
            // so every shared field below is written under stream.lock or is atomic or
            // volatile.
            recognizer.setRecognitionListener(object : SilentListener() {

                override fun onReadyForSpeech(params: Bundle?) {

                    stream.readyMs = SystemClock.elapsedRealtime() - stream.startTime

                }

                override fun onBeginningOfSpeech() {

                    // A segmented session can report several beginnings of speech; only the
                    // first is kept.
                    if (stream.speechMs < 0) stream.speechMs = SystemClock.elapsedRealtime() - stream.startTime

                }

                override fun onSegmentResults(results: Bundle) {

                    synchronized(stream.lock) {

                        // A blank or missing hypothesis adds no segment but still clears the
                        // partial and records the time.
                        results.streamOpenBest()?.let(stream.segments::add)

                        stream.partial = null

                        stream.segmentTimes.add(stream.elapsedLabel())

                    }

                }

                override fun onPartialResults(partialResults: Bundle?) {

                    // Blank partials are ignored so they cannot overwrite a real one.
                    val best = partialResults.streamOpenBest() ?: return

                    synchronized(stream.lock) {

                        stream.partial = best

                        val nowMs = SystemClock.elapsedRealtime() - stream.startTime

                        // firstPartial is labelled on the first partial, while partialCount is
                        // still 0.
                        if (stream.partialCount == 0) stream.firstPartial = stream.elapsedLabel()

                        // lastPartialMs is -1 before the first partial, so no gap is measured
                        // until the second.
                        if (stream.lastPartialMs >= 0) stream.longestGap = maxOf(stream.longestGap, nowMs - stream.lastPartialMs)

                        stream.lastPartialMs = nowMs

                        stream.partialCount += 1

                    }

                }

                override fun onResults(results: Bundle) {

                    val best = results.streamOpenBest()

                    stream.settle {

                        // A final result with no usable hypothesis counts as ended rather than
                        // as an empty transcript.
                        if (best != null) stream.results = best

                        else stream.ended = true

                    }

                }

                override fun onEndOfSegmentedSession() {

                    // Whichever of onResults and onEndOfSegmentedSession comes first decides
                    // the outcome; settle drops the other.
                    stream.settle { stream.ended = true }

                }

                override fun onError(error: Int) {

                    // Logged before settle, so the note is written even when the session has
                    // already settled and this error is dropped.
                    note("streamed recognizer error $error after ${synchronized(stream.lock) { stream.segments.size }} segments")

                    // Settling also stops the pump at its next check, so no more audio is
                    // written after an error.
                    stream.settle { stream.error = error }

                }

            })


            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)

                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)

            // With a null or empty language no EXTRA_LANGUAGE is set, leaving the choice to
            // the recognizer.
            if (!language.isNullOrEmpty()) intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)

            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)

            // The audio extras must match what the pump writes: one channel of 16-bit PCM at
            // 16000 Hz. The segmented-session value ties the session to the audio source, so
            // recognition runs across pauses, reporting onSegmentResults, until the pipe
            // reaches its end.
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)

                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, stream.audioPipe)

                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)

                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)

                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16000)

                .putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE)


            recognizer.startListening(intent)

        } catch (e: Exception) {

            note("streamed startListening threw $e")

            // A startup exception settles the session at once, which also stops the pump at
            // its next check.
            stream.settle { stream.exception = e.toString() }

        }

    }


    /** streamOpen's pump: writes the queued chunks of [stream] into [output]. */
    @JvmStatic
    fun pumpStreamAudio(output: ParcelFileDescriptor, stream: Stream, pacingRate: Int) {

        try {

            // use closes the write end on every exit, which is how the recognizer learns the
            // audio has ended.
            ParcelFileDescriptor.AutoCloseOutputStream(output).use { sink ->

                while (!stream.settled.get()) {

                    // take blocks until a chunk arrives; a session that settles while the pump
                    // waits here wakes it only when release queues END_OF_AUDIO.
                    val chunk = stream.audioQueue.take()

                    // Chunks queued before END_OF_AUDIO are written first; anything queued
                    // after it is never written.
                    if (chunk === END_OF_AUDIO) break

                    var offset = 0


                    // settled is checked before each piece, so a long chunk stops part-way
                    // once the session ends.
                    while (offset < chunk.size && !stream.settled.get()) {

                        // 3200 bytes is 100 ms of this audio; a 10000-byte chunk goes out as
                        // 3200, 3200, 3200 and 400.
                        val piece = minOf(3200, chunk.size - offset)

                        sink.write(chunk, offset, piece)

                        offset += piece


                        stream.writtenBytes.addAndGet(piece.toLong())

                        // The sleep is proportional to the piece: at 32000 bytes per second a
                        // 3200-byte piece waits 100 ms, real time; at 64000 it waits 50 ms. A
                        // zero or negative rate writes without pausing.
                        if (pacingRate > 0) Thread.sleep(piece.toLong() * 1000 / pacingRate)

                    }

                }

            }

        } catch (e: Exception) {

            // A failed write ends the pump with a warning only; the session outcome is left to
            // the callbacks or the timeout.
            Log.w(TAG, "streamed pcm tee ended: ${e.message}")

        }

    }


    /** The top non-blank hypothesis in a result bundle, or null. */
    private fun Bundle?.streamOpenBest(): String? =

        this?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)

            ?.firstOrNull()

            ?.takeIf(String::isNotBlank)


    /** Queue a chunk of PCM and return what the recognizer has produced since the last call, with "settled"
     *  once the session has ended. */

    @JvmStatic
    fun streamFeed(id: Int, pcm: ByteArray): String {

        val result = JSONObject()

        // An unknown id, including one already finished or cancelled, gets only an exception.
        val stream = streams[id] ?: return result.put("exception", "no streamed session $id").toString()

        // Once the session has settled new audio is dropped, and empty chunks are never queued;
        // the queue is unbounded, so put does not block.
        if (pcm.isNotEmpty() && !stream.settled.get()) {
            stream.totalBytes.addAndGet(pcm.size.toLong())
            stream.audioQueue.put(pcm)
        }


        synchronized(stream.lock) {

            if (stream.sentSegments < stream.segments.size) {

                // The sublist is copied into the JSON array inside the lock, before sentSegments
                // advances.
                result.put("segments", JSONArray(stream.segments.subList(stream.sentSegments, stream.segments.size)))

                stream.sentSegments = stream.segments.size

            }

            // A null partial, such as one cleared by a finished segment, sends nothing.
            stream.partial?.let { partial ->

                if (partial != stream.lastPartial) {

                    result.put("partial", partial)

                    stream.lastPartial = partial

                }

            }

        }


        // Once settled appears the caller can stop feeding; any chunk sent afterwards is dropped.
        if (stream.settled.get()) result.put("settled", true)


        return result.toString()

    }


    /** Signal the end of the speech to the recognizer, wait for it to settle and close the session.
     *  A timeout sets "timedOut", and the recognizer is destroyed either way. */

    @JvmStatic
    fun streamFinish(id: Int, timeoutMs: Long): String {

        val result = JSONObject()

        // Removed first, so a concurrent streamFeed or streamCancel for this id finds no session
        // from here on.
        val stream = streams.remove(id) ?: return result.put("exception", "no streamed session $id").toString()


        // Lets the pump drain the chunks already queued and then close the pipe, which ends the
        // audio source and normally leads to onResults or onEndOfSegmentedSession.
        stream.audioQueue.put(END_OF_AUDIO)

        var settledInTime = false

        try {

            // A negative timeout does not wait at all; an interrupt ends the wait early and is
            // handled like a timeout.
            settledInTime = stream.settledLatch.await(timeoutMs.coerceAtLeast(0), TimeUnit.MILLISECONDS)

        } catch (_: InterruptedException) {}

        if (!settledInTime) {

            note("streamed session $id timed out after $timeoutMs ms")

            // timedOut is set only if this settle wins; if a callback settled between the await
            // and here, its outcome is reported instead.
            stream.settle { result.put("timedOut", true) }

        }

        // Queues a second END_OF_AUDIO, posts the destroy to the main thread and waits up to 2
        // seconds for the pump.
        release(stream)

        synchronized(stream.lock) {

            stream.results?.let { result.put("results", it) }

            if (stream.ended) result.put("ended", true)

            stream.error?.let { result.put("error", it) }

            stream.exception?.let { result.put("exception", it) }

            result.put("segments", JSONArray(stream.segments))

            stream.partial?.let { result.put("partial", it) }

            result.put("written", stream.writtenBytes.get())

            result.put("total", stream.totalBytes.get())


            // Counted from streamOpen, not from this call.
            val ms = SystemClock.elapsedRealtime() - stream.startTime

            result.put("ms", ms)


            // totalBytes / 32 converts accepted bytes to ms of audio: 160000 bytes is 5000 ms.
            note(

                "streamed session $id: ${stream.totalBytes.get() / 32} ms of audio in $ms ms, " +

                    "${stream.segments.size} segments, results ${stream.results != null}, " +

                    "partial ${stream.partial != null}"

            )

            // readyMs or speechMs still -1 means that callback never arrived.
            note("streamed session $id timing: ready +${stream.readyMs} ms, speech +${stream.speechMs} ms, " +

                "${stream.partialCount} partials" + (stream.firstPartial?.let { " (first $it, longest gap ${stream.longestGap} ms)" } ?: "") +

                ", segments at [${stream.segmentTimes.joinToString()}]")

        }


        return result.toString()

    }


    /** Destroy an abandoned session without a result. */

    @JvmStatic
    fun streamCancel(id: Int) {

        // An unknown or already closed id is ignored.
        val stream = streams.remove(id) ?: return

        // Settling first stops the pump at its next check and keeps any later callback from
        // setting an outcome; nothing is returned to the caller.
        stream.settle { stream.exception = "cancelled" }

        release(stream)

        note("streamed session $id cancelled")

    }


    /** Release streamed-session resources from any lifecycle path. */
    private fun release(stream: Stream) {
        // Wakes a pump blocked in take, which would otherwise wait with nothing more to arrive.
        stream.audioQueue.put(END_OF_AUDIO)
        // Posted after the setup post on the same looper, so the destroy runs after setup and sees
        // the recognizer even if it was created late.
        Handler(Looper.getMainLooper()).post {
            try { stream.recognizer?.destroy() } catch (_: Exception) {}
        }
        try { stream.audioPipe?.close() } catch (_: Exception) {}
        // The join is bounded at 2 seconds so a stuck pump cannot hang the caller; the thread is
        // not interrupted.
        stream.audioThread?.join(2000)
    }


    internal fun note(message: String) {

        Log.i(TAG, message)

        synchronized(log) {

            // At 100 entries the oldest is dropped before the new one is added.
            if (log.size >= LOG_CAP) log.pollFirst()

            // Entries read like 14:03:07.125 kt message.
            log.addLast("${clock.format(Date())} kt $message")

        }

    }


    /** What the device offers for speech input, gathered in one call. Every probe records its own failure as a
     *  field rather than throwing. The support checks run only off the main thread. */
    @JvmStatic
    fun probe(context: Context, timeoutMs: Long): String {

        val started = SystemClock.elapsedRealtime()

        val result = JSONObject()

        result.put("sdk", Build.VERSION.SDK_INT)

        result.put("release", Build.VERSION.RELEASE)

        result.put("manufacturer", Build.MANUFACTURER)

        result.put("model", Build.MODEL)

        result.put("build", Build.DISPLAY)

        result.put("locale", Locale.getDefault().toLanguageTag())

        // LocaleList gives one comma-joined tag string, split here into one array entry per
        // locale.
        result.put("locales", JSONArray(LocaleList.getDefault().toLanguageTags().split(',')))

        // Only reports the permission; nothing here requests it.
        result.put("recordAudio", context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)


        try {

            result.put("recognitionAvailable", SpeechRecognizer.isRecognitionAvailable(context))

        } catch (e: Exception) {

            result.put("recognitionAvailableError", e.toString())

        }


        // Stays null below API 31 or when the check throws; only an explicit false skips the
        // support check below.
        var onDevice: Boolean? = null

        if (Build.VERSION.SDK_INT >= 31) {

            try {

                onDevice = SpeechRecognizer.isOnDeviceRecognitionAvailable(context)

                result.put("onDeviceAvailable", onDevice)

            } catch (e: Exception) {

                result.put("onDeviceAvailableError", e.toString())

            }

        }


        // The platform-configured on-device recognition service.
        try {
            // getIdentifier returns 0 when the platform lacks this resource, and then no component
            // is reported.
            val resId = Resources.getSystem().getIdentifier("config_defaultOnDeviceSpeechRecognitionService", "string", "android")
            if (resId != 0) {
                val flattened = Resources.getSystem().getString(resId)
                result.put("onDeviceComponent", flattened)
                // unflattenFromString returns null for a malformed string, in which case only the
                // raw string is reported.
                val component = ComponentName.unflattenFromString(flattened)
                if (component != null) describePackage(context, component, result)
            }
        } catch (e: Exception) {
            result.put("onDeviceComponentError", e.toString())
        }

        try {
            // A missing setting leaves the key out rather than storing null.
            Settings.Secure.getString(context.contentResolver, "voice_recognition_service")?.let { result.put("defaultRecognizer", it) }
        } catch (e: Exception) {
            result.put("defaultRecognizerError", e.toString())
        }


        if (Build.VERSION.SDK_INT >= 33) {

            if (Looper.myLooper() === Looper.getMainLooper()) {

                // The support check waits for callbacks posted to the main thread, so it cannot run there.
                result.put("mainThread", true)

            } else if (onDevice != false) {

                // Each checkSupport can block for timeoutMs plus up to a second, so asking the
                // default recognizer too can make the probe take about twice that.
                val support = checkSupport(context, timeoutMs, onDevice = true)

                result.put("support", support)

                // Without an on-device language list, also ask the default recognizer.

                if (!support.has("installed") && !support.optBoolean("timedOut") && SpeechRecognizer.isRecognitionAvailable(context)) {

                    // Reached only when the on-device check ended in error, listenerError or
                    // exception; a timed-out check skips it to avoid a second full wait.
                    try {

                        result.put("defaultSupport", checkSupport(context, timeoutMs, onDevice = false))

                    } catch (e: Exception) {

                        result.put("defaultSupportError", e.toString())

                    }

                }

            }

        }


        // Measured from entry, so it includes both support checks.
        result.put("elapsedMs", SystemClock.elapsedRealtime() - started)

        // Only the support results go to the log; the device fields stay in the returned JSON.
        val supportLine = result.optJSONObject("support")?.toString() ?: "(no support check)"


        note("probe $supportLine")


        result.optJSONObject("defaultSupport")?.let { note("default recognizer $it") }


        return result.toString()

    }


    /** Ask a recognizer which languages it supports, waiting up to [timeoutMs]. Errors from the listener or the
     *  support callback are settled after a short delay; the first settle wins. */

    private fun checkSupport(context: Context, timeoutMs: Long, onDevice: Boolean): JSONObject {

        val result = JSONObject()

        val latch = CountDownLatch(1)

        val settled = AtomicBoolean(false)

        val started = SystemClock.elapsedRealtime()

        // Takes no lock: result is written only by the winning settle, and the latch orders that
        // write before the waiter reads it.
        fun settle(setResult: JSONObject.() -> Unit) {

            if (!settled.compareAndSet(false, true)) return

            result.setResult()

            result.put("ms", SystemClock.elapsedRealtime() - started)

            latch.countDown()

        }

        val main = Handler(Looper.getMainLooper())

        // Written and read only inside main-thread posts, which run in order, so the destroy post
        // below sees the recognizer the setup post made.
        var recognizer: SpeechRecognizer? = null


        main.post {

            try {

                val worker = if (onDevice) SpeechRecognizer.createOnDeviceSpeechRecognizer(context) else SpeechRecognizer.createSpeechRecognizer(context)

                recognizer = worker


                worker.setRecognitionListener(object : SilentListener() {

                    override fun onError(error: Int) {

                        note("support check: connection error $error")

                        // Listener errors settle after 100 ms, so a support result arriving within
                        // that time wins instead.
                        main.postDelayed({ settle { put("listenerError", error) } }, 100)

                    }

                })

                // The direct executor runs the callback on whatever thread delivers it, not the
                // main thread; settle's compareAndSet still admits only one outcome.
                worker.checkRecognitionSupport(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), Executor { it.run() }, object : RecognitionSupportCallback {

                    override fun onSupportResult(support: RecognitionSupport) {

                        note("support result $support")

                        settle {

                            // The presence of installed is what probe takes as a completed check.
                            put("installed", JSONArray(support.installedOnDeviceLanguages))

                            put("pending", JSONArray(support.pendingOnDeviceLanguages))

                            put("supported", JSONArray(support.supportedOnDeviceLanguages))

                            put("online", JSONArray(support.onlineLanguages))

                        }

                    }

                    override fun onError(error: Int) {

                        note("support check error $error")

                        // Same 100 ms grace as for the listener error.
                        main.postDelayed({ settle { put("error", error) } }, 100)

                    }

                })

            } catch (e: Exception) {

                note("support check threw $e")

                settle { put("exception", e.toString()) }

            }

        }


        var completed = false

        try {

            completed = latch.await(timeoutMs, TimeUnit.MILLISECONDS)

        } catch (_: InterruptedException) {}


        if (!completed) {

            // If this settle wins, result gets timedOut; if another settle won but has not yet
            // opened the latch, the short wait below lets it finish writing before result is
            // returned.
            settle { put("timedOut", true) }

            try { latch.await(1, TimeUnit.SECONDS) } catch (_: InterruptedException) {}

        }


        // The recognizer is destroyed on every path, after the wait.
        main.post {

            try { recognizer?.destroy() } catch (_: Exception) {}

        }

        return result

    }


    /** The installed package behind [component]: whether it is installed, its version and enabled state. */

    private fun describePackage(context: Context, component: ComponentName, result: JSONObject) {

        try {

            val info = context.packageManager.getPackageInfo(component.packageName, 0)

            result.put("componentInstalled", true)

            // A missing versionName is reported as an empty string, a missing applicationInfo as
            // disabled.
            result.put("componentVersion", info.versionName ?: "")

            result.put("componentEnabled", info.applicationInfo?.enabled ?: false)

        } catch (_: PackageManager.NameNotFoundException) {

            // The package named by the component is not installed.
            result.put("componentInstalled", false)

        } catch (e: Exception) {

            result.put("componentError", e.toString())

        }

    }


    /** Transcribe one capture of 16 kHz mono PCM. Blocks the calling thread (off the main thread) until the
     *  recognition reports or [timeoutMs] passes, and returns a JSON result:
     *
     *  - "results": the winning transcription, present once the recognizer settled on one
     *  - "ended":   the service closed the session without a verdict
     *  - "error":   a SpeechRecognizer error code
     *  - "exception": creation or startup failed
     *  - "timedOut": the wait ran out with neither of the above
     *  - "segments": finished segments, in order
     *  - "partial":  the recognizer's last interim hypothesis
     *  - diagnostics: "ms", "written", "total" (PCM delivered vs captured)
     *
     *  Both onResults and onEndOfSegmentedSession end the capture; whichever lands first settles the result. */

    @JvmStatic
    fun recognize(context: Context, pcm: ByteArray, timeoutMs: Long, language: String?, pacingRate: Int): String {

        val result = JSONObject()

        if (Build.VERSION.SDK_INT < 33) {

            result.put("exception", "API ${Build.VERSION.SDK_INT} has no audio-source recognition")

            return result.toString()

        }

        if (Looper.myLooper() === Looper.getMainLooper()) {

            result.put("exception", "recognize called on the main thread")

            return result.toString()

        }


        val started = SystemClock.elapsedRealtime()

        val pipe = try {

            ParcelFileDescriptor.createPipe()

        } catch (e: Exception) {

            result.put("exception", "pipe: $e")

            return result.toString()

        }

        // read goes to the recognizer as its audio source; write is owned by the tee thread.
        val read = pipe[0]

        val write = pipe[1]


        val done = CountDownLatch(1)

        val settled = AtomicBoolean(false)

        val stateLock = Any()

        // Bytes the tee has written so far, reported as written; total is the full pcm size.
        val written = AtomicInteger(0)

        val segments = ArrayList<String>()


        // Settled once, by the first terminal callback, a startup failure or the timeout.

        var recognizer: SpeechRecognizer? = null

        // Written by main-thread callbacks and read in settle, both under stateLock.
        var partial: String? = null

        val main = Handler(Looper.getMainLooper())

        // Besides the outcome field, every settle snapshots segments, partial, written and total,
        // so the result shows progress even on an error or a timeout.
        fun settle(setResult: JSONObject.() -> Unit) {

            if (!settled.compareAndSet(false, true)) return

            synchronized(stateLock) {

                result.setResult()

                result.put("segments", JSONArray(segments))

                partial?.let { result.put("partial", it) }

                result.put("written", written.get())

                result.put("total", pcm.size)

            }

            // Opened after the snapshot is complete and the lock released.
            done.countDown()

        }


        main.post {

            try {

                val worker = SpeechRecognizer.createOnDeviceSpeechRecognizer(context)

                recognizer = worker


                worker.setRecognitionListener(object : SilentListener() {

                    override fun onSegmentResults(results: Bundle) {

                        synchronized(stateLock) {

                            // Blank segments are skipped; a finished segment clears the partial it
                            // replaces.
                            results.bestHypothesis()?.let(segments::add)

                            partial = null

                        }

                    }

                    override fun onPartialResults(partialResults: Bundle?) {

                        partialResults.bestHypothesis()?.let {

                            synchronized(stateLock) { partial = it }

                        }

                    }

                    override fun onResults(results: Bundle) {

                        val best = results.bestHypothesis()

                        settle {

                            // A final result without a usable hypothesis is reported as ended.
                            if (best != null) put("results", best)

                            else put("ended", true)

                        }

                    }

                    override fun onEndOfSegmentedSession() {

                        settle { put("ended", true) }

                    }

                    override fun onError(error: Int) {

                        // Noted even when the session has already settled and this error is
                        // dropped.
                        note("recognizer error $error after ${synchronized(stateLock) { segments.size }} segments")

                        settle { put("error", error) }

                    }

                })


                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)

                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)

                if (!language.isNullOrEmpty()) intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)

                intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)

                // Same audio description and segmented session as streamOpen: mono 16-bit PCM at
                // 16000 Hz, one session across pauses until the pipe ends.
                intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)

                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, read)

                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)

                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)

                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16000)

                    .putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE)


                worker.startListening(intent)

            } catch (e: Exception) {

                note("startListening threw $e")

                settle { put("exception", e.toString()) }

            }

        }


        // The tee writes the PCM into the pipe in 100 ms chunks, pausing after each one for a chunk's worth of
        // time at [pacingRate] bytes per second when it is positive.

        val tee = Thread(BellSchedulerTask(write, pacingRate, pcm, settled, written))

        tee.name = "aural-stt-tee"

        tee.start()


        var settledInTime = false

        try {

            // An interrupt is handled like a timeout.
            settledInTime = done.await(timeoutMs, TimeUnit.MILLISECONDS)

        } catch (_: InterruptedException) {}

        if (!settledInTime) {

            note("recognition timed out after $timeoutMs ms")

            // Wins only if no callback has settled in the meantime; an outcome that lands in
            // between is kept instead of timedOut.
            settle { put("timedOut", true) }

        }


        // Destroy the recognizer on the main thread, close the read end of the pipe and wait for the tee.

        main.post { try { recognizer?.destroy() } catch (_: Exception) {} }

        try { read.close() } catch (_: Exception) {}

        // Bounded to 2 seconds; the tee stops at its next settled check, which is already true by
        // now.
        tee.join(2000)

        // The monitor orders this read after a settle that is still writing the result.

        synchronized(stateLock) {

            val elapsed = SystemClock.elapsedRealtime() - started

            result.put("ms", elapsed)


            // pcm.size / 32 converts bytes to ms of audio: 320000 bytes is 10000 ms.
            note("decoded ${pcm.size / 32} ms of audio in $elapsed ms: ${segments.size} segments, " +

                "results ${result.has("results")}, partial ${result.has("partial")}")

            return result.toString()

        }

    }


    /** recognize's tee: writes [pcm] into [write] until it is all delivered or the recognition settled. */
    @JvmStatic
    fun writePcmTee(write: ParcelFileDescriptor, pacingRate: Int, pcm: ByteArray, settled: AtomicBoolean, written: AtomicInteger) {

        try {

            // Closing the write end through use is what tells the recognizer the capture is
            // over.
            ParcelFileDescriptor.AutoCloseOutputStream(write).use { stream ->

                val bytesPerMs = 16 * 2

                val chunkBytes = 100 * bytesPerMs

                // Computed once: at 32000 bytes per second each chunk waits 100 ms, so 5 s of
                // audio (160000 bytes, 50 chunks) takes about 5 s to deliver; a rate of 0 or
                // below sends everything without pausing.
                val pause = if (pacingRate > 0) chunkBytes * 1000L / pacingRate else 0L

                var offset = 0

                while (offset < pcm.size) {

                    if (settled.get()) break   // the service is no longer reading

                    val length = minOf(chunkBytes, pcm.size - offset)

                    // Blocks while the pipe's buffer is full until the recognizer reads.
                    stream.write(pcm, offset, length)

                    offset += length

                    // Advances after each chunk, so after a timeout written shows how far
                    // delivery got.
                    written.set(offset)

                    if (pause > 0) Thread.sleep(pause)

                }

            }

        } catch (e: Exception) {

            // A failed write ends the tee with a warning only; the outcome is left to the
            // callbacks or the timeout.
            Log.w(TAG, "pcm tee ended: ${e.message}")

        }

    }


    /** The top hypothesis in a recognizer results bundle, or null when there is none worth keeping. */

    private fun Bundle?.bestHypothesis(): String? =

        this?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)

            ?.firstOrNull()

            ?.takeIf(String::isNotBlank)

}
