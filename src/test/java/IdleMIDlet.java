import javax.microedition.midlet.MIDlet;

/**
 * A MIDlet that does nothing: tests of single rules start it so MicroEmulator sets its device up
 * (Font, Image, RecordStore) without the game loop running beside them.
 */
public class IdleMIDlet extends MIDlet {
	private static boolean started;

	static synchronized void start() {
		if (!started) {
			started = true;
			org.microemu.app.Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml",
					"--appclassloader", "system", "IdleMIDlet" });
		}
	}

	public void startApp() {
		GameUtil.midlet = this;
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
