/*
 * Holds one optional FetchSession reference, which starts as null.
 */
package com.ralrazo.aiwriter.ui.components

internal class SessionHolder {
    var session: FetchSession? = null
}
