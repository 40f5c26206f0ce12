/*
 * Soundboard playback service built on AudioService. Intents arriving through onStartCommand are
 * matched by action string and routed to the inherited play, pause, skip, stop, rewind and URL
 * methods. Audio focus is requested and released through the shared m_AudioFocusHelper, with
 * m_AudioFocus recording the result. On API 26 and later this uses a cached AudioFocusRequest, and
 * before that the stream-based call. A receiver registered in onCreate and removed in onDestroy
 * turns the audio-becoming-noisy broadcast into a pause command fed back through onStartCommand.
 */
package com.mivorio.dev842139.app997605;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Soundboard Service<br/>
 *
 * This class plays Soundboard Audio<br/>
 * <p/>
 * It can be controlled by intents to play, pause, stop, skip and rewind the audio
 */
public class SoundboardService extends AudioService {

  protected AudioFocusRequest audioFocusRequest = null;

  @Override
  protected final void onSourceSet(String localSource) {
    //Nothing to do
  }

  @Override
  protected final void onPlayStarted() {
    //Nothing to do
  }

  @Override
  protected final void onPlayProgress(String localSource, long seconds) {
    //Nothing to do
  }

  @Override
  protected final void onPlayCompleted() {
    //Nothing to do
  }

  @Override
  protected final void onPlayStopped() {
    //Nothing to do
  }

  @Override
  protected final void onPlayPaused() {
  }

  @Override
  final void play(Intent intent) {
    // Restart from the beginning if a sound is already playing
    if (m_PlayerState == PlaybackState.Playing && m_Player!=null && m_Player.hasCapability(PlayerWrapper.Capability.SEEK_TO)) {
      m_Player.seekTo(0);
    }
    super.play(intent);
  }

  @Override
  public final String getPlayAction() {
    return "com.mivorio.dev842139.app997605.soundboard.action.PLAY";
  }

  @Override
  public final String getPauseAction() {
    return "com.mivorio.dev842139.app997605.soundboard.action.PAUSE";
  }

  @Override
  public final String getStopAction() {
    return "com.mivorio.dev842139.app997605.soundboard.action.STOP";
  }

  @Override
  public final String getNextAction() {
    return "com.mivorio.dev842139.app997605.soundboard.action.SKIP";
  }

  @Override
  public final String getPrevAction() {
    return "com.mivorio.dev842139.app997605.soundboard.action.REWIND";
  }

  @Override
  final int getNotificationId() {
    return 1;
  }

  @Override
  final int getContentType() {
    return AudioAttributes.CONTENT_TYPE_MUSIC;
  }

  @Override
  final AudioFocusRequest getAudioFocusRequest() {
    // Built once and reused, so abandonFocus receives the same request object that requestFocus
    // was given.
    if (audioFocusRequest == null) {
      audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
          .setAudioAttributes(getAudioAttributes()).setAcceptsDelayedFocusGain(true).
              setWillPauseWhenDucked(true).
              setOnAudioFocusChangeListener(m_AudioFocusHelper).build();
    }
    return audioFocusRequest;
  }

  @Override
  final void requestAudioFocus() {
    // Request audio focus for playback
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Focus state changes only when the helper reports success. A call while already focused, or
      // with no helper, does nothing.
      if (m_AudioFocus != AudioFocus.FOCUSED && m_AudioFocusHelper != null &&
          m_AudioFocusHelper.requestFocus(getAudioFocusRequest())) {
        m_AudioFocus = AudioFocus.FOCUSED;
      }
    } else {
      if (m_AudioFocus != AudioFocus.FOCUSED && m_AudioFocusHelper != null &&
          m_AudioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
        m_AudioFocus = AudioFocus.FOCUSED;
      }
    }
  }

  @Override
  final void releaseAudioFocus() {
    // Release Audio Focus
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Only a focused service abandons focus, and it flips to NO_FOCUS only if the helper
      // confirms the abandon.
      if (m_AudioFocus == AudioFocus.FOCUSED && m_AudioFocusHelper != null &&
          m_AudioFocusHelper.abandonFocus(getAudioFocusRequest())) {
        m_AudioFocus = AudioFocus.NO_FOCUS;
      }
    } else {
      if (m_AudioFocus == AudioFocus.FOCUSED && m_AudioFocusHelper != null &&
          m_AudioFocusHelper.abandonFocus()) {
        m_AudioFocus = AudioService.AudioFocus.NO_FOCUS;
      }
    }
  }
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }
  @Override
  public void onCreate() {
    //Init stuff in parent
    super.onCreate();

    try {
      // Registered on the application context and undone in onDestroy. Exceptions from either call
      // are swallowed, so a failed registration doesn't abort creation.
      getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    } catch (Exception e) {
    }
  }
  @Override
  public void onDestroy() {
    super.onDestroy();

    //Tidy up
    try {
      getApplicationContext().unregisterReceiver(noisyReceiver);
    } catch (Exception e) {
    }
  }
  @Override
  public void onPrepared(MediaPlayer player) {
    // Runs once the MediaPlayer finishes preparing. It marks the state Playing, then sets the
    // notification text to the current title followed by the playing string in parentheses, before
    // showing it.
    setPlayerState(PlaybackState.Playing);
    updateNotification(getCurrentTitle() + " (" +
        getString(R.string.audio_notification_playing) + ")");
    showNotification();
  }
  @Override
  public int onStartCommand(final Intent intent, int flags, final int startId) {

    // A null intent is ignored. Unrecognised actions fall through every branch and likewise do
    // nothing.
    if (intent != null) {
      String action = intent.getAction();

      if ("com.mivorio.dev842139.app997605.soundboard.action.PLAY".equals(action)) {
        play(intent);

      } else if ("com.mivorio.dev842139.app997605.soundboard.action.PAUSE".equals(action)) {
        // The extra is negated: with IGNORE_PAUSE_IF_STOPPED true, pause receives false, and
        // without the extra it receives true.
        pause(!intent.getBooleanExtra("com.mivorio.dev842139.app997605.extra.IGNORE_PAUSE_IF_STOPPED", false));

      } else if ("com.mivorio.dev842139.app997605.soundboard.action.SKIP".equals(action)) {
        skip();

      } else if ("com.mivorio.dev842139.app997605.soundboard.action.STOP".equals(action)) {
        stop();

      } else if ("com.mivorio.dev842139.app997605.soundboard.action.REWIND".equals(action)){
        rewind();

      } else if ("com.mivorio.dev842139.app997605.soundboard.action.URL".equals(action)) {
        playUrl(intent);

      } else if ("com.mivorio.dev842139.app997605.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
        pauseIfPlaying();

      } else if ("com.mivorio.dev842139.app997605.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
        playIfPaused(intent);
      }
    }
    return START_NOT_STICKY; // Wait for new intents to run service
  }

  private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Fires when audio output is about to become noisy, such as a headset being unplugged. The
      // pause intent carries IGNORE_PAUSE_IF_STOPPED true and is handed straight to
      // onStartCommand, so pause(false) runs without a startService round trip.
      if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
        Intent i = new Intent("com.mivorio.dev842139.app997605.soundboard.action.PAUSE", null, context, AudioService.class);
        i.putExtra("com.mivorio.dev842139.app997605.extra.IGNORE_PAUSE_IF_STOPPED", true);
        SoundboardService.this.onStartCommand(i, 0, 0);
      }
    }
  };
}
