/**
 * The game's referee: whether a move leaves its own king in check, check, the end of the game,
 * and taking moves back. It works on Board2's position.
 */
public final class Referee
{

    public Referee(AiEngine engine)
    {
        this.engine = engine;
    }

    /**
     * Whether the side to move may play the move without leaving its king attacked or facing the
     * other king. The board is left as it was.
     */
    public final boolean tryMove(int move)
    {
        int from = Board2.moveFrom(move);
        int to = Board2.moveTo(move);
        byte moved = Board2.cells[from];
        byte target = Board2.cells[to];
        Board2.cells[to] = moved;
        Board2.cells[from] = 0;
        boolean safe = !isAttacked(Board2.sideToMove);
        Board2.cells[from] = moved;
        Board2.cells[to] = target;
        return safe;
    }

    /**
     * Whether the side to move is in check.
     */
    public final boolean isInCheck()
    {
        return isAttacked(Board2.sideToMove);
    }

    /**
     * Whether the side to move has no legal move left, which ends the game.
     */
    public final boolean hasNoLegalMove()
    {
        int moves[] = new int[128];
        int count = Board2.generateMoves(moves);
        for(int k = 0; k < count; k++)
            if(tryMove(moves[k]))
                return false;

        return true;
    }

    /**
     * Takes the last recorded move back.
     */
    public final void takeBack()
    {
        if(Board2.moveCount == 0)
            return;
        Board2.moveCount--;
        int move = Board2.played[Board2.moveCount];
        Board2.cells[Board2.moveFrom(move)] = Board2.cells[Board2.moveTo(move)];
        Board2.cells[Board2.moveTo(move)] = Board2.taken[Board2.moveCount];
        Board2.sideToMove ^= 1;
    }

    /**
     * Called on each capture: no earlier position can come back, so the engine's table starts a
     * new generation.
     */
    public final void newGeneration()
    {
        engine.generation++;
    }

    /**
     * Whether a piece of the other side can take the king of side, or the two kings face each
     * other on an open column.
     */
    private boolean isAttacked(int side)
    {
        int king = -1;
        int other = -1;
        for(int square = 0; square < 256; square++)
        {
            if(Board2.cells[square] == Board2.sideBit(side) + 1)
                king = square;
            if(Board2.cells[square] == Board2.sideBit(side ^ 1) + 1)
                other = square;
        }

        if(king < 0)
            return false;
        if(other >= 0 && (other & 0xf) == (king & 0xf) && Board2.piecesBetween(king, other) == 0)
            return true;
        for(int square = 0; square < 256; square++)
            if((Board2.cells[square] & Board2.sideBit(side ^ 1)) != 0 && Board2.canMove(square | king << 8))
                return true;

        return false;
    }

    private final AiEngine engine;
}
