/*
 * Turns a per-profile content-type function into one that takes a list index and reads the profile
 * at that index, so an out-of-range index throws.
 */
package com.ralrazo.aiwriter.ui.screens.styleprofile

import com.ralrazo.aiwriter.data.model.StyleProfile
import kotlin.jvm.internal.Lambda

public class ItemContentTypeLambda(
    public val contentType: Function1<StyleProfile, Any?>,
    public val items: List<StyleProfile>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    public override operator fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
