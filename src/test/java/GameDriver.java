import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Drives the game as ChessCanvas.run does, one paint a frame on an off-screen 240x320 screen, with
 * keys pressed as the device sends them. Use it from test classes run by Emulator.
 */
final class GameDriver
{
    final ChessCanvas canvas;
    final ChessGame game;
    private final Graphics graphics = Image.createImage(240, 320).getGraphics();

    /** A new canvas, as Gamelet.startApp makes it; the loading screen is its first frame. */
    GameDriver()
    {
        ChessGame.sceneTimer = 0;
        Overlay.timer = 0;
        canvas = new ChessCanvas();
        game = (ChessGame)get(canvas, "logic");
    }

    /** Loads the game and answers the sound prompt, which leaves it on the intro (scene 0). */
    GameDriver started()
    {
        until(7, 40);
        press(-6);
        return until(0, 5);
    }

    /** From the intro, any key opens the main menu; its keys work once the frame is open. */
    GameDriver atMenu()
    {
        started().press(-5);
        until(1, 5);
        return frames(10);
    }

    GameDriver frames(int count)
    {
        for(int k = 0; k < count; k++)
            canvas.paint(graphics);
        return this;
    }

    /** The key is seen by the game on the frame drawn after the press. */
    GameDriver press(int key)
    {
        canvas.keyPressed(key);
        canvas.paint(graphics);
        canvas.keyReleased(key);
        return this;
    }

    /** Draws frames until the game shows the scene, and fails if it does not within limit frames. */
    GameDriver until(int scene, int limit)
    {
        for(int k = 0; k < limit && scene() != scene; k++)
            canvas.paint(graphics);
        if(scene() != scene)
            throw new AssertionError("scene " + scene() + " where " + scene + " was awaited");
        return this;
    }

    /** On the board (scene 16): the cursor keys to the move's from square, confirm, then to its to square and confirm. */
    GameDriver play(int move)
    {
        cursorTo(Board2.moveFrom(move)).press(-5);
        return cursorTo(Board2.moveTo(move)).press(-5);
    }

    private GameDriver cursorTo(int square)
    {
        while(((Integer)get(game, "cursorCol")).intValue() < (square & 0xf))
            press(-4);
        while(((Integer)get(game, "cursorCol")).intValue() > (square & 0xf))
            press(-3);
        while(((Integer)get(game, "cursorRow")).intValue() < square >> 4)
            press(-2);
        while(((Integer)get(game, "cursorRow")).intValue() > square >> 4)
            press(-1);
        return this;
    }

    /** Deletes the game's record store, so that the next start makes a new one. */
    static void newRecordStore()
    {
        try
        {
            RecordStore.deleteRecordStore("chess4_s_f_v8");
        }
        catch(Exception noStoreYet) { }
    }

    int scene()
    {
        return ((Integer)get(game, "sceneId")).intValue();
    }

    /** Reads a private field of the game, which has no accessors for what a screen shows. */
    static Object get(Object owner, String name)
    {
        try
        {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }
        catch(Exception exception)
        {
            throw new AssertionError(exception);
        }
    }
}
