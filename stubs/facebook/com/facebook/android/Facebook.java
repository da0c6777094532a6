/*
 * Stand-in for the Facebook SDK's Facebook class, which signs in to Facebook and uploads photos.
 * That service can't be reached from here, so this stand-in signs in at once and keeps each
 * uploaded photo as a file in a folder of its own: the system property facebook.photos, or
 * facebook-photos in the temporary folder. It has only the members that Showresult calls.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String appId;
	private boolean signedIn = false;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		signedIn = true;
		listener.onComplete(new Bundle());
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSessionValid() {
		return signedIn;
	}

	public void logout(Context context) throws MalformedURLException, IOException {
		signedIn = false;
	}

	/**
	 * Answers a POST of a photo to "me/photos" with the new photo's id; every other request gets
	 * an error object.
	 */
	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		byte[] photo = parameters.getByteArray("source");
		try {
			if (!signedIn) {
				return error("no session");
			}
			if (!"me/photos".equals(graphPath) || !"POST".equals(httpMethod) || photo == null) {
				return error("no photo in the request");
			}
			File folder = new File(System.getProperty("facebook.photos",
					new File(System.getProperty("java.io.tmpdir"), "facebook-photos").getPath()));
			folder.mkdirs();
			File file = File.createTempFile(appId + "-", ".jpg", folder);
			FileOutputStream out = new FileOutputStream(file);
			out.write(photo);
			out.close();
			String id = file.getName().substring(0, file.getName().length() - 4);
			return new JSONObject().put("id", id).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static String error(String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("message", message)).toString();
	}
}
