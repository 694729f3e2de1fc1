import javax.microedition.lcdui.Graphics;

/** A screen GameCanvas drives: enterState on each phase change, update once a frame, render on paint. */
public interface Updatable {
	void enterState();
	void update();
	void render(Graphics g);
}
