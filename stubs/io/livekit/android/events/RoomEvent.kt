// Stand-in for the LiveKit SDK's RoomEvent: only the events the app handles.
package io.livekit.android.events

import io.livekit.android.room.Room

sealed class RoomEvent(val room: Room) {
    class DataReceived(room: Room, val data: ByteArray, val participantIdentity: String?) : RoomEvent(room)
    class ParticipantConnected(room: Room, val identity: String) : RoomEvent(room)
    class ParticipantDisconnected(room: Room, val identity: String) : RoomEvent(room)
    class Disconnected(room: Room) : RoomEvent(room)
}
