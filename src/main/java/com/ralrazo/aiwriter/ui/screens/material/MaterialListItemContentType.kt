/*
 * Wraps a per-Material content-type function as an index lookup, so calling it with a position
 * returns the content type of items[index].
 */
package com.ralrazo.aiwriter.ui.screens.material

import com.ralrazo.aiwriter.data.model.Material

private class MaterialListItemContentType(
    private val contentType: (Material) -> Any?,
    private val items: List<Material>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
