import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * 在自己的线程里依次 GET 各个地址（ChatScreen 的 <getua>、<wapcz>，CoverScreen）。
 * 页面的应答格式：
 * tag "CLIENTUA"：应答第一行是版本号中的 UA 部分（设置 "uaver"），之后消息队列收到
 * "<ua>finish_0"，没有取到页面时收到 "<ua>finish_1"；
 * 其它 tag：应答中以 '<' 开头的每一行作为服务器消息放进消息队列，页面取完或取页面失败时结束调用者开始的等待
 * （等待条显示时按键无效）。
 * mode 0 经 WAP 网关（X-Online-Host，同 TunnelClient、PhotoUploader），其它 mode 直连。
 * timeoutMs 大于 0 时，失败的地址一直重试到超时为止。
 */
public final class RequestTask implements Runnable
{
    private Vector urls;
    private String tag;
    private int mode;
    private long deadline;

    public RequestTask(Vector urls, String tag, int mode, long timeoutMs)
    {
        this.urls=urls;
        this.tag=tag;
        this.mode=mode;
        // A timeoutMs of 0 or less puts the deadline in the past, so the first failure ends the
        // run.
        this.deadline=System.currentTimeMillis()+timeoutMs;
        // The thread starts last, after every field is set.
        new Thread(this).start();
    }

    public void run()
    {
        int i=0;
        while( i<urls.size() )
        {
            // A failed address is tried again after 3 s. i moves on only after a success.
            String answer=fetch((String)urls.elementAt(i));
            if( answer!=null )
            {
                handleAnswer(answer);
                i++;
            }
            else if( System.currentTimeMillis()<deadline )
            {
                try{ Thread.sleep(3000); }catch(InterruptedException e){}
            }
            else break;
        }

        if( "CLIENTUA".equals(tag) )
            GameCanvas.messageQueue.addElement("<ua>finish_"+(i==urls.size()?0:1));
        else
            GameCanvas.waitTicks=-1;
    }

    // 不用 StringUtil：它的分词状态由游戏线程共用
    private void handleAnswer(String answer)
    {
        int start=0;
        while( start<answer.length() )
        {
            int end=answer.indexOf('\n', start);
            if( end<0 )
                end=answer.length();
            // trim also drops the \r of \r\n line endings.
            String line=answer.substring(start, end).trim();
            start=end+1;
            if( "CLIENTUA".equals(tag) )
            {
                if( line.length()>0 )
                {
                    GameCanvas.getVersionString(line);
                    GameCanvas.saveSettings();
                }
                // Only the first line counts, even when it is empty. An empty first line saves
                // nothing.
                return;
            }
            if( line.startsWith("<") )
                GameCanvas.messageQueue.addElement(line);
        }
    }

    // 返回页面内容，失败返回 null
    private String fetch(String url)
    {
        HttpConnection conn=null;
        InputStream in=null;
        try{
            if( mode==0 )
            {
                int slash=url.indexOf('/', 7);
                conn=(HttpConnection)Connector.open("http://"
                    +GameCanvas.appProperty("Heart-Gateway", "10.0.0.172:80")
                    +(slash<0?"/":url.substring(slash)));
                conn.setRequestProperty("X-Online-Host", slash<0?url.substring(7):url.substring(7, slash));
            }
            else conn=(HttpConnection)Connector.open(url);

            // A non-200 answer counts as a failure and is retried like an exception.
            if( conn.getResponseCode()!=HttpConnection.HTTP_OK )
                return null;
            in=conn.openInputStream();
            ByteArrayOutputStream buf=new ByteArrayOutputStream();
            int b;
            while( (b=in.read())!=-1 )
                buf.write(b);
            // The body is decoded only once complete, so multi-byte characters are never split.
            return new String(buf.toByteArray(), "UTF-8");
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }finally{
            if( in!=null ) try{ in.close(); }catch(Exception e){}
            if( conn!=null ) try{ conn.close(); }catch(Exception e){}
        }
    }
}
