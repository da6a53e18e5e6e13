/*
 * Static wrappers over Object.wait, notify and notifyAll on a given monitor; the caller must hold
 * that monitor's lock, as those methods require.
 */
package app.util;

import java.time.Duration;

@Deprecated
@Marker
public class MonitorUtils {

	@Marker
	public static void signal(final Object monitor){

		monitor.notify();
	}

	@Marker
	public static void signalAll(final Object monitor){

		monitor.notifyAll();
	}

	@Marker
	public static void waitFor(final Object monitor)throws InterruptedException{

		monitor.wait();
	}

	@Marker
	public static void waitFor(final Object monitor,final Duration time)throws InterruptedException{

		// Duration is cut to whole milliseconds. Zero means wait with no timeout at all.
		monitor.wait(time.toMillis());
	}

	@Marker
	public static void waitFor(final Object monitor,final int ms)throws InterruptedException{

		monitor.wait(ms);
	}
}
