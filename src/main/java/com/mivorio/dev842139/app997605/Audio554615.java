/*
 * Runs a playlist screen that lists audio tracks, drives a bound playback service and a bound
 * download-cache service, and mirrors playback in a control bar with play and pause buttons, a
 * seek bar, time labels and a title. The playlist is built from resource arrays right away, or,
 * when it is expandable, it is requested from a playlist-manager service whose local broadcasts
 * hand the finished list back. Both services are bound in onStart and unbound in onStop, and local
 * broadcasts from the playback service push state, position and title changes into the UI between
 * those calls. Context-menu actions can set a track as ringtone, notification or alarm sound after
 * a write-settings and storage-permission chain, share it, or fetch its details into a dialog on a
 * background task. Shuffle and repeat modes are saved in shared preferences and applied to both
 * this screen's playlist and the service's playlist.
 */
package com.mivorio.dev842139.app997605;

import android.Manifest;
import android.app.AlarmManager;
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control-bar buttons and as the playlist adapter's
 * row-selection and context-menu listener, so all user input on this screen is routed through this
 * one object.
 */
public class Audio554615 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemSelectedListener, PlaylistAdapter.OnContextMenuListener {

    /**
     * Ids for the managed dialogs: showDialog, removeDialog, onCreateDialog and onPrepareDialog
     * all switch on these two values, so they must stay distinct from each other and from ids the
     * base class handles.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Holds the toolbar swatch colour only when onToolbarSwatchReady reports one other than -1; it
	 * then becomes the control bar's background.
	 */
	private int toolbarColor;

    // position and status
    private String statusText;

	// track info dialog
	int trackInfoScrollY;
	/**
	 * Text shown in the track info dialog, filled by showTrackInfo or by the tag callback in
	 * onPrepareDialog and read back in onPrepareDialog; a null or empty value hides that whole
	 * section. All of these are saved and restored across recreation.
	 */
	String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference so a stopped
	 * screen does not keep it running.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Set true when the activity hands over a non-configuration instance and reset to false in
	 * onPause.
	 */
	private boolean configRetained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means the app-name resource is not looked up yet; onCreate fills it once, and share
	 * actions use it to build fallback text when a track yields nothing to share.
	 */
	int appNameRes = -1;

    // setting ringtone
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, remembers which sound type (request code 1 ringtone, 2
     * notification, 3 alarm) and which playlist position the user picked while a permission dialog
     * or the system settings screen is up. -1 in either means nothing is pending, and every path
     * that finishes or abandons the request resets both to -1.
     */
    private int pendingPermissionCode = -1;

    /**
     * Read from the podcast preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused so a quick run of messages replaces the text on screen instead of
     * queueing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Starting tint values kept until applyThemeColors replaces them from the theme or the toolbar
     * swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

	// context menu and share options
	private boolean ringtoneEnabled = true;
	/**
	 * These switches decide which context-menu entries populateContextMenu adds and whether
	 * onContextItemSelected acts on them; shareActionEnabled does the same for the toolbar share
	 * action.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	// audio service
    private boolean serviceBound = false;
    /**
     * serviceBinding is raised when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true and
     * then clears both.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Connection to the playback service: it resolves the service through the binder's reference,
     * refreshes the player UI, and then reconciles this screen's playlist with the one the service
     * holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

			// Runs before the null check on purpose: updatePlayerUi shows the idle state when
			// audioService is null.
			updatePlayerUi();

            if (audioService != null) {
	            // If the service is paused on this screen's playlist, the current-time label
	            // resumes blinking to show the paused state after reconnecting.
	            if (isCurrentPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
		            if (blinkTask != null) {
                        blinkTask.start();
		            }
	            }

	            // Playlist reconciliation: a non-empty service playlist that matches this one
	            // replaces the local copy so both sides share the same index and state; a null or
	            // empty service playlist receives this screen's list; a non-empty service playlist
	            // for some other list is left as it is.
	            if (playlist != null) {
		            Playlist newPlaylist = audioService.getPlaylist();
		            if (newPlaylist!=null && newPlaylist.size() != 0) {
			            // same playlist: use the service's copy
			            if (playlist.matches(newPlaylist)) {
				            playlist = newPlaylist;
				            audioService.startIndex = 0;
				            audioService.setAutoStart(false);
				            // The adapter must get the service's instance too, or rows would keep
				            // showing the discarded local copy's current track.
				            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				            if (adapter != null) {
					            adapter.setPlaylist(newPlaylist);
				            }
			            }
		            } else {
			            audioService.setPlaylist(playlist);
			            audioService.startIndex = 0;
			            audioService.setAutoStart(false);
		            }

		            // A track number from the launch intent takes priority over a pending refresh;
		            // both are cleared right after use so a later reconnect does not start
		            // playback again.
		            if (autoPlayTrack >= 0) {
			            playTrack(autoPlayTrack);
			            autoPlayTrack = -1;
			            refreshPending = false;
		            } else if (refreshPending) {
			            playTrack(0);
			            refreshPending = false;
		            }
	            }
            }

            // The indicators are refreshed once the connection is known because the mode lookups
            // fall back to the service's modes when no preferences are available.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcaster;

	// player status fields
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

    // cache service

    private boolean cacheBound;
    /**
     * Bound alongside the playback service in onStart; stays null until the connection arrives,
     * and every use of it in this class is null-checked first.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

	        // Points the cache service at the shared cache file and then merges in the entries
	        // kept in this screen's own older file.
	        audioCacheService.selectFile("audio_cache.dat");

			// copy cache items from old list
	        audioCacheService.mergeAndDelete("Audio554615_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
	        cacheController = null;
        }
    };

	// blinking current time while paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Called by the blink timer on each tick while paused: it flips the current-time label
        // between visible and invisible, skipping the flip while the label has not been looked up
        // yet.
        @Override public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Next visibility the blink tick will apply; hideTitleBlink forces the label visible without
     * changing this value.
     */
    private boolean titleBlinkVisible = false;

	// flags
	private boolean progressWhenReady;
	/**
	 * needRefreshAction keeps the refresh menu item in the options menu; progressWhenReady records
	 * that the refresh progress view was requested before that menu item existed. Both, and
	 * playlistExpandable, are saved with the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist is produced by the playlist-manager service rather than built
	 * directly from the resource arrays in onCreate.
	 */
	private boolean playlistExpandable;

    private boolean refreshPending;
	/**
	 * Track index from the launch intent still waiting to be played, or -1 when none;
	 * refreshPending asks instead for the first track. onServiceConnected and refreshList consume
	 * whichever is set.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread; background metadata callbacks use it to update dialogs safely.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation read from the default display in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	// track info dialog
	boolean showingTrackInfo;
	/**
	 * URI of the stream that last failed to return track info; volatile because it is read on the
	 * UI thread and may be written from the stream listener's side. It is saved and restored with
	 * the instance state.
	 */
	volatile String lastBadUri;

	private MenuItem refreshMenuItem;

	/**
	 * This screen's playlist; it can be replaced by a loaded or expanded list, or swapped for the
	 * service's own instance when the two match.
	 */
	private Playlist playlist;
	/**
	 * Item whose details are being fetched; it is saved as a parcelable so the fetch restarts
	 * after recreation, and it is cleared once the result or a cancellation arrives.
	 */
	AudioItem pendingTrackItem;
	private AudioCacheController cacheController;
	/**
	 * Running metadata fetch, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	MetadataTask infoTask;
	private View trackInfoView;

	private static boolean defaultFlag = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Builds share text for one item as "title (album, artist, year)" with the empty parts left
	 * out, then appends the URI when the item allows sharing it. For title "Song", album "A",
	 * artist "B" and no year it gives "Song (A, B)"; with only year "1999" it gives "Song (1999)".
	 * An item without a title falls back to its URI, and a null item to an empty string, which is
	 * then formatted into the listening_to resource.
	 */
	private String describeItem(AudioItem item) {
		String prefix = "";

		if (item!=null && item.title!=null && item.title.length()>0) {
			String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
			String itemPrefix;

            // album+artist+year
            boolean hasAlbum = album != null && album.length() > 0;
            // Each part counts only when it is non-null and non-empty, so a blank album never
            // leaves a stray comma or an empty pair of parentheses.
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // With no album, artist or year the bare title is kept, without parentheses.
            if (hasAlbum || hasArtist || hasYear) {
                itemPrefix = title;
                itemPrefix += " (";
                if (hasAlbum) {
                    itemPrefix += album;
                    if (hasArtist) {
                        itemPrefix += ", ";
                        itemPrefix += artist;
                    }
	                if (hasYear) {
		                itemPrefix += ", ";
		                itemPrefix += year;
	                }
                } else if (hasArtist) {
                    itemPrefix += artist;
	                if (hasYear) {
		                itemPrefix += ", ";
		                itemPrefix += year;
	                }
                } else {
	                itemPrefix += year;
                }
                itemPrefix += ")";
                title = itemPrefix;
            }

			// Separates the URI from the title text with one space.
			if (item.hasShareableUri() && title.length()>0) {
				title += " ";
			}

			if (item.hasShareableUri()) {
				title += item.uri;
			}

			prefix = title;
		} else if (item!=null && item.uri!=null && item.uri.length()>0) {
			prefix = item.uri;
		}

		// The prefix is always formatted into the listening_to string, even when it is empty.
		return getString(R.string.listening_to, prefix);
	}

    /**
     * Saves the pending code and position first so the asynchronous permission callbacks can still
     * find them. Without the storage permission it either explains and then asks, or asks
     * directly, and the answer arrives in onRequestPermissionsResult; with the permission it calls
     * setAsSound right away.
     */
    private void checkStoragePermission(int requestCode, int selected) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = selected;

        // Setting a sound copies the track to external storage, so the write permission must be
        // granted before SetRingtoneService is started.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // On OK the request goes out with the stored pendingRequestCode so
                // onRequestPermissionsResult can map it back to a sound type; Cancel and dismissal
                // both abandon the pending choice.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
	                            switch (which) {
		                            case DialogInterface.BUTTON_POSITIVE:
			                            //Prompt the user once explanation has been shown
			                            ActivityCompat.requestPermissions(Audio554615.this,
					                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			                                    pendingRequestCode);
			                            break;

		                            case DialogInterface.BUTTON_NEGATIVE:
		                            default:
			                            pendingRequestCode = -1;
			                            pendingPermissionCode = -1;
			                            break;
	                            }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
	                            pendingPermissionCode = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // get the selected item
            switch (requestCode) {
                // Request codes map to ringtone types: 1 ringtone, 2 notification, 3 alarm. Any
                // other code sets nothing but still clears the pending values below.
                case 1:
                    setAsSound(selected, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(selected, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(selected, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // set to null so as to avoid accidental re-execute
            pendingRequestCode = -1;
            // Cleared so a later activity or permission result cannot replay this choice.
            pendingPermissionCode = -1;
        }
    }

	/**
	 * Asks the playlist-manager service to load the saved playlist file, passing maxAge in
	 * milliseconds as an extra; onCreate passes 0 when a track info dialog is being restored and a
	 * day otherwise.
	 */
	private void schedulePlaylistLoad(long maxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev842139.app997605.Audio554615.PlaylistManager.action.LOAD",
				null, this, Audio554615_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME", "Audio554615_playlist.json");
		loadIntent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Makes the next track info dialog open at the top rather than at the scroll offset saved for
	 * the previous track.
	 */
	void trackScrollReset() {
		trackInfoScrollY = 0;
	}

	/**
	 * May be called from a background metadata task, so the task and item references are dropped
	 * at once and every dialog and field change is posted to the UI-thread handler. Clearing
	 * pendingTrackItem here also keeps onSaveInstanceState from restarting a finished fetch.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed rather than dismissed so the next fetch
					// re-creates it and onPrepareDialog starts a fresh task.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String scText = "";
					String descText = "";
					String crlf = System.getProperty("line.separator");
					// The empty stream info is compared by reference; both a null and the empty
					// marker produce a dialog with only the title and description.
					if (info != null && info != ShoutcastInfo.empty()) {
						if (info.getSongTitle().length() > 0) {
							// The stream's current song, when known, goes under the track title
							// after a blank line, e.g. "Radio X", blank line, "Artist - Song".
							descText = item.title + crlf + crlf + info.getSongTitle();
						} else {
							descText = item.title;
						}
						// build shoutcast text
						scText += getString(info.streamStatus != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline) + crlf;
						// The stream section is five lines: online or offline status, current and
						// unique listeners, peak listeners, maximum listeners and bitrate.
						scText += getString(R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners) + crlf;
						scText += getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf;
						scText += getString(R.string.metadata_max_listeners, info.maxListeners) + crlf;
						scText += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						descText = item.title;
					}

					// Album, artist and year are blank for streams, so onPrepareDialog hides those
					// sections.
					trackInfoTitle = descText;
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = scText;
					trackInfoDescription = item.description;
					trackScrollReset();

					// Raising the flag before showDialog is needed because onPrepareDialog fills
					// the view only while showingTrackInfo is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, reshuffles where
     * needed, updates the indicator, saves the mode under PLAYLIST_MODE and shows the optional
     * message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String msg) {
	    if (playlist!=null) {
		    playlist.shuffleMode = mode;
		    if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
		    }
	    }

	    // The service copy is updated separately because it may be a different object from the
	    // local playlist.
	    Playlist serviceList = null;
	    if (audioService != null) {
		    serviceList = audioService.getPlaylist();
	    }
	    if (serviceList!=null) {
		    serviceList.shuffleMode = mode;
		    if (mode == Playlist.ShuffleMode.SHUFFLE) {
			    // When the service list already has the local list's order, which includes the
			    // case where both are the same object, it is not shuffled again; otherwise the two
			    // would end up in different orders.
			    if (playlist!=null && serviceList.isSameOrder(playlist)) {
				    // they're the same; don't generate new shuffle order
			    } else {
				    serviceList.shuffle();
			    }
		    }
	    }

        updateShuffleIndicator(mode);

	    // commit writes synchronously, so the next readShuffleMode sees the new value immediately.
	    SharedPreferences prefs = getPrefs();
	    if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
			    editor.putString("PLAYLIST_MODE", mode.name());
			    editor.commit();
		    }
	    }

        if (msg!=null && msg.length()>0) {
            showToast(msg);
        }
    }

	/**
	 * Repeat off and any unlisted mode show the plain repeat icon in the secondary colour;
	 * one-track shows the repeat-one icon and all-tracks the plain icon, both in the primary
	 * colour.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator!=null) {
			// A null mode would throw here, because switching on a null enum throws
			// NullPointerException.
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and on the local playlist, updates the indicator and
	 * saves the mode under REPEAT_MODE so currentRepeatMode returns it on later calls.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
		if (audioService!=null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist!=null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg!=null && msg.length()>0) {
			showToast(msg);
		}
	}

    /**
     * Both buttons share one listener that tells them apart by the "which" argument; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(final String msg,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog confirmDialog = new AlertDialog.Builder(this)
                .setMessage(msg)

                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)

                .create();

        confirmDialog.show();
    }

    /**
     * Shows exactly one of Play or Pause. A playing flag is ignored unless this screen's playlist
     * is the one in the service, so when another list is playing this screen still offers Play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (!(playing && isCurrentPlaying())) {
            playing = false;
        }

        // Views are looked up lazily so calls made before layout or after onStop clears references
        // still find them when they exist.
        if (playButton==null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton!=null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton==null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton!=null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

    /**
     * A null URI counts as not different, so it is treated the same as the stream that last
     * failed.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri!=null && !uri.equals(lastBadUri);
    }

	/**
	 * True only when the cache service is bound, the name is non-empty and the path the service
	 * resolves exists on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getLocalPath(fileName)).exists();
	}

    /**
     * Explains why the system write-settings screen is needed and opens it for this package with
     * request code 50; onActivityResult continues the pending choice from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int selected) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = selected;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
	                    switch (which) {
		                    case DialogInterface.BUTTON_POSITIVE:
			                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			                    intent.setData(Uri.parse("package:com.mivorio.dev842139.app997605"));
			                    // Request code 50 is the value onActivityResult checks for when
			                    // the user returns from the settings screen.
			                    startActivityForResult(intent, 50);
			                    break;

		                    case DialogInterface.BUTTON_NEGATIVE:
		                        // intentional fall through
		                    default:
	                            pendingRequestCode = -1;
	                            pendingPermissionCode = -1;
	                            break;
	                    }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
	                    pendingPermissionCode = -1;
	                }
            });
    }

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message==null || message.length()==0) {
			return;
		}

		// The toast is created once with empty text, then its text is replaced on each call.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Works out the primary colour (a toolbarColor of -1 means take it from the toolbar theme,
	 * otherwise use toolbarColor as given) and a secondary colour from the theme, then tints the
	 * controls. If the theme attribute is missing and -1 is passed, the previous primaryColor
	 * stays.
	 */
	private void applyThemeColors(int toolbarColor) {
		if (toolbarColor == -1) {
			final int toolbarTheme = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.primaryColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			this.primaryColor = toolbarColor;
		}

		// set secondary color
		this.secondaryColor = this.primaryColor;
		// The secondary colour starts equal to the primary one and is replaced only when the
		// toolbar theme can derive one from it.
		final int toolbarTheme = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.createThemedContext(this, toolbarTheme),
					this.primaryColor);
		}

		// color play
		ImageView playImage = findViewById(R.id.play);
		// Play, pause, previous, next, title and both time labels use the primary colour; the
		// shuffle and repeat indicators use the secondary one until their update methods retint
		// them by mode.
		if (playImage!=null) {
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// color pause
		ImageView pauseImage = findViewById(R.id.pause);
		if (pauseImage!=null) {
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// color title
		TextView titleText = findViewById(R.id.track_title);
		if (titleText!=null) {
			titleText.setTextColor(primaryColor);
		}

		// color current time
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime!=null) {
			currentTime.setTextColor(primaryColor);
		}

		// color prev
		ImageView prevImage = findViewById(R.id.prev);
		if (prevImage!=null) {
			prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// color next
		ImageView nextImage = findViewById(R.id.next);
		if (nextImage!=null) {
			nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// color shuffle indicator
		ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
		if (shuffleImage!=null) {
			shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		// color repeat indicator
		ImageView repeatImage = findViewById(R.id.indicator_repeat);
		if (repeatImage!=null) {
			repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		// color total time
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime!=null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks, in order, mounted external storage, a loaded playlist, a valid index, a non-stream
	 * item, and telephony for ringtones, showing a toast and stopping at the first failure. When
	 * all pass it starts SetRingtoneService with the item, the playlist folder and the ringtone
	 * type.
	 */
	private void setAsSound(final int selected, final int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item;
			if (playlist.isValidIndex(selected)) {
				item = playlist.getItem(selected);
			} else {
				item = null;
			}
			if (item != null) {
				// A live stream has no fixed file to copy, so it cannot become a sound.
				if (item.type.isLiveStream()) {
					// this is a live stream, can't set it
					Toast.makeText(this, getString(
							R.string.unable_to_set_live_stream,
									ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				// Only the ringtone type needs telephony; notification and alarm sounds are
				// allowed on devices without a phone.
				if (!hasTelephony() &&
						type == RingtoneManager.TYPE_RINGTONE) {
					// no phone, can't set ringtone

					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				// The folder is sent with the item so the service can locate asset-based tracks
				// that live under a playlist folder.
				Intent joba = new Intent(this, SetRingtoneService.class);
                joba.putExtra("com.mivorio.dev842139.app997605.SetRingtoneService.AUDIO_ITEM", item);
                joba.putExtra("com.mivorio.dev842139.app997605.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				joba.putExtra("com.mivorio.dev842139.app997605.SetRingtoneService.RINGTONE_TYPE", type);

				startService(joba);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Below Android M there is no runtime write-settings permission, so the check passes.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE is rejected.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * External storage must be in the mounted state; read-only or absent storage fails.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app997605.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev842139.app997605.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the playback service's local broadcasts between onStart and onStop; each is ignored
	 * unless this screen's playlist is the one the service holds, so another list playing does not
	 * disturb this control bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaying()) {
				return;
			}

			// valueOf throws when the state extra is missing or is not a PlaybackState name.
			if ("com.mivorio.dev842139.app997605.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.STATE");
				intent.getIntExtra("com.mivorio.dev842139.app997605.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
				switch (newState) {
					// Preparing shows the service title and a Pause button, stops blinking and
					// resets position to zero before any progress arrives.
					case Preparing:
						if (audioService!=null) {
							setTrackTitle(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						hideTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// Playing does a full refresh, which also sets the duration and starts the
					// progress updater.
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						hideTitleBlink();
						break;

					// Paused shows Play and starts blinking the current time.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTask!=null) {
							blinkTask.start();
						}
						break;

					// Stopped resets the position and buttons; the title is blanked only when it
					// is not already the no-track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						hideTitleBlink();

						if (statusText!=null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

                // Rows are redrawn after every state change so each row's playing or paused marker
                // matches the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.mivorio.dev842139.app997605.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The bar and the time label share one value, so the label shows the same
					// position the bar is set to.
					int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app997605.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.mivorio.dev842139.app997605.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track label; real text is blanked instead while the
				// service is stopped and the title already shows something other than no-track.
				if (text==null || text.length()==0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService!=null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText!=null &&
							!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev842139.app997605.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev842139.app997605.broadcast.ERROR".equals(action)) {
				// A null message leaves the title as it is.
				String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app997605.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist on a background thread: it unpins entries whose
	 * files are gone or whose caching is off, restarts queued downloads, and marks which item is
	 * playing, streaming or paused. The result says whether anything changed, so onPostExecute
	 * redraws only when needed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be set before execute; doInBackground reads the playlist and services through it
		 * without a null check.
		 */
		Audio554615 activity;

		@Override
		protected void onCancelled() {
		}

		@Override protected Boolean doInBackground(Void... voids) {
			boolean changed = false;

			// With no playlist or no bound cache service nothing can be checked, and false is
			// returned so no redraw follows.
			if (activity.playlist == null || activity.audioCacheService==null) {
				return false;
			}

			// Both settings are read once, so a change made during the loop applies on the next
			// run.
			final boolean keepFiles = CacheSettings.isCacheEnabled();
			final boolean autoQueueEnabled = CacheSettings.isAutoDownloadEnabled();
			if (activity.audioService != null) {
				// The service's current item only counts when the service is on this playlist;
				// otherwise the empty item is used, which matches no entry.
				boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
				AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int totalItems = activity.playlist.size();
				int index = 0;
				// isCancelled is checked on each item so the cancel from onStop ends the loop
				// early.
				while (index < totalItems) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.playlist.getItem(index);
					if (item != null) {
						String uri = item.uri;

						boolean isCurrentItem = item.isSameItem(currentItem);

						// sync with itemCache
						if (activity.audioCacheService.containsItem(uri)) {
							// see if we should cleanse this item
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

							// A pinned entry stays pinned only while file caching is on and its
							// file still exists; otherwise it is unpinned.
							if (cacheItem.pinned) {
								if (!(keepFiles && activity.cachedFileExists(cacheItem.fileName))) {
									// nuke this link
									activity.audioCacheService.setPinned(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// An unpinned downloaded entry is pinned when its file can be
								// kept, or reset to NONE when it cannot; either way it counts as a
								// change.
								if (keepFiles && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setPinned(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							// see if we should queue this item
							CacheItem.CacheState state = cacheItem.state;
							// Queued entries are restarted only when automatic download is on and
							// the item is a cacheable file, not a live stream.
							if (autoQueueEnabled && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) {
								// A playing or streaming mark on anything but the service's
								// current item of this playlist is stale and becomes STOPPED.
								if (!isCurrentPlaylist ||
										!isCurrentItem) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// set queue state
						if (isCurrentPlaylist && isCurrentItem) {
							// The current item is marked STREAMING or PLAYING when the service is
							// playing, PAUSED when paused; in any other service state no status is
							// written.
							CacheItem.CacheState state;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								state = CacheItem.CacheState.PAUSED;
							} else {
								state = null;
							}
							if (state!=null) {
								activity.audioCacheService.setStatus(uri, state);
								changed = true;
							}
						}
					}
					index++;
				}
			} else {
				// when disconnected, service state is wrong so just clear all state
				int totalItems = activity.playlist.size();
				// Without the playback service the playback marks cannot be checked, so only the
				// pin and download cleanup runs.
				int index = 0;
				while (index < totalItems) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.playlist.getItem(index);
					if (item != null) {
						String uri = item.uri;
						// sync with itemCache
						if (activity.audioCacheService.containsItem(uri)) {
							// see if we should cleanse this item
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

							if (cacheItem.pinned) {
								if (!(keepFiles && activity.cachedFileExists(cacheItem.fileName))) {
									// nuke this link
									activity.audioCacheService.setPinned(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepFiles && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setPinned(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
					index++;
				}
			}
			return changed;
		}

		@Override protected void onPostExecute(Boolean result) {
			// A cancelled task or an unchanged cache skips the redraw, as does a missing list
			// view.
			if (!isCancelled() && result && activity.recyclerView!=null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter!=null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Hands a newly loaded or expanded playlist to the playback service while keeping the track
	 * the service is on, then gives the new list the service's playback state.
	 */
	private void syncPlaylistToService(Playlist playlist) {
		if (audioService!=null && playlist!=null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// With no service playlist there is nothing to keep, so the new list is set directly.
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service already holds this very object there is no index to carry over.
				if (!servicePlaylist.isSameObject(this.playlist)) {
					// A service playlist that does not match the new list belongs to some other
					// list and is left untouched; nothing is set on the service.
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					// keep the track the service is on
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is used when it points at the service's current item;
					// otherwise the current item is searched in the new list by item and then by
					// URI. For example, a service index of -1 with current item "b.mp3" at
					// position 4 of the new list selects 4.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index the new list cannot hold, including -1 from a failed search, leaves
					// its current index unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playbackState = audioService.getState();
			}
			// startIndex is reset after each hand-over, here and at every other place a playlist
			// is given to the service.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Looks the label up lazily and ignores the text when the layout has no current-time view.
	 */
	private void setCurrentTime(String timeStr) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView!=null) {
			currentTimeView.setText(timeStr);
		}
	}

	/**
	 * Makes index current in this playlist, gives the playlist to the service and sends the play
	 * action with that index. It needs recyclerView set up by onCreate, and does nothing more when
	 * the adapter has no item at index.
	 */
	private void playTrack(final int index) {
		if (playlist!=null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		// The item comes from the adapter, so index is a row position in the list as displayed.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter!=null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item == null) {
			return;
		}

		// Without a connected service nothing is sent; the local index change stays.
		if (audioService!=null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;

			audioService.setAutoStart(false);

			// start audio
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The service is started as well as bound so playback can go on after this screen
			// unbinds in onStop.
			intent.putExtra("com.mivorio.dev842139.app997605.extra.TRACK_INDEX", index);

			startService(intent);

			// reset for display
			titleView = null;

			// If the connection is not up yet, the same intent is used to bind and
			// onServiceConnected refreshes the UI; otherwise it is refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Lower-cases the prefix and adds a suffix, giving "audio_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException, and callers pass only the three listed types.
	 */
	private String ringtoneTypeName(int rtType) {
		int resId;
		switch (rtType) {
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
				// The message includes the rejected value, e.g. "Invalid type: 8".
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(rtType)));
		}
		return getString(resId);
	}

	/**
	 * Records the text in statusText even when no title view is found, because other methods
	 * compare statusText with the no-track label to decide whether to replace the title.
	 */
	private void setTrackTitle(String newTitle) {

		statusText = newTitle;

		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView!=null) {
			titleView.setText(newTitle);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio554615_activity_title);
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
	 * Returns the parent screen class names from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the return from the write-settings screen opened with request code 50, then passes
	 * every result on to the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// returning from the write settings screen
		if (requestCode == 50) {
			// Once writing settings is allowed, the pending choice moves on to the storage
			// permission check; if it is still refused, the choice is dropped.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
					checkStoragePermission(pendingRequestCode, pendingPermissionCode);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionCode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Each context-menu item's id is the playlist position and its group id selects the action;
     * populateContextMenu adds groups 1 to 4 and 6 with that layout. Disabled actions still return
     * true without doing anything, and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

		Intent intent = null;

		int position = item.getItemId();
		// An item without a position id was not built by populateContextMenu, so the base class
		// handles it.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
				if (!ringtoneEnabled) {
					break;
				}

                // Write-settings access comes first; without it the system screen is shown and the
                // storage check continues from onActivityResult.
                if (canWriteSettings()) {
                    checkStoragePermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
				break;

			case 2:
				if (!notificationEnabled) {
					break;
				}

                if (canWriteSettings()) {
                    checkStoragePermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
				break;

			case 3:
				if (!alarmEnabled) {
					break;
				}

                if (canWriteSettings()) {
                    checkStoragePermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
				break;

			// Share builds text with describeItem and hands it to any app that accepts plain text.
			case 4:
				if (!shareEnabled) {
					break;
				}

				// share this
				if (playlist!=null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String shareText = describeItem(audioItem);
						// fix shareText if empty
						if (shareText.length() == 0) {
							// Fallback text names the app instead of a track.
							String appName = AppUtils.getAppName(this, appNameRes);
							shareText = getString(R.string.listening_to, appName);
						}

						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);

					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
				break;

			// Download and then play: a PendingIntent that plays this position is handed to the
			// cache service, to fire once the file is ready.
			case 11:
                if (playlist != null) {
	                AudioItem audioItem = playlist.getItem(position);
	                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
		                boolean endlessRetry = false;
		                // Each PendingIntent gets a fresh request code from IdGenerator, because
		                // intents with the same code that differ only in extras would otherwise be
		                // matched to one existing PendingIntent.
		                int reqId = IdGenerator.next();
		                Playlist currentPlaylist = playlist;
		                String audioTitle = audioItem.title;
		                // The play intent carries the position, player type, playlist id, manager
		                // prefix and title, plus a nested PendingIntent that reloads this screen's
		                // saved playlist file, so the service can play the right track when this
		                // screen is gone.
		                Intent playIntent = new Intent("com.mivorio.dev842139.app997605.audio.action.PLAY", null,
				                this, AudioService.class);
		                playIntent.putExtra("com.mivorio.dev842139.app997605.extra.TRACK_INDEX", position);
		                playIntent.putExtra("com.mivorio.dev842139.app997605.extra.PLAYER_TYPE", 0);
						if (currentPlaylist!=null) {
							playIntent.putExtra("com.mivorio.dev842139.app997605.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
		                playIntent.putExtra("com.mivorio.dev842139.app997605.extra.PLAYLIST_MANAGER_PREFIX",
		                        Audio554615_PlaylistManager.getPreferencesPrefix());
		                if (audioTitle != null && !audioTitle.isEmpty()) {
			                playIntent.putExtra("com.mivorio.dev842139.app997605.extra.TITLE", audioTitle);
		                }
		                Intent loadIntent = Audio554615_PlaylistManager.createLoadIntent(this,
				                "Audio554615_playlist.json");
		                playIntent.putExtra("com.mivorio.dev842139.app997605.extra.PLAYLIST_LOAD_INTENT",
				                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
		                PendingIntent pi = PendingIntent.getService(
				                this,
				                reqId,
				                playIntent,
				                0);
		                // Without the play PendingIntent there is nothing to trigger after the
		                // download, so the action stops with a toast.
		                if (pi == null) {
			                Toast.makeText(this,
					                R.string.error_unable_to_start_audio_service,
					                Toast.LENGTH_LONG).show();
			                break;
		                }
		                // The bound cache service is called directly; otherwise the same download
		                // is requested by starting the cache service with the autoplay extras.
		                if (audioCacheService != null) {
			                // the cache service plays the item once it is downloaded
			                audioCacheService.download(audioItem.uri, endlessRetry, true, pi);
		                } else {
			                intent = new Intent(
					                "com.mivorio.dev842139.app997605.AudioCache.action.DOWNLOAD",
					                null, getApplicationContext(), AudioCacheService.class);
			                intent.putExtra("com.mivorio.dev842139.app997605.extra.FROM_URI", audioItem.uri);
			                intent.putExtra("com.mivorio.dev842139.app997605.extra.AUTOPLAY", true);
			                intent.putExtra("com.mivorio.dev842139.app997605.extra.AUTOPLAY_INTENT", pi);
			                startService(intent);
		                }
		                analyticsEventName();
		                getActivityTitleForAnalytics();
	                }
                }
				break;

			// Download without playing, through the bound service or a DOWNLOAD intent; streams
			// and items that are not cacheable are skipped.
			case 12:
                if (playlist != null) {
	                AudioItem audioItem = playlist.getItem(position);
	                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
		                if (audioCacheService == null) {
			                intent = new Intent(
					                "com.mivorio.dev842139.app997605.AudioCache.action.DOWNLOAD",
					                null, getApplicationContext(), AudioCacheService.class);
			                intent.putExtra("com.mivorio.dev842139.app997605.extra.FROM_URI", audioItem.uri);
			                intent.putExtra("com.mivorio.dev842139.app997605.extra.AUTOPLAY", false);

			                startService(intent);
		                } else {
			                audioCacheService.downloadFile(audioItem.uri);
		                }
	                }
                }
				break;

			// Cancelling a download needs the bound cache service; without it nothing happens.
			case 13:
                if (playlist != null && audioCacheService!=null) {
	                AudioItem audioItem = playlist.getItem(position);
	                if (audioItem != null) {
		                audioCacheService.cancelDownload(audioItem.uri);
	                }
                }
				break;

			// Deletes the cached file, through the bound service or a DELETE intent.
			case 19:
                if (playlist != null) {
	                AudioItem audioItem = playlist.getItem(position);
	                if (audioItem != null) {
		                if (audioCacheService == null) {
			                intent = new Intent(
					                "com.mivorio.dev842139.app997605.AudioCache.action.DELETE",
					                null, getApplicationContext(), AudioCacheService.class);
			                intent.putExtra("com.mivorio.dev842139.app997605.extra.FROM_URI", audioItem.uri);
			                startService(intent);
		                } else {
			                audioCacheService.deleteFile(audioItem.uri);
		                }
	                }
                }
				break;

			// Both groups simply play the chosen position.
			case 14:
			case 15:
				playTrack(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause, stop and reset act on the service only when this row is the current track of
			// the playlist the service is playing.
			case 16:  // pause
				if (audioService != null && playlist != null) {
					boolean handled = playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
					if (handled) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:  //stop
				if (audioService != null && playlist != null) {
					boolean handled = playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
					if (handled) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Reset rewinds the live track to zero and clears its saved progress; for any other
			// row only the saved progress is cleared, and only when the cache service is bound.
			case 18:  // reset
				if (audioService != null && playlist != null) {
					boolean handled = playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
					if (handled) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						audioService.seekTo(0);
						if (audioCacheService!=null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
					} else {
						if (audioCacheService!=null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							handled = true;

						} else {
							handled = false;
						}
					}

					// The list is redrawn only when something was reset, so the row's progress
					// display updates.
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter!=null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

            // Track info stores the item and shows the progress dialog; onPrepareDialog then
            // starts the fetch for pendingTrackItem.
            case 6:
	            if (playlist!=null) {
		            AudioItem trackItem = playlist.getItem(position);
		            if (trackItem != null) {
			            pendingTrackItem = trackItem;
			            showDialog(DIALOG_GETTING_TRACK_INFO);
		            }
	            }
                break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the control bar and list, restores saved UI state, and decides where the playlist
	 * comes from: it waits for a load already under way, asks the manager to load an expandable
	 * list, or builds a fixed list from resources right away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcaster = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio554615_activity_title);

		// inflate player controls
		ViewStub controlsStub = findViewById(R.id.music_controls);
		// The player controls are inflated from a stub; if inflation yields nothing, the stub is
		// hidden.
		if (controlsStub!=null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View player = controlsStub.inflate();
			if (player == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Set listeners for player
		if (playButton==null) {
			// Button listeners are attached only to views the layout actually has.
			playButton = findViewById(R.id.play);
		}
		if (playButton!=null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton==null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton !=null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button;
		button = findViewById(R.id.prev);
		if (button!=null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button!=null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button!=null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button!=null) {
			button.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		// recyclerView must exist here; it is used below and in later callbacks without null
		// checks.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // Looked up only while the field still holds its -1 default.
        if (appNameRes == -1) {
	        appNameRes = AppUtils.getAppNameRes(this);
        }

        boolean gettingTrackInfo = false;
        // Restoring from a saved state: dialog text, title, flags and a pending info item come
        // back, and a non-null item means the progress dialog will be re-prepared and its fetch
        // restarted.
        if (savedInstanceState!=null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        lastBadUri = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // position/status
	        statusText = savedInstanceState.getString("StatusText");
	        // The saved title is shown at once so the bar does not flash the no-track text before
	        // the service connects.
	        if (statusText!=null) {
		        setTrackTitle(statusText);
	        }

            // flags
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

	    // A fresh launch reads the track to auto-play from the intent; a recreated screen uses its
	    // saved value instead, so a track that was already played (-1) is not started again.
	    Intent intent = getIntent();
	    if (intent!=null) {
			// see if we have a track number; a recreated screen keeps its own (-1 once served)
		    autoPlayTrack = savedInstanceState == null
				    ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);

		    // see if we were launched from a notification
		    intent.getBooleanExtra("fromNotification", false);
	    }
	    // Starts cleared; nothing on this path requests a first-track refresh.
	    refreshPending = false;

	    // if overall status says expanding or saving, show refresh action
	    // otherwise, is status still saved?
	    if (Audio554615_PlaylistManager.isLoading(this)) {
		    // While the manager is still loading, the expandable flags are computed only on a
		    // fresh start, since a recreated screen already restored them.
		    if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio554615_track_types,
						R.array.Audio554615_track_files);
				needRefreshAction = playlistExpandable;
		    }
		    // During an expansion the refresh progress is shown, or deferred until the menu item
		    // exists.
		    if (Audio554615_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
		    }
		} else {
			// Not loading: an expandable list is requested from the manager, while a plain one is
			// built synchronously from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this,
		            R.array.Audio554615_track_types,
		            R.array.Audio554615_track_files);
			if (playlistExpandable) {
                needRefreshAction = true;

				// Passes 0 when a track info dialog is shown or being fetched, and one day
				// otherwise.
				schedulePlaylistLoad((showingTrackInfo || gettingTrackInfo) ?
						0 :
						AlarmManager.INTERVAL_DAY);

			} else {
				// manual playlist

				Playlist.Builder builder = new Playlist.Builder(this);
				// The name and id here match those in expandPlaylist, which the list-matching
				// checks depend on.
				builder.name = "Audio554615/playlist_0";
				Playlist.Builder loadedBuilder = builder.fromResources(this,
						R.array.Audio554615_track_files,
						R.array.Audio554615_track_titles,
						R.array.Audio554615_track_descriptions,
						R.array.Audio554615_track_types);
				// The playlist takes the saved shuffle and repeat modes from the start.
				loadedBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				loadedBuilder.shuffleMode = currentShuffleMode();
				loadedBuilder.repeatMode = currentRepeatMode();
				loadedBuilder.id = getClass().getName();
				playlist = loadedBuilder.build();
				// Fills the list and consumes any pending auto-play, though the service is usually
				// not connected yet, in which case onServiceConnected handles it.
				refreshList();
			}
		}

		// Volume buttons should always control music player
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the ad into the content ad layout.
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

		// get display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A null display leaves displayRotation at -1.
        if (display != null) {
            displayRotation = display.getRotation();

        }

		// load primary/secondary colors
	    applyThemeColors(-1);
	}

	/**
	 * Creates the two managed dialogs. The track info view is inflated at each creation and kept
	 * in trackInfoView for onPrepareDialog to fill; closing it either way clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:

				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			
			case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and drops its state; with no task
				// running the cancel leaves those fields alone.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask!=null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Shows the share action in the toolbar when enabled, and keeps the refresh item only when a
	 * refresh action is needed; a refresh requested earlier is shown now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            // set fallback icon
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }

        } else {
	        // The reference is cleared so show and hide calls do not touch an item that was
	        // removed.
	        refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
	    super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// cancel infoTask if it's running
		if (infoTask!=null) {
			// The task is cancelled so its callbacks stop posting dialogs to a destroyed activity.
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		blinkTask.stop();

		// Unbinding already happened in onStop; only the reference is dropped here.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles the repeat, shuffle, go-to-current-track, refresh, share and stop menu items;
	 * anything not marked handled is also passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;

		// The repeat items count as handled only when a playlist exists; shuffle items still reach
		// the base class.
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.repeat_mode_all:
				if (playlist!=null) {
					newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeatMode, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist!=null) {
					newRepeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newRepeatMode, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist!=null) {
					newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeatMode, null);
				} else {
					handled = false;
				}
				break;

            case R.id.shuffle_mode_on:
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                handled = false;
                break;

	        case R.id.goto_current_track:
		        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		        break;

			// Refresh saves the scroll position first so the list can return to it after the
			// expanded playlist arrives.
			case R.id.refresh:
				saveListScroll();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

            case R.id.share:
                // get track info
                String shareText = "";
                // With a prepared service the text uses the service's title (ignoring the no-track
                // label) plus the current item's URI when it may be shared; otherwise it describes
                // this playlist's current item, if there is one.
                if (audioService !=null && audioService.isPrepared()) {
                    String trackTitle = audioService.getTitle();
                    if (trackTitle!=null && trackTitle.length()>0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem!=null && currentItem.hasShareableUri()) {
                        if (shareText.length()>0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    if (playlist!=null && playlist.getCurrentIndex()!=-1) {
                        shareText = describeItem(playlist.getCurrentItem());
                    }
                }
                // fix shareText if empty
                if (shareText.length() == 0) {
                    // Fallback text names the app when no track yields text.
                    String appName = AppUtils.getAppName(this, appNameRes);
                    shareText = getString(R.string.listening_to, appName);
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;

            case R.id.stop:
                if (audioService !=null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);

                }
                break;

            default:
                handled = false;
                break;
        }
		
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list scroll position and playlist progress every time the screen leaves the
	 * foreground.
	 */
	@Override public void onPause() {

		super.onPause();

		saveListScroll();

		configRetained = false;
	}

	/**
	 * Fills dialogs just before they show. Track info is laid out from the stored fields; the
	 * progress dialog starts the fetch that ends in showTrackInfo or the tag callback.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Nothing is filled unless the dialog is meant to be showing and its view was
				// created.
				if (!showingTrackInfo || trackInfoView==null) {
					break;
				}

				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText!=null) {
					// An empty title is replaced by the no-title label so the dialog never opens
					// with a blank heading.
					String title = (trackInfoTitle!=null && trackInfoTitle.length()>0) ?
							trackInfoTitle : getString(R.string.track_has_no_title);
					titleText.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are shown or hidden together, so a
				// missing value leaves no orphan heading.
				if (trackInfoArtist!=null && trackInfoArtist.length()>0) {
					if (artistHeading!=null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine!=null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText!=null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading!=null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine!=null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText!=null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
					if (albumHeading!=null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine!=null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText!=null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading!=null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine!=null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText!=null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear!=null && trackInfoYear.length()>0) {
					if (yearHeading!=null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine !=null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText!=null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading!=null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine!=null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText!=null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
					if (shoutcastHeading!=null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine!=null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText!=null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading!=null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine!=null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText!=null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription!=null && trackInfoDescription.length()>0) {
					if (descriptionHeading!=null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine!=null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText!=null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted because scrollTo before layout has no content
						// height to scroll through; after layout it restores the saved offset.
						ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView!=null) {
							final ScrollView sv = scrollView;
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading!=null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine!=null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText!=null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				// Reads the item saved when the action was chosen or restored from the instance
				// state.
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem!=null) {
                    if (trackItem.type.isLiveStream()) {
                        // Streams that already failed skip the network call and go straight to a
                        // basic dialog.
                        if (isDifferentFromLastBad(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            // Audio554615_StreamStatsListener shows the stats; on a failure it records
                            // the stream (codes -1 and -3) and has Audio554615_TrackInfoFailure close
                            // this dialog with a toast.
                            MetadataLoadTask infoTask = new MetadataLoadTask(new Audio554615_StreamStatsListener(this, trackItem));
	                        this.infoTask = infoTask;
	                        infoTask.execute(trackItem.uri);

                        } else {
                            // this stream already failed to give us track info
	                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }

	                } else {
	                    // get metadata from file
	                    pendingTrackItem = trackItem;

	                    // Handles the three outcomes of a file fetch: HTTP results go through
	                    // showTrackInfo, tag results fill album, artist and year, and cancellation
	                    // just removes the progress dialog.
	                    MetadataTask.Callback callback = new MetadataTask.Callback() {
		                    @Override
		                    public void OnFinishedHttp(AudioItem item, MetadataTask.HttpResult result) {
			                    // A null item or result leaves the progress dialog up.
			                    if (item == null || result == null) {
				                    return;
			                    }
			                    showTrackInfo(item, result.shoutcastInfo);
		                    }

		                    @Override
		                    public void OnFinishedTags(final AudioItem item, final TrackInfo result) {
			                    if (item == null) {
				                    return;
			                    }

			                    // Cleared on the calling thread so a save taken before the posted
			                    // runnable runs does not restart this fetch.
			                    infoTask = null;
			                    pendingTrackItem = null;
			                    if (handler != null) {
				                    handler.post(new Runnable() {
					                    @Override
					                    public void run() {
						                    removeDialog(DIALOG_GETTING_TRACK_INFO);
						                    trackInfoTitle = item.title;
						                    // Missing tags become empty strings, which hides their
						                    // sections in the dialog.
						                    String albumTitle = result.getAlbum();
						                    trackInfoAlbum = albumTitle != null ? albumTitle : "";
						                    String artistName = result.getArtist();
						                    trackInfoArtist = artistName != null ? artistName : "";
						                    String yearStr = result.getYear();
						                    trackInfoYear = yearStr != null ? yearStr : "";
						                    trackInfoShoutcast = "";
						                    trackInfoDescription = item.description;
						                    trackScrollReset();
						                    showingTrackInfo = true;
						                    showDialog(DIALOG_TRACK_INFO);
						                    isDifferentFromLastBad(item.uri);
					                    }
				                    });
			                    }
		                    }

		                    @Override
		                    public void OnCancelled(AudioItem item) {
			                    infoTask = null;
			                    pendingTrackItem = null;
			                    if (handler != null) {
				                    handler.post(new Runnable() {
					                    @Override
					                    public void run() {
						                    removeDialog(DIALOG_GETTING_TRACK_INFO);
					                    }
				                    });
			                    }
		                    }
	                    };

	                    // Asset tracks are read through an asset file descriptor; anything else is
	                    // fetched over HTTP by URI.
	                    if (trackItem.isAsset()) {
		                    AssetTrackInfoTask metaTask = new AssetTrackInfoTask(callback, trackItem);
		                    this.infoTask = metaTask;
		                    try {
			                    String uri = trackItem.uri;
			                    // A non-empty playlist folder is put in front of the asset name,
			                    // e.g. "songs/track1.mp3".
			                    String folder = playlist.folder;
			                    if (folder!=null && !"".equals(folder)) {
									uri = folder + "/" + uri;
			                    }
			                    AssetFileDescriptor afd = getAssets().openFd(uri);
			                    metaTask.execute(afd);

		                    } catch (IOException e) {
			                    // An asset that cannot be opened still gets a dialog, showing only
			                    // title and description.
			                    e.printStackTrace();

			                    // fall back to a basic info dialog
			                    this.infoTask = null;
			                    // The failed fetch is dropped so it is not restarted after
			                    // recreation.
			                    pendingTrackItem = null;
			                    if (handler != null) {
				                    handler.post(new Runnable() {
					                    @Override
					                    public void run() {
						                    trackInfoTitle = trackItem.title;
						                    trackInfoAlbum = "";
						                    trackInfoArtist = "";
						                    trackInfoYear = "";
						                    trackInfoShoutcast = "";
						                    trackInfoDescription = trackItem.description;
						                    trackScrollReset();

						                    showingTrackInfo = true;

						                    removeDialog(DIALOG_GETTING_TRACK_INFO);
						                    showDialog(DIALOG_TRACK_INFO);

						                    isDifferentFromLastBad(trackItem.uri);
					                    }
				                    });
			                    }
		                    }
	                    } else {
		                    HttpTrackInfoTask fileTask = new HttpTrackInfoTask(callback, trackItem);
		                    this.infoTask = fileTask;
		                    fileTask.execute(trackItem.uri);
	                    }
	                }

				} else {
	                // With no pending item the progress dialog is removed, in a posted runnable so
	                // the removal happens after this prepare call returns.
	                if (handler != null) {
		                handler.post(new Runnable() {
			                @Override
			                public void run() {
				                removeDialog(DIALOG_GETTING_TRACK_INFO);
			                }
		                });
	                }
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onPlaylistItemSelected(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat entries that match the current modes each time the menu
        // opens.
        MenuItem shuffleItemShuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffleItemShuffle != null) {
            SubMenu shuffleSubMenu = shuffleItemShuffle.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem checker = shuffleSubMenu.findItem((currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
                if (checker != null) {
                    checker.setChecked(true);
                }
            }
        }

		MenuItem shuffleItemRepeat = menu.findItem(R.id.repeat_mode);
		if (shuffleItemRepeat != null) {
			SubMenu shuffleSubMenu = shuffleItemRepeat.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				int checkID;
				// Any repeat mode other than one-track or all-tracks checks the off entry.
				switch (repeatMode) {
					case ONE_TRACK:
						checkID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkID = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						checkID = R.id.repeat_mode_off;
						break;
				}

				MenuItem checker = shuffleSubMenu.findItem(checkID);
				if (checker != null) {
					checker.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 map to ringtone, notification and alarm, using the position stored in
	 * pendingPermissionCode; an empty result array means the request was cancelled and a denial
	 * sets nothing.
	 */
	@Override public void onRequestPermissionsResult(int requestCode,
											String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// get the selected item
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);

				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// get the selected item
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// get the selected item
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);

				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// set to null so as to avoid accidental re-execute
		pendingRequestCode = -1;
		// Cleared after every result, granted or not, so a stale choice is never replayed.
		pendingPermissionCode = -1;
	}

	/**
	 * Re-checks the manager's status when an expandable screen comes back.
	 */
	@Override protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.resume();
			// check to see what the playlist status is
			// if PlaylistStatus.EXPANDED, then we should be refreshing and just didn't get a broadcast

			PlaylistStatus status = Audio554615_PlaylistManager.getStatus(this);
			// An expanded but unreported list is expanded again; a saved one is loaded with a
			// one-day maximum age.
			if (status == PlaylistStatus.EXPANDED) {
				// we should be expanding
				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				schedulePlaylistLoad(AlarmManager.INTERVAL_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public void onResume() {
		super.onResume();
	}

	/**
	 * Raises configRetained before the base class builds the non-configuration instance.
	 */
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys here must match those read in onCreate; the pending item is saved so its fetch
	 * restarts, and autoPlayTrack is saved so a track already played (-1) is not played again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        // task items
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // metadata raw text
	    outState.putString("LastBad7Html", lastBadUri);
        // track info
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the stored field keeps its last value.
        if (showingTrackInfo && trackInfoView!=null) {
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

		// view state
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		// Flags for the refresh action and list source, so onCreate can skip recomputing them
		// while a load is running.
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("AutoPlayTrack", autoPlayTrack);
	}

	/**
	 * Reads the player type, binds both services once, registers the local broadcast receivers
	 * once, and shows the current player state.
	 */
	@Override public void onStart() {

		super.onStart();

		// get media player type
		playerType = PodcastPreferences.getPlayerType(this);

        // Both bindings share this one guard; onStop unbinds both under the same flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev842139.app997605.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app997605.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service connection reports through cacheConnection, not audioConnection.
            bindService(new Intent("com.mivorio.dev842139.app997605.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field, so a start after a stop registers it again.
        if (audioServiceReceiver==null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app997605.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev842139.app997605.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev842139.app997605.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev842139.app997605.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev842139.app997605.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver!=null) {
				localBroadcaster.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

		if (setRingtoneReceiver==null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app997605.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev842139.app997605.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver!=null) {
				localBroadcaster.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app997605.Audio554615.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app997605.Audio554615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app997605.Audio554615.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app997605.Audio554615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev842139.app997605.Audio554615.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver!=null) {
				localBroadcaster.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

		// The service is usually not connected yet, so this shows the idle state and
		// onServiceConnected refreshes it later.
		updatePlayerUi();
	}

	/**
	 * Shows the idle state when there is no service or the service holds another playlist;
	 * otherwise it enables the seek bar, loads position, duration and title from the service, and
	 * attaches the seek listener.
	 */
	private void updatePlayerUi() {
		// Looked up on every call because onStop clears the cached reference.
		seekBar = findViewById(R.id.seekbar);
				if (seekBar != null) {
					if (audioService == null || !isCurrentPlaying()) {
						seekBar.setEnabled(false);
						seekBar.setProgress(0);
						updatePlayPauseButtons(false);
						setCurrentTime("0:00");
						setTotalTime("0:00");
						setTrackTitle(getString(R.string.no_track));
						hideTitleBlink();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter!=null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						seekBar.setEnabled(true);

						if (audioService.isPrepared()) {
							// set max progress value, which is duration
							seekBar.setMax(audioService.getDuration());
							// set track title
							if (titleView != null && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							} else {
								// The service title replaces the bar's text only when no title
								// view is cached, no text is recorded, or the bar shows the
								// no-track label, so a custom status such as an error stays.
								setTrackTitle(audioService.getTitle());
							}
							// -1 from the service means the position is unknown, shown as 0:00.
							int pos = audioService.getPosition();
							if (pos != -1) {
								seekBar.setProgress(pos);
								setCurrentTime(TimeFormat.format(pos));
							} else {
								seekBar.setProgress(0);
								setCurrentTime("0:00");
							}
							int dur = audioService.getDuration();
							setTotalTime(dur != -1 ? TimeFormat.format(dur) : "0:00");

							// Progress polling starts only while playing; the updater posts itself
							// again each second.
							if (audioService.isPlaying()) {
								// keep the position display updated while playing
								seekBar.postDelayed(progressUpdater, 1000);
							}
						} else {
							seekBar.setProgress(0);
						}

						// add a listener to the seekbar
						seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
								// Only user drags seek, and only while this screen's playlist is
								// in the service; the label follows the drag in either case.
								if (fromTouch && audioService != null) {
									if (isCurrentPlaying()) {
										audioService.seekTo(progress);
									}
									setCurrentTime(TimeFormat.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
						});

						// The buttons follow the service's actual playing state.
						updatePlayPauseButtons(audioService.isPlaying());
					}
				}
	}

	/**
	 * Polls the service once a second to move the bar and time label; it stops posting when the
	 * service is gone, the bar reference was cleared by onStop, or playback is no longer running.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}

                if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);

				}
            }
        }

	};

	private void setTotalTime(String timeStr) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView!=null) {
			totalTimeView.setText(timeStr);
		}
	}

	/**
	 * Asks the manager service to save the playlist, first handing it the list through the static
	 * setter so the service has something to save.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev842139.app997605.Audio554615.PlaylistManager.action.SAVE",
				null, this, Audio554615_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME", "Audio554615_playlist.json");

		// prepare playlist
		Audio554615_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Needs the label to be looked up; it stops the blink and forces the label visible in case a
	 * tick left it hidden.
	 */
	private void hideTitleBlink() {
		if (blinkTask!=null && currentTimeView!=null) {
			blinkTask.stop();

			// show
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True whenever this screen's playlist matches the service's, whatever the playback state;
	 * most UI updates depend on it.
	 */
	private boolean isCurrentPlaying() {
		return audioService!=null && playlist!=null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Private preferences holding PLAYLIST_MODE and REPEAT_MODE under a fixed file name.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev842139.app997605.AudioActivity",
				Context.MODE_PRIVATE);
	}

    /**
     * The saved preference wins; because readShuffleMode defaults to SEQUENTIAL when the key is
     * absent, the playlist and service fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = readShuffleMode();
		if (mode == null) {
			if (playlist!=null) {
				mode = playlist.shuffleMode;
			} else if (audioService!=null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same precedence as the shuffle lookup: preference first, then the playlist, then the
	 * service, then OFF.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode mode = readRepeatPref();
		if (mode == null) {
			if (playlist!=null) {
				mode = playlist.repeatMode;
			} else if (audioService!=null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode readRepeatPref() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs!=null) {
			String name = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// valueOf throws if the stored name is not a RepeatMode constant.
			mode = Playlist.RepeatMode.valueOf(name);
		}

		return mode;
	}

	private Playlist.ShuffleMode readShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs!=null) {

			String name = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws if the stored name is not a ShuffleMode constant.
			mode = Playlist.ShuffleMode.valueOf(name);
		}

		return mode;
	}


	/**
	 * Shuffle keeps the current drawable tinted in the primary colour; any other mode resets the
	 * shuffle icon with the secondary colour.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageView indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

			} else {
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
        }
    }

	// position and status save/restore

	private void restoreListScroll() {
		// Reads the saved first row from this activity's own preferences; with no saved value the
		// list scrolls to the top.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs!=null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager!=null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, falling back to 0 when none is fully visible or the list
	 * is empty, plus the playlist's playback state name and current index.
	 */
	private void saveListScroll() {
		if (layoutManager==null) {
			return;
		}

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putInt("listIndex", index);

				if (playlist!=null) {
					editor.putString("playbackState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Receives the manager's results: a loaded or expanded playlist replaces the local one and is
	 * synced to the service, a missing saved list starts an expansion, and expansion errors hide
	 * the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app997605.Audio554615.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playlist was loaded or updated

				boolean serviceIsSame;
				// Decided before the local playlist is replaced; an empty service counts as the
				// same list, and a missing service never does.
				if (audioService != null) {
					Playlist oldPlaylist = audioService.getPlaylist();
					serviceIsSame = oldPlaylist == null || oldPlaylist.matches(playlist);
				} else {
					serviceIsSame = false;
				}

				// The modes are read before the swap so the user's saved choices override whatever
				// the loaded list stored.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				Playlist loadedPlaylist = Audio554615_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The carried-over current track must be synced before refreshList, which may
					// auto-play a track from the new list.
					syncPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());

					// Saving the freshly loaded list keeps the manager's file in step with what is
					// shown.
					savePlaylist();
					// When the service held this list or nothing, it gets the new instance
					// directly, even if the sync above left it alone.
					if (serviceIsSame) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Blinking resumes if the service is paused on this list.
					updatePlayerUi();
					if (audioService != null && isCurrentPlaying() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}

			} else if ("com.mivorio.dev842139.app997605.Audio554615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// we need to expand this playlist
				expandPlaylist();

			} else if ("com.mivorio.dev842139.app997605.Audio554615.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, except no save here, since the expand request already
				// asked the manager to save after expanding.
				boolean serviceIsSame;
				if (audioService != null) {
					Playlist oldPlaylist = audioService.getPlaylist();
					serviceIsSame = oldPlaylist == null || oldPlaylist.matches(playlist);
				} else {
					serviceIsSame = false;
				}

				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				Playlist expandedPlaylist = Audio554615_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistToService(playlist);

					refreshList();
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());

					if (serviceIsSame) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// remove the refresh item if it's available
				hideRefreshAction();

			} else if ("com.mivorio.dev842139.app997605.Audio554615.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev842139.app997605.Audio554615.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is parsed with valueOf, which throws on an unknown name; only
				// ERROR_EXPANDING hides the refresh progress.
				String statusStr = intent.getStringExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.STATUS");

				// handle error
				if (statusStr!=null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
	 * Collapses the refresh progress view and drops any deferred request to show it.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem!=null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds both services, unregisters receivers and drops cached views so the next start looks
	 * them up again.
	 */
	@Override public void onStop() {

		super.onStop();

		// save list if it's expandable, and we're not running a save operation
		if (playlistExpandable &&
				!Audio554615_PlaylistManager.isSaving(this)) {
			// Skipping while a save runs keeps two saves of the same file from overlapping.
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        // Unbinding runs even while a bind is still pending, so a connection that was requested
        // but has not yet arrived is released too.
        if (serviceBound || serviceBinding) {
	        unbindService(audioConnection);
	        unbindService(cacheConnection);
	        serviceBound = false;
	        serviceBinding = false;
        }

        if (audioServiceReceiver!=null) {
			localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

		if (setRingtoneReceiver!=null) {
			localBroadcaster.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver!=null) {
			localBroadcaster.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The title and seek bar references are cleared so the next start does not reuse views
		// from before the stop.
		titleView = null;
        seekBar = null;

		// hide action if we're expandable
		hideRefreshAction();
	}

	/**
	 * A swatch of -1 leaves the control bar background alone; the control colour goes to
	 * applyThemeColors, which treats -1 as a request to use the theme.
	 */
	@Override protected void onToolbarSwatchReady(int swatchColor, int controlColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;

			LinearLayout playerControls = findViewById(R.id.music_controls);
			if (playerControls!=null) {
				playerControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(controlColor);
	}

	@Override
    protected void onUserLeaveHint() {
	}

	@Override
	public void populateContextMenu(ContextMenu menu, int position) {
		// need to get name
		if (playlist!=null && playlist.isValidIndex(position)) {
			// Builds the menu for a valid row only; the item id is the row position and each group
			// id matches a case in onContextItemSelected.
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item.
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);

			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check in setAsSound.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
	            menu.add(3, position, 0,
		                R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0,
		                R.string.audio_context_menu_share);
			}
		}
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control-bar buttons; previous and next go to the service only while it holds this
     * list, otherwise they move the local current track.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                // Play hands this playlist to the service and starts its current index, or 0 when
                // there is no playlist.
                if (audioService!=null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev842139.app997605.extra.TRACK_INDEX", (playlist!=null) ?
							playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev842139.app997605.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
	                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
	                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(intent);
                }
                break;

            case R.id.prev:
				// Without the service on this list, the local index moves and the rows are redrawn
				// to show the new current track.
				if (isCurrentPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
					if (playlist!=null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter!=null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
	            if (isCurrentPlaying()) {
		            Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
		            startService(intent);
	            } else {
		            if (playlist!=null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter!=null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Toggles between sequential and shuffle, with a toast for the new state.
            case R.id.indicator_shuffle:
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
				String msg;
				Playlist.RepeatMode newMode;
            	// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
            	// each step.
            	Playlist.RepeatMode mode = currentRepeatMode();
                switch (mode) {
					case OFF:
						msg = getString(R.string.repeating_current_song);
						newMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(newMode, msg);
						break;

					case ONE_TRACK:
						msg = getString(R.string.repeating_all_songs);
						newMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(newMode, msg);
						break;

					case ALL_TRACKS:
						msg = getString(R.string.repeat_is_off);
						newMode = Playlist.RepeatMode.OFF;
						setRepeatMode(newMode, msg);
						break;
				}
                break;

            default:
                break;
        }

    }

	/**
	 * Creates the adapter on first use or gives the existing one the new playlist, restores the
	 * scroll position, and then consumes a pending auto-play or first-track request once the
	 * service is connected.
	 */
	private void refreshList() {
		if (recyclerView==null) {
			return;
		}

		// update adapter
		if (recyclerView.getAdapter()==null) {
			// The activity is passed in as the item-selection and context-menu listener along with
			// the row layout.
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist,
					R.layout.audio_list_row_audio554615);

			recyclerView.setAdapter(adapter);

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter!=null) {
				adapter.setPlaylist(playlist);
			}

		}

		restoreListScroll();

		if (playlist!=null && audioService!=null) {
			if (autoPlayTrack>=0) {
				boolean serviceIsSame = playlist.matches(audioService.getPlaylist());

				// Auto-play starts only when the service is stopped or paused on a different list;
				// for example, a service playing another list is not interrupted.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !serviceIsSame)) {
					playTrack(autoPlayTrack);
				}
				// The auto-play request is used up even when playback was not started, so it
				// cannot fire later.
				autoPlayTrack = -1;

			} else if (refreshPending) {
				boolean serviceIsSame = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !serviceIsSame)) {
					playTrack(0);
				}
			} else {
				// With no pending request, refreshPending is left untouched.
				return;
			}
			refreshPending = false;
		}
	}

	/**
	 * Asks the manager service to expand the playlist from the resource arrays and save it when
	 * done, after placing an empty playlist with this screen's name, id and modes with the manager
	 * to receive the tracks.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev842139.app997605.Audio554615.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio554615_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio554615/playlist_0";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.id = getClass().getName();
		// Set before the service starts so the expansion fills this list rather than a stale one.
		Audio554615_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio554615_track_files);
		expandIntent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio554615_track_titles);
		expandIntent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio554615_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio554615_track_types);
		expandIntent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.FILENAME",
				"Audio554615_playlist.json");
		expandIntent.putExtra("com.mivorio.dev842139.app997605.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);

		// Shows the refresh progress until the expanded broadcast or an expansion error hides it.
		showRefreshAction();
	}

	/**
	 * If the refresh menu item does not exist yet, progressWhenReady remembers the request and
	 * onCreateOptionsMenu shows it later; otherwise its action view is expanded now.
	 */
	private void showRefreshAction() {
		progressWhenReady = (refreshMenuItem == null);
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

    /**
     * Supplies the screen layout, which holds the list, the control stub and the ad layout.
     */
    @Override
	protected void setContentView() {
	    setContentView(R.layout.audio_main);
    }

}
