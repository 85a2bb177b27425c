/*
 * Tracks one recognizer session's signal state (whether speech began, the peak RMS, the latest
 * partial text) and turns a terminal callback into a query for search or the AI prompt, a retry, a
 * mode switch, or an error message. Non-terminal callbacks log diagnostics and update the status
 * text, and onPartialResults stores text that onResults and onError can fall back on. onError runs
 * an ordered chain of checks, and the first branch that acts returns: partial fallback, retries
 * with an alternate recognizer, audio or permission handling, a mode-switch suggestion in auto
 * mode, a profile switch, heard-but-no-match, a compatibility warning, and finally a generic
 * message.
 */
package ua.quamedex.app.search2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import ua.quamedex.app.MainActivity;

/**
 * Handles callbacks for one recognizer session. Each non-final callback first asks
 * MainActivity.acceptVoiceCallback to accept it for this session and recognizer, and returns
 * early if refused. onResults and onError instead go through claimVoiceTerminal.
 */
public final class VoiceRecognitionListener implements RecognitionListener {
    public final MainActivity activity;
    public final VoiceSession session;
    public final SpeechRecognizer recognizer;
    /**
     * When true, recognized text goes to deliverAiPromptResult; otherwise it goes to
     * runSearchQuery.
     */
    public final boolean aiMode;
    /**
     * Set once onResults or onError has claimed the terminal callback.
     */
    public boolean finished;
    public boolean readyForSpeech;
    public boolean heardSpeech;
    /**
     * Starts at -120 so any real reading raises it. onError compares it with 1.5 to decide whether
     * sound was picked up even if onBeginningOfSpeech never fired.
     */
    public float maxRms = -120f;
    /**
     * Holds the latest non-empty trimmed partial result. Terminal callbacks read it and then clear
     * it.
     */
    public String partialText = "";

    public VoiceRecognitionListener(
        MainActivity activity,
        VoiceSession session,
        SpeechRecognizer recognizer,
        boolean aiMode
    ) {
        this.activity = activity;
        this.session = session;
        this.recognizer = recognizer;
        this.aiMode = aiMode;
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        if (!MainActivity.acceptVoiceCallback(activity, session, recognizer, "ready", true)) return;
        readyForSpeech = true;
        TzDiagnosticsUtil.appendDiagnosticLog(activity, "voice_ready params=" + (params == null ? "null" : params.keySet()) + " audio=" + TzDiagnosticsUtil.describeAudioState(activity));
        // Prompts the user only after the session was accepted, so a stale recognizer cannot
        // overwrite the status.
        MainActivity.getStatusText(activity).setText(MainActivity.tr(activity, "speak_now"));
    }

    @Override
    public void onBeginningOfSpeech() {
        if (!MainActivity.acceptVoiceCallback(activity, session, recognizer, "beginning", true)) return;
        heardSpeech = true;
        TzDiagnosticsUtil.appendDiagnosticLog(activity, "voice_beginning audio=" + TzDiagnosticsUtil.describeAudioState(activity));
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        if (!MainActivity.acceptVoiceCallback(activity, session, recognizer, "rms", false)) return;
        // Keeps the peak only. For example, readings of 0.5, 3.2 and 2.0 leave 3.2, which is above
        // the 1.5 threshold used in onError.
        if (rmsdB > maxRms) maxRms = rmsdB;
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        if (!MainActivity.acceptVoiceCallback(activity, session, recognizer, "buffer", true)) return;
        TzDiagnosticsUtil.appendDiagnosticLog(activity, "voice_buffer bytes=" + (buffer == null ? 0 : buffer.length));
    }

    @Override
    public void onEndOfSpeech() {
        if (!MainActivity.acceptVoiceCallback(activity, session, recognizer, "end", true)) return;
        TzDiagnosticsUtil.appendDiagnosticLog(activity,
            "voice_end heard=" + heardSpeech + " maxRms=" + maxRms
                + " audio=" + TzDiagnosticsUtil.describeAudioState(activity)
        );
        // The status moves to searching once speech ends, before any results arrive.
        MainActivity.getStatusText(activity).setText(MainActivity.tr(activity, "searching"));
    }

    @Override
    public void onResults(Bundle results) {
        // Only a callback that wins claimVoiceTerminal continues, so onResults and onError do not
        // both process the same session.
        if (!MainActivity.claimVoiceTerminal(activity, session, recognizer, "results")) return;
        finished = true;
        // The session returned here is ignored, unlike in onError, because a successful result
        // needs no retry.
        MainActivity.resetSpeechRecognizerFor(activity, recognizer);
        ArrayList<String> matches = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // The partial is taken and cleared in one step so no later callback can reuse it.
        String fallbackPartial = partialText;
        partialText = "";
        // Only the first match is used, trimmed. A null bundle, a null or empty list, or a null
        // first entry all give an empty string.
        String spoken = matches != null && !matches.isEmpty() && matches.get(0) != null
            ? matches.get(0).trim()
            : "";
        TzDiagnosticsUtil.appendDiagnosticLog(activity, "voice_results count=" + (matches == null ? 0 : matches.size()) + " aiMode=" + aiMode + " first=" + spoken + " fallbackPartial=" + fallbackPartial);
        // A full result resets the failure count and also zeroes the per-profile no-speech counter
        // stored under "voice_no_speech_count_" plus the profile id.
        if (!TextUtils.isEmpty(spoken)) {
            MainActivity.persistFallbackVoiceMode(activity, "results");
            MainActivity.clearVoiceFallbackFlag(activity);
            MainActivity.resetVoiceFailureCount(activity);
            String profileId = DeviceProfile.detectProfile(activity).profileId;
            activity.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putInt("voice_no_speech_count_" + profileId, 0).apply();
            MainActivity.getQueryInput(activity).setText(spoken);
            TzDiagnosticsUtil.logVoiceSuccess(activity, "recognizer", spoken);
            if (aiMode) MainActivity.deliverAiPromptResult(activity, spoken);
            else MainActivity.runSearchQuery(activity, spoken);
        } else if (!TextUtils.isEmpty(fallbackPartial)) {
            MainActivity.persistFallbackVoiceMode(activity, "partial");
            MainActivity.clearVoiceFallbackFlag(activity);
            MainActivity.resetVoiceFailureCount(activity);
            TzDiagnosticsUtil.appendDiagnosticLog(activity, "voice_results_using_partial aiMode=" + aiMode + " text=" + fallbackPartial);
            MainActivity.getQueryInput(activity).setText(fallbackPartial);
            TzDiagnosticsUtil.logVoiceSuccess(activity, "recognizer_partial", fallbackPartial);
            if (aiMode) MainActivity.deliverAiPromptResult(activity, fallbackPartial);
            else MainActivity.runSearchQuery(activity, fallbackPartial);
        } else {
            MainActivity.stopAiPromptListening(activity);
            MainActivity.clearWeatherCityPromptListening(activity);
            MainActivity.getStatusText(activity).setText(MainActivity.tr(activity, "voice_error"));
        }
        // Runs on every path, including the empty-result branch, which did not clear the flag
        // itself.
        MainActivity.clearVoiceFallbackFlag(activity);
    }

    @Override
    public void onError(int error) {
        if (!MainActivity.claimVoiceTerminal(activity, session, recognizer, "error")) return;
        finished = true;
        // The replacement session is kept so that the retry branches below can hand it to
        // retryVoiceWithAlternateRecognizer.
        VoiceSession replacement = MainActivity.resetSpeechRecognizerFor(activity, recognizer);
        String fallback = partialText;
        partialText = "";
        Log.w("UA_TV_SEARCH", "voice recognizer error=" + error);
        String errorName = MainActivity.speechErrorName(activity, error);
        String failureClass = MainActivity.voiceFailureClassOf(activity, error, heardSpeech, maxRms);
        TzDiagnosticsUtil.appendDiagnosticLog(activity,
            "voice_error code=" + error
                + " name=" + errorName
                + " class=" + failureClass
                + " heard=" + heardSpeech
                + " aiMode=" + aiMode
                + " maxRms=" + maxRms
                + " fallbackPartial=" + fallback
                + " audio=" + TzDiagnosticsUtil.describeAudioState(activity)
        );
        // A stored partial rescues only no-match, speech-timeout and client errors. Any other code
        // falls through even if text was heard.
        if (!TextUtils.isEmpty(fallback)
            && (error == SpeechRecognizer.ERROR_NO_MATCH
                || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                || error == SpeechRecognizer.ERROR_CLIENT)) {
            TzDiagnosticsUtil.appendDiagnosticLog(activity, "voice_error_using_partial aiMode=" + aiMode + " text=" + fallback);
            MainActivity.resetVoiceFailureCount(activity);
            // In AI mode the partial goes straight to the prompt; only the search path logs it as
            // a recognizer success.
            if (aiMode) MainActivity.deliverAiPromptResult(activity, fallback);
            else {
                TzDiagnosticsUtil.logVoiceSuccess(activity, "recognizer_partial", fallback);
                MainActivity.runSearchQuery(activity, fallback);
            }
            return;
        }
        // Network, timeout, client and busy errors try an alternate recognizer first. If that call
        // returns false, control falls through to the later checks.
        if ((error == SpeechRecognizer.ERROR_NETWORK
            || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
            || error == SpeechRecognizer.ERROR_CLIENT
            || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
            && MainActivity.retryVoiceWithAlternateRecognizer(activity, error, "recognizer_error", replacement)) {
            return;
        }
        // Retries only when sound was detected. For example, maxRms 2.0 with no
        // beginning-of-speech qualifies, but exactly 1.5 does not.
        if ((error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
            && (heardSpeech || maxRms > 1.5f)
            && MainActivity.retryVoiceWithAlternateRecognizer(activity, error, "heard_no_match", replacement)) {
            TzDiagnosticsUtil.appendDiagnosticLog(activity, "voice_no_match_retry heard=" + heardSpeech + " maxRms=" + maxRms);
            return;
        }
        if (error == SpeechRecognizer.ERROR_AUDIO
            || error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            // The permission check decides whether the microphone check below runs at all.
            boolean hasPermission = activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            // Microphone access is only checked once the permission is granted.
            boolean hasMic = hasPermission && MainActivity.checkMicrophoneAccess(activity);
            boolean audioError = error == SpeechRecognizer.ERROR_AUDIO;
            boolean permissionError = error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS;
            // An alternate recognizer is tried only for an audio error when both the permission
            // and microphone access are present.
            if (audioError && !permissionError && hasPermission && hasMic
                && MainActivity.retryVoiceWithAlternateRecognizer(activity, error, "permission_error_with_grant", replacement)) {
                return;
            }
            // An audio error with working mic access counts as a route problem. The route-error
            // message appears only when noteVoiceFailureAndMaybeSupport returns false.
            if (audioError && hasMic) {
                if (MainActivity.noteVoiceFailureAndMaybeSupport(activity, "audio_route_error", error, heardSpeech, maxRms)) {
                    MainActivity.stopAiPromptListening(activity);
                    MainActivity.clearWeatherCityPromptListening(activity);
                } else {
                    MainActivity.getStatusText(activity).setText(MainActivity.tr(activity, "voice_audio_route_error"));
                    Toast.makeText(activity, MainActivity.tr(activity, "voice_audio_route_error"), Toast.LENGTH_LONG).show();
                    MainActivity.stopAiPromptListening(activity);
                    MainActivity.clearWeatherCityPromptListening(activity);
                }
                return;
            }
            // Reached for a permission error, or an audio error without mic access: the failure is
            // recorded and microphone access is requested again.
            MainActivity.noteVoiceFailureAndMaybeSupport(activity, "permission_or_audio_error", error, heardSpeech, maxRms);
            MainActivity.requestMicrophoneAccess(activity);
            return;
        }
        // Network-class errors reach this point only after the earlier alternate-recognizer retry
        // returned false. In auto mode the user may be offered a mode switch instead of the
        // generic error.
        if ("auto".equals(MainActivity.getVoiceMode(activity))
            && (error == SpeechRecognizer.ERROR_NETWORK
                || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                || error == SpeechRecognizer.ERROR_CLIENT
                || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY)) {
            MainActivity.stopAiPromptListening(activity);
            MainActivity.clearWeatherCityPromptListening(activity);
            if (MainActivity.suggestVoiceModeSwitchFor(activity, error)) return;
            MainActivity.getStatusText(activity).setText(MainActivity.tr(activity, "voice_error"));
            Toast.makeText(activity, MainActivity.tr(activity, "voice_error"), Toast.LENGTH_LONG).show();
            return;
        }
        // A profile mode switch, if performed, ends handling here.
        if (MainActivity.switchNoSpeechProfileModeIfNeeded(error, activity, heardSpeech)) return;
        // The same heard condition as the retry above, reached when that retry returned false. The
        // final no-match is logged with heard set to true even if only the RMS peak qualified.
        if ((error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
            && (heardSpeech || maxRms > 1.5f)) {
            TzDiagnosticsUtil.logVoiceError(activity, "recognizer_heard_no_match", error, MainActivity.speechErrorName(activity, error), true, maxRms);
            TzDiagnosticsUtil.appendDiagnosticLog(activity, "voice_heard_no_match_final code=" + error + " maxRms=" + maxRms + " mode=" + MainActivity.getVoiceMode(activity));
            if (MainActivity.noteVoiceFailureAndMaybeSupport(activity, "heard_no_match_final", error, heardSpeech, maxRms)) {
                MainActivity.stopAiPromptListening(activity);
                MainActivity.clearWeatherCityPromptListening(activity);
                return;
            }
            MainActivity.getStatusText(activity).setText(MainActivity.tr(activity, "voice_heard_no_match"));
            Toast.makeText(activity, MainActivity.tr(activity, "voice_heard_no_match"), Toast.LENGTH_LONG).show();
            MainActivity.stopAiPromptListening(activity);
            MainActivity.clearWeatherCityPromptListening(activity);
            return;
        }
        String compatWarning = DeviceProfile.getCompatibilityWarning(activity);
        // The compatibility warning replaces the generic message only when speech never began.
        if (!heardSpeech && !TextUtils.isEmpty(compatWarning)) {
            TzDiagnosticsUtil.logVoiceError(activity, "recognizer", error, MainActivity.speechErrorName(activity, error), heardSpeech, maxRms);
            // The weather prompt is cleared before the failure is recorded, so it is cleared on
            // both outcomes of the check below.
            MainActivity.clearWeatherCityPromptListening(activity);
            if (MainActivity.noteVoiceFailureAndMaybeSupport(activity, "audio_route_warning", error, heardSpeech, maxRms)) {
                MainActivity.stopAiPromptListening(activity);
                return;
            }
            MainActivity.getStatusText(activity).setText(compatWarning);
            Toast.makeText(activity, compatWarning, Toast.LENGTH_LONG).show();
            MainActivity.stopAiPromptListening(activity);
            return;
        }

        TzDiagnosticsUtil.logVoiceError(activity, "recognizer", error, MainActivity.speechErrorName(activity, error), heardSpeech, maxRms);
        // For example, if no speech began and maxRms stayed at -120, the user sees "no audio
        // detected"; any peak above 1.5 or any detected speech gives the generic error instead.
        String message = !heardSpeech && maxRms <= 1.5f
            ? MainActivity.tr(activity, "voice_no_audio_detected")
            : MainActivity.tr(activity, "voice_error");
        // When the support check acts, it takes over the user-facing response, so no status text
        // or toast is shown.
        if (MainActivity.noteVoiceFailureAndMaybeSupport(activity, "recognizer_final", error, heardSpeech, maxRms)) {
            MainActivity.stopAiPromptListening(activity);
            MainActivity.clearWeatherCityPromptListening(activity);
        } else {
            MainActivity.getStatusText(activity).setText(message);
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            MainActivity.stopAiPromptListening(activity);
            MainActivity.clearWeatherCityPromptListening(activity);
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        if (!MainActivity.acceptVoiceCallback(activity, session, recognizer, "partial", true)) return;
        ArrayList<String> partial = partialResults == null ? null : partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String text = partial != null && !partial.isEmpty() && partial.get(0) != null ? partial.get(0).trim() : "";
        TzDiagnosticsUtil.appendDiagnosticLog(activity, "voice_partial count=" + (partial == null ? 0 : partial.size()) + " first=" + text);
        // Only non-empty text replaces the stored partial, so a later empty partial does not erase
        // earlier text.
        if (!TextUtils.isEmpty(text)) {
            partialText = text;
            MainActivity.getQueryInput(activity).setText(text);
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        // Events are only logged; no state changes.
        if (!MainActivity.acceptVoiceCallback(activity, session, recognizer, "event", true)) return;
        TzDiagnosticsUtil.appendDiagnosticLog(activity, "voice_event type=" + eventType);
    }
}
