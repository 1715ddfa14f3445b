import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Joins the loose files of a folder into data.pak: an entry count, then per entry its name
 * ("/" and the file name), offset and length, then the files' bytes. Offsets count from the
 * start of the pak. Usage: java PakBuilder.java <folder> <data.pak>
 */
public class PakBuilder
{
    public static void main(String[] args) throws Exception
    {
        File[] files = new File(args[0]).listFiles(File::isFile);
        Arrays.sort(files);
        int header = 4;
        for (File file : files)
        {
            header += 2 + ("/" + file.getName()).getBytes("UTF-8").length + 8;
        }
        new File(args[1]).getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1])))
        {
            out.writeInt(files.length);
            int offset = header;
            for (File file : files)
            {
                out.writeUTF("/" + file.getName());
                out.writeInt(offset);
                out.writeInt((int) file.length());
                offset += (int) file.length();
            }
            for (File file : files)
            {
                out.write(Files.readAllBytes(file.toPath()));
            }
        }
    }
}
