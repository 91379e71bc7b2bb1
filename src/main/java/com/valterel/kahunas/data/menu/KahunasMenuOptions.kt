package com.valterel.kahunas.data.menu

/** The client menu's entries; MenuActivity opens the screen of the one passed as "menu_clicked". */
enum class KahunasMenuOptions {
    /**
     * MenuActivity opens a screen per entry, so a new one needs a screen there.
     */
    CheckIns,
    ProgressDataAndPhotos,
    Goals,
    Supplements,
    Cardio,
    ExerciseLibrary,
    Vault,
    WelcomePack,
}
