import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 游戏画布，负责相机、单位与绘制 */
public final class GameCanvas extends Canvas implements Runnable {
    private static final int KEY_5 = 53;

    private Panel firstPanel;
    private Panel secondPanel;
    private Panel thirdPanel;
    private String statusText;
    private int counter;
    private Image screenBuffer;
    private Image backgroundImage;
    private int frameCount;
    private byte speed = 40;
    private String[] options;
    private static byte gameState;
    private static int[] valueTable;
    public static Font font;
    private static int textHeight;
    private static StringBuffer textBuffer;
    public int menuIndex;
    public boolean active;
    private int timer;
    private static int tileWidth;
    private static int tileHeight;
    public static int cameraX;
    public static int cameraY;
    private static int mapPixelWidth;
    private static int mapHeight;
    private static int firstTileX;
    private static int firstTileY;
    private static int lastTileX;
    private static int lastTileY;
    private static int cameraTargetX;
    private int cameraTargetY;
    private int cameraAccelX;
    private int cameraAccelY;
    private Sprite followTarget;
    private boolean hasMovedCamera;
    private static int cameraOffsetY;
    private byte cameraDeltaX;
    private byte cameraDeltaY;
    private boolean restrictCamera;
    private int currentIndexPage;
    private int pageLines;
    private String questionText;
    private ObjectList units;
    private boolean showHelp;
    private int barColor;
    private ObjectList objects;
    private int nextSpriteKey;
    private boolean heroSwapped;
    private boolean isFirstTurn;
    private char[] leftOps;
    private int mapId;
    private int cameraLimitX;
    private int cameraLimitY;

    /** 初始化相机 */
    private void setCamera(int cameraX, int cameraY, int moveZone,
                           int wcc, boolean fromCollision) {
        this.followTarget = null;
        cameraTargetX = cameraX;
        this.cameraTargetY = cameraY;
        this.cameraAccelX = moveZone;
        this.cameraAccelY = wcc;
        this.cameraDeltaX = 0;
        this.cameraDeltaY = 0;
        if (fromCollision) {
            // Snaps the view at once so the target sits 120 px from the left edge (half the 240 px
            // screen) and cameraOffsetY px from the top. The eased movement in updateCameraVars is
            // skipped.
            GameCanvas.cameraX = cameraTargetX - 120;
            GameCanvas.cameraY = this.cameraTargetY - cameraOffsetY;
            // Restriction is switched off for the clamp below, so the snap is bounded by the whole
            // map and not the limit columns. The saved value is put back after drawing.
            boolean prev = this.restrictCamera;
            this.restrictCamera = false;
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
            this.restrictCamera = prev;
        }
    }

    /** 更新相机位置 */
    private void updateCameraVars() {
        if (followTarget != null) {
            cameraTargetX = followTarget.x;
            cameraTargetY = followTarget.y;
            // A followed sprite with no speed set gets default steps of 4 px horizontal and 2 px
            // vertical.
            if (cameraAccelY == 0) cameraAccelY = 2;
            if (cameraAccelX == 0) cameraAccelX = 4;
        }

        boolean reachedTargetX = false;
        boolean reachedTargetY = false;

        // Moves right only while more than one step short of the target, so the view settles
        // within one step instead of passing it. Each step is cameraAccelX + cameraDeltaX.
        // cameraDeltaX grows by 2 per frame while still more than 20 px away, which makes long
        // pans speed up.
        if (cameraX < cameraTargetX - (120 + cameraAccelX + cameraDeltaX)) {
            cameraX += cameraAccelX + cameraDeltaX;
            if (Math.abs(cameraX - (cameraTargetX - (120 + cameraAccelX + cameraDeltaX))) > 20)
                cameraDeltaX += 2;
        } else if (cameraX > cameraTargetX - 120) {
            cameraX -= cameraAccelX + cameraDeltaX;
            if (Math.abs(cameraX - (cameraTargetX - 120)) > 20)
                cameraDeltaX += 2;
        } else {
            cameraDeltaX = 0;
            reachedTargetX = true;
        }

        // Same easing as the X axis, with cameraOffsetY in place of the 120 px half width.
        if (cameraY < cameraTargetY - (cameraOffsetY + cameraAccelY + cameraDeltaY)) {
            cameraY += cameraAccelY + cameraDeltaY;
            if (Math.abs(cameraY - (cameraTargetY - (cameraOffsetY + cameraAccelY + cameraDeltaY))) > 20)
                cameraDeltaY += 2;
        } else if (cameraY > cameraTargetY - cameraOffsetY) {
            cameraY -= cameraAccelY + cameraDeltaY;
            if (Math.abs(cameraY - (cameraTargetY - cameraOffsetY)) > 20)
                cameraDeltaY += 2;
        } else {
            cameraDeltaY = 0;
            reachedTargetY = true;
        }

        int minX = 0;
        int maxX = mapPixelWidth - 240;
        int maxY = mapHeight - 320;

        // 限制相机在指定的图块列范围内
        if (restrictCamera) {
            minX = cameraLimitX << 4;
            maxX = (cameraLimitY << 4) - 240;
        }

        if (cameraX <= minX) {
            cameraX = minX;
            cameraDeltaX = 0;
            reachedTargetX = true;
        }
        // This check runs after the minX check, so maxX wins when the two bounds cross.
        if (cameraX >= maxX) {
            cameraX = maxX;
            cameraDeltaX = 0;
            reachedTargetX = true;
        }
        if (cameraY <= 0) {
            cameraY = 0;
            cameraDeltaY = 0;
            reachedTargetY = true;
        }
        if (cameraY >= maxY) {
            cameraY = maxY;
            cameraDeltaY = 0;
            reachedTargetY = true;
        }

        // resetScripts fires once, on the frame both axes settle, and only while hasMovedCamera is
        // set. The flag is then cleared so it does not fire again.
        if (reachedTargetX && reachedTargetY && hasMovedCamera) {
            resetScripts();
            hasMovedCamera = !hasMovedCamera;
        }
    }

    /** 绘制信息面板 */
    private void drawInfoPanel(Graphics g, int frame, int dt) {
        if (!showHelp) {
            return;
        }
        g.setFont(font);

        if (questionText != null) {
            int panelW = getImageWidth(33) / 5;
            int panelH = getImageHeight(33);
            int panelX = 240 - panelW;

            // Only an exact "玩家" uses the left-side portrait. Generic unit names match by prefix,
            // so numbered variants still match. Named characters must match exactly.
            if (questionText.compareTo("玩家") == 0) {
                // Portrait bottoms line up at y 270, just above the text lines that start at 273.
                g.drawImage(getImage(32), 0, 270 - getImage(32).getHeight(), 0);
            } else {
                int flag1 = 0;
                if (questionText.startsWith("华工")) {
                    flag1 = 0;
                } else if (questionText.startsWith("猴子")) {
                    flag1 = 1;
                } else if (questionText.startsWith("冲撞")) {
                    flag1 = 2;
                } else if (questionText.startsWith("啤酒兵")) {
                    flag1 = 3;
                } else if (questionText.startsWith("飞刀兵")) {
                    flag1 = 4;
                } else if (questionText.compareTo("拉奥") == 0) {
                    flag1 = 10;
                } else if (questionText.compareTo("佛拉朗哥") == 0) {
                    flag1 = 11;
                } else if (questionText.compareTo("吉姆") == 0) {
                    flag1 = 12;
                } else if (questionText.compareTo("藤田武") == 0) {
                    flag1 = 13;
                } else if (questionText.compareTo("伊萨贝拉") == 0) {
                    flag1 = 14;
                } else if (questionText.compareTo("皮埃尔") == 0) {
                    flag1 = 15;
                } else if (questionText.compareTo("敌人玩家") == 0) {
                    flag1 = 21;
                }

                // Values below 10 pick a frame from image 33, which holds 5 frames side by side,
                // hence its width / 5. Names that match nothing keep 0 and show the first frame.
                // Values 10 to 19 all draw image 35. 21 draws image 92 anchored by its right top
                // corner at x 240.
                if (flag1 < 10) {
                    drawTiledFrame(flag1, getImage(33), panelX, 270 - panelH, 0, g, panelW, panelH);
                } else if (flag1 < 20) {
                    g.drawImage(getImage(35), 240 - getImage(35).getWidth(), 270 - getImage(35).getHeight(), 0);
                } else {
                    g.drawImage(getImage(92), 240, 270 - getImage(92).getHeight(), 24);
                }
            }
        }

        if (units != null) {
            g.drawImage(getImage(4), 0, 320 - getImage(4).getHeight(), 0);
            int count = units.size();
            // Shows pageLines entries starting at currentIndexPage * pageLines. For example, 3
            // lines on page 2 show entries 6 to 8, and entries past the end are skipped.
            for (int i = 0; i < pageLines; i++) {
                int idx = currentIndexPage * pageLines + i;
                if (idx < count) {
                    g.setColor(barColor);
                    drawAlignedString(g, "" + units.get(idx), 2, 273 + textHeight * i, 0);
                }
            }
        }
    }

    /** 处理翻页键（下一页），全部显示完后关闭面板 */
    private boolean handlePageKey(int i) {
        // Returns true once no list is shown (including after the last page closes it). Returns
        // false while pages remain or the key is not a paging key.
        if (units == null) {
            return true;
        }

        // Key code 53 and the value 5 both turn the page.
        if (i == KEY_5 || i == 5) {
            // Rounds the page count up. For example, 7 entries with 3 lines per page give 7%3=1,
            // so 1 + 7/3 = 3 pages. An empty list gives 0 pages and closes on the first press.
            int pages = units.size() % pageLines;//计算模数有无余数
            pages = pages == 0 ? 0 : 1;
            pages += units.size() / pageLines;
            if (currentIndexPage + 1 >= pages) {
                resetInput();
                units = null;
                showHelp = false;
                resetScripts();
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

    private Sprite createUnit(int kind, int x, int y, int type, String name) {
        return createUnitWithLevel(kind, x, y, 2, 1, name);
    }

    private Sprite createUnitWithLevel(int kind, int x, int y, int type, int level, String name) {
        Sprite s = new Sprite();
        int[] healthFrames = {17, 18};
        int[] statusFrames = {56, 57};
        // Every unit preloads frames 17/18 and 56/57, whatever its kind.
        preloadResources(healthFrames);
        preloadResources(statusFrames);

        s.kind = (byte) kind;
        s.side = level;

        switch (kind) {
            case 0:
            case 27: {
                if (kind != 27) {
                    s.name = "玩家";
                }
                s.team = 3;
                s.cost = 500;
                s.bonus = 0;
                s.gold = 1000;
                s.xp = 0;
                s.width = 0x28;
                s.height = 0x33;

                s.skillIds = new int[]{0x0F, 0x10, 0x11, 0x04, 0x0B, 0x1F, 0x20, 0x21, 0x24};
                if (useHighSkillCosts()) {
                    s.skillCosts = new int[]{1010, 1010, 2010, 4000, 4000, 4000, 4000, 4000, 4000};
                } else {
                    s.skillCosts = new int[]{0x0A, 0x14, 0x14, 0x1E, 0x1E, 0x14, 0x1E, 0x1E, 0x1E};
                }
                // On the first turn kind 0 gets the 0x32 frame set and kind 27 the 0x05 set.
                // Creating a kind 27 ends the first turn. After that heroSwapped decides, and
                // kinds 0 and 27 always get opposite sets.
                if (isFirstTurn) {
                    if (kind == 0) {
                        s.frames = new int[]{0x32, 0x33, 0x35, 0x0E, 0x34};
                    }
                    if (kind == 27) {
                        s.frames = new int[]{0x05, 0x06, 0x35, 0x08, 0x07};
                        isFirstTurn = false;
                    }
                } else {
                    if (kind == 0) {
                        if (!heroSwapped) {
                            s.frames = new int[]{0x05, 0x06, 0x35, 0x08, 0x07};
                        } else {
                            s.frames = new int[]{0x32, 0x33, 0x35, 0x0E, 0x34};
                        }
                    }
                    if (kind == 27) {
                        if (heroSwapped) {
                            s.frames = new int[]{0x05, 0x06, 0x35, 0x08, 0x07};
                        } else {
                            s.frames = new int[]{0x32, 0x33, 0x35, 0x0E, 0x34};
                        }
                    }
                }
                s.setFrames(healthFrames, spriteFor(healthFrames));

                Resource weaponImg = spriteFor(statusFrames);
                s.weapon = new Sprite(statusFrames, weaponImg);
                s.weapon.hidden = true;
                break;
            }

            case 1:
                s.cost = 50;
                s.frames = new int[]{66, 67};
                // A negative side (the level argument) swaps in another first frame.
                if (s.side < 0) s.frames[0] = 113;
                s.skillIds = new int[]{3, 4, 5, 2};
                s.skillCosts = new int[]{10, 10, 20, 30};
                s.setFrames(healthFrames, spriteFor(healthFrames));
                s.width = 30;
                s.height = 53;
                s.attack = 2;
                break;

            case 2: {
                s.cost = 50;
                s.frames = new int[]{68, 69};
                if (s.side < 0) s.frames[0] = 116;
                s.skillIds = new int[]{2};
                s.skillCosts = new int[]{10};
                s.setFrames(healthFrames, spriteFor(healthFrames));
                s.width = 28;
                s.height = 48;
                s.attack = 4;

                int[] frames = {10, 17, 11};
                preloadResources(frames);
                s.setAltFrames(frames, spriteFor(frames));

                // 随机决定掉落物
                int tile = pickWeighted(new int[]{1, 2, 50, 80});
                if (tile == 1) {
                    s.drops = new int[]{31};
                } else if (tile == 2) {
                    s.drops = new int[]{30};
                } else if (tile == 50) {
                    s.drops = new int[]{32};
                }
                break;
            }

            case 3: {
                s.cost = 60;
                s.frames = new int[]{68, 40};
                if (s.side < 0) s.frames[0] = 116;
                s.skillIds = new int[]{2};
                s.skillCosts = new int[]{10};
                s.setFrames(healthFrames, spriteFor(healthFrames));
                s.width = 28;
                s.height = 48;
                s.attack = 3;

                int tile = pickWeighted(new int[]{1, 2, 50, 80});
                if (tile == 1) {
                    s.drops = new int[]{31};
                } else if (tile == 2) {
                    s.drops = new int[]{30};
                } else if (tile == 50) {
                    s.drops = new int[]{32};
                }
                break;
            }

            case 4: {
                s.width = 24;
                s.height = 50;
                s.cost = 60;
                s.frames = new int[]{12, 13};
                if (s.side < 0) s.frames[0] = 115;
                s.skillIds = new int[]{2};
                s.skillCosts = new int[]{10};
                // Only a result of 2 gives a drop here.
                int tile = pickWeighted(new int[]{60, 2, 80});
                if (tile == 2) {
                    s.drops = new int[]{32};
                }
                s.setFrames(healthFrames, spriteFor(healthFrames));
                s.attack = 0;
                break;
            }

            case 6: {
                s.cost = 50;
                s.frames = new int[]{44, 16};
                if (s.side < 0) s.frames[0] = 114;
                s.skillIds = new int[]{2};
                s.skillCosts = new int[]{10};
                s.setFrames(healthFrames, spriteFor(healthFrames));
                s.width = 28;
                s.height = 48;
                s.attack = 1;

                int tile = pickWeighted(new int[]{1, 2, 50, 80});
                if (tile == 1) {
                    s.drops = new int[]{31};
                } else if (tile == 2) {
                    s.drops = new int[]{30};
                } else if (tile == 50) {
                    s.drops = new int[]{32};
                }
                break;
            }

            case 11: {
                s.price = 500;
                s.cost = 500;
                s.frames = new int[]{58, 59, 53, 60};
                s.skillIds = new int[]{3, 4, 5, 2};
                s.skillCosts = new int[]{10, 10, 20, 30};
                s.setFrames(healthFrames, spriteFor(healthFrames));
                s.width = 34;
                s.height = 72;
                int[] moveWeapon = {59, 61};
                preloadResources(moveWeapon);
                s.setAltFrames(moveWeapon, spriteFor(moveWeapon));
                s.attack = 10;
                break;
            }

            case 12:
                s.price = 500;
                s.cost = 500;
                s.frames = new int[]{89, 90, 53, 91};
                s.skillIds = new int[]{3, 4, 5, 2};
                s.skillCosts = new int[]{10, 10, 20, 30};
                s.setFrames(healthFrames, spriteFor(healthFrames));
                s.width = 34;
                s.height = 72;
                s.attack = 11;
                break;

            case 13: {
                s.price = 500;
                s.cost = 500;
                s.frames = new int[]{93, 94, 53, 95};
                s.skillIds = new int[]{3, 4, 5, 2};
                s.skillCosts = new int[]{10, 10, 20, 30};
                s.setFrames(healthFrames, spriteFor(healthFrames));
                s.width = 34;
                s.height = 72;
                int[] moveWeapon = {94, 96};
                preloadResources(moveWeapon);
                s.setAltFrames(moveWeapon, spriteFor(moveWeapon));
                s.attack = 10;
                break;
            }

            case 14: {
                s.price = 500;
                s.cost = 500;
                s.frames = new int[]{97, 98, 53, 99};
                s.skillIds = new int[]{3, 4, 5, 2};
                s.skillCosts = new int[]{10, 10, 20, 30};
                s.setFrames(healthFrames, spriteFor(healthFrames));
                s.width = 34;
                s.height = 72;
                int[] moveWeapon = {98, 100};
                preloadResources(moveWeapon);
                s.setAltFrames(moveWeapon, spriteFor(moveWeapon));
                s.attack = 10;
                break;
            }

            case 15: {
                s.price = 500;
                s.cost = 500;
                s.frames = new int[]{101, 102, 53, 103};
                s.skillIds = new int[]{3, 4, 5, 2};
                s.skillCosts = new int[]{10, 10, 20, 30};
                s.setFrames(healthFrames, spriteFor(healthFrames));
                s.width = 34;
                s.height = 72;
                int[] moveWeapon = {102, 104};
                preloadResources(moveWeapon);
                s.setAltFrames(moveWeapon, spriteFor(moveWeapon));
                s.attack = 10;
                break;
            }

            case 16: {
                s.price = 500;
                s.cost = 500;
                s.frames = new int[]{105, 106, 53, 107};
                s.skillIds = new int[]{3, 4, 5, 2};
                s.skillCosts = new int[]{10, 10, 20, 30};
                s.setFrames(healthFrames, spriteFor(healthFrames));
                s.width = 34;
                s.height = 72;
                int[] moveWeapon = {106, 108};
                preloadResources(moveWeapon);
                s.setAltFrames(moveWeapon, spriteFor(moveWeapon));
                s.attack = 10;
                break;
            }

            case 20:
                s.width = 16;
                s.height = 34;
                s.radius = 6;
                break;

            case 23:
                s.frames = new int[]{46, 47};
                break;

            case 24:
                s.width = 46;
                s.height = 70;
                s.radius = 10;
                s.price = 100;
                s.cost = 100;
                s.drops = new int[]{31};
                s.flags[0] = 0;
                s.setFrames(healthFrames, spriteFor(healthFrames));
                s.frames = new int[]{62, 63};
                break;

            case 25:
                s.width = 60;
                s.height = 60;
                s.radius = 1;
                s.price = 1;
                s.cost = 1;
                s.skillIds = new int[]{3, 4, 5, 2};
                s.skillCosts = new int[]{10, 10, 20, 30};
                s.drops = new int[]{31};
                s.flags[1] = 0;
                s.setFrames(healthFrames, spriteFor(healthFrames));
                s.frames = new int[]{64, 112, 65};
                break;

            case 30:
                s.width = 25;
                s.height = 30;
                s.radius = 20;
                s.cost = 300;
                s.flags[1] = 0;
                s.frames = new int[]{21, 22};
                break;

            case 31:
                s.width = 25;
                s.height = 30;
                s.radius = 20;
                s.cost = 150;
                s.flags[1] = 1;
                s.frames = new int[]{21, 22};
                break;

            case 32:
                s.width = 25;
                s.height = 30;
                s.radius = 20;
                s.cost = 50;
                s.flags[1] = 2;
                s.frames = new int[]{21, 22};
                break;

            case 42:
                s.frames = new int[]{71, 72, 73, 74};
                break;

            case 43:
                s.frames = new int[]{75, 76, 77, 78};
                break;

            case 44:
                s.frames = new int[]{79, 80, 81};
                break;

            case 45:
                s.frames = new int[]{82, 83, 84};
                break;

            case 46:
                s.frames = new int[]{85, 86, 87, 88};
                break;

            case 47:
                s.frames = new int[]{38, 39};
                break;

            case 48:
                s.frames = new int[]{15, 31};
                break;

            case 49:
                s.frames = new int[]{109, 32, 92, 110};
                break;

            default:
                s.width = tileWidth;
                s.height = tileHeight;
                break;
        }

        preloadResources(s.frames);
        s.image = spriteFor(s.frames);
        // Price always ends equal to cost, replacing any price set in the switch.
        s.price = s.cost;
        // layer is a unique, increasing key given in creation order. indexOfUnitId looks units up
        // by it.
        s.layer = nextSpriteKey;

        setUnitPosition(s, x, y);
        s.setSlot(type);
        // The name argument replaces any name set in the switch.
        s.name = name;

        // mapId counts created units of kinds 1 to 19. Kinds 0 and 27 are excluded.
        if (isValidKind(s.kind) && s.kind != 0 && s.kind != 27) {
            mapId++;
        }

        objects.add(s);
        nextSpriteKey++;
        return s;
    }

    /** 坐标为 999 时保持该轴不变 */
    private void setUnitPosition(Sprite unit, int tileX, int tileY) {
        // 999 is a sentinel that leaves that axis unchanged. toPixels still gets both arguments,
        // and only the matching component is used.
        if (tileX != 999) {
            unit.x = toPixels(tileX, tileY)[0];
        }
        if (tileY != 999) {
            unit.y = toPixels(tileX, tileY)[1];
        }
        // baseY is reset to y even when y was left unchanged.
        unit.baseY = unit.y;
    }

    private void placeHpBar(Sprite unit, boolean aboveTile, int baseY) {
        unit.healthBar.hidden = false;
        if (aboveTile) {
            // unit.y is the foot, so this puts the bar at the top of the sprite. For example,
            // height 72 puts it at y-72, or at y-36-30 = y-66 in the other branch.
            unit.healthBar.y = unit.y - unit.height;
        } else {
            unit.healthBar.y = unit.y - (unit.height >> 1) - 30;
        }
        setSpriteFrame(unit.healthBar, 1, unit.getState(), true);
    }

    private void placeStatusLabel(Sprite unit, int type) {
        unit.statusLabel.hidden = false;
        // Default label height is 120 px above the foot. Kind 2 and kinds 13 to 16 override it.
        unit.statusLabel.y = unit.y - 120;
        if (unit.kind == 2) {
            unit.statusLabel.y = unit.y - 40;
        } else if (unit.kind == 0xD || unit.kind == 0xE || unit.kind == 0xF) {
            unit.statusLabel.y = unit.y - 45;
        } else if (unit.kind == 0x10) {
            unit.statusLabel.y = unit.y;
        }
        unit.statusLabel.baseY = unit.baseY;
        // States 1, 9 and 5 put the label on the left with a z offset of -15. All other states put
        // it on the right with +15.
        unit.statusLabel.x = unit.x + (unit.getState() == 1 || unit.getState() == 9 || unit.getState() == 5 ? -unit.width : unit.width);
        unit.statusLabel.zOffset = unit.getState() == 1 || unit.getState() == 9 || unit.getState() == 5 ? -15 : 15;
        setSpriteFrame(unit.statusLabel, 0, unit.getState(), true);
    }

    private Sprite getUnit(int index) {
        return (Sprite) objects.get(index);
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
        for (int i = 0; i < objects.size(); i++) {
            if (name.equals(getUnit(i).name)) {
                return i;
            }
        }
        return -1;
    }

    private int indexOfUnitId(int target) {
        for (int i = 0; i < objects.size(); i++) {
            Sprite unit;
            // Returns the list index, not the layer key. The two differ once objects are removed
            // or reordered.
            if ((unit = (Sprite) objects.get(i)).layer == target) {
                return i;
            }
        }
        return -1;
    }

}
