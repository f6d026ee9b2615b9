/*
 * Runs the whole game on one canvas and one thread: run loops forever, snapshots key state,
 * handles input for the current gameState, then calls updateGame to advance scripts, sprites,
 * camera and effects, and refresh to paint, sleeping off whatever is left of frameInterval. paint
 * switches on the same gameState to draw the logo, menus, loading screen, tile world, dialog
 * boxes, battle and tutorial overlays, and a few states also change gameState from inside paint.
 * Most game data is static and shared with the other classes: the player, party, sprite vectors,
 * camera, image cache and UI images. A play session is built by switchScene and initScene, which
 * either start the first script or call loadGame, and saveGame writes a record store in exactly
 * the order loadGame reads it. The remaining helpers load images, animation sheets, text tables
 * and sprite tables from the jar and draw shared HUD pieces.
 */
package unnamed;

import com.solmevo.client.GameMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameScreen extends Canvas implements Runnable {
	public boolean gameLoaded;
	private boolean logoShown;
	public static boolean bottomBarVisible = true;
	public static boolean debugMode;
	public MenuScreen menuManager;
	private GameMidlet midlet;
	/**
	 * State to go back to when leaving the pause screen (state 70); hideNotify stores it and the
	 * confirm key in state 70 restores it.
	 */
	private static byte returnState;
	/**
	 * Top-level mode read by run, updateGame and paint. It stays -1 until the constructor has
	 * finished loading, so all three switches fall through to their defaults in the meantime.
	 * Values handled here include 0 logo, 1 sound prompt, 4 menu, 5 loading, 6/7/8 menu, shop or
	 * pay prompt over the world, 10 dialog, 11 message box, 12 fading text, 15 battle, 18 free
	 * roam, 19 sprite animation, 23 camera scroll, 24 zoom, 30 flight purchase, 70 pause and 72
	 * tutorial.
	 */
	public static byte gameState = -1;
	public static Hashtable imageCache;
	/**
	 * While set, every key helper such as isFirePressed returns false, so all menu, dialog and
	 * movement input is ignored.
	 */
	public static boolean bgmMuted;
	/**
	 * Picks what a confirm press does in state 11: 0 closes the box through finishDialog, 1 hands
	 * it to menuManager.resumeDialog, and other values do nothing.
	 */
	public static byte pendingAction;
	public static MidiPlayer bgMusic;
	public static boolean musicOn;
	/**
	 * Screen shake: drawWorld adds random offsets shakeX/shakeY to the map view each frame while
	 * shakeStep counts up to shakeMax; setShake sets these.
	 */
	private static boolean shakeActive;
	private static int shakeX;
	private static int shakeY;
	private static int shakeStep;
	private static int shakeMax;
	private long frameStart;
	private long frameEnd;
	/**
	 * Target frame length in milliseconds. Besides pacing the loop it is the time unit of the
	 * frame-counted timers waitCount, overlayTime, introTimer and messageDelay, each of which adds
	 * or subtracts it once per frame.
	 */
	public static long frameInterval = 100L;
	public static long normalFrameInterval = 100L;
	/**
	 * When true, run stops copying normalFrameInterval into frameInterval outside battle, cutscene
	 * and logo, so whatever value other code set stays in effect.
	 */
	public static boolean frameLimited;
	private Thread gameThread;
	public boolean exitRequested;
	public boolean exitAfterRun;
	public static int animTick;
	public int dialogIndex = 0;
	/**
	 * Typewriter progress of the current two-line page: 0 types line dialogIndex, 1 shows it and
	 * types the next line, 2 shows both in full.
	 */
	public byte dialogPhase;
	/**
	 * Index of the next character being revealed in the line that is typing; an '@' marker makes
	 * it jump by two.
	 */
	public int charIndex;
	public boolean dialogDone;
	public String dialogTitle;
	/**
	 * Lines of the current dialog; a page is the two lines starting at dialogIndex, which steps by
	 * 2.
	 */
	public static String[] dialogLines;
	private int arrowOffset;
	public static TextBox dialog;
	public static TextBox tipBox;
	/**
	 * Auto-close time of the state 11 message box in milliseconds; 0 or less means the box waits
	 * for a confirm key instead.
	 */
	public int waitLimit;
	public int waitCount;
	public boolean clearBackground;
	public static String[] menuItems;
	public TileMap tileMap;
	public static String currentHint;
	public int cameraBaseX;
	public int cameraBaseY;
	/**
	 * Camera offsets are the negative of the view's top-left world pixel: centerCamera sets
	 * cameraX to -left, and sprites are drawn at x + cameraX.
	 */
	public static int cameraX;
	public static int cameraY;
	public int savedCameraX;
	public int savedCameraY;
	public int savedPlayerX;
	public int savedPlayerY;
	public byte savedPlayerDir;
	private String touchedName;
	public int sceneIndex;
	private boolean blockedByNpc;
	private boolean touchingEnemy;
	public boolean encounterTriggered;
	public String lastNpcName;
	/**
	 * Active weather emitters; drawWorld adds one per spawn, updateGame updates them and drops
	 * finished ones.
	 */
	private Vector effects = new Vector<>(20);
	private String mapName;
	private int currentTile;
	public String saveNameInput;
	/**
	 * How long the saveNameInput banner in drawTitle stays up, in milliseconds of accumulated
	 * frameInterval.
	 */
	private static int messageDuration = 3000;
	public static int messageDelay;
	public ScriptRunner sceneManager;
	public int weatherType;
	public int weatherCount = 20;
	private Image weatherImage;
	public int scrollDeltaX;
	public int scrollDeltaY;
	public int scrollStep;
	public boolean keepScene;
	public BattleScene fightScene;
	private static short[] sprIds;
	public static byte partyCount = 1;
	public static Actor player;
	public static Character[] party;
	private static Character[] heroTemplates;
	public static Vector sprites;
	public static Vector partyList;
	public static Vector timedSprites;
	public Animation loadingAnimation;
	private static int[][] levelTable = new int[3][9];
	public String[] heroNames;
	public int[] partyLevels;
	int spawnLimit = 500;
	/**
	 * Nine recent player positions as x, y and dir, newest first; shiftHistory places follower j
	 * at entry 4*j.
	 */
	int[][] positionHistory = new int[9][3];
	private byte idleTick;
	private int freeDirection;
	private boolean directionChecked;
	private int moveCount;
	private static Random random = new Random();
	/**
	 * Set by keyReleased on the event thread and consumed once per frame by run, which then clears
	 * the key slots and all queued directions.
	 */
	private static boolean keyReleasePending = false;
	private int releasedKey = 0;
	/**
	 * Directions requested by held keys in free roam; updateGame applies at most one per frame in
	 * the order 0, 3, 2, 1, and any key release clears them all.
	 */
	private static boolean queuedDir0;
	private static boolean queuedDir1;
	private static boolean queuedDir2;
	private static boolean queuedDir3;
	public static Image backgroundTile;
	public static Image panelCorner;
	public static Image uiSheet;
	public static Image uiScratch;
	public static Image helpImage;
	public static Image aboutImage;
	public static Image saveImage;
	public static Image settingsImage;
	private static Image icon26;
	public static Image iconFrame;
	public static Image heroTabs;
	private static Image icon25;
	public static Image meridianIcons;
	private static Image newBadge;
	private static Image icon33;
	private static Image icon32;
	private static Image icon16;
	public static Image equipIcons;
	private static Image icon19;
	private static Image icon281;
	private static Image mainMenuSelect2;
	public static Image itemIcons;
	public static Image lockIcon;
	public static int areaLeft;
	public static int areaTop;
	public static int areaRight;
	public static int areaBottom;
	private static Image hpAngryLine;
	private static Image hpAngryStr;
	private static Image hpAngryLineBg;
	public static Image digitFont;
	private static Image icon17;
	private static Animation downArrowAnim;
	private static Image mainMenuSelectImage;
	private static Animation mainMenuSelectAnim;
	public static Animation settingsAnim;
	public static Animation renwuAnim;
	public static Animation jinmaiAnim;
	public static Animation tabArrows;
	public static Animation cursorAnimation;
	public static Animation shopAnim;
	public static Image lvImage;
	public static Image moneyIcon;
	public static Image starIcons;
	public static Image softKeyImage;
	private static Image yellowArrow;
	private Image logo2Image;
	private Image musicUiImage;
	private Image nameImage;
	public static Image quitImage;
	private Animation logoAnim;
	public byte menuCursor = 0;
	private int introTimer;
	public static Animation pauseBackground;
	private int[][] selectRects;
	private byte slotStep = 0;
	private boolean selectingSlot = false;
	private int tickCount = 0;
	private int pulse = 0;
	private Image logoBackground;
	private static int textColor = 16777215;
	public static int shadowColor = 0;
	private static int highlightColor = 16711680;
	public static final Font font = Font.getFont(0, 0, 8);
	public static final int fontHeight = font.getHeight();
	/**
	 * Milliseconds left to fill the screen with overlayColor instead of the world; -1 keeps the
	 * fill up until other code changes it.
	 */
	public int overlayTime;
	public int overlayColor;
	public int zoomX;
	public int zoomY;
	public int zoomW;
	public int zoomH;
	/**
	 * Default labels of the four save slots, stored in record stores sot0 to sot3; loadSlotName
	 * and saveGame replace an entry with the saved name, and slotTimes with the saved time.
	 */
	public static String[] slotNames = { "\u5b58\u68631", "\u5b58\u68632", "\u5b58\u68633", "\u5b58\u68634" };
	public static String[] slotTimes = { " ", " ", " ", " " };
	public static int selectedSlot;
	/**
	 * Color of the state 12 text; fadeStep moves it between 0 and 16777215 in steps of 1118481,
	 * which is 0x111111, so each direction takes exactly 15 steps.
	 */
	private int fadeColor = 0;
	public boolean fadingOut;
	private int fadeDelay;
	public static boolean cutsceneMode;
	private static String musicPath = null;
	public static byte savedMusic;
	public static byte currentMusic;
	public static boolean flyMode;
	public static boolean flyModeEnabled;
	/**
	 * Set once flight has been bought in state 30; together with flyModeEnabled it lets the action
	 * key toggle flyMode without paying again.
	 */
	private static boolean flyModeActive;
	public static int flightCost;
	public static Sprite[] texts;
	public static Sprite[] skillNames;
	public static Sprite[] skillInfos;
	public static Sprite[] itemDescriptions;
	public static Sprite[] missionNames;
	public static Sprite[] missionInfos;
	/**
	 * Text table indexes of the tutorial messages, one per value of slotStep; set by
	 * drawBattleStart.
	 */
	private int[] slotMessageIds;
	/**
	 * Frames since the last tutorial key hint was shown; the hint is painted while this is below
	 * 70.
	 */
	private int hintAge;
	private String tipText = null;
	public static Actor activeDialog;
	public static byte[] fontData;

	/**
	 * Order matters: the game thread starts first, but it finds gameState at -1 and idles until
	 * the resources below are loaded and gameState becomes 1. The font, text tables, sprite table,
	 * item data, fight table, skill and mission data are all loaded once here, and the four save
	 * slot labels are read so the load menu can list them.
	 */
	public GameScreen(GameMidlet gameMidlet) {
		midlet = gameMidlet;
		musicOn = false;
		setFullScreenMode(true);
		menuManager = new MenuScreen();
		menuManager.initShopStock();
		areaLeft = 32;
		areaTop = 56;
		areaRight = 176;
		areaBottom = 208;
		imageCache = new Hashtable<>();
		sceneManager = new ScriptRunner(this);
		fightScene = new BattleScene(this);
		exitRequested = false;
		gameThread = new Thread(this);
		gameThread.start();
		try {
			DataInputStream dataInputStream;
			// Reads the whole font resource into fontData, sizing the buffer from available(); on
			// failure the error is printed and loading carries on.
			fontData = new byte[(dataInputStream = new DataInputStream(GameMidlet.instance.getClass()
					.getResourceAsStream("/text/myFont.mf"))).available()];
			dataInputStream.readFully(fontData);
			dataInputStream.close();
		} catch (Exception ex) {
			System.out.println("readFont err");
			ex.printStackTrace();
		}
		// Each text table becomes an array of Sprite entries indexed by message id; splitFile
		// returns null when reading raises an IOException.
		texts = splitFile("gamemsg.in");
		skillNames = splitFile("skillname.in");
		skillInfos = splitFile("skillinfo.in");
		itemDescriptions = splitFile("itemsinfo.in");
		missionNames = splitFile("missionname.in");
		missionInfos = splitFile("missioninfo.in");
		// These three images are painted by the sound prompt in state 1 and released by startLogo.
		if (logo2Image == null) {
			logo2Image = loadImage("logo2", 0);
		}
		if (nameImage == null) {
			nameImage = loadImage("name", 0);
		}
		if (musicUiImage == null) {
			musicUiImage = loadImage("ui_set_music", 0);
		}
		loadImages();
		animTick = 0;
		// State 1 starts the sound prompt while the loads that follow still run on this thread.
		gameState = 1;
		loadSprites();
		ItemBag.load();
		loadFightSprites();
		SkillCalc.load();
		MissionTable.load();
		loadSlotName(0);
		loadSlotName(1);
		loadSlotName(2);
		loadSlotName(3);
	}

	/*
	 * 读取存档
	 */
	private static void loadSlotName(int slotIndex) {
		try {
			// Opening with create set makes an empty store for a slot that was never saved, so
			// getNumRecords is 0 and the default label stays.
			RecordStore rs = RecordStore.openRecordStore("sot" + slotIndex, true);
			if (rs.getNumRecords() <= 0) {
				rs.closeRecordStore();
				return;
			}
			// Only record 1 is used per slot; it begins with the save name and time, the first two
			// fields saveGame writes.
			byte[] record = rs.getRecord(1);
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
			DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
			try {
				slotNames[slotIndex] = datainputstream.readUTF();
				slotTimes[slotIndex] = datainputstream.readUTF();
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 加载场景行走图动作信息
	 */
	private void loadSprites() {
		// spr.tbd holds an int count followed by that many entries of a short id, three UTF
		// strings and a type byte, which fill sprIds and the parallel Actor tables at the same
		// index. Any read error prints the trace and leaves the tables partly filled; the stream
		// is closed in every case.
		DataInputStream dataInputStream = null;
		try {
			dataInputStream = new DataInputStream(getClass().getResourceAsStream("/spr.tbd"));
			int count = dataInputStream.readInt();
			sprIds = new short[count];
			Actor.actorNames = new String[count];
			Actor.spriteNames = new String[count];
			Actor.spriteFiles = new String[count];
			Actor.actorTypes = new byte[count];
			for (int i = 0; i < count; i++) {
				sprIds[i] = dataInputStream.readShort();
				Actor.actorNames[i] = dataInputStream.readUTF();
				Actor.spriteNames[i] = dataInputStream.readUTF();
				Actor.spriteFiles[i] = dataInputStream.readUTF();
				Actor.actorTypes[i] = dataInputStream.readByte();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		} finally {
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
	}

	/**
	 * Leaves the sound prompt: frees its three images, builds the logo animation from four sheets,
	 * starts track 5 and switches to state 0, where paint plays the logo once and then opens the
	 * main menu. Whether music is heard depends on musicOn, which the left soft key sets just
	 * before this call.
	 */
	private void startLogo() {
		if (logo2Image != null)
			logo2Image = null;
		if (nameImage != null)
			nameImage = null;
		if (musicUiImage != null)
			musicUiImage = null;
		if (logoAnim == null)
			logoAnim = new Animation("logo", "bg,logo3,logo2,logo5");
		playMusic((byte) 5);
		animTick = 0;
		gameState = 0;
	}

	/**
	 * Starts a play session: isContinue true restores save slot index, false starts a new game.
	 * Both paths give ScriptRunner a fresh line vector; the continue path marks the player active
	 * after loading, while a new game sets the script state to 3 before initScene and leaves
	 * player.active as initScene set it, false.
	 */
	public final void switchScene(boolean isContinue, int index) {
		if (quitImage != null) {
			quitImage = null;
		}
		animTick = 0;
		ItemBag.resetBag();
		if (isContinue) {
			ScriptRunner.scriptLines = new Vector<>(90);
			initScene(true, index);
			player.active = true;
			return;
		}
		ScriptRunner.scriptLines = new Vector<>(90);
		ScriptRunner.setState(3);
		initScene(false, index);
	}

	/**
	 * Builds a session from scratch behind the loading screen (state 5, where updateGame steps the
	 * script). The party vector, sprite vectors, player actor, the three hero templates and party
	 * slot 0 must exist before loadGame runs, because it writes into them. A new game grants items
	 * 157 x3, 160 x3 and 166 x1 plus 3000 gold and loads /c_01.s; the main menu art is freed at
	 * the end in either case.
	 */
	private void initScene(boolean loadSave, int index) {
		animTick = 0;
		MenuScreen.startLoading(this);
		MenuScreen.loadLoadingTip(this);
		gameState = 5;
		sceneManager.restorePending = loadSave;
		partyList = new Vector<>(3);
		sprites = new Vector<>(40);
		timedSprites = new Vector<>(20);
		partyCount = 1;
		// The first partyList entry is a separate Actor from player; enterLevel later empties
		// partyList and puts player at index 0.
		partyList.addElement(new Actor(5));
		(player = new Actor(5)).state = 0;
		player.active = false;
		heroTemplates = new Character[3];
		party = new Character[3];
		for (int i = 0; i < heroTemplates.length; i++) {
			heroTemplates[i] = new Character(i);
		}
		party[0] = heroTemplates[0];
		cameraY = 0;
		cameraX = 0;
		sceneManager.run();
		if (!loadSave) {
			weatherImage = loadImage("weather", 0);
			ItemBag.addItem((short) 157, (short) 3);
			ItemBag.addItem((short) 160, (short) 3);
			ItemBag.addItem((short) 166, (short) 1);
			ItemBag.setGold(3000);
			sceneManager.loadScript("/c_01.s");
		} else {
			loadGame(index);
		}
		weatherImage = loadImage("weather", 0);
		sceneManager.syncMoney();
		logoBackground = null;
		mainMenuSelectImage = null;
		mainMenuSelect2 = null;
		if (mainMenuSelectAnim != null) {
			mainMenuSelectAnim.dispose();
			mainMenuSelectAnim = null;
		}
	}

	/**
	 * Loads every shared UI image and animation that is still null, so repeated calls only fill
	 * gaps, then tears down any running session: party, hero templates, hero names, the three
	 * sprite vectors, the player and the image cache are released before the main menu (menu 100,
	 * state 4) opens. Images loaded with kind 0 are not stored in imageCache, so clearing the
	 * cache does not affect these static fields.
	 */
	public final void loadImages() {
		if (backgroundTile == null) {
			backgroundTile = loadImage("interface_ui_30", 0);
		}
		if (panelCorner == null) {
			panelCorner = loadImage("interface_ui_36", 0);
		}
		if (uiSheet == null) {
			uiSheet = loadImage("ui", 0);
		}
		uiScratch = null;
		if (hpAngryLine == null) {
			hpAngryLine = loadImage("hp_mp_angry_line", 0);
		}
		if (hpAngryStr == null) {
			hpAngryStr = loadImage("hp_mp_angry_str", 0);
		}
		if (hpAngryLineBg == null) {
			hpAngryLineBg = loadImage("hp_mp_angry_line_bg", 0);
		}
		if (digitFont == null) {
			digitFont = loadImage("ui_num", 0);
		}
		if (icon17 == null) {
			icon17 = loadImage("interface_ui_17", 0);
		}
		if (downArrowAnim == null) {
			downArrowAnim = new Animation("down_arrow", "down_arrow");
		}
		if (icon281 == null) {
			icon281 = loadImage("interface_ui_281", 0);
		}
		if (icon26 == null) {
			icon26 = loadImage("interface_ui_26", 0);
		}
		if (iconFrame == null) {
			iconFrame = loadImage("interface_ui_08", 0);
		}
		if (lockIcon == null) {
			lockIcon = loadImage("huise", 0);
		}
		if (heroTabs == null) {
			heroTabs = loadImage("xiaotouxiang", 0);
		}
		if (icon25 == null) {
			icon25 = loadImage("interface_ui_25", 0);
		}
		if (meridianIcons == null) {
			meridianIcons = loadImage("interface_ui_34", 0);
		}
		if (itemIcons == null) {
			itemIcons = loadImage("yaoping", 0);
		}
		if (newBadge == null) {
			newBadge = loadImage("new", 0);
		}
		if (icon33 == null) {
			icon33 = loadImage("interface_ui_33", 0);
		}
		if (icon32 == null) {
			icon32 = loadImage("interface_ui_32", 0);
		}
		if (icon16 == null) {
			icon16 = loadImage("interface_ui_16", 0);
		}
		if (equipIcons == null) {
			equipIcons = loadImage("interface_ui_90", 0);
		}
		if (icon19 == null) {
			icon19 = loadImage("interface_ui_19", 0);
		}
		if (saveImage == null) {
			saveImage = loadImage("cuendang", 0);
		}
		if (helpImage == null) {
			helpImage = loadImage("bangzu", 0);
		}
		if (aboutImage == null) {
			aboutImage = loadImage("guanyuwomen", 0);
		}
		if (settingsImage == null) {
			settingsImage = loadImage("xitongshezhi", 0);
		}
		if (yellowArrow == null) {
			yellowArrow = loadImage("ui_yellow_arrow", 0);
		}
		if (mainMenuSelectImage == null) {
			mainMenuSelectImage = loadImage("ui_main_menu_select", 0);
		}
		if (mainMenuSelectAnim == null) {
			mainMenuSelectAnim = new Animation("main_menu_select", "main_menu_select");
		}
		if (settingsAnim == null) {
			settingsAnim = new Animation("xitong", "xitong");
		}
		if (renwuAnim == null) {
			renwuAnim = new Animation("ui_renwu_xinnang", "interface_ui_02,interface_ui_23,interface_ui_35,interface_ui_36,interface_ui_07,interface_ui_08,zhuangbei_yaopin,interface_ui_06,interface_ui_26,interface_ui_27");
		}
		if (jinmaiAnim == null) {
			jinmaiAnim = new Animation("ui_jineng_renwu_jinmai", "interface_ui_02,interface_ui_37,interface_ui_35,interface_ui_23,interface_ui_08,lv,interface_ui_38,interface_ui_15");
		}
		if (shopAnim == null) {
			shopAnim = new Animation("ui_shangdian", "interface_ui_02,interface_ui_35,interface_ui_26,shangdian,interface_ui_08,zhuangbei_yaopin,interface_ui_27,interface_ui_37,interface_ui_16");
		}
		if (tabArrows == null) {
			tabArrows = new Animation("jiantou1", "jiantou1");
		}
		if (cursorAnimation == null) {
			cursorAnimation = new Animation("interface_ui_03", "interface_ui_03");
		}
		if (mainMenuSelect2 == null) {
			mainMenuSelect2 = loadImage("ui_main_menu_select2", 0);
		}
		if (logoBackground == null) {
			logoBackground = loadImage("logo", 0);
		}
		if (quitImage == null) {
			quitImage = loadImage("ui_quit_game", 0);
		}
		if (starIcons == null) {
			starIcons = loadImage("interface_ui_16", 0);
		}
		if (moneyIcon == null) {
			moneyIcon = loadImage("interface_ui_19", 0);
		}
		if (lvImage == null) {
			lvImage = loadImage("lv", 0);
		}
		if (pauseBackground == null) {
			pauseBackground = new Animation("interface_ui_21", "interface_ui_21,interface_ui_23");
		}
		if (softKeyImage == null) {
			softKeyImage = loadImage("interface_ui_20", 0);
		}
		// heroTemplates.length bounds the loop over party because initScene creates both arrays
		// with length 3.
		if (party != null) {
			for (int i = 0; i < heroTemplates.length; i++) {
				party[i] = null;
			}
			party = null;
		}
		if (heroTemplates != null) {
			for (int i = 0; i < heroTemplates.length; i++) {
				heroTemplates[i] = null;
			}
			heroTemplates = null;
		}
		if (heroNames != null) {
			for (int i = 0; i < heroNames.length; i++) {
				heroNames[i] = null;
			}
			heroNames = null;
		}
		partyLevels = null;
		disposeAll(partyList);
		disposeAll(sprites);
		disposeAll(timedSprites);
		if (player != null) {
			player.dispose();
			player = null;
		}
		imageCache.clear();
		MenuScreen.openMenu((byte) 100);
		gameState = 4;
	}

	/**
	 * Main menu navigation over seven entries 0..6 that wrap around: up or left from 0 goes to 6,
	 * down or right from 6 goes to 0. The select animation plays sequence 1 or 2 for the direction
	 * moved. Confirm on entry 0 starts a new game; the others open menus 101 to 106, and entries 5
	 * and 6 open theirs without changing gameState.
	 */
	public final void handleMenuInput(boolean prevPressed) {
		if (isLeftPressed() || isUpPressed()) {
			mainMenuSelectAnim.setSequence((byte) 1);
			if (menuCursor > 0) {
				menuCursor--;
			} else {
				menuCursor = 6;
			}
			return;
		}
		if (isRightPressed() || isDownPressed()) {
			mainMenuSelectAnim.setSequence((byte) 2);
			if (menuCursor < 6) {
				menuCursor++;
			} else {
				menuCursor = 0;
			}
			return;
		}
		if (isLeftSoftPressed() || isFirePressed()) {
			switch (menuCursor) {
			case 0:
				switchScene(false, 0);
				return;
			case 1:
				MenuScreen.openMenu((byte) 101);
				gameState = 4;
				return;
			case 2:
				MenuScreen.prepareOverlay(240, 80, -1442840576);
				MenuScreen.openMenu((byte) 104);
				gameState = 4;
				return;
			case 3:
				MenuScreen.openMenu((byte) 102);
				gameState = 4;
				return;
			case 4:
				MenuScreen.openMenu((byte) 103);
				gameState = 4;
				return;
			case 5:
				MenuScreen.openMenu((byte) 105);
				return;
			case 6:
				MenuScreen.openMenu((byte) 106);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Advances one frame after input: first the state's own step (script or tutorial pulse), then
	 * the sprite pass for world states above 9 except 72, then state-specific timers and the
	 * camera scroll, and last the weather emitters.
	 */
	private void updateGame() {
		switch (gameState) {
		case 5:
		case 18:
			sceneManager.step();
			break;
		// The tutorial pulse cycles 0, 1, 2 and shrinks the highlight outline painted in state 72.
		case 72:
			tickCount++;
			pulse++;
			if (pulse > 2)
				pulse = 0;
			break;
		default:
			break;
		}
		// The sprite pass runs only for world states; the tutorial state 72 freezes the sprites.
		if (gameState > 9 && gameState != 72) {
			// A timed sprite wakes once more than 1000 whole seconds have passed since spawnTime:
			// (now - spawn) / 1000 must exceed 1000, so 1,000,999 ms is not enough and 1,001,000
			// ms is.
			if (gameState == 18 && timedSprites != null) {
				for (int i = 0; i < timedSprites.size(); i++) {
					Actor timed = (Actor) timedSprites.elementAt(i);
					long spawnTime = timed.spawnTime;
					if ((System.currentTimeMillis() - spawnTime) / 1000L > 1000L && gameState != 15) {
						timed.state = 1;
						timed.active = true;
						timed.waitTime = 0L;
						timedSprites.removeElementAt(i);
					}
				}
			}
			// animTick cycles 0..3; drawWorld spawns weather when it is 0, which is every fourth
			// frame of a world state.
			animTick = animTick < 3 ? animTick + 1 : 0;
			if (idleTick < -1)
				idleTick++;
			else
				idleTick = 0;
			// animating is cleared on every sprite here, so only sprites flagged again during this
			// frame, as shiftHistory does for followers, advance their walk frames below.
			if (sprites != null) {
				for (int i = 0; i < sprites.size(); i++) {
					((Actor) sprites.elementAt(i)).animating = false;
				}
			}
			// Held direction keys move the player only in free roam with the script idle (state
			// 5), the player active and not in state 4; the first queued direction in the order 0,
			// 3, 2, 1 wins, so one step is taken per frame.
			if (gameState == 18 && ScriptRunner.state == 5 && player.state != 4 && player.active && !bgmMuted) {
				if (queuedDir0) {
					movePlayer(0);
				} else if (queuedDir3) {
					movePlayer(3);
				} else if (queuedDir2) {
					movePlayer(2);
				} else if (queuedDir1) {
					movePlayer(1);
				}
			}
			if (sprites != null) {
				for (int i = 0; i < sprites.size(); i++) {
					Actor sprite = (Actor) sprites.elementAt(i);
					// Scripted walk: moveStep is compared before it is incremented, so a sprite
					// with moveCount 3 steps at moveStep 0, 1, 2 and 3, four steps in all. State 0
					// sprites go through movePlayer so the camera and followers track them; others
					// step only when canMove allows. When the walk of the sprite named lastNpcName
					// ends, the script resumes with state 3.
					if (sprite.moving) {
						if (sprite.moveStep++ <= sprite.moveCount) {
							if (sprite.state == 0) {
								movePlayer(sprite.moveDir);
							} else {
								sprite.turn(sprite.moveDir);
								if (canMove(sprite))
									sprite.move(sprite.dir);
							}
						} else {
							sprite.moving = false;
							if (sprite.name.equals(lastNpcName))
								ScriptRunner.setState(3);
						}
					} else {
						wander: {
							// Only free state 1 sprites wander; engaged ones, already in an
							// encounter, stand still here.
							if (sprite.state == 1 && !sprite.engaged) {
								// wandered too far from the start point: head back
								if (!(Math.abs(sprite.x - sprite.walkStartX) <= sprite.rangeWidth >> 1
										&& Math.abs(sprite.y - sprite.walkStartY) <= sprite.rangeHeight >> 1)) {
									sprite.setPosition(sprite.walkStartX, sprite.walkStartY);
									moveOrTurn(sprite);
								} else {
									// The range rectangle is centred on the sprite's footprint at
									// its start point: with gear width 32 and rangeWidth 96 it
									// begins 32 px left of walkStartX. The sprite chases only
									// while the player is inside both this range and the sight
									// rectangle centred on the sprite's current position, the
									// script is idle, no encounter has started and the sprite is
									// active.
									if (DrawUtil.intersects(sprite.walkStartX + (sprite.gear.width - sprite.rangeWidth >> 1),
											sprite.walkStartY + (sprite.gear.height - sprite.rangeHeight >> 1),
											sprite.rangeWidth, sprite.rangeHeight, player.x, player.y,
											player.gear.width, player.gear.height)) {
										if (DrawUtil.intersects(sprite.x + (sprite.gear.width - sprite.sightWidth >> 1),
												sprite.y + (sprite.gear.height - sprite.sightHeight >> 1),
												sprite.sightWidth, sprite.sightHeight, player.x, player.y,
												player.gear.width, player.gear.height)
												&& ScriptRunner.state == 5 && !encounterTriggered && sprite.active) {
											// The chase target is refreshed to the player's centre
											// only every chaseDelay + 1 frames, so in between the
											// sprite steers toward a slightly old position.
											if (sprite.chaseTick >= sprite.chaseDelay) {
												sprite.chaseTick = 0;
												sprite.setPosition(player.x + (player.gear.width >> 1),
														player.y + (player.gear.height >> 1));
											} else {
												sprite.chaseTick++;
											}
											moveOrTurn(sprite);
											break wander;
										}
									}
									// Otherwise, when randomRange(0, 10) returns 0 the sprite only
									// turns to a random direction this frame; on every other frame
									// it walks on and turns when blocked.
									if (DrawUtil.randomRange(0, 10) == 0) {
										sprite.turn(DrawUtil.randomRange(0, 4));
									} else {
										moveOrTurn(sprite);
									}
								}
							}
						}
						// State 6 sprites walk every frame outside dialogs and, every idleLimit
						// frames, get a one-in-four chance to switch to a different direction.
						if (sprite.state == 6 && gameState != 10 && sprite.idleLimit > 0) {
							moveOrTurn(sprite);
							sprite.idleCount++;
							if (sprite.idleCount >= sprite.idleLimit) {
								sprite.idleCount = 0;
								setRandomDir(sprite, 4);
							}
						}
					}
					// Walk sequences: direction 0 uses 4, 1 uses 5, 2 uses 6 and 3 uses 7, and
					// mirrored sprites swap within each pair, 4 with 5 and 6 with 7.
					if (sprite.animating && sprite.state != 4 && sprite.active) {
						switch (sprite.dir) {
						case 0:
							if (sprite.mirrored) {
								sprite.sequence = 5;
								break;
							}
							sprite.sequence = 4;
							break;
						case 1:
							if (sprite.mirrored) {
								sprite.sequence = 4;
								break;
							}
							sprite.sequence = 5;
							break;
						case 2:
							if (!sprite.mirrored) {
								sprite.sequence = 6;
								break;
							}
							sprite.sequence = 7;
							break;
						case 3:
							if (sprite.mirrored) {
								sprite.sequence = 6;
								break;
							}
							sprite.sequence = 7;
							break;
						default:
							break;
						}
						int frameCount = 0;
						// If the sequence index is out of range the details are printed and
						// frameCount stays 0, so the frame simply resets to 0.
						try {
							frameCount = sprite.gear.sequences[sprite.sequence].length;
						} catch (Exception exception3) {
							exception3.printStackTrace();
							System.out.println("sprID=" + sprite.state);
							System.out.println("currentAction=" + sprite.sequence);
							System.out.println("currentFrame=" + sprite.frame);
							System.out.println("currentDir=" + sprite.dir);
						}
						if (frameCount > 1) {
							// Frames wrap: with 4 frames the index runs 0, 1, 2, 3, 0.
							sprite.frame = (byte) (sprite.frame >= frameCount - 1 ? 0 : sprite.frame + 1);
						} else {
							sprite.frame = 0;
						}
					} else {
						sprite.turn(sprite.dir);
					}
				}
			}
		}
		switch (gameState) {
		case 10:
			// The cutscene arrow offset cycles through 1, 2, 3, 4, 0 and is added to the arrow's y
			// in drawDialog, making it bob.
			if (cutsceneMode && gameState == 10 && arrowOffset++ > 3)
				arrowOffset = 0;
			break;
		case 11:
			// The message box closes itself once waitCount reaches waitLimit: with waitLimit 2000
			// and 100 ms frames that happens on the 20th frame.
			waitCount = (int) (waitCount + frameInterval);
			if (waitLimit > 0 && waitCount >= waitLimit)
				finishDialog();
			break;
		case 12:
			fadeStep();
			break;
		case 15:
			fightScene.tick();
			break;
		case 19:
			gameState = 19;
			break;
		// Camera scroll: each frame moves up to scrollStep pixels of the remaining scrollDelta on
		// each axis, changing cameraBase and camera together. A positive delta lowers cameraX,
		// which moves the view right in world space. With scrollDeltaX 25 and scrollStep 10 the
		// moves are 10, 10, 5; when both deltas reach 0 the script resumes and free roam returns.
		case 23:
			if (scrollDeltaX == 0 && scrollDeltaY == 0) {
				ScriptRunner.setState(3);
				gameState = 18;
				break;
			}
			if (scrollDeltaX > 0) {
				if (scrollDeltaX >= scrollStep) {
					scrollDeltaX -= scrollStep;
					cameraBaseX -= scrollStep;
					cameraX -= scrollStep;
				} else {
					cameraBaseX -= scrollDeltaX;
					cameraX -= scrollDeltaX;
					scrollDeltaX = 0;
				}
			}
			if (scrollDeltaX < 0) {
				if (scrollDeltaX <= -scrollStep) {
					scrollDeltaX += scrollStep;
					cameraBaseX += scrollStep;
					cameraX += scrollStep;
				} else {
					cameraBaseX += scrollDeltaX;
					cameraX += scrollDeltaX;
					scrollDeltaX = 0;
				}
			}
			if (scrollDeltaY > 0) {
				if (scrollDeltaY >= scrollStep) {
					scrollDeltaY -= scrollStep;
					cameraBaseY -= scrollStep;
					cameraY -= scrollStep;
				} else {
					cameraBaseY -= scrollDeltaY;
					cameraY -= scrollDeltaY;
					scrollDeltaY = 0;
				}
			}
			if (scrollDeltaY < 0) {
				if (scrollDeltaY <= -scrollStep) {
					scrollDeltaY += scrollStep;
					cameraBaseY += scrollStep;
					cameraY += scrollStep;
					break;
				}
				cameraBaseY += scrollDeltaY;
				cameraY += scrollDeltaY;
				scrollDeltaY = 0;
			}
			break;
		default:
			break;
		}
		// Finished emitters are removed; the others advance one step.
		for (int i = 0; i < effects.size(); i++) {
			if (((WeatherParticles) effects.elementAt(i)).finished) {
				effects.removeElementAt(i);
			} else {
				((WeatherParticles) effects.elementAt(i)).update();
			}
		}
	}

	/**
	 * Main loop. Each pass checks for exit, latches keys, handles input for the current state,
	 * applies any deferred key release, then updates and paints and sleeps to fill frameInterval.
	 * exitRequested is checked on every pass, so setting it from anywhere ends the game at the
	 * next frame.
	 */
	public final void run() {
		while (true) {
			if (exitRequested) {
				midlet.exitApp(exitAfterRun);
			}
			// pressed takes this frame's key bits, then the mask clears every even-numbered bit of
			// states and keeps the odd-numbered ones, so an even bit set between frames appears in
			// pressed for exactly one frame.
			KeyState.pressed = KeyState.states;
			KeyState.states &= 0xaaaaaaaaaaaaaaaaL;
			switch (gameState) {
			// Sound prompt: once paint has set logoShown, the left soft key turns music on and the
			// right soft key continues without it.
			case 1:
				if (logoShown) {
					if (isLeftSoftPressed()) {
						musicOn = true;
						startLogo();
						break;
					}
					if (isRightSoftPressed()) {
						startLogo();
					}
				}
				break;
			case 4:
			case 6:
				menuManager.updateState(this);
				break;
			case 7:
				menuManager.updateShop();
				break;
			case 8:
				menuManager.updatePayPrompt(this);
				break;
			// Dialog paging: the first confirm while text is still typing completes the page,
			// jumping to phase 2 when two lines remain or phase 1 for a final single line. The
			// next confirm moves on by two lines if any remain; with 5 lines the pages start at 0,
			// 2 and 4, and confirm on the page at 4 closes the dialog.
			case 10:
				if (!isFirePressed() && !isDownPressed()) {
					break;
				}
				if (!dialogDone) {
					dialogDone = true;
					if (dialogLines.length - dialogIndex >= 2)
						dialogPhase = 2;
					else
						dialogPhase = 1;
					break;
				}
				if (dialogIndex < dialogLines.length - 2) {
					dialogDone = false;
					dialogIndex += 2;
					dialogPhase = 0;
					charIndex = 0;
					break;
				}
				// Closing goes to state 60 in a cutscene; otherwise back to free roam, resuming
				// the script unless it is already idle in state 5.
				if (cutsceneMode) {
					gameState = 60;
					break;
				}
				returnState = 10;
				if (ScriptRunner.state != 5) {
					ScriptRunner.setState(3);
				}
				gameState = 18;
				System.gc();
				break;
			case 11:
				// Confirm works only for boxes without an auto-close time.
				if (!isFirePressed() && !isDownPressed() || waitLimit > 0) {
					break;
				}
				switch (pendingAction) {
				case 0:
					finishDialog();
					break;
				case 1:
					menuManager.resumeDialog(this);
					break;
				default:
					break;
				}
				break;
			case 15:
				fightScene.handleKeys();
				break;
			case 18:
				// Free roam input is taken only while the script is idle (state 5).
				if (ScriptRunner.state == 5) {
					if (isActionPressed()) {
						// The action key opens the flight purchase prompt (state 30) until flight
						// has been bought or enabled; after that it toggles flyMode, and landing
						// is refused with a message when the tile under the player's top centre is
						// not walkable.
						if (!flyModeActive && !flyModeEnabled) {
							if (!flyModeActive) {
								MenuScreen.prepareOverlay(240, 80, -1442840576);
								gameState = 30;
								break;
							}
						} else if (flyMode) {
							if (isWalkable(tileIndex(player.x + player.gear.width / 2, player.y))) {
								flyMode = false;
							} else {
								sceneManager.showDialog("\u65e0\u6cd5\u964d\u843d", 0, true, false, (byte) 0);
								break;
							}
						} else {
							flyMode = true;
						}
					} else if (KeyState.isActionA(false) && !bgmMuted) {
						if (flyMode)
							player.turn(9);
						else
							player.turn(0);
						queuedDir0 = true;
					}
					if (KeyState.isActionB(false) && !bgmMuted) {
						if (flyMode)
							player.turn(10);
						else
							player.turn(1);
						queuedDir1 = true;
					}
					if (KeyState.isActionC(false) && !bgmMuted) {
						if (flyMode)
							player.turn(11);
						else
							player.turn(2);
						queuedDir2 = true;
					}
					if (KeyState.isActionD(false) && !bgmMuted) {
						if (flyMode)
							player.turn(12);
						else
							player.turn(3);
						queuedDir3 = true;
						break;
					}
					// Confirm talks to the actor canMove last stored in touchedName while the
					// player was blocked by an NPC or touched by an enemy; nothing happens if no
					// actor has that name.
					if (isFirePressed()) {
						Actor actor;
						if (!touchingEnemy && !blockedByNpc || (actor = ScriptRunner.findActorByName(touchedName)) == null) {
							break;
						}
						// A state 8 actor becomes state 5 when talked to.
						if (actor.state == 8 && actor.name == touchedName) {
							actor.turn(0);
							actor.state = 5;
						}
						if (actor.script != null) {
							if (ScriptRunner.state == 5) {
								// The actor is turned using the player's direction and any result
								// above 3 is folded back into 0..3 before its script is loaded.
								actor.setFacing(player.dir);
								if (actor.dir > 3)
									actor.dir -= 4;
							}
							sceneManager.loadScript(actor.script);
						}
						break;
					}
					// The left soft key opens the game menu (menu 0) over the world, which run
					// then services through state 6.
					if (isLeftSoftPressed()) {
						MenuScreen.prepareOverlay(240, 80, -1442840576);
						MenuScreen.openMenu((byte) 0);
						gameState = 6;
						break;
					}
					if (isActionPressed()) {
						MenuScreen.prepareOverlay(240, 80, -1442840576);
						MenuScreen.openMenu((byte) 54);
						gameState = 6;
					}
				}
				break;
			// Flight purchase prompt: option 0 pays 5000 gold, and when addGold(-5000) returns
			// false flight stays locked and a two-second message is shown. Any other option, or
			// the right soft key, just closes the prompt.
			case 30:
				menuManager.resetSelection();
				if (isFirePressed() || isLeftSoftPressed()) {
					if (menuManager.optionCursor == 0) {
						if (!ItemBag.addGold(-5000)) {
							MenuScreen.releaseShade();
							gameState = 18;
							sceneManager.showDialog("\u91d1\u94b1\u4e0d\u8db3,\u65e0\u6cd5\u5f00\u542f\u98de\u884c\u6a21\u5f0f", 2000,
									true, false, (byte) 0);
						} else {
							flyMode = true;
							flyModeActive = true;
							MenuScreen.releaseShade();
							gameState = 18;
						}
					} else {
						MenuScreen.releaseShade();
						gameState = 18;
					}
				}
				if (isRightSoftPressed()) {
					MenuScreen.releaseShade();
					gameState = 18;
				}
				break;
			// Pause screen: confirm restarts the remembered track and returns to the state saved
			// by hideNotify.
			case 70:
				if (isFirePressed()) {
					playMusic(currentMusic = savedMusic);
					gameState = returnState;
				}
				break;
			// Tutorial with steps 0..8. The first confirm sets selectingSlot, and during step 1
			// left and right then cycle tabCursor through 0..5 with wraparound until it reaches 4,
			// which ends the selection; other keys show a hint for 70 painted frames. In every
			// other case only confirm or the left soft key advances, calling tutorialAction first;
			// after step 8 the tutorial resets to step 0 and free roam resumes.
			case 72:
				if (slotStep == 1) {
					if (selectingSlot) {
						if (isLeftPressed()) {
							menuManager.tabCursor--;
							if (menuManager.tabCursor < 0) {
								menuManager.tabCursor = 5;
							}
							tipText = null;
						} else if (isRightPressed()) {
							menuManager.tabCursor++;
							if (menuManager.tabCursor > 5) {
								menuManager.tabCursor = 0;
							}
							tipText = null;
						} else if (KeySlots.pressed != -1) {
							tipText = "\u8bf7\u6309\u63d0\u793a\u79fb\u52a8\u5de6\u53f3\u952e";
							hintAge = 0;
						}
						if (menuManager.tabCursor == 4) {
							tipText = null;
							selectingSlot = false;
						}
						break;
					}
					if (!isFirePressed() && !isLeftSoftPressed()) {
						if (KeySlots.pressed != -1) {
							tipText = "\u8bf7\u6309\u63d0\u793a\u64cd\u4f5c\u786e\u8ba4\u952e";
							hintAge = 0;
						}
						break;
					}
					menuManager.tutorialAction(slotStep, selectingSlot);
					slotStep++;
					if (slotStep > 8) {
						slotStep = 0;
						gameState = 18;
					}
					tipText = null;
					break;
				}
				if (!isFirePressed() && !isLeftSoftPressed()) {
					if (KeySlots.pressed != -1) {
						tipText = "\u8bf7\u6309\u63d0\u793a\u64cd\u4f5c\u786e\u8ba4\u952e";
						hintAge = 0;
					}
					break;
				}
				menuManager.tutorialAction(slotStep, selectingSlot);
				if (slotStep == 0) {
					selectingSlot = true;
				}
				slotStep++;
				if (slotStep > 8) {
					slotStep = 0;
					gameState = 18;
				}
				tipText = null;
				break;
			default:
				break;
			}
			// Releases are applied here on the game thread rather than in keyReleased, so a key
			// pressed and released between two frames is still seen once. Releasing any key drops
			// all four queued directions and the slide check, so the player stops as soon as a key
			// comes up.
			if (keyReleasePending) {
				keyReleasePending = false;
				KeySlots.release(releasedKey);
				KeySlots.reset();
				directionChecked = false;
				queuedDir2 = false;
				queuedDir3 = false;
				queuedDir1 = false;
				queuedDir0 = false;
				releasedKey = 0;
			}
			frameStart = System.currentTimeMillis();
			updateGame();
			refresh();
			frameEnd = System.currentTimeMillis();
			// Battle, cutscenes and the logo run at 50 ms frames; other states use
			// normalFrameInterval unless frameLimited is set.
			if (gameState != 15 && !cutsceneMode && gameState != 0) {
				if (!frameLimited)
					frameInterval = normalFrameInterval;
			} else {
				frameInterval = 50L;
			}
			// Only the remaining time is slept: if update and paint took 30 ms of a 100 ms frame
			// the thread sleeps 70 ms, and a frame that overran is not made up.
			if (frameEnd - frameStart < frameInterval) {
				try {
					Thread.sleep(frameInterval - (frameEnd - frameStart));
				} catch (InterruptedException interruptedexception1) {
					interruptedexception1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Draws the main title menu: background, the looping select animation at its idle sequence,
	 * and the label for menuCursor cut from a seven-row strip in mainMenuSelectImage. The rows for
	 * cursors 2 and 3 and for 5 and 6 are swapped: cursor 2 draws row 3, starting at 3/7 of the
	 * image height, and cursor 3 draws row 2.
	 */
	public final void paintPauseMenu(Graphics g) {
		if (logoBackground != null) {
			DrawUtil.drawTransformed(g, logoBackground, 0, 0, 0);
		}
		if (mainMenuSelectAnim.sequence != 0) {
			mainMenuSelectAnim.setSequence((byte) 0);
		}
		mainMenuSelectAnim.drawLoop(g, 120, 280);
		if (menuCursor == 2 || menuCursor == 5) {
			DrawUtil.drawRegion(g, mainMenuSelectImage, 0, mainMenuSelectImage.getHeight()
					* (menuCursor + 1) / 7, mainMenuSelectImage.getWidth(),
					mainMenuSelectImage.getHeight() / 7, 0, 97, 278);
		} else {
			if (menuCursor == 3 || menuCursor == 6) {
				DrawUtil.drawRegion(g, mainMenuSelectImage, 0, mainMenuSelectImage.getHeight()
						* (menuCursor - 1) / 7, mainMenuSelectImage.getWidth(),
						mainMenuSelectImage.getHeight() / 7, 0, 97, 278);
			} else {
				DrawUtil.drawRegion(g, mainMenuSelectImage, 0, mainMenuSelectImage.getHeight()
						* menuCursor / 7, mainMenuSelectImage.getWidth(),
						mainMenuSelectImage.getHeight() / 7, 0, 97, 278);
			}
		}
	}

	/**
	 * Paints a world frame: shake offsets, then either a solid overlay or the black backdrop with
	 * weather spawning and the ground layer, then the depth-sorted sprites, the map's draw pass
	 * and weather on top, a flying player above everything, and the save-name banner.
	 */
	private void drawWorld(Graphics graphics) {
		if (tileMap != null) {
			// With shakeMax at 0 or above the shake lasts shakeMax + 1 frames, since shakeStep
			// counts up and one more frame resets it; with -1 from setShake it never counts and
			// lasts until setShake(0).
			if (shakeActive) {
				shakeX = DrawUtil.randomBelow(10, false);
				shakeY = DrawUtil.randomBelow(10, false);
				if (shakeMax >= 0) {
					if (shakeStep < shakeMax) {
						shakeStep++;
					} else {
						shakeStep = 0;
						shakeActive = false;
					}
				}
			} else {
				shakeY = 0;
				shakeX = 0;
				shakeMax = 0;
				shakeStep = 0;
			}
			tileMap.viewX = (short) (-cameraX + shakeX);
			tileMap.viewY = (short) (-cameraY + shakeY);
		}
		// Overlay timing: overlayTime 250 with 100 ms frames fills at 250, 150 and 50; at -50 it
		// is still nonzero so the fill shows once more, and the reset at the end then sets it to
		// 0. The value -1 is never reset and keeps the fill.
		if (overlayTime != 0) {
			graphics.setColor(overlayColor);
			graphics.fillRect(0, 0, 240, 320);
		} else {
			// A new emitter of weatherCount particles is added every fourth frame while weather is
			// on; rain (1) and sakura (3) load their own sheets and the other types use
			// weatherImage.
			if (weatherType > 0 && animTick % 8 == 0) {
				WeatherParticles particleEmitter;
				switch (weatherType) {
				case 1:
					particleEmitter = new WeatherParticles("rain", "rain", weatherCount, 10, weatherType);
					break;
				case 3:
					particleEmitter = new WeatherParticles("sakura", "sakura", weatherCount, 10, weatherType);
					break;
				default:
					particleEmitter = new WeatherParticles(weatherImage, weatherCount, 10, weatherType);
					break;
				}
				// The second and third setParticle arguments per type: rain gets 0..239 and
				// -59..-1, type 2 gets 0..239 and 0..9, types 3 and 4 get 240 and -320..319, and
				// type 5 gets 0..239 and -320..319.
				switch (weatherType) {
				case 1:
					for (int i = 0; i < weatherCount; i++) {
						int x = Math.abs(random.nextInt() % 240);
						Math.abs(random.nextInt() % 4);
						particleEmitter.setParticle(i, x, random.nextInt() % 30 - 30, -3, 16, 160);
					}
					break;
				case 2:
					for (int i = 0; i < weatherCount; i++) {
						particleEmitter.setParticle(i, Math.abs(random.nextInt() % 240), Math.abs(random.nextInt() % 10),
								-(random.nextInt() % 3), 4 - i % 2, 160);
					}
					break;
				case 3:
					for (int i = 0; i < weatherCount; i++) {
						particleEmitter.setParticle(i, 240, -320 + Math.abs(random.nextInt() % 640),
								-(Math.abs(random.nextInt() % 2) + 6), 4 - i % 2, 160);
					}
					break;
				case 4:
					for (int i = 0; i < weatherCount; i++) {
						particleEmitter.setParticle(i, 240, -320 + Math.abs(random.nextInt() % 640),
								-(Math.abs(random.nextInt() % 2) + 6), 4 - i % 2, 160);
					}
					break;
				case 5:
					for (int i = 0; i < weatherCount; i++) {
						particleEmitter.setParticle(i, Math.abs(random.nextInt() % 240), -320 + Math.abs(random.nextInt() % 640), 0,
								6 - i % 2, 160);
					}
					break;
				default:
					break;
				}
				effects.addElement(particleEmitter);
			}
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			if (tileMap != null) {
				TileMap map = tileMap;
				graphics.setClip(0, 0, map.viewWidth, map.viewHeight);
				map.offsetX = 0;
				map.offsetY = 0;
				// layerMode 1 maps draw each placed piece directly: the high nibble of its type
				// picks the tileset and the low nibble is passed as the transform.
				if (map.layerMode == 1) {
					for (int i = 0; i < map.spriteTypes.length; i++) {
						DrawUtil.drawTransformed(graphics, map.tilesets[TileMap.highNibble(map.spriteTypes[i])],
								(map.spriteX[i] - map.viewX) + map.offsetX,
								(map.spriteY[i] - map.viewY) + map.offsetY, TileMap.lowNibble(map.spriteTypes[i]));
					}
				} else if (map.cacheEnabled && map.buffer != null) {
					// the ground is cached in a wrapping buffer; only newly visible tile columns and rows are redrawn
					int firstCol;
					// Visible tile range: firstCol is the column under viewX and the range spans
					// cacheCols columns, rows likewise. A freshly loaded map repaints the whole
					// buffer once.
					int lastCol = (firstCol = map.viewX / map.tileWidth) + map.cacheCols - 1;
					int firstRow;
					int lastRow = (firstRow = map.viewY / map.tileHeight) + map.cacheRows - 1;
					if (map.loaded) {
						map.loaded = false;
						map.cacheGraphics.setColor(map.clearColor);
						map.cacheGraphics.fillRect(0, 0, map.bufferWidth, map.bufferHeight);
						map.drawTiles(firstCol, firstRow, lastCol, lastRow);
						map.firstCol = firstCol;
						map.lastCol = lastCol;
						map.firstRow = firstRow;
						map.lastRow = lastRow;
					}
					// Only columns that entered the range are drawn: scrolling right from first
					// column 3 to 5 with cacheCols 16 moves the range from 3..18 to 5..20 and
					// draws just 19..20; scrolling left draws from the new first column up to the
					// old first minus one. A jump larger than the range is capped to the range
					// itself.
					if (map.firstCol != firstCol) {
						int from;
						int to;
						if (firstCol < map.firstCol) {
							from = firstCol;
							if ((to = map.firstCol - 1) > lastCol) {
								to = lastCol;
							}
						} else {
							from = map.lastCol + 1;
							to = lastCol;
							if (from < firstCol) {
								from = firstCol;
							}
						}
						map.drawTiles(from, map.firstRow, to, map.lastRow);
						map.firstCol = firstCol;
						map.lastCol = lastCol;
					}
					// Rows are refreshed the same way, across the column range already updated
					// above.
					if (map.firstRow != firstRow) {
						int from;
						int to;
						if (firstRow < map.firstRow) {
							from = firstRow;
							if ((to = map.firstRow - 1) > lastRow) {
								to = lastRow;
							}
						} else {
							from = map.lastRow + 1;
							to = lastRow;
							if (from < firstRow) {
								from = firstRow;
							}
						}
						map.drawTiles(map.firstCol, from, map.lastCol, to);
						map.firstRow = firstRow;
						map.lastRow = lastRow;
					}
					// The buffer is a wrap-around window: the view's edges are taken modulo the
					// buffer size, and when an edge wraps the copy is split into two or four
					// clipped blits. With bufferWidth 256, viewX 200 and viewWidth 240, srcLeft is
					// 200 and srcRight 184, so the first 56 px come from the buffer's right end
					// and the other 184 px from its left.
					int srcLeft = map.viewX % map.bufferWidth;
					int srcRight = (map.viewX + map.viewWidth) % map.bufferWidth;
					int srcTop = map.viewY % map.bufferHeight;
					int srcBottom = (map.viewY + map.viewHeight) % map.bufferHeight;
					graphics.setColor(map.clearColor);
					graphics.fillRect(0, 0, map.viewWidth, map.viewHeight);
					if (srcRight > srcLeft) {
						if (srcBottom > srcTop) {
							graphics.drawImage(map.buffer, -srcLeft + map.offsetX, -srcTop + map.offsetY, 0);
						} else {
							graphics.setClip(map.offsetX, map.offsetY, map.viewWidth, map.bufferHeight - srcTop);
							graphics.drawImage(map.buffer, -srcLeft + map.offsetX, -srcTop + map.offsetY, 0);
							graphics.setClip(map.offsetX, map.bufferHeight - srcTop + map.offsetY, map.viewWidth, srcBottom);
							graphics.drawImage(map.buffer, -srcLeft + map.offsetX, map.bufferHeight - srcTop + map.offsetY, 0);
						}
					} else if (srcBottom > srcTop) {
						graphics.setClip(map.offsetX, map.offsetY, map.bufferWidth - srcLeft, map.viewHeight);
						graphics.drawImage(map.buffer, -srcLeft + map.offsetX, -srcTop + map.offsetY, 0);
						graphics.setClip(map.bufferWidth - srcLeft + map.offsetX, map.offsetY, srcRight, map.viewHeight);
						graphics.drawImage(map.buffer, map.bufferWidth - srcLeft + map.offsetX, -srcTop + map.offsetY, 0);
					} else {
						graphics.setClip(map.offsetX, map.offsetY, map.bufferWidth - srcLeft, map.bufferHeight - srcTop);
						graphics.drawImage(map.buffer, -srcLeft + map.offsetX, -srcTop + map.offsetY, 0);
						graphics.setClip(map.bufferWidth - srcLeft + map.offsetX, map.offsetY, srcRight, map.bufferHeight - srcTop);
						graphics.drawImage(map.buffer, map.bufferWidth - srcLeft + map.offsetX, -srcTop + map.offsetY, 0);
						graphics.setClip(map.offsetX, map.bufferHeight - srcTop + map.offsetY, map.bufferWidth - srcLeft, srcBottom);
						graphics.drawImage(map.buffer, -srcLeft + map.offsetX, map.bufferHeight - srcTop + map.offsetY, 0);
						graphics.setClip(map.bufferWidth - srcLeft + map.offsetX, map.bufferHeight - srcTop + map.offsetY, srcRight, srcBottom);
						graphics.drawImage(map.buffer, map.bufferWidth - srcLeft + map.offsetX, map.bufferHeight - srcTop + map.offsetY, 0);
					}
				} else {
					graphics.setColor(map.clearColor);
					graphics.fillRect(0, 0, map.viewWidth, map.viewHeight);
					map.drawTiles(graphics, 0, 0, false);
				}
			}
		}
		// Sprites go over the ground; tileMap.draw then paints over the sprites and weather comes
		// last, both skipped while an overlay is up.
		drawSprites(graphics);
		if (overlayTime == 0) {
			if (tileMap != null)
				tileMap.draw(graphics, 0, 0);
			for (int i = 0; i < effects.size(); i++)
				((WeatherParticles) effects.elementAt(i)).draw(graphics);
		}
		// A flying player is drawn again after everything else so it stays above the map's top
		// pass; drawSprites skips state 1 and 2 sprites while flying.
		if (flyMode)
			player.draw(graphics, player.x + cameraX - shakeX, player.y + cameraY - shakeY);
		drawTitle(graphics);
		if (overlayTime > 0) {
			overlayTime = (int) (overlayTime - frameInterval);
			return;
		}
		if (overlayTime != -1)
			overlayTime = 0;
	}

	/**
	 * Draws the dialog: a title tab at x 144 and a four-row text panel, revealing text one
	 * character per painted frame. The title is centred in a 96 px tab, so four characters 12 px
	 * wide give titleX 144 + (96 - 48) / 2 = 168. It is outlined by drawing it in textColor at
	 * four one-pixel offsets and then in black on top.
	 */
	private void drawDialog(Graphics graphics, int top, int height) {
		int charWidth = graphics.getFont().stringWidth("\u946b");
		int titleX = 144 + (96 - dialogTitle.length() * charWidth) / 2;
		DrawUtil.drawTiledPanel(graphics, uiSheet, null, 144, 224, 6, 2);
		String s = dialogTitle;
		graphics.setClip(titleX - 1, 231, font.getHeight() * s.length(), font.getHeight());
		graphics.setColor(textColor);
		graphics.drawString(s, titleX - 1, 232, 20);
		graphics.drawString(s, titleX + 1, 232, 20);
		graphics.drawString(s, titleX, 231, 20);
		graphics.drawString(s, titleX, 233, 20);
		graphics.setColor(0);
		graphics.drawString(s, titleX, 232, DrawUtil.anchor);
		graphics.setClip(0, 0, 240, 320);
		DrawUtil.drawTiledPanel(graphics, uiSheet, null, 0, 256, 15, 4);
		if (dialogDone)
			drawArrow(graphics, 210, 300 + arrowOffset);
		// Centres two lines of fontHeight + 2 in the 50 px box below y 270: with fontHeight 16,
		// textTop is 270 + (50 - 36) / 2 = 277.
		int textTop = 270 + (50 - (fontHeight + 2 << 1) >> 1);
		graphics.setClip(14, textTop, 240, 50);
		graphics.setColor(0);
		// Phase 0 types the first line; an '@' advances two places so a marker and the highlighted
		// character after it appear together. When the line is complete the phase moves on and
		// charIndex restarts for the second line.
		if (dialogPhase == 0) {
			int length = dialogLines[dialogIndex].length();
			if (charIndex < length) {
				if (dialogLines[dialogIndex].charAt(charIndex) == '@') {
					charIndex += 2;
				} else {
					charIndex++;
				}
				drawDialogText(charIndex, 14, textTop, 0, graphics);
			} else {
				dialogPhase++;
				charIndex = 0;
			}
		}
		// Phase 1 shows the first line whole and types the second; a page with only one line left
		// is finished here.
		if (dialogPhase == 1) {
			drawDialogText(dialogLines[dialogIndex].length(), 14, textTop, 0, graphics);
			if (dialogLines.length - dialogIndex < 2) {
				dialogDone = true;
				return;
			}
			int length = dialogLines[dialogIndex + 1].length();
			if (charIndex < length) {
				if (dialogLines[dialogIndex + 1].charAt(charIndex) == '@') {
					charIndex += 2;
				} else {
					charIndex++;
				}
				drawDialogText(charIndex, 14, textTop, 1, graphics);
			} else {
				dialogPhase++;
				charIndex = 0;
			}
		}
		// Phase 2 shows both lines whole and marks the page done, which lets the next confirm turn
		// the page.
		if (dialogPhase == 2) {
			dialogDone = true;
			for (int i = 0; i < 2; i++) {
				drawDialogText(dialogLines[dialogIndex + i].length(), 14, textTop, i, graphics);
			}
		}
	}

	/**
	 * Draws the first count characters of a dialog line one by one at a fixed cell width. An '@'
	 * is not drawn and takes no cell; it colours only the next character with highlightColor,
	 * because highlighting ends two positions after the marker. For "a@bc", a is drawn in cell 0,
	 * b highlighted in cell 1 and c plain in cell 2.
	 */
	private void drawDialogText(int count, int left, int top, int line, Graphics graphics) {
		boolean highlighted = false;
		int markers = 0;
		int lastMarker = 0;
		for (int i = 0; i < count; i++) {
			String s = dialogLines[dialogIndex + line].substring(i, i + 1);
			if (i == lastMarker + 2)
				highlighted = false;
			if (s.equals("@")) {
				highlighted = true;
				markers++;
				lastMarker = i;
			} else {
				if (highlighted)
					graphics.setColor(highlightColor);
				else
					graphics.setColor(textColor);
				graphics.drawString(s, 14 + (i - markers) * font.stringWidth("\u4f60"), top + line * fontHeight, 20);
			}
		}
	}

	/**
	 * Draws a message from a text table entry; length is the entry's column count plus one.
	 * Entries longer than 18 are wrapped inside a full-width panel, shorter ones are written on
	 * one line centred at 12 px per character. More than 2 rows of 14 and longer than 15 get a
	 * 15-by-5 panel, longer than 16 a 15-by-3 panel, and anything else a panel length tiles wide
	 * centred on x 120, so columns 9 gives length 10 and left 40.
	 */
	private static void drawMessage(Graphics g, Sprite entry, int top) {
		int length = entry.columns + 1;
		int rows = entry.columns / 14;
		if (entry != null) {
			int left = 120 - (length << 4) / 2;
			if (rows > 2 && length > 15) {
				DrawUtil.drawTiledPanel(g, uiSheet, null, 0, top, 15, 5);
			} else if (length > 16) {
				DrawUtil.drawTiledPanel(g, uiSheet, null, 0, top, 15, 3);
			} else {
				DrawUtil.drawTiledPanel(g, uiSheet, null, left, top, length, 3);
			}
			if (length > 18) {
				Sprite.paintWrapped(g, entry, 0, 30, top + 10, 220, top + 78, 1, 4, 16777215);
				return;
			}
			entry.paint(g, 120 - length * 12 / 2, top + 18);
		}
	}

	/**
	 * Paints according to gameState. Several states also change state from here (logo end, sound
	 * prompt timer, zoom, states 25 and 50), so those transitions happen on the painting pass,
	 * which run waits for through serviceRepaints.
	 */
	protected final void paint(Graphics g) {
		g.setFont(font);
		switch (gameState) {
		case 0:
			DrawUtil.fillColorRect(g, 0, 0, 0, 240, 320);
			// drawOnce returns false once the logo has played through; the animation is then
			// disposed, the cache cleared, track 4 started and the main menu opened.
			if (!logoAnim.drawOnce(g, 32, 56 + logoAnim.y)) {
				if (logoAnim != null) {
					logoAnim.dispose();
					logoAnim = null;
					imageCache.clear();
				}
				playMusic((byte) 4);
				fadeColor = 0;
				MenuScreen.openMenu((byte) 100);
				gameState = 4;
				return;
			}
			break;
		case 1:
			DrawUtil.fillColorRect(g, 0, 0, 0, 240, 320);
			if (logoShown) {
				g.drawImage(logo2Image, 120, 176, 17);
				g.drawImage(nameImage, 120, 160 - nameImage.getHeight() - 30, 17);
				g.drawRegion(musicUiImage, 0, 0, 21, 22, 0, 1, 319, 36);
				g.drawRegion(musicUiImage, 21, 0, 21, 22, 0, 239, 319, 40);
				for (int i = 0; i < 30; i++) {
					g.drawRegion(musicUiImage, 42, 0, 8, 6, 0, i << 3, 294, 36);
				}
				g.drawRegion(musicUiImage, 0, 22, 71, 11, 0, 120, 284, 33);
				break;
			}
			// Before the prompt the screen stays black for 2000 ms counted in frameInterval steps,
			// 20 frames at 100 ms.
			if (introTimer < 2000) {
				introTimer = (int) (introTimer + frameInterval);
				break;
			}
			logoShown = true;
			introTimer = 0;
			return;
		case 4:
			menuManager.drawMenu(g, this);
			return;
		case 5:
			MenuScreen.drawLoadingScreen(g, this);
			return;
		case 6:
			drawWorld(g);
			menuManager.drawMenu(g, this);
			return;
		case 7:
			drawWorld(g);
			menuManager.drawShop(g);
			return;
		case 8:
			drawWorld(g);
			menuManager.drawPayPrompt(g);
			return;
		case 10:
			drawWorld(g);
			drawDialog(g, 270, 50);
			return;
		case 11:
			if (!cutsceneMode)
				drawWorld(g);
			if (dialog != null) {
				if (clearBackground) {
					g.setColor(0);
					g.setClip(0, 0, 240, 320);
					g.fillRect(0, 0, 240, 320);
				}
				// The box is painted only when menuItems has entries; otherwise only the world
				// shows.
				if (menuItems.length > 0) {
					dialog.paint(g);
					return;
				}
			}
			break;
		// Fading text: each item of the dialog's grid is centred horizontally in its row and drawn
		// in fadeColor, which fadeStep changes every frame.
		case 12: {
			DrawUtil.fillColorRect(g, 0, 0, 0, 240, 320);
			TextBox box = dialog;
			int color = fadeColor;
			for (int row = 0; row < box.rowCount; row++) {
				for (int col = 0; col < box.columns; col++) {
					int y = box.originY + (box.cellHeight + box.spacing) * row;
					int index = row * box.columns + col;
					if (box.items != null) {
						g.setColor(0);
						if (index < box.items.length) {
							DrawUtil.drawTextAligned(g, box.items[index], (240 - font.stringWidth(box.items[index])) / 2,
									y + (box.cellHeight - font.getHeight() >> 1), color, 0);
						}
					}
				}
			}
			return;
		}
		case 15:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			fightScene.draw(g);
			return;
		case 18:
		case 19:
		case 23:
			drawWorld(g);
			drawBottomBar(g);
			return;
		case 24:
			// Zoom transition: a rectangle of overlayColor grows about the screen centre by 12 x
			// 16 px per frame until its height passes 320, then free roam resumes.
			zoomX += 6;
			zoomY += 8;
			DrawUtil.fillColorRect(g, overlayColor, 119 - zoomX, 158 - zoomY, zoomW += 12, zoomH += 16);
			if (zoomH > 320)
				gameState = 18;
			return;
		// States 25 and 50 are one-frame hops: 25 returns to the main menu and 50 to free roam.
		case 25:
			DrawUtil.fillColorRect(g, 0, 0, 0, 240, 320);
			MenuScreen.openMenu((byte) 100);
			gameState = 4;
			return;
		case 30:
			drawWorld(g);
			menuManager.drawOptionDialog(g);
			break;
		case 50:
			gameState = 18;
			return;
		case 60:
			return;
		case 70:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setFont(font);
			g.setColor(textColor);
			g.drawString("\u6309\u786e\u5b9a\u952e\u7ee7\u7eed", (240 - font.stringWidth("\u6309\u786e\u5b9a\u952e\u7ee7\u7eed")) / 2,
					(320 - font.getHeight()) / 2, 0);
			return;
		// Tutorial frame: world and bottom bar, then the step's menu and message, where step 1
		// during tab selection uses text 110, step 7 shows text 111 at the top and step 8 reuses
		// the seventh message; then a highlight for steps that have one and the key hint strip at
		// the top left.
		case 72: {
			drawWorld(g);
			drawBottomBar(g);
			if (hintAge <= 70) {
				hintAge++;
			}
			switch (slotStep) {
			case 0:
				drawMessage(g, texts[slotMessageIds[slotStep]], 100);
				break;
			case 1: {
				if (!selectingSlot) {
					Sprite info = texts[slotMessageIds[slotStep]];
					menuManager.drawBackdrop(g);
					drawMessage(g, info, 100);
					break;
				}
				Sprite info = texts[110];
				menuManager.drawBackdrop(g);
				drawMessage(g, info, 100);
				break;
			}
			case 5:
			case 6: {
				Sprite info = texts[slotMessageIds[slotStep]];
				menuManager.drawTutorialMenu(g);
				drawMessage(g, info, 40);
				break;
			}
			case 7:
				menuManager.drawTutorialMenu(g);
				menuManager.drawPendingSprite(g);
				drawMessage(g, texts[111], 0);
				break;
			case 8: {
				Sprite info = texts[slotMessageIds[slotStep - 1]];
				menuManager.drawTutorialMenu(g);
				drawMessage(g, info, 80);
				break;
			}
			default: {
				Sprite info = texts[slotMessageIds[slotStep]];
				menuManager.drawTutorialMenu(g);
				drawMessage(g, info, 100);
				break;
			}
			}
			// Steps 0..6 have highlight rectangles. Three nested outlines are drawn, each one
			// pixel larger per side than the last, and the group shrinks by pulse pixels per side
			// as pulse cycles 0..2.
			if (slotStep < selectRects.length) {
				int color = g.getColor();
				g.setColor(highlightColor);
				for (int n = 0; n < 3; n++) {
					g.drawRect(selectRects[slotStep][0] + pulse - n,
							selectRects[slotStep][1] + pulse - n,
							selectRects[slotStep][2] - (pulse << 1) + (n << 1),
							selectRects[slotStep][3] - (pulse << 1) + (n << 1));
				}
				g.setColor(color);
			}
			int drawColor = g.getColor();
			if (tipText != null && hintAge < 70) {
				g.setColor(0);
				g.fillRect(0, 0, font.stringWidth(tipText), font.getHeight());
				g.setColor(65535);
				g.drawString(tipText, 0, 0, 0);
			}
			g.setColor(drawColor);
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Fading text timeline: while fadingOut, fadeColor rises by 1118481 per frame from 0 to
	 * 16777215 in 15 frames and is held 10 more, then fadingOut clears and it falls back to 0 in
	 * 15 frames; only then does the script advance, once per frame. Because 15 steps land exactly
	 * on both ends, fadeColor has to start at 0 or at the top value.
	 */
	private void fadeStep() {
		if (fadingOut) {
			if (fadeColor < 16777215) {
				fadeColor += 1118481;
				return;
			}
			if (fadeDelay < 10) {
				fadeDelay++;
				return;
			}
			fadeDelay = 0;
			fadingOut = false;
			return;
		}
		if (fadeColor > 0) {
			fadeColor -= 1118481;
			return;
		}
		sceneManager.step();
	}

	/**
	 * Draws sprites back to front by their bottom edge, y + gear height; state 7 sprites get depth
	 * -50 so they go beneath the rest. Each one is culled against the 240x320 camera window using
	 * its first frame's bounds, with extraHeight extending the bottom.
	 */
	private void drawSprites(Graphics g) {
		int[] depths = new int[sprites.size()];
		int[] order = new int[sprites.size()];
		for (int k = 0; k < depths.length; k++) {
			if (((Actor) sprites.elementAt(k)).gear != null) {
				depths[k] = ((Actor) sprites.elementAt(k)).y + ((Actor) sprites.elementAt(k)).gear.height;
				if (((Actor) sprites.elementAt(k)).state == 7)
					depths[k] = -50;
				order[k] = k;
			}
		}
		// sort by the bottom edge so lower sprites are drawn on top
		for (int k = 0; k < sprites.size() - 1; k++) {
			int min = depths[k];
			int index = order[k];
			int minPos = k;
			for (int j = k + 1; j < sprites.size(); j++) {
				if (depths[j] < min) {
					min = depths[j];
					index = order[j];
					minPos = j;
				}
			}
			depths[minPos] = depths[k];
			depths[k] = min;
			order[minPos] = order[k];
			order[k] = index;
		}
		for (int k = 0; k < order.length; k++) {
			Actor sprite;
			if (order[k] < sprites.size() && ((sprite = (Actor) sprites.elementAt(order[k])).state != 4 || sprite.active)) {
				sprite.boundsWidth = sprite.gear.frames[0].bounds.width;
				sprite.boundsHeight = sprite.gear.frames[0].bounds.height;
				sprite.boundsX = sprite.x + sprite.gear.frames[0].bounds.x;
				sprite.boundsY = sprite.y + sprite.gear.frames[0].bounds.y;
				if (sprite.boundsX + sprite.boundsWidth > Math.abs(cameraX)
						&& sprite.boundsY + sprite.boundsHeight + sprite.extraHeight > Math.abs(cameraY)
						&& sprite.boundsX < Math.abs(cameraX) + 240 && sprite.boundsY < Math.abs(cameraY) + 320) {
					// For sprites in states 0 to 2, standing sequences below 4 other than 1, and
					// sequences 9 to 12, are held to their first two frames.
					if (sprite.state == 0 || sprite.state == 1 || sprite.state == 2) {
						if (sprite.sequence < 4 && sprite.sequence != 1) {
							if (sprite.frame > 1) {
								sprite.frame = 0;
							}
						} else if (sprite.sequence >= 9 && sprite.sequence <= 12 && sprite.frame > 1) {
							sprite.frame = 0;
						}
					}
					switch (gameState) {
					// State 19 plays activeDialog over sprites named in parsedArgs, read as name
					// and mode pairs. Mode 0 marks the sprite inactive while it plays, mode 1
					// marks it active when it ends, and other modes just play it. When the
					// animation ends it is disposed, state 23 is entered and the script is
					// stepped.
					case 19: {
						Vector args = ScriptRunner.parsedArgs;
						if (args != null) {
							int pairs = args.size() / 2;
							for (int p = 0; p < pairs; p++) {
								if (sprite.name.equals((String) args.elementAt(p << 1))) {
									switch (Integer.parseInt((String) args.elementAt((p << 1) + 1))) {
									case 0:
										sprite.active = false;
										if (!activeDialog.drawOnce(g, sprite.x + cameraX - shakeX, sprite.y + cameraY - shakeY)) {
											activeDialog.stop();
											activeDialog.dispose();
											activeDialog = null;
											imageCache.clear();
											gameState = 23;
											sceneManager.step();
										}
										break;
									case 1:
										if (!activeDialog.drawOnce(g, sprite.x + cameraX - shakeX, sprite.y + cameraY - shakeY)) {
											sprite.active = true;
											activeDialog.stop();
											activeDialog.dispose();
											activeDialog = null;
											imageCache.clear();
											gameState = 23;
											sceneManager.step();
										}
										break;
									default: {
										boolean finished = false;
										if (activeDialog != null && !activeDialog.drawOnce(g, sprite.x + cameraX - shakeX,
												sprite.y + cameraY - shakeY)) {
											finished = true;
										}
										if (finished) {
											activeDialog.stop();
											activeDialog.dispose();
											activeDialog = null;
											gameState = 23;
											sceneManager.step();
										}
										break;
									}
									}
								} else {
									sprite.draw(g, sprite.x + cameraX - shakeX, sprite.y + cameraY - shakeY);
								}
							}
						}
						break;
					}
					default:
						// While flying, state 1 and 2 sprites are not drawn.
						if (!flyMode) {
							sprite.draw(g, sprite.x + cameraX - shakeX, sprite.y + cameraY - shakeY);
							break;
						}
						if (sprite.state != 1 && sprite.state != 2) {
							sprite.draw(g, sprite.x + cameraX - shakeX, sprite.y + cameraY - shakeY);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Sets up the tutorial: seven highlight rectangles as x, y, width and height for steps 0 to 6,
	 * eight message ids into the text table, a dimmed overlay and state 72.
	 */
	public final void drawBattleStart() {
		MenuScreen.prepareOverlay(240, 80, -1442840576);
		selectRects = new int[][] { { 0, 298, 34, 22 }, { 147, 294, 23, 25 },
				{ 102, 58, 32, 32 }, { 76, 170, 96, 15 }, { 76, 185, 96, 15 },
				{ 66, 127, 32, 31 }, { 88, 80 + (fontHeight << 1) + 12, 61, fontHeight } };
		slotMessageIds = new int[] { 102, 103, 104, 105, 106, 107, 108, 109 };
		gameState = 72;
	}

	/**
	 * Touch maps two bottom corners to keys: the 36 px strip at the left from y 290 acts as key
	 * code 6, the one at the right as key code 7.
	 */
	protected final void pointerPressed(int x, int y) {
		if (x >= 0 && x <= 35 && y >= 290 && y <= 320) {
			keyPressed(6);// 确认
			return;
		}
		if (x >= 205 && x <= 240 && y >= 290 && y <= 320) {
			keyPressed(7);// 取消
		}
	}

	/**
	 * Releases use the same zones so the simulated key is released too.
	 */
	protected final void pointerReleased(int x, int y) {
		if (x >= 0 && x <= 35 && y >= 290 && y <= 320) {
			keyReleased(6);
			return;
		}
		if (x >= 205 && x <= 240 && y >= 290 && y <= 320) {
			keyReleased(7);
		}
	}

	/**
	 * A press is recorded in both key models at once on the event thread; the slot release waits
	 * for run.
	 */
	public final void keyPressed(int j) {
		KeyState.enableKey(j);
		KeySlots.press(j);
		KeySlots.update();
	}

	public final void keyReleased(int j) {
		KeyState.disableKey(j);
		keyReleasePending = true;
		releasedKey = j;
	}

	private static boolean isActionPressed() {
		return KeyState.isActionE(false) && !bgmMuted;
	}

	/**
	 * These helpers test key slots and all return false while bgmMuted is set: 9 and 10 are the
	 * soft keys, fire is 4 or 16, and the directions use 0/13, 1/19, 2/15 and 3/17.
	 */
	public static boolean isLeftSoftPressed() {
		return KeySlots.isSlot(9, true) && !bgmMuted;
	}

	public static boolean isRightSoftPressed() {
		return KeySlots.isSlot(10, true) && !bgmMuted;
	}

	public static boolean isFirePressed() {
		return (KeySlots.isSlot(4, true) || KeySlots.isSlot(16, true)) && !bgmMuted;
	}

	public static boolean isUpPressed() {
		return (KeySlots.isSlot(0, true) || KeySlots.isSlot(13, true)) && !bgmMuted;
	}

	public static boolean isDownPressed() {
		return (KeySlots.isSlot(1, true) || KeySlots.isSlot(19, true)) && !bgmMuted;
	}

	public static boolean isLeftPressed() {
		return (KeySlots.isSlot(2, true) || KeySlots.isSlot(15, true)) && !bgmMuted;
	}

	public static boolean isRightPressed() {
		return (KeySlots.isSlot(3, true) || KeySlots.isSlot(17, true)) && !bgmMuted;
	}

	/**
	 * Switches background music. Track 1 and 3 play their own files, 4 plays 2.mid and 5
	 * mobile.mid; any other number keeps the previous path. currentMusic is updated even with
	 * music off, so hideNotify and the pause screen can restart the right track. Track 5 is
	 * created with argument 1 and the rest with -1.
	 */
	public static void playMusic(byte music) {
		if (bgMusic != null) {
			bgMusic.close();
			bgMusic = null;
		}
		currentMusic = music;
		switch (music) {
		case 1:
			musicPath = "/mid/1.mid";
			break;
		case 3:
			musicPath = "/mid/3.mid";
			break;
		case 4:
			musicPath = "/mid/2.mid";
			break;
		case 5:
			musicPath = "/mid/mobile.mid";
			break;
		default:
			break;
		}
		if (musicOn) {
			if (music == 5)
				bgMusic = new MidiPlayer(musicPath, 1);
			else
				bgMusic = new MidiPlayer(musicPath, -1);
			// VolumeControl levels run 0 to 100, so this sets full volume; any exception here or
			// from start is swallowed.
			try {
				((VolumeControl) bgMusic.player.getControl("VolumeControl")).setLevel(100);
				bgMusic.player.start();
			} catch (Exception exception) {
				return;
			}
		} else if (bgMusic != null) {
			bgMusic.close();
			bgMusic = null;
		}
	}

	/**
	 * Called when the canvas is hidden: stops the music but remembers the track and parks the game
	 * in the pause screen (70). A second call while already paused keeps the earlier returnState.
	 */
	public final void hideNotify() {
		if (musicOn) {
			savedMusic = currentMusic;
			if (bgMusic != null) {
				bgMusic.close();
				bgMusic = null;
			}
		}
		if (gameState != 70)
			returnState = gameState;
		gameState = 70;
	}

	/**
	 * Centres the 240x320 view on the player's middle, clamped to the map. With a 640 px wide map
	 * and the player's centre at x 600, left is 480, clamped to 400, so cameraX becomes -400.
	 */
	public final void centerCamera() {
		int left = player.x + player.gear.width / 2 - 120;
		int top = player.y + player.gear.height / 2 - 160;
		if (left > tileMap.pixelWidth - 240)
			left = tileMap.pixelWidth - 240;
		if (left < 0)
			left = 0;
		if (top > tileMap.pixelHeight - 320)
			top = tileMap.pixelHeight - 320;
		if (top < 0)
			top = 0;
		cameraX = -left;
		cameraY = -top;
	}

	/**
	 * random.nextInt() % chance is 0 for one in chance of all ints, so chance 1 always turns and
	 * chance 4 turns about a quarter of the time; the new direction in 0..3 always differs from
	 * the current one.
	 */
	private static void setRandomDir(Actor sprite, int chance) {
		int dir = sprite.dir;
		if (random.nextInt() % chance == 0) {
			while (dir == sprite.dir) {
				dir = Math.abs(random.nextInt()) % 4;
			}
		}
		sprite.turn(dir);
	}

	/**
	 * Walks one step when the way is clear, otherwise turns to a new random direction.
	 */
	private void moveOrTurn(Actor sprite) {
		if (canMove(sprite)) {
			sprite.move(sprite.dir);
			return;
		}
		setRandomDir(sprite, 1);
	}

	/**
	 * Called after each player step: entry 0 takes the new position and follower j is placed at
	 * entry 4j, so followers 1 and 2 trail 4 and 8 steps behind along the same path.
	 */
	private void shiftHistory() {
		for (int i = positionHistory.length - 1; i > 0; i--) {
			positionHistory[i][0] = positionHistory[i - 1][0];
			positionHistory[i][1] = positionHistory[i - 1][1];
			positionHistory[i][2] = positionHistory[i - 1][2];
		}
		positionHistory[0][0] = player.x;
		positionHistory[0][1] = player.y;
		positionHistory[0][2] = player.dir;
		for (int j = 1; j < partyList.size(); j++) {
			Actor follower = (Actor) partyList.elementAt(j);
			follower.x = positionHistory[j << 2][0];
			follower.y = positionHistory[j << 2][1];
			follower.dir = (byte) positionHistory[j << 2][2];
			follower.animating = true;
		}
	}

	/**
	 * Moves the player one step toward newDir. A flag on the tile under the player's centre loads
	 * its script only when that tile differs from the last one and the script is idle, so standing
	 * on it does not retrigger. If the way is blocked the player may slide sideways, and every
	 * step taken recentres the camera and shifts the follower history.
	 */
	private void movePlayer(int newDir) {
		player.turn(newDir);
		int centerX = player.x + player.gear.width / 2;
		int centerY = player.y + player.gear.height / 2;
		int tile = tileIndex(centerX, centerY);
		String trigger = sceneManager.getFlagValue(centerX / tileMap.tileWidth, centerY / tileMap.tileHeight);
		if (currentTile != tile && ScriptRunner.state == 5 && trigger != null)
			sceneManager.loadScript("/" + trigger);
		currentTile = tile;
		player.requestedDir = newDir;
		moveCount = 0;
		byte stepDir = -1;
		if (canMove(player)) {
			directionChecked = false;
			stepDir = player.dir;
			moveCount++;
			player.turn(player.requestedDir);
		} else {
			if (trigger == null && !blockedByNpc && !encounterTriggered) {
				// The slide direction is computed once per held key; directionChecked is cleared
				// by a successful step or a key release.
				if (!directionChecked) {
					// blocked: look for a free lane beside the obstacle to slide into
					int slide;
					// Left or right: probe the column 16 px ahead and the player's own column 16
					// and 32 px above, and if all are clear slide up (0), else try the same below
					// (1). Up or down: probe the row 16 px ahead and the centre row 16 and 32 px
					// to the left for a slide left (2), else to the right (3).
					if (player.dir != 0 && player.dir != 1) {
						if (player.dir != 2 && player.dir != 3) {
							slide = -1;
						} else {
							boolean sideAbove = tileMap.isWalkablePixel(player.x + player.gear.width / 2 + (player.dir == 3 ? 16 : -16), player.y + player.gear.height / 2 - 32);
							boolean sideUpper = tileMap.isWalkablePixel(player.x + player.gear.width / 2 + (player.dir == 3 ? 16 : -16), player.y + player.gear.height / 2 - 16);
							boolean sideBelow = tileMap.isWalkablePixel(player.x + player.gear.width / 2 + (player.dir == 3 ? 16 : -16), player.y + player.gear.height / 2 + 32);
							boolean sideLower = tileMap.isWalkablePixel(player.x + player.gear.width / 2 + (player.dir == 3 ? 16 : -16), player.y + player.gear.height / 2 + 16);
							boolean centerAbove = tileMap.isWalkablePixel(player.x + player.gear.width / 2, player.y + player.gear.height / 2 - 32);
							boolean centerUpper = tileMap.isWalkablePixel(player.x + player.gear.width / 2, player.y + player.gear.height / 2 - 16);
							boolean centerBelow = tileMap.isWalkablePixel(player.x + player.gear.width / 2, player.y + player.gear.height / 2 + 32);
							boolean centerLower = tileMap.isWalkablePixel(player.x + player.gear.width / 2, player.y + player.gear.height / 2 + 16);
							slide = sideAbove && centerAbove && sideUpper && centerUpper ? 0
									: sideBelow && centerBelow && sideLower && centerLower ? 1 : -1;
						}
					} else {
						boolean farLeft = tileMap.isWalkablePixel(player.x + player.gear.width / 2 - 32, player.y + player.gear.height / 2 - (player.dir == 0 ? 16 : -16));
						boolean nearLeft = tileMap.isWalkablePixel(player.x + player.gear.width / 2 - 16, player.y + player.gear.height / 2 - (player.dir == 0 ? 16 : -16));
						boolean farRight = tileMap.isWalkablePixel(player.x + player.gear.width / 2 + 32, player.y + player.gear.height / 2 - (player.dir == 0 ? 16 : -16));
						boolean nearRight = tileMap.isWalkablePixel(player.x + player.gear.width / 2 + 16, player.y + player.gear.height / 2 - (player.dir == 0 ? 16 : -16));
						boolean centerFarLeft = tileMap.isWalkablePixel(player.x + player.gear.width / 2 - 32, player.y + player.gear.height / 2);
						boolean centerNearLeft = tileMap.isWalkablePixel(player.x + player.gear.width / 2 - 16, player.y + player.gear.height / 2);
						boolean centerFarRight = tileMap.isWalkablePixel(player.x + player.gear.width / 2 + 32, player.y + player.gear.height / 2);
						boolean centerNearRight = tileMap.isWalkablePixel(player.x + player.gear.width / 2 + 16, player.y + player.gear.height / 2);
						slide = farLeft && centerFarLeft && nearLeft && centerNearLeft ? 2
								: farRight && centerFarRight && nearRight && centerNearRight ? 3 : -1;
					}
					freeDirection = slide;
					directionChecked = true;
				}
			} else {
				// Standing on a trigger, or being blocked by an NPC or an encounter, disables
				// sliding.
				freeDirection = -1;
			}
			if (freeDirection == -1) {
				player.turn(player.requestedDir);
			} else {
				player.turn(freeDirection);
				if (canMove(player))
					stepDir = player.dir;
			}
		}
		// stepDir stays -1 when neither the wanted nor the slide direction is open, so nothing
		// moves.
		if (stepDir != -1) {
			player.move(stepDir);
			centerCamera();
			shiftHistory();
		}
	}

	private boolean isWalkable(int tile) {
		return tileMap.isTileWalkable(tile % tileMap.columns, tile / tileMap.columns);
	}

	/**
	 * Row-major tile index: with 16 px tiles and 40 columns, pixel (50, 35) is row 2, column 3,
	 * index 83.
	 */
	private int tileIndex(int x, int y) {
		return y / tileMap.tileHeight * tileMap.columns + x / tileMap.tileWidth;
	}

	/**
	 * Tests a 5 px step in the actor's direction, with directions 9 to 12 counting as 0 to 3. The
	 * stepped box must lie strictly inside the map, its nine probe points must be on walkable
	 * tiles unless it is the flying player, and it must not overlap another solid sprite. Sprites
	 * in states 4, 5 and 7, and state 0 sprites other than the player, are not obstacles.
	 * Collisions also record encounters and touched NPCs as side effects.
	 */
	final boolean canMove(Actor actor) {
		if (actor == player && encounterTriggered)
			return false;
		int nextX = actor.x;
		int nextY = actor.y;
		switch (actor.dir) {
		case 0:
		case 9:
			nextY -= 5;
			break;
		case 1:
		case 10:
			nextY += 5;
			break;
		case 2:
		case 11:
			nextX -= 5;
			break;
		case 3:
		case 12:
			nextX += 5;
			break;
		default:
			break;
		}
		int width = actor.gear.width;
		int height = actor.gear.height;
		if (nextX > 0 && nextY > 0 && nextX + width < tileMap.pixelWidth && nextY + height < tileMap.pixelHeight) {
			// a blocked probe point only lets the flying hero through
			if (!isWalkable(tileIndex(nextX + actor.gear.width / 2, nextY)))
				return flyMode && actor.state == 0;
			if (!isWalkable(tileIndex(nextX + actor.gear.width / 2, nextY + actor.gear.height)))
				return flyMode && actor.state == 0;
			if (!isWalkable(tileIndex(nextX, nextY + actor.gear.height / 2)))
				return flyMode && actor.state == 0;
			if (!isWalkable(tileIndex(nextX + actor.gear.width, nextY + actor.gear.height / 2)))
				return flyMode && actor.state == 0;
			if (!isWalkable(tileIndex(nextX, nextY)))
				return flyMode && actor.state == 0;
			if (!isWalkable(tileIndex(nextX + actor.gear.width, nextY)))
				return flyMode && actor.state == 0;
			if (!isWalkable(tileIndex(nextX + actor.gear.width, nextY + actor.gear.height)))
				return flyMode && actor.state == 0;
			if (!isWalkable(tileIndex(nextX, nextY + actor.gear.height)))
				return flyMode && actor.state == 0;
			if (!isWalkable(tileIndex(nextX + actor.gear.width / 2, nextY + actor.gear.height / 2)))
				return flyMode && actor.state == 0;
			if (flyMode)
				return true;
			// Reached only when not flying, so flight also passes through sprites.
			for (int i = 0; i < sprites.size(); i++) {
				Actor other = (Actor) sprites.elementAt(i);
				if (!other.equals(actor) && (other.state != 0 || other.equals(player)) && other.state != 4
						&& other.state != 5 && other.state != 7 && other.overlaps(nextX, nextY, actor.gear.width, actor.gear.height)) {
					// The player bumping a state 1 sprite starts one encounter while the script is
					// idle: the sprite is marked engaged, its index saved, and its script run or
					// the script resumed. Bumping a state 2 or 3 sprite records it for the confirm
					// key in run.
					if (actor.equals(player)) {
						if (other.state == 1 && !encounterTriggered && ScriptRunner.state == 5) {
							encounterTriggered = true;
							other.engaged = true;
							sceneIndex = other.index;
							if (other.script != null)
								sceneManager.loadScript(other.script);
							else
								ScriptRunner.state = 3;
						}
						if (other.state == 2 || other.state == 3) {
							blockedByNpc = true;
							touchedName = other.name;
						}
						return false;
					}
					// A state 1, 3 or 6 sprite running into the player does the same from the
					// other side: state 1 starts the encounter, the others set touchingEnemy for
					// the confirm key.
					if (actor.state == 1 || actor.state == 3 || actor.state == 6) {
						if (other.equals(player)) {
							if (actor.state == 1 && !encounterTriggered && ScriptRunner.state == 5) {
								encounterTriggered = true;
								actor.engaged = true;
								sceneIndex = actor.index;
								if (actor.script != null)
									sceneManager.loadScript(actor.script);
								else
									ScriptRunner.state = 3;
							} else {
								touchingEnemy = true;
								touchedName = actor.name;
							}
						}
						return false;
					}
				}
			}
			// A clear step resets the contact flag of whichever side moved.
			if (actor == player)
				blockedByNpc = false;
			else
				touchingEnemy = false;
			return true;
		}
		return false;
	}

	/**
	 * Loads a new map: the script is held in state 4, all sprites are disposed, every sprite list,
	 * the image cache, weather and camera are reset, and the player alone goes back into the party
	 * and sprite lists. An existing TileMap is reused through load, while the first map creates it
	 * with a 240x320 view; the script resumes in state 3.
	 */
	final boolean enterLevel(String levelName) {
		ScriptRunner.setState(4);
		cameraY = 0;
		cameraX = 0;
		cameraBaseY = 0;
		cameraBaseX = 0;
		for (int k = 0; k < sprites.size(); k++) {
			((Actor) sprites.elementAt(k)).dispose();
		}
		sprites.removeAllElements();
		partyList.removeAllElements();
		timedSprites.removeAllElements();
		imageCache.clear();
		effects.removeAllElements();
		cameraY = 0;
		cameraX = 0;
		weatherType = 0;
		ScriptRunner.setVariable("level", levelTable[0][8]);
		mapName = ScriptRunner.scriptName;
		partyList.addElement(player);
		sprites.addElement(player);
		if (tileMap == null)
			tileMap = new TileMap("/action" + levelName, 240, 320, true);
		else
			tileMap.load("/action" + levelName, false);
		player.initSprite();
		ScriptRunner.setState(3);
		return true;
	}

	/**
	 * Kinds 0 and 3 load /action/<lowercase name>.p, and kind 2 appends the lowercase name to
	 * /action directly. A cached entry is reused and a key stored with a null value is reloaded;
	 * new images are cached only for kind 3. Any failure, including another kind, which leaves
	 * path null for the Hashtable lookup, returns a blank 2x2 image instead of throwing.
	 */
	public static Image loadImage(String name, int kind) {
		String path = null;
		String lowerName = name.toLowerCase();
		try {
			switch (kind) {
			case 0:
			case 3:
				path = "/action/" + lowerName + ".p";
				break;
			case 2:
				path = "/action" + lowerName;
				break;
			default:
				break;
			}
			Image image;
			if (imageCache.containsKey(path)) {
				image = (Image) imageCache.get(path);
				if (image == null) {
					image = DrawUtil.loadImage(path);
					imageCache.put(path, image);
				}
			} else {
				image = DrawUtil.loadImage(path);
				if (kind == 3) {
					imageCache.put(path, image);
				}
			}
			return image;
		} catch (Exception exception1) {
			exception1.printStackTrace();
			return Image.createImage(2, 2);
		}
	}

	/**
	 * Sheets are cached as Gear under /action/<name>.a, with the name used as given. clearCache
	 * drops a cached sheet's images, so they are reloaded here on the next request with kind 3,
	 * which also caches each image.
	 */
	public static Gear loadAnim(String name, String[] names, boolean reflect) {
		String path = "/action/" + name + ".a";
		Gear anim;
		if (imageCache.containsKey(path)) {
			anim = (Gear) imageCache.get(path);
			if (anim.images == null) {
				anim.images = new Image[names.length];
				for (int i = 0; i < names.length; i++)
					anim.images[i] = loadImage(names[i], 3);
			}
		} else {
			anim = Gear.loadSheet(path, names);
			imageCache.put(path, anim);
		}
		return anim;
	}

	/**
	 * serviceRepaints waits until paint has run, so painting completes inside the loop's frame
	 * timing.
	 */
	public final void refresh() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Wraps text to width j pixels. '#' and '@' count no width; a piece ends when the width
	 * reaches j or at a newline, and if the break would fall right after a marker it moves back
	 * one place so the marker stays with its character. For "abc\ndef" with a wide limit the
	 * pieces are "abc" and "def", because the newline closes the first piece and is skipped at the
	 * start of the remainder. A leading newline is also stripped from every piece except the last.
	 */
	static String[] splitText(String s, int j) {
		int k = 0;
		int i1 = 0;
		int j1 = 0;
		Vector vector = new Vector<>(90);
		for (int k1 = 0; k1 < s.length(); k1++) {
			if (s.charAt(k1) != '#' && s.charAt(k1) != '@')
				j1 += font.charWidth(s.charAt(k1));
			if (j1 >= j || s.charAt(k1) == '\n') {
				if (s.charAt(k1) != '\n' && (s.charAt(k1 - 1) == '#' || s.charAt(k1 - 1) == '@'))
					k1--;
				String s1 = new String(s.substring(k, i1 = k1));
				vector.addElement(s1);
				k = k1;
				j1 = 0;
			}
		}
		if (i1 < s.length()) {
			if (s.charAt(i1) == '\n')
				i1++;
			String s2 = new String(s.substring(i1, s.length()));
			vector.addElement(s2);
		}
		String[] as = new String[vector.size()];
		for (int l1 = 0; l1 < vector.size(); l1++) {
			as[l1] = (String) vector.elementAt(l1);
			if (l1 != vector.size() - 1 && as[l1].charAt(0) == '\n')
				as[l1] = as[l1].substring(1, as[l1].length());
		}
		return as;
	}

	/**
	 * Closes a message box. In the fade state 12 the box and game state are kept and only
	 * waitCount resets; otherwise the box is dropped, the script resumes unless keepScene is set,
	 * and free roam returns. In cutscene mode it always moves to state 60.
	 */
	final void finishDialog() {
		if (gameState != 12)
			dialog = null;
		waitCount = 0;
		if (!keepScene && gameState != 12)
			ScriptRunner.setState(3);
		if (!cutsceneMode) {
			if (gameState != 12)
				gameState = 18;
		} else {
			gameState = 60;
		}
	}

	/**
	 * fightSpr.tbd: an int count, then per entry a skipped byte, sheet and icon names, eight level
	 * stat ints, base health and energy ints, a comma-separated list of shorts, and a skill name
	 * and description, all stored in Character's tables at the entry's index.
	 */
	private void loadFightSprites() {
		DataInputStream dataInputStream = null;
		try {
			dataInputStream = new DataInputStream(getClass().getResourceAsStream("/fightSpr.tbd"));
			int len = dataInputStream.readInt();
			Character.sheetNames = new String[len];
			Character.iconNames = new String[len];
			Character.levelStatTable = new int[len][8];
			Character.baseHealthTable = new int[len];
			Character.baseEnergyTable = new int[len];
			Character.gearSlotTable = new short[len][];
			Character.skillNames = new String[len];
			Character.skillDescriptions = new String[len];
			for (int i = 0; i < len; i++) {
				dataInputStream.readByte();
				Character.sheetNames[i] = dataInputStream.readUTF();
				Character.iconNames[i] = dataInputStream.readUTF();
				for (int j = 0; j < 8; j++) {
					Character.levelStatTable[i][j] = dataInputStream.readInt();
				}
				Character.baseHealthTable[i] = dataInputStream.readInt();
				Character.baseEnergyTable[i] = dataInputStream.readInt();
				Character.gearSlotTable[i] = DrawUtil.splitShorts(dataInputStream.readUTF(), ',');
				Character.skillNames[i] = dataInputStream.readUTF();
				Character.skillDescriptions[i] = dataInputStream.readUTF();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return;
		} finally {
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
				}
			} catch (IOException ioexception) {
				ioexception.printStackTrace();
			}
		}
	}

	/**
	 * -1 shakes until setShake(0), 0 stops, and a positive count shakes for that many frames plus
	 * one, as counted in drawWorld.
	 */
	public static void setShake(int j) {
		switch (j) {
		case -1:
			shakeActive = true;
			break;
		case 0:
			shakeActive = false;
			break;
		default:
			if (j > 0)
				shakeActive = true;
			break;
		}
		shakeMax = j;
	}

	/**
	 * The fill is proportional to value / max: 75 of 300 on a 120 px line draws 30 px. The line
	 * image holds three equal bands and row picks one, 0 for HP and 1 for MP.
	 */
	private static void drawBar(Graphics g, int value, int max, int row, int x, int y) {
		DrawUtil.drawTransformed(g, hpAngryLineBg, x, y, 0);
		int width = value * hpAngryLine.getWidth() / max;
		DrawUtil.drawRegion(g, hpAngryLine, 0, hpAngryLine.getHeight() * row / 3,
				width, hpAngryLine.getHeight() / 3, 0, x + 2, y + 2);
	}

	/**
	 * Uses the third band of hpAngryStr as the label and draws the level number with the digit
	 * font.
	 */
	public static void drawLevelLabel(Graphics g, Character hero, int x, int y) {
		DrawUtil.drawTransformed(g, hpAngryLineBg, x, y + 2, 0);
		DrawUtil.drawRegion(g, hpAngryStr, 0, (hpAngryStr.getHeight() << 1) / 3,
				hpAngryStr.getWidth(), hpAngryStr.getHeight() / 3, 0, x, y - 4);
		DrawUtil.drawDigitString(g, digitFont, "" + hero.getLevel(), x + 18, y + 2, 6, 0);
	}

	/**
	 * Uses the first band of the label strip and fill row 0, followed by hp/max in digits.
	 */
	public static void drawHpBar(Graphics g, Character hero, int x, int y) {
		drawBar(g, hero.getHp(), hero.getMaxHp(), 0, x, y);
		DrawUtil.drawRegion(g, hpAngryStr, 0, 0, hpAngryStr.getWidth(),
				hpAngryStr.getHeight() / 3, 0, x, y - 4);
		DrawUtil.drawDigitString(g, digitFont, hero.getHp() + "/" + hero.getMaxHp(),
				x + hpAngryStr.getWidth() + 4, y, 6, 0);
	}

	public static void drawMpBar(Graphics g, Character hero, int x, int y) {
		drawBar(g, hero.getMp(), hero.getMaxMp(), 1, x, y);
		DrawUtil.drawRegion(g, hpAngryStr, 0, hpAngryStr.getHeight() / 3,
				hpAngryStr.getWidth(), hpAngryStr.getHeight() / 3, 0, x, y - 4);
		DrawUtil.drawDigitString(g, digitFont, hero.getMp() + "/" + hero.getMaxMp(),
				x + hpAngryStr.getWidth() + 4, y, 6, 0);
	}

	/**
	 * Level, HP and MP rows are stacked 15 px apart from y 275 at x 145.
	 */
	public static void drawStatusBars(Graphics graphics, Character hero, int j, int k) {
		drawLevelLabel(graphics, hero, 145, 275);
		drawHpBar(graphics, hero, 145, 290);
		drawMpBar(graphics, hero, 145, 305);
	}

	/**
	 * Heroes 0, 1 and 2 map to their portrait images.
	 */
	public static void drawHeroPortrait(Graphics graphics, int hero, int x, int y) {
		Image image = null;
		switch (hero) {
		case 0:
			image = icon17;
			break;
		case 1:
			image = icon32;
			break;
		case 2:
			image = icon33;
			break;
		default:
			break;
		}
		graphics.drawImage(image, x, y, 0);
	}

	/**
	 * Writes one save record to store sot<index>. Field order: name, time, script variables
	 * (count, then name and value pairs), camera as shorts, player position and direction, party
	 * size with name and level for members 1 onward, map script name, three flight flags, per hero
	 * template stats, equipment, skill values and experience, each member's spriteId, every bag
	 * cell, gold and the current mission. loadGame reads in exactly this order and uses each
	 * spriteId as an index into heroTemplates, so both methods must change together. On success
	 * the slot labels are updated; any exception prints and returns false.
	 */
	public final boolean saveGame(int index) {
		try {
			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(arrayOutputStream);
			dataOutputStream.writeUTF(saveNameInput);
			Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			// Time label as month/day hour:minute without zero padding, in the default time zone.
			String s = month + "/" + day + " " + hour + ":" + minute;
			dataOutputStream.writeUTF(s);
			dataOutputStream.writeShort(ScriptRunner.varCount);
			for (int i = 0; i < ScriptRunner.varCount; i++) {
				dataOutputStream.writeUTF(ScriptRunner.varNames[i]);
				dataOutputStream.writeInt(ScriptRunner.varValues[i]);
			}
			dataOutputStream.writeShort(cameraX);
			dataOutputStream.writeShort(cameraY);
			dataOutputStream.writeInt(player.x);
			dataOutputStream.writeInt(player.y);
			dataOutputStream.writeByte(player.dir);
			dataOutputStream.writeByte(partyCount);
			for (int i = 1; i < partyCount; i++) {
				dataOutputStream.writeUTF(heroNames[i]);
				dataOutputStream.writeInt(partyLevels[i]);
			}
			dataOutputStream.writeUTF(mapName);
			dataOutputStream.writeBoolean(flyMode);
			dataOutputStream.writeBoolean(flyModeEnabled);
			dataOutputStream.writeBoolean(flyModeActive);
			for (int i = 0; i < 3; i++) {
				for (int j1 = 0; j1 < heroTemplates[i].stats.length; j1++) {
					for (int k1 = 0; k1 < heroTemplates[i].stats.length; k1++)
						dataOutputStream.writeInt(heroTemplates[i].stats[k1]);
				}
				for (int l1 = 0; l1 < heroTemplates[i].equipIndices.length; l1++)
					dataOutputStream.writeShort(heroTemplates[i].equipIndices[l1]);
				for (int i2 = 0; i2 < heroTemplates[i].skills.length; i2++)
					dataOutputStream.writeShort(heroTemplates[i].skills[i2][1]);
				dataOutputStream.writeInt(heroTemplates[i].experience);
			}
			for (int i = 0; i < partyCount; i++)
				dataOutputStream.writeInt(party[i].spriteId);
			for (int i = 0; i < ItemBag.bag.length; i++) {
				for (int j2 = 0; j2 < ItemBag.bag[i].length; j2++) {
					dataOutputStream.writeShort(ItemBag.bag[i][j2]);
				}
			}
			dataOutputStream.writeInt(ItemBag.getGold());
			dataOutputStream.writeInt(MissionTable.currentMission);
			RecordStore rs = RecordStore.openRecordStore("sot" + index, true);
			byte[] data = arrayOutputStream.toByteArray();
			try {
				// the old save is overwritten in place, so a failed write keeps it
				if (rs.getNumRecords() > 0)
					rs.setRecord(1, data, 0, data.length);
				else
					rs.addRecord(data, 0, data.length);
			} finally {
				rs.closeRecordStore();
			}
			slotNames[index] = saveNameInput;
			slotTimes[index] = s;
			arrayOutputStream.close();
			dataOutputStream.close();
			return true;
		} catch (Exception exception) {
			System.out.println("\u5b58\u6863\u51fa\u9519:" + index);
			exception.printStackTrace();
			return false;
		}
	}

	/**
	 * True only if store sot<slotIndex> holds at least one record; opening creates an empty store
	 * for a new slot, and any error counts as no save.
	 */
	public static boolean hasSaveData(int slotIndex) {
		try {
			RecordStore recordstore = RecordStore.openRecordStore("sot" + slotIndex, true);
			if (recordstore.getNumRecords() > 0) {
				recordstore.closeRecordStore();
				return true;
			}
			recordstore.closeRecordStore();
			return false;
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * Restores slot index into the session initScene just built, reading fields in saveGame's
	 * order. With no record the script is set to 3 and the new session stays as it is. The player
	 * and camera values are copied into the saved* fields and the map script is loaded as soon as
	 * its name is read; after the rest the script resumes and free roam starts. An exception
	 * leaves a partly restored state.
	 */
	private void loadGame(int index) {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("sot" + index, true);
			if (recordStore.getNumRecords() <= 0) {
				ScriptRunner.state = 3;
				recordStore.closeRecordStore();
				return;
			}
			ScriptRunner.state = 5;
			ScriptRunner.scriptLines.removeAllElements();
			byte[] record = recordStore.getRecord(1);
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
			DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
			slotNames[index] = datainputstream.readUTF();
			slotTimes[index] = datainputstream.readUTF();
			short varCount = datainputstream.readShort();
			for (int i = 0; i < varCount; i++) {
				ScriptRunner.varNames[i] = datainputstream.readUTF();
				ScriptRunner.varValues[i] = datainputstream.readInt();
			}
			cameraX = datainputstream.readShort();
			cameraY = datainputstream.readShort();
			player.x = datainputstream.readInt();
			player.y = datainputstream.readInt();
			player.dir = datainputstream.readByte();
			partyCount = datainputstream.readByte();
			// Entry 0 of heroNames and partyLevels stays empty; members are stored from index 1.
			heroNames = new String[partyCount];
			partyLevels = new int[partyCount];
			for (int i = 1; i < partyCount; i++) {
				heroNames[i] = datainputstream.readUTF();
				partyLevels[i] = datainputstream.readInt();
			}
			savedPlayerX = player.x;
			savedPlayerY = player.y;
			savedPlayerDir = player.dir;
			mapName = datainputstream.readUTF();
			savedCameraX = cameraX;
			savedCameraY = cameraY;
			sceneManager.loadScript(mapName);
			flyMode = datainputstream.readBoolean();
			flyModeEnabled = datainputstream.readBoolean();
			flyModeActive = datainputstream.readBoolean();
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < heroTemplates[i].stats.length; j++) {
					for (int k = 0; k < heroTemplates[i].stats.length; k++)
						heroTemplates[i].stats[k] = datainputstream.readInt();
				}
				for (int l = 0; l < heroTemplates[i].equipIndices.length; l++)
					heroTemplates[i].equipIndices[l] = datainputstream.readShort();
				for (int i1 = 0; i1 < heroTemplates[i].skills.length; i1++)
					heroTemplates[i].skills[i1][1] = datainputstream.readShort();
				heroTemplates[i].experience = datainputstream.readInt();
			}
			// Each stored int selects a hero template, so party members are the same objects as
			// the heroTemplates entries.
			for (int i = 0; i < partyCount; i++)
				party[i] = heroTemplates[datainputstream.readInt()];
			for (int i = 0; i < ItemBag.bag.length; i++) {
				for (int i1 = 0; i1 < ItemBag.bag[i].length; i1++) {
					ItemBag.bag[i][i1] = datainputstream.readShort();
				}
			}
			ItemBag.setGold(datainputstream.readInt());
			MissionTable.currentMission = datainputstream.readInt();
			datainputstream.close();
			recordStore.closeRecordStore();
			ScriptRunner.state = 3;
			gameState = 18;
			gameLoaded = true;
			return;
		} catch (Exception exception) {
			exception.printStackTrace();
			return;
		}
	}

	/**
	 * Puts a hero into the first empty party slot, choosing the template from its actor table
	 * index: 5 gives template 0, 50 template 1 and 49 template 2. A full party is left unchanged.
	 */
	public static void addHero(String heroName) {
		for (int i = 0; i < party.length; i++) {
			if (party[i] == null) {
				int heroIndex;
				switch (heroIndex = Actor.indexOfActor(heroName)) {
				case 5:
					heroIndex = 0;
					break;
				case 49:
					heroIndex = 2;
					break;
				case 50:
					heroIndex = 1;
					break;
				default:
					System.out.println("\u52a0\u8f7d \u4e3b\u89d2 \u9519\u8bef");
					break;
				}
				party[i] = heroTemplates[heroIndex];
				return;
			}
		}
	}

	/**
	 * Clears the first member whose spriteName matches, then packs the rest to the front in order:
	 * removing B from [A, B, C] gives [A, C, null].
	 */
	public static void removeHero(String heroName) {
		int id = Actor.indexOfActor(heroName);
		for (int k = 0; k < party.length; k++) {
			if (party[k] != null && party[k].spriteName.equals(heroName)) {
				party[k] = null;
				break;
			}
		}
		Character[] oldParty = party;
		party = null;
		party = new Character[3];
		int l = 0;
		for (int i1 = 0; i1 < party.length; i1++) {
			if (oldParty[i1] != null) {
				party[l] = oldParty[i1];
				l++;
			}
		}
	}

	/**
	 * Disposes each element and empties the vector; a null vector is ignored.
	 */
	private static void disposeAll(Vector vector) {
		if (vector != null) {
			for (int j = 0; j < vector.size(); j++) {
				((Animation) vector.elementAt(j)).dispose();
			}
			vector.removeAllElements();
		}
	}

	/**
	 * Shows saveNameInput in a top-right panel until messageDelay reaches messageDuration; the
	 * panel is the name length plus 2 tiles of 16 px, so a 4-character name gives a 96 px panel at
	 * x 144.
	 */
	private void drawTitle(Graphics graphics) {
		if (saveNameInput != null && messageDelay < messageDuration) {
			int count = saveNameInput.length() + 2;
			int left = 240 - count * 16;
			DrawUtil.drawTiledPanel(graphics, uiSheet, null, left, 0, count, 2);
			DrawUtil.drawText(graphics, saveNameInput, left + 20, 8, 0);
			messageDelay = (int) (messageDelay + frameInterval);
		}
	}

	public static void drawArrow(Graphics graphics, int x, int y) {
		downArrowAnim.draw(graphics, x, y);
	}

	/**
	 * Draws the right third of the soft key image at the bottom-left corner.
	 */
	private static void drawBottomBar(Graphics graphics) {
		if (bottomBarVisible) {
			DrawUtil.drawRegion(graphics, softKeyImage, (softKeyImage.getWidth() << 1) / 3, 0, softKeyImage.getWidth() / 3,
					softKeyImage.getHeight(), 0, 0, 320 - softKeyImage.getHeight());
		}
	}

	/**
	 * Frees the main menu art and the large UI animations; pauseBackground must be loaded when
	 * this runs, since it is disposed without a null check. loadUi brings the UI back.
	 */
	public final void releaseUi() {
		mainMenuSelectImage = null;
		if (mainMenuSelectAnim != null) {
			mainMenuSelectAnim.dispose();
			mainMenuSelectAnim = null;
		}
		mainMenuSelectAnim = null;
		logoBackground = null;
		mainMenuSelect2 = null;
		pauseBackground.dispose();
		pauseBackground = null;
		if (shopAnim != null) {
			shopAnim.dispose();
			shopAnim = null;
		}
		if (jinmaiAnim != null) {
			jinmaiAnim.dispose();
			jinmaiAnim = null;
		}
		if (renwuAnim != null) {
			renwuAnim.dispose();
			renwuAnim = null;
		}
		if (settingsAnim != null) {
			settingsAnim.dispose();
			settingsAnim = null;
		}
		System.gc();
	}

	/**
	 * Reloads the UI images and animations that are null after releaseUi or a teardown, keeping
	 * any that are still loaded.
	 */
	public static void loadUi() {
		if (backgroundTile == null) {
			backgroundTile = loadImage("ui_frame", 0);
		}
		if (panelCorner == null) {
			panelCorner = loadImage("interface_ui_36", 0);
		}
		if (uiSheet == null) {
			uiSheet = loadImage("ui", 0);
		}
		uiScratch = null;
		if (shopAnim == null) {
			shopAnim = new Animation(
					"ui_shangdian",
					"interface_ui_02,interface_ui_35,interface_ui_26,shangdian,interface_ui_08,zhuangbei_yaopin,interface_ui_27,interface_ui_37,interface_ui_16");
		}
		if (jinmaiAnim == null) {
			jinmaiAnim = new Animation("ui_jineng_renwu_jinmai",
					"interface_ui_02,interface_ui_37,interface_ui_35,interface_ui_23,interface_ui_08,lv,interface_ui_38,interface_ui_15");
		}
		if (hpAngryLine == null) {
			hpAngryLine = loadImage("hp_mp_angry_line", 0);
		}
		if (renwuAnim == null) {
			renwuAnim = new Animation("ui_renwu_xinnang",
					"interface_ui_02,interface_ui_23,interface_ui_35,interface_ui_36,interface_ui_07,interface_ui_08,zhuangbei_yaopin,interface_ui_06,interface_ui_26,interface_ui_27");
		}
		if (settingsAnim == null) {
			settingsAnim = new Animation("xitong", "xitong");
		}
		if (hpAngryStr == null) {
			hpAngryStr = loadImage("hp_mp_angry_str", 0);
		}
		if (hpAngryLineBg == null) {
			hpAngryLineBg = loadImage("hp_mp_angry_line_bg", 0);
		}
		if (digitFont == null) {
			digitFont = loadImage("ui_num", 0);
		}
		if (icon17 == null) {
			icon17 = loadImage("interface_ui_17", 0);
		}
		if (yellowArrow == null) {
			yellowArrow = loadImage("ui_yellow_arrow", 0);
		}
		if (starIcons == null) {
			starIcons = loadImage("interface_ui_16", 0);
		}
		if (lvImage == null) {
			lvImage = loadImage("lv", 0);
		}
		if (pauseBackground == null) {
			pauseBackground = new Animation("interface_ui_21", "interface_ui_21,interface_ui_23");
		}
		if (softKeyImage == null) {
			softKeyImage = loadImage("interface_ui_20", 0);
		}
		if (moneyIcon == null) {
			moneyIcon = loadImage("interface_ui_19", 0);
		}
	}

	public static void releaseSprites() {
		for (int i = 0; i < sprites.size(); i++) {
			((Actor) sprites.elementAt(i)).initSprite();
		}
		System.gc();
	}

	/**
	 * Drops the images of every sprite's sheet and all cache entries; loadAnim reloads a sheet's
	 * images the next time it is requested.
	 */
	public static void clearCache() {
		for (int i = 0; i < sprites.size(); i++) {
			Actor object = (Actor) sprites.elementAt(i);
			Gear anim = object.gear;
			anim.images = null;
		}
		imageCache.clear();
		System.gc();
	}

	/**
	 * The first two bytes give the entry count, high byte first, so 0x00 0x03 means three entries.
	 * Each closed entry becomes a Sprite whose spriteIds hold its character codes. Reading stops
	 * at the terminator met once len entries are done, or at the end of the data, and an
	 * IOException returns null.
	 */
	private static Sprite[] splitFile(String name) {
		try {
			InputStream stream = GameScreen.class.getResourceAsStream("/text/" + name);
			byte[] data;
			byte[] indexBuf = new byte[2];
			indexBuf[0] = (byte) stream.read();
			indexBuf[1] = (byte) stream.read();
			int len = (indexBuf[0] & 0xFF) << 8 | indexBuf[1] & 0xFF;
			Sprite[] textGroup = new Sprite[len];
			data = DrawUtil.readStream(stream);
			short[] dec = new short[data.length / 2];
			stream.close();
			int index = 0;
			int count = 0;
			short[] content = new short[256];
			// entries are little-endian UTF-16 chars, each entry ends with a 0 char
			for (int c = 0; c < dec.length; c++) {
				int i = c << 1;
				short ch = (short) (data[i] & 0xFF | (data[i + 1] & 0xFF) << 8);
				switch (ch) {
				case 0:
					if (index == len)
						return textGroup;
					textGroup[index] = new Sprite(count);
					System.arraycopy(content, 0, textGroup[index].spriteIds, 0, count);
					index++;
					count = 0;
					break;
				default:
					content[count] = ch;
					count++;
					break;
				}
			}
			return textGroup;
		} catch (IOException e) {
			System.out.println("readIndex err");
			e.printStackTrace();
			return null;
		}
	}
}
