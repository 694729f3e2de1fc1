/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no registry serves. It is a plain MIDP
 * Canvas that asks for full-screen mode when it is built, which is all the game relies on.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
