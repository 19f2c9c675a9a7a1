/*
 * Tells the manager's partner-liked callback about a like, if one is set.
 */
package com.example.audio

class PartnerLikedInCallNotifier(private val manager: LiveKitVoiceManager) {
    fun run() {
        manager.onPartnerLikedInCall?.invoke()
    }
}
