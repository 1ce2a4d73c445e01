/*
 * Runs the game as a MIDlet and keeps the saved level and a high-score table together in record 1
 * of one record store. startApp loads that record, seeding a default table when the store is
 * empty, then shows the title canvas. handleMenu switches between menu, new game and exit. A
 * qualifying final score opens a name box whose commands insert it into the table, and destroyApp
 * writes everything back in the layout startApp reads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**************************************************************************
 *	Omix program
**************************************************************************/

public class Omix extends MIDlet implements CommandListener {
	/**
	 * Set while a game is running, so startApp shows it again instead of building a fresh menu;
	 * handleMenu clears it when play ends.
	 */
	GameCanvas2 game;
	Display display;
	
	public static byte savedLevel;
	public static byte startStage = 1;
	public static byte difficulty = 2;
		
	// record store stuff
	RecordStore recordStore;
	/**
	 * Parallel lists: names entry i pairs with scores entry i, kept in descending score order.
	 */
	Vector names, scores;
	
	Command okCommand, discardCommand;
	TextBox nameEntry;
	String scoreText;
	
	public final void startApp() {
		if (game != null)
			display.setCurrent(game);
		
		else {
			names = new Vector();
			scores = new Vector();
			
			try {
				recordStore = RecordStore.openRecordStore("omix", true);
				
				// An empty store gets level 1 followed by five default name/score pairs, so record
				// 1 exists for the read below.
				if (recordStore.getNumRecords() < 1) {
					ByteArrayOutputStream s = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(s);
					
					dos.writeInt(1);
					
					dos.writeUTF("OMIX");
					dos.writeInt(5000);
					dos.writeUTF("DOOZOO");
					dos.writeInt(4000);
					dos.writeUTF("GEE");
					dos.writeInt(3000);
					dos.writeUTF("ROKUS");
					dos.writeInt(2000);
					dos.writeUTF("SMILOUS");
					dos.writeInt(1000);
					
					dos.close();
					byte[] data =	s.toByteArray();
					recordStore.addRecord(data, 0, data.length);
					}
				
				byte[] data = recordStore.getRecord(1);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				savedLevel = (byte)dis.readInt();
				GameCanvas2.level = savedLevel;
				
				// No pair count is stored, so the exception thrown at the end of the data is what
				// ends this loop.
				try {
					// read name/score pairs until the data runs out
					while(true) {
						names.addElement(dis.readUTF());
						scores.addElement(new Integer(dis.readInt()));
						}
					}
				
				catch (Exception e) { }
				
				dis.close();
				}
			
			catch (Exception e) { /* run without the record store */ }
			
			// go to title screen
			display = Display.getDisplay(this);
			GameCanvas menu = new GameCanvas(this, 0);
			display.setCurrent(menu);
			menu.gameThread = new Thread(menu);
			menu.gameThread.start();
			}
		}

	public final void pauseApp() {
		if (game != null)
			game.returnToMenu();
			
		notifyPaused();
		}
		
	public final void handleMenu(int action) {
		switch (action) {
			case 0:
				game = null;
				
				// save current level
				savedLevel = (byte)Math.max(savedLevel, GameCanvas2.level);
				
				// check for high score
				boolean worthyChallenger = false;
				
				// A table with fewer than eight entries accepts any positive score; a full one
				// needs a score above its last, lowest entry.
				if (names.size() < 8)
					worthyChallenger = true;
				
				else if (GameCanvas2.score > ((Integer)scores.elementAt(scores.size() - 1)).intValue())
					worthyChallenger = true;
					
				if (worthyChallenger && (GameCanvas2.score > 0)) {
					nameEntry = new TextBox("HighScore Entry!\nEnter Name:", null, 8, TextField.ANY);
					okCommand = new Command("Ok", Command.OK, 1);
					discardCommand = new Command("Discard Entry", Command.CANCEL, 1);
					nameEntry.addCommand(okCommand);
					nameEntry.addCommand(discardCommand);
					nameEntry.setCommandListener(this);				
					display.setCurrent(nameEntry);
					}
				
				else {
					GameCanvas menu = new GameCanvas(this, 1);
					display.setCurrent(menu);
					menu.gameThread = new Thread(menu);
					menu.gameThread.start();
					}
			break;
				
			case 1:
				// start from beginning
				game = new GameCanvas2(this, display, startStage, difficulty);
				display.setCurrent(game);
				game.startGame();
			break;
			
			// Any other action exits through destroyApp, which saves before notifying the
			// platform.
			default:
				destroyApp(false);
				}
			
		}

	public final void destroyApp(boolean unconditional) {
		if (game != null)
			game.stopGame();
		
		try {
			// save game + high scores
			ByteArrayOutputStream s = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(s);
			
			dos.writeInt(savedLevel);
			
			for (int i = 0; i < names.size(); i++) {
				dos.writeUTF((String)names.elementAt(i));
				dos.writeInt(((Integer)scores.elementAt(i)).intValue());
				}
			
			byte[] data =	s.toByteArray();
			// Any failure here, including a store that never opened, is swallowed so
			// notifyDestroyed still runs.
			recordStore.setRecord(1, data, 0, data.length);
			dos.close();
			recordStore.closeRecordStore();
			}
		
		catch (Exception e) { }
		
		notifyDestroyed();
		}
	
	public final String getScoreText() {
		// Built once and cached; commandAction resets it whenever the table may have changed.
		if (scoreText == null) {
			StringBuffer s = new StringBuffer();
			String n = null;
			
			for (int i = 0; i < names.size(); i++) {
				n = (String)names.elementAt(i);
				s.append(n);
				
				// j runs from -2 up to 8 minus the name length, giving 10 - length spaces: GEE
				// gets 7.
				for (int j = -2; j < 8 - n.length(); j++)
					s.append(' ');
				
				s.append(((Integer)scores.elementAt(i)).intValue());
				s.append("\n\n");
				}
			
			scoreText = s.toString();
			scoreText = scoreText.toUpperCase();
			}
		
		return scoreText;
		}
	
	public final void commandAction(Command c, Displayable d) {
		if ((c == okCommand) || (c == discardCommand)) {
			int i = 0;
			
			// Stops at the first score strictly lower than the new one, so ties go after existing
			// entries and with none lower i ends at the size. Example: scores 5000, 4000, 3000 and
			// a new 4000 give i = 2.
			if (c == okCommand) {
				// find where to insert high score
				if (scores.size() != 0)
					for (i = 0; i < scores.size(); i++)
						if (((Integer)scores.elementAt(i)).intValue() < GameCanvas2.score)
							break;
							
				names.insertElementAt(nameEntry.getString(), i);
				scores.insertElementAt(new Integer(GameCanvas2.score), i);
				
				// Inserting into a full table leaves nine entries, so the ninth, lowest one is
				// dropped.
				if (names.size() > 8) {
					names.removeElementAt(8);
					scores.removeElementAt(8);
					}
				}
			
			scoreText = null;
			nameEntry.removeCommand(okCommand);
			nameEntry.removeCommand(discardCommand);
			nameEntry = null;
			okCommand = null;
			discardCommand = null;
			GameCanvas menu = new GameCanvas(this, 1);
			display.setCurrent(menu);
			menu.gameThread = new Thread(menu);
			menu.gameThread.start();
			}
		}
	}
