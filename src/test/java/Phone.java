import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator inside the test's JVM and plays it the way a player does. */
final class Phone
{

    static void start()
    {
        if (iApp.screen == null)
        {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "iApp"});
        }
        waitFor(() -> GameScreen.screenState == 1 && !iApp.screen.introActive);
    }

    static void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static void pause(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases each key through the emulator's event queue, a frame apart. */
    static void press(int... keys)
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess(iApp.instance).getDisplayAccess();
        for (int key : keys)
        {
            display.keyPressed(key);
            pause(150);
            display.keyReleased(key);
            pause(150);
        }
    }
}
