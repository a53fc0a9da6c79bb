/*
 * Runs as an IntentService that loads, expands and saves playlists one request at a time on its
 * worker thread, and reports each outcome by local broadcast. onHandleIntent sends LOAD, EXPAND
 * and SAVE to loadPlaylist, the expander and savePlaylist. onStartCommand catches CANCEL on the
 * main thread before the request is queued and flags the running loader or expander. Every state
 * change goes through setStatus, which updates the status field used in broadcasts and also stores
 * it in shared preferences, where the static query helpers read it. The static currentPlaylist
 * passes work between steps: LOAD and EXPAND replace it, and EXPAND and SAVE start from it.
 */
package com.mivorio.dev665279.app677809;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import android.support.v4.content.LocalBroadcastManager;
import unnamed.PlaylistStatus;

public class Radio190684_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev665279.app677809.Radio190684.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.mivorio.dev665279.app677809.PlaylistManager.";

	protected static final String PREFS_NAME = "com.mivorio.dev665279.app677809.Radio190684.PlaylistManager";

	/**
	 * Shared by every instance and by the static accessors; a successful load or expand replaces
	 * it, so a later EXPAND or SAVE works on the newest result.
	 */
	private static Playlist currentPlaylist;

	/** Action to load a playlist */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/** Action to expand a playlist */	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/** Action to save a playlist to a file */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/** Action to cancel any playlist actions currently in progress */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/** Extra: name of the playlist file */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/** Extra: max age of the playlist file in milliseconds */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/** Extra: playlist ID */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/** Extra: R.array reference for files to be expanded */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	/** Extra: R.array reference for titles to use when expanding */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	/** Extra: R.array reference for descriptions to use when expanding */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/** Extra: whether to save a playlist after expanding it, ACTION_EXPAND only */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/** Extra: status of this playlist manager */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/** Broadcast: playlist loaded successfully */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/** Broadcast: playlist expanded successfully */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/** Broadcast: playlist saved successfully */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/** Broadcast: playlist not loaded successfully */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast: error */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/** the playlist file loader */
	private volatile Playlist.PlaylistLoader fileLoader;

	/** the playlist expander */
	private volatile Playlist.PlaylistExpander expander;

	/** volatile request to cancel current activity */
	private volatile boolean cancelled;

	/**
	 * Obtained in onCreate; every broadcast goes through it, so results stay within this app's
	 * process.
	 */
	private LocalBroadcastManager broadcaster;

	/** the status of the playlist */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns the same text as ACTION_PREFIX.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev665279.app677809.Radio190684.PlaylistManager.";
	}

	public Radio190684_PlaylistManager()
	{
		super("Radio190684_PlaylistManager");
	}

	/**
	 * Builds a LOAD request whose max age of 0 turns off the staleness check in loadPlaylist,
	 * whereas a LOAD intent without this extra gets a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio190684_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Returns the read playlist only if the file loads without failure or cancellation and is
	 * fresh enough. Otherwise it returns null and leaves the reason in the status (STALE,
	 * NOT_FOUND or ERROR_LOADING), which onHandleIntent sends in its not-loaded broadcast; a
	 * cancelled load leaves the status unchanged here.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		
		// Kept in a field so onDestroy and a CANCEL request can mark it cancelled while the load
		// is running.
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null)
		{
			try
			{
				long start = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed())
				{
					// Age is measured from just before loading began; e.g. start 100,000,000 and
					// timestamp 10,000,000 give an age of 90,000,000 ms, more than a one-day max
					// of 86,400,000, so the status becomes STALE.
					long age = start - fileLoader.timestamp;
					// A timestamp later than start gives a negative age, which also counts as
					// stale; a maxAge of zero or less skips the check.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = fileLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent publishes it as
						// currentPlaylist.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (fileLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the status stored by setStatus rather than the instance field, so callers without the
	 * service instance can query it; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist cp)
	{
		currentPlaylist = cp;
	}

	/**
	 * Ends in SAVED with a saved broadcast. It ends in ERROR_SAVING with an error broadcast when
	 * the list is null, the filename is null or empty, or the save throws IOException.
	 */
	private void savePlaylist(Playlist list, String filename)
	{
		if (list != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(list);
			if (fileLoader == null)
			{
				return;
			}
			try
			{
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Reads the current status field, so callers set the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so the stored status is updated before the next step runs on
	 * the worker thread.
	 */
	private void saveStatusToPrefs(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString(key, value.name());
				e.commit();
			}
		}		
	}

	/**
	 * Keeps the field and the stored preference in step; every status change in this class goes
	 * through here.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		saveStatusToPrefs("STATUS", s);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		switch (getStatus(context))
		{
			case LOADING:
			case EXPANDING:
				return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		switch (getStatus(context))
		{
			case SAVING:
			case EXPANDING:
				return true;
		}
		return false;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is left alone while the status is SAVING; otherwise a pending or running load
		// is marked cancelled. Any active expansion is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			if (fileLoader != null)
			{
				if (fileLoader.isPending() || fileLoader.isRunning())
				{
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// load a playlist from file
				
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Without this extra, the limit is one day in milliseconds.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				Playlist loadedPlaylist = null;
				if (filename != null && !"".equals(filename))
				{
					loadedPlaylist = loadPlaylist(filename, maxAge);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loading, so a CANCEL that arrived in the meantime overrides
				// whatever result and status loadPlaylist produced.
				if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loadedPlaylist != null)
				{
					if (loadedPlaylist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast, so receivers that call
						// getCurrentPlaylist see the new list.
						currentPlaylist = loadedPlaylist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				}
				else
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is the reason recorded by loadPlaylist, such as STALE or
					// NOT_FOUND.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
			}
			else
			if (ACTION_EXPAND.equals(action))
			{
				// expand, and optionally save, the current playlist
				
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = null;
				// Expansion starts from the playlist left by an earlier load or expand; with none,
				// the request ends in ERROR_EXPANDING with an error broadcast that carries no ID.
				Playlist list = currentPlaylist;
				if (list != null)
				{
					String originalId = list.id;

					// get files/titles to expand, and the filename to use when saving after expanding
					
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// All four array IDs default to 0 and are passed to getStringArray, so a
					// request must supply each of them.
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still counts as non-empty here; savePlaylist then takes
					// its error path and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, list.id);
						return;
					}
					else
					{
						if (list != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The expander gets the list's ID and folder, and the list's
								// author, image, description and link are copied onto it so the
								// built playlist carries them.
								expander = new Playlist.PlaylistExpander(list.id, list.folder);
								if (expander != null)
								{
									String [] tracks = resources.getStringArray(filesResId);
									String [] titles = resources.getStringArray(titlesResId);
									String [] description = resources.getStringArray(descriptionsResId);
									String [] trackTypes = resources.getStringArray(trackTypesResId);
									expander.author = list.author;
									expander.imageUrl = list.imageUrl;
									expander.description = list.description;
									expander.link = list.link;
									loadedPlaylist = expander.expand(tracks, titles, description, trackTypes).build();
								}
							}
						}
					}
					// Checked after expand returns, so a cancel raised during expansion discards
					// the result and reports the original ID.
					if (expander != null)
					{
						if (expander.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, originalId);
							return;
						}
					}
					if (loadedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(list);
						if (loadedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded list replaces currentPlaylist before the broadcast, and
							// the save that follows writes that same expanded list.
							currentPlaylist = loadedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(loadedPlaylist, saveFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else
			if (ACTION_SAVE.equals(action))
			{
				// Save the current playlist to file
				
				setStatus(PlaylistStatus.SAVING);
				
				// get the filename to use for saving
				
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; a null playlist or an empty filename ends
				// in ERROR_SAVING.
				savePlaylist(Radio190684_PlaylistManager.currentPlaylist, saveFilename);
			}
			else
			if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
				
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService handles queued intents one at a time, so CANCEL is caught here on the main
		// thread instead of waiting behind the running request; the volatile fields let the worker
		// see the change.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (fileLoader != null)
			{
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on to super, so it is queued and later reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
