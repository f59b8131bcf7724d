import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
   private Layer layer1;
   private Layer layer2;
   private Layer layer3;
   private String statusText;
   private int tick;
   private int selectedIndex;
   private int difficulty = 2;
   private static int[] colorTable;
   private int scrollOffset;
   private int cursorIndex;
   private int cooldown;
   private int animFrame;
   private int cursorX;
   private int cursorY;
   private int cameraTargetX;
   private int paddingWords;
   private int maxLines;
   public String message;
   private int lives;
   private Sprite player;
   private byte comboCount;
   private boolean dying;
   private int scrollX2;
   private byte phase;
   private Sprite targetActor;
   private int actionTimer;
   private int actionDuration;
   private int mode;
   public boolean paused2;
   public int score2;
   public static int cameraY;
   private boolean inputLocked;
   private boolean hasPrompt;
   private static Hashtable cache;
   private boolean eating;

   // Moves a sprite into a new state and sets its motion and animation according to its type.
   private void updateState(Sprite sp, Sprite other, short state) {
      // A request for the state the sprite is already in does nothing, with one exception: state
      // 16 restarts once its animation has finished. Re-entering any other state never resets
      // stateTime or the frame.
      if (sp.state != state || sp.state == 16 && sp.animDone) {
         sp.prevState = sp.state;
         // prevState must be saved before state is overwritten. From here on sp.state holds the
         // new state, which the later "sp.state == 5" tests rely on.
         sp.state = state;
         sp.stateTime = 0;
         // "break SEGMENT" leaves the outer type switch. A plain break inside an inner switch
         // lands on the "break SEGMENT" that follows it, with the same effect.
         SEGMENT:
         switch (sp.type) {
            case 0:
            case 27:
               // Every state change of these types clears the combo count, including a change back
               // to idle.
               this.comboCount = 0;
               switch(state) {
                  case 0:
                     sp.vx = 0;
                     sp.gravity = 0;
                     sp.vz = 0;
                     sp.vy = 0;
                     this.setSpriteFrame(sp, 0, sp.getDirection(), true);
                     break SEGMENT;
                  case 1:
                     // Only exact values 1 and 2 set vx. A diagonal such as 6 (2 | 4) takes the
                     // vertical branch, so it gets vy -2 and keeps its previous vx.
                     if (sp.getDirection() == 2) {
                        sp.vx = 4;
                     } else if (sp.getDirection() == 1) {
                        sp.vx = -4;
                     } else if ((sp.getDirection() & 4) != 0) {
                        sp.vy = -2;
                     } else if ((sp.getDirection() & 8) != 0) {
                        sp.vy = 2;
                     }

                     this.setSpriteFrame(sp, 2, sp.getDirection(), false);
                     break SEGMENT;
                  case 2:
                     if (sp.getDirection() == 2) {
                        sp.vx = 8;
                        sp.vy = 0;
                     } else if (sp.getDirection() == 1) {
                        sp.vx = -8;
                        sp.vy = 0;
                     }

                     this.setSpriteFrame(sp, 3, sp.getDirection(), false);
                     break SEGMENT;
                  case 4:
                  case 5:
                     // The direction is rebuilt from scratch toward the target: a horizontal bit
                     // first, then a vertical bit ORed in. A target to the right and below gives 2
                     // | 8 = 10. Equal coordinates take the else branches, giving left and up (1 |
                     // 4 = 5).
                     if (sp.targetX > sp.posX) {
                        sp.setDirection(2);
                        sp.vx = 4;
                     } else {
                        sp.setDirection(1);
                        sp.vx = -4;
                     }

                     if (sp.targetY > sp.posY) {
                        sp.setDirection(sp.getDirection() | 8);
                        sp.vy = 2;
                     } else {
                        sp.setDirection(sp.getDirection() | 4);
                        sp.vy = -2;
                     }

                     // sp.state already holds the new state here, so this branch is taken on entry
                     // to state 5. Only vx is doubled, from 4 to 8 in magnitude; vy stays at 2.
                     if (sp.state == 5) {
                        sp.vx <<= 1;
                        this.setSpriteFrame(sp, 3, sp.getDirection(), true);
                     } else {
                        this.setSpriteFrame(sp, 2, sp.getDirection(), true);
                     }
                     break SEGMENT;
                  case 7:
                     if (sp.getDirection() == 2) {
                        sp.vx = 14;
                     } else if (sp.getDirection() == 1) {
                        sp.vx = -14;
                     }

                     this.setSpriteFrame(sp, 5, sp.getDirection(), false);
                     break SEGMENT;
                  case 9:
                     this.setSpriteFrame(sp, 27, sp.getDirection(), true);
                     System.out.println("**SPT_FREE_KNEEL-----------------------------------------------");
                     break SEGMENT;
                  case 17:
                     if (sp.getDirection() == 2) {
                        sp.vx = 8;
                        sp.vy = 0;
                     } else if (sp.getDirection() == 1) {
                        sp.vx = -8;
                        sp.vy = 0;
                     }

                     this.setSpriteFrame(sp, 36, sp.getDirection(), false);
                     break SEGMENT;
                  case 18:
                     this.setSpriteFrame(sp, 41, sp.getDirection(), true);
                     break SEGMENT;
                  case 256:
                     this.setSpriteFrame(sp, 6, sp.getDirection(), true);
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

                     this.setSpriteFrame(sp, 7, sp.getDirection(), true);
                     break SEGMENT;
                  case 258:
                     sp.gravity = 3;
                     this.setSpriteFrame(sp, 8, sp.getDirection(), true);
                     break SEGMENT;
                  case 259:
                     sp.vx = 0;
                     sp.gravity = 0;
                     sp.vz = 0;
                     sp.vy = 0;
                     this.setSpriteFrame(sp, 10, sp.getDirection(), true);
                     break SEGMENT;
                  case 512:
                     // Which resume routine runs depends on the eating flag at the moment of the
                     // state change.
                     if (this.eating) {
                        this.resumePlayerI();
                     } else {
                        this.resumePlayerC();
                     }

                     this.setSpriteFrame(sp, 15, sp.getDirection(), true);
                     break SEGMENT;
                  case 513:
                     this.setSpriteFrame(sp, 16, sp.getDirection(), true);
                     break SEGMENT;
                  case 514:
                     this.setSpriteFrame(sp, 17, sp.getDirection(), true);
                     break SEGMENT;
                  case 515:
                     this.setSpriteFrame(sp, 18, sp.getDirection(), true);
                     break SEGMENT;
                  case 516:
                     this.setSpriteFrame(sp, 19, sp.getDirection(), true);
                     break SEGMENT;
                  case 517:
                     this.setShake(1, 5, true);
                     this.setGroupFlag(false);
                     this.setSpriteFrame(sp, 31, sp.getDirection(), true);
                     break SEGMENT;
                  case 518:
                     // While hasPrompt is set, the sprite does not slide; only the shake and the
                     // frame apply.
                     if (!this.hasPrompt) {
                        sp.vx = (sp.getDirection() & 2) != 0 ? 5 : -5;
                     }

                     this.setShake(2, 5, true);
                     this.setGroupFlag(false);
                     this.setSpriteFrame(sp, 32, sp.getDirection(), true);
                     this.resumePlayerB();
                     break SEGMENT;
                  case 520:
                     // Type 27 always takes the second resume path, even while a prompt is active.
                     if (this.hasPrompt && sp.type != 27) {
                        this.resumePlayerE();
                     } else {
                        this.resumePlayerG();
                     }

                     this.resetBall(sp, 0);
                     this.setGroupFlag(true);
                     this.setSpriteFrame(sp, 35, sp.getDirection(), true);
                     break SEGMENT;
                  case 521:
                     if (this.hasPrompt && sp.type != 27) {
                        this.resumePlayerF();
                     } else {
                        this.resumePlayerH();
                     }

                     this.resetBall(sp, 0);
                     this.setGroupFlag(true);
                     this.setSpriteFrame(sp, 35, sp.getDirection(), true);
                     break SEGMENT;
                  case 529:
                     this.player.actionCount = 0;
                     this.actionDuration = 0;
                     sp.vz = -12;
                     sp.gravity = 4;
                     sp.vx = (sp.getDirection() & 2) != 0 ? 10 : -10;
                     // The path from the current position to the next one is checked against tile
                     // flags. If the path is flagged, the horizontal push is dropped so the leap
                     // never starts into a flagged tile. vy is whatever the sprite already had.
                     if (this.isFlagSet(this.scanTiles(sp.posX, sp.posX + sp.vx, sp.posY, sp.posY + sp.vy))) {
                        sp.vx = 0;
                     }

                     this.setSpriteFrame(sp, 4, sp.getDirection(), true);
                     break SEGMENT;
                  case 530:
                     this.player.actionCount = 0;
                     this.actionDuration = 0;
                     this.setSpriteFrame(sp, 11, sp.getDirection(), true);
                     break SEGMENT;
                  case 531:
                     this.setSpriteFrame(sp, 13, sp.getDirection(), true);
                     break SEGMENT;
                  case 532:
                     this.setSpriteFrame(sp, 14, sp.getDirection(), true);
                     break SEGMENT;
                  case 546:
                     sp.vx = (sp.getDirection() & 2) != 0 ? 10 : -10;
                     sp.vz = 0;
                     this.setSpriteFrame(sp, 33, sp.getDirection(), true);
                     break SEGMENT;
                  case 551:
                     sp.vx = (sp.getDirection() & 2) != 0 ? 5 : -5;
                     sp.vz = 0;
                     this.setSpriteFrame(sp, 36, sp.getDirection(), true);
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
                        this.steerGhost(other, sp);
                        if (other.type != 6 && (other.type == 2 || other.type == 3)) {
                           this.placeHpBar(sp, true, 1);
                        } else {
                           this.placeHpBar(sp, true, 1);
                        }

                        this.setSpriteFrame(sp, 22, sp.getDirection(), true);
                        break SEGMENT;
                     }
                     break SEGMENT;
                  case 770:
                  case 771:
                     sp.setDirection(other.getDirection());
                     sp.vy = 0;
                     sp.gravity = 3;
                     sp.vz = -13;
                     // The sprite takes the other sprite's facing and then turns to face it, but
                     // vx follows the other sprite's facing. If the other sprite faces right (2),
                     // this sprite faces left (1) and moves +8, so it is knocked away while
                     // looking back at the hitter.
                     if ((sp.getDirection() & 2) != 0) {
                        sp.setDirection(1);
                        sp.vx = 8;
                     } else if ((sp.getDirection() & 1) != 0) {
                        sp.setDirection(2);
                        sp.vx = -8;
                     }

                     if (!this.handleCollision(sp, other)) {
                        // The push is cancelled if either the path or the tile already under the
                        // sprite is flagged. This keeps a sprite standing on such a tile from
                        // being driven further along it.
                        if (this.isFlagSet(this.scanTiles(sp.posX, sp.posX + sp.vx, sp.posY, sp.posY + sp.vy))
                           || this.isFlagSet(this.tileValueAt(sp.posX, sp.posY))) {
                           sp.vx = 0;
                        }

                        this.setSpriteFrame(sp, 24, sp.getDirection(), true);
                        if (other.type == 3 || other.type == 2) {
                           this.placeHpBar(sp, true, 1);
                           break SEGMENT;
                        }

                        this.placeHpBar(sp, true, 1);
                        break SEGMENT;
                     }
                     break SEGMENT;
                  case 772:
                     sp.gravity = 3;
                     sp.vz = -6;
                     // The sign of the current vx is kept and its size is reset to 4, so a sprite
                     // at rest (vx 0) goes left.
                     if (sp.vx > 0) {
                        sp.vx = 4;
                     } else {
                        sp.vx = -4;
                     }

                     // Both branches show frame 25; vx is zeroed only when the path or the current
                     // tile is flagged.
                     if (!this.isFlagSet(this.scanTiles(sp.posX, sp.posX + sp.vx, sp.posY, sp.posY + sp.vy))
                        && !this.isFlagSet(this.tileValueAt(sp.posX, sp.posY))) {
                        this.setSpriteFrame(sp, 25, sp.getDirection(), true);
                        break SEGMENT;
                     }

                     sp.vx = 0;
                     this.setSpriteFrame(sp, 25, sp.getDirection(), true);
                     break SEGMENT;
                  case 773:
                     sp.setDirection(other.getDirection());
                     sp.vy = 0;
                     sp.gravity = 4;
                     // posY is replaced before the launch, so the arc starts from the value
                     // toPixels returns for this x, not from the sprite's own depth.
                     sp.posY = this.toPixels(sp.posX, 15)[1];
                     sp.vz = -15;
                     if ((sp.getDirection() & 2) != 0) {
                        sp.setDirection(1);
                        sp.vx = 8;
                     } else if ((sp.getDirection() & 1) != 0) {
                        sp.setDirection(2);
                        sp.vx = -8;
                     }

                     this.setSpriteFrame(sp, 24, sp.getDirection(), true);
                     if (other.type == 3 || other.type == 2) {
                        this.placeHpBar(sp, true, 1);
                        break SEGMENT;
                     }

                     this.placeHpBar(sp, true, 1);
                     break SEGMENT;
                  case 1024:
                     this.setSpriteFrame(sp, 28, sp.getDirection(), true);
                     break SEGMENT;
                  case 1280:
                     this.setSpriteFrame(sp, 12, sp.getDirection(), true);
                     break SEGMENT;
                  case 2048:
                     this.setSpriteFrame(sp, 27, sp.getDirection(), true);
                     break SEGMENT;
                  case 2049:
                     break SEGMENT;
                  case 2816:
                     this.scrollX2 = 50;
                     this.dying = true;
                     --sp.lives;
                     sp.hp = sp.maxHp;
                     // Losing a life refills hp to maxHp and moves posZ to the shared cameraY
                     // before switching to state 258. Lives are decremented with no lower bound in
                     // this method.
                     sp.posZ = cameraY;
                     // In this branch the state is changed a second time during the same call.
                     // This uses setState, not a direct recursive updateState.
                     this.setState(sp, (short)258);
                     // vx is cleared after the setState call returns, so the zero holds whatever
                     // that transition assigns.
                     sp.vx = 0;
                     break;
                  case 3840:
                     this.setSpriteFrame(sp, 29, sp.getDirection(), true);
                     break SEGMENT;
               }
               break SEGMENT;
            case 1:
               this.interact(sp, other, state);
               break SEGMENT;
            case 2:
               switch(state) {
                  case 0:
                     sp.vx = 0;
                     sp.gravity = 0;
                     sp.vz = 0;
                     sp.vy = 0;
                     // Only the left or right bit is kept when going idle, so a diagonal facing
                     // collapses to 1 or 2.
                     if ((sp.getDirection() & 2) != 0) {
                        sp.setDirection(2);
                     } else {
                        sp.setDirection(1);
                     }

                     this.setSpriteFrame(sp, 0, sp.getDirection(), true);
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

                     this.setSpriteFrame(sp, 1, sp.getDirection(), false);
                     break SEGMENT;
                  case 2:
                     if ((sp.getDirection() & 2) != 0) {
                        sp.vx = 6;
                     } else if ((sp.getDirection() & 1) != 0) {
                        sp.vx = -6;
                     }

                     if ((sp.getDirection() & 4) != 0) {
                        sp.vy = -3;
                     } else if ((sp.getDirection() & 8) != 0) {
                        sp.vy = 3;
                     }

                     this.setSpriteFrame(sp, 1, sp.getDirection(), false);
                     break SEGMENT;
                  case 0x0004:
                  case 0x0005:
                     if (sp.targetX > sp.posX) {
                        sp.setDirection(2);
                        sp.vx = 4;
                     } else {
                        sp.setDirection(1);
                        sp.vx = -4;
                     }

                     if (sp.targetY > sp.posY) {
                        sp.setDirection(sp.getDirection() | 8);
                        sp.vy = 2;
                     } else {
                        sp.setDirection(sp.getDirection() | 4);
                        sp.vy = -2;
                     }

                     if (sp.state == 5) {
                        sp.vx <<= 1;
                        this.setSpriteFrame(sp, 1, sp.getDirection(), true);
                     } else {
                        this.setSpriteFrame(sp, 1, sp.getDirection(), true);
                     }
                     break SEGMENT;
                  case 6:
                     this.setSpriteFrame(sp, 1, sp.getDirection(), true);
                     break SEGMENT;
                  case 16:
                     if (!this.handleCollision(sp, other)) {
                        this.setSpriteFrame(sp, 14, sp.getDirection(), true);
                        this.placeHpBar(sp, true, 1);
                        break SEGMENT;
                     }
                     break SEGMENT;
                  case 512:
                     break SEGMENT;
                  case 517:
                     this.setSpriteFrame(sp, 15, sp.getDirection(), true);
                     break SEGMENT;
                  case 533:
                     int[] pos = this.toPixels(38, 8);
                     sp.targetX = pos[0];
                     sp.targetY = pos[1];
                     sp.vx = -8;
                     sp.setDirection(1);
                     this.setSpriteFrame(sp, 2, sp.getDirection(), true);
                     break SEGMENT;
                  case 545:
                     this.setSpriteFrame(sp, 16, sp.getDirection(), true);
                     break SEGMENT;
                  case 768:
                     if (other.type == 0 && (other.getDirection() & 2) != 0) {
                        sp.setDirection(1);
                     } else {
                        sp.setDirection(2);
                     }

                     if (!this.handleCollision(sp, other)) {
                        this.steerGhost(other, sp);
                        this.setSpriteFrame(sp, 4, sp.getDirection(), true);
                        this.placeHpBar(sp, false, 1);
                        break SEGMENT;
                     }
                     break SEGMENT;
                  case 769:
                     if (other.type == 0 && (other.getDirection() & 2) != 0) {
                        sp.setDirection(1);
                     } else {
                        sp.setDirection(2);
                     }

                     if (!this.handleCollision(sp, other)) {
                        this.steerGhost(other, sp);
                        this.stepMotion(sp);
                        this.setSpriteFrame(sp, 3, sp.getDirection(), true);
                        this.placeHpBar(sp, true, 1);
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

                        this.placeHpBar(sp, false, 1);
                     } else {
                        // With no other sprite, the complemented direction flips the facing test.
                        // A sprite facing right (2) fails the "& 2" check and passes "& 1", so it
                        // ends up facing right again with vx -8. The sprite keeps its facing and
                        // is pushed backwards.
                        sp.setDirection(~sp.getDirection());
                     }

                     sp.vy = 0;
                     sp.gravity = 3;
                     sp.vz = -13;
                     if ((sp.getDirection() & 2) != 0) {
                        sp.setDirection(1);
                        sp.vx = 8;
                     } else if ((sp.getDirection() & 1) != 0) {
                        sp.setDirection(2);
                        sp.vx = -8;
                     }

                     if (this.isFlagSet(this.scanTiles(sp.posX, sp.posX + sp.vx, sp.posY, sp.posY + sp.vy))
                        || this.isFlagSet(this.tileValueAt(sp.posX, sp.posY))) {
                        sp.vx = 0;
                     }

                     // The two knockback states share the physics and differ only in the frame:
                     // 771 shows frame 6 and 770 shows frame 5.
                     if (state == 771) {
                        this.setSpriteFrame(sp, 6, sp.getDirection(), true);
                     } else {
                        this.setSpriteFrame(sp, 5, sp.getDirection(), true);
                     }
                     break SEGMENT;
                  case 772:
                     sp.gravity = 3;
                     sp.vz = -6;
                     if (sp.vx > 0) {
                        sp.vx = 4;
                     } else {
                        sp.vx = -4;
                     }

                     if (this.isFlagSet(this.scanTiles(sp.posX, sp.posX + sp.vx, sp.posY, sp.posY + sp.vy))) {
                        sp.vx = 0;
                     }

                     this.setSpriteFrame(sp, 11, sp.getDirection(), true);
                     break SEGMENT;
                  case 1536:
                     sp.vx = 0;
                     sp.vy = 0;
                     // The sprite is held in front of the player at the same depth (posY), 6 units
                     // higher on the z axis, and faces back toward the player. With width 20 it
                     // sits 10 px ahead of the player's posX on the side the player faces.
                     sp.posZ = this.player.posZ - 6;
                     sp.posY = this.player.posY;
                     if ((this.player.getDirection() & 2) != 0) {
                        sp.setDirection(1);
                        sp.posX = this.player.posX + (sp.width >> 1);
                     } else {
                        sp.setDirection(2);
                        sp.posX = this.player.posX - (sp.width >> 1);
                     }

                     this.setSpriteFrame(sp, 7, sp.getDirection(), true);
                     break SEGMENT;
                  case 1537:
                     if ((this.player.getDirection() & 2) != 0) {
                        sp.setDirection(2);
                        sp.vx = 4;
                     } else {
                        sp.setDirection(1);
                        sp.vx = -4;
                     }

                     sp.posX = this.player.posX;
                     // Each entry into 1537 raises the sprite another 12 on the z axis from
                     // wherever it was held, and snaps its x to the player's.
                     sp.posZ -= 12;
                     if (this.isFlagSet(this.scanTiles(sp.posX, sp.posX + sp.vx, sp.posY, sp.posY + sp.vy))) {
                        sp.vx = 0;
                     }

                     this.setSpriteFrame(sp, 9, sp.getDirection(), true);
                     break SEGMENT;
                  case 1538:
                     sp.gravity = 6;
                     sp.vz = -10;
                     // The throw direction comes from the player's facing, not the sprite's. A
                     // player facing right throws it at +14.
                     if ((this.player.getDirection() & 2) != 0) {
                        sp.vx = 14;
                     } else {
                        sp.vx = -14;
                     }

                     if (!this.handleCollision(sp, other)) {
                        this.setSpriteFrame(sp, 10, sp.getDirection(), true);
                        break SEGMENT;
                     }
                     break SEGMENT;
                  case 1539:
                     this.setShake(5, 1, true);
                     sp.gravity = 3;
                     sp.vz = -6;
                     if ((sp.getDirection() & 2) != 0) {
                        sp.vx = 4;
                     } else {
                        sp.vx = -4;
                     }

                     if (this.isFlagSet(this.scanTiles(sp.posX, sp.posX + sp.vx, sp.posY, sp.posY + sp.vy))) {
                        sp.vx = 0;
                     }

                     this.setSpriteFrame(sp, 11, sp.getDirection(), true);
                     break SEGMENT;
                  case 1542:
                     this.setSpriteFrame(sp, 8, sp.getDirection(), true);
                     this.placeHpBar(sp, false, 1);
                     // Collision handling here runs only while phase is below 3. Its result is not
                     // used; the frame and HP bar are already set.
                     if (this.phase < 3) {
                        this.handleCollision(sp, other);
                        break SEGMENT;
                     }
                     break SEGMENT;
                  case 1792:
                     this.setSpriteFrame(sp, 11, sp.getDirection(), true);
                     break SEGMENT;
                  case 2048:
                     this.setSpriteFrame(sp, 12, sp.getDirection(), true);
                     break SEGMENT;
                  case 3840:
                     // A null spawnList spawns nothing. Otherwise every entry is spawned in array
                     // order, before the final frame is set.
                     if (sp.spawnList != null) {
                        for(int i = 0; i < sp.spawnList.length; ++i) {
                           this.spawnEntity(sp, sp.spawnList[i]);
                        }
                     }

                     this.setSpriteFrame(sp, 13, sp.getDirection(), true);
                     break SEGMENT;
                  default:
                     this.setSpriteFrame(sp, 0, sp.getDirection(), true);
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
               this.setStateAnimation(sp, other, state);
               break SEGMENT;
            case 9:
               this.interact(sp, other, state);
               break SEGMENT;
            case 10:
               this.setAltStateAnimation(sp, other, state);
               break SEGMENT;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
               switch(state) {
                  case 0:
                     sp.vx = 0;
                     sp.gravity = 0;
                     sp.vz = 0;
                     sp.vy = 0;
                     if ((sp.getDirection() & 2) != 0) {
                        sp.setDirection(2);
                     } else {
                        sp.setDirection(1);
                     }

                     this.setSpriteFrame(sp, 0, sp.getDirection(), true);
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

                     this.setSpriteFrame(sp, 1, sp.getDirection(), false);
                     break SEGMENT;
                  case 0x0004:
                  case 0x0005:
                     if (sp.targetX > sp.posX) {
                        sp.setDirection(2);
                        sp.vx = 4;
                     } else {
                        sp.setDirection(1);
                        sp.vx = -4;
                     }

                     if (sp.targetY > sp.posY) {
                        sp.setDirection(sp.getDirection() | 8);
                        sp.vy = 2;
                     } else {
                        sp.setDirection(sp.getDirection() | 4);
                        sp.vy = -2;
                     }

                     if (sp.state == 5) {
                        sp.vx <<= 1;
                        this.setSpriteFrame(sp, 1, sp.getDirection(), true);
                     } else {
                        this.setSpriteFrame(sp, 1, sp.getDirection(), true);
                     }
                     break SEGMENT;
                  case 0x0006:
                     this.setSpriteFrame(sp, 1, sp.getDirection(), true);
                     break SEGMENT;
                  case 0x0008:
                     this.setSpriteFrame(sp, 26, sp.getDirection(), true);
                     break SEGMENT;
                  case 0x0009:
                     this.setSpriteFrame(sp, 27, sp.getDirection(), true);
                     break SEGMENT;
                  case 0x0010:
                     if (!this.handleCollision(sp, other)) {
                        this.setSpriteFrame(sp, 14, sp.getDirection(), true);
                        this.placeHpBar(sp, true, 1);
                     }
                     break SEGMENT;
                  case 18:
                     this.setSpriteFrame(sp, 31, sp.getDirection(), true);
                     break SEGMENT;
                  case 19:
                     this.setSpriteFrame(sp, 30, sp.getDirection(), true);
                     break SEGMENT;
                  case 512:
                     this.setSpriteFrame(sp, 4, sp.getDirection(), true);
                     break SEGMENT;
                  case 0x0205:
                     this.setSpriteFrame(sp, 19, sp.getDirection(), true);
                     break SEGMENT;
                  case 518:
                     if (sp.type == 11 || sp.type == 13 || sp.type == 15 || sp.type == 16) {
                        this.setSpriteFrame(sp, 22, sp.getDirection(), true);
                        if (sp.type == 13) {
                           // Directions 2, 6 and 10 all carry the right bit, so any right-facing
                           // sprite, diagonal or not, is pushed +10; every other direction gives
                           // -10.
                           sp.vx = !(sp.getDirection() == 2 || sp.getDirection() == 6 || sp.getDirection() == 10) ? -10 : 10;
                           break SEGMENT;
                        }
                        break SEGMENT;
                     }

                     this.setSpriteFrame(sp, 20, sp.getDirection(), true);
                     break SEGMENT;
                  case 0x0207:
                     this.setSpriteFrame(sp, 24, sp.getDirection(), true);
                     if (sp.type == 12) {
                        sp.vx = !(sp.getDirection() == 2 || sp.getDirection() == 6 || sp.getDirection() == 10) ? -10 : 10;
                        break SEGMENT;
                     }
                     break SEGMENT;
                  case 520:
                     this.setSpriteFrame(sp, 18, sp.getDirection(), true);
                     break SEGMENT;
                  case 0x0209:
                     if (sp.type == 11 || sp.type == 13 || sp.type == 14 || sp.type == 15 || sp.type == 16) {
                        this.setSpriteFrame(sp, 21, sp.getDirection(), true);
                        break SEGMENT;
                     }

                     this.setSpriteFrame(sp, 19, sp.getDirection(), true);
                     break SEGMENT;
                  case 528:
                     this.setSpriteFrame(sp, 25, sp.getDirection(), true);
                     break SEGMENT;
                  case 531:
                     this.setSpriteFrame(sp, 2, sp.getDirection(), true);
                     break SEGMENT;
                  case 533:
                     int[] pos = this.toPixels(38, 8);
                     sp.targetX = pos[0];
                     sp.targetY = pos[1];
                     sp.vx = -12;
                     sp.setDirection(1);
                     this.setSpriteFrame(sp, 2, sp.getDirection(), true);
                     this.setShake(2, 1, true);
                     break SEGMENT;
                  case 0x0216:
                     sp.setDirection(1);
                     sp.vy = 0;
                     sp.gravity = 3;
                     sp.posY = this.toPixels(sp.posX, 15)[1];
                     sp.vz = -13;
                     sp.vx = -9;
                     this.setSpriteFrame(sp, 1, 1, true);
                     break SEGMENT;
                  case 0x0221:
                     sp.vx = 0;
                     this.setShake(2, 2, true);
                     this.setSpriteFrame(sp, 20, sp.getDirection(), true);
                     break SEGMENT;
                  case 0x0222:
                     // Types 11 and 16 lunge at ±10 with a shake. Type 13 stops. Other types
                     // change only their frame.
                     if (sp.type != 11 && sp.type != 16) {
                        if (sp.type == 13) {
                           sp.vz = 0;
                           // vx is zeroed before it is passed to setMotion, so type 13 stops
                           // horizontally.
                           sp.vx = 0;
                           this.setMotion(sp, sp.vx, 0, 0, 0);
                        }
                     } else {
                        sp.vx = !(sp.getDirection() == 2 || sp.getDirection() == 6 || sp.getDirection() == 10) ? -10 : 10;
                        this.setMotion(sp, sp.vx, 0, 0, 0);
                        this.setShake(2, 1, true);
                     }

                     this.setSpriteFrame(sp, 23, sp.getDirection(), true);
                     break SEGMENT;
                  case 768:
                     if (other.type == 0 && (other.getDirection() & 2) != 0) {
                        sp.setDirection(1);
                     } else {
                        sp.setDirection(2);
                     }

                     if (!this.handleCollision(sp, other)) {
                        this.steerGhost(other, sp);
                        this.setSpriteFrame(sp, 7, sp.getDirection(), true);
                        this.placeHpBar(sp, false, 1);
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
                        this.steerGhost(this.player, sp);
                        this.stepMotion(sp);
                        this.setSpriteFrame(sp, 6, sp.getDirection(), true);
                        this.placeHpBar(sp, true, 1);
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

                        this.placeHpBar(sp, false, 1);
                     } else {
                        // As in the other knockback, complementing with no other sprite keeps the
                        // sprite's facing and sends it backwards. Facing left (1) gives direction
                        // 1 and vx +8.
                        sp.setDirection(~sp.getDirection());
                     }

                     sp.vy = 0;
                     sp.gravity = 3;
                     sp.vz = -13;
                     if ((sp.getDirection() & 2) != 0) {
                        sp.setDirection(1);
                        sp.vx = 8;
                     } else if ((sp.getDirection() & 1) != 0) {
                        sp.setDirection(2);
                        sp.vx = -8;
                     }

                     if (this.isFlagSet(this.scanTiles(sp.posX, sp.posX + sp.vx, sp.posY, sp.posY + sp.vy))
                        || this.isFlagSet(this.tileValueAt(sp.posX, sp.posY))) {
                        sp.vx = 0;
                     }

                     if (state == 771) {
                        this.setSpriteFrame(sp, 9, sp.getDirection(), true);
                     } else {
                        this.setSpriteFrame(sp, 8, sp.getDirection(), true);
                     }
                     break SEGMENT;
                  case 772:
                     sp.gravity = 3;
                     sp.vz = -6;
                     if (sp.vx > 0) {
                        sp.vx = 4;
                     } else {
                        sp.vx = -4;
                     }

                     if (this.isFlagSet(this.scanTiles(sp.posX, sp.posX + sp.vx, sp.posY, sp.posY + sp.vy))) {
                        sp.vx = 0;
                     }

                     this.setSpriteFrame(sp, 15, sp.getDirection(), true);
                     break SEGMENT;
                  case 1536:
                     sp.vx = 0;
                     sp.vy = 0;
                     sp.posZ = this.player.posZ - 6;
                     sp.posY = this.player.posY;
                     if ((this.player.getDirection() & 2) != 0) {
                        sp.setDirection(1);
                        sp.posX = this.player.posX + (sp.width >> 1);
                     } else {
                        sp.setDirection(2);
                        sp.posX = this.player.posX - (sp.width >> 1);
                     }

                     this.setSpriteFrame(sp, 10, sp.getDirection(), true);
                     break SEGMENT;
                  case 1537:
                     if ((this.player.getDirection() & 2) != 0) {
                        sp.setDirection(2);
                        sp.vx = 4;
                     } else {
                        sp.setDirection(1);
                        sp.vx = -4;
                     }

                     sp.posX = this.player.posX;
                     sp.posZ -= 12;
                     if (this.isFlagSet(this.scanTiles(sp.posX, sp.posX + sp.vx, sp.posY, sp.posY + sp.vy))) {
                        sp.vx = 0;
                     }

                     this.setSpriteFrame(sp, 12, sp.getDirection(), true);
                     break SEGMENT;
                  case 1538:
                     sp.gravity = 6;
                     sp.vz = -10;
                     if ((this.player.getDirection() & 2) != 0) {
                        sp.vx = 14;
                     } else {
                        sp.vx = -14;
                     }

                     if (!this.handleCollision(sp, other)) {
                        this.setSpriteFrame(sp, 13, sp.getDirection(), true);
                        break SEGMENT;
                     }
                     break SEGMENT;
                  case 1539:
                     this.setShake(5, 1, true);
                     sp.gravity = 3;
                     sp.vz = -6;
                     if ((sp.getDirection() & 2) != 0) {
                        sp.vx = 4;
                     } else {
                        sp.vx = -4;
                     }

                     if (this.isFlagSet(this.scanTiles(sp.posX, sp.posX + sp.vx, sp.posY, sp.posY + sp.vy))) {
                        sp.vx = 0;
                     }

                     this.setSpriteFrame(sp, 15, sp.getDirection(), true);
                     break SEGMENT;
                  case 1542:
                     this.setSpriteFrame(sp, 11, sp.getDirection(), true);
                     this.placeHpBar(sp, false, 1);
                     if (this.phase < 3) {
                        this.handleCollision(sp, other);
                        break SEGMENT;
                     }
                     break SEGMENT;
                  case 1792:
                     this.setSpriteFrame(sp, 15, sp.getDirection(), true);
                     break SEGMENT;
                  case 2048:
                     this.setSpriteFrame(sp, 16, sp.getDirection(), true);
                     break SEGMENT;
                  case 3840:
                     if (sp.spawnList != null) {
                        for(int i = 0; i < sp.spawnList.length; ++i) {
                           this.spawnEntity(sp, sp.spawnList[i]);
                        }
                     }

                     this.setSpriteFrame(sp, 17, sp.getDirection(), true);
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
                     this.setSpriteFrame(sp, 1, sp.getDirection(), true);
                     this.placeHpBar(sp, true, 1);
                     // Only a positive hp is reduced, so repeated hits stop lowering it once it
                     // reaches zero. A single hit can still overshoot: 10 becomes -10.
                     if (sp.hp > 0) {
                        sp.hp -= 20;
                     }
                     break SEGMENT;
                  case 3840:
                     this.setSpriteFrame(sp, 2, sp.getDirection(), true);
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
                     sp.posY += 32 + this.randomRange(0, 2, 8);
                     this.setSpriteFrame(sp, 1, sp.getDirection(), true);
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
                     this.setSpriteFrame(sp, 2, sp.getDirection(), true);
                     break SEGMENT;
                  case 529:
                     sp.vx = 0;
                     sp.gravity = 0;
                     sp.vz = 0;
                     sp.vy = 0;
                     this.setSpriteFrame(sp, 0, sp.getDirection(), true);
                     break SEGMENT;
                  case 3840:
                     this.setSpriteFrame(sp, 3, sp.getDirection(), true);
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
                     // zeroed stateTime from the top of the method are already stored.
                     return;
                  case 257:
                     sp.vz = -15;
                     sp.gravity = 3;
                     break;
                  case 258:
                     sp.gravity = 3;
                     break;
                  case 259:
                     sp.vx = 0;
                     sp.gravity = 0;
                     sp.vz = 0;
                     sp.vy = 0;
                     break;
                  case 1024:
                     break;
                  default:
                     // Any state not listed keeps its bookkeeping but gets no motion or frame
                     // change.
                     break SEGMENT;
               }
               // All listed states share the frame stored in animIds[1], so animIds must have at
               // least two entries for these types.
               this.setSpriteFrame(sp, sp.animIds[1], sp.getDirection(), true);
               break SEGMENT;
            case 48:
               switch(state) {
                  case 0:
                     this.setSpriteFrame(sp, 0, sp.getDirection(), true);
                     break SEGMENT;
                  case 1:
                     this.setSpriteFrame(sp, 1, sp.getDirection(), true);
                     break SEGMENT;
                  case 2:
                     this.setSpriteFrame(sp, 2, sp.getDirection(), true);
                     break SEGMENT;
                  case 3:
                     this.setSpriteFrame(sp, 3, sp.getDirection(), true);
                     break SEGMENT;
                  case 4:
                     this.setSpriteFrame(sp, 4, sp.getDirection(), true);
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
}
