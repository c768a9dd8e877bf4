/**
 * Despite its name, runs the campaign's scripts: the talks before and after battles and the
 * scenes they lead to. An instruction is an op and two arguments, one byte each from data0, data1
 * and data2 at the same index; script k runs from offsets[k] up to offsets[k + 1]. Only one script
 * runs at a time: run starts it and update carries it on each frame, up to a talk or its end.
 * <p>
 * A variable is addressed by one byte, bank << 4 | index, so bind(2, progress) makes progress[0]
 * variable 0x20 and progress[1] variable 0x21.
 */
public final class SoundPlayer
{

    /**
     * Forgets the running script, which a new table would otherwise carry on from.
     */
    public static void init()
    {
        position = 0;
        end = 0;
    }

    public SoundPlayer(ChessGame game)
    {
        this.game = game;
    }

    public void setup(int count, short offsets[], byte data0[], byte data1[], byte data2[])
    {
        this.count = count;
        this.offsets = offsets;
        ops = data0;
        args1 = data1;
        args2 = data2;
    }

    /**
     * Makes values variable bank bank: values[i] is variable bank << 4 | i.
     */
    public void bind(int bank, int values[])
    {
        banks[bank] = values;
    }

    /**
     * Starts script, dropping any script still running; numbers outside the table run nothing.
     * Its instructions run on the next update.
     */
    public void run(int script)
    {
        if(script < 0 || script >= count)
        {
            position = end = 0;
            return;
        }
        position = offsets[script];
        end = offsets[script + 1];
    }

    /**
     * Runs instructions until a talk starts or the script ends. A talk requests scene 8, so the
     * script stops there and carries on at the next update after the talk.
     */
    public void update()
    {
        while(position < end)
        {
            int op = ops[position];
            int arg1 = args1[position] & 0xff;
            int arg2 = args2[position] & 0xff;
            position++;
            switch(op)
            {
                case TALK:
                    game.startTalk(arg1);
                    return;
                case QUEUE:
                    game.queuedScene = arg1;
                    break;
                case SCENE:
                    game.requestScene(arg1);
                    break;
                case OPPONENT:
                    game.opponentPortrait = arg1;
                    break;
                case SET:
                    banks[arg1 >> 4][arg1 & 0xf] = arg2;
                    break;
                case STOP_IF_SET:
                    if(banks[arg1 >> 4][arg1 & 0xf] != 0)
                    {
                        position = end;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** TALK segment: startTalk(segment), then wait for the next update. */
    private static final int TALK = 1;
    /** QUEUE scene: the scene the next talk ends on. */
    private static final int QUEUE = 2;
    /** SCENE scene: requestScene(scene). */
    private static final int SCENE = 3;
    /** OPPONENT portrait: the opponent's portrait on the board. */
    private static final int OPPONENT = 4;
    /** SET variable value. */
    private static final int SET = 5;
    /** STOP_IF_SET variable: ends the script unless the variable is 0. */
    private static final int STOP_IF_SET = 6;
    /**
     * The next instruction of the running script and the end of that script; equal when none
     * runs.
     */
    private static int position;
    private static int end;
    private ChessGame game;
    private int count;
    private short offsets[];
    private byte ops[];
    private byte args1[];
    private byte args2[];
    private int banks[][] = new int[16][];
}
