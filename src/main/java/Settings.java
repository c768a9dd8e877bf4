/**
 * Holds the cursor of the overlay's item list: 0..4 stand for items 1..5. Main menu entry 5 sets
 * it to 0 before opening the list, and the list's up and down keys move it.
 */
public final class Settings
{
    public static int cursor;
}
