import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A table of texts read from one data entry: UTF-8 text, one entry a line. The level table holds
 * one start position a line; help pages, menu texts, names and dialog lines are read the same way.
 */
public final class TextTable
{

    /**
     * Reads the whole stream and closes it. '\n' ends an entry and a '\r' before it is dropped; a
     * trailing newline does not make an extra entry, so "a\nb\n" holds two entries.
     */
    public TextTable(DataInputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            byte buffer[] = new byte[256];
            int read;
            while((read = in.read(buffer)) > 0)
            {
                bytes.write(buffer, 0, read);
            }
        }
        finally
        {
            in.close();
        }
        String text = new String(bytes.toByteArray(), "UTF-8");
        Vector lines = new Vector();
        int start = 0;
        while(start < text.length())
        {
            int end = text.indexOf('\n', start);
            if(end < 0)
            {
                end = text.length();
            }
            int stop = end;
            if(stop > start && text.charAt(stop - 1) == '\r')
            {
                stop--;
            }
            lines.addElement(text.substring(start, stop));
            start = end + 1;
        }
        count = lines.size();
        entries = new String[count];
        lines.copyInto(entries);
    }

    public String get(int index)
    {
        return entries[index];
    }

    /**
     * The level table's entry for a level is its start position as Board2.setPosition takes it,
     * the FEN board string itself.
     */
    public String getPosition(int index)
    {
        return get(index);
    }

    /**
     * Wraps text to lines no wider than width pixels in ChessCanvas.font, breaking between any two
     * characters, since Chinese has no spaces. Slot 0 holds the line count and slot k the length
     * in characters of line k; text past max lines is dropped. A character wider than width still
     * gets a line of its own. "abcdef" in 2-character lines gives { 3, 2, 2, 2 }.
     */
    public static byte[] split(String text, int width, int max)
    {
        byte lengths[] = new byte[max + 1];
        int lines = 0;
        int start = 0;
        int length = text.length();
        while(start < length && lines < max)
        {
            int end = start + 1;
            while(end < length && ChessCanvas.font.substringWidth(text, start, end + 1 - start) <= width)
            {
                end++;
            }
            lines++;
            lengths[lines] = (byte)(end - start);
            start = end;
        }
        lengths[0] = (byte)lines;
        byte result[] = new byte[lines + 1];
        System.arraycopy(lengths, 0, result, 0, lines + 1);
        return result;
    }

    public int count;
    private String entries[];
}
