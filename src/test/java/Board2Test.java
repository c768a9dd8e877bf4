/*
 * Checks Board2's move rules and its move record on positions laid from board strings. The first
 * rank of a string is row 3 and its first file is column 3, so the tests address squares through
 * squareIndex(col, row) with those offsets. Board2 keeps its cells, side to move and move count in
 * static fields that every test shares, so each test calls lay before it checks anything. allows
 * asks canMove about a single move code, and the last test follows one move through makeMove,
 * nextMove and takeBack.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Board2Test
{

    /** Lays the position with side 0 to move and no recorded moves. */
    static void lay(String position)
    {
        Board2.setPosition(position);
        // clear comes after setPosition, so the moves that an earlier test recorded are gone
        // before this test counts them.
        Board2.clear();
        Board2.sideToMove = 0;
    }

    static boolean allows(int fromCol, int fromRow, int toCol, int toRow)
    {
        // canMove is asked about the piece on the from square of either side: the king at (6, 3)
        // is checked while side 0 is to move.
        return Board2.canMove(Board2.moveCode(fromCol, fromRow, toCol, toRow));
    }

    @Test
    public void openingPositionGivesTheUsualMoves()
    {
        lay(Board2.positions[0]);
        assertEquals(21, Board2.cells[Board2.squareIndex(3, 3)]);
        assertEquals(9, Board2.cells[Board2.squareIndex(7, 12)]);
        assertEquals(14, Board2.cells[Board2.squareIndex(4, 10)]);
        // Every legal opening move of either side, corner chariots at the board's edge included.
        assertEquals(44, Board2.generateMoves(new int[128]));
        // Changing sideToMove alone makes generateMoves list the other side's moves, and that side
        // also has 44.
        Board2.sideToMove = 1;
        assertEquals(44, Board2.generateMoves(new int[128]));
    }

    @Test
    public void kingAndAdvisorStayInThePalace()
    {
        // The string "3K5" puts a king at (6, 12), and "4A4" puts an advisor at (7, 11) on the
        // rank above it.
        lay("3k5/9/9/9/9/9/9/9/4A4/3K5");
        assertTrue(allows(6, 12, 6, 11));
        assertFalse(allows(6, 12, 5, 12));
        assertFalse(allows(6, 12, 7, 11));
        assertTrue(allows(7, 11, 8, 10));
        assertFalse(allows(7, 11, 7, 10));
        assertFalse(allows(6, 3, 6, 2));
        assertTrue(allows(6, 3, 6, 4));
        assertFalse(allows(6, 3, 6, 6));
    }

    @Test
    public void elephantNeedsItsEyeAndStaysHome()
    {
        lay("4k4/9/9/9/9/2B6/9/9/9/4K4");
        assertTrue(allows(5, 8, 3, 10));
        assertFalse(allows(5, 8, 7, 6));
        // (4, 9) is the midpoint of (5, 8) and (3, 10), so a piece there blocks that diagonal
        // while (7, 10) stays open.
        Board2.placePiece(Board2.squareIndex(4, 9), 23);
        assertFalse(allows(5, 8, 3, 10));
        assertTrue(allows(5, 8, 7, 10));
    }

    @Test
    public void horseIsBlockedOnItsLeg()
    {
        lay("4k4/9/9/9/9/9/9/9/9/1N2K4");
        assertTrue(allows(4, 12, 5, 10));
        assertTrue(allows(4, 12, 6, 11));
        assertFalse(allows(4, 12, 4, 10));
        // (4, 11) is the first square of the path from (4, 12) to (5, 10); the path to (6, 11)
        // starts along the row and stays open.
        Board2.placePiece(Board2.squareIndex(4, 11), 15);
        assertFalse(allows(4, 12, 5, 10));
        assertTrue(allows(4, 12, 6, 11));
    }

    @Test
    public void chariotSlidesAndCannonTakesOverOneScreen()
    {
        lay("4k4/9/9/r8/9/p8/9/C8/9/R3K4");
        // In this string R stands at (3, 12), C at (3, 10), p at (3, 8) and r at (3, 6).
        assertTrue(allows(3, 12, 3, 11));
        assertFalse(allows(3, 12, 3, 9));
        assertFalse(allows(3, 12, 4, 11));
        assertTrue(allows(3, 10, 3, 9));
        assertFalse(allows(3, 10, 3, 8));
        // The cannon takes r at (3, 6) over p, its one screen, but it cannot take p itself with no
        // screen in between.
        assertTrue(allows(3, 10, 3, 6));
        assertFalse(allows(3, 10, 3, 5));
        assertTrue(allows(3, 10, 11, 10));
    }

    @Test
    public void pawnTurnsSidewaysOnlyOverTheRiver()
    {
        // P at (7, 6) is past the river and may step sideways; P at (3, 9) is not, and neither
        // pawn moves backward.
        lay("4k4/9/9/4P4/9/9/P8/9/9/4K4");
        assertTrue(allows(3, 9, 3, 8));
        assertFalse(allows(3, 9, 4, 9));
        assertFalse(allows(3, 9, 3, 10));
        assertTrue(allows(7, 6, 6, 6));
        assertTrue(allows(7, 6, 7, 5));
        assertFalse(allows(7, 6, 7, 7));
    }

    @Test
    public void noPieceTakesItsOwnSide()
    {
        lay(Board2.positions[0]);
        assertFalse(allows(3, 12, 4, 12));
        assertFalse(allows(4, 10, 4, 12));
        assertFalse(Board2.isValidMove(Board2.moveCode(3, 3, 3, 4)));
    }

    @Test
    public void movesAreRecordedAndReadBack()
    {
        lay(Board2.positions[0]);
        int move = Board2.moveCode(4, 10, 4, 3);
        // makeMove takes the piece, the from square, the value of the target cell and the to
        // square.
        Board2.makeMove(14, Board2.moveFrom(move), Board2.cells[Board2.moveTo(move)], Board2.moveTo(move));
        assertEquals(1, Board2.moveCount);
        assertEquals(1, Board2.sideToMove);
        assertEquals(14, Board2.cells[Board2.squareIndex(4, 3)]);
        // hasMove(0) loads the first recorded move into fromSquare and toSquare; with one move
        // made, index 1 finds nothing.
        assertTrue(Board2.hasMove(0));
        assertEquals(Board2.squareIndex(4, 10), Board2.fromSquare);
        assertEquals(Board2.squareIndex(4, 3), Board2.toSquare);
        assertFalse(Board2.hasMove(1));
        // The undo slides the piece from where it stands back where it came from.
        Board2.nextMove();
        assertEquals(Board2.squareIndex(4, 3), Board2.fromSquare);
        assertEquals(Board2.squareIndex(4, 10), Board2.toSquare);
        new AiEngine().referee.takeBack();
        assertEquals(0, Board2.moveCount);
        assertEquals(0, Board2.sideToMove);
        // takeBack puts back 20, the value that makeMove was given from cells for (4, 3).
        assertEquals(20, Board2.cells[Board2.squareIndex(4, 3)]);
        assertEquals(14, Board2.cells[Board2.squareIndex(4, 10)]);
    }
}
