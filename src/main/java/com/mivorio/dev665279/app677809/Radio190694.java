/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while AudioCacheService handles downloads, cached files and per-track progress. The playlist is
 * either built straight from resource arrays or, when expandable, loaded, expanded and saved as a
 * JSON file by Radio190694_PlaylistManager. That manager hands results back through a static slot
 * and local broadcasts, and PlaylistManagerReceiver swaps the shown list and pushes it into the
 * service. Transport actions go out as startService intents whose actions come from the bound
 * service. The title, elapsed time, play/pause buttons and paused blinking follow
 * AudioServiceReceiver broadcasts and syncPlaybackState. onStart binds the service and registers
 * the receivers; onStop saves the playlist, unbinds and unregisters them.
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
 * Serves as click listener for the transport buttons and as the row-click and context-menu
 * listener of the AudioListAdapter that refreshList creates with this activity.
 */
public class Radio190694 extends MivorioActivity implements View.OnClickListener,AudioListAdapter.OnItemClickListener,AudioListAdapter.OnItemContextMenuListener
{
	private static boolean useMaterialStyle = true;

	/**
	 * Shared by all instances; isParentReachable asks it about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate replaces it with AppInfo.getDefaultSourceId; it names the app in
	 * fallback share text.
	 */
	int sourceId = -1;
	int trackInfoScrollY;  // used to restore scroll position of the track info dialog
	/**
	 * The title, album, artist, year, stream-statistics and description texts of track-info dialog
	 * 2. showTrackInfo fills them, onPrepareDialog shows each non-empty one, and they go through
	 * the instance-state bundle so the open dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Sound type passed to SetRingtoneService: ringtone
	 */
	private static final int R_RINGTONE = 1;

	/**
	 * Sound type passed to SetRingtoneService: notification sound
	 */
	private static final int R_NOTIFICATION = 2;

	/**
	 * Sound type passed to SetRingtoneService: alarm sound
	 */
	private static final int R_ALARM = 4;

	/**
	 * The menu group (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission or the
	 * settings screen. -1 means nothing is pending, and onActivityResult resumes only when both
	 * are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Request code of the system write-settings screen; it differs from 1 to 3, which are reused
	 * as runtime-permission request codes.
	 */
	private static final int REQUEST_SYSTEM_SETTINGS = 50;
	/**
	 * The last text given to setTrackTitle, even when no title view exists. It is saved and
	 * restored so the title survives recreation, and it is compared with the no_track string
	 * before the title is cleared.
	 */
	private String statusText;

	/**
	 * Yields "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private StreamMode streamMode = StreamMode.STREAM;
	// Settings variables
	private boolean ringtoneAllowed = false;
	/**
	 * ringtoneAllowed, this flag and alarmAllowed start false and shareAllowed starts true.
	 * onCreateItemContextMenu adds an entry only for a set flag, and onContextItemSelected checks
	 * the flag again before acting.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When true, onCreateOptionsMenu pins the share action to the toolbar; when false it removes
	 * the item.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * True when the playlist is managed by the playlist manager service; it decides whether onStop
	 * saves the list and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate only on a fresh launch not coming from a notification. Whichever of
	 * refreshList or onServiceConnected first sees both a playlist and a service consumes it,
	 * playing track 0.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Track from the "AutoPlayTrack" extra on a fresh launch. When it is at least 0 it wins over
	 * autoPlayPending, and it is reset to -1 once consumed.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * isNewBadHtml compares against it so a stream whose fetch failed is not fetched again; it is
	 * saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;   // last stream whose metadata request failed
	/**
	 * Cancelled and cleared in onStop.
	 */
	private Radio190694.CacheSyncTask cacheTask;

	// Toolbar
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item exists; onCreateOptionsMenu
	 * honours it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept; onCreate sets it for expandable playlists.
	 */
	private boolean needRefreshAction;

	// Playlist
	private Playlist playlist;
	/**
	 * Set in onCreate; the layout manager gives the first visible row for saveListState and
	 * scrolls back in restoreListScroll.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Main layout
	private ImageButton playButton;
	/**
	 * Play and pause occupy the same place; updatePlayPauseButtons shows exactly one of them.
	 */
	private ImageButton pauseButton;
	/**
	 * Flipped on each blinker tick to alternate the elapsed-time view.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the main looper; metadata
	 * callbacks use it to change dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick shows or hides the elapsed time, so it blinks while playback is paused.
	 * stopBlinking stops the ticks and forces the view visible again.
	 */
	private final Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView!=null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Service connection
	private boolean serviceBound = false;
	/**
	 * Set when a bind starts so onStart and playTrack do not bind twice before the connection
	 * arrives; onStop clears it after unbinding.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Taken from the LocalBinder on connect and dropped in onDestroy; every use checks it for
	 * null.
	 */
	private AudioService audioService;
	private ImageButton stopButton;
	private final ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name,IBinder binder) {
			// The binder holds a reference whose get() may yield null, which is why later steps
			// test audioService again.
			audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
			serviceBound = true;

			// Runs first so the title, time and buttons show the service's state before any
			// playlist is exchanged.
			syncPlaybackState();

			if (audioService!=null&&isPlayingThisPlaylist()&&audioService.getState()==AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist!=null&&audioService!=null) {
				Playlist p = audioService.getPlaylist();
				// When the service already has a non-empty playlist, it is adopted only if it is
				// the same one shown here. When it has none or an empty one, the shown playlist is
				// handed over without starting playback.
				if (p!=null&&p.size()!=0) {
					// Take over the service's playlist when it is the same one
					// we are displaying, without auto-starting playback.
					if (playlist.isSameAs(p)) {
						// Adopting the service's object makes the list, current index and player
						// state one shared instance with what is playing.
						playlist = p;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter!=null) {
							adapter.setPlaylist(p);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// The requested track starts only when the service is stopped, or paused on
				// another playlist, so a session already playing is not interrupted. Both autoplay
				// flags are cleared either way, and the return keeps autoPlayPending from also
				// firing.
				if (autoPlayTrackIndex>=0) {
					if (audioService.isStopped()||audioService.isPaused()&&!playlist.isSameAs(audioService.getPlaylist())) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					if (audioService.isStopped()||audioService.isPaused()&&!playlist.isSameAs(audioService.getPlaylist())) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheRequest cacheHelper;
	/**
	 * May be null. Each caller then falls back to a startService intent to AudioCacheService
	 * carrying the same request as extras.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private final ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name,IBinder binder) {
			cacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
			cacheBound = true;
			// Tell the cache service what its cache file names are
			cacheService.setCurrentCache("audio_cache.dat");
			// Folds this activity's own cache file into the shared one named just above.
			cacheService.mergeCache("Radio190694_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	// Broadcast receivers
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created and registered in onStart, unregistered and nulled in onStop; the null checks keep a
	 * receiver from being registered twice.
	 */
	private Radio190694.AudioServiceReceiver audioServiceReceiver;
	private Radio190694.SetRingtoneReceiver setRingtoneReceiver;
	private Radio190694.PlaylistManagerReceiver playlistManagerReceiver;

	// Track screen rotation
	private int rotation = -1;

	/**
	 * Maps each control's view id to an action; ids it does not know are ignored.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) return;
		int id = v.getId();
		if (id == R.id.play) {
			// Hands the shown playlist to the service and sends the play action with the current
			// index, or 0 without a playlist. Nothing happens until the service is bound.
			if (audioService!=null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent startIntent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
				startIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX",playlist!=null?playlist.getCurrentIndex():0);
				startIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE",3);
				startService(startIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService!=null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService!=null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev) {
			// While the service plays this playlist the service moves back. Otherwise only the
			// local cursor moves and the rows are redrawn, without starting playback.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(),null,this,audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist!=null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter!=null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(),null,this,audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist!=null) {
				// Same rule as previous; MANUAL marks the step as user-made.
				playlist.next(Playlist.TrackAdvance.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter!=null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Reads the stored mode, so any mode other than SEQUENTIAL switches back to
			// SEQUENTIAL.
			Playlist.PlaylistMode mode = getPlayMode();
			if (mode==Playlist.PlaylistMode.SEQUENTIAL) {
				setPlayMode(Playlist.PlaylistMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlayMode(Playlist.PlaylistMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, storing each step and toasting
			// its message.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions such as RecyclerView.NO_POSITION are dropped.
		if (position<0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id of each entry encodes the action and the item id carries the row position,
	 * which onContextItemSelected reads back. Track info needs an item, and ringtone also needs a
	 * phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu,int position)
	{
		if (playlist==null||!playlist.isValidIndex(position)) return;
		AudioItem ao = playlist.getItem(position);
		if (ao!=null) {
			menu.setHeaderTitle(ao.title);
			menu.add(6,position,Menu.NONE,R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed&&hasCellularPhone()) {
			menu.add(1,position,Menu.NONE,R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2,position,Menu.NONE,R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3,position,Menu.NONE,R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4,position,Menu.NONE,R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int menuItemIndex = item.getItemId();
		// An item id of -1 carries no row and goes straight to super.
		if (menuItemIndex!=-1) {
			switch (item.getGroupId()) {
				case 1:  // set ringtone
					// Ringtone, notification and alarm share one path: with write-settings access
					// the storage-permission step runs now; otherwise a dialog leads to the system
					// screen and onActivityResult resumes with the pending code and row.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(1,menuItemIndex);
						}
						else {
							requestWriteSettingsThen(1,menuItemIndex);
						}
					}
					break;
				case 2:  // set notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(2,menuItemIndex);
						}
						else {
							requestWriteSettingsThen(2,menuItemIndex);
						}
					}
					break;
				case 3:  // set alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(3,menuItemIndex);
						}
						else {
							requestWriteSettingsThen(3,menuItemIndex);
						}
					}
					break;
				case 4: {
					if (shareAllowed) {
						Intent sendIntent = null;
						String text;
						if (playlist!=null) {
							AudioItem ao = playlist.getItem(menuItemIndex);
							if (ao!=null) {
								text = buildListeningText(ao);
								if (text.length()==0) {
									// Fallback text naming the app when the built text is empty.
									text = getString(R.string.listening_to,AppInfo.getName(this,sourceId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT,text);
							}
							else {
								Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
						}
						if (sendIntent!=null) {
							startActivity(sendIntent);
						}
					}
					break;
				}

				// Stores the item and shows progress dialog 3; its onPrepareDialog starts the
				// fetch from pendingTrackItem.
				case 6: {  // track info
					if (playlist!=null) {
						AudioItem ao = playlist.getItem(menuItemIndex);
						if (ao!=null) {
							pendingTrackItem = ao;
							// Show the progress dialog
							showDialog(3);
						}
					}
					break;
				}

				// Only downloadable items that are not live streams qualify. The play intent is
				// wrapped in a PendingIntent for the cache service to fire after the download. It
				// carries the playlist id, the manager's action prefix and a second PendingIntent
				// to reload the playlist file, each created with a distinct RequestCodes.next()
				// value.
				case 11: {  // download and play
					if (playlist!=null) {
						AudioItem ao = playlist.getItem(menuItemIndex);
						if (ao!=null&&ao.isDownloadable()&&!ao.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							Playlist p = playlist;
							String title = ao.title;
							Intent startIntent = new Intent("com.mivorio.dev665279.app677809.audio.action.PLAY",null,this,AudioService.class);
							startIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX",menuItemIndex);
							startIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE",3);
							if (p!=null) startIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_ID",p.id);
							startIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_MANAGER_PREFIX",Radio190694_PlaylistManager.getActionPrefix());
							if (title!=null&&!title.isEmpty()) startIntent.putExtra("com.mivorio.dev665279.app677809.extra.TITLE",title);
							// Lets the service reload the playlist when needed
							Intent loadIntent = Radio190694_PlaylistManager.createLoadIntent(this,"Radio190694_playlist.json");
							startIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_LOAD_INTENT",PendingIntent.getService(this,RequestCodes.next(),loadIntent,0));
							PendingIntent pendingIntent = PendingIntent.getService(this,requestCode,startIntent,0);

							if (pendingIntent!=null) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent starts AudioCacheService with autoplay on and the same
								// PendingIntent.
								if (cacheService!=null) {
									cacheService.downloadAndAutoplay(ao.uri,false,true,pendingIntent);
								}
								else {
									Intent downloadIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI",ao.uri);
									downloadIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY",true);
									downloadIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT",pendingIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				// Same eligibility as download-and-play, but with autoplay off and no play intent.
				case 12: {  // download
					if (playlist!=null) {
						AudioItem ao = playlist.getItem(menuItemIndex);
						if (ao!=null&&ao.isDownloadable()&&!ao.type.isLiveStream()) {
							if (cacheService!=null) {
								cacheService.download(ao.uri);
							}
							else {
								Intent i = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
								i.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI",ao.uri);
								i.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY",false);
								startService(i);
							}
						}
					}
					break;
				}

				case 13: {  // cancel the download
					// Needs a bound cache service; unlike download there is no intent fallback.
					if (playlist!=null&&cacheService!=null) {
						AudioItem ao = playlist.getItem(menuItemIndex);
						if (ao!=null) {
							cacheService.cancelDownload(ao.uri);
						}
					}
					break;
				}

				// Both ids just play the row.
				case 14:
				case 15:
					playTrack(menuItemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16: {  // pause
					// Acts only when the service holds this playlist and the row is its current
					// track; on any other row it does nothing.
					if (audioService!=null&&playlist!=null) {
						final Playlist p = audioService.getPlaylist();
						boolean pl = playlist.isSameAs(p);
						boolean i = pl&&playlist.isCurrentIndex(menuItemIndex);
						if (pl&&i) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				}

				case 17: {  // stop
					if (audioService!=null&&playlist!=null) {
						final Playlist p = audioService.getPlaylist();
						boolean pl = playlist.isSameAs(p);
						boolean i = pl&&playlist.isCurrentIndex(menuItemIndex);
						if (pl&&i) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				}

				case 18: {
					if (audioService!=null&&playlist!=null) {
						final Playlist p = audioService.getPlaylist();
						boolean pl = playlist.isSameAs(p);
						boolean i = pl&&playlist.isCurrentIndex(menuItemIndex);
						boolean needsRedraw = false;
						// For the current track, the player is reset before its cached progress is
						// reset. For other rows, only the progress is reset.
						if (pl&&i) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();

							if (cacheService!=null) {
								cacheService.setProgress(playlist.getUri(menuItemIndex),0);
							}
							needsRedraw = true;
						}
						else if (cacheService!=null) {
							cacheService.setProgress(playlist.getUri(menuItemIndex),0);
							needsRedraw = true;
						}
						// Rows are redrawn only when a progress value was actually reset.
						if (needsRedraw) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter!=null) adapter.notifyDataSetChanged();
						}
					}
					break;
				}

				// Falls back to a DELETE intent when the cache service is not bound.
				case 19: {  // remove from cache
					if (playlist!=null) {
						AudioItem o = playlist.getItem(menuItemIndex);
						if (o!=null) {
							if (cacheService!=null) {
								cacheService.removeFromCache(o.uri);
							}
							else {
								Intent i = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
								i.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI",o.uri);
								startService(i);
							}
						}
					}
					break;
				}
				default:
					// Groups not handled here go to super. A handled group returns true even when
					// its checks made it do nothing.
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Runs when a metadata fetch ends. It clears the fetch state, then posts the dialog swap to
	 * the main-looper handler, so removeDialog and showDialog run on the main thread whichever
	 * thread delivered the result.
	 */
	private void showTrackInfo(final AudioItem item,final DownloadResult result)
	{
		metadataTask = null;
		pendingTrackItem = null;
		if (handler!=null) {
			handler.post(new Runnable()
			{
				@Override
				public final void run() {
					removeDialog(3);

					// A result counts only when it is non-null and not the shared empty instance,
					// compared by identity. Example: item "Jazz FM" with song title "Tune" gives
					// "Jazz FM", two line breaks, then "Tune".
					if (result!=null&&result!=DownloadResult.empty()) {
						String crlf = System.getProperty("line.separator");
						trackInfoTitle = result.getSongTitle().length()>0?item.title+crlf+crlf+result.getSongTitle():item.title;
						// A non-zero status selects the online label; the four following lines
						// fill in the listener counts and bitrate.
						StringBuilder sb = new StringBuilder().
							append(getString(result.status!=0?R.string.metadata_status_online:R.string.metadata_status_offline)).append(crlf).
							append(getString(R.string.metadata_current_listeners,result.currentListeners,result.uniqueListeners)).append(crlf).
							append(getString(R.string.metadata_peak_listeners,result.peakListeners)).append(crlf).
							append(getString(R.string.metadata_max_listeners,result.maxListeners)).append(crlf).
							append(getString(R.string.metadata_bitrate,result.bitrate));
						trackInfoShoutcast = sb.toString();
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared, so this dialog shows only the title,
					// stream statistics and the item description.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// The dialog opens at its top; a restored scroll offset applies only to a
					// recreated dialog.
					trackInfoScrollY = 0;  // start showing at top
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}
	/**
	 * The running metadata fetch. Cancelling the progress dialog or onDestroy cancels it, and
	 * showTrackInfo nulls it once a result arrives.
	 */
	TrackInfoTask metadataTask;
	/**
	 * The item whose info is being fetched; it is saved in instance state so the fetch restarts
	 * after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Inflated in onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * True while dialog 2 is open; its OK button and cancel clear it.
	 */
	boolean showingTrackInfo;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu,menu);

		// When sharing is enabled the share item stays on the toolbar as an icon.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem!=null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem!=null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed. It is stored so the spinner can run on it,
		// and a spinner requested before the menu existed starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshSpinner();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater,menu,false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor,int accentColor)
	{
		// A background of -1 keeps the current controls colour.
		if (backgroundColor!=-1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls!=null) musicControls.setBackgroundColor(controlsBackgroundColor);
		}
		applyThemeColor(accentColor);
	}

	/**
	 * Takes -1 to mean the contrast colour of the toolbar theme's background. When that theme does
	 * not resolve, iconColor keeps its previous value. The toolbar background then becomes the
	 * theme-derived accent, or stays equal to iconColor.
	 */
	private void applyThemeColor(int accentColorValue)
	{
		// -1 means: take the color from the toolbar theme
		int accentColor;
		if (accentColorValue==-1) {
			int textThemeId = ThemeUtils.resolveAttribute(this,R.attr.toolbar_theme);
			if (textThemeId!=0) {
				accentColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this,textThemeId));
				iconColor = accentColor;
			}
		}
		else {
			iconColor = accentColorValue;
		}
		toolbarBackgroundColor = iconColor;

		int themeId = ThemeUtils.resolveAttribute(this,R.attr.toolbar_theme);
		if (themeId!=0) {
			toolbarBackgroundColor = ThemeUtils.getAccentColor(ThemeUtils.getBackgroundColor(this,themeId),iconColor);
		}

		// Tints the transport icons and colours the title and time text with iconColor.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView!=null) playView.setColorFilter(iconColor,PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView!=null) pauseView.setColorFilter(iconColor,PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView!=null) trackTitleView.setTextColor(iconColor);

		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView!=null) timeCurrentView.setTextColor(iconColor);

		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView!=null) stopView.setColorFilter(iconColor,PorterDuff.Mode.SRC_IN);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		Playlist.PlaylistMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId()) {

			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
				// Both shuffle items map to one mode and store it without a toast.
				shuffleMode = (item.getItemId()==R.id.shuffle_mode_on)?Playlist.PlaylistMode.SHUFFLE:Playlist.PlaylistMode.SEQUENTIAL;
				setPlayMode(shuffleMode,null);
				break;

			case R.id.repeat_mode_all:
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
				// Repeat items act only when a playlist exists; otherwise they fall through to
				// super.
				if (playlist!=null) {
					repeatMode = Playlist.RepeatMode.OFF;
					switch (item.getItemId()) {
						case R.id.repeat_mode_all:
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							break;

						case R.id.repeat_mode_single:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							break;

						case R.id.repeat_mode_off:
							repeatMode = Playlist.RepeatMode.OFF;
							break;
					}
					setRepeatMode(repeatMode,null);
					handled = true;
				}
				break;

			// Uses the service's now-playing text unless it is empty or equals no_track, adding
			// the uri of a remote current item after a space. Without a current service track it
			// uses the local current item, and with nothing at all it names the app.
			case R.id.share: {
				String text = "";
				if (audioService!=null&&audioService.hasCurrentTrack()) {
					String s = audioService.getNowPlayingText();
					if (s!=null&&s.length()>0&&!s.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to,s);
					}
					AudioItem ao = audioService.getCurrentItem();
					if (ao!=null&&ao.isRemote()) {
						if (text.length()>0) text += " ";
						text += ao.uri;
					}
				}
				else if (playlist!=null&&playlist.getCurrentIndex()!=-1) {
					text = buildListeningText(playlist.getCurrentItem());
				}
				if (text.length()==0) {
					text = getString(R.string.listening_to,AppInfo.getName(this,sourceId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT,text);
				startActivity(sendIntent);
				handled = true;
				break;
			}

			// Saves the scroll position first, then asks the manager to rebuild the playlist;
			// expandPlaylist starts the spinner.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:
				if (audioService!=null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		return handled||super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the mode to the service and the shown playlist and stores its enum name under
	 * REPEAT_MODE. getRepeatMode reads it back with valueOf, so stored names must match constant
	 * names. commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,String message)
	{
		if (audioService!=null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist!=null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences!=null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor!=null) {
				editor.putString("REPEAT_MODE",mode.name());
				editor.commit();
			}
		}
		if (message!=null&&message.length()>0) showToast(message);
	}

	/**
	 * Sets the mode on the shown playlist and on the service's playlist, which may be the same
	 * object, and stores its enum name under PLAYLIST_MODE.
	 */
	private void setPlayMode(Playlist.PlaylistMode newMode,String message)
	{
		if (playlist!=null) {
			playlist.shuffleMode = newMode;
		}
		Playlist servicePlaylist;
		if (audioService!=null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist!=null) {
			servicePlaylist.shuffleMode = newMode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences!=null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor!=null) {
				editor.putString("PLAYLIST_MODE",newMode.name());
				editor.commit();
			}
		}
		if (message!=null&&message.length()>0) showToast(message);
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running fetch so its result does not reach dialogs of a destroyed activity.
		if (metadataTask!=null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Both colours start at the same default, and applyThemeColor replaces them.
	 */
	private int iconColor = -536870913;  // text and play/pause colors
	private int toolbarBackgroundColor = -536870913;
	private int controlsBackgroundColor;
	/**
	 * True for any non-null uri other than the one that last failed; null gives false. Example:
	 * with lastBadHtml "a", uri "b" gives true and "a" gives false.
	 */
	private boolean isNewBadHtml(String html)
	{
		return html!=null&&!html.equals(lastBadHtml);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio190694_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Moves the local cursor first, then returns early when the adapter has no item at that row or
	 * the service is unbound. Otherwise it hands over the playlist and sends the play action with
	 * the index. Nulling trackTitleView makes syncPlaybackState rewrite the title; without a bound
	 * service the same intent is used to bind.
	 */
	private void playTrack(final int trackIndex)
	{
		if (playlist!=null) playlist.setCurrentIndex(trackIndex);

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem ao;
		if (adapter!=null) {
			ao = (AudioItem)adapter.getItem(trackIndex);
		}
		else {
			ao = null;
		}
		if (ao==null) return;

		if (audioService==null) return;

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);  // don't auto-start
		Intent startIntent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
		startIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX",trackIndex);
		startService(startIntent);

		trackTitleView = null;
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(startIntent,audioServiceConnection,Context.BIND_AUTO_CREATE);
		}
		else syncPlaybackState();
	}

	/**
	 * Acts only while the service plays this playlist. A position of -1 shows "0:00", and while
	 * playing progressRunnable is scheduled one second ahead on the time view. The title is
	 * written only when trackTitleView is null.
	 */
	private void syncPlaybackState()
	{
		if (audioService!=null&&isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView==null) setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				setTimeText(position!=-1?TimeFormatter.format(position):"0:00");
				if (audioService.isPlaying()) {
					if (timeCurrentView!=null) {
						timeCurrentView.postDelayed(progressRunnable,1000);
					}
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Also clears any deferred start, so a later menu creation does not restart the spinner.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem!=null) RefreshIndicator.stop(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private void startRefreshSpinner()
	{
		// Without a menu item yet, start the progress once the menu is created
		boolean startLater;
		if (refreshMenuItem!=null) {
			RefreshIndicator.start(refreshMenuItem);
			startLater = false;
		}
		else {
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	private void startBlinking()
	{
		if (blinker!=null) blinker.start();
	}

	/**
	 * Acts only when the time view exists, and forces it visible so a pause does not leave it
	 * hidden.
	 */
	private void stopBlinking()
	{
		if (blinker!=null&&timeCurrentView!=null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar lazily, since onStop drops it.
	 */
	private void resetProgress()
	{
		if (seekBar==null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar!=null) seekBar.setProgress(0);
		setTimeText("0:00");
	}

	/**
	 * Needs a bound cache service and a non-empty name; the cache service gives the full path to
	 * check.
	 */
	private boolean localFileExists(String fileName)
	{
		return cacheService!=null&&fileName!=null&&fileName.length()>0&&new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A named preference file holding the shuffle and repeat modes, separate from the activity's
	 * own getPreferences file used for list state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev665279.app677809.AudioActivity",MODE_PRIVATE);
	}

	// The stored mode; repeat is off until one is stored.
	private Playlist.RepeatMode getRepeatMode()
	{
		// valueOf throws IllegalArgumentException if the stored string is not a constant name.
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE",Playlist.RepeatMode.OFF.name()));
	}

	private Playlist.PlaylistMode getPlayMode()
	{
		// The stored mode; the fallbacks below apply only without one
		SharedPreferences prefs = getPrefs();
		// The contains check keeps valueOf from getting null. Without a stored mode the shown
		// playlist's mode is used, then the service's, then SEQUENTIAL.
		Playlist.PlaylistMode o = prefs.contains("PLAYLIST_MODE")?Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",null)):null;
		if (o==null) {
			if (playlist!=null) {
				o = playlist.shuffleMode;
			}
			else if (audioService!=null) {
				o = audioService.getPlaylistMode();
			}
			else {
				o = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return o;
	}

	/**
	 * Scrolls to the row saved by saveListState, or row 0 when none was saved.
	 */
	private void restoreListScroll()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences!=null) {
			int index = preferences.getInt("listIndex",0);
			if (layoutManager!=null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, with NO_POSITION stored as 0, and with a playlist also
	 * its player state and current index. Nothing is saved before the layout manager exists.
	 */
	private void saveListState()
	{
		if (layoutManager!=null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index==RecyclerView.NO_POSITION) index = 0;
			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences!=null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor!=null) {
					editor.putInt("listIndex",index);
					if (playlist!=null) {
						editor.putString("playerState",playlist.playerState.name());
						editor.putInt("currentTrack",playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis. The
	 * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent managerIntent = new Intent("com.mivorio.dev665279.app677809.Radio190694.PlaylistManager.action.LOAD",null,this,Radio190694_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME","Radio190694_playlist.json");
		managerIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillis);
		startService(managerIntent);
	}

	private void savePlaylist()
	{
		Intent managerIntent = new Intent("com.mivorio.dev665279.app677809.Radio190694.PlaylistManager.action.SAVE",null,this,Radio190694_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME","Radio190694_playlist.json");
		// The playlist is put in the manager's static slot before the service starts, so the save
		// finds it there.
		Radio190694_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	private boolean isPlayingThisPlaylist()
	{
		// False when either side is null; sameness is decided by Playlist.isSameAs, not by
		// identity.
		return audioService!=null&&playlist!=null&&playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Builds, for example, "Song (Artist, Year)" when the album is empty. External items append "
	 * " and the uri. Without a title the uri alone is used. With neither, the text is empty inside
	 * the listening_to string.
	 */
	private String buildListeningText(AudioItem ao)
	{
		final String GROUP_SEPARATOR = ", ";
		boolean hasArtist;
		boolean hasAlbum;
		boolean hasYear;
		String text = "";
		if (ao!=null) {
			String title = ao.title;
			if (title!=null&&title.length()>0) {
				String artist = ao.artist;
				String album = ao.album;
				String year = ao.year;
				hasArtist = artist!=null&&artist.length()>0;
				hasAlbum = album!=null&&album.length()>0;
				hasYear = year!=null&&year.length()>0;
				// Example: title "Song", artist "A", album "B" and year "1999" give "Song (A, B,
				// 1999)"; with only a year, "Song (1999)".
				if (hasArtist||hasAlbum||hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) title += ", "+album;
						if (hasYear) title += GROUP_SEPARATOR+year;
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) title += GROUP_SEPARATOR+year;
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				// The title is non-empty here, so a remote uri always follows a space.
				if (ao.isRemote()) {
					if (title.length()>0) title += " ";
					title += ao.uri;
				}
				text = title;
			}
			else {
				String uri = ao.uri;
				if (uri!=null&&uri.length()>0) {
					text = ao.uri;
				}
			}
		}
		return getString(R.string.listening_to,text);
	}

	/**
	 * The first call creates the adapter with this activity as click and menu listener; later
	 * calls only swap its playlist. Then the scroll is restored, and the same autoplay rules as in
	 * onServiceConnected run, so whichever of playlist or service arrives last starts playback.
	 */
	private void refreshList()
	{
		if (recyclerView==null) return;

		if (recyclerView.getAdapter()==null) {
			recyclerView.setAdapter(new AudioListAdapter(this,this,this,playlist,R.layout.audio_list_row_radio190694));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter!=null) adapter.setPlaylist(playlist);
		}

		restoreListScroll();

		if (playlist!=null&&audioService!=null) {
			if (autoPlayTrackIndex>=0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()||audioService.isPaused()&&!isSamePlaylist) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()||audioService.isPaused()&&!isSamePlaylist) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Records the pending sound and row, then checks storage write permission. If a rationale is
	 * due, a dialog asks first. The menu code 1 to 3 is reused as the permission request code, so
	 * onRequestPermissionsResult maps it back to a sound type. With permission already granted the
	 * sound is set at once.
	 */
	private void setSoundWithPermission(int requestCode,int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int id)
					{
						switch (id) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio190694.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message,listener,cancelListener);
				return;
			}
			else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
				return;
			}
		}
		switch (requestCode) {
			case 1:
				setTrackAsSound(trackIndex,R_RINGTONE);
				break;
			case 2:
				setTrackAsSound(trackIndex,R_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(trackIndex,R_ALARM);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[],int[] grantResults)
	{
		// Each code maps to its sound type, and only a first result of PERMISSION_GRANTED sets it.
		// The pending fields are cleared afterwards in every case.
		switch (requestCode) {
			case 1:
				if (grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex,R_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex,R_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex,R_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode,permissions,grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Stores the pending sound and row and asks the user; OK opens the system write-settings
	 * screen for this package. Its result comes back under REQUEST_SYSTEM_SETTINGS, and cancelling
	 * clears the pending fields.
	 */
	private void requestWriteSettingsThen(int requestCode,int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int id)
			{
				switch (id) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev665279.app677809"));
						startActivityForResult(intent,REQUEST_SYSTEM_SETTINGS);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message,listener,cancelListener);
	}

	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		switch (requestCode) {
			case REQUEST_SYSTEM_SETTINGS:
				// The result code is not used; write access is checked again and, if granted, the
				// storage-permission step runs for the pending row.
				if (canWriteSettings()) {
					if (pendingRequestCode!=-1&&pendingTrackIndex!=-1) {
						setSoundWithPermission(pendingRequestCode,pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode,resultCode,data);
	}

	/**
	 * Refuses, with a toast, when external storage is not mounted, the row is invalid, the item is
	 * a live stream, or a ringtone is asked for on a device without a phone radio. Otherwise the
	 * item, the playlist folder and the sound type go to SetRingtoneService.
	 */
	private void setTrackAsSound(int trackIndex,int soundType)
	{
		if (!isStorageMounted()) {
			Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,
				soundTypeLabel(soundType)),Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist!=null) {
			AudioItem ao = null;
			if (playlist.isValidIndex(trackIndex)) {
				ao = playlist.getItem(trackIndex);
			}
			if (ao!=null) {
				if (ao.type.isLiveStream()) {
					Toast.makeText(this,getString(R.string.unable_to_set_live_stream,
						soundTypeLabel(soundType)),Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasCellularPhone()&&soundType==R_RINGTONE) {
					Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
					return;
				}
				Intent i = new Intent(this,SetRingtoneService.class);
				i.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_ITEM",ao);
				i.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
				i.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_TYPE",soundType);
				startService(i);
			}
			else {
				Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings()
	{
		// Before Android M write-settings access needs no runtime grant.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private String soundTypeLabel(int soundType)
	{
		// Callers pass only the three sound constants; any other value throws
		// IllegalArgumentException.
		int resId;
		switch (soundType) {
			case R_RINGTONE:
				resId = R.string.ringtone;
				break;
			case R_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case R_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "+soundType);
		}
		return getString(resId);
	}

	/**
	 * Treats any phone type other than PHONE_TYPE_NONE as cellular.
	 */
	private boolean hasCellularPhone()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm!=null) {
			return tm.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
		}
		else return true;   // assume not wifi-only
	}

	private static boolean isStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this,"material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * One listener serves both buttons, so it tells OK from Cancel by the button id it receives.
	 */
	private void showConfirmDialog(String message,DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).
			setMessage(message).
			setPositiveButton(android.R.string.ok,listener).
			setNegativeButton(android.R.string.cancel,listener).
			setOnCancelListener(cancelListener).
			create().show();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Dialog 2 is the track-info view with its OK button; dialog 3 is the indeterminate progress
	 * shown while metadata loads. Cancelling dialog 3 cancels the fetch and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
				dialog = new AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface,int i)
						{
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					}).
					create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (metadataTask!=null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(3);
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

	@Override
	protected void onPrepareDialog(int id,Dialog dialog)
	{
		super.onPrepareDialog(id,dialog);
		TextView textView;
		View view;
		// Each optional section (heading, rule and text) is shown only when its text is non-empty
		// and hidden otherwise; the title falls back to track_has_no_title.
		if (id==2) {
			if (showingTrackInfo&&trackInfoView!=null) {
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView!=null) {
					textView.setText(trackInfoTitle!=null&&trackInfoTitle.length()>0?trackInfoTitle:getString(R.string.track_has_no_title));
				}

				view = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist!=null&&trackInfoArtist.length()>0) {
					if (view!=null) view.setVisibility(View.VISIBLE);
					if (lineView!=null) lineView.setVisibility(View.VISIBLE);
					if (textView!=null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view!=null) view.setVisibility(View.GONE);
					if (lineView!=null) lineView.setVisibility(View.GONE);
					if (textView!=null) textView.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum!=null&&trackInfoAlbum.length()>0) {
					if (view!=null) view.setVisibility(View.VISIBLE);
					if (lineView!=null) lineView.setVisibility(View.VISIBLE);
					if (textView!=null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view!=null) view.setVisibility(View.GONE);
					if (lineView!=null) lineView.setVisibility(View.GONE);
					if (textView!=null) textView.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear!=null&&trackInfoYear.length()>0) {
					if (view!=null) view.setVisibility(View.VISIBLE);
					if (lineView!=null) lineView.setVisibility(View.VISIBLE);
					if (textView!=null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view!=null) view.setVisibility(View.GONE);
					if (lineView!=null) lineView.setVisibility(View.GONE);
					if (textView!=null) textView.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast!=null&&trackInfoShoutcast.length()>0) {
					if (view!=null) view.setVisibility(View.VISIBLE);
					if (lineView!=null) lineView.setVisibility(View.VISIBLE);
					if (textView!=null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view!=null) view.setVisibility(View.GONE);
					if (lineView!=null) lineView.setVisibility(View.GONE);
					if (textView!=null) textView.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription!=null&&trackInfoDescription.length()>0) {
					if (view!=null) view.setVisibility(View.VISIBLE);
					if (lineView!=null) lineView.setVisibility(View.VISIBLE);
					if (textView!=null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Restore the scroll position, e.g. after screen rotation
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView!=null) {
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									// Posted so the scroll runs after the view has been laid out.
									scrollView.scrollTo(0,trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (view!=null) view.setVisibility(View.GONE);
					if (lineView!=null) lineView.setVisibility(View.GONE);
					if (textView!=null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id==3) {
			final AudioItem ao = pendingTrackItem;
			if (ao!=null) {
				if (ao.type.isLiveStream()) {
					if (isNewBadHtml(ao.uri)) {
						pendingTrackItem = ao;
						Downloader.DownloadListener listener = new Downloader.DownloadListener()
						{
							@Override
							public void onResult(DownloadResult result)
							{
								// A missing or empty result records the uri as failed, so the next
								// request skips the network.
								if (result==null||result==DownloadResult.empty()) {
									lastBadHtml = ao.uri;
								}
								showTrackInfo(ao,result);
							}
						};
						Downloader task = new Downloader(listener);
						metadataTask = task;
						task.execute(new String[]{ao.uri});
						return;
					}
					// this stream failed before, so just show what we have
					showTrackInfo(ao,DownloadResult.empty());
					return;
				}
				pendingTrackItem = ao;
				Downloader.DownloadListener listener = new Downloader.DownloadListener()
				{
					@Override
					public void onResult(DownloadResult result)
					{
						showTrackInfo(ao,result);
					}
				};
				if (ao.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					metadataTask = task;
					try {
						String filename = ao.uri;
						// Example: folder "x" and uri "a.mp3" give "x/a.mp3"; an empty folder
						// leaves "a.mp3" alone.
						String folder = playlist!=null?playlist.folder:"Radio190694/radio_playlist_21";
						String path = folder!=null&&!"".equals(folder)?folder+"/"+filename:filename;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e) {
						// When the asset cannot be opened, an empty result is shown instead.
						e.printStackTrace();
						metadataTask = null;
						pendingTrackItem = null;
						if (handler!=null) {
							handler.post(new Runnable()
							{
								@Override
								public final void run() {
									removeDialog(3);
									showTrackInfo(ao,DownloadResult.empty());
								}
							});
						}
						return;
					}
				}
				UrlMetadataTask task = new UrlMetadataTask(listener);
				metadataTask = task;
				task.execute(new String[]{ao.uri});
				return;
			}
			// Without a pending item, for example when the fetch ended before a recreation, the
			// progress dialog is just removed.
			if (handler!=null) {
				handler.post(new Runnable()
				{
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The scroll offset is read from the live dialog view at save time. The keys must match
		// those read in onCreate, including "LastBad7Html".
		super.onSaveInstanceState(outState);

		if (pendingTrackItem!=null) outState.putParcelable("GettingTrackInfo",pendingTrackItem);
		outState.putString("LastBad7Html",lastBadHtml);
		outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
		if (showingTrackInfo&&trackInfoView!=null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView!=null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle",trackInfoTitle);
		outState.putString("TrackInfoAlbum",trackInfoAlbum);
		outState.putString("TrackInfoArtist",trackInfoArtist);
		outState.putString("TrackInfoYear",trackInfoYear);
		outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		outState.putString("TrackInfoDescription",trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction",needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
		outState.putString("StatusText",statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle)
	{
		// The bundle is read in onCreate instead.
		super.onRestoreInstanceState(icicle);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio190694_activity_title);

		// Inflates the radio controls into the stub. With NO_ID as inflated id, the inflated
		// layout keeps its own root id; if inflation yields nothing, the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub!=null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated==null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons can only be found after the stub has been inflated.
		if (playButton==null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton!=null) playButton.setOnClickListener(this);
		if (pauseButton==null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton!=null) pauseButton.setOnClickListener(this);
		if (stopButton==null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton!=null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (sourceId==-1) sourceId = AppInfo.getDefaultSourceId(this);

		boolean restoringTrackInfo;
		// A pending fetch counts as restoring track info even when the dialog was not yet open.
		if (savedInstanceState!=null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem!=null) restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText!=null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		boolean playFromNotification = false;
		if (intent!=null) {
			// Autoplay extras apply only to a fresh launch, not to a recreation.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack",-1) : -1;
			playFromNotification = intent.getBooleanExtra("fromNotification",false);
		}

		autoPlayPending = savedInstanceState==null&&!playFromNotification;

		// When the manager is idle, an expandable playlist is loaded from its file and any other
		// is built from resource arrays and shown at once. When the manager is busy, its
		// broadcasts deliver the list, and an expansion in progress gets a spinner.
		if (!Radio190694_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,R.array.Radio190694_track_types,R.array.Radio190694_track_files);
			// The load accepts a saved file up to 86400000 ms old (24 × 60 × 60 × 1000), but 0
			// while track info is being restored.
			if (playlistExpandable) {
				needRefreshAction = true;
				// accept a saved playlist up to one day old
				loadPlaylist(!showingTrackInfo&&!restoringTrackInfo?86400000L:0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio190694/radio_playlist_21";
				// The four resource arrays are read in parallel, one entry per track.
				Playlist.PlaylistExpander withTracks = expander.addTracks(this,R.array.Radio190694_track_files,R.array.Radio190694_track_titles,R.array.Radio190694_track_descriptions,R.array.Radio190694_track_types);
				withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = getPlayMode();
				withTracks.repeatMode = Playlist.RepeatMode.OFF;
				withTracks.id = getClass().getName();
				playlist = withTracks.build();
				refreshList();
			}
		}
		else {
			if (savedInstanceState==null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,R.array.Radio190694_track_types,R.array.Radio190694_track_files);
			}
			if (Radio190694_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys then change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display!=null) rotation = display.getRotation();

		// -1 takes the icon colour from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Reuses one Toast so rapid mode toggles replace its text instead of queueing.
	 */
	private void showToast(String message)
	{
		if (message!=null&&message.length()>0) {
			if (toast==null) toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
			if (toast!=null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	/**
	 * Seeds the manager with a playlist carrying the stored shuffle mode, then passes the resource
	 * array ids and file name, asking it to save once expanded. The spinner runs until a
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist()
	{
		Intent managerIntent = new Intent("com.mivorio.dev665279.app677809.Radio190694.PlaylistManager.action.EXPAND",null,getApplicationContext(),Radio190694_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio190694/radio_playlist_21";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlayMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio190694_PlaylistManager.setCurrentPlaylist(expander.build());  // used for keeping existing shuffle/repeat state
		managerIntent.
			putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID",R.array.Radio190694_track_files).
			putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID",R.array.Radio190694_track_titles).
			putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Radio190694_track_descriptions).
			putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Radio190694_track_types).
			putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME","Radio190694_playlist.json").
			putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
		startService(managerIntent);
		startRefreshSpinner();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For an expandable playlist, an EXPANDED status means expanding again and a SAVED status
		// means reloading the file if under a day old.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Radio190694_PlaylistManager.getStatus(this);
			if (status==PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status==PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Shows the service position every second; it reschedules itself only while playing. It
	 * updates the seek bar when one is held and always the time text; -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run() {
			if (audioService!=null) {
				if (seekBar!=null) {
					int position = audioService.getPosition();
					if (position!=-1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable,1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position!=-1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable,1000);
					}
				}
			}
		}
	};

	/**
	 * Looks up the view lazily, since onStop drops cached views.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView==null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView!=null) timeCurrentView.setText(text);
	}

	private TextView timeCurrentView;
	private SeekBar seekBar;
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView==null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView!=null) trackTitleView.setText(text);
	}

	private TextView trackTitleView;

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Shows pause only when asked to and this playlist is the one playing; otherwise shows play.
	 */
	private void updatePlayPauseButtons(boolean showPause)
	{
		showPause = showPause&&isPlayingThisPlaylist();
		if (playButton==null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton!=null) playButton.setVisibility(showPause?View.GONE:View.VISIBLE);
		if (pauseButton==null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton!=null) pauseButton.setVisibility(showPause?View.VISIBLE:View.GONE);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the scroll position each time the activity leaves the foreground.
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
	 * Refreshes the stream mode, binds the audio service with a START action unless already bound
	 * or binding, registers the three receivers, and syncs the controls with the service.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		streamMode = PodcastPreferences.getStreamMode(this);

		if (!serviceBound&&!serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev665279.app677809.audio.action.START",null,this,AudioService.class);
			startIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE",3);
			bindService(startIntent,audioServiceConnection,Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver==null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev665279.app677809.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver!=null) {
				broadcastManager.registerReceiver(audioServiceReceiver,audioServiceFilter);
			}
		}

		if (setRingtoneReceiver==null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver!=null) {
				broadcastManager.registerReceiver(setRingtoneReceiver,setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver==null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev665279.app677809.Radio190694.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev665279.app677809.Radio190694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev665279.app677809.Radio190694.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev665279.app677809.Radio190694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev665279.app677809.Radio190694.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver!=null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,playlistManagerFilter);
			}
		}

		syncPlaybackState();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist so it can be reloaded later
		if (playlistExpandable) {
			if (!Radio190694_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		}

		if (cacheTask!=null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding resets both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver!=null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver!=null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver!=null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are dropped so later lookups find the current ones; blinking and the spinner stop.
		trackTitleView = null;
		seekBar = null;
		stopBlinking();
		stopRefreshSpinner();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Hands a freshly loaded playlist to the audio service, keeping the
	 * service's current track and state when it plays an equivalent playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service's playlist differs from the shown one, the new list is pushed only if
		// it is the same as the service's. The playing index is then kept when it still points at
		// the service's current item; otherwise the item is searched by identity, then by uri.
		// Example: index 3 points elsewhere and the item is found at 5, so 5 is used.
		if (audioService!=null&&newPlaylist!=null) {
			Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist!=null) {
				Playlist.prepare();
				if (!existingPlaylist.matches((Object)playlist)) {
					if (!existingPlaylist.isSameAs(newPlaylist)) {
						return;  // no need to update service
					}
					// Keep the index that's currently being played if it's
					// any good; otherwise select based on the item or URI.
					int index = existingPlaylist.getCurrentIndex();
					if (index==-1||!AudioItem.areSame(existingPlaylist.getItem(index),audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current!=null) {
							index = newPlaylist.indexOf(current);
							if (index==-1) index = newPlaylist.indexOfUri(current.uri);
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own index.
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				// The service's player state is copied into the new list whenever the service has
				// a playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev665279.app677809.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev665279.app677809.Radio190694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the shown playlist is replaced, so it compares against the old
				// list.
				boolean updateService = audioService!=null&&(audioService.getPlaylist()==null||
					audioService.getPlaylist().isSameAs(playlist));
				// Both modes are read before the swap because getPlayMode can fall back to the
				// current playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playMode = getPlayMode();
				Playlist newPlaylist = Radio190694_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist!=null) {
					// Pushes the list into the service, refreshes rows and autoplay, writes the
					// list back to file, then resyncs the controls and resumes blinking if paused.
					playlist = newPlaylist;
					// A loaded playlist takes the stored repeat and play modes, whatever was saved
					// with it.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playMode;
					syncServicePlaylist(playlist);

					refreshList();

					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackState();

					if (audioService!=null&&isPlayingThisPlaylist()&&audioService.getState()==AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev665279.app677809.Radio190694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt.
				expandPlaylist();
			}
			else if ("com.mivorio.dev665279.app677809.Radio190694.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = audioService!=null&&(audioService.getPlaylist()==null||
					audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playMode = getPlayMode();
				Playlist p = Radio190694_PlaylistManager.getCurrentPlaylist();
				if (p!=null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playMode;
					syncServicePlaylist(playlist);

					refreshList();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even when no playlist came back.
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev665279.app677809.Radio190694.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			}
			else if ("com.mivorio.dev665279.app677809.Radio190694.PlaylistManager.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS");
				if (s!=null) {
					// The status extra must be a PlaylistStatus constant name; only
					// ERROR_EXPANDING gets a reaction.
					PlaylistStatus ps = PlaylistStatus.valueOf(s);
					switch (ps) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) return;

			if ("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.STATE");
				intent.getIntExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE",0);
				// The state extra must be a PlaybackState constant name. Preparing already shows
				// the pause button and resets the time to "0:00".
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					case Preparing:
						if (audioService!=null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar!=null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						// Clear the title unless it already shows "no track"
						if (statusText!=null&&!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						syncPlaybackState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}
				// Rows are redrawn after every state change so their state marks follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter!=null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED".equals(action)) {
				// The time text follows the broadcast position; the seek bar only when one is
				// held.
				if (seekBar!=null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION",0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION",0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, any other text is
				// blanked unless the title already shows no_track.
				if (text==null||text.length()==0) text = getString(R.string.no_track);
				else {
					if (audioService!=null&&audioService.getState()==AudioService.PlaybackState.Stopped) {
						if (statusText!=null&&!statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED".equals(action)) {
				// the title is set by the other broadcasts
			}
			else if ("com.mivorio.dev665279.app677809.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.ERROR_MESSAGE");
				if (errorMessage!=null) setTrackTitle(errorMessage);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Reconciles the cache service's entries for each playlist item with the files on storage and
	 * with playback state in the background. It returns whether anything changed, and
	 * onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio190694 radio;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist list = radio.playlist;
			boolean changed = false;
			if (list!=null&&radio.cacheService!=null) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isDownloadAllowed();

				if (radio.audioService!=null) {
					boolean itemInServiceIsSame = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in for
					// now-playing so no row matches.
					AudioItem nowPlaying = itemInServiceIsSame?radio.audioService.getCurrentItem():AudioItem.empty();
					int count = radio.playlist.size();
					for (int i = 0; i<count&&!isCancelled(); i++) {
						AudioItem ao = radio.playlist.getItem(i);
						if (ao!=null) {
							String uri = ao.uri;
							boolean itemIsSame = ao.isSameAs(nowPlaying);
							if (radio.cacheService.isInCache(uri)) {
								CacheItem item = radio.cacheService.getCacheItem(uri);
								// A cached flag is dropped when storage is unavailable or the file
								// is gone; a DOWNLOADED entry becomes cached when its file exists
								// and returns to NONE otherwise.
								if (item.cached) {
									// Drop the flag when the cached file is gone
									if (!(storageAvailable&&radio.localFileExists(item.fileName))) {
										radio.cacheService.setCached(uri,false);
										changed = true;
									}
								}
								else if (item.state==CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable&&radio.localFileExists(item.fileName)) {
										radio.cacheService.setCached(uri,true);
									}
									else {
										radio.cacheService.setState(uri,CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = item.state;
								// Queued downloads start only when downloading is allowed and the
								// item is downloadable and not live. Rows marked playing or
								// streaming that are not the current service item go back to
								// STOPPED.
								if (downloadAllowed&&state==CacheItem.CacheState.QUEUED) {
									if (ao.isDownloadable()&&!ao.type.isLiveStream()) {
										radio.cacheService.download(ao.uri);
									}
								}
								else if ((state==CacheItem.CacheState.PLAYING||state==CacheItem.CacheState.STREAMING)&&(!itemInServiceIsSame||!itemIsSame)) {
									radio.cacheService.setState(uri,CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item gets STREAMING or PLAYING while playing and PAUSED
							// while paused; in any other state it is left untouched.
							if (itemInServiceIsSame&&itemIsSame) {
								CacheItem.CacheState newState;
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!radio.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								radio.cacheService.setState(uri,newState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without an audio service only the cached flags are checked against the
					// files.
					int count = radio.playlist.size();
					for (int i = 0; i<count&&!isCancelled(); i++) {
						AudioItem ao = radio.playlist.getItem(i);
						if (ao!=null) {
							String uri = ao.uri;
							if (radio.cacheService.isInCache(uri)) {
								CacheItem item = radio.cacheService.getCacheItem(uri);
								if (item.cached) {
									if (storageAvailable&&radio.localFileExists(item.fileName)) {
										continue;
									}
									radio.cacheService.setCached(uri,false);
								}
								else {
									if (item.state!=CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable&&radio.localFileExists(item.fileName)) {
										radio.cacheService.setCached(uri,true);
									}
									else {
										radio.cacheService.setState(uri,CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (radio.playlist!=null) {
				AudioCacheService service = radio.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object changed)
		{
			// Rows are redrawn only when the task was not cancelled and reported a change.
			if (!isCancelled()&&((Boolean)changed).booleanValue()&&radio.recyclerView!=null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter!=null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
