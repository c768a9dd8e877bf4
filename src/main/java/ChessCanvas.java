/*
 * Drives the game screen and holds the shared services the game logic calls statically. run
 * repaints about every 70 ms until requestStop, then destroys the MIDlet. While state is 0 or
 * more, paint shows a loading image and loads resources on the first timer tick. After the timer
 * passes 20 it sets state to -100, and from then on each frame applies scene changes, resumes
 * music, latches keys and delegates drawing to ChessGame. The static helpers share one Graphics,
 * one Sprite, one current SoundPlayer2 in music, and a 91-byte save record addressed by keys of
 * the form offset << 4 | width.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class ChessCanvas extends FullCanvas
    implements Runnable
{

    public ChessCanvas()
    {
        state = 0;
        logic = new ChessGame(this);
        // 268435455 is the "no key" value: paint compares key fields with it and resets them to it
        // once a key has been consumed.
        lastKey = 268435455;
        releasedKey = 268435455;
        pressedKey = 268435455;
        frames = 0;
        stopped = false;
        random = new Random(System.currentTimeMillis());
    }

    public static void requestStop()
    {
        stopped = true;
    }

    public final synchronized void run()
    {
        try
        {
            while(!stopped)
            {
                // Each frame gets a deadline 70 ms after it starts and the thread yields until
                // then, so the frame rate stays at or below about 14 per second.
                long frameEnd = System.currentTimeMillis() + 70L;
                repaint();
                while(frameEnd > System.currentTimeMillis())
                    Thread.yield();
            }
        }
        catch(Exception exception) { }
        // Reached when the loop stops or throws, so the MIDlet is destroyed either way.
        Gamelet.instance.notifyDestroyed();
    }

    protected final void showNotify()
    {
    }

    protected final void hideNotify()
    {
        // paused makes the next game-phase paint restart the remembered track.
        paused = true;
        logic.requestScene(6);
        if(musicPlaying)
        {
            // Stop playback but remember the track so it resumes later
            SoundPlayer2 current = music;
            // stopMusic nulls music and clears musicPlaying, so both are set again right after the
            // call.
            stopMusic();
            music = current;
            musicPlaying = true;
        }
    }

    protected final void keyPressed(int keyCode)
    {
        pressedKey = keyCode;
        // frames counts the paints since the last key press.
        frames = 0;
    }

    protected final void keyReleased(int keyCode)
    {
        releasedKey = keyCode;
    }

    public final void paint(Graphics g)
    {
        graphics = g;
        // Made lazily as a 10x10 placeholder that drawSprite puts back after each use.
        if(sprite == null)
        {
            spriteImage = Image.createImage(10, 10);
            sprite = new Sprite(spriteImage);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(font);
        if(state < 0)
        {
            logic.applySceneChange();
            // Resumes only music stopped by hideNotify, where musicPlaying and paused are both
            // true.
            if(volume != 0 && music != null && musicPlaying && paused)
                playMusic(music);
            // lastKey holds the key pressed since the previous frame for this one frame only;
            // clearing pressedKey means each press is seen once.
            lastKey = pressedKey;
            pressedKey = 268435455;
            logic.paint(graphics);
            frames++;
            if(releasedKey != 268435455)
            {
                releasedKey = 268435455;
                return;
            }
        } else
        {
            try
            {
                if(loadingImage == null)
                {
                    SpriteSheet sheet = new SpriteSheet('l', 0, 0);
                    loadingImage = sheet.getImage();
                    sheet.dispose();
                }
                fillScreen(0xffffff);
                graphics.drawImage(loadingImage, 120, 160, 3);
                // Resources load on timer tick 1. Once the timer exceeds 20, scene 7 is requested
                // and state -100 switches paint to the game phase.
                if(ChessGame.sceneTimer == 1)
                {
                    logic.loadResources();
                    logic.loadData();
                }
                if(++ChessGame.sceneTimer > 20)
                {
                    logic.requestScene(7);
                    loadingImage = null;
                    state = -100;
                }
            }
            catch(Exception exception)
            {
            }
            // Keys pressed during loading are discarded.
            pressedKey = 268435455;
        }
    }

    public static void fillScreen(int color)
    {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    public static void drawPanel(Image image, int x, int y, int clipWidth, int offsetY, int clipHeight, int anchor)
    {
        // The clip is a fixed 29x15 box at x 105, and the image is drawn offsetY pixels higher, so
        // only a 15-pixel band of it at that offset shows. Anchor 20 is TOP|LEFT.
        graphics.setClip(105, y, 29, 15);
        graphics.drawImage(image, 105, y - offsetY, 20);
        graphics.setClip(0, 0, 240, 320);
    }

    public static void drawSprite(Image image, int x, int y, int transform)
    {
        // The shared sprite takes the image and transform, paints, and then gets the placeholder
        // and identity transform back for the next call.
        sprite.setImage(image, image.getWidth(), image.getHeight());
        sprite.setTransform(transform);
        sprite.setPosition(x, y);
        sprite.paint(graphics);
        sprite.setImage(spriteImage, 10, 10);
        sprite.setTransform(0);
    }

    public static void playMusic(SoundPlayer2 player)
    {
        // The volume check comes before stopMusic, so setting volume to 0 leaves the current track
        // playing.
        if(volume == 0)
            return;
        stopMusic();
        if(player == null)
            return;
        try
        {
            // The player is recorded as music only when prepare returns true; an exception leaves
            // nothing playing.
            if(player.prepare())
            {
                player.startLooping();
                music = player;
                musicPlaying = true;
                paused = false;
            }
        }
        catch(Exception exception)
        {
        }
    }

    public static void playEffect(SoundPlayer2 player)
    {
        if(volume == 0)
            return;
        // The effect is kept in music but musicPlaying stays false, so hideNotify does not resume
        // it.
        stopMusic();
        if(player == null)
            return;
        try
        {
            if(player.prepare())
            {
                player.playOnce();
                music = player;
            }
        }
        catch(Exception exception)
        {
        }
    }

    public static void stopMusic()
    {
        if(music != null)
        {
            try
            {
                music.stop();
            }
            catch(Exception exception) { }
            // music is cleared even when stop throws.
            music = null;
        }
        musicPlaying = false;
    }

    public static int randomRange(int min, int max)
    {
        int value = Math.abs(random.nextInt());
        // For min 3 and max 5, value % 3 lies in 0 to 2, so the result lies in 3 to 5.
        value %= max - min + 1;
        return value + min;
    }

    public static void saveRecord()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("chess4_s_f_v8", true);
            if(recordstore == null)
                return;
            // Overwrites record 1 with all 91 bytes.
            recordstore.setRecord(1, saveData, 0, saveData.length);
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
        }
    }

    public static void loadRecord()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("chess4_s_f_v8", true);
            if(recordstore == null)
                return;
            if(recordstore.getNumRecords() == 0)
            {
                // On first run a 91-byte zero record is added, so record 1 exists for saveRecord
                // and getRecord.
                saveData = new byte[91];
                recordstore.addRecord(saveData, 0, 91);
            } else
            {
                saveData = recordstore.getRecord(1);
            }
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
        }
    }

    // Keys encode the byte offset in the upper bits and a field width in the low 4 bits
    public static byte readByte(int key)
    {
        int offset = key >> 4;
        if(offset < 91)
            return saveData[offset];
        else
            return 0;
    }

    public static int readBytes(int key, int slot)
    {
        int value = 0;
        int width = key & 0xf;
        int offset = key >> 4;
        int start = offset + slot * width;
        if(start >= 91)
            return 0;
        int pos = start;
        for(int n = 0; pos < 91 && n < width; n++, pos++)
        {
            // Little-endian: for key (10 << 4) | 2 and slot 3, start is 16, and byte 16 is the low
            // byte and byte 17 the high byte. Bytes past 91 are not read.
            value |= (0xff & saveData[pos]) << (n << 3);
        }

        return value;
    }

    public static void writeByte(byte value, int key)
    {
        // Uses only the offset, ignoring the width bits of the key.
        int offset = key >> 4;
        if(offset < 91)
            saveData[offset] = value;
    }

    public static void writeBytes(int value, int key, int slot)
    {
        int width = key & 0xf;
        int offset = key >> 4;
        int start = offset + slot * width;
        if(start >= 91)
            return;
        for(int pos = start; pos < 91 && pos - start < width; pos++)
        {
            // Stores the low byte first and keeps at most width bytes: 0x1234 with width 2 writes
            // 0x34, then 0x12.
            saveData[pos] = (byte)(0xff & value);
            value >>= 8;
        }

    }

    private ChessGame logic;
    private int state;
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int lastKey;
    private static int releasedKey;
    public static int frames;
    public static Graphics graphics;
    private static Sprite sprite;
    private static Image spriteImage;
    private Image loadingImage;
    /**
     * Passed to VolumeControl.setLevel, which takes 0 to 100. A value of 0 blocks all playback.
     */
    static int volume = 90;
    private static Random random;
    private static byte saveData[];
    private static int pressedKey;
    private static boolean stopped;
    /**
     * The player last started by playMusic or playEffect, which stopMusic halts.
     */
    private static SoundPlayer2 music;
    private static boolean musicPlaying;
    private static boolean paused;

}
