import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas and loop: the menu, the three lanes, aiming and rolling, scoring, drawing,
 * sound, replay, saving and the online ranking. Also holds the fixed-point math (12 fraction
 * bits) that Geometry and TiledRenderer use.
 */
public class Engine extends Canvas implements Runnable, CommandListener {

	/**
	 * 1.0 in fixed point.
	 */
	static final int ONE = 1 << 12;

	/**
	 * 0.5 in fixed point.
	 */
	static final int HALF = 1 << 11;

	/**
	 * Pi in fixed point.
	 */
	static final int PI = 12868;

	/**
	 * A quarter turn in the unit of cos, which is 1/4096 of a turn.
	 */
	static final int quarterTurn = 1024;

	/** States of the game; gameState -1 ends the loop. */
	static final int MENU = 0, AIM = 1, POWER = 2, ROLL = 3, OVER = 4, REPLAY = 5, RANKING = 6;

	/**
	 * The current state, one of the constants above, or -1 to end the loop and the MIDlet.
	 */
	static int gameState;

	/**
	 * The lane being played, 0 to 2.
	 */
	static int currentLane;

	/**
	 * The Graphics being painted, which Animator draws into.
	 */
	static Graphics graphics;

	/**
	 * Bits of the effects set for the next sprite draw.
	 */
	static int drawFlags;

	/**
	 * Parameters of each effect.
	 */
	static int[][] effectData = new int[12][3];

	/** Balls in a game. */
	static final int BALLS = 9;

	/** Points for a cleared board of markers on lane 3. */
	static final int BOARD_BONUS = 100;

	/** Milliseconds a tick. */
	static final int TICK_MS = 50;

	/** Sounds in the pool: the menu music, the hit and the ring. */
	static final int SOUND_MUSIC = 0, SOUND_HIT = 1, SOUND_RING = 2;

	/** Sprite set sequences: the lane art, the ball and the spark. */
	static final int SEQ_LANE = 0, SEQ_BALL = 1, SEQ_SPARK = 2;

	/** Image of the ball in the sprite set. */
	static final int IMAGE_BALL = 1;

	/** Record store of the saved game. */
	static final String SAVE_STORE = "skbl.save";

	/**
	 * The static callbacks from the physics and pauseGame reach the engine through this; the
	 * constructor sets it.
	 */
	static Engine instance;

	private MIDlet midlet;
	private Display display;
	private boolean paused;
	/**
	 * The state at the start of the latest tick. run() saves from it after the loop ends, because
	 * gameState is -1 by then.
	 */
	private int lastState;

	/** Score of the current game. */
	int score;

	/** Set while a replay runs, so the callbacks add no score. */
	boolean replaying;

	/** Set when the rolled ball dropped into a ring. */
	boolean rollScored;

	/** Ticks the current roll has run. */
	int rollTicks;

	/** Position on the launch line, -1.0 to 1.0 in fixed point. */
	int aimPosition;

	/** Lane loaded into Geometry, or -1. */
	private int loadedLane = -1;

	/** The last roll's recording, its lane and its length in ticks. */
	byte[] lastRoll;
	int lastRollLane;
	int lastRollTicks;
	private int replayTicks;

	/** Menu entries and the selected one. */
	private String[] menuItems;
	private int[] menuActions;
	int menuIndex;

	/** Sound. */
	SoundPool sounds;
	boolean soundOn = true;

	/** Sprites. */
	private TiledRenderer tiles;
	private Animator laneArt;
	private Animator spark;

	/** Scratch vertices of the Engine's own, in Geometry's pool. */
	private int[] laneSource;
	private int[] laneScreen;
	private int boxLow;
	private int boxHigh;
	private int[] ballBox;
	private int point;
	private int shadow;

	/** Online ranking. */
	private GameServer server;
	private Form rankForm;
	private TextField nameField;
	private TextField passwordField;
	private Command loginCommand = new Command("Log in", Command.OK, 1);
	private Command registerCommand = new Command("Register", Command.SCREEN, 2);
	private Command backCommand = new Command("Back", Command.BACK, 3);
	/** 0 config query, 1 form, 2 log in, 3 registration, 4 status, 5 list query, 6 list, 7 error. */
	int rankStep;
	private String rankError;

	/**
	 * Builds the engine on the MIDlet's display.
	 * 
	 * @param midlet the game's MIDlet
	 * @param display its display
	 */
	public Engine(MIDlet midlet, Display display) {
		this.midlet = midlet;
		this.display = display;
		// Set before anything else, so the static callbacks and pauseGame see this engine.
		instance = this;
		gameState = MENU;
		addCommand(backCommand);
		setCommandListener(this);
		// If the sprite set fails to load, tiles, laneArt and spark stay null, and drawing checks
		// for that.
		try {
			tiles = new TiledRenderer();
			tiles.load("/sprites.bin");
			laneArt = new Animator(tiles, 0, 0);
			laneArt.setSequence(SEQ_LANE, 0);
			spark = new Animator(tiles, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadSounds();
		// The lane art's rows (a 100-row image, the ramp's foot at row 30) for the three points
		// of the lane's centre line.
		int[] rows = { 0, 30, 100 };
		laneSource = new int[3];
		laneScreen = new int[3];
		for (int i = 0; i < 3; i++) {
			// The art rows become source y values in fixed point, so row 30 is 30 << 12.
			laneSource[i] = Geometry.newVertex(0, rows[i] << 12, 0);
			laneScreen[i] = Geometry.newVertex(0, 0, 0);
		}
		boxLow = Geometry.newVertex(0, 0, 0);
		boxHigh = Geometry.newVertex(0, 0, 0);
		ballBox = new int[] { boxLow, boxHigh };
		point = Geometry.newVertex(0, 0, 0);
		shadow = Geometry.newVertex(0, 0, 0);
		buildMenu();
	}

	/**
	 * Shows the canvas and starts the loop on its own thread.
	 */
	public void start() {
		display.setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * Goes on after a pause.
	 */
	public void resume() {
		paused = false;
		// The form is shown again only at rank step 1, where it waits for a name and password.
		display.setCurrent(gameState == RANKING && rankStep == 1 ? (Displayable) rankForm : this);
	}

	/**
	 * Holds the loop, stops the sounds and saves a game in progress.
	 */
	static void pauseGame() {
		Engine e = instance;
		if (e != null) {
			// Holds the same lock as tick, paint, keys and commands, so the save never sees a
			// half-done step.
			synchronized (e) {
				e.paused = true;
				e.stopSounds();
				if (inGame(gameState)) {
					e.save(gameState);
				}
			}
		}
	}

	private static boolean inGame(int state) {
		return state == AIM || state == POWER || state == ROLL;
	}

	public void run() {
		while (gameState != -1) {
			long start = System.currentTimeMillis();
			if (!paused) {
				try {
					tick();
				} catch (Exception e) {
					e.printStackTrace();
				}
				repaint();
				// Waits for the paint to finish before the next tick.
				serviceRepaints();
			}
			// Sleeps out the rest of the 50 ms tick, and at least 1 ms after a long tick so other
			// threads get to run. A 30 ms tick sleeps 20 ms.
			long left = TICK_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(left > 0 ? left : 1);
			} catch (InterruptedException e) {
			}
		}
		// Left by exit or destroyApp: a game in progress is kept for "continue".
		if (inGame(lastState)) {
			save(lastState);
		}
		if (sounds != null) {
			sounds.release();
			sounds = null;
		}
		midlet.notifyDestroyed();
	}

	// =========================================================================
	// Fixed point
	// =========================================================================

	/**
	 * @return a times b
	 */
	static int multiply(int a, int b) {
		// The product is taken in a long so it cannot overflow, and the shift drops the extra 12
		// fraction bits. 2.0 times 1.5 is 8192 * 6144 >> 12 = 12288, which is 3.0.
		return (int) (((long) a * b) >> 12);
	}

	/**
	 * @return a divided by b
	 */
	static int divide(int a, int b) {
		// a is widened before the shift so no high bits are lost. b of 0 throws
		// ArithmeticException. Dividing ONE by 2.0 gives (4096 << 12) / 8192 = 2048, which is 0.5.
		return (int) (((long) a << 12) / b);
	}

	/**
	 * @return the square root of x, 0 for x of 0 or less
	 */
	static int sqrt(int x) {
		if (x <= 0) {
			return 0;
		}
		// Scaling x by another 12 bits makes the integer root of n the fixed-point root of x. For
		// 4.0, x = 16384 and n = 67108864, whose root 8192 is 2.0.
		long n = (long) x << 12;
		// Both starting points are at or above the root: 4096 when n < 2^24, and x otherwise,
		// since x * x >= x << 12 once x >= 4096.
		long r = n < (1L << 24) ? 1L << 12 : (long) x;
		// Newton's method from above ends on the floor of the root.
		long next;
		while ((next = (r + n / r) >> 1) < r) {
			r = next;
		}
		// Steps down past any overshoot left by the integer division.
		while (r * r > n) {
			r--;
		}
		return (int) r;
	}

	/**
	 * @param t an angle in 1/4096 of a turn
	 * @return its cosine
	 */
	static int cos(int t) {
		// t is scaled to radians and the result rounded to the nearest step: cos(0) = 4096 and
		// cos(1024) = 0.
		return (int) Math.floor(Math.cos(t * (Math.PI / 2048)) * ONE + 0.5);
	}

	// =========================================================================
	// Callbacks from the physics
	// =========================================================================

	/**
	 * A contact of the rolled ball with item: the normal part of its velocity and the contact
	 * point. A knock of more than 1.0 shows a spark there.
	 */
	static void onContact(int item, int normalVelocity, int contactPoint) {
		Engine e = instance;
		// Only a knock faster than 1.0 along the normal restarts the spark.
		if (e != null && e.spark != null && Geometry.vertexLength(normalVelocity) > ONE) {
			Geometry.project(contactPoint, e.point);
			// Projected coordinates carry 12 fraction bits, and the shift turns them into pixels.
			e.spark.originX = Geometry.vertexX[e.point] >> 12;
			e.spark.originY = Geometry.vertexY[e.point] >> 12;
			e.spark.setSequence(SEQ_SPARK, 1);
		}
	}

	/**
	 * The rolled ball hit item hard.
	 */
	static void onImpact(int item) {
		if (instance != null) {
			instance.playSound(1, SOUND_HIT, 1);
		}
	}

	/**
	 * The rolled ball dropped into the ring: its value is added to the score.
	 */
	static void onRingEntered(int ring) {
		Engine e = instance;
		if (e != null) {
			// Set even during a replay.
			e.rollScored = true;
			// A replay adds nothing to the score, but it still plays the ring sound.
			if (!e.replaying) {
				e.score += Geometry.itemCode[Geometry.discItem[Geometry.ringDisc[ring]]];
			}
			e.playSound(1, SOUND_RING, 1);
		}
	}

	/**
	 * The rolled ball passed item. On lane 3 a passed marker is hidden; when none of the nine
	 * remain the board scores a bonus and comes back.
	 */
	static void onItemPassed(int item) {
		Engine e = instance;
		// Only lane index 2, shown as "Lane 3", has markers; they are the items of type 11.
		if (e != null && !e.replaying && currentLane == 2 && Geometry.itemType[item] == 11) {
			Geometry.setShown(item, false);
			// A zero mask means every marker has been passed.
			if (Geometry.markerMask() == 0) {
				e.score += BOARD_BONUS;
				restoreMarkers();
			}
		}
	}

	/**
	 * Shows the nine markers of lane 3 again.
	 */
	private static void restoreMarkers() {
		// Markers are numbered 1 to 9 within type 11.
		for (int i = 1; i <= 9; i++) {
			Geometry.setShown(Geometry.findItem(11, i), true);
		}
		Geometry.resetMarkerFlags();
	}

	// =========================================================================
	// Game
	// =========================================================================

	/**
	 * Loads a lane's data into Geometry when it is not the one loaded.
	 */
	void loadLane(int lane) {
		currentLane = lane;
		if (loadedLane != lane) {
			// Nothing is released the first time, while no lane is loaded yet.
			if (loadedLane != -1) {
				Geometry.releaseAll();
			}
			InputStream in = getClass().getResourceAsStream("/lane" + lane + ".bin");
			Geometry.decodeInto(new int[] { 176 }, in);
			try {
				in.close();
			} catch (Exception e) {
			}
			loadedLane = lane;
		}
	}

	/**
	 * Starts a game on a lane: the tray is filled and the first ball put on the launch line.
	 */
	void newGame(int lane) {
		loadLane(lane);
		// The tray is filled before a ball is taken from it. The markers come back so a new game
		// on lane 3 starts with a full board.
		Geometry.fillTray(BALLS);
		if (currentLane == 2) {
			restoreMarkers();
		}
		score = 0;
		Geometry.takeTrayBall();
		nextBall();
	}

	private void nextBall() {
		Geometry.startBall();
		aimPosition = 0;
		gameState = AIM;
	}

	/**
	 * Starts the roll at the set speed and aim.
	 */
	void roll() {
		Geometry.launchBall();
		// Recording starts after the launch, so a recording begins with the ball already launched.
		Geometry.beginRecording();
		rollTicks = 0;
		rollScored = false;
		gameState = ROLL;
	}

	/**
	 * One step of the game. Ticks, keys, commands and painting hold the engine in turn, since
	 * they share Geometry's pools and scratch vertices.
	 */
	synchronized void tick() {
		// Recorded before the switch, so it is the state this tick ran in.
		lastState = gameState;
		if (spark != null) {
			spark.update(TICK_MS);
		}
		switch (gameState) {
		case MENU:
			// The music restarts whenever channel 0 falls silent in the menu, so it keeps
			// repeating.
			if (soundOn && sounds != null && !sounds.isChannelActive(0)) {
				playSound(0, SOUND_MUSIC, 0);
			}
			break;
		case AIM:
		case POWER:
		case OVER:
			Geometry.stepChute(0);
			break;
		case ROLL:
			Geometry.stepRolledBall(0);
			Geometry.stepChute(0);
			rollTicks++;
			follow();
			if (rollEnded()) {
				endRoll();
			}
			break;
		case REPLAY:
			// One physics step a tick; the last tick takes what the recording has left, since
			// the steps' recorded ticks may add up to a little more.
			boolean last = ++replayTicks >= lastRollTicks;
			Geometry.advance(last ? Integer.MAX_VALUE : 545);
			follow();
			if (last) {
				replaying = false;
				gameState = MENU;
				buildMenu();
			}
			break;
		case RANKING:
			rankTick();
			break;
		}
	}

	private boolean rollEnded() {
		int ball = Geometry.copyBallCentre(point);
		int y = Geometry.vertexY[ball];
		int z = Geometry.vertexZ[ball];
		// Into a ring, off the lane (fallen, back past the launch line or beyond the far end),
		// or stopped.
		return rollScored || y > 3 * ONE || z < -ONE || z > 16 * ONE
				|| (rollTicks > 5 && Geometry.vertexLength(Geometry.ballVelocity[Geometry.currentBall]) < ONE / 5)
				|| rollTicks > 400;
	}

	private void endRoll() {
		// The recording is kept before the ball goes down the chute, for the menu's replay.
		lastRoll = Geometry.endRecording();
		lastRollLane = currentLane;
		lastRollTicks = rollTicks;
		Geometry.sendDownChute();
		Geometry.takeTrayBall();
		resetCamera();
		// An empty tray leaves currentBall at Integer.MIN_VALUE, and that ends the game.
		if (Geometry.currentBall != Integer.MIN_VALUE) {
			nextBall();
		} else {
			Geometry.pushChuteBalls();
			gameState = OVER;
			// A finished game can no longer be continued.
			deleteSave();
		}
	}

	/**
	 * Moves the camera along the lane behind the rolled ball.
	 */
	private void follow() {
		int ball = Geometry.copyBallCentre(point);
		int cam = Geometry.cameraHome[Geometry.currentCamera];
		// The camera moves with the ball once the ball is past 3.0, by at most 6.0. A ball at z
		// 5.0 moves the camera 2.0 forward; a ball at 12.0 moves it 6.0.
		int ahead = Geometry.vertexZ[ball] - 3 * ONE;
		ahead = ahead < 0 ? 0 : ahead > 6 * ONE ? 6 * ONE : ahead;
		Geometry.setCameraPosition(Geometry.currentCamera, Geometry.vertexX[cam], Geometry.vertexY[cam], Geometry.vertexZ[cam] + ahead);
	}

	private void resetCamera() {
		int cam = Geometry.cameraHome[Geometry.currentCamera];
		Geometry.setCameraPosition(Geometry.currentCamera, Geometry.vertexX[cam], Geometry.vertexY[cam], Geometry.vertexZ[cam]);
	}

	/**
	 * Plays the last roll back from its recording.
	 */
	void startReplay() {
		loadLane(lastRollLane);
		// A single-ball tray is enough for playback.
		Geometry.fillTray(1);
		Geometry.takeTrayBall();
		Geometry.startBall();
		replaying = true;
		replayTicks = 0;
		Geometry.beginPlayback(lastRoll);
		gameState = REPLAY;
	}

	// =========================================================================
	// Keys and commands
	// =========================================================================

	protected synchronized void keyPressed(int keyCode) {
		int action;
		try {
			// getGameAction throws for a key code that is not valid, and such a key is ignored.
			action = getGameAction(keyCode);
		} catch (Exception e) {
			return;
		}
		switch (gameState) {
		case MENU:
			if (action == UP) {
				// Adding length - 1 keeps the modulo non-negative, so UP from entry 0 wraps to the
				// last entry.
				menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
			} else if (action == DOWN) {
				menuIndex = (menuIndex + 1) % menuItems.length;
			} else if (action == FIRE) {
				menuSelect(menuActions[menuIndex]);
			}
			break;
		case AIM:
			if (action == LEFT || action == RIGHT) {
				// Steps of ONE / 8, 512: 16 presses take the ball from one end of the line to the
				// other.
				aimPosition += action == LEFT ? -ONE / 8 : ONE / 8;
				aimPosition = aimPosition < -ONE ? -ONE : aimPosition > ONE ? ONE : aimPosition;
				Geometry.setLaunchPosition(aimPosition);
			} else if (action == UP || action == DOWN) {
				Geometry.aimAngle += action == UP ? 205 : -205;
			} else if (action == FIRE) {
				// The power starts in the middle of the range: base 4.0 plus half the span 4.0
				// gives 6.0.
				Geometry.rollSpeed = Schedule.baseSpeeds[currentLane] + Schedule.spans[currentLane] / 2;
				gameState = POWER;
			}
			keepAim();
			break;
		case POWER:
			if (action == UP || action == DOWN) {
				// Each press changes the speed by an eighth of the span, 0.5 with the spans here.
				// The result is clamped to base .. base + span.
				Geometry.rollSpeed += action == UP ? Schedule.spans[currentLane] / 8 : -Schedule.spans[currentLane] / 8;
				int low = Schedule.baseSpeeds[currentLane];
				int high = low + Schedule.spans[currentLane];
				Geometry.rollSpeed = Geometry.rollSpeed < low ? low : Geometry.rollSpeed > high ? high : Geometry.rollSpeed;
				keepAim();
			} else if (action == FIRE) {
				roll();
			}
			break;
		case OVER:
			if (action == FIRE) {
				gameState = MENU;
				buildMenu();
			}
			break;
		case RANKING:
			// Only the list (step 6) or an error (step 7) can be left with FIRE.
			if (action == FIRE && rankStep >= 6) {
				gameState = MENU;
				buildMenu();
			}
			break;
		}
	}

	private void keepAim() {
		int low = Geometry.lowestAim();
		int high = Geometry.highestAim();
		Geometry.aimAngle = Geometry.aimAngle < low ? low : Geometry.aimAngle > high ? high : Geometry.aimAngle;
	}

	/** Menu actions. */
	static final int PLAY_1 = 0, PLAY_2 = 1, PLAY_3 = 2, CONTINUE = 3, REPLAY_LAST = 4, RANK = 5, SOUND = 6, EXIT = 7;

	/**
	 * Builds the menu: continue and replay appear only when there is something to continue or
	 * replay.
	 */
	void buildMenu() {
		boolean saved = hasSave();
		// Six fixed entries, plus continue and replay when they apply, so 6 to 8 entries.
		int n = 6 + (saved ? 1 : 0) + (lastRoll != null ? 1 : 0);
		menuItems = new String[n];
		menuActions = new int[n];
		int i = 0;
		for (int lane = 0; lane < 3; lane++) {
			menuActions[i] = PLAY_1 + lane;
			menuItems[i++] = "Lane " + (lane + 1);
		}
		if (saved) {
			menuActions[i] = CONTINUE;
			menuItems[i++] = "Continue";
		}
		if (lastRoll != null) {
			menuActions[i] = REPLAY_LAST;
			menuItems[i++] = "Replay";
		}
		menuActions[i] = RANK;
		menuItems[i++] = "Ranking";
		menuActions[i] = SOUND;
		menuItems[i++] = soundOn ? "Sound: on" : "Sound: off";
		menuActions[i] = EXIT;
		menuItems[i++] = "Exit";
		// Keeps the selection inside a menu that has shrunk.
		if (menuIndex >= n) {
			menuIndex = 0;
		}
	}

	void menuSelect(int action) {
		// Any choice stops the menu music.
		stopChannel(0);
		switch (action) {
		case PLAY_1:
		case PLAY_2:
		case PLAY_3:
			newGame(action - PLAY_1);
			break;
		case CONTINUE:
			load();
			break;
		case REPLAY_LAST:
			startReplay();
			break;
		case RANK:
			startRanking();
			break;
		case SOUND:
			soundOn = !soundOn;
			if (!soundOn) {
				stopSounds();
			}
			buildMenu();
			break;
		case EXIT:
			// The loop in run() then ends and notifies the MIDlet that it is destroyed.
			gameState = -1;
			break;
		}
	}

	public synchronized void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			// Back keeps a game in progress for "continue".
			if (inGame(gameState)) {
				save(gameState);
			}
			replaying = false;
			display.setCurrent(this);
			gameState = MENU;
			buildMenu();
		} else if (c == loginCommand) {
			server.sendLogin(nameField.getString(), passwordField.getString(), "1", "1", true);
			rankStep = 2;
			display.setCurrent(this);
		} else if (c == registerCommand) {
			server.sendRegistration(nameField.getString(), passwordField.getString(), null);
			rankStep = 3;
			display.setCurrent(this);
		}
	}

	// =========================================================================
	// Saving
	// =========================================================================

	private boolean hasSave() {
		String[] stores = RecordStore.listRecordStores();
		// listRecordStores returns null when the MIDlet has no stores.
		for (int i = 0; stores != null && i < stores.length; i++) {
			if (SAVE_STORE.equals(stores[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves the game: lane, state and score, then Geometry's state, which holds the balls left.
	 */
	void save(int state) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Layout: u8 lane, u8 state, s32 score, then Geometry's state; load reads them in the
			// same order.
			out.writeByte(currentLane);
			out.writeByte(state);
			out.writeInt(score);
			Geometry.writeState(out);
			out.close();
			// The old store is dropped, so the new store holds one record, which load reads as
			// record 1.
			deleteSave();
			RecordStore rs = RecordStore.openRecordStore(SAVE_STORE, true);
			byte[] data = bytes.toByteArray();
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Continues the saved game.
	 */
	void load() {
		try {
			RecordStore rs = RecordStore.openRecordStore(SAVE_STORE, false);
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int lane = in.readByte();
			int state = in.readByte();
			loadLane(lane);
			// A fresh ball first, so the size reference of the ball on the line is set.
			Geometry.fillTray(1);
			Geometry.takeTrayBall();
			Geometry.startBall();
			score = in.readInt();
			Geometry.readState(in);
			aimPosition = 0;
			gameState = state;
			// A roll saved mid-way resumes with a fresh tick count and recording.
			if (state == ROLL) {
				rollTicks = 0;
				rollScored = false;
				Geometry.beginRecording();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A missing or short save leaves the player in the menu.
			gameState = MENU;
		}
	}

	private void deleteSave() {
		try {
			RecordStore.deleteRecordStore(SAVE_STORE);
		} catch (Exception e) {
		}
	}

	// =========================================================================
	// Sound
	// =========================================================================

	private void loadSounds() {
		sounds = new SoundPool(35, 2);
		String[] names = { "/menu.mid", "/hit.wav", "/ring.wav" };
		for (int i = 0; i < names.length; i++) {
			try {
				InputStream in = getClass().getResourceAsStream(names[i]);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int b;
				// A missing resource throws here, is caught, and leaves that sound's slot empty.
				while ((b = in.read()) != -1) {
					out.write(b);
				}
				in.close();
				byte[] data = out.toByteArray();
				boolean wav = names[i].endsWith(".wav");
				// Format 1 marks wav data and 0 midi. Only the wav sounds get a duration.
				sounds.soundData[i] = wav ? sounds.normalizeWav(data) : data;
				sounds.formats[i] = (byte) (wav ? 1 : 0);
				sounds.durations[i] = wav ? 1000 : 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Plays a sound on a channel when sound is on.
	 */
	void playSound(int channel, int sound, int loops) {
		if (soundOn && sounds != null) {
			sounds.channelSlots[channel] = sound;
			sounds.play(sound, loops, 100);
		}
	}

	private void stopChannel(int channel) {
		if (sounds != null) {
			sounds.stopChannel(channel);
		}
	}

	private void stopSounds() {
		stopChannel(0);
		stopChannel(1);
	}

	// =========================================================================
	// Online ranking
	// =========================================================================

	private void startRanking() {
		// The form and its fields are built once and kept for later visits.
		if (server == null) {
			server = new GameServer(midlet);
			rankForm = new Form("Ranking");
			nameField = new TextField("Name", "", 15, TextField.ANY);
			passwordField = new TextField("Password", "", 15, TextField.PASSWORD);
			rankForm.append(nameField);
			rankForm.append(passwordField);
			rankForm.addCommand(loginCommand);
			rankForm.addCommand(registerCommand);
			rankForm.addCommand(backCommand);
			rankForm.setCommandListener(this);
		}
		gameState = RANKING;
		rankError = null;
		try {
			// With a stored config the version query is skipped.
			if (server.loadConfig()) {
				showRankForm();
			} else {
				server.sendVersionQuery();
				rankStep = 0;
			}
		} catch (Exception e) {
			rankFailed();
		}
	}

	private void showRankForm() {
		rankStep = 1;
		display.setCurrent(rankForm);
	}

	private void rankFailed() {
		int status;
		try {
			status = server.getStatus();
		} catch (Exception e) {
			// -2 marks a status that could not be read.
			status = -2;
		}
		rankError = "Error " + status + (server.getMessage() != null ? ": " + server.getMessage() : "");
		rankStep = 7;
	}

	/**
	 * Polls the request in flight and sends the next one of the ranking's flow.
	 */
	private void rankTick() {
		if (rankStep == 1 || rankStep >= 6) {
			return;
		}
		try {
			// -1 means the request is still in flight, so the step is polled again next tick.
			if (server.getStatus() == -1) {
				return;
			}
			switch (rankStep) {
			case 0:
				server.saveConfig();
				if (server.getStatus() == 0) {
					showRankForm();
					return;
				}
				break;
			case 2:
			case 3:
				if (rankStep == 2) {
					server.handleLoginReply();
				} else {
					server.handleRegistrationReply();
				}
				if (server.getStatus() == 0) {
					server.sendStatusRequest(1, -1, 0);
					rankStep = 4;
					return;
				}
				break;
			case 4:
				server.handleStatusReply();
				if (server.getStatus() == 0) {
					server.sendListRequest(currentLane, 0, 0, 0, false, 0);
					rankStep = 5;
					return;
				}
				break;
			case 5:
				server.handleListReply();
				if (server.getStatus() == 0) {
					rankStep = 6;
					return;
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any nonzero status after a reply, or an exception, ends the flow on the error screen.
		rankFailed();
	}

	// =========================================================================
	// Drawing
	// =========================================================================

	protected synchronized void paint(Graphics g) {
		// Set only while painting, for Animator to draw into.
		graphics = g;
		int w = getWidth();
		int h = getHeight();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		Font font = Font.getDefaultFont();
		g.setFont(font);
		switch (gameState) {
		case MENU:
			g.setColor(0xFFFF00);
			g.drawString("SKEE BALL", w / 2, 10, Graphics.TOP | Graphics.HCENTER);
			for (int i = 0; i < menuItems.length; i++) {
				g.setColor(i == menuIndex ? 0xFFFFFF : 0x808080);
				g.drawString((i == menuIndex ? "> " : "") + menuItems[i], w / 2, 40 + i * (font.getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
			}
			break;
		case RANKING:
			paintRanking(g, w, font);
			break;
		case -1:
			break;
		default:
			paintLane(g);
			g.setColor(0xFFFFFF);
			g.drawString("Score " + score, 2, 2, Graphics.TOP | Graphics.LEFT);
			g.drawString("Balls " + Geometry.ballsLeft(), w - 2, 2, Graphics.TOP | Graphics.RIGHT);
			if (currentLane == 2) {
				int mask = Geometry.markerMask();
				for (int i = 0; i < 9; i++) {
					g.setColor((mask & (1 << i)) != 0 ? 0x00FF00 : 0x404040);
					g.fillRect(2 + (i % 3) * 6, 20 + (i / 3) * 6, 5, 5);
				}
			}
			g.setColor(0xFFFFFF);
			if (gameState == POWER) {
				int span = Schedule.spans[currentLane];
				g.drawRect(w - 12, h - 62, 8, 60);
				// Fill height is the speed's share of the span times 60 px. Speed 6.0 with base
				// 4.0 and span 4.0 gives 0.5, multiply gives 30 << 12, and dividing by ONE gives
				// 30.
				g.fillRect(w - 12, h - 2 - multiply(divide(Geometry.rollSpeed - Schedule.baseSpeeds[currentLane], span), 60 << 12) / ONE, 8, 60);
			} else if (gameState == OVER) {
				g.drawString("Game over: " + score, w / 2, h / 2, Graphics.BASELINE | Graphics.HCENTER);
			} else if (gameState == REPLAY) {
				g.drawString("Replay", w / 2, h - 2, Graphics.BOTTOM | Graphics.HCENTER);
			}
			break;
		}
		graphics = null;
	}

	private void paintLane(Graphics g) {
		Geometry.selectCamera(0);
		// Lane art: the art's rows onto the projected centre line.
		if (laneArt != null && Geometry.outlineRows != null) {
			for (int i = 0; i < 3; i++) {
				Geometry.projectOutlinePoint(0, i, laneScreen[i]);
			}
			// The renderer reads its points from these statics, so they are set before each draw.
			TiledRenderer.sourcePoints = laneSource;
			TiledRenderer.screenPoints = laneScreen;
			TiledRenderer.drawAnimation(g, laneArt);
		}
		Geometry.paint(g);
		// Balls: the one on the line or rolling, those in the chute, the next one in the tray.
		if (Geometry.currentBall != Integer.MIN_VALUE) {
			int centre = Geometry.sphereCentre[Geometry.ballSphere[Geometry.currentBall]];
			int size = Geometry.ballScale();
			if (Geometry.findShadow(shadow) != Integer.MIN_VALUE) {
				Geometry.project(shadow, point);
				int r = ballRadius(size);
				g.setColor(0x202020);
				// The shadow is an ellipse half as tall as it is wide.
				g.fillArc((Geometry.vertexX[point] >> 12) - r, (Geometry.vertexY[point] >> 12) - r / 2, 2 * r, r, 0, 360);
			}
			drawBall(g, centre, size);
			if (gameState == AIM || gameState == POWER) {
				int guide = Geometry.aimGuideEnd(Geometry.aimAngle);
				Geometry.project(guide, boxHigh);
				Geometry.project(centre, point);
				g.setColor(0x00FF00);
				g.drawLine(Geometry.vertexX[point] >> 12, Geometry.vertexY[point] >> 12, Geometry.vertexX[boxHigh] >> 12, Geometry.vertexY[boxHigh] >> 12);
			}
		}
		for (int i = 0, node; (node = Geometry.chuteBall(i)) != Integer.MIN_VALUE; i++) {
			drawBall(g, Geometry.sphereCentre[Geometry.ballSphere[node]], Geometry.chuteBallScale(i));
		}
		int next = Geometry.nextTrayBall(0);
		if (next != Integer.MIN_VALUE && Geometry.currentBall != Integer.MIN_VALUE) {
			int centre = Geometry.sphereCentre[Geometry.ballSphere[next]];
			Geometry.project(centre, point);
			int depth = Geometry.vertexZ[point];
			Geometry.project(Geometry.sphereCentre[Geometry.ballSphere[Geometry.currentBall]], point);
			// The next tray ball is sized by the ratio of the current ball's depth to its own.
			// Depths 4.0 and 8.0 give 0.5, a smaller ball.
			drawBall(g, centre, depth > 0 ? divide(Geometry.vertexZ[point], depth) : 0);
		}
		if (spark != null && !spark.isDone()) {
			spark.draw();
		}
	}

	/**
	 * @return the radius in pixels of a ball whose size against the ball on the line is value
	 */
	private int ballRadius(int value) {
		// 10 px at size 1.0, clamped to 1 .. 28 px. Size 0.5 gives 5 px.
		int r = multiply(10 << 12, value) >> 12;
		return r < 1 ? 1 : r > 28 ? 28 : r;
	}

	/**
	 * Draws the ball image scaled into the projected box of a ball, behind the lane's wireframe
	 * when an occluder hides it.
	 */
	private void drawBall(Graphics g, int centre, int value) {
		if (value <= 0 || tiles == null) {
			return;
		}
		Geometry.project(centre, point);
		// A point at or behind the camera is not drawn.
		if (Geometry.vertexZ[point] <= 0) {
			return;
		}
		int r = ballRadius(value) << 12;
		Geometry.vertexX[boxLow] = Geometry.vertexX[point] - r;
		Geometry.vertexY[boxLow] = Geometry.vertexY[point] - r;
		Geometry.vertexX[boxHigh] = Geometry.vertexX[point] + r;
		Geometry.vertexY[boxHigh] = Geometry.vertexY[point] + r;
		// The host refuses an RGB draw that leaves the screen, so such a ball is not drawn.
		if (Geometry.vertexX[boxLow] < 0 || Geometry.vertexY[boxLow] < 0 || Geometry.vertexX[boxHigh] >> 12 >= getWidth()
				|| Geometry.vertexY[boxHigh] >> 12 >= getHeight()) {
			return;
		}
		// ballBox holds boxLow and boxHigh, the corners just set.
		TiledRenderer.screenPoints = ballBox;
		tiles.renderToBuffer(g, IMAGE_BALL);
		if (occluded(centre)) {
			// The lane's lines are drawn again over a ball behind an occluder.
			Geometry.paint(g);
		}
	}

	/**
	 * @return whether an occluder of the lane stands between the camera and the point
	 */
	private boolean occluded(int centre) {
		// The occluders are counted by asking until occludes runs out of them.
		for (int i = 0;; i++) {
			try {
				if (Geometry.occludes(i, centre) != 0) {
					return true;
				}
			} catch (RuntimeException e) {
				return false;
			}
		}
	}

	private void paintRanking(Graphics g, int w, Font font) {
		int y = 2;
		int line = font.getHeight() + 1;
		g.setColor(0xFFFF00);
		g.drawString("Ranking, lane " + (currentLane + 1), w / 2, y, Graphics.TOP | Graphics.HCENTER);
		y += line + 4;
		g.setColor(0xFFFFFF);
		if (rankStep == 7) {
			g.drawString(rankError, 2, y, Graphics.TOP | Graphics.LEFT);
		} else if (rankStep == 6) {
			// A negative result code is taken as no rank to show.
			if (server.getResultCode() >= 0) {
				g.drawString("Your rank: " + server.getResultCode(), 2, y, Graphics.TOP | Graphics.LEFT);
				y += line;
			}
			for (int i = 0; i < server.getEntryCount(); i++) {
				g.drawString((i + 1) + ". " + server.getEntryName(i), 2, y, Graphics.TOP | Graphics.LEFT);
				g.drawString("" + server.getEntryValue(i), w - 2, y, Graphics.TOP | Graphics.RIGHT);
				y += line;
			}
		} else {
			g.drawString("Connecting...", 2, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Sets bit id of drawFlags, so the next sprite draw uses effect id.
	 */
	static void setEffect(int id, boolean unused) {
		// Bits are only set here; the second parameter is not read.
		drawFlags |= 1 << id;
	}
}
