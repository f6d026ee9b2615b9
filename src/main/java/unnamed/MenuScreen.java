/*
 * Draws the in-game menu screens and handles their keys, through a state machine keyed on the
 * static screenState. drawMenu and updateState both branch on that value: each handler reads the
 * GameScreen key queries and changes screenState, a set of static mode flags (petMode, itemMode,
 * subMode, menuMode, quantityMode) and their paired cursors and maxima, while the draw code reads
 * the same fields. A modal banner set by showMessage, showSpriteList or showSprite is drawn after
 * every screen and takes the next input until a confirm or soft key clears it. Inventory edits go
 * through ItemBag: a category is fetched as {id, count} rows with getItems, edited in place, then
 * written back with saveItems before it is replaced or dropped. The shop, pay prompt and loading
 * screen have their own public draw and update methods that callers invoke directly.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cursors, maxima and mode flags are static, so every instance and both the draw and update paths
 * see one shared menu state; lists, prices and per-screen indices are instance fields.
 */
public final class MenuScreen {
   /**
    * Equipment slot under the cursor, 0 to 4; it indexes both slotOffsets and the hero's
    * equipIndices, and is moved by the cross-shaped navigation of state 50.
    */
   private int slot;
   /**
    * Offsets of the five equipment slots from the icon origin: slot 0 top, 1 middle, 2 bottom, 3
    * left of the middle and 4 right of it, which is the cross the state 50 arrow handling walks.
    */
   private final byte[][] slotOffsets = new byte[][]{{0, 0}, {0, 23}, {0, 44}, {-23, 23}, {23, 23}};
   /**
    * Grid cursor of state 52, five cells per row; handleSkillKeys keeps it between 0 and
    * itemList.length.
    */
   private int scrollIndex = 0;
   /**
    * Grid rows scrolled off the top; every grid draw subtracts it from index / 5 to get the screen
    * row.
    */
   private int scrollPage = 0;
   /**
    * firstVisible and lastVisible bound the half-open range of list rows drawn this frame; they
    * are recomputed from the cursor on every draw.
    */
   private int firstVisible = 0;
   private int lastVisible = 0;
   /**
    * Rows of {itemId, count} from ItemBag.getItems; an id of -1 marks a discarded row until the
    * list is saved and fetched again.
    */
   private short[][] itemList;
   /**
    * Rows of {skillId, level} for the hero at petCursor, from getSkills in state 4 or getMeridians
    * in state 5.
    */
   private short[][] currentList;
   private String[] menuOptions = null;
   /**
    * Four shop categories built by initShopStock and chosen by petCursor while the shop is open.
    */
   private short[][][] shopStock;
   /**
    * petCursor picks a hero (or, in the shop, a category) and is clamped to 0..petCursorMax by the
    * arrow handlers.
    */
   private static int petCursor = 0;
   private static int petCursorMax = 0;
   private static boolean petMode = false;
   /**
    * cursor is the row or cell in the active list and cursorMax its upper bound; whether arrows
    * clamp or wrap differs per screen.
    */
   private static int cursor = 0;
   private static int cursorMax = 0;
   private static boolean itemMode = false;
   /**
    * subCursor addresses the nested grid or option list and is clamped to subCursorMax.
    */
   private static int subCursor = 0;
   private static int subCursorMax = 0;
   private static boolean subMode = false;
   /**
    * menuCursor selects a row of menuOptions; menuMax is the last valid index.
    */
   private static int menuCursor = 0;
   private static int menuMax = 0;
   private static boolean menuMode = false;
   /**
    * Only ever reset or clamped in updateEquipSlotCursor; no draw code reads it.
    */
   private static int scrollTicks = 0;
   private static int spareCounter = 0;
   /**
    * True while the sell quantity panel is open; up and down then change quantity.
    */
   private static boolean quantityMode = false;
   /**
    * Hero index for the equipment screens (states 1, 50 to 52), kept separately from petCursor and
    * copied into it when a list is opened.
    */
   private byte activePet;
   /**
    * Two-way choice, 0 or 1, flipped by resetSelection on up or down; it drives the music toggle,
    * the state 51 menu and the buy-flight dialog.
    */
   public byte optionCursor;
   /**
    * Main menu tab, 0 to 5, wrapping on arrows; drawBackdrop also uses it as the pauseBackground
    * sequence.
    */
   public byte tabCursor = 0;
   /**
    * Vertical offset of the help text; drawHelp advances it by 2 each frame and updateSlotTimer
    * moves it by 20 on keys.
    */
   private int scrollY;
   private int holdTicks;
   /**
    * Row of the six-entry system menu, 0 to 5, also used as the settingsAnim sequence.
    */
   private int menuIndex;
   /**
    * Save slot, 0 to 3, wrapping on arrows in the save and load screens.
    */
   private int storageIndex;
   /**
    * Price per unit for the current buy or sell, set by prepareBuy (full price) or applyQuantity
    * (half price).
    */
   private int unitPrice;
   /**
    * Upper bound for quantity; quantity starts at 1 when this is positive and at 0 otherwise.
    */
   private int maxQuantity;
   /**
    * Choice in the pay prompt: 0 pays, 1 cancels.
    */
   private int toggleIndex;
   public int quantity;
   /**
    * Modal banner state: messageIsSprite picks between messageText and a sprite, and messageIndex
    * 0 means the single messageSprite rather than an entry of messageSprites.
    */
   private static boolean messageActive;
   private static String messageText;
   private static Sprite[] messageSprites;
   private static Sprite messageSprite;
   private static int messageIndex;
   private static boolean messageIsSprite;
   /**
    * Loading tips; loadLoadingTip picks one at random and wraps it to 200 pixels.
    */
   private static String[] tipTexts = new String[]{"使用药品将消耗一轮出手", "经常更换高级装备能更轻松的战胜敌人", "天玑石是提升经脉所必不可少的道具", "开启宝箱可获得各类药品与高级装备", "技能升级才能发挥技能的最大威力", "密道中的机关需要触发开关才能开启", "打通与提升经脉可以获得更为强大的新技能", "天玑石可通过多种方法获得", "随身商店可以随时购买物品", "使用药品将消耗一轮出手", "请注意及时储存游戏进度"};
   /**
    * Screen positions of the seven meridian cells indexed by cursor: cell 0 stands alone on the
    * left, cells 1 to 3 form the top row and 4 to 6 the row below, matching the up and down
    * mapping in handleMenuKeys.
    */
   private int[][] slotPositions = new int[][]{{78, 137}, {101, 127}, {130, 127}, {158, 127}, {101, 148}, {130, 148}, {158, 148}};
   /**
    * Set only by tutorialAction step 6 so the tutorial can redraw the unlock banner through
    * drawPendingSprite.
    */
   private Sprite pendingSprite;
   private static String[] pendingLabels;
   private int choice = 0;
   /**
    * Scroll offset of the text in drawPetDetailFrame, shared by every description box; handlers
    * zero it whenever the selection changes so the new text starts from the top.
    */
   private static int tick;
   /**
    * Loading screen data: the wrapped tip lines, the picture sprite and the x position of the
    * moving animation.
    */
   private static String[] aboutLines;
   private static Sprite aboutSprite;
   private static int aboutScroll;
   /**
    * Current menu screen; drawMenu and updateState both branch on it, and the handlers move
    * between values by assigning it.
    */
   private static byte screenState;

   public static void openMenu(byte state) {
      screenState = state;
   }

   /**
    * Draws the screen for the current screenState; values with no case draw nothing but the
    * banner, and drawMessage runs last so a pending banner covers any screen.
    */
   public final void drawMenu(Graphics graphics, GameScreen screen) {
      switch(screenState) {
      case 0:
         this.drawBackdrop(graphics);
         break;
      case 1:
         // Passing true tiles the shade strip four times down the screen before the equipment
         // widgets are drawn over it.
         drawShade(graphics, 0, 0, true);
         this.drawPetBar(graphics, (byte)0);
         this.drawMoneyBar(graphics, 75, 95);
         drawPetStats(graphics, 127, 87, GameScreen.party[this.activePet]);
         // Tabs are 23 pixels apart starting at x 110, so the cursor sits over the tab of
         // activePet.
         drawCursorAt(graphics, 112 + this.activePet * 23, 69);
         drawFrameBorder(graphics);
         break;
      case 2:
         this.drawPetGrid(graphics);
         break;
      case 3:
      case 54:
         drawShade(graphics, 0, 0, true);
         // States 3 and 54 show the current mission's name and its scrolling description.
         GameScreen.jinmaiAnim.drawSequence(graphics, 110, 160, (byte)1);
         graphics.getColor();
         GameScreen.texts[32].paint(graphics, 115, 68);
         GameScreen.missionNames[MissionTable.getCurrentMission()].paint(graphics, 80, 103);
         drawPetDetailFrame(graphics, 148, 42, 55, 202, GameScreen.missionInfos[MissionTable.getCurrentMission()]);
         drawFrameBorder(graphics);
         break;
      case 4:
         drawShade(graphics, 0, 0, true);
         GameScreen.jinmaiAnim.drawSequence(graphics, 110, 160, (byte)0);

         // Drawn before the skill rows so the cursor and rows overlay the tab strip.
         for(int tab = 0; tab < GameScreen.partyCount; ++tab) {
            drawHeroTab(graphics, tab, 110 + tab * 23, 66, GameScreen.heroTabs.getWidth() / 3, GameScreen.heroTabs.getHeight());
         }

         GameScreen.drawHeroPortrait(graphics, petCursor, 75, 40);
         // Four rows fit. With the cursor on row 4 or below the window starts three rows above it;
         // for example six skills and cursor 5 give firstVisible 2 and lastVisible 6, so the
         // cursor lands on the fourth screen row.
         if(cursor >= 4) {
            this.firstVisible = cursor - 3;
            this.lastVisible = this.currentList.length - this.firstVisible > 0?this.firstVisible + 4:this.currentList.length;
         } else {
            this.firstVisible = 0;
            this.lastVisible = this.currentList.length - this.firstVisible > 4?this.firstVisible + 4:this.currentList.length;
         }

         // topRow equals firstVisible in both branches and turns a list row into a screen row, 24
         // pixels apart.
         int topRow = cursor > 3?cursor - 3:0;
         if(this.currentList != null) {
            for(int row = this.firstVisible; row < this.lastVisible; ++row) {
               // The icon index is split into sheet row icon / 5 and column icon % 5 for the 5 by
               // 3 icon sheet.
               byte icon = SkillCalc.iconIndex(this.currentList[row][0]);
               drawMeridianIcon(graphics, icon / 5, icon % 5, 60, 100 + (row - topRow) * 24);
               graphics.drawImage(GameScreen.lvImage, 78, 110 + (row - topRow) * 24, 0);
               DrawUtil.drawDigitString(graphics, GameScreen.digitFont, this.currentList[row][1] + "", 87, 110 + (row - topRow) * 24, 6, 0);
               GameScreen.skillNames[this.currentList[row][0]].columns = 4;
               GameScreen.skillNames[this.currentList[row][0]].paint(graphics, 99, 103 + (row - topRow) * 24);
               // SkillCalc.isActiveSkill chooses between texts[34] and texts[33] as the label
               // after the name.
               if(SkillCalc.isActiveSkill(this.currentList[row][0])) {
                  GameScreen.texts[34].paint(graphics, 159, 103 + (row - topRow) * 24);
               } else {
                  GameScreen.texts[33].paint(graphics, 159, 103 + (row - topRow) * 24);
               }
            }
         }

         if(petMode) {
            // The hero cursor uses 22-pixel spacing while the tabs are drawn 23 apart.
            drawCursorAt(graphics, 112 + petCursor * 22, 70);
         } else if(itemMode) {
            drawCursorAt(graphics, 62, 102 + (cursor - topRow) * 24);
         }

         if(this.currentList != null) {
            // Shows the description of the skill under the cursor; the currentList check above
            // keeps a missing list from being indexed.
            drawPetDetailFrame(graphics, 150, 40, 55, 203, GameScreen.skillInfos[this.currentList[cursor][0]]);
         }

         drawFrameBorder(graphics);
         break;
      case 5:
         this.drawTutorialMenu(graphics);
         break;
      case 6:
         // States 21, 22, 23 and 101 repeat the same framed window and slot list, with state 22
         // adding a confirmation panel.
         DrawUtil.drawWindow(graphics, GameScreen.backgroundTile, null, 1, 2, 14, 21);
         this.drawInventoryFrame(graphics);
         break;
      case 21:
         DrawUtil.drawWindow(graphics, GameScreen.backgroundTile, null, 1, 2, 14, 21);
         graphics.setColor(5916991);
         graphics.fillRect(65, 9, 110, 24);
         DrawUtil.drawTransformed(graphics, GameScreen.saveImage, 74, 11, 0);
         graphics.drawRect(11, 36, 220, 260);
         graphics.setColor(8022096);
         graphics.fillRect(13, 38, 217, 257);
         drawTitleBar(graphics, this.storageIndex);
         break;
      case 22:
         DrawUtil.drawWindow(graphics, GameScreen.backgroundTile, null, 1, 2, 14, 21);
         graphics.setColor(5916991);
         graphics.fillRect(65, 9, 110, 24);
         DrawUtil.drawTransformed(graphics, GameScreen.saveImage, 74, 11, 0);
         graphics.drawRect(11, 36, 220, 260);
         graphics.setColor(8022096);
         graphics.fillRect(13, 38, 217, 257);
         drawTitleBar(graphics, this.storageIndex);
         // State 22 is entered only after saveGame returned true, so this panel confirms a
         // completed save.
         DrawUtil.drawTiledPanel(graphics, GameScreen.uiSheet, null, 72, 80, 6, 3);
         DrawUtil.drawTextAligned(graphics, "存档成功", 120, 96, 0, 17);
         break;
      case 23:
      case 101:
         DrawUtil.drawWindow(graphics, GameScreen.backgroundTile, null, 1, 2, 14, 21);
         graphics.setColor(5916991);
         graphics.fillRect(65, 9, 110, 24);
         DrawUtil.drawTransformed(graphics, GameScreen.saveImage, 74, 11, 0);
         graphics.drawRect(11, 36, 220, 260);
         graphics.setColor(8022096);
         graphics.fillRect(13, 38, 217, 257);
         drawTitleBar(graphics, this.storageIndex);
         break;
      case 25:
         DrawUtil.drawWindow(graphics, GameScreen.backgroundTile, null, 1, 2, 14, 21);
         this.drawInventoryFrame(graphics);
         this.drawMusicMenu(graphics);
         break;
      case 27:
         // Centres the text assuming 12 pixels per column: 8 columns give x 120 - 48 = 72, drawn
         // on a cleared black screen.
         int columns = GameScreen.texts[46].columns;
         int color = graphics.getColor();
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         graphics.setColor(color);
         GameScreen.texts[46].paint(graphics, 120 - columns * 12 / 2, 160 - GameScreen.fontHeight);
         drawFrameBorder(graphics);
         break;
      case 28:
         drawQuitDialog(graphics, false);
         break;
      case 36:
         this.drawHelp(graphics);
         break;
      case 50:
         this.drawPetEquip(graphics);
         this.drawMoneyBar(graphics, 75, 95);
         break;
      case 51:
         this.drawPetEquip(graphics);
         this.drawMoneyBar(graphics, 75, 95);
         // State 51 overlays a two-way choice on the equipment screen, selected by optionCursor.
         this.drawOptionMenu(graphics, "请选择", new String[]{"更换装备", "卸下装备"}, this.optionCursor);
         break;
      case 52:
         drawShade(graphics, 0, 0, true);
         this.drawPetBar(graphics, (byte)1);

         // Grid of five cells per row, 22 pixels across and 21 down, with no scrolling in this
         // state.
         for(int index = 0; index < this.itemList.length; ++index) {
            drawEquipIcon(graphics, 88 + index % 5 * 22, 97 + index / 5 * 21, this.itemList[index][0], this.itemList[index][1]);
         }

         drawCursorAt(graphics, 90 + this.scrollIndex % 5 * 22, 100 + this.scrollIndex / 5 * 21);
         // The description box appears only when the selected slot holds an item.
         if(GameScreen.party[this.activePet].equipIndices[this.slot] != -1) {
            drawPetDetailFrame(graphics, 148, 46, 51, 207, GameScreen.itemDescriptions[GameScreen.party[this.activePet].equipIndices[this.slot]]);
         }

         drawFrameBorder(graphics);
         break;
      case 53:
         this.drawPetGrid(graphics);
         break;
      case 100:
         // States from 100 upward are the pause-menu path; they draw over GameScreen's pause menu
         // and go back to state 100.
         screen.paintPauseMenu(graphics);
         break;
      case 102:
         this.drawHelp(graphics);
         break;
      case 103:
         drawAbout(graphics);
         break;
      case 104:
         screen.paintPauseMenu(graphics);
         this.drawMusicMenu(graphics);
         break;
      case 105:
         drawQuitDialog(graphics, true);
         break;
      case 106:
         drawQuitDialog(graphics, false);
         break;
      case 107:
         drawRewardList(graphics, screen);
      }

      // Drawn outside the switch so every state, including unhandled ones, shows the pending
      // banner.
      drawMessage(graphics);
   }

   /**
    * Draws the modal banner. Sprite banners are (columns + 2) tiles of 16 pixels centred on x 120,
    * with the text at 12 pixels per column; for 8 columns the panel is 160 wide at x 40 and the
    * text starts at x 72.
    */
   private static void drawMessage(Graphics graphics) {
      if(messageIsSprite) {
         if(messageActive) {
            if(messageIndex == 0) {
               drawSpriteBanner(graphics, messageSprite);
            } else {
               Sprite[] sprites = messageSprites;
               int index = messageIndex;
               int spriteColumns = sprites[index].columns;
               if(sprites != null) {
                  int panelX = 120 - (spriteColumns + 2 << 4) / 2;
                  DrawUtil.drawTiledPanel(graphics, GameScreen.uiSheet, null, panelX, 88, spriteColumns + 2, 3);
                  sprites[index].paint(graphics, 120 - spriteColumns * 12 / 2, 106);
               }
            }
         }
      } else {
         if(messageActive) {
            drawTextBanner(graphics, messageText);
         }
      }

   }

   /**
    * The meridian sheet holds 5 columns by 3 rows; the frame image is drawn one pixel up and left
    * so it surrounds the cell.
    */
   public static void drawMeridianIcon(Graphics graphics, int row, int column, int x, int y) {
      Image icons;
      int cellWidth = (icons = GameScreen.meridianIcons).getWidth() / 5;
      int cellHeight = icons.getHeight() / 3;
      graphics.drawImage(GameScreen.iconFrame, x - 1, y - 1, 0);
      DrawUtil.drawRegion(graphics, icons, column * cellWidth, row * cellHeight, cellWidth, cellHeight, 0, x, y);
   }

   /**
    * Key handling for the meridian screen, state 5. Hero selection, cell selection and the upgrade
    * prompt are layered through petMode, itemMode and subMode, and each key handles the innermost
    * active mode and then returns.
    */
   private void handleMenuKeys() {
      if(GameScreen.isDownPressed()) {
         if(itemMode) {
            // Down in the cell grid: cell 0 goes to 1, the top row moves down three and the bottom
            // row moves up three, so vertical movement toggles between the two rows.
            switch(cursor) {
            case 0:
               cursor = 1;
               break;
            case 1:
            case 2:
            case 3:
               cursor += 3;
               break;
            case 4:
            case 5:
            case 6:
               cursor -= 3;
            }

            // Zeroing tick restarts the description scroll for the newly selected cell.
            tick = 0;
            return;
         }

         // Down in the upgrade prompt moves to the next option and stops at the last.
         if(subMode && ++subCursor > subCursorMax) {
            subCursor = subCursorMax;
            return;
         }
      } else {
         if(GameScreen.isLeftPressed()) {
            // Changing hero reloads that hero's meridians and clears scrolling; the cursor stops
            // at 0 instead of wrapping.
            if(petMode) {
               if(--petCursor <= 0) {
                  petCursor = 0;
               }

               this.currentList = null;
               this.currentList = GameScreen.party[petCursor].getMeridians();
               this.resetScroll();
               tick = 0;
            }

            // Left and right walk the cells 0 to cursorMax in order, wrapping at both ends.
            if(itemMode && --cursor < 0) {
               cursor = cursorMax;
            }

            tick = 0;
            return;
         }

         if(GameScreen.isRightPressed()) {
            if(petMode) {
               if(++petCursor > petCursorMax) {
                  petCursor = petCursorMax;
               }

               this.currentList = null;
               this.currentList = GameScreen.party[petCursor].getMeridians();
               this.resetScroll();
               tick = 0;
            }

            if(itemMode) {
               if(++cursor > cursorMax) {
                  cursor = 0;
               }

               tick = 0;
               return;
            }
         } else if(GameScreen.isUpPressed()) {
            if(itemMode) {
               // Up uses the same row toggle as down except that cell 0 jumps to cell 3.
               switch(cursor) {
               case 0:
               case 1:
               case 2:
               case 3:
                  cursor += 3;
                  break;
               case 4:
               case 5:
               case 6:
                  cursor -= 3;
               }

               tick = 0;
               return;
            }

            if(subMode && --subCursor <= 0) {
               subCursor = 0;
               return;
            }
         } else if(!GameScreen.isFirePressed() && !GameScreen.isLeftSoftPressed()) {
            // Right soft backs out one level: cell grid to hero choice, hero choice to the main
            // menu, upgrade prompt to the cell grid.
            if(GameScreen.isRightSoftPressed()) {
               if(itemMode) {
                  itemMode = false;
                  petMode = true;
                  cursor = 0;
                  return;
               }

               if(petMode) {
                  petMode = false;
                  screenState = 0;
                  return;
               }

               if(subMode) {
                  subMode = false;
                  subCursor = 0;
                  itemMode = true;
               }
            }
         } else {
            // Fire on the hero row enters the seven-cell grid, so cursorMax is fixed at 6.
            if(petMode) {
               petMode = false;
               itemMode = true;
               cursor = 0;
               cursorMax = 6;
               return;
            }

            if(itemMode) {
               // A cell already at its highest level reports texts[52] and does not open the
               // prompt.
               if(SkillCalc.isMaxLevel(this.currentList[cursor][0], this.currentList[cursor][1])) {
                  showSpriteList(GameScreen.texts, 52);
                  return;
               }

               // A nonzero level means the cell is open, so fire offers the two-row upgrade
               // prompt.
               if(this.currentList[cursor][1] != 0) {
                  itemMode = false;
                  subMode = true;
                  subCursor = 0;
                  subCursorMax = 1;
                  this.menuOptions = null;
                  this.menuOptions = new String[]{"升级", "取消"};
                  return;
               }

               // A level of 0 means the cell is locked. Each locked cell has a prerequisite row of
               // the hero's skills table that must reach a level first (rows 0, 1 and 4 need 2;
               // rows 2 and 5 need 5), and tryBuyUpgrade builds the hint naming it.
               Sprite hint = null;
               switch(cursor) {
               case 1:
               case 4:
                  if(GameScreen.party[petCursor].skills[0][1] < 2) {
                     hint = tryBuyUpgrade(petCursor, 0, 2, false);
                  }
                  break;
               case 2:
                  if(GameScreen.party[petCursor].skills[1][1] < 2) {
                     hint = tryBuyUpgrade(petCursor, 1, 2, false);
                  }
                  break;
               case 3:
                  if(GameScreen.party[petCursor].skills[2][1] < 5) {
                     hint = tryBuyUpgrade(petCursor, 2, 5, true);
                  }
                  break;
               case 5:
                  if(GameScreen.party[petCursor].skills[4][1] < 2) {
                     hint = tryBuyUpgrade(petCursor, 4, 2, false);
                  }
                  break;
               case 6:
                  if(GameScreen.party[petCursor].skills[5][1] < 5) {
                     hint = tryBuyUpgrade(petCursor, 5, 5, true);
                  }
               }

               // When no hint applies, such as cell 0 or an already-met prerequisite, only a
               // console line is written.
               if(hint == null) {
                  System.out.println("操作有误");
                  return;
               }

               showSprite(hint, 0);
            } else if(subMode) {
               switch(subCursor) {
               case 0:
                  // Upgrading costs item 167. For example, holding 3 with a cost of 5 shows
                  // texts[45]; holding 7 removes 5 through addItem with a negative count and
                  // raises the meridian.
                  int stones = ItemBag.countOf(167);
                  byte cost = SkillCalc.upgradeCost(this.currentList[cursor][0], this.currentList[cursor][1] + 1);
                  if(stones < cost) {
                     showSpriteList(GameScreen.texts, 45);
                  } else {
                     ItemBag.addItem((short)167, (short)(-cost));
                     if(GameScreen.party[petCursor].upgradeMeridian(cursor)) {
                        showSpriteList(GameScreen.texts, 53);
                     }

                     // If the new level unlocks follow-on meridians, their banner replaces the
                     // texts[53] banner, because both calls write the same message fields and the
                     // later one wins.
                     Sprite unlocked;
                     if((unlocked = applyItemEffect(cursor, petCursor)) != null) {
                        showSprite(unlocked, 0);
                     }
                  }

                  // Every outcome of the prompt returns to the cell grid with the prompt cursor
                  // reset.
                  subMode = false;
                  subCursor = 0;
                  itemMode = true;
                  return;
               case 1:
                  subMode = false;
                  subCursor = 0;
                  itemMode = true;
               }

               return;
            }
         }
      }

   }

   /**
    * Unlocks follow-on meridians after an upgrade. Rows 0, 1 and 4 open their successors when
    * their level is exactly 2; rows 2 and 5 do so when isMeridianComplete reports true. Each
    * unlocked row is set to level 1, and the return value is texts[54] with the unlocked names
    * appended, or null.
    */
   private static Sprite applyItemEffect(int meridian, int hero) {
      Sprite message = null;
      switch(meridian) {
      case 0:
         // Row 0 at level 2 opens two rows at once, so both names are appended with texts[82]
         // between them.
         if(GameScreen.party[hero].skills[meridian][1] == 2) {
            GameScreen.party[hero].skills[1][1] = 1;
            GameScreen.party[hero].skills[4][1] = 1;
            (message = GameScreen.texts[54]).columns = 4;
            message.append(GameScreen.skillNames[GameScreen.party[hero].skills[1][0]]);
            message.append(GameScreen.texts[82]);
            message.append(GameScreen.skillNames[GameScreen.party[hero].skills[4][0]]);
         }
         break;
      case 1:
         if(GameScreen.party[hero].skills[meridian][1] == 2) {
            GameScreen.party[hero].skills[2][1] = 1;
            (message = GameScreen.texts[54]).columns = 4;
            message.append(GameScreen.skillNames[GameScreen.party[hero].skills[2][0]]);
         }
         break;
      case 2:
         if(GameScreen.party[hero].isMeridianComplete(meridian)) {
            GameScreen.party[hero].skills[3][1] = 1;
            (message = GameScreen.texts[54]).columns = 4;
            message.append(GameScreen.skillNames[GameScreen.party[hero].skills[3][0]]);
         }
         break;
      case 3:
      default:
         break;
      case 4:
         if(GameScreen.party[hero].skills[meridian][1] == 2) {
            GameScreen.party[hero].skills[5][1] = 1;
            (message = GameScreen.texts[54]).columns = 4;
            message.append(GameScreen.skillNames[GameScreen.party[hero].skills[5][0]]);
         }
         break;
      case 5:
         if(GameScreen.party[hero].isMeridianComplete(meridian)) {
            GameScreen.party[hero].skills[6][1] = 1;
            (message = GameScreen.texts[54]).columns = 4;
            message.append(GameScreen.skillNames[GameScreen.party[hero].skills[6][0]]);
         }
      }

      return message;
   }

   /**
    * Builds the hint for a locked cell from the prerequisite row's name and the texts sprites;
    * texts[92] is added only for a required level of 2, and the fullLevel form uses texts[55]. It
    * returns null when the prerequisite already meets requiredState, and it appends to the shared
    * skillNames sprite itself.
    */
   private static Sprite tryBuyUpgrade(int hero, int meridian, int requiredState, boolean fullLevel) {
      Sprite message = null;
      if(GameScreen.party[hero].skills[meridian][1] < requiredState) {
         if(!fullLevel) {
            (message = GameScreen.skillNames[GameScreen.party[hero].skills[meridian][0]]).columns = 4;
            message.append(GameScreen.texts[41]);
            if(requiredState == 2) {
               message.append(GameScreen.texts[92]);
            }

            message.append(GameScreen.texts[42]);
         } else {
            (message = GameScreen.skillNames[GameScreen.party[hero].skills[meridian][0]]).columns = 4;
            message.append(GameScreen.texts[41]);
            message.append(GameScreen.texts[55]);
            message.append(GameScreen.texts[42]);
         }
      }

      return message;
   }

   /**
    * Draws the meridian screen of state 5: hero tabs, seven cells with lock overlays on level-0
    * cells, the selected cell's name and level stars, the count of item 167, the next upgrade
    * cost, the description and, in subMode, the upgrade prompt.
    */
   public final void drawTutorialMenu(Graphics graphics) {
      // The cursor position is looked up even when the cursor is not drawn, so cursor must stay
      // within the seven slotPositions entries.
      int cursorX = this.slotPositions[cursor][0];
      int cursorY = this.slotPositions[cursor][1];
      drawShade(graphics, 0, 0, true);
      GameScreen.jinmaiAnim.drawSequence(graphics, 110, 160, (byte)2);

      for(int tab = 0; tab < GameScreen.partyCount; ++tab) {
         drawHeroTab(graphics, tab, 110 + tab * 23, 66, GameScreen.heroTabs.getWidth() / 3, GameScreen.heroTabs.getHeight());
      }

      GameScreen.drawHeroPortrait(graphics, petCursor, 75, 40);
      if(this.currentList != null) {
         for(int index = 0; index < this.currentList.length; ++index) {
            byte icon = SkillCalc.iconIndex(this.currentList[index][0]);
            drawMeridianIcon(graphics, icon / 5, icon % 5, this.slotPositions[index][0] - 2, this.slotPositions[index][1] - 3);
            if(this.currentList[index][1] == 0) {
               graphics.drawImage(GameScreen.lockIcon, this.slotPositions[index][0] - 2, this.slotPositions[index][1] - 3, 0);
            }
         }

         GameScreen.skillNames[this.currentList[cursor][0]].columns = 4;
         GameScreen.skillNames[this.currentList[cursor][0]].paint(graphics, this.slotPositions[0][0] - 18, this.slotPositions[0][1] - 37);

         // One star per possible level: the left half of starIcons for levels already reached, the
         // right half for the rest, 15 pixels apart. Level 2 of 5 gives two filled stars and three
         // empty ones.
         for(int level = 1; level <= SkillCalc.maxLevel(this.currentList[cursor][0]); ++level) {
            if(level <= this.currentList[cursor][1]) {
               DrawUtil.drawRegion(graphics, GameScreen.starIcons, 0, 0, GameScreen.starIcons.getWidth() / 2, GameScreen.starIcons.getHeight(), 0, this.slotPositions[2][0] - 10 + (level - 1) * 15, this.slotPositions[2][1] - 28);
            } else {
               DrawUtil.drawRegion(graphics, GameScreen.starIcons, GameScreen.starIcons.getWidth() / 2, 0, GameScreen.starIcons.getWidth() / 2, GameScreen.starIcons.getHeight(), 0, this.slotPositions[2][0] - 10 + (level - 1) * 15, this.slotPositions[2][1] - 28);
            }
         }
      }

      if(petMode) {
         drawCursorAt(graphics, 112 + petCursor * 22, 70);
      } else if(itemMode) {
         drawCursorAt(graphics, cursorX, cursorY);
      }

      GameScreen.texts[35].paint(graphics, 78, 172);
      // The number of item 167 owned, which is the amount upgrades are paid from.
      DrawUtil.drawDigitString(graphics, GameScreen.digitFont, ItemBag.countOf(167) + " ", this.slotPositions[0][0] + 73, this.slotPositions[0][1] + 36, 6, 0);
      // Cost of the next level, so level 2 asks for the cost of level 3; a cost of 0 shows
      // texts[37] and draws no number.
      byte cost = SkillCalc.upgradeCost(this.currentList[cursor][0], this.currentList[cursor][1] + 1);
      Sprite description = GameScreen.skillInfos[this.currentList[cursor][0]];
      Sprite costLabel;
      if(cost == 0) {
         costLabel = GameScreen.texts[37];
      } else {
         costLabel = GameScreen.texts[36];
         DrawUtil.drawDigitString(graphics, GameScreen.digitFont, cost + " ", this.slotPositions[0][0] + 61, this.slotPositions[0][1] + 51, 6, 0);
      }

      costLabel.paint(graphics, this.slotPositions[0][0], this.slotPositions[0][1] + 50);
      drawPetDetailFrame(graphics, 150, 40, 55, 207, description);
      if(subMode) {
         this.drawOptionMenu(graphics, "请选择", this.menuOptions, subCursor);
      }

      drawFrameBorder(graphics);
   }

   /**
    * Key handling for the skill list of state 4. Fire on the hero row enters the list with
    * cursorMax set from its length; in the list up and down clamp while fire steps forward and
    * wraps to the top.
    */
   private void updateStorageCursor() {
      if(GameScreen.isDownPressed()) {
         if(itemMode) {
            if(++cursor > cursorMax) {
               cursor = cursorMax;
            }

            tick = 0;
            return;
         }
      } else if(GameScreen.isLeftPressed()) {
         // Switching hero reloads the skills but leaves tick and scrolling as they are.
         if(petMode) {
            if(--petCursor <= 0) {
               petCursor = 0;
            }

            this.currentList = null;
            this.currentList = GameScreen.party[petCursor].getSkills();
            return;
         }
      } else if(GameScreen.isRightPressed()) {
         if(petMode) {
            if(++petCursor > petCursorMax) {
               petCursor = petCursorMax;
            }

            this.currentList = null;
            this.currentList = GameScreen.party[petCursor].getSkills();
            return;
         }
      } else if(GameScreen.isUpPressed()) {
         if(itemMode) {
            if(--cursor < 0) {
               cursor = 0;
            }

            tick = 0;
            return;
         }
      } else if(!GameScreen.isFirePressed() && !GameScreen.isLeftSoftPressed()) {
         if(GameScreen.isRightSoftPressed()) {
            if(itemMode) {
               itemMode = false;
               petMode = true;
               cursor = 0;
               return;
            }

            // Right soft on the hero row leaves to the main menu, state 0.
            if(petMode) {
               petMode = false;
               screenState = 0;
            }
         }
      } else {
         if(petMode) {
            petMode = false;
            itemMode = true;
            cursor = 0;
            cursorMax = this.currentList.length - 1;
            return;
         }

         if(itemMode) {
            if(++cursor > cursorMax) {
               cursor = 0;
            }

            tick = 0;
            return;
         }
      }

   }

   private void resetScroll() {
      this.scrollIndex = 0;
      this.scrollPage = 0;
      this.firstVisible = 0;
      this.lastVisible = 0;
   }

   /**
    * Builds the shop's four categories: ids 0 to 143, ids 144 to 156, ids 157 to 166 and id 167
    * alone. The count column is set to 1 but drawShop passes 0 as the count, so no numbers are
    * drawn.
    */
   public final void initShopStock() {
      this.shopStock = new short[4][][];
      short[][] equipment = new short[144][2];

      for(short id = 0; id < equipment.length; ++id) {
         equipment[id][0] = id;
         equipment[id][1] = 1;
      }

      this.shopStock[0] = equipment;
      this.shopStock[1] = new short[][]{{144, 1}, {145, 1}, {146, 1}, {147, 1}, {148, 1}, {149, 1}, {150, 1}, {151, 1}, {152, 1}, {153, 1}, {154, 1}, {155, 1}, {156, 1}};
      this.shopStock[2] = new short[][]{{157, 1}, {158, 1}, {159, 1}, {160, 1}, {161, 1}, {162, 1}, {163, 1}, {164, 1}, {165, 1}, {166, 1}};
      this.shopStock[3] = new short[][]{{167, 1}};
   }

   /**
    * Draws the inventory of state 2 and the equipment candidate list of state 53. Four rows of
    * five cells fit, and the scroll logic keeps the cell at subCursor inside the visible window.
    */
   private void drawPetGrid(Graphics graphics) {
      drawShade(graphics, 0, 0, true);
      // The renwuAnim sequence is cursor + 1, so each inventory category shows its own background.
      GameScreen.renwuAnim.drawSequence(graphics, 110, 160, (byte)(cursor + 1));

      int index;
      for(index = 0; index < GameScreen.partyCount; ++index) {
         drawHeroTab(graphics, index, 110 + index * 23, 66, GameScreen.heroTabs.getWidth() / 3, GameScreen.heroTabs.getHeight());
      }

      if(petMode) {
         GameScreen.tabArrows.drawPair(graphics, 95, 69, (byte)0, 175, 69, 1);

         for(index = 0; index < GameScreen.partyCount; ++index) {
            drawHeroTab(graphics, index, 110 + index * 23, 66, GameScreen.heroTabs.getWidth() / 3, GameScreen.heroTabs.getHeight());
         }

         GameScreen.drawHeroPortrait(graphics, petCursor, 75, 40);
      }

      // Once the cursor reaches the fifth row (index 20 or above) the window scrolls. Landing on
      // the first cell of a row sets the page so that row is the fourth shown: index 25 gives page
      // 2 and firstVisible 10. Otherwise the page steps back when the cursor drops below page * 5
      // + 14 and forward past page * 5 + 19.
      if(subCursor >= 20) {
         if((subCursor - 20) % 5 == 0) {
            this.scrollPage = (subCursor - 20) / 5 + 1;
            this.firstVisible = subCursor - 15;
         } else if(subCursor < this.scrollPage * 5 + 14) {
            --this.scrollPage;
            this.firstVisible = this.scrollPage * 5;
         } else if(subCursor > this.scrollPage * 5 + 19) {
            ++this.scrollPage;
            this.firstVisible = this.scrollPage * 5;
         }

         // lastVisible is capped at the list length; for a 23-item list starting at row 5 it is
         // 23, not 25.
         this.lastVisible = this.itemList.length - this.firstVisible >= 20?this.firstVisible + 20:this.itemList.length;
      } else {
         this.firstVisible = 0;
         this.scrollPage = 0;
         this.lastVisible = this.itemList.length - this.firstVisible >= 20?this.firstVisible + 20:this.itemList.length;
      }

      // Category 0 holds equipment, drawn from the equipment sheet; the other categories use the
      // item sheet with counts.
      if(cursor == 0) {
         for(index = this.firstVisible; index < this.lastVisible; ++index) {
            drawEquipIcon(graphics, 88 + index % 5 * 22, 97 + (index / 5 - this.scrollPage) * 21, this.itemList[index][0], this.itemList[index][1]);
         }
      } else {
         for(index = this.firstVisible; index < this.lastVisible; ++index) {
            drawItemIcon(graphics, 88 + index % 5 * 22, 97 + (index / 5 - this.scrollPage) * 21, this.itemList[index][0], this.itemList[index][1], true);
         }
      }

      // Rows marked -1 by a discard get no description or cursor until the list is fetched again.
      if(subMode && this.itemList != null && this.itemList.length > 0 && this.itemList[subCursor][0] != -1) {
         drawPetDetailFrame(graphics, 148, 44, 51, 207, GameScreen.itemDescriptions[this.itemList[subCursor][0]]);
         drawCursorAt(graphics, 90 + subCursor % 5 * 22, 100 + (subCursor / 5 - this.scrollPage) * 21);
      }

      if(petMode) {
         drawCursorAt(graphics, 112 + petCursor * 22, 70);
      }

      drawMoney(graphics, 125, 189, true);
      if(menuMode) {
         this.drawOptionMenu(graphics, "请选择", this.menuOptions, menuCursor);
      }

      if(quantityMode) {
         // In quantityMode the sell panel is drawn for the row under subCursor.
         this.drawPetDetailList(graphics, this.itemList, subCursor, 70, 106);
      }

      drawFrameBorder(graphics);
   }

   /**
    * Draws the equipment screen of states 50 and 51; the cursor sits 2 pixels right of and below
    * the slot icon.
    */
   private void drawPetEquip(Graphics graphics) {
      drawShade(graphics, 0, 0, true);
      this.drawPetBar(graphics, (byte)0);
      this.drawMoneyBar(graphics, 75, 95);
      drawPetStats(graphics, 127, 87, GameScreen.party[this.activePet]);
      drawCursorAt(graphics, 77 + this.slotOffsets[this.slot][0], 99 + this.slotOffsets[this.slot][1]);
      if(GameScreen.party[this.activePet].equipIndices[this.slot] != -1) {
         drawPetDetailFrame(graphics, 148, 46, 51, 207, GameScreen.itemDescriptions[GameScreen.party[this.activePet].equipIndices[this.slot]]);
      }

      drawFrameBorder(graphics);
   }

   private void drawPetBar(Graphics graphics, byte frame) {
      GameScreen.renwuAnim.drawSequence(graphics, 110, 160, frame);
      GameScreen.tabArrows.drawPair(graphics, 95, 69, (byte)0, 175, 69, 1);

      for(int tab = 0; tab < GameScreen.partyCount; ++tab) {
         drawHeroTab(graphics, tab, 110 + tab * 23, 66, GameScreen.heroTabs.getWidth() / 3, GameScreen.heroTabs.getHeight());
      }

      GameScreen.drawHeroPortrait(graphics, this.activePet, 75, 40);
   }

   public static void drawCursorAt(Graphics graphics, int x, int y) {
      GameScreen.cursorAnimation.drawSequence(graphics, x, y, (byte)0);
   }

   // The equipment slots are always drawn at the fixed origin 75, 95.
   private void drawMoneyBar(Graphics graphics, int x, int y) {
      // Empty slots hold -1 and are skipped by drawEquipIcon; a count of 0 keeps numbers off the
      // slots.
      short[] equipment = GameScreen.party[this.activePet].equipIndices;

      for(int index = 0; index < 5; ++index) {
         drawEquipIcon(graphics, this.slotOffsets[index][0] + 75, this.slotOffsets[index][1] + 95, equipment[index], 0);
      }

   }

   /**
    * Draws six stat labels (texts 23 to 28) 15 pixels apart with the values beside them, then HP
    * and MP bars 56 pixels wide at full. HP 30 of 120 gives a 14-pixel bar. The x and y parameters
    * are not used, and the caller's colour is restored at the end.
    */
   private static void drawPetStats(Graphics graphics, int x, int y, Character hero) {
      int color = graphics.getColor();
      graphics.setColor(65280);
      int row = 0;

      for(int label = 23; label < 29; ++label) {
         GameScreen.texts[label].paint(graphics, 127, 89 + row * 15);
         ++row;
      }

      DrawUtil.drawDigitString(graphics, GameScreen.digitFont, hero.getLevel() + "", 157, 90, 6, 0);
      DrawUtil.drawDigitString(graphics, GameScreen.digitFont, hero.getDamageBonus() + "", 157, 105, 6, 0);
      DrawUtil.drawDigitString(graphics, GameScreen.digitFont, hero.getDefense() + "", 157, 120, 6, 0);
      DrawUtil.drawDigitString(graphics, GameScreen.digitFont, hero.getSpeed() + "", 157, 135, 6, 0);
      DrawUtil.drawDigitString(graphics, GameScreen.digitFont, hero.getAccuracy() + "", 157, 150, 6, 0);
      DrawUtil.drawDigitString(graphics, GameScreen.digitFont, hero.getDodge() + "", 157, 165, 6, 0);
      graphics.setColor(255, 0, 0);
      graphics.fillRect(61, 169, 56 * hero.getHp() / hero.getMaxHp(), 8);
      graphics.setColor(36, 0, 255);
      graphics.fillRect(61, 184, 56 * hero.getMp() / hero.getMaxMp(), 8);
      DrawUtil.drawDigitString(graphics, GameScreen.digitFont, hero.getHp() + "/" + hero.getMaxHp(), 62, 169, 6, 0);
      DrawUtil.drawDigitString(graphics, GameScreen.digitFont, hero.getMp() + "/" + hero.getMaxMp(), 62, 184, 6, 0);
      graphics.setColor(color);
   }

   /**
    * One translucent 240 by 80 strip shared by every screen that darkens the background.
    */
   private static Image shadeImage;
   private static int[] shadePixels;

   // The arguments are ignored; the shade is always a 240x80 translucent strip.
   public static void prepareOverlay(int width, int height, int color) {
      shadePixels = null;
      shadeImage = null;
      // 19200 is 240 × 80, one int per pixel of the strip; createRGBImage is told to keep the
      // alpha channel.
      shadePixels = new int[19200];

      for(int index = 0; index < shadePixels.length; ++index) {
         shadePixels[index] = -1442840576;
      }

      shadeImage = Image.createRGBImage(shadePixels, 240, 80, true);
   }

   /**
    * Drops the strip so it can be reclaimed when the menu closes; prepareOverlay builds it again.
    */
   public static void releaseShade() {
      shadePixels = null;
      shadeImage = null;
   }

   /**
    * The full-screen form stacks four 80-pixel strips to cover all 320 rows; otherwise one strip
    * is drawn at y, and x is not used.
    */
   private static void drawShade(Graphics graphics, int x, int y, boolean fullScreen) {
      if(shadeImage != null) {
         if(fullScreen) {
            for(int band = 0; band < 4; ++band) {
               graphics.drawImage(shadeImage, 0, band * 80, 0);
            }
         } else {
            graphics.drawImage(shadeImage, 0, y, 0);
         }
      } else {
         DrawUtil.fillColorRect(graphics, 0, 0, y, shadePixels[0], shadePixels[1]);
      }

   }

   /**
    * Main menu backdrop: the left and right thirds of the soft-key image go in the bottom corners,
    * and the pause background's sequence follows tabCursor so the selected tab is highlighted.
    */
   public final void drawBackdrop(Graphics graphics) {
      drawShade(graphics, 0, 0, true);
      DrawUtil.drawRegion(graphics, GameScreen.softKeyImage, 0, 0, GameScreen.softKeyImage.getWidth() / 3, GameScreen.softKeyImage.getHeight(), 0, 0, 320 - GameScreen.softKeyImage.getHeight());
      DrawUtil.drawRegion(graphics, GameScreen.softKeyImage, GameScreen.softKeyImage.getWidth() / 3, 0, GameScreen.softKeyImage.getWidth() / 3, GameScreen.softKeyImage.getHeight(), 0, 240 - GameScreen.softKeyImage.getWidth() / 3, 320 - GameScreen.softKeyImage.getHeight());
      GameScreen.pauseBackground.sequence = this.tabCursor;
      GameScreen.pauseBackground.draw(graphics, (240 - GameScreen.pauseBackground.spriteWidth) / 2, 240);
   }

   /**
    * Every tab is drawn at y 66 whatever y is passed.
    */
   private static void drawHeroTab(Graphics graphics, int index, int x, int y, int width, int height) {
      DrawUtil.drawDigit(GameScreen.heroTabs, index, x, 66, width, height, 0, graphics);
   }

   /**
    * The equipment sheet is 4 columns by 10 rows; iconPosition gives {row, column} for the id, and
    * an id of -1 draws nothing.
    */
   private static void drawEquipIcon(Graphics graphics, int x, int y, int itemId, int count) {
      if(itemId != -1) {
         Image icons = GameScreen.equipIcons;
         byte[] position;
         byte row = (position = ItemBag.iconPosition(itemId))[0];
         byte column = position[1];
         int cellWidth = icons.getWidth() / 4;
         int cellHeight = icons.getHeight() / 10;
         DrawUtil.drawRegion(graphics, icons, column * cellWidth, row * cellHeight, cellWidth, cellHeight, 0, x, y);
         if(count != 0) {
            DrawUtil.drawDigitString(graphics, GameScreen.digitFont, count + "", x + 2, y + 10, 6, 0);
         }
      }

   }

   /**
    * The item sheet is a single row of 11 cells. Counts above 99 start at x instead of x + 2.
    */
   public static void drawItemIcon(Graphics graphics, int x, int y, int itemId, int count, boolean showCount) {
      if(itemId != -1) {
         Image icons = GameScreen.itemIcons;
         byte[] position;
         byte row = (position = ItemBag.iconPosition(itemId))[0];
         byte column = position[1];
         int cellWidth = icons.getWidth() / 11;
         int cellHeight = icons.getHeight();
         DrawUtil.drawRegion(graphics, icons, column * cellWidth, row * cellHeight, cellWidth, cellHeight, 0, x, y);
         if(showCount && count != 0) {
            if(count > 99) {
               DrawUtil.drawDigitString(graphics, GameScreen.digitFont, count + "", x, y + 10, 6, 0);
               return;
            }

            DrawUtil.drawDigitString(graphics, GameScreen.digitFont, count + "", x + 2, y + 10, 6, 0);
         }
      }

   }

   /**
    * The number is always offset by the icon width plus 4, even when the icon is not drawn.
    */
   private static void drawMoney(Graphics graphics, int x, int y, boolean showIcon) {
      if(showIcon) {
         DrawUtil.drawTransformed(graphics, GameScreen.moneyIcon, x, y, 0);
      }

      DrawUtil.drawDigitString(graphics, GameScreen.digitFont, "" + ItemBag.getGold(), x + GameScreen.moneyIcon.getWidth() + 4, y + 4, 6, 0);
   }

   /**
    * The panel is length + 1 tiles of 16 pixels centred on x 120: a 4-character message gives 5
    * tiles, 80 pixels wide, starting at x 80.
    */
   private static void drawTextBanner(Graphics graphics, String text) {
      int columns = text.length() + 1;
      if(text != null) {
         int panelX = 120 - (columns << 4) / 2;
         DrawUtil.drawTiledPanel(graphics, GameScreen.uiSheet, null, panelX, 88, columns, 3);
         DrawUtil.drawTextAligned(graphics, text, 120, 104, 0, 17);
      }

   }

   private static void drawSpriteBanner(Graphics graphics, Sprite sprite) {
      int columns = sprite.columns;
      if(sprite != null) {
         int panelX = 120 - (columns + 2 << 4) / 2;
         DrawUtil.drawTiledPanel(graphics, GameScreen.uiSheet, null, panelX, 88, columns + 2, 3);
         sprite.paint(graphics, 120 - columns * 12 / 2, 106);
      }

   }

   /**
    * Darkens the band from y 80 to 240, titles it, then lists the options one font height apart
    * starting 12 pixels below two title rows; the selected row gets a filled bar and red text.
    * With a font height of 16 the options start at y 124.
    */
   private void drawOptionMenu(Graphics graphics, String title, String[] options, int selected) {
      drawShade(graphics, 0, 80, false);
      drawShade(graphics, 0, 160, false);
      DrawUtil.drawTextAligned(graphics, title, 120, 96, 16777215, 17);
      int top = 80 + (GameScreen.fontHeight << 1);
      top += 12;
      DrawUtil.fillColorRect(graphics, 15335312, 0, top + selected * GameScreen.fontHeight, 240, GameScreen.fontHeight);

      for(int index = 0; index < options.length; ++index) {
         DrawUtil.drawTextAligned(graphics, options[index], 120, top + index * GameScreen.fontHeight, index == selected?16711680:16777215, 17);
      }

   }

   /**
    * Frame of the system menu (states 6 and 25): six boxes 39 pixels apart, with the settings
    * animation sequence set to menuIndex so the chosen row is shown.
    */
   private void drawInventoryFrame(Graphics graphics) {
      graphics.setColor(5916991);
      graphics.fillRect(65, 9, 110, 24);
      DrawUtil.drawTransformed(graphics, GameScreen.settingsImage, 74, 11, 0);
      graphics.drawRect(11, 36, 220, 260);
      graphics.setColor(8022096);
      graphics.fillRect(13, 38, 217, 257);

      for(int row = 0; row < 6; ++row) {
         graphics.setColor(5916991);
         graphics.fillRect(45, 52 + row * 39, 150, 33);
      }

      GameScreen.settingsAnim.drawSequence(graphics, 120, 160, (byte)this.menuIndex);
      drawFrameBorder(graphics);
   }

   /**
    * One 53-pixel box per save slot, 58 pixels apart, each holding the slot name and its time; the
    * selected slot gets a highlight fill and red text.
    */
   private static void drawTitleBar(Graphics graphics, int selected) {
      for(int index = 0; index < GameScreen.slotNames.length; ++index) {
         DrawUtil.fillColorRect(graphics, selected == index?15335312:5916991, 35, 53 + index * 58, 170, 53);
         DrawUtil.drawTextAligned(graphics, GameScreen.slotNames[index], 120, 58 + index * 58, index == selected?16711680:0, 17);
         DrawUtil.drawTextAligned(graphics, GameScreen.slotTimes[index], 120, 58 + GameScreen.fontHeight + index * 58, index == selected?16711680:0, 17);
      }

      drawFrameBorder(graphics);
   }

   /**
    * Advances the menu by one input step. A pending banner takes the whole step, and only a
    * confirm or soft key clears it.
    */
   public final void updateState(GameScreen screen) {
      if(messageActive) {
         clearMessage();
         return;
      }

      switch(screenState) {
      case 0:
         // On the main menu, left or up moves to the previous tab and right or down to the next,
         // wrapping between 0 and 5; confirm opens the tab.
         if(!GameScreen.isLeftPressed() && !GameScreen.isUpPressed()) {
            if(!GameScreen.isRightPressed() && !GameScreen.isDownPressed()) {
               if(!GameScreen.isLeftSoftPressed() && !GameScreen.isFirePressed()) {
                  if(GameScreen.isRightSoftPressed()) {
                     // Right soft leaves the menu by setting game state 18 and clearing the menu
                     // indices.
                     GameScreen.gameState = 18;
                     this.resetSelectionAndSkills();
                  }
               } else {
                  // Each tab clears the shared cursors first so flags left by the previous screen
                  // cannot carry over, then sets up its own list and mode.
                  switch(this.tabCursor) {
                  case 0:
                     resetScrollState();
                     screenState = 1;
                     break;
                  case 1:
                     resetScrollState();
                     this.itemList = null;
                     this.itemList = ItemBag.getItems(0, true, 100);
                     this.resetScroll();
                     tick = 0;
                     cursor = 0;
                     // Inventory starts on the category row; cursorMax 2 gives three categories,
                     // matching the three cases in setCursor.
                     cursorMax = 2;
                     itemMode = true;
                     screenState = 2;
                     break;
                  case 2:
                     resetScrollState();
                     petCursor = 0;
                     tick = 0;
                     screenState = 3;
                     break;
                  case 3:
                     resetScrollState();
                     petCursor = 0;
                     // The skill and meridian screens start on hero selection, bounded by the
                     // party size.
                     petCursorMax = GameScreen.partyCount - 1;
                     this.currentList = null;
                     this.currentList = GameScreen.party[petCursor].getSkills();
                     this.resetScroll();
                     tick = 0;
                     petMode = true;
                     screenState = 4;
                     break;
                  case 4:
                     resetScrollState();
                     petCursor = 0;
                     petCursorMax = GameScreen.partyCount - 1;
                     this.currentList = null;
                     this.currentList = GameScreen.party[petCursor].getMeridians();
                     this.resetScroll();
                     tick = 0;
                     petMode = true;
                     screenState = 5;
                     break;
                  case 5:
                     screenState = 6;
                     return;
                  default:
                     return;
                  }
               }

               return;
            }

            if(this.tabCursor < 5) {
               this.tabCursor = (byte)(this.tabCursor + 1);
            } else {
               this.tabCursor = 0;
            }
            break;
         }

         if(this.tabCursor > 0) {
            this.tabCursor = (byte)(this.tabCursor - 1);
         } else {
            this.tabCursor = 5;
         }
         break;
      case 1:
         if(GameScreen.isLeftPressed()) {
            // Left and right cycle activePet through the party, wrapping: with three heroes, right
            // from 2 goes to 0 because 2 > 1.
            if(this.activePet > 0) {
               this.activePet = (byte)(this.activePet - 1);
            } else {
               this.activePet = (byte)(GameScreen.partyCount - 1);
            }
            break;
         }

         if(GameScreen.isRightPressed()) {
            if(this.activePet > GameScreen.partyCount - 2) {
               this.activePet = 0;
            } else {
               this.activePet = (byte)(this.activePet + 1);
            }
            break;
         }

         if(!GameScreen.isFirePressed() && !GameScreen.isLeftSoftPressed()) {
            if(GameScreen.isRightSoftPressed()) {
               // Returning to the main menu rebuilds the shade strip.
               prepareOverlay(240, 80, -1442840576);
               this.menuIndex = 0;
               screenState = 0;
            }

            return;
         }

         // Confirm opens slot selection for activePet, state 50.
         screenState = 50;
         break;
      case 2:
         this.updateEquipSlotCursor();
         return;
      case 3:
         if(GameScreen.isRightSoftPressed() || GameScreen.isLeftSoftPressed()) {
            screenState = 0;
         }

         return;
      case 4:
         this.updateStorageCursor();
         return;
      case 5:
         this.handleMenuKeys();
         return;
      case 6:
         this.updateSystemMenu();
         return;
      case 21:
         this.updateSaveConfirm(screen);
         return;
      case 22:
         this.updateSellConfirm(screen);
         return;
      case 23:
         this.updateStorageSlot(screen);
         return;
      case 25:
         this.updateSoundMenu();
         return;
      case 27:
         this.updateRestartConfirm(screen);
         return;
      case 28:
         updateQuitGame();
         break;
      case 36:
         this.updateHelpScroll();
         return;
      case 50:
         // Left moves around the cross: any slot in the centre column goes to 3, 3 goes to 4 and 4
         // goes back to the middle slot 1.
         if(GameScreen.isLeftPressed()) {
            switch(this.slot) {
            case 0:
            case 1:
            case 2:
               this.slot = 3;
               break;
            case 3:
               this.slot = 4;
               break;
            case 4:
               this.slot = 1;
            }

            tick = 0;
            break;
         }

         if(GameScreen.isUpPressed()) {
            // Up moves up the centre column and wraps from the top slot to the bottom; the side
            // slots go to the top.
            switch(this.slot) {
            case 0:
               this.slot = 2;
               break;
            case 1:
               this.slot = 0;
               break;
            case 2:
               this.slot = 1;
               break;
            case 3:
            case 4:
               this.slot = 0;
            }

            tick = 0;
            break;
         }

         if(GameScreen.isRightPressed()) {
            // Right mirrors left: centre column to 4, 4 to 3 and 3 to the middle slot.
            switch(this.slot) {
            case 0:
            case 1:
            case 2:
               this.slot = 4;
               break;
            case 3:
               this.slot = 1;
               break;
            case 4:
               this.slot = 3;
            }

            tick = 0;
            break;
         }

         if(GameScreen.isDownPressed()) {
            // Down moves down the centre column and wraps from the bottom to the top; the side
            // slots go to the bottom.
            switch(this.slot) {
            case 0:
               this.slot = 1;
               break;
            case 1:
            case 3:
            case 4:
               this.slot = 2;
               break;
            case 2:
               this.slot = 0;
            }

            resetTick();
            break;
         }

         if(!GameScreen.isFirePressed() && !GameScreen.isLeftSoftPressed()) {
            if(GameScreen.isRightSoftPressed()) {
               this.slot = 0;
               screenState = 1;
            }

            return;
         }

         // Confirm on a filled slot opens the change or remove choice (state 51); on an empty slot
         // it opens the candidate list (state 53) if the bag holds something for it, and otherwise
         // shows texts[58].
         if(GameScreen.party[this.activePet].equipIndices[this.slot] != -1) {
            petCursor = this.activePet;
            screenState = 51;
            break;
         }

         if(ItemBag.countEquipment(this.slot, this.activePet) > 0) {
            resetScrollState();
            petCursor = this.activePet;
            cursor = 0;
            subCursor = 0;
            this.itemList = null;
            this.itemList = ItemBag.getItems(this.slot, false, petCursor);
            subCursorMax = this.itemList.length - 1;
            subMode = true;
            screenState = 53;
            break;
         }

         showSpriteList(GameScreen.texts, 58);
         break;
      case 51:
         this.updateItemMenu();
         return;
      case 52:
         this.handleSkillKeys();
         return;
      case 53:
         // The candidate grid is five wide: left and right step one cell, up and down five, all
         // clamped to 0 and subCursorMax.
         if(GameScreen.isLeftPressed()) {
            if(--subCursor <= 0) {
               subCursor = 0;
            }

            resetTick();
            break;
         }

         if(GameScreen.isUpPressed()) {
            if((subCursor -= 5) <= 0) {
               subCursor = 0;
            }

            resetTick();
            break;
         }

         if(GameScreen.isRightPressed()) {
            if(++subCursor > subCursorMax) {
               subCursor = subCursorMax;
            }

            resetTick();
            break;
         }

         if(GameScreen.isDownPressed()) {
            if((subCursor += 5) > subCursorMax) {
               subCursor = subCursorMax;
            }

            resetTick();
            break;
         }

         if(!GameScreen.isFirePressed() && !GameScreen.isLeftSoftPressed()) {
            if(GameScreen.isRightSoftPressed()) {
               // Backing out writes the list to the bag before dropping it, so count changes made
               // here are kept.
               ItemBag.saveItems(this.itemList);
               screenState = 50;
               this.itemList = null;
            }
         } else {
            short itemId = this.itemList[subCursor][0];
            // A hero below the item's required level gets texts[56] and nothing changes.
            if(GameScreen.party[petCursor].getLevel() < ItemBag.requiredLevel(itemId)) {
               showSpriteList(GameScreen.texts, 56);
               break;
            }

            // Any item already in the slot goes back to the bag with a count of 1 before the new
            // one takes its place.
            if(GameScreen.party[petCursor].equipIndices[this.slot] != -1) {
               short previous = GameScreen.party[petCursor].equipIndices[this.slot];
               GameScreen.party[petCursor].equipIndices[this.slot] = itemId;
               ItemBag.addItem(previous, (short)1);
            } else {
               GameScreen.party[petCursor].equipIndices[this.slot] = itemId;
            }

            // The equipped copy is taken off the list row, then the list is saved and fetched
            // again so emptied rows disappear.
            this.itemList[subCursor][1]--;
            ItemBag.saveItems(this.itemList);
            this.itemList = null;
            this.itemList = ItemBag.getItems(this.slot, false, petCursor);
            // A subCursorMax of 0 or less, at most one row left, returns to slot selection;
            // otherwise the cursor is pulled back inside the shorter list.
            if((subCursorMax = this.itemList.length - 1) <= 0) {
               ItemBag.saveItems(this.itemList);
               screenState = 50;
               this.itemList = null;
            } else if(subCursor >= subCursorMax) {
               subCursor = subCursorMax;
               resetTick();
            }

            // The texts[59] banner is shown after an equip, including when the screen has just
            // returned to state 50.
            showSpriteList(GameScreen.texts, 59);
         }

         return;
      case 54:
         // State 54 leaves the menu on either soft key, as the main menu's right soft does.
         if(GameScreen.isRightSoftPressed() || GameScreen.isLeftSoftPressed()) {
            GameScreen.gameState = 18;
            this.resetSelectionAndSkills();
         }

         return;
      case 100:
         // States 100 and above hand control to the pause menu or to the pause-path handlers
         // below.
         screen.handleMenuInput(true);
         return;
      case 101:
         this.updateSaveConfirm2(screen);
         return;
      case 102:
         this.updateScroll();
         return;
      case 103:
         this.updateTimedWait();
         return;
      case 104:
         this.updateOptionsBack();
         return;
      case 105:
      case 106:
         updateAbout();
         return;
      case 107:
         updateItemListKeys(screen);
         return;
      default:
         break;
      }

   }

   /**
    * Key handling for the inventory, state 2. Layers from outside in: category row (itemMode),
    * item grid (subMode), action menu (menuMode), hero choice (petMode) and sell quantity
    * (quantityMode); arrows act on the innermost active layer.
    */
   private void updateEquipSlotCursor() {
      if(GameScreen.isUpPressed()) {
         // In the sell panel up raises the quantity up to maxQuantity; the checks below still run
         // in the same step.
         if(quantityMode && this.quantity < this.maxQuantity) {
            ++this.quantity;
         }

         if(itemMode) {
            // Changing category saves the current list, fetches the new one and resets the grid
            // scroll.
            if(--cursor <= 0) {
               cursor = 0;
            }

            this.setCursor(cursor, petCursor);
            subCursorMax = this.itemList.length - 1;
            this.resetScroll();
            tick = 0;
            return;
         }

         if(subMode) {
            // Up and down in the grid move a whole row of five.
            if((subCursor -= 5) <= 0) {
               subCursor = 0;
            }

            tick = 0;
            return;
         }

         if(menuMode) {
            if(--menuCursor <= 0) {
               menuCursor = 0;
               return;
            }
         } else if(++scrollTicks <= 0) {
            scrollTicks = 0;
            return;
         }
      } else if(GameScreen.isLeftPressed()) {
         if(petMode) {
            if(--petCursor <= 0) {
               petCursor = 0;
               return;
            }
         } else if(subMode) {
            if(--subCursor <= 0) {
               subCursor = 0;
            }

            tick = 0;
            return;
         }
      } else if(GameScreen.isRightPressed()) {
         if(petMode) {
            if(++petCursor > petCursorMax) {
               petCursor = petCursorMax;
               return;
            }
         } else if(subMode) {
            if(++subCursor > subCursorMax) {
               subCursor = subCursorMax;
            }

            tick = 0;
            return;
         }
      } else if(GameScreen.isDownPressed()) {
         if(quantityMode && this.quantity > 0) {
            --this.quantity;
         }

         if(itemMode) {
            if(++cursor > cursorMax) {
               cursor = cursorMax;
            }

            this.setCursor(cursor, petCursor);
            subCursorMax = this.itemList.length - 1;
            this.resetScroll();
            tick = 0;
            return;
         }

         if(subMode) {
            if((subCursor += 5) > subCursorMax) {
               subCursor = subCursorMax;
            }

            tick = 0;
            return;
         }

         if(menuMode) {
            if(++menuCursor >= menuMax) {
               menuCursor = menuMax;
               return;
            }
         } else if(scrollTicks >= 0) {
            scrollTicks = 0;
            return;
         }
      } else if(!GameScreen.isLeftSoftPressed() && !GameScreen.isFirePressed()) {
         // Right soft closes the innermost layer. Leaving the category row saves the list and
         // returns to the main menu; closing the quantity panel reopens the action menu.
         if(GameScreen.isRightSoftPressed()) {
            if(petMode) {
               petMode = false;
               menuMode = true;
            } else if(menuMode) {
               menuMode = false;
               subMode = true;
            } else if(subMode) {
               subCursor = 0;
               subMode = false;
               itemMode = true;
            } else if(itemMode) {
               itemMode = false;
               ItemBag.saveItems(this.itemList);
               this.itemList = null;
               this.scrollIndex = 0;
               petMode = false;
               screenState = 0;
            }

            if(quantityMode) {
               quantityMode = false;
               menuMode = true;
            }
         }
      } else {
         // Confirm on the hero choice applies the item under subCursor to that hero. Category 0
         // equips it into the slot its kind gives (0 to 4) after the usability and level checks;
         // category 1 consumes one with the hero's useItem.
         if(petMode) {
            switch(menuCursor) {
            case 0:
               int slotType = ItemBag.getKind(this.itemList[subCursor][0]);
               switch(cursor) {
               case 0:
                  switch(slotType) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                     short itemId;
                     if(ItemBag.canUseIn(itemId = this.itemList[subCursor][0], petCursor)) {
                        if(GameScreen.party[petCursor].getLevel() >= ItemBag.requiredLevel(itemId)) {
                           // A displaced item goes back to the bag with a count of 1, as in state
                           // 53.
                           if(GameScreen.party[petCursor].equipIndices[slotType] != -1) {
                              short previous = GameScreen.party[petCursor].equipIndices[slotType];
                              GameScreen.party[petCursor].equipIndices[slotType] = itemId;
                              ItemBag.addItem(previous, (short)1);
                           } else {
                              GameScreen.party[petCursor].equipIndices[slotType] = itemId;
                           }

                           // The used copy is taken off the row, then setCursor saves and fetches
                           // again so rows that reached 0 drop out.
                           this.itemList[subCursor][1]--;
                           ItemBag.saveItems(this.itemList);
                           this.itemList = null;
                           this.setCursor(cursor, petCursor);
                           subCursorMax = this.itemList.length - 1;
                           showSpriteList(GameScreen.texts, 59);
                           // An empty list (subCursorMax below 0) goes back to the category row,
                           // since the grid has nothing to select.
                           if(subCursorMax < 0) {
                              menuMode = false;
                              subMode = false;
                              petMode = false;
                              itemMode = true;
                              return;
                           }

                           if(subCursor >= subCursorMax) {
                              subCursor = subCursorMax;
                              tick = 0;
                           }
                           break;
                        }

                        showSpriteList(GameScreen.texts, 56);
                        break;
                     }

                     // texts[81] is shown when canUseIn rejects the item for this hero.
                     showSpriteList(GameScreen.texts, 81);
                     break;
                  default:
                     break;
                  }
                  break;
               case 1:
                  GameScreen.party[petCursor].useItem(this.itemList[subCursor][0]);
                  this.itemList[subCursor][1]--;
                  ItemBag.saveItems(this.itemList);
                  this.itemList = null;
                  this.setCursor(cursor, petCursor);
                  if((subCursorMax = this.itemList.length - 1) < 0) {
                     menuMode = false;
                     subMode = false;
                     petMode = false;
                     itemMode = true;
                     return;
                  }

                  if(subCursor >= subCursorMax) {
                     subCursor = subCursorMax;
                     tick = 0;
                  }

                  showMessage("操作成功");
                  break;
               default:
                  break;
               }
               break;
            default:
               break;
            }

            // After any hero action the action menu closes and the grid is active again.
            menuCursor = 0;
            menuMode = false;
            subMode = true;
            petMode = false;
            return;
         }

         // Confirm on the category row opens the grid if the list has rows, or shows texts[76].
         // The category is then fetched again and its action list set up: three actions for
         // categories 0 and 1, two for category 2.
         if(itemMode) {
            if(this.itemList.length > 0) {
               itemMode = false;
               subMode = true;
               subCursor = 0;
               subCursorMax = this.itemList.length - 1;
            } else {
               showSpriteList(GameScreen.texts, 76);
            }

            switch(cursor) {
            case 0:
               ItemBag.saveItems(this.itemList);
               this.itemList = null;
               this.itemList = ItemBag.getItems(0, true, petCursor);
               this.menuOptions = null;
               this.menuOptions = new String[]{"选择使用者", "出售", "丢弃"};
               menuMax = 2;
               return;
            case 1:
               ItemBag.saveItems(this.itemList);
               this.itemList = null;
               this.itemList = ItemBag.getItems(5, false, -1);
               this.menuOptions = null;
               this.menuOptions = new String[]{"选择使用者", "出售", "丢弃"};
               menuMax = 2;
               return;
            case 2:
               ItemBag.saveItems(this.itemList);
               this.itemList = null;
               this.itemList = ItemBag.getItems(6, false, -1);
               this.menuOptions = null;
               this.menuOptions = new String[]{"出售", "丢弃"};
               menuMax = 1;
               break;
            default:
               break;
            }

            return;
         }

         if(subMode) {
            subMode = false;
            menuMode = true;
            return;
         }

         // The action rows differ by category: for 0 and 1 they are choose hero, sell and discard;
         // category 2 has only sell and discard, so its indices are shifted by one.
         if(menuMode) {
            switch(cursor) {
            case 0:
            case 1:
               switch(menuCursor) {
               case 0:
                  petCursor = 0;
                  petCursorMax = GameScreen.partyCount - 1;
                  petMode = true;
                  subMode = false;
                  menuMode = false;
                  break;
               case 1:
                  // Selling opens the quantity panel with half the item's price.
                  this.applyQuantity(this.itemList, subCursor);
                  subMode = false;
                  menuMode = false;
                  quantityMode = true;
                  return;
               case 2:
                  // Discarding marks the row with id -1 and count 0; setCursor saves that and
                  // fetches again, so the row drops out.
                  this.itemList[subCursor][0] = -1;
                  this.itemList[subCursor][1] = 0;
                  this.setCursor(cursor, petCursor);
                  --this.lastVisible;
                  subMode = true;
                  menuMode = false;
                  showMessage("丢弃成功");
                  break;
               default:
                  break;
               }
               break;
            case 2:
               switch(menuCursor) {
               case 0:
                  this.applyQuantity(this.itemList, subCursor);
                  subMode = false;
                  menuMode = false;
                  quantityMode = true;
                  return;
               case 1:
                  this.itemList[subCursor][0] = -1;
                  this.itemList[subCursor][1] = 0;
                  this.setCursor(cursor, petCursor);
                  --this.lastVisible;
                  subMode = true;
                  menuMode = false;
                  showMessage("丢弃成功");
                  break;
               default:
                  break;
               }
               break;
            default:
               break;
            }

            // Pulls subCursor back inside the shorter list, and to 0 if the list is now empty.
            if((subCursor = subCursor >= this.itemList.length - 1?this.itemList.length - 1:subCursor) < 0) {
               subCursor = 0;
            }

            subCursorMax = this.itemList.length - 1;
            menuCursor = 0;
            menuMode = false;
            if(subCursorMax < 0) {
               menuMode = false;
               subMode = false;
               itemMode = true;
               return;
            }

            if(subCursor >= subCursorMax) {
               subCursor = subCursorMax;
               tick = 0;
               return;
            }
         } else if(quantityMode) {
            ItemBag.addGold(this.unitPrice * this.quantity);
            this.itemList[subCursor][1] -= this.quantity;
            this.setCursor(cursor, petCursor);
            subCursor = subCursor >= this.itemList.length - 1?this.itemList.length - 1:subCursor;
            // If at most one row remains, every layer closes back to the category row; otherwise
            // the grid is active again.
            if((subCursorMax = this.itemList.length - 1) <= 0) {
               quantityMode = false;
               menuMode = false;
               subMode = false;
               itemMode = true;
               return;
            }

            if(subCursor >= subCursorMax) {
               subCursor = subCursorMax;
               tick = 0;
            }

            quantityMode = false;
            menuMode = false;
            subMode = true;
            --this.lastVisible;
            return;
         }
      }

   }

   /**
    * Saves the current list and fetches the one for the category: 0 is the hero's usable
    * equipment, 1 and 2 are ItemBag kinds 5 and 6 with no hero filter. Saving first keeps edits
    * from being lost when the array is replaced.
    */
   private void setCursor(int category, int hero) {
      switch(category) {
      case 0:
         ItemBag.saveItems(this.itemList);
         this.itemList = null;
         this.itemList = ItemBag.getItems(0, true, hero);
         return;
      case 1:
         ItemBag.saveItems(this.itemList);
         this.itemList = null;
         this.itemList = ItemBag.getItems(5, false, -1);
         return;
      case 2:
         ItemBag.saveItems(this.itemList);
         this.itemList = null;
         this.itemList = ItemBag.getItems(6, false, -1);
      }

   }

   /**
    * Key handling for state 52: up or left and down or right move scrollIndex through the grid,
    * clamped to 0 and itemList.length; right soft saves the list and returns to slot selection.
    */
   private void handleSkillKeys() {
      if(!GameScreen.isUpPressed() && !GameScreen.isLeftPressed()) {
         if(!GameScreen.isDownPressed() && !GameScreen.isRightPressed()) {
            if(!GameScreen.isLeftSoftPressed() && !GameScreen.isFirePressed() && GameScreen.isRightSoftPressed()) {
               ItemBag.saveItems(this.itemList);
               this.itemList = null;
               this.scrollIndex = 0;
               screenState = 50;
            }
         } else {
            ++this.scrollIndex;
            if(this.scrollIndex > this.itemList.length) {
               this.scrollIndex = this.itemList.length;
               return;
            }
         }
      } else {
         --this.scrollIndex;
         if(this.scrollIndex <= 0) {
            this.scrollIndex = 0;
            return;
         }
      }

   }

   /**
    * Key handling for the change or remove choice, state 51. Up or down flip optionCursor; confirm
    * on option 0 opens the candidate list, and option 1 returns the equipped item to the bag and
    * empties the slot.
    */
   private void updateItemMenu() {
      this.resetSelection();
      if(!GameScreen.isFirePressed() && !GameScreen.isLeftSoftPressed()) {
         if(GameScreen.isRightSoftPressed()) {
            tick = 0;
            this.optionCursor = 0;
            screenState = 50;
         }

         return;
      }

      if(this.optionCursor == 0) {
         if(ItemBag.countEquipment(this.slot, this.activePet) > 0) {
            resetScrollState();
            petCursor = this.activePet;
            cursor = 0;
            subCursor = 0;
            this.itemList = null;
            this.itemList = ItemBag.getItems(this.slot, false, petCursor);
            subCursorMax = this.itemList.length - 1;
            subMode = true;
            screenState = 53;
            return;
         }

         showSpriteList(GameScreen.texts, 58);
         return;
      }

      // petCursor was set to activePet when state 51 was entered, so this is the hero shown on
      // screen.
      ItemBag.addItem(GameScreen.party[petCursor].equipIndices[this.slot], (short)1);
      GameScreen.party[petCursor].equipIndices[this.slot] = -1;
      tick = 0;
      screenState = 50;
      this.optionCursor = 0;
   }

   /**
    * Clears the shared cursors and starts on hero selection with a bound of 3 (four heroes or shop
    * categories).
    */
   public static void resetAllState() {
      resetScrollState();
      petCursorMax = 3;
      petMode = true;
   }

   /**
    * Scripted steps that drive the meridian screen the way handleMenuKeys does: 1 opens the hero's
    * meridians, 2 enters the cell grid, 5 opens the upgrade prompt, 6 performs the upgrade and 7
    * clears any banner. Steps 0, 3 and 4 change nothing beyond tabCursor, and step 1 does nothing
    * when flag is true.
    */
   public final void tutorialAction(int action, boolean flag) {
      switch(action) {
      case 0:
         this.tabCursor = 0;
         return;
      case 1:
         if(!flag) {
            this.tabCursor = 0;
            this.currentList = null;
            this.currentList = null;
            this.currentList = GameScreen.party[petCursor].getMeridians();
            this.resetScroll();
            tick = 0;
            petMode = true;
            return;
         }
         break;
      case 2:
         petMode = false;
         itemMode = true;
         cursor = 0;
         cursorMax = 6;
         return;
      case 3:
         return;
      case 4:
         return;
      case 5:
         itemMode = false;
         subMode = true;
         subCursor = 0;
         subCursorMax = 1;
         this.menuOptions = null;
         this.menuOptions = new String[]{"升级", "取消"};
         return;
      case 6:
         int stones = ItemBag.countOf(167);
         byte cost = SkillCalc.upgradeCost(this.currentList[cursor][0], this.currentList[cursor][1] + 1);
         if(stones < cost) {
            showSpriteList(GameScreen.texts, 45);
         } else {
            ItemBag.addItem((short)167, (short)(-cost));
            if(GameScreen.party[petCursor].upgradeMeridian(cursor)) {
               showSpriteList(GameScreen.texts, 53);
            }

            Sprite unlocked;
            if((unlocked = applyItemEffect(cursor, petCursor)) != null) {
               // The unlock banner is also kept in pendingSprite so drawPendingSprite can show it
               // after the modal banner is dismissed.
               this.pendingSprite = unlocked;
               showSprite(unlocked, 0);
            }
         }

         subMode = false;
         subCursor = 0;
         itemMode = true;
         return;
      case 7:
         resetScrollState();
         messageText = null;
         messageActive = false;
         break;
      default:
         break;
      }

   }

   public final void drawPendingSprite(Graphics graphics) {
      if(this.pendingSprite != null) {
         drawSpriteBanner(graphics, this.pendingSprite);
      }

   }

   /**
    * The system menu, state 6: six rows wrapping 0 to 5. Confirm opens save (21), load (23),
    * restart (27), music (25, after rebuilding the shade), help (36) or quit (28); right soft
    * returns to the main menu.
    */
   private void updateSystemMenu() {
      if(GameScreen.isUpPressed()) {
         if(this.menuIndex > 0) {
            this.menuIndex = this.menuIndex - 1;
         } else {
            this.menuIndex = 5;
         }

         return;
      }

      if(GameScreen.isDownPressed()) {
         if(this.menuIndex < 5) {
            this.menuIndex = this.menuIndex + 1;
         } else {
            this.menuIndex = 0;
         }

         return;
      }

      if(GameScreen.isFirePressed() || GameScreen.isLeftSoftPressed()) {
         switch(this.menuIndex) {
         case 0:
            screenState = 21;
            return;
         case 1:
            screenState = 23;
            return;
         case 2:
            screenState = 27;
            return;
         case 3:
            prepareOverlay(240, 80, -1442840576);
            screenState = 25;
            return;
         case 4:
            screenState = 36;
            return;
         case 5:
            screenState = 28;
            break;
         default:
            break;
         }

         return;
      }

      if(GameScreen.isRightSoftPressed()) {
         prepareOverlay(240, 80, -1442840576);
         this.menuIndex = 0;
         screenState = 0;
      }

   }

   /**
    * Music choice: optionCursor 0 turns music on and 1 turns it off, the current track is replayed
    * under the new setting, and control returns to the system menu.
    */
   private void updateSoundMenu() {
      this.resetSelection();
      if(!GameScreen.isFirePressed() && !GameScreen.isLeftSoftPressed()) {
         if(GameScreen.isRightSoftPressed()) {
            screenState = 6;
         }

         return;
      }

      GameScreen.musicOn = this.optionCursor == 0;
      GameScreen.playMusic(GameScreen.currentMusic);
      screenState = 6;
   }

   /**
    * Moves the help text by 20 pixels per key within 0 to 300; drawHelp also advances it every
    * frame, so the value is not always a multiple of 20.
    */
   private void updateSlotTimer() {
      if(GameScreen.isUpPressed()) {
         if(this.scrollY > 0) {
            this.scrollY -= 20;
            return;
         }
      } else if(GameScreen.isDownPressed() && this.scrollY < 300) {
         this.scrollY += 20;
      }

   }

   private void updateHelpScroll() {
      this.updateSlotTimer();
      if(GameScreen.isFirePressed() || GameScreen.isLeftSoftPressed() || GameScreen.isRightSoftPressed()) {
         this.scrollY = 0;
         screenState = 6;
      }

   }

   /**
    * Any up or down flips optionCursor between 0 and 1, which covers every two-row menu in this
    * code.
    */
   public final void resetSelection() {
      if(GameScreen.isUpPressed() || GameScreen.isDownPressed()) {
         this.optionCursor = (byte)(this.optionCursor == 0?1:0);
      }

   }

   /**
    * Save slot selection, state 21: slots 0 to 3 wrap on arrows. State 22 follows only when
    * saveGame reports success; otherwise the slot list stays.
    */
   private void updateSaveConfirm(GameScreen screen) {
      if(GameScreen.isUpPressed()) {
         if(this.storageIndex > 0) {
            this.storageIndex = this.storageIndex - 1;
         } else {
            this.storageIndex = 3;
         }

         return;
      }

      if(GameScreen.isDownPressed()) {
         if(this.storageIndex < 3) {
            this.storageIndex = this.storageIndex + 1;
         } else {
            this.storageIndex = 0;
         }

         return;
      }

      if(!GameScreen.isFirePressed() && !GameScreen.isLeftSoftPressed()) {
         if(GameScreen.isRightSoftPressed()) {
            screenState = 6;
         }

         return;
      }

      if(screen.saveGame(this.storageIndex)) {
         screenState = 22;
      }
   }

   /**
    * State 22 follows a successful save; any confirm or soft key closes the whole menu, releasing
    * the shade first.
    */
   private void updateSellConfirm(GameScreen screen) {
      if(GameScreen.isFirePressed() || GameScreen.isLeftSoftPressed() || GameScreen.isRightSoftPressed()) {
         releaseShade();
         screenState = 0;
         this.resetSelectionAndSkills();
         GameScreen.gameState = 18;
      }

   }

   private void resetSelectionAndSkills() {
      this.tabCursor = 0;
      this.storageIndex = 0;
      this.menuIndex = 0;
   }

   /**
    * Load slot selection, state 23. A slot with save data is loaded through switchScene after the
    * shade is released; an empty one shows texts[77].
    */
   private void updateStorageSlot(GameScreen screen) {
      if(GameScreen.isUpPressed()) {
         if(this.storageIndex > 0) {
            this.storageIndex = this.storageIndex - 1;
         } else {
            this.storageIndex = 3;
         }

         return;
      }

      if(GameScreen.isDownPressed()) {
         if(this.storageIndex < 3) {
            this.storageIndex = this.storageIndex + 1;
         } else {
            this.storageIndex = 0;
         }

         return;
      }

      if(!GameScreen.isFirePressed() && !GameScreen.isLeftSoftPressed()) {
         if(GameScreen.isRightSoftPressed()) {
            screenState = 6;
         }

         return;
      }

      if(GameScreen.hasSaveData(this.storageIndex)) {
         releaseShade();
         screen.switchScene(true, this.storageIndex);
         this.resetSelectionAndSkills();
         return;
      }

      showSpriteList(GameScreen.texts, 77);
   }

   /**
    * The pause-path load screen, state 101: the same slot handling as state 23, except backing out
    * returns to the pause menu.
    */
   private void updateSaveConfirm2(GameScreen screen) {
      if(GameScreen.isUpPressed()) {
         if(this.storageIndex > 0) {
            this.storageIndex = this.storageIndex - 1;
         } else {
            this.storageIndex = 3;
         }

         return;
      }

      if(GameScreen.isDownPressed()) {
         if(this.storageIndex < 3) {
            this.storageIndex = this.storageIndex + 1;
         } else {
            this.storageIndex = 0;
         }

         return;
      }

      if(!GameScreen.isFirePressed() && !GameScreen.isLeftSoftPressed()) {
         if(GameScreen.isRightSoftPressed()) {
            screenState = 100;
         }

         return;
      }

      if(GameScreen.hasSaveData(this.storageIndex)) {
         screen.switchScene(true, this.storageIndex);
         this.resetSelectionAndSkills();
         return;
      }

      showSpriteList(GameScreen.texts, 77);
   }

   /**
    * Help from the pause path, state 102: scrolls the same way and returns to state 100 on any
    * confirm or soft key.
    */
   private void updateScroll() {
      this.updateSlotTimer();
      if(GameScreen.isLeftSoftPressed() || GameScreen.isFirePressed() || GameScreen.isRightSoftPressed()) {
         this.scrollY = 0;
         screenState = 100;
      }

   }

   /**
    * State 103: up lowers holdTicks while it is positive, down is ignored, and a confirm or soft
    * key returns to the pause menu.
    */
   private void updateTimedWait() {
      if(GameScreen.isUpPressed()) {
         if(this.holdTicks > 0) {
            --this.holdTicks;
            return;
         }
      } else if(!GameScreen.isDownPressed() && (GameScreen.isLeftSoftPressed() || GameScreen.isFirePressed() || GameScreen.isRightSoftPressed())) {
         screenState = 100;
         this.holdTicks = 0;
      }

   }

   /**
    * Music toggle from the pause path, state 104. It works as updateSoundMenu does but returns to
    * state 100, releasing the shade and resetting optionCursor on both exits.
    */
   private void updateOptionsBack() {
      this.resetSelection();
      if(!GameScreen.isFirePressed() && !GameScreen.isLeftSoftPressed()) {
         if(GameScreen.isRightSoftPressed()) {
            this.optionCursor = 0;
            releaseShade();
            screenState = 100;
         }

         return;
      }

      GameScreen.musicOn = this.optionCursor == 0;
      GameScreen.playMusic(GameScreen.currentMusic);
      this.optionCursor = 0;
      releaseShade();
      screenState = 100;
   }

   /**
    * States 105 and 106: left soft moves to the closing screen (107), right soft returns to the
    * pause menu.
    */
   private static void updateAbout() {
      if(GameScreen.isLeftSoftPressed()) {
         screenState = 107;
         return;
      }

      if(GameScreen.isRightSoftPressed()) {
         screenState = 100;
      }

   }

   /**
    * Draws the shop. petCursor is the category (0 to 3) and picks both the background sequence and
    * the stock list; the grid scrolls as in drawPetGrid but follows cursor. Categories 0 and 1 use
    * the equipment sheet, categories 2 and 3 the item sheet without counts.
    */
   public final void drawShop(Graphics graphics) {
      drawShade(graphics, 0, 0, true);
      GameScreen.shopAnim.drawSequence(graphics, 110, 160, (byte)petCursor);

      for(int tab = 0; tab < 3; ++tab) {
         drawHeroTab(graphics, tab, 110 + tab * 23, 66, GameScreen.heroTabs.getWidth() / 3, GameScreen.heroTabs.getHeight());
      }

      if(cursor >= 20) {
         if((cursor - 20) % 5 == 0) {
            this.scrollPage = (cursor - 20) / 5 + 1;
            this.firstVisible = cursor - 15;
         } else if(cursor < this.scrollPage * 5 + 14) {
            --this.scrollPage;
            this.firstVisible = this.scrollPage * 5;
         } else if(cursor > this.scrollPage * 5 + 19) {
            ++this.scrollPage;
            this.firstVisible = this.scrollPage * 5;
         }

         this.lastVisible = this.shopStock[petCursor].length - this.firstVisible >= 20?this.firstVisible + 20:this.shopStock[petCursor].length;
      } else {
         this.firstVisible = 0;
         this.scrollPage = 0;
         this.lastVisible = this.shopStock[petCursor].length - this.firstVisible >= 20?this.firstVisible + 20:this.shopStock[petCursor].length;
      }

      if(petCursor != 0 && petCursor != 1) {
         if(petCursor == 2 || petCursor == 3) {
            for(int index = this.firstVisible; index < this.lastVisible; ++index) {
               drawItemIcon(graphics, 90 + index % 5 * 22, 97 + (index / 5 - this.scrollPage) * 21, this.shopStock[petCursor][index][0], 0, false);
            }
         }
      } else {
         for(int index = this.firstVisible; index < this.lastVisible; ++index) {
            drawEquipIcon(graphics, 90 + index % 5 * 22, 97 + (index / 5 - this.scrollPage) * 21, this.shopStock[petCursor][index][0], 0);
         }
      }

      // While a cell is selected its description scrolls in the box and the cursor marks it.
      if(itemMode && this.shopStock[petCursor][cursor][0] != -1) {
         drawPetDetailFrame(graphics, 148, 36, 54, 200, GameScreen.itemDescriptions[this.shopStock[petCursor][cursor][0]]);
         drawCursorAt(graphics, 92 + cursor % 5 * 22, 100 + (cursor / 5 - this.scrollPage) * 21);
      }

      drawMoney(graphics, 137, 243, false);
      if(subMode) {
         // In subMode the quantity panel shows price, quantity and total for the selected stock
         // row.
         this.drawPetDetailList(graphics, this.shopStock[petCursor], cursor, 60, 96);
      }

      drawFrameBorder(graphics);
      drawMessage(graphics);
   }

   /**
    * Key handling for the shop. petMode chooses a category with up and down, itemMode moves
    * through the grid (rows with up and down, cells with left and right), and subMode sets the
    * quantity with up and down. A pending banner takes the input first.
    */
   public final void updateShop() {
      if(messageActive) {
         clearMessage();
         return;
      }

      if(GameScreen.isUpPressed()) {
         if(petMode) {
            if(--petCursor <= 0) {
               petCursor = 0;
               return;
            }
         } else {
            if(itemMode) {
               if((cursor -= 5) <= 0) {
                  cursor = 0;
               }

               tick = 0;
               return;
            }

            if(subMode && this.quantity < this.maxQuantity) {
               ++this.quantity;
               return;
            }
         }
      } else if(GameScreen.isDownPressed()) {
         if(petMode) {
            // Down stops at petCursorMax, which has to be set (for example by resetAllState)
            // before the shop opens.
            if(++petCursor >= petCursorMax) {
               petCursor = petCursorMax;
               return;
            }
         } else {
            if(itemMode) {
               // Moves clamp with >= cursorMax, so reaching the last index also assigns it.
               if((cursor += 5) >= cursorMax) {
                  cursor = cursorMax;
               }

               tick = 0;
               return;
            }

            if(subMode && this.quantity > 0) {
               --this.quantity;
               return;
            }
         }
      } else if(GameScreen.isLeftPressed()) {
         if(itemMode) {
            if(--cursor <= 0) {
               cursor = 0;
            }

            tick = 0;
            return;
         }
      } else if(GameScreen.isRightPressed()) {
         if(itemMode) {
            if(++cursor >= cursorMax) {
               cursor = cursorMax;
            }

            tick = 0;
            return;
         }
      } else if(!GameScreen.isFirePressed() && !GameScreen.isLeftSoftPressed()) {
         if(GameScreen.isRightSoftPressed()) {
            if(petMode) {
               petMode = false;
               // Right soft at the category level leaves the shop by setting game state 18.
               GameScreen.gameState = 18;
               return;
            }

            if(itemMode) {
               petMode = true;
               itemMode = false;
               cursor = 0;
               this.resetScroll();
               return;
            }

            if(subMode) {
               itemMode = true;
               subMode = false;
            }
         }
      } else {
         if(petMode) {
            petMode = false;
            cursor = 0;
            // Entering a category bounds the cursor by that category's stock length.
            cursorMax = this.shopStock[petCursor].length - 1;
            itemMode = true;
            return;
         }

         if(itemMode) {
            itemMode = false;
            subMode = true;
            // Selecting a cell computes price and limits before the quantity panel shows them.
            this.prepareBuy(this.shopStock[petCursor], cursor);
            return;
         }

         if(subMode) {
            // A zero total, from a zero quantity or a zero price, shows texts[75] instead of
            // buying; either way the grid is active again afterwards.
            if(this.canBuy()) {
               this.buySelected(this.shopStock[petCursor], cursor);
            } else {
               showSpriteList(GameScreen.texts, 75);
            }

            itemMode = true;
            subMode = false;
            return;
         }
      }

   }

   /**
    * The sell price is half of getSellPrice with integer division, so a price of 31 sells for 15
    * each; the count owned is the most that can be sold.
    */
   private void applyQuantity(short[][] list, int index) {
      this.unitPrice = ItemBag.getSellPrice(list[index][0]) / 2;
      this.maxQuantity = list[index][1];
      this.quantity = this.maxQuantity > 0?1:0;
   }

   /**
    * Buying is capped twice: by a holding limit of 99 (999 for item 167) minus what is owned, then
    * by what the gold covers. Price 50, gold 420 and 95 owned give min(4, 8) = 4, starting at a
    * quantity of 1.
    */
   public final void prepareBuy(short[][] list, int index) {
      this.unitPrice = ItemBag.getSellPrice(ItemBag.idAt(list, index));
      short itemId;
      if((itemId = ItemBag.idAt(list, index)) != 167) {
         this.maxQuantity = 99 - ItemBag.countOf(itemId);
      } else {
         this.maxQuantity = 999 - ItemBag.countOf(itemId);
      }

      int affordable = ItemBag.getGold() / this.unitPrice;
      if(this.maxQuantity >= affordable) {
         this.maxQuantity = affordable;
      }

      this.quantity = this.maxQuantity > 0?1:0;
   }

   /**
    * True when the total unitPrice × quantity is positive.
    */
   public final boolean canBuy() {
      if(this.unitPrice * this.quantity > 0) {
         return true;
      }

      return false;
   }

   public final void buySelected(short[][] list, int index) {
      if(this.canBuy()) {
         // Items are added only when addGold accepts the deduction.
         if(ItemBag.addGold(-this.unitPrice * this.quantity)) {
            ItemBag.addItem(list[index][0], (short)this.quantity);
            return;
         }
      } else {
         showSpriteList(GameScreen.texts, 75);
      }

   }

   /**
    * An 8 by 8 tile panel showing the item name, unit price, quantity out of maximum, and total;
    * values and labels are offset by two font heights. If idAt throws, the name shown is the one
    * for id 0.
    */
   public final void drawPetDetailList(Graphics graphics, short[][] list, int index, int x, int y) {
      DrawUtil.drawTiledPanel(graphics, GameScreen.uiSheet, null, x, y, 8, 8);
      short itemId = 0;

      try {
         itemId = ItemBag.idAt(list, index);
      } catch (Exception e) {
         System.out.println();
      }

      DrawUtil.drawTextAligned(graphics, ItemBag.nameOf((int)itemId), 120, y + 16, 0, 17);
      x += 6;
      DrawUtil.drawText(graphics, "单价:", x + 16, y + 16 + GameScreen.fontHeight, 0);
      DrawUtil.drawDigitString(graphics, GameScreen.digitFont, "" + this.unitPrice, x + 16 + (GameScreen.fontHeight << 1), y + 4 + 16 + GameScreen.fontHeight, 6, 0);
      int rowY = y + 16 + (GameScreen.fontHeight << 1);
      int labelX = x + 16;
      DrawUtil.drawText(graphics, "数量:", labelX, rowY, 0);
      DrawUtil.drawDigitString(graphics, GameScreen.digitFont, "" + this.quantity + "/" + this.maxQuantity, labelX + (GameScreen.fontHeight << 1), rowY + 4, 6, 0);
      DrawUtil.drawText(graphics, "总价:", x + 16, y + 16 + GameScreen.fontHeight * 3, 0);
      DrawUtil.drawDigitString(graphics, GameScreen.digitFont, "" + this.unitPrice * this.quantity, x + 16 + (GameScreen.fontHeight << 1), y + 4 + 16 + GameScreen.fontHeight * 3, 6, 0);
      drawFrameBorder(graphics);
   }

   /**
    * Up raises quantity up to maxQuantity, down lowers it to no less than 0.
    */
   public final void updateSlotCount() {
      if(GameScreen.isUpPressed()) {
         if(this.quantity < this.maxQuantity) {
            ++this.quantity;
            return;
         }
      } else if(GameScreen.isDownPressed() && this.quantity > 0) {
         --this.quantity;
      }

   }

   /**
    * Applies a consumable to a hero: the HP and MP restore amounts are clamped by the hero, an
    * item whose name matches the literal below also revives the hero and resets health, and one
    * unit is removed from the bag.
    */
   public static void useItem(Character hero, short itemId) {
      int hp = hero.clampHp(ItemBag.hpRestoreOf(itemId, hero.getMaxHp()), false);
      int mp = hero.clampMp(ItemBag.mpRestoreOf(itemId, hero.getMaxMp()));
      hero.setHp(hp);
      hero.setMp(mp);
      if(ItemBag.nameOf((int)itemId).equals("还魂草")) {
         hero.alive = true;
         hero.setAction((byte)0);
         hero.dyingTimer = 0;
         hero.resetHealth();
      }

      ItemBag.addItem(itemId, (short)-1);
   }

   public final void resumeDialog(GameScreen screen) {
      this.choice = 0;
      pendingLabels = null;
      // Passes optionCursor to the scene manager as the dialog answer, then lets the screen finish
      // the dialog.
      screen.sceneManager.selectOption(this.optionCursor);
      screen.finishDialog();
      if(this.choice == 2) {
         this.choice = 0;
         pendingLabels = null;
         screen.sceneManager.selectOption(this.optionCursor);
         screen.finishDialog();
      }

   }

   public static void drawBanner(String text) {
      GameScreen.splitText(text, 208);
   }

   /**
    * Draws one third of the soft-key strip; index picks which third.
    */
   private static void drawSoftKey(Graphics graphics, int index, int x, int y) {
      DrawUtil.drawRegion(graphics, GameScreen.softKeyImage, GameScreen.softKeyImage.getWidth() * index / 3, 0, GameScreen.softKeyImage.getWidth() / 3, GameScreen.softKeyImage.getHeight(), 0, x, y);
   }

   /**
    * Puts the left and right soft-key labels in the bottom corners; most screens end with this so
    * the labels sit above their content.
    */
   public static void drawFrameBorder(Graphics graphics) {
      drawSoftKey(graphics, 0, 0, 320 - GameScreen.softKeyImage.getHeight());
      drawSoftKey(graphics, 1, 240 - GameScreen.softKeyImage.getWidth() / 3, 320 - GameScreen.softKeyImage.getHeight());
   }

   public static void resetTick() {
      tick = 0;
   }

   /**
    * Clears every shared cursor, maximum and mode flag. Screens call it on entry so a flag left
    * set by another screen cannot put the new one in the wrong layer.
    */
   private static void resetScrollState() {
      petCursor = 0;
      cursor = 0;
      subCursor = 0;
      menuCursor = 0;
      scrollTicks = 0;
      petCursorMax = 0;
      cursorMax = 0;
      subCursorMax = 0;
      menuMax = 0;
      spareCounter = 0;
      petMode = false;
      itemMode = false;
      subMode = false;
      menuMode = false;
      quantityMode = false;
   }

   // Scrolls the wrapped text upward inside the clip rectangle, restarting from below once it has passed.
   public static void drawPetDetailFrame(Graphics graphics, int width, int height, int x, int y, Sprite text) {
      int color = graphics.getColor();
      graphics.setColor(65535);
      graphics.setClip(x, y, width, height);
      Sprite.paintWrapped(graphics, text, 0, x, y - tick + 5, x + width, y + height + 30 - tick, 1, 1, 65535);
      // Text is treated as one line per width / 12 columns. Width 148 holds 12 columns, so 40
      // columns make 3 lines and the scroll wraps once tick passes 48; it then restarts at -height
      // so the text comes in from below the box.
      if(++tick > text.columns / (width / 12) * 12 + 12) {
         tick = -height;
      }

      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(color);
   }

   public final void drawPayPrompt(Graphics graphics) {
      // Rest prompt: a small window with a two-row choice selected by toggleIndex.
      DrawUtil.drawWindow(graphics, GameScreen.backgroundTile, GameScreen.panelCorner, 96, 128, 3, 5);
      String[] options = new String[]{"休息", "取消"};
      this.drawOptionMenu(graphics, "请选择", options, this.toggleIndex);
   }

   /**
    * Key handling for the pay prompt: up and down flip toggleIndex. Paying flightCost finishes the
    * dialog directly, while too little gold answers option 0 and cancelling answers option 1. The
    * shade is released on every exit.
    */
   public final void updatePayPrompt(GameScreen screen) {
      if(GameScreen.isUpPressed()) {
         if(this.toggleIndex > 0) {
            this.toggleIndex = this.toggleIndex - 1;
         } else {
            this.toggleIndex = 1;
         }

         return;
      }

      if(GameScreen.isDownPressed()) {
         if(this.toggleIndex <= 0) {
            this.toggleIndex = this.toggleIndex + 1;
         } else {
            this.toggleIndex = 0;
         }

         return;
      }

      if(!GameScreen.isFirePressed() && !GameScreen.isLeftSoftPressed()) {
         if(GameScreen.isRightSoftPressed()) {
            screen.sceneManager.selectOption(1);
            screen.finishDialog();
            releaseShade();
         }

         return;
      }

      if(this.toggleIndex == 0) {
         if(ItemBag.addGold(-GameScreen.flightCost)) {
            screen.finishDialog();
         } else {
            screen.sceneManager.selectOption(0);
            screen.finishDialog();
         }
      } else {
         screen.sceneManager.selectOption(1);
         screen.finishDialog();
      }

      releaseShade();
   }

   /**
    * Banners from the three show methods stay up until clearMessage sees a confirm or soft key.
    */
   private static void showMessage(String text) {
      messageText = text;
      messageActive = true;
      messageIsSprite = false;
   }

   /**
    * Index 0 in a list is drawn as messageSprite by drawMessage, so list banners use indices above
    * 0.
    */
   private static void showSpriteList(Sprite[] sprites, int index) {
      messageSprites = sprites;
      messageIndex = index;
      messageActive = true;
      messageIsSprite = true;
   }

   private static void showSprite(Sprite sprite, int unused) {
      messageSprite = sprite;
      messageIndex = 0;
      messageActive = true;
      messageIsSprite = true;
   }

   private static void clearMessage() {
      if(GameScreen.isFirePressed() || GameScreen.isLeftSoftPressed() || GameScreen.isRightSoftPressed()) {
         messageText = null;
         messageActive = false;
      }

   }

   /**
    * Creates the loading animation at sequence 7 and puts it at the left edge.
    */
   public static void startLoading(GameScreen screen) {
      screen.loadingAnimation = new Animation("pro1", "pro1");
      aboutScroll = 0;
      screen.loadingAnimation.sequence = 7;
      screen.loadingAnimation.frame = 0;
   }

   /**
    * Draws one loading frame once loadLoadingTip has run: the animation cycles frames 0 to 3 and
    * moves 4 pixels per frame, wrapping at 240; a red line, the texts[83] label and the tip
    * picture are drawn below. The animation is rebuilt if its images were dropped.
    */
   public static void drawLoadingScreen(Graphics graphics, GameScreen screen) {
      if(screen.loadingAnimation == null) {
         System.out.println("gc.loadSpr");
         return;
      }

      if(aboutLines != null && GameScreen.tipBox != null) {
         DrawUtil.fillColorRect(graphics, 0, 0, 0, 240, 320);
         ++screen.loadingAnimation.frame;
         if(screen.loadingAnimation.frame > 3) {
            screen.loadingAnimation.frame = 0;
         }

         if(screen.loadingAnimation.gear.images == null) {
            screen.loadingAnimation = new Animation("pro1", "pro1");
            screen.loadingAnimation.sequence = 7;
            screen.loadingAnimation.frame = 0;
         }

         screen.loadingAnimation.draw(graphics, aboutScroll, 284);
         if((aboutScroll += 4) >= 240) {
            aboutScroll = 0;
         }

         DrawUtil.fillColorRect(graphics, 16711680, 0, 320 - GameScreen.fontHeight - 8, 240, 5);
         graphics.setColor(-1);
         GameScreen.texts[83].columns = 6;
         GameScreen.texts[83].paint(graphics, 120 - GameScreen.texts[83].columns * 11 / 2, 320 - GameScreen.fontHeight + 2);
         Sprite.paintWrapped(graphics, aboutSprite, 1, 5, 160, 240, 360, 1, 1, 16777215);
      }

   }

   public static void loadLoadingTip(GameScreen screen) {
      Sprite[] pictures = new Sprite[]{GameScreen.texts[60], GameScreen.texts[61], GameScreen.texts[62], GameScreen.texts[63], GameScreen.texts[64], GameScreen.texts[65], GameScreen.texts[66], GameScreen.texts[67], GameScreen.texts[68], GameScreen.texts[69], GameScreen.texts[70], GameScreen.texts[71], GameScreen.texts[72]};
      // Picks one random tip and one of the thirteen picture sprites, texts 60 to 72.
      aboutLines = GameScreen.splitText(tipTexts[DrawUtil.randomBelow(tipTexts.length, true)], 200);
      aboutSprite = pictures[DrawUtil.randomBelow(pictures.length, true)];
      // Centres the tip lines vertically at 17 pixels per line: 3 lines start at y (320 - 51) / 2
      // = 134.
      GameScreen.tipBox = new TextBox(aboutLines, 8, (320 - aboutLines.length * 17) / 2, aboutLines.length, 1, GameScreen.areaRight - 32);
   }

   private void drawMusicMenu(Graphics graphics) {
      this.drawOptionMenu(graphics, "音乐开关", new String[]{"开", "关"}, this.optionCursor);
   }

   /**
    * Help page: fixed text inside a clip rectangle, offset by scrollY. The text climbs 2 pixels
    * per frame, and past 300 it jumps to -250 so it comes back in from below.
    */
   private void drawHelp(Graphics graphics) {
      DrawUtil.drawWindow(graphics, GameScreen.backgroundTile, null, 1, 2, 14, 21);
      graphics.setColor(5916991);
      graphics.fillRect(65, 9, 110, 24);
      DrawUtil.drawTransformed(graphics, GameScreen.helpImage, 74, 11, 0);
      graphics.drawRect(11, 36, 220, 260);
      graphics.setColor(8022096);
      graphics.fillRect(13, 38, 217, 257);
      graphics.setColor(5916991);
      graphics.fillRect(17, 42, 209, 249);
      graphics.setClip(16, 42, 208, 250);
      graphics.setColor(-1);
      GameScreen.texts[0].paint(graphics, 85, 50 - this.scrollY);
      Sprite.paintWrapped(graphics, GameScreen.texts[1], 0, 24, 68 - this.scrollY, 222, 220 - this.scrollY, 1, 3, 16777215);
      GameScreen.texts[2].paint(graphics, 120 - GameScreen.texts[2].columns * 12 / 2, 225 - this.scrollY);
      GameScreen.texts[3].paint(graphics, 120 - GameScreen.texts[3].columns * 12 / 2, 240 - this.scrollY);
      GameScreen.texts[4].paint(graphics, 120 - GameScreen.texts[4].columns * 12 / 2, 255 - this.scrollY);
      GameScreen.texts[5].paint(graphics, 120 - GameScreen.texts[5].columns * 12 / 2, 270 - this.scrollY);
      GameScreen.texts[6].paint(graphics, 120 - GameScreen.texts[6].columns * 12 / 2, 285 - this.scrollY);
      GameScreen.texts[7].paint(graphics, 120 - GameScreen.texts[7].columns * 12 / 2, 300 - this.scrollY);
      GameScreen.texts[8].paint(graphics, 120 - GameScreen.texts[8].columns * 12 / 2, 315 - this.scrollY);
      this.scrollY += 2;
      if(this.scrollY > 300) {
         this.scrollY = -250;
      }

      graphics.setClip(0, 0, 240, 320);
      drawFrameBorder(graphics);
   }

   /**
    * About page: nine text lines centred at 12 pixels per column and shifted 3 pixels left.
    */
   private static void drawAbout(Graphics graphics) {
      DrawUtil.drawWindow(graphics, GameScreen.backgroundTile, null, 1, 2, 14, 21);
      graphics.setColor(5916991);
      graphics.fillRect(65, 9, 110, 24);
      DrawUtil.drawTransformed(graphics, GameScreen.aboutImage, 74, 11, 0);
      graphics.drawRect(11, 36, 220, 260);
      graphics.setColor(8022096);
      graphics.fillRect(13, 38, 217, 257);
      graphics.setColor(5916991);
      graphics.fillRect(17, 42, 209, 249);
      graphics.setColor(-1);
      GameScreen.texts[10].paint(graphics, 120 - GameScreen.texts[10].columns * 12 / 2 - 3, 70);
      GameScreen.texts[11].paint(graphics, 120 - GameScreen.texts[11].columns * 12 / 2 - 3, 90);
      GameScreen.texts[12].paint(graphics, 120 - GameScreen.texts[12].columns * 12 / 2 - 3, 110);
      GameScreen.texts[13].paint(graphics, 120 - GameScreen.texts[13].columns * 12 / 2 - 3, 130);
      GameScreen.texts[14].paint(graphics, 120 - GameScreen.texts[14].columns * 12 / 2 - 3, 150);
      GameScreen.texts[15].paint(graphics, 120 - GameScreen.texts[15].columns * 12 / 2 - 3, 168);
      GameScreen.texts[16].paint(graphics, 120 - GameScreen.texts[16].columns * 12 / 2 - 3, 186);
      GameScreen.texts[17].paint(graphics, 120 - GameScreen.texts[17].columns * 12 / 2 - 3, 204);
      GameScreen.texts[18].paint(graphics, 120 - GameScreen.texts[18].columns * 12 / 2 - 3, 220);
      graphics.setClip(0, 0, 240, 320);
      drawFrameBorder(graphics);
   }

   /**
    * Black quit confirmation with the two answers in the bottom corners; anchor 36 is
    * Graphics.BOTTOM | Graphics.LEFT and 40 is Graphics.BOTTOM | Graphics.RIGHT. The second line
    * is added only when showNetworkNote is true.
    */
   private static void drawQuitDialog(Graphics graphics, boolean showNetworkNote) {
      DrawUtil.fillColorRect(graphics, 0, 0, 0, 240, 320);
      DrawUtil.drawTextAligned(graphics, "是否退出游戏", 120, 160, 16777215, 17);
      if(showNetworkNote) {
         DrawUtil.drawTextAligned(graphics, "(退出后会联网)", 120, 160 + GameScreen.fontHeight, 16777215, 17);
      }

      DrawUtil.drawTextAligned(graphics, "是", 0, 320, 16777215, 36);
      DrawUtil.drawTextAligned(graphics, "否", 240, 320, 16777215, 40);
   }

   /**
    * Confirmation for buying a flight, using the shared option menu and optionCursor.
    */
   public final void drawOptionDialog(Graphics graphics) {
      this.drawOptionMenu(graphics, "飞行需要5000金钱", new String[]{"购买", "取消"}, this.optionCursor);
   }

   /**
    * Closing screen of state 107: the quit image, three centred lines starting two font heights
    * above y 120, and both soft-key labels.
    */
   private static void drawRewardList(Graphics graphics, GameScreen screen) {
      String[] lines = new String[]{"更多精彩游戏", "尽在游戏频道", "  "};
      DrawUtil.fillColorRect(graphics, 0, 0, 0, 240, 320);
      DrawUtil.drawTransformed(graphics, GameScreen.quitImage, 0, 0, 0);

      for(int index = 0; index < lines.length; ++index) {
         DrawUtil.drawTextAligned(graphics, lines[index], 120, 120 + GameScreen.fontHeight * (index - 2), 16777215, 17);
      }

      DrawUtil.drawTextAligned(graphics, "确定", 0, 320, 16777215, 36);
      DrawUtil.drawTextAligned(graphics, "退出", 240, 320, 16777215, 40);
   }

   /**
    * Both soft keys request exit; left soft also sets exitAfterRun and right soft clears it.
    */
   private static void updateItemListKeys(GameScreen screen) {
      if(GameScreen.isLeftSoftPressed()) {
         screen.exitRequested = true;
         screen.exitAfterRun = true;
         return;
      }

      if(GameScreen.isRightSoftPressed()) {
         screen.exitRequested = true;
         screen.exitAfterRun = false;
      }

   }

   /**
    * Restart confirmation, state 27: confirm restarts through exitGame, right soft returns to the
    * system menu.
    */
   private void updateRestartConfirm(GameScreen screen) {
      if(!GameScreen.isFirePressed() && !GameScreen.isLeftSoftPressed()) {
         if(GameScreen.isRightSoftPressed()) {
            screenState = 6;
         }

         return;
      }

      this.exitGame(screen);
   }

   /**
    * Clears the menu indices, the description scroll and the shared cursors, then has the screen
    * reload its images.
    */
   public final void exitGame(GameScreen screen) {
      this.resetSelectionAndSkills();
      tick = 0;
      resetScrollState();
      screen.loadImages();
   }

   /**
    * Quit confirmation, state 28: confirm loads the quit image the first time it is needed and
    * moves to the closing screen, state 107.
    */
   private static void updateQuitGame() {
      if(!GameScreen.isFirePressed() && !GameScreen.isLeftSoftPressed()) {
         if(GameScreen.isRightSoftPressed()) {
            screenState = 6;
         }

         return;
      }

      if(GameScreen.quitImage == null) {
         GameScreen.quitImage = GameScreen.loadImage("ui_quit_game", 0);
      }

      screenState = 107;
   }
}
