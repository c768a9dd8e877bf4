/**
 * Plain holder for a move's flags, piece, owner and squares.
 */
public final class Move
{

    public Move()
    {
    }

    public short flags;
    public byte piece;
    public byte owner;
    public int from;
    public int to;
}
