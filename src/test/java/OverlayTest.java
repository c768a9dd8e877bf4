import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The purchase screen at the game's gates, driven through the game's own screens and keys. Each
 * test starts from a new record store. Billing answers unpaid unless a test puts a paying
 * stand-in in Billing.service. Overlay screens, as its private field screen holds them: 0 the
 * list, 1 an offer, 2 the refusal.
 */
@RunWith(Emulator.class)
public class OverlayTest
{

    @Before
    public void newRecordStore()
    {
        GameDriver.newRecordStore();
    }

    @After
    public void unpaidBilling()
    {
        Billing.service = new Billing();
    }

    @Test
    public void menuGatesOpenTheirOffers()
    {
        GameDriver d = new GameDriver().atMenu();
        // Entry 2, versus, without an item-3 count.
        d.press(-2).press(-2).press(-5);
        assertOffer(d, 3);
        d.press(-7);
        assertEquals(0, Overlay.timer);
        assertEquals(1, d.scene());
        // The trial spent and free games bought: entry 0 leads to the computer choice, whose
        // stronger option is the gate.
        ChessCanvas.writeByte((byte)-1, 49);
        ChessCanvas.writeBytes(1, 308, 5);
        d.press(-1).press(-1).press(-5);
        d.until(54, 5).press(-2).press(-5);
        assertOffer(d, 4);
        d.press(-7);
        assertEquals(0, Overlay.timer);
        assertEquals(54, d.scene());
    }

    @Test
    public void campaignHintGateOpensItsOffer()
    {
        GameDriver d = new GameDriver().atMenu();
        // Entry 1: a talk, the group screen, the battle screen, the battle's talk, then the board.
        d.press(-2).press(-5).until(8, 5);
        skipTalk(d).until(12, 5).frames(12).press(-5).until(13, 5).frames(12).press(-5);
        skipTalk(d.until(8, 5)).until(16, 20);
        // Without the level's bit in record 116, -7 on the board is the gate.
        d.press(-7);
        assertOffer(d, 1);
    }

    @Test
    public void unpaidConfirmRefusesAndCountsNothing()
    {
        GameDriver d = new GameDriver().atMenu();
        d.press(-2).press(-2).press(-5);
        assertOffer(d, 3);
        d.press(-5);
        assertEquals(2, ((Integer)GameDriver.get(overlay(d), "screen")).intValue());
        assertEquals(0, ChessCanvas.readBytes(308, 3));
        assertEquals(0, ChessCanvas.readBytes(180, 0));
        // The refusal closes by itself, and the menu goes on where it was.
        d.frames(30);
        assertEquals(0, Overlay.timer);
        assertEquals(1, d.scene());
        assertEquals(2, ((Integer)GameDriver.get(d.game, "menuIndex")).intValue());
        d.press(-5);
        assertOffer(d, 3);
    }

    @Test
    public void paidVersusThenPaidUndo()
    {
        Billing.service = new Billing() {
            public boolean charge(int item, String price)
            {
                return true;
            }
        };
        GameDriver d = new GameDriver().atMenu();
        d.press(-2).press(-2).press(-5);
        assertOffer(d, 3);
        d.press(-5);
        assertEquals(0, Overlay.timer);
        assertEquals(1, ChessCanvas.readBytes(308, 3));
        assertEquals(1, ChessCanvas.readBytes(180, 0));
        // Entry 2 now starts a versus game. Red's cannon at (10, 10) goes to the centre, then
        // black's, where the cursor goes, (4, 5).
        d.press(-5).until(51, 5).until(16, 20);
        assertTrue(d.game.versusMode);
        d.press(-5).press(-3).press(-3).press(-3).press(-5);
        d.until(40, 20).until(16, 40);
        d.press(-5).press(-4).press(-4).press(-4).press(-5);
        d.until(40, 20).until(16, 40);
        assertEquals(2, Board2.moveCount);
        // -7 asks to undo (dialog 1), and confirm there is the gate.
        d.press(-7).until(23, 5).press(-5);
        assertOffer(d, 2);
        d.press(-5);
        assertEquals(0, Overlay.timer);
        assertEquals(1, ChessCanvas.readBytes(308, 2));
        assertEquals(2, ChessCanvas.readBytes(180, 0));
        // The undo takes both plies back: the cannons stand where they started.
        d.until(55, 5).until(16, 200);
        assertEquals(0, Board2.moveCount);
        assertEquals(14, Board2.cells[Board2.squareIndex(10, 10)]);
        assertEquals(22, Board2.cells[Board2.squareIndex(4, 5)]);
    }

    @Test
    public void menuEntry5OpensTheList()
    {
        GameDriver d = new GameDriver().atMenu();
        d.press(-1).press(-1).press(-5);
        assertTrue(Overlay.timer > 0);
        assertEquals(0, ((Integer)GameDriver.get(overlay(d), "screen")).intValue());
        assertEquals(0, Settings.cursor);
        d.press(-2).press(-2).press(-2);
        assertEquals(3, Settings.cursor);
        d.press(-5);
        assertOffer(d, 4);
        // -7 on an offer from the list goes back to the list, and -7 there closes it.
        d.press(-7);
        assertEquals(0, ((Integer)GameDriver.get(overlay(d), "screen")).intValue());
        d.press(-7);
        assertEquals(0, Overlay.timer);
        assertEquals(1, d.scene());
    }

    @Test
    public void newRecordStoreAllowsOneFreeGame()
    {
        GameDriver d = new GameDriver().atMenu();
        d.press(-5).until(54, 5);
        assertEquals(0, Overlay.timer);
        // Computer choice, then the handicap screen, whose confirm starts the game.
        d.press(-5).until(3, 5).press(-5).until(51, 5);
        assertEquals(-1, ChessCanvas.readByte(49));
        // Quit in the middle of that game and start again: entry 0 is now the offer.
        GameDriver again = new GameDriver().atMenu();
        again.press(-5);
        assertOffer(again, 5);
        assertEquals(1, again.scene());
    }

    /** -7 ends a talk once its text is out. */
    private static GameDriver skipTalk(GameDriver d)
    {
        for(int k = 0; k < 100 && d.scene() == 8; k++)
            d.press(-7);
        return d;
    }

    private static Object overlay(GameDriver d)
    {
        return GameDriver.get(d.game, "overlay");
    }

    private static void assertOffer(GameDriver d, int item)
    {
        assertTrue("overlay closed", Overlay.timer > 0);
        assertEquals(1, ((Integer)GameDriver.get(overlay(d), "screen")).intValue());
        assertEquals(item, ((Integer)GameDriver.get(overlay(d), "item")).intValue());
    }
}
