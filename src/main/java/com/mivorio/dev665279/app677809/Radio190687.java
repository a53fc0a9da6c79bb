/*
 * Shows a radio playlist in a list with play, pause and stop controls, and drives playback through
 * a bound AudioService. Playlists come from a PlaylistManager service. The activity sends it LOAD,
 * EXPAND or SAVE intents and hands playlists back and forth through the manager's static
 * current-playlist slot. Results come back as local broadcasts handled by PlaylistManagerReceiver,
 * and player updates arrive at AudioServiceReceiver, which ignores them unless the service holds
 * this activity's list. onStart binds the player and registers the receivers; onStop saves,
 * unbinds and unregisters them. Dialog, refresh and title state is copied into the saved-instance
 * Bundle and read back in onCreate under the same keys.
 */
package com.mivorio.dev665279.app677809;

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

public class Radio190687 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

	/**
	 * Ids for the managed dialogs. Showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog start a
	 * metadata lookup. Its result then opens DIALOG_TRACK_INFO through showTrackInfo.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * True when the track resource arrays can be expanded into a saved playlist. It decides
	 * whether a refresh is offered, whether onStop saves the file and whether onRestart reloads or
	 * expands.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only for a fresh launch that did not come from a notification. It is consumed once by
	 * refreshPlaylistView or by playerConnection, whichever first has both a playlist and a
	 * service.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when a configuration-change instance is retained; onPause clears it.
	 */
	private boolean retainOnConfigChange;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshPending records a refresh spinner asked for before the menu item existed;
	 * onCreateOptionsMenu starts it later. refreshNeeded decides whether the refresh menu item is
	 * kept at all.
	 */
	private boolean refreshPending;
	private boolean refreshNeeded;
	private Playlist playlist;
	private CacheRequest pendingLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	// Analytics event name for this activity type.
	private static String getEventName() {
		// Lower-cases the literal before appending, so the result is "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	// Set ringtone action and permission request codes.
	private static final int requestRingtoneAccess       = 1;
	/**
	 * These three codes double as runtime-permission request codes and as the keys that
	 * requestRingtoneAccess maps to sound types. requestWriteSettingsAccess is only used with
	 * startActivityForResult for the system write-settings screen.
	 */
	private static final int requestNotificationSetting  = 2;
	private static final int requestAlarmSetting         = 3;
	private static final int requestWriteSettingsAccess  = 50;
	
	// Sound types passed to the SetRingtoneService.
	private static final int RINGTONE_TYPE_RINGTONE      = 1;
	/**
	 * Sent to SetRingtoneService as the RINGTONE_TYPE extra. getSoundTypeName accepts only these
	 * three values and throws for anything else.
	 */
	private static final int RINGTONE_TYPE_NOTIFICATION  = 2;
	private static final int RINGTONE_TYPE_ALARM         = 4;
	
	// AudioService remote player.
	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected. serviceBinding marks a bind already
	 * requested, so onStart does not call bindService a second time while a connection is pending.
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioReceiver;
	
	// AudioCacheService remote cache.
	private AudioCacheService audioCacheService;
	/**
	 * Set and cleared by cacheConnection. Most cache actions check audioCacheService itself for
	 * null and fall back to service intents when it is absent.
	 */
	private boolean cacheBound;
	
	// AsyncTask for reconciling Cache vs Playlist.
	private CacheSyncTask cacheTask;
	
	// Ringtone updates
	private SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * Carries a ringtone, notification or alarm request through the rationale dialog, the
	 * permission prompt and the write-settings screen. A value of -1 in either field means no
	 * request is pending, and every outcome path resets both.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	private StreamMode streamMode = StreamMode.STREAM;
	
	// Current track notification and toolbar.
	private Toast toast = null;
	/**
	 * Last text given to setTrackTitle. It is kept even when the view is missing, so it can be
	 * saved in the Bundle and compared against the no_track string.
	 */
	private String statusText;
	/**
	 * Starting colors, which applyToolbarColors replaces once a toolbar theme attribute resolves
	 * or a swatch color arrives.
	 */
	private int toolbarColor = -0x20000001;
	private int toolbarColorDark = -0x20000001;
	
	/**
	 * These flags gate both the context-menu entries added in onCreateItemContextMenu and their
	 * handling in onContextItemSelected; shareMenuVisible gates the toolbar share item.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	// Time and progress views.
	private boolean textVisible = false;
	
	/**
	 * Created on the thread that builds the activity, so posted runnables run on the main thread,
	 * as the dialog removal calls require.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; -1 until a display is found.
	 */
	private int rotation = -1;
	
	// Current shareable track.
	int sourceId = -1;
	
	/**
	 * Track index from the launching intent's AutoPlayTrack extra. -1 means none; it is reset to
	 * -1 once the autoplay attempt has been made.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private int swatchColor;

	/**
	 * The one file name used for loading, saving and expanding, and for the load intent attached
	 * to download-and-play requests.
	 */
	private final static String PLAYLIST_FILE = "Radio190687_playlist.json";

	/**
	 * Builds the controls and list, restores dialog and refresh state, then picks how the playlist
	 * is obtained. The playlist may be built right away or requested from the PlaylistManager.
	 * Binding to the player and registering receivers happen later in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 
		super.onCreate(savedInstanceState);

		// Obtained first because the receivers registered in onStart and removed in onStop all go
		// through this local manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio190687_activity_title);
		 
		// Inflate the music controls layout.
		ViewStub settingsStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is swapped for the radio_controls layout. If inflation returns no view, the
		// stub is hidden so no empty space is reserved.
		if (settingsStub != null) {
			settingsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated root keep the id from its own layout instead of taking one
			// from the stub.
			settingsStub.setInflatedId(View.NO_ID);
			View settingsLayout = settingsStub.inflate();
			if (settingsLayout == null) {
				settingsStub.setVisibility(View.GONE);
			}
		}
		
		// Get references to the player control buttons and set listeners.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// Each lookup is guarded so an already found button is reused, and every control routes
		// its clicks to onClick.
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
		
        // No null check here: the audio_main layout must contain R.id.recycler, or the next line
        // throws.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // A source id already set is kept; otherwise the default comes from AppInfo. share uses it
        // to name the app when no track text is available.
        if (sourceId == -1) {
        	sourceId = AppInfo.getDefaultSourceId(this);
        }
        
        // Becomes true when a track info dialog was showing or its lookup was unfinished. It makes
        // loadPlaylist use a zero age limit below.
        boolean trackInfoPending = false;

        // Check state restore.
        if (savedInstanceState != null) {

        	// Each key read here must match the key written in onSaveInstanceState exactly,
        	// including "LastBad7Html", or the value silently comes back null, false or zero.
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	trackInfoPending = showingTrackInfo;
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	if (gettingTrackInfo != null) {
        		trackInfoPending = true;
        	}
        	
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
        	// Refresh the status text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
            
            // Restoring these lets a rotation during a playlist expansion keep the refresh item
            // and its spinner.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
		// Check for auto-play request.
		Intent startIntent = getIntent();
		boolean fromNotification = false;
		if (startIntent != null) {
			// getIntExtra returns -1 when the extra is absent, which matches the "no autoplay
			// track" value.
			autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}

		// Example: a fresh launch from the launcher gives true and keeps any AutoPlayTrack index.
		// A relaunch from a notification, or a recreation with saved state, gives false and clears
		// the index to -1.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;
		if (!autoPlayPending) {
			autoPlayIndex = -1;
		}

		// There are three paths. While the manager is busy, the activity waits for its broadcasts.
		// An expandable list is loaded from the saved file. Otherwise the list is built at once
		// from resources.
		if (Radio190687_PlaylistManager.isLoadingOrExpanding(this)) {

			if (savedInstanceState == null) {
				// Only computed when there is no Bundle, since a restore has already set
				// playlistExpandable and refreshNeeded from saved values.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio190687_track_types, R.array.Radio190687_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio190687_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}

		} else {

			// Check for saved playlists and load immediately if found.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio190687_track_types, R.array.Radio190687_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The age limit is one day (86400000 ms) normally, but 0 while a track info dialog
				// is being restored or fetched. The result arrives as PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
				loadPlaylist((showingTrackInfo || trackInfoPending) ? 0L : 86400000L);
			} else {

	        	// Create the default playlist from resources.
		        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		        // Folder, source, shuffle, repeat and id match what expandPlaylist sets, so both
		        // ways of building the list describe it alike.
		        expander.folder = "Radio190687/radio_playlist_14";
	        	Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Radio190687_track_files, R.array.Radio190687_track_titles, R.array.Radio190687_track_descriptions, R.array.Radio190687_track_types);
	        	withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
	        	withTracks.shuffleMode = getPlaylistMode();
	        	withTracks.repeatMode = Playlist.RepeatMode.OFF;
	        	withTracks.id = getClass().getName();

	        	playlist = withTracks.build();
	        	
	        	// Set the adapter data.
	        	refreshPlaylistView();
			}
		}
		
		// Use action bar volume controls to set music stream volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Start the ad load.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Remember the current rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay can return null, so rotation stays at -1 in that case.
		if (display != null) {
			rotation = display.getRotation();
		}
		
    	// Set the toolbar colors based on the theme.
		applyToolbarColors(-1);

	}
	
	@Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio190687_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchDarkerRgb) {
		
		// A swatch of -1 leaves the controls background unchanged, but the toolbar colors are
		// still applied below.
		if (swatchRgb != -1) {
			
			swatchColor = swatchRgb;
			// Set the background color of the player controls.
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(swatchColor);
			}
		}
		
		// Set the appropriate color for the toolbar icons and text.
		applyToolbarColors(swatchDarkerRgb);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		// The share item is pinned to the action bar only when shareMenuVisible is set. The
		// refresh item is kept only when refreshNeeded; if a refresh began before the menu
		// existed, its spinner starts here. Dropping the item sets refreshMenuItem to null, so
		// later spinner calls only change refreshPending.
		inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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
        
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshPending) {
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
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		
		// Returns true if handled, otherwise passes to the superclass.
	    switch (item.getItemId()) {
	    
	    // Always answers with a toast and never scrolls the list.
	    case R.id.goto_current_track:
	    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    	return true;
	    	
		// Text sources, in order: the service's now-playing text, unless it is empty or equals
		// no_track, followed by the URI of a remote current item. Next comes the playlist's
		// current item through buildNowPlayingText. Last comes a line naming the app from
		// sourceId.
		case R.id.share:
	
	  		String nowPlayingText = "";
	    	
	  		if (audioService != null && audioService.hasCurrentTrack()) {

				// Build a recommendation from the current status.
				String track = audioService.getNowPlayingText();
				if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
		  			nowPlayingText = getString(R.string.listening_to, track);
				}
				
				// Add the current URL, if a stream.
      			AudioItem playingItem = audioService.getCurrentItem();
      			if (playingItem != null && playingItem.isRemote()) {
      				if (nowPlayingText.length() > 0) {
      					nowPlayingText = nowPlayingText + " ";
      				}
      				nowPlayingText = nowPlayingText + playingItem.uri;
      			}
      			
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				
				// Construct the recommendation text based on the current playlist index.
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			}
			
			// Create the sharing intent.
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, sourceId));
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(share);
			return true;
	    	
		// Repeat changes are handled only when a playlist exists; otherwise the item falls through
		// to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return true;
			}
			break;

		case R.id.shuffle_mode_off:
			// Unlike the repeat cases, these break instead of returning, so the item is also
			// passed to super.onOptionsItemSelected after the mode is set.
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
			break;

	    case R.id.refresh:
	    	// The scroll position is saved first, so refreshPlaylistView can restore it when the
	    	// expanded list arrives.
	    	saveListPosition();
	    	expandPlaylist();
	    	getEventName();
	    	getActivityTitleForAnalytics();
	    	return true;
	    case R.id.stop:
	    	// Tell the player to stop.
	    	if (audioService != null) {
	        	// The stop action is sent to the same service class the activity is bound to.
	        	Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	          	startService(serviceIntent);
	    	}
	    	return true;
	    }
	    
	    // Delegate to the superclass.
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
 		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
    }
	
	/**
	 * The list position and player state are written to preferences on every pause, so they
	 * survive the activity being killed in the background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		// Save the current track and position, etc.
		saveListPosition();
		
		retainOnConfigChange = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainOnConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Brings the service's current track into a newly arrived playlist and then hands that
	 * playlist to the service. When the service list neither matches this.playlist nor is the same
	 * as the new list, the method returns and leaves the service's list alone. Example: the
	 * service is at index 3, but that entry no longer equals its current item. The item is found
	 * at index 5 of the new list, so the new list's index becomes 5. If neither the item nor its
	 * URI is found, the new list keeps its own index.
	 */
	private void refreshPlaylistFromService(Playlist playlist) {
		
		if (audioService != null && playlist != null) {
			
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) this.playlist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					
					// Find the track the service is playing in the new playlist.
					int index = servicePlaylist.getCurrentIndex();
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
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The player state is copied so saveListPosition stores what the service reports.
				playlist.playerState = audioService.getState();
			}
			
			// Set the service playlist.
			audioService.setPlaylist(playlist);
			// The service gets this list whenever it exists, even when the service holds no
			// playlist yet.
			audioService.playerType = 3;
		}
	}
	
	private void expandPlaylist() {
	     
		// Use an Intent to call the PlaylistManager to expand the playlist.
    	Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190687.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio190687_PlaylistManager.class);
		// The playlist published here has no tracks added. It carries folder, source, modes and id
		// for the manager, which reads the tracks from the resource ids in the extras. The result
		// comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio190687/radio_playlist_14";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio190687_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID", R.array.Radio190687_track_files);
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio190687_track_titles);
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio190687_track_descriptions);
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio190687_track_types);
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		
    	startRefreshProgress();
	}
	
	/**
	 * The adapter is created once and later only given the new playlist, so the RecyclerView keeps
	 * its adapter across reloads. After restoring the scroll position, autoplay runs only when
	 * both a playlist and a bound service exist. If either is missing, the pending request waits
	 * for the other caller, playerConnection.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null) {
			return;
		}
			
		// Create a new adapter with the current playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio190687));
		} else {
			AudioListAdapter mediaAdapter = (AudioListAdapter) recyclerView.getAdapter();
			if (mediaAdapter != null) {
				mediaAdapter.setPlaylist(playlist);
			}
		}
		
		// Restore the list position after the adapter has one or more items.
		restoreListPosition();
		
		// Start autoplay only if the player is in a suitable state.
		if (playlist != null && audioService != null) {
			
			// An explicit track from the launching intent wins over plain autoplay. It plays only
			// if the service is stopped, or is paused on some other list, so a user's paused
			// track in this list is not replaced.
			if (autoPlayIndex >= 0) {
				// Autoplay happens only when the service is stopped, or is paused on a different
				// list. Example: paused on this same list, nothing plays, but the request is still
				// used up.
				boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
				
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
					playTrack(0);
				}
			}
			// Cleared after either branch, so one launch triggers at most one autoplay attempt.
			autoPlayPending = false;
		}
	}
	
	@Override
	public void onItemClick(final int position) {
		if (position >= 0) {
			
			playTrack(position);
			
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneCapable()) {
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

	/* Respond to broadcasts from the AudioService. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		/**
		 * Every player broadcast is dropped unless the service holds a list that isSameAs this
		 * activity's, so updates about another screen's playlist never change these controls.
		 */
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist()) {
				// Ignore updates from other playlists.
				return;
			}
			
    		if ("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED".equals(action)) {
    			
    			String sState = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.STATE");
    			intent.getIntExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 0);
    			// valueOf throws when the STATE extra is missing or names no PlaybackState
    			// constant.
    			AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
    			switch (state) {
    				
    				// A new track is being prepared: the title is refreshed from the service and
    				// progress is reset to zero.
    				case Preparing:
            			if (audioService != null) {
            				setTrackTitle(audioService.getNowPlayingText());
            			}
            			updatePlayPauseButtons(true);
            			stopBlinking();
    					if (seekBar != null) {
    						seekBar.setProgress(0);
    					}
    					setCurrentTimeText("0:00");
    					break;
    					
    				// The seek bar is looked up again because onStop drops the reference. A real
    				// title is blanked, but the no_track text is left in place.
    				case Stopped:
    					if (seekBar == null) {
    						seekBar = (SeekBar) findViewById(R.id.seekbar);
    					}
    					if (seekBar != null) {
    						seekBar.setProgress(0);
    					}
    					setCurrentTimeText("0:00");
    					updatePlayPauseButtons(false);
    					stopBlinking();
            			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                			setTrackTitle("");
            			}
    					break;
    					
    				// The UI is refilled from the service, which also restarts the once-per-second
    				// progress updater.
    				case Playing:
    					isDurationKnown();
    					isTimeShown();
    					syncPlaybackState();
    					updatePlayPauseButtons(true);
    					stopBlinking();
    					break;
    					
    				// While paused, the play button comes back and the time text blinks.
    				case Paused:
    					updatePlayPauseButtons(false);
    					startBlinking();
    					break;
    					
    				default:
    					break;
    			}
                
				// Every state change redraws all rows, since row appearance can depend on the
				// player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
    				adapter.notifyDataSetChanged();
				}
    			
    		} else if ("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED".equals(action)) {
    			
				// Update the progress display with the new position.
    			if (seekBar != null) {
    				// Without a seek bar only the time text is updated, through the same
    				// formatter.
    				int currentPosition = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
    				seekBar.setProgress(currentPosition);
        			setCurrentTimeText(formatPosition(currentPosition));
    			} else {
    				isTimeShown();
    				int currentPosition = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
        			setCurrentTimeText(formatPosition(currentPosition));
    			}
    			
    		} else if ("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			
    			// An empty or missing text becomes the no_track string. While the player is
    			// stopped and a real title is showing, incoming text is blanked instead.
    			isNowPlayingShown();
    			String status = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.NOW_PLAYING_TEXT");
    			if (status == null || status.length() == 0) {
        			status = getString(R.string.no_track);
    			} else {
    				// Do not overwrite the text while stopped.
    				if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
    						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
    					status = "";
    				}
    			}
    			
    			// Update the track name display.
    			setTrackTitle(status);
    			
    		} else if (!"com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED".equals(action)
    				&& "com.mivorio.dev665279.app677809.broadcast.ERROR".equals(action)) {
    			
				// The condition reduces to the ERROR action, so TRACK_CHANGED broadcasts reach no
				// branch and change nothing. The error message replaces the track title when
				// present.
				String message = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.ERROR_MESSAGE");
    			if (message != null) {
    				setTrackTitle(message);
    			}
    		}
    	}
	}

	/* Respond to AudioCacheService broadcasts. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isAutoplayEnabled();
		}
	}
	
	/* Respond to SetRingtoneService broadcasts. */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if (!"com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev665279.app677809.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Order matters. The playlist is saved while the service reference still exists, then the
	 * cache task, player binding and receivers are released. Nulling trackTitleView makes the next
	 * syncPlaybackState rewrite the title from the service.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// Save the current playlist to file if no update is in progress.
		if (playlistExpandable && !Radio190687_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager reports a save or expansion in progress for this playlist.
			savePlaylistFile();
		}
		
		// Terminate the cache sync task.
		if (cacheTask != null) {
			// cancel(true) may interrupt the background loop; the loop also stops on isCancelled
			// between items.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbind from the player service.
    	if (serviceBound) {
            // serviceBinding is cleared as well, so the next onStart binds again. audioService
            // itself is cleared only in onDestroy.
            unbindService(playerConnection);
    		serviceBound = false;
            serviceBinding = false;
    	}
    	
    	if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
    		audioReceiver = null;
    	}
    	
    	if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
    		ringtoneReceiver = null;
    	}
    	
    	if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
    		playlistReceiver = null;
    	}
    	
    	// Delete references to views.
    	trackTitleView = null;
    	// The seek bar is otherwise found again only by the Stopped branch of
    	// AudioServiceReceiver.
    	seekBar = null;
    	stopBlinking();
    	stopRefreshProgress();
	}
	
	@Override
	public void onDestroy() {

		// Any metadata lookup is cancelled before the activity goes away, so its result does not
		// try to show a dialog on a destroyed activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfo = null;
		
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

	    super.onSaveInstanceState(savedInstanceState);

		// Only written when non-null, so a Bundle without it tells onCreate there is no unfinished
		// lookup.
		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
	    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    // The scroll offset is read from the live dialog view only while the dialog is showing;
	    // otherwise the last stored value is not written.
	    if (showingTrackInfo && trackInfoView != null) {
	    	
	    	// Keep the scroll position of the track info dialog.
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

        // These three keys feed refreshPending, refreshNeeded and playlistExpandable back in
        // onCreate.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	savedInstanceState.putString("StatusText", statusText);
	}
	
	// Set the player control colors from the given color, or from the toolbar theme if none is given.
	private void applyToolbarColors(int darkerColor) {
		
		// Example: with -1 and a resolvable toolbar theme, the color becomes the contrast color of
		// that theme's background. If the theme attribute resolves to 0, toolbarColor keeps its
		// previous value.
		if (darkerColor == -1) {
			
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				darkerColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, toolbarTheme));
				toolbarColor = darkerColor;
			}
			
		} else {
			toolbarColor = darkerColor;
		}
		
		toolbarColorDark = toolbarColor;
		// The dark variant is computed but only the plain color is applied to the controls below.
		int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			// The darker variant blends the toolbar theme's background with the chosen color.
			// Without a toolbar theme it equals toolbarColor.
			toolbarColorDark = ThemeUtils.getAccentColor(ThemeUtils.getBackgroundColor(this, toolbarTheme), toolbarColor);
		}
		
		// Set the music player foreground color.
		ImageView playBtn = (ImageView) findViewById(R.id.play);
		// SRC_IN replaces the icon's own colors with toolbarColor while keeping its shape.
		if (playBtn != null) {
			playBtn.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
		if (pauseBtn != null) {
			pauseBtn.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		
		ImageView stopBtn = (ImageView) findViewById(R.id.stop);
		if (stopBtn != null) {
			stopBtn.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * play, pause and stop go to the service only when it is bound. prev and next move the service
	 * only when it holds this list; otherwise they just move this list's cursor and redraw. The
	 * shuffle indicator toggles the mode and the repeat indicator cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, back to OFF. Each change is announced with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			
			final int id = view.getId();
			// The service is first given this list so the play action uses its cursor. The track
			// index is the list's current index, or 0 when there is no list.
			if (id == R.id.play) {
				if (audioService != null) {
					
					// Ensure the activity playlist is in use.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					
			    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			    	intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			    	intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
			    	startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
			    	Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			    	startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
			    	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			    	startService(intent);
				}
			} else if (id == R.id.prev) {
				
				// Play the previous track in the current playlist.
				if (isPlayingThisPlaylist()) {

					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					
				} else if (playlist != null) {
					
					// Move the playlist cursor back by a track.
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
    					adapter.notifyDataSetChanged();
					}
					
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
			} else if (id == R.id.next) {

				// Play the next track in the current playlist.
				if (isPlayingThisPlaylist()) {
					
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					
				} else if (playlist != null) {
					
					// Move the playlist cursor on by a track.
					playlist.next(Playlist.TrackAdvance.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
    					adapter.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
			} else if (id == R.id.indicator_shuffle) {
				
				// Toggle the current playlist shuffle mode.
				Playlist.PlaylistMode mode = getPlaylistMode();
				// The current mode comes from preferences first, so the toggle follows what was
				// last stored, even if the list holds another mode.
				if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				
			} else if (id == R.id.indicator_repeat) {
				
				// Set the next playlist repeat mode.
				Playlist.RepeatMode mode = getRepeatMode();
				// Any RepeatMode constant outside these three leaves the mode unchanged.
				switch (mode) {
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
	 * The item id carries the track position set in onCreateItemContextMenu; -1 passes the item to
	 * the superclass. Groups 1 to 3 first need system write-settings access, then storage
	 * permission. Groups 11 to 19 act on the cache and the player for the selected track. Any
	 * handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		final int groupId;
		final int id;
		boolean refreshList = false;
   
		Intent intent = null;
		
		id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		
		groupId = item.getGroupId();
		switch (groupId) {
			
			// When settings cannot be written, the write-settings flow runs first.
			// onActivityResult resumes it into requestRingtoneAccess with the same code and
			// position.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtoneAccess(requestRingtoneAccess, id);
					} else {
						requestWriteSettingsAccess(requestRingtoneAccess, id);
					}
				}
				break;
				
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtoneAccess(requestNotificationSetting, id);
					} else {
						requestWriteSettingsAccess(requestNotificationSetting, id);
					}	
				}
				break;
				
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtoneAccess(requestAlarmSetting, id);
					} else {
						requestWriteSettingsAccess(requestAlarmSetting, id);
					}	
				}
				break;
				
			// Shares the selected track's text, or the app name when that text is empty, through a
			// plain-text ACTION_SEND chooser target.
			case 4:
				if (shareAllowed) {
					// Share current selection.
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null) {
		  					String nowPlayingText = buildNowPlayingText(selectedItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, sourceId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		      			} else {
		      				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		      			}
		  			} else {
		  				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		  			}
				
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
				
			// Only the selected item is stored here; showDialog then reaches onPrepareDialog,
			// which starts the actual lookup.
			case 6:
				// Show information about the selected track.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						gettingTrackInfo = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
				}
				break;
				
			// Only downloadable tracks that are not live streams qualify. The play request is
			// wrapped in a PendingIntent that the cache service fires when the download finishes.
			// It carries the playlist id, the manager prefix and a second PendingIntent that loads
			// PLAYLIST_FILE before playing.
			case 11:
				
				// Download the item into the cache and play it when complete.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						
						// Two separate RequestCodes.next() values keep the play and load
						// PendingIntents from being treated as the same PendingIntent.
						int requestCode = RequestCodes.next();
						String title = selectedItem.title;
								
						Intent playIntent = new Intent("com.mivorio.dev665279.app677809.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);

						// Associate this Intent with its playlist.
						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_MANAGER_PREFIX", Radio190687_PlaylistManager.getActionPrefix());
						
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TITLE", title);
						}
						
						// Let the PlaylistManager load the playlist before playing.
						Intent loadIntent = Radio190687_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
						playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD service intent carrying the PendingIntent.
							if (audioCacheService != null) {
								
								audioCacheService.downloadAndAutoplay(selectedItem.uri, false, true, pendingIntent);
								
							} else {
								
								Intent cacheIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD",
						    			null, getApplicationContext(), AudioCacheService.class);
						    	cacheIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", selectedItem.uri);
						    	cacheIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", true);
						    	cacheIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT", pendingIntent);
						    	startService(cacheIntent);
							}

			    			getEventName();
			    			getActivityTitleForAnalytics();

						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				
				break;
				
			// Same eligibility as group 11, but with autoplay off and no play request attached.
			case 12:
				
				// Download the item into the cache.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {

						if (audioCacheService == null) {
							
							// Use a Service Intent to download the file.
                        	Intent cacheIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD",
                        			null, getApplicationContext(), AudioCacheService.class);
                        	cacheIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", selectedItem.uri);
                        	cacheIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", false);
							startService(cacheIntent);
							
						} else {

							// Use the bound AudioCacheService to do the download.
							audioCacheService.download(selectedItem.uri);
						}
					}
				}
				
				break;
				
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				
				break;
				
			// Groups 14 and 15 both start the selected track through playTrack.
			case 14:

				// Start playing an item from the playlist.
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				
				break;
				
			case 15:
				
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				
				break;
				
			// Groups 16 and 17 act only when the service holds this list and the selected position
			// is its current track. Autoplay is switched off before the pause or stop is sent.
			case 16:
				
				// Pause the player, but only if playing this item of the activity playlist.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					
					audioService.playerType = 3;
			    	audioService.setAutoPlay(false);

					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
				
			case 17:
				
				// Stop the player, but only if playing this item of the activity playlist.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					
					audioService.playerType = 3;
			    	audioService.setAutoPlay(false);

					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
				
			// Stops playback directly when this is the current track. It then resets the track's
			// cache progress to 0 and redraws the list only when the cache service is bound.
			case 18:
				
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						
				    	audioService.playerType = 3;
				    	audioService.setAutoPlay(false);
				    	audioService.stopPlayback();
					}
					
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(id), 0);
						refreshList = true;
					}

			    	if (refreshList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
				
			// Removes the cached file through the bound service, or through a DELETE service
			// intent when unbound.
			case 19:
				
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {

						// Delete the cached media file.
						if (audioCacheService == null) {
							
							// Use a Service Intent to delete the file.
	                    	Intent cacheIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                    	cacheIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", selectedItem.uri);
							startService(cacheIntent);
							
						} else {
							
							audioCacheService.removeFromCache(selectedItem.uri);
						}
					}
				}
				
				break;
				
			default:
  				return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
   /**
    * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". For a
    * remote item the URI follows after a space. With no title, only the URI is used. The text is
    * then placed in the listening_to string, so a null item still yields that string with empty
    * text.
    */
   private String buildNowPlayingText(AudioItem item) {
    	String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
			
				boolean hasArtist = (item.artist != null && item.artist.length() > 0);
				boolean hasAlbum = (item.album != null && item.album.length() > 0);
				boolean hasYear = (item.year != null && item.year.length() > 0);
				
				text = item.title;	
				if (hasArtist || hasAlbum || hasYear) {
					text = text + " (";
					if (hasArtist) {
						text = text + item.artist;
						if (hasAlbum) {
							text = text + ", " + item.album;
						}
						if (hasYear) {
							text = text + ", " + item.year;
						}
					} else if (hasAlbum) {
						text = text + item.album;
						if (hasYear) {
							text = text + ", " + item.year;
						}
					} else if (hasYear) {
						text = text + item.year;
					}
					text = text + ")";
				}
				
				if (item.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
				
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, text);
   }

	/**
	 * Stores the code and position first, since the rationale dialog and permission prompt return
	 * here through other callbacks. With storage access already granted, the sound is set at once
	 * and the pending state is cleared.
	 */
	private void requestRingtoneAccess(int requestCode, int position) {
		
		// Keep the request state in case there is a rationale dialog.
		permissionRequestCode = requestCode;
		pendingTrackIndex = position;
		
		// Storage access is requested as a runtime permission; the grant result comes back in
		// onRequestPermissionsResult with the same code.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			
			// When a rationale is due, the request is sent only after the user confirms the
			// dialog, using the stored code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				
				// Explain why the permission is needed before asking for it.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
						
							case AlertDialog.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
								
							case AlertDialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio190687.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
								break;

							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	            	             
			} else {
				
				// The result arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			}
			
		} else {
	
			// Permission previously granted.
			switch (requestCode) {
			
			// Maps request codes to sound types: ringtone to 1, notification to 2, alarm to 4.
			case requestRingtoneAccess:
				setAsSound(position, RINGTONE_TYPE_RINGTONE);
				break;
				
			case requestNotificationSetting:
				setAsSound(position, RINGTONE_TYPE_NOTIFICATION);
				break;
				
			case requestAlarmSetting:
				setAsSound(position, RINGTONE_TYPE_ALARM);
				break;

			default:
				break;
			}
			
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	
	/**
	 * On OK, the system write-settings screen for this package opens and the pending code and
	 * position are kept. onActivityResult then re-checks access and continues. Cancel, back or any
	 * other button clears them.
	 */
	private void requestWriteSettingsAccess(int requestCode, int position) {
		
		// Keep the request state until the user responds.
		permissionRequestCode = requestCode;
		pendingTrackIndex = position;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			
			@Override
			public final void onClick(DialogInterface dialog, int button) {
				switch (button) {
				
					case AlertDialog.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
						
					case AlertDialog.BUTTON_POSITIVE:
						
						// Open the system screen that grants write settings access.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev665279.app677809"));
						startActivityForResult(intent, requestWriteSettingsAccess);
						break;

					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button constant it receives.
	 */
	private void showPermissionDialog(String message, 
			DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this)
    	.setMessage(message)
    	.setPositiveButton(android.R.string.ok, clickListener)
    	.setNegativeButton(android.R.string.cancel, clickListener)
    	.setOnCancelListener(cancelListener)
    	.create()
    	.show();
	}

	/**
	 * Only the first grant result is checked, since a single permission is requested. The pending
	 * state is cleared for every code, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
	    switch (requestCode) {

		case requestRingtoneAccess:
	    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
	    	}
			break;
	
		case requestNotificationSetting:
	    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
	    	}
			break;
	
		case requestAlarmSetting:
	    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
	    	}
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
	    }
		
        permissionRequestCode = -1;
     	pendingTrackIndex = -1;
	}
	
	/**
	 * The flow resumes only when access is now granted and both pending values survived; otherwise
	 * the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == requestWriteSettingsAccess) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtoneAccess(permissionRequestCode, pendingTrackIndex);
				}
			} else {

				// Clear the pending request.
		        permissionRequestCode = -1;
		     	pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * The list's cursor moves even when no service is bound or the adapter has no item, so the
	 * next play starts there. The item is read from the adapter, which holds the same playlist
	 * object. Nulling trackTitleView makes syncPlaybackState rewrite the title. When unbound, the
	 * method binds with the play intent and leaves the UI sync to onServiceConnected.
	 */
	private void playTrack(final int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		// Use the adapter to get the selected track item.
		AudioListAdapter mediaAdapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = mediaAdapter != null ? (AudioItem) mediaAdapter.getItem(position) : null;
		
		if (item != null && audioService != null) {
				
			// Ensure that the player is using this playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
	    	audioService.setAutoPlay(false);

	    	// Start the service at the given position.
	    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			syncPlaybackState();
		}
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
 		Dialog dialog;

		switch (dialogId) {

		case DIALOG_GETTING_TRACK_INFO:
		{
			ProgressDialog progressDialog;
			
			dialog = progressDialog = new ProgressDialog(Radio190687.this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the lookup and removes the dialog only when a
			// task exists. Removing it makes the next showDialog rebuild it and run
			// onPrepareDialog again.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					
					// Cancel the running metadata lookup.
    				if (metadataTask != null) {
    					metadataTask.cancel(true);
    					metadataTask = null;
    					gettingTrackInfo = null;
                        Radio190687.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
    				}
				}
			});
		}
		break;
		
		case DIALOG_TRACK_INFO:
	        LayoutInflater factory = LayoutInflater.from(Radio190687.this);
	        // Kept in a field because onPrepareDialog fills its text views and onSaveInstanceState
	        // reads its scroll offset.
	        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(Radio190687.this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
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
			
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		
		return dialog;
	}

		// Save enough data to reconstruct a dialog. 
		boolean showingTrackInfo;
		/**
		 * These fields hold enough to rebuild the info dialog after recreation;
		 * onSaveInstanceState writes them all. metadataTask is held only so the lookup can be
		 * cancelled.
		 */
		int trackInfoScrollY;
		String trackInfoTitle;
		String trackInfoAlbum;
		String trackInfoArtist;
		String trackInfoYear;
		String trackInfoShoutcast;
		String trackInfoDescription;
		TrackInfoTask metadataTask;
		AudioItem gettingTrackInfo;
		/**
		 * Compared by isNewHtml against a live stream's URI to decide whether it is looked up
		 * again.
		 */
		volatile String lastBadHtml;
		private View trackInfoView;
	
		/**
		 * For the info dialog, each optional field shows its heading, divider and text only when
		 * non-empty, and a missing title falls back to track_has_no_title. For the progress
		 * dialog, preparing it starts the asynchronous lookup.
		 */
		@Override
		protected void onPrepareDialog(int id, Dialog dialog) {
			super.onPrepareDialog(id, dialog);

			switch (id) {
				
				case DIALOG_TRACK_INFO:

					if (showingTrackInfo && trackInfoView != null) {
					
				    	// Restore the text fields of the dialog.
						TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleText != null) {
							titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						}
						
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
						} else {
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
						
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
						} else {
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
						
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
						} else {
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
						
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
						} else {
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
						
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null) {
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);
								final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scroll != null) {
									// The scroll offset is applied in a posted runnable, because a
									// ScrollView cannot be scrolled before it has been laid out.
									scroll.post(new Runnable() { 
										@Override
										public void run() { 
											scroll.scrollTo(0, trackInfoScrollY); 
										} 
									});
								}
							}
						} else {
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
					}
					break;
					
				case DIALOG_GETTING_TRACK_INFO:
					
					// Copied to a local final so the listener below captures a value that later
					// changes to the field cannot affect.
					final AudioItem gettingTrackInfo = this.gettingTrackInfo;
					if (gettingTrackInfo != null) {

						// A live stream is queried for Shoutcast data only when its URL differs
						// from lastBadHtml. Otherwise the dialog opens at once with an empty
						// result.
						if (gettingTrackInfo.type.isLiveStream()) {
							
							// Only look the stream up again if its address was not a bad one before.
							if (isNewHtml(gettingTrackInfo.uri)) {

								// The Downloader result goes to showTrackInfo, which closes the
								// progress dialog and opens the info dialog.
								this.gettingTrackInfo = gettingTrackInfo;
								Downloader.DownloadListener listener = new Downloader.DownloadListener() {
									
									@Override
									public void onResult(DownloadResult result) {
										showTrackInfo(gettingTrackInfo, result);
									}
								};
								Downloader task = new Downloader(listener);
								metadataTask = task;
								task.execute(new String[] { gettingTrackInfo.uri });
								return;
							}
							// Shows the dialog straight away with an empty result, which leaves
							// only the title and description.
							showTrackInfo(gettingTrackInfo, DownloadResult.empty());
							return;
						}
							
						// Track info can be retrieved directly from the file or URL.
						this.gettingTrackInfo = gettingTrackInfo;
						Downloader.DownloadListener listener = new Downloader.DownloadListener() {
							
							@Override
							public void onResult(DownloadResult result) {
								showTrackInfo(gettingTrackInfo, result);
							}
						};
							
						// Bundled assets are read through a file descriptor; anything else goes to
						// UrlMetadataTask with its URI.
						if (gettingTrackInfo.isAsset()) {

							// Read the metadata from the bundled asset.
							AssetMetadataTask task = new AssetMetadataTask(listener);
							metadataTask = task;
							try {
								String filePath = gettingTrackInfo.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "Radio190687/radio_playlist_14" and uri "a.mp3"
								// give "Radio190687/radio_playlist_14/a.mp3". A null or empty
								// folder leaves the uri unchanged.
								String assetPath = folder != null && !"".equals(folder) ? folder + "/" + filePath : filePath;
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
								return;
								
							} catch (IOException e) {
								// When the asset cannot be opened, the lookup state is cleared and
								// the progress dialog is removed without showing any info.
								e.printStackTrace();
								metadataTask = null;
								this.gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
								return;
							}
						}
								
						// Read the metadata from the remote file.
						UrlMetadataTask task = new UrlMetadataTask(listener);
						metadataTask = task;
						task.execute(new String[] { gettingTrackInfo.uri });
						return;
					}
					
					// With no item to look up, the progress dialog is removed in a posted
					// runnable, so removal happens after the current showDialog call returns.
					if (handler != null) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
					break;

				default:
					break;
				}
		}

	/**
	 * A null URI counts as not new, so such a live stream gets an empty result and no network
	 * lookup.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
		
	/**
	 * The task references are cleared at once, and the dialog work is posted to the handler so it
	 * runs on the main thread after the current callback. The title gains the song title after two
	 * line separators when one was found. The status lines are built only for a non-empty result,
	 * which is compared by reference with DownloadResult.empty().
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result) {
		metadataTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					String status = "";
					if (result != null && result != DownloadResult.empty()) {

						// Show the track title.
						String eol = System.getProperty("line.separator");
						String title = result.getSongTitle();
						if (title.length() > 0) {
							trackInfoTitle = item.title + eol + eol + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						
						// Then show the Shoutcast status.
						boolean online = result.status != 0;
						// A non-zero result status counts as online. Listener, peak, maximum and
						// bitrate lines follow, each after a line separator.
						status = getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline);
						status = status + eol + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						status = status + eol + getString(R.string.metadata_peak_listeners, result.peakListeners);
						status = status + eol + getString(R.string.metadata_max_listeners, result.maxListeners);
						status = status + eol + getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = status;
					// Artist, album and year are always cleared, so the dialog shows only title,
					// status text and the item description.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A fresh result always opens the dialog at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	private void setTrackTitle(String title) {
		
		// Set the Activity track title.
		statusText = title;
		// The view is looked up lazily; onStop and playTrack null it so the next call finds it
		// again.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String title) {
		
		// Set the Activity current time position.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(title);
		}
	}

	/**
	 * A single Toast is reused and its text replaced, so repeated mode changes do not queue up
	 * toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to this list, to the service's list and to preferences, where
	 * getPlaylistMode reads it first. commit writes synchronously before the toast is shown.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name, so renaming a PlaylistMode constant breaks reading older
				// values.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service gets the mode through its own setter, and the stored name under REPEAT_MODE is
	 * read back by getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Before the menu exists there is no item to animate, so only refreshPending is set;
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshProgress() {
		boolean pending;
		if (refreshMenuItem != null) {
			RefreshIndicator.start(refreshMenuItem);
			pending = false;
		} else {
			// Show the progress once the menu item exists.
			pending = true;
		}
		refreshPending = pending;
	}

	/**
	 * refreshPending is cleared even without a menu item, so a finished refresh is not replayed
	 * when the menu is built.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			RefreshIndicator.stop(refreshMenuItem);
		}
		refreshPending = false;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Does nothing until currentTimeView has been looked up. When it runs, the time text is left
	 * visible, whatever the blink phase was.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The cache service maps a cache file name to a path; the check requires a bound service and a
	 * non-empty name.
	 */
	private boolean cacheFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	private static String formatPosition(int position) {
		return TimeFormatter.format(position);
	}

	// The stored mode; repeat is off until one is stored.
	private Playlist.RepeatMode getRepeatMode() {
		// A stored name that matches no RepeatMode constant makes valueOf throw.
		return Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private static boolean isDurationKnown() {
		return false;
	}

	private static boolean isTimeShown() {
		return true;
	}

	private static boolean isNowPlayingShown() {
		return true;
	}

	private static boolean isAutoplayEnabled() {
		return false;
	}

	/*
	 * Respond to PlaylistManager broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * LOADED and EXPANDED both adopt the manager's current playlist, reapply the stored repeat
		 * and shuffle modes, reconcile it with the service and redraw the list. LOADED also saves
		 * the file and resyncs the controls. EXPANDED stops the refresh spinner. NOT_LOADED starts
		 * an expansion, and an ERROR for a failed expansion stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

	    	Playlist playlist = null;
			
			String action = intent.getAction();
			// setAndPlay is computed before this.playlist is replaced, so it compares the service
			// list with the previous activity list.
			if ("com.mivorio.dev665279.app677809.Radio190687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// Only hand the loaded playlist to the service when it is idle or already using this playlist.
				boolean setAndPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Radio190687.this.playlist));
				
				// Restore Repeat and Shuffle mode from Activity.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getPlaylistMode();
				
				// Update existing playlist details in this activity.
				playlist = Radio190687_PlaylistManager.getCurrentPlaylist();
				// When the manager has no current playlist, the broadcast changes nothing.
				if (playlist != null) {
					Radio190687.this.playlist = playlist;
					Radio190687.this.playlist.repeatMode = repeatMode;
					Radio190687.this.playlist.shuffleMode = shuffleMode;
				
					// Runs after this.playlist has been replaced, so inside
					// refreshPlaylistFromService this.playlist and its argument are the same
					// object.
					refreshPlaylistFromService(Radio190687.this.playlist);
					refreshPlaylistView();

			    	// Save the playlist in case it was refreshed or only the mode was changed.
					savePlaylistFile();
					
					if (setAndPlay) {
						audioService.setPlaylist(Radio190687.this.playlist);
						audioService.playerType = 3;
					}
					
					isDurationKnown();
					isTimeShown();
					syncPlaybackState();
					
					// A service paused on this list makes the time text blink again after the
					// reload.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isAutoplayEnabled();
				}
				
			} else if ("com.mivorio.dev665279.app677809.Radio190687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				
				// No saved playlist: expand it from the resources.
				expandPlaylist();
				
			} else if ("com.mivorio.dev665279.app677809.Radio190687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
				// Nothing to do once the playlist is saved.
				
			} else if ("com.mivorio.dev665279.app677809.Radio190687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
	    		// Same handover rules as LOADED, but the expanded list is not saved here; the
	    		// SAVE_AFTER_EXPANDING extra sent by expandPlaylist asks the manager to save it.
	    		boolean setAndPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Radio190687.this.playlist));
				
				// Restore Repeat and Shuffle mode from Activity.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getPlaylistMode();
				
				// Update existing playlist details in this activity.
				playlist = Radio190687_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio190687.this.playlist = playlist;
					Radio190687.this.playlist.repeatMode = repeatMode;
					Radio190687.this.playlist.shuffleMode = shuffleMode;
				
					refreshPlaylistFromService(Radio190687.this.playlist);
					refreshPlaylistView();

					if (setAndPlay) {
						audioService.setPlaylist(Radio190687.this.playlist);
						audioService.playerType = 3;
					}
					isAutoplayEnabled();
				}
		    	// Runs even when no playlist came back, so the spinner always stops on this
		    	// broadcast.
		    	stopRefreshProgress();

			} else if ("com.mivorio.dev665279.app677809.Radio190687.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				String status = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS");
    			if (status != null) {
    				// valueOf throws on a status name that is not a PlaylistStatus constant.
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
	 * Background pass that reconciles each playlist item's cache entry with its file on disk and
	 * with the player state. It reports whether any entry changed, so onPostExecute can redraw the
	 * list. Everything is read through the activity field, which must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio190687 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

			// Check the cache entry of each playlist item against its file and the player state.
			boolean dataChanged = false;
		
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				
				// Both settings are read once per run, so a change during the loop applies from
				// the next run.
				boolean isCacheEnabled = CacheSettings.isCacheEnabled();
				boolean isDownloadAllowed = CacheSettings.isDownloadAllowed();
				
				if (activity.audioService != null) {
					
					// Only the service's current item on this same list receives a player state
					// below.
					boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int itemCount = activity.playlist.size();
					for (int index = 0; index < itemCount && !isCancelled(); index++) {
						
						AudioItem track = activity.playlist.getItem(index);
						if (track != null) {
							
							String mediaFileUrl = track.uri;
							boolean isCurrentItem = track.isSameAs(currentItem);
							
							if (activity.audioCacheService.isInCache(mediaFileUrl)) {
								
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(mediaFileUrl);
								// A cached flag is dropped when caching is off or the file is
								// gone. A DOWNLOADED entry becomes cached when its file exists, or
								// is reset to NONE otherwise; both outcomes count as a change.
								if (cacheItem.cached) {
									if (!(isCacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setCached(mediaFileUrl, false);
										dataChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isCacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setCached(mediaFileUrl, true);
									} else {
										activity.audioCacheService.setState(mediaFileUrl, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
								
								// Download the files which are queued.
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start only when downloads are allowed and the
								// track is downloadable and not a live stream.
								if (isDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.download(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isCurrentItem)) {
									// Items that are not being played are marked as stopped.
									activity.audioCacheService.setState(mediaFileUrl, CacheItem.CacheState.STOPPED);
									// A PLAYING or STREAMING mark on any entry that is not the
									// service's current track is replaced with STOPPED.
									dataChanged = true;
								}
							}
							
							// The current item gets STREAMING or PLAYING while the service plays,
							// or PAUSED while paused. In any other player state the item is
							// skipped without a change.
							if (isCurrentList && isCurrentItem) {
								
								// Show the player state on the current item.
								AudioCacheService service;
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										playState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									playState = CacheItem.CacheState.PAUSED;
								}
								service.setState(mediaFileUrl, playState);
								dataChanged = true;
							}
						}
					}
					
				} else {

					// Check the cache state for each item and ensure the backing file exists.
					int itemCount = activity.playlist.size();
					// Without a bound player only the file checks run; queued downloads and play
					// states are left untouched.
					for (int index = 0; index < itemCount && !isCancelled(); index++) {
						
						AudioItem track = activity.playlist.getItem(index);
						if (track != null) {
							
							String mediaFileUrl = track.uri;
							if (activity.audioCacheService.isInCache(mediaFileUrl)) {
								
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(mediaFileUrl);
								if (cacheItem.cached) {
									if (isCacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setCached(mediaFileUrl, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (isCacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setCached(mediaFileUrl, true);
									} else {
										activity.audioCacheService.setState(mediaFileUrl, CacheItem.CacheState.NONE);
									}
								}
								dataChanged = true;
							}
						}
					}
				}
			}
			
			return dataChanged;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean dataChanged = (Boolean) result;
			// The result is a Boolean from doInBackground. Rows are redrawn only when the task was
			// not cancelled and something changed.
			if (!isCancelled() && dataChanged && activity.recyclerView != null) {
				// Only update the UI if the data has changed.
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

    /**
     * True when the service holds a list that isSameAs this one, whether or not audio is playing.
     */
    private boolean isPlayingThisPlaylist() {
    	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }	
	
	/**
	 * Writes to this activity's own preferences, unlike the repeat and shuffle modes in
	 * getAppPreferences. Only listIndex is read back here, by restoreListPosition.
	 */
	private void saveListPosition() {
		
		// Save the current track position and scroll state.
		if (layoutManager != null) {
        	int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        	// With no fully visible row, NO_POSITION is stored as 0, so the list restores to the
        	// top.
        	if (firstVisible == RecyclerView.NO_POSITION) {
        	    firstVisible = 0;
        	}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private void restoreListPosition() {
		
		// Restore the scroll state.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to 0 when nothing was saved, which scrolls to the first row.
			int firstVisible = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisible);
			}
		}
	}
	
	/**
	 * A named preferences file rather than the per-activity one, so modes stored here are shared
	 * with any code that opens the same file name.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev665279.app677809.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.PlaylistMode getPlaylistMode() {
		
		SharedPreferences prefs = getAppPreferences();
		// The stored name wins. Without one, the mode comes from this list, then from the service,
		// then defaults to SEQUENTIAL. A stored name that is not a PlaylistMode constant makes
		// valueOf throw.
		Playlist.PlaylistMode shuffleMode = prefs.contains("PLAYLIST_MODE") ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", null)) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getPlaylistMode();
			} else {
				shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		
		// The pause button shows only while playing this list. Example: if the service plays
		// another screen's list, play stays visible here.
		boolean isCurrentList = playing && isPlayingThisPlaylist();
		
		// Hide the play button if playing.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentList) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		// Make pause button visible if playing.
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentList) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
		
	}

	/**
	 * Before Android M no runtime write-settings access exists, so this counts as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
    
    private boolean isPhoneCapable() {
		TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as phone-capable; only PHONE_TYPE_NONE rules
		// ringtones out.
		return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

    /**
     * Returns the display name used in the error toasts; any type other than the three sound
     * constants throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
    	int typeName;
		switch (type) {
		case RINGTONE_TYPE_RINGTONE:
			typeName = R.string.ringtone;
			break;
					
		case RINGTONE_TYPE_ALARM:
			typeName = R.string.alarm_sound;
			break;
			
		case RINGTONE_TYPE_NOTIFICATION:
			typeName = R.string.notification_sound;
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		
		return getString(typeName);
    }
    
	/**
	 * Checks run in order: external storage mounted, a playlist, a valid position, not a live
	 * stream, and a phone-capable device when the type is ringtone. Only then does
	 * SetRingtoneService receive the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int position, int ringtoneType) {
		
		// Set the selected file as the specified sound type.
		if (isExternalStorageMounted()) {
	        if (playlist != null) {
	        	AudioItem item = null;
	        	if (playlist.isValidIndex(position)) {
	        		item = playlist.getItem(position);
	        	}
	        	if (item != null) {
		        	
	    			if (item.type.isLiveStream()) {
	    				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	    				
					} else if (!isPhoneCapable() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
	            		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	            		
	        		} else {
	        			
	        	    	Intent intent = new Intent(this, SetRingtoneService.class);
	        	    	intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_ITEM", item);
	        	    	intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	        	    	intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	        	    	startService(intent);
	        		}
	        	} else {
	        		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        	}
	        } else {
	        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	private ServiceConnection playerConnection = new ServiceConnection() {
		
	    // After the UI sync, the two lists are merged in one direction. A non-empty service list
	    // that isSameAs this one replaces the activity's list, so both share one object; otherwise
	    // this list is handed to the service. Pending autoplay then runs under the same rules as
	    // in refreshPlaylistView.
	    @Override
	    public void onServiceConnected(ComponentName name, IBinder playerService) {
	      // serviceRef.get() can yield null; the checks that follow guard on audioService before
	      // using it.
	      audioService = (AudioService) ((LocalBinder) playerService).serviceRef.get();
	      serviceBound = true;
	      isTimeShown();
	      syncPlaybackState();

	      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
	      }
	      
	  	  if (playlist != null && audioService != null) {
	  		
	  		// Use the service playlist if it is the same as the activity playlist.
	  		Playlist servicePlaylist = audioService.getPlaylist();
	  		if (servicePlaylist != null && servicePlaylist.size() != 0) {
	  			// After adopting the service list, the adapter is pointed at that same object so
	  			// rows reflect the service's cursor.
	  			if (playlist.isSameAs(servicePlaylist)) {
		    		playlist = servicePlaylist;
		        	audioService.playerType = 3;
		        	audioService.setAutoPlay(isAutoplayEnabled());
		        	isAutoplayEnabled();
		        	
			        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
	  			}
	  		} else {
	  			
	        	// Make sure the service will pick up this list for playing.
	        	audioService.setPlaylist(playlist);
	        	audioService.playerType = 3;
	        	audioService.setAutoPlay(isAutoplayEnabled());
	  		}
	  		isAutoplayEnabled();
	    	
			// && binds tighter than ||, so this reads stopped OR (paused AND on another list).
			// After adopting the service list above, a paused service never qualifies.
			boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
			if (autoPlayIndex >= 0) {
				if (canAutoPlay) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
				autoPlayPending = false;
				return;
			}
			if (autoPlayPending) {
				if (canAutoPlay) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
	      }
	    }
	
	    // Only the bound flag is cleared; audioService still holds the last reference.
	    @Override
	    public void onServiceDisconnected(ComponentName name) {
	      serviceBound = false;
	    }
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
	    // The shared audio_cache.dat file is made current first, then this activity's own cache
	    // file is merged into it.
	    @Override
	    public void onServiceConnected(ComponentName name, IBinder cacheService) {
	      audioCacheService = (AudioCacheService) ((LocalBinder) cacheService).serviceRef.get();
	      cacheBound = true;
	    	
	      audioCacheService.setCurrentCache("audio_cache.dat");
	      audioCacheService.mergeCache("Radio190687_cache.dat");
	      isAutoplayEnabled();
	    }
	  
	    @Override
	    public void onServiceDisconnected(ComponentName name) {
	      cacheBound = false;
	      pendingLoader = null;
	      isAutoplayEnabled();
	    }
	};
	
	// Blinks the current time while paused.
	private Blinker blinker = new Blinker(new Runnable() {
			// Each run flips the time text between visible and invisible; stopBlinking restores it
			// to visible.
			@Override
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
					textVisible = !textVisible;
				}
			}
		});

	/**
	 * Reposts itself every 1000 ms for as long as the service reports playing, so the chain ends
	 * on its own after a pause or stop. A position of -1 shows "0:00". Without a seek bar the
	 * repost goes through currentTimeView.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(formatPosition(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					isTimeShown();
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setCurrentTimeText(formatPosition(currentPosition));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Binding, receiver registration and the UI sync happen here, paired with their removal in
	 * onStop.
	 */
	@Override
    public void onStart() {
		super.onStart();

    	// Load the stream type setting on start.
		streamMode = PodcastPreferences.getStreamMode(this);
		
		// Bind to the player service.
    	if (!serviceBound && !serviceBinding) {
    		// Set before bindService, so a second onStart during a pending connection does not
    		// bind again.
    		serviceBinding = true;
			final Intent intent = new Intent("com.mivorio.dev665279.app677809.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
    	
		// Register the AudioServiceReceiver to show what the player is doing.
    	if (audioReceiver == null) {
	    	// All three receivers are registered through the local broadcast manager, so they only
	    	// receive broadcasts sent inside this app.
	    	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.mivorio.dev665279.app677809.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
	        audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
    	}
    	
    	// Register for intents from the SetRingtoneService.
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
	        ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		// Register for intents from the PlaylistManager.
		if (playlistReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app677809.Radio190687.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev665279.app677809.Radio190687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev665279.app677809.Radio190687.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev665279.app677809.Radio190687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev665279.app677809.Radio190687.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		
		// Set as much of the Activity state as possible from the service state.
		syncPlaybackState();
	}
	
	/**
	 * Only acts when the service holds this list. The title is set only when trackTitleView is
	 * null, which holds after onStop, after playTrack, or before the first lookup. The progress
	 * updater is started when the service is playing. audioService is cleared only in onDestroy,
	 * so after onStop this can use the reference from the earlier binding.
	 */
	private void syncPlaybackState() {
		
		// Restore playing state to the screen if possible.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {

				// Otherwise the title already shown is left as is, so broadcast text is not
				// overwritten by a stale value.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
					
				int currentPosition = audioService.getPosition();
				setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
	        
		// Ask the PlaylistManager to load the saved playlist if it is not older than maxAge.
    	Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190687.PlaylistManager.action.LOAD", null, this, Radio190687_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}
	
	private void savePlaylistFile() {
		
		// Ask the PlaylistManager to save the current playlist.
    	Intent intent = new Intent("com.mivorio.dev665279.app677809.Radio190687.PlaylistManager.action.SAVE", null, this, Radio190687_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    	// The list to save travels through the manager's static slot, so it must be published
    	// before the service intent is sent.
    	Radio190687_PlaylistManager.setCurrentPlaylist(playlist);
    	
		startService(intent);
	}
	

	@Override
	protected void onRestart() {
     	super.onRestart();

		// Only expandable playlists are reloaded. An EXPANDED status triggers a fresh expansion,
		// SAVED loads the file with the one-day age limit, and other statuses do nothing here.
		if (playlistExpandable) {
			
			// If required, reload or expand the playlist.
			AdHelper.onActivityRestart();
			PlaylistStatus status = Radio190687_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
}
