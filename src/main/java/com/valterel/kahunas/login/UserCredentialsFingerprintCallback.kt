package com.valterel.kahunas.login

import com.valterel.kahunas.supportingFiles.DataManager
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.ra.fingerprint_auth.FingerprintCallback

/**
 * Turns a successful fingerprint match into a login for the given username. Every callback except
 * success only logs under the "FingerprintManager" tag and leaves the login screen unchanged.
 */
class UserCredentialsFingerprintCallback(private val username: String, private val provider: LoginProvider) : FingerprintCallback {

    override fun onAuthenticationCancelled() {
        LogInstrumentation.d("FingerprintManager", "onAuthenticationCancelled")
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
        // A null message is logged as the text "null", because toString is called on the nullable
        // value.
        LogInstrumentation.d("FingerprintManager", errString.toString())
    }

    override fun onAuthenticationFailed() {
        LogInstrumentation.d("FingerprintManager", "onAuthenticationFailed")
    }

    override fun onAuthenticationHelp(helpCode: Int, helpString: CharSequence?) {
        LogInstrumentation.d("FingerprintManager", helpString.toString())
    }

    override fun onAuthenticationSuccessful() {
        // Success logs in only when credentials are stored for this username. With none stored,
        // nothing happens and nothing is logged.
        DataManager.shared.getCurrentUserCredentials(username)?.let {
            provider.login(username, it)
        }
    }

    override fun onBiometricAuthenticationInternalError(error: String?) {
        LogInstrumentation.d("FingerprintManager", error ?: "onBiometricAuthenticationInternalError")
    }

    override fun onBiometricAuthenticationNotAvailable() {
        LogInstrumentation.d("FingerprintManager", "onBiometricAuthenticationNotAvailable")
    }

    override fun onBiometricAuthenticationNotSupported() {
        LogInstrumentation.d("FingerprintManager", "onBiometricAuthenticationNotSupported")
    }

    override fun onBiometricAuthenticationPermissionNotGranted() {
        LogInstrumentation.d("FingerprintManager", "onBiometricAuthenticationPermissionNotGranted")
    }

    override fun onSdkVersionNotSupported() {
        LogInstrumentation.d("FingerprintManager", "onSdkVersionNotSupported")
    }
}
