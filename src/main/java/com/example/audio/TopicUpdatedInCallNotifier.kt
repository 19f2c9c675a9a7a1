/*
 * Passes a new topic index to the manager's topic-updated callback, if set.
 */
package com.example.audio

class TopicUpdatedInCallNotifier(private val manager: LiveKitVoiceManager, private val topicIdx: Int) {
    fun run() {
        manager.onTopicUpdatedInCall?.invoke(topicIdx)
    }
}
