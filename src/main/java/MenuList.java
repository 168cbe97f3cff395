/*
 * Lays out and draws a menu: an optional heading (byte-string text that is word-wrapped, with an
 * optional icon) above a scrolling window of items drawn through BitmapFont and MIDP Graphics.
 * Each item is a byte array. Its type in itemTypes selects plain text (0), a labelled fill bar (1)
 * or a labelled two-state toggle (2). The first paint call measures everything once and caches the
 * sizes under laidOut, and every later paint call reuses them. handleKey does nothing until that
 * has happened, and it reads itemCount, so updateItemCount must run after items is set. handleKey
 * and setPressed share pressTimer and the pressed flags, which paint reads to tint the markers and
 * scroll arrows.
 */
import app.font.tables.FontSource;
import javax.microedition.lcdui.Graphics;

public final class MenuList implements FontSource {
    /**
     * Heading bytes drawn above the list; null means no heading, and then no heading size is
     * measured.
     */
    public byte[] text;
    public ItemIcon icon;
    /**
     * The alignment fields use the same bits throughout paint: 1 centres horizontally, 2
     * right-aligns, 4 centres vertically, 8 bottom-aligns, and 0 keeps top-left.
     */
    public int iconAlign;
    public int textAlign;
    /**
     * One byte array per item. For types 1 and 2 the layout is a value byte, then a length byte
     * and that many bytes for each of the left label, right label and caption.
     */
    public byte[][] items;
    /**
     * Parallel to items; null makes every item type 0.
     */
    public byte[] itemTypes;
    public ItemIcon rowIcon;
    public int rowIconAlign;
    /**
     * Index into items of the row carrying the markers; handleKey wraps it at both ends.
     */
    public int selectedIndex;
    private int itemCount;
    private int textWidth;
    private int textHeight;
    private int maxItemWidth;
    /**
     * Pixel offset of the marker animation, moved one step per paint between 0 and 5 with
     * bobDirection giving the sign.
     */
    private int bobOffset;
    private int bobDirection;
    private boolean rightPressed;
    private boolean leftPressed;
    /**
     * Counts down one per handleKey call; while it is non-zero, keys are ignored and the pressed
     * flags stay lit.
     */
    private int pressTimer = 0;
    private boolean scrollUpPressed;
    private boolean scrollDownPressed;
    /**
     * Single-byte strings drawn in the item font beside the selected row when highlighted is set.
     */
    private byte[] leftMarker;
    private byte[] rightMarker;
    public int textFont;
    public int listAlign;
    public int itemAlign;
    public int headingTextAlign;
    /**
     * Number of wrap points found in the heading; the heading has lineCount + 1 lines.
     */
    private short lineCount;
    /**
     * Byte index where each wrapped heading line after the first begins, grown one slot at a time
     * past its initial three.
     */
    private int[] lineBreaks;
    public int itemFont;
    public boolean highlighted;
    private int contentWidth;
    private int contentHeight;
    /**
     * Zero lets the first layout pick how many items fit; a value set beforehand acts as an upper
     * limit instead.
     */
    public int visibleCount;
    /**
     * Index of the first item drawn; the window covers scrollOffset up to scrollOffset +
     * visibleCount - 1.
     */
    private int scrollOffset;
    /**
     * Set by the first paint; all cached sizes stay fixed until something sets this back to false.
     */
    public boolean laidOut;
    private int visibleHeight;
    /**
     * Extra width added to the highlighted panel on each side, beyond the fixed 15-pixel border.
     */
    public int panelMarginRight;
    public int panelMarginLeft;

    public MenuList() {
        this.bobDirection = 1;
        this.visibleCount = 0;
        this.laidOut = false;
        this.leftMarker = new byte[]{60};
        this.rightMarker = new byte[]{62};
        this.lineBreaks = new int[3];
    }

    /**
     * Must be called again whenever items is replaced, because handleKey and the scroll-arrow test
     * use this count rather than items.length.
     */
    public final void updateItemCount() {
        this.itemCount = this.items.length;
    }

    /**
     * Returns true only on the call where a combined press (bit 16) finishes counting down. Bits
     * 16, 4 and 8 are tested in that order, so 16 wins over movement. Example: bit 16 sets the
     * timer to 3, and the next three calls take it to 2, 1, then 0, so the fourth call returns
     * true.
     */
    public final boolean handleKey(int key) {
        if (!this.laidOut) {
            return false;
        }
        boolean selectAction = false;
        // A new key is taken only when the previous press has fully counted down; otherwise the
        // call is spent on the countdown in the else branch.
        if (this.pressTimer == 0) {
            if ((key & 16) != 0) {
                this.pressTimer = 3;
                this.leftPressed = true;
                this.rightPressed = true;
            } else if ((key & 4) != 0) {
                this.selectedIndex--;
                this.pressTimer = 2;
                this.scrollUpPressed = true;
                this.scrollDownPressed = false;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.itemCount - 1;
                    this.scrollOffset = this.itemCount - this.visibleCount;
                }
            } else if ((key & 8) != 0) {
                this.selectedIndex++;
                this.pressTimer = 2;
                this.scrollUpPressed = false;
                this.scrollDownPressed = true;
                if (this.selectedIndex > this.itemCount - 1) {
                    this.selectedIndex = 0;
                    this.scrollOffset = 0;
                }
            }
            // Keep the selected item in view when the menu is scrollable.
            if (this.visibleCount > 2) {
                // With more than two visible rows, one row of margin is kept above and below the
                // selection, and the window shifts one item per call. Example: visibleCount 5 and
                // scrollOffset 0 allow the selection up to index 3; selecting 4 moves scrollOffset
                // to 1, so row 5 stays visible below it. This block also runs when no key bit is
                // set, so an out-of-margin selection keeps pulling the window on later calls.
                if (this.selectedIndex < this.scrollOffset + 1) {
                    this.scrollOffset--;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                } else if (this.selectedIndex > (this.scrollOffset + this.visibleCount) - 2) {
                    this.scrollOffset++;
                    if (this.scrollOffset + this.visibleCount > this.itemCount) {
                        this.scrollOffset = this.itemCount - this.visibleCount;
                    }
                }
            } else {
                // With one or two visible rows, the selected item becomes the first drawn. The
                // window is then clamped so it neither starts before 0 nor runs past the last
                // item.
                this.scrollOffset = this.selectedIndex;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                } else if (this.scrollOffset + this.visibleCount > this.itemCount) {
                    this.scrollOffset = this.itemCount - this.visibleCount;
                }
            }
        } else {
            // Once the timer reaches zero, every pressed flag clears. A select is reported only
            // when both left and right were lit, which happens through bit 16 and never through
            // setPressed.
            this.pressTimer--;
            if (this.pressTimer <= 0) {
                this.pressTimer = 0;
                if (this.leftPressed && this.rightPressed) {
                    selectAction = true;
                }
                this.leftPressed = false;
                this.rightPressed = false;
                this.scrollUpPressed = false;
                this.scrollDownPressed = false;
            }
        }
        return selectAction;
    }

    /**
     * x, y, width and height give the area to place the menu in; anchor uses the alignment bits to
     * position the content box inside it. Sizes are computed only on the first call, so a later
     * change to width, height, items or text does not resize the menu until laidOut is cleared.
     */
    public final void paint(Graphics g, int x, int y, int width, int height, int anchor) {
        int drawX = x;
        int drawY = y;
        if (!this.laidOut) {
            this.laidOut = true;
            if (this.text != null) {
                this.textWidth = BitmapFont.textWidth(this.textFont, this.text);
                this.textHeight = BitmapFont.getLineHeight(this.textFont);
                this.lineCount = 0;
                // Wrapping is attempted only when the whole heading is wider than the area.
                // textWidth keeps the unwrapped width, and the final clamp to width limits the
                // box.
                if (this.textWidth > width) {
                    int lineStart = 0;
                    int lastBreak = 0;
                    for (int i = 0; i < this.text.length; i++) {
                        // Candidate break points are every byte equal to 32 and the last byte.
                        // When the span from the current line start to a candidate is too wide,
                        // the previous candidate becomes a break. Example: with candidates at 5
                        // and 11, if the span 0 to 11 is too wide, index 5 is stored and the next
                        // line is measured from 5.
                        if (i == this.text.length - 1 || this.text[i] == 32) {
                            int lineWidth = BitmapFont.measureText(this.textFont, this.text, lastBreak, i);
                            if (lineWidth > width) {
                                // When the break array is full, it is replaced by one exactly one
                                // slot longer and the old entries are copied across.
                                if (this.lineCount >= this.lineBreaks.length) {
                                    int[] oldBreaks = this.lineBreaks;
                                    int oldLen = this.lineBreaks.length;
                                    this.lineBreaks = new int[this.lineCount + 1];
                                    for (int j = 0; j < oldLen; j++) {
                                        this.lineBreaks[j] = oldBreaks[j];
                                    }
                                }
                                this.lineBreaks[this.lineCount] = lineStart;
                                lastBreak = lineStart;
                                this.lineCount++;
                            }
                            lineStart = i;
                        }
                    }
                }
                // The heading box is made at least as large as the icon, so the icon and the text
                // share one textWidth by textHeight box.
                if (this.icon != null) {
                    this.textWidth = Math.max(this.textWidth, this.icon.width);
                    this.textHeight = Math.max(this.textHeight, this.icon.height);
                }
                if (this.lineCount > 0) {
                    // Each wrapped break adds one line height to the heading.
                    this.textHeight += BitmapFont.getLineHeight(this.textFont) * this.lineCount;
                }
            }
            int calcWidth = 0;
            int calcHeight = 0;
            int calcCount = 0;
            // Counts how many items fit in the full height, starting at the current scrollOffset.
            // The widest of these fitting items sets maxItemWidth. The heading height is not
            // subtracted here; the clamp to height comes later.
            for (int i = this.scrollOffset; i < this.items.length; i++) {
                int itemHeight = this.itemHeight(i);
                if (itemHeight == -1) {
                    itemHeight = height - calcHeight;
                }
                // Stops at the first item that would overflow. Example: height 100 and items 41
                // pixels tall fit two items (82 pixels); a third would reach 123.
                if (calcHeight + itemHeight > height) {
                    break;
                }
                calcHeight += itemHeight;
                calcWidth = Math.max(calcWidth, this.itemWidth(i));
                calcCount = i + 1 - this.scrollOffset;
            }

            this.maxItemWidth = calcWidth;
            this.visibleHeight = calcHeight;
            if (this.visibleCount == 0) {
                this.visibleCount = calcCount;
            } else {
                // A preset visibleCount is only lowered, never raised, and visibleHeight is summed
                // again for exactly that many rows.
                this.visibleCount = Math.min(this.visibleCount, calcCount);
                calcHeight = 0;
                int endIndex = this.scrollOffset + this.visibleCount;
                for (int i = this.scrollOffset; i < endIndex; i++) {
                    calcHeight += this.itemHeight(i);
                }
                this.visibleHeight = calcHeight;
            }
            // At least one row is always drawn, even when the first item is taller than the area.
            if (this.visibleCount < 1) {
                this.visibleCount = 1;
            }
            if (this.lineCount > 0) {
                this.contentHeight += BitmapFont.getLineHeight(this.textFont) * this.lineCount;
            }

            // The content box is the wider of heading and list and the sum of their heights, each
            // clamped to the area. Example: textHeight 12 plus visibleHeight 90 in a height of 80
            // gives contentHeight 80.
            this.contentWidth = Math.max(this.textWidth, this.maxItemWidth);
            this.contentHeight = this.textHeight + this.visibleHeight;
            this.contentWidth = Math.min(width, this.contentWidth);
            this.contentHeight = Math.min(height, this.contentHeight);
        }
        // Positions the content box inside the area. Example: width 240 and contentWidth 100 with
        // anchor bit 1 move drawX right by 70. Bits 2 and 8 instead treat x and y as the right and
        // bottom edges.
        if ((anchor & 1) != 0) {
            drawX += (width - this.contentWidth) >> 1;
        } else if ((anchor & 2) != 0) {
            drawX -= this.contentWidth;
        }
        if ((anchor & 4) != 0) {
            drawY += (height - this.contentHeight) >> 1;
        } else if ((anchor & 8) != 0) {
            drawY -= this.contentHeight;
        }
        // panelLeft and panelTop keep the content origin, because the panel drawing moves drawX
        // and drawY outward.
        int panelLeft = drawX;
        int panelTop = drawY;
        // The panel extends 15 pixels beyond the content on every side, plus the two margins
        // horizontally. Its width is contentWidth + 30 + panelMarginLeft + panelMarginRight.
        if (this.highlighted) {
            drawX -= 15 + this.panelMarginLeft;
            drawY -= 15;
            int panelRight = drawX + this.contentWidth + 15 * 2 + this.panelMarginLeft + this.panelMarginRight;
            int panelBottom = drawY + this.contentHeight + 15 * 2;
            GameEngine.drawPanel(g, drawX, drawY, panelRight - drawX, panelBottom - drawY);
        }
        drawX = panelLeft;
        drawY = panelTop;
        // textAlign places the heading box within contentWidth. The icon and the heading text are
        // then each positioned within that box by their own alignment fields.
        if (this.text != null) {
            if ((this.textAlign & 1) != 0) {
                drawX += (this.contentWidth - this.textWidth) >> 1;
            } else if ((this.textAlign & 2) != 0) {
                drawX += this.contentWidth - this.textWidth;
            }
            int headingX = drawX;
            int headingY = drawY;
            if (this.icon != null) {
                if ((this.iconAlign & 1) != 0) {
                    headingX += (this.textWidth - this.icon.width) >> 1;
                } else if ((this.iconAlign & 2) != 0) {
                    headingX += this.textWidth - this.icon.width;
                }
                if ((this.iconAlign & 4) != 0) {
                    headingY += (this.textHeight - this.icon.height) >> 1;
                } else if ((this.iconAlign & 8) != 0) {
                    headingY += this.textHeight - this.icon.height;
                }
                this.icon.draw(g, headingX, headingY, Graphics.TOP | Graphics.LEFT);
            }
            headingX = drawX;
            headingY = drawY;
            int textAnchor = 0;
            if ((this.headingTextAlign & 1) != 0) {
                headingX += this.textWidth >> 1;
                textAnchor = Graphics.HCENTER;
            } else if ((this.headingTextAlign & 2) != 0) {
                headingX += this.textWidth;
                textAnchor = Graphics.RIGHT;
            }
            if ((this.headingTextAlign & 4) != 0) {
                headingY += this.textHeight >> 1;
                textAnchor |= Graphics.VCENTER;
                // With an icon present, vertically centred heading text is raised by one pixel.
                if (this.icon != null) {
                    headingY--;
                }
            } else if ((this.headingTextAlign & 8) != 0) {
                headingY += this.textHeight;
                textAnchor |= Graphics.BOTTOM;
            }
            if (this.lineCount > 0) {
                int lineIndex = 0;
                for (short lineNum = 0; lineNum < this.lineCount; lineNum++) {
                    // The first line is drawn one line height above headingY and each following
                    // line one line height lower, so the last segment lands on headingY.
                    BitmapFont.drawTextRange(this.textFont, g, this.text, lineIndex, this.lineBreaks[lineNum], headingX, headingY + BitmapFont.getLineHeight(this.textFont) * (lineNum - 1), textAnchor);
                    lineIndex = this.lineBreaks[lineNum];
                }
                // The last segment runs from the final break to the end of the text and is drawn
                // lineCount - 1 line heights below headingY.
                BitmapFont.drawTextRange(this.textFont, g, this.text, lineIndex, this.text.length, headingX, headingY + BitmapFont.getLineHeight(this.textFont) * (this.lineCount - 1), textAnchor);
            } else {
                BitmapFont.drawText(this.textFont, g, this.text, headingX, headingY, textAnchor);
            }
            // The list starts directly under the heading box.
            drawY += this.textHeight;
        }
        // listAlign places the item column, maxItemWidth wide, inside contentWidth.
        int listX = panelLeft;
        if ((this.listAlign & 1) != 0) {
            listX += (this.contentWidth - this.maxItemWidth) >> 1;
        } else if ((this.listAlign & 2) != 0) {
            listX += this.contentWidth - this.maxItemWidth;
        }
        int rowY = drawY;
        int textX;
        int itemAnchor;
        int textY;

        int markerLeftX = 0;
        int markerRightX = 0;
        int markerY = 0;

        int savedFont;

        // Only the window from scrollOffset to scrollOffset + visibleCount is drawn.
        // markerLeftX, markerRightX and markerY record where the last drawn item's text starts,
        // ends and its y, so the markers can bracket it.
        for (int i = this.scrollOffset; i < this.scrollOffset + this.visibleCount; i++) {
            drawX = listX;
            drawY = rowY;
            // Width and height are measured before the font switch below, so a highlighted
            // selected row keeps the size of the normal font.
            int itemWidth = this.itemWidth(i);
            int itemHeight = this.itemHeight(i);
            // On a highlighted menu, the selected row is drawn in font 1. The usual font is
            // restored after the row so that later measuring is unaffected.
            savedFont = this.itemFont;
            if (this.highlighted && i == this.selectedIndex) {
                this.itemFont = 1;
            }
            int itemType = (itemTypes == null) ? 0 : itemTypes[i];

            switch (itemType) {
                case 0:
                    // The row icon is aligned within a box maxItemWidth wide and one item high.
                    // Text and markers are placed from listX and rowY, not from the icon position.
                    if (this.rowIcon != null) {
                        if ((this.rowIconAlign & 1) != 0) {
                            drawX += (this.maxItemWidth - this.rowIcon.width) >> 1;
                        } else if ((this.rowIconAlign & 2) != 0) {
                            drawX += this.maxItemWidth - this.rowIcon.width;
                        }
                        if ((this.rowIconAlign & 4) != 0) {
                            drawY += (itemHeight - this.rowIcon.height) >> 1;
                        } else if ((this.rowIconAlign & 8) != 0) {
                            drawY += itemHeight - this.rowIcon.height;
                        }
                        this.rowIcon.draw(g, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    }

                    // The marker span starts as the left-aligned text extent and is recomputed
                    // when itemAlign centres or right-aligns the text.
                    markerLeftX = listX;
                    markerRightX = listX + BitmapFont.textWidth(this.itemFont, this.items[i]);

                    textX = listX;
                    textY = rowY;
                    itemAnchor = 0;
                    if ((this.itemAlign & 1) != 0) {
                        textX += this.maxItemWidth >> 1;
                        itemAnchor = Graphics.HCENTER;
                        int itemTextWidth = BitmapFont.textWidth(this.itemFont, this.items[i]);
                        markerLeftX = textX - (itemTextWidth >> 1);
                        markerRightX = textX + (itemTextWidth >> 1);
                    } else if ((this.itemAlign & 2) != 0) {
                        textX += this.maxItemWidth;
                        itemAnchor = Graphics.RIGHT;
                        markerLeftX = textX - BitmapFont.textWidth(this.itemFont, this.items[i]);
                        markerRightX = textX;
                    }
                    if ((this.itemAlign & 4) != 0) {
                        textY += itemHeight >> 1;
                        if (this.rowIcon != null) {
                            textY--;
                        }
                        itemAnchor = (itemAnchor | Graphics.VCENTER);
                    } else if ((this.itemAlign & 8) != 0) {
                        textY += itemHeight;
                        itemAnchor = (itemAnchor | Graphics.BOTTOM);
                    }
                    markerY = textY;
                    // For plain items, itemAnchor is the text anchor: 1 centre, 8
                    // right, 2 middle, 32 bottom.
                    BitmapFont.drawText(this.itemFont, g, this.items[i], textX, textY, itemAnchor);
                    rowY += itemHeight;
                    break;
                case 1: {
                    // Example layout {50, 2, a, b, 1, c, 3, d, e, f}: fill 50, left label at bytes
                    // 2 to 3, right length at 4, right label at 5, caption length at 6, caption at
                    // 7 to 9. Lengths are signed bytes, so they must stay within 0 to 127 for the
                    // arrays to be created.
                    int fillPercent = this.items[i][0];
                    int offset = 2;
                    byte[] leftLabel = new byte[this.items[i][1]];
                    System.arraycopy(this.items[i], offset, leftLabel, 0, leftLabel.length);
                    offset += leftLabel.length;
                    byte[] rightLabel = new byte[this.items[i][offset]];
                    offset++;
                    System.arraycopy(this.items[i], offset, rightLabel, 0, rightLabel.length);
                    offset += rightLabel.length;
                    byte[] caption = new byte[this.items[i][offset]];
                    offset++;
                    System.arraycopy(this.items[i], offset, caption, 0, caption.length);
                    // The item's measured width is centred in the column. The bar lies between the
                    // two labels with a 2-pixel gap on each side, so barRight - barLeft works back
                    // to the bar width chosen in itemWidth.
                    int labelStartX = listX + (this.maxItemWidth - itemWidth) / 2;
                    int barLeft = labelStartX + BitmapFont.textWidth(this.itemFont, leftLabel) + 2;
                    int barRight = labelStartX + itemWidth - BitmapFont.textWidth(this.itemFont, rightLabel) - 2;
                    int captionWidth = BitmapFont.textWidth(this.itemFont, caption);
                    int lineHeight = BitmapFont.getLineHeight(this.itemFont);
                    BitmapFont.drawText(this.itemFont, g, caption, barLeft, drawY, Graphics.TOP | Graphics.LEFT);
                    markerLeftX = barLeft;
                    markerRightX = barLeft + captionWidth;
                    markerY = drawY + (lineHeight >> 1);
                    // The caption takes the first line. The labels and bar sit one pixel below it
                    // on a second line, with the 5-pixel bar centred vertically in that line.
                    int barTextY = drawY + (BitmapFont.getLineHeight(this.itemFont) + 1);
                    rowY += BitmapFont.getLineHeight(this.itemFont) + 1;
                    BitmapFont.drawText(this.itemFont, g, leftLabel, labelStartX, barTextY, Graphics.TOP | Graphics.LEFT);
                    BitmapFont.drawText(this.itemFont, g, rightLabel, barRight + 2, barTextY, Graphics.TOP | Graphics.LEFT);
                    int barY = barTextY + ((BitmapFont.getLineHeight(this.itemFont) - 5) >> 1);
                    int barWidth = barRight - barLeft;
                    drawBorderBox(g, barLeft, barY, barWidth, 5);
                    // The first byte is the fill level in percent.
                    if (fillPercent > 0) {
                        // The fill ends one pixel short of the measured fraction so it stays
                        // inside the border. Example: barWidth 80 at 50 percent gives fillWidth
                        // 39, covering barLeft + 1 to barLeft + 39 on the three inner rows.
                        int fillWidth = barWidth * fillPercent / 100 - 1;
                        g.setColor(0xFF7600);
                        g.drawLine(barLeft + 1, barY + 1, barLeft + fillWidth, barY + 1);
                        g.drawLine(barLeft + 1, barY + 3, barLeft + fillWidth, barY + 3);
                        g.setColor(0xFFD400);
                        g.drawLine(barLeft + 1, barY + 2, barLeft + fillWidth, barY + 2);
                    }
                    // Types 1 and 2 advance rowY by the caption line plus 1, then by a further 30.
                    rowY += 10 + 20;
                    break;
                }
                case 2: {
                    // Byte 0 is the toggle state: zero draws the knob on the left, any other value
                    // on the right.
                    int checked = this.items[i][0];
                    int offset = 2;
                    byte[] leftLabel = new byte[this.items[i][1]];
                    System.arraycopy(this.items[i], offset, leftLabel, 0, leftLabel.length);
                    offset += leftLabel.length;
                    byte[] rightLabel = new byte[this.items[i][offset]];
                    offset++;
                    System.arraycopy(this.items[i], offset, rightLabel, 0, rightLabel.length);
                    offset += rightLabel.length;
                    byte[] caption = new byte[this.items[i][offset]];
                    offset++;
                    System.arraycopy(this.items[i], offset, caption, 0, caption.length);
                    int leftLabelWidth = BitmapFont.textWidth(this.itemFont, leftLabel);
                    int rightLabelWidth = BitmapFont.textWidth(this.itemFont, rightLabel);
                    int captionWidth = BitmapFont.textWidth(this.itemFont, caption);
                    int lineHeight = BitmapFont.getLineHeight(this.itemFont);
                    // The caption is centred on the column rather than placed over the box.
                    int captionX = listX + (this.maxItemWidth >> 1);
                    BitmapFont.drawText(this.itemFont, g, caption, captionX, drawY, Graphics.TOP | Graphics.HCENTER);
                    markerLeftX = captionX - (captionWidth >> 1);
                    markerRightX = captionX + (captionWidth >> 1);
                    markerY = drawY + (lineHeight >> 1);
                    // 24 is the 20-pixel box plus a 2-pixel gap on each side; the row A, box, B is
                    // centred inside maxItemWidth.
                    int leftLabelX = listX + ((this.maxItemWidth - (24 + leftLabelWidth + rightLabelWidth)) >> 1);
                    int labelBY = drawY + (BitmapFont.getLineHeight(this.itemFont) + 1);
                    rowY += BitmapFont.getLineHeight(this.itemFont) + 1;
                    BitmapFont.drawText(this.itemFont, g, leftLabel, leftLabelX, labelBY, Graphics.TOP | Graphics.LEFT);
                    int boxX = leftLabelX + (leftLabelWidth + 2);
                    int boxY = labelBY + ((BitmapFont.getLineHeight(this.itemFont) - 5) >> 1);
                    drawBorderBox(g, boxX, boxY, 20, 5);
                    // The toggle knob sits at the right end when checked, otherwise at the left.
                    int knobX;
                    if (checked != 0) {
                        // The knob region is 7 pixels wide, so boxX + 13 puts its right edge on
                        // the last inner column of the 20-pixel box.
                        knobX = boxX + 20 - 7;
                    } else {
                        knobX = boxX + 1;
                    }
                    // The knob, markers and scroll arrows are cut from the shared
                    // GameEngine.uiSprites image and are skipped while it is null.
                    if (GameEngine.uiSprites != null) {
                        GameEngine.uiSprites.drawRegion(g, 14, 20, 7, 4, knobX, boxY + 1, Graphics.TOP | Graphics.LEFT);
                    }
                    BitmapFont.drawText(this.itemFont, g, rightLabel, boxX + (20 + 2), labelBY, Graphics.TOP | Graphics.LEFT);
                    rowY += 10 + 20;
                    break;
                }
            }
            this.itemFont = savedFont;

            // Selected row draws animated arrows/markers around the cursor.
            if (i == this.selectedIndex) {
                // The marker animation only advances while no press is being shown, so the markers
                // hold still during a countdown. Example: offsets run 0, 1, 2, 3, 4, 5, 4 across
                // successive paints.
                if (this.pressTimer <= 0) {
                    if (this.bobDirection == 1) {
                        this.bobOffset++;
                        if (this.bobOffset >= 5) {
                            this.bobDirection = -1;
                        }
                    } else if (this.bobDirection == -1) {
                        this.bobOffset--;
                        if (this.bobOffset <= 0) {
                            this.bobDirection = 1;
                        }
                    }
                }
                int arrowLeftFont = this.itemFont;
                int arrowRightFont = this.itemFont;
                // A lit press flag draws that side's marker in font 1, or with the sprite region
                // from row 5 instead of row 0 when not highlighted.
                if (this.leftPressed) {
                    arrowLeftFont = 1;
                }
                if (this.rightPressed) {
                    arrowRightFont = 1;
                }

                if (this.highlighted) {
                    BitmapFont.drawText(arrowLeftFont, g, this.leftMarker, markerLeftX - this.bobOffset, markerY, Graphics.VCENTER | Graphics.RIGHT);
                    BitmapFont.drawText(arrowRightFont, g, this.rightMarker, markerRightX + this.bobOffset, markerY, Graphics.VCENTER | Graphics.LEFT);
                } else if (GameEngine.uiSprites != null) {
                    if (this.leftPressed) {
                        GameEngine.uiSprites.drawRegion(g, 0, 5, 3, 5, markerLeftX - this.bobOffset, markerY, Graphics.VCENTER | Graphics.RIGHT);
                    } else {
                        GameEngine.uiSprites.drawRegion(g, 0, 0, 3, 5, markerLeftX - this.bobOffset, markerY, Graphics.VCENTER | Graphics.RIGHT);
                    }
                    if (this.rightPressed) {
                        GameEngine.uiSprites.drawRegion(g, 13, 5, 3, 5, markerRightX + this.bobOffset + 3, markerY, Graphics.VCENTER | Graphics.LEFT);
                    } else {
                        GameEngine.uiSprites.drawRegion(g, 13, 0, 3, 5, markerRightX + this.bobOffset + 3, markerY, Graphics.VCENTER | Graphics.LEFT);
                    }
                }
            }
        }
        // Scroll arrows appear only when some items fall outside the window, centred on the full
        // area width. savedFont and panelLeft are reused here to hold the sprite row, which is 5
        // while the matching direction is lit.
        if (this.visibleCount < this.itemCount) {
            savedFont = 0;
            if (this.scrollUpPressed) {
                savedFont = 5;
            }
            if (GameEngine.uiSprites != null) {
                // The up arrow sits just above the content box, with its bottom edge on panelTop.
                GameEngine.uiSprites.drawRegion(g, 3, savedFont, 5, 5, x + (width >> 1), panelTop, Graphics.BOTTOM | Graphics.HCENTER);
            }
            panelLeft = 0;
            if (this.scrollDownPressed) {
                panelLeft = 5;
            }
            if (GameEngine.uiSprites != null) {
                // The down arrow hangs just below the content box, starting at panelTop +
                // contentHeight.
                GameEngine.uiSprites.drawRegion(g, 8, panelLeft, 5, 5, x + (width >> 1), panelTop + this.contentHeight, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Must agree with the row advance in paint: type 0 is one line height or the icon height; types 1
     * and 2 are two lines plus 21, counting the 1-pixel gap.
     */
    private final int itemHeight(int index) {
        int itemType;
        int result = 0;
        itemType = itemTypes == null ? 0 : itemTypes[index];
        if (itemType == 0) {
            result = BitmapFont.getLineHeight(this.itemFont);
            if (this.rowIcon != null) {
                result = Math.max(result, this.rowIcon.height);
            }
        } else if (itemType == 1) {
            // Example with a line height of 10: 10 + 1 + 10 + 20 gives 41. With a line height of
            // 4, the bar's minimum of 5 applies: 4 + 1 + 5 + 20 gives 30.
            result = BitmapFont.getLineHeight(this.itemFont) + 1 + Math.max(BitmapFont.getLineHeight(this.itemFont), 5);
            result += 20;
        } else if (itemType == 2) {
            result = BitmapFont.getLineHeight(this.itemFont) + 1 + Math.max(BitmapFont.getLineHeight(this.itemFont), 5);
            result += 20;
        }
        return result;
    }

    /**
     * Reports the horizontal space one item needs. paint uses it for maxItemWidth and for centring
     * bar items in their row.
     */
    private final int itemWidth(int index) {
        int itemType;
        int result = 0;
        itemType = itemTypes == null ? 0 : itemTypes[index];
        if (itemType == 0) {
            result = BitmapFont.textWidth(this.itemFont, this.items[index]);
            // Plain items get 10 pixels beyond their text width, or the row icon width if that is
            // larger.
            result += 10;
            if (this.rowIcon != null) {
                result = Math.max(result, this.rowIcon.width);
            }
        } else if (itemType == 1) {
            int barPadding = 2;
            int labelGap = 2;
            // The bar is a third of GameScreen.width, at most 100. Example: a screen 240 wide with
            // labels 12 and 18 wide gives 80 + 2 + 2 + 12 + 18 = 114.
            int barWidth = Math.min(GameScreen.width / 3, 100);
            int i = 2;
            byte[] leftLabel = new byte[this.items[index][1]];
            System.arraycopy(this.items[index], i, leftLabel, 0, leftLabel.length);
            i += leftLabel.length;
            byte[] rightLabel = new byte[this.items[index][i++]];
            System.arraycopy(this.items[index], i, rightLabel, 0, rightLabel.length);
            i += rightLabel.length;
            byte[] caption = new byte[this.items[index][i++]];
            System.arraycopy(this.items[index], i, caption, 0, caption.length);
            result = barWidth + barPadding + labelGap + BitmapFont.textWidth(this.itemFont, leftLabel) + BitmapFont.textWidth(this.itemFont, rightLabel);
        } else if (itemType == 2) {
            int boxSpan = 24;
            int i = 2;
            byte[] leftLabel = new byte[this.items[index][1]];
            System.arraycopy(this.items[index], i, leftLabel, 0, leftLabel.length);
            i += leftLabel.length;
            byte[] rightLabel = new byte[this.items[index][i++]];
            System.arraycopy(this.items[index], i, rightLabel, 0, rightLabel.length);
            i += rightLabel.length;
            byte[] caption = new byte[this.items[index][i++]];
            System.arraycopy(this.items[index], i, caption, 0, caption.length);
            // A toggle needs the wider of two things: the box span plus both labels, or the
            // caption plus 30. Example: labels 12 and 18 wide with a caption 40 wide give max(54,
            // 70) = 70.
            result = Math.max(boxSpan + BitmapFont.textWidth(this.itemFont, leftLabel) + BitmapFont.textWidth(this.itemFont, rightLabel), 20 + 10 + BitmapFont.textWidth(this.itemFont, caption));
        }
        return result;
    }

    /**
     * Fills width by height in black, then draws a dark top and left edge and a light right and
     * bottom edge. The right and bottom edges lie at x + width and y + height, one pixel outside
     * the fill, so the frame covers width + 1 by height + 1 pixels.
     */
    private static final void drawBorderBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(0);
        g.fillRect(x, y, width, height);
        g.setColor(0x74330B);
        g.drawLine(x, y, x + width, y);
        g.drawLine(x, y, x, y + height);
        g.setColor(0xCD984C);
        g.drawLine(x + width, y + 1, x + width, (y + height) - 1);
        g.drawLine(x + 1, y + height, (x + width) - 1, y + height);
    }

    /**
     * Releases heading, icons and items. laidOut, selection, scroll position and visibleCount keep
     * their values, and items must be set again before the next paint, which reads items.length.
     */
    public final void clear() {
        this.itemTypes = null;
        this.text = null;
        if (this.icon != null) {
            this.icon = null;
        }

        this.items = null;
        if (this.rowIcon != null) {
            this.rowIcon = null;
        }
    }

    /**
     * Lights one marker, the right one when right is true, for three handleKey calls and blocks
     * new keys meanwhile. Because only one flag is set, the countdown ends without reporting a
     * select.
     */
    public final void setPressed(boolean right) {
        this.pressTimer = 3;
        this.leftPressed = !right;
        this.rightPressed = right;
    }
}
