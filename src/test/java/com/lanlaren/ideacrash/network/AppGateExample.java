/*
 * Prints, rather than asserts, the outcome of a full sequence against a live server: register,
 * profile update, upload, then downloads.
 */
package com.lanlaren.ideacrash.network;

import android.os.Environment;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Calls each of AppGate's requests against the server at -Dserver, for the user -Duser with the
 * avatar file -Davatar. Surefire's patterns leave it out; the README's command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppGateExample {

	@Test
	public void run() throws Exception {
		String user = System.getProperty("user");
		String avatar = System.getProperty("avatar");
		// The avatar downloads give null unless external storage reads as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppGate.setUrl(System.getProperty("server"));
		AppGate gate = AppGate.getInstance();
		WrapHttpEntity.ProgressListener progress = (readed, total) -> System.out.println("  " + readed + "/" + total);

		// Register runs first because the profile update and upload need the session it opens.
		print("register", gate.register(new JSONObject().put("user", user), new JSONObject().put("avatar", avatar)));
		print("updateProfile", gate.updateProfile(new JSONObject().put("city", "Xi'an")));
		print("commitImages", gate.commitImages(new JSONObject().put("avatar", avatar), progress));
		print("getThumbAvatar", AppGate.getThumbAvatar(user, progress));
		print("getLargeAvatar", AppGate.getLargeAvatar(user, progress));
		// get writes the large avatar into this temp file, with no progress listener, and prints
		// the JSON it returns.
		String saved = File.createTempFile("large", ".img").getPath();
		System.out.println("get: " + AppGate.get(AppGate.getLargeImageUrl() + user, saved, null));
		print("get saved", saved);
	}

	/**
	 * A success shows the data, and a failure shows the message meant for the user.
	 */
	private static void print(String call, AppGateResult result) {
		System.out.println(call + ": status " + result.status + ", "
				+ (result.isSuccess() ? result.getData() : result.getErrorMsgToShow()));
	}

	/**
	 * A null path means the download was refused.
	 */
	private static void print(String call, String path) {
		System.out.println(call + ": " + (path == null ? "null" : path + ", " + new File(path).length() + " bytes"));
	}
}
