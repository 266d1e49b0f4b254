package com.garvovik.songs.ikhits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The Android host of this machine under Robolectric: it starts the services that the app asks
 * for, hands out their binders, and runs their worker threads and the main looper until the work
 * is done. IntentServices that stopped themselves are destroyed, as Android does. Each host
 * starts the app's process anew: the statics that a process keeps are cleared.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services =
			new HashMap<Class<?>, ServiceController<? extends Service>>();
	private int startId;

	Host() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		Audio573495_PlaylistManager.setCurrentPlaylist(null);
	}

	/**
	 * Records the app's local broadcasts of these actions.
	 */
	List<Intent> record(String... actions) {
		final List<Intent> received = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	static Intent find(List<Intent> broadcasts, String action) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith(action)) {
				return intent;
			}
		}
		return null;
	}

	/**
	 * The running instance of the service, made on first use; its binder answers bindService.
	 */
	<T extends Service> T service(Class<T> type) {
		if (!services.containsKey(type)) {
			ServiceController<T> controller = Robolectric.buildService(type).create();
			services.put(type, controller);
			IBinder binder = controller.get().onBind(new Intent(app, type));
			if (binder != null) {
				shadowOf(app).setComponentNameAndServiceForBindService(
						new ComponentName(app, type), binder);
			}
		}
		return type.cast(services.get(type).get());
	}

	/**
	 * Launches the app's main screen with the cache service it binds.
	 */
	Audio573495 launch() {
		service(AudioCacheService.class);
		return Robolectric.buildActivity(Audio573495.class).setup().get();
	}

	static ListView list(Audio573495 activity) {
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Runs the app's work until done says so; fails after ten seconds.
	 */
	void runUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!step(done)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("The app's work did not finish");
			}
			Thread.sleep(10);
		}
	}

	private boolean step(Callable<Boolean> done) throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Service.class);
			service(type);
			services.get(type).withIntent(intent).startCommand(0, ++startId);
		}
		for (ServiceController<? extends Service> controller : new ArrayList<ServiceController<? extends Service>>(services.values())) {
			Service service = controller.get();
			if (service instanceof IntentService) {
				Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
				shadowOf(looper).idle();
				if (shadowOf(service).isStoppedBySelf()) {
					controller.destroy();
					services.remove(service.getClass());
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return done.call();
	}
}
