/*
 * Checks single rules of Omix beneath the jobs: fixed-point maths, tile and box collision, the
 * high-score table and its record, the level maps, level completion, items, the random range,
 * shooter moves and platforms. Most tests take a game from Phone.play, end its threads with
 * stopped and then call its methods directly, reaching private ones by reflection through call.
 * Others leave the threads running and poll with Phone.waitFor. Each test starts Omix afresh
 * through Phone.start or Phone.play, which resets the shared statics, so tests don't depend on
 * each other.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.TreeSet;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the jobs rest on, where a fault would hide. */
public class RulesTest {

    /**
     * Divides by the fixed form of 1, so real(toFixed(3)) is 3.0 whatever the shift.
     */
    static double real(long fixed) {
        return fixed / (double) FixedMath.toFixed(1);
    }

    static long fixed(String text) {
        return FixedMath.parseFixed(text);
    }

    /**
     * Invokes the first declared method with the given name, whatever its parameters, after making
     * it accessible. Overloads can't be told apart, and an unknown name throws
     * NoSuchMethodException.
     */
    static Object call(GameCanvas2 game, String method, Object... args) throws Exception {
        for (Method m : GameCanvas2.class.getDeclaredMethods())
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(game, args);
            }
        throw new NoSuchMethodException(method);
    }

    /** The game's frame loop, countdown and shooter threads are ended so its parts can be driven. */
    static GameCanvas2 stopped(GameCanvas2 game) throws Exception {
        // The thread is read before stopGame, and join waits until the loop has ended, so no frame
        // runs while the test drives the parts.
        Thread loop = game.loopThread;
        game.stopGame();
        loop.join();
        return game;
    }

    @Test
    public void fixedMathParsesMultipliesDividesAndTurns() {
        // Parsing handles a sign, a missing whole part (-.5) and more decimals than the format
        // holds, the last within 1e-6.
        assertEquals(0.5, real(fixed("0.5")), 0);
        assertEquals(-0.5, real(fixed("-.5")), 0);
        assertEquals(FixedMath.toFixed(-3), fixed("-3"));
        assertEquals(-3.6, real(fixed("-3.6")), 1e-7);
        assertEquals(12.345678, real(fixed("12.3456789999")), 1e-6);

        // Products keep the right sign in either operand order and stay accurate with large whole
        // parts. 3000000.5 * 4000000.5, about 1.2e13, must throw ArithmeticException rather than
        // return.
        assertEquals(FixedMath.toFixed(6), FixedMath.multiply(FixedMath.toFixed(2), FixedMath.toFixed(3)));
        assertEquals(-1.25, real(FixedMath.multiply(fixed("-0.5"), fixed("2.5"))), 0);
        assertEquals(-1.25, real(FixedMath.multiply(fixed("2.5"), fixed("-0.5"))), 0);
        assertEquals(100025500.125, real(FixedMath.multiply(fixed("100000.5"), fixed("1000.25"))), 1e-3);
        try {
            FixedMath.multiply(fixed("3000000.5"), fixed("4000000.5"));
            throw new AssertionError("an overflowing product was returned");
        } catch (ArithmeticException expected) {
        }

        // Division covers a negative dividend and divisor, a divisor of 1, and PI multiplied by
        // 2.5 and divided back.
        assertEquals(-3.5, real(FixedMath.divide(FixedMath.toFixed(-7), FixedMath.toFixed(2))), 0);
        assertEquals(-4, real(FixedMath.divide(FixedMath.toFixed(1), fixed("-0.25"))), 0);
        assertEquals(1.5, real(FixedMath.divide(fixed("1.5"), FixedMath.toFixed(1))), 0);
        assertEquals(Math.PI, real(FixedMath.divide(FixedMath.multiply(FixedMath.PI, fixed("2.5")), fixed("2.5"))), 1e-6);

        // Angles every 15 degrees from -400 to 400, past a full turn each way, are passed as
        // radians in fixed point; sin and cos must match Math within 1e-4.
        for (int degrees = -400; degrees <= 400; degrees += 15) {
            long angle = (long) (Math.toRadians(degrees) * FixedMath.toFixed(1));
            assertEquals("sin " + degrees, Math.sin(Math.toRadians(degrees)), real(FixedMath.sin(angle)), 1e-4);
            assertEquals("cos " + degrees, Math.cos(Math.toRadians(degrees)), real(FixedMath.cos(angle)), 1e-4);
        }
    }

    @Test
    public void tileCollisionReportsEachSideAndCollisionIsABoxAroundTheOther() throws Exception {
        Phone.start();
        // Four rows of five 16 px tiles: a block of 3 at row 1, column 2; a floor of 3 at row 2
        // with a 1 at column 3; and 3 below.
        byte[][] map = {
            {0, 0, 0, 0, 0},
            {0, 0, 3, 0, 0},
            {3, 3, 3, 1, 3},
            {3, 3, 3, 3, 3}};
        // At (16, 16) the side bits show: 2 finds the floor below and 8 the block to the right, 4
        // and 1 find empty tiles left and above, and mask 0 reports every side, here 2 + 8 = 10.
        Sprite sprite = new Sprite(Image.createImage(16, 16), 16, 16, 16);
        assertEquals(2, sprite.tileCollision(map, 2, (byte) 3, 16, 16));
        assertEquals(8, sprite.tileCollision(map, 8, (byte) 3, 16, 16));
        assertEquals(0, sprite.tileCollision(map, 4, (byte) 3, 16, 16));
        assertEquals(0, sprite.tileCollision(map, 1, (byte) 3, 16, 16));
        assertEquals(10, sprite.tileCollision(map, 0, (byte) 3, 16, 16));
        // At x 25 the sprite straddles columns 1 and 2 and overlaps the block, so it is reported
        // with bits 1, 2 and 4.
        sprite.x = 25;
        assertEquals(1 + 2 + 4, sprite.tileCollision(map, 0, (byte) 3, 16, 16));
        sprite.setPosition(64, 32);
        assertEquals(8, sprite.tileCollision(map, 8, (byte) 3, 16, 16));
        sprite.setPosition(16, 48);
        assertEquals(2, sprite.tileCollision(map, 2, (byte) 3, 16, 16));
        // At y -20, above the map, nothing is reported above.
        sprite.y = -20;
        assertEquals(0, sprite.tileCollision(map, 1, (byte) 3, 16, 16));

        // The narrow sprite stands on the 1 at column 3: that tile doesn't count when 3 is asked
        // for but does when 1 is, and at x 24 a 3 to its right counts when 1 is asked for.
        Sprite narrow = new Sprite(Image.createImage(8, 8), 48, 16, 8);
        assertEquals(0, narrow.tileCollision(map, 2, (byte) 3, 16, 16));
        assertEquals(2, narrow.tileCollision(map, 2, (byte) 1, 16, 16));
        narrow.x = 24;
        assertEquals(8, narrow.tileCollision(map, 8, (byte) 1, 16, 16));

        // The other sprite is at (100, 100). They collide when the sprite's x or y is from 92 to
        // 108, within 8 of 100, but not at 91 or 109.
        Sprite other = new Sprite(Image.createImage(16, 16), 100, 100, 16);
        for (int x : new int[] {91, 92, 108, 109}) {
            sprite.setPosition(x, 100);
            assertEquals("x " + x, x >= 92 && x <= 108, sprite.collidesWith(other));
            sprite.setPosition(100, x);
            assertEquals("y " + x, x >= 92 && x <= 108, sprite.collidesWith(other));
        }
    }

    /**
     * Sets the final score and ends the game through handleMenu(0). A null name means the score
     * must not open the name box; otherwise the name is typed and ok chooses OK over discard.
     */
    static void enter(Omix omix, int score, String name, boolean ok) throws Exception {
        GameCanvas2.score = score;
        omix.handleMenu(0);
        if (name == null) {
            assertTrue(Phone.current() instanceof GameCanvas);
            return;
        }
        TextBox box = Phone.screen(TextBox.class);
        box.setString(name);
        omix.commandAction(ok ? omix.okCommand : omix.discardCommand, box);
        Phone.screen(GameCanvas.class);
    }

    @Test
    public void highScoresGoInOrderAfterTiesAtMostEightAndOnlyWhenWorthy() throws Exception {
        Omix omix = Phone.start();
        Phone.menu();
        // 3000 ties GEE and goes after it, 6000 goes first, and a discarded 9000 isn't kept. 10
        // still gets in while the table has room, making eight entries.
        enter(omix, 3000, "tie", true);
        enter(omix, 6000, "top", true);
        enter(omix, 9000, "gone", false);
        enter(omix, 10, "low", true);
        assertEquals("[TOP, OMIX, DOOZOO, GEE, TIE, ROKUS, SMILOUS, LOW]", omix.names.toString().toUpperCase());
        // With eight entries, 10 only ties the lowest and 0 is below it, so neither opens the box;
        // 20 beats the lowest, pushing the 10 out and keeping the size at 8.
        enter(omix, 10, null, false);
        enter(omix, 0, null, false);
        enter(omix, 20, "last", true);
        assertEquals(8, omix.scores.size());
        assertEquals("[6000, 5000, 4000, 3000, 3000, 2000, 1000, 20]", omix.scores.toString());
        assertTrue(omix.getScoreText().endsWith("SMILOUS   1000\n\nLAST      20\n\n"));
    }

    @Test
    public void quitWritesTheLevelAndPairsToRecordOneAndAStartReadsThemBack() throws Exception {
        Omix omix = Phone.start();
        Phone.menu();
        // Quitting at level 7 and then destroyApp leaves one record: an int level followed by a
        // name and score pair for each of the five default entries, with nothing after.
        GameCanvas2.level = 7;
        omix.handleMenu(0);
        omix.destroyApp(true);
        RecordStore store = RecordStore.openRecordStore("omix", false);
        assertEquals(1, store.getNumRecords());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertEquals(7, in.readInt());
        for (String name : new String[] {"OMIX", "DOOZOO", "GEE", "ROKUS", "SMILOUS"}) {
            assertEquals(name, in.readUTF());
            in.readInt();
        }
        assertEquals(0, in.available());

        // A hand-written record with level 9 and a single pair is read on restart into both
        // Omix.savedLevel and GameCanvas2.level, and the table becomes that one entry, shown in
        // capitals.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(9);
        out.writeUTF("Zed");
        out.writeInt(70);
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        Omix next = Phone.restart();
        Phone.menu();
        assertEquals(9, Omix.savedLevel);
        assertEquals(9, GameCanvas2.level);
        assertEquals("ZED       70\n\n", next.getScoreText());
    }

    @Test
    public void levelsDatHoldsSeventeenWholeMapsWithEveryObject() throws Exception {
        // Threads are stopped so loadLevel can be called for each background index in turn.
        GameCanvas2 game = stopped(Phone.play(1));
        TreeSet<Integer> kinds = new TreeSet<Integer>();
        int movers = 0, vertical = 0, horizontal = 0, pits = 0;
        for (int i = 0; i < GameCanvas2.levelBackgrounds.length; i++) {
            // Shooters are cleared before each load so that only this map's kinds are counted.
            game.shooters.removeAllElements();
            game.loadLevel(i);
            int rows = game.tiles.length, cols = game.tiles[0].length;
            // The bottom-right tile is 3 only if the map was read to its end, and the tile under
            // the hero's start must be 3 or more, a floor.
            assertEquals("map " + i + " read whole", 3, game.tiles[rows - 1][cols - 1]);
            assertTrue("map " + i + " hero on a floor", game.tiles[game.startRow + 1][game.startCol] >= 3);
            // Map 0, the bonus map, has at most 12 rows and 11 columns and no shooters.
            if (i == 0) {
                assertTrue(rows <= 12 && cols <= 11 && game.shooters.isEmpty());
                continue;
            }
            // Every other map is larger than the view and has a shooter below kind 7 to beat.
            // Across all maps, kinds 1 to 8, movers, platforms moving each way and a gap in the
            // bottom row must all appear.
            assertTrue("map " + i + " is larger than the view", rows > 13 && cols > 11);
            boolean toBeat = false;
            for (int s = 0; s < game.shooters.size(); s++) {
                int kind = ((Shooter) game.shooters.elementAt(s)).kind;
                kinds.add(kind);
                toBeat |= kind < 7;
            }
            assertTrue("map " + i + " has shooters to beat", toBeat);
            movers += game.movers.length;
            for (Enemy platform : game.enemies)
                if (platform.vertical)
                    vertical++;
                else
                    horizontal++;
            // A 0 in the bottom row counts as a pit; one per map is enough, hence the break.
            for (int c = 0; c < cols; c++)
                if (game.tiles[rows - 1][c] == 0) {
                    pits++;
                    break;
                }
        }
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8]", kinds.toString());
        assertTrue(movers > 0 && vertical > 0 && horizontal > 0 && pits > 0);
    }

    @Test
    public void aLevelIsCompleteWhenEveryShooterBelowKind7IsBeaten() throws Exception {
        GameCanvas2 game = stopped(Phone.play(14));
        Shooter walker = null, thrower = null;
        for (int i = 0; i < game.shooters.size(); i++) {
            Shooter s = (Shooter) game.shooters.elementAt(i);
            if (s.kind == 1)
                walker = s;
            if (s.kind == 2)
                thrower = s;
        }
        int score = GameCanvas2.score;
        assertFalse((Boolean) call(game, "checkLevelComplete"));
        // Phase 5 beats the kind 1 walker, but the kind 2 thrower still stands, so the level isn't
        // complete and nothing is scored.
        walker.advance(0, 5);
        assertFalse((Boolean) call(game, "checkLevelComplete"));
        assertEquals(score, GameCanvas2.score);
        // Phase 6, knocked out, also counts as beaten. Completion adds 100 plus one point per
        // second left, so 95 s gives 195.
        thrower.phase = 6;
        game.timeLeft = 95;
        assertTrue((Boolean) call(game, "checkLevelComplete"));
        assertEquals(score + 195, GameCanvas2.score);
        assertEquals("WELL DONE!\n LEVEL 14\nCOMPLETED!", game.message);
        assertTrue(game.levelCleared);

        // Completing level 16 sets lives to -1 and ends the message with THANK YOU.
        GameCanvas2.level = 16;
        assertTrue((Boolean) call(game, "checkLevelComplete"));
        assertEquals(-1, GameCanvas2.lives);
        assertTrue(game.message.endsWith("THANK YOU!"));
    }

    @Test
    public void itemsGiveRangePowerALifeOrPointsAndTheBadOneFailsTheRound() throws Exception {
        GameCanvas2 game = stopped(Phone.play(1));
        Hero hero = game.hero;
        // Before any item, a throw flies 54 px.
        assertEquals(54, range(game));
        int lives = GameCanvas2.lives, score = GameCanvas2.score;
        int[] points = {0, 0, 0, 100, 75, 50};
        // For each type, one item is spawned 30 px away and one 8 px in. Only the near one, which
        // is given the type, is collected by updateItems, so the far one stays. Types 3, 4 and 5
        // score 100, 75 and 50.
        for (int type = 0; type < 6; type++) {
            Sprite item = (Sprite) call(game, "spawnItem", hero.x + 30, hero.y);
            call(game, "spawnItem", hero.x + 8, hero.y);
            game.itemTypes.setElementAt(new Byte((byte) type), 1);
            call(game, "updateItems");
            assertEquals(1, game.items.size());
            assertSame(item, game.items.elementAt(0));
            game.items.removeAllElements();
            game.itemTypes.removeAllElements();
            score += points[type];
            assertEquals(score, GameCanvas2.score);
        }
        // Types 0 to 2 score nothing but between them raise maxDistance to 6, set shotDelay to 2
        // and add a life; the throw now reaches 74 px.
        assertEquals(6, hero.maxDistance);
        assertEquals(2, hero.shotDelay);
        assertEquals(lives + 1, GameCanvas2.lives);
        assertEquals(74, range(game));

        // At 9 lives a type 2 item adds none, so lives stop at 9.
        GameCanvas2.lives = 9;
        call(game, "spawnItem", hero.x, hero.y);
        game.itemTypes.setElementAt(new Byte((byte) 2), 0);
        call(game, "updateItems");
        assertEquals(9, GameCanvas2.lives);

        // Type 7 fails the bonus round and sets levelCleared, even on a normal level.
        call(game, "spawnItem", hero.x, hero.y);
        game.itemTypes.setElementAt(new Byte((byte) 7), 0);
        call(game, "updateItems");
        assertTrue(game.message.startsWith("BONUS ROUND\n  FAILED!"));
        assertTrue(game.levelCleared);
    }

    /** How far a throw flies from the hero's centre, frame by frame as the hero updates it. */
    static int range(GameCanvas2 game) {
        // Gives the hero one shot to throw facing right, then updates the hero until its shot list
        // empties. The do-while matters because no shot exists before the first update. Returns
        // the farthest a shot got from the hero's centre.
        Hero hero = game.hero;
        hero.facing = 2;
        hero.shotsLeft = 1;
        int far = 0, origin = hero.x + hero.frameWidth / 2;
        do {
            hero.update(game.tiles, 16, 16, game.enemies);
            for (int i = 0; i < hero.getShots().size(); i++)
                far = Math.max(far, ((Sprite) hero.getShots().elementAt(i)).x - origin);
        } while (!hero.getShots().isEmpty());
        return far;
    }

    @Test
    public void randomIntStaysInItsRange() throws Exception {
        GameCanvas2 game = stopped(Phone.play(1));
        // Each n is drawn 40 * n times, and every value from 0 to n-1 must turn up; a value
        // outside that range would throw when indexing seen.
        for (int n : new int[] {8, 100, 136}) {
            boolean[] seen = new boolean[n];
            for (int i = 0; i < 40 * n; i++)
                seen[game.randomInt(n)] = true;
            for (int v = 0; v < n; v++)
                assertTrue(n + " gives " + v, seen[v]);
        }
    }

    /**
     * Returns the first shooter of that kind, or fails the test if there is none.
     */
    static Shooter kind(GameCanvas2 game, int kind) {
        for (int i = 0; i < game.shooters.size(); i++)
            if (((Shooter) game.shooters.elementAt(i)).kind == kind)
                return (Shooter) game.shooters.elementAt(i);
        throw new AssertionError("no kind " + kind);
    }

    @Test
    public void shootersOfEachKindMoveByTheirOwnRules() throws Exception {
        GameCanvas2 game = Phone.play(4);
        // On level 4 the kind 4 walker turns at a pit before column 12.
        Shooter walker = kind(game, 4);
        byte way = walker.direction;
        Phone.waitFor("kind 4 to turn at the pit", () -> walker.direction != way);
        assertTrue(walker.x < 12 * 16);
        // Advancing to phase 1 is a hit. After one frame, the shooter's x must hold until it
        // recovers to phase 0.
        walker.advance(System.currentTimeMillis(), 1);
        JobsTest.frame(game);
        int x = walker.x;
        Phone.waitFor("the hit shooter to recover", () -> walker.phase == 0 || walker.x != x);
        assertEquals(x, walker.x);

        game = Phone.play(7);
        // Kind 7 flies, changing both x and y. Kind 3 turns to face the hero: direction 1 when the
        // hero is to its left, 2 when to its right.
        Shooter owl = kind(game, 7);
        int ox = owl.x, oy = owl.y;
        Phone.waitFor("kind 7 to fly", () -> owl.x != ox && owl.y != oy);
        Shooter turner = kind(game, 3);
        game.hero.setPosition(turner.x - 40, turner.y);
        Phone.waitFor("kind 3 to face the hero", () -> turner.direction == 1);
        game.hero.setPosition(turner.x + 40, turner.y);
        Phone.waitFor("kind 3 to face the hero", () -> turner.direction == 2);
        // With threads stopped, the owl is placed at the map's right edge heading right and given
        // one updateState; every frame in its sequence must be a real frame.
        stopped(game);
        owl.setPosition(game.tiles[0].length * 16 - 24, owl.y);
        owl.direction = 2;
        owl.updateState(game.tiles, 16, 16, System.currentTimeMillis(), game.hero);
        for (byte frame : owl.frameSequence)
            assertTrue("owl frame " + frame, frame < owl.getFrameCount());

        game = Phone.play(3);
        Shooter thrower = kind(game, 2);
        // Shooter.random is swapped for one whose nextInt is fixed, so the kind 2 throw comes
        // without relying on chance; it is restored afterwards.
        Shooter.random = new Random() {
            public int nextInt() {
                return 127;
            }
        };
        Phone.waitFor("kind 2 to throw", () -> thrower.extraSprite != null);
        Shooter.random = new Random();
        Sprite stick = thrower.extraSprite;
        int from = stick.x, stands = thrower.x;
        // The stick travels 8 px or is gone, while the thrower stays where it stood.
        Phone.waitFor("the stick to fly", () -> Math.abs(stick.x - from) >= 8 || thrower.extraSprite != stick);
        assertEquals(stands, thrower.x);

        game = Phone.play(13);
        Shooter roamer = kind(game, 5);
        // Kind 5 is placed near the edge it heads for (x 20 going left, 420 going right); it must
        // turn and keep y at 13 * 16.
        roamer.x = roamer.direction == 1 ? 20 : 420;
        byte heading = roamer.direction;
        Phone.waitFor("kind 5 to turn at the map's edge", () -> roamer.direction != heading);
        assertEquals(13 * 16, roamer.y);

        game = Phone.play(6);
        Shooter bomber = kind(game, 6);
        // Kind 6 at x 340 turns left at a fence before x 352 and stays at y 12 * 16.
        bomber.x = 340;
        Phone.waitFor("kind 6 to turn at a fence", () -> bomber.direction == 1);
        assertTrue(bomber.x < 23 * 16 - 16 && bomber.y == 12 * 16);

        game = Phone.play(8);
        Shooter spike = kind(game, 8);
        // Touching kind 8 kills the hero at once and leaves contactsLeft at 0, although two
        // contacts were allowed; the spike stays at x 144.
        game.hero.setPosition(spike.x, spike.y);
        // game is reassigned through this test, so each lambda captures a copy that never changes.
        GameCanvas2 spiked = game;
        Phone.waitFor("the spike to kill", () -> spiked.hero.state == 32);
        assertEquals(0, game.contactsLeft);
        assertEquals(9 * 16, spike.x);
    }

    @Test
    public void platformsCarryTheHeroAndMoversWalk() throws Exception {
        GameCanvas2 game = Phone.play(4);
        // The first platform of level 4 moves across. A hero placed 14 px above it is carried more
        // than 30 px right at the same height and stays in state 0.
        Enemy across = game.enemies[0];
        game.hero.setPosition(across.x + 8, across.y - 14);
        int x = game.hero.x;
        GameCanvas2 riding = game;
        Phone.waitFor("a ride across the pit", () -> riding.hero.x > x + 30);
        assertEquals(across.y - 14, game.hero.y);
        assertEquals(0, game.hero.state);

        game = Phone.play(5);
        // On level 5 the first platform lifts the hero above y 150, keeping it 14 px above the
        // platform (±2).
        Enemy lift = game.enemies[0];
        game.hero.setPosition(lift.x + 8, lift.y - 14);
        GameCanvas2 lifted = game;
        Phone.waitFor("a ride up", () -> lifted.hero.y < 150);
        assertEquals(lift.y - 14, game.hero.y, 2);

        game = Phone.play(3);
        // The first mover of level 3, placed at x 272, turns at a wall before x 320, and its
        // direction goes negative.
        Sprite mover = game.movers[0];
        game.movers[0].x = 17 * 16;
        byte[] dirs = game.moverDirs;
        Phone.waitFor("the mover to turn at the wall", () -> dirs[0] < 0);
        assertTrue(mover.x < 20 * 16);
    }

    @Test
    public void aBonusRoundNotFailedCompletesWhenItsTimeRunsOut() throws Exception {
        GameCanvas2 game = Phone.play(2);
        JobsTest.beatAll(game);
        game.keyPressed(JobsTest.FIRE);
        Phone.waitFor("the bonus round", () -> game.bonusRound && game.message == null);
        // With the hero at x 1 and 2 s left, time runs out on the bonus round. The round completes
        // with its items cleared, and FIRE leads to level 3 on a normal map.
        game.hero.x = 1;
        game.timeLeft = 2;
        Phone.waitFor("the end of the round", () -> game.message != null);
        assertTrue(game.message.startsWith("BONUS ROUND\n COMPLETED!"));
        assertTrue(game.items.isEmpty());
        game.keyPressed(JobsTest.FIRE);
        Phone.waitFor("level 3", () -> GameCanvas2.level == 3 && game.message == null);
        assertFalse(game.bonusRound);
        assertNotEquals(11, game.tiles[0].length);
    }
}
