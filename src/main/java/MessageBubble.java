import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class MessageBubble
{ 
    public String text;
    public int width,height; // 宽、高
    public char align;
    public int constraints;
    public int maxChars=32;
    public boolean allowsFaces;
    public int index;

    private RichTextLayout[] lines;
    

    public MessageBubble()
    {
        width=GameCanvas.screenWidth;
        height=GameCanvas.fontHeight-2;
        text="";
        constraints=TextField.ANY;
    }


    // 初始化，并解析标记
    public void parseTags(String msg,int pos,int len,int itemIndex)
    { 
        int p;

        index=itemIndex;
        pos++;

        while( pos>0 && pos<len )
        {
            if( msg.startsWith("(t:",pos) )
            {
                char typeChar=msg.charAt(pos+3);
                switch(typeChar){
                case 's':constraints=TextField.ANY;allowsFaces=true;break;
                case 'p':constraints=TextField.PHONENUMBER;break;
                case 'n':constraints=TextField.NUMERIC;break;
                default:constraints=TextField.ANY;
                }
            }
            else if( msg.startsWith("(n:",pos) )
            {
                if( (p=msg.indexOf(')',pos))>0 && p<len )
                    maxChars=Integer.parseInt(msg.substring(pos+3,p));
                if( width>GameCanvas.twoCharWidth*maxChars/2 ) // 根据最大字数限制气泡宽度
                    width=GameCanvas.twoCharWidth*maxChars/2+2;
            }
            else if( msg.startsWith("(a:",pos) )
            {
                align=msg.charAt(pos+3);
            }
            else if( msg.startsWith("(w:",pos) )
            {
                if( (p=msg.indexOf(')',pos))<=0 || p>=len )
                    p=0;
                else p=Integer.parseInt(msg.substring(pos+3,p));
                width=( p>GameCanvas.screenWidth ? GameCanvas.screenWidth : p ); 
            }
            else  // 一直读到最后
            {
                text=msg.substring(pos,len);
                break;
            }
            pos=msg.indexOf(')',pos)+1;
        }

        if( text!=null )
        {
            if( text.length()>maxChars ) text=text.substring(0,maxChars);
            layoutLines(text);
        }
    } // parse


    public void layoutLines(String s)
    {
        text=s;

        if( s.length()>=200 ) // 若超长则截断
            s=s.substring(0,196)+"...";

        int p=0;
        height=0;
        Vector vector = new Vector();
        RichTextLayout line;
        while( p<s.length() )
        {
            line=new RichTextLayout();
            p=line.layout(s, p, width-2, '9', '9');
            height+=line.lineHeight;
            vector.addElement(line);
        }
        if( height==0 ) height=GameCanvas.fontHeight;

        height-=2;
        lines=new RichTextLayout[vector.size()];
        vector.copyInto(lines);
    }


    public void paint(Graphics g,int x,int y,int selected,boolean lineMode)
    { 
        int dy=y;

        if( this.index==selected ) // 对当前信息高亮显示
        {
            g.setClip(x,y,width,height);
            g.setColor(0x30d0ff);
            g.fillRect(x,y,width,height);
        }

        if( lines!=null )
        { 
            for( int i=0; i<lines.length; i++ )
            {
                lines[i].draw(g,0xffffff,x+2,dy,false);
                dy+=lines[i].lineHeight;
            }
        }
            
        g.setClip(x,y,width,height);
        g.setColor(0xffffff); // 白色

        if( lineMode ) // 选中的画一条横线即可
        {
            g.drawLine(x,y+height-1,x+width,y+height-1);
        }
        else
        {
            g.drawRect(x,y,width-1,height-1);
        }
    }


    // 去掉控制字符后的文本
    public String toString()
    {
        StringBuffer buf=new StringBuffer("\35");

        if( text!=null )
            buf.append(text);

        for( int i=1; i<buf.length(); i++ )
        {
            if( buf.charAt(i)<32 )
            {
                buf.deleteCharAt(i);
                i--;
            }
        }
        return buf.toString();
    }
}
