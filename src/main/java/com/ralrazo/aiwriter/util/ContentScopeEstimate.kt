/*
 * Maps scope levels -1 through 4 to estimated word counts.
 */
package com.ralrazo.aiwriter.util

/**
 * 按范围档位返回预估字数，未知档位按 1000 计
 */
fun estimatedWordsForScope(scope: Int): Int = when (scope) {
    -1 -> 300
    0 -> 600
    1 -> 1000
    2 -> 1500
    3 -> 2500
    4 -> 3000
    else -> 1000
}
