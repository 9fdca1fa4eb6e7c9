/*
 * Encrypts a request map in a hybrid scheme. The map is serialized to JSON, a seconds timestamp is
 * appended, and the bytes are encrypted with a fresh AES-256 key in GCM mode under a random
 * 16-byte nonce. The AES key is then wrapped with RSA-OAEP (SHA-256) under a public key chosen by
 * the configured environment. The result is a map of Base64 fields plus the SHA-256 of that key's
 * DER encoding. Any exception is logged and turns into a null result.
 */
package com.mellador.payment.sdk.utils

import android.util.Base64
import com.google.gson.Gson
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.model.LogLevel
import com.mellador.payment.sdk.model.PaymentEnv
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * 加密工具（AES-256-GCM + RSA-OAEP）
 */
object PayloadEncryptor {
    /**
     * A Base64 X.509 SubjectPublicKeyInfo RSA key, used only when the environment is STAGING.
     */
    private const val STAGING_PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwEokyU6GLUbNWiHatu64+XgHeLyAXowRav6Ijs6IxlyjtdWF4y/VvgcPgwcLcekZlJHgmGMPcqvmKe74McS1mLu4KTcBckrwksfnVpbk8iA/lnjn7JCUmn30Yu3ghOI7Pyg23h3As7hut9LytddZAxSUqq+rGCZXqvAVcogeQ1fJSk6LS2z3wCkVqrts2agrw6eoMXrDj7f6O0WVfTvaDwui39VBYJpT7b9aYShmHSNxxhMDsOb4mGJsFnA6sKU7hh4NLuP6cL0mqQK6BkSricgM7MxhZqfbKIi/hghRlw8SJhO8uKrSdiSClw+OBVb0YkiCz0OYc0o4avbLVcygOwIDAQAB"
    /**
     * This key is used for every environment other than STAGING.
     */
    private const val PRODUCTION_PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA2do6d9rIv4zLbVc1+K/y2rUOP+hR7jdHjHw0/tWUMuu1g9Jbu2VMq0VPB0e4DEE9L1UbiohQkbxkQjGKwZ5kgqOxBw0Wf07FNzl9LxLUaEVzZi9J4MuIvamD6I1V4gao6aIG2Cq+1/ZdG2C3XjubwM409R62tLTurNIugsFHJWUWnJzOFpB5Goh1A2ja7qd37piM6HvordTw0sIn2ZxiVYpGzCCudPFGjR7j5GFhFQNUfTf/DoGxAkgmbNTZ5vWiuUjnRz58YJRdFKDoiQcJ3mE0vR/QxPxBQCNel/22oxSbwWvNI34ZVCmIoUDGbD9IJTkKh6R1XfMb65p43dDt0wIDAQAB"

    /**
     * 加密请求数据
     */
    fun encryptPayload(map: Map<String, Any>): Map<String, Any>? {
        // Callers must handle null, which is the result for any failure in the steps below.
        return try {
            val plainJson = Gson().toJson(map)
            val aesKey = generateAesKey()
            val nonce = generateNonce() // 16字节，Base64 写入 payload.nonce
            val nonceForAad = Base64.encodeToString(nonce, Base64.NO_WRAP)
            val timestamp = currentTimestamp() // 秒级字符串，拼接在明文末尾
            // The timestamp is joined with no separator, so {"amount":1} with timestamp "123"
            // becomes {"amount":1}123. Kotlin's toByteArray encodes as UTF-8.
            val plainBytes = (plainJson + timestamp).toByteArray()

            // The same nonce bytes serve as the GCM IV and, in Base64, as the "nonce" field, so
            // the receiver gets the IV it needs to decrypt.
            val cipherBytes = aesGcmEncrypt(plainBytes, aesKey, nonce)
            // JCE GCM appends the 16-byte tag to the ciphertext, so "data" holds ciphertext
            // followed by tag.
            val dataBase64 = Base64.encodeToString(cipherBytes, Base64.NO_WRAP)

            val publicKey = loadPublicKey()
            // 计算公钥 DER 的 SHA-256
            val pubHash = Base64.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(publicKey.encoded),
                Base64.NO_WRAP
            )
            // Only the 32 raw AES key bytes are RSA-encrypted, never the payload itself.
            val aesCipher = rsaOaepEncrypt(aesKey.encoded, publicKey)
            val encKeyBase64 = Base64.encodeToString(aesCipher, Base64.NO_WRAP)

            // The timestamp is sent in the clear here and also sits inside the ciphertext.
            mapOf(
                "data" to dataBase64,
                "enc_key" to encKeyBase64,
                "pub_key_hash" to pubHash,
                "timestamp" to timestamp,
                "nonce" to nonceForAad
            )
        } catch (ex: Exception) {
            WonderPayment.log(LogLevel.ERROR, ex.stackTraceToString())
            null
        }
    }

    fun loadPublicKey(): PublicKey {
        // The environment is read on each call, so a config change applies to the next payload.
        val base64 =
            if (WonderPayment.paymentConfig.environment == PaymentEnv.STAGING) STAGING_PUBLIC_KEY else PRODUCTION_PUBLIC_KEY
        val keyBytes = Base64.decode(base64, Base64.NO_WRAP)
        val keySpec = X509EncodedKeySpec(keyBytes)
        val factory = KeyFactory.getInstance("RSA")
        return factory.generatePublic(keySpec)
    }

    fun generateAesKey(): SecretKeySpec {
        // 32 字节随机 AES-256 密钥
        val key = ByteArray(32)
        SecureRandom().nextBytes(key)
        return SecretKeySpec(key, "AES")
    }

    // 生成 16 字节 nonce，参与加密与 payload.nonce
    fun generateNonce(): ByteArray {
        // GCM accepts a 16-byte IV; IVs that are not 12 bytes are first reduced through GHASH.
        val nonce = ByteArray(16)
        SecureRandom().nextBytes(nonce)
        return nonce
    }

    // AES-256-GCM 加密，16 字节认证标签
    fun aesGcmEncrypt(
        data: ByteArray,
        key: SecretKey,
        nonce: ByteArray,
    ): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The tag length is given in bits: 16 bytes × 8 = 128.
        val spec = GCMParameterSpec(16 * 8, nonce) // 16 字节 tag
        cipher.init(Cipher.ENCRYPT_MODE, key, spec)
        return cipher.doFinal(data)
    }

    // 对 AES 密钥做 RSA-OAEP(SHA-256) 加密
    fun rsaOaepEncrypt(data: ByteArray, key: PublicKey): ByteArray {
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
        // The explicit spec fixes SHA-256 for both the OAEP digest and MGF1, with an empty label,
        // instead of provider defaults that can differ.
        val oaep = OAEPParameterSpec(
            "SHA-256",
            "MGF1",
            MGF1ParameterSpec.SHA256,
            PSource.PSpecified.DEFAULT
        )
        cipher.init(Cipher.ENCRYPT_MODE, key, oaep)
        return cipher.doFinal(data)
    }

    // 生成秒级时间戳字符串
    fun currentTimestamp(): String {
        // Integer division truncates, so 1999 ms gives "1".
        val seconds = System.currentTimeMillis() / 1000
        return seconds.toString()
    }
}
