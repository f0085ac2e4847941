package app.sytania.mobile.stubs

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/*
 * STAND-IN for the Solana wallet app that a phone's wallet adapter reaches; no registry serves one.
 * It keeps one Ed25519 key pair in its own storage and signs for real with the JDK. It broadcasts
 * nothing: the signature it returns stands for the sent transaction.
 */
class WalletApp(context: Context) {
    private val prefs = context.getSharedPreferences("wallet_app_stand_in", Context.MODE_PRIVATE)
    private val keyPair: KeyPair = loadOrCreate()

    /** The 32 raw bytes of the wallet's public key. */
    fun authorize(): ByteArray = approved { keyPair.public.encoded.takeLast(32).toByteArray() }

    fun signMessage(message: ByteArray): ByteArray = approved { sign(message) }

    fun signAndSendTransaction(transaction: ByteArray): ByteArray = approved { sign(transaction) }

    private fun <T> approved(block: () -> T): T =
        if (approves) block() else throw IllegalStateException("Request declined in the wallet.")

    private fun sign(data: ByteArray): ByteArray =
        Signature.getInstance("Ed25519").run { initSign(keyPair.private); update(data); sign() }

    private fun loadOrCreate(): KeyPair {
        val public = prefs.getString("public", null)
        val private = prefs.getString("private", null)
        if (public != null && private != null) {
            val factory = KeyFactory.getInstance("Ed25519")
            return KeyPair(
                factory.generatePublic(X509EncodedKeySpec(Base64.decode(public, Base64.NO_WRAP))),
                factory.generatePrivate(PKCS8EncodedKeySpec(Base64.decode(private, Base64.NO_WRAP))),
            )
        }
        return KeyPairGenerator.getInstance("Ed25519").generateKeyPair().also {
            prefs.edit()
                .putString("public", Base64.encodeToString(it.public.encoded, Base64.NO_WRAP))
                .putString("private", Base64.encodeToString(it.private.encoded, Base64.NO_WRAP))
                .apply()
        }
    }

    companion object {
        /** The wallet user's answer to every request: false declines them. */
        @Volatile var approves = true
    }
}
