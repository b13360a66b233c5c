/*
 * Binds the app to one device: a signing key sits in a key store, and a stored JSON state records
 * its alias, public-key digest, security level and a hashed device identifier. ensure creates that
 * state on first use; on later calls it reopens the key and compares every recorded field, turning
 * any mismatch into an IOException carrying CHANGED. signed runs ensure, builds a proof with a
 * random nonce, and signs a newline-joined message covering the proof fields and a canonical
 * digest of the request body. afterRecovery clears the state so the next ensure makes a fresh key.
 */
package app.most.phone

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.IOException
import java.math.BigDecimal
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.RSAKeyGenParameterSpec
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object HardwareBinding {
    /**
     * publicKey is the object digested into key_id, and level is compared with the stored level on
     * every ensure.
     */
    interface Key { val publicKey: JSONObject; val level: String; fun sign(message: ByteArray): ByteArray }
    /**
     * With create true the backend must make a new key under alias; with create false it only
     * reopens one, and ensure maps any failure there to CHANGED.
     */
    interface Backend { fun open(alias: String, create: Boolean): Key }
    const val CHANGED = "Доступ привязан к другому устройству. Восстановите доступ по коду SmFrendly."
    /**
     * PairingStore entry holding the binding JSON; empty means no binding exists yet.
     */
    const val STATE = "smf-hardware-v1"

    @JvmStatic
    fun check(context: Context) {
        // Before a binding is stored, any failure here is swallowed; once one is stored, every
        // failure propagates to the caller.
        try {
            ensure(context, Platform(), fingerprint(context), allowFallback = true)
        } catch (error: Exception) {
            // Failures only matter once a binding has been stored
            if (PairingStore.requireReadable(context, STATE).isNotEmpty()) throw error
        }
    }

    @Synchronized
    fun ensure(context: Context, backend: Backend, stamp: String, allowFallback: Boolean): JSONObject {
        val raw = PairingStore.requireReadable(context, STATE)
        if (raw.isNotEmpty()) {
            val state = try { JSONObject(raw) } catch (error: Exception) { throw IOException(CHANGED, error) }
            // Version must be exactly 1 and the stored fingerprint must equal stamp; a missing
            // field fails this comparison.
            if (state.optInt("v") != 1 || state.optString("fingerprint") != stamp) throw IOException(CHANGED)
            val key = try { backend.open(state.getString("alias"), create = false) }
            catch (error: Exception) { throw IOException(CHANGED, error) }
            // Recomputing the digest from the reopened key catches a different key under the same
            // alias; a changed level is treated the same way.
            if (digest(key.publicKey) != state.optString("key_id") || key.level != state.optString("level")) throw IOException(CHANGED)
            // With allowFallback false, a software-only key is refused even when it is already
            // bound.
            if (!allowFallback && key.level == "android-id") throw IOException("На устройстве нет защищённого аппаратного хранилища ключей")
            return state
        }
        // A random alias of 32 hex characters, so creation never meets an existing alias, which
        // Platform.open would reject.
        val alias = "SmFrendly.Device.v1." + UUID.randomUUID().toString().replace("-", "")
        val key = backend.open(alias, create = true)
        if (!allowFallback && key.level == "android-id") throw IOException("На устройстве нет защищённого аппаратного хранилища ключей")
        // A trial signature before saving: a key that cannot sign throws here and no state is
        // written.
        key.sign("SMF hardware binding initialization".toByteArray(Charsets.UTF_8))
        val state = JSONObject().put("v", 1).put("alias", alias).put("key_id", digest(key.publicKey))
            .put("public_key", key.publicKey).put("fingerprint", stamp).put("level", key.level)
        PairingStore.saveValue(context, STATE, state.toString())
        return state
    }

    @JvmStatic
    fun sign(context: Context, body: JSONObject, operation: String): JSONObject =
        signed(context, body, operation, Platform(), fingerprint(context), System.currentTimeMillis() / 1000, true)

    @Synchronized
    fun signed(
        context: Context, body: JSONObject, operation: String,
        backend: Backend, stamp: String, now: Long, allowFallback: Boolean
    ): JSONObject {
        // Works on a copy, so the caller's body is untouched; the added marker field is covered by
        // the body digest.
        val signedBody = JSONObject(body.toString()).put("smf_connection_events", 1)
        val state = ensure(context, backend, stamp, allowFallback)
        // The nonce is 18 random bytes, which encode to 24 characters without padding.
        val proof = JSONObject().put("v", 1).put("operation", operation).put("at", now)
            .put("nonce", encode(ByteArray(18).also { SecureRandom().nextBytes(it) }))
            .put("public_key", state.getJSONObject("public_key")).put("level", state.getString("level"))
            .put("fingerprint", state.getString("fingerprint"))
        // Reopened rather than taken from ensure, which returns only the state JSON.
        val key = backend.open(state.getString("alias"), create = false)
        proof.put("signature", encode(key.sign(message(signedBody, proof))))
        // message strips smf_device before digesting, so the digest is the same whether computed
        // on signedBody or on this returned object.
        return JSONObject(signedBody.toString()).put("smf_device", proof)
    }

    @JvmStatic
    fun afterRecovery(context: Context) {
        // The empty value sends the next ensure down the creation path; the old key is not deleted
        // from the key store.
        PairingStore.saveValue(context, STATE, "")
    }

    private fun fingerprint(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // A blank identifier or this one listed value is refused, so no fingerprint is built from
        // it.
        if (androidId.isNullOrBlank() || androidId == "9774d56d682e549c")
            throw IOException("Android не предоставил идентификатор устройства")
        return hash("SMF-ANDROID-ID-1:$androidId".toByteArray(Charsets.UTF_8))
    }

    /**
     * Eight lines: a fixed tag, operation, time, nonce, public-key digest, level, fingerprint and
     * body digest; any change to one changes the signature.
     */
    fun message(body: JSONObject, proof: JSONObject): ByteArray {
        val unsigned = JSONObject(body.toString()).apply { remove("smf_device") }
        return listOf(
            "SMF-HARDWARE-1", proof.getString("operation"), proof.getLong("at").toString(),
            proof.getString("nonce"), digest(proof.getJSONObject("public_key")),
            proof.getString("level"), proof.getString("fingerprint"), digest(unsigned)
        ).joinToString("\n").toByteArray(Charsets.UTF_8)
    }

    fun digest(value: Any?): String = hash(canonical(value).toByteArray(Charsets.UTF_8))
    /**
     * Lowercase hex, always 64 characters for SHA-256.
     */
    fun hash(value: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    /**
     * URL-safe alphabet with no padding or line breaks, so values embed directly in JSON.
     */
    fun encode(value: ByteArray): String = Base64.encodeToString(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    // Deterministic JSON encoding with sorted object keys, used for digests
    fun canonical(value: Any?): String = when (value) {
        // Numbers are normalized: 2.0 and 2 both give "2", and "1.50" gives "1.5", so equal values
        // digest alike.
        null, JSONObject.NULL -> "null"
        is Boolean -> value.toString()
        is Number -> BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
        is String -> buildString {
            append('"')
            value.forEach { when (it) {
                '"' -> append("\\\""); '\\' -> append("\\\\"); '\b' -> append("\\b")
                '\u000C' -> append("\\f"); '\n' -> append("\\n"); '\r' -> append("\\r")
                '\t' -> append("\\t"); else -> if (it.code < 32) append("\\u%04x".format(it.code))
                else append(it)
            } }
            append('"')
        }
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { key ->
            "${canonical(key)}:${canonical(value.get(key))}"
        }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
        else -> throw IOException("Неподдерживаемые данные запроса")
    }

    class Platform : Backend {
        override fun open(alias: String, create: Boolean): Key {
            // A key store must be loaded before use; null means no password or input stream.
            val keystore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            if (create) {
                if (keystore.containsAlias(alias)) throw IOException("Ключ устройства уже существует")
                val spec = KeyGenParameterSpec.Builder(
                    alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
                )
                    .setAlgorithmParameterSpec(RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                    .setUserAuthenticationRequired(false)
                    .build()
                // 2048-bit RSA with exponent 65537, restricted to SHA-256 with PKCS#1 padding,
                // matching the RS256 object and the signing algorithm.
                KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
                    .apply { initialize(spec) }.generateKeyPair()
            }
            // A missing key or certificate means the bound key is gone, reported as CHANGED.
            val privateKey = (keystore.getKey(alias, null) as? PrivateKey)
                ?: throw IOException(CHANGED)
            val certificatePublicKey = keystore.getCertificate(alias)?.publicKey
            val publicKey = (certificatePublicKey as? RSAPublicKey) ?: throw IOException(CHANGED)
            val info = KeyFactory.getInstance(privateKey.algorithm, "AndroidKeyStore")
                .getKeySpec(privateKey, KeyInfo::class.java)
            @Suppress("DEPRECATION")
            val secure = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                info.securityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT ||
                    info.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX
            } else info.isInsideSecureHardware
            val level = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    info.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX -> "strongbox"
                secure -> "tee"
                else -> "android-id"
            }
            // toByteArray is signed, so a 2048-bit modulus whose top bit is set comes out as 257
            // bytes with a leading zero; dropping it leaves 256.
            var modulus = publicKey.modulus.toByteArray()
            if (modulus.size == 257 && modulus[0].toInt() == 0)
                modulus = modulus.copyOfRange(1, modulus.size)
            // Any other length or exponent is refused, so every returned key has a 256-byte
            // modulus and exponent 65537.
            if (modulus.size != 256 || publicKey.publicExponent != RSAKeyGenParameterSpec.F4)
                throw IOException("Неверный ключ устройства")
            return PlatformKey(modulus, level, privateKey)
        }
    }

    private class PlatformKey(
        modulus: ByteArray, override val level: String, private val key: PrivateKey
    ) : Key {
        /**
         * The exponent bytes 01 00 01 encode 65537, giving "AQAB".
         */
        override val publicKey = JSONObject()
            .put("kty", "RSA")
            .put("alg", "RS256")
            .put("n", encode(modulus))
            .put("e", encode(byteArrayOf(1, 0, 1)))
        /**
         * A new Signature instance per call, so no signing state is shared between calls.
         */
        override fun sign(message: ByteArray): ByteArray = Signature.getInstance("SHA256withRSA").run {
            initSign(key); update(message); sign()
        }
    }
}
