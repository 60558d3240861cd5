/*
 * Hosts the app's navigation graph: a home route that shows three pager tabs behind a bottom bar,
 * plus detail, list and settings routes. AppNavigation keeps the tab selection and signal counters
 * as remembered state. It restarts LaunchedEffects when AppRepository ticks, share data or
 * notification flows change, and hands that state to helper functions and two shared view models.
 * Red-dot flags come in through callbacks on the polling managers, which DisposableEffects
 * register and release. The article-detail route also times how long the page stays resumed and
 * passes that to settleArticleDwell.
 */
package com.ralrazo.aiwriter.ui.navigation

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralrazo.aiwriter.ui.screens.generatedarticle.GeneratedArticleListScreen
import com.ralrazo.aiwriter.ui.screens.generatedarticle.markArticleAsTouched
import com.ralrazo.aiwriter.ui.screens.recent.RecentGeneratedScreen
import com.ralrazo.aiwriter.ui.screens.recent.RecentGeneratedViewModel
import com.ralrazo.aiwriter.ui.screens.sampleessay.SampleEssayListScreen
import com.ralrazo.aiwriter.ui.screens.styleprofile.StyleProfileListScreen
import com.ralrazo.aiwriter.ui.screens.styleprofile.StyleProfileViewModel
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.data.repository.FeedbackPollingManager
import com.ralrazo.aiwriter.data.repository.RecentlyBrowsedRepository
import com.ralrazo.aiwriter.data.repository.SystemNoticePollingManager
import com.ralrazo.aiwriter.data.repository.TaskPollingManager
import com.ralrazo.aiwriter.ui.screens.user.AboutScreen
import com.ralrazo.aiwriter.ui.screens.user.AccountSettingsScreen
import com.ralrazo.aiwriter.ui.screens.user.FeedbackScreen
import com.ralrazo.aiwriter.ui.screens.user.OrderListScreen
import com.ralrazo.aiwriter.ui.screens.user.ProfileScreen
import com.ralrazo.aiwriter.ui.screens.user.SettingsScreen
import com.ralrazo.aiwriter.ui.screens.user.SystemNoticeScreen
import com.ralrazo.aiwriter.ui.screens.user.UpgradeMembershipScreen
import com.ralrazo.aiwriter.util.NotificationHelper
import com.ralrazo.aiwriter.util.SettingsManager
import com.ralrazo.aiwriter.ShareDataHolder
import com.ralrazo.aiwriter.data.network.TokenManager
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.ralrazo.aiwriter.ui.screens.articledetail.ArticleDetailScreen
import com.ralrazo.aiwriter.ui.screens.receive.ReceiveEssayDialog
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * 应用主导航：底部 Tab（范文库 / 工作台 / 我）与各页面路由。
 */
@Composable
fun AppNavigation() {
    val navController = rememberNavController()
    // Tab 1 is the start tab only when defaultTabRecent is exactly 1; any other value starts on
    // tab 0. Because the value is remembered, a later setting change takes effect only on a fresh
    // composition.
    val selectedTabIndex = remember { mutableIntStateOf(if (SettingsManager.defaultTabRecent == 1) 1 else 0) }
    // Counter bumped by tapping the already selected tab. As an effect key below, every bump
    // reruns the scroll helpers.
    val sameTabClickSignal = remember { mutableStateOf(0) }
    // Starts at 0 like the signal and is handed only to the two same-tab scroll helpers.
    val lastConsumedTabSignal = remember { mutableIntStateOf(0) }
    // Seeded with the start tab, so the first tabSwitchReload call sees equal current and previous
    // values.
    val previousTabIndex = remember { mutableIntStateOf(selectedTabIndex.intValue) }
    // Seeded with the current submit count, so the first generationCountRefresh call gets the same
    // value twice.
    val lastGenCount = remember { mutableIntStateOf(AppRepository.generationSubmitCount) }
    // Obtained here rather than inside the pager, so tab 0 and the effects below share one
    // instance.
    val styleVm: StyleProfileViewModel = viewModel()
    // Activity-scoped: the same instance ArticleDetailDialogs uses.
    val recentVm: RecentGeneratedViewModel = viewModel()
    val scope = rememberCoroutineScope()
    // A new signal value cancels any run still in progress and starts both helpers again, the
    // style helper first.
    LaunchedEffect(sameTabClickSignal.value) {
        styleSameTabScroll(styleVm, sameTabClickSignal, lastConsumedTabSignal, selectedTabIndex)
        recentSameTabScroll(recentVm, sameTabClickSignal, lastConsumedTabSignal, selectedTabIndex)
    }
    LaunchedEffect(AppRepository.profileChangeTick) {
        profileTickRefresh(AppRepository.profileChangeTick, styleVm)
    }
    LaunchedEffect(selectedTabIndex.intValue) { tabSwitchReload(recentVm, selectedTabIndex, previousTabIndex) }
    LaunchedEffect(AppRepository.generationSubmitCount) {
        generationCountRefresh(AppRepository.generationSubmitCount, recentVm, lastGenCount, selectedTabIndex)
    }
    LaunchedEffect(AppRepository.taskCompletionTick) { taskTickReload(AppRepository.taskCompletionTick, recentVm) }
    // The tick is read fresh for each call. syncUserSwitch gets recentVm before userSwitchReset
    // gets styleVm.
    LaunchedEffect(AppRepository.getUserSwitchTick()) {
        syncUserSwitch(AppRepository.getUserSwitchTick(), recentVm)
        userSwitchReset(AppRepository.getUserSwitchTick(), styleVm)
    }

    // 外部分享带入的内容：回到工作台并打开导入弹窗
    LaunchedEffect(ShareDataHolder.pendingUrl, ShareDataHolder.pendingImportContent) {
        // returnToWorkbench receives the two values before they are read and cleared below.
        returnToWorkbench(ShareDataHolder.pendingUrl, ShareDataHolder.pendingImportContent, navController, selectedTabIndex)
        val url = ShareDataHolder.pendingUrl
        val content = ShareDataHolder.pendingImportContent
        // A URL wins: if both url and content are set, only the URL import opens, and the content
        // is dropped by the clearing below.
        if (url != null) {
            recentVm.showSharedUrlImport(url)
        } else if (content != null) {
            // A missing title becomes an empty string and a missing source becomes text.
            recentVm.showSharedContentImport(
                ShareDataHolder.pendingImportTitle ?: "",
                content,
                ShareDataHolder.pendingImportEmbeddedUrl,
                ShareDataHolder.pendingImportSource ?: "text",
            )
        }
        // When a share was pending, setting the two key fields to null restarts this effect once
        // more; that run finds nothing to show and only clears again. pendingTitle and
        // pendingContent are left for the detail route.
        ShareDataHolder.pendingUrl = null
        ShareDataHolder.pendingImportTitle = null
        ShareDataHolder.pendingImportContent = null
        ShareDataHolder.pendingImportSource = null
        ShareDataHolder.pendingImportEmbeddedUrl = null
    }

    // 通知点击：打开文章详情 / 范文列表 / 工作台 Tab（各消费一次）；打开文章即视为已查看（同列表点击）
    LaunchedEffect(Unit) {
        // Null emissions are skipped. The Unit key keeps this collector running for as long as
        // AppNavigation is composed.
        NotificationHelper.pendingArticleId.collect { id ->
            if (id != null) {
                // Navigation happens before the id is consumed. The article is marked touched in
                // both the workbench view model and the list-level function before the touched id
                // is consumed.
                navController.navigate(Routes.articleDetail(id))
                NotificationHelper.consumeArticleId()
                recentVm.markArticleAsTouched(id)
                markArticleAsTouched(id)
                NotificationHelper.consumeTouchedArticleId()
            }
        }
    }
    LaunchedEffect(Unit) {
        NotificationHelper.pendingEssayId.collect { id ->
            if (id != null) {
                // When the essay or its profileId is not found nothing opens, but the id is still
                // consumed.
                AppRepository.getSampleEssayById(id)?.profileId?.let { navigateToSampleEssays(navController, it) }
                NotificationHelper.consumeEssayId()
            }
        }
    }
    LaunchedEffect(Unit) {
        NotificationHelper.navigateToRecent.collect { go ->
            if (go) {
                // Pops back to the home route, keeping it, then selects the workbench tab;
                // HomeTabs then scrolls the pager to it.
                navController.popBackStack(Routes.STYLE_PROFILES, inclusive = false)
                selectedTabIndex.intValue = BottomNavItem.RECENT_GENERATED.ordinal
                NotificationHelper.consumeNavigateToRecent()
            }
        }
    }

    // 公告与反馈查新：进入前台时各查一次
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner) {
        // The block runs each time the lifecycle reaches RESUMED and is cancelled when it drops
        // below. So every return to the foreground polls notices, then feedback, once; logged-out
        // users skip both.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            if (TokenManager.isLoggedIn()) {
                SystemNoticePollingManager.pollOnce()
                FeedbackPollingManager.pollOnce()
            }
        }
    }

    // 红点：工作台（任务完成）与 我（公告 / 反馈回复）
    var taskDot by remember { mutableStateOf(TaskPollingManager.hasNewGeneration) }
    // All three dots read their start values once; later changes arrive only through the callbacks
    // set below.
    var noticeDot by remember { mutableStateOf(SystemNoticePollingManager.hasNewNotice) }
    var feedbackDot by remember { mutableStateOf(FeedbackPollingManager.hasNewFeedback) }
    // The callback writes Compose state, so a dot change recomposes the bar. The object
    // RedDotListenerDisposer returns is the effect's dispose result, run when AppNavigation leaves
    // composition.
    DisposableEffect(Unit) {
        TaskPollingManager.onRedDotChanged = { taskDot = it }
        RedDotListenerDisposer()
    }
    DisposableEffect(Unit) {
        SystemNoticePollingManager.onNewNoticeChanged = { noticeDot = it }
        NewNoticeListenerDisposer()
    }
    DisposableEffect(Unit) {
        FeedbackPollingManager.onNewFeedbackChanged = { feedbackDot = it }
        NewFeedbackListenerDisposer()
    }

    // All three tabs live under this start route, so popping back to it shows the tab pager again.
    NavHost(navController = navController, startDestination = Routes.STYLE_PROFILES) {
        composable(Routes.STYLE_PROFILES) {
            HomeTabs(navController, selectedTabIndex, sameTabClickSignal, taskDot, noticeDot, feedbackDot, styleVm, recentVm)
        }
        composable(Routes.ARTICLE_DETAIL) { entry ->
            val articleId = entry.arguments?.getString("articleId") ?: ""
            // 停留时长：ON_RESUME 记下时刻，离开（暂停或销毁）时结算
            DisposableEffect(entry, articleId) {
                // Mutable box shared by the observer and ArticleDwellDisposable; null means no
                // dwell interval is open.
                val resumedAt = Ref.ObjectRef<Long?>()
                val observer = LifecycleEventObserver { _, event ->
                    when (event) {
                        // Each resume starts a new interval, so time spent paused is not counted.
                        // Example: resume at 0 and pause at 4 000 gives 4 000 ms; a later resume
                        // at 10 000 and pause at 11 000 gives a separate 1 000 ms.
                        Lifecycle.Event.ON_RESUME -> resumedAt.element = System.currentTimeMillis()
                        Lifecycle.Event.ON_PAUSE -> settleArticleDwell(resumedAt, articleId)
                        else -> Unit
                    }
                }
                // addObserver replays events up to the current state, so an entry that is already
                // resumed still delivers ON_RESUME at once.
                entry.lifecycle.addObserver(observer)
                // Returned as the dispose result. The effect is keyed on entry and articleId, so a
                // new id tears it down and starts over.
                ArticleDwellDisposable(entry, observer, resumedAt, articleId)
            }
            // viewModel() here is scoped to the back-stack entry, so each opened article gets its
            // own ArticleDetailViewModel.
            ArticleDetailScreen(
                articleId = articleId,
                vm = viewModel(),
                onBack = { navController.popBackStack() },
                onNavigateToSettings = { navController.navigate(Routes.SETTINGS) },
                onNavigateToSampleEssays = { profileId -> scope.launch { navigateToSampleEssays(navController, profileId) } },
            )
            // 「导入范文库」：文章详情把标题和正文放进 ShareDataHolder
            val receiveTitle = ShareDataHolder.pendingTitle
            val receiveContent = ShareDataHolder.pendingContent
            // The holder fields are Compose state, so setting either one recomposes this route and
            // opens the dialog; a missing half is shown as an empty string.
            if (receiveTitle != null || receiveContent != null) {
                // Nulling both fields makes the condition false, which removes the dialog on the
                // next recomposition.
                val clear = {
                    ShareDataHolder.pendingTitle = null
                    ShareDataHolder.pendingContent = null
                }
                ReceiveEssayDialog(
                    initialTitle = receiveTitle ?: "",
                    initialContent = receiveContent ?: "",
                    onDismiss = clear,
                    onEssayCreated = { profileId ->
                        clear()
                        scope.launch { navigateToSampleEssays(navController, profileId) }
                    },
                )
            }
        }
        composable(Routes.SAMPLE_ESSAYS) { entry ->
            val profileId = entry.arguments?.getString("profileId") ?: ""
            SampleEssayListScreen(
                profileId = profileId,
                viewModel = viewModel(),
                onBack = { navController.popBackStack() },
                onNavigateToArticles = { navController.navigate(Routes.generatedArticles(profileId)) },
                onNavigateToArticlesByEssay = { navController.navigate(Routes.generatedArticlesByEssay(profileId, it)) },
                onUpgradeMembership = { navController.navigate(Routes.UPGRADE_MEMBERSHIP) }
            )
        }
        composable(Routes.GENERATED_ARTICLES) { entry ->
            GeneratedArticleListScreen(
                profileId = entry.arguments?.getString("profileId") ?: "",
                viewModel = viewModel(),
                onBack = { navController.popBackStack() },
                onArticleClick = { navController.navigate(Routes.articleDetail(it)) }
            )
        }
        // Same screen as above, plus an essayId that stays null when the argument is absent.
        composable(Routes.GENERATED_ARTICLES_BY_ESSAY) { entry ->
            GeneratedArticleListScreen(
                profileId = entry.arguments?.getString("profileId") ?: "",
                essayId = entry.arguments?.getString("essayId"),
                viewModel = viewModel(),
                onBack = { navController.popBackStack() },
                onArticleClick = { navController.navigate(Routes.articleDetail(it)) }
            )
        }
        composable(Routes.ACCOUNT_SETTINGS) { AccountSettingsScreen(onBack = { navController.popBackStack() }) }
        composable(Routes.MEMBER_ORDERS) { OrderListScreen(onBack = { navController.popBackStack() }) }
        composable(Routes.UPGRADE_MEMBERSHIP) { UpgradeMembershipScreen(onBack = { navController.popBackStack() }) }
        composable(Routes.FEEDBACK) { FeedbackScreen(onBack = { navController.popBackStack() }) }
        composable(Routes.SYSTEM_NOTICE) { SystemNoticeScreen(onBack = { navController.popBackStack() }) }
        composable(Routes.SETTINGS) { SettingsScreen(onBack = { navController.popBackStack() }) }
        composable(Routes.ABOUT) { AboutScreen(onBack = { navController.popBackStack() }) }
    }
}

/** 主界面：三个 Tab 页与底部导航栏。 */
@Composable
private fun HomeTabs(
    navController: NavHostController,
    selectedTabIndex: MutableIntState,
    sameTabClickSignal: MutableState<Int>,
    taskDot: Boolean,
    noticeDot: Boolean,
    feedbackDot: Boolean,
    styleVm: StyleProfileViewModel,
    recentVm: RecentGeneratedViewModel,
) {
    // The page count follows the number of BottomNavItem entries, so page index, bar index and
    // enum ordinal line up.
    val pagerState = rememberPagerState(initialPage = selectedTabIndex.intValue) { BottomNavItem.entries.size }
    // Selection to pager: the pager jumps without animation, and only when the two differ, so a
    // page change that already updated the selection causes no extra scroll.
    LaunchedEffect(selectedTabIndex.intValue) {
        if (pagerState.currentPage != selectedTabIndex.intValue) pagerState.scrollToPage(selectedTabIndex.intValue)
    }
    // Pager to selection: each change of current page or scroll-in-progress flag is sent as a pair
    // to TabSelectionCollector along with selectedTabIndex.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.currentPage to pagerState.isScrollInProgress }
            .collect(TabSelectionCollector<Pair<Int, Boolean>>(selectedTabIndex))
    }
    Scaffold(
        bottomBar = {
            NavigationBar {
                BottomNavItem.entries.forEachIndexed { index, item ->
                    val selected = selectedTabIndex.intValue == index
                    NavigationBarItem(
                        selected = selected,
                        onClick = {
                            // 再次点击当前 Tab：发出滚顶信号
                            if (selected) sameTabClickSignal.value++ else selectedTabIndex.intValue = index
                        },
                        icon = {
                            Box {
                                TabIcon(item, selected)
                                // Tab 0 never shows a dot. Example: with taskDot false and
                                // feedbackDot true, only tab 2 gets a dot.
                                val dot = (index == 1 && taskDot) || (index == 2 && (noticeDot || feedbackDot))
                                if (dot) {
                                    // An 8 dp red circle in the top-right corner of the icon box.
                                    Box(
                                        Modifier.align(Alignment.TopEnd).size(8.dp)
                                            .background(Color.Red, CircleShape)
                                    )
                                }
                            }
                        },
                        label = { Text(item.label) },
                    )
                }
            }
        }
    ) { innerPadding ->
        HorizontalPager(state = pagerState, modifier = Modifier.padding(innerPadding).fillMaxSize()) { page ->
            when (page) {
                // TAB 0
                0 -> StyleProfileListScreen(
                    styleVm,
                    onProfileClick = { navController.navigate(Routes.sampleEssays(it)) },
                    onViewGeneratedArticles = { navController.navigate(Routes.generatedArticles(it)) }
                )
                // TAB 1
                1 -> RecentGeneratedScreen(
                    viewModel = recentVm,
                    onArticleClick = { navController.navigate(Routes.articleDetail(it)) },
                    onUpgradeMembership = { navController.navigate(Routes.UPGRADE_MEMBERSHIP) },
                )
                // TAB 2
                else -> ProfileScreen(noticeDot, feedbackDot) { navController.navigate(it) }
            }
        }
    }
}

/** Tab 图标：矢量图标或 drawable 资源（0 / null 表示该状态未设置）。 */
@Composable
private fun TabIcon(item: BottomNavItem, selected: Boolean) {
    // A vector icon takes precedence; the drawable is used only when the vector for this state is
    // null.
    val vector = if (selected) item.selectedIcon else item.unselectedIcon
    val res = if (selected) item.selectedDrawableRes else item.unselectedDrawableRes
    val modifier = Modifier.size(24.dp).scale(item.iconScale).offset(y = item.iconOffsetY)
    when {
        vector != null -> Icon(vector, contentDescription = item.label, modifier = modifier)
        // With a null vector and resource 0, nothing is drawn for that state.
        res != 0 -> Image(painterResource(res), contentDescription = item.label, modifier = modifier)
    }
}

/**
 * 结算一次文章详情停留：从 resumedAt 记录的时刻到现在，满 3 秒即记入「最近浏览」。
 * resumedAt 由详情页的生命周期观察者在 ON_RESUME 时写入。
 */
internal fun settleArticleDwell(resumedAt: Ref.ObjectRef<*>, articleId: String) {
    // With no recorded resume there is no interval to settle.
    val start = resumedAt.element as? Long ?: return
    @Suppress("UNCHECKED_CAST")
    (resumedAt as Ref.ObjectRef<Long?>).element = null
    // The elapsed milliseconds go to qualifies. Example: resumed at 1 000 and settled at 6 500
    // passes 5 500.
    if (!RecentlyBrowsedRepository.qualifies(System.currentTimeMillis() - start)) return
    // Nothing is recorded when AppRepository cannot find the article.
    val article = AppRepository.getGeneratedArticleById(articleId) ?: return
    RecentlyBrowsedRepository.recordBrowse(articleId, article.generateArticleStyleId, article.title)
}
