/*
 * The MIDlet entry point: startApp creates the GameScreen only on its first call, records the
 * screen's size in the static fields and starts the screen's loop on a new thread, while later
 * calls only show the existing screen again. The statics let other classes reach the display,
 * screen and shared Random.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts. It creates the GameScreen once, shows it and sets its loop
 * going.
 */
public final class iApp extends MIDlet
{

    static iApp instance;
    static Display display;
    static GameScreen screen;
    static int screenWidth;
    static int screenHeight;
    static Random random = new Random();

    protected final void startApp()
    {
        instance = this;
        display = Display.getDisplay(this);
        if (screen == null)
        {
            screen = new GameScreen();
            screenWidth = screen.getWidth();
            screenHeight = screen.getHeight();
            new Thread(screen).start();
        }
        display.setCurrent(screen);
    }

    protected final void pauseApp()
    {
    }

    protected final void destroyApp(boolean unconditional)
    {
        GameScreen.stopMusic();
    }

    public static final void exit()
    {
        // destroyApp stops the music before the host is told the MIDlet is done.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public static final void endGame()
    {
        GameCanvas.releaseResources();
    }
}
