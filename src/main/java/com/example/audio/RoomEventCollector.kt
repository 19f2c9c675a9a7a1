/*
 * Turns call-room events into manager actions for data packets, partner arrival and departure;
 * other events are ignored.
 */
package com.example.audio

import io.livekit.android.events.RoomEvent
import kotlinx.coroutines.flow.FlowCollector

class RoomEventCollector(
    private val manager: LiveKitVoiceManager,
    private val roomId: String
) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
        when (value) {
            is RoomEvent.DataReceived -> {
                manager.handleCallRoomDataPacket(value.data, roomId)
            }
            is RoomEvent.ParticipantConnected -> {
                manager._isPartnerInCallRoom.value = true
                // The partner arrived, so any pending join watchdog is stopped.
                manager.partnerJoinWatchdogJob?.cancel()
            }
            is RoomEvent.ParticipantDisconnected -> {
                manager.notifyPartnerEndedOnce(roomId)
            }
            is RoomEvent.Disconnected -> {
                // Acts only while this room is still the active call, so an older room's
                // disconnect leaves the current call alone.
                if (manager.activeCallRoomId == roomId) {
                    manager.notifyPartnerEndedOnce(roomId)
                }
            }
            else -> {}
        }
    }
}
