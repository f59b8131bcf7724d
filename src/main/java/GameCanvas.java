import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import javax.microedition.io.Connector;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.media.Control;

public final class GameCanvas extends Canvas implements Runnable {
    private Effect effect;
    private Effect battleSequence;
    private Effect angerTip;
    private Effect background2;
    private Effect attackTip;
    private Effect bonusTimer;
    String[] tipTexts = new String[]{"“投技”使用得当能使你处于非常有利的位置", "在BOSS战中，多使用灵活的跑位", "小心滚动的油桶，当然，你可以设法击碎它。", "“7”键大招需要付出HP作为代价", "“9”键大招需要耗尽所有精气。", "对付冲撞型敌人，设法从背后去攻击他", "所有敌人都可以被“投”，投掷过程中一样可以对其他敌人造成意外的伤害"};
    private String pendingText;
    private String currentMap;
    private String onlineUrl;
    private String exitPageText;
    private String aboutText; //页脚文字
    private boolean trialMode;
    private boolean exitPageEnabled;
    private int frameCount;
    private int baseValue;
    private int tipMode;
    private Image firstLogo;
    private Image secondLogo;
    private Image thirdLogo;
    private int logoCount;
    private boolean skipChargePrompts;
    private boolean pauseEnabled;
    private int version = 2;
    private Image closingImage;
    private int frameTimer;
    private byte frameDelay = 40;
    private int textScrollY;
    private String[] pageLines;
    private String[] altPageLines;
    private static byte keySequenceIndex;
    private static byte cheatState;
    private static int[] cheatKeys = new int[]{1, 1, 2, 2, 3, 3, 4, 4, KEY_NUM9}; //秘籍按键序列
    /**
     * It is sized from cheatKeys so each recorded key lines up with the entry at the same
     * position.
     */
    private static int[] keyHistory = new int[cheatKeys.length]; //输入记录，匹配秘籍
    private int comboTimer;
    /**
     * These are the MIDP constants for system face (0), plain style (0) and small size (8).
     */
    public static Font font = Font.getFont(0, 0, 8);
    private static int lineHeight;

    static {
        byte[] keyDigits = {KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6, KEY_NUM5, KEY_NUM1, KEY_NUM3, KEY_NUM0};
        int[] colors = {4727329, 4004634, 0, 6499113};
        font.stringWidth("中");
        // This is measured once at class load from the shared font. Assigning a different font
        // later does not update lineHeight.
        lineHeight = font.getHeight();
    }

    private int currentFrame;
    private int cursorIndex;
    private int mapCount;
    boolean loading;
    private boolean redrawNeeded;
    private int targetPanelTimer;
    private int actionDuration;
    private int enemyTypeCount;
    private byte animTick;
    private int drawColumn;
    private int drawRow;
    private int returnScreen;
    private String statusText;
    private static StringBuffer logBuffer = new StringBuffer();
    private byte animFrame2;
    public String lastTriggeredScript;
    private int messageIndex;
    private Sprite featuredActor;
    private byte effectType;
    private boolean playerBlinking;
    private int invincibleTimer;
    private byte areaType;
    private Sprite targetActor;
    private int doubleTapKey;
    private int cursorY;
    private int scrollOffset;
    private byte confirmState;
    public int splashProgress;
    public boolean quickLoad;
    public boolean fading;
    public int screenAfterLoad;
    private AnimationLoader loader;
    public Image[] loadedImages;
    private int tutorialStep;
    private int mapWidth2;
    private Sprite player; //主角对象
    private int frameCounter;
    private byte phase;
    private int direction;
    private static int[] offsetTable;

    //---------地图相关------------
    private static int tileWidth = 16;
    private static int tileHeight = 16;
    public static int cameraX; //镜头坐标
    public static int cameraY;
    private static int mapPixelWidth; //地图像素宽高
    private static int mapHeight;
    private static int firstTileX;
    private static int firstTileY;
    private static int lastTileX;
    private static int lastTileY;
    private static Image bufferImage; //------缓存图像
    private static Graphics bufferGraphics;
    /**
     * These are fixed at class load: 16 × 16 = 256 wide and 21 × 16 = 336 high. Changing tileWidth
     * or tileHeight later does not resize them.
     */
    private static int bufferWidth = 16 * tileWidth; //缓存宽高
    private static int bufferHeight = 21 * tileHeight;
    private ObjectList mapLayers;
    private byte[][] mapData;
    private Image[] tileImages;
    private int mapTileWidth;
    private int mapTileHeight;
    private static int animationTick = 120;
    private int heldKey;
    private int pressedKey;
    private int cameraTargetX;
    private Sprite cameraActor;
    private boolean autoScroll;
    /**
     * This is 320 - (16 << 1) = 288, also fixed at class load.
     */
    private static int cameraOffset = 320 - (tileHeight << 1);
    private byte catchUpSpeedX;
    private byte catchUpSpeedY;
    private boolean cameraLimited;
    private int shakeAmount;
    int linesPerPage;
    String speakerName;
    ObjectList dialogLines;
    boolean dialogShowing;
    private int textColor;
    private int textWidth;
    private ObjectList spriteList;
    private int offsetY;
    private boolean manChosen;
    private boolean firstTurn;
    private byte clearedMap;
    private byte viewLock;
    private byte pendingSaveSlot;
    private RecordStore recordStore;
    private int recordId;
    private boolean storyCleared;
    private boolean introShown;
    private short saveSlot;
    private byte storeState;
    private byte backdropFrame;
    private byte battleOffsetX;
    private byte battleOffsetY;
    private byte tileSize;
    private Image[] tutorialImages;
    private int fadeLevel;
    private int fadeTarget;
    private byte fadeStep;
    private ObjectList pendingStates;
    public static int scriptState;
    private static int scriptPos;
    private static ObjectList currentScript = new ObjectList();
    private static Hashtable cache = new Hashtable(); //文本脚本缓存
    private static ObjectList scriptVariables = new ObjectList();
    private int waitCounter;
    private boolean isWaiting;
    private boolean slowMotion;
    private ObjectList activeMenu;
    private String choiceVariable;
    private int menuIndex;
    private ObjectList trapList;
    private int spawnCounter;
    /**
     * The generator is seeded from the clock, so sequences differ between runs.
     */
    private static Random random = new Random(System.currentTimeMillis());
    private static String[] soundFiles = new String[]{"m_cg.mid", "m_title.mid", "m_sel.mid", "m_dock.mid",
            "m_depot.mid", "m_ustreet.mid", "m_cstreet.mid", "m_residential.mid", "m_factory.mid", "m_fitfree.mp3",
            "bomb.mp3", "m_dead.wav", "m_man_7.wav", "m_man_9.mp3", "m_women_7.wav", "m_women_9.wav", "m_hit.wav"};
    public int soundLevelFlag; //-----------音效音量
    private Player musicPlayer;
    private VolumeControl volumeControl; //-----------音量控制器
    private int volumeLevel;
    private int currentTrack; //-------------当前音乐
    private Player bombSound;
    private Player fitFreeSound;
    private Player deadSound;
    private Player manSkill7Sound;
    private Player manSkill9Sound;
    private Player womenSkill7Sound;
    private Player womenSkill9Sound;
    private Player hitSound;
    private int[] highScores; //最高5次游戏分数
    private String[] highScoreNames; //最高5次游戏提交的名字
    private char[] charBuffer;
    private int charIndex;
    private int newRankIndex;
    private boolean newHighScore;
    private int score;
    private String errorMessage;
    private int messageTimer;
    private int messageDuration;
    private boolean messageShowing;
    private String currentMessage;
    public String[] creditLines;
    private static String[] resourceNames = new String[]{"logo.png", "sign.png", "rim.png", "num.png",
            "dia_frame.png", "women.png", "women_skill.png",
            "women.bin2", "women_skill2.png", "c_menu.png",
            "eknife_tagger.png", "eknife_tagger.ani",
            "echinese.png", "echinese.ani", "kim_skill2.png", "rat.png", "emonkey.bin2",
            "sL.png", "sL.bin2", "hp_head_m.png", "num1.png", "goods.png", "goods.ani",
            "door.png", "door.bin2", "fire.png", "fire.ani", "hp.png", "hp_headback.png",
            "hp_e.png", "hp_back.png", "rat.bin2", "phead_m.png", "ehead.png", "title.png",
            "bossface_0.png", "c_fontback.png", "c_arr.png", "ggg.png", "ggg.ani",
            "ebeerman.ani", "eJin.ani", "bg.png", "over.png", "emonkey.png", "num_combo.png",
            "combo.png", "combo.ani", "hit.png", "top.png", "kim.png", "kim_skill.png",
            "kim.bin2", "light.png", "music_1.png", "music_2.png", "slash.png", "slash.bin2",
            "boss_a3.png", "boss_a3_skill.png", "boss_a3.bin2", "boss_a3_tagger.ani",
            "oil_stand.png", "oil_stand.ani", "oil_run.png", "oil_run.ani", "erush.png",
            "erush.ani", "eknife.png", "eknife.ani", "e.png", "cg1.png", "cg2.png", "cg3.png",
            "cg1.bin2", "cg4.png", "cg5.png", "cg6.png", "cg2.bin2", "cg7.png", "cg8.png",
            "cg3.bin2", "cg9.png", "cg10.png", "cg4.bin2", "cg11.png", "cg12.png", "cg13.png",
            "cg5.bin2", "boss_iori.png", "boss_iori_skill.png", "boss_iori.bin2", "phead_w.png",
            "boss_terry.png", "boss_terry_skill.png", "boss_terry.bin2", "boss_terry_tagger.ani",
            "boss_gis.png", "boss_gis_skill.png", "boss_gis.bin2", "boss_gis_tagger.ani",
            "boss_athean.png", "boss_athean_skill.png", "boss_athean.bin2", "boss_athean_tagger.ani",
            "boss_kyo.png", "boss_kyo_skill.png", "boss_kyo.bin2", "boss_kyo_tagger.ani",
            "sel_0.png", "sel.bin2", "t.png", "oil_run_1.png", "erush.pnc", "emonkey.pnc",
            "echinese.pnc", "eknife.pnc", "m_num.png", "m_name.png", "ehead1.png", "end.png"};
    private Object[] resourceCache;
    private boolean eating;
    private Sprite comboSprite;
    private Sprite tutorialActor;
    private int activeUnitLimit;
    private int currentLevel;
    private int cutsceneX;
    private int cutsceneY;

    public GameCanvas() {
        String[] keyNames = {"\u4e0a", "\u4e0b", "\u5de6", "\u53f3", "\u653b\u51fb",
                "\u5de6\u8df3", "\u53f3\u8df3", "\u6280\u80fd", "\u9ed8\u8ba4"};
        // drawColumn is still 0 here, so drawRow starts at 0.
        this.drawRow = this.drawColumn;
        this.returnScreen = -1;
        this.lastTriggeredScript = null;
        this.messageIndex = 0;
        this.screenAfterLoad = -1;
        this.tutorialStep = -1;
        this.statusText = "";
        this.linesPerPage = 2;
        this.textColor = 16777215;
        this.textWidth = 240;
        this.spriteList = new ObjectList();
        this.offsetY = 0;
        this.manChosen = true;
        byte[] shakeOffsets = {-4, 4, -2, 2, -1, 1};
        this.viewLock = -1;
        this.pendingSaveSlot = 0;
        this.recordId = 0;
        this.saveSlot = 0;
        this.storeState = 0;
        this.pendingStates = new ObjectList();
        this.menuIndex = 0;
        this.trapList = new ObjectList();
        this.soundLevelFlag = 0;
        this.currentTrack = -1;
        this.highScores = new int[]{1000, 800, 600, 400, 200};
        // This runs parallel to highScores: entry i holds the name for score i. Both start
        // with five entries, and the scores are in descending order.
        this.highScoreNames = new String[]{"AAA", "AAA", "AAA", "AAA", "AAA"};
        // These are the three editable letters of a name, each starting at 'A'.
        this.charBuffer = new char[]{'A', 'A', 'A'};
        this.newHighScore = false;
        this.score = 0;
        this.currentMessage = null;
        // This is indexed in parallel with resourceNames, with one slot per file name.
        this.resourceCache = new Object[resourceNames.length];
        this.activeUnitLimit = 6;
        this.cutsceneX = 0;
        this.cutsceneY = 0;
        this.setFullScreenMode(true);
        this.loadLoopingMusic(0);
        // Each effect player gets its own try, so one missing or unsupported file leaves only that
        // field null while the rest still load. realize and prefetch run now so later playback
        // does not pay the startup latency.
        try {
            this.bombSound = Manager.createPlayer(GameCanvas.openResourceStream("/" + soundFiles[10]),
                    GameCanvas.getMimeType(soundFiles[10]));
            this.bombSound.realize();
            this.bombSound.prefetch();
        } catch (Exception exception) {
        }
        try {
            this.fitFreeSound = Manager.createPlayer(GameCanvas.openResourceStream("/" + soundFiles[9]),
                    GameCanvas.getMimeType(soundFiles[9]));
            this.fitFreeSound.realize();
            this.fitFreeSound.prefetch();
        } catch (Exception exception) {
        }
        try {
            this.hitSound = Manager.createPlayer(GameCanvas.openResourceStream("/" + soundFiles[16]),
                    GameCanvas.getMimeType(soundFiles[16]));
            this.hitSound.realize();
            this.hitSound.prefetch();
        } catch (Exception exception) {
        }
        try {
            this.deadSound = Manager.createPlayer(GameCanvas.openResourceStream("/" + soundFiles[11]),
                    GameCanvas.getMimeType(soundFiles[11]));
            this.deadSound.realize();
            this.deadSound.prefetch();
        } catch (Exception exception) {
        }
        try {
            this.manSkill7Sound = Manager.createPlayer(GameCanvas.openResourceStream("/" + soundFiles[12]),
                    GameCanvas.getMimeType(soundFiles[12]));
            this.manSkill7Sound.realize();
            this.manSkill7Sound.prefetch();
        } catch (Exception exception) {
        }
        try {
            this.manSkill9Sound = Manager.createPlayer(GameCanvas.openResourceStream("/" + soundFiles[13]),
                    GameCanvas.getMimeType(soundFiles[13]));
            this.manSkill9Sound.realize();
            this.manSkill9Sound.prefetch();
        } catch (Exception exception) {
        }
        try {
            this.womenSkill7Sound = Manager.createPlayer(GameCanvas.openResourceStream("/" + soundFiles[14]),
                    GameCanvas.getMimeType(soundFiles[14]));
            this.womenSkill7Sound.realize();
            this.womenSkill7Sound.prefetch();
        } catch (Exception exception) {
        }
        try {
            this.womenSkill9Sound = Manager.createPlayer(GameCanvas.openResourceStream("/" + soundFiles[15]),
                    GameCanvas.getMimeType(soundFiles[15]));
            this.womenSkill9Sound.realize();
            this.womenSkill9Sound.prefetch();
        } catch (Exception exception) {
        }
        this.addVariable("ACT_BAOQI", String.valueOf(8));
        this.addVariable("ACT_\u51b2\u649e\u666e\u653b", String.valueOf(512));
        this.addVariable("ACT_\u534e\u5de5\u53d7\u4f24", String.valueOf(769));
        this.addVariable("ACT_\u534e\u5de5\u98de\u51fa", String.valueOf(770));
        this.addVariable("\u62c9\u5965\u5927\u62db2", String.valueOf(521));
        this.addVariable("\u7279\u6b8a\u649e\u51fb", String.valueOf(533));
        this.addVariable("ACT_\u6254\u98de\u5200", String.valueOf(517));
        this.addVariable("ACT_\u8fde\u51fb", String.valueOf(513));
        this.addVariable("\u5927\u62db1", String.valueOf(520));
        this.addVariable("\u6293\u4eba", String.valueOf(1280));
        this.addVariable("\u88ab\u6293", String.valueOf(1536));
        this.addVariable("\u7529\u4eba", String.valueOf(531));
        this.addVariable("\u88ab\u7529", String.valueOf(1537));
        this.addVariable("\u8dea\u4e0b", String.valueOf(9));
        this.addVariable("\u8df3\u51fa\u5c4f\u5e55", String.valueOf(18));
        this.addVariable("\u6311\u8845", String.valueOf(19));
        this.addVariable("\u654c\u4eba\u73a9\u5bb6", String.valueOf(27));
        this.addVariable("\u51b2\u649e", String.valueOf(1));
        this.addVariable("\u98de\u5200\u5175", String.valueOf(2));
        this.addVariable("\u5564\u9152\u5175", String.valueOf(3));
        this.addVariable("\u534e\u5de5", String.valueOf(4));
        this.addVariable("\u7334\u5b50", String.valueOf(6));
        this.addVariable("\u8fde\u51fb", String.valueOf(23));
        this.addVariable("\u62c9\u5965", String.valueOf(11));
        this.addVariable("\u4f5b\u62c9\u6717\u54e5", String.valueOf(12));
        this.addVariable("\u5409\u59c6", String.valueOf(13));
        this.addVariable("\u85e4\u7530\u6b66", String.valueOf(14));
        this.addVariable("\u4f0a\u8428\u8d1d\u62c9", String.valueOf(15));
        this.addVariable("\u76ae\u57c3\u5c14", String.valueOf(16));
        this.addVariable("\u7ad9\u7acb\u6cb9\u6876", String.valueOf(24));
        this.addVariable("\u6eda\u52a8\u6cb9\u6876", String.valueOf(25));
        this.addVariable("\u8001\u9f20", String.valueOf(48));
        this.addVariable("GAME_SAVE", String.valueOf(20));
        this.addVariable("GAME_END", String.valueOf(19));
        this.addVariable("sms_start", String.valueOf(35));
        // manChosen is still true from earlier in this constructor. The value passed is therefore
        // the text "true", not a number like the others.
        this.addVariable("\u7537\u4eba", String.valueOf(manChosen));
        this.addVariable("\u81ea\u52a8\u89e6\u53d1", String.valueOf(0));
        this.addVariable("\u5750\u6807\u89e6\u53d1", String.valueOf(1));
        this.addVariable("\u884c\u5217\u89e6\u53d1", String.valueOf(2));
        this.addVariable("\u65f6\u95f4\u89e6\u53d1", String.valueOf(3));
        this.addVariable("\u7cbe\u7075\u89e6\u53d1", String.valueOf(4));
        this.addVariable("\u4eba\u6570\u89e6\u53d1", String.valueOf(5));
        this.addVariable("DEAD", String.valueOf(3840));
        this.addVariable("STAND", String.valueOf(0));
        this.addVariable("ALL_DEAD", String.valueOf(0));
        ConfigLoader configLoader = new ConfigLoader("/qy", "n73");
        this.aboutText = configLoader.getAboutText();
        this.currentMap = configLoader.getCurrentMap();
        this.pendingText = configLoader.getPendingText();
        this.trialMode = configLoader.isTrial();
        this.exitPageEnabled = configLoader.isExitPageEnabled();
        this.skipChargePrompts = configLoader.isChargeSkipped();
        this.pauseEnabled = configLoader.isPauseEnabled();
        this.logoCount = configLoader.getSplashCount();
        this.onlineUrl = configLoader.getOnlineUrl();
        this.exitPageText = configLoader.getExitPageText();
        this.tipMode = configLoader.getTipMode();
        this.frameCount = configLoader.getFrameCount();
        this.baseValue = configLoader.getBaseValue();
        // The flag is passed as 1 or 0 rather than as true/false text.
        this.addVariable("isTry", String.valueOf(this.trialMode ? 1 : 0));
        if (!this.skipChargePrompts) {
            if (configLoader.getTipMode() == 0) {
                // baseValue / frameCount is integer division narrowed to a byte. frameCount must
                // be non-zero, or this throws ArithmeticException and the canvas is never built.
                this.effect = new Effect("cz_start",
                        (byte) (this.baseValue / this.frameCount), (byte) 35,
                        ConfigLoader.wrapText(ConfigLoader.readText("yichaTip.txt"), 230, font, 'n'));
                String[] arr;
                // Overrides apply only when exactly two entries come back. They are assigned after
                // the config values were read, so they replace the configured currentMap and
                // pendingText.
                if ((arr = ConfigLoader.readOverrides()) != null && arr.length == 2) {
                    currentMap = arr[0];
                    pendingText = arr[1];
                }
            } else {
                this.effect = new Effect("cz_start",
                        (byte) (this.baseValue / this.frameCount), (byte) 35,
                        ConfigLoader.wrapText(configLoader.getText(0), 230, font, 'n'));
            }
            // 2 / frameCount truncates: frameCount 1 gives 2, 2 gives 1, and anything larger gives
            // 0.
            this.background2 = new Effect("cz_relive",
                    (byte) (2 / this.frameCount), (byte) 40,
                    ConfigLoader.wrapText(configLoader.getText(1), 230, font, 'n'));
            this.battleSequence = new Effect("cz_women",
                    (byte) (2 / this.frameCount), (byte) 37,
                    ConfigLoader.wrapText(configLoader.getText(2), 230, font, 'n'));
            this.angerTip = new Effect("cz_anger",
                    (byte) (2 / this.frameCount), (byte) 39,
                    ConfigLoader.wrapText(configLoader.getText(3), 230, font, 'n'));
            this.attackTip = new Effect("cz_attack",
                    (byte) (2 / this.frameCount), (byte) 36,
                    ConfigLoader.wrapText(configLoader.getText(4), 230, font, 'n'));
            this.bonusTimer = new Effect("cz_defend",
                    (byte) (2 / this.frameCount), (byte) 38,
                    ConfigLoader.wrapText(configLoader.getText(5), 230, font, 'n'));
            this.effect.prepare();
            this.battleSequence.prepare();
            this.attackTip.prepare();
            this.bonusTimer.prepare();
        }
        if (configLoader.getProperty(0) != null) {
            // A non-numeric property makes parseInt throw NumberFormatException out of the
            // constructor. A numeric one replaces the default version 2.
            this.version = Integer.parseInt(configLoader.getProperty(0));
            System.out.println("VERSION = " + this.version);
        }
        // logoCount picks how many splash images load, with 35 frames of delay each: 0 gives 0, 1
        // gives 35, 2 gives 70 and 3 gives 105. Any other value keeps the default delay of 40 and
        // loads no images.
        if (this.logoCount == 0) {
            this.frameDelay = 0;
            this.openScreen(12, 12, true);
        } else if (this.logoCount == 1) {
            this.frameDelay = 35;
            try {
                this.firstLogo = Image.createImage("/net.png");
            } catch (Exception exception) {
            }
        } else if (this.logoCount == 2) {
            // Both images share one try. If the second load fails, the first stays loaded and the
            // second stays null.
            try {
                this.firstLogo = Image.createImage("/net.png");
                this.secondLogo = Image.createImage("/sp.png");
            } catch (Exception exception) {
            }
            this.frameDelay = 70;
        } else if (this.logoCount == 3) {
            this.frameDelay = 105;
            // All three images share one try. A failure leaves the images before it loaded and the
            // rest null.
            try {
                this.firstLogo = Image.createImage("/net.png");
                this.secondLogo = Image.createImage("/sp.png");
                this.thirdLogo = Image.createImage("/cp.png");
            } catch (Exception exception) {
            }
        }
        this.loadData();
    }

    private void clearMenuState() {
        this.pageLines = null;
        this.altPageLines = null;
        this.textScrollY = 0;
    }

    private static boolean isCheatActive() {
        return cheatState != 0;
    }

    //记录按键，并与秘籍按键序列比对
    private void recordKey(int key) {
        // Key 0 is never recorded. Once cheatState is non-zero, every later key is ignored here
        // until something else sets cheatState back to 0.
        if (key != 0) {
            if (isCheatActive()) {
                return;
            }
            // keySequenceIndex is the write position in keyHistory and advances by one per recorded key.
            GameCanvas.keyHistory[keySequenceIndex++] = key;
            int matchCount = 0;
            // Matches are counted by position, not as a prefix, so a wrong key in one slot only
            // costs that slot. Unfilled slots hold 0, which appears nowhere in cheatKeys, so they
            // never count.
            for (byte index = 0; index < GameCanvas.keyHistory.length; ++index) {
                if (GameCanvas.keyHistory[index] != GameCanvas.cheatKeys[index]) {
                    continue;
                }
                ++matchCount;
            }
            //全部匹配
            if (matchCount > GameCanvas.keyHistory.length - 1 && cheatState != 2) {
                cheatState = 2;
                playerBlinking = true;
                this.invincibleTimer = 50;
            }
            //只差两个以内
            else if (matchCount > GameCanvas.keyHistory.length - 3 && cheatState != 1) {
                cheatState = 1;
                playerBlinking = true;
                this.invincibleTimer = 50;
            } else {
                cheatState = 0;
            }
            //已经按满了，或者按下了重置键，清空缓冲区。
            if (keySequenceIndex + 1 > GameCanvas.keyHistory.length || key == KEY_NUM0) {
                keySequenceIndex = 0;
                GameCanvas.keyHistory = new int[GameCanvas.cheatKeys.length];
            }
        }
    }

    //计算文字长度
    private static int measureText(String text) {
        return font.stringWidth(text);
    }

    //检测点(pointX,pointY)是否在矩形区域内
    private static boolean isPointInRect(int pointX, int pointY, int rectX, int rectY, int rectW, int rectH) {
        // Edges are inclusive. With rectX 10 and rectW 5, pointX 10 through 15 are inside, which
        // is six pixels. A negative width or height puts every point outside. The
        // non-short-circuit | evaluates all four comparisons.
        boolean outside = rectY + rectH < pointY | rectY > pointY | rectX + rectW < pointX | rectX > pointX;
        return !outside;
    }
    private String mainText;
    private String subText;
    private int counter;
    private int timer;
    private boolean enabled;
    private int round;
    private boolean halted;
    private int currentScreen;
    private boolean ready;
    private Sprite activeSprite;
    private byte blinkTicks;
    private int lastSpeedX;
    private int lastJumpSpeed;
    private Sprite trackedSprite;
    private boolean inputLocked;
    public String[] splashLines;

    /**
     * The band always spans the full 240-pixel screen width, starting at (x, y) and height pixels
     * tall.
     */
    private boolean isInBar(int x, int y, int width, int height) {
        return isPointInRect(0, 0, x, y, 240, height);
    }

    /**
     * The hit area is a 30x30 square in the bottom-right corner of the 240x320 screen.
     */
    private boolean isRightKeyHit() {
        return isPointInRect(0, 0, 210, 290, 30, 30);
    }

    /**
     * The hit area is the matching 30x30 square in the bottom-left corner.
     */
    private boolean isLeftKeyHit() {
        return isPointInRect(0, 0, 0, 290, 30, 30);
    }

    private void resetInput() {
        this.pressedKey = 0;
        this.doubleTapKey = 0;
        this.heldKey = 0;
    }

    private void drawTextDialog(Graphics g, int drawXor, int top, int reserved, int textFlags, String[] textLines, int totalPages, int cur) {
        int bottomBarH = lineHeight + 3;
        g.setFont(font);
        g.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
        // translucent dialog background
        Painter.fillAlphaRect(g, 1964513380, 0, top, 240, textFlags);
        // Clip text to the area above the bottom bar so scrolled lines never overlap the soft-key
        // labels.
        g.setClip(0, top, 240, textFlags - bottomBarH);
        g.setColor(16777215);
        // While a send is in progress the text is replaced by a centred status line, and every
        // third paint shows blanks instead of dots so it blinks.
        if (this.confirmState > 0) {
            g.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
            this.confirmState++;
            String dots = new StringBuffer().append("\u53d1\u9001\u4e2d").append(this.confirmState % 3 == 0 ? "   " : "...").toString();
            g.drawString(dots, 120, 160, 17);
        } else {
            for (int ti = 0; ti < textLines.length; ti++) {
                g.drawString(textLines[ti], 2, 42 + this.scrollOffset + (ti * lineHeight), 0);
            }
        }
        g.setClip(0, top + textFlags - bottomBarH, 240, bottomBarH);
        // Anchor 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM, putting the labels in the two lower
        // corners.
        g.drawString("确定", 0, top + textFlags, 36);
        g.drawString("返回", 240, top + textFlags, 40);
        // Each paint moves the text 10 pixels while a scroll direction is held.
        if (this.pressedKey == 2) {
            this.scrollOffset += 10;
        } else if (this.pressedKey == 1) {
            this.scrollOffset -= 10;
        }
        // The lower limit is -10 - lines * lineHeight, e.g. 10 lines of 16 pixels give -170. Going
        // past either limit snaps the offset back to 0.
        if (this.scrollOffset < 40 - (textLines.length * lineHeight) - 40 - 10) {
            this.scrollOffset = 0;
        }
        if (this.scrollOffset > 210) {
            this.scrollOffset = 0;
        }
        // The page indicator is hidden only when both values are 0.
        if (totalPages != 0 || cur != 0) {
            g.setColor(16777215);
            g.setClip(0, top + textFlags - bottomBarH, 240, bottomBarH);
            g.drawString(new StringBuffer().append("").append(totalPages).append("/").append(cur).toString(), 120, (top + textFlags) - lineHeight, 17);
        }
        g.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
    }

    /**
     * Returns true only if the send and the close both succeed. If opening fails, conn stays null
     * and the result is false.
     */
    private static boolean sendSms(String address, String msg) {
        MessageConnection conn = null;
        boolean sent = true;
        try {
            String target = new StringBuffer().append("sms://").append(address).toString();
            conn = (MessageConnection) Connector.open(target);
            TextMessage txtmsg = (TextMessage) conn.newMessage("text");
            txtmsg.setAddress(target);
            txtmsg.setPayloadText(msg);
            conn.send(txtmsg);
        } catch (Throwable e) {
            sent = false;
        }
        if (conn != null) {
            try {
                conn.close();
                return sent;
            } catch (Exception e2) {
                return false;
            }
        }
        return false;
    }

    private void setScreen(int index, boolean quick) {
        openScreen(index, index, quick);
    }

    private void openScreen(int index, int nextMode, boolean quick) {
        this.loader = new AnimationLoader(this, index, nextMode, quick);
        resetInput();
        this.cursorIndex = 0;
        // Only screens 35 to 42 restart scrolling at the top. Other screens keep the previous
        // offset.
        if (nextMode >= 35 && nextMode <= 42) {
            this.scrollOffset = 0;
        }
        stopShake();
    }

    public final void setMode(int mode) {
        this.currentScreen = mode;
        stopShake();
        resetInput();
    }

    /**
     * logBuffer must be created before the first call. Entries are appended as
     * "[message]^exception^".
     */
    private static void logError(Exception e, String message) {
        e.printStackTrace();
        System.out.println(new StringBuffer().append("!-------------\n").append(message).toString());
        System.out.println(message);
        System.out.println("--------------");
        logBuffer.append(new StringBuffer().append("[").append(message).append("]^").append(e.toString()).append("^").toString());
    }

    // Draws a number using an image strip holding the digits 0-9 side by side.
    private static void drawNumber(Graphics g, String digits, Image numImg, int x, int y) {
        int numH = numImg.getHeight();
        int numW = numImg.getWidth() / 10;
        for (int ti = 0; ti < digits.length(); ti++) {
            // The strip is shifted left by digit cells so that cell lies inside the clip. For
            // example, with numW 8, position 1 and digit 3, the clip starts at x+8 and the strip
            // at x-16. Only the characters 0 to 9 map to a cell.
            int digit = digits.charAt(ti) - 48;
            g.setClip(x + (ti * numW), y, numW, numH);
            g.drawImage(numImg, x + ((ti - digit) * numW), y, 0);
        }
        g.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
    }

    private void drawUnitStatus(Graphics g, Sprite sprite, int x, int y) {
        if (sprite.kind == 0) {
            g.drawImage(getImage(28), 0, 18, 0);
            g.drawImage(getImage(19), 13, 0, 0);
            // Bar width scales to 70 pixels, e.g. hp 35 of maxHp 100 gives 24. maxHp and maxPower
            // must be non-zero.
            g.setClip(18, 58, (sprite.hp * 70) / sprite.maxHp, 4);
            g.drawImage(getImage(27), 18, 58, 0);
            g.setClip(24, 67, (sprite.power * 70) / sprite.maxPower, 4);
            // a full energy bar blinks
            if (sprite.power < sprite.maxPower || ++this.blinkTicks % 3 != 0) {
                g.drawImage(getImage(27), 18, 58, 0);
            }
            g.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
            if (sprite.status >= 3) {
                // Two-digit combos push the label right by one digit width.
                int numX = sprite.status < 10 ? 2 : 2 + getImage(45).getWidth() / 10;
                // Restart the combo animation whenever it ends, so it loops while the combo lasts.
                if (this.comboSprite.animDone) {
                    this.comboSprite.hidden = false;
                    setAnimation(this.comboSprite, 0, this.comboSprite.getDirection(), true);
                }
                drawNumber(g, new StringBuffer().append("").append(sprite.status).toString(), getImage(45), 2, 90);
                g.drawImage(getImage(48), numX + 35, 90, 0);
                return;
            }
        } else if (isValidKind(sprite.kind)) {
            g.drawImage(getImage(30), x, y, 0);
            g.setClip(x + 8, y + 3, (sprite.hp * 62) / sprite.maxHp, 3);
            g.drawImage(getImage(29), x + 8, y + 3, 0);
        }
    }

    private void handleDirectionKey(int key, int max, int ignored) {
        // Mode 2 moves the selection with left/right and ignores up/down. Other modes do the
        // reverse.
        if (isUpKey(key)) {
            if (this.currentScreen == 2) {
                return;
            }
            this.cursorIndex = wrapIndex(this.cursorIndex, max, -1);
        } else if (isDownKey(key)) {
            if (this.currentScreen == 2) {
                return;
            }
            this.cursorIndex = wrapIndex(this.cursorIndex, max, 1);
        } else if (isLeftKey(key)) {
            if (this.currentScreen == 2) {
                this.cursorIndex = wrapIndex(this.cursorIndex, max, -1);
            }
        } else if (isRightKey(key) && this.currentScreen == 2) {
            this.cursorIndex = wrapIndex(this.cursorIndex, max, 1);
        }
    }

    private static void setMotion(Sprite sprite, int velX, int velY, int jumpSpeed, int gravity) {
        sprite.velX = velX;
        sprite.velY = velY;
        sprite.jumpSpeed = jumpSpeed;
        sprite.gravity = gravity;
    }

    private void stepMotion(Sprite sprite) {
        // Gravity is applied before moving, so the first step already includes one gravity
        // increment.
        sprite.jumpSpeed += sprite.gravity;
        sprite.posX += sprite.velX;
        sprite.posY += sprite.jumpSpeed + sprite.velY;
        // The ground follows vertical drift, and posY never ends below it.
        sprite.groundY += sprite.velY;
        if (sprite.posY > sprite.groundY) {
            sprite.posY = sprite.groundY;
        }
        if (this.trackedSprite != null && sprite == this.trackedSprite) {
            this.lastSpeedX = (byte) Math.abs(sprite.velX);
            this.lastJumpSpeed = (byte) Math.abs(sprite.jumpSpeed);
        }
    }

    private void startFlashEffect(Sprite sprite, int i) {
        sprite.flashEffect.hidden = false;
        sprite.storedValue = sprite.pendingValue;
        sprite.pendingValue = 0;
        sprite.flashEffect.posY = 0;
        sprite.flashEffect.posX = 0;
        setAnimation(sprite.flashEffect, 0, sprite.getDirection(), true);
    }

    private void drawSplash(Graphics g) {
        if (this.loading) {
            // The check runs before the increment, so progress settles at 121.
            if (this.splashProgress > 120) {
                this.splashProgress = 120;
            }
            this.splashProgress++;
        }
        if (this.quickLoad) {
            return;
        }
        fillScreen(g, 0);
        g.drawImage(this.loadedImages[0], 120, 160, 3);
        // reveal the second image from the top as loading progresses
        g.setClip(0, (320 - this.loadedImages[0].getHeight()) / 2, 240, (this.loadedImages[0].getHeight() * this.splashProgress) / 120);
        g.drawImage(this.loadedImages[1], 120, 160, 3);
        g.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
        g.setColor(-1);
        g.setFont(font);
        for (int ti = 0; ti < this.splashLines.length; ti++) {
            // The lines start three line heights above the bottom edge.
            g.drawString(this.splashLines[ti], 120, 320 - (lineHeight * 3) + (lineHeight * ti) + 7, 17);
        }
    }
   private int resumeScreen;
   private int totalFrames;
   private int saveTimer;
   private boolean musicLoaded;

   public final void paint(Graphics graphics) {
      // While loading, animTick and updateDoubleTap are not advanced, so the animations driven by them
      // freeze.
      if (!this.loading) {
         ++this.animTick;
         this.updateDoubleTap();
      }

      this.applyShake(graphics);
      switch(this.currentScreen) {
      case 0:
         if (this.logoCount == 1) {
            // Each logo gets an equal share of frameDelay. With the default 40, one logo is drawn
            // for frames 0-19 and nothing is drawn for 20-39. Two logos split at 20. Three logos
            // split at 13 and 26, because 40 / 3 = 13 and 13 << 1 = 26.
            if (this.frameTimer < this.frameDelay / 2) {
               if (this.tipMode == 0) {
                  this.fillScreen(graphics, 10079232);
               } else {
                  this.fillScreen(graphics, 16777215);
               }

               // Anchor 17 is HCENTER|TOP, so x 120 centres the image on the 240-wide screen, and
               // (320 - height) / 2 centres it vertically.
               graphics.drawImage(this.firstLogo, 120, (320 - this.firstLogo.getHeight()) / 2, 17);
            }
         } else if (this.logoCount == 2) {
            if (this.frameTimer < this.frameDelay / 2) {
               if (this.tipMode == 2) {
                  this.fillScreen(graphics, 16748544);
               } else {
                  this.fillScreen(graphics, 16777215);
               }

               graphics.drawImage(this.firstLogo, 120, (320 - this.firstLogo.getHeight()) / 2, 17);
            } else {
               this.fillScreen(graphics, 0);
               graphics.drawImage(this.secondLogo, 120, (320 - this.secondLogo.getHeight()) / 2, 17);
            }
         } else if (this.logoCount == 3) {
            if (this.frameTimer < this.frameDelay / 3) {
               this.fillScreen(graphics, 16777215);
               graphics.drawImage(this.firstLogo, 120, (320 - this.firstLogo.getHeight()) / 2, 17);
            } else if (this.frameTimer < (this.frameDelay / 3 << 1)) {
               this.fillScreen(graphics, 16777215);
               graphics.drawImage(this.secondLogo, 120, (320 - this.secondLogo.getHeight()) / 2, 17);
            } else {
               this.fillScreen(graphics, 0);
               graphics.drawImage(this.thirdLogo, 120, (320 - this.thirdLogo.getHeight()) / 2, 17);
            }
         }

         ++this.frameTimer;
         // After frameDelay frames the logos end, screen 1 is entered and the logo images are
         // released. The counter is reset first because frameTimer is reused as the arrow
         // countdown during play.
         if (this.frameTimer >= this.frameDelay) {
            this.frameTimer = 0;
            this.setScreen(1, true);
            this.firstLogo = null;
            this.secondLogo = null;
            this.thirdLogo = null;
         }
         break;
      case 1:
         this.fillScreen(graphics, 0);
         graphics.setFont(font);
         graphics.drawImage(this.getImage(42), 0, 0, 0);
         graphics.setColor(16777215);
         graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
         this.drawHudImage(graphics, 4, this.getImage(1), 320);
         graphics.setColor(-1);
         graphics.drawString("请按左右键调节音量大小", 120, 158, 17);
         graphics.drawImage(this.getImage(54), 88, 118, 0);
         // The clip width shows the volume as a bar of 6 pixels per 10 steps. For example, volume
         // 50 shows 30 pixels and 100 shows 60.
         graphics.setClip(91, 118, this.volumeLevel / 10 * 6, 27);
         graphics.drawImage(this.getImage(55), 91, 118, 0);
         this.soundLevelFlag = 1;
         if (isFireKey(this.pressedKey) || isRightKeyHit()) {
            this.playMusic(0);
            // On the first confirm the intro sequence (screen 11) is played and progress is saved
            // with introShown set. On every later confirm, screen 12 asks first whether to play
            // it.
            if (this.introShown) {
               this.setScreen(12, true);
            } else {
               this.setScreen(11, false);
               this.introShown = true;
               this.saveData();
            }
         } else if (!isRightSoftKey(this.pressedKey) && !isLeftKeyHit()) {
            if (isLeftKey(this.pressedKey)) {
               if (this.volumeLevel > 0) {
                  if (this.volumeLevel > 0) {
                     this.volumeLevel -= 10;
                  }

                  this.playMusic(0);
                  this.volumeControl.setLevel(this.volumeLevel);
               }
            } else if (isRightKey(this.pressedKey)) {
               // Volume moves in steps of 10 and stays within 0-100 as long as it starts at a
               // multiple of 10. At 90 the check passes and the level becomes 100, and no further
               // step is taken.
               if (this.volumeLevel < 99) {
                  this.volumeLevel += 10;
               }

               this.playMusic(0);
               this.volumeControl.setLevel(this.volumeLevel);
            }
         } else {
            this.setScreen(2, false);
         }
         break;
      case 2:
         this.fillScreen(graphics, 0);
         this.drawMainMenu(graphics);
         break;
      case 3:
      case 17:
      case 35:
      case 40:
         {
            this.runScript();
            this.checkTriggers();
            this.storePlayerPosition();
            this.tickWait();
            this.updateUnit(this.player);
            // Counts updated units of the limited kinds against activeUnitLimit, which is set to 6
            // before screen 17 is entered. Limited units past the cap are neither updated nor
            // drawn this frame, so they stay frozen. Index 0 of spriteList is skipped because the
            // player is updated and added to drawList on its own.
            int limitedCount = 0;
            ObjectList drawList;
            (drawList = new ObjectList()).add(this.player);

            // only a limited number of units of the restricted kinds are updated and drawn
            for(int index = 1; index < this.spriteList.size(); ++index) {
               Sprite unit;
               if (this.isValidKind((unit = this.getUnit(index)).kind)) {
                  if (limitedCount < this.activeUnitLimit) {
                     this.updateUnit(unit);
                     drawList.add(unit);
                     ++limitedCount;
                  }
               } else {
                  this.updateUnit(unit);
                  drawList.add(unit);
               }
            }

            this.eating = false;
            this.updateCameraVars();
            this.drawMap(graphics);
            this.drawSceneAnimations(graphics);
            int count;
            int[] keys = new int[count = drawList.size()];
            int[] order = new int[count];

            // depth-sort the units by their ground line
            for(int index = 0; index < count; ++index) {
               Sprite unit = (Sprite)drawList.get(index);
               // Shifting by layer scales the sort key, so a raised layer moves a unit far along
               // the order. For example, groundY 100 with layer 1 gives key 200, while the same
               // groundY with layer 0 gives 100.
               keys[index] = unit.groundY << unit.layer;
               order[index] = index;
            }

            // The player's key, which is always at index 0 of drawList, is raised by one so it
            // never ties with a unit standing on the same ground line. The order sortPairs gives
            // the player in that case therefore stays fixed.
            ++keys[0];
            sortPairs(keys, order);

            for(int index = 0; index < count; ++index) {
               Sprite unit;
               if (!(unit = (Sprite)drawList.get(order[index])).hidden) {
                  if (unit.flashEffect != null) {
                     if (!unit.flashEffect.hidden) {
                        // The flash effect fills the whole screen with one colour for timer 0-2,
                        // another for 3-4 and a third for 5-6. From 7 on it fills black and draws
                        // the effect at a fixed position rather than at the unit.
                        ++unit.flashEffect.timer;
                        if (unit.flashEffect.timer < 3) {
                           graphics.setColor(16308424);
                           graphics.fillRect(0, 0, SCR_WIDTH, SCR_HEIGHT);
                        } else if (unit.flashEffect.timer < 5) {
                           graphics.setColor(15755360);
                           graphics.fillRect(0, 0, SCR_WIDTH, SCR_HEIGHT);
                        } else if (unit.flashEffect.timer < 7) {
                           graphics.setColor(14163992);
                           graphics.fillRect(0, 0, SCR_WIDTH, SCR_HEIGHT);
                        } else {
                           graphics.setColor(0);
                           graphics.fillRect(0, 0, SCR_WIDTH, SCR_HEIGHT);
                           this.drawActor(graphics, unit.flashEffect, 50, 150, false, (unit.getDirection() & 1) != 0, false);
                        }
                     }

                     // When the flash animation ends it is retired once, the unit's layer goes
                     // back to baseLayer (so its depth order returns to normal) and the effect's
                     // ticks is reset for reuse.
                     if (unit.flashEffect.animDone && !unit.flashEffect.hidden) {
                        unit.flashEffect.hidden = true;
                        unit.layer = unit.baseLayer;
                        unit.flashEffect.ticks = 0;
                     }
                  }

                  if (unit.projectile != null && !unit.projectile.hidden) {
                     // The projectile is drawn at its current position before it moves, so the
                     // moved position shows on the next frame.
                     this.drawActor(graphics, unit.projectile, unit.projectile.posX - cameraX, unit.projectile.posY + (unit.height >> 1) - cameraY, false, (unit.getDirection() & 1) != 0, false);
                     unit.projectile.posX += unit.projectile.velX;
                     unit.projectile.groundY += unit.projectile.velY;
                     // groundY moves by velY; posY is clamped so the projectile never sits below
                     // its ground line.
                     if (unit.projectile.posY > unit.projectile.groundY) {
                        unit.projectile.posY = unit.projectile.groundY;
                     }

                     // The projectile is retired once it is more than two tiles past either map
                     // edge, or when action 1 has finished playing.
                     if (unit.projectile.posX < -2 * tileWidth || unit.projectile.posX > mapPixelWidth + 2 * tileWidth || unit.projectile.getAction() == 1 && unit.projectile.animDone) {
                        unit.projectile.hidden = true;
                     }
                  }

                  switch(unit.kind) {
                  case 0:
                  case 27:
                     graphics.setColor(3026478);
                     graphics.fillRoundRect(unit.posX - (unit.width >> 1) - cameraX, unit.groundY - (unit.height >> 1) - cameraY, unit.width, unit.height, 8, 8);
                     // While playerBlinking, every third frame (counted down on invincibleTimer) skips drawing the
                     // unit, which makes it blink. The blink stops only when isCheatActive()
                     // returns false and the counter has reached 0.
                     if (this.playerBlinking && this.invincibleTimer-- % 3 == 0) {
                        if (!isCheatActive() && this.invincibleTimer <= 0) {
                           this.playerBlinking = !this.playerBlinking;
                           this.invincibleTimer = 0;
                        }
                     } else {
                        this.drawActor(graphics, unit, unit.posX - cameraX, unit.posY + (unit.height >> 1) - cameraY, false, (unit.getDirection() & 1) != 0, false);
                     }

                     if (unit.overlay != null) {
                        this.drawActor(graphics, unit.overlay, unit.posX - cameraX, unit.overlay.posY + 15 - cameraY, false, (unit.getDirection() & 1) != 0, false);
                        if (unit.overlay.animDone && !unit.overlay.hidden) {
                           unit.overlay.hidden = true;
                        }
                     }
                     break;
                  case 23:
                     this.drawActor(graphics, unit, 25, 115, false, (unit.getDirection() & 1) != 0, false);
                     break;
                  case 24:
                     this.drawActor(graphics, unit, unit.posX - cameraX, unit.posY + (unit.height >> 1) - cameraY, false, (unit.getDirection() & 1) != 0, false);
                     if (unit.overlay != null) {
                        this.drawActor(graphics, unit.overlay, unit.posX - cameraX, unit.overlay.posY + 25 - cameraY, false, (unit.getDirection() & 1) != 0, false);
                        if (unit.overlay.animDone && !unit.overlay.hidden) {
                           unit.overlay.hidden = true;
                        }
                     }
                     break;
                  case 30:
                  case 31:
                  case 32:
                     this.drawActor(graphics, unit, unit.posX - cameraX, unit.posY + (unit.height >> 1) - cameraY, false, (unit.getDirection() & 1) != 0, false);
                     break;
                  case 47:
                     break;
                  default:
                     if (unit != null) {
                        graphics.setColor(3026478);
                        graphics.fillRoundRect(unit.posX - (unit.width >> 1) - cameraX, unit.groundY - (unit.height >> 1) - cameraY, unit.width, unit.height, 8, 8);
                        this.drawActor(graphics, unit, unit.posX - cameraX, unit.posY + (unit.height >> 1) - cameraY, false, (unit.getDirection() & 1) != 0, false);
                        if (unit.overlay != null) {
                           this.drawActor(graphics, unit.overlay, unit.posX - cameraX + ((unit.getDirection() & 1) != 0 ? -10 : 10), unit.overlay.posY + 15 - cameraY, false, (unit.getDirection() & 1) != 0, false);
                           if (unit.overlay.animDone && !unit.overlay.hidden) {
                              unit.overlay.hidden = true;
                           }
                        }
                     }
                     break;
                  }
               }
            }

            this.drawSceneProps(graphics);
            if (this.currentScreen == 3) {
               this.drawUnitStatus(graphics, this.player, 40, 40);
               this.drawNumber(graphics, new StringBuffer().append("").append(this.score).toString(), this.getImage(3), 10, 80);
               if (this.currentLevel == 0) {
                  this.drawActor(graphics, this.tutorialActor, 190, 260, false, false, false);
               }
            }

            if (this.targetActor != null) {
               // Image 33 is cut into five equal frames side by side. Levels of 10 and above use
               // the single image 41 instead, and that image's height then places the status line.
               int frameWidth = this.getImageWidth(33) / 5;
               int frameHeight = this.getImageHeight(33);
               // When highByte of the state returns 15, the target panel is skipped on every
               // third frame. Otherwise it is drawn every frame.
               if (highByte(this.targetActor.state) != 15 || this.targetPanelTimer % 3 != 0) {
                  if (this.targetActor.level < 10) {
                     this.drawTiledFrame(this.targetActor.level, this.getImage(this.targetActor.hp >= 0 ? 33 : 119), 164, 5, 0, graphics, frameWidth, frameHeight);
                  } else {
                     frameHeight = this.getImageHeight(41);
                     graphics.drawImage(this.getImage(41), 164, 5, 0);
                  }

                  this.drawUnitStatus(graphics, this.targetActor, 152, frameHeight + 5);
               }

               // The target panel stays for 31 frames after targetPanelTimer starts from 0, then the
               // target is cleared.
               if (this.targetPanelTimer++ > 30) {
                  this.targetActor = null;
                  this.targetPanelTimer = 0;
               }
            }

            this.drawMessage(graphics);
            this.drawFade(graphics);
            this.drawInfoPanel(graphics, 0, 273);
            this.paintMenu(graphics);
            if (this.currentScreen == 3) {
               if (this.frameTimer > 0) {
                  --this.frameTimer;
                  this.drawAreaTitle(graphics);
               }

               if (this.messageShowing) {
                  if (this.errorMessage != null) {
                     graphics.drawImage(this.getImage(111), 0, 296, 0);
                     graphics.setColor(-1);
                     graphics.setFont(font);
                     graphics.drawString(this.errorMessage, 120, 297, 17);
                  }

                  if (this.messageTimer++ > this.messageDuration) {
                     this.errorMessage = null;
                     this.messageTimer = 0;
                     this.messageShowing = false;
                  }
               }
            } else if (this.currentScreen == 17) {
               this.drawTutorialPad(graphics);
               this.handleKey(this.pressedKey);
            } else if (this.currentScreen == 40) {
               this.drawTextDialog(graphics, 0, 40, 240, 240, this.background2.lines, this.background2.startIndex, this.background2.endIndex);
               if (this.pressedKey == 6) {
                  if (this.confirmState == 0) {
                     this.confirmState = 1;
                  }
               } else if (this.pressedKey == 7) {
                  this.confirmState = 0;
                  this.setScreen(18, false);
               }
            } else if (this.currentScreen == 35) {
               this.drawTextDialog(graphics, 0, 40, 240, 240, this.effect.lines, this.effect.startIndex, this.effect.endIndex);
               if (this.pressedKey == 6) {
                  if (this.confirmState == 0) {
                     this.confirmState = 1;
                  }
               } else if (this.pressedKey == 7) {
                  this.confirmState = 0;
                  this.setScreen(2, false);
               }
            }
            break;
         }
      case 5:
         this.recordKey(this.pressedKey);
         this.fillScreen(graphics, 0);
         graphics.setFont(font);
         graphics.drawImage(this.getImage(42), 0, 0, 0);
         graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
         this.drawHudImage(graphics, 3, this.getImage(1), 320);
         graphics.setColor(-1);
         graphics.drawString("请按左右键调节音量大小", 120, 158, 17);
         graphics.drawImage(this.getImage(54), 88, 118, 0);
         graphics.setClip(91, 118, this.volumeLevel / 10 * 6, 27);
         graphics.drawImage(this.getImage(55), 91, 118, 0);
         if (!isFireKey(this.pressedKey) && this.pressedKey != 6 && !isRightKeyHit()) {
            if (this.pressedKey != 7 && !isLeftKeyHit()) {
               if (isLeftKey(this.pressedKey)) {
                  if (this.volumeLevel > 0) {
                     if (this.volumeLevel > 0) {
                        this.volumeLevel -= 10;
                     }

                     // A returnScreen of 2 means the settings were opened from the main menu, so the
                     // menu track plays. Otherwise the current level's track plays, so the preview
                     // matches where the player returns.
                     if (this.returnScreen == 2) {
                        this.playMusic(1);
                     } else {
                        this.playMusic(this.getMusicTrack());
                     }

                     this.volumeControl.setLevel(this.volumeLevel);
                  } else if (this.soundLevelFlag == 1) {
                     this.soundLevelFlag = 0;
                  }
               } else if (isRightKey(this.pressedKey)) {
                  if (this.soundLevelFlag == 0) {
                     this.soundLevelFlag = 1;
                  }

                  if (this.volumeLevel < 99) {
                     this.volumeLevel += 10;
                  }

                  if (this.returnScreen == 2) {
                     this.playMusic(1);
                  } else {
                     this.playMusic(this.getMusicTrack());
                  }

                  this.volumeControl.setLevel(this.volumeLevel);
               }
            } else {
               // cursorIndex is cleared before returning so the screen named by returnScreen opens with
               // its first row selected.
               this.cursorIndex = 0;
               this.setMode(this.returnScreen);
            }
         } else {
            this.cursorIndex = 0;
            this.setMode(this.returnScreen);
         }
         break;
      case 6:
         graphics.setFont(font);
         this.fillScreen(graphics, 1464650);
         graphics.drawImage(this.getImage(42), 0, 0, 0);
         this.drawRankings(graphics, this.getImage(49), this.getImage(70), this.getImage(3), 16711680);
         this.handleInput(this.pressedKey);
         this.drawHudImage(graphics, 2, this.getImage(1), 320);
         break;
      case 7:
      case 8:
         {
            graphics.setFont(font);
            String[] lines = this.pageLines;
            if (this.currentScreen == 8) {
               lines = this.altPageLines;
            }

            graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
            // totalHeight counts one extra line beyond the text. The bar only appears when the
            // text itself is taller than 319 pixels.
            int totalHeight = (lines.length + 1) * lineHeight;
            // Bar length is inversely proportional to the text height. For example, a 20-pixel
            // line height with 31 lines gives totalHeight 640 and a bar of 159 pixels.
            int barHeight = 102080 / totalHeight;
            int step = lineHeight;
            this.fillScreen(graphics, 0);
            graphics.drawImage(this.getImage(42), 0, 0, 0);
            graphics.setColor(16777215);

            for(int line = 0; line < lines.length; ++line) {
               graphics.drawString(lines[line], 0, this.textScrollY + line * lineHeight, 0);
            }

            // scroll bar when the text is taller than the screen
            if (lines.length * lineHeight > 319) {
               graphics.setColor(16711680);
               graphics.fillRect(238, 0, 1, 320);
               graphics.setColor(255);
               graphics.fillRect(238, 0 + 319 * -this.textScrollY / totalHeight + (barHeight >> 1), 1, barHeight);
               graphics.setColor(16776960);
               graphics.fillRect(238, 0 + 319 * -this.textScrollY / totalHeight, 1, barHeight);
            }

            graphics.setClip(0, 0, 240, 340);
            this.drawHudImage(graphics, 2, this.getImage(1), 320);
            if (isLeftKeyHit()) {
               this.pressedKey = 7;
            }

            switch(this.pressedKey) {
            case 1:
               // textScrollY is the text's vertical offset and stays at or below 0. A step that
               // would push it above 0, or scroll it past totalHeight - 319, is undone straight
               // away, so the text stops at either end.
               this.textScrollY += step;
               if (this.textScrollY > 0) {
                  this.textScrollY -= step;
               }
               break;
            case 2:
               this.textScrollY -= step;
               if (Math.abs(this.textScrollY) > totalHeight - 319) {
                  this.textScrollY += step;
               }
               break;
            case 7:
               this.resumeMusic();
               this.setMode(this.returnScreen);
               break;
            default:
               break;
            }
            break;
         }
      case 9:
         graphics.setFont(font);
         graphics.setColor(0);
         graphics.fillRect(0, 220, 240, 100);
         graphics.setColor(-1);
         this.drawAlignedString(graphics, "游戏暂停，按右软键返回。", 120, 240, 17);
         this.drawHudImage(graphics, 2, this.getImage(1), 320);
         // The pause screen reads heldKey rather than pressedKey. Leaving it restores the mode
         // saved in resumeScreen and restarts the current track as a looping one.
         if (isRightSoftKey(this.heldKey)) {
            this.setMode(this.resumeScreen);
            this.loadLoopingMusic(this.currentTrack);
            this.playMusic(this.currentTrack);
         }
         break;
      case 10:
         {
            graphics.setFont(font);
            this.fillScreen(graphics, 0);
            graphics.drawImage(this.getImage(42), 0, 0, 0);
            String[] items = new String[]{"返回游戏", "游戏设置", "游戏帮助", "返回主菜单"};
            int top = 320 - items.length * lineHeight >> 1;

            for(int row = 0; row < items.length; ++row) {
               graphics.drawImage(this.getImage(111), 0, top + row * (this.getImage(111).getHeight() + 3), 0);
            }

            int rowHeight = this.getImage(111).getHeight() + 3;
            graphics.setColor(16777215);

            for(int row = 0; row < items.length; ++row) {
               int textX = 240 - measureText(items[row]) >> 1;
               int textY = top + rowHeight * row + 1;
               this.drawAlignedString(graphics, items[row], textX, textY, 0);
               // A hit inside a row's bar moves the cursor to that row and replaces the key code
               // with 5. The direction and fire checks below then act on that code instead of the
               // real key.
               if (this.isInBar(textX, textY, 240, rowHeight)) {
                  this.cursorIndex = row;
                  this.pressedKey = 5;
               }

               if (row == this.cursorIndex) {
                  // animTick % 4 shifts the cursor arrow 0-3 pixels to the left, which makes it
                  // bob.
                  this.drawMirrored(graphics, this.getImage(37), textX - this.animTick % 4 - 8, top + this.cursorIndex * rowHeight + (rowHeight >> 1) - 7, 0);
               }
            }

            this.drawHudImage(graphics, 3, this.getImage(1), 320);
            this.handleDirectionKey(this.pressedKey, items.length - 1, 1);
            if (isRightSoftKey(this.pressedKey)) {
               this.currentScreen = 3;
            } else if (isFireKey(this.pressedKey)) {
               switch(this.cursorIndex) {
               case 0:
                  this.currentScreen = 3;
                  break;
               case 1:
                  // returnScreen is set to 10 so the settings and help screens return to this pause
                  // menu.
                  this.returnScreen = 10;
                  this.setScreen(5, true);
                  break;
               case 2:
                  this.returnScreen = 10;
                  this.setScreen(7, true);
                  break;
               case 3:
                  this.currentScreen = 15;
                  break;
               default:
                  break;
               }

               this.pressedKey = 0;
            }
            break;
         }
      case 11:
         graphics.setFont(font);
         // The intro plays units 0-4 in turn, and introStep records how far it has got. Units 0 and 1
         // are shown twice, each time with animState[1] changed before it plays again. After the
         // last unit the resource cache is cleared and the credits (screen 13) start.
         ++this.featuredActor.ticks;
         graphics.setColor(0);
         graphics.fillRect(0, 48, 240, 320);
         switch(this.featuredActor.introStep) {
         case 0:
            this.drawActor(graphics, this.featuredActor, 120, 160, (this.featuredActor.getDirection() & 1) != 0, false, false);
            if (this.featuredActor.animDone) {
               this.featuredActor = this.getUnit(1);
               this.featuredActor.introStep = 1;
            }
            break;
         case 1:
            this.drawActor(graphics, this.featuredActor, 120, 160, (this.featuredActor.getDirection() & 1) != 0, false, false);
            if (this.featuredActor.animDone) {
               this.featuredActor = this.getUnit(0);
               this.featuredActor.animState[1] = 1;
               this.featuredActor.introStep = 2;
            }
            break;
         case 2:
            this.drawActor(graphics, this.featuredActor, 120, 160, (this.featuredActor.getDirection() & 1) != 0, false, false);
            if (this.featuredActor.animDone) {
               this.featuredActor = this.getUnit(1);
               this.featuredActor.animState[1] = 1;
               this.featuredActor.introStep = 3;
            }
            break;
         case 3:
            this.drawActor(graphics, this.featuredActor, 120, 160, (this.featuredActor.getDirection() & 1) != 0, false, false);
            if (this.featuredActor.animDone) {
               this.featuredActor = this.getUnit(0);
               this.featuredActor.animState[1] = 2;
               this.featuredActor.introStep = 4;
            }
            break;
         case 4:
            this.drawActor(graphics, this.featuredActor, 120, 160, (this.featuredActor.getDirection() & 1) != 0, false, false);
            if (this.featuredActor.animDone) {
               this.featuredActor = this.getUnit(2);
               this.featuredActor.introStep = 5;
            }
            break;
         case 5:
            this.drawActor(graphics, this.featuredActor, 120, 160, (this.featuredActor.getDirection() & 1) != 0, false, false);
            if (this.featuredActor.animDone) {
               this.featuredActor = this.getUnit(3);
               this.featuredActor.introStep = 6;
            }
            break;
         case 6:
            this.drawActor(graphics, this.featuredActor, 120, 160, (this.featuredActor.getDirection() & 1) != 0, false, false);
            if (this.featuredActor.animDone) {
               this.featuredActor = this.getUnit(4);
               this.featuredActor.introStep = 7;
            }
            break;
         case 7:
            this.drawActor(graphics, this.featuredActor, 120, 160, (this.featuredActor.getDirection() & 1) != 0, false, false);
            if (this.featuredActor.animDone) {
               clearResourceCache();
               this.setScreen(13, true);
            }
            break;
         default:
            break;
         }

         // The top and bottom 48-pixel black bars are painted after the actor, so they cover
         // anything the animation draws there.
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 48);
         graphics.fillRect(0, 272, 240, 48);
         break;
      case 12:
         graphics.setFont(font);
         graphics.setColor(0);
         graphics.fillRect(0, 0, SCR_WIDTH, SCR_HEIGHT);
         graphics.setColor(-1);
         graphics.drawString("是否观看精彩动画", 120, 160, 17);
         // Anchor 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM, which puts the two choices in the
         // bottom corners.
         graphics.drawString("是", 0, 318, 36);
         graphics.drawString("否", 240, 318, 40);
         if (!isFireKey(this.pressedKey) && !isRightKeyHit()) {
            if (isRightSoftKey(this.pressedKey) || isLeftKeyHit()) {
               if (this.soundLevelFlag == 1) {
                  this.volumeLevel = 50;
                  this.playMusic(0);
               }

               this.setScreen(2, false);
            }
         } else {
            if (this.soundLevelFlag == 1) {
               this.volumeLevel = 50;
               this.playMusic(0);
            }

            this.setScreen(11, false);
         }
         break;
      case 13:
         this.fillScreen(graphics, 0);
         graphics.setFont(font);
         graphics.setColor(-1);
         graphics.setClip(0, 0, 240, 297);

         for(int line = 0; line < this.creditLines.length; ++line) {
            // Credits start just below the screen (y = 300 + textScrollY) and rise one pixel a
            // frame. The down and up keys add or remove 5 more. The clip height of 297 keeps the
            // text off the bottom HUD strip.
            graphics.drawString(this.creditLines[line], 120, line * lineHeight + 320 + this.textScrollY - 20, 17);
         }

         --this.textScrollY;
         graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
         this.drawHud(graphics, 1, this.getImage(1));
         if (isLeftSoftKey(this.pressedKey)) {
            this.setScreen(2, true);
            this.textScrollY = 0;
         } else if (isDownKey(this.pressedKey)) {
            this.textScrollY -= 5;
         } else if (isUpKey(this.pressedKey)) {
            this.textScrollY += 5;
         }

         // The credits end once every line plus a full screen height has scrolled past.
         if (this.textScrollY < -(lineHeight * this.creditLines.length + 320)) {
            this.setScreen(2, true);
         }
         break;
      case 15:
         graphics.setFont(font);
         this.fillScreen(graphics, 0);
         graphics.setColor(-1);
         graphics.drawString("确定返回主菜单？", 120, 260, 17);
         graphics.drawString("是", 0, 318, 36);
         graphics.drawString("否", 240, 318, 40);
         if (this.pressedKey == 6) {
            this.setScreen(2, false);
         } else if (this.pressedKey == 7) {
            this.currentScreen = 10;
         }
         break;
      case 16:
         graphics.setFont(font);
         this.fillScreen(graphics, 0);
         graphics.setColor(-1);
         graphics.drawString("确定退出？", 120, 260, 17);
         graphics.drawString("否", 0, 318, 36);
         graphics.drawString("是", 240, 318, 40);
         if (this.pressedKey == 6) {
            this.currentScreen = 2;
         } else if (this.pressedKey == 7) {
            if (!this.exitPageEnabled) {
               this.stopMusic();
               MidletHolder.instance.quit();
            } else {
               // The closing image is loaded only when version is 0 or 1, and only once. If loading
               // fails, the exception is ignored, closingImage stays null and screen 25 is entered
               // anyway.
               if ((this.version == 0 || this.version == 1) && this.closingImage == null) {
                  try {
                     this.closingImage = Image.createImage("/logo/last.png");
                  } catch (Exception e) {
                  }
               }

               this.setScreen(25, true);
            }
         }
         break;
      case 18:
         graphics.setFont(font);
         this.fillScreen(graphics, 0);
         this.drawImageAt(graphics, this.getImage(43), 120, 160, 0, 3);
         graphics.setColor(16777215);
         this.drawAlignedString(graphics, "按任意键返回主菜单", 120, 270, 17);
         if (this.pressedKey != 0) {
            // A score below the last entry of highScores goes straight back to the menu;
            // otherwise the rankings are loaded. highScores must not be empty.
            if (this.score < this.highScores[this.highScores.length - 1]) {
               this.setScreen(2, false);
            } else {
               this.loadRankings();
            }
         }
         break;
      case 19:
         graphics.setFont(font);
         this.fillScreen(graphics, 0);
         graphics.setColor(-1);

         for(int line = 0; line < this.pageLines.length; ++line) {
            graphics.drawString(this.pageLines[line], 120, line * lineHeight + 320 + this.scrollOffset, 17);
         }

         // A positive scrollOffset marks the scroll as finished. It is set to 100 when the text
         // has passed, or when key code 6 is pressed. While it is positive, scrolling stops, image
         // 120 is shown, and the next key code 6 leaves the screen.
         if (this.scrollOffset <= 0) {
            --this.scrollOffset;
         } else {
            graphics.drawImage(this.getImage(120), 120, 160, 17);
         }

         this.drawHud(graphics, 1, this.getImage(1));
         if (this.scrollOffset <= 0) {
            if (isLeftSoftKey(this.pressedKey)) {
               this.scrollOffset = 100;
            }

            if (this.scrollOffset < -(lineHeight * this.pageLines.length + 320)) {
               this.scrollOffset = 100;
            }
         } else if (isLeftSoftKey(this.pressedKey)) {
            this.scrollOffset = 100;
            if (this.score < this.highScores[this.highScores.length - 1]) {
               this.setScreen(2, false);
            } else {
               this.loadRankings();
            }
         }
         break;
      case 20:
         this.fillScreen(graphics, 0);
         graphics.setFont(font);
         // Saving is spread over frames. Frame 0 sets the status text so it is painted before
         // saveGame runs on frame 2, which blocks. Play resumes after 31 frames, and the counter
         // is reset so the next save starts over.
         if (this.saveTimer == 0) {
            this.statusText = "保存中";
         } else if (this.saveTimer == 2) {
            this.saveGame();
         } else if (this.saveTimer > 30) {
            this.fillScreen(graphics, 0);
            this.saveTimer = 0;
            this.setMode(3);
            this.releaseScriptWaits();
         }

         ++this.saveTimer;
         graphics.setColor(16777215);
         this.drawAlignedString(graphics, this.statusText, 120, 160, 3);
         break;
      case 21:
         // Frames are loaded on the first paint only. The splash stays until loading is cleared,
         // then the mode stored in screenAfterLoad is entered and the loader and its images are dropped.
         if (this.loader.logoImages == null) {
            this.loader.load();
         }

         this.drawSplash(graphics);
         if (!this.loading) {
            this.setMode(this.screenAfterLoad);
            this.loader = null;
            this.loadedImages = null;
         }
         break;
      case 22:
      case 37:
         graphics.setFont(font);
         graphics.setColor(0);
         graphics.fillRect(0, 0, SCR_WIDTH, SCR_HEIGHT);
         graphics.drawImage(this.getImage(42), 0, 0, 0);
         graphics.drawImage(this.getImage(111), 120, 10, 17);
         graphics.setColor(1896179);
         this.drawActor(graphics, this.featuredActor, 110, 195, (this.featuredActor.getDirection() & 1) != 0, false, false);
         this.drawPanel(graphics, 0, 195, 240, 125, true);
         if (this.currentScreen == 22) {
            if (this.cursorIndex == 0) {
               graphics.setColor(16768512);
               graphics.drawString("请选择人物", 120, 11, 17);

               for(int line = 0; line < this.altPageLines.length; ++line) {
                  graphics.drawString(this.altPageLines[line], 1, 195 + lineHeight * line + 4, 0);
               }
            } else if (this.cursorIndex == 1) {
               graphics.setColor(1896179);
               graphics.drawString("请选择人物", 120, 11, 17);
               if (this.messageTimer++ < this.messageDuration) {
                  this.drawMessage(graphics);
               } else {
                  for(int line = 0; line < this.pageLines.length; ++line) {
                     graphics.drawString(this.pageLines[line], 1, 195 + lineHeight * line + 4, 0);
                  }
               }
            }
         }

         // Actions 1 and 3 are turning animations. When they finish, the figure settles into the
         // still pose that follows: 1 leads to 2 and 3 leads to 0. A turn toggles cursorIndex
         // between 0 and 1, and only when no animation is playing, so the figure and the selection
         // stay in step.
         if (this.featuredActor.getAction() == 1 && this.featuredActor.animDone) {
            this.setAnimation(this.featuredActor, 2, this.featuredActor.getDirection(), true);
         } else if (this.featuredActor.getAction() == 3 && this.featuredActor.animDone) {
            this.setAnimation(this.featuredActor, 0, this.featuredActor.getDirection(), true);
         }

         if (this.currentScreen == 22) {
            if (!isFireKey(this.pressedKey) && !isRightKeyHit()) {
               if (!isRightSoftKey(this.pressedKey) && !isLeftKeyHit()) {
                  if (isLeftKey(this.pressedKey)) {
                     if (this.featuredActor.animDone) {
                        // messageDuration is cleared so the option text for the newly selected
                        // figure shows at once, without waiting out a message.
                        this.messageDuration = 0;
                        this.cursorIndex = 1 - this.cursorIndex;
                        if (this.featuredActor.getAction() == 0) {
                           this.setAnimation(this.featuredActor, 1, this.featuredActor.getDirection(), true);
                        } else if (this.featuredActor.getAction() == 2) {
                           this.setAnimation(this.featuredActor, 3, this.featuredActor.getDirection(), true);
                        }
                     }
                  } else if (isRightKey(this.pressedKey) && this.featuredActor.animDone) {
                     this.messageDuration = 0;
                     this.cursorIndex = 1 - this.cursorIndex;
                     if (this.featuredActor.getAction() == 0) {
                        this.setAnimation(this.featuredActor, 1, this.featuredActor.getDirection(), true);
                     } else if (this.featuredActor.getAction() == 2) {
                        this.setAnimation(this.featuredActor, 3, this.featuredActor.getDirection(), true);
                     }
                  }
               } else {
                  this.setScreen(2, false);
               }
            } else {
               this.dialogLines = null;
               this.dialogShowing = false;
               // manChosen records whether figure 0 was chosen, and it is stored as the script
               // variable so scripts can branch on the choice.
               if (this.cursorIndex == 0) {
                  this.manChosen = true;
               } else {
                  this.manChosen = false;
               }

               this.setVariable("男人", this.manChosen ? 1 : 0);
               // In the limited version the game must be activated before figure 1 can be chosen.
               // If battleSequence itself is not purchased, choosing figure 1 opens its screen
               // instead. In the full version, figure 1 needs storyCleared. Every path that starts
               // play sets activeUnitLimit to 6 and enters screen 17.
               if (!this.skipChargePrompts && this.battleSequence != null) {
                  if (!this.effect.isPurchased()) {
                     if (this.cursorIndex == 1) {
                        this.showMessage("游戏未激活，功能尚未开启。请先激活游戏再尝试使用。", 40);
                     } else {
                        this.showMessage("null", 40);
                        this.firstTurn = true;
                        this.activeUnitLimit = 6;
                        this.setScreen(17, false);
                     }
                  } else if (!this.battleSequence.isPurchased() && this.cursorIndex == 1) {
                     this.setScreen(this.battleSequence.screenId, true);
                  } else {
                     this.showMessage("null", 40);
                     this.firstTurn = true;
                     this.activeUnitLimit = 6;
                     this.setScreen(17, false);
                  }
               } else if (!this.storyCleared && this.cursorIndex == 1) {
                  this.showMessage("请先完成陈真剧情。", 40);
               } else {
                  this.showMessage("null", 40);
                  this.firstTurn = true;
                  this.activeUnitLimit = 6;
                  this.setScreen(17, false);
               }
            }
         } else if (this.currentScreen == 37) {
            this.drawTextDialog(graphics, 0, 0, 240, 320, this.battleSequence.lines, this.battleSequence.startIndex, this.battleSequence.endIndex);
         }
         break;
      case 24:
         graphics.setFont(font);
         this.fillScreen(graphics, 0);
         graphics.setColor(-1);
         graphics.drawString("是否联网", 120, 160, 17);
         graphics.drawString("并退出游戏？", 120, 183, 17);
         graphics.drawString("是", 0, 318, 36);
         graphics.drawString("否", 240, 318, 40);
         if (this.pressedKey == 6) {
            try {
               MidletHolder.instance.platformRequest(this.onlineUrl);
            } catch (Exception e) {
            }

            this.stopMusic();
            MidletHolder.instance.quit();
         } else if (this.pressedKey == 7) {
            this.currentScreen = 2;
         }
         break;
      case 25:
         graphics.setFont(font);
         this.fillScreen(graphics, 0);
         if (this.version == 0 || this.version == 1) {
            graphics.drawImage(this.closingImage, 120, 160 - this.closingImage.getHeight() / 2, 17);
         }

         graphics.setColor(16777215);

         for(int line = 0; line < this.creditLines.length; ++line) {
            graphics.drawString(this.creditLines[line], 120, 160 - lineHeight + line * lineHeight, 17);
         }

         if (isFireKey(this.pressedKey) || this.pressedKey == 6) {
            // platformRequest may throw. The failure is ignored so the application still quits.
            try {
               MidletHolder.instance.platformRequest(this.onlineUrl);
            } catch (Exception e) {
            }

            this.stopMusic();
            MidletHolder.instance.quit();
         } else if (this.pressedKey == 7) {
            this.stopMusic();
            MidletHolder.instance.quit();
         }

         if (this.version != 0 && this.version != 1) {
            this.drawHudImage(graphics, 3, this.getImage(1), 320);
         } else {
            graphics.setColor(255, 0, 0);
            graphics.drawString("确认", 2, 317, 36);
            graphics.setColor(-1);
            graphics.drawString("退出", 238, 317, 40);
         }
         break;
      case 36:
         this.drawTextDialog(graphics, 0, 0, 240, 320, this.attackTip.lines, this.attackTip.startIndex, this.attackTip.endIndex);
         // Key code 6 only moves confirmState from 0 to 1, so holding or repeating it does not
         // confirm twice. Key code 7 resets it and goes back to menu 43.
         if (this.pressedKey == 6) {
            if (this.confirmState == 0) {
               this.confirmState = 1;
            }
         } else if (this.pressedKey == 7) {
            this.confirmState = 0;
            this.currentScreen = 43;
         }
         break;
      case 38:
         this.drawTextDialog(graphics, 0, 0, 240, 320, this.bonusTimer.lines, this.bonusTimer.startIndex, this.bonusTimer.endIndex);
         if (this.pressedKey == 6) {
            if (this.confirmState == 0) {
               this.confirmState = 1;
            }
         } else if (this.pressedKey == 7) {
            this.confirmState = 0;
            this.currentScreen = 43;
         }
         break;
      case 39:
         this.drawTextDialog(graphics, 0, 0, 240, 320, this.angerTip.lines, this.angerTip.startIndex, this.angerTip.endIndex);
         if (this.pressedKey == 6) {
            if (this.confirmState == 0) {
               this.confirmState = 1;
            }
         } else if (this.pressedKey == 7) {
            this.confirmState = 0;
            this.currentScreen = 43;
         }
         break;
      case 41:
         this.fading = false;
         this.fillScreen(graphics, 0);
         graphics.setFont(font);
         graphics.setColor(-1);
         graphics.drawString("操作失败。", 120, 160, 17);
         graphics.drawString("确定", 0, 320, 36);
         if (isFireKey(this.pressedKey) || this.pressedKey == 6) {
            this.confirmState = 0;
            // cameraTargetX holds the id of the screen the operation came from (35-40), which
            // decides where this result returns to.
            switch(this.cameraTargetX) {
            case 35:
               this.releaseScriptWaits();
               this.setScreen(2, false);
               break;
            case 36:
               this.currentScreen = 43;
               break;
            case 37:
               this.cursorIndex = 1;
               this.currentScreen = 22;
               break;
            case 38:
               this.currentScreen = 43;
               break;
            case 39:
               this.currentScreen = 43;
               break;
            case 40:
               this.setScreen(18, false);
               break;
            default:
               break;
            }
         }
         break;
      case 42:
         this.fading = false;
         this.fillScreen(graphics, 0);
         graphics.setFont(font);
         graphics.setColor(-1);
         graphics.drawString("操作成功！", 120, 160, 17);
         graphics.drawString("已保存数据。", 120, 160 + lineHeight + 2, 17);
         this.confirmState = 0;
         graphics.drawString("确定", 0, 320, 36);
         if (isFireKey(this.pressedKey) || this.pressedKey == 6) {
            switch(this.cameraTargetX) {
            case 35:
               this.releaseScriptWaits();
               if (!this.trialMode) {
                  this.currentScreen = 17;
               } else {
                  this.currentScreen = 3;
               }
               break;
            case 36:
               this.currentScreen = 43;
               break;
            case 37:
               this.cursorIndex = 1;
               this.currentScreen = 22;
               break;
            case 38:
               this.currentScreen = 43;
               break;
            case 39:
               // Option 39 takes effect here by filling the player's rage to its maximum.
               this.player.power = this.player.maxPower;
               this.currentScreen = 43;
               break;
            case 40:
               // The revive item is spent once and play resumes with the player put into state
               // 2816.
               this.background2.consume();
               this.currentScreen = 3;
               this.setState(this.player, (short)2816);
               break;
            default:
               break;
            }
         }
         break;
      case 43:
         {
            graphics.setFont(font);
            this.fillScreen(graphics, 0);
            graphics.drawImage(this.getImage(42), 0, 0, 0);
            this.drawMessage(graphics);
            String[] items = new String[]{"本关卡无限怒气", "攻击永久加倍", "防御永久加倍"};
            int top = 320 - items.length * lineHeight >> 1;

            for(int row = 0; row < items.length; ++row) {
               graphics.drawImage(this.getImage(111), 0, top + row * (this.getImage(111).getHeight() + 3), 0);
            }

            int rowHeight = this.getImage(111).getHeight() + 3;
            graphics.setColor(16777215);

            for(int row = 0; row < items.length; ++row) {
               int textX = 240 - measureText(items[row]) >> 1;
               int textY = top + rowHeight * row + 1;
               this.drawAlignedString(graphics, items[row], textX, textY, 0);
               if (this.isInBar(textX, textY, 240, rowHeight)) {
                  this.cursorIndex = row;
                  this.pressedKey = 5;
               }

               if (row == this.cursorIndex) {
                  this.drawMirrored(graphics, this.getImage(37), textX - this.animTick % 4 - 8, top + this.cursorIndex * rowHeight + (rowHeight >> 1) - 7, 0);
               }
            }

            this.drawHudImage(graphics, 3, this.getImage(1), 320);
            this.handleDirectionKey(this.pressedKey, items.length - 1, 1);
            if (isRightSoftKey(this.pressedKey)) {
               this.currentScreen = 3;
            } else if (isFireKey(this.pressedKey)) {
               switch(this.cursorIndex) {
               case 0:
                  // Every option here needs effect purchased first. An option that is
                  // already owned only shows a message. Otherwise its confirm screen opens (39, 36
                  // or 38), and key code 7 there returns to this menu.
                  if (!this.effect.isPurchased()) {
                     this.showMessage("未激活游戏，功能暂未开启", 40);
                  } else if (this.angerTip.isPurchased()) {
                     this.showMessage("已获得当前关卡无限怒气", 40);
                  } else {
                     this.currentScreen = 39;
                  }
                  break;
               case 1:
                  if (!this.effect.isPurchased()) {
                     this.showMessage("未激活游戏，功能暂未开启", 40);
                  } else if (this.attackTip.isPurchased()) {
                     this.showMessage("已获得攻击永久加倍", 40);
                  } else {
                     this.currentScreen = 36;
                  }
                  break;
               case 2:
                  if (!this.effect.isPurchased()) {
                     this.showMessage("未激活游戏，功能暂未开启", 40);
                  } else if (this.bonusTimer.isPurchased()) {
                     this.showMessage("已获得防御永久加倍", 40);
                  } else {
                     this.currentScreen = 38;
                  }
                  break;
               case 3:
                  this.currentScreen = 3;
                  break;
               default:
                  break;
               }

               this.pressedKey = 0;
            }
            break;
         }
      default:
         break;
      }

      // The key code is cleared after every frame so each press is handled by exactly one paint.
      this.pressedKey = 0;
   }

	/** Logical screen dimensions
	 *  逻辑屏幕尺寸 */
	static final int SCR_WIDTH = 240, SCR_HEIGHT = 320;

	/**
	 * Jump and landing states
	 * 跳跃/落地状态
	 */
	static final int STATE_LAND = 259,
			STATE_JUMP_START =  256 , STATE_JUMPING = 257, STATE_FALL = 258;
	private boolean paused3;
	private String scriptName;
	private Scene scene;

	private void drawAreaTitle(Graphics g) {
		int[] shiftX = { 0, 30, 0, 20, 0, 30 };
		int[] nameShiftX = { 0, -30, 0, -20, 0, -30 };
		// Image 117 is a strip of six equal frames stacked vertically, so each frame is one sixth
		// of its height; areaType must be 0 to 5 to index the shift arrays.
		int imgHeight = (getImage(117)
				.getHeight() / 6);
		if (manChosen) {
			// The clip is one frame tall, and moving the strip up by areaType frames shows only
			// that frame. With a 240-pixel strip, frames are 40 tall and areaType 2 draws at y 160
			// - 80 = 80.
			g.setClip(0, GameCanvas.SCR_HEIGHT / 2, SCR_WIDTH, imgHeight);
			g.drawImage(getImage(117), 15 + shiftX[areaType],
					(GameCanvas.SCR_HEIGHT / 2) - areaType * imgHeight, 0);
			g.drawImage(getImage(118), 25
					+ getImage(117).getWidth() + nameShiftX[areaType],
					(GameCanvas.SCR_HEIGHT / 2) - areaType * imgHeight, 0);
		} else {
			// Without manChosen, image 117 takes its frame from this table, which swaps frames 0-3
			// in reverse and keeps 4 and 5; image 118 still uses areaType directly.
			int[] translatedType = new int[] { 3, 2, 1, 0, 4, 5 };
			g.setClip(0, GameCanvas.SCR_HEIGHT / 2, SCR_WIDTH, imgHeight);
			g.drawImage(getImage(117), 15 + shiftX[areaType],
					(GameCanvas.SCR_HEIGHT / 2)
					- translatedType[areaType] * imgHeight, 0);
			g.drawImage(getImage(118), 25
					+ getImage(117).getWidth() + nameShiftX[areaType],
					(GameCanvas.SCR_HEIGHT / 2) - areaType * imgHeight, 0);
		}
	}

	/** Draws the tutorial key pad, blinking the key for the current step. */
	private void drawTutorialPad(Graphics g) {
		// A value of -1 means no tutorial step is active, and nothing is drawn.
		if (tutorialStep == -1) {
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
		// stepDigits is indexed by tutorialStep only for steps 0, 2, 4 and 5, plus entry 3 during a combo
		// in step 2.
		int[] stepDigits = { 1, 5, 3, 5, 7, 9 };
		g.drawImage(tutorialImages[8], screenPosX[0], screenPosY[0], 0);
		if (tutorialStep == 3) {
			g.drawImage((frameCounter % 3 == 0) ? tutorialImages[8]
					: tutorialImages[9], screenPosX[2], screenPosY[2], 0);
		} else {
			g.drawImage(tutorialImages[8], screenPosX[2], screenPosY[2], 0);
		}
		g.drawImage(tutorialImages[8], screenPosX[3], screenPosY[3], 0);
		if (tutorialStep == 1) {
			g.drawImage((frameCounter % 3 == 0) ? tutorialImages[6]
					: tutorialImages[7], 62, 70, 0);
		} else {
			g.drawImage(tutorialImages[6], 62,70, 0);
		}
		g.drawImage(tutorialImages[8], screenPosX[1], screenPosY[1], 0);
		if (tutorialStep == 0 || tutorialStep == 2 || tutorialStep == 4 || tutorialStep == 5) {
			g.drawImage(tutorialImages[(frameCounter % 3 == 0) ? 6 : 7], screenPosX[5], screenPosY[5], 0);
		} else {
			g.drawImage(tutorialImages[6], screenPosX[5], screenPosY[5], 0);
		}
		if (tutorialStep == 0 || (tutorialStep == 2 && player.state != STATE_JUMP_START && player.state != STATE_JUMPING && player.state != STATE_FALL) || tutorialStep == 4 || tutorialStep == 5) {
			drawNumber(g, "" + stepDigits[tutorialStep], getImage(3), actionPosX[5], (frameCounter % 3 == 0) ? actionPosY[5] + 4 : actionPosY[5] + 6);
		}
		if (tutorialStep == 2 && (player.state == STATE_JUMP_START || player.state == STATE_JUMPING || player.state == STATE_FALL)) {
			drawNumber(g, "" + stepDigits[3], getImage(3), actionPosX[5], (frameCounter % 3 == 0) ? actionPosY[5] + 4 : actionPosY[5] + 6);
		}
		g.drawImage(tutorialImages[4], actionPosX[0], actionPosY[0], 0);
		drawRotated180(g, tutorialImages[4], actionPosX[1], actionPosY[1], 0);
		if (tutorialStep == 3) {
			g.drawImage(tutorialImages[3], actionPosX[2], actionPosY[2] + ((frameCounter % 3 == 0) ? 2 : 0), 0);
		} else {
			g.drawImage(tutorialImages[3], actionPosX[2], actionPosY[2], 0);
		}
		drawMirrored(g, tutorialImages[3], actionPosX[3], actionPosY[3], 0);
		if (tutorialStep == 1) {
			g.drawImage(tutorialImages[5], actionPosX[4], actionPosY[4] + ((frameCounter % 3 == 0) ? 0 : 2), 0);
		} else {
			g.drawImage(tutorialImages[5], actionPosX[4], actionPosY[4], 0);
		}
		// posX and posY have eight entries, so tutorialStep can be up to 7 here; handleKey only
		// reaches 6.
		int[] posX = { screenPosX[5] + 7, 70, screenPosX[5] + 8, screenPosX[2] + 3, screenPosX[5] + 8, screenPosX[5] + 8, screenPosX[5] + 8, 70 };
		int[] posY = { screenPosY[5] - 23, 49, screenPosY[5] - 21, screenPosY[2] - 23, screenPosY[5] - 21, screenPosY[5] - 21, screenPosY[5] - 21, 49 };
		if (frameCounter % 3 == 0) {
			g.drawImage(tutorialImages[1], posX[tutorialStep], posY[tutorialStep], 0);
		} else {
			g.drawImage(tutorialImages[2], posX[tutorialStep], posY[tutorialStep], 0);
		}
	}

	/** Advances the tutorial steps when the expected key is pressed. */
	private void handleKey(int keyCode) {
		// Most steps advance only when player.state is 0, so a key pressed mid-action is ignored.
		// fading is set when a step's action starts and cleared once the player is back at state 0
		// with the expected prevState.
		switch (tutorialStep) {
		case 0:
			if (keyCode == KEY_NUM1 && player.state == 0) {
				tutorialStep = 1;
				player.setDirection(1);
				updateState(player, null, (short) STATE_JUMP_START);
				fading = true;
			}
			break;
		case 1:
			if ((player.prevState == STATE_LAND) && (player.state == 0)) {
				fading = false;
			}
			// Both KEY_NUM5 and a raw code of 5 are accepted.
			if ((keyCode == KEY_NUM5 || keyCode == 5) && player.state == 0) {
				tutorialStep = 2;
				updateState(player, null, (short) 512);
				fading = true;
			}
			break;
		case 2:
			if ((player.prevState == 512) && (player.state == 0)) {
				fading = false;
			}
			if (keyCode == KEY_NUM3 && player.state == 0) {
				player.setDirection(2);
				updateState(player, null, (short) STATE_JUMP_START);
			}
			if (player.state == 530) {
				tutorialStep = 3;
			}
			break;
		case 3:
			// This step ignores keyCode; it starts on doubleTapKey being 3 or 52, and stepMotion runs
			// on every call.
			if ((player.state == 0 || player.state == 1) && ((doubleTapKey == 3 || doubleTapKey == KEY_NUM4)) && player.state != 2) {
				player.setDirection(1);
				updateState(player, null, (short) 17);
			}
			stepMotion(player);
			if ((player.prevState == 17) && (player.state == 0)) {
				tutorialStep = 4;
			}
			break;
		case 4:
			// Unlike the other steps, this one does not wait for player.state to be 0.
			if (keyCode == KEY_NUM7) {
				updateState(player, null, (short) 520);
				tutorialStep = 5;
			}
			break;
		case 5:
			if (keyCode == KEY_NUM9 && player.state == 0) {
				updateState(player, null, (short) 521);
				tutorialStep = 6;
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
		activeUnitLimit = 6;
		if ((angerTip != null)) {
			angerTip.stop();
		}
	}

	public final void changeScene(int scene) {
		switch (scene) {
		case 1:
			return;
		case 2: {
			featuredActor = null;
			player = null;
			clearResourceCache();
			removeScenePerson(-2);
			playMusic(1);
			currentLevel = 0;
			activeUnitLimit = 6;
			resetScript();
			loadResource(34);
			loadResource(37);
			cursorIndex = 0;
			return;
		}
		case 3:
			firstTurn = false;
			clearResourceCache();
			removeScenePerson(-2);
			activeUnitLimit = 6;
			score = 0;
			callScript(loadScript("/dock.s"));
			setScriptState(3);
			// The script runs synchronously; if it never sets scriptState to 5, this loop does not
			// end.
			while (scriptState != 5) {
				runScript();
			}
			break;
		case 4: {
			resetScript();
			clearResourceCache();
			ObjectList levelData = loadGame(1);
			scriptName = levelData.getString(0);
			score = levelData.getInt(1);
			manChosen = levelData.getBoolean(3);
			callScript(loadScript(scriptName));
			setScriptState(3);
			while (scriptState != 5) {
				runScript();
			}
			// player is only read after the script has finished, so the script must have assigned
			// it.
			player.level = levelData.getInt(2);
			scriptName = null;
			return;
		}
		case 5:
			return;
		case 6: {
			clearResourceCache();
			loadResource(49);
			loadRankings();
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
			pageLines = new String[objectList.size()];
			objectList.fillArray(pageLines);
			textScrollY = 0;
			return;
		}
		case 8: {
			// This wraps on a real newline, unlike the help text.
			ObjectList objectList = wrapText( aboutText, font, 235, '\n');
			altPageLines = new String[objectList.size()];
			objectList.fillArray(altPageLines);
			textScrollY = 0;
			return;
		}
		case 9:
			return;
		case 10:
			cursorIndex = 0;
			return;
		case 11: {
			clearResourceCache();
			createUnitWithLevel(42, 0, 0, 0,  1, "C");
			createUnitWithLevel(43, 0, 0, 0,  1, "C");
			createUnitWithLevel(44, 0, 0, 0,  1, "C");
			createUnitWithLevel(45, 0, 0, 0,  1, "C");
			createUnitWithLevel(46, 0,  0, 0,  1, "C");
			featuredActor = getUnit(0);
			return;
		}
		case 13:
			textScrollY = 0;
			creditLines = ConfigLoader.splitText("20世纪初的中国，正是时代与制度大变革的时期，也是各国势力较力的舞台，作为主人的中国人，却被冠以“东亚病夫”的称号，饱受欺压毫无尊严可言。精武门弟子陈真依靠自师傅传承下来的自强不息的民族气节和精湛高深的武艺，毅然面对各国列强。后陈真因报师仇、雪国耻，赤手空拳打死日本军官藤田刚，不得不流亡海外，三年后，有人在法国见到了陈真和精武掌门之女霍东婷。" , 230, font, 'n');
			return;
		case 17: {
			clearResourceCache();
			tutorialImages = null;
			// tutorialStep stays -1, so the pad is hidden until something sets a step.
			tutorialStep = -1;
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
			tutorialImages = new Image[fileName.length];
			// The loop starts at 1, so tutorialImages[0] (teach_bg.png) stays null; drawTutorialPad
			// never draws index 0.
			for (int i = 1; i < tutorialImages.length; i++) {
				tutorialImages[i] = loadImage(fileName[i]);
			}
			loadResource(92);
			callScript(loadScript("/teach.s"));
			setScriptState(3);
			while (scriptState != 5) {
				runScript();
			}
			break;
		}
		case 18:
			clearResourceCache();
			stop();
			return;
		case 19: {
			clearResourceCache();
			removeScenePerson(-2);
			scrollOffset = 0;
			loadResource(120);
			storyCleared = true;
			saveData();
			pageLines = ConfigLoader.splitText("陈真和霍东婷虽然将皮埃尔一伙一网打尽，并将皮埃尔的罪行揭发，不过由于皮埃尔的生意牵扯的范围和人物众多，他的覆灭影响了很多人的利益，所以警察和黑道都开始追杀二人。在紧急时刻，陈真和霍东婷在藤田武和当地华人的帮助下，从一条秘密的林间小道逃往海边，重新过上了流亡的生活。n但在陈真和霍东婷的振奋下，身处法国的华人继承了他们的精武之魂，不断强大自己，并团结在一起。使中国人在全世界人的眼中摆脱了东亚病夫的帽子。",
					230, font, 'n');
			return;
		}
		case 20:
			stop();
			return;
		case 22: {
			clearResourceCache();
			removeScenePerson(-2);
			featuredActor = null;
			cursorIndex = 0;
			altPageLines = ConfigLoader.splitText("陈真：精武门掌门人最得意的弟子。因赤手空拳打死日本空手道高手藤田刚，被日军通缉辗转流亡至法国。绝技：横扫千军，亢龙有悔。",
					235, font, 'n');
			pageLines = ConfigLoader.splitText("霍东婷：陈真师傅唯一的女儿。幼年时无意中偷学了父亲的绝世武功——迷踪拳。后流亡至法国以陈真太太的名义隐居。绝技：柔云斩，火凤燎原。",
					235, font, 'n');
			// resourceNames is static, so these two replacements stay in effect for every later
			// scene.
			resourceNames[32] = "phead_m.png";
			resourceNames[19] = "hp_head_m.png";
			playMusic(2);
			loadResource(42);
			createUnitWithLevel(49, 0, 0, 0, 1, "SEL");
			featuredActor = getUnit(0);
			return;
		}
		case 25:
			creditLines = ConfigLoader.splitText(exitPageText, 230, font, '\n');
			return;
		default:
			break;
		}
	}

    private byte ticksSinceStateChange;

    /**
     * Turns keyCode into one code: 1 to 4 for up, down, left and right; 5 to 7 for the fire and
     * soft keys; 48 to 57 for digits. Math.abs makes negative device codes hit the same cases as
     * positive ones.
     */
    public final void keyPressed(int keyCode) {
        heldKey = Math.abs(keyCode);
        int prevKey = heldKey;

        // getGameAction may throw IllegalArgumentException for a code the device does not know, so
        // the raw code is kept. MIDP actions UP 1, LEFT 2, RIGHT 5 and DOWN 6 become 1, 3, 4 and
        // 2.
        try {
            switch (getGameAction(keyCode)) {
                case LEFT:
                    heldKey = 3;
                    break;

                case RIGHT:
                    heldKey = 4;
                    break;

                case DOWN:
                    heldKey = 2;
                    break;

                case UP:
                    heldKey = 1;
                    break;
            }
        } catch (Exception e) {
        }

        switch (heldKey) {
            case 5:
            case 20:
                heldKey = 5;
                break;

            case 6:
            case 22:
                heldKey = 6;
                break;

            case 7:
            case 21:
                heldKey = 7;
                break;
        }

        // While fading or loading every key becomes 0, so no screen reacts to it.
        if (fading || loading) {
            heldKey = 0;
        } else {
            // the digit keys 2, 4, 6 and 8 keep their raw codes
            switch (prevKey) {
                case KEY_NUM2:
                    heldKey = KEY_NUM2;
                    break;

                case KEY_NUM4:
                    heldKey = KEY_NUM4;
                    break;

                case KEY_NUM6:
                    heldKey = KEY_NUM6;
                    break;

                case KEY_NUM8:
                    heldKey = KEY_NUM8;
                    break;
            }

            // pressedKey keeps the last pressed code after release, since keyReleased clears only
            // heldKey.
            pressedKey = heldKey;

            switch (currentScreen) {
                case 17:
                    trackDoubleTap(heldKey);

                    if (dialogShowing) {
                        handlePageKey(pressedKey);
                        break;
                    }

                    if (activeMenu != null) {
                        handleMenuKey(pressedKey);
                    }

                    break;

                default:
                    break;

                case 3:
                    trackDoubleTap(heldKey);

                    if (dialogShowing) {
                        handlePageKey(pressedKey);
                        break;
                    }

                    if (activeMenu != null) {
                        handleMenuKey(pressedKey);
                        break;
                    }

                    if (player == null) {
                        break;
                    }

                    // The mode change does not end handling here. Codes 6 and 7 match none of the
                    // movement cases below, so nothing else runs.
                    if (isEqual(pressedKey, 6)) {
                        cursorIndex = 0;
                        setMode(10);
                    } else if (isEqual(pressedKey, 7)) {
                        if (skipChargePrompts) {
                            setMode(9);
                            stopMusic();
                            resumeScreen = 3;
                        } else {
                            cursorIndex = 0;
                            setMode(43);
                        }
                    }

                    int key = pressedKey;

                    if (halted) {
                        break;
                    }

                    Sprite s;

                    // Player input only applies while standing (state 0) or walking (state 1).
                    if (((s = player).state != 0) && (s.state != 1)) {
                        break;
                    }

                    if (s.locked) {
                        break;
                    }

                    // When doubleTapKey already holds the same direction code, the press moves to state
                    // 2 instead of walking.
                    if (((doubleTapKey == 3) || (doubleTapKey == KEY_NUM4)) && (s.state != 2)) {
                        s.setDirection(1);
                        updateState(s, null, (short) 2);
                        break;
                    }

                    if (((doubleTapKey == 4) || (doubleTapKey == KEY_NUM6)) && (s.state != 2)) {
                        s.setDirection(2);
                        updateState(s, null, (short) 2);
                        break;
                    }

                    if ((key == 3) || (key == KEY_NUM4)) {
                        s.setDirection(1);
                        updateState(s, null, (short) 1);
                        break;
                    }

                    if ((key == 4) || (key == KEY_NUM6)) {
                        s.setDirection(2);
                        updateState(s, null, (short) 1);
                        break;
                    }

                    if (key == KEY_NUM7) {
                        // Costs a fifth of maxHp in integer steps, and needs strictly more
                        // than that. For example, with maxHp 100 it needs hp 21 or more
                        // and takes 20, so hp never reaches 0 this way.
                        if (s.hp > s.maxHp / 5) {
                            s.hp -= s.maxHp / 5;
                            updateState(s, null, (short) 520);
                            break;
                        }

                        // The hint only appears while messageTimer is 0, so holding the key does not
                        // show it again.
                        if (messageTimer == 0) {
                            setErrorMessage(1);
                        }
                    } else if (key == KEY_NUM9) {
                        // While angerTip is active the move is free. Otherwise it needs full power
                        // and sets power back to 0.
                        if (angerTip != null) {
                            if (angerTip.isActive()) {
                                updateState(s, null, (short) 521);
                                break;
                            }

                            if (s.power >= s.maxPower) {
                                updateState(s, null, (short) 521);
                                s.power = 0;
                                break;
                            }

                            if (messageTimer == 0) {
                                setErrorMessage(0);
                            }
                        } else {
                            if (s.power >= s.maxPower) {
                                updateState(s, null, (short) 521);
                                s.power = 0;
                                break;
                            }

                            if (messageTimer == 0) {
                                setErrorMessage(0);
                            }
                        }
                    } else if (key != KEY_NUM0) {
                        if ((key == 1) || (key == KEY_NUM2)) {
                            // Sets the up bit (4) and clears the down bit (8), keeping the other
                            // direction bits, so up and down never both hold.
                            s.setDirection((s.getDirection() & 0xFFFFFFF7) | 4);
                            updateState(s, null, (short) 1);
                            break;
                        }

                        if ((key == 2) || (key == KEY_NUM8)) {
                            s.setDirection((s.getDirection() & 0xFFFFFFFB) | 8);
                            updateState(s, null, (short) 1);
                            break;
                        }

                        // The high byte of state is the action group: 256 is group 1, 512 to 529
                        // group 2, 1024 group 4. A jump is refused while already in group 1.
                        if ((key == KEY_NUM1) && ((byte) (s.state >> 8) != 1)) {
                            s.setDirection(1);
                            updateState(s, null, (short) STATE_JUMP_START);
                            break;
                        }

                        if ((key == KEY_NUM3) && ((byte) (s.state >> 8) != 1)) {
                            s.setDirection(2);
                            updateState(s, null, (short) STATE_JUMP_START);
                            break;
                        }

                        if ((key == KEY_NUM5) || (key == 5)) {
                            Sprite target;

                            // objects of type 30..39 in front of the player are picked up
                            if (((target = findCollision(s, 0, -10)) != null)
                                    && ((target.kind >= 30) && (target.kind <= 39))
                                    && ((byte) (target.state >> 8) == 0)) {
                                // No new pickup starts while the player is still in the pickup
                                // group (4).
                                if ((byte) (s.state >> 8) != 4) {
                                    updateState(s, null, (short) 1024);
                                    updateState(target, null, (short) 1024);

                                    switch (target.kind) {
                                        case 30:
                                        case 31:
                                            // At full health a type 30 gives 3000 points and a
                                            // type 31 gives 1500. Otherwise target.hp is
                                            // added, capped at maxHp. Types 32 to 39 always
                                            // give 1000.
                                            if (s.hp == s.maxHp) {
                                                score += (target.kind == 30 ? 3000 : 1500);
                                            } else {
                                                s.hp += target.hp;
                                                if (s.hp > s.maxHp) {
                                                    s.hp = s.maxHp;
                                                }
                                            }
                                            break;

                                        default:
                                            score += 1000;
                                    }
                                }
                            } else if ((ticksSinceStateChange < 6)
                                    && (player.prevState == 2)
                                    && (player.state != 2)) {
                                updateState(s, null, (short) 529);

                                ticksSinceStateChange = 0;
                            } else if ((byte) (s.state >> 8) != 2) {
                                if (player.level < 3) {
                                    updateState(s, null, (short) 512);
                                } else {
                                    updateState(s, null, (short) 513);
                                }
                            }
                        }
                    }

                    break;
            }
        }
    }

    /**
     * Releasing any key ends walking or running during gameplay, so movement lasts only while a
     * key is held.
     */
    public final void keyReleased(int keyCode) {
        heldKey = 0;

        if (doubleTapKey != 0) {
            resetDoubleTap();
        }

        switch (currentScreen) {
            case 3:
                if ((player != null) && ((player.state == 1) || (player.state == 2))) {
                    updateState(player, null, (short) 0);
                }
        }
    }

    /**
     * Image 9 holds 8 menu frames stacked vertically, one per cursorIndex 0 to 7.
     */
    private void drawMainMenu(Graphics graphics) {
        int width = getImageWidth(9);
        int frameHeight = getImageHeight(9) / 8;
        // The shift binds looser than the minus, so this is (240 - width) / 2. For example, width
        // 100 gives x 70.
        int x = 240 - getImageWidth(9) >> 1;
        int y = 320 - frameHeight - 10;

        // Anchor 17 is HCENTER | TOP, so x 120 centres the title on the 240-pixel screen.
        graphics.drawImage(getImage(34), 120, 0, 17);

        animTick++;
        drawTiledFrame(cursorIndex, getImage(9), x, y - 12, 0, graphics, width, frameHeight);

        // The arrows sway by animTick % 7, that is 0 to 6 pixels. animTick is a byte, so after 127
        // it wraps negative and the offset runs 0 to -6.
        drawImageAt(graphics, getImage(37), 120 - width / 2 - 26 - animTick % 7, y - 7, 0, 0);

        drawImageAt(graphics, getImage(37), 120 + width / 2 + 12 + animTick % 7, y - 7, 1, 0);

        handleDirectionKey(pressedKey, 7, 1);

        if (!isFireKey(pressedKey)) {
            return;
        }

        switch (cursorIndex) {
            case 0:
                openScreen(22, 22, false);
                break;

            case 1:
                // Continue only opens when save slot 1 has data. Otherwise the press does nothing.
                if (hasSaveData(1)) {
                    openScreen(4, 3, false);
                }

                break;

            case 6:
                returnScreen = 2;

                openScreen(8, 8, true);

                break;

            case 5:
                returnScreen = 2;

                openScreen(7, 7, true);

                break;

            case 4:
                returnScreen = 2;

                openScreen(5, 5, true);

                break;

            case 3:
                openScreen(6, 6, true);
                break;

            case 7:
                currentScreen = 16;
                break;

            case 2:
                currentScreen = 24;
        }

    }

    /**
     * On the purchase screens (35 to 42) an interruption changes nothing, so a running send keeps
     * its screen.
     */
    protected final void hideNotify() {
        if ((currentScreen >= 35) && (currentScreen <= 42)) {
            return;
        }

        stopMusic();

        // The screen to go back to is stored in resumeScreen only once, so a second hide while
        // paused does not overwrite it with 9.
        if (currentScreen != 9) {
            resumeScreen = currentScreen;
            currentScreen = 9;
        }
    }

    public final void run() {
        while (true) {
            // Every exception is swallowed, so the frame loop never ends, even when interrupted.
            try {
                long frameTime = System.currentTimeMillis();

                switch (currentScreen) {
                    case 35:
                        // confirmState 10 means the send was confirmed. Setting 11 first keeps the
                        // next frame from starting it again.
                        if (confirmState == 10) {
                            confirmState = 11;

                            // At most endIndex - startIndex sends. The loop goes on to the next
                            // send only while advance() returns true or pauseEnabled is set. A failed
                            // send stops it and goes to screen 41. Completion goes to screen 42.
                            // cameraTargetX remembers the screen to return to.
                            for (int i = effect.startIndex; i < effect.endIndex; i++) {
                                if (!sendSms(pendingText, currentMap)) {
                                    confirmState = 0;
                                    cameraTargetX = currentScreen;

                                    currentScreen = 41;
                                    break;
                                }

                                confirmState = 0;

                                if (effect.advance()) {
                                    cameraTargetX = currentScreen;
                                    currentScreen = 42;
                                } else {
                                    if (!pauseEnabled) {
                                        break;
                                    }

                                }

                            }

                        }

                        break;

                    case 36:
                        if (confirmState == 10) {
                            confirmState = 11;

                            for (int i = attackTip.startIndex; i < attackTip.endIndex; i++) {
                                if (!sendSms(pendingText, currentMap)) {
                                    confirmState = 0;
                                    cameraTargetX = currentScreen;

                                    currentScreen = 41;
                                    break;
                                }

                                confirmState = 0;

                                if (attackTip.advance()) {
                                    cameraTargetX = currentScreen;
                                    currentScreen = 42;
                                } else {
                                    if (!pauseEnabled) {
                                        break;
                                    }

                                }

                            }

                        }

                        break;

                    case 37:
                        if (confirmState == 10) {
                            confirmState = 11;

                            for (int i = battleSequence.startIndex; i < battleSequence.endIndex; i++) {
                                if (!sendSms(pendingText, currentMap)) {
                                    confirmState = 0;
                                    cameraTargetX = currentScreen;

                                    currentScreen = 41;
                                    break;
                                }

                                confirmState = 0;

                                if (battleSequence.advance()) {
                                    cameraTargetX = currentScreen;
                                    currentScreen = 42;
                                } else {
                                    if (!pauseEnabled) {
                                        break;
                                    }

                                }

                            }

                        }

                        // Key 6 asks for confirmation only from the idle state. Key 7 cancels and
                        // goes back to screen 22 with cursor 1.
                        if (pressedKey == 6) {
                            if (confirmState == 0) {
                                confirmState = 1;

                            }

                        } else if (pressedKey == 7) {
                            confirmState = 0;
                            cursorIndex = 1;
                            currentScreen = 22;
                            // taken here, so the paint of screen 22 does not read it as its own back key
                            pressedKey = 0;
                        }

                        break;

                    case 38:
                        if (confirmState == 10) {
                            confirmState = 11;

                            for (int i = bonusTimer.startIndex; i < bonusTimer.endIndex; i++) {
                                if (!sendSms(pendingText, currentMap)) {
                                    confirmState = 0;
                                    cameraTargetX = currentScreen;

                                    currentScreen = 41;
                                    break;
                                }

                                confirmState = 0;

                                if (bonusTimer.advance()) {
                                    cameraTargetX = currentScreen;
                                    currentScreen = 42;
                                } else {
                                    if (!pauseEnabled) {
                                        break;
                                    }

                                }

                            }

                        }

                        break;

                    case 39:
                        if (confirmState == 10) {
                            confirmState = 11;

                            for (int i = angerTip.startIndex; i < angerTip.endIndex; i++) {
                                if (!sendSms(pendingText, currentMap)) {
                                    confirmState = 0;
                                    cameraTargetX = currentScreen;

                                    currentScreen = 41;
                                    break;
                                }

                                confirmState = 0;

                                if (angerTip.advance()) {
                                    cameraTargetX = currentScreen;
                                    currentScreen = 42;
                                } else {
                                    if (!pauseEnabled) {
                                        break;
                                    }

                                }

                            }

                        }

                        break;

                    case 40:
                        if (confirmState == 10) {
                            confirmState = 11;

                            for (int i = background2.startIndex; i < background2.endIndex; i++) {
                                if (!sendSms(pendingText, currentMap)) {
                                    confirmState = 0;
                                    cameraTargetX = currentScreen;

                                    currentScreen = 41;
                                    break;
                                }

                                confirmState = 0;

                                if (background2.advance()) {
                                    cameraTargetX = currentScreen;
                                    currentScreen = 42;
                                } else {
                                    if (!pauseEnabled) {
                                        break;
                                    }

                                }

                            }

                        }
                }

                repaint();

                serviceRepaints();

                Thread.yield();

                // keep a frame time of 50 ms, doubled in fast-forward mode
                if ((frameTime = System.currentTimeMillis() - frameTime) < 50L) {
                    // For example, 20 ms of work sleeps 30 ms, or 60 ms in fast-forward. Frames
                    // slower than 50 ms do not sleep at all.
                    frameTime = 50L - frameTime;

                    if (slowMotion) {
                        frameTime <<= 1;
                    }

                    Thread.sleep(frameTime);
                }
            } catch (Exception e) {
            }
        }
    }
	private String titleText, sectionName;
	private int indexA, indexB;
	private boolean flagC;
	private String saveScript;
	private int indexE;
	private int indexF;
	private byte tapTicks;
	private int firstTapKey;

	private static Resource loadSpriteSheet(String fileName) {
		try {
			Resource resource = new Resource();
			DataInputStream dataInputStream;
			// Layout: box mode byte, one skipped byte, u16 clip count with five fields per clip,
			// u16 frame count, then per frame two 4-byte boxes (mode 3 only) and a u8 part count
			// with a short plus three signed bytes per part, and finally the actions.
			byte boxMode = (dataInputStream
					= openResourceStream(new StringBuffer().append("/").append(fileName).toString())).readByte();
			dataInputStream.readByte();
			int clipCount;
			resource.clips = new short[(clipCount = dataInputStream.readUnsignedShort()) * 5];
			for (int clip = 0; clip < clipCount; clip++) {
				resource.clips[clip * 5] = (short) dataInputStream.readUnsignedShort();
				resource.clips[clip * 5 + 1] = (short) dataInputStream.readUnsignedShort();
				resource.clips[clip * 5 + 2] = (short) dataInputStream.readUnsignedShort();
				resource.clips[clip * 5 + 3] = (short) (dataInputStream.readUnsignedByte() & 0xff);
				resource.clips[clip * 5 + 4] = (short) (dataInputStream.readUnsignedByte() & 0xff);
			}
			int frameCount;
			resource.frames = new short[frameCount = dataInputStream.readUnsignedShort()][];
			byte[][] firstRaw = new byte[frameCount][];
			byte[][] secondRaw = new byte[frameCount][];
			byte[][] firstMirroredRaw = new byte[frameCount][];
			byte[][] secondMirroredRaw = new byte[frameCount][];
			// 1 allocates the first box set, 2 the second, 3 both
			switch (boxMode) {
				case 1: {
					resource.bodyBoxTable = new short[frameCount][];
					resource.bodyBoxTableMirrored = new short[frameCount][];
					firstRaw = new byte[frameCount][];
					firstMirroredRaw = new byte[frameCount][];
					break;
				}
				case 2: {
					resource.attackBoxTable = new short[frameCount][];
					resource.attackBoxTableMirrored = new short[frameCount][];
					secondRaw = new byte[frameCount][];
					secondMirroredRaw = new byte[frameCount][];
					break;
				}
				case 3: {
					resource.bodyBoxTable = new short[frameCount][];
					resource.attackBoxTable = new short[frameCount][];
					resource.bodyBoxTableMirrored = new short[frameCount][];
					resource.attackBoxTableMirrored = new short[frameCount][];
					firstRaw = new byte[frameCount][];
					secondRaw = new byte[frameCount][];
					firstMirroredRaw = new byte[frameCount][];
					secondMirroredRaw = new byte[frameCount][];
					break;
				}
			}
			for (int frame = 0; frame < frameCount; frame++) {
				switch (boxMode) {
					case 3: {
						resource.bodyBoxTable[frame] = new short[4];
						resource.bodyBoxTableMirrored[frame] = new short[4];
						firstRaw[frame] = new byte[4];
						firstMirroredRaw[frame] = new byte[4];
						dataInputStream.read(firstRaw[frame], 0, 4);
						resource.attackBoxTable[frame] = new short[4];
						resource.attackBoxTableMirrored[frame] = new short[4];
						secondRaw[frame] = new byte[4];
						secondMirroredRaw[frame] = new byte[4];
						dataInputStream.read(secondRaw[frame], 0, 4);
						break;
					}
				}
				int partCount;
				resource.frames[frame] = new short[(partCount = dataInputStream.readUnsignedByte()) << 2];
				// Only the clip index is 16-bit; flags and both offsets are signed bytes widened
				// to short.
				for (int part = 0; part < partCount << 2; part++)
					if (part % 4 == 0)
						resource.frames[frame][part] = dataInputStream.readShort();
					else
						resource.frames[frame][part] = dataInputStream.readByte();
			}
			if (boxMode == 3) {
				for (int row = 0; row < firstRaw.length; row++) {
					for (int col = 0; col < firstRaw[0].length; col++)
						resource.bodyBoxTable[row][col] = firstRaw[row][col];
				}
				for (int row = 0; row < firstMirroredRaw.length; row++) {
					for (int col = 0; col < firstMirroredRaw[0].length; col++)
						resource.bodyBoxTableMirrored[row][col] = firstMirroredRaw[row][col];
				}
				for (int row = 0; row < secondRaw.length; row++) {
					for (int col = 0; col < secondRaw[0].length; col++)
						resource.attackBoxTable[row][col] = secondRaw[row][col];
				}
				for (int row = 0; row < secondMirroredRaw.length; row++) {
					for (int col = 0; col < secondMirroredRaw[0].length; col++)
						resource.attackBoxTableMirrored[row][col] = secondMirroredRaw[row][col];
				}
				for (int box = 0; box < firstRaw.length; box++) {
					// Mirroring swaps the horizontal extents and negates them: box [-5, 0, 10, 20]
					// becomes [-10, 0, 5, 20]. The vertical values are kept.
					resource.bodyBoxTableMirrored[box][0] = (byte) -resource.bodyBoxTable[box][2];
					resource.bodyBoxTableMirrored[box][2] = (byte) -resource.bodyBoxTable[box][0];
					resource.bodyBoxTableMirrored[box][1] = resource.bodyBoxTable[box][1];
					resource.bodyBoxTableMirrored[box][3] = resource.bodyBoxTable[box][3];
					resource.attackBoxTableMirrored[box][0] = (byte) -resource.attackBoxTable[box][2];
					resource.attackBoxTableMirrored[box][2] = (byte) -resource.attackBoxTable[box][0];
					resource.attackBoxTableMirrored[box][1] = resource.attackBoxTable[box][1];
					resource.attackBoxTableMirrored[box][3] = resource.attackBoxTable[box][3];
				}
			}
			int actionCount;
			// Each action is a u8 step count and then (frame short, duration byte) pairs.
			resource.actionLengths = new byte[actionCount = dataInputStream.readUnsignedShort()];
			resource.actionSteps = new short[actionCount][];
			for (int action = 0; action < actionCount; action++) {
				int stepCount;
				resource.actionLengths[action] = (byte) (stepCount = dataInputStream.readUnsignedByte());
				resource.actionSteps[action] = new short[stepCount << 1];
				for (int step = 0; step < stepCount << 1; step++)
					if (step % 2 == 0)
						resource.actionSteps[action][step] = dataInputStream.readShort();
					else
						resource.actionSteps[action][step] = dataInputStream.readByte();
			}
			closeStream(dataInputStream);
			return resource;
		} catch (Exception exception) {
			new StringBuffer().append("err--- ").append(fileName).toString();
			logError(exception, new StringBuffer().append("fileNameFailed = ").append(fileName).toString());
			return null;
		}
	}

	private static Resource loadSpriteSheetBasic(String fileName) {
		try {
			Resource resource = new Resource();
			DataInputStream dataInputStream;
			int count;
			// This format has no header bytes, always has both boxes as 16-bit values, stores all
			// boxes before any frame parts, and stores every part field as a short.
			resource.clips = new short[(count = (dataInputStream = openResourceStream(new StringBuffer().append("/").append(fileName).toString()))
					.readUnsignedShort()) * 5];
			for (int clip = 0; clip < count; clip++) {
				resource.clips[clip * 5] = (short) dataInputStream.readUnsignedShort();
				resource.clips[clip * 5 + 1] = (short) dataInputStream.readUnsignedShort();
				resource.clips[clip * 5 + 2] = (short) dataInputStream.readUnsignedShort();
				resource.clips[clip * 5 + 3] = (short) (dataInputStream.readUnsignedByte() & 0xff);
				resource.clips[clip * 5 + 4] = (short) (dataInputStream.readUnsignedByte() & 0xff);
			}
			resource.frames = new short[count = dataInputStream.readUnsignedShort()][];
			resource.bodyBoxTable = new short[count][];
			resource.attackBoxTable = new short[count][];
			resource.bodyBoxTableMirrored = new short[count][];
			resource.attackBoxTableMirrored = new short[count][];
			for (int frame = 0; frame < count; frame++) {
				resource.bodyBoxTable[frame] = new short[4];
				resource.bodyBoxTableMirrored[frame] = new short[4];
				resource.attackBoxTable[frame] = new short[4];
				resource.attackBoxTableMirrored[frame] = new short[4];
			}
			for (int frame = 0; frame < count; frame++) {
				resource.bodyBoxTable[frame][0] = dataInputStream.readShort();
				resource.bodyBoxTable[frame][1] = dataInputStream.readShort();
				resource.bodyBoxTable[frame][2] = dataInputStream.readShort();
				resource.bodyBoxTable[frame][3] = dataInputStream.readShort();
				resource.attackBoxTable[frame][0] = dataInputStream.readShort();
				resource.attackBoxTable[frame][1] = dataInputStream.readShort();
				resource.attackBoxTable[frame][2] = dataInputStream.readShort();
				resource.attackBoxTable[frame][3] = dataInputStream.readShort();
			}
			for (int box = 0; box < resource.bodyBoxTable.length; box++) {
				resource.bodyBoxTableMirrored[box][0] = (short) -resource.bodyBoxTable[box][2];
				resource.bodyBoxTableMirrored[box][2] = (short) -resource.bodyBoxTable[box][0];
				resource.bodyBoxTableMirrored[box][1] = resource.bodyBoxTable[box][1];
				resource.bodyBoxTableMirrored[box][3] = resource.bodyBoxTable[box][3];
				resource.attackBoxTableMirrored[box][0] = (short) -resource.attackBoxTable[box][2];
				resource.attackBoxTableMirrored[box][2] = (short) -resource.attackBoxTable[box][0];
				resource.attackBoxTableMirrored[box][1] = resource.attackBoxTable[box][1];
				resource.attackBoxTableMirrored[box][3] = resource.attackBoxTable[box][3];
			}
			for (int frame = 0; frame < count; frame++) {
				int partCount;
				resource.frames[frame] = new short[(partCount = dataInputStream.readByte()) << 2];
				for (int part = 0; part < partCount << 2; part++)
					resource.frames[frame][part] = dataInputStream.readShort();
			}
			resource.actionLengths = new byte[count
					= dataInputStream.readUnsignedShort()];
			resource.actionSteps = new short[count][];
			for (int action = 0; action < count; action++) {
				int stepCount;
				resource.actionLengths[action] = (byte) (stepCount = dataInputStream.readUnsignedByte());
				resource.actionSteps[action] = new short[stepCount << 1];
				for (int step = 0; step < stepCount << 1; step++)
					if (step % 2 == 0)
						resource.actionSteps[action][step] = dataInputStream.readShort();
					else
						resource.actionSteps[action][step] = dataInputStream.readByte();
			}
			closeStream(dataInputStream);
			return resource;
		} catch (Exception exception) {
			logError(exception, new StringBuffer().append("fileNameFailed = ").append(fileName).toString());
			return null;
		}
	}

	private Resource sheetFor(int[] imageIndexes) {
		// The last imageIds entry is the cache slot of the Resource; the other entries are image
		// slots that clips refer to.
		short cacheSlot = (short) imageIndexes[imageIndexes.length - 1];
		return (Resource) resourceCache[cacheSlot];
	}

	private void drawActor(Graphics g, Sprite sprite, int offsetX, int offsetY, boolean skipAnimation, boolean mirrored, boolean flipped) {
		if (!sprite.hidden) {
			int[] indices = sprite.imageIds;
			int frame = sprite.fixedFrame != -1 ? sprite.fixedFrame : sprite.animState[0];
			int spriteX = offsetX, spriteY = offsetY;
			boolean flipX = mirrored;
			int flipY = 0;
			Resource resource = sheetFor(indices);
			short[] parts = resource.frames[frame];
			short[] clips = resource.clips;
			// Each part is four shorts: clip index, flag bits, x offset, y offset. A clip is five
			// shorts in clips: image slot in imageIds, srcX, srcY, width, height.
			for (int i = 0, count = parts.length; i < count; i += 4) {
				int index = (parts[i] & 0xffff) * 5;
				int partFlags = parts[i + 1] & 0xff;
				int imageId = indices[clips[index]];
				short srcX = clips[index + 1];
				short srcY = clips[index + 2];
				short width = clips[index + 3];
				short height = clips[index + 4];
				boolean flip = (flipX ^ ((partFlags & 1) != 0));
				int partFlipY = flipY ^ ((partFlags & 2) != 0 ? 1 : 0);
				// Flag bit 0 mirrors a part horizontally, bit 1 vertically. A mirrored part is
				// drawn at origin minus offset minus width: origin 100, offset 10, width 20 gives
				// 70..90, the mirror image of 110..130.
				int x = flipX ? spriteX - parts[i + 2] : spriteX + parts[i + 2];
				int y = flipY != 0 ? spriteY - parts[i + 3] : spriteY + parts[i + 3];
				x -= flip ? width : 0;
				y -= partFlipY != 0 ? height : 0;
				int mode = (!flip && partFlipY == 0) ? 0 : ((flip && partFlipY == 0)
						? 1 : (!flip && partFlipY != 0) ? 2 : 3);
				drawRegionFlipped(g, (Image) resourceCache[imageId], srcX, srcY, width, height, mode, x, y, 0);
			}
			if (!skipAnimation && sprite.fixedFrame == -1 && !sprite.frozen) {
				resource = sheetFor(sprite.imageIds);
				sprite.animState[3]++;
				// The odd entry of each step pair is its duration in ticks. Past the last step the
				// action restarts at loopStep (or 0) and animDone is true for that one tick.
				if (sprite.animState[3] >= resource.actionSteps[sprite.animState[1]][(sprite.animState[2] << 1) + 1]) {
					sprite.animState[2]++;
					if (sprite.animState[2] > resource.actionLengths[sprite.animState[1]] - 1) {
						sprite.animState[2] = sprite.loopStep != -1 ? sprite.loopStep : 0;
						// flipX is reused here as the end-of-action flag; drawing for this frame
						// is already finished.
						flipX = true;
					} else
						flipX = false;
					sprite.animState[0] = frameAt(resource, sprite.animState[1], sprite.animState[2]);
					sprite.animState[3] = 0;
				} else
					flipX = false;
				sprite.animDone = flipX;
			}
		}
	}

	private void drawImageAt(Graphics g, Image image, int originX, int originY, int flipMode, int anchor) {
		drawRegionFlipped(g, image, 0, 0, image.getWidth(), image.getHeight(), flipMode, originX, originY, anchor);
	}

	private void drawTiledFrame(int cellIndex, Image image, int originX, int originY, int groupId, Graphics g, int cellWidth, int cellHeight) {
		if (cellIndex == -1)
			return;
		// Cells are numbered row-major: a 96-wide image with 32-wide cells has 3 columns, so
		// cellIndex 4 reads from x 32, y cellHeight.
		int columns = image.getWidth() / cellWidth;
		drawRegionFlipped(g, image, cellIndex % columns * cellWidth, cellIndex / columns * cellHeight, cellWidth,
				cellHeight, 0, originX, originY, 0);
	}

	private static void drawRegionFlipped(Graphics g, Image image, int srcX, int srcY, int width, int height,
										  int transform, int originX, int originY, int anchor) {
		try {
			// transforms 1 and 2 are swapped before drawing
			if (transform == 2)
				transform = 1;
			else if (transform == 1)
				transform = 2;
			g.drawRegion(image, srcX, srcY, width, height, transform, originX, originY, anchor);
		} catch (Exception exception) {
		}
	}

	// offsets that move a box of the given size to a Graphics anchor combination
	private static int[] anchorOffset(int anchor, int width, int height) {
		int offsetX = 0;
		int offsetY = 0;
		// Cases are Graphics anchor sums: 3 = HCENTER|VCENTER, 17 = HCENTER|TOP, 24 = RIGHT|TOP, 6
		// = LEFT|VCENTER, 40 = RIGHT|BOTTOM, 33 = HCENTER|BOTTOM, 36 = LEFT|BOTTOM, 10 =
		// RIGHT|VCENTER. Any other value gives top-left. Width 50 with anchor 3 shifts x by -25.
		switch (anchor) {
			case 3:
				offsetX = width >> 1;
				offsetY = height >> 1;
				break;
			case 17:
				offsetX = width >> 1;
				break;
			case 24:
				offsetX = width;
				break;
			case 6:
				offsetY = height >> 1;
				break;
			case 40:
				offsetX = width;
				offsetY = height;
				break;
			case 33:
				offsetX = width >> 1;
				offsetY = height;
				break;
			case 36:
				offsetY = height;
				break;
			case 10:
				offsetX = width;
				offsetY = height >> 1;
		}
		return new int[]{-offsetX, -offsetY};
	}

	private static void drawAlignedString(Graphics g, String text, int originX, int originY, int anchor) {
		int[] offsets = anchorOffset(anchor, font.stringWidth(text), lineHeight);
		// Anchor 0 is treated as TOP|LEFT, since the offsets already moved the text.
		g.drawString(text, originX + offsets[0], originY + offsets[1], 0);
	}

	static ObjectList wrapText(String source, Font font, int maxWidth, char separator) {
		ObjectList objectList = new ObjectList();
		try {
			String paddedSource;
			char c;
			boolean atSeparator;
			boolean tooWide;
			// Appending the separator makes the last line end at a separator, so it is always
			// emitted.
			int length = (paddedSource = new StringBuffer().append(source).append(separator).toString()).length();
			int index = 0, breakAt = 0;
			int lineStart = 0;
			for (; index < length; index++) {
				atSeparator = ((c = paddedSource.charAt(index)) == separator);
				if ((((c == ' ') || (c == ',')) && isLatin1(c)) || atSeparator || (!isLatin1(c)))
					breakAt = index;
				tooWide = font.stringWidth(paddedSource.substring(lineStart, index + 1)) > maxWidth;
				// On overflow the line ends before the character that made it too wide, and that
				// character starts the next line. At a separator the separator itself is dropped.
				if (tooWide || (atSeparator)) {
					if (tooWide)
						breakAt = index;
					objectList.add(paddedSource.substring(lineStart, breakAt));
					if (atSeparator)
						lineStart = breakAt + 1;
					else
						lineStart = breakAt;
				}
			}
		} catch (Exception exception) {
			logError(exception, "subS");
		}
		return objectList;
	}

	private static boolean isLatin1(char c) {
		// The cast to short makes characters at or above 0x8000 negative, so they also count as
		// true; 255 itself counts as false.
		return ((short) c < 255);
	}

	private void drawHudImage(Graphics g, int mode, Image image, int width) {
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		switch (mode) {
			case 0:
			case 1:
			case 4:
				// The image holds two half-width cells; positions assume a 240 by 320 screen with
				// a 1-pixel margin and a 2-pixel bottom margin.
				drawTiledFrame(0, image, 1, 320 - imageHeight - 2, 0, g, imageWidth / 2, imageHeight);
				break;
			case 2:
			case 8:
				drawTiledFrame(1, image, 240 - imageWidth / 2 - 1, 320 - imageHeight - 2, 0, g, imageWidth / 2, imageHeight);
				break;
			case 3:
			case 9:
			case 12:
				drawTiledFrame(0, image, 1, 320 - imageHeight - 2, 0, g, imageWidth / 2, imageHeight);
				drawTiledFrame(1, image, 240 - imageWidth / 2 - 1, 320 - imageHeight - 2, 0, g, imageWidth / 2, imageHeight);
				break;
		}
	}

	private void drawHud(Graphics g, int mode, Image image) {
		drawHudImage(g, 1, image, 320);
	}

	private void saveGame() {
		RecordStore recordStore = null;
		try {
			statusText = "保存中";
			recordStore = RecordStore.openRecordStore("chenz", true);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			// Record layout: UTF string, score int, level int, flag boolean; loadGame reads the
			// same order back.
			dataOutputStream.writeUTF(saveScript);
			dataOutputStream.writeInt(score);
			dataOutputStream.writeInt(player.level);
			dataOutputStream.writeBoolean(manChosen);
			byte[] recordData = byteArrayOutputStream.toByteArray();
			// The first save adds the record, which is id 1 in a new store; later saves overwrite
			// id 1.
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, recordData, 0, recordData.length);
			} else {
				recordStore.addRecord(recordData, 0, recordData.length);
			}
			recordStore.closeRecordStore();
			dataOutputStream.close();
			statusText = "保存成功 tester01 BT";
		} catch (Exception exception) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e1) {}
			statusText = "保存失败";
		}
	}

	private ObjectList loadGame(int groupId) {
		RecordStore recordStore = null;
		try {
			ObjectList objectList = new ObjectList();
			statusText = "读取中";
			// Opening without create throws when no store exists, so a missing save returns null
			// like any other read error.
			recordStore = RecordStore.openRecordStore("chenz", false);
			byte[] recordData = recordStore.getRecord(1);
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordData);
			DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			objectList.add(dataInputStream.readUTF());
			objectList.add(new StringBuffer().append(dataInputStream.readInt()).append("").toString());
			objectList.add(new StringBuffer().append(dataInputStream.readInt()).append("").toString());
			objectList.add(new StringBuffer().append(dataInputStream.readBoolean()).append("").toString());
			recordStore.closeRecordStore();
			dataInputStream.close();
			statusText = "读取完成";
			return objectList;
		} catch (Exception exception) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e1) {}
			statusText = "读取失败";
			logError(exception, "lod");
			return null;
		}
	}

	private static boolean hasSaveData(int groupId) {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("chenz", false);
			int records = recordStore.getNumRecords();
			recordStore.closeRecordStore();
			// A missing store also gives false through the catch.
			if (records <= 0)
				return false;
			return true;
		} catch (Exception exception) {
			return false;
		}
	}

	private void trackDoubleTap(int keyCode) {
		if (firstTapKey == 0) {
			firstTapKey = keyCode;
			tapTicks = 0;
			return;
		}
		// Pressing the pending key again records it in doubleTapKey as a double press and clears the
		// pending key.
		if ((doubleTapKey == 0) & (firstTapKey == keyCode)) {
			firstTapKey = 0;
			doubleTapKey = keyCode;
			return;
		}
		// A different key arriving while a double press is recorded clears all input state.
		if ((doubleTapKey != 0) & (firstTapKey != 0) & (firstTapKey != doubleTapKey))
			resetDoubleTap();
	}

	private void updateDoubleTap() {
		// & evaluates both sides, so the counter advances even with no key pending; a first press
		// resets it to 0. Counter values 0 to 3 pass, so a second press must come within four
		// updates.
		if (((firstTapKey != 0) & (tapTicks++ >= 4)))
			resetDoubleTap();
	}

	private void resetDoubleTap() {
		tapTicks = (byte) (firstTapKey = 0);
		doubleTapKey = 0;
	}
    private static final int KEY_5 = 53;
    private Image screenBuffer;
    private Image backgroundImage;
    private String[] options;
    private static int cameraGoalX;
    private int cameraGoalY;
    private int cameraSpeedX;
    private int cameraSpeedY;
    int currentIndexPage;
    private int nextSpriteKey;
    private int enemyCount;
    private int cameraMinColumn;
    private int cameraMaxColumn;

    /** 初始化相机 */
    private void setCamera(int cameraX, int cameraY, int speedX,
                           int speedY, boolean snap) {
        this.cameraActor = null;
        cameraGoalX = cameraX;
        this.cameraGoalY = cameraY;
        this.cameraSpeedX = speedX;
        this.cameraSpeedY = speedY;
        this.catchUpSpeedX = 0;
        this.catchUpSpeedY = 0;
        if (snap) {
            // Snaps the view at once so the target sits 120 px from the left edge (half the 240 px
            // screen) and cameraOffset px from the top. The eased movement in updateCameraVars is
            // skipped.
            GameCanvas.cameraX = cameraGoalX - 120;
            GameCanvas.cameraY = this.cameraGoalY - cameraOffset;
            // Restriction is switched off for the clamp below, so the snap is bounded by the whole
            // map and not the limit columns. The saved value is put back after drawing.
            boolean prev = this.cameraLimited;
            this.cameraLimited = false;
            updateCameraVars();
            // Needed when the map is narrower than 240 px or shorter than 320 px. updateCameraVars
            // then clamps to a negative maximum, and these lines pull the view back to 0.
            if (GameCanvas.cameraX < 0) GameCanvas.cameraX = 0;
            if (GameCanvas.cameraY < 0) GameCanvas.cameraY = 0;
            // Tiles are 16 px. For example, cameraX 100 covers tile columns 6 through (100+240)>>4
            // = 21.
            firstTileX = GameCanvas.cameraX >> 4;
            firstTileY = GameCanvas.cameraY >> 4;
            lastTileX = (GameCanvas.cameraX + 240) >> 4;
            lastTileY = (GameCanvas.cameraY + 320) >> 4;
            drawTiles(firstTileX, firstTileY, lastTileX, lastTileY);
            this.cameraLimited = prev;
        }
    }

    /** 更新相机位置 */
    private void updateCameraVars() {
        if (cameraActor != null) {
            cameraGoalX = cameraActor.posX;
            cameraGoalY = cameraActor.posY;
            // A followed sprite with no speed set gets default steps of 4 px horizontal and 2 px
            // vertical.
            if (cameraSpeedY == 0) cameraSpeedY = 2;
            if (cameraSpeedX == 0) cameraSpeedX = 4;
        }

        boolean reachedTargetX = false;
        boolean reachedTargetY = false;

        // Moves right only while more than one step short of the target, so the view settles
        // within one step instead of passing it. Each step is cameraSpeedX + catchUpSpeedX.
        // catchUpSpeedX grows by 2 per frame while still more than 20 px away, which makes long
        // pans speed up.
        if (cameraX < cameraGoalX - (120 + cameraSpeedX + catchUpSpeedX)) {
            cameraX += cameraSpeedX + catchUpSpeedX;
            if (Math.abs(cameraX - (cameraGoalX - (120 + cameraSpeedX + catchUpSpeedX))) > 20)
                catchUpSpeedX += 2;
        } else if (cameraX > cameraGoalX - 120) {
            cameraX -= cameraSpeedX + catchUpSpeedX;
            if (Math.abs(cameraX - (cameraGoalX - 120)) > 20)
                catchUpSpeedX += 2;
        } else {
            catchUpSpeedX = 0;
            reachedTargetX = true;
        }

        // Same easing as the X axis, with cameraOffset in place of the 120 px half width.
        if (cameraY < cameraGoalY - (cameraOffset + cameraSpeedY + catchUpSpeedY)) {
            cameraY += cameraSpeedY + catchUpSpeedY;
            if (Math.abs(cameraY - (cameraGoalY - (cameraOffset + cameraSpeedY + catchUpSpeedY))) > 20)
                catchUpSpeedY += 2;
        } else if (cameraY > cameraGoalY - cameraOffset) {
            cameraY -= cameraSpeedY + catchUpSpeedY;
            if (Math.abs(cameraY - (cameraGoalY - cameraOffset)) > 20)
                catchUpSpeedY += 2;
        } else {
            catchUpSpeedY = 0;
            reachedTargetY = true;
        }

        int minX = 0;
        int maxX = mapPixelWidth - 240;
        int maxY = mapHeight - 320;

        // 限制相机在指定的图块列范围内
        if (cameraLimited) {
            minX = cameraMinColumn << 4;
            maxX = (cameraMaxColumn << 4) - 240;
        }

        if (cameraX <= minX) {
            cameraX = minX;
            catchUpSpeedX = 0;
            reachedTargetX = true;
        }
        // This check runs after the minX check, so maxX wins when the two bounds cross.
        if (cameraX >= maxX) {
            cameraX = maxX;
            catchUpSpeedX = 0;
            reachedTargetX = true;
        }
        if (cameraY <= 0) {
            cameraY = 0;
            catchUpSpeedY = 0;
            reachedTargetY = true;
        }
        if (cameraY >= maxY) {
            cameraY = maxY;
            catchUpSpeedY = 0;
            reachedTargetY = true;
        }

        // releaseScriptWaits fires once, on the frame both axes settle, and only while autoScroll is
        // set. The flag is then cleared so it does not fire again.
        if (reachedTargetX && reachedTargetY && autoScroll) {
            releaseScriptWaits();
            autoScroll = !autoScroll;
        }
    }

    /** 绘制信息面板 */
    private void drawInfoPanel(Graphics g, int frame, int dt) {
        if (!dialogShowing) {
            return;
        }
        g.setFont(font);

        if (speakerName != null) {
            int panelW = getImageWidth(33) / 5;
            int panelH = getImageHeight(33);
            int panelX = 240 - panelW;

            // Only an exact "玩家" uses the left-side portrait. Generic unit names match by prefix,
            // so numbered variants still match. Named characters must match exactly.
            if (speakerName.compareTo("玩家") == 0) {
                // Portrait bottoms line up at y 270, just above the text lines that start at 273.
                g.drawImage(getImage(32), 0, 270 - getImage(32).getHeight(), 0);
            } else {
                int portrait = 0;
                if (speakerName.startsWith("华工")) {
                    portrait = 0;
                } else if (speakerName.startsWith("猴子")) {
                    portrait = 1;
                } else if (speakerName.startsWith("冲撞")) {
                    portrait = 2;
                } else if (speakerName.startsWith("啤酒兵")) {
                    portrait = 3;
                } else if (speakerName.startsWith("飞刀兵")) {
                    portrait = 4;
                } else if (speakerName.compareTo("拉奥") == 0) {
                    portrait = 10;
                } else if (speakerName.compareTo("佛拉朗哥") == 0) {
                    portrait = 11;
                } else if (speakerName.compareTo("吉姆") == 0) {
                    portrait = 12;
                } else if (speakerName.compareTo("藤田武") == 0) {
                    portrait = 13;
                } else if (speakerName.compareTo("伊萨贝拉") == 0) {
                    portrait = 14;
                } else if (speakerName.compareTo("皮埃尔") == 0) {
                    portrait = 15;
                } else if (speakerName.compareTo("敌人玩家") == 0) {
                    portrait = 21;
                }

                // Values below 10 pick a frame from image 33, which holds 5 frames side by side,
                // hence its width / 5. Names that match nothing keep 0 and show the first frame.
                // Values 10 to 19 all draw image 35. 21 draws image 92 anchored by its right top
                // corner at x 240.
                if (portrait < 10) {
                    drawTiledFrame(portrait, getImage(33), panelX, 270 - panelH, 0, g, panelW, panelH);
                } else if (portrait < 20) {
                    g.drawImage(getImage(35), 240 - getImage(35).getWidth(), 270 - getImage(35).getHeight(), 0);
                } else {
                    g.drawImage(getImage(92), 240, 270 - getImage(92).getHeight(), 24);
                }
            }
        }

        if (dialogLines != null) {
            g.drawImage(getImage(4), 0, 320 - getImage(4).getHeight(), 0);
            int count = dialogLines.size();
            // Shows linesPerPage entries starting at currentIndexPage * linesPerPage. For example, 3
            // lines on page 2 show entries 6 to 8, and entries past the end are skipped.
            for (int i = 0; i < linesPerPage; i++) {
                int idx = currentIndexPage * linesPerPage + i;
                if (idx < count) {
                    g.setColor(textColor);
                    drawAlignedString(g, "" + dialogLines.get(idx), 2, 273 + lineHeight * i, 0);
                }
            }
        }
    }

    /** 处理翻页键（下一页），全部显示完后关闭面板 */
    private boolean handlePageKey(int key) {
        // Returns true once no list is shown (including after the last page closes it). Returns
        // false while pages remain or the key is not a paging key.
        if (dialogLines == null) {
            return true;
        }

        // Key code 53 and the value 5 both turn the page.
        if (key == KEY_5 || key == 5) {
            // Rounds the page count up. For example, 7 entries with 3 lines per page give 7%3=1,
            // so 1 + 7/3 = 3 pages. An empty list gives 0 pages and closes on the first press.
            int pages = dialogLines.size() % linesPerPage;//计算模数有无余数
            pages = pages == 0 ? 0 : 1;
            pages += dialogLines.size() / linesPerPage;
            if (currentIndexPage + 1 >= pages) {
                resetInput();
                dialogLines = null;
                dialogShowing = false;
                releaseScriptWaits();
                return true;
            } else {
                currentIndexPage++;
                resetInput();
            }
        }
        return false;
    }

    /*
    *  检验种类合法性
    * */
    private static boolean isValidKind(int kind) {
        // Kinds 0 to 19 inclusive count as valid.
        return kind >= 0 && kind <= 19;
    }

    private Sprite createUnit(int kind, int x, int y, int facing, String name) {
        return createUnitWithLevel(kind, x, y, 2, 1, name);
    }

    private Sprite createUnitWithLevel(int kind, int x, int y, int facing, int level, String name) {
        Sprite unit = new Sprite();
        int[] healthFrames = {17, 18};
        int[] statusFrames = {56, 57};
        // Every unit preloads frames 17/18 and 56/57, whatever its kind.
        preloadResources(healthFrames);
        preloadResources(statusFrames);

        unit.kind = (byte) kind;
        unit.level = level;

        switch (kind) {
            case 0:
            case 27: {
                if (kind != 27) {
                    unit.name = "玩家";
                }
                unit.lives = 3;
                unit.maxHp = 500;
                unit.power = 0;
                unit.maxPower = 1000;
                unit.status = 0;
                unit.width = 0x28;
                unit.height = 0x33;

                unit.skillIds = new int[]{0x0F, 0x10, 0x11, 0x04, 0x0B, 0x1F, 0x20, 0x21, 0x24};
                if (isCheatActive()) {
                    unit.skillDamage = new int[]{1010, 1010, 2010, 4000, 4000, 4000, 4000, 4000, 4000};
                } else {
                    unit.skillDamage = new int[]{0x0A, 0x14, 0x14, 0x1E, 0x1E, 0x14, 0x1E, 0x1E, 0x1E};
                }
                // On the first turn kind 0 gets the 0x32 frame set and kind 27 the 0x05 set.
                // Creating a kind 27 ends the first turn. After that manChosen decides, and
                // kinds 0 and 27 always get opposite sets.
                if (firstTurn) {
                    if (kind == 0) {
                        unit.imageIds = new int[]{0x32, 0x33, 0x35, 0x0E, 0x34};
                    }
                    if (kind == 27) {
                        unit.imageIds = new int[]{0x05, 0x06, 0x35, 0x08, 0x07};
                        firstTurn = false;
                    }
                } else {
                    if (kind == 0) {
                        if (!manChosen) {
                            unit.imageIds = new int[]{0x05, 0x06, 0x35, 0x08, 0x07};
                        } else {
                            unit.imageIds = new int[]{0x32, 0x33, 0x35, 0x0E, 0x34};
                        }
                    }
                    if (kind == 27) {
                        if (manChosen) {
                            unit.imageIds = new int[]{0x05, 0x06, 0x35, 0x08, 0x07};
                        } else {
                            unit.imageIds = new int[]{0x32, 0x33, 0x35, 0x0E, 0x34};
                        }
                    }
                }
                unit.createOverlay(healthFrames, sheetFor(healthFrames));

                unit.flashEffect = new Sprite(statusFrames, sheetFor(statusFrames));
                unit.flashEffect.hidden = true;
                break;
            }

            case 1:
                unit.maxHp = 50;
                unit.imageIds = new int[]{66, 67};
                // A negative level swaps in another first frame.
                if (unit.level < 0) unit.imageIds[0] = 113;
                unit.skillIds = new int[]{3, 4, 5, 2};
                unit.skillDamage = new int[]{10, 10, 20, 30};
                unit.createOverlay(healthFrames, sheetFor(healthFrames));
                unit.width = 30;
                unit.height = 53;
                unit.aggression = 2;
                break;

            case 2: {
                unit.maxHp = 50;
                unit.imageIds = new int[]{68, 69};
                if (unit.level < 0) unit.imageIds[0] = 116;
                unit.skillIds = new int[]{2};
                unit.skillDamage = new int[]{10};
                unit.createOverlay(healthFrames, sheetFor(healthFrames));
                unit.width = 28;
                unit.height = 48;
                unit.aggression = 4;

                int[] frames = {10, 17, 11};
                preloadResources(frames);
                unit.createProjectile(frames, sheetFor(frames));

                // 随机决定掉落物
                int dropRoll = pickWeighted(new int[]{1, 2, 50, 80});
                if (dropRoll == 1) {
                    unit.spawnKinds = new int[]{31};
                } else if (dropRoll == 2) {
                    unit.spawnKinds = new int[]{30};
                } else if (dropRoll == 50) {
                    unit.spawnKinds = new int[]{32};
                }
                break;
            }

            case 3: {
                unit.maxHp = 60;
                unit.imageIds = new int[]{68, 40};
                if (unit.level < 0) unit.imageIds[0] = 116;
                unit.skillIds = new int[]{2};
                unit.skillDamage = new int[]{10};
                unit.createOverlay(healthFrames, sheetFor(healthFrames));
                unit.width = 28;
                unit.height = 48;
                unit.aggression = 3;

                int dropRoll = pickWeighted(new int[]{1, 2, 50, 80});
                if (dropRoll == 1) {
                    unit.spawnKinds = new int[]{31};
                } else if (dropRoll == 2) {
                    unit.spawnKinds = new int[]{30};
                } else if (dropRoll == 50) {
                    unit.spawnKinds = new int[]{32};
                }
                break;
            }

            case 4: {
                unit.width = 24;
                unit.height = 50;
                unit.maxHp = 60;
                unit.imageIds = new int[]{12, 13};
                if (unit.level < 0) unit.imageIds[0] = 115;
                unit.skillIds = new int[]{2};
                unit.skillDamage = new int[]{10};
                // Only a result of 2 gives a drop here.
                int dropRoll = pickWeighted(new int[]{60, 2, 80});
                if (dropRoll == 2) {
                    unit.spawnKinds = new int[]{32};
                }
                unit.createOverlay(healthFrames, sheetFor(healthFrames));
                unit.aggression = 0;
                break;
            }

            case 6: {
                unit.maxHp = 50;
                unit.imageIds = new int[]{44, 16};
                if (unit.level < 0) unit.imageIds[0] = 114;
                unit.skillIds = new int[]{2};
                unit.skillDamage = new int[]{10};
                unit.createOverlay(healthFrames, sheetFor(healthFrames));
                unit.width = 28;
                unit.height = 48;
                unit.aggression = 1;

                int dropRoll = pickWeighted(new int[]{1, 2, 50, 80});
                if (dropRoll == 1) {
                    unit.spawnKinds = new int[]{31};
                } else if (dropRoll == 2) {
                    unit.spawnKinds = new int[]{30};
                } else if (dropRoll == 50) {
                    unit.spawnKinds = new int[]{32};
                }
                break;
            }

            case 11: {
                unit.hp = 500;
                unit.maxHp = 500;
                unit.imageIds = new int[]{58, 59, 53, 60};
                unit.skillIds = new int[]{3, 4, 5, 2};
                unit.skillDamage = new int[]{10, 10, 20, 30};
                unit.createOverlay(healthFrames, sheetFor(healthFrames));
                unit.width = 34;
                unit.height = 72;
                int[] moveWeapon = {59, 61};
                preloadResources(moveWeapon);
                unit.createProjectile(moveWeapon, sheetFor(moveWeapon));
                unit.aggression = 10;
                break;
            }

            case 12:
                unit.hp = 500;
                unit.maxHp = 500;
                unit.imageIds = new int[]{89, 90, 53, 91};
                unit.skillIds = new int[]{3, 4, 5, 2};
                unit.skillDamage = new int[]{10, 10, 20, 30};
                unit.createOverlay(healthFrames, sheetFor(healthFrames));
                unit.width = 34;
                unit.height = 72;
                unit.aggression = 11;
                break;

            case 13: {
                unit.hp = 500;
                unit.maxHp = 500;
                unit.imageIds = new int[]{93, 94, 53, 95};
                unit.skillIds = new int[]{3, 4, 5, 2};
                unit.skillDamage = new int[]{10, 10, 20, 30};
                unit.createOverlay(healthFrames, sheetFor(healthFrames));
                unit.width = 34;
                unit.height = 72;
                int[] moveWeapon = {94, 96};
                preloadResources(moveWeapon);
                unit.createProjectile(moveWeapon, sheetFor(moveWeapon));
                unit.aggression = 10;
                break;
            }

            case 14: {
                unit.hp = 500;
                unit.maxHp = 500;
                unit.imageIds = new int[]{97, 98, 53, 99};
                unit.skillIds = new int[]{3, 4, 5, 2};
                unit.skillDamage = new int[]{10, 10, 20, 30};
                unit.createOverlay(healthFrames, sheetFor(healthFrames));
                unit.width = 34;
                unit.height = 72;
                int[] moveWeapon = {98, 100};
                preloadResources(moveWeapon);
                unit.createProjectile(moveWeapon, sheetFor(moveWeapon));
                unit.aggression = 10;
                break;
            }

            case 15: {
                unit.hp = 500;
                unit.maxHp = 500;
                unit.imageIds = new int[]{101, 102, 53, 103};
                unit.skillIds = new int[]{3, 4, 5, 2};
                unit.skillDamage = new int[]{10, 10, 20, 30};
                unit.createOverlay(healthFrames, sheetFor(healthFrames));
                unit.width = 34;
                unit.height = 72;
                int[] moveWeapon = {102, 104};
                preloadResources(moveWeapon);
                unit.createProjectile(moveWeapon, sheetFor(moveWeapon));
                unit.aggression = 10;
                break;
            }

            case 16: {
                unit.hp = 500;
                unit.maxHp = 500;
                unit.imageIds = new int[]{105, 106, 53, 107};
                unit.skillIds = new int[]{3, 4, 5, 2};
                unit.skillDamage = new int[]{10, 10, 20, 30};
                unit.createOverlay(healthFrames, sheetFor(healthFrames));
                unit.width = 34;
                unit.height = 72;
                int[] moveWeapon = {106, 108};
                preloadResources(moveWeapon);
                unit.createProjectile(moveWeapon, sheetFor(moveWeapon));
                unit.aggression = 10;
                break;
            }

            case 20:
                unit.width = 16;
                unit.height = 34;
                unit.depth = 6;
                break;

            case 23:
                unit.imageIds = new int[]{46, 47};
                break;

            case 24:
                unit.width = 46;
                unit.height = 70;
                unit.depth = 10;
                unit.hp = 100;
                unit.maxHp = 100;
                unit.spawnKinds = new int[]{31};
                unit.animState[0] = 0;
                unit.createOverlay(healthFrames, sheetFor(healthFrames));
                unit.imageIds = new int[]{62, 63};
                break;

            case 25:
                unit.width = 60;
                unit.height = 60;
                unit.depth = 1;
                unit.hp = 1;
                unit.maxHp = 1;
                unit.skillIds = new int[]{3, 4, 5, 2};
                unit.skillDamage = new int[]{10, 10, 20, 30};
                unit.spawnKinds = new int[]{31};
                unit.animState[1] = 0;
                unit.createOverlay(healthFrames, sheetFor(healthFrames));
                unit.imageIds = new int[]{64, 112, 65};
                break;

            case 30:
                unit.width = 25;
                unit.height = 30;
                unit.depth = 20;
                unit.maxHp = 300;
                unit.animState[1] = 0;
                unit.imageIds = new int[]{21, 22};
                break;

            case 31:
                unit.width = 25;
                unit.height = 30;
                unit.depth = 20;
                unit.maxHp = 150;
                unit.animState[1] = 1;
                unit.imageIds = new int[]{21, 22};
                break;

            case 32:
                unit.width = 25;
                unit.height = 30;
                unit.depth = 20;
                unit.maxHp = 50;
                unit.animState[1] = 2;
                unit.imageIds = new int[]{21, 22};
                break;

            case 42:
                unit.imageIds = new int[]{71, 72, 73, 74};
                break;

            case 43:
                unit.imageIds = new int[]{75, 76, 77, 78};
                break;

            case 44:
                unit.imageIds = new int[]{79, 80, 81};
                break;

            case 45:
                unit.imageIds = new int[]{82, 83, 84};
                break;

            case 46:
                unit.imageIds = new int[]{85, 86, 87, 88};
                break;

            case 47:
                unit.imageIds = new int[]{38, 39};
                break;

            case 48:
                unit.imageIds = new int[]{15, 31};
                break;

            case 49:
                unit.imageIds = new int[]{109, 32, 92, 110};
                break;

            default:
                unit.width = tileWidth;
                unit.height = tileHeight;
                break;
        }

        preloadResources(unit.imageIds);
        unit.sheet = sheetFor(unit.imageIds);
        // hp always ends equal to maxHp, replacing any hp set in the switch.
        unit.hp = unit.maxHp;
        // id is a unique, increasing key given in creation order. indexOfUnitId looks units up
        // by it.
        unit.id = nextSpriteKey;

        setUnitPosition(unit, x, y);
        unit.setDirection(facing);
        // The name argument replaces any name set in the switch.
        unit.name = name;

        // enemyCount counts created units of kinds 1 to 19. Kinds 0 and 27 are excluded.
        if (isValidKind(unit.kind) && unit.kind != 0 && unit.kind != 27) {
            enemyCount++;
        }

        spriteList.add(unit);
        nextSpriteKey++;
        return unit;
    }

    /** 坐标为 999 时保持该轴不变 */
    private void setUnitPosition(Sprite unit, int tileX, int tileY) {
        // 999 is a sentinel that leaves that axis unchanged. toPixels still gets both arguments,
        // and only the matching component is used.
        if (tileX != 999) {
            unit.posX = toPixels(tileX, tileY)[0];
        }
        if (tileY != 999) {
            unit.posY = toPixels(tileX, tileY)[1];
        }
        // groundY is reset to posY even when posY was left unchanged.
        unit.groundY = unit.posY;
    }

    private void showHitSpark(Sprite unit, boolean aboveTile, int baseY) {
        unit.overlay.hidden = false;
        if (aboveTile) {
            // unit.y is the foot, so this puts the bar at the top of the sprite. For example,
            // height 72 puts it at y-72, or at y-36-30 = y-66 in the other branch.
            unit.overlay.posY = unit.posY - unit.height;
        } else {
            unit.overlay.posY = unit.posY - (unit.height >> 1) - 30;
        }
        setAnimation(unit.overlay, 1, unit.getDirection(), true);
    }

    private void launchProjectile(Sprite unit, int type) {
        unit.projectile.hidden = false;
        // Default label height is 120 px above the foot. Kind 2 and kinds 13 to 16 override it.
        unit.projectile.posY = unit.posY - 120;
        if (unit.kind == 2) {
            unit.projectile.posY = unit.posY - 40;
        } else if (unit.kind == 0xD || unit.kind == 0xE || unit.kind == 0xF) {
            unit.projectile.posY = unit.posY - 45;
        } else if (unit.kind == 0x10) {
            unit.projectile.posY = unit.posY;
        }
        unit.projectile.groundY = unit.groundY;
        // States 1, 9 and 5 put the label on the left with a z offset of -15. All other states put
        // it on the right with +15.
        unit.projectile.posX = unit.posX + (unit.getDirection() == 1 || unit.getDirection() == 9 || unit.getDirection() == 5 ? -unit.width : unit.width);
        unit.projectile.velX = unit.getDirection() == 1 || unit.getDirection() == 9 || unit.getDirection() == 5 ? -15 : 15;
        setAnimation(unit.projectile, 0, unit.getDirection(), true);
    }

    private Sprite getUnit(int index) {
        return (Sprite) spriteList.get(index);
    }

    /*
    * 根据单位名字获取id，没有就返回-1
    * */
    private int indexOfUnitName(String name) {
        // "-1" and "-2" pass through as their special values without a search.
        if (name.equals("-1")) {
            return -1;
        }
        if (name.equals("-2")) {
            return -2;
        }
        // "玩家" always maps to index 0, even when the list is empty, so the player is expected at
        // index 0.
        if (name.equals("玩家")) {
            return 0;
        }
        // When names repeat, the first match in list order wins.
        for (int i = 0; i < spriteList.size(); i++) {
            if (name.equals(getUnit(i).name)) {
                return i;
            }
        }
        return -1;
    }

    private int indexOfUnitId(int target) {
        for (int i = 0; i < spriteList.size(); i++) {
            // Returns the list index, not the layer key. The two differ once objects are removed
            // or reordered.
            if (((Sprite) spriteList.get(i)).id == target) {
                return i;
            }
        }
        return -1;
    }
    private String firstText;
    private String secondText;
    private boolean mapLoaded;
    private int keyCode;
    private int keyState;
    private int menuCount;
    public String sceneName;
    private Sprite partner;
    private GameMidlet midlet;
    private int markX;
    private int markY;
    private static int[] tilesetColumns;
    private byte shakeStep;
    private byte shakeType;
    private byte shakeTimes;
    private short fadeHeight;
    private byte fadeType;
    private byte torchTimer;
    private byte blinkTimer;
    private Image[] decorImages;
    private int layerCount;
    private int shakeOffsetX;
    private int shakeOffsetY;
    private Sprite targetPerson;
    private Sprite talkingPerson;

    /**
     * -1 keeps only the first entry and sets nextSpriteKey to 1. -2 empties the list and drops the
     * talking and target references. Any other index removes just that entry.
     */
    private void removeScenePerson(int index) {
        if (index == -1) {
            // keep only the first person
            for (int i = spriteList.size() - 1; i > 0; i--) {
                spriteList.removeAt(i);
            }
            nextSpriteKey = 1;
            return;
        }
        if (index == -2) {
            talkingPerson = null;
            targetPerson = null;
            spriteList.clear();
            nextSpriteKey = 0;
            return;
        }
        // enemyCount counts only entries whose kind passes isValidKind; removing other entries
        // leaves it unchanged.
        if (isValidKind(getUnit(index).kind)) {
            enemyCount--;
            new StringBuffer().append("----------scene_personNums").append(enemyCount).toString();
        }
        spriteList.removeAt(index);
    }

    // returns the first other scene person the sprite would touch after moving by (dx, dz)
    private Sprite findCollision(Sprite sprite, int dx, int dz) {
        // The trial move is undone before every return, so the sprite always ends where it
        // started.
        sprite.posX += dx;
        sprite.groundY += dz;
        for (int i = 0; i < spriteList.size(); i++) {
            Sprite other;
            if ((other = getUnit(i)) != sprite && other.overlaps(sprite, other.width >> 1, other.depth >> 1)) {
                sprite.posX -= dx;
                sprite.groundY -= dz;
                return other;
            }
        }
        sprite.posX -= dx;
        sprite.groundY -= dz;
        return null;
    }

    // true when the attacker's attack box meets the target's body box
    private static boolean attackHits(Sprite attacker, Sprite target) {
        // Both sprites must be active and alive, and both must have their boxes set; otherwise
        // nothing hits.
        if (!attacker.inactive && !target.inactive && attacker.attackBoxes != null && target.bodyBoxes != null
                && !attacker.dead && !target.dead) {
            // Depth reach defaults to the target's depth. Targets of kind 24 or 25 use 20. Against
            // other targets, a first sprite of kind 11 or higher in actions 517 to 528 uses 14.
            int reach = target.depth;
            if (target.kind != 25 && target.kind != 24) {
                if (attacker.kind >= 11 && attacker.state >= 517 && attacker.state <= 528) {
                    reach = 14;
                }
            } else {
                reach = 20;
            }
            // Kind 0 in action 518 reaches 30 in depth whatever the target.
            if (Math.abs(attacker.groundY - target.groundY) <= (attacker.kind == 0 && attacker.state == 518 ? 30 : reach)) {
                int attackLeft = attacker.attackBox(0) + attacker.posX;
                int attackTop = attacker.attackBox(1) + attacker.posY;
                int attackRight = attacker.attackBox(2) + attacker.posX;
                int attackBottom = attacker.attackBox(3) + attacker.posY;
                int bodyLeft = target.bodyBox(0) + target.posX;
                int bodyTop = target.bodyBox(1) + target.posY;
                int bodyRight = target.bodyBox(2) + target.posX;
                int bodyBottom = target.bodyBox(3) + target.posY;
                // The one-pixel shrink on each edge means the boxes must overlap by at least 2
                // pixels on each axis. An attack box 10..20 against a body 19..30 misses; against
                // a body 18..30 it hits.
                if (bodyLeft + 1 <= attackRight - 1
                        && attackLeft + 1 <= bodyRight - 1
                        && bodyTop + 1 <= attackBottom - 1
                        && attackTop + 1 <= bodyBottom - 1
                        && !(attackLeft == attackRight && attackTop == attackBottom)
                        && !(bodyLeft == bodyRight && bodyTop == bodyBottom)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private static int frameAt(Resource animation, int action, int frame) {
        // Each frame takes two bytes in frames[action]; the even byte, read unsigned, is the value
        // returned.
        return animation.actionSteps[action][frame << 1] & 0xff;
    }

    private void setAnimation(Sprite sprite, int action, int direction, boolean restart) {
        Resource animation = sheetFor(sprite.imageIds);
        // Both operands are evaluated. The state resets only when restart is set or the action
        // changes, so repeated calls with the same action keep the current frame.
        if (restart | action != sprite.animState[1]) {
            sprite.animState[1] = action;
            // animState holds the frame value at 0, the action at 1 and the frame position at 2;
            // index 3 is zeroed along with them.
            sprite.animState[2] = 0;
            sprite.animState[3] = 0;
            sprite.animState[0] = frameAt(animation, sprite.animState[1], sprite.animState[2]);
            sprite.animDone = false;
            sprite.prevFrame = -1;
            // pendingAnim carries the new action only during this first update and is back to -1
            // afterwards.
            sprite.pendingAnim = sprite.animState[1];
            sprite.applyDirection(direction);
            sprite.pendingAnim = -1;
        }
    }

    public static Image loadImage(String fileName) {
        try {
            // Names resolve from the root of the application's resources. On failure the error is
            // logged and null is returned, so callers must check.
            return Image.createImage(new StringBuffer().append("/").append(fileName).toString());
        } catch (Exception e) {
            logError(e, new StringBuffer().append("fileName ").append(fileName).toString());
            return null;
        }
    }

    private void startShake(int type, int times, boolean force) {
        // -1 means endless and lower values are ignored. Both arguments are cast to byte, so times
        // above 127 wrap.
        if (times < -1) {
            return;
        }
        shakeType = (byte) type;
        shakeTimes = (byte) times;
        shakeStep = 0;
    }

    private void stopShake() {
        shakeTimes = 0;
        shakeStep = 0;
        // Zero times makes applyShake do nothing, and type -1 matches none of its cases. The
        // offsets of types 4 and 5 go back to 0.
        shakeType = -1;
        shakeOffsetX = 0;
        shakeOffsetY = 0;
    }

    private void applyShake(Graphics graphics) {
        if (shakeTimes != 0) {
            byte dx = 0;
            byte dy = 0;
            // Types 1 and 2 step through these six offsets, and type 3 moves x and y by the same
            // amount. Types 4 and 5 only set shakeOffsetX and shakeOffsetY, which the map buffer
            // picks up through drawBufferRegion.
            byte[] steps = {-4, 4, -2, 2, -1, 1};
            switch (shakeType) {
                case 1:
                    dx = steps[shakeStep];
                    break;
                case 2:
                    dy = (steps = new byte[]{-4, 4, -2, 2, -1, 1})[shakeStep];
                    break;
                case 3:
                    dx = (steps = new byte[]{1, -1, -1, 0, 0, 0})[shakeStep];
                    dy = steps[shakeStep];
                    break;
                case 4:
                    steps = new byte[]{1, -1};
                    shakeOffsetX = steps[shakeStep];
                    break;
                case 5:
                    steps = new byte[]{1, 0};
                    shakeOffsetY = steps[shakeStep];
                    break;
                default:
                    break;
            }
            graphics.translate(dx, dy);
            // Post-increment: the step wraps after the pattern's last entry, and each full pass
            // uses up one of shakeTimes. Type 1 with times 3 lasts 18 calls; type 4 with times 3
            // lasts 6.
            if (shakeStep++ > steps.length - 2) {
                shakeStep = 0;
                // -1 shakes without end
                if (shakeTimes != -1) {
                    shakeTimes--;
                    if (shakeTimes == 0) {
                        stopShake();
                    }
                }
                graphics.translate(0, 0);
            }
        }
    }

    private void saveData() {
        String name = "ChenZenSave";
        try {
            // The store is removed first, so the record is written fresh; a missing store only
            // prints a message.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
            System.out.println("delete RMS ChenZenSave failure");
        }
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output;
            (output = new DataOutputStream(stream)).writeBoolean(storyCleared);
            output.writeBoolean(introShown);
            System.out.println(new StringBuffer().append("isHasRun Write= ").append(introShown).toString());
            recordStore = RecordStore.openRecordStore(name, true);
            byte[] record = stream.toByteArray();
            if (recordStore.getNumRecords() == 0) {
                recordId = recordStore.addRecord(record, 0, record.length);
            } else {
                recordStore.setRecord(recordId, record, 0, record.length);
            }
            recordStore.closeRecordStore();
            output.close();
            stream.close();
            return;
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e1) {}
            System.out.println("DataSave() exception");
            return;
        }
    }

    private void loadData() {
        String name = "ChenZenSave";
        byte[] placeholder = new byte[4];
        for (int i = 0; i < 4; i++) {
            placeholder[i] = 0;
        }
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            // The newest record id is taken as getNextRecordID minus one.
            recordId = recordStore.getNextRecordID();
            if (recordId > 0) {
                recordId--;
            }
            if (recordStore.getNumRecords() == 0) {
                // A new store gets a placeholder record of four zero bytes, and storyCleared and introShown
                // keep their current values.
                recordId = recordStore.addRecord(placeholder, 0, placeholder.length);
            } else {
                byte[] record = recordStore.getRecord(recordId);
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                DataInputStream input = new DataInputStream(stream);
                storyCleared = input.readBoolean();
                introShown = input.readBoolean();
                System.out.println(new StringBuffer().append("isHasRun = LOAD").append(introShown).toString());
                input.close();
                stream.close();
            }
            recordStore.closeRecordStore();
            return;
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e1) {}
            System.out.println("DataLoad() exception");
            return;
        }
    }

    // types 1 and 3 close the black bars, 2 and 4 open them
    private void startFade(int type) {
        fadeType = (byte) type;
        fading = true;
        // Closing grows the bars by 6 pixels a frame; opening shrinks them by 6.
        if (fadeType != 1 && fadeType != 3) {
            if (fadeType == 2 || fadeType == 4) {
                fadeStep = -6;
            }
        } else {
            fadeStep = 6;
            // Closing while bars are already showing and the script waits on a fade finishes at
            // once and releases the wait.
            if (fadeHeight > 0 && scriptState == 4) {
                fadeType = 0;
                fadeStep = 0;
                releaseScriptWaits();
                fading = false;
                return;
            }
        }
    }

    private void drawFade(Graphics graphics) {
        if (fadeType > 0) {
            fadeHeight += fadeStep;
            if (fadeStep > 0) {
                // Types 1 and 2 stop past 80, so the two bars cover half of the 320-pixel height.
                // Types 3 and 4 stop past 160, so the bars cover all of it. Type 1 starting from 0
                // stops at 84 after 14 frames.
                int limit = fadeType <= 2 ? 80 : 160;
                if (fadeHeight > limit) {
                    fadeType = 0;
                    fadeStep = 0;
                    releaseScriptWaits();
                    fading = false;
                }
            } else if (fadeHeight < fadeStep) {
                fadeHeight = 0;
                fadeType = 0;
                fadeStep = 0;
                releaseScriptWaits();
                fading = false;
            }
        }
        if (fadeHeight > 0) {
            int color = graphics.getColor();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, fadeHeight);
            graphics.fillRect(0, 320 - fadeHeight, 240, fadeHeight);
            graphics.setColor(color);
        }
    }

    private void drawSceneProps(Graphics graphics) {
        switch (areaType) {
            case 0:
                // Props sit at fixed world x positions shifted by cameraX; their y ignores
                // cameraY.
                graphics.drawImage(decorImages[4], 370 - cameraX + 70, 0, 0);
                graphics.drawImage(decorImages[3], 880 - cameraX, 282, 0);
                graphics.drawImage(decorImages[3], 2032 - cameraX, 272, 0);
                graphics.drawImage(decorImages[1], 1104 - cameraX, 276, 0);
                graphics.drawImage(decorImages[2], 640 - cameraX + 70, 277, 0);
                return;
            case 1:
                graphics.drawImage(decorImages[0], 64 - cameraX, 0, 0);
                graphics.drawImage(decorImages[0], 960 - cameraX, 0, 0);
                graphics.drawImage(decorImages[0], 1584 - cameraX, 0, 0);
                graphics.drawImage(decorImages[0], 2016 - cameraX, 0, 0);
                graphics.drawImage(decorImages[1], 480 - cameraX, 215, 0);
                graphics.drawImage(decorImages[1], 1296 - cameraX, 215, 0);
                return;
            case 2:
                return;
            case 3:
                graphics.drawImage(decorImages[1], 0 - cameraX, 289, 0);
                graphics.drawImage(decorImages[0], 64 - cameraX, 97, 0);
                graphics.drawImage(decorImages[1], 64 - cameraX, 289, 0);
                graphics.drawImage(decorImages[1], 352 - cameraX, 289, 0);
                graphics.drawImage(decorImages[0], 384 - cameraX, 97, 0);
                graphics.drawImage(decorImages[2], 416 - cameraX, 170, 0);
                graphics.drawImage(decorImages[1], 416 - cameraX, 289, 0);
                break;
            default:
                break;
        }
    }

    private void drawSceneAnimations(Graphics graphics) {
        switch (areaType) {
            case 0:
                torchTimer++;
                // torchTimer counts 1 to 13 and resets at 14. decorImages[5] shows for 6 frames,
                // decorImages[6] for 8.
                if (torchTimer < 7) {
                    graphics.drawImage(decorImages[5], 336 - cameraX + 5, 74, 0);
                } else if (torchTimer < 14) {
                    graphics.drawImage(decorImages[6], 336 - cameraX + 5, 74, 0);
                } else {
                    torchTimer = 0;
                    graphics.drawImage(decorImages[6], 336 - cameraX + 5, 74, 0);
                }
                blinkTimer++;
                graphics.drawImage(decorImages[7], 272 - cameraX, 74, 0);
                // The blink cycle is 54 frames. decorImages[8] shows for 39 frames, then 9 and 8
                // alternate in two-frame steps. Frames 42–43 and 52–53 draw neither.
                if (blinkTimer < 40) {
                    graphics.drawImage(decorImages[8], 224 - cameraX, 64, 0);
                } else if (blinkTimer < 42) {
                    graphics.drawImage(decorImages[9], 224 - cameraX, 64, 0);
                } else if (blinkTimer >= 44) {
                    if (blinkTimer < 46) {
                        graphics.drawImage(decorImages[8], 224 - cameraX, 64, 0);
                    } else if (blinkTimer < 48) {
                        graphics.drawImage(decorImages[9], 224 - cameraX, 64, 0);
                    } else if (blinkTimer < 50) {
                        graphics.drawImage(decorImages[8], 224 - cameraX, 64, 0);
                    } else if (blinkTimer < 52) {
                        graphics.drawImage(decorImages[9], 224 - cameraX, 64, 0);
                    } else if (blinkTimer >= 54) {
                        blinkTimer = 0;
                        graphics.drawImage(decorImages[8], 224 - cameraX, 64, 0);
                    }
                }
                graphics.drawImage(decorImages[7], 832 - cameraX, 42, 0);
                graphics.drawImage(decorImages[8], 784 - cameraX, 32, 0);
                break;
            default:
                break;
        }
    }

    private void drawMap(Graphics graphics) {
        // Scene 17, and scene 35 until its map is loaded, show tileImages[0] as one picture
        // instead of the tile buffer.
        if (currentScreen != 17 && (currentScreen != 35 || mapLoaded)) {
            int col1 = cameraX >> 4;
            int row1 = cameraY >> 4;
            int col2 = cameraX + 240 >> 4;
            int row2 = cameraY + 320 >> 4;
            // redraw only the tile columns and rows that scrolled into view
            if (col1 != firstTileX || col2 != lastTileX) {
                // New columns are drawn over the current row range, and the row pass below then
                // fills any newly exposed rows.
                if (col2 > lastTileX) {
                    drawTiles(lastTileX + 1, row1, col2, row2);
                } else if (col1 < firstTileX) {
                    drawTiles(col1, row1, firstTileX - 1, row2);
                }
                firstTileX = col1;
                lastTileX = col2;
            }
            if (row1 != firstTileY || row2 != lastTileY) {
                if (row2 > lastTileY) {
                    drawTiles(col1, lastTileY + 1, col2, row2);
                } else if (row1 < firstTileY) {
                    drawTiles(col1, row1, col2, firstTileY - 1);
                }
                firstTileY = row1;
                lastTileY = row2;
            }
            // the buffer wraps around, so the view may need up to four pieces
            int srcX = cameraX % bufferWidth;
            int srcY = cameraY % bufferHeight;
            int endX = (cameraX + 240) % bufferWidth;
            int endY = (cameraY + 320) % bufferHeight;
            boolean fitsX = srcX < endX;
            boolean fitsY = srcY < endY;
            if (fitsX && fitsY) {
                drawBufferRegion(graphics, srcX, srcY, 240, 320, 0, 0);
            } else if (fitsY) {
                int leftWidth = bufferWidth - srcX;
                drawBufferRegion(graphics, srcX, srcY, leftWidth, 320, 0, 0);
                drawBufferRegion(graphics, 0, srcY, endX, 320, leftWidth, 0);
            } else if (fitsX) {
                int topHeight = bufferHeight - srcY;
                drawBufferRegion(graphics, srcX, srcY, 240, topHeight, 0, 0);
                drawBufferRegion(graphics, srcX, 0, 240, endY, 0, topHeight);
            } else {
                int leftWidth = bufferWidth - srcX;
                int topHeight = bufferHeight - srcY;
                drawBufferRegion(graphics, srcX, srcY, leftWidth, topHeight, 0, 0);
                drawBufferRegion(graphics, 0, srcY, endX, topHeight, leftWidth, 0);
                drawBufferRegion(graphics, srcX, 0, leftWidth, endY, 0, topHeight);
                drawBufferRegion(graphics, 0, 0, endX, endY, leftWidth, topHeight);
            }
            graphics.setClip(0, 0, 240, 340);
            return;
        }
        graphics.drawImage(tileImages[0], 0, 0, 0);
    }

    private void drawTiles(int col1, int row1, int col2, int row2) {
        bufferGraphics.setColor(0);
        // The last layer is never drawn into the buffer.
        for (int layer = 0; layer < layerCount - 1; layer++) {
            // Rows and columns past the layer's size are skipped, so callers may pass ranges that
            // run off the map edge.
            for (int row = row1; row <= row2 && row < ((short[][]) mapLayers.elementAt(layer)).length; row++) {
                for (int col = col1; col <= col2 && col < ((short[][]) mapLayers.elementAt(layer))[0].length; col++) {
                    short tile = ((short[][]) mapLayers.elementAt(layer))[row][col];
                    // The buffer is a ring of 16 columns by 21 rows of 16-pixel tiles: a 240 by
                    // 320 view plus one partial tile each way. drawMap's modulo by bufferWidth and
                    // bufferHeight only lines up with this wrap when they are 256 and 336.
                    int destX = col % 16 << 4;
                    int destY = row % 21 << 4;
                    // The low 8 bits select the tile in the layer's sheet; the bits from 12 up
                    // give the drawRegion transform.
                    int tileIndex = tile & 0xff;
                    int transform = tile >> 12 & 0xff;
                    int srcX = tileIndex % tilesetColumns[layer] << 4;
                    int srcY = tileIndex / tilesetColumns[layer] << 4;
                    try {
                        // A failed tile draw is ignored and leaves whatever that buffer cell held
                        // before.
                        bufferGraphics.drawRegion(tileImages[layer], srcX, srcY, tileWidth, tileHeight, transform, destX, destY, 0);
                    } catch (Exception e) {}
                }
            }
        }
    }

    private void drawBufferRegion(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
        if (graphics != null) {
            int x = destX + shakeOffsetX;
            int y = destY + shakeOffsetY;
            graphics.setColor(0);
            graphics.setClip(x, y, width, height);
            // Anchor 20 is TOP|LEFT. The whole buffer is placed so the clip shows only the
            // requested piece, moved by the shake offsets.
            graphics.drawImage(bufferImage, x - srcX, y - srcY, 20);
        }
    }

    /**
     * State 4 queues a wait that releaseScriptWaits removes. runScript advances only in state 3, and 5
     * is set when a script ends or is reset.
     */
    public final void setScriptState(int state) {
        if (state == 4) {
            pendingStates.add(new Integer(state));
        }
        scriptState = state;
    }

    // drops the waits for a fade and resumes the script once nothing is left
    private void releaseScriptWaits() {
        for (int i = pendingStates.size() - 1; i >= 0; i--) {
            if (((Integer) pendingStates.elementAt(i)).intValue() == 4) {
                pendingStates.removeAt(i);
            }
        }
        // If other states are still pending, scriptState is left unchanged.
        if (pendingStates.isEmpty()) {
            scriptState = 3;
        }
    }

    private static void resetScript() {
        scriptState = 5;
        currentScript.clear();
        cache.clear();
        scriptPos = 0;
    }

    // parses "[name]" sections of command lines and returns the first section's name
    public final String loadScript(String fileName) {
        // Both tables are cleared before System.gc, so the old scripts can be reclaimed before the
        // new text is read.
        scriptState = 5;
        currentScript.clear();
        cache.clear();
        System.gc();
        scriptPos = 0;
        // The file must begin with a "[name]" header, and each header must be followed by a
        // newline.
        // A newline is appended so that a last line without one is stored too.
        String text = readStringFile(fileName).append('\n').toString();
        int start = 0;
        String header = null;
        String firstName = null;
        ObjectList lines = new ObjectList();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ']') {
                String section = text.substring(start, i + 1).trim();
                header = new String(section);
                start = i + 1;
                // Skips the rest of the header line up to its newline.
                i = text.indexOf(10, i);
            }
            if (text.charAt(i) == '\n') {
                String line = new String(text.substring(start, i).trim());
                // start stays on the newline, which trim removes from the next line.
                start = i;
                if (line.trim().length() > 0) {
                    // the first character is the command type, the rest its arguments
                    ObjectList tokens;
                    (tokens = splitTokens(line.substring(1), ","))
                            .insertAt(new StringBuffer().append(line.charAt(0) - 48).append("").toString(), 0);
                    lines.add(tokens);
                }
            }
            // Reaching the next '[' or the last character stores the collected lines under the
            // current header, brackets included, for example "[intro]".
            if (text.charAt(i) == '[' && i > 0 || i == text.length() - 1) {
                if (firstName == null) {
                    firstName = header.substring(1, header.length() - 1);
                }
                cache.put(header, lines.copy());
                lines.clear();
            }
        }
        return firstName;
    }

    public final void callScript(String name) {
        try {
            ObjectList script;
            // An unknown name leaves the current script and its position untouched.
            if ((script = findScript(name)) == null) {
                return;
            }
            if (scriptPos > 0) {
                scriptPos = 0;
            }
            currentScript.clear();
            // pendingStates is emptied first, so releaseScriptWaits sets scriptState to 3 and the
            // copied script starts on the next runScript call.
            pendingStates.clear();
            // The script runs from a copy, so the entry stored in the table is never altered.
            currentScript = script.copy();
            releaseScriptWaits();
            new StringBuffer().append("call[").append(name).toString();
            return;
        } catch (Exception e) {
            currentScript.clear();
            scriptPos = 0;
            return;
        }
    }

    private static ObjectList findScript(String name) {
        try {
            // Table keys keep their brackets, so callers pass the bare name; a missing name gives
            // null.
            return (ObjectList) cache.get(new StringBuffer().append("[").append(name).append("]").toString());
        } catch (Exception e) {
            logError(e, "");
            return null;
        }
    }

    private void storePlayerPosition() {
        setVariable("px", player.posX);
        setVariable("pz", player.groundY);
    }

    // runs one command of the current script per call
    public final void runScript() {
        if (scriptState == 3) {
            if (scriptPos < currentScript.size()) {
                // The command may change scriptState, which stops further steps until the state
                // returns to 3.
                executeCommand((ObjectList) currentScript.elementAt(scriptPos));
                scriptPos++;
                return;
            }
            // Reaching the end sets state 5 and empties the list.
            scriptState = 5;
            if (!currentScript.isEmpty()) {
                currentScript.clear();
            }
        }
    }
	private Image overlayImage;
	private int menuSelection;
	private boolean eventActive;
	private boolean skipEnabled;
	private int shakeX;
	private int shakeY;
	private int transitionState;
	private MessageBox messageBox;
	private int triggerCount;
	private int hitCount;
	private int clampType;

	private void clearMessages() {
		currentMessage = null;
		errorMessage = null;
	}

	// The scene files of this game end with the attribute grid.
	private void readSceneData(DataInputStream stream) {
	}

	// The back buffer keeps the 256 x 336 size that drawTiles wraps over, whatever the scene.
	private int computeSceneSetting() {
		return 0;
	}

	private void applySceneSetting(int setting) {
	}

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
				boolean waitForClose = command.getBoolean(3);
				this.lastTriggeredScript = null;
				this.messageBox = new MessageBox(this, text, 3, waitForClose);
				return;
			}
			case 2:
				transitionState = 3;
				quickLoad = false;
				return;
			case 3:
				// The index is cleared before the jump, so the old position is not kept when
				// findLabel moves the script.
				scriptPos = -1;
				findLabel(command.getString(1));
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
				if (indexOfVariable(value) >= 0) {
					setVariable(name, getVariable(value));
					break;
				}
				setVariable(name, parseIntSafe(value));
				return;
			}
			case 6: {
				String name = command.getString(1);
				int index;
				if ((index = indexOfVariable(name)) >= 0) {
					scriptVariables.removeAt(index);
				}
				return;
			}
			case 7:
				callScript(command.getString(1));
				return;
			case 8:
				if (runConditional(command.getString(1), command.getString(2))) {
					return;
				}
				break;
			case 10:
				evalAssignment(command.getString(1));
				return;
			case 11:
				// 跳到脚本末尾
				scriptState = 5;
				scriptPos = currentScript.size();
				return;
			case 12:
				runWhileLoop(command.getString(1));
				return;
			case 14:
				setScriptState(4);
				// State 4 is set by each command here that starts something lasting: waits,
				// choices, actor moves, camera moves, dialogs, panels and transitions.
				waitCounter = command.getInt(1);
				isWaiting = true;
				return;
			case 15: {
				String name = command.getString(1);
				String target = command.getString(2);
				String condition = command.getString(3);
				String[] trigger;
				(trigger = new String[5])[0] = name;
				trigger[1] = target;
				trigger[2] = String.valueOf(countOccurrences(condition, "|"));
				trigger[3] = condition;
				trigger[4] = String.valueOf(this.triggerCount);
				this.triggerCount++;
				new StringBuffer().append("add Trigger=").append(trigger[0]).toString();
				this.trapList.add(trigger);
				return;
			}
			case 16:
				removeTrigger(command.getString(1), command.getInt(2));
				return;
			case 17: {
				String sceneName = command.getString(1);
				String tilesetName = command.getString(2);
				// 清理上一个场景
				stopMusic();
				removeTriggerById(-1);
				targetActor = null;
				targetPanelTimer = 0;
				phase = 0;
				enemyCount = 0;
				removeScenePerson(-2);
				cameraLimited = false;
				bufferImage = null;
				bufferGraphics = null;
				tileImages = null;
				mapData = null;
				if (mapLayers != null) {
					mapLayers.clear();
				}
				mapLayers = null;
				cameraActor = null;
				cameraGoalX = 0;
				cameraGoalY = 0;
				cameraSpeedX = 0;
				cameraSpeedY = 0;
				catchUpSpeedX = 0;
				catchUpSpeedY = 0;
				cameraX = 0;
				cameraY = 0;
				lastTileY = 0;
				lastTileX = 0;
				firstTileY = 0;
				firstTileX = 0;
				autoScroll = false;
				lastTriggeredScript = null;
				messageIndex = 0;
				clearMessages();
				stopShake();
				clearMenuState();
				fadeHeight = 0;
				fadeType = 0;
				fadeStep = 0;
				eventActive = false;
				System.gc();
				// The player is created before loading because px and pz are later read from it.
				player = createUnit(0, 1, 10, 2, "\u73a9\u5bb6");
				// 读取地图数据
				try {
					DataInputStream stream = openResourceStream(new StringBuffer().append("/").append(sceneName).append(".dat")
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
					mapPixelWidth = cols * tileWidth;
					mapHeight = rows * tileHeight;
					mapLayers = new ObjectList(layerCount - 1);
					for (int layer = 0; layer < layerCount - 1; layer++) {
						mapLayers.add(new short[rows][cols]);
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
						mapTileWidth = stream.readUnsignedByte();
						mapTileHeight = stream.readUnsignedByte();
						mapData = new byte[attrRows][attrCols];
						for (int row = 0; row < attrRows; row++) {
							for (int col = 0; col < attrCols; col++) {
								mapData[row][col] = stream.readByte();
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
					decorImages = new Image[10];
					for (int index = 0; index < decorImages.length; index++) {
						decorImages[index] = loadImage(new StringBuffer().append("dock_add").append(index).append(".png")
								.toString());
					}
					// Slots 41 and 35 are swapped to the boss head and face images for the area,
					// numbered by areaType.
					resourceNames[41] = "bosshead_0.png";
					resourceNames[35] = "bossface_0.png";
					areaType = 0;
				} else if (sceneName.startsWith("depot")) {
					areaType = 1;
					decorImages = new Image[2];
					for (int index = 0; index < decorImages.length; index++) {
						decorImages[index] = loadImage(new StringBuffer().append("depot_add").append(index).append(".png")
								.toString());
					}
					resourceNames[41] = "bosshead_1.png";
					resourceNames[35] = "bossface_1.png";
				} else if (sceneName.startsWith("ustreet")) {
					areaType = 2;
					decorImages = new Image[2];
					for (int index = 0; index < decorImages.length; index++) {
						decorImages[index] = loadImage(new StringBuffer().append("ustreet_add").append(index).append(".png")
								.toString());
					}
					resourceNames[41] = "bosshead_2.png";
					resourceNames[35] = "bossface_2.png";
				} else if (sceneName.startsWith("cstreet")) {
					areaType = 3;
					decorImages = new Image[4];
					for (int index = 0; index < decorImages.length; index++) {
						decorImages[index] = loadImage(new StringBuffer().append("cstreet_add").append(index).append(".png")
								.toString());
					}
					resourceNames[41] = "bosshead_3.png";
					resourceNames[35] = "bossface_3.png";
				} else if (sceneName.startsWith("residential")) {
					areaType = 4;
					// Residential and factory only size the array; their entries stay null.
					decorImages = new Image[4];
					resourceNames[41] = "bosshead_4.png";
					resourceNames[35] = "bossface_4.png";
				} else if (sceneName.startsWith("factory")) {
					areaType = 5;
					decorImages = new Image[1];
					resourceNames[41] = "bosshead_5.png";
					resourceNames[35] = "bossface_5.png";
				}
				tileImages = new Image[layerCount - 1];
				tilesetColumns = new int[layerCount - 1];
				if (sceneName.startsWith("teach")) {
					tileImages[0] = loadImage("teach_bg.png");
					// Shifting by 4 divides by 16, so 16 px tileset cells are assumed whatever
					// tileWidth says. A 256 px wide image gives 16 columns.
					tilesetColumns[0] = tileImages[0].getWidth() >> 4;
					// The teach scene loads only layer 0 and does not call applySceneSetting.
					// bufferWidth and bufferHeight then keep their previous values.
					areaType = -1;
				} else {
					for (int layer = 0; layer < layerCount - 1; layer++) {
						tileImages[layer] = loadImage(new StringBuffer().append(tilesetName).append("_").append(layer).append(".png")
								.toString());
						tilesetColumns[layer] = tileImages[layer].getWidth() >> 4;
					}
					if (!sceneName.startsWith("teach")) {
						preloadResources(new int[]{66, 67, 113, 12, 13, 115, 44, 16, 114, 68, 69, 116, 40, 64, 112, 65});
					}
					applySceneSetting(computeSceneSetting());
				}
				// The back buffer is built after the layers load, at the current buffer size.
				bufferGraphics = (bufferImage = Image.createImage(bufferWidth, bufferHeight)).getGraphics();
				// Player and camera positions are exported as script variables. mz takes cameraY.
				setVariable("px", String.valueOf(player.posX));
				setVariable("pz", String.valueOf(player.groundY));
				setVariable("mx", String.valueOf(cameraX));
				setVariable("mz", String.valueOf(cameraY));
				// These must be set before the preload below, which includes slots 19 and 32.
				if (!manChosen && !sceneName.startsWith("teach")) {
					resourceNames[19] = "hp_head_w.png";
					resourceNames[32] = "phead_w.png";
				}
				preloadResources(new int[]{27, 28, 19, 3, 20, 32, 33, 119, 117, 118});
				comboSprite = createUnitWithLevel(23, 4, 7, 0, 1, "\u8fde\u51fb");
				comboSprite.invincible = true;
				comboSprite.uiElement = true;
				// tutorialActor is not cleared on scene change, so it is spawned only once and kept
				// across scenes.
				if (tutorialActor == null) {
					tutorialActor = createUnitWithLevel(47, 4, 7, 0, 1, "ggg");
				}
				hitCount = 0;
				setCamera(0, 0, 0, 0, true);
				return;
			}
			case 18: {
				String options = command.getString(1);
				String variableName = command.getString(2);
				setScriptState(4);
				// The result variable holds "0" until a choice is made.
				setVariable(variableName, "0");
				choiceVariable = variableName;
				menuIndex = 0;
				activeMenu = splitTokens(options, "|");
				return;
			}
			case 19:
				return;
			case 20:
				return;
			case 21: {
				createUnitWithLevel(command.getInt(1), command.getInt(2), command.getInt(3), parseFacing(command.getString(4)),
						command.getInt(5), command.getString(6));
				return;
			}
			case 22:
				removeScenePerson(indexOfUnitName(command.getString(1)));
				return;
			case 23:
			case 24: {
				setScriptState(4);
				Sprite actor = getUnit(indexOfUnitName(command.getString(1)));
				int[] position = toPixels(command.getInt(2), command.getInt(3));
				actor.targetX = position[0];
				actor.targetY = position[1];
				// Both commands set a destination in converted map coordinates. 24 uses action 5
				// and 23 uses action 4.
				if (commandId == 24) {
					updateState(actor, null, (short) 5);
					break;
				}
				updateState(actor, null, (short) 4);
				return;
			}
			case 25: {
				int actorIndex = indexOfUnitName(command.getString(1));
				int x = command.getInt(2);
				int y = command.getInt(3);
				setUnitPosition(getUnit(actorIndex), x, y);
				return;
			}
			case 26:
				getUnit(indexOfUnitName(command.getString(1))).setDirection(parseFacing(command.getString(2)));
				return;
			case 27: {
				int actorIndex = indexOfUnitName(command.getString(1));
				String levelText = command.getString(2);
				String hpText = command.getString(3);
				String mpText = command.getString(4);
				String nameText = command.getString(5);
				String current = "cur";
				String maximum = "max";
				Sprite actor;
				(actor = getUnit(actorIndex)).level = levelText.toLowerCase().compareTo(current) == 0 ? actor.level
						: parseIntSafe(levelText);
				int hp;
				if (hpText.toLowerCase().compareTo(maximum) == 0) {
					hp = actor.maxHp;
				} else {
					hp = hpText.toLowerCase().compareTo(current) == 0 ? actor.hp : parseIntSafe(hpText);
				}
				actor.hp = hp;
				int mp;
				if (mpText.toLowerCase().compareTo(maximum) == 0) {
					mp = actor.maxPower;
				} else {
					mp = mpText.toLowerCase().compareTo(current) == 0 ? actor.power : parseIntSafe(mpText);
				}
				actor.power = mp;
				actor.name = nameText.toLowerCase().compareTo(current) == 0 ? actor.name : nameText;
				return;
			}
			case 28: {
				int actorIndex = indexOfUnitName(command.getString(1));
				// -1 表示全部角色
				if (actorIndex == -1) {
					// The loop starts at 1, so actor 0 is never changed by the all-actors form.
					for (int index = 1; index < spriteList.size(); index++) {
						getUnit(index).visible = true;
					}
					// The all-actors form only shows the actors. It does not reset their frame or
					// action as the single-actor form does.
					break;
				}
				Sprite actor;
				(actor = getUnit(actorIndex)).visible = true;
				actor.attackIndex = 0;
				updateState(actor, null, (short) 32512);
				return;
			}
			case 29: {
				int actorIndex = indexOfUnitName(command.getString(1));
				if (actorIndex == -1) {
					for (int index = 1; index < spriteList.size(); index++) {
						getUnit(index).visible = false;
					}
					break;
				}
				getUnit(actorIndex).visible = false;
				return;
			}
			case 30: {
				int actorIndex = indexOfUnitName(command.getString(1));
				boolean invincibleOn = command.getBoolean(2);
				if (actorIndex == -1) {
					for (int index = 1; index < spriteList.size(); index++) {
						getUnit(index).invincible = invincibleOn;
					}
					break;
				}
				getUnit(actorIndex).invincible = invincibleOn;
				return;
			}
			case 31: {
				// Unlike its neighbours, this command takes a numeric actor index, not a name.
				int actorIndex = command.getInt(1);
				boolean frozenOn = command.getBoolean(2);
				if (actorIndex == -1) {
					for (int index = 1; index < spriteList.size(); index++) {
						getUnit(index).frozen = frozenOn;
					}
					break;
				}
				getUnit(actorIndex).frozen = frozenOn;
				return;
			}
			case 32: {
				Sprite actor = getUnit(indexOfUnitName(command.getString(1)));
				short action = (short) command.getInt(2);
				updateState(actor, null, action);
				String frameText;
				if ((frameText = command.getString(3)) != "") {
					setAnimation(actor, parseIntSafe(frameText), actor.getDirection(), true);
				}
				return;
			}
			case 33:
				frameTimer = 50;
				return;
			case 34:
				return;
			case 35:
				autoScroll = true;
				setScriptState(4);
				setCamera(command.getInt(1), command.getInt(2), command.getInt(3), command.getInt(4), command.getBoolean(5));
				return;
			case 36: {
				setScriptState(4);
				autoScroll = true;
				int actorIndex = indexOfUnitName(command.getString(1));
				boolean follow = command.getBoolean(2);
				cameraActor = getUnit(actorIndex);
				if (follow) {
					// This centres the target in a 240 px wide view. The Y offset comes from
					// cameraOffset.
					cameraX = cameraActor.posX - 120;
					cameraY = cameraActor.posY - cameraOffset;
					cameraSpeedX = 4;
					cameraSpeedY = 4;
					// cameraLimited is cleared around updateCameraVars so the limit does not act on
					// this snap, then restored.
					boolean wasLimited = cameraLimited;
					cameraLimited = false;
					updateCameraVars();
					cameraLimited = wasLimited;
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
				firstTileX = cameraX >> 4;
				firstTileY = cameraY >> 4;
				lastTileX = cameraX + 240 >> 4;
				lastTileY = cameraY + 320 >> 4;
				drawTiles(firstTileX, firstTileY, lastTileX, lastTileY);
				return;
			}
			case 37:
				setScriptState(4);
				showMessage(command.getString(1), command.getInt(2));
				return;
			case 38: {
				setScriptState(4);
				String title = command.getString(1);
				String text = command.getString(2);
				// Lines are wrapped 10 px narrower than the box, with '^' passed to wrapText.
				int width = textWidth - 10;
				dialogLines = null;
				currentIndexPage = 0;
				dialogShowing = false;
				speakerName = null;
				currentIndexPage = 0;
				dialogShowing = true;
				speakerName = title;
				dialogLines = wrapText(text, font, width, '^');
				return;
			}
			case 39:
				setScriptState(4);
				startFade(command.getInt(1));
				return;
			case 40:
				setScriptState(4);
				startFade(command.getInt(1));
				return;
			case 41: {
				getUnit(indexOfUnitName(command.getString(1))).setDirection(command.getString(2).compareTo("R") == 0 ? 2 : 1);
				return;
			}
			case 42:
				return;
			case 44:
				loadResourceByName(command.getString(1));
				return;
			case 46:
				playMusic(parseIntSafe(command.getString(1)));
				return;
			case 47: {
				int type = command.getInt(1);
				int minColumn = command.getInt(2);
				int maxColumn = command.getInt(3);
				// 再次调用时关闭效果
				if (!this.cameraLimited) {
					// A maxColumn of -1 keeps the previous maxColumn and minColumn.
					if (maxColumn != -1) {
						cameraMaxColumn = maxColumn;
						cameraMinColumn = minColumn;
					}
					cameraLimited = true;
					clampType = type;
					// Type -1 selects effect type 6.
					if (type == -1) {
						clampType = 6;
						break;
					}
				} else {
					cameraLimited = false;
				}
				return;
			}
			case 48: {
				int panelId = command.getInt(1);
				String text = command.getString(2);
				// Panel 20 keeps the text as input text before opening.
				if (panelId == 20) {
					saveScript = text;
					setMode(panelId);
					setScriptState(4);
					return;
				}
				if (text != "") {
					if (panelId != 35) {
						// The flag is read from slot 2, the same slot as the text.
						boolean resetScreen = command.getBoolean(2);
						openScreen(panelId, panelId, resetScreen);
						return;
					}
					// Panel 35 opens only when input is unlocked and an active panel exists that
					// is not busy. Only then does it enter state 4.
					if (skipChargePrompts || effect == null || effect.isPurchased()) {
						break;
					}
					setScriptState(4);
				}
				setMode(panelId);
				break;
			}
			case 49: {
				int index = 1;
				while (true) {
					if (index >= spriteList.size()) {
						return;
					}
					Sprite actor;
					if (isValidKind((actor = getUnit(index)).kind)) {
						// hp is set to -1 before removal, and only enemy types are touched,
						// starting at index 1.
						actor.hp = -1;
						handleCollision(actor, null);
					}
					index++;
				}
			}
			case 50: {
				// Auto mode is on only for exactly 1.
				boolean enabled = command.getInt(1) == 1;
				slowMotion = enabled;
				return;
			}
			case 51: {
				Sprite actor;
				(actor = getUnit(indexOfUnitName(command.getString(1)))).hp = actor.maxHp;
				return;
			}
			case 52:
				stop();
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
    private int keyCodes;
    private ObjectList currentItem;

    // Runs the following script lines until the variable reaches the limit;
    // command 13 jumps back to the current script line.
    private void runWhileLoop(String line) {
        if (!evalComparison(line)) {
            return;
        }
        // The first operator found in "=!<>[]" order splits the line. Unlike in evalComparison,
        // the limit on the right may name a variable.
        String variableName = null;
        int limit = 0;
        for (int j = 0; j < 6; j++) {
            int operatorPos = line.indexOf("=!<>[]".charAt(j));
            if (operatorPos == -1) {
                continue;
            }
            variableName = line.substring(0, operatorPos);
            String limitText = line.substring(operatorPos + 1, line.length());
            int i = indexOfVariable(limitText);
            if (i != -1) {
                limit = getVariable(limitText);
            } else {
                limit = parseIntSafe(limitText);
            }
            break;
        }
        int lineIndex = scriptPos + 1;
        while (getVariable(variableName) < limit) {
            final ObjectList objectList = (ObjectList) currentScript.get(lineIndex);
            final int commandId = objectList.getInt(0);
            executeCommand(objectList);
            if (commandId == 13) {
                lineIndex = scriptPos;
                continue;
            }
            lineIndex++;
        }
        // Leaves scriptPos one before the line where the loop stopped.
        scriptPos = lineIndex - 1;
    }

    private void tickWait() {
        if (!isWaiting) {
            return;
        }
        // The counter is tested before it drops, so a wait of 2 resets the scripts on the third
        // tick (2, 1, 0).
        final int count = this.waitCounter;
        this.waitCounter = count - 1;
        if (count <= 0) {
            releaseScriptWaits();
            isWaiting = false;
        }
    }

    private void handleMenuKey(int keyCode) {
        if (activeMenu == null) {
            return;
        }
        // 50, 56 and 53 are the MIDP codes for the numeric keys 2, 8 and 5.
        if (keyCode == 1 || keyCode == KEY_NUM2) {
            menuIndex = wrapIndex(menuIndex, activeMenu.size() - 1, -1);
        } else if (keyCode == 2 || keyCode == KEY_NUM8) {
            menuIndex = wrapIndex(menuIndex, activeMenu.size() - 1, 1);
        } else if (keyCode == 5 || keyCode == KEY_NUM5 || keyCode == 6) {
            // The choice is stored only if a variable named choiceVariable already exists. Clearing
            // activeMenu stops paintMenu from drawing it.
            if (indexOfVariable(choiceVariable) >= 0) {
                setVariable(choiceVariable, menuIndex);
            }
            new StringBuffer().append("select=").append(menuIndex).toString();
            activeMenu = null;
            releaseScriptWaits();
        }
    }

    /**
     * Moves one step and wraps past either end: from 0 with -1 gives maxIndex, and from maxIndex
     * with +1 gives 0.
     */
    private static int wrapIndex(int cur, int maxIndex, int delta) {
        final int next = cur + delta;
        if (delta < 0) {
            if (next < 0) {
                return maxIndex;
            }
            return next;
        }
        if (next > maxIndex) {
            return 0;
        }
        return next;
    }

    private void paintMenu(Graphics g) {
        if (activeMenu == null) {
            return;
        }
        g.setFont(font);
        // Centres the block on a 320-pixel height using lineHeight per row: 4 rows of 20 px give
        // y0 = 120. The rows themselves are spaced by the height of image 111 plus 3 px.
        int y0 = (320 - activeMenu.size() * lineHeight) >> 1;
        for (int i = 0; i < activeMenu.size(); i++) {
            g.drawImage(getImage(111), 0, y0 + (getImage(111).getHeight() + 3) * i, 0);
        }
        final int rowHeight = getImage(111).getHeight() + 3;
        g.setColor(16777215);
        for (int i = 0; i < activeMenu.size(); i++) {
            final String option = activeMenu.getString(i);
            int px = (240 - font.stringWidth(option)) >> 1;
            drawAlignedString(g, activeMenu.getString(i), px, y0 + rowHeight * i + 2, 0);
            if (menuIndex == i) {
                // The cursor sits 8 px left of the text and shifts by animTick % 4 so it bobs.
                drawMirrored(g, getImage(37), px - (animTick % 4) - 8,
                        y0 + menuIndex * rowHeight + (rowHeight >> 1) - 7, 0);
                drawHudImage(g, 1, getImage(1), 320);
            }
        }
    }

    /**
     * Scans trapList only while scriptState is 5. Each entry is a String[]: [0] script name, [1]
     * trigger type, [3] '|'-separated arguments, [4] the id matched by removeTriggerById. Returns
     * true once any script has been started.
     */
    private boolean checkTriggers() {
        boolean fired = false;

        int pos[];
        if (scriptState == 5) {
            Sprite mob;
            int tileRow;
            int tileColumn;
            String scriptName;
            String[] trigger;
            ObjectList args;

            for (int i = 0; i < trapList.size(); i++) {
                trigger = (String[]) trapList.get(i);
                // 提取剧本名称
                scriptName = trigger[0];

                int type = Integer.parseInt(trigger[1]);
                // 根据触发条件的Type来决定执行这条脚本
                args = splitTokens(trigger[3], "|");

                switch (type) {
                    // Type 0 fires unconditionally and switches to game state 4. It keeps scanning
                    // instead of returning, so several type 0 entries can all run in one call.
                    case 0:
                        lastTriggeredScript = scriptName;
                        scriptPos = 0;
                        setScriptState(4);
                        callScript(lastTriggeredScript);
                        releaseScriptWaits();
                        fired = true;
                        break;
                    // Type 1 fires when the named unit's tile column equals the second argument.
                    case 1:
                        mob = getUnit(indexOfUnitName(args.getString(0)));
                        if (mob == null) {
                            continue;
                        }

                        pos = toTileCoords(mob.posX, mob.posY);
                        tileColumn = args.getInt(1);
                        args.getInt(2);
                        if (pos[0] == tileColumn) {
                            lastTriggeredScript = scriptName;
                            scriptPos = 0;
                            callScript(lastTriggeredScript);
                            fired = true;
                            resetInput();

                            // Returning here lets at most one trigger of types 1, 2, 4 or 5 start
                            // per call; later entries wait for the next call.
                            return fired;
                        }
                        break;
                    // Type 2 tests the camera tile. It checks the column when the row argument is
                    // -1 and the row when the column argument is -1; with neither set to -1 it
                    // never fires.
                    case 2:
                        pos = toTileCoords(cameraX, cameraY);
                        tileColumn = args.getInt(0);
                        tileRow = args.getInt(1);
                        boolean checkArea = false;
                        if (tileRow == -1) {
                            checkArea = pos[0] == tileColumn;
                        } else if (tileColumn == -1) {
                            checkArea = pos[1] == tileRow;
                        }
                        if (checkArea) {
                            lastTriggeredScript = scriptName;
                            scriptPos = 0;
                            callScript(lastTriggeredScript);
                            fired = true;
                            resetInput();

                            return fired;
                        }
                        break;
                    case 4:
                        boolean conditionMet = false;
                        mob = getUnit(indexOfUnitName(args.getString(0)));
                        if (mob == null) {
                            continue;
                        }
                        final short flagNum = (short) args.getInt(1);

                        // high byte 15: fire once the unit has no hp left
                        if ((byte) (flagNum >> 8) == 15) {
                            if (mob.hp <= 0) {
                                conditionMet = true;
                            }
                        } else if (flagNum == mob.state) {
                            conditionMet = true;
                        }
                        if (conditionMet) {
                            // Identity comparison. lastTriggeredScript holds the very String object of the
                            // last fired script, so this entry does not restart its script on
                            // every call while its condition stays true.
                            if (lastTriggeredScript != scriptName) {
                                lastTriggeredScript = scriptName;
                                scriptPos = 0;
                                callScript(lastTriggeredScript);
                                fired = true;
                                resetInput();

                                return fired;
                            }
                        }
                        break;
                    case 5:
                        // Type 5 fires when the current enemyCount equals the argument.
                        if (enemyCount != args.getInt(0)) {
                            continue;
                        }
                        if (lastTriggeredScript != scriptName) {
                            lastTriggeredScript = scriptName;
                            scriptPos = 0;
                            callScript(lastTriggeredScript);
                            fired = true;
                            resetInput();

                            return fired;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        return fired;
    }

    private void removeTriggerById(int id) {
        // -1 and -2 both clear every trigger and reset triggerCount. Otherwise only the last entry
        // whose stored id parses to id is removed; a non-numeric stored id counts as 0.
        if ((id == -1) || (id == -2)) {
            trapList.clear();
            triggerCount = 0;
            return;
        }
        for (int i = this.trapList.size() - 1; i >= 0; i--) {
            final String[] tmpTrap = (String[]) this.trapList.get(i);
            if (parseIntSafe(tmpTrap[4]) == id) {
                trapList.remove(i);
                new StringBuffer().append("delTrig=").append(i).toString();
                break;
            }
        }
    }

    private void removeTrigger(String name, int id) {
        if ((name == null) || (name == "")) {
            removeTriggerById(id);
            return;
        }
        // Only the last entry whose name matches exactly, case-sensitive, is removed. Without a
        // name, removal goes by id.
        for (int i = this.trapList.size() - 1; i >= 0; i--) {
            final String[] tmpTrap = (String[]) this.trapList.get(i);
            if (tmpTrap[0].equals(name)) {
                trapList.remove(i);
                new StringBuffer().append("delTrig=").append(name).toString();
                break;
            }
        }
    }

    /**
     * Variables are String[]{name, value} with names compared ignoring case. A duplicate name
     * keeps the old value and returns false.
     */
    private boolean addVariable(String var, String value) {
        if (indexOfVariable(var) != -1) {
            return false;
        }
        final String[] variable = new String[2];
        variable[0] = var;
        variable[1] = String.valueOf(value);
        new StringBuffer().append(var).append(" = ").append(value).toString();
        scriptVariables.add(variable);
        return true;
    }

    private void setVariable(String var, String value) {
        if (!addVariable(var, value)) {
            ((Object[]) scriptVariables.get(indexOfVariable(var)))[1] = value;
        }
    }

    /**
     * The variable must already exist; nothing is created here.
     */
    private void setVariable(String var, int value) {
        Object[] variable = (Object[]) scriptVariables.get(indexOfVariable(var));
        variable[1] = String.valueOf(value);
    }

    /**
     * "l" in either case gives 1; anything else gives 2.
     */
    private static int parseFacing(String value) {

        value = value.toLowerCase();
        if (value.compareTo("l") == 0) {
            return 1;
        }
        return 2;

    }

    /**
     * Handles at most one && or ||. When both appear, && wins and the split is made there. On true
     * the script jumps to label.
     */
    private boolean runConditional(String condition, String label) {

        boolean conditionMet = false;

        int and = condition.indexOf("&&");
        int or = condition.indexOf("||");
        String leftCondition = "";
        String rightCondition = "";
        if ((and > 0) || (or > 0)) {
            // split at whichever operator was found
            final int op = and > 0 ? and : or;
            // op - 1 drops the character before the operator, so a space is expected there: "a=1
            // && b=2" splits into "a=1" and "b=2". An operator at position 0 does not count as a
            // split.
            leftCondition = condition.substring(0, op - 1).trim();
            rightCondition = condition.substring(op + 2, condition.length()).trim();
        }
        if (and > 0) {
            conditionMet = evalComparison(leftCondition) && evalComparison(rightCondition);
        } else if (or > 0) {
            conditionMet = evalComparison(leftCondition) || evalComparison(rightCondition);
        } else {
            conditionMet = evalComparison(condition);
        }

        if (conditionMet) {
            findLabel(label);
        } else {
            // On false with a label, nothing moves and true is returned. With no label, scriptPos
            // advances to the next line whose command is 9 and true is returned. If no such line
            // remains, scriptPos ends at the script size and false is returned.
            if (label.length() > 0) {
                return true;
            }
            for (int i = scriptPos; i < currentScript.size(); i++) {
                final ObjectList objectList = (ObjectList) currentScript.get(i);
                final int commandId = objectList.getInt(0);
                if (commandId == 9) {
                    return true;
                }
                scriptPos += 1;
            }
        }
        return false;
    }

    /**
     * Operators are tried in the order = ! < > [ ], not by position; '[' means <= and ']' means
     * >=. In "a!=5" the '=' is found first and the left side becomes "a!", so not-equal is written
     * "a!5". The left side is read as a variable (absent gives 0) and the right side only as a
     * literal (non-numeric gives 0). With no operator the result is false. Example: "hp[10" holds
     * while hp is at most 10.
     */
    private boolean evalComparison(String condition) {
        for (int i = 0; i < 6; i++) {
            int index = condition.indexOf("=!<>[]".charAt(i));

            if (index != -1) {
                int a = getVariable(condition.substring(0, index));
                int b = parseIntSafe(condition.substring(index + 1, condition.length()));

                switch (i) {
                    case 0:
                        if (a == b) {
                            return true;
                        }
                        return false;

                    case 1:
                        if (a != b) {
                            return true;
                        }
                        return false;

                    case 2:
                        if (a < b) {
                            return true;
                        }
                        return false;

                    case 3:
                        if (a > b) {
                            return true;
                        }
                        return false;

                    case 4:
                        if (a <= b) {
                            return true;
                        }
                        return false;

                    case 5:
                        if (a >= b) {
                            return true;
                        }
                        return false;

                    default:
                        return false;
                }
            }
        }

        return false;
    }

    /**
     * A label is a line whose first token, ignoring case, is label followed by ':'. scriptPos is
     * set to that line; with no match it is left unchanged.
     */
    private static void findLabel(String label) {
        for (int i = 0; i < currentScript.size(); i++) {

            final ObjectList objectList = (ObjectList) currentScript.get(i);
            String firstToken = objectList.getString(0);

            firstToken = firstToken.toLowerCase();
            label = label.toLowerCase();

            if (firstToken.equals(new StringBuffer().append(label).append(":").toString())) {
                new StringBuffer().append("falg=").append(label).append(":").append(i).toString();
                scriptPos = i;
                return;
            }
        }
    }

    private void evalAssignment(String expr) {
        final ObjectList args = splitTokens(expr, "=");
        final String targetName = args.getString(0).trim();
        final String[] target = (String[]) scriptVariables.get(indexOfVariable(targetName));

        int exprA;
        int exprB;
        for (int i = 0; i < 5; i++) {
            exprA = expr.indexOf("+-*/%".charAt(i));
            String valueA;
            String valueB;
            // 算术
            if (exprA >= 0) {
                valueA = expr.substring(expr.indexOf('=') + 1, exprA).trim();

                valueB = expr.substring(exprA + 1, expr.length()).trim();

                // An operand counts as a variable when that gives non-zero; otherwise it is parsed
                // as a number. Unknown text gives 0 either way.
                exprA = getVariable(valueA);
                if (exprA == 0) {
                    exprA = parseIntSafe(valueA);
                }

                exprB = getVariable(valueB);

                // 判断计算值是否为空
                if (exprB == 0) {
                    exprB = parseIntSafe(valueB);
                }

                switch (i) {
                    case 0:
                        exprB += exprA;
                        break;
                    case 1:
                        exprB = exprA - exprB;
                        break;
                    case 2:
                        exprB *= exprA;
                        break;
                    case 3:
                        // A zero divisor is replaced by 1, so "x = y / 0" stores y.
                        if (exprB == 0) {
                            exprB = 1;
                        }
                        exprB = exprA / exprB;
                        break;
                    case 4:
                        if (exprB == 0) {
                            exprB = 1;
                        }
                        exprB = exprA % exprB;
                        break;
                }

                new StringBuffer().append(target[0]).append("=").append(exprB).toString();
                setVariable(target[0], exprB);
                return;
            }
        }

    }

    private static int indexOfVariable(String var) {
        var = var.toLowerCase();
        for (int i = 0; i < scriptVariables.size(); i++) {

            final String[] variable = (String[]) scriptVariables.get(i);

            String variableName = variable[0];

            variableName = variableName.toLowerCase();
            if (variableName.equals(var)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The leading '$' is optional, and the name must not be empty. An absent variable gives 0, the
     * same as a stored 0; indexOfVariable tells the two apart.
     */
    private int getVariable(String var) {
        var = var.toLowerCase();
        if (var.charAt(0) == '$') {
            var = var.substring(1);
        }

        for (int i = 0; i < scriptVariables.size(); i++) {

            final String[] variable = (String[]) scriptVariables.get(i);
            String variableName = variable[0];

            variableName = variableName.toLowerCase();
            if (variableName.compareTo(var) == 0) {
                return parseIntSafe(variable[1]);
            }
        }

        return 0;
    }

    private ObjectList splitTokens(String str, String delim) {
        // A trailing delimiter is appended so the last field is captured: "a|b" gives ["a", "b"].
        // Empty input yields a single "".
        str = new StringBuffer().append(str).append(delim).toString();
        final ObjectList tokens = new ObjectList();
        int currentIndex = 0;
        int index = 0;

        String quote = "\"";
        if (str.length() < 2) {
            tokens.add("");
        } else {
            while ((currentIndex < str.length()) && ((index = str.indexOf(delim, currentIndex)) >= 0)) {
                String param = str.substring(currentIndex, index);
                // A token starting with '"' runs to the next quote, keeping any delimiter inside
                // the quotes, and scanning resumes past the closing quote.
                if (param.startsWith(quote)) {
                    int next = str.indexOf(quote, currentIndex + 1);
                    param = str.substring(currentIndex + 1, next);
                    index = next + 1;
                }

                // Tokens starting with '$' are replaced by the variable's value as a decimal
                // string.
                if (param.startsWith("$")) {
                    param = String.valueOf(getVariable(param.substring(1)));
                }

                tokens.add(param);
                currentIndex = index + 1;
            }
        }
        return tokens;
    }

    /**
     * Appends sub when the string does not already end with it, so the result counts fields: "a,b"
     * with "," gives 2. Only the last character is compared, so sub is expected to be one
     * character. The search starts at index 1, so a sub at index 0 is not counted.
     */
    private static int countOccurrences(String str, String sub) {

        if (!str.substring(str.length() - 1).equals(sub)) {
            str = new StringBuffer().append(str).append(sub).toString();
        }
        int count = 0;
        int currentIndex = 0;
        while (currentIndex != -1) {
            currentIndex = str.indexOf(sub, currentIndex + 1);
            if (currentIndex != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Any failure, including null, gives 0.
     */
    private static int parseIntSafe(final String arg) {
        try {
            return Integer.parseInt(arg);
        } catch (Exception ey) {
            return 0;
        }
    }

    /**
     * Expects a big-endian 16-bit count followed by that many 16-bit characters. Returns null on
     * any read error.
     */
    private static StringBuffer readStringFile(String path) {
        int i = 0;
        final StringBuffer stringBuffer = new StringBuffer();
        try {
            System.out.println(new StringBuffer().append("binFileName").append(path).toString());

            final DataInputStream dataInputStream = openResourceStream(path);
            new StringBuffer().append("/").append(path).toString();

            short len = dataInputStream.readShort();
            for (i = 0; i < len; i++) {
                stringBuffer.append((char) dataInputStream.readShort());
            }
            dataInputStream.close();
            new StringBuffer().append((Object) stringBuffer).append("").toString();
            return stringBuffer;
        } catch (Exception exception) {
            logError(exception, "");
            return null;
        }
    }

    public static int randomRange(int unused, int lowerBound, int upperBound) {
        if (upperBound <= 0) {
            return 0;
        }
        // nextInt() >>> 1 is never negative, so the result lies in lowerBound .. upperBound - 1:
        // randomRange(0, 3, 10) gives 3 to 9.
        final int r = random.nextInt() >>> 1;
        return r % (upperBound - lowerBound) + lowerBound;
    }

    private void drawImageText(Image img, final String text, int x, int y, int length, Graphics g, int width,
            int height,
            int spaces, int anchor) {

        length = -1;
        final int charsize = width + spaces;
        final StringBuffer paintText = new StringBuffer();
        paintText.append(text);

        if (paintText.length() < length) {
            for (int i = paintText.length(); i < length; i++) {
                paintText.insert(0, "0");
            }
        }
        final int[] offset = anchorOffset(0, paintText.length() * charsize, height);

        // Without a glyph image the text is drawn with the font in red (0xFF0000).
        if (img == null) {
            g.setColor(Integer.MAX_VALUE & 0xFF0000);
            drawAlignedString(g, text, offset[0] + x, offset[1] + y, 0);
            return;
        }

        // Each character advances width + spaces, and its cell index times width gives the source
        // x. '/' is cell 10, ':' is 11 and '.' is 36; any other non-alphanumeric character leaves
        // a gap.
        for (int i = 0; i < paintText.length(); i++) {
            int charNum = paintText.charAt(i);
            if ((charNum > 47) & (charNum < 58)) {
                charNum -= 48;
                drawRegionFlipped(g, img, width * charNum, 0, width, height,
                        0, charsize * i + offset[0] + x, offset[1] + y, 0);
            } else {
                if (((charNum > 64) & (charNum < 91)) | ((charNum > 96) & (charNum < 123))) {

                    if ((charNum > 96) & (charNum < 123)) charNum -= 97;//小写
                    else charNum -= 65;//大写

                    drawRegionFlipped(g, img, width * charNum, 0, width, height,
                            0, charsize * i + offset[0] + x, offset[1] + y, 0);
                }

                if (charNum == '.') {
                    charNum = 36;
                    drawRegionFlipped(g, img, width * charNum, 0, width, height,
                            0, charsize * i + offset[0] + x, offset[1] + y, 0);
                }
                if (charNum == ':') {
                    charNum = 11;
                    drawRegionFlipped(g, img, width * charNum, 0, width, height,
                            0, charsize * i + offset[0] + x, offset[1] + y, 0);
                }
                if (charNum == '/') {
                    charNum = 10;
                    drawRegionFlipped(g, img, width * charNum, 0, width, height,
                            0, charsize * i + offset[0] + x, offset[1] + y, 0);
                }
            }
        }
    }

    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 340);
    }

    private static byte[] readResourceBytes(String path) {
        try {
            DataInputStream dataInputStream = null;
            dataInputStream = openResourceStream(path);

            int num = -1;
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Reads the whole resource up to EOF. Returns null on failure.
            while ((num = dataInputStream.read()) != -1) {
                byteArrayOutputStream.write(num);
            }
            dataInputStream.close();
            return byteArrayOutputStream.toByteArray();
        } catch (Exception ey) {
            logError(ey, "");
            logError(ey, new StringBuffer().append("no").append(path).toString());

            return null;
        }
    }

    // Replaces palette colours of PNG data (pairs of from/to colours in decodeTable)
    // and recomputes the CRC of the PLTE chunk.
    private static void recolorPng(byte[] pngData, final int[] decodeTable) {

        if ((pngData == null) || (decodeTable == null)) {
            return;
        }
        // PNG data begins with an 8-byte signature. Each chunk is a 4-byte big-endian length, a
        // 4-byte type, the data and a 4-byte CRC, so the next chunk starts 12 + length bytes on.
        // Walking stops at the PLTE chunk.
        int i = 8;
        for (; pngData[i + 4] != 'P' || pngData[i + 5] != 'L' ||
                pngData[i + 6] != 'T' || pngData[i + 7] != 'E'; i = i + 8 + 4 +
                        readBigEndianInt(pngData,
                                i)) {
            ;
        }
        final int chunkLength = readBigEndianInt(pngData, i);
        // Each palette entry is three bytes, R, G and B, so a 48-byte chunk holds 16 entries.
        int paletteSize = chunkLength / 3;
        i += 8;
        final int paletteStart = i;
        final int paletteEnd = i + chunkLength;
        int k = 0;
        // Each entry is tested against the even slots of decodeTable (0xRRGGBB) in order. The
        // first match is replaced by the colour in the following odd slot, and the rest of the
        // table is skipped. A table {0xFF0000, 0x00FF00} turns pure red entries green; entries
        // with no match stay as they are.
        for (int j = paletteStart; k < paletteSize; j += 3) {
            i = 0;
            do {
                if (i >= (decodeTable.length >> 1)) {
                    break;
                }

                byte tableRed = (byte) (decodeTable[i << 1] >> 16);
                byte tableGreen = (byte) (decodeTable[i << 1] >> 8);
                byte tableBlue = (byte) decodeTable[i << 1];

                byte paletteRed = pngData[j];
                byte paletteGreen = pngData[j + 1];
                byte paletteBlue = pngData[j + 2];

                if ((tableRed == paletteRed) && (tableGreen == paletteGreen) &&
                        (tableBlue == paletteBlue)) {
                    final int replacement = (i << 1) + 1;
                    tableRed = (byte) (decodeTable[replacement] >> 16);
                    tableGreen = (byte) (decodeTable[replacement] >> 8);
                    tableBlue = (byte) decodeTable[replacement];
                    pngData[j] = tableRed;
                    pngData[j + 1] = tableGreen;
                    pngData[j + 2] = tableBlue;
                    break;
                }
                ++i;
            } while (true);
            k++;
        }
        // The chunk CRC covers the type and the data but not the length field. It therefore starts
        // 4 bytes before the palette data and spans paletteSize * 3 + 4 bytes.
        k = paletteStart - 4;
        int crcLength = paletteSize * 3 + 4;

        // This is CRC-32 as PNG defines it: reflected polynomial 0xEDB88320, a register starting
        // all ones and inverted at the end. Without the new CRC the edited image would fail the
        // chunk check when decoded.
        int crc = -1;
        final int[] table = new int[256];
        for (int n = 0; n < table.length; n++) {
            int c = n;
            for (int bit = 0; bit < 8; bit++) {
                if ((c & 1) == 1) {
                    c = 0xedb88320 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }
            table[n] = c;
        }

        for (int index = k; index < k + crcLength; index++) {
            crc = table[(crc ^ pngData[index]) & 0xff] ^ crc >>> 8;
        }
        final int crcValue = ~crc;
        // The CRC is stored big-endian in the 4 bytes right after the palette data.
        pngData[paletteEnd] = (byte) (crcValue >>> 24);
        pngData[paletteEnd + 1] = (byte) (crcValue >> 16);
        pngData[paletteEnd + 2] = (byte) (crcValue >> 8);
        pngData[paletteEnd + 3] = (byte) crcValue;
    }
    private String infoText;
    private String hintText;
    private boolean initialized;
    private boolean running;
    private String[] textLines;
    private int offsetX;


    /**
     * Each byte is masked with 0xff to stop sign extension. Example: bytes 00 00 01 02 give 258.
     * offset + 3 must be within the array.
     */
    private static int readBigEndianInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16
                | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
    }

    private void loadLoopingMusic(int track) {
        // Cleared first so that a failed creation leaves null rather than the old player.
        // setLoopCount(-1) then throws and is swallowed, leaving musicPlayer null.
        musicPlayer = null;
        try {
            musicPlayer = Manager.createPlayer(openResourceStream(new StringBuffer().append(
                    "/").append(soundFiles[track]).toString()), getMimeType(soundFiles[track]));
            musicPlayer.realize();
        } catch (Exception exception) {
        }
        try {
            // -1 makes the player loop indefinitely.
            musicPlayer.setLoopCount(-1);
            return;
        } catch (Exception exception1) {
            return;
        }
    }

    private void playMusic(int track) {
        // Music stays off when sound is disabled or the volume is 0, and currentTrack is then left
        // unchanged.
        if (soundLevelFlag == 0 || volumeLevel == 0) {
            return;
        }
        // The player is rebuilt only when the track changes; otherwise the existing one is
        // restarted.
        if (currentTrack != track) {
            stopMusic();
            loadLoopingMusic(track);
        }
        // Keeps the VolumeControl the player reports (asked for by name: the emulator's players
        // give no control list). The shared volumeControl field is
        // overwritten here and in every resumePlayer method, so it refers to whichever player was
        // handled last.
        try {
            Control controls[] = {musicPlayer.getControl("VolumeControl")};
            for (int j = 0; j < controls.length; j++) {
                if (controls[j] instanceof VolumeControl) {
                    volumeControl = (VolumeControl) controls[j];
                }
            }

            volumeControl.setLevel(volumeLevel);
            musicPlayer.start();
        } catch (Exception exception) {
        }
        currentTrack = track;
    }

    private int getMusicTrack() {
        int track = 0;
        // Area types 0 to 5 map to tracks 3 to 8 (areaType + 3); any other value gives track 0.
        switch (areaType) {
            case 0:
                track = 3;
                break;
            case 1:
                track = 4;
                break;
            case 2:
                track = 5;
                break;
            case 3:
                track = 6;
                break;
            case 4:
                track = 7;
                break;
            case 5:
                track = 8;
                break;
        }
        return track;

    }

    private void stopMusic() {
        try {
            musicPlayer.close();
            return;
        } catch (Exception exception) {
            return;
        }
    }


    private void resumeMusic() {
        try {
            Control controls[] = {musicPlayer.getControl("VolumeControl")};
            for (int j = 0; j < controls.length; j++) {
                if (controls[j] instanceof VolumeControl) {
                    volumeControl = (VolumeControl) controls[j];
                }
            }

            volumeControl.setLevel(volumeLevel);
            musicPlayer.start();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private void playBombSound() {
        try {
            Control controls[] = {bombSound.getControl("VolumeControl")};
            for (int j = 0; j < controls.length; j++) {
                if (controls[j] instanceof VolumeControl) {
                    volumeControl = (VolumeControl) controls[j];
                }
            }

            volumeControl.setLevel(volumeLevel);
            bombSound.start();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private void playFitFreeSound() {
        try {
            Control controls[] = {fitFreeSound.getControl("VolumeControl")};
            for (int j = 0; j < controls.length; j++) {
                if (controls[j] instanceof VolumeControl) {
                    volumeControl = (VolumeControl) controls[j];
                }
            }


            volumeControl.setLevel(volumeLevel);
            fitFreeSound.start();
        } catch (Exception exception) {
            return;
        }
    }

    private void playManSkill7Sound() {
        try {
            Control controls[] = {manSkill7Sound.getControl("VolumeControl")};
            for (int j = 0; j < controls.length; j++) {
                if (controls[j] instanceof VolumeControl) {
                    volumeControl = (VolumeControl) controls[j];
                }
            }


            volumeControl.setLevel(volumeLevel);
            manSkill7Sound.start();
        } catch (Exception exception) {
            return;
        }
    }

    private void playManSkill9Sound() {
        try {
            Control controls[] = {manSkill9Sound.getControl("VolumeControl")};
            for (int j = 0; j < controls.length; j++) {
                if (controls[j] instanceof VolumeControl) {
                    volumeControl = (VolumeControl) controls[j];
                }
            }
            volumeControl.setLevel(volumeLevel);
            manSkill9Sound.start();
        } catch (Exception exception) {
            return;
        }
    }

    private void playWomenSkill7Sound() {
        try {
            Control controls[] = {womenSkill7Sound.getControl("VolumeControl")};
            for (int j = 0; j < controls.length; j++) {
                if (controls[j] instanceof VolumeControl) {
                    volumeControl = (VolumeControl) controls[j];
                }
            }

            volumeControl.setLevel(volumeLevel);
            womenSkill7Sound.start();
        } catch (Exception exception) {
            return;
        }
    }

    private void playWomenSkill9Sound() {
        try {
            Control controls[] = {womenSkill9Sound.getControl("VolumeControl")};
            for (int j = 0; j < controls.length; j++) {
                if (controls[j] instanceof VolumeControl) {
                    volumeControl = (VolumeControl) controls[j];
                }
            }

            volumeControl.setLevel(volumeLevel);
            womenSkill9Sound.start();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private void playHitSound() {
        try {
            Control controls[] = {hitSound.getControl("VolumeControl")};
            for (int j = 0; j < controls.length; j++) {
                if (controls[j] instanceof VolumeControl) {
                    volumeControl = (VolumeControl) controls[j];
                }
            }

            volumeControl.setLevel(volumeLevel);
            hitSound.start();
        } catch (Exception exception) {
            return;
        }
    }


    /**
     * Matching is on the lowercased suffix only, with no dot required; anything else is treated as
     * MIDI.
     */
    private static final String getMimeType(String fileName) {
        String mimeType = "audio/midi";
        if (fileName.toLowerCase().endsWith("wav")) {
            mimeType = "audio/x-wav";
        } else if (fileName.toLowerCase().endsWith("mp3")) {
            mimeType = "audio/mpeg";
        }
        return mimeType;
    }

    private static DataInputStream openResourceStream(String path) {
        new StringBuffer().append("openStream ").append(path).toString();
        // Resolved through String's class, so the path needs a leading "/" to be absolute; callers
        // prepend it.
        return new DataInputStream("".getClass().getResourceAsStream(path));
    }

    private static void closeStream(DataInputStream datainputstream) {
        try {
            datainputstream.close();
            System.gc();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private void loadRankings() {
        newRankIndex = -1;
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("chenz".concat("Top"), true);

            // Reads record 1 as all thresholds, then all names, in the order saveRankings writes
            // them. If the store is new or the record is missing, the exception is swallowed and
            // both arrays keep their current contents.
            byte[] recordData = recordstore.getRecord(1);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(recordData);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = datainputstream.readInt();
            }

            for (int i = 0; i < highScoreNames.length; i++) {
                highScoreNames[i] = datainputstream.readUTF();
            }
            recordstore.closeRecordStore();

        } catch (Exception exception) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception e1) {}
        }
        // Takes the first slot the score strictly beats, so a tie never displaces an existing
        // entry. If no slot is beaten, newRankIndex stays -1.
        for (int i = 0; i < highScores.length; i++) {
            if (score > highScores[i]) {
                newHighScore = true;
                newRankIndex = i;
                break;
            }
        }

        if (newHighScore) {
            charIndex = 0;
            // Moves every entry from newRankIndex down by one slot, dropping the old last entry.
            // Example: thresholds {50,40,30} and score 45 give newRankIndex 1; this loop yields
            // {50,30,40}, and the assignment below makes it {50,45,40}.
            // highScoreNames[newRankIndex] then holds the dropped name until the player confirms a
            // new one.
            for (int i = highScores.length - 1; i > newRankIndex; i--) {
                int tmp = highScores[i];
                highScores[i] = highScores[i - 1];
                highScores[i - 1] = tmp;
                String tmpName = highScoreNames[i];
                highScoreNames[i] = highScoreNames[i - 1];
                highScoreNames[i - 1] = tmpName;
            }

            highScores[newRankIndex] = score;
        }
        setMode(6);
    }

    private void drawRankings(Graphics g, Image bg, Image numberImage, Image timeNumberImage, int color) {
        g.setFont(font);
        g.setColor(0xff0000);
        if (bg != null) {
            drawImageAt(g, bg, 120, bg.getHeight(), 0, 3);
        } else {
            drawAlignedString(g, "\u6392\u884c\u699c", 120, 4, 17);
        }
        int initialletterW = 60;
        // Pulls the name start left by one glyph width per character. Example: 'A' 8 pixels wide
        // with 3 characters gives 60 - 24 = 36.
        initialletterW -= font.charWidth('A') * charBuffer.length;
        // Row pitch in pixels. Example: 5 names give 280/5 - 20 = 36, with rows starting at y =
        // 70.
        int rowHeight = 280 / highScoreNames.length - 20;
        int scoreX = 180 - font.charWidth('0') * 6 / 2 - 40;
        for (byte r = 0; r < highScoreNames.length; r++) {
            if (r == newRankIndex) {
                for (byte c = 0; c < highScoreNames[r].length(); c++) {
                    if (numberImage != null) {
                        // The letter strip holds 26 equal cells; the digit strip below holds 10.
                        int letterWidth = numberImage.getWidth() / 26;
                        int h = numberImage.getHeight();
                        int startX = initialletterW + c * letterWidth;
                        int startY = 70 + rowHeight * r;
                        // the letter under the cursor blinks
                        if (charIndex != c || animTick++ % 3 != 0) {
                            drawImageText(numberImage, (new StringBuffer()).append("").append(charBuffer[c]).toString(), startX, startY, 0, g, letterWidth, h, 1, -1);
                        }
                    } else if (charIndex != c || animTick++ % 3 != 0) {
                        // The shift applies to the product, so glyphs are spaced twice the width
                        // of 'A'. Example: c = 2 and width 8 give 32.
                        g.drawChar(charBuffer[c], initialletterW + (c * font.charWidth('A') << 1), 70 + rowHeight * r, 20);
                    }
                }

                // -1 sets white, since setColor uses only the low 24 bits.
                g.setColor(-1);
                g.drawString("\u4e0a\u4e0b\u9009\u62e9\u4e0d\u540c\u7684\u5b57\u6bcd", 120, 320 - 2 * lineHeight - 5, 17);
                g.drawString("\u5de6\u53f3\u9009\u62e9\u4e0d\u540c\u7684\u4f4d\u7f6e", 120, 320 - 1 * lineHeight - 3, 17);
            } else {
                for (byte c = 0; c < highScoreNames[r].length(); c++) {
                    if (numberImage != null) {
                        int letterWidth = numberImage.getWidth() / 26;
                        int letterHeight = numberImage.getHeight();
                        drawImageText(numberImage, (new StringBuffer()).append("").append(highScoreNames[r].charAt(c)).toString(), initialletterW + letterWidth * c, 70 + rowHeight * r, 0, g, letterWidth, letterHeight, 2, -1);
                    } else {
                        g.drawChar(highScoreNames[r].charAt(c), initialletterW + (c * font.charWidth('A') << 1), 70 + rowHeight * r, 20);
                    }
                }

            }

            if (timeNumberImage != null) {
                int digitWidth = timeNumberImage.getWidth() / 10;
                int h = timeNumberImage.getHeight();
                drawImageText(timeNumberImage, (new StringBuffer()).append("").append(highScores[r]).toString(), scoreX, 70 + rowHeight * r, 0, g, digitWidth, h, 1, -1);
            } else {
                drawAlignedString(g, (new StringBuffer()).append("").append(highScores[r]).toString(), scoreX, 70 + rowHeight * r, 20);
            }
        }

    }

    private void handleInput(int key) {
        if (isRightKeyHit() || isLeftKeyHit()) {
            key = 6;
        }
        switch (key) {
            case 1:
            case KEY_NUM2:
                // Up and down cycle through A to Z, wrapping at both ends.
                if (charBuffer[charIndex] == 'A') {
                    charBuffer[charIndex] = 'Z';
                } else {
                    charBuffer[charIndex]--;
                }
                break;

            case 2:
            case KEY_NUM8:
                if (charBuffer[charIndex] == 'Z') {
                    charBuffer[charIndex] = 'A';
                } else {
                    charBuffer[charIndex]++;
                }
                break;

            case 3:
            case KEY_NUM4:
                // The cursor is clamped to the buffer, so left on the first letter or right on the
                // last does nothing.
                if (charIndex > 0) {
                    charIndex--;
                }
                break;

            case 4:
            case KEY_NUM6:
                if (charIndex < charBuffer.length - 1) {
                    charIndex++;
                }
                break;

            // Commits on key 7. The name and score are stored only for a new high score, but the
            // score is reset either way.
            case 7:
                if (newHighScore) {
                    StringBuffer stringbuffer = new StringBuffer();
                    for (int i = 0; i < charBuffer.length; i++) {
                        stringbuffer.append(charBuffer[i]);
                    }

                    highScoreNames[newRankIndex] = new String(stringbuffer);
                    highScores[newRankIndex] = score;
                    score = 0;
                    saveRankings();
                    newHighScore = false;
                } else {
                    newHighScore = false;
                    score = 0;
                }
                setMode(2);
                break;
        }
    }

    private void saveRankings() {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            RecordStore recordstore = RecordStore.openRecordStore("chenz".concat("Top"), true);

            for (int i = 0; i < highScores.length; i++) {
                dataoutputstream.writeInt(highScores[i]);
            }

            for (int i = 0; i < highScoreNames.length; i++) {
                dataoutputstream.writeUTF(highScoreNames[i]);
            }

            // Record 1 is assumed to be the only record. A fresh store gets it from addRecord, and
            // later saves overwrite it in place.
            if (recordstore.getNumRecords() > 0) {
                recordstore.setRecord(1, bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
            } else {
                recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
            }

            recordstore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    private void setErrorMessage(int errorId) {
        String text = null;
        switch (errorId) {
            case 0:
                text = "\u7CBE\u6C14\u4E0D\u8DB3";
                break;

            case 1:
                text = "\u751F\u547D\u503C\u4E0D\u8DB3";
                break;
        }
        errorMessage = text;
        messageTimer = 0;
        messageShowing = true;
        messageDuration = 40;
        if (messageDuration == 0) {
            messageDuration = 40;
        }
    }

    private void showMessage(String text, int duration) {
        // The text "null", not a null reference, is what clears the message; text itself must be
        // non-null.
        if (text.compareTo("null") == 0) {
            currentMessage = null;
            tutorialStep = -1;
            releaseScriptWaits();
            return;
        }
        if (currentScreen == 17 && tutorialStep == -1) {
            tutorialStep = 0;
        }
        currentMessage = text;
        messageTimer = 0;
        messageDuration = duration;
        // A duration of 0 falls back to 40.
        if (messageDuration == 0) {
            messageDuration = 40;
        }
        releaseScriptWaits();
    }

    private void drawMessage(Graphics g) {
        if (currentMessage != null) {
            g.setFont(font);
            ObjectList lines = wrapText(currentMessage, font, 240, '^');
            int panelX = 0;
            // The panel is one line taller than the text and sits on the bottom edge of the
            // 320-pixel screen. Example: lineHeight 16 and 2 lines give panelY 272 and panelH 48.
            int panelY = 320 - lineHeight - lines.size() * lineHeight;
            int panelW = 240;
            int panelH = lines.size() * lineHeight + lineHeight;
            drawPanel(g, panelX, panelY, panelW, panelH, true);
            g.setColor(65280);
            for (int i = 0; i < lines.size(); i++) {
                drawAlignedString(g, lines.get(i).toString(), 120, (lines.size() <= 1 ? 0 : 5) + (320 - lines.size() * lineHeight) + i * lineHeight, 3);
            }

            // Messages auto-hide only in these two currentScreen values; in any other they stay until
            // replaced or cleared. messageTimer counts draws, and the message hides once messageTimer has
            // gone past messageDuration.
            if (currentScreen == 3 || currentScreen == 43) {
                if (messageTimer++ > messageDuration) {
                    currentMessage = null;
                    messageTimer = 0;
                    messageShowing = false;
                }
            }
        }
    }

    private static boolean isEqual(int i, int j) {
        if (i == j) {
            return true;
        }
        return false;
    }

    private static boolean isFireKey(int keyCode) {
        // Code 6 counts as fire too.
        if (isEqual(keyCode, 5) || isEqual(keyCode, KEY_NUM5) || isEqual(keyCode, 6)) {
            return true;
        }
        return false;
    }

    private static boolean isRightSoftKey(int keyCode) {
        return isEqual(keyCode, 7);
    }

    private static boolean isLeftSoftKey(int keyCode) {
        return isEqual(keyCode, 6);
    }

    private static boolean isUpKey(int keyCode) {
        if (isEqual(keyCode, 1) || isEqual(keyCode, KEY_NUM2)) {
            return true;
        }
        return false;
    }

    private static boolean isDownKey(int keyCode) {
        if (isEqual(keyCode, 2) || isEqual(keyCode, KEY_NUM8)) {
            return true;
        }
        return false;
    }

    private static boolean isLeftKey(int keyCode) {
        if (isEqual(keyCode, 3) || isEqual(keyCode, KEY_NUM4)) {
            return true;
        }
        return false;
    }

    private static boolean isRightKey(int keyCode) {
        if (isEqual(keyCode, 4) || isEqual(keyCode, KEY_NUM6)) {
            return true;
        }
        return false;
    }

    /**
     * Only y and height are used; the panel always spans the full 240-pixel width. The
     * three fills leave 1-pixel border bands, and image 2 is stamped in each corner with a
     * transform matching its corner.
     */
    private void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean b) {
        // Resets any narrower clip left by earlier drawing so the panel is not cut.
        graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
        graphics.setColor(3223857);
        graphics.fillRect(0, y, 240, height);
        graphics.setColor(13395507);
        graphics.fillRect(1, y + 1, 238, height - 2);
        graphics.setColor(3221538);
        graphics.fillRect(2, y + 2, 236, height - 4);
        graphics.drawImage(this.getImage(2), 0, y, 0);
        drawMirrored(graphics, this.getImage(2), 240, y, 24);
        // Transform 6 is Sprite.TRANS_ROT270, and anchor 36 is BOTTOM|LEFT; the call below uses
        // TRANS_ROT180 with anchor 40, BOTTOM|RIGHT.
        graphics.drawRegion(this.getImage(2), 0, 0, this.getImage(2).getWidth(), this.getImage(2).getHeight(), 6, 0, y + height, 36);
        drawRotated180(graphics, this.getImage(2), 240, y + height, 40);
        graphics.setColor(3223857);
        graphics.drawRect(0, y, 240, height);
    }

    private static void drawMirrored(final Graphics graphics, final Image image, final int x, final int y, final int anchor) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, anchor);
    }

    private static void drawRotated180(final Graphics graphics, final Image image, final int x, final int y, final int anchor) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, x, y, anchor);
    }
    /**
     * Throws ClassCastException if the resource at index is not an Image.
     */
    private int getImageWidth(int index) {
        return ((Image) loadResource(index)).getWidth();
    }

    private int getImageHeight(int index) {
        return ((Image) loadResource(index)).getHeight();
    }
    private Image getImage(int index) {
        return (Image) loadResource(index);
    }

    private Object loadResource(int index) {
        byte[] pngData = null;
        String name = resourceNames[index];
        // Resources are loaded lazily, one per index, and cached until cleared or released. An
        // extension not handled below, including "pak", leaves the slot null, so every call
        // retries and returns null.
        if (resourceCache[index] == null) {
            if (name.toLowerCase().endsWith("png")) {
                resourceCache[index] = loadImage(name);
            } else if (name.toLowerCase().endsWith("ani")) {
                resourceCache[index] = loadSpriteSheet(name);
            } else if (name.toLowerCase().endsWith("bin2")) {
                resourceCache[index] = loadSpriteSheetBasic(name);
            } else if (name.toLowerCase().endsWith("pnc")) {
                // a .pnc file lists hex palette values followed by the name of the png to recolor
                String[] lines = readLines((new StringBuffer()).append("/").append(name).toString(), 2);
                System.out.println((new StringBuffer()).append("infos.length = ").append(lines.length).toString());
                String pngName = lines[lines.length - 1];
                int[] palette = new int[lines.length - 1];
                for (int j = 0; j < palette.length; j++) {
                    palette[j] = Integer.parseInt(lines[j].trim(), 16);
                }

                // The same byte array handed to recolorPng is decoded into the image, so changes
                // recolorPng makes to it show up in the result.
                recolorPng(pngData = readResourceBytes((new StringBuffer()).append("/").append(pngName).toString()), palette);
                resourceCache[index] = Image.createImage(pngData, 0, pngData.length);
            } else if (name.toLowerCase().endsWith("txt")) {
                resourceCache[index] = readLines((new StringBuffer()).append("/").append(name).toString(), 2);
            } else {
                name.toLowerCase().endsWith("pak");
            }
        }
        return resourceCache[index];
    }

    private void loadResourceByName(String name) {
        for (int i = 0; i < resourceNames.length; i++) {
            if (resourceNames[i].compareTo(name) == 0) {
                // Exact, case-sensitive match; only the first match loads, and an unknown name is
                // ignored.
                loadResource(i);
                return;
            }
        }

    }

    private void preloadResources(int indices[]) {
        for (int i = 0; i < indices.length; i++) {
            loadResource(indices[i]);
        }

    }

    private void clearResourceCache() {
        for (int i = 0; i < resourceCache.length; i++) {
            resourceCache[i] = null;
        }

        System.gc();
    }

    private void releaseResource(String name) {
        for (int i = 0; i < resourceNames.length; i++) {
            // Only the stored name is lowercased, so name must already be lowercase to match.
            if (resourceNames[i].toLowerCase().compareTo(name) == 0) {
                resourceCache[i] = null;
                System.gc();
                return;
            }
        }

    }

    private void sortPairs(int keys[], int values[]) {
        quickSortPairs(keys, values, 0, keys.length - 1);
    }

    // sorts keys in place, applying every swap to values as well
    private void quickSortPairs(int keys[], int values[], int low, int high) {
        while (true) {
            int mid = (low + high) / 2;
            swap(keys, mid, high);
            swap(values, mid, high);
            int pivot = keys[high];
            int right = high;
            int left = low - 1;
            while (true) {
                left++;
                if (keys[left] >= pivot) {
                    // The downward scan is bounded by index 0, not by low.
                    while (right != 0) {
                        right--;
                        if (keys[right] <= pivot) {
                            break;
                        }
                    }
                    swap(keys, left, right);
                    swap(values, left, right);
                    // Once the scans have crossed, the swap just made is undone before the pivot
                    // at high is moved into its final place, left.
                    if (left >= right) {
                        swap(values, left, right);
                        swap(keys, left, right);
                        swap(keys, left, high);
                        swap(values, left, high);
                        if (left - low > 1) {
                            quickSortPairs(keys, values, low, left - 1);
                        }
                        if (high - left <= 1) {
                            return;
                        }
                        low = left + 1;
                        break;
                    }
                }
            }
        }
    }

	private static void swap(int [] values, int i, int j)
	{
		int temp = values[i];
		values[i] = values[j];
		values[j] = temp;
	}

	private static boolean isSolidTile(int flag)
	{
		// A tile or flag value of 1 marks a solid cell throughout the movement code.
		if (flag == 1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private boolean isFlagSet(int flag)
	{
		return isSolidTile(flag);
	}

	private int [] toPixels(int x, int y)
	{
		int [] result;
		(result = new int[2])[0] = (x << 4) + (mapTileWidth >> 1);
		result[1] = (y << 4) + (mapTileHeight >> 1);
		return result;
	}

	private static int [] toTileCoords(int x, int y)
	{
		int [] result;
		(result = new int[2])[0] = x + (tileWidth >> 1) >> 4;
		result[1] = y + (tileHeight >> 1) >> 4;
		return result;
	}

	private int tileIndexAt(int x, int y)
	{
		if (x >= 0 && y >= 0 && x < mapData[0].length * mapTileWidth && y <= mapData.length * mapTileHeight)
		{
			// Row-major index. With 20 columns, (40, 35) gives row 2, column 2, index 42.
			return (y >> 4) * mapData[0].length + (x >> 4);
		}
		else
		{
			return 0xffffffff;
		}
	}

	private int nextTileIndex(Sprite sprite)
	{
		return tileIndexAt(sprite.posX + sprite.velX, sprite.groundY + sprite.velY);
	}

	private int tileValueAt(int x, int y)
	{
		return tileByIndex(tileIndexAt(x, y));
	}

	private byte tileByIndex(int index)
	{
		try
		{
			int length = mapData[0].length;
			// A -1 index from tileIndexAt gives a column of -1 and throws, so the catch turns
			// "outside the map" into the tile value -1.
			return mapData[index / length][index % length];
		}
		catch (Exception e)
		{
			return 0xffffffff;
		}
	}

	private int scanTiles(int x1, int x2, int y1, int y2)
	{
		// The rule tests the sums of the two coordinates, not their difference. When it holds,
		// only the end point is sampled.
		if (Math.abs(x1 + x2) < 16 && Math.abs(y1 + y2) < 16)
		{
			return tileValueAt(x2, y2);
		}
		else
		{
			int startValue = tileValueAt(x1, y1);
			int stepY = 1;
			int stepX = 1;
			// Each loop runs backwards when its own coordinate decreases. It returns the first
			// pixel whose tile differs from the start, including -1 for off-map.
			if (y1 > y2)
			{
				stepY = -1;
			}
			if (x1 > x2)
			{
				stepX = -1;
			}
			for (int row = y1; (stepY == 1) ? (row <= y2) : (row >= y2); row += stepY)
			{
				for (int col = x1; (stepX == 1) ? (col <= x2) : (col >= x2); col += stepX)
				{
					int value = tileValueAt(col, row);
					if (startValue != value)
					{
						return value;
					}
				}
			}
			return startValue;
		}
	}

	// Returns the blocking flags in the upper bits and the tile index in the lower 16 bits, or -1 when nothing blocks.
	private int findBlocking(Sprite sprite)
	{
		int vx = sprite.velX;
		int vy = sprite.velY;
		int x = sprite.posX;
		int y = sprite.groundY;
		int nextX = x + vx;
		int nextY = y + vy;
		if (vx != 0 && vy != 0)
		{
			int movingRight = (vx > 0) ? 1 : 0;
			int movingDown = (vy > 0) ? 1 : 0;
			int tileAtNextX = scanTiles(x, nextX, y, y);
			int tileVertical = scanTiles(x, x, y, nextY);
			int idxNextX = tileIndexAt(nextX, y);
			int idxNextY = tileIndexAt(x, nextY);
			int idx = nextTileIndex(sprite);
			int blockBits = 0;
			if (nextX <= (sprite.width >> 1) && vx < 0)
			{
				if (tileVertical == 0xffffffff)
				{
					sprite.velY = 0;
				}
				return 0x10000 | (idx & 0xffff);
			}
			else if (nextX >= mapData[0].length * mapTileWidth - (sprite.width >> 1) && vx > 0)
			{
				if (tileVertical == 0xffffffff)
				{
					sprite.velY = 0;
				}
				return 0x20000 | (idx & 0xffff);
			}
			else
			{
				if (tileAtNextX == 0xffffffff)
				{
					if (movingRight != 0)
					{
						blockBits = 32;
					}
					else
					{
						blockBits = 16;
					}
				}
				if (tileVertical == 0xffffffff || idxNextY == 0xffffffff || nextY > mapData.length * tileHeight)
				{
					if (movingDown != 0)
					{
						blockBits |= 0x80;
					}
					else
					{
						blockBits |= 0x40;
					}
				}
				if (isSolidTile(tileAtNextX) && isSolidTile(tileVertical) || idxNextX == 0xffffffff && idxNextY == 0xffffffff)
				{
					if (movingRight != 0)
					{
						blockBits = 32 | ((movingDown != 0) ? 128 : 64);
					}
					else
					{
						blockBits = 16 | ((movingDown != 0) ? 128 : 64);
					}
				}
				else if (isSolidTile(tileAtNextX) && (!isSolidTile(tileVertical) || tileVertical != 0xffffffff))
				{
					if (movingRight != 0)
					{
						blockBits = 32;
					}
					else
					{
						blockBits = 16;
					}
				}
				else if ((!isSolidTile(tileAtNextX) || tileAtNextX != 0xffffffff) && isSolidTile(tileVertical))
				{
					if (movingDown != 0)
					{
						blockBits |= 0x80;
					}
					else
					{
						blockBits |= 0x40;
					}
				}
				else if (nextX - cameraX <= (sprite.width >> 1))
				{
					if (tileVertical == 0xffffffff)
					{
						sprite.velY = 0;
					}
					// The screen is taken as 240 pixels wide, so the screen-edge checks measure
					// from cameraX.
					return (1 << 18) | (idx & 0xffff);
				}
				else if (nextX - cameraX >= 240 - (sprite.width >> 1))
				{
					if (tileVertical == 0xffffffff)
					{
						sprite.velY = 0;
					}
					return (1 << 19) | (idx & 0xffff);
				}
				// Diagonal movement always returns here or earlier, never -1. A zero blockBits
				// still carries the tile index.
				return (blockBits << 16) | (idx & 0xffff);
			}
		}
		if (vx != 0)
		{
			int tileValue = tileValueAt(x, y);
			int movingRight = (vx > 0) ? 1 : 0;
			int tileAtNextX = scanTiles(x, nextX, y, nextY);
			int idx = nextTileIndex(sprite);
			if (nextX <= (sprite.width >> 1) && !isSolidTile(tileAtNextX) && vx < 0)
			{
				return (1 << 16) | (idx & 0xffff);
			}
			else if (nextX >= mapData[0].length * mapTileWidth - (sprite.width >> 1) && !isSolidTile(tileAtNextX) && vx > 0)
			{
				return (1 << 17) | (idx & 0xffff);
			}
			else if (isSolidTile(tileAtNextX) && tileValue < tileAtNextX && tileAtNextX >= 0)
			{
				if (movingRight != 0)
				{
					return 0x200000 | (idx & 0xffff);
				}
				else
				{
					return 0x100000 | (idx & 0xffff);
				}
			}
			else if (nextX - cameraX <= (sprite.width >> 1) && !isSolidTile(tileAtNextX))
			{
				return (1 << 18) | (idx & 0xffff);
			}
			else if (nextX - cameraX >= 240 - (sprite.width >> 1) && !isSolidTile(tileAtNextX))
			{
				return (1 << 19) | (idx & 0xffff);
			}
		}
		else if (vy != 0)
		{
			int movingDown = (vy > 0) ? 1 : 0;
			int tileValue = tileValueAt(nextX, nextY);
			int idx = nextTileIndex(sprite);
			if (tileValue == 0xffffffff || isSolidTile(tileValue))
			{
				if (movingDown != 0)
				{
					sprite.velY = 0;
					return (1 << 23) | (idx & 0xffff);
				}
				else
				{
					return (1 << 22) | (idx & 0xffff);
				}
			}
		}
		return 0xffffffff;
	}

	private static byte highByte(short value)
	{
		return (byte) (value >> 8);
	}

	private boolean handleCollision(Sprite target, Sprite attacker)
	{
		if (target.hp > 0)
		{
			if (attacker != null && attacker.kind == 0)
			{
				int points;
				if (attacker.state == 531)
				{
					points = 20;
				}
				else if (attacker.state == 1542)
				{
					points = 15;
				}
				else
				{
					if (attacker.animState[1] == 4)
					{
						points = 20;
					}
					else if (attacker.animState[1] == 11)
					{
						points = 20;
					}
					else
					{
						int kind = attacker.animState[1];
						// If the kind is not among the skillIds, the first value is used.
						int index = 0;
						for (int i = 0; i < attacker.skillIds.length; i++)
						{
							if (kind == attacker.skillIds[i])
							{
								index = i;
								break;
							}
						}
						points = attacker.skillDamage[index];
					}
				}
				// With 20 points the target loses 100 hp, or 200 while attackTip is active.
				// The score gains 1000 and the attacker gains 8000 power, capped at
				// maxPower.
				target.hp -= points * 5;
				if (attackTip != null && attackTip.isActive())
				{
					target.hp -= points * 5;
				}
				score += points * 50;
				attacker.power += points * 400;
				if (attacker.power > attacker.maxPower)
				{
					attacker.power = attacker.maxPower;
				}
			}
			else if (attacker != null)
			{
				target.hp -= attacker.skillDamage[attacker.attackIndex];
				if (bonusTimer != null && bonusTimer.isActive())
				{
					target.hp += attacker.skillDamage[attacker.attackIndex] >> 1;
				}
			}
			else
			{
				target.hp -= 10;
				if (bonusTimer != null && bonusTimer.isActive())
				{
					target.hp += 5;
				}
			}
		}
		// States 1538 and 770 never enter the death handling here.
		if (target.hp <= 0 && target.state != 1538 && target.state != 770)
		{
			try
			{
				Control [] controls = {deadSound.getControl("VolumeControl")};
				for (int i = 0; i < controls.length; ++i)
				{
					if (controls[i] instanceof VolumeControl)
					{
						volumeControl = (VolumeControl)controls[i];
					}
				}
				volumeControl.setLevel(volumeLevel);
				deadSound.start();
			}
			catch (Exception e) {}
			updateState(target, attacker, (short) 770);
			target.hp = 0;
			return true;
		}
		else
		{
			return false;
		}
	}

	private void pushByFacing(Sprite pusher, Sprite pushed)
	{
		// Pushing only applies within 30 pixels horizontally. The pusher's facing flags
		// push the pushed sprite 4 pixels per step toward that side.
		if (Math.abs(pusher.posX - pushed.posX) < 30)
		{
			if ((pusher.getDirection() & 2) != 0)
			{
				pushed.velX = 4;
			}
			else if ((pusher.getDirection() & 1) != 0)
			{
				pushed.velX = -4;
			}
			int tile = scanTiles(pushed.posX, pushed.posX + pushed.velX, pushed.groundY, pushed.groundY + pushed.velY);
			// A solid tile anywhere along the path stops the pushed sprite completely for this step.
			if (isSolidTile(tile))
			{
				pushed.velY = 0;
				pushed.velX = 0;
				return;
			}
			else
			{
				int blocking;
				int dir = (blocking = findBlocking(pushed)) >> 16;
				short tileIndex = (short)blocking;
				if (dir >= 0)
				{
					int px = (tileIndex % mapData[0].length) << 4;
					int py = (tileIndex / mapData[0].length) << 4;
					// A tile index of -1 comes back as 0xffff in the low 16 bits, and the short
					// cast turns it back into -1. The sprite then keeps its own posX and posY
					// instead of snapping beside a tile.
					int rightX = tileIndex == 0xffffffff ? pushed.posX : px + mapTileWidth + 1;
					int leftX = tileIndex == 0xffffffff ? pushed.posX : px - 2;
					int downY = tileIndex == 0xffffffff ? pushed.posY : py + mapTileHeight + 1;
					int upY = tileIndex == 0xffffffff ? pushed.posY : py - 2;
					int mapWidth = mapData[0].length * mapTileWidth;
				// The cases are OR-combinations of findBlocking flags. For example, 80 = 16 | 64
				// snaps past the blocking tile's right edge and below it. Combinations not listed
				// leave the position unchanged.
				switch (dir)
				{
					case 1:
						pushed.posX = pushed.width >> 1;
						pushed.velX = 0;
						break;
					case 2:
						pushed.velX = 0;
						pushed.posX = mapWidth - 2 - (pushed.width >> 1);
						break;
					case 4:
						pushed.setScreenX(pushed.width >> 1);
						pushed.velX = 0;
						break;
					case 8:
						pushed.velX = 0;
						pushed.setScreenX(240 - (pushed.width >> 1));
						break;
					case 16:
						pushed.velX = 0;
						pushed.velY = 0;
						pushed.posX = rightX;
						break;
					case 32:
						pushed.velX = 0;
						pushed.velY = 0;
						pushed.posX = leftX;
						break;
					case 64:
						pushed.velX = 0;
						pushed.velY = 0;
						pushed.groundY = downY;
						break;
					case 65:
						pushed.posX = pushed.width >> 1;
						pushed.velX = 0;
						pushed.velY = 0;
						break;
					case 66:
						pushed.velX = 0;
						pushed.velY = 0;
						pushed.posX = mapWidth - 2 - (pushed.width >> 1);
						break;
					case 80:
						pushed.velX = 0;
						pushed.velY = 0;
						pushed.posX = rightX;
						pushed.groundY = downY;
						break;
					case 96:
						pushed.velX = 0;
						pushed.velY = 0;
						pushed.posX = leftX;
						pushed.groundY = downY;
						break;
					case 128:
						pushed.velX = 0;
						pushed.velY = 0;
						pushed.groundY = upY;
						break;
					case 129:
						pushed.posX = pushed.width >> 1;
						pushed.velX = 0;
						pushed.velY = 0;
						break;
					case 130:
						pushed.velX = 0;
						pushed.velY = 0;
						pushed.posX = mapWidth - 2 - (pushed.width >> 1);
						break;
					case 144:
						pushed.velX = 0;
						pushed.velY = 0;
						pushed.posX = rightX;
						pushed.groundY = upY;
						break;
					case 160:
						pushed.velX = 0;
						pushed.velY = 0;
						pushed.posX = leftX;
						pushed.groundY = upY;
						break;
				}
				}
				// This runs whether or not a turn was applied, so an unblocked pushed sprite still moves.
				stepMotion(pushed);
				return;
			}
		}
	}

	private boolean interact(Sprite attacker, Sprite target)
	{
		if (attacker == target)
		{
			return false;
		}
		else
		{
			// Sprites whose state has high byte 3 take no part in collisions.
			if (attackHits(attacker, target) && (byte)(target.state >> 8) != 3)
			{
				switch (target.kind)
				{
					case 0:
						// While invincibleTimer is non-zero, only state 533 can affect a sprite of kind
						// 0.
						if (invincibleTimer != 0 && attacker.state != 533)
						{
							return false;
						}
						else
						{
							target.attackIndex = 0;
							if (target.jumpSpeed != 0)
							{
								updateState(target, attacker, (short) 770);
								break;
							}
							else if (attacker.kind == 25)
							{
								updateState(target, attacker, (short) 770);
								// Colliding while of kind 25 starts an 80-step scroll and sets
								// playerBlinking.
								invincibleTimer = 80;
								playerBlinking = true;
								break;
							}
							else
							{
								switch (attacker.state)
								{
									case 512:
										if (attacker.kind == 8)
										{
											updateState(target, attacker, (short) 770);
										}
										else
										{
											updateState(target, attacker, (short) 769);
										}
										break;
									case 517:
									case 518:
									case 519:
									case 531:
									case 545:
									case 546:
										updateState(target, attacker, (short) 770);
										break;
									case 533:
										updateState(target, attacker, (short) 773);
										break;
									default:
										updateState(target, attacker, (short) 769);
										break;
								}
								break;
							}
						}
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
					case 16:
					case 27:
						// These kinds react only when the attacker is of kind 0. Each
						// recognised action counts one more for the player and resets comboTimer.
						if (attacker.kind == 0)
						{
							eating = true;
							switch (attacker.animState[1])
							{
								case 4:
								case 11:
								case 21:
									updateState(target, attacker, (short) 770);
									++player.status;
									comboTimer = 0;
									break;
								case 15:
									if (target.state == 531)
									{
										updateState(attacker, target, (short) 770);
									}
									updateState(target, attacker, (short) 769);
									++player.status;
									comboTimer = 0;
									break;
								case 16:
								case 17:
								case 18:
									if (target.state == 531)
									{
										updateState(attacker, target, (short) 770);
									}
									updateState(target, attacker, (short) 768);
									++player.status;
									comboTimer = 0;
									break;
								case 19:
									updateState(target, attacker, (short) 770);
									++player.status;
									comboTimer = 0;
									break;
								case 20:
								case 36:
									updateState(target, attacker, (short) 771);
									++player.status;
									comboTimer = 0;
									break;
								case 31:
								case 32:
								case 33:
									updateState(target, attacker, (short) 16);
									++player.status;
									comboTimer = 0;
									break;
								default:
									break;
							}
						}
						break;
					case 24:
						updateState(target, attacker, (short) 1);
						break;
					case 25:
						updateState(target, attacker, (short) 3840);
						break;
					default:
						break;
				}
				return true;
			}
			else if (attacker.projectile != null && !attacker.projectile.hidden && attackHits(attacker.projectile, target) && (byte)(target.state >> 8) != 3)
			{
				if (target.kind == 0 && invincibleTimer != 0)
				{
					return false;
				}
				else
				{
					setAnimation(attacker.projectile, 1, attacker.projectile.getDirection(), true);
					switch (target.kind)
					{
						case 0:
							// Intentionally falls through so every linked hit reports true.
							updateState(target, attacker, (short) 770);
						default:
							return true;
					}
				}
			}
			else
			{
				return false;
			}
		}
	}

	private void setState(Sprite sprite, short state)
	{
		updateState(sprite, null, state);
	}
   private int tick;
   private int selectedIndex;
   private int difficulty = 2;
   private int paddingWords;
   private int maxLines;

   // Moves a sprite into a new state and sets its motion and animation according to its type.
   private void updateState(Sprite sp, Sprite other, short state) {
      // A request for the state the sprite is already in does nothing, with one exception: state
      // 16 restarts once its animation has finished. Re-entering any other state never resets
      // ticks or the frame.
      if (sp.state != state || sp.state == 16 && sp.animDone) {
         sp.prevState = sp.state;
         // prevState must be saved before state is overwritten. From here on sp.state holds the
         // new state, which the later "sp.state == 5" tests rely on.
         sp.state = state;
         sp.ticks = 0;
         // "break SEGMENT" leaves the outer type switch. A plain break inside an inner switch
         // lands on the "break SEGMENT" that follows it, with the same effect.
         SEGMENT:
         switch (sp.kind) {
            case 0:
            case 27:
               // Every state change of these types clears the combo count, including a change back
               // to idle.
               this.ticksSinceStateChange = 0;
               switch(state) {
                  case 0:
                     sp.velX = 0;
                     sp.gravity = 0;
                     sp.jumpSpeed = 0;
                     sp.velY = 0;
                     this.setAnimation(sp, 0, sp.getDirection(), true);
                     break SEGMENT;
                  case 1:
                     // Only exact values 1 and 2 set velX. A diagonal such as 6 (2 | 4) takes the
                     // vertical branch, so it gets velY -2 and keeps its previous velX.
                     if (sp.getDirection() == 2) {
                        sp.velX = 4;
                     } else if (sp.getDirection() == 1) {
                        sp.velX = -4;
                     } else if ((sp.getDirection() & 4) != 0) {
                        sp.velY = -2;
                     } else if ((sp.getDirection() & 8) != 0) {
                        sp.velY = 2;
                     }

                     this.setAnimation(sp, 2, sp.getDirection(), false);
                     break SEGMENT;
                  case 2:
                     if (sp.getDirection() == 2) {
                        sp.velX = 8;
                        sp.velY = 0;
                     } else if (sp.getDirection() == 1) {
                        sp.velX = -8;
                        sp.velY = 0;
                     }

                     this.setAnimation(sp, 3, sp.getDirection(), false);
                     break SEGMENT;
                  case 4:
                  case 5:
                     // The direction is rebuilt from scratch toward the target: a horizontal bit
                     // first, then a vertical bit ORed in. A target to the right and below gives 2
                     // | 8 = 10. Equal coordinates take the else branches, giving left and up (1 |
                     // 4 = 5).
                     if (sp.targetX > sp.posX) {
                        sp.setDirection(2);
                        sp.velX = 4;
                     } else {
                        sp.setDirection(1);
                        sp.velX = -4;
                     }

                     if (sp.targetY > sp.groundY) {
                        sp.setDirection(sp.getDirection() | 8);
                        sp.velY = 2;
                     } else {
                        sp.setDirection(sp.getDirection() | 4);
                        sp.velY = -2;
                     }

                     // sp.state already holds the new state here, so this branch is taken on entry
                     // to state 5. Only velX is doubled, from 4 to 8 in magnitude; velY stays at 2.
                     if (sp.state == 5) {
                        sp.velX <<= 1;
                        this.setAnimation(sp, 3, sp.getDirection(), true);
                     } else {
                        this.setAnimation(sp, 2, sp.getDirection(), true);
                     }
                     break SEGMENT;
                  case 7:
                     if (sp.getDirection() == 2) {
                        sp.velX = 14;
                     } else if (sp.getDirection() == 1) {
                        sp.velX = -14;
                     }

                     this.setAnimation(sp, 5, sp.getDirection(), false);
                     break SEGMENT;
                  case 9:
                     this.setAnimation(sp, 27, sp.getDirection(), true);
                     System.out.println("**SPT_FREE_KNEEL-----------------------------------------------");
                     break SEGMENT;
                  case 17:
                     if (sp.getDirection() == 2) {
                        sp.velX = 8;
                        sp.velY = 0;
                     } else if (sp.getDirection() == 1) {
                        sp.velX = -8;
                        sp.velY = 0;
                     }

                     this.setAnimation(sp, 36, sp.getDirection(), false);
                     break SEGMENT;
                  case 18:
                     this.setAnimation(sp, 41, sp.getDirection(), true);
                     break SEGMENT;
                  case 256:
                     this.setAnimation(sp, 6, sp.getDirection(), true);
                     break SEGMENT;
                  case 257:
                     // Only pure left or right get a launch. Any other facing keeps the sprite's
                     // existing motion, though the frame is still set.
                     switch (sp.getDirection()) {
                        case 1:
                           this.setMotion(sp, -8, 0, -20, 3);
                           break;
                        case 2:
                           this.setMotion(sp, 8, 0, -20, 3);
                     }

                     this.setAnimation(sp, 7, sp.getDirection(), true);
                     break SEGMENT;
                  case 258:
                     sp.gravity = 3;
                     this.setAnimation(sp, 8, sp.getDirection(), true);
                     break SEGMENT;
                  case 259:
                     sp.velX = 0;
                     sp.gravity = 0;
                     sp.jumpSpeed = 0;
                     sp.velY = 0;
                     this.setAnimation(sp, 10, sp.getDirection(), true);
                     break SEGMENT;
                  case 512:
                     // Which resume routine runs depends on the eating flag at the moment of the
                     // state change.
                     if (this.eating) {
                        this.playHitSound();
                     } else {
                        this.playFitFreeSound();
                     }

                     this.setAnimation(sp, 15, sp.getDirection(), true);
                     break SEGMENT;
                  case 513:
                     this.setAnimation(sp, 16, sp.getDirection(), true);
                     break SEGMENT;
                  case 514:
                     this.setAnimation(sp, 17, sp.getDirection(), true);
                     break SEGMENT;
                  case 515:
                     this.setAnimation(sp, 18, sp.getDirection(), true);
                     break SEGMENT;
                  case 516:
                     this.setAnimation(sp, 19, sp.getDirection(), true);
                     break SEGMENT;
                  case 517:
                     this.startShake(1, 5, true);
                     this.setMonstersFrozen(false);
                     this.setAnimation(sp, 31, sp.getDirection(), true);
                     break SEGMENT;
                  case 518:
                     // While manChosen is set, the sprite does not slide; only the shake and the
                     // frame apply.
                     if (!this.manChosen) {
                        sp.velX = (sp.getDirection() & 2) != 0 ? 5 : -5;
                     }

                     this.startShake(2, 5, true);
                     this.setMonstersFrozen(false);
                     this.setAnimation(sp, 32, sp.getDirection(), true);
                     this.playBombSound();
                     break SEGMENT;
                  case 520:
                     // Type 27 always takes the second sound, even while manChosen is set.
                     if (this.manChosen && sp.kind != 27) {
                        this.playManSkill7Sound();
                     } else {
                        this.playWomenSkill7Sound();
                     }

                     this.startFlashEffect(sp, 0);
                     this.setMonstersFrozen(true);
                     this.setAnimation(sp, 35, sp.getDirection(), true);
                     break SEGMENT;
                  case 521:
                     if (this.manChosen && sp.kind != 27) {
                        this.playManSkill9Sound();
                     } else {
                        this.playWomenSkill9Sound();
                     }

                     this.startFlashEffect(sp, 0);
                     this.setMonstersFrozen(true);
                     this.setAnimation(sp, 35, sp.getDirection(), true);
                     break SEGMENT;
                  case 529:
                     this.player.attackIndex = 0;
                     this.actionDuration = 0;
                     sp.jumpSpeed = -12;
                     sp.gravity = 4;
                     sp.velX = (sp.getDirection() & 2) != 0 ? 10 : -10;
                     // The path from the current position to the next one is checked against tile
                     // flags. If the path is flagged, the horizontal push is dropped so the leap
                     // never starts into a flagged tile. velY is whatever the sprite already had.
                     if (this.isFlagSet(this.scanTiles(sp.posX, sp.posX + sp.velX, sp.groundY, sp.groundY + sp.velY))) {
                        sp.velX = 0;
                     }

                     this.setAnimation(sp, 4, sp.getDirection(), true);
                     break SEGMENT;
                  case 530:
                     this.player.attackIndex = 0;
                     this.actionDuration = 0;
                     this.setAnimation(sp, 11, sp.getDirection(), true);
                     break SEGMENT;
                  case 531:
                     this.setAnimation(sp, 13, sp.getDirection(), true);
                     break SEGMENT;
                  case 532:
                     this.setAnimation(sp, 14, sp.getDirection(), true);
                     break SEGMENT;
                  case 546:
                     sp.velX = (sp.getDirection() & 2) != 0 ? 10 : -10;
                     sp.jumpSpeed = 0;
                     this.setAnimation(sp, 33, sp.getDirection(), true);
                     break SEGMENT;
                  case 551:
                     sp.velX = (sp.getDirection() & 2) != 0 ? 5 : -5;
                     sp.jumpSpeed = 0;
                     this.setAnimation(sp, 36, sp.getDirection(), true);
                     break SEGMENT;
                  case 768:
                  case 769:
                     // This state reads other.getDirection() without a null check, so callers must
                     // pass a non-null other sprite for states 768 and 769 of these types.
                     if ((other.getDirection() & 2) != 0) {
                        sp.setDirection(1);
                     } else {
                        sp.setDirection(2);
                     }

                     // The reaction frame and HP bar are applied only when handleCollision returns
                     // false. A true result leaves the new state recorded with no frame change.
                     if (!this.handleCollision(sp, other)) {
                        this.pushByFacing(other, sp);
                        if (other.kind != 6 && (other.kind == 2 || other.kind == 3)) {
                           this.showHitSpark(sp, true, 1);
                        } else {
                           this.showHitSpark(sp, true, 1);
                        }

                        this.setAnimation(sp, 22, sp.getDirection(), true);
                        break SEGMENT;
                     }
                     break SEGMENT;
                  case 770:
                  case 771:
                     sp.setDirection(other.getDirection());
                     sp.velY = 0;
                     sp.gravity = 3;
                     sp.jumpSpeed = -13;
                     // The sprite takes the other sprite's facing and then turns to face it, but
                     // velX follows the other sprite's facing. If the other sprite faces right (2),
                     // this sprite faces left (1) and moves +8, so it is knocked away while
                     // looking back at the hitter.
                     if ((sp.getDirection() & 2) != 0) {
                        sp.setDirection(1);
                        sp.velX = 8;
                     } else if ((sp.getDirection() & 1) != 0) {
                        sp.setDirection(2);
                        sp.velX = -8;
                     }

                     if (!this.handleCollision(sp, other)) {
                        // The push is cancelled if either the path or the tile already under the
                        // sprite is flagged. This keeps a sprite standing on such a tile from
                        // being driven further along it.
                        if (this.isFlagSet(this.scanTiles(sp.posX, sp.posX + sp.velX, sp.groundY, sp.groundY + sp.velY))
                           || this.isFlagSet(this.tileValueAt(sp.posX, sp.groundY))) {
                           sp.velX = 0;
                        }

                        this.setAnimation(sp, 24, sp.getDirection(), true);
                        if (other.kind == 3 || other.kind == 2) {
                           this.showHitSpark(sp, true, 1);
                           break SEGMENT;
                        }

                        this.showHitSpark(sp, true, 1);
                        break SEGMENT;
                     }
                     break SEGMENT;
                  case 772:
                     sp.gravity = 3;
                     sp.jumpSpeed = -6;
                     // The sign of the current velX is kept and its size is reset to 4, so a sprite
                     // at rest (velX 0) goes left.
                     if (sp.velX > 0) {
                        sp.velX = 4;
                     } else {
                        sp.velX = -4;
                     }

                     // Both branches show frame 25; velX is zeroed only when the path or the current
                     // tile is flagged.
                     if (!this.isFlagSet(this.scanTiles(sp.posX, sp.posX + sp.velX, sp.groundY, sp.groundY + sp.velY))
                        && !this.isFlagSet(this.tileValueAt(sp.posX, sp.groundY))) {
                        this.setAnimation(sp, 25, sp.getDirection(), true);
                        break SEGMENT;
                     }

                     sp.velX = 0;
                     this.setAnimation(sp, 25, sp.getDirection(), true);
                     break SEGMENT;
                  case 773:
                     sp.setDirection(other.getDirection());
                     sp.velY = 0;
                     sp.gravity = 4;
                     // groundY is replaced before the launch, so the arc starts from the value
                     // toPixels returns for this x, not from the sprite's own depth.
                     sp.groundY = this.toPixels(sp.posX, 15)[1];
                     sp.jumpSpeed = -15;
                     if ((sp.getDirection() & 2) != 0) {
                        sp.setDirection(1);
                        sp.velX = 8;
                     } else if ((sp.getDirection() & 1) != 0) {
                        sp.setDirection(2);
                        sp.velX = -8;
                     }

                     this.setAnimation(sp, 24, sp.getDirection(), true);
                     if (other.kind == 3 || other.kind == 2) {
                        this.showHitSpark(sp, true, 1);
                        break SEGMENT;
                     }

                     this.showHitSpark(sp, true, 1);
                     break SEGMENT;
                  case 1024:
                     this.setAnimation(sp, 28, sp.getDirection(), true);
                     break SEGMENT;
                  case 1280:
                     this.setAnimation(sp, 12, sp.getDirection(), true);
                     break SEGMENT;
                  case 2048:
                     this.setAnimation(sp, 27, sp.getDirection(), true);
                     break SEGMENT;
                  case 2049:
                     break SEGMENT;
                  case 2816:
                     this.invincibleTimer = 50;
                     this.playerBlinking = true;
                     --sp.lives;
                     sp.hp = sp.maxHp;
                     // Losing a life refills hp to maxHp and moves posY to the shared cameraY
                     // before switching to state 258. Lives are decremented with no lower bound in
                     // this method.
                     sp.posY = cameraY;
                     // In this branch the state is changed a second time during the same call.
                     // This uses setState, not a direct recursive updateState.
                     this.setState(sp, (short)258);
                     // velX is cleared after the setState call returns, so the zero holds whatever
                     // that transition assigns.
                     sp.velX = 0;
                     break;
                  case 3840:
                     this.setAnimation(sp, 29, sp.getDirection(), true);
                     break SEGMENT;
               }
               break SEGMENT;
            case 1:
               this.applyMove(sp, other, state);
               break SEGMENT;
            case 2:
               switch(state) {
                  case 0:
                     sp.velX = 0;
                     sp.gravity = 0;
                     sp.jumpSpeed = 0;
                     sp.velY = 0;
                     // Only the left or right bit is kept when going idle, so a diagonal facing
                     // collapses to 1 or 2.
                     if ((sp.getDirection() & 2) != 0) {
                        sp.setDirection(2);
                     } else {
                        sp.setDirection(1);
                     }

                     this.setAnimation(sp, 0, sp.getDirection(), true);
                     break SEGMENT;
                  case 1:
                     switch (sp.getDirection()) {
                        case 1:
                           this.setMotion(sp, -4, 0, 0, 0);
                           break;
                        case 2:
                           this.setMotion(sp, 4, 0, 0, 0);
                           break;
                        case 4:
                           this.setMotion(sp, 0, 2, 0, 0);
                           break;
                        case 5:
                           this.setMotion(sp, -4, -2, 0, 0);
                           break;
                        case 6:
                           this.setMotion(sp, 4, -2, 0, 0);
                           break;
                        case 8:
                           this.setMotion(sp, 0, 2, 0, 0);
                           break;
                        case 9:
                           this.setMotion(sp, -4, 2, 0, 0);
                           break;
                        case 10:
                           this.setMotion(sp, 4, 2, 0, 0);
                     }

                     this.setAnimation(sp, 1, sp.getDirection(), false);
                     break SEGMENT;
                  case 2:
                     if ((sp.getDirection() & 2) != 0) {
                        sp.velX = 6;
                     } else if ((sp.getDirection() & 1) != 0) {
                        sp.velX = -6;
                     }

                     if ((sp.getDirection() & 4) != 0) {
                        sp.velY = -3;
                     } else if ((sp.getDirection() & 8) != 0) {
                        sp.velY = 3;
                     }

                     this.setAnimation(sp, 1, sp.getDirection(), false);
                     break SEGMENT;
                  case 0x0004:
                  case 0x0005:
                     if (sp.targetX > sp.posX) {
                        sp.setDirection(2);
                        sp.velX = 4;
                     } else {
                        sp.setDirection(1);
                        sp.velX = -4;
                     }

                     if (sp.targetY > sp.groundY) {
                        sp.setDirection(sp.getDirection() | 8);
                        sp.velY = 2;
                     } else {
                        sp.setDirection(sp.getDirection() | 4);
                        sp.velY = -2;
                     }

                     if (sp.state == 5) {
                        sp.velX <<= 1;
                        this.setAnimation(sp, 1, sp.getDirection(), true);
                     } else {
                        this.setAnimation(sp, 1, sp.getDirection(), true);
                     }
                     break SEGMENT;
                  case 6:
                     this.setAnimation(sp, 1, sp.getDirection(), true);
                     break SEGMENT;
                  case 16:
                     if (!this.handleCollision(sp, other)) {
                        this.setAnimation(sp, 14, sp.getDirection(), true);
                        this.showHitSpark(sp, true, 1);
                        break SEGMENT;
                     }
                     break SEGMENT;
                  case 512:
                     break SEGMENT;
                  case 517:
                     this.setAnimation(sp, 15, sp.getDirection(), true);
                     break SEGMENT;
                  case 533:
                     int[] pos = this.toPixels(38, 8);
                     sp.targetX = pos[0];
                     sp.targetY = pos[1];
                     sp.velX = -8;
                     sp.setDirection(1);
                     this.setAnimation(sp, 2, sp.getDirection(), true);
                     break SEGMENT;
                  case 545:
                     this.setAnimation(sp, 16, sp.getDirection(), true);
                     break SEGMENT;
                  case 768:
                     if (other.kind == 0 && (other.getDirection() & 2) != 0) {
                        sp.setDirection(1);
                     } else {
                        sp.setDirection(2);
                     }

                     if (!this.handleCollision(sp, other)) {
                        this.pushByFacing(other, sp);
                        this.setAnimation(sp, 4, sp.getDirection(), true);
                        this.showHitSpark(sp, false, 1);
                        break SEGMENT;
                     }
                     break SEGMENT;
                  case 769:
                     if (other.kind == 0 && (other.getDirection() & 2) != 0) {
                        sp.setDirection(1);
                     } else {
                        sp.setDirection(2);
                     }

                     if (!this.handleCollision(sp, other)) {
                        this.pushByFacing(other, sp);
                        this.stepMotion(sp);
                        this.setAnimation(sp, 3, sp.getDirection(), true);
                        this.showHitSpark(sp, true, 1);
                        break SEGMENT;
                     }
                     break SEGMENT;
                  case 770:
                  case 771:
                     if (other != null) {
                        sp.setDirection(other.getDirection());
                        // A true result skips the knockback entirely, leaving velocities as they
                        // were.
                        if (this.handleCollision(sp, other)) {
                           break SEGMENT;
                        }

                        this.showHitSpark(sp, false, 1);
                     } else {
                        // With no other sprite, the complemented direction flips the facing test.
                        // A sprite facing right (2) fails the "& 2" check and passes "& 1", so it
                        // ends up facing right again with velX -8. The sprite keeps its facing and
                        // is pushed backwards.
                        sp.setDirection(~sp.getDirection());
                     }

                     sp.velY = 0;
                     sp.gravity = 3;
                     sp.jumpSpeed = -13;
                     if ((sp.getDirection() & 2) != 0) {
                        sp.setDirection(1);
                        sp.velX = 8;
                     } else if ((sp.getDirection() & 1) != 0) {
                        sp.setDirection(2);
                        sp.velX = -8;
                     }

                     if (this.isFlagSet(this.scanTiles(sp.posX, sp.posX + sp.velX, sp.groundY, sp.groundY + sp.velY))
                        || this.isFlagSet(this.tileValueAt(sp.posX, sp.groundY))) {
                        sp.velX = 0;
                     }

                     // The two knockback states share the physics and differ only in the frame:
                     // 771 shows frame 6 and 770 shows frame 5.
                     if (state == 771) {
                        this.setAnimation(sp, 6, sp.getDirection(), true);
                     } else {
                        this.setAnimation(sp, 5, sp.getDirection(), true);
                     }
                     break SEGMENT;
                  case 772:
                     sp.gravity = 3;
                     sp.jumpSpeed = -6;
                     if (sp.velX > 0) {
                        sp.velX = 4;
                     } else {
                        sp.velX = -4;
                     }

                     if (this.isFlagSet(this.scanTiles(sp.posX, sp.posX + sp.velX, sp.groundY, sp.groundY + sp.velY))) {
                        sp.velX = 0;
                     }

                     this.setAnimation(sp, 11, sp.getDirection(), true);
                     break SEGMENT;
                  case 1536:
                     sp.velX = 0;
                     sp.velY = 0;
                     // The sprite is held in front of the player at the same depth (groundY), 6 units
                     // higher on the z axis, and faces back toward the player. With width 20 it
                     // sits 10 px ahead of the player's posX on the side the player faces.
                     sp.posY = this.player.posY - 6;
                     sp.groundY = this.player.groundY;
                     if ((this.player.getDirection() & 2) != 0) {
                        sp.setDirection(1);
                        sp.posX = this.player.posX + (sp.width >> 1);
                     } else {
                        sp.setDirection(2);
                        sp.posX = this.player.posX - (sp.width >> 1);
                     }

                     this.setAnimation(sp, 7, sp.getDirection(), true);
                     break SEGMENT;
                  case 1537:
                     if ((this.player.getDirection() & 2) != 0) {
                        sp.setDirection(2);
                        sp.velX = 4;
                     } else {
                        sp.setDirection(1);
                        sp.velX = -4;
                     }

                     sp.posX = this.player.posX;
                     // Each entry into 1537 raises the sprite another 12 on the z axis from
                     // wherever it was held, and snaps its x to the player's.
                     sp.posY -= 12;
                     if (this.isFlagSet(this.scanTiles(sp.posX, sp.posX + sp.velX, sp.groundY, sp.groundY + sp.velY))) {
                        sp.velX = 0;
                     }

                     this.setAnimation(sp, 9, sp.getDirection(), true);
                     break SEGMENT;
                  case 1538:
                     sp.gravity = 6;
                     sp.jumpSpeed = -10;
                     // The throw direction comes from the player's facing, not the sprite's. A
                     // player facing right throws it at +14.
                     if ((this.player.getDirection() & 2) != 0) {
                        sp.velX = 14;
                     } else {
                        sp.velX = -14;
                     }

                     if (!this.handleCollision(sp, other)) {
                        this.setAnimation(sp, 10, sp.getDirection(), true);
                        break SEGMENT;
                     }
                     break SEGMENT;
                  case 1539:
                     this.startShake(5, 1, true);
                     sp.gravity = 3;
                     sp.jumpSpeed = -6;
                     if ((sp.getDirection() & 2) != 0) {
                        sp.velX = 4;
                     } else {
                        sp.velX = -4;
                     }

                     if (this.isFlagSet(this.scanTiles(sp.posX, sp.posX + sp.velX, sp.groundY, sp.groundY + sp.velY))) {
                        sp.velX = 0;
                     }

                     this.setAnimation(sp, 11, sp.getDirection(), true);
                     break SEGMENT;
                  case 1542:
                     this.setAnimation(sp, 8, sp.getDirection(), true);
                     this.showHitSpark(sp, false, 1);
                     // Collision handling here runs only while phase is below 3. Its result is not
                     // used; the frame and HP bar are already set.
                     if (this.phase < 3) {
                        this.handleCollision(sp, other);
                        break SEGMENT;
                     }
                     break SEGMENT;
                  case 1792:
                     this.setAnimation(sp, 11, sp.getDirection(), true);
                     break SEGMENT;
                  case 2048:
                     this.setAnimation(sp, 12, sp.getDirection(), true);
                     break SEGMENT;
                  case 3840:
                     // A null spawnKinds spawns nothing. Otherwise every entry is spawned in array
                     // order, before the final frame is set.
                     if (sp.spawnKinds != null) {
                        for(int i = 0; i < sp.spawnKinds.length; ++i) {
                           this.spawnEntity(sp, sp.spawnKinds[i]);
                        }
                     }

                     this.setAnimation(sp, 13, sp.getDirection(), true);
                     break SEGMENT;
                  default:
                     this.setAnimation(sp, 0, sp.getDirection(), true);
                     break SEGMENT;
               }
            case 3:
            case 6:
               this.applyStateChange(sp, other, state);
               break SEGMENT;
            case 4:
               this.applyStateChange(sp, other, state);
               break SEGMENT;
            case 5:
               this.applyStateChange(sp, other, state);
               break SEGMENT;
            case 8:
               this.applyStateCompact(sp, other, state);
               break SEGMENT;
            case 9:
               this.applyMove(sp, other, state);
               break SEGMENT;
            case 10:
               this.applyState(sp, other, state);
               break SEGMENT;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
               switch(state) {
                  case 0:
                     sp.velX = 0;
                     sp.gravity = 0;
                     sp.jumpSpeed = 0;
                     sp.velY = 0;
                     if ((sp.getDirection() & 2) != 0) {
                        sp.setDirection(2);
                     } else {
                        sp.setDirection(1);
                     }

                     this.setAnimation(sp, 0, sp.getDirection(), true);
                     break SEGMENT;
                  case 1:
                  case 2:
                     switch (sp.getDirection()) {
                        case 1:
                           this.setMotion(sp, -4, 0, 0, 0);
                           break;
                        case 2:
                           this.setMotion(sp, 4, 0, 0, 0);
                           break;
                        case 4:
                           this.setMotion(sp, 0, 2, 0, 0);
                           break;
                        case 5:
                           this.setMotion(sp, -4, -2, 0, 0);
                           break;
                        case 6:
                           this.setMotion(sp, 4, -2, 0, 0);
                           break;
                        case 8:
                           this.setMotion(sp, 0, 2, 0, 0);
                           break;
                        case 9:
                           this.setMotion(sp, -4, 2, 0, 0);
                           break;
                        case 10:
                           this.setMotion(sp, 4, 2, 0, 0);
                     }

                     this.setAnimation(sp, 1, sp.getDirection(), false);
                     break SEGMENT;
                  case 0x0004:
                  case 0x0005:
                     if (sp.targetX > sp.posX) {
                        sp.setDirection(2);
                        sp.velX = 4;
                     } else {
                        sp.setDirection(1);
                        sp.velX = -4;
                     }

                     if (sp.targetY > sp.groundY) {
                        sp.setDirection(sp.getDirection() | 8);
                        sp.velY = 2;
                     } else {
                        sp.setDirection(sp.getDirection() | 4);
                        sp.velY = -2;
                     }

                     if (sp.state == 5) {
                        sp.velX <<= 1;
                        this.setAnimation(sp, 1, sp.getDirection(), true);
                     } else {
                        this.setAnimation(sp, 1, sp.getDirection(), true);
                     }
                     break SEGMENT;
                  case 0x0006:
                     this.setAnimation(sp, 1, sp.getDirection(), true);
                     break SEGMENT;
                  case 0x0008:
                     this.setAnimation(sp, 26, sp.getDirection(), true);
                     break SEGMENT;
                  case 0x0009:
                     this.setAnimation(sp, 27, sp.getDirection(), true);
                     break SEGMENT;
                  case 0x0010:
                     if (!this.handleCollision(sp, other)) {
                        this.setAnimation(sp, 14, sp.getDirection(), true);
                        this.showHitSpark(sp, true, 1);
                     }
                     break SEGMENT;
                  case 18:
                     this.setAnimation(sp, 31, sp.getDirection(), true);
                     break SEGMENT;
                  case 19:
                     this.setAnimation(sp, 30, sp.getDirection(), true);
                     break SEGMENT;
                  case 512:
                     this.setAnimation(sp, 4, sp.getDirection(), true);
                     break SEGMENT;
                  case 0x0205:
                     this.setAnimation(sp, 19, sp.getDirection(), true);
                     break SEGMENT;
                  case 518:
                     if (sp.kind == 11 || sp.kind == 13 || sp.kind == 15 || sp.kind == 16) {
                        this.setAnimation(sp, 22, sp.getDirection(), true);
                        if (sp.kind == 13) {
                           // Directions 2, 6 and 10 all carry the right bit, so any right-facing
                           // sprite, diagonal or not, is pushed +10; every other direction gives
                           // -10.
                           sp.velX = !(sp.getDirection() == 2 || sp.getDirection() == 6 || sp.getDirection() == 10) ? -10 : 10;
                           break SEGMENT;
                        }
                        break SEGMENT;
                     }

                     this.setAnimation(sp, 20, sp.getDirection(), true);
                     break SEGMENT;
                  case 0x0207:
                     this.setAnimation(sp, 24, sp.getDirection(), true);
                     if (sp.kind == 12) {
                        sp.velX = !(sp.getDirection() == 2 || sp.getDirection() == 6 || sp.getDirection() == 10) ? -10 : 10;
                        break SEGMENT;
                     }
                     break SEGMENT;
                  case 520:
                     this.setAnimation(sp, 18, sp.getDirection(), true);
                     break SEGMENT;
                  case 0x0209:
                     if (sp.kind == 11 || sp.kind == 13 || sp.kind == 14 || sp.kind == 15 || sp.kind == 16) {
                        this.setAnimation(sp, 21, sp.getDirection(), true);
                        break SEGMENT;
                     }

                     this.setAnimation(sp, 19, sp.getDirection(), true);
                     break SEGMENT;
                  case 528:
                     this.setAnimation(sp, 25, sp.getDirection(), true);
                     break SEGMENT;
                  case 531:
                     this.setAnimation(sp, 2, sp.getDirection(), true);
                     break SEGMENT;
                  case 533:
                     int[] pos = this.toPixels(38, 8);
                     sp.targetX = pos[0];
                     sp.targetY = pos[1];
                     sp.velX = -12;
                     sp.setDirection(1);
                     this.setAnimation(sp, 2, sp.getDirection(), true);
                     this.startShake(2, 1, true);
                     break SEGMENT;
                  case 0x0216:
                     sp.setDirection(1);
                     sp.velY = 0;
                     sp.gravity = 3;
                     sp.groundY = this.toPixels(sp.posX, 15)[1];
                     sp.jumpSpeed = -13;
                     sp.velX = -9;
                     this.setAnimation(sp, 1, 1, true);
                     break SEGMENT;
                  case 0x0221:
                     sp.velX = 0;
                     this.startShake(2, 2, true);
                     this.setAnimation(sp, 20, sp.getDirection(), true);
                     break SEGMENT;
                  case 0x0222:
                     // Types 11 and 16 lunge at ±10 with a shake. Type 13 stops. Other types
                     // change only their frame.
                     if (sp.kind != 11 && sp.kind != 16) {
                        if (sp.kind == 13) {
                           sp.jumpSpeed = 0;
                           // velX is zeroed before it is passed to setMotion, so type 13 stops
                           // horizontally.
                           sp.velX = 0;
                           this.setMotion(sp, sp.velX, 0, 0, 0);
                        }
                     } else {
                        sp.velX = !(sp.getDirection() == 2 || sp.getDirection() == 6 || sp.getDirection() == 10) ? -10 : 10;
                        this.setMotion(sp, sp.velX, 0, 0, 0);
                        this.startShake(2, 1, true);
                     }

                     this.setAnimation(sp, 23, sp.getDirection(), true);
                     break SEGMENT;
                  case 768:
                     if (other.kind == 0 && (other.getDirection() & 2) != 0) {
                        sp.setDirection(1);
                     } else {
                        sp.setDirection(2);
                     }

                     if (!this.handleCollision(sp, other)) {
                        this.pushByFacing(other, sp);
                        this.setAnimation(sp, 7, sp.getDirection(), true);
                        this.showHitSpark(sp, false, 1);
                        break SEGMENT;
                     }
                     break SEGMENT;
                  case 769:
                     // This state reacts to the player sprite and ignores the other argument.
                     if ((this.player.getDirection() & 2) != 0) {
                        sp.setDirection(1);
                     } else {
                        sp.setDirection(2);
                     }

                     if (!this.handleCollision(sp, this.player)) {
                        this.pushByFacing(this.player, sp);
                        this.stepMotion(sp);
                        this.setAnimation(sp, 6, sp.getDirection(), true);
                        this.showHitSpark(sp, true, 1);
                        break SEGMENT;
                     }
                     break SEGMENT;
                  case 770:
                  case 771:
                     if (other != null) {
                        sp.setDirection(other.getDirection());
                        if (this.handleCollision(sp, other)) {
                           break SEGMENT;
                        }

                        this.showHitSpark(sp, false, 1);
                     } else {
                        // As in the other knockback, complementing with no other sprite keeps the
                        // sprite's facing and sends it backwards. Facing left (1) gives direction
                        // 1 and velX +8.
                        sp.setDirection(~sp.getDirection());
                     }

                     sp.velY = 0;
                     sp.gravity = 3;
                     sp.jumpSpeed = -13;
                     if ((sp.getDirection() & 2) != 0) {
                        sp.setDirection(1);
                        sp.velX = 8;
                     } else if ((sp.getDirection() & 1) != 0) {
                        sp.setDirection(2);
                        sp.velX = -8;
                     }

                     if (this.isFlagSet(this.scanTiles(sp.posX, sp.posX + sp.velX, sp.groundY, sp.groundY + sp.velY))
                        || this.isFlagSet(this.tileValueAt(sp.posX, sp.groundY))) {
                        sp.velX = 0;
                     }

                     if (state == 771) {
                        this.setAnimation(sp, 9, sp.getDirection(), true);
                     } else {
                        this.setAnimation(sp, 8, sp.getDirection(), true);
                     }
                     break SEGMENT;
                  case 772:
                     sp.gravity = 3;
                     sp.jumpSpeed = -6;
                     if (sp.velX > 0) {
                        sp.velX = 4;
                     } else {
                        sp.velX = -4;
                     }

                     if (this.isFlagSet(this.scanTiles(sp.posX, sp.posX + sp.velX, sp.groundY, sp.groundY + sp.velY))) {
                        sp.velX = 0;
                     }

                     this.setAnimation(sp, 15, sp.getDirection(), true);
                     break SEGMENT;
                  case 1536:
                     sp.velX = 0;
                     sp.velY = 0;
                     sp.posY = this.player.posY - 6;
                     sp.groundY = this.player.groundY;
                     if ((this.player.getDirection() & 2) != 0) {
                        sp.setDirection(1);
                        sp.posX = this.player.posX + (sp.width >> 1);
                     } else {
                        sp.setDirection(2);
                        sp.posX = this.player.posX - (sp.width >> 1);
                     }

                     this.setAnimation(sp, 10, sp.getDirection(), true);
                     break SEGMENT;
                  case 1537:
                     if ((this.player.getDirection() & 2) != 0) {
                        sp.setDirection(2);
                        sp.velX = 4;
                     } else {
                        sp.setDirection(1);
                        sp.velX = -4;
                     }

                     sp.posX = this.player.posX;
                     sp.posY -= 12;
                     if (this.isFlagSet(this.scanTiles(sp.posX, sp.posX + sp.velX, sp.groundY, sp.groundY + sp.velY))) {
                        sp.velX = 0;
                     }

                     this.setAnimation(sp, 12, sp.getDirection(), true);
                     break SEGMENT;
                  case 1538:
                     sp.gravity = 6;
                     sp.jumpSpeed = -10;
                     if ((this.player.getDirection() & 2) != 0) {
                        sp.velX = 14;
                     } else {
                        sp.velX = -14;
                     }

                     if (!this.handleCollision(sp, other)) {
                        this.setAnimation(sp, 13, sp.getDirection(), true);
                        break SEGMENT;
                     }
                     break SEGMENT;
                  case 1539:
                     this.startShake(5, 1, true);
                     sp.gravity = 3;
                     sp.jumpSpeed = -6;
                     if ((sp.getDirection() & 2) != 0) {
                        sp.velX = 4;
                     } else {
                        sp.velX = -4;
                     }

                     if (this.isFlagSet(this.scanTiles(sp.posX, sp.posX + sp.velX, sp.groundY, sp.groundY + sp.velY))) {
                        sp.velX = 0;
                     }

                     this.setAnimation(sp, 15, sp.getDirection(), true);
                     break SEGMENT;
                  case 1542:
                     this.setAnimation(sp, 11, sp.getDirection(), true);
                     this.showHitSpark(sp, false, 1);
                     if (this.phase < 3) {
                        this.handleCollision(sp, other);
                        break SEGMENT;
                     }
                     break SEGMENT;
                  case 1792:
                     this.setAnimation(sp, 15, sp.getDirection(), true);
                     break SEGMENT;
                  case 2048:
                     this.setAnimation(sp, 16, sp.getDirection(), true);
                     break SEGMENT;
                  case 3840:
                     if (sp.spawnKinds != null) {
                        for(int i = 0; i < sp.spawnKinds.length; ++i) {
                           this.spawnEntity(sp, sp.spawnKinds[i]);
                        }
                     }

                     this.setAnimation(sp, 17, sp.getDirection(), true);
                     break SEGMENT;
               }
               break SEGMENT;
            // State 0 and unlisted states record the change but touch neither frame nor motion.
            case 20:
            case 24:
               switch(state) {
                  case 0:
                     break SEGMENT;
                  case 1:
                     this.setAnimation(sp, 1, sp.getDirection(), true);
                     this.showHitSpark(sp, true, 1);
                     // Only a positive hp is reduced, so repeated hits stop lowering it once it
                     // reaches zero. A single hit can still overshoot: 10 becomes -10.
                     if (sp.hp > 0) {
                        sp.hp -= 20;
                     }
                     break SEGMENT;
                  case 3840:
                     this.setAnimation(sp, 2, sp.getDirection(), true);
                     break SEGMENT;
                  default:
                     break SEGMENT;
               }
            case 25:
               switch(state) {
                  case 256:
                     // The launch height and the vertical offset come from randomRange, so each
                     // sprite entering this state gets a different arc and lane.
                     this.setMotion(sp, -8, 0, -this.randomRange(0, 5, 8), 3);
                     sp.groundY += 32 + this.randomRange(0, 2, 8);
                     this.setAnimation(sp, 1, sp.getDirection(), true);
                     // The sprite leaves state 256 straight away for state 258. In 258 it stays
                     // until its animation completes and then moves to 529, where all motion is
                     // cleared.
                     this.setState(sp, (short)258);
                     break SEGMENT;
                  case 258:
                     if (sp.animDone) {
                        this.setState(sp, (short)529);
                     }
                     break SEGMENT;
                  case 259:
                     this.setAnimation(sp, 2, sp.getDirection(), true);
                     break SEGMENT;
                  case 529:
                     sp.velX = 0;
                     sp.gravity = 0;
                     sp.jumpSpeed = 0;
                     sp.velY = 0;
                     this.setAnimation(sp, 0, sp.getDirection(), true);
                     break SEGMENT;
                  case 3840:
                     this.setAnimation(sp, 3, sp.getDirection(), true);
                     break SEGMENT;
                  default:
                     break SEGMENT;
               }
            case 30:
            case 31:
            case 32:
               switch(state) {
                  case 0:
                     // State 0 returns before any frame change, but the new state, prevState and
                     // zeroed ticks from the top of the method are already stored.
                     return;
                  case 257:
                     sp.jumpSpeed = -15;
                     sp.gravity = 3;
                     break;
                  case 258:
                     sp.gravity = 3;
                     break;
                  case 259:
                     sp.velX = 0;
                     sp.gravity = 0;
                     sp.jumpSpeed = 0;
                     sp.velY = 0;
                     break;
                  case 1024:
                     break;
                  default:
                     // Any state not listed keeps its bookkeeping but gets no motion or frame
                     // change.
                     break SEGMENT;
               }
               // All listed states share the frame stored in animState[1], so animState must have at
               // least two entries for these types.
               this.setAnimation(sp, sp.animState[1], sp.getDirection(), true);
               break SEGMENT;
            case 48:
               switch(state) {
                  case 0:
                     this.setAnimation(sp, 0, sp.getDirection(), true);
                     break SEGMENT;
                  case 1:
                     this.setAnimation(sp, 1, sp.getDirection(), true);
                     break SEGMENT;
                  case 2:
                     this.setAnimation(sp, 2, sp.getDirection(), true);
                     break SEGMENT;
                  case 3:
                     this.setAnimation(sp, 3, sp.getDirection(), true);
                     break SEGMENT;
                  case 4:
                     this.setAnimation(sp, 4, sp.getDirection(), true);
                     // State 4 ends the same way as the others; any state above 4 leaves the frame
                     // unchanged.
                     break;
                  default:
                     break;
               }
               break SEGMENT;
            default:
               break;
         }
      }

   }

    /** Drives a single actor by one frame along its state branch. */
    private void updateUnit(Sprite actor) {
        // Disabled actors are skipped completely: no timers, AI or events.
        if (actor.disabled) {
            return;
        }
        switch (actor.kind) {
            case 0:
            case 27:
                // attackIndex falls back to 0 after it has stayed nonzero for 11 frames.
                // actionDuration advances only while attackIndex is set.
                if (player.attackIndex != 0) {
                    actionDuration++;
                    if (actionDuration > 10) {
                        player.attackIndex = 0;
                        actionDuration = 0;
                    }
                }
                // comboTimer wraps every 11 frames, and each wrap clears player.status. Every unit
                // struck below restarts this count.
                comboTimer++;
                if (comboTimer > 10) {
                    comboTimer = 0;
                    player.status = 0;
                }
                // Once started (timer > 0), timer counts up to 11. It then hits up to
                // activeUnitLimit valid-kind units, starting from index 1. Kinds below 11 are
                // killed outright (hp -1). Others lose maxHp / 5: 30 loses 6, and anything
                // below 5 loses nothing.
                if (actor.timer > 0) {
                    actor.timer++;
                    if (actor.timer > 10) {
                        int selected = 0;
                        // The scan starts at 1, so entry 0 of spriteList is never struck.
                        for (int i = 1; i < spriteList.size(); i++) {
                            Sprite victim = getUnit(i);
                            if (isValidKind(victim.kind) && selected < activeUnitLimit) {
                                if (victim.kind < 11) {
                                    victim.hp = -1;
                                } else {
                                    victim.hp -= victim.maxHp / 5;
                                }
                                // 770 is in group 3 (770 >> 8 = 3), the airborne hit reaction
                                // handled under case 3.
                                updateState(victim, player, (short) 770);
                                player.status++;
                                comboTimer = 0;
                                selected++;
                            }
                        }
                        actor.timer = 0;
                    }
                }
                // the high byte of the state selects its group
                switch ((byte) (actor.state >> 8)) {
                    default:
                        return;

                    case 0:
                        // In group 0, posY tracks groundY every frame. That makes groundY the landing
                        // height that the airborne states compare posY against. ticksSinceStateChange is a
                        // byte and wraps past 127.
                        actor.posY = actor.groundY;
                        ticksSinceStateChange = (byte) (ticksSinceStateChange + 1);
                        switch (actor.state) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                                // States 4 and 5 walk toward targetX/targetY one cell axis at a
                                // time. Each axis whose cell matches the target's cell stops. When
                                // both match, scripts reset and the actor returns to state 0
                                // without moving.
                                if (actor.state == 4 || actor.state == 5) {
                                    int[] actorCell = toTileCoords(actor.posX, actor.groundY);
                                    int[] targetCell = toTileCoords(actor.targetX, actor.targetY);
                                    boolean clear_x = actorCell[0] == targetCell[0];
                                    boolean clear_y = actorCell[1] == targetCell[1];
                                    if (clear_x) {
                                        actor.velX = 0;
                                    }
                                    if (clear_y) {
                                        actor.velY = 0;
                                    }
                                    if (clear_x & clear_y) {
                                        releaseScriptWaits();
                                        updateState(actor, null, (short) 0);
                                        return;
                                    }
                                    stepMotion(actor);
                                    return;
                                }
                                // blocked sides in the high half, map cell index in the low half
                                int blockInfo = findBlocking(actor);
                                int flags = blockInfo >> 16;
                                short index = (short) blockInfo;
                                if (flags >= 0) {
                                    // Index to pixel, with 16 pixels per cell on this side. With
                                    // 20 columns, index 45 gives col 5 and row 2, so pixel 80, 32
                                    // and prev_x 78. For index -1 the results are never used:
                                    // every target falls back to posX or posY.
                                    int col = index % mapData[0].length;
                                    int row = index / mapData[0].length;
                                    col <<= 4;
                                    row <<= 4;
                                    // next_x and next_y sit just past the cell's far edge; prev_x
                                    // and prev_y sit 2 pixels before its near edge.
                                    int next_x = index == -1 ? actor.posX : col + mapTileWidth + 1;
                                    int prev_x = index == -1 ? actor.posX : col - 2;
                                    int next_y = index == -1 ? actor.posY : row + mapTileHeight + 1;
                                    int prev_y = index == -1 ? actor.posY : row - 2;
                                    // Map width in pixels, used to clamp against the right map
                                    // edge.
                                    int mapWidth = mapData[0].length * mapTileWidth;
                                    // The flags combine by OR. 1 and 2 clamp to the left or right
                                    // map edge, 4 and 8 to the screen edges (240 wide), 16 and 32
                                    // to the right or left of the cell, and 64 and 128 to below or
                                    // above it. Only the listed combinations move the actor; any
                                    // other value, such as 17 or 72, leaves it where it is.
                                    switch (flags) {
                                        case 1:
                                            actor.posX = (actor.width >> 1);
                                            actor.velX = 0;
                                            break;
                                        case 2:
                                            actor.velX = 0;
                                            actor.posX = mapWidth - 2 - (actor.width >> 1);
                                            break;
                                        case 4:
                                            actor.setScreenX(actor.width >> 1);
                                            actor.velX = 0;
                                            break;
                                        case 8:
                                            actor.velX = 0;
                                            actor.setScreenX(240 - (actor.width >> 1));
                                            break;
                                        case 16:
                                            actor.velX = 0;
                                            actor.posX = next_x;
                                            break;
                                        case 32:
                                            actor.velX = 0;
                                            actor.posX = prev_x;
                                            break;
                                        case 64:
                                            actor.velY = 0;
                                            actor.groundY = next_y;
                                            break;
                                        // 65 and 129 set only the X position, although both speeds
                                        // are cleared.
                                        case 65:
                                            actor.posX = (actor.width >> 1);
                                            actor.velX = 0;
                                            actor.velY = 0;
                                            break;
                                        case 66:
                                            actor.velX = 0;
                                            actor.velY = 0;
                                            actor.posX = mapWidth - 2 - (actor.width >> 1);
                                            break;
                                        case 80:
                                            actor.velX = 0;
                                            actor.velY = 0;
                                            actor.posX = next_x;
                                            actor.groundY = next_y;
                                            break;
                                        case 96:
                                            actor.velX = 0;
                                            actor.velY = 0;
                                            actor.posX = prev_x;
                                            actor.groundY = next_y;
                                            break;
                                        case 128:
                                            actor.velY = 0;
                                            actor.groundY = prev_y;
                                            break;
                                        case 129:
                                            actor.posX = (actor.width >> 1);
                                            actor.velX = 0;
                                            actor.velY = 0;
                                            break;
                                        case 130:
                                            actor.velX = 0;
                                            actor.velY = 0;
                                            actor.posX = mapWidth - 2 - (actor.width >> 1);
                                            break;
                                        case 144:
                                            actor.velX = 0;
                                            actor.velY = 0;
                                            actor.posX = next_x;
                                            actor.groundY = prev_y;
                                            break;
                                        case 160:
                                            actor.velX = 0;
                                            actor.velY = 0;
                                            actor.posX = prev_x;
                                            actor.groundY = prev_y;
                                            break;
                                    }
                                }
                                Sprite hit;
                                // Only kinds 20-29 block the move. The actor is placed one pixel
                                // outside the hit box on the side it came from. X movement wins
                                // over Y, and both speeds are then cleared.
                                if ((hit = this.findCollision(actor, actor.velX, actor.velY)) != null && (hit.kind >= 20 && hit.kind <= 29)) {
                                    if (actor.velX > 0) {
                                        actor.posX = (hit.posX - (hit.width >> 1)) - 1;
                                    } else if (actor.velX < 0) {
                                        actor.posX = hit.posX + (hit.width >> 1) + 1;
                                    } else if (actor.velY > 0) {
                                        actor.groundY = (hit.groundY - (hit.height >> 1)) - 1;
                                    } else if (actor.velY < 0) {
                                        actor.groundY = hit.groundY + (hit.height >> 1) + 1;
                                    }
                                    actor.velY = 0;
                                    actor.velX = 0;
                                }
                                this.stepMotion(actor);
                                return;

                            case 9:
                                return;

                            case 17:
                                if (actor.animDone) {
                                    updateState(actor, null, (short) 0);
                                    player.setDirection(2);
                                }
                                // State 17 walks the actor until either its animation ends or the
                                // player comes within 30 pixels of the camera's left edge.
                                if (player.posX - cameraX < 30) {
                                    actor.velX = 0;
                                    actor.animDone = true;
                                    updateState(actor, null, (short) 0);
                                    player.setDirection(2);
                                }
                                return;

                            case 18:
                                if (!actor.animDone) {
                                    return;
                                }
                                updateState(actor, null, (short) 0);
                                return;
                        }
                        return;

                    case 1:
                        switch (actor.state) {
                            case 256:
                                if (actor.animDone) {
                                    updateState(actor, null, (short) 257);
                                    return;
                                }
                                return;

                            case 257:
                            case 258:
                                if (pressedKey == KEY_NUM5 || pressedKey == 5) {
                                    // An airborne actor switches to 530 on input, but not when it
                                    // is already in 529 or 530 or came from 2816, 529 or 530.
                                    if (actor.jumpSpeed != 0 && actor.prevState != 2816 && actor.prevState != 529 && actor.prevState != 530 && actor.state != 530) {
                                        updateState(actor, null, (short) 530);
                                    }
                                }
                                // While the actor is falling, each finished animation advances 7
                                // to 8 and 8 to 9.
                                if (actor.jumpSpeed >= 0 && actor.animDone) {
                                    if (actor.animState[1] == 7) {
                                        setAnimation(actor, 8, actor.getDirection(), false);
                                    } else if (actor.animState[1] == 8) {
                                        setAnimation(actor, 9, actor.getDirection(), false);
                                    }
                                }
                                clampToBounds(actor);
                                // Landing needs a positive jumpSpeed and groundY no greater than
                                // posY. Kind 25 lands with jumpSpeed >= 0 instead.
                                if (actor.jumpSpeed > 0 && actor.posY >= actor.groundY) {
                                    updateState(actor, null, (short) 259);
                                }
                                stepMotion(actor);
                                return;

                            case 259:
                                if (!actor.animDone) {
                                    return;
                                }
                                updateState(actor, null, (short) 0);
                                return;
                        }
                        return;

                    case 2:
                        if (actor.state == 520) {
                            if (actor.animDone) {
                                updateState(actor, null, (short) 517);
                                return;
                            }
                        } else if (actor.state == 521) {
                            if (actor.animDone) {
                                // timer = 1 arms the strike countdown at the top of this branch.
                                // It fires about ten frames later.
                                actor.timer = 1;
                                updateState(actor, null, (short) 518);
                                return;
                            }
                        } else if (actor.state == 518) {
                            // Parsed as (!manChosen && currentScreen != 17) || kind 27. Kind 27 always
                            // advances; the others freeze here while manChosen is set or currentScreen
                            // is 17.
                            if (!manChosen && currentScreen != 17 || (actor.kind == 27)) {
                                if (actor.animDone) {
                                    updateState(actor, null, (short) 546);
                                }
                                clampToBounds(actor);
                                stepMotion(actor);
                            }
                        } else if (actor.state == 546) {
                            if (!manChosen || (actor.kind == 27)) {
                                if (actor.animDone) {
                                    updateState(actor, null, (short) 551);
                                }
                                clampToBounds(actor);
                                stepMotion(actor);
                            }
                        } else if (actor.state == 551) {
                            clampToBounds(actor);
                            stepMotion(actor);
                        }
                        // This runs on every group-2 frame, even when the state branch above did
                        // nothing. It collects at most activeUnitLimit units whose kind is valid,
                        // plus every kind 24 or 25 sprite. Index 0 is skipped.
                        int selected = 0;
                        ObjectList candidates = new ObjectList();
                        for (int i = 1; i < spriteList.size(); i++) {
                            Sprite unit = getUnit(i);
                            if (isValidKind(unit.kind)) {
                                if (selected < activeUnitLimit) {
                                    candidates.add(unit);
                                    selected++;
                                }
                            } else if (unit.kind == 24 || unit.kind == 25) {
                                candidates.add(unit);
                            }
                        }
                        int i = 0;
                        int cnt = candidates.size();
                        // Every candidate goes through interact(). targetActor ends up as the last
                        // valid-kind candidate for which interact returned true; kinds 24 and 25
                        // reach targetActor only if isValidKind accepts them. If no candidate
                        // qualifies, targetActor keeps its previous value.
                        while (i < cnt) {
                            Sprite candidate = (Sprite) candidates.get(i++);
                            if (interact(player, candidate) && isValidKind(candidate.kind)) {
                                targetActor = candidate;
                                targetPanelTimer = 0;
                            }
                        }

                        // Air attacks end in one of three ways. 530 with vertical speed goes back
                        // to the fall state 258. 529 goes to 258 with frame 9 once it is no longer
                        // rising. Touching down from either state stops all motion and returns to
                        // state 0.
                        if (actor.state == 530 || actor.state == 529) {
                            if (actor.animDone) {
                                if ((actor.state == 530) && actor.jumpSpeed != 0) {
                                    updateState(actor, null, (short) 258);
                                } else if ((actor.state == 529) && actor.jumpSpeed >= 0) {
                                    updateState(actor, null, (short) 258);
                                    setAnimation(actor, 9, actor.getDirection(), true);
                                }
                            }
                            clampToBounds(actor);
                            if (actor.jumpSpeed > 0 && actor.posY >= actor.groundY) {
                                actor.velY = 0;
                                actor.velX = 0;
                                updateState(actor, null, (short) 0);
                            }
                            stepMotion(actor);
                            // Combo window: input (pressedKey 5 or 53) counts only near the end of
                            // the current animation. With 12 frames (last index 11), 513 accepts
                            // indices 7-11, 514 accepts 8-11 and 515 accepts 10 and 11. Only
                            // comboQueued > 0 matters; its value is never read.
                            return;
                        } else if ((actor.state == 513) || (actor.state == 514) || (actor.state == 515)) {
                            if (pressedKey == KEY_NUM5 || pressedKey == 5) {
                                if (actor.state == 513) {
                                    if (actor.animState[2] > (sheetFor(actor.imageIds).actionLengths[actor.animState[1]] - 1) - 5) {
                                        actor.comboQueued = 1;
                                    }
                                } else if (actor.state == 514) {
                                    if (actor.animState[2] > (sheetFor(actor.imageIds).actionLengths[actor.animState[1]] - 1) - 4) {
                                        actor.comboQueued = 2;
                                    }
                                } else if (actor.state == 515 && actor.animState[2] > (sheetFor(actor.imageIds).actionLengths[actor.animState[1]] - 1) - 2) {
                                    actor.comboQueued = 3;
                                }
                            }
                            if (!actor.animDone) {
                                return;
                            }
                            if (actor.comboQueued > 0) {
                                actor.comboQueued = 0;
                                if (actor.state == 513) {
                                    updateState(actor, null, (short) 514);
                                    return;
                                }
                                if (actor.state == 514) {
                                    System.out.println("SPT_ATT_COMBO3");
                                    updateState(actor, null, (short) 515);
                                    return;
                                }
                                if (actor.state == 515) {
                                    System.out.println("SPT_ATT_COMBO4");
                                    updateState(actor, null, (short) 516);
                                    return;
                                }
                                updateState(actor, null, (short) 0);
                                return;
                            } else {
                                updateState(actor, null, (short) 0);
                                return;
                            }
                        } else if (!actor.animDone) {
                            return;
                        } else {
                            if (targetActor != null) {
                                player.attackIndex++;
                                if (player.attackIndex > 3) {
                                    player.attackIndex = 0;
                                }
                                actionDuration = 0;
                            }
                            if (actor.comboQueued > 0) {
                                actor.comboQueued = 0;
                                if (actor.state == 513) {
                                    updateState(actor, null, (short) 514);
                                    return;
                                }
                                if (actor.state == 514) {
                                    System.out.println("SPT_ATT_COMBO3");
                                    updateState(actor, null, (short) 515);
                                    return;
                                }
                                if (actor.state == 515) {
                                    System.out.println("SPT_ATT_COMBO4");
                                    updateState(actor, null, (short) 516);
                                    return;
                                }
                                updateState(actor, null, (short) 0);
                                return;
                            } else {
                                updateState(actor, null, (short) 0);
                                return;
                            }
                        }
                    // All group-2 paths above return, so nothing falls into this case.
                    case 3:
                        switch (actor.state) {
                            case 768:
                            case 769:
                                if (actor.animDone) {
                                    updateState(actor, null, (short) 0);
                                    return;
                                }
                                return;

                            case 770:
                            case 771:
                            case 772:
                                this.clampToBounds(actor);
                                if (actor.jumpSpeed > 0 && actor.posY >= actor.groundY) {
                                    // On landing, animation 24 moves to state 772. Animation 25
                                    // switches to frame 26 and stays in the current state. Any
                                    // other animation enters the down state 1792 (group 7).
                                    if (actor.animState[1] == 24) {
                                        updateState(actor, null, (short) 772);
                                    } else if (actor.animState[1] == 25) {
                                        setAnimation(actor, 26, actor.getDirection(), true);
                                    } else {
                                        updateState(actor, null, (short) 1792);
                                    }
                                }
                                this.stepMotion(actor);
                                return;

                            case 773:
                                if (actor.jumpSpeed > 0 && actor.posY >= actor.groundY) {
                                    if (actor.animState[1] == 24) {
                                        setAnimation(actor, 26, actor.getDirection(), true);
                                    } else {
                                        updateState(actor, null, (short) 1792);
                                    }
                                }
                                this.stepMotion(actor);
                                return;
                        }
                        return;

                    case 4:
                        if (!actor.animDone) {
                            return;
                        }
                        updateState(actor, null, (short) 0);
                        return;

                    case 5:
                        switch (actor.state) {
                            case 531:
                                if (actor.animDone) {
                                    this.phase = 0;
                                    player.attackIndex = 0;
                                    actionDuration = 0;
                                    updateState(actor, null, (short) 0);
                                    return;
                                }
                                return;

                            case 532:
                                if (actor.animDone) {
                                    if (this.phase > 2) {
                                        this.phase = 0;
                                        player.attackIndex = 0;
                                        actionDuration = 0;
                                        updateState(actor, null, (short) 0);
                                        return;
                                    } else {
                                        updateState(actor, null, (short) 1280);
                                    }
                                }
                                return;

                            case 1280:
                                // Inputs 3/52 and 4/54 turn to directions 1 and 2 and go to 531.
                                // Input 5/53 goes to 532 and counts phase. With no matching input
                                // the actor waits here.
                                if (pressedKey == 3 || pressedKey == KEY_NUM4) {
                                    actor.setDirection(1);
                                    updateState(actor, null, (short) 531);
                                } else if (pressedKey == 4 || pressedKey == KEY_NUM6) {
                                    actor.setDirection(2);
                                    updateState(actor, null, (short) 531);
                                } else if (pressedKey == 5 || pressedKey == KEY_NUM5) {
                                    updateState(actor, null, (short) 532);
                                    this.phase = (byte) (this.phase + 1);
                                }
                                return;
                        }
                        return;

                    case 7:
                        // Health is checked before the sub-state, so any group-7 state with no
                        // health left goes straight to the death state 3840.
                        if (actor.hp <= 0) {
                            updateState(actor, null, (short) 3840);
                            return;
                        }
                        switch (actor.state) {
                            case 1792:
                                // A fall that came through 773 never advances from 1792 here.
                                if (actor.prevState != 773 && actor.animDone) {
                                    updateState(actor, null, (short) 2048);
                                    return;
                                }
                                return;

                            case 1793:
                                if (actor.animDone) {
                                    updateState(actor, null, (short) 2049);
                                    return;
                                }
                                return;
                        }
                        return;

                    case 8:
                        if (actor.animDone) {
                            updateState(actor, null, (short) 0);
                            return;
                        }
                        return;

                    case 15:
                        if (actor.animDone) {
                            // Handled only once the death animation has finished, and never while
                            // currentScreen is 40. skipChargePrompts or a null background2 sends the game to screen
                            // 18; otherwise it goes to background2's target screen.
                            if ((currentScreen != 40)) {
                                if (!skipChargePrompts && background2 != null) {
                                    byte winId = background2.screenId;
                                    openScreen(winId, winId, true);
                                    return;
                                } else {
                                    openScreen(18, 18, true);
                                    return;
                                }
                            }
                            return;
                        }
                        return;

                    case 127:
                        // Any state in group 127 is a hard reset: all motion stops, the landing
                        // height is re-based and the state becomes 0.
                        if (actor.state != 0) {
                            actor.gravity = 0;
                            actor.jumpSpeed = 0;
                            actor.velY = 0;
                            actor.velX = 0;
                            actor.posY = actor.groundY;
                            updateState(actor, null, (short) 0);
                            return;
                        }
                        return;
                }

            // The player block always returns before this case.
            case 1:
                this.updateEnemy(actor);
                return;

            case 2: {
                Sprite dest = actor;
                dest.ticks++;
                // Status 7 marks a charge that has just been used. timer counts to 51 and then
                // clears it. A new charge needs timer == 0, so charges come at most once per 51
                // frames.
                if (dest.status == 7) {
                    dest.timer++;
                    if (dest.timer > 50) {
                        dest.timer = 0;
                        dest.status = 0;
                    }
                }
                // The AI runs only when checkInteraction returns false and the sprite is not
                // frozen. stepState still runs every frame.
                if (!this.checkInteraction(dest) && !dest.frozen) {
                    switch (dest.state) {
                        case 0:
                            if (dest.ticks > randomRange(0, 2, 8)) {
                                if (dest.inRange(player, 240, tileHeight)) {
                                    // Each approach is timed as horizontal steps minus vertical
                                    // steps plus 2. With dx 60, dy 9 and speeds 6 and 3, that is
                                    // 10 - 3 + 2 = 9. A wide vertical gap can make steps zero or
                                    // negative, which ends a walk on its first frame.
                                    int dx = Math.abs(player.posX - dest.posX);
                                    int dy = Math.abs(player.groundY - dest.groundY);
                                    if (dest.posX < player.posX) {
                                        dest.velX = 6;
                                        dest.setDirection(2);
                                        dest.steps = dx / dest.velX;
                                    } else {
                                        dest.velX = -6;
                                        dest.steps = dx / Math.abs(dest.velX);
                                        dest.setDirection(1);
                                    }
                                    if (dest.groundY < player.groundY) {
                                        dest.velY = 3;
                                        dest.setDirection(dest.getDirection() | 8);
                                        dest.steps = dest.steps - dy / dest.velY;
                                    } else {
                                        dest.velY = -3;
                                        dest.steps = dest.steps - dy / Math.abs(dest.velY);
                                        dest.setDirection(dest.getDirection() | 4);
                                    }
                                    dest.targetX = player.posX;
                                    dest.targetY = player.groundY;
                                    dest.steps += 2;
                                    // Charging needs a low draw, a set projectile.hidden and a finished
                                    // cooldown. If the draw passes but the player is in the
                                    // hit-reaction group 3, the state stays 0 this frame. A failed
                                    // draw falls back to the pursuit state 6.
                                    if (randomRange(0, 0, 10) < 7 && dest.projectile.hidden && dest.timer == 0) {
                                        if ((byte) (player.state >> 8) != 3) {
                                            dest.status = 7;
                                            updateState(dest, null, (short) 517);
                                        }
                                    } else {
                                        updateState(dest, null, (short) 6);
                                    }
                                } else if (dest.inRange(player, 80, 20)) {
                                    // Melee range. Steps are drawn from 4 to 16 + aggression, and
                                    // a draw under 8 + aggression attacks with a random attack
                                    // animation. Otherwise the sprite backs off, reversing velX,
                                    // with a random vertical sign.
                                    if (dest.inRange(player, 40, 6)) {
                                        dest.steps = randomRange(0, 4, 16 + dest.aggression);
                                        dest.setDirection(directionTo(dest, player.posX, player.groundY));
                                        if (dest.steps < 8 + dest.aggression) {
                                            dest.attackIndex = randomRange(0, 0, dest.skillIds.length - 1);
                                            this.setAnimation(dest, dest.skillIds[dest.attackIndex], dest.getDirection(), true);
                                            updateState(dest, null, (short) 512);
                                        } else {
                                            updateState(dest, null, (short) 1);
                                            dest.velX = -dest.velX;
                                            dest.velY = 2;
                                            if (randomRange(0, 0, 9) < 5) {
                                                dest.velY = -dest.velY;
                                            }
                                        }
                                    } else if (dest.inRange(player, 120, tileHeight * 3) && randomRange(0, 4, 16) < 8 + dest.aggression) {
                                        int dx = Math.abs(player.posX - dest.posX);
                                        int dy = Math.abs(player.groundY - dest.groundY);
                                        if (dest.posX < player.posX) {
                                            dest.velX = 6;
                                            dest.setDirection(2);
                                            dest.steps = dx / dest.velX;
                                        } else {
                                            dest.velX = -6;
                                            dest.steps = dx / Math.abs(dest.velX);
                                            dest.setDirection(1);
                                        }
                                        if (dest.groundY < player.groundY) {
                                            dest.velY = 3;
                                            dest.setDirection(dest.getDirection() | 8);
                                            dest.steps = dest.steps - dy / dest.velY;
                                        } else {
                                            dest.velY = -3;
                                            dest.steps = dest.steps - dy / Math.abs(dest.velY);
                                            dest.setDirection(dest.getDirection() | 4);
                                        }
                                        dest.targetX = player.posX;
                                        dest.targetY = player.groundY;
                                        dest.steps += 2;
                                        if (dest.kind != 1 && dest.kind != 8) {
                                            updateState(dest, null, (short) 1);
                                        } else {
                                            updateState(dest, null, (short) 531);
                                        }
                                    } else {
                                        // The sprite hangs around. Draws under 3 retreat at half
                                        // the reversed speed and sometimes drop the vertical
                                        // speed. Draws under 8 approach. Higher draws approach
                                        // horizontally only.
                                        dest.steps = randomRange(0, 2, 15);
                                        dest.setDirection(directionTo(dest, player.posX, player.groundY));
                                        if (dest.steps < 3) {
                                            dest.setDirection(directionTo(dest, player.posX, player.groundY));
                                            dest.velX = -dest.velX;
                                            dest.velX >>= 1;
                                            if (randomRange(0, 0, 9) < 3) {
                                                dest.velY = 0;
                                            }
                                            updateState(dest, null, (short) 1);
                                        } else if (dest.steps < 8) {
                                            dest.setDirection(directionTo(dest, player.posX, player.groundY));
                                            updateState(dest, null, (short) 1);
                                        } else {
                                            dest.setDirection(directionTo(dest, player.posX, player.groundY));
                                            updateState(dest, null, (short) 1);
                                            dest.velY = 0;
                                        }
                                    }
                                } else if (dest.inRange(player, 120, tileHeight * 3)) {
                                    dest.steps = randomRange(0, 4, 10);
                                    dest.setDirection(directionTo(dest, player.posX, player.groundY));
                                    updateState(dest, null, (short) 2);
                                } else {
                                    updateState(dest, null, (short) 6);
                                }
                            }
                            break;

                        case 1:
                        case 2:
                            // backingAway is true when the facing and the horizontal speed disagree:
                            // facing bit 1 while moving right, or bit 2 while moving left. Only a
                            // sprite that is not backing off stops early next to the player.
                            boolean backingAway = ((dest.getDirection() & 1) != 0) && (dest.velX > 0) ? true : ((dest.getDirection() & 2) != 0) && (dest.velX < 0);
                            if (dest.inRange(player, 30, 4) && !backingAway) {
                                dest.steps = 0;
                                updateState(dest, null, (short) 0);
                            } else if (dest.steps-- <= 0) {
                                dest.steps = 0;
                                updateState(dest, null, (short) 0);
                            }
                            break;

                        case 6:
                            if (!dest.inRange(player, 60, 20)) {
                                dest.setDirection(steerToward(dest, player));
                            } else {
                                updateState(dest, null, (short) 0);
                            }
                            break;

                        case 517:
                            if (dest.animDone) {
                                this.launchProjectile(dest, 0);
                                updateState(dest, null, (short) 545);
                            }
                            break;
                    }
                }
                this.stepState(dest);
                return;
            }

            case 3:
            case 6:
                this.updateAi(actor);
                return;

            case 4:
                this.updateAi(actor);
                return;

            case 5:
                this.updateAi(actor);
                return;

            case 8:
                this.updateAi(actor);
                return;

            case 9:
                this.updateEnemy(actor);
                return;

            case 10:
                this.updateEnemy(actor);
                return;

            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16: {
                Sprite dest = actor;
                dest.ticks++;

                if (!this.checkInteraction(dest) && !dest.frozen) {
                    switch (dest.state) {
                        case 0:
                            if (dest.ticks > randomRange(0, 2, 9)) {
                                // Inside 60x20 the sprite either attacks at 30x4 or chases within
                                // 120 x 3*tileHeight. The break below runs in both cases, so a
                                // sprite in this zone but in neither sub-zone does nothing this
                                // frame.
                                if (dest.inRange(player, 60, 20)) {
                                    if (dest.inRange(player, 30, 4)) {
                                        dest.steps = randomRange(0, 4, 16);
                                        dest.setDirection(directionTo(dest, player.posX, player.groundY));

                                        if (dest.steps < 14) {
                                            dest.attackIndex = 0;
                                            this.setAnimation(dest, dest.skillIds[dest.attackIndex], dest.getDirection(), true);
                                            updateState(dest, null, (short) 512);
                                        } else {
                                            updateState(dest, null, (short) 1);
                                            dest.velX = -dest.velX;
                                            dest.velY = 2;

                                            if (randomRange(0, 0, 9) < 5) {
                                                dest.velY = -dest.velY;
                                            }
                                        }
                                    } else if (dest.inRange(player, 120, tileHeight * 3)) {
                                        // Same timing as above at speeds 8 and 4: dx 80 and dy 8
                                        // give 10 - 2 + 2 = 10.
                                        int dx = Math.abs(player.posX - dest.posX);
                                        int dy = Math.abs(player.groundY - dest.groundY);

                                        if (dest.posX < player.posX) {
                                            dest.velX = 8;
                                            dest.setDirection(2);
                                            dest.steps = dx / dest.velX;
                                        } else {
                                            dest.velX = -8;
                                            dest.steps = dx / Math.abs(dest.velX);
                                            dest.setDirection(1);
                                        }

                                        if (dest.groundY < player.groundY) {
                                            dest.velY = 4;
                                            dest.setDirection(dest.getDirection() | 8);
                                            dest.steps -= dy / dest.velY;
                                        } else {
                                            dest.velY = -4;
                                            dest.steps -= dy / Math.abs(dest.velY);
                                            dest.setDirection(dest.getDirection() | 4);
                                        }

                                        dest.targetX = player.posX;
                                        dest.targetY = player.groundY;
                                        dest.steps += 2;
                                        int roll;
                                        // One draw picks 531 below 4, 517 below 7 and 521
                                        // otherwise.
                                        if ((roll = randomRange(0, 0, 10)) < 4) {
                                            updateState(dest, null, (short) 531);
                                        } else {
                                            if (roll < 7) {
                                                updateState(dest, null, (short) 517);
                                            } else {
                                                updateState(dest, null, (short) 521);
                                            }
                                        }
                                    }
                                    break;
                                }

                                if (dest.inRange(player, 220, tileHeight)) {
                                    int dx = Math.abs(player.posX - dest.posX);
                                    int dy = Math.abs(player.groundY - dest.groundY);

                                    if (dest.posX < player.posX) {
                                        dest.velX = 8;
                                        dest.setDirection(2);
                                        dest.steps = dx / dest.velX;
                                    } else {
                                        dest.velX = -8;
                                        dest.steps = dx / Math.abs(dest.velX);
                                        dest.setDirection(1);
                                    }

                                    if (dest.groundY < player.groundY) {
                                        dest.velY = 4;
                                        dest.setDirection(dest.getDirection() | 8);
                                        dest.steps -= dy / dest.velY;
                                    } else {
                                        dest.velY = -4;
                                        dest.steps -= dy / Math.abs(dest.velY);
                                        dest.setDirection(dest.getDirection() | 4);
                                    }

                                    dest.targetX = player.posX;
                                    dest.targetY = player.groundY;
                                    dest.steps += 2;
                                    if (randomRange(0, 0, 10) < 5) {
                                        updateState(dest, null, (short) 519);
                                    } else {
                                        updateState(dest, null, (short) 6);
                                    }
                                } else if (dest.inRange(player, 120, tileHeight * 3)) {
                                    dest.steps = randomRange(0, 4, 10);
                                    dest.setDirection(directionTo(dest, player.posX, player.groundY));
                                    updateState(dest, null, (short) 2);
                                } else {
                                    updateState(dest, null, (short) 6);
                                }
                            }
                            break;

                        case 1:
                        case 2:
                            boolean backingAway = ((dest.getDirection() & 1) != 0) && (dest.velX > 0) ? true : ((dest.getDirection() & 2) != 0) && (dest.velX < 0);

                            if ((dest.inRange(player, 30, 4)) && !backingAway) {
                                dest.steps = 0;
                                updateState(dest, null, (short) 0);
                            } else if (dest.steps-- <= 0) {
                                dest.steps = 0;
                                updateState(dest, null, (short) 0);
                            }
                            break;

                        case 6:
                            if (!dest.inRange(player, 60, 20)) {
                                dest.setDirection(steerToward(dest, player));
                            } else {
                                updateState(dest, null, (short) 0);
                            }
                            break;

                        case 8:
                        case 18:
                        case 19:
                            if (dest.animDone) {
                                updateState(dest, null, (short) 0);
                            }
                            break;

                        // The attack states 517, 518, 520, 521, 545 and 546 return directly, so
                        // stepState is skipped while they run.
                        case 517:
                            if (dest.animDone) {
                                if (dest.kind == 11) {
                                    updateState(dest, null, (short) 545);
                                } else {
                                    updateState(dest, null, (short) 0);
                                }
                            }
                            interact(dest, player);
                            return;

                        case 518:
                            if (dest.animDone) {
                                // Kinds 11, 13 and 16 follow up with 546; the other kinds go back
                                // to state 0.
                                if (((dest.kind != 11) && (dest.kind != 13)) && (dest.kind != 16)) {
                                    updateState(dest, null, (short) 0);
                                } else {
                                    updateState(dest, null, (short) 546);
                                }
                            }
                            interact(dest, player);
                            return;

                        case 519:
                            if (dest.animDone) {
                                // All kinds except 12 launch the attack and enter 528; kind 12
                                // goes back to state 0.
                                if (((((dest.kind != 11) && (dest.kind != 13)) && (dest.kind != 14)) && (dest.kind != 15)) && (dest.kind != 16)) {
                                    updateState(dest, null, (short) 0);
                                } else {
                                    launchProjectile(dest, 0);
                                    updateState(dest, null, (short) 528);
                                }
                            }
                            break;

                        case 520:
                            if (dest.animDone) {
                                updateState(dest, null, (short) 517);
                            }
                            return;

                        case 521:
                            if (dest.animDone) {
                                updateState(dest, null, (short) 518);
                            }
                            return;

                        case 545:
                            if (dest.animDone) {
                                updateState(dest, null, (short) 0);
                            }
                            interact(dest, player);
                            return;

                        case 546:
                            if (dest.animDone) {
                                updateState(dest, null, (short) 0);
                            }
                            clampToBounds(dest);
                            stepMotion(dest);
                            interact(dest, player);
                            return;
                    }
                }
                this.stepState(dest);
                return;
            }

            case 20:
            case 24: {
                Sprite dest = actor;
                switch (dest.state) {
                    case 0:
                        return;

                    case 1:
                        // State 1 applies a hit. Only a destroyed object moves on: it goes to 3840
                        // and touches each linked sprite through interact(). A surviving object
                        // returns to 0.
                        if (dest.hp <= 0) {
                            updateState(dest, null, (short) 3840);
                            if (dest.linked != null) {
                                for (int i = 0; i < dest.linked.length; i++) {
                                    interact(dest, dest.linked[i]);
                                }
                                return;
                            }
                            break;
                        }
                        updateState(dest, null, (short) 0);
                        return;

                    case 3840:
                        if (dest.animDone) {
                            // Removal looks the sprite up by id, because positions in the list can
                            // shift as sprites are removed.
                            this.removeScenePerson(indexOfUnitId(dest.id));
                        }
                        break;

                    default:
                        break;
                }
                return;
            }

            case 23: {
                Sprite dest = actor;
                if (actor.animDone) {
                    // Kind 23 becomes hidden once its animation has finished and stays hidden.
                    dest.hidden = true;
                }
                return;
            }

            case 25: {
                Sprite dest = actor;
                switch (dest.state) {
                    case 0:
                        updateState(dest, null, (short) 256);
                        return;
                    case 258:
                        if (dest.jumpSpeed >= 0 && dest.posY >= dest.groundY) {
                            updateState(dest, null, (short) 259);
                        }
                        this.stepMotion(dest);
                        return;
                    case 259:
                        if (dest.animDone) {
                            updateState(dest, null, (short) 529);
                        }
                        this.stepMotion(dest);
                        return;
                    case 529:
                        // In state 529 the sprite drifts 3 pixels left per frame and touches the
                        // player only while it still has health.
                        dest.posX -= 3;
                        if (dest.hp > 0) {
                            this.interact(dest, player);
                            return;
                        }
                        return;
                    case 3840:
                        if (dest.animDone) {
                            // Linked sprites are touched once the death animation has finished,
                            // just before removal.
                            if (dest.linked != null) {
                                for (int i = 0; i < dest.linked.length; i++) {
                                    interact(dest, dest.linked[i]);
                                }
                            }
                            this.removeScenePerson(indexOfUnitId(dest.id));
                        }
                        return;
                    default:
                        return;
                }
            }

            case 30:
            case 31:
            case 32: {
                Sprite dest = actor;
                switch (highByte(dest.state)) {
                    case 0:
                        dest.posY = dest.groundY;
                        // steps counts lifetime frames. At 350 the animation switches to the
                        // variant 3 entries on; at 450 the sprite enters 3840 and is removed from
                        // group 15 on the next frame without waiting for an animation.
                        dest.steps++;
                        if (dest.steps == 350) {
                            this.setAnimation(dest, dest.animState[1] + 3, dest.getDirection(), true);
                        } else if (dest.steps == 450) {
                            setState(dest, (short) 3840);
                        }
                        return;
                    case 1:
                        switch (dest.state) {
                            case 256:
                            case 257:
                            case 258:

                                if ((dest.jumpSpeed >= 0) && (dest.posY >= dest.groundY)) {
                                    setState(dest, (short) 259);
                                }
                                break;

                            case 259:
                                if (dest.animDone) {
                                    setState(dest, (short) 0);
                                }
                                break;
                        }
                        this.stepMotion(dest);
                        return;
                    case 4:
                        // Lives only while the player's state stays in group 4.
                        if (highByte(player.state) != 4) {
                            setState(dest, (short) 3840);
                            return;
                        }
                        break;
                    case 15:
                        this.removeScenePerson(indexOfUnitId(dest.id));
                        return;
                }
                break;
            }

            case 48: {
                Sprite dest = actor;
                switch (dest.state) {
                    case 0:
                        if (dest.animDone) {
                            return;
                        }
                        return;
                    case 1:
                        if (dest.animDone) {
                            return;
                        }
                        return;
                    case 2:
                        if (dest.animDone) {
                            // State 2 becomes hidden once its animation has finished, while steps
                            // keeps counting.
                            dest.hidden = true;
                        }
                        dest.steps++;
                        // After 221 frames, hidden is cleared and the count restarts. hidden
                        // returns on the next frame where animDone holds.
                        if (dest.steps > 220) {
                            dest.hidden = false;
                            dest.steps = 0;
                        }
                        return;
                    case 3:
                        // State 3 triggers only in area types 0 and 1, only while steps is 0, and
                        // only once the player passes x 1968. Setting steps to 2 keeps it from
                        // triggering again.
                        if ((areaType != 0) && (areaType != 1)) {
                            return;
                        }
                        if (dest.steps != 0) {
                            return;

                        }
                        if (player.posX <= 1968) {
                            return;

                        }
                        dest.hidden = false;
                        updateState(dest, null, (short) 4);
                        dest.steps = 2;
                        return;
                    case 4:
                        if (dest.animDone) {
                            dest.hidden = true;
                        }
                        return;
                }
                return;
            }

            default:
                return;
        }
    }
    private int itemUsage;

    private int textPadding;

    private void setMonstersFrozen(boolean frozen) {
        if (frozen) {
            // The loop starts at 1, so the entry at index 0 is never frozen or unfrozen.
            // Non-monster kinds keep their flag.
            for (int i = 1; i < spriteList.size(); i++) {
                if (isValidKind(getUnit(i).kind)) {
                    getUnit(i).frozen = true;
                }
            }
            return;
        }
        for (int i = 1; i < spriteList.size(); i++) {
            if (isValidKind(getUnit(i).kind)) {
                getUnit(i).frozen = false;
            }
        }
    }

    /**
     * Returns true when the sprite is knocked by a colliding category-6 monster or picked up by
     * the player, and false otherwise. Only the first matching monster is used.
     */
    private boolean checkInteraction(Sprite sprite) {
        // High byte of the state is its category
        byte category = (byte) (sprite.state >> 8);
        for (int i = 0; i < spriteList.size(); i++) {
            Sprite other = getUnit(i);
            // Index 0 is included here, unlike in setMonstersFrozen. Sprites already in category
            // 2, 6 or 15, or in state 770 or 771, are not knocked again.
            if (sprite != other && attackHits(other, sprite) && isValidKind(other.kind) && (byte) (other.state >> 8) == 6
                    && category != 2 && category != 6
                    && category != 15 && sprite.state != 771 && sprite.state != 770) {
                updateState(sprite, other, (short) 770);
                return true;
            }
        }
        boolean heroNear = false;
        // Distance is measured to where the sprite will be after this frame's velocity, not to
        // where it is now.
        int distX = player.posX - (sprite.posX + sprite.velX);
        int distY = player.groundY - (sprite.groundY + sprite.velY);
        // Horizontal reach is half the player's width; vertical reach is the full height.
        if (Math.abs(distX) <= player.width >> 1 && Math.abs(distY) <= player.height) {
            heroNear = true;
        }
        if (heroNear && player.state == 1 && (byte) (player.state >> 8) != 5 && (byte) (sprite.state >> 8) == 0) {
            // The player is updated first because case 1536 places the sprite from the player's posY,
            // groundY and facing. Code 1280 is the player's grab (animation 12).
            updateState(player, sprite, (short) 1280);
            // 1536 is 0x0600, category 6, the same category the loop above looks for in the other
            // sprite.
            updateState(sprite, player, (short) 1536);
            targetActor = sprite;
            // Both counters restart on every pickup. Case 1542 of applyState reads phase.
            targetPanelTimer = 0;
            phase = 0;
            return true;
        }
        return false;
    }

    private boolean clampToBounds(Sprite sprite) {
        // High half holds the blocked-side flags, low half the blocking tile index
        int result = findBlocking(sprite);
        // The arithmetic shift keeps the sign, so a negative result from findBlocking gives
        // negative flags and no correction is made.
        int flags = result >> 16;
        // The cast keeps the low 16 bits. A value of -1 means no blocking tile, and the
        // tile-relative targets below then fall back to the sprite's current position.
        short tile = (short) result;
        if (flags >= 0) {
            // Tile indices are row-major over mapData[0].length columns, and % binds tighter
            // than <<, so this is column * 16. With 20 columns, tile 45 is column 5, row 2, giving
            // tileLeft 80 and tileTop 32.
            int tileLeft = tile % mapData[0].length << 4;
            int tileTop = tile / mapData[0].length << 4;
            int rightOfTile = tile == -1 ? sprite.posX : tileLeft + mapTileWidth + 1;
            int leftOfTile = tile == -1 ? sprite.posX : tileLeft - 2;
            int belowTile = tile == -1 ? sprite.posY : tileTop + mapTileHeight + 1;
            int aboveTile = tile == -1 ? sprite.posY : tileTop - 2;
            int mapWidth = mapData[0].length * mapTileWidth;
            // Flags are bits: 1 and 2 are the left and right map edges, 4 and 8 the vertical
            // limits, 16 and 32 a tile on the left or right, 64 and 128 a tile above or below.
            // Only the single bits and the combinations listed are handled. Any other mix, such as
            // 3 or 48, falls to default and leaves the sprite uncorrected.
            switch (flags) {
                case 1:
                    // posX is the horizontal centre, so half the width puts the left edge on zero.
                    sprite.posX = sprite.width >> 1;
                    sprite.velX = 0;
                    break;
                case 2:
                    sprite.velX = 0;
                    // Keeps the right edge 2 pixels inside the map width.
                    sprite.posX = mapWidth - 2 - (sprite.width >> 1);
                    break;
                case 4:
                    // The vertical limits apply only to kind 0; other kinds pass through
                    // unchanged.
                    if (sprite.kind == 0) {
                        sprite.setScreenX(sprite.width >> 1);
                        sprite.velX = 0;
                    }
                    break;
                case 8:
                    if (sprite.kind == 0) {
                        sprite.velX = 0;
                        sprite.setScreenX(240 - (sprite.width >> 1));
                    }
                    break;
                case 16:
                    sprite.velX = 0;
                    sprite.posX = rightOfTile;
                    break;
                case 32:
                    sprite.velX = 0;
                    sprite.posX = leftOfTile;
                    break;
                case 64:
                    sprite.velY = 0;
                    sprite.groundY = belowTile;
                    break;
                // In the edge-plus-vertical cases (65, 66, 129, 130) vertical speed is cleared but
                // groundY is not moved; only x is corrected.
                case 65:
                    sprite.posX = sprite.width >> 1;
                    sprite.velX = 0;
                    sprite.velY = 0;
                    break;
                case 66:
                    sprite.velX = 0;
                    sprite.velY = 0;
                    sprite.posX = mapWidth - 2 - (sprite.width >> 1);
                    break;
                case 80:
                    sprite.velX = 0;
                    sprite.velY = 0;
                    sprite.posX = rightOfTile;
                    sprite.groundY = belowTile;
                    break;
                case 96:
                    sprite.velX = 0;
                    sprite.velY = 0;
                    sprite.posX = leftOfTile;
                    sprite.groundY = belowTile;
                    break;
                case 128:
                    sprite.velY = 0;
                    sprite.groundY = aboveTile;
                    break;
                case 129:
                    sprite.posX = sprite.width >> 1;
                    sprite.velX = 0;
                    sprite.velY = 0;
                    break;
                case 130:
                    sprite.velX = 0;
                    sprite.velY = 0;
                    sprite.posX = mapWidth - 2 - (sprite.width >> 1);
                    break;
                case 144:
                    sprite.velX = 0;
                    sprite.velY = 0;
                    sprite.posX = rightOfTile;
                    sprite.groundY = aboveTile;
                    break;
                case 160:
                    sprite.velX = 0;
                    sprite.velY = 0;
                    sprite.posX = leftOfTile;
                    sprite.groundY = aboveTile;
                    break;
                default:
                    break;
            }
        }
        // Always returns false, whatever was corrected.
        return false;
    }

    /**
     * Applies the entry effects of a state code (velocity, facing, animation) but never writes
     * sprite.state itself. Codes carry a category in the high byte, for example 770 is 0x0302,
     * category 3. Direction is a bit mask: 1 is -x, 2 is +x, 4 is -y, 8 is +y, and diagonals are
     * sums such as 5 or 10. Keep applyStateCompact in step when changing behaviour here.
     */
    private void applyState(Sprite sprite, Sprite other, int state) {
        switch (state) {
            case 0:
                sprite.velX = 0;
                sprite.gravity = 0;
                sprite.jumpSpeed = 0;
                sprite.velY = 0;
                // Collapses any diagonal or vertical facing to plain left or right. Anything
                // without bit 2 becomes 1.
                if ((sprite.getDirection() & 2) != 0) {
                    sprite.setDirection(2);
                } else {
                    sprite.setDirection(1);
                }
                setAnimation(sprite, 0, sprite.getDirection(), true);
                return;
            case 1:
            case 2:
                // Horizontal speed is 4 and vertical speed is 2. Facings outside these eight, such
                // as 3 or 12, set no motion but still get the walk animation.
                switch (sprite.getDirection()) {
                    case 1:
                        setMotion(sprite, -4, 0, 0, 0);
                        break;
                    case 2:
                        setMotion(sprite, 4, 0, 0, 0);
                        break;
                    case 4:
                        setMotion(sprite, 0, -2, 0, 0);
                        break;
                    case 5:
                        setMotion(sprite, -4, -2, 0, 0);
                        break;
                    case 6:
                        setMotion(sprite, 4, -2, 0, 0);
                        break;
                    case 8:
                        setMotion(sprite, 0, 2, 0, 0);
                        break;
                    case 9:
                        setMotion(sprite, -4, 2, 0, 0);
                        break;
                    case 10:
                        setMotion(sprite, 4, 2, 0, 0);
                        break;
                    default:
                        break;
                }
                setAnimation(sprite, 1, sprite.getDirection(), false);
                return;
            case 4:
            case 5:
                // Head toward the target point
                if (sprite.targetX > sprite.posX) {
                    sprite.setDirection(2);
                    sprite.velX = 4;
                } else {
                    sprite.setDirection(1);
                    sprite.velX = -4;
                }
                if (sprite.targetY > sprite.groundY) {
                    sprite.setDirection(sprite.getDirection() | 8);
                    sprite.velY = 2;
                } else {
                    sprite.setDirection(sprite.getDirection() | 4);
                    sprite.velY = -2;
                }
                // This reads the stored sprite.state, not the state argument, so the speed only
                // doubles if the sprite already holds state 5. Example: velX 4 becomes 8.
                if (sprite.state == 5) {
                    sprite.velX <<= 1;
                    setAnimation(sprite, 1, sprite.getDirection(), true);
                    return;
                }
                setAnimation(sprite, 1, sprite.getDirection(), true);
                return;
            case 6:
                setAnimation(sprite, 1, sprite.getDirection(), true);
                return;
            case 512:
                return;
            case 531:
                setAnimation(sprite, 2, sprite.getDirection(), true);
                return;
            case 533:
                {
                    int[] spot = toPixels(38, 8);
                    sprite.targetX = spot[0];
                    sprite.targetY = spot[1];
                    sprite.velX = -12;
                    sprite.setDirection(1);
                    setAnimation(sprite, 2, sprite.getDirection(), true);
                    startShake(2, 1, true);
                    return;
                }
            case 534:
                sprite.setDirection(1);
                sprite.velY = 0;
                sprite.gravity = 3;
                sprite.groundY = toPixels(sprite.posX, 15)[1];
                sprite.jumpSpeed = -13;
                sprite.velX = -9;
                setAnimation(sprite, 17, 1, true);
                break;
            case 768:
                // The sprite turns toward the attacker. A kind-0 attacker facing right (bit 2)
                // makes it face left; any other attacker, or one facing left, makes it face right.
                if (other.kind == 0 && (other.getDirection() & 2) != 0) {
                    sprite.setDirection(1);
                } else {
                    sprite.setDirection(2);
                }
                // When handleCollision returns true, damage, the hit animation and showHitSpark are all
                // skipped.
                if (!handleCollision(sprite, other)) {
                    pushByFacing(other, sprite);
                    setAnimation(sprite, 7, sprite.getDirection(), true);
                    showHitSpark(sprite, false, 1);
                    return;
                }
                break;
            case 769:
                if (other.kind == 0 && (other.getDirection() & 2) != 0) {
                    sprite.setDirection(1);
                } else {
                    sprite.setDirection(2);
                }
                if (!handleCollision(sprite, other)) {
                    pushByFacing(other, sprite);
                    stepMotion(sprite);
                    setAnimation(sprite, 6, sprite.getDirection(), true);
                    showHitSpark(sprite, true, 1);
                    return;
                }
                break;
            case 770:
            case 771:
                // Facing is copied from the attacker and then reversed, so velX pushes the sprite
                // the way the attacker faces. With a purely vertical facing (4 or 8) neither
                // branch runs, and velX keeps its earlier value.
                sprite.setDirection(other.getDirection());
                sprite.velY = 0;
                sprite.gravity = 3;
                sprite.jumpSpeed = -13;
                if ((sprite.getDirection() & 2) != 0) {
                    sprite.setDirection(1);
                    sprite.velX = 8;
                } else if ((sprite.getDirection() & 1) != 0) {
                    sprite.setDirection(2);
                    sprite.velX = -8;
                }
                if (!handleCollision(sprite, other)) {
                    int tileCode = scanTiles(sprite.posX, sprite.posX + sprite.velX, sprite.groundY, sprite.groundY + sprite.velY);
                    // A solid tile one step ahead cancels only the horizontal push; the upward
                    // launch still happens.
                    if (isSolidTile(tileCode)) {
                        sprite.velX = 0;
                    }
                    if (state == 771) {
                        setAnimation(sprite, 9, sprite.getDirection(), true);
                    } else {
                        setAnimation(sprite, 8, sprite.getDirection(), true);
                    }
                    showHitSpark(sprite, false, 1);
                    return;
                }
                break;
            case 772:
                {
                    sprite.gravity = 3;
                    sprite.jumpSpeed = -6;
                    // Keeps the sign of velX but sets its magnitude to 4. A velX of zero counts as
                    // negative and becomes -4.
                    if (sprite.velX > 0) {
                        sprite.velX = 4;
                    } else {
                        sprite.velX = -4;
                    }
                    int tileCode = scanTiles(sprite.posX, sprite.posX + sprite.velX, sprite.groundY, sprite.groundY + sprite.velY);
                    if (isSolidTile(tileCode)) {
                        sprite.velX = 0;
                    }
                    setAnimation(sprite, 14, sprite.getDirection(), true);
                    return;
                }
            case 1536:
                // Held above the player
                sprite.velX = 0;
                sprite.velY = 0;
                // Held 6 pixels above the player's draw line at the same depth, half a sprite width
                // in front, facing back toward the player.
                sprite.posY = player.posY - 6;
                sprite.groundY = player.groundY;
                if ((player.getDirection() & 2) != 0) {
                    sprite.setDirection(1);
                    sprite.posX = player.posX + (sprite.width >> 1);
                } else {
                    sprite.setDirection(2);
                    sprite.posX = player.posX - (sprite.width >> 1);
                }
                setAnimation(sprite, 10, sprite.getDirection(), true);
                return;
            case 1537:
                {
                    if ((player.getDirection() & 2) != 0) {
                        sprite.setDirection(2);
                        sprite.velX = 4;
                    } else {
                        sprite.setDirection(1);
                        sprite.velX = -4;
                    }
                    // Starts at the player's posX, lifted 12 pixels on screen, moving the way the
                    // player faces.
                    sprite.posX = player.posX;
                    sprite.posY -= 12;
                    int tileCode = scanTiles(sprite.posX, sprite.posX + sprite.velX, sprite.groundY, sprite.groundY + sprite.velY);
                    if (isSolidTile(tileCode)) {
                        sprite.velX = 0;
                    }
                    setAnimation(sprite, 12, sprite.getDirection(), true);
                    return;
                }
            case 1538:
                sprite.gravity = 6;
                sprite.jumpSpeed = -10;
                if ((player.getDirection() & 2) != 0) {
                    // Direction comes from the player, not from the other sprite.
                    sprite.velX = 14;
                } else {
                    sprite.velX = -14;
                }
                if (!handleCollision(sprite, other)) {
                    setAnimation(sprite, 13, sprite.getDirection(), true);
                    return;
                }
                break;
            case 1539:
                {
                    startShake(5, 1, true);
                    sprite.gravity = 3;
                    sprite.jumpSpeed = -6;
                    if ((sprite.getDirection() & 2) != 0) {
                        sprite.velX = 4;
                    } else {
                        sprite.velX = -4;
                    }
                    int tileCode = scanTiles(sprite.posX, sprite.posX + sprite.velX, sprite.groundY, sprite.groundY + sprite.velY);
                    if (isSolidTile(tileCode)) {
                        sprite.velX = 0;
                    }
                    setAnimation(sprite, 14, sprite.getDirection(), true);
                    return;
                }
            case 1542:
                setAnimation(sprite, 11, sprite.getDirection(), true);
                showHitSpark(sprite, false, 1);
                // Below three struggles the knockout check runs; from three on it is skipped.
                if (phase < 3) {
                    handleCollision(sprite, other);
                    return;
                }
                break;
            case 1792:
                setAnimation(sprite, 14, sprite.getDirection(), true);
                return;
            case 2048:
                setAnimation(sprite, 15, sprite.getDirection(), true);
                return;
            case 3840:
                // spawnKinds entries are spawned before the animation starts. A null spawnKinds array is skipped.
                if (sprite.spawnKinds != null) {
                    for (int i = 0; i < sprite.spawnKinds.length; i++) {
                        spawnEntity(sprite, sprite.spawnKinds[i]);
                    }
                }
                setAnimation(sprite, 16, sprite.getDirection(), true);
                return;
            // Unknown codes, including 1280, get the idle animation without any change to velocity
            // or facing.
            default:
                setAnimation(sprite, 0, sprite.getDirection(), true);
                return;
        }
    }

    /**
     * Same dispatch as applyState, but with different animation indices (for example, 768 uses 5
     * instead of 7). In 533 the sprite moves at -8 and no effect is triggered. 534 has no case
     * here, so it falls to the default idle animation.
     */
    private void applyStateCompact(Sprite sprite, Sprite other, int state) {
        switch (state) {
            case 0:
                sprite.velX = 0;
                sprite.gravity = 0;
                sprite.jumpSpeed = 0;
                sprite.velY = 0;
                if ((sprite.getDirection() & 2) != 0) {
                    sprite.setDirection(2);
                } else {
                    sprite.setDirection(1);
                }
                setAnimation(sprite, 0, sprite.getDirection(), true);
                return;
            case 1:
            case 2:
                switch (sprite.getDirection()) {
                    case 1:
                        setMotion(sprite, -4, 0, 0, 0);
                        break;
                    case 2:
                        setMotion(sprite, 4, 0, 0, 0);
                        break;
                    case 4:
                        setMotion(sprite, 0, -2, 0, 0);
                        break;
                    case 5:
                        setMotion(sprite, -4, -2, 0, 0);
                        break;
                    case 6:
                        setMotion(sprite, 4, -2, 0, 0);
                        break;
                    case 8:
                        setMotion(sprite, 0, 2, 0, 0);
                        break;
                    case 9:
                        setMotion(sprite, -4, 2, 0, 0);
                        break;
                    case 10:
                        setMotion(sprite, 4, 2, 0, 0);
                        break;
                    default:
                        break;
                }
                setAnimation(sprite, 1, sprite.getDirection(), false);
                return;
            case 4:
            case 5:
                // Head toward the target point
                if (sprite.targetX > sprite.posX) {
                    sprite.setDirection(2);
                    sprite.velX = 4;
                } else {
                    sprite.setDirection(1);
                    sprite.velX = -4;
                }
                if (sprite.targetY > sprite.groundY) {
                    sprite.setDirection(sprite.getDirection() | 8);
                    sprite.velY = 2;
                } else {
                    sprite.setDirection(sprite.getDirection() | 4);
                    sprite.velY = -2;
                }
                if (sprite.state == 5) {
                    sprite.velX <<= 1;
                    setAnimation(sprite, 1, sprite.getDirection(), true);
                    return;
                }
                setAnimation(sprite, 1, sprite.getDirection(), true);
                return;
            case 6:
                setAnimation(sprite, 1, sprite.getDirection(), true);
                return;
            case 512:
                return;
            case 531:
                setAnimation(sprite, 2, sprite.getDirection(), true);
                return;
            case 533:
                {
                    int[] spot = toPixels(38, 8);
                    sprite.targetX = spot[0];
                    sprite.targetY = spot[1];
                    sprite.velX = -8;
                    sprite.setDirection(1);
                    setAnimation(sprite, 2, sprite.getDirection(), true);
                    return;
                }
            case 768:
                if (other.kind == 0 && (other.getDirection() & 2) != 0) {
                    sprite.setDirection(1);
                } else {
                    sprite.setDirection(2);
                }
                if (!handleCollision(sprite, other)) {
                    pushByFacing(other, sprite);
                    setAnimation(sprite, 5, sprite.getDirection(), true);
                    showHitSpark(sprite, false, 1);
                    return;
                }
                break;
            case 769:
                if (other.kind == 0 && (other.getDirection() & 2) != 0) {
                    sprite.setDirection(1);
                } else {
                    sprite.setDirection(2);
                }
                if (!handleCollision(sprite, other)) {
                    pushByFacing(other, sprite);
                    stepMotion(sprite);
                    setAnimation(sprite, 4, sprite.getDirection(), true);
                    showHitSpark(sprite, true, 1);
                    return;
                }
                break;
            case 770:
            case 771:
                sprite.setDirection(other.getDirection());
                sprite.velY = 0;
                sprite.gravity = 3;
                sprite.jumpSpeed = -13;
                if ((sprite.getDirection() & 2) != 0) {
                    sprite.setDirection(1);
                    sprite.velX = 8;
                } else if ((sprite.getDirection() & 1) != 0) {
                    sprite.setDirection(2);
                    sprite.velX = -8;
                }
                if (!handleCollision(sprite, other)) {
                    int tileCode = scanTiles(sprite.posX, sprite.posX + sprite.velX, sprite.groundY, sprite.groundY + sprite.velY);
                    if (isSolidTile(tileCode)) {
                        sprite.velX = 0;
                    }
                    if (state == 771) {
                        setAnimation(sprite, 7, sprite.getDirection(), true);
                    } else {
                        setAnimation(sprite, 6, sprite.getDirection(), true);
                    }
                    showHitSpark(sprite, false, 1);
                    return;
                }
                break;
            case 772:
                {
                    sprite.gravity = 3;
                    sprite.jumpSpeed = -6;
                    if (sprite.velX > 0) {
                        sprite.velX = 4;
                    } else {
                        sprite.velX = -4;
                    }
                    int tileCode = scanTiles(sprite.posX, sprite.posX + sprite.velX, sprite.groundY, sprite.groundY + sprite.velY);
                    if (isSolidTile(tileCode)) {
                        sprite.velX = 0;
                    }
                    setAnimation(sprite, 12, sprite.getDirection(), true);
                    return;
                }
            case 1536:
                // Held above the player
                sprite.velX = 0;
                sprite.velY = 0;
                sprite.posY = player.posY - 6;
                sprite.groundY = player.groundY;
                if ((player.getDirection() & 2) != 0) {
                    sprite.setDirection(1);
                    sprite.posX = player.posX + (sprite.width >> 1);
                } else {
                    sprite.setDirection(2);
                    sprite.posX = player.posX - (sprite.width >> 1);
                }
                setAnimation(sprite, 8, sprite.getDirection(), true);
                return;
            case 1537:
                {
                    if ((player.getDirection() & 2) != 0) {
                        sprite.setDirection(2);
                        sprite.velX = 4;
                    } else {
                        sprite.setDirection(1);
                        sprite.velX = -4;
                    }
                    sprite.posX = player.posX;
                    sprite.posY -= 12;
                    int tileCode = scanTiles(sprite.posX, sprite.posX + sprite.velX, sprite.groundY, sprite.groundY + sprite.velY);
                    if (isSolidTile(tileCode)) {
                        sprite.velX = 0;
                    }
                    setAnimation(sprite, 10, sprite.getDirection(), true);
                    return;
                }
            case 1538:
                sprite.gravity = 6;
                sprite.jumpSpeed = -10;
                if ((player.getDirection() & 2) != 0) {
                    sprite.velX = 14;
                } else {
                    sprite.velX = -14;
                }
                if (!handleCollision(sprite, other)) {
                    setAnimation(sprite, 11, sprite.getDirection(), true);
                    return;
                }
                break;
            case 1539:
                {
                    startShake(5, 1, true);
                    sprite.gravity = 3;
                    sprite.jumpSpeed = -6;
                    if ((sprite.getDirection() & 2) != 0) {
                        sprite.velX = 4;
                    } else {
                        sprite.velX = -4;
                    }
                    int tileCode = scanTiles(sprite.posX, sprite.posX + sprite.velX, sprite.groundY, sprite.groundY + sprite.velY);
                    if (isSolidTile(tileCode)) {
                        sprite.velX = 0;
                    }
                    setAnimation(sprite, 12, sprite.getDirection(), true);
                    return;
                }
            case 1542:
                setAnimation(sprite, 9, sprite.getDirection(), true);
                showHitSpark(sprite, false, 1);
                if (phase < 3) {
                    handleCollision(sprite, other);
                    return;
                }
                break;
            case 1792:
                setAnimation(sprite, 12, sprite.getDirection(), true);
                return;
            case 2048:
                setAnimation(sprite, 13, sprite.getDirection(), true);
                return;
            case 3840:
                if (sprite.spawnKinds != null) {
                    for (int i = 0; i < sprite.spawnKinds.length; i++) {
                        spawnEntity(sprite, sprite.spawnKinds[i]);
                    }
                }
                setAnimation(sprite, 14, sprite.getDirection(), true);
                return;
            default:
                setAnimation(sprite, 0, sprite.getDirection(), true);
                break;
        }
    }



    /**
     * Maps an action code to the sprite's velocity, facing and animation frame. other is the
     * sprite involved; only actions 770 and 771 check it for null.
     */
    private void applyMove(Sprite sprite, Sprite other, int action)
    {
        switch(action)
        {
        case 0:
            sprite.velX = 0;
            sprite.gravity = 0;
            sprite.jumpSpeed = 0;
            sprite.velY = 0;
            // Stopping keeps only horizontal facing: right if bit 2 was set, otherwise left, even
            // for a sprite facing only up or down.
            if ((sprite.getDirection() & 2) != 0)
            {
                sprite.setDirection(2);
            } else {
                sprite.setDirection(1);
            }
            setAnimation(sprite, 0, sprite.getDirection(), true);
            return;

        case 1:
        case 2:
            // Flags are direction bits: 1 left, 2 right, 4 up, 8 down. Horizontal speed is twice
            // vertical. Empty or contradictory sets such as 0, 3, 7 and 11 call no setMotion.
            switch(sprite.getDirection())
            {
            case 0:
            case 3:
            case 7:
            case 11:
            default:
                break;

            case 1:
                setMotion(sprite, -4, 0, 0, 0);
                break;

            case 2:
                setMotion(sprite, 4, 0, 0, 0);
                break;

            case 4:
                setMotion(sprite, 0, -2, 0, 0);
                break;

            case 8:
                setMotion(sprite, 0, 2, 0, 0);
                break;

            case 5:
                setMotion(sprite, -4, -2, 0, 0);
                break;

            case 6:
                setMotion(sprite, 4, -2, 0, 0);
                break;

            case 9:
                setMotion(sprite, -4, 2, 0, 0);
                break;

            case 10:
                setMotion(sprite, 4, 2, 0, 0);
                break;
            }
            setAnimation(sprite, 1, sprite.getDirection(), false);
            return;

        case 4:
        case 5:
            if (sprite.targetX > sprite.posX)
            {
                sprite.setDirection(2);
                sprite.velX = 4;
            } else {
                sprite.setDirection(1);
                sprite.velX = -4;
            }
            if (sprite.targetY > sprite.groundY)
            {
                sprite.setDirection(sprite.getDirection() | 8);
                sprite.velY = 2;
            } else {
                sprite.setDirection(sprite.getDirection() | 4);
                sprite.velY = -2;
            }
            // State 5 doubles the horizontal step to 8.
            if (sprite.state == 5)
            {
                sprite.velX <<= 1;
                setAnimation(sprite, 1, sprite.getDirection(), true);
            } else {
                setAnimation(sprite, 1, sprite.getDirection(), true);
            }
            return;

        case 6:
            setAnimation(sprite, 1, sprite.getDirection(), true);
            return;

        case 16:
            if (!handleCollision(sprite, other))
            {
                setAnimation(sprite, 14, sprite.getDirection(), true);
                showHitSpark(sprite, true, 1);
            }
            return;

        case 512:
            setAnimation(sprite, 5, sprite.getDirection(), true);
            return;

        case 531:
            setAnimation(sprite, 2, sprite.getDirection(), true);
            return;

        case 533:
            int[] targetPixels = toPixels(17, 18);
            sprite.targetX = targetPixels[0];
            sprite.targetY = targetPixels[1];
            sprite.velX = -12;
            sprite.setDirection(1);
            setAnimation(sprite, 2, sprite.getDirection(), true);
            startShake(2, 1, true);
            return;

        case 534:
            sprite.setDirection(1);
            sprite.velY = 0;
            sprite.gravity = 3;
            sprite.groundY = toPixels(sprite.posX, 15)[1];
            sprite.jumpSpeed = -13;
            sprite.velX = -9;
            setAnimation(sprite, 1, 1, true);
            return;

        case 768:
            if (other.kind == 0 && (other.getDirection() & 2) != 0)
                sprite.setDirection(1);
            else
                sprite.setDirection(2);
            if (!handleCollision(sprite, other))
            {
                pushByFacing(other, sprite);
                setAnimation(sprite, 7, sprite.getDirection(), true);
                showHitSpark(sprite, false, 1);
            }
            return;

        case 769:
            if (other.kind == 0 && (other.getDirection() & 2) != 0)
                sprite.setDirection(1);
            else
                sprite.setDirection(2);
            if (!handleCollision(sprite, other))
            {
                pushByFacing(other, sprite);
                stepMotion(sprite);
                setAnimation(sprite, 6, sprite.getDirection(), true);
                showHitSpark(sprite, true, 1);
            }
            return;

        case 770:
        case 771:
            if (other != null)
            {
                sprite.setDirection(other.getDirection());
                // A true result from handleCollision ends the action here, before any motion is
                // set.
                if (handleCollision(sprite, other)){
                    return;
                }
                showHitSpark(sprite, false, 1);
            } else
            {
                // With no attacker the facing bits are inverted, so the knockback below runs
                // against the sprite's current facing.
                sprite.setDirection(~sprite.getDirection());
            }
            sprite.velY = 0;
            sprite.gravity = 3;
            sprite.jumpSpeed = -13;
            // The sprite turns toward the hit side and slides away by 8; for example, an attacker
            // facing right (bit 2) leaves it facing left and moving right. If neither bit 1 nor
            // bit 2 is set, velX keeps its old value.
            if ((sprite.getDirection() & 2) != 0)
            {
                sprite.setDirection(1);
                sprite.velX = 8;
            } else
            if ((sprite.getDirection() & 1) != 0)
            {
                sprite.setDirection(2);
                sprite.velX = -8;
            }
            // Knockback is cancelled when the path to the new position crosses a tile of value
            // one, or when the sprite already stands in one.
            if (!isSolidTile(scanTiles(sprite.posX, sprite.posX + sprite.velX, sprite.groundY, sprite.groundY + sprite.velY)))
            {
                if (isSolidTile(tileValueAt(sprite.posX, sprite.groundY)))
                    sprite.velX = 0;
            } else
            {
                sprite.velX = 0;
            }
            if (action == 771)
                setAnimation(sprite, 9, sprite.getDirection(), true);
            else
                setAnimation(sprite, 8, sprite.getDirection(), true);
            return;

        case 772:
            sprite.gravity = 3;
            sprite.jumpSpeed = -6;
            if (sprite.velX > 0)
                sprite.velX = 4;
            else
                sprite.velX = -4;
            if (isSolidTile(scanTiles(sprite.posX, sprite.posX + sprite.velX, sprite.groundY, sprite.groundY + sprite.velY)))
                sprite.velX = 0;
            setAnimation(sprite, 15, sprite.getDirection(), true);
            return;

        case 1536:
            sprite.velX = 0;
            sprite.velY = 0;
            // The carried sprite sits half its width in front of the player and 6 higher, facing
            // back toward the player.
            sprite.posY = player.posY - 6;
            sprite.groundY = player.groundY;
            if ((player.getDirection() & 2) != 0)
            {
                sprite.setDirection(1);
                sprite.posX = player.posX + (sprite.width >> 1);
            } else
            {
                sprite.setDirection(2);
                sprite.posX = player.posX - (sprite.width >> 1);
            }
            setAnimation(sprite, 10, sprite.getDirection(), true);
            return;

        case 1537:
            if ((player.getDirection() & 2) != 0)
            {
                sprite.setDirection(2);
                sprite.velX = 4;
            } else
            {
                sprite.setDirection(1);
                sprite.velX = -4;
            }
            sprite.posX = player.posX;
            // This is subtracted on every call, so repeated calls keep raising the sprite by 12.
            sprite.posY -= 12;
            if (isSolidTile(scanTiles(sprite.posX, sprite.posX + sprite.velX, sprite.groundY, sprite.groundY + sprite.velY)))
                sprite.velX = 0;
            setAnimation(sprite, 12, sprite.getDirection(), true);
            return;

        case 1538:
            sprite.gravity = 6;
            sprite.jumpSpeed = -10;
            if ((player.getDirection() & 2) != 0)
                sprite.velX = 14;
            else
                sprite.velX = -14;
            if (!handleCollision(sprite, other))
                setAnimation(sprite, 13, sprite.getDirection(), true);
            return;

        case 1539:
            startShake(5, 1, true);
            sprite.gravity = 3;
            sprite.jumpSpeed = -6;
            if ((sprite.getDirection() & 2) != 0)
                sprite.velX = 4;
            else
                sprite.velX = -4;
            if (isSolidTile(scanTiles(sprite.posX, sprite.posX + sprite.velX, sprite.groundY, sprite.groundY + sprite.velY)))
                sprite.velX = 0;
            setAnimation(sprite, 15, sprite.getDirection(), true);
            return;

        case 1542:
            setAnimation(sprite, 11, sprite.getDirection(), true);
            showHitSpark(sprite, false, 1);
            if (phase < 3)
                handleCollision(sprite, other);
            return;

        case 1792:
            setAnimation(sprite, 15, sprite.getDirection(), true);
            return;

        case 2048:
            setAnimation(sprite, 16, sprite.getDirection(), true);
            return;

        case 3840:
            if (sprite.spawnKinds != null)
            {
                for(int i = 0; i < sprite.spawnKinds.length; i++) {
                    spawnEntity(sprite, sprite.spawnKinds[i]);
                }

            }
            setAnimation(sprite, 17, sprite.getDirection(), true);
            return;
        }
        // Any action not listed, 3 included, falls back to frame 0 without changing motion.
        setAnimation(sprite, 0, sprite.getDirection(), true);
    }
    
    /**
     * Per-tick AI for one enemy. State 0 picks an action from the distance to the player. States 1
     * and 2 run until the steps countdown expires or the player is reached. State 6 steers toward the
     * player until in range.
     */
    private void updateEnemy(Sprite sprite)
    {
        sprite.ticks++;
        // AI is skipped while a collision move is in progress or the sprite is frozen, but
        // stepState still runs every tick.
        if(!checkInteraction(sprite))
        if(!sprite.frozen)
        {
            switch(sprite.state)
            {

            case 0:
                // The threshold is drawn again every tick, so the first decision comes at a
                // varying ticks.
                if(sprite.ticks > randomRange(0, 2, 9))
                {
                    
                    if(sprite.inRange(player, 60, 20))
                    {
                        if(sprite.inRange(player, 30, 4))
                        {
                            sprite.steps = randomRange(0, 4, 16);
                            sprite.setDirection(directionTo(sprite, player.posX, player.groundY));
                            // A larger aggression in either direction widens the window for the close
                            // attack (512) over a retreat.
                            if(sprite.steps < 8 + Math.abs(sprite.aggression))
                            {
                                sprite.attackIndex = 0;
                                updateState(sprite, null, (short)512);
                                System.out.println("1 ");
                            } else
                            {
                                updateState(sprite, null, (short)1);
                                // Negating velX after entering state 1 sends the enemy away from the
                                // player while its facing still points at the player.
                                sprite.velX = -sprite.velX;
                                sprite.velY = 2;
                                if(randomRange(0, 0, 9) < 5)
                                    sprite.velY = -sprite.velY;
                            }
                        } else
                        if(sprite.inRange(player, 120, tileHeight * 3))
                        {
                            int distX = Math.abs(player.posX - sprite.posX);
                            int distY = Math.abs(player.groundY - sprite.groundY);
                            if(sprite.posX < player.posX)
                            {
                                sprite.velX = 8;
                                sprite.setDirection(2);
                                // steps is the horizontal ticks minus the vertical ticks plus
                                // 2. For example, a gap of 80 by 20 gives 80/8 - 20/4 + 2 = 7. It
                                // can come out zero or negative.
                                sprite.steps = distX / sprite.velX;
                            } else
                            {
                                sprite.velX = -8;
                                sprite.steps = distX / Math.abs(sprite.velX);
                                sprite.setDirection(1);
                            }
                            if(sprite.groundY < player.groundY)
                            {
                                sprite.velY = 4;
                                sprite.setDirection(sprite.getDirection() | 8);
                                sprite.steps -= distY / sprite.velY;
                            } else
                            {
                                sprite.velY = -4;
                                sprite.steps -= distY / Math.abs(sprite.velY);
                                sprite.setDirection(sprite.getDirection() | 4);
                            }
                            sprite.targetX = player.posX;
                            sprite.targetY = player.groundY;
                            sprite.steps += 2;
                            // Even while chasing, an enemy already within 10 across and 30
                            // vertically backs off instead.
                            if(Math.abs(sprite.posX - player.posX) < 10 && Math.abs(sprite.groundY - player.groundY) < 30)
                            {
                                updateState(sprite, null, (short)1);
                                sprite.velX = -sprite.velX;
                                sprite.velY = 2;
                                if(randomRange(0, 0, 9) < 5)
                                    sprite.velY = -sprite.velY;
                                System.out.println("3");
                            } else
                            if(sprite.state == 0)
                                updateState(sprite, null, (short)531);
                        } else
                        {
                            sprite.steps = randomRange(0, 2, 15);
                            sprite.setDirection(directionTo(sprite, player.posX, player.groundY));
                            if(sprite.steps < 3)
                            {
                                sprite.setDirection(directionTo(sprite, player.posX, player.groundY));
                                updateState(sprite, null, (short)1);
                                sprite.velX = -sprite.velX;
                                // After reversing, the retreat runs at half speed.
                                sprite.velX >>= 1;
                                if(randomRange(0, 0, 9) < 3)
                                    sprite.velY = 0;
                            } else
                            if(sprite.steps < 8)
                            {
                                sprite.setDirection(directionTo(sprite, player.posX, player.groundY));
                                updateState(sprite, null, (short)1);
                            } else
                            {
                                sprite.setDirection(directionTo(sprite, player.posX, player.groundY));
                                updateState(sprite, null, (short)1);
                                sprite.velY = 0;
                            }
                            System.out.println("4");
                        }
                    } else
                    if(sprite.inRange(player, 120, tileHeight * 3))
                    {
                        sprite.steps = randomRange(0, 4, 10);
                        sprite.setDirection(directionTo(sprite, player.posX, player.groundY));
                        updateState(sprite, null, (short)2);
                    } else
                    {
                        updateState(sprite, null, (short)6);
                    }
                }
                break;

            case 1:
            case 2:
                // true when the sprite faces one way but moves the other
                boolean backingAway = ((sprite.getDirection() & 1) != 0) && sprite.velX > 0;
                backingAway  = backingAway ||((sprite.getDirection() & 2) != 0) && sprite.velX < 0;
                // A sprite backing away while facing the player is not stopped by coming into
                // range. Only the steps countdown ends its retreat.
                if(sprite.inRange(player, 30, 4) && !backingAway)
                {
                    sprite.steps = 0;
                    updateState(sprite, null, (short)0);
                } else
                if(sprite.steps-- <= 0)
                {
                    sprite.steps = 0;
                    updateState(sprite, null, (short)0);
                }
                break;

            // Steers toward the player until back within the 60 by 20 range, then returns to state
            // 0 to decide again.
            case 6:
                if(sprite.inRange(player, 60, 20))
                    updateState(sprite, null, (short)0);
                else
                    sprite.setDirection(steerToward(sprite, player));
                break;
            }
        }
        stepState(sprite);
    }
    private int mode;
    private int step = 2;
    private int layer;
    private int absX;
    private int absY;
    public String title;
    private int walkAnim;
    private Sprite focusSprite;
    private int hitPause;
    private int hitIndex;
    private int shakePhase;
    public int status;
    private ObjectList objectList;

    // Runs one tick of a sprite's state machine; the high byte of the state selects its group.
    private void stepState(Sprite unit) {
        // The group is state >> 8, so 0x215 falls in group 2, 0x700 in group 7 and 0xF00 in group
        // 15.
        int group = unit.state >> 8;
        switch (group) {
            case 0:
                // Group 0 units are pinned to groundY every tick before any state is handled.
                unit.posY = unit.groundY;
                switch (unit.state) {
                    case 0:
                        return;
                    case 0x01:
                    case 0x02:
                    case 0x03:
                    case 0x04:
                    case 0x05:
                    case 0x06:
                        if (unit.state == 0x04 | unit.state == 0x05) {
                            final int[] here = toTileCoords(unit.posX, unit.groundY);
                            final int[] dest = toTileCoords(unit.targetX, unit.targetY);
                            // Arrival is judged by tile, not pixel, and uses groundY, the height
                            // the unit settles to, rather than its current posY.
                            final boolean sameX = here[0] == dest[0];
                            final boolean sameY = here[1] == dest[1];
                            // Each axis stops on its own once its tile matches, so the unit then
                            // moves along the other axis only.
                            if (sameX) unit.velX = 0;
                            if (sameY) unit.velY = 0;
                            // Arrived in both tile coordinates: scripts are reset, the state
                            // returns to 0, and this tick skips both the turn choice and the
                            // motion step.
                            if (sameX & sameY) {
                                releaseScriptWaits();
                                updateState(unit, null, (short) 0);
                                break;
                            }
                            if (unit.state == 0x04 || unit.state == 0x05) {
                                // States 4 and 5 move straight on without picking a turn.
                                stepMotion(unit);
                                break;
                            } else {
                                pushByFacing(player, unit);
                                break;
                            }
                        }
                        // findBlocking packs a direction code in the high 16 bits and a node index
                        // in the low 16. A negative code means no turn this tick, but the motion
                        // step below still runs.
                        final int move = findBlocking(unit);
                        final int dir = move >> 16;
                        // The short cast keeps the low half signed, so 0xFFFF reads as -1, meaning
                        // no node. Each go* value then falls back to the unit's current position
                        // instead of the -16 the division would give.
                        final int gNode = (short) move;
                        if (dir >= 0) {
                            // This turns the node index into a pixel corner, 16 pixels per cell.
                            // With 20 columns, node 45 is column 5, row 2, so nx is 80, ny is 32
                            // and goLeft is 78.
                            final int nx = (gNode % mapData[0].length) << 4;
                            final int ny = (gNode / mapData[0].length) << 4;
                            final int goRight = gNode == -1 ? unit.posX : nx + mapTileWidth + 1;
                            final int goLeft = gNode == -1 ? unit.posX : nx - 2;
                            final int goDown = gNode == -1 ? unit.posY : ny + mapTileHeight + 1;
                            final int goUp = gNode == -1 ? unit.posY : ny - 2;
                            // This is the rightmost x the unit may take. With 20 columns,
                            // mapTileWidth of 16 and width 12, it is 320 - 2 - 6 = 312.
                            final int maxX = mapData[0].length * mapTileWidth - 2 - (unit.width >> 1);
                            // Codes combine as bits: 0x10 moves right, 0x20 left, 0x40 down and
                            // 0x80 up, so 0x50 is right plus down. A low 0x01 or 0x02 instead puts
                            // the unit at the left edge (half its width) or at the right edge.
                            switch (dir) {
                                case 0x41:
                                    unit.posX = unit.width >> 1;
                                    unit.velX = 0;
                                    unit.velY = 0;
                                    break;
                                case 0x42:
                                    unit.velX = 0;
                                    unit.velY = 0;
                                    unit.posX = maxX;
                                    break;
                                case 0x50:
                                    unit.velX = 0;
                                    unit.velY = 0;
                                    unit.posX = goRight;
                                    // With no node, x stays where it was and groundY keeps its old
                                    // value.
                                    if (gNode != -1) unit.groundY = goDown;
                                    break;
                                case 0x60:
                                    unit.velX = 0;
                                    unit.velY = 0;
                                    unit.posX = goLeft;
                                    if (gNode != -1) unit.groundY = goDown;
                                    break;
                                case 0x90:
                                    unit.velX = 0;
                                    unit.velY = 0;
                                    unit.posX = goRight;
                                    if (gNode != -1) unit.groundY = goUp;
                                    break;
                                case 0xA0:
                                    unit.velX = 0;
                                    unit.velY = 0;
                                    unit.posX = goLeft;
                                    if (gNode != -1) unit.groundY = goUp;
                                    break;
                                case 0x10:
                                    unit.velX = 0;
                                    unit.posX = goRight;
                                    break;
                                case 0x20:
                                    unit.velX = 0;
                                    unit.posX = goLeft;
                                    break;
                                case 0x40:
                                    unit.velY = 0;
                                    if (gNode != -1) unit.groundY = goDown;
                                    break;
                                case 0x80:
                                    unit.velY = 0;
                                    if (gNode != -1) unit.groundY = goUp;
                                    break;
                                case 0x81:
                                    unit.posX = unit.width >> 1;
                                    unit.velX = 0;
                                    unit.velY = 0;
                                    break;
                                case 0x82:
                                    unit.velX = 0;
                                    unit.velY = 0;
                                    unit.posX = maxX;
                                    break;
                                case 0x01:
                                    unit.posX = unit.width >> 1;
                                    unit.velX = 0;
                                    break;
                                case 0x02:
                                    unit.velX = 0;
                                    unit.posX = maxX;
                                    break;
                            }
                        }
                        stepMotion(unit);
                        break;
                    // State 0x10 waits for its trigger. It then restarts itself while
                    // player.animState[1] is 31 or 32, and otherwise goes to 0x303 in group 3.
                    case 0x10:
                        if (unit.animDone) {
                            if (player.animState[1] == 31 || player.animState[1] == 32) {
                                updateState(unit, null, (short) 0x10);
                            } else {
                                updateState(unit, null, (short) 0x303);
                            }
                        }
                        break;
                }
                break;
            case 2:
                final int[] here;
                final int[] dest;
                final boolean sameX;
                final boolean sameY;
                switch (unit.state) {
                    case 0x215:
                        interact(unit, player);
                        here = toTileCoords(unit.posX, unit.groundY);
                        dest = toTileCoords(unit.targetX, unit.targetY);
                        sameX = here[0] == dest[0];
                        sameY = here[1] == dest[1];
                        if (sameX) unit.velX = 0;
                        if (sameY) unit.velY = 0;
                        if (sameX & sameY) {
                            updateState(unit, null, (short) 0);
                            // Stops are cleared after updateState, so they end at zero whatever it
                            // set.
                            unit.velY = 0;
                            unit.velX = 0;
                        }
                        stepMotion(unit);
                        break;
                    case 0x213:
                        here = toTileCoords(unit.posX, unit.groundY);
                        dest = toTileCoords(unit.targetX, unit.targetY);
                        sameX = here[0] == dest[0];
                        sameY = here[1] == dest[1];
                        if (sameX) unit.velX = 0;
                        if (sameY) unit.velY = 0;
                        // & binds tighter than ||, so steps is decremented only on ticks where
                        // the unit has not arrived. It gives up once steps was already 0: a
                        // start of 3 allows three missed ticks and ends on the fourth.
                        if (sameX & sameY || unit.steps-- == 0) {
                            updateState(unit, null, (short) 0);
                            unit.velY = 0;
                            unit.velX = 0;
                        }
                        // Even after the reset above, this tick still interacts, picks a turn and
                        // moves.
                        interact(unit, player);
                        final int move = findBlocking(unit);
                        final int dir = move >> 16;
                        final int gNode = (short) move;
                        if (dir >= 0) {
                            final int nx = (gNode % mapData[0].length) << 4;
                            final int ny = (gNode / mapData[0].length) << 4;
                            final int goRight = gNode == -1 ? unit.posX : nx + mapTileWidth + 1;
                            final int goLeft = gNode == -1 ? unit.posX : nx - 2;
                            final int goDown = gNode == -1 ? unit.posY : ny + mapTileHeight + 1;
                            final int goUp = gNode == -1 ? unit.posY : ny - 2;
                            // Only the eight move codes are handled here, so edge codes have no
                            // effect. With no node, goDown and goUp equal unit.posY.
                            switch (dir) {
                                case 0x50:
                                    unit.velX = 0;
                                    unit.velY = 0;
                                    unit.posX = goRight;
                                    unit.groundY = goDown;
                                    break;
                                case 0x60:
                                    unit.velX = 0;
                                    unit.velY = 0;
                                    unit.posX = goLeft;
                                    unit.groundY = goDown;
                                    break;
                                case 0x90:
                                    unit.velX = 0;
                                    unit.velY = 0;
                                    unit.posX = goRight;
                                    unit.groundY = goUp;
                                    break;
                                case 0xA0:
                                    unit.velX = 0;
                                    unit.velY = 0;
                                    unit.posX = goLeft;
                                    unit.groundY = goUp;
                                    break;
                                case 0x10:
                                    unit.velX = 0;
                                    unit.posX = goRight;
                                    break;
                                case 0x20:
                                    unit.velX = 0;
                                    unit.posX = goLeft;
                                    break;
                                case 0x40:
                                    unit.velY = 0;
                                    unit.groundY = goDown;
                                    break;
                                case 0x80:
                                    unit.velY = 0;
                                    unit.groundY = goUp;
                                    break;
                            }
                        }
                        stepMotion(unit);
                        if (unit.animDone) {
                            updateState(unit, null, (short) 0);
                        }
                        break;
                    case 0x216:
                        if (unit.jumpSpeed > 0 && unit.posY >= unit.groundY) {
                            if (unit.animState[1] == 1) {
                                setAnimation(unit, 14, unit.getDirection(), true);
                                player.setLayer(1);
                                updateState(player, null, (short) 0x07);
                                // Clearing jumpSpeed makes this branch fire once. The unit halts
                                // and hands the player state 0x07 on layer 1.
                                unit.velX = 0;
                                unit.velY = 0;
                                unit.jumpSpeed = 0;
                            } else if (unit.animDone) {
                                updateState(unit, null, (short) 0);
                            }
                        }
                        stepMotion(unit);
                        break;
                    default:
                        interact(unit, player);
                        if (unit.animDone) {
                            updateState(unit, null, (short) 0);
                        }
                }
                break;
            case 3:
                switch (unit.state) {
                    case 0x300:
                    case 0x301:
                        if (unit.animDone) {
                            updateState(unit, null, (short) 0);
                        }
                        break;
                    case 0x302:
                    case 0x303:
                    case 0x304:
                        clampToBounds(unit);
                        if (unit.jumpSpeed > 0 && unit.posY >= unit.groundY) {
                            // 0x302 and 0x303 both lead to 0x304 on landing, and 0x304 leads to
                            // 0x700, so the chain ends in group 7.
                            if (unit.state == 0x302 || unit.state == 0x303) {
                                updateState(unit, null, (short) 0x304);
                            } else {
                                updateState(unit, null, (short) 0x700);
                            }
                        }
                        stepMotion(unit);
                        break;
                }
                break;
            case 6:
                switch (unit.state) {
                    case 0x600:
                        if (unit.animDone) {
                            // Both sides of the pair are released together. If the tile at the
                            // unit's landing spot reads as one, the unit takes the player's x.
                            updateState(player, null, (short) 0);
                            updateState(unit, null, (short) 0);
                            unit.posY = unit.groundY;
                            final int tileValue = tileValueAt(unit.posX, unit.groundY);
                            if (isSolidTile(tileValue)) unit.posX = player.posX;
                        } else if (player.state == 0x213) {
                            updateState(unit, player, (short) 0x601);
                        } else if (player.state == 0x214) {
                            updateState(unit, player, (short) 0x606);
                        } else if (player.state != 0x500) {
                            updateState(unit, null, (short) 0);
                            unit.posY = unit.groundY;
                            final int tileValue = tileValueAt(unit.posX, unit.groundY);
                            if (isSolidTile(tileValue)) unit.posX = player.posX;
                        }
                        break;
                    case 0x601:
                        if (player.animState[3] > 0) {
                            // Lifting 3 pixels puts a unit that starts level above groundY, so the
                            // landing test in 0x602 is not met on its first tick.
                            unit.posY -= 3;
                            updateState(unit, player, (short) 0x602);
                        }
                        break;
                    case 0x602:
                    case 0x603:
                        clampToBounds(unit);
                        if (unit.jumpSpeed > 0 && unit.posY >= unit.groundY) {
                            if (unit.state == 0x602) {
                                updateState(unit, player, (short) 0x603);
                            } else {
                                updateState(unit, player, (short) 0x700);
                            }
                        }
                        stepMotion(unit);
                        break;
                    case 0x606:
                        if (unit.animDone) {
                            // From phase 3 on, the unit breaks off to 0x302. Earlier, it returns
                            // to 0x600 and the player to 0x500, so the hold starts again.
                            if (phase >= 3) {
                                updateState(unit, player, (short) 0x302);
                            } else {
                                updateState(unit, player, (short) 0x600);
                                updateState(player, unit, (short) 0x500);
                            }
                        }
                        break;
                    case 0x605:
                        if (unit.posY >= unit.groundY) {
                            updateState(unit, player, (short) 0);
                        }
                        stepMotion(unit);
                        break;
                }
                break;
            case 7:
                // Zero or negative hp overrides every group 7 state and sends the unit to
                // 0xF00.
                if (unit.hp <= 0) {
                    updateState(unit, null, (short) 0xF00);
                } else {
                    switch (unit.state) {
                        case 0x700:
                            if (unit.animDone) {
                                updateState(unit, null, (short) 0x800);
                            }
                            break;
                        case 0x701:
                            if (unit.animDone) {
                                updateState(unit, null, (short) 0x801);
                            }
                            break;
                    }
                }
                break;
            case 8:
                if (unit.animDone) {
                    updateState(unit, null, (short) 0);
                }
                break;
            case 10:
                if (unit.animDone) {
                    updateState(unit, null, (short) 0);
                }
                // Group 10 still moves on the tick its trigger resets it.
                stepMotion(unit);
                break;
            case 15:
                if (unit.animDone) {
                    // Kinds 0x0B and 0x0D to 0x10 survive and go to state 0x09, which matches no
                    // case in group 0, so from then on only posY is pinned to groundY. All other
                    // kinds are removed, found by their id value.
                    if (unit.kind != 0x0B && unit.kind != 0x0D && unit.kind != 0x0E && unit.kind != 0x0F && unit.kind != 0x10) {
                        removeScenePerson(indexOfUnitId(unit.id));
                    } else {
                        updateState(unit, null, (short) 0x09);
                    }
                }
                break;
            case 127:
                // Any group 127 state forces a full stop: timers and stops are cleared, posY is
                // pinned and the state goes back to 0.
                if (unit.state != 0) {
                    unit.gravity = 0;
                    unit.jumpSpeed = 0;
                    unit.velY = 0;
                    unit.velX = 0;
                    unit.posY = unit.groundY;
                    updateState(unit, null, (short) 0);
                }
                break;
        }
    }

    // Creates a unit from the template at the source's position and keeps it inside the 240-pixel view.
    private void spawnEntity(Sprite source, int templateId) {
        createUnit(templateId, 0, 0, 2, null);
        // Relies on createUnit appending the new unit as the last entry of spriteList.
        final Sprite unit = getUnit(spriteList.size() - 1);
        unit.posX = source.posX;
        unit.posY = source.posY;
        unit.groundY = source.groundY;
        // cameraX is the view's left edge. With cameraX 100, width 16 and x 105, the unit is 5
        // pixels in and gets setScreenX(16).
        if (unit.posX - cameraX <= unit.width) unit.setScreenX(unit.width);
        else if (unit.posX - cameraX >= 240) unit.setScreenX(240 - unit.width);
        // State 0x101 is in group 1, which stepState has no case for, so it leaves the new unit
        // alone.
        updateState(unit, null, (short) 0x101);
    }

    /**
     * Sets velocity, facing and animation frame for a sprite entering newState. Several states
     * return early when handleCollision reports true, which skips the frame and HP bar updates
     * after it.
     */
    private void applyStateChange(Sprite sprite, Sprite target, int newState) {
        switch (newState) {
            case 0:
                sprite.velX = 0;
                sprite.gravity = 0;
                sprite.jumpSpeed = 0;
                sprite.velY = 0;
                // Idle keeps only the horizontal facing, so any up or down bits are dropped here.
                if ((sprite.getDirection() & 2) != 0x0) {
                    sprite.setDirection(2);
                } else {
                    sprite.setDirection(1);
                }
                setAnimation(sprite, 0, sprite.getDirection(), true);
                return;
            case 1:
                switch (sprite.getDirection()) {
                    case 1:
                        setMotion(sprite, -4, 0, 0, 0);
                        break;
                    case 2:
                        setMotion(sprite, 4, 0, 0, 0);
                        break;
                    case 4:
                        setMotion(sprite, 0, 2, 0, 0);
                        break;
                    case 5:
                        setMotion(sprite, -4, -2, 0, 0);
                        break;
                    case 6:
                        setMotion(sprite, 4, -2, 0, 0);
                        break;
                    case 8:
                        setMotion(sprite, 0, 2, 0, 0);
                        break;
                    case 9:
                        setMotion(sprite, -4, 2, 0, 0);
                        break;
                    case 10:
                        setMotion(sprite, 4, 2, 0, 0);
                        break;
                }
                setAnimation(sprite, 1, sprite.getDirection(), false);
                return;
            case 2:
                // Dash speeds come from the facing bits: velX is 6 to the right and -6 to the left,
                // velY is -3 up and 3 down. An axis with no bit set keeps its previous speed.
                if ((sprite.getDirection() & 2) != 0x0) {
                    sprite.velX = 6;
                } else if ((sprite.getDirection() & 1) != 0x0)
                    sprite.velX = -6;
                if ((sprite.getDirection() & 4) != 0x0) {
                    sprite.velY = -3;
                } else if ((sprite.getDirection() & 8) != 0x0) {
                    sprite.velY = 3;
                }
                setAnimation(sprite, 1, sprite.getDirection(), false);
                return;
            case 6:
                setAnimation(sprite, 1, sprite.getDirection(), true);
                return;
            case 4:
            case 5:
                if (sprite.targetX > sprite.posX) {
                    sprite.setDirection(2);
                    sprite.velX = 4;
                } else {
                    sprite.setDirection(1);
                    sprite.velX = -4;
                }
                if (sprite.targetY > sprite.groundY) {
                    sprite.setDirection(sprite.getDirection() | 8);
                    sprite.velY = 2;
                } else {
                    sprite.setDirection(sprite.getDirection() | 4);
                    sprite.velY = -2;
                }
                // Doubling checks state, not newState, so state 5 runs at velX of 8 or -8 only
                // when state is also 5.
                if (sprite.state == 5) {
                    sprite.velX <<= 1;
                    setAnimation(sprite, 1, sprite.getDirection(), true);
                    return;
                }
                setAnimation(sprite, 1, sprite.getDirection(), true);
                return;
            case 16:
                if (!handleCollision(sprite, target)) {
                    setAnimation(sprite, 14, sprite.getDirection(), true);
                    showHitSpark(sprite, true, 1);
                    return;
                }
                return;
            case 768:
                if (target != null) {
                    // A target facing right of kind 0 makes this sprite face left, towards it.
                    // Facing is set before handleCollision, so it holds even when that call
                    // returns early.
                    if (target.kind == 0 && (target.getDirection() & 0x2) != 0x0) {
                        sprite.setDirection(1);
                    } else {
                        sprite.setDirection(2);
                    }
                    if (handleCollision(sprite, target)) {
                        return;
                    }
                    pushByFacing(target, sprite);
                }
                setAnimation(sprite, 4, sprite.getDirection(), true);
                showHitSpark(sprite, false, 1);
                return;
            case 769:
                if (target != null) {
                    if (target.kind == 0 && (target.getDirection() & 0x2) != 0x0) {
                        sprite.setDirection(1);
                    } else {
                        sprite.setDirection(2);
                    }
                    if (handleCollision(sprite, target)) {
                        return;
                    }
                    pushByFacing(target, sprite);
                }
                stepMotion(sprite);
                setAnimation(sprite, 3, sprite.getDirection(), true);
                showHitSpark(sprite, true, 1);
                return;
            case 770:
            case 771:
                if (target != null) {
                    sprite.setDirection(target.getDirection());
                    if (handleCollision(sprite, target)) {
                        return;
                    }
                } else {
                    // Without a target, ~ flips bits 1 and 2, so the branch below acts on the
                    // opposite side.
                    sprite.setDirection(~sprite.getDirection());
                }
                sprite.velY = 0;
                sprite.gravity = 3;
                sprite.jumpSpeed = -13;
                // Facing is swapped and velX points the other way, so the sprite is pushed 8 per
                // step away from the side it ends up facing. For example, with a target facing
                // right, this sprite faces left and velX is +8.
                if ((sprite.getDirection() & 2) != 0x0) {
                    sprite.setDirection(1);
                    sprite.velX = 8;
                } else if ((sprite.getDirection() & 1) != 0x0) {
                    sprite.setDirection(2);
                    sprite.velX = -8;
                }
                // Horizontal motion is cancelled if isSolidTile holds for the tile scan along the step
                // or for the tile under the sprite.
                int next = scanTiles(sprite.posX, sprite.posX + sprite.velX, sprite.groundY, sprite.groundY + sprite.velY);
                if (isSolidTile(next)) {
                    sprite.velX = 0;
                } else {
                    next = tileValueAt(sprite.posX, sprite.groundY);
                    if (isSolidTile(next)) {
                        sprite.velX = 0;
                    }
                }
                if (newState == 771) {
                    setAnimation(sprite, 6, sprite.getDirection(), true);
                } else {
                    setAnimation(sprite, 5, sprite.getDirection(), true);
                }
                showHitSpark(sprite, false, 1);
                return;
            case 772:
                sprite.gravity = 3;
                sprite.jumpSpeed = -6;
                // Keeps the sign of the current velX at a magnitude of 4; a velX of 0 counts as
                // leftward.
                if (sprite.velX > 0) {
                    sprite.velX = 4;
                } else {
                    sprite.velX = -4;
                }
                next = scanTiles(sprite.posX, sprite.posX + sprite.velX, sprite.groundY, sprite.groundY + sprite.velY);
                if (isSolidTile(next)) {
                    sprite.velX = 0;
                }
                setAnimation(sprite, 11, sprite.getDirection(), true);
                return;
            case 1536:
                sprite.velX = 0;
                sprite.velY = 0;
                // Pins the sprite to the player. For example, with width 20 and the player facing
                // right, posX is player.posX + 10, the sprite faces left, and posY is 6 above the
                // player's posY.
                sprite.posY = player.posY - 6;
                sprite.groundY = player.groundY;
                if ((player.getDirection() & 0x2) != 0x0) {
                    sprite.setDirection(1);
                    sprite.posX = player.posX + (sprite.width >> 1);
                } else {
                    sprite.setDirection(2);
                    sprite.posX = player.posX - (sprite.width >> 1);
                }
                setAnimation(sprite, 7, sprite.getDirection(), true);
                return;
            case 1537:
                if ((player.getDirection() & 2) != 0x0) {
                    sprite.setDirection(2);
                    sprite.velX = 4;
                } else {
                    sprite.setDirection(1);
                    sprite.velX = -4;
                }
                sprite.posX = player.posX;
                // posY rises by 12 each time this state is entered.
                sprite.posY -= 12;
                next = scanTiles(sprite.posX, sprite.posX + sprite.velX, sprite.groundY, sprite.groundY + sprite.velY);
                if (isSolidTile(next)) {
                    sprite.velX = 0;
                }
                setAnimation(sprite, 9, sprite.getDirection(), true);
                return;
            case 1538:
                sprite.gravity = 6;
                sprite.jumpSpeed = -10;
                if ((player.getDirection() & 0x2) != 0x0) {
                    sprite.velX = 14;
                } else {
                    sprite.velX = -14;
                }
                if (handleCollision(sprite, target)) {
                    return;
                }
                setAnimation(sprite, 10, sprite.getDirection(), true);
                return;
            case 1792:
                setAnimation(sprite, 11, sprite.getDirection(), true);
                return;
            case 2048:
                setAnimation(sprite, 12, sprite.getDirection(), true);
                return;
            case 512:
                return;
            case 1539:
                startShake(5, 1, true);
                sprite.gravity = 3;
                sprite.jumpSpeed = -6;
                if ((sprite.getDirection() & 2) != 0x0) {
                    sprite.velX = 4;
                } else {
                    sprite.velX = -4;
                }
                next = scanTiles(sprite.posX, sprite.posX + sprite.velX, sprite.groundY, sprite.groundY + sprite.velY);
                if (isSolidTile(next)) {
                    sprite.velX = 0;
                }
                setAnimation(sprite, 11, sprite.getDirection(), true);
                return;
            case 533:
                int[] pos = toPixels(38, 8);
                sprite.targetX = pos[0];
                sprite.targetY = pos[1];
                sprite.velX = -8;
                sprite.setDirection(1);
                setAnimation(sprite, 2, sprite.getDirection(), true);
                return;
            case 1542:
                setAnimation(sprite, 8, sprite.getDirection(), true);
                showHitSpark(sprite, false, 1);
                // Collision is checked only while phase is below 3.
                if (phase < 3) {
                    handleCollision(sprite, target);
                }
                return;
            case 3840:
                // Spawns one entity per listed kind; a null list spawns nothing.
                if (sprite.spawnKinds != null) {
                    for (int index = 0; index < sprite.spawnKinds.length; index++) {
                        spawnEntity(sprite, sprite.spawnKinds[index]);
                    }
                }
                setAnimation(sprite, 13, sprite.getDirection(), true);
                return;
            default:
                setAnimation(sprite, 0, sprite.getDirection(), true);
                return;
        }
    }

    /**
     * Per-tick AI for one sprite. stepState runs on every path.
     */
    private void updateAi(Sprite sprite) {
        sprite.ticks++;
        // checkInteraction is called before frozen is tested, so it runs even for frozen sprites;
        // either condition skips the AI switch.
        if (checkInteraction(sprite) || sprite.frozen) {
            stepState(sprite);
            return;
        }
        switch (sprite.state) {
            case 0:
                if (sprite.ticks > randomRange(0, 2, 8)) {
                    if (sprite.inRange(player, 80, 20)) {
                        if (sprite.inRange(player, 40, 6)) {
                            sprite.steps = randomRange(0, 4, 16 + Math.abs(sprite.aggression));
                            sprite.setDirection(directionTo(sprite, player.posX, player.groundY));
                            if (sprite.steps < 8 + Math.abs(sprite.aggression)) {
                                // skillIds must hold at least one entry for this pick.
                                sprite.attackIndex = randomRange(0, 0, sprite.skillIds.length - 1);
                                setAnimation(sprite, sprite.skillIds[sprite.attackIndex], sprite.getDirection(), true);
                                updateState(sprite, null, (short) 512);
                            } else {
                                updateState(sprite, null, (short) 1);
                                // Negated after updateState, so this reverses whatever velX state 1
                                // left.
                                sprite.velX = -sprite.velX;
                                sprite.velY = 2;
                                if (randomRange(0, 0, 9) < 5) {
                                    sprite.velY = -sprite.velY;
                                }
                            }
                        } else if (sprite.inRange(player, 120, tileHeight * 3)
                                && randomRange(0, 4, 16) < 8 + Math.abs(sprite.aggression)) {
                            // steps is horizontal steps minus vertical steps plus 2, using
                            // truncating division. For example, distX 60 and distY 15 give 60/6 -
                            // 15/3 + 2 = 7.
                            int distX = Math.abs(player.posX - sprite.posX);
                            int distY = Math.abs(player.groundY - sprite.groundY);
                            if (sprite.posX < player.posX) {
                                sprite.velX = 6;
                                sprite.setDirection(2);
                                sprite.steps = distX / sprite.velX;
                            } else {
                                sprite.velX = -6;
                                sprite.steps = distX / Math.abs(sprite.velX);
                                sprite.setDirection(1);
                            }
                            if (sprite.groundY < player.groundY) {
                                sprite.velY = 3;
                                sprite.setDirection(sprite.getDirection() | 8);
                                sprite.steps -= distY / sprite.velY;
                            } else {
                                sprite.velY = -3;
                                sprite.steps -= distY / Math.abs(sprite.velY);
                                sprite.setDirection(sprite.getDirection() | 4);
                            }
                            sprite.targetX = player.posX;
                            sprite.targetY = player.groundY;
                            sprite.steps += 2;
                            if ((sprite.kind == 1) || (sprite.kind == 8)) {
                                updateState(sprite, null, (short) 531);
                            } else {
                                updateState(sprite, null, (short) 1);
                            }
                        } else {
                            sprite.steps = randomRange(0, 2, 15);
                            sprite.setDirection(directionTo(sprite, player.posX, player.groundY));
                            if (sprite.steps < 3) {
                                sprite.setDirection(directionTo(sprite, player.posX, player.groundY));
                                sprite.velX = -sprite.velX;
                                sprite.velX >>= 1;
                                if (randomRange(0, 0, 9) < 3) {
                                    sprite.velY = 0;
                                }
                                updateState(sprite, null, (short) 1);
                            } else if (sprite.steps < 8) {
                                sprite.setDirection(directionTo(sprite, player.posX, player.groundY));
                                updateState(sprite, null, (short) 1);
                            } else {
                                sprite.setDirection(directionTo(sprite, player.posX, player.groundY));
                                updateState(sprite, null, (short) 1);
                                sprite.velY = 0;
                            }
                        }
                    } else if (sprite.inRange(player, 120, tileHeight * 3)) {
                        sprite.steps = randomRange(0, 4, 10);
                        sprite.setDirection(directionTo(sprite, player.posX, player.groundY));
                        updateState(sprite, null, (short) 2);
                    } else {
                        updateState(sprite, null, (short) 6);
                    }
                }
                break;
            case 1:
            case 2:
                // True when velocity opposes facing, for example facing left with velX > 0. Only
                // then is the early stop near the player skipped.
                boolean backingAway = ((sprite.getDirection() & 1) != 0x0 && sprite.velX > 0) || ((sprite.getDirection() & 2) != 0x0 && sprite.velX < 0);
                if (sprite.inRange(player, 30, 4) && !backingAway) {
                    sprite.steps = 0;
                    updateState(sprite, null, (short) 0);
                } else {
                    // The old steps value is compared before the decrement: a steps of 3 moves for
                    // 3 more ticks and returns to state 0 on the 4th. A negative steps stops at
                    // once.
                    if ((sprite.steps--) <= 0) {
                        sprite.steps = 0;
                        updateState(sprite, null, (short) 0);
                    }
                }
                break;
            case 6:
                if (sprite.inRange(player, 60, 20)) {
                    updateState(sprite, null, (short) 0);
                } else {
                    sprite.setDirection(steerToward(sprite, player));
                }
        }
        stepState(sprite);
    }

    /**
     * Heading toward (tx, ty) as facing flags. For example, a sprite at (10,10) and a target at
     * (20,30) give 10. Pure vertical offsets never give 4 or 8; they keep the current flags. No
     * offset at all gives 1.
     */
    private static int directionTo(Sprite sprite, int tx, int ty) {
        int ddx = tx - sprite.posX;
        int ddy = ty - sprite.groundY;
        int heading = sprite.getDirection();
        if (ddy > 0) {
            if (ddx > 0) {
                heading = 10;
            } else if (ddx < 0) {
                heading = 9;
            }
        } else if (ddy < 0) {
            if (ddx > 0) {
                heading = 6;
            } else if (ddx < 0) {
                heading = 5;
            }
        } else if (ddx > 0) {
            heading = 2;
        } else {
            heading = 1;
        }
        return heading;
    }

    /**
     * Sets velX/velY to 2 per axis toward other and returns the heading. A sprite steering to itself
     * keeps its flags and speeds. Headings 1 and 2 leave velY as it was.
     */
    private int steerToward(Sprite sprite, Sprite other) {
        if (sprite == other) {
            return sprite.getDirection();
        }
        int gx = other.posX;
        int gy = other.groundY;
        int tolX = other.width;
        int tolY = other.height;
        int ddx = gx - sprite.posX;
        int ddy = gy - sprite.groundY;
        int heading = directionTo(sprite, gx, gy);
        switch (heading) {
            case 1:
                sprite.velX = -2;
                break;
            case 2:
                sprite.velX = 2;
                break;
            case 4:
                sprite.velY = -2;
                break;
            case 5:
                sprite.velX = -2;
                sprite.velY = -2;
                break;
            case 6:
                sprite.velX = 2;
                sprite.velY = -2;
                break;
            case 8:
                sprite.velY = 2;
                break;
            case 9:
                sprite.velX = -2;
                sprite.velY = 2;
                break;
            case 10:
                sprite.velX = 2;
                sprite.velY = 2;
                break;
        }
        // stop on an axis once within the other sprite's extent
        if (Math.abs(ddx) <= tolX) {
            sprite.velX = 0;
        }
        if (Math.abs(ddy) <= tolY) {
            sprite.velY = 0;
        }
        return heading;
    }

    // reads a resource as 16-bit chars after its first two bytes, one entry per line
    private static String[] readLines(String name, int skipBytes) {
        StringBuffer textBuffer = new StringBuffer();
        ObjectList lines = new ObjectList();
        DataInputStream inputStream = openResourceStream(name);
        try {
            // Each readChar takes two bytes, big-endian.
            inputStream.skip(2L);
            char character;
            // A char is never -1, so the loop ends only when readChar throws at end of stream; the
            // empty catch turns that into normal completion.
            while ((character = inputStream.readChar()) != -1) {
                if (character == '\n') {
                    // Drops the character just before '\n', such as the '\r' of a CRLF line end. A
                    // '\n' with nothing buffered throws here and ends reading at that point.
                    textBuffer.deleteCharAt(textBuffer.length() - 1);
                    lines.add(textBuffer.toString());
                    textBuffer.delete(0, textBuffer.length());
                    continue;
                }
                textBuffer.append(character);
            }
        } catch (Exception ioError) {
        } finally {
            closeStream(inputStream);
        }
        // Text after the last newline is kept as a final line.
        if (textBuffer.length() > 0) {
            lines.add(textBuffer.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Returns a weight value, not an index, so callers need distinct weights to tell outcomes
     * apart. weights is sorted ascending in place, changing the caller's array. An empty array
     * throws on weights[0]; a single weight is returned as is.
     */
    private int pickWeighted(int[] weights) {
        for (int i = 0; i < weights.length - 1; i++) {
            int min = weights[i];
            int mi = i;
            for (int j = i + 1; j < weights.length; j++) {
                if (weights[j] < min) {
                    min = weights[j];
                    mi = j;
                }
            }
            weights[mi] = weights[i];
            weights[i] = min;
        }
        int totalWeight = 0;
        for (int i = 0; i < weights.length; i++) {
            totalWeight += weights[i];
        }
        // For example, {5,1,3} sorts to {1,3,5} with total 9. A pick of 0 gives 1, a pick of 2
        // gives 3, and a pick of 6 gives 5. A pick at or past the total matches no branch and
        // keeps weights[0].
        int pick = randomRange(0, 0, totalWeight);
        int acc = 0;
        int selected = weights[0];
        for (int i = 0; i < weights.length - 1; i++) {
            acc += weights[i];
            if (pick >= 0 && pick < weights[0]) {
                selected = acc;
                break;
            } else if (pick >= acc && pick < acc + weights[i + 1]) {
                selected = weights[i + 1];
                break;
            } else if (pick < acc + weights[i + 1]) {
                selected = weights[i + 1];
                break;
            }
        }
        return selected;
    }
}
