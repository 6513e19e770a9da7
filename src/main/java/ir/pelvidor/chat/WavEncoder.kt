package ir.pelvidor.chat

import ir.pelvidor.wire.MEDIA_INPUT_AUDIO_SAMPLE_RATE
import kotlin.math.sqrt

/**
 * Wraps raw PCM in a WAV header and measures how loud it is.
 */
object WavEncoder {
    /** Size of the PCM WAV header. */
    const val HEADER_BYTES = 44

    /** RMS below which a clip counts as silent. */
    const val SILENCE_RMS = 0.0015

    /** `pcm` is signed 16-bit little-endian mono. */
    fun encode(
        pcm: ByteArray,
        sampleRate: Int = MEDIA_INPUT_AUDIO_SAMPLE_RATE,
    ): ByteArray {
        // Header fields are written little-endian.
        val wav = ByteArray(HEADER_BYTES + pcm.size)
        var at = 0
        fun ascii(s: String) { s.forEach { wav[at++] = it.code.toByte() } }
        fun u32(v: Int) { wav[at++] = (v and 0xFF).toByte(); wav[at++] = (v ushr 8 and 0xFF).toByte()
            wav[at++] = (v ushr 16 and 0xFF).toByte(); wav[at++] = (v ushr 24 and 0xFF).toByte() }
        fun u16(v: Int) { wav[at++] = (v and 0xFF).toByte(); wav[at++] = (v ushr 8 and 0xFF).toByte() }

        // The RIFF size counts everything after its own 8 bytes, so it is the 36 remaining header
        // bytes plus the data: 32000 PCM bytes give 32036.
        ascii("RIFF"); u32(36 + pcm.size); ascii("WAVE")
        ascii("fmt "); u32(16); u16(1); u16(1)        // PCM, mono
        // For 16-bit mono the byte rate is sampleRate * 2, so 16000 Hz gives 32000, and each block
        // is 2 bytes.
        u32(sampleRate); u32(sampleRate * 2); u16(2); u16(16)
        ascii("data"); u32(pcm.size)
        pcm.copyInto(wav, HEADER_BYTES)
        return wav
    }

    /**
     * Root-mean-square over the 16-bit samples, each scaled by 1/32768.
     */
    fun rms(pcm: ByteArray): Double {
        val n = pcm.size / 2
        // Input shorter than two bytes returns 0.0, which isSilent counts as silent.
        if (n == 0) return 0.0
        var sum = 0.0
        var i = 0
        while (i + 1 < pcm.size) {
            // The low byte is masked so it is not sign-extended, and toShort restores the sample's
            // sign: bytes 0x00, 0x80 give -32768, which scales to -1.0.
            val s = ((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xFF)).toShort() / 32768.0
            sum += s * s
            i += 2
        }
        return sqrt(sum / n)
    }

    fun isSilent(pcm: ByteArray): Boolean = rms(pcm) < SILENCE_RMS
}
