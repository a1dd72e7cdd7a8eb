/*
 * Draws one row of an upgrade screen and lets the player spend points on eight levels: speed,
 * revive, and three damage and three health levels. Working copies of the GameState levels are
 * read once when the class loads. handleKey moves the shared selectedRow cursor and raises a copy
 * by spending one GameState point, or lowers it for a refund. paint finds this item's index in its
 * container and shows the copy for that row as six cells. restoreValues writes the copies back
 * into GameState, whose values also serve as the floor for refunds.
 */
import javax.microedition.lcdui.Graphics;

public final class ColorItem
  extends FormItem
{
  /**
   * Cursor row shared by every ColorItem, kept in 0..7 by handleKey; row 0 is speed, row 1 revive,
   * then damage and health alternate for indices 0, 1 and 2.
   */
  public static byte selectedRow = 0;
  private int iconId;
  private String name;
  /**
   * Read from GameState during class initialisation, not per instance, so every item edits the
   * same values and later GameState changes are not picked up here.
   */
  private static byte speedLevel = GameState.speedLevel;
  private static byte reviveLevel = GameState.reviveLevel;
  private static byte damageLevels[] = {GameState.damageLevels[0], GameState.damageLevels[1], GameState.damageLevels[2]};
  private static byte healthLevels[] = {GameState.healthLevels[0], GameState.healthLevels[1], GameState.healthLevels[2]};
  /**
   * Colour index of the most recently drawn cell.
   */
  private static byte cellState;
  /**
   * Indexed by cell state: 0 for a reached level, 1 for an empty cell on the selected row, 2 for
   * an empty cell elsewhere.
   */
  private static final int stateColors[] = {0x1FA600, 0x6A6E71, 0x000000};

  public ColorItem(String name, int iconId, Form container, int slot) {
	  super(name, iconId, container, slot);
	  this.name = name;
	  this.iconId = iconId;
  }
  /**
   * Copies the working levels into GameState. The copies are not re-read afterwards, so the
   * committed values become the new floor for decreases in handleKey, and points spent before this
   * call can no longer be refunded.
   */
  public static void restoreValues() {
	  GameState.speedLevel = speedLevel;
	  GameState.reviveLevel = reviveLevel;
	  GameState.damageLevels[0] = damageLevels[0];
	  GameState.damageLevels[1] = damageLevels[1];
	  GameState.damageLevels[2] = damageLevels[2];
	  GameState.healthLevels[0] = healthLevels[0];
	  GameState.healthLevels[1] = healthLevels[1];
	  GameState.healthLevels[2] = healthLevels[2];
  }  
  
  public final void paint(int x, int y, boolean hasCursor) {
	Graphics g = Display.getGraphics();
   	byte state = 0;
	Display.setFont(-1, 3);
    Display.setColorComponent(0, 0x00FFFFFF);
    Display.setColorComponent(1, 0x00000000);
    
	int halfNameWidth = Display.textWidth(Display.getFont(), name, 0, name.length())/2;

	int width = Display.cellWidth;
	int height = getHeight();
	int labelWidth;
	if(Display.textWidth(Display.getFont(), Display.text(53), 0, Display.text(53).length())>
	Display.textWidth(Display.getFont(), Display.text(54), 0, Display.text(54).length()))
		labelWidth = Display.textWidth(Display.getFont(), Display.text(53), 0, Display.text(53).length());
	else
		labelWidth = Display.textWidth(Display.getFont(), Display.text(54), 0, Display.text(54).length());
	// Lighter background when the item has the cursor.
	if(hasCursor)
		g.setColor(0x535683);
	else
		g.setColor(0x333453);
	g.fillRect(x,y,width,height);
    if(iconId > -1) {
        Display.drawFrame(x + 2, y + 2, iconId);
	    Display.drawString(name, 0, name.length(), 4, y, Graphics.TOP | Graphics.LEFT);
    }
    else
	    Display.drawString(name, 0, name.length(), 2, y + 2, Graphics.TOP | Graphics.LEFT);
	// Ordered to match selectedRow, so levels[i] is the value handleKey edits when row i is
	// selected.
	int levels[] = { speedLevel, reviveLevel, damageLevels[0], healthLevels[0], damageLevels[1], healthLevels[1], damageLevels[2], healthLevels[2]};
	// Finds this item's index i in the container by comparing its name with each item's text, and
	// draws the cells for that index only.
	for(int i =0; i<container.size();i++) {
		
		if(this.name == container.itemAt(i).getText()) {
			for(int k = 0; k < 6; k++) {
				if(	selectedRow == i) {
					// Cell k counts as reached when the level is at least k + 1; with level 3,
					// cells 0 to 2 are green and cells 3 to 5 are empty.
					if(levels[i] < k + 1)
						state = 1;
					else
						state = 0;
				}
				else {
					if(levels[i] < k + 1)
						state = 2;
					else
						state = 0;				
				}
				cellState = state;
				g.setColor(stateColors[cellState]);
				
				// Cells sit on an 8-pixel pitch along the item's bottom edge, each a 5 by 5 fill
				// inside a 6 by 6 outline; cell 2 fills from x 19 and is outlined from x 18.
				g.fillRect(3 + (k)*8, y + height-8+1, 5, 5);
				g.setColor(0x000000);
				g.drawRect(2 + (k)*8, y + height-8, 6, 6);
			}
		}
	}
    }

	public final boolean handleKey(int key) {
		switch(key) {
	      case 1:
	      case 12:
	        if(selectedRow > 0)
	        	selectedRow--;
	        if((selectedRow % 2 == 0) && (selectedRow > 0)) {
	        }
	        break;
	      case 2:
	      case 18:
		   // Stops at row 7, the last entry of levels.
		   if(selectedRow < 7)
	        	selectedRow++;
		   break;
	      case 3:
	      case 14:
		  	// Lowers the level only while it is above the GameState value, refunding one point
		  	// each time. With GameState.speedLevel 2 and the copy at 4, two presses bring it to 2
		  	// and return two points; a third press does nothing.
		  	if(selectedRow == 0 && speedLevel > GameState.speedLevel) {
		  		speedLevel--;
		  		GameState.points++;
		  	}
		  	else if(selectedRow == 1 && reviveLevel > GameState.reviveLevel) {
		  		reviveLevel--;
		  		GameState.points++;
		  	} 
		  	else if(selectedRow == 2 && damageLevels[0] > GameState.damageLevels[0]) {
		  		damageLevels[0]--;
		  		GameState.points++;
		  	}
		  	else if(selectedRow == 3 && healthLevels[0] > GameState.healthLevels[0]) {
		  		healthLevels[0]--;
		  		GameState.points++;
		  	}
		  	else if(selectedRow == 4 && damageLevels[1] > GameState.damageLevels[1]) {
		  		damageLevels[1]--;
		  		GameState.points++;
		  	}
		  	else if(selectedRow == 5 && healthLevels[1] > GameState.healthLevels[1]) {
		  		healthLevels[1]--;
		  		GameState.points++;
		  	}
		  	else if(selectedRow == 6 && damageLevels[2] > GameState.damageLevels[2]) {
		  		damageLevels[2]--;
		  		GameState.points++;
		  	}
		  	else if(selectedRow == 7 && healthLevels[2] > GameState.healthLevels[2]) {
		  		healthLevels[2]--;
		  		GameState.points++;
		  	}
		   break;		   
	     case 4:
	     case 16:
	       // Raises the level while points remain and it is below the maximum of 6, spending one
	       // point.
	       if(GameState.points > 0) {
			  	if(selectedRow == 0 && speedLevel < 6) {
			  		speedLevel++;
			  		GameState.points--;
			  	}
			  	else if(selectedRow == 1 && reviveLevel < 6) {
			  		reviveLevel++;
			  		GameState.points--;
			  	}
			  	else if(selectedRow == 2 && damageLevels[0] < 6) {
			  		damageLevels[0]++;
			  		GameState.points--;
			  	}
			  	else if(selectedRow == 3 && healthLevels[0] < 6) {
			  		healthLevels[0]++;
			  		GameState.points--;
			  	}
			  	else if(selectedRow == 4 && damageLevels[1] < 6) {
			  		damageLevels[1]++;
			  		GameState.points--;
			  	}
			  	else if(selectedRow == 5 && healthLevels[1] < 6) {
			  		healthLevels[1]++;
			  		GameState.points--;
			  	}
			  	else if(selectedRow == 6 && damageLevels[2] < 6) {
			  		damageLevels[2]++;
			  		GameState.points--;
			  	}
			  	else if(selectedRow == 7 && healthLevels[2] < 6) {
			  		healthLevels[2]++;
			  		GameState.points--;
			  	}
	     	}
	       break;

	     case 5:
	     case 7:
	     case 15:
	       // These keys commit the working levels to GameState.
	       restoreValues();
	       break;
		}
		// Every key is reported as not consumed.
		return false;
	}

}
