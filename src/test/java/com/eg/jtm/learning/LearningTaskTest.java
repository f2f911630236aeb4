package com.eg.jtm.learning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.agent.InstrumentationTransformer;
import com.eg.agent.adapter.MethodTagClassVisitor;
import com.eg.btm.LogPaths;
import com.eg.btm.PropsManager;
import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.FieldVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LearningTaskTest {

	// A POJO class as MethodTagClassVisitor tagged it in learning mode: a flag per method, null = traced.
	static class Sample {
		private static Boolean slow_V;
		private static Boolean fast_V;

		void slow() {
		}

		void fast() {
		}
	}

	@Test
	void learnedMethodsAreSwitchedOffOrKeptUntaggedAfterRestart(@TempDir Path home) throws Exception {
		// The file and both log-home properties are set before LearningConfig.getInstance() below.
		Files.write(home.resolve("btmOther.props"), "Learning_Mode=ON\n".getBytes());
		PropsManager.propsDir = home.toString();
		System.setProperty("EG_LOG_HOME", home.toString());
		System.setProperty("eg.default.log.home", home.toString());
		LearningConfig.getInstance();
		// Method keys use the internal name: owner#name#descriptor, e.g.
		// "com/eg/jtm/learning/LearningTaskTest$Sample#slow#()V".
		String owner = Sample.class.getName().replace('.', '/');

		// one request: slow() stayed in the call tree, fast() and slow() were both also under the cut-off
		HashMap<String, Long> slowMethods = new HashMap<>();
		slowMethods.put(owner + "#slow#()V", 120L);
		HashMap<String, Long> fastMethods = new HashMap<>();
		fastMethods.put(owner + "#fast#()V", 0L);
		fastMethods.put(owner + "#slow#()V", 0L);
		new LearningTask(slowMethods, fastMethods).run();

		assertEquals(Boolean.TRUE, Sample.fast_V); // no longer traced in this run
		assertNull(Sample.slow_V); // once seen slow, it stays traced
		// Path.of gets home and the subfolder joined as one string, so the subfolder must start
		// with a separator to land inside home.
		assertTrue(Files.isRegularFile(Path.of(home + LogPaths.getInstance().resolveSubfolder(), "learning.xml"))); // the BTM log folder

		// after a restart: learnedData read from learning.xml, and the tagging leaves slow() alone
		HashMap learned = InstrumentationTransformer.getLearnedValues(owner);
		// learnedData maps a method name to the list of its descriptors.
		assertEquals(Collections.singletonMap("slow", new ArrayList<>(Arrays.asList("()V"))), learned);
		List<String> tagged = new ArrayList<>();
		// ClassReader reports a class's own fields before its methods, so only fields added after
		// a method was visited are recorded; Sample's own slow_V and fast_V are skipped.
		ClassVisitor recorder = new ClassVisitor(Opcodes.ASM9) {
			boolean methodsSeen;

			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				methodsSeen = true;
				// Returning null skips the method bodies; only the field order matters here.
				return null;
			}

			@Override
			public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
				if (methodsSeen) {
					tagged.add(name);
				}
				return null;
			}
		};
		new ClassReader(Sample.class.getClassLoader().getResourceAsStream(owner + ".class")).accept(new MethodTagClassVisitor(recorder, learned, "POJO"), 0);
		assertEquals(Collections.singletonList("fast_V"), tagged);
	}
}
