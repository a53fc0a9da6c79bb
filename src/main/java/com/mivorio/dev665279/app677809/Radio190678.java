/*
 * Shows one radio playlist as a scrollable list with play, pause and stop controls, and drives
 * playback through a bound AudioService and track caching through AudioCacheService. The playlist
 * is either built at once from resource arrays or handed over by Radio190678_PlaylistManager,
 * which loads a saved JSON file or expands the arrays and then sends a local broadcast.
 * PlaylistManagerReceiver installs that list and syncs it with the service. AudioServiceReceiver
 * turns playback broadcasts into title, time, seek bar and button updates. onStart binds the
 * service and registers the receivers, and onStop saves, unbinds and unregisters them. Shuffle and
 * repeat modes live in shared preferences and are pushed into both the local and the service
 * playlist. Context menu groups route per-track actions: play, download, cache removal, track
 * info, sharing, and setting a sound after a permission flow.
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

public class Radio190678 extends MivorioActivity  implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener
{ 
	private static boolean enabled = true;
	/**
	 * Stays -1 until onCreate fills in the default source id; the share actions use it to put the
	 * app name in the fallback text.
	 */
	int sourceId = -1;
	/**
	 * Together with pendingIndex, this holds the sound request (1 ringtone, 2 notification, 3
	 * alarm) and the track index across the permission dialogs and the system settings screen. A
	 * value of -1 means nothing is pending. The type also serves as the permission request code.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Refreshed from the podcast preferences on every onStart.
	 */
	private  StreamMode streamType = StreamMode.STREAM;
	private LocalBroadcastManager localBroadcaster;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private int toolbarColor;
	/**
	 * One toast is kept and reused, so a quick run of mode changes replaces the shown text and
	 * does not queue several toasts.
	 */
	private Toast toast = null;
	/**
	 * Both colors start as a translucent white ARGB value until applyColors derives them from the
	 * toolbar or theme.
	 */
	private int textColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	/**
	 * Cancelled and cleared in onStop, so a pending cache reconciliation never outlives the
	 * visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioService audioService;
	/**
	 * audioBinding is set as soon as bindService is requested, so onStart does not bind a second
	 * time while a connection is still pending. onStop clears both flags.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	/**
	 * These flags gate both the context menu entries built in onCreateItemContextMenu and the
	 * matching branches in onContextItemSelected.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	// Big player views
	private SeekBar seekBar;
	private TextView timeText;
	private TextView titleText;
	private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Flipped on each blinkTimer tick to flash the elapsed time while playback is paused.
     */
    private boolean blinkVisible = false;
	/**
	 * Main-thread handler used to run dialog changes that downloader callbacks or onPrepareDialog
	 * must not do inline.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	// Track info support
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * The URI of a live stream whose metadata page is known to be bad. isNewHtml compares against
	 * it so that stream is not fetched again. It is volatile because background callbacks may
	 * touch it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays need the playlist manager to expand them. Such playlists are
	 * loaded, expanded and saved through the manager service rather than built inline.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification. It is consumed once, in
	 * refreshAdapter or onServiceConnected, whichever first has both a playlist and a service.
	 */
	private boolean autoPlay;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh spinner request made before onCreateOptionsMenu has found the refresh
	 * item.
	 */
	private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Static, so a single checker instance is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    boolean showingTrackInfo;

	private Playlist playlist;
	/**
	 * The track index asked for through the "AutoPlayTrack" intent extra, or -1 for none. It is
	 * cleared after one attempt.
	 */
	private int autoPlayTrack = -1;

	/**
	 * A bgColor of -1 means the toolbar has no background swatch, so the controls bar keeps its
	 * own background. The title color is applied in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int titleColor)
	{
		// Change controls background only if there is a toolbar background
		if (bgColor != -1)
		{
			toolbarColor = bgColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
    	}

    	applyColors(titleColor);
	}

  
    @Override
  	protected boolean isParentReachable()
  	{
    	// Delegates to the shared checker with the "material" key.
    	return parentChecker.isReachable(this, "material");
    }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

  	/**
  	 * Before Android M the write-settings permission is granted at install time, so only M and
  	 * later need the runtime check.
  	 */
  	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		return true;
	}

	/**
	 * A missing TelephonyManager counts as supported. Only a device that reports PHONE_TYPE_NONE
	 * is rejected, which hides and refuses the ringtone option on devices without telephony.
	 */
	private boolean isPhoneSupported()
	{
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	private static boolean isStorageMounted()
    {
		// External storage must be mounted before a track can be copied out and set as a sound.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

    /**
     * Stores the pending request, then asks the user to allow changing system settings. OK opens
     * the system screen for this package with request code 50, and onActivityResult resumes the
     * flow from there. Cancel, back, or any other button drops the pending request.
     */
    private void requestWriteSettings(final int type, final int index)
    {
    	pendingType = type;
    	pendingIndex = index;
    	showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_NEGATIVE:
					pendingType = -1;
					pendingIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev665279.app677809"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingType = -1;
					pendingIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		});
    }

    /**
     * Second step of setting a sound. If the storage permission is missing, it either shows a
     * rationale dialog whose OK button requests the permission, or requests it at once. Both use
     * the sound type as the request code, and the request is left pending for
     * onRequestPermissionsResult. Once the permission is held, the type is mapped to a
     * RingtoneManager type and the service is started. For example, type 2 with index 5 sets track
     * 5 as the notification sound.
     */
    private void checkPermissionAndSetSound(final int type, final int index)
	{
		pendingType = type;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio190678.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				});

				return;
			}

			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}

        // A type other than 1, 2 or 3 starts nothing, but the pending request is still cleared
        // below.
        switch (type)
        {
			case 1:
				startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
				break;
        }

        pendingType = -1;
        pendingIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the write-settings screen opened by requestWriteSettings. If the permission
		// is now granted and a request is pending, the flow re-enters checkPermissionAndSetSound,
		// which goes on to the storage check. Otherwise the request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingIndex != -1)
					checkPermissionAndSetSound(pendingType, pendingIndex);
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the sound types passed from checkPermissionAndSetSound, and the
		// track comes from pendingIndex stored there. An empty grantResults array, as when the
		// request is interrupted, counts as a denial. The pending request is cleared whatever the
		// outcome, even for codes passed to super.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * The same click listener serves both buttons, and it tells them apart by the which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, onClickListener);
		builder.setNegativeButton(android.R.string.cancel, onClickListener);
		builder.setOnCancelListener(onCancelListener);
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	private void showToast(final String toastText)
	{
		// Null or empty text shows nothing. Otherwise the single toast is created lazily and its
		// text replaced.
		if (toastText != null && toastText.length() > 0)
		{
			if (toast == null)
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void applyColors(int titleColor)
	{
		// Apply colors
		if (titleColor == -1)
		{
			int colorAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (colorAttr != 0)
			{
				titleColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, colorAttr));
				textColor = titleColor;
			}
		}
		else
		{
			textColor = titleColor;
		}

		// The tint starts as the text color and becomes an accent computed from the toolbar
		// background whenever that attribute resolves.
		tintColor = textColor;
		int bgColorAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (bgColorAttr != 0)
		{
			int bgColor = ThemeUtils.getBackgroundColor(this, bgColorAttr);
			tintColor = ThemeUtils.getAccentColor(bgColor, textColor);
		}

		// Each control is looked up and tinted only if the current layout has it, so layouts
		// without a given view are tolerated.
		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null)
		{
			img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView) findViewById(R.id.pause);
		if (img != null)
		{
			img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(textColor);

		// Time text
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(textColor);

		img = (ImageView) findViewById(R.id.stop);
		if (img != null)
		{
			img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When sharing is offered, the share item is forced into the action bar with its icon.
		// Otherwise it is removed from the menu.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only for expandable playlists. Capturing it here lets a spinner
		// requested earlier, through startProgressWhenReady, start now. With the item removed,
		// refreshItem is null and the start and stop calls only touch the flag.
		if (needRefreshAction)
		{
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            	startRefreshProgress();
		}
		else
		{
			refreshItem =  null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the content ad into the same container that onCreate fills.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Binds the current playlist to the list. The adapter is created on first use and its playlist
	 * swapped afterwards. The saved scroll position is then restored. Auto-play runs only once
	 * both the playlist and the service exist, and an early return keeps the flags for
	 * onServiceConnected.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio190678));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreScroll();

		if (playlist == null || audioService == null)
			return;

		// Playback starts only if the service is stopped, or is paused on some other list, so it
		// never interrupts this list or a list that is playing. For example, with autoPlayTrack 4
		// and the service stopped, track 4 plays. Either way the request is cleared.
		if (autoPlayTrack >= 0)
		{
			boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist))
				playTrack(autoPlayTrack);
			autoPlayTrack = -1;
		}
		else if (autoPlay)
		{
			boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist))
				playTrack(0);
		}
		// Reached only with both playlist and service present, so autoPlay is consumed even when
		// playback did not start.
		autoPlay = false;
	}
	
	private SharedPreferences getPrefs()
	{
		// A named preferences file that is separate from getPreferences, which holds only the
		// scroll position and player snapshot.
		return getSharedPreferences("com.mivorio.dev665279.app677809.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored mode takes priority. Without one, the mode falls back to the local playlist, then
	 * the service, then SEQUENTIAL. valueOf throws if the stored text is not a PlaylistMode
	 * constant name.
	 */
	private Playlist.PlaylistMode getCurrentPlaylistMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.PlaylistMode currentMode = prefs.contains("PLAYLIST_MODE") ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", null)) : null;
		if (currentMode == null)
		{
			if (playlist != null)
				currentMode = playlist.shuffleMode;
			else if (audioService != null)
				currentMode = audioService.getPlaylistMode();
			else
				currentMode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		
		return currentMode;
	}

	// The stored mode; repeat is off until one is stored.
	private Playlist.RepeatMode getRepeatMode()
	{
		// Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
		// constant name.
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private TextView getTimeView()
	{
		// Looked up lazily and cached. onStop does not clear this view.
		if (timeText == null)
			timeText = (TextView) findViewById(R.id.time_current);
		return timeText;
	}

	private void setTimeText(final String s)
	{
		TextView view = getTimeView();
		if (view != null)
		{
			view.setText(s);
		}
	}

	/**
	 * The last text put in the title view, kept even when the view is missing. Receivers compare
	 * it with the no-track string to decide whether to blank the title, and it is saved in the
	 * instance state.
	 */
	private String statusText;
	
	private void setTitleText(String text)
	{
		statusText = text;
		// titleText is set to null in onStop and playTrack, which forces a fresh lookup here and a
		// fresh title in updateNowPlaying.
		if (titleText == null)
			titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
		{
			titleText.setText(text);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Radio190678_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	private static String getEventName()
	{
		// Yields "radio_event": "Radio" lowercased becomes "radio", and the suffix is appended.
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Reacts only when this activity's playlist is the one the service holds, so broadcasts about
	 * other lists leave this screen alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isActivePlaylist())
				return;

			if ("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED".equals(action))
			{
				String playerStateString = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.STATE");
				intent.getIntExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; valueOf throws on null or on
				// an unknown name.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateString);
				switch (playerState)
				{
					// Preparing: shows the new title, switches to the pause button, stops any
					// blinking, and resets the seek bar and time to zero.
					case Preparing:
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());
						updateControls(true);
						if (blinkTimer != null && timeText != null)
						{
							blinkTimer.stop();
							timeText.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					// Paused: shows the play button and starts flashing the time text.
					case Paused:
						updateControls(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					case Playing:
						updateNowPlaying();
						updateControls(true);
						if (blinkTimer != null && timeText != null)
						{
							blinkTimer.stop();
							timeText.setVisibility(View.VISIBLE);
						}
						break;
					// Stopped: the seek bar is looked up again because onStop clears the cached
					// reference. The title is blanked unless it already shows the no-track
					// message, which is kept.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updateControls(false);
						if (blinkTimer != null && timeText != null)
						{
							blinkTimer.stop();
							timeText.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTitleText("");
						break;
					default:
						break;
				}

				// Redraws every row so each one reflects the new player state. recyclerView is set
				// in onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra defaults to 0. It drives the seek bar when one exists, and
				// the time text in both cases.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app677809.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// The local variable hides the field, so the field is read through
				// Radio190678.this. Empty text becomes the no-track message. If the service is
				// stopped and a real title is showing, the title is blanked instead.
				String statusText = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.NOW_PLAYING_TEXT");
				if (statusText == null || statusText.length() == 0)
					statusText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& Radio190678.this.statusText != null
						&& !Radio190678.this.statusText.equals(getString(R.string.no_track)))
					statusText = "";

				setTitleText(statusText);
			}
			else if ("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev665279.app677809.broadcast.ERROR".equals(action))
			{
				// Only a non-null error message replaces the title, and the title holds it until
				// the next state or text broadcast.
				String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app677809.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTitleText(errorMessage);
				}
			}
		}
	}
	/**
	 * Registered in onStart for the set-ringtone service's success and error actions, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.mivorio.dev665279.app677809.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * LOADED installs the list read from the saved file and writes it back. NOT_LOADED falls back
	 * to expanding from the resource arrays. EXPANDED installs the freshly built list and stops
	 * the spinner. ERROR stops the spinner when expansion failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.mivorio.dev665279.app677809.Radio190678.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
                // Computed before the field is replaced, because it compares against the old local
                // list. It is true when the service has no list or holds the same one as this
                // screen.
                boolean markActive = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// The stored repeat and shuffle modes carry over to the loaded list.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.PlaylistMode currentPlaylistMode = getCurrentPlaylistMode();
				// The manager hands the list over through a static slot, not through the intent.
				Playlist newPlaylist = Radio190678_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					// The loaded list takes this screen's stored repeat and shuffle modes before
					// it is synced with the service.
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentPlaylistMode;
					syncServicePlaylist(playlist);

					refreshAdapter();

					savePlaylistToFile();
					
					// When this screen owned the service's list before the load, the new instance
					// is set on the service with player type 3.
					if (markActive)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();

					// Resumes flashing the time if the service is paused on this list.
					if (audioService != null && isActivePlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.mivorio.dev665279.app677809.Radio190678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev665279.app677809.Radio190678.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as the LOADED branch but without saving, since expandPlaylist asks the
				// manager to save after expanding.
				boolean markActive = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.PlaylistMode currentPlaylistMode = getCurrentPlaylistMode();
				Playlist newPlaylist = Radio190678_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentPlaylistMode;
					syncServicePlaylist(playlist);

					refreshAdapter();

					if (markActive)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev665279.app677809.Radio190678.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.mivorio.dev665279.app677809.Radio190678.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// Throws if the status extra is not a PlaylistStatus constant name. Only
					// ERROR_EXPANDING needs handling, to end the spinner started by
					// expandPlaylist.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps)
					{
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

	// Hands the freshly loaded playlist to the audio service, keeping the current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Callers have already assigned the field, so playlist and newPlaylist are the same object
		// here.
		if (audioService == null || newPlaylist == null)
			return;

		Playlist musicServicePlaylist = audioService.getPlaylist();
		if (musicServicePlaylist != null)
		{
			Playlist.prepare();
			// When the service's list does not match and is a different list entirely, the method
			// returns without handing anything over, and the service keeps its own list.
			if (!musicServicePlaylist.matches(playlist))
			{
				if (!musicServicePlaylist.isSameAs(newPlaylist))
					return;

				// Carries the current track across. The service list's index is kept if it still
				// points at the service's current item. Otherwise the item is looked up in the new
				// list, first as an item and then by URI. For example, if the index is -1 and the
				// playing item is at 5 in the new list, the new list's index becomes 5.
				int currentIndex = musicServicePlaylist.getCurrentIndex();
				if (currentIndex == -1 || !AudioItem.areSame(musicServicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
				{
					AudioItem item = audioService.getCurrentItem();
					if (item != null)
					{
						currentIndex = newPlaylist.indexOf(item);
						if (currentIndex == -1)
							currentIndex = newPlaylist.indexOfUri(item.uri);
					}
					else
						currentIndex = -1;
				}
				if (newPlaylist.isValidIndex(currentIndex))
					newPlaylist.setCurrentIndex(currentIndex);
			}
			// Save new state
			newPlaylist.playerState = audioService.getState();
		}
		// Reached when the service has no list, when the lists match, or after the index has been
		// carried over.
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		}
    }
	
    /**
     * True only when both the service and the playlist exist and the service holds this list. Most
     * UI updates are gated on it.
     */
    private boolean isActivePlaylist()
    {
    	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

	/**
	 * Updates title, time and buttons from the service, but only for this list. The title is
	 * fetched only when the cached view was cleared. A position of -1 shows as 0:00. While
	 * playing, the one-second progress loop starts on the time view if that view is already
	 * cached.
	 */
	private void updateNowPlaying()
	{
		if (audioService == null || !isActivePlaylist())
			return;

		if (audioService.hasCurrentTrack())
		{
			if (titleText == null)
				setTitleText(audioService.getNowPlayingText());
			int position = audioService.getPosition();
			setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
			if (audioService.isPlaying() && timeText != null)
				timeText.postDelayed(progressRunnable, 1000);
		}
		else
		{
			setTimeText("0:00");
		}

		updateControls(audioService.isPlaying());
	}

	private void updateControls(boolean isPlaying)
	{
		// Pause is shown only when playback is running on this list. In every other case,
		// including another list playing, the play button is shown.
		boolean _isActivePlaylist = isPlaying && isActivePlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (_isActivePlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (_isActivePlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the local current index, then needs both an adapter item at that index and a service.
	 * It hands the service this list with player type 3, disables service auto-play, and sends the
	 * play action with the index. The title cache is cleared so the next update fetches the new
	 * title. If the service is not bound, it binds with the same intent and onServiceConnected
	 * does the update.
	 */
	private void playTrack(final int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioListAdapter adapter =  (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(index);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Radio190678.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", index);
			startService(intent);
			titleText = null;
			if (!audioBound)
			{
				audioBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}
		}
	}

	/**
	 * Download callbacks may arrive off the main thread, so dialog work is posted to the handler.
	 * The task and item are cleared first, so cancelling the progress dialog is a no-op and saved
	 * state does not restart the fetch.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);

                    String shoutcast = "";
                    // With no metadata the dialog shows only the item title. Otherwise the
                    // stream's song title follows after a blank line, for example "Jazz FM", a
                    // blank line, then "Blue".
                    if (result == null || result == DownloadResult.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String sep = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + sep + sep + result.getSongTitle() : item.title;

                        // Five lines of stream statistics: online or offline status (online when
                        // status is non-zero), current and unique listeners, peak, maximum, and
                        // bitrate.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + sep
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + sep
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;


                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

	private void savePlaylistToFile()
	{
		// The list goes into the manager's static slot before the save service starts, so the
		// service finds it when handling SAVE.
		Intent serviceIntent = new Intent("com.mivorio.dev665279.app677809.Radio190678.PlaylistManager.action.SAVE", null, Radio190678.this, Radio190678_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190678_playlist.json");
		Radio190678_PlaylistManager.setLoadedPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Maps RingtoneManager types to labels for the error toasts. Any other value throws.
	 */
	private String getTypeLabel(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}
	
	/**
	 * Refuses with a toast when storage is unmounted, when there is no playlist, or when the index
	 * is invalid. Live streams cannot be set, and a ringtone cannot be set on a device without
	 * telephony. Otherwise it passes the item, its folder and the type to SetRingtoneService.
	 */
	private void startSetRingtoneService(final int index, final int type)
	{
		if (!isStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
				item = playlist.getItem(index);
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
		else if (!isPhoneSupported() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		}
		else
		{
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Context menu item ids are track indexes within the adapter
		int index = menuItem.getItemId();
		// -1 is not an index from this screen's menu, so such items go to super.
		if (index == -1)
			return super.onContextItemSelected(menuItem);

		// The group id picks the action. Groups 1, 2, 3, 4 and 6 come from
		// onCreateItemContextMenu, and unknown groups fall to super.
		switch (menuItem.getGroupId())
		{
			case 11:
				// Download and play the item at this position
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						// Only downloadable, non-live items can be downloaded and then
						// auto-played.
						if (item.isDownloadable() && !item.type.isLiveStream())
						{
							// Each PendingIntent gets its own request code, so the play intent and
							// the playlist-reload intent are never merged by PendingIntent
							// matching.
							int autoplayRequestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;

							String trackTitle = item.title;

							Intent playIntent =
									new Intent("com.mivorio.dev665279.app677809.audio.action.PLAY", null, Radio190678.this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
								playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_ID", currentPlaylist.id);
							playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_MANAGER_PREFIX", Radio190678_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty())
								playIntent.putExtra("com.mivorio.dev665279.app677809.extra.TITLE", trackTitle);
							// Along with the play intent goes a service intent that reloads the
							// saved playlist file, so playback can rebuild the list after the
							// download.
							Intent loadIntent =
									Radio190678_PlaylistManager.buildLoadIntent(Radio190678.this, "Radio190678_playlist.json");
							playIntent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(Radio190678.this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoplayIntent =
									PendingIntent.getService(Radio190678.this, autoplayRequestCode, playIntent, 0);

							if (autoplayIntent != null)
							{
								// The bound cache service is used directly when available.
								// Otherwise a DOWNLOAD intent carries the URI, the autoplay flag
								// and the play PendingIntent.
								if (cacheService != null)
								{
									cacheService.downloadAndAutoplay(item.uri, false, true, autoplayIntent);
								}
								else
								{
									Intent serviceIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", item.uri);
									serviceIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(serviceIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(Radio190678.this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Downloads a downloadable, non-live item without auto-play, through the bound service
			// or a DOWNLOAD intent.
			case 12:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						if (cacheService == null)
						{
							Intent serviceIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", item.uri);
							serviceIntent.putExtra("com.mivorio.dev665279.app677809.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
						else
						{
							cacheService.download(item.uri);
						}
					}
				}
				break;
			// Cancelling a download needs the bound cache service. Without it nothing happens.
			case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			// Removes the item from the cache, through the bound service or a DELETE intent.
			case 19:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						if (cacheService == null)
						{
							Intent serviceIntent = new Intent("com.mivorio.dev665279.app677809.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev665279.app677809.extra.FROM_URI", item.uri);
							startService(serviceIntent);
						}
						else
						{
							cacheService.removeFromCache(item.uri);
						}
					}
				}
				break;
			// Pause and stop act only when the chosen index is the current track of the list the
			// service is playing.
			case 16:
				if (audioService != null && playlist != null)
				{
					boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (activePlaylist)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Radio190678.this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null)
				{
					boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (activePlaylist)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio190678.this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null)
				{
					// A cache entry's progress is reset even when the track isn't the one
					// playing. The list redraws only if something was actually reset.
					boolean paused = false;
					boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (activePlaylist)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// Stops through the service directly rather than through an intent, then
						// resets the cached progress.
						audioService.stopPlayback();
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(index), 0);
						paused = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(index), 0);
						paused = true;
					}

					if (paused)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
        		break;
			// Stores the item and opens the progress dialog. onPrepareDialog starts the metadata
			// fetch.
			case 6:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						trackInfoItem = item;
						showDialog(DIALOG_GETTING_INFO);
					}
				}
				break;
			// Sound groups: with write-settings access the flow goes on to the storage check.
			// Without it, the user is asked for that access first and onActivityResult resumes the
			// flow.
			case 1:
				if (canSetRingtone)
				{
					if (canWriteSettings())
						checkPermissionAndSetSound(1, index);
					else
						requestWriteSettings(1, index);
				}
				break;
			case 2:
				if (canSetNotification)
				{
					if (canWriteSettings())
						checkPermissionAndSetSound(2, index);
					else
						requestWriteSettings(2, index);
				}
				break;
			case 3:
				if (canSetAlarm)
				{
					if (canWriteSettings())
						checkPermissionAndSetSound(3, index);
					else
						requestWriteSettings(3, index);
				}
				break;
			// Shares a plain-text description of the track. If that text is empty, the app name is
			// used instead. A missing item or playlist gives an error toast.
			case 4:
				if (canShare)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							String body = describeItem(item);
							if (body.length() == 0)
								body = this.getString(R.string.listening_to, AppInfo.getName(this, sourceId));
							intent = new Intent(Intent.ACTION_SEND);
					    	intent.setType("text/plain");
					    	intent.putExtra(Intent.EXTRA_TEXT, body);
						}
						else
						{
							// No such index
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
			    	if (intent != null)
			    		startActivity(intent);
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Builds a "listening to" line. The title is followed by its non-empty parts (album, artist,
	 * year) in parentheses, separated by commas. A remote item also gets its URI after a space.
	 * For example, title "Song", album "A" and year "1999" give "Song (A, 1999)". With no title,
	 * only the URI is used.
	 */
	private String describeItem(AudioItem item)
	{
		String itemName = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
	            boolean hasAlbum = item.album != null && item.album.length() > 0;
	    		boolean hasArtist = item.artist != null && item.artist.length() > 0;
	    		boolean hasYear = item.year != null && item.year.length() > 0;
	            if (hasAlbum || hasArtist || hasYear)
	            {
	            	itemName = item.title + " (";
		            if (hasAlbum)
		            {
		            	itemName += item.album;
			           	if (hasArtist)
			           	{
			           		itemName += ", " + item.artist;
			           		if (hasYear)
			           			itemName += ", " + item.year;
			           	}
			           	else if (hasYear)
		           			itemName += ", " + item.year;
		            }
		           	else if (hasArtist)
		           	{
		           		itemName += item.artist;
		           		if (hasYear)
		           			itemName += ", " + item.year;
		           	}
		           	else if (hasYear)
	           			itemName += item.year;
	            	itemName += ")";
	            }
	            else
	            {
	            	itemName = item.title;	
	            }

	            if (item.isRemote())
	            {
	            	if (itemName.length() > 0)
	            		itemName += " ";
	            	itemName += item.uri;
	            }
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
            	itemName = item.uri;
			}
		}

		// The result is always wrapped in the listening_to format, even when itemName is still
		// empty.
		itemName = this.getString(R.string.listening_to, itemName);
		return itemName;
	}

	/**
	 * The item id of each entry is the track index and the group id is the action, matching
	 * onContextItemSelected. The ringtone entry also needs a telephony-capable device.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && isPhoneSupported())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (canSetNotification)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (canSetAlarm)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (canShare)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing. It runs on the seek bar when
	 * present and on the time view otherwise, and each tick refreshes the time and progress. A
	 * position of -1 shows as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (audioService == null)
				return;
			
			if (seekBar != null)
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}
			else
			{
				int position = audioService.getPosition();
				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");
				if (audioService.isPlaying())
					timeText.postDelayed(progressRunnable, 1000);
			}
		}
	}; 
	
	/** Defines callbacks for service binding, passed to bindService(). */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
		public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through a reference whose get() may return null,
            // which is why the service is null-checked below.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;
            // The first UI sync after binding, followed by the flashing time if this list is
            // paused.
            updateNowPlaying();
			if (audioService != null && isActivePlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

            if (playlist == null || audioService == null)
            	return;

			Playlist musicServicePlaylist = audioService.getPlaylist();
			// A service with no list or an empty list adopts this one. If the service holds the
			// same list, this screen adopts the service's instance instead, so both share one
			// current index and state, and the adapter switches to it.
			if (musicServicePlaylist == null || musicServicePlaylist.size() == 0)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			}
			else if (playlist.isSameAs(musicServicePlaylist))
			{
				playlist = musicServicePlaylist;
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				AudioListAdapter adapter =  (AudioListAdapter)  recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(musicServicePlaylist);
				}
			}

			// As in refreshAdapter, playback starts only if the service is stopped, or paused on
			// another list. The flags are cleared after one use.
			boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
			if (autoPlayTrack >= 0)
			{
				if (canAutoPlay)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlay = false;
			}
			else if (autoPlay)
			{
				if (canAutoPlay)
				{
					playTrack(0);
				}
				autoPlay = false;
			}
        }

        @Override
		public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared. The audioService reference is left in place.
            audioBound = false;
        }
    };

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest cacheCallback;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            
            // Selects "audio_cache.dat" as the shared cache and merges this screen's own cache
            // file into it.
            cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeCache("Radio190678_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheCallback = null;
        }
    };

	private void restoreScroll()
	{
		// Uses this activity's private preferences, not getPrefs. Without a saved value the list
		// scrolls to the top (index 0).
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveScrollPosition()
	{
		if (layoutManager == null)
			return;
		// NO_POSITION means no row is fully visible, and is stored as 0, the top.
		int currentIndex =
				layoutManager.findFirstCompletelyVisibleItemPosition();
		if (currentIndex == RecyclerView.NO_POSITION)
			currentIndex = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
					editor.putInt("listIndex", currentIndex);
				// Also records the player state and current track alongside the scroll index.
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are stored before onPause returns.
				editor.commit();
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained across a configuration change. onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Saves an expandable playlist unless the manager is still saving or expanding, which
		// avoids a second write over its work.
		if (playlistExpandable && !Radio190678_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistToFile();
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        // Unbind from the service
        if (audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
		if (audioReceiver != null)
		{
			localBroadcaster.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcaster.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcaster.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleText = null;
		seekBar = null;
		// Stops the flashing and leaves the time visible, so it is not stranded invisible.
		if (blinkTimer != null)
		{
			blinkTimer.stop();
			if (timeText != null)
				timeText.setVisibility(View.VISIBLE);
		}

		stopRefreshProgress();
	}

	/**
	 * Each tick toggles the time view between visible and invisible. It starts on Paused and stops
	 * on the other states.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run()
		{
			if (timeText != null)
			{
				timeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Without a refresh item, the request is kept in startProgressWhenReady and
	 * onCreateOptionsMenu starts the spinner once the item exists.
	 */
	private void startRefreshProgress()
	{
		if (refreshItem != null)
		{
			RefreshIndicator.start(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress()
	{
		// Any earlier spinner request is dropped, even when there is no item to stop.
		if (refreshItem != null)
			RefreshIndicator.stop(refreshItem);
		startProgressWhenReady = false;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean handled = false;
        switch (item.getItemId())
        {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Saves the scroll position, then rebuilds the list through the manager. The result
			// arrives as PLAYLIST_EXPANDED.
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// The shuffle items leave handled false, so the item is also passed to super after the
			// mode is stored.
			case R.id.shuffle_mode_off:
			{
				Playlist.PlaylistMode mode = Playlist.PlaylistMode.SEQUENTIAL;
				setPlaylistMode(mode, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.PlaylistMode mode = Playlist.PlaylistMode.SHUFFLE;
				setPlaylistMode(mode, null);
				handled = false;
				break;
			}
			// Repeat modes are set only when a playlist exists.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}

        	case R.id.share:
			{				
				// Prefers the service's now-playing text, plus the item URI when it is remote.
				// Otherwise it describes the local current item. If the text is still empty, it
				// falls back to the app name.
				String title = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String statusText = audioService.getNowPlayingText();
					if (statusText != null && statusText.length() > 0
						&& !statusText.equals(getString(R.string.no_track)))
					{
						title = this.getString(R.string.listening_to, statusText);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (title.length() > 0)
							title += " ";
						title += audioItem.uri;
					}
				}
				else if (playlist != null)
				{
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						title = describeItem(audioItem);
					}
				}
				if (title.length() == 0)
					title = this.getString(R.string.listening_to, AppInfo.getName(this, sourceId));
            	Intent intent = new Intent(Intent.ACTION_SEND);
		    	intent.setType("text/plain");
		    	intent.putExtra(Intent.EXTRA_TEXT, title);
		    	startActivity(intent);
            	handled = true;
        		break;
			}
			case R.id.stop:
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio190678.this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

	/**
	 * The mode is applied to the local and service playlists and stored, so lists loaded later
	 * pick it up through getCurrentPlaylistMode. The toast appears only for non-empty text.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode mode, final String toastText)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Goes through the service's setter rather than its playlist field, then updates the local
	 * list and the stored value.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, final String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Builds an empty shell (folder, source, shuffle mode, and an id equal to this class name) and
	 * places it in the manager's static slot. It then asks the manager to fill the shell from the
	 * four resource arrays and save it, and starts the spinner. Repeat is OFF here, but the
	 * receiver applies the stored mode.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent("com.mivorio.dev665279.app677809.Radio190678.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio190678_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.folder = "Radio190678/radio_playlist_6";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getCurrentPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Playlist newPlaylist = expander.build();
		Radio190678_PlaylistManager.setLoadedPlaylist(newPlaylist);
		serviceIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILES_RES_ID", R.array.Radio190678_track_files);
		serviceIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio190678_track_titles);
		serviceIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio190678_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio190678_track_types);
		serviceIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190678_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		
		startRefreshProgress();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		saveScrollPosition();
		// Any retain request made before this pause is forgotten.
		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For an expandable playlist, the manager's last status decides the restart. EXPANDED
		// triggers a fresh expansion. SAVED reloads the file with a maximum age of 86400000 ms,
		// which is 24 × 60 × 60 × 1000, or one day.
		if (playlistExpandable)
		{
            AdHelper.onActivityRestart();
			PlaylistStatus status = Radio190678_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	/**
	 * Asks the manager to load the saved JSON file. maxAge is passed on as given, and onCreate
	 * uses 0 while track info is being restored.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent serviceIntent = new Intent("com.mivorio.dev665279.app677809.Radio190678.PlaylistManager.action.LOAD", null,
				Radio190678.this, Radio190678_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.FILENAME", "Radio190678_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev665279.app677809.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onDestroy()
	{
		// Cancels an unfinished metadata fetch so its callback does not post a dialog for a
		// destroyed activity.
		if (trackInfoTask != null) 
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Ids of the managed dialogs used with showDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO =  2;
	private static final int DIALOG_GETTING_INFO =  3;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		// The inflated view is kept in trackInfoView for onPrepareDialog to fill. Both OK and
		// cancel clear showingTrackInfo.
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder dialogBuilder=new AlertDialog.Builder(this)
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
				});
			dialog = dialogBuilder.create();
			break;
		case DIALOG_GETTING_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running fetch and forgets the item, so no
			// info dialog follows.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null) 
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Fills the info dialog only while it is meant to be showing. Each section's heading,
		// divider and text are shown together when the value is non-empty and hidden together
		// otherwise.
		if (id == DIALOG_TRACK_INFO)
		{
			if (!showingTrackInfo || trackInfoView == null)
				return;

			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleView != null)
			{
				titleView.setText(trackInfoTitle == null || trackInfoTitle.length() == 0
					? this.getString(R.string.track_has_no_title) : trackInfoTitle);
			}
			View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeader != null)
					artistHeader.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeader != null)
					artistHeader.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}
			View albumHeader = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeader != null)
					albumHeader.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeader != null)
					albumHeader.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}
			View yearHeader = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeader != null)
					yearHeader.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeader != null)
					yearHeader.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}

			View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeader != null)
					shoutcastHeader.setVisibility(View.VISIBLE);

				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);

				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeader != null)
					shoutcastHeader.setVisibility(View.GONE);

				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);

				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}

			View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeader != null)
					descriptionHeader.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					
					final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Posted so the saved scroll offset is applied after the dialog is laid
						// out.
						scrollView.post(new Runnable() {
							@Override public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeader != null)
					descriptionHeader.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
		}
		else if (id == DIALOG_GETTING_INFO)
		{
			 // Starts the metadata fetch for the stored item. Without an item, removal is posted
			 // so it happens after this prepare call returns.
			 final AudioItem item = trackInfoItem;
			 if (item == null)
			 {
				 if (handler != null)
				 {
					 handler.post(new Runnable() {
						@Override public void run()
						{
							removeDialog(DIALOG_GETTING_INFO);
						}
					});
				 }
				 return;
			}

			// For a live stream whose URI matches the last bad page, the title-only dialog is
			// shown instead of downloading again.
			if (item.type.isLiveStream())
			{
				if (!isNewHtml(item.uri))
				{
					showTrackInfo(item, DownloadResult.empty());
					return;
				}

				trackInfoItem = item;
				Downloader.DownloadListener listener = new Downloader.DownloadListener() {
					@Override
					public void onResult(final DownloadResult result)
					{
						showTrackInfo(item, result);
					}
				};
				Downloader downloader = new Downloader(listener);
				trackInfoTask = downloader;
				downloader.execute(item.uri);
				return;
			}

			trackInfoItem = item;
			Downloader.DownloadListener listener = new Downloader.DownloadListener() {
				@Override public void onResult(final DownloadResult result)
				{
					showTrackInfo(item, result);
				}
			};
			// Assets are opened by path: the folder, then "/", then the item URI. For example,
			// folder "Radio190678/radio_playlist_6" and URI "a.mp3" give
			// "Radio190678/radio_playlist_6/a.mp3". An empty or null folder uses the URI alone.
			if (item.isAsset())
			{
				AssetMetadataTask task = new AssetMetadataTask(listener);
				trackInfoTask = task;

				try 
				{
					String path;
					String assetPath = item.uri;
					String folder = playlist != null ? playlist.folder : null;
					if (folder == null || "".equals(folder))
						path = assetPath;
					else
						path = folder + "/" + assetPath;
					AssetFileDescriptor assetFd = getAssets().openFd(path);
					task.execute(assetFd);
				} 
				catch (IOException e) 
				{
					// If the asset cannot be opened, the fetch is abandoned and a title-only info
					// dialog is shown on the main thread.
					e.printStackTrace();
					trackInfoTask = null;
					trackInfoItem = null;
					if (handler != null)
					{
						handler.post(new Runnable() {
						@Override public void run()
						{
							removeDialog(DIALOG_GETTING_INFO);
	
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoScrollY = 0;
							showingTrackInfo = true;

							showDialog(DIALOG_TRACK_INFO);
						}});
					}
				}
				return;
			}

			// Any other item has its metadata read from its URL.
			UrlMetadataTask task = new UrlMetadataTask(listener);
			trackInfoTask = task;
			task.execute(item.uri);
		}
	}

	private boolean isNewHtml(String html)
	{
		// A null URI never counts as new.
		return html != null && !html.equals(lastBadHtml); 
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// An unfinished fetch is saved as its item, so onCreate knows track info was in progress.
		// The dialog's scroll offset is captured only while it is showing.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {	
    	return false;
    }

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// The receivers are registered later in onStart, but the broadcaster is fetched here so
    	// both onStart and onStop can use it.
    	super.onCreate(savedInstanceState);
    	localBroadcaster = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio190678_activity_title);

		// Inflates the radio control bar into the stub. If inflation yields nothing, the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
	    }

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (sourceId == -1)
			sourceId = AppInfo.getDefaultSourceId(this);

		// Whether track info was being shown or fetched before the restart
		boolean restoringTrackInfo = false;
        // Restores dialog contents, title, spinner and playlist flags. A saved fetch item also
        // counts as restoring track info.
        if (savedInstanceState != null)
        {
        	restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = restoringTrackInfo;
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	if (trackInfoItem != null)
        		restoringTrackInfo = true;
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		statusText = savedInstanceState.getString("StatusText");
    		if (statusText != null)
    			setTitleText(statusText);
    		startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
        	// The auto-play track is honoured only on a fresh launch, never on recreation.
        	autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        	fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

    	autoPlay = (savedInstanceState == null && !fromNotification);

       	// When the manager is not already loading or expanding, this decides how the playlist is
       	// obtained. An expandable list is loaded from the saved file, and the result comes by
       	// broadcast. Any other list is built here from the resource arrays and shown at once.
       	if (!Radio190678_PlaylistManager.isLoadingOrExpanding(this))
       	{
       		playlistExpandable = Playlist.isExpandable(this,
       			R.array.Radio190678_track_types, R.array.Radio190678_track_files);
       		
       		if (playlistExpandable)
       		{
              	needRefreshAction = true;
              	// Accepts a saved file up to 86400000 ms (one day) old. While track info is shown
              	// or being restored, 0 is passed instead.
              	long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
               	loadPlaylist(maxAge);
       		}
       		else
       		{
       			Playlist.PlaylistExpander expander =
       				new Playlist.PlaylistExpander(this);
       			expander.folder = "Radio190678/radio_playlist_6";
       			expander = expander.addTracks(this,
       				R.array.Radio190678_track_files, R.array.Radio190678_track_titles,
       				R.array.Radio190678_track_descriptions, R.array.Radio190678_track_types);
       			expander.source = Playlist.PlaylistSource.AUTOMATIC;
       			expander.shuffleMode = getCurrentPlaylistMode();
       			expander.repeatMode = Playlist.RepeatMode.OFF;
       			expander.id = getClass().getName();
       			playlist = expander.build();
       			refreshAdapter();
       		}
        }
       	else
        {
       		// While the manager is busy, the flags are recomputed only on a fresh launch, and the
       		// spinner is shown if an expansion is running.
       		if (savedInstanceState == null)
       			needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
       			R.array.Radio190678_track_types, R.array.Radio190678_track_files);
			if (Radio190678_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}        	
        
		// Volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

    	AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 derives the control colors from the theme until a toolbar swatch arrives.
        applyColors(-1);
    }

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Brings cache entries in line with the files on disk and with the player, in the background.
	 * It returns whether anything changed, and onPostExecute then redraws the list. The activity
	 * field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio190678 activity;

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (isCancelled() || !changed || activity.recyclerView == null)
				return;

			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object... params)
		{
        	if (activity.playlist == null || activity.cacheService == null)
        	{
        		return Boolean.valueOf(false);
        	}

        	boolean changed = false;
			boolean useCache = CacheSettings.isCacheEnabled();
			boolean autoDq = CacheSettings.isDownloadAllowed();
        	if (activity.audioService != null)
			{
        		boolean activePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
        		AudioItem from = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
	        	int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); ++i)
	        	{
	        		AudioItem item = activity.playlist.getItem(i);
	        		if (item == null)
	        			continue;
	
	        	    String itemFrom = item.uri;
                	boolean itemActive = item.isSameAs(from);
	        	    // Is this item cached? If so, what state is it in?
	        	    if (activity.cacheService.isInCache(itemFrom))
	        	    {
			       		CacheItem cacheItem = activity.cacheService.getCacheItem(itemFrom);
						// An entry flagged as downloaded but missing its file, or with caching
						// disabled, is marked not downloaded. An entry in state DOWNLOADED without
						// the flag gets the flag if its file exists, and is otherwise reset to
						// NONE.
						if (cacheItem.downloaded)
						{
							boolean hasCacheFile = useCache
								&& activity.cacheService != null
								&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
								&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
							if (!hasCacheFile)
							{
								activity.cacheService.setDownloaded(itemFrom, false);
								changed = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean hasCacheFile = useCache
								&& activity.cacheService != null
								&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
								&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
							if (hasCacheFile)
							{
								activity.cacheService.setDownloaded(itemFrom, true);
							}
							else
								activity.cacheService.setState(itemFrom, CacheItem.CacheState.NONE);
							changed = true;
						}
	        	    	CacheItem.CacheState state = cacheItem.state;
	        	    	// With auto-download allowed, queued downloadable non-live items are
	        	    	// started.
	        	    	if (autoDq && state == CacheItem.CacheState.QUEUED)
		        	    {
	        	    		if (item.isDownloadable() && !item.type.isLiveStream())
							{
								activity.cacheService.download(item.uri);
							}
		        	    }
	        	    	else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
		        	    {
		        	    	if (!activePlaylist || !itemActive)
		        	    	{
	       					 	activity.cacheService.setState(itemFrom, CacheItem.CacheState.STOPPED);
	       					 	changed = true;
		        	    	}
		        	    }	        	 	    	
	        	    }

					// Only the service's current item on this list has its state set from the
					// player: STREAMING or PLAYING while playing, PAUSED when paused.
					if (!activePlaylist || !itemActive)
					{
						continue;
					}

					if (activity.audioService.isPlaying())
					{
			       		activity.cacheService.setState(itemFrom, activity.audioService.isStreaming()
			       			? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
			       		changed = true;
					}
					else if (activity.audioService.isPaused())
					{
					    activity.cacheService.setState(itemFrom, CacheItem.CacheState.PAUSED);
					    changed = true;
					}
	        	} // for each item in playlist
			}
        	else
			{
				// Without a service, only the downloaded flags are reconciled. changed is set only
				// when an entry was actually updated.
				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); ++i)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
						continue;

					String itemFrom = item.uri;
					if (activity.cacheService.isInCache(itemFrom))
					{
						CacheItem cacheItem = activity.cacheService.getCacheItem(itemFrom);
						if (cacheItem.downloaded)
						{
							boolean hasCacheFile = useCache
								&& activity.cacheService != null
								&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
								&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
							if (!hasCacheFile)
								activity.cacheService.setDownloaded(itemFrom, false);
							else
								continue;
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean hasCacheFile = useCache
								&& activity.cacheService != null
								&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
								&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
							if (hasCacheFile)
								activity.cacheService.setDownloaded(itemFrom, true);
							else
								activity.cacheService.setState(itemFrom, CacheItem.CacheState.NONE);
						}
						else
							continue;
						changed = true;
					} // if item is cached
				}
			}
        	return Boolean.valueOf(changed);
		}

	}

	@Override
	public void onStart()
	{
		super.onStart();
		streamType = PodcastPreferences.getStreamMode(this);
		// Binds with the START action and player type 3 unless already bound or binding.
		// onServiceConnected then syncs the playlist.
		if (!audioBound && !audioBinding)
		{
			audioBinding = true;
			Intent intent = new Intent("com.mivorio.dev665279.app677809.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

        
		// Each receiver is registered only once per start, since onStop clears the references.
		if (audioReceiver == null)
		{
			IntentFilter displayFilter = new IntentFilter("com.mivorio.dev665279.app677809.broadcast.STATE_CHANGED");
			displayFilter.addAction("com.mivorio.dev665279.app677809.broadcast.NOW_PLAYING_TEXT_CHANGED");
			displayFilter.addAction("com.mivorio.dev665279.app677809.broadcast.POSITION_CHANGED");
			displayFilter.addAction("com.mivorio.dev665279.app677809.broadcast.TRACK_CHANGED");
			displayFilter.addAction("com.mivorio.dev665279.app677809.broadcast.ERROR");
	        displayFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcaster.registerReceiver(audioReceiver, displayFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev665279.app677809.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev665279.app677809.SetRingtoneService.ERROR");
	        ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcaster.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev665279.app677809.Radio190678.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev665279.app677809.Radio190678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev665279.app677809.Radio190678.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev665279.app677809.Radio190678.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev665279.app677809.Radio190678.PlaylistManager.broadcast.ERROR");
	        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcaster.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		updateNowPlaying();
	}

	@Override
	public final void onItemClick(int itemId)
	{
		// Negative ids are not tracks and are ignored.
		if (itemId < 0)
			return;

		playTrack(itemId);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(final View v)
	{
		if (v != null)
			switch (v.getId())
			{
			case R.id.play:
				if (audioService != null)
				{
					// Play sends the local current index, or 0 when there is no playlist, along
					// with player type 3.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, Radio190678.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev665279.app677809.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev665279.app677809.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				// Else no service.
				break;
			case R.id.pause:
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Radio190678.this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio190678.this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case R.id.prev:
				// When the service holds this list, previous and next go to the service. Otherwise
				// only the local current index moves and the list redraws.
				if (isActivePlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Radio190678.this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isActivePlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, Radio190678.this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.TrackAdvance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
			{
				// Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
				Playlist.PlaylistMode brandNewMode = getCurrentPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ?
						Playlist.PlaylistMode.SHUFFLE : Playlist.PlaylistMode.SEQUENTIAL;
				setPlaylistMode(brandNewMode, brandNewMode == Playlist.PlaylistMode.SHUFFLE ?
						getString(R.string.audio_shuffle_is_on) :
						getString(R.string.audio_shuffle_is_off));
				break;
			}
			case R.id.indicator_repeat:
			{
				// Cycles the stored repeat mode: OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
				// with a toast at each step.
				Playlist.RepeatMode brandNewMode = getRepeatMode();
				switch (brandNewMode)
				{
				case OFF:
					brandNewMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(brandNewMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					brandNewMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(brandNewMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					brandNewMode = Playlist.RepeatMode.OFF;
					setRepeatMode(brandNewMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			}
			}
	}
}
