final class Animator implements Runnable
{
	TileMap tileMap;
	int originX;
	int originY;
	int sequenceIndex;  // TileMap index for animation sequence, or NONE
	int frameIndex;  // frame of specified animation sequence to show
	private int elapsed;  // time that has elapsed on the current frame
	private int repeatsLeft;  // times left to repeat (0=stop at the end, negative=repeat forever)
	private boolean stopped;  // if true, no more stepping after the frame has been shown
	private int spare;
	private int primaryExtra;
	private int secondaryExtra;
	private static int speedScale = 40; // speed scale for animation speed
	int colorIndex;		// palette to draw with, -1 for none
	public static int NONE = -1;

	private static final int CHANNELS = 2;

	private static short stepTable[] = {
			7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37,
			41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173,
			190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658,
			724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
			2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894,
			6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289,
			16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
	};

	private static short indexTable[] = {
			-1, -1, -1, -1, 2, 4, 6, 8,
			-1, -1, -1, -1, 2, 4, 6, 8
	};

	private static boolean ready = false;

	/**
	 * Leaves the animator with no map, no sequence, stopped, no palette and no extra effect
	 * values.
	 */
	Animator()
	{
		reset();
	}
	
	Animator(TileMap tileMap, int x, int y)
	{
		reset();
		this.originX = x;
		this.originY = y;
		setMap(tileMap);
	}
	
	// initializes the animator with a starting set of data
	private void reset()
	{
		originX = originY = 0;
		frameIndex = 0;
		sequenceIndex = NONE;
		tileMap = null;
		spare = elapsed = 0;
		// One repeat left means the sequence plays through once before stopping.
		repeatsLeft = 1;
		stopped = true;
		colorIndex = -1;
		primaryExtra = -1;
		secondaryExtra = -1;
	}
	
	// sets a new tile map for this animation sequence
	final void setMap(TileMap tileMap)
	{
		this.tileMap = tileMap;
		if (tileMap != null)
		{
			// reset sequence
			setSequence(NONE, -1);
		}
		else
		{
			sequenceIndex = NONE;
		}
	}
	
	// sets a new animation sequence to use
	final void setSequence(int sequenceIndex, int repeatCount)
	{
		// A running animation asked for the sequence it already plays keeps its current frame and
		// timer, so calling this every tick does not restart it.
		if (this.stopped || sequenceIndex != this.sequenceIndex)
		{
			this.sequenceIndex = sequenceIndex;
			int startFrame = 0;
			// NONE or any negative index skips the frame lookup, so a map is only needed for a
			// real sequence.
			if (this.sequenceIndex >= 0)
			{
				int sequenceLength = tileMap.getFrameCount(this.sequenceIndex);
				while (startFrame > sequenceLength)
				{
					startFrame -= sequenceLength;
				}
				frameIndex = startFrame;
				elapsed = 0;
			}
			// repeatCount 1 plays once, 3 plays three times, and 0 or a negative count loops
			// forever.
			repeatsLeft = (repeatCount - 1);
			stopped = false;
		}
	}
	
	// gets the current frame's tile number
	final int currentTile()
	{
		if (tileMap != null && sequenceIndex != NONE)
		{
			return (tileMap.getFrameId(sequenceIndex, frameIndex));
		}
		// failed to get a tile
		return (-1);
	}
	
	// returns whether the sequence is finished
	final boolean isDone()
	{
		// With no sequence the animator counts as done even though reset leaves stopped true.
		if (sequenceIndex < 0)
		{
			// no sequence
			return (true);
		}
		if (repeatsLeft < 0)
		{
			// will repeat forever
			return (false);
		}
		// animation is done if stopped
		return (stopped);
	}
	
	// called to draw the current frame
	final void draw()
	{
		if (sequenceIndex < 0)
		{
			// no sequence
			return;
		}
		if (stopped)
		{
			return;
		}

		// A set primary value selects effect 11 and also carries the secondary value; the
		// secondary value alone selects effect 10.
		if (primaryExtra != -1)
		{
			Engine.setEffect(11, false);
			Engine.effectData[11][1] = primaryExtra;
			if (secondaryExtra != -1)
			{
				Engine.effectData[11][2] = secondaryExtra;
			}
		}
		else if (secondaryExtra != -1)
		{
			Engine.setEffect(10, false);
			Engine.effectData[10][1] = secondaryExtra;
		}
		// draw the current frame, with its own palette if one is set
		if ( colorIndex != -1 )
		{
			// The map's palette is saved and restored so the colour override applies to this one
			// draw only.
			int colorState = tileMap.getPalette();
			tileMap.setPalette( colorIndex );
			tileMap.drawFrame( Engine.graphics, sequenceIndex, frameIndex, originX, originY, 0, 0, 0 );
			tileMap.setPalette( colorState );
		}
		else
			tileMap.drawFrame(Engine.graphics, sequenceIndex, frameIndex, originX, originY, 0, 0, 0);
		// clear drawing flags
		Engine.drawFlags &= ~0x1de0;
	}
	
	// called on each frame tick
	final void update(final int timeStep)
	{
		if (stopped || sequenceIndex < 0)
		{
			// done running
			return;
		}
		// see how long it should currently be on the screen
		int frameTime = tileMap.getFrameDuration(sequenceIndex, frameIndex) * speedScale;
		// A zero duration holds the current frame and the timer stops growing.
		if (frameTime != 0)
		{
			// increase the animation timer
			while (elapsed >= frameTime)
			{
				// advance the next frame
				elapsed -= frameTime;
				if (frameIndex < (tileMap.getFrameCount(sequenceIndex) - 1))
				{
					// advance to the next frame
					++frameIndex;
				}
				else
				{
					// end of sequence, see if we should repeat or stop
					if (repeatsLeft == 0)
					{
						// stop on this frame
						stopped = true;
						// done
						break;
					}
					else if (repeatsLeft > 0)
					{
						// repeat the sequence and decrement the repeat that was done
						--repeatsLeft;
					}
					// if (repeatsLeft < 0) - infinite, just repeat
					// repeat on the first frame of the sequence
					frameIndex = 0;
				}
				// get the next frame's frame time
				frameTime = tileMap.getFrameDuration(sequenceIndex, frameIndex) * speedScale;
				// Reaching a zero duration frame ends the loop and freezes on that frame.
				if (frameTime == 0)
				{
					// done
					break;
				}
			}
			elapsed += timeStep;
		}
	}

	public final void run()
	{
	}

	static void prepare() {
		try
		{
			for (int i = 0; i < CHANNELS; i++)
			{
			}
		}
		catch (Exception ex)
		{
		}
	}
}
