import java.io.DataInputStream;
import java.io.IOException;

public final class TextTable
{
    public int count;
    public TextTable(DataInputStream in) throws IOException { }
    public String get(int index) { return ""; }
    public String getPosition(int index) { return get(index); }
    public static byte[] split(String text, int width, int max) { return new byte[] { 0 }; }
}
