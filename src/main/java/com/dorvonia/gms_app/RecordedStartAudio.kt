/*
 * Turns a RIFF/WAVE byte array into 16-bit samples, accepting only 48 kHz mono 16-bit PCM. It
 * walks the chunks from offset 12, checks the fmt chunk and remembers where the data chunk lies.
 * Any size, layout or format problem throws IllegalArgumentException.
 */
package com.dorvonia.gms_app

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object RecordedStartAudio {
    /**
     * RaceGun turns this into the silent lead placed before the samples.
     */
    const val WARMUP_MS = 500L

    fun samples(wav: ByteArray): ShortArray {
        require(wav.size in 44..2_000_000) { "发令音频大小无效" }
        val bytes = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        require(wav.tagAt(0) == "RIFF" && wav.tagAt(8) == "WAVE") { "发令音频不是WAV" }
        var verifiedFormat = false
        var dataOffset = -1
        var dataSize = 0
        var cursor = 12
        while (cursor + 8 <= wav.size) {
            // Reading the size as unsigned keeps huge values positive, so they fail the bound
            // below instead of going negative.
            val size = bytes.getInt(cursor + 4).toUInt().toLong()
            val body = cursor + 8
            // This bound keeps each body inside the array, so the later toInt conversions stay in
            // range.
            require(size <= wav.size - body) { "发令音频片段损坏" }
            when (wav.tagAt(cursor)) {
                "fmt " -> {
                    // The offsets follow the fmt layout: format code 1 (PCM), one channel, rate
                    // 48000, block align 2 and 16 bits.
                    require(
                        size >= 16 &&
                            bytes.getShort(body) == 1.toShort() &&
                            bytes.getShort(cursor + 10) == 1.toShort() &&
                            bytes.getInt(cursor + 12) == 48_000 &&
                            bytes.getShort(cursor + 20) == 2.toShort() &&
                            bytes.getShort(cursor + 22) == 16.toShort()
                    ) {
                        "发令音频必须是48kHz单声道16位PCM"
                    }
                    verifiedFormat = true
                }
                "data" -> {
                    dataOffset = body
                    // If several data chunks appear, the last one wins.
                    dataSize = size.toInt()
                }
            }
            // Chunks are padded to an even length
            cursor = body + size.toInt() + (size.toInt() and 1)
        }
        require(verifiedFormat && dataOffset >= 0 && dataSize > 0 && dataSize % 2 == 0) {
            "发令音频数据无效"
        }
        // Example: a 96000-byte data chunk yields 48000 samples, one second at 48 kHz.
        val samples = ShortArray(dataSize / 2)
        ByteBuffer.wrap(wav, dataOffset, dataSize)
            .order(ByteOrder.LITTLE_ENDIAN)
            .asShortBuffer()
            .get(samples)
        return samples
    }

    /**
     * Reads four ASCII bytes. The loop condition and the 44-byte minimum keep every call inside
     * the array.
     */
    private fun ByteArray.tagAt(offset: Int) =
        String(this, offset, 4, Charsets.US_ASCII)
}
