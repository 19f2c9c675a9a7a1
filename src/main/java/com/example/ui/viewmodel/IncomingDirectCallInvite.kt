/*
 * Immutable details of a pending direct call: its room and its caller.
 */
package com.example.ui.viewmodel

import com.example.data.local.PartnerGender

data class IncomingDirectCallInvite(
    val roomId: String,
    val callerUid: String,
    val callerGender: PartnerGender,
    val callerAge: Int
)
