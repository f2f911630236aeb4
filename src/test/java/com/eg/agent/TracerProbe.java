package com.eg.agent;

import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.ClassWriter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.GeneratorAdapter;
import com.eg.org.objectweb.asm.commons.Method;

import com.eg.btm.PropsManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test support: a class loader that defines the classes under given prefixes itself, after
 * running their bytes through an instrumenter (the transformer or InstrumentationHelper), and a
 * recording stand-in for com.eg.agent.trace.RootTracer with the public static methods of the real
 * one. Every stand-in method records its name and arguments and returns true, its first argument
 * when that has the return type, or else null/0, so that the exit advice runs as well.
 */
public final class TracerProbe {

	/**
	 * Internal name. Every Loader defines its own recording class under this name in place of the
	 * real one.
	 */
	static final String TRACER = "com/eg/agent/trace/RootTracer";

	/**
	 * CopyOnWriteArrayList, so calls recorded from other threads can be appended while a test
	 * reads the list.
	 */
	public static final List<String> calls = new CopyOnWriteArrayList<String>();
	public static final List<Object[]> arguments = new CopyOnWriteArrayList<Object[]>();

	/**
	 * Built once and reused by every Loader; each loader still defines its own class from these
	 * bytes.
	 */
	private static byte[] tracerBytes;

	private TracerProbe() {
	}

	/** called by the recording RootTracer */
	public static void record(String name, Object[] args) {
		calls.add(name);
		arguments.add(args);
	}

	public static void reset() {
		calls.clear();
		arguments.clear();
	}

	/**
	 * Makes the lines the exclude.props of a new EG_BTM_HOME and loads it as the transformer does.
	 * Without a line, the lists are left as they are, so callers give at least one.
	 */
	public static Path loadFilterConfig(String... lines) throws IOException {
		// A new temporary directory on every call; it is not removed here.
		Path home = Files.createTempDirectory("btm-home");
		Files.write(home.resolve("exclude.props"), java.util.Arrays.asList(lines));
		// propsDir is static and must be set before ClassFilter reads exclude.props from it.
		PropsManager.propsDir = home.toString();
		ClassFilter.loadFilterConfig();
		return home;
	}

	public interface Instrumenter {
		byte[] apply(String internalName, byte[] bytes, ClassLoader loader) throws Exception;
	}

	/** a proxy of the interface whose methods return null, 0 or false, and "GET" for getMethod */
	@SuppressWarnings("unchecked")
	public static <T> T stub(Class<T> type) {
		// Object methods on the proxy follow the same rules, e.g. equals answers false and
		// hashCode answers 0.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Class<?> r = method.getReturnType();
			// HttpServlet.service dispatches on the request method; "GET" sends it to doGet.
			if (method.getName().equals("getMethod") && r == String.class) {
				return "GET";
			}
			// Proxy results for primitive returns are unboxed, so null would throw. Only boolean,
			// long and int are covered.
			if (r == boolean.class) {
				return false;
			}
			if (r == long.class) {
				return 0L;
			}
			if (r == int.class) {
				return 0;
			}
			return null;
		});
	}

	public static byte[] read(ClassLoader loader, String internalName) throws IOException {
		try (InputStream in = loader.getResourceAsStream(internalName + ".class")) {
			if (in == null) {
				throw new IOException("no class file for " + internalName);
			}
			return in.readAllBytes();
		}
	}

	/**
	 * Synchronized so that loaders working concurrently build the bytes only once.
	 */
	static synchronized byte[] recordingTracer() throws IOException {
		if (tracerBytes == null) {
			// COMPUTE_FRAMES, since class version 11 needs stack map frames. The class has no
			// constructor, only static methods.
			ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
			cw.visit(Opcodes.V11, Opcodes.ACC_PUBLIC, TRACER, null, "java/lang/Object", null);
			Method record = new Method("record", "(Ljava/lang/String;[Ljava/lang/Object;)V");
			// Only method headers are needed from the real RootTracer, so SKIP_CODE is used.
			// Fields and methods that are not public static are dropped.
			new ClassReader(read(TracerProbe.class.getClassLoader(), TRACER)).accept(new ClassVisitor(Opcodes.ASM9) {
				@Override
				public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] ex) {
					int publicStatic = Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC;
					if ((access & publicStatic) != publicStatic) {
						return null;
					}
					// Each generated method is exactly public static, without signature or
					// exceptions.
					GeneratorAdapter ga = new GeneratorAdapter(cw.visitMethod(publicStatic, name, desc, null, null),
							publicStatic, name, desc);
					ga.visitCode();
					ga.push(name);
					// Primitive arguments are boxed into the Object[] passed to record.
					ga.loadArgArray();
					ga.invokeStatic(Type.getType(TracerProbe.class), record);
					Type ret = Type.getReturnType(desc);
					Type[] args = Type.getArgumentTypes(desc);
					// Example: (Ljava/lang/String;)Ljava/lang/String; returns its argument,
					// (I)Ljava/lang/Object; returns null, and (J)Z returns true.
					switch (ret.getSort()) {
					case Type.VOID:
						break;
					case Type.BOOLEAN:
						ga.push(true);
						break;
					case Type.OBJECT:
					case Type.ARRAY:
						// Exact type equality: an argument of a subtype does not count.
						if (args.length > 0 && args[0].equals(ret)) {
							ga.loadArg(0);
						} else {
							ga.visitInsn(Opcodes.ACONST_NULL);
						}
						break;
					case Type.LONG:
						ga.push(0L);
						break;
					case Type.FLOAT:
						ga.push(0f);
						break;
					case Type.DOUBLE:
						ga.push(0d);
						break;
					// int, short, byte and char all return 0 here.
					default:
						ga.push(0);
					}
					ga.returnValue();
					ga.endMethod();
					// Returning null stops the reader from copying anything more of the method;
					// the generated body is already in cw.
					return null;
				}
			}, ClassReader.SKIP_CODE);
			cw.visitEnd();
			tracerBytes = cw.toByteArray();
		}
		return tracerBytes;
	}

	/**
	 * Defines RootTracer (recording) and the classes under the prefixes (instrumented) itself; the JVM
	 * verifies what it defines. Everything else comes from the parent.
	 */
	public static final class Loader extends ClassLoader {
		private final Instrumenter instrumenter;
		private final String[] prefixes;

		public Loader(Instrumenter instrumenter, String... prefixes) {
			// The parent is the test class path, so TracerProbe itself, and with it the recording
			// lists, is one class shared by every Loader.
			super(TracerProbe.class.getClassLoader());
			this.instrumenter = instrumenter;
			this.prefixes = prefixes;
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// findLoadedClass under the per-name lock keeps a class from being defined twice in
			// this loader, which would throw LinkageError.
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				if (c != null) {
					return c;
				}
				String internalName = name.replace('.', '/');
				try {
					if (internalName.equals(TRACER)) {
						byte[] b = recordingTracer();
						return defineClass(name, b, 0, b.length);
					}
					// The first matching prefix wins; the bytes are read from the parent's
					// resources.
					for (String prefix : prefixes) {
						if (internalName.startsWith(prefix)) {
							byte[] b = read(getParent(), internalName);
							byte[] t = instrumenter.apply(internalName, b, this);
							if (t == null) {
								t = b;
							}
							return defineClass(name, t, 0, t.length);
						}
					}
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				} catch (RuntimeException | Error e) {
					throw e;
				} catch (Exception e) {
					throw new ClassNotFoundException(name, e);
				}
				// Names under no prefix are delegated to the parent as usual.
				return super.loadClass(name, resolve);
			}
		}
	}
}
