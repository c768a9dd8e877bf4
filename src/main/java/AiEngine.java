import java.util.Random;

/**
 * The computer's player: an alpha-beta search over legal moves, handed out by MoveGenerator, with
 * a transposition table that gives the hash move, and killer and history scores for the order.
 */
public final class AiEngine
{

    public AiEngine()
    {
        referee = new Referee(this);
    }

    /**
     * Sets chosenMove to the best move of the side to move found depth plies deep, and leaves the
     * board as it found it.
     */
    public final void search(int depth)
    {
        chosenMove = 0;
        Board2.ply = 0;
        alphaBeta(-INFINITY, INFINITY, depth);
    }

    private int alphaBeta(int alpha, int beta, int depth)
    {
        if(depth <= 0)
        {
            if(referee.isInCheck() && referee.hasNoLegalMove())
                return Board2.ply - MATE;
            return evaluate();
        }
        int key = positionKey();
        int slot = key & TABLE_SIZE - 1;
        int hashMove = 0;
        if(tableKeys[slot] == key && tableGenerations[slot] == generation)
        {
            hashMove = tableMoves[slot];
            if(Board2.ply > 0 && tableDepths[slot] >= depth)
            {
                int score = tableScores[slot];
                if(tableBounds[slot] == EXACT || tableBounds[slot] == LOWER && score >= beta || tableBounds[slot] == UPPER && score <= alpha)
                    return score;
            }
        }
        MoveGenerator moves = new MoveGenerator(this, hashMove);
        int bestScore = -INFINITY;
        int bestMove = 0;
        int bound = UPPER;
        int move;
        while((move = moves.next()) != 0)
        {
            // The hash move comes unchecked, so every move is checked before it is played.
            if(!Board2.isValidMove(move) || !referee.tryMove(move))
                continue;
            int from = Board2.moveFrom(move);
            int to = Board2.moveTo(move);
            boolean quiet = Board2.cells[to] == 0;
            Board2.makeMove(Board2.cells[from], from, Board2.cells[to], to);
            Board2.ply++;
            int score = -alphaBeta(-beta, -alpha, depth - 1);
            Board2.ply--;
            referee.takeBack();
            if(score > bestScore)
            {
                bestScore = score;
                bestMove = move;
                if(Board2.ply == 0)
                    chosenMove = move;
            }
            if(score > alpha)
            {
                alpha = score;
                bound = EXACT;
            }
            if(alpha >= beta)
            {
                bound = LOWER;
                if(quiet)
                {
                    if(killers[Board2.ply][0] != move)
                    {
                        killers[Board2.ply][1] = killers[Board2.ply][0];
                        killers[Board2.ply][0] = move;
                    }
                    historyScores[Board2.historyIndex(move)] += depth * depth;
                }
                break;
            }
        }

        // No legal move loses, in check or not.
        if(bestMove == 0)
            return Board2.ply - MATE;
        tableKeys[slot] = key;
        tableGenerations[slot] = generation;
        tableMoves[slot] = bestMove;
        tableDepths[slot] = depth;
        tableScores[slot] = bestScore;
        tableBounds[slot] = (byte)bound;
        return bestScore;
    }

    /**
     * Material and a little position, from the side to move's view: pawns gain as they advance,
     * horses and cannons near the middle column.
     */
    private int evaluate()
    {
        int score = 0;
        for(int square = 0; square < 256; square++)
        {
            int piece = Board2.cells[square];
            if(piece == 0)
                continue;
            int kind = piece & 7;
            int side = (piece & 16) != 0 ? 1 : 0;
            int value = VALUES[kind];
            if(kind == 7)
                value += side == 0 ? 12 - (square >> 4) : (square >> 4) - 3;
            if(kind == 4 || kind == 6)
                value += 4 - Math.abs((square & 0xf) - 7);
            score += side == Board2.sideToMove ? value : -value;
        }

        return score;
    }

    private int positionKey()
    {
        int key = Board2.sideToMove;
        for(int square = 0; square < 256; square++)
            if(Board2.cells[square] != 0)
                key ^= ZOBRIST[(Board2.cells[square] - 8) * 256 + square];

        return key;
    }

    /**
     * Orders moves from..from + count - 1 by their scores, highest first.
     */
    public static void sortMoves(int moves[], int scores[], int from, int count)
    {
        for(int k = from + 1; k < from + count; k++)
        {
            int move = moves[k];
            int score = scores[k];
            int index;
            for(index = k; index > from && scores[index - 1] < score; index--)
            {
                moves[index] = moves[index - 1];
                scores[index] = scores[index - 1];
            }

            moves[index] = move;
            scores[index] = score;
        }

    }

    public Board2 board;
    public int killers[][] = new int[16][2];
    public int historyScores[] = new int[8100];
    public int chosenMove;
    public Referee referee;
    /**
     * Raised by the Referee on each capture; table entries of earlier generations are not used.
     */
    int generation;
    private static final int INFINITY = 100000;
    private static final int MATE = 50000;
    private static final int EXACT = 0;
    private static final int LOWER = 1;
    private static final int UPPER = 2;
    private static final int TABLE_SIZE = 4096;
    private static final int VALUES[] = {
        0, 0, 20, 20, 40, 90, 45, 10
    };
    private static final int ZOBRIST[] = new int[16 * 256];

    static
    {
        Random random = new Random(20061218L);
        for(int k = 0; k < ZOBRIST.length; k++)
            ZOBRIST[k] = random.nextInt();

    }

    private final int tableKeys[] = new int[TABLE_SIZE];
    private final int tableGenerations[] = new int[TABLE_SIZE];
    private final int tableMoves[] = new int[TABLE_SIZE];
    private final int tableDepths[] = new int[TABLE_SIZE];
    private final int tableScores[] = new int[TABLE_SIZE];
    private final byte tableBounds[] = new byte[TABLE_SIZE];
}
