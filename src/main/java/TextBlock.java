/*
 * Wraps a string into lines for a given width, optionally beside or above an icon frame, and draws
 * those lines with Graphics alignments. The constructor decodes the layout flags and icon size and
 * runs layout once. layout records each line as a start and length into text, and sets width,
 * height and the number of lines placed beside the icon. paintLines, reached through draw, uses
 * those records and the flags to place the icon and each line, so new text or a new width needs a
 * new TextBlock.
 */
import javax.microedition.lcdui.Graphics;

public final class TextBlock
{
  /**
   * Lines may break at a newline, at a space or after a hyphen; the hyphen stays on the earlier
   * line.
   */
  private static final char breakChars[] = { '\n', ' ', '-' };

  public String  text;
  public int     width;
  public int     height;

  public int     iconIndex;
  private int    iconWidth;
  private int    iconHeight;
  private boolean     iconInline;

  public int     layoutFlags;
  public int     lineCount;
  private int    indentedLines = 0;
  private int    contentWidth;

  public int     font;
  private int    fontFace;

  /**
   * Grown by five entries whenever a layout needs more lines.
   */
  private int[]  lineStarts = new int[5];
  private int[]  lineLengths = new int[5];

  public TextBlock(String text,
		   int maxWidth,
		   int font,
		   int flags,
		   int icon)
  {
    layoutFlags = flags;

    this.font = font;
    // The low two flag bits pick the font face: 1 gives face 2, 2 gives face 3, anything else face
    // 1.
    switch (layoutFlags & 3) {
    case 1:
      fontFace = 2;
      break;

    case 2:
      fontFace = 3;
      break;  

    default:
      fontFace = 1;
    }

    if (icon >= 0) {
      iconIndex = icon;
      // The icon width includes 5 pixels of gap before the text.
      iconWidth = Display.getFrameValue(icon, 0) + 5;
      iconHeight = Display.getFrameValue(icon, 1);
    }
    else {
      iconIndex = -1;
      iconWidth = iconHeight = 0;
    }

    // the text flows beside the icon unless the icon is centered
    iconInline = (maxWidth > iconWidth) &&
      ((layoutFlags & 0x80) == 0x80) &&	
      ((layoutFlags & 0x30) != 0x20);

    this.text = text != null ? text : "";

    layout(maxWidth);
  }

  private final void layout(int maxWidth)
  {
    lineCount = 0;
    indentedLines = 0;

    contentWidth = iconWidth;

    int totalWidth = 0;

    int length = text.length();
    int i = 0;
    while (i < length) {
      boolean indented = false;

      if (iconInline) {
	int lineHeight = Display.fontHeight(font);
	if (lineHeight * lineCount < iconHeight)
	  indented = true;
      }

      int lineWidth = maxWidth;
      if (indented) {
	lineWidth -= iconWidth;
	++indentedLines;
      }

      int start  = i;
      int end    = length;
      int endPt  = length;

      int words = 0;

      // Adds one word per pass. For "ab cd", where "ab" fits and "ab cd" does not, the first pass
      // ends at the space, accepts it and skips to index 3. The second pass measures all five
      // characters and fails, so the line has start 0 and length 2, and the next line begins at
      // index 3.
      do {
	endPt = length;

	// Finds the next break character from i; if there is none, the candidate end stays at the end
	// of the text.
	for (int j = i; j < length; ++j) {
	  int k = 0;

	  for (k = 0; k < breakChars.length; ++k)
	    if (text.charAt(j) == breakChars[k])
	      break;

	  if (k < breakChars.length) {
	    endPt = j;

	    if (text.charAt(endPt) == '-')
	      ++endPt;

	    break;
	  }
	}

	int curWidth = Display.textWidth(font, text, start, endPt - start);
	// The whole span from the line start to the candidate end is measured and must be strictly
	// narrower than the line.
	if (curWidth < lineWidth) {
	  i = end = endPt;

	  ++words;

	  if (end < length && text.charAt(end) == '\n')
	    break;

	  // Stops on a word character, hyphen or newline, so only spaces are skipped and a newline is
	  // left for the end-of-line check.
	  while (i < length) { // skip the spaces after the word
	    int k;
	    char c = text.charAt(i);

	    for (k = 0; k < breakChars.length; ++k) {
	      if (c == breakChars[k])
		break;
	    }

	    if ((k >= breakChars.length) ||
		(text.charAt(i) == '-'))
	      break;
	    if (text.charAt(i) == '\n')
	      break;

	    ++i;
	  }
	}
	else {
	  if (words == 0) { // A single word doesn't fit, so wrap.
	    // must go char by char!

	    int k = start;

	    // Stops at the first character that would reach lineWidth. If even one character is too
	    // wide, a line beside the icon stays empty and any other line takes that one character.
	    for (k = start; 
		 Display.textWidth(font, text, start, k - start + 1) < lineWidth;
		 ++k);

	    // A line not beside the icon always takes at least one character, so layout keeps
	    // advancing there.
	    end = (k > start || indented) ? k : k + 1;
	    i = end;
	  }

	  break;
	}

      } while (i < length);

      // Lines beside the icon add the icon width to contentWidth and to the overall width.
      int curWidth = Display.textWidth(font, text, start, end - start);

      if (indented) {
	contentWidth = Math.max(contentWidth, curWidth + iconWidth);
	totalWidth = Math.max(totalWidth, curWidth + iconWidth);
      } else
      	totalWidth = Math.max(totalWidth, curWidth);

      if (lineStarts.length <= lineCount) {
	int[] tmp = new int[lineStarts.length + 5];
	System.arraycopy(lineStarts, 0, tmp, 0, lineStarts.length);
	lineStarts = tmp;
      }
      lineStarts[lineCount] = start;

      if (lineLengths.length <= lineCount) {
	int[] tmp = new int[lineLengths.length + 5];
	System.arraycopy(lineLengths, 0, tmp, 0, lineLengths.length);
	lineLengths = tmp;
      }
      lineLengths[lineCount] = end - start;

      ++lineCount;

      // A newline that ended the line is consumed, so the next line does not start with it.
      if (i < length && text.charAt(i) == '\n')
	++i;

      // Pauses 1 ms per line; an interrupt is ignored.
      try {
	Thread.sleep(1);
      } catch (InterruptedException ie) { }
    }

    // Flag 0x100 shrinks the width to the widest line; otherwise the block keeps the full
    // maxWidth.
    if ((layoutFlags & 0x100) == 0x100)
      width = totalWidth;
    else
      width = maxWidth;

    // An inline icon overlaps the text height; otherwise the icon sits above the lines and adds
    // its own height.
    if (iconInline)
      height = Math.max(lineCount * Display.fontHeight(font), iconHeight);
    else
      height = lineCount * Display.fontHeight(font) + iconHeight;
  }

  private void paintLines(int x, int y, int bg, int fg,
			  int start, int end,
			  boolean drawIcons)
  {
    Display.setFont(font, fontFace);

    Display.setColorComponent(0, fg);
    Display.setColorComponent(1, bg);

    // The requested line range is clamped to the lines that were laid out.
    if (start < 0)
      start = 0;
    if (end > lineCount)
      end = lineCount;

    int iconXOffset = 0;
    int iconAlignment = Graphics.TOP | Graphics.LEFT;

    // Bits 0x30 equal to 0x20 centre the icon, 0 puts it at the left and other values put it at
    // the right. With centred text, the side positions move in by half the unused width.
    if ((layoutFlags & 0x30) == 0x20) {
      iconXOffset = width/2;
      iconAlignment = Graphics.TOP | Graphics.HCENTER;
    }
    else {
      int alignmentDelta = 0;
      if ((layoutFlags & 0xc) == 8)
        alignmentDelta = (width - contentWidth)/2;

      if ((layoutFlags & 0x30) == 0) {
        iconXOffset = alignmentDelta;
        iconAlignment = Graphics.TOP | Graphics.LEFT;
      }
      else {
        iconXOffset = width - alignmentDelta;
        iconAlignment = Graphics.TOP | Graphics.RIGHT;
      }
    }

    boolean iconLeft = ((layoutFlags & 0x30) == 0);
    int lineXOffset = 0; // all lines without icon indentation
    int indentXOffset = 0; // all lines with icon indentation
    int alignment = 0;
    int indentAlignment = 0;
    // Bits 0xc choose left (0), right (4) or centred (8) text, and indented lines shift away from
    // the icon. For example, left text with a left icon of width 21 draws indented lines from x +
    // 21.
    switch (layoutFlags & 0xc) {
    case 0:
      alignment = Graphics.TOP | Graphics.LEFT;
      lineXOffset = 0;
      indentAlignment = Graphics.TOP | Graphics.LEFT;
      indentXOffset = iconLeft ? iconWidth : 0;
      break;

    case 4:
      alignment = Graphics.TOP | Graphics.RIGHT;
      lineXOffset = width;
      indentAlignment = Graphics.TOP | Graphics.RIGHT;
      indentXOffset = iconLeft ? width : width - iconWidth;
      break;

    case 8:
      alignment = Graphics.TOP | Graphics.HCENTER;
      lineXOffset = width/2;
      if (iconLeft) {
        indentAlignment = Graphics.TOP | Graphics.LEFT;
        indentXOffset = (width - contentWidth)/2 + iconWidth;
      }
      else {
        indentAlignment = Graphics.TOP | Graphics.RIGHT;
        indentXOffset = width - (width - contentWidth)/2 - iconWidth;
      }
      break;
    }

    if (drawIcons && (iconIndex >= 0)) {
      Display.drawIcon(x + iconXOffset, y, iconAlignment, iconIndex);
    }

    // A non-inline icon pushes every line down by its height.
    if (!iconInline)
      y += iconHeight;

    // Starting at line start keeps each line at the same height as in a full draw.
    int yoffset = start * Display.fontHeight(font);
    for (int i = start; i < end; ++i) {

      if (i < indentedLines)
	Display.drawString(text, lineStarts[i], lineLengths[i],
			   x + indentXOffset, y + yoffset, indentAlignment);
      else
	Display.drawString(text, lineStarts[i], lineLengths[i],
			   x + lineXOffset, y + yoffset, alignment);
      yoffset += Display.fontHeight(font);
    }
  }

  public final void draw(int x, int y,
			 int fg, int bg)
  {
    // paintLines takes the background before the foreground, so draw swaps the order.
    paintLines(x, y, bg, fg, 0, lineCount, true);
  }
}
