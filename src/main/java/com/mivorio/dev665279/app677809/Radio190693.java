/*
 * Shows a list of radio tracks and drives playback through a bound AudioService, with download,
 * cache and ringtone actions on each row. In onCreate the playlist is either built straight from
 * resource arrays or requested from Radio190693_PlaylistManager, whose LOADED or EXPANDED
 * broadcasts install it. setupList attaches the adapter, and either setupList or the audio service
 * connection, whichever first finds both playlist and service present, starts any pending
 * auto-play. Service broadcasts update the title, elapsed time, blinking and play/pause buttons,
 * but only while the service plays this activity's playlist. onStart binds and registers
 * receivers, and onStop undoes both and saves an expandable playlist.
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
import java.lang.ref.WeakReference;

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
import unnamed.TrackInfo;
import unnamed.TrackInfoListener;
import unnamed.TrackInfoTask;
import unnamed.UrlMetadataTask;

public class Radio190693 extends MivorioActivity implements View.OnClickListener,
		AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
	/**
	 * Created with the activity, so this Handler posts to the main thread; the track-info
	 * callbacks use it to touch dialogs and fields from the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int lastRotation = -1;

	/**
	 * The list shown in the RecyclerView; null until built from resources or delivered by the
	 * playlist manager, and replaced by the service's own instance when both describe the same
	 * list.
	 */
	private Playlist playlist;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
	 * -1 means none, and it is reset to -1 once acted on.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Requests playing track 0 when no explicit index was given; true only on a fresh start that
	 * did not come from the notification.
	 */
	private boolean autoPlayPending;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set and cleared by cacheConnection.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * Set from the LocalBinder's weak reference in audioConnection; nulled only in onDestroy, so
	 * it can outlive the binding.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Keeps onStart from calling bindService again while an earlier bind has not yet reported
	 * back.
	 */
	private boolean serviceBindPending = false;
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int toolbarColor;
	/**
	 * Recomputed by applyThemeColor from the toolbar theme; the value here only holds until then.
	 */
	private int toolbarTint = -536870913;
	@SuppressWarnings("FieldCanBeLocal")
	private int toolbarColorChosen = -536870913;

	/**
	 * Cancelled and dropped in onStop so a background cache scan never outlives the visible
	 * activity.
	 */
	private CacheSyncTask cacheTask;

	// toggles the elapsed time view while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// The time view is looked up lazily by showCurrentTime, so the blinker can fire before
			// it exists.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Track whose info is being fetched; saved to the Bundle so a recreated activity knows a fetch
	 * was in progress, and cleared by every result path.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata or download task; cancelled by the progress dialog's cancel listener
	 * and by onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Compared with a live stream's uri in isNewHtml; a match skips the download and shows the
	 * info dialog without stream data.
	 */
	volatile String lastBadHtml;
	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
	 * scroll view.
	 */
	private View trackInfoView;

	/**
	 * True while the track info dialog is open; its OK and cancel handlers reset it.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, captured on save and reapplied after the dialog is laid
	 * out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Gate the context menu entries; nothing in this class assigns them again, so with these
	 * values only the share entry is added among the four.
	 */
	private boolean shareAllowed = true;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareMenuShown = true;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private StreamMode playerMode = StreamMode.STREAM;

	/**
	 * -1 until onCreate fills in the default source id; used to name the app in share messages.
	 */
	int themeId = -1;

	/**
	 * Together with the next field, carries a sound request across the settings screen and the
	 * permission dialog. This one holds the context menu group id (1 to 3); the next holds the
	 * track position, not a type. -1 in either means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;

	/**
	 * These request codes equal the context menu group ids 1, 2 and 3, which is why
	 * requestStoragePermission can pass its contextId straight to requestPermissions.
	 */
	private static final int READ_EXTERNAL_STORAGE_FOR_RINGTONE_REQUEST = 1;
	private static final int READ_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND_REQUEST = 2;
	private static final int READ_EXTERNAL_STORAGE_FOR_ALARM_SOUND_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int CAN_WRITE_SETTINGS_ACTIVITY_RESULT_CODE = 50;

	/**
	 * Ids for the deprecated showDialog mechanism; onCreateDialog builds and onPrepareDialog fills
	 * each one.
	 */
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

	/**
	 * True when the track resource arrays need expanding through the playlist manager; it governs
	 * saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item; while null, refresh animation
	 * requests are deferred through startProgressWhenReady.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * One Toast reused by showToast, so quick toggles replace the text instead of queueing new
	 * toasts.
	 */
	private Toast statusToast = null;
	private boolean blinkVisible = false;

	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TITLE = "TrackInfoTitle";
	private static final String STATE_ALBUM = "TrackInfoAlbum";
	private static final String STATE_ARTIST = "TrackInfoArtist";
	private static final String STATE_YEAR = "TrackInfoYear";
	private static final String STATE_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Set when the framework asks for a retained instance and cleared in onPause.
	 */
	private boolean retainingInstance;

	private static boolean initialized = true;

	/**
	 * Static, so one checker is shared by all instances of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent is delegated to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio190693_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@SuppressWarnings({"deprecation", "ConstantConditions"})
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio190693_activity_title);

		// Inflates the radio controls into the stub; NO_ID lets the inflated root keep the id from
		// its own layout, and a null inflate result hides the stub.
		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Each button is wired only when the inflated layout contains it; updateControls repeats
		// the lookup for a button still null.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = AppInfo.getDefaultSourceId(this);
		}

		// A restored pending track item means a fetch was under way, which forces the playlist
		// load below to use a maximum age of 0.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			// statusText is redisplayed at once, so the title survives rotation before the service
			// reconnects.
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				showTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		final Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Auto-play is read only on a fresh start; a recreated activity would otherwise
			// restart the same track on every rotation.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, this chooses between loading a saved playlist and building one
		// directly. An expandable list asks the manager to load its JSON file with a maximum age
		// of 86400000 ms (24 hours), or 0 while a track info dialog is being restored; the result
		// arrives through PlaylistManagerReceiver.
		if (!Radio190693_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio190693_track_types,
					R.array.Radio190693_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(gettingTrackInfo || showingTrackInfo ? 0L : 86400000L);
			}
			else {
				// Non-expandable lists are built synchronously from the resource arrays and shown
				// at once; the service is usually not bound yet, so auto-play is left for
				// audioConnection.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The expander folder and id here are the same values used in expandPlaylist.
				expander.folder = "Radio190693/radio_playlist_20";
				final Playlist.PlaylistExpander withResources = expander.addTracks(this,
						R.array.Radio190693_track_files,
						R.array.Radio190693_track_titles,
						R.array.Radio190693_track_descriptions,
						R.array.Radio190693_track_types);
				withResources.source = Playlist.PlaylistSource.AUTOMATIC;
				withResources.shuffleMode = getPlaylistMode();
				withResources.repeatMode = Playlist.RepeatMode.OFF;
				withResources.id = getClass().getName();
				playlist = withResources.build();
				setupList();
			}
		}
		else {
			// With the manager busy, a fresh start computes the flags itself, while a recreated
			// activity keeps the values restored from the Bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio190693_track_types,
						R.array.Radio190693_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Radio190693_PlaylistManager.isExpanding(this)) {
				// The animation is deferred when the menu has not been created yet.
				startRefreshAnimation();
			}
		}

		// Routes the hardware volume keys to the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColor to derive the control color from the toolbar theme.
		applyThemeColor(-1);
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder exposes the service only through a weak reference, so the result can be
			// null; every later step checks for that.
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			// Reconciles the two playlists. If the service has none or an empty one, it receives
			// ours. If its list is the same list, ours is replaced by the service's instance so
			// both share one current index and state. A different list is left playing untouched.
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (!playlist.isSameAs(servicePlaylist)) {
				}
				else {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Reads as stopped, or paused on another list, because && binds tighter than ||.
				// Example: service paused on this same list gives false, so a paused track is not
				// restarted; service stopped gives true.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				// The explicit index wins over the generic track-0 request, and both are consumed
				// whether or not playback started, so a later setupList does not retry them.
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else {
					if (autoPlayPending) {
						if (canAutoPlay) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED both install the manager's
	 * current playlist with the stored repeat and shuffle modes. Only LOADED saves it again,
	 * because expandPlaylist already asks the manager to save after expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The relevant actions are checked in turn; PLAYLIST_SAVED needs no work here.
			final String action = intent.getAction();

			if ("com.mivorio.dev665279.app677809.Radio190693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service's list with
				// the playlist being replaced. A service with no playlist also counts as playing
				// it, so it is handed the new one.
				final boolean curListIsBeingPlayed = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Stored repeat and shuffle modes override whatever the loaded file carried.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.PlaylistMode shuffleMode = getPlaylistMode();
				final Playlist newPlaylist = Radio190693_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupList();
					// The loaded list is saved again with the stored modes applied.
					savePlaylist();

					if (curListIsBeingPlayed) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			}
			else if ("com.mivorio.dev665279.app677809.Radio190693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing was saved or it could not be read, so the list is rebuilt from the
				// resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev665279.app677809.Radio190693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean curListIsBeingPlayed = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.PlaylistMode shuffleMode = getPlaylistMode();
				final Playlist newPlaylist = Radio190693_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupList();

					if (curListIsBeingPlayed) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when the manager has no playlist, so the refresh spinner never stays
				// on after an expansion finishes.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev665279.app677809.Radio190693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev665279.app677809.Radio190693.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The extra must name a PlaylistStatus constant; only ERROR_EXPANDING changes
				// anything here, by ending the refresh animation.
				String statusString = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// hands the new playlist to the service, carrying over the service's current track
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Without a service there is nothing to sync; the new list will reach the service when it
		// connects.
		if (audioService == null || newPlaylist == null) {
			return;
		}

		final Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			// Both callers assign playlist = newPlaylist before calling, so this test looks at the
			// incoming list. If the lists do not match and the service plays a different list, the
			// service is left alone.
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.isSameAs(newPlaylist)) {
					return;
				}

				// The service's own index is trusted only while its item equals the service's
				// current item; otherwise the current item is searched in the new list by item,
				// then by uri. Example: the current track sat at index 4 but is now at 2 in the
				// new list, so indexOf returns 2 and the new list resumes there.
				int serviceIndex = servicePlaylist.getCurrentIndex();
				if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex),
						audioService.getCurrentItem())) {
					final AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null) {
						serviceIndex = newPlaylist.indexOf(serviceItem);
						if (serviceIndex == -1) {
							serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
						}
					}
					else {
						serviceIndex = -1;
					}
				}

				// An index of -1, or one past the new list's end, leaves the new list's current
				// index as it was.
				if (newPlaylist.isValidIndex(serviceIndex)) {
					newPlaylist.setCurrentIndex(serviceIndex);
				}
			}

			// The new list also takes over the service's playback state, so the adapter can mark
			// the current row correctly.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		// Each entry stores the action in its group id and the track position in its item id;
		// onContextItemSelected decodes both.
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtones are offered only on devices with a phone radio; setMediaAsSound repeats
			// this check.
			if (ringtoneAllowed && hasCellularRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id carries the row position; -1 means the item did not come from this list and
		// goes to the superclass.
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Only stores the item and opens the progress dialog; onPrepareDialog starts the fetch
			// that the dialog's cancel button can stop.
			case 6: {
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						pendingTrackInfoItem = trackItem;
						showDialog(DIALOG_ID_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			// Groups 1 to 3 first need the system write-settings right and then storage
			// permission; requestWriteSettingsPermission resumes the chain through
			// onActivityResult.
			case 1: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}
			case 4: {
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							// describeTrack formats the item's title, artist, album, year and
							// remote uri; the app-name message is used when that comes back empty.
							String message = describeTrack(trackItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// Download then play. The play request is wrapped in a PendingIntent carrying the
			// track index, player type 3, playlist id, manager prefix, optional title and a second
			// PendingIntent that reloads the saved playlist. The cache service fires it when the
			// download ends. Separate RequestCodes.next() values keep these PendingIntents apart
			// from earlier ones of the same intent.
			case 11: {
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						final int requestCode = RequestCodes.next();
						final String title = trackItem.title;
						final Intent playIntent = new Intent("com.mivorio.dev665279.app677809.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_MANAGER_PREFIX",
								Radio190693_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TITLE", title);
						}
						final Intent loadIntent = Radio190693_PlaylistManager.createLoadIntent(this,
								"Radio190693_playlist.json");
						playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes to it as a started-service intent.
							if (audioCacheService != null) {
								audioCacheService.downloadAndAutoplay(trackItem.uri, false, true, playPendingIntent);
							}
							else {
								final Intent downloadIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Download without playing, again directly when bound or through a DOWNLOAD intent
			// when not.
			case 12: {
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							final Intent downloadIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else {
							audioCacheService.download(trackItem.uri);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound service; with no binding this does nothing.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					final AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			}
			case 14:
			// Groups 14 and 15 both just play the row.
			case 15: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				// Pause and stop apply only when the row is the current track of the list the
				// service is playing, so pausing another row cannot pause the active track.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// If the track is the current one, the player is released before its cached
					// progress is reset. The cache entry itself is reset only when the cache
					// service is bound.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Removal goes through the bound service or, when unbound, a DELETE intent carrying
			// the uri.
			case 19: {
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						if (audioCacheService == null) {
							final Intent deleteIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", trackItem.uri);
							startService(deleteIntent);
						}
						else {
							audioCacheService.removeFromCache(trackItem.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Every group handled above reports the event as consumed, even when its guards did
		// nothing.
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@SuppressWarnings({"deprecation", "ConstantConditions"})
	private boolean canWriteSettings() {
		// Before Android 6.0 the write-settings right is granted at install, so no runtime check
		// is possible or needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	@SuppressWarnings("deprecation")
	private boolean hasCellularRadio() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE rules it out.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument; the cancel
		// listener covers back presses and outside taps.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void requestWriteSettingsPermission(final int contextId, final int index) {
		// The pair is stored before the settings screen opens because the result comes back later
		// in onActivityResult with only a request code.
		pendingPermissionRequest = contextId;
		pendingPermissionType = index;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens the system screen for this app's own package; the result
								// arrives with code 50.
								intent.setData(Uri.parse("package:com.mivorio.dev665279.app677809"));
								startActivityForResult(intent, CAN_WRITE_SETTINGS_ACTIVITY_RESULT_CODE);
								break;
							}
							// Declining or cancelling clears the pending pair, so a later return
							// from settings cannot replay an abandoned request.
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
							}
							case DialogInterface.BUTTON_NEUTRAL:
							default: {
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
	}

	private void requestStoragePermission(final int contextId, final int index) {
		pendingPermissionRequest = contextId;
		pendingPermissionType = index;

		// Checks WRITE_EXTERNAL_STORAGE. When it is missing, a rationale dialog comes first if the
		// platform asks for one; otherwise the request goes out directly. Either way the answer
		// lands in onRequestPermissionsResult, keyed by the group id.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// The stored group id doubles as the request code,
										// matching the READ_EXTERNAL_STORAGE_* constants.
										ActivityCompat.requestPermissions(Radio190693.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingPermissionRequest = -1;
										pendingPermissionType = -1;
										break;
									}
									case DialogInterface.BUTTON_NEUTRAL:
									default: {
										pendingPermissionRequest = -1;
										pendingPermissionType = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(Radio190693.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, contextId);
			}
		}
		else {
			// Already granted: the group id picks the RingtoneManager type and the sound is set
			// now; ids other than 1 to 3 do nothing, and the pair is cleared either way.
			switch (contextId) {
				case 1:
					setMediaAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setMediaAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setMediaAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * The manager answers by broadcast; PlaylistManagerReceiver handles LOADED, NOT_LOADED and
	 * ERROR.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190693.PlaylistManager.action.LOAD", null, this,
				Radio190693_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190693_playlist.json");
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Broadcasts about any other playlist are ignored, so a different screen's playback
			// never drives these controls.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED".equals(action)) {
				// The state extra must name an AudioService.PlaybackState constant.
				final String stateName = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.STATE");
				intent.getIntExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// A new track resets the seek bar and time and ends any pause blinking before
					// playback starts.
					case Preparing:
						if (audioService != null) {
							showTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						showCurrentTime("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updateControls(true);
						stopBlink();
						break;
					// Paused shows the play button and blinks the elapsed time.
					case Paused:
						updateControls(false);
						startBlink();
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						showCurrentTime("0:00");
						updateControls(false);
						stopBlink();
						// A stopped player blanks the title, except when it already shows the
						// no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							showTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Every state change redraws the rows so the current-track marking follows the
				// service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The extra defaults to 0; the time text updates even when no seek bar has
					// been looked up.
					final int position = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					showCurrentTime(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
					showCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track string; text arriving while
				// stopped is blanked unless the no-track string is showing.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
				}
				showTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev665279.app677809.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.ERROR_MESSAGE");
				// Errors are shown in place of the track title; a missing message is ignored.
				if (message != null) {
					showTrackTitle(message);
				}
			}
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The cache service is reached through the same weak-reference binder as the audio
			// service.
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheBound = true;
			// The shared cache file is made current and this activity's own cache file is merged
			// into it.
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.mergeCache("Radio190693_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			// A pending cache request is dropped when the connection is lost, since the service
			// that would run it is gone.
			pendingAction = null;
		}
	};

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheRequest pendingAction;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// With no service the chain simply ends; updatePlaybackUi starts it again when
			// playback resumes.
			if (audioService == null) {
			}
			else {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					// A position of -1 means the service has none yet; the time shows 0:00 and the
					// SeekBar clamps the -1 to its minimum.
					if (position != -1) {
						seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						showCurrentTime("0:00");
					}
					// The runnable reposts itself every 1000 ms only while the service is playing,
					// so the chain stops on its own after pause or stop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					// Without a seek bar the chain runs on the time view instead.
					int position = audioService.getPosition();
					if (position != -1) {
						showCurrentTime(TimeFormatter.format(position));
					}
					else {
						showCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * View references are found lazily by the show methods and dropped in onStop, so they are
	 * looked up again after a restart.
	 */
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Last text given to showTrackTitle, kept even when no view exists, saved with instance state
	 * and compared against the no-track string.
	 */
	private String statusText;

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int primaryColor) {
		// -1 means no background color was picked, so the controls keep their current background.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(primaryColor);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed on return. An EXPANDED status re-runs the expansion;
		// SAVED reloads the file with a maximum age of 86400000 ms.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			final PlaylistStatus status = Radio190693_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getStreamMode(this);

		// Binding goes through the START action with player type 3; serviceBindPending prevents a
		// second bind until onStop resets both flags.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.mivorio.dev665279.app677809.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when null, and onStop unregisters and nulls it, so
		// pairs of onStart and onStop never leave a receiver registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev665279.app677809.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app677809.Radio190693.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev665279.app677809.Radio190693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev665279.app677809.Radio190693.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev665279.app677809.Radio190693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev665279.app677809.Radio190693.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// This normally changes nothing, since the service reference arrives later in
		// audioConnection, which runs the same update.
		updatePlaybackUi();
	}

	private void updatePlaybackUi() {
		// Nothing is shown unless the service exists and plays this activity's playlist.
		if (audioService == null || !isPlayingPlaylist()) {
		}
		else {
			if (audioService.hasCurrentTrack()) {
				// The title is fetched from the service only when the title view has not been
				// looked up yet; playTrack clears that reference to force a refresh.
				if (trackTitleView == null) {
					showTrackTitle(audioService.getNowPlayingText());
				}
				final int position = audioService.getPosition();
				if (position != -1) {
					showCurrentTime(TimeFormatter.format(position));
				}
				else {
					showCurrentTime("0:00");
				}

				// The progress chain starts only while playing and only when the time view exists
				// to carry the posted runnable.
				if (!audioService.isPlaying() || timeCurrentView == null) {
				}
				else {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				showCurrentTime("0:00");
			}

			updateControls(audioService.isPlaying());
		}
	}

	private boolean isPlayingPlaylist() {
		// All three conditions are needed; the same test gates the service receiver and the pause
		// button.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlink() {
		// Stopping also forces the time visible, so a blink stopped during its hidden half never
		// leaves the time hidden.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saving is skipped while the manager is saving or expanding, since that work ends in its
		// own save.
		if (playlistExpandable && !Radio190693_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding resets both binding flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped view references force fresh lookups after a restart; stopBlink still uses the
		// time view, which is kept.
		trackTitleView = null;
		seekBar = null;
		stopBlink();

		stopRefreshAnimation();
	}

	@SuppressWarnings("unchecked")
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190693.PlaylistManager.action.SAVE", null, this,
				Radio190693_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190693_playlist.json");
		// The static current playlist must be set before the service starts, because the SAVE
		// action reads it from there.
		Radio190693_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved only when present, so onCreate can treat its presence as a
		// fetch in progress.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}

		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog view; otherwise the last stored value is
		// not written.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(STATE_TITLE, trackInfoTitle);
		outState.putString(STATE_ALBUM, trackInfoAlbum);
		outState.putString(STATE_ARTIST, trackInfoArtist);
		outState.putString(STATE_YEAR, trackInfoYear);
		outState.putString(STATE_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);

	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		// Flags the retention before the superclass builds the retained object.
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position is saved on every pause, so it survives even when onStop is skipped.
		saveListPosition();

		retainingInstance = false;
	}

	@SuppressWarnings("unchecked")
	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION means no row is fully visible, as in an empty list, so the top row is
			// stored instead. commit writes synchronously before the activity moves on.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						// Player state and current track are written for other readers;
						// restoreListPosition reads back only the list index.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void restoreListPosition() {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to row 0 when nothing was saved yet.
			int scrollToIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollToIndex);
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		// A shared file, so the shuffle and repeat choices also apply outside this activity.
		return getSharedPreferences("com.mivorio.dev665279.app677809.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.PlaylistMode getPlaylistMode() {
		final SharedPreferences prefs = getAudioPreferences();
		// A stored mode name wins and must name a PlaylistMode constant. Otherwise the mode falls
		// back to the current playlist's, then the service's, then SEQUENTIAL.
		Playlist.PlaylistMode mode = prefs.contains("PLAYLIST_MODE") ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", null)) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			}
			else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	// The stored mode; repeat is off until one is stored.
	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// The metadata task is cancelled and references dropped before the superclass tears down,
		// so late callbacks find nothing to act on.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	private void setupList() {
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter with this activity as row click and context menu
		// listener; later calls only swap in the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio190693));
		}
		else {
			final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Auto-play runs only once both playlist and service exist; otherwise audioConnection does
		// it. It plays when the service is stopped, or paused on another list. Example:
		// AutoPlayTrack 3 with the service stopped plays track 3; with the service paused on this
		// same list nothing plays, but the request is still consumed.
		if (playlist == null || audioService == null) {
		}
		else if (autoPlayTrackIndex >= 0) {
			boolean isPlayingThisList = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped()
					|| (audioService.isPaused() && !isPlayingThisList)) {
				playTrack(autoPlayTrackIndex);
			}

			autoPlayTrackIndex = -1;
			autoPlayPending = false;
		}
		else if (autoPlayPending) {
			boolean isPlayingThisList = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped()
					|| (audioService.isPaused() && !isPlayingThisList)) {
				playTrack(0);
			}

			autoPlayPending = false;
		}
	}

	private void playTrack(final int index) {
		if (playlist != null) {
			// The current index is set even if the service is missing, so the adapter can still
			// mark the chosen row.
			playlist.setCurrentIndex(index);
		}

		final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item == null) {
		}
		else if (audioService == null) {
		}
		else {
			// The service receives this playlist before the PLAY intent, so TRACK_INDEX refers to
			// this list's positions.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", index);
			startService(intent);

			// Forces showTrackTitle to look up the title view again on the next update.
			trackTitleView = null;

			// If the service was unbound, the same PLAY intent doubles as the bind intent, and
			// audioConnection updates the UI once connected.
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	@Override
	public void onClick(final View v) {
		if (v == null) {
			return;
		}

		final int id = v.getId();
		if (id == R.id.play) {
			if (audioService == null) {
			}
			else {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current track, or index 0 when there is no playlist.
				intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService == null) {
			}
			else {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService == null) {
			}
			else {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// Previous and next go to the service only while it plays this list; otherwise the
			// local list's index moves and the rows redraw without starting playback.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.next(Playlist.TrackAdvance.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes and persists the choice.
			if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
			// with a toast naming the new mode.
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

	private void updateControls(boolean playing) {
		// Pause is shown only when playing this activity's list; in every other case the play
		// button is shown.
		final boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startRefreshAnimation() {
		// Without a menu item the request is remembered, and onCreateOptionsMenu starts it once
		// the item exists.
		if (refreshItem != null) {
			RefreshIndicator.start(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			RefreshIndicator.stop(refreshItem);
		}
		// Clearing the flag also cancels a start still waiting for the menu.
		startProgressWhenReady = false;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}

			case R.id.refresh: {
				// The position is saved before expanding, so the rebuilt list can scroll back to
				// it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The shuffle items leave handled false, so after changing the mode they are also
			// passed to the superclass.
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist == null) {
				}
				else {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist == null) {
				}
				else {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist == null) {
				}
				else {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.share: {
				String message = "";
				// With a current track, the message is the service's now-playing text plus the uri
				// of a remote item; otherwise it describes the playlist's current item; failing
				// both, it names the app.
				if (audioService != null && audioService.hasCurrentTrack()) {
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}

					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				}
				else if (playlist == null || playlist.getCurrentIndex() == -1) {
				}
				else {
					final AudioItem currentItem = playlist.getCurrentItem();
					message = describeTrack(currentItem);
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getName(this, themeId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			}
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	private void setShuffleMode(final Playlist.PlaylistMode mode, final String toastMessage) {
		if (playlist != null) {
			// Both the local and the service playlists are updated, since they may be different
			// instances, and the mode is committed to shared preferences.
			playlist.shuffleMode = mode;
		}
		final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showToast(final String text) {
		// Null or empty text shows nothing.
		if (text == null || text.length() <= 0) {
		}
		else {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
		if (audioService != null) {
			// The service gets the mode through its setter, the local list through its field; both
			// are committed to shared preferences.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuShown) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when a refresh action is needed; keeping it sets
		// refreshItem, which starts any deferred animation at once.
		if (!needRefreshAction) {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		else {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}

		// The superclass finishes the menu using the inflater already applied here.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	private String getSoundTypeName(final int type) {
		final String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types have names; any other type throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// On return from the settings screen the storage step resumes if the right was granted and
		// a request is still pending; otherwise the request is dropped.
		if (requestCode == CAN_WRITE_SETTINGS_ACTIVITY_RESULT_CODE) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
					requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// The request code is the context menu group id, and pendingPermissionType holds the track
		// position, not a sound type.
		switch (requestCode) {
			case READ_EXTERNAL_STORAGE_FOR_RINGTONE_REQUEST: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case READ_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND_REQUEST: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case READ_EXTERNAL_STORAGE_FOR_ALARM_SOUND_REQUEST: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending pair is cleared for every request code, granted or not.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	private void setMediaAsSound(final int position, final int type) {
		// Checks run in order: mounted external storage, a playlist, a valid position, not a live
		// stream, and a phone radio for ringtones. Each failure shows its own toast.
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName
					(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem trackItem = null;
			if (playlist.isValidIndex(position)) {
				trackItem = playlist.getItem(position);
			}
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type))
							, Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// SetRingtoneService receives the item, the playlist folder and the sound type;
				// SetRingtoneReceiver listens for its results.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_ITEM", trackItem);
				intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_ID_TRACK_INFO: {
				// Fills the info dialog. Each section with an empty or missing value hides its
				// heading, divider and text; a present value shows all three.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
							titleText.setText(getString(R.string.track_has_no_title));
						}
						else {
							titleText.setText(trackInfoTitle);
						}
					}

					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the dialog lays out its
							// content; it is applied only when a description is shown.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			}

			case DIALOG_ID_GETTING_TRACK_INFO: {
				final AudioItem item = pendingTrackInfoItem;
				// No pending item means nothing can be fetched, so an error task closes the
				// progress dialog and shows a toast.
				if (item == null) {
					if (handler != null) {
						handler.post(new TrackInfoErrorTask(this));
					}
				}
				else {
					// A live stream is downloaded for stream data unless its uri equals
					// lastBadHtml, in which case the dialog opens with an empty result.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingTrackInfoItem = item;
							final Downloader.DownloadListener callback = new TrackResultListener(this, item);
							Downloader task = new Downloader(callback);
							trackInfoTask = task;
							task.execute(item.uri);
						}
						else {
							showTrackInfo(item, DownloadResult.empty());
						}
					}
					else {
						pendingTrackInfoItem = item;

						TrackInfoCallback callback = new TrackInfoCallback(this, item);

						// Asset files are opened under the playlist folder when one is set. If the
						// file cannot be opened, the dialog opens showing only the item's title.
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(callback);
							trackInfoTask = task;
							try {
								AssetFileDescriptor fd;
								if (playlist == null || playlist.folder == null || "".equals(playlist.folder)) {
									fd = getAssets().openFd(item.uri);
								}
								else {
									fd = getAssets().openFd(playlist.folder + "/" + item.uri);
								}
								task.execute(fd);
							}
							catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new ShowTrackDialogTask(Radio190693.this, item));
								}
							}
						}
						else {
							// Any other item has its metadata read from its uri on a background
							// task.
							UrlMetadataTask task = new UrlMetadataTask(callback);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Holds the activity weakly so a slow metadata task neither keeps a destroyed activity alive
	 * nor touches a finishing one.
	 */
	static class TrackInfoCallback implements TrackInfoListener {
		private final WeakReference<Radio190693> owner;
		private final AudioItem item;

		TrackInfoCallback(Radio190693 owner, AudioItem item) {
			this.owner = new WeakReference<>(owner);
			this.item = item;
		}

		@Override
		public void onTrackInfo(final TrackInfo trackInfo) {
			Radio190693 owner = this.owner.get();
			if (owner != null && !owner.isFinishing()) {
				owner.trackInfoTask = null;
				owner.pendingTrackInfoItem = null;
				if (trackInfo != null) {
					if (owner.handler != null) {
						// Downloadable items keep their own playlist title; others take the title
						// found in the metadata.
						final String title = item.isDownloadable() ? item.title : trackInfo.title;
						owner.handler.post(new ShowTrackDialogTask(owner, title, trackInfo));
					}
				}
				else {
					// Missing metadata still opens the dialog, showing just the item's title.
					if (owner.handler != null) {
						owner.handler.post(new ShowTrackDialogTask(owner, item));
					}
				}
			}

		}
	}

	/**
	 * Passes a live stream's download result to showTrackInfo unless the activity is gone or
	 * finishing.
	 */
	static class TrackResultListener implements Downloader.DownloadListener {
		private final WeakReference<Radio190693> owner;
		private final AudioItem item;

		TrackResultListener(Radio190693 owner, AudioItem item) {
			this.owner = new WeakReference<>(owner);
			this.item = item;
		}

		@Override
		public void onResult(final DownloadResult result) {
			Radio190693 owner = this.owner.get();
			if (owner != null && !owner.isFinishing()) {
				owner.showTrackInfo(item, result);
			}

		}
	}

	private boolean isNewHtml(final String html) {
		// False for a null uri or one equal to lastBadHtml, true otherwise.
		return html == null || html.equals(lastBadHtml) ? false : true;
	}

	private void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// The task and pending item are cleared at once, before the dialog work is posted to the
		// main thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

					String status;
					// A null result or the empty() instance shows just the item title and no
					// stream status.
					if (result == null || result == DownloadResult.empty()) {
						trackInfoTitle = item.title;
						status = "";
					}
					else {
						final String separator = System.getProperty("line.separator");
						// A song title is appended after a blank line. Example: item "Station"
						// with song "Tune" gives "Station", an empty line, then "Tune".
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + result.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// The status lines show online or offline from a non-zero status, then
						// current and unique listeners, peak, maximum and bitrate, each on its own
						// line.
						status = getString(result.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)
							+ separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
							+ separator + getString(R.string.metadata_peak_listeners, result.peakListeners)
							+ separator + getString(R.string.metadata_max_listeners, result.maxListeners)
							+ separator + getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoShoutcast = status;

					// Streams carry no artist, album or year, so those sections are hidden by
					// onPrepareDialog.
					trackInfoArtist = "";

					trackInfoAlbum = "";

					trackInfoYear = "";

					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	private void showTrackTitle(final String title) {
		// statusText is recorded even when the view is missing, so saved state and the Stopped
		// check still see the latest title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void showCurrentTime(final String timeFormatted) {
		// The time view is looked up once and cached; the blinker and progress chain rely on the
		// same reference.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeFormatted);
		}
	}

	static class ShowTrackDialogTask implements Runnable {
		private final WeakReference<Radio190693> owner;
		private final String title;
		private final TrackInfo trackInfo;

		ShowTrackDialogTask(Radio190693 owner, String title, TrackInfo trackInfo) {
			this.owner = new WeakReference<>(owner);
			this.title = title;
			this.trackInfo = trackInfo;
		}

		/**
		 * This constructor means no metadata was found: the dialog shows the item title and hides
		 * every other section.
		 */
		ShowTrackDialogTask(Radio190693 owner, AudioItem item) {
			this.owner = new WeakReference<>(owner);
			title = item.title;
			trackInfo = null;
		}

		@Override
		public void run() {
			final Radio190693 owner = this.owner.get();
			if (owner == null) {
				return;
			}

			owner.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

			if (trackInfo == null) {
				owner.trackInfoTitle = title;
				owner.trackInfoAlbum = "";
				owner.trackInfoArtist = "";
				owner.trackInfoYear = "";
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = "";
			}
			else {
				String title = this.title;
				// The title falls back from the given title to the metadata title to the no-title
				// string.
				if (title == null || title.length() <= 0) {
					title = trackInfo.title;
				}
				if (title == null || title.length() <= 0) {
					owner.trackInfoTitle = owner.getString(R.string.track_has_no_title);
				}
				else {
					owner.trackInfoTitle = title;
				}
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = "";
			}

			// The flag is set before showDialog so onPrepareDialog fills the view.
			owner.showingTrackInfo = true;
			owner.showDialog(DIALOG_ID_TRACK_INFO);
		}
	}

	static class TrackInfoErrorTask implements Runnable {
		private final WeakReference<Radio190693> owner;

		TrackInfoErrorTask(final Radio190693 owner) {
			this.owner = new WeakReference<>(owner);
		}

		@Override
		public void run() {
			final Radio190693 owner = this.owner.get();
			if (owner == null) {
				return;
			}

			owner.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

			// The progress dialog is removed first so the toast is not shown behind it.
			Toast.makeText(owner, R.string.error_no_info, Toast.LENGTH_LONG).show();
		}
	}

	private String describeTrack(final AudioItem item) {
		String message = "";
		// Without a title the message is the uri, or empty when there is none.
		if (item == null || item.title == null || item.title.length() <= 0) {
			if (item != null && item.uri != null && item.uri.length() > 0) {
				message = item.uri;
			}
		}
		else {
			final String trackTitle = item.title;

			final String trackArtist = item.artist;
			final String trackAlbum = item.album;
			final String trackYear = item.year;

			boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
			boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
			boolean hasYear = trackYear != null && trackYear.length() > 0;

			message = trackTitle;

			// Present parts are joined in order inside one bracket. Example: title "Song", artist
			// "A", no album, year "1999" gives "Song (A, 1999)"; only an album gives "Song
			// (Album)".
			if (hasArtist || hasAlbum || hasYear) {
				String tail = " (";
				if (hasArtist) {
					tail += trackArtist;
					if (hasAlbum) {
						tail += ", " + trackAlbum;
					}
					if (hasYear) {
						tail += ", " + trackYear;
					}
				}
				else {
					if (hasAlbum) {
						tail += trackAlbum;
						if (hasYear) {
							tail += ", " + trackYear;
						}
					}
					else {
						if (hasYear) {
							tail += trackYear;
						}
					}
				}
				tail += ")";
				message += tail;
			}

			// Remote items also get their uri appended after a space.
			if (item.isRemote()) {
				if (message.length() > 0) {
					message += " ";
				}
				message += item.uri;
			}
		}
		// The result is always wrapped in the listening_to format string.
		return getString(R.string.listening_to, message);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_ID_TRACK_INFO:
				// The inflated view is kept in trackInfoView because onPrepareDialog and
				// onSaveInstanceState both read it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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

			case DIALOG_ID_GETTING_TRACK_INFO:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch and clears the pending
				// item, so no result dialog opens afterwards.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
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

	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190693.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio190693_PlaylistManager.class);
		// The manager is seeded with a playlist built from the same folder, id and modes used in
		// onCreate, then gets the four resource array ids, the file name and a request to save
		// once expanded.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio190693/radio_playlist_20";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio190693_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio190693_track_files);
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio190693_track_titles);
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio190693_track_descriptions);
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio190693_track_types);
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190693_playlist.json");
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Started after the request so the spinner reflects work actually under way.
		startRefreshAnimation();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void applyThemeColor(final int color) {
		// -1 means no color was chosen, so a contrast color is derived from the toolbar theme's
		// background; if the theme attribute is missing, the previous choice stays.
		if (color != -1) {
			toolbarColorChosen = color;
		}
		else {
			final int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				final int background = ThemeUtils.getBackgroundColor(this, themeResId);
				toolbarColorChosen = ThemeUtils.getContrastColor(background);
			}
		}

		// The tint starts as the chosen color and becomes an accent derived from the theme
		// background; the control icons and texts below use the chosen color.
		toolbarTint = toolbarColorChosen;
		final int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			final int background = ThemeUtils.getBackgroundColor(this, themeResId);
			toolbarTint = ThemeUtils.getAccentColor(background, toolbarColorChosen);
		}

		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarColorChosen, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarColorChosen, PorterDuff.Mode.SRC_IN);
		}

		final TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(toolbarColorChosen);
		}

		final TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(toolbarColorChosen);
		}

		final ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(toolbarColorChosen, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private boolean cachedFileExists(final String fileName) {
		// False without a bound cache service or a file name; otherwise true when the service's
		// path for the name exists on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Reconciles cache entries with the files on disk and the service's playback state, off the
	 * main thread, returning whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

		@Override
		protected Boolean doInBackground(final Object[] params) {
			boolean updated = false;

			// Works only with both a playlist and a bound cache service, and stops early when
			// cancelled.
			if (playlist != null && audioCacheService != null) {
				final boolean isCacheEnabled = CacheSettings.isCacheEnabled();
				final boolean isAutoDownload = CacheSettings.isDownloadAllowed();

				if (audioService != null) {
					final boolean curListIsBeingPlayed = playlist.isSameAs(audioService.getPlaylist());
					// When another list is playing, the empty item stands in, so no row counts as
					// current.
					final AudioItem currentItem = curListIsBeingPlayed ? audioService.getCurrentItem() : AudioItem.empty();

					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						final String uri = item.uri;
						final boolean isCurrentItem = item.isSameAs(currentItem);
						// A cached entry whose file is missing, or whose cache is disabled, loses
						// its cached mark. A DOWNLOADED entry becomes cached when its file exists,
						// or returns to NONE. Example: DOWNLOADED with the file present becomes
						// cached, and the adapter redraws.
						if (audioCacheService.isInCache(uri)) {
							final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								if (!(isCacheEnabled && cachedFileExists(cacheItem.fileName))) {
									audioCacheService.setCached(uri, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (isCacheEnabled && cachedFileExists(cacheItem.fileName)) {
									audioCacheService.setCached(uri, true);
								}
								else {
									audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}

							final CacheItem.CacheState state = cacheItem.state;
							// Queued entries are downloaded when auto-download is allowed, except
							// live streams and items that cannot be downloaded; stale PLAYING or
							// STREAMING marks on non-current rows become STOPPED.
							if (isAutoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									audioCacheService.download(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!curListIsBeingPlayed || !isCurrentItem)) {
								audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}

						// The current row's state follows the service: STREAMING or PLAYING while
						// playing, PAUSED when paused; a stopped service leaves it untouched.
						if (curListIsBeingPlayed && isCurrentItem) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
								}
								else {
									audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
							}
							else if (audioService.isPaused()) {
								audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
							}
							else {
								continue;
							}
							updated = true;
						}
					}
				}
				else {
					// Without a service only the cached marks are reconciled, by the same rules as
					// above.
					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						final String uri = item.uri;
						if (audioCacheService.isInCache(uri)) {
							final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								if (isCacheEnabled && cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								audioCacheService.setCached(uri, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (isCacheEnabled && cachedFileExists(cacheItem.fileName)) {
									audioCacheService.setCached(uri, true);
								}
								else {
									audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							updated = true;
						}
					}
				}
			}
			return updated;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Boolean updated) {
			// Rows redraw only when something changed and the task was not cancelled.
			if (!isCancelled() && updated && recyclerView != null) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
