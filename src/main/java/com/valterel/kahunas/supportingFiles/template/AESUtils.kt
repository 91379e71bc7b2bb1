package com.valterel.kahunas.supportingFiles.template

import java.security.GeneralSecurityException

/**
 * Decrypts the values the build ships encrypted (e.g. the server key). This build holds no key
 * and no decoder for them: decrypt always fails, and its callers log the failure and go on.
 */
object AESUtils {
    fun decrypt(cipherText: String): String =
        throw GeneralSecurityException("No key to decrypt ${cipherText.length} characters in this build")
}
