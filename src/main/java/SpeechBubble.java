import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text of a bubble, wrapped to its width; the caller draws the frame. '|' breaks a line.
 * kind 0 scrolls with up/down, kind 1 pages and ends after lifetime ticks or a key in colors[]
 * on its last page, kind 2 shows all of the text and ends on a confirm key.
 */
public class SpeechBubble {

	public	int			width;
	public	int			height;
	public	int			lifetime;
	public	int			firstLine;
	/** Key masks (GameCanvas.isPressed) that turn a page or end a kind 1 bubble. */
	public	int[]		colors		= new int[4];
	/** MIDP anchor bits for the text inside the box; no vertical bit means top. */
	public	int			textAlign	= 20;

	private	int			kind;
	private	int			textColor;
	private	int			outlineColor;
	private	String[]	lines		= new String[0];
	private	int			ticks;
	private	boolean		finished;

	public SpeechBubble(int kind, int width, int height, int textColor, int outlineColor, int firstLine, int lifetime) {
		this.kind = kind;
		this.width = width;
		this.height = height;
		this.textColor = textColor;
		this.outlineColor = outlineColor;
		this.firstLine = firstLine;
		this.lifetime = lifetime;
	}

	public void setText(String s) {
		Vector v = new Vector();
		if (s != null) {
			int start = 0;
			// Index of the last space that follows a non-space in the current line, or -1.
			int space = -1;
			for (int i = 0; i <= s.length(); i++) {
				if (i == s.length() || s.charAt(i) == '|') {
					v.addElement(s.substring(start, i));
					start = i + 1;
					space = -1;
					continue;
				}
				while (i > start && GameUtil.stringWidth(s.substring(start, i + 1)) > width) {
					// Break after the last word if there is one, else before this character.
					int end = space > start ? space : i;
					v.addElement(s.substring(start, end));
					start = space > start ? space + 1 : i;
					space = -1;
				}
				if (s.charAt(i) == ' ' && i > start && s.charAt(i - 1) != ' ') {
					space = i;
				}
			}
		}
		lines = new String[v.size()];
		v.copyInto(lines);
		firstLine = 0;
		ticks = 0;
		finished = false;
	}

	/** Lines that fit the height, at least one. */
	private int rows() {
		return Math.max(1, height / GameUtil.fontHeight);
	}

	/** One frame of input and timing; true once the bubble is finished. */
	public boolean update() {
		if (finished) {
			return true;
		}
		int rows = rows();
		switch (kind) {
			case 0:
				if (GameCanvas.isPressed(0x1004)) {
					firstLine--;
				} else if (GameCanvas.isPressed(0x2100)) {
					firstLine++;
				}
				firstLine = GameUtil.clamp(firstLine, 0, Math.max(0, lines.length - rows));
				break;
			case 1:
				boolean key = false;
				for (int i = 0; i < colors.length; i++) {
					key |= GameCanvas.isPressed(colors[i]);
				}
				ticks++;
				if (key || (lifetime > 0 && ticks >= lifetime)) {
					if (firstLine + rows < lines.length) {
						firstLine += rows;
						ticks = 0;
					} else {
						finished = true;
					}
				}
				break;
			case 2:
				finished = GameCanvas.isPressed(0x50020);
				break;
		}
		return finished;
	}

	/** Draws the visible lines in the box whose top-left is (x, y). */
	public void paint(Graphics g, int x, int y) {
		int lh = GameUtil.fontHeight;
		int n = Math.min(lines.length - firstLine, rows());
		if (n <= 0) {
			return;
		}
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, width, height);
		int ty = GameUtil.alignY(n * lh, y, height, textAlign);
		for (int i = 0; i < n; i++) {
			String s = lines[firstLine + i];
			GameUtil.drawText(g, s, GameUtil.alignX(GameUtil.stringWidth(s), x, width, textAlign), ty + i * lh, textColor, outlineColor, 495);
		}
		g.setClip(cx, cy, cw, ch);
	}
}
