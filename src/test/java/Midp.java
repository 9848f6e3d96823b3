/*
 * Starts MicroEmulator once per class loader as a headless 240 x 320 device whose record stores
 * live in memory, then launches the GameMIDlet the way the platform would. start() builds an
 * EmulatorContext with a display that draws nowhere and J2SE input, display and fonts, and hands
 * it to the emulator's Common. It then sets a MIDlet context on the calling thread and initialises
 * the record store manager. startGame() relies on start() having run; it stops the game's own
 * frame loop and waits for it to end, so tests can draw every frame themselves.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets MicroEmulator's 240 x 320 device up headless, with record stores in memory, so that the
 * game's classes (fonts, Images, the Canvas, RecordStore) can be created and driven in tests.
 */
final class Midp {

	/**
	 * Guards start(), which is synchronized, so a second call returns at once and the emulator is
	 * set up only once.
	 */
	private static boolean ready;

	static synchronized void start() {
		if (ready) {
			return;
		}
		// Set before any AWT class is used, so the font and image code runs without a screen.
		System.setProperty("java.awt.headless", "true");
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent display = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			// Resource look-ups go through this class's loader, which is the MIDlet class loader
			// when tests use MidletRunner.
			public InputStream getResourceAsStream(String name) {
				return Midp.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		Common emulator = new Common(context);
		// "--rms memory" keeps saves out of the file system, so each run starts without saved
		// records.
		emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--resizableDevice", "240", "320"})),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		// The record store manager is initialised only after a MIDlet context is set on this
		// thread.
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		MIDletBridge.getRecordStoreManager().init(emulator);
		ready = true;
	}

	/** Starts the game as the platform does, then stops its frame loop so tests draw the frames. */
	static GameMIDlet startGame() throws InterruptedException {
		start();
		GameMIDlet midlet = new GameMIDlet();
		MIDletBridge.setCurrentMIDlet(midlet);
		midlet.startApp();
		// Clearing the flag makes the loop thread finish; join() then waits for it, so no frame is
		// drawn behind the test's back.
		midlet.running = false;
		midlet.loop.join();
		midlet.screen.serviceRepaints();
		return midlet;
	}
}
