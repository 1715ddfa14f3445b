import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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

    /** A headless screen never paints; this one does, as a phone's screen would. */
    static Graphics screen;

    static void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            if (GameScreen.screenState == 2)
            {
                screen = screen != null ? screen : Image.createImage(176, 220).getGraphics();
                display().paint(screen);
            }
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

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(iApp.instance).getDisplayAccess();
    }

    /** Passes the activation gate, the stand-in set to take the paid message for this once. */
    static void activate()
    {
        org.microemu.cldc.sms.Connection.accept(true);
        press(-5, 42);
        org.microemu.cldc.sms.Connection.accept(false);
    }

    /** Presses and releases each key through the emulator's event queue, a frame apart. */
    static void press(int... keys)
    {
        DisplayAccess display = display();
        for (int key : keys)
        {
            display.keyPressed(key);
            pause(150);
            display.keyReleased(key);
            pause(150);
        }
    }

    static GameCanvas game()
    {
        return GameScreen.gameCanvas;
    }

    /** Ends a running game the way the game's own ending does, and waits for the main menu. */
    static void toMenu()
    {
        if (GameScreen.screenState == 2)
        {
            iApp.endGame();
        }
        start();
    }

    /** From wherever the phone is: the main menu, the gate passed by the stand-in, a new game. */
    static void newGame()
    {
        toMenu();
        if (!ActivationManager.isActivated())
        {
            activate();
        }
        press(-5);
        waitFor(() -> GameScreen.screenState == 2 && game().state == 104);
        waitIdle();
    }

    /** Until the game is on its map with no script running. */
    static void waitIdle()
    {
        waitFor(() -> game().state == 101 && GameCanvas.scriptMode == 5);
    }

    /** Plays the running script to its end, pressing OK at each say box. */
    static void readAll()
    {
        readUntil(101);
    }

    /** Plays the running script, pressing OK at each say box, until it stops in the given state. */
    static void readUntil(int state)
    {
        long end = System.currentTimeMillis() + 20000;
        while (game().state != state || GameCanvas.scriptMode != 5)
        {
            Assert.assertTrue("the script did not end", System.currentTimeMillis() < end);
            if (game().state == 102)
            {
                press(-5);
            }
            pause(50);
        }
    }

    /** Walks up to the NPC below the given place and talks to it. */
    static void talkFrom(int x, int y)
    {
        walk(GameCanvas.role.x, y);
        walk(x, y);
        tap(-2);
        press(-5);
    }

    static void tap(int key)
    {
        display().keyPressed(key);
        display().keyReleased(key);
        pause(40);
    }

    /** Walks the role along one axis to the given map position, one step a press. */
    static void walk(int x, int y)
    {
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.role.x != x || GameCanvas.role.y != y)
        {
            Assert.assertTrue("could not walk to " + x + "," + y, System.currentTimeMillis() < end);
            Actor role = GameCanvas.role;
            tap(role.x < x ? -4 : role.x > x ? -3 : role.y < y ? -2 : -1);
        }
    }
}
