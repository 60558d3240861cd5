/*
 * Renders one style profile as an expandable row in a lazy list item and, when it is expanded, a
 * checkbox row for each of that profile's essays. All state lives in MutableState holders passed
 * to the constructor, so this item and the surrounding screen read and write the same expansion,
 * loading, loaded-essays, selection and lock values. Clicking a profile toggles its expansion and,
 * on its first expansion, launches a coroutine that fetches its essays into the shared map.
 * Clicking an essay toggles its selection, ties the selection to one profile, and stops it from
 * growing past three essays.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowRight
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ralrazo.aiwriter.data.model.SampleEssay
import com.ralrazo.aiwriter.data.model.StyleProfile
import com.ralrazo.aiwriter.ui.theme.LocalAppColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One style profile row in the essay picker, followed by its essays when expanded.
 */
class EssayPickerProfileItem(
    private val items: List<StyleProfile>,
    private val coroutineScope: CoroutineScope,
    private val loadedEssaysByProfileDelegate: MutableState<Map<String, List<SampleEssay>>>,
    private val expandedProfileIdsDelegate: MutableState<Set<String>>,
    private val loadingProfileIdsDelegate: MutableState<Set<String>>,
    private val revealTargetIdDelegate: MutableState<String?>,
    private val revealSeqDelegate: MutableIntState,
    private val context: Context,
    private val selectedEssayIdsDelegate: MutableState<Set<String>>,
    private val lockedProfileIdDelegate: MutableState<String?>,
    private val noReferenceDelegate: MutableState<Boolean>,
) {
    /**
     * Called once per list index. Every flag below is read from shared state during composition,
     * so any write made by a click causes recomposition with fresh values.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val profile: StyleProfile = items[index]
        // Falls back to an empty list until a fetch has stored this profile, so the loop below
        // draws no rows for it.
        val essaysInProfile: List<SampleEssay> = loadedEssaysByProfileDelegate.value.get(profile.id) ?: emptyList()
        val isExpanded: Boolean = expandedProfileIdsDelegate.value.contains(profile.id)
        // Uses containsKey rather than essaysInProfile, so a profile whose fetch returned no
        // essays counts as loaded and is not fetched again.
        val isLoaded: Boolean = loadedEssaysByProfileDelegate.value.containsKey(profile.id)
        val isLoadingProfile: Boolean = loadingProfileIdsDelegate.value.contains(profile.id)
        val profileRowBase: Modifier = Modifier.fillMaxWidth()
        // The lambda captures isExpanded and isLoaded, so it is remembered against them and
        // rebuilt whenever either changes, keeping each click's toggle and fetch decision based on
        // current values.
        val onProfileClick: () -> Unit = remember(isExpanded, profile, isLoaded, coroutineScope) {
            {
                // The counter changes on every click, expand or collapse, so a second click on the
                // same profile still produces a new state value even though the target id it
                // writes is unchanged.
                revealSeqDelegate.intValue = revealSeqDelegate.intValue + 1
                revealTargetIdDelegate.value = profile.id
                expandedProfileIdsDelegate.value = if (isExpanded) {
                    expandedProfileIdsDelegate.value - profile.id
                } else {
                    expandedProfileIdsDelegate.value + profile.id
                }
                // Essays of a profile are fetched the first time it is expanded
                if (!isExpanded && !isLoaded) {
                    // Marking the profile as loading before launching shows the spinners right
                    // away, in the header row and in the expanded body.
                    loadingProfileIdsDelegate.value = loadingProfileIdsDelegate.value + profile.id
                    coroutineScope.launch {
                        try {
                            val profileId: String = profile.id
                            // The map is read after the fetch resumes, and the result is stored
                            // under the id captured when the click ran.
                            val essays: List<SampleEssay> = allEssaysForProfile(profileId)
                            loadedEssaysByProfileDelegate.value =
                                loadedEssaysByProfileDelegate.value + (profileId to essays)
                        } finally {
                            // Runs even when the fetch throws, so the spinner always stops. On
                            // failure nothing is stored in the loaded map, so isLoaded stays false
                            // and the next expansion fetches again.
                            loadingProfileIdsDelegate.value = loadingProfileIdsDelegate.value - profile.id
                        }
                    }
                }
            }
        }
        val profileRow: Modifier = profileRowBase.clickable(onClick = onProfileClick)
        val profileText: Modifier = profileRow.padding(start = 32.dp, top = 12.dp, end = 16.dp, bottom = 12.dp)
        Row(profileText, verticalAlignment = Alignment.Companion.CenterVertically) {
            // The chevron points down while the profile is expanded and right while it is
            // collapsed.
            val chevron: ImageVector = if (isExpanded) Icons.Default.ArrowDropDown else Icons.Default.ArrowRight
            val contentDescription: String = if (isExpanded) "收起" else "展开"
            Icon(chevron, contentDescription = contentDescription, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(8.dp))
            // The weight gives the name all spare width, which pushes the small loading spinner to
            // the end of the row.
            Text(profile.name, modifier = Modifier.weight(1.0f), style = MaterialTheme.typography.bodyMedium)
            if (isLoadingProfile) {
                CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
            }
        }
        HorizontalDivider(modifier = Modifier.padding(start = 32.dp), thickness = 0.3.dp, color = LocalAppColors.current.topBarDivider)
        if (isExpanded) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Companion.Start) {
                // While the fetch is running, the expanded body shows one larger spinner instead
                // of the essay rows.
                if (isLoadingProfile) {
                    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Companion.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    }
                } else {
                    for (essay in essaysInProfile) {
                        val isChecked: Boolean = selectedEssayIdsDelegate.value.contains(essay.id)
                        val lockedProfileId: String? = lockedProfileIdDelegate.value
                        // True when the essay belongs to a profile other than the locked one, or
                        // when essays are selected but no lock is recorded. With nothing selected
                        // and no lock, it is false for every essay.
                        val profileIsLocked: Boolean = if (lockedProfileId == null && selectedEssayIdsDelegate.value.isNotEmpty()) true else lockedProfileId != null && !(lockedProfileId == essay.profileId)
                        // Only an unchecked essay in the locked profile is disabled, and only once
                        // three are selected. For example, with a, b and c from profile P
                        // selected, essay d in P is disabled, while an essay in profile Q stays
                        // enabled because profileIsLocked is true for it.
                        val isDisabled: Boolean = if (!isChecked && selectedEssayIdsDelegate.value.size >= 3 && !profileIsLocked) true else false
                        val essayRowBase: Modifier = Modifier.fillMaxWidth()
                        val isEnabled: Boolean = !isDisabled
                        // The handler reads the selection set when it runs, not when it is built,
                        // so it does not need the set's size as a remember key.
                        val onEssayClick: () -> Unit = remember(isChecked, essay, profileIsLocked, context) {
                            {
                                if (isChecked) {
                                    selectedEssayIdsDelegate.value = selectedEssayIdsDelegate.value - essay.id
                                    if (selectedEssayIdsDelegate.value.isEmpty()) {
                                        lockedProfileIdDelegate.value = null
                                    }
                                } else if (!profileIsLocked) {
                                    // Choosing an essay while nothing is locked, or inside the
                                    // locked profile, (re)sets the lock to its profile. The
                                    // three-essay limit is enforced here only by the row being
                                    // disabled, which blocks this click.
                                    lockedProfileIdDelegate.value = essay.profileId
                                    selectedEssayIdsDelegate.value = selectedEssayIdsDelegate.value + essay.id
                                } else if (!profileIsLocked && selectedEssayIdsDelegate.value.size < 3) {
                                    selectedEssayIdsDelegate.value = selectedEssayIdsDelegate.value + essay.id
                                } else {
                                    // Reached when an unchecked essay lies outside the locked
                                    // profile, such as the profile Q essay in the example above.
                                    toastMaxAnchors(context)
                                }
                            }
                        }
                        val essayRow: Modifier = essayRowBase.clickable(enabled = isEnabled, onClick = onEssayClick)
                        val essayText: Modifier = essayRow.padding(start = 44.dp, top = 6.dp, end = 16.dp, bottom = 6.dp)
                        Row(essayText, verticalAlignment = Alignment.Companion.CenterVertically) {
                            // With onCheckedChange null, the checkbox itself takes no input. The
                            // row's clickable handles every toggle, so the whole row is the touch
                            // target.
                            Checkbox(
                                checked = isChecked,
                                onCheckedChange = null,
                                modifier = Modifier.size(24.dp).scale(0.75f),
                                enabled = !isDisabled,
                            )
                            Spacer(Modifier.width(12.dp))
                            // Titles are clipped to one line with an ellipsis, and disabled rows
                            // are dimmed to 35% alpha.
                            Text(
                                text = essay.title,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.weight(1.0f),
                                color = if (isDisabled) MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f) else MaterialTheme.colorScheme.onSurface,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}
