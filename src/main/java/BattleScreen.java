/*
 * Runs one two-fighter match. update advances the round state machine each tick, and paint draws
 * the stage, fighters, projectiles, effects and HUD. onCommand prepares the battle: command 1
 * builds the fighters and their sprites, and command 2 then starts the rounds. setState only
 * records nextState, which update applies when it next starts, and stateTimer counts the paints of
 * the round-start and round-end banners. Projectiles are int arrays in two static Vectors: update
 * moves them, checkProjectileHits applies their damage, and drawHitboxes draws and ages them. Each
 * method first compares one of the static fields p1..p4 with an entry of GuardTable.values and
 * returns at once with a default when they differ.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
  /**
   * Set to GameScreen.instance; supplies pendingSelection and heroSpriteMode, and receives
   * GameScreen state changes.
   */
  GameScreen manager;
  static Random random = new Random();
  static Scroller stage;
  /**
   * Index 0 takes key input through onKey; index 1 acts through think(fighters[0]) in update.
   */
  static Fighter2[] fighters = new Fighter2[2];
  public static final byte STATE_INIT = 0, STATE_READY = 1, STATE_FIGHT = 2, STATE_ROUND_END = 3, STATE_KO = 6, STATE_RESULT = 7;
  /**
   * update acts on state; setState writes nextState, and prevState keeps the state that was
   * replaced.
   */
  static byte state = 0, nextState = 0, prevState = 0;
  /**
   * Ticks left in a throw struggle; while positive, update calls updateCountdown instead of the
   * hit checks and paint shows the timer icon.
   */
  public int countdown = 0;
  /**
   * Centre of the current throw struggle, used to place both fighters and the timer icon.
   */
  int cameraX;
  /**
   * A throw starts only when the fighters' centres are closer than this.
   */
  public static final int collisionRange = 60;
  public static final byte SIDE_LEFT = 0, SIDE_RIGHT = 1;
  /**
   * Intro step counter read by advanceIntro.
   */
  int actionCount;
  /**
   * roundsPlayed picks the round digit cell in drawRoundStart; roundClock counts ticks and shows
   * as seconds after division by 10; difficulty indexes a three-entry table in updateCountdown.
   */
  static int roundsPlayed, roundClock, difficulty = 1;

  /**
   * Paints since the last setState; drawRoundStart and drawRoundEnd time their banners with it.
   */
  static byte stateTimer = 0;

  /**
   * Source rects {x, y, w, h} of the struggle icon, alternated each paint.
   */
  byte[][] timerIconFrames = {
      { 0, 0, 41, 25 },
      { 0, 25, 41, 16 } };

  /**
   * Rects {x, y, w, h} in image 32: drawHud uses 0 and 1 for the panels, the y of 2 and 3 for the
   * health layers, 5 and 6 alternately for low health, 7 per special charge and 8 per round win.
   */
  short[][] hudSprites = {

      { 0, 0, 120, 35 },
      { 0, 35, 120, 17 },
      { 0, 52, 96, 4 },
      { 0, 56, 96, 4 },
      { 15, 61, 71, 6 },
      { 15, 67, 58, 4 },
      { 15, 71, 58, 4 },
      { 115, 71, 5, 4 },
      { 0, 61, 14, 14 }

  };

  /**
   * Hitbox arrays laid out as in addHitbox; entries in firstHitboxes strike fighter 1 and entries
   * in secondHitboxes strike fighter 0.
   */
  static Vector firstHitboxes = new Vector(), secondHitboxes = new Vector();

  /**
   * Frames of kind-2 hitboxes, indexed by elapsed frame 0..3.
   */
  static byte[][] fxFrames = {
      { 11, 0, 34, 16 },
      { 0, 16, 50, 74 },
      { 50, 0, 47, 100 },
      { 97, 0, 53, 100 }
  };

  /**
   * Rects in image 8; drawComboIcons uses cells 0..7 and effect type 3 uses cells 8..11.
   */
  static byte[][] comboFrames = {
      { 0, 0, 44, 21 },
      { 0, 21, 44, 26 },
      { 0, 48, 27, 21 },
      { 29, 48, 27, 26 },
      { 45, 0, 13, 21 },
      { 45, 21, 13, 26 },
      { 57, 48, 3, 26 },
      { 61, 53, 44, 24 },
      { 61, 0, 84, 53 },
      { 0, 75, 48, 36 },
      { 49, 78, 60, 30 },
      { 111, 85, 56, 23 }
  };

  /**
   * Frames of kind-6 hitboxes; their heights equal the kind-6 heights in updateHitboxes, so the
   * drawn height is the hitting height.
   */
  static byte[][] charFrames = {
      { 0, 0, 35, 31 },
      { 0, 31, 33, 63 },
      { 35, 0, 33, 104 },
      { 110, 0, 38, 120 },
      { 68, 0, 42, 120 }
  };

  /**
   * Hit codes passed to takeDamage; resolveHit and checkProjectileHits also pass the unnamed codes
   * 5 and 6.
   */
  public static final byte HIT_HURT = 0, HIT_LAUNCH = 1, HIT_HIGH_POP = 2, HIT_LOW_POP = 3, HIT_IN_PLACE = 4;
  /**
   * Entries {x, y, frame, type, facing} created by addEffect and consumed by updateEffects.
   */
  public static Vector effects = new Vector();

  /**
   * For set s (a fighter type), colour paletteMap[s][0][i] is replaced by paletteMap[s][1][i];
   * both rows of a set have equal length.
   */
  private static int[][][] paletteMap = {
      {
          { 9697791, 3970469, 7244524, 5004956 },
          { 16711552, 16773198, 16760398, 11105046 } },
      {
          { 16232646, 13963023, 8781824, 16232646, 13591439, 9579867 },
          { 7713791, 1663935, 12653, 11907319, 6514383, 2962578 } },
      {
          { 12095231, 7027643, 3281003 },
          { 10944398, 5618491, 2321168 } },
      {
          { 9934743, 7500402, 4671303 },
          { 13450043, 10168103, 5901838 } },
      {
          { 16503607, 14846220, 14167044, 10496012, 5509121 },
          { 16777215, 10790052, 4749022, 2838690, 1583959 } },
      {
          { 11568639, 4591532, 2293859 },
          { 15269507, 9546765, 5267968 } }, };

  /**
   * Builds a 240 by 320 Scroller that gets this screen as its owner; fighters stay null until
   * onCommand(1).
   */
  public BattleScreen() {
    manager = GameScreen.instance;
    stage = new Scroller(240, 320, this);

  }

  public void onTimer(int i) {
    if (p3 != GuardTable.values[16]) {
      return;
    }
  }

  /**
   * When either energy reaches 0, the higher energy wins the round, and a tie goes to fighter 1.
   * roundWins: drawRoundEnd ends the match at 2, and the HUD draws one
   * icon per win.
   */
  public void checkRoundEnd() {
    if (p1 != GuardTable.values[14]) {
      return;
    }
    // update calls this only in STATE_FIGHT, and the switch to STATE_RESULT takes effect on the
    // next update, so the round win is added once.
    if (fighters[0].energy <= 0 || fighters[1].energy <= 0) {
      setState(STATE_RESULT);
      stage.redFlashTimer = 10;
      GameMIDlet.frameDelay = 200;
      if (fighters[0].energy > fighters[1].energy)
        fighters[0].roundWins++;
      else
        fighters[1].roundWins++;

    } else if (roundClock <= 0) {
      // On time-out the result waits until both fighters stand at ground height 275 (320 - 45);
      // roundClock stays 0, so the check repeats every tick until then.
      if (fighters[0].y == 320 - 45 &&
          fighters[1].y == 320 - 45) {
        fighters[0].velocityX = 0;
        fighters[0].velocityY = 0;
        fighters[1].velocityX = 0;
        fighters[1].velocityY = 0;
        // Equal energy on time-out also gives the round to fighter 1.
        if (fighters[0].energy > fighters[1].energy) {
          fighters[0].setState(Fighter2.STATE_WIN);
          fighters[1].setState(Fighter2.STATE_LOSE);
        } else {
          fighters[1].setState(Fighter2.STATE_WIN);
          fighters[0].setState(Fighter2.STATE_LOSE);
        }

        if (fighters[0].energy > fighters[1].energy) {
          fighters[0].roundWins++;

        } else
          fighters[1].roundWins++;

        setState(STATE_ROUND_END);
      }

    }

  }

  public void onCommand(int i) {
    if (p3 != GuardTable.values[16]) {
      return;
    }
    switch (i) {
      case 0:
        // Frees sprite images and empties the effect and hitbox lists before asking for garbage
        // collection.
        SpriteRenderer.releaseImages();
        effects.removeAllElements();
        firstHitboxes.removeAllElements();
        secondHitboxes.removeAllElements();
        System.gc();
        break;
      case 1:
        for (int i2 = 0; i2 < 2; i2++) {

          // Fighter i is built from selection i and also receives its own index i.
          fighters[i2] = new Fighter2(this, manager.pendingSelection[i2], i2);
        }
        // placeFighters reads both fighters' types, so it must follow their construction.
        placeFighters();
        break;
      case 2:
        // roundsPlayed 0 makes drawRoundStart show the first round cell; resetRound needs the
        // fighters from command 1.
        roundsPlayed = 0;
        resetRound();
        break;
    }
  }

  public void placeFighters() {
    if (p3 != GuardTable.values[16]) {
      return;
    }

    // In a mirror match fighter 1 takes the other mode (1 - mode), so one of the two gets the
    // recoloured copy. setFighterSprite handles only modes 0 and 1; any other mode leaves imageId
    // unchanged.
    setFighterSprite(fighters[0], manager.heroSpriteMode);
    if (fighters[1].type == fighters[0].type) {
      setFighterSprite(fighters[1], 1 - manager.heroSpriteMode);
    } else
      setFighterSprite(fighters[1], 0);

  }

  private void setFighterSprite(Fighter2 f, int mode) {
    if (p3 != GuardTable.values[16]) {
      return;
    }
    // Both tables are indexed by f.type, so type must be 0..5. Mode 0 uses stock image 45 + type.
    // Mode 1 stores a copy of that image, recoloured with paletteMap[type], in slot 85 + type: for
    // type 2, image 47 becomes slot 87.
    byte[] normal = { 45, 46, 47, 48, 49, 50 }, hurt = { 85, 86, 87, 88, 89, 90 };

    switch (mode) {
      case 0:
        f.imageId = normal[f.type];
        SpriteRenderer.getImage(f.imageId);
        break;
      case 1:
        f.imageId = hurt[f.type];
        SpriteRenderer.setImage(loadSpriteImage(normal[f.type], f.type), f.imageId);
        break;
    }
  }

  public void onKey(int i) {
    if (p1 != GuardTable.values[14]) {
      return;
    }

    // Keys reach the fight only in STATE_FIGHT with time left; fighter 0 always gets the key
    // first, and the two soft keys then also open the stage menu or pause.
    switch (state) {

      case STATE_FIGHT:
        if (roundClock > 0) {
          fighters[0].keyPressed(i);
          switch (i) {
            case GameScreen.KEY_SOFT_RIGHT:
              GameScreen.setState(GameScreen.STATE_STAGE_MENU);
              break;
            case GameScreen.KEY_SOFT_LEFT:
              GameScreen.setState(GameScreen.STATE_PAUSE);
              break;
          }
        }
        break;
    }
  }

  public void onAction(int i) {
    if (p1 != GuardTable.values[14]) {
      return;
    }
    // Runs in every battle state.
    fighters[0].stopMoving();
  }

  public boolean checkThrow() {
    if (p3 != GuardTable.values[16]) {
      return false;
    }
    // Both fighters must be in STATE_PUNCH in the same tick with centres under 60 apart: centres
    // 100 and 150 (50 apart) start a struggle, 100 and 160 do not.
    if (fighters[0].state == Fighter2.STATE_PUNCH && fighters[1].state == Fighter2.STATE_PUNCH) {
      if (Math.abs((fighters[0].x + fighters[0].width / 2) - fighters[1].x - fighters[1].width / 2) < collisionRange) {
        fighters[0].setState(Fighter2.STATE_STRUGGLE);
        fighters[1].setState(Fighter2.STATE_STRUGGLE);
        fighters[0].mashCount = 0;
        fighters[1].mashCount = 0;
        // Camera centre is the midpoint, clamped to [50, arenaWidth - 50] so both fighters stay
        // on the stage.
        cameraX = (fighters[0].x + fighters[0].width / 2 + fighters[1].x + fighters[1].width / 2) / 2;
        cameraX = Math.max(50, cameraX);
        cameraX = Math.min(stage.arenaWidth - 50, cameraX);
        // The < and <= pair gives exactly one fighter the left side even when both x values are
        // equal; in that case fighter 0 goes right and fighter 1 goes left.
        positionFighter(cameraX, fighters[0], fighters[0].x < fighters[1].x);
        positionFighter(cameraX, fighters[1], fighters[1].x <= fighters[0].x);
        // 30 ticks of mashing; updateCountdown ends the struggle when this reaches 0.
        countdown = 30;

        stage.whiteFlashTimer = 2;
        // Returning true makes update skip resolveHit and checkProjectileHits for this tick.
        return true;
      }
    }
    return false;
  }

  public void positionFighter(int i, Fighter2 f, boolean left) {
    if (p3 != GuardTable.values[16]) {
      return;
    }
    // Per-type distance from centre i to each fighter's centre. f.x is a left edge, so width/2 is
    // subtracted: with centre 120, distance 30 and width 40, the left fighter gets x 70 (centre
    // 90) and the right one x 130 (centre 150), each facing the other.
    final byte[] throwDistances = { 30, 22, 26, 23, 20, 26 };
    if (left) {
      f.x = i - throwDistances[f.type] - f.width / 2;
      f.facingLeft = false;
    } else {
      f.x = i + throwDistances[f.type] - f.width / 2;
      f.facingLeft = true;
    }
  }

  public void updateCountdown() {
    if (p4 != GuardTable.values[17]) {
      return;
    }
    // update calls this only while countdown is positive, so the resolution below runs once, in
    // the tick where countdown reaches 0.
    countdown--;

    if (countdown <= 0) {
      final byte[] advantages = { 10, 15, 20 };

      // difficulty must be 0..2. Fighter 1's count is fixed at 10, 15 or 20, and fighter 0 wins
      // only by strictly exceeding it; a tie goes to fighter 1.
      fighters[1].mashCount = advantages[difficulty];
      // Example: difficulty 1 sets 15, so fighter 0 needs 16 presses or more. The loser turns
      // dizzy and chargeDown is called on it.
      if (fighters[0].mashCount > fighters[1].mashCount) {
        fighters[0].setState(Fighter2.STATE_IDLE);
        fighters[1].setState(Fighter2.STATE_DIZZY);

        fighters[1].chargeDown();
      } else {
        fighters[1].setState(Fighter2.STATE_IDLE);
        fighters[0].setState(Fighter2.STATE_DIZZY);

        fighters[0].chargeDown();
      }
    }
  }

  /**
   * b's attackBox is the attacking area and a's hitBox the body it strikes. a takes damage, and
   * both gain charge: 7 for a, 5 for b. update() calls this both ways each frame.
   */
  public void resolveHit(Fighter2 a, Fighter2 b) {
    if (p2 != GuardTable.values[15]) {
      return;
    }
    int hitType;

    // A zero-width attackBox means no attack is out. A nonzero specialCooldown on a skips the hit.
    if (b.attackBox[2] != 0 && a.specialCooldown == 0 && SpriteRenderer.intersects(a.hitBox[0], a.hitBox[1],

        a.hitBox[2], a.hitBox[3],
        b.attackBox[0], b.attackBox[1], b.attackBox[2], b.attackBox[3]) &&

        !b.hitDisabled) {

      // The three punch states set hitDisabled, so while it stays set the same swing is not
      // counted again; other attack states are not marked here.
      if (b.state == Fighter2.STATE_PUNCH || b.state == Fighter2.STATE_PUNCH2 || b.state == Fighter2.STATE_PUNCH3)
        b.hitDisabled = true;

      // Stays HIT_HURT unless a case below changes it; 5 and 6 are codes without named constants.
      hitType = HIT_HURT;
      switch (b.state) {
        case Fighter2.STATE_SPECIAL2:
          switch (b.type) {
            case 0:

              // Against a guarding target, type 0 bounces back: velocityX is twice its speed
              // against its facing (speed 3 facing left gives +6) and velocityY is -12. The damage
              // below still applies, with HIT_HURT.
              if (a.isGuarding()) {

                b.setState(Fighter2.STATE_BACKSTEP);
                b.velocityX = 2 * (b.facingLeft ? b.speed : -b.speed);
                b.velocityY = -12;
              } else {
                // Unguarded, the target is frozen for 30 ticks and the attacker rolls with
                // rawNoCollide set.
                b.rawNoCollide = true;
                a.freezeTimer = 30;
                b.setState(Fighter2.STATE_ROLL);
                hitType = 5;
              }

              stage.whiteFlashTimer = 3;
              break;

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
              hitType = 6;
              stage.whiteFlashTimer = 3;
              break;
          }
          break;
        case Fighter2.STATE_SPECIAL3:
          // For types 0, 3 and 4, STATE_SPECIAL3 keeps HIT_HURT.
          switch (b.type) {
            case 1:
              hitType = HIT_LOW_POP;
              break;
            case 2:
              hitType = HIT_LOW_POP;
              stage.whiteFlashTimer = 3;
              break;
            case 5:
              hitType = HIT_LOW_POP;
              stage.whiteFlashTimer = 3;
              break;

          }
          break;
        case Fighter2.STATE_PUNCH3:
          hitType = HIT_LAUNCH;
          break;

        case Fighter2.STATE_ROLL:
          stage.whiteFlashTimer = 3;
          hitType = 5;
          break;

      }
      // The damage is b.power for every hit type.
      a.takeDamage(b.power, hitType);

      a.chargeUp(7);
      b.chargeUp(5);

    }
  }

  public void checkProjectileHits() {
    if (p4 != GuardTable.values[17]) {
      return;
    }
    int[] hb;

    // A nonzero specialCooldown on the target skips its whole list. Entries are only marked here,
    // never removed.
    if (fighters[1].specialCooldown == 0)
      for (int i = firstHitboxes.size() - 1; i >= 0; i--) {
        hb = (int[]) firstHitboxes.elementAt(i);

        if (hb[9] != 1 && SpriteRenderer.intersects(hb[0], hb[1], hb[4], hb[5], fighters[1].hitBox[0], fighters[1].hitBox[1],
            fighters[1].hitBox[2], fighters[1].hitBox[3])) {

          fighters[1].takeDamage(hb[6], 6);
          // Kind 4 stays live and is re-centred on the target, 48 pixels left of its centre, so it
          // hits again every tick it overlaps. Any other kind sets hb[9] and hits once.
          if (hb[7] == 4)
            hb[0] = fighters[1].x + fighters[1].width / 2 - 48;
          else
            hb[9] = 1;
          // The owner gains 5 and the target 7, the same split as melee hits.
          fighters[0].chargeUp(5);
          fighters[1].chargeUp(7);
        }
      }

    if (fighters[0].specialCooldown == 0)
      for (int i = secondHitboxes.size() - 1; i >= 0; i--) {
        hb = (int[]) secondHitboxes.elementAt(i);

        if (hb[9] != 1 &&
            SpriteRenderer.intersects(hb[0], hb[1], hb[4], hb[5], fighters[0].hitBox[0], fighters[0].hitBox[1],
                fighters[0].hitBox[2], fighters[0].hitBox[3])) {

          fighters[0].takeDamage(hb[6], 6);
          if (hb[7] == 4)
            hb[0] = fighters[0].x + fighters[0].width / 2 - 48;
          else
            hb[9] = 1;
          fighters[0].chargeUp(7);
          fighters[1].chargeUp(5);
        }
      }
  }

  public void advanceIntro() {
    if (p4 != GuardTable.values[17]) {
      return;
    }
    // Advances one step per INIT tick. Step 0 sends both fighters dashing toward each other at
    // twice their speed, step 3 stops them into STATE_PUNCH2, step 7 switches them to STATE_PUNCH3
    // and step 14 requests STATE_READY. The return at 14 skips the increment, and once the state
    // changes update stops calling this.
    switch (actionCount) {
      case 0:
        fighters[0].setState(Fighter2.STATE_DASH);
        fighters[0].velocityX = fighters[0].speed * 2;
        fighters[1].setState(Fighter2.STATE_DASH);
        fighters[1].velocityX = -fighters[1].speed * 2;
        break;
      case 3:
        fighters[0].velocityX = 0;
        fighters[0].setState(Fighter2.STATE_PUNCH2);
        fighters[1].velocityX = 0;
        fighters[1].setState(Fighter2.STATE_PUNCH2);
        break;
      case 7:
        fighters[0].setState(Fighter2.STATE_PUNCH3);
        fighters[1].setState(Fighter2.STATE_PUNCH3);
        break;
      case 14:
        setState(STATE_READY);
        return;
    }
    actionCount++;
  }

  public void setState(byte newState) {
    if (p4 != GuardTable.values[17]) {
      return;
    }
    // The current tick finishes in the old state, but stateTimer restarts at once, so the next
    // banner counts from zero.
    nextState = newState;
    stateTimer = 0;
  }

  public void update() {
    if (p4 != GuardTable.values[17]) {
      return;
    }
    // Applying the pending state here means a setState made during the last tick or paint takes
    // effect from this tick on.
    if (state != nextState) {
      prevState = state;
      state = nextState;
    }
    switch (state) {
      case STATE_INIT:
        advanceIntro();
        fighters[0].tick();
        fighters[1].tick();
        break;

      case STATE_READY:

        fighters[0].tick();
        fighters[1].tick();
        break;
      case STATE_ROUND_END:
        // Outside the fight the sides are still refreshed for tick, but no input, AI or hit checks
        // run.
        fighters[0].opponentOnRight = fighters[0].x + fighters[0].width / 2 < fighters[1].x + fighters[1].width / 2;
        fighters[1].opponentOnRight = !fighters[0].opponentOnRight;
        fighters[0].tick();
        fighters[1].tick();
        break;
      case STATE_FIGHT:

        // The clock keeps running even while the flash freeze below skips the rest of the frame.
        if (roundClock > 0) {
          roundClock--;

        }

        // While the stage flashes, the rest of the fight tick is skipped, which freezes fighters
        // and hitboxes.
        if (stage.flashTimer > 0)
          return;
        fighters[0].opponentOnRight = (fighters[0].x + fighters[0].width / 2 < fighters[1].x + fighters[1].width / 2);
        fighters[1].opponentOnRight = !fighters[0].opponentOnRight;

        // Only idle or walking fighters turn to face the opponent; an attack keeps the facing it
        // started with.
        if (fighters[0].state == Fighter2.STATE_IDLE || fighters[0].state == Fighter2.STATE_WALK)
          fighters[0].facingLeft = !fighters[0].opponentOnRight;

        if (fighters[1].state == Fighter2.STATE_IDLE || fighters[1].state == Fighter2.STATE_WALK)
          fighters[1].facingLeft = fighters[0].opponentOnRight;
        // Fighter 0 applies input before its tick; fighter 1 decides through think against fighter
        // 0, then ticks.
        fighters[0].checkSpecialInput();

        fighters[0].tick();

        fighters[1].think(fighters[0]);
        fighters[1].tick();

        // Hitboxes move here; their elapsed frame advances in paint through drawHitboxes.
        updateHitboxes(firstHitboxes);
        updateHitboxes(secondHitboxes);
        if (countdown > 0)
          updateCountdown();
        else if (!checkThrow()) {
          // Fighter 1 is tested as target first; state changes made by that call, such as a roll
          // or a backstep, are seen by the second call.
          resolveHit(fighters[0], fighters[1]);
          resolveHit(fighters[1], fighters[0]);
          checkProjectileHits();

        }

        checkRoundEnd();

        // The camera drifts toward the fighters' midpoint, while resetRound snaps it there.
        stage.dragTo((fighters[0].x + fighters[0].width / 2 + fighters[1].x + fighters[1].width / 2) / 2, 0);
        break;
      case STATE_RESULT:
        fighters[0].opponentOnRight = fighters[0].x + fighters[0].width / 2 < fighters[1].x + fighters[1].width / 2;
        fighters[1].opponentOnRight = !fighters[0].opponentOnRight;
        fighters[0].tick();
        fighters[1].tick();

        // The result waits until both fighters are on the ground and one of them lies in
        // STATE_DOWN; equal energy gives the win pose to fighter 1.
        if (fighters[0].y == (320 - 45) &&
            fighters[1].y == (320 - 45)) {
          if (fighters[0].state == Fighter2.STATE_DOWN ||
              fighters[1].state == Fighter2.STATE_DOWN) {

            if (fighters[0].energy > fighters[1].energy) {
              fighters[0].setState(Fighter2.STATE_WIN);
            } else {

              fighters[1].setState(Fighter2.STATE_WIN);
            }

            fighters[0].velocityX = 0;
            fighters[0].velocityY = 0;
            fighters[1].velocityX = 0;
            fighters[1].velocityY = 0;
            setState(STATE_ROUND_END);
          }
        }
        break;
    }

    // Follows the higher fighter, the one with the smaller y.
    stage.bias = Math.min(fighters[0].y, fighters[1].y);

  }

  public void drawRoundStart(int x, int y, int zIndex) {
    if (p4 != GuardTable.values[17]) {
      return;
    }
    // Paints 0-9 show image 58 and the round digit from image 59, one 32-pixel cell per round
    // (roundsPlayed 1 reads x 32). Paints 10-19 show image 79, and the 20th paint requests
    // STATE_FIGHT.
    if (stateTimer < 10) {
      SpriteRenderer.drawImage(58, x + 120 - 52,
          y + 62, 20, (byte) 0, zIndex);

      SpriteRenderer.drawRegion(59, x + 120 + 20,
          y + 62, roundsPlayed * 32, 0, 32, 32, 20, (byte) 0, zIndex);
    } else if (stateTimer < 20) {
      SpriteRenderer.drawImage(79, x + 120 - 47,
          y + 62, 20, (byte) 0, zIndex);
    }
    if (++stateTimer == 20) {
      setState(STATE_FIGHT);
    }
  }

  public void drawRoundEnd(int x, int y, int zIndex) {
    if (p1 != GuardTable.values[14]) {
      return;
    }

    // Draws cell 0 of image 18 with anchor 3 at the screen centre when fighter 0 has more energy;
    // otherwise it draws cell 1.
    SpriteRenderer.drawRegion(18, x + 120,
        y + 160, 43 * (fighters[0].energy > fighters[1].energy ? 0 : 1), 0, 43, 43, 3, (byte) 0, zIndex);

    // After 21 paints the round is counted. Two wins on either side end the match; otherwise
    // resetRound starts the next round, and its setState restarts stateTimer.
    if (++stateTimer > 20) {
      roundsPlayed++;
      if (fighters[0].roundWins >= 2) {
        GameScreen.setState(GameScreen.STATE_STAGE_UPDATE);
      } else if (fighters[1].roundWins >= 2) {
        GameScreen.setState(GameScreen.STATE_STAGE_UPDATE);
      } else
        resetRound();
    }
  }

  /**
   * roundClock starts at 990. It drops by one per fight frame and is shown divided by 10,
   * so the HUD starts at 99.
   */
  public void resetRound() {
    if (p1 != GuardTable.values[14]) {
      return;
    }
    // Leftover projectiles and effects are cleared, so nothing from the last round can hit or be
    // drawn.
    effects.removeAllElements();
    firstHitboxes.removeAllElements();
    secondHitboxes.removeAllElements();

    for (int i = 0; i < 2; i++)
      fighters[i].placeAtStart();
    stage.snapTo((fighters[0].x + fighters[0].width / 2 + fighters[1].x + fighters[1].width / 2) / 2, 0);
    // STATE_INIT with actionCount 0 replays the intro from its first step.
    setState(STATE_INIT);
    actionCount = 0;
    roundClock = 990;
    // A nonzero flashTimer would freeze the first fight ticks, so the flash and shake timers are
    // cleared.
    stage.whiteFlashTimer = 0;
    stage.flashTimer = 0;
    stage.shakeTimer = 0;
  }

  public void paint(Graphics g) {
    if (p1 != GuardTable.values[14]) {
      return;
    }

    // The stage updates per paint, not per tick.
    stage.update();
    fighters[0].draw();
    fighters[1].draw();

    // drawHitboxes also ages each entry, and updateEffects both draws and advances effects, so
    // these animations run at paint rate.
    drawHitboxes(firstHitboxes);
    drawHitboxes(secondHitboxes);
    updateEffects();
    if (countdown > 0) {
      // The struggle icon switches frames on odd and even frameCounter values and is placed above
      // the ground line at cameraX.
      SpriteRenderer.drawFrame(80, cameraX - 21,
          stage.height - 45 - 55, timerIconFrames[GameMIDlet.frameCounter % 2], 36, (byte) 0, 1000);

    }

    drawHud(stage.viewX, stage.viewY);
    // Only READY and ROUND_END have banners, and their stateTimer advances only while they are
    // painted.
    switch (state) {
      case STATE_READY:
        drawRoundStart(stage.viewX, stage.viewY, 2000);
        break;
      case STATE_ROUND_END:
        drawRoundEnd(stage.viewX, stage.viewY, 2000);
        break;
    }
  }

  public void drawHud(int x, int y) {
    if (p4 != GuardTable.values[17]) {
      return;
    }
    final int hudDepth = 2000;
    final int topLeft = Graphics.TOP | Graphics.LEFT, topRight = Graphics.TOP | Graphics.RIGHT;
    final int bottomLeft = Graphics.BOTTOM | Graphics.LEFT, bottomRight = Graphics.BOTTOM | Graphics.RIGHT;
    short[] fb = hudSprites[6];

    // Fills 35-pixel bands at the top and bottom of the 240 by 320 view beneath the panels.
    SpriteRenderer.fillBox((byte) 1, x,
        y, 240, 35, true, topLeft, 0, hudDepth);

    SpriteRenderer.fillBox((byte) 1, x,
        y + 320 - 35, 240, 35, true, topLeft, 0, hudDepth);

    SpriteRenderer.drawFrameShort(32, x, y, hudSprites[0], topLeft, (byte) 0, hudDepth);
    SpriteRenderer.drawFrameShort(32, x + 240 - 120, y, hudSprites[0], topLeft, (byte) 1,
        hudDepth);

    int lifeX1 = x + 8, lifeX2 = x + 240 - 8, i;

    // low health bar blinks between two frames
    if (GameMIDlet.frameCounter % 2 == 0) {
      fb = hudSprites[5];
    }

    // Below a quarter of maxEnergy the base layer comes from fb (x 15, row 67 or 71 by frame);
    // otherwise it comes from row 56. Its width is 96 * energy * 2 / maxEnergy, which is 96 at
    // half energy; energy 20 of 100 gives 38.
    if (fighters[0].energy < fighters[0].maxEnergy / 4)

    {
      SpriteRenderer.drawRegion(32, lifeX1, y + 13,
          15, fb[1], 96 * fighters[0].energy * 2 / (fighters[0].maxEnergy), 4, topLeft,
          (byte) 0, hudDepth);
    } else {
      SpriteRenderer.drawRegion(32, lifeX1, y + 13,
          0, hudSprites[3][1], 96 * fighters[0].energy * 2 / (fighters[0].maxEnergy), 4, topLeft, (byte) 0, hudDepth);
    }
    // Fighter 1's bars are anchored TOP|RIGHT at lifeX2, so they grow leftward from the right
    // edge.
    if (fighters[1].energy < fighters[1].maxEnergy / 4)

    {
      SpriteRenderer.drawRegion(32, lifeX2, y + 13,
          15, fb[1], 96 * fighters[1].energy * 2 / (fighters[1].maxEnergy), 4, topRight, (byte) 0,
          hudDepth);

    } else {
      SpriteRenderer.drawRegion(32, lifeX2, y + 13,
          0, hudSprites[3][1], 96 * fighters[1].energy * 2 / (fighters[1].maxEnergy), 4, topRight, (byte) 1,
          hudDepth);

    }

    // Above half energy a second layer from row 52 goes over the base, 2 * (energy - max/2) * 96 /
    // max wide; energy 75 of 100 gives a base of 144 and an overlay of 48.
    if (fighters[0].energy > fighters[0].maxEnergy / 2) {
      SpriteRenderer.drawRegion(32, lifeX1, y + 13,
          0, hudSprites[2][1], 2 * (fighters[0].energy - fighters[0].maxEnergy / 2) * 96 / fighters[0].maxEnergy, 4, topLeft,
          (byte) 0,

          hudDepth);
    }
    if (fighters[1].energy > fighters[1].maxEnergy / 2) {
      SpriteRenderer.drawRegion(32, lifeX2, y + 13,
          0, hudSprites[2][1], 2 * (fighters[1].energy - fighters[1].maxEnergy / 2) * 96 / fighters[1].maxEnergy, 4, topRight,
          (byte) 1,

          hudDepth);
    }

    i = GameMIDlet.frameCounter % 2;
    // The portrait is row 12 * type of image 31, 38 by 12.
    SpriteRenderer.drawRegion(31, lifeX1 - 8 + 10, y + 20,
        0, 12 * fighters[0].type,
        38, 12, topLeft, (byte) 0, hudDepth);

    SpriteRenderer.drawRegion(31, lifeX2 + 8 - 10, y + 20,
        0, 12 * fighters[1].type,
        38, 12, topRight, (byte) 1, hudDepth);

    SpriteRenderer.drawFrameShort(32, x, y + 320 - 7,
        hudSprites[1], bottomLeft, (byte) 0, hudDepth);

    SpriteRenderer.drawFrameShort(32, x + 240,
        y + 320 - 7, hudSprites[1], bottomRight, (byte) 1, hudDepth);

    // The charge bar uses the cell of hudSprites[4], 71 * chargeTime / maxCharge wide; 30 of 60
    // gives 35.
    SpriteRenderer.drawRegion(32, x + 2, y + 320 - 3 - 7,
        15, 61,

        71 * fighters[0].chargeTime / fighters[0].maxCharge, 6, bottomLeft, (byte) 0, hudDepth);

    SpriteRenderer.drawRegion(32, x + 240 - 2, y + 320 - 3 - 7,
        15, 61,

        71 * fighters[1].chargeTime / fighters[1].maxCharge, 6, bottomRight, (byte) 1, hudDepth);

    // Round-win icons step 15 pixels outward from x 72 and x 168.
    for (i = 0; i < fighters[0].roundWins; i++) {
      SpriteRenderer.drawFrameShort(32, x + 72 - 15 * i, y + 20,
          hudSprites[8], topRight, (byte) 0, hudDepth);

    }
    for (i = 0; i < fighters[1].roundWins; i++) {
      SpriteRenderer.drawFrameShort(32, x + 240 - 72 + 15 * i, y + 20,
          hudSprites[8], topLeft, (byte) 0, hudDepth);

    }
    // Special-charge pips step 9 pixels toward the centre.
    for (i = 0; i < fighters[0].specialCharges; i++) {
      SpriteRenderer.drawFrameShort(32, x + 52 + 9 * i, y + 320 - 11 - 7,
          hudSprites[7], bottomLeft, (byte) 0, hudDepth);

    }
    for (i = 0; i < fighters[1].specialCharges; i++) {
      SpriteRenderer.drawFrameShort(32, x + 240 - 52 - 9 * i, y + 320 - 11 - 7,
          hudSprites[7], bottomRight, (byte) 0, hudDepth);

    }

    // Shifted left 4 pixels per digit: roundClock 990 shows 99 starting at x + 112.
    drawNumber((byte) 81, roundClock / 10,
        (x + 240 / 2 - 4 * countDigits(roundClock / 10)), y + 20, 1, hudDepth, bottomLeft);

    // Fighter 1's streak is drawn on the left and fighter 0's on the right; offset -1 overlaps
    // neighbouring digits by one pixel.
    if (fighters[1].hitStreak > 1) {

      drawNumber((byte) 40, fighters[1].hitStreak, x, y + 90,
          -1, hudDepth, bottomLeft);

      // The label sits 16 pixels per digit after the number.
      SpriteRenderer.drawImage(21, x + 16 * countDigits(fighters[1].hitStreak),
          y + 90 + 5, bottomLeft, (byte) 0, hudDepth);

    }

    if (fighters[0].hitStreak > 1) {

      drawNumber((byte) 40, fighters[0].hitStreak, x + 240 - 24, y + 90, -1, hudDepth, bottomRight);
      SpriteRenderer.drawImage(21, x + 240,
          y + 90 + 5, bottomRight, (byte) 0, hudDepth);

    }

  }
  public int countDigits(int i) {
    if (p2 != GuardTable.values[15]) {
      return 0;
    }
    // The do/while counts at least one digit: 0 gives 1 and 99 gives 2.
    int c = 0;
    do {
      c++;
    } while ((i /= 10) > 0);
    return c;
  }

  public static void addHitbox(int x, int y, int direction, int dx,
      int width, int height, int damage, int kind, Vector v) {
    if (p1 != GuardTable.values[14]) {
      return;
    }
    // Layout: [0,1] position, [2] direction (0 left, 1 right), [3] speed for moving kinds or chain
    // generation for kinds 2, 5 and 6, [4,5] size, [6] damage, [7] kind, [8] frame count, [9] set
    // to 1 once spent.
    v.addElement(new int[] {
        x, y,
        direction, dx,
        width, height,
        damage, kind,
        0, // elapsed
        0 // already hit
    });
  }

  public static final void updateHitboxes(Vector v) {
    if (p1 != GuardTable.values[14]) {
      return;
    }
    int[] hb;
    for (int i = v.size() - 1; i >= 0; i--) {
      hb = (int[]) v.elementAt(i);

      // hb[8] indexes the per-frame tables; ageHitboxes keeps it in range by removing kinds 1, 5
      // and 6 at 5 and kind 2 at 4.
      switch (hb[7]) {
        case 1:
          final byte[] shifts1 = { 0, 0, 9, 7, 5 };
          final byte[] widths1 = { 44, 44, 27, 13, 3 };
          final short[] heights1 = { 20, 150, 150, 150, 150 };
          // Kind 1 shifts right by the table in either direction. On frame 1 it adds effect type
          // 3, 44 pixels left (direction 0) or 4 right, with facing 1 - direction.
          hb[0] += shifts1[hb[8]];
          hb[4] = widths1[hb[8]];
          hb[5] = heights1[hb[8]];
          if (hb[8] == 1)
            addEffect(hb[0] + (hb[2] == 0 ? -44 : 4), hb[1], 3, 1 - hb[2]);

          break;
        case 2:
          final byte[] shiftsRight2 = { 0, -6, 9, 2 };
          final byte[] shiftsLeft2 = { 0, -10, -6, -8 };
          final byte[] widths2 = { 34, 50, 47, 0 };
          final short[] heights2 = { 16, 40, 100, 0 };
          if (hb[8] < shiftsRight2.length) {
            // Direction 0 uses the left shifts. Frame 3 has zero size, so it no longer hits.
            hb[0] += hb[2] == 0 ? shiftsLeft2[hb[8]] : shiftsRight2[hb[8]];
            hb[4] = widths2[hb[8]];
            hb[5] = heights2[hb[8]];
          }
          break;
        case 5:
          // Kinds 5 and 6 change only their height.
          final short[] heights5 = { 38, 76, 114, 76, 38 };
          hb[5] = heights5[hb[8]];
          break;
        case 6:
          final short[] heights6 = { 31, 63, 104, 120, 120 };
          hb[5] = heights6[hb[8]];
          break;

        default:
          // Every other kind travels hb[3] pixels per tick: direction 0 moves left, 1 moves right,
          // and any other value stays put.
          switch (hb[2]) {
            case 0:
              hb[0] -= hb[3];
              break;
            case 1:
              hb[0] += hb[3];
              break;
          }
          break;

      }
    }
  }

  public static final void drawHitboxes(Vector v) {
    if (p4 != GuardTable.values[17]) {
      return;
    }
    byte height;
    final int depth = 400;
    int hb[];

    for (int i = 0, s = v.size(); i < s; i++) {
      hb = (int[]) v.elementAt(i);

      // Transform is 0 when direction is 1, else 1; anchor 36 is BOTTOM|LEFT.
      switch (hb[7]) {

        case 0:
          SpriteRenderer.drawImage(68, hb[0], hb[1], 36, hb[2] == 1 ? (byte) 0 : (byte) 1,
              depth);
          break;

        case 1:
          drawComboIcons(hb[0], hb[1], hb[8], depth);

          break;
        case 2:
          SpriteRenderer.drawFrame(69, hb[0], hb[1], fxFrames[hb[8]], 36, (byte) (hb[2] == 1 ? 0 : 1),
              depth);
          break;
        case 3:
          SpriteRenderer.drawRegion(70, hb[0], hb[1], 57 * (hb[8] % 2), 0, 57, 60, 36,
              (byte) (hb[2] == 1 ? 0 : 1), depth);
          break;
        case 4:
          SpriteRenderer.drawRegion(71, hb[0], hb[1], 0, 21 * (hb[8] % 3), 95, 21, 36, (byte) (hb[2] == 1 ? 0 : 1), depth);
          break;
        case 5:
          final byte[] heights5 = { 38, 76, 114, 76, 38 };

          height = heights5[hb[8]];

          // Two 12-pixel halves, the second drawn with transform 1, at the same height as the hit
          // area.
          SpriteRenderer.drawRegion(72, hb[0], hb[1], 0, 0, 12, height, 36,
              (byte) 0, depth);
          SpriteRenderer.drawRegion(72, hb[0] + 12, hb[1], 0, 0, 12, height, 36,
              (byte) 1, depth);
          break;

        case 6:

          SpriteRenderer.drawFrame(84, hb[0], hb[1], charFrames[hb[8] % 5], 36, (byte) 0, depth);
          break;

        case 7:

          SpriteRenderer.drawImage(73, hb[0], hb[1], 36, (byte) (hb[2] == 1 ? 0 : 1),
              depth);
          break;

        case 8:

          SpriteRenderer.drawImage(74, hb[0], hb[1] - 67, 36, (byte) (hb[2] == 1 ? 0 : 1),
              depth);

          SpriteRenderer.drawImage(74, hb[0], hb[1], 36, (byte) (hb[2] == 1 ? 2 : 3), depth);

          break;

      }

    }
    // Ageing comes after drawing, so frame 0 is drawn before the first increment.
    ageHitboxes(v);

  }

  public static final void ageHitboxes(Vector v) {
    if (p1 != GuardTable.values[14]) {
      return;
    }
    int hb[];
    // While the stage flashes, every hitbox holds its frame.
    if (stage.flashTimer > 0)
      return;
    // The loop runs backward, so removals do not shift entries still to be visited; entries
    // appended by addHitbox sit beyond i and are not aged in this pass.
    for (int i = v.size() - 1; i >= 0; i--) {
      hb = (int[]) v.elementAt(i);

      hb[8]++;

      switch (hb[7]) {
        case 1:
          if (hb[8] >= 5)
            v.removeElement(hb);
          break;

        case 2:

          // Kind 2 spawns its next segment on frame 3, 24 pixels further plus 10 (27 - 17): from x
          // 100 that is 134 facing right or 86 facing left. Generations 0 to 2 allow at most three
          // segments, and each is removed on frame 4.
          if (hb[8] < 4) {
            if (hb[8] == 3) {
              if (hb[3] < 2) {
                addHitbox(hb[0] + 27 - 17 + (hb[2] == 0 ? -24 : 24), hb[1],
                    hb[2], hb[3] + 1, 34, 16,
                    hb[6],
                    hb[7], v);
              }
            }
          } else
            v.removeElement(hb);

          break;

        case 5:

          if (hb[8] < 5) {
            if (hb[8] == 1) {
              // Kind 5 chains on frame 1, 30 pixels on, up to three segments; kind 6 below does
              // the same for up to five. Each lasts 5 frames.
              if (hb[3] < 2) {
                addHitbox(hb[0] + (hb[2] == 0 ? -30 : 30), hb[1], hb[2], hb[3] + 1, 24, 38, hb[6],
                    hb[7], v);
              }
            }
          } else
            v.removeElement(hb);

          break;

        case 6:

          if (hb[8] < 5) {
            if (hb[8] == 1) {

              if (hb[3] < 4) {
                addHitbox(hb[0] + (hb[2] == 0 ? -30 : 30), hb[1], hb[2], hb[3] + 1, 35, 31, hb[6],
                    hb[7], v);
              }
            }
          } else
            v.removeElement(hb);

          break;
        default:

          // Every other kind lasts 7 frames.
          if (hb[8] >= 7)
            v.removeElement(hb);
          break;
      }

    }
  }

  public static void drawComboIcons(int x, int y, int frame, int zIndex) {
    if (p1 != GuardTable.values[14]) {
      return;
    }
    final byte anchor = 36;
    int length = 0;
    byte[] indices = null;
    // frame must be 0..4, which holds for kind 1 because it is removed at 5. Frame 0 draws one
    // cell. Frames 1 to 4 draw a 21-tall head and five 26-tall segments stacked upward at y, y-21,
    // y-47, y-73 and so on.
    switch (frame) {
      case 0:
        indices = new byte[] { 7 };
        break;
      case 1:
        indices = new byte[] { 0, 1, 1, 1, 1, 1 };
        break;
      case 2:
        indices = new byte[] { 2, 3, 3, 3, 3, 3 };
        break;
      case 3:
        indices = new byte[] { 4, 5, 5, 5, 5, 5 };
        break;
      case 4:
        indices = new byte[] { 6, 6, 6, 6, 6, 6 };
        break;

    }
    length = indices.length;
    for (int i = 0; i < length; i++) {
      SpriteRenderer.drawFrame(8, x, y - (i == 0 ? 0 : 21 + (i - 1) * (26)),
          comboFrames[indices[i]], anchor, (byte) 0, zIndex);
    }

  }

  /**
   * Effect entries are {x, y, frame, type, facing}. Each paint advances one frame, and the entry is
   * dropped after its last frame.
   */
  public void updateEffects() {
    if (p2 != GuardTable.values[15]) {
      return;
    }
    int[] a;
    final int zIndex = 500;
    for (int i = effects.size() - 1; i >= 0; i--) {
      a = (int[]) effects.elementAt(i);
      byte[][] frames = null;
      byte[] frameIndices = null;
      byte[] offsetY = null, offsetXR = null, offsetXL = null;
      int imageId = -1;

      // a[3] must be 0..4. Each case sets source rects, frame order and per-frame offsets, and the
      // x offsets are chosen by facing (a[4] 0 uses offsetXL).
      switch (a[3]) {

        case 0:

          frames = new byte[][] {
              { 0, 9, 16, 16 },
              { 28, 5, 24, 24 },
              { 56, 0, 32, 32 },

          };
          frameIndices = new byte[] { 0, 1, 2 };

          offsetY = new byte[] { 0, 4, 8 };
          offsetXL = new byte[] { 0, -3, -7 };
          offsetXR = new byte[] { 0, -5, -9 };
          imageId = 20;
          break;

        case 1:

          frames = new byte[][] {
              { 0, 0, 44, 13 },
              { 0, 13, 52, 16 },
              { 0, 29, 52, 16 },

          };
          frameIndices = new byte[] { 0, 1, 2 };

          offsetY = new byte[] { 0, -1, -5 };
          offsetXL = new byte[] { 0, -4, -3 };
          offsetXR = new byte[] { 0, -4, -3 };
          imageId = 17;
          break;

        case 2:

          frames = new byte[][] {

              { 9, 0, 12, 12 },
              { 21, 0, 32, 28 },
              { 53, 0, 36, 31 },
              { 0, 12, 21, 29 },

          };
          frameIndices = new byte[] { 0, 1, 2, 3 };

          offsetY = new byte[] { 0, -1, -1, -8 };
          offsetXL = new byte[] { 0, -6, -6, 9 };
          offsetXR = new byte[] { 0, -15, -17, -17 };
          imageId = 7;
          break;

        case 3:

          // Reuses comboFrames cells 8 to 11 from image 8.
          frames = comboFrames;
          frameIndices = new byte[] { 8, 9, 10, 11 };

          offsetY = new byte[] { 0, 0, 0, 0 };
          offsetXL = new byte[] { 0, 17, 18, 25 };
          offsetXR = new byte[] { 0, 19, 6, 3 };
          imageId = 8;
          break;

        case 4:

          frames = new byte[][] {
              { 0, 0, 23, 23 },
              { 23, 0, 23, 23 },
              { 46, 0, 23, 23 },

          };
          frameIndices = new byte[] { 0, 1, 2 };

          offsetY = new byte[] { 0, 0, 0 };
          offsetXL = new byte[] { 0, 0, 0 };
          offsetXR = new byte[] { 0, 0, 0 };
          imageId = 78;
          break;

      }
      // Depth is a[1] + 500, so it grows with the effect's y.
      SpriteRenderer.drawFrame(imageId, a[0] + (a[4] == 0 ? offsetXL[a[2]] : offsetXR[a[2]]), a[1] + offsetY[a[2]],
          frames[
              frameIndices[a[2]]], 36, (byte) (a[4] == 0 ? 0 : 1), a[1] + zIndex);

      // Removing by index is safe in the backward loop.
      if (++a[2] == frameIndices.length) {
        effects.removeElementAt(i);
      }
    }

  }

  public static void addEffect(int x, int y, int type, int facing) {
    if (p4 != GuardTable.values[17]) {
      return;
    }
    // Starts at frame 0, which the next updateEffects draws.
    effects.addElement(new int[] {
        x, y,
        0,

        type, facing
    });
  }

  public static void drawNumber(byte image, int num, int x, int y, int offset, int zIndex, int anchor) {
    if (p2 != GuardTable.values[15]) {
      return;
    }
    byte[] digits = new byte[10];
    byte n = 0;

    // Digits are stored least significant first, and num 0 still stores one 0; ten slots cover any
    // non-negative int.
    do {
      digits[n] = (byte) (num % 10);
      n++;

    } while ((num /= 10) > 0);

    // The image is a strip of ten equal cells, with digit d at x d * width.
    int width = SpriteRenderer.getImage(image).getWidth() / 10,
        height = SpriteRenderer.getImage(image).getHeight();

    // Only anchors 40 (BOTTOM|RIGHT) and 36 (BOTTOM|LEFT) draw anything. With 40 the digits run
    // leftward from x, last digit first; with 36 they run rightward, first digit first. Each step
    // is width + offset, so 23 with 40 draws 3 at x, then 2 at x - (width + offset).
    switch (anchor) {
      case 40:
        for (int i = 0; i <= n - 1; i++) {
          SpriteRenderer.drawRegion(image,
              x, y, digits[i] * width, 0, width, height, anchor, (byte) 0, zIndex);
          x -= offset + width;
        }
        break;
      case 36:
        for (int i = n - 1; i >= 0; i--) {
          SpriteRenderer.drawRegion(image,
              x, y, digits[i] * width, 0, width, height, anchor, (byte) 0, zIndex);
          x += offset + width;
        }
        break;
    }

  }

  public byte[][] loadPairTable(String resource) {
    if (p3 != GuardTable.values[16]) {
      return null;
    }
    DataInputStream dis = (new DataInputStream(this.getClass().getResourceAsStream("/dat/" + resource)));
    byte[][] result = null;
    try {
      // Format: a big-endian short count, then count pairs of signed bytes. On IOException the
      // trace is printed and whatever was built, possibly null, is returned.
      short total = dis.readShort();
      result = new byte[total][2];
      for (int i = 0; i < total; i++) {
        result[i][0] = dis.readByte();
        result[i][1] = dis.readByte();
      }

      dis.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return result;
  }

  public static byte[][] loadQuadTable(String resource) {
    if (p3 != GuardTable.values[16]) {
      return null;
    }
    DataInputStream dis = (new DataInputStream("".getClass().getResourceAsStream("/dat/" + resource)));
    byte[][] result = null;
    try {

      // Same format as loadPairTable with four bytes per row; the absolute path resolves the same
      // through String's class.
      short total = dis.readShort();
      result = new byte[total][4];
      for (int i = 0; i < total; i++) {
        result[i][0] = dis.readByte();
        result[i][1] = dis.readByte();
        result[i][2] = dis.readByte();
        result[i][3] = dis.readByte();
      }

      dis.close();

    } catch (IOException e) {
      e.printStackTrace();
    }
    return result;
  }

  public static byte[][] loadByteTable(String resource) {
    if (p3 != GuardTable.values[16]) {
      return null;
    }
    InputStream is = "".getClass().getResourceAsStream("/dat/" + resource);
    DataInputStream dis = (new DataInputStream(is));
    byte[][] result = null;
    try {

      // The count and each width are unsigned bytes, 0..255, and each row holds width * 5 bytes,
      // so width 3 reads 15. Any exception is printed and the partial result returned.
      int total = SpriteRenderer.toUnsigned(dis.readByte());
      result = new byte[total][];
      for (int i = 0; i < result.length; i++) {
        int width = SpriteRenderer.toUnsigned(dis.readByte());
        int length = width * 5;
        result[i] = new byte[length];
        for (int j = 0; j < result[i].length; j++) {
          result[i][j] = dis.readByte();
        }
      }

      dis.close();

    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  private static Image loadSpriteImage(int id, int color) {
    if (p2 != GuardTable.values[15]) {
      return null;
    }
    try {
      InputStream is = "".getClass().getResourceAsStream("/images/" + SpriteRenderer.imageNames[id] + ".png");
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      int next = 0;

      // Reads the whole PNG into memory so its palette can be changed before decoding.
      while ((next = is.read()) != -1) {
        bs.write((byte) next);
      }
      is.close();

      byte[] bytes = bs.toByteArray();

      // color selects the paletteMap set; setFighterSprite passes the fighter type.
      recolorImage(bytes, color);

      return Image.createImage(bytes, 0, bytes.length);
    } catch (Exception e) {
      // Any failure in reading, recolouring or decoding yields null.
      return null;

    }
  }

  private static void recolorImage(byte[] arr, int set) {
    if (p1 != GuardTable.values[14]) {
      return;
    }
    try {
      // length of the chunk that follows the PNG signature and IHDR chunk
      int pos = 33;
      // The big-endian chunk length is at bytes 33..36, the chunk type at 37..40, and the data
      // starts at 41, where pos lands after adding 8.
      int length = ((arr[(pos) + 0] & 0xff) << 24)
          | ((arr[(pos) + 1] & 0xff) << 16)
          | ((arr[(pos) + 2] & 0xff) << 8)
          | (arr[(pos) + 3] & 0xff);
      pos += 8;
      // These locals hide the static fields p1 and p2 for the rest of the method. They walk the
      // red, green and blue bytes of each 3-byte entry, the layout of a PNG palette chunk.
      int p0 = pos, p1 = pos + 1, p2 = pos + 2;
      int color = 0;
      while (p0 < pos + length) {
        int orig = ((arr[p0] & 0xff) << 16)
            | ((arr[p1] & 0xff) << 8)
            | (arr[p2] & 0xff);
        orig &= 0xffffff; // 24 bits per pixel
        color = orig;

        // Every source colour of the set is compared with no early exit, so a later match
        // overrides an earlier one; unmatched entries keep their bytes.
        for (int i = 0; i < paletteMap[set][0].length; i++) {
          if (orig == paletteMap[set][0][i]) {
            color = paletteMap[set][1][i];
          }
        }
        if (color != orig) {
          arr[p0] = (byte) ((color >> 16) & 0xff);
          arr[p1] = (byte) ((color >> 8) & 0xff);
          arr[p2] = (byte) (color & 0xff);
        }
        if (color != orig) {
          arr[p0] = (byte) ((color >> 16) & 0xff);
          arr[p1] = (byte) ((color << 8) >> 16 & 0xff);
          arr[p2] = (byte) ((color << 16) >> 16 & 0xff);
        }
        p0 += 3;
        p1 += 3;
        p2 += 3;
      }
      // rewrite the chunk's CRC, computed over its type and data
      p0 = pos + length;
      // Example: length 12 gives four entries at 41..52; the CRC covers bytes 37..52 (16 bytes)
      // and is written big-endian at 53..56.
      long crc = crc32(arr, 37, p0 - 37);

      arr[p0 + 0] = (byte) ((crc >>> 24) & 0xff);
      arr[p0 + 1] = (byte) ((crc >>> 16) & 0xff);
      arr[p0 + 2] = (byte) ((crc >>> 8) & 0xff);
      arr[p0 + 3] = (byte) (crc & 0xff);

    } catch (Exception ignored) {

    }
  }

  /** The CRC data checksum of a subset bytes of an array. */

  static long crc32(byte[] cs, int o, int l) {
    if (p2 != GuardTable.values[15]) {
      return 0L;
    }
    // Reflected CRC-32 as used by PNG: start with all ones, do one table lookup per byte over l
    // bytes from offset o, complement the result and return it unsigned in a long.
    int c = 0xFFFFFFFF;
    while (--l >= 0) {
      c = crcTable[(c ^ cs[o++]) & 0xff] ^ (c >>> 8);
    }

    return ~c & 0xFFFFFFFFL;
  }

  /**
   * Filled by the static initialiser right after its declaration.
   */
  static int[] crcTable = new int[256];
  static {initCrcTable();}
  
  private static final void initCrcTable() {
    
    // Initialise the crcTable
    for (int n = 0; n < 256; n++) {
      // Entry n is n put through eight shift steps, xoring 0xEDB88320 whenever the low bit is 1.
      int c = n;
      int k = 8;
      while (--k >= 0)
        if ((c & 1) != 0)
          c = 0xedB88320 ^ (c >>> 1);
        else
          c = c >>> 1;

      crcTable[n] = c;
    }
  }
  
  // compared against GuardTable.values on entry to the methods
  public static int p1 = 10929, p2 = 45010, p3 = 20006, p4 = 47330;
}
