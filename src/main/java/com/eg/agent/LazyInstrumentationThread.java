package com.eg.agent;

import com.eg.btm.Log;
import com.eg.btm.PropsManager;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;

/**
 * Instruments the classes of lazy.retransform.packages late: the transformer skips them until
 * this thread, after LazyTimePeriod seconds, empties the shared pattern list and retransforms the
 * loaded classes that match the patterns. Started by its creator.
 */
public class LazyInstrumentationThread extends Thread {

	private final Instrumentation instrumentation;
	private final boolean retransform;
	private final ArrayList<String> lazyPackages;

	/**
	 * @param lazyPackages the pattern list the transformer checks (ClassFilter's); emptied when the thread wakes up
	 */
	public LazyInstrumentationThread(Instrumentation instrumentation, boolean retransform, ArrayList<String> lazyPackages) {
		super("eG-LazyInstrumentationThread");
		setDaemon(true);
		this.instrumentation = instrumentation;
		this.retransform = retransform;
		this.lazyPackages = lazyPackages;
	}

	public void run() {
		try {
			Thread.sleep(PropsManager.getLazyTimePeriod() * 1000L);
		} catch (InterruptedException e) {
			return;
		}
		ArrayList<String> patterns = new ArrayList<String>(lazyPackages);
		lazyPackages.clear();
		Log.agentLogger.info("[Lazy Retransform] - retransforming the loaded classes of {}", patterns);
		if (!retransform) {
			return;
		}
		Class<?>[] loaded = instrumentation.getAllLoadedClasses();
		for (int i = 0; i < loaded.length; i++) {
			Class<?> clazz = loaded[i];
			if (!instrumentation.isModifiableClass(clazz)
					|| !ClassFilter.matchesLazyPattern(clazz.getName().replace('.', '/'), patterns)) {
				continue;
			}
			try {
				instrumentation.retransformClasses(clazz);
			} catch (Throwable t) {
				Log.agentLogger.warn("[Lazy Retransform] - Failure occured while retransforming class {} : {}", clazz.getName(),
						t.getMessage());
			}
		}
	}
}
