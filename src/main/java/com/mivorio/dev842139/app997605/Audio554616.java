/*
 * Activity screen that lists a set of audio tracks, plays them through a bound playback service
 * and manages their download cache through a second bound service. The track list either comes
 * straight from resource arrays or, when it is expandable, from a playlist-manager service that
 * loads, expands and saves it as a JSON file and reports back through local broadcasts. onStart
 * binds both services and registers three receivers, and onStop saves the list, unbinds and
 * unregisters them; the connection callbacks reconcile this screen's list with the one the
 * playback service already holds. Shuffle and repeat modes live in shared preferences and are
 * copied onto both lists. Context-menu actions set sounds after a two-step permission flow, share
 * text, drive the cache and open a track-info dialog that background metadata lookups fill.
 */
package com.mivorio.dev842139.app997605;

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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.mivorio.dev842139.app997605.AudioService.PlaybackState;
import com.mivorio.dev842139.app997605.CacheItem.CacheState;
import com.mivorio.dev842139.app997605.Playlist.AdvanceReason;
import com.mivorio.dev842139.app997605.Playlist.PlaylistType;
import com.mivorio.dev842139.app997605.Playlist.RepeatMode;
import com.mivorio.dev842139.app997605.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener, list-selection listener and context-menu populator, so the
 * control buttons and the playlist adapter all report back into this one instance.
 */
public class Audio554616 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemSelectedListener,
    PlaylistAdapter.OnContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker reachabilityChecker =
        new MivorioActivity.ParentChecker();
    /**
     * Background colour for the controls bar, taken from the toolbar swatch in
     * onToolbarSwatchReady when that swatch is not -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with the no_track string to decide whether to overwrite it, and it is saved and
     * restored across recreation.
     */
    private String statusText;
    /**
     * Playback service taken from the binder in onServiceConnected and cleared in onDestroy.
     * Callers test it for null, directly or through isPlayingThisPlaylist, because it stays unset
     * until the connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True while the cache service connection is up; onStop unbinds the cache service only when it
     * is set.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background task that reconciles cache states with the files on disk; onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated content of the track-info dialog (id 2). onCreateDialog creates it, and
     * onPrepareDialog and onSaveInstanceState read it again.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog; captured when state is saved and reapplied once the
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * These text fields hold what the track-info dialog shows. showTrackInfo and the tag callbacks
     * fill them, onPrepareDialog copies them into the view, and they are saved and restored with
     * the instance state so the dialog content survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up while the progress dialog (id 3) is up. Non-null
     * means a lookup is still owed, which is why it is parcelled into the saved state and cleared
     * when the lookup ends or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running background lookup for track info; cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * Uri of the last stream whose metadata lookup returned nothing. A later request for the same
     * uri skips the network and shows the basic info at once. It is volatile because the lookup
     * callback writes it.
     */
    volatile String lastBadUri;
    /**
     * True when the resource track list needs the playlist manager to expand it. It decides
     * between loading the saved JSON and building the list directly, and whether onStop and
     * onRestart involve the manager.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, the next service connection or adapter refresh starts track 0; each of those paths
     * clears it once it acts, and onCreate resets it.
     */
    private boolean refreshPending;
    /**
     * Set just before the activity hands over a non-configuration instance, and cleared in
     * onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu, or null before the menu exists or when refresh has been
     * removed from it; showRefreshProgress falls back to progressPending while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can show it
     * later; saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu entry is kept; set for expandable lists and saved across
     * recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is on screen; the dialog's OK button and cancel listener
     * clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheController cacheController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils, and the share fallbacks use it
     * to name the app.
     */
    int appNameRes = -1;
    /**
     * Sound request parked while permissions are asked for: 1 ringtone, 2 notification, 3 alarm,
     * or -1 for none. The type doubles as the runtime-permission request code, and the track index
     * says which playlist entry to use.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls, and on the next line for inactive indicators. Both start at the
     * same fixed value, and applyThemeColors replaces them from the theme or the toolbar swatch.
     */
    private int onColor = -536870913;
    private int offColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected, and serviceBinding turns true at the bind
     * call. onStart binds only when both are false, which stops a second bind while one is
     * pending, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches that decide which entries populateContextMenu adds, and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the pause blink; flipped on each blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor while the activity is constructed, so posted work
     * runs on the main thread; lookup results reach the dialogs through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; stays -1 if no display was returned.
     */
    private int displayRotationValue = -1;
    /**
     * Track to start automatically, or -1. It comes from the launch intent's AutoPlayTrack extra
     * on a fresh start and from saved state after recreation. A service connection or adapter
     * refresh resets it to -1 as soon as it acts on it, so the track plays once.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the playback service, bound in onStart or playTrack and unbound in onStop.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs when binding completes. It stores the service and redraws the controls from its
        // state, then reconciles the playlists and runs any pending auto-play before repainting
        // the shuffle and repeat indicators.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object; the result is null-checked
            // below before any call on it.
            Audio554616.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio554616.this.serviceBound = true;
            // Called before the playlists are reconciled, so the seek bar, times and buttons
            // reflect whatever the service was already doing.
            Audio554616.this.updatePlayerUi();
            // A track paused on this same list starts the blinking time display again.
            if (Audio554616.this.audioService != null && Audio554616.this.isPlayingThisPlaylist()
                && Audio554616.this.audioService.getState() == PlaybackState.Paused) {
                if (Audio554616.this.blinkTimer != null) {
                    Audio554616.this.blinkTimer.start();
                }
            }

            if (Audio554616.this.playlist != null && Audio554616.this.audioService != null) {
                Playlist serviceList = Audio554616.this.audioService.getPlaylist();
                // An empty or absent service list is replaced by this one; autoStart false means
                // the hand-over does not start playback by itself.
                if (serviceList == null || serviceList.size() == 0) {
                    Audio554616.this.audioService.setPlaylist(Audio554616.this.playlist);
                    Audio554616.this.audioService.startIndex = 0;
                    Audio554616.this.audioService.setAutoStart(false);
                } else if (Audio554616.this.playlist.matches(serviceList)) {
                    Audio554616.this.playlist = serviceList;
                    Audio554616.this.audioService.startIndex = 0;
                    Audio554616.this.audioService.setAutoStart(false);
                    PlaylistAdapter adapter =
                        (PlaylistAdapter) Audio554616.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A requested auto-play track wins over a pending refresh, and both flags are
                // cleared so the request runs only once. If neither is set, nothing starts.
                if (Audio554616.this.autoPlayTrack >= 0) {
                    Audio554616.this.playTrack(Audio554616.this.autoPlayTrack);
                    Audio554616.this.autoPlayTrack = -1;
                    Audio554616.this.refreshPending = false;
                } else if (Audio554616.this.refreshPending) {
                    Audio554616.this.playTrack(0);
                    Audio554616.this.refreshPending = false;
                }
            }

            // The icons show the effective modes, which come from preferences first.
            Audio554616.this.updateShuffleIcon(Audio554616.this.getEffectiveShuffleMode());
            Audio554616.this.updateRepeatIcon(Audio554616.this.getEffectiveRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio554616.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service, bound together with the playback service in onStart.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio554616.this.audioCacheService =
                (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio554616.this.cacheBound = true;
            // Selects the shared cache file, then hands the screen-specific file to
            // mergeAndDelete, in that order.
            Audio554616.this.audioCacheService.selectFile("audio_cache.dat");
            Audio554616.this
                .audioCacheService
                .mergeAndDelete("Audio554616_cache.dat");
        }

        // Drops cacheController together with the flag.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio554616.this.cacheBound = false;
            Audio554616.this.cacheController = null;
        }
    };
    /**
     * Tick callback for the pause blink. Each tick sets the current-time view to VISIBLE (0) or
     * INVISIBLE (4) and flips blinkVisible, so the time flashes while paused; INVISIBLE keeps the
     * view's space, so the layout does not shift. It is started when playback pauses on this list
     * and stopped by stopTitleBlink and onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio554616.this.currentTimeView != null) {
                TextView timeView;
                boolean visible;
                if (Audio554616.this.blinkVisible) {
                    timeView = Audio554616.this.currentTimeView;
                    visible = true;
                } else {
                    timeView = Audio554616.this.currentTimeView;
                    visible = false;
                }

                timeView.setVisibility(visible ? 0 : 4);
                Audio554616.this.blinkVisible = !Audio554616.this.blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and the current-time text to the service position, then reposts itself on
     * the seek bar one second later while the service is playing. The loop therefore ends by
     * itself once playback stops or pauses. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio554616.this.audioService != null) {
                if (Audio554616.this.seekBar != null) {
                    int currentPosition = Audio554616.this.audioService.getPosition();
                    String formattedTime;
                    if (currentPosition != -1) {
                        Audio554616.this.seekBar.setProgress(currentPosition);
                        formattedTime = TimeFormat.format(currentPosition);
                    } else {
                        Audio554616.this.seekBar.setProgress(currentPosition);
                        formattedTime = "0:00";
                    }

                    Audio554616.this.setCurrentTimeText(formattedTime);
                    if (Audio554616.this.audioService.isPlaying()) {
                        Audio554616.this.seekBar.postDelayed(Audio554616.this.progressUpdater, 1000L);
                    }

                }
            }
        }
    };

    /**
     * Builds share text for an item: the title followed by album, artist and year in parentheses,
     * then the item uri when hasShareableUri allows it. With no title the uri alone is used. The
     * text is always wrapped in the listening_to string, even when it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Example: album "Blue", no artist and year "1999" give "Blue, 1999", while an
                // artist alone gives just the artist. The parts are joined with ", " in album,
                // artist, year order.
                if (haveAlbum || haveArtist || haveYear) {
                    String metadata = "";
                    if (haveAlbum) {
                        metadata = metadata + album;
                        if (haveArtist) {
                            metadata = metadata + ", " + artist;
                        }

                        if (haveYear) {
                            metadata = metadata + ", " + year;
                        }
                    } else if (haveArtist) {
                        metadata = metadata + artist;
                        if (haveYear) {
                            metadata = metadata + ", " + year;
                        }
                    } else if (haveYear) {
                        metadata = metadata + year;
                    }

                    // So a title "Intro" becomes "Intro (Blue, 1999)".
                    metadata = " (" + metadata + ")";
                    trackTitle = trackTitle + metadata;
                }

                // The uri follows the title after a single space, e.g. "Intro (Blue, 1999) " plus
                // the uri.
                if (item.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }

                    trackTitle = trackTitle + item.uri;
                }

                nowPlaying = trackTitle;
            } else {
                // No title: fall back to the uri, or leave the text empty when there is no uri
                // either.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of setting a sound, after write-settings access. It records the request, then
     * either asks for storage permission (with a rationale dialog when the platform suggests one)
     * or, when the permission is already granted, maps the type to a RingtoneManager type, starts
     * the setting and clears the pending request. A permission answer arrives in
     * onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        // Without the storage permission it must be asked for first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to request the permission, and every other
                        // outcome drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio554616.this.pendingRequestType = -1;
                                Audio554616.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type is the request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart by it.
                                ActivityCompat.requestPermissions(Audio554616.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio554616.this.pendingRequestType);
                                break;
                            default:
                                Audio554616.this.pendingRequestType = -1;
                                Audio554616.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    // Back or an outside touch abandons the request just like Cancel.
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio554616.this.pendingRequestType = -1;
                        Audio554616.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed: the permission is requested at once, again with the type as
                // the request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // Types other than 1, 2 and 3 start nothing but still clear the pending request below.
            switch (requestType) {
                case 1:
                    this.startSoundSetting(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.startSoundSetting(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.startSoundSetting(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the largest
     * acceptable age in milliseconds. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. onCreate passes 0 or one day (86,400,000 ms = 24 × 3600 ×
     * 1000), and onRestart passes one day.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev842139.app997605.Audio554616.PlaylistManager.action.LOAD", null,
            this, Audio554616_PlaylistManager.class);
        intent.putExtra(
            "com.mivorio.dev842139.app997605.PlaylistManager.extra" +
                ".FILENAME",
            "Audio554616_playlist.json");
        intent.putExtra(
            "com.mivorio.dev842139.app997605.PlaylistManager.extra" +
                ".MAX_AGE_MILLISECS",
            maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the track-info fields and opens dialog 2. The task and item are cleared first, so the
     * lookup counts as finished and onSaveInstanceState no longer saves it. The dialog work is
     * posted to the handler so it runs on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.metadataTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog before the info dialog takes its place.
                    Audio554616.this.removeDialog(3);
                    String shoutcastText;
                    if (info != null &&
                            info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty current song is added under the item title after a blank
                        // line.
                        if (info.getSongTitle().length() > 0) {
                            Audio554616.this.trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            Audio554616.this.trackInfoTitle = item.title;
                        }

                        // One line each: online or offline (a non-zero streamStatus means online),
                        // current and unique listeners, peak, maximum and bitrate, joined with the
                        // platform line separator.
                        shoutcastText = Audio554616.this
                                .getString(info.streamStatus != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                newLine +
                                Audio554616.this
                                        .getString(R
                                                .string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners) +
                                newLine +
                                Audio554616.this
                                        .getString(R
                                                .string.metadata_peak_listeners,
                                                info.peakListeners) +
                                newLine +
                                Audio554616.this
                                        .getString(R
                                                .string.metadata_max_listeners,
                                                info.maxListeners) +
                                newLine +
                                Audio554616.this.getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        Audio554616.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Audio554616.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are emptied so onPrepareDialog hides their rows; only
                    // title, stream details and description come from this path.
                    Audio554616.this.trackInfoArtist = "";
                    Audio554616.this.trackInfoAlbum = "";
                    Audio554616.this.trackInfoYear = "";
                    Audio554616.this.trackInfoDescription = item.description;
                    // A newly shown info dialog starts scrolled to the top.
                    Audio554616.this.trackInfoScrollY = 0;
                    Audio554616.this.showingTrackInfo = true;
                    Audio554616.this.showDialog(2);
                    Audio554616.this.isDifferentFromLastBad(item.uri);
                }
            });
        }

    }

    /**
     * Shows the shuffle state. SHUFFLE tints the icon with onColor and keeps the current drawable;
     * every other mode resets the shuffle drawable and tints it with offColor. Nothing happens
     * when the indicator is not in the layout.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleIndicator =
            this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies a shuffle mode to this screen's list, to the service's list, to the indicator and to
     * the PLAYLIST_MODE preference, then shows the message if one is given. Switching to SHUFFLE
     * reorders the lists; switching away only changes the mode field.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when its order differs from the local
                // list's, so a list that already matches keeps that order instead of being
                // shuffled a second time.
                boolean listsMatch = this.playlist != null && serviceList.isSameOrder(this.playlist);
                if (!listsMatch) {
                    serviceList.shuffle();
                }
            }
        }

        this.updateShuffleIcon(mode);
        // commit writes synchronously, so the mode is stored before any later getSavedShuffleMode
        // reads it.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Shows the repeat state. OFF and any other unlisted mode use the plain repeat icon in
     * offColor; ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain icon, both
     * in onColor.
     */
    private void updateRepeatIcon(RepeatMode repeat) {
        ImageView repeatIndicator =
            this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeat) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies a repeat mode to the service, to this screen's list, to the indicator and to the
     * REPEAT_MODE preference, then shows the message when it is non-empty; menu callers pass null
     * to show none.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; the
     * cancel listener covers back presses and touches outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Swaps play and pause. The buttons are looked up lazily and cached, and pause appears only
     * when the service is playing this screen's list, so playback started from another list still
     * offers play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible and takes up space.
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only for a non-null uri that differs from the last stream whose metadata lookup failed.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(this.lastBadUri);
    }

    /**
     * First step of setting a sound when write-settings access is still missing, which only
     * happens from API 23 on. It explains the need, and OK opens the system write-settings screen
     * for this package. The pending request survives until onActivityResult; Cancel, back or an
     * outside touch drops it.
     */
    private void requestSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio554616.this.pendingRequestType = -1;
                        Audio554616.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app997605"));
                        // Request code 50 is the one onActivityResult checks for this screen.
                        Audio554616.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio554616.this.pendingRequestType = -1;
                        Audio554616.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio554616.this.pendingRequestType = -1;
                Audio554616.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist playlist) {
        // Nothing happens without a service or a list.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service holds a different list object that matches this one, the
                // service's current track is carried over so that replacing the list does not
                // change what is selected. A list that does not match causes an early return, and
                // the service keeps its own list.
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }

                    // Example: if the service list says index 2 but the service is playing the
                    // item at 5, that item is searched for in the new list, first as an item and
                    // then by uri. The result is -1 when nothing is playing or the item is not
                    // found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Only a valid index is applied, so -1 leaves the new list's own selection as
                    // it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The new list copies the service's current playback state.
                playlist.playbackState = this.audioService.getState();
            }

            // Also reached when the service had no list at all; except after the early return, the
            // given list becomes the service's list.
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty text. The toast is created once with an empty message and reused
     * afterwards.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * Chooses the active and inactive tints and applies them to the controls. A swatchAccent of -1
     * means no swatch: the primary colour of the toolbar theme is used instead, and onColor keeps
     * its previous value if there is no toolbar theme. offColor is the theme's secondary colour
     * derived from onColor, or onColor itself without a theme.
     */
    private void applyThemeColors(int swatchAccent) {
        if (swatchAccent == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchAccent = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.onColor = swatchAccent;
            }
        } else {
            this.onColor = swatchAccent;
        }

        this.offColor = this.onColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.offColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.onColor);
        }

        // The transport buttons, title and times take onColor; shuffle and repeat start in
        // offColor until updateShuffleIcon and updateRepeatIcon tint them by mode.
        ImageView imageView = this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.onColor);
        }

        textView = this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.onColor);
        }

        imageView = this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
        }

        textView = this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.onColor);
        }

    }

    /**
     * Sends one playlist track to SetRingtoneService as a ringtone, notification or alarm sound.
     * The checks run in this order, and each failure ends with a long toast: external storage
     * mounted, a playlist present, a valid index with an item, not a live stream, and a device
     * with phone hardware for ringtones. The service reports back with RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void startSoundSetting(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                this.getString(R.string.unable_to_set_no_external_storage,
                    this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            } else if (!this.isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                // The item, the playlist folder and the RingtoneManager type travel as extras.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev842139.app997605.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev842139.app997605.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.dev842139.app997605.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(intent);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Finds the total-time view on first use and caches it; does nothing if the layout has none.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Starts one track. It selects the track in this screen's list and hands the list to the
     * service with auto-start off. It then sends a play intent carrying the index through
     * startService, so the service keeps running beyond the binding. Nothing is sent when there is
     * no adapter, no item at that position or no connected service; only the local selection
     * changes then.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, so the list must already be attached; recyclerView
        // itself is set in onCreate.
        PlaylistAdapter adapter =
            (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                this.audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app997605" +
                    ".extra.TRACK_INDEX",
                trackIndex);
            this.startService(intent);
            // Forgets the cached title view so the next title update looks it up again.
            this.titleView = null;
            // If not yet bound, this binds with the same intent, and the connection callback then
            // redraws the controls.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlayerUi();
            }

        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Builds the event name from a lowercased literal, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException. The default branch sits before the alarm case,
     * which does not change which case matches.
     */
    private String getSoundTypeName(int soundType) {
        int soundName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                    String.valueOf(soundType));
            case RingtoneManager.TYPE_ALARM:
                soundName = R.string.alarm_sound;
        }

        return this.getString(soundName);
    }

    /**
     * Stores the text in statusText before touching the view, so it is kept for saving even when
     * the title view is missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. First an empty
     * AUTOMATIC playlist, carrying the current modes and this class name as id, is published as
     * the manager's current list. The expand request then names the four arrays and the JSON file
     * and asks for a save afterwards, and the refresh spinner starts. A PLAYLIST_EXPANDED
     * broadcast or an ERROR_EXPANDING status stops the spinner.
     */
    private void expandPlaylist() {
        Intent intent =
            new Intent("com.mivorio.dev842139.app997605.Audio554616" +
                ".PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(),
                Audio554616_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio554616/playlist_1";
        builder.type = PlaylistType.AUTOMATIC;
        builder.shuffleMode =
            this.getEffectiveShuffleMode();
        builder.repeatMode =
            this.getEffectiveRepeatMode();
        builder.id = this.getClass().getName();
        Audio554616_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev842139.app997605" +
                ".PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio554616_track_files);
        intent.putExtra("com.mivorio.dev842139.app997605" +
                ".PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio554616_track_titles);
        intent.putExtra("com.mivorio.dev842139.app997605" +
                ".PlaylistManager.extra" +
                ".DESCRIPTIONS_RES_ID",
            R.array.Audio554616_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app997605" +
                ".PlaylistManager.extra" +
                ".TRACK_TYPES_RES_ID",
            R.array.Audio554616_track_types);
        intent.putExtra("com.mivorio.dev842139.app997605" +
                ".PlaylistManager.extra.FILENAME",
            "Audio554616_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app997605" +
                ".PlaylistManager.extra" +
                ".SAVE_AFTER_EXPANDING",
            true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Points the list at this.playlist, creating the adapter on first use, and restores the saved
     * scroll position. With a playlist and a service it then serves a pending auto-play track, or
     * else a pending refresh (track 0). Either way, playback starts only if the service is stopped
     * or paused on a different list, so a track paused on this list is not restarted.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        boolean playing;
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                this.playlist,
                R.layout.audio_list_row_audio554616);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // Example: auto-play 4 while the service is paused on this same list leaves it paused,
            // and the request is still cleared.
            if (this.autoPlayTrack >= 0) {
                playing = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped()
                    || this.audioService.isPaused() && !playing) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // Without a pending refresh there is nothing to start, and refreshPending stays as
                // it is.
                if (!this.refreshPending) {
                    return;
                }

                playing = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped()
                    || this.audioService.isPaused() && !playing) {
                    this.playTrack(0);
                }
            }

            // Cleared after either branch so the request fires only once.
            this.refreshPending = false;
        }

    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; the scroll position and player
     * state go to the activity's own getPreferences store instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev842139" +
                ".app997605" +
                ".AudioActivity",
            0);
    }

    /**
     * Preference first, then this list, then the service, then OFF. getSavedRepeatMode supplies
     * OFF when nothing was stored, so the later fallbacks are reached only when getPrefs yields
     * null.
     */
    private RepeatMode getEffectiveRepeatMode() {
        RepeatMode repeat = this.getSavedRepeatMode();
        if (repeat == null) {
            if (this.playlist != null) {
                repeat = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeat = this.audioService.getRepeatMode();
            } else {
                repeat = RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Same order as getEffectiveRepeatMode, ending in SEQUENTIAL; the saved value wins whenever
     * preferences are available.
     */
    private ShuffleMode getEffectiveShuffleMode() {
        ShuffleMode shuffle = this.getSavedShuffleMode();
        if (shuffle == null) {
            if (this.playlist != null) {
                shuffle = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffle = this.audioService.getShuffleMode();
            } else {
                shuffle = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; valueOf throws IllegalArgumentException if a
     * stored name is not a RepeatMode constant.
     */
    private RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        RepeatMode repeat = null;
        if (prefs != null) {
            repeat =
                RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        return repeat;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default; an unknown stored name makes valueOf
     * throw.
     */
    private ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        ShuffleMode mode = null;
        if (prefs != null) {
            mode = ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Scrolls to the top row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs =
            this.getPreferences(0);
        if (prefs != null) {
            int topIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(topIndex);
            }
        }

    }

    /**
     * Saves the first fully visible row to the activity's private preferences, together with this
     * list's playback state name and current index. findFirstCompletelyVisibleItemPosition returns
     * -1 when no row is fully visible, and that is stored as 0.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position =
                this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs =
                this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState",
                            this.playlist.playbackState.name());
                        editor
                            .putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True when the service's list matches this screen's list; it says nothing about whether audio
     * is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null &&
            this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate write-settings grant, so access counts as given.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * PHONE_TYPE_NONE (0) means no telephony radio, so ringtones are not offered; a missing
     * TelephonyManager counts as a phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager mgr =
            (TelephonyManager) this.getSystemService("phone");
        return mgr == null || mgr.getPhoneType() != 0;
    }

    /**
     * "mounted" is the MEDIA_MOUNTED state string.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the spinner by expanding the refresh action view. Before the menu exists it only sets
     * progressPending, so onCreateOptionsMenu can show it later.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    /**
     * Collapses the spinner if the menu item exists, and clears the deferred request in every
     * case.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressPending = false;
    }

    /**
     * Rebuilds the player controls from the service. When the service is on this list, seeking is
     * enabled, and a prepared track sets range, position, times and a missing title and starts the
     * one-second progress updates while playing. Otherwise everything is reset to zero and
     * no_track, the blink stops and the rows are redrawn.
     */
    private void updatePlayerUi() {
        // Looked up on every call because onStop drops the cached reference.
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                String time;
                int max;
                // The duration becomes the seek bar range, so seek positions and service positions
                // share one scale.
                if (this.audioService.isPrepared()) {
                    max = this.audioService.getDuration();
                    this.seekBar.setMax(max);
                    // The service title is taken only when no title view is cached, or statusText
                    // is null or equals no_track, so a title set by a broadcast is not
                    // overwritten.
                    if (this.titleView == null || this.statusText == null ||
                        this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTitle());
                    }

                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }

                    this.setCurrentTimeText(time);
                    max = this.audioService.getDuration();
                    if (max != -1) {
                        time = TimeFormat.format(max);
                    } else {
                        time = "0:00";
                    }

                    this.setTotalTimeText(time);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    // Not prepared yet: the bar goes to zero, but the time texts keep their last
                    // values.
                    this.seekBar.setProgress(0);
                }

                // A new listener is attached on every refresh and replaces the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                        int progress, boolean fromUser) {
                        // Only user drags seek, and only on this screen's list; the time text
                        // follows the thumb in both cases.
                        if (fromUser && Audio554616.this.audioService != null) {
                            if (Audio554616.this.isPlayingThisPlaylist()) {
                                Audio554616.this.audioService.seekTo(progress);
                            }

                            Audio554616.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Publishes this.playlist as the manager's current list, then asks the manager to save it to
     * the JSON file. The manager answers with PLAYLIST_SAVED, on which the receiver takes no
     * action.
     */
    private void savePlaylist() {
        Intent intent =
            new Intent("com.mivorio.dev842139.app997605.Audio554616" +
                ".PlaylistManager.action.SAVE", null, this,
                Audio554616_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app997605" +
                ".PlaylistManager.extra.FILENAME",
            "Audio554616_playlist.json");
        Audio554616_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stops the blink and forces the time view visible, so stopping never leaves it hidden; does
     * nothing if either object is missing.
     */
    private void stopTitleBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Row tap from the adapter; negative positions are ignored.
     */
    @Override
    public final void onPlaylistItemSelected(int position) {
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Builds the long-press menu for one row. The group id carries the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share), and the item id carries the row position, which is how
     * onContextItemSelected learns both. Nothing is added for an invalid position or a missing
     * playlist.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                // Without an item the generic header is used and the info entry is left out, while
                // the sound and share entries are still offered.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones need both the feature flag and a phone radio.
            if (this.ringtoneEnabled && this.isPhoneAvailable()) {
                menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Screen title reported for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio554616_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names read from the array resource activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen. With the grant and a pending request,
     * the sound flow continues with the storage step; without the grant, the request is dropped.
     * No break follows that case, so super.onActivityResult runs for 50 as well as for every other
     * code.
     */
    @Override
    public void onActivityResult(int requestCode,
        int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    if (this.pendingRequestType != -1 &&
                        this.pendingTrackIndex != -1) {
                        this.setSoundWithPermission(this.pendingRequestType,
                            this.pendingTrackIndex);
                    }
                } else {
                    this.pendingRequestType = -1;
                    this.pendingTrackIndex = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only defers to the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF
     * with a toast, and shuffle toggles between SEQUENTIAL and SHUFFLE. Next, previous, stop,
     * pause and play send the matching action intent to the service.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            switch (view.getId()) {
                // Example: an effective mode of ONE_TRACK becomes ALL_TRACKS with the
                // repeating_all_songs toast.
                case R.id.indicator_repeat:
                    RepeatMode repeatMode = this.getEffectiveRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            this.setRepeatMode(RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            this.setRepeatMode(RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                case R.id.indicator_shuffle:
                    boolean sequential = false;
                    if (this.getEffectiveShuffleMode() ==
                        ShuffleMode.SEQUENTIAL) {
                        sequential = true;
                    }

                    if (sequential) {
                        this.setShuffleMode(ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // When the service is on this list it skips ahead; otherwise only this screen's
                // selection moves and the rows are redrawn, without starting playback.
                case R.id.next:
                    if (this.isPlayingThisPlaylist()) {
                        intent =
                            new Intent(this.audioService.getNextAction(), null,
                                this,
                                this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter nextAdapter = this.recyclerView.getAdapter();
                        if (nextAdapter != null) {
                            nextAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Mirror of next, using previous() on the local list when the service is
                // elsewhere.
                case R.id.prev:
                    if (this.isPlayingThisPlaylist()) {
                        intent =
                            new Intent(this.audioService.getPrevAction(), null,
                                this,
                                this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter prevAdapter = this.recyclerView.getAdapter();
                        if (prevAdapter != null) {
                            prevAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Stop and pause are sent whenever a service is held, even if it is playing
                // another list.
                case R.id.stop:
                    if (this.audioService != null) {
                        intent =
                            new Intent(this.audioService.getStopAction(), null,
                                this,
                                this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        intent =
                            new Intent(this.audioService.getPauseAction(), null,
                                this,
                                this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                // Play hands this list to the service and starts its current index, or 0 without a
                // playlist; PLAYER_TYPE is passed as 0.
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        intent =
                            new Intent(this.audioService.getPlayAction(), null,
                                this,
                                this.audioService.getClass());
                        int position = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev842139" +
                                ".app997605" +
                                ".extra" +
                                ".TRACK_INDEX",
                            position);
                        intent.putExtra("com.mivorio.dev842139" +
                                ".app997605" +
                                ".extra" +
                                ".PLAYER_TYPE",
                            0);
                        this.startService(intent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
            }
        }

    }

    /**
     * Handles context-menu picks. The item id is the track index (-1 goes to super), and the group
     * id selects the action. Every handled group returns true even when its guards let nothing
     * happen, and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            Intent intent = null;
            AudioItem audioItem;
            switch (item.getGroupId()) {
                // Sound groups 1 to 3 first request write-settings access when it is still missing
                // (requestSettingsPermission) and otherwise go straight to the storage step; a
                // disabled feature does nothing.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(1, trackIndex);
                        } else {
                            this.requestSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(2, trackIndex);
                        } else {
                            this.requestSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(3, trackIndex);
                        } else {
                            this.requestSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                // Share builds the text with buildNowPlayingText and sends it as plain text with
                // ACTION_SEND; a missing playlist or item shows an error toast instead.
                case 4:
                    if (this.shareEnabled) {
                        int errorId = 0;
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String text = this.buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to,
                                        AppUtils.getAppName(this, this.appNameRes));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                errorId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorId = R.string.error_no_playlist;
                        }

                        if (errorId != 0) {
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
                // Track info: remembers the item and opens the progress dialog, and
                // onPrepareDialog starts the lookup.
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            this.trackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download then play: for a cacheable item that is not a live stream, a
                // PendingIntent that plays this track in AudioService is handed to the cache
                // service to fire after the download.
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type
                            .isLiveStream()) {
                            // A fresh request code for each PendingIntent stops the platform from
                            // returning an existing PendingIntent whose intent differs only in its
                            // extras.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev842139.app997605.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev842139.app997605.extra.TRACK_INDEX",
                                trackIndex);
                            playIntent.putExtra("com.mivorio.dev842139.app997605.extra.PLAYER_TYPE",
                                0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev842139.app997605.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev842139.app997605.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio554616_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev842139.app997605.extra.TITLE",
                                    title);
                            }
                            // The play intent also carries a PendingIntent that loads the saved
                            // playlist, so the service can rebuild the list by itself.
                            Intent loadIntent = Audio554616_PlaylistManager.createLoadIntent(this,
                                "Audio554616_playlist.json");
                            playIntent.putExtra("com.mivorio.dev842139.app997605.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingPlay =
                                PendingIntent.getService(this,
                                    requestCode,
                                    playIntent, 0);
                            if (pendingPlay != null) {
                                // A bound cache service is called directly. Otherwise the service
                                // is started with a DOWNLOAD intent carrying the uri, the autoplay
                                // flag and the play PendingIntent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService
                                        .download(audioItem.uri, false, true, pendingPlay);
                                } else {
                                    intent =
                                        new Intent("com.mivorio.dev842139.app997605" +
                                                ".AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev842139.app997605" +
                                            ".extra" +
                                            ".FROM_URI",
                                        audioItem.uri);
                                    intent.putExtra("com.mivorio.dev842139.app997605" +
                                            ".extra" +
                                            ".AUTOPLAY",
                                        true);
                                    intent.putExtra("com.mivorio.dev842139.app997605" +
                                            ".extra" +
                                            ".AUTOPLAY_INTENT",
                                        pendingPlay);
                                    this.startService(intent);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only, through the bound service when present, or through a started
                // DOWNLOAD intent with autoplay off.
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type
                            .isLiveStream()) {
                            if (this.audioCacheService == null) {
                                intent =
                                    new Intent(
                                        "com.mivorio.dev842139.app997605" +
                                            ".AudioCache.action" +
                                            ".DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app997605" +
                                        ".extra" +
                                        ".FROM_URI",
                                    audioItem.uri);
                                intent.putExtra("com.mivorio.dev842139.app997605" +
                                        ".extra" +
                                        ".AUTOPLAY",
                                    false);
                                this.startService(intent);
                            } else {
                                this.audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups simply play the track.
                case 14:
                case 15:
                    this.playTrack(trackIndex);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause acts only when the row is the current track of a list the service also
                // holds.
                case 16:
                    if (this.audioService != null &&
                        this.playlist != null) {
                        boolean samePlaylist =
                            this.playlist.matches(this.audioService
                                .getPlaylist());
                        boolean isCurrent = false;
                        if (samePlaylist) {
                            isCurrent = this.playlist.isCurrentIndex(trackIndex);
                        }

                        if (isCurrent) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            intent =
                                new Intent(this.audioService.getPauseAction(),
                                    null, this,
                                    this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                // Stop, with the same current-track test as pause.
                case 17:
                    if (this.audioService != null &&
                        this.playlist != null) {
                        boolean samePlaylist =
                            this.playlist.matches(this.audioService
                                .getPlaylist());
                        boolean isCurrent = false;
                        if (samePlaylist) {
                            isCurrent = this.playlist.isCurrentIndex(trackIndex);
                        }

                        if (isCurrent) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            intent =
                                new Intent(this.audioService.getStopAction(),
                                    null, this,
                                    this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                // Restart. For the current track, the service seeks to 0 and the cached progress
                // is reset. For any other track only the cached progress is reset, which needs the
                // bound cache service. The rows are redrawn when something changed.
                case 18:
                    if (this.audioService != null &&
                        this.playlist != null) {
                        boolean changed = false;
                        boolean isCurrent;
                        if (this.playlist.matches(this.audioService.getPlaylist())) {
                            isCurrent = this.playlist.isCurrentIndex(trackIndex);
                        } else {
                            isCurrent = false;
                        }

                        if (isCurrent) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the item's cached file, through the bound service or a started DELETE
                // intent.
                case 19:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (this.audioCacheService == null) {
                                intent =
                                    new Intent(
                                        "com.mivorio.dev842139.app997605" +
                                            ".AudioCache.action" +
                                            ".DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app997605" +
                                        ".extra" +
                                        ".FROM_URI",
                                    audioItem.uri);
                                this.startService(intent);
                            } else {
                                this.audioCacheService.deleteFile(audioItem.uri);
                            }
                        }
                    }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen and the playlist. The controls are inflated from a stub and wired to
     * onClick, the recycler gets a linear layout, saved dialog and flag state is restored, and the
     * auto-play request is read. Then, unless the playlist manager is already busy, an expandable
     * list is requested from the manager, while a fixed list is built at once from the resource
     * arrays and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showingInfo = false;
        super.onCreate(savedInstanceState);
        this.localBroadcastManager =
            LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio554616_activity_title);
        ViewStub inflatedView =
            this.findViewById(R.id.music_controls);
        if (inflatedView != null) {
            inflatedView.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) keeps the id that the layout itself declares.
            inflatedView.setInflatedId(-1);
            View inflated = inflatedView.inflate();
            if (inflated == null) {
                inflatedView.setVisibility(View.GONE);
            }
        }

        // The buttons are wired here, and their clicks land in onClick.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AppUtils.getAppNameRes(this);
        }

        if (savedInstanceState != null) {
            this.showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key matches one written in onSaveInstanceState.
            this.lastBadUri = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem =
                (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled item means a track-info lookup was still running; that lowers the age
            // limit passed to the load below.
            if (this.trackInfoItem != null) {
                showingInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the title through setTrackTitle puts it on screen before the service
            // connects.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh =
                savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // A recreated screen keeps its own request (-1 once served) instead of the launch one.
            this.autoPlayTrack = savedInstanceState == null
                ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A new instance never inherits a pending refresh.
        this.refreshPending = false;
        // If the manager is neither loading nor expanding, a new request is made here. Otherwise
        // the running one is left alone, only the flags are set, and the spinner is shown while it
        // expands.
        if (!Audio554616_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable =
                Playlist.isExpandable(this,
                    R.array.Audio554616_track_types,
                    R.array.Audio554616_track_files);
            if (this.playlistIsExpandable) {
                this.needRefresh = true;
                long maxAgeMillis;
                // The maximum age is 0 when a track-info dialog was open or being fetched, and one
                // day (86,400,000 ms) otherwise.
                if (!this.showingTrackInfo && !showingInfo) {
                    maxAgeMillis = 86400000L;
                } else {
                    maxAgeMillis = 0L;
                }

                this.startPlaylistLoad(maxAgeMillis);
            } else {
                // A list that needs no expansion is built straight from the four resource arrays,
                // with the same name, type and id as the expanded one and the effective modes.
                Playlist.Builder builder =
                    new Playlist.Builder(this);
                builder.name = "Audio554616/playlist_1";
                Playlist.Builder resourceBuilder = builder
                    .fromResources(this, R.array.Audio554616_track_files,
                        R.array.Audio554616_track_titles,
                        R.array.Audio554616_track_descriptions,
                        R.array.Audio554616_track_types);
                resourceBuilder.type =
                    PlaylistType.AUTOMATIC;
                resourceBuilder
                    .shuffleMode =
                    this.getEffectiveShuffleMode();
                resourceBuilder
                    .repeatMode =
                    this.getEffectiveRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags come from the resources; after recreation the restored
            // values stand.
            if (savedInstanceState == null) {
                this.playlistIsExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio554616_track_types,
                        R.array.Audio554616_track_files);
                this.needRefresh =
                    this.playlistIsExpandable;
            }

            if (Audio554616_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // The volume keys control playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this,
            this.findViewById(R.id.contentAdLayout));
        // The window service supplies the display whose rotation is kept.
        WindowManager manager =
            (WindowManager) this.getSystemService("window");
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            this.displayRotationValue = display.getRotation();
        }

        // -1 means no swatch yet; onToolbarSwatchReady applies the colours again once one is
        // known.
        this.applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs. Id 2 is the track-info dialog, built on an inflated view kept
     * in trackInfoView, and id 3 is the indeterminate progress dialog shown while a lookup runs.
     * Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog = (new AlertDialog.Builder(this))
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Both OK and cancel clear showingTrackInfo, which onPrepareDialog and
                        // onSaveInstanceState check.
                        @Override
                        public final void onClick(DialogInterface dialogInterface,
                            int which) {
                            Audio554616.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            Audio554616.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the lookup, forgets the item and removes dialog 3,
                // so the next request builds it afresh. With no task running it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio554616.this.metadataTask != null) {
                            Audio554616.this.metadataTask.cancel(true);
                            Audio554616.this.metadataTask = null;
                            Audio554616.this.trackInfoItem = null;
                            Audio554616.this.removeDialog(3);
                        }

                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the options menu. The share entry is pinned to the toolbar with
     * SHOW_AS_ACTION_ALWAYS (2) and given an icon, or removed when sharing is off. Refresh is kept
     * only when needRefresh is set, and a spinner requested earlier is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (this.shareMenuEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the parent's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this,
            this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup, stops the blink and drops the service; unbinding already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.trackInfoItem = null;
        this.blinkTimer.stop();
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options-menu picks; anything left unhandled goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, (String) null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, (String) null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, (String) null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, (String) null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(ShuffleMode.SHUFFLE, (String) null);
                handled = false;
                break;
            // Refresh saves the scroll position first, then rebuilds the list through the manager.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent =
                        new Intent(this.audioService.getStopAction(), null,
                            this,
                            this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            // Share prefers the service's prepared track: its title, unless it is no_track, inside
            // listening_to, plus the uri when shareable. Failing that it uses this list's current
            // item, and finally the app name.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null &&
                    this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null &&
                    this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to,
                        AppUtils.getAppName(this, this.appNameRes));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * Fills the dialogs each time they are shown. In dialog 2 each section (artist, album, year,
     * stream details, description) has a heading, a divider line and a text, and all three are
     * shown only when that value is non-empty. For dialog 3 the lookup for trackInfoItem starts
     * here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView headingText =
                    this.trackInfoView.findViewById(R.id.title_text);
                if (headingText != null) {
                    // An empty or missing title falls back to track_has_no_title.
                    String titleText = this.trackInfoTitle != null &&
                        this.trackInfoTitle.length() > 0 ?
                        this.trackInfoTitle :
                        this.getString(R.string.track_has_no_title);
                    headingText.setText(titleText);
                }

                View view =
                    this.trackInfoView.findViewById(R.id.artist_heading);
                View danglingLine =
                    this.trackInfoView.findViewById(R.id.artist_line);
                TextView detailText =
                    this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null &&
                    this.trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (danglingLine != null) {
                        danglingLine.setVisibility(View.VISIBLE);
                    }

                    if (detailText != null) {
                        detailText.setText(this.trackInfoArtist);
                        detailText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (danglingLine != null) {
                        danglingLine.setVisibility(View.GONE);
                    }

                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                }

                view = this.trackInfoView.findViewById(R.id.album_heading);
                danglingLine =
                    this.trackInfoView.findViewById(R.id.album_line);
                detailText =
                    this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null &&
                    this.trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (danglingLine != null) {
                        danglingLine.setVisibility(View.VISIBLE);
                    }

                    if (detailText != null) {
                        detailText.setText(this.trackInfoAlbum);
                        detailText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (danglingLine != null) {
                        danglingLine.setVisibility(View.GONE);
                    }

                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                }

                view = this.trackInfoView.findViewById(R.id.year_heading);
                danglingLine =
                    this.trackInfoView.findViewById(R.id.year_line);
                detailText =
                    this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null &&
                    this.trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (danglingLine != null) {
                        danglingLine.setVisibility(View.VISIBLE);
                    }

                    if (detailText != null) {
                        detailText.setText(this.trackInfoYear);
                        detailText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (danglingLine != null) {
                        danglingLine.setVisibility(View.GONE);
                    }

                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                }

                view =
                    this.trackInfoView.findViewById(R.id.shoutcast_heading);
                danglingLine =
                    this.trackInfoView.findViewById(R.id.shoutcast_line);
                detailText =
                    this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null &&
                    this.trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (danglingLine != null) {
                        danglingLine.setVisibility(View.VISIBLE);
                    }

                    if (detailText != null) {
                        detailText.setText(this.trackInfoShoutcast);
                        detailText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (danglingLine != null) {
                        danglingLine.setVisibility(View.GONE);
                    }

                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                }

                view =
                    this.trackInfoView.findViewById(R.id.description_heading);
                danglingLine =
                    this.trackInfoView.findViewById(R.id.description_line);
                detailText =
                    this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null &&
                    this.trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (danglingLine != null) {
                        danglingLine.setVisibility(View.VISIBLE);
                    }

                    if (detailText != null) {
                        detailText.setText(this.trackInfoDescription);
                        detailText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description text has been laid
                        // out.
                        final ScrollView scrollView =
                            (ScrollView) this.trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0,
                                        Audio554616.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (danglingLine != null) {
                        danglingLine.setVisibility(View.GONE);
                    }

                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the lookup by source: live streams fetch stream metadata over the network,
            // assets read tags from the packaged file, and anything else reads them over HTTP.
            if (this.trackInfoItem != null) {
                final AudioItem item = this.trackInfoItem;
                MivorioShoutcast.IcyMetadataCallback metadataCallback;
                if (item.type.isLiveStream()) {
                    // A stream whose last lookup failed is not tried again, and its basic info is
                    // shown straight away.
                    if (this.isDifferentFromLastBad(item.uri)) {
                        this.trackInfoItem = item;
                        metadataCallback = new MivorioShoutcast.IcyMetadataCallback() {
                            @Override
                            public final void setTrackMetadata(ShoutcastInfo metadata, String html) {
                                // A null result posts Audio554616_TrackInfoFailure to the main
                                // thread, ends the lookup and records the uri, so the next request
                                // for it skips the network.
                                if (metadata != null) {
                                    Audio554616.this.showTrackInfo(item, metadata);
                                } else {
                                    if (Audio554616.this.handler != null) {
                                        Audio554616.this.handler.post(new Audio554616_TrackInfoFailure(Audio554616.this));
                                    }

                                    Audio554616.this.metadataTask = null;
                                    Audio554616.this.trackInfoItem = null;
                                    Audio554616.this.lastBadUri = item.uri;
                                }
                            }
                        };
                        MetadataLoadTask loadTask =
                            new MetadataLoadTask(metadataCallback);
                        this.metadataTask = loadTask;
                        loadTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    // Assets are opened through the AssetManager and read by AssetTrackInfoTask;
                    // the tag callback receives this screen and the item.
                    boolean readFromAssets = item.isAsset();
                    if (readFromAssets) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Audio554616_TrackTagsCallback(this, item));
                        this.metadataTask = assetTask;

                        String streamUrl = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String fullPath = streamUrl;
                        if (folder != null && !"".equals(folder)) {
                            fullPath = folder + "/" + streamUrl;
                        }

                        try {
                            AssetFileDescriptor descriptor = this.getAssets().openFd(fullPath);
                            // The asset is looked up relative to the playlist folder (none while a
                            // restored screen's list still loads); if opening fails, the basic info
                            // is shown instead.
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio554616.this.showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote files are read by HttpTrackInfoTask from the item uri.
                        HttpTrackInfoTask httpTask = new HttpTrackInfoTask(new Audio554616_TrackTagsCallback(this, item));
                        this.metadataTask = httpTask;
                        httpTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no item to look up, the progress dialog is removed; posting defers that
                // until showDialog has returned.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio554616.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Ticks the current shuffle and repeat choices in their submenus; repeat falls back to the off
     * entry for OFF or any other value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                boolean shuffleChecked = this.getEffectiveShuffleMode() ==
                    ShuffleMode.SEQUENTIAL;
                MenuItem shuffleModeItem = shuffleSubMenu.findItem(shuffleChecked ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = this.getEffectiveRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(menuItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answer to the storage permission request. Codes 1 to 3 are the sound types, and a grant
     * starts the parked track with that type, while a denial starts nothing. The pending request
     * is cleared afterwards in every case, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSoundSetting(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSoundSetting(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSoundSetting(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Coming back to an expandable list resumes ads and asks the manager for its status. An
     * EXPANDED list is expanded again, a SAVED one is reloaded with a one-day limit, and other
     * states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio554616_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog and flag state under the keys onCreate reads. The info dialog's scroll offset
     * is captured only while that dialog is showing, and the item only while a lookup is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast",
            this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
            this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
            this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable",
            this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
        outState.putInt("AutoPlayTrack", this.autoPlayTrack);
    }

    /**
     * Binds to both services and registers the three local receivers. Binding happens only when
     * the screen is neither bound nor binding, and the cache service is bound in the same step
     * under the same guard. Each receiver is created and registered only if absent, and onStop
     * unregisters and clears it, so repeated starts never register twice. updatePlayerUi then
     * redraws the controls from whatever service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType =
            PodcastPreferences.getPlayerType(this);
        Intent intent;
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            intent =
                new Intent("com.mivorio.dev842139.app997605.audio.action.START",
                    null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app997605.extra" +
                    ".PLAYER_TYPE",
                0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            this.bindService(new Intent("com.mivorio.dev842139.app997605.AudioCache.action.START", null, this,
                AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;
        if (this.audioServiceReceiver == null) {
            intentFilter =
                new IntentFilter(
                    "com.mivorio.dev842139.app997605.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app997605.broadcast" +
                ".NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app997605.broadcast" +
                ".POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app997605.broadcast" +
                ".TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app997605.broadcast" +
                ".ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager
                    .registerReceiver(this.audioServiceReceiver,
                        intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            intentFilter =
                new IntentFilter("com.mivorio.dev842139.app997605" +
                    ".SetRingtoneService" +
                    ".RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev842139.app997605" +
                ".SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager
                    .registerReceiver(this.setRingtoneReceiver,
                        intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            intentFilter =
                new IntentFilter("com.mivorio.dev842139.app997605.Audio554616.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app997605.Audio554616" +
                ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app997605.Audio554616" +
                ".PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app997605.Audio554616" +
                ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev842139.app997605.Audio554616" +
                ".PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager
                    .registerReceiver(this.playlistManagerReceiver,
                        intentFilter);
            }
        }

        this.updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the cache task, unbinds both services, unregisters the receivers, forgets cached views and
     * hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistIsExpandable &&
            !Audio554616_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Also unbinds while a bind is still pending, since bindService has already been called in
        // that case.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * Receives the toolbar colours. A swatch colour of -1 leaves the controls background alone,
     * and the accent goes to applyThemeColors, where -1 means the theme colour is used.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor,
        int swatchAccent) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout =
                this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(swatchAccent);
    }

    /**
     * Does nothing when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Uses the audio_main layout.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService results; RINGTONE_SET and ERROR are both matched, but neither
     * changes anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app997605.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else {
                if ("com.mivorio.dev842139.app997605.SetRingtoneService.ERROR".equals(action)) {
                    ;
                }

            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the manager's current list
     * with the screen's effective modes, pass it to the service and redraw; LOADED without a list
     * does nothing. NOT_LOADED falls back to expanding from resources, an ERROR status of
     * ERROR_EXPANDING stops the spinner, and SAVED does nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playing;
            Playlist.RepeatMode repeat;
            Playlist.ShuffleMode shuffle;
            Playlist loaded;
            if ("com.mivorio.dev842139.app997605.Audio554616.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: true when the service has no list or its
                // list matches the one this screen showed until now, in which case the service
                // gets the new list too.
                playing = Audio554616.this.audioService != null && (Audio554616.this.audioService.getPlaylist() == null || Audio554616.this.audioService.getPlaylist().matches(Audio554616.this.playlist));
                repeat = Audio554616.this.getEffectiveRepeatMode();
                shuffle = Audio554616.this.getEffectiveShuffleMode();
                loaded = Audio554616_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio554616.this.playlist = loaded;
                    Audio554616.this.playlist.repeatMode = repeat;
                    Audio554616.this.playlist.shuffleMode = shuffle;
                    // syncServicePlaylist carries over the service's current track before the
                    // adapter is refreshed.
                    Audio554616.this.syncServicePlaylist(Audio554616.this.playlist);
                    Audio554616.this.refreshPlaylistAdapter();
                    Audio554616.this.updateShuffleIcon(Audio554616.this.getEffectiveShuffleMode());
                    Audio554616.this.updateRepeatIcon(Audio554616.this.getEffectiveRepeatMode());
                    // The loaded list is written back straight away; only the LOADED branch saves.
                    Audio554616.this.savePlaylist();
                    if (playing) {
                        Audio554616.this.audioService.setPlaylist(Audio554616.this.playlist);
                        Audio554616.this.audioService.startIndex = 0;
                    }

                    Audio554616.this.updatePlayerUi();
                    // As in onServiceConnected, a list that loads while playback on it is paused
                    // starts the blink again.
                    if (Audio554616.this.audioService != null && Audio554616.this.isPlayingThisPlaylist() && Audio554616.this.audioService.getState() == PlaybackState.Paused && Audio554616.this.blinkTimer != null) {
                        Audio554616.this.blinkTimer.start();
                    }

                    return;
                }
            } else if ("com.mivorio.dev842139.app997605.Audio554616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the list is built by expansion instead.
                Audio554616.this.expandPlaylist();
            } else {
                if ("com.mivorio.dev842139.app997605.Audio554616.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same steps as LOADED but without the save, and the spinner is hidden even
                    // when no list came back.
                    playing = Audio554616.this.audioService != null && (Audio554616.this.audioService.getPlaylist() == null || Audio554616.this.audioService.getPlaylist().matches(Audio554616.this.playlist));
                    repeat = Audio554616.this.getEffectiveRepeatMode();
                    shuffle = Audio554616.this.getEffectiveShuffleMode();
                    loaded = Audio554616_PlaylistManager.getCurrentPlaylist();
                    if (loaded != null) {
                        Audio554616.this.playlist = loaded;
                        Audio554616.this.playlist.repeatMode = repeat;
                        Audio554616.this.playlist.shuffleMode = shuffle;
                        Audio554616.this.syncServicePlaylist(Audio554616.this.playlist);
                        Audio554616.this.refreshPlaylistAdapter();
                        Audio554616.this.updateShuffleIcon(Audio554616.this.getEffectiveShuffleMode());
                        Audio554616.this.updateRepeatIcon(Audio554616.this.getEffectiveRepeatMode());
                        if (playing) {
                            Audio554616.this.audioService.setPlaylist(Audio554616.this.playlist);
                            Audio554616.this.audioService.startIndex = 0;
                        }
                    }

                    Audio554616.this.hideRefreshProgress();
                    return;
                }

                if ("com.mivorio.dev842139.app997605.Audio554616.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    ;
                } else if ("com.mivorio.dev842139.app997605.Audio554616.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusText = intent.getStringExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.STATUS");
                    if (statusText != null) {
                        // valueOf throws IllegalArgumentException for a status name that is not a
                        // PlaylistStatus constant; only ERROR_EXPANDING has an effect.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                        switch (status) {
                            case ERROR_EXPANDING:
                                Audio554616.this.hideRefreshProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }

    /**
     * onReceive is empty, so broadcasts reaching this receiver have no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Keeps the controls in step with playback broadcasts, which are all ignored unless the
     * service is on this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio554616.this.isPlayingThisPlaylist()) {
                return;
            }

            // The STATE extra names a PlaybackState. A missing extra makes valueOf throw
            // NullPointerException, and an unknown name makes it throw IllegalArgumentException.
            // The rows are redrawn after every state change.
            if ("com.mivorio.dev842139.app997605.broadcast.STATE_CHANGED".equals(action)) {
                String title;
                String state = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app997605.extra.PLAYER_TYPE", 0);
                switch (PlaybackState.valueOf(state)) {
                    // Stopped: seek bar and time go to zero, play is shown, the blink stops, and
                    // any shown title other than no_track is blanked.
                    case Stopped:
                        if (Audio554616.this.seekBar == null) {
                            Audio554616.this.seekBar = Audio554616.this.findViewById(R.id.seekbar);
                        }

                        if (Audio554616.this.seekBar != null) {
                            Audio554616.this.seekBar.setProgress(0);
                        }

                        Audio554616.this.setCurrentTimeText("0:00");
                        Audio554616.this.updatePlayPauseButtons(false);
                        Audio554616.this.stopTitleBlink();
                        if (Audio554616.this.statusText != null && !Audio554616.this.statusText.equals(Audio554616.this.getString(R.string.no_track))) {
                            title = "";
                            Audio554616.this.setTrackTitle(title);
                        }
                        break;
                    // Preparing shows the new title and the pause button straight away, before any
                    // position is known.
                    case Preparing:
                        if (Audio554616.this.audioService != null) {
                            Audio554616.this.setTrackTitle(Audio554616.this.audioService.getTitle());
                        }

                        Audio554616.this.updatePlayPauseButtons(true);
                        Audio554616.this.stopTitleBlink();
                        if (Audio554616.this.seekBar != null) {
                            Audio554616.this.seekBar.setProgress(0);
                        }

                        Audio554616.this.setCurrentTimeText("0:00");
                        break;
                    // Playing redraws everything, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        Audio554616.this.updatePlayerUi();
                        Audio554616.this.updatePlayPauseButtons(true);
                        Audio554616.this.stopTitleBlink();
                        break;
                    // Paused shows play and starts blinking the time.
                    case Paused:
                        Audio554616.this.updatePlayPauseButtons(false);
                        if (Audio554616.this.blinkTimer != null) {
                            Audio554616.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio554616.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                int position;
                // Position updates move the bar and time text straight from the SEEK_POSITION
                // extra, which defaults to 0.
                if ("com.mivorio.dev842139.app997605.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio554616.this.seekBar != null) {
                        position = intent.getIntExtra("com.mivorio.dev842139.app997605.extra.SEEK_POSITION", 0);
                        Audio554616.this.seekBar.setProgress(position);
                        Audio554616.this.setCurrentTimeText(TimeFormat.format(position));
                    }
                } else {
                    if ("com.mivorio.dev842139.app997605.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String newText = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.NOW_PLAYING_TEXT");
                        // Empty or missing text becomes no_track. Non-empty text is blanked while
                        // the service is stopped and a real title is already shown.
                        if (newText != null && newText.length() != 0) {
                            if (Audio554616.this.audioService != null && Audio554616.this.audioService.getState() == PlaybackState.Stopped && Audio554616.this.statusText != null && !Audio554616.this.statusText.equals(Audio554616.this.getString(R.string.no_track))) {
                                newText = "";
                            }
                        } else {
                            newText = Audio554616.this.getString(R.string.no_track);
                        }

                        Audio554616.this.setTrackTitle(newText);
                    } else {
                        if ("com.mivorio.dev842139.app997605.broadcast.TRACK_CHANGED".equals(action)) {
                            ;
                        } else if ("com.mivorio.dev842139.app997605.broadcast.ERROR".equals(action)) {
                            String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.ERROR_MESSAGE");
                            if (errorMessage != null) {
                                Audio554616.this.setTrackTitle(errorMessage);
                            }
                        }

                    }
                }
            }
        }
    }

    // Brings the cache state of every playlist track in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Screen whose playlist and services the task reads. It must be set before execute, since
         * doInBackground dereferences it, and the background thread reads the screen's fields
         * directly.
         */
        Audio554616 activity;

        /**
         * Returns whether any cache entry changed. For each track the cache knows, a pinned entry
         * whose file is gone is unpinned, and a DOWNLOADED entry is pinned if its file exists or
         * else reset to NONE. A QUEUED entry is downloaded when auto-download is on and the item
         * is cacheable, and a PLAYING or STREAMING entry that is not the current track becomes
         * STOPPED. The current track is then marked STREAMING, PLAYING or PAUSED. Without a
         * playback service only the pin and DOWNLOADED checks run.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean contentExtended = false;
            if (this.activity.playlist != null &&
                this.activity.audioCacheService != null) {
                boolean cacheEnabled =
                    CacheSettings.isCacheEnabled();
                boolean autoDownload =
                    CacheSettings.isAutoDownloadEnabled();
                boolean playlistIsPlaying = false;
                if (this.activity.audioService != null) {
                    playlistIsPlaying = this.activity.playlist.matches(this.activity.audioService
                        .getPlaylist());
                    AudioItem nowPlaying;
                    if (playlistIsPlaying) {
                        nowPlaying = this.activity.audioService.getCurrentItem();
                    } else {
                        // When another list is playing, items are compared with AudioItem.empty()
                        // instead of the service's current item.
                        nowPlaying = AudioItem.empty();
                    }

                    int trackCount = this.activity.playlist.size();

                    // The loop stops early once the task is cancelled.
                    for (int position = 0; position < trackCount && !this.isCancelled(); ++position) {
                        AudioItem item = this.activity.playlist.getItem(position);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowPlaying = item.isSameItem(nowPlaying);
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                boolean fileIsCached = false;
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A file counts as cached only when caching is enabled, the entry
                                // has a file name and that file exists at the service's local
                                // path. Example: a pinned entry whose file was deleted is unpinned
                                // and reported as a change.
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getLocalPath(cacheItem.fileName))).exists()) {
                                        fileIsCached = true;
                                    }

                                    if (!fileIsCached) {
                                        this.activity.audioCacheService.setPinned(uri, false);
                                        contentExtended = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry always reports a change: it is pinned
                                    // when its file is there, and otherwise its state returns to
                                    // NONE.
                                    if (cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getLocalPath(cacheItem.fileName))).exists()) {
                                        fileIsCached = true;
                                    }

                                    if (fileIsCached) {
                                        this.activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }

                                    contentExtended = true;
                                }

                                CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only with auto-download on, and
                                // live streams are never downloaded.
                                if (autoDownload && cacheState == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!playlistIsPlaying || !isNowPlaying)) {
                                    // A leftover PLAYING or STREAMING mark on a track that is not
                                    // the one playing here is changed to STOPPED.
                                    this.activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                    contentExtended = true;
                                }
                            }

                            // The current track's state follows the service: streaming, playing
                            // from a file, or paused.
                            if (playlistIsPlaying && isNowPlaying) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                } else {
                                    // Neither playing nor paused: the current track is left
                                    // unchanged, and no change is reported for it.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                }

                                contentExtended = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the pinned and DOWNLOADED checks run.
                    int trackCount = this.activity.playlist.size();

                    for (int position = 0; position < trackCount && !this.isCancelled(); ++position) {
                        AudioItem entry = this.activity.playlist.getItem(position);
                        if (entry != null) {
                            String uri = entry.uri;
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                boolean fileIsCached = false;
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getLocalPath(cacheItem.fileName))).exists()) {
                                        fileIsCached = true;
                                    }

                                    if (!fileIsCached) {
                                        this.activity.audioCacheService.setPinned(uri, false);
                                    } else {
                                        // A pinned entry whose file exists needs no update, so no
                                        // change is reported for it.
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getLocalPath(cacheItem.fileName))).exists()) {
                                        fileIsCached = true;
                                    }

                                    if (fileIsCached) {
                                        this.activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                } else {
                                    // Entries that are neither pinned nor DOWNLOADED are skipped
                                    // without counting as a change.
                                    continue;
                                }

                                contentExtended = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            // Boxed to a Boolean, which onPostExecute unboxes.
            return contentExtended;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean contentExtended = (Boolean) obj;
            if (!this.isCancelled() && contentExtended && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
