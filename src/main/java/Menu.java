/*
 * A grid of text items laid out row by row, so item i sits at row i / columns and column i %
 * columns, with rows lines shown from row top. handleKey moves cursor by one item or one row and
 * shifts top so the cursor's row stays visible; select keys hand the key and cursor to listener.
 * In scrollText mode the cursor is ignored, and keys and update only move top between 0 and
 * lastTop. width has no default and must be set before paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import mmae.util.MiscUtil;

/**
 * A box of items, rows by columns, that shows rows at a time. A text box (scrollText) has no
 * cursor: up and down, and update, scroll its lines.
 */
public final class Menu
{

    /**
     * Pixel height of a row; both the cursor bar and the box height are built from it.
     */
    static final int LINE_HEIGHT = 17;
    String[] items;
    int x;
    int y;
    int rows;
    int columns;
    int width;
    String caption;
    /**
     * Index into items, held between 0 and items.length - 1 by handleKey; it stays 0 for an empty
     * list, which getSelected reports as -1.
     */
    int cursor;
    /**
     * First visible row, counted in rows rather than items.
     */
    int top;
    int ticks;
    boolean active = true;
    boolean showCursor = true;
    boolean showFrame = true;
    boolean showBorder = true;
    boolean scrollText;
    int textOffset;
    Callback listener;

    public Menu(String[] items, int x, int y, int rows, int columns)
    {
        this.items = items;
        this.x = x;
        this.y = y;
        this.rows = rows;
        this.columns = columns;
    }

    public final void setListener(Callback listener)
    {
        this.listener = listener;
    }

    public final void reset()
    {
        cursor = 0;
        top = 0;
    }

    public final int getSelected()
    {
        return items.length == 0 ? -1 : cursor;
    }

    private int lastTop()
    {
        // Rows needed, rounded up: 7 items in 2 columns take 4 rows, so with 3 visible rows the
        // last top is 1.
        int lines = (items.length + columns - 1) / columns;
        return lines > rows ? lines - rows : 0;
    }

    public final void handleKey(int keyCode)
    {
        if (!active)
        {
            return;
        }
        int step = 0;
        switch (keyCode)
        {
            case -1:
            case Canvas.KEY_NUM2:
                // Up and down move a whole row by stepping columns items.
                step = -columns;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                step = columns;
                break;
            case -3:
            case Canvas.KEY_NUM4:
                // In a single column, left and right leave the cursor where it is.
                step = columns > 1 ? -1 : 0;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                step = columns > 1 ? 1 : 0;
                break;
            case -5:
            case -6:
            case Canvas.KEY_NUM5:
                // Select keys report and return before any cursor move; an empty list reports
                // nothing.
                if (listener != null && items.length > 0)
                {
                    listener.onMenuEvent(this, keyCode, cursor);
                }
                return;
            default:
                return;
        }
        if (scrollText)
        {
            // step / columns is -1 or 1 for up and down and 0 for left and right.
            top = Math.max(0, Math.min(lastTop(), top + step / columns));
            return;
        }
        // With 7 items in 2 columns, down from index 6 gives 8, which is clamped back to 6.
        cursor = Math.max(0, Math.min(items.length - 1, cursor + step));
        if (cursor / columns < top)
        {
            top = cursor / columns;
        }
        else if (cursor / columns >= top + rows)
        {
            // With 3 rows, top 0 and the cursor moving to row 3, top becomes 3 - 3 + 1 = 1.
            top = cursor / columns - rows + 1;
        }
    }

    /** A text box scrolls one line every 8 ticks, and starts again from the top after its end. */
    public final void update()
    {
        if (scrollText && ++ticks % 8 == 0)
        {
            top = top < lastTop() ? top + 1 : 0;
        }
    }

    public final void paint(Graphics g)
    {
        int boxWidth = width * columns + 16;
        int boxHeight = rows * LINE_HEIGHT + 4;
        if (showFrame)
        {
            g.setColor(40, 40, 110);
            g.fillRect(x, y, boxWidth, boxHeight);
        }
        if (showBorder)
        {
            g.setColor(255, 255, 255);
            g.drawRect(x, y, boxWidth, boxHeight);
        }
        for (int row = 0; row < rows; row++)
        {
            for (int column = 0; column < columns; column++)
            {
                // The break only leaves the column loop; later rows also fall past the end and
                // draw nothing.
                int index = (top + row) * columns + column;
                if (index >= items.length)
                {
                    break;
                }
                int cellX = x + column * width;
                int cellY = y + 2 + row * LINE_HEIGHT;
                if (showCursor && active && index == cursor)
                {
                    g.setColor(200, 120, 0);
                    g.fillRect(cellX + 2, cellY, width - 3, LINE_HEIGHT);
                }
                MiscUtil.drawText(g, items[index], cellX + 12 + textOffset, cellY, 255, 255, 255, 0, 0, 0);
            }
        }
        if (caption != null)
        {
            MiscUtil.drawText(g, caption, x + 4, y + boxHeight + 2, 255, 255, 0, 0, 0, 0);
        }
    }
}
