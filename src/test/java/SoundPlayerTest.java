import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The script runner on a table of its own and on the shipped campaign scripts.
 */
@RunWith(Emulator.class)
public class SoundPlayerTest
{

    private static final int SCENE_TALK = 8;
    private static final int SCENE_GROUPS = 12;

    /**
     * Script 1 of a made-up table: opponent 3, queue scene 13 then 12, talk 0, request scene 1.
     * The ops are 1 talk, 2 queue, 3 scene and 4 opponent.
     */
    @Test
    public void scriptRunsInOrderAndStopsAtTalk()
    {
        GameDriver driver = new GameDriver().started();
        ChessGame game = driver.game;
        SoundPlayer player = new SoundPlayer(game);
        player.setup(2, new short[] { 0, 0, 5 }, new byte[] { 4, 2, 2, 1, 3, 0 },
                new byte[] { 3, 13, 12, 0, 1 }, new byte[5]);
        player.run(1);
        player.update();
        assertEquals(3, game.opponentPortrait);
        assertEquals(12, game.queuedScene);
        // The talk requested its scene, and the request after it has not run yet.
        assertEquals(SCENE_TALK, nextScene(game));
        player.update();
        assertEquals(1, nextScene(game));
    }

    /**
     * Entering the campaign shows the opening talk, which ends on the group screen it queued;
     * once seen it is not shown again.
     */
    @Test
    public void openingTalkEndsOnQueuedScene()
    {
        GameDriver driver = new GameDriver().atMenu();
        driver.press(-2).press(-5).until(SCENE_TALK, 5);
        for(int k = 0; k < 20 && driver.scene() == SCENE_TALK; k++)
        {
            // A press ends a page once it is typed out; the scene changes on the frame after.
            driver.frames(60).press(-5).frames(1);
        }
        assertEquals(SCENE_GROUPS, driver.scene());
        assertEquals(1, driver.game.progress[0]);
        driver.frames(12).press(-7).until(1, 3).frames(10);
        driver.press(-2).press(-5).until(SCENE_GROUPS, 3).frames(3);
        assertEquals(SCENE_GROUPS, driver.scene());
    }

    private static int nextScene(ChessGame game)
    {
        return ((Integer)GameDriver.get(game, "nextScene")).intValue();
    }
}
