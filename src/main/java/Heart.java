import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Heart 
    extends MIDlet
{
    public static Display display=null;

    public GameCanvas canvas;

    public Heart()
    {
        super();
        display=Display.getDisplay(this);
    }

    public void destroyApp(boolean unconditional) 
    {
        GameCanvas.stopped=true;
        GameCanvas.networkThread=null;
    }
    
    public void pauseApp() 
    {
    }
    
    public void startApp() throws MIDletStateChangeException 
    {
        if(canvas == null) canvas = new GameCanvas(this, display);

        // 通过GameCanvas.currentDisplayable
        //           保存的Displayable对象在界面控制间传递
        display.setCurrent(GameCanvas.currentDisplayable);
    }


}
