/*
 * Wraps an AiEngine and the Board2 it creates, and sets up that board for the different ways a
 * game starts. The constructor builds the engine and board, then calls reset, which loads the
 * opening position and then runs placePieces. placePieces acts only in free games. loadLevel
 * starts the game, loads the level's position, and fills the game's replayQueue History from a
 * data stream. applyHandicap reads the same ChessGame.handicap bit fields as placePieces.
 */
import java.io.DataInputStream;

public final class Board
{

    public Board(ChessGame chessgame)
    {
        // counts starts as a one-element array holding zero.
        counts = new int[] {
            0
        };
        game = chessgame;
        engine = new AiEngine();
        // The board must exist before reset, because reset and placePieces both work through
        // engine.board.
        engine.board = new Board2();
        reset();
    }

    public final void reset()
    {
        engine.board.setPosition(Board2.positions[0]);
        placePieces();
    }

    public final void loadLevel(int level)
    {
        game.startGame();
        // game.startGame runs before the level's position is loaded from levelPositions.
        engine.board.setPosition(game.levelPositions.getPosition(level));
        try
        {
            History history = game.replayQueue;
            // values is cleared and size zeroed before reading, so a failed readInt leaves the
            // history empty rather than holding the old values. A stream of 3, 10, 20, 30 gives
            // size 3 and values {10, 20, 30}.
            history.ready = true;
            // Streams are numbered from 60, so level 5 reads stream 65.
            DataInputStream datainputstream = game.dataLoader.open(level + 60);
            try
            {
                history.values = null;
                history.size = 0;
                history.size = datainputstream.readInt();
                history.values = new int[history.size];
                for(int index = 0; index < history.size; index++)
                {
                    history.values[index] = datainputstream.readInt();
                }

                datainputstream.close();
                // Reached only when every read and the close succeed.
                game.dataLoader.release();
            }
            catch(Exception exception) { }
        }
        catch(Exception exception1) { }
    }

    /**
     * Runs only for free games. handicap holds three 2-bit counts: bits 0-1 for piece 12, bits
     * 2-3 for 13 and bits 4-5 for 14. A count of 1 places one piece, 2 places two, and 0 or 3
     * places none. For example, 0x19 places one 12, two 13 and one 14.
     */
    public final void placePieces()
    {
        if(!game.freeGame)
        {
            return;
        }
        if((ChessGame.handicap & 3) == 1)
            engine.board.placePiece(Board2.squareIndex(4, 12), 12);
        if((ChessGame.handicap & 3) == 2)
        {
            engine.board.placePiece(Board2.squareIndex(4, 12), 12);
            engine.board.placePiece(Board2.squareIndex(10, 12), 12);
        }
        if((ChessGame.handicap >> 2 & 3) == 1)
            engine.board.placePiece(Board2.squareIndex(3, 12), 13);
        if((ChessGame.handicap >> 2 & 3) == 2)
        {
            engine.board.placePiece(Board2.squareIndex(3, 12), 13);
            engine.board.placePiece(Board2.squareIndex(11, 12), 13);
        }
        if((ChessGame.handicap >> 4 & 3) == 1)
            engine.board.placePiece(Board2.squareIndex(4, 10), 14);
        if((ChessGame.handicap >> 4 & 3) == 2)
        {
            engine.board.placePiece(Board2.squareIndex(4, 10), 14);
            engine.board.placePiece(Board2.squareIndex(10, 10), 14);
        }
    }

    /**
     * The odds picked on the handicap screen come off the computer's side (side 1). handicap's
     * counts are read as in placePieces: 1 takes the first piece of a kind from its opening
     * square, 2 takes both, and 0 or 3 take none.
     */
    public final void applyHandicap()
    {
        // For handicap 0x19: bits 0-1 give 1, which clears (4,3); bits 2-3 give 2, which clears
        // (3,3) and (11,3); bits 4-5 give 1, which clears (4,5).
        removePieces(ChessGame.handicap & 3, 4, 10, 3);
        removePieces(ChessGame.handicap >> 2 & 3, 3, 11, 3);
        removePieces(ChessGame.handicap >> 4 & 3, 4, 10, 5);
    }

    private void removePieces(int count, int firstCol, int secondCol, int row)
    {
        // Writes piece code 0 to the first square when count is 1 or 2, and also to the second
        // square when count is 2.
        if(count == 1 || count == 2)
            engine.board.placePiece(Board2.squareIndex(firstCol, row), 0);
        if(count == 2)
            engine.board.placePiece(Board2.squareIndex(secondCol, row), 0);
    }

    private ChessGame game;
    /**
     * Shared by every Board and set to 1 at class load.
     */
    public static int searchDepth = 1;
    public int counts[];
    AiEngine engine;
    private static final byte owner[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 
        -1
    };
    private static final byte pieceAt[] = {
        0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 6, 6, 6, 
        0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 6, 6, 6, 
        -1
    };
    private static final byte pieceSlot[] = {
        0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 6, 6, 6, 
        7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 13, 13, 13, 
        -1
    };
    private static final byte pieceCount[] = {
        0, 16
    };
    private static final byte lastPiece[] = {
        15, 31
    };
}
