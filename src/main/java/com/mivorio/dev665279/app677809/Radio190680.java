/*
 * Shows a fixed radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService and caching through AudioCacheService. The playlist is
 * either built at once from resource arrays or, when expandable, loaded, expanded and saved by the
 * Radio190680_PlaylistManager service, which hands the result back through a static slot and
 * announces it with local broadcasts. AudioServiceReceiver keeps the controls, seek bar, time text
 * and title in step with the service, but only while the service holds a playlist equal to this
 * one. onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters them. Auto-play waits until both the service connection and the playlist exist.
 * Shuffle and repeat modes are stored in shared preferences and pushed into both the local and the
 * service playlist.
 */
package com.mivorio.dev665279.app677809;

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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.RefreshIndicator;
import unnamed.AppInfo;
import unnamed.AdHelper;
import unnamed.AssetMetadataTask;
import unnamed.AudioListAdapter;
import unnamed.CacheRequest;
import unnamed.Blinker;
import unnamed.TrackInfoTask;
import unnamed.CacheSettings;
import unnamed.LocalBinder;
import unnamed.TimeFormatter;
import unnamed.UrlMetadataTask;
import unnamed.StreamMode;
import unnamed.PlaylistStatus;
import unnamed.RequestCodes;
import unnamed.DownloadResult;
import unnamed.Downloader;
import unnamed.ThemeUtils;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-context-menu listener for AudioListAdapter, so every user action funnels through onClick,
 * onItemClick, onCreateItemContextMenu and onContextItemSelected below.
 */
public class Radio190680 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
	/**
	 * -1 means no source chosen yet; onCreate replaces it with AppInfo.getDefaultSourceId, and the
	 * share fallbacks pass it to AppInfo.getName to name the app in the shared text.
	 */
	int themeIndex = -1;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
	 * instance state, and the Stopped and now-playing handlers compare it with the no_track string
	 * to decide whether to blank the title.
	 */
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	// Toolbar color
	private int toolbarColor;

	// Theme colors
	private int themeColor = -536870913;
	private int accentColor = -536870913;

	// Playlist
	private Playlist playlist;
	/**
	 * True when Playlist.isExpandable accepts the track arrays. It decides whether the playlist
	 * comes through the manager service, whether onStop and onRestart talk to that service, and it
	 * is saved across recreation.
	 */
	private boolean playlistExpandable;
	
	// Toolbar Menu Items
	private MenuItem refreshMenuItem;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set together with
	 * playlistExpandable and saved across recreation.
	 */
	private boolean needRefreshAction;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	
	// UI elements
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	
	private TextView trackTitleView;
	
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog: one shows
	 * the gathered info, the other is the progress dialog whose preparation starts the metadata
	 * fetch.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog copies them
	 * into the views, and they are saved and restored so the dialog shows the same text after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched; it is non-null from the context-menu choice until
	 * showTrackInfo or a cancel clears it. If it survives in saved state, onCreate treats the info
	 * dialog as showing.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml compares a URI with this value; a live-stream item whose URI equals it gets an
	 * empty result instead of a new Downloader run. It is saved and restored under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	// Audio player type from the preferences
	private StreamMode playerType = StreamMode.STREAM;

	private Toast toast = null;

	// Audio Service
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * On connect the service is read through the binder's serviceRef, the now-playing UI is
	 * refreshed, the local and service playlists are reconciled, and any pending auto-play is run.
	 * onServiceConnected may arrive before or after the playlist exists, so refreshPlaylistView
	 * repeats the auto-play step for the other order.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			// serviceRef.get() can yield null, which is why every step below checks audioService
			// again.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					// Blink the time while paused
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}

			// Make sure playlist matches service playlist
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is simply given this one with
				// auto-play off, so the list and the service agree before anything is played.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// When the service already holds an equal playlist, its instance replaces the
					// local one and is given to the adapter, so the current index and player state
					// the service changes are the same object the list draws from.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// An explicit AutoPlayTrack from the launching intent wins over plain auto-play of
				// track 0. Because && binds tighter than ||, a stopped service always starts, a
				// paused one starts only when it holds a different playlist, and a playing one is
				// left alone. Example: autoPlayTrack 2 with the service paused on this same
				// playlist plays nothing, yet both flags are still cleared so the request runs at
				// most once.
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					shouldAutoPlay = false;
				} else if (shouldAutoPlay) {
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
						playTrack(0);
					}
					shouldAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	// Audio Cache Service
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			// The cache service is pointed at the shared cache file first, and then this
			// activity's own cache file is merged into it.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.mergeCache("Radio190680_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Drops any pending CacheRequest once the cache service goes away.
			pendingLoader = null;
		}
	};

	private CacheRequest pendingLoader;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the audio service's local broadcasts. Every action is ignored unless the service
	 * holds a playlist equal to this one, so another screen's playback never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.STATE");
				intent.getIntExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
				// throws for any other string and for a missing (null) extra.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Stopped:
					// Stopped: the seek bar is looked up again because onStop drops it, position
					// and time go back to 0:00, and the blinker is stopped with the time forced
					// visible so it is not left hidden mid-blink. The title is blanked unless it
					// currently shows the no_track message.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(com.mivorio.dev665279.app677809.R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
				updatePlayPauseButtons(false);
				if (blinkTimer != null && timeCurrentView != null) {
					blinkTimer.stop();
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				if (statusText != null && !statusText.equals(getString(com.mivorio.dev665279.app677809.R.string.no_track))) {
					setTrackTitle("");
				}
				break;
					case Playing:
						// Playing: the full now-playing refresh also schedules progressUpdater,
						// and any pause blinking is stopped with the time made visible.
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						
						break;
				case Preparing:
					// Preparing shows the service's now-playing text and the pause button at once,
					// and resets the position display to 0:00 for the new track.
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
				updatePlayPauseButtons(true);
				if (blinkTimer != null && timeCurrentView != null) {
					blinkTimer.stop();
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				if (seekBar != null) {
					seekBar.setProgress(0);
				}
				setTimeText("0:00");
				break;
				case Paused:
					updatePlayPauseButtons(false);
					// Paused: the blinker alternates the time view between visible and invisible
					// until another state stops it.
					if (blinkTimer != null)
						blinkTimer.start();
				break;
				default:
					break;
			}
			// Each state change redraws every row so per-row play, pause and cache indicators
			// follow the service.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED".equals(action)) {
			if (seekBar != null) {
				// The position extra defaults to 0 when absent and goes through TimeFormatter for
				// the text; the seek bar is moved only when it exists.
				int position = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);
				setTimeText(TimeFormatter.format(position));
			} else {
				int position = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(position));
			}
		} else if ("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String nowPlayingText = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.NOW_PLAYING_TEXT");
			// A missing or empty now-playing text becomes the no_track string, so the title never
			// goes blank because of an empty broadcast.
			if (nowPlayingText == null || nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.no_track);
			} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
				// Don't show now playing text when stopped unless it is a 'no track' message
				nowPlayingText = "";
			}
			setTrackTitle(nowPlayingText);
		} else if ("com.mivorio.dev665279.app677809.broadcast.ERROR".equals(action)) {
			String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.ERROR_MESSAGE");
			// A null error message leaves the current title as it is.
			if (errorMessage != null) {
				setTrackTitle(errorMessage);
			}
		}
	}
}
private AudioServiceReceiver audioServiceReceiver;

public class SetRingtoneReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET".equals(action)) {

		} else if ("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR".equals(action)) {

		}
	}
}
private SetRingtoneReceiver setRingtoneReceiver;

/**
 * LOADED and EXPANDED both pick up the playlist the manager left in its static slot, apply the
 * stored repeat and shuffle modes, sync with the service and refresh the list. NOT_LOADED falls
 * back to a full expansion, and an ERROR carrying ERROR_EXPANDING only stops the refresh spinner.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean configChanged;
		String action = intent.getAction();
		if ("com.mivorio.dev665279.app677809.Radio190680.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the playlist field is replaced, so it compares the service with the
			// old playlist: true when the service has none or holds one equal to it. Only then is
			// the service handed the new playlist below.
			configChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
			// Every load or expansion takes the stored repeat mode, OFF until one is stored.
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
			Playlist.PlaylistMode shuffleMode = getPlaylistShuffleMode();
			// getLoadedPlaylist can return null, in which case the current playlist and UI stay
			// unchanged.
			Playlist p = Radio190680_PlaylistManager.getLoadedPlaylist();
			if (p != null) {
				playlist = p;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				// Sync playlist
				syncWithServicePlaylist(playlist);

				// Update the UI
				refreshPlaylistView();

				// Always save the playlist
				savePlaylist();

				if (configChanged) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}
				updateNowPlayingUi();
				if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					// Blink the time while paused
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}
		} else if ("com.mivorio.dev665279.app677809.Radio190680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A saved playlist that could not be loaded is rebuilt by expansion, which ends in
			// PLAYLIST_EXPANDED or ERROR.
			expandPlaylist();
		} else if ("com.mivorio.dev665279.app677809.Radio190680.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			configChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
			// As on load, the stored repeat mode is used, OFF until one is stored, and the shuffle
			// mode comes from getPlaylistShuffleMode.
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
			Playlist.PlaylistMode shuffleMode = getPlaylistShuffleMode();
			Playlist p = Radio190680_PlaylistManager.getLoadedPlaylist();
			if (p != null) {
				playlist = p;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				// Sync playlist
				syncWithServicePlaylist(playlist);

				// Update the UI
				refreshPlaylistView();

				// Unlike the loaded case, no save is started here; expandPlaylist asks the manager
				// to save after expanding.
				if (configChanged) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}
			}
			// The spinner stops on every expansion broadcast, including one whose playlist slot is
			// null.
			stopRefreshProgress();
		} else if ("com.mivorio.dev665279.app677809.Radio190680.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.mivorio.dev665279.app677809.Radio190680.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS");
			if (status != null) {
				// The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
				// ERROR_EXPANDING has an effect.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					stopRefreshProgress();
					break;
				default:
					break;
				}
			}
		}

	}
}

/**
 * Hands newPlaylist to the service, first carrying over the service's current track and player
 * state when the service already holds an equal playlist. It returns early without touching the
 * service when the service's playlist fails both the matches check against the current field and
 * the isSameAs check against newPlaylist, so playback of another playlist is never replaced here.
 */
private void syncWithServicePlaylist(Playlist newPlaylist) {
	if (audioService != null && newPlaylist != null) {
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			// There is a playlist in the audio service...if it differs, use the current
			// service track position for the selected item
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.isSameAs(newPlaylist)) {
					return;
				}
				// The service's index is trusted only if it points at the service's current item.
				// Otherwise that item is searched in newPlaylist, first by item and then by URI;
				// with no current item the index becomes -1. The result is applied only if
				// isValidIndex accepts it, otherwise newPlaylist keeps its own index.
				int selectedItem = servicePlaylist.getCurrentIndex();
				if (selectedItem == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedItem), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						selectedItem = newPlaylist.indexOf(currentItem);
						if (selectedItem == -1) {
							selectedItem = newPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						selectedItem = -1;
					}
				}
				if (newPlaylist.isValidIndex(selectedItem))
					newPlaylist.setCurrentIndex(selectedItem);
			}
			// Copy the service player state to the playlist
			newPlaylist.playerState = audioService.getState();
		}
		// Set the new playlist
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}
}

private PlaylistManagerReceiver playlistManagerReceiver;
private LocalBroadcastManager broadcastManager;

/**
 * Each flag gates one set-as-sound entry in onCreateItemContextMenu and the matching branch in
 * onContextItemSelected.
 */
private boolean alarmAllowed = false;
private boolean ringtoneAllowed = false;
private boolean notificationAllowed = false;
/**
 * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its scroll
 * offset.
 */
private View trackInfoView;
/**
 * True while the info dialog should be on screen. The OK and cancel handlers clear it, and it is
 * saved so the dialog returns after recreation.
 */
boolean showingTrackInfo;

private static boolean defaultEnabled = true;
/**
 * Cancelled in onStop; each loop in doInBackground checks isCancelled, so a cancel ends the pass
 * early.
 */
private CacheSyncTask cacheSyncTask;

/**
 * The request code (1 to 3) and row index of a set-as-sound request waiting on a permission dialog
 * or the write-settings screen; -1 means none. Every outcome resets both.
 */
private int pendingPermissionRequest = -1;
private int pendingPermissionTrack = -1;

/**
 * These request codes double as the soundType argument of setTrackAsSoundWithPermission and the
 * permission request code, and are mapped to the SOUND_TYPE values only at the end: 1 maps to 1, 2
 * to 2, but alarm code 3 maps to SOUND_TYPE_ALARM 4.
 */
private static final int REQ_CODE_SET_RINGTONE_ERROR = 1;
private static final int REQ_CODE_SET_NOTIFICATION_ERROR = 2;
private static final int REQ_CODE_SET_ALARM_ERROR = 3;
private static final int REQ_CODE_WRITE_SETTINGS_PERMISSION = 50;
private static final int SOUND_TYPE_RINGTONE = 1;
private static final int SOUND_TYPE_NOTIFICATION = 2;
private static final int SOUND_TYPE_ALARM = 4;
/**
 * Key under which a download's auto-play intent carries the PendingIntent that reloads the saved
 * playlist.
 */
private static final String PLAYLIST_LOAD_INTENT_EXTRA = "com.mivorio.dev665279.app677809.extra.PLAYLIST_LOAD_INTENT";
private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
/**
 * Background pass over the playlist that brings each cache entry in line with the files on storage
 * and with what the service is doing, then returns whether anything changed. onPostExecute redraws
 * the list only for a non-cancelled pass that changed something.
 */
final class CacheSyncTask extends AsyncTask {
	Radio190680 radio;
	@Override
	protected Object doInBackground(Object[] params) {
		Playlist playlist = radio.playlist;
		boolean changed = false;
		if (playlist != null && radio.audioCacheService != null) {
			// When isCacheEnabled is false every file check below fails, so cached entries lose
			// their cached flag and DOWNLOADED entries drop back to NONE.
			boolean networkAvailable = CacheSettings.isCacheEnabled();
			boolean allowCaching = CacheSettings.isDownloadAllowed();
			if (radio.audioService != null) {
				// Current-item matching is only meaningful when the service holds an equal
				// playlist; otherwise AudioItem.empty() is used as the current item.
				boolean hasService = radio.playlist.isSameAs(radio.audioService.getPlaylist());
				AudioItem currentItem = hasService ? radio.audioService.getCurrentItem() : AudioItem.empty();
				int count = radio.playlist.size();
				for (int i = 0; i < count && !isCancelled(); ++i) {
					AudioItem item = radio.playlist.getItem(i);
					if (item != null) {
						String key = item.uri;

						// See if this is the current item
						boolean isCurrentItem = item.isSameAs(currentItem);

						if (radio.audioCacheService.isInCache(key)) {
							// Sync the cache dir to be local or not
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);
							// An entry marked cached keeps the mark only if its named file exists
							// in the cache service's storage. A DOWNLOADED entry goes back to NONE
							// without its file and is marked cached with it, counting as a change
							// either way.
							if (cacheItem.cached) {
								// Got a streaming cache item
								boolean cached = networkAvailable && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (!cached) {
									// No storage file for this track
									radio.audioCacheService.setCached(key, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// See if the downloaded track file exists yet...
								boolean exists = networkAvailable && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (!exists) {
									// No storage file for this track
									radio.audioCacheService.setState(key, CacheItem.CacheState.NONE);
								} else {
									radio.audioCacheService.setCached(key, true);
								}
								changed = true;
							}

							// QUEUED downloads are restarted only when downloading is allowed and
							// the item is downloadable and not a live stream. A PLAYING or
							// STREAMING mark on any item the service is not currently on becomes
							// STOPPED, clearing marks left over from earlier playback.
							CacheItem.CacheState targetState = cacheItem.state;
							if (allowCaching && targetState == CacheItem.CacheState.QUEUED) {
								// Let queued downloads continue
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									radio.audioCacheService.download(item.uri);
								}
							} else if ((targetState == CacheItem.CacheState.PLAYING || targetState == CacheItem.CacheState.STREAMING) && (!hasService || !isCurrentItem)) {
								radio.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// This step runs for the current item whether or not it was already in the
						// cache: streaming playback marks it STREAMING, other playback PLAYING,
						// pause PAUSED, and a stopped service changes nothing.
						if (hasService && isCurrentItem) {
							// Make sure playing items have been marked with correct state
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									radio.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (radio.audioService.isPaused()) {
								radio.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// Sync cache without a service
				int count = radio.playlist.size();
				for (int i = 0; i < count && !isCancelled(); ++i) {
					AudioItem item = radio.playlist.getItem(i);
					if (item != null) {
						String key = item.uri;
						if (radio.audioCacheService.isInCache(key)) {
							// Sync the state to local or not
							CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);
							if (cacheItem.cached) {
								// Got a streaming cache item
								boolean cached = networkAvailable && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (!cached) {
									// No storage file for this track
									radio.audioCacheService.setCached(key, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// See if the downloaded track file exists yet...
								boolean exists = networkAvailable && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (!exists) {
									// No storage file for this track
									radio.audioCacheService.setState(key, CacheItem.CacheState.NONE);
								} else {
									radio.audioCacheService.setCached(key, true);
								}
								changed = true;
							}
						}
					}
				}
			}
		} else if (radio.playlist != null) {
			AudioCacheService cache = radio.audioCacheService;
		}
		return changed;
	}

	@Override
	protected void onCancelled() {

	}

	@Override
	protected void onPostExecute(Object result) {
		// doInBackground always returns a Boolean, so the cast holds.
		boolean changed = (Boolean)result;
		if (!isCancelled() && changed && radio.recyclerView != null) {
			RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
}
/**
 * Each tick flips the time view; blinkVisible starts false, so the first tick hides the time and
 * the next shows it again. Every place that stops the blinker also forces the time view back to
 * VISIBLE.
 */
private Blinker blinkTimer = new Blinker(new Runnable() {
	@Override
	public void run() {
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	}
});
private boolean blinkVisible = false;

/**
 * Created with the activity's thread looper; the metadata callbacks post their dialog work through
 * it onto that thread.
 */
private final Handler handler = new Handler();

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	broadcastManager = LocalBroadcastManager.getInstance(this);
	setToolbarTitle(R.string.Radio190680_activity_title);
	ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
	if (musicStub != null) {
		musicStub.setLayoutResource(R.layout.radio_controls);
		// NO_ID lets the inflated controls keep the id given in their own layout.
		musicStub.setInflatedId(View.NO_ID);
		View controls = musicStub.inflate();
		// If the stub yields no view the stub is hidden, and the lookups below simply find no
		// buttons.
		if (controls == null) {
			if (musicStub != null) {
				musicStub.setVisibility(View.GONE);
			}
		}
	}

	// Initialize custom music controls playing UI
	if (playButton == null) {
		playButton = (ImageButton)findViewById(R.id.play);
	}
	if (playButton != null) {
		playButton.setOnClickListener(this);
	}
	if (pauseButton == null) {
		pauseButton = (ImageButton)findViewById(R.id.pause);
	}
	if (pauseButton != null) {
		pauseButton.setOnClickListener(this);
	}
	if (stopButton == null) {
		stopButton = (ImageButton)findViewById(R.id.stop);
	}
	if (stopButton != null) {
		stopButton.setOnClickListener(this);
	}

	// Initialize the RecyclerView
	recyclerView = (RecyclerView)findViewById(R.id.recycler);
	recyclerView.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);

	if (themeIndex == -1) {
		themeIndex = AppInfo.getDefaultSourceId(this);
	}

	Intent intent;
	boolean fromNotification;
	boolean showingTrackInfo = false;
	// An in-flight metadata fetch (a saved trackInfoItem) sets the local showingTrackInfo but not
	// the field; loadPlaylist below checks both. The saved status text is shown at once so the
	// title does not flash empty.
	if (savedInstanceState != null) {
		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		this.showingTrackInfo = showingTrackInfo;
		this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
		trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
		if (trackInfoItem != null)
			showingTrackInfo = true;
		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		this.statusText = savedInstanceState.getString("StatusText");
		if (statusText != null) {
			setTrackTitle(statusText);
		}
		startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}

	intent = getIntent();
	fromNotification = false;
	if (intent != null) {
		// AutoPlayTrack is honored only on a fresh start, never after recreation. A launch from
		// the notification turns off plain auto-play. Example: a fresh launch with no extras gives
		// autoPlayTrack -1 and shouldAutoPlay true, so track 0 plays once both the service and the
		// playlist are ready.
		autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
		fromNotification = intent.getBooleanExtra("fromNotification", false);
	}
	shouldAutoPlay = savedInstanceState == null && !fromNotification;

	// When the manager is not already loading, an expandable playlist is requested from the saved
	// file and everything else is built here from the resource arrays. When it is loading, the
	// broadcast will deliver the playlist; only a fresh start recomputes expandability, since
	// saved state restored it otherwise.
	if (!Radio190680_PlaylistManager.isLoading(this)) {
		playlistExpandable = Playlist.isExpandable(this, R.array.Radio190680_track_types, R.array.Radio190680_track_files);
		if (playlistExpandable) {
			needRefreshAction = true;
			// A plain start passes a day's limit as the maximum age; when the info dialog is
			// showing or being fetched, 0 is passed instead.
			loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? MILLISECONDS_PER_DAY : 0);
		} else {
			Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
			// The folder is the asset prefix for the track files, used for the asset metadata
			// lookup and passed to SetRingtoneService.
			builder.folder = "Radio190680/radio_playlist_8";
			builder = builder.addTracks(this, R.array.Radio190680_track_files, R.array.Radio190680_track_titles, R.array.Radio190680_track_descriptions, R.array.Radio190680_track_types);
			builder.source = Playlist.PlaylistSource.AUTOMATIC;
			builder.shuffleMode = getPlaylistShuffleMode();
			builder.repeatMode = Playlist.RepeatMode.OFF;
			builder.id = getClass().getName();
			playlist = builder.build();
			refreshPlaylistView();
		}
	} else {
		if (savedInstanceState == null) {
			needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio190680_track_types, R.array.Radio190680_track_files);
		}
		if (Radio190680_PlaylistManager.isExpanding(this)) {
			startRefreshProgress();
		}
	}

	// Volume keys control the music stream
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
	AdHelper.loadContentAd(this, adLayout);

	WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	Display defaultDisplay = windowManager.getDefaultDisplay();
	if (defaultDisplay != null)
		rotation = defaultDisplay.getRotation();

	// -1 asks applyToolbarColors to derive the color from the toolbar theme's background.
	applyToolbarColors(-1);
}

@Override
public void onDelayedAdLoad() {
	super.onDelayedAdLoad();
	LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
	AdHelper.loadContentAd(this, adLayout);
}

/**
 * The request code is the REQ_CODE the permission was asked with and picks the sound type; only a
 * grant goes on to setTrackAsSound with the remembered row. Example: code 3 granted sets the
 * pending row as SOUND_TYPE_ALARM. Both pending values are cleared whatever the answer.
 */
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	switch (requestCode) {
	case REQ_CODE_SET_RINGTONE_ERROR:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setTrackAsSound(pendingPermissionTrack, SOUND_TYPE_RINGTONE);
		}
		break;
	case REQ_CODE_SET_NOTIFICATION_ERROR:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setTrackAsSound(pendingPermissionTrack, SOUND_TYPE_NOTIFICATION);
		}
		break;
	case REQ_CODE_SET_ALARM_ERROR:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setTrackAsSound(pendingPermissionTrack, SOUND_TYPE_ALARM);
		}
		break;
	default:
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		break;
	}
	pendingPermissionRequest = -1;
	pendingPermissionTrack = -1;
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Returning from the write-settings screen: if writing is now allowed and a request is
	// pending, it moves on to the storage-permission step; if not, the pending request is dropped.
	if (requestCode == REQ_CODE_WRITE_SETTINGS_PERMISSION) {
		if (canWriteSettings()) {
			if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
				setTrackAsSoundWithPermission(pendingPermissionRequest, pendingPermissionTrack);
			}
		} else {
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}
	super.onActivityResult(requestCode, resultCode, data);
}

/**
 * -1 means use the contrast color of the toolbar theme's background; if the toolbar_theme
 * attribute does not resolve (0), the previously stored themeColor stays. The accent defaults to
 * the theme color and is replaced by one derived from the background when the attribute resolves.
 */
private void applyToolbarColors(int themeColor) {
	if (themeColor == -1) {
		int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			themeColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, toolbarTheme));
			this.themeColor = themeColor;
		}
	} else {
		this.themeColor = themeColor;
	}
	accentColor = this.themeColor;
	int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
	if (toolbarTheme != 0) {
		accentColor = ThemeUtils.getAccentColor(ThemeUtils.getBackgroundColor(this, toolbarTheme), this.themeColor);
	}

	applyAllColors();
}

/**
 * The views are looked up each call rather than taken from the cached fields. SRC_IN tints only
 * the opaque pixels of the button icons, so their shapes keep the new color.
 */
private void applyAllColors() {
	// Apply the theme color to the custom controls
	ImageView imageView = (ImageView)findViewById(R.id.play);
	if (imageView != null)
		imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	imageView = (ImageView)findViewById(R.id.pause);
	if (imageView != null)
		imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	TextView text = (TextView)findViewById(R.id.track_title);
	if (text != null)
		text.setTextColor(themeColor);
	text = (TextView)findViewById(R.id.time_current);
	if (text != null)
		text.setTextColor(themeColor);
	imageView = (ImageView)findViewById(R.id.stop);
	if (imageView != null)
		imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
}

/**
 * Only an expandable playlist is refreshed on restart: an EXPANDED status expands again, a SAVED
 * one reloads with a day's age limit, and any other status does nothing.
 */
@Override
protected void onRestart() {
	super.onRestart();
	if (playlistExpandable) {
		AdHelper.onActivityRestart();
		PlaylistStatus status = Radio190680_PlaylistManager.getStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylist(MILLISECONDS_PER_DAY);
		}
	}
}

/**
 * Managed dialogs are built once per id and reused until removeDialog, while onPrepareDialog runs
 * before every show. Cancelling the progress dialog cancels the running task and removes the
 * dialog, so the next request builds a fresh one.
 */
@Override
protected Dialog onCreateDialog(int id) {
	Dialog dialog = null;
	switch (id) {
	case DIALOG_SHOW_TRACK_INFO:
		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag keeps a later save from bringing the dialog back.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
		dialog = builder.create();
		break;
	case DIALOG_GETTING_TRACK_INFO:
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.getting_track_info));
		progressDialog.setIndeterminate(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (trackInfoTask != null) {
					trackInfoTask.cancel(true);
					trackInfoTask = null;
					trackInfoItem = null;
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
		});
		dialog = progressDialog;
		break;
	default:
		dialog = super.onCreateDialog(id);
		break;
	}
	return dialog;
}

@Override
protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);
	switch (id) {
	case DIALOG_SHOW_TRACK_INFO:
		// Each optional field (artist, album, year, shoutcast, description) shows its heading,
		// divider and text only when non-empty; otherwise all three are GONE. Example: an empty
		// trackInfoArtist hides artist_heading, artist_line and artist_text.
		if (showingTrackInfo && trackInfoView != null) {
			TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleView.setText(trackInfoTitle);
				} else {
					titleView.setText(getString(R.string.track_has_no_title));
				}
			}

			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll offset is restored in a posted runnable so it is applied
						// after the new text has been laid out.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		}
		break;
	case DIALOG_GETTING_TRACK_INFO:
		// Showing the progress dialog is what starts the fetch. A live stream uses Downloader
		// unless its URI equals lastBadHtml, an asset item reads its metadata from the asset file,
		// and any other item goes through UrlMetadataTask. Every path ends in showTrackInfo, which
		// removes this dialog.
		final AudioItem item = trackInfoItem;
		if (item != null) {
			if (item.type.isLiveStream()) {
				if (isNewHtml(item.uri)) {
					trackInfoItem = item;
					Downloader downloader = new Downloader(new Downloader.DownloadListener() {
						@Override
						public void onResult(DownloadResult result) {
							showTrackInfo(item, result);
						}
					});
					trackInfoTask = downloader;
					downloader.execute(item.uri);
				} else {
					showTrackInfo(item, DownloadResult.empty());
				}
				break;
			}
			trackInfoItem = item;
			Downloader.DownloadListener listener = new Downloader.DownloadListener() {
				@Override
				public void onResult(final DownloadResult result) {
					showTrackInfo(item, result);
				}
			};
			if (item.isAsset()) {
				AssetMetadataTask assetTask = new AssetMetadataTask(listener);
				trackInfoTask = assetTask;
				try {
					String uri = item.uri;
					String folder = playlist != null ? playlist.folder : null;
					// Asset items are opened under the playlist folder. Example: folder
					// "Radio190680/radio_playlist_8" and URI "track.mp3" open
					// "Radio190680/radio_playlist_8/track.mp3".
					if (folder != null && !"".equals(folder)) {
						uri = folder + "/" + uri;
					}
					AssetFileDescriptor afd = getAssets().openFd(uri);
					assetTask.execute(afd);
				} catch (IOException e) {
					// When the asset cannot be opened, the dialog still closes and an empty info
					// dialog is shown, both through the handler.
					e.printStackTrace();
					trackInfoTask = null;
					trackInfoItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								showTrackInfo(item, DownloadResult.empty());
							}
						});
					}
				}
			} else {
				UrlMetadataTask streamTask = new UrlMetadataTask(listener);
				trackInfoTask = streamTask;
				streamTask.execute(item.uri);
			}
			break;
		}
		// Reached only when there is no item to fetch; the progress dialog is removed through a
		// posted runnable instead of from inside the prepare call.
		if (handler != null) {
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
 * The task and item are cleared first so a later save does not restore the fetch. The dialog work
 * is posted to the handler so it runs on the activity's thread whichever thread delivered the
 * result. Artist, album and year are always reset to empty, and only the description comes from
 * the item.
 */
private void showTrackInfo(final AudioItem item, final DownloadResult result) {
	trackInfoTask = null;
	trackInfoItem = null;
	if (handler != null) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				String titleData;
				String shoutcastData;
				// With no result, or the object DownloadResult.empty() returns, the dialog shows
				// just the item title. Otherwise a non-empty song title is appended after a blank
				// line, and the status and the listener and bitrate counts form the shoutcast
				// lines.
				if (result == null || result == DownloadResult.empty()) {
					titleData = item.title;
					shoutcastData = "";
				} else {
					String nl = System.getProperty("line.separator");
					titleData = result.getSongTitle().length() > 0 ? item.title + nl + nl + result.getSongTitle() : item.title;
					// A non-zero status selects the online text, zero the offline one.
					shoutcastData = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
					shoutcastData += nl + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
					shoutcastData += nl + getString(R.string.metadata_peak_listeners, result.peakListeners);
					shoutcastData += nl + getString(R.string.metadata_max_listeners, result.maxListeners);
					shoutcastData += nl + getString(R.string.metadata_bitrate, result.bitrate);
				}

				trackInfoTitle = titleData;
				trackInfoShoutcast = shoutcastData;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;

				showDialog(DIALOG_SHOW_TRACK_INFO);

				isNewHtml(item.uri);
			}
		});
	}
}

/**
 * False for a null URI and for the one stored in lastBadHtml.
 */
private boolean isNewHtml(String uri) {
	return uri != null && !uri.equals(lastBadHtml);
}

/**
 * serviceStarted keeps a second bind from starting while the first connection is still pending.
 * Each receiver is registered only while its field is null; onStop unregisters it and nulls the
 * field, so starts and stops stay paired.
 */
@Override
public void onStart() {
	super.onStart();

	playerType = PodcastPreferences.getStreamMode(this);

	if (!serviceBound && !serviceStarted) {
		serviceStarted = true;
		// BIND_AUTO_CREATE creates the service if it is not running; the action and PLAYER_TYPE
		// travel in the bind intent.
		Intent intent = new Intent("com.mivorio.dev665279.app677809.audio.action.START", null, this, AudioService.class);
		intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	}

	if (audioServiceReceiver == null) {
		IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED");
		filter.addAction("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED");
		filter.addAction("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED");
		filter.addAction("com.mivorio.dev665279.app677809.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver();
		if (audioServiceReceiver != null)
			broadcastManager.registerReceiver(audioServiceReceiver, filter);
	}
	if (setRingtoneReceiver == null) {
		IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		setRingtoneReceiver = new SetRingtoneReceiver();
		if (setRingtoneReceiver != null)
			broadcastManager.registerReceiver(setRingtoneReceiver, filter);
	}
	if (playlistManagerReceiver == null) {
		IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.Radio190680.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.mivorio.dev665279.app677809.Radio190680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.mivorio.dev665279.app677809.Radio190680.PlaylistManager.broadcast.PLAYLIST_SAVED");
		filter.addAction("com.mivorio.dev665279.app677809.Radio190680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addAction("com.mivorio.dev665279.app677809.Radio190680.PlaylistManager.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new PlaylistManagerReceiver();
		if (playlistManagerReceiver != null)
			broadcastManager.registerReceiver(playlistManagerReceiver, filter);
	}

	// Initialize the playing UI in case we are already playing something
	updateNowPlayingUi();
}

@Override
public void onResume() {
	super.onResume();

}

/**
 * Persists the list scroll, player state and current index into the activity's own preferences on
 * every pause.
 */
@Override
public void onPause() {
	super.onPause();
	saveListState();
	retainingInstance = false;
}

/**
 * Saves an expandable playlist unless the manager is already saving, then cancels the cache pass,
 * unbinds, unregisters all three receivers, and drops cached views so they are looked up again.
 * Nulling trackTitleView also makes the next updateNowPlayingUi rewrite the title.
 */
@Override
public void onStop() {
	super.onStop();
	if (playlistExpandable && !Radio190680_PlaylistManager.isSaving(this)) {
		savePlaylist();
	}
	if (cacheSyncTask != null) {
		cacheSyncTask.cancel(true);
		cacheSyncTask = null;
	}
	if (serviceBound) {
		unbindService(audioConnection);
		serviceBound = false;
		serviceStarted = false;
	}

	if (audioServiceReceiver != null) {
		broadcastManager.unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;
	}
	if (setRingtoneReceiver != null) {
		broadcastManager.unregisterReceiver(setRingtoneReceiver);
		setRingtoneReceiver = null;
	}
	if (playlistManagerReceiver != null) {
		broadcastManager.unregisterReceiver(playlistManagerReceiver);
		playlistManagerReceiver = null;
	}
	trackTitleView = null;
	seekBar = null;
	if (blinkTimer != null) {
		blinkTimer.stop();
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	stopRefreshProgress();
}

/**
 * Cancels any running metadata fetch so its callback does not open dialogs on a destroyed
 * activity.
 */
@Override
public void onDestroy() {
	if (trackInfoTask != null) {
		trackInfoTask.cancel(true);
		trackInfoTask = null;
	}
	trackInfoItem = null;
	audioService = null;
	super.onDestroy();
}

private boolean retainingInstance;

@Override
public Object onRetainCustomNonConfigurationInstance() {
	// Set here and cleared again in onPause.
	retainingInstance = true;
	return super.onRetainCustomNonConfigurationInstance();
}

@Override
public void onBackPressed() {
	super.onBackPressed();
}

@Override
protected void onUserLeaveHint() {
	// Called when the user is leaving the activity without the back key
}

/**
 * The scroll offset is read from the live dialog only while it is showing; otherwise no offset is
 * written and onCreate restores 0.
 */
@Override
public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	if (trackInfoItem != null) {
		outState.putParcelable("GettingTrackInfo", trackInfoItem);
	}
	outState.putString("LastBad7Html", lastBadHtml);
	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	if (showingTrackInfo) {
		if (trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
	outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
	outState.putBoolean("NeedRefreshAction", needRefreshAction);
	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	outState.putString("StatusText", statusText);
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
}

private int rotation = -1;

/**
 * Share is forced onto the toolbar with its icon. The refresh item is kept only when
 * needRefreshAction is set, and a refresh started before the menu existed (startProgressWhenReady)
 * starts its spinner here.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.radio_list_options_menu, menu);

	if (shareMenuVisible) {
		MenuItem item = menu.findItem(R.id.share);
		if (item != null) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
	} else {
		menu.removeItem(R.id.share);
	}

	if (needRefreshAction) {
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (startProgressWhenReady) {
			startRefreshProgress();
		}
	} else {
		refreshMenuItem = null;
		menu.removeItem(R.id.refresh);
	}

	return super.onCreateOptionsMenu(inflater, menu, false);
}

@Override
public boolean onPrepareOptionsMenu(Menu menu) {
	return super.onPrepareOptionsMenu(menu);
}

/**
 * The repeat choices need a playlist. The shuffle choices leave handled false, so the item is also
 * passed to super after the mode is set.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
	Playlist.PlaylistMode shuffleMode;
	Playlist.RepeatMode repeatMode;
	String repeatText;
	boolean handled = false;
	switch (item.getItemId()) {
	case R.id.repeat_mode_off:
		if (playlist != null) {
			handled = true;
			repeatText = null;
			repeatMode = Playlist.RepeatMode.OFF;
			setRepeatMode(repeatMode, repeatText);
		}
		break;
	case R.id.repeat_mode_all:
		if (playlist != null) {
			handled = true;
			repeatText = null;
			repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			setRepeatMode(repeatMode, repeatText);
		}
		break;
	case R.id.repeat_mode_single:
		if (playlist != null) {
			handled = true;
			repeatText = null;
			repeatMode = Playlist.RepeatMode.ONE_TRACK;
			setRepeatMode(repeatMode, repeatText);
		}
		break;
	case R.id.shuffle_mode_off:
		shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
		setShuffleMode(shuffleMode, null);
		break;
	case R.id.shuffle_mode_on:
		shuffleMode = Playlist.PlaylistMode.SHUFFLE;
		setShuffleMode(shuffleMode, null);
		break;
	// The scroll is saved first so the rebuilt list can return to the same row.
	case R.id.refresh:
		handled = true;
		saveListState();
		expandPlaylist();
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		break;
	case R.id.share:
		handled = true;
		// Share text comes from the service's current track when it has one (title plus URI for
		// remote items), otherwise from the playlist's selected item, and finally falls back to
		// listening to the app name. Example: title "Morning Show" on a remote item shares the
		// listening_to text for it, a space and the item URI.
		String text = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, title);
			}
			AudioItem nowPlayingItem = audioService.getCurrentItem();
			if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
				if (text.length() > 0)
					text += " ";
				text += nowPlayingItem.uri;
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem currentItem = playlist.getCurrentItem();
			text = buildListeningText(currentItem);
		}
		if (text.length() == 0) {
			text = getString(R.string.listening_to, AppInfo.getName(this, themeIndex));
		}
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(share);
		break;
	case R.id.stop:
		handled = true;
		if (audioService != null) {
			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
		}
		break;
	// This choice always reports that there is no current track.
	case R.id.goto_current_track:
		handled = true;
		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		break;
	}
	if (handled) {
		return true;
	}
	return super.onOptionsItemSelected(item);
}

@Override
public void onClick(View view) {
	if (view != null) {
		int id = view.getId();
		// Play hands this playlist to the service and plays its current index, or 0 when there is
		// no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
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
			// Previous and next go to the service only while it holds this playlist; otherwise
			// only the local selection moves and the list is redrawn.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.TrackAdvance.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The toggle reads the effective mode from getPlaylistShuffleMode, so the stored
			// preference wins over the playlist field.
			if (getPlaylistShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The stored preference cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
			// each with its own toast.
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
			switch (repeatMode) {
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

@Override
protected String getActivityTitleForAnalytics() {
	return getString(R.string.Radio190680_activity_title);
}

@Override
protected String getActivityTypeForAnalytics() {
	return "Radio";
}

@Override
protected boolean isParentReachable() {
	return parentHelper.isReachable(this, "material");
}

@Override
public String[] getParentClassNamesArray() {
	return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected boolean isDetailActivity() {
	return false;
}

@Override
protected boolean isToolbarEnabled() {
	return true;
}

@Override
protected boolean getHandleCustomWindowColor() {
	return false;
}

/**
 * A window color of -1 leaves the controls background unchanged. The text color goes to
 * applyToolbarColors, where -1 again means derive it from the toolbar theme.
 */
@Override
protected void onToolbarSwatchReady(int windowColor, int textColor) {
	if (windowColor != -1) {
		toolbarColor = windowColor;

		LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
		if (layout != null)
			layout.setBackgroundColor(toolbarColor);
	}

	applyToolbarColors(textColor);
}

@Override
protected void setContentView() {
	setContentView(R.layout.audio_main);
}

/**
 * Builds an empty playlist template (folder, id, modes) and passes it to the manager through its
 * static slot rather than in the intent; the intent carries the resource array ids, the file name
 * and the save-after-expanding flag. The result comes back as PLAYLIST_EXPANDED or ERROR, and the
 * spinner runs until then.
 */
private void expandPlaylist() {
	Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190680.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio190680_PlaylistManager.class);
	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
	builder.folder = "Radio190680/radio_playlist_8";
	builder.source = Playlist.PlaylistSource.AUTOMATIC;
	builder.shuffleMode = getPlaylistShuffleMode();
	builder.repeatMode = Playlist.RepeatMode.OFF;
	builder.id = getClass().getName();
	Playlist playlistToExpand = builder.build();
	Radio190680_PlaylistManager.setLoadedPlaylist(playlistToExpand);
	intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID", R.array.Radio190680_track_files);
	intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio190680_track_titles);
	intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio190680_track_descriptions);
	intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio190680_track_types);
	intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190680_playlist.json");
	intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(intent);
	startRefreshProgress();
}

/**
 * The limit travels as MAX_AGE_MILLISECS; the manager answers with PLAYLIST_LOADED or
 * PLAYLIST_NOT_LOADED.
 */
private void loadPlaylist(long timeLimit) {
	Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190680.PlaylistManager.action.LOAD", null, this, Radio190680_PlaylistManager.class);
	intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190680_playlist.json");
	intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", timeLimit);
	startService(intent);
}

private void savePlaylist() {
	Intent svcIntent = new Intent("com.mivorio.dev665279.app677809.Radio190680.PlaylistManager.action.SAVE", null, this, Radio190680_PlaylistManager.class);
	svcIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190680_playlist.json");
	// The playlist is placed in the manager's static slot before the service starts, the same
	// hand-off expandPlaylist uses.
	Radio190680_PlaylistManager.setLoadedPlaylist(playlist);
	startService(svcIntent);
}

/**
 * The adapter is created once and afterwards only given the new playlist, then the saved scroll is
 * restored. The auto-play step here mirrors the one in onServiceConnected, so whichever of the
 * service or the playlist arrives last triggers it; with no auto-play pending the method returns
 * without touching the flags.
 */
private void refreshPlaylistView() {
	if (recyclerView == null) {
		return;
	}
	if (recyclerView.getAdapter() == null) {
		AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio190680);
		recyclerView.setAdapter(adapter);
	} else {
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setPlaylist(playlist);
		}
	}

	restoreListScroll();

	if (playlist != null && audioService != null) {
		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (shouldAutoPlay) {
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
				playTrack(0);
			}
		} else {
			return;
		}
		shouldAutoPlay = false;
	}
}

/**
 * statusText is recorded even when the view cannot be found, so saved state still carries it.
 */
private void setTrackTitle(String text) {
	statusText = text;
	if (trackTitleView == null) {
		trackTitleView = (TextView)findViewById(R.id.track_title);
	}
	if (trackTitleView != null) {
		trackTitleView.setText(text);
	}
}

private void setTimeText(String text) {
	if (timeCurrentView == null) {
		timeCurrentView = (TextView)findViewById(R.id.time_current);
	}
	if (timeCurrentView != null) {
		timeCurrentView.setText(text);
	}
}

/**
 * Returns "radio_event".
 */
private static String getAnalyticsEventName() {
	return "Radio".toLowerCase() + "_event";
}

/**
 * Pending auto-play requests: a specific track, or track 0 when the flag is set. Whichever of
 * onServiceConnected or refreshPlaylistView first sees both a playlist and a service consumes
 * them.
 */
private int autoPlayTrack = -1;
private boolean shouldAutoPlay;

@Override
public void onItemClick(int position) {
	// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	if (position < 0)
		return;

	playTrack(position);

	getAnalyticsEventName();
	getActivityTitleForAnalytics();
}

/**
 * An empty title falls back to the URI, or to nothing. Otherwise any non-empty album, artist and
 * year are appended in that order in parentheses, and a remote item adds its URI. Example: title
 * "Show", album "A", artist empty, year "C" on a local item gives "Show (A, C)". The result is
 * always wrapped in the listening_to string.
 */
private String buildListeningText(AudioItem item) {
	String trackName = "";
	if (item != null) {
		trackName = item.title;
		if (trackName == null || trackName.length() <= 0) {
			trackName = item.uri;
			if (trackName != null && trackName.length() > 0) {
				trackName = item.uri;
			} else {
				trackName = "";
			}
		} else {
			String episode = item.album;
			String season = item.artist;
			String series = item.year;
			boolean hasEpisode = episode != null && episode.length() > 0;
			boolean hasSeason = season != null && season.length() > 0;
			boolean hasSeries = series != null && series.length() > 0;
			if (hasEpisode || hasSeason || hasSeries) {
				trackName = item.title + " (";
				if (hasEpisode) {
					trackName += episode;
					if (hasSeason) {
						trackName += ", " + season;
					}
					if (hasSeries) {
						trackName += ", " + series;
					}
				} else if (hasSeason) {
					trackName += season;
					if (hasSeries) {
						trackName += ", " + series;
					}
				} else if (hasSeries) {
					trackName += series;
				}
				trackName += ")";
			}
			if (item.isRemote()) {
				if (trackName.length() > 0) {
					trackName += " ";
				}
				trackName += item.uri;
			}
		}
	}
	return getString(R.string.listening_to, trackName);
}

private void playTrack(int position) {
	AudioItem selectedTrack;

	if (playlist != null) {
		// The local selection moves even when nothing can be played because the adapter or the
		// service is missing.
		playlist.setCurrentIndex(position);
	}
	AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
	selectedTrack = adapter != null ? (AudioItem)adapter.getItem(position) : null;
	if (selectedTrack != null && audioService != null) {
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", position);
		startService(intent);
		// Dropping the cached title view makes updateNowPlayingUi rewrite the title for the new
		// track.
		trackTitleView = null;
		// If the service is not bound yet, the play intent is also used to bind, and
		// onServiceConnected refreshes the UI.
		if (!serviceBound) {
			serviceStarted = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateNowPlayingUi();
		}
	}
}

/**
 * Works only while the service holds this playlist. The title is written only when the title view
 * is not yet cached, a position of -1 shows 0:00, and during playback progressUpdater is scheduled
 * one second later on the time view.
 */
private void updateNowPlayingUi() {
	if (audioService != null && isPlayingThisPlaylist()) {
		if (audioService.hasCurrentTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			if (position != -1) {
				setTimeText(TimeFormatter.format(position));
			} else {
				setTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				if (timeCurrentView != null)
					timeCurrentView.postDelayed(progressUpdater, 1000);
			}
		} else {
			setTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}
}

/**
 * Compares playlists only, so it is true in any playback state, including stopped, as long as the
 * service holds an equal playlist.
 */
private boolean isPlayingThisPlaylist() {
	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
}

private void updatePlayPauseButtons(boolean isPlaying) {
	// Exactly one of play and pause is visible: pause only while playing this playlist, play in
	// every other case.
	boolean show = isPlaying && isPlayingThisPlaylist();
	if (playButton == null)
		playButton = (ImageButton)findViewById(R.id.play);
	if (playButton != null) {
		if (!show)
			playButton.setVisibility(View.VISIBLE);
		else
			playButton.setVisibility(View.GONE);
	}
	if (pauseButton == null)
		pauseButton = (ImageButton)findViewById(R.id.pause);
	if (pauseButton != null) {
		if (show)
			pauseButton.setVisibility(View.VISIBLE);
		else
			pauseButton.setVisibility(View.GONE);
	}
}

private void saveListState() {
	if (layoutManager != null) {
		// The first fully visible row is stored, with NO_POSITION treated as 0. commit writes
		// synchronously, so the values are on storage before the pause returns.
		int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstPos == RecyclerView.NO_POSITION) {
			firstPos = 0;
		}
		// getPreferences is this activity's own file, separate from the shared file getPrefs opens
		// for the shuffle and repeat modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstPos);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
}

private void restoreListScroll() {
	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	if (prefs != null) {
		int firstPos = prefs.getInt("listIndex", 0);
		if (layoutManager != null)
			layoutManager.scrollToPosition(firstPos);
	}
}

/**
 * Re-posts itself every 1000 ms while the service is playing and stops once it is not. A position
 * of -1 shows 0:00. It posts on the seek bar when one exists and on the time view otherwise.
 */
private Runnable progressUpdater = new Runnable() {
	@Override
	public void run() {
		if (audioService != null) {
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else {
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	}
};

/**
 * Without a refresh menu item the request is remembered in startProgressWhenReady, which is saved
 * across recreation and honored in onCreateOptionsMenu.
 */
private void startRefreshProgress() {
	startProgressWhenReady = true;
	if (refreshMenuItem != null) {
		RefreshIndicator.start(refreshMenuItem);
		startProgressWhenReady = false;
	}
}

private void stopRefreshProgress() {
	if (refreshMenuItem != null) {
		RefreshIndicator.stop(refreshMenuItem);
	}
	startProgressWhenReady = false;
}

private boolean startProgressWhenReady;

/**
 * The mode goes to the local playlist, the service's playlist and the shared preferences; the menu
 * passes no toast text, the indicator toggle does.
 */
private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String toastText) {
	if (playlist != null) {
		playlist.shuffleMode = shuffleMode;
	}
	Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
	if (servicePlaylist != null) {
		servicePlaylist.shuffleMode = shuffleMode;
	}
	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString("PLAYLIST_MODE", shuffleMode.name());
			editor.commit();
		}
	}
	if (toastText != null && toastText.length() > 0) {
		showToast(toastText);
	}
}

/**
 * The service gets the mode through its setter, the local playlist through its field, and the
 * preference is written for the next load or expansion.
 */
private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
	if (audioService != null) {
		audioService.setRepeatMode(repeatMode);
	}
	if (playlist != null) {
		playlist.repeatMode = repeatMode;
	}
	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString("REPEAT_MODE", repeatMode.name());
			editor.commit();
		}
	}
	if (toastText != null && toastText.length() > 0) {
		showToast(toastText);
	}
}

/**
 * Priority is the stored preference, then the local playlist, then the service, then SEQUENTIAL. A
 * stored value that is not a PlaylistMode name makes valueOf throw.
 */
private Playlist.PlaylistMode getPlaylistShuffleMode() {
	SharedPreferences prefs = getPrefs();
	Playlist.PlaylistMode shuffleMode = prefs.contains("PLAYLIST_MODE") ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", null)) : null;
	if (shuffleMode == null) {
		if (playlist != null) {
			shuffleMode = playlist.shuffleMode;
		} else {
			if (audioService != null) {
				shuffleMode = audioService.getPlaylistMode();
			} else {
				shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
	}
	return shuffleMode;
}

private SharedPreferences getPrefs() {
	return getSharedPreferences("com.mivorio.dev665279.app677809.AudioActivity", MODE_PRIVATE);
}

/**
 * One Toast is reused, so rapid toggles replace the text instead of queuing new toasts.
 */
private void showToast(String toastText) {
	if (toastText != null && toastText.length() > 0) {
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(toastText);
			toast.show();
		}
	}
}

/**
 * Both buttons share one listener, which tells them apart by the which argument; a cancel goes to
 * cancelListener.
 */
private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
	new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
}

/**
 * Also true when no TelephonyManager is returned; only a device reporting PHONE_TYPE_NONE counts
 * as lacking telephony, which blocks setting a ringtone.
 */
private boolean hasTelephony() {
	TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
}

private static boolean isExternalStorageMounted() {
	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
}

/**
 * Accepts only SOUND_TYPE values; any other number, including alarm request code 3, throws
 * IllegalArgumentException.
 */
private String getSoundTypeName(int soundType) {
	int nameRes;
	switch (soundType) {
	case SOUND_TYPE_ALARM:
		nameRes = R.string.alarm_sound;
		break;
	case SOUND_TYPE_RINGTONE:
		nameRes = R.string.ringtone;
		break;
	case SOUND_TYPE_NOTIFICATION:
		nameRes = R.string.notification_sound;
		break;
	default:
		throw new IllegalArgumentException("Invalid type: " + soundType);
	}
	return getString(nameRes);
}

/**
 * The checks run in order (external storage, playlist, valid item, not a live stream, telephony
 * for ringtones), each toasting and returning on failure. SetRingtoneService then gets the item,
 * folder and type, and answers with RINGTONE_SET or ERROR.
 */
private void setTrackAsSound(int trackIndex, int soundType) {
	if (!isExternalStorageMounted()) {
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		return;
	}
	if (playlist == null) {
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		return;
	}
	AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
	if (item == null) {
		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		return;
	}
	if (item.type.isLiveStream()) {
		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		return;
	}
	if (!hasTelephony() && soundType == SOUND_TYPE_RINGTONE) {
		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		return;
	}
	Intent intent = new Intent(this, SetRingtoneService.class);
	intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_ITEM", item);
	intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_TYPE", soundType);
	startService(intent);
}

/**
 * The first argument is a request code (1 to 3), not a SOUND_TYPE. It is remembered and used as
 * the permission request code so onRequestPermissionsResult can tell which sound was asked for.
 * With the permission already granted it is mapped to a SOUND_TYPE and run at once, then both
 * pending values are cleared.
 */
private void setTrackAsSoundWithPermission(int soundType, int trackIndex) {
	pendingPermissionRequest = soundType;
	pendingPermissionTrack = trackIndex;
	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Try the request again
						ActivityCompat.requestPermissions(Radio190680.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
					}
				}

			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
			});
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
		}
	} else {
		int type;
		switch (soundType) {
		case REQ_CODE_SET_RINGTONE_ERROR:
			type = SOUND_TYPE_RINGTONE;
			setTrackAsSound(trackIndex, type);
			break;
		case REQ_CODE_SET_NOTIFICATION_ERROR:
			type = SOUND_TYPE_NOTIFICATION;
			setTrackAsSound(trackIndex, type);
			break;
		case REQ_CODE_SET_ALARM_ERROR:
			type = SOUND_TYPE_ALARM;
			setTrackAsSound(trackIndex, type);
			break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}
}

/**
 * Below Android M writing system settings needs no runtime grant, so this is always true there.
 */
private boolean canWriteSettings() {
	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
}

/**
 * OK opens the system write-settings screen for this package; the answer comes back to
 * onActivityResult under code 50, where the pending request continues.
 */
private void requestWriteSettingsPermission(int soundType, int trackIndex) {
	pendingPermissionRequest = soundType;
	pendingPermissionTrack = trackIndex;
	showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE: {
				Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:com.mivorio.dev665279.app677809"));
				startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS_PERMISSION);
			}
			break;
			case DialogInterface.BUTTON_NEGATIVE:
			default:
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
				break;
			}
		}

	}, new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	});

}

/**
 * The group id carries the action and the item id carries the row position, which
 * onContextItemSelected reads back. A null item still gets the entries, under a generic header.
 */
@Override
public void onCreateItemContextMenu(ContextMenu menu, int position) {
	if (playlist != null && playlist.isValidIndex(position)) {
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(CONTEXT_MENU_GROUP_ID_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(CONTEXT_MENU_GROUP_ID_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(CONTEXT_MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}
}

/**
 * Group ids that select the action in onContextItemSelected; each entry's item id is the row
 * position.
 */
private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 11;
private static final int CONTEXT_MENU_GROUP_ID_PLAY = 14;
private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
private static final int CONTEXT_MENU_GROUP_ID_RESUME = 15;
private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
private static final int CONTEXT_MENU_GROUP_ID_MARK_CACHE = 12;
private static final int CONTEXT_MENU_GROUP_ID_CLEAR_CACHE = 13;
private static final int CONTEXT_MENU_GROUP_ID_SET_RINGTONE = 1;
private static final int CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION = 2;
private static final int CONTEXT_MENU_GROUP_ID_SET_ALARM = 3;
private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
private static final int CONTEXT_MENU_GROUP_ID_DELETE_FILE = 19;
private static final int CONTEXT_MENU_GROUP_ID_CACHE_STOP = 18;

@Override
public boolean onContextItemSelected(MenuItem item) {
	// The position comes from the item id; -1 goes straight to super.
	int position = item.getItemId();
	if (position != -1) {
		switch (item.getGroupId()) {
		// Only the item is set and the progress dialog shown; onPrepareDialog starts the fetch.
		case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
					trackInfoItem = trackItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case CONTEXT_MENU_GROUP_ID_DOWNLOAD:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
					// Every PendingIntent gets a fresh RequestCodes.next() code so it does not
					// collapse into an existing PendingIntent with an equal intent. The play
					// intent carries the row, playlist id and title, plus a nested PendingIntent
					// that reloads the saved playlist.
					int id = RequestCodes.next();
					Playlist playlistId = playlist;
					String title = trackItem.title;
					Intent intent = new Intent("com.mivorio.dev665279.app677809.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", position);
					intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
					if (playlistId != null) {
						intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_ID", playlistId.id);
					}
					intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_MANAGER_PREFIX", Radio190680_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.mivorio.dev665279.app677809.extra.TITLE", title);
					}
					Intent loadIntent = Radio190680_PlaylistManager.createLoadIntent(this, "Radio190680_playlist.json");
					intent.putExtra(PLAYLIST_LOAD_INTENT_EXTRA, PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent playIntent = PendingIntent.getService(this, id, intent, 0);
					if (playIntent != null) {
						// When bound, the cache service downloads and then fires the play intent;
						// otherwise a DOWNLOAD intent with the same auto-play data starts it.
						if (audioCacheService != null) {
							audioCacheService.downloadAndAutoplay(trackItem.uri, false, true, playIntent);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", trackItem.uri);
							cacheIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT", playIntent);
							startService(cacheIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case CONTEXT_MENU_GROUP_ID_MARK_CACHE:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
					// Same download as above but without auto-play.
					if (audioCacheService != null) {
						audioCacheService.download(trackItem.uri);
					} else {
						Intent cacheIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", trackItem.uri);
						cacheIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
			break;
		case CONTEXT_MENU_GROUP_ID_CLEAR_CACHE:
			// Cancelling needs a bound cache service; otherwise nothing happens.
			if (playlist != null && audioCacheService != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
					audioCacheService.cancelDownload(trackItem.uri);
				}
			}
			break;
		case CONTEXT_MENU_GROUP_ID_PLAY:
		case CONTEXT_MENU_GROUP_ID_RESUME:
			playTrack(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case CONTEXT_MENU_GROUP_ID_PAUSE:
			if (audioService != null && playlist != null) {
				// Pause and stop act only when the service holds this playlist and this row is its
				// current item.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;
		case CONTEXT_MENU_GROUP_ID_STOP:
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
		case CONTEXT_MENU_GROUP_ID_CACHE_STOP:
			boolean handled = false;
			if (audioService != null && playlist != null) {
				// The current row stops playback directly; for any row with a bound cache service
				// the stored progress is reset to 0, and the list is redrawn only if one of these
				// happened.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					handled = true;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
					}
				} else if (audioCacheService != null) {
					handled = true;
					audioCacheService.setProgress(playlist.getUri(position), 0);
				}
			}
			if (handled) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			break;
		case CONTEXT_MENU_GROUP_ID_DELETE_FILE:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
					if (audioCacheService != null) {
						// Without a bound cache service the deletion goes as a DELETE intent
						// instead.
						audioCacheService.removeFromCache(trackItem.uri);
					} else {
						Intent cacheIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", trackItem.uri);
						startService(cacheIntent);
					}
				}
			}
			break;
		case CONTEXT_MENU_GROUP_ID_SET_ALARM:
			// Write-settings access is secured first; the storage permission and the actual set
			// follow in setTrackAsSoundWithPermission.
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setTrackAsSoundWithPermission(REQ_CODE_SET_ALARM_ERROR, position);
				} else {
					requestWriteSettingsPermission(REQ_CODE_SET_ALARM_ERROR, position);
				}
			}
			break;
		case CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setTrackAsSoundWithPermission(REQ_CODE_SET_NOTIFICATION_ERROR, position);
				} else {
					requestWriteSettingsPermission(REQ_CODE_SET_NOTIFICATION_ERROR, position);
				}
			}
			break;
		case CONTEXT_MENU_GROUP_ID_SET_RINGTONE:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setTrackAsSoundWithPermission(REQ_CODE_SET_RINGTONE_ERROR, position);
				} else {
					requestWriteSettingsPermission(REQ_CODE_SET_RINGTONE_ERROR, position);
				}
			}
			break;
		case CONTEXT_MENU_GROUP_ID_SHARE:
			if (shareAllowed) {
				Intent intent;
				int errorText = 0;
				// A missing playlist or item shows its own error toast and no share sheet.
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						String listeningText = buildListeningText(trackItem);
						if (listeningText.length() == 0) {
							listeningText = getString(R.string.listening_to, AppInfo.getName(this, themeIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, listeningText);
					} else {
						// Selected item not found
						intent = null;
						errorText = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
					}
				} else {
					intent = null;
					errorText = R.string.error_no_playlist;
					Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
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
 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the age limit loadPlaylist passes on a normal start and
 * restart.
 */
static final long MILLISECONDS_PER_DAY = 86400000L;
}
