/*
 * Shows a radio playlist as a RecyclerView of AudioItem rows with play, pause and stop controls,
 * and drives a bound AudioService by sending it start-service intents tagged with player type 3.
 * The playlist is built straight from the Radio190692 resource arrays, or, when
 * Playlist.isExpandable allows it, loaded and expanded by Radio190692_PlaylistManager. The manager
 * reports back through local broadcasts; PlaylistManagerReceiver then swaps in the new list and
 * reconciles it with the service's list. AudioServiceReceiver turns state, position and text
 * broadcasts into title, time and play/pause button changes. onStart binds the service and
 * registers the receivers, and onStop unbinds and unregisters them. Row context-menu actions cover
 * track info dialogs, sharing, cache downloads, and setting a track as ringtone, notification or
 * alarm sound after permission checks.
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

import unnamed.AdHelper;
import unnamed.AppInfo;
import unnamed.AssetMetadataTask;
import unnamed.AudioListAdapter;
import unnamed.Blinker;
import unnamed.CacheRequest;
import unnamed.CacheSettings;
import unnamed.DownloadResult;
import unnamed.Downloader;
import unnamed.LocalBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.ContextCompat;
import unnamed.PlaylistStatus;
import unnamed.RefreshIndicator;
import unnamed.RequestCodes;
import unnamed.StreamMode;
import unnamed.ThemeUtils;
import unnamed.TimeFormatter;
import unnamed.TrackInfoTask;
import unnamed.UrlMetadataTask;

/**
 * All user input lands here: button clicks through onClick, row taps through onItemClick and row
 * long-presses through onCreateItemContextMenu. Every path works on the same playlist and
 * audioService fields.
 */
public class Radio190692 extends MivorioActivity implements View.OnClickListener,
		AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

	private static boolean defaultFlag = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// State
	private int displayRotationValue = -1;

	/**
	 * True only on a fresh launch that did not come from the notification. The first autoplay
	 * attempt clears it, whether from the service connection or from refreshPlaylistAdapter.
	 */
	private boolean autoPlayOnResume;
	/**
	 * Row index taken from the "AutoPlayTrack" launch extra on fresh creation. -1 means nothing to
	 * autoplay. It takes precedence over autoPlayOnResume and is cleared after one attempt.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set first thing in onCreate, because onStart and onStop register and unregister every
	 * receiver through it.
	 */
	private LocalBroadcastManager broadcastManager;
	private boolean audioBound = false;
	/**
	 * Set while a bindService call is in flight. It keeps onStart and playTrack from issuing a
	 * second bind before onServiceConnected runs. onStop clears it together with audioBound.
	 */
	private boolean audioStarting = false;
	/**
	 * Created on the main thread with the activity. Dialog removal and showTrackInfo post their UI
	 * work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Placeholder tint values. applyToolbarTheme replaces them, and it runs at the end of
	 * onCreate.
	 */
	private int accentColor = -536870913, iconColor = -536870913;
	/**
	 * Together with ringtoneEnabled, alarmEnabled and shareEnabled, this gates which context-menu
	 * entries are added and acted upon. Of the four, only sharing starts enabled.
	 */
	private boolean notificationEnabled = false;
	private boolean ringtoneEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Flipped by the blinkTimer runnable on every tick, so the time view alternates between
	 * visible and invisible while playback is paused.
	 */
	private boolean timeVisible = false;
	/**
	 * Set when the activity is about to be recreated for a configuration change, and cleared again
	 * in onPause.
	 */
	private boolean retainingConfig = false;
	/**
	 * Whether the playlist comes from the playlist manager instead of straight from resources. It
	 * is saved in instance state, and it decides whether onStop saves the playlist and onRestart
	 * reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Records that the refresh spinner should run while the refresh menu item does not exist yet.
	 * onCreateOptionsMenu starts the spinner and clears the flag.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh entry in the options menu. It is set whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	private boolean showShareAction = true;
	/**
	 * One reused Toast, so repeated mode changes replace the visible text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;

	/**
	 * Sound type awaiting permission (1 ringtone, 2 notification, 3 alarm), or -1. It survives the
	 * trip to the system write-settings screen and the runtime permission dialog. The same number
	 * is used as the permission request code.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist row the pending sound action applies to, or -1. It is always set and cleared
	 * together with pendingPermissionRequest.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Last toolbar swatch colour. It also becomes the background of the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * True while the track info dialog (id 2) is meant to be visible. The dialog's OK and cancel
	 * handlers clear it. This and the fields below are written in onSaveInstanceState and read
	 * back in onCreate, so the dialog can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. onPrepareDialog for the progress dialog (id 3) reads it to
	 * start the fetch. showTrackInfo clears it, and so does cancelling the progress dialog.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata fetch, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri before its info is fetched. When the two are equal, the
	 * download is skipped and an empty result is shown instead.
	 */
	volatile String lastFetchedHtml;
	/**
	 * Scroll offset of the info dialog's ScrollView. It is captured on save, restored after layout
	 * in onPrepareDialog, and reset to 0 for each newly fetched result.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated by onCreateDialog(2). onPrepareDialog fills it in, and onSaveInstanceState reads
	 * its scroll position from it.
	 */
	private View trackInfoView;

	// UI
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu is created, and also when the refresh entry has been removed.
	 * startRefreshAnimation defers the spinner while it is null.
	 */
	private MenuItem refreshMenuItem;

	// Track variables
	private Playlist playlist;

	private PlaylistManagerReceiver playlistReceiver;

	// Buttons
	private ImageButton playButton, pauseButton, stopButton;

	// Analytics event name
	private static String getEventName() {
		// Lower-cases the prefix and appends the suffix, so this always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	// Service
	private AudioService audioService;

	/**
	 * Runs once the bind completes. It takes the service from the LocalBinder, refreshes the
	 * controls, reconciles which playlist instance both sides use, and then attempts any pending
	 * autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((LocalBinder)service).serviceRef.get();
			audioBound = true;
			// Refreshes the controls before the playlists are reconciled. The title, time and
			// button state then reflect the service even when this activity's playlist has not
			// loaded yet.
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					// A service that is already paused on this playlist makes the time text blink
					// right away, just as a Paused broadcast would.
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			// Without a playlist (still loading) there is nothing to reconcile.
			// PlaylistManagerReceiver syncs the service when the load finishes, and
			// refreshPlaylistAdapter performs the autoplay.
			if (playlist == null || audioService == null) {
				return;
			}
			Playlist loaded = audioService.getPlaylist();
			// A service with an empty or missing list is given this activity's playlist. When
			// isSameAs reports true, the activity adopts the service's instance instead, so the
			// current index and state on screen match what is actually playing.
			if (loaded == null || loaded.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			} else {
				boolean modified = playlist.isSameAs(loaded);
				if (modified) {
					playlist = loaded;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(loaded);
					}
				}
			}
			// Because && binds tighter than ||, this reads as stopped OR (paused AND on another
			// playlist). A stopped service always qualifies. A paused service qualifies only when
			// it holds a different list, so a paused track from this same playlist is not
			// restarted.
			boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
			if (autoPlayTrack >= 0) {
				if (canAutoPlay) {
					playTrack(autoPlayTrack);
				}
				// Both autoplay flags are cleared whether or not playback started, so autoplay is
				// attempted at most once per launch.
				autoPlayTrack = -1;
				autoPlayOnResume = false;
			} else if (autoPlayOnResume) {
				if (canAutoPlay) {
					playTrack(0);
				}
				autoPlayOnResume = false;
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy
			// nulls it.
			audioBound = false;
		}
	};
	private AudioCacheService cacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheRequest cacheConnection;
	private boolean cacheBound;
	/**
	 * On connect, makes "audio_cache.dat" the service's current cache and then merges this
	 * screen's "Radio190692_cache.dat" into it. Setting the current cache comes first, so the
	 * merge has a target.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeCache("Radio190692_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheConnection = null;
		}
	};

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
		// -1 means the swatch supplied no toolbar colour, so the controls bar keeps its
		// background. The icon tint is still recomputed from contentColor.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(contentColor);
	}

	/**
	 * Chooses the icon colour and tints the play, pause and stop icons plus the title and time
	 * text with it. A colour other than -1 is used as given. With -1, the contrast colour of the
	 * toolbar theme's background is used, and if the theme attribute resolves to 0, iconColor
	 * keeps its previous value. accentColor starts as iconColor and is replaced by the
	 * theme-derived accent whenever the theme resolves.
	 */
	private void applyToolbarTheme(int color) {
		if (color != -1) {
			iconColor = color;
		} else {
			int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				int textColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, themeRes));
				iconColor = textColor;
			}
		}
		accentColor = iconColor;

		int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			int contentAccent = ThemeUtils.getAccentColor(ThemeUtils.getBackgroundColor(this, themeRes), iconColor);
			accentColor = contentAccent;
		}
		ImageView imageView;
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Actions
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are
		// ignored.
		if (position < 0) return;
		playTrack(position);

		String title = getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Repeat and shuffle settings live in this named preferences file. The list scroll position
	 * lives in the activity's own getPreferences file.
	 */
	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences("com.mivorio.dev665279.app677809.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Resolves the shuffle mode in this order: the stored "PLAYLIST_MODE" value, then the
	 * playlist's mode, then the service's mode, then SEQUENTIAL. A stored name that is not an enum
	 * constant makes valueOf throw.
	 */
	private Playlist.PlaylistMode getPlaylistMode() {
		SharedPreferences prefs = getAudioPreferences();
		Playlist.PlaylistMode mode = prefs.contains("PLAYLIST_MODE") ?
				Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", null)) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void restoreScrollPosition() {
		// Reads "listIndex", defaulting to 0 (the top row), from the same file that
		// saveScrollPosition writes.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = 0;
			index = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * A result of NO_POSITION (no row fully visible) is stored as 0. commit() writes synchronously
	 * because this runs from onPause.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);
					// The player state and current track are stored only while a playlist exists.
					// The scroll index is stored in any case.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on the first call, with this activity as its click, item and
	 * context-menu listener. Later calls only swap in the current playlist. After restoring the
	 * scroll position, it attempts the same one-time autoplay as the service connection. Whichever
	 * of the two runs second, with both playlist and service present, is the one that starts
	 * playback.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;
		final AudioListAdapter adapter;
		if (recyclerView.getAdapter() == null) {
			adapter = new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio190692);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		if (playlist == null || audioService == null) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean plNew = !playlist.isSameAs(audioService.getPlaylist());
			// Same rule as the service connection: a stopped service, or a paused one holding a
			// different playlist, may be started.
			if (audioService.isStopped() || audioService.isPaused() && plNew) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (autoPlayOnResume) {
			boolean newPlaylist = !playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && newPlaylist) {
				playTrack(0);
			}
		} else {
			// With nothing to autoplay, the method returns here, so autoPlayOnResume is left
			// untouched.
			return;
		}
		autoPlayOnResume = false;
	}

	/**
	 * Marks index as current before touching the service, so the adapter and the service agree on
	 * the row. It gives up when the adapter has no item at that index or when no service is bound
	 * yet. Otherwise it hands the playlist to the service, sends its play action with the index,
	 * and binds if not already bound.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item == null) return;

		if (audioService == null) return;
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", index);
		startService(intent);
		// Dropping the cached title view makes updatePlaybackUi fetch a fresh now-playing title
		// from the service, since that method only sets the title while the view reference is
		// null.
		trackTitleView = null;
		if (!audioBound) {
			audioStarting = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}

	/**
	 * Refreshes the seek bar and time text from the service position, then reposts itself every
	 * 1000 ms for as long as the service reports it is playing. It stops by simply not reposting.
	 * A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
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
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	/**
	 * Looked up only when a Stopped broadcast arrives, and nulled in onStop, so it is usually null
	 * and the progress code falls back to the time view alone.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Last title text shown. It is kept even when the title view is missing, and is saved and
	 * restored with the instance state.
	 */
	private String statusText;

	/**
	 * Finds the time view lazily and silently does nothing if the layout has no such view.
	 */
	private void setTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTrackTitle(String t) {
		statusText = t;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(t);
		}
	}

	/**
	 * The pause button shows only when the service is playing and holds this activity's playlist;
	 * in every other case the play button shows. For example, while another screen's list is
	 * playing, this screen still offers play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean changePlayButton = false;
		if (isPlaying && isPlayingThisPlaylist()) {
			changePlayButton = true;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (changePlayButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (changePlayButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
		if (playlist == null || !playlist.isValidIndex(index)) return;

		final AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, Menu.NONE,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, index, Menu.NONE,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, index, Menu.NONE,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, index, Menu.NONE,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, index, Menu.NONE,
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * Reports telephony when the manager is missing or its phone type is anything other than
	 * PHONE_TYPE_NONE. Only a device that reports PHONE_TYPE_NONE gets false.
	 */
	private boolean hasTelephony() {
		TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	private boolean isPlayingThisPlaylist() {
		if (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())) {
			return true;
		}
		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		AudioItem audioItem;
		boolean dataChanged = false;
		Intent actionIntent = null;

		switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					// Setting a system sound needs WRITE_SETTINGS first. Without it, the system
					// settings screen is shown, and onActivityResult continues to the storage step
					// afterwards.
					if (canWriteSettings()) {
						requestStorageAndSetSound(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String shareText = buildNowPlayingText(audioItem);
							// An empty built text falls back to "listening to" followed by the
							// app's default name, the same fallback the toolbar share action uses.
							if (shareText.length() == 0) {
								String defName = AppInfo.getName(this, defaultNameIndex);
								shareText = getString(R.string.listening_to, defName);
							}
							actionIntent = new Intent(Intent.ACTION_SEND);
							actionIntent.setType("text/plain");
							actionIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (actionIntent != null) {
						startActivity(actionIntent);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Pause is sent only when the service holds this playlist and the row is its current
			// track. In all other cases nothing happens, and the item still counts as handled.
			case 16:
				if (audioService == null) {
				} else if (playlist == null
						|| !playlist.isSameAs(audioService.getPlaylist())
						|| !playlist.isCurrentIndex(index)) {
				} else {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
				break;
			case 17:
				if (audioService == null) {
				} else if (playlist == null
						|| !playlist.isSameAs(audioService.getPlaylist())
						|| !playlist.isCurrentIndex(index)) {
				} else {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
				break;
			// Resets the cached playback progress of the row to 0. When the row is the playing
			// track, playback stops first. The list is redrawn only if something changed.
			case 18:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						dataChanged = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						dataChanged = true;
					}
					if (dataChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Queues a download only for downloadable, non-live items. Without a bound cache
			// service, the request goes out as a DOWNLOAD start intent with autoplay off.
			case 12: {
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						if (cacheService == null) {
							Intent intent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.download(audioItem.uri);
						}
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent intent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							cacheService.removeFromCache(audioItem.uri);
						}
					}
				}
				break;
			}
			// Download-then-play. A PendingIntent to the service's PLAY action carries the row
			// index, player type 3, playlist id, manager prefix and title. A nested PendingIntent
			// can reload this screen's playlist file. The cache service fires the outer intent
			// once the download completes.
			case 11: {
				if (playlist == null) {
					break;
				}
				audioItem = playlist.getItem(index);
				if (audioItem == null) {
					break;
				}
				if (!audioItem.isDownloadable()
					|| audioItem.type.isLiveStream()) {
					break;
				}

				// Each PendingIntent gets its own request code from RequestCodes.next(), so the
				// load intent and the play intent do not resolve to the same PendingIntent and
				// overwrite each other's extras.
				int pendingIntentRequestCode = RequestCodes.next();
				Playlist pl = playlist;
				String title = audioItem.title;
				Intent playerIntent = new Intent("com.mivorio.dev665279.app677809.audio.action.PLAY",
						null, this, AudioService.class);
				playerIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", index);
				playerIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
				if (pl != null) {
					playerIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_ID", pl.id);
				}
				playerIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_MANAGER_PREFIX",
						Radio190692_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty()) {
					playerIntent.putExtra("com.mivorio.dev665279.app677809.extra.TITLE", title);
				}
				Intent plLoadIntent = Radio190692_PlaylistManager.createLoadIntent(this, "Radio190692_playlist.json");
				int requestCode = RequestCodes.next();
				playerIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, requestCode, plLoadIntent, 0));

				PendingIntent autoPlayIntent = PendingIntent.getService(
						this, pendingIntentRequestCode, playerIntent, 0);
				if (autoPlayIntent != null) {
					if (cacheService != null) {
						cacheService.downloadAndAutoplay(audioItem.uri, false, true, autoPlayIntent);
					} else {
						Intent intent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(this,
							R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
				break;
			}

			// Only records the item and shows the progress dialog. onPrepareDialog(3) starts the
			// actual metadata fetch.
			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}

				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Formats an item as share text. With a title, it appends the non-empty artist, album and year
	 * in brackets, plus the uri for remote items. For example, "Song" with artist "A" and year
	 * "1999" gives "Song (A, 1999)". Without a title, it uses the uri. A null item gives the
	 * listening_to string with an empty title.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		String title = "";
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else {
				title = "";
				String path = item.uri;
				if (path != null && path.length() > 0) {
					title = item.uri;
				}
			}
		}
		nowPlaying = getString(R.string.listening_to, title);
		return nowPlaying;
	}

	@Override
	public void onClick(View v) {
		int id, index;
		if (v == null) {
			return;
		}
		id = v.getId();
		if (id == R.id.play) {
			if (audioService == null) {
			} else {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				index = 0;
				if (playlist != null) {
					index = playlist.getCurrentIndex();
				}
				intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", index);
				intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
				startService(intent);

				String title = getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService == null) {
			} else {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService == null) {
			} else {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.TrackAdvance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.PlaylistMode currentMode = getPlaylistMode();
			if (currentMode == Playlist.PlaylistMode.SEQUENTIAL) {
				setShuffleMode(
						Playlist.PlaylistMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(
						Playlist.PlaylistMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The current repeat mode is read from preferences, not from the playlist. A stored
			// name that is not a RepeatMode constant makes valueOf throw.
			Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					return;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist when each exists, persists it for later
	 * launches, and shows a toast only for non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Updates both this playlist and the service's playlist, which may be the same object, then
	 * persists the mode so getPlaylistMode returns it first next time.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Creates the toast on first use and then only changes its text, so a quick second tap
	 * replaces the first message.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio190692_activity_title);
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
	protected boolean isParentReachable() {
		// Asks the shared static checker whether the "material" parent can be reached from this
		// activity.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode;
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode;
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode;
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					result = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService == null) {
				} else {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}
			// When the service has no current track, the text is built from the playlist's current
			// item. Otherwise it is the service's now-playing text (unless that equals no_track),
			// followed by the uri for remote items. If everything is empty, the app's default name
			// is used.
			case R.id.share: {
				String nowPlaying = "";
				if (audioService == null ||
						!audioService.hasCurrentTrack()) {
					if (playlist != null &&
							playlist.getCurrentIndex() != -1) {
						AudioItem plItem = playlist.getCurrentItem();
						nowPlaying = buildNowPlayingText(plItem);
					}
				} else {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem svcItem = audioService.getCurrentItem();
					if (svcItem != null) {
						if (svcItem.isRemote()) {
							if (nowPlaying.length() > 0) {
								nowPlaying += " ";
							}
							nowPlaying += svcItem.uri;
						}
					}
				}
				if (nowPlaying.length() == 0) {
					String defName = AppInfo.getName(this, defaultNameIndex);
					nowPlaying = getString(R.string.listening_to, defName);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				result = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before expanding, so refreshPlaylistAdapter can
				// restore it once the expanded list arrives.
				saveScrollPosition();
				expandPlaylist();
				String title = getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
		}
		if (!result) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds a track-less playlist with this screen's folder, modes and class-name id, and places
	 * it in the manager's static slot before sending EXPAND. The intent names the resource arrays
	 * to expand from and the file to save to afterwards. The result arrives as PLAYLIST_EXPANDED
	 * or as an ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190692.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio190692_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio190692/radio_playlist_19";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Playlist pl = expander.build();
		Radio190692_PlaylistManager.setLoadedPlaylist(pl);
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio190692_track_files);
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio190692_track_titles);
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio190692_track_descriptions);
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio190692_track_types);
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190692_playlist.json");
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Starts the spinner now if the menu item exists. Otherwise it sets progressPending so
	 * onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			RefreshIndicator.start(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			RefreshIndicator.stop(refreshMenuItem);
		}
		progressPending = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastFetchedHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		streamingMode = PodcastPreferences.getStreamMode(this);
		if (!audioBound && !audioStarting) {
			audioStarting = true;
			Intent intent = new Intent("com.mivorio.dev665279.app677809.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev665279.app677809.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.Radio190692.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev665279.app677809.Radio190692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev665279.app677809.Radio190692.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev665279.app677809.Radio190692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev665279.app677809.Radio190692.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Does nothing unless the service holds this playlist. The title is taken from the service
	 * only while the cached title view is null. While the service is playing, progressUpdater is
	 * posted to start 1000 ms later.
	 */
	private void updatePlaybackUi() {
		if (audioService != null
				&& isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio190692_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioBound) {
			unbindService(audioServiceConnection);
			audioBound = false;
			audioStarting = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
		stopRefreshAnimation();
	}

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

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	private StreamMode streamingMode = StreamMode.STREAM;

	/**
	 * Dialog 2 is the track info view, and both its OK and cancel handlers clear showingTrackInfo.
	 * Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
			case 2: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
			} break;
			case 3: {
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							// Removing the dialog, not just dismissing it, makes the next
							// showDialog(3) run onPrepareDialog again and start a fresh fetch.
							removeDialog(3);
						}
					}
				});
				dialog = dlg;
			} break;
			default: {
				dialog = super.onCreateDialog(id);
			} break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView, titleTextView;
				View textLabel, textLine;

				titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String infoTitle;
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						infoTitle = getString(R.string.track_has_no_title);
					} else {
						infoTitle = trackInfoTitle;
					}
					titleTextView.setText(infoTitle);
				}

				textLabel = trackInfoView.findViewById(R.id.artist_heading);
				textLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (textLabel != null) {
						textLabel.setVisibility(View.VISIBLE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textLabel != null) {
						textLabel.setVisibility(View.GONE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textLabel = trackInfoView.findViewById(R.id.album_heading);
				textLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (textLabel != null) {
						textLabel.setVisibility(View.VISIBLE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textLabel != null) {
						textLabel.setVisibility(View.GONE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textLabel = trackInfoView.findViewById(R.id.year_heading);
				textLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (textLabel != null) {
						textLabel.setVisibility(View.VISIBLE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textLabel != null) {
						textLabel.setVisibility(View.GONE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				textLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (textLabel != null) {
						textLabel.setVisibility(View.VISIBLE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textLabel != null) {
						textLabel.setVisibility(View.GONE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textLabel = trackInfoView.findViewById(R.id.description_heading);
				textLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (textLabel != null) {
						textLabel.setVisibility(View.VISIBLE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the dialog has laid out its text.
							// Before layout, scrollTo would have no content height to move within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (textLabel != null) {
						textLabel.setVisibility(View.GONE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = trackInfoItem;
			if (item == null) {
				if (handler != null) {
					// The dialog cannot be removed while it is being prepared, so removal is
					// posted to run afterwards.
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
				return;
			} else {
				if (item.type.isLiveStream()) {
					if (!isNewFetchedHtml(item.uri)) {
						showTrackInfo(item, DownloadResult.empty());
						return;
					}

					trackInfoItem = item;
					Downloader downloader = new Downloader(new Downloader.DownloadListener() {
						@Override
						public void onResult(DownloadResult result) {
							showTrackInfo(item, result);
						}
					});
					trackInfoTask = downloader;
					downloader.execute(item.uri);
					return;
				}

				trackInfoItem = item;
				Downloader.DownloadListener infoListener = new Downloader.DownloadListener() {
					@Override
					public void onResult(DownloadResult result) {
						showTrackInfo(item, result);
					}
				};
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
					trackInfoTask = assetTask;
					try {
						String name = item.uri;
						// Asset names are relative to the playlist folder. For example, "a.mp3"
						// opens as "Radio190692/radio_playlist_19/a.mp3" when the playlist is
						// null. An empty prefix leaves the name unchanged.
						String prefix = playlist != null ? playlist.folder : "Radio190692/radio_playlist_19";
						if (prefix != null && !"".equals(prefix)) {
							name = prefix + "/" + name;
						}
						AssetFileDescriptor afd = getAssets().openFd(name);
						assetTask.execute(afd);
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(item, DownloadResult.empty());
								}
							});
						}
					}
				} else {
					UrlMetadataTask fetcher = new UrlMetadataTask(infoListener);
					trackInfoTask = fetcher;
					fetcher.execute(item.uri);
				}
			}
		}
	}

	/**
	 * Returns true only for a non-null value that differs from lastFetchedHtml. A null argument
	 * gives false.
	 */
	private boolean isNewFetchedHtml(String html) {
		if (html != null && !html.equals(lastFetchedHtml)) {
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();

		retainingConfig = false;
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus plStatus = Radio190692_PlaylistManager.readStatus(this);
			if (plStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (plStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio190692_activity_title);

		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated root keeps whatever id its own layout gives it, instead of
			// taking the stub's id.
			musicControls.setInflatedId(View.NO_ID);
			View mcInflated = musicControls.inflate();
			if (mcInflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultNameIndex == -1) {
			defaultNameIndex = AppInfo.getDefaultSourceId(this);
		}

		boolean trackInfoShowing = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoShowing = true;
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean playerStarted = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Autoplay requests from the launch intent apply only to fresh creation, so a rotation
			// does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			playerStarted = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnResume = savedInstanceState == null && !playerStarted;

		// If the manager is already loading or expanding, this screen starts no new request. It
		// waits for the broadcast, restarting the spinner if an expansion is under way.
		if (!Radio190692_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio190692_track_types,
					R.array.Radio190692_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 0L;
				// A restored track info dialog requests the load with a maximum age of 0 instead
				// of the 24-hour limit.
				if (showingTrackInfo || trackInfoShowing) {
					maxAge = 0;
				} else {
					maxAge = 86400000L;
				}
				loadPlaylist(maxAge);
			} else {
				// A playlist that is not expandable is built directly from the resource arrays and
				// shown at once, without involving the manager.
				Playlist.PlaylistExpander plExpander = new Playlist.PlaylistExpander(this);
				plExpander.folder = "Radio190692/radio_playlist_19";
				plExpander = plExpander.addTracks(this,
						R.array.Radio190692_track_files,
						R.array.Radio190692_track_titles,
						R.array.Radio190692_track_descriptions,
						R.array.Radio190692_track_types);
				plExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				plExpander.shuffleMode = getPlaylistMode();
				plExpander.repeatMode = Playlist.RepeatMode.OFF;
				plExpander.id = this.getClass().getName();
				playlist = plExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// After recreation, the expandable flags already came from the saved state, so they
			// are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio190692_track_types,
						R.array.Radio190692_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio190692_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		WindowManager mgr = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = mgr.getDefaultDisplay();
		if (display != null) {
			displayRotationValue = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent extras) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					requestStorageAndSetSound(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, extras);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Before Android M, write access to system settings needed no runtime grant, so this returns
	 * true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	private static boolean isExternalStorageMounted() {
		String mediaState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks, in order, that external storage is mounted, that the row is valid, that the item is
	 * not a live stream, and that a ringtone is wanted only on a telephony device. Each failed
	 * check shows a toast. Otherwise it hands the item, its folder and the type to
	 * SetRingtoneService.
	 */
	private void setTrackAsSound(int index, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			String typeName = getSoundTypeName(ringtoneType);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, typeName),
					Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String ringtoneTypeName;
						ringtoneTypeName = getSoundTypeName(ringtoneType);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() &&
							ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra(
								"com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_ITEM",
								item);
						ringtoneIntent.putExtra(
								"com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						ringtoneIntent.putExtra(
								"com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);

						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Remembers the sound type and row, then asks for confirmation. OK opens the system
	 * write-settings screen for this package, and the answer comes back in onActivityResult.
	 * Cancel, or any other button, drops the pending request.
	 */
	private void requestWriteSettingsPermission(final int type, int index) {
		pendingPermissionRequest = type;
		pendingTrackIndex = index;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent allowSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								allowSettingsIntent.setData(Uri.parse("package:com.mivorio.dev665279.app677809"));
								startActivityForResult(allowSettingsIntent, REQUEST_CODE_WRITE_SETTINGS);
								break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * If storage permission is already granted, sets the sound immediately and clears the pending
	 * state. If a rationale is due, shows it and requests on OK, using the pending type as the
	 * request code. Otherwise it requests straight away. In both request paths,
	 * onRequestPermissionsResult finishes the job.
	 */
	private void requestStorageAndSetSound(final int soundType, int index) {
		pendingPermissionRequest = soundType;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (soundType) {
				case 1:
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
			return;
		}

		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio190692.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionRequest);
									break;

								case Dialog.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
						}
					}
			);
			return;
		}

		ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				soundType);
	}

	/**
	 * One listener serves both buttons; callers tell them apart by the which argument.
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
	 * Maps the three RingtoneManager types to their display strings. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String typeName;
		int tResId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				tResId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				tResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				tResId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		typeName = getString(tResId);
		return typeName;
	}

	/**
	 * Broadcasts are ignored unless the service holds this activity's playlist, so another
	 * screen's playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;

			if ("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.STATE");
				int v = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 0);
				// A missing or unknown STATE extra makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						// The title is cleared on stop unless it is already empty or shows the
						// no_track text.
						if (statusText == null ||
								statusText.equals(getString(R.string.no_track))) {
							break;
						}
						setTrackTitle("");
					} break;
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							// Paused starts the blinking time display. Playing, Preparing and
							// Stopped each stop it and leave the time visible.
							blinkTimer.start();
						}
					} break;
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
					} break;
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
					} break;
				}
				// Redraws all rows after any state change, so the rows' playback indicators follow
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// A new non-empty title is blanked while the service is stopped and the
					// current title is something other than no_track.
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev665279.app677809.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist, apply the stored repeat and shuffle
	 * modes, reconcile with the service and refresh the list. LOADED also saves the playlist and
	 * checks for blinking. EXPANDED stops the spinner. NOT_LOADED falls back to expanding. An
	 * ERROR with ERROR_EXPANDING only stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			PlaylistStatus status;
			if ("com.mivorio.dev665279.app677809.Radio190692.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist field is replaced. It is true when the service has
				// no playlist or holds one matching the old list, meaning the service should
				// follow the new list.
				boolean inService = audioService != null
						&& (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode rpt = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.PlaylistMode mode = getPlaylistMode();
				Playlist pl = Radio190692_PlaylistManager.getLoadedPlaylist();
				if (pl != null) {
					playlist = pl;
					// A loaded or expanded playlist takes the stored repeat and shuffle settings.
					playlist.repeatMode = rpt;
					playlist.shuffleMode = mode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// Writing the freshly loaded list back keeps the saved file in step with the
					// stored modes just applied.
					savePlaylist();
					if (inService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null &&
							isPlayingThisPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev665279.app677809.Radio190692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev665279.app677809.Radio190692.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean inService = audioService != null
						&& (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode rpt = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.PlaylistMode mode = getPlaylistMode();
				Playlist pl = Radio190692_PlaylistManager.getLoadedPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = rpt;
					playlist.shuffleMode = mode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (inService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			} else if ("com.mivorio.dev665279.app677809.Radio190692.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev665279.app677809.Radio190692.PlaylistManager.broadcast.ERROR".equals(action)) {
				String plStatus = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS");
				if (plStatus != null) {
					status = PlaylistStatus.valueOf(plStatus);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
						} break;
						default:
							break;
					}
				}
			}
		}
	}

	// Carries the service's current track and player state over to a freshly loaded playlist.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service is on some other list that also is not the same as the new one,
				// the method returns, and the service keeps its playlist and state untouched.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's current index is trusted only if its item matches the
					// service's current item. Otherwise the current item is looked up in the new
					// list, first as an item and then by uri. If it is not found, or there is no
					// current item, the index is -1 and the new list's current index is left as it
					// was.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The manager receives the playlist through its static slot, so that slot is set before the
	 * SAVE intent is sent. The manager then writes it to "Radio190692_playlist.json".
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190692.PlaylistManager.action.SAVE",
				null, this, Radio190692_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190692_playlist.json");
		Radio190692_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to read the saved playlist file if it is no older than maxAge milliseconds.
	 * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
	 * expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190692.PlaylistManager.action.LOAD",
				null, this, Radio190692_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190692_playlist.json");
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev665279.app677809.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private PlaylistCacheSyncTask cacheTask;

	/**
	 * May be called from a fetch callback, so it clears the task and item references at once but
	 * does all UI work on the handler. Without a result, the info shows just the item title. With
	 * one, the song title goes below two line separators, and the status, listener counts and
	 * bitrate follow one per line. The status reads online when status is non-zero.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String title = null;
					String shoutcast = "";
					String newline = System.getProperty("line.separator");

					// Without a result, only the item title is shown. With one, the current song
					// is added under two line separators. The stream status shows as online when
					// status is non-zero, followed by the listener counts and bitrate, one
					// per line.
					if (result == null ||
							result == DownloadResult.empty()) {
						title = item.title;
					} else {
						if (result.getSongTitle().length() > 0) {
							title = item.title + newline + newline + result.getSongTitle();
						} else {
							title = item.title;
						}
						shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								newline +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
								newline +
								getString(R.string.metadata_peak_listeners, result.peakListeners) +
								newline +
								getString(R.string.metadata_max_listeners, result.maxListeners) +
								newline +
								getString(R.string.metadata_bitrate, result.bitrate);
					}

					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewFetchedHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Reconciles each playlist entry's cache record with the files on disk and with the service's
	 * current track, and returns whether any record changed. onPostExecute then redraws the list.
	 * The radio field must be set before execute, since both methods read through it.
	 */
	private class PlaylistCacheSyncTask extends AsyncTask<Void, Object, Boolean> {
		Radio190692 radio;
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean listChanged = false;
			if (radio.playlist != null &&
					radio.cacheService != null) {
				boolean storeAudioOnExternalStorage = CacheSettings.isCacheEnabled();
				boolean cachingEnabled = CacheSettings.isDownloadAllowed();
				if (radio.audioService != null) {
					boolean listsMatch = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When the service holds another list, the current item is compared against
					// AudioItem.empty(), so no row matches it.
					AudioItem serviceItem =
							listsMatch ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int count = radio.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) break;
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) continue;
						String from = item.uri;
						boolean matchesServiceItem = item.isSameAs(serviceItem);
						if (radio.cacheService.isInCache(from)) {
							CacheItem ci = radio.cacheService.getCacheItem(from);
							if (ci.cached) {
								// An entry marked cached loses that mark when external caching is
								// off, it has no file name, or its file no longer exists.
								boolean onExternalStorage = storeAudioOnExternalStorage &&
										radio.cacheService != null &&
										ci.fileName != null &&
										ci.fileName.length() > 0 &&
										new File(radio.cacheService.getFilePath(ci.fileName)).exists();
								if (!onExternalStorage) {
									radio.cacheService.setCached(from, false);
									listChanged = true;
								}
							} else {
								// A DOWNLOADED entry not yet marked cached is promoted when its
								// file exists, and reset to NONE otherwise.
								if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean onExternalStorage = storeAudioOnExternalStorage &&
											radio.cacheService != null &&
											ci.fileName != null &&
											ci.fileName.length() > 0 &&
											new File(radio.cacheService.getFilePath(ci.fileName)).exists();
									if (onExternalStorage) {
										radio.cacheService.setCached(from, true);
									} else {
										radio.cacheService.setState(from, CacheItem.CacheState.NONE);
									}
									listChanged = true;
								}
							}
							// Queued entries resume downloading when downloads are allowed, but
							// only for downloadable, non-live items.
							if (cachingEnabled &&
									ci.state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() &&
										!item.type.isLiveStream()) {
									radio.cacheService.download(item.uri);
								}
							} else {
								// An entry still marked PLAYING or STREAMING that is no longer the
								// service's current track is set to STOPPED.
								if (ci.state == CacheItem.CacheState.PLAYING ||
										ci.state == CacheItem.CacheState.STREAMING) {
									if (!listsMatch || !matchesServiceItem) {
										radio.cacheService.setState(from, CacheItem.CacheState.STOPPED);
										listChanged = true;
									}
								}
							}
						}
						// The service's current track gets STREAMING, PLAYING or PAUSED from the
						// live service state. Any other state leaves its record as it is.
						if (listsMatch &&
								matchesServiceItem) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.cacheService.setState(from, CacheItem.CacheState.STREAMING);
								} else {
									radio.cacheService.setState(from, CacheItem.CacheState.PLAYING);
								}
								listChanged = true;
							} else if (radio.audioService.isPaused()) {
								radio.cacheService.setState(from, CacheItem.CacheState.PAUSED);
								listChanged = true;
							}
						}
					}
				} else {
					// Without a service, only the file checks run. No download or playback states
					// are touched.
					int count = radio.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) break;
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) continue;
						String from = item.uri;
						if (radio.cacheService.isInCache(from)) {
							CacheItem ci = radio.cacheService.getCacheItem(from);
							if (ci.cached) {
								boolean onExternalStorage = storeAudioOnExternalStorage &&
										radio.cacheService != null &&
										ci.fileName != null &&
										ci.fileName.length() > 0 &&
										new File(radio.cacheService.getFilePath(ci.fileName)).exists();
								if (!onExternalStorage) {
									radio.cacheService.setCached(from, false);
									listChanged = true;
								}
							} else {
								if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean onExternalStorage = storeAudioOnExternalStorage &&
											radio.cacheService != null &&
											ci.fileName != null &&
											ci.fileName.length() > 0 &&
											new File(radio.cacheService.getFilePath(ci.fileName)).exists();
									if (onExternalStorage) {
										radio.cacheService.setCached(from, true);
									} else {
										radio.cacheService.setState(from, CacheItem.CacheState.NONE);
									}
									listChanged = true;
								}
							}
						}
					}
				}
			}
			return listChanged;
		}
		@Override
		protected void onCancelled() {
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// Redraws only for an uncancelled run that changed something while the list view still
			// exists.
			if (!isCancelled() &&
					result &&
					radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Index of the app's default source name. onCreate fills it once, and the share fallbacks use
	 * it.
	 */
	int defaultNameIndex = -1;

	/**
	 * Each tick flips the time view between visible and invisible. Callers that stop it set the
	 * view visible again, so it is not left hidden. Ticks do nothing while the time view has not
	 * been looked up.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView == null) {
			} else {
				if (timeVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});
}
