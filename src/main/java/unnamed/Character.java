/*
 * Represents one combatant drawn through Animation, holding its level stats in stats, its learned
 * skills as {skill id, level} rows, and the items worn in five equipIndices slots. Maximum HP and
 * MP are computed on each call from the base stats, item values from ItemBag and skill bonuses
 * from SkillCalc. Current HP and MP are stored as offsets at or below zero from those maximums.
 * changeHp and changeMp also start floating number popups, which drawHpChange and drawMpChange
 * move one step per call. loadLevel ends in resetBattleState, which allocates effectCounters and
 * effectFlags, so the effect and bonus methods rely on it having run.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static tables are indexed by spriteId or charId and must be assigned before any constructor
 * runs, because loadLevel reads sheetNames and levelStatTable.
 */
public final class Character extends Animation { public static String[] skillNames;
   public static String[] skillDescriptions;
   public static String[] sheetNames;
   public static String[] iconNames;
   public static int[] baseHealthTable;
   public static int[] baseEnergyTable;
   public static short[][] gearSlotTable;
   public static int[][] levelStatTable;
   /**
    * Each row is {skill id, level}; a level of 0 means the skill is not learned yet.
    */
   public short[][] skills;
   public boolean attacking;
   byte actionState;
   /**
    * Index 0 is the level, and 1 to 7 are the bases used by getHp, getMp, getDamageBonus,
    * getDefense, getSpeed, getAccuracy and getDodge.
    */
   public int[] stats;
   private int pendingDamage;
   public boolean hasHitEffect;
   private int pendingHeal;
   public short[] equipIndices;
   private boolean effectActive;
   private boolean poisonActive;
   private int poisonAmount;
   private int poisonTimer;
   private int poisonOffset;
   private int criticalAmount;
   private int slowAmount;
   private int effectTimer;
   private int effectOffset;
   private int maxHealth;
   private int maxEnergy;
   private short[] gearSlots;
   public int experience;
   public byte deathFlag;
   // per growth profile: {levelMul, base} pairs for stats 1, 2, 3, 4 and 7
   private static int[][] growthTable = new int[][]{{150, 2000, 102, 1000, 100, 800, 100, 200, 100, 100}, {150, 2500, 102, 800, 100, 1000, 100, 200, 100, 100}, {150, 1000, 102, 1200, 100, 440, 100, 150, 100, 100}};
   public int pendingBonus;
   /**
    * Kept between minus the maximum and 0 by changeHp and useItem, so getHp is the maximum plus
    * this value.
    */
   private int hpOffset;
   private int mpOffset;
   private boolean[] effectFlags;
   /**
    * Slots 0 and 1 count down the two effect flags, and slot 2 holds the turns left on
    * pendingBonus.
    */
   private int[] effectCounters;
   private int health;
   private int lastHealth;
   public int dyingTimer;   public boolean dirty;
   public int hitState;
   public boolean alive;

   public final short[][] getSkills() {
      // Makes two passes, counting first and then copying, so the result has no empty rows; for
      // example {{3,1},{5,0},{7,2}} gives {{3,1},{7,2}}. When no skill has a level, it returns
      // null rather than an empty array.
      int count = 0;

      int j;
      for(j = 0; j < this.skills.length; ++j) {
         if (this.skills[j][1] > 0) {
            ++count;
         }
      }

      short[][] result = null;
      if (count > 0) {
         result = new short[count][2];
         j = 0;

         for(int kx = 0; kx < this.skills.length; ++kx) {
            if (this.skills[kx][1] > 0) {
               result[j][0] = this.skills[kx][0];
               result[j][1] = this.skills[kx][1];
               ++j;
            }
         }
      }

      return result;
   }

   public final short[][] getMeridians() {
      // Returns the live array, so any write through it changes this character's skill levels.
      return this.skills;
   }

   public Character(int charId, int levelFactor, int hpFactor, boolean flag) {
      super(charId);
      this.actionState = 0;
      this.stats = new int[8];
      this.hasHitEffect = false;
      this.effectActive = false;
      this.poisonActive = false;
      this.poisonAmount = 0;
      this.poisonTimer = 0;
      this.poisonOffset = 0;
      this.criticalAmount = 0;
      this.slowAmount = 0;
      this.effectTimer = 0;
      this.effectOffset = 0;
      this.equipIndices = new short[]{-1, -1, -1, -1, -1};
      this.experience = 0;
      this.deathFlag = 0;
      this.pendingBonus = 0;
      this.hitState = 0;
      this.attacking = false;
      // The first two arguments go to init, where they become the x and y position.
      this.init(levelFactor, hpFactor, false);
      this.loadLevel(charId);
      int charIdx = charId;
      // Only this constructor sets maxHealth, maxEnergy and gearSlots; after the one-argument
      // constructor gearSlots stays null and pickGearSlot returns -1.
      this.maxHealth = baseHealthTable[charIdx];
      this.maxEnergy = baseEnergyTable[charIdx];
      this.gearSlots = gearSlotTable[charIdx];
      this.health = 100;
   }

   public Character(int charId) {
      super(charId);
      this.actionState = 0;
      this.stats = new int[8];
      this.hasHitEffect = false;
      this.effectActive = false;
      this.poisonActive = false;
      this.poisonAmount = 0;
      this.poisonTimer = 0;
      this.poisonOffset = 0;
      this.criticalAmount = 0;
      this.slowAmount = 0;
      this.effectTimer = 0;
      this.effectOffset = 0;
      this.equipIndices = new short[]{-1, -1, -1, -1, -1};
      this.experience = 0;
      this.deathFlag = 0;
      this.pendingBonus = 0;
      this.hitState = 0;
      this.attacking = false;
      this.loadLevel(charId);
   }

   public final void resetBattleState() {
      // Fresh arrays are allocated here, and setEffect, getDamageBonus and setBonus index them
      // directly.
      this.effectCounters = new int[]{0, 0, 0};
      this.effectFlags = new boolean[]{false, false};
      this.pendingBonus = 0;
      this.attacking = false;
      this.hasHitEffect = false;
      this.criticalAmount = 0;
      this.slowAmount = 0;
      this.effectTimer = 0;
      this.effectOffset = 0;
      this.effectActive = false;
      this.dyingTimer = 0;
      this.deathFlag = 0;
      this.hitState = 0;
   }

   public final boolean isDying() {
      return this.dyingTimer != 0;
   }

   public final boolean drawSprite(Graphics graphics, Animation animation) {
      boolean running;
      // Draws 45 pixels above the character's anchor; once the animation reports it is finished,
      // hitState becomes 2.
      if (!(running = animation.drawStep(graphics, this.x, this.y - 45, true))) {
         this.hitState = 2;
      }

      return running;
   }

   private int skillHealthBonus(){ 
	   // Skill row 5 adds health only if the skill list has at least six rows and that skill has
	   // been learned.
	   return this.skills.length >= 6 && this.skills[5][1] > 0 ?  SkillCalc.healthBonus(this.skills[5][0], this.skills[5][1])
            : 0;
      }

   private int skillEnergyBonus(){ 
	   return this.skills.length >= 5 && this.skills[4][1] > 0 ? SkillCalc.energyBonus(this.skills[4][0], this.skills[4][1])
               : 0;
      }

   public final void applyBonus(int type, int level) {
      // Calling getDamageBonus here uses up one turn of any bonus already running before the new
      // value and duration replace it.
      int[] bonus = SkillCalc.computeBonus(1, level, this.getDamageBonus());
      this.pendingBonus = bonus[0];
      this.effectCounters[2] = bonus[1];

      this.setBonus(bonus[0], bonus[1]);
   }

   public final void setBonus(int bonus, int duration) {
      this.pendingBonus = bonus;
      this.effectCounters[2] = duration;
   }

   public final int getSkillValue(int index) {
      return SkillCalc.skillValue(this.skills[index][0], this.skills[index][1], this.getHp());
   }

   public final boolean isEffectActive() {
      return this.effectFlags[0];
   }

   public final void setEffect(boolean start) {
      if (start) {
         // Starting sets the counter to 1, so a single stop call clears the flag again; extra stop
         // calls only push the counter below zero.
         this.effectCounters[0] = 1;
         this.effectFlags[0] = true;
      } else {
         this.effectCounters[0]--;
         if (this.effectCounters[0] <= 0) {
            this.effectFlags[0] = false;
         }
      }

   }

   public final void setSecondEffect(boolean start) {
      if (start) {
         this.effectCounters[1] = 1;
         this.effectFlags[1] = true;
      } else {
         this.effectCounters[1]--;
         if (this.effectCounters[1] <= 0) {
            this.effectFlags[1] = false;
         }
      }

   }

   public final boolean isSecondEffectActive() {
      return this.effectFlags[1];
   }

   public final boolean drawHitEffect(Graphics graphics, Animation animation) {
      boolean running = false;
      if (this.hasHitEffect && !(running = animation.drawStep(graphics, this.x, this.y, true))) {
         this.hasHitEffect = false;
      }

      return running;
   }

   public final void drawMpChange(Graphics graphics, Image digits) {
      if (this.poisonActive) {
         // The popup rises 5 pixels on each even tick from 2 to 14, which is 35 pixels over 15
         // ticks. On tick 16 the state is cleared and nothing is drawn.
         ++this.poisonTimer;
         if (this.poisonTimer == 0) {
            this.poisonOffset = 0;
         } else if (this.poisonTimer <= 15) {
            if (this.poisonTimer % 2 == 0) {
               this.poisonOffset += 5;
            }
         } else {
            this.poisonActive = false;
            this.poisonOffset = 0;
            this.poisonTimer = 0;
            this.poisonAmount = 0;
            return;
         }

         // The digit strip is read as 11 glyphs across and two rows high.
         DrawUtil.drawSignedNumber(graphics, digits, this.x - digits.getWidth() / 11 - 4, this.y - this.spriteHeight - this.poisonOffset, digits.getWidth() / 11, digits.getHeight() / 2, this.poisonAmount, false);
      }

   }

   public final void drawLabel(Graphics graphics, Animation animation) {
      animation.drawLoop(graphics, this.x + 20, this.y - 40);
   }

   public final void drawHpChange(Graphics graphics, Image digits, boolean wide) {
      if (this.effectActive) {
         // While dyingTimer is set, only a critical amount is shown, and the slow-amount popup
         // waits.
         if (this.dyingTimer != 0) {
            if (this.effectActive && this.criticalAmount != 0) {
               ++this.effectTimer;
               if (this.effectTimer == 0) {
                  this.effectOffset = 0;
               } else if (this.effectTimer <= 25) {
                  if (this.effectTimer % 2 == 0) {
                     // Rises 8 pixels on each even tick up to 25, which is 96 pixels. The end of
                     // this popup also clears dyingTimer, and that makes isDying return false.
                     this.effectOffset += 8;
                  }
               } else {
                  this.effectActive = false;
                  this.dyingTimer = 0;
                  this.effectOffset = 0;
                  this.effectTimer = 0;
                  this.criticalAmount = 0;
                  return;
               }

               int shift = 0;
               if (wide) {
                  // criticalAmount is compared after negation, so an amount such as -1200 shifts
                  // the number left by four glyph widths instead of three. Here the strip is read
                  // as 13 glyphs.
                  if (-this.criticalAmount > 999) {
                     shift = digits.getWidth() / 13 << 2;
                  } else {
                     shift = digits.getWidth() / 13 * 3;
                  }
               }

               DrawUtil.drawNumber(graphics, digits, this.x - digits.getWidth() / 13 - shift, this.y - this.spriteHeight - this.effectOffset, digits.getWidth() / 13, digits.getHeight(), this.criticalAmount);
            }
         } else if (this.effectActive && this.slowAmount != 0) {
            ++this.effectTimer;
            if (this.effectTimer == 0) {
               this.effectOffset = 0;
            } else if (this.effectTimer <= 15) {
               if (this.effectTimer % 2 == 0) {
                  // Rises 7 pixels on each even tick up to 15, which is 49 pixels, and is then
                  // cleared.
                  this.effectOffset += 7;
               }
            } else {
               this.effectActive = false;
               this.effectOffset = 0;
               this.effectTimer = 0;
               this.slowAmount = 0;
               return;
            }

            DrawUtil.drawSignedNumber(graphics, digits, this.x - digits.getWidth() / 11, this.y - this.spriteHeight - this.effectOffset, digits.getWidth() / 11, digits.getHeight() / 2, this.slowAmount, true);
         }
      }

   }

   public final int takePendingDamage(boolean consume) {
      // Reading clears the stored value, so a second call returns 0 until setPendingDamage runs
      // again.
      int damage = this.pendingDamage;
      this.pendingDamage = 0;
      return damage;
   }

   public final void setPendingDamage(int damage) {
      this.pendingDamage = damage;
   }

   public final int takePendingHeal(boolean consume) {
      // Like takePendingDamage, this clears the value once it is read.
      int heal = this.pendingHeal;
      this.pendingHeal = 0;
      return heal;
   }

   public final void setPendingHeal(int heal) {
      this.pendingHeal = heal;
   }

   public final void init(int x, int y, boolean flag) {
      this.active = true;
      // Passes the skillNames and skillDescriptions entries at spriteId to load; health restarts
      // at 100.
      this.load(skillNames[super.spriteId], skillDescriptions[super.spriteId]);
      this.setPosition(x, y);
      this.health = 100;
   }

   final void dispose() {
      if (super.gear != null) {
         // After this, setAction does nothing. advanceAnimation must not be called either, because
         // it reads gear.sequences.
         super.gear.images = null;
         super.gear = null;
      }

      super.sequence = 0;
      super.frame = 0;
      super.subFrame = 0;
   }

   public final void setAction(byte action) {
      if (super.gear != null) {
         // Has an effect only while gear is loaded; the chosen sequence restarts at frame 0 with
         // loop cleared.
         super.sequence = action;
         super.frame = 0;
         super.subFrame = 0;
         super.loop = false;
      }

   }

   public final void drawAt(Graphics graphics) {
      super.draw(graphics, this.x, this.y);
   }

   public final void advanceAnimation() {
      // Each frame is held for two calls, subFrame 0 and then 1. With three frames, a one-shot
      // state shows 0,0,1,1,2 and then sets loop on the last frame. Action states not listed in
      // the switch leave the animation unchanged.
      int frameCount = super.gear.sequences[super.sequence].length;
      switch(this.actionState) {
      case 1:
         if (super.frame < frameCount - 1) {
            if (super.subFrame <= 0) {
               ++super.subFrame;
            } else {
               super.subFrame = 0;
               ++super.frame;
            }
         } else {
            super.loop = true;
         }
         break;
      case 2:
      case 3:
         if (super.frame < frameCount - 1) {
            if (super.subFrame <= 0) {
               ++super.subFrame;
            } else {
               super.subFrame = 0;
               ++super.frame;
            }
         } else {
            super.loop = true;
         }
         break;
      case 0:
      case 4:
      case 5:
      case 9:
         // looping states wrap back to the first frame
         if (super.subFrame <= 0) {
            ++super.subFrame;
         } else {
            super.subFrame = 0;
            byte nextFrame = (byte)(super.frame >= frameCount - 1 ? 0 : super.frame + 1);
            super.frame = nextFrame;
         }
         break;
      case 6:
      case 7:
         if (super.frame < frameCount - 1) {
            if (super.subFrame <= 0) {
               ++super.subFrame;
            } else {
               super.subFrame = 0;
               ++super.frame;
            }
         } else {
            super.loop = true;
         }
         break;
      case 8:
         if (super.frame < frameCount - 1) {
            if (super.subFrame <= 0) {
               ++super.subFrame;
            } else {
               super.subFrame = 0;
               ++super.frame;
            }
         } else {
            super.loop = true;
         }
      }

   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public final void move(int dx, int dy) {
      // Moves only on the calls where subFrame is above 0, which is half the ticks, keeping the
      // step in time with the frame changes.
      if (super.subFrame > 0) {
         this.x += dx;
         this.y += dy;
      }

   }

   private void loadLevel(int charId) {
      super.spriteName = sheetNames[super.spriteId];
      this.dirty = true;
      this.stats[0] = 1;
      this.experience = 0;
      // The level first set to 1 is overwritten here by the table row for this charId.
      this.stats[0] = levelStatTable[charId][0];
      this.stats[1] = levelStatTable[charId][1];
      this.stats[2] = levelStatTable[charId][2];
      this.stats[3] = levelStatTable[charId][3];
      this.stats[4] = levelStatTable[charId][4];
      this.stats[5] = levelStatTable[charId][5];
      this.stats[6] = levelStatTable[charId][6];
      this.stats[7] = levelStatTable[charId][7];
      // Zero offsets mean full HP and MP.
      this.hpOffset = 0;
      this.mpOffset = 0;
      int skillRow = charId;
      // Every skill id in this character's SkillCalc row starts unlearned, except the first, which
      // is given level 1.
      this.skills = new short[SkillCalc.skillLevels[skillRow].length][2];
      if (this.skills.length != 0) {
         for(int i = 0; i < this.skills.length; ++i) {
            this.skills[i][0] = (short)SkillCalc.skillLevels[skillRow][i];
            this.skills[i][1] = 0;
         }

         this.skills[0][1] = 1;
      }

      this.resetBattleState();
   }

   private int levelUpWhileReady(int growthId) {
      // A loop is used because one large gain can cross several thresholds; it stops at level 60.
      while(this.stats[0] < 60 && this.experience >= this.experienceForNextLevel()) {
         this.levelUp(growthId);
      }

      return 0;
   }

   public final boolean upgradeMeridian(int index) {
      byte maxLevel = SkillCalc.maxLevel(this.skills[index][0]);
      // The level is raised first and then held at the skill's maximum; true means the skill is
      // now at that cap.
      ++this.skills[index][1];
      if (this.skills[index][1] >= maxLevel) {
         this.skills[index][1] = (short)maxLevel;
         return true;
      } else {
         return false;
      }
   }

   // total experience needed to reach the next level
   public final int experienceForNextLevel() {
      if (this.stats[0] <= 1) {
         return 100;
      } else {
         int required = 100;

         for(int level = 0; level < this.stats[0] - 1; ++level) {
            // Experience is never reset on level up, so each threshold is a running total. Level 2
            // needs 100 + 2*105 + 100 = 410, and level 3 needs 410 + 3*105 + 100 = 825.
            required = required + (level + 2) * 105 + 100;
         }

         return required;
      }
   }

   public final boolean addExperience(int amount, int growthId) {
      boolean leveled = false;
      if (this.stats[0] < 60) {
         this.experience += amount;
         // The return value reports whether the first threshold was crossed, even when several
         // levels follow. At level 60 the experience is ignored and false is returned.
         leveled = this.experience >= this.experienceForNextLevel();
         this.levelUpWhileReady(growthId);
      }

      return leveled;
   }

   public final void levelUp(int growthId) {
      // Each gain uses the level before the increment. For profile 0 at level 1, stat 1 gains (150
      // + 2000) / 100 = 21, stat 2 gains 11, stat 3 gains 9, stat 4 gains 3 and stat 7 gains 2.
      // growthId must be 0, 1 or 2.
      this.stats[1] += (this.stats[0] * growthTable[growthId][0] + growthTable[growthId][1]) / 100;
      this.stats[2] += (this.stats[0] * growthTable[growthId][2] + growthTable[growthId][3]) / 100;
      this.stats[3] += (this.stats[0] * growthTable[growthId][4] + growthTable[growthId][5]) / 100;
      this.stats[4] += (this.stats[0] * growthTable[growthId][6] + growthTable[growthId][7]) / 100;
      this.stats[7] += (this.stats[0] * growthTable[growthId][8] + growthTable[growthId][9]) / 100;
      ++this.stats[0];
      // Zeroing the offsets refills HP and MP to the new maximums.
      this.hpOffset = 0;
      this.mpOffset = 0;
   }

   public final int getLevel() {
      return this.stats[0];
   }

   public final int getHealth() {
      return this.health;
   }

   public final void applyDamage() {
      this.health -= this.lastHealth;
   }

   public final boolean prepareDamage() {
      // Because lastHealth has just been copied from health, this always returns true.
      this.lastHealth = this.health;
      return this.lastHealth <= this.health;
   }

   public final boolean isDamageReady() {
      return this.lastHealth <= this.health;
   }

   public final void resetHealth() {
      this.health = 100;
      this.lastHealth = 0;
   }

   public final void useItem(int itemId) {
      // The item's HP and MP values are added to the offsets and held between empty and full, so
      // any restore past full is lost. Unlike changeHp, no popup starts.
      int mp = ItemBag.getMpCode(itemId);
      int hp = ItemBag.getHpCode(itemId);
      this.mpOffset += mp;
      this.hpOffset += hp;
      if (this.mpOffset < -this.getMaxMp()) {
         this.mpOffset = -this.getMaxMp();
      } else if (this.mpOffset >= 0) {
         this.mpOffset = 0;
      }

      if (this.hpOffset < -this.getMaxHp()) {
         this.hpOffset = -this.getMaxHp();
      } else if (this.hpOffset >= 0) {
         this.hpOffset = 0;
      }

   }

   public final void markHealthForDamage() {
	      this.lastHealth = this.health;
	      this.health = 0;
	   }

   public final boolean isDead() {
      return this.health == 0;
   }

   public final int getHp() {
      // Five slots are summed. An empty slot holds -1 and is still passed to ItemBag.
      return this.stats[1] + this.sumEquipHp() + this.skillHealthBonus() + this.hpOffset;
   }

   public final int getMaxHp() {
      return this.stats[1] + this.sumEquipHp() + this.skillHealthBonus();
   }

   public final int getMp() {
      return this.stats[2] + this.sumEquipMp() + this.skillEnergyBonus() + this.mpOffset;
   }

   public final int getMaxMp() {
      return this.stats[2] + this.sumEquipMp() + this.skillEnergyBonus();
   }

   private int sumEquipHp() {
      int total = 0;

      for(int slot = 0; slot < this.equipIndices.length; ++slot) {
         total += ItemBag.getHpCode(this.equipIndices[slot]);
      }

      return total;
   }

   private int sumEquipMp() {
      int total = 0;

      for(int slot = 0; slot < this.equipIndices.length; ++slot) {
         total += ItemBag.getMpCode(this.equipIndices[slot]);
      }

      return total;
   }

   private int sumEquipDamage() {
      int total = 0;

      for(int slot = 0; slot < this.equipIndices.length; ++slot) {
         total += ItemBag.getAttack(this.equipIndices[slot]);
      }

      return total;
   }

   private int sumEquipDefense() {
      int total = 0;

      for(int slot = 0; slot < this.equipIndices.length; ++slot) {
         total += ItemBag.getDefense(this.equipIndices[slot]);
      }

      return total;
   }

   private int sumEquipSpeed() {
      int total = 0;

      for(int slot = 0; slot < this.equipIndices.length; ++slot) {
         total += ItemBag.getSpeed(this.equipIndices[slot]);
      }

      return total;
   }

   private int sumEquipAccuracy() {
      int total = 0;

      for(int slot = 0; slot < this.equipIndices.length; ++slot) {
         total += ItemBag.getHit(this.equipIndices[slot]);
      }

      return total;
   }

   public final int getDamageBonus() {
      int bonus = 0;
      // Every call uses up one turn of the timed bonus. For example, a bonus of 20 for 2 turns
      // adds 20 on each of the next two calls, clears pendingBonus on the second, and adds nothing
      // after that. Skill row 6 adds its bonus whenever the skill is learned.
      if (this.effectCounters[2] > 0) {
         bonus = this.pendingBonus;
         this.effectCounters[2]--;
      }

      if (this.effectCounters[2] <= 0) {
         this.pendingBonus = 0;
      }

      bonus = this.stats[3] + this.sumEquipDamage() + bonus + (this.skills.length >= 7 && this.skills[6][1] > 0 ? SkillCalc.damageBonus(this.skills[6][0], this.skills[6][1]) : 0);

      return bonus;
   }

   public final int getDefense() {
      return this.stats[4] + this.sumEquipDefense();
   }

   public final int getSpeed() {
      return this.stats[5] + this.sumEquipSpeed();
   }

   public final int getAccuracy() {
      return this.stats[6] + this.sumEquipAccuracy();
   }

   public final int getDodge() {
      return this.stats[7];
   }

   public final int clampHp(int amount, boolean critical) {
      // Returns the HP after the change, not changeHp's own result.
      this.changeHp(amount, critical);
      return this.getHp();
   }

   public final int clampMp(int amount) {
      this.changeMp(amount);
      return this.getMp();
   }

   public final void setHp(int hp) {
      // Stored as an offset from the current maximum; a value above the maximum leaves a positive
      // offset that is not clamped here.
      this.hpOffset = hp - this.getMaxHp();
   }

   public final void setMp(int mp) {
      this.mpOffset = mp - this.getMaxMp();
   }

   public final int getExperience() {
      return this.experience;
   }

   public final void gainOneHp() {
      ++this.hpOffset;
   }

   public final int changeHp(int amount, boolean critical) {
      // The normal result is the amount itself. It is 0 if HP would go below empty. If HP reaches
      // full, the result is the total before clamping; with a maximum of 200, an offset of -50 and
      // +80, it returns 230 and sets the offset to 0.
      int result = amount;
      this.hpOffset += amount;
      if (this.hpOffset < -this.getMaxHp()) {
         this.hpOffset = -this.getMaxHp();
         result = 0;
      } else if (this.hpOffset >= 0) {
         result = this.hpOffset + this.getMaxHp();
         this.hpOffset = 0;
      }

      if (amount != 0) {
         this.effectTimer = 0;
         // The critical flag chooses which popup drawHpChange shows. Resetting effectTimer
         // restarts any popup already running.
         if (critical) {
            this.criticalAmount = amount;
         } else {
            this.slowAmount = amount;
         }

         this.effectOffset = 0;
         this.effectActive = true;
      }

      return result;
   }

   public final int changeMp(int amount) {
      int result = amount;
      this.mpOffset += amount;
      // Clamped the same way as changeHp, but it starts the MP popup drawn by drawMpChange.
      if (this.mpOffset < -this.getMaxMp()) {
         this.mpOffset = -this.getMaxMp();
         result = 0;
      } else if (this.mpOffset >= 0) {
         result = this.mpOffset + this.getMaxMp();
         this.mpOffset = 0;
      }

      if (amount != 0) {
         this.poisonTimer = 0;
         this.poisonAmount = amount;
         this.poisonOffset = 0;
         this.poisonActive = true;
      }

      return result;
   }

   public final boolean canSpendMp(int amount) {
      // Spending exactly down to zero is allowed; for example, 30 MP left allows a cost of 30.
      return this.getMaxMp() + this.mpOffset - amount >= 0;
   }

   public final int findSkillIndex(int target, boolean flag) {
      int count = 0;

      // Counts only learned skills that are not transition skills, and returns the index of the
      // target-th one. When none matches it returns 0, which cannot be told apart from a real
      // match at index 0.
      for(int index = 0; index < this.skills.length; ++index) {
         if (!SkillCalc.isTransitionSkill(this.skills[index][0]) && this.skills[index][1] > 0) {
            if (count == target) {
               return index;
            }

            ++count;
         }
      }

      return 0;
   }

   public final boolean isSkillMaxed(int index) {
      return SkillCalc.remainingLevels(this.skills[index][0]) == 0;
   }

   public final int getSkillCost(int index) {
      return SkillCalc.skillCost(this.skills[index][0], this.skills[index][1]);
   }

   public final int getSkillBase(int index) {
      return SkillCalc.skillBase(this.skills[index][0]);
   }

   public final boolean isMeridianComplete(int index) {
      // Compares the current level against the skill's cap, so a level held at the cap by
      // upgradeMeridian counts as complete.
      return this.skills[index][1] >= SkillCalc.maxLevel(this.skills[index][0]);
   }

   public final void resetStats() {
      // Refills HP and MP without changing level, and marks the character dirty.
      this.hpOffset = 0;
      this.mpOffset = 0;
      this.dirty = true;
   }

   public final int getMaxHealth() {
      return this.maxHealth;
   }

   public final int getMaxEnergy() {
      return this.maxEnergy;
   } 

   public final short pickGearSlot() {
      // Returns -1 when gearSlots is null; otherwise the slot is chosen by DrawUtil.randomBelow
      // over the slot table.
      return this.gearSlots != null ? this.gearSlots[DrawUtil.randomBelow(this.gearSlots.length - 1, true)] : -1;
   }
}
