/*
 * Adds movement, facing and hit-testing to an Animation for one character whose name, type and
 * sprite files come from static tables indexed by spriteId. x and y act as the top-left
 * position, and gear.width and gear.height act as width and height. setFacing chains
 * turn with setAction. turn records the code in a script variable and in dir,
 * and setAction picks the sequence and advances frames.
 */
package unnamed;

public final class Actor extends Animation
{
    /**
     * The static spriteNames and spriteFiles tables must be filled before any Actor is built,
     * because the constructor calls this.
     */
    final void initSprite()
  {
    load(spriteNames[this.spriteId], spriteFiles[this.spriteId]);
  }
  int speed;
  int attack;
  int range;
  int maxHealth;
  int health;
  int score;
  long spawnTime;
  long waitTime;
  byte state;
  boolean moving;
  boolean animating;
  byte dir;
  boolean mirrored;
  String name;
  public int lives = 2;


  public int sightWidth = 80;
  public int sightHeight = 80;

  public int rangeWidth = 120;
  public int rangeHeight = 120;

  public int rank;

  public int tier;
  public int cooldown;
  boolean dead;
  String sheetFile;
  String script;
  int index;
  int moveStep;
  int moveCount;
  byte moveDir;
  int walkStartX;
  int walkStartY;
  int chaseTick;
  int chaseDelay;
  int idleCount;
  int idleLimit;
  boolean engaged;
  boolean hidden;
  int requestedDir;
  int boundsX;
  int boundsY;
  int boundsWidth;
  int boundsHeight;
  int extraHeight;
  int sceneMode;
  static String[] spriteNames;

  static String[] spriteFiles;

  static String[] actorNames;

  static byte[] actorTypes;

  public Actor(int spriteId)
  {
    super(spriteId);
    this.active = true;
    this.name = actorNames[this.spriteId];
    this.state = actorTypes[this.spriteId];
    initSprite();
  }




  /**
   * Edges are compared inclusively, so boxes that only touch count. An actor at offsetX 10 with
   * width 16 reaches 26 and overlaps a box starting at posX 26.
   */
  final boolean overlaps(int posX, int posY, int width, int height)
  {
    if ((this.x + this.gear.width >= posX) && (this.x <= posX + width) && (this.y + this.gear.height >= posY) && (this.y <= posY + height))
    {
      return true;
    }
    return false;
  }

  /**
   * Moves 5 pixels: 3 right, 2 left, 0 up, 1 down. Any other code only sets animating.
   */
  final void move(int moveDirection)
  {
    this.animating = true;
    switch (moveDirection) {
    case 3:
      this.x += 5;
      break;
    case 2:
      this.x -= 5;
      break;
    case 0:
      this.y -= 5;
      break;
    case 1:
      this.y += 5;
    }
  }

  /**
   * Mirroring swaps sequences 2 and 3, and 0 and 1. Other codes keep the current sequence.
   */
  final void setAction(int moveAction)
  {
    if (this.gear != null) {
      switch (moveAction) {
      case 3:
        if (this.mirrored)
          this.sequence = 2;
        else
          this.sequence = 3;
        break;
      case 2:
        if (!this.mirrored)
          this.sequence = 2;
        else
          this.sequence = 3;
        break;
      case 0:
        if (this.mirrored)
          this.sequence = 1;
        else
          this.sequence = 0;
        break;
      case 1:
        if (this.mirrored)
          this.sequence = 0;
        else {
          this.sequence = 1;
        }
      }
      int frameCount = 0;
      try {
        if (this.gear.sequences.length <= this.sequence) {
          return;
        }
        frameCount = this.gear.sequences[this.sequence].length;
      }
      catch (Exception exc) {
        exc.printStackTrace();
        System.out.println("sprID=" + this.spriteId);
        System.out.println("currentAction=" + this.sequence);
        System.out.println("currentFrame=" + this.frame);
        System.out.println("currentDir=" + this.dir);
      }
      // Frames advance every second call. subFrame 0 becomes 1 and the method returns, then the
      // next call resets it and steps the frame, wrapping to 0 after frameCount - 1. A failed
      // lookup leaves frameCount at 0, which resets the frame.
      if (frameCount > 1) {
        if (this.subFrame <= 0) {
          this.subFrame++;
          return;
        }
        this.subFrame = 0;
        if (this.frame < frameCount - 1) {
          this.frame++;
        } else {
          this.frame = 0;
        }
        return;
      }
      this.frame = 0;
    }
  }

  /**
   * Maps each code to its opposite as move reads it, so setFacing(0) faces 1. Unknown codes become 0.
   */
  final void setFacing(int moveAction)
  {
    int newDirection = 0;
    switch (moveAction) {
    case 3:
      newDirection = 2;
      break;
    case 2:
      newDirection = 3;
      break;
    case 0:
      newDirection = 1;
      break;
    case 1:
      newDirection = 0;
    }

    turn(newDirection);
    setAction(newDirection);
  }


  /**
   * The script variable is written before any check. Codes below 4 and codes 9 to 12 only set
   * facing. Every other code sets the sequence and resets the frame, and 8 also sets facing.
   */
  final void turn(int directionCode)
  {
    ScriptRunner.setVariable(ScriptRunner.varNames[9], directionCode);
    if (directionCode < 4) {
      this.dir = (byte)directionCode;
    }
    else if ((directionCode >= 9) && (directionCode <= 12)) {
      this.dir = (byte)directionCode;
    }
    else {
      if (directionCode == 8) {
        this.dir = (byte)directionCode;
      }
      this.sequence = (byte)directionCode;
      this.frame = 0;
    }
  }


  public final void setPosition(int targetX, int targetY)
  {
    int actorCenterX = this.x + (this.gear.width >> 1);
    int actorCenterY = this.y + (this.gear.height >> 1);
    // The larger axis distance decides, and ties go to the vertical case. From a center of (50,
    // 50), a target at (80, 60) gives 30 against 10 and faces 3.
    if (Math.abs(targetX - actorCenterX) > Math.abs(targetY - actorCenterY)) {
      if (actorCenterX > targetX) {
        turn(2);
      } else {
        turn(3);
      }

    }
    else if (targetY > actorCenterY) {
      turn(1);
    } else {
      turn(0);
    }
  }

  /**
   * Linear, case-sensitive search that returns -1 when the name is absent. A null name throws.
   */
  public static int indexOfActor(String actorName) {
    for (int i = 0; i < actorNames.length; i++) {
      if (actorName.equals(actorNames[i])) {
        return i;
      }
    }
    return -1;
  }
}
