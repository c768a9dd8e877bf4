import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The purchase screen for the items ChessGame.onPurchase carries out: 1 the hint for this level,
 * 2 undo, 3 versus, 4 the stronger computer, 5 free games. open shows the list of all five and
 * show the offer for one. Confirm on an offer asks Billing.service to charge it, and only a paid
 * answer calls onPurchase; an unpaid one shows that the purchase failed, and the game goes on
 * where it was. While timer is above 0 the overlay owns the frame.
 */
public final class Overlay
{
    /**
     * 0 while the overlay is closed. Otherwise the frames its current screen has been shown,
     * counting from 1 when it opens or changes screen, and held at FAIL_FRAMES.
     */
    public static int timer;
    /**
     * The overlay the game made, which the static open shows.
     */
    private static Overlay instance;
    private ChessGame game;
    private TextTable texts;
    /**
     * LIST, OFFER or FAILED. item is the item offered, 1..5; fromList sends -7 on the offer back
     * to the list. offerLines and failedLines are the offer's text and the failure message,
     * broken to the panel's width.
     */
    private int screen;
    private int item;
    private boolean fromList;
    private String offerLines[];
    private String failedLines[];
    private static final int LIST = 0;
    private static final int OFFER = 1;
    private static final int FAILED = 2;
    private static final int ITEMS = 5;
    /**
     * The failure message closes after this many frames, about two seconds at 70 ms a frame, or
     * on any key before that.
     */
    private static final int FAIL_FRAMES = 28;
    /**
     * Line numbers in the data entry (/r3). Lines 0..6 are the list title, the two soft keys, the
     * price label, the failure title, the failure message and its key hint. Item k then has three
     * lines from ITEM_LINES + (k - 1) * 3: its name, its price and a short text.
     */
    private static final int TITLE = 0;
    private static final int CONFIRM = 1;
    private static final int BACK = 2;
    private static final int PRICE = 3;
    private static final int FAILED_TITLE = 4;
    private static final int FAILED_TEXT = 5;
    private static final int FAILED_HINT = 6;
    private static final int ITEM_LINES = 7;
    /**
     * The panel is centred on the 240 x 320 screen; text keeps 10 px from its sides.
     */
    private static final int PANEL_WIDTH = 220;
    private static final int TEXT_WIDTH = PANEL_WIDTH - 20;

    public Overlay(ChessGame game)
    {
        this.game = game;
        instance = this;
        timer = 0;
    }

    /**
     * Reads the texts from the loader's next data entry, a text table.
     */
    public void load(SpriteSheet loader) throws IOException
    {
        texts = new TextTable(loader.open());
        failedLines = wrap(texts.get(FAILED_TEXT));
    }

    /**
     * Reads this frame's key for the current screen, then draws it. Confirm is -6, -5 or 53, back
     * -7, up -1 or 50 and down -2 or 56, as the game's own screens read them. A screen that closes
     * draws nothing more; the game draws the next frame.
     */
    public void paint(Graphics g)
    {
        int key = ChessCanvas.lastKey;
        if (timer < FAIL_FRAMES)
        {
            timer++;
        }
        switch (screen)
        {
            case LIST:
                switch (key)
                {
                    case -6:
                    case -5:
                    case 53:
                        offer(Settings.cursor + 1, true);
                        break;
                    case -7:
                        close();
                        return;
                    case -2:
                    case 56:
                        Settings.cursor = Settings.cursor + 1 < ITEMS ? Settings.cursor + 1 : 0;
                        break;
                    case -1:
                    case 50:
                        Settings.cursor = Settings.cursor > 0 ? Settings.cursor - 1 : ITEMS - 1;
                        break;
                    default:
                        break;
                }
                break;
            case OFFER:
                switch (key)
                {
                    case -6:
                    case -5:
                    case 53:
                        // Only a paid answer carries out the item; the stand-in never gives one.
                        if (Billing.service.charge(item, price(item)))
                        {
                            game.onPurchase(item);
                            close();
                            return;
                        }
                        screen = FAILED;
                        timer = 1;
                        break;
                    case -7:
                        if (!fromList)
                        {
                            close();
                            return;
                        }
                        screen = LIST;
                        timer = 1;
                        break;
                    default:
                        break;
                }
                break;
            default:
                // 268435455 is the canvas's "no key" marker.
                if (key != 268435455 || timer >= FAIL_FRAMES)
                {
                    close();
                    return;
                }
                break;
        }
        switch (screen)
        {
            case LIST:
                paintList(g);
                break;
            case OFFER:
                paintOffer(g);
                break;
            default:
                paintFailed(g);
                break;
        }
    }

    /**
     * Opens the offer for item, 1..5. Every caller passes false for both flags, and nothing
     * depends on them.
     */
    public void show(int item, boolean flagA, boolean flagB)
    {
        offer(item, false);
    }

    /**
     * Opens the list of all the items with its cursor at Settings.cursor. The callers pass 0x4405
     * (main menu entry 5) and 0 (ChessGame.openMainOverlay); the list is the same for both.
     */
    public static void open(int code)
    {
        instance.screen = LIST;
        timer = 1;
    }

    private void offer(int item, boolean fromList)
    {
        this.item = item;
        this.fromList = fromList;
        offerLines = wrap(texts.get(ITEM_LINES + (item - 1) * 3 + 2));
        screen = OFFER;
        timer = 1;
    }

    private static void close()
    {
        timer = 0;
    }

    private String name(int item)
    {
        return texts.get(ITEM_LINES + (item - 1) * 3);
    }

    private String price(int item)
    {
        return texts.get(ITEM_LINES + (item - 1) * 3 + 1);
    }

    /**
     * Names on the left and prices on the right, the entry under the cursor in blue (255) as on
     * the main menu.
     */
    private void paintList(Graphics g)
    {
        int line = lineHeight();
        int y = paintPanel(g, texts.get(TITLE), ITEMS);
        for (int k = 0; k < ITEMS; k++)
        {
            g.setColor(k == Settings.cursor ? 255 : 0);
            g.drawString(name(k + 1), 130 - (PANEL_WIDTH >> 1), y + k * line, 20);
            g.drawString(price(k + 1), 110 + (PANEL_WIDTH >> 1), y + k * line, 24);
        }
        ChessGame.drawLeftSoftKey(texts.get(CONFIRM), 16776076);
        ChessGame.drawRightSoftKey(texts.get(BACK), 16776076);
    }

    private void paintOffer(Graphics g)
    {
        int line = lineHeight();
        int y = paintPanel(g, name(item), offerLines.length + 1);
        g.setColor(255);
        g.drawString(texts.get(PRICE) + price(item), 120, y, 17);
        g.setColor(0);
        for (int k = 0; k < offerLines.length; k++)
        {
            g.drawString(offerLines[k], 120, y + (k + 1) * line, 17);
        }
        ChessGame.drawLeftSoftKey(texts.get(CONFIRM), 16776076);
        ChessGame.drawRightSoftKey(texts.get(BACK), 16776076);
    }

    private void paintFailed(Graphics g)
    {
        int line = lineHeight();
        int y = paintPanel(g, texts.get(FAILED_TITLE), failedLines.length + 1);
        g.setColor(0);
        for (int k = 0; k < failedLines.length; k++)
        {
            g.drawString(failedLines[k], 120, y + k * line, 17);
        }
        g.setColor(6117206);
        g.drawString(texts.get(FAILED_HINT), 120, y + failedLines.length * line, 17);
    }

    /**
     * Clears the screen and draws a panel with room for rows lines of text under a title bar, in
     * the colours of the game's frames (drawFrame) and pause bar. Returns the y of the first row.
     */
    private static int paintPanel(Graphics g, String title, int rows)
    {
        int line = lineHeight();
        int height = (rows + 1) * line + 20;
        int top = 320 - height >> 1;
        int left = 240 - PANEL_WIDTH >> 1;
        g.setFont(ChessCanvas.font);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(6117206);
        g.fillRect(left, top, PANEL_WIDTH, height);
        g.setColor(15918543);
        g.fillRect(left + 1, top + 1, PANEL_WIDTH - 2, height - 2);
        g.setColor(3421952);
        g.fillRect(left + 4, top + 4, PANEL_WIDTH - 8, line);
        g.setColor(16776076);
        g.drawString(title, 120, top + 6, 17);
        return top + line + 12;
    }

    private static int lineHeight()
    {
        return ChessCanvas.font.getHeight() + 4;
    }

    /**
     * Breaks text into lines no wider than TEXT_WIDTH, at most four, as TextTable.split measures
     * them.
     */
    private static String[] wrap(String text)
    {
        byte lengths[] = TextTable.split(text, TEXT_WIDTH, 4);
        String lines[] = new String[lengths[0]];
        int start = 0;
        for (int k = 0; k < lines.length; k++)
        {
            lines[k] = text.substring(start, start + lengths[k + 1]);
            start += lengths[k + 1];
        }
        return lines;
    }
}
