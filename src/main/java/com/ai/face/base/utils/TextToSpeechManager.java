/*
 * Queues text messages and speaks them one at a time through an Android TextToSpeech engine for a
 * fixed locale. The engine is created 200 ms after construction, or on demand by speak. Until
 * onInit reports success and the locale is accepted, speak only stores the latest message, which
 * onInit then replays. Once the engine is ready, messages go into a FIFO queue: enqueueMessage
 * starts playback when nothing is speaking, and the progress listener's onDone and onError each
 * pull the next message. shutdown releases the engine, so a later speak builds a new one.
 */
package com.ai.face.base.utils;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

public class TextToSpeechManager implements TextToSpeech.OnInitListener {

    private static final String TAG = "TextToSpeechManager";
    private Context context;
    private TextToSpeech textToSpeech;  // 直接使用 TextToSpeech
    private boolean isTTSReady = false;
    private final Queue<String> speechQueue = new LinkedList<>();
    private boolean isSpeaking = false;
    private OnSpeechCompletedListener onSpeechCompletedListener;
    private OnInitializationCompletedListener initializationCompletedListener;
    private String messageToSpeakAfterInit;
    private boolean isInitializing = false;
    private Locale locale;

    public TextToSpeechManager(Context context, Locale locale) {
        this.context = context;
        this.locale = locale;
        // A Handler made without a Looper argument binds to the calling thread's Looper, so the
        // constructor must run on a thread that has one, such as the main thread.
        new Handler().postDelayed(this::initializeTextToSpeech, 200);

    }

    private void initializeTextToSpeech() {
        // Stops a second engine from being created while one is still waiting for onInit. The flag
        // is cleared on success and on failure, so a later speak can retry.
        if (!isInitializing) {
            isInitializing = true;
            textToSpeech = new TextToSpeech(context, this);  // 初始化时传入 this
        }
    }

    private void handleInitializationFailure(String reason) {
        isInitializing = false;
        isTTSReady = false;
        Log.e(TAG, "TTS Initialization failed: " + reason);
        if (textToSpeech != null) {
            textToSpeech.shutdown();
            textToSpeech = null;
        }

        // On a language failure, onInit passes a reason that contains this phrase, so both missing
        // data and an unsupported locale open the data-install screen, while a bad init status
        // does not. NEW_TASK allows starting it from a non-Activity context.
        if (reason.contains("missing data")) {
            Intent installIntent = new Intent();
            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(installIntent);
        }
    }

    private boolean isTTSSupported(Context context) {
        TextToSpeech ttsChecker = new TextToSpeech(context, status -> {
        });
        int availability = ttsChecker.isLanguageAvailable(Locale.US);
        boolean isSupported = availability != TextToSpeech.LANG_MISSING_DATA &&
                availability != TextToSpeech.LANG_NOT_SUPPORTED;
        ttsChecker.shutdown();
        return isSupported;
    }

    private void setMaxVolume() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        if (currentVolume == 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        }
    }

    private void setTTSProgressListener() {
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                isSpeaking = true;
            }

            @Override
            public void onDone(String utteranceId) {
                isSpeaking = false;
                playNextInQueue();
            }

            @Override
            public void onError(String utteranceId) {
                isSpeaking = false;
                playNextInQueue();
            }
        });
    }

    private void enqueueMessage(String message) {
        if (isEmptyOrNull(message)) return;
        speechQueue.add(message);
        // isSpeaking is set before the call, so a second message that arrives before onStart is
        // only queued.
        if (!isSpeaking && isTTSReady) {
            isSpeaking = true;
            playNextInQueue();
        }
    }

    private void playNextInQueue() {
        if (!speechQueue.isEmpty() && isTTSReady) {
            String nextMessage = speechQueue.poll();
            // QUEUE_FLUSH is used because this class's own queue keeps the order. The text also
            // serves as the utterance id, so identical messages share one id.
            textToSpeech.speak(nextMessage, TextToSpeech.QUEUE_FLUSH, null, nextMessage);
        }
    }

    private boolean isEmptyOrNull(String message) {
        // Drops null, blank input and the literal text null, compared after trimming and ignoring
        // case.
        return message == null || message.trim().isEmpty() || message.trim().equalsIgnoreCase("null");
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int languageResult = textToSpeech.setLanguage(locale);
            if (languageResult == TextToSpeech.LANG_MISSING_DATA || languageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(TAG, "Language not supported or missing data.");
                handleInitializationFailure("Language not supported or missing data.");
                return;
            }
            isTTSReady = true;
            isInitializing = false;

            // isTTSReady is now true, so this speak call goes straight to enqueueMessage.
            if (messageToSpeakAfterInit != null) {
                speak(messageToSpeakAfterInit);
                messageToSpeakAfterInit = null;
            }

            setTTSProgressListener();
        } else {
            Log.e(TAG, "Initialization failed with status: " + status);
            handleInitializationFailure("Initialization failed with status: " + status);
        }
    }

    public void speak(String message) {
        speak(message, null);
    }

    public void setOnInitializationCompletedListener(OnInitializationCompletedListener listener) {
    }

    public void speak(String message, OnSpeechCompletedListener listener) {
        if (textToSpeech == null || !isTTSReady) {
            initializeTextToSpeech();
            // Only one pending message is kept; a second call before initialization finishes
            // replaces the first.
            messageToSpeakAfterInit = message;
            return;
        }
        enqueueMessage(message);
    }

    public void shutdown() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
            isTTSReady = false;
            isSpeaking = false;
        }
    }

    public void stop() {
        // Queued messages are kept. With isSpeaking cleared, the next enqueued message restarts
        // playback from the head of the queue.
        if (isTTSReady && textToSpeech != null) {
            isSpeaking = false;
            textToSpeech.stop();
        }
    }

    public boolean isTTSReady() {
        return isTTSReady;
    }

    public interface OnSpeechCompletedListener {
    }

    public interface OnInitializationCompletedListener {
    }
}
