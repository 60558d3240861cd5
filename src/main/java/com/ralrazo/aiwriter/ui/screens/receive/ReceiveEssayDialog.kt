/*
 * Shows a modal dialog that takes essay text and an optional title and submits them as a sample
 * essay to a style profile the user picks. If no profile is picked, it first creates a new profile
 * and then submits the essay to it. The composable holds all form state in remembered Compose
 * state. It shows the cached profile list first and replaces it with a background fetch when that
 * succeeds. The network work runs in two private functions. Each one validates its input, launches
 * a coroutine on the Main dispatcher that switches to IO for each request, and reports progress,
 * errors and success only through callbacks that write back into the dialog's state. The main
 * confirm button opens a nested profile-creation dialog when nothing is selected, and that dialog
 * drives the create-then-submit path.
 */
package com.ralrazo.aiwriter.ui.screens.receive

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import com.ralrazo.aiwriter.data.model.StyleProfile
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.ui.components.FullscreenableTextField
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.ui.theme.dialogTextFieldColors
import com.ralrazo.aiwriter.util.AppConstants
import com.ralrazo.aiwriter.util.SettingsManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val MAX_ESSAY_LENGTH_FREE = 2500
private const val MAX_ESSAY_LENGTH_MEMBER = 5000

@Composable
fun ReceiveEssayDialog(
    initialTitle: String,
    initialContent: String,
    onDismiss: () -> Unit,
    onEssayCreated: (String) -> Unit
) {
    val maxLength = if (TokenManager.userType == 0) MAX_ESSAY_LENGTH_FREE else MAX_ESSAY_LENGTH_MEMBER

    // ── 表单状态 ──
    var title by remember { mutableStateOf(initialTitle) }
    // remember computes this once, so incoming text is cut a single time. For example, a free
    // user's 3000-character text keeps its first 2500 characters; later changes to maxLength do
    // not re-cut it.
    var content by remember { mutableStateOf(initialContent.take(maxLength)) }
    // The checkbox starts checked only when the stored setting equals exactly 1; any other value
    // starts it unchecked.
    var saveSample by remember {
        mutableStateOf(SettingsManager.defaultSaveSample == 1)
    }
    var profiles by remember { mutableStateOf<List<StyleProfile>>(emptyList()) }
    var isLoadingProfiles by remember { mutableStateOf(true) }
    var isDropdownExpanded by remember { mutableStateOf(false) }
    // A null id means the placeholder "new" entry is selected. That null is what makes the confirm
    // button open the nested creation dialog instead of submitting.
    var selectedProfileId by remember { mutableStateOf<String?>(null) }
    // Starts as the same label as the first menu item, so the closed dropdown shows the
    // placeholder until a real profile is picked.
    var selectedProfileName by remember { mutableStateOf("新增…") }
    // Written only through callbacks from the two private functions. While true, it disables the
    // inputs, the dropdown and the cancel button, and it blocks dismissal.
    var isSubmitting by remember { mutableStateOf(false) }
    // Shared by both request paths and cleared when a request starts. Errors raised from the
    // nested dialog therefore appear in the main dialog's body.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // ── 内嵌新增画像 ──
    var showCreateProfile by remember { mutableStateOf(false) }
    // The new-profile fields are not reset when the nested dialog hides, so reopening it shows
    // what was typed before.
    var newProfileName by remember { mutableStateOf("") }
    var newProfileDescription by remember { mutableStateOf("") }
    var isCreatingProfile by remember { mutableStateOf(false) }

    // ── 加载画像列表（缓存优先，后台刷新不阻塞 UI） ──
    LaunchedEffect(Unit) {
        isLoadingProfiles = true
        // The cached list is shown immediately, so the menu has entries even if the fetch below
        // fails.
        profiles = AppRepository.getStyleProfiles()
        val bgResult = withContext(Dispatchers.IO) { fetchStyleProfilesForReceiveEssayDialog() }
        // Any non-Success result keeps the cached list and shows no error.
        if (bgResult is NetworkResult.Success) {
            profiles = bgResult.data
        }
        isLoadingProfiles = false
    }

    // ── 主弹窗 ──
    AlertDialog(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        title = { Text("范文提交", style = MaterialTheme.typography.titleSmall) },
        text = {
            Column(modifier = Modifier.widthIn(min = 432.dp).verticalScroll(rememberScrollState())) {
                // ① 范文类别下拉
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "范文类别：",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Clicks are ignored while submitting or while profiles are loading. The Box
                    // also anchors the DropdownMenu declared inside it.
                    Box(
                        modifier = Modifier
                            .clickable(enabled = !isSubmitting && !isLoadingProfiles) { isDropdownExpanded = true }
                            .padding(horizontal = 10.dp, vertical = 3.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The placeholder selection (null id) is drawn in the primary color to
                            // set it apart from a chosen profile.
                            Text(
                                text = selectedProfileName,
                                style = MaterialTheme.typography.bodySmall,
                                color = if (selectedProfileId == null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            if (isLoadingProfiles) {
                                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                            } else {
                                Icon(
                                    Icons.Default.ArrowDropDown,
                                    contentDescription = "展开",
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                        // heightIn caps the menu at 280dp, so a long profile list scrolls inside
                        // the menu.
                        DropdownMenu(
                            expanded = isDropdownExpanded,
                            onDismissRequest = { isDropdownExpanded = false },
                            modifier = Modifier.heightIn(max = 280.dp),
                            containerColor = LocalAppColors.current.menuBg,
                            tonalElevation = 0.dp
                        ) {
                            // This fixed first entry resets the selection back to the placeholder,
                            // which routes the next confirm to profile creation.
                            DropdownMenuItem(
                                text = { Text("新增…", style = MaterialTheme.typography.bodySmall) },
                                onClick = {
                                    selectedProfileId = null
                                    selectedProfileName = "新增…"
                                    isDropdownExpanded = false
                                }
                            )
                            HorizontalDivider()
                            // Each entry stores the profile's String id. submitEssay later parses
                            // that id to an Int and rejects it if it is not numeric.
                            profiles.forEach { profile ->
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            text = profile.name,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    },
                                    onClick = {
                                        selectedProfileId = profile.id
                                        selectedProfileName = profile.name
                                        isDropdownExpanded = false
                                    }
                                )
                            }
                        }
                    }
                }

                // The title field below cuts its input to AppConstants.MAX_TITLE_LENGTH with take,
                // so an over-long paste is truncated rather than rejected.
                Spacer(modifier = Modifier.height(4.dp))

                // ② 标题输入
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it.take(AppConstants.MAX_TITLE_LENGTH) },
                    label = { Text("标题（可选）") },
                    singleLine = true,
                    supportingText = { Text("${title.length}/80") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSubmitting,
                    colors = dialogTextFieldColors()
                )

                // The content field below passes maxLength to FullscreenableTextField as maxChars.
                // Its own onValueChange stores the text unchanged.
                Spacer(modifier = Modifier.height(4.dp))

                // ③ 范文内容输入
                FullscreenableTextField(
                    value = content,
                    onValueChange = { content = it },
                    label = "范文内容（必填）",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(284.dp),
                    enabled = !isSubmitting,
                    maxChars = maxLength,
                    13,
                    textStyle = MaterialTheme.typography.bodyMedium,
                    colors = dialogTextFieldColors(),
                    supportingText = {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The counter counts the untrimmed text, while the submit functions
                            // send the trimmed text. For example, "  abc  " shows 7 here but sends
                            // 3 characters.
                            Text("${content.length}/$maxLength")
                            // The upgrade hint appears only for userType 0, the same test that
                            // chose the 2500 cap.
                            if (TokenManager.userType == 0) {
                                Text(
                                    "升级会员支持5000字范文",
                                    modifier = Modifier.offset(x = 16.dp),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
                                )
                            }
                        }
                    }
                )

                Spacer(modifier = Modifier.height(4.dp))

                // ④ 保存样本复选框
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { saveSample = !saveSample },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both the row click and the checkbox toggle the same state. The box is scaled
                    // to 0.75 inside a 24dp slot.
                    Checkbox(
                        checked = saveSample,
                        onCheckedChange = { saveSample = it },
                        modifier = Modifier
                            .size(24.dp)
                            .scale(0.75f)
                    )
                    Text(
                        text = "提取文风后留存范文内容，方便查看",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = "说明: 是否留存内容不影响生成文章效果",
                    modifier = Modifier.padding(start = 24.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f)
                )

                // The !! is reached only inside this non-null check. Errors from either request
                // path show here.
                if (errorMessage != null) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = errorMessage!!,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val profileId = selectedProfileId
                    if (profileId == null) {
                        // With no profile selected, confirm only opens the creation dialog and
                        // sends nothing. The button itself is enabled only when content is not
                        // blank.
                        showCreateProfile = true
                    } else {
                        // This call returns immediately after launching its coroutine. The
                        // spinner, error text and the final onEssayCreated all arrive later
                        // through the callbacks passed here.
                        submitEssay(
                            profileId = profileId,
                            title = title,
                            content = content,
                            isSave = if (saveSample) 1 else 0,
                            onSubmitting = { isSubmitting = it },
                            onError = { errorMessage = it },
                            onSuccess = onEssayCreated
                        )
                    }
                },
                enabled = !isSubmitting && content.isNotBlank(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
            ) {
                // The spinner shows while isSubmitting is true, which covers both the direct
                // submit and the create-then-submit path.
                if (isSubmitting) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(6.dp))
                }
                Text("确定")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !isSubmitting,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
            ) { Text("取消") }
        },
        properties = DialogProperties(dismissOnClickOutside = false)
    )

    // ── 内嵌新增画像弹窗 ──
    if (showCreateProfile) {
        // The nested dialog is drawn after the main one, so it appears above it. Its dismissal is
        // blocked while the profile request runs.
        AlertDialog(
            onDismissRequest = { if (!isCreatingProfile) showCreateProfile = false },
            title = { Text("新增文风画像", style = MaterialTheme.typography.titleSmall) },
            text = {
                Column {
                    // An edit that would exceed 16 characters is dropped entirely rather than cut.
                    // For example, pasting 20 characters into an empty field leaves it empty.
                    OutlinedTextField(
                        value = newProfileName,
                        onValueChange = { if (it.length <= 16) newProfileName = it },
                        label = { Text("称号") },
                        singleLine = true,
                        supportingText = { Text("${newProfileName.length}/16") },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isCreatingProfile,
                        colors = dialogTextFieldColors()
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // The description uses the same drop-the-edit rule at 64 characters.
                    OutlinedTextField(
                        value = newProfileDescription,
                        onValueChange = { if (it.length <= 64) newProfileDescription = it },
                        label = { Text("描述") },
                        singleLine = false,
                        maxLines = 3,
                        supportingText = { Text("${newProfileDescription.length}/64") },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isCreatingProfile,
                        colors = dialogTextFieldColors()
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        createProfileAndEssay(
                            profileName = newProfileName,
                            profileDescription = newProfileDescription,
                            essayTitle = title,
                            essayContent = content,
                            isSave = if (saveSample) 1 else 0,
                            isCreatingProfile = { isCreatingProfile = it },
                            isSubmitting = { isSubmitting = it },
                            onProfileCreated = {
                                selectedProfileId = it.id
                                selectedProfileName = it.name
                                showCreateProfile = false
                            },
                            onError = { errorMessage = it },
                            onSuccess = { profileId ->
                                showCreateProfile = false
                                onEssayCreated(profileId)
                            }
                        )
                    },
                    enabled = !isCreatingProfile && newProfileName.isNotBlank(),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
                ) {
                    // The spinner is tied to isCreatingProfile, which stays true through both the
                    // profile request and the essay request that follows it.
                    if (isCreatingProfile) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(6.dp))
                    }
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showCreateProfile = false },
                    enabled = !isCreatingProfile,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)
                ) { Text("取消") }
            },
            properties = DialogProperties(dismissOnClickOutside = false)
        )
    }
}

// ── 提交范文逻辑（支持已有画像） ──
private fun submitEssay(
    profileId: String,
    title: String,
    content: String,
    isSave: Int,
    onSubmitting: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    onSuccess: (String) -> Unit
) {
    // The title and content are trimmed here, so the values sent can be shorter than what the
    // field showed.
    val finalTitle = title.trim()
    val finalContent = content.trim()
    // Whitespace-only content fails here before any state changes, so onSubmitting is never set
    // and the finally block below is not involved.
    if (finalContent.isBlank()) {
        onError("内容不能为空")
        return
    }
    // Profile ids are kept as Strings in the UI, but the request takes an Int. A non-numeric id
    // reports an error and sends nothing.
    val styleProfileId = profileId.toIntOrNull()
    if (styleProfileId == null) {
        onError("无效的文风ID")
        return
    }
    // The busy flag is set and the old error is cleared before the coroutine starts, so the UI
    // locks immediately.
    onSubmitting(true)
    onError(null)
    // The Main dispatcher keeps the callbacks, which write Compose state, on the main thread. Each
    // request hops to IO through withContext.
    CoroutineScope(Dispatchers.Main).launch {
        try {
            val result = withContext(Dispatchers.IO) {
                createSampleEssayForSubmitEssay(styleProfileId, finalTitle, finalContent, isSave)
            }
            when (result) {
                is NetworkResult.Success -> {
                    // This flag is set only after a successful submission.
                    SettingsManager.addEssayHintDismissed = true
                    // 失败不影响提交结果
                    try {
                        // The local save runs after the server has accepted the essay. Any
                        // exception from it is swallowed, so success is still reported.
                        withContext(Dispatchers.IO) { saveEssayAndPendingTaskForSubmitEssay(result) }
                    } catch (_: Exception) {
                    }
                    // The caller receives the profile id, not any essay data.
                    onSuccess(profileId)
                }
                is NetworkResult.ClientError -> {
                    onError(result.message)
                }
                is NetworkResult.ServerError -> {
                    // isNetworkError chooses a generic retry message. Otherwise the server's
                    // message is shown with a prefix.
                    val msg = if (result.isNetworkError) "网络异常，请稍后重试"
                    else "服务器异常: ${result.message}"
                    onError(msg)
                }
            }
        } catch (e: Exception) {
            // Any exception from the request or from the callbacks ends up here as a prefixed
            // message.
            onError("提交异常: ${e.message}")
        } finally {
            // This runs on every outcome inside the coroutine, so the dialog unlocks after
            // success, an error or an exception.
            onSubmitting(false)
        }
    }
}

// ── 新增画像 → 自动提交范文 ──
private fun createProfileAndEssay(
    profileName: String,
    profileDescription: String,
    essayTitle: String,
    essayContent: String,
    isSave: Int,
    isCreatingProfile: (Boolean) -> Unit,
    isSubmitting: (Boolean) -> Unit,
    onProfileCreated: (StyleProfile) -> Unit,
    onError: (String?) -> Unit,
    onSuccess: (String) -> Unit
) {
    // Only the name is trimmed and checked; the description is sent exactly as typed.
    val name = profileName.trim()
    if (name.isBlank()) {
        onError("名称不能为空")
        return
    }
    // Both flags are set, which locks the nested dialog and the main dialog together for the whole
    // chain.
    isCreatingProfile(true)
    isSubmitting(true)
    onError(null)

    CoroutineScope(Dispatchers.Main).launch {
        try {
            val profileResult = withContext(Dispatchers.IO) {
                createStyleProfileForCreateProfileAndEssay(name, profileDescription)
            }

            when (profileResult) {
                is NetworkResult.Success -> {
                    // The new profile's id is a String. It is validated only after the refresh and
                    // the callback below.
                    val newProfileId = profileResult.data.id

                    // The result of this refresh is ignored. A failed refresh does not stop the
                    // essay submission.
                    withContext(Dispatchers.IO) { fetchStyleProfilesForCreateProfileAndEssay() }
                    // notifyProfileChanged runs even if the refresh above failed.
                    AppRepository.notifyProfileChanged()
                    // A retry after a failed essay request then goes to this profile instead of
                    // creating another one.
                    onProfileCreated(profileResult.data)

                    // 画像创建成功，立即提交范文
                    val finalTitle = essayTitle.trim()
                    // The essay text is trimmed the same way as in submitEssay, but it is not
                    // checked for blank on this path.
                    val finalContent = essayContent.trim()
                    // If the id is not numeric, the profile already exists and is selected, but no
                    // essay is sent.
                    val sId = newProfileId.toIntOrNull()
                    if (sId == null) {
                        onError("无效的文风ID")
                        // Returning from launch still runs the finally block, so both busy flags
                        // clear.
                        return@launch
                    }
                    // The essay request mirrors submitEssay, but it targets the profile just
                    // created.
                    val essayResult = withContext(Dispatchers.IO) {
                        createSampleEssayForCreateProfileAndEssay(sId, finalTitle, finalContent, isSave)
                    }
                    when (essayResult) {
                        is NetworkResult.Success -> {
                            SettingsManager.addEssayHintDismissed = true
                            // 失败不影响提交结果
                            try {
                                withContext(Dispatchers.IO) { saveEssayAndPendingTaskForCreateProfileAndEssay(essayResult) }
                            } catch (_: Exception) {
                            }
                            // The dialog's handler hides the nested dialog and then passes this id
                            // to onEssayCreated.
                            onSuccess(newProfileId)
                        }
                        is NetworkResult.ClientError -> {
                            // By this point onProfileCreated has already closed the nested dialog,
                            // so this error shows in the main dialog with the new profile
                            // selected.
                            onError(essayResult.message)
                        }
                        is NetworkResult.ServerError -> {
                            val msg = if (essayResult.isNetworkError) "网络异常，请稍后重试"
                            else "服务器异常: ${essayResult.message}"
                            onError(msg)
                        }
                    }
                }
                is NetworkResult.ClientError -> {
                    // A failed profile request leaves the nested dialog open with its fields
                    // intact.
                    onError(profileResult.message)
                }
                is NetworkResult.ServerError -> {
                    val msg = if (profileResult.isNetworkError) "网络异常，请稍后重试"
                    else "服务器异常: ${profileResult.message}"
                    onError(msg)
                }
            }
        } catch (e: Exception) {
            onError("提交异常: ${e.message}")
        } finally {
            isCreatingProfile(false)
            isSubmitting(false)
        }
    }
}
