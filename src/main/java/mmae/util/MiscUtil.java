package mmae.util;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MiscUtil
{

    /** The font that the screens draw their text in. */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    public static final int parseInt(String text)
    {
        return Integer.parseInt(text.trim());
    }

    public static final int stringWidth(String text)
    {
        return font.stringWidth(text);
    }

    /** Breaks text into lines no wider than width pixels, and at every '\n'. */
    public static final String[] wrapText(String text, int width)
    {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\n')
            {
                lines.addElement(line.toString());
                line.setLength(0);
                continue;
            }
            if (line.length() > 0 && stringWidth(line.toString() + c) > width)
            {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            line.append(c);
        }
        if (line.length() > 0)
        {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Field index of text split at delimiter, numbered from 1; "" past the last field. */
    public static final String splitField(String text, int index, String delimiter)
    {
        int start = 0;
        for (int i = 1; i < index; i++)
        {
            int next = text.indexOf(delimiter, start);
            if (next < 0)
            {
                return "";
            }
            start = next + delimiter.length();
        }
        int end = text.indexOf(delimiter, start);
        return text.substring(start, end < 0 ? text.length() : end);
    }

    /** The UTF-8 text of length bytes of data from offset. */
    public static final String decodeText(byte[] data, int offset, int length)
    {
        try
        {
            return new String(data, offset, length, "UTF-8");
        }
        catch (Exception e)
        {
            return new String(data, offset, length);
        }
    }

    /** count cells of width by height from the sheet, row by row, starting at cell first. */
    public static final Image[] splitImage(Image sheet, int first, int count, int width, int height)
    {
        Image[] all = splitFrames(sheet, width, height, sheet.getWidth() / width, first + count);
        Image[] cells = new Image[count];
        System.arraycopy(all, first, cells, 0, count);
        return cells;
    }

    /** frameCount frames of width by height from a sheet with columns frames a row. */
    public static final Image[] splitFrames(Image sheet, int width, int height, int columns, int frameCount)
    {
        Image[] frames = new Image[frameCount];
        for (int i = 0; i < frameCount; i++)
        {
            frames[i] = Image.createImage(sheet, i % columns * width, i / columns * height, width, height, Sprite.TRANS_NONE);
        }
        return frames;
    }

    public static final void drawImage(Graphics g, Image image, int x, int y)
    {
        if (image != null)
        {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Text in the first colour, outlined in the second. */
    public static final void drawText(Graphics g, String text, int x, int y, int red, int green, int blue, int outlineRed, int outlineGreen, int outlineBlue)
    {
        g.setColor(outlineRed, outlineGreen, outlineBlue);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(red, green, blue);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
