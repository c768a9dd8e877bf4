/**
 * The board and the rules of xiangqi. All state is static, since one game is played at a time.
 * A square index is col + (row << 4), with the board on columns 3..11 and rows 3..12; side 0
 * starts on rows 8..12 at the bottom and side 1 on rows 3..7. A piece code is sideBit(side) plus
 * its kind: 1 king, 2 advisor, 3 elephant, 4 horse, 5 chariot, 6 cannon, 7 pawn, so 9..15 and
 * 17..23, and 0 is an empty cell. A move code is from | to << 8.
 */
public final class Board2
{

    public static int squareIndex(int col, int row)
    {
        return col + (row << 4);
    }

    public static int sideBit(int side)
    {
        return 8 << side;
    }

    public static int moveCode(int fromCol, int fromRow, int toCol, int toRow)
    {
        return squareIndex(fromCol, fromRow) | squareIndex(toCol, toRow) << 8;
    }

    public static int moveFrom(int move)
    {
        return move & 0xff;
    }

    public static int moveTo(int move)
    {
        return move >> 8 & 0xff;
    }

    public static boolean isValidSquare(int square)
    {
        int col = square & 0xf;
        int row = square >> 4;
        return square >= 0 && square < 256 && col >= 3 && col <= 11 && row >= 3 && row <= 12;
    }

    /**
     * Lays a position given in xiangqi FEN board notation, rank 3 first, upper case for side 0:
     * K A B N R C P, and a digit for that many empty cells.
     */
    public static void setPosition(String position)
    {
        for(int k = 0; k < 256; k++)
            cells[k] = 0;
        int col = 3;
        int row = 3;
        for(int k = 0; k < position.length(); k++)
        {
            char c = position.charAt(k);
            if(c == '/')
            {
                row++;
                col = 3;
            } else
            if(c >= '1' && c <= '9')
            {
                col += c - '0';
            } else
            {
                int kind = KINDS.indexOf(Character.toUpperCase(c)) + 1;
                cells[squareIndex(col, row)] = (byte)(sideBit(Character.isUpperCase(c) ? 0 : 1) + kind);
                col++;
            }
        }
    }

    public static void placePiece(int square, int piece)
    {
        cells[square] = (byte)piece;
    }

    /**
     * Whether the piece on the move's from square may go to its to square by its kind's rules:
     * the palace, the river, the horse's leg, the elephant's eye, the cannon's screen, and never
     * onto a piece of its own side. Whether the move leaves its own king in check is the
     * Referee's test.
     */
    public static boolean canMove(int move)
    {
        int from = moveFrom(move);
        int to = moveTo(move);
        int piece = cells[from];
        if(piece == 0 || from == to || !isValidSquare(from) || !isValidSquare(to))
            return false;
        int side = (piece & 16) != 0 ? 1 : 0;
        if((cells[to] & sideBit(side)) != 0)
            return false;
        int dc = (to & 0xf) - (from & 0xf);
        int dr = (to >> 4) - (from >> 4);
        int adc = Math.abs(dc);
        int adr = Math.abs(dr);
        int row = to >> 4;
        switch(piece & 7)
        {
        case 1:
            return adc + adr == 1 && inPalace(to, side);

        case 2:
            return adc == 1 && adr == 1 && inPalace(to, side);

        case 3:
            // The elephant stays on its own side of the river, and its eye must be empty.
            return adc == 2 && adr == 2 && (side == 0 ? row >= 8 : row <= 7) && cells[from + to >> 1] == 0;

        case 4:
            // The leg is the square next to the horse along its long step.
            if(adc == 1 && adr == 2)
                return cells[from + (dr >> 1 << 4)] == 0;
            return adc == 2 && adr == 1 && cells[from + (dc >> 1)] == 0;

        case 5:
            return (dc == 0 || dr == 0) && piecesBetween(from, to) == 0;

        case 6:
            // A cannon moves like a chariot and captures over exactly one screen.
            return (dc == 0 || dr == 0) && piecesBetween(from, to) == (cells[to] == 0 ? 0 : 1);

        case 7:
            // A pawn steps forward, and sideways too once it has crossed the river.
            int forward = side == 0 ? -1 : 1;
            if(dc == 0 && dr == forward)
                return true;
            return dr == 0 && adc == 1 && (side == 0 ? from >> 4 <= 7 : from >> 4 >= 8);
        }
        return false;
    }

    private static boolean inPalace(int square, int side)
    {
        int col = square & 0xf;
        int row = square >> 4;
        return col >= 6 && col <= 8 && (side == 0 ? row >= 10 : row <= 5);
    }

    /**
     * Counts the pieces strictly between two squares on one column or row.
     */
    static int piecesBetween(int from, int to)
    {
        int step = (to & 0xf) == (from & 0xf) ? 16 : 1;
        if(to < from)
            step = -step;
        int count = 0;
        for(int square = from + step; square != to; square += step)
            if(cells[square] != 0)
                count++;

        return count;
    }

    /**
     * Plays the move, records it with the piece it takes, and passes the turn.
     */
    public static void makeMove(int fromPiece, int from, int toPiece, int to)
    {
        cells[to] = (byte)fromPiece;
        cells[from] = 0;
        played[moveCount] = from | to << 8;
        taken[moveCount] = (byte)toPiece;
        moveCount++;
        sideToMove ^= 1;
    }

    /**
     * Forgets the recorded moves; the cells stay.
     */
    public static void clear()
    {
        moveCount = 0;
        ply = 0;
    }

    /**
     * Whether move index was played; if so its squares are loaded into fromSquare and toSquare.
     */
    public static boolean hasMove(int index)
    {
        if(index < 0 || index >= moveCount)
            return false;
        fromSquare = moveFrom(played[index]);
        toSquare = moveTo(played[index]);
        return true;
    }

    /**
     * Loads the move that an undo takes back next: fromSquare is where its piece stands now and
     * toSquare where it came from.
     */
    public static void nextMove()
    {
        if(moveCount > 0)
        {
            fromSquare = moveTo(played[moveCount - 1]);
            toSquare = moveFrom(played[moveCount - 1]);
        }
    }

    /**
     * Whether a killer move from another position can be played by the side to move here.
     */
    public static boolean isValidMove(int move)
    {
        return (cells[moveFrom(move)] & sideBit(sideToMove)) != 0 && canMove(move);
    }

    /**
     * The move's slot in AiEngine.historyScores: one for each pair of the 90 board squares.
     */
    public static int historyIndex(int move)
    {
        return boardCell(moveFrom(move)) * 90 + boardCell(moveTo(move));
    }

    private static int boardCell(int square)
    {
        return ((square >> 4) - 3) * 9 + (square & 0xf) - 3;
    }

    /**
     * Fills moves with every move of the side to move that canMove allows, and returns their
     * count.
     */
    public static int generateMoves(int moves[])
    {
        int count = 0;
        for(int from = 0; from < 256; from++)
        {
            int piece = cells[from];
            if((piece & sideBit(sideToMove)) == 0)
                continue;
            int kind = piece & 7;
            if(kind == 5 || kind == 6)
            {
                for(int k = 0; k < 4; k++)
                {
                    for(int to = from + LINES[k]; isValidSquare(to); to += LINES[k])
                        if(canMove(from | to << 8))
                            moves[count++] = from | to << 8;

                }

                continue;
            }
            int steps[] = STEPS[kind];
            for(int k = 0; k < steps.length; k++)
            {
                int to = from + steps[k];
                if(isValidSquare(to) && canMove(from | to << 8))
                    moves[count++] = from | to << 8;
            }

        }

        return count;
    }

    public static byte cells[] = new byte[256];
    public static int sideToMove;
    public static int moveCount;
    public static int fromSquare;
    public static int toSquare;
    /**
     * The depth the search is at; 0 at its root.
     */
    public static int ply;
    public static final String positions[] = {
        "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR"
    };
    /**
     * The moves played since clear() and the piece each one took, which the Referee takes back.
     */
    static int played[] = new int[1024];
    static byte taken[] = new byte[1024];
    private static final String KINDS = "KABNRCP";
    private static final int LINES[] = {
        -16, 16, -1, 1
    };
    /**
     * Target offsets by kind for the pieces that do not slide: king and pawn step orthogonally,
     * the advisor diagonally, the elephant two diagonal steps, the horse an L.
     */
    private static final int STEPS[][] = {
        {}, {
            -16, 16, -1, 1
        }, {
            -17, -15, 15, 17
        }, {
            -34, -30, 30, 34
        }, {
            -33, -31, -18, -14, 14, 18, 31, 33
        }, {}, {}, {
            -16, 16, -1, 1
        }
    };
}
