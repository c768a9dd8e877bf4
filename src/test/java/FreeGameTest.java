import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Free games (main menu entry 0) against the computer. The trial allows one such game to each new
 * record store, so each test starts with a new one.
 */
@RunWith(Emulator.class)
public class FreeGameTest
{

    /** Menu entry 0, the depth option, then the odds screen, ready for its keys. */
    private static GameDriver atOdds(int depthOption) throws Exception
    {
        GameDriver.newRecordStore();
        GameDriver driver = new GameDriver().atMenu();
        driver.press(-5).until(54, 3);
        if(depthOption == 1)
            driver.press(-2);
        return driver.press(-5).until(3, 3);
    }

    private static int at(int col, int row)
    {
        return Board2.cells[Board2.squareIndex(col, row)];
    }

    @Test
    public void oddsComeOffTheComputerWhichAnswersEveryMove() throws Exception
    {
        // One horse and two chariots taken; the player's side stays whole.
        GameDriver driver = atOdds(1).press(-4).press(-2).press(-4).press(-4).press(-5).until(16, 20);
        assertEquals(2, Board.searchDepth);
        assertEquals(0, at(4, 3));
        assertEquals(20, at(10, 3));
        assertEquals(0, at(3, 3));
        assertEquals(0, at(11, 3));
        assertEquals(22, at(4, 5));
        assertEquals(13, at(3, 12));
        assertEquals(14, at(4, 10));
        // The trial is spent by the game it allowed.
        assertEquals(-1, ChessCanvas.readByte(49));
        for(int ply = 0; ply < 3; ply++)
        {
            int moves[] = new int[128];
            int count = Board2.generateMoves(moves);
            Referee referee = new AiEngine().referee;
            int move = 0;
            for(int k = count - 1; k >= 0 && move == 0; k--)
                if(referee.tryMove(moves[k]))
                    move = moves[k];
            driver.play(move).until(10, 3).until(16, 200).frames(200).until(16, 3);
            assertEquals(2 * ply + 2, Board2.moveCount);
            // The computer's reply was legal: taken back, it is a move its side may make.
            Board2.hasMove(2 * ply + 1);
            int reply = Board2.fromSquare | Board2.toSquare << 8;
            referee.takeBack();
            assertTrue(Board2.isValidMove(reply) && referee.tryMove(reply));
            Board2.makeMove(at(reply & 0xf, reply >> 4 & 0xf), Board2.moveFrom(reply), Board2.cells[Board2.moveTo(reply)], Board2.moveTo(reply));
        }
    }

    @Test
    public void checkIsRefusedShownAndMateEndsTheGame() throws Exception
    {
        GameDriver driver = atOdds(0).press(-5).until(16, 20);
        // The advisor shields its king from the chariot: moving it away is refused with dialog 15.
        Board2.setPosition("3k5/9/9/9/9/9/4r4/9/4A4/4K4");
        driver.play(Board2.moveCode(7, 11, 6, 10)).until(23, 3);
        assertEquals(15, ((Integer)GameDriver.get(driver.game, "dialogType")).intValue());
        assertEquals(0, Board2.moveCount);
        driver.press(-7).until(16, 3);
        // A chariot to the back rank mates: check (scene 52), then the win (38), then the menu.
        Board2.setPosition("4k4/R8/1R7/9/9/9/9/9/9/3K5");
        driver.play(Board2.moveCode(4, 5, 4, 3)).until(52, 40).until(38, 80).until(1, 40);
    }

    @Test
    public void computerMateLosesTheGame() throws Exception
    {
        GameDriver driver = atOdds(0).press(-5).until(16, 20);
        // Whatever the player does, a chariot to the back rank mates.
        Board2.setPosition("3k5/9/9/P8/9/9/1r7/9/r8/4K4");
        driver.play(Board2.moveCode(3, 6, 3, 5)).until(52, 300).until(39, 80).until(1, 40);
    }

    @Test
    public void confirmOnTheLastFrameOfTheComputersMoveMakesItOnce() throws Exception
    {
        GameDriver driver = atOdds(0).press(-5).until(16, 20);
        // The king steps up, and the chariot takes the pawn with check, sliding 8 px a frame.
        Board2.setPosition("3k5/9/9/9/9/r3P4/9/9/9/4K4");
        driver.play(Board2.moveCode(7, 12, 7, 11)).until(24, 300);
        while(((Integer)GameDriver.get(driver.game, "animX")).intValue() + 8 < ((Integer)GameDriver.get(driver.game, "moveToPx")).intValue())
            driver.frames(1);
        driver.press(-5).until(52, 3);
        assertEquals(2, Board2.moveCount);
        assertEquals(21, at(7, 8));
    }
}
