import javax.microedition.lcdui.Canvas;

/**
 * Starts the game once in MicroEmulator's headless host, in this JVM's class loader, from the
 * built descriptor, and holds its loop so that tests drive the engine's keys and ticks themselves.
 */
final class GameHost {

	private static Engine engine;

	static synchronized Engine engine() throws Exception {
		if (engine == null) {
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GloftSKBL",
					"--propertiesjad", "target/skbl.jad" });
			// The MIDlet gets up to 100 × 50 ms = 5 s to publish its engine.
			for (int i = 0; i < 100 && GloftSKBL.engine == null; i++) {
				Thread.sleep(50);
			}
			engine = GloftSKBL.engine;
			// Pausing holds the game's own loop, so only the tests call tick.
			Engine.pauseGame();
			Thread.sleep(200);
		}
		// Every caller starts from the menu with replay off, whatever the last test left behind.
		Engine.gameState = Engine.MENU;
		engine.replaying = false;
		return engine;
	}

	static void press(Engine e, int action) {
		e.keyPressed(e.getKeyCode(action));
	}

	/** Ticks until the state leaves the given one, at most max ticks; returns the ticks run. */
	static int tickWhile(Engine e, int state, int max) {
		int n = 0;
		// A state that never changes returns max.
		while (Engine.gameState == state && n < max) {
			e.tick();
			n++;
		}
		return n;
	}

	static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
}
