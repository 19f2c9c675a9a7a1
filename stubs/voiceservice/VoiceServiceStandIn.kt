// Stand-in for the VoxAnon backend: lobby matchmaking, call rooms, direct calls, voice tokens and
// the /rtc voice-room relay polled by the LiveKit stand-in. In-memory state, 127.0.0.1 only.
package voiceservice

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class VoiceServiceStandIn(port: Int = 0) {
    private class User(val id: String, val gender: String, val age: Int, val target: String, val ages: IntRange)
    private class CallRoom(val members: List<String>) {
        val likes = mutableSetOf<String>()
        val left = mutableSetOf<String>()
        var topicIndex = 0
        var topicBy = ""
        var topicSeq = 0
    }
    private class Relay {
        val present = mutableSetOf<String>()
        val events = ArrayDeque<JSONObject>()
        var seq = 0L
    }

    private val tokens = HashMap<String, Pair<String, String>>() // token -> (room, identity)
    private val queue = mutableListOf<User>()
    private val matches = HashMap<String, JSONObject>()
    private val invites = HashMap<String, JSONObject>()
    private val rooms = HashMap<String, CallRoom>()
    private val relays = HashMap<String, Relay>()
    private val executor = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val port: Int get() = server.address.port

    fun start(): VoiceServiceStandIn = apply {
        server.executor = executor
        server.createContext("/", ::handle)
        server.start()
    }

    fun stop() {
        server.stop(0)
        executor.shutdown()
    }

    // Unknown paths, tokens and rooms throw NoSuchElementException (404); anything else is a 400.
    private fun handle(ex: HttpExchange) {
        val (code, out) = try {
            val path = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val body = JSONObject(if (ex.requestMethod == "POST") ex.requestBody.reader().readText() else "{}")
            synchronized(this) { 200 to route("${ex.requestMethod} /${path.joinToString("/")}", path, query, body) }
        } catch (e: NoSuchElementException) {
            404 to JSONObject().put("error", "not found")
        } catch (e: Exception) {
            400 to JSONObject().put("error", e.message ?: "bad request")
        }
        val bytes = out.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(key: String, p: List<String>, q: Map<String, String>, b: JSONObject): JSONObject = when {
        key == "POST /token" -> {
            val token = UUID.randomUUID().toString()
            tokens[token] = b.getString("room") to b.getString("identity")
            JSONObject().put("token", token)
        }
        key == "POST /api/lobby/join" -> joinLobby(b)
        key.matches(Regex("GET /api/lobby/[^/]+")) -> JSONObject().put("queue", queue.size)
            .put("match", matches[p[2]] ?: JSONObject.NULL).put("invite", invites[p[2]] ?: JSONObject.NULL)
        key.matches(Regex("POST /api/rooms/[^/]+/action")) -> {
            val uid = b.getString("userId")
            val action = b.getString("action")
            val room = rooms.getValue(p[2])
            when (action) {
                "like" -> room.likes += uid
                "next_topic" -> room.apply { topicIndex++; topicBy = uid; topicSeq++ }
                else -> throw IllegalArgumentException("unknown action $action")
            }
            ok()
        }
        key.matches(Regex("GET /api/rooms/[^/]+/state")) -> {
            val known = rooms[p[2]]
            val room = known ?: CallRoom(emptyList()) // an unknown room reads as ended, with defaults
            val others = room.members - requireNotNull(q["userId"])
            JSONObject().put("partnerLiked", others.any { it in room.likes }).put("topicIndex", room.topicIndex)
                .put("topicBy", room.topicBy).put("topicSeq", room.topicSeq)
                .put("ended", known == null || others.any { it in room.left })
        }
        key == "POST /api/direct/invite" -> {
            val caller = b.getString("callerId")
            val invite = JSONObject().put("roomId", "direct_" + hex8()).put("fromUid", caller)
                .put("fromGender", b.getString("callerGender")).put("fromAge", b.getInt("callerAge"))
            queue.removeAll { it.id == caller }
            leaveRooms(caller)
            rooms[invite.getString("roomId")] = CallRoom(listOf(caller, b.getString("targetId")))
            invites[b.getString("targetId")] = invite
            JSONObject().put("roomId", invite.getString("roomId"))
        }
        key == "POST /api/direct/respond" -> {
            val uid = b.getString("userId")
            val roomId = b.getString("roomId")
            if (invites[uid]?.getString("roomId") == roomId) invites.remove(uid)
            if (b.getBoolean("accepted")) {
                queue.removeAll { it.id == uid }
                leaveRooms(uid, except = roomId)
            } else {
                rooms[roomId]?.left?.add(uid)
            }
            ok()
        }
        key == "POST /rtc/join" -> {
            val (roomId, who) = tokens.getValue(b.getString("token"))
            val relay = relays.getOrPut(roomId) { Relay() }
            val others = JSONArray(relay.present - who)
            relay.present += who
            append(relay, "joined", who)
            JSONObject().put("seq", relay.seq).put("participants", others)
        }
        key == "GET /rtc/events" -> {
            val (roomId, who) = tokens.getValue(requireNotNull(q["token"]))
            val since = q["since"]?.toLong() ?: 0L
            val relay = relays.getValue(roomId)
            val events = relay.events.filter { it.getLong("seq") > since && it.getString("identity") != who }
            JSONObject().put("seq", relay.seq).put("events", JSONArray(events))
        }
        key == "POST /rtc/data" -> {
            val (roomId, who) = tokens.getValue(b.getString("token"))
            append(relays.getValue(roomId), "data", who, b.getString("data"))
            ok()
        }
        key == "POST /rtc/leave" -> {
            val (roomId, who) = tokens.getValue(b.getString("token"))
            relays[roomId]?.let { it.present -= who; append(it, "left", who) }
            rooms[roomId]?.left?.add(who)
            ok()
        }
        else -> throw NoSuchElementException()
    }

    private fun joinLobby(b: JSONObject): JSONObject {
        val me = User(b.getString("userId"), b.getString("gender"), b.getInt("age"), b.getString("targetGender"),
            b.getInt("ageMin")..b.getInt("ageMax"))
        leaveRooms(me.id, except = invites[me.id]?.getString("roomId"))
        queue.removeAll { it.id == me.id }
        matches.remove(me.id)
        val other = queue.firstOrNull { accepts(me, it) && accepts(it, me) }
        if (other == null) {
            queue += me
        } else {
            queue -= other
            val roomId = "room_" + hex8()
            rooms[roomId] = CallRoom(listOf(me.id, other.id))
            matches[me.id] = match(roomId, other, isCaller = true)
            matches[other.id] = match(roomId, me, isCaller = false)
        }
        return JSONObject().put("queue", queue.size)
    }

    private fun accepts(a: User, b: User) = (a.target == "ANY" || a.target == b.gender) && b.age in a.ages

    private fun match(roomId: String, partner: User, isCaller: Boolean) = JSONObject().put("roomId", roomId)
        .put("partnerUid", partner.id).put("partnerGender", partner.gender).put("partnerAge", partner.age)
        .put("isCaller", isCaller)

    private fun leaveRooms(uid: String, except: String? = null) =
        rooms.forEach { (id, room) -> if (id != except && uid in room.members) room.left += uid }

    private fun append(relay: Relay, type: String, who: String, data: String? = null) {
        relay.events.addLast(JSONObject().put("seq", ++relay.seq).put("type", type).put("identity", who).put("data", data))
        while (relay.events.size > 500) relay.events.removeFirst()
    }

    private fun ok() = JSONObject().put("ok", true)

    private fun hex8() = UUID.randomUUID().toString().replace("-", "").take(8)
}

fun main(args: Array<String>) {
    val service = VoiceServiceStandIn(args.firstOrNull()?.toInt() ?: 8787).start()
    println("VoxAnon service stand-in on http://127.0.0.1:${service.port}")
    Thread.currentThread().join() // the server runs on its own threads; keep main alive
}
