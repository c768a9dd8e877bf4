public final class Board2
{
    public static byte cells[] = new byte[256];
    public static int sideToMove;
    public static int moveCount;
    public static int fromSquare;
    public static int toSquare;
    public static int ply;
    public static final String positions[] = {
        "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR"
    };
    public static int squareIndex(int col, int row) { return col + (row << 4); }
    public static int sideBit(int side) { return 8 << side; }
    public static int moveCode(int fromCol, int fromRow, int toCol, int toRow) { return squareIndex(fromCol, fromRow) | squareIndex(toCol, toRow) << 8; }
    public static int moveFrom(int move) { return move & 0xff; }
    public static int moveTo(int move) { return move >> 8 & 0xff; }
    public static boolean isValidSquare(int square) { return false; }
    public static boolean isCapture(int move) { return false; }
    public static void makeMove(int fromPiece, int from, int toPiece, int to) { }
    public static boolean hasMove(int index) { return false; }
    public static void nextMove() { }
    public static void clear() { }
    public static void setPosition(String position) { }
    public static void placePiece(int square, int piece) { }
    public static boolean isValidMove(int move) { return false; }
    public static int historyIndex(int move) { return 0; }
    public static int generateMoves(int moves[]) { return 0; }
}
