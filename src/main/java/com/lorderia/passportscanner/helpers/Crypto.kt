package com.lorderia.passportscanner.helpers

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/CBC/PKCS5Padding keyed by the SHA-256 of the key string; a random 16-byte IV goes before the
 * cipher text, all Base64 without line breaks.
 */
class Crypto(key: String) {
    private val secretKey = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8)), "AES")

    fun encryptAsBase64(bytes: ByteArray): String {
        val iv = ByteArray(16)
        SecureRandom().nextBytes(iv)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, IvParameterSpec(iv))
        return Base64.encodeToString(iv + cipher.doFinal(bytes), Base64.NO_WRAP)
    }
}
