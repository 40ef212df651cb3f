/*
 * MIDlet lifecycle: the first start builds and shows the canvas, later starts resume it through
 * showNotify, pause calls hideNotify, and destroy forwards event 3.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {

  public MainCanvas canvas;
  public static MIDlet midlet;

  public MainMIDlet() {
    midlet = this;
  }

  public void startApp() {
    if(canvas == null) {
      canvas = new MainCanvas(this);
      Display.getDisplay(this).setCurrent(canvas);
    } else {
      canvas.showNotify();
    }
  }

  public void pauseApp() {
    canvas.hideNotify();
  }

  public void destroyApp(boolean unconditional) {
    canvas.handleAppEvent(3);
  }

}
