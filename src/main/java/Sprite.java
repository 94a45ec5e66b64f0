import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public short partCount;
    public byte[] partRecords;
    public short frameEntryCount;
    public byte[] frameData;
    public short frameCount;
    public short[] frameStarts;
    public short subFrameCount;
    public byte[] subFrames;
    public short sequenceCount;
    public short[] sequenceStarts;
    public int imageCount;
    public Image[] images;
    public boolean useAltImages = false;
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
    public static byte[] data;
    public static int dataPos;

    /**
     * Parsing reads in order through the shared static cursor, so sections must stay in this
     * order. A negative j means the image count comes from the aLTp palettes.
     */
    public Sprite(int i, int j) {
        Sprite.data = GameCanvas.gameData;
        Sprite.dataPos = i;
        Sprite.readShort(); // leading value is skipped
        this.partCount = Sprite.readShort();
        this.partRecords = Sprite.readBytes(this.partCount * 5);
        this.frameEntryCount = Sprite.readShort();
        this.frameData = Sprite.readBytes(this.frameEntryCount * 4);
        this.frameCount = Sprite.readShort();
        this.frameStarts = new short[this.frameCount + 1];
        this.frameStarts[0] = 0;
        for (int k = 1; k < this.frameStarts.length; k++) {
            // Offsets are stored as 8-bit deltas and summed here into running starts, so entry k+1
            // minus entry k is the size of entry k.
            this.frameStarts[k] = (short) (this.frameStarts[k - 1] + (255 & Sprite.data[Sprite.dataPos++]));
        }

        this.subFrameCount = Sprite.readShort();
        this.subFrames = Sprite.readBytes(this.subFrameCount * 3);
        this.sequenceCount = Sprite.readShort();
        this.sequenceStarts = new short[this.sequenceCount + 1];
        this.sequenceStarts[0] = 0;
        for (int l = 1; l < this.sequenceStarts.length; l++) {
            this.sequenceStarts[l] = (short) (this.sequenceStarts[l - 1] + (255 & Sprite.data[Sprite.dataPos++]));
        }

        if (j >= 0) {
            this.imageCount = j;
            this.images = new Image[this.imageCount];
            for (int i1 = 0; i1 < this.imageCount; i1++) {
                short sImageLength = Sprite.readShort();
                this.images[i1] = Image.createImage(Sprite.data, Sprite.dataPos, sImageLength);
                Sprite.dataPos += sImageLength;
            }

        } else {
            this.imageCount = -j;
            short sImageLength = Sprite.readShort();
            this.images = Sprite.loadImages(Sprite.data, Sprite.dataPos, sImageLength);
        }
    } //end constructor

    public byte[] findRecord(int i, int j, int k, int l) {
        byte result[] = null;

        setSequence(i);
        setSubFrame(j);

        int i1 = frameStart;
        // A do-while touches the first entry even when frameStart equals frameEnd, so every frame
        // is assumed to hold at least one entry.
        do {
            // Each frame entry is 4 bytes: a 13-bit part index, flip flags in the top 3 bits of
            // byte 1, then signed x and y offsets. Each part record is 5 bytes.
            int j1 = (255 & frameData[i1]) | ((31 & frameData[i1 + 1]) << 8);
            j1 *= 5;
            int k1 = partRecords[j1++];

            // When the high bit is clear, the record is a marker rather than an image region.
            // Types 1 to 3 carry a 12-bit id followed by a width and a height.
            if ((k1 & 0x80) == 0) {
                k1 &= 0x7f;

                if ((k1 == 2 || k1 == 3 || k1 == 1)) {

                    int i2 = (255 & partRecords[j1++]) | ((15 & partRecords[j1++]) << 8);

                    if (i2 == k) {
                        // The argument l skips that many matching markers, so the l-th match
                        // (counting from zero) is returned as x, y, x+w, y+h.
                        if (l > 0) {
                            l--;
                        } else {
                            result = new byte[4];
                            int j2 = 255 & partRecords[j1++];
                            int k2 = 255 & partRecords[j1];
                            byte byte0 = frameData[i1 + 2];
                            byte byte1 = frameData[i1 + 3];

                            result[0] = byte0;
                            result[1] = byte1;
                            result[2] = (byte) (byte0 + j2);
                            result[3] = (byte) (byte1 + k2);
                            return result;
                        }
                    }
                }
            }
            i1 += 4;
        } while (i1 < frameEnd);
        return result;
    }

    public void setSequence(int i) {
        sequenceIndex = i;
        setSubFrame(0);
    }

    public void setSubFrame(int i) {
        selectSubFrame(sequenceIndex, i);
    }

    public void selectSubFrame(int i, int j) {
        // Sequence entries are 3 bytes: a 13-bit frame number and a weight.
        subFrameOffset = (sequenceStarts[i] + j) * 3;
        int l = (255 & subFrames[subFrameOffset]) | ((31 & subFrames[subFrameOffset + 1]) << 8);
        frameStart = frameStarts[l] * 4;
        frameEnd = frameStarts[l + 1] * 4;
    }

    public void selectFrame(int i) {
        subFrameOffset = 0;
        frameStart = frameStarts[i] * 4;
        frameEnd = frameStarts[i + 1] * 4;
    }

    public int getTotalWeight() {
        // The weights of the current sequence add up to its total duration.
        int i = sequenceStarts[sequenceIndex];
        short sNextSequence = sequenceStarts[sequenceIndex + 1];
        int l = 0;
        for (int i1 = i; i1 < sNextSequence; i1++) {
            int j1 = 255 & subFrames[i1 * 3 + 2];
            l += j1;
        }

        return l;
    }

    public int findSubIndex(int i) {
        short sSequenceStart = sequenceStarts[sequenceIndex];
        short sNextSequence = sequenceStarts[sequenceIndex + 1];
        int l = 0;

        for (int k = sSequenceStart; k < sNextSequence; k++) {
            int j1 = 255 & subFrames[k * 3 + 2];
            l += j1;
            // This returns the sub-index whose cumulative weight first exceeds i, or -1 when i is
            // at or beyond the total.
            if (i < l) {
                return k - sSequenceStart;
            }
        }

        return -1;
    }

    public void paintAt(int i, int j, int k, int l, int i1, int j1, int k1, int l1, boolean flag) {
        selectSubFrame(i, j);
        paintClipped(k, l, i1, j1, k1, l1, flag);
    }

    public void paintFrameAt(int i, int j, int k, int l, boolean flag) {
        selectSubFrame(i, j);
        paintClipped(k, l, 0, 0, -1, -1, flag);
    }

    public void paintCentered(int i, int j, int k, int l) {
       selectSubFrame(i,j); 

        paintClipped(GameCanvas.screenWidth / 2 + k, GameCanvas.screenHeight + l, 0, 0, -1, -1, true);
    }

    public void paint(int i, int j, boolean flag) {
        paintClipped(i, j, i, j, -1, -1, flag);
    }

    public void paintAlt(int i, int j, boolean flag, boolean flag2) {
        useAltImages = true;
        paintClipped(i, j, i, j, -1, -1, flag);
        useAltImages = false;
    }

    public void paintClipped(int i, int j, int k, int l, int i1, int j1, boolean flag) {
        int k1 = 0;
        int l1 = 0;
        int i2 = 140;
        int j2 = 116;
        // The default clip is 140 wide, and its height depends on the target graphics. With flag
        // set, the clip starts at half the screen width and at the screen height.
        if (graphics == GameCanvas.screenGraphics)
        {
            j2 = 120;
        }
        if (flag) {
            k1 = GameCanvas.screenWidth / 2;
            l1 = GameCanvas.screenHeight;
            i2 = 128;
            j2 = 92;
        }

        // A width of -1 means no caller clip. Otherwise the default clip is narrowed to the given
        // rectangle.
        if (i1 != -1) {
            if (k > k1) { k1 = k; }
            if (l > l1) { l1 = l; }

            if (k + i1 < k1 + i2) { i2 = k + i1 - k1; }
            if (l + j1 < l1 + j2) { j2 = l + j1 - l1; }
        }

        int k2 = frameStart;
        do {

            int recordIndex = (255 & frameData[k2]) | ((31 & frameData[k2 + 1]) << 8);
            recordIndex *= 5;

            int i3 = 224 & frameData[k2 + 1];
            if ((partRecords[recordIndex] & 0x80) != 0) {

                int imageIndex = partRecords[recordIndex++] & 0x7f;
                int xPosition = i + frameData[k2 + 2];
                int yPosition = j + frameData[k2 + 3];
                int regionX = 255 & partRecords[recordIndex++];
                int regionY = 255 & partRecords[recordIndex++];
                int regionW = 255 & partRecords[recordIndex++];
                int regionH = 255 & partRecords[recordIndex];

                // Parts lying wholly outside the clip are skipped. The index must still advance,
                // because continue jumps straight to the loop test.
                if (xPosition + regionW < k1 || yPosition + regionH < l1 || xPosition >= k1 + i2 || yPosition >= l1 + j2) {
                    k2 += 4;
                    continue;
                }

                int imageSlot = imageIndex;
                if (this.useAltImages) {
                    // Every part is drawn from the single alternate image while paintAlt is
                    // running.
                    imageSlot = GameCanvas.altImage;
                }
                Image image = images[imageSlot];

                int drawX = xPosition - regionX;
                int drawY = yPosition - regionY;

                int clipX = xPosition < k1 ? k1 : xPosition;
                int clipY = yPosition < l1 ? l1 : yPosition;
                int clipW = xPosition + regionW > k1 + i2 ? i2 + k1 - clipX : xPosition + regionW - clipX;
                int clipH = yPosition + regionH > l1 + j2 ? j2 + l1 - clipY : yPosition + regionH - clipY;

                graphics.setClip(clipX, clipY, clipW, clipH);
                // Flip flags select a drawRegion transform. Without one, the whole image is offset
                // so that only the region falls inside the clip.
                if ((i3 & 0x20) != 0) {
                    graphics.drawRegion(image, regionX, regionY, regionW, regionH, 2, xPosition, yPosition, 20);
                } else if ((i3 & 0x40) != 0) {
                    graphics.drawRegion(image, regionX, regionY, regionW, regionH, 1, xPosition, yPosition, 20);
                } else {
                    graphics.drawImage(image, drawX, drawY, 20);
                }
            }
            k2 += 4;
        } while (k2 < frameEnd);
    }

    /**
     * Starting from the sentinels ±100000, a frame with no image parts would leave a width of
     * -200000.
     */
    public void computeBounds() {
        minX = 100000;
        maxX = -100000;
        minY = 100000;
        maxY = -100000;
        int j = frameStart;
        do {
            int k = (255 & frameData[j]) | ((31 & frameData[j + 1]) << 8);
            k *= 5;
            if ((partRecords[k] & 0x80) != 0) {
                byte byte0 = frameData[j + 2];
                byte byte1 = frameData[j + 3];
                int l = 255 & partRecords[k + 3];
                int i1 = 255 & partRecords[k + 4];
                if (byte0 < minX) {
                    minX = byte0;
                }
                if (byte1 < minY) {
                    minY = byte1;
                }
                if (byte0 + l > maxX) {
                    maxX = byte0 + l;
                }
                if (byte1 + i1 > maxY) {
                    maxY = byte1 + i1;
                }
            }
            j += 4;
        } while (j < frameEnd);

        width = maxX - minX;
        height = maxY - minY;
    }

    public static byte[] readBytes(int i) {
        byte abyte0[] = new byte[i];
        System.arraycopy(Sprite.data, Sprite.dataPos, abyte0, 0, i);
        Sprite.dataPos += i;
        return abyte0;
    }

    public static short readShort() {
        // Values are stored little-endian. For example, bytes 0x34 0x12 read as 0x1234.
        short word0 = (short) ((255 & Sprite.data[Sprite.dataPos]) + ((255 & Sprite.data[Sprite.dataPos + 1]) << 8));
        Sprite.dataPos += 2;
        return word0;
    }

    // Builds one image per palette: extra palette blocks stored in an "aLTp" chunk
    // after the palette chunk are copied over the palette data in turn.
    public static Image[] loadImages(byte abyte0[], int i, int j) {
        int zlen = 8;
        int headerlen = 41;

        // The length of the chunk at offset 33 is read big-endian and 4 is added for its CRC. The
        // palette data sits at i+41 and spans chunkLen bytes.
        short chunkLen = (short) (((255 & abyte0[i + 33 + 2]) << 8) + (255 & abyte0[i + 33 + 3]) + 4);
        int index = i + headerlen + chunkLen;

        byte numImages = 1;

        if (abyte0[index + 4 + 0] == 'a' && abyte0[index + 4 + 1] == 'L' && abyte0[index + 4 + 2] == 'T' && abyte0[index + 4 + 3] == 'p') {
            // The count is the aLTp chunk's length divided by the palette size. For example, a
            // 96-byte aLTp with chunkLen 48 gives 2 images.
            numImages = (byte) ((short) (((255 & abyte0[index + 2]) << 8) + (255 & abyte0[index + 3])) / chunkLen);
        }

        Image result[] = new Image[numImages];
        if (numImages != 1) {
            index += zlen;
            for (int j2 = 0; j2 < numImages; j2++) {
                // This overwrites the palette inside the caller's array before each decode, so
                // abyte0 is left holding the last block.
                System.arraycopy(abyte0, index + j2 * chunkLen, abyte0, i + headerlen, chunkLen);
                result[j2] = Image.createImage(abyte0, i, j);
            }

        } else {
            result[0] = Image.createImage(abyte0, i, j);
        }
        return result;
    }
}
