/*
 * Drives LazyInstrumentationThread.run() once, on the test thread, against a proxy Instrumentation
 * that records which classes it is asked to retransform.
 */
package com.eg.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.btm.PropsManager;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class LazyInstrumentationThreadTest {

	/** on waking up it empties the shared pattern list and retransforms the loaded classes that match */
	@Test
	void retransformsTheLazyClassesAndStopsTheirSkipping() throws Exception {
		List<Class<?>> retransformed = new ArrayList<Class<?>>();
		// Three classes appear loaded and every one is modifiable, so only the lazy patterns
		// decide which of them get retransformed.
		Instrumentation inst = (Instrumentation) Proxy.newProxyInstance(Instrumentation.class.getClassLoader(),
				new Class<?>[] { Instrumentation.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getAllLoadedClasses":
						return new Class<?>[] { String.class, TracerProbe.class, LazyInstrumentationThreadTest.class };
					case "isModifiableClass":
						return true;
					case "retransformClasses":
						retransformed.addAll(Arrays.asList((Class<?>[]) a[0]));
						return null;
					default:
						return null;
					}
				});
		// A mutable list, because the thread empties the list it is given. Only TracerProbe
		// matches; /other/ matches none of the three classes.
		ArrayList<String> lazyPackages = new ArrayList<String>(Arrays.asList("com/eg/agent/TracerProbe", "/other/"));
		// PropsManager.lazyTimePeriod is static: it is set to 0 for this run and restored in
		// finally, so no later test sees 0.
		Field period = PropsManager.class.getDeclaredField("lazyTimePeriod");
		period.setAccessible(true);
		int saved = period.getInt(null);
		period.setInt(null, 0);
		try {
			new LazyInstrumentationThread(inst, true, lazyPackages).run();
		} finally {
			period.setInt(null, saved);
		}
		assertTrue(lazyPackages.isEmpty());
		// Only the matching class is retransformed; String and the test class are skipped.
		assertEquals(Arrays.asList(TracerProbe.class), retransformed);
	}
}
