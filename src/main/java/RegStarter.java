/*
 * Checks the MIDlet against a single registration entry before the game starts. If the check
 * passes, it creates a Registrator and starts a registration thread when getDemoModeElapsed is
 * under 4 or the app is not registered. If the check fails, it clears the display and ends the
 * MIDlet.
 */
import Reg.Registrator;

import RegForms.RegThread;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RegStarter {
	private static Registrator registrator = null;
	private static String registrationInfo = "SkeeBall, /icon.png, GloftSKBL";

	public static void start(MIDlet midlet) {

		boolean shouldInitRegistrator = false;

		MIDlet dlet = midlet;
		String[] dlets = new String[1];
		dlets[0] = registrationInfo;
		String errorMSG;
		errorMSG = Registrator.CheckMidletsSecutiry(dlet, dlets);
		// An empty error message from the check is the only result that counts as passing.
		shouldInitRegistrator = (errorMSG.compareTo("") == 0);

		if (shouldInitRegistrator) {
			registrator = new Registrator(dlet);
		}

		if (shouldInitRegistrator) {
			RegThread regThread = new RegThread(midlet, registrator);
			if (registrator.getDemoModeElapsed() < 4
					|| !registrator.isRegistered()) {
				regThread.start();
			}
		} else {
			// security check failed: close the midlet
			try {
				Display display = Display.getDisplay(midlet);
				display.setCurrent(null);
				midlet.notifyDestroyed();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
