/*
 * A single private instance collects Zeroizable objects through the static register method. When
 * doZeroize runs, it calls zeroize on each one in registration order. The list is never cleared or
 * deduplicated, so an object registered twice is zeroized twice. Going past MAX_ALLOWED entries
 * only logs a warning.
 */
package com.velremex.crypto;

import com.velremex.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 *  Keeps all registered Zeroizables and zeroizes them together on request.
 *
 * */
public class ZeroizationListener implements Zeroizable {

	private static final Log log = Log.getLogger(ZeroizationListener.class);
	private static ZeroizationListener listener = new ZeroizationListener();
	private List<Zeroizable> zeroizables = new ArrayList<>();
	private static final int MAX_ALLOWED = 1000;

	private ZeroizationListener() {
	}

	@Override
	public void zeroize() {

		for (Zeroizable zeroizable : zeroizables) {
			zeroizable.zeroize();
		}
	}

	public static void register(Zeroizable... zeroizable) {
		listener.zeroizables.addAll(Arrays.asList(zeroizable));
		if( listener.zeroizables.size() >MAX_ALLOWED) {
			log.warn("listener.zeroizables.size() > {} (check for leaks)", MAX_ALLOWED);
		}
	}

	public static void doZeroize() {
		listener.zeroize();
	}
}
