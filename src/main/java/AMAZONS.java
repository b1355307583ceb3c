/*
 * Runs the game's application lifecycle, switches the display between the menu and board canvases,
 * and keeps the settings and a seven-entry score table in a record store. startApp fills in
 * defaults with setDefaultRecord before Load overwrites them, so Load's loop has arrays to fill.
 * On a later resume, startApp only shows again whichever canvas is still held. Save writes the
 * same fields in the same order that Load reads them. addInRecord changes the table in memory
 * only, so it persists only after a Save call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class AMAZONS extends MIDlet {

	public static final int LEVEL_LIGHT_LIMIT = 10000;
	public static final int LEVEL_NORMAL_LIMIT = 40000;

	public int RightSoftKey, LeftSoftKey;
	public boolean firstStart;

	public String userName;
	public boolean showLogo;
	public boolean musicOn;
	public boolean soundOn;
	public boolean bigEarth;

	public boolean dayTime;

	public long bestScore;
	public int avalLevel;

	public int GFX_FPS;
	public int GFX_PERIOD;
	public int GFX_SKIP_DRAW;
	public String GFX_PATH;
	public long GFX_TIMER;

	public int GFX_WIDTH;
	public int GFX_HEIGHT;

	/**
	 * Set in startApp on first start. Piece's constructor reads rnd through it, so pieces can only
	 * be built after that.
	 */
	public static AMAZONS instance;

	public Rng rnd;
	public BitmapFont font;
	public BoardView gameCanvas;
	public MenuPlay menuCanvas;

	public String[] recordName;
	public long[] recordValue;
    public boolean inPause;

	public AMAZONS() {}

    public void startApp() {
		if (!inPause) {
			AMAZONS.instance = this;

			this.showLogo = true;
			this.dayTime = true;
			this.musicOn = true;
			this.soundOn = true;

			this.GFX_PERIOD = 30;
			this.GFX_WIDTH = 240;
			this.GFX_HEIGHT = 320;
			this.GFX_PATH = "/gfx_240/";

			this.font = new BitmapFont("/gfx/font_big.png");
			this.rnd = new Rng();

			this.setDefaultRecord();
			// Load returns false when the store is missing or any read fails, so firstStart is
			// true on a first run. Fields read before a failure keep their loaded values.
			this.firstStart = !this.Load();

			startMenu();

			this.retrieveSoftKeys();
		} else {
			// The menu is checked first. startGame clears menuCanvas, so it is non-null here only
			// if the menu was opened after the last game started.
			if (this.menuCanvas != null) {
				startMenu();
			} else if (this.gameCanvas != null) {
				// With gameCanvas already set, startGame ignores the level and resumes the
				// existing board.
				this.startGame(0);
			}
		}
	}

	public void pauseApp() {
		if (this.gameCanvas != null)
			this.gameCanvas.pauseGame();
		this.inPause = true;
	}

	public void destroyApp(boolean flag) throws MIDletStateChangeException {
	}

	public void retrieveSoftKeys() {
		this.LeftSoftKey = -6;
		this.RightSoftKey = -7;
	}

	public void startMenu() {
		if (this.menuCanvas == null)
			this.menuCanvas = new MenuPlay();

		Display.getDisplay(this).setCurrent(this.menuCanvas);
	}

	public void startGame(int level) {
		this.menuCanvas = null;

		if (this.gameCanvas == null) {
			this.gameCanvas = new BoardView(level);
			Display.getDisplay(this).setCurrent(this.gameCanvas);
		} else {
			this.gameCanvas.resumeGame();
			Display.getDisplay(this).setCurrent(this.gameCanvas);
		}
	}

	/**
	 * Reads record 1 in the exact order Save writes it: name, sound flag, best score, available
	 * level, then one name and value pair per table entry. Opening with create set to false throws
	 * when the store does not exist, which leads to the catch and a false result.
	 */
	public boolean Load() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("/settings", false);
			byte[] b = rs.getRecord(1);

			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(bais);

			this.userName = dis.readUTF();

			this.soundOn = dis.readBoolean();

			this.bestScore = dis.readLong();

			this.avalLevel = dis.readInt();

			for (int i = 0; i < this.recordName.length; i++) {
				this.recordName[i] = dis.readUTF();
				this.recordValue[i] = dis.readLong();
			}

			rs.closeRecordStore();
			bais.close();
			dis.close();

			System.out.println("'/settings' : was read");

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// A record that fails to read would leave the store open, so it is closed here.
			try { if (rs != null) rs.closeRecordStore(); } catch (Exception ce) { }

			System.out.println("'/settings' : wasn't read");
		}

		return false;
	}

	public void Save() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			RecordStore rs = RecordStore.openRecordStore("/settings", true);

			dos.writeUTF(this.userName);

			dos.writeBoolean(this.soundOn);

			dos.writeLong(this.bestScore);

			dos.writeInt(this.avalLevel);

			for (int i = 0; i < this.recordName.length; i++) {
				dos.writeUTF(this.recordName[i]);
				dos.writeLong(this.recordValue[i]);
			}

			byte[] b = baos.toByteArray();

			// In a new store the first addRecord gets record ID 1, which is the ID that Load and
			// later saves use.
			if (rs.getNumRecords() == 0)
				rs.addRecord(b, 0, b.length);
			else
				rs.setRecord(1, b, 0, b.length);

			rs.closeRecordStore();
			baos.close();
			dos.close();

			System.out.println("'/settings' : was written");
		} catch (Exception e) {
			e.printStackTrace();

			System.out.println("'/settings' : wasn't written");
		}
	}

	/**
	 * Resets the name, the best score and the table. soundOn, musicOn and avalLevel keep their
	 * values. The last slot holds an empty name and zero, so any positive score can enter.
	 */
	public void setDefaultRecord() {
		this.userName = "";

		this.bestScore = 0;

		this.recordName = new String[7];
		this.recordValue = new long[7];

		this.recordName[0] = "\u0421\u0412\u0410\u0420\u041e\u0413";
		this.recordName[1] = "\u041f\u0415\u0420\u0423\u041d";
		this.recordName[2] = "\u0417\u0415\u0412\u0421";
		this.recordName[3] = "\u0422\u041e\u0422";
		this.recordName[4] = "\u0410\u041b\u041b\u0410\u0425";
		this.recordName[5] = "\u0418\u0415\u0413\u041e\u0412\u0410";
		this.recordName[6] = "";

		this.recordValue[0] = 132000;
		this.recordValue[1] = 102000;
		this.recordValue[2] = 83000;
		this.recordValue[3] = 60300;
		this.recordValue[4] = 2600;
		this.recordValue[5] = 2000;
		this.recordValue[6] = 0;
	}

	/**
	 * Keeps the table in descending order, with a new entry placed below older entries of
	 * equal value.
	 */
	public void addInRecord(long value) {
		if (value > this.bestScore)
			this.bestScore = value;

		if (value <= this.recordValue[this.recordValue.length - 1])
			return;

		int place;
		// Finds the first slot with a smaller value. Equal values are passed over, so a tie lands
		// below the older entry. Because the value beats the last entry, the loop breaks before
		// place reaches the end.
		for (place = 0; place < this.recordValue.length; place++) {
			if (value == this.recordValue[place] && this.userName.compareTo(this.recordName[place]) == 0)
				return;

			if (value > this.recordValue[place])
				break;
		}

		// Shifts the entries from place down one slot and drops the last one. For example, 90000
		// against the defaults gets place 2: entries 2 to 5 move to 3 to 6, and the old zero entry
		// falls off.
		if (place < this.recordValue.length - 1)
			for (int i = this.recordValue.length - 2; i >= place; i--) {
				this.recordValue[i+1] = this.recordValue[i];
				this.recordName[i+1] = this.recordName[i];
			}

		this.recordValue[place] = value;
		this.recordName[place] = this.userName;
	}

}
