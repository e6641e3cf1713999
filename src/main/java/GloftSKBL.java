/*
 * Lifecycle entry point: construction runs the registration check, and the first startApp creates
 * and starts one shared Engine. Pausing and destroying act on the game through Engine.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The Main Midlet class.
 */
public class GloftSKBL extends MIDlet {
	
	/**
	 * Engine instance.
	 */
	public static Engine engine;
	
	/**
	 * Midlet instance.
	 */
	public static GloftSKBL instance;
	
	/**
	 * Constructor.
	 */
	public GloftSKBL() {
		RegStarter.start(this);
		instance = this;
	}
	
	protected void destroyApp(boolean arg0) {
		try {			
			if (engine != null) {
				Engine.gameState = -1;
			}			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	protected void pauseApp() {
		Engine.pauseGame();
	}

	protected void startApp() {
		// Any later startApp, such as one after a pause, resumes the existing engine instead of
		// building another.
		if (engine == null) {
			engine = new Engine(this, Display.getDisplay(this));
			engine.start();
		} else {
			engine.resume();
		}
	}
}
