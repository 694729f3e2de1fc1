import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound effects, one MMAPI Player per pack entry. Every media call is guarded: a machine may have
 * no audio device, and then the game runs silent.
 */
public final class Sound {

	private	static	Player[]	players	= new Player[0];
	private	static	Player		current;
	private	static	int			volume	= 100;

	/** Makes player i from entry i of the open pack; kind is not used (the type comes from the bytes). */
	public static void load(int i, int kind) {
		if (i >= players.length) {
			Player[] grown = new Player[i + 1];
			System.arraycopy(players, 0, grown, 0, players.length);
			players = grown;
		}
		try {
			byte[] b = GameUtil.readBytes(i);
			String head = b.length < 4 ? "" : new String(b, 0, 4);
			String type = head.equals("RIFF") ? "audio/x-wav" : head.equals("MThd") ? "audio/midi" : "audio/mpeg";
			// MicroEmulator returns null for a type it cannot play.
			Player p = Manager.createPlayer(new ByteArrayInputStream(b), type);
			players[i] = p;
			if (p != null) {
				p.realize();
				p.prefetch();
				applyVolume(p);
			}
		} catch (Throwable e) {
		}
	}

	/** Stops the current sound and plays player i from the start. */
	public static void play(int i) {
		if (volume == 0 || players[i] == null) {
			return;
		}
		stop();
		current = players[i];
		try {
			current.setMediaTime(0);
			current.start();
		} catch (Throwable e) {
		}
	}

	public static void stop() {
		if (current != null) {
			try {
				current.stop();
			} catch (Throwable e) {
			}
		}
	}

	/** v is 0..100. */
	public static void setVolume(int v) {
		volume = v;
		for (int i = 0; i < players.length; i++) {
			applyVolume(players[i]);
		}
	}

	private static void applyVolume(Player p) {
		if (p == null) {
			return;
		}
		try {
			VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(volume);
			}
		} catch (Throwable e) {
		}
	}

	public static void release() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				try {
					players[i].close();
				} catch (Throwable e) {
				}
				players[i] = null;
			}
		}
		current = null;
	}
}
