/*
 * Sends a like over two channels: a LIKE data packet to the live room and a like action posted to
 * the room's HTTP endpoint.
 */
package com.example.audio

import io.livekit.android.room.Room
import org.json.JSONObject

class LikeInActiveCallSender(private val room: Room?, private val manager: LiveKitVoiceManager, private val roomId: String, private val uid: String) {
    suspend fun run() {
        // Without a room, only the HTTP post is tried.
        if (room != null) {
            val packet = JSONObject().apply {
                put("type", "LIKE")
            }
            manager.publishJsonToRoom(room, packet)
        }
        if (roomId.isNotEmpty() && uid.isNotEmpty()) {
            // A failed post is discarded, so run returns normally and the packet already sent
            // still stands.
            runCatching {
                val endpoint = "/api/rooms/$roomId/action"
                val payload = JSONObject().apply {
                    put("userId", uid)
                    put("action", "like")
                }
                manager.postJson(endpoint, payload)
            }
        }
    }
}
