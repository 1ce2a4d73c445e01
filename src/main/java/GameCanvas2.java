/*
 * Runs a scrolling platform game on a 176 by 208 full-screen canvas: it parses a map and its
 * objects from levels.dat, moves the hero, shooters, movers, enemies and items each frame, keeps
 * the camera on the hero, draws a HUD strip above the play area, and shows an in-game menu. One
 * run() body serves three threads, chosen by identity. The thread held in spawnThread drops
 * bonus-round items once a second, the one in timerThread counts the clock down and ends the
 * round, and the one in loopThread updates and repaints at fps frames a second; each leaves its
 * loop once its field stops referring to it. An end of round sets message and tipImage, which
 * freezes play until FIRE starts dismissTimer; the frame loop then respawns the hero, moves to the
 * next level or bonus round, or ends the game through releaseResources.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2 extends FullCanvas implements Runnable {

    /**
     * Frames per second the main loop aims for; run reads it once to get the frame budget, so a
     * change after the loop has started has no effect.
     */
    public int fps = 20;
    /**
     * paint redraws the 12 px HUD strip at the top only while this is set, then clears it;
     * anything that changes lives, score, time or power-ups must set it, or the strip keeps its
     * old contents.
     */
    public boolean hudDirty = true;
    /**
     * Camera offsets in pixels, stored negated: paint translates by (scrollX, scrollY + 12), so a
     * view whose left edge sits at world x 40 has scrollX -40.
     */
    int scrollX;
    int scrollY;
    /**
     * Map cells indexed [row][col]; 0 draws nothing, and a value v draws the 16 px slice of
     * tiledImage starting at (v - 1) * 16.
     */
    byte[][] tiles;
    Image powerupsImage;
    Image ballImage;
    Image tipImage;
    Image barImage;
    Image energyImage;
    Image barFrameImage;
    Image tiledImage;
    /**
     * Images for object ids 0 to 9, loaded by loadLevel on first use and kept while a level still
     * uses that id.
     */
    Image[] tileImages;
    /**
     * Each of these three holds a thread running run(); which loop a thread executes depends on
     * which field refers to it, and setting the field to null or to another thread ends that loop.
     */
    Thread loopThread;
    Thread timerThread;
    Thread spawnThread;
    Image backgroundImage;
    Omix game;
    /**
     * Horizontal background offset in quarter steps of camera movement: scrollCamera adds one for
     * each 4 px the view moves, so the background scrolls slower than the map.
     */
    int scrollUnits;
    /**
     * Vertical background position, 12 at the top of the map and down to about -5 at the bottom,
     * set by scrollCamera.
     */
    int bgY;
    Hero hero;
    Vector shooters;
    /**
     * items and itemTypes are parallel: the Byte at index k of itemTypes is the type of the sprite
     * at index k of items, so both are always added and removed together.
     */
    Vector items;
    Vector itemTypes;
    /**
     * Remaining round time in seconds, counted down by the timer thread; it also sets the energy
     * bar width (timeLeft / 3 px) and is added to the score when a level is cleared.
     */
    int timeLeft;
    String timeText;
    byte menuIndex;
    Sprite hudSprite;
    /**
     * Flipped once per frame, so sprites that advance only while it is set animate at half the
     * frame rate.
     */
    boolean animTick;
    boolean inMenu;
    boolean helpShown;
    boolean blinkOn;
    /**
     * Set when a level or bonus round ends well; the next transition then moves on instead of
     * respawning the hero.
     */
    boolean levelCleared;
    /**
     * Sprites placed by object id 9; moverDirs holds, at the same index, each one's signed step in
     * pixels per frame.
     */
    Sprite[] movers;
    byte[] moverDirs;
    /**
     * Non-null while an end-of-round text is shown over tipImage; the world stops updating until
     * FIRE dismisses it.
     */
    String message;
    /**
     * A bonus round shows the map of level 0, drops items from the top and gives the timer 30
     * seconds.
     */
    boolean bonusRound;
    /**
     * Cell where the hero starts in the current map; a respawn after a lost life builds a new hero
     * there.
     */
    int startCol;
    int startRow;
    BitmapFont font1;
    BitmapFont font2;
    Enemy[] enemies;
    /**
     * Camera movement in pixels not yet turned into a whole scrollUnits step, kept between -3 and
     * 3 by the modulo.
     */
    int scrollRemainder;
    Sound sfxStart;
    Sound sfxDeath;
    Sound sfxPoint;
    /**
     * Static so score, level, lives and difficulty carry over to the next canvas; the constructor
     * compares them to decide whether to start fresh.
     */
    public static int score;
    public static byte level;
    /**
     * Goes negative when the game is over or won; the transition in run then leaves the game, and
     * the next constructor starts again with 3 lives.
     */
    public static byte lives = 3;
    public static byte difficulty;
    public static Sound sfxComplete;
    /**
     * Number of enemy contacts the hero survives by being pushed away; reset to difficulty on each
     * level and respawn.
     */
    byte contactsLeft;
    /**
     * 0 while idle; a FIRE press on a message sets it to 1, each frame then adds one, and once it
     * passes 3 the frame loop runs the transition and sets it back to 0, so the message stays a
     * few frames after the press.
     */
    byte dismissTimer;
    /**
     * keyPressed acts on the index into this array: 0 resumes, 1 quits, 2 opens help.
     */
    public static final String[] menuItems = {
        "CONTINUE", "QUIT GAME", "HELP"
    };
    /**
     * Background image number for each level, loaded as bkg<n>.png; its length, 17, also sets the
     * number of levels, as checkLevelComplete treats level 16 as the last.
     */
    public static final byte[] levelBackgrounds = {
        1, 0, 1, 2, 0, 1, 2, 0, 1, 0, 1, 2, 0, 1, 2, 1, 1
    };
    /**
     * Two-frame sequences for movers: updateMovers sets frameLeft when a mover turns to a positive
     * step and frameRight when it turns to a negative one.
     */
    public static final byte[] frameLeft = {
        0, 1
    };
    public static final byte[] frameRight = {
        2, 3
    };
    public static final byte[] frameStand = {
        4, 5
    };
    /**
     * Sound data for the jingle played when a level starts or the hero respawns; each of these
     * arrays is passed unchanged to a Sound with type 1, and only when sound is on.
     */
    public static final byte[] sfxStartData = {
        2, 'J', ':', '@', 4, 0, -101, '"', 'M', -121, 24, 'A', -121, 24, 'm', -124, 24, 'q', -124,
        24, 'a', -123, -40, 'a', -121, 24, 'A', -122, 24, 'A', -122, 24, 'U', -118, '"', -62, 12, '"', -60, -100, 'a', 6,
        '(', -117, 8, '1', '&', -104, ']', -122, -104, -94, ',', ' ', -60, -102, 'a', 6, 26, 'a', 'v', '(', -101, 8, '0',
        -101, 8, -80, -125, 9, -80, -125, 18, 'q', -122, 'X', 'q', -118, '*', -62, 12, 'I', 'V', 16, 'b', -120, -96, -117,
        18, 'i', -124, 24, -94, 'l', '"', -60, -100, 'a', -90, 24, 'a', 8, 18, -127, '6', 16, 'b', 12, '0', 0
    };
    public static final byte[] sfxDeathData = {
        2, 'J', ':', '@', 4, 0, '#', 28, 'E', -92, ' ', 'B', -120, '7', 2, 16, '3', 3, 16, '!', 'B',
        -48, '!', 'B', 20, ')', 'R', 'u', '!', 2, '(', 0
    };
    public static final byte[] sfxPointData = {
        2, 'J', ':', '@', 4, 0, 23, '$', -126, ',', ',', -61, 'L', 'I', 20, ' ', -45, 18, 'D', -128,
        0
    };
    public static final byte[] sfxHitData = {
        2, 'J', ':', '@', 4, 0, 7, '(', -126, '(', 0
    };
    public static final byte[] sfxCompleteData = {
        2, 'J', ':', '@', 4, 0, '1', 28, -126, -76, '9', 'D', -107, -95, -104, 16, -127, '\n', ' ',
        -83, 18, 'V', -122, 'h', 'r', 4, ' ', 'B', -120, '+', 'D', -103, -95, -54, '(', -86, 0, 0
    };

    public GameCanvas2(Omix omix, Display display, byte startLevel, byte startDifficulty) {
        // The background starts at its top position, matching resetLevel.
        bgY = 12;
        Hero.display = display;
        // A new level or difficulty, or a finished game, starts from zero score and 3 lives;
        // re-entering the same level and difficulty keeps them.
        if(level != startLevel || startDifficulty != difficulty || lives < 0) {
            score = 0;
            lives = 3;
        }
        difficulty = startDifficulty;
        game = omix;
        level = startLevel;
        shooters = new Vector();
        items = new Vector();
        itemTypes = new Vector();
        tileImages = new Image[10];
        // Images load before resetLevel because loadLevel builds the hero with ballImage and
        // enemies with tiledImage; a failed load is only printed and leaves the field null.
        try {
            tiledImage = Image.createImage("/img/tiled.png");
            ballImage = Image.createImage("/img/ball.png");
            powerupsImage = Image.createImage("/img/powerups.png");
            hudSprite = new Sprite(powerupsImage, 0, -3, (byte) 13);
            Shooter.spriteSheet = Image.createImage("/img/snow.png");
            Shooter.projectileImage = Image.createImage("/img/stick.png");
            font1 = new BitmapFont(Image.createImage("/img/alfabet1.png"), 6);
            font2 = new BitmapFont(Image.createImage("/img/alfabet2.png"), 6);
            barImage = Image.createImage("/img/pasek.png");
            barFrameImage = Image.createImage("/img/pasek1.png");
            energyImage = Image.createImage("/img/energia.png");
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        // The sounds exist only when sound is on, so every playSfx call is guarded by soundOn:
        // playSfx stops all five and would fail on a null one.
        if(GameCanvas.soundOn) {
            sfxStart = new Sound(sfxStartData, 1);
            sfxDeath = new Sound(sfxDeathData, 1);
            sfxPoint = new Sound(sfxPointData, 1);
            Hero.shotSound = new Sound(sfxHitData, 1);
            sfxComplete = new Sound(sfxCompleteData, 1);
        }
        // resetLevel creates the timer thread, and in a bonus round the spawn thread, without
        // starting them; they start here, so the clock runs even before startGame starts the frame
        // loop.
        resetLevel();
        timerThread.start();
        if(spawnThread != null) {
            spawnThread.start();
        }
    }

    public final void startGame() {
        // Starts the frame loop once; a second call while it runs does nothing.
        if(loopThread == null) {
            loopThread = new Thread(this);
            loopThread.start();
        }
    }

    /**
     * Clearing loopThread, timerThread and spawnThread ends those loops at their next check; the
     * shooters' threads are joined before returning.
     */
    public final void stopGame() {
        if(loopThread != null) {
            synchronized(this) {
                // notify wakes any thread waiting on this canvas, and the thread fields are
                // cleared under the same lock.
                notify();
                loopThread = null;
                timerThread = null;
                spawnThread = null;
                joinEnemyThreads();
            }
        }
    }

    public final void returnToMenu() {
        // Ends the timer and spawn loops but not the frame loop, which goes on painting the menu;
        // choosing CONTINUE creates fresh threads.
        spawnThread = null;
        timerThread = null;
        inMenu = true;
    }

    public final void run() {
        // A spawn thread skips the later loops because the other fields never refer to it, a timer
        // thread passes straight through the spawn loop, and the frame thread passes through both.
        Thread thread = Thread.currentThread();
        // Bonus round: drop a new item every second
        while(spawnThread == thread) {
            // At most five items fall at once; x = randomInt(136) + 20 ranges 20 to 155, and y -15
            // starts them above the screen.
            if(bonusRound && items.size() < 5) {
                Sprite sprite = spawnItem(randomInt(136) + 20, -15);
                // The low byte of a random int exceeds 50 for 77 of its 256 values, so about 30%
                // of spawned items become type 7, shown with the last frame of the sheet; touching
                // one fails the bonus round in updateItems.
                if((byte) Shooter.random.nextInt() > 50) {
                    // The frame thread removes items only while holding items, so i stays the
                    // sprite's index in both lists until its type is replaced.
                    synchronized(items) {
                        int i = items.indexOf(sprite);
                        byte[] frames = new byte[1];
                        frames[0] = (byte)(sprite.getFrameCount() - 1);
                        sprite.setFrameSequence(frames);
                        itemTypes.removeElementAt(i);
                        itemTypes.insertElementAt(new Byte((byte) 7), i);
                    }
                }
            }
            try {
                Thread.sleep(1000L);
            } catch(Exception exception) {}
        }
        // Countdown timer
        do {
            if(timerThread != thread) {
                break;
            }
            // e.g. timeLeft 125 becomes 124, giving minutes 2 and seconds 4, shown as "2:04".
            if(timeLeft > 0) {
                timeLeft--;
                byte minutes = (byte)(timeLeft / 60);
                byte seconds = (byte)(timeLeft - minutes * 60);
                if(seconds > 9) {
                    timeText = "" + minutes + ":" + seconds;
                } else {
                    timeText = "" + minutes + ":0" + seconds;
                }
                hudDirty = true;
                try {
                    Thread.sleep(1000L);
                } catch(Exception exception2) {}
                continue;
            }
            // At zero in a bonus round, spawning stops while items remain; the loop re-checks
            // without sleeping until they have fallen off or been picked up, then declares the
            // round completed.
            if(bonusRound) {
                if(!items.isEmpty()) {
                    spawnThread = null;
                    continue;
                }
                message = "BONUS ROUND\n COMPLETED!\n GET READY\nFOR LEVEL " + (level + 1);
                try {
                    tipImage = Image.createImage("/img/omix_tip.png");
                } catch(Exception exception1) {}
                levelCleared = true;
                timerThread = null;
                spawnThread = null;
                return;
            }
            // Outside a bonus round, running out of time costs a life unless no live shooter is
            // left; checkLevelComplete clears timerThread itself when the level is cleared, so
            // both paths end this loop.
            if(!checkLevelComplete()) {
                lives--;
                if(lives < 0) {
                    message = "GAME OVER";
                } else {
                    message = "TIME OVER\nLIFE LOST!\n" + lives + " LEFT.";
                }
                try {
                    tipImage = Image.createImage("/img/omix_tip.png");
                } catch(Exception exception3) {}
                timerThread = null;
            }
        } while(true);
        // Main game loop
        int frameDelay = 1000 / fps;
        // frameDelay is the frame budget in ms: 1000 / 20 = 50.
        do {
            if(loopThread != thread) {
                break;
            }
            long startTime = System.currentTimeMillis();
            animTick = !animTick;
            // The transition runs on the frame thread: the timer and spawn threads are stopped and
            // joined first, so no countdown or spawning overlaps the reset.
            if(dismissTimer > 3) {
                try {
                    if(timerThread != null) {
                        Thread timer = timerThread;
                        timerThread = null;
                        timer.join();
                    }
                    if(spawnThread != null) {
                        Thread spawner = spawnThread;
                        spawnThread = null;
                        spawner.join();
                    }
                }
                catch(Exception exception4) {}
                // Game over or game won: clearing loopThread before releaseResources keeps that
                // method from joining the current thread.
                if(lives < 0) {
                    loopThread = null;
                    releaseResources();
                    return;
                }
                if(levelCleared) {
                    tipImage = null;
                    levelCleared = false;
                    // Clearing an even-numbered level leads to a bonus round under the same level
                    // number; clearing the bonus round, or an odd level, advances level, e.g.
                    // level 2, bonus, level 3.
                    if(level % 2 == 0 && !bonusRound) {
                        bonusRound = true;
                    } else {
                        bonusRound = false;
                        level++;
                    }
                    resetLevel();
                } else {
                    // A lost life: map and shooters stay as they are, while the hero is rebuilt at
                    // its start cell with a full 240 s and the camera returns to its start view.
                    tipImage = null;
                    timeLeft = 240;
                    hero = new Hero(tileImages[0], startCol * 16, startRow * 16, 11, ballImage, this);
                    contactsLeft = difficulty;
                    scrollCamera(89, 16 * tiles.length - 104);
                    timerThread = new Thread(this);
                }
                // Shared by both paths: the hero stands still, clearing message lets play resume,
                // and the threads created above start.
                scrollUnits = 0;
                hero.state = 0;
                hero.jumpSpeed = 0;
                hero.fallSpeed = 0;
                message = null;
                if(spawnThread != null) {
                    spawnThread.start();
                }
                if(timerThread != null) {
                    timerThread.start();
                }
                dismissTimer = 0;
                hudDirty = true;
                if(GameCanvas.soundOn) {
                    playSfx(sfxStart);
                }
            }
            // Frames keep repainting while the menu or a message is shown, but the world stays
            // frozen.
            if(!inMenu && message == null) {
                if(!bonusRound) {
                    updateWorld(startTime);
                    scrollCamera(hero.x + hero.frameWidth / 2, hero.y + hero.frameHeight / 2);
                } else {
                    moveItemsDown(startTime);
                }
            }
            repaint(0, 0, 176, 208);
            // serviceRepaints waits for the pending paint to finish, so the next frame's updates
            // never run while this one is drawn.
            serviceRepaints();
            if(dismissTimer > 0) {
                dismissTimer++;
            }
            throttle(thread, startTime, frameDelay);
        } while(true);
    }

    private final void moveItemsDown(long currentTime) {
        // Bonus-round frame: the hero moves, pickups are handled, then each remaining item falls 8
        // px; scrollY stays 0 in a bonus round, so y above 208 means below the screen.
        hero.update(tiles, 16, 16, enemies);
        updateItems();
        int i = items.size();
        for(int j = 0; j < i; j++) {
            Sprite sprite = (Sprite) items.elementAt(j);
            if(sprite.y > 208) {
                synchronized(items) {
                    items.removeElementAt(j);
                    itemTypes.removeElementAt(j);
                }
                // Stepping j and i back makes the item that moves into slot j get handled this
                // frame too.
                j--;
                i--;
                continue;
            }
            sprite.y += 8;
        }
    }

    private final void updateWorld(long currentTime) {
        // Normal-level frame: moves the hero, then items, movers and enemies, then walks the
        // shooters for shots, contacts, kicked heads and removals; it returns as soon as
        // checkLevelComplete reports the level cleared, leaving the remaining shooters untouched.
        hero.update(tiles, 16, 16, enemies);
        // Falling past the map bottom costs a life; setting message freezes play from the next
        // frame and clearing timerThread ends the countdown, e.g. lives 2 becomes 1 and shows "1
        // LIFE LEFT".
        if(hero.y > tiles.length * 16) {
            playDeathSound();
            lives--;
            if(lives >= 0) {
                message = " LIFE LOST!\n";
                if(lives > 1) {
                    message += lives + " LIFES LEFT";
                } else {
                    message += lives + " LIFE LEFT";
                }
            } else {
                message = "\nGAME OVER!";
            }
            try {
                tipImage = Image.createImage("/img/omix_tip.png");
            } catch(Exception exception) {}
            timerThread = null;
        }
        if(items.size() > 0) {
            updateItems();
        }
        updateMovers();
        updateDecorations();
        int i = shooters.size();
        for(int j = 0; j < i; j++) {
            Shooter shooter = (Shooter) shooters.elementAt(j);
            if(shooter.phase != 5) {
                // Visible means inside the view grown by one frame size on each side, with the 12
                // px HUD taken off; only visible shooters can be hit by shots or touch the hero.
                if(shooter.isInside(-scrollX - shooter.frameWidth, -scrollY - 12 - shooter.frameHeight, 176 + 2 * shooter.frameWidth, 208 + 2 * shooter.frameHeight - 12)) {
                    shooter.visible = true;
                } else {
                    shooter.visible = false;
                }
            } else if(shooter.headSprite.isInside(-scrollX - shooter.headSprite.frameWidth, -scrollY - 12 - shooter.headSprite.frameHeight, 176 + 2 * shooter.headSprite.frameWidth, 208 + 2 * shooter.headSprite.frameHeight - 12)) {
                shooter.visible = true;
            } else {
                shooter.visible = false;
                // A head lying still out of view is skipped entirely, without updateState.
                if(shooter.direction == 0) {
                    continue;
                }
            }
            shooter.updateState(tiles, 16, 16, currentTime, hero);
            if(shooter.phase < 5) {
                if(shooter.visible) {
                    // Kind 7 ignores shots. Each hit gives 10 points to kinds below 7 and advance
                    // moves the shooter on; once its phase reaches 5 it is scored and the level
                    // may be cleared. A shot is used up by its first hit and the scan stops there.
                    if(shooter.kind != 7) {
                        Vector shots = hero.getShots();
                        int shotCount = shots.size();
                        for(int k = 0; k < shotCount; k++) {
                            if(((Sprite) shots.elementAt(k)).collidesWith(shooter)) {
                                if(shooter.kind < 7) {
                                    score += 10;
                                    hudDirty = true;
                                }
                                if(shooter.advance(currentTime, hero.shotDelay) >= 5) {
                                    awardPoints(shooter);
                                    if(GameCanvas.soundOn) {
                                        playSfx(sfxComplete);
                                    }
                                    if(checkLevelComplete()) {
                                        return;
                                    }
                                }
                                hero.removeShot(k);
                                k--;
                                shotCount--;
                                break;
                            }
                        }
                    }
                    // Contact with a phase-0 shooter is absorbed by contactsLeft; kind 8 empties it
                    // first, so its touch is always fatal. State 32 is the fatal-hit state that
                    // blocks further checks and input.
                    if(shooter.phase == 0 && hero.state != 32 && hero.collidesWith(shooter)) {
                        if(shooter.kind == 8) {
                            contactsLeft = 0;
                        }
                        if(contactsLeft > 0) {
                            contactsLeft--;
                            bumpHero(shooter);
                        } else {
                            hero.state = 32;
                            playDeathSound();
                        }
                        hero.setFrameSequence(null);
                        hero.setFrame(hero.getFrameCount() - 1);
                    }
                }
                // extraSprite is dropped after its first touch, so it can harm the hero only once.
                if(shooter.extraSprite != null && shooter.extraSprite.collidesWith(hero)) {
                    if(contactsLeft > 0) {
                        contactsLeft--;
                        bumpHero(shooter.extraSprite);
                    } else {
                        hero.state = 32;
                        playDeathSound();
                    }
                    hero.setFrameSequence(null);
                    hero.setFrame(hero.getFrameCount() - 1);
                    shooter.extraSprite = null;
                }
                continue;
            }
            // Phases above 5: the shooter is dropped once it falls below the map, which may clear
            // the level.
            if(shooter.phase != 5) {
                if(shooter.y > tiles.length * 16) {
                    shooters.removeElementAt(j);
                    j--;
                    i--;
                    if(checkLevelComplete()) {
                        return;
                    }
                }
                continue;
            }
            // A head at rest starts moving when the hero touches it in state 16, set by FIRE,
            // taking the hero's facing as its direction.
            if(shooter.direction == 0) {
                if(shooter.visible && hero.state != 32 && hero.collidesWith(shooter.headSprite) && hero.state == 16) {
                    shooter.direction = hero.facing;
                }
                continue;
            }
            // A moving head that leaves the view or the map turns into a random item at its
            // position.
            if(!shooter.headSprite.isInside(-scrollX - shooter.headSprite.frameWidth, -scrollY - 12, 176 + 2 * shooter.headSprite.frameWidth, 208 + 2 * shooter.headSprite.frameHeight) || shooter.headSprite.x + shooter.headSprite.frameWidth > 16 * tiles[0].length || shooter.headSprite.y + shooter.headSprite.frameHeight + 2 > 16 * tiles.length) {
                spawnItem(shooter.headSprite.x + shooter.headSprite.frameWidth / 2, shooter.headSprite.y);
                shooters.removeElementAt(j);
                j--;
                i--;
                continue;
            }
            // A moving head knocks out the first live visible shooter it overlaps unless that one
            // is kind 8; the target goes to phase 6, loses its thread and leaves an item.
            Shooter target = findOverlap(j);
            if(target != null && target.kind != 8) {
                awardPoints(target);
                if(GameCanvas.soundOn) {
                    playSfx(sfxComplete);
                }
                target.phase = 6;
                target.thread = null;
                if(checkLevelComplete()) {
                    return;
                }
                spawnItem(target.x, target.y);
            }
        }
    }

    private final void awardPoints(Shooter shooter) {
        // Points by kind: kinds 0 to 4 give 10 to 50 (kind 3 gives 3 * 10 + 10 = 40), kind 6 gives
        // 50, kind 7 gives 100; kind 5 and kinds above 7 give nothing here.
        if(shooter.kind < 5) {
            score += shooter.kind * 10 + 10;
        } else if(shooter.kind == 6) {
            score += 50;
        } else if(shooter.kind == 7) {
            score += 100;
        }
        hudDirty = true;
    }

    private final void bumpHero(Sprite sprite) {
        // Pushes the hero away after a survived contact: with jumpSpeed positive it moves 10 px
        // down and loses that speed, with fallSpeed positive it moves 5 px up with jumpSpeed -30,
        // otherwise it moves 20 px sideways, left when its right edge lies left of the sprite's.
        if(hero.jumpSpeed > 0) {
            hero.y += 10;
            hero.jumpSpeed = 0;
        } else if(hero.fallSpeed > 0) {
            hero.y -= 5;
            hero.jumpSpeed = -30;
        } else if(hero.x + hero.frameWidth < sprite.x + sprite.frameWidth) {
            hero.x -= 20;
        } else {
            hero.x += 20;
        }
    }

    private final void updateDecorations() {
        // Enemies are stepped against the map once per frame; the same array is passed to
        // hero.update.
        for(int i = 0; i < enemies.length; i++) {
            enemies[i].update(tiles, 16, 16);
        }
    }

    private final boolean checkLevelComplete() {
        boolean cleared;
        // A level counts as cleared when no shooter of kind below 7 remains in a phase below 5, so
        // kinds 7 and 8 never hold it up. Clearing adds 100 plus the seconds left, e.g. 95 s left
        // adds 195.
        if(!shooters.isEmpty()) {
            cleared = true;
            for(int i = 0; i < shooters.size(); i++) {
                Shooter shooter = (Shooter) shooters.elementAt(i);
                if(shooter.phase < 5 && shooter.kind < 7) {
                    cleared = false;
                    break;
                }
            }
        } else {
            cleared = true;
        }
        if(cleared) {
            score += 100;
            score += timeLeft;
            // Level 16 is the last: instead of advancing, the won game is marked with lives -1,
            // which the transition handles like game over.
            if(level + 1 < levelBackgrounds.length) {
                message = "WELL DONE!\n LEVEL " + level + "\nCOMPLETED!";
                levelCleared = true;
            } else {
                message = " WELL DONE!!!\nTHE SEALS ARE\n  SAVE NOW!\n THANK YOU!";
                lives = -1;
            }
            try {
                tipImage = Image.createImage("/img/omix_tip.png");
            } catch(Exception exception) {}
            timerThread = null;
            if(GameCanvas.soundOn) {
                playSfx(sfxPoint);
            }
        }
        return cleared;
    }

    private final void updateMovers() {
        if(movers == null) {
            return;
        }
        // Each mover moves by its step every frame and reverses at a map edge, undoing that step
        // so it never stays outside, or when tileCollision returns nonzero, called with 8 while
        // the step is positive and 4 while negative.
        for(int i = 0; i < movers.length; i++) {
            movers[i].x += moverDirs[i];
            if(animTick) {
                movers[i].nextFrame();
            }
            if(movers[i].x + movers[i].frameWidth > tiles[0].length * 16) {
                movers[i].x -= moverDirs[i];
                moverDirs[i] = (byte)(-moverDirs[i]);
                movers[i].setFrameSequence(frameRight);
                continue;
            }
            if(movers[i].x < 0) {
                movers[i].x -= moverDirs[i];
                moverDirs[i] = (byte)(-moverDirs[i]);
                movers[i].setFrameSequence(frameLeft);
                continue;
            }
            if(moverDirs[i] >= 0) {
                if(movers[i].tileCollision(tiles, 8, (byte) 3, 16, 16) != 0) {
                    moverDirs[i] = (byte)(-moverDirs[i]);
                    movers[i].setFrameSequence(frameRight);
                }
            } else if(movers[i].tileCollision(tiles, 4, (byte) 3, 16, 16) != 0) {
                moverDirs[i] = (byte)(-moverDirs[i]);
                movers[i].setFrameSequence(frameLeft);
            }
        }

    }

    private final void updateItems() {
        // A touched item applies the effect of its type and is removed; untouched ones animate
        // every second frame. The HUD flag and pickup sound follow once, however many of types 0
        // to 5 were taken this frame.
        int i = items.size();
        int pickups = 0;
        for(int k = 0; k < i; k++) {
            Sprite sprite = (Sprite) items.elementAt(k);
            if(sprite.collidesWith(hero)) {
                switch((Byte) itemTypes.elementAt(k)) {
                    case 0:
                        hero.maxDistance = 6;
                        pickups = 1;
                        break;

                    case 1:
                        hero.shotDelay = 2;
                        pickups = 1;
                        break;

                    case 2:
                        // Lives stop at 9 because the HUD draws them as a single digit.
                        lives++;
                        if(lives >= 10) {
                            lives = 9;
                        }
                        pickups = 1;
                        break;

                    case 3:
                        score += 100;
                        pickups = 1;
                        break;

                    case 4:
                        score += 75;
                        pickups = 1;
                        break;

                    case 5:
                        score += 50;
                        pickups = 1;
                        break;

                    // Type 7 appears only in bonus rounds: touching it ends the round as failed
                    // yet still sets levelCleared, so play moves on to the next level; the method
                    // returns before removing the item.
                    case 7:
                        spawnThread = null;
                        timerThread = null;
                        try {
                            tipImage = Image.createImage("/img/omix_tip.png");
                        } catch(Exception exception) {}
                        message = "BONUS ROUND\n  FAILED!\n GET READY\nFOR LEVEL " + (level + 1);
                        levelCleared = true;
                        return;

                    case 6:
                    default:
                        break;
                }
                // Both lists shrink at k together, holding items as the spawner does; k and i are
                // stepped back so the next item isn't skipped.
                synchronized(items) {
                    items.removeElementAt(k);
                    itemTypes.removeElementAt(k);
                }
                k--;
                i--;
                continue;
            }
            if(animTick) {
                sprite.nextFrame();
            }
        }
        if(pickups != 0) {
            hudDirty = true;
            if(GameCanvas.soundOn) {
                playSfx(sfxPoint);
            }
        }
    }

    private final Sprite spawnItem(int x, int y) {
        // e.g. roll 80 falls in 72 to 89, giving type 4 with frames 8 and 9. The odds are 10% type
        // 0, 10% type 1, 2% type 2, 50% type 5, 18% type 4 and 10% type 3.
        int roll = randomInt(100);
        byte type;
        if(roll < 10) {
            type = 0;
        } else if(roll < 20) {
            type = 1;
        } else if(roll < 22) {
            type = 2;
        } else if(roll < 72) {
            type = 5;
        } else if(roll < 90) {
            type = 4;
        } else {
            type = 3;
        }
        Sprite sprite = new Sprite(powerupsImage, x, y, (byte) 13);
        sprite.setFrameSequence(new byte[] {
                    (byte)(type * 2), (byte)(type * 2 + 1)
                });
        // The sprite joins both lists at the same index before it is returned, so a caller that
        // changes its type must keep them in step.
        items.addElement(sprite);
        itemTypes.addElement(new Byte(type));
        return sprite;
    }

    private final Shooter findOverlap(int idx) {
        // Returns the first other shooter, in list order, that is in a phase below 5, visible and
        // overlapped by the head of the shooter at idx, or null.
        int i = shooters.size();
        Sprite head = ((Shooter) shooters.elementAt(idx)).headSprite;
        for(int j = 0; j < i; j++) {
            if(j != idx) {
                Shooter shooter = (Shooter) shooters.elementAt(j);
                if(shooter.phase < 5 && shooter.visible && head.collidesWith(shooter)) {
                    return shooter;
                }
            }
        }

        return null;
    }

    /**
     * Centers the view on world point (x, y): 88 is half the 176 px width and 98 (104 - 6) half of
     * the 196 px play area. Each axis updates only when the new view's far edge stays inside the
     * map, among the checks below; otherwise the previous offset is kept.
     */
    private final void scrollCamera(int x, int y) {
        int newScrollX = -(x - 88);
        int newScrollY = -(y - 104 + 6);
        // With scrollX the negated old left edge, -newScrollX - scrollX is the new left edge plus
        // the old one, so the view moves only while that sum is positive.
        if(-newScrollX - scrollX > 0 && -newScrollX + 176 < tiles[0].length * 16) {
            // e.g. moving the view 10 px right adds -10, so scrollUnits drops by 2 and -2 is kept
            // for next time.
            scrollRemainder += newScrollX - scrollX;
            int units = scrollRemainder / 4;
            if(units != 0) {
                scrollUnits += units;
                scrollRemainder %= 4;
            }
            scrollX = newScrollX;
        }
        int mapHeight = tiles.length * 16;
        if(-newScrollY - scrollY > 0 && -newScrollY + 208 - 12 < mapHeight) {
            // e.g. map height 400 and view top 96: 96 * 100 / 192 = 50, 50 * 17 / 100 = 8, so bgY
            // = 4; the background rises by up to 17 px between the top and the bottom of the map.
            bgY = 12 - -newScrollY * 100 / (mapHeight - 208) * 17 / 100;
            scrollY = newScrollY;
        }
    }

    public final void drawTiles(Graphics g) {
        // Expects the graphics already translated to world coordinates, so the clip read here is
        // in world pixels too; only cells meeting the view are visited, e.g. scrollX -40 gives
        // columns 2 up to (40 + 176) / 16 + 1 = 14, capped by the map width.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipMaxX = clipX + g.getClipWidth();
        int clipMaxY = clipY + g.getClipHeight();
        int firstRow = Math.max(-scrollY / 16, 0);
        int endRow = Math.min((-scrollY + 208 - 12) / 16 + 1, tiles.length);
        int firstCol = Math.max(-scrollX / 16, 0);
        int endCol = Math.min((-scrollX + 176) / 16 + 1, tiles[0].length);
        int cellY = firstRow * 16;
        for(int row = firstRow; row < endRow; row++) {
            int cellX = firstCol * 16;
            for(int col = firstCol; col < endCol; col++) {
                if(tiles[row][col] != 0) {
                    // Each cell clips to its own square within the caller's clip and draws the
                    // whole tile strip shifted left so one 16 px slice shows: value 3 places the
                    // strip at cellX - 32.
                    int drawX = Math.max(cellX, clipX);
                    int drawY = Math.max(cellY, clipY);
                    int drawWidth = Math.min(cellX + 16, clipMaxX) - drawX;
                    int drawHeight = Math.min(cellY + 16, clipMaxY) - drawY;
                    g.setClip(drawX, drawY, drawWidth, drawHeight);
                    g.drawImage(tiledImage, cellX - (tiles[row][col] - 1) * 16, cellY, Graphics.TOP | Graphics.LEFT);
                }
                cellX += 16;
            }

            cellY += 16;
        }

        // Restores the caller's clip, which the per-cell clipping replaced.
        g.setClip(clipX, clipY, clipMaxX - clipX, clipMaxY - clipY);
    }

    private final void drawBackground(Graphics g) {
        // Draws three copies side by side from offset, which can be negative, e.g. width 100 and
        // scrollUnits -130 give -30 and copies at -30, 70 and 170.
        if(backgroundImage != null) {
            int width = backgroundImage.getWidth();
            int offset = scrollUnits % width;
            g.drawImage(backgroundImage, offset, bgY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(backgroundImage, offset + width, bgY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(backgroundImage, offset + 2 * width, bgY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void paint(Graphics g) {
        // The HUD strip is drawn only when hudDirty; the play area is then clipped to y 12 to 208,
        // so world drawing never overwrites the strip.
        g.setClip(0, 0, 176, 208);
        if(!inMenu) {
            if(hudDirty) {
                g.drawImage(barImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                font2.drawChar((char)(lives + '0'), 30, 1, g);
                hudSprite.y = -3;
                if(hero.maxDistance > 4) {
                    hudSprite.setFrame(1);
                    hudSprite.x = 36;
                    hudSprite.draw(g);
                }
                if(hero.shotDelay > 1) {
                    hudSprite.setFrame(3);
                    hudSprite.x = 52;
                    hudSprite.draw(g);
                }
                // The energy bar shows timeLeft / 3 px of its image: 240 s shows 80 px, 30 s shows
                // 10 px.
                g.setClip(68, 1, timeLeft / 3, 12);
                g.drawImage(energyImage, 68, 1, Graphics.TOP | Graphics.LEFT);
                String s = "" + score;
                // Right-aligned: each character is charWidth wide, so the string starts at 176
                // minus its total width.
                font2.drawString(s, 176 - s.length() * font2.charWidth, 1, g, false);
                hudDirty = false;
            }
            g.setClip(0, 12, 176, 196);
            drawBackground(g);
            // The translation maps world coordinates to the screen below the HUD, so each sprite
            // draws at its world position; the drawing order decides what lies on top, from tiles
            // up to movers.
            g.translate(scrollX, scrollY + 12);
            drawTiles(g);
            for(int i = 0; i < enemies.length; i++) {
                enemies[i].draw(g);
            }

            hero.draw(g);
            int shooterCount = shooters.size();
            for(int i = 0; i < shooterCount; i++) {
                ((Shooter) shooters.elementAt(i)).draw(g);
            }

            int itemCount = items.size();
            for(int i = 0; i < itemCount; i++) {
                ((Sprite) items.elementAt(i)).draw(g);
            }

            if(movers != null) {
                for(int i = 0; i < movers.length; i++)
                {
                    movers[i].draw(g);
                }
            }
			
            g.translate(-scrollX, -(scrollY + 12));
            // With the translation undone, the frame overlay and any message draw in screen
            // coordinates, the message over the tip image anchored at the bottom.
            g.drawImage(barFrameImage, 0, 12, Graphics.TOP | Graphics.LEFT);
            if(tipImage != null) {
                g.setClip(0, 0, 176, 208);
                g.drawImage(tipImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
                font1.drawString(message, 76, 75, g, false);
            }
        } else {
            g.setColor(0x439ad3);
            g.fillRect(0, 0, 176, 208);
            if(!helpShown) {
                // Each entry takes two line heights and the block is centered vertically, e.g.
                // with a line height of 8, (208 - 48) / 2 = 80.
                int itemY = (208 - menuItems.length * 2 * font1.lineHeight) / 2;
                for(int i = 0; i < menuItems.length; i++) {
                    int itemX = (176 - menuItems[i].length() * font1.charWidth) / 2;
                    if(i == menuIndex) {
                        font2.drawString(menuItems[i], itemX, itemY, g, false);
                    } else {
                        font1.drawString(menuItems[i], itemX, itemY, g, false);
                    }
                    itemY += font1.lineHeight * 2;
                }

            } else if(menuIndex == 2) {
                String title = "HELP";
                g.setColor(0xffffff);
                font1.drawString(title, 0, font1.lineHeight, g, true);
                g.drawLine((176 - title.length() * font1.charWidth) / 2, font1.lineHeight * 2, (176 + title.length() * font1.charWidth) / 2, font1.lineHeight * 2);
                font1.drawString("4 LEFT\n6 RIGHT\n2 JUMP\n5 THROW AND KICK", 0, font1.lineHeight * 4, g, true);
                title = "SYMBOLS";
                font1.drawString(title, 0, 70, g, true);
                g.drawLine((176 - title.length() * font1.charWidth) / 2, 70 + font1.lineHeight, (176 + title.length() * font1.charWidth) / 2, 70 + font1.lineHeight);
                hudSprite.y = 70;
                hudSprite.x = 44;
                int offset = (hudSprite.frameHeight - font1.lineHeight) / 2;
                for(int i = 0; i < 6; i++) {
                    hudSprite.setFrame(i * 2);
                    if(blinkOn) {
                        hudSprite.nextFrame();
                    }
                    hudSprite.y += hudSprite.frameHeight;
                    hudSprite.draw(g);
                    font1.drawString(GameCanvas.powerUpNames[i], hudSprite.x + hudSprite.frameWidth + 3, hudSprite.y + offset, g, false);
                }

                if(animTick) {
                    blinkOn = !blinkOn;
                }
            }
        }
    }

    /**
     * In the menu any key first closes the help page.
     */
    protected final void keyPressed(int keyCode) {
        if(inMenu) {
            if(helpShown) {
                helpShown = false;
            } else {
                switch(getGameAction(keyCode)) {
                    // UP and DOWN wrap around the three entries.
                    case FullCanvas.UP:
                        menuIndex--;
                        if(menuIndex < 0) {
                            menuIndex = (byte)(menuItems.length - 1);
                        }
                        break;

                    case FullCanvas.DOWN:
                        menuIndex++;
                        if(menuIndex >= menuItems.length) {
                            menuIndex = 0;
                        }
                        break;

                    case FullCanvas.FIRE:
                        // CONTINUE needs new threads because entering the menu cleared the timer
                        // and spawn fields, which ended their loops.
                        if(menuIndex == 0) {
                            timerThread = new Thread(this);
                            timerThread.start();
                            if(bonusRound) {
                                spawnThread = new Thread(this);
                                spawnThread.start();
                            }
                            inMenu = false;
                            helpShown = false;
                        } else if(menuIndex == 1) {
                            // QUIT joins the timer and spawn threads; releaseResources then joins
                            // the frame thread and returns control through game.handleMenu(0).
                            try {
                                if(timerThread != null) {
                                    Thread timer = timerThread;
                                    timerThread = null;
                                    timer.join();
                                }
                                if(spawnThread != null) {
                                    Thread spawner = spawnThread;
                                    spawnThread = null;
                                    spawner.join();
                                }
                            }
                            catch(Exception exception1) {}
                            releaseResources();
                        } else {
                            helpShown = true;
                        }
                        break;

                    default:
                        break;
                }
            }
            return;
        }
        // While a message shows only FIRE counts: it starts dismissTimer for the transition.
        if(message != null) {
            if(getGameAction(keyCode) == FullCanvas.FIRE) {
                dismissTimer = 1;
            }
            return;
        }
        // In state 32 the hero ignores all input, the menu keys included.
        if(hero.state == 32) {
            return;
        }
        // -6 and -7 are the soft-key codes on this platform; they open the menu just as
        // returnToMenu does.
        if(keyCode == -6 || keyCode == -7) {
            spawnThread = null;
            timerThread = null;
            inMenu = true;
            return;
        }
        // Each key sets a hero.state code that hero.update acts on; keyReleased sets it back to 0.
        switch(getGameAction(keyCode)) {
            case FullCanvas.UP:
                hero.state = 4;
                if(hero.facing == 1) {
                    hero.setFrameSequence(Hero.fireFrames);
                } else {
                    hero.setFrameSequence(Hero.jumpFrames);
                }
                break;

            case FullCanvas.LEFT:
                hero.facing = 1;
                hero.state = 1;
                if(hero.jumpSpeed == 0 && hero.fallSpeed == 0) {
                    hero.setFrameSequence(Hero.walkAltFrames);
                } else {
                    hero.setFrameSequence(Hero.fireFrames);
                }
                break;

            case FullCanvas.RIGHT:
                hero.facing = 2;
                hero.state = 2;
                if(hero.jumpSpeed == 0 && hero.fallSpeed == 0) {
                    hero.setFrameSequence(Hero.walkFrames);
                } else {
                    hero.setFrameSequence(Hero.jumpFrames);
                }
                break;

            case FullCanvas.DOWN:
                hero.nextFrame();
                hero.state = 8;
                break;

            case FullCanvas.FIRE:
                // State 16 is also what lets a touched head at rest be kicked in updateWorld; each
                // press adds a shot, up to 3.
                hero.state = 16;
                if(hero.shotsLeft < 3) {
                    hero.shotsLeft++;
                }
                break;

            default:
                // Keys 1 and 3 set states 5 and 6, facing left and right.
                if(keyCode == FullCanvas.KEY_NUM1) {
                    hero.state = 5;
                    hero.facing = 1;
                    hero.setFrameSequence(Hero.fireFrames);
                } else if(keyCode == FullCanvas.KEY_NUM3) {
                    hero.state = 6;
                    hero.facing = 2;
                    hero.setFrameSequence(Hero.jumpFrames);
                }
                break;
        }
    }

    protected final void keyReleased(int keyCode) {
        // hero is null before the first level loads and after releaseResources. Any release stops
        // the hero's action, except state 32, which lasts until the transition resets it.
        if(hero == null) {
            return;
        }
        if(hero.state != 32) {
            hero.state = 0;
        }
    }

    private final void releaseResources() {
        // run clears loopThread before calling here, so the frame thread never waits on itself.
        try {
            if(loopThread != null) {
                Thread thread = loopThread;
                loopThread = null;
                thread.join();
            }
        }
        catch(Exception exception) {}
        // The sounds exist only when soundOn is set, matching the constructor.
        if(GameCanvas.soundOn) {
            sfxStart.release();
            sfxDeath.release();
            sfxPoint.release();
            Hero.shotSound.release();
            sfxComplete.release();
        }
        hero = null;
        ballImage = null;
        powerupsImage = null;
        backgroundImage = null;
        joinEnemyThreads();
        shooters.removeAllElements();
        for(int i = 0; i < tileImages.length; i++) {
            tileImages[i] = null;
        }

        tileImages = null;
        Shooter.spriteSheet = null;
        Shooter.projectileImage = null;
        tiledImage = null;
        font1 = null;
        font2 = null;
        tipImage = null;
        energyImage = null;
        barImage = null;
        // Frees the game screen's images and sounds and stops the shooters' threads before handing
        // control back with menu 0.
        game.handleMenu(0);
    }

    private final void resetLevel() {
        // Prepares a level or bonus round from scratch: lists and camera are cleared, the map is
        // loaded (level 0's for a bonus round), time and background are set, and the timer thread,
        // plus the spawn thread in a bonus round, is created for the caller to start.
        shooters.removeAllElements();
        items.removeAllElements();
        itemTypes.removeAllElements();
        if(hero != null) {
            hero.clearShots();
        }
        movers = null;
        moverDirs = null;
        backgroundImage = null;
        scrollUnits = 0;
        bgY = 12;
        scrollX = 0;
        scrollY = 0;
        if(!bonusRound) {
            loadLevel(level);
            scrollCamera(89, 16 * tiles.length - 104);
            timeLeft = 240;
        } else {
            loadLevel(0);
            spawnThread = new Thread(this);
            timeLeft = 30;
        }
        try {
            byte index = level;
            if(bonusRound) {
                index = 0;
            }
            // e.g. level 3 loads bkg2.png; a bonus round always uses index 0.
            backgroundImage = Image.createImage("/img/bkg" + levelBackgrounds[index] + ".png");
        }
        catch(Exception exception) {}
        contactsLeft = difficulty;
        timerThread = new Thread(this);
        if(GameCanvas.soundOn) {
            playSfx(sfxStart);
        }
    }

    public final void loadLevel(int index) {
        // After skipping index '%' separators, a level holds its row count, its column count, then
        // one byte per cell in row order. After parsing, movers and enemies become arrays and
        // images of ids not named in this level are dropped.
        tiles = null;
        Vector moverSprites = new Vector();
        Vector moverSteps = new Vector();
        Vector enemyList = new Vector();
        boolean[] imageUsed = new boolean[tileImages.length];
        InputStream inputstream = null;
        try {
            inputstream = getClass().getResourceAsStream("/levels.dat");
            // Levels are separated by '%'; skip to the requested one
            for(int j = 0; j < index; j++) {
                while(inputstream.read() != '%') ;
            }

            // Java evaluates the first read as the row count and the second as the column count.
            tiles = new byte[inputstream.read()][inputstream.read()];
            int row = 0;
            int col = 0;
            byte code;
            // read returns -1 at end of file and the cast keeps it -1, which ends the last level.
            while((code = (byte) inputstream.read()) != -1)
            {
                // The column wraps before a byte is stored, so the row only advances when the next
                // cell's byte arrives.
                if(col == tiles[0].length) {
                    row++;
                    col = 0;
                }
                // Bytes below 64 place objects, the rest are tile indices offset by 64
                if(code < 64) {
                    // Object codes start at '0' (48): the id is byte - 48 and its cell
                    // stays empty unless set below. A byte below 48, such as the '%'
                    // before the next level, gives a negative index into imageUsed; the
                    // IndexOutOfBoundsException caught at the end stops parsing with the
                    // cells read so far.
                    byte id = (byte)(code - '0');
                    if(id < tileImages.length) {
                        imageUsed[id] = true;
                        if(tileImages[id] == null) {
                            try {
                                tileImages[id] = Image.createImage("/img/h" + id + ".png");
                            }
                            catch(Exception exception2) {}
                        }
                    }
                    // Id 0 marks the hero's start cell; the hero is created once and only moved on
                    // later levels.
                    if(id == 0) {
                        if(hero == null) {
                            hero = new Hero(tileImages[id], col * 16, row * 16, 11, ballImage, this);
                        } else {
                            hero.setPosition(col * 16, row * 16);
                        }
                        startCol = col;
                        startRow = row;
                    } else if(id == 9) {
                        Sprite sprite = new Sprite(tileImages[id], col * 16, row * 16, (byte) 4);
                        sprite.setFrameSequence(frameLeft);
                        moverSprites.addElement(sprite);
                        moverSteps.addElement(new Byte((byte) 1));
                        tiles[row][col] = 2;
                    } else if(id == 11) {
                        enemyList.addElement(new Enemy(tiledImage, col * 16, row * 16, false));
                    } else if(id == 12) {
                        enemyList.addElement(new Enemy(tiledImage, col * 16, row * 16, true));
                    } else {
                        shooters.addElement(new Shooter(tileImages[id], col * 16, row * 16, id));
                        if(id == 8 && tiles[row - 1][col] == 2) {
                            tiles[row][col] = 2;
                        }
                    }
                    col++;
                    continue;
                }
                // Bytes of 64 and above become tile value byte - 64.
                tiles[row][col++] = (byte)(code - 64);
            }
            inputstream.close();
        }
        catch(IndexOutOfBoundsException exception) {
            // The usual end of a level that another one follows.
            try {
                inputstream.close();
            } catch(IOException exception2) {}
        }
        catch(IOException exception1) {
            exception1.printStackTrace();
        }
        movers = new Sprite[moverSprites.size()];
        moverDirs = new byte[movers.length];
        for(int i = 0; i < moverSprites.size(); i++) {
            movers[i] = (Sprite) moverSprites.elementAt(i);
            moverDirs[i] = ((Byte) moverSteps.elementAt(i)).byteValue();
        }

        moverSprites.removeAllElements();
        moverSteps.removeAllElements();
        enemies = new Enemy[enemyList.size()];
        for(int i = 0; i < enemies.length; i++) {
            enemies[i] = (Enemy) enemyList.elementAt(i);
        }

        enemyList.removeAllElements();
        // Images loaded for earlier levels but not named in this one are released.
        for(int i = 0; i < imageUsed.length; i++) {
            if(!imageUsed[i]) {
                tileImages[i] = null;
            }
        }
    }

    private final void joinEnemyThreads() {
        // Collects each shooter's thread and clears its field, then waits for them all; an
        // exception from one join skips the rest.
        Vector threads = new Vector();
        for(int i = 0; i < shooters.size(); i++) {
            Shooter shooter = (Shooter) shooters.elementAt(i);
            if(shooter.thread != null) {
                threads.addElement(shooter.thread);
                shooter.thread = null;
            }
        }

        try {
            for(int j = 0; j < threads.size(); j++) {
                ((Thread) threads.elementAt(j)).join();
            }

        }
        catch(Exception exception) {}
        threads.removeAllElements();
    }

    /**
     * Sleeps the rest of the budget targetDelay, but at least 5 ms. E.g. with 50 ms and a 38 ms
     * frame it sleeps 12 and returns 1; a 47 ms frame sleeps 5 and returns -1; otherwise 0.
     */
    private final int throttle(Thread thread, long startTime, int targetDelay) {
        int result = 0;
        int actualDelay = (int)(targetDelay - (System.currentTimeMillis() - startTime));
        if(actualDelay > 10) {
            result = 1;
        } else if(actualDelay < 5) {
            actualDelay = 5;
            result = -1;
        }
        try {
            Thread.sleep(actualDelay);
        }
        catch(Exception exception) {}
        return result;
    }

    // Uniform random integer in [0, bound)
    public final int randomInt(int bound) {
        // For a power of two the top bits of a 31-bit random value are used: with bound 8, (8 *
        // bits) >> 31 keeps its top three bits, 0 to 7.
        if((bound & -bound) == bound) {
            return (int)((long) bound * (Shooter.random.nextInt() >>> 1) >> 31);
        }
        int bits;
        int value;
        // Otherwise values from the last, incomplete block of bound are rejected so each remainder
        // is equally likely; the test detects that block by int overflow.
        do {
            bits = Shooter.random.nextInt() >>> 1;
            value = bits % bound;
        } while(bits - value + (bound - 1) < 0);
        return value;
    }

    private final void playDeathSound() {
        if(GameCanvas.soundOn) {
            playSfx(sfxDeath);
        }
    }

    public final void playSfx(Sound sound) {
        // Stops all five sounds first so only one plays at a time; all five must exist, so callers
        // check soundOn.
        sfxStart.stop();
        sfxDeath.stop();
        sfxPoint.stop();
        Hero.shotSound.stop();
        sfxComplete.stop();
        sound.play(1);
    }
}
