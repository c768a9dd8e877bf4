public final class SoundPlayer
{
    public static void init() { }
    public SoundPlayer(ChessGame game) { }
    public void setup(int count, short offsets[], byte data0[], byte data1[], byte data2[]) { }
    public void bind(int bank, int values[]) { }
    public void run(int script) { }
    public void update() { }
}
