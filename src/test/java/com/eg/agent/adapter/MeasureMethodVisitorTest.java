/*
 * Checks two parts of request measures. A MeasureMethodVisitor woven into Demo$Measured.handle
 * must report the int argument, not anything from the long before it. MeasureManager.configure
 * must drop an IC entry too short to name a method and keep the others. The first test rewrites
 * only handle through TracerProbe.Loader, calls it, and reads what the recording tracer captured.
 */
package com.eg.agent.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.eg.agent.TracerProbe;
import com.eg.agent.measure.MeasureManager;
import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.ClassWriter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.Arrays;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MeasureMethodVisitorTest {

	/** handle(long id, int count) measured by its second argument: the int after the two slots of the long */
	@Test
	void argumentAfterALongIsReadFromItsOwnSlot() throws Exception {
		String measured = "com/eg/agent/demo/Demo$Measured";
		TracerProbe.Loader loader = new TracerProbe.Loader((name, bytes, l) -> {
			ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
			new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, cw) {
				@Override
				public MethodVisitor visitMethod(int access, String mname, String desc, String sig, String[] ex) {
					MethodVisitor mv = super.visitMethod(access, mname, desc, sig, ex);
					// Every other method passes through unchanged. handle has the descriptor
					// (JI)V, so this is in slot 0, the long takes slots 1 and 2, and count sits in
					// slot 3.
					return mname.equals("handle") ? new MeasureMethodVisitor(access, mv, mname, desc, name, "m1", 2, "count") : mv;
				}
			}, 0);
			return cw.toByteArray();
		}, measured);
		Class<?> c = Class.forName(measured.replace('/', '.'), true, loader);
		TracerProbe.reset();
		c.getMethod("handle", long.class, int.class).invoke(c.getDeclaredConstructor().newInstance(), 5L, 7);
		assertEquals(Arrays.asList("measureMethodBegin"), TracerProbe.calls);
		// The call passed 5L and then 7, so a recorded first argument of 7 shows the value came
		// from count and not from id.
		assertEquals(7, TracerProbe.arguments.get(0)[0]);
	}

	/** an IC measure entry without a method name is refused; the entries after it still load */
	@Test
	void aShortMeasureEntryLeavesTheOthersLoaded() {
		Properties props = new Properties();
		props.setProperty("IC_IDS", "short~|~full");
		// IC_short has four fields and stops at the class; IC_full has a fifth field, the method
		// name getTotal.
		props.setProperty("IC_short", "Cart~|~1~|~2~|~com.example.Cart");
		props.setProperty("IC_full", "Total~|~1~|~2~|~com.example.Order~|~getTotal");
		MeasureManager.configure(props);
		assertEquals(Set.of("full"), MeasureManager.getRequestMeasures().keySet());
	}
}
