import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Loads a pack of images, or hands out data entries, from the resources "/" + letter + number.
 * An image pack resource holds, for each of its images, a 4-byte big-endian length followed by
 * that many bytes of PNG. Data entries are whole resources read through a DataInputStream.
 */
public final class SpriteSheet
{

    /**
     * letter names the resources: 'b' reads "/b0", "/b1" and so on. count is how many images the
     * pack holds, and perFile how many of them each resource holds, so resource k holds images
     * k * perFile onwards and ('f', 60, 16) reads "/f0".."/f3". The loading image ('l') and the
     * data loader ('r') pass 0 for both.
     */
    public SpriteSheet(char letter, int count, int perFile)
    {
        this.letter = letter;
        this.count = count;
        this.perFile = perFile;
        next = 0;
    }

    /**
     * Reads all count images; a count of 0 reads nothing. A missing or short resource throws.
     */
    public void load() throws IOException
    {
        Image loaded[] = new Image[count];
        for(int file = 0; file * perFile < count; file++)
        {
            DataInputStream in = openResource(file);
            try
            {
                int first = file * perFile;
                for(int index = first; index < count && index < first + perFile; index++)
                {
                    loaded[index] = readImage(in);
                }
            }
            finally
            {
                in.close();
            }
        }
        images = loaded;
    }

    /**
     * Returns image index of the loaded pack and leaves it in image, where callers that ignore
     * the result draw it from.
     */
    public Image select(int index)
    {
        image = images[index];
        return image;
    }

    /**
     * Reads the first image of resource 0 on its own, without loading the pack: the loading
     * image, shown while the other packs load.
     */
    public Image getImage() throws IOException
    {
        DataInputStream in = openResource(0);
        try
        {
            image = readImage(in);
        }
        finally
        {
            in.close();
        }
        return image;
    }

    /**
     * Drops every image held, loaded or selected.
     */
    public void dispose()
    {
        image = null;
        images = null;
    }

    /**
     * Opens the next data entry: the first call gives entry 0, the next entry 1 and so on.
     * open(int) does not move this count.
     */
    public DataInputStream open() throws IOException
    {
        return open(next++);
    }

    /**
     * Opens data entry number entry, the resource "/" + letter + entry, and remembers the stream
     * for release.
     */
    public DataInputStream open(int entry) throws IOException
    {
        stream = openResource(entry);
        return stream;
    }

    /**
     * Closes the stream last handed out by open. Closing errors are ignored.
     */
    public void release()
    {
        if(stream != null)
        {
            try
            {
                stream.close();
            }
            catch(IOException exception) { }
            stream = null;
        }
    }

    private DataInputStream openResource(int number) throws IOException
    {
        String name = "/" + letter + number;
        InputStream in = getClass().getResourceAsStream(name);
        if(in == null)
        {
            throw new IOException("missing resource " + name);
        }
        return new DataInputStream(in);
    }

    private static Image readImage(DataInputStream in) throws IOException
    {
        int length = in.readInt();
        byte data[] = new byte[length];
        in.readFully(data);
        return Image.createImage(data, 0, length);
    }

    public Image image;
    private char letter;
    private int count;
    private int perFile;
    private Image images[];
    private int next;
    private DataInputStream stream;
}
