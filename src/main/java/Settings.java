public final class Settings
{
    public static int value;
}
