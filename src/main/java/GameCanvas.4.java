import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Main game canvas: drawing, tutorial input and scene changes.
* Inherits Canvas and implements Runnable for the game loop thread
* 游戏主画面：负责绘制、教学输入与场景切换
*/
public final class GameCanvas extends Canvas implements Runnable {

	/** Logical screen dimensions
	 *  逻辑屏幕尺寸 */
	static final int SCR_WIDTH = 240, SCR_HEIGHT = 320;

	/**
	 * Combo/status codes
	 * 连击/状态码
	 */
	static final int STATE_WALK = 259,
			CMB_1 =  256 , CMB_2 = 257, CMB_3 = 258;

	private Effect effect;
	private Effect angerTip;
	private Effect attackTip;
	private Effect background2;
	private String channelName;
	private String footerText;
	private boolean paused3;
	private int scrollX;
	private int scrollX2;
	private int currentLevel;
	private int frameCount;
	private byte frameDelay = 40;
	private int bufferCount;
	private String[] menuItems;
	private String[] bufferB;
	private int scrollOffset;
	public static Font font;
	private int selection;
	private boolean fading;
	private int cursorX;
	private int cameraY2;
	private String scriptName;
	private static StringBuffer logBuffer;
	public String statusText;
	private Sprite player;
	private int actionPending;
	public boolean paused;
	public boolean paused2;
	private Scene scene;
	private int animFrame;
	private int frameCounter;
	private Sprite currentPage;
	private static Graphics screenGraphics;
	private boolean hasPrompt;
	private boolean firstTurn;
	private boolean flagO2;
	private byte areaType;
	private Image[] animFrames;
	public static int gameState2;
	private char[] charBuffer;
	private int score;
	public String creditLines[];
	private static String[] resourceNames;
	private Object[] resourceCache;
	private int cursorIndex;
	private int keyTipTimer;

	private void drawArrows(Graphics g) {
		int[] shiftX = { 0, 30, 0, 20, 0, 30 };
		int[] shiftY = { 0, -30, 0, -20, 0, -30 };
		// Image 117 is a strip of six equal frames stacked vertically, so each frame is one sixth
		// of its height; areaType must be 0 to 5 to index the shift arrays.
		int imgHeight = (getImage(117)
				.getHeight() / 6);
		if (hasPrompt) {
			// The clip is one frame tall, and moving the strip up by areaType frames shows only
			// that frame. With a 240-pixel strip, frames are 40 tall and areaType 2 draws at y 160
			// - 80 = 80.
			g.setClip(0, GameCanvas.SCR_HEIGHT / 2, SCR_WIDTH, imgHeight);
			g.drawImage(getImage(117), 15 + shiftX[areaType],
					(GameCanvas.SCR_HEIGHT / 2) - areaType * imgHeight, 0);
			g.drawImage(getImage(118), 25
					+ getImage(117).getWidth() + shiftY[areaType],
					(GameCanvas.SCR_HEIGHT / 2) - areaType * imgHeight, 0);
		} else {
			// Without a prompt, image 117 takes its frame from this table, which swaps frames 0-3
			// in reverse and keeps 4 and 5; image 118 still uses areaType directly.
			int[] translatedType = new int[] { 3, 2, 1, 0, 4, 5 };
			g.setClip(0, GameCanvas.SCR_HEIGHT / 2, SCR_WIDTH, imgHeight);
			g.drawImage(getImage(117), 15 + shiftX[areaType],
					(GameCanvas.SCR_HEIGHT / 2)
					- translatedType[areaType] * imgHeight, 0);
			g.drawImage(getImage(118), 25
					+ getImage(117).getWidth() + shiftY[areaType],
					(GameCanvas.SCR_HEIGHT / 2) - areaType * imgHeight, 0);
		}
	}

	/** Draws the tutorial key pad, blinking the key for the current step. */
	private void drawTutorialPad(Graphics g) {
		// A value of -1 means no tutorial step is active, and nothing is drawn.
		if (animFrame == -1) {
			return;
		}
		g.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
		// Every blink below shows the pressed look only when frameCounter is a multiple of 3, so
		// one frame in three.
		frameCounter++;
		int[] screenPosX = { 67, 67, 22, 112, 62, 177 };
		int[] screenPosY = { 47, 100, 72, 72, 70, 70 };
		int[] actionPosX = { 79, 79, 33, 123, 73, 192 };
		int[] actionPosY = { 49, 102, 74, 74, 74, 70 };
		// value is indexed by animFrame only for steps 0, 2, 4 and 5, plus entry 3 during a combo
		// in step 2.
		int[] value = { 1, 5, 3, 5, 7, 9 };
		g.drawImage(animFrames[8], screenPosX[0], screenPosY[0], 0);
		if (animFrame == 3) {
			g.drawImage((frameCounter % 3 == 0) ? animFrames[8]
					: animFrames[9], screenPosX[2], screenPosY[2], 0);
		} else {
			g.drawImage(animFrames[8], screenPosX[2], screenPosY[2], 0);
		}
		g.drawImage(animFrames[8], screenPosX[3], screenPosY[3], 0);
		if (animFrame == 1) {
			g.drawImage((frameCounter % 3 == 0) ? animFrames[6]
					: animFrames[7], 62, 70, 0);
		} else {
			g.drawImage(animFrames[6], 62,70, 0);
		}
		g.drawImage(animFrames[8], screenPosX[1], screenPosY[1], 0);
		if (animFrame == 0 || animFrame == 2 || animFrame == 4 || animFrame == 5) {
			g.drawImage(animFrames[(frameCounter % 3 == 0) ? 6 : 7], screenPosX[5], screenPosY[5], 0);
		} else {
			g.drawImage(animFrames[6], screenPosX[5], screenPosY[5], 0);
		}
		if (animFrame == 0 || (animFrame == 2 && player.state != CMB_1 && player.state != CMB_2 && player.state != CMB_3) || animFrame == 4 || animFrame == 5) {
			drawNumber(g, "" + value[animFrame], getImage(3), actionPosX[5], (frameCounter % 3 == 0) ? actionPosY[5] + 4 : actionPosY[5] + 6);
		}
		if (animFrame == 2 && (player.state == CMB_1 || player.state == CMB_2 || player.state == CMB_3)) {
			drawNumber(g, "" + value[3], getImage(3), actionPosX[5], (frameCounter % 3 == 0) ? actionPosY[5] + 4 : actionPosY[5] + 6);
		}
		g.drawImage(animFrames[4], actionPosX[0], actionPosY[0], 0);
		drawRotated180(g, animFrames[4], actionPosX[1], actionPosY[1], 0);
		if (animFrame == 3) {
			g.drawImage(animFrames[3], actionPosX[2], actionPosY[2] + ((frameCounter % 3 == 0) ? 2 : 0), 0);
		} else {
			g.drawImage(animFrames[3], actionPosX[2], actionPosY[2], 0);
		}
		drawMirrored(g, animFrames[3], actionPosX[3], actionPosY[3], 0);
		if (animFrame == 1) {
			g.drawImage(animFrames[5], actionPosX[4], actionPosY[4] + ((frameCounter % 3 == 0) ? 0 : 2), 0);
		} else {
			g.drawImage(animFrames[5], actionPosX[4], actionPosY[4], 0);
		}
		// posX and posY have eight entries, so animFrame can be up to 7 here; handleKey only
		// reaches 6.
		int[] posX = { screenPosX[5] + 7, 70, screenPosX[5] + 8, screenPosX[2] + 3, screenPosX[5] + 8, screenPosX[5] + 8, screenPosX[5] + 8, 70 };
		int[] posY = { screenPosY[5] - 23, 49, screenPosY[5] - 21, screenPosY[2] - 23, screenPosY[5] - 21, screenPosY[5] - 21, screenPosY[5] - 21, 49 };
		if (frameCounter % 3 == 0) {
			g.drawImage(animFrames[1], posX[animFrame], posY[animFrame], 0);
		} else {
			g.drawImage(animFrames[2], posX[animFrame], posY[animFrame], 0);
		}
	}

	/** Advances the tutorial steps when the expected key is pressed. */
	private void handleKey(int keyCode) {
		// Most steps advance only when player.state is 0, so a key pressed mid-action is ignored.
		// fading is set when a step's action starts and cleared once the player is back at state 0
		// with the expected nextState.
		switch (animFrame) {
		case 0:
			if (keyCode == KEY_NUM1 && player.state == 0) {
				animFrame = 1;
				player.setNextState(1);
				updateState(player, null, (short) CMB_1);
				fading = true;
			}
			break;
		case 1:
			if ((player.nextState == STATE_WALK) && (player.state == 0)) {
				fading = false;
			}
			// Both KEY_NUM5 and a raw code of 5 are accepted.
			if ((keyCode == KEY_NUM5 || keyCode == 5) && player.state == 0) {
				animFrame = 2;
				updateState(player, null, (short) 512);
				fading = true;
			}
			break;
		case 2:
			if ((player.nextState == 512) && (player.state == 0)) {
				fading = false;
			}
			if (keyCode == KEY_NUM3 && player.state == 0) {
				player.setNextState(2);
				updateState(player, null, (short) CMB_1);
			}
			if (player.state == 530) {
				animFrame = 3;
			}
			break;
		case 3:
			// This step ignores keyCode; it starts on cursorX being 3 or 52, and stepMotion runs
			// on every call.
			if ((player.state == 0 || player.state == 1) && ((cursorX == 3 || cursorX == 52)) && player.state != 2) {
				player.setNextState(1);
				updateState(player, null, (short) 17);
			}
			stepMotion(player);
			if ((player.nextState == 17) && (player.state == 0)) {
				animFrame = 4;
			}
			break;
		case 4:
			// Unlike the other steps, this one does not wait for player.state to be 0.
			if (keyCode == KEY_NUM7) {
				updateState(player, null, (short) 520);
				animFrame = 5;
			}
			break;
		case 5:
			if (keyCode == KEY_NUM9 && player.state == 0) {
				updateState(player, null, (short) 521);
				animFrame = 6;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * angerTip may be null here.
	 */
	private void stop() {
		cursorIndex = 6;
		if ((angerTip != null)) {
			angerTip.stop();
		}
	}

	public final void changeScene(int scene) {
		switch (scene) {
		case 1:
			return;
		case 2: {
			currentPage = null;
			player = null;
			clearResourceCache();
			removeSprite(-2);
			playMusic(1);
			keyTipTimer = 0;
			cursorIndex = 6;
			resetState();
			int i = 34;
			loadResource(i);
			i = 37;
			loadResource(i);
			selection = 0;
			return;
		}
		case 3:
			firstTurn = false;
			clearResourceCache();
			removeSprite(-2);
			cursorIndex = 6;
			score = 0;
			runScript(loadScript("/dock.s"));
			setGameState(3);
			// The script runs synchronously; if it never sets gameState2 to 5, this loop does not
			// end.
			while (gameState2 != 5) {
				stepScript();
			}
			break;
		case 4: {
			resetState();
			clearResourceCache();
			ObjectList levelData = getLevelData(1);
			scriptName = levelData.getString(0);
			score = levelData.getInt(1);
			hasPrompt = levelData.getBoolean(3);
			runScript(loadScript(scriptName));
			setGameState(3);
			while (gameState2 != 5) {
				stepScript();
			}
			// player is only read after the script has finished, so the script must have assigned
			// it.
			player.startParam = levelData.getInt(2);
			scriptName = null;
			return;
		}
		case 5:
			return;
		case 6: {
			clearResourceCache();
			int i = 49;
			loadResource(i);
			initMenu();
			return;
		}
		case 7: {
			// The separator is the letter 'n', not a newline, so every 'n' in the text ends a
			// line, and "n " starts the next line with a space. 235 keeps lines inside the
			// 240-pixel screen.
			ObjectList objectList = wrapText(
								   "按键说明：n"
								   + "左软键：确定/游戏中调出系统菜单n"
								   + "右软键：返回/游戏中暂停 n"
								   + "2/8/4/6：游戏中控制人物上下左右行走n"
								   + "5键：普通攻击/连击/跳跃中攻击n "
								   + "1键：左方向跳跃n "
								   + "3键：右方向跳跃n"
								   + "7键：技能横扫千军/柔云斩(需消耗生命值)n"
								   + "9键：技能亢龙有悔/火凤燎原(需消耗所有精力)"
								   , font, 235, 'n' );
			menuItems = new String[objectList.size()];
			objectList.fillArray(menuItems);
			bufferCount = 0;
			return;
		}
		case 8: {
			// This wraps on a real newline, unlike the help text.
			ObjectList objectList = wrapText( footerText, font, 235, '\n');
			bufferB = new String[objectList.size()];
			objectList.fillArray(bufferB);
			bufferCount = 0;
			return;
		}
		case 9:
			return;
		case 10:
			selection = 0;
			return;
		case 11: {
			clearResourceCache();
			createUnitWithLevel(42, 0, 0, 0,  1, "C");
			createUnitWithLevel(43, 0, 0, 0,  1, "C");
			createUnitWithLevel(44, 0, 0, 0,  1, "C");
			createUnitWithLevel(45, 0, 0, 0,  1, "C");
			createUnitWithLevel(46, 0,  0, 0,  1, "C");
			currentPage = getUnit(0);
			return;
		}
		case 13:
			bufferCount = 0;
			creditLines = ConfigLoader.splitText("20世纪初的中国，正是时代与制度大变革的时期，也是各国势力较力的舞台，作为主人的中国人，却被冠以“东亚病夫”的称号，饱受欺压毫无尊严可言。精武门弟子陈真依靠自师傅传承下来的自强不息的民族气节和精湛高深的武艺，毅然面对各国列强。后陈真因报师仇、雪国耻，赤手空拳打死日本军官藤田刚，不得不流亡海外，三年后，有人在法国见到了陈真和精武掌门之女霍东婷。" , 230, font, 'n');
			return;
		case 17: {
			clearResourceCache();
			animFrames = null;
			// animFrame stays -1, so the pad is hidden until something sets a step.
			animFrame = -1;
			String fileName[] =
				new String[] {
					"teach_bg.png",             //0
					"teach_push0.png",          //1
					"teach_push1.png",          //2
					"teach_left.png",           //3
					"teach_up.png",             //4
					"teach_ok.png",             //5
					"teach_bbutup.png",         //6
					"teach_bbutdown.png",       //7
					"teach_sbutup.png",         //8
					"teach_sbutdown.png"};      //9
			animFrames = new Image[fileName.length];
			// The loop starts at 1, so animFrames[0] (teach_bg.png) stays null; drawTutorialPad
			// never draws index 0.
			for (int i = 1; i < animFrames.length; i++) {
				animFrames[i] = loadImage(fileName[i]);
			}
			int i = 92;
			loadResource(i);
			runScript(loadScript("/teach.s"));
			setGameState(3);
			while (gameState2 != 5) {
				stepScript();
			}
			break;
		}
		case 18:
			clearResourceCache();
			stop();
			return;
		case 19: {
			clearResourceCache();
			removeSprite(-2);
			scrollOffset = 0;
			int i = 120;
			loadResource(i);
			flagO2 = true;
			endGame();
			menuItems = ConfigLoader.splitText("陈真和霍东婷虽然将皮埃尔一伙一网打尽，并将皮埃尔的罪行揭发，不过由于皮埃尔的生意牵扯的范围和人物众多，他的覆灭影响了很多人的利益，所以警察和黑道都开始追杀二人。在紧急时刻，陈真和霍东婷在藤田武和当地华人的帮助下，从一条秘密的林间小道逃往海边，重新过上了流亡的生活。n但在陈真和霍东婷的振奋下，身处法国的华人继承了他们的精武之魂，不断强大自己，并团结在一起。使中国人在全世界人的眼中摆脱了东亚病夫的帽子。",
					230, font, 'n');
			return;
		}
		case 20:
			stop();
			return;
		case 22: {
			clearResourceCache();
			removeSprite(-2);
			currentPage = null;
			selection = 0;
			bufferB = ConfigLoader.splitText("陈真：精武门掌门人最得意的弟子。因赤手空拳打死日本空手道高手藤田刚，被日军通缉辗转流亡至法国。绝技：横扫千军，亢龙有悔。",
					235, font, 'n');
			menuItems = ConfigLoader.splitText("霍东婷：陈真师傅唯一的女儿。幼年时无意中偷学了父亲的绝世武功——迷踪拳。后流亡至法国以陈真太太的名义隐居。绝技：柔云斩，火凤燎原。",
					235, font, 'n');
			// resourceNames is static, so these two replacements stay in effect for every later
			// scene.
			resourceNames[32] = "phead_m.png";
			resourceNames[19] = "hp_head_m.png";
			playMusic(2);
			int i = 42;
			loadResource(i);
			createUnitWithLevel(49, 0, 0, 0, 1, "SEL");
			currentPage = getUnit(0);
			return;
		}
		case 25:
			creditLines = ConfigLoader.splitText(channelName, 230, font, '\n');
			return;
		default:
			break;
		}
	}



}
