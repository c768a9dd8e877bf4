/**
 * Yields moves one at a time for the search at the board's current ply: first the hash move, then
 * the two killer moves if valid, then every generated move sorted by history score, skipping those
 * already returned. Returns 0 when nothing is left.
 */
public final class MoveGenerator
{

    public MoveGenerator(AiEngine engine, int hash)
    {
        this.engine = engine;
        hashMove = hash;
        // Killers are read in the constructor, so the generator must be made at the ply it serves.
        first = engine.killers[engine.board.ply][0];
        second = engine.killers[engine.board.ply][1];
    }

    public final int next()
    {
        if(stage == 0)
        {
            stage = 1;
            // A hash value of 0 or less means there is no hash move.
            if(hashMove > 0)
                return hashMove;
        }
        if(stage == 1)
        {
            stage = 2;
            if(first != hashMove && first > 0 && Board2.isValidMove(first))
                return first;
        }
        if(stage == 2)
        {
            stage = 3;
            if(second != hashMove && second > 0 && Board2.isValidMove(second))
                return second;
        }
        if(stage == 3)
        {
            stage = 4;
            moves = new int[128];
            scores = new int[128];
            count = engine.board.generateMoves(moves);
            for(int i = 0; i < count; i++)
            {
                scores[i] = engine.historyScores[Board2.historyIndex(moves[i])];
            }

            AiEngine.sortMoves(moves, scores, 0, count);
            index = 0;
        }
        for(; index < count; index++)
        {
            int move = moves[index];
            if(move != hashMove && move != first && move != second)
            {
                // index moves past this move before returning, so the next call resumes after it.
                index++;
                return move;
            }
        }

        return 0;
    }

    private int moves[];
    private int scores[];
    private int count;
    private int index;
    private int stage;
    private int hashMove;
    private int first;
    private int second;
    private final AiEngine engine;
}
