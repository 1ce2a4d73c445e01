import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Prosta czcionka bazująca na bitmapie. Cała czcionka znajduje się w jednym rzędzie
 */
public class BitmapFont
{
	/** Obrazek zawierający font ułożony w jeden rząd */
	Image fontImage;

	/** Szerokość komórki za pomocą której jest rysowany pojedynczy znak. Wysokość to w uproszczeniu całkowita wysokość obrazka */
	public int charWidth;

	/** Wysokość obrazka ze znakami, które mogą się pojawić w jednej linii */
	public int lineHeight;

	/** Liczba znaków mieszczących się w obrazku przy danej szerokości znaku. Wartość zależy od wartości charWidth */
	public int glyphsPerRow;

	/** Lista dodatkowych znaków (umieszczonych na końcu obrazka), które nie są cyframi bądź literami */
	static char[] extraChars =
	{
		'Ą','Ć','Ę','Ł','Ń','Ó','Ś','Ż','Ź',
		',','.','?','!','[',']','$'
	};

	/**
	 * Przygotowuje prostą bitmapową czcionkę
	 * @param img Obrazek z grafiką czcionki
	 * @param charWidth Szerokość znaku
	 */
	public BitmapFont(Image img,int charWidth)
	{
		this.fontImage=img;
		// The width is narrowed to a byte, so it must lie in 1..127. A value of 130 would become
		// -126, and 0 makes the division below fail.
		this.charWidth=(byte)charWidth;
		this.lineHeight=img.getHeight();
		// A 416 px strip with 8 px cells gives 52 cells: digits 0-9, 'A'-'Z' 10-35, then the 16
		// extra characters.
		this.glyphsPerRow=img.getWidth()/this.charWidth;
	}

	/**
	 * Rysuje pojedynczy znak
	 * @param chr Znak do wyrysowania
	 * @param x Współrzędna X
	 * @param y Współrzędna Y
	 * @param g Obiekt klasy Graphic na którym ma być czcionka
	 */
	public final void drawChar(char chr,int x,int y,Graphics g)
	{
			//Poprzednia definicja obszaru rysowania
			int oldX=g.getClipX();
			int oldY=g.getClipY();
			int oldWidth=g.getClipWidth();
			int oldHeight=g.getClipHeight();

			// drawGlyph narrows the clip, so the saved clip is put back afterwards.
			drawGlyph(glyphIndex(chr),x,y,g);
	
			//Przywracanie poprzedniej definicji obszaru rysowania
			g.setClip(oldX,oldY,oldWidth,oldHeight);
	}

	/**
	 * Rysuje wiersz tekstu w czcionce bitmapowej
	 * @param text Tekst do wyrysowania
	 * @param x Współrzędna X
	 * @param y Współrzędna Y
	 * @param g Obiekt klasy Graphic na którym ma być czcionka
	 * @param alignCenter True kiedy czcionka ma być wyrysowana w środku ekranu
	 */
	public final void drawString(String text,int x,int y,Graphics g,boolean alignCenter)
	{
		char[]c=text.toCharArray();
		//Poprzednia definicja obszaru rysowania
		int oldX=g.getClipX();
		int oldY=g.getClipY();
		int oldWidth=g.getClipWidth();
		int oldHeight=g.getClipHeight();

		int cx=x,cy=y;
		//początek bieżącej linii
		int lineStart=0;
		//koniec bieżącej linii
		int lineEndIndex=0;
		//Rysowanie gdy następuje wyśrodkowywanie
		if(alignCenter)
		{
			lineEndIndex=lineEnd(lineStart,c);
			//Wyśrodkowanie linii na szerokości 176 pikseli
			cx=(176-(lineEndIndex-lineStart)*this.charWidth)/2;
		}
		for(int i=0;i<c.length;i++)
			if(c[i]==' ')
				cx+=this.charWidth;
			else if(c[i]=='\n')
			{
				//Rysowanie gdy następuje wyśrodkowywanie
				if(alignCenter)
				{
					// Steps past the '\n' that ended the previous line.
					lineStart=lineEndIndex+1;
					lineEndIndex=lineEnd(lineStart,c);
					//Rysowanie linii wyśrodkowanej
					cx=(176-(lineEndIndex-lineStart)*this.charWidth)/2;
				}
				else
					cx=x;
				cy+=this.lineHeight;
			}
			else
			{
				drawGlyph(glyphIndex(c[i]),cx,cy,g);
				//Przesuwanie pozycji do następnego
				cx+=this.charWidth;
			}
		//Przywracanie poprzedniej definicji obszaru rysowania
		g.setClip(oldX,oldY,oldWidth,oldHeight);
	}

	/**
	 * Rysuje pojedynczy, zdefiniowany poprzez podanie jego numeru znak
	 * @param v Indeks znaku
	 * @param x Współrzędna X
	 * @param y Współrzędna Y
	 */
	private final void drawGlyph(int v,int x,int y,Graphics g)
	{
		//Zmiana fragmentu do rysowania
		g.setClip(x,y,this.charWidth,this.lineHeight);
		//Rysowanie
		g.drawImage(this.fontImage,x-this.charWidth*v,y,Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Znajduje indeks końca linii
	 * @param a Indeks w tablicy char od którego ma poszukiwać końca linii (pojawienia się \n)
	 * @param c Tablica char w której ma być poszukiwane \n
	 * @return Indeks końca linii
	 */
	private final int lineEnd(int a,char[]c)
	{
		//Poszukiwanie ostatniego znaku linii cyklem
		int endIndex=c.length;
		for(int i=a;i<c.length;i++)
			if(c[i]=='\n')
			{
				endIndex=i;
				break;
			}
		// This is the index of the first '\n' at or after a, or c.length when there is none.
		return endIndex;
	}

	/**
	 * Zwraca indeks znaku w czcionce
	 * @param chr Znak
	 * @return Indeks danego znaku w czcionce
	 */
	private final int glyphIndex(int chr)
	{
		if((chr>47)&&(chr<58))//Indeksy cyfr
			return chr-48;
		else if((chr>64)&&(chr<91))//Indeksy wielkich liter
			return chr-55;
		else
		{
			//Szukanie dodatkowego znaku
			if(chr<100)
			{
				for(int i=extraChars.length-1;i>=0;i--)
					if(extraChars[i]==chr)
						return this.glyphsPerRow-extraChars.length+i;
			}
			else
			{
				for(int i=0;i<extraChars.length;i++)
					if(extraChars[i]==chr)
						return this.glyphsPerRow-extraChars.length+i;
			}
		}
		//Stały indeks dla znaku spoza czcionki
		return this.glyphsPerRow-1;
	}
}
