import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The test pack 'z' holds three images of widths 1, 2 and 3, two to a resource: "/z0" holds
 * images 0 and 1, "/z1" image 2.
 */
@RunWith(Emulator.class)
public class SpriteSheetTest
{

    @Test
    public void selectCrossesResourceBoundary() throws IOException
    {
        SpriteSheet sheet = new SpriteSheet('z', 3, 2);
        sheet.load();
        assertEquals(2, sheet.select(1).getWidth());
        assertEquals(3, sheet.select(2).getWidth());
        assertEquals(3, sheet.image.getWidth());
    }

    @Test
    public void missingResourceFailsLoad()
    {
        // One image to a resource: three images need "/z2", which does not exist.
        SpriteSheet sheet = new SpriteSheet('z', 3, 1);
        try
        {
            sheet.load();
            fail("load read a missing resource");
        }
        catch(IOException expected) { }
    }
}
