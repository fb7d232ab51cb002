/*
 * Verifies a purchase's signed data against a base64 RSA public key. verifyPurchase rejects empty
 * inputs first. generatePublicKey then decodes the key and builds it from an X.509 spec, and
 * verify checks the data's bytes against the decoded signature with SHA1withRSA. Decoding and key
 * errors surface as exceptions, which verifyPurchase logs and turns into false, so callers only
 * ever get a boolean.
 */
package app.billing2

import android.util.Base64
import android.util.Log
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks that a purchase's data was signed by the app's Play key.
 */
object Security {
    private const val TAG = "GameShell"
    private const val KEY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /**
     * True only when [signature] (base64) is a valid signature of [signedData] under [base64PublicKey], an X.509
     * encoded RSA key in base64; an empty or malformed key or signature gives false.
     */
    fun verifyPurchase(signedData: String, signature: String, base64PublicKey: String): Boolean {
        // Checked up front so that an empty key or signature is logged as missing instead of
        // reaching the decoder.
        if (signedData.isEmpty() || signature.isEmpty() || base64PublicKey.isEmpty()) {
            Log.w(TAG, "Purchase verification failed: missing data, signature or key")
            return false
        }
        return try {
            verify(generatePublicKey(base64PublicKey), signedData, signature)
        } catch (e: GeneralSecurityException) {
            Log.w(TAG, "Purchase verification failed", e)
            false
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Purchase verification failed: bad base64", e)
            false
        }
    }

    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
        return KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(X509EncodedKeySpec(decodedKey))
    }

    private fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        val verifier = Signature.getInstance(SIGNATURE_ALGORITHM)
        verifier.initVerify(publicKey)
        verifier.update(signedData.toByteArray())
        return verifier.verify(Base64.decode(signature, Base64.DEFAULT))
    }
}
