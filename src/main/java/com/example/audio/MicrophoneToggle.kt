/*
 * Turns the local microphone off when muted is true and on otherwise, ignoring any failure.
 */
package com.example.audio

import io.livekit.android.room.Room

internal suspend fun toggleMicrophone(room: Room, muted: Boolean) {
    runCatching { room.localParticipant.setMicrophoneEnabled(!muted) }
}
