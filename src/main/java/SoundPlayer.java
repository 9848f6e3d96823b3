/*
 * Loads each MIDI resource named in midiFiles from /sound/ into a prefetched, looping Player when
 * an instance is constructed. Static calls then play one track at a time, stop tracks or close
 * them, all sharing the static players array. An instance must be built first; until then
 * playTrack and stopTrack reach null entries, and their exceptions are swallowed.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

	// --- music ---
	static String[] midiFiles = new String[]{"menu.mid","bg1.mid"};
	static String[] midiTypes = new String[]{"audio/midi","audio/midi"};
	
	/**
	 * Indexed in step with midiFiles and midiTypes, so track 0 is menu.mid.
	 */
	private static Player[] players = new Player[midiFiles.length];
	static boolean musicOn = true;
	static boolean soundOn = true;
	static int currentTrack = -1;
	
	
	/** Creates a new instance of SoundPlayer */
	public SoundPlayer() {		 
		for (int id = 0; id < players.length; id++) {
			final String midiFilesString = "/sound/" + midiFiles[id];		
			final InputStream is = getClass().getResourceAsStream(midiFilesString);		
			try {
				players[id] = Manager.createPlayer(is, midiTypes[id]);				
				players[id].realize();
				players[id].prefetch();	
				// A loop count of -1 repeats the track until stop is called.
				players[id].setLoopCount(-1);
				

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	static VolumeControl vc;
	static int vol = 100;
	public static void playTrack(int i) {
		if (musicOn) {
			// Stopping every player first keeps only one track playing.
			stopAll();
			try {
				// Set before start, so it records i even if start throws.
				currentTrack = i;
				players[i].start();
			} catch (Exception e) {
				
			}
		}
	}

	public static final void stopTrack(int i) {
		try {
			players[i].stop();
		} catch (Exception e) {
		}
	}

	public static final void stopAll() {
		for (int i = 0; i < players.length; i++) {
			stopTrack(i);
		}
	}

	public static final void closeAll() {
		for (int i = 0; i < players.length; i++) {
			// A failed load leaves its slot null, hence the check.
			if (players[i] != null) players[i].close();
		}
	}

}
