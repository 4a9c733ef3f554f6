package unnamed;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;

/**
 * Starts the game in MicroEmulator's headless host (240x320, game classes on --appclasspath, game
 * files in xfile/<test class> of the build folder) and runs each test method in an instance of the test class
 * loaded by the MIDlet class loader, so tests reach the game's own classes and state. One game per
 * JVM: the build forks a JVM for each test class, and its methods run in name order.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
    private static ClassLoader midletLoader;

    public EmulatorRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    static synchronized ClassLoader start(String name) throws Exception {
        if (midletLoader == null) {
            String classes = System.getProperty("game.classes", "target/classes");
            File dir = new File(classes, "../xfile/" + name);
            File[] old = dir.listFiles();
            for (int i = 0; old != null && i < old.length; i++) {
                old[i].delete();
            }
            dir.mkdirs();
            System.setProperty("xfile.dir", dir.getPath());
            org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320",
                    "--appclasspath", classes, "rpg.RPGHero2"});
            for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
                Thread.sleep(50);
            }
            midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
        return midletLoader;
    }

    protected Object createTest() throws Exception {
        return start(getTestClass().getJavaClass().getSimpleName())
                .loadClass(getTestClass().getName()).newInstance();
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    test.getClass().getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }
}
