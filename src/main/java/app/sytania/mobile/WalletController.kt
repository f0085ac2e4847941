package app.sytania.mobile

import android.content.Context
import app.sytania.mobile.stubs.WalletApp
import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The signed-in wallet as the screens see it. */
data class WalletState(
    val connected: Boolean = false,
    val publicKey: String = "",
    val connecting: Boolean = false,
    val error: String? = null,
)

/**
 * Keeps the signed-in account on this device and has the wallet app prove ownership and sign
 * transactions. Addresses and signatures are base58, as Solana writes them.
 */
class WalletController(context: Context) {
    private val prefs = context.getSharedPreferences("wallet", Context.MODE_PRIVATE)
    private val wallet = WalletApp(context)

    /** The account kept from the last sign-in, or signed out. */
    fun load(): WalletState =
        prefs.getString(KEY_ACCOUNT, null)?.let { WalletState(connected = true, publicKey = it) } ?: WalletState()

    /** Connects the wallet and checks its signature of a fresh message; returns the address. */
    suspend fun signIn(): String = withContext(Dispatchers.IO) {
        val key = wallet.authorize()
        val message = "Sign in to Thesis Desk\nNonce: ${UUID.randomUUID()}".toByteArray()
        val verifier = Signature.getInstance("Ed25519")
        verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(ED25519_X509_PREFIX + key)))
        verifier.update(message)
        if (!verifier.verify(wallet.signMessage(message))) throw IllegalStateException("The wallet's signature does not match its address.")
        base58(key).also { prefs.edit().putString(KEY_ACCOUNT, it).apply() }
    }

    fun signOut() {
        prefs.edit().remove(KEY_ACCOUNT).apply()
    }

    /** The wallet signs and sends the transaction; returns its signature. */
    suspend fun signAndSendTransaction(transaction: ByteArray): String = withContext(Dispatchers.IO) {
        base58(wallet.signAndSendTransaction(transaction))
    }

    private companion object {
        const val KEY_ACCOUNT = "account"
        // DER header of an X.509 Ed25519 public key, in front of the 32 raw key bytes.
        val ED25519_X509_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)
    }
}

private const val BASE58_ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

fun base58(bytes: ByteArray): String {
    val out = StringBuilder()
    var n = BigInteger(1, bytes)
    val radix = BigInteger.valueOf(58)
    while (n.signum() > 0) {
        val (quotient, digit) = n.divideAndRemainder(radix)
        out.append(BASE58_ALPHABET[digit.toInt()])
        n = quotient
    }
    repeat(bytes.takeWhile { it == 0.toByte() }.size) { out.append('1') }
    return out.reverse().toString()
}

/** Signs in through the wallet, reporting connecting, then signed in or the error text. */
suspend fun signInWallet(controller: WalletController, onWalletChanged: (WalletState) -> Unit) {
    onWalletChanged(WalletState(connecting = true))
    onWalletChanged(
        runCatching { controller.signIn() }.fold(
            onSuccess = { WalletState(connected = true, publicKey = it) },
            onFailure = { WalletState(error = it.message ?: "Sign-in failed. Please try again.") },
        ),
    )
}

suspend fun disconnectWallet(controller: WalletController, onWalletChanged: (WalletState) -> Unit) {
    controller.signOut()
    onWalletChanged(WalletState())
}
