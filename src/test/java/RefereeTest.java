/*
 * Lays board positions through Board2Test.lay and checks the referee's verdicts on them: check
 * from a rook or from kings facing on an open file, whether a move is allowed, checkmate,
 * stalemate and the opening position.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RefereeTest
{
    private final Referee referee = new AiEngine().referee;

    @Test
    public void checkIncludesFacingKings()
    {
        Board2Test.lay("4k4/9/4r4/9/9/9/9/9/9/4K4");
        assertTrue(referee.isInCheck());
        // Nothing stands between the kings on one file, which counts as check.
        Board2Test.lay("4k4/9/9/9/9/9/9/9/9/4K4");
        assertTrue(referee.isInCheck());
        Board2Test.lay("4k4/9/9/9/9/9/9/9/4A4/4K4");
        assertFalse(referee.isInCheck());
        // The advisor may not leave the file open between the kings; the king may step aside.
        assertFalse(referee.tryMove(Board2.moveCode(7, 11, 6, 10)));
        assertTrue(referee.tryMove(Board2.moveCode(7, 12, 6, 12)));
        assertFalse(referee.isInCheck());
    }

    @Test
    public void mateAndStalemateEndTheGame()
    {
        Board2Test.lay("3k5/9/9/9/9/9/9/9/r8/1r2K4");
        assertTrue(referee.isInCheck());
        assertTrue(referee.hasNoLegalMove());
        // The king is not attacked yet has no move, so this is stalemate.
        Board2Test.lay("4k4/9/9/9/9/9/9/9/r8/3K5");
        assertFalse(referee.isInCheck());
        assertTrue(referee.hasNoLegalMove());
        Board2Test.lay(Board2.positions[0]);
        assertFalse(referee.hasNoLegalMove());
    }
}
