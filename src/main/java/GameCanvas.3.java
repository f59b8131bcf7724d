import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
   private Effect activationItem;
   private Effect battleSequence;
   private Effect functionList;
   private Effect reviveItem;
   private Effect effect3;
   private Effect effect2;
   private String emptyText;
   private String currentMap;
   private String accountName;
   private String channelName;
   private String footerText;
   private boolean tutorialDone;
   private boolean showExitPage;
   private int frameCount;
   private int logoStyle;
   private Image backBuffer;
   private Image background;
   private Image backImage;
   private int scrollX;
   private boolean fullVersion;
   private int lives = 2;
   private Image background3;
   private int animFrame3;
   private byte frameDelay = 40;
   private int bufferCount;
   private String[] menuItems;
   private String[] bufferB;
   private int scrollOffset;
   public static Font font;
   private static int lineHeight;
   private int cursorIndex;
   private int cooldown2;
   private int animTick2;
   private boolean fading;
   private boolean autoScroll;
   private int cursorX;
   private int cursorY;
   private int cameraTargetX;
   private byte confirmState;
   private int cellSize;
   private int lastKey;
   private int actionPending;
   private byte animTick;
   public String message;
   private int offsetY;
   private Sprite player;
   private boolean dying;
   private int scrollX2;
   private Sprite targetActor;
   private int actionTimer;
   private int totalFrames;
   public boolean paused;
   public boolean paused2;
   public int score2;
   private AnimationLoader loader;
   public Image[] loadedImages;
   private Sprite currentPage;
   private String statusText;
   private int saveTimer;
   private static int tileWidth;
   public static int cameraX;
   public static int cameraY;
   private static int mapPixelWidth;
   private static Graphics screenGraphics;
   private Image[] tileImages;
   private boolean musicLoaded;
   private ObjectList enemies;
   private boolean blockedFlag;
   private ObjectList spriteList;
   private boolean hasPrompt;
   private boolean firstTurn;
   private boolean storyCleared;
   private boolean exitPrompted;
   public int soundLevelFlag;
   private Player musicPlayer;
   private VolumeControl volumeControl;
   private int volumeLevel;
   private int currentTrack;
   private int[] levelThresholds;
   private char[] charBuffer;
   private int score;
   private String errorMessage;
   private int cooldown;
   private int messageDuration;
   private boolean showingMessage;
   public String[] creditLines;
   private boolean eating;
   private Sprite tutorialActor;
   private int cutsceneTarget;
   private int currentLevel;

   public final void paint(Graphics graphics) {
      // While paused, animTick and updateHold are not advanced, so the animations driven by them
      // freeze.
      if (!this.paused) {
         ++this.animTick;
         this.updateHold();
      }

      this.applyShake(graphics);
      switch(this.cellSize) {
      case 0:
         if (this.scrollX == 1) {
            // Each logo gets an equal share of frameDelay. With the default 40, one logo is drawn
            // for frames 0-19 and nothing is drawn for 20-39. Two logos split at 20. Three logos
            // split at 13 and 26, because 40 / 3 = 13 and 13 << 1 = 26.
            if (this.animFrame3 < this.frameDelay / 2) {
               if (this.logoStyle == 0) {
                  this.fillScreen(graphics, 10079232);
               } else {
                  this.fillScreen(graphics, 16777215);
               }

               // Anchor 17 is HCENTER|TOP, so x 120 centres the image on the 240-wide screen, and
               // (320 - height) / 2 centres it vertically.
               graphics.drawImage(this.backBuffer, 120, (320 - this.backBuffer.getHeight()) / 2, 17);
            }
         } else if (this.scrollX == 2) {
            if (this.animFrame3 < this.frameDelay / 2) {
               if (this.logoStyle == 2) {
                  this.fillScreen(graphics, 16748544);
               } else {
                  this.fillScreen(graphics, 16777215);
               }

               graphics.drawImage(this.backBuffer, 120, (320 - this.backBuffer.getHeight()) / 2, 17);
            } else {
               this.fillScreen(graphics, 0);
               graphics.drawImage(this.background, 120, (320 - this.background.getHeight()) / 2, 17);
            }
         } else if (this.scrollX == 3) {
            if (this.animFrame3 < this.frameDelay / 3) {
               this.fillScreen(graphics, 16777215);
               graphics.drawImage(this.backBuffer, 120, (320 - this.backBuffer.getHeight()) / 2, 17);
            } else if (this.animFrame3 < (this.frameDelay / 3 << 1)) {
               this.fillScreen(graphics, 16777215);
               graphics.drawImage(this.background, 120, (320 - this.background.getHeight()) / 2, 17);
            } else {
               this.fillScreen(graphics, 0);
               graphics.drawImage(this.backImage, 120, (320 - this.backImage.getHeight()) / 2, 17);
            }
         }

         ++this.animFrame3;
         // After frameDelay frames the logos end, screen 1 is entered and the logo images are
         // released. The counter is reset first because animFrame3 is reused as the arrow
         // countdown during play.
         if (this.animFrame3 >= this.frameDelay) {
            this.animFrame3 = 0;
            this.setScreen(1, true);
            this.backBuffer = null;
            this.background = null;
            this.backImage = null;
         }
         break;
      case 1:
         this.fillScreen(graphics, 0);
         graphics.setFont(font);
         graphics.drawImage(this.getImage(42), 0, 0, 0);
         graphics.setColor(16777215);
         graphics.setClip(0, 0, 240, 320);
         this.drawHudImage(graphics, 4, this.getImage(1), 320);
         graphics.setColor(-1);
         graphics.drawString("请按左右键调节音量大小", 120, 158, 17);
         graphics.drawImage(this.getImage(54), 88, 118, 0);
         // The clip width shows the volume as a bar of 6 pixels per 10 steps. For example, volume
         // 50 shows 30 pixels and 100 shows 60.
         graphics.setClip(91, 118, this.volumeLevel / 10 * 6, 27);
         graphics.drawImage(this.getImage(55), 91, 118, 0);
         this.soundLevelFlag = 1;
         if (isFireKey(this.animTick2) || isRightKeyHit()) {
            this.playMusic(0);
            // On the first confirm the intro sequence (screen 11) is played and progress is saved
            // with exitPrompted set. On every later confirm, screen 12 asks first whether to play
            // it.
            if (this.exitPrompted) {
               this.setScreen(12, true);
            } else {
               this.setScreen(11, false);
               this.exitPrompted = true;
               this.saveProgress();
            }
         } else if (!isKeyCode7(this.animTick2) && !isLeftKeyHit()) {
            if (isLeftKey(this.animTick2)) {
               if (this.volumeLevel > 0) {
                  if (this.volumeLevel > 0) {
                     this.volumeLevel -= 10;
                  }

                  this.playMusic(0);
                  this.volumeControl.setLevel(this.volumeLevel);
               }
            } else if (isRightKey(this.animTick2)) {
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
            this.stepScript();
            this.checkTriggers();
            this.saveCheckpoint();
            this.tickWait();
            this.updateUnit(this.player);
            // Counts updated units of the limited kinds against cutsceneTarget, which is set to 6
            // before screen 17 is entered. Limited units past the cap are neither updated nor
            // drawn this frame, so they stay frozen. Index 0 of spriteList is skipped because the
            // player is updated and added to drawList on its own.
            int limitedCount = 0;
            ObjectList drawList;
            (drawList = new ObjectList()).add(this.player);

            // only a limited number of units of the restricted kinds are updated and drawn
            for(int index = 1; index < this.spriteList.size(); ++index) {
               Sprite unit;
               if (this.isLimitedKind((unit = this.getUnit(index)).kind)) {
                  if (limitedCount < this.cutsceneTarget) {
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
            this.updateCamera();
            this.drawMap(graphics);
            this.drawAnimatedBackground(graphics);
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
               if (!(unit = (Sprite)drawList.get(order[index])).removed) {
                  if (unit.flashEffect != null) {
                     if (!unit.flashEffect.removed) {
                        // The flash effect fills the whole screen with one colour for timer 0-2,
                        // another for 3-4 and a third for 5-6. From 7 on it fills black and draws
                        // the effect at a fixed position rather than at the unit.
                        ++unit.flashEffect.timer;
                        if (unit.flashEffect.timer < 3) {
                           graphics.setColor(16308424);
                           graphics.fillRect(0, 0, 240, 320);
                        } else if (unit.flashEffect.timer < 5) {
                           graphics.setColor(15755360);
                           graphics.fillRect(0, 0, 240, 320);
                        } else if (unit.flashEffect.timer < 7) {
                           graphics.setColor(14163992);
                           graphics.fillRect(0, 0, 240, 320);
                        } else {
                           graphics.setColor(0);
                           graphics.fillRect(0, 0, 240, 320);
                           this.drawActor(graphics, unit.flashEffect, 50, 150, false, (unit.getFacing() & 1) != 0, false);
                        }
                     }

                     // When the flash animation ends it is retired once, the unit's layer goes
                     // back to baseLayer (so its depth order returns to normal) and the effect's
                     // tick is reset for reuse.
                     if (unit.flashEffect.animationDone && !unit.flashEffect.removed) {
                        unit.flashEffect.removed = true;
                        unit.layer = unit.baseLayer;
                        unit.flashEffect.tick = 0;
                     }
                  }

                  if (unit.projectile != null && !unit.projectile.removed) {
                     // The projectile is drawn at its current position before it moves, so the
                     // moved position shows on the next frame.
                     this.drawActor(graphics, unit.projectile, unit.projectile.posX - cameraX, unit.projectile.posY + (unit.height >> 1) - cameraY, false, (unit.getFacing() & 1) != 0, false);
                     unit.projectile.posX += unit.projectile.speedX;
                     unit.projectile.groundY += unit.projectile.speedY;
                     // groundY moves by speedY; posY is clamped so the projectile never sits below
                     // its ground line.
                     if (unit.projectile.posY > unit.projectile.groundY) {
                        unit.projectile.posY = unit.projectile.groundY;
                     }

                     // The projectile is retired once it is more than two tiles past either map
                     // edge, or when action 1 has finished playing.
                     if (unit.projectile.posX < -2 * tileWidth || unit.projectile.posX > mapPixelWidth + 2 * tileWidth || unit.projectile.getAction() == 1 && unit.projectile.animationDone) {
                        unit.projectile.removed = true;
                     }
                  }

                  switch(unit.kind) {
                  case 0:
                  case 27:
                     graphics.setColor(3026478);
                     graphics.fillRoundRect(unit.posX - (unit.width >> 1) - cameraX, unit.groundY - (unit.height >> 1) - cameraY, unit.width, unit.height, 8, 8);
                     // While dying, every third frame (counted down on scrollX2) skips drawing the
                     // unit, which makes it blink. The blink stops only when clearBuffers()
                     // returns false and the counter has reached 0.
                     if (this.dying && this.scrollX2-- % 3 == 0) {
                        if (!clearBuffers() && this.scrollX2 <= 0) {
                           this.dying = !this.dying;
                           this.scrollX2 = 0;
                        }
                     } else {
                        this.drawActor(graphics, unit, unit.posX - cameraX, unit.posY + (unit.height >> 1) - cameraY, false, (unit.getFacing() & 1) != 0, false);
                     }

                     if (unit.overlay != null) {
                        this.drawActor(graphics, unit.overlay, unit.posX - cameraX, unit.overlay.posY + 15 - cameraY, false, (unit.getFacing() & 1) != 0, false);
                        if (unit.overlay.animationDone && !unit.overlay.removed) {
                           unit.overlay.removed = true;
                        }
                     }
                     break;
                  case 23:
                     this.drawActor(graphics, unit, 25, 115, false, (unit.getFacing() & 1) != 0, false);
                     break;
                  case 24:
                     this.drawActor(graphics, unit, unit.posX - cameraX, unit.posY + (unit.height >> 1) - cameraY, false, (unit.getFacing() & 1) != 0, false);
                     if (unit.overlay != null) {
                        this.drawActor(graphics, unit.overlay, unit.posX - cameraX, unit.overlay.posY + 25 - cameraY, false, (unit.getFacing() & 1) != 0, false);
                        if (unit.overlay.animationDone && !unit.overlay.removed) {
                           unit.overlay.removed = true;
                        }
                     }
                     break;
                  case 30:
                  case 31:
                  case 32:
                     this.drawActor(graphics, unit, unit.posX - cameraX, unit.posY + (unit.height >> 1) - cameraY, false, (unit.getFacing() & 1) != 0, false);
                     break;
                  case 47:
                     break;
                  default:
                     if (unit != null) {
                        graphics.setColor(3026478);
                        graphics.fillRoundRect(unit.posX - (unit.width >> 1) - cameraX, unit.groundY - (unit.height >> 1) - cameraY, unit.width, unit.height, 8, 8);
                        this.drawActor(graphics, unit, unit.posX - cameraX, unit.posY + (unit.height >> 1) - cameraY, false, (unit.getFacing() & 1) != 0, false);
                        if (unit.overlay != null) {
                           this.drawActor(graphics, unit.overlay, unit.posX - cameraX + ((unit.getFacing() & 1) != 0 ? -10 : 10), unit.overlay.posY + 15 - cameraY, false, (unit.getFacing() & 1) != 0, false);
                           if (unit.overlay.animationDone && !unit.overlay.removed) {
                              unit.overlay.removed = true;
                           }
                        }
                     }
                     break;
                  }
               }
            }

            this.drawBackgroundLayers(graphics);
            if (this.cellSize == 3) {
               this.drawBallStatus(graphics, this.player, 40, 40);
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
               // When measureText of the label returns 15, the target panel is skipped on every
               // third frame. Otherwise it is drawn every frame.
               if (measureText(this.targetActor.label) != 15 || this.actionTimer % 3 != 0) {
                  if (this.targetActor.level < 10) {
                     this.drawTiledFrame(this.targetActor.level, this.getImage(this.targetActor.health >= 0 ? 33 : 119), 164, 5, 0, graphics, frameWidth, frameHeight);
                  } else {
                     frameHeight = this.getImageHeight(41);
                     graphics.drawImage(this.getImage(41), 164, 5, 0);
                  }

                  this.drawBallStatus(graphics, this.targetActor, 152, frameHeight + 5);
               }

               // The target panel stays for 31 frames after actionTimer starts from 0, then the
               // target is cleared.
               if (this.actionTimer++ > 30) {
                  this.targetActor = null;
                  this.actionTimer = 0;
               }
            }

            this.drawMessage(graphics);
            this.drawFade(graphics);
            this.drawInfoPanel(graphics, 0, 273);
            this.paintMenu(graphics);
            if (this.cellSize == 3) {
               if (this.animFrame3 > 0) {
                  --this.animFrame3;
                  this.drawArrows(graphics);
               }

               if (this.showingMessage) {
                  if (this.errorMessage != null) {
                     graphics.drawImage(this.getImage(111), 0, 296, 0);
                     graphics.setColor(-1);
                     graphics.setFont(font);
                     graphics.drawString(this.errorMessage, 120, 297, 17);
                  }

                  if (this.cooldown++ > this.messageDuration) {
                     this.errorMessage = null;
                     this.cooldown = 0;
                     this.showingMessage = false;
                  }
               }
            } else if (this.cellSize == 17) {
               this.drawTutorialPad(graphics);
               this.handleKey(this.animTick2);
            } else if (this.cellSize == 40) {
               this.drawFramedImage(graphics, 0, 40, 240, 240, this.reviveItem.lines, this.reviveItem.startIndex, this.reviveItem.lineCount);
               if (this.animTick2 == 6) {
                  if (this.confirmState == 0) {
                     this.confirmState = 1;
                  }
               } else if (this.animTick2 == 7) {
                  this.confirmState = 0;
                  this.setScreen(18, false);
               }
            } else if (this.cellSize == 35) {
               this.drawFramedImage(graphics, 0, 40, 240, 240, this.activationItem.lines, this.activationItem.startIndex, this.activationItem.lineCount);
               if (this.animTick2 == 6) {
                  if (this.confirmState == 0) {
                     this.confirmState = 1;
                  }
               } else if (this.animTick2 == 7) {
                  this.confirmState = 0;
                  this.setScreen(2, false);
               }
            }
            break;
         }
      case 5:
         this.recordKey(this.animTick2);
         this.fillScreen(graphics, 0);
         graphics.setFont(font);
         graphics.drawImage(this.getImage(42), 0, 0, 0);
         graphics.setClip(0, 0, 240, 320);
         this.drawHudImage(graphics, 3, this.getImage(1), 320);
         graphics.setColor(-1);
         graphics.drawString("请按左右键调节音量大小", 120, 158, 17);
         graphics.drawImage(this.getImage(54), 88, 118, 0);
         graphics.setClip(91, 118, this.volumeLevel / 10 * 6, 27);
         graphics.drawImage(this.getImage(55), 91, 118, 0);
         if (!isFireKey(this.animTick2) && this.animTick2 != 6 && !isRightKeyHit()) {
            if (this.animTick2 != 7 && !isLeftKeyHit()) {
               if (isLeftKey(this.animTick2)) {
                  if (this.volumeLevel > 0) {
                     if (this.volumeLevel > 0) {
                        this.volumeLevel -= 10;
                     }

                     // A lastKey of 2 means the settings were opened from the main menu, so the
                     // menu track plays. Otherwise the current level's track plays, so the preview
                     // matches where the player returns.
                     if (this.lastKey == 2) {
                        this.playMusic(1);
                     } else {
                        this.playMusic(this.getMusicTrack());
                     }

                     this.volumeControl.setLevel(this.volumeLevel);
                  } else if (this.soundLevelFlag == 1) {
                     this.soundLevelFlag = 0;
                  }
               } else if (isRightKey(this.animTick2)) {
                  if (this.soundLevelFlag == 0) {
                     this.soundLevelFlag = 1;
                  }

                  if (this.volumeLevel < 99) {
                     this.volumeLevel += 10;
                  }

                  if (this.lastKey == 2) {
                     this.playMusic(1);
                  } else {
                     this.playMusic(this.getMusicTrack());
                  }

                  this.volumeControl.setLevel(this.volumeLevel);
               }
            } else {
               // cursorIndex is cleared before returning so the screen named by lastKey opens with
               // its first row selected.
               this.cursorIndex = 0;
               this.setMode(this.lastKey);
            }
         } else {
            this.cursorIndex = 0;
            this.setMode(this.lastKey);
         }
         break;
      case 6:
         graphics.setFont(font);
         this.fillScreen(graphics, 1464650);
         graphics.drawImage(this.getImage(42), 0, 0, 0);
         this.drawRankings(graphics, this.getImage(49), this.getImage(70), this.getImage(3), 16711680);
         this.handleInput(this.animTick2);
         this.drawHudImage(graphics, 2, this.getImage(1), 320);
         break;
      case 7:
      case 8:
         {
            graphics.setFont(font);
            String[] lines = this.menuItems;
            if (this.cellSize == 8) {
               lines = this.bufferB;
            }

            graphics.setClip(0, 0, 240, 320);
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
               graphics.drawString(lines[line], 0, this.bufferCount + line * lineHeight, 0);
            }

            // scroll bar when the text is taller than the screen
            if (lines.length * lineHeight > 319) {
               graphics.setColor(16711680);
               graphics.fillRect(238, 0, 1, 320);
               graphics.setColor(255);
               graphics.fillRect(238, 0 + 319 * -this.bufferCount / totalHeight + (barHeight >> 1), 1, barHeight);
               graphics.setColor(16776960);
               graphics.fillRect(238, 0 + 319 * -this.bufferCount / totalHeight, 1, barHeight);
            }

            graphics.setClip(0, 0, 240, 340);
            this.drawHudImage(graphics, 2, this.getImage(1), 320);
            if (isLeftKeyHit()) {
               this.animTick2 = 7;
            }

            switch(this.animTick2) {
            case 1:
               // bufferCount is the text's vertical offset and stays at or below 0. A step that
               // would push it above 0, or scroll it past totalHeight - 319, is undone straight
               // away, so the text stops at either end.
               this.bufferCount += step;
               if (this.bufferCount > 0) {
                  this.bufferCount -= step;
               }
               break;
            case 2:
               this.bufferCount -= step;
               if (Math.abs(this.bufferCount) > totalHeight - 319) {
                  this.bufferCount += step;
               }
               break;
            case 7:
               this.resumePlayerA();
               this.setMode(this.lastKey);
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
         // The pause screen reads cooldown2 rather than animTick2. Leaving it restores the mode
         // saved in actionPending and restarts the current track as a looping one.
         if (isKeyCode7(this.cooldown2)) {
            this.setMode(this.actionPending);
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
                  this.animTick2 = 5;
               }

               if (row == this.cursorIndex) {
                  // animTick % 4 shifts the cursor arrow 0-3 pixels to the left, which makes it
                  // bob.
                  this.drawMirrored(graphics, this.getImage(37), textX - this.animTick % 4 - 8, top + this.cursorIndex * rowHeight + (rowHeight >> 1) - 7, 0);
               }
            }

            this.drawHudImage(graphics, 3, this.getImage(1), 320);
            this.handleDirectionKey(this.animTick2, items.length - 1, 1);
            if (isKeyCode7(this.animTick2)) {
               this.cellSize = 3;
            } else if (isFireKey(this.animTick2)) {
               switch(this.cursorIndex) {
               case 0:
                  this.cellSize = 3;
                  break;
               case 1:
                  // lastKey is set to 10 so the settings and help screens return to this pause
                  // menu.
                  this.lastKey = 10;
                  this.setScreen(5, true);
                  break;
               case 2:
                  this.lastKey = 10;
                  this.setScreen(7, true);
                  break;
               case 3:
                  this.cellSize = 15;
                  break;
               default:
                  break;
               }

               this.animTick2 = 0;
            }
            break;
         }
      case 11:
         graphics.setFont(font);
         // The intro plays units 0-4 in turn, and stage records how far it has got. Units 0 and 1
         // are shown twice, each time with attributes[1] changed before it plays again. After the
         // last unit the resource cache is cleared and the credits (screen 13) start.
         ++this.currentPage.tick;
         graphics.setColor(0);
         graphics.fillRect(0, 48, 240, 320);
         switch(this.currentPage.stage) {
         case 0:
            this.drawActor(graphics, this.currentPage, 120, 160, (this.currentPage.getFacing() & 1) != 0, false, false);
            if (this.currentPage.animationDone) {
               this.currentPage = this.getUnit(1);
               this.currentPage.stage = 1;
            }
            break;
         case 1:
            this.drawActor(graphics, this.currentPage, 120, 160, (this.currentPage.getFacing() & 1) != 0, false, false);
            if (this.currentPage.animationDone) {
               this.currentPage = this.getUnit(0);
               this.currentPage.attributes[1] = 1;
               this.currentPage.stage = 2;
            }
            break;
         case 2:
            this.drawActor(graphics, this.currentPage, 120, 160, (this.currentPage.getFacing() & 1) != 0, false, false);
            if (this.currentPage.animationDone) {
               this.currentPage = this.getUnit(1);
               this.currentPage.attributes[1] = 1;
               this.currentPage.stage = 3;
            }
            break;
         case 3:
            this.drawActor(graphics, this.currentPage, 120, 160, (this.currentPage.getFacing() & 1) != 0, false, false);
            if (this.currentPage.animationDone) {
               this.currentPage = this.getUnit(0);
               this.currentPage.attributes[1] = 2;
               this.currentPage.stage = 4;
            }
            break;
         case 4:
            this.drawActor(graphics, this.currentPage, 120, 160, (this.currentPage.getFacing() & 1) != 0, false, false);
            if (this.currentPage.animationDone) {
               this.currentPage = this.getUnit(2);
               this.currentPage.stage = 5;
            }
            break;
         case 5:
            this.drawActor(graphics, this.currentPage, 120, 160, (this.currentPage.getFacing() & 1) != 0, false, false);
            if (this.currentPage.animationDone) {
               this.currentPage = this.getUnit(3);
               this.currentPage.stage = 6;
            }
            break;
         case 6:
            this.drawActor(graphics, this.currentPage, 120, 160, (this.currentPage.getFacing() & 1) != 0, false, false);
            if (this.currentPage.animationDone) {
               this.currentPage = this.getUnit(4);
               this.currentPage.stage = 7;
            }
            break;
         case 7:
            this.drawActor(graphics, this.currentPage, 120, 160, (this.currentPage.getFacing() & 1) != 0, false, false);
            if (this.currentPage.animationDone) {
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
         graphics.fillRect(0, 0, 240, 320);
         graphics.setColor(-1);
         graphics.drawString("是否观看精彩动画", 120, 160, 17);
         // Anchor 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM, which puts the two choices in the
         // bottom corners.
         graphics.drawString("是", 0, 318, 36);
         graphics.drawString("否", 240, 318, 40);
         if (!isFireKey(this.animTick2) && !isRightKeyHit()) {
            if (isKeyCode7(this.animTick2) || isLeftKeyHit()) {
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
            // Credits start just below the screen (y = 300 + bufferCount) and rise one pixel a
            // frame. The down and up keys add or remove 5 more. The clip height of 297 keeps the
            // text off the bottom HUD strip.
            graphics.drawString(this.creditLines[line], 120, line * lineHeight + 320 + this.bufferCount - 20, 17);
         }

         --this.bufferCount;
         graphics.setClip(0, 0, 240, 320);
         this.drawHudImage(graphics, 1, this.getImage(1));
         if (isKeyCode6(this.animTick2)) {
            this.setScreen(2, true);
            this.bufferCount = 0;
         } else if (isDownKey(this.animTick2)) {
            this.bufferCount -= 5;
         } else if (isUpKey(this.animTick2)) {
            this.bufferCount += 5;
         }

         // The credits end once every line plus a full screen height has scrolled past.
         if (this.bufferCount < -(lineHeight * this.creditLines.length + 320)) {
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
         if (this.animTick2 == 6) {
            this.setScreen(2, false);
         } else if (this.animTick2 == 7) {
            this.cellSize = 10;
         }
         break;
      case 16:
         graphics.setFont(font);
         this.fillScreen(graphics, 0);
         graphics.setColor(-1);
         graphics.drawString("确定退出？", 120, 260, 17);
         graphics.drawString("否", 0, 318, 36);
         graphics.drawString("是", 240, 318, 40);
         if (this.animTick2 == 6) {
            this.cellSize = 2;
         } else if (this.animTick2 == 7) {
            if (!this.showExitPage) {
               this.stopMusic();
               MidletHolder.instance.quit();
            } else {
               // The closing image is loaded only when lives is 0 or 1, and only once. If loading
               // fails, the exception is ignored, background3 stays null and screen 25 is entered
               // anyway.
               if ((this.lives == 0 || this.lives == 1) && this.background3 == null) {
                  try {
                     this.background3 = Image.createImage("/logo/last.png");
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
         if (this.animTick2 != 0) {
            // A score below the last entry of levelThresholds goes straight back to the menu;
            // otherwise the rankings are loaded. levelThresholds must not be empty.
            if (this.score < this.levelThresholds[this.levelThresholds.length - 1]) {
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

         for(int line = 0; line < this.menuItems.length; ++line) {
            graphics.drawString(this.menuItems[line], 120, line * lineHeight + 320 + this.scrollOffset, 17);
         }

         // A positive scrollOffset marks the scroll as finished. It is set to 100 when the text
         // has passed, or when key code 6 is pressed. While it is positive, scrolling stops, image
         // 120 is shown, and the next key code 6 leaves the screen.
         if (this.scrollOffset <= 0) {
            --this.scrollOffset;
         } else {
            graphics.drawImage(this.getImage(120), 120, 160, 17);
         }

         this.drawHudImage(graphics, 1, this.getImage(1));
         if (this.scrollOffset <= 0) {
            if (isKeyCode6(this.animTick2)) {
               this.scrollOffset = 100;
            }

            if (this.scrollOffset < -(lineHeight * this.menuItems.length + 320)) {
               this.scrollOffset = 100;
            }
         } else if (isKeyCode6(this.animTick2)) {
            this.scrollOffset = 100;
            if (this.score < this.levelThresholds[this.levelThresholds.length - 1]) {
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
            this.resetScripts();
         }

         ++this.saveTimer;
         graphics.setColor(16777215);
         this.drawAlignedString(graphics, this.statusText, 120, 160, 3);
         break;
      case 21:
         // Frames are loaded on the first paint only. The splash stays until paused is cleared,
         // then the mode stored in score2 is entered and the loader and its images are dropped.
         if (this.loader.frames == null) {
            this.loader.load();
         }

         this.drawSplash(graphics);
         if (!this.paused) {
            this.setMode(this.score2);
            this.loader = null;
            this.loadedImages = null;
         }
         break;
      case 22:
      case 37:
         graphics.setFont(font);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         graphics.drawImage(this.getImage(42), 0, 0, 0);
         graphics.drawImage(this.getImage(111), 120, 10, 17);
         graphics.setColor(1896179);
         this.drawActor(graphics, this.currentPage, 110, 195, (this.currentPage.getFacing() & 1) != 0, false, false);
         this.drawPanel(graphics, 0, 195, 240, 125, true);
         if (this.cellSize == 22) {
            if (this.cursorIndex == 0) {
               graphics.setColor(16768512);
               graphics.drawString("请选择人物", 120, 11, 17);

               for(int line = 0; line < this.bufferB.length; ++line) {
                  graphics.drawString(this.bufferB[line], 1, 195 + lineHeight * line + 4, 0);
               }
            } else if (this.cursorIndex == 1) {
               graphics.setColor(1896179);
               graphics.drawString("请选择人物", 120, 11, 17);
               if (this.cooldown++ < this.messageDuration) {
                  this.drawMessage(graphics);
               } else {
                  for(int line = 0; line < this.menuItems.length; ++line) {
                     graphics.drawString(this.menuItems[line], 1, 195 + lineHeight * line + 4, 0);
                  }
               }
            }
         }

         // Actions 1 and 3 are turning animations. When they finish, the figure settles into the
         // still pose that follows: 1 leads to 2 and 3 leads to 0. A turn toggles cursorIndex
         // between 0 and 1, and only when no animation is playing, so the figure and the selection
         // stay in step.
         if (this.currentPage.getAction() == 1 && this.currentPage.animationDone) {
            this.setSpriteFrame(this.currentPage, 2, this.currentPage.getFacing(), true);
         } else if (this.currentPage.getAction() == 3 && this.currentPage.animationDone) {
            this.setSpriteFrame(this.currentPage, 0, this.currentPage.getFacing(), true);
         }

         if (this.cellSize == 22) {
            if (!isFireKey(this.animTick2) && !isRightKeyHit()) {
               if (!isKeyCode7(this.animTick2) && !isLeftKeyHit()) {
                  if (isLeftKey(this.animTick2)) {
                     if (this.currentPage.animationDone) {
                        // messageDuration is cleared so the option text for the newly selected
                        // figure shows at once, without waiting out a message.
                        this.messageDuration = 0;
                        this.cursorIndex = 1 - this.cursorIndex;
                        if (this.currentPage.getAction() == 0) {
                           this.setSpriteFrame(this.currentPage, 1, this.currentPage.getFacing(), true);
                        } else if (this.currentPage.getAction() == 2) {
                           this.setSpriteFrame(this.currentPage, 3, this.currentPage.getFacing(), true);
                        }
                     }
                  } else if (isRightKey(this.animTick2) && this.currentPage.animationDone) {
                     this.messageDuration = 0;
                     this.cursorIndex = 1 - this.cursorIndex;
                     if (this.currentPage.getAction() == 0) {
                        this.setSpriteFrame(this.currentPage, 1, this.currentPage.getFacing(), true);
                     } else if (this.currentPage.getAction() == 2) {
                        this.setSpriteFrame(this.currentPage, 3, this.currentPage.getFacing(), true);
                     }
                  }
               } else {
                  this.setScreen(2, false);
               }
            } else {
               this.enemies = null;
               this.blockedFlag = false;
               // hasPrompt records whether figure 0 was chosen, and it is stored as the script
               // variable so scripts can branch on the choice.
               if (this.cursorIndex == 0) {
                  this.hasPrompt = true;
               } else {
                  this.hasPrompt = false;
               }

               this.setVariable("男人", this.hasPrompt ? 1 : 0);
               // In the limited version the game must be activated before figure 1 can be chosen.
               // If battleSequence itself is not purchased, choosing figure 1 opens its screen
               // instead. In the full version, figure 1 needs storyCleared. Every path that starts
               // play sets cutsceneTarget to 6 and enters screen 17.
               if (!this.fullVersion && this.battleSequence != null) {
                  if (!this.activationItem.isPurchased()) {
                     if (this.cursorIndex == 1) {
                        this.showMessage("游戏未激活，功能尚未开启。请先激活游戏再尝试使用。", 40);
                     } else {
                        this.showMessage("null", 40);
                        this.firstTurn = true;
                        this.cutsceneTarget = 6;
                        this.setScreen(17, false);
                     }
                  } else if (!this.battleSequence.isPurchased() && this.cursorIndex == 1) {
                     this.setScreen(this.battleSequence.screenId, true);
                  } else {
                     this.showMessage("null", 40);
                     this.firstTurn = true;
                     this.cutsceneTarget = 6;
                     this.setScreen(17, false);
                  }
               } else if (!this.storyCleared && this.cursorIndex == 1) {
                  this.showMessage("请先完成陈真剧情。", 40);
               } else {
                  this.showMessage("null", 40);
                  this.firstTurn = true;
                  this.cutsceneTarget = 6;
                  this.setScreen(17, false);
               }
            }
         } else if (this.cellSize == 37) {
            this.drawFramedImage(graphics, 0, 0, 240, 320, this.battleSequence.lines, this.battleSequence.startIndex, this.battleSequence.lineCount);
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
         if (this.animTick2 == 6) {
            try {
               ((MIDlet)MidletHolder.instance).platformRequest(this.accountName);
            } catch (Exception e) {
            }

            this.stopMusic();
            MidletHolder.instance.quit();
         } else if (this.animTick2 == 7) {
            this.cellSize = 2;
         }
         break;
      case 25:
         graphics.setFont(font);
         this.fillScreen(graphics, 0);
         if (this.lives == 0 || this.lives == 1) {
            graphics.drawImage(this.background3, 120, 160 - this.background3.getHeight() / 2, 17);
         }

         graphics.setColor(16777215);

         for(int line = 0; line < this.creditLines.length; ++line) {
            graphics.drawString(this.creditLines[line], 120, 160 - lineHeight + line * lineHeight, 17);
         }

         if (isFireKey(this.animTick2) || this.animTick2 == 6) {
            // platformRequest may throw. The failure is ignored so the application still quits.
            try {
               ((MIDlet)MidletHolder.instance).platformRequest(this.accountName);
            } catch (Exception e) {
            }

            this.stopMusic();
            MidletHolder.instance.quit();
         } else if (this.animTick2 == 7) {
            this.stopMusic();
            MidletHolder.instance.quit();
         }

         if (this.lives != 0 && this.lives != 1) {
            this.drawHudImage(graphics, 3, this.getImage(1), 320);
         } else {
            graphics.setColor(255, 0, 0);
            graphics.drawString("确认", 2, 317, 36);
            graphics.setColor(-1);
            graphics.drawString("退出", 238, 317, 40);
         }
         break;
      case 36:
         this.drawFramedImage(graphics, 0, 0, 240, 320, this.effect3.lines, this.effect3.startIndex, this.effect3.lineCount);
         // Key code 6 only moves confirmState from 0 to 1, so holding or repeating it does not
         // confirm twice. Key code 7 resets it and goes back to menu 43.
         if (this.animTick2 == 6) {
            if (this.confirmState == 0) {
               this.confirmState = 1;
            }
         } else if (this.animTick2 == 7) {
            this.confirmState = 0;
            this.cellSize = 43;
         }
         break;
      case 38:
         this.drawFramedImage(graphics, 0, 0, 240, 320, this.effect2.lines, this.effect2.startIndex, this.effect2.lineCount);
         if (this.animTick2 == 6) {
            if (this.confirmState == 0) {
               this.confirmState = 1;
            }
         } else if (this.animTick2 == 7) {
            this.confirmState = 0;
            this.cellSize = 43;
         }
         break;
      case 39:
         this.drawFramedImage(graphics, 0, 0, 240, 320, this.functionList.lines, this.functionList.startIndex, this.functionList.lineCount);
         if (this.animTick2 == 6) {
            if (this.confirmState == 0) {
               this.confirmState = 1;
            }
         } else if (this.animTick2 == 7) {
            this.confirmState = 0;
            this.cellSize = 43;
         }
         break;
      case 41:
         this.fading = false;
         this.fillScreen(graphics, 0);
         graphics.setFont(font);
         graphics.setColor(-1);
         graphics.drawString("操作失败。", 120, 160, 17);
         graphics.drawString("确定", 0, 320, 36);
         if (isFireKey(this.animTick2) || this.animTick2 == 6) {
            this.confirmState = 0;
            // cameraTargetX holds the id of the screen the operation came from (35-40), which
            // decides where this result returns to.
            switch(this.cameraTargetX) {
            case 35:
               this.resetScripts();
               this.setScreen(2, false);
               break;
            case 36:
               this.cellSize = 43;
               break;
            case 37:
               this.cursorIndex = 1;
               this.cellSize = 22;
               break;
            case 38:
               this.cellSize = 43;
               break;
            case 39:
               this.cellSize = 43;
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
         if (isFireKey(this.animTick2) || this.animTick2 == 6) {
            switch(this.cameraTargetX) {
            case 35:
               this.resetScripts();
               if (!this.tutorialDone) {
                  this.cellSize = 17;
               } else {
                  this.cellSize = 3;
               }
               break;
            case 36:
               this.cellSize = 43;
               break;
            case 37:
               this.cursorIndex = 1;
               this.cellSize = 22;
               break;
            case 38:
               this.cellSize = 43;
               break;
            case 39:
               // Option 39 takes effect here by filling the player's rage to its maximum.
               this.player.rage = this.player.maxRage;
               this.cellSize = 43;
               break;
            case 40:
               // The revive item is spent once and play resumes with the player put into state
               // 2816.
               this.reviveItem.consume();
               this.cellSize = 3;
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
                  this.animTick2 = 5;
               }

               if (row == this.cursorIndex) {
                  this.drawMirrored(graphics, this.getImage(37), textX - this.animTick % 4 - 8, top + this.cursorIndex * rowHeight + (rowHeight >> 1) - 7, 0);
               }
            }

            this.drawHudImage(graphics, 3, this.getImage(1), 320);
            this.handleDirectionKey(this.animTick2, items.length - 1, 1);
            if (isKeyCode7(this.animTick2)) {
               this.cellSize = 3;
            } else if (isFireKey(this.animTick2)) {
               switch(this.cursorIndex) {
               case 0:
                  // Every option here needs activationItem purchased first. An option that is
                  // already owned only shows a message. Otherwise its confirm screen opens (39, 36
                  // or 38), and key code 7 there returns to this menu.
                  if (!this.activationItem.isPurchased()) {
                     this.showMessage("未激活游戏，功能暂未开启", 40);
                  } else if (this.functionList.isPurchased()) {
                     this.showMessage("已获得当前关卡无限怒气", 40);
                  } else {
                     this.cellSize = 39;
                  }
                  break;
               case 1:
                  if (!this.activationItem.isPurchased()) {
                     this.showMessage("未激活游戏，功能暂未开启", 40);
                  } else if (this.effect3.isPurchased()) {
                     this.showMessage("已获得攻击永久加倍", 40);
                  } else {
                     this.cellSize = 36;
                  }
                  break;
               case 2:
                  if (!this.activationItem.isPurchased()) {
                     this.showMessage("未激活游戏，功能暂未开启", 40);
                  } else if (this.effect2.isPurchased()) {
                     this.showMessage("已获得防御永久加倍", 40);
                  } else {
                     this.cellSize = 38;
                  }
                  break;
               case 3:
                  this.cellSize = 3;
                  break;
               default:
                  break;
               }

               this.animTick2 = 0;
            }
            break;
         }
      default:
         break;
      }

      // The key code is cleared after every frame so each press is handled by exactly one paint.
      this.animTick2 = 0;
   }
}
