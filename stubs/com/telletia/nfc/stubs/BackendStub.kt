/*
 * STAND-IN for the app's backend server, which is not part of this repository. It serves only the
 * endpoints of data/remote/ApiService (plus the update file that app/version.json points at), on
 * this machine's loopback address and a port given at start, and computes every answer from what
 * it is sent and what it holds. Its data (accounts and invitations, the stand-in's passwords and
 * PIN, catalog versions, product and record templates, broadcasts, the version manifest and the
 * update file) are plain files in stubs/backend-data, loaded at start. The wire format is the
 * app's own @Serializable DTOs.
 */
package com.telletia.nfc.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.telletia.nfc.codec.ClearFlowRecord
import com.telletia.nfc.codec.RecordCrypto
import com.telletia.nfc.data.remote.AppVersionDto
import com.telletia.nfc.data.remote.BroadcastListDto
import com.telletia.nfc.data.remote.CatalogDto
import com.telletia.nfc.data.remote.CatalogVersionDto
import com.telletia.nfc.data.remote.EncryptRecordRequest
import com.telletia.nfc.data.remote.EncryptRecordResponse
import com.telletia.nfc.data.remote.LoginRequest
import com.telletia.nfc.data.remote.LoginResponse
import com.telletia.nfc.data.remote.NdefTemplatesResponseDto
import com.telletia.nfc.data.remote.ParseRecordRequest
import com.telletia.nfc.data.remote.ParseRecordResponse
import com.telletia.nfc.data.remote.PriceDecryptRequest
import com.telletia.nfc.data.remote.PriceDecryptResponse
import com.telletia.nfc.data.remote.PriceEncryptRequest
import com.telletia.nfc.data.remote.PriceEncryptResponse
import com.telletia.nfc.data.remote.PullRecordsResponse
import com.telletia.nfc.data.remote.RegisterRequest
import com.telletia.nfc.data.remote.SyncEventsResponse
import com.telletia.nfc.data.remote.SyncReadsRequest
import com.telletia.nfc.data.remote.SyncRecordDto
import com.telletia.nfc.data.remote.SyncRecordsRequest
import com.telletia.nfc.data.remote.SyncRecordsResponse
import com.telletia.nfc.data.remote.SyncResultItem
import com.telletia.nfc.data.remote.SyncWritesRequest
import com.telletia.nfc.data.remote.TemplatesResponseDto
import com.telletia.nfc.data.remote.UserDto
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.Deflater
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

@Serializable
data class StandInAccount(val email: String, val password: String, val role: String = "USER", val displayName: String? = null, val approved: Boolean = true)

@Serializable
data class StandInSecrets(val masterPassword: String, val pricePassword: String, val pin: String)

@Serializable
data class StandInData(val accounts: List<StandInAccount>, val invitations: List<String> = emptyList(), val secrets: StandInSecrets)

class BackendStub(private val dataDir: File = File("stubs/backend-data")) {
    private class HttpError(val code: Int, message: String) : Exception(message)

    private val json = Json { ignoreUnknownKeys = true }
    private val data = json.decodeFromString(StandInData.serializer(), file("backend.json").readText())
    private val accounts = ConcurrentHashMap(data.accounts.associateBy { it.email.lowercase() })
    private val tokens = ConcurrentHashMap<String, String>()
    private val catalogs = json.decodeFromString(kotlinx.serialization.builtins.ListSerializer(CatalogDto.serializer()), file("catalog.json").readText())
    private val version = json.decodeFromString(AppVersionDto.serializer(), file("version.json").readText())
    /** Stored records with the time each was last stored here. */
    val records = ConcurrentHashMap<String, Pair<SyncRecordDto, Instant>>()
    val readEvents = ConcurrentHashMap<String, Any>()
    val writeEvents = ConcurrentHashMap<String, Any>()
    private val random = SecureRandom()
    private var server: HttpServer? = null

    private fun file(name: String) = File(dataDir, name)

    /** Starts listening on 127.0.0.1:[port] (0 = a free port); returns the base URL with a trailing /. */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex -> serve(ex) }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}/"
    }

    fun stop() { server?.stop(0) }

    private fun serve(ex: HttpExchange) {
        val (code, type, body) = try {
            Triple(200, if (ex.requestURI.toString().endsWith(".apk")) "application/vnd.android.package-archive" else "application/json", route(ex))
        } catch (e: HttpError) {
            Triple(e.code, "application/json", """{"error":"${e.message}"}""".toByteArray())
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun <T> body(ex: HttpExchange, s: KSerializer<T>): T =
        try { json.decodeFromString(s, ex.requestBody.readBytes().toString(Charsets.UTF_8)) }
        catch (e: Exception) { throw HttpError(400, "bad request") }

    private fun <T> out(s: KSerializer<T>, v: T) = json.encodeToString(s, v).toByteArray()

    /** The logged-in account for the request's bearer token, or 401. */
    private fun user(ex: HttpExchange): StandInAccount {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return token?.let { tokens[it] }?.let { accounts[it] } ?: throw HttpError(401, "login required")
    }

    private fun userDto(a: StandInAccount) = UserDto(UUID.nameUUIDFromBytes(a.email.toByteArray()).toString(), a.email, a.role)

    private fun route(ex: HttpExchange): ByteArray {
        // Taken raw: a request for "//app/x" would otherwise parse "app" as a host.
        val path = ex.requestURI.toString().substringBefore('?').trimStart('/')
        val post = ex.requestMethod == "POST"
        return when {
            post && path == "api/auth/register" -> {
                val r = body(ex, RegisterRequest.serializer())
                val email = r.email.trim().lowercase()
                if (accounts.containsKey(email)) throw HttpError(409, "account exists")
                val a = StandInAccount(email, r.password, "USER", r.displayName, approved = email in data.invitations.map { it.lowercase() })
                accounts[email] = a
                out(UserDto.serializer(), userDto(a))
            }
            post && path == "api/auth/login" -> {
                val r = body(ex, LoginRequest.serializer())
                val a = accounts[r.email.trim().lowercase()]
                if (a == null || a.password != r.password) throw HttpError(401, "wrong email or password")
                if (!a.approved) throw HttpError(403, "awaiting approval")
                val access = UUID.randomUUID().toString()
                tokens[access] = a.email
                out(LoginResponse.serializer(), LoginResponse(access, UUID.randomUUID().toString(), userDto(a)))
            }
            path == "api/catalog" -> {
                val q = query(ex)
                val current = catalogs.maxOf { it.version }
                val asked = q["version"]?.toIntOrNull()
                val since = q["since"]?.toIntOrNull()
                when {
                    asked == null && since != null && since >= current ->
                        out(CatalogDto.serializer(), CatalogDto(current, unchanged = true))
                    else -> out(CatalogDto.serializer(), catalogs.firstOrNull { it.version == (asked ?: current) } ?: throw HttpError(404, "no such version"))
                }
            }
            path == "api/catalog/version" -> catalogs.maxBy { it.version }.let { out(CatalogVersionDto.serializer(), CatalogVersionDto(it.version, it.publishedAt)) }
            path == "api/templates" -> out(TemplatesResponseDto.serializer(), json.decodeFromString(TemplatesResponseDto.serializer(), file("templates.json").readText()))
            path == "api/ndef-templates" -> out(NdefTemplatesResponseDto.serializer(), json.decodeFromString(NdefTemplatesResponseDto.serializer(), file("ndef-templates.json").readText()))
            path == "api/broadcast" -> out(BroadcastListDto.serializer(), json.decodeFromString(BroadcastListDto.serializer(), file("broadcasts.json").readText()))
            path == "app/version.json" -> out(AppVersionDto.serializer(), version)
            path == version.apkUrl?.trimStart('/') -> file(path.substringAfterLast('/')).readBytes()
            post && path == "api/sync/records" -> {
                user(ex)
                val now = Instant.now()
                val results = body(ex, SyncRecordsRequest.serializer()).records.map { r ->
                    val stored = records[r.clientRecordId]?.first
                    val newer = stored?.updatedAt != null && r.updatedAt != null && Instant.parse(stored.updatedAt) > Instant.parse(r.updatedAt)
                    if (!newer) records[r.clientRecordId] = r to now
                    SyncResultItem(r.clientRecordId, "srv-" + r.clientRecordId.take(8),
                        if (newer) "conflict" else if (stored == null) "created" else "updated")
                }
                out(SyncRecordsResponse.serializer(), SyncRecordsResponse(results))
            }
            path == "api/records" -> {
                user(ex)
                val since = query(ex)["updatedSince"]?.let { Instant.parse(it) }
                val changed = records.values.filter { since == null || it.second > since }.map { it.first }
                out(PullRecordsResponse.serializer(), PullRecordsResponse(changed, Instant.now().toString()))
            }
            post && path == "api/sync/reads" -> {
                user(ex)
                events(readEvents, body(ex, SyncReadsRequest.serializer()).events.map { it.clientEventId to it })
            }
            post && path == "api/sync/writes" -> {
                user(ex)
                events(writeEvents, body(ex, SyncWritesRequest.serializer()).events.map { it.clientEventId to it })
            }
            post && path == "api/prices/encrypt" -> {
                user(ex)
                val r = body(ex, PriceEncryptRequest.serializer())
                val iv = ByteArray(12).also { random.nextBytes(it) }
                val ct = gcm(Cipher.ENCRYPT_MODE, priceServerKey(), iv, 128, packPrice(r.salePrice, r.finalPrice, r.currency))
                out(PriceEncryptResponse.serializer(), PriceEncryptResponse(Base64.getEncoder().encodeToString(iv + ct)))
            }
            post && path == "api/prices/decrypt" -> {
                if (user(ex).role !in setOf("ADMIN", "MANAGER")) throw HttpError(403, "prices need ADMIN or MANAGER")
                val blob = Base64.getDecoder().decode(body(ex, PriceDecryptRequest.serializer()).ciphertext)
                val plain = runCatching { gcm(Cipher.DECRYPT_MODE, priceServerKey(), blob.copyOfRange(0, 12), 128, blob.copyOfRange(12, blob.size)) }
                    .getOrElse { throw HttpError(400, "not a price ciphertext") }
                val p = unpackPrice(plain)
                out(PriceDecryptResponse.serializer(), PriceDecryptResponse(p.first, p.second, p.third))
            }
            post && path == "api/encrypt-record" -> {
                user(ex)
                val env = envelope(body(ex, EncryptRecordRequest.serializer()).record)
                out(EncryptRecordResponse.serializer(), EncryptRecordResponse(Base64.getEncoder().encodeToString(env), "application/vnd.clearflow.enc"))
            }
            post && path == "api/parse" -> {
                user(ex)
                val r = body(ex, ParseRecordRequest.serializer())
                val env = Base64.getDecoder().decode(r.blob)
                val salt = env.copyOfRange(2, 14)
                // The DEK wrapped under the PIN opens only with the right PIN.
                runCatching { gcm(Cipher.DECRYPT_MODE, pbkdf2(r.pin, salt), ZERO_IV, 96, env.copyOfRange(14, 42)) }
                    .getOrElse { throw HttpError(403, "wrong PIN") }
                val record = RecordCrypto.decryptOffline(env, data.secrets.masterPassword)
                    ?: throw HttpError(400, "not an envelope")
                out(ParseRecordResponse.serializer(), ParseRecordResponse(record))
            }
            else -> throw HttpError(404, "no such endpoint")
        }
    }

    private fun events(store: MutableMap<String, Any>, events: List<Pair<String, Any>>): ByteArray {
        var inserted = 0
        for ((id, e) in events) if (store.putIfAbsent(id, e) == null) inserted++
        return out(SyncEventsResponse.serializer(), SyncEventsResponse(inserted, events.size - inserted))
    }

    /**
     * The v4 record envelope that codec/RecordCrypto opens: magic, version, salt, the DEK wrapped
     * under the PIN and under the master password, flags, the price block under the price
     * password when the record carries prices, then the record JSON, raw-deflated with
     * DEFLATE_DICT, under the DEK.
     */
    internal fun envelope(record: ClearFlowRecord): ByteArray {
        val salt = ByteArray(12).also { random.nextBytes(it) }
        val dek = ByteArray(16).also { random.nextBytes(it) }
        val hasPrice = record.salePrice != null || record.finalPrice != null
        val head = ByteArrayOutputStream()
        head.write(byteArrayOf(0xCE.toByte(), 4) + salt)
        head.write(gcm(Cipher.ENCRYPT_MODE, pbkdf2(data.secrets.pin, salt), ZERO_IV, 96, dek))
        head.write(gcm(Cipher.ENCRYPT_MODE, pbkdf2(data.secrets.masterPassword, salt), ZERO_IV, 96, dek))
        head.write(if (hasPrice) 1 else 0)
        if (hasPrice) {
            val price = gcm(Cipher.ENCRYPT_MODE, pbkdf2(data.secrets.pricePassword, salt), ZERO_IV, 96,
                packPrice(record.salePrice, record.finalPrice, record.currency ?: "CNY"))
            head.write(price.size)
            head.write(price)
        }
        val plain = json.encodeToString(ClearFlowRecord.serializer(), record.copy(salePrice = null, finalPrice = null)).toByteArray()
        val deflater = Deflater(Deflater.BEST_COMPRESSION, true).apply { setDictionary(RecordCrypto.DEFLATE_DICT); setInput(plain); finish() }
        val packed = ByteArrayOutputStream().apply { val buf = ByteArray(4096); while (!deflater.finished()) write(buf, 0, deflater.deflate(buf)) }.toByteArray()
        deflater.end()
        return head.toByteArray() + gcm(Cipher.ENCRYPT_MODE, dek, ZERO_IV, 96, packed)
    }

    private fun priceServerKey() = pbkdf2(data.secrets.pricePassword, "server-prices".toByteArray())

    companion object {
        private val ZERO_IV = ByteArray(12)

        fun pbkdf2(password: String, salt: ByteArray): ByteArray =
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(PBEKeySpec(password.toCharArray(), salt, RecordCrypto.PBKDF2_ITER, 256)).encoded

        fun gcm(mode: Int, key: ByteArray, iv: ByteArray, tagBits: Int, input: ByteArray): ByteArray =
            Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(tagBits, iv)) }.doFinal(input)

        /** flags (1 sale, 2 final, 4 CNY), then base-128 varints, then the currency if not CNY. */
        fun packPrice(sale: Int?, fin: Int?, currency: String): ByteArray {
            val out = ByteArrayOutputStream()
            out.write((if (sale != null) 1 else 0) or (if (fin != null) 2 else 0) or (if (currency == "CNY") 4 else 0))
            for (v in listOfNotNull(sale, fin)) {
                var x = v
                while (x >= 0x80) { out.write((x and 0x7F) or 0x80); x = x ushr 7 }
                out.write(x)
            }
            if (currency != "CNY") currency.toByteArray().let { out.write(it.size); out.write(it) }
            return out.toByteArray()
        }

        fun unpackPrice(buf: ByteArray): Triple<Int?, Int?, String> {
            var i = 0
            fun varint(): Int { var r = 0; var s = 0; while (true) { val b = buf[i++].toInt() and 0xFF; r = r or ((b and 0x7F) shl s); if (b and 0x80 == 0) return r; s += 7 } }
            val flags = buf[i++].toInt()
            val sale = if (flags and 1 != 0) varint() else null
            val fin = if (flags and 2 != 0) varint() else null
            val cur = if (flags and 4 != 0) "CNY" else { val n = buf[i++].toInt(); String(buf, i, n) }
            return Triple(sale, fin, cur)
        }

        /** Runs the stand-in by itself: `BackendStub <port>`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val url = BackendStub().start(args.firstOrNull()?.toInt() ?: 8080)
            println("Backend stand-in listening at $url")
            Thread.currentThread().join()
        }
    }
}
