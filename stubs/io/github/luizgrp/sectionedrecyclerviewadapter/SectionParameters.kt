// Stand-in for the SectionedRecyclerViewAdapter library's SectionParameters
// (io.github.luizgrp.sectionedrecyclerviewadapter), not the real library: the layouts of a section's items and of
// its optional header.
package io.github.luizgrp.sectionedrecyclerviewadapter

import androidx.annotation.LayoutRes

class SectionParameters private constructor(
    @LayoutRes val itemResourceId: Int,
    @LayoutRes val headerResourceId: Int?,
) {
    /**
     * No footer, loading, failed or empty layouts, unlike the library.
     */
    class Builder internal constructor() {
        private var itemResourceId: Int? = null
        private var headerResourceId: Int? = null

        fun itemResourceId(@LayoutRes resourceId: Int) = apply { itemResourceId = resourceId }

        fun headerResourceId(@LayoutRes resourceId: Int) = apply { headerResourceId = resourceId }

        fun build() = SectionParameters(
            requireNotNull(itemResourceId) { "A section needs an item layout (itemResourceId)" },
            headerResourceId,
        )
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
