/*
 * Drives EditPlanViewModel.savePlan for a diet plan of type "3" without any screen, using the
 * ApiSession server. With no attachment, the save reports that a file is required. Once a picked
 * file and a deletion are queued, the save reports an empty string. The server then shows the
 * deletion request before the edit request, and the stored plan keeps only the uploaded document.
 */
package com.valterel.kahunas.coach.editPlan

import androidx.documentfile.provider.DocumentFile
import com.valterel.kahunas.supportingFiles.model.KIOAttachment
import com.valterel.kahunas.testing.ApiSession
import com.valterel.kahunas.uiUtils.Section
import com.google.gson.Gson
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditPlanViewModelTest {
    @get:Rule
    val session = ApiSession()

    @Test
    fun aDocumentPlanNeedsAFileAndUploadsItAfterTheDeletions() {
        session.signIn("""{"uuid": "coach-1", "user_token": "coach-token", "fullName": "Casey Coach", "company": "Coach"}""")
        session.server.put("plans", """{"section": "dp", "uuid": "dp-9", "title": "Meal plan", "documents": ["old.pdf"]}""")
        val viewModel = EditPlanViewModel(Gson()).apply {
            type = Section.DietPlans
            setCurrentPlanFromJson("""{"uuid": "dp-9", "title": "Meal plan", "type": "3"}""")
        }
        // session.await turns the callback into a return value, so each save() call yields the
        // message the save reported.
        val save = { session.await<String> { done -> viewModel.savePlan(session.app, 0) { done(it) } } }
        assertEquals("File is required, please upload a file.", save())

        val pdf = File(session.app.cacheDir, "week1.pdf").apply { writeText("%PDF-1.4") }
        // The attachment wraps a real cache file, so the upload has content to send.
        viewModel.attachments.add(KIOAttachment().apply { document = DocumentFile.fromFile(pdf) })
        viewModel.attachmentsToDelete.add("old.pdf")
        // An empty message marks a successful save.
        assertEquals("", save())

        // The filter keeps only plan requests, and their order proves that the deletion is sent
        // before the edit.
        assertEquals(listOf("plans/dp/dp-9/delete-documents", "plans/editdietplan"),
            session.server.requests.map { it.path }.filter { it.startsWith("plans/") })
        assertEquals("[\"week1.pdf\"]", session.server.all("plans").single().get("documents").toString())
    }
}
