/*
 * Shows the material list inside a modal dialog whose presence follows the visible flag through a
 * local showDialog state. A LaunchedEffect keyed on visible opens the dialog at once, and on
 * hiding closes it before firing onConfirm. The dialog's box picks its height from dialogHeightDp,
 * then maxHeight, then a screen-based cap. It measures its own laid-out size and passes that width
 * and height in dp to MaterialListScreen along with the activity-scoped view model.
 */
package com.ralrazo.aiwriter.ui.screens.material

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay

@Composable
fun MaterialPickerDialog(
    visible: Boolean,
    profileId: String = "",
    dialogHeightDp: Float = 0f,
    maxHeight: Float = 0f,
    title: String = "资料夹",
    multiSelect: Boolean = false,
    onDismiss: () -> Unit,
    onConfirm: (() -> Unit)? = null
) {
    // The cast throws if the composition's context is not itself a ComponentActivity, so this
    // dialog must be hosted directly in one.
    val activity = LocalContext.current as ComponentActivity
    // Scoping the view model to the activity means repeated openings of this dialog get the same
    // MaterialViewModel instance.
    val viewModel: MaterialViewModel = viewModel(viewModelStoreOwner = activity)
    var showDialog by remember { mutableStateOf(false) }
    LaunchedEffect(visible) {
        if (visible) {
            showDialog = true
        } else {
            showDialog = false
            // onConfirm runs 300 ms after the dialog leaves composition. If visible turns
            // true first, LaunchedEffect cancels this wait and it never runs.
            delay(300)
            onConfirm?.invoke()
        }
    }
    if (showDialog) {
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(
                dismissOnClickOutside = false
            )
        ) {
            var dialogW by remember { mutableStateOf(0f) }
            var dialogH by remember { mutableStateOf(0f) }
            val density = LocalDensity.current
            // A positive dialogHeightDp fixes the height; otherwise a positive maxHeight caps it;
            // otherwise the cap is 70% of screen height, so an 800 dp screen gives 560 dp.
            Box(
                modifier = (if (dialogHeightDp > 0f) Modifier.height(dialogHeightDp.dp)
                else if (maxHeight > 0f) Modifier.heightIn(max = maxHeight.dp)
                else Modifier.heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.7f))
                    .clip(RoundedCornerShape(28.dp))
                    .onGloballyPositioned { coords ->
                        with(density) {
                            val w = coords.size.width.toDp().value
                            val h = coords.size.height.toDp().value
                            // Zero-size layout passes are ignored, so a real size, once recorded,
                            // is never overwritten by 0. Until the first non-zero measurement,
                            // MaterialListScreen receives 0 for both.
                            if (w > 0 && h > 0) {
                                dialogW = w
                                dialogH = h
                            }
                        }
                    },
                contentAlignment = Alignment.TopStart
            ) {
                MaterialListScreen(
                    profileId = profileId,
                    viewModel = viewModel,
                    onBack = onDismiss,
                    title = title,
                    selectionMode = multiSelect,
                    videoWidth = dialogW,
                    videoHeight = dialogH
                )
            }
        }
    }
}
