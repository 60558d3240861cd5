package com.ralrazo.aiwriter.ui.screens.user

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralrazo.aiwriter.data.model.Notice
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.SystemNoticePollingManager
import com.ralrazo.aiwriter.ui.components.ChevronBackIcon
import com.ralrazo.aiwriter.ui.theme.dialogTextFieldColors
import com.ralrazo.aiwriter.util.SettingsManager
import com.ralrazo.aiwriter.util.TimeUtils
import kotlinx.coroutines.launch

/**
 * 系统消息：缓存优先展示，进入时增量拉取并合并；点击查看详情并标记已读；管理员可发布消息。
 */
@Composable
fun SystemNoticeScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val cached = remember { AppRepository.getCachedNotices() }
    val notices = remember { mutableStateOf(cached) }
    val isLoading = remember { mutableStateOf(cached.isEmpty()) }
    val readIdsOnInit = remember { AppRepository.getReadNoticeIds() }
    val clickedReadIds = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val detailNotice = remember { mutableStateOf<Notice?>(null) }
    val isAdmin = remember { TokenManager.userType == -1 }
    var showCreate by remember { mutableStateOf(false) }
    var loadTick by remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()

    // 进入时加载；发布成功后再加载一次
    LaunchedEffect(loadTick) {
        SystemNoticePollingManager.clearRedDot()
        val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.getNotices(SettingsManager.maxNoticeId) }
        if (result is NetworkResult.Success) {
            AppRepository.mergeNewNotices(result.data.map { it.toDomain() })
            notices.value = AppRepository.getCachedNotices()
            val maxId = notices.value.maxOfOrNull { it.id } ?: 0
            if (maxId > SettingsManager.maxNoticeId) SettingsManager.maxNoticeId = maxId
            if (maxId > SettingsManager.maxSeenNoticeId) SettingsManager.maxSeenNoticeId = maxId
            // The list must be shown first: scrolling waits for its first layout.
            isLoading.value = false
            scrollNoticesToTop(listState, notices)
        }
        isLoading.value = false
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, modifier = Modifier.size(32.dp, 40.dp)) { ChevronBackIcon() }
            Text(
                "系统消息",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f).padding(vertical = 14.dp)
            )
            if (isAdmin) {
                TextButton(onClick = { showCreate = true }) { Text("发布") }
            }
        }
        HorizontalDivider()
        when {
            isLoading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            notices.value.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("暂无消息", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> {
                val items = notices.value
                val itemContent = SystemNoticeItemContent(items, readIdsOnInit, scope, clickedReadIds, notices, detailNotice)
                LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                    items(items.size, key = { items[it].id }) { index -> itemContent(this, index) }
                }
            }
        }
    }

    detailNotice.value?.let { notice ->
        AlertDialog(
            onDismissRequest = { detailNotice.value = null },
            title = { Text(notice.title) },
            text = { Text(notice.content) },
            confirmButton = { TextButton(onClick = { detailNotice.value = null }) { Text("确定") } }
        )
    }

    if (showCreate) {
        val title = remember { mutableStateOf("") }
        val content = remember { mutableStateOf("") }
        val targetUser = remember { mutableIntStateOf(0) }
        var expireTime by remember { mutableStateOf("") }
        val isCreating = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { if (!isCreating.value) showCreate = false },
            title = { Text("发布消息") },
            text = {
                Column {
                    OutlinedTextField(value = title.value, onValueChange = { title.value = it }, label = { Text("标题") }, singleLine = true, colors = dialogTextFieldColors())
                    OutlinedTextField(value = content.value, onValueChange = { content.value = it }, label = { Text("内容") }, colors = dialogTextFieldColors())
                    OutlinedTextField(
                        value = targetUser.intValue.toString(),
                        onValueChange = { targetUser.intValue = it.toIntOrNull() ?: 0 },
                        label = { Text("目标用户ID（0=全部）") },
                        singleLine = true,
                        colors = dialogTextFieldColors()
                    )
                    OutlinedTextField(
                        value = expireTime,
                        onValueChange = { expireTime = it },
                        label = { Text("过期时间 yyyy-MM-dd HH:mm:ss") },
                        singleLine = true,
                        colors = dialogTextFieldColors()
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !isCreating.value && title.value.isNotBlank() && content.value.isNotBlank(),
                    onClick = {
                        isCreating.value = true
                        scope.launch {
                            createNotice(expireTime.trim().ifBlank { null }, context, { showCreate = false; loadTick++ }, title, content, targetUser, isCreating)
                        }
                    }
                ) { Text("发布") }
            },
            dismissButton = { TextButton(onClick = { showCreate = false }) { Text("取消") } }
        )
    }
}

/**
 * 一条消息：未读时标题加粗并带圆点。
 */
@Composable
internal fun NoticeItem(notice: Notice, isRead: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Text(
            text = if (isRead) notice.title else "● ${notice.title}",
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = if (isRead) FontWeight.Normal else FontWeight.SemiBold
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = TimeUtils.formatDateTime(notice.publishTime),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
