import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Shooter extends Sprite implements Runnable
{
	public static Random random = new Random();
	//Parametry wymagane przy tworzeniu wszystkich typów strzelca
	//Obrazek głowy
	public static Image spriteSheet;
	//Obrazek pocisku
	public static Image projectileImage;
			//Kolekcje animacji poruszania się
			public static final byte[] LEFT_FRAMES= {3,4,5};
			public static final byte[] RIGHT_FRAMES= {0,1,2};
			public static final byte[] FLY_RIGHT_FRAMES= {0,1};
			public static final byte[] FLY_LEFT_FRAMES= {2,3};

	public Sprite headSprite;//Głowa (tylko dla niektórych)
	public Sprite extraSprite;//Pocisk (istnieje tylko dla niektórych)

	/**
	 * Phase 0 moves, 1..4 count down, 5 slides, and 6 falls.
	 */
	public byte phase;//Faza potwora <0 ; 6>
	public byte kind;
	public byte direction;//Kierunek potwora: 0-nie porusza się (w chowaniu i wychodzeniu), 1-lewa, 2-prawa
	long lastTime;//Czas ostatniej zmiany fazy
	
	int speedY = -1;
	int gravity = -15;
	
	int speedX;
	
			//Pomocnicze
			public boolean visible;//Czy strzelec jest rysowany
			public Thread thread;//Wątek strzelca
	        byte shotDirection;//Kierunek lotu pocisku
	        byte tick = 0;//Gdy w animacji nie może być każda klatka (zmniejszenie szybkości ruchu strzelca)
	/**
	 * Tworzenie strzelca
	 * @param animedShootSprite Obrazek z graficzną animacją strzelca
	 * @param x Współrzędna X
	 * @param y Współrzędna Y
	 * @param kind Rodzaj potwora strzelca
	 */
	public Shooter(Image animedShootSprite,int x,int y,int kind)
	{
		super(animedShootSprite,x,y,(byte) 7);
		this.kind = (byte)kind;
		// spriteSheet must be assigned before construction, and projectileImage before the first
		// shot.
		this.headSprite=new Sprite(spriteSheet,x,y,(byte)4);

		this.direction = 2;//Zaczyna idąc w prawo
		//Ustawienie innych parametrów
		//Zaczyna z animacją ruchu w prawo
		this.setFrameSequence(RIGHT_FRAMES);
		switch (kind)
		{
		case 2://Strzelający pociskami, pociski generuje własny wątek
			this.thread = new Thread(this);
			this.thread.start();
			break;
		case 6://Bombiarz
			// The bomber has no head. Its paths through updateState, advance and draw never reach
			// headSprite.
			this.frameSequence=null;
	        this.frameCount=4;
	        this.frameWidth=animedShootSprite.getWidth()/frameCount;
	        this.headSprite=null;
	        this.gravity=0;
			break;
		case 4:
			this.frameCount=7;
			this.frameWidth=(animedShootSprite.getWidth()/this.frameCount);
			break;
		case 5:
			//Wybór losowo jego kierunku
			this.frameCount=6;//Liczba klatek do animowania ruchu
			this.frameWidth=(animedShootSprite.getWidth()/this.frameCount);
			// Turns left when the low byte is 1..127, which is 127 of 256 values.
			if((byte)Shooter.random.nextInt()>0)
			{
				this.direction = 1;
				this.frameSequence=Shooter.LEFT_FRAMES;
			}
			else
			{
				this.direction = 2;
				this.frameSequence=Shooter.RIGHT_FRAMES;
			}
			break;
		case 7://Sowa
	        this.speedX=2;
	        this.speedY=2;
	        this.frameCount=4;
	        this.frameWidth=animedShootSprite.getWidth()/this.frameCount;
	        this.frameSequence=Shooter.FLY_RIGHT_FRAMES;
			break;
		case 8://Kolec
			this.direction=0;
			this.frameSequence=null;
	        this.frameCount=1;
	        this.frameWidth=animedShootSprite.getWidth()/this.frameCount;
			break;
		}
	}
	/**
	 * Aktualizuje model strzelca
	 * @param tilemap Mapa terenu
	 * @param stageTileWidth Szerokość kafla poziomu
	 * @param tileHeight Wysokość kafla poziomu
	 * @param currentTime Bieżący czas tykania
	 * @param hero Gracz
	 */
	public final void updateState(byte[][] tilemap,int stageTileWidth,int tileHeight,long currentTime,Hero hero)
	{
		//Kolce
		if(this.kind == 8)
		{
			// Spikes never leave phase 0 and never move.
			this.phase=0;//Kolce zawsze w fazie 0
			return;
		}
		int tileBelow=-1;//Domyślne nie ma czego pod spodem
		//Stan relatywny do bieżącej fazy (jest licznikiem wewnętrznym strzelca)
		switch(this.phase)
		{
		default://Czekanie
			//Jeżeli minęły 2 sekundy
			if(currentTime - this.lastTime > 2000)
			{
				if(this.kind!=6)
				{
					//Zmień fazę potwora
					--this.phase;
					//Wraca głowa w animacji
		            this.headSprite.prevFrame();//Animowanie
		            //wraca do ciała i zaczyna iść po powrocie do fazy 0
		            if(this.phase==0)
		            {
		            	if(this.direction==1)
		            	{
			                this.setFrameSequence(Shooter.LEFT_FRAMES);
		            	}
		            	else
		            	{
			                this.setFrameSequence(Shooter.RIGHT_FRAMES);
		            	}
		            }
				}
				else
				{
					--this.phase;
					this.prevFrame();
				}
				this.lastTime=currentTime;
			}
			break;
		case 5://Faza zjazdu
			// The head slides only while a direction is set; advance clears it on entering phase
			// 5.
			if(this.direction!=0)
			{
				switch (headSprite.tileCollision(tilemap, 0, (byte)3, stageTileWidth, tileHeight)) {
				case 0:
				case 1:
				case 4:
				case 5:
				case 8:
				case 9:
					this.headSprite.y+=2;
					break;
				case 2://Wyrównanie do siatki kafli
					// Snaps down to the tile grid, e.g. y=37 with 16 px tiles becomes 32.
					if(this.headSprite.y%tileHeight!=0)
					{
						this.headSprite.y=(this.headSprite.y/tileHeight)*tileHeight;
					}
					break;
				default:
					//turn around!
					turnAround();
					break;
				}
				//Przesunięcie w bieżącym kierunku
				if(this.direction==1) this.headSprite.x-=3;
				else this.headSprite.x+=3;
			}
			break;
		case 6://spadanie
			// Worked numbers: speedY goes -16, -26, -31, -31, -26 while y moves -1, -2, -3, -3,
			// -2, so the body rises before it falls. With gravity 0 (kind 6) speedY stays -1,
			// which divides to 0, so it does not move.
			this.speedY += this.gravity;
			this.gravity += 5;
			this.y += this.speedY /10;
			break;
		//Aktualizacja strzelca
		case 0:
			if(this.kind==6)
			{
				if(this.direction==1)
				{
					this.x--;
					if(this.x<=0)
					{
						this.direction=2;
						break;
					}
					//Sprawdzanie kolizji z terenem o kafel w lewo
					this.x-=stageTileWidth;
					if(tileCollision(tilemap, 4, (byte)2, stageTileWidth, tileHeight)>0)
						this.direction=2;
					this.x+=stageTileWidth;
					break;
				}
				if(this.direction==2)
				{
					this.x++;
					if(this.x+this.frameWidth>=tilemap[0].length*stageTileWidth)
					{
						this.direction=1;
						break;
					}
					if(tileCollision(tilemap, 8, (byte)2, stageTileWidth, tileHeight)>0)
						this.direction=1;
				}
				break;
			}
			//Zmiana położenia potwora
			boolean turnAround=false;
			// Steps half a tile ahead so the ground probe looks where the shooter is heading; the
			// shift is undone below.
			if(direction==2)
			{
				x+=(stageTileWidth/2);
				turnAround=true;
			}
			else if(direction==1)
			{
				x-=(stageTileWidth/2);
				turnAround=true;
			}
			if(	(this.x>0)&&(this.x+this.frameWidth < tilemap[0].length * stageTileWidth)	)
			{
				//ground_collision
				tileBelow=tileCollision(tilemap, 0, (byte)3, stageTileWidth, tileHeight);
			}
			else
			{
				// At the map edge it turns and treats the ground as walkable. It then shifts half
				// a tile in the new direction, which cancels the look-ahead, so x ends where it
				// started.
				this.turnAround();
				tileBelow=2;
				//Korygowanie punktu kolizyjnego
				turnAround=false;
				if(direction==2)
					x+=(stageTileWidth/2);
				else if(direction==1)
					x-=(stageTileWidth/2);
			}
			if(turnAround)
			{
				//Powrót do oryginalnego położenia
				if(direction==2)
					x-=(stageTileWidth/2);
				else if(direction==1)
					x+=(stageTileWidth/2);
			}
          // Ground code 0 near the left edge makes handleTerrain turn the shooter around.
          if(x-2<0)
          {
        	  tileBelow=0;
          }
			//Potwór strzelający pociskami
			if(this.kind==2)
			{
				// A step is taken only when no projectile is out, so the shooter stands still
				// while its shot flies.
				if(this.extraSprite==null)
					handleTerrain(tileBelow);
				else if(this.shotDirection==1)
				{//ruch pocisku od potwora do krawędzi
					if(extraSprite.x<=0)
					{
						//Jeżeli pocisk opuści planszę, jest usuwany
						this.extraSprite=null;
					}
					else if(extraSprite.tileCollision(tilemap, 4, (byte)1, stageTileWidth, tileHeight)!=0)
					{
							//Jeżeli pocisk uderzy w teren, jest usuwany
						this.extraSprite=null;
					}
					else
					{
						this.extraSprite.x-=2;
						// tick is shared with walk; the projectile frame changes every second
						// update.
						if((++tick)>=2)
						{//frames
				            this.extraSprite.prevFrame();
				            this.tick=0;
						}
					}
				}
				else
					{
						if(this.extraSprite.x+this.extraSprite.frameWidth>=tilemap[0].length*stageTileWidth)
						{
							//Jeżeli pocisk opuści planszę, jest usuwany
							this.extraSprite=null;
						}
						else if(extraSprite.tileCollision(tilemap, 8, (byte)1, stageTileWidth, tileHeight)!=0)
						{
			    			//Jeżeli pocisk uderzy w teren, jest usuwany
							this.extraSprite=null;
						}
						else
						{
		    				this.extraSprite.x+=2;
							//frames
							if((++tick)>=2)
							{
							    this.extraSprite.nextFrame();
								tick=0;
							}
						}
					}
			}
			else if(this.kind==5)
			{
				//Chodzi do krawędzi planszy bez sprawdzania terenu
				this.walk();
				if(this.direction==1)
				{
					if(this.x<0)this.turnAround();
				}
				else if(this.x+this.frameWidth*2>stageTileWidth*tilemap[0].length)this.turnAround();
			}else if(this.kind==7)
			{
				int cs=0;//czy zmienić kierunek animacji lotu
		          // check tile collisions
				switch(tileBelow)
		          {
		            case 4:
		            	cs=1;
		            // Case 4 falls through into 8; both reverse horizontally and mark the
		            // animation for a change.
		            case 8:
		            	cs=1;
		              this.speedX  = -speedX;
		              break;
		            case 13:
		            case 2:
		            case 1:
		            case 14:
		              this.speedY = -speedY;
		          		break;
		            case 9:
		            case 5:
		            case 6:
		            case 10:
		            	cs=1;
		              this.speedY = -speedY;
		              this.speedX = -speedX;
		              break;
		            default:
		            	break;
		          } // end switch collision


		          // check world bounds
		          if(this.x + this.speedX < 0)
		          {
		            this.speedX = -speedX;
		            cs=1;
		          }
		          else if(this.x + this.speedX + frameWidth >= stageTileWidth * tilemap[0].length) //szerokość pola w calosci
		          {
		            this.speedX  = -speedX;
		            cs=1;
		          }

		          // Bounds are checked after the tile response, so speeds flip before move and the
		          // owl stays inside the map.
		          if(this.y + this.speedY < 0) // check top bound
		          {
		            this.speedY = -speedY;

		          }
		          else if(this.y + this.speedY + frameHeight >= tilemap.length* tileHeight) //there is a height map, not only screen
		          {
		            this.speedY = -speedY;
		          }
		          this.move(this.speedX,this.speedY);
	              // The flight sequence changes only after a horizontal flip, chosen by the sign
	              // of speedX.
	              if(cs!=0)
	              {
		                if((speedX)<0)
		                {
		                    this.setFrameSequence(Shooter.FLY_LEFT_FRAMES);
		                }
		                else
		                {
		                    this.setFrameSequence(Shooter.FLY_RIGHT_FRAMES);
		                }
	              }

			}else if(this.kind==3)
			{
				//ruch po terenie
				handleTerrain(tileBelow);
				//Zwracanie się w stronę gracza, gdy jest na tej samej wysokości
				if(hero.y + hero.frameHeight > this.y && hero.y < this.y + this.frameHeight)
				{
					if(hero.x< this.x)
					{
						// Resets the sequence only when it differs, so the walk animation is not
						// restarted every update; an equal x keeps the current facing.
						if(this.frameSequence!=Shooter.LEFT_FRAMES)
						{
							this.direction=1;
							this.setFrameSequence(Shooter.LEFT_FRAMES);
						}
					}
					else
					{
						if(hero.x> this.x)
						{
						   if(this.frameSequence!=Shooter.RIGHT_FRAMES)
						   {
							   this.direction=2;
						       this.setFrameSequence(Shooter.RIGHT_FRAMES);
						   }
					   }	
				   }
				}
			}
			else if(this.kind==1||this.kind==4)
				handleTerrain(tileBelow);
			break;
		}
	}
	/**
	 * Modyfikuje fazę
	 * @param currentTime Bieżący czas tykania
	 * @param m Przyrost fazy
	 * @return Bieżąca faza
	 */
	public final int advance(long currentTime,int m)
	{
		if(this.phase<5)
		{
			// Kind 5 drops straight to falling from any phase below 5.
			if(this.kind==5)
			{
		        this.phase = 6;
		        this.setFrame(0);
		        return this.phase;
			}
			if(this.kind==6)
			{
	        	// Kind 6 counts 1, 2, and on reaching 3 it jumps to phase 6 and stops.
	        	if((++this.phase)==3)
	        	{
		            this.phase=6;
		            this.direction=0;
	        	}
	            this.nextFrame();
				this.lastTime=currentTime;
				return this.phase;
			}
			this.extraSprite = null;
			if(this.phase==0)
			{
				//Ustawienie głowy na środku dolnej krawędzi potwora
				this.headSprite.x=x+(frameWidth/2) - (this.headSprite.frameWidth/2);
				this.headSprite.y=y+(frameHeight-this.headSprite.frameHeight);
				this.headSprite.setFrame(0);
				//Zatrzymanie animacji ruchu na ostatniej klatce
				this.frameSequence=null;
				this.setFrame(this.getFrameCount()-1);
			}
			this.phase+=m;
			//Uruchamianie fazy zjazdu
			if(this.phase>=5)
			{
				//Kończenie wątku strzelca
				this.thread=null;
				this.direction=0;
				this.phase=5;
			}
			//Zmiana klatki głowy zgodnie z fazą
			this.headSprite.setFrame(phase-2);
			//Aktualizuj czas ostatniej zmiany
			this.lastTime=currentTime;
		}
		return this.phase;
	}
	/**
	 * Rysuje strzelca
	 * @param g Cel rysowania
	 */
	public final void draw(Graphics g)
	{
		if(this.kind==6){
			super.draw(g);
			return;
		}
		// The projectile is drawn even while the shooter is invisible.
		if(this.extraSprite!=null)
			//rysowanie pocisku, jeżeli istnieje
			this.extraSprite.draw(g);
		if(!this.visible)
			return;
		//rysowanie potwora, w tym przypadku animacji (tylko w zakresie od 0 do 4)
		if(phase<5)
		{
			//Rysowanie przesuniętego fragmentu, tylko jeżeli faza większa od 1
			if(phase>1)
			{
				//Poprzednia definicja obszaru rysowania
				int oldX=g.getClipX();
				int oldY=g.getClipY();
				int oldWidth=g.getClipWidth();
				int oldHeight=g.getClipHeight();
				//Zmiana fragmentu do rysowania
				g.setClip(x, y, frameWidth, frameHeight);
				//Rysowanie
				g.translate(0,phase);
				super.draw(g);
				//Powrót do miejsca wyjściowego
				g.translate(0,-phase);
				//Przywracanie poprzedniej definicji obszaru rysowania
				g.setClip(oldX, oldY, oldWidth, oldHeight);
			}
			else
				super.draw(g);
		}else if(phase>5)
			super.draw(g);
		//Rysowanie głowy w fazach 2..5
		if(phase>1&& phase<=5)
			this.headSprite.draw(g);
	}

	/*
	 * Zawracanie potwora
	 */
	private final void turnAround()
	{
		// Any direction other than 1, including 0, becomes left. The owl (kind 7) has four frames
		// and turns to its flying ones.
		if(this.direction==1)
		{
			this.direction=2;
			this.setFrameSequence(this.kind==7?Shooter.FLY_RIGHT_FRAMES:Shooter.RIGHT_FRAMES);
		}
		else
		{
			this.direction=1;
			this.setFrameSequence(this.kind==7?Shooter.FLY_LEFT_FRAMES:Shooter.LEFT_FRAMES);
		}
	}
	/*
	 * Ruch potwora w bieżącym kierunku
	 */
	private final void walk()
	{
		if(this.direction==1)
			this.x-= 2;
		else
			this.x+= 2;
		//Co drugi krok następna klatka animacji
		if((++tick) >= 2)
		{
			this.nextFrame();
			tick=0;
		}
	}
	/**
	 * @param tileBelow Rodzaj kafla pod potworem
	 */
	private final void handleTerrain(int tileBelow)
	{
		// Only ground code 2 keeps the direction; every other value, including -1, reverses before
		// the step.
		switch (tileBelow)
		{
			//podłoże pozwala iść dalej
			case 2:
				break;
			//w innym wypadku zawracanie
		default:
			this.turnAround();
		}
		this.walk();
	}
	/**
	 * Metoda wątku generującego pociski
	 */
	public final void run()
	{
		while(this.thread!=null)
		{
			// A shot spawns only in phase 0 with none in flight, and only when the random int's
			// low byte is 31..127. That is 97 of 256 values, about 38% per 2-second check.
			if(this.extraSprite == null && this.phase==0 &&(byte)Shooter.random.nextInt() > 30)
			{
				//Generowanie losowego pocisku
				if(this.direction==1)
				{
					this.extraSprite=new Sprite(Shooter.projectileImage, this.x, this.y + this.frameHeight / 3,(byte) 3);
				}
				else
				{
					this.extraSprite=new Sprite(Shooter.projectileImage, this.x + this.frameWidth, this.y + this.frameHeight / 3,(byte) 3);
				}
					// The shot keeps the direction it was fired in, even if the shooter turns.
					this.shotDirection=this.direction;
			}
            // let the thread sleep again
            try
            {
                Thread.sleep (2000);
            }
            catch (Exception e)
            {}
		}
	}
}
