/*
 * Plays Omix end to end in MicroEmulator, with one test for each job the player can see. Phone
 * starts a fresh MIDlet, keys are pressed on the live canvases, and fields are polled until the
 * game's own threads have acted on them. Checks read public fields of GameCanvas (splash, menu and
 * pages) and GameCanvas2 (play), or paint a canvas into 176x208 ARGB pixels and compare single
 * pixels with the colour of a named image. Each test begins with Phone.start, which resets the
 * statics the game shares across screens, so test order doesn't matter. The helpers chain: fireAt
 * waits a frame first, beatAll builds on fireAt, and quitGame drives the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job of ../shared/JOBS.md, with Omix started by the emulator. */
public class JobsTest {
    /** The emulator's key code for SELECT, the FIRE game action. */
    static final int FIRE = -5;

    /**
     * Reads the pixel at (x, y) from a row-major array 176 wide, the width Phone.paint uses; for
     * example (88, 100) is index 100 * 176 + 88 = 17688.
     */
    static int at(int[] pixels, int x, int y) {
        return pixels[y * 176 + x];
    }

    /**
     * Steps right until selectedItem reaches item, so the menu must start at or left of item. The
     * wait ends only when the expected page is up and its slide-in (animCounter) has finished, so
     * later pixel checks see the settled page.
     */
    static void openPage(GameCanvas menu, int item, int screen) throws Exception {
        while (menu.selectedItem < item)
            Phone.press(menu, Canvas.RIGHT);
        menu.keyPressed(FIRE);
        Phone.waitFor("page " + screen, () -> menu.screen == screen && menu.animCounter == 0);
    }

    /** Pauses with a soft key, picks QUIT GAME and waits for what follows the game. */
    static void quitGame(GameCanvas2 game) throws Exception {
        // Soft key -6 opens the pause menu at its first entry. One DOWN moves to index 1, the
        // entry job12 shows returns to the menu, and FIRE picks it.
        game.keyPressed(-6);
        game.keyPressed(game.getKeyCode(Canvas.DOWN));
        game.keyPressed(FIRE);
        // What follows is either the main menu or the high-score name box, depending on the score,
        // so only leaving the game is awaited.
        Phone.waitFor("the game to end", () -> Phone.current() != game);
    }

    /** Waits for a frame of the game loop to pass. */
    static void frame(GameCanvas2 game) throws Exception {
        // animTick flips on a frame of the game loop, so a change from the value read here means
        // the loop has run since.
        boolean tick = game.animTick;
        Phone.waitFor("a frame", () -> game.animTick != tick);
    }

    /** Throws from 52 px left of the shooter: the throw drops onto it from there, walking or not. */
    static void fireAt(GameCanvas2 game, Shooter shooter) throws Exception {
        frame(game);
        game.hero.setPosition(shooter.x - 52, shooter.y);
        // Facing 2 sends the throw toward larger x, as RulesTest.range measures, so it flies right
        // onto the shooter.
        game.hero.facing = 2;
        game.keyPressed(FIRE);
        game.keyReleased(FIRE);
    }

    @Test
    public void job01_startShowsTheSplashUntilAKeyThenTheCirclingMenu() throws Exception {
        Phone.start();
        GameCanvas splash = Phone.screen(GameCanvas.class);
        // After 200 ms with no key, the splash (screen 0) is still up and its centre shows the
        // splash image's colour.
        Thread.sleep(200);
        assertEquals(0, splash.screen);
        assertEquals(Phone.colour("splash"), at(Phone.paint(splash), 88, 100));
        splash.keyPressed(Canvas.KEY_NUM7);
        // Any key, here 7, starts the menu's opening; the wait ends once the sixth symbol,
        // launched[5], has been sent out.
        Phone.waitFor("six circling symbols", () -> splash.launched[5]);
        for (int i = 0; i < 6; i++) {
            Sprite s = splash.sprites[i];
            // Each symbol's centre, 8 px in from its corner, lies 79 px (±3) from the sprite
            // origin, so all six circle one point; for example a corner at (-87, -8) gives centre
            // (-79, 0), distance 79.
            assertEquals(79, Math.hypot(s.x + 8, s.y + 8), 3);
        }
        // The first symbol's x must change, which shows the circle keeps turning, and the corner
        // pixel shows the bkg0 background.
        int x = splash.sprites[0].x;
        Phone.waitFor("the symbols to move on", () -> splash.sprites[0].x != x);
        assertEquals(Phone.colour("bkg0"), at(Phone.paint(splash), 2, 2));
    }

    @Test
    public void job02_mainMenuSlidesBetweenItemsStopsAtTheEndsAndPicks() throws Exception {
        Phone.start();
        GameCanvas menu = Phone.menu();
        // LEFT at the first item leaves selectedItem at 0, so the menu stops at its ends rather
        // than wrapping.
        Phone.press(menu, Canvas.LEFT);
        assertEquals(0, menu.selectedItem);
        for (int i = 1; i < 6; i++) {
            // RIGHT and DOWN both step forward, so alternating them walks items 1 to 5.
            Phone.press(menu, i % 2 == 0 ? Canvas.RIGHT : Canvas.DOWN);
            assertEquals(i, menu.selectedItem);
        }
        // RIGHT at item 5 stays put; UP and LEFT both step back, from 5 to 4 to 3.
        Phone.press(menu, Canvas.RIGHT);
        assertEquals(5, menu.selectedItem);
        Phone.press(menu, Canvas.UP);
        Phone.press(menu, Canvas.LEFT);
        assertEquals(3, menu.selectedItem);
        // FIRE and both soft keys pick item 3, the high-score page (screen 4). Once the slide
        // ends, any key, here 1, returns at once to screen 1.
        for (int key : new int[] {FIRE, -6, -7}) {
            menu.keyPressed(key);
            Phone.waitFor("the high-score page", () -> menu.screen == 4 && menu.animCounter == 0);
            menu.keyPressed(Canvas.KEY_NUM1);
            assertEquals(1, menu.screen);
        }
    }

    @Test
    public void job03_helpPageSwingsItsTitleInThenListsKeysAndSymbols() throws Exception {
        Phone.start();
        GameCanvas menu = Phone.menu();
        // Item 1 opens page 2, help.
        openPage(menu, 1, 2);
        // offsetX is in fixed point; shifting right by FixedMath.getShift gives whole pixels, and
        // once the swing ends the title sits at -44 (±1).
        assertEquals(-44, menu.offsetX >> FixedMath.getShift(), 1);
        int[] page = Phone.paint(menu);
        int font = Phone.colour("alfabet1");
        assertEquals(font, at(page, 72, 35));
        // Six rows 16 px apart, from y 86 to 166, each show a symbol in the powerups colour at x
        // 50 with font text beside it at x 65.
        for (int y = 86; y <= 166; y += 16) {
            assertEquals(Phone.colour("powerups"), at(page, 50, y + 4));
            assertEquals(font, at(page, 65, y + 6));
        }
        // Any key leaves the page.
        menu.keyPressed(Canvas.KEY_NUM9);
        assertEquals(1, menu.screen);
    }

    @Test
    public void job04_creditsPageShowsTheCreditsText() throws Exception {
        Phone.start();
        GameCanvas menu = Phone.menu();
        // Item 2 opens page 3, credits. Unlike help, (72, 35) shows background here while text
        // shows at (78, 67), and FIRE returns to the menu.
        openPage(menu, 2, 3);
        int[] page = Phone.paint(menu);
        assertEquals(Phone.colour("bkg0"), at(page, 72, 35));
        assertEquals(Phone.colour("alfabet1"), at(page, 78, 67));
        menu.keyPressed(FIRE);
        assertEquals(1, menu.screen);
    }

    @Test
    public void job05_highScorePageShowsTheDefaultTableLinedUp() throws Exception {
        Omix omix = Phone.start();
        GameCanvas menu = Phone.menu();
        openPage(menu, 3, 4);
        // Each entry is the name padded to 10 columns, then the score, then a blank line: "OMIX"
        // plus six spaces, then 5000. The default table runs from 5000 down to 1000 in five
        // entries.
        assertEquals("OMIX      5000\n\nDOOZOO    4000\n\nGEE       3000\n\nROKUS     2000\n\n"
            + "SMILOUS   1000\n\n", omix.getScoreText());
        int[] page = Phone.paint(menu);
        int font = Phone.colour("alfabet1");
        // The name and score columns show font at x 48 and x 108 with background at x 80 between
        // them; the fifth row is 4 * 16 px lower.
        assertEquals(font, at(page, 48, 35));
        assertEquals(Phone.colour("bkg0"), at(page, 80, 35));
        assertEquals(font, at(page, 108, 35));
        assertEquals(font, at(page, 108, 35 + 16 * 4));
    }

    @Test
    public void job06_settingsWrapToggleSoundCycleDifficultyAndGoBack() throws Exception {
        Phone.start();
        GameCanvas menu = Phone.menu();
        // Item 4 opens page 5, settings. Its three options wrap: UP from option 0 goes to 2, and
        // DOWN from 2 goes back to 0.
        openPage(menu, 4, 5);
        int up = menu.getKeyCode(Canvas.UP), down = menu.getKeyCode(Canvas.DOWN);
        menu.keyPressed(up);
        assertEquals(2, menu.optionIndex);
        menu.keyPressed(down);
        assertEquals(0, menu.optionIndex);
        // FIRE on option 0 toggles the static sound flag off, then on again.
        menu.keyPressed(FIRE);
        assertFalse(GameCanvas.soundOn);
        menu.keyPressed(FIRE);
        assertTrue(GameCanvas.soundOn);
        menu.keyPressed(down);
        // Phone.start set Omix.difficulty to 2, named LOW. FIRE on option 1 cycles HIGH, MED, LOW
        // and round again, so the index counts up and wraps from 2 to 0.
        assertEquals("LOW", GameCanvas.difficultyNames[Omix.difficulty]);
        for (String name : new String[] {"HIGH", "MED", "LOW", "HIGH"}) {
            menu.keyPressed(FIRE);
            assertEquals(name, GameCanvas.difficultyNames[Omix.difficulty]);
        }
        // Option 2 returns to the menu on screen 1.
        menu.keyPressed(down);
        menu.keyPressed(FIRE);
        assertEquals(1, menu.screen);
        // At NEW GAME the press shows the intro and the next key starts play. With HIGH chosen,
        // contactsLeft starts at 0, since it takes the difficulty index (see job07).
        while (menu.selectedItem > 0)
            Phone.press(menu, Canvas.LEFT);
        Phone.press(menu, Canvas.FIRE);
        menu.keyPressed(FIRE);
        GameCanvas2 game = Phone.screen(GameCanvas2.class);
        assertEquals(0, game.contactsLeft);
    }

    @Test
    public void job07_newGameShowsTheIntroThenOffersTheLevelsReached() throws Exception {
        Phone.start();
        GameCanvas menu = Phone.menu();
        // FIRE on a first start shows the intro text, and any key, here 3, starts level 1.
        Phone.press(menu, Canvas.FIRE);
        Phone.waitFor("the intro", () -> menu.message != null);
        assertTrue(menu.message.contains("GOOD LUCK"));
        menu.keyPressed(Canvas.KEY_NUM3);
        GameCanvas2 game = Phone.screen(GameCanvas2.class);
        assertEquals(1, GameCanvas2.level);
        // Raising the static level before quitting makes the next NEW GAME offer a choice of
        // levels up to 3, starting at 3.
        GameCanvas2.level = 3;
        quitGame(game);
        GameCanvas choice = Phone.menu();
        Phone.press(choice, Canvas.FIRE);
        assertEquals("LEVEL", choice.message);
        assertEquals(3, choice.levelIndex);
        // RIGHT at the highest level reached stays at 3; LEFT and UP step down to 1, which LEFT
        // can't pass; DOWN steps back up to 2.
        int[] steps = {Canvas.RIGHT, Canvas.LEFT, Canvas.UP, Canvas.LEFT, Canvas.DOWN};
        int[] levels = {3, 2, 1, 1, 2};
        for (int i = 0; i < steps.length; i++) {
            Phone.press(choice, steps[i]);
            assertEquals(levels[i], choice.levelIndex);
        }
        // FIRE starts the chosen level, 2, and the contacts allowed equal the difficulty index.
        choice.keyPressed(FIRE);
        GameCanvas2 second = Phone.screen(GameCanvas2.class);
        assertEquals(2, GameCanvas2.level);
        assertEquals(Omix.difficulty, second.contactsLeft);
    }

    @Test
    public void job08_playWalkJumpStopThrowWithStatusBarAndCamera() throws Exception {
        Phone.start();
        GameCanvas2 game = Phone.newGame();
        Hero hero = game.hero;
        // frameTick turns non-zero once the hero has been updated, so input sent from here on is
        // taken.
        Phone.waitFor("the first frames", () -> hero.frameTick != 0);
        int x = hero.x, y = hero.y;
        // The key is held until the hero is more than 10 px right, then released; across the next
        // frame x must not change, so walking stops with the key.
        Phone.hold(game, game.getKeyCode(Canvas.RIGHT), "the hero to walk right", () -> hero.x > x + 10);
        frame(game);
        int right = hero.x;
        frame(game);
        assertEquals(right, hero.x);
        Phone.hold(game, game.getKeyCode(Canvas.LEFT), "the hero to walk left", () -> hero.x < right);
        // A one-slot array lets the lambda keep the highest point reached, the smallest y. The
        // jump must rise more than 40 px and land back on the start row.
        int top[] = {y};
        game.keyPressed(game.getKeyCode(Canvas.UP));
        Phone.waitFor("the jump to rise and land", () -> {
            top[0] = Math.min(top[0], hero.y);
            return top[0] < y - 40 && hero.y == y;
        });
        game.keyReleased(0);
        int start = hero.x;
        // Key 3 jumps right. DOWN in the air zeroes jumpSpeed within two frames, stopping the
        // jump, and the hero still falls back to the floor.
        game.keyPressed(Canvas.KEY_NUM3);
        Phone.waitFor("a jump to the right", () -> hero.y < y - 20 && hero.x > start + 20);
        game.keyPressed(game.getKeyCode(Canvas.DOWN));
        frame(game);
        frame(game);
        assertEquals(0, hero.jumpSpeed);
        Phone.waitFor("the stopped hero to land", () -> hero.y == y);
        int far = hero.x;
        // Key 1 is the same jump to the left.
        game.keyPressed(Canvas.KEY_NUM1);
        Phone.waitFor("a jump to the left", () -> hero.y < y - 20 && hero.x < far - 20);
        game.keyReleased(Canvas.KEY_NUM1);
        Phone.waitFor("landing", () -> hero.y == y);

        int left = hero.x;
        Phone.hold(game, game.getKeyCode(Canvas.RIGHT), "a step right", () -> hero.x > left);
        // Four FIRE presses queue only three throws: shotsLeft ends at 0, and the fourth press
        // adds none. All three then fly out and vanish.
        for (int i = 0; i < 4; i++)
            game.keyPressed(FIRE);
        game.keyReleased(FIRE);
        Phone.waitFor("three queued throws", () -> hero.getShots().size() == 3);
        assertEquals(0, hero.shotsLeft);
        Phone.waitFor("the throws to end", () -> hero.getShots().isEmpty());

        // The frame loop stops while the status bar is painted, so its own paint can't take hudDirty.
        Thread loop = game.loopThread;
        // Nulling loopThread ends the loop, and join waits for it, so the paint below runs alone;
        // startGame then restarts the loop.
        game.loopThread = null;
        loop.join();
        // hudDirty makes this paint draw the status bar.
        game.hudDirty = true;
        int[] screen = Phone.paint(game);
        game.startGame();
        assertEquals(Phone.colour("alfabet2"), at(screen, 32, 4));
        // The energy bar starts at x 68 and is timeLeft / 3 px long, in the energia colour inside
        // and pasek beyond. For example, timeLeft 90 ends it at x 98, so x 96 is filled and x 100
        // is not.
        assertEquals(Phone.colour("energia"), at(screen, 68 + game.timeLeft / 3 - 2, 5));
        assertEquals(Phone.colour("pasek"), at(screen, 68 + game.timeLeft / 3 + 2, 5));
        assertEquals(Phone.colour("alfabet2"), at(screen, 174, 4));
        // The hero is drawn at its map position shifted by scrollX and scrollY and 12 px down; the
        // sample 8 px in and 4 px further down has the h0 colour.
        assertEquals(Phone.colour("h0"), at(screen, hero.x + game.scrollX + 8, hero.y + game.scrollY + 12 + 4));

        game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        // Holding RIGHT long enough scrolls the view, driving both scrollX and scrollUnits
        // negative.
        Phone.waitFor("the camera to follow", () -> game.scrollX < -40 && game.scrollUnits < -8);
        game.keyReleased(0);
        // The camera keeps the hero's middle, x + 8, within 5 px of the screen's middle, 88; for
        // hero.x 200, scrollX is about -120.
        assertEquals(hero.x + 8 - 88, -game.scrollX, 5);
    }

    @Test
    public void job09_hitsScoreAndBeatAShooterWhoseKickedHeadKnocksOutAnother() throws Exception {
        Phone.start();
        GameCanvas2 game = Phone.newGame();
        // The third shooter goes far right, to x 460, so only the first two take part, and the
        // first is placed at x 120.
        Shooter first = (Shooter) game.shooters.elementAt(0);
        Shooter second = (Shooter) game.shooters.elementAt(1);
        ((Shooter) game.shooters.elementAt(2)).x = 460;
        first.setPosition(120, first.y);
        fireAt(game, first);
        // One hit sets the first shooter's phase to 1 and scores 10.
        Phone.waitFor("a hit", () -> first.phase == 1);
        assertEquals(10, GameCanvas2.score);
        // shotDelay 2 is what the power item gives (see RulesTest), and each hit after it moves
        // phase on by two: to 3, then to 5.
        game.hero.shotDelay = 2;
        for (int phase = 3; phase <= 5; phase += 2) {
            int next = phase;
            fireAt(game, first);
            Phone.waitFor("a hit with power", () -> first.phase == next);
        }
        // At phase 5 the shooter stands still (direction 0), and the score reaches at least 50 as
        // the beat is counted.
        assertEquals(0, first.direction);
        Phone.waitFor("the score", () -> GameCanvas2.score >= 50);
        int score = GameCanvas2.score;
        // The second shooter waits 80 px right of the head, level with it. The hero stands 4 px
        // left of the head, facing right, and FIRE kicks the head.
        second.setPosition(first.headSprite.x + 80, first.headSprite.y);
        game.hero.setPosition(first.headSprite.x - 4, first.headSprite.y);
        game.hero.facing = 2;
        game.keyPressed(FIRE);
        // The kicked head knocks out the second shooter (phase 6), adding 20 points and one item.
        // When the head ends, the first shooter leaves the list and a second item appears.
        Phone.waitFor("the kicked head to knock out the other shooter", () -> second.phase == 6);
        game.keyReleased(FIRE);
        assertEquals(score + 20, GameCanvas2.score);
        assertEquals(1, game.items.size());
        Phone.waitFor("the head to turn into an item", () -> !game.shooters.contains(first));
        assertEquals(2, game.items.size());
    }

    @Test
    public void job10_aLifeIsLostByFallingByContactAndByTime() throws Exception {
        Phone.start();
        GameCanvas2 game = Phone.newGame();
        Hero hero = game.hero;
        // With fallSpeed 5 and the hero moved to (210, 219), the hero falls out of the map, and
        // the message reports two lives left.
        hero.fallSpeed = 5;
        hero.setPosition(210, 219);
        Phone.waitFor("a fall off the map", () -> game.message != null);
        assertEquals(" LIFE LOST!\n2 LIFES LEFT", game.message);
        game.keyPressed(FIRE);
        // FIRE restarts at the level's start, with the hero at (16, 208).
        Phone.waitFor("a restart at the level's start", () -> game.message == null);
        assertEquals(16, game.hero.x);
        assertEquals(208, game.hero.y);

        Shooter shooter = (Shooter) game.shooters.elementAt(0);
        // Phone.start set difficulty 2, so two contacts are allowed; each touch lowers
        // contactsLeft by one without killing the hero (state 32).
        for (int budget = 2; budget > 0; budget--) {
            int left = budget - 1;
            game.hero.setPosition(shooter.x, shooter.y);
            Phone.waitFor("a contact the difficulty allows", () -> game.contactsLeft == left);
            assertNotEquals(32, game.hero.state);
        }
        // A third touch, with no contacts left, kills the hero, and one life remains.
        game.hero.setPosition(shooter.x, shooter.y);
        Phone.waitFor("a fatal contact", () -> game.hero.state == 32);
        Phone.waitFor("the lost life", () -> game.message != null);
        assertEquals(1, GameCanvas2.lives);
        game.keyPressed(FIRE);
        Phone.waitFor("a restart", () -> game.message == null);

        // With timeLeft forced to 1, the countdown runs out; the message reports 0 lives left, and
        // the next time out ends the game.
        game.timeLeft = 1;
        Phone.waitFor("the time to run out", () -> game.message != null);
        assertEquals("TIME OVER\nLIFE LOST!\n0 LEFT.", game.message);
        game.keyPressed(FIRE);
        Phone.waitFor("a restart", () -> game.message == null);
        game.timeLeft = 1;
        Phone.waitFor("the game to be over", () -> "GAME OVER".equals(game.message));
        // After GAME OVER, FIRE leads back to the menu canvas.
        game.keyPressed(FIRE);
        Phone.screen(GameCanvas.class);
    }

    @Test
    public void job11_levelsCompleteIntoBonusRoundsUpToTheWin() throws Exception {
        Phone.start();
        GameCanvas2 game = Phone.newGame();
        // Levels 1 and 2 are beaten in turn. After level 2 comes a bonus round, still counted as
        // level 2, on an 11-column map with 30 s (±1).
        for (int level = 1; level <= 2; level++) {
            beatAll(game);
            assertTrue(game.message.startsWith("WELL DONE!\n LEVEL " + level));
            game.keyPressed(FIRE);
            Phone.waitFor("the next round", () -> game.message == null);
        }
        assertEquals(2, GameCanvas2.level);
        assertTrue(game.bonusRound);
        assertEquals(11, game.tiles[0].length);
        assertEquals(30, game.timeLeft, 1);
        // The hero stands at x 88 until an item falls. Setting that item's type to 7 and moving
        // the hero under it fails the round.
        game.hero.setPosition(88, game.hero.y);
        Phone.waitFor("a falling item", () -> !game.items.isEmpty());
        Sprite item = (Sprite) game.items.elementAt(0);
        game.itemTypes.setElementAt(new Byte((byte) 7), 0);
        game.hero.setPosition(item.x, game.hero.y);
        Phone.waitFor("the bad item to be caught", () -> game.message != null);
        assertTrue(game.message.startsWith("BONUS ROUND\n  FAILED!"));
        // Setting level 15 before FIRE makes the next round level 16, a normal one; beating it
        // wins the game, and FIRE then opens the name box.
        GameCanvas2.level = 15;
        game.keyPressed(FIRE);
        Phone.waitFor("level 16", () -> game.message == null);
        assertEquals(16, GameCanvas2.level);
        assertFalse(game.bonusRound);
        beatAll(game);
        assertTrue(game.message.contains("THANK YOU"));
        game.keyPressed(FIRE);
        Phone.screen(TextBox.class);
    }

    /** Every shooter but the last is beaten as a hit does it; the last by a real throw. */
    static void beatAll(GameCanvas2 game) throws Exception {
        // Waits out the previous round's message and a level not yet loaded.
        Phone.waitFor("the level", () -> game.message == null && !game.shooters.isEmpty());
        Shooter last = null;
        for (int i = 0; i < game.shooters.size(); i++) {
            Shooter s = (Shooter) game.shooters.elementAt(i);
            // Only kinds below 7 have to be beaten. Each such shooter is driven to phase 5 once a
            // later one is found, so only the last one in the list is left for a real throw.
            if (s.kind < 7) {
                // advance is called again until phase reaches 5.
                while (last != null && last.phase < 5)
                    last.advance(System.currentTimeMillis(), 5);
                last = s;
            }
        }
        // The last shooter is placed at x 100 and brought to phase 4, so one more hit beats it.
        last.setPosition(100, last.y);
        last.advance(System.currentTimeMillis(), 4);
        int score = GameCanvas2.score, time = game.timeLeft;
        game.hero.shotDelay = 1;
        fireAt(game, last);
        Phone.waitFor("the level to be complete", () -> game.message != null);
        // The score's rise, less 10 for the hit, kind * 10 + 10 for the beat and 100 for the
        // level, leaves the time bonus of one point per second. For example, a kind 2 last shooter
        // and a rise of 229 leave 229 - 10 - 30 - 100 = 89, which must lie within 2 below the time
        // read before the throw.
        int gained = GameCanvas2.score - score - 10 - (last.kind * 10 + 10) - 100;
        assertTrue(gained + " for " + time + " s left", gained <= time && gained >= time - 2);
    }

    @Test
    public void job12_pauseMenuContinuesShowsHelpAndQuits() throws Exception {
        Phone.start();
        GameCanvas2 game = Phone.newGame();
        // Soft key -7 also pauses: inMenu is set, and the countdown thread is ended (timerThread
        // null).
        game.keyPressed(-7);
        assertTrue(game.inMenu);
        assertNull(game.timerThread);
        int down = game.getKeyCode(Canvas.DOWN), up = game.getKeyCode(Canvas.UP);
        // FIRE on the first entry continues play, and the clock counts down again.
        game.keyPressed(FIRE);
        assertFalse(game.inMenu);
        int time = game.timeLeft;
        Phone.waitFor("the clock to run again", () -> game.timeLeft < time);
        game.keyPressed(-6);
        // UP from entry 0 wraps to 2, help. FIRE shows it with its symbols at (50, 90), and any
        // key hides it.
        game.keyPressed(up);
        assertEquals(2, game.menuIndex);
        game.keyPressed(FIRE);
        assertTrue(game.helpShown);
        int[] help = Phone.paint(game);
        assertEquals(Phone.colour("powerups"), at(help, 50, 90));
        game.keyPressed(Canvas.KEY_NUM4);
        assertFalse(game.helpShown);
        // DOWN twice goes 2, 0, 1, the quit entry; picking it returns to the menu canvas and drops
        // the hero.
        game.keyPressed(down);
        game.keyPressed(down);
        assertEquals(1, game.menuIndex);
        game.keyPressed(FIRE);
        Phone.screen(GameCanvas.class);
        assertNull(game.hero);
    }

    @Test
    public void job13_aHighScoreIsEnteredInOrder() throws Exception {
        Omix omix = Phone.start();
        GameCanvas2 game = Phone.newGame();
        // 4500 beats the default 4000, so quitting opens the name box, which takes at most 8
        // characters. The name then shows in capitals between 5000 and 4000.
        GameCanvas2.score = 4500;
        quitGame(game);
        TextBox box = Phone.screen(TextBox.class);
        assertEquals(8, box.getMaxSize());
        box.setString("ann");
        omix.commandAction(omix.okCommand, box);
        GameCanvas menu = Phone.screen(GameCanvas.class);
        assertEquals(1, menu.screen);
        assertTrue(omix.getScoreText().startsWith("OMIX      5000\n\nANN       4500\n\nDOOZOO    4000"));

        game = Phone.newGame();
        // A score of 0 doesn't make the table, so quitting goes straight to the menu.
        GameCanvas2.score = 0;
        quitGame(game);
        assertEquals(1, Phone.screen(GameCanvas.class).screen);
    }

    @Test
    public void job14_quitSavesTheLevelAndTableForTheNextStart() throws Exception {
        Omix omix = Phone.start();
        GameCanvas2 game = Phone.newGame();
        // The quit saves level 4 and a table holding BOB; menu item 5 then exits, and the MIDlet
        // ends.
        GameCanvas2.level = 4;
        GameCanvas2.score = 1500;
        quitGame(game);
        TextBox box = Phone.screen(TextBox.class);
        box.setString("BOB");
        omix.commandAction(omix.okCommand, box);
        GameCanvas menu = Phone.screen(GameCanvas.class);
        Phone.waitFor("the menu", () -> menu.background != null);
        while (menu.selectedItem < 5)
            Phone.press(menu, Canvas.RIGHT);
        menu.keyPressed(FIRE);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != omix);

        // restart creates a new Omix in the same emulator, keeping the record store, so the new
        // instance reads back savedLevel 4 and the same table.
        Omix next = Phone.restart();
        assertNotEquals(omix, next);
        Phone.menu();
        assertEquals(4, Omix.savedLevel);
        assertEquals(omix.getScoreText(), next.getScoreText());
        assertTrue(next.getScoreText().contains("BOB       1500"));
    }

    @Test
    public void job15_hostPauseSendsARunningGameToItsPauseMenu() throws Exception {
        Omix omix = Phone.start();
        GameCanvas2 game = Phone.newGame();
        // The host's pauseApp sends the running game to its pause menu and stops its countdown.
        // startApp shows the same canvas again, still paused until FIRE continues.
        MIDletBridge.getMIDletAccess(omix).pauseApp();
        assertTrue(game.inMenu);
        assertNull(game.timerThread);
        MIDletBridge.getMIDletAccess(omix).startApp();
        assertSame(game, Phone.current());
        game.keyPressed(FIRE);
        assertFalse(game.inMenu);
    }
}
