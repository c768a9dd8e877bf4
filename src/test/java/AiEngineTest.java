import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AiEngineTest
{

    /** The computer's side (1) to move; the search must leave the board as it found it. */
    private static int search(String position, int depth)
    {
        Board2Test.lay(position);
        Board2.sideToMove = 1;
        AiEngine engine = new AiEngine();
        engine.board = new Board2();
        engine.search(depth);
        assertEquals(0, Board2.moveCount);
        assertEquals(1, Board2.sideToMove);
        Board2.setPosition(position);
        return engine.chosenMove;
    }

    @Test
    public void findsMateInOne()
    {
        for(int depth = 1; depth <= 2; depth++)
        {
            assertEquals(Board2.moveCode(4, 10, 4, 12), search("3k5/9/9/9/9/9/9/1r7/r8/4K4", depth));
        }
        AiEngine engine = new AiEngine();
        Board2.sideToMove = 1;
        Board2.makeMove(21, Board2.squareIndex(4, 10), 0, Board2.squareIndex(4, 12));
        assertTrue(engine.referee.isInCheck() && engine.referee.hasNoLegalMove());
    }

    @Test
    public void takesAHangingChariot()
    {
        for(int depth = 1; depth <= 2; depth++)
        {
            assertEquals(Board2.moveCode(3, 5, 3, 9), search("3k5/9/r8/9/9/9/R8/9/9/4K4", depth));
        }
    }

    @Test
    public void neverChoosesAMoveIntoCheck()
    {
        // Side 1's chariot is pinned on its king's file: a move off it would leave the king in check.
        int move = search("4k4/9/4r4/9/9/9/9/4R4/9/3K5", 2);
        Board2.sideToMove = 1;
        assertTrue(new AiEngine().referee.tryMove(move));
    }
}
