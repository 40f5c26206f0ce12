/*
 * Keeps a playlist, a bound AudioService and the on-screen player controls in step. The playlist
 * is either built from resource arrays in onCreate or obtained from Audio554641_PlaylistManager
 * through LOAD or EXPAND intents, whose local broadcasts PlaylistManagerReceiver turns into an
 * adapter refresh. onStart binds the service and registers both receivers, and onStop undoes both.
 * In between, the service's state, position, text and error broadcasts drive the seek bar, time
 * labels, title and play/pause buttons, but only while the service holds a playlist matching this
 * one. A track-info request moves through three steps: the context menu stores the item,
 * showDialog(PROGRESS_DIALOG) leads to onPrepareDialog, which starts a stream, asset or address
 * lookup, and the result fills the info fields that updateTrackInfo copies into TRACK_INFO_DIALOG.
 */
package com.mivorio.dev842139.app997605;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * An audio tab: lists the tracks of R.array.Audio554641_track_*, plays a tapped one through the
 * AudioService with the player controls following the service, and shows a track's info (a live
 * stream's Shoutcast stats, an asset's or a file's tags) through its track-info helpers
 * TrackLoadCallback, TrackInfoListener, BasicTrackInfoTask and TrackInfoErrorTask.
 */
public class Audio554641 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemSelectedListener,
        PlaylistAdapter.OnContextMenuListener
{
    /**
     * Ids of the activity's managed dialogs: onCreateDialog builds each one once, and
     * onPrepareDialog runs before every showing, which is where the progress dialog starts its
     * lookup.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * The code calls removeDialog for this id rather than only dismissing it, so the next request
     * builds the dialog anew through onCreateDialog.
     */
    private static final int PROGRESS_DIALOG = 3;

    // Text currently shown as the track title
    private String statusText;

    // The list of audio files or streams
    private Playlist playlist;

    /**
     * Holds a PlaylistAdapter once refreshPlaylistAdapter has run; several methods cast
     * getAdapter() to that type.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Data bindings
    private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared in onStop; together with bindingInProgress it keeps
     * onStart from binding twice.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call made in onStart, so onStop unbinds even when the connection has not
     * arrived yet.
     */
    private boolean bindingInProgress = false;
    /**
     * Non-null only between onStart and onStop, which is how those two methods tell whether a
     * receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * updatePlayPauseButtons keeps exactly one of the play and pause buttons visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Current time and track title
    private TextView currentTimeView;
    /**
     * These views are looked up lazily by their setters; titleView is reset to null in playTrackAt
     * and onStop, so the next setTrackTitle looks it up again.
     */
    private TextView totalTimeView;
    private TextView titleView;

    // Seek bar
    private SeekBar seekBar;

    // Blink timer
    private boolean timerVisible = false;
    /**
     * Created on the thread that builds the activity; it posts the dialog work that
     * onPrepareDialog defers.
     */
    private final Handler handler = new Handler();
    /**
     * Each run toggles the current-time label, so a paused player's time blinks; BlinkTimer
     * decides how often it runs, and showTimeIndicator stops it and leaves the label visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Until the label has been looked up, nothing blinks.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timerVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag flips after it is applied, so the first run uses the initial false and
                // hides the label, and the second run shows it.
                timerVisible = !timerVisible;
            }
        }
    });

    // Updates the seek bar and current time while playing
    private Runnable progressRunnable = new Runnable()
    {
        // updatePlayerUi posts the first run; after that the runnable reschedules itself each
        // second only while the service is playing, so it ends on its own after a pause or stop.
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                seekBar.setProgress(position);
                // A position of -1 is shown as 0:00 instead of being formatted.
                setCurrentTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    // Local broadcasts
    private LocalBroadcastManager localBroadcastManager;

    // Track info, filled by the track-info helpers and shown by the info dialog
    boolean trackInfoShown;
    /**
     * Inflated by onCreateDialog for TRACK_INFO_DIALOG. While it is null, updateTrackInfo does
     * nothing, so fields filled before the first showing reach the view through onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Package-private so the track-info helpers can fill these fields before the info dialog is
     * shown.
     */
    String infoTrackName;
    String infoArtist;
    // The title the track's tags or the stream's server give
    String infoTitle;
    String infoAlbum;
    // The stream's statistics
    String infoComment;
    /**
     * Shown as the description part of the info dialog.
     */
    String infoUrl;

    // The item whose info is being looked up, and its lookup
    private AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept only so it can be cancelled; each new lookup replaces it, and
     * stopTrackInfoUpdates sets it to null.
     */
    private MetadataTask trackInfoTask;
    // The address of the last live stream whose server answered without stats: it is not asked again
    String lastBadUri;

    /**
     * Each view setter looks its view up once and silently skips the update when the layout has no
     * such view, so the setters may run before the controls exist.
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
    }

    /**
     * The text is stored in statusText even when no view is found, because the Stopped state and
     * updatePlayerUi compare statusText with the no-track string.
     */
    private void setTrackTitle(String value)
    {
        statusText = value;
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(value);
        }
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
    }

    /**
     * True only with a bound service and a playlist of this activity's own that matches the
     * service's playlist. This gates the service broadcasts, the prev, next and seek actions, and
     * the pause button's visibility.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService == null) return false;
        if (playlist == null) return false;
        return playlist.matches(audioService.getPlaylist());
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent names come from the shared activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // All instances share one static ParentChecker, which is called with the key "material".
        return parentReachabilityChecker.check(this, "material");
    }

    private static ParentChecker parentReachabilityChecker = new ParentChecker();

    /**
     * Moves the playlist's current index, hands the playlist to the service, and sends the service
     * a play intent carrying the index. Nothing is sent without a bound service or without an item
     * at that adapter position.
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
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("com.mivorio.dev842139.app997605.extra.TRACK_INDEX", index);
            startService(svc);

            // Clearing titleView makes updatePlayerUi, when the service is prepared, look the view
            // up again and rewrite the title from the service.
            titleView = null;
            updatePlayerUi();
        }
    }

    @Override
    public void onPlaylistItemSelected(int index)
    {
        // Negative indexes are ignored before any playlist or service change.
        if (index < 0) return;
        playTrackAt(index);
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int pos)
    {
        // No menu entries are added when there is no playlist or the position is out of range.
        if (playlist == null) return;
        if (!playlist.isValidIndex(pos)) return;
        menu.setHeaderTitle(playlist.getItem(pos).title);
        menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Group 6 is track info; the item id is the list position.
        if (item.getGroupId() != 6 || playlist == null)
        {
            return super.onContextItemSelected(item);
        }
        // The item is looked up in the playlist, not the adapter. When the item is null, no
        // request is stored, yet the event still counts as handled.
        AudioItem selectedItem = playlist.getItem(item.getItemId());
        if (selectedItem != null)
        {
            pendingTrackInfoItem = selectedItem;
            // The lookup starts in onPrepareDialog for PROGRESS_DIALOG and reads pendingTrackInfoItem.
            showDialog(PROGRESS_DIALOG);
        }
        return true;
    }

    /**
     * Shows the info dialog for a live stream with the statistics its server gave (TrackLoadCallback).
     */
    void showShoutcastInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
    {
        // The lookup is over: the progress dialog is dropped, and the request and task are cleared
        // before the fields are refilled.
        removeDialog(PROGRESS_DIALOG);
        clearTrackInfoRequest();
        stopTrackInfoUpdates();
        // Each statistic goes on its own line, joined with the platform line separator. A
        // streamStatus of 0 reads as offline and any other value as online.
        String divider = System.getProperty("line.separator");
        infoTrackName = item.title;
        infoArtist = "";
        // The song title from the server becomes the second line of the title part.
        infoTitle = shoutcastInfo.getSongTitle();
        infoAlbum = "";
        infoComment = getString(shoutcastInfo.streamStatus != 0
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline) + divider
                + getString(R.string.metadata_current_listeners,
                        shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + divider
                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + divider
                + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + divider
                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        infoUrl = item.uri;
        // On the first call trackInfoView is still null, so this does nothing; onPrepareDialog
        // fills the view, because trackInfoShown is set on the next line.
        updateTrackInfo();
        trackInfoShown = true;
        showDialog(TRACK_INFO_DIALOG);
    }

    /** Forgets the item whose info was asked for. */
    void clearTrackInfoRequest()
    {
        pendingTrackInfoItem = null;
    }

    /** Cancels the lookup, so it hands on no (further) result. */
    void stopTrackInfoUpdates()
    {
        // Setting the field to null makes later calls, such as the one from onDestroy after a
        // cancel, do nothing.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    }

    /**
     * Puts the info fields into the info dialog, once it exists, from its top. A part whose field is
     * empty is hidden with its heading and line; the tags carry no year.
     */
    void updateTrackInfo()
    {
        if (trackInfoView == null) return;
        TextView tv = trackInfoView.findViewById(R.id.title_text);
        // When tags or the server gave a title, the name and title are separated by a blank line:
        // name Radio and title Song give Radio, an empty line, then Song.
        if (infoTrackName != null && infoTrackName.length() > 0)
        {
            String divider = System.getProperty("line.separator");
            boolean hasTitle = infoTitle != null && infoTitle.length() > 0;
            tv.setText(hasTitle ? infoTrackName + divider + divider + infoTitle : infoTrackName);
        }
        else
        {
            tv.setText(getString(R.string.track_has_no_title));
        }
        showTrackInfoPart(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
        showTrackInfoPart(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
        // Passing null keeps the year part hidden.
        showTrackInfoPart(R.id.year_heading, R.id.year_line, R.id.year_text, null);
        showTrackInfoPart(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
        showTrackInfoPart(R.id.description_heading, R.id.description_line, R.id.description_text, infoUrl);
        // The same view is reused for each lookup, so it is scrolled back to the top.
        trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
    }

    private void showTrackInfoPart(int headingId, int lineId, int textId, String value)
    {
        // Null and empty both count as absent. The text is still set, so an old value does not
        // linger behind a hidden view.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView tv = trackInfoView.findViewById(textId);
        tv.setText(value);
        tv.setVisibility(visibility);
    }

    /**
     * Registered only between onStart and onStop. It reads the manager's playlist when the list is
     * loaded or expanded, and asks for an expansion when it is not loaded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app997605.Audio554641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
                    || "com.mivorio.dev842139.app997605.Audio554641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The manager holds the playlist in static state; the broadcast only signals that
                // it is ready to be read.
                Playlist newPlaylist = Audio554641_PlaylistManager.getPlaylist();
                // When the manager has no playlist, the current list and controls stay as they
                // are.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    refreshPlaylistAdapter();
                    updatePlayerUi();
                }
                return;
            }
            if ("com.mivorio.dev842139.app997605.Audio554641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A not-loaded answer makes this activity ask the manager to build the list from
                // the resource arrays through expandPlaylist.
                expandPlaylist();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Service broadcasts about another playlist are dropped before any field is touched.
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev842139.app997605.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.STATE");
                // The state extra must hold the name of a PlaybackState constant; valueOf throws
                // for a missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Playing:
                    {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        // A playing track shows its time steadily, with no blinking.
                        showTimeIndicator();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        // A pause makes the time label blink until showTimeIndicator stops it.
                        blinkTask.start();
                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTimeIndicator();
                        // A stopped player clears the title unless it shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // Clearing the title here lets updatePlayerUi, which checks
                            // statusText, decide later whether to take the service's title.
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing:
                    {
                        // While the service is preparing, the pause button already shows, and the
                        // title comes from the service.
                        setTrackTitle(audioService.getTitle());
                        updatePlayPauseButtons(true);
                        showTimeIndicator();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                }
                // Every state change redraws the list rows.
                recyclerView.getAdapter().notifyDataSetChanged();
                return;
            }
            if ("com.mivorio.dev842139.app997605.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The seek position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev842139.app997605.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("com.mivorio.dev842139.app997605.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.NOW_PLAYING_TEXT");
                // Storing the no-track string for a missing text lets updatePlayerUi later replace
                // it with the service's title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.mivorio.dev842139.app997605.broadcast.ERROR".equals(action))
            {
                String errorText = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.ERROR_MESSAGE");
                // An error without a message leaves the title unchanged.
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when the service is playing this playlist.
        playing = playing && isPlayingThisPlaylist();
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view)
    {
        // Without a bound service, every button does nothing.
        if (audioService == null) return;
        switch (view.getId())
        {
            case R.id.play:
            {
                // Play hands this playlist to the service even while the service plays another
                // one, starting at the playlist's current index, or at 0 when there is no
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svc.putExtra("com.mivorio.dev842139.app997605.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                // Player type 0 matches the type sent with the bind intent in onStart.
                svc.putExtra("com.mivorio.dev842139.app997605.extra.PLAYER_TYPE", 0);
                startService(svc);
                break;
            }
            case R.id.pause:
            {
                // Unlike prev and next, pause is sent without checking whose playlist the service
                // plays.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;
            }
            case R.id.prev:
            {
                // Prev and next act on the service only while it plays this playlist.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.next:
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                break;
            }
        }
    }

    private void updatePlayerUi()
    {
        // The seek bar is looked up on each call, because onStop sets the field to null.
        seekBar = findViewById(R.id.seekbar);
        if (audioService != null && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);
            // Until the service is prepared there is no duration, so only the progress is reset.
            if (audioService.isPrepared())
            {
                int duration = audioService.getDuration();
                // The duration becomes the seek bar's maximum, so progress, seeking and
                // getPosition all use the same unit as getDuration.
                seekBar.setMax(duration);
                // The title is taken from the service only when none has been shown: no view
                // looked up yet, no text, or the no-track placeholder. A now-playing or error text
                // therefore stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getTitle());
                }
                int position = audioService.getPosition();
                seekBar.setProgress(position != -1 ? position : 0);
                setCurrentTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                if (audioService.isPlaying())
                {
                    // Starts the once-a-second progress updates, which stop themselves when
                    // playback ends.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            // Only user drags seek; the time label follows the thumb.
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
                    // Changes made by code, such as setProgress from broadcasts or
                    // progressRunnable, arrive with fromUser false and so never seek.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // Without a service playing this playlist, the controls return to an idle look with
            // the no-track title.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTimeIndicator();
        }
    }

    private void showTimeIndicator()
    {
        // Stops the blinking and leaves the label visible; before the label has been looked up,
        // the timer is left running.
        if (currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service object is taken from the binder's serviceRef, so the binder must be a
            // ServiceBinder.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updatePlayerUi();
            // A service already paused on this playlist starts the blinking here, just as a Paused
            // broadcast would.
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                blinkTask.start();
            }
            // This reconciles the two playlists: a matching non-empty service playlist is adopted,
            // an empty or missing one is replaced by this one, and a different non-empty one is
            // left alone.
            if (playlist != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0)
                {
                    // Adopting the service's object means this activity and the service refer to
                    // the same playlist from here on.
                    if (playlist.matches(svcPlaylist))
                    {
                        // Adopt the service's playlist
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        ((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(svcPlaylist);
                    }
                }
                else
                {
                    // Auto start is off, so handing the playlist over does not begin playback by
                    // itself.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio554641_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio554641_activity_title);

        // Inflate the music controls
        ViewStub stub = findViewById(R.id.music_controls);
        // The controls layout replaces the stub. NO_ID lets the inflated root keep its own id
        // instead of taking the stub's id.
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);
        stub.inflate();

        // Hook up the play/next/pause/prev buttons
        playButton = findViewById(R.id.play);
        playButton.setOnClickListener(this);
        pauseButton = findViewById(R.id.pause);
        pauseButton.setOnClickListener(this);
        findViewById(R.id.prev).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        // this tab has no shuffle or repeat modes
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);

        recyclerView = findViewById(R.id.recycler);
        // The list's size does not depend on the size of its contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // When the manager is not already at work, an expandable playlist is loaded from its file
        // (or expanded) by the manager, and a fixed playlist is built from resources here.
        if (!Audio554641_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist goes through the manager; any other is built at once from the
            // four resource arrays.
            if (Playlist.isExpandable(this, R.array.Audio554641_track_types, R.array.Audio554641_track_files))
            {
                // The file is accepted if it is up to 24 h old (86400000 ms).
                loadPlaylistWithMaxAge(86400000L);
            }
            else
            {
                Playlist.Builder builder = new Playlist.Builder(this);
                // This name must match the one in expandPlaylist so the built and the expanded
                // playlists count as the same list.
                builder.name = "Audio554641/playlist_3";
                Playlist.Builder resourceBuilder = builder.fromResources(this,
                        R.array.Audio554641_track_files,
                        R.array.Audio554641_track_titles,
                        R.array.Audio554641_track_descriptions,
                        R.array.Audio554641_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                // The class name serves as the playlist id, the same id expandPlaylist sets.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }

        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // Inflated without a parent as the dialog's content, and kept in trackInfoView for
                // updateTrackInfo.
                trackInfoView = LayoutInflater.from(Audio554641.this)
                        .inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(Audio554641.this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear trackInfoShown, so a later prepare does
                                // not refill a dialog the user has closed.
                                trackInfoShown = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                trackInfoShown = false;
                            }
                        })
                        .create();
            }
            case PROGRESS_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(Audio554641.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, because the lookups report no progress, only a result.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog also cancels the lookup and forgets the
                        // pending item.
                        stopTrackInfoUpdates();
                        clearTrackInfoRequest();
                        removeDialog(PROGRESS_DIALOG);
                    }
                });
                return progressDialog;
            }
            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                if (trackInfoShown)
                {
                    updateTrackInfo();
                }
                break;
            }
            case PROGRESS_DIALOG:
            {
                // Preparing the progress dialog starts the lookup: the stream's statistics for a
                // live item, the tags of an asset or a file otherwise. Its result closes this
                // dialog and shows the info dialog, or the failure toast.
                final AudioItem item = pendingTrackInfoItem;
                // With no pending item, for instance after a cancel, the dialog is removed later
                // through the handler rather than during its own preparation.
                if (item == null)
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
                else if (item.type.isLiveStream())
                {
                    // lastBadUri holds one address only, so just the most recent stream that
                    // failed this way is skipped.
                    if (item.uri.equals(lastBadUri))
                    {
                        // Its server answered without stats before: the basic info shows at once.
                        handler.post(new BasicTrackInfoTask(this, item));
                    }
                    else
                    {
                        // The callback shows the statistics through showShoutcastInfo; the
                        // listener below forwards both outcomes to it.
                        final TrackLoadCallback callback = new TrackLoadCallback(this, item);
                        MetadataLoadTask task = new MetadataLoadTask(new MetadataLoadTask.LoadListener()
                        {
                            @Override
                            public void onLoaded(ShoutcastInfo info)
                            {
                                callback.onLoaded(info);
                            }

                            @Override
                            public void onError(String html, int code)
                            {
                                // On an error, the callback hears of it first; then the request
                                // and task are cleared and the failure is shown.
                                callback.onError(html, code);
                                clearTrackInfoRequest();
                                stopTrackInfoUpdates();
                                new TrackInfoErrorTask(Audio554641.this).run();
                            }
                        });
                        // Stored before execute, so a cancel from the progress dialog can reach
                        // the task.
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
                else if (item.isAsset())
                {
                    try
                    {
                        // Asset paths are relative to the playlist folder when one is set.
                        String path = playlist.folder != null && !"".equals(playlist.folder)
                                ? playlist.folder + "/" + item.uri
                                : item.uri;
                        // The example path rule: folder music and uri a.mp3 give music/a.mp3,
                        // while a null or empty folder uses the uri alone.
                        AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackInfoListener(this, item));
                        // openFd throws an IOException, for example for a missing asset, which
                        // leads to the basic info instead. AssetTrackInfoTask closes the
                        // descriptor it receives.
                        task.execute(getAssets().openFd(path));
                        trackInfoTask = task;
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                        // Fall back to the basic track info
                        handler.post(new BasicTrackInfoTask(this, item));
                    }
                }
                else
                {
                    // Any other item, neither a live stream nor an asset, is looked up by its
                    // address.
                    HttpTrackInfoTask task = new HttpTrackInfoTask(new TrackInfoListener(this, item));
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
                break;
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as its selection and context-menu
     * listener; later calls only swap its playlist.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    Audio554641.this,
                    Audio554641.this,
                    playlist,
                    R.layout.audio_list_row_audio554641));
        }
        else
        {
            ((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (!serviceBound && !bindingInProgress)
        {
            bindingInProgress = true;
            // Binding with BIND_AUTO_CREATE starts the service if needed, with the START action
            // and player type 0.
            Intent svc = new Intent("com.mivorio.dev842139.app997605.audio.action.START",
                    null, this, AudioService.class);
            svc.putExtra("com.mivorio.dev842139.app997605.extra.PLAYER_TYPE", 0);
            bindService(svc, serviceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app997605.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app997605.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app997605.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app997605.broadcast.ERROR");
            // An intent matches only if all of its categories are in the filter, so broadcasts
            // with no category or with DEFAULT are accepted.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app997605.Audio554641.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app997605.Audio554641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app997605.Audio554641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Brings the controls to the current state; before the service connects, this is the idle
        // look.
        updatePlayerUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Unbinds even while binding is pending, because bindService has already been called.
        if (serviceBound || bindingInProgress)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached title view and seek bar are dropped, so the next start looks them up again.
        titleView = null;
        seekBar = null;
    }

    private void expandPlaylist()
    {
        // Uses the application context, so the request does not refer to this activity.
        Intent update = new Intent(
                "com.mivorio.dev842139.app997605.Audio554641.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio554641_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio554641/playlist_3";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.id = getClass().getName();
        // Hand the empty playlist to the manager to expand
        Audio554641_PlaylistManager.setSharedPlaylist(builder.build());
        // The manager receives the four resource array ids and the file name that
        // loadPlaylistWithMaxAge also uses, with saving after expansion turned on.
        update.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio554641_track_files);
        update.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio554641_track_titles);
        update.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio554641_track_descriptions);
        update.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio554641_track_types);
        update.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME",
                "Audio554641_playlist.json");
        update.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(update);
    }

    /**
     * The result reaches PlaylistManagerReceiver: a loaded list is shown, and a not-loaded answer
     * leads to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMilliseconds)
    {
        Intent svc = new Intent("com.mivorio.dev842139.app997605.Audio554641.PlaylistManager.action.LOAD",
                null, this, Audio554641_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME", "Audio554641_playlist.json");
        svc.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(svc);
    }

    @Override
    public void onDestroy()
    {
        // A running lookup is cancelled so it does not report to a destroyed activity.
        stopTrackInfoUpdates();
        // The cleared request makes a later onPrepareDialog for the progress dialog just remove
        // it.
        clearTrackInfoRequest();
        blinkTask.stop();
        // With audioService set to null, later calls to onClick and progressRunnable do nothing.
        audioService = null;
        super.onDestroy();
    }
}
