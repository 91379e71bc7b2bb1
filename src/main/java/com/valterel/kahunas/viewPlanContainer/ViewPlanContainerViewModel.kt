/*
 * Holds the plan screen's state (section, plan, selected tab, diet display settings, viewed user)
 * and persists it as strings through DataManager under fixed "ViewPlanContainer." keys.
 * setCurrentPlanFromJson parses plan JSON into the class for the current section and saves all
 * state right after. fetchData reads the keys back and ends by passing the saved plan through the
 * same parser. clearScreenCache removes all four keys.
 */
package com.valterel.kahunas.viewPlanContainer

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.KIODietPlan
import com.valterel.kahunas.supportingFiles.model.KIOPlan
import com.valterel.kahunas.supportingFiles.model.KIOSupplementPlan
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.model.KIOWorkoutPlan
import com.valterel.kahunas.uiUtils.Section
import com.google.gson.Gson

class ViewPlanContainerViewModel : ViewModel() {
    companion object {
        const val currentPlanKey = "ViewPlanContainer.currentPlan"
        fun clearScreenCache() {
            DataManager.shared.deleteSavedString(currentPlanKey)
            DataManager.shared.deleteSavedString("ViewPlanContainer.type")
            DataManager.shared.deleteSavedString("ViewPlanContainer.currentTab")
            DataManager.shared.deleteSavedString("ViewPlanContainer.settings")
        }
    }
    var currentPlanUUID : String? = null
    var type: Section? = null
    var currentUser: KIOUser? = null
    /**
     * Typed Any? because it holds a diet, workout or supplement plan depending on the section.
     */
    var currentPlan: MutableLiveData<Any?> = MutableLiveData()
    var currentTab = 0
    var dietShowSettings: ArrayList<String>? = null

    fun setCurrentPlanFromJson(json: String) {
        val plan = currentPlan.value


        // The previous plan's type is captured before replacement, so a parsed plan whose JSON
        // lacks a type inherits it.
        val planType = (plan as? KIOPlan)?.type
        // Any other section, including null, leaves the current plan unchanged and skips saving.
        val planClass: Class<out KIOPlan> = when (type) {
            Section.DietPlans -> KIODietPlan::class.java
            Section.WorkoutPlans -> KIOWorkoutPlan::class.java
            Section.SupplementPlans -> KIOSupplementPlan::class.java
            else -> return
        }
        currentPlan.value = Gson().fromJson(json, planClass).apply {
            this.type = this.type ?: planType
        }
        saveData()

    }

    fun setCurrentPlanFromJsonNew(json: String) {
    }



    fun saveData() {
        try {
            DataManager.shared.saveString(Gson().toJson(this.currentPlan.value), currentPlanKey)
            // A null type is stored as "null", which fetchData's toIntOrNull ignores, keeping the
            // current type.
            DataManager.shared.saveString((type?.ordinal).toString(), "ViewPlanContainer.type")

            DataManager.shared.saveString(currentTab.toString(), "ViewPlanContainer.currentTab")
            // Written as JSON so fetchData can read it back; a null list is stored as "null",
            // which fetchData logs and leaves dietShowSettings as it was.
            DataManager.shared.saveString(Gson().toJson(this.dietShowSettings), "ViewPlanContainer.settings")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    fun fetchData() {
        // The type is restored first because the plan parse at the end depends on it. The stored
        // value is the Section ordinal written by saveData.
        DataManager.shared.getSavedString("ViewPlanContainer.type")?.toIntOrNull()?.let {
            this.type = Section.values()[it]
        }
        DataManager.shared.getSavedString("ViewPlanContainer.currentTab")?.toIntOrNull()?.let {
            this.currentTab = it
        }
        DataManager.shared.getSavedString("ViewPlanContainer.settings")?.let {
            try {
                this.dietShowSettings = ArrayList(Gson().fromJson<Array<String>>(it, Array<String>::class.java).asList())
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }


        // The plan is restored last. setCurrentPlanFromJson then calls saveData, which writes all
        // four keys again.
        DataManager.shared.getSavedString(currentPlanKey)?.let {
            setCurrentPlanFromJson(it)
        }
    }
}
