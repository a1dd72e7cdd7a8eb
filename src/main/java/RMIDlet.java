/*
 * Platform entry point that forwards the MIDlet lifecycle to Display. A null Display.midlet marks
 * the first start and later starts are resumes. Pausing sets the paused state before confirming
 * with notifyPaused, and destroying shuts Display down.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RMIDlet
  extends MIDlet
{
  public RMIDlet()
  {
    super();
  }

  public void startApp()
    throws MIDletStateChangeException
  {
    if (Display.midlet == null) {
      Display.midlet = this;

      // first start
      Display.setState(1);
    }
    else {
      // resumed
      Display.setState(3);
    }
  }

  public void pauseApp()
  {
    Display.setState(2);

    notifyPaused();
  }

  public void destroyApp(boolean unconditional)
    throws MIDletStateChangeException
  {
    Display.shutdown();
  }
}
