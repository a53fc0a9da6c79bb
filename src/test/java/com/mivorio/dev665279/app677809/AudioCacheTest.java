package com.mivorio.dev665279.app677809;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import radio.RadioStandIn;
import unnamed.Cancellable;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.SimpleCancellable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Every action and extra name used here is this prefix plus a short name.
	 */
	private static final String P = "com.mivorio.dev665279.app677809.";
	/**
	 * These are the only actions the receiver registers for, so a broadcast missing from this list
	 * never reaches heard, and count() of it stays 0.
	 */
	private static final String[] HEARD = {"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
			"FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR",
			"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED",
			"AudioCache.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheUpdater.broadcast.SAVED"};

	private Application app;
	private String tmpdir;
	private RadioStandIn radio;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;
	/**
	 * Each IntentService that a test builds is kept here so that tearDown destroys it and its
	 * worker thread.
	 */
	private final List<IntentServiceController<?>> workers = new ArrayList<>();
	/**
	 * Broadcasts are kept in the order they arrive, and they arrive on the main thread.
	 */
	private final List<Intent> heard = new ArrayList<>();
	private final BroadcastReceiver ear = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			heard.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Android points java.io.tmpdir at the app's cache directory in every app process
		tmpdir = System.getProperty("java.io.tmpdir");
		// The old value is saved in tmpdir so that tearDown can restore it.
		System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
		// AsyncTasks run on the calling thread instead of an executor, so the cache service's
		// background tasks finish inside the call that starts them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IntentFilter filter = new IntentFilter();
		for (String action : HEARD) filter.addAction(P + action);
		// A broadcast that carries the default category matches only a filter that lists it too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(ear, filter);
		// url() reads the port back from getPort(), so no fixed port number is needed here.
		radio = new RadioStandIn(0);
		radio.start();
		// The service is created but never started: each test delivers its requests through
		// onStartCommand itself.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		cache = controller.get();
	}

	@After
	public void tearDown() {
		// The workers are destroyed before the cache service, and tmpdir is restored only after
		// the server has stopped.
		for (IntentServiceController<?> worker : workers) worker.destroy();
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(ear);
		radio.stop();
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + radio.getPort() + path;
	}

	private List<Intent> heard(String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : heard) if (intent.getAction().equals(P + action)) found.add(intent);
		return found;
	}

	private int count(String action) {
		return heard(action).size();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds; the services' workers run meanwhile. */
	private void await(BooleanSupplier condition) throws InterruptedException {
		// The test fails once 20 seconds pass without the condition holding; each pass sleeps 5 ms
		// to let the worker threads run, then idles the looper so their broadcasts get delivered.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(5)) {
			assertTrue(System.currentTimeMillis() < end);
			idle();
		}
	}

	private void await(String action, int n) throws InterruptedException {
		await(() -> count(action) >= n);
	}

	/** DOWNLOAD through the cache service, then the FileDownloader request it made, on the downloader's worker thread. */
	private IntentServiceController<FileDownloader> download(String url, PendingIntent autoplay) {
		// The URL travels under extra.FROM_URI, and the autoplay extras are added only when a
		// PendingIntent is given.
		Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url);
		if (autoplay != null)
			intent.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
		cache.onStartCommand(intent, 0, 1);
		// The cache service does not download anything itself: it starts a FileDownloader, and the
		// assertion below checks that the recorded request is that one.
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
		IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, request).create();
		workers.add(downloader);
		// onStartCommand queues the request for the IntentService's worker thread, so the transfer
		// runs off the main thread while the test awaits its broadcasts.
		downloader.get().onStartCommand(request, 0, 1);
		return downloader;
	}

	/** Starts a cache worker service with the request (its work done at once) and waits till the outcome is heard. */
	private void run(Class<? extends IntentService> type, Intent request, String outcome) throws InterruptedException {
		// The controller goes into workers before the wait, so it is destroyed even when the wait
		// fails.
		workers.add(Robolectric.buildIntentService(type, request).create().startCommand(0, 1));
		await(outcome, 1);
	}

	// Downloads

	@Test
	public void downloadPutsTrackIntoCache() throws Exception {
		String url = url("/files/tones.ogg");
		download(url, null);
		await("FileDownloader.broadcast.DOWNLOADED", 1);
		// DOWNLOADED can be heard before the broadcasts that follow it are delivered, so the
		// looper is idled once more before the checks.
		idle();

		assertEquals(1, count("FileDownloader.broadcast.DOWNLOADING"));
		assertTrue(count("FileDownloader.broadcast.PROGRESS") > 0);
		assertEquals(1, count("AudioCache.broadcast.DOWNLOADED"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
		assertTrue(cache.isDownloaded(url));
		assertTrue(cache.getFilename(url).startsWith(cache.getStorageLocation()));
		// The cached file has to match RadioStandIn.DEFAULT_CLIP byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(RadioStandIn.DEFAULT_CLIP).toPath()),
				Files.readAllBytes(new File(cache.getFilename(url)).toPath()));

		// asked again, the cached track needs no download and the notification goes
		cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url), 0, 2);
		// No new FileDownloader request is recorded, because the track is already downloaded.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void downloadOfMissingFileEndsInError() throws Exception {
		// The server has nothing at this path, so the download has to end in an ERROR broadcast
		// and leave no file at the name the cache planned for it.
		String url = url("/files/missing.ogg");
		download(url, null);
		await("FileDownloader.broadcast.ERROR", 1);
		idle();

		assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
		assertFalse(cache.isDownloaded(url));
		assertFalse(new File(cache.getFilename(url)).exists());
		assertEquals(0, count("FileDownloader.broadcast.DOWNLOADED"));
	}

	@Test
	public void cancelledDownloadIsReportedAndLeavesNoFile() throws Exception {
		// the live stream never ends by itself, so the download is surely running when cancelled
		String url = url("/stream");
		IntentServiceController<FileDownloader> downloader = download(url, null);
		File file = new File(cache.getFilename(url));
		await("FileDownloader.broadcast.DOWNLOADING", 1);
		// Waiting for the file to exist makes sure the transfer has begun writing before it is
		// cancelled.
		await(file::exists);

		// cancelDownload only starts an ACTION_CANCEL request, which the test hands to the same
		// downloader itself.
		cache.cancelDownload(url);
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
		downloader.get().onStartCommand(cancel, 0, 2);
		idle();
		// The item is marked CANCELLED as soon as the request is handled, while the transfer may
		// still be running.
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).state);

		// stopped as the system does after stopSelf, the downloader drops the queued CANCEL and
		// gives up the transfer when the radio closes it
		workers.remove(downloader);
		downloader.destroy();
		radio.stop();
		// Two CANCELLED broadcasts have to be heard before the file is checked to be gone.
		await("FileDownloader.broadcast.CANCELLED", 2);
		assertFalse(file.exists());
		assertEquals(0, count("FileDownloader.broadcast.DOWNLOADED"));
		// The server is started again so that tearDown's radio.stop() has a running server to
		// stop.
		radio.start();
	}

	@Test
	public void downloadAndAutoplayFiresPlayIntent() throws Exception {
		String url = url("/files/tones.ogg");
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		player.setPlaylist(new Playlist.PlaylistExpander("list", "")
				.expand(new String[]{url}, new String[]{"Tones"}, new String[]{""}, new String[]{"url"}).build());
		// The shadow player can prepare this URL only with media info registered for it; here that
		// is a 4000 ms track.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4000, 0));
		// Playing index 0 of the one-track playlist, wrapped in a PendingIntent below: once the
		// download finishes, the cache fires it, and Robolectric records it as a started
		// AudioService that the test delivers by hand.
		Intent play = new Intent(player.getPlayAction(), null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 0);
		download(url, PendingIntent.getService(app, 0, play, 0));
		await("FileDownloader.broadcast.DOWNLOADED", 1);
		idle();

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
		player.onStartCommand(started, 0, 1);
		idle();
		assertTrue(player.isPlaying());
		assertEquals("Tones", player.getNowPlayingText());
	}

	@Test
	public void deleteRemovesCachedTrack() throws Exception {
		String url = url("/files/tones.ogg");
		download(url, null);
		await("FileDownloader.broadcast.DOWNLOADED", 1);
		idle();
		File file = new File(cache.getFilename(url));
		assertTrue(file.exists());

		// A delete removes the file but keeps the entry, which goes back to READY.
		cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 2);
		idle();

		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(url));
		assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);
		assertEquals(1, count("AudioCache.broadcast.DELETED"));
	}

	// Cache files

	@Test
	public void savedCacheLoadsBackIntoNewService() throws Exception {
		String url = "http://example.org/a.mp3";
		cache.setCurrentCache("saved_cache.dat");
		// Setting the current cache starts a load of it; taking that request off the queue here
		// leaves the saver's request next.
		shadowOf(app).getNextStartedService(); // its first load, of a file not there yet
		cache.setDuration(url, 90000, CacheItem.CacheState.DOWNLOADED);
		cache.setDownloaded(url, true);
		cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
		run(AudioCacheSaver.class, shadowOf(app).getNextStartedService(), "AudioCache.broadcast.SAVED");
		// A request naming another cache saves that cache's own map, not the current one.
		AudioCacheMap named = new AudioCacheMap();
		AudioCacheService.registerCache("named_cache.dat", named);
		cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "named_cache.dat"), 0, 3);
		assertSame(named, AudioCacheService.getCache("named_cache.dat"));
		assertEquals("named_cache.dat", shadowOf(app).getNextStartedService().getStringExtra(P + "extra.FILENAME"));

		// With the old service gone and its registry entry cleared, the new service can get the
		// item back only by reading saved_cache.dat.
		controller.destroy();
		AudioCacheService.registerCache("saved_cache.dat", null);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		cache = controller.get();
		cache.setCurrentCache("saved_cache.dat");
		run(AudioCacheLoader.class, shadowOf(app).getNextStartedService(), "AudioCache.broadcast.LOADED");

		CacheItem item = cache.getCacheItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertEquals(90000, item.duration);
		assertTrue(item.downloaded);
	}

	@Test
	public void updaterMarksTrackDownloadedInCacheFile() throws Exception {
		String url = "http://example.org/b.mp3";
		// The updater writes straight to other_cache.dat, without going through the service's map,
		// and is expected to announce the URL with AudioCache's DOWNLOADED broadcast.
		String path = new File(cache.getStorageLocation(), "b.mp3").getAbsolutePath();
		Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED")
				.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat")
				.putExtra(P + "extra.KEY", url)
				.putExtra(P + "extra.PATH", path);
		run(AudioCacheUpdater.class, update, "AudioCacheUpdater.broadcast.SAVED");

		assertEquals(url, heard("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(P + "extra.FROM_URI"));
		// The file is read back into a fresh map to prove that the change was saved to disk.
		AudioCacheMap map = new AudioCacheMap();
		map.load(app, "other_cache.dat", new SimpleCancellable());
		assertTrue(map.isDownloaded(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, map.getState(url));
		assertEquals(path, map.getFilename(url));
	}

	@Test
	public void mergeFoldsSecondCacheFileInOnce() throws Exception {
		// The file to merge holds one entry, and the current cache holds another; after the merge,
		// both have to be in the cache.
		AudioCacheMap shared = new AudioCacheMap();
		shared.setState("http://example.org/shared.mp3", CacheItem.CacheState.READY);
		shared.save(app, "audio_cache.dat", new SimpleCancellable());
		cache.setCurrentCache("merge_cache.dat");
		shadowOf(app).getNextStartedService();
		cache.setState("http://example.org/own.mp3", CacheItem.CacheState.READY);

		cache.mergeCache("audio_cache.dat");
		Intent load = shadowOf(app).getNextStartedService();
		// The loader request has to ask for the file to be merged and then deleted.
		assertTrue(load.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
		run(AudioCacheLoader.class, load, "AudioCache.broadcast.LOADED");
		idle();

		assertTrue(cache.isInCache("http://example.org/shared.mp3"));
		assertTrue(cache.isInCache("http://example.org/own.mp3"));
		assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
		// Once merged, the file is gone and unregistered, so a second merge of it starts no
		// service.
		assertNull(AudioCacheService.getCache("audio_cache.dat"));
		cache.mergeCache("audio_cache.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void mergeOfMissingFileIsNotTriedAgain() throws Exception {
		cache.mergeCache("none_cache.dat");
		// A merge of a file that is not there ends in FILE_NOT_FOUND, and the broadcast still
		// carries the merge flag.
		run(AudioCacheLoader.class, shadowOf(app).getNextStartedService(), "AudioCacheLoader.broadcast.FILE_NOT_FOUND");

		assertTrue(heard("AudioCacheLoader.broadcast.FILE_NOT_FOUND").get(0).getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
		cache.mergeCache("none_cache.dat");
		// After that failure, asking to merge the same file again starts nothing.
		assertNull(shadowOf(app).getNextStartedService());
	}

	// AudioCacheMap rules

	@Test
	public void mapOverCapacityEvictsLeastRecentlyUsedWithItsFile() throws Exception {
		List<String> deleted = new ArrayList<>();
		// The map holds at most 2 entries; the listener records each removal's key, path and flag.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + path + " " + ok));
		// The storage directory has to exist for createNewFile to succeed.
		new File(map.getStorageLocation()).mkdirs();
		String[] urls = {"http://example.org/1.mp3", "http://example.org/2.mp3", "http://example.org/3.mp3"};
		for (String url : urls) {
			map.setFilename(url, map.createFilename(url));
			assertTrue(new File(map.getFilename(url)).createNewFile());
			map.setDownloaded(url, true);
			// With urls[0] read after every insert, urls[1] is the least recently used entry when
			// urls[2] pushes the size to 3, so it is the one evicted.
			map.getState(urls[0]); // keeps the first one in use
		}

		// The expected path is rebuilt with createFilename, which has to give the same name for
		// the same URL.
		String evicted = new File(map.getStorageLocation(), map.createFilename(urls[1])).getAbsolutePath();
		assertEquals(List.of(urls[1] + " " + evicted + " true"), deleted);
		assertFalse(new File(evicted).exists());
		assertTrue(map.contains(urls[0]));
		assertFalse(map.contains(urls[1]));
		assertTrue(map.contains(urls[2]));
	}

	@Test
	public void cancelledSaveKeepsPreviousFile() throws Exception {
		// The first save, of a alone, completes; the second save, which holds a and b, runs with a
		// task that is already cancelled.
		AudioCacheMap map = new AudioCacheMap();
		map.setState("a", CacheItem.CacheState.READY);
		map.save(app, "cancel_cache.dat", new SimpleCancellable());
		map.setState("b", CacheItem.CacheState.READY);
		Cancellable task = new SimpleCancellable();
		task.cancel();
		map.save(app, "cancel_cache.dat", task);

		AudioCacheMap back = new AudioCacheMap();
		back.load(app, "cancel_cache.dat", new SimpleCancellable());
		assertTrue(back.contains("a"));
		// Only a comes back, so the cancelled save left the earlier file in place.
		assertFalse(back.contains("b"));
	}
}
