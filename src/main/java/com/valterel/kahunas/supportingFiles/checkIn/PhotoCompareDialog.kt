package com.valterel.kahunas.supportingFiles.checkIn

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.valterel.kahunas.databinding.DialogPhotoCompareBinding

/** Shows two progress photos side by side, the first two URLs of the given list. */
class PhotoCompareDialog(context: Context) : Dialog(context) {
    private val photos = ArrayList<String>()

    /** Copies the list, so the caller may clear its own right after. */
    fun initPhotosList(list: ArrayList<String>) {
        photos.clear()
        photos.addAll(list)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DialogPhotoCompareBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Full screen width; a dialog window otherwise wraps its content.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // With fewer than two URLs, the missing side stays empty.
        photos.getOrNull(0)?.let { Glide.with(context).load(it).into(binding.firstPhoto) }
        photos.getOrNull(1)?.let { Glide.with(context).load(it).into(binding.secondPhoto) }
        binding.closeButton.setOnClickListener { dismiss() }
    }
}
