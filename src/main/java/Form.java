import javax.microedition.lcdui.Graphics;

/**
 * One menu screen: a header, a list of items and two soft-key buttons, laid out in a box that
 * scrolls when its items are taller than the room left. GameCanvas reuses one Form for every screen
 * and draws backgrounds and item texts through onDrawItem; a chosen button or item reaches
 * onMenuAction.
 */
public class Form
{
  public int formType;
  public FormItem caption;
  public String helpText;
  public boolean wrapping = true;
  public int selectedIndex = -1;
  /** What an item reads for an attribute it does not set itself. */
  public int[] defaults;

  private FormItem[] items = new FormItem[0];
  private int[] attributes;
  private int[] buttonActions = { -1, -1 };
  private boolean[] buttonFire = new boolean[2];
  private int scroll;
  private int boxX, boxY, boxWidth, headerHeight, bodyHeight;

  public Form() {
    // Stretched items centred in font -1, white (grey when locked) on black, yellow under the cursor.
    defaults = new int[] { 2, 8, 8, 4096, 9, -1, 11, 2, 15, 0xFFFFFF, 16, 0, 17, 0x535683,
			   18, 0xFFFF00, 19, 0x808080, 20, 0xA0A0A0 };
  }

  /**
   * Arrays hold records of an attribute number followed by off values; absent reads as 0.
   */
  public static int[] setAttr(int attr, int value, int[] a, int off) {
    int i = find(attr, a, off);
    if (i < 0) {
      i = a == null ? 0 : a.length;
      int[] grown = new int[i + off + 1];
      if (a != null)
	System.arraycopy(a, 0, grown, 0, i);
      grown[i] = attr;
      a = grown;
    }
    a[i + off] = value;
    return a;
  }

  public static int getAttr(int attr, int[] a, int off) {
    int i = find(attr, a, off);
    return i < 0 ? 0 : a[i + off];
  }

  public static boolean hasAttr(int attr, int[] a) {
    return find(attr, a, 1) >= 0;
  }

  private static int find(int attr, int[] a, int off) {
    for (int i = 0; a != null && i < a.length; i += off + 1)
      if (a[i] == attr)
	return i;
    return -1;
  }

  public final void setAttribute(int attr, int value) {
    attributes = setAttr(attr, value, attributes, 1);
  }

  /**
   * Display draws the soft keys in GameCanvas.drawText's own font, so an attribute set for them
   * changes nothing.
   */
  public final void setSlotAttribute(int attr, int value) {
  }

  /** Drops items, buttons, focus, scroll and the form attributes. */
  public final void clear() {
    items = new FormItem[0];
    attributes = null;
    selectedIndex = -1;
    scroll = 0;
    removeButton(0);
    removeButton(1);
    Display.clear();
  }

  /** Removes soft-key button n. */
  public final void removeButton(int n) {
    buttonActions[n] = -1;
    Display.addMenuItem(n, null, 0);
  }

  public final void addHeader(String text, int icon, int style) {
    caption = new FormItem();
    caption.container = this;
    caption.setAttribute(0, style);
    caption.init(text, icon);
  }

  public final void addButton(int slot, String label, int kind, int action, boolean fire) {
    buttonActions[slot] = action;
    buttonFire[slot] = fire;
    Display.addMenuItem(slot, label, kind);
  }

  public final void addItem(FormItem item) {
    item.container = this;
    FormItem[] grown = new FormItem[items.length + 1];
    System.arraycopy(items, 0, grown, 0, items.length);
    grown[items.length] = item;
    items = grown;
    if (selectedIndex < 0 && item.hasSlot())
      setFocusIndex(items.length - 1);
  }

  /** An item's title, where set, labels the left soft key while the item has the focus. */
  public final void setFocusIndex(int index) {
    if (index < 0 || index >= items.length)
      return;
    selectedIndex = index;
    if (items[index].title != null)
      Display.addMenuItem(0, items[index].title, 0);
  }

  public final FormItem itemAt(int index) {
    return items[index];
  }

  public final int size() {
    return items.length;
  }

  public final FormItem focusedItem() {
    return selectedIndex < 0 ? null : items[selectedIndex];
  }

  public final int contentWidth() {
    int width = getAttr(10, attributes, 1);
    return width > 0 ? width : Display.width;
  }

  /** The items' heights with attribute 12 as the gap between them. */
  public final int contentHeight() {
    int height = 0;
    for (int i = 0; i < items.length; i++)
      height += (i > 0 ? getAttr(12, attributes, 1) : 0) + items[i].getHeight();
    return height;
  }

  /**
   * The box is contentWidth wide and centred. Its body takes the height left above the soft keys,
   * at most attribute 11, and with attribute 3 at 32 only what the items need; such a box is
   * centred on the screen. The focused item is scrolled into view.
   */
  public final void layout() {
    int contentHeight = contentHeight();
    boxWidth = contentWidth();
    boxX = (Display.width - boxWidth) / 2;
    headerHeight = caption != null ? caption.getHeight() : 0;
    int room = Display.height - headerHeight - GameCanvas.textHeight();
    bodyHeight = room;
    if (getAttr(11, attributes, 1) > 0 && getAttr(11, attributes, 1) < bodyHeight)
      bodyHeight = getAttr(11, attributes, 1);
    if (getAttr(3, attributes, 1) == 32 && contentHeight < bodyHeight)
      bodyHeight = contentHeight;
    boxY = bodyHeight < room ? (room - bodyHeight) / 2 : 0;

    if (selectedIndex >= 0) {
      int top = 0;
      for (int i = 0; i < selectedIndex; i++)
	top += items[i].getHeight() + getAttr(12, attributes, 1);
      if (top < scroll)
	scroll = top;
      if (top + items[selectedIndex].getHeight() > scroll + bodyHeight)
	scroll = top + items[selectedIndex].getHeight() - bodyHeight;
    }
    if (scroll > contentHeight - bodyHeight)
      scroll = contentHeight - bodyHeight;
    if (scroll < 0)
      scroll = 0;
  }

  public final void refresh() {
    Display.refresh();
  }

  /**
   * Draws the form. Phase 1 is the box, 3 the header, 4 the focus bar and 8 an item; each is drawn
   * the default way where onDrawItem returns true.
   */
  public final void paint() {
    Graphics g = Display.getGraphics();
    int boxHeight = headerHeight + bodyHeight;
    g.setClip(boxX, boxY, boxWidth, boxHeight);
    if (Display.canvas.onDrawItem(this, null, 1, boxX, boxY, boxWidth, boxHeight)) {
      g.setColor(getAttr(16, defaults, 1));
      g.fillRect(boxX, boxY, boxWidth, boxHeight);
    }
    if (caption != null && Display.canvas.onDrawItem(this, caption, 3, boxX, boxY, boxWidth, headerHeight))
      caption.paint(boxX, boxY, false);

    int top = boxY + headerHeight;
    int y = top - scroll;
    for (int i = 0; i < items.length; i++) {
      int height = items[i].getHeight();
      g.setClip(boxX, top, boxWidth, bodyHeight);
      if (y + height > top && y < top + bodyHeight) {
	if (i == selectedIndex && Display.canvas.onDrawItem(this, items[i], 4, boxX, y, boxWidth, height)) {
	  g.setColor(getAttr(17, defaults, 1));
	  g.fillRect(boxX, y, boxWidth, height);
	}
	if (Display.canvas.onDrawItem(this, items[i], 8, boxX, y, boxWidth, height))
	  items[i].paint(boxX, y, i == selectedIndex);
      }
      y += height + getAttr(12, attributes, 1);
    }
    g.setClip(0, 0, Display.width, Display.height);
  }

  /**
   * The focused item sees the key first. Up and down move the focus over items with a slot, or
   * scroll where there are none; the soft keys run their buttons, and fire chooses the focused item
   * or else the first button that takes fire.
   */
  public final boolean handleKey(int key) {
    FormItem item = focusedItem();
    if (item != null && item.handleKey(key))
      return true;
    switch (key) {
    case 1:
    case 12:
      moveFocus(-1);
      return true;
    case 2:
    case 18:
      moveFocus(1);
      return true;
    case 5:
      choose(buttonActions[0]);
      return true;
    case 6:
      choose(buttonActions[1]);
      return true;
    case 7:
    case 15:
      if (item != null && item.hasSlot())
	choose(-2);
      else
	choose(buttonFire[0] ? buttonActions[0] : buttonFire[1] ? buttonActions[1] : -1);
      return true;
    }
    return false;
  }

  private void moveFocus(int step) {
    int i = selectedIndex;
    for (int n = 0; n < items.length; n++) {
      i += step;
      if (wrapping)
	i = (i + items.length) % items.length;
      if (i < 0 || i >= items.length)
	break;
      if (items[i].hasSlot()) {
	setFocusIndex(i);
	return;
      }
    }
    if (selectedIndex < 0)
      scroll += step * Display.fontHeight(getAttr(9, defaults, 1));
  }

  /**
   * Action -2 is the focused item's slot, refused while the item is locked. The action may
   * rebuild this form, so nothing here is touched after it.
   */
  private void choose(int action) {
    if (action == -2) {
      FormItem item = focusedItem();
      action = item != null && item.enabled ? item.slot : -1;
    }
    if (action >= 0)
      Display.canvas.onMenuAction(action);
  }
}
