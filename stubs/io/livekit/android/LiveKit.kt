// Stand-in for the LiveKit Android SDK entry point (the real SDK cannot run on the JVM).
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    @Suppress("UNUSED_PARAMETER")
    fun create(appContext: Context): Room = Room()
}
