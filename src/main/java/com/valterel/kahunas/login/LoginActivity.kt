package com.valterel.kahunas.login

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valterel.kahunas.R
import com.valterel.kahunas.databinding.ActivityLoginBinding
import com.valterel.kahunas.extensions.getFieldEmptyErrorMessage
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.KIOThemeManager

/**
 * The sign-in screen: email, password and a button. An empty field shows field_empty_error on
 * that field; otherwise LoginProvider signs in. It also holds the callback a fingerprint reader
 * answers through, for the last user who signed in; the reader is a device, which this build has
 * not, so no scan is started here.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * Created with the activity itself, before onCreate; sign-in routes on from this activity.
     */
    private val loginProvider = LoginProvider(this)
    lateinit var fingerprintCallback: UserCredentialsFingerprintCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        KIOThemeManager.shared.appTitle?.let { binding.appTitle.text = it }
        val lastUsername = DataManager.shared.getLastUsername()
        lastUsername?.let { binding.usernameEditText.setText(it) }
        // With no last user the callback gets an empty username.
        fingerprintCallback = UserCredentialsFingerprintCallback(lastUsername ?: "", loginProvider)

        binding.signInButton.setOnClickListener { signIn() }
    }

    private fun signIn() {
        // Only the username is trimmed; the password is sent exactly as typed, spaces included.
        val username = binding.usernameEditText.text.toString().trim()
        val password = binding.passwordEditText.text.toString()
        when {
            // Only the first empty field gets an error; the username is checked first.
            username.isEmpty() -> binding.usernameEditText.error = getString(R.string.username).getFieldEmptyErrorMessage(this)
            password.isEmpty() -> binding.passwordEditText.error = getString(R.string.password).getFieldEmptyErrorMessage(this)
            else -> loginProvider.login(username, password)
        }
    }
}
