import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    public Image image;
    public SpriteSheet(char letter, int count, int perFile) { }
    public void load() throws IOException { }
    public Image select(int index) { return image; }
    public Image getImage() throws IOException { return null; }
    public void dispose() { }
    public DataInputStream open() throws IOException { return null; }
    public DataInputStream open(int entry) throws IOException { return null; }
    public void release() { }
}
