/*
 * Shows a feedback chat: messages cached in AppRepository appear at once, then a fetch asks for
 * messages after SettingsManager.maxFeedbackId, merges them into the cache and scrolls to the
 * newest. A regular user sends one message per press; an admin (userType -1) ticks messages to
 * select their senders, and one reply is sent to each selected user. The entry effect,
 * sendFeedback and the layout share remembered MutableState values, and both fetch paths only ever
 * raise maxFeedbackId. FeedbackBubble draws one message with its role label, side, colour and, for
 * admins, a selection checkbox.
 */
package com.ralrazo.aiwriter.ui.screens.user

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.ralrazo.aiwriter.R
import com.ralrazo.aiwriter.data.model.FeedbackMessage
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.data.network.dto.FeedbackCreateRequest
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.FeedbackPollingManager
import com.ralrazo.aiwriter.ui.theme.LocalAppColors
import com.ralrazo.aiwriter.ui.theme.dialogTextFieldColors
import com.ralrazo.aiwriter.util.SettingsManager
import com.ralrazo.aiwriter.util.TimeUtils
import com.ralrazo.aiwriter.util.ToastHelper

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Entry point of the screen; onBack is wired only to the top-bar back button, and all loading,
 * sending and selection state lives in this composable's remembered values.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedbackScreen(
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // 初始同步读缓存
    val cached = remember { AppRepository.getCachedFeedback() }
    // Starts from the cached list so the screen can show old messages while the network fetch is
    // still running.
    val messages = remember { mutableStateOf<List<FeedbackMessage>>(cached) }
    // The spinner shows only when nothing is cached; with a non-empty cache this starts false, so
    // the list is drawn at once.
    val isLoading = remember { mutableStateOf(cached.isEmpty()) }
    // Set only when a load fails and no message is available; a non-null value replaces the list
    // area with the error text.
    val errorMsg = remember { mutableStateOf<String?>(null) }
    // Computed once per entry into composition with no key, so a later change to
    // TokenManager.userType is not seen until the screen is recreated.
    val isAdmin = remember { TokenManager.userType == -1 }
    val inputText = remember { mutableStateOf("") }
    val isFocused = remember { mutableStateOf(false) }
    val isSending = remember { mutableStateOf(false) }
    // Holds sender user ids, not message ids, so ticking one message selects every message from
    // that user.
    val selectedUserIds = remember { mutableStateOf<Set<Int>>(emptySet()) }
    // Shared by the list and both scroll-to-newest paths, which scroll to index 0.
    val listState = rememberLazyListState()

    // 进入页面：先消除红点 → 从上次停止位置增量拉取 → 合并持久化
    LaunchedEffect(Unit) {
        // The red dot is cleared before the request and again after the merge below, once the
        // fetched messages are on screen.
        FeedbackPollingManager.clearRedDot()
        try {
            // Asks only for messages after the stored high-water id, so an unchanged cache needs
            // only the new tail.
            val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.getFeedback(SettingsManager.maxFeedbackId) }

            when (result) {
                is NetworkResult.Success -> {
                    // The merge and the re-read of the cache run on the IO dispatcher, and the
                    // combined list comes back for the UI.
                    val merged = withContext(Dispatchers.IO) {
                        AppRepository.mergeNewFeedback(result.data.map { it.toDomain() })
                        AppRepository.getCachedFeedback()
                    }
                    messages.value = merged
                    isLoading.value = false
                    // Advances the high-water mark and never lowers it; with merged ids 3, 7, 5
                    // and a stored 6, maxId is 7 and 7 is stored, while an empty list gives 0 and
                    // leaves it unchanged.
                    val maxId = merged.maxOfOrNull { it.id } ?: 0
                    if (maxId > SettingsManager.maxFeedbackId) SettingsManager.maxFeedbackId = maxId

                    FeedbackPollingManager.clearRedDot()

                    // Calling animateScrollToItem before the LazyColumn has laid out any items has
                    // nothing to scroll to, so the wait on totalItemsCount going above 0 comes
                    // first.
                    if (messages.value.isNotEmpty()) {
                        // 等待 LazyColumn 布局完成（totalItemsCount 从 0 变为 N）
                        snapshotFlow { listState.layoutInfo.totalItemsCount }
                            .first { it > 0 }
                        // 滚到最底部（index 0 = 最新消息，因 reverseLayout）
                        listState.animateScrollToItem(0)
                    }
                }
                is NetworkResult.ClientError -> {
                    // A failed fetch only shows an error when there is no cached message;
                    // otherwise the cached list stays visible and the failure is silent.
                    if (messages.value.isEmpty()) errorMsg.value = result.message
                    isLoading.value = false
                }
                is NetworkResult.ServerError -> {
                    if (messages.value.isEmpty()) {
                        // Network failures get a fixed message and other server failures show the
                        // server's text.
                        errorMsg.value = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
                    }
                    isLoading.value = false
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation when the screen leaves composition stops the effect instead
            // of being shown as a load error.
            throw e
        } catch (e: Exception) {
            // Any other exception is handled like a failed response: an error text only when the
            // list is empty, and the spinner is turned off.
            if (messages.value.isEmpty()) errorMsg.value = "加载失败: ${e.message}"
            isLoading.value = false
        }
    }

    // 切换选中
    fun toggleSelection(id: Int) {
        // Produces a new Set each time so the MutableState sees a changed value; for example {4}
        // toggled with 4 gives {} and toggled with 9 gives {4, 9}.
        selectedUserIds.value = if (selectedUserIds.value.contains(id)) {
            selectedUserIds.value - id
        } else {
            selectedUserIds.value + id
        }
    }

    // 发送反馈或回复
    fun sendFeedback() {
        // Trimmed text is what gets sent, so input of only spaces is rejected here as well as by
        // the button's isNotBlank check.
        val content = inputText.value.trim()
        if (content.isEmpty()) return
        // Guards against a second press arriving before recomposition has disabled the send
        // button.
        if (isSending.value) return
        // An admin reply is sent once to each selected user. For a regular user the only target
        // is null.
        val targetUserIds: List<Int?> = if (isAdmin) selectedUserIds.value.toList() else listOf(null)
        // Set before the coroutine starts and reset only in the finally block, so every exit path,
        // including early returns, re-enables sending.
        isSending.value = true
        // Runs in the screen's coroutine scope, so leaving the screen cancels an unfinished send
        // or refresh.
        scope.launch {
            try {
                // 1. 发送一次，失败即终止
                for (targetUserId in targetUserIds) {
                    when (val sendResult = RetrofitClient.safeApiCall {
                        RetrofitClient.apiService.createFeedback(
                            FeedbackCreateRequest(content, targetUserId)
                        )
                    }) {
                        is NetworkResult.Success -> {
                            // A user already replied to is deselected, so a retry does not send to them again.
                            if (targetUserId != null) selectedUserIds.value = selectedUserIds.value - targetUserId
                        }
                        is NetworkResult.ClientError -> {
                            ToastHelper.show(context, sendResult.message)
                            // Stops the whole send at the first failure; the input text and the
                            // remaining selection are kept, so with selected {2, 5}, success for 2
                            // and a failure for 5 leave {5} for the next press.
                            return@launch
                        }
                        is NetworkResult.ServerError -> {
                            // A network failure shows a fixed message; any other server failure
                            // shows the server's message text.
                            ToastHelper.show(context, if (sendResult.isNetworkError) "网络异常" else sendResult.message)
                            return@launch
                        }
                    }
                }

                // 2. 发送成功 — 更新 UI
                inputText.value = ""
                // Only the admin path changes the local list here; a regular user's new message
                // reaches the list through the refresh below.
                if (isAdmin && targetUserIds.isNotEmpty()) {
                    // After an admin reply, every cached message from those users is removed locally
                    // and the list is rebuilt from the cache.
                    for (targetUserId in targetUserIds.filterNotNull()) {
                        AppRepository.removeFeedbackByUserId(targetUserId)
                    }
                    // The list is rebuilt from the cache after the removals, so the replied users'
                    // messages disappear before any refresh result arrives.
                    messages.value = AppRepository.getCachedFeedback()
                }
                // Clears any selection left over, so the next reply starts with no target.
                selectedUserIds.value = emptySet()
                // The toast confirms the send even if the refresh below fails.
                ToastHelper.show(context, if (isAdmin) "回复已发送" else "感谢反馈，我们将尽快回复")

                // 3. 重新拉取，失败则结束
                val refreshResult = RetrofitClient.safeApiCall { RetrofitClient.apiService.getFeedback(SettingsManager.maxFeedbackId) }
                // A failed refresh ends the job quietly; the send has already succeeded and the
                // finally block still resets isSending.
                if (refreshResult !is NetworkResult.Success) return@launch

                // 4. 合并持久化
                AppRepository.mergeNewFeedback(refreshResult.data.map { it.toDomain() })
                // The merge and the re-read here run on the scope's dispatcher, not on
                // Dispatchers.IO as in the entry effect.
                messages.value = AppRepository.getCachedFeedback()
                // Clearing the error lets a screen that first showed a load error switch to the
                // list after a successful refresh.
                errorMsg.value = null

                // Same never-lower rule as on entry: the stored id only moves up to the largest id
                // now in the cache.
                val maxId = messages.value.maxOfOrNull { it.id } ?: 0
                if (maxId > SettingsManager.maxFeedbackId) {
                    SettingsManager.maxFeedbackId = maxId
                }

                // 5. 滚动到最新
                if (!isLoading.value && errorMsg.value == null && messages.value.isNotEmpty()) {
                    // Skipped while the first load is still showing the spinner; otherwise it
                    // waits for the list to have items, then scrolls to the newest one.
                    snapshotFlow { listState.layoutInfo.totalItemsCount }.first { it > 0 }
                    listState.animateScrollToItem(0)
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation does not show a send-failure toast; the finally block
                // still runs.
                throw e
            } catch (e: Exception) {
                ToastHelper.show(context, "发送失败: ${e.message}")
            } finally {
                // Runs on success, on early return, on error and on cancellation alike.
                isSending.value = false
            }
        }
    }

    val appColors = LocalAppColors.current

    // Only top and horizontal system-bar insets go to the content; the bottom edge is handled by
    // navigationBarsPadding and imePadding on the input row.
    Scaffold(
        containerColor = appColors.topBarBg,
        contentWindowInsets = WindowInsets.systemBars.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal),
        topBar = {
            Surface(color = appColors.topBarBg) {
                Column {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // The 32 by 40 dp size is smaller than the default IconButton size,
                        // keeping the title close to the arrow.
                        IconButton(
                            onClick = onBack,
                            modifier = Modifier.size(32.dp, 40.dp)
                        ) {
                            Icon(
                                imageVector = ImageVector.vectorResource(
                                    id = R.drawable.arrow_back
                                ),
                                contentDescription = "返回"
                            )
                        }
                        Text(
                            text = "意见反馈",
                            modifier = Modifier
                                .weight(1f)
                                .padding(vertical = 14.dp),
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                    HorizontalDivider(thickness = 1.dp, color = appColors.topBarDivider)
                }
            }
        },
        content = { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
            ) {
                // Chooses one body state in order: spinner, then error, then empty text, then
                // list, so a loading screen never shows an error even when both are set.
                when {
                    isLoading.value -> {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator()
                        }
                    }
                    errorMsg.value != null -> {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = errorMsg.value!!,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    // The empty text differs by role: admins are told there is no feedback, and
                    // users are invited to write.
                    messages.value.isEmpty() -> {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = if (isAdmin) "暂无反馈消息" else "欢迎提出意见",
                                style = MaterialTheme.typography.bodyLarge,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    else -> {
                        // With reverseLayout, index 0 is drawn at the bottom, and the list starts
                        // at the bottom, near the input bar.
                        LazyColumn(
                            state = listState,
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                            reverseLayout = true
                        ) {
                            // reverseLayout: index 0 在底部（最新），显示顺序 = 升序（最旧在顶部）
                            val displayList = messages.value.asReversed()
                            // Items come from messages.asReversed(), so messages [a, b, c] become
                            // [c, b, a]; c, the last element, sits at index 0 at the bottom, and
                            // the screen reads a, b, c from top to bottom. Keys are message ids,
                            // so ids in the list must be unique.
                            items(
                                displayList,
                                key = { it.id }
                            ) { item ->
                                FeedbackBubble(
                                    message = item,
                                    isAdmin = isAdmin,
                                    selected = selectedUserIds.value.contains(
                                        item.userId
                                    ),
                                    onToggle = {
                                        toggleSelection(item.userId)
                                    }
                                )
                                // Gives a 6 dp gap after each bubble.
                                Spacer(modifier = Modifier.height(6.dp))
                            }
                        }
                    }
                }

                // Shows the reply targets above the input; for selected {3, 8} the line lists "3,
                // 8", in the set's iteration order.
                if (isAdmin && selectedUserIds.value.isNotEmpty()) {
                    Surface(color = appColors.listItemSelectedBg) {
                        Text(
                            text = "正在回复用户 ID: ${selectedUserIds.value.joinToString(", ")}",
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                }

                HorizontalDivider(
                    thickness = 1.dp,
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.15f)
                )

                // navigationBarsPadding and imePadding keep the input row above the navigation bar
                // and the on-screen keyboard.
                Surface(color = appColors.bottomBarBg) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .navigationBarsPadding()
                            .padding(start = 12.dp, top = 5.dp, end = 0.dp, bottom = 5.dp)
                            .imePadding(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // An edit that would make the text longer than 128 characters is dropped
                        // whole, so pasting past the limit keeps the old text instead of cutting
                        // the paste short.
                        BasicTextField(
                            value = inputText.value,
                            onValueChange = {
                                if (it.length <= 128) inputText.value = it
                            },
                            modifier = Modifier
                                .weight(1f)
                                .padding(end = 16.dp)
                                .onFocusChanged { focusState ->
                                    isFocused.value = focusState.isFocused
                                },
                            textStyle = MaterialTheme.typography.bodyMedium.copy(
                                color = MaterialTheme.colorScheme.onSurface
                            ),
                            singleLine = false,
                            maxLines = 3,
                            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                            decorationBox = { innerTextField ->
                                OutlinedTextFieldDefaults.DecorationBox(
                                    value = inputText.value,
                                    innerTextField = innerTextField,
                                    enabled = true,
                                    singleLine = false,
                                    visualTransformation = VisualTransformation.None,
                                    interactionSource = remember { MutableInteractionSource() },
                                    isError = false,
                                    placeholder = {
                                        if (!isFocused.value && inputText.value.isEmpty()) {
                                            // Shown only when the field is unfocused and empty; an
                                            // admin with nothing selected is told to select a
                                            // message first.
                                            Text(
                                                text = if (isAdmin && selectedUserIds.value.isEmpty()) "请先勾选要回复的消息" else "一般24小时之内回复意见",
                                                style = MaterialTheme.typography.bodyMedium
                                            )
                                        }
                                    },
                                    supportingText = {
                                        Text(
                                            text = "${inputText.value.length}/128",
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                    },
                                    colors = dialogTextFieldColors().copy(
                                        focusedContainerColor = MaterialTheme.colorScheme.background,
                                        unfocusedContainerColor = MaterialTheme.colorScheme.background,
                                        disabledContainerColor = MaterialTheme.colorScheme.background
                                    ),
                                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
                                )
                            }
                        )

                        // The same three-part test drives the background, the click enable and the
                        // text colour: non-blank input, not already sending, and for admins at
                        // least one selected user.
                        Box(
                            modifier = Modifier
                                .padding(bottom = 23.dp)
                                .offset(x = (-7).dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(
                                    if (inputText.value.isBlank() || isSending.value || (isAdmin && selectedUserIds.value.isEmpty())) Color.Transparent
                                    else MaterialTheme.colorScheme.primary
                                )
                                .clickable(
                                    enabled = inputText.value.isNotBlank() && !isSending.value && (!isAdmin || selectedUserIds.value.isNotEmpty())
                                ) {
                                    // sendFeedback checks again for empty input and a send in
                                    // progress, since this click can run before recomposition
                                    // updates the enabled state.
                                    sendFeedback()
                                }
                                .padding(horizontal = 13.dp, vertical = 3.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = if (isSending.value) "发送中..." else "发送",
                                style = MaterialTheme.typography.labelLarge,
                                color = if (inputText.value.isBlank() || isSending.value || (isAdmin && selectedUserIds.value.isEmpty())) Color(0xFF666666)
                                else MaterialTheme.colorScheme.onPrimary
                            )
                        }
                    }
                }
            }
        }
    )
}

/**
 * Only called for messages a non-admin sent, as seen by an admin; any code other than 0 to 3 gets
 * the unknown label.
 */
private fun userTypeLabel(userType: Int): String = when (userType) {
    0 -> "临时用户"
    1 -> "包月用户"
    2 -> "连续包月用户"
    3 -> "包年用户"
    else -> "未知"
}

/**
 * Draws one message; selected and onToggle matter only for admins, because the checkbox is shown
 * only for them.
 */
@Composable
private fun FeedbackBubble(
    message: FeedbackMessage,
    isAdmin: Boolean,
    selected: Boolean,
    onToggle: () -> Unit
) {
    // userType -1 marks a service reply, the same value that makes the current user an admin at
    // the top of the screen.
    val isService = message.userType == -1
    val roleText: String
    val isSelf: Boolean
    if (isService) {
        roleText = "客服回复"
        isSelf = false
    } else {
        // Every non-service message counts as the viewer's own for a regular user and as another
        // user's message for an admin, which decides the label, the side and the colour.
        isSelf = !isAdmin
        roleText = if (isSelf) "我"
            else "用户 ${message.userId}（${userTypeLabel(message.userType)}）"
    }

    val appColors = LocalAppColors.current
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (isSelf) Alignment.End else Alignment.Start
    ) {
        Text(
            text = roleText,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
        )
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Service replies get no checkbox because only user ids are reply targets, and the
            // checkbox's own new value is ignored in favour of toggling the shared selection.
            if (isAdmin && !isService) {
                Checkbox(
                    checked = selected,
                    onCheckedChange = { onToggle() },
                    modifier = Modifier.size(24.dp)
                )
                Spacer(modifier = Modifier.width(4.dp))
            }

            // The small 4 dp corner sits at the bottom on the sender's side: bottom-right for the
            // viewer's own messages, bottom-left for the rest.
            val bubbleShape = RoundedCornerShape(
                topStart = 12.dp,
                topEnd = 12.dp,
                bottomStart = if (isSelf) 12.dp else 4.dp,
                bottomEnd = if (isSelf) 4.dp else 12.dp
            )

            // Width is capped at 280 dp so long text wraps instead of reaching across the screen;
            // the colour separates service replies, own messages and other users' messages.
            Surface(
                modifier = Modifier.widthIn(max = 280.dp),
                shape = bubbleShape,
                color = when {
                    isService -> appColors.systemReplyBg
                    isSelf -> MaterialTheme.colorScheme.background
                    else -> appColors.topBarBg
                }
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    Text(
                        text = message.content,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // The timestamp is aligned to the bubble's end, whichever side the bubble sits
                    // on.
                    Text(
                        text = TimeUtils.formatSmartTime(message.ctime),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                        modifier = Modifier.align(Alignment.End)
                    )
                }
            }
        }
    }
}
