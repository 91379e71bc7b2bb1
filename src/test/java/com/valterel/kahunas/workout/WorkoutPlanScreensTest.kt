/*
 * Exercises the newer workout plan screens hosted in LogWorkoutActivity under Robolectric: the
 * plan view with its day tabs, the alternate plans list, the logbook's exercise search and paging,
 * a logged workout's details, the saved workouts picker of simple plans, and the no-program case.
 * Before each test the workout Koin modules are loaded and programs p1 and p2 are seeded on the
 * fake server. Most tests sign in, open the activity through openPlan or a direct intent, and wait
 * with until on views found through screen. They then check both the texts shown and the server's
 * requests or stored records. Activities started from the plan are read from the Robolectric
 * shadow, so the log screen itself never runs here.
 */
package com.valterel.kahunas.workout

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.R
import com.valterel.kahunas.data.moduleDeps.workoutModules
import com.valterel.kahunas.logWorkout.LogWorkoutActivity
import com.valterel.kahunas.testing.ApiSession
import com.valterel.kahunas.testing.until
import com.valterel.kahunas.workout.newFrags.alternatePlans.AlternateWorkoutPlansFragmentNew
import com.valterel.kahunas.workout.newFrags.viewWorkoutPlan.ViewWorkoutPlanFragment
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import android.widget.EditText
import android.widget.ListView
import androidx.core.widget.NestedScrollView
import androidx.viewpager2.widget.ViewPager2
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.newModels.WorkoutDay
import com.valterel.kahunas.workout.workoutLogHistory.WorkoutLogHistoryFragment
import com.valterel.kahunas.workout.workoutLogHistory.exerciseDetails.ExerciseDetailsNewFragment
import com.valterel.kahunas.workout.workoutLogHistory.exercises.ExerciseFragment
import com.valterel.kahunas.workout.workoutLogHistory.logedWorkout.LogedWorkoutFragment
import org.robolectric.shadows.ShadowPopupMenu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WorkoutPlanScreensTest {
    /**
     * The rule's session supplies the app context, the fake server with its records and request
     * log, and signIn.
     */
    @get:Rule
    val session = ApiSession()

    /**
     * The client names coach-1 as its coach, and coach-1 is also the default owner that program()
     * gives to seeded programs.
     */
    private val client = """{"uuid":"client-1","user_token":"t-client","company":"User","coach_uuid":"coach-1"}"""
    /**
     * Signing in as this user opens a client's plan from the coach side, which openPlan does when
     * given a user.
     */
    private val coach = """{"uuid":"coach-1","user_token":"t-coach","company":"Coach"}"""

    @Before
    fun setUp() {
        // loadKoinModules adds to a Koin context that must already be started; it runs before any
        // activity is built, so the screens can resolve the workout dependencies.
        loadKoinModules(workoutModules)
        // p1 has two days: Legs, with one Squat set, and Push, with Bench press. p2 has one day,
        // Run, whose only exercise is a warmup. Both programs belong to client-1 and are owned by
        // coach-1, which gives the alternate list its two rows.
        program("p1", "Strength", 1, """{"uuid":"d1","title":"Legs","exercise_list":{"workout":[{"list":[{"title":"Squat","sets":[{"reps":"5","weight":"60"}]}]}]}},
            {"uuid":"d2","title":"Push","exercise_list":{"workout":[{"list":[{"title":"Bench press"}]}]}}""")
        program("p2", "Cardio", 1, """{"uuid":"d3","title":"Run","exercise_list":{"warmup":[{"list":[{"title":"Jog"}]}]}}""")
    }

    /**
     * Puts one programs record. days is pasted raw inside the workout_days array and values are
     * not escaped. For example, program("p4", "Home", 2, "") stores "workout_days":[], and several
     * days must be given as comma-separated JSON objects.
     */
    private fun program(uuid: String, title: String, type: Int, days: String, owner: String = "coach-1") = session.server.put("programs",
        """{"uuid":"$uuid","title":"$title","user_uuid":"client-1","owner_uuid":"$owner","workout_plan":{"title":"$title","type":{"id":$type},"workout_days":[$days]}}""")


    /** The plan screen as the program route opens it; with a user, as a coach opens a client's plan. */
    private fun openPlan(planUUID: String, user: String? = null): ActivityController<LogWorkoutActivity> {
        val intent = Intent(session.app, LogWorkoutActivity::class.java).putExtra("planuuid", planUUID)
        val controller = Robolectric.buildActivity(LogWorkoutActivity::class.java, intent).setup()
        // With a user, a second destination is pushed on top of whatever the activity opened from
        // the extra. It carries planuuid and the user JSON as arguments, which is how the
        // coach-side view is reached.
        if (user != null) navController(controller).navigate(R.id.viewWorkoutPlanFragment, bundleOf("planuuid" to planUUID, "user" to user))
        return controller
    }

    private fun navController(controller: ActivityController<LogWorkoutActivity>) =
        (controller.get().supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    /**
     * Returns the first nav host child that is a T and still has a view, so fragments whose views
     * are gone, such as ones on the back stack, are skipped. The always-true wait lets until run
     * once before the lookup.
     */
    private inline fun <reified T : Fragment> screen(controller: ActivityController<LogWorkoutActivity>): T? {
        until(50) { true }
        return (controller.get().supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.fragments.firstOrNull { it is T && it.view != null } as T?
    }

    /**
     * Tab texts in tab order; the !! relies on every index below tabCount having a tab.
     */
    private fun tabTitles(fragment: ViewWorkoutPlanFragment): List<String> {
        val tabs = fragment.requireView().findViewById<TabLayout>(R.id.days_tab_layout)
        return (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
    }

    /**
     * Flattens a view tree, depth first and in child order, into the text of every TextView,
     * including subclasses such as Button and EditText. For example, a row holding a title and a
     * subtitle TextView yields [title, subtitle].
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Throws if no dialog was shown or the latest one is not an AppCompat AlertDialog.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * p1 opens with one tab per day, the first day's Squat shown, and a request for plans/wp/p1.
     * Its log button then starts an activity whose extras carry the selected day and its position.
     */
    @Test
    fun aPlanOpensWithItsDaysAndLogsTheSelectedDay() {
        session.signIn(client)
        val activity = openPlan("p1")
        until(50) { screen<ViewWorkoutPlanFragment>(activity)?.let { tabTitles(it).isNotEmpty() } == true }
        val fragment = screen<ViewWorkoutPlanFragment>(activity)!!
        assertEquals(listOf("Legs", "Push"), tabTitles(fragment))
        until(50) { "Squat" in texts(fragment.requireView()) }
        assertTrue(session.server.requests.any { it.path == "plans/wp/p1" })

        fragment.requireView().findViewById<View>(R.id.log_workout_btn).performClick()
        // nextStartedActivity removes the intent from the shadow's queue, so it can be read only
        // once.
        val started = shadowOf(activity.get()).nextStartedActivity
        assertEquals("navigateToLogWorkout", started.getStringExtra("workoutNavigateTo"))
        val arguments = started.getBundleExtra("argument_key")!!
        assertTrue(arguments.getString("currentWorkoutDay")!!.contains("Squat"))
        // totalDaysSize 2 matches p1's two days; dayPosition 0 is the first tab, selected without
        // any tab click.
        assertEquals(listOf(2, 0), listOf(arguments.getInt("totalDaysSize"), arguments.getInt("dayPosition")))
    }

    /**
     * Both programs of client-1 appear in the alternate list. Tapping the second one, Cardio,
     * reloads the plan screen with p2's single Run tab and requests plans/wp/p2.
     */
    @Test
    fun anotherAssignedPlanPickedInTheAlternateListOpens() {
        session.signIn(client)
        val activity = openPlan("p1")
        until(50) { screen<ViewWorkoutPlanFragment>(activity)?.let { tabTitles(it).isNotEmpty() } == true }
        screen<ViewWorkoutPlanFragment>(activity)!!.requireView().findViewById<View>(R.id.header_alt_plans).performClick()

        // childCount counts the rows laid out, so 2 means both p1 and p2 are on screen.
        until(50) { screen<AlternateWorkoutPlansFragmentNew>(activity)?.requireView()?.findViewById<RecyclerView>(R.id.plans_recycler)?.childCount == 2 }
        val rows = screen<AlternateWorkoutPlansFragmentNew>(activity)!!.requireView().findViewById<RecyclerView>(R.id.plans_recycler)
        assertEquals("Cardio", rows.getChildAt(1).findViewById<TextView>(R.id.alternate_workout_plan_single_title).text)
        rows.getChildAt(1).findViewById<View>(R.id.alternate_workout_plan_single_title).performClick()

        until(50) { screen<ViewWorkoutPlanFragment>(activity)?.let { tabTitles(it) == listOf("Run") } == true }
        assertTrue(session.server.requests.any { it.path == "plans/wp/p2" })
    }

    /**
     * A coach viewing the client's plan deletes p2 from the alternate list by its swipe button and
     * confirms. The server record and the list's adapter item must both go.
     */
    @Test
    fun aCoachDeletesAProgramFromTheAlternateList() {
        session.signIn(coach)
        val activity = openPlan("p1", client)
        until(50) { screen<ViewWorkoutPlanFragment>(activity)?.let { tabTitles(it).isNotEmpty() } == true }
        screen<ViewWorkoutPlanFragment>(activity)!!.requireView().findViewById<View>(R.id.header_alt_plans).performClick()
        until(50) { screen<AlternateWorkoutPlansFragmentNew>(activity)?.requireView()?.findViewById<RecyclerView>(R.id.plans_recycler)?.childCount == 2 }
        val fragment = screen<AlternateWorkoutPlansFragmentNew>(activity)!!

        // the swiped row's delete button, drawn and tapped
        val button = fragment.provider!!.deleteButton(1, activity.get())
        button.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888)),
            android.graphics.RectF(0f, 0f, 200f, 100f))
        button.onClick(100f, 50f)
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        until(50) { session.server.all("programs").none { it["uuid"].asString == "p2" } }
        // The adapter count drops from 2 to 1 after the server record is gone.
        until(50) { fragment.requireView().findViewById<RecyclerView>(R.id.plans_recycler).adapter!!.itemCount == 1 }
    }

    /**
     * p3 is owned by coach-2, not the signed-in coach-1. Confirming edit from the menu must create
     * exactly one copy with source_uuid p3, for client-1 and owned by coach-1, and open the edit
     * screen with the copy's uuid as planuuid.
     */
    @Test
    fun editingAnotherCoachsProgramReplicatesItAndOpensTheCopy() {
        session.signIn(coach)
        program("p3", "Hypertrophy", 1, """{"uuid":"d4","title":"Pull"}""", owner = "coach-2")
        DataManager.shared.saveString("p3", "selectedWorkoutPlanID")
        val activity = openPlan("p3", client)
        until(50) { screen<ViewWorkoutPlanFragment>(activity)?.let { tabTitles(it) == listOf("Pull") } == true }
        screen<ViewWorkoutPlanFragment>(activity)!!.requireView().findViewById<View>(R.id.header_menu_btn).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // findItem(1) matches by item id, not position; the click goes straight to the captured
        // listener.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(1))
        // The confirm dialog is awaited as showing before its positive button is pressed.
        until(50) { ShadowDialog.getLatestDialog()?.isShowing == true }
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        until(50) { navController(activity).currentDestination?.id == R.id.editDetailedPlanNewFragment }
        // single() throws unless exactly one program record has source_uuid p3, so a duplicate
        // copy fails the test here.
        val copy = session.server.all("programs").single { it["source_uuid"]?.asString == "p3" }
        assertEquals(listOf("client-1", "coach-1"), listOf(copy["user_uuid"].asString, copy["owner_uuid"].asString))
        assertEquals(copy["uuid"].asString, navController(activity).currentBackStackEntry!!.arguments!!.getString("planuuid"))
    }

    /**
     * With 14 exercises, 12 Curl and 2 squat ones, the test expects 12 rows at first and all 14
     * after scrolling to the bottom. Then a name search, then a comma-separated tag search, then a
     * tap that opens the exercise details.
     */
    @Test
    fun theLogbookFindsExercisesByNameAndByTagPagesOnAndOpensOne() {
        session.signIn(client)
        session.server.put("exercises", """{"uuid":"e1","title":"Back squat","tags":["legs","strength"]}""")
        session.server.put("exercises", """{"uuid":"e2","title":"Front squat","tags":["legs"]}""")
        curls(12)
        val activity = openPlan("p1")
        val tab = logbook(activity).requireView()
        until(50) { exercises(activity)?.size == 12 }

        scrollDown(tab)
        until(50) { exercises(activity)?.size == 14 }

        search(tab, "squat")
        // The name search for squat lists both squat exercises and none of the curls.
        until(50) { exercises(activity) == listOf("Back squat", "Front squat") }
        search(tab, "legs,strength,")
        // Only Back squat carries both legs and strength; the trailing comma in the query is sent
        // to the server as typed, as the request check shows.
        until(50) { exercises(activity) == listOf("Back squat") }
        assertTrue(session.server.requests.any { it.query["type"] == listOf("tag") && it.query["search"] == listOf("legs,strength,") })

        // After the tag search, row 0 is Back squat, so the details screen must be titled with
        // that name.
        tab.findViewById<RecyclerView>(R.id.items_recycler).getChildAt(0).performClick()
        until(50) { screen<ExerciseDetailsNewFragment>(activity) != null }
        assertEquals("Back squat", screen<ExerciseDetailsNewFragment>(activity)!!.requireView().findViewById<TextView>(R.id.exercise_title).text)
    }

    /** The logbook opened from the plan screen, with its exercises tab shown. */
    private fun logbook(activity: ActivityController<LogWorkoutActivity>): ExerciseFragment {
        until(50) { screen<ViewWorkoutPlanFragment>(activity)?.let { tabTitles(it).isNotEmpty() } == true }
        screen<ViewWorkoutPlanFragment>(activity)!!.requireView().findViewById<View>(R.id.header_log_book_btn).performClick()
        until(50) { screen<WorkoutLogHistoryFragment>(activity) != null }
        // Index 1 of the pager is the exercises tab; setting currentItem directly skips tapping
        // the tab.
        screen<WorkoutLogHistoryFragment>(activity)!!.requireView().findViewById<ViewPager2>(R.id.view_pager).currentItem = 1
        until(50) { exercises(activity)?.isNotEmpty() == true }
        // single() throws unless the logbook has exactly one ExerciseFragment among its child
        // fragments.
        return screen<WorkoutLogHistoryFragment>(activity)!!.childFragmentManager.fragments.filterIsInstance<ExerciseFragment>().single()
    }

    /**
     * Adds exercises c1 to cN, titled Curl 1 to Curl N and all tagged arms; for example, curls(2)
     * adds Curl 1 and Curl 2.
     */
    private fun curls(count: Int) = (1..count).forEach { session.server.put("exercises", """{"uuid":"c$it","title":"Curl $it","tags":["arms"]}""") }

    /**
     * Scrolls so the viewport's bottom meets the bottom of the content: the offset is content
     * height minus viewport height, for example 2000 minus 800 gives 1200.
     */
    private fun scrollDown(tab: View) = tab.findViewById<NestedScrollView>(R.id.scroll_view).let { it.scrollTo(0, it.getChildAt(0).height - it.height) }

    /**
     * A search that fits on one page, squat with one match, must not stop paging for the next
     * search: curl, with 13 matches, shows 12 rows and then 13 after scrolling.
     */
    @Test
    fun aSearchWithManyPagesPagesOnAfterASinglePageSearch() {
        session.signIn(client)
        session.server.put("exercises", """{"uuid":"e1","title":"Back squat","tags":["legs"]}""")
        curls(13)
        val activity = openPlan("p1")
        val tab = logbook(activity).requireView()
        search(tab, "squat")
        until(50) { exercises(activity) == listOf("Back squat") }
        search(tab, "curl")
        until(50) { exercises(activity)?.size == 12 }
        scrollDown(tab)
        until(50) { exercises(activity)?.size == 13 }
    }

    @Test
    fun aTagSearchToAddExercisesPagesOn() {
        session.signIn(client)
        curls(13)
        val activity = openPlan("p1")
        val fragment = logbook(activity)
        // These two view model flags are set before the editor action, so the tag field's search
        // takes the add-exercise path; the server must still see search=arms and the list must
        // page from 12 to 13.
        fragment.viewModel!!.apply { requestFromAddExercise = true; coachPreferredSearchType = 1 }
        val tags = fragment.requireView().findViewById<EditText>(R.id.auto_complete_textview)
        tags.setText("arms")
        tags.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        // Both the request and the first page of 12 are required before scrolling, so the scroll
        // cannot race the first load.
        until(50) { session.server.requests.any { it.query["search"] == listOf("arms") } && exercises(activity)?.size == 12 }
        scrollDown(fragment.requireView())
        until(50) { exercises(activity)?.size == 13 }
    }

    /**
     * Setting searchByTags and tagsList and then calling loadData directly must send a tag search
     * for arms. Only the two curls are then listed, not Back squat.
     */
    @Test
    fun storedTagsAreSearchedWhenTheListLoads() {
        session.signIn(client)
        session.server.put("exercises", """{"uuid":"e1","title":"Back squat","tags":["legs"]}""")
        curls(2)
        val activity = openPlan("p1")
        val fragment = logbook(activity)
        fragment.viewModel!!.apply { searchByTags = true; tagsList = listOf("arms") }
        fragment.provider!!.loadData()
        until(50) { session.server.requests.any { it.query["type"] == listOf("tag") && it.query["search"] == listOf("arms") } }
        until(50) { exercises(activity) == listOf("Curl 1", "Curl 2") }
    }

    /**
     * Takes the first text in each laid-out row of the exercises list. It returns null while the
     * logbook, its single exercises fragment or that fragment's view is missing. first() throws on
     * a row with no TextView, and childCount counts laid-out children, not adapter items.
     */
    private fun exercises(activity: ActivityController<LogWorkoutActivity>): List<String>? =
        screen<WorkoutLogHistoryFragment>(activity)?.childFragmentManager?.fragments?.filterIsInstance<ExerciseFragment>()?.singleOrNull()
            ?.view?.findViewById<RecyclerView>(R.id.items_recycler)?.let { list -> (0 until list.childCount).map { texts(list.getChildAt(it)).first() } }

    /**
     * Serves both name queries and comma-separated tag queries; the tests tell them apart only
     * through the type and search query parameters the server records.
     */
    private fun search(tab: View, text: String) {
        tab.findViewById<EditText>(R.id.search_text_field).setText(text)
        tab.findViewById<View>(R.id.serch_button).performClick()
    }

    /**
     * The log screen shows values derived from the record. difficulty_level 2 shows as 3 of 5.
     * Volume 900 is 5 × 100 plus 5 × 80, that is 500 plus 400, over the two logged sets. Menu item
     * 2, confirmed here with BUTTON_NEGATIVE, deletes the log and finishes the activity.
     */
    @Test
    fun aLoggedWorkoutOpensWithItsDetailsAndDeletes() {
        session.signIn(client)
        session.server.put("logs", """{"logid":"l1","user_uuid":"client-1","workout_name":"Leg day","total_time":75,"difficulty_level":2,"notes":"Felt good",
            "exercise_list":{"workout":[{"list":[{"title":"Squat","sets":[{"reps":"5","weight":"100","is_logged":true},{"reps":"5","weight":"80","is_logged":true}]}]}]}}""")
        // The intent's log JSON has only id, user and name, so the notes and sets that are shown
        // must come from the server's l1 record.
        val intent = Intent(session.app, LogWorkoutActivity::class.java).putExtra("workoutNavigateTo", "navigateToEditLogWorkout")
            .putExtra("argument_key", bundleOf("workoutLog" to """{"logid":"l1","user_uuid":"client-1","workout_name":"Leg day"}"""))
        val activity = Robolectric.buildActivity(LogWorkoutActivity::class.java, intent).setup()
        until(50) { screen<LogedWorkoutFragment>(activity)?.let { "Squat" in texts(it.requireView()) } == true }
        val shown = texts(screen<LogedWorkoutFragment>(activity)!!.requireView())
        assertTrue(shown.containsAll(listOf("Leg day", "Difficulty: 3 of 5", "Volume: 900", "Felt good", "5 × 100 · 5 × 80")))

        screen<LogedWorkoutFragment>(activity)!!.requireView().findViewById<View>(R.id.header_menu_btn).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(2))
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        until(50) { activity.get().isFinishing }
        assertTrue(session.server.all("logs").isEmpty())
    }

    /**
     * A type 2 program with no days shows the log button. The button opens a picker of p4's saved
     * workouts, and picking Upper A starts the log with logsimplepplan set and with the day and
     * plan as JSON strings.
     */
    @Test
    fun aSimplePlanLogsAWorkoutPickedFromTheSavedOnes() {
        session.signIn(client)
        program("p4", "Home", 2, "")
        session.server.put("saved_workouts", """{"uuid":"s1","plan_uuid":"p4","title":"Upper A"}""")
        // This workout_days record shares uuid s1 with the saved workout, which is how the picked
        // entry's Row exercise reaches the started intent.
        session.server.put("workout_days", """{"uuid":"s1","title":"Upper A","exercise_list":{"workout":[{"list":[{"title":"Row"}]}]}}""")
        DataManager.shared.saveString("p4", "selectedWorkoutPlanID")
        val activity = openPlan("p4")
        until(50) { screen<ViewWorkoutPlanFragment>(activity)?.requireView()?.findViewById<View>(R.id.log_workout_btn)?.visibility == View.VISIBLE }
        screen<ViewWorkoutPlanFragment>(activity)!!.requireView().findViewById<View>(R.id.log_workout_btn).performClick()

        // The Elvis zero keeps the condition false while no dialog or list exists yet.
        until(50) { (ShadowDialog.getLatestDialog()?.findViewById<ListView>(R.id.listview)?.adapter?.count ?: 0) == 1 }
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.listview)
        assertEquals("Upper A", list.adapter.getItem(0))
        // Clicks position 0 with id 0 and no row view.
        list.performItemClick(null, 0, 0)
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is captured into started on the
        // one check where it is non-null.
        until(50) { shadowOf(activity.get()).nextStartedActivity?.also { started = it } != null }
        val arguments = started!!.getBundleExtra("argument_key")!!
        assertTrue(arguments.getBoolean("logsimplepplan"))
        assertTrue(arguments.getString("currentWorkoutDay")!!.contains("Row"))
        assertTrue(arguments.getString("currentWorkoutPlan")!!.contains("Home"))
    }

    /**
     * With 13 saved workouts the picker first lists 12. Reaching the end and going idle requests
     * page 2 of saved-workouts, which appends Upper 13. Tapping that item starts the log with day
     * s13 and its Dip exercise.
     */
    @Test
    fun theSavedWorkoutsPickerPagesOnAndOpensTheTappedOne() {
        session.signIn(client)
        program("p4", "Home", 2, "")
        (1..13).forEach { session.server.put("saved_workouts", """{"uuid":"s$it","plan_uuid":"p4","title":"Upper $it"}""") }
        session.server.put("workout_days", """{"uuid":"s13","title":"Upper 13","exercise_list":{"workout":[{"list":[{"title":"Dip"}]}]}}""")
        DataManager.shared.saveString("p4", "selectedWorkoutPlanID")
        val activity = openPlan("p4")
        until(50) { screen<ViewWorkoutPlanFragment>(activity)?.requireView()?.findViewById<View>(R.id.log_workout_btn)?.visibility == View.VISIBLE }
        screen<ViewWorkoutPlanFragment>(activity)!!.requireView().findViewById<View>(R.id.log_workout_btn).performClick()
        until(50) { (ShadowDialog.getLatestDialog()?.findViewById<ListView>(R.id.listview)?.adapter?.count ?: 0) == 12 }
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.listview)
        // Selects the last row of the first page and waits until the list cannot scroll further
        // down.
        list.setSelection(11)
        until(50) { !list.canScrollList(1) }
        // The list's scroll listener is read from ListView's private mOnScrollListener field and
        // called with SCROLL_STATE_IDLE directly, since no real gesture runs here.
        ReflectionHelpers.getField<android.widget.AbsListView.OnScrollListener>(list, "mOnScrollListener")
            .onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        until(50) { session.server.requests.any { it.path.endsWith("saved-workouts") && it.query["page"] == listOf("2") } }
        until(50) { list.adapter.count >= 12 && list.adapter.getItem(list.adapter.count - 1) == "Upper 13" }
        // Thirteen items with Upper 1 still at index 0 means page 2 was appended after page 1
        // rather than replacing it.
        assertEquals(listOf(13, "Upper 1"), listOf(list.adapter.count, list.adapter.getItem(0)))
        // Position 12 is Upper 13, the only saved workout whose workout day record is seeded.
        list.performItemClick(null, 12, 12)
        var started: Intent? = null
        until(50) { shadowOf(activity.get()).nextStartedActivity?.also { started = it } != null }
        assertTrue(started!!.getBundleExtra("argument_key")!!.getString("currentWorkoutDay")!!.contains("Dip"))
    }

    /**
     * An edit-log intent delivered through onNewIntent to the running plan activity must switch it
     * to that log's screen.
     */
    @Test
    fun aNewIntentToEditALoggedWorkoutOpensThatLog() {
        session.signIn(client)
        session.server.put("logs", """{"logid":"l1","user_uuid":"client-1","workout_name":"Leg day"}""")
        val activity = openPlan("p1")
        until(50) { screen<ViewWorkoutPlanFragment>(activity) != null }
        activity.newIntent(Intent(session.app, LogWorkoutActivity::class.java).putExtra("workoutNavigateTo", "navigateToEditLogWorkout")
            .putExtra("argument_key", bundleOf("workoutLog" to """{"logid":"l1","user_uuid":"client-1","workout_name":"Leg day"}""")))
        until(50) { screen<LogedWorkoutFragment>(activity)?.let { "Leg day" in texts(it.requireView()) } == true }
    }

    /**
     * The log is opened with workoutLogFromMainCalendar set. The first back returns to the plan
     * screen, and only once the log fragment's view is gone does the second back finish the
     * activity.
     */
    @Test
    fun backAfterALoggedWorkoutWasLeftClosesThePlan() {
        session.signIn(client)
        session.server.put("logs", """{"logid":"l1","user_uuid":"client-1","workout_name":"Leg day"}""")
        val activity = openPlan("p1")
        until(50) { screen<ViewWorkoutPlanFragment>(activity)?.let { tabTitles(it).isNotEmpty() } == true }
        navController(activity).navigate(R.id.logedWorkoutFragment, bundleOf("workoutLog" to """{"logid":"l1","user_uuid":"client-1"}""",
            "workoutLogFromMainCalendar" to true))
        until(50) { screen<LogedWorkoutFragment>(activity)?.let { "Leg day" in texts(it.requireView()) } == true }
        activity.get().onBackPressedDispatcher.onBackPressed()
        until(50) { screen<ViewWorkoutPlanFragment>(activity) != null && screen<LogedWorkoutFragment>(activity) == null }
        activity.get().onBackPressedDispatcher.onBackPressed()
        until(50) { activity.get().isFinishing }
    }

    /**
     * A cached workout in progress and its plan make the log button offer to continue; accepting
     * it must send the cached day with sets marked from logDict.
     */
    @Test
    fun continuingAWorkoutInProgressKeepsWhatWasLogged() {
        session.signIn(client)
        program("p4", "Home", 2, "")
        DataManager.shared.saveString("p4", "selectedWorkoutPlanID")
        // the day as the log screen cached it: the lists of what was logged, the sets' own marks gone
        DataManager.shared.saveString("""{"title":"Upper A","exercise_list":{"workout":[{"list":[{"title":"Row","sets":[{"reps":"8"},{"reps":"8"}]}]}],
            "logDict":{"warmup":[],"workout":[{"list":[{"title":"Row","sets":[{"reps":"8","is_logged":true}]}]}],"cooldown":[]}}}""", "LogWorkoutNew.currentWorkout")
        // The cached plan has the same uuid as the plan opened, p4.
        DataManager.shared.saveString("""{"uuid":"p4","title":"Home","type":{"id":2}}""", "LogWorkoutNew.currentPlan")
        val activity = openPlan("p4")
        until(50) { screen<ViewWorkoutPlanFragment>(activity)?.requireView()?.findViewById<View>(R.id.log_workout_btn)?.visibility == View.VISIBLE }
        screen<ViewWorkoutPlanFragment>(activity)!!.requireView().findViewById<View>(R.id.log_workout_btn).performClick()
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        var started: Intent? = null
        until(50) { shadowOf(activity.get()).nextStartedActivity?.also { started = it } != null }
        // The started intent carries the day as JSON, which is parsed back with Gson into
        // WorkoutDay.
        val day = Gson().fromJson(started!!.getBundleExtra("argument_key")!!.getString("currentWorkoutDay"), WorkoutDay::class.java)
        val row = day.exercise_list!!.workout!![0].list!![0]
        // Row has two sets and logDict holds one logged set for it, so the result is [true, null]:
        // the first set is marked logged again and the second stays unmarked.
        assertEquals(listOf(true, null), row.sets!!.map { it.is_logged })
        // logDict itself keeps its single logged set and is not padded to Row's two sets.
        assertEquals(1, day.exercise_list!!.logDict!!.workout!![0].list!![0].sets!!.size)
    }

    @Test
    fun aClientWithoutAProgramIsToldSoAndKeepsTheLogbook() {
        // client-2 has no coach_uuid and no programs are seeded for it.
        session.signIn("""{"uuid":"client-2","user_token":"t-client-2","company":"User"}""")
        val activity = openPlan("p1")
        until(50) { ShadowDialog.getLatestDialog()?.isShowing == true && ShadowDialog.getLatestDialog() is AlertDialog }
        assertEquals("No workout program is assigned yet.", latestAlert().findViewById<TextView>(android.R.id.message)!!.text.toString())
        val screen = screen<ViewWorkoutPlanFragment>(activity)!!.requireView()
        // Ids and expected visibilities are paired by position: add plan and logbook visible, log
        // button gone.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), listOf(R.id.add_plan_button, R.id.header_log_book_btn, R.id.log_workout_btn)
            .map { screen.findViewById<View>(it).visibility })
        // No plan request at all is sent when the client has no program.
        assertTrue(session.server.requests.none { it.path.startsWith("plans/") })
    }
}
