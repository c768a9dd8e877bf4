import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the ChessCanvas and starts its frame loop, which ends the MIDlet when it stops.
 */
public final class Gamelet extends MIDlet
{

    public Gamelet()
    {
        instance = this;
    }

    protected final void startApp()
    {
        ChessCanvas canvas = new ChessCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected final void pauseApp()
    {
    }

    protected final void destroyApp(boolean unconditional)
    {
    }

    static Gamelet instance;
}
