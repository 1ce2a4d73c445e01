import com.nokia.mid.sound.Sound;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**************************************************************************
 *	Omix stuff
**************************************************************************/

public class Hero extends Sprite {
	public static final byte[] walkAltFrames = { 3, 4, 5 };
	public static final byte[] walkFrames = { 0, 1, 2 };
	public static final byte[] jumpFrames = { 6, 7 };
	public static final byte[] fireFrames = { 8, 9 };
	
	// screen
	public static Display display;
	
	// constants for our guy
	byte state;
	/**
	 * This is pixels moved down per tick. It grows by 1 up to tileHeight/3, which is 5 with 16 px
	 * tiles.
	 */
	public byte fallSpeed;
	/**
	 * A jump starts at -50 and gains 5 per tick, while y moves by jumpSpeed/5. The steps are -10,
	 * -9 ... -1, a 55 px rise over 10 ticks before falling starts.
	 */
	public byte jumpSpeed;
	// 1 = facing left, 2 = facing right
	public byte facing;
	
	// attack stuff
	public byte maxDistance = 4;
	public byte shotDelay = 1;
	
	/**
	 * shots, shotOrigins and shotSpeeds are parallel: index i in each describes the same shot.
	 * They must always be added to and removed from together.
	 */
	Vector shots;
	Vector shotOrigins;
	Vector shotSpeeds;
	public byte shotsLeft;
	Image shotImage;
	
	int deathSpeed = -1;
	/**
	 * deathSpeed runs -16, -26, -31, -31, -26 ... and y moves by deathSpeed/10, truncated. The
	 * hero rises a few pixels, then drops ever faster.
	 */
	int deathAccel = -15;
	/**
	 * This cycles 0, 1, and walking frames advance only when it is 1, so they change every other
	 * update.
	 */
	byte frameTick = 0;
	
	// sounds
	public static Sound shotSound;
	
	GameCanvas2 game;
	
	public Hero(Image spriteImage, int x, int y, int totalSprites, Image shotImage, GameCanvas2 game) {
		super(spriteImage, x, y, (byte)totalSprites);
		this.game = game;
		
		this.shotImage = shotImage;
		shots = new Vector();
		shotSpeeds = new Vector();
		shotOrigins = new Vector();
		facing = 2;
		setFrameSequence(walkFrames);
		}
	
	/**
	 * Updates Omix's physics.
	 * @param map The map Omix is moving across.
	 * @param tileWidth The width of an individual tile within the map.
	 * @param tileHeight The height of an individual tile within the map.
	 * @param enemies Enemies to detect collisions with.
	 */
	public final void update(final byte[][] map, final int tileWidth, final int tileHeight, Enemy[] enemies) {
		// don't move outside of the map
		if (x < 1) x = 1;
		else {
			int max = map[0].length * tileWidth - frameWidth;
			if (x > max) x = max;
			}
		
		// Hitting the top clamps y at 5 and starts a fall.
		if (y < 5) {
			// must have hit something above
			y = 5;
			jumpSpeed = 0;
			fallSpeed = 1;
			nextFrame();
			}
			
		switch (state) {
			// jump left
			case 5:
				// There is no break, so a jump-left also moves left. A jump only starts when both
				// speeds are 0.
				if (jumpSpeed == 0 && fallSpeed == 0)
					jumpSpeed = -50;
			// move left
			case 1:
				// The left tile is probed 10 px to the left, then x is restored. The net move is 5
				// px left, and only when that tile is clear.
				x -= 10;
				// check tile to the left
				if (tileCollision(map, 4, (byte)3, tileWidth, tileHeight) == 0)
					x -= 5;
				x += 10;
			
				if (frameTick >= 1)
					nextFrame();
			break;
		
			// jump right
			case 6:
				if (jumpSpeed == 0 && fallSpeed == 0)
					jumpSpeed = -50;
			// move right
			case 2:
				// The probe is taken 5 px left of the current position, then x is restored. The
				// net move is 5 px right, and only when the tile is clear.
				x -= 5;
				
				// check tile to the right
				if (tileCollision(map, 8, (byte)3, tileWidth, tileHeight) == 0)
					x += 5;
				x += 5;
			
				if (frameTick >= 1)
					prevFrame();
			break;
			
			// jump
			case 4:
				if (jumpSpeed == 0 && fallSpeed == 0)
					jumpSpeed = -50;
			break;
				
			// stop moving
			case 8:
				jumpSpeed = 0;
				fallSpeed = 1;
				// Stop acts once: it starts a fall and clears the state.
				state = 0;
			break;
				
			// dying!
			case 32:
				deathSpeed += deathAccel;
				deathAccel += 5;
				
				y += deathSpeed / 10;
			// Dying returns early, skipping the fall-off check, shots and the frame tick.
			return;
			}
		
		// Reaching the map's bottom row, which has no row below to stand on, starts the death
		// state and shows the last frame.
		if (y >= map.length * tileHeight - frameHeight) {
			// uh oh!, we're below the edge
			// DEATH
			state = 32;
			frameSequence = null;
			setFrame(getFrameCount()-1);
			return;
			}
		
		// While rising, the enemy and ground checks are skipped.
		if (jumpSpeed != 0) {
			// we're jumping
			y += jumpSpeed / 5;
			jumpSpeed += 5;
			
			if (jumpSpeed >= 0) {
				// just reached our apex
				fallSpeed = 1;
				nextFrame();
				}
			}
		
		// landed on an enemy?
		else if (touchesEnemy(enemies)) {
			// Enemy.collide has already placed the hero on the enemy's top.
			if (jumpSpeed != 0 || fallSpeed != 0) {
				// come to rest
				jumpSpeed = 0;
				fallSpeed = 0;
				
				if (facing == 1)
					setFrameSequence(walkAltFrames);
				
				else
					setFrameSequence(walkFrames);
				}
			}
			
		// nothing below us?
		else if (tileCollision(map, 2, (byte)3, tileWidth, tileHeight) == 0) {
			// we're either moving down or falling
			if (fallSpeed < tileHeight/3)
				fallSpeed++;

			y += fallSpeed;
			}
		
		// we're walking on solid ground
		else if (fallSpeed != 0) {
			fallSpeed = 0;
			// snap to the top of the tile
			y -= y % tileHeight;
			
			if (facing == 1)
				setFrameSequence(walkAltFrames);
				
			else
				setFrameSequence(walkFrames);
			}

		
		// moving vertically
		if (jumpSpeed != 0 || fallSpeed != 0) {
			// is there something above us?
			if (tileCollision(map, 1, (byte)3, tileWidth, tileHeight) != 0) {
				// yup
				nextFrame();
				jumpSpeed = 0;
				fallSpeed = 1;
				}
			}
			
		// if user pressed fire button, try to shoot
		fire();
		
		// move shots
		updateShots(map, tileWidth, tileHeight);
		
		frameTick++;
		
		if (frameTick >= 2)
			frameTick = 0;
		}
	
	/**
	 * Fires a shot from Omix's posn.
	 */
	private final void fire() {
		// One shot is fired per update while shotsLeft is above 0. It starts 6 px left of the
		// hero's centre, and that centre is kept as its origin.
		if (shotsLeft > 0) {
			shotsLeft--;
			Sprite s = new Sprite(shotImage, x+(frameWidth/2)-6, y-(frameHeight/2), (byte)1);
			shots.addElement(s);
			shotOrigins.addElement(new Integer(x+(frameWidth/2)));
			
		int v = 0;
		
		if (facing == 1)
			v = -10;
		
		else
			v = 10;
			
		shotSpeeds.addElement(new Byte((byte)v));
		
		// The shot is still added when the sound is skipped.
		if ((GameCanvas.soundOn) && (GameCanvas2.sfxComplete.getState() == 1) && (shotSound.getState() == 1))
			game.playSfx(shotSound);
			}
		}
		
	/**
	 * Returns our shots.
	 * @return Vector of shots.
	 */
	public final Vector getShots() {
		return shots;
		}
	
	/**
	 * Removes a shot from our arsenal.
	 * @param i Index of shot to lose.
	 */
	public final void removeShot(int i) {
		shots.removeElementAt(i);
		shotOrigins.removeElementAt(i);
		shotSpeeds.removeElementAt(i);
		}
		
	/**
	 * Clear out all shots.
	 */
	public final void clearShots() {
		shots.removeAllElements();
		shotOrigins.removeAllElements();
		shotSpeeds.removeAllElements();
		}
		
	/**
	 * Renders the hero on the map.
	 * @param g The current graphics context.
	 */
	public final void draw(Graphics g) {
		// The hero is drawn 2 px above its y. The shift is undone before the shots are drawn.
		g.translate(0, -2);
		super.draw(g);
		g.translate(0, 2);
		
		Sprite s;

		for (int i = 0, j = shots.size(); i < j; i++) {
			s = (Sprite)shots.elementAt(i);
			s.draw(g);
			}
		}
	
	/**
	 * Compared our posn and bounding box with each enemy in list.
	 * If we hit one, note this.
	 * @param enemies The list of enemies.
	 * @return True iff we've hit one.
	 */
	private final boolean touchesEnemy(Enemy[] enemies) {
		for (int i = 0; i < enemies.length; i++)
			if (enemies[i].collide(this))
				return true;
			
		return false;
		}

	/**
	 * Moves each of our shots, removing those that collide with tiles or go out of range.
	 * @param map The map we're moving upon.
	 * @param tileWidth The width of a tile.
	 * @param tileHeight The height of a tile.
	 */
	private final void updateShots(byte[][] map, int tileWidth, int tileHeight) {
		int p, ox, sx;
		int i = 0;
		Sprite s = null;
		
		for (i = 0, p = shotOrigins.size(); i < p; i++) {
			s = (Sprite)shots.elementAt(i);
			ox = ((Integer)shotOrigins.elementAt(i)).intValue();
			sx = ((Byte)shotSpeeds.elementAt(i)).intValue();

			s.x += sx;
			
			int d = 0;
			
			// d is the distance from the origin, and a left-moving shot measures it from its right
			// edge. With maxDistance 4 and 16 px tiles, a shot drops 2 px per tick past 32 px and
			// is removed past 64 px.
			if (s.x > ox)
				d = s.x - ox;
				
			else
				d = (ox - s.x) - s.frameWidth;
			
			// beyond range?
			if (d > maxDistance * tileWidth) {
				// finis!
				removeShot(i);
				// Stepping back means the shot that shifted into slot i is not skipped.
				p--;
				i--;
				}
				
			else {
				// falling?
				if (d > (maxDistance / 2 * tileWidth))
					// yes
					s.y += 2;
			
				// A right-moving shot is removed when its next step would pass the map's right
				// edge. A left-moving one is removed once x is below 0.
				if (sx > 0) {
					// moving right
					// check our right side's tile
					if (s.tileCollision(map, 8, (byte)1, tileWidth, tileHeight) != 0 || s.x + s.frameWidth + sx > map[0].length * tileWidth) {
						// finis!
						removeShot(i);
						p--;
						i--;
						// A removed shot skips the floor check.
						continue;
						}
					}
					
				else {
					// we're moving left
					// animate, man!
					s.prevFrame();
					
					// check our left side's tile
					if (s.tileCollision(map, 4, (byte)1, tileWidth, tileHeight) != 0 || s.x < 0) {
						// finis!
						removeShot(i);
						p--;
						i--;
						continue;
						}
					}
					
				// check for a collision with the floor
				if (s.tileCollision(map, 2, (byte)1, tileWidth, tileHeight) != 0) {
					// finis!
					removeShot(i);
					p--;
					i--;
					}
				}
			}
		}
	}
