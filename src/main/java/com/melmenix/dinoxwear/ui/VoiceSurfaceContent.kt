/*
 * Renders the voice screen for a navigation entry by reading the current VoiceSurface and showing
 * the matching screen for home, recording, processing or result. Each branch runs inside its own
 * replace group, so switching surfaces replaces the whole subtree instead of reusing slots from
 * another branch. Callbacks handed to the screens are kept in the composer's remembered-value
 * slots and rebuilt only when an object they capture, such as the view model, context, launcher,
 * navigation controller or surface, changes identity. Reading surfaceState.value inside invoke
 * makes this content recompose when the surface changes. Trace events bracket the body only while
 * a trace is being recorded.
 */
package com.melmenix.dinoxwear.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melmenix.dinoxwear.storage.VoiceCaptureViewModel
import com.melmenix.dinoxwear.storage.VoiceSurface

internal class VoiceSurfaceContent(
    private val context: Context,
    private val voiceViewModel: VoiceCaptureViewModel,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val navController: NavHostController,
    private val surfaceState: State<VoiceSurface>,
) : (NavBackStackEntry, Composer, Int) -> Unit {
    override fun invoke(
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C:DinoxWearApp.kt#she3ve")
        // Start and end are both guarded by isTraceInProgress, so each traced start is paired with
        // an end and nothing is emitted outside tracing.
        if (isTraceInProgress()) {
            traceEventStart(1340808970, changed, -1, "com.melmenix.dinoxwear.ui.AuthenticatedRoot.<anonymous>.<anonymous>.<anonymous> (DinoxWearApp.kt:194)")
        }
        // Read once so every branch tests and uses the same surface value.
        val surface = surfaceState.value
        if (surface == VoiceSurface.Home) {
            composer.startReplaceGroup(27234703)
            sourceInformation(composer, "196@8637L280,203@8951L37,204@9023L38,195@8594L485")
            composer.startReplaceGroup(-1746271574)
            sourceInformation(composer, "CC(remember):DinoxWearApp.kt#9igjgp")
            // The start callback captures context, view model and launcher, so a new instance of
            // any of them forces a new lambda; the non-short-circuit or still runs every
            // changedInstance call, so each one checks and records its own slot even when an
            // earlier one is already true.
            val startInvalid = composer.changedInstance(context) or composer.changedInstance(voiceViewModel) or composer.changedInstance(permissionLauncher)
            var startValue = composer.rememberedValue()
            // Composer.Empty marks a slot that has never been filled, so the first composition
            // always builds the lambda.
            if (startInvalid || startValue === Composer.Empty) {
                // With permission, recording starts at once; otherwise only the request is
                // launched, and unlike the quick-record path no pending flag is set here.
                startValue = { if (hasMicPermission(context)) voiceViewModel.startRecording() else permissionLauncher.launch(Manifest.permission.RECORD_AUDIO) }
                composer.updateRememberedValue(startValue)
            }
            // rememberedValue is untyped, so the stored lambda is cast back to its function type.
            val onStartRecording = startValue as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(5004770)
            sourceInformation(composer, "CC(remember):DinoxWearApp.kt#9igjgp")
            // The history callback captures only the navigation controller, so that is the only
            // instance it is checked against.
            val historyInvalid = composer.changedInstance(navController)
            var historyValue = composer.rememberedValue()
            if (historyInvalid || historyValue === Composer.Empty) {
                historyValue = { navController.navigate("history") }
                composer.updateRememberedValue(historyValue)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(5004770)
            sourceInformation(composer, "CC(remember):DinoxWearApp.kt#9igjgp")
            val settingsInvalid = composer.changedInstance(navController)
            var settingsValue = composer.rememberedValue()
            if (settingsInvalid || settingsValue === Composer.Empty) {
                settingsValue = { navController.navigate("settings") }
                composer.updateRememberedValue(settingsValue)
            }
            val onOpenSettings = settingsValue as () -> Unit
            composer.endReplaceGroup()
            // The trailing 0 passes no change hints, leaving HomeScreen to compare its own
            // arguments.
            HomeScreen(onStartRecording, historyValue as () -> Unit, onOpenSettings, composer, 0)
            composer.endReplaceGroup()
        } else if (surface is VoiceSurface.Recording) {
            composer.startReplaceGroup(27251561)
            sourceInformation(composer, "209@9300L29,210@9367L27,211@9427L31,206@9125L351")
            // Only the elapsed time and pause flag are taken from the state carried by the
            // Recording surface.
            val elapsedSeconds = surface.value.elapsedSeconds
            val paused = surface.value.isPaused
            composer.startReplaceGroup(5004770)
            sourceInformation(composer, "CC(remember):DinoxWearApp.kt#9igjgp")
            val stopInvalid = composer.changedInstance(voiceViewModel)
            var stopValue = composer.rememberedValue()
            if (stopInvalid || stopValue === Composer.Empty) {
                // The bound reference captures the view model, so it is rebuilt only when the view
                // model instance changes; the pause and cancel callbacks below follow the same
                // rule.
                stopValue = voiceViewModel::stopRecording
                composer.updateRememberedValue(stopValue)
            }
            val onStop = stopValue as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(5004770)
            sourceInformation(composer, "CC(remember):DinoxWearApp.kt#9igjgp")
            val pauseInvalid = composer.changedInstance(voiceViewModel)
            var pauseValue = composer.rememberedValue()
            if (pauseInvalid || pauseValue === Composer.Empty) {
                pauseValue = voiceViewModel::togglePause
                composer.updateRememberedValue(pauseValue)
            }
            val onTogglePause = pauseValue as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(5004770)
            sourceInformation(composer, "CC(remember):DinoxWearApp.kt#9igjgp")
            val cancelInvalid = composer.changedInstance(voiceViewModel)
            var cancelValue = composer.rememberedValue()
            if (cancelInvalid || cancelValue === Composer.Empty) {
                cancelValue = voiceViewModel::cancelRecording
                composer.updateRememberedValue(cancelValue)
            }
            composer.endReplaceGroup()
            RecordingScreen(elapsedSeconds, paused, onStop, onTogglePause, cancelValue as () -> Unit, composer, 0)
            composer.endReplaceGroup()
        } else if (surface is VoiceSurface.Processing) {
            composer.startReplaceGroup(27263990)
            sourceInformation(composer, "213@9523L44")
            // Processing takes no callbacks, so nothing is remembered in this branch.
            ProcessingScreen(surface.item, composer, 0)
            composer.endReplaceGroup()
        } else if (surface is VoiceSurface.Result) {
            composer.startReplaceGroup(27267287)
            sourceInformation(composer, "218@9812L273,225@10121L28,214@9610L557")
            composer.startReplaceGroup(-1633490746)
            sourceInformation(composer, "CC(remember):DinoxWearApp.kt#9igjgp")
            // The surface is checked too, because the lambda captures its success flag and item
            // id; a new Result instance, for example one whose success has gone from false to
            // true, gets a fresh lambda.
            val primaryInvalid = composer.changedInstance(surface) or composer.changedInstance(voiceViewModel)
            var primaryValue = composer.rememberedValue()
            if (primaryInvalid || primaryValue === Composer.Empty) {
                // A successful result is dismissed, a failed one is uploaded again.
                primaryValue = { if (surface.success) voiceViewModel.finishResult() else voiceViewModel.retryUpload(surface.item.id) }
                composer.updateRememberedValue(primaryValue)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(5004770)
            sourceInformation(composer, "CC(remember):DinoxWearApp.kt#9igjgp")
            val finishInvalid = composer.changedInstance(voiceViewModel)
            var finishValue = composer.rememberedValue()
            if (finishInvalid || finishValue === Composer.Empty) {
                // The secondary action always dismisses the result, whatever the success flag is.
                finishValue = voiceViewModel::finishResult
                composer.updateRememberedValue(finishValue)
            }
            composer.endReplaceGroup()
            ResultScreen(surface.item, surface.success, surface.message, primaryValue as () -> Unit, finishValue as () -> Unit, composer, 0)
            composer.endReplaceGroup()
        } else {
            // Any surface outside the four handled cases opens and closes an empty group and then
            // throws, so the branches above act as an exhaustive match.
            composer.startReplaceGroup(27233480)
            composer.endReplaceGroup()
            throw NoWhenBranchMatchedException()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
