import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	private Effect effect, angerTip, background2, attackTip, levelInfo;
	private String titleText, sectionName;
	private int indexA, indexB;
	private Image backBuffer, backImage;
	private boolean flagC;
	private byte frameDelay = 40;
	private static int[] colorTable;
	public static Font font;
	private static int lineHeight;
	private int cursorX;
	private String pendingText2;
	private Sprite player, targetActor;
	private int indexE;
	private String emptyText;
	private int indexF;
	private byte dirByte2;
	private int indexG;
	private boolean flagB;
	private VolumeControl volumeControl;
	private int score;
	/**
	 * Slots hold both Image and Resource objects, so each slot must hold the type its reader casts
	 * to.
	 */
	private Object[] resourceCache;

	private static Resource loadSpriteSheet(String fileName) {
		try {
			Resource resource = new Resource();
			DataInputStream dataInputStream;
			// Layout: box mode byte, one skipped byte, u16 clip count with five fields per clip,
			// u16 frame count, then per frame two 4-byte boxes (mode 3 only) and a u8 part count
			// with a short plus three signed bytes per part, and finally the actions.
			byte boxMode = (dataInputStream
					= openResourceStream(new StringBuffer().append("/").append(fileName).toString())).readByte();
			dataInputStream.readByte();
			int clipCount;
			resource.clips = new short[(clipCount = dataInputStream.readUnsignedShort()) * 5];
			for (int clip = 0; clip < clipCount; clip++) {
				resource.clips[clip * 5] = (short) dataInputStream.readUnsignedShort();
				resource.clips[clip * 5 + 1] = (short) dataInputStream.readUnsignedShort();
				resource.clips[clip * 5 + 2] = (short) dataInputStream.readUnsignedShort();
				resource.clips[clip * 5 + 3] = (short) (dataInputStream.readUnsignedByte() & 0xff);
				resource.clips[clip * 5 + 4] = (short) (dataInputStream.readUnsignedByte() & 0xff);
			}
			int frameCount;
			resource.frames = new short[frameCount = dataInputStream.readUnsignedShort()][];
			byte[][] firstRaw = new byte[frameCount][];
			byte[][] secondRaw = new byte[frameCount][];
			byte[][] firstMirroredRaw = new byte[frameCount][];
			byte[][] secondMirroredRaw = new byte[frameCount][];
			// 1 allocates the first box set, 2 the second, 3 both
			switch (boxMode) {
				case 1: {
					resource.firstBoxes = new short[frameCount][];
					resource.firstBoxesMirrored = new short[frameCount][];
					firstRaw = new byte[frameCount][];
					firstMirroredRaw = new byte[frameCount][];
					break;
				}
				case 2: {
					resource.secondBoxes = new short[frameCount][];
					resource.secondBoxesMirrored = new short[frameCount][];
					secondRaw = new byte[frameCount][];
					secondMirroredRaw = new byte[frameCount][];
					break;
				}
				case 3: {
					resource.firstBoxes = new short[frameCount][];
					resource.secondBoxes = new short[frameCount][];
					resource.firstBoxesMirrored = new short[frameCount][];
					resource.secondBoxesMirrored = new short[frameCount][];
					firstRaw = new byte[frameCount][];
					secondRaw = new byte[frameCount][];
					firstMirroredRaw = new byte[frameCount][];
					secondMirroredRaw = new byte[frameCount][];
					break;
				}
			}
			for (int frame = 0; frame < frameCount; frame++) {
				switch (boxMode) {
					case 3: {
						resource.firstBoxes[frame] = new short[4];
						resource.firstBoxesMirrored[frame] = new short[4];
						firstRaw[frame] = new byte[4];
						firstMirroredRaw[frame] = new byte[4];
						dataInputStream.read(firstRaw[frame], 0, 4);
						resource.secondBoxes[frame] = new short[4];
						resource.secondBoxesMirrored[frame] = new short[4];
						secondRaw[frame] = new byte[4];
						secondMirroredRaw[frame] = new byte[4];
						dataInputStream.read(secondRaw[frame], 0, 4);
						break;
					}
				}
				int partCount;
				resource.frames[frame] = new short[(partCount = dataInputStream.readUnsignedByte()) << 2];
				// Only the clip index is 16-bit; flags and both offsets are signed bytes widened
				// to short.
				for (int part = 0; part < partCount << 2; part++)
					if (part % 4 == 0)
						resource.frames[frame][part] = dataInputStream.readShort();
					else
						resource.frames[frame][part] = (short) dataInputStream.readByte();
			}
			if (boxMode == 3) {
				for (int row = 0; row < firstRaw.length; row++) {
					for (int col = 0; col < firstRaw[0].length; col++)
						resource.firstBoxes[row][col] = firstRaw[row][col];
				}
				for (int row = 0; row < firstMirroredRaw.length; row++) {
					for (int col = 0; col < firstMirroredRaw[0].length; col++)
						resource.firstBoxesMirrored[row][col] = firstMirroredRaw[row][col];
				}
				for (int row = 0; row < secondRaw.length; row++) {
					for (int col = 0; col < secondRaw[0].length; col++)
						resource.secondBoxes[row][col] = secondRaw[row][col];
				}
				for (int row = 0; row < secondMirroredRaw.length; row++) {
					for (int col = 0; col < secondMirroredRaw[0].length; col++)
						resource.secondBoxesMirrored[row][col] = secondMirroredRaw[row][col];
				}
				for (int box = 0; box < firstRaw.length; box++) {
					// Mirroring swaps the horizontal extents and negates them: box [-5, 0, 10, 20]
					// becomes [-10, 0, 5, 20]. The vertical values are kept.
					resource.firstBoxesMirrored[box][0] = (byte) -resource.firstBoxes[box][2];
					resource.firstBoxesMirrored[box][2] = (byte) -resource.firstBoxes[box][0];
					resource.firstBoxesMirrored[box][1] = resource.firstBoxes[box][1];
					resource.firstBoxesMirrored[box][3] = resource.firstBoxes[box][3];
					resource.secondBoxesMirrored[box][0] = (byte) -resource.secondBoxes[box][2];
					resource.secondBoxesMirrored[box][2] = (byte) -resource.secondBoxes[box][0];
					resource.secondBoxesMirrored[box][1] = resource.secondBoxes[box][1];
					resource.secondBoxesMirrored[box][3] = resource.secondBoxes[box][3];
				}
			}
			int actionCount;
			// Each action is a u8 step count and then (frame short, duration byte) pairs.
			resource.actionLengths = new byte[actionCount = dataInputStream.readUnsignedShort()];
			resource.actionSteps = new short[actionCount][];
			for (int action = 0; action < actionCount; action++) {
				int stepCount;
				resource.actionLengths[action] = (byte) (stepCount = dataInputStream.readUnsignedByte());
				resource.actionSteps[action] = new short[stepCount << 1];
				for (int step = 0; step < stepCount << 1; step++)
					if (step % 2 == 0)
						resource.actionSteps[action][step] = dataInputStream.readShort();
					else
						resource.actionSteps[action][step] = (short) dataInputStream.readByte();
			}
			closeStream(dataInputStream);
			return resource;
		} catch (Exception exception) {
			new StringBuffer().append("err--- ").append(fileName).toString();
			logError(exception, new StringBuffer().append("fileNameFailed = ").append(fileName).toString());
			return null;
		}
	}

	private static Resource loadSpriteSheetBasic(String fileName) {
		try {
			Resource resource = new Resource();
			DataInputStream dataInputStream;
			int count;
			// This format has no header bytes, always has both boxes as 16-bit values, stores all
			// boxes before any frame parts, and stores every part field as a short.
			resource.clips = new short[(count = (dataInputStream = openResourceStream(new StringBuffer().append("/").append(fileName).toString()))
					.readUnsignedShort()) * 5];
			for (int clip = 0; clip < count; clip++) {
				resource.clips[clip * 5] = (short) dataInputStream.readUnsignedShort();
				resource.clips[clip * 5 + 1] = (short) dataInputStream.readUnsignedShort();
				resource.clips[clip * 5 + 2] = (short) dataInputStream.readUnsignedShort();
				resource.clips[clip * 5 + 3] = (short) (dataInputStream.readUnsignedByte() & 0xff);
				resource.clips[clip * 5 + 4] = (short) (dataInputStream.readUnsignedByte() & 0xff);
			}
			resource.frames = new short[count = dataInputStream.readUnsignedShort()][];
			resource.firstBoxes = new short[count][];
			resource.secondBoxes = new short[count][];
			resource.firstBoxesMirrored = new short[count][];
			resource.secondBoxesMirrored = new short[count][];
			for (int frame = 0; frame < count; frame++) {
				resource.firstBoxes[frame] = new short[4];
				resource.firstBoxesMirrored[frame] = new short[4];
				resource.secondBoxes[frame] = new short[4];
				resource.secondBoxesMirrored[frame] = new short[4];
			}
			for (int frame = 0; frame < count; frame++) {
				resource.firstBoxes[frame][0] = dataInputStream.readShort();
				resource.firstBoxes[frame][1] = dataInputStream.readShort();
				resource.firstBoxes[frame][2] = dataInputStream.readShort();
				resource.firstBoxes[frame][3] = dataInputStream.readShort();
				resource.secondBoxes[frame][0] = dataInputStream.readShort();
				resource.secondBoxes[frame][1] = dataInputStream.readShort();
				resource.secondBoxes[frame][2] = dataInputStream.readShort();
				resource.secondBoxes[frame][3] = dataInputStream.readShort();
			}
			for (int box = 0; box < resource.firstBoxes.length; box++) {
				resource.firstBoxesMirrored[box][0] = (short) -resource.firstBoxes[box][2];
				resource.firstBoxesMirrored[box][2] = (short) -resource.firstBoxes[box][0];
				resource.firstBoxesMirrored[box][1] = resource.firstBoxes[box][1];
				resource.firstBoxesMirrored[box][3] = resource.firstBoxes[box][3];
				resource.secondBoxesMirrored[box][0] = (short) -resource.secondBoxes[box][2];
				resource.secondBoxesMirrored[box][2] = (short) -resource.secondBoxes[box][0];
				resource.secondBoxesMirrored[box][1] = resource.secondBoxes[box][1];
				resource.secondBoxesMirrored[box][3] = resource.secondBoxes[box][3];
			}
			for (int frame = 0; frame < count; frame++) {
				int partCount;
				resource.frames[frame] = new short[(partCount = dataInputStream.readByte()) << 2];
				for (int part = 0; part < partCount << 2; part++)
					resource.frames[frame][part] = dataInputStream.readShort();
			}
			resource.actionLengths = new byte[count
					= dataInputStream.readUnsignedShort()];
			resource.actionSteps = new short[count][];
			for (int action = 0; action < count; action++) {
				int stepCount;
				resource.actionLengths[action] = (byte) (stepCount = dataInputStream.readUnsignedByte());
				resource.actionSteps[action] = new short[stepCount << 1];
				for (int step = 0; step < stepCount << 1; step++)
					if (step % 2 == 0)
						resource.actionSteps[action][step] = dataInputStream.readShort();
					else
						resource.actionSteps[action][step] = (short) dataInputStream.readByte();
			}
			closeStream(dataInputStream);
			return resource;
		} catch (Exception exception) {
			return null;
		}
	}

	private Resource spriteFor(int[] imageIndexes) {
		// The last imageIds entry is the cache slot of the Resource; the other entries are image
		// slots that clips refer to.
		short s = (short) imageIndexes[imageIndexes.length - 1];
		return (Resource) resourceCache[s];
	}

	private void drawActor(Graphics g, Sprite sprite, int offsetX, int offsetY, boolean skipAnimation, boolean mirrored, boolean flipped) {
		if (!sprite.hidden) {
			int[] indices = sprite.imageIds;
			int frame = sprite.fixedFrame != -1 ? sprite.fixedFrame : sprite.animState[0];
			int spriteX = offsetX, spriteY = offsetY;
			boolean flipX = mirrored;
			int flipY = 0;
			Resource resource = spriteFor(indices);
			short[] packTriples = resource.frames[frame];
			short[] positions = resource.clips;
			// Each part is four shorts: clip index, flag bits, x offset, y offset. A clip is five
			// shorts in clips: image slot in imageIds, srcX, srcY, width, height.
			for (int i = 0, count = packTriples.length; i < count; i += 4) {
				int index = (packTriples[i] & 0xffff) * 5;
				int spriteFrame = packTriples[i + 1] & 0xff;
				int imageId = indices[positions[index]];
				short srcX = positions[index + 1];
				short srcY = positions[index + 2];
				short width = positions[index + 3];
				short height = positions[index + 4];
				boolean flip = (flipX ^ ((spriteFrame & 1) != 0));
				int partFlipY = flipY ^ ((spriteFrame & 2) != 0 ? 1 : 0);
				// Flag bit 0 mirrors a part horizontally, bit 1 vertically. A mirrored part is
				// drawn at origin minus offset minus width: origin 100, offset 10, width 20 gives
				// 70..90, the mirror image of 110..130.
				int x = flipX ? spriteX - packTriples[i + 2] : spriteX + packTriples[i + 2];
				int y = flipY != 0 ? spriteY - packTriples[i + 3] : spriteY + packTriples[i + 3];
				x -= flip ? width : 0;
				y -= partFlipY != 0 ? height : 0;
				int mode = (!flip && partFlipY == 0) ? 0 : ((flip && partFlipY == 0)
						? 1 : (!flip && partFlipY != 0) ? 2 : 3);
				drawRegionFlipped(g, (Image) resourceCache[imageId], srcX, srcY, width, height, mode, x, y, 0);
			}
			if (!skipAnimation && sprite.fixedFrame == -1 && !sprite.paused) {
				resource = spriteFor(sprite.imageIds);
				sprite.animState[3]++;
				// The odd entry of each step pair is its duration in ticks. Past the last step the
				// action restarts at loopStep (or 0) and animationEnded is true for that one tick.
				if (sprite.animState[3] >= resource.actionSteps[sprite.animState[1]][(sprite.animState[2] << 1) + 1]) {
					sprite.animState[2]++;
					if (sprite.animState[2] > resource.actionLengths[sprite.animState[1]] - 1) {
						sprite.animState[2] = sprite.loopStep != -1 ? sprite.loopStep : 0;
						// flipX is reused here as the end-of-action flag; drawing for this frame
						// is already finished.
						flipX = true;
					} else
						flipX = false;
					sprite.animState[0] = tileValue(resource, sprite.animState[1], sprite.animState[2]);
					sprite.animState[3] = 0;
				} else
					flipX = false;
				sprite.animationEnded = flipX;
			}
		}
	}

	private void drawImageAt(Graphics g, Image image, int originX, int originY, int flipMode, int anchor) {
		drawRegionFlipped(g, image, 0, 0, image.getWidth(), image.getHeight(), flipMode, originX, originY, anchor);
	}

	private void drawTiledFrame(int column, Image image, int originX, int originY, int groupId, Graphics g, int cellWidth, int cellHeight) {
		if (column == -1)
			return;
		// Cells are numbered row-major: a 96-wide image with 32-wide cells has 3 columns, so
		// column 4 reads from x 32, y cellHeight.
		int columns = image.getWidth() / cellWidth;
		drawRegionFlipped(g, image, column % columns * cellWidth, column / columns * cellHeight, cellWidth,
				cellHeight, 0, originX, originY, 0);
	}

	private static void drawRegionFlipped(Graphics g, Image image, int srcX, int srcY, int width, int height,
										  int transform, int originX, int originY, int anchor) {
		try {
			// transforms 1 and 2 are swapped before drawing
			if (transform == 2)
				transform = 1;
			else if (transform == 1)
				transform = 2;
			g.drawRegion(image, srcX, srcY, width, height, transform, originX, originY, anchor);
		} catch (Exception exception) {
		}
	}

	// offsets that move a box of the given size to a Graphics anchor combination
	private static int[] anchorOffset(int anchor, int width, int height) {
		int offsetX = 0;
		int offsetY = 0;
		// Cases are Graphics anchor sums: 3 = HCENTER|VCENTER, 17 = HCENTER|TOP, 24 = RIGHT|TOP, 6
		// = LEFT|VCENTER, 40 = RIGHT|BOTTOM, 33 = HCENTER|BOTTOM, 36 = LEFT|BOTTOM, 10 =
		// RIGHT|VCENTER. Any other value gives top-left. Width 50 with anchor 3 shifts x by -25.
		switch (anchor) {
			case 3:
				offsetX = width >> 1;
				offsetY = height >> 1;
				break;
			case 17:
				offsetX = width >> 1;
				break;
			case 24:
				offsetX = width;
				break;
			case 6:
				offsetY = height >> 1;
				break;
			case 40:
				offsetX = width;
				offsetY = height;
				break;
			case 33:
				offsetX = width >> 1;
				offsetY = height;
				break;
			case 36:
				offsetY = height;
				break;
			case 10:
				offsetX = width;
				offsetY = height >> 1;
		}
		return new int[]{-offsetX, -offsetY};
	}

	private static void drawAlignedString(Graphics g, String text, int originX, int originY, int anchor) {
		int[] offsets = anchorOffset(anchor, font.stringWidth(text), lineHeight);
		// Anchor 0 is treated as TOP|LEFT, since the offsets already moved the text.
		g.drawString(text, originX + offsets[0], originY + offsets[1], 0);
	}

	private static ObjectList wrapText(String source, Font font, int cellWidth, char separator) {
		ObjectList objectList = new ObjectList();
		try {
			String paddedSource;
			char c;
			boolean atSeparator;
			boolean tooWide;
			// Appending the separator makes the last line end at a separator, so it is always
			// emitted.
			int length = (paddedSource = new StringBuffer().append(source).append(separator).toString()).length();
			int index = 0, breakAt = 0;
			int lineStart = 0;
			for (; index < length; index++) {
				atSeparator = ((c = paddedSource.charAt(index)) == separator);
				if ((((c == ' ') || (c == ',')) && isLatin1(c)) || atSeparator || (!isLatin1(c)))
					breakAt = index;
				tooWide = font.stringWidth(paddedSource.substring(lineStart, index + 1)) > cellWidth;
				// On overflow the line ends before the character that made it too wide, and that
				// character starts the next line. At a separator the separator itself is dropped.
				if (tooWide || (atSeparator)) {
					if (tooWide)
						breakAt = index;
					objectList.add(paddedSource.substring(lineStart, breakAt));
					if (atSeparator)
						lineStart = breakAt + 1;
					else
						lineStart = breakAt;
				}
			}
		} catch (Exception exception) {
			logError(exception, "subS");
		}
		return objectList;
	}

	private static boolean isLatin1(char c) {
		// The cast to short makes characters at or above 0x8000 negative, so they also count as
		// true; 255 itself counts as false.
		return ((short) c < 255);
	}

	private void drawHudImage(Graphics g, int mode, Image image, int width) {
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		switch (mode) {
			case 0:
			case 1:
			case 4:
				// The image holds two half-width cells; positions assume a 240 by 320 screen with
				// a 1-pixel margin and a 2-pixel bottom margin.
				drawTiledFrame(0, image, 1, 320 - imageHeight - 2, 0, g, imageWidth / 2, imageHeight);
				break;
			case 2:
			case 8:
				drawTiledFrame(1, image, 240 - imageWidth / 2 - 1, 320 - imageHeight - 2, 0, g, imageWidth / 2, imageHeight);
				break;
			case 3:
			case 9:
			case 12:
				drawTiledFrame(0, image, 1, 320 - imageHeight - 2, 0, g, imageWidth / 2, imageHeight);
				drawTiledFrame(1, image, 240 - imageWidth / 2 - 1, 320 - imageHeight - 2, 0, g, imageWidth / 2, imageHeight);
				break;
		}
	}

	private void drawHud(Graphics g, int mode, Image image) {
		drawHudImage(g, 1, image, 320);
	}

	private void saveGame() {
		try {
			emptyText = "保存中";
			RecordStore recordStore = RecordStore.openRecordStore("chenz", true);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			// Record layout: UTF string, score int, level int, flag boolean; loadGame reads the
			// same order back.
			dataOutputStream.writeUTF(pendingText2);
			dataOutputStream.writeInt(score);
			dataOutputStream.writeInt(player.level);
			dataOutputStream.writeBoolean(flagB);
			byte[] recordData = byteArrayOutputStream.toByteArray();
			// The first save adds the record, which is id 1 in a new store; later saves overwrite
			// id 1.
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, recordData, 0, recordData.length);
			} else {
				recordStore.addRecord(recordData, 0, recordData.length);
			}
			recordStore.closeRecordStore();
			dataOutputStream.close();
			emptyText = "保存成功 tester01 BT";
		} catch (Exception exception) {
			emptyText = "保存失败";
		}
	}

	private ObjectList loadGame(int groupId) {
		try {
			ObjectList objectList = new ObjectList();
			emptyText = "读取中";
			// Opening without create throws when no store exists, so a missing save returns null
			// like any other read error.
			RecordStore recordStore = RecordStore.openRecordStore("chenz", false);
			byte[] recordData = recordStore.getRecord(1);
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordData);
			DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			objectList.add(dataInputStream.readUTF());
			objectList.add(new StringBuffer().append(dataInputStream.readInt()).append("").toString());
			objectList.add(new StringBuffer().append(dataInputStream.readInt()).append("").toString());
			objectList.add(new StringBuffer().append(dataInputStream.readBoolean()).append("").toString());
			recordStore.closeRecordStore();
			dataInputStream.close();
			emptyText = "读取完成";
			return objectList;
		} catch (Exception exception) {
			emptyText = "读取失败";
			logError(exception, "lod");
			return null;
		}
	}

	private static boolean hasSaveData(int groupId) {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("chenz", false);
			// A missing store also gives false through the catch.
			if (recordStore.getNumRecords() <= 0)
				return false;
			return true;
		} catch (Exception exception) {
			return false;
		}
	}

	private void onKeyPressed(int keyCode) {
		if (indexG == 0) {
			indexG = keyCode;
			dirByte2 = (byte) 0;
			return;
		}
		// Pressing the pending key again records it in cursorX as a double press and clears the
		// pending key.
		if ((cursorX == 0) & (indexG == keyCode)) {
			indexG = 0;
			cursorX = keyCode;
			return;
		}
		// A different key arriving while a double press is recorded clears all input state.
		if ((cursorX != 0) & (indexG != 0) & (indexG != cursorX))
			resetInput2();
	}

	private void updateHold() {
		// & evaluates both sides, so the counter advances even with no key pending; a first press
		// resets it to 0. Counter values 0 to 3 pass, so a second press must come within four
		// updates.
		if (((indexG != 0) & (dirByte2++ >= 4)))
			resetInput2();
	}

	private void resetInput2() {
		dirByte2 = (byte) (indexG = 0);
		cursorX = 0;
	}
}
