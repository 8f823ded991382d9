import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Heart2  
    extends MIDlet
{
    public Heart2()
    {
        super();
    }

    public void destroyApp(boolean unconditional) 
        throws MIDletStateChangeException 
    {
    }
    
    public void pauseApp() 
    {
    }
    
    public void startApp() throws MIDletStateChangeException 
    {
        GameCanvas.loadSettings();
        
        String usr=(String)GameCanvas.settings.getAndTouch("usr",GameCanvas.tickCount);
        String pwd=(String)GameCanvas.settings.getAndTouch("pwd",GameCanvas.tickCount);
        String link="http://dl.portal.example/ad/fwdkd.jsp";
        if( usr!=null && pwd!=null && usr.charAt(0)!='\37' )
                link+="?u="+StringUtil.urlEncode(usr)+"&p="+StringUtil.urlEncode(pwd);

        // 打开手机浏览器
        try{
            platformRequest(link);
            notifyDestroyed();
        }catch(ConnectionNotFoundException cnfe)
        {
            Alert alert = new Alert("");
            alert.setTimeout(3000);
            alert.setString("访问失败");
            Display.getDisplay(this).setCurrent(alert);
        }
    }

}
