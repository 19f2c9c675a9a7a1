// Stand-in for the LiveKit SDK's LocalParticipant: no media; data goes through the owning Room.
package io.livekit.android.room.participant

class LocalParticipant internal constructor(private val send: suspend (ByteArray) -> Result<Unit>) {
    @Volatile
    private var microphoneEnabled = false

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        microphoneEnabled = enabled
        return true
    }

    suspend fun publishData(data: ByteArray): Result<Unit> = send(data)
}
