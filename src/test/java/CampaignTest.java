import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class CampaignTest
{

    @Before
    public void newRecordStore()
    {
        GameDriver.newRecordStore();
    }

    /** Confirms through a talk (scene 8) until it ends on the scene it queued. */
    private static GameDriver talkThrough(GameDriver driver, int queued)
    {
        driver.until(8, 40);
        for(int k = 0; k < 20 && driver.scene() == 8; k++)
            driver.frames(60).press(-5).frames(1);
        return driver.until(queued, 3);
    }

    private static int[] recordedLine(int level) throws Exception
    {
        DataInputStream in = new SpriteSheet('r', 0, 0).open(level + 60);
        int line[] = new int[in.readInt()];
        for(int k = 0; k < line.length; k++)
            line[k] = in.readInt();
        return line;
    }

    @Test
    public void firstBattleIsWonOnItsRecordedLineAndRemembered() throws Exception
    {
        GameDriver driver = new GameDriver().atMenu();
        talkThrough(driver.press(-2).press(-5), 12).frames(12);
        // Group 0, battle 0: its opponent talks, then the battle starts on the level's position.
        driver.press(-5).until(13, 3).frames(12).press(-5);
        talkThrough(driver, 51).until(16, 20);
        assertEquals(1, driver.game.opponentPortrait);
        byte shown[] = (byte[])Board2.cells.clone();
        Board2.setPosition(new TextTable(new SpriteSheet('r', 0, 0).open(1)).getPosition(0));
        assertArrayEquals(shown, Board2.cells);
        driver.play(recordedLine(0)[0]).until(52, 40).until(38, 80);
        // The victory talk, then back on the group screen with battle 1 open and saved.
        talkThrough(driver, 12);
        assertEquals(1, driver.game.progress[1]);
        assertEquals(1, ChessCanvas.readByte(33));

        GameDriver restarted = new GameDriver().atMenu();
        restarted.press(-2).press(-5).until(12, 3);
        assertEquals(1, restarted.game.progress[1]);
        // Battle 1 (level 1) is open; off its recorded line the computer searches its reply.
        restarted.frames(12).press(-5).until(13, 3).frames(12).press(-2).press(-5);
        talkThrough(restarted, 51).until(16, 20);
        int line[] = recordedLine(1);
        int other[] = new int[128];
        int count = Board2.generateMoves(other);
        int move = 0;
        for(int k = 0; k < count && move == 0; k++)
            if(other[k] != line[0] && new AiEngine().referee.tryMove(other[k]))
                move = other[k];
        restarted.play(move).frames(120);
        assertFalse(restarted.game.replayQueue.ready);
        assertEquals(2, Board2.moveCount);
    }

    @Test
    public void computerAtTheEndOfAFollowedLineLosesTheBattle()
    {
        GameDriver driver = new GameDriver().atMenu();
        talkThrough(driver.press(-2).press(-5), 12).frames(12);
        driver.press(-5).until(13, 3).frames(12).press(-5);
        talkThrough(driver, 51).until(16, 20);
        // A line that ends on the computer's turn, followed with a quiet step of the king.
        int step = Board2.moveCode(7, 12, 7, 11);
        driver.game.replayQueue.values = new int[] {step};
        driver.game.replayQueue.size = 1;
        driver.play(step).until(38, 80);
        assertEquals(1, Board2.moveCount);
    }
}
