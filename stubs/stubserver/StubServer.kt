// Stand-in for the app's REST server, the one behind LoginController.BOOTSTRAP_URL. That address is
// fixed and these machines can't reach it, so the tests and the start run this server in-process on
// 127.0.0.1 (a free port) and point the app at usersUrl() through the plusside.bootstrapUrl setting.
// It keeps everything in memory, starts empty, and answers only from what its clients have sent.
// Every link it hands out is an absolute URL on itself.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class StubServer {

    private class User(val id: Long, val username: String, val password: String,
                       val male: Boolean, val prefersMale: Boolean, val profileId: Long) {
        /** The profile's stored fields: what PUT self wrote, plus the profile picture URLs. */
        var profile = JSONObject()
        var latitude: Double? = null
        var longitude: Double? = null
        val favouriteProfileIds = LinkedHashSet<Long>()
        val blockedUserIds = HashSet<Long>()
    }

    private class Message(val id: Long, val senderId: Long, val receiverId: Long, val json: JSONObject) {
        var delivered = false
    }

    private class DeliveryReport(val id: Long, val forUserId: Long, val json: JSONObject)

    private class UploadRequest(val id: Long, val ownerId: Long, val forLibrary: Boolean) {
        var completed = false
    }

    private class LibraryEntry(val id: Long, val ownerId: Long, val thumbnailUrl: String, val fullSizeUrl: String)

    private class Call(val method: String, val path: String, val query: Map<String, String>,
                       val authorization: String?, val body: ByteArray) {
        fun json(): JSONObject = JSONObject(String(body, Charsets.UTF_8))
        fun form(): Map<String, String> = decodeParams(String(body, Charsets.UTF_8))
    }

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json")

    private class BadRequest(message: String) : Exception(message)

    private val lock = Any()
    private val users = ArrayList<User>()
    private val messages = ArrayList<Message>()
    private val deliveryReports = ArrayList<DeliveryReport>()
    private val uploadRequests = HashMap<Long, UploadRequest>()
    private val libraryEntries = ArrayList<LibraryEntry>()
    private val images = HashMap<String, ByteArray>()
    private val formLog = ArrayList<Pair<String, Map<String, String>>>()
    private var lastId = 0L
    private var lastMessageId = 0L
    private var lastReportId = 0L

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** The server's root, e.g. http://127.0.0.1:PORT; valid once started. */
    private val root: String
        get() = "http://127.0.0.1:" + checkNotNull(server) { "StubServer not started" }.address.port

    /** The absolute sign-up URL, what LoginController.BOOTSTRAP_URL stands for: http://127.0.0.1:PORT/users. */
    val url: String
        get() = "$root/users"

    fun usersUrl(): String = url

    /** Starts on the given port, by default a free one; a stopped server starts again with its data. */
    fun start(port: Int = 0): StubServer {
        // Without TCP_NODELAY each small answer waits ~40 ms on delayed ACKs; the JDK reads this once.
        if (System.getProperty(NODELAY) == null) System.setProperty(NODELAY, "true")
        val pool = Executors.newCachedThreadPool { runnable -> Thread(runnable, "StubServer").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        http.createContext("/") { exchange -> handle(exchange) }
        http.executor = pool
        http.start()
        executor = pool
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /**
     * The form posts received at the link of this name (e.g. "reportRequest", "pushNotificationRegistration"),
     * oldest first, each as its fields plus "username" of the sender.
     */
    fun formsPosted(linkName: String): List<Map<String, String>> = synchronized(lock) {
        formLog.filter { it.first == linkName }.map { it.second }
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val reply = try {
                val uri = exchange.requestURI
                val call = Call(exchange.requestMethod, "/" + uri.path.trim('/'), decodeParams(uri.rawQuery ?: ""),
                        exchange.requestHeaders.getFirst("Authorization"), exchange.requestBody.readBytes())
                synchronized(lock) { route(call) }
            } catch (e: BadRequest) {
                error(400, e.message ?: "bad request")
            } catch (e: JSONException) {
                error(400, "bad JSON: ${e.message}")
            } catch (e: Exception) {
                error(500, e.toString())
            }
            if (reply.status == 401) exchange.responseHeaders.add("WWW-Authenticate", "Basic realm=\"x\"")
            exchange.responseHeaders.add("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
        } finally {
            exchange.close()
        }
    }

    private fun route(call: Call): Reply {
        val segments = call.path.split('/').drop(1)
        val id = segments.getOrNull(1)?.toLongOrNull()
        if (call.method == "POST" && call.path == "/users") return signUp(call)
        if (segments.size == 3 && segments[0] == "uploads" && id != null && segments[2] in IMAGE_KINDS) return image(call, id, segments[2])

        val action: ((User) -> Reply)? = when ("${call.method} ${call.path}") {
            "GET /users/me" -> { me -> ok(userJson(me)) }
            "GET /profiles" -> { me -> listProfiles(me, call.query) }
            "POST /location" -> { me -> formPost(me, "locationUpdate", call) { updateLocation(me, it) } }
            "POST /pushRegistrations" -> { me -> formPost(me, "pushNotificationRegistration", call) { require(it, "device_token") } }
            "POST /favourites/add" -> { me -> formPost(me, "addFavouriteRequest", call) { me.favouriteProfileIds += profileOwner(it).profileId } }
            "POST /favourites/delete" -> { me -> formPost(me, "deleteFavouriteRequest", call) { me.favouriteProfileIds -= profileOwner(it).profileId } }
            "POST /blocks" -> { me -> formPost(me, "blockRequest", call) { me.blockedUserIds += profileOwner(it).id } }
            "POST /reports" -> { me -> formPost(me, "reportRequest", call) { profileOwner(it); require(it, "report_reason") } }
            "POST /messages/outgoing" -> { me -> postMessages(me, call.json()) }
            "GET /messages/incoming" -> { me -> incomingMessages(me, call.query) }
            "POST /messages/acknowledgements" -> { me -> formPost(me, "messageAcknowledgement", call) { acknowledgeMessages(me, it) } }
            "GET /deliveryReports" -> { me -> listDeliveryReports(me, call.query) }
            "POST /deliveryReports/acknowledgements" -> { me -> formPost(me, "deliveryReportAcknowledgement", call) { long(it, "to_report_id") } }
            "GET /photoLibrary" -> { me -> ok(list(libraryEntries.filter { it.ownerId == me.id }.map(::entryJson))) }
            "POST /photoLibrary/uploadRequests" -> { me -> newUploadRequest(me, forLibrary = true) }
            "POST /profilePicture/uploadRequests" -> { me -> newUploadRequest(me, forLibrary = false) }
            else -> when {
                segments.size != 2 || id == null -> null
                call.path == "/profiles/$id" && call.method == "PUT" -> { me -> putProfile(me, id, call.json()) }
                call.path == "/uploadRequests/$id" && call.method == "PUT" -> { me -> completeUpload(me, id, call.json()) }
                else -> null
            }
        }
        if (action == null) return error(404, "no such resource: ${call.method} ${call.path}")
        val me = authenticate(call.authorization) ?: return error(401, "unauthorized")
        return action(me)
    }

    /** Basic "name:password", or "user/name:password" as RestClient's authenticator retries; OkHttp encodes it as ISO-8859-1. */
    private fun authenticate(authorization: String?): User? {
        if (authorization == null || !authorization.startsWith("Basic ", ignoreCase = true)) return null
        val decoded = try {
            String(Base64.getDecoder().decode(authorization.substring(6).trim()), Charsets.ISO_8859_1)
        } catch (e: IllegalArgumentException) {
            return null
        }
        if (':' !in decoded) return null
        val name = decoded.substringBefore(':')
        val password = decoded.substringAfter(':')
        val user = users.find { it.username == name } ?: users.find { it.username == name.removePrefix("user/") }
        return user?.takeIf { it.password == password }
    }

    private fun signUp(call: Call): Reply {
        val body = call.json()
        val username = body.optString("username")
        val password = body.optString("password")
        if (username.isEmpty() || password.isEmpty()) throw BadRequest("username and password are required")
        if (users.any { it.username == username }) return error(412, "username taken")
        val userId = ++lastId
        val user = User(userId, username, password, body.optBoolean("profileMale", true),
                body.optBoolean("profilePrefersMale", true), ++lastId)
        users += user
        return ok(userJson(user), 201)
    }

    private fun userJson(user: User) = JSONObject()
            .put("id", user.id)
            .put("username", user.username)
            .put("_links", links(USER_LINKS))

    private fun listProfiles(me: User, query: Map<String, String>): Reply {
        val otherUserId = query["otherUserId"]
        val shown = when {
            otherUserId != null -> listOf(users.find { it.id == otherUserId.toLongOrNull() } ?: return error(404, "no such user"))
            query["favourites"] == "true" -> me.favouriteProfileIds.mapNotNull(::userByProfileId).filter { !blockedEitherWay(me, it) }
            else -> listOf(me) + users
                    .filter { it !== me && it.male == me.prefersMale && me.male == it.prefersMale && !blockedEitherWay(me, it) }
                    .sortedBy { distanceKm(me, it) ?: Double.MAX_VALUE }
        }
        return ok(list(shown.map { profileJson(me, it) }))
    }

    private fun profileJson(viewer: User, owner: User): JSONObject {
        val json = JSONObject(owner.profile.toString())
                .put("id", owner.profileId)
                .put("usrId", owner.id)
                .put("favourite", owner.profileId in viewer.favouriteProfileIds)
                .put("_links", links(mapOf("self" to "/profiles/${owner.profileId}")))
        if (!json.has("lookingFors")) json.put("lookingFors", JSONArray())
        distanceKm(viewer, owner)?.let { json.put("distanceKm", it) }
        return json
    }

    private fun putProfile(me: User, profileId: Long, body: JSONObject): Reply {
        val owner = userByProfileId(profileId) ?: return error(404, "no such profile")
        if (owner !== me) return error(403, "not your profile")
        val stored = JSONObject()
        for (key in PROFILE_FIELDS) {
            if (!body.isNull(key)) stored.put(key, body.get(key))
        }
        stored.put("lookingFors", body.optJSONArray("lookingFors") ?: JSONArray())
        for (key in PICTURE_FIELDS) stored.put(key, me.profile.opt(key))
        me.profile = stored
        return ok(profileJson(me, me))
    }

    private fun updateLocation(me: User, form: Map<String, String>) {
        val latitude = form["latitude"]?.toDoubleOrNull() ?: throw BadRequest("latitude is required")
        val longitude = form["longitude"]?.toDoubleOrNull() ?: throw BadRequest("longitude is required")
        me.latitude = latitude
        me.longitude = longitude
    }

    /** Runs a form post's effect, logs what was posted, and answers with a small body. */
    private fun formPost(me: User, linkName: String, call: Call, effect: (Map<String, String>) -> Unit): Reply {
        val form = call.form()
        effect(form)
        formLog += linkName to (form + ("username" to me.username))
        return ok(JSONObject().put("result", "ok"))
    }

    private fun postMessages(me: User, body: JSONObject): Reply {
        val sent = body.optJSONArray("list") ?: throw BadRequest("a {\"list\":[...]} of messages is expected")
        val accepted = (0 until sent.length()).map { i ->
            val message = JSONObject(sent.getJSONObject(i).toString()).put("senderUserId", me.id)
            val receiverId = message.optLong("receiverUserId")
            if (users.none { it.id == receiverId }) throw BadRequest("no such receiver: $receiverId")
            if (message.optString("messageType") == "PHOTO") {
                val entry = libraryEntries.find { it.id == message.optLong("photoLibraryEntryId") }
                        ?: throw BadRequest("no such photo library entry")
                message.put("thumbnailUrl", entry.thumbnailUrl).put("fullSizeUrl", entry.fullSizeUrl)
            }
            message
        }
        return ok(list(accepted.map { newMessage(me, it).json }))
    }

    private fun newMessage(sender: User, json: JSONObject): Message {
        val id = ++lastMessageId
        return Message(id, sender.id, json.getLong("receiverUserId"), json.put("id", id)).also { messages += it }
    }

    private fun incomingMessages(me: User, query: Map<String, String>): Reply {
        val after = query["last_read_message_id"]?.toLongOrNull() ?: 0L
        return ok(list(page(messages.filter { it.receiverId == me.id && it.id > after }, query).map { it.json }))
    }

    private fun acknowledgeMessages(me: User, form: Map<String, String>) {
        val toId = long(form, "to_message_id")
        for (message in messages.filter { it.receiverId == me.id && it.id <= toId && !it.delivered }) {
            message.delivered = true
            val report = JSONObject()
                    .put("id", ++lastReportId)
                    .put("senderUserId", message.senderId)
                    .put("senderMessageId", message.json.optString("senderMessageId"))
            deliveryReports += DeliveryReport(lastReportId, message.senderId, report)
        }
    }

    private fun listDeliveryReports(me: User, query: Map<String, String>): Reply {
        val after = query["last_read_report_id"]?.toLongOrNull() ?: 0L
        return ok(list(page(deliveryReports.filter { it.forUserId == me.id && it.id > after }, query).map { it.json }))
    }

    private fun newUploadRequest(me: User, forLibrary: Boolean): Reply {
        val request = UploadRequest(++lastId, me.id, forLibrary)
        uploadRequests[request.id] = request
        return ok(uploadRequestJson(request), 201)
    }

    private fun uploadRequestJson(request: UploadRequest) = JSONObject()
            .put("id", request.id)
            .put("thumbnailUploadUrl", imageUrl(request.id, "thumbnail"))
            .put("fullUploadUrl", imageUrl(request.id, "full"))
            .put("uploadCompleted", request.completed)
            .put("_links", links(mapOf("self" to "/uploadRequests/${request.id}")))

    private fun completeUpload(me: User, requestId: Long, body: JSONObject): Reply {
        val request = uploadRequests[requestId] ?: return error(404, "no such upload request")
        if (request.ownerId != me.id) return error(403, "not your upload request")
        if (body.optBoolean("uploadCompleted") && !request.completed) {
            if (IMAGE_KINDS.any { "$requestId/$it" !in images }) return error(409, "both images must be uploaded first")
            request.completed = true
            val thumbnailUrl = imageUrl(requestId, "thumbnail")
            val fullSizeUrl = imageUrl(requestId, "full")
            if (request.forLibrary) {
                libraryEntries += LibraryEntry(++lastId, me.id, thumbnailUrl, fullSizeUrl)
            } else {
                me.profile.put("thumbnailUrl", thumbnailUrl).put("fullSizeUrl", fullSizeUrl)
            }
        }
        return ok(uploadRequestJson(request))
    }

    /** Upload URLs need no auth: PUT stores the JPEG bytes, GET serves them. */
    private fun image(call: Call, requestId: Long, kind: String): Reply {
        if (requestId !in uploadRequests) return error(404, "no such upload request")
        val key = "$requestId/$kind"
        return when (call.method) {
            "PUT" -> {
                images[key] = call.body
                ok(JSONObject().put("result", "ok"))
            }
            "GET" -> images[key]?.let { Reply(200, it, "image/jpeg") } ?: error(404, "no image uploaded")
            else -> error(404, "no such resource: ${call.method} ${call.path}")
        }
    }

    private fun entryJson(entry: LibraryEntry) = JSONObject()
            .put("id", entry.id)
            .put("thumbnailUrl", entry.thumbnailUrl)
            .put("fullSizeUrl", entry.fullSizeUrl)

    private fun userByProfileId(profileId: Long) = users.find { it.profileId == profileId }

    private fun profileOwner(form: Map<String, String>) =
            userByProfileId(long(form, "profile_id")) ?: throw BadRequest("no such profile: ${form["profile_id"]}")

    private fun blockedEitherWay(a: User, b: User) = b.id in a.blockedUserIds || a.id in b.blockedUserIds

    /** Haversine distance between the two users' last posted locations, when both have one. */
    private fun distanceKm(a: User, b: User): Double? {
        val lat1 = Math.toRadians(a.latitude ?: return null)
        val lat2 = Math.toRadians(b.latitude ?: return null)
        val dLon = Math.toRadians((b.longitude ?: return null) - (a.longitude ?: return null))
        val h = sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLon / 2).pow(2)
        return 2 * EARTH_RADIUS_KM * asin(sqrt(h.coerceAtMost(1.0)))
    }

    private fun <T> page(items: List<T>, query: Map<String, String>): List<T> {
        val size = (query["size"]?.toIntOrNull() ?: 100).coerceAtLeast(1)
        val page = (query["page"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
        return items.drop(page * size).take(size)
    }

    private fun require(form: Map<String, String>, key: String) =
            form[key]?.takeIf { it.isNotEmpty() } ?: throw BadRequest("$key is required")

    private fun long(form: Map<String, String>, key: String) =
            require(form, key).toLongOrNull() ?: throw BadRequest("$key must be a number")

    private fun imageUrl(requestId: Long, kind: String) = "$root/uploads/$requestId/$kind"

    private fun links(paths: Map<String, String>) = JSONObject().also { json ->
        paths.forEach { (name, path) -> json.put(name, JSONObject().put("href", root + path)) }
    }

    private fun list(items: List<JSONObject>) = JSONObject().put("list", JSONArray().also { arr -> items.forEach { arr.put(it) } })

    private fun ok(json: JSONObject, status: Int = 200) = Reply(status, json.toString().toByteArray(Charsets.UTF_8))

    private fun error(status: Int, message: String) = ok(JSONObject().put("error", message), status)

    private companion object {
        const val EARTH_RADIUS_KM = 6371.0
        const val NODELAY = "sun.net.httpserver.nodelay"
        val IMAGE_KINDS = listOf("thumbnail", "full")
        val PROFILE_FIELDS = listOf("displayName", "description", "age", "heightCm", "weightKg",
                "ethnicity", "role", "relationshipStatus")
        val PICTURE_FIELDS = listOf("thumbnailUrl", "fullSizeUrl")
        val USER_LINKS = mapOf(
                "profiles" to "/profiles",
                "locationUpdate" to "/location",
                "pushNotificationRegistration" to "/pushRegistrations",
                "incomingMessages" to "/messages/incoming",
                "messageAcknowledgement" to "/messages/acknowledgements",
                "outgoingMessages" to "/messages/outgoing",
                "deliveryReports" to "/deliveryReports",
                "deliveryReportAcknowledgement" to "/deliveryReports/acknowledgements",
                "photoLibrary" to "/photoLibrary",
                "photoLibraryUploadRequest" to "/photoLibrary/uploadRequests",
                "profilePictureUploadRequest" to "/profilePicture/uploadRequests",
                "blockRequest" to "/blocks",
                "addFavouriteRequest" to "/favourites/add",
                "deleteFavouriteRequest" to "/favourites/delete",
                "reportRequest" to "/reports")

        fun decodeParams(encoded: String): Map<String, String> = encoded.split('&')
                .filter { it.isNotEmpty() }
                .associate { pair ->
                    URLDecoder.decode(pair.substringBefore('='), Charsets.UTF_8) to
                            URLDecoder.decode(pair.substringAfter('=', ""), Charsets.UTF_8)
                }
    }
}
