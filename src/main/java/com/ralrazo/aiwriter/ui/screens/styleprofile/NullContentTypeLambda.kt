package com.ralrazo.aiwriter.ui.screens.styleprofile

import kotlin.jvm.internal.Lambda

/**
 * Default content type for list items: always null.
 */
public class NullContentTypeLambda : Lambda<Void?>(1), Function1<Any?, Void?> {
    public override operator fun invoke(item: Any?): Void? {
        return null
    }

    /**
     * It holds no state, so one shared instance serves every caller.
     */
    companion object {
        @JvmField
        public val INSTANCE: NullContentTypeLambda = NullContentTypeLambda()
    }
}
