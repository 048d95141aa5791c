package com.weltazo.plusside.profiles

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Puts the given spacing around every cell of the grid.
 */
class SpacesItemDecoration(private val spacingInPixels: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(spacingInPixels, spacingInPixels, spacingInPixels, spacingInPixels)
    }
}
