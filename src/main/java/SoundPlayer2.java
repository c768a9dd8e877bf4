/*
 * Reads the sound resource "/a" plus the id fully into memory and wraps it in an MMAPI Player
 * whose content type depends on the id: below 100 is MIDI, below 200 is WAV, and anything else is
 * AMR. Callers run prepare, which also applies ChessCanvas.volume, then startLooping or playOnce,
 * and later stop. Any load failure is passed out of the constructor.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer2
{

    public SoundPlayer2(int soundId)
    {
        player = null;
        data = null;
        try
        {
            // Uses a String's Class only to reach getResourceAsStream, so the name is resolved
            // from the root of the jar.
            InputStream in = "".getClass().getResourceAsStream("/a" + soundId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            // Copies the stream in 1 KB chunks until read returns 0 or less.
            for(int read; (read = in.read(buffer)) > 0;)
                out.write(buffer, 0, read);
            data = out.toByteArray();
            in.close();
            String type;
            if(soundId < 100)
                type = "audio/midi";
            else
            if(soundId < 200)
                type = "audio/x-wav";
            else
                type = "audio/amr";
            // The player reads from the in-memory copy, so the resource stream can be closed
            // first.
            player = Manager.createPlayer(new ByteArrayInputStream(data), type);
        }
        catch(Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    public final boolean prepare() throws MediaException
    {
        // Returns false without a player. startLooping and playOnce use player without a check, so
        // they follow a true prepare.
        if(player == null)
            return false;
        player.realize();
        // Realize must come before prefetch in the MMAPI player life cycle.
        player.prefetch();
        VolumeControl volumecontrol = (VolumeControl)player.getControl("VolumeControl");
        if(volumecontrol != null)
        {
            volumecontrol.setLevel(ChessCanvas.volume);
        }
        return true;
    }

    public final void stop() throws MediaException
    {
        if(player != null)
            player.stop();
    }

    public final boolean startLooping() throws MediaException
    {
        // A loop count of 10000 keeps the track repeating.
        player.setLoopCount(10000);
        player.start();
        return true;
    }

    public final boolean playOnce() throws MediaException
    {
        player.setLoopCount(1);
        player.start();
        return true;
    }

    // Passes any failure on to the caller unchanged, checked or not
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased at run time, so the original throwable is thrown
        // as is. The RuntimeException return type lets callers write throw before the call.
        throw (T)thrown;
    }

    private Player player;
    private byte data[];
}
