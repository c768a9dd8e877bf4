public final class History
{

    public History(ChessGame chessgame)
    {
        size = 0;
        index = 0;
        ready = true;
        game = chessgame;
    }

    /**
     * Requires values to be loaded and index to be below size.
     */
    public final int current()
    {
        return values[index];
    }

    /**
     * Does nothing in free or versus games; at index 0 it only sets ready.
     */
    public final void undo()
    {
        if(game.freeGame)
            return;
        if(game.versusMode)
            return;
        if(index == 0)
            ready = true;
        else
            index--;
    }

    ChessGame game;
    public int values[];
    public int size;
    public int index;
    public boolean ready;
}
