import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet as the README's start command does, without a window, and goes through the
 * first screens with the device's keys, as a new user would.
 */
public class StartTest
{

    @Test
    public void reachesTheMainMenuAndExits() throws Exception
    {
        Headless.main(new String[] {
            "--quiet", "--resizableDevice", "240", "320", "--appclasspath", "target/classes", "Gamelet"
        });
        MIDlet gamelet = MIDletBridge.getCurrentMIDlet();
        assertEquals("Gamelet", gamelet.getClass().getName());
        DisplayAccess display = MIDletBridge.getMIDletAccess(gamelet).getDisplayAccess();
        for(int k = 0; k < 600 && Display.getDisplay(gamelet).getCurrent() == null; k++)
            Thread.sleep(100);
        Object game = GameDriver.get(Display.getDisplay(gamelet).getCurrent(), "logic");
        await(game, "sceneId", 7);
        display.keyPressed(-6);
        await(game, "sceneId", 0);
        display.keyPressed(-5);
        await(game, "sceneId", 1);
        Thread.sleep(1000);
        // Down through the seven entries to exit (6), which ends the MIDlet.
        for(int k = 1; k <= 6; k++)
        {
            display.keyPressed(-2);
            await(game, "menuIndex", k);
        }
        display.keyPressed(-5);
        for(int k = 0; k < 50 && MIDletBridge.getCurrentMIDlet() == gamelet; k++)
            Thread.sleep(100);
        assertNotSame(gamelet, MIDletBridge.getCurrentMIDlet());
    }

    private static void await(Object game, String field, int value) throws InterruptedException
    {
        for(int k = 0; k < 600 && ((Integer)GameDriver.get(game, field)).intValue() != value; k++)
            Thread.sleep(100);
        assertEquals(value, ((Integer)GameDriver.get(game, field)).intValue());
    }
}
