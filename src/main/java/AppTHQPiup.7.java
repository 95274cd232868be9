/*
 * MIDlet whose pause callback and refreshLocked both run pauseGame2 while holding one static lock,
 * so neither overlaps the other, and touchLock blocks until that lock is free.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQPiup extends MIDlet implements Runnable {

	private static Object	lock				 = new Object();
	private static int		menuIndex		 = 0;
	private static int		columnOffset	 = 0;
	private static int		cursorY2		 = 0;
	private static int		cursorX2		 = 0;
	private static int		cursorX3		 = 0;
	private static Image	splashImage;

	private void deleteImage() {

		// Each menuIndex from 0 to 3 clears splashImage; any other value leaves it set.
		switch (menuIndex) {
			case 0 :
				splashImage = null;

				break;
			case 1 :
				splashImage = null;

				break;
			case 2 :
				splashImage = null;

				break;
			case 3 :
				splashImage = null;

				break;
		}
	}

	protected void pauseApp() {

		synchronized (lock) {
			this.pauseGame2();
		}
	}

	// Waits until no other thread holds the lock.
	static final void touchLock() {

		synchronized (lock) {}
	}

	static final void refreshLocked() {

		synchronized (lock) {
			pauseGame2();
		}
	}
}
