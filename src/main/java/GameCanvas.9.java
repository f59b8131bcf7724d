import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Scene, camera, script and actor state all live here. Many fields are static, so they outlive a
 * single scene unless command 17 clears them.
 */
public final class GameCanvas extends Canvas implements Runnable {
	private Panel activePanel;
	private Panel menuPanel;
	private Panel dialogPanel;
	private Panel statusPanel;
	private Panel popupPanel;
	private String statusText;
	private boolean paused;
	private boolean soundEnabled;
	private int frameCount;
	private int counter;
	private Image backgroundImage;
	private Image overlayImage;
	private int menuIndex;
	private boolean inputLocked;
	private boolean dialogShown;
	private int speed = 2;
	private int quakeTimer;
	private byte frameDelay = 40;
	private static byte loadStep;
	private static int[] keyMap;
	private int menuSelection;
	public static Font font;
	private static int animFrame;
	private int cursor;
	private boolean eventActive;
	private boolean skipEnabled;
	private int shakeX;
	private int shakeY;
	private int fadeLevel;
	private int transitionState;
	private String inputText;
	private static StringBuffer textBuffer;
	public String pendingMessage;
	private int messageOffset;
	private Actor player;
	private int scrollSpeed;
	private byte targetMode;
	private Actor targetActor;
	private int targetTimer;
	private int chargeTime;
	public int score;
	public boolean scriptActive;
	private MessageBox messageBox;
	private static int[] tilesetColumns;
	private static int tileWidth;
	private static int tileHeight;
	public static int cameraX;
	public static int cameraY;
	private static int mapWidth;
	private static int mapHeight;
	private static int viewStartCol;
	private static int viewStartRow;
	private static int viewEndCol;
	private static int viewEndRow;
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	private static int bufferWidth;
	private static int bufferHeight;
	private ObjectList mapLayers;
	private byte[][] attributeMap;
	private Image[] layerImages;
	private int attrTileWidth;
	private int attrTileHeight;
	private static int scrollOffset;
	private int cameraTimer;
	private int cameraStepX;
	private int cameraStepY;
	private Actor cameraTarget;
	private boolean cameraLocked;
	private static int cameraOffsetY;
	private byte cameraDirX;
	private byte cameraDirY;
	private boolean effectActive;
	private int textScroll;
	private String textTitle;
	private ObjectList textLines;
	private boolean textVisible;
	private int textBoxWidth;
	private ObjectList actors;
	private boolean specialCostume;
	private RecordStore recordStore;
	private short eventFlags;
	private byte comboLevel;
	private byte comboStep;
	private byte areaIndex;
	private Image[] areaImages;
	private int layerCount;
	public static int gameState;
	private static int scriptIndex;
	private static ObjectList scriptCommands;
	private static ObjectList variables;
	private int waitTime;
	private boolean waiting;
	private boolean autoMode;
	private ObjectList choiceOptions;
	private String choiceVariable;
	private int choiceIndex;
	private ObjectList triggers;
	private int triggerCount;
	private Player musicPlayer;
	private VolumeControl volumeControl;
	private int hitCount;
	private static String[] imageNames;
	private Actor comboActor;
	private Actor effectActor;
	private int effectType;
	private int lockTimer;
	private int effectArgument;
	private int effectValue;

	// 执行一条脚本指令, 指令号 9 与 13 不处理
	private void executeCommand(ObjectList command) {
		// Every case ends the method. A break lands on the return after the switch, so break and
		// return do the same thing here.
		int commandId;
		if ((commandId = command.getInt(0)) != 13 && commandId != 9) {
			switch (commandId) {
			case 0: {
				String text = command.getString(1);
				// The second flag is read but not used.
				command.getBoolean(2);
				boolean flag = command.getBoolean(3);
				this.pendingMessage = null;
				this.messageBox = new MessageBox(this, text, 3, flag);
				return;
			}
			case 2:
				transitionState = 3;
				scriptActive = false;
				return;
			case 3:
				// The index is cleared before the jump, so the old position is not kept when
				// gotoLabel moves the script.
				scriptIndex = -1;
				gotoLabel(command.getString(1));
				return;
			case 4: {
				setVariable(command.getString(1), command.getString(2));
				return;
			}
			case 5: {
				String name = command.getString(1);
				String value = command.getString(2);
				setVariable(name, value);
				// If the value names an existing variable, its content is copied. Otherwise the
				// text is stored as a parsed number. The setVariable call just above is then
				// always overwritten.
				if (findVariableIndex(value) >= 0) {
					setVariable(name, getVariable(value));
					break;
				}
				setVariable(name, parseValue(value));
				return;
			}
			case 6: {
				String name = command.getString(1);
				int index;
				if ((index = findVariableIndex(name)) >= 0) {
					variables.removeAt(index);
				}
				return;
			}
			case 7:
				callScript(command.getString(1));
				return;
			case 8:
				if (testCondition(command.getString(1), command.getString(2))) {
					return;
				}
				break;
			case 10:
				showNotice(command.getString(1));
				return;
			case 11:
				// 跳到脚本末尾
				gameState = 5;
				scriptIndex = scriptCommands.size();
				return;
			case 12:
				playMusic(command.getString(1));
				return;
			case 14:
				setGameState(4);
				// State 4 is set by each command here that starts something lasting: waits,
				// choices, actor moves, camera moves, dialogs, panels and transitions.
				waitTime = command.getInt(1);
				waiting = true;
				return;
			case 15: {
				String name = command.getString(1);
				String target = command.getString(2);
				String condition = command.getString(3);
				String[] trigger;
				(trigger = new String[5])[0] = name;
				trigger[1] = target;
				trigger[2] = String.valueOf(countTokens(condition, "|"));
				trigger[3] = condition;
				trigger[4] = String.valueOf(this.triggerCount);
				this.triggerCount++;
				new StringBuffer().append("add Trigger=").append(trigger[0]).toString();
				this.triggers.add((Object) trigger);
				return;
			}
			case 16:
				startEvent(command.getString(1), command.getInt(2));
				return;
			case 17: {
				String sceneName = command.getString(1);
				String tilesetName = command.getString(2);
				// 清理上一个场景
				stopAllSounds();
				setTarget(-1);
				targetActor = null;
				targetTimer = 0;
				targetMode = 0;
				lockTimer = 0;
				setControlledActor(-2);
				effectActive = false;
				bufferImage = null;
				bufferGraphics = null;
				layerImages = null;
				attributeMap = null;
				if (mapLayers != null) {
					mapLayers.clear();
				}
				mapLayers = null;
				cameraTarget = null;
				scrollOffset = 0;
				cameraTimer = 0;
				cameraStepX = 0;
				cameraStepY = 0;
				cameraDirX = 0;
				cameraDirY = 0;
				cameraX = 0;
				cameraY = 0;
				viewEndRow = 0;
				viewEndCol = 0;
				viewStartRow = 0;
				viewStartCol = 0;
				cameraLocked = false;
				pendingMessage = null;
				messageOffset = 0;
				clearMessages();
				clearEffects();
				clearItems();
				eventFlags = 0;
				comboLevel = 0;
				comboStep = 0;
				eventActive = false;
				System.gc();
				// The player is created before loading because px and pz are later read from it.
				player = createActor(0, 1, 10, 2, "\u73a9\u5bb6");
				// 读取地图数据
				try {
					DataInputStream stream = openResource(new StringBuffer().append("/").append(sceneName).append(".dat")
							.toString());
					// Header: layer count byte, rows short, cols short, tile width and height
					// bytes. Only layerCount - 1 tile layers are kept; the attribute grid follows
					// them.
					layerCount = stream.readUnsignedByte();
					int rows = stream.readUnsignedShort();
					int cols = stream.readUnsignedShort();
					tileWidth = stream.readUnsignedByte();
					tileHeight = stream.readUnsignedByte();
					// Map size in pixels. For example, 40 columns of 16 px tiles gives a width of
					// 640.
					mapWidth = cols * tileWidth;
					mapHeight = rows * tileHeight;
					mapLayers = new ObjectList(layerCount - 1);
					for (int layer = 0; layer < layerCount - 1; layer++) {
						mapLayers.add((Object) new short[rows][cols]);
					}
					for (int row = 0; row < rows; row++) {
						for (int col = 0; col < cols; col++) {
							((short[][]) mapLayers.get(0))[row][col] = stream.readShort();
						}
					}
					for (int layer = 1; layer < layerCount - 1; layer++) {
						// Each later layer repeats a 6-byte header that is skipped, so every tile
						// layer uses the first layer's rows and cols.
						stream.readUnsignedShort();
						stream.readUnsignedShort();
						stream.readUnsignedByte();
						stream.readUnsignedByte();
						for (int row = 0; row < rows; row++) {
							for (int col = 0; col < cols; col++) {
								((short[][]) mapLayers.get(layer))[row][col] = stream.readShort();
							}
						}
					}
					int attrRows;
					if ((attrRows = stream.readUnsignedShort()) != -1) {
						int attrCols = stream.readUnsignedShort();
						attrTileWidth = stream.readUnsignedByte();
						attrTileHeight = stream.readUnsignedByte();
						attributeMap = new byte[attrRows][attrCols];
						for (int row = 0; row < attrRows; row++) {
							for (int col = 0; col < attrCols; col++) {
								attributeMap[row][col] = stream.readByte();
							}
						}
					}
					readSceneData(stream);
				} catch (Exception e) {
					// A read failure is only logged, and loading continues with whatever was
					// filled in.
					logError(e, "Lscene");
				}
				// 各区域的附加图片与 boss 头像
				if (sceneName.startsWith("dock")) {
					areaImages = new Image[10];
					for (int index = 0; index < areaImages.length; index++) {
						areaImages[index] = loadImage(new StringBuffer().append("dock_add").append(index).append(".png")
								.toString());
					}
					// Slots 41 and 35 are swapped to the boss head and face images for the area,
					// numbered by areaIndex.
					imageNames[41] = "bosshead_0.png";
					imageNames[35] = "bossface_0.png";
					areaIndex = 0;
				} else if (sceneName.startsWith("depot")) {
					areaIndex = 1;
					areaImages = new Image[2];
					for (int index = 0; index < areaImages.length; index++) {
						areaImages[index] = loadImage(new StringBuffer().append("depot_add").append(index).append(".png")
								.toString());
					}
					imageNames[41] = "bosshead_1.png";
					imageNames[35] = "bossface_1.png";
				} else if (sceneName.startsWith("ustreet")) {
					areaIndex = 2;
					areaImages = new Image[2];
					for (int index = 0; index < areaImages.length; index++) {
						areaImages[index] = loadImage(new StringBuffer().append("ustreet_add").append(index).append(".png")
								.toString());
					}
					imageNames[41] = "bosshead_2.png";
					imageNames[35] = "bossface_2.png";
				} else if (sceneName.startsWith("cstreet")) {
					areaIndex = 3;
					areaImages = new Image[4];
					for (int index = 0; index < areaImages.length; index++) {
						areaImages[index] = loadImage(new StringBuffer().append("cstreet_add").append(index).append(".png")
								.toString());
					}
					imageNames[41] = "bosshead_3.png";
					imageNames[35] = "bossface_3.png";
				} else if (sceneName.startsWith("residential")) {
					areaIndex = 4;
					// Residential and factory only size the array; their entries stay null.
					areaImages = new Image[4];
					imageNames[41] = "bosshead_4.png";
					imageNames[35] = "bossface_4.png";
				} else if (sceneName.startsWith("factory")) {
					areaIndex = 5;
					areaImages = new Image[1];
					imageNames[41] = "bosshead_5.png";
					imageNames[35] = "bossface_5.png";
				}
				layerImages = new Image[layerCount - 1];
				tilesetColumns = new int[layerCount - 1];
				if (sceneName.startsWith("teach")) {
					layerImages[0] = loadImage("teach_bg.png");
					// Shifting by 4 divides by 16, so 16 px tileset cells are assumed whatever
					// tileWidth says. A 256 px wide image gives 16 columns.
					tilesetColumns[0] = layerImages[0].getWidth() >> 4;
					// The teach scene loads only layer 0 and does not call applySceneSetting.
					// bufferWidth and bufferHeight then keep their previous values.
					areaIndex = -1;
				} else {
					for (int layer = 0; layer < layerCount - 1; layer++) {
						layerImages[layer] = loadImage(new StringBuffer().append(tilesetName).append("_").append(layer).append(".png")
								.toString());
						tilesetColumns[layer] = layerImages[layer].getWidth() >> 4;
					}
					if (!sceneName.startsWith("teach")) {
						preloadImages(new int[]{66, 67, 113, 12, 13, 115, 44, 16, 114, 68, 69, 116, 40, 64, 112, 65});
					}
					applySceneSetting(computeSceneSetting());
				}
				// The back buffer is built after the layers load, at the current buffer size.
				bufferGraphics = (bufferImage = Image.createImage(bufferWidth, bufferHeight)).getGraphics();
				// Player and camera positions are exported as script variables. mz takes cameraY.
				setVariable("px", String.valueOf(player.x));
				setVariable("pz", String.valueOf(player.z));
				setVariable("mx", String.valueOf(cameraX));
				setVariable("mz", String.valueOf(cameraY));
				// These must be set before the preload below, which includes slots 19 and 32.
				if (!specialCostume && !sceneName.startsWith("teach")) {
					imageNames[19] = "hp_head_w.png";
					imageNames[32] = "phead_w.png";
				}
				preloadImages(new int[]{27, 28, 19, 3, 20, 32, 33, 119, 117, 118});
				comboActor = spawnActor(23, 4, 7, 0, 1, "\u8fde\u51fb");
				comboActor.invincible = true;
				comboActor.uiElement = true;
				// effectActor is not cleared on scene change, so it is spawned only once and kept
				// across scenes.
				if (effectActor == null) {
					effectActor = spawnActor(47, 4, 7, 0, 1, "ggg");
				}
				hitCount = 0;
				moveCamera(0, 0, 0, 0, true);
				return;
			}
			case 18: {
				String options = command.getString(1);
				String variableName = command.getString(2);
				setGameState(4);
				// The result variable holds "0" until a choice is made.
				setVariable(variableName, "0");
				choiceVariable = variableName;
				choiceIndex = 0;
				choiceOptions = splitString(options, "|");
				return;
			}
			case 19:
				return;
			case 20:
				return;
			case 21: {
				spawnActor(command.getInt(1), command.getInt(2), command.getInt(3), parseDirection(command.getString(4)),
						command.getInt(5), command.getString(6));
				return;
			}
			case 22:
				setControlledActor(findActorIndex(command.getString(1)));
				return;
			case 23:
			case 24: {
				setGameState(4);
				Actor actor = getActor(findActorIndex(command.getString(1)));
				int[] position = toWorldPosition(command.getInt(2), command.getInt(3));
				actor.destX = position[0];
				actor.destY = position[1];
				// Both commands set a destination in converted map coordinates. 24 uses action 5
				// and 23 uses action 4.
				if (commandId == 24) {
					setActorAction(actor, null, (short) 5);
					break;
				}
				setActorAction(actor, null, (short) 4);
				return;
			}
			case 25: {
				int actorIndex = findActorIndex(command.getString(1));
				int x = command.getInt(2);
				int y = command.getInt(3);
				moveActor(getActor(actorIndex), x, y);
				return;
			}
			case 26:
				getActor(findActorIndex(command.getString(1))).setDirection(parseDirection(command.getString(2)));
				return;
			case 27: {
				int actorIndex = findActorIndex(command.getString(1));
				String levelText = command.getString(2);
				String hpText = command.getString(3);
				String mpText = command.getString(4);
				String nameText = command.getString(5);
				String current = "cur";
				String maximum = "max";
				Actor actor;
				(actor = getActor(actorIndex)).level = levelText.toLowerCase().compareTo(current) == 0 ? actor.level
						: parseValue(levelText);
				int hp;
				if (hpText.toLowerCase().compareTo(maximum) == 0) {
					hp = actor.maxHp;
				} else {
					hp = hpText.toLowerCase().compareTo(current) == 0 ? actor.hp : parseValue(hpText);
				}
				actor.hp = hp;
				int mp;
				if (mpText.toLowerCase().compareTo(maximum) == 0) {
					mp = actor.maxMp;
				} else {
					mp = mpText.toLowerCase().compareTo(current) == 0 ? actor.mp : parseValue(mpText);
				}
				actor.mp = mp;
				actor.name = nameText.toLowerCase().compareTo(current) == 0 ? actor.name : nameText;
				return;
			}
			case 28: {
				int actorIndex = findActorIndex(command.getString(1));
				// -1 表示全部角色
				if (actorIndex == -1) {
					// The loop starts at 1, so actor 0 is never changed by the all-actors form.
					for (int index = 1; index < actors.size(); index++) {
						getActor(index).visible = true;
					}
					// The all-actors form only shows the actors. It does not reset their frame or
					// action as the single-actor form does.
					break;
				}
				Actor actor;
				(actor = getActor(actorIndex)).visible = true;
				actor.frameIndex = 0;
				setActorAction(actor, null, (short) 32512);
				return;
			}
			case 29: {
				int actorIndex = findActorIndex(command.getString(1));
				if (actorIndex == -1) {
					for (int index = 1; index < actors.size(); index++) {
						getActor(index).visible = false;
					}
					break;
				}
				getActor(actorIndex).visible = false;
				return;
			}
			case 30: {
				int actorIndex = findActorIndex(command.getString(1));
				boolean flag = command.getBoolean(2);
				if (actorIndex == -1) {
					for (int index = 1; index < actors.size(); index++) {
						getActor(index).invincible = flag;
					}
					break;
				}
				getActor(actorIndex).invincible = flag;
				return;
			}
			case 31: {
				// Unlike its neighbours, this command takes a numeric actor index, not a name.
				int actorIndex = command.getInt(1);
				boolean flag = command.getBoolean(2);
				if (actorIndex == -1) {
					for (int index = 1; index < actors.size(); index++) {
						getActor(index).frozen = flag;
					}
					break;
				}
				getActor(actorIndex).frozen = flag;
				return;
			}
			case 32: {
				Actor actor = getActor(findActorIndex(command.getString(1)));
				short action = (short) command.getInt(2);
				setActorAction(actor, null, action);
				String frameText;
				if ((frameText = command.getString(3)) != "") {
					setActorFrame(actor, parseValue(frameText), actor.getDirection(), true);
				}
				return;
			}
			case 33:
				quakeTimer = 50;
				return;
			case 34:
				return;
			case 35:
				cameraLocked = true;
				setGameState(4);
				moveCamera(command.getInt(1), command.getInt(2), command.getInt(3), command.getInt(4), command.getBoolean(5));
				return;
			case 36: {
				setGameState(4);
				cameraLocked = true;
				int actorIndex = findActorIndex(command.getString(1));
				boolean follow = command.getBoolean(2);
				cameraTarget = getActor(actorIndex);
				if (follow) {
					// This centres the target in a 240 px wide view. The Y offset comes from
					// cameraOffsetY.
					cameraX = cameraTarget.x - 120;
					cameraY = cameraTarget.y - cameraOffsetY;
					cameraStepX = 4;
					cameraStepY = 4;
					// The effect flag is cleared around updateCamera so the effect does not act on
					// this snap, then restored.
					boolean wasEffectActive = effectActive;
					effectActive = false;
					updateCamera();
					effectActive = wasEffectActive;
				}
				// Only the left and top edges are clamped here.
				if (cameraX < 0) {
					cameraX = 0;
				}
				if (cameraY < 0) {
					cameraY = 0;
				}
				// Visible tile range in 16 px tiles. + binds tighter than >>, so cameraX 100 gives
				// columns 6 to (100 + 240) >> 4 = 21.
				viewStartCol = cameraX >> 4;
				viewStartRow = cameraY >> 4;
				viewEndCol = cameraX + 240 >> 4;
				viewEndRow = cameraY + 320 >> 4;
				redrawTiles(viewStartCol, viewStartRow, viewEndCol, viewEndRow);
				return;
			}
			case 37:
				setGameState(4);
				showDialog(command.getString(1), command.getInt(2));
				return;
			case 38: {
				setGameState(4);
				String title = command.getString(1);
				String text = command.getString(2);
				// Lines are wrapped 10 px narrower than the box, with '^' passed to wrapText.
				int width = textBoxWidth - 10;
				textLines = null;
				textScroll = 0;
				textVisible = false;
				textTitle = null;
				textScroll = 0;
				textVisible = true;
				textTitle = title;
				textLines = wrapText(text, font, width, '^');
				return;
			}
			case 39:
				setGameState(4);
				beginTransition(command.getInt(1));
				return;
			case 40:
				setGameState(4);
				beginTransition(command.getInt(1));
				return;
			case 41: {
				Actor actor;
				(actor = getActor(findActorIndex(command.getString(1)))).setDirection(command.getString(2).compareTo("R") == 0 ? 2 : 1);
				return;
			}
			case 42:
				return;
			case 44:
				showTip(command.getString(1));
				return;
			case 46:
				playSound(command.getString(1));
				return;
			case 47: {
				int type = command.getInt(1);
				int argument = command.getInt(2);
				int value = command.getInt(3);
				// 再次调用时关闭效果
				if (!this.effectActive) {
					// A value of -1 keeps the previous effect value and argument.
					if (value != -1) {
						effectValue = value;
						effectArgument = argument;
					}
					effectActive = true;
					effectType = type;
					// Type -1 selects effect type 6.
					if (type == -1) {
						effectType = 6;
						break;
					}
				} else {
					effectActive = false;
				}
				return;
			}
			case 48: {
				int panelId = command.getInt(1);
				String text = command.getString(2);
				// Panel 20 keeps the text as input text before opening.
				if (panelId == 20) {
					inputText = text;
					openPanel(panelId);
					setGameState(4);
					return;
				}
				if (text != "") {
					if (panelId != 35) {
						// The flag is read from slot 2, the same slot as the text.
						boolean flag = command.getBoolean(2);
						openPanelWithOption(panelId, panelId, flag);
						return;
					}
					// Panel 35 opens only when input is unlocked and an active panel exists that
					// is not busy. Only then does it enter state 4.
					if (inputLocked || activePanel == null || activePanel.isBusy()) {
						break;
					}
					setGameState(4);
				}
				openPanel(panelId);
				break;
			}
			case 49: {
				int index = 1;
				while (true) {
					if (index >= actors.size()) {
						return;
					}
					Actor actor;
					if (isEnemyType((actor = getActor(index)).type)) {
						// hp is set to -1 before removal, and only enemy types are touched,
						// starting at index 1.
						actor.hp = -1;
						removeActor(actor, null);
					}
					index++;
				}
			}
			case 50: {
				// Auto mode is on only for exactly 1.
				boolean enabled = command.getInt(1) == 1;
				autoMode = enabled;
				return;
			}
			case 51: {
				Actor actor;
				(actor = getActor(findActorIndex(command.getString(1)))).hp = actor.maxHp;
				return;
			}
			case 52:
				finishScene();
				return;
			case 53:
				skipEnabled = command.getBoolean(1);
				return;
			default:
				break;
			}
			return;
		}
	}
}
