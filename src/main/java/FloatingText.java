import javax.microedition.lcdui.Graphics;

// 飘动的文字或数字动画
public final class FloatingText
{
    public String label;
    public String numberText;
    public byte digitRow;
    public int x, y;
    public int labelWidth;
    public int targetX, targetY;
    public int step;
    public int easing=0; // 1表示缓动；0不表示
    public int period=1;

    public static byte[][] BOUNCE_OFFSETS = {{3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1,
        3, -2, 3, -3}, {3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15}, {6, 6, 5,
        4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8}, {2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2,
        -1, 2, 0, 2, 0}};

    public byte arcIndex=-1;
    public boolean reverse;

    public final boolean drawAndAdvance(Graphics g, int tick)
    {
        boolean finished=false;
        if(arcIndex>=0)
        {
            if(reverse) x+=BOUNCE_OFFSETS[arcIndex][step*2];
            else x-=BOUNCE_OFFSETS[arcIndex][step*2];
            y-=BOUNCE_OFFSETS[arcIndex][step*2+1];
            step++;
        }

        if(numberText!=null)
        {
            GameCanvas.instance.drawNumber(g, x, y, numberText, digitRow, -1);
        }else
        {
            g.setClip(x, y, labelWidth, 30);
            g.setColor(0x000000);
            g.drawString(label, x+1, y+1, Graphics.TOP|Graphics.LEFT);
            g.setColor(0xffffff);
            g.drawString(label, x, y, Graphics.TOP|Graphics.LEFT);
        }

        if(arcIndex>=0)
        {
            if(step*2>=BOUNCE_OFFSETS[arcIndex].length)
            { 
                finished=true; // 结束动画
            }

        }else if(tick%period == 0) 
        {
            if( easing>0 )
            {
                int dx=Math.abs(targetX-x);
                int dy=Math.abs(targetY-y);
                if(step>dx&&step>dy)
                    step=(dx > dy ? dx : dy);
                if( step>0 )
                {
                    x+=(targetX-x)/step;
                    y+=(targetY-y)/step;
                }
            }
            step--;
        }
        
        if(step==0 || (easing>0 && step<0)) finished=true; // 缓动的文字已到目标
        return finished;
    }

    /*
     * 计算文字宽度
     */
    public final int measureWidth()
    {
        if(numberText!=null) labelWidth=7*numberText.length();
        else labelWidth=GameCanvas.font.stringWidth(label);
        return labelWidth;
    }

}
