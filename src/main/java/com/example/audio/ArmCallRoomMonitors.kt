/*
 * Feeds every event from a LiveKit room's event stream into a RoomEventCollector bound to this
 * room id.
 */
package com.example.audio

import io.livekit.android.room.Room

class ArmCallRoomMonitors(private val room: Room, private val manager: LiveKitVoiceManager, private val roomId: String) {
    suspend fun run() {
        // Collecting a SharedFlow never completes normally.
        room.events.events.collect(RoomEventCollector(manager, roomId))
    }
}
