// Stand-in for the LiveKit SDK's EventListenable: a plain wrapper around a SharedFlow.
package io.livekit.android.events

import kotlinx.coroutines.flow.SharedFlow

class EventListenable<T>(val events: SharedFlow<T>)
