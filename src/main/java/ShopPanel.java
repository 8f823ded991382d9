import java.util.Vector;

// The shop of <sell>. Its format:
//   <sell[(tou:N)]>[TITLE\035][CMD]GOODS|[CMD]GOODS...
// The goods are shown as a menu (with the header options kept in header); choosing one asks
// for a number, then CMD+" "+NUMBER is sent. The menu and the number box come back to the shop
// as the local commands "sell I" and "sell I NUMBER" (I counts from 1).
public final class ShopPanel {
   public String header;
   public String title;
   public Vector commands;
   public Vector goods;

   public final void parse(String command) {
      // 62 is '>' and 29 is the \035 ending TITLE. "<sell>Shop\035[buy 1]Sword" gives headerEnd 5,
      // separator 10 and title "Shop". Without \035 the title is empty and goods start right after
      // '>'.
      int headerEnd = command.indexOf(62);
      int separator = command.indexOf(29, headerEnd);
      if(separator == -1) {
         this.title = "";
         separator = headerEnd;
      } else {
         this.title = command.substring(headerEnd + 1, separator);
      }

      // commands and goods run in step, so index I-1 of both belongs to item I.
      this.commands = new Vector();
      this.goods = new Vector();
      StringUtil.tokenize(command, separator + 1, "|[");
      String item;

      while((item = StringUtil.nextToken()) != null) {
         int close = item.indexOf("]");
         if(item.startsWith("[") && close > 0) {
            this.commands.addElement(item.substring(1, close));
            this.goods.addElement(item.substring(close + 1));
         }
      }

      this.showGoods();
   }

   private void showGoods() {
      StringBuffer menu = new StringBuffer().append("<menu").append(this.header).append(">").append(this.title);

      for(int i = 0; i < this.goods.size(); ++i) {
         menu.append("|[\u001bsell ").append(i + 1).append("]").append((String)this.goods.elementAt(i));
      }

      GameCanvas.messageQueue.addElement(menu.toString());
   }

   public final byte handleCommand(String command) {
      int space = command.indexOf(32, 5);
      if(space == -1) {
         GameCanvas.messageQueue.addElement(new StringBuffer().append("<input(box)(num)(4)(x:\u001b").append(command).append(" )>").append((String)this.goods.elementAt(Integer.parseInt(command.substring(5)) - 1)).append("\u001d1").toString());
      } else {
         String count = command.substring(space + 1);
         // An empty number, or one starting with \035, shows the goods again instead of sending.
         if(count.length() == 0 || count.charAt(0) == 29) {
            this.showGoods();
         } else {
            // With commands[1] = "buy 7", "sell 2 5" sends "buy 7 5".
            GameCanvas.sendMessage(new StringBuffer().append((String)this.commands.elementAt(Integer.parseInt(command.substring(5, space)) - 1)).append(" ").append(count).toString());
         }
      }

      return (byte)1;
   }
}
