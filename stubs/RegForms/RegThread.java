package RegForms;

import javax.microedition.midlet.MIDlet;

import Reg.Registrator;

/**
 * Stand-in for the registration library's form thread (a billing service, not rebuilt here).
 * It shows no purchase screen and ends at once, leaving the copy unpaid.
 */
public class RegThread extends Thread {

	/**
	 * Builds the thread for the given MIDlet and registrator.
	 * 
	 * @param midlet the MIDlet being registered
	 * @param registrator its registrator
	 */
	public RegThread(MIDlet midlet, Registrator registrator) {
	}
}
