/*
 * Runs the in-play part of a side-scrolling fighting level. setState clears leftover sprites,
 * effects and particles, loads the tile map, then loads the deck of cards and the fighters from
 * .dat resources. After that, update advances the combo timer, respawns, fighter logic,
 * projectiles, level-clear and exit checks and hits, then scrolls the map to the player, and
 * render draws the map, cards, effects, exit arrow, particles and HUD. The code shares static
 * state: sprites (index 0 is the player), the effects list of int[10] rows, the particles list of
 * int[5] rows, and the levelData exit flags, which checkLevelClear writes and checkTarget and
 * drawTarget read. The fighters must be loaded before update or render runs, because sprites stays
 * unset until loadSprites.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameScreen2 {
  /**
   * Supplies the stage, the round and savedCharacter, which setState and loadSprites read.
   */
  GameScreen config;
 

  // 난수 생성기
  static Random random = new Random();
  static TileMap canvas;
  // 0번은 플레이어, 나머지는 몬스터
  static Fighter[] sprites;
  // 무기 투사체
  static Vector effects = new Vector();
  // 몬스터 소환 횟수 
  static int spawnCount;
  // 몬스터 소환 한도
  static byte spawnLimits[][] = { { 0, 0, 0 }, { 20, 30, 0 }, { 20, 30, 0 } };
  // 스테이지.
  static int stage;
  // 여러판 중에.
  static int round;

  /**
   * The switch in setState handles only these values. Any other value (3 included) just resets the
   * combo and rereads stage and round.
   */
  public static final byte STATE_CLEAR = 0;
  public static final byte STATE_LOAD_MAP = 1;
  public static final byte STATE_LOAD_ACTORS = 2;
  public static final byte STATE_OVER = 4;

  /**
   * Each row is {x, y, frame, type, side}; drawParticles advances the frame and removes the row.
   */
  public static Vector particles = new Vector();
  
  
  public GameScreen2(){
	  canvas		= new TileMap(240, 320, this);
	  
  }
  

  /**
   * Index 0 of each row changes at runtime: actor loading clears it and checkLevelClear sets it to
   * 1. Every stage's round-2 row is empty, so those rounds have no exit.
   */
  static short[][][] levelData = { { { 0, 3, 386, 480, 152, 15 }, { 0, 1, 620, 69, 20, 69 }, {} },
      { { 0, 1, 620, 100, 20, 100 }, { 0, 1, 625, 480, 15, 176 }, {} },
      { { 0, 0, 0, 192, 20, 48 }, { 0, 0, 0, 496, 20, 48 }, {} }
      };
  
  /**
   * Combo and stage/round are refreshed on every call. State 2 must follow state 1, because
   * spawnCount and sprites are only reset there.
   */
  public void setState(int s) {

	  combo			= 0;
	  comboTimer	= 0;
	  stage			= config.stage;
	  round			= config.round;

	  switch (s) {
	  case STATE_CLEAR:
		  SpriteRenderer.clearSprites();
		  particles.removeAllElements();
		  effects.removeAllElements();
		  System.gc();
		  return;
	  	
	  case STATE_LOAD_MAP:
		  canvas.loadMap(stage, round);

		  return;
	  case STATE_LOAD_ACTORS:
		  // loadDeck reads the stage and round fields that were refreshed above, while loadSprites
		  // receives them as arguments.
		  loadDeck();
		  loadSprites(stage, round);
	      spawnCount = 0;
	      // Closes the exit again so a replayed round starts with the exit disabled.
	      levelData[stage][round][0] = 0;
		  
		  return;
	  	
	  }
  }
  
  
  public void update() {
	  // While the map's flashTimer runs, the whole simulation freezes: no combo countdown,
	  // movement, hit checks or scrolling.
	  if(canvas.flashTimer>0)return;
	  
	  // addCombo sets comboTimer to 5, so a combo survives five updates without a hit. For
	  // example, after a hit the timer goes 5→4→…→0, and on the fifth update the combo drops to 0.
	  if (comboTimer > 0) {
		  --comboTimer;
		  if (comboTimer<=0) {
			  combo			= 0;
		  }
	  	
	  }
	  
	  spawnSprites();
	  
	  for (int i = 0; i < sprites.length; ++i) {

	     // Only the player reads key state; monsters update from their own logic.
	     if (i==0) sprites[i].handleKeyInput();
	     sprites[i].update();
	    
	  }
	  // Effects move before the hit tests, so projectile hits use this frame's positions.
	  // checkLevelClear runs before checkTarget, so the exit can trigger in the same frame it
	  // opens.
	  moveEffects(effects);
	  checkLevelClear();
	  checkTarget();
	  checkHits();

	  // Scrolls the camera toward the player's horizontal centre.
	  canvas.updateOffset(sprites[0].posX + sprites[0].width / 2, sprites[0].posY);
  }

  public void render(Graphics g) {
	  canvas.paint(g);

	  drawCards();
	  drawEffects(effects);
	  
	  for (int i = 0; i < sprites.length; ++i) {
	     
	     sprites[i].drawEffects();
	     
	  }	  



	  drawTarget();
	  drawParticles();
      // Drawn at the map's scroll offset so the HUD stays fixed on screen, with z order 1000.
      drawHud(canvas.xOffset, canvas.yOffset,1000);
  }

  /**
   * Counts hits landed by the player, both melee and projectile; the HUD shows it only from 2
   * upward.
   */
  int combo = 0;
  int comboTimer = 0;

  /**
   * Tests every player–monster pair in both directions: in the i==0 pass each monster receives the
   * player's attack, and in the other passes the player receives monster i's attack. Monsters
   * never hit each other.
   */
  public void checkHits() {
    for (int i = 0; i < sprites.length; ++i) {
      if (i==0){
    	  for (int j=1;j<sprites.length;j++) {
    		  collide(sprites[j], sprites[i]);
    	  }
      }else{
    	  collide(sprites[0], sprites[i]);  
      }
    }

    checkEffectHits();
  }

  /**
   * The first argument receives the damage, and the second is the attacker whose hitbox and power
   * are used.
   */
  public void collide(Fighter player, Fighter monster) {

    if ((player.life <= 0)||(monster.life <= 0))
        return;
    
    // A zero hitbox width means the attacker has no active attack this frame.
    if (monster.hitbox[2] == 0)
    	return;
        
    // The receiver can be hit only while its own actionCooldown is zero.
    if (player.actionCooldown == 0
       && SpriteRenderer.overlaps(player.bounds[0], player.bounds[1],player.bounds[2], player.bounds[3], 
    		   monster.hitbox[0], monster.hitbox[1],monster.hitbox[2], monster.hitbox[3])) {
    	
  	  switch (monster.state) {

  	  	case 7:
  	  	case 16:
  	  	case 17:
  	  		break;
  	  }      
      // Side is 0 when the receiver's centre is left of the attacker's centre. For example, a
      // receiver at posX 100 and width 20 (centre 110) against an attacker centred at 140 gives 0.
      byte where = player.posX + player.width / 2 < monster.posX + monster.width / 2 ? 0 : (byte) 1;
      
      byte reaction = 0;
      
      // The reaction comes from the attacker's state and type. For example, state 10 type 5 gives
      // 3 plus a white flash of 3, while state 10 type 3 leaves 0.
      switch (monster.state) {
        case 7:
          break;       
        case 9:
          switch (monster.type) {
	        case 2:
	          reaction = 6;
	          canvas.whiteFlashTimer = 3;
	          break;
	          
            case 3:
              reaction = 6;
              canvas.whiteFlashTimer = 3;
              break;
            }
          break;
          
        case 10:
          switch (monster.type) {
            case 1:
              reaction = 3;
              break;
            case 2:
              reaction = 3;
              canvas.whiteFlashTimer = 3;
              break;
            case 5:
              reaction = 3;
              canvas.whiteFlashTimer = 3;
              break;
            }
          break;
          
        case 14:
        
          break;
          
  case 17:
  reaction = 1;
  break;
  
        default:
        break;
}	

      
  // This runs even when reaction stays 0, so states not listed in the table still hurt the
  // receiver by the attacker's power.
  player.takeDamage(monster.power, reaction, 
            where);	
  

      // Only hits made by the player raise the combo.
      if (monster.equals(sprites[0])) {
    	  addCombo();
      }
      // Both sides gain rage: 7 for the receiver and 5 for the attacker.
      player.addRage(7);
      monster.addRage(5); 
       
    }
    
  }

  public void checkEffectHits() {
    for (int i=effects.size() - 1; i >= 0; --i) {
      int element[] = (int[]) effects.elementAt(i);

      for (int j=1; j < sprites.length; ++j) {

        // Hit-flagged effects are skipped. The effect's box height is fixed at 16 here, whatever
        // element[5] holds.
        if ((element[9] != 1) && (sprites[j].life > 0)
            && SpriteRenderer.overlaps(element[0], element[1],
            		element[4], 16,
            		sprites[j].bounds[0], sprites[j].bounds[1], sprites[j].bounds[2],  sprites[j].bounds[3])) {
         
          // Projectiles always use reaction 6 and pass the effect's direction as the side.
          sprites[j].takeDamage(element[6], 6,element[2]);
          addCombo();

          // A type 4 effect is moved to 48 px left of the target's centre; every other type only
          // gets its hit flag set and hits no more. Removal happens only in ageEffects.
          if (element[7] == 4) {
            element[0] = sprites[j].posX + sprites[j].width / 2
                - 48;
          } else {
            element[9] = 1;
          }

          // The player gains 7 rage for each projectile hit.
          sprites[0].addRage(7);          
        }
      }
    }
  }

  public static void addEffect(int x, int y, int direction, int step, int width, int height,
      int damage, int type, Vector list) {
    // Effect layout: 0 x, 1 y, 2 direction (0 left, 1 right), 3 step per frame (for type 5, its
    // chain index), 4 box width, 5 height, 6 damage, 7 type, 8 age in frames, 9 hit flag.
    int element[] = new int[10];
    // A new effect starts at age 0 with its hit flag clear; the caller picks which list receives
    // it.
    element[0] = x;
    element[1] = y;
    element[2] = direction;
	element[3] = step;
	element[4] = width; 
	element[5] = height;
	element[6] = damage;
	element[7] = type;
	element[8] = 0;
	element[9] = 0;
	list.addElement(element);
  }

  public static final void moveEffects(Vector list) {

    for (int i = list.size() - 1; i >= 0; --i) {
      int element[] = (int[]) list.elementAt(i);

      // Other effects slide by their step each frame; a direction other than 0 or 1 leaves them in
      // place.
      if (element[7] != 5) {         
          switch (element[2]) {
            case 0:
              element[0] -= element[3];
              
              break;
            case 1:
              element[0] += element[3];
              
              break;
          }       
      } else {
    	  // Type 5 never moves; its height follows its age. ageEffects removes it at age 5, so the
    	  // index stays within 0..4.
    	  short animate[] = { 38, 76, 114, 76, 38 };
    	  element[5] = animate[element[8]];        
      }
    }
  }

  /**
   * Drawing also ages effects, so effect lifetimes are counted in rendered frames.
   */
  public static final void drawEffects(Vector list) {


    int i = 0;
    int size = list.size();
    for (; i < size; ++i) {
      int element[] = (int[]) list.elementAt(i);
      
      
      switch (element[7]) {
        case 3:
          // Type 3 alternates two 57-px frames by the parity of its age, mirrored unless it faces
          // right.
          SpriteRenderer.drawSprite(70, element[0], element[1], 57 * (element[8] % 2),
              0, 57, 60, 36, 
              (element[2]) == 1 ? (byte) 0 : (byte) 1, element[1] );
          break;
        case 4:
          // Type 4 cycles through three 21-px rows of its image.
          SpriteRenderer.drawSprite(71, element[0], element[1] - 20, 0,
              21 * (element[8] % 3), 95, 21,
              36, (element[2]) == 1 ? (byte) 0 : (byte) 1, element[1]);
          break;

        case 5:
          // Draws two 12-px halves, the second mirrored, for a 24-px-wide pillar that matches the
          // width used when the chain spawns.
          byte animate[] = { 38, 76, 114, 76, 38 };
          byte y = animate[element[8]];

          SpriteRenderer.drawSprite(72, element[0], element[1], 0, 0, 12, y,
              36, (byte) 0, element[1]);

          SpriteRenderer.drawSprite(72, element[0] + 12, element[1], 0, 0, 12, y,
              36, (byte) 1, element[1]);

          break;
      }
    }

    ageEffects(list);
  }

  public static final void ageEffects(Vector list) {

    // Ageing pauses with the rest of the simulation during a flash.
    if (canvas.flashTimer > 0) {
      return;
    }

    // The loop runs backward so removals do not skip rows, and links appended during the loop are
    // not aged in the same pass.
    for (int i = list.size() - 1; i >= 0; --i) {
      int element[] = (int[]) list.elementAt(i);
      ++element[8];

      switch (element[7]) {
        case 5:

          if (element[8] < 5) {
            // At age 1, a link with chain index below 2 spawns the next link 30 px further in its
            // direction. Starting from x 100, index 0, facing right, this gives links at 130
            // (index 1) and 160 (index 2), and then the chain stops.
            if (element[8] == 1) {
		        if (element[3] < 2) {
		            int extraOffset = element[2] == 0 ? -30
		                : 30;
		            addEffect(element[0] + extraOffset, element[1], element[2],
		                element[3] + 1, 24, 38, element[6], element[7], list);
		          }
            }
          } else {
            list.removeElement(element);
          }
          break;
        default:
          // Every other type disappears once its age reaches 7.
          if (element[8]>=7) {
            list.removeElement(element);
          }
          break;
      }
    }
  }
  
  /**
   * Each call draws every particle's current frame, then advances it; the type selects the image
   * id and per-frame source regions and offsets.
   */
  public void drawParticles() {
	    for (int i=particles.size() - 1; i >= 0; --i) {

	    	int element[] = (int[]) particles.elementAt(i);
	    	byte region[][] = null;
	    	byte heights[] = null;
	    	byte offsetY[] = null;
	    	byte offsetXL[] = null;
	    	byte offsetXR[] = null;
	    	int id = -1;
	    	int z = 500;

	    	switch (element[3]) {
	    	case 0:
	    		region = new byte[][] { { 0, 9, 16, 16 }, { 28, 5, 24, 24 }, { 56, 0, 32, 32 } };
	    		heights = new byte[] { 0, 1, 2 };
	    		offsetY = new byte[] { 0, 4, 8 };
	    		offsetXL = new byte[] { 0, -3, -7 };
	    		offsetXR = new byte[] { 0, -5, -9 };
	    		id = 20;
	    		break;
	    	case 1:
	    		region = new byte[][] { { 0, 0, 44, 13 }, { 0, 13, 52, 16 }, { 0, 29, 52, 16 } };
	    		heights = new byte[] { 0, 1, 2 };
	    		offsetY = new byte[] { 0, -1, -5 };
	    		offsetXL = new byte[] { 0, -4, -3 };
	    		offsetXR = new byte[] { 0, -4, -3 };
	    		id = 17;
	    		break;
	    	case 2:
	    		region = new byte[][] { { 9, 0, 12, 12 }, { 21, 0, 32, 28 }, { 53, 0, 36, 31 }, { 0, 12, 21, 29 } };
	    		heights = new byte[] { 0, 1, 2, 3 };
	    		offsetY = new byte[] { 0, -1, -1, -8 };
	    		offsetXL = new byte[] { 0, -6, -6, 9 };
	    		offsetXR = new byte[] { 0, -15, -17, -17 };
	    		id = 7;
	    		break;
	    	case 4:
	        region = new byte[][] { { 0, 0, 23, 23 }, { 23, 0, 23, 23 }, { 46, 0, 23, 23 } }; 
	        heights = new byte[] { 0, 1, 2 };
	        offsetY = new byte[] { 0, 0, 0 };
	        offsetXL = new byte[] { 0, 0, 0 };
	        offsetXR = new byte[] { 0, 0, 0 };
	        id = 78;
	        break;
	        
	    	}
	    	
	    	// The side (element[4]) selects the left or right x offsets and the mirroring; the z
	    	// order is y plus 500.
	    	SpriteRenderer.drawRegion(id, element[0] + (element[4] == 0 ? offsetXL[element[2]] : offsetXR[element[2]]),
	    			element[1] + offsetY[element[2]],
	    			region[heights[element[2]]], 36,
					element[4] == 0 ? (byte) 0 : (byte) 1, element[ 1] + z);
			
	    	// After its last frame the particle is removed. For example, type 2 has four frames,
	    	// so it shows on four renders, and the backward loop keeps removeElementAt(i) from
	    	// skipping rows.
	    	if (++element[2] == heights.length) {
				particles.removeElementAt(i);
			}
			
	    }
	  }
  
  /**
   * A particle starts at frame 0; side 0 draws it unmirrored.
   */
  public static void addParticle(int x, int y, int type,int where) {
	    particles.addElement(new int[] { x, y, 0, type, where });
  }

  
  public void checkTarget() {
	  
    // levelData rows hold {enabled, arrow side, x, y, w, h}. An empty row means the round has no
    // exit. The exit stays inactive until checkLevelClear sets index 0 to 1.
    if (levelData[stage][round].length == 0)
    	return;
    if (levelData[stage][round][0] == 0)
      return;
    
    // Uses the player's position, width and collisionH rather than its bounds box; touching the
    // open exit switches the game to the stage-update state.
    if ((sprites[0].life > 0)
            && SpriteRenderer.overlaps(sprites[0].posX,sprites[0].posY, sprites[0].width, sprites[0].collisionH,
            		levelData[stage][round][2], levelData[stage][round][3],
            		levelData[stage][round][4], levelData[stage][round][5])) {   
    	GameScreen.setState(GameScreen.STATE_STAGE_UPDATE);
    }
    
  }

  public void drawTarget() {
    if (levelData[stage][round].length == 0)
    	return;
    if (levelData[stage][round][0] == 0)
      return;

    int x=0;
    int y=0;
    int where=0;
    int id=0;
    
    // Stage 0 round 0 example: once enabled, {1,3,386,480,152,15} gives side 3, so x = 386 + 76 -
    // 9 = 453 and y = 480.
    switch (levelData[stage][round][1]) {
      // Side 0 places the 18-px arrow at the exit's left edge and side 1 at its right edge (x + w
      // − 18), both raised by half the height minus 9. Sides 2 and 3 centre it horizontally, with
      // different mirror values.
      case 0:
    	  x=levelData[stage][round][2];
    	  y=levelData[stage][round][3]-(levelData[stage][round][5]>>1)+9;
    	  where=1;
    	  id=2;
        break;
      case 1:

    	  x=levelData[stage][round][2]+levelData[stage][round][4]-18;
    	  y=levelData[stage][round][3]-(levelData[stage][round][5]>>1)+9;    	  
    	  where=0;
    	  id=2;
        break;
      case 2:
    	  x=levelData[stage][round][2]+(levelData[stage][round][4]>>1)-9;
    	  y=levelData[stage][round][3]-levelData[stage][round][5]+18;    	  
    	  where=0;
    	  id=0;
        break;
      case 3:
    	  x=levelData[stage][round][2]+(levelData[stage][round][4]>>1)-9;
    	  y=levelData[stage][round][3];
    	  where=2;
    	  id=0;
        break;
    }
    // Switches between image cells id+1 and id every two frames to blink; the cell index times 18
    // gives the source x.
    SpriteRenderer.drawSprite(94, x, y, ((GameMIDlet.frameCounter%4)/2==0?id+1:id)*18, 0, 18, 18,
            36, (byte)where, y);
  }
  
  /**
   * Returns as soon as the budget is spent, so the budget can run out partway through the monster
   * list.
   */
  public void spawnSprites() {
	  for (int i=1; i<sprites.length; i++) {

		  if (spawnCount >= spawnLimits[stage][round]){
			  return;
		  }
		  
		  // A dead monster respawns only once downTimer passes 300 and the 50x50 area near its
		  // start point is unoccupied. spawnCount counts respawns only, not the initial spawn.
		  if (sprites[i].life <= 0 && sprites[i].downTimer>300) {
			  if (!SpriteRenderer.isOccupied(sprites[i].startX-10, sprites[i].startY+10, 50, 50, 
					  36)) {
				  sprites[i].reset();
				  ++spawnCount;				  
			  }

		  }
	  }
  }
  
  public short[][] cards;
  short hudLayout[][] = { { 0, 0, 176, 41 }, { 0, 41, 97, 3 }, { 0, 44, 86, 3 } };
  
  public void loadDeck() {
    cards = null; 

    byte g = TileMap.tileWidth;

	short	value[][] = readShortGrid("deck"+stage+round);
    if (value==null)
    	return;
    
    cards = new short[value.length][5];

    for (int i = 0; i < cards.length; ++i) {
      cards[i][0] = value[i][2];
      // Snaps x down to the tile grid and y down and one tile lower. For example, with a tile
      // width of 16, (37, 37) becomes (32, 48).
      cards[i][1] = (short) ((value[i][0] / g) * g);
      cards[i][2] = (short) ((value[i][1] / g) * g + g);

      // Kinds 1 and 3 are two tiles wide and kind 3 is also two tiles tall; unlisted kinds keep a
      // 0×0 box.
      switch (cards[i][0]) {
	      case 0:
	    	  cards[i][3] = cards[i][4] = (short) g;
	    	  break;
	      case 1:
	    	  cards[i][3] = (short) (g + g);
	          cards[i][4] = (short) g;
	    	  break;
	      case 2:
	    	  cards[i][3] =  cards[i][4] = (short) g;
	    	  break;
	      case 3:
	    	  cards[i][3] = (short) (g + g);
	          cards[i][4] = (short) (g + g);
	    	  break;
	         
	      case 7:
				cards[i][3]		= cards[i][4]		= (short) g;	
				break;
		  case 8:
				cards[i][3]		= cards[i][4]		= (short) g;	
				break;
      }
    }
  }

  /**
   * Returns true when the point lies inside any card's box; with no deck it returns false.
   */
  public boolean containsPoint(int x, int y) {
    if (cards == null)
      return false;
    for (int i = 0; i < cards.length; ++i) {
      if (SpriteRenderer.pointInside(x,y,cards[i][1], cards[i][2],cards[i][3],cards[i][4])) {
        return true;
      }
    }
    return false;
  }

  public void drawCards() {
    if (cards == null)
      return;

    int offsetX;
    int offsetY;

    int id=0;
    for (int i = 0; i < cards.length; ++i) {
    	// id is not reset per card, so an unlisted kind reuses the previous card's icon, or 0 for
    	// the first card.
    	offsetX=offsetY=0;
        switch (cards[i][0]) {
	      case 0:
	    	  offsetX= -16;
			  offsetY= -3;
			  id=95;
			  break;
	      case 1:
	    	  id=96;
	    	  break;
	      case 2:
	    	  id=97;
	    	  offsetX= -20*2;
	    	  break;
	      case 3:
	    	  id=98;
	    	  break;
	         
	      case 7:
	    	  id=110;
	    	  offsetX= -2*27;
	    	  break;
		  case 8:
	    	  id=111;
	    	  offsetX= -15;
	    	  break;
        }
        // The z order is the card's y plus 20.
        SpriteRenderer.drawIcon(id, cards[i][1] + offsetX,
                cards[i][2] + offsetY,
                36, (byte) 0, cards[i][2]+20);
	
    }
  }
  
	/**
	 * Row i becomes sprites[i], so the file's first row is the player. A kind of 0 is replaced
	 * with 3 when savedCharacter is 0, otherwise with 2.
	 */
	public void loadSprites(int stage, int round) {
		short[][] value				= readShortGrid("sprite"+stage+round);

		sprites = new Fighter[value.length];
	    for (int i = 0; i < value.length; ++i) {
	    	if (value[i][2]==0)
	    		value[i][2]		= (short) ((config.savedCharacter==0)?3:2);
	    	sprites[i] = new Fighter(this, value[i][2], 
	    			  value[i][0], 
	    			  value[i][1],
	    			  i);
	    }
	    
	}

	/**
	 * The player sees every key first; the soft keys then open the pause or stage menu.
	 */
	public void handleKey(int keyCode) {

		sprites[0].onKeyPressed(keyCode);

		switch (keyCode) {
		case GameScreen.KEY_SOFT_LEFT:
		{
			GameScreen.setState(GameScreen.STATE_PAUSE);
			return;

		}
		
		case GameScreen.KEY_SOFT_RIGHT:
		{
			GameScreen.setState(GameScreen.STATE_STAGE_MENU);
			return;

		}
		}
	}

	public void handlePress(int keyCode) {
		// Forwards the key to the player's release handler.
		sprites[0].onKeyReleased(keyCode);		
	}
	


	/**
	 * The file holds two big-endian shorts (rows, cols) followed by rows×cols shorts in row order.
	 * A missing resource gives null; a read error prints the trace and returns whatever array had
	 * been allocated.
	 */
	public static short[][] readShortGrid(String name) {
		 InputStream stream = "".getClass().getResourceAsStream("/dat/"+name+".dat");    
		  
		    if (stream == null){
		    	return null;
		    }
		// Wrap it in a DataInputStream (for the readShort() method)
		    DataInputStream data = new DataInputStream(stream);
		    short values[][] = null;
		    short	rows,cols;
		    try {
		      
		    	rows = data.readShort();
		    	cols = data.readShort();

		    	values = new short[ rows][cols];
		    	for (int r=0;r<rows;r++) {
		    		for (int c=0;c<cols;c++) {
		    			values[r][c] = data.readShort();
		    		}
				}

		      // Close stream
		      stream.close();
		    } catch(Exception e) {
		      e.printStackTrace();
			}
		return values;
	}
	
	public void checkLevelClear() {
		
		
		  // The exit opens only after the respawn budget is used up and every monster is dead. For
		  // example, stage 1 round 0 needs 20 respawns first.
		  if (spawnCount >= spawnLimits[stage][round]) {
		    boolean allDead = true;
		    for (int i = 1; i < sprites.length; ++i) {
		      if (sprites[i].life > 0) {
		        allDead = false;
		        break;
		      }
		    }
		    if (allDead) {
		      if (levelData[stage][round].length > 0 && levelData[stage][round][0] == 0) {
		        levelData[stage][round][0] = 1;
		        return;
		      }
		    }
		  }
	}
	
	public void addCombo() {
	    ++combo;
	    comboTimer = 5;
	  }
	
	  public void drawHud(int x,int y, int zOrder) {
		    SpriteRenderer.drawFrame(101, x,
		        y + TileMap.screenHeight, 
		        hudLayout[0], 
		        36,
		        (byte) 0, zOrder);

		    // Multiplying before dividing keeps integer precision: life 50 of 100 gives a
		    // 97·50/100 = 48 px bar. The rage bar works the same way with 86 px.
		    SpriteRenderer.drawSprite(101,x + 41,
		        y + TileMap.screenHeight - 10,0, 41,
		        97 * sprites[0].life / sprites[0].maxLife, 3,
		        36, (byte) 0, zOrder);
		    SpriteRenderer.drawSprite(101,x + 41,
		        y + TileMap.screenHeight - 5,0, 44,
		        86 * sprites[0].rage / sprites[0].maxRage, 3,
		        36, (byte) 0, zOrder);
		    
		    // Picks portrait cell 0 for type 3 and cell 24 for any other type.
		    SpriteRenderer.drawSprite(109,x + 5,
			        y + TileMap.screenHeight - 4,
			        sprites[0].type==3?0:24, 0,24,22,
			        36, (byte) 0, zOrder);
		
			
		    
			    if (combo>1) {
				    //draw Combo
				    BattleScreen.drawNumber((byte)40,combo,x+240-24,y+60,-1, zOrder,40);
				    SpriteRenderer.drawIcon(21,
				    		x+240,y+60+5,40,
				            (byte) 0, zOrder);
				    
				    }
		  }
}
