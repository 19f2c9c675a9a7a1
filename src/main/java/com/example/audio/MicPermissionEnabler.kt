/*
 * Turns on the local microphone, ignoring any failure to do so.
 */
package com.example.audio

import io.livekit.android.room.Room

class MicPermissionEnabler(private val room: Room) {
    suspend fun run() {
        runCatching { room.localParticipant.setMicrophoneEnabled(true) }
    }
}
