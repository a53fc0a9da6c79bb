/*
 * Runs a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView and
 * drives playback through a bound AudioService by sending it play, pause, stop, next and previous
 * intents. Playback changes come back as local broadcasts to AudioServiceReceiver, which updates
 * the title, seek bar, elapsed time and play/pause buttons, while progressUpdater polls the
 * service once a second during playback. Loading, expanding and saving the playlist go through
 * Radio190684_PlaylistManager as a started service, whose broadcasts replace the playlist field,
 * copy the stored shuffle and repeat modes into it and hand it to the audio service. The binding
 * and all three receivers are set up in onStart and removed in onStop, so code that needs the
 * service must tolerate audioService being null. Context menus and dialogs cover track info
 * lookup, sharing, caching and setting device sounds behind write-settings and storage permission
 * checks.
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
import unnamed.TrackInfo;
import unnamed.TrackInfoListener;
import unnamed.TrackInfoTask;
import unnamed.UrlMetadataTask;

/**
 * Implementing the view and adapter listener interfaces lets the control buttons and every list
 * row report clicks and context-menu requests straight back to this activity.
 */
public class Radio190684 extends MivorioActivity implements View.OnClickListener,
		AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener  {
	private static boolean enabledFlag = true;
	/**
	 * Static, so every instance of this screen uses the same checker; isParentReachable passes it
	 * this activity and the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Set at the start of onCreate; onStart registers and onStop unregisters all three receivers
	 * through it, so those calls depend on onCreate having run.
	 */
	private LocalBroadcastManager receiverRegistry;
	
	private int toolbarColor;
	/**
	 * -1 means not yet chosen; onCreate fills it from AppInfo.getDefaultSourceId, and the share
	 * actions pass it to AppInfo.getName when they fall back to sharing the app name.
	 */
	int accentColor = -1;

    /**
     * Set from the binder in audioServiceConnection and cleared in onDestroy; it can be null
     * before the first bind, so each use checks it first.
     */
    private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The pending sound type (1 ringtone, 2 notification, 3 alarm) and its playlist index, kept
	 * across the write-settings screen and the storage permission dialog; -1 in both means nothing
	 * is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemId = -1;


	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private StreamMode streamMode = StreamMode.STREAM;

	private boolean cacheServiceBound;

	/**
	 * Filled by audioCacheServiceConnection; while it is null, the download and delete context
	 * actions build an intent for AudioCacheService instead of calling it.
	 */
	private AudioCacheService audioCacheService;

    /**
     * The list the adapter shows. Playlist manager broadcasts replace it with a freshly loaded
     * object, and on connection it may be swapped for the service's own instance when both
     * describe the same list.
     */
    private Playlist playlist;
    private CacheRequest cacheSession;
    
    /**
     * The last text given to setTrackTitle; it is saved in the instance state, and the stop and
     * now-playing handlers compare it with the no_track string before blanking the title.
     */
    private String statusText;
    
	private TextView trackTitleView;
	private SeekBar seekBar;  
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
    
    protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Created once and reused, so a new message replaces the one on screen.
	 */
	private Toast toast = null;
	
	private int themeTextColor = -536870913;
	private int themeTintColor = -536870913;
	
	/**
	 * serviceStartRequested stops onStart from binding a second time while a bind is already under
	 * way; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * Cancelled and dropped in onStop; its loop checks isCancelled on every item.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and whether a
	 * selected entry acts; the three sound options start off and sharing starts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Flipped by each blinker tick to alternate the elapsed-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Built when the activity is constructed, so posts from it run on the main thread where
	 * dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;

	/**
	 * Text shown by the track-info dialog (id 2). showTrackInfo or the metadata listener fills
	 * these fields, and onSaveInstanceState stores them so a recreated dialog shows the same
	 * values.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while the progress dialog (id 3) is up; it is saved as
	 * a Parcelable, and onCreate treats its presence as a track-info view to restore.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose status download called onStatus; isNewHtml rejects that
	 * uri so it is not fetched again. volatile makes the latest write visible to any thread that
	 * reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * A track index from the launching intent (-1 for none) and a flag to start track 0. Whichever
	 * of onServiceConnected and refreshPlaylistAdapter first runs with both a playlist and a
	 * service consumes and clears them.
	 */
	private int autoPlayTrackIndex = -1;
	private boolean autoPlayPending;
	/**
	 * True when the resource arrays describe a list that the playlist manager must expand; it
	 * decides whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;

	/**
	 * The refresh action item, or null when the menu is not built yet or the action was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when startRefreshAnimation runs before the menu exists, so onCreateOptionsMenu can start
	 * the animation once the item is there; it is saved in the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh action stays in the options menu; true whenever the list is
	 * expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * Turns the audio service's local broadcasts into UI updates: state changes, position ticks,
	 * now-playing text and error messages.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this screen's list, so a
			// service playing another list never changes these controls.
			if (!isPlayingPlaylist()) {
				return;
			}
			
			if ("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.STATE");
				intent.getIntExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of an AudioService.PlaybackState constant;
				// valueOf rejects any other string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				// Each state sets the buttons and the time view. Preparing and Stopped reset the
				// seek bar and time to 0:00, Paused starts the blink, and Playing stops it.
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					// Stopping the blinker can leave the time view hidden mid-blink, so it is made
					// visible again.
					if (blinkTask != null && currentTimeView != null) {
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if (blinkTask != null && currentTimeView != null) {
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTask != null) {
						blinkTask.start();
					}
					break;
				
				case Stopped:
					// onStop drops the seek bar reference, so it is looked up again before it is
					// reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkTask != null && currentTimeView != null) {
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// The title is blanked on stop unless it already shows the no_track text;
					// NOW_PLAYING_TEXT_CHANGED applies the same rule while the service is stopped.
					if (statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}
				// Row appearance follows the playback state, so every state broadcast redraws the
				// list. This assumes onCreate has already set recyclerView.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED".equals(action)) {
				// Both branches update the elapsed-time text from SEEK_POSITION (0 when the extra
				// is missing); only the seek bar update needs the bar to have been found.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
					return;
				} else {
					int position = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
					return;
				}
			} else if ("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows no_track. A non-empty text is replaced by "" when
				// the service is stopped and the title is not showing no_track, which keeps a
				// stopped player's title blank.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev665279.app677809.broadcast.ERROR".equals(action)) {
				// An error message replaces the title text and is kept in statusText; a broadcast
				// without a message changes nothing.
				String msg = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}

	}

	/**
	 * Brings the cache service's per-track records in line with the files on disk and, when the
	 * service is bound, with its playback state. It runs off the main thread and returns whether
	 * any record changed, so onPostExecute redraws only when needed. The activity field must be
	 * set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio190684 activity;
		
		@Override
		protected Object doInBackground(Object... params) {
			// With no playlist or no cache service there is nothing to check, and false is
			// returned.
			boolean changed = false;

        	if (activity.playlist == null ||
            	activity.audioCacheService == null) {
    			if (activity.playlist != null) {
					AudioCacheService cacheService =
						activity.audioCacheService;
        		}
        		return changed;
        	}

			// Both settings are read once per run, so a change during the loop takes effect on the
			// next run.
			boolean cachingEnabled = CacheSettings.isCacheEnabled();
	    	boolean downloadEnabled = CacheSettings.isDownloadAllowed();

	    	if (activity.audioService != null) {
				// The rules that move a row's state to playing, paused or stopped apply only when
				// the service plays this list.
				boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

				// When the service plays another list, rows are compared with AudioItem.empty()
				// rather than with the service's item.
				AudioItem currentTrack =
					isPlaylist ?
					activity.audioService.getCurrentItem() :
					AudioItem.empty();

	        	int trackCount = activity.playlist.size();
	        	for (int i = 0; i < trackCount; ++i) {
	        		// Checked before each item, so cancel(true) from onStop ends the loop at the
	        		// next item rather than mid-update.
	        		if (isCancelled()) {
	        			break;
	        		}
	            	AudioItem item = activity.playlist.getItem(i);
	            	if (item != null) {
	            		String url = item.uri;
						boolean isCurrent = item.isSameAs(currentTrack);
		            	if (activity.audioCacheService.isInCache(url)) {
		            		// Is audio file cached?
		            		CacheItem ci = activity.audioCacheService.getCacheItem(url);
		            		// A record marked cached whose caching is off, whose file name is
		            		// empty or whose file is gone is unmarked. A DOWNLOADED record is
		            		// marked cached when its file exists and reset to NONE otherwise;
		            		// either way the run reports a change.
		            		if (ci.cached) {
			            		// Is cache option disabled or the cached
			            		// file doesn't exist?
			            		if (!cachingEnabled ||
		        					activity.audioCacheService == null ||
		        					ci.fileName == null ||
		        					ci.fileName.length() <= 0 ||
		        					!new File(activity.audioCacheService.getFilePath(ci.fileName)).exists()) {
				            		activity.audioCacheService.setCached(url, false);
									changed = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
			            		// Is cache option disabled or the cached
			            		// file doesn't exist?
			            		if (!cachingEnabled ||
		        					activity.audioCacheService == null ||
		        					ci.fileName == null ||
		        					ci.fileName.length() <= 0 ||
		        					!new File(activity.audioCacheService.getFilePath(ci.fileName)).exists()) {
				            		activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
								} else {
				            		activity.audioCacheService.setCached(url, true);
								}
			            		changed = true;
		            		}
		            		
							// A QUEUED item is sent for download again only when downloads are
							// allowed and it is downloadable and not a live stream. A PLAYING or
							// STREAMING record that is not the service's current track is moved to
							// STOPPED.
							CacheItem.CacheState state = ci.state;
							if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) {
								if (!isPlaylist || !isCurrent) {
					        		activity.audioCacheService.setState(
					        			url, CacheItem.CacheState.STOPPED);
					        		changed = true;
					        	}
							}
		            	}

		            	// The service's current track gets its state from the service: STREAMING
		            	// or PLAYING while playing, PAUSED while paused. In any other state
		            	// continue leaves the record as it was.
		            	if (isPlaylist && isCurrent) {
		            		CacheItem.CacheState state;
		            		if (activity.audioService.isPlaying()) {
		    					state = activity.audioService.isStreaming() ?
		    							CacheItem.CacheState.STREAMING :
		    							CacheItem.CacheState.PLAYING;
		    				} else if (activity.audioService.isPaused()) {
		    					state = CacheItem.CacheState.PAUSED;
		    				} else {
		    					continue;
		    				}
		            		activity.audioCacheService.setState(url, state);
		            		changed = true;
		            	}
	            	}
	        	}
        	} else {
	        	// Since audio service isn't running,
	        	// clean up cache state.
	        	
	        	int trackCount = activity.playlist.size();
	        	// Only on-disk consistency is checked here, with the same file tests as above;
	        	// queued and playing states are not touched.
	        	for (int i = 0; i < trackCount; ++i) {
	        		if (isCancelled()) {
	        			break;
	        		}
	            	AudioItem item = activity.playlist.getItem(i);
	            	if (item != null) {
	            		String url = item.uri;
		            	if (activity.audioCacheService.isInCache(url)) {
		            		// Is audio file cached?
		            		CacheItem ci = activity.audioCacheService.getCacheItem(url);
		            		if (ci.cached) {
			            		// Is cache option disabled or the cached
			            		// file doesn't exist?
			            		if (!cachingEnabled ||
		        					activity.audioCacheService == null ||
		        					ci.fileName == null ||
		        					ci.fileName.length() <= 0 ||
		        					!new File(activity.audioCacheService.getFilePath(ci.fileName)).exists()) {
				            		activity.audioCacheService.setCached(url, false);
								} else {
									// A cached record whose file is still present needs no change,
									// so the item is skipped without setting changed.
									continue;
								}
			            		changed = true;
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
			            		// Is cache option disabled or the cached
			            		// file doesn't exist?
			            		if (!cachingEnabled ||
		        					activity.audioCacheService == null ||
		        					ci.fileName == null ||
		        					ci.fileName.length() <= 0 ||
		        					!new File(activity.audioCacheService.getFilePath(ci.fileName)).exists()) {
				            		activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
								} else {
				            		activity.audioCacheService.setCached(url, true);
								}
			            		changed = true;
		            		} else {
		            			continue;
		            		}

		            	}
	            	}
	        	}
        	}
                
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground returns a boxed boolean on every path, so this cast holds. The list
			// is redrawn only when something changed and the task was not cancelled.
			boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
	            if (activity.recyclerView != null) {
	                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	                if (adapter != null) {
	                	adapter.notifyDataSetChanged();
	                }
	            }
            }
		}

		@Override
		protected void onCancelled() {
		}
		
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Takes the cache service from the binder's serviceRef, selects audio_cache.dat as its current
	 * cache and then calls mergeCache with this screen's Radio190684_cache.dat.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.mergeCache("Radio190684_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// A lost connection also drops cacheSession. audioCacheService keeps its last value.
			cacheSession = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time view between visible and invisible, so the time blinks
	 * while playback is paused; the Paused state starts it, and Playing, Stopped and onStop stop
	 * it.
	 */
	private Blinker blinkTask =
		new Blinker(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
					blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}

	});

	/**
	 * On connection the UI is refreshed, the playlist is handed over or adopted, and any pending
	 * auto-play runs.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;

			// A blink is restarted only when the service is paused on this screen's list, so
			// returning to a paused player shows the same blinking time.
			updatePlaybackUi();
			if (audioService != null) {
				if (isPlayingPlaylist()) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			}
			// A service with no list or an empty list receives this screen's list. A service
			// already playing the same list keeps it, and the screen and adapter switch to the
			// service's object so both share one current index.
			if (playlist != null &&
				audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null ||
					servicePlaylist.size() == 0) {

					// If the service has no playlist, give
					// it the current list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// The service already plays this list,
					// so use the service's instance.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						AudioListAdapter listAdapter = (AudioListAdapter) adapter;
						listAdapter.setPlaylist(servicePlaylist);
					}
				}
				// Auto-play starts only when the service is stopped, or paused on a different
				// list, so opening the screen never interrupts this list while it is playing or
				// paused.
				boolean idle = audioService.isStopped() ||
					(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// The index from the intent takes priority over the track-0 flag. Both are cleared
				// after one check, so a later reconnection never starts playback again.
				if (autoPlayTrackIndex >= 0) {
					if (idle) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (idle) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its last value until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
        }

    };

	/**
	 * Polls the service position and posts itself again after 1000 ms while the service is
	 * playing, so the loop ends by itself once playback stops. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
		    if (audioService != null) {
				if (seekBar != null) {
					int position = 
						audioService.getPosition();
					if (position != -1) {
		        		seekBar.setProgress(position);
		        		setCurrentTimeText(TimeFormatter.format(position));
                	} else {
                		seekBar.setProgress(position);
                		setCurrentTimeText("0:00");
                	}
			        // The self-post goes through whichever view is present: the seek bar when
			        // found, otherwise the time view.
			        if (audioService.isPlaying()) {
			        	seekBar.postDelayed(progressUpdater, 1000);
			        }
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
		        		setCurrentTimeText(TimeFormatter.format(position));
		        	} else {
		        		setCurrentTimeText("0:00");
                	}
			        if (audioService.isPlaying()) {
			        	currentTimeView.postDelayed(progressUpdater, 1000);
			        }
				}
		    } 
		}
  	};

	/**
	 * Builds the share text. Example: title "Song", album "LP", artist "Band" and no year
	 * gives "Song (LP, Band)". A remote item then gets a space and its uri. Without a title only
	 * the uri is used. A null item passes an empty string to the listening_to format.
	 */
	private String formatTrackText(AudioItem item) {
		String message = "";
		if (item != null) {
			String trackTitle = item.title;
			String albumTitle = item.album;
			String artistName = item.artist;
			// The year fills the last slot in the brackets, after album and artist.
			String albumArtistName = item.year;

    		boolean hasTrackTitle =
    			trackTitle != null && trackTitle.length() > 0;
			boolean hasAlbumTitle =
				albumTitle != null && albumTitle.length() > 0;
			boolean hasArtistName =
				artistName != null && artistName.length() > 0;
			boolean hasAlbumArtistName =
				albumArtistName != null && albumArtistName.length() > 0;

			if (hasTrackTitle) {
				message = trackTitle;
				boolean hasAny =
					hasAlbumTitle ||
					hasArtistName ||
					hasAlbumArtistName;
				if (hasAny) {
					message += " (";
					if (hasAlbumTitle) {
						message += albumTitle;
						if (hasArtistName) {
							message += ", ";
							message += artistName;
						}
						if (hasAlbumArtistName) {
							message += ", ";
							message += albumArtistName;
						}
					} else if (hasArtistName) {
						// Without an album the brackets start with the artist, e.g. title "Song",
						// artist "Band", year "1999" gives "Song (Band, 1999)". With only a year,
						// the else branch gives "Song (1999)".
						message += artistName;
						if (hasAlbumArtistName) {
							message += ", ";
							message += albumArtistName;
						}
					} else {
						message += albumArtistName;
					}
					message += ")";
				}
				// The uri is added only in the titled case; an untitled item already uses its uri
				// as the whole text.
				if (item.isRemote()) {
					if (message.length() > 0) message += " ";
					message += item.uri;
				}
			} else if (item.uri != null &&
				item.uri.length() > 0) {
				message = item.uri;
			}

		}

		return getString(R.string.listening_to, message);

	}

	/**
	 * Setting a sound needs external-storage write permission. Without it, the sound type doubles
	 * as the permission request code, so onRequestPermissionsResult can map 1, 2 and 3 back to the
	 * type, while the index waits in permissionItemId.
	 */
	private void setSoundWithPermission(int type, int itemId) {
        permissionRequestCode = type;
        permissionItemId = itemId;

		if (ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When the system says a rationale should be shown, a confirm dialog explains the
				// request first; OK asks for the permission, and Cancel or dismissal clears the
				// pending fields.
				showConfirmDialog(
					
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Radio190684.this,
									new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE
									}, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionItemId = -1;
							}
						}
						
					},
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							permissionItemId = -1;
						}
						
					});
			} else {
    			ActivityCompat.requestPermissions(this,
    				new String[] {
    					Manifest.permission.WRITE_EXTERNAL_STORAGE
    				}, type);
			}
			return;
		}

		// With permission granted, the sound is set at once, mapping 1, 2 and 3 to ringtone,
		// notification and alarm. Any other type is ignored, and the pending fields are cleared
		// either way.
		switch (type) {
		case 1:
			startSetRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			startSetRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			startSetRingtone(itemId, RingtoneManager.TYPE_ALARM);
			break;
		}
		permissionRequestCode = -1;
        permissionItemId = -1;

	}

	/**
	 * Asks the playlist manager to load the saved JSON file, passing maxAge in milliseconds. The
	 * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
	 * receiver expand the list instead.
	 */
	private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
        		"com.mivorio.dev665279.app677809.Radio190684.PlaylistManager.action.LOAD",
			null, this,	Radio190684_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME",
        		"Radio190684_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS",
        	maxAge);
        startService(intent);
	}

	/**
	 * Ends a lookup and shows its result. The fields that mark a lookup in progress are cleared at
	 * once, then the dialog work is posted to the main thread, which removes the progress dialog
	 * (3), fills the info fields and shows the info dialog (2).
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult status) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
	        handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);
					String shoutcast = "";
					// A non-empty status adds the stream's song title under the item title,
					// separated by a blank line; e.g. item "A" and song "B" give "A", an empty
					// line, then "B". Status 0 shows the offline text, and listener counts and
					// bitrate follow on separate lines.
					if (status != null &&
						status != DownloadResult.empty()) {
						String prop = System.getProperty("line.separator");
						trackInfoTitle = (status.getSongTitle().length() > 0 ?
							item.title + prop + prop + status.getSongTitle() :
							item.title);
						// status 0 shows the offline text; any other value shows online.
						shoutcast =
							getString(status.status == 0 ?
								R.string.metadata_status_offline :
								R.string.metadata_status_online) +
							prop +
							getString(
								R.string.metadata_current_listeners,
								status.currentListeners, status.uniqueListeners) +
							prop +
							getString(
								R.string.metadata_peak_listeners,
								status.peakListeners) +
							prop +
							getString(
								R.string.metadata_max_listeners,
								status.maxListeners) +
							prop +
							getString(
								R.string.metadata_bitrate,
								status.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
	        	
	        });
		}

	}

	/**
	 * The mode is set on this screen's list and on the service's list, because the service may
	 * hold a different object; it is then saved to the shared audio preferences and an optional
	 * toast is shown.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
    		SharedPreferences.Editor ed = prefs.edit();
    		if (ed != null) {
    			// The enum name is stored, so renaming a PlaylistMode constant breaks reading saved
    			// preferences. commit writes synchronously.
    			ed.putString("PLAYLIST_MODE", mode.name());
    			ed.commit();
    		}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * The service takes the mode through setRepeatMode, the local list through its field; the
	 * stored name is what getRepeatMode later reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
    		SharedPreferences.Editor ed = prefs.edit();
    		if (ed != null) {
    			ed.putString("REPEAT_MODE", mode.name());
    			ed.commit();
    		}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same listener serves both OK and Cancel, so listeners must switch on the button value
	 * they receive.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// A playing flag counts only when the service plays this list, so a service busy with
		// another list leaves the play button showing.
		playing = (playing && isPlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false for a null uri and for the uri that last returned a status code, so those live
	 * streams skip the status download.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Opens the system write-settings page for this package with request code 50, after a confirm
	 * dialog. onActivityResult then calls setSoundWithPermission again if the permission was
	 * granted.
	 */
	private void requestWriteSettingsAndSet(int type, int itemId) {
        permissionRequestCode = type;
        permissionItemId = itemId;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent =
						new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				    intent.setData(
				    	Uri.parse("package:com.mivorio.dev665279.app677809"));
				    startActivityForResult(intent, 50);
				    break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					permissionItemId = -1;
					break;
				}
			}
			
		},
		new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionItemId = -1;
			}
			
		});
	}

	/**
	 * Empty or null messages are ignored; otherwise the single shared toast gets the new text and
	 * is shown.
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
	 * A private preferences file shared under the AudioActivity name; it holds the PLAYLIST_MODE
	 * and REPEAT_MODE entries.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev665279.app677809.AudioActivity",
				MODE_PRIVATE);
	}

	private void applyThemeColors(int textColor) {
		// -1 asks for a text color that contrasts with the toolbar theme's background. If that
		// theme attribute does not resolve, themeTextColor keeps its previous value.
		if (textColor == -1) {
			int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				int background =
					ThemeUtils.getBackgroundColor(this, themeResId);
				textColor = ThemeUtils.getContrastColor(background);
				themeTextColor = textColor;
			}
		} else {
			themeTextColor = textColor;
		}

		// The tint starts as the text color and becomes an accent derived from the toolbar
		// background and text color when the theme resolves.
		themeTintColor = themeTextColor;
		int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			int background =
				ThemeUtils.getBackgroundColor(this, themeResId);
			themeTintColor = ThemeUtils.getAccentColor(background,
				themeTextColor);
		}

		ImageView playImg = (ImageView)
			findViewById(R.id.play);
		if (playImg != null) {
			playImg.setColorFilter(themeTextColor,
				PorterDuff.Mode.SRC_IN);
		}
											
		ImageView pauseImg = (ImageView)
			findViewById(R.id.pause);
		if (pauseImg != null) {
			pauseImg.setColorFilter(themeTextColor,
				PorterDuff.Mode.SRC_IN);
		}
		
		TextView titleView = (TextView)
			findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(themeTextColor);
		}

		TextView timeView = (TextView)
			findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(themeTextColor);
		}

		ImageView stopImg = (ImageView)
			findViewById(R.id.stop);
		if (stopImg != null) {
			stopImg.setColorFilter(themeTextColor,
				PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Checks in order for mounted external storage, a playlist, a valid index and a non-live item,
	 * showing a long toast at the first failure. A ringtone also needs a phone-capable device;
	 * notification and alarm sounds do not.
	 */
	private void startSetRingtone(int itemId, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					} else if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {

						// SetRingtoneService receives the item, the playlist folder and the
						// RingtoneManager type; the ringtone broadcasts it sends are heard by
						// SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_ITEM",
							item);
						intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_TYPE",
							type);							
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up lazily, because onCreate may run before the controls exist and the
	 * lookup is simply tried again on the next call.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * The text is kept in statusText even when the view cannot be found, so it is still saved with
	 * the instance state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}	

    /**
     * Sets the list's current index, then asks the service to play that position with TRACK_INDEX.
     * It does nothing when the adapter has no item there or the service is not connected.
     */
    private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioListAdapter listAdapter = (AudioListAdapter) adapter;
		AudioItem item = (AudioItem) (listAdapter != null ? 
			listAdapter.getItem(position) : null);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
	    		Intent intent = new Intent(audioService.getPlayAction(),
	        		null, this, audioService.getClass());
	        	intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", position);
	        	startService(intent);
	        	// Clearing the view reference makes the next updatePlaybackUi call set the title
	        	// from the service, since it only does that when trackTitleView is null.
	        	trackTitleView = null;
		        // After an unbind the play request is followed by a new bind, and
		        // onServiceConnected then refreshes the UI.
		        if (!serviceBound) {
		        	serviceStartRequested = true;
	        		bindService(intent, audioServiceConnection,
	        			Context.BIND_AUTO_CREATE);
		        } else {
		        	updatePlaybackUi();
		        }
			}
		}
	}
    
    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
    	switch (type) {
    	case RingtoneManager.TYPE_ALARM:
    		return getString(R.string.alarm_sound);
    	
    	case RingtoneManager.TYPE_NOTIFICATION:
    		return getString(R.string.notification_sound);
    	
    	case RingtoneManager.TYPE_RINGTONE:    	
    		return getString(R.string.ringtone);
    	
    	default:
    		throw new IllegalArgumentException("Invalid type: " + type);
    	}
    }

	/**
	 * Lowercases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the bare playlist with the expander and stores it as the manager's current playlist,
	 * then asks the manager to fill it from the four resource arrays and save it under the JSON
	 * file name. The result arrives as PLAYLIST_EXPANDED, which stops the refresh animation
	 * started here.
	 */
	private void expandPlaylist() {
	    Intent expandIntent = new Intent(
            "com.mivorio.dev665279.app677809.Radio190684.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio190684_PlaylistManager.class);
	    Playlist.PlaylistExpander expander =
	    	new Playlist.PlaylistExpander(this);
	    expander.folder = "Radio190684" + "/" +
	    	"radio_playlist_11";
	    	expander.source = Playlist.PlaylistSource.AUTOMATIC;
			expander.shuffleMode =
				getShuffleMode();
	    	expander.repeatMode =
	    	Playlist.RepeatMode.OFF;
	    expander.id =
	    	this.getClass().getName();
	    Radio190684_PlaylistManager.setCurrentPlaylist(expander.build());
	    expandIntent.putExtra(
	    	"com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio190684_track_files);
	    expandIntent.putExtra(
	    		"com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID",
	    			R.array.Radio190684_track_titles);
			expandIntent.putExtra(
				"com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio190684_track_descriptions);
			    expandIntent.putExtra(
			    		"com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			    			R.array.Radio190684_track_types);
	        expandIntent.putExtra(
	            "com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME",
	            "Radio190684_playlist.json");
	        expandIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	        startService(expandIntent);
	        startRefreshAnimation();
	}

	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created on the first call and only given the new list afterwards, so the
		// adapter's row layout is set once.
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(
				this, this, this, playlist,
				R.layout.audio_list_row_radio190684
				);
			recyclerView.setAdapter(adapter);
		} else {
			RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
			AudioListAdapter adapter = (AudioListAdapter) baseAdapter;
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// Runs the same auto-play rule as onServiceConnected; only one of the two paths finds the
		// flags still set.
		boolean playing = false;
		if (playlist != null &&
			audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				playing = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playing)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				playing = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playing)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the
	 * service's current track and playback state.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null &&
			loadedPlaylist != null) {
			Playlist servicePlaylist =
				audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Nothing changes when the service's list already matches this screen's list. When
				// it does not match and is not the same list as the loaded one, the service keeps
				// what it plays.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						// The service is playing a different list;
						// leave it alone.
						return;
					}
					// Make sure the current index points at the
					// item the service is playing.
					int currentIndex =
						servicePlaylist.getCurrentIndex();
					// If the service's index is unset or points at a different item, the loaded
					// list is searched for the service's item, first by item and then by uri. E.g.
					// the item moved from row 4 to row 6: indexOf gives 6, which becomes the
					// loaded list's index.
					if (currentIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem =
							audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex =
								loadedPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = 
									loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index still at -1 after both searches fails isValidIndex, so the loaded
					// list keeps its own current index.
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				
				// The loaded list takes the service's playback state so saved and shown state
				// agree with the player.
				loadedPlaylist.playerState =
					audioService.getState();
			}

			// Any path that reaches here hands the loaded list to the service, including when the
			// service had no list at all.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Negative positions are ignored. The analytics helpers are called for their side effects;
	 * their results are not used.
	 */
	@Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
    }
    
	private Playlist.PlaylistMode getShuffleMode() {
		SharedPreferences prefs = getAudioPreferences();
		// contains() keeps valueOf from seeing a null name. A stored name that matches no constant
		// throws IllegalArgumentException.
		Playlist.PlaylistMode mode = prefs.contains("PLAYLIST_MODE") ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", null)) : null;
		// With nothing stored, the mode falls back to the local list's mode, then to the service's
		// mode, then to SEQUENTIAL.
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

	// The stored mode; repeat is off until one is stored.
	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}
	
	private void restoreListPosition() {
		// getPreferences is private to this activity, a file separate from the shared audio
		// preferences, and saveListPosition writes the listIndex it reads.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
		    int firstItem =
		        prefs.getInt("listIndex", 0);
		    if (layoutManager != null) {
				layoutManager.scrollToPosition(firstItem);
		    }
		}
	}

	/**
	 * Saves the first fully visible row for restoreListPosition, together with the list's player
	 * state name and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstItem =
			    layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
			// visible.
			if (firstItem == RecyclerView.NO_POSITION) {
				// Default to the top of the list.
			    firstItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
		  	    SharedPreferences.Editor ed = prefs.edit();
		   	    if (ed != null) {	          	   
	          	    ed.putInt("listIndex", firstItem);
					
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					ed.commit();
			   	}
		    }
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
        return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio190684_activity_title);
	}

	/**
	 * Is this a detail activity that should return to a parent?
	 * @return Return true if a detail activity; otherwise false.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
    protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Get an array of parent class names.
	 */
	@Override
    public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Is the toolbar enabled?
	 * @return Return true to enable the toolbar; otherwise false.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved fields, sets up auto-play
	 * and then gets a playlist, by building it at once or asking the playlist manager. Restoring
	 * happens before the playlist step, because the track-info state changes the load age.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		// The activity is being created.
		super.onCreate(bundle);
		
		receiverRegistry = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio190684_activity_title);

		// The controls stub is inflated with the radio layout and keeps its own id; if inflation
		// returns null, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		// recyclerView is used without a null check from here on, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppInfo.getDefaultSourceId(this);
		}

		boolean showTrackInfo = false;
		if (bundle != null) {
			showTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;
			// These keys must match the ones written in onSaveInstanceState, or the values come
			// back null, false or 0.
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrackInfoItem =
				(AudioItem)
					bundle.getParcelable("GettingTrackInfo");
			// A saved lookup in progress counts as showing track info, so the load age below drops
			// to 0.
			if (pendingTrackInfoItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY =
				bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
	        if (statusText != null) {
	        	setTrackTitle(statusText);
	        }
			
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
        // The intent's AutoPlayTrack index is used only on a fresh start, never after recreation.
        Intent intent = getIntent();
        if (intent != null) {
        	autoPlayTrackIndex =
        		bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        	fromNotification =
        		intent.getBooleanExtra("fromNotification", false);
        }
		// Auto-play of track 0 is armed only on a fresh start that did not come from a
		// notification.
		autoPlayPending = bundle == null && !fromNotification;
		// When the manager is idle, an expandable list is loaded from the saved file. Otherwise
		// the list is built here from the resource arrays and shown at once.
		if (!Radio190684_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(this,
				R.array.Radio190684_track_types,
				R.array.Radio190684_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86,400,000 milliseconds is 24 hours, the maximum age passed to the load.
				long expirationTime = 86400000;
				if (showTrackInfo) {						
					expirationTime = 0;
				}
		        loadPlaylist(expirationTime);
			} else {			
				Playlist.PlaylistExpander expander =
	    			new Playlist.PlaylistExpander(this);
				expander.folder = "Radio190684" + "/" +
	    			"radio_playlist_11";
				expander = expander.addTracks(this,
	    			R.array.Radio190684_track_files,
	    			R.array.Radio190684_track_titles,
	    			R.array.Radio190684_track_descriptions,
	    			R.array.Radio190684_track_types);
	    	    	expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
	    	    	expander.repeatMode = Playlist.RepeatMode.OFF;
	    	    expander.id =
	    	    	this.getClass().getName();
				playlist = expander.build();
	    		refreshPlaylistAdapter();
			}
		} else {
			// While the manager is busy, the list arrives later through a broadcast. Only a fresh
			// start recomputes whether it is expandable, since a recreated activity already
			// restored that flag.
			if (bundle == null) {
				playlistExpandable =
					Playlist.isExpandable(this,
					R.array.Radio190684_track_types,
					R.array.Radio190684_track_files);
	    		needRefreshAction = playlistExpandable;
			}
			// An expansion already running restarts the refresh animation, or defers it through
			// startProgressWhenReady until the menu exists.
			if (Radio190684_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adContainer = 
	            (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adContainer);

		//Use an android.view.Display to get the current rotation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to derive the text color; onToolbarSwatchReady calls it again
		// with a real color once one is known.
		applyThemeColors(-1);
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
    public void onPause() {
        super.onPause();
		// The scroll position and player state are saved on every pause, so restoreListPosition
		// sees the latest values.
		saveListPosition();
		retainingInstance = false;
    }

	/**
	 * retainingInstance is set when the framework keeps a non-configuration instance and cleared
	 * again in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	    LinearLayout adContainer = 
	            (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adContainer);
	}

	/**
	 * Request code 50 comes from the write-settings page opened by requestWriteSettingsAndSet. If
	 * the permission was granted and a request is pending, the sound flow resumes; otherwise the
	 * pending fields are cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 &&
					permissionItemId != -1) {
					setSoundWithPermission(permissionRequestCode,
						permissionItemId);
				}
			} else {
		        permissionRequestCode = -1;
		        permissionItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Below Android M (API 23) writing system settings needs no runtime grant, so this is true
	 * there.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
			Settings.System.canWrite(this));
	}

	/**
	 * A device counts as a phone unless a telephony manager exists and reports PHONE_TYPE_NONE; a
	 * missing manager counts as a phone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Builds two managed dialogs: 2 shows track info, and 3 is the indeterminate progress dialog
	 * shown during a lookup. Other ids go to the superclass.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = null;
		AlertDialog alertDialog = null;

        Dialog dialog = null;
        switch(id) {
        case 2:
			trackInfoView =
				LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        	
        	// Both OK and cancel clear showingTrackInfo, so the dialog is not restored after
        	// recreation once dismissed.
        	builder = new AlertDialog.Builder(this)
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
					
				});

			alertDialog = builder.create();

			dialog = alertDialog;
			
        	break;
        	
        case 3:
        	ProgressDialog progress = new ProgressDialog(this);
        	progress.setMessage(getString(R.string.getting_track_info));
        	progress.setIndeterminate(true);
        	// Cancelling the progress dialog cancels the running lookup and removes the dialog, so
        	// its listener does not open the info dialog afterwards.
        	progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;						
						removeDialog(3);
					}
				}
				
			});
        	dialog = progress;
        	break;
        	
		default:
			dialog = super.onCreateDialog(id);
			break;
        }

    	return dialog;
	}

	/**
	 * The framework calls this before each showing of a managed dialog, so both dialogs take their
	 * content from the current fields here rather than at creation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
        case 2:
        	// Each section's heading, divider line and text are shown only when its field is
        	// non-empty, and hidden otherwise. A missing title shows track_has_no_title.
        	if (showingTrackInfo && trackInfoView != null) {

				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
	            if (titleTextView != null) {
	            	titleTextView.setText(
    					trackInfoTitle != null &&
    					trackInfoTitle.length() > 0 ?
    					trackInfoTitle :
            			getString(R.string.track_has_no_title));
	            }

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
	        	TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
	        	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	        		if (artistHeading != null) {
	        			artistHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (artistLine != null) {
	        			artistLine.setVisibility(View.VISIBLE);
	        		}
		            if (artistTextView != null) {
		            	artistTextView.setText(trackInfoArtist);
		            	artistTextView.setVisibility(View.VISIBLE);
		            }
	        	} else {
	        		if (artistHeading != null) {
	        			artistHeading.setVisibility(View.GONE);
	        		}
	        		if (artistLine != null) {
	        			artistLine.setVisibility(View.GONE);
	        		}
		            if (artistTextView != null) {
		            	artistTextView.setVisibility(View.GONE);
		            }
	        	}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
	        	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	        		if (albumHeading != null) {
	        			albumHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (albumLine != null) {
	        			albumLine.setVisibility(View.VISIBLE);
	        		}
		            if (albumTextView != null) {
		            	albumTextView.setText(trackInfoAlbum);
		            	albumTextView.setVisibility(View.VISIBLE);
		            }
	        	} else {
	        		if (albumHeading != null) {
	        			albumHeading.setVisibility(View.GONE);
	        		}
	        		if (albumLine != null) {
	        			albumLine.setVisibility(View.GONE);
	        		}
		            if (albumTextView != null) {
		            	albumTextView.setVisibility(View.GONE);
		            }
	        	}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
	        	if (trackInfoYear != null && trackInfoYear.length() > 0) {
	        		if (yearHeading != null) {
	        			yearHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (yearLine != null) {
	        			yearLine.setVisibility(View.VISIBLE);
	        		}
		            if (yearTextView != null) {
		            	yearTextView.setText(trackInfoYear);
		            	yearTextView.setVisibility(View.VISIBLE);
		            }
	        	} else {
	        		if (yearHeading != null) {
	        			yearHeading.setVisibility(View.GONE);
	        		}
	        		if (yearLine != null) {
	        			yearLine.setVisibility(View.GONE);
	        		}
		            if (yearTextView != null) {
		            	yearTextView.setVisibility(View.GONE);
		            }
	        	}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	        	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	        		if (shoutcastHeading != null) {
	        			shoutcastHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (shoutcastLine != null) {
	        			shoutcastLine.setVisibility(View.VISIBLE);
	        		}
		            if (shoutcastTextView != null) {
		            	shoutcastTextView.setText(trackInfoShoutcast);
		            	shoutcastTextView.setVisibility(View.VISIBLE);
		            }
	        	} else {
	        		if (shoutcastHeading != null) {
	        			shoutcastHeading.setVisibility(View.GONE);
	        		}
	        		if (shoutcastLine != null) {
	        			shoutcastLine.setVisibility(View.GONE);
	        		}
		            if (shoutcastTextView != null) {
		            	shoutcastTextView.setVisibility(View.GONE);
		            }
	        	}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
	        			descriptionHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (descriptionLine != null) {
	        			descriptionLine.setVisibility(View.VISIBLE);
	        		}
		            if (descriptionTextView != null) {
		            	descriptionTextView.setText(trackInfoDescription);
		            	descriptionTextView.setVisibility(View.VISIBLE);

		            	// The scroll is posted so it runs after the new text is laid out;
		            	// scrolling at once would be limited by the old content height.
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
				} else {
					if (descriptionHeading != null) {
	        			descriptionHeading.setVisibility(View.GONE);
	        		}
	        		if (descriptionLine != null) {
	        			descriptionLine.setVisibility(View.GONE);
					}
		            if (descriptionTextView != null) {
		            	descriptionTextView.setVisibility(View.GONE);
					}
				}
    		}
    		break;
    	case 3:
            // Preparing the progress dialog starts the lookup for pendingTrackInfoItem. A null
            // item means nothing is waiting, and the dialog is removed again on the next
            // main-thread turn.
            if (pendingTrackInfoItem != null) {
            	final AudioItem pendingItem = pendingTrackInfoItem;
            	
				// Live streams get their status from the
				// stream server's status page; other tracks
				// read their embedded metadata.
				if (pendingItem.type.isLiveStream()) {
					// A live stream's status page is downloaded only if its uri has not returned a
					// status before; otherwise the info is shown at once with an empty result.
					if (isNewHtml(pendingItem.uri)) {
						pendingTrackInfoItem = pendingItem;
						Downloader task =
							new Downloader(
								new Downloader.DownloadListener() {

		    					// onStatus marks this uri so isNewHtml skips the download next
		    					// time; onResult shows the info with whatever status came back.
		    					@Override
								public void onStatus(String url, int code) {
									lastBadHtml = pendingItem.uri;
								}

		    					@Override
								public void onResult(DownloadResult status) {
									showTrackInfo(pendingItem, status);
								}
    			
    						});
			
						trackInfoTask = task;
						task.execute(pendingItem.uri);
					} else {
						showTrackInfo(pendingItem, DownloadResult.empty());
					}
				} else {
					pendingTrackInfoItem = pendingItem;
					TrackInfoListener resultHandler =
							new TrackInfoListener() {
			
    					@Override
						public void onTrackInfo(TrackInfo info) {
							// Heard on the main thread; the tags fill artist, album and year.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
							trackInfoTitle = pendingItem.title;
							trackInfoShoutcast = "";
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoDescription = pendingItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
    					}
    			
    				};
			
					// Assets are opened as file descriptors under the playlist folder, e.g. folder
					// "f" and uri "a.mp3" give "f/a.mp3". Other items are read from their uri.
					if (pendingItem.isAsset()) {
    					AssetMetadataTask asyncTask =
    						new AssetMetadataTask(resultHandler);
						trackInfoTask = asyncTask;
						try {
							String filename = pendingItem.uri;
							String path = playlist != null ? playlist.folder : null;
							if (path != null && !"".equals(path)) {
								filename = path + "/" + filename;
    						}
    						asyncTask.execute(
								getAssets().openFd(filename));
    					} catch (IOException e) {
    						// If the asset cannot be opened, the lookup ends and the dialog is
    						// shown with only the item's own title and description.
    						e.printStackTrace();
    						trackInfoTask = null;
    						pendingTrackInfoItem = null;
    						if (handler != null) {
	    						handler.post(new Runnable() {
	
	    							@Override
									public void run() {
	    								showTrackInfo(pendingItem, null);
	    							}
	    							
	    						});
    						}
    					}
					} else {
						UrlMetadataTask asyncTask =
    						new UrlMetadataTask(resultHandler);
						trackInfoTask = asyncTask;
						asyncTask.execute(pendingItem.uri);
					}
				}
            } else {
            	if (handler != null) {
            		handler.post(new Runnable() {

						@Override
						public void run() {
        	            	removeDialog(3);
        	            }
            			
            		});
            	}
            }
    		break;
        }

    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}
  
	/**
	 * Writes the fields onCreate reads back. The dialog's live scroll offset is saved only while
	 * the info dialog is showing, and GettingTrackInfo is written only during a lookup.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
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
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// Inflate the options menu
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share action is either forced into the action bar with its icon, or removed when
		// sharing is off.
		if (shareMenuEnabled) {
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
		// The refresh item is kept only when needRefreshAction is set; an animation deferred by
		// startRefreshAnimation starts now that the item exists.
		if (needRefreshAction) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
	    } else {
			refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	  
	/**
	 * Each case sets handled; cases left at false also pass the item to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		
	    switch (menuItem.getItemId()) {
	    // The shuffle cases leave handled false, so super.onOptionsItemSelected also receives them
	    // after the mode is changed.
	    case R.id.shuffle_mode_on:
			handled = false;
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:
			handled = false;
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			break;

		// Repeat choices are applied only when a playlist exists; otherwise the item goes to the
		// superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

	    case R.id.share:

			String message = "";
    		AudioItem item = null;
	        // The share text is the service's now-playing text, unless it equals no_track, plus
	        // the uri of a remote current item.
	        if (audioService != null &&
	        	audioService.hasCurrentTrack()) {
				String phoneTrackTitle = audioService.getNowPlayingText();
				if (phoneTrackTitle != null &&
					phoneTrackTitle.length() > 0 &&
					!phoneTrackTitle.equals(
						getString(R.string.no_track))) {
					message = getString(R.string.listening_to, phoneTrackTitle);
				}
				item = audioService.getCurrentItem();
				if (item != null &&
					item.isRemote()) {
					if (message.length() > 0) message += " ";
					message += item.uri;
				}
			} else if (playlist != null &&
				playlist.getCurrentIndex() !=
					-1) {
					// Without a current service track, the list's current item is formatted
					// through formatTrackText.
					item = playlist.getCurrentItem();
				message = formatTrackText(item);
			}
			
			// An empty message falls back to sharing the app's name.
			if (message.length() == 0) {
			    // No status text to show outside application.
			    // Share app instead.
			    
				message = getString(R.string.listening_to,
					AppInfo.getName(this, accentColor));
			}

 			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
	    	startActivity(shareIntent);
	    	handled = true;
			break;
			
	    // Stop is sent to the service as a started-service intent; without a connected service
	    // nothing happens, but the item still counts as handled.
	    case R.id.stop:
	    	if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),	
					null, this, audioService.getClass()));
			}
	    	handled = true;
    		break;
	    	
	    case R.id.goto_current_track:
        	Toast.makeText(this, R.string.no_current_track,
        		Toast.LENGTH_LONG).show();
        	handled = true;
        	break;

	    // Saves the scroll position first, because expanding replaces the list and
	    // refreshPlaylistAdapter restores that position.
	    case R.id.refresh:
 	    	saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
           	handled = true;
	    	break;
        }
	    
	    // When handled is true, the superclass never sees the item.
	    return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Called when preparing the options menu for display.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 come from setSoundWithPermission and match the sound types. An
	 * empty result array means the request was cancelled and nothing is set.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
		int[] grantResults) {
		switch (requestCode) {			
			case 1:
			    // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 &&
		        	grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	startSetRingtone(permissionItemId,
		        		RingtoneManager.TYPE_RINGTONE);
		        }
			    break;				
			case 2:
			    // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 &&
		        	grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	startSetRingtone(permissionItemId,
		        		RingtoneManager.TYPE_NOTIFICATION);
		        }
			    break;				
			case 3:
			    // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 &&
		        	grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	startSetRingtone(permissionItemId,
		        		RingtoneManager.TYPE_ALARM);
		        }
			    break;				
			default:
				super.onRequestPermissionsResult(requestCode, 
			       	permissions, grantResults);
				break;
		}

        // Runs after every branch, including the default one, so no pending sound request survives
        // a permission result.
        permissionRequestCode = -1;
        permissionItemId = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
    protected void onUserLeaveHint() {
	}

	/**
	 * Cancels a running lookup so its callback does not touch this activity's dialogs after
	 * destruction.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Play, pause and stop need a connected service. Next and previous go to the service only when
	 * it plays this list; otherwise they move this list's own index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {					
    				audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(),	
						null, this, audioService.getClass());
					// The track index sent with play is the list's current index, or 0 with no
					// list.
					intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE",
						3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),	
						null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
		    	if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),	
						null, this, audioService.getClass()));
				}
				break;
			case R.id.next:
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(),	
						null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.TrackAdvance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
			    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
		    			.show();
				}
		    	break;
			case R.id.prev:
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),	
						null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
			    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
	    				.show();
				}
		    	break;
			// The indicator toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode,
			// and confirms with a toast.
			case R.id.indicator_shuffle:
				if (getShuffleMode() ==
					Playlist.PlaylistMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
				break;
			// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
			// based on the stored mode rather than the list's field.
			case R.id.indicator_repeat:
				Playlist.RepeatMode mode =
					getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
    				break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
   					break;
				default:
					break;
				}
				break;
			}
		}
	}

	/**
	 * Starts the spinner on the refresh item if it exists. Otherwise startProgressWhenReady stays
	 * true so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshAnimation() {
		boolean needRetry = true;
		if (refreshMenuItem != null) {
	    	// Manage the progress indicator
	    	RefreshIndicator.start(refreshMenuItem);
			needRetry = false;
		}
		
		startProgressWhenReady = needRetry;
	}

	/**
	 * Clears startProgressWhenReady so a deferred start is not run later.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
	    	// Manage the progress indicator
	    	RefreshIndicator.stop(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * True only when a service is connected, a list is shown and the service is playing that same
	 * list.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Refreshes the title, time and buttons from the service, but only for this screen's list.
	 * While playing, it also starts the once-a-second progressUpdater.
	 */
	private void updatePlaybackUi() {
		if (audioService != null &&
			isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is taken from the service only when the view reference was dropped, by
				// onStop or playTrack.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
	    		int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ?
					TimeFormatter.format(position) :
					"0:00");
				if (audioService.isPlaying() &&
					currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Hands the current list to the playlist manager as its current playlist and asks it to save
	 * the list to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.mivorio.dev665279.app677809.Radio190684.PlaylistManager.action.SAVE",
			null, this, Radio190684_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME",
			"Radio190684_playlist.json");
		Radio190684_PlaylistManager.setCurrentPlaylist(
		    playlist);
		startService(intent);
	}

	/**
	 * Binds once, then registers the audio, ringtone and playlist receivers if they are not yet
	 * registered; each is removed again in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getStreamMode(this);

		// Binding uses BIND_AUTO_CREATE, so the service is created if it is not running. The flag
		// prevents a second bind while the first is pending.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent(
				"com.mivorio.dev665279.app677809.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE",
				3);
			bindService(intent,	audioServiceConnection, Context.BIND_AUTO_CREATE);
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
				receiverRegistry.registerReceiver(audioServiceReceiver,	filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				receiverRegistry.registerReceiver(setRingtoneReceiver,	filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app677809.Radio190684.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev665279.app677809.Radio190684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev665279.app677809.Radio190684.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev665279.app677809.Radio190684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev665279.app677809.Radio190684.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				receiverRegistry.registerReceiver(playlistManagerReceiver,	filter);
			}
		}

		updatePlaybackUi();
	}

    @Override
    public void onStop() {
    	super.onStop();


		// The list is saved only when it is expandable and the manager is not already saving or
		// expanding.
		if (playlistExpandable &&
			!Radio190684_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

    	if (cacheTask != null) {
    		cacheTask.cancel(true);
    		cacheTask = null;
    	}
    	
    	// After unbinding, both flags are reset so the next onStart binds again.
    	if (serviceBound) {
	        unbindService(audioServiceConnection);
	        serviceBound = false;
			serviceStartRequested = false;
    	}

		if (audioServiceReceiver != null) {
			receiverRegistry.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			receiverRegistry.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			receiverRegistry.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
    	
		// Views may be replaced before the activity is shown again, so the references are dropped
		// and looked up lazily later; the blinker is stopped and the time view left visible.
		trackTitleView = null;
        seekBar = null;
		if (blinkTask != null) {
			blinkTask.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		stopRefreshAnimation();
    }

	/**
	 * A swatch of -1 leaves the controls background alone; the text color is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch,
		int textColor) {
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout controls = (LinearLayout)
				findViewById(R.id.music_controls);	
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * The menu group id selects the action and the item id carries the playlist index. Actions
	 * that need a service intent leave it in intentToFire, which is started after the switch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
    	final int itemId =
			menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
    	final int groupId =
    		menuItem.getGroupId();

		// Group 6 shows the progress dialog, whose onPrepareDialog starts the info lookup for this
		// item.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem =
					playlist.getItem(itemId);
				if (audioItem != null) {
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		Intent intentToFire = null;
		boolean logEvent = false;

    	switch (groupId) {
    	case 1:
			// Each sound type acts only when its flag is on. If system settings cannot be written
			// yet, the write-settings page comes first, and the storage permission follows in
			// setSoundWithPermission.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(1, itemId);
				} else {
					requestWriteSettingsAndSet(1, itemId);
				}
			}
    		break;
    	case 2:
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(2, itemId);
				} else {
					requestWriteSettingsAndSet(2, itemId);
				}
			}
			break;
    	case 3:
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(3, itemId);
				} else {
					requestWriteSettingsAndSet(3, itemId);
				}
			}
			break;
    	// Shares the selected row's formatted text, falling back to the app name; a missing list
    	// or item shows an error toast instead.
    	case 4:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						String message = formatTrackText(item);
						
						if (message.length() == 0) {
						    // No status text to show outside application.
						    // Share app instead.
						    
							message = getString(R.string.listening_to,
								AppInfo.getName(this, accentColor));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
		        	startActivity(shareIntent);	
				}
			}
			break;
    	// Downloads a non-live track and plays it when done. The play intent carries the index,
    	// playlist id, manager prefix, title and a pending load intent, and is wrapped as a
    	// PendingIntent given to the cache service.
    	case 11:
			if (playlist != null) {
				AudioItem audioItem =
					playlist.getItem(itemId);									
				if (audioItem != null &&
					audioItem.isDownloadable() &&
					!audioItem.type.isLiveStream()) {
					// RequestCodes.next() gives each PendingIntent its own request code, so an
					// earlier PendingIntent for the same service is not reused in place of this
					// one.
					int cacheId = RequestCodes.next();
					final Playlist currentList = playlist;
					String title = audioItem.title;
					Intent playIntent =
						new Intent("com.mivorio.dev665279.app677809.audio.action.PLAY", null,
						this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX",
						itemId);
					playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE",
						3);
					if (currentList != null) {
						playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_ID",
							currentList.id);
					}
					playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_MANAGER_PREFIX",
						Radio190684_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TITLE", title);
					}
					Intent loadIntent =
						Radio190684_PlaylistManager.createLoadIntent(this, "Radio190684_playlist.json");
					playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_LOAD_INTENT", 
						PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent retIntent =
						PendingIntent.getService(this, cacheId, playIntent, 0);
					if (retIntent != null) {
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with the same autoplay data is started after the switch.
						if (audioCacheService != null) {
							audioCacheService.downloadAndAutoplay(audioItem.uri, false, true, retIntent);
						} else {
							intentToFire =
								new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intentToFire.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI",
								audioItem.uri);
							intentToFire.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY",
								true);
							intentToFire.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT",
								retIntent);
						}
						logEvent = true;
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
		                	Toast.LENGTH_LONG).show();
					}
				}
			}
    		break;
    	// Plain download without autoplay, under the same downloadable and non-live checks.
    	case 12:
			if (playlist != null) {
				AudioItem audioItem =
					playlist.getItem(itemId);									
				if (audioItem != null &&
					audioItem.isDownloadable() &&
					!audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(
							audioItem.uri);
					} else {
						intentToFire =
							new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intentToFire.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI",
							audioItem.uri);
						intentToFire.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY",
							false);
					}
				}
			}
			break;
    	// Cancelling a download needs the bound cache service; without it the selection does
    	// nothing.
    	case 13:
			if (playlist != null &&
				audioCacheService != null) {
				AudioItem audioItem =
					playlist.getItem(itemId);									
				if (audioItem != null) {
					audioCacheService.cancelDownload(
						audioItem.uri);
				}
			}
			break;
    	// Groups 14 and 15 both play the selected row.
    	case 14:
    	case 15:
       		playTrack(itemId);
			logEvent = true;
    		break;
    	// Pause (16) and stop (17) act only when the row is the service's current track in this
    	// list.
    	case 16:
    		if (audioService != null &&
    			playlist != null) {
    	        if (playlist.isSameAs(audioService.getPlaylist()) &&
	        		playlist.isCurrentIndex(itemId)) {
                	audioService.playerType = 3;
                	audioService.setAutoPlay(false);
                	intentToFire = new Intent(audioService.getPauseAction(),
    	            	null, this, audioService.getClass());
    	        }
    		}
        	break;
    	case 17:
    		if (audioService != null &&
    			playlist != null) {
    	        if (playlist.isSameAs(audioService.getPlaylist()) &&
	        		playlist.isCurrentIndex(itemId)) {
        			audioService.playerType = 3;
	           		audioService.setAutoPlay(false);
        			intentToFire = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				}
        	}
			break;
    	// Resets a track's saved progress to 0. For the row currently playing, playback is stopped
    	// first; other rows need the bound cache service. The list is redrawn only if something
    	// was reset.
    	case 18:
    		if (audioService != null &&
    			playlist != null) {
				boolean handled = false;
    	        if (playlist.isSameAs(audioService.getPlaylist()) &&
	        		playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					// For the track being played the player is released before its cached progress
					// is reset. Other tracks are reset directly when the cache service is bound.
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setProgress(
							playlist.getUri(itemId),
								0);
					}
					handled = true;
    		    } else {
					if (audioCacheService != null) {
						audioCacheService.setProgress(
							playlist.getUri(itemId),
								0);
						handled = true;
					}
				}
    			if (handled) {
    	        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
    	        	if (adapter != null) {
    	        		adapter.notifyDataSetChanged();
    	        	}
    			}
    		}
    		break;
    	// Removes the track from the cache, directly or through a DELETE intent when the cache
    	// service is not bound.
    	case 19:
    		if (playlist != null) {
				AudioItem audioItem =
					playlist.getItem(itemId);									
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.removeFromCache(
							audioItem.uri);
					} else {
						intentToFire =
							new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						intentToFire.putExtra(
							"com.mivorio.dev665279.app677809.extra.FROM_URI",
							audioItem.uri);
					}
				}
			}
    		break;
		default:
			return super.onContextItemSelected(menuItem);
        }
    	// Every group that reaches here returns true; only unknown groups and item id -1 go to the
    	// superclass.
    	if (intentToFire != null) {
    		startService(intentToFire);
    	}
		if (logEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}
    	return true;
	}

	/**
	 * Adds entries in group 6 (info) and groups 1 to 4 (ringtone, notification, alarm, share),
	 * each with the row position as item id, which onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null &&
			playlist.isValidIndex(position)) {
			AudioItem item =
				playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is added only on phone-capable devices, the same rule
			// startSetRingtone applies.
			if (ringtoneEnabled &&
				isPhoneDevice()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * For an expandable list, the screen catches up with the manager: an EXPANDED status expands
	 * again, and SAVED reloads with a 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status =
				Radio190684_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * Applies playlist manager results. A loaded or expanded list replaces the field, takes the
	 * stored repeat and shuffle modes, is synced with the service and shown; a failed load falls
	 * back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev665279.app677809.Radio190684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// giveToService is decided before the field is replaced, so it compares the
				// service's list with the old list. It is false with no service, or when the
				// service holds a list other than the one shown.
				boolean giveToService = true;
				if (audioService == null ||
					audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist)) {
					giveToService = false;
				}
				Playlist.RepeatMode repeatMode =
					getRepeatMode();
				Playlist.PlaylistMode shuffleMode =
					getShuffleMode();

				Playlist loadedPlaylist =
					Radio190684_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// A loaded list gets the stored repeat and shuffle modes, whatever was saved
					// with it.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					refreshPlaylistAdapter();
					// The loaded list is saved again, now carrying the stored modes and any index
					// synced from the service.
					savePlaylist();

					if (giveToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							AudioService.PlaybackState state = audioService.getState();
							if (state == AudioService.PlaybackState.Paused) {
								if (blinkTask != null) {
									blinkTask.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev665279.app677809.Radio190684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so the list is rebuilt from the resource arrays; the
				// PLAYLIST_EXPANDED branch then finishes the work.
				expandPlaylist();
			} else if ("com.mivorio.dev665279.app677809.Radio190684.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case, except that the list is not saved here, because the
				// expand request already asked the manager to save after expanding.
				boolean giveToService = true;
				if (audioService == null ||
					audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist)) {
					giveToService = false;
				}
				Playlist.RepeatMode repeatMode =
					getRepeatMode();
				Playlist.PlaylistMode shuffleMode =
					getShuffleMode();

				Playlist loadedPlaylist =
					Radio190684_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					refreshPlaylistAdapter();

					if (giveToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

				}
				// The animation stops even when no list came back.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev665279.app677809.Radio190684.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev665279.app677809.Radio190684.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// The STATUS extra must be a PlaylistStatus constant name, or valueOf throws;
					// only ERROR_EXPANDING changes the UI, by stopping the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

}
