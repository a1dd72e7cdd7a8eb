/**
 * Base item of a Form: holds a wrapped TextBlock and a sparse attribute list, and measures and
 * paints the text from those attributes. An attribute not set on the item is read from the
 * container's defaults. init measures the available width, subtracts the horizontal insets and
 * builds the TextBlock. getWidth, getHeight and paint then read that block, so attributes changed
 * after init only affect the layout once init runs again.
 */
public class FormItem
{
  public Form container = null;
  public boolean enabled = true;
  public int slot = -1;

  public TextBlock textBlock;
  public int[]     attributes;

  public int       tag;

  public String title = null;

  public FormItem() {
  }

  public FormItem(String text, int iconIndex, Form container, int slot) {
    this.container = container;
    this.slot = slot;
    init(text, iconIndex);
  }

  public final int getWidth() {
    int width = 0;

    if (getAttribute(5) == 256) { // size to the text
      if (textBlock != null) {
	// Text width plus attributes 13 and 14, the same insets init subtracts and paint adds on the
	// left.
	width = textBlock.width + 
	  getAttribute(13) + getAttribute(14);
      }
      else if (container != null) {
	// Note: we use contentWidth here, not width.
	width = container.contentWidth();
      }
    }
    else if (getAttribute(8) != 4096) // uses attribute value
      width = getAttribute(10);
    else if (container != null) // stretch to the container
      width = container.contentWidth();

    return width;
  }

  /**
   * Text height plus attributes 11 and 12; paint offsets the text down by 11. Without a text block
   * only the two insets remain.
   */
  public final int getHeight() {
    return 
      (textBlock != null ? textBlock.height : 0) +
      getAttribute(11) + getAttribute(12);
  }

  public void paint(int x, int y, boolean hasCursor) {
    if (textBlock == null)
      return;

    // Foreground attribute by state: 15 enabled, 18 enabled with cursor, 19 disabled, 20 disabled
    // with cursor; attribute 16 is passed as the background.
    textBlock.draw(x + getAttribute(13),
		   y + getAttribute(11),
		   getAttribute(enabled ?
				(hasCursor ?
				 18 :
				 15) :
				(hasCursor ?
				 20 :
				 19)),
		   getAttribute(16));
  }

  public final boolean hasSlot() {
    // A slot of -1 marks an item without a slot.
    if (slot == -1) {
      return false;
    }
    else
      return true;
  }

  /** handle key
   * 
   * The base item ignores all keys and returns false.
   */
  public boolean handleKey(int key) {
    return false;
  }

  public final void setAttribute(int attr, int value) {
    attributes = Form.setAttr(attr, value, attributes, +1);
  }

  public final int getAttribute(int attr) {
    // An attribute set on the item wins; the item's own list is also used when there is no
    // container.
    if (Form.hasAttr(attr, attributes) || (container == null))
      return Form.getAttr(attr, attributes, +1);
    else
      return Form.getAttr(attr, container.defaults, +1);
  }

  public final void init(String text, int iconIndex)
  {
    if (text == null)
      text = "";

    // Hack: we steal our width from the form.
    TextBlock previous = textBlock;
    // With textBlock null, getWidth cannot size to the old text and falls back to the attribute
    // width or the container's content width.
    textBlock = null;

    int width = getWidth();
    width -= getAttribute(13) + getAttribute(14);

    textBlock = previous;

    int flags = 0;
    // Attributes 0 through 8 are merged by OR into the layout flags TextBlock decodes; attribute 9
    // gives the font.
    for (int i = 0; i < 9; ++i)
      flags |= getAttribute(i);

    textBlock = new TextBlock(text, width, getAttribute(9),
			      flags, iconIndex);
  }

  public final String getText()
  {
    return (textBlock != null) ? textBlock.text : null;
  }

}
