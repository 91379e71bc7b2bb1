// Stand-in for the fingerprint-auth library's FingerprintCallback (com.ra.fingerprint_auth), not the real library:
// the callback a fingerprint reader answers through. The reader is a device and is not rebuilt.
package com.ra.fingerprint_auth

interface FingerprintCallback {
    fun onSdkVersionNotSupported()

    fun onBiometricAuthenticationNotSupported()

    fun onBiometricAuthenticationNotAvailable()

    fun onBiometricAuthenticationPermissionNotGranted()

    fun onBiometricAuthenticationInternalError(error: String?)

    fun onAuthenticationFailed()

    fun onAuthenticationCancelled()

    fun onAuthenticationSuccessful()

    fun onAuthenticationHelp(helpCode: Int, helpString: CharSequence?)

    fun onAuthenticationError(errorCode: Int, errString: CharSequence?)
}
