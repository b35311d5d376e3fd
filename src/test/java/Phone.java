import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in the headless emulator, as the phone would, and reaches the game's classes
 * through the MIDlet's own class loader (the emulator loads and instruments them itself).
 */
final class Phone {
	static ClassLoader loader;
	static MIDlet midlet;

	static void start() throws Exception {
		start("target/classes");
	}

	/** Starts the game from these folders; a file in an earlier one stands in for the game's own. */
	static void start(String classPath) throws Exception {
		Headless.main(new String[] { "-d", "org/microemu/device/default/small-font.xml", "--appclasspath", classPath, "GloftMTOS", "--propertiesjad", "blocks.jad" });
		midlet = MIDletBridge.getCurrentMIDlet();
		loader = midlet.getClass().getClassLoader();
	}

	static Object canvas() {
		return Display.getDisplay(midlet).getCurrent();
	}

	private static Field field(String cls, String name) throws Exception {
		Field f = Class.forName(cls, true, loader).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String cls, String name) throws Exception {
		return field(cls, name).get(null);
	}

	static int getInt(String cls, String name) throws Exception {
		return ((Number) get(cls, name)).intValue();
	}

	static void set(String cls, String name, Object value) throws Exception {
		field(cls, name).set(null, value);
	}

	/** Calls the method of that name and argument count, on the canvas when cls is null. */
	static Object call(String cls, String name, Object... args) throws Exception {
		Class<?> c = cls == null ? canvas().getClass() : Class.forName(cls, true, loader);
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(cls == null ? canvas() : null, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** A press and release of one key, as the phone sends them; waits for the game to see it. */
	static void press(int keyCode) throws Exception {
		call(null, "keyPressed", keyCode);
		call(null, "keyReleased", keyCode);
		frames(3);
	}

	static void frames(int count) throws Exception {
		int frame = getInt("GameCanvas", "frameCount");
		waitFor("the next frames", () -> getInt("GameCanvas", "frameCount") >= frame + count);
	}

	/** Runs code between two frames, on the thread that runs the game, and returns its result. */
	static Object onGame(Callable<Object> code) throws Exception {
		CompletableFuture<Object> result = new CompletableFuture<>();
		Display.getDisplay(midlet).callSerially(() -> {
			try {
				result.complete(code.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(20, TimeUnit.SECONDS);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Loads a stage (mode 0) or bonus level (mode 2) as the menus do and waits for play. */
	static void playLevel(int stage, int mode, int scene) throws Exception {
		onGame(() -> call("Hud", "play", stage, mode, scene));
		waitFor("the level", () -> getInt("GameCanvas", "gameState") == 2);
		while (getInt("Level", "playState") != 4) {
			if (getInt("GameCanvas", "messageMode") != 0) {
				press(53);
			}
			Thread.sleep(50);
		}
	}

	static void waitForMenu(int menu) throws Exception {
		waitFor("menu " + menu, () -> getInt("GameCanvas", "gameState") != 3 && getInt("Hud", "currentMenu") == menu
				&& get("GameCanvas", "worker") == null && !(Boolean) get("GameCanvas", "needsDialog"));
	}
}
