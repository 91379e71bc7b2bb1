/*
 * Connects a fingerprint prompt to login. When the fingerprint library reports success, the saved
 * credentials for the given username are looked up and passed to the LoginProvider. Every other
 * outcome is only logged under the tag FingerprintManager and starts no login.
 */
package com.valterel.kahunas.login

import com.valterel.kahunas.supportingFiles.DataManager
import android.util.Log
import com.ra.fingerprint_auth.FingerprintCallback

class UserCredentialsFingerprintCallback(private val username: String, private val provider: LoginProvider) : FingerprintCallback {

    override fun onAuthenticationCancelled() {
        Log.d("FingerprintManager", "onAuthenticationCancelled")
    }

    /**
     * A null errString is logged as the text "null", because Kotlin's toString on a nullable value
     * returns that text instead of throwing.
     */
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
        Log.d("FingerprintManager", errString.toString())
    }

    override fun onAuthenticationFailed() {
        Log.d("FingerprintManager", "onAuthenticationFailed")
    }

    override fun onAuthenticationHelp(helpCode: Int, helpString: CharSequence?) {
        Log.d("FingerprintManager", helpString.toString())
    }

    override fun onAuthenticationSuccessful() {
        // If no credentials are stored for this username, nothing happens: no login is attempted
        // and no error is reported.
        DataManager.shared.getCurrentUserCredentials(username)?.let {
            provider.login(username, it)
        }
    }

    override fun onBiometricAuthenticationInternalError(error: String?) {
        Log.d("FingerprintManager", error ?: "onBiometricAuthenticationInternalError")
    }

    override fun onBiometricAuthenticationNotAvailable() {
        Log.d("FingerprintManager", "onBiometricAuthenticationNotAvailable")
    }

    override fun onBiometricAuthenticationNotSupported() {
        Log.d("FingerprintManager", "onBiometricAuthenticationNotSupported")
    }

    override fun onBiometricAuthenticationPermissionNotGranted() {
        Log.d("FingerprintManager", "onBiometricAuthenticationPermissionNotGranted")
    }

    override fun onSdkVersionNotSupported() {
        Log.d("FingerprintManager", "onSdkVersionNotSupported")
    }
}
