/*
 * Plays one remote audio clip at a time through a single static MediaPlayer and keeps a speaker
 * button's icon in step with playback. toggleAudio starts the clip for a URL, pauses it when that
 * same URL is playing, and restarts it from the beginning when that URL is paused. stop releases
 * the player and resets the shared static state, including the last button's icon. One static
 * listener is told when a clip finishes.
 */
package com.oblelia.app.jokesphone.huawei.data;

import android.media.MediaPlayer;
import android.widget.ImageButton;

import com.oblelia.app.jokesphone.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class MediaPlayerManager {
    private static MediaPlayer mediaPlayer;
    private static String currentUrl;
    private static boolean isPaused = false;
    private static OnAudioCompleteListener completeListener;

    private static ImageButton lastSpeakerButton;
    public static String currentJokeId;

    public static void toggleAudio(String jokeId, String url, ImageButton speakerButton) {

        if (url == null || url.trim().isEmpty()) return;

        // Same URL as the current player: a playing clip is paused, and a paused one is stopped
        // and toggled again, which takes the else branch and prepares it anew from the start;
        // while it is still preparing, neither case holds and the call does nothing.
        if (mediaPlayer != null && currentUrl != null && currentUrl.equals(url)) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                isPaused = true;
                speakerButton.setImageResource(R.drawable.speaker);
                lastSpeakerButton = speakerButton;
            } else if (isPaused) {
                stop();
                toggleAudio(jokeId, url, speakerButton);
            }
        } else {
            // Releasing any previous player first keeps a single clip playing and resets the
            // previous button's icon before the new button is remembered.
            stop();
            currentUrl = url;
            currentJokeId = jokeId;
            lastSpeakerButton = speakerButton;
            isPaused = false;
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(url);
                // Playback begins only after asynchronous preparation, so the icon switches to
                // speaker_off when sound actually starts.
                mediaPlayer.setOnPreparedListener(mp -> {
                    mp.start();
                    speakerButton.setImageResource(R.drawable.speaker_off);
                });
                mediaPlayer.setOnCompletionListener(mp -> {
                    if (speakerButton != null) {
                        speakerButton.setImageResource(R.drawable.speaker);
                    }
                    if(completeListener != null) {
                        completeListener.onAudioComplete(jokeId);
                    }
                    // Calling stop after notifying the listener releases the player, so the next
                    // toggle for the same URL prepares it again.
                    stop();
                });
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                // A failure while setting up is reported to Crashlytics, and stop clears the
                // half-built player and state.
                FirebaseCrashlytics.getInstance().recordException(new Exception("Error_ToggleAudio: " + e.getLocalizedMessage()));
                stop();
            }
        }
    }

    public static void stop() {

        try {
            if (mediaPlayer != null) {
                // MediaPlayer.stop is called only when playing or paused, since it is not valid in
                // every player state; release runs either way.
                if (mediaPlayer.isPlaying() || isPaused)
                    mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_StopAudio" + e.getLocalizedMessage()));
        }
        // These resets run even if stopping or releasing threw, because the catch above swallows
        // the exception.
        mediaPlayer = null;
        currentUrl = null;
        isPaused = false;

        if (lastSpeakerButton != null) {
            lastSpeakerButton.setImageResource(R.drawable.speaker);
            lastSpeakerButton = null;
        }
        currentJokeId = null;
    }

    public static boolean isPaused() {
        return isPaused;
    }

    public interface OnAudioCompleteListener {
        void onAudioComplete(String jokeId);
    }

    public static void setOnAudioCompleteListener(OnAudioCompleteListener listener) {
        completeListener = listener;
    }
}
