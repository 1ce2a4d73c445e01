/*
 * Runs the splash, the main menu and the Help, Credits, Highscore and Settings pages. keyPressed
 * only sets flags or changes a few indices, and the game thread in run reads those flags, moves
 * all animation forward, changes screen, repaints and then sleeps to keep about targetFps frames a
 * second. The byte screen picks what both paint and run do: 0 is the splash, 1 the menu, and 2 to
 * 5 the pages reached from menu items 1 to 4. Confirming a new game, or quitting, stops the loop
 * by clearing gameThread and passes control to game.handleMenu.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    
    /**
     * run divides 1000 by this once, before its loop, so 20 gives a 50 ms frame budget and later
     * changes have no effect.
     */
    public int targetFps = 20;
    /**
     * run loops only while this holds the thread running it, so setting it to anything else ends
     * the loop at the next check.
     */
    public Thread gameThread;
    
    Omix game;
    Sprite[] sprites;
    Sprite symbolSprite;
    /**
     * launched turns true once an icon has finished sliding left; from then on posX and posY hold
     * a fixed-point point 8 px right of and below its corner, relative to the screen centre,
     * because paint draws icons with the origin moved to (88, 104).
     */
    boolean[] launched;
    long[] posX, posY;
    /**
     * Title animation state for screens 2 to 5: a fixed-point title offset and the sine and cosine
     * of a -18 degree step, all set when a page is opened.
     */
    long offsetX, offsetY, sinTilt, cosTilt, tiltAngle;
    /**
     * angle is -3.6 degrees in radians, so 100 rotation steps make a full turn, about 5 seconds at
     * 20 frames a second.
     */
    long angle, sinBase, cosBase;
    
    byte screen;
    /**
     * pendingIndex holds the menu item or level being moved to until the slide reaches its
     * midpoint; optionIndex is the Settings row, 0 to 2.
     */
    byte selectedItem, optionIndex, pendingIndex;
    /**
     * keyPressed sets these and run clears them once handled, except that selectPressed stays set
     * while a page is open so the next key press can go back to the menu.
     */
    boolean nextPressed, prevPressed, selectPressed;
    boolean introDone, helpToggle, movingBack;
    /**
     * animCounter counts down the frames of the current slide or title animation, and keyPressed
     * ignores keys until it is 0.
     */
    byte animCounter, levelIndex = 1;
    /**
     * Null on the main menu; after NEW GAME it holds the intro text or LEVEL, and run and paint
     * switch to start or level-choice handling.
     */
    String message;
    /**
     * A slide moves these by 5 and 3 px a frame, which over 8 frames cancels the 40 and 24 px per
     * index that paint adds, so each finished menu slide ends back at (88, 84).
     */
    int menuX = 88, menuY = 84;
    boolean blink;
    
    Image background, tipImage;
    BitmapFont alphabetFont1, alphabetFont2;
    
    public static final String[] menuItems = {"NEW GAME", "HELP", "CREDITS", "HIGHSCORE", "SETTINGS", "QUIT GAME"};
    public static final String[] optionNames = {"SOUND", "DIFFICULTY ", "BACK"};
    public static final String[] onOffNames = {" ON", " OFF"};
    public static final String[] difficultyNames = {"HIGH", "MED", "LOW"};
    public static boolean soundOn = true;
    public static final String[] powerUpNames = {"EXTRA THROW", "EXTRA POWER", "EXTRA LIFE", "100 POINTS", "75 POINTS", "50 POINTS"};
    
    /**
     * Image load failures are swallowed and leave that field null. The six icons share one
     * 13-frame strip, each gets the two-frame sequence 2i, 2i+1, and each starts 33 px right of
     * the one before (x 62, 95, ... 227) so they reach the orbit one after another.
     */
    public GameCanvas(Omix g, int startScreen) {
        game = g;
        Image img = null;
        
        try {
            if (startScreen == 0) {
                background = Image.createImage("/img/splash.png");
            } else {
                background = Image.createImage("/img/bkg0.png");
            }
            tipImage = Image.createImage("/img/omix_tip.png");
            img = Image.createImage("/img/powerups.png");
            alphabetFont1 = new BitmapFont(Image.createImage("/img/alfabet1.png"), 6);
            alphabetFont2 = new BitmapFont(Image.createImage("/img/alfabet2.png"), 6);
        } catch (Exception e) {}
        
        screen = (byte) startScreen;
        sprites = new Sprite[6];
        // The byte cast selects the Sprite constructor that takes a frame count; an int would be
        // read as a frame width.
        symbolSprite = new Sprite(img, 0, 0, (byte) 13);
        symbolSprite.x = 44;
        launched = new boolean[6];
        posX = new long[6];
        posY = new long[6];
        
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new Sprite(img, 78 + i * 33 - 16, 62, (byte) 13);
            byte[] seq = new byte[2];
            seq[0] = (byte) (i * 2);
            seq[1] = (byte) (seq[0] + 1);
            sprites[i].setFrameSequence(seq);
        }
        
        // Converts -3.6 degrees to radians as degrees times PI over 180 in fixed point; the sine
        // and cosine are worked out once and reused every frame.
        angle = FixedMath.parseFixed("-3.6");
        angle = FixedMath.multiply(angle, FixedMath.PI);
        angle = FixedMath.divide(angle, FixedMath.toFixed(180));
        sinBase = FixedMath.sin(angle);
        cosBase = FixedMath.cos(angle);
    }
    
    /**
     * Drawing assumes a 176 x 208 screen; a background narrower than 176 px is drawn again to its
     * right to fill the width.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, 176, 208);
        
        if (background != null) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            int bgWidth = background.getWidth();
            if (bgWidth < 176) {
                g.drawImage(background, bgWidth, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        
        switch (screen) {
            case 1:
                g.drawImage(tipImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
                // Icon positions are relative to the screen centre, so the origin moves there and
                // is put back afterwards.
                g.translate(88, 104);
                for (int i = 0; i < sprites.length; i++) {
                    sprites[i].draw(g);
                }
                g.translate(-88, -104);
                
                if (message == null) {
                    // Each item index adds 40 px right and 24 px down, so at rest the current item
                    // lands at (88, 84) and a change in menuX and menuY slides it diagonally.
                    alphabetFont1.drawString(menuItems[selectedItem], 
                        menuX + selectedItem * 5 * 8, 
                        menuY + selectedItem * 3 * 8, g, false);
                } else if (Omix.savedLevel < 2) {
                    // With savedLevel below 2 there is no level choice, so only the intro text is
                    // shown.
                    alphabetFont1.drawString(message, 68, 69, g, false);
                } else {
                    alphabetFont1.drawString(message, 68, 84, g, false);
                    // run presets menuX and menuY so that at rest the digit sits at x = 88 plus
                    // five character widths, on the LEVEL line.
                    alphabetFont1.drawString(levelIndex + "", 
                        menuX + (levelIndex - 1) * 5 * 8, 
                        menuY + (levelIndex - 1) * 3 * 8, g, false);
                }
                break;
                
            case 2:
            case 3:
            case 4:
            case 5:
                int shift = FixedMath.getShift();
                // The extra 44 is cancelled by offsetX, which ends near -44 after the tilt, so the
                // finished title is centred.
                int textX = (176 - menuItems[selectedItem].length() * alphabetFont1.charWidth) / 2 + 44;
                g.translate(textX, 0);
                alphabetFont1.drawString(menuItems[selectedItem], 
                    (int)(offsetX >> shift), 
                    (int)(offsetY >> shift), g, false);
                g.translate(-textX, 0);
                
                if (animCounter == 0) {
                    String text;
                    int halfWidth = menuItems[selectedItem].length() * alphabetFont1.charWidth / 2;
                    g.setColor(0xffffff);
                    // The finished title rests at y = lineHeight, so this line at twice that
                    // height underlines it across its width, centred on x = 88.
                    g.drawLine(88 - halfWidth, alphabetFont1.lineHeight * 2, 
                        88 + halfWidth, alphabetFont1.lineHeight * 2);
                    
                    if (screen < 5) {
                        if (screen == 2) {
                            text = "4 LEFT\n6 RIGHT\n2 JUMP\n5 THROW AND KICK";
                        } else if (screen == 3) {
                            text = "\n\n\n\nOMIX\n\nGAME PLAY BASED\nON AN IDEA OF\nJ. DOE\nPROJECT MANAGEMENT\nR. ROE\n\nC2004 WWW.GAMESTUDIO.EXAMPLE\nALL RIGHTS RESERVED";
                        } else {
                            text = game.getScoreText();
                        }
                        alphabetFont1.drawString(text, 2, alphabetFont1.lineHeight * 4, g, true);
                        
                        if (screen == 2) {
                            text = "SYMBOLS";
                            halfWidth = text.length() * alphabetFont1.charWidth / 2;
                            alphabetFont1.drawString(text, 0, 70, g, true);
                            g.drawLine(88 - halfWidth, 70 + alphabetFont1.lineHeight, 
                                88 + halfWidth, 70 + alphabetFont1.lineHeight);
                            // blink flips every frame and helpToggle every second frame, so each
                            // symbol shows frame 2i for two frames and then 2i+1 for two, a change
                            // every 100 ms at 20 fps.
                            blink = !blink;
                            symbolSprite.y = 70;
                            // offset centres a text line against an icon; y grows before each
                            // draw, so the first icon sits one icon height below the heading at
                            // 70.
                            int offset = (symbolSprite.frameHeight - alphabetFont1.lineHeight) / 2;
                            
                            for (int i = 0; i < 6; i++) {
                                symbolSprite.setFrame(i * 2);
                                if (helpToggle) {
                                    symbolSprite.nextFrame();
                                }
                                symbolSprite.y += symbolSprite.frameHeight;
                                symbolSprite.draw(g);
                                alphabetFont1.drawString(powerUpNames[i], 
                                    symbolSprite.x + symbolSprite.frameWidth + 3, 
                                    symbolSprite.y + offset, g, false);
                            }
                            if (blink) {
                                helpToggle = !helpToggle;
                            }
                        }
                    } else {
                        BitmapFont activeFont;
                        
                        if (soundOn) {
                            text = optionNames[0] + onOffNames[0];
                        } else {
                            text = optionNames[0] + onOffNames[1];
                        }
                        // The selected row uses the second font; the rows sit one line above 104
                        // and one and three lines below it.
                        activeFont = optionIndex == 0 ? alphabetFont2 : alphabetFont1;
                        activeFont.drawString(text, 
                            (176 - text.length() * alphabetFont1.charWidth) / 2, 
                            104 - alphabetFont1.lineHeight, g, false);
                        
                        // difficulty indexes difficultyNames and must stay between 0 and 2, which
                        // keyPressed keeps by wrapping.
                        text = optionNames[1] + difficultyNames[Omix.difficulty];
                        activeFont = optionIndex == 1 ? alphabetFont2 : alphabetFont1;
                        activeFont.drawString(text, 
                            (176 - text.length() * alphabetFont1.charWidth) / 2, 
                            104 + alphabetFont1.lineHeight, g, false);
                        
                        text = optionNames[2];
                        activeFont = optionIndex == 2 ? alphabetFont2 : alphabetFont1;
                        activeFont.drawString(text, 
                            (176 - text.length() * alphabetFont1.charWidth) / 2, 
                            104 + alphabetFont1.lineHeight * 3, g, false);
                    }
                }
                break;
        }
    }
    
    /**
     * Runs on the event thread. On the splash any key drops the splash image and opens the menu;
     * otherwise keys are ignored while animCounter is not 0, which covers both the menu slide and
     * a page's title animation.
     */
    protected final void keyPressed(int keyCode) {
        if (screen == 0) {
            background = null;
            screen++;
        } else if (animCounter == 0) {
            // Both soft keys act as FIRE
            if (keyCode == -6 || keyCode == -7) {
                keyCode = getKeyCode(Canvas.FIRE);
            }
            
            if (screen != 5) {
                // Opening a page leaves selectPressed set, so on Help, Credits or Highscore any
                // key returns to the menu.
                if (selectPressed) {
                    screen = 1;
                    selectPressed = false;
                } else if (message != null) {
                    if (Omix.savedLevel < 2) {
                        selectPressed = true;
                    } else {
                        switch (getGameAction(keyCode)) {
                            case  FullCanvas.LEFT:
                            case  FullCanvas.UP:
                                prevPressed = true;
                                break;
                            case  FullCanvas.RIGHT:
                            case  FullCanvas.DOWN:
                                nextPressed = true;
                                break;
                            case  FullCanvas.FIRE:
                                selectPressed = true;
                        }
                    }
                } else {
                    switch (getGameAction(keyCode)) {
                        case  FullCanvas.LEFT:
                        case  FullCanvas.UP:
                            prevPressed = true;
                            break;
                        case  FullCanvas.RIGHT:
                        case  FullCanvas.DOWN:
                            nextPressed = true;
                            break;
                        case  FullCanvas.FIRE:
                            selectPressed = true;
                    }
                }
            } else {
                switch (getGameAction(keyCode)) {
                    case  FullCanvas.UP:
                        // Up and down wrap, so up from SOUND goes to BACK and down from BACK goes
                        // to SOUND.
                        optionIndex--;
                        if (optionIndex < 0) {
                            optionIndex = (byte) (optionNames.length - 1);
                        }
                        break;
                    case  FullCanvas.DOWN:
                        optionIndex++;
                        if (optionIndex >= optionNames.length) {
                            optionIndex = 0;
                        }
                        break;
                    case  FullCanvas.FIRE:
                        // BACK is the only way out of Settings, and it also clears the
                        // selectPressed that opening the page left set.
                        if (optionIndex == optionNames.length - 1) {
                            screen = 1;
                            selectPressed = false;
                        } else if (optionIndex == 0) {
                            soundOn = !soundOn;
                        } else {
                            Omix.difficulty++;
                            if (Omix.difficulty >= difficultyNames.length) {
                                Omix.difficulty = 0;
                            }
                        }
                }
            }
        }
    }
    
    /**
     * Each pass updates the current screen, repaints and waits for painting with serviceRepaints
     * so drawing ends before the next update, then sleeps away the rest of the frame.
     */
    public final void run() {
        Thread currentThread = Thread.currentThread();
        int frameDelay = 1000 / targetFps;
        
        while (gameThread == currentThread) {
            long startTime = System.currentTimeMillis();
            
            switch (screen) {
                case 1:
                    // The splash image is dropped on leaving the splash, so the menu background
                    // loads on the first menu frame.
                    if (background == null) {
                        try {
                            background = Image.createImage("/img/bkg0.png");
                        } catch (Exception e) {}
                    }
                    
                    int shift = FixedMath.getShift();
                    
                    // Sprites slide left, then circle around the centre
                    for (int i = 0; i < sprites.length; i++) {
                        // Icon 0 moves 2 px a frame from 62 and stops at 28 after 17 frames; icon
                        // 1 goes from 95 to 29 in 33 frames, so icons join the orbit about 16
                        // frames apart.
                        if (!launched[i]) {
                            sprites[i].x -= 2;
                            if (sprites[i].x <= 29) {
                                launched[i] = true;
                                posX[i] = FixedMath.toFixed(sprites[i].x + 8);
                                posY[i] = FixedMath.toFixed(sprites[i].y + 8);
                            }
                        } else {
                            // Rotates the point about the screen centre with the cached sine and
                            // cosine, keeping the full fixed-point result and writing only its
                            // integer part, less half the frame size, to the sprite.
                            long newX = FixedMath.multiply(posX[i], cosBase) + FixedMath.multiply(posY[i], sinBase);
                            long newY = FixedMath.multiply(posY[i], cosBase) - FixedMath.multiply(posX[i], sinBase);
                            posX[i] = newX;
                            posY[i] = newY;
                            sprites[i].x = (int) ((newX >> shift) - sprites[i].frameWidth / 2);
                            sprites[i].y = (int) ((newY >> shift) - sprites[i].frameHeight / 2);
                        }
                    }
                    
                    if (message == null) {
                        if (nextPressed) {
                            pendingIndex = selectedItem;
                            pendingIndex++;
                            // At either end of the list the step is undone and no slide starts,
                            // keeping selectedItem within 0 to 5.
                            if (pendingIndex < menuItems.length) {
                                animCounter = 8;
                                movingBack = false;
                            } else {
                                pendingIndex--;
                            }
                            nextPressed = false;
                        } else if (prevPressed) {
                            pendingIndex = selectedItem;
                            pendingIndex--;
                            if (pendingIndex >= 0) {
                                animCounter = 8;
                                movingBack = true;
                            } else {
                                pendingIndex++;
                            }
                            prevPressed = false;
                        }
                    } else {
                        if (nextPressed) {
                            pendingIndex = levelIndex;
                            pendingIndex++;
                            // Levels can be chosen from 1 up to savedLevel.
                            if (pendingIndex <= Omix.savedLevel) {
                                animCounter = 8;
                                movingBack = false;
                            } else {
                                pendingIndex--;
                            }
                            nextPressed = false;
                        } else if (prevPressed) {
                            pendingIndex = levelIndex;
                            pendingIndex--;
                            if (pendingIndex >= 1) {
                                animCounter = 8;
                                movingBack = true;
                            } else {
                                pendingIndex++;
                            }
                            prevPressed = false;
                        }
                    }
                    
                    // Trace from item 0 with menuX 88: four frames take menuX to 68, the fifth
                    // sets item 1 and moves to 63 (drawn at 103), and three more bring it to 88,
                    // so the old label leaves up-left and the new one arrives from down-right.
                    if (animCounter != 0) {
                        if (animCounter == 4) {
                            if (message == null) {
                                selectedItem = pendingIndex;
                            } else {
                                levelIndex = pendingIndex;
                            }
                        }
                        
                        if (movingBack) {
                            menuX += 5;
                            menuY += 3;
                        } else {
                            menuX -= 5;
                            menuY -= 3;
                        }
                        animCounter--;
                    }
                    
                    // selectPressed is cleared only on the first NEW GAME press; opening a page
                    // leaves it set for keyPressed.
                    if (selectPressed) {
                        switch (selectedItem) {
                            case 0: // NEW GAME
                                if (message == null) {
                                    if (Omix.savedLevel < 2) {
                                        message = "   OMIX,\nSTOP ALL THE\nEVIL HUNTERS\nTO SAVE THE\n   SEALS.\n GOOD LUCK!";
                                    } else {
                                        message = "LEVEL";
                                        // The 40 and 24 px per level cancel what paint adds for
                                        // levelIndex, so the preset level shows at its rest
                                        // position.
                                        menuX = 88 + alphabetFont1.charWidth * message.length() - 40 * (GameCanvas2.level - 1);
                                        menuY = 84 - 24 * (GameCanvas2.level - 1);
                                        levelIndex = GameCanvas2.level;
                                    }
                                    selectPressed = false;
                                } else {
                                    // Releases the menu's images and arrays and records the chosen
                                    // level in Omix.startStage before handing over; returning ends
                                    // this thread.
                                    background = null;
                                    tipImage = null;
                                    sprites = null;
                                    posX = null;
                                    posY = null;
                                    alphabetFont1 = null;
                                    Omix.startStage = levelIndex;
                                    game.handleMenu(1);
                                    gameThread = null;
                                    return;
                                }
                                break;
                                
                            case 1: // HELP
                            case 2: // CREDITS
                            case 3: // HIGHSCORE
                            case 4: // SETTINGS
                                // The title starts at (44, -10) px, turned into fixed point below;
                                // ten -18 degree steps turn it 180 degrees in all.
                                offsetX = 44;
                                offsetY = -10;
                                tiltAngle = FixedMath.toFixed(-18);
                                tiltAngle = FixedMath.multiply(tiltAngle, FixedMath.PI);
                                tiltAngle = FixedMath.divide(tiltAngle, FixedMath.toFixed(180));
                                sinTilt = FixedMath.sin(tiltAngle);
                                cosTilt = FixedMath.cos(tiltAngle);
                                introDone = false;
                                offsetX = FixedMath.toFixed(offsetX);
                                offsetY = FixedMath.toFixed(offsetY);
                                animCounter = 10;
                                // Menu items 1 to 4 map to screens 2 to 5.
                                screen = (byte)(selectedItem + 1);
                                break;
                                
                            case 5: // QUIT GAME
                                gameThread = null;
                                game.handleMenu(2);
                                return;
                        }
                    }
                    break;
                    
                case 2:
                case 3:
                case 4:
                case 5:
                    // offsetY starts at -10 and goes -7, -4, -1, meeting the -3 limit after 3
                    // frames, and then the rotation starts.
                    if (!introDone) {
                        offsetY += FixedMath.toFixed(3);
                        if (offsetY >> FixedMath.getShift() >= -3) {
                            introDone = true;
                        }
                    } else if (animCounter > 0) {
                        // Turning (44, -1) by 180 degrees in all ends near (-44, 1); offsetY is
                        // then set to one line height so the title rests at y = lineHeight.
                        long newX = FixedMath.multiply(offsetX, cosTilt) + FixedMath.multiply(offsetY, sinTilt);
                        long newY = FixedMath.multiply(offsetY, cosTilt) - FixedMath.multiply(offsetX, sinTilt);
                        offsetX = newX;
                        offsetY = newY;
                        animCounter--;
                        if (animCounter == 0) {
                            offsetY = FixedMath.toFixed(alphabetFont1.lineHeight);
                        }
                    }
                    break;
            }
            
            repaint(0, 0, 176, 208);
            serviceRepaints();
            frameDelay(currentThread, startTime, frameDelay);
        }
    }
    
    /**
     * Sleeps for what is left of the budget but at least 5 ms. With 50 ms: 30 ms used sleeps 20
     * and returns 1, 42 ms sleeps 8 and returns 0, and 48 ms sleeps 5 and returns -1.
     */
    private final int frameDelay(Thread thread, long startTime, int targetDelay) {
        int result = 0;
        int actualDelay = (int) (targetDelay - (System.currentTimeMillis() - startTime));
        
        if (actualDelay > 10) {
            result = 1;
        } else if (actualDelay < 5) {
            actualDelay = 5;
            result = -1;
        }
        
        try {
            Thread.sleep(actualDelay);
        } catch (Exception e) {}
        
        return result;
    }
}
