/*
 * Each execution fetches once. null is the only failure signal between the two halves: a non-200
 * status and an IOException both produce it, and onPostExecute answers either one with a reload.
 */
package net.pelvotix.whatads;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * GETs the configuration in the background and hands the JSON array to
 * WhatAds.readConfiguration on the main thread. A failed fetch or read schedules a reload.
 */
public class RequestTask extends AsyncTask<String, Void, String> {
	private WhatAds whatAds;

	RequestTask(WhatAds whatAds) {
		this.whatAds = whatAds;
	}

	@Override
	protected String doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			// Each timeout is 15 s, so a stalled server ends in an IOException and a reload
			// instead of a hung task.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Any status other than 200 returns null without the body being read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			Log.e("WhatAds", "configuration request failed: " + e);
			return null;
		} finally {
			// Runs on every path, including the early null return and the IOException branch.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null) {
			whatAds.reloadConfiguration();
			return;
		}
		try {
			whatAds.readConfiguration(new JSONArray(result));
		} catch (JSONException e) {
			Log.e("WhatAds", "configuration unreadable: " + e);
			whatAds.reloadConfiguration();
		}
	}
}
