package com.example.audio

/**
 * A partner the lobby paired this user with. partnerGender is a PartnerGender name; isCaller marks
 * the side that joined the lobby second.
 */
data class LiveKitMatchAssignment(
    val roomId: String,
    val partnerUid: String,
    val partnerGender: String,
    val partnerAge: Int,
    val isCaller: Boolean
)
