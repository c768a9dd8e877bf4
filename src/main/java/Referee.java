public final class Referee
{
    public Referee(AiEngine engine) { }
    public boolean tryMove(int move) { return true; }
    public boolean isFinished() { return false; }
    public boolean isReady() { return false; }
    public void reset() { }
    public void next() { }
}
