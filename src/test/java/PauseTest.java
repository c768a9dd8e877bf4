import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class PauseTest
{

    /** Hiding the game pauses it (scene 6): confirm returns to the scene left, -7 to the menu. */
    @Test
    public void hiddenGamePausesOnItsScene()
    {
        GameDriver driver = new GameDriver().atMenu();
        driver.press(-2).press(-2).press(-2).press(-5).until(4, 3);
        driver.canvas.hideNotify();
        driver.until(6, 3).press(-5).until(4, 3);
        driver.canvas.hideNotify();
        driver.until(6, 3).press(-7).until(1, 3);
    }
}
