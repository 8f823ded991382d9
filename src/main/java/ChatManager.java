import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class ChatManager implements Renderable
{
    public byte state;
    public int maxGroups=22; // 保存信息组的最高上限
    public Vector groups ; // 所有聊天信息
    public MessageGroup currentGroup;
    public long latestTime; // 最新一条信息的时间
    public long earliestTime; // 时间最早一条信息的时间
    public int unreadCount; // 未读信息
    public boolean viewing;
    public String lastUnreadFromId;

    private MenuPanel currentConv, lookConv;
         

    public ChatManager()
    {
        loadGroups();    
    }


    public void draw(Graphics g)
    {
    }

    public int keyPressed(int key)
    {
        return 0;
    }

    public int[] pointerPressed(int point[])
    {
        return null;
    }

    public byte handleCommands(Vector commands)
    {
        return 0;
    }


    // 处理私聊相关的指令，已处理返回1，否则返回0
    public byte handleCommand(String cmdString)
    { 
        if( cmdString.startsWith("<imshow") ) // 显示第一条
        { 
            GameCanvas.gameView.chatMode=2;
            if( !openChatList() )
                GameCanvas.gameView.chatMode=0;
            GameCanvas.waitTicks=-1;
            return 1;
        }
        else if( cmdString.startsWith("<imold") )
        {
            return handleTag(cmdString, false);
        }
        else if( cmdString.startsWith("<imAcc ") ) // 选中了某个选项
        {
            int c_s=cmdString.indexOf(" ",7); // confirm space

            if( c_s<0 )
            {
                state=0;
                GameCanvas.gameView.chatMode=0;
                return 1;
            }
            
            if(  cmdString.startsWith("look",c_s+1) )
            {
                lookConv=new MenuPanel(7);
                lookConv.state=-1;
                state=2;
                cmdString=buildReplyText( cmdString.substring(7,c_s) );
                GameCanvas.gameView.showQuickMessage(lookConv,cmdString,true);
            }
            else if(  cmdString.startsWith("info",c_s+1) )
            {
                GameCanvas.sendMessage("~\26xx"+cmdString.substring(1));
            }
            else if(  cmdString.startsWith("photo",c_s+1) )
            {
                GameCanvas.sendMessage("~\26xx"+cmdString.substring(1));
            }
            else if(  cmdString.startsWith("fnd",c_s+1) )
            {
                GameCanvas.sendMessage("~\26xx"+cmdString.substring(1));
            }
            else if(  cmdString.startsWith("dsel",c_s+1) )
            {
                String fromId=cmdString.substring( 7,cmdString.lastIndexOf(' ') );
                MessageGroup o;
                for( int i=0; i<groups.size(); i++ )
                {
                    if( fromId.equals(((MessageGroup)(groups.elementAt(i))).fromId) )
                    {
                        o=(MessageGroup)groups.elementAt(i);
                                
                        unreadCount-=o.unreadCount;

                        // 删除数据
                        deleteGroup(o);

                        groups.removeElement(o);
                        openChatList();
                        break;
                    }
                }
            }
            else if(  cmdString.startsWith("dall",c_s+1) )
            {
                GameCanvas.messageQueue.addElement(
                    "<pmg(x:\33<imSure)(g:X)(c:[1]{ok}确定|[0]{del}取消)>你确实要删除\33"
                    +'1'+"全部\33"+'a'+"的信息吗？");
            }
            else if(  cmdString.startsWith("flist",c_s+1) )
            {
                state=0;
                GameCanvas.sendMessage("\34xy_flist");
            }

            return 1;
        }
        else if( cmdString.startsWith("<imSure") )
        {
            if( cmdString.charAt(7)=='1' )
            {
                deleteGroup(null);
                groups.removeAllElements(); 
                GameCanvas.gameView.chatMode=0;
                state=0;
                unreadCount=0;
            }
            else openChatList();
            return 1;
        }
        else if( cmdString.startsWith("<imMsg ") ) // 回复信息选择了回复还是返回了
        {
            int f=cmdString.length()-1;
            if( cmdString.charAt(f)=='0' ) // 返回
            {
                if( viewing )
                    state=0;
                else openChatList();
            }
            else
            {
                // <im name say msg>
                String name=cmdString.substring(7,f);
                cmdString="<input(@)(64)(x:\33<im "
                    +name+" say )>你要说什么？(空输入返回)";
                GameCanvas.messageQueue.addElement(cmdString);
                state=3;
            }
            return 1;
        }
        else if( cmdString.startsWith("<im ") ) // 有一条信息要回复/
        {
            int idx;
            if( (idx=cmdString.indexOf(" say "))>0 ) // 有回复的内容
            {
                if( idx<cmdString.length()-5 )
                {
                    GameCanvas.sendMessage("\26xx"+cmdString.substring(1));
                    String newMsg[]=new String[3];
                    newMsg[0]=--earliestTime +"";
                    newMsg[1]="你回复道："+cmdString.substring(idx+5);
                    newMsg[2]="0";
                    currentGroup.messages.addElement(newMsg);
                    saveGroup(currentGroup);
                    cmdString="<qmsg>"+newMsg[1];
                    GameCanvas.gameView.showQuickMessage(lookConv,cmdString,true);
                }
                else if( lookConv==null )
                {
                    return 1;
                }
                else if( !GameCanvas.gameView.layers.contains(lookConv) )
                {
                    GameCanvas.gameView.layers.addElement(lookConv); 
                }
                state=2;
            }
            return 1;
        }
        
        return 0;
    }


    public boolean openChatList()
    {
        if( lookConv != null )
        {
            GameCanvas.gameView.layers.removeElement(lookConv);
            lookConv=null;
        }

        String menuText;
        if( (menuText=refresh())!=null )
        { 
            state=1; // 变成显示第二层信息菜单
            if( currentConv!=null )
                GameCanvas.gameView.layers.removeElement(currentConv);
            currentConv=GameCanvas.gameView.showMenu(menuText,true);
            currentConv.x=15;
            currentConv.top=5;
            currentConv.width=GameCanvas.screenWidth-30;
            currentConv.bottom=GameCanvas.screenHeight-30;
            currentConv.kind=2;
            return true;
        }
        else
        { 
            GameCanvas.gameView.chatMode=0;
            state=0;
            // 目前没有私聊信息
            GameCanvas.messageQueue.addElement("<smg>{warn}目前没有私聊消息。");
            return false;
        }
    }


    // 关闭聊天窗口
    public void close()
    {
        if( currentConv!=null )
            GameCanvas.gameView.layers.removeElement( currentConv );
        if( lookConv!=null )
            GameCanvas.gameView.layers.removeElement( lookConv );
        state=0;
    }


    public byte handleTag(String msg,boolean forceNoMore)
    { 
        // (im:时间\35来源\35名字\35等级)...>内容
        // 0、index 1、time 2、from 3、name 4、level 5、phrase 6、flag
        System.out.println("dealIM "+msg);
        String s[]=new String[7];
        int j;
        s[1]=msg.substring((j=msg.indexOf("(im:"))+4,
                            j=msg.indexOf("\35",j));
        s[2]=msg.substring(++j,
                            j=msg.indexOf("\35",j));
        s[3]=msg.substring(++j,
                            j=msg.indexOf("\35",j));
        s[4]=msg.substring(++j,
                            j=msg.indexOf(")",j));
        s[5]=msg.substring(j=(msg.indexOf(">",j+1)+1));
        boolean im=( state==2 && s[2].equals(currentGroup.fromId) );
        s[6]=(im?"0":"1");

        if( forceNoMore )
        {
            im=false;
            s[6]="0";
        }
        MessageGroup o;
        if( (o=addMessage(s))!=null )
            saveGroup(o);

        // 自动换页
        if( state==1 )
            openChatList();
        else if( im )
        {
            // 直接显示到当前对话中
            s[5]="<qmsg>"+s[5];
            GameCanvas.gameView.showQuickMessage(lookConv,s[5],true);
        }
        return 1;
    }

 
    // ============================== inner methods ==========================
    
    
    public String refresh()
    {
        if( groups.size()==0 ) // 还没有消息
            return null;
        
        currentGroup=null;
        unreadCount=0;

        StringBuffer buf = new StringBuffer(
                "<menu(x:\33<imAcc )(g:X)(c:[ look]查看消息|"
                +"[ info]交友信息|[ photo]\33"+"3交友相册|[ fnd]加为好友|[ dsel]删除消息)>"
                +"{p}私聊记录|[ flist]好友列表|"+"[ dall]全部删除");

        MessageGroup message=null;
        for( int i=0; i<groups.size(); i++ )
        {
            message=((MessageGroup)groups.elementAt(i));
            unreadCount+=message.unreadCount;
            buf.append("|[").append(message.fromId).append("]");
            if( message.unreadCount>0 ) // 有未读的
            {
                buf.append("{nb} ");
                this.lastUnreadFromId=message.fromId;
            }
            else
            {
                buf.append("{b} ");
            }

            buf.append(message.nickname) // 名字
                .append(("[")).append(message.level) // 等级
                .append("](").append(message.messages.size()) // 信息条数
                .append(")").append("\30z");
        }
        return buf.toString();
    }


    private String buildReplyText(String name)
    {
        // 组装回复内容
        StringBuffer buf=new StringBuffer("<qmsg(x:\33<imMsg ").append(name)
            .append(")(c:[1]回复|[0]返回)>");
                        
        MessageGroup message=null;
        for( int i=0; i<groups.size(); i++ )
        {
            message=(MessageGroup)groups.elementAt(i);
                
            if( name.equals(message.fromId) )
            {
                for( int j=0; j<message.messages.size(); j++ )
                {
                    String so[]=(String[])message.messages.elementAt(j);
                    buf.append(so[1]).append("\32");
                    if( "1".equals(so[2]) ) // set flag to 0 (已阅读)
                    {
                        so[2]="0";
                    }
                }

                unreadCount-=message.unreadCount;
                if( message.unreadCount>0 )
                {   
                    message.unreadCount=0;
                    saveGroup(message);
                } // if( message.unreadCount>0 )

                currentGroup=message;
                break;
            }
        }
        return buf.toString();
    }


    // 0、时间 1、内容 2、标志（新、已阅读）
    // 添加数据条目
    private MessageGroup addMessage(String o[])
    {
        if( groups==null )
        {
            groups=new Vector(); 
        }
        
        MessageGroup candidate=null,group=null;
        long time=Long.parseLong(o[1]); 
        if( time>latestTime )
            latestTime=time;
        if( time<0 && earliestTime>time )
            earliestTime=time;

        for( int i=0; i<groups.size(); i++ )
        {
            candidate=((MessageGroup)groups.elementAt(i));
            if( o[2].equals( candidate.fromId ) ) // 是同一组名字
            {
                // 查重
                for( int j=0; j<candidate.messages.size(); j++ )
                {
                    String so[]=(String[])candidate.messages.elementAt(j);
                    if( o[1].equals( so[0] ) ) // 重复了，不保存
                    {
                        return null; 
                    }
                }
                group=candidate; // 已存在对应的信息组
                break;
            }
        } // for( i )
        
        boolean isNew=( group==null );
        if( isNew )
        {
            group=new MessageGroup();
            group.fromId=o[2]; // fname
            group.messages=new Vector();
            group.nickname=o[3]; // sname
            group.level=o[4]; // level
        }

        String so[]=new String[3]; 
        so[0]=o[1];
        so[1]=o[5];
        so[2]=o[6];

        group.messages.addElement(so);

        if( isNew )
        {
            groups.addElement(group);

            if( groups.size()>=maxGroups ) // 超出上限时删除最早的一组
            { 
                unreadCount-=((MessageGroup)groups.elementAt(0)).unreadCount;
                deleteGroup((MessageGroup)groups.elementAt(0));
                groups.removeElementAt(0);
            }
        }

        if( "1".equals(o[6]) )
        { 
            group.unreadCount++;
            unreadCount++;
        }

        return group;
    }


    private void loadGroups()
    {
        // 从存储器读取已存储的信息
        RecordStore _rs = null;
        RecordEnumeration re = null;
        groups = new Vector();
        try {
            _rs=RecordStore.openRecordStore("ndshx2", true);
            re = _rs.enumerateRecords(null,null,false);
            while(re.hasNextElement())
            {
                int index=re.nextRecordId();
                byte b[]=_rs.getRecord(index);
                MessageGroup o=new MessageGroup();
                o.load(b,index);
                if( latestTime<o.latestTime )
                    latestTime=o.latestTime;
                if( earliestTime>o.earliestTime )
                    earliestTime=o.earliestTime;
                groups.addElement(o);
            } 
        }catch(Exception e) {
            e.printStackTrace();
        }finally{
            if( _rs!=null ) try{ _rs.closeRecordStore(); }catch(Exception e){}
            if( re!=null ) try{ re.destroy(); }catch(Exception e){}
        }
    }


    // 保存一组数据。
    private boolean saveGroup(MessageGroup o)
    {
        RecordStore _rs = null;
        try {
            if( o!=null )
            {
                _rs = RecordStore.openRecordStore("ndshx2", true);
                if( _rs.getSizeAvailable()<0x800 ) 
                {
                    GameCanvas.messageQueue.addElement(
                        "<pmg(g:X)>您的存储空间太小，请马上删除无用信息，否则将丢失最新发送给您的信息");
                }
                byte x[]=o.toBytes();
                if( o.saved ) 
                    _rs.setRecord( o.recordId, x, 0, x.length );
                else
                    o.recordId=_rs.addRecord( x, 0, x.length ); 
                o.saved=true;
            }
            else
            {
                // 格式化存储空间
                RecordStore.deleteRecordStore("ndshx2");
                _rs = RecordStore.openRecordStore("ndshx2", true);
                byte x[];
                for( int i=0; i<groups.size(); i++ )
                {
                    MessageGroup group=(MessageGroup)groups.elementAt(i);
                    x=group.toBytes();
                    group.recordId=_rs.addRecord( x, 0, x.length ); 
                }
            }
            return true;
        }catch(Exception e){
            e.printStackTrace();
            if( e instanceof RecordStoreFullException )
            {
                GameCanvas.messageQueue.addElement(
                    "<pmg(g:X)>手机存储已满。请删除您的部分记录，以便空出空间。");
            }
        }finally{
            if( _rs!=null ) try{ _rs.closeRecordStore(); }catch(Exception e){}
        }
        return false;
    }

    private static boolean deleteGroup(MessageGroup message)
    {
        RecordStore _rs = null;
        try{
            if(message==null) RecordStore.deleteRecordStore("ndshx2");
            else if( message!=null && message.saved )
            { 
                _rs = RecordStore.openRecordStore("ndshx2", true);
                _rs.deleteRecord(message.recordId);
                _rs.closeRecordStore();
            }
        }catch(Exception e){
            
            e.printStackTrace();
            return false;
        }finally{
            if( _rs!=null ) try{ _rs.closeRecordStore(); }catch(Exception e){}
        }
        return true;
    }
}
