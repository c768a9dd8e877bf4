import java.io.IOException;
import javax.microedition.lcdui.Graphics;

public final class Overlay
{
    public static int timer;
    public Overlay(ChessGame game) { }
    public void load(SpriteSheet loader) throws IOException { }
    public void paint(Graphics g) { }
    public void show(int item, boolean a, boolean b) { }
    public static void open(int code) { }
}
