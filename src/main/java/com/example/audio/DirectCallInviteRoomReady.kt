/*
 * Reports a newly created direct-call room to an optional listener, then has the manager join that
 * room with the caller's id and mic permission.
 */
package com.example.audio

class DirectCallInviteRoomReady(private val onRoomReady: ((String) -> Unit)?, private val createdRoomId: String, private val manager: LiveKitVoiceManager, private val myAnonId: String, private val hasMicPermission: Boolean) {
    fun run() {
        onRoomReady?.invoke(createdRoomId)
        manager.joinActiveCallRoom(createdRoomId, myAnonId, hasMicPermission)
    }
}
