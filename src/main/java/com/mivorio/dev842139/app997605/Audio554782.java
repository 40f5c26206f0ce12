/*
 * Runs a playlist screen that lists audio tracks, drives an AudioService that plays them, and
 * shows playback progress, track info, cache state and ringtone actions. onStart binds the audio
 * and cache services and registers three local-broadcast receivers, and onStop undoes all of it,
 * so updates from the service reach the screen through those receivers or through
 * serviceConnection. The playlist is built straight from resource arrays, or, when it is
 * expandable, comes through Audio554782_PlaylistManager: a LOAD request is sent first, and an
 * EXPAND request follows if loading fails. Each request is answered by a broadcast that installs
 * the manager's current playlist. Shuffle and repeat modes are kept in shared preferences and
 * copied to the service's playlist.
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
 * The activity implements all three listener interfaces itself, so button clicks, adapter row taps
 * and the adapter's long-press menu all call back into it. The playlist field is the one list
 * shown on screen. A bound audioService may hold the same playlist object, a matching copy or an
 * unrelated playlist, and most handlers below test which case applies before acting.
 */
public class Audio554782 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemSelectedListener,
        PlaylistAdapter.OnContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Request codes 1 to 3 pick the ringtone type in onRequestPermissionsResult and in the
     * already-granted branch of requestRingtonePermission. REQUEST_WRITE_SETTINGS_PERMISSION comes
     * back through onActivityResult instead, so it must stay different from the three storage
     * codes.
     */
    private static final int REQUEST_WRITE_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_PERMISSION_FOR_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * These ids are for the managed showDialog, onCreateDialog and onPrepareDialog calls. They are
     * a separate id space from the request codes above, so sharing the value 2 with a request code
     * does not matter.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * This pair carries one sound request across the system settings screen and the runtime
     * permission dialog. A value of -1 in both fields means nothing is pending.
     * pendingRingtoneType receives the second argument of the request methods, which
     * onContextItemSelected fills with the list position, and that value is later passed as the
     * index to setRingtoneOrSound.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    // Player type, read from the podcast preferences
    private PlayerType playerType = PlayerType.STREAM;

    // Text currently shown as the track title
    private String statusText;

    // Signals that the activity is retaining its state in a non-configuration instance.
    private boolean retainingInstance;

    // Whether the playlist can be expanded by the playlist manager
    private boolean playlistExpandable;

    // The list of audio files or streams
    private Playlist playlist;

    private AudioCacheController cacheController;

    /**
     * onCreate assigns this and nothing clears it. Several handlers call recyclerView.getAdapter()
     * with no null check, so they can only run after onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Colors
    int appNameRes = -1;
    /**
     * This is the last background color other than -1 received by onToolbarSwatchReady, and it is
     * painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * The default equals 0xDFFFFFFF as a signed int, used until the theme supplies colors.
     */
    private int tintColor = -536870913;
    private int iconColor = -536870913;  // indicator icons in music controls

    // Our toast, so we don't get multiple messages
    private Toast toast = null;

    // Show the ringtone option on long press
    private boolean showRingtoneOption = true;

    // Show the notification sound option on long press
    private boolean showNotificationOption = true;

    // Show the alarm sound option on long press
    private boolean showAlarmOption = true;

    // Show the share option on long press
    private boolean showShareOption = true;

    // Show the share option as a toolbar action
    private boolean showShareAction = true;

    // Data bindings
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected. bindingInProgress is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending. onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * The refresh menu item is found in onCreateOptionsMenu. It stays null until the menu is
     * built, and also when the refresh action is removed. In that case showRefreshItem records the
     * request in startProgressPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * This is set when the busy indicator is requested before the menu exists. onCreateOptionsMenu
     * then expands the refresh item. The flag is kept across recreation under the key
     * StartProgressWhenActionReady.
     */
    private boolean startProgressPending;
    /**
     * The flag is true only for expandable playlists, and it decides whether the refresh action
     * stays in the options menu.
     */
    private boolean needRefreshAction;
    /**
     * Each receiver is non-null exactly while it is registered with localBroadcastManager, which
     * is from onStart until onStop. The null checks in onStart rely on this to avoid registering
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The play and pause buttons are looked up lazily and kept. updatePlayPauseButtons shows one
     * of them and hides the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Current time and track title
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    // Seek bar
    private SeekBar seekBar;

    /**
     * The cache service is set when cacheConnection connects. While it is null, the context-menu
     * download and delete actions start AudioCacheService with an explicit intent instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * onStop cancels this task and clears the field, so a scan never outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    // Blink timer
    private boolean timerVisible = false;
    /**
     * The no-argument Handler attaches to the thread that builds the activity, which is the main
     * thread. Metadata callbacks post to it so that dialogs and fields are only touched on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick applies the current value of timerVisible to the current-time label and then flips
     * the flag, so the label blinks. Paused states call start(), and showTimeIndicator calls
     * stop() and forces the label visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The runnable does nothing until currentTimeView has been found by setCurrentTimeText
            // or another lookup.
            if (currentTimeView != null)
            {
                if (timerVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timerVisible = !timerVisible;
            }
        }
    });

    // Updates the seek bar and current time while playing
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Each run polls the service once. A position of -1 shows 0:00, and any other value
            // moves the seek bar and the time label. The runnable posts itself again after 1000 ms
            // only while the service reports playing, so the loop ends on pause or stop.
            // updatePlayerUi must start it again after that.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    // Local broadcasts
    private LocalBroadcastManager localBroadcastManager;

    // Track info
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    AudioItem pendingTrackInfoItem;
    MetadataTask trackInfoTask;
    volatile String lastBadUri;

    private int displayRotation = -1;
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;

    /**
     * The view is looked up on first use and then kept. If the controls layout has no such view,
     * the call does nothing.
     */
    private void setCurrentTimeText(String value)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(value);
        }
        return;
    }

    /**
     * Returns true only when a service is bound, a local playlist exists, and Playlist.matches
     * accepts the service's playlist. Most UI updates, and all AudioServiceReceiver handling,
     * depend on this check, so playback of a different playlist does not drive these controls.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService == null) return false;
        if (playlist == null) return false;
        Playlist svcPlaylist = audioService.getPlaylist();
        return playlist.matches(svcPlaylist);
    }

    /**
     * Below API 23 (M), writing system settings needs no runtime grant, so this returns true. From
     * M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return Settings.System.canWrite(Audio554782.this);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Otherwise any phone type other than
     * PHONE_TYPE_NONE counts. The result hides the ringtone menu entry and blocks setting a
     * ringtone on devices with no phone radio.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) return true;
        else
        {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
    }

    /**
     * Only the exact MEDIA_MOUNTED state passes, so read-only or removed storage makes the
     * ringtone actions fail with a toast.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Works out tintColor and iconColor, then paints every control. With -1, it tries the toolbar
     * theme's primary color and leaves tintColor unchanged when no toolbar theme exists. Any other
     * value becomes tintColor directly. iconColor then starts as tintColor and is replaced by the
     * theme's secondary color, with tintColor as the fallback, so the shuffle and repeat icons can
     * be dimmer than the play controls.
     */
    private void applyThemeColors(int iconColor)
    {
        if (iconColor == -1) // not set
        {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                int themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResId));
                tintColor = themeColor;
                iconColor = themeColor;
            }
        }
        else
        {
            tintColor = iconColor;
        }

        // Cascade the tint color to others ...
        this.iconColor = tintColor;
        // The theme lookup is repeated here because the secondary color is needed whichever branch
        // ran above.
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            this.iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), this.tintColor);
        }

        // Play, pause, previous, next, the title and both time labels take tintColor, while the
        // two mode indicators take iconColor. Every lookup allows the view to be missing.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }
        return;
    }

    /**
     * statusText is updated even when the view is missing, so it always holds the last title
     * requested. The receivers and updatePlayerUi compare it with R.string.no_track to decide
     * whether a new title may replace it.
     */
    private void setTrackTitle(String value)
    {
        // Set the track title
        statusText = value;
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(value);
        }
        return;
    }

    private void setTotalTimeText(String value)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(value);
        }
        return;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentReachabilityChecker.check(this, "material");
    }

    private static ParentChecker parentReachabilityChecker = new ParentChecker();

    /**
     * Lower-casing a fixed literal means this always returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to a display name for the error toasts. Any other value
     * throws IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resource;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resource = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resource = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resource = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
        return getString(resource);
    }

    /**
     * One Toast is reused for every message, so a new text replaces the one on screen instead of
     * queueing behind it. Null or empty text is ignored.
     */
    private void showToast(String text)
    {
        if (text == null) return;
        if (text.length() == 0) return;
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
        return;
    }

    /**
     * The checks run in this order: mounted storage, a playlist, a valid index, not a live stream,
     * and telephony for the ringtone type. Each failure shows a long toast and stops. On success,
     * the item, the playlist folder and the type are sent to SetRingtoneService, which reports
     * back through the SetRingtoneService broadcasts.
     */
    private void setRingtoneOrSound(int index, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(index))
            {
                item = playlist.getItem(index);
            }
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    String typeName = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds are still allowed without telephony. Only
                // TYPE_RINGTONE is refused.
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent svc = new Intent(this, SetRingtoneService.class);
                svc.putExtra("com.mivorio.dev842139.app997605.SetRingtoneService.AUDIO_ITEM", item);
                svc.putExtra("com.mivorio.dev842139.app997605.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                svc.putExtra("com.mivorio.dev842139.app997605.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(svc);
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the local current index first, then asks the service to play that index through a
     * start intent rather than a direct call. If the service is not bound, the same intent is used
     * to bind it, and serviceConnection refreshes the UI once it connects. Otherwise
     * updatePlayerUi runs at once. Nothing is sent when the adapter has no item at the index or no
     * service is bound yet.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null)
        {
            selectedItem = (AudioItem)adapter.getItem(index);
        }
        if (selectedItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // The TRACK_INDEX extra carries the track to play. startIndex and autoStart are reset
            // first, as every other play request in this class does.
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("com.mivorio.dev842139.app997605.extra.TRACK_INDEX", index);
            startService(svc);

            // Clearing the cached title view makes updatePlayerUi treat the title as unset, so it
            // fills it from the service once the player is prepared.
            titleView = null;
            if (!serviceBound)
            {
                bindingInProgress = true;
                bindService(svc, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    @Override
    public void onPlaylistItemSelected(int index)
    {
        // Negative positions from the adapter are ignored.
        if (index < 0) return;
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * A null url counts as not different. Any other url counts as different unless it equals
     * lastBadUri, so a null lastBadUri makes every non-null url different.
     */
    private boolean isDifferentFromLastBad(String url)
    {
        if (url == null) return false;
        return !url.equals(lastBadUri);
    }

    /**
     * This can be called from a background task callback. It clears the pending request at once
     * and does all UI work in a runnable on handler. The runnable closes the progress dialog,
     * rebuilds the track-info fields and opens TRACK_INFO_DIALOG, and onPrepareDialog reads those
     * fields to fill the view.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        pendingTrackInfoItem = null;
        trackInfoTask = null;
        if (handler != null)
        {
            // Run on main thread
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(PROGRESS_DIALOG);
                    String shoutcast = "";
                    // Stream statistics are added only for a real ShoutcastInfo, since
                    // ShoutcastInfo.empty() is compared by identity. For example, a song title "X"
                    // makes the title item.title, then two line separators, then X. The statistics
                    // text holds status, current and unique listeners, peak, maximum and bitrate,
                    // one per line.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
                    {
                        String divider = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (shoutcastInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle += divider + divider + shoutcastInfo.getSongTitle();
                        }
                        shoutcast = getString(shoutcastInfo.streamStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + divider;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners) + divider;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners) + divider;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners) + divider;
                        shoutcast += getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always cleared on this path, so the dialog hides
                    // those three rows, and only title, statistics and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top. A scroll position survives only
                    // through onSaveInstanceState while the dialog is showing.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any unknown mode reset the icon and use the dimmer iconColor. SHUFFLE keeps
     * the current drawable and takes tintColor, which marks it as active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the icon,
     * stores the mode name under PLAYLIST_MODE and shows the toast if one is given. Turning
     * shuffle on always reshuffles the local list. The service list is reshuffled only when its
     * order differs from the local one, or when there is no local playlist, so a shared playlist
     * object is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null)
        {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffle = true;
                if (playlist != null)
                {
                    shuffle = !svcPlaylist.isSameOrder(playlist);
                }
                if (shuffle)
                {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon in iconColor. ONE_TRACK uses the repeat-one
     * icon, and ALL_TRACKS uses the plain icon, both in tintColor, which marks them as active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(primaryColor);
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service gets the mode first, so it changes even when no local playlist is loaded. Then
     * come the local playlist, the icon, the REPEAT_MODE preference and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Dismissing
     * with back or an outside touch calls the separate cancel listener, so callers must reset
     * their pending state in both listeners.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Records the request, then asks for consent before opening the system write-settings screen
     * for this package. The answer comes back in onActivityResult under
     * REQUEST_WRITE_SETTINGS_PERMISSION, which continues with requestRingtonePermission. Cancel,
     * any other button or dismissing the dialog sets the pending pair back to -1.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // Deny
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Allow
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app997605"));
                                Audio554782.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * This is the storage-permission step of setting a sound. If WRITE_EXTERNAL_STORAGE is already
     * granted, it calls setRingtoneOrSound at once with the second argument as the index and the
     * type implied by requestCode, then clears the pending pair. Otherwise it asks for the
     * permission, showing a rationale dialog first when the system suggests one, and
     * onRequestPermissionsResult finishes the job using the pending values stored here.
     */
    private void requestRingtonePermission(int requestCode, int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        // Check if we have write permission
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        // Deny
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Allow
                                        ActivityCompat.requestPermissions(Audio554782.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancel
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(Audio554782.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // An unknown request code sets nothing but still clears the pending pair below.
            switch (requestCode)
            {
                case REQUEST_WRITE_PERMISSION_FOR_RINGTONE:
                {
                    setRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION_SOUND:
                {
                    setRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_WRITE_PERMISSION_FOR_ALARM_SOUND:
                {
                    setRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
        return;
    }

    /**
     * Only the first grant result counts. An empty array, which the platform sends when the
     * request is interrupted, is treated as a denial. The pending pair is cleared after every
     * result, including codes handed to super, so the next request starts fresh.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_PERMISSION_FOR_RINGTONE:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_PERMISSION_FOR_ALARM_SOUND:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
        return;
    }

    /**
     * resultCode is ignored, and canWriteSettings is checked again instead. If access was granted
     * and a request is pending, the flow moves on to the storage permission step. Otherwise the
     * pending pair is dropped. Other request codes go only to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    {
                        requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            }
            default:
            {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
        return;
    }

    /**
     * The saved preference wins. loadRepeatModePref returns OFF as a default whenever preferences
     * exist, so the playlist, service and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The order is the same as in getRepeatMode: the preference first, defaulting to SEQUENTIAL,
     * and the playlist, service and SEQUENTIAL fallbacks only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not the name of
            // a RepeatMode constant, so only names written by setRepeatMode belong under this key.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleModePref()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // As with REPEAT_MODE, the stored string must be the exact name of a ShuffleMode
            // constant, or valueOf throws.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private SharedPreferences getPrefs()
    {
        // Both mode keys live in this one named file, not in the per-activity preferences used by
        // saveListState.
        return getSharedPreferences("com.mivorio.dev842139.app997605.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED install
     * Audio554782_PlaylistManager.getCurrentPlaylist() with the saved modes and sync it with the
     * service. NOT_LOADED starts an expansion. ERROR with ERROR_EXPANDING only hides the busy
     * indicator, and SAVED changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app997605.Audio554782.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // force is true when a service is bound and its playlist is null or matches the
                // local playlist. It is computed before playlist is replaced, and when true the
                // service is pointed at the new playlist object.
                boolean force = false;
                if (audioService != null)
                {
                    force = true;
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist != null && !svcPlaylist.matches(playlist))
                    {
                        force = false;
                    }
                }

                // The modes are read before the swap, because getRepeatMode and getShuffleMode
                // fall back to the playlist field when preferences are unavailable.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio554782_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is saved back here. The EXPANDED branch does not
                    // do this, because the expand request already asked the manager to save after
                    // expanding.
                    savePlaylist();
                    if (force)
                    {
                        // The service is already playing from this playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // If the service is paused on this playlist, the time label starts blinking
                    // again once the new list is shown.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTask != null)
                            {
                                blinkTask.start();
                            }
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev842139.app997605.Audio554782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When a load produced no playlist, a full expansion from the resource arrays is
                // started instead.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev842139.app997605.Audio554782.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean force = false;
                if (audioService != null)
                {
                    force = true;
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist != null && !svcPlaylist.matches(playlist))
                    {
                        force = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio554782_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (force)
                    {
                        // The service is already playing from this playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The busy indicator started by expandPlaylist stops whether or not a playlist
                // came back.
                hideRefreshItem();
                return;
            }
            if ("com.mivorio.dev842139.app997605.Audio554782.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }
            if ("com.mivorio.dev842139.app997605.Audio554782.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.STATUS");
                if (statusStr == null) return;
                // A missing STATUS extra returns early, but a name that is not a PlaylistStatus
                // constant makes valueOf throw.
                PlaylistStatus statusVal = PlaylistStatus.valueOf(statusStr);
                switch (statusVal)
                {
                    case ERROR_EXPANDING:
                    {
                        hideRefreshItem();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
            return;
        }
    }

    /**
     * Copies service broadcasts onto the controls, but only while the service is playing this
     * screen's playlist. Broadcasts about other playlists are dropped before the action is even
     * examined. Each handled action returns right after its own branch.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev842139.app997605.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app997605.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                // Playing refreshes the whole player and stops the blinking. Paused starts the
                // blinking. Stopped resets the seek bar and time to zero and clears any title
                // other than the no-track text. Preparing shows the service title and the pause
                // button before audio actually starts.
                switch (playbackState)
                {
                    case Playing:
                    {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        showTimeIndicator();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTimeIndicator();
                        // A title equal to no_track is kept, so the placeholder stays visible
                        // after a stop.
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        showTimeIndicator();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // Rows are rebound after every state change, whatever the new state is.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev842139.app997605.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts are skipped while seekBar is null. onStop sets it to null,
                // and the next updatePlayerUi or Stopped broadcast looks it up again.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev842139.app997605.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("com.mivorio.dev842139.app997605.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text that arrives while the service is
                // stopped turns into an empty title, unless the current title is no_track, which
                // matches the Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                // Clear the title
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.mivorio.dev842139.app997605.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.ERROR_MESSAGE");
                // An error message replaces the track title, and a broadcast without a message is
                // ignored.
                if (errorMessage == null)
                {
                    return;
                }
                setTrackTitle(errorMessage);
                return;
            }
            return;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Both ringtone results return without changing the screen.
            if (!"com.mivorio.dev842139.app997605.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                if ("com.mivorio.dev842139.app997605.SetRingtoneService.ERROR".equals(action))
                {
                }
            }
            return;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Returns true only with a bound cache service and a non-empty file name whose local path
     * exists on disk. Each call touches the file system, so it is kept to the background task.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Brings cache entries in line with the playlist in the background, and rebinds the list if
     * anything changed. Everything is read through activity, which must be set before execute.
     * With a bound audio service it also marks the current track PLAYING, STREAMING or PAUSED, and
     * stops stale playing marks. Without one it only repairs pinned and downloaded states.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio554782 activity;

        @Override
        protected final Object doInBackground(Object[] arg)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                // Both settings are read once per run, so a change made during a run takes effect
                // on the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, currentItem is
                    // AudioItem.empty(). isPlayingThisPlaylist is then false, which keeps the
                    // current-track branch below from running.
                    AudioItem currentItem = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int n = activity.playlist.size();
                    // isCancelled is checked on every pass, so onStop's cancel(true) ends a long
                    // scan early.
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        boolean isCurrentTrack = item.isSameItem(currentItem);
                        if (activity.audioCacheService.containsItem(url))
                        {
                            CacheItem ci = activity.audioCacheService.getCacheItem(url);
                            // A pinned entry loses its pin when caching is off or its file has
                            // disappeared. An unpinned DOWNLOADED entry is pinned if its file
                            // exists and caching is on, and otherwise reset to NONE. Example:
                            // caching disabled and a pinned entry whose file is present leads to
                            // setPinned(url, false) and changed = true.
                            if (ci.pinned)
                            {
                                if (!(cacheEnabled && activity.cachedFileExists(ci.fileName)))
                                {
                                    activity.audioCacheService.setPinned(url, false);
                                    changed = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.cachedFileExists(ci.fileName))
                                {
                                    activity.audioCacheService.setPinned(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = ci.state;
                            // A QUEUED entry starts downloading only when auto download is on and
                            // the item is cacheable and not a live stream. A PLAYING or STREAMING
                            // mark on any row other than the current track of this playlist
                            // becomes STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                // Download it!
                                if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingThisPlaylist || !isCurrentTrack))
                            {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's mark follows the service: STREAMING or PLAYING while
                        // playing, and PAUSED while paused. Other states leave it as it is. This
                        // runs even for items that have no cache entry yet.
                        if (isPlayingThisPlaylist && isCurrentTrack)
                        {
                            // This is the current track
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // No audio service
                    int n = activity.playlist.size();
                    // Without a service there is no current track, so only pin and download state
                    // is repaired. Entries that are already consistent are skipped with continue
                    // and do not set changed.
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        if (activity.audioCacheService.containsItem(url))
                        {
                            CacheItem ci = activity.audioCacheService.getCacheItem(url);
                            if (ci.pinned)
                            {
                                if (cacheEnabled && activity.cachedFileExists(ci.fileName))
                                {
                                    continue;
                                }
                                activity.audioCacheService.setPinned(url, false);
                            }
                            else
                            {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (cacheEnabled && activity.cachedFileExists(ci.fileName))
                                {
                                    activity.audioCacheService.setPinned(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task never rebinds. The result is the Boolean returned by
            // doInBackground, and only true triggers notifyDataSetChanged.
            if (isCancelled()) return;
            Boolean changed = (Boolean)result;
            if (changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return;
        }

        @Override
        protected final void onCancelled()
        {
            return;
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The playing flag is combined with isPlayingThisPlaylist, so this screen shows Play while
        // another playlist plays. Example: calling updatePlayPauseButtons(true) while the service
        // holds a different playlist hides Pause and shows Play.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Play takes over the service with this playlist, starting at the local current index (0
     * without a playlist) with player type 0. Pause and stop are sent to the service as intents.
     * Previous and next reach the service only when it plays this playlist; otherwise they just
     * move the local cursor and rebind the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE,
     * and repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;
        switch (view.getId())
        {
            case R.id.play:
            {
                // Play, pause and stop do nothing until the service is bound; no binding is
                // started here.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null)
                    {
                        index = playlist.getCurrentIndex();
                    }
                    svc.putExtra("com.mivorio.dev842139.app997605.extra.TRACK_INDEX", index);
                    svc.putExtra("com.mivorio.dev842139.app997605.extra.PLAYER_TYPE", 0);
                    startService(svc);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause:
            {
                if (audioService != null)
                {
                    Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                break;
            }
            case R.id.prev:
            {
                if (isPlayingThisPlaylist())
                {
                    // isPlayingThisPlaylist returning true guarantees that audioService is
                    // non-null here.
                    Intent svc = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next:
            {
                if (isPlayingThisPlaylist())
                {
                    Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle:
            {
                // Every mode other than SEQUENTIAL counts as shuffled, so the next tap always
                // returns to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode)
                {
                    case SEQUENTIAL:
                    {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                        break;
                    }
                    default:
                    {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                        break;
                    }
                }
                break;
            }
            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                    {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * The item id holds the list position and the group id holds the action, matching the
     * menu.add(group, pos, ...) calls in populateContextMenu for groups 1 to 4 and 6. An id of -1
     * and any unknown group go to super. Example: long-pressing row 5 and choosing Alarm sound
     * arrives as group 3 with position 5.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int pos = item.getItemId();
        if (pos == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            case 1:
            {
                // Ringtone
                if (showRingtoneOption)
                {
                    // Without write-settings access the flow goes through the system settings
                    // screen first. Either way, the storage permission step comes before the sound
                    // is set.
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_FOR_RINGTONE, pos);
                    }
                    else
                    {
                        requestRingtonePermission(REQUEST_WRITE_PERMISSION_FOR_RINGTONE, pos);
                    }
                }
                break;
            }
            case 2:
            {
                // Notification sound
                if (showNotificationOption)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION_SOUND, pos);
                    }
                    else
                    {
                        requestRingtonePermission(REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION_SOUND, pos);
                    }
                }
                break;
            }
            case 3:
            {
                // Alarm sound
                if (showAlarmOption)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_FOR_ALARM_SOUND, pos);
                    }
                    else
                    {
                        requestRingtonePermission(REQUEST_WRITE_PERMISSION_FOR_ALARM_SOUND, pos);
                    }
                }
                break;
            }
            case 4:
            {
                // Share
                if (showShareOption)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null)
                        {
                            String message = buildNowPlayingText(selectedItem);
                            // If the built text is empty, the message falls back to listening_to
                            // with the app name.
                            if (message.length() == 0)
                            {
                                String title = AppUtils.getAppName(this, appNameRes);
                                message = getString(R.string.listening_to, title);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case 6:
            {
                // Track info
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null)
                    {
                        // The item is stored for onPrepareDialog(PROGRESS_DIALOG), which starts
                        // the metadata fetch when the dialog is shown. The field is also saved
                        // across recreation.
                        pendingTrackInfoItem = selectedItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            }
            case 11:
            {
                // Download and play
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(pos);
                    // Live streams and non-cacheable items are ignored without a message.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                    {
                        // The same pending play intent goes to the bound cache service, or, when
                        // none is bound, into the AUTOPLAY_INTENT extra of a DOWNLOAD intent. A
                        // null intent shows the service error toast instead.
                        PendingIntent playIntent = getPlayIntent(playlist, pos, 0, selectedItem.title);
                        if (playIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(selectedItem.uri, false, true, playIntent);
                            }
                            else
                            {
                                Intent svc = new Intent("com.mivorio.dev842139.app997605.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("com.mivorio.dev842139.app997605.extra.FROM_URI", selectedItem.uri);
                                svc.putExtra("com.mivorio.dev842139.app997605.extra.AUTOPLAY", true);
                                svc.putExtra("com.mivorio.dev842139.app997605.extra.AUTOPLAY_INTENT", playIntent);
                                startService(svc);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(Audio554782.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12:
            {
                // Download, do not play
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(selectedItem.uri);
                        }
                        else
                        {
                            Intent svc = new Intent("com.mivorio.dev842139.app997605.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.mivorio.dev842139.app997605.extra.FROM_URI", selectedItem.uri);
                            svc.putExtra("com.mivorio.dev842139.app997605.extra.AUTOPLAY", false);
                            startService(svc);
                        }
                    }
                }
                break;
            }
            case 13:
            {
                // Stop download
                if (playlist != null)
                {
                    if (audioCacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null)
                        {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row through playTrackAt.
            case 14:
            case 15:
            {
                // Download or play
                playTrackAt(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:
            {
                // Pause
                boolean doAction = false;
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing. Any other row does nothing.
                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(pos))
                        {
                            doAction = true;
                        }
                    }
                }
                if (doAction)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                break;
            }
            case 17:
            {
                // Stop
                boolean doAction = false;
                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(pos))
                        {
                            doAction = true;
                        }
                    }
                }
                if (doAction)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                break;
            }
            case 18:
            {
                // Clear the progress
                if (audioService != null && playlist != null)
                {
                    boolean doRebind = false;
                    // Clearing progress on the current row of the playing playlist also seeks the
                    // service to 0. On other rows only the cache's saved progress is reset, and
                    // only when a cache service is bound.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            String url = playlist.getUri(pos);
                            audioCacheService.setProgress(url, 0);
                        }
                        doRebind = true;
                    }
                    else if (audioCacheService != null)
                    {
                        String url = playlist.getUri(pos);
                        audioCacheService.setProgress(url, 0);
                        doRebind = true;
                    }
                    if (doRebind)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
            {
                // Delete downloaded file
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(selectedItem.uri);
                        }
                        else
                        {
                            Intent svc = new Intent("com.mivorio.dev842139.app997605.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.mivorio.dev842139.app997605.extra.FROM_URI", selectedItem.uri);
                            startService(svc);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Pending intent that loads the saved playlist in the playlist manager.
     */
    private PendingIntent getLoadIntent()
    {
        // A fresh IdGenerator request code keeps this PendingIntent from matching an earlier one
        // with an equal intent. With flags 0, an existing match would be returned with its old
        // extras.
        Intent load = Audio554782_PlaylistManager.createLoadIntent(this, "Audio554782_playlist.json");
        PendingIntent result = PendingIntent.getService(this, IdGenerator.next(), load, 0);
        return result;
    }

    /**
     * Pending intent that plays the given track of a playlist.
     *
     * @param playlist the playlist holding the track
     * @param index the track index
     * @param playerType the player type
     * @param title the track title, or null
     * @return the pending intent
     */
    private PendingIntent getPlayIntent(Playlist playlist, int index, int playerType, String title)
    {
        // The play intent also gets its own request code, so each track and title pair gets its
        // own PendingIntent. It carries the playlist id, the manager prefix and a nested load
        // PendingIntent for the saved playlist file.
        int id = IdGenerator.next();
        Intent play = new Intent("com.mivorio.dev842139.app997605.audio.action.PLAY", null, this, AudioService.class);
        play.putExtra("com.mivorio.dev842139.app997605.extra.TRACK_INDEX", index);
        play.putExtra("com.mivorio.dev842139.app997605.extra.PLAYER_TYPE", playerType);
        if (playlist != null)
        {
            play.putExtra("com.mivorio.dev842139.app997605.extra.PLAYLIST_ID", playlist.id);
        }
        play.putExtra("com.mivorio.dev842139.app997605.extra.PLAYLIST_MANAGER_PREFIX", Audio554782_PlaylistManager.getNamePrefix());
        if (title != null && !title.isEmpty())
        {
            play.putExtra("com.mivorio.dev842139.app997605.extra.TITLE", title);
        }
        PendingIntent load = getLoadIntent();
        play.putExtra("com.mivorio.dev842139.app997605.extra.PLAYLIST_LOAD_INTENT", load);
        PendingIntent result = PendingIntent.getService(this, id, play, 0);
        return result;
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int pos)
    {
        // A missing playlist or an invalid position adds no entries.
        if (playlist == null) return;
        if (!playlist.isValidIndex(pos)) return;
        AudioItem selectedItem = playlist.getItem(pos);
        // The track-info entry (group 6) appears only for a real item, and the ringtone entry also
        // needs telephony. Each entry uses pos as its item id, which onContextItemSelected reads
        // back.
        if (selectedItem != null)
        {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneOption && hasTelephony())
        {
            menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption)
        {
            menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption)
        {
            menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption)
        {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
        return;
    }

    /**
     * Joins the title with album, artist and year, in that order, inside parentheses, skipping
     * empty parts, and then appends the URI when it is shareable. Example: title Song, no album,
     * artist Band and year 1999 give "Song (Band, 1999)"; with only a year it is "Song (1999)".
     * Without a title only the URI is used. The result always goes through the listening_to
     * format.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    text = title + " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist)
                        {
                            text += ", " + artist;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else
                    {
                        // Album is missing
                        if (hasArtist)
                        {
                            text += artist;
                            if (hasYear)
                            {
                                text += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                else
                {
                    text = title;
                }
                if (item.hasShareableUri())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The share action is either pinned to the toolbar or removed. The refresh item is kept only
     * for expandable playlists, and a busy indicator requested before the menu existed is started
     * here through startProgressPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The repeat items act only when a playlist exists. The shuffle items change the mode but
     * report unhandled, so super also sees them. Share prefers the service's prepared title and
     * shareable URI, then the local current item, and falls back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved first because the expanded playlist is installed
                // through refreshPlaylistAdapter, which restores it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share:
            {
                String message = "";
                // The service's title is used only once it is prepared and the title is not the
                // no_track placeholder; the URI is appended only when it is shareable.
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (message.length() > 0)
                        {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu opens, the submenu entry matching the current modes is checked. Unknown
     * repeat modes check Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem setItem = null;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setItem = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    setItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (setItem != null)
                {
                    setItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem setItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        setItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                    default:
                    {
                        setItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }
                if (setItem != null)
                {
                    setItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expanding the refresh item's action view shows that work is in progress. Without a menu item
     * yet, the request is remembered in startProgressPending.
     */
    private void showRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else
        {
            startProgressPending = true;
        }
        return;
    }


    /**
     * startProgressPending is cleared even without a menu item, so a later menu build does not
     * start the indicator again.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
        return;
    }

    /**
     * The seek bar is always looked up again. When the service plays this playlist, seeking is
     * enabled; once prepared, the max becomes the duration, the title is refilled only if unset or
     * no_track, position and duration are shown (with -1 shown as 0:00), and the one-second
     * progress loop restarts while playing. Otherwise seeking is disabled and times, title and
     * buttons return to the idle state.
     */
    private void updatePlayerUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every call. Only drags by the user cause a seek,
                // and only while this playlist is playing, but the time label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });
                // The buttons reflect the service's real playing flag, which
                // updatePlayPauseButtons combines with the playlist check.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeIndicator();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        return;
    }

    /**
     * Stops the blinking and forces the label visible. It does nothing before currentTimeView has
     * been found.
     */
    private void showTimeIndicator()
    {
        if (blinkTask != null)
        {
            if (currentTimeView != null)
            {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * On connect, the UI is refreshed first. If the service's playlist is non-empty and matches,
     * this screen adopts that object, so both share the current index and state. An empty or
     * missing service playlist receives this one instead. A pending autoplay index is then played,
     * or track 0 when autoPlayPending is set, and the request is cleared.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTask != null)
                    {
                        blinkTask.start();
                    }
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0)
                {
                    if (playlist.matches(svcPlaylist))
                    {
                        // Adopt the service's playlist
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                if (autoPlayTrackIndex >= 0)
                {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected, then this screen's older cache file is merged in
            // and deleted.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio554782_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The cache controller is dropped when the cache service goes away.
            cacheController = null;
        }
    };

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        return;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio554782_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the controls from the ViewStub, wires the buttons and the list, restores saved
     * state, and then builds or requests the playlist. Static playlists come straight from
     * resource arrays, and expandable ones load through the manager. If the manager is already
     * loading, only the flags and the busy indicator are restored. Theme colors are applied last,
     * once every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio554782_activity_title);

        // Inflate the music controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of replacing it with the stub's
            // inflated id.
            stub.setInflatedId(View.NO_ID);
            View preInflated = stub.inflate();
            if (preInflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up the play/next/pause/prev buttons
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean metadataTasksExecuting = false;
        if (appNameRes == -1)
        {
            appNameRes = AppUtils.getAppNameRes(this);
        }
        // The track-info state and the pending fetch are restored. Either one marks metadata work
        // as active, which later forces a max age of 0 on the playlist load.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            metadataTasksExecuting = showingTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                metadataTasksExecuting = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityStartIntent = getIntent();
        if (activityStartIntent != null)
        {
            // A recreated screen keeps its own request (-1 once served) instead of the launch one.
            autoPlayTrackIndex = savedInstanceState == null ? activityStartIntent.getIntExtra("AutoPlayTrack", -1)
                    : savedInstanceState.getInt("AutoPlayTrack", -1);
            activityStartIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        if (!Audio554782_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554782_track_types, R.array.Audio554782_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours. A max age of 0 is passed instead while track info was
                // showing or being fetched.
                loadPlaylistWithMaxAge(!showingTrackInfo && !metadataTasksExecuting ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built at once from the four resource arrays, with
                // the saved modes and the class name as id, and is shown immediately.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio554782/playlist_6";
                Playlist.Builder resourceBuilder = builder.fromResources(this,
                        R.array.Audio554782_track_files,
                        R.array.Audio554782_track_titles,
                        R.array.Audio554782_track_descriptions,
                        R.array.Audio554782_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh start during a running load the flags are computed again. After
                // recreation they already came from the saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio554782_track_types, R.array.Audio554782_track_files);
            }
            if (Audio554782_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(Audio554782.this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme-derived colors until onToolbarSwatchReady supplies a foreground
        // color.
        applyThemeColors(-1);

        return;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(Audio554782.this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // A background of -1 leaves the controls' color alone. The foreground, even -1, is passed
        // on, where -1 makes applyThemeColors use the theme.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Managed dialogs are created once and then reused. trackInfoView is kept so that
     * onPrepareDialog and onSaveInstanceState can reach its views. Closing the info dialog with OK
     * or cancel clears showingTrackInfo, and cancelling the progress dialog cancels a running
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                trackInfoView = LayoutInflater.from(Audio554782.this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio554782.this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case PROGRESS_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(Audio554782.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs before each show. For TRACK_INFO_DIALOG it copies the trackInfo fields into the view
     * and hides the heading, divider and text for each empty field. For PROGRESS_DIALOG it starts
     * the metadata fetch for pendingTrackInfoItem, so showing that dialog is what starts the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // When showingTrackInfo is false, for example after the dialog was dismissed, the
                // view keeps its old content.
                if (!showingTrackInfo) return;
                if (trackInfoView == null) return;
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        tv.setText(trackInfoTitle);
                    }
                    else
                    {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text has been laid
                            // out. trackInfoScrollY is 0 for a new dialog, or the value restored
                            // from saved state.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case PROGRESS_DIALOG:
            {
                // The pending item is copied into a final local so the listeners below keep their
                // own reference even after the field is cleared.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Live streams are fetched only when their URL differs from lastBadUri.
                        // Otherwise the basic info is shown without stream stats.
                        boolean urlDiff = isDifferentFromLastBad(item.uri);
                        if (!urlDiff)
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                        else
                        {
                            pendingTrackInfoItem = item;
                            MetadataTaskListener listener = new MetadataTaskListener()
                            {
                                @Override
                                public void onStarted(MetadataTask.Status status)
                                {
                                    return;
                                }

                                @Override
                                public void onFinished(MetadataTask.Status status, String html)
                                {
                                    if (status == MetadataTask.Status.OK)
                                    {
                                        pendingTrackInfoItem = null;
                                        trackInfoTask = null;
                                        ShoutcastInfo shoutcast = new ShoutcastInfo(html);
                                        showTrackInfo(item, shoutcast);
                                    }
                                    else
                                    {
                                        // A server that answered without stats is remembered, so
                                        // the next lookup shows the basic info at once.
                                        new ShoutcastInfoLoadListener(Audio554782.this, item).onError(html, status.code);
                                        if (handler != null)
                                        {
                                            handler.post(new TrackInfoUnavailableRunnable(Audio554782.this));
                                        }
                                    }
                                    return;
                                }

                                @Override
                                public void onCancelled(MetadataTask.Status status, String html)
                                {
                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(PROGRESS_DIALOG);
                                            }
                                        });
                                    }
                                    return;
                                }
                            };
                            // The task is stored so that cancelling the progress dialog, or
                            // onDestroy, can stop it.
                            MetadataLoadTask task = new MetadataLoadTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                    else
                    {
                        // Items that are not live streams read their tags either from the packaged
                        // asset or over HTTP, and both tasks report through
                        // TrackTagsReadyCallback.
                        pendingTrackInfoItem = item;
                        MetadataTaskListener listener = new MetadataTaskListener()
                        {
                            @Override
                            public void onStarted(MetadataTask.Status status)
                            {
                                return;
                            }

                            @Override
                            public void onFinished(MetadataTask.Status status, String html)
                            {
                                if (status == MetadataTask.Status.OK)
                                {
                                    pendingTrackInfoItem = null;
                                    trackInfoTask = null;
                                    ShoutcastInfo shoutcast = new ShoutcastInfo(html);
                                    showTrackInfo(item, shoutcast);
                                }
                                else
                                {
                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(PROGRESS_DIALOG);
                                            }
                                        });
                                    }
                                }
                                return;
                            }

                            @Override
                            public void onCancelled(MetadataTask.Status status, String html)
                            {
                                pendingTrackInfoItem = null;
                                trackInfoTask = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(PROGRESS_DIALOG);
                                        }
                                    });
                                }
                                return;
                            }
                        };
                        if (item.isAsset())
                        {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackTagsReadyCallback(this, item));
                            trackInfoTask = task;
                            try
                            {
                                String url = item.uri;
                                String folder = playlist.folder;
                                // An asset path is prefixed with the playlist folder when one is
                                // set. Example: folder music and file a.mp3 open music/a.mp3.
                                if (folder != null && !"".equals(folder))
                                {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                task.execute(afd);
                            }
                            catch (IOException ex)
                            {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    Runnable showError = new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Fall back to the basic track info
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    };
                                    handler.post(showError);
                                }
                            }
                        }
                        else  // !isAsset
                        {
                            HttpTrackInfoTask task = new HttpTrackInfoTask(new TrackTagsReadyCallback(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else  // pendingTrackInfoItem == null
                {
                    // Without a pending item, the progress dialog is simply removed on the next
                    // main-thread pass.
                    if (handler != null)
                    {
                        Runnable showError = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        };
                        handler.post(showError);
                    }
                }
                break;
            }
        }
        return;
    }

    /**
     * Points the service at newPlaylist. When the service was playing a different but matching
     * playlist object, its current track is carried over: first its own current index if that
     * still holds the service's current item, otherwise the item's position in newPlaylist by
     * indexOf and then by URI. Example: index 4 holds another item while the playing item is at 7
     * in newPlaylist, giving setCurrentIndex(7). A service playlist that does not match returns
     * early and is left untouched.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                Playlist.checkState();
                if (!svcPlaylist.isSameObject((Object)playlist))
                {
                    if (!svcPlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so rows can show
                // whether it is playing, paused or stopped.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The adapter is created on the first call and only gets the new playlist after that, so the
     * list keeps its adapter across reloads. The saved scroll position is then restored, and any
     * pending autoplay request is served once a service is bound.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter pa = new PlaylistAdapter(this,
                    Audio554782.this,
                    Audio554782.this,
                    playlist,
                    R.layout.audio_list_row_audio554782);
            recyclerView.setAdapter(pa);
        }
        else
        {
            PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
            if (pa != null)
            {
                pa.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        if (playlist != null)
        {
            if (audioService != null)
            {
                if (autoPlayTrackIndex >= 0)
                {
                    // force is true when the service already holds this playlist. A paused service
                    // then keeps its paused track, while a stopped service always plays the
                    // requested one. A playing service ignores the request, and the request is
                    // dropped in every case.
                    boolean force = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped())
                    {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    else if (audioService.isPaused())
                    {
                        if (!force)
                        {
                            playTrackAt(autoPlayTrackIndex);
                        }
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    boolean force = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped())
                    {
                        playTrackAt(0);
                    }
                    else if (audioService.isPaused())
                    {
                        if (!force)
                        {
                            playTrackAt(0);
                        }
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Bindings and receivers are guarded by flags and null checks, so repeated onStart calls never
     * bind or register twice. LocalBroadcastManager delivers only broadcasts sent inside this
     * process. updatePlayerUi runs right after bindService, whose connection arrives later, so the
     * idle state may show until onServiceConnected refreshes it.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingInProgress)
        {
            bindingInProgress = true;
            Intent svc = new Intent("com.mivorio.dev842139.app997605.audio.action.START",
                    null, this, AudioService.class);
            svc.putExtra("com.mivorio.dev842139.app997605.extra.PLAYER_TYPE", 0);
            bindService(svc, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent("com.mivorio.dev842139.app997605.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app997605.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app997605.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app997605.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app997605.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app997605.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app997605.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app997605.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app997605.Audio554782.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app997605.Audio554782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app997605.Audio554782.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app997605.Audio554782.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app997605.Audio554782.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * When the screen comes back from the background, an expandable playlist is refreshed
     * according to the manager's stored status. EXPANDED expands again, SAVED reloads with a
     * 24-hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.resume();
            PlaylistStatus status = Audio554782_PlaylistManager.readStatus(Audio554782.this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
        return;
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache sync, unbinds both services and unregisters the receivers. The cached
     * seekBar and titleView are dropped so the next updatePlayerUi looks them up again, and the
     * refresh indicator is hidden.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            // Do not save the playlist if the manager is saving it
            if (!Audio554782_PlaylistManager.isSaving(Audio554782.this))
            {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindingInProgress)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshItem();
        return;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible. With a playlist it also
     * stores the playlist's playback state name and current index, all in this activity's own
     * preferences. restoreListScroll reads listIndex back.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
        return;
    }

    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // With nothing saved the list scrolls to row 0.
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * retainingInstance is reset on every pause. It becomes true only in
     * onRetainCustomNonConfigurationInstance, which the framework calls when the activity is
     * recreated for a configuration change.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's current scroll is captured only while
     * track info is showing. AutoPlayTrack is saved so that a recreated screen does not replay the
     * launch intent's track once the request has been served and set to -1.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("AutoPlayTrack", autoPlayTrackIndex);
        return;
    }

    /**
     * Hands a playlist built with no tracks, but with the current modes, to the manager through
     * its static current playlist. It then sends EXPAND with the resource array ids and the file
     * to save to. The answer arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and
     * the refresh indicator runs until then.
     */
    private void expandPlaylist()
    {
        Intent update = new Intent(
                "com.mivorio.dev842139.app997605.Audio554782.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio554782_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio554782/playlist_6";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // Hand the empty playlist to the manager to expand
        Audio554782_PlaylistManager.setCurrentPlaylist(builder.build());
        update.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio554782_track_files);
        update.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio554782_track_titles);
        update.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio554782_track_descriptions);
        update.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio554782_track_types);
        update.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME",
                "Audio554782_playlist.json");
        update.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(update);
        showRefreshItem();
        return;
    }

    /**
     * The playlist reaches the manager through its static field, not through the intent, so it is
     * set before startService. A null playlist is handed over as it is.
     */
    private void savePlaylist()
    {
        Intent svc = new Intent("com.mivorio.dev842139.app997605.Audio554782.PlaylistManager.action.SAVE",
                null, this, Audio554782_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME", "Audio554782_playlist.json");
        // Hand the playlist to the manager for saving
        Audio554782_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
        return;
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAgeMilliseconds is
     * passed through unchanged.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMilliseconds)
    {
        Intent svc = new Intent("com.mivorio.dev842139.app997605.Audio554782.PlaylistManager.action.LOAD",
                null, this, Audio554782_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME", "Audio554782_playlist.json");
        svc.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(svc);
        return;
    }

    /**
     * Cancels a running metadata fetch and stops the blinking. audioService is set to null before
     * super.onDestroy, so later null checks find no service.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        blinkTask.stop();
        audioService = null;
        super.onDestroy();
        return;
    }
}
