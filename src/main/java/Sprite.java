/*
 * Decodes a packed animated sprite from GameCanvas.gameData and draws its frames. The constructor
 * reads parts, frame entries, frames, sub-frames, sequences and images through the static cursor
 * data/dataPos. A sequence lists weighted sub-frames, a sub-frame names a frame, and a frame is a
 * run of 4-byte entries, each placing a 5-byte part record at a signed offset. The select and set
 * methods fix frameStart and frameEnd, which paintClipped, findRecord and computeBounds then walk.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public short partCount;
    /**
     * Five bytes per part. With bit 0x80 set in the first byte, its low 7 bits index images and
     * the rest are region x, y, width and height; otherwise the low 7 bits are a type, and types 1
     * to 3 continue with a 12-bit marker id, width and height.
     */
    public byte[] partRecords;
    public short frameEntryCount;
    /**
     * Four bytes per entry: a 13-bit part index from the low byte and the low 5 bits of the next,
     * that byte's top 3 bits as flip flags, then signed x and y offsets.
     */
    public byte[] frameData;
    public short frameCount;
    /**
     * Running sums of per-frame entry counts, one longer than frameCount: counts 3 and 2 give 0,
     * 3, 5, so frame 1 covers bytes 12 up to 20 of frameData.
     */
    public short[] frameStarts;
    public short subFrameCount;
    /**
     * Three bytes per sub-frame: a 13-bit frame index read as in frameData, then an unsigned
     * weight.
     */
    public byte[] subFrames;
    public short sequenceCount;
    /**
     * Built like frameStarts, so sequence s owns sub-frames sequenceStarts[s] up to
     * sequenceStarts[s + 1].
     */
    public short[] sequenceStarts;
    public int imageCount;
    public Image[] images;
    public boolean useAltImages = false;
    /**
     * Shared drawing target for every sprite; it must be set before any paint call.
     */
    public static Graphics graphics;
    public int sequenceIndex;
    public int subFrameOffset;
    public int frameStart;
    public int frameEnd;
    public int width;
    public int height;
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    /**
     * Each constructor resets this shared cursor, so sprites must be built one at a time.
     */
    public static byte[] data;
    public static int dataPos;

    /**
     * Parsing reads in order through the shared static cursor, so sections must stay in this
     * order. A negative imageCount means the image count comes from the aLTp palettes.
     */
    public Sprite(int offset, int imageCount) {
        Sprite.data = GameCanvas.gameData;
        Sprite.dataPos = offset;
        Sprite.readShort(); // leading value is skipped
        this.partCount = Sprite.readShort();
        this.partRecords = Sprite.readBytes(this.partCount * 5);
        this.frameEntryCount = Sprite.readShort();
        this.frameData = Sprite.readBytes(this.frameEntryCount * 4);
        this.frameCount = Sprite.readShort();
        this.frameStarts = new short[this.frameCount + 1];
        this.frameStarts[0] = 0;
        for (int k = 1; k < this.frameStarts.length; k++) {
            this.frameStarts[k] = (short) (this.frameStarts[k - 1] + (255 & Sprite.data[Sprite.dataPos++]));
        }

        this.subFrameCount = Sprite.readShort();
        this.subFrames = Sprite.readBytes(this.subFrameCount * 3);
        this.sequenceCount = Sprite.readShort();
        this.sequenceStarts = new short[this.sequenceCount + 1];
        this.sequenceStarts[0] = 0;
        for (int k = 1; k < this.sequenceStarts.length; k++) {
            this.sequenceStarts[k] = (short) (this.sequenceStarts[k - 1] + (255 & Sprite.data[Sprite.dataPos++]));
        }

        if (imageCount >= 0) {
            this.imageCount = imageCount;
            this.images = new Image[this.imageCount];
            for (int n = 0; n < this.imageCount; n++) {
                short imageLength = Sprite.readShort();
                // Each image is a 2-byte length followed by that many encoded bytes.
                this.images[n] = Image.createImage(Sprite.data, Sprite.dataPos, imageLength);
                Sprite.dataPos += imageLength;
            }

        } else {
            this.imageCount = -imageCount;
            short imageLength = Sprite.readShort();
            // The palette variants all come from one image; images gets loadImages' own count
            // while this.imageCount keeps the negated argument.
            this.images = Sprite.loadImages(Sprite.data, Sprite.dataPos, imageLength);
        }
    } //end constructor

    /**
     * Returns the box of a marker with the given id in a sub-frame, or null when no match remains;
     * image parts and types other than 1 to 3 are passed over. The sequence and sub-frame stay
     * selected for later paint calls.
     */
    public byte[] findRecord(int sequence, int subFrame, int id, int skip) {
        byte result[] = null;

        setSequence(sequence);
        setSubFrame(subFrame);

        int entry = frameStart;
        do {
            int record = (255 & frameData[entry]) | ((31 & frameData[entry + 1]) << 8);
            record *= 5;
            int type = partRecords[record++];

            if ((type & 0x80) == 0) {
                type &= 0x7f;

                if (type == 2 || type == 3 || type == 1) {

                    int markerId = (255 & partRecords[record++]) | ((15 & partRecords[record++]) << 8);

                    if (markerId == id) {
                        // The argument skip passes over that many matching markers, so match number
                        // skip (counting from zero) is returned as x, y, x+w, y+h.
                        if (skip > 0) {
                            skip--;
                        } else {
                            result = new byte[4];
                            int w = 255 & partRecords[record++];
                            int h = 255 & partRecords[record];
                            byte x = frameData[entry + 2];
                            byte y = frameData[entry + 3];

                            result[0] = x;
                            result[1] = y;
                            result[2] = (byte) (x + w);
                            result[3] = (byte) (y + h);
                            return result;
                        }
                    }
                }
            }
            entry += 4;
        } while (entry < frameEnd);
        return result;
    }

    public void setSequence(int sequence) {
        sequenceIndex = sequence;
        setSubFrame(0);
    }

    public void setSubFrame(int subFrame) {
        selectSubFrame(sequenceIndex, subFrame);
    }

    /**
     * Unlike setSubFrame, sequenceIndex is not changed, so getTotalWeight and findSubIndex still
     * use the earlier sequence. With sequenceStarts 0, 4, sub-frame 2 of sequence 1 gives
     * subFrameOffset (4 + 2) * 3 = 18.
     */
    public void selectSubFrame(int sequence, int subFrame) {
        subFrameOffset = (sequenceStarts[sequence] + subFrame) * 3;
        int frame = (255 & subFrames[subFrameOffset]) | ((31 & subFrames[subFrameOffset + 1]) << 8);
        frameStart = frameStarts[frame] * 4;
        frameEnd = frameStarts[frame + 1] * 4;
    }

    public void selectFrame(int frame) {
        subFrameOffset = 0;
        frameStart = frameStarts[frame] * 4;
        frameEnd = frameStarts[frame + 1] * 4;
    }

    /**
     * Sums the weights of the current sequence's sub-frames: weights 4, 6 and 2 give 12.
     */
    public int getTotalWeight() {
        int sequenceStart = sequenceStarts[sequenceIndex];
        short nextSequence = sequenceStarts[sequenceIndex + 1];
        int total = 0;
        for (int k = sequenceStart; k < nextSequence; k++) {
            total += 255 & subFrames[k * 3 + 2];
        }

        return total;
    }

    public int findSubIndex(int time) {
        short sequenceStart = sequenceStarts[sequenceIndex];
        short nextSequence = sequenceStarts[sequenceIndex + 1];
        int total = 0;

        // With weights 4, 6 and 2, time 5 passes 4 but not 10 and returns 1; time 12 returns -1.
        for (int k = sequenceStart; k < nextSequence; k++) {
            total += 255 & subFrames[k * 3 + 2];
            // This returns the sub-index whose cumulative weight first exceeds time, or -1 when time
            // is at or beyond the total.
            if (time < total) {
                return k - sequenceStart;
            }
        }

        return -1;
    }

    public void paintAt(int sequence, int subFrame, int x, int y, int areaX, int areaY, int areaW, int areaH, boolean centered) {
        selectSubFrame(sequence, subFrame);
        paintClipped(x, y, areaX, areaY, areaW, areaH, centered);
    }

    public void paintFrameAt(int sequence, int subFrame, int x, int y, boolean centered) {
        selectSubFrame(sequence, subFrame);
        paintClipped(x, y, 0, 0, -1, -1, centered);
    }

    public void paintCentered(int sequence, int subFrame, int dx, int dy) {
       selectSubFrame(sequence,subFrame); 

        paintClipped(GameCanvas.screenWidth / 2 + dx, GameCanvas.screenHeight + dy, 0, 0, -1, -1, true);
    }

    /**
     * areaW of -1 makes paintClipped ignore the area, so the areaX and areaY passed here have no
     * effect.
     */
    public void paint(int x, int y, boolean centered) {
        paintClipped(x, y, x, y, -1, -1, centered);
    }

    /**
     * Draws every image part from slot GameCanvas.altImage instead of each part's own index, then
     * restores normal drawing.
     */
    public void paintAlt(int x, int y, boolean centered, boolean flag2) {
        useAltImages = true;
        paintClipped(x, y, x, y, -1, -1, centered);
        useAltImages = false;
    }

    public void paintClipped(int x, int y, int areaX, int areaY, int areaW, int areaH, boolean centered) {
        int viewX = 0;
        int viewY = 0;
        int viewW = 140;
        int viewH = 116;
        // The default clip is 140 wide, and its height depends on the target graphics. With
        // centered set, the clip starts at half the screen width and at the screen height.
        if (graphics == GameCanvas.screenGraphics)
        {
            viewH = 120;
        }
        if (centered) {
            viewX = GameCanvas.screenWidth / 2;
            viewY = GameCanvas.screenHeight;
            viewW = 128;
            viewH = 92;
        }

        // Any other areaW narrows the view to its overlap with the area: view 0 to 140 and area x
        // 20, width 50 give viewX 20 and viewW 50.
        if (areaW != -1) {
            if (areaX > viewX) { viewX = areaX; }
            if (areaY > viewY) { viewY = areaY; }

            if (areaX + areaW < viewX + viewW) { viewW = areaX + areaW - viewX; }
            if (areaY + areaH < viewY + viewH) { viewH = areaY + areaH - viewY; }
        }

        int entry = frameStart;
        do {

            int recordIndex = (255 & frameData[entry]) | ((31 & frameData[entry + 1]) << 8);
            recordIndex *= 5;

            int flip = 224 & frameData[entry + 1];
            if ((partRecords[recordIndex] & 0x80) != 0) {

                int imageIndex = partRecords[recordIndex++] & 0x7f;
                int xPosition = x + frameData[entry + 2];
                int yPosition = y + frameData[entry + 3];
                int regionX = 255 & partRecords[recordIndex++];
                int regionY = 255 & partRecords[recordIndex++];
                int regionW = 255 & partRecords[recordIndex++];
                int regionH = 255 & partRecords[recordIndex];

                // continue jumps straight to the loop test, so entry has to be advanced here.
                if (xPosition + regionW < viewX || yPosition + regionH < viewY || xPosition >= viewX + viewW || yPosition >= viewY + viewH) {
                    entry += 4;
                    continue;
                }

                int imageSlot = imageIndex;
                if (this.useAltImages) {
                    imageSlot = GameCanvas.altImage;
                }
                Image image = images[imageSlot];

                // drawImage places the whole image so that its region lands at xPosition: a region
                // at 16 drawn at x 50 puts the image at 34, and the clip cuts away the rest.
                int drawX = xPosition - regionX;
                int drawY = yPosition - regionY;

                int clipX = xPosition < viewX ? viewX : xPosition;
                int clipY = yPosition < viewY ? viewY : yPosition;
                // The clip is the part's box trimmed to the view: with view 0 to 140, a part at x
                // 130 of width 20 gets clipX 130 and clipW 10.
                int clipW = xPosition + regionW > viewX + viewW ? viewW + viewX - clipX : xPosition + regionW - clipX;
                int clipH = yPosition + regionH > viewY + viewH ? viewH + viewY - clipY : yPosition + regionH - clipY;

                graphics.setClip(clipX, clipY, clipW, clipH);
                // Mirror is tested first, so an entry with both flags is only mirrored.
                if ((flip & 0x20) != 0) {
                    graphics.drawRegion(image, regionX, regionY, regionW, regionH, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, xPosition, yPosition, Graphics.TOP | Graphics.LEFT);
                } else if ((flip & 0x40) != 0) {
                    graphics.drawRegion(image, regionX, regionY, regionW, regionH, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, xPosition, yPosition, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
            }
            entry += 4;
        } while (entry < frameEnd);
    }

    /**
     * Sentinels let the first image part set all four limits; other parts do not count. Parts at x
     * -5 width 10 and x 3 width 4 give minX -5, maxX 5, width 10.
     */
    public void computeBounds() {
        minX = 100000;
        maxX = -100000;
        minY = 100000;
        maxY = -100000;
        int entry = frameStart;
        do {
            int record = (255 & frameData[entry]) | ((31 & frameData[entry + 1]) << 8);
            record *= 5;
            if ((partRecords[record] & 0x80) != 0) {
                byte x = frameData[entry + 2];
                byte y = frameData[entry + 3];
                int w = 255 & partRecords[record + 3];
                int h = 255 & partRecords[record + 4];
                if (x < minX) {
                    minX = x;
                }
                if (y < minY) {
                    minY = y;
                }
                if (x + w > maxX) {
                    maxX = x + w;
                }
                if (y + h > maxY) {
                    maxY = y + h;
                }
            }
            entry += 4;
        } while (entry < frameEnd);

        width = maxX - minX;
        height = maxY - minY;
    }

    public static byte[] readBytes(int length) {
        byte bytes[] = new byte[length];
        System.arraycopy(Sprite.data, Sprite.dataPos, bytes, 0, length);
        Sprite.dataPos += length;
        return bytes;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234; values above 0x7FFF come back negative.
     */
    public static short readShort() {
        short value = (short) ((255 & Sprite.data[Sprite.dataPos]) + ((255 & Sprite.data[Sprite.dataPos + 1]) << 8));
        Sprite.dataPos += 2;
        return value;
    }

    // Builds one image per palette: extra palette blocks stored in an "aLTp" chunk
    // after the palette chunk are copied over the palette data in turn.
    public static Image[] loadImages(byte buffer[], int offset, int length) {
        int chunkHeaderLength = 8;
        int paletteStart = 41;

        // The length of the chunk at offset 33 is read big-endian and 4 is added for its CRC. The
        // palette data sits at offset+41 and spans chunkLen bytes.
        short chunkLen = (short) (((255 & buffer[offset + 33 + 2]) << 8) + (255 & buffer[offset + 33 + 3]) + 4);
        // index now points at the next chunk's header: 4 length bytes, then 4 type bytes.
        int index = offset + paletteStart + chunkLen;

        byte numImages = 1;

        if (buffer[index + 4 + 0] == 'a' && buffer[index + 4 + 1] == 'L' && buffer[index + 4 + 2] == 'T' && buffer[index + 4 + 3] == 'p') {
            // Only the low two bytes of the length are read; dividing by chunkLen counts palette
            // blocks, so length 48 with chunkLen 16 gives 3 images.
            numImages = (byte) ((short) (((255 & buffer[index + 2]) << 8) + (255 & buffer[index + 3])) / chunkLen);
        }

        Image result[] = new Image[numImages];
        if (numImages != 1) {
            index += chunkHeaderLength;
            for (int n = 0; n < numImages; n++) {
                // This overwrites the palette inside the caller's array before each decode, so
                // buffer is left holding the last block.
                System.arraycopy(buffer, index + n * chunkLen, buffer, offset + paletteStart, chunkLen);
                result[n] = Image.createImage(buffer, offset, length);
            }

        } else {
            result[0] = Image.createImage(buffer, offset, length);
        }
        return result;
    }
}
