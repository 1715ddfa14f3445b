package mmae.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The game's data archive. Layout: an entry count (int), then per entry its name (UTF), offset and
 * length (ints), then the entries' bytes. Offsets count from the start of the file, whose bytes
 * are all kept in data.
 */
public final class PakArchive
{

    public static byte[] data;
    public static int[] offsets;
    public static int[] lengths;
    public static String[] names;

    public PakArchive(String path, int bufferSize)
    {
        try
        {
            InputStream in = getClass().getResourceAsStream(path);
            byte[] all = new byte[bufferSize];
            int size = 0;
            for (int read; (read = in.read(all, size, all.length - size)) > 0;)
            {
                size += read;
                if (size == all.length)
                {
                    byte[] grown = new byte[all.length + bufferSize];
                    System.arraycopy(all, 0, grown, 0, size);
                    all = grown;
                }
            }
            in.close();
            data = new byte[size];
            System.arraycopy(all, 0, data, 0, size);
            DataInputStream header = new DataInputStream(new ByteArrayInputStream(data));
            int count = header.readInt();
            names = new String[count];
            offsets = new int[count];
            lengths = new int[count];
            for (int i = 0; i < count; i++)
            {
                names[i] = header.readUTF();
                offsets[i] = header.readInt();
                lengths[i] = header.readInt();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /** The entry's index, or -1 when the archive has no entry of that name. */
    public final int findIndex(String name)
    {
        for (int i = 0; i < names.length; i++)
        {
            if (names[i].equals(name))
            {
                return i;
            }
        }
        System.out.println("PakArchive: no entry " + name);
        return -1;
    }

    public final Image loadImage(String name)
    {
        int entry = findIndex(name);
        return entry < 0 ? null : Image.createImage(data, offsets[entry], lengths[entry]);
    }
}
