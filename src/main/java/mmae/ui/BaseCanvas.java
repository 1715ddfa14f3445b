/*
 * A canvas whose run loop calls tick, repaints only when a tick has set fullRedraw, then sleeps
 * out the rest of frameDelay; run ends when its thread is interrupted.
 */
package mmae.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A full-screen canvas with a loop that calls tick() every frameDelay milliseconds.
 */
public abstract class BaseCanvas extends Canvas implements Runnable
{

    public int defaultDelay = 100;
    public int frameDelay = defaultDelay;
    public boolean fullRedraw;

    public abstract void tick();

    public final void setFrameDelay(int delay)
    {
        frameDelay = delay;
    }

    public final void run()
    {
        while (true)
        {
            long start = System.currentTimeMillis();
            tick();
            if (fullRedraw)
            {
                fullRedraw = false;
                repaint();
            }
            // With frameDelay 100 and a 30 ms tick it sleeps 70; a tick longer than 100 still
            // sleeps 1 ms.
            long rest = frameDelay - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(rest > 0 ? rest : 1);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }
}
