/*
 * Common activity base that applies the user's light or dark theme, enables the home-up arrow on
 * every screen except MainActivity, reports session start, stop and page views to Flurry, and
 * sends a home tap back to MainActivity. It also offers a helper that reads a raw resource into a
 * string.
 */
package com.cylenex.dropsync;

import android.actionbarcompat.ActionBarActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BaseActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeType themeType = SyncSettings.getInstance(this).getThemeType();
		// The theme has to be chosen before super.onCreate, because that call creates the window
		// and sets up the delegate.
		setTheme(themeType == ThemeType.LIGHT_THEME ?
				R.style.Theme_Dropsync_Light : R.style.Theme_Dropsync);
		super.onCreate(savedInstanceState);

		if (!(this instanceof MainActivity)) {
			getCompat().enableHomeUp();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The Flurry session spans onStart to onStop, so each visible period of an activity counts
		// as one session.
		com.flurry.android.FlurryAgent.onStartSession(this, AppUtils.FLURRY_API_KEY);
	}

	@Override
	public void onStop() {
		super.onStop();
		com.flurry.android.FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		com.flurry.android.FlurryAgent.onPageView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			if (!(this instanceof MainActivity)) {
				Intent intent = new Intent(this, MainActivity.class);
				// CLEAR_TOP finishes any activities stacked above an existing MainActivity instead
				// of pushing a second copy on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				result = true;
				break;
			}
			// if we are already in MainActivity, fall through to the default
			// case to handle the click
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Each line gets a trailing '\n', the last one included, so "a\nb" reads back as "a\nb\n". A
	 * read error returns null instead of partial text, and the reader is closed in every case.
	 */
	static String readRawResource(Context ctxt, int resourceId) {
		InputStream inputStream = ctxt.getResources().openRawResource(resourceId);
		InputStreamReader in = new InputStreamReader(inputStream);
		BufferedReader buf = new BufferedReader(in, 8192);
		StringBuilder sb = new StringBuilder();

		try {
			String line;
			while ((line = buf.readLine()) != null) {
				sb.append(line);
				sb.append('\n');
			}
		} catch (IOException e) {
			return null;
		} finally {
			try {
				buf.close();
			} catch (IOException ignored) {
			}
		}
		return sb.toString();
	}
}
