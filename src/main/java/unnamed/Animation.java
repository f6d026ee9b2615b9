package unnamed;

import javax.microedition.lcdui.Graphics;

public class Animation
{
	boolean loop;
	
	public boolean active;

	int flags;
	
	byte frame;
	
	byte sequence;
	int x;
	int y;
	
	int posX;
	int posY;
	
	
	
	Gear gear;
	
	String spriteName;
	
	int spriteId;
	
	int spriteWidth, spriteHeight;
	
	int tick;
	
	int repeat;

	int subFrame;

	/// Instantiates a new and empty <see cref="Animation"/>.

	
	public Animation(int id)
	{
		spriteId = id;
	}

	// seq is a comma-separated list of sequences
	public Animation(String name, String seq)
	{
		active = true;
		load(name, seq);
	}

	final void load(String name, String seq)
	{
		String[] words = DrawUtil.split(seq, ',');
		if (words == null)
		{
			words = new String[] { seq	 };
		}
		gear = GameScreen.loadAnim(name, words, false);
		spriteWidth = gear.width;
		spriteHeight = gear.height;
	}

	/// Sets the sequence.

	public final void setSequence(byte s)
	{
		sequence = s;
		frame = 0;
		subFrame = 0;
	}

	/// Releases the sprite and resets the animation.
	void dispose()
	{
		if (gear != null)
		{
			gear.images = null;
			gear = null;
		}
		sequence = 0;
		frame = 0;
		subFrame = 0;
	}

	/// Draws the current frame at the given draw location.

	
	public final void draw(Graphics graphics, int x, int y)
	{
		if(!active) {
			return;
		}
		
		if (gear == null)
		{
			return;
		}
		try
		{
			if(gear.sequences.length > sequence)
			{
				int segIndex = gear.sequences[sequence].frameIds[frame];
				gear.drawFrame(graphics, segIndex, x, y);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/// Draws the current frame at the given draw location and advances to the next
	/// frame on every second call. Returns false once the last frame is reached.

	
	public final boolean drawOnce(Graphics graphics, int x, int y)
	{
		try {
			int segIndex = gear.sequences[sequence].frameIds[frame];
			int frameSum = 0;
			
			try {
				frameSum = gear.sequences[sequence].length;
			} catch (Exception e) {
				e.printStackTrace();
			}

			gear.drawFrame(graphics, segIndex, x, y);

			if (frame >= frameSum - 1)
			{
				return false;
			}
			else if (subFrame <= 0)
			{
				subFrame++;
			}
			else
			{
				subFrame = 0;
				frame++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/// Draws the current frame at the given draw location and then advances
	/// to the next frame, looping back to the first frame at the end.
	
	public final boolean drawLoop(Graphics graphics, int x, int y)
	{
		int segIndex = 0;
		int frameSum = 0;
		try {
			try {
				frameSum = gear.sequences[sequence].length;
			} catch (Exception e) {
				e.printStackTrace();
			}
			segIndex = gear.sequences[sequence].frameIds[frame];
			if (frame < frameSum - 1)
			{
				frame++;
			}
			else
			{
				frame = 0;
			}
			gear.drawFrame(graphics, segIndex, x, y);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/// Sets a new sequence and draws the current frame at the given draw location, then
	/// advances to the next frame in the sequence. The animation will loop upon finishing.
	
	public final boolean drawSequence(Graphics graphics, int x, int y, byte seq)
	{
		sequence = seq;
		return drawLoop(graphics, x, y);
	}

	/// Draws the current frames of sequences 0 and 1 side by side at fixed positions
	/// and advances the shared frame, looping at the end of sequence 0.

	public final void drawPair(Graphics graphics, int x, int y, byte seq
			, int a1
			, int x1, int y1)
	{
		int segIndex = 0;
		int frameSum = 0;
		
		try {
			try {
				frameSum = gear.sequences[0].length;
			} catch (Exception e) {
				e.printStackTrace();
			}

			segIndex = gear.sequences[0].frameIds[frame];
			int segIndex1 = gear.sequences[1].frameIds[frame];
			if (frame < frameSum - 1)
			{
				frame++;
			}
			else
			{
				frame = 0;
			}

			gear.drawFrame(graphics, segIndex, 95, 69);
			gear.drawFrame(graphics, segIndex1, 175, 69);

			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
	
	/// Draws the current frame unless it is the last one; when pause is set the
	/// frame advances on every second call. Returns false once the last frame is reached.
	public final boolean drawStep(Graphics graphics, int x, int y, boolean pause)
	{
		try {
			int segIndex = 0;
			int frameSum = 0; 
			try {
				frameSum = gear.sequences[sequence].length;
			} catch (Exception e) {
				e.printStackTrace();
			}
			 
			segIndex = gear.sequences[sequence].frameIds[frame];
			if (frame >= frameSum - 1)
			{
				return false;
			}
			
			if(pause)
			{
				if (subFrame <= 0)
				{
					subFrame++;
				}
				else
				{
					subFrame = 0;
					frame++;
				}
			}
			gear.drawFrame(graphics, segIndex, x, y);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/// Resets the animation sequence and frame while keeping the same gear/sprite.

	
	public final void stop()
	{
		sequence = 0;
		frame = 0;
	}

	
	
	// draws the current frame centered on posX with its bottom at posY
	void drawAt(Graphics graphics)
	{	
		if (!active)
		{
			return;
		}
		 
		try
		{
			draw(graphics, posX - (gear.width >> 1), posY - gear.height);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println(spriteId);
			System.out.println(sequence);
			System.out.println(frame);
		}
	}

	public void move(int horizontal, int vertical)
	{
		x += horizontal;  
		y += vertical;
	}

	
	public final int getFrameHeight()
	{
		return gear.frames[gear.sequences[sequence].frameIds[frame]].bounds.height;
	}
}
