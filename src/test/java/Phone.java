import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts Omix in MicroEmulator the way the host does, with a fresh memory record store, and waits
 * for what the player sees.
 */
final class Phone {
    static Omix omix;

    /** Ends the Omix started before, puts the game's statics back to a first start, starts Omix. */
    static Omix start() throws Exception {
        if (omix != null) {
            if (current() instanceof GameCanvas)
                ((GameCanvas) current()).gameThread = null;
            MIDletBridge.getMIDletAccess(omix).destroyApp(true);
        }
        GameCanvas2.difficulty = 0;
        Omix.startStage = 1;
        Omix.difficulty = 2;
        GameCanvas.soundOn = true;
        Headless.main(new String[] {"--appclassloader", "system", "Omix"});
        return started();
    }

    /** The host starts Omix again in the same emulator, so the record store is kept. */
    static Omix restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started();
    }

    private static Omix started() {
        omix = (Omix) MIDletBridge.getCurrentMIDlet();
        return omix;
    }

    static Displayable current() {
        return Display.getDisplay(omix).getCurrent();
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Displayable> T screen(Class<T> type) throws InterruptedException {
        waitFor(type.getName() + " to be shown", () -> type.isInstance(current()));
        return (T) current();
    }

    /** Splash, then the main menu once its first slide-in frames have run. */
    static GameCanvas menu() throws Exception {
        GameCanvas menu = screen(GameCanvas.class);
        menu.keyPressed(Canvas.KEY_NUM0);
        waitFor("the menu", () -> menu.screen == 1 && menu.background != null);
        return menu;
    }

    /**
     * A game action pressed on the menu canvas once its slide has ended; returns when the menu's
     * loop has taken the key and the slide it started has ended.
     */
    static void press(GameCanvas menu, int action) throws InterruptedException {
        waitFor("the animation to end", () -> menu.animCounter == 0);
        menu.keyPressed(menu.getKeyCode(action));
        waitFor("the key to be taken", () -> !menu.nextPressed && !menu.prevPressed && !menu.selectPressed
            && menu.animCounter == 0);
    }

    /** NEW GAME from a first start: the intro text, then any key starts level 1. */
    static GameCanvas2 newGame() throws Exception {
        GameCanvas menu = menu();
        press(menu, Canvas.FIRE);
        waitFor("the intro text", () -> menu.message != null);
        menu.keyPressed(Canvas.KEY_NUM0);
        return screen(GameCanvas2.class);
    }

    /** A first start where level 16 was once reached: NEW GAME offers the levels, FIRE starts one. */
    static GameCanvas2 play(int level) throws Exception {
        start();
        Omix.savedLevel = 16;
        GameCanvas2.level = (byte) level;
        GameCanvas menu = menu();
        press(menu, Canvas.FIRE);
        waitFor("the level choice", () -> menu.message != null);
        menu.keyPressed(menu.getKeyCode(Canvas.FIRE));
        GameCanvas2 game = screen(GameCanvas2.class);
        waitFor("the first frame", () -> game.hero.frameTick != 0);
        return game;
    }

    /** Holds a key on the play canvas until the condition holds. */
    static void hold(GameCanvas2 game, int keyCode, String what, BooleanSupplier condition)
            throws InterruptedException {
        game.keyPressed(keyCode);
        waitFor(what, condition);
        game.keyReleased(keyCode);
    }

    /** What the canvas paints, as ARGB pixels of a 176x208 screen. */
    static int[] paint(Canvas canvas) {
        Image image = Image.createImage(176, 208);
        if (canvas instanceof GameCanvas)
            ((GameCanvas) canvas).paint(image.getGraphics());
        else
            ((GameCanvas2) canvas).paint(image.getGraphics());
        int[] pixels = new int[176 * 208];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        return pixels;
    }

    /** The colour of a placeholder image. */
    static int colour(String name) throws Exception {
        int[] pixel = new int[1];
        Image.createImage("/img/" + name + ".png").getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0];
    }
}
