import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite set read from a resource: images (one ARGB raster per palette), frames made of image
 * pieces, and sequences of frames with their durations and offsets.
 */
public class TileMap {

	/**
	 * A piece's transform code mirrored horizontally. Bit 0 mirrors x, bit 1 mirrors y and bit 2
	 * swaps the axes first.
	 */
	static int[] hFlipTransforms = { 1, 0, 3, 2, 5, 4, 7, 6 };

	/**
	 * A piece's transform code mirrored vertically.
	 */
	static int[] vFlipTransforms = { 2, 3, 0, 1, 6, 7, 4, 5 };

	/**
	 * A piece's transform code as a MIDP Sprite transform.
	 */
	static int[] drawTransforms = { 0, 2, 1, 3, 4, 5, 6, 7 };

	/**
	 * ARGB pixels of each image, indexed [palette][image].
	 */
	int[][][] imageData;

	private int[] imageWidths;
	private int[] imageHeights;
	private Image[][] images;

	/**
	 * Pieces of each frame: image, palette, transform, x, y, width, height.
	 */
	private int[][][] pieces;

	/**
	 * Frames of each sequence: frame id, duration, x, y, flags.
	 */
	private int[][][] sequences;

	private int palette;

	/**
	 * Reads the sprite set. Layout (big-endian): u8 palettes, u8 images and a UTF resource name
	 * per palette and image; u8 frames, each u8 pieces of (u8 image, u8 palette, u8 transform,
	 * s16 x, y, width, height); u8 sequences, each u8 frames of (u8 frame, u8 duration, s16 x, y,
	 * u8 flags).
	 * 
	 * @param name the resource name
	 * @throws IOException when the resource is missing or short
	 */
	final void load(String name) throws IOException {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
		try {
			int palettes = in.readUnsignedByte();
			int count = in.readUnsignedByte();
			// Each image gets one raster for each palette, but width and height are kept per
			// image. Every palette's image at the same index must therefore have the same size.
			imageData = new int[palettes][count][];
			images = new Image[palettes][count];
			imageWidths = new int[count];
			imageHeights = new int[count];
			for (int p = 0; p < palettes; p++) {
				for (int i = 0; i < count; i++) {
					Image image = Image.createImage(in.readUTF());
					imageWidths[i] = image.getWidth();
					imageHeights[i] = image.getHeight();
					imageData[p][i] = new int[imageWidths[i] * imageHeights[i]];
					// The scan length equals the width, so rows are packed with no gaps.
					image.getRGB(imageData[p][i], 0, imageWidths[i], 0, 0, imageWidths[i], imageHeights[i]);
				}
			}
			pieces = new int[in.readUnsignedByte()][][];
			for (int f = 0; f < pieces.length; f++) {
				pieces[f] = new int[in.readUnsignedByte()][7];
				for (int p = 0; p < pieces[f].length; p++) {
					for (int k = 0; k < 7; k++) {
						// The first three fields are unsigned bytes; position and size are signed
						// shorts.
						pieces[f][p][k] = k < 3 ? in.readUnsignedByte() : in.readShort();
					}
				}
			}
			sequences = new int[in.readUnsignedByte()][][];
			for (int s = 0; s < sequences.length; s++) {
				sequences[s] = new int[in.readUnsignedByte()][5];
				for (int f = 0; f < sequences[s].length; f++) {
					int[] frame = sequences[s][f];
					frame[0] = in.readUnsignedByte();
					frame[1] = in.readUnsignedByte();
					frame[2] = in.readShort();
					frame[3] = in.readShort();
					frame[4] = in.readUnsignedByte();
				}
			}
		} finally {
			// The stream is closed even when a read fails.
			in.close();
		}
	}

	/**
	 * @return the image in the given palette, made from its pixels on first use
	 */
	final Image getImage(int image, int palette) {
		// Built once per palette and image, then reused. processAlpha true keeps the raster's
		// transparency.
		if (images[palette][image] == null) {
			images[palette][image] = Image.createRGBImage(imageData[palette][image], imageWidths[image], imageHeights[image], true);
		}
		return images[palette][image];
	}

	final int getImageWidth(int image) {
		return imageWidths[image];
	}

	final int getImageHeight(int image) {
		return imageHeights[image];
	}

	final int getPieceCount(int frame) {
		return pieces[frame].length;
	}

	final int getPieceImageIndex(int frame, int piece) {
		return pieces[frame][piece][0];
	}

	final int getPieceImageVariant(int frame, int piece) {
		return pieces[frame][piece][1];
	}

	final int getPieceTransform(int frame, int piece) {
		return pieces[frame][piece][2];
	}

	final int getPieceX(int frame, int piece) {
		return pieces[frame][piece][3];
	}

	final int getPieceY(int frame, int piece) {
		return pieces[frame][piece][4];
	}

	final int getPieceWidth(int frame, int piece) {
		return pieces[frame][piece][5];
	}

	final int getPieceHeight(int frame, int piece) {
		return pieces[frame][piece][6];
	}

	final int getFrameCount(int sequence) {
		return sequences[sequence].length;
	}

	final int getFrameId(int sequence, int frame) {
		return sequences[sequence][frame][0];
	}

	final int getFrameDuration(int sequence, int frame) {
		return sequences[sequence][frame][1];
	}

	final int getFrameX(int sequence, int frame) {
		return sequences[sequence][frame][2];
	}

	final int getFrameY(int sequence, int frame) {
		return sequences[sequence][frame][3];
	}

	final int getFrameFlags(int sequence, int frame) {
		return sequences[sequence][frame][4];
	}

	final int getPalette() {
		return palette;
	}

	final void setPalette(int palette) {
		this.palette = palette;
	}

	/**
	 * Draws one frame of a sequence at (x, y) plus the frame's offset and (hx, hy). Flag bit 1
	 * mirrors the frame around x and bit 2 around y, on top of the frame's own flags. Pieces are
	 * drawn in the current palette.
	 */
	final void drawFrame(Graphics g, int sequence, int frame, int x, int y, int flags, int hx, int hy) {
		int id = getFrameId(sequence, frame);
		// XOR, so a caller's flag and the same flag of the frame cancel each other.
		flags ^= getFrameFlags(sequence, frame);
		x += getFrameX(sequence, frame) + hx;
		y += getFrameY(sequence, frame) + hy;
		for (int p = 0; p < getPieceCount(id); p++) {
			// Masked to 0..7 so the three tables are always indexed in range.
			int transform = getPieceTransform(id, p) & 7;
			int px = getPieceX(id, p);
			int py = getPieceY(id, p);
			int w = getPieceWidth(id, p);
			int h = getPieceHeight(id, p);
			if ((flags & 1) != 0) {
				transform = hFlipTransforms[transform];
				// The piece moves to the mirrored span: px 3 with width 10 becomes -13, covering
				// -13 to -3.
				px = -px - w;
			}
			if ((flags & 2) != 0) {
				transform = vFlipTransforms[transform];
				py = -py - h;
			}
			Image image = getImage(getPieceImageIndex(id, p), palette);
			// The piece is the top-left w by h region of its image.
			g.drawRegion(image, 0, 0, w, h, drawTransforms[transform], x + px, y + py, Graphics.TOP | Graphics.LEFT);
		}
	}
}
