import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * split wraps dialog text as paintTalk shows it: widths are measured in ChessCanvas.font, whose
 * glyph sizes depend on the host, so every expectation is computed with it.
 */
@RunWith(Emulator.class)
public class TextTableTest
{

    private static final String TEXT = "\u5c0f\u68cb\uff1a\u6211\u8981\u8d70\u904d\u5929\u4e0b\uff0c"
            + "\u6311\u6218\u5404\u5730\u7684\u8c61\u68cb\u9ad8\u624b\uff01Go 2 win, "
            + "\u4e00\u8def\u5411\u524d\uff0c\u76f4\u5230\u4eac\u57ce\u68cb\u9662\u3002";

    @Test
    public void linesFillTheWidthAndCoverTheText()
    {
        Font font = ChessCanvas.font;
        int width = font.stringWidth(TEXT) / 3;
        byte lines[] = TextTable.split(TEXT, width, 8);
        assertTrue("wrapped into " + lines[0] + " lines", lines[0] >= 3);
        assertEquals(lines[0] + 1, lines.length);
        int start = 0;
        for(int k = 1; k <= lines[0]; k++)
        {
            int end = start + lines[k];
            assertTrue(font.substringWidth(TEXT, start, lines[k]) <= width);
            // Each line but the last is as long as the width allows.
            if(end < TEXT.length())
            {
                assertTrue(font.substringWidth(TEXT, start, lines[k] + 1) > width);
            }
            start = end;
        }
        assertEquals(TEXT.length(), start);
    }

    @Test
    public void textPastMaxLinesIsDropped()
    {
        int width = ChessCanvas.font.charWidth('\u68cb') * 4;
        byte lines[] = TextTable.split(TEXT, width, 2);
        assertEquals(2, lines[0]);
        assertEquals(3, lines.length);
        assertTrue(lines[1] + lines[2] < TEXT.length());
    }
}
