/*
 * Draws tile-map frames warped by vertex edges, and scales frame images into an RGB buffer.
 * drawAnimation reads an Animator's current frame and calls renderTiles, which walks each piece of
 * that frame down every edge formed by consecutive sourcePoints/screenPoints entries, mapping each
 * screen row to a piece row and a horizontal shift. Rows go through queueRow, which merges
 * vertically adjacent rows into one drawRegion call using static pending fields; these are shared
 * by all instances, so renderTiles flushes them after each piece. renderToBuffer resamples one
 * image into the static buffer to fill the bounding box of screenPoints.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile Map Renderer
 */
public final class TiledRenderer extends TileMap
{
	/**
	 * Vertex indices into Geometry.vertexX/vertexY; entry i here pairs with entry i of
	 * screenPoints, so screenPoints must be at least as long.
	 */
	public static int[] sourcePoints;
	public static int[] screenPoints;
	/**
	 * Pending region: a run of pendingRun rows starting at image row pendingSrcY, drawn at
	 * pendingDstX/pendingDstY, valid only while regionPending is true.
	 */
	static Image pendingImage;
	private static int pendingTransform;
	private static int pendingSrcY;
	private static int pendingRun;
	private static int pendingWidth;
	private static int pendingDstY;
	private static int pendingDstX;
	private static boolean regionPending = false;
	static int[] buffer;

	public final void renderTiles( int[] sourcePoints, int[] screenPoints, Graphics g, int frame, int originX, int originY, int flipMode )
	{
		int tileCount = getPieceCount( frame );
		for ( int t = 0; t < tileCount; t++ )
		{
			int lastPixelY = -1;
			Image image = getImage( getPieceImageIndex( frame, t ), getPieceImageVariant( frame, t ) );
			if ( image != null )
			{
				int tileTransform = getPieceTransform( frame, t ) & 7;
				int tx = originX + getPieceX( frame, t );
				int ty = originY + getPieceY( frame, t );
				int tWidth = getPieceWidth( frame, t );
				int tHeight = getPieceHeight( frame, t );
				// Flip bit 1 mirrors horizontally around originX, bit 2 vertically around originY,
				// and bit 4 swaps the axes along with width and height.
				if ( ( flipMode & 1 ) > 0 )
				{
					tileTransform = TileMap.hFlipTransforms[ tileTransform ];
					// The mirror keeps the piece's span in place: with originX 20, tx 25 and width
					// 10, the new tx is 5, covering 5 to 15.
					tx = ( originX << 1 ) - tx - tWidth;
				}
				if ( ( flipMode & 2 ) > 0 )
				{
					tileTransform = TileMap.vFlipTransforms[ tileTransform ];
					ty = ( originY << 1 ) - ty - tHeight;
				}
				if ( ( flipMode & 4 ) > 0 )
				{
					tileTransform = TileMap.hFlipTransforms[ tileTransform ];
					int swap = tx;
					tx = ty;
					ty = swap;
					swap = tHeight;
					tHeight = tWidth;
					tWidth = swap;
				}
				int tileBottomPixel = ty + tHeight;
				// Consecutive points form edges, so n points give n-1 edges and fewer than two
				// points draw nothing.
				int pointCount = sourcePoints.length - 1;
				for ( int t2 = 0; t2 < pointCount; t2++ )
				{
					int source1 = sourcePoints[ t2 ];
					int source2 = sourcePoints[ t2 + 1 ];
					int screen1 = screenPoints[ t2 ];
					int screen2 = screenPoints[ t2 + 1 ];
					int sourceY1 = Geometry.vertexY[ source1 ];
					int sourceY2 = Geometry.vertexY[ source2 ];
					// Values in Geometry.vertexX/vertexY are fixed point with 12 fraction bits; edges entirely
					// above or below the piece are skipped.
					if ( tileBottomPixel > sourceY1 >> 12 && ty < sourceY2 >> 12 )
					{
						int shiftX1 = Geometry.vertexX[ screen1 ] - Geometry.vertexX[ source1 ];
						int shiftX2 = Geometry.vertexX[ screen2 ] - Geometry.vertexX[ source2 ];
						int sourceDy = Geometry.vertexY[ source2 ] - Geometry.vertexY[ source1 ];
						int screenDy = Geometry.vertexY[ screen2 ] - Geometry.vertexY[ screen1 ];
						// edgeStep is how far sourceY advances each time screenY moves by
						// Geometry.ONE, so a source edge twice as tall as its screen edge skips
						// rows.
						int edgeStep = Engine.divide( sourceDy, screenDy );
						int shiftDx = shiftX2 - shiftX1;
						int screenY = Geometry.vertexY[ screen1 ];
						int sourceY = Geometry.vertexY[ source1 ];
						while ( screenY < Geometry.vertexY[ screen2 ] )
						{
							int sourceRow = sourceY >> 12;
							if ( sourceRow >= tileBottomPixel )
							{
								break;
							}
							if ( sourceRow >= ty )
							{
								int screenOffset = screenY - Geometry.vertexY[ screen1 ];
								int shiftOffset = Engine.multiply( shiftDx, screenOffset );
								// The shift is interpolated linearly between the two ends of the
								// edge, then converted from fixed point to whole pixels.
								int shiftX = ( shiftX1 + Engine.divide( shiftOffset, screenDy ) ) >> 12;
								int snapY = screenY >> 12;
								// Only one row is queued per screen row, even across edges,
								// because lastPixelY is kept for the whole piece.
								if ( snapY != lastPixelY )
								{
									lastPixelY = snapY;
									
									int transform = TileMap.drawTransforms[ tileTransform ];
									
									// The source row is relative to the piece's top, as drawRegion
									// expects image coordinates.
									queueRow( g, image, sourceRow - ty, tWidth, transform, tx + shiftX, snapY );
								}
							}
							screenY += Geometry.ONE;
							sourceY += edgeStep;
						}
					}
				}
				if ( regionPending )
				{
					g.drawRegion( pendingImage, 0, pendingSrcY, pendingWidth, pendingRun, pendingTransform, pendingDstX, pendingDstY, 0 );
					regionPending = false;
				}
			}
		}
	}

	// queues a one pixel high image row, merging it with the pending one when they are adjacent
	private void queueRow( Graphics canvas, Image image, int srcY, int tWidth, int transform, int dx, int dy )
	{
		// Either starts a new run, extends the current one by a row, or flushes it and loops once
		// to start a new run with this row.
		do
		{
			if ( !regionPending )
			{
				pendingImage = image;
				pendingSrcY = srcY;
				pendingTransform = transform;
				pendingDstX = dx;
				pendingDstY = dy;
				pendingWidth = tWidth;
				pendingRun = 1;
				regionPending = true;
				return;
			}
			// Rows merge only when both the image row and the screen row follow the run directly
			// at the same x, so any change in shift splits the run.
			if ( image == pendingImage && srcY == pendingSrcY + pendingRun && dx == pendingDstX && dy == pendingDstY + pendingRun)
			{
				pendingRun++;
				return;
			}
			canvas.drawRegion( pendingImage, 0, pendingSrcY, pendingWidth, pendingRun, pendingTransform, pendingDstX, pendingDstY, 0 );
			regionPending = false;
		}
		while ( true );
	}

	public static final void drawAnimation( Graphics g, Animator a )
	{
		int seqIndex = a.sequenceIndex;
		int frameIndex = a.frameIndex;
		// The map must be a TiledRenderer, otherwise the cast throws; a missing map throws
		// NullPointerException instead of drawing nothing.
		TiledRenderer renderer = ( TiledRenderer ) a.tileMap;
		if ( renderer == null ) {
			throw new NullPointerException();
		}
		if ( seqIndex >= 0 )
		{
			if (!a.isDone())
			{
				// The frame's flags become renderTiles' flip mode and its offsets move the origin.
				int flipMode = renderer.getFrameFlags( seqIndex, frameIndex );
				int frame = renderer.getFrameId( seqIndex, frameIndex );
				int offsetX = renderer.getFrameX( seqIndex, frameIndex );
				int offsetY = renderer.getFrameY( seqIndex, frameIndex );
				renderer.renderTiles( sourcePoints, screenPoints, g, frame, a.originX + offsetX, a.originY + offsetY, flipMode );
			}
		}
	}

	public final void renderToBuffer( Graphics g, int frame)
	{
		if (buffer == null)
		{
			// The buffer holds 7656 ints, 132 rows of 58, so the bounding box must fit within
			// those sizes.
			buffer = new int[7656];
		}
		int[] box = new int[4];
		// The bounding box of the vertices in screenPoints sets where the image is drawn and its size.
		int left = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE;
		int top = Integer.MAX_VALUE;
		int bottom = Integer.MIN_VALUE;
		for ( int i = 0; i < screenPoints.length; i++ )
		{
			int tileXInt = Geometry.vertexX[ screenPoints[ i ] ] >> 12;
			int tileYInt = Geometry.vertexY[ screenPoints[ i ] ] >> 12;
			if ( tileXInt < left )
			{
				left = tileXInt;
			}
			if ( tileXInt > right )
			{
				right = tileXInt;
			}
			if ( tileYInt < top )
			{
				top = tileYInt;
			}
			if ( tileYInt > bottom )
			{
				bottom = tileYInt;
			}

		}
		box[0] = left;
		box[1] = top;
		box[2] = right - left + 1;
		box[3] = bottom - top + 1;
		// The raster is read from the first entry of imageData, indexed by frame, as row-major
		// pixels sourceWidth wide.
		int[] sourceRaster = imageData[0][frame];
		int sourceWidth = getImageWidth( frame );
		int sourceHeight = getImageHeight( frame );
		int destWidth = box[2];
		int destHeight = box[3];

		// scale the source image into the buffer, which holds 58 ints per row
		int rowStep = sourceHeight / destHeight * sourceWidth;
		// Rows use error stepping: for sourceHeight 20 and destHeight 8, rowStep is 2 rows and
		// rowRemainder 4, so every second destination row skips one extra source row.
		int rowRemainder = sourceHeight % destHeight;
		int rowError = 0;
		int sourceRowStart = 0;
		int lastRowStart = -1;
		int xStep = sourceWidth / destWidth;
		int xRemainder = sourceWidth % destWidth;
		int copyWidth = destWidth > sourceWidth ? destWidth - 1 : destWidth;
		// When shrinking, blendStart is negative and every column blends; when enlarging 10 to 15
		// it is 8, so with xStep 0 and xRemainder 10 only columns whose error reaches 8 are
		// averaged.
		int blendStart = destWidth > sourceWidth ? destWidth - 3 * (destWidth - sourceWidth) / 2 : destWidth + (destWidth - sourceWidth);
		for ( int row = 0; row < destHeight; row++ )
		{
			int destOffset = row * 58;
			// When enlarging vertically rowStep can be 0, so the same source row repeats and is
			// copied from the buffer row above.
			if ( sourceRowStart == lastRowStart )
			{
				// same source row as the previous one, repeat it
				System.arraycopy( buffer, destOffset - 58, buffer, destOffset, destWidth );
			}
			else
			{
				int xError = 0;
				int sourceIndex = sourceRowStart;
				for ( int col = 0; col < copyWidth; col++ )
				{
					if ( xError >= blendStart )
					{
						int pixel1 = sourceRaster[ sourceIndex ];
						// The mask clears each byte's low bit so the shift cannot carry into the
						// next colour byte.
						int pixel2 = sourceRaster[ sourceIndex + 1 ];
						// average of the two neighbouring pixels
						buffer[ destOffset + col ] = (((pixel1 ^ pixel2) & 0xfefefe) >> 1) + (pixel1 & pixel2);
					}
					else
					{
						buffer[ destOffset + col ] = sourceRaster[ sourceIndex ];
					}
					sourceIndex += xStep;
					xError += xRemainder;
					if ( xError >= destWidth )
					{
						xError -= destWidth;
						++sourceIndex;
					}
				}
				// When enlarging, the last column is taken unblended, so blending never reads the
				// pixel after it.
				if ( copyWidth != destWidth )
				{
					buffer[ destOffset + copyWidth ] = sourceRaster[ sourceIndex ];
				}
				lastRowStart = sourceRowStart;
			}
			sourceRowStart += rowStep;
			rowError += rowRemainder;
			if ( rowError >= destHeight )
			{
				rowError -= destHeight;
				sourceRowStart += sourceWidth;
			}
		}
		// The scan length of 58 matches the row stride used when filling the buffer, and alpha is
		// kept.
		g.drawRGB(buffer, 0, 58, box[0], box[1], box[2], box[3], true);
	}
}
