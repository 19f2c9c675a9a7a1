// Stand-in for the LiveKit SDK's Room: no media; joins, leaves and data go through the
// /rtc relay of the service stand-in (voiceservice.VoiceServiceStandIn), polled over HTTP.
package io.livekit.android.room

import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Unlike the LiveKit SDK's Room, which connects over a WebSocket signalling channel and carries
 * WebRTC media, this stub carries no audio and learns of joins, leaves and data by polling the
 * HTTP relay every 100 ms; a 404, or 3 s of failed polls, is reported as Disconnected.
 */
class Room internal constructor() {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val connected = AtomicBoolean(false)
    @Volatile private var base = ""
    @Volatile private var token = ""

    val events = EventListenable<RoomEvent>(flow)
    val localParticipant = LocalParticipant { data ->
        withContext(Dispatchers.IO) {
            runCatching {
                check(connected.get()) { "not connected" }
                call("/rtc/data", JSONObject().put("token", token).put("data", Base64.getEncoder().encodeToString(data)))
                Unit
            }
        }
    }

    suspend fun connect(url: String, token: String) {
        base = url.trimEnd('/').replaceFirst(Regex("^ws"), "http") // ws -> http, wss -> https
        this.token = token
        val joined = withContext(Dispatchers.IO) { call("/rtc/join", JSONObject().put("token", token)) }
        connected.set(true)
        val present = joined.getJSONArray("participants")
        for (i in 0 until present.length()) flow.tryEmit(RoomEvent.ParticipantConnected(this, present.getString(i)))
        var since = joined.getLong("seq")
        scope.launch {
            var failingSince = 0L
            while (connected.get()) {
                delay(100)
                val res = try {
                    call("/rtc/events?token=${URLEncoder.encode(token, "UTF-8")}&since=$since", null)
                } catch (e: IOException) {
                    val now = System.currentTimeMillis()
                    if (failingSince == 0L) failingSince = now
                    // 404: token or room gone (HttpURLConnection reports it as FileNotFoundException)
                    if ((e is FileNotFoundException || now - failingSince >= 3000) && connected.compareAndSet(true, false)) {
                        flow.tryEmit(RoomEvent.Disconnected(this@Room))
                    }
                    continue
                }
                if (!connected.get()) break // disconnect() raced with this request
                failingSince = 0L
                since = res.getLong("seq")
                val list = res.getJSONArray("events")
                for (i in 0 until list.length()) {
                    val e = list.getJSONObject(i)
                    val who = e.optString("identity")
                    flow.tryEmit(when (e.optString("type")) {
                        "joined" -> RoomEvent.ParticipantConnected(this@Room, who)
                        "left" -> RoomEvent.ParticipantDisconnected(this@Room, who)
                        "data" -> RoomEvent.DataReceived(this@Room, Base64.getDecoder().decode(e.getString("data")), who)
                        else -> continue
                    })
                }
            }
        }
    }

    fun disconnect() {
        if (!connected.compareAndSet(true, false)) return // also stops the poll loop
        val body = JSONObject().put("token", token)
        thread(isDaemon = true) { runCatching { call("/rtc/leave", body) } } // not in scope: release() cancels it
        flow.tryEmit(RoomEvent.Disconnected(this))
    }

    fun release() {
        disconnect()
        scope.cancel()
    }

    /** POSTs [body] as JSON (GET when null) to the relay and returns the JSON answer. */
    private fun call(path: String, body: JSONObject?): JSONObject {
        val c = URI(base + path).toURL().openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 3000
            c.readTimeout = 5000
            if (body != null) {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // inputStream throws IOException on HTTP >= 400 (FileNotFoundException on 404)
            return JSONObject(c.inputStream.bufferedReader().use { it.readText() })
        } finally {
            c.disconnect()
        }
    }
}
