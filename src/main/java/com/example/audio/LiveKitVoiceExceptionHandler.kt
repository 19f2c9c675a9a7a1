/*
 * Coroutine context element registered under the CoroutineExceptionHandler key, so uncaught
 * failures in a scope built with it are logged as warnings.
 */
package com.example.audio

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class LiveKitVoiceExceptionHandler :
    AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Only the message is logged, with no stack trace.
        Log.w("LiveKitVoice", "Coroutine error: ${exception.message}")
    }
}
