/*
 * Hands the caller's room, id, gender and age to the manager's incoming-call callback as one
 * invite; with no callback set, nothing happens.
 */
package com.example.audio

class IncomingDirectCallNotifier(private val manager: LiveKitVoiceManager, private val roomId: String, private val fromUid: String, private val fromGender: String, private val fromAge: Int) {
    fun run() {
        manager.onIncomingDirectCall?.invoke(LiveKitDirectCallInvite(roomId, fromUid, fromGender, fromAge))
    }
}
