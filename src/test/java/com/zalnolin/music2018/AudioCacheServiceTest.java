/*
 * Robolectric tests that drive AudioCacheService through its bound interface and its start
 * intents, with a local HttpServer serving the files to download. Services started by the code do
 * not run by themselves: host() takes each started intent, resolves it through the manifest and
 * runs it. await() repeats host() and idles the main looper until a condition holds or 10 seconds
 * pass. Broadcasts under the service's prefix are recorded in order, so tests can check both their
 * extras and their sequence.
 */
package com.zalnolin.music2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefixes for the service's extras, start actions and outgoing broadcasts.
	 */
	static final String EXTRA = "com.zalnolin.music2018.extra.";
	static final String ACTION = "com.zalnolin.music2018.AudioCache.action.";
	static final String BROADCAST = "com.zalnolin.music2018.AudioCache.broadcast.";

	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Maps a request path to its body; a path that is not listed gets the three bytes 1, 2, 3.
	 */
	final Map<String, byte[]> served = new ConcurrentHashMap<String, byte[]>();
	/**
	 * Holds back the second part of /slow until counted down; tearDown counts it down so no server
	 * thread is left waiting.
	 */
	final CountDownLatch release = new CountDownLatch(1);
	HttpServer server;
	ServiceController<AudioCacheService> controller;
	AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		IntentFilter filter = new IntentFilter();
		// Only these broadcasts are recorded. CANCELLED is not among them, so the cancel test
		// checks the status instead.
		for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
				"DELETED", "SAVED", "LOADED", "ERROR"}) {
			filter.addAction(BROADCAST + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// the tests' own web server: /slow sends a first part, then holds the rest back until released
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets a /slow handler block without holding up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of 0 makes the body chunked, so /slow can send its parts at different
			// times.
			exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, 0);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(served.getOrDefault(path, new byte[] {1, 2, 3}));
				if (path.equals("/slow")) {
					body.flush();
					release.await(10, TimeUnit.SECONDS);
					body.write(new byte[100000]);
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		service = start();
	}

	@After
	public void tearDown() {
		// Releasing first lets a blocked /slow handler finish before the server stops.
		release.countDown();
		server.stop(0);
	}

	AudioCacheService start() {
		// The service is only created, never started. Each call makes a new instance, and
		// controller then refers to the newest one.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		return ((ServiceBinder) controller.get().onBind(new Intent())).getService();
	}

	String url(String path) {
		// The server was bound to port 0, which picks a free port, so the real port is read back
		// here.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Plays the host: starts each service started so far, as the manifest resolves it. */
	void host() throws Exception {
		Intent intent;
		// getNextStartedService takes the intent out of the queue, so each started service runs
		// once.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
			Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
		}
	}

	void await(BooleanSupplier done) throws Exception {
		// Each pass checks the condition, fails once 10 seconds have passed, runs any started
		// services and drains the main looper, then sleeps 10 ms.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			host();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Newest recorded broadcast with that name, or null.
	 */
	Intent last(String name) {
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (broadcasts.get(i).getAction().equals(BROADCAST + name)) {
				return broadcasts.get(i);
			}
		}
		return null;
	}

	Intent awaitBroadcast(String name) throws Exception {
		await(() -> last(name) != null);
		return last(name);
	}

	/**
	 * Uses each setter: the first URI gets progress 40, DOWNLOADING and a path; the second gets
	 * autoplay, progress 100 and READY but no path. assertFilled checks these values after a save
	 * and load.
	 */
	void fill(AudioCacheService cache) {
		cache.setProgressWithStatus("http://a/1.mp3", 40, CacheStatus.DOWNLOADING);
		cache.setFilePath("http://a/1.mp3", "/x/1.mp3");
		cache.setAutoplay("http://a/2.mp3", true);
		cache.setProgress("http://a/2.mp3", 100);
		cache.setStatus("http://a/2.mp3", CacheStatus.READY);
	}

	void assertFilled(AudioCacheService cache) {
		CacheItem first = cache.getItem("http://a/1.mp3");
		assertEquals(CacheStatus.DOWNLOADING, first.status);
		assertEquals(40, first.progress);
		assertEquals("/x/1.mp3", first.filePath);
		assertFalse(first.autoplay);
		CacheItem second = cache.getItem("http://a/2.mp3");
		assertEquals(CacheStatus.READY, second.status);
		assertEquals(100, second.progress);
		assertEquals("", second.filePath);
		assertTrue(second.autoplay);
	}

	@Test
	public void bindingGivesTheCacheStore() {
		fill(service);
		assertFilled(service);
		assertTrue(service.hasItem("http://a/2.mp3"));
		// hasFile is true from the stored path alone, even though /x/1.mp3 does not exist.
		assertTrue(service.hasFile("http://a/1.mp3"));
		assertFalse(service.hasFile("http://a/2.mp3"));
		assertFalse(service.hasItem("http://a/3.mp3"));
		// An unknown URI reads as NONE and, as the line before shows, gets no record.
		assertEquals(CacheStatus.NONE, service.getStatus("http://a/3.mp3"));
		assertEquals("/x/1.mp3", service.getFilePath("http://a/1.mp3"));
		assertEquals("file:///x/1.mp3", service.getLocalUri("http://a/1.mp3"));
		String dir = service.getCacheDirectory();
		assertTrue(dir.startsWith(android.os.Environment.getExternalStorageDirectory().getPath()));
		File one = new File(service.getDownloadPath("http://a/1.mp3"));
		assertEquals(dir, one.getParent());
		// Two URIs with the same file name on different hosts must get different download names.
		assertFalse(one.getName().equals(new File(service.getDownloadPath("http://b/1.mp3")).getName()));
	}

	@Test
	public void statusChangesAreBroadcastAndHandedToTheListener() {
		List<String> heard = new ArrayList<String>();
		service.setListener((fromUri, status) -> heard.add(fromUri + " " + status));
		service.setStatus("http://a/1.mp3", CacheStatus.QUEUED);
		service.setProgressWithStatus("http://a/1.mp3", 5, CacheStatus.DOWNLOADING);
		// The listener is called directly, but the STATUS_CHANGE broadcast is delivered only when
		// the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("http://a/1.mp3 QUEUED", "http://a/1.mp3 DOWNLOADING"), heard);
		Intent change = last("STATUS_CHANGE");
		assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
		assertEquals("http://a/1.mp3", change.getStringExtra(EXTRA + "FILE"));
	}

	@Test
	public void downloadPutsServedFilesInTheCache() throws Exception {
		String a = url("/a.mp3"), b = url("/b.mp3");
		served.put("/a.mp3", "first".getBytes());
		served.put("/b.mp3", "second".getBytes());
		// The first file is downloaded through a start intent, the second through download(); both
		// must end as DOWNLOADED with the served bytes inside the cache directory.
		service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", a), 0, 1);
		await(() -> service.getStatus(a) == CacheStatus.DOWNLOADED);
		assertTrue(service.download(b, false, true));
		await(() -> service.getStatus(b) == CacheStatus.DOWNLOADED);
		assertArrayEquals("first".getBytes(), Files.readAllBytes(new File(service.getFilePath(a)).toPath()));
		assertArrayEquals("second".getBytes(), Files.readAllBytes(new File(service.getFilePath(b)).toPath()));
		assertEquals(service.getCacheDirectory(), new File(service.getFilePath(a)).getParent());
		Intent downloading = last("DOWNLOADING"), downloaded = last("DOWNLOADED");
		assertEquals(b, downloading.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(service.getFilePath(b), downloaded.getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		// DOWNLOADING must be recorded before DOWNLOADED.
		assertTrue(broadcasts.indexOf(downloading) < broadcasts.indexOf(downloaded));

		broadcasts.clear();
		// The served content changes, but download(a, false, false) answers ALREADY_IN_CACHE, sets
		// READY and starts no service; download(a, true, false) then fetches "changed".
		served.put("/a.mp3", "changed".getBytes());
		assertTrue(service.download(a, false, false));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(CacheStatus.READY, service.getStatus(a));
		assertNull(shadowOf(app).getNextStartedService());

		assertTrue(service.download(a, true, false));
		await(() -> service.getStatus(a) == CacheStatus.DOWNLOADED);
		assertArrayEquals("changed".getBytes(), Files.readAllBytes(new File(service.getFilePath(a)).toPath()));
	}

	@Test
	public void downloadOfAPageOrOfAMissingFileIsAnError() throws Exception {
		// The page is refused for its content type and /gone for its 404. Each must end in ERROR
		// with the reason in the message and no file left at the record's path.
		for (String[] bad : new String[][] {{"/page.html", "text/html"}, {"/gone.mp3", "404"}}) {
			String uri = url(bad[0]);
			broadcasts.clear();
			assertTrue(service.download(uri, false, false));
			Intent error = awaitBroadcast("ERROR");
			assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
			assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(bad[1]));
			assertEquals(CacheStatus.ERROR, service.getStatus(uri));
			assertFalse(new File(service.getFilePath(uri)).exists());
		}
	}

	@Test
	public void downloadWithoutNetworkIsRefused() {
		// With no active network, download returns false and nothing is started.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.download(url("/a.mp3"), false, false));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String slow = url("/slow");
		assertTrue(service.download(slow, false, false));
		// DOWNLOADING needs the headers and the first part of /slow. The cancel is then run by
		// host() before release lets the rest flow, so the copy loop stops and the partial file is
		// removed without a DOWNLOADED broadcast.
		await(() -> service.getStatus(slow) == CacheStatus.DOWNLOADING);
		service.cancelDownload(slow);
		host();
		release.countDown();
		await(() -> service.getStatus(slow) == CacheStatus.CANCELLED);
		assertFalse(new File(service.getFilePath(slow)).exists());
		assertNull(last("DOWNLOADED"));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String a = url("/a.mp3");
		service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", a), 0, 1);
		await(() -> service.getStatus(a) == CacheStatus.DOWNLOADED);
		File file = new File(service.getFilePath(a));
		// The network is turned off to show that deleting does not depend on it.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", a), 0, 2);
		Intent deleted = awaitBroadcast("DELETED");
		assertEquals(a, deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertEquals(CacheStatus.READY, service.getStatus(a));
		// A URI with no stored file path is refused.
		assertFalse(service.deleteCached(url("/b.mp3")));

		// A non-empty directory cannot be removed by File.delete, so the request is accepted but
		// ends in ERROR and the folder stays.
		File folder = new File(service.getCacheDirectory(), "folder");
		new File(folder, "inside").mkdirs();
		service.setFilePath(url("/b.mp3"), folder.getPath());
		assertTrue(service.deleteCached(url("/b.mp3")));
		assertEquals(url("/b.mp3"), awaitBroadcast("ERROR").getStringExtra(EXTRA + "FILE"));
		assertTrue(folder.exists());
	}

	@Test
	public void savedCacheLoadsBackInANewService() throws Exception {
		fill(service);
		service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 1);
		// SAVE_CACHE without a filename writes to this default name in the app's files directory.
		assertEquals("com.zalnolin.music2018_cache.dat", awaitBroadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(new File(app.getFilesDir(), "com.zalnolin.music2018_cache.dat").exists());

		// A new service instance loads the file; a status change made afterwards must still be
		// broadcast, so the loaded map's listener has been set.
		AudioCacheService loaded = start();
		loaded.onStartCommand(new Intent(ACTION + "LOAD_CACHE")
				.putExtra(EXTRA + "FILENAME", "com.zalnolin.music2018_cache.dat"), 0, 1);
		awaitBroadcast("LOADED");
		assertFilled(loaded);
		loaded.setStatus("http://a/2.mp3", CacheStatus.ERROR);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ERROR", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void loadingAMissingFileIsAnError() throws Exception {
		// A missing file gives ERROR and never LOADED.
		service.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.dat"), 0, 1);
		awaitBroadcast("ERROR");
		assertNull(last("LOADED"));
	}

	@Test
	public void requestLoadSavesTheCurrentFileThenLoadsTheOther() throws Exception {
		// The READY record goes into both b.dat and a.dat. After a.dat is loaded and filled,
		// requestLoad("b.dat") must first save a.dat and then load b.dat, which has none of fill's
		// records.
		service.setStatus("http://a/b.mp3", CacheStatus.READY);
		for (String filename : new String[] {"b.dat", "a.dat"}) {
			broadcasts.clear();
			service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", filename), 0, 1);
			awaitBroadcast("SAVED");
		}
		service.requestLoad("a.dat");
		awaitBroadcast("LOADED");
		fill(service);
		broadcasts.clear();

		service.requestLoad("b.dat");
		Intent loaded = awaitBroadcast("LOADED");
		assertEquals("b.dat", loaded.getStringExtra(EXTRA + "FILENAME"));
		Intent saved = last("SAVED");
		assertEquals("a.dat", saved.getStringExtra(EXTRA + "FILENAME"));
		assertTrue(broadcasts.indexOf(saved) < broadcasts.indexOf(loaded));
		assertFalse(service.hasItem("http://a/1.mp3"));
		assertEquals(CacheStatus.READY, service.getStatus("http://a/b.mp3"));

		// destroying the service saves the current file
		service.setStatus("http://a/c.mp3", CacheStatus.READY);
		// This latch listens for the saver's own broadcast, which the recorder does not register
		// for.
		CountDownLatch written = new CountDownLatch(1);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				written.countDown();
			}
		}, new IntentFilter("com.zalnolin.music2018.AudioCacheSaver.broadcast.SAVED"));
		// Destroying the service must save the current file, b.dat; a new service that loads b.dat
		// then finds the record added after the load.
		controller.destroy();
		await(() -> written.getCount() == 0);
		broadcasts.clear();
		AudioCacheService next = start();
		next.requestLoad("b.dat");
		awaitBroadcast("LOADED");
		assertTrue(next.hasItem("http://a/c.mp3"));
	}
}
