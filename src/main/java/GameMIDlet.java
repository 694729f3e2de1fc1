/*
 * Builds the canvas, then runs its update loop on a new thread and destroys the MIDlet once that
 * returns; pausing stops sound and sets the paused flag.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
	public GameCanvas state;
	public GameMIDlet() {
		GameUtil.midlet = this;
		state = new GameCanvas();
		new Thread(this).start();
	}
	public void startApp() {
	}
	public void pauseApp() {
		Sound.stop();
		GameCanvas.paused = true;
	}
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
	public void run(){
		state.update();
		destroyApp(true);
	}
}
