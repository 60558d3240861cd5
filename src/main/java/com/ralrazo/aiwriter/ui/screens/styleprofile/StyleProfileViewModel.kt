/*
 * Holds the Compose-observable state for a style-profile list screen and runs its network work
 * through AppRepository. Loading, pull-to-refresh, creating, editing, recoloring and deleting each
 * launch in viewModelScope, set their own busy flag, and then either replace profiles or turn a
 * NetworkResult failure into errorMessage. Scroll requests reach the UI as changing counters:
 * scrollToTopTrigger paired with the one-shot pendingScrollToTop, and restoreScrollTrigger paired
 * with the saved index and offset. fetchFromNetwork and pullToRefresh share fetchJob, so only the
 * newest list fetch survives. onUserSwitched resets every field and then fetches again.
 */
package com.ralrazo.aiwriter.ui.screens.styleprofile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ralrazo.aiwriter.data.model.StyleProfile
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.TokenManager
import com.ralrazo.aiwriter.data.repository.AppRepository
import com.ralrazo.aiwriter.util.ProfileColorState
import com.ralrazo.aiwriter.util.SettingsManager
import com.ralrazo.aiwriter.util.toProfileColorHex

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class StyleProfileViewModel : ViewModel() {

    var profiles by mutableStateOf<List<StyleProfile>>(emptyList())
        private set

    /**
     * Starts true because init fetches at once. It is set back to false when fetchFromNetwork or
     * pullToRefresh completes, and set to true again only by onUserSwitched.
     */
    var isLoading by mutableStateOf(true)
        private set

    var errorMessage by mutableStateOf<String?>(null)
        private set

    var isRefreshing by mutableStateOf(false)
        private set

    /**
     * This is a counter rather than a flag, so repeated requests give observers a new value each
     * time. It is raised by scrollToTop, a successful pull or a successful create, and reset to 0
     * by triggerRestoreScroll and onUserSwitched.
     */
    var scrollToTopTrigger by mutableStateOf(0)
        private set

    /**
     * addProfile waits this long after clearing isCreating and before it requests the scroll to
     * top.
     */
    private val dialogCloseSettleMs = 48L

    var pendingScrollToTop by mutableStateOf(false)
        private set

    /**
     * Returns the pending request and clears it, so each request is acted on once. A second call
     * returns false until scrollToTop, pullToRefresh or addProfile sets the flag again.
     */
    fun consumeScrollToTop(): Boolean {
        val was = pendingScrollToTop
        pendingScrollToTop = false
        return was
    }

    fun scrollToTop() {
        scrollToTopTrigger++
        pendingScrollToTop = true
    }

    var savedScrollIndex by mutableStateOf(0)
        private set
    var savedScrollOffset by mutableStateOf(0)
        private set
    var restoreScrollTrigger by mutableStateOf(0)
        private set

    fun saveScrollPosition(index: Int, offset: Int) {
        savedScrollIndex = index
        savedScrollOffset = offset
        // Bumping the counter gives observers a change even when the index and offset equal the
        // previous ones.
        restoreScrollTrigger++
    }

    /** 返回时不应触发回顶 */
    fun triggerRestoreScroll() {
        // Only the scroll-to-top signals are cleared here; the saved position and
        // restoreScrollTrigger are left as they are.
        scrollToTopTrigger = 0
        pendingScrollToTop = false
    }

    var lastClickedProfileId by mutableStateOf<String?>(null)
        private set

    var focusedId by mutableStateOf<String?>(null)

    var isCreating by mutableStateOf(false)
        private set

    var isDeleting by mutableStateOf(false)
        private set

    var showDeleteDialog by mutableStateOf(false)
        private set
    var profileToDelete by mutableStateOf<StyleProfile?>(null)
        private set

    var isUpdating by mutableStateOf(false)
        private set

    var isUpdatingColor by mutableStateOf(false)
        private set

    var showEditDialog by mutableStateOf(false)
        private set
    var profileToEdit by mutableStateOf<StyleProfile?>(null)
        private set

    /**
     * Ticks at or below this value are ignored. For example, after tick 3 is handled, a repeated 3
     * or a late 2 does nothing.
     */
    private var lastHandledUserTick = 0
    private var fetchJob: Job? = null

    init {
        fetchFromNetwork()
    }

    fun markProfileClicked(profileId: String) {
        lastClickedProfileId = profileId
    }

    fun clearHighlight() {
        lastClickedProfileId = null
    }

    fun clearFocusedId() {
        focusedId = null
    }

    // ── 删除 ──

    fun requestDelete(profile: StyleProfile) {
        profileToDelete = profile
        showDeleteDialog = true
    }

    fun confirmDelete() {
        // Both the selected profile and the isDeleting guard are needed before a request goes out.
        // Unlike an edit, the dialog closes on failure as well as on success.
        val profile = profileToDelete ?: return
        if (isDeleting) return
        viewModelScope.launch {
            isDeleting = true
            errorMessage = null
            when (val result = AppRepository.deleteStyleProfileFromNetwork(profile.id)) {
                is NetworkResult.Success -> {
                    // After a successful delete, the stored color for that id is cleared, and the
                    // list is re-read from the repository rather than fetched again.
                    ProfileColorState.clear(profile.id)
                    profiles = AppRepository.getStyleProfiles()
                    dismissDeleteDialog()
                }
                is NetworkResult.ClientError -> { errorMessage = result.message; dismissDeleteDialog() }
                is NetworkResult.ServerError -> {
                    // Network failures get a fixed retry message; other server errors show the
                    // server's message after a prefix.
                    errorMessage = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
                    dismissDeleteDialog()
                }
            }
            isDeleting = false
        }
    }

    fun dismissDeleteDialog() {
        showDeleteDialog = false
        profileToDelete = null
    }

    // ── 编辑 ──

    fun requestEdit(profile: StyleProfile) {
        profileToEdit = profile
        showEditDialog = true
    }

    fun confirmEdit(name: String, description: String, isSample: Int) {
        val profile = profileToEdit ?: return
        // Blank names are ignored, and the name and description are sent trimmed. On failure the
        // edit dialog stays open, showing the error.
        if (name.isBlank() || isUpdating) return
        viewModelScope.launch {
            isUpdating = true
            errorMessage = null
            // When the profile has no stored color, one is derived from avatarColor(name, id)
            // before the update, so it can be saved afterwards.
            val pendingColorHex = profile.color.ifBlank {
                avatarColor(profile.name, profile.id).toProfileColorHex()
            }
            // isSample is sent only when TokenManager.userType is -1; otherwise null is passed.
            val sampleArg = if (TokenManager.userType == -1) isSample else null

            val previousColor = profile.color
            // The id must parse as an Int. A non-numeric id ends the coroutine without sending a
            // request.
            when (val result = AppRepository.updateStyleProfileToNetwork(
                id = profile.id.toIntOrNull() ?: return@launch,
                name = name.trim(),
                description = description.trim(),
                isSample = sampleArg
            )) {
                is NetworkResult.Success -> {
                    profiles = AppRepository.getStyleProfiles()
                    dismissEditDialog()
                    // The derived color is saved only for a profile that had none. It is sent in
                    // its own coroutine after the dialog closes, and its result is not checked.
                    if (previousColor.isBlank()) {
                        viewModelScope.launch {
                            AppRepository.updateStyleProfileColorToNetwork(profile.id, pendingColorHex)
                        }
                    }
                }
                is NetworkResult.ClientError -> { errorMessage = result.message }
                is NetworkResult.ServerError -> {
                    errorMessage = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
                }
            }
            isUpdating = false
        }
    }

    fun dismissEditDialog() {
        showEditDialog = false
        profileToEdit = null
    }


    /**
     * Only one color change can be started at a time. On success the list is re-read from the
     * repository, not fetched over the network.
     */
    fun updateProfileColor(profile: StyleProfile, color: Color) {
        if (isUpdatingColor) return
        viewModelScope.launch {
            isUpdatingColor = true
            errorMessage = null
            when (val result = AppRepository.updateStyleProfileColorToNetwork(profile.id, color.toProfileColorHex())) {
                is NetworkResult.Success -> {
                    profiles = AppRepository.getStyleProfiles()
                }
                is NetworkResult.ClientError -> {
                    errorMessage = result.message
                }
                is NetworkResult.ServerError -> {
                    errorMessage = if (result.isNetworkError) "网络异常，请稍后重试"
                    else "服务器异常: ${result.message}"
                }
            }
            isUpdatingColor = false
        }
    }

    fun fetchFromNetwork() {
        // Only the latest fetch may write profiles. This job is shared with pullToRefresh, so
        // either one cancels the other; a cancelled pull's spinner ends here.
        fetchJob?.cancel()
        isRefreshing = false
        fetchJob = viewModelScope.launch {
            errorMessage = null
            when (val result = AppRepository.fetchStyleProfilesFromNetwork()) {
                is NetworkResult.Success -> {
                    profiles = result.data
                }
                is NetworkResult.ClientError -> {
                    errorMessage = result.message
                }
                is NetworkResult.ServerError -> {
                    errorMessage = if (result.isNetworkError) "网络异常，请稍后重试"
                    else "服务器异常: ${result.message}"
                }
            }
            // This and pullToRefresh clear isLoading. It clears on errors too, so the
            // loading state always ends when a fetch completes.
            isLoading = false
        }
    }

    fun onUserSwitched(tick: Int) {
        if (tick <= lastHandledUserTick) return
        lastHandledUserTick = tick
        // The old fetch is cancelled before profiles is cleared, so a request made for the
        // previous user cannot write its list back afterwards.
        fetchJob?.cancel()
        fetchJob = null
        profiles = emptyList()
        isLoading = true
        isRefreshing = false
        errorMessage = null
        savedScrollIndex = 0
        savedScrollOffset = 0
        // The saved position is zeroed, and this bump makes observers restore to the first item.
        restoreScrollTrigger++
        scrollToTopTrigger = 0
        pendingScrollToTop = false
        lastClickedProfileId = null
        focusedId = null
        showDeleteDialog = false
        profileToDelete = null
        showEditDialog = false
        profileToEdit = null
        isCreating = false
        isDeleting = false
        isUpdating = false
        isUpdatingColor = false
        // The new fetch runs after every field is back to its initial value, including isLoading
        // set to true above.
        fetchFromNetwork()
    }

    fun refresh() {
        // This is a synchronous re-read from the repository. It sends no request and touches no
        // loading flags.
        profiles = AppRepository.getStyleProfiles()
    }

    /**
     * Unlike fetchFromNetwork, this does not clear errorMessage before the request. On success it
     * asks for a scroll to the top.
     */
    fun pullToRefresh() {
        fetchJob?.cancel()
        fetchJob = viewModelScope.launch {
            isRefreshing = true
            when (val result = AppRepository.fetchStyleProfilesFromNetwork()) {
                is NetworkResult.Success -> {
                    profiles = result.data
                    scrollToTopTrigger++
                    pendingScrollToTop = true
                }
                is NetworkResult.ClientError -> {
                    errorMessage = result.message
                }
                is NetworkResult.ServerError -> {
                    errorMessage = if (result.isNetworkError) "网络异常，请稍后重试"
                    else "服务器异常: ${result.message}"
                }
            }
            isRefreshing = false
            isLoading = false
        }
    }

    fun addProfile(name: String, description: String, isSample: Int) {
        // Blank names are ignored. The color is derived from the trimmed name and sent together
        // with the create request.
        if (name.isBlank()) return
        viewModelScope.launch {
            isCreating = true
            errorMessage = null
            val sampleArg = if (TokenManager.userType == -1) isSample else null
            val colorHex = avatarColor(name.trim()).toProfileColorHex()
            var createdSuccessfully = false
            when (val result = AppRepository.createStyleProfileToNetwork(
                name = name.trim(),
                description = description.trim(),
                isSample = sampleArg,
                color = colorHex
            )) {
                is NetworkResult.Success -> {
                    // The hint is marked dismissed as soon as creation succeeds, even if the
                    // follow-up fetch then fails.
                    SettingsManager.profileCategoryHintDismissed = true
                    // A full network fetch follows the create. createdSuccessfully becomes true
                    // only when both calls succeed.
                    when (val fetchResult = AppRepository.fetchStyleProfilesFromNetwork()) {
                        is NetworkResult.Success -> {
                            profiles = fetchResult.data
                            createdSuccessfully = true
                        }
                        is NetworkResult.ClientError -> { errorMessage = fetchResult.message }
                        is NetworkResult.ServerError -> {
                            errorMessage = if (fetchResult.isNetworkError) "网络异常，请稍后重试"
                            else "服务器异常: ${fetchResult.message}"
                        }
                    }
                }
                is NetworkResult.ClientError -> {
                    errorMessage = result.message
                }
                is NetworkResult.ServerError -> {
                    errorMessage = if (result.isNetworkError) "网络异常，请稍后重试"
                    else "服务器异常: ${result.message}"
                }
            }
            isCreating = false
            // The scroll to top happens only after both calls succeed. For example, a successful
            // create followed by a fetch ServerError shows the message and does not scroll.
            if (createdSuccessfully) {
                delay(dialogCloseSettleMs)
                scrollToTopTrigger++
                pendingScrollToTop = true
            }
        }
    }

    /**
     * Called to dismiss the current message. Each operation above also clears it when it starts,
     * except pullToRefresh.
     */
    fun clearError() { errorMessage = null }
}
