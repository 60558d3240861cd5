/*
 * Shows a short toast whose view is a hand-built TextView: white text on a rounded, mostly opaque
 * dark background, anchored to the bottom of the screen. show converts the dp constants to pixels
 * using the screen density. navigationBarHeight supplies the inset part of the bottom offset, so
 * the toast sits above the navigation bar plus a fixed gap.
 */
package com.ralrazo.aiwriter.util

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

/**
 * 自定义外观的统一 Toast 工具：底部圆角背景、短时显示。
 */
object ToastHelper {

    private const val TEXT_SIZE_SP = 14f
    private const val HORIZONTAL_PADDING_DP = 16f
    private const val VERTICAL_PADDING_DP = 10f
    private const val CORNER_RADIUS_DP = 8f
    private const val BOTTOM_OFFSET_DP = 112f
    /**
     * Packed ARGB: the top byte, 0xE6 (230 of 255), sets the alpha, which makes the background
     * about 90% opaque.
     */
    private const val BACKGROUND_COLOR = 0xE6333232.toInt()

    fun show(context: Context, message: String) {
        // Building the view and the toast from the application context means neither keeps a
        // reference to the context that was passed in.
        val appContext = context.applicationContext
        val density = appContext.resources.displayMetrics.density

        val textView = TextView(appContext).apply {
            text = message
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP)
            // The values are truncated by toInt. With density 3.0 the padding is 48px horizontally
            // and 30px vertically.
            val horizontal = (HORIZONTAL_PADDING_DP * density).toInt()
            val vertical = (VERTICAL_PADDING_DP * density).toInt()
            setPadding(horizontal, vertical, horizontal, vertical)
            background = GradientDrawable().apply {
                cornerRadius = CORNER_RADIUS_DP * density
                setColor(BACKGROUND_COLOR)
            }
        }

        Toast(appContext).apply {
            duration = Toast.LENGTH_SHORT
            view = textView
            setGravity(
                Gravity.BOTTOM,
                0,
                navigationBarHeight(appContext) + (BOTTOM_OFFSET_DP * density).toInt()
            )
        }.show()
    }

    /** 导航条高度，用于让 Toast 的底部偏移避开导航条。 */
    private fun navigationBarHeight(context: Context): Int {
        // On API 30 and above, the height is the bottom inset of the navigation bars in the
        // current window metrics. It is 0 if the WindowManager service is unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = context.getSystemService(WindowManager::class.java)
                ?.currentWindowMetrics ?: return 0
            return metrics.windowInsets.getInsets(WindowInsets.Type.navigationBars()).bottom
        }
        @Suppress("DEPRECATION")
        val id = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
