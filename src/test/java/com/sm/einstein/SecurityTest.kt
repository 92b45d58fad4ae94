/*
 * Signs a purchase JSON with a fresh 2048-bit RSA key pair and checks Security.verifyPurchase on
 * three inputs. They are the matching text, an altered text, and two keys that can't be parsed,
 * which must throw IOException.
 */
package com.sm.einstein

import android.util.Base64
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
class SecurityTest {

    @Test
    fun onlyASignatureOfTheSameTextUnderAValidKeyVerifies() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val data = "{\"productId\":\"einstein\"}"
        val signer = Signature.getInstance("SHA1withRSA").apply { initSign(keys.private); update(data.toByteArray()) }
        val signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT)
        val key = Base64.encodeToString(keys.public.encoded, Base64.DEFAULT)

        assertTrue(Security.verifyPurchase(key, data, signature))
        // Changing one word leaves the signature well-formed, so the check returns false rather
        // than throwing.
        assertFalse(Security.verifyPurchase(key, data.replace("einstein", "newton"), signature))
        // PurchaseActivityT's own key must fail to parse in this build, since the test expects
        // IOException for it.
        assertThrows(IOException::class.java) { Security.verifyPurchase(PurchaseActivityT.base64Key, data, signature) }
        // Whether decoding or key parsing fails, generatePublicKey turns the error into
        // IOException.
        assertThrows(IOException::class.java) { Security.verifyPurchase("AAAA", data, signature) }
    }
}
