package com.example.audio

/**
 * A direct call to this user from a saved match; callerGender is a PartnerGender name.
 */
data class LiveKitDirectCallInvite(
    val roomId: String,
    val callerUid: String,
    val callerGender: String,
    val callerAge: Int
)
