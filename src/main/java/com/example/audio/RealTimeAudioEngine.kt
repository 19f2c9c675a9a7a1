/*
 * Captures microphone PCM at 12 kHz and removes its DC offset. It publishes a 0..1 loudness level
 * and applies adaptive gain. It µ-law encodes samples into 5040-byte packets and, behind a level
 * gate with hangover, hands them Base64-encoded to a registered callback. In the other direction,
 * incoming Base64 packets are decoded, smoothed and edge-faded, then queued on a bounded channel;
 * a coroutine started from init drains that channel into a streaming AudioTrack, and the locally
 * synthesized tone uses the same queue. The playback loop sets isPlayingPartnerAudio and the
 * capture loop reads it, together with the speaker flow, to lower forwarded gain and raise the
 * gate threshold. release cancels every job and frees the track, and the capture coroutine frees
 * its own recorder when it ends.
 */
package com.example.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Base64
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Real-time duplex voice engine:
 * - Captures microphone audio locally, calculates loudness, and can forward a packet to partner.
 * - Receives remote partner audio/level packets, updates ring UI, and plays encoded audio.
 *
 * Audio format choice: telephone-band PCM16 mono (12 kHz), encoded as compact G.711-like µ-law
 * and Base64-transported.
 */
class RealTimeAudioEngine(
    context: Context,
    private val externalScope: CoroutineScope
) {
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    /**
     * Swallows any exception that escapes a coroutine launched here, so a failing loop simply
     * ends.
     */
    private val safeExceptionHandler = CoroutineExceptionHandler { _, _ -> /* no crash */ }

    // ── State Flows ──
    private val _userVoiceLevel = MutableStateFlow(0f) // 0.0 - 1.0 loudness of user
    val userVoiceLevel: StateFlow<Float> = _userVoiceLevel.asStateFlow()

    private val _partnerVoiceLevel = MutableStateFlow(0f) // 0.0 - 1.0 loudness of incoming partner
    val partnerVoiceLevel: StateFlow<Float> = _partnerVoiceLevel.asStateFlow()

    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()

    private val _isSpeakerOn = MutableStateFlow(true)
    val isSpeakerOn: StateFlow<Boolean> = _isSpeakerOn.asStateFlow()

    // ── Internals ──
    private var micJob: Job? = null
    private var playbackJob: Job? = null
    private var partnerLevelDecayJob: Job? = null
    /**
     * Invoked on the capture coroutine's IO thread with either a Base64 packet and a level from 10
     * to 100, or an empty string and 0 once speech ends.
     */
    private var onOutgoingAudioPacket: ((audioBase64: String, levelInt: Int) -> Unit)? = null
    /**
     * Written by the playback coroutine and read by the capture coroutine on other threads, hence
     * volatile.
     */
    @Volatile private var isPlayingPartnerAudio = false

    private var audioTrack: AudioTrack? = null
    /**
     * Holds at most 32 chunks; producers use trySend, so a chunk arriving while the queue is full
     * is dropped rather than blocking the caller.
     */
    private val playbackQueue = Channel<ShortArray>(capacity = 32)

    init {
        initAudioTrackAndPlaybackLoop()
    }

    private fun initAudioTrackAndPlaybackLoop() {
        try {
            val minBufferSize = AudioTrack.getMinBufferSize(
                SAMPLE_RATE_HZ,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            // getMinBufferSize returns a negative error code for unsupported formats; the track
            // then stays null and queued chunks are discarded.
            if (minBufferSize > 0) {
                audioTrack = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE_HZ)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes((minBufferSize * 4).coerceAtLeast(24_000))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
                audioTrack?.play()
            }
        } catch (_: Throwable) {
            audioTrack = null
        }

        // Cancels any earlier loop so only one consumer drains the queue.
        playbackJob?.cancel()
        playbackJob = externalScope.launch(Dispatchers.IO + safeExceptionHandler) {
            for (pcmChunk in playbackQueue) {
                if (!isActive) break
                val track = audioTrack
                // With no track, chunks are still taken off the queue so it cannot fill up.
                if (track == null) {
                    if (playbackQueue.isEmpty) {
                        isPlayingPartnerAudio = false
                    }
                    continue
                }
                try {
                    if (track.playState != AudioTrack.PLAYSTATE_PLAYING) {
                        track.play()
                    }
                    // The flag is raised before the blocking write and cleared only when the queue
                    // is empty, so it stays true across back-to-back chunks.
                    isPlayingPartnerAudio = true
                    track.write(pcmChunk, 0, pcmChunk.size)
                    if (playbackQueue.isEmpty) isPlayingPartnerAudio = false
                } catch (_: Throwable) {
                    if (playbackQueue.isEmpty) isPlayingPartnerAudio = false
                }
            }
        }
    }

    fun setOutgoingAudioCallback(callback: ((audioBase64: String, levelInt: Int) -> Unit)?) {
        onOutgoingAudioPacket = callback
    }

    /**
     * Start duplex microphone capture. Safe if permission denied (loop won't start).
     */
    fun startMicrophoneCapture(hasPermission: Boolean) {
        // A previous capture loop is cancelled; its finally block stops and releases its recorder.
        micJob?.cancel()
        if (!hasPermission) {
            _userVoiceLevel.value = 0f
            return
        }

        micJob = externalScope.launch(Dispatchers.IO + safeExceptionHandler) {
            val minBufferSize = try {
                AudioRecord.getMinBufferSize(
                    SAMPLE_RATE_HZ,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                )
            } catch (_: Throwable) {
                -1
            }
            if (minBufferSize <= 0) return@launch
            // Example: a minimum of 1280 bytes gives 5120, which is raised to 24000.
            val bufferSizeBytes = (minBufferSize * 4).coerceAtLeast(24_000)

            // Sources are tried in order; each failed attempt is released inside
            // createInitializedRecorder.
            val audioRecord = createInitializedRecorder(
                preferredSource = MediaRecorder.AudioSource.VOICE_RECOGNITION,
                bufferSizeBytes = bufferSizeBytes
            ) ?: createInitializedRecorder(
                preferredSource = MediaRecorder.AudioSource.MIC,
                bufferSizeBytes = bufferSizeBytes
            ) ?: createInitializedRecorder(
                preferredSource = MediaRecorder.AudioSource.DEFAULT,
                bufferSizeBytes = bufferSizeBytes
            ) ?: return@launch

            val rawBuffer = ShortArray(SLICE_SAMPLES)
            // 5040 samples is 8.4 slices of 600, so packets fill across slice boundaries and may
            // complete mid-slice.
            val ulawPacket = ByteArray(PACKET_SAMPLES)
            var packetCount = 0
            var packetPeakLevel = 0f
            // Set to 2 after a packet above threshold and decremented on each quiet packet. At 0
            // the next quiet packet emits the silence marker, and -1 means the marker was already
            // sent.
            var gateHangoverPackets = 0
            var dcAccumulator = 0f

            try {
                audioRecord.startRecording()
                while (isActive) {
                    // While muted, a partly filled packet is discarded by resetting packetCount.
                    if (_isMuted.value) {
                        _userVoiceLevel.value = 0f
                        packetCount = 0
                        delay(40)
                        continue
                    }

                    val read = audioRecord.read(rawBuffer, 0, rawBuffer.size)
                    if (read <= 0) {
                        delay(10)
                        continue
                    }

                    var sumSquares = 0.0
                    // Starting at 1 keeps the division in baseGain away from zero.
                    var peakPcm = 1
                    for (i in 0 until read) {
                        val input = rawBuffer[i].toFloat()
                        // A one-pole average with a 200-sample (about 17 ms) time constant tracks
                        // the DC offset; subtracting it high-pass filters the slice in place.
                        dcAccumulator = 0.995f * dcAccumulator + 0.005f * input
                        val centered = (input - dcAccumulator).toInt().coerceIn(-32768, 32767)
                        rawBuffer[i] = centered.toShort()
                        val absCentered = abs(centered)
                        if (absCentered > peakPcm) peakPcm = absCentered
                        val normalized = centered / 32767.0
                        sumSquares += normalized * normalized
                    }
                    val rms = sqrt(sumSquares / read).toFloat()
                    // Example: peak 10000 gives 1.9, peak 5000 gives 3.8 clamped to 3.2, and peak
                    // 19000 gives 1.0 raised to 1.2; near-silent or very loud slices get a fixed
                    // 1.4.
                    val baseGain = when {
                        peakPcm < 120 -> 1.4f
                        peakPcm > 20_000 -> 1.4f
                        else -> (19_000f / peakPcm).coerceIn(1.2f, 3.2f)
                    }
                    // Reverse-call duplex protection: when speaker is audible, attenuate forwarded mic
                    // if partner audio is currently playing to reduce feedback; the UI level still
                    // uses the unattenuated signal.
                    val gainToForward = if (isPlayingPartnerAudio && _isSpeakerOn.value) {
                        baseGain * 0.55f
                    } else {
                        baseGain
                    }
                    // Example: an RMS of 0.05 gives 0.425; an RMS above about 0.118 saturates at
                    // 1. The packet peak uses this value before the UI floor of 0.02.
                    val normalizedLevel = (rms * 8.5f).coerceIn(0f, 1f)
                    _userVoiceLevel.value = if (normalizedLevel < 0.02f) 0f else normalizedLevel
                    if (normalizedLevel > packetPeakLevel) packetPeakLevel = normalizedLevel

                    var i = 0
                    while (i < read) {
                        // Clamping saturates boosted samples instead of letting them wrap when
                        // converted to Short.
                        val boosted = (rawBuffer[i] * gainToForward).toInt().coerceIn(-32768, 32767)
                        ulawPacket[packetCount] = linearToULaw(boosted.toShort())
                        packetCount++
                        i++

                        if (packetCount >= PACKET_SAMPLES) {
                            // Without a callback the packet is still reset below, and the gate
                            // state is left unchanged.
                            onOutgoingAudioPacket?.let { emit ->
                                val transportLevel = (packetPeakLevel * 100f).toInt().coerceIn(0, 100)
                                // While partner audio plays through the speaker, the higher
                                // threshold keeps echoed sound from opening the gate.
                                val threshold = if (isPlayingPartnerAudio && _isSpeakerOn.value) {
                                    0.035f
                                } else {
                                    0.014f
                                }
                                val shouldTransmit = packetPeakLevel >= threshold || gateHangoverPackets > 0
                                when {
                                    shouldTransmit -> {
                                        // Trace: a loud packet sets 2; the next quiet packet is
                                        // sent and sets 1; the next is sent and sets 0; the next
                                        // emits the marker and sets -1; later quiet packets emit
                                        // nothing.
                                        gateHangoverPackets = if (packetPeakLevel >= threshold) 2 else gateHangoverPackets - 1
                                        val b64 = Base64.encodeToString(ulawPacket, Base64.NO_WRAP)
                                        // The level is raised to at least 10 for every transmitted
                                        // packet.
                                        emit(b64, transportLevel.coerceAtLeast(10))
                                    }
                                    gateHangoverPackets == 0 -> {
                                        // Emit one explicit silence marker only at speech end.
                                        gateHangoverPackets = -1
                                        emit("", 0)
                                    }
                                }
                            }
                            packetCount = 0
                            packetPeakLevel = 0f
                        }
                    }
                }
            } catch (_: Throwable) {
                // Gracefully stop on hardware issue without crashing the call screen.
                _userVoiceLevel.value = 0f
            } finally {
                // The finally block also runs on cancellation, so the recorder is released
                // whenever the loop ends.
                try { audioRecord.stop() } catch (_: Throwable) {}
                try { audioRecord.release() } catch (_: Throwable) {}
            }
        }
    }

    /**
     * Returns a recorder only if it reached STATE_INITIALIZED; otherwise releases it and returns
     * null, which also happens if construction throws.
     */
    private fun createInitializedRecorder(preferredSource: Int, bufferSizeBytes: Int): AudioRecord? {
        return try {
            val recorder = AudioRecord(
                preferredSource,
                SAMPLE_RATE_HZ,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSizeBytes
            )
            if (recorder.state == AudioRecord.STATE_INITIALIZED) {
                recorder
            } else {
                recorder.release()
                null
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Forward partner envelope to UI ring; it decays to zero after 650 ms.
     */
    fun updatePartnerLevel(partnerLevelInt: Int) {
        // Example: 42 becomes 0.42, and 150 is clamped to 1.0.
        val normalized = partnerLevelInt.coerceIn(0, 100) / 100f
        _partnerVoiceLevel.value = normalized
        // Each update restarts the 650 ms timer, so the ring drops to zero only after 650 ms
        // without updates.
        partnerLevelDecayJob?.cancel()
        partnerLevelDecayJob = externalScope.launch(safeExceptionHandler) {
            delay(650)
            _partnerVoiceLevel.value = 0f
        }
    }

    /** Decode incoming partner audio chunk and queue playback. */
    fun enqueuePartnerAudioChunk(audioBase64: String) {
        // Blank input, including the empty silence marker, is ignored.
        if (audioBase64.isBlank()) return
        try {
            val ulaw = Base64.decode(audioBase64, Base64.DEFAULT)
            if (ulaw.isEmpty()) return
            // Each µ-law byte decodes to exactly one 16-bit sample.
            val rawPcm = ShortArray(ulaw.size) { uLawToLinear(ulaw[it]) }
            // Soft smoothing + edge fade to suppress compression pops from network packet slicing.
            val deEssed = ShortArray(rawPcm.size)
            deEssed[0] = rawPcm[0]
            // Applies a [1, 2, 1] / 4 smoothing kernel in Int arithmetic and copies the two end
            // samples; for a single sample the loop is empty.
            for (i in 1 until rawPcm.lastIndex) {
                val smooth = (rawPcm[i - 1] + rawPcm[i] * 2 + rawPcm[i + 1]) / 4
                deEssed[i] = smooth.toShort()
            }
            deEssed[rawPcm.lastIndex] = rawPcm[rawPcm.lastIndex]
            // Example: a 5040-sample chunk fades 48 samples (4 ms) at each end; chunks shorter
            // than 4 samples get no fade. The ramp starts at gain 0, so the first and last samples
            // become 0.
            val fadeSamples = 48.coerceAtMost(deEssed.size / 4)
            for (i in 0 until fadeSamples) {
                val gain = i.toFloat() / fadeSamples.toFloat()
                deEssed[i] = (deEssed[i] * gain).toInt().toShort()
                deEssed[deEssed.lastIndex - i] = (deEssed[deEssed.lastIndex - i] * gain).toInt().toShort()
            }
            // If 32 chunks are already queued, this chunk is dropped.
            playbackQueue.trySend(deEssed)
        } catch (_: Throwable) {
            // ignore corrupt packet
        }
    }

    fun onIncomingPartnerAudio(audioBase64: String, partnerLevelInt: Int) {
        updatePartnerLevel(partnerLevelInt)
        enqueuePartnerAudioChunk(audioBase64)
    }

    fun toggleMute(): Boolean {
        val next = !_isMuted.value
        _isMuted.value = next
        // Zeroes the ring at once instead of waiting for the capture loop's next 40 ms mute pass.
        if (next) _userVoiceLevel.value = 0f
        return next
    }

    fun toggleSpeaker(): Boolean {
        val next = !_isSpeakerOn.value
        _isSpeakerOn.value = next
        return next
    }

    /** Short accept tone, synthesized locally (no assets, no blocking). */
    fun playSwipeConnectTone() {
        // 0.09 s at 12 kHz is 1080 samples.
        val totalSamples = (SAMPLE_RATE_HZ * 0.09f).toInt()
        try {
            val tone = ShortArray(totalSamples)
            val freq = 587.33 // D5
            for (i in 0 until totalSamples) {
                // A half-sine envelope rises from 0 and returns to 0, and the tone peaks at an
                // amplitude of 3200.
                val envelope = sin(i * PI / totalSamples.toDouble())
                val sine = sin(2.0 * PI * freq * i / SAMPLE_RATE_HZ.toDouble())
                val sample = (sine * envelope * 3200.0).toInt()
                tone[i] = sample.toShort()
            }
            // Queued behind any pending partner audio, and it also sets isPlayingPartnerAudio
            // while it plays.
            playbackQueue.trySend(tone)
        } catch (_: Throwable) {
        }
    }

    fun stopPartnerSpeech() {
        partnerLevelDecayJob?.cancel()
        _partnerVoiceLevel.value = 0f
        isPlayingPartnerAudio = false
        // Drains every queued chunk; a chunk already inside track.write still finishes playing.
        while (playbackQueue.tryReceive().isSuccess) { }
    }

    /**
     * The queue is not closed, and the recorder is released by the capture coroutine's finally
     * block once micJob is cancelled.
     */
    fun release() {
        micJob?.cancel()
        playbackJob?.cancel()
        partnerLevelDecayJob?.cancel()
        try { audioTrack?.stop() } catch (_: Throwable) {}
        try { audioTrack?.release() } catch (_: Throwable) {}
    }

    /**
     * Example: 1000 plus the 132 bias is 1132, whose top set bit selects exponent 3. The mantissa
     * is (1132 shr 6) and 15, which is 1, and the result is 0xFF - 0x31 = 0xCE.
     */
    private fun linearToULaw(sample: Short): Byte {
        var s = sample.toInt()
        val sign: Int
        if (s < 0) {
            sign = 0x7f
            s = -s
        } else {
            sign = 0xff
        }
        if (s > ULAW_CLIP) s = ULAW_CLIP
        s += ULAW_BIAS
        var exponent = 7
        var expMask = 0x4000
        // The loop finds the highest set bit from bit 14 down to bit 7 and treats anything lower
        // as exponent 0.
        while (exponent > 0 && (s and expMask) == 0) {
            exponent--
            expMask = expMask shr 1
        }
        val mantissa = (s shr (exponent + 3)) and 0x0f
        // Subtracting from 0xFF or 0x7F gives the bitwise complement of the 7-bit code, with the
        // top bit set only for non-negative samples.
        return (sign - ((exponent shl 4) or mantissa)).toByte()
    }

    private fun uLawToLinear(ulawByte: Byte): Short {
        // Undoes the complement. Example: 0xCE becomes 0x31, giving exponent 3 and mantissa 1; (8
        // + 132) shl 3 = 1120, minus 132 is 988.
        val b = ulawByte.toInt().inv() and 0xff
        val sign = b and 0x80
        val exponent = (b shr 4) and 0x07
        val mantissa = b and 0x0f
        var sample = ((mantissa shl 3) + ULAW_BIAS) shl exponent
        sample -= ULAW_BIAS
        if (sign != 0) sample = -sample
        return sample.coerceIn(-32768, 32767).toShort()
    }

    private companion object {
        const val SAMPLE_RATE_HZ = 12_000
        /** ≈50 ms per capture slice. */
        const val SLICE_SAMPLES = 600
        /** ≈420 ms of audio per outgoing packet. */
        const val PACKET_SAMPLES = 5040

        const val ULAW_BIAS = 0x84
        /**
         * 32635 plus the 132 bias is exactly 32767, so the biased value never exceeds the Short
         * range.
         */
        const val ULAW_CLIP = 32635
    }
}
