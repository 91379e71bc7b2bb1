package com.valterel.kahunas.dashaboard

/** Texts the dashboard shows when the server gives none. */
object AppString {
    /**
     * The "\n" puts the advice on a second line.
     */
    const val STRING_SOMETHING_WENT_WRONG = "Something went wrong.\nPlease try again or contact support for help"
}
