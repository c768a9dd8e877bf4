import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class PauseTest
{

    /**
     * Hiding the game pauses it (scene 6): confirm returns to the scene left, which keeps its own
     * way back, also when hidden twice; -7 goes to the menu.
     */
    @Test
    public void hiddenGamePausesOnItsScene()
    {
        GameDriver driver = new GameDriver().atMenu();
        driver.press(-2).press(-2).press(-2).press(-5).until(4, 3);
        driver.canvas.hideNotify();
        driver.until(6, 3);
        driver.canvas.hideNotify();
        driver.frames(1).press(-5).until(4, 3).press(-7).until(1, 3).frames(10);
        driver.press(-2).press(-2).press(-2).press(-5).until(4, 3);
        driver.canvas.hideNotify();
        driver.until(6, 3).press(-7).until(1, 3);
    }
}
