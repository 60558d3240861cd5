/*
 * Sets the number on the launcher icon badge. It finds the device maker from the Build fields and
 * then uses that maker's badge method, which is a content provider call, a broadcast or both.
 * setBadgeCount is the one entry point: it clamps the count, finds the class name of the launch
 * activity, then dispatches on the vendor to a private helper. The vivo, OPPO and Samsung helpers
 * each catch their own failures, so one failed method does not stop the next one. The outer catch
 * in setBadgeCount stops anything left, including the Huawei and Honor provider calls, from
 * reaching the caller.
 */
package com.ralrazo.aiwriter.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log

/**
 * Launcher 角标统一入口（多厂商兼容）。
 *
 * - 支持 华为 / 荣耀 / vivo / OPPO / 三星 方案
 * - 其余机型（含小米）不做处理
 * - 全程 try/catch，任何异常不传播
 */
object BadgeHelper {

    private const val TAG = "BadgeHelper"

    /** 华为角标 Provider */
    private const val HUAWEI_BADGE_URI =
        "content://com.huawei.android.launcher.settings/badge/"

    /** 荣耀角标 Provider（复用华为协议） */
    private const val HONOR_BADGE_URI =
        "content://com.hihonor.android.launcher.settings/badge/"

    /** vivo 角标 Provider（优先） */
    private const val VIVO_BADGE_URI =
        "content://com.vivo.abe.provider.launcher.notification.num"

    /** vivo 角标广播 */
    private const val VIVO_BADGE_ACTION =
        "launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM"

    /** OPPO 角标 Provider */
    private const val OPPO_BADGE_URI =
        "content://com.android.badge/badge"

    /** OPPO 角标广播 */
    private const val OPPO_BADGE_ACTION = "com.oppo.unsettledevent"

    /** 三星角标广播 */
    private const val SAMSUNG_BADGE_ACTION = "android.intent.action.BADGE_COUNT_UPDATE"

    /**
     * 设置 launcher 角标数。count=0 视为清零。
     *
     * @param ctx Context（任意 Context 均可，内部转 applicationContext）
     * @param count 角标数，负数按 0 处理
     */
    fun setBadgeCount(ctx: Context?, count: Int) {
        // A null context returns at once and does nothing.
        val appCtx = ctx?.applicationContext ?: return
        // A negative count is sent as zero, so a count of -3 becomes 0.
        val coercedCount = count.coerceAtLeast(0)
        try {
            // 取 launcher activity 名（部分厂商 Provider 需要）
            val launchIntent = appCtx.packageManager
                .getLaunchIntentForPackage(appCtx.packageName) ?: return
            // If the app has no launch intent, or the intent has no component, no badge is set and
            // nothing is logged.
            val className = launchIntent.component?.className ?: return

            val vendor = resolveVendor()
            when (vendor) {
                Vendor.HUAWEI -> callBadgeProvider(appCtx, HUAWEI_BADGE_URI, className, coercedCount)
                Vendor.HONOR -> callBadgeProvider(appCtx, HONOR_BADGE_URI, className, coercedCount)
                Vendor.VIVO -> setVivoBadge(appCtx, className, coercedCount)
                Vendor.OPPO -> setOppoBadge(appCtx, coercedCount)
                Vendor.SAMSUNG -> setSamsungBadge(appCtx, className, coercedCount)
                Vendor.XIAOMI, Vendor.OTHERS -> {
                    // 不支持的机型，直接跳过
                }
            }
            // This is logged for Xiaomi and other makers too, so the message does not prove that a
            // badge was set.
            Log.d(TAG, "setBadgeCount: count=$coercedCount")
        } catch (e: Exception) {
            // 不传播异常
            Log.w(TAG, "setBadgeCount 失败(不影响红点): ${e.message}")
        }
    }

    /** 通过 Provider 设置角标（华为 / 荣耀 / vivo） */
    private fun callBadgeProvider(ctx: Context, badgeUri: String, launchClassName: String, count: Int) {
        // The change_badge call carries the package, the launch class and the count. Its
        // exceptions go to the caller: the outer catch for Huawei and Honor, or the local catch in
        // setVivoBadge.
        val bundle = Bundle().apply {
            putString("package", ctx.packageName)
            putString("class", launchClassName)
            putInt("badgenumber", count)
        }
        ctx.contentResolver.call(Uri.parse(badgeUri), "change_badge", null, bundle)
    }

    /** vivo 角标（先 Provider，再广播） */
    private fun setVivoBadge(ctx: Context, launchClassName: String, count: Int) {
        // 方式一：Provider
        try {
            callBadgeProvider(ctx, VIVO_BADGE_URI, launchClassName, count)
        } catch (e: Exception) {
            Log.d(TAG, "vivo Provider 方式未生效: ${e.message}")
        }
        // 方式二：广播
        try {
            // The broadcast is sent whether or not the provider call worked, so both paths may
            // deliver the same count.
            val intent = Intent(VIVO_BADGE_ACTION).apply {
                putExtra("packageName", ctx.packageName)
                putExtra("className", launchClassName)
                putExtra("notificationNum", count)
                // From API 26, implicit broadcasts skip receivers declared in the manifest. The
                // background flag is added so those receivers still get the badge broadcast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    addFlags(flagReceiverIncludeBackground())
                }
            }
            ctx.sendBroadcast(intent)
        } catch (e: Exception) {
            Log.d(TAG, "vivo 广播方式未生效: ${e.message}")
        }
    }

    /** OPPO 角标 */
    private fun setOppoBadge(ctx: Context, count: Int) {
        // 方式一：广播
        try {
            val intent = Intent(OPPO_BADGE_ACTION).apply {
                putExtra("pakeageName", ctx.packageName)
                putExtra("number", count)
                // Both extras carry the same clamped count.
                putExtra("upgradeNumber", count)
            }
            ctx.sendBroadcast(intent)
        } catch (e: Exception) {
            Log.d(TAG, "OPPO 广播方式未生效: ${e.message}")
        }
        // 方式二：Provider
        try {
            // The provider call runs on its own after the broadcast. If it fails, the failure is
            // only logged at debug level.
            val bundle = Bundle().apply {
                putInt("app_badge_count", count)
            }
            ctx.contentResolver.call(Uri.parse(OPPO_BADGE_URI), "setAppBadgeCount", null, bundle)
        } catch (e: Exception) {
            Log.d(TAG, "OPPO Provider 方式未生效: ${e.message}")
        }
    }

    /** 三星角标（广播） */
    private fun setSamsungBadge(ctx: Context, launchClassName: String, count: Int) {
        try {
            val intent = Intent(SAMSUNG_BADGE_ACTION).apply {
                putExtra("badge_count", count)
                putExtra("badge_count_package_name", ctx.packageName)
                putExtra("badge_count_class_name", launchClassName)
            }
            ctx.sendBroadcast(intent)
        } catch (e: Exception) {
            Log.d(TAG, "三星广播方式未生效: ${e.message}")
        }
    }

    /** FLAG_RECEIVER_INCLUDE_BACKGROUND 标志（允许后台接收广播） */
    private fun flagReceiverIncludeBackground(): Int {
        return try {
            // The field is read by reflection. If it is missing or cannot be read, the literal in
            // the catch block is returned instead of failing.
            val field = Intent::class.java.getField("FLAG_RECEIVER_INCLUDE_BACKGROUND")
            field.getInt(null)
        } catch (e: Exception) {
            // 字段不存在时返回 AOSP 常量值
            0x01000000
        }
    }

    /** 根据 Build.BRAND / MANUFACTURER 识别厂商 */
    private fun resolveVendor(): Vendor {
        // Upper-casing makes the match ignore case, so "vivo" matches VIVO. Order matters because
        // the first match wins: HONOR is tested before HUAWEI. OPPO and vivo also match on the
        // brand, so a device with brand iQOO gives VIVO.
        val manufacturer = Build.MANUFACTURER.uppercase()
        val brand = Build.BRAND.uppercase()
        return when {
            manufacturer.contains("HONOR") -> Vendor.HONOR
            manufacturer.contains("HUAWEI") -> Vendor.HUAWEI
            manufacturer.contains("SAMSUNG") -> Vendor.SAMSUNG
            manufacturer.contains("XIAOMI") || manufacturer.contains("REDMI") || manufacturer.contains("POCO") -> Vendor.XIAOMI
            manufacturer.contains("OPPO") || brand.contains("OPPO") -> Vendor.OPPO
            manufacturer.contains("VIVO") || brand.contains("VIVO") || brand.contains("IQOO") -> Vendor.VIVO
            else -> Vendor.OTHERS
        }
    }

    /** 厂商标识（内部使用） */
    private enum class Vendor {
        /**
         * XIAOMI and OTHERS both lead to no action in setBadgeCount.
         */
        HUAWEI, HONOR, VIVO, OPPO, SAMSUNG, XIAOMI, OTHERS
    }
}
