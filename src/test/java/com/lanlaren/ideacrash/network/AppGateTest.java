/*
 * Drives AppGate under Robolectric against an in-process AppServer that each test starts on a free
 * port and stops afterwards, so no user, session or avatar on the server carries over from one
 * test to the next. Tests that need a session or an avatar register their own user first. Results
 * are checked against the uploaded bytes, the image cache rows and the progress values that
 * onLoading records into last.
 */
package com.lanlaren.ideacrash.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;

import com.lanlaren.ideacrash.bitmap.util.CacheDatabaseHelper;
import com.lanlaren.ideacrash.bitmap.util.ImageCacheTable;
import com.sugardating.application10.ApplicationInstance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.sun.net.httpserver.HttpServer;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class AppGateTest {

	private AppServer server;
	private AppGate gate;
	/**
	 * Index 0 holds the latest bytes done and index 1 the total, as last reported to onLoading.
	 */
	private final long[] last = new long[2];

	@Before
	public void setUp() throws IOException {
		server = new AppServer(0);
		AppGate.setUrl("http://127.0.0.1:" + server.getPort());
		// This is reset before every test because downloadRefusals switches storage to removed,
		// and under that state the avatar downloads give null.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		gate = AppGate.getInstance();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void onLoading(long readed, long total) {
		last[0] = readed;
		last[1] = total;
	}

	/**
	 * The generator is seeded with the size, so a given size always yields the same content.
	 */
	private static byte[] bytes(int size) {
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		return b;
	}

	private static String file(byte[] content) throws IOException {
		File f = File.createTempFile("avatar", ".png");
		Files.write(f.toPath(), content);
		return f.getPath();
	}

	/**
	 * The second object maps a field name to a file path to upload; the server echoes the stored
	 * fields, so a success carries user and age 30.
	 */
	private AppGateResult register(String user, byte[] avatar) throws Exception {
		return gate.register(new JSONObject().put("user", user).put("age", 30),
				new JSONObject().put("avatar0", file(avatar)));
	}

	/**
	 * Counts the cache rows for this user and image type, and fails if any row's MAX_DAY is not 7.
	 */
	private static int cacheRows(String user, int type) {
		Cursor c = new CacheDatabaseHelper(ApplicationInstance.getAppContext()).getReadableDatabase().query(
				ImageCacheTable.TABLE_NAME, new String[] { ImageCacheTable.MAX_DAY },
				ImageCacheTable.IMAGE_ID + "=? AND " + ImageCacheTable.TYPE + "=?",
				new String[] { user, String.valueOf(type) }, null, null, null);
		while (c.moveToNext()) {
			assertEquals(7, c.getInt(0));
		}
		int count = c.getCount();
		c.close();
		return count;
	}

	@Test
	public void hostStartsApplicationInstance() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationInstance);
		assertSame(RuntimeEnvironment.getApplication(), ApplicationInstance.getAppContext());
	}

	@Test
	public void registerWithAvatar() throws Exception {
		AppGateResult r = register("amy", bytes(100));
		assertTrue(r.isSuccess());
		assertEquals("amy", r.getData().getString("user"));
		assertEquals(30, r.getData().getInt("age"));
	}

	@Test
	public void updateProfileNeedsSession() throws Exception {
		// No user has registered with this test's server yet, so no session is known and it
		// answers NO_LOGIN.
		AppGateResult r = gate.updateProfile(new JSONObject().put("city", "Xi'an"));
		assertEquals(AppGateResult.NO_LOGIN, r.status);
		assertEquals(AppGateResult.MSG_NO_LOGIN, r.getErrorMsgToShow());

		// Registering opens a session; the update merges city into the stored user, so the age
		// from registration survives.
		register("bob", bytes(100));
		r = gate.updateProfile(new JSONObject().put("city", "Xi'an"));
		assertTrue(r.isSuccess());
		assertEquals("Xi'an", r.getData().getString("city"));
		assertEquals(30, r.getData().getInt("age"));
	}

	@Test
	public void commitImagesReportsProgress() throws Exception {
		register("cat", bytes(100));
		// The count is 2: the registered avatar plus this one. The final progress must exceed the
		// 70000 file bytes, because the body holds more than the file, and it must equal the
		// total.
		AppGateResult r = gate.commitImages(new JSONObject().put("a", file(bytes(70000))), this::onLoading);
		assertTrue(r.isSuccess());
		assertEquals(2, r.getData().getInt("avatars"));
		assertTrue(last[0] > 70000 && last[0] == last[1]);

		// Cleared so the check below sees only the progress of commitImages2, whose upload brings
		// the count to 3.
		last[0] = 0;
		r = gate.commitImages2(new JSONObject().put("note", "x"), new JSONObject().put("b", file(bytes(300))), this::onLoading);
		assertTrue(r.isSuccess());
		assertEquals(3, r.getData().getInt("avatars"));
		assertTrue(last[0] > 300 && last[0] == last[1]);
	}

	@Test
	public void downloadAvatarsIntoCache() throws Exception {
		// The server serves a user's newest avatar, so both downloads must match these 3000 bytes,
		// not the 100 bytes sent at registration.
		byte[] newest = bytes(3000);
		register("dan", bytes(100));
		gate.commitImages(new JSONObject().put("a", file(newest)), null);

		String thumb = AppGate.getThumbAvatar("dan", null);
		// Cached paths nest under a folder named by the user's first letter, so dan gives d/dan.
		assertEquals(AppGate.THUMB_AVATAR_FOLDER + "d/dan", thumb);
		assertArrayEquals(newest, Files.readAllBytes(new File(thumb).toPath()));
		assertEquals(1, cacheRows("dan", ImageCacheTable.TYPE_THUMB));

		String large = AppGate.getLargeAvatar("dan", null);
		assertEquals(AppGate.LARGE_AVATAR_FOLDER + "d/dan", large);
		assertArrayEquals(newest, Files.readAllBytes(new File(large).toPath()));
		assertEquals(1, cacheRows("dan", ImageCacheTable.TYPE_LARGE));

		// With the cached file deleted, the call still returns the same path and leaves a single
		// cache row, not a second one.
		assertTrue(new File(thumb).delete());
		assertEquals(thumb, AppGate.getThumbAvatar("dan", null));
		assertEquals(1, cacheRows("dan", ImageCacheTable.TYPE_THUMB));
	}

	@Test
	public void getSavesFileOrGivesStatus() throws Exception {
		byte[] avatar = bytes(2000);
		register("eve", avatar);
		File saved = File.createTempFile("large", ".png");
		// When saved to a file, a success gives an empty JSON object and the body lands whole in
		// that file.
		JSONObject json = AppGate.get(AppGate.getLargeImageUrl() + "eve", saved.getPath(), null);
		assertEquals(0, json.length());
		assertArrayEquals(avatar, Files.readAllBytes(saved.toPath()));

		// A 404 with no save path comes back as err 404.
		json = AppGate.get(AppGate.getUrl() + "/nothing", null, null);
		assertEquals(404, json.getInt("err"));
	}

	@Test
	public void unknownApiIsServerException() {
		// The server answers 404 for a route it lacks, and callApi reports that as a server
		// exception.
		AppGateResult r = gate.callApi("nothing", new JSONObject());
		assertEquals(AppGateResult.SERVER_EXCEPTION, r.status);
		assertEquals(AppGateResult.MSG_SERVER_EXCEPTION, r.getErrorMsgToShow());
	}

	@Test
	public void noServerIsNetworkException() {
		// Nothing listens on the port any more, so the connection fails and the result is a
		// network exception.
		server.stop();
		AppGateResult r = gate.callApi("register", new JSONObject());
		assertEquals(AppGateResult.NETWORK_EXCEPTION, r.status);
		assertEquals(AppGateResult.MSG_NETWORK_EXCEPTION, r.getErrorMsgToShow());
	}

	@Test
	public void setDataRules() throws Exception {
		// setData reads err. An absent err or the text null means success, and No_Login maps to
		// NO_LOGIN. Any other code gives OTHER_EXCEPTION, whose message is msg when present and
		// otherwise the code itself.
		AppGateResult r = new AppGateResult();
		r.setData(new JSONObject().put("a", 1));
		assertTrue(r.isSuccess());
		assertEquals(1, r.getData().getInt("a"));
		r.setData(new JSONObject().put("err", "null"));
		assertTrue(r.isSuccess());

		r.setData(new JSONObject().put("err", "No_Login"));
		assertEquals(AppGateResult.NO_LOGIN, r.status);

		r.setData(new JSONObject().put("err", "E1").put("msg", "shown"));
		assertEquals(AppGateResult.OTHER_EXCEPTION, r.status);
		assertEquals("shown", r.getErrorMsgToShow());
		r.setData(new JSONObject().put("err", "E2"));
		assertEquals("E2", r.getErrorMsgToShow());
	}

	@Test
	public void downloadRefusals() throws Exception {
		// A name holding ../ must be refused, and no fay file may appear in AVATAR_FOLDER.
		register("../fay", bytes(100));
		assertNull(AppGate.getThumbAvatar("../fay", null));
		assertFalse(new File(AppGate.AVATAR_FOLDER + "fay").exists());

		// A user with no avatar gets a 404, which gives null and must leave no partial .dl file
		// behind.
		assertNull(AppGate.getThumbAvatar("nobody", null));
		assertFalse(new File(AppGate.THUMB_AVATAR_FOLDER + "n/nobody.dl").exists());

		byte[] avatar = bytes(3000);
		register("ida", avatar);
		// The first download blocks inside its progress callback. While it holds ida's download,
		// two more calls return null. Releasing it then lets it finish with the whole avatar.
		CountDownLatch loading = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		Thread first = new Thread(() -> AppGate.getThumbAvatar("ida", (readed, total) -> {
			loading.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}));
		first.start();
		loading.await();
		assertNull(AppGate.getThumbAvatar("ida", null));
		assertNull(AppGate.getThumbAvatar("ida", null));
		release.countDown();
		first.join();
		assertArrayEquals(avatar, Files.readAllBytes(new File(AppGate.THUMB_AVATAR_FOLDER + "i/ida").toPath()));

		register("gus", bytes(100));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNull(AppGate.getThumbAvatar("gus", null));
	}

	@Test
	public void downloadResumesInBlocks() throws Exception {
		// The avatar is over 5 MiB, and its first 4000 bytes are left as a .dl file, so the
		// download resumes: the first progress value already exceeds 4000.
		byte[] avatar = bytes(5 * 1024 * 1024 + 5000);
		register("hal", avatar);
		new File(AppGate.LARGE_AVATAR_FOLDER + "h").mkdirs();
		try (FileOutputStream out = new FileOutputStream(AppGate.LARGE_AVATAR_FOLDER + "h/hal.dl")) {
			out.write(avatar, 0, 4000);
		}
		long[] first = new long[1];
		String path = AppGate.getLargeAvatar("hal", (readed, total) -> {
			if (first[0] == 0) {
				first[0] = readed;
			}
		});
		assertTrue(first[0] > 4000);
		assertArrayEquals(avatar, Files.readAllBytes(new File(path).toPath()));

		// Once the avatar is cached, the call returns it without the server.
		server.stop();
		assertEquals(path, AppGate.getLargeAvatar("hal", null));

		byte[] whole = bytes(3000);
		// This server ignores Range and always answers 200 with the whole 3000 bytes. With a
		// 1000-byte .dl file present, the result must be exactly those 3000 bytes, not the partial
		// file followed by them.
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		plain.createContext("/", ex -> {
			ex.sendResponseHeaders(200, whole.length);
			ex.getResponseBody().write(whole);
			ex.close();
		});
		plain.start();
		AppGate.setUrl("http://127.0.0.1:" + plain.getAddress().getPort());
		new File(AppGate.THUMB_AVATAR_FOLDER + "h").mkdirs();
		Files.write(new File(AppGate.THUMB_AVATAR_FOLDER + "h/hal.dl").toPath(), Arrays.copyOf(whole, 1000));
		assertArrayEquals(whole, Files.readAllBytes(new File(AppGate.getThumbAvatar("hal", null)).toPath()));
		plain.stop(0);
	}
}
