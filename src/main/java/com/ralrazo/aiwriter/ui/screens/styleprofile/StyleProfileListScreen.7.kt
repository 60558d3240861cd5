package com.ralrazo.aiwriter.ui.screens.styleprofile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.data.model.StyleProfile
import com.ralrazo.aiwriter.util.ProfileColorState

// 自定义风格固定颜色
private val customStyleAvatarColor = Color(0xFFA7A7A7)

@Composable
private fun NameLengthCounter(state: MutableState<String>) {
    // The count is in UTF-16 chars, matching the 16 limit in onNameChanged.
    Text("${state.value.length}/16")
}

@Composable
private fun DescriptionLengthCounter(state: MutableState<String>) {
    Text("${state.value.length}/64")
}

@Composable
private fun StyleProfileConfirmButton(
    model: StyleProfileViewModel,
    nameState: MutableState<String>,
    descriptionState: MutableState<String>,
    flagState: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            model.confirmEdit(nameState.value, descriptionState.value, if (flagState.value) 1 else 0)
        },
        enabled = if (!model.isUpdating && nameState.value.isNotBlank()) true else false,
    ) {
        if (model.isUpdating) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
            )
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text("确定")
    }
}

@Composable
private fun StyleProfileCancelButton(model: StyleProfileViewModel) {
    TextButton(onClick = { model.dismissEditDialog() }) {
        Text("取消")
    }
}

/**
 * 为给定的 profile 名称返回预定义颜色的索引（基于 hashCode）
 */
fun avatarColorIndex(name: String): Int {
    var h = name.hashCode()
    h = h xor (h ushr 16)
    // The multiply and xor-shift steps follow the MurmurHash3 32-bit finalizer, so names with
    // close hash codes still spread across different palette entries.
    h *= 0x85ebca6b.toInt()
    h = h xor (h ushr 13)
    h *= 0xc2b2ae35.toInt()
    h = h xor (h ushr 16)
    // Kotlin mod with a positive divisor gives 0 until size minus 1; an empty avatarColors makes
    // it throw ArithmeticException.
    var idx = h.mod(avatarColors.size)
    if (idx < 0) idx += avatarColors.size
    return idx
}

/**
 * 为给定的 profile 名称返回预定义颜色（基于 hashCode）
 * 自定义风格使用固定颜色
 */
fun avatarColor(name: String, profileId: String? = null): Color {
    // A color stored for this profile id wins over both the fixed custom color and the name hash.
    ProfileColorState.colorOf(profileId)?.let { return it }

    if (name == "自定义") {
        return customStyleAvatarColor
    }

    return avatarColors[avatarColorIndex(name)]
}

/**
 * 获取暗色主题下的头像颜色
 * 深色的预设颜色会提亮，其他颜色会变深
 */
fun avatarColorDark(name: String, profileId: String? = null): Color {
    val lightColor = avatarColor(name, profileId)

    // 深色的预设颜色与白色混合以提亮
    if(darkAvatarColors.contains(lightColor))  {
        return lerp(lightColor, Color.White, 0.5f)
    }

    // 其他颜色（如自定义风格的灰色）按比例降低 RGB 分量使其变深
    // 透明度保持不变
    return lightColor.copy(
        red = lightColor.red * 0.7f,
        green = lightColor.green * 0.7f,
        blue = lightColor.blue * 0.7f
    )
}

private fun DisposableEffectScope.StyleProfileListScreenOnDispose(
    model: StyleProfileViewModel,
    listState: LazyListState,
): DisposableEffectResult {
    // Saves the scroll position when the screen leaves composition, so it can be handed back on
    // return.
    return onDispose {
        model.onScrollStateChanged(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
    }
}

private fun setStringState12(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setStringState15(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setProfileState(state: MutableState<StyleProfile>, value: StyleProfile) {
    state.value = value
}

private fun onNameChanged(state: MutableState<String>, value: String) {
    // Over-limit input is dropped whole, not cut, so a 20-character paste keeps the old name.
    if (value.length <= 16) {
        setNameState(state, value)
    }
}

private fun onDescriptionChanged(state: MutableState<String>, value: String) {
    if (value.length <= 64) {
        setDescriptionState(state, value)
    }
}

private fun toggleFlagState(state: MutableState<Boolean>) {
    state.value = !state.value
}

private fun setFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setNameState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDescriptionState(state: MutableState<String>, value: String) {
    state.value = value
}
