public final class AiEngine
{
    public Board2 board;
    public int killers[][] = new int[16][2];
    public int historyScores[] = new int[8100];
    public int chosenMove;
    public Referee generator = new Referee(this);
    public void search(int depth) { }
    public static void sortMoves(int moves[], int scores[], int from, int count) { }
}
