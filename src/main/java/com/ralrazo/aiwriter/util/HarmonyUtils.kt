/*
 * Detects HarmonyOS once per process: either a non-blank platform version property or a Huawei
 * manufacturer or brand counts as a match.
 */
package com.ralrazo.aiwriter.util

import android.os.Build

object HarmonyUtils {
    val isHarmonyOs: Boolean by lazy {
        harmonyVersion != null || isHuaweiDevice
    }

    private val harmonyVersion: String? by lazy {
        try {
            // SystemProperties is read by reflection, and any failure, including a missing class
            // or method, yields null instead of throwing.
            val getMethod = Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java)
            (getMethod.invoke(null, "hw_sc.build.platform.version") as? String)
                ?.takeIf { it.isNotBlank() }
        } catch (_: Throwable) {
            null
        }
    }

    private val isHuaweiDevice: Boolean by lazy {
        listOf(Build.MANUFACTURER, Build.BRAND).any {
            (it ?: "").uppercase().contains("HUAWEI")
        }
    }
}
