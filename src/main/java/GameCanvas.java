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
    private String accountName;
    private String channelName;
    private String footerText; //页脚文字
    private boolean trialMode;
    private boolean featureEnabled;
    private int frameCount;
    private int baseValue;
    private int cameraY2;
    private Image backBuffer;
    private Image background;
    private Image backImage;
    private int scrollX;
    private boolean skipChargePrompts;
    private boolean pauseEnabled;
    private int lives = 2;
    private Image background3;
    private int animFrame3;
    private byte frameDelay = (byte) 40;
    private int bufferCount;
    private String[] menuItems;
    private String[] bufferB;
    private static byte gameState;
    private static byte comboState;
    private static int[] colorTable = new int[]{1, 1, 2, 2, 3, 3, 4, 4, 57}; //秘籍按键序列
    /**
     * It is sized from colorTable so each recorded key lines up with the entry at the same
     * position.
     */
    private static int[] keyHistory = new int[colorTable.length]; //输入记录，匹配秘籍
    private int mode;
    /**
     * These are the MIDP constants for system face (0), plain style (0) and small size (8).
     */
    public static Font font = Font.getFont(0, 0, 8);
    private static int lineHeight;

    static {
        byte[] keyDigits = {50, 56, 52, 54, 53, 49, 51, 48};
        int[] colors = {4727329, 4004634, 0, 6499113};
        font.stringWidth("中");
        // This is measured once at class load from the shared font. Assigning a different font
        // later does not update lineHeight.
        lineHeight = font.getHeight();
    }

    private int currentFrame;
    private int cursorIndex;
    private int mapCount;
    private boolean paused;
    private boolean redrawNeeded;
    private int actionTimer;
    private int actionDuration;
    private int enemyTypeCount;
    private byte animTick;
    private int drawColumn;
    private int drawRow;
    private int lastKey;
    private String statusText;
    private static StringBuffer logBuffer = new StringBuffer();
    private byte animFrame2;
    public String message;
    private int messageIndex;
    private Sprite currentPage;
    private byte effectType;
    private boolean dying;
    private int scrollX2;
    private byte areaType;
    private Sprite targetActor;
    private int cursorX;
    private int cursorY;
    private int scrollOffset;
    private byte confirmState;
    public int dialogIndex;
    public boolean paused2;
    public boolean fading;
    public int score2;
    private AnimationLoader loader;
    public Image[] loadedImages;
    private int selectedIndex;
    private int mapWidth;
    private Sprite player; //主角对象
    private String emptyText;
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
    private static Graphics screenGraphics;
    /**
     * These are fixed at class load: 16 × 16 = 256 wide and 21 × 16 = 336 high. Changing tileWidth
     * or tileHeight later does not resize them.
     */
    private static int bufferWidth = 16 * tileWidth; //缓存宽高
    private static int bufferHeight = 21 * tileHeight;
    private ObjectList enemies;
    private byte[][] mapData;
    private Image[] tileImages;
    private int tileCountX;
    private int tileCountY;
    private static int animationTick = 120;
    private int cooldown2;
    private int animTick2;
    private int cameraTargetX;
    private Sprite cameraActor;
    private boolean autoScroll;
    /**
     * This is 320 - (16 << 1) = 288, also fixed at class load.
     */
    private static int cameraOffset = 320 - (tileHeight << 1);
    private byte overshootX;
    private byte overshootY;
    private boolean clampToMap;
    private int shakeAmount;
    private int lineGap;
    private String promptText;
    private ObjectList actionStack;
    private boolean blockedFlag;
    private int textColor;
    private int textWidth;
    private ObjectList activeMenu;
    private int offsetY;
    private boolean hasPrompt;
    private boolean firstTurn;
    private byte clearedMap;
    private byte viewLock;
    private byte pendingSaveSlot;
    private RecordStore recordStore;
    private int recordId;
    private boolean saveLoaded;
    private boolean exitPrompted;
    private short saveSlot;
    private byte storeState;
    private byte backdropFrame;
    private byte battleOffsetX;
    private byte battleOffsetY;
    private byte tileSize;
    private Image[] animFrames;
    private int fadeLevel;
    private int fadeTarget;
    private int fadeStep;
    private ObjectList spriteList;
    public static int gameState2;
    private static int globalTimer;
    private static ObjectList currentScript = new ObjectList();
    private static Hashtable cache = new Hashtable(); //文本脚本缓存
    private static ObjectList itemCollection = new ObjectList();
    private int waitCounter;
    private boolean isWaiting;
    private boolean fastForward;
    private ObjectList currentItem;
    private String lastScript;
    private int monsterWaitTime;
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
    private int[] levelThresholds; //最高5次游戏分数
    private String[] highScoreNames; //最高5次游戏提交的名字
    private char[] charBuffer;
    private int charIndex;
    private int progress;
    private boolean nameEntered;
    private int score;
    private String errorMessage;
    private int cooldown;
    private int endHoldFrames;
    private boolean creditsDone;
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
    private Sprite actorE;
    private Sprite actorF;
    private int cutsceneTarget;
    private int currentLevel;
    private int cutsceneX;
    private int cutsceneY;

    public GameCanvas() {
        String[] keyNames = {"\u4e0a", "\u4e0b", "\u5de6", "\u53f3", "\u653b\u51fb",
                "\u5de6\u8df3", "\u53f3\u8df3", "\u6280\u80fd", "\u9ed8\u8ba4"};
        // drawColumn is still 0 here, so drawRow starts at 0.
        this.drawRow = this.drawColumn;
        this.lastKey = -1;
        this.message = null;
        this.messageIndex = 0;
        this.score2 = -1;
        this.selectedIndex = -1;
        this.emptyText = "";
        this.lineGap = 2;
        this.textColor = 16777215;
        this.textWidth = 240;
        this.activeMenu = new ObjectList();
        this.offsetY = 0;
        this.hasPrompt = true;
        byte[] shakeOffsets = {-4, 4, -2, 2, -1, 1};
        this.viewLock = -1;
        this.pendingSaveSlot = 0;
        this.recordId = 0;
        this.saveSlot = 0;
        this.storeState = 0;
        this.spriteList = new ObjectList();
        this.monsterWaitTime = 0;
        this.trapList = new ObjectList();
        this.soundLevelFlag = 0;
        this.currentTrack = -1;
        this.levelThresholds = new int[]{1000, 800, 600, 400, 200};
        // This runs parallel to levelThresholds: entry i holds the name for score i. Both start
        // with five entries, and the scores are in descending order.
        this.highScoreNames = new String[]{"AAA", "AAA", "AAA", "AAA", "AAA"};
        // These are the three editable letters of a name, each starting at 'A'.
        this.charBuffer = new char[]{'A', 'A', 'A'};
        this.nameEntered = false;
        this.score = 0;
        this.currentMessage = null;
        // This is indexed in parallel with resourceNames, with one slot per file name.
        this.resourceCache = new Object[resourceNames.length];
        this.cutsceneTarget = 6;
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
        // hasPrompt is still true from earlier in this constructor. The value passed is therefore
        // the text "true", not a number like the others.
        this.addVariable("\u7537\u4eba", String.valueOf(hasPrompt));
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
        this.footerText = configLoader.getFooterText();
        this.currentMap = configLoader.getCurrentMap();
        this.pendingText = configLoader.getPendingText();
        this.trialMode = configLoader.isTrial();
        this.featureEnabled = configLoader.isFeatureEnabled();
        this.skipChargePrompts = configLoader.isChargeSkipped();
        this.pauseEnabled = configLoader.isPauseEnabled();
        this.scrollX = configLoader.getSplashCount();
        this.accountName = configLoader.getAccountName();
        this.channelName = configLoader.getChannelName();
        this.cameraY2 = configLoader.getTipMode();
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
            // constructor. A numeric one replaces the default of 2 lives.
            this.lives = Integer.parseInt(configLoader.getProperty(0));
            System.out.println("VERSION = " + this.lives);
        }
        // scrollX picks how many splash images load, with 35 frames of delay each: 0 gives 0, 1
        // gives 35, 2 gives 70 and 3 gives 105. Any other value keeps the default delay of 40 and
        // loads no images.
        if (this.scrollX == 0) {
            this.frameDelay = (byte) 0;
            this.openScreen(12, 12, true);
        } else if (this.scrollX == 1) {
            this.frameDelay = (byte) 35;
            try {
                this.backBuffer = Image.createImage("/net.png");
            } catch (Exception exception) {
            }
        } else if (this.scrollX == 2) {
            // Both images share one try. If the second load fails, the first stays loaded and the
            // second stays null.
            try {
                this.backBuffer = Image.createImage("/net.png");
                this.background = Image.createImage("/sp.png");
            } catch (Exception exception) {
            }
            this.frameDelay = (byte) 70;
        } else if (this.scrollX == 3) {
            this.frameDelay = (byte) 105;
            // All three images share one try. A failure leaves the images before it loaded and the
            // rest null.
            try {
                this.backBuffer = Image.createImage("/net.png");
                this.background = Image.createImage("/sp.png");
                this.backImage = Image.createImage("/cp.png");
            } catch (Exception exception) {
            }
        }
        this.loadProgress();
    }

    private void clearMenuState() {
        this.menuItems = null;
        this.bufferB = null;
        this.bufferCount = 0;
    }

    private static boolean clearBuffers() {
        return comboState != 0;
    }

    //记录按键，并与秘籍按键序列比对
    private void recordKey(int key) {
        // Key 0 is never recorded. Once comboState is non-zero, every later key is ignored here
        // until something else sets comboState back to 0.
        if (key != 0) {
            if (clearBuffers()) {
                return;
            }
            // gameState is the write position in keyHistory and advances by one per recorded key.
            GameCanvas.keyHistory[gameState++] = key;
            int matchCount = 0;
            // Matches are counted by position, not as a prefix, so a wrong key in one slot only
            // costs that slot. Unfilled slots hold 0, which appears nowhere in colorTable, so they
            // never count.
            for (byte index = 0; index < GameCanvas.keyHistory.length; ++index) {
                if (GameCanvas.keyHistory[index] != GameCanvas.colorTable[index]) {
                    continue;
                }
                ++matchCount;
            }
            //全部匹配
            if (matchCount > GameCanvas.keyHistory.length - 1 && comboState != 2) {
                comboState = 2;
                dying = true;
                this.scrollX2 = 50;
            }
            //只差两个以内
            else if (matchCount > GameCanvas.keyHistory.length - 3 && comboState != 1) {
                comboState = 1;
                dying = true;
                this.scrollX2 = 50;
            } else {
                comboState = 0;
            }
            //已经按满了，或者按下了重置键，清空缓冲区。
            if (gameState + 1 > GameCanvas.keyHistory.length || key == 48) {
                gameState = 0;
                GameCanvas.keyHistory = new int[GameCanvas.colorTable.length];
            }
        }
    }

    //计算文字长度
    private static int measureText(String text) {
        return font.stringWidth(text);
    }

    //检测点(pointX,pointY)是否在矩形区域内
    private static boolean rectsOverlap(int pointX, int pointY, int rectX, int rectY, int rectW, int rectH) {
        // Edges are inclusive. With rectX 10 and rectW 5, pointX 10 through 15 are inside, which
        // is six pixels. A negative width or height puts every point outside. The
        // non-short-circuit | evaluates all four comparisons.
        boolean bl = rectY + rectH < pointY | rectY > pointY | rectX + rectW < pointX | rectX > pointX;
        return !bl;
    }
}
