package com.valterel.kahunas.client.dialogs

/** Told when the Health Connect dialog is closed with its finish ("Not now") button. */
interface GoogleHealthConnectionDialogFinishClick {
    /**
     * Only the finish button triggers this; other dismissals don't.
     */
    fun onGoogleHealthConnectionDialogFinishClick()
}

/** Told when Health Connect granted every permission the app asks for. */
interface GoogleHealthConnectionSuccessCallback {
    /**
     * Not called when only some permissions are granted.
     */
    fun onConnectionSuccess()
}

/** Told when the user continues from the dialog announcing a new version's features. */
interface NewUpdateAvailableDialogContinueClick {
    fun onNewUpdateAvailableDialogContinueClick()
}
