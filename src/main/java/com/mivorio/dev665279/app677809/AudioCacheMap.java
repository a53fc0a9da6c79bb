package com.mivorio.dev665279.app677809;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import unnamed.AudioCacheInterface;
import unnamed.Cancellable;

/**
 * The audio cache index: url to CacheItem. It holds at most capacity entries; past that the least
 * recently used entry goes, and its file with it. The map is used from the main thread and from
 * the saver, updater and loader threads, so every access is synchronized.
 */
public class AudioCacheMap {

	/**
	 * Told when the map deletes a cached file, with the entry's key and the file's path.
	 */
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean deleted);
	}

	/**
	 * Shared stand-in for "no map": with no room it keeps no entry.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/** Told of every change made through the setters. */
	AudioCacheInterface.Listener changeListener;
	DeleteListener deleteListener;

	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap() {
		this(AudioCacheService.getDefaultCacheSize(), null);
	}

	public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= capacity) return false;
				evict(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	private void evict(String key, CacheItem item) {
		if (item.downloaded && item.fileName != null && item.fileName.length() > 0) {
			File file = new File(getStorageLocation(), item.fileName);
			boolean deleted = file.delete();
			if (deleteListener != null) deleteListener.onDeleted(key, file.getAbsolutePath(), deleted);
		}
	}

	/**
	 * The entry for key, made if there is none yet.
	 */
	private CacheItem edit(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void changed(String key, CacheItem item) {
		if (changeListener != null) changeListener.onStateChanged(key, item.state);
	}

	/**
	 * The app's cache directory (Android points java.io.tmpdir at it for every app process), so
	 * the map needs no Context.
	 */
	public String getStorageLocation() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
	}

	/**
	 * The same url always gets the same name, so caches that share a track share its file.
	 */
	public String createFilename(String url) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
		return extension.length() > 0 ? name + "." + extension : name;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	public synchronized void setState(String key, CacheItem.CacheState state) {
		CacheItem item = edit(key);
		item.state = state;
		changed(key, item);
	}

	public synchronized boolean isDownloaded(String key) {
		return getItem(key).downloaded;
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		CacheItem item = edit(key);
		item.downloaded = downloaded;
		changed(key, item);
	}

	/**
	 * @return the absolute path of the entry's file, or "" when it has none
	 */
	public synchronized String getFilename(String key) {
		String name = getItem(key).fileName;
		if (name == null || name.length() == 0) return "";
		return new File(getStorageLocation(), name).getAbsolutePath();
	}

	/**
	 * @param filename a name from createFilename, or the path of a file in the storage location;
	 *                 only the name is kept
	 */
	public synchronized void setFilename(String key, String filename) {
		CacheItem item = edit(key);
		item.fileName = new File(filename).getName();
		changed(key, item);
	}

	public synchronized String getProgress(String key) {
		return getItem(key).progress;
	}

	public synchronized void setProgress(String key, String progress) {
		CacheItem item = edit(key);
		item.progress = progress;
		changed(key, item);
	}

	public synchronized void setCached(String key, boolean cached) {
		CacheItem item = edit(key);
		item.cached = cached;
		changed(key, item);
	}

	public synchronized void setDuration(String key, int duration) {
		CacheItem item = edit(key);
		item.duration = duration;
		changed(key, item);
	}

	public synchronized void setDuration(String key, int duration, CacheItem.CacheState state) {
		CacheItem item = edit(key);
		item.duration = duration;
		item.state = state;
		changed(key, item);
	}

	/**
	 * Copies the other map's entries into this one; where both hold a key, the other's entry wins.
	 */
	public void mergeFrom(AudioCacheMap other) {
		List<Map.Entry<String, CacheItem>> entries;
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				CacheItem from = entry.getValue();
				CacheItem item = new CacheItem();
				item.state = from.state;
				item.fileName = from.fileName;
				item.downloaded = from.downloaded;
				item.cached = from.cached;
				item.duration = from.duration;
				item.progress = from.progress;
				items.put(entry.getKey(), item);
			}
		}
	}

	/**
	 * Writes the map to the app-private file. It is written beside the file first and moved over
	 * it when complete, so a cancelled save (which returns normally) leaves the old file as it was.
	 */
	public void save(Context context, String filename, Cancellable task) throws IOException {
		String partName = filename + ".part";
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(partName, Context.MODE_PRIVATE)))) {
			synchronized (this) {
				out.writeInt(items.size());
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					if (task.isCancelled()) break;
					CacheItem item = entry.getValue();
					out.writeUTF(entry.getKey());
					out.writeUTF(item.state.name());
					out.writeUTF(item.fileName != null ? item.fileName : "");
					out.writeBoolean(item.downloaded);
					out.writeBoolean(item.cached);
					out.writeInt(item.duration);
					out.writeUTF(item.progress != null ? item.progress : "");
				}
			}
		}
		if (task.isCancelled()) {
			context.deleteFile(partName);
		} else if (!context.getFileStreamPath(partName).renameTo(context.getFileStreamPath(filename))) {
			throw new IOException("Unable to replace " + filename);
		}
	}

	/**
	 * Adds the entries of the app-private file. A missing file throws FileNotFoundException; a
	 * cancelled load returns normally with part of the entries.
	 */
	public void load(Context context, String filename, Cancellable task) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			int count = in.readInt();
			for (int i = 0; i < count && !task.isCancelled(); i++) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.fileName = in.readUTF();
				item.downloaded = in.readBoolean();
				item.cached = in.readBoolean();
				item.duration = in.readInt();
				item.progress = in.readUTF();
				synchronized (this) {
					items.put(key, item);
				}
			}
		}
	}
}
