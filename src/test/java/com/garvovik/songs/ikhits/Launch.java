package com.garvovik.songs.ikhits;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on this machine's Android host, Robolectric: launches Audio573495 with its
 * services, lets their work finish, prints the listed track titles and exits.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launch.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Host host = new Host();
		final Audio573495 activity = host.launch();
		final ListView list = Host.list(activity);
		host.runUntil(() -> Audio573495_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED
				|| Audio573495_PlaylistManager.getStatus(activity) == PlaylistStatus.FRESH);
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println(list.getItemAtPosition(i));
		}
	}
}
