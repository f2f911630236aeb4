package com.eg.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.eg.btm.CommonUtils;
import com.eg.jtm.learning.LearningConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * In learning mode MethodTagClassVisitor adds a Boolean marker field per unlearned method and the
 * POJO advice reads it: the advice must read exactly the fields the tag visitor adds.
 */
class LearningModeTest {

	/**
	 * learningMode is a static flag of LearningConfig and is set through reflection.
	 */
	private Field learningMode;

	@BeforeEach
	void learningModeOn() throws Exception {
		learningMode = LearningConfig.class.getDeclaredField("learningMode");
		learningMode.setAccessible(true);
		learningMode.setBoolean(null, true);
		// Reloads the usual filter so an earlier test's exclusions do not keep the demo classes
		// uninstrumented.
		TracerProbe.loadFilterConfig("exclude.class=none/Such");
	}

	@AfterEach
	void learningModeOff() throws Exception {
		learningMode.setBoolean(null, false);
	}

	private static List<String> tracedPojoMethods() {
		List<String> names = new ArrayList<String>();
		// record adds to calls and arguments together, so index i of one belongs to index i of the
		// other. The second argument of pojoMethodBegin is read as the traced method's name.
		for (int i = 0; i < TracerProbe.calls.size(); i++) {
			if (TracerProbe.calls.get(i).equals("pojoMethodBegin")) {
				names.add((String) TracerProbe.arguments.get(i)[1]);
			}
		}
		return names;
	}

	private static Object newInstance(String className) throws Exception {
		InstrumentationTransformer transformer = InstrumentationTypesTest.newTransformer();
		// A new transformer and loader each time, with the full class name as the only prefix, so
		// the marker fields are added afresh.
		TracerProbe.Loader loader = new TracerProbe.Loader((n, b, l) -> transformer.transform(l, n, null, null, b), className);
		return Class.forName(className.replace('/', '.'), true, loader).getDeclaredConstructor().newInstance();
	}

	private static void setFlag(Object target, String method, String desc, Boolean value) throws Exception {
		// The marker field's name is derived from the method name and descriptor, as the tag
		// visitor names it.
		Field flag = target.getClass().getDeclaredField(CommonUtils.sanitizeName(method, desc));
		flag.setAccessible(true);
		// A null target works only for a static field, so the markers are per class, not per
		// instance.
		flag.set(null, value);
	}

	/** HTTPSERVLET marks helper() but not init(ServletConfig): a set flag skips helper, init is traced without one */
	@Test
	void servletAdviceReadsTheFlagsOfTheMarkedMethodsOnly() throws Exception {
		Object servlet = newInstance("com/eg/agent/demo/Demo$Servlet");
		// A TRUE marker makes the advice skip helper(); a null marker leaves the method traced.
		setFlag(servlet, "helper", "()V", Boolean.TRUE);
		TracerProbe.reset();
		servlet.getClass().getMethod("helper").invoke(servlet);
		servlet.getClass().getMethod("init", ServletConfig.class).invoke(servlet, TracerProbe.stub(ServletConfig.class));
		// helper is absent because of its marker. init is present although it never had a marker
		// field.
		assertEquals(List.of("init"), tracedPojoMethods());
	}

	/** an "Others" class is tagged as POJO: its method is traced until its flag is set */
	@Test
	void otherClassesAreTaggedAsPojo() throws Exception {
		Object other = newInstance("com/eg/agent/demo/Demo$Other");
		TracerProbe.reset();
		// Traced once with the marker unset, then skipped after it is set: exactly one "twice" is
		// expected.
		other.getClass().getMethod("twice", int.class).invoke(other, 1);
		setFlag(other, "twice", "(I)I", Boolean.TRUE);
		other.getClass().getMethod("twice", int.class).invoke(other, 2);
		assertEquals(List.of("twice"), tracedPojoMethods());
	}
}
