/*
 * Opens a chooser to share a file URI as plain text.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import android.content.Context
import android.content.Intent
import android.net.Uri

internal fun Context.startShareIntent(uri: Uri) {
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Lets the chosen app read the URI without holding its own permission.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    startActivity(Intent.createChooser(shareIntent, "分享到"))
}
