/*
 * Holds per-fetch state: an optional error message and a one-shot deferred that can be awaited.
 */
package com.ralrazo.aiwriter.ui.components

import kotlinx.coroutines.CompletableDeferred

internal class FetchSession {
    var loadError: String? = null
    val pageFinished = CompletableDeferred<Unit>()
}
