/*
 * Maps a list index to the key of the profile at that position, so index 2 yields the key of
 * items[2].
 */
package com.ralrazo.aiwriter.ui.screens.styleprofile

import com.ralrazo.aiwriter.data.model.StyleProfile
import kotlin.jvm.internal.Lambda

public class ItemKeyLambda(
    public val key: Function1<StyleProfile, String?>,
    public val items: List<StyleProfile>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    public override operator fun invoke(index: Int): Any? {
        return key(items.get(index))
    }
}
