/*
 * Animates an image strip of equal-width frames laid side by side at full image height. The frame
 * is a direct strip index or, after setFrameSequence, an index into a sequence of strip frames;
 * the frame-stepping methods keep it in range for whichever applies, and draw resolves it and
 * clips to that slice. It also tests containment and collision and probes a tile map, returning
 * blocked sides as bits.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    Image image;
    byte frame, frameCount;
    protected byte[] frameSequence;
    public int x, y, frameWidth, frameHeight;
    
    /**
     * frameCount is how many whole frames fit: a 100 px image with 16 px frames gives 6, and the
     * last 4 px never show.
     */
    public Sprite(Image image, int x, int y, int frameWidth)
    {
        this.image = image;
        this.x = x;
        this.y = y;
        this.frameWidth = frameWidth;
        this.frameHeight = image.getHeight();
        this.frameCount = (byte)(image.getWidth() / frameWidth);
    }
    
    /**
     * Callers pass a byte to pick this overload over the width one.
     */
    public Sprite(Image image, int x, int y, byte frameCount)
    {
        this.image = image;
        this.x = x;
        this.y = y;
        this.frameCount = frameCount;
        this.frameWidth = image.getWidth() / frameCount;
        this.frameHeight = image.getHeight();
    }
    
    public final void nextFrame()
    {
        if(frameSequence == null)
        {
            if(++frame >= frameCount)
            {
                frame = 0;
            }
        }
        else if(++frame >= frameSequence.length)
        {
            frame = 0;
        }
    }
    
    public final void prevFrame()
    {
        if(frameSequence == null)
        {
            if(--frame < 0)
            {
                frame = (byte)(frameCount - 1);
            }
        }
        else if(--frame < 0)
        {
            frame = (byte)(frameSequence.length - 1);
        }
    }
    
    /**
     * Out-of-range values are ignored and leave the frame unchanged.
     */
    public final void setFrame(int frame)
    {
        if(frameSequence == null)
        {
            if(frame >= 0 && frame < frameCount)
            {
                this.frame = (byte)frame;
            }
        }
        else if(frame >= 0 && frame < frameSequence.length)
        {
            this.frame = (byte)frame;
        }
    }

    public final int getFrameCount()
    {
        return frameCount;
    }
    
    /**
     * Clips to the overlap of the sprite and the current clip, draws the whole strip shifted left
     * by frameWidth times the frame so that frame lands on x (frame 3 of 16 px frames starts 48 px
     * left), then restores the clip.
     */
    public void draw(Graphics g)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipMaxX = clipX + g.getClipWidth();
        int clipMaxY = clipY + g.getClipHeight();
        int drawX = Math.max(x, clipX);
        int drawY = Math.max(y, clipY);
        
        g.setClip(drawX, drawY, Math.min(x + frameWidth, clipMaxX) - drawX, 
                  Math.min(y + frameHeight, clipMaxY) - drawY);
        
        byte currentFrame = frame;
        if(frameSequence != null)
        {
            currentFrame = frameSequence[frame];
        }
        
        g.drawImage(image, x - frameWidth * currentFrame, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipMaxX - clipX, clipMaxY - clipY);
    }
    
    public final void move(int dx, int dy)
    {
        x += dx;
        y += dy;
    }
    
    public final void setPosition(int newX, int newY)
    {
        x = newX;
        y = newY;
    }
    
    /**
     * With 16 x 16 sprites and other at (100, 100) the rectangle is (92, 92, 32, 32), true for x
     * and y from 92 to 108.
     */
    public final boolean collidesWith(Sprite other)
    {
        return isInside(other.x - frameWidth / 2, other.y - frameHeight / 2, 
                       other.frameWidth + frameWidth, other.frameHeight + frameHeight);
    }
    
    /**
     * Bit 1 marks a tile at least flag in the top covered row, 2 a full row of such tiles below, 4
     * the leftmost column and 8 the column to the right; 0 falls through all cases, other values
     * give 0.
     */
    public final int tileCollision(byte[][] map, int direction, byte flag, int tileWidth, int tileHeight)
    {
        int result = 0;
        int tileX = x / tileWidth;
        int tileY = y / tileHeight;
        // A sprite narrower than a tile, such as the hero's 8 px throw, still checks one column.
        int tileCountX = Math.max(frameWidth / tileWidth, 1);
        int tileCountY = frameHeight / tileHeight;
        
        // Adjust tile position based on pixel position
        if(x % tileWidth > tileWidth / 2)
        {
            tileX++;
        }
        
        if(tileCountY < 1)
        {
            tileCountY = 1;
        }
        
        // Ensure tile indices are within bounds
        if(tileX + tileCountX >= map[0].length)
        {
            if(--tileX + tileCountX >= map[0].length)
            {
                --tileCountX;
            }
        }
        else if(tileX < 0)
        {
            tileX = 0;
        }
        // Rows are kept inside the map the same way, so a sprite on the bottom row or above the top
        // reads the rows at that edge.
        if(tileY + tileCountY >= map.length)
        {
            tileY = map.length - tileCountY - 1;
        }
        else if(tileY < 0)
        {
            tileY = 0;
        }
        
        switch(direction)
        {
            case 1: // Up
            case 0: // All sides
                // Check top tiles
                for(int i = tileX; i < tileX + tileCountX; i++)
                {
                    if(map[tileY][i] >= flag)
                    {
                        result++;
                        break;
                    }
                }
                if(direction != 0) return result;
                
            // Bit 2 is removed at the first tile below under flag, so it stays only if the whole
            // row is solid.
            case 2: // Down
                result += 2;
                // Check bottom tiles
                for(int i = tileX; i < tileX + tileCountX; i++)
                {
                    if(map[tileY + tileCountY][i] < flag)
                    {
                        result -= 2;
                        break;
                    }
                }
                if(direction != 0) return result;
                
            case 4: // Left
                // Check left tiles
                for(int i = tileY; i < tileY + tileCountY; i++)
                {
                    if(map[i][tileX] >= flag)
                    {
                        result += 4;
                        break;
                    }
                }
                if(direction != 0) return result;
                
            case 8: // Right
                // Check right tiles
                for(int i = tileY; i < tileY + tileCountY; i++)
                {
                    if(map[i][tileX + tileCountX] >= flag)
                    {
                        result += 8;
                        break;
                    }
                }
        }
        
        return result;
    }
    
    /**
     * True only when the whole frame lies inside the rectangle, edges included.
     */
    public final boolean isInside(int rectX, int rectY, int rectWidth, int rectHeight)
    {
        if(x >= rectX && x + frameWidth <= rectX + rectWidth && 
           y >= rectY && y + frameHeight <= rectY + rectHeight)
        {
            return true;
        }
        return false;
    }
    
    public final void setFrameSequence(byte[] sequence)
    {
        // Resetting frame keeps it a valid index into the new sequence.
        frameSequence = sequence;
        frame = 0;
    }
}
