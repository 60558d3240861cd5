/*
 * Builds the items of an essay's dropdown menu inside a Compose composition. Which items appear
 * depends on the isFailed and isInProgress flags and on the user type held by TokenManager.
 * Whether some items are enabled depends on essay fields and the view model's recomputing id. Each
 * item's click handler is one of the small action classes. It is cached in the composition and
 * rebuilt only when the view model instance or the essay changes. Every action first closes the
 * menu through the shared showRecomputeMenu state, then calls the view model.
 */
package com.ralrazo.aiwriter.ui.screens.sampleessay;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.material3.AndroidMenu_androidKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;

import com.ralrazo.aiwriter.data.model.SampleEssay;
import com.ralrazo.aiwriter.data.network.TokenManager;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Content lambda for the menu's column. The flags and references are final and captured at
 * construction, so the menu only reflects new flag values through a new instance.
 */
final class SampleEssayDropdownMenuContent implements Function3<ColumnScope, Composer, Integer, Unit> {
    private final boolean isFailed;
    private final SampleEssayViewModel viewModel;
    private final SampleEssay essay;
    private final boolean isInProgress;
    private final MutableState<Boolean> showRecomputeMenu;

    SampleEssayDropdownMenuContent(boolean isFailed, SampleEssayViewModel viewModel, SampleEssay essay,
            boolean isInProgress, MutableState<Boolean> showRecomputeMenu) {
        this.isFailed = isFailed;
        this.viewModel = viewModel;
        this.essay = essay;
        this.isInProgress = isInProgress;
        this.showRecomputeMenu = showRecomputeMenu;
    }

    /**
     * Boxed entry point required by Function3: it unboxes the change flags and delegates to the
     * int overload. A null Integer throws on unboxing here.
     */
    @Override
    public Unit invoke(ColumnScope columnScope, Composer composer, Integer changed) {
        invoke(columnScope, composer, changed.intValue());
        return Unit.INSTANCE;
    }

    /**
     * The unchecked casts below assume each remembered slot holds the action stored by the
     * matching block. That holds only while every remember block keeps its position in the call
     * sequence.
     */
    @SuppressWarnings("unchecked")
    public void invoke(ColumnScope columnScope, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C:SampleEssayListScreen.kt#i8yfq");

        // Nothing changed since the last composition: skip this group
        boolean light = (changed & 0x11) == 16 && composer.getSkipping();

        if (light) {
            // Leaves the items emitted on the previous pass in place, so no item or action is
            // rebuilt on this pass.
            composer.skipToGroupEnd();
            return;
        }

        // Paired with traceEventEnd at the bottom. The skip path returns before this point, so it
        // never opens a trace it would have to close.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                    1333592826,
                    changed,
                    -1,
                    "com.ralrazo.aiwriter.ui.screens.sampleessay.SampleEssayListScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SampleEssayListScreen.kt:596)");
        }

        // Items for an essay not marked failed, in order: mimic, view content, the optional view
        // style, a divider, then generated articles.
        if (!isFailed) {
            // Each conditional branch opens its own replace group and each else opens an empty
            // one. That way the single endReplaceGroup after every if/else always has a matching
            // start.
            composer.startReplaceGroup(616547422);
            ComposerKt.sourceInformation(
                    composer,
                    "599@28305L173,597@28179L731,613@29069L179,611@28943L840,644@30905L19,647@31084L184,645@30957L752");

            Function2<Composer, Integer, Unit> text =
                    SampleEssayListScreenSingletons.INSTANCE.getMimicTextLambda();

            boolean invalid;

            ComposerKt.sourceInformationMarkerStart(composer, 1682458311, "CC(remember):SampleEssayListScreen.kt#9igjgp");
            // The bitwise | runs both change checks every time, so each records its current
            // argument. With || an early true would skip the essay check and leave its stored
            // value behind for the next pass.
            invalid = composer.changedInstance(viewModel) | composer.changed(essay);

            Object result = composer.rememberedValue();

            // Rebuilds the action when the view model instance or the essay differs from last
            // time, or when the slot is still empty on first composition; otherwise the cached
            // object is reused. showRecomputeMenu is not checked, so a cached action keeps the
            // state object it was built with.
            if (invalid || result == Composer.Companion.getEmpty()) {
                result = new MimicEssayAction(viewModel, essay, showRecomputeMenu);
                composer.updateRememberedValue(result);
            }

            Function0<Unit> valueObj = (Function0<Unit>) result;

            ComposerKt.sourceInformationMarkerEnd(composer);

            AndroidMenu_androidKt.DropdownMenuItem(
                    text,
                    valueObj,
                    null,
                    SampleEssayListScreenSingletons.INSTANCE.getMimicIconLambda(),
                    null,
                    false,
                    null,
                    null,
                    null,
                    composer,
                    3078,
                    500);

            // View content needs a saved essay and no recompute running on it. Example: isSave()
            // returns 1 and getRecomputingId() equals this essay's id, giving false.
            // Objects.equals treats a null recomputing id as unequal to a non-null id, so then
            // isSave alone decides.
            boolean enabled = essay.isSave() == 1 && !Objects.equals(viewModel.getRecomputingId(), essay.getId());

            text = SampleEssayListScreenSingletons.INSTANCE.getViewContentTextLambda();

            ComposerKt.sourceInformationMarkerStart(composer, 1682482765, "CC(remember):SampleEssayListScreen.kt#9igjgp");

            invalid = composer.changedInstance(viewModel) | composer.changed(essay);
            result = composer.rememberedValue();

            if (invalid || result == Composer.Companion.getEmpty()) {
                result = new ViewEssayContentAction(viewModel, essay, showRecomputeMenu);
                composer.updateRememberedValue(result);
            }

            valueObj = (Function0<Unit>) result;

            ComposerKt.sourceInformationMarkerEnd(composer);

            AndroidMenu_androidKt.DropdownMenuItem(
                    text,
                    valueObj,
                    null,
                    SampleEssayListScreenSingletons.INSTANCE.getViewContentIconLambda(),
                    null,
                    enabled,
                    null,
                    null,
                    null,
                    composer,
                    3078,
                    468);

            // The view style item is offered only when TokenManager reports user type -1. It is
            // enabled once getDone() returns 1.
            if (TokenManager.INSTANCE.getUserType() == -1) {
                composer.startReplaceGroup(618254189);
                ComposerKt.sourceInformation(composer, "630@30122L189,628@29987L851");

                enabled = essay.getDone() == 1;

                text = SampleEssayListScreenSingletons.INSTANCE.getViewStyleTextLambda();

                ComposerKt.sourceInformationMarkerStart(composer, 1682516471, "CC(remember):SampleEssayListScreen.kt#9igjgp");

                invalid = composer.changedInstance(viewModel) | composer.changed(essay);
                result = composer.rememberedValue();

                if (invalid || result == Composer.Companion.getEmpty()) {
                    result = new ViewEssayStyleAction(viewModel, essay, showRecomputeMenu);
                    composer.updateRememberedValue(result);
                }

                valueObj = (Function0<Unit>) result;

                ComposerKt.sourceInformationMarkerEnd(composer);

                AndroidMenu_androidKt.DropdownMenuItem(
                        text,
                        valueObj,
                        null,
                        SampleEssayListScreenSingletons.INSTANCE.getViewStyleIconLambda(),
                        null,
                        enabled,
                        null,
                        null,
                        null,
                        composer,
                        3078,
                        468);
            } else {
                // An empty group keeps the following endReplaceGroup balanced when the style item
                // is absent.
                composer.startReplaceGroup(588515176);
            }

            composer.endReplaceGroup();

            // A divider separates the items above from the generated-articles item.
            SampleEssayListScreenSingletons.INSTANCE.getDividerLambda().invoke(composer, 0);

            text = SampleEssayListScreenSingletons.INSTANCE.getViewArticlesTextLambda();

            ComposerKt.sourceInformationMarkerStart(composer, 1682547250, "CC(remember):SampleEssayListScreen.kt#9igjgp");

            invalid = composer.changedInstance(viewModel) | composer.changed(essay);
            result = composer.rememberedValue();

            // Same cache rule as above, keyed on the view model instance and the essay.
            if (invalid || result == Composer.Companion.getEmpty()) {
                result = new ViewGeneratedArticlesAction(viewModel, essay, showRecomputeMenu);
                composer.updateRememberedValue(result);
            }

            valueObj = (Function0<Unit>) result;

            ComposerKt.sourceInformationMarkerEnd(composer);

            AndroidMenu_androidKt.DropdownMenuItem(
                    text,
                    valueObj,
                    null,
                    SampleEssayListScreenSingletons.INSTANCE.getViewArticlesIconLambda(),
                    null,
                    false,
                    null,
                    null,
                    null,
                    composer,
                    3078,
                    500);
        } else {
            composer.startReplaceGroup(588515176);
        }

        composer.endReplaceGroup();

        // A failed essay gets only the re-extract item in this section, and that item has no
        // leading icon.
        if (isFailed) {
            composer.startReplaceGroup(620065240);
            ComposerKt.sourceInformation(composer, "663@31943L380,661@31816L624");

            Function2<Composer, Integer, Unit> text =
                    SampleEssayListScreenSingletons.INSTANCE.getReExtractTextLambda();

            ComposerKt.sourceInformationMarkerStart(composer, 1682574934, "CC(remember):SampleEssayListScreen.kt#9igjgp");

            boolean invalid = composer.changedInstance(viewModel) | composer.changed(essay);
            Object result = composer.rememberedValue();

            if (invalid || result == Composer.Companion.getEmpty()) {
                result = new ReExtractEssayAction(viewModel, essay, showRecomputeMenu);
                composer.updateRememberedValue(result);
            }

            Function0<Unit> valueObj = (Function0<Unit>) result;

            // Re-extract is disabled while this essay is the one being recomputed, so it cannot be
            // started again from this menu during that time.
            boolean enabled = !Objects.equals(viewModel.getRecomputingId(), essay.getId());

            ComposerKt.sourceInformationMarkerEnd(composer);

            AndroidMenu_androidKt.DropdownMenuItem(
                    text,
                    valueObj,
                    null,
                    null,
                    null,
                    enabled,
                    null,
                    null,
                    null,
                    composer,
                    6,
                    476);
        } else {
            composer.startReplaceGroup(588515176);
        }

        composer.endReplaceGroup();

        // Delete is hidden while the essay is in progress, whether or not it failed.
        if (!isInProgress) {
            composer.startReplaceGroup(620802389);
            ComposerKt.sourceInformation(composer, "676@32716L176,674@32552L851");

            Function2<Composer, Integer, Unit> text =
                    SampleEssayListScreenSingletons.INSTANCE.getDeleteTextLambda();

            ComposerKt.sourceInformationMarkerStart(composer, 1682599466, "CC(remember):SampleEssayListScreen.kt#9igjgp");

            boolean invalid = composer.changedInstance(viewModel) | composer.changed(essay);
            Object result = composer.rememberedValue();

            if (invalid || result == Composer.Companion.getEmpty()) {
                result = new RequestDeleteAction(viewModel, essay, showRecomputeMenu);
                composer.updateRememberedValue(result);
            }

            Function0<Unit> valueObj = (Function0<Unit>) result;

            ComposerKt.sourceInformationMarkerEnd(composer);

            AndroidMenu_androidKt.DropdownMenuItem(
                    text,
                    valueObj,
                    null,
                    SampleEssayListScreenSingletons.INSTANCE.getDeleteIconLambda(),
                    null,
                    false,
                    null,
                    null,
                    null,
                    composer,
                    3078,
                    500);
        } else {
            composer.startReplaceGroup(588515176);
        }

        composer.endReplaceGroup();

        // Closes the trace opened at the start of a non-skipped pass.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
