import java.io.File;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class as MicroEmulator runs a MIDlet: the game's classes and the test come through
 * the emulator's MIDlet class loader, so that their resource look-ups reach the game's files.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {

	private static MIDletClassLoader loader;

	public MidletRunner(Class test) throws Exception {
		super(loader().loadClass(test.getName()));
	}

	private static synchronized MIDletClassLoader loader() throws Exception {
		if (loader == null) {
			loader = new MIDletClassLoader(MidletRunner.class.getClassLoader()) {
				protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
					// The game and its tests lie in the default package; JUnit and the emulator
					// come from the test class path.
					return name.indexOf('.') < 0 ? super.loadClass(name, resolve) : getParent().loadClass(name);
				}
			};
			MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
			config.setDelegationType("delegating");
			loader.configure(config, true);
			loader.addURL(new File("target/classes").toURI().toURL());
			loader.addURL(new File("target/test-classes").toURI().toURL());
			MIDletResourceLoader.classLoader = loader;
		}
		return loader;
	}
}
