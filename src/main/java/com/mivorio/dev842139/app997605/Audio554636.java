/*
 * Runs a screen that lists an audio playlist and controls playback through a bound AudioService,
 * with a bound AudioCacheService for downloads and cached-file bookkeeping. The playlist is either
 * built at once from resource arrays or produced in the background by Audio554636_PlaylistManager.
 * The manager's results, like the player's state changes, come back as local broadcasts registered
 * in onStart and dropped in onStop. Commands go to the services as intents, while the activity
 * keeps its Playlist in step with the service's list so the transport bar, seek bar and row
 * indicators follow the service. Long-pressing a row leads either to a two-stage track-info dialog
 * or to a permission chain (system write settings, then storage) before SetRingtoneService is
 * started, and shuffle and repeat modes persist in shared preferences.
 */
package com.mivorio.dev842139.app997605;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An activity that displays a list of songs to play.
 */
public class Audio554636 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemSelectedListener, PlaylistAdapter.OnContextMenuListener {
    /**
     * Resource id of the app name, resolved once in onCreate; -1 means it has not been looked up
     * yet. The name is only used as share text when nothing better describes the track.
     */
    int appNameRes = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set from the binder when cacheConnection connects. Cache actions use it directly when
     * present and otherwise fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean enabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The list shown in the RecyclerView. When the bound service already plays a matching list,
     * this field is replaced by the service's own instance, so index and state changes made on
     * either side are seen by both.
     */
    private Playlist playlist;
    private AudioCacheController cacheClient;

    /**
     * Obtained from the binder in playerConnection and cleared in onDestroy. It is null until the
     * connection arrives, so the code checks it before each use.
     */
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // These relate to Android M runtime permissions
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It is kept
     * apart from the 1 to 3 codes used for the runtime storage permission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    // And this one captures REQUEST_RINGTONE, REQUEST_NOTIFICATION, or REQUEST_ALARM
    private int permissionRequestCode = -1;
    // And this one holds the arg needed to call startSetRingtoneService
    private int permissionRequestArg = -1;

    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the same toast instead of creating another one.
     */
    private Toast toast = null;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here from
     * lookup callbacks run on that thread and can touch views and managed dialogs.
     */
    private final Handler handler = new Handler();

    private PlayerType playerType = PlayerType.STREAM;
    private int lastRotation = -1;
    private int toolbarColor;
    private int defaultColor = -536870913;
    private int accentColor = -536870913;
    private int autoPlayTrack = -1;  // >=0 means auto-play the specified track
    /**
     * serviceBound becomes true in onServiceConnected, and serviceBinding marks a bind request
     * already issued. onStart binds only when both are false, and onStop unbinds when either is
     * true and then clears both, so the two connections are never bound twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the matching context-menu entries in populateContextMenu and are checked
     * again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the resource track list must be expanded by the playlist manager. It decides
     * whether onCreate, onRestart and onStop load or save the list through the manager, and it is
     * kept across recreation.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
     */
    private boolean configChanging;

    // Blinks the current time while paused
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time text between visible and invisible, so a paused track's
     * time flashes. resetBlink stops the timer and forces the text visible, so the time is not
     * left hidden after a tick.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Let's track the status text here for restoring after pausing, stopping, etc
    private String statusText;

    // When a track is long-pressed, we show some info about it. Let's keep track of it when
    // we change orientation etc.
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState and
     * reapplied when the dialog is prepared, so a rotation keeps the reader's place; each new
     * lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog, filled by the lookup callbacks before DIALOG_TRACK_INFO is shown
     * and saved in the instance state. A null or empty value hides that section of the dialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * True while the info dialog should be visible; its OK button and its cancel listener both
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown and read in
     * onPrepareDialog to start the lookup. Non-null means a lookup is under way, and it is saved
     * across recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata page came back bad. It is written in the metadata
     * callback and read when a new lookup starts; volatile makes the write visible whichever
     * thread runs that callback.
     */
    volatile String lastBadUri;

    // For downloading the playlist
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists,
     * and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    private CacheSyncTask cacheTask;

    /**
     * True only for a non-null uri other than lastBadUri; while lastBadUri is null, any non-null
     * uri qualifies. A false result makes the live-stream lookup skip the network and show only
     * what the item already holds.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return (uri != null && !uri.equals(lastBadUri));
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on connection to the player service. It refreshes the player UI, reconciles the
        // activity's list with the service's list, and then serves a pending autoplay or refresh
        // request.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The referent can still be null here, which is why the code below checks audioService
            // before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update the player UI if appropriate
            updatePlaybackUi();

            // A service already paused on this list gets the blinking time at once, not only after
            // its next state broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // If the service is already playing our list, sync up with it
                if (serviceList == null || serviceList.size() == 0) {
                    // An empty or missing service list is replaced by ours, with the start index
                    // reset and auto-start off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // On a match, the activity adopts the service's instance and points the
                    // adapter at it, so rows show the service's current track. On a mismatch
                    // neither list changes, and the service stays on its own list.
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // sync the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // A requested track is played here when the playlist existed before the
                // connection; otherwise refreshPlaylistAdapter serves it when the list arrives.
                // Either path resets the request to -1 so it plays once.
                if (autoPlayTrack >= 0) {
                    // Start playing the specified track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Run after the sync because getRepeatMode and getShuffleMode can fall back to the
            // playlist or the service's modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connection the cache service is given audio_cache.dat through selectFile and then
        // Audio554636_cache.dat through mergeAndDelete, in that order, on each connect.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio554636_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Marks the cache service unbound so isCacheFileAvailable and the cache actions stop
            // relying on it.
            cacheServiceBound = false;
            cacheClient = null;
        }
    };

    /**
     * Builds share text. With a title, it is the title plus, in brackets, whichever of artist,
     * album and year are non-empty, joined by ", " in that order. The item's uri is added when
     * hasShareableUri allows. Without a title only the uri is used. The result always goes through
     * the listening_to format. Example: title "Intro", artist "X", album "Y", no year gives "Intro
     * (X, Y)" before formatting.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void applyToolbarColors(int color) {
        // -1 asks for the toolbar theme's primary color. Any other value becomes defaultColor
        // directly. If the theme attribute resolves to 0, defaultColor keeps its previous value.
        if (color == -1) {
            // Use the primary color of the toolbar theme for the controls
            int appearance = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (appearance != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, appearance));
                this.defaultColor = color;
            }
        } else {
            // Use the specified color to colorize the controls
            defaultColor = color;
        }

        // By default, the accent color is the same as the primary.
        accentColor = defaultColor;
        int appearance = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (appearance != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, appearance), defaultColor);
        }

        ImageView view = findViewById(R.id.play);
        if (view != null) {
            // SRC_IN paints the color only where the icon is opaque, so each drawable keeps its
            // shape and only changes color.
            view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(defaultColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(defaultColor);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(defaultColor);
        }
    }

    /**
     * Also records the text in statusText, which is saved in the instance state and compared with
     * no_track elsewhere. The view is looked up again when null because onStop clears
     * trackTitleView.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String timeString) {
        // Looked up once and cached; if the layout lacks the view, the text is silently dropped.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid index with an item, not a
     * live stream, and a phone radio when a ringtone is wanted. Each failure shows a long toast;
     * only when all pass does SetRingtoneService start with the item, the playlist folder and the
     * sound type.
     */
    private void startSetRingtoneService(int selectedIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(selectedIndex)) {
                    item = playlist.getItem(selectedIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String critter = getSoundTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, critter);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio554636.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev842139.app997605.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev842139.app997605.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev842139.app997605.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            String critter = getSoundTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, critter);
            Toast.makeText(Audio554636.this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for messages. Any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Called when a list item is clicked.
     *
     * @param position The position of the list item.
     */
    @Override
    public final void onPlaylistItemSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Playlist item context menu.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Each entry uses its MENU_* constant as group id and the row position as item id, and
        // onContextItemSelected decodes them the same way. An invalid position gives an empty
        // menu. The info entry appears only when the item exists.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasPhoneRadio()) {
                    // The ringtone context menu item is only enabled if
                    // Android is using the cell radio for phone service.
                    menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * MENU_RINGTONE, MENU_NOTIFICATION_SOUND and MENU_ALARM_SOUND have the same values (1, 2, 3)
     * as REQUEST_RINGTONE_PERMISSION, REQUEST_NOTIFICATION_PERMISSION and
     * REQUEST_ALARM_PERMISSION. That is why onContextItemSelected can pass the group id straight
     * to setSoundWithPermission as a request code.
     */
    private static final int MENU_TRACK_INFO = 6;

    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_CACHE = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_FORGET = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Handles the transport bar and mode indicators. Play, pause and stop go to the service as
     * intents. Prev and next either go to the service or move the local index, and shuffle and
     * repeat cycle through their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // The service is given our list on each press and then asked to play the list's
            // current index (0 with no list). PLAYER_TYPE is sent as 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev842139.app997605.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev842139.app997605.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, it takes the step itself. Otherwise only the
                // local current index moves and the rows redraw, so the next play starts from the
                // newly selected track.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on and switches back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode each time.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row position and the group id carries the action. Position -1 and
     * unknown groups go to super; every handled group returns true, whether or not anything was
     * done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        int category = item.getGroupId();
        if (position != -1) {
            switch (category) {
                case MENU_TRACK_INFO:
                    /*
                     * Show info about the specified item. The code will get the
                     * track info and then show a dialog
                     */
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            // Only the item is recorded here; the fetch itself starts in
                            // onPrepareDialog when the progress dialog is shown.
                            gettingTrackInfo = ai;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Setting a system sound needs write-settings access first. Without it, the action
                // and position are parked in permissionRequestCode and permissionRequestArg and
                // the settings screen is offered; onActivityResult then resumes through
                // setSoundWithPermission.
                case MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(MENU_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(MENU_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(MENU_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case MENU_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(MENU_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(MENU_ALARM_SOUND, position);
                        }
                    }
                    break;
                case MENU_SHARE:
                    // The chosen row is shared as plain text through ACTION_SEND; a missing
                    // playlist or item shows an error toast instead and no chooser opens.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String textToShare = describeItem(audioItem);
                                if (textToShare.length() == 0) {
                                    String appName = AppUtils.getAppName(this, appNameRes);
                                    textToShare = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType(MIME_PLAIN_TEXT);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                            } else {
                                String msg = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String msg = getString(R.string.error_no_playlist);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Play and resume both simply play the row; the service decides where within the
                // track playback begins.
                case MENU_PLAY:
                case MENU_RESUME:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_CACHE:
                    // Caching is offered only for cacheable, non-live items. The download carries
                    // a pending play intent so the player service can start the track as caching
                    // begins.
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                            // Generate a pending intent so the AudioService
                            // can start playing when caching begins.
                            int requestCode = IdGenerator.next();
                            // Flags stay 0. Each PendingIntent gets its own IdGenerator request
                            // code, because the system returns an existing PendingIntent when
                            // request code and intent match, which would merge two cache requests
                            // into one.
                            int flags = 0;
                            Playlist pl = playlist;
                            String title = ai.title;
                            Intent playIntent = new Intent("com.mivorio.dev842139.app997605.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev842139.app997605.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev842139.app997605.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                playIntent.putExtra("com.mivorio.dev842139.app997605.extra.PLAYLIST_ID", pl.id);
                            }
                            String actionPrefix = Audio554636_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.mivorio.dev842139.app997605.extra.PLAYLIST_MANAGER_PREFIX",
                                    actionPrefix);
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev842139.app997605.extra.TITLE", title);
                            }
                            // A second pending intent, for the playlist manager's load of the
                            // saved playlist file, travels inside the play intent under
                            // PLAYLIST_LOAD_INTENT.
                            Intent loadIntent = Audio554636_PlaylistManager.createLoadIntent(this,
                                    "Audio554636_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent,
                                    flags);
                            playIntent.putExtra("com.mivorio.dev842139.app997605.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, flags);
                            // With the cache service bound the download is asked for directly.
                            // Otherwise the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY true, carrying the play pending intent.
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(ai.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev842139.app997605.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app997605.extra.FROM_URI", ai.uri);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app997605.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app997605.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                String msg = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case MENU_DOWNLOAD:
                    // Same checks as caching, but without a play intent; the unbound fallback
                    // sends AUTOPLAY false.
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(ai.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev842139.app997605.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app997605.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.mivorio.dev842139.app997605.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_FORGET:
                    // Cancelling a download has no intent fallback, so it only works while the
                    // cache service is bound.
                    if (playlist != null && cacheService != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            cacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;

                case MENU_DELETE:
                    // Deletes the item's cached file through the bound service or, when unbound,
                    // through a DELETE intent to AudioCacheService.
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(ai.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev842139.app997605.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app997605.extra.FROM_URI", ai.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_RESET:
                    // If the row is the current track of the list the service plays, playback
                    // seeks to 0 and the cached progress is cleared. For any other row only the
                    // cached progress is cleared, which needs the bound cache service. The rows
                    // redraw only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean currentList = false;
                        // If the service is playing and this item belongs to the current
                        // playlist, reset to start.
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (playlist.matches(currentPlaylist)) {
                            currentList = playlist.isCurrentIndex(position);
                        }
                        boolean changedIt = false;
                        if (currentList) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changedIt = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changedIt = true;
                        }
                        if (changedIt) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_PAUSE:
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing; for any other row they do nothing.
                    if (audioService != null && playlist != null) {
                        boolean currentList = false;
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (playlist.matches(currentPlaylist)) {
                            currentList = playlist.isCurrentIndex(position);
                        }
                        if (currentList) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_STOP:
                    if (audioService != null && playlist != null) {
                        boolean currentList = false;
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (playlist.matches(currentPlaylist)) {
                            currentList = playlist.isCurrentIndex(position);
                        }
                        if (currentList) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Prepares to show an item in the "track info" dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called each time a managed dialog is shown. For the info dialog it copies the stored
        // strings into trackInfoView. For the progress dialog it starts the lookup for
        // gettingTrackInfo, whose callbacks remove the progress dialog and show the info dialog.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // trackInfoView exists only after onCreateDialog built the info dialog;
                // showingTrackInfo guards against filling it with stale values.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View first, second;
                    TextView info;

                    // A missing or empty title still shows a line, the track_has_no_title text, so
                    // the dialog never opens without a heading.
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            String noTitle = getString(R.string.track_has_no_title);
                            textView.setText(noTitle);
                        }
                    }
                    // Each optional section is a heading, a divider line and a text view. For a
                    // null or empty value all three are GONE, so no blank block remains; otherwise
                    // all three are shown with the text.
                    first = trackInfoView.findViewById(R.id.artist_heading);
                    second = trackInfoView.findViewById(R.id.artist_line);
                    info = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (first != null) {
                            first.setVisibility(View.GONE);
                        }
                        if (second != null) {
                            second.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    } else {
                        if (first != null) {
                            first.setVisibility(View.VISIBLE);
                        }
                        if (second != null) {
                            second.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoArtist);
                            info.setVisibility(View.VISIBLE);
                        }
                    }

                    first = trackInfoView.findViewById(R.id.album_heading);
                    second = trackInfoView.findViewById(R.id.album_line);
                    info = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (first != null) {
                            first.setVisibility(View.GONE);
                        }
                        if (second != null) {
                            second.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    } else {
                        if (first != null) {
                            first.setVisibility(View.VISIBLE);
                        }
                        if (second != null) {
                            second.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoAlbum);
                            info.setVisibility(View.VISIBLE);
                        }
                    }

                    first = trackInfoView.findViewById(R.id.year_heading);
                    second = trackInfoView.findViewById(R.id.year_line);
                    info = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (first != null) {
                            first.setVisibility(View.GONE);
                        }
                        if (second != null) {
                            second.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    } else {
                        if (first != null) {
                            first.setVisibility(View.VISIBLE);
                        }
                        if (second != null) {
                            second.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoYear);
                            info.setVisibility(View.VISIBLE);
                        }
                    }

                    first = trackInfoView.findViewById(R.id.shoutcast_heading);
                    second = trackInfoView.findViewById(R.id.shoutcast_line);
                    info = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (first != null) {
                            first.setVisibility(View.GONE);
                        }
                        if (second != null) {
                            second.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    } else {
                        if (first != null) {
                            first.setVisibility(View.VISIBLE);
                        }
                        if (second != null) {
                            second.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoShoutcast);
                            info.setVisibility(View.VISIBLE);
                        }
                    }

                    first = trackInfoView.findViewById(R.id.description_heading);
                    second = trackInfoView.findViewById(R.id.description_line);
                    info = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (first != null) {
                            first.setVisibility(View.GONE);
                        }
                        if (second != null) {
                            second.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    } else {
                        if (first != null) {
                            first.setVisibility(View.VISIBLE);
                        }
                        if (second != null) {
                            second.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoDescription);
                            info.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable, so it runs after
                            // the dialog's views have been laid out and the ScrollView knows its
                            // content height.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                scrollView.post(r);
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                /*
                 * Get track info
                 */
                final AudioItem ai = gettingTrackInfo;
                // Live streams are looked up through their metadata page. Other tracks read tags,
                // from the asset file for assets and over HTTP otherwise. With no item, only the
                // progress dialog is closed.
                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        // A uri that last returned a bad page skips the network and shows the
                        // item's own info at once, so repeated lookups of a broken stream don't
                        // wait each time.
                        if (isDifferentFromLastBad(ai.uri)) {
                            gettingTrackInfo = ai;
                            MetadataLoadListener listener = new MetadataLoadListener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastInfo shoutcastInfo, boolean badHtml) {
                                    if (badHtml) {
                                        // Recording the bad uri here is what makes the next lookup
                                        // of the same stream take the shortcut above.
                                        lastBadUri = ai.uri;
                                    }
                                    showTrackInfo(ai, shoutcastInfo);
                                }
                            };
                            MetadataLoadTask t = new MetadataLoadTask(listener);
                            trackInfoTask = t;
                            t.execute(ai.uri);
                        } else {
                            // Just show the user what he already got
                            showTrackInfo(ai, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackInfo = ai;
                        TagsLoadListener listener = new TagsLoadListener() {
                            @Override
                            public void onTagsLoaded(final String title, final String artist, final String album,
                                    final String year) {
                                // The tags callback is moved onto the handler's thread because it
                                // changes fields read by the UI and shows dialogs.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            trackInfoTask = null;
                                            gettingTrackInfo = null;
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // An empty tag title falls back to the item's title;
                                            // for example, a file with no title tag still shows
                                            // the playlist's name for it. The Shoutcast section is
                                            // forced empty because file tags carry no stream data.
                                            trackInfoTitle = (title != null && title.length() > 0) ? title : ai.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = ai.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths are relative to the playlist folder when it is non-empty.
                        // For example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                        if (ai.isAsset()) {
                            AssetTrackInfoTask t = new AssetTrackInfoTask(listener);
                            trackInfoTask = t;
                            try {
                                String uri = ai.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                t.execute(getAssets().openFd(uri));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // Just show the user what he already got
                                            showTrackInfo(ai, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            HttpTrackInfoTask t = new HttpTrackInfoTask(listener);
                            trackInfoTask = t;
                            t.execute(ai.uri);
                        }
                    }
                } else if (handler != null) {
                    // Nothing to look up, so close the progress dialog.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Clears the pending lookup at once, then builds the info text on the handler's thread. With
     * real stream data it fills the title and a stats block; otherwise it uses the item's title
     * only. Artist, album and year are always cleared, since streams carry none.
     */
    void showTrackInfo(final AudioItem ai, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText;
                    // The empty sentinel is compared by identity, so only the instance returned by
                    // ShoutcastInfo.empty() counts as no data.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String dstr = System.getProperty("line.separator");
                        String title = shoutcastInfo.getSongTitle();
                        String streamTitle;
                        // With a song title, the stream title and the song title are separated by
                        // one blank line; for example "Radio", a separator, a separator, then
                        // "Song". Without one, only the stream title is shown.
                        if (title.length() > 0) {
                            streamTitle = ai.title + dstr + dstr + title;
                        } else {
                            streamTitle = ai.title;
                        }
                        trackInfoTitle = streamTitle;

                        // Any non-zero streamStatus reads as online; for example 1 gives
                        // metadata_status_online and 0 gives metadata_status_offline.
                        int statusResId = (shoutcastInfo.streamStatus != 0) ? (R.string.metadata_status_online)
                                : (R.string.metadata_status_offline);
                        String statusLine = getString(statusResId) + dstr;

                        String listenersText = getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + dstr;

                        String peakText = getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners) + dstr;

                        String maxText = getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners) + dstr;

                        String bitrateText = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

                        // Five lines: status, current/unique listeners, peak, max and bitrate.
                        // Each but the last ends with the platform line separator.
                        shoutcastText = statusLine + listenersText + peakText + maxText + bitrateText;
                    } else {
                        trackInfoTitle = ai.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(ai.uri);
                }
            });
        }
    }

    // Steps of the track-info flow for its helper classes (TrackInfoReadyCallback,
    // TrackInfoFallbackTask), as the lookup's result paths above do them: the pending lookup is
    // cleared, and the info dialog, whose views `onPrepareDialog` fills, starts at the top.
    static void dismissTrackInfoProgress(Audio554636 a) {
        a.trackInfoTask = null;
        a.gettingTrackInfo = null;
    }

    static void updateTrackInfoViews(Audio554636 a) {
        a.trackInfoScrollY = 0;
    }

    /**
     * Named preference file holding the shuffle and repeat modes. The list scroll position and
     * playback snapshot go to getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app997605.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True only when both the service and the playlist exist and the service's list matches ours.
     * Most UI updates are gated on it, so a service playing another list leaves this screen idle.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean answer = false;
        if (audioService != null && playlist != null) {
            Playlist sl = audioService.getPlaylist();
            answer = playlist.matches(sl);
        }
        return answer;
    }

    /**
     * Before Android M, write-settings access is granted at install, so it is always true there;
     * from M on, Settings.System.canWrite reports the user's choice.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canWrite = true;
        } else {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Any phone type other than PHONE_TYPE_NONE counts as a radio. If no TelephonyManager is
     * available, the answer is true.
     */
    private boolean hasPhoneRadio() {
        boolean answer = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            int phoneTypeNone = TelephonyManager.PHONE_TYPE_NONE;
            answer = (phoneType != phoneTypeNone);
        } else {
            answer = true;
        }
        return answer;
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount reports a different state and is treated as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        String mounted = Environment.MEDIA_MOUNTED;
        return (mounted.equals(state));
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service resolves for it.
     */
    private boolean isCacheFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Ids of the two managed dialogs. The progress dialog drives the lookup; the info dialog shows
     * its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final String MIME_PLAIN_TEXT = "text/plain";

    /**
     * Expands the refresh action view to show progress. If the menu isn't built yet, the request
     * is deferred through startProgressWhenReady.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            /*
             * Since the option menu isn't ready yet, we will set a flag that
             * causes the progress bar to be displayed when it becomes ready
             * later.
             */
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu built later doesn't start progress for a refresh
     * that has already ended.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The pause button shows only when playing and the service plays this list; otherwise play
     * shows. Exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebinds the seek bar and texts to the service's state. If the service plays this list, it
     * copies duration, position and title and listens for user seeks. Otherwise it disables the
     * bar, zeroes the times and shows no_track.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                boolean hasTrack = audioService.isPrepared();
                if (hasTrack) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown text only when no title view is
                    // cached, no status is known, or the status is no_track. This keeps a more
                    // specific now-playing or error text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getTitle();
                        setTrackTitle(title);
                    }
                    String timeString;
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar and text show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeString = TimeFormat.format(duration);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater chain, which keeps re-posting
                        // itself only while the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Listen for seek bar changes.
                SeekBar.OnSeekBarChangeListener l = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only touches made by the user seek; programmatic setProgress calls from
                        // the updater and broadcasts also reach this listener and must not feed
                        // back into seekTo. The time text follows the thumb even when the service
                        // plays another list.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                };

                seekBar.setOnSeekBarChangeListener(l);

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The service is not playing. Set all UI items to 0.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // Redraws the rows so no row keeps its playing indicator.
                RecyclerView.Adapter ra = recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Copies the service's position into the bar and text every 1000 ms. It ends on its own once
     * the service stops playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Zeroes only the elapsed time; the total time and title stay as they are.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or row 0 if none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int selectedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(selectedIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index. commit writes synchronously, so the values are on disk
     * before the activity goes further.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or hands the existing one the current playlist, then
     * restores the scroll. With both a playlist and a service present, it serves a pending
     * autoplay or refresh request.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // Create an adapter now.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554636);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Playlist list refreshed, now what's playing?
        if (playlist != null && audioService != null) {
            // The requested track starts only when the service is stopped, or paused on a
            // different list. If the service is playing, or paused on this very list, the request
            // is dropped, and it is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    // Start playing the specified track.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending refresh nothing more happens and the flag is left as it is.
                if (!refreshPending) {
                    return;
                }
                boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    // Receives the PlaylistManager's results.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's broadcasts. Loaded and expanded lists replace the activity's list
         * and are synced with the service; a list not yet on disk starts an expansion; an
         * expansion error ends the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app997605.Audio554636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Did the service/player switch to a different playlist?
                boolean samePlaylistAsService = false;
                if (audioService != null) {
                    Playlist sl = audioService.getPlaylist();
                    if (sl == null) {
                        // No playlist in the service yet. We'll sync up now.
                        samePlaylistAsService = true;
                    } else {
                        samePlaylistAsService = sl.matches(playlist);
                    }
                }

                /*
                 * Reset the repeat and shuffle settings for this new list.
                 */
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();

                // The manager publishes its result through its static current playlist, not in the
                // intent; a null result leaves the old list untouched.
                Playlist pl = Audio554636_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    // Hand the new list to the service.
                    syncPlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // Saving goes back through the manager, which receives this list as its
                    // current playlist in savePlaylist.
                    savePlaylist();

                    // If the player was connected before the playlist was
                    // loaded, get syncd up now.
                    if (samePlaylistAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // After a reload onto a list the service has paused, the time starts blinking
                    // straight away.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.mivorio.dev842139.app997605.Audio554636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding the playlist.
                expandPlaylist();
            }
            else if ("com.mivorio.dev842139.app997605.Audio554636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Did the service/player switch to a different playlist?
                boolean samePlaylistAsService = false;
                if (audioService != null) {
                    Playlist sl = audioService.getPlaylist();
                    if (sl == null) {
                        // No playlist in the service yet. We'll sync up now.
                        samePlaylistAsService = true;
                    } else {
                        samePlaylistAsService = sl.matches(playlist);
                    }
                }

                /*
                 * Reset the repeat and shuffle settings for this new list.
                 */
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();

                Playlist pl = Audio554636_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    // Hand the new list to the service.
                    syncPlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // If the player was connected before the playlist was loaded, get syncd up now.
                    if (samePlaylistAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress is hidden even when the manager had no playlist to hand back.
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev842139.app997605.Audio554636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev842139.app997605.Audio554636.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is parsed with PlaylistStatus.valueOf, which throws
                // IllegalArgumentException for text that isn't a constant name; only
                // ERROR_EXPANDING is acted on.
                String statusString = intent.getStringExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Installs a skeleton list, with the same name and id as the list built in onCreate and the
     * current modes, as the manager's current playlist. It then asks the manager to expand it from
     * the track resource arrays and save the result, and shows refresh progress until
     * PLAYLIST_EXPANDED or an error arrives.
     */
    private void expandPlaylist() {
        String action = "com.mivorio.dev842139.app997605.Audio554636.PlaylistManager.action.EXPAND";
        Context context = getApplicationContext();
        Class plmClass = Audio554636_PlaylistManager.class;
        Intent intent = new Intent(action, null, context, plmClass);

        // Next, let's build the skeleton playlist and hand it off to the PlaylistManager.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio554636/playlist_2";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // Must happen before startService, since the manager reads the current playlist when it
        // handles the EXPAND action.
        Audio554636_PlaylistManager.setCurrentPlaylist(builder.build());

        // Finally, we start the expand action with the PlaylistManager.
        intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio554636_track_files);
        intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio554636_track_titles);
        intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio554636_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio554636_track_types);
        intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME", "Audio554636_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        showRefreshAction();
    }

    /**
     * Receives results from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev842139.app997605.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.mivorio.dev842139.app997605.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * The manager saves its static current playlist, so ours is installed there before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        String action = "com.mivorio.dev842139.app997605.Audio554636.PlaylistManager.action.SAVE";
        Class plmClass = Audio554636_PlaylistManager.class;
        Intent intent = new Intent(action, null, this, plmClass);
        intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME", "Audio554636_playlist.json");
        Audio554636_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the list to the service, keeping the service's current track and state.
    private void syncPlaylist(Playlist list) {
        // A service with no list simply receives ours. If the service holds a different instance
        // that doesn't match, the method returns without handing it over. A matching one passes
        // its current track and playback state to our list first.
        if (audioService != null && list != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                if (!serviceList.isSameObject((Object) playlist)) {
                    if (!serviceList.matches(list)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service's index is trusted only if the item there is the item the
                    // service is playing. Otherwise the current item is found in our list by
                    // identity, then by uri; -1 leaves our index unchanged.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = list.indexOf(current);
                            if (index == -1) {
                                index = list.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // Copied even when both are the same instance, so our list reflects the service's
                // playing, paused or stopped state.
                list.playbackState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.startIndex = 0;
        }
    }

    private void resetBlink() {
        // Both the timer and the view must exist; forcing VISIBLE undoes a stop made while the
        // text was hidden.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Redraws both mode icons from the effective modes, which come from preferences first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Reloads the content ad block.
     */
    @Override
    public void onDelayedAdLoad() {
        // The ad block in contentAdLayout is loaded again each time the base class fires its
        // delayed load.
        super.onDelayedAdLoad();
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(Audio554636.this, layout);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio554636_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The stored preference wins. Only when no value can be read does it fall back to the
     * playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode rm = loadRepeatMode();
        if (rm == null) {
            if (playlist != null) {
                rm = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    rm = audioService.getRepeatMode();
                } else {
                    rm = Playlist.RepeatMode.OFF;
                }
            }
        }
        return rm;
    }

    /**
     * Same precedence as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sm = loadShuffleMode();
        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    sm = audioService.getShuffleMode();
                } else {
                    sm = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return sm;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int theme) {
        // -1 means no swatch color, so the control bar keeps its background. The theme argument is
        // always passed on as the color for applyToolbarColors, where -1 again means the theme's
        // primary.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(theme);
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default. valueOf throws IllegalArgumentException
     * if the stored text is not a constant name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode sm = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stringValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String value = prefs.getString("PLAYLIST_MODE", stringValue);
            sm = Playlist.ShuffleMode.valueOf(value);
        }
        return sm;
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode rm = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stringValue = Playlist.RepeatMode.OFF.name();
            String value = prefs.getString("REPEAT_MODE", stringValue);
            rm = Playlist.RepeatMode.valueOf(value);
        }
        return rm;
    }

    /**
     * Applies the mode to our list, shuffling it when turned on, and to the service's list. It
     * then redraws the indicator, stores the mode in PLAYLIST_MODE and shows the message if there
     * is one. Passing null skips the toast, as the options menu does.
     */
    private void setShuffleMode(Playlist.ShuffleMode sm, String messageText) {
        // Set the playlist mode on the this list.
        if (playlist != null) {
            playlist.shuffleMode = sm;
            if (sm == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the playlist mode on the service's playlist. Only shuffle it
        // if its tracks differ from this list.
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = sm;
            // The service's list is shuffled only if we have no list or isSameOrder reports a
            // different order than ours.
            if (sm == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    serviceList.shuffle();
                } else if (!serviceList.isSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        // Refresh the UI.
        updateShuffleIndicator(sm);

        // Stored so getShuffleMode prefers it over the lists' own modes the next time the screen
        // is built.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", sm.name());
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * The service receives the mode first, then our list. The mode is stored in REPEAT_MODE, which
     * getRepeatMode reads before any list's mode.
     */
    private void setRepeatMode(Playlist.RepeatMode rm, String messageText) {
        // Set the repeat mode on the service
        if (audioService != null) {
            audioService.setRepeatMode(rm);
        }

        if (playlist != null) {
            playlist.repeatMode = rm;
        }

        updateRepeatIndicator(rm);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", rm.name());
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showingTrackInfoFromBundle = false;
        Intent intent;
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio554636_activity_title);
        int stubId = R.id.music_controls;
        // Replaces the stub with the music_controls layout. NO_ID keeps the inflated root's own id
        // instead of giving it the stub's.
        ViewStub stub = findViewById(stubId);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            // Hide the stub if nothing was inflated.
            View inflatedView = stub.inflate();
            boolean alreadyInflated = (inflatedView == null);
            if (alreadyInflated) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button shares this activity's onClick, which branches on the view id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        /*
         * Get the application's name resource.
         */
        if (appNameRes == -1) {
            appNameRes = AppUtils.getAppNameRes(this);
        }

        /*
         * Restore state
         */
        if (savedInstanceState != null) {
            // Redisplay the track information dialog, if necessary.
            showingTrackInfoFromBundle = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The info dialog is shown by the managed-dialog mechanism; these fields give
            // onPrepareDialog and the lookup their data again.
            showingTrackInfo = showingTrackInfoFromBundle;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup interrupted by recreation also counts as showing info, so the playlist load
            // below skips its expiry check.
            if (gettingTrackInfo != null) {
                showingTrackInfoFromBundle = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            // An `AutoPlayTrack` of -1 means no track was requested. A recreated screen keeps its
            // own request (-1 once served) instead of the launch one.
            autoPlayTrack = savedInstanceState == null
                    ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here; onServiceConnected and refreshPlaylistAdapter only act on it when it is
        // true.
        refreshPending = false;

        // If the playlist manager is loading, then we do not need to load ourselves.
        if (!Audio554636_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(Audio554636.this, R.array.Audio554636_track_types, R.array.Audio554636_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, so a saved playlist up to one day old is
                // acceptable.
                long ms = 1000 * 60 * 60 * 24;
                if (showingTrackInfo || showingTrackInfoFromBundle) {
                    // On screen rotate, we do not want to check for an expired playlist.
                    ms = 0;
                }
                loadPlaylist(ms);
            } else {
                // Set up the track list from the resources.
                Playlist.Builder builder = new Playlist.Builder(this);
                // A fixed list is built synchronously, with the same name and id that
                // expandPlaylist gives its skeleton, and shown at once.
                builder.name = "Audio554636/playlist_2";
                int filesResId = R.array.Audio554636_track_files;
                int titlesResId = R.array.Audio554636_track_titles;
                int descriptionsResId = R.array.Audio554636_track_descriptions;
                int trackTypesResId = R.array.Audio554636_track_types;
                Playlist.Builder tracksBuilder = builder.fromResources(this, filesResId, titlesResId, descriptionsResId,
                        trackTypesResId);
                tracksBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The PlaylistManager is working on our behalf, so when it is done
            // we will receive a broadcast.
            if (savedInstanceState == null) {
                // A recreated screen keeps its restored flags; only a fresh start decides them
                // here.
                playlistExpandable = Playlist.isExpandable(Audio554636.this, R.array.Audio554636_track_types, R.array.Audio554636_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean expanding = Audio554636_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshAction();
            }
        }

        // This must be set to support device buttons for volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display the ads
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);

        // Remember the display rotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The rotation is read from the default display when there is one.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's primary color until onToolbarSwatchReady supplies
        // another.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the section
                // views and the ScrollView.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so a later recreation doesn't
                                // bring the dialog back.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                String message = getString(R.string.getting_track_info);
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and forgets the item,
                // so its callback cannot open the info dialog afterwards.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dlg = progressDialog;
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // refreshItem is what showRefreshAction and hideRefreshAction act on; null tells them
            // the menu has no refresh item.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // Cleanup
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        blinkTask.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String appNameStr;

        switch (item.getItemId()) {
            // Repeat items apply only when a playlist exists; without one they fall through to
            // super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode rm = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode rm = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode sm = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(sm, null);
                break;
            case R.id.shuffle_mode_off:
                sm = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sm, null);
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so restoreListScroll
                // can return to it afterwards.
                saveListState();

                // Refresh the playlist in the background with the PlaylistManager.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                // Stop is sent to the service even when it plays another list; the item counts as
                // handled even when no service is bound.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                String msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                // Prefers the service's prepared track: "listening to" its title, unless that is
                // empty or no_track, plus a shareable uri. Next comes the playlist's current item.
                // The app name is used when neither gives text.
                String textToShare = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.hasShareableUri()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    textToShare = describeItem(playlist.getCurrentItem());
                }
                if (textToShare.length() == 0) {
                    appNameStr = AppUtils.getAppName(this, appNameRes);
                    textToShare = getString(R.string.listening_to, appNameStr);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(MIME_PLAIN_TEXT);
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu item matching the effective mode, SEQUENTIAL mapping to "off"
        // and anything else to "on".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode rm = getRepeatMode();
                // OFF and any unlisted mode check repeat_mode_off.
                int itemId = R.id.repeat_mode_off;
                switch (rm) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        // Saves the scroll position and playback snapshot each time the screen leaves the
        // foreground.
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * Marks that a configuration change is in progress.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for recreation, before the base class returns
        // the retained object.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // On returning to the screen, an expandable list is refreshed from the manager's last
        // status: EXPANDED triggers a new expansion, and SAVED reloads the file with a one-day
        // maximum age.
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio554636_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long ms = 1000 * 60 * 60 * 24;
                loadPlaylist(ms);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves everything needed to rebuild the info dialog, the lookup in progress, the refresh
        // state and the status text. The scroll offset is re-read from the live ScrollView only
        // while the dialog is showing.
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Establish a connection with the player service.
        if (!serviceBound && !serviceBinding) {
            // Marked before binding so a second onStart, or playTrack, doesn't issue another bind
            // while the connection is pending.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev842139.app997605.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app997605.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, so the two connections are always
            // bound and unbound together.
            bindService(new Intent("com.mivorio.dev842139.app997605.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers go through LocalBroadcastManager, so they hear only broadcasts sent
        // within this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app997605.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app997605.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app997605.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app997605.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app997605.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app997605.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app997605.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app997605.Audio554636.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app997605.Audio554636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app997605.Audio554636.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app997605.Audio554636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app997605.Audio554636.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Without a service yet, this shows the idle state; the connection callback refreshes it
        // again.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Save the playlist unless the PlaylistManager is already saving it.
            if (!Audio554636_PlaylistManager.isSaving(Audio554636.this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // setTrackTitle and updatePlaybackUi look these views up again when null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Empty or null text is ignored; otherwise the shared toast is updated and shown.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                int length = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", length);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode sm) {
        // SEQUENTIAL shows the shuffle icon in accentColor; SHUFFLE keeps the current icon and
        // switches to defaultColor. Any other value shows the icon in accentColor.
        ImageButton view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;
            switch (sm) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = defaultColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode rm) {
        // OFF shows the plain repeat icon in accentColor, ONE_TRACK the single-track icon in
        // defaultColor, and ALL_TRACKS the plain icon in defaultColor. The final SRC_IN filter
        // decides the color shown.
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (rm) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = defaultColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds.
     * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expirationTime) {
        String action = "com.mivorio.dev842139.app997605.Audio554636.PlaylistManager.action.LOAD";
        Class plmClass = Audio554636_PlaylistManager.class;
        Intent intent = new Intent(action, null, this, plmClass);
        String filename = "Audio554636_playlist.json";
        intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
        this.startService(intent);
    }

    /**
     * Moves our current index, then, if the adapter has an item at that position and the service
     * exists, gives the service our list and asks it to play that index. With no service nothing
     * is sent.
     */
    private void playTrack(int item) {
        if (playlist != null) {
            playlist.setCurrentIndex(item);
        }

        // The item comes from the adapter, so the check uses the rows as displayed.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ai = null;
        if (adapter != null) {
            ai = (AudioItem) adapter.getItem(item);
        }
        if (ai != null && audioService != null) {
            // Give the service our playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // Now start the selected track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app997605.extra.TRACK_INDEX", item);
            startService(intent);

            // Forces the title view to be looked up again, which lets updatePlaybackUi replace the
            // title with the new track's.
            trackTitleView = null;

            // If the binding has dropped, the play intent is reused to bind again;
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                // The service is not connected yet, so connect to it now.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Listens for broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to the player's state, position, now-playing text and error broadcasts.
         * Everything is ignored unless the service plays this list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only respond to the notifications that are for the current
            // playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev842139.app997605.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app997605.extra.PLAYER_TYPE", 0);
                // The state name is parsed with valueOf, which throws for a missing or unknown
                // name.
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(stateName);
                switch (ps) {
                    // While preparing, the new title and the pause button show, the blink stops
                    // and the elapsed time is zeroed.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getTitle();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // After a stop, the title is blanked unless it already reads no_track.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full refresh re-reads duration and position and restarts the
                        // once-a-second progress updates.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        // Paused shows the play button and blinks the elapsed time.
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Refresh playing indicator.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app997605.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("com.mivorio.dev842139.app997605.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev842139.app997605.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text shows no_track. Otherwise the text is blanked once the
                // service has stopped and a real title was showing.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Blank out the text if the service has stopped.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev842139.app997605.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev842139.app997605.broadcast.ERROR".equals(action)) {
                // The error text replaces the title only when the extra is present.
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Listens for broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist in the background, then redraws the
     * rows if any entry changed. onStop cancels it, and the loops check isCancelled between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio554636 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changedIt = false;
            // Runs only with a playlist and a bound cache service. Without the player service,
            // only the pinned and downloaded checks run.
            if (list != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioItem ai;
                String uri;
                if (activity.audioService != null) {
                    // Off this list, the current item is the empty item, so no row counts as the
                    // playing one.
                    boolean currentList = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (currentList) {
                        ai = activity.audioService.getCurrentItem();
                    } else {
                        ai = AudioItem.empty();
                    }
                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            uri = item.uri;
                            boolean thisOne = item.isSameItem(ai);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(uri);
                                // A pinned entry is unpinned unless caching is enabled and its
                                // file still exists.
                                if (ci.pinned) {
                                    if (!(cachingEnabled && activity.isCacheFileAvailable(ci.fileName))) {
                                        activity.cacheService.setPinned(uri, false);
                                        changedIt = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry is pinned when caching is enabled and its
                                    // file exists; otherwise its state goes back to NONE.
                                    if (cachingEnabled && activity.isCacheFileAvailable(ci.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedIt = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                // Queued entries are downloaded only when auto-download is on and
                                // the item is cacheable and not a live stream. Otherwise, entries
                                // marked playing or streaming that are not the current track of
                                // this list become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else {
                                    // Stop items that are no longer being played
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!currentList || !thisOne) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changedIt = true;
                                        }
                                    }
                                }
                            }

                            // Chores for the current playing track
                            if (currentList && thisOne) {
                                // The current track's entry follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused; a stopped player
                                // leaves it unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changedIt = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changedIt = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changedIt = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(uri);
                                if (ci.pinned) {
                                    if (!(cachingEnabled && activity.isCacheFileAvailable(ci.fileName))) {
                                        activity.cacheService.setPinned(uri, false);
                                        changedIt = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCacheFileAvailable(ci.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedIt = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changedIt;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows redraw only when the task wasn't cancelled and reported a change.
            Boolean changedIt = (Boolean) result;
            if (!isCancelled() && changedIt && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Parks the action and row in permissionRequestCode and permissionRequestArg, because the
     * permission answer arrives later in another callback. It then checks storage write
     * permission, asking with an explanation dialog when the system recommends one. With
     * permission already granted, it starts the service at once and clears the parked values.
     */
    private void setSoundWithPermission(int requestCode, int whichItem) {
        permissionRequestCode = requestCode;
        permissionRequestArg = whichItem;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                String[] permissions = new String[]{perm};
                                // The code sent is the parked one, so onRequestPermissionsResult
                                // maps it back to the same sound type.
                                ActivityCompat.requestPermissions(Audio554636.this, permissions, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining or dismissing clears the parked request, so a later
                                // answer cannot act on it.
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                };
                showConfirmDialog(msg, onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                String[] permissions = new String[]{perm};
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Codes 1 to 3 map to ringtone, notification and alarm; any other code starts
                // nothing.
                case REQUEST_RINGTONE_PERMISSION:
                    startSetRingtoneService(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    startSetRingtoneService(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    startSetRingtoneService(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestArg = -1;
        }
    }

    /**
     * The same listener serves OK and Cancel, and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Grants for codes 1 to 3 start the service with the parked row. The parked values are cleared
     * on every path afterwards, including denials and other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                // grantResults can be empty when the request is interrupted, hence the length
                // check before reading index 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtoneService(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtoneService(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtoneService(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Pass the callback to the super class
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        /*
         * We requested permission not because we want write access, but because
         * we want to update system's parts to indicate a ringtone, alarm sound,
         * or notification sound.
         */
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // The settings screen returns no useful result code, so access is checked again. The
            // parked request continues only if both values are set.
            if (canWriteSettings()) {
                // Permission to change system sounds has been granted, proceed
                // to set the sound.
                if (permissionRequestCode != -1 && permissionRequestArg != -1) {
                    setSoundWithPermission(permissionRequestCode, permissionRequestArg);
                }
            } else {
                // Permission to change system sounds has not been granted.
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Parks the action and row, then offers the system's write-settings screen for this package.
     * Its answer comes back to onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int whichItem) {
        final String manageWriteSettingsAction = "android.settings.action.MANAGE_WRITE_SETTINGS";
        final String uriString = "package:com.mivorio.dev842139.app997605";
        permissionRequestCode = requestCode;
        permissionRequestArg = whichItem;
        String msg = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package uri limits the settings screen to this app's own
                        // write-settings switch.
                        Intent intent = new Intent(manageWriteSettingsAction);
                        intent.setData(Uri.parse(uriString));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                        break;

                    default:
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        };
        showConfirmDialog(msg, onClickListener, onCancelListener);
    }

}
