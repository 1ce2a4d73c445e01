import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**************************************************************************
 *	Enemy stuff
**************************************************************************/

public class Enemy extends Sprite {
	boolean vertical;
	byte direction;

	/**
	 * Constructs an enemy with the specified parameters.
	 * @param spriteImage Image used in sprite.
	 * @param x	X position of the enemy.
	 * @param	y	Y position of the enemy.
	 * @param vertical Determines if motion is vertical or horizontal.
	 */
	public Enemy(Image spriteImage, int x, int y, boolean vertical) {
		super(spriteImage, x, y, 16);
		
		// The enemy's width counts two frames side by side, so collide and the map-edge limits use
		// this doubled width.
		frameWidth *= 2;
		this.vertical = vertical;
		direction = 1;
		}

	/**
	 * Draws the sprite twice, side by side, each copy half of the enemy's width.
	 */
	public final void draw(Graphics g) {
		// The width is halved only while drawing, so each copy is one frame wide. The width and x
		// are restored afterwards, because collisions and movement need the doubled values.
		frameWidth /= 2;
		
		setFrame(5);
		super.draw(g);
		x += frameWidth;
		super.draw(g);
		x -= frameWidth;
		
		frameWidth *= 2;
		}

	/**
	 * Determines if the hero has hit the square dink.
	 * @param hero The hero.
	 * @return True iff the two have collided.
	 */
	public final boolean collide(Hero hero) {
		
		// widen the box by the hero's size
		if (hero.isInside(x-(hero.frameWidth/2), y-hero.frameHeight, frameWidth + hero.frameWidth, frameHeight + hero.frameHeight))
		// hero's feet must be above our bottom edge
			if (hero.y + hero.frameHeight < y + frameHeight) {
				// float hero up to top of dink
				hero.y = y - hero.frameHeight + 2;
				
				// add any extra movement cuz of enemy's movement (so hero can move w/ dink)
				if (vertical) {
					// Only upward motion is added to the hero. When the enemy moves down, collide
					// sets the hero onto its new top on the next check.
					if (direction < 0)
						hero.y += direction;
					}
				
				else
					hero.x += (direction * 2);
				
				return true;
				}
			
		return false;
		}

	/**
	 * Moves across map based on orientation. Changes direction if
	 * obstruction is encountered.
	 * @param map The map we're moving along.
	 * @param tile The tile type to check against.
	 * @param w Width of a tile.
	 * @param h Height of a tile.
	 * @return The result of the tile collision check.
	 */
	public final int moveOnMap(final byte[][] map, final byte tile, final int w, final int h) {
		// check stays 0 when nothing is hit, and any positive result reverses direction.
		int check = 0;
		
		// directions: 1 = above, 2 = below, 4 = left, 8 = right
		if (vertical) {
			if (direction < 0) {
				// The tile above is probed by shifting up one tile height and then restoring y, so
				// the check leaves the position unchanged.
				y -= h;
				check = tileCollision(map, 1, tile, w, h);
				y += h;
				}
			
			else
				check = tileCollision(map, 2, tile, w, h);
			
			if (check > 0) {
				// Reverse, then step one pixel in the new direction.
				direction = (byte)-direction;
				y += direction;
				}
			}
		
		else {
			if (direction < 0)
				check = tileCollision(map, 4, tile, w, h);
				
			else
				check = tileCollision(map, 8, tile, w, h);
			
			if (check > 0) {
				direction = (byte)-direction;
				x += direction;
				}
			}
				
		return check;
		}

	/**
	 * Updates the dinks physics.
	 * @param map	The map the dink is traversing.
	 * @param w Width of a tile.
	 * @param h Height of a tile.
	 */
	public final void update(final byte[][] map, final int w, final int h) {
		// turn around at obstructions
		moveOnMap(map, (byte)1, w, h);
		
		if (vertical) {
			y += direction;
			
			if (direction < 0) {
				// The enemy turns one tile height from the top, not at 0. At the bottom, 10 rows
				// of 16 px and a 16 px frame turn it at y 144.
				if (y <= h)
					direction = (byte)-direction;
				}
				
			else if (y >= (map.length * h - frameHeight))
				direction = (byte)-direction;
			}
		
		else {
			// Horizontal speed is 2 px per tick and vertical speed is 1. collide carries a riding
			// hero by the same amounts.
			x += (direction * 2);
			
			if (direction < 0) {
				if (x <= 0)
					direction = (byte)-direction;
				}
				
			else if (x >= (map[0].length * w - frameWidth))
				direction = (byte)-direction;
			}
		}
	}
