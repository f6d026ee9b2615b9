/*
 * Runs a short particle effect: spawn fills a fixed number of slots, update moves them and render
 * draws them in one of several styles chosen by animMode. Positions are kept in world space by
 * adding the magnitude of the camera offset at spawn and adding GameScreen.cameraX/Y back at draw
 * time. Modes 1 and 3 draw every particle through one shared Animation. The other modes cut
 * 12-by-11 regions from frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WeatherParticles  {
  public int animMode = 0;
  public boolean finished;
  /**
   * One slot per particle. update and render read every slot, so all must be spawned first or they
   * throw.
   */
  Particle[] sprites;
  public Image[] frames;
  /**
   * Counts visits to done slots across all update calls and is never reset.
   */
  private int tick;
  Animation actor;
  private int lifeSpan;

  private WeatherParticles(Image frame, int count, int duration)
  {
    this.frames = new Image[1];
    if (frame != null) {
      this.frames[0] = frame;
    }
    this.sprites = new Particle[count];
    this.lifeSpan = duration;
  }




  public WeatherParticles(Image frame, int count, int duration, int mode)
  {
    this(frame, count, 10);
    this.animMode = mode;
  }

  public WeatherParticles(String spriteResource, String spriteName, int count, int duration, int mode)
  {
    this.actor = new Animation(spriteResource, spriteName);
    this.animMode = mode;
    this.sprites = new Particle[count];
    this.lifeSpan = 10;
  }

  /**
   * Every particle gets a fixed lifetime of 160 updates and the lifeSpan value. Its frame cycle
   * starts at the slot index modulo the frame count.
   */
  public final void setParticle(int index, int x, int y, int velocityX, int velocityY, int maxAge)
  {
    this.sprites[index] = new Particle();
    this.sprites[index].x = x + Math.abs(GameScreen.cameraX);
    this.sprites[index].y = y + Math.abs(GameScreen.cameraY);
    this.sprites[index].dx = velocityX;
    this.sprites[index].dy = velocityY;
    this.sprites[index].maxAge = 160;
    this.sprites[index].life = this.lifeSpan;
    if (this.frames != null) {
      this.sprites[index].frameIndex = index % this.frames.length;
    }
  }

  public final void update()
  {
    if (this.finished) {
      return;
    }
    for (int i = 0; i < this.sprites.length; i++) {
      if (!this.sprites[i].done) {
        this.sprites[i].x += this.sprites[i].dx;
        this.sprites[i].y += this.sprites[i].dy;
        this.sprites[i].age += 1;
        if (this.sprites[i].age > this.sprites[i].maxAge)
          this.sprites[i].done = true;
      }
      else {
        // With 4 slots all done, one update brings tick to 4. On the next call the first done slot
        // makes it 5, which exceeds 4 and ends the whole effect.
        this.tick += 1;
        if (this.tick > this.sprites.length) {
          this.finished = true;
          if (this.sprites[i].life > 0) {
            this.sprites[i].life -= 1;
          }
        }
      }
    }
  }

  public final void draw(Graphics gfx)
  {
    // The clip is reset even after the effect has finished. A state value of 15 limits it to 288
    // pixels of height.
    if (GameScreen.gameState == 15)
      gfx.setClip(0, 0, 240, 288);
    else {
      gfx.setClip(0, 0, 240, 320);
    }

    if (this.finished) {
      return;
    }
    for (int i = 0; i < this.sprites.length; i++)
    {
      if (!this.sprites[i].done) {
        switch (this.animMode) {
        case 1:
          this.actor.draw(gfx, this.sprites[i].x + GameScreen.cameraX, this.sprites[i].y + GameScreen.cameraY);
          // While the shared animation is on sequence 0, it switches to sequence 1 only when
          // DrawUtil.randomBelow(50, true) returns 0. drawOnce runs only for other sequences, and
          // the change applies to every later particle in the same pass.
          if (this.actor.sequence == 0) {
            if (DrawUtil.randomBelow(50, true) == 0)
            {
              this.actor.setSequence((byte)1); } break;
          }
          this.actor.drawOnce(gfx, this.sprites[i].x + GameScreen.cameraX, this.sprites[i].y + GameScreen.cameraY);
          break;
        case 2:
          if (this.frames != null) {
            // Modes 2, 4 and 5 differ only in the source column of the 12-by-11 region, at x 0, 12
            // and 24. Anchor 20 is Graphics.TOP | Graphics.LEFT.
            this.sprites[i].frameIndex = ((this.sprites[i].frameIndex + 1) % this.frames.length);
            if (this.frames[this.sprites[i].frameIndex] != null)
              gfx.drawRegion(this.frames[this.sprites[i].frameIndex], 0, 0, 12, 11, 0, this.sprites[i].x + GameScreen.cameraX, this.sprites[i].y + GameScreen.cameraY, 20);
          }
          break;
        case 3:
          this.actor.draw(gfx, this.sprites[i].x + GameScreen.cameraX, this.sprites[i].y + GameScreen.cameraY);
          this.actor.frame = ((byte)DrawUtil.randomBelow(this.actor.gear.frameCount - 1, true));
          break;
        case 4:
          if (this.frames != null) {
            this.sprites[i].frameIndex = ((this.sprites[i].frameIndex + 1) % this.frames.length);
            if (this.frames[this.sprites[i].frameIndex] != null)
              gfx.drawRegion(this.frames[this.sprites[i].frameIndex], 12, 0, 12, 11, 0, this.sprites[i].x + GameScreen.cameraX, this.sprites[i].y + GameScreen.cameraY, 20);
          }
          break;
        case 5:
          if (this.frames != null) {
            this.sprites[i].frameIndex = ((this.sprites[i].frameIndex + 1) % this.frames.length);
            if (this.frames[this.sprites[i].frameIndex] != null)
              gfx.drawRegion(this.frames[this.sprites[i].frameIndex], 24, 0, 12, 11, 0, this.sprites[i].x + GameScreen.cameraX, this.sprites[i].y + GameScreen.cameraY, 20);
          }
          break;
        }
      }
    }
  }
}
