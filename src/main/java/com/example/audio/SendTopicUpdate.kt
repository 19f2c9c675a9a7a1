/*
 * Announces a topic change two ways: a JSON TOPIC message published into the connected room, if
 * there is one, and a next_topic action posted to the server, if both ids are non-empty.
 */
package com.example.audio

import io.livekit.android.room.Room
import org.json.JSONObject

internal suspend fun sendTopicUpdateInActiveCall(
    room: Room?,
    manager: LiveKitVoiceManager,
    roomId: String,
    uid: String,
    topicIndex: Int,
) {
    room?.let {
        val payload = JSONObject().apply {
            put("type", "TOPIC")
            put("index", topicIndex)
            // The same index is sent under both keys.
            put("topicIndex", topicIndex)
        }
        manager.publishJsonToRoom(it, payload)
    }
    if (roomId.isNotEmpty() && uid.isNotEmpty()) {
        // Posting failures are swallowed here.
        runCatching {
            manager.postJson(
                "/api/rooms/$roomId/action",
                JSONObject().apply {
                    put("userId", uid)
                    put("action", "next_topic")
                },
            )
        }
    }
}
