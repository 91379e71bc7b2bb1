package com.valterel.kahunas.supportingFiles

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Toast
import com.valterel.kahunas.R

/** Screenshots of views, marked with the app's name, saved to the gallery and shared. */
class BitmapUtils(private val context: Context) {

    /**
     * Draws [view] as it shows now, on white when it has no background of
     * its own, with the app's name at the bottom right. Null while the view has no size.
     */
    fun getBitmapfromViewWithWatermark(view: View?): Bitmap? {
        // A view not yet laid out has zero size, and createBitmap throws on a zero width or
        // height.
        if (view == null || view.width == 0 || view.height == 0) return null
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Without this fill, parts the view leaves clear would be transparent in the image.
        if (view.background == null) canvas.drawColor(Color.WHITE)
        view.draw(canvas)
        val density = context.resources.displayMetrics.density
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            // Sizes scale with density: at density 3 the text is 42 px, set 36 px in from the
            // right and bottom edges.
            textSize = 14 * density
            textAlign = Paint.Align.RIGHT
            setShadowLayer(2 * density, 0f, 0f, Color.BLACK)
        }
        val margin = 12 * density
        canvas.drawText(context.getString(R.string.app_name), view.width - margin, view.height - margin, paint)
        return bitmap
    }

    /**
     * Saves the image as a PNG in the gallery's Pictures; with [shareAfterSaving] the share sheet
     * then offers it to other apps, else a toast tells it was saved.
     */
    fun saveBitmapToGallery(bitmap: Bitmap, shareAfterSaving: Boolean) {
        val values = ContentValues().apply {
            // The time in millis makes each file name distinct.
            put(MediaStore.Images.Media.DISPLAY_NAME, "workout_${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // RELATIVE_PATH exists only from Android Q; before it the store chooses the folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
        }
        val resolver = context.contentResolver
        val uri = try {
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)?.also { uri ->
                resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        } catch (e: Exception) {
            // Any failure to insert or write ends with the not-saved toast.
            e.printStackTrace()
            null
        }
        if (uri == null) {
            Toast.makeText(context, R.string.image_not_saved, Toast.LENGTH_SHORT).show()
        } else if (shareAfterSaving) {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the receiving app read the image through this uri.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // NEW_TASK lets the chooser start from a context that is not an activity.
            context.startActivity(
                Intent.createChooser(send, context.getString(R.string.share_image)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } else {
            Toast.makeText(context, R.string.image_saved, Toast.LENGTH_SHORT).show()
        }
    }
}
