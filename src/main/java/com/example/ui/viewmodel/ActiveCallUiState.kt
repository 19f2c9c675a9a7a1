/*
 * Holds the active-call screen state as one immutable value. Because it is a data class, any
 * change is made with copy(), which yields a new instance. Every field has a default, so calling
 * the constructor with no arguments gives an initial state.
 */
package com.example.ui.viewmodel

import com.example.data.local.PartnerGender

/**
 * incomingDirectCall and errorBanner are null when nothing is pending, so readers must check for
 * null before showing an invite or a banner.
 */
data class ActiveCallUiState(
    val currentPageIndex: Int = 0,
    val totalFeedSlots: Int = 50,
    val isWaitingForRealPartner: Boolean = true,
    val activeRoomId: String = "",
    val isCaller: Boolean = false,
    val partnerUid: String = "",
    val partnerGender: PartnerGender = PartnerGender.FEMALE,
    val partnerAge: Int = 23,
    val callSeconds: Int = 0,
    val currentTopicIndex: Int = 0,
    val isLikedByMe: Boolean = false,
    val isLikedByPartner: Boolean = false,
    val isMutualMatch: Boolean = false,
    val showMutualMatchToast: Boolean = false,
    val activeTab: Int = 0,
    val showMyParamsSheet: Boolean = false,
    val hasMicPermission: Boolean = false,
    val incomingDirectCall: IncomingDirectCallInvite? = null,
    val errorBanner: String? = null
)
