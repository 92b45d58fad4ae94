/*
 * Decodes a Base64 X.509 public key into an RSA key, then checks a Base64 SHA1withRSA signature
 * over the purchase text with that key. verifyPurchase runs the two private steps in that order. A
 * key that can't be used comes out as IOException before any signature work starts. A malformed
 * signature or a failed check comes out as false.
 */
package com.sm.einstein

import android.util.Base64
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

/**
 * Checks a purchase's signature: signedData must be signed with SHA1withRSA by the private key of
 * the Base64-encoded X.509 public key.
 */
object Security {

    @Throws(IOException::class)
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        return verify(generatePublicKey(base64PublicKey), signedData, signature)
    }

    /** A key that doesn't decode, or isn't an RSA public key, throws IOException. */
    @Throws(IOException::class)
    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        return try {
            // Android's Base64.decode throws IllegalArgumentException on malformed input, which
            // the catch below turns into IOException.
            val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
            KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: IllegalArgumentException) {
            throw IOException("Invalid key: $e")
        } catch (e: InvalidKeySpecException) {
            throw IOException("Invalid key specification: $e")
        }
    }

    /**
     * Every exception caught below turns into false, so callers learn only whether the signature
     * matched.
     */
    private fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        return try {
            val signatureBytes = Base64.decode(signature, Base64.DEFAULT)
            val signatureAlgorithm = Signature.getInstance("SHA1withRSA")
            signatureAlgorithm.initVerify(publicKey)
            // Kotlin's toByteArray encodes as UTF-8, so the signature must cover the UTF-8 bytes
            // of signedData.
            signatureAlgorithm.update(signedData.toByteArray())
            // A well-formed signature that doesn't match gives false here; unparsable signature
            // bytes can throw SignatureException, which also ends as false.
            signatureAlgorithm.verify(signatureBytes)
        } catch (e: IllegalArgumentException) {
            false
        } catch (e: InvalidKeyException) {
            false
        } catch (e: SignatureException) {
            false
        }
    }
}
