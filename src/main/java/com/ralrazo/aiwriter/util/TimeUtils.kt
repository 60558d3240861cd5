/*
 * Turns millisecond timestamps and date strings into display text in the device's default time
 * zone and locale. Each timestamp formatter maps non-positive input to "--" and then formats with
 * a per-thread SimpleDateFormat, because that class keeps mutable state while formatting.
 * formatSmartTime reads "now" once and checks buckets from most recent to oldest: today,
 * yesterday, 2 to 6 days ago, same year, then any other year. formatVtimeDate works on text only:
 * it splits the string by hand and falls back to rebuilding it from the raw parts when number
 * parsing throws.
 */
package com.ralrazo.aiwriter.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 时间格式化工具。
 *
 * - formatSmartTime：今天显示"HH:mm"，昨天显示"昨天"，2～6 天前显示"周X"，同一年显示"x月x日"，其余显示"yyyy年M月d日"
 * - formatFullTime：完整 "yyyy年M月d日 HH:mm:ss"
 * - formatDateTime："M月d日 HH:mm" / "yyyy年M月d日 HH:mm"，无效时间返回 "--"
 *
 * 所有 SimpleDateFormat 用 ThreadLocal 缓存。输入格式为毫秒时间戳。
 */
object TimeUtils {

    /**
     * Index 0 is empty because Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so
     * the field value can index this array directly.
     */
    private val WEEKDAY_NAMES = arrayOf("", "周日", "周一", "周二", "周三", "周四", "周五", "周六")

    /**
     * Each thread's formatter captures Locale.getDefault() when that thread first uses it, so a
     * later locale change does not affect formatters that already exist.
     */
    private val sdfHHmm = ThreadLocal.withInitial { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    private val sdfMd = ThreadLocal.withInitial { SimpleDateFormat("M月d日", Locale.getDefault()) }
    private val sdfYMD = ThreadLocal.withInitial { SimpleDateFormat("yyyy年M月d日", Locale.getDefault()) }
    private val sdfFull = ThreadLocal.withInitial { SimpleDateFormat("yyyy年M月d日 HH:mm:ss", Locale.getDefault()) }
    private val sdfVersion = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }
    private val sdfVersionSeconds = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()) }
    private val sdfDateTime = ThreadLocal.withInitial { SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.getDefault()) }
    private val sdfMdHHmm = ThreadLocal.withInitial { SimpleDateFormat("M月d日 HH:mm", Locale.getDefault()) }

    /**
     * 智能短时间：今天显示时分、昨天显示"昨天"、2～6 天前显示周几、同一年显示月日、其余显示完整日期。
     * mtimeMillis <= 0 时返回 "--"。
     */
    fun formatSmartTime(mtimeMillis: Long): String {
        if (mtimeMillis <= 0L) return "--"
        // A single instant for "now" keeps every comparison below consistent, even if the clock
        // ticks past midnight during the call.
        val nowCal = Calendar.getInstance()
        val targetCal = Calendar.getInstance().apply { timeInMillis = mtimeMillis }

        if (isSameDay(nowCal, targetCal)) {
            return sdfHHmm.get().format(Date(mtimeMillis))
        }

        // Calendar.add carries across the year boundary, so on the first day of a year this gives
        // the last day of the previous year, and isSameDay then matches on both year and
        // day-of-year.
        val yesterday = Calendar.getInstance().apply {
            timeInMillis = nowCal.timeInMillis
            add(Calendar.DAY_OF_YEAR, -1)
        }
        if (isSameDay(yesterday, targetCal)) {
            return "昨天"
        }

        // Counts local day boundaries by adding the zone offset to the epoch millis. Example with a
        // zero offset: 259,200,000 / 86,400,000 = 3 and 86,400,000 / 86,400,000 = 1, so diffDays is 2.
        // Today and yesterday are already settled above by local calendar checks.
        val diffDays = (nowCal.timeInMillis + nowCal.timeZone.getOffset(nowCal.timeInMillis)) / 86400000L -
                (targetCal.timeInMillis + targetCal.timeZone.getOffset(targetCal.timeInMillis)) / 86400000L
        // A difference of 7 or more falls through to a month-day or full date. Future timestamps
        // give a negative difference and reach the year check.
        if (diffDays in 2..6) {
            // For example, a target on a Wednesday has DAY_OF_WEEK 4, which returns "周三".
            return WEEKDAY_NAMES[targetCal.get(Calendar.DAY_OF_WEEK)]
        }

        return if (nowCal.get(Calendar.YEAR) == targetCal.get(Calendar.YEAR)) {
            sdfMd.get().format(Date(mtimeMillis))
        } else {
            sdfYMD.get().format(Date(mtimeMillis))
        }
    }

    /**
     * 完整时间："yyyy年M月d日 HH:mm:ss"。mtimeMillis <= 0 时返回 "--"。
     */
    fun formatFullTime(mtimeMillis: Long): String {
        if (mtimeMillis <= 0L) return "--"
        return sdfFull.get().format(Date(mtimeMillis))
    }

    fun formatVersionTime(mtimeMillis: Long): String {
        if (mtimeMillis <= 0L) return "--"
        return sdfVersion.get().format(Date(mtimeMillis))
    }

    fun formatVersionTimeWithSeconds(mtimeMillis: Long): String {
        if (mtimeMillis <= 0L) return "--"
        return sdfVersionSeconds.get().format(Date(mtimeMillis))
    }

    /**
     * 日期时间格式化：同一年为 M月d日 HH:mm，否则为 yyyy年M月d日 HH:mm。
     * mtimeMillis <= 0 时返回 "--"。
     */
    fun formatDateTime(mtimeMillis: Long): String {
        if (mtimeMillis <= 0L) return "--"
        val date = Date(mtimeMillis)
        val cal = Calendar.getInstance().apply { timeInMillis = mtimeMillis }
        // The current year comes from a fresh Calendar, so the result can change for the same
        // timestamp once the year rolls over.
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        return if (cal.get(Calendar.YEAR) == currentYear) {
            sdfMdHHmm.get().format(date)
        } else {
            sdfDateTime.get().format(date)
        }
    }

    /**
     * 把 vtime（"yyyy-MM-dd HH:mm:ss"）格式化成"yyyy年M月d日"。
     * 带时分秒时先 +8 小时再取年月日；只有日期时直接使用。解析失败时返回兜底拼接。
     */
    fun formatVtimeDate(vtime: String): String {
        // Blank input returns an empty string here, not the "--" used by the timestamp formatters.
        if (vtime.isBlank()) return ""
        return try {
            val parts = vtime.trim().split(" ")
            val ymd = parts[0].split("-")
            // This return exits the whole function with an empty string, not just the try block.
            if (ymd.size < 3) return ""
            val year = ymd[0].toInt()
            val month = ymd[1].toInt()
            val day = ymd[2].toInt()
            val timeParts = parts.getOrNull(1)?.split(":") ?: emptyList()
            // Only a time with three colon-separated parts triggers the shift; an "HH:mm" time is
            // treated as date-only.
            val (y, m, d) = if (timeParts.size >= 3) {
                val cal = Calendar.getInstance()
                // Clearing the calendar zeroes the milliseconds and other fields, so the computed
                // instant depends only on the parsed values.
                cal.clear()
                cal.set(year, month - 1, day, timeParts[0].toInt(), timeParts[1].toInt(), timeParts[2].toInt())
                // Outside daylight-saving transitions, a time of 16:00:00 or later moves to the
                // next day, and to the next month or year at their ends. Earlier times keep the
                // same date.
                val adjusted = cal.timeInMillis + 8 * 3600 * 1000L
                val localCal = Calendar.getInstance().apply { timeInMillis = adjusted }
                Triple(localCal.get(Calendar.YEAR), localCal.get(Calendar.MONTH) + 1, localCal.get(Calendar.DATE))
            } else {
                Triple(year, month, day)
            }
            "${y}年${m}月${d}日"
        } catch (e: Exception) {
            // A non-numeric month or day is kept as written.
            val ymd = vtime.substringBefore(" ").split("-")
            // This path also runs when only the time part is non-numeric. In that case the date is
            // shown without the eight-hour shift, and numeric parts lose leading zeros, so "07"
            // becomes "7".
            if (ymd.size == 3) "${ymd[0]}年${ymd[1].toIntOrNull() ?: ymd[1]}月${ymd[2].toIntOrNull() ?: ymd[2]}日" else ""
        }
    }

    /**
     * Each calendar's own time zone decides its year and day-of-year.
     */
    private fun isSameDay(c1: Calendar, c2: Calendar): Boolean =
        c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)
}
