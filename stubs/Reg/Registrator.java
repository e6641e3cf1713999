package Reg;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the registration library's registrator (a billing service, not rebuilt here).
 * It checks the MIDlet entries against the descriptor and always answers unpaid.
 */
public class Registrator {

	/**
	 * Demo plays counted by this stand-in; nothing counts them, so it stays 0.
	 */
	private int demoModeElapsed;

	/**
	 * Builds a registrator for the given MIDlet.
	 * 
	 * @param midlet the MIDlet being registered
	 */
	public Registrator(MIDlet midlet) {
		demoModeElapsed = 0;
	}

	/**
	 * Checks that entry n of the list equals the descriptor's MIDlet-(n+1) attribute.
	 * 
	 * @param midlet the MIDlet whose descriptor is read
	 * @param entries the expected MIDlet-n values
	 * @return "" when every entry matches, else an error text
	 */
	public static String CheckMidletsSecutiry(MIDlet midlet, String[] entries) {
		for (int i = 0; i < entries.length; i++) {
			String value = midlet.getAppProperty("MIDlet-" + (i + 1));
			if (value == null || !value.trim().equals(entries[i])) {
				return "MIDlet-" + (i + 1) + " does not match";
			}
		}
		return "";
	}

	/**
	 * @return the number of demo plays so far
	 */
	public int getDemoModeElapsed() {
		return demoModeElapsed;
	}

	/**
	 * @return always false: this stand-in never counts the copy as paid
	 */
	public boolean isRegistered() {
		return false;
	}
}
