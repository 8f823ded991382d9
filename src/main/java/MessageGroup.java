import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 一组私聊信息（同一个来源），由 ChatManager 存在 RMS "ndshx2" 中，每组一条记录。
 * 记录格式：UTF fromId, UTF nickname, UTF level, int 条数,
 * 然后每条 UTF 时间, UTF 内容, UTF 标志（"1"=未读）。
 */
public final class MessageGroup
{
    public String fromId; // 来源
    public String nickname; // 名字
    public String level; // 等级
    public Vector messages; // String[3]: 0、时间 1、内容 2、标志
    public int unreadCount;
    public int recordId;
    public long latestTime;
    public long earliestTime;
    public boolean saved;


    /**
     * The field order here must match load. A null field, or a text longer than writeUTF allows,
     * makes this throw.
     */
    public byte[] toBytes() throws IOException
    {
        ByteArrayOutputStream bytes=new ByteArrayOutputStream();
        DataOutputStream out=new DataOutputStream(bytes);
        out.writeUTF(fromId);
        out.writeUTF(nickname);
        out.writeUTF(level);
        out.writeInt(messages.size());
        for( int i=0; i<messages.size(); i++ )
        {
            String so[]=(String[])messages.elementAt(i);
            out.writeUTF(so[0]);
            out.writeUTF(so[1]);
            out.writeUTF(so[2]);
        }
        out.close();
        return bytes.toByteArray();
    }


    public void load(byte b[],int recordId) throws IOException
    {
        DataInputStream in=new DataInputStream(new ByteArrayInputStream(b));
        fromId=in.readUTF();
        nickname=in.readUTF();
        level=in.readUTF();
        int n=in.readInt();
        messages=new Vector();
        unreadCount=0;
        for( int i=0; i<n; i++ )
        {
            String so[]=new String[3];
            so[0]=in.readUTF();
            so[1]=in.readUTF();
            so[2]=in.readUTF();
            messages.addElement(so);
            // A time that is not a number throws NumberFormatException, which is not an
            // IOException.
            long time=Long.parseLong(so[0]);
            // latestTime and earliestTime are not reset, so they start from their current values.
            // On a new group both are 0, so only replies push earliest below 0: times 5 and -3
            // give 5 and -3.
            if( time>latestTime )
                latestTime=time;
            if( time<earliestTime ) // 自己的回复用负数时间
                earliestTime=time;
            if( "1".equals(so[2]) )
                unreadCount++;
        }
        this.recordId=recordId;
        // The group now matches its stored record.
        saved=true;
    }
}
