/*
 * Replays each level's recorded line from its start position. SpriteSheet entry 1 is the level
 * table, and entry level + 60 is that level's line: an int count followed by that many move codes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class LevelsTest
{

    /** Each level's recorded line, from its start position, is legal and mates side 1. */
    @Test
    public void everyRecordedLineIsLegalAndWins() throws Exception
    {
        SpriteSheet loader = new SpriteSheet('r', 0, 0);
        TextTable levels = new TextTable(loader.open(1));
        assertEquals(28, levels.count);
        Referee referee = new AiEngine().referee;
        for(int level = 0; level < 28; level++)
        {
            Board2Test.lay(levels.getPosition(level));
            assertTrue(!referee.isInCheck() && !referee.hasNoLegalMove());
            DataInputStream line = loader.open(level + 60);
            for(int count = line.readInt(); count > 0; count--)
            {
                int move = line.readInt();
                assertTrue("level " + level, Board2.isValidMove(move) && referee.tryMove(move));
                // The move is made only after the referee accepts it, so the next check sees the
                // position it leads to.
                Board2.makeMove(Board2.cells[Board2.moveFrom(move)], Board2.moveFrom(move), Board2.cells[Board2.moveTo(move)], Board2.moveTo(move));
            }
            // The line's stream is closed before the next level opens another.
            loader.release();
            // Side 1 to move means each line ends on a move by side 0.
            assertEquals(1, Board2.sideToMove);
            assertTrue("level " + level, referee.isInCheck() && referee.hasNoLegalMove());
        }
    }
}
