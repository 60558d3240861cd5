package com.ralrazo.aiwriter.ui.screens.sampleessay

// Key selector for list items that supplies no explicit key
object DefaultItemKey : (Any?) -> Void? {

    /**
     * The argument is ignored; every item, including a null one, gets a null key.
     */
    override fun invoke(p1: Any?): Void? {
        return null
    }
}
