import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.Injected;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs a test class inside MicroEmulator as the start command runs the game: a headless 240x320
 * device with a record store in memory, and the test class loaded with the game by MicroEmulator's
 * MIDlet class loader, so the game's resources load as they do in the emulator. JUnit itself stays
 * with the parent loader, so the runner sees the test's annotations.
 */
public final class Emulator extends BlockJUnit4ClassRunner
{

    public Emulator(Class testClass) throws Exception
    {
        super(load(testClass));
    }

    private static Class load(Class testClass) throws Exception
    {
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common)field.get(new Headless());
        emulator.initParams(new ArrayList(Arrays.asList(new String[] {
            "--quiet", "--rms", "memory", "--resizableDevice", "240", "320"
        })), new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        config.addAppClassPath("target/classes");
        config.addAppClassPath("target/test-classes");
        config.setDelegationType("delegating");
        MIDletClassLoader loader = new MIDletClassLoader(Emulator.class.getClassLoader()) {
            public boolean classLoadByParent(String className)
            {
                return className.startsWith("org.junit.") || className.startsWith("org.hamcrest.") || super.classLoadByParent(className);
            }
        };
        loader.configure(config, false);
        loader.disableClassPreporcessing(Injected.class);
        MIDletResourceLoader.classLoader = loader;
        return loader.loadClass(testClass.getName());
    }
}
