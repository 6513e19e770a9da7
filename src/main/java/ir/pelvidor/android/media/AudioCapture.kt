package ir.pelvidor.android.media

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import ir.pelvidor.chat.WavEncoder
import ir.pelvidor.wire.MEDIA_INPUT_AUDIO_SAMPLE_RATE
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One dictation take, recorded from the microphone and handed over as a complete
 * WAV clip.
 *
 * This is a hold-to-talk recorder: [start] opens the microphone, and [record]
 * captures everything heard until [stop] or [cancel], up to a fixed ceiling.
 *
 * It records 16 kHz mono 16-bit PCM, which [WavEncoder.encode] wraps into the WAV
 * that is sent.
 */
class AudioCapture {
    /** The outcome of one [record] call. */
    sealed interface Result {
        /** A take worth sending, as a WAV clip. */
        class Clip(val wav: ByteArray) : Result

        /** There was no open microphone to read from. */
        data object Failed : Result

        /** Recording ran but nothing audible came back. */
        data object Silent : Result

        /** The take was cancelled or produced no samples: discard it. */
        data object Cancelled : Result
    }

    @Volatile private var recording = false
    @Volatile private var cancelled = false
    private var recorder: AudioRecord? = null

    private fun bufferBytes(): Int {
        val min = AudioRecord.getMinBufferSize(
            MEDIA_INPUT_AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        // Fall back to 8 KB when the platform reports no usable minimum; the reading
        // loop drains this continuously and its size is not a limit on the clip.
        return if (min > 0) max(min, 4096) else 8192
    }

    val isRecording: Boolean get() = recording

    /**
     * Open the microphone and begin listening. Returns whether recording actually
     * started; a recorder that cannot be created, is refused, or never reaches
     * STATE_INITIALIZED gives false rather than an exception.
     */
    fun start(): Boolean {
        // A second start() while a take is running keeps that take rather than opening another
        // recorder.
        if (recording) return true
        cancelled = false
        val buffer = bufferBytes()
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, MEDIA_INPUT_AUDIO_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer)
        } catch (e: IllegalArgumentException) {
            return false
        } catch (e: SecurityException) {
            return false
        }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            return false
        }
        recorder = rec
        // Set before capture begins so that record() finds its loop condition true from the first
        // check.
        recording = true
        rec.startRecording()
        return true
    }

    /**
     * Block reading the microphone until [stop] or [cancel], or until the size ceiling
     * is reached, then release the microphone and return the whole take. Runs on IO.
     */
    suspend fun record(): Result = withContext(Dispatchers.IO) {
        val rec = recorder ?: return@withContext Result.Failed
        val buffer = bufferBytes()
        val pcm = ByteArrayOutputStream()
        val scratch = ByteArray(buffer)
        // A stop or cancel is only seen between reads, so the take ends once the current read
        // returns.
        while (recording && pcm.size() < MAX_PCM_BYTES) {
            val read = rec.read(scratch, 0, scratch.size)
            if (read <= 0) break                      // nothing read or an error code ends the take
            // Only the part that still fits is kept, so a take ends at exactly MAX_PCM_BYTES. At
            // 638000 bytes with 4096 just read, only 2000 are written.
            pcm.write(scratch, 0, minOf(read, MAX_PCM_BYTES - pcm.size()))
        }
        // Taken before release so the outcome belongs to this take, since a later start() resets
        // the flag to false.
        val didCancel = cancelled
        release()
        classify(didCancel, pcm.toByteArray())
    }

    /** End the take and let [record] return. */
    fun stop() {
        recording = false
    }

    /** Abandon the take so nothing is sent, then let [record] return. */
    fun cancel() {
        cancelled = true
        recording = false
    }

    /**
     * Hand the microphone back: stop capture if it is still running, then release
     * the recorder.
     */
    fun release() {
        recording = false
        val rec = recorder ?: return
        // Cleared before stopping, so a repeated release() returns early instead of releasing the
        // same recorder twice.
        recorder = null
        try {
            if (rec.recordingState == AudioRecord.RECORDSTATE_RECORDING) rec.stop()
        } catch (e: IllegalStateException) {
            // already stopped - nothing to undo before release
        }
        rec.release()
    }

    companion object {
        /** 20 seconds of 16 kHz mono 16-bit PCM. */
        private const val MAX_PCM_BYTES = 640000

        /**
         * Decide what a finished take is worth. Only [Result.Clip] is worth sending.
         * A take is also treated as cancelled when the microphone produced no samples
         * at all.
         */
        internal fun classify(cancelled: Boolean, pcm: ByteArray): Result = when {
            cancelled -> Result.Cancelled
            // Reached when the first read returned nothing, or when the take was stopped before
            // any read.
            pcm.isEmpty() -> Result.Cancelled
            WavEncoder.isSilent(pcm) -> Result.Silent
            else -> Result.Clip(WavEncoder.encode(pcm))
        }
    }
}
