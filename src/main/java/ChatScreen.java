import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class ChatScreen implements Renderable {
   public boolean broadcastActive;
   public boolean popupShown;
   public byte chatMode;
   public RichTextLayout title;
   public ChatChannels channels;
   public MenuPanel broadcastPanel;
   public MenuPanel quickMessagePanel;
   public ChatManager messenger;
   public ShopPanel shop;
   public int broadcastTick;
   public Vector layers;
   public Vector marqueeQueue;
   public RichTextLayout marquee;
   public int marqueeX;
   public int marqueeY;
   public int marqueeState;
   public boolean loggedIn;
   public MapPilot pilot;
   public String pilotMenu;
   public String[] autoConnect = null;
   private int pluginCountdown = -1;

   public ChatScreen() {
      this.layers = new Vector();
      this.channels = new ChatChannels();
      this.broadcastPanel = new MenuPanel(6);
      this.broadcastPanel.state = -3;
      this.quickMessagePanel = new MenuPanel(7);
      this.marqueeQueue = new Vector();
      this.messenger = new ChatManager();
      this.messenger.refresh();
   }

   public final int keyPressed(int key) {
      // '*' key
      if(key == Canvas.KEY_STAR) {
         if(this.pilot != null) {
            this.pilot.expanded = !this.pilot.expanded;
            return -1000;
         }

         if(!(GameCanvas.currentScreen instanceof BattleScreen)) {
            GameCanvas.nameDisplayMode++;
            if(GameCanvas.nameDisplayMode >= 3) {
               GameCanvas.nameDisplayMode = 0;
            }

            return -1000;
         }

         GameCanvas.hideBattleNames = !GameCanvas.hideBattleNames;
      } else {
         // '#' key
         if(key == Canvas.KEY_POUND) {
            if(!GameCanvas.blockInput) {
               if(this.messenger.unreadCount > 0 && this.loggedIn && this.chatMode == 0 && this.messenger.state == 0) {
                  this.messenger.viewing = true;
                  this.messenger.refresh();
                  GameCanvas.messageQueue.addElement(new StringBuffer().append("<imAcc ").append(this.messenger.lastUnreadFromId).append(" look").toString());
               } else if(this.messenger.state != 2) {
                  this.cycleChatMode();
                  this.messenger.viewing = false;
               } else {
                  this.chatMode = 0;
                  this.messenger.state = 0;
                  this.messenger.close();
                  this.messenger.viewing = false;
               }
            }

            return -1000;
         }

         if(this.layers.size() > 0 && (key = ((Renderable)this.layers.lastElement()).keyPressed(key)) == -1000) {
            return -1000;
         }
      }

      return key;
   }

   public final int[] pointerPressed(int[] point) {
      if(point != null && this.chatMode == 1 && GameCanvas.isInRect(point, 0, GameCanvas.screenHeight + 30, 40, 30)) {
         this.keyPressed(Canvas.KEY_NUM7);
      }

      if(this.layers.size() > 0) {
         ((Renderable)this.layers.lastElement()).pointerPressed(point);
         return null;
      } else {
         return point;
      }
   }

   public final void draw(Graphics g) {
      if(this.broadcastActive && this.chatMode == 0 && this.broadcastPanel.items.size() > 0) {
         if(this.broadcastTick == 30 || this.broadcastTick > 39) {
            if(this.broadcastTick > 39) {
               this.broadcastTick = 31;
            }

            this.broadcastPanel.items.removeElementAt(0);
            int height = 0;

            for(int line = 0; line < (this.broadcastPanel.items.size() > 6?6:this.broadcastPanel.items.size()); ++line) {
               height += ((RichTextLayout)this.broadcastPanel.items.elementAt(line)).lineHeight;
            }

            this.broadcastPanel.top = GameCanvas.screenHeight - height;
         }

         if(this.broadcastPanel.items.size() == 0) {
            this.broadcastTick = 0;
            this.broadcastPanel.contentHeight = 0;
            this.broadcastActive = false;
         } else {
            this.broadcastPanel.draw(g);
         }

         ++this.broadcastTick;
      }

      if(this.layers.size() > 0) {
         int size = this.layers.size();

         for(int index = 0; index < this.layers.size(); ++index) {
            // only the two topmost layers are painted
            if(index >= this.layers.size() - 2) {
               ((Renderable)this.layers.elementAt(index)).draw(g);
               if(this.layers.size() < size) {
                  --index;
                  size = this.layers.size();
               }
            }
         }
      }

      if(this.marqueeQueue.size() > 0 && this.marquee == null) {
         this.marquee = (RichTextLayout)this.marqueeQueue.elementAt(0);
         this.marqueeQueue.removeElementAt(0);
         this.marqueeState = 0;
         this.marqueeY = -this.marquee.lineHeight;
         this.marqueeX = 0;
      }

      if(this.marquee != null) {
         if(this.marqueeY < 0) {
            this.marqueeY += 2;
         } else if(this.marqueeState >= 0) {
            ++this.marqueeState;
            if(this.marqueeState > 15) {
               this.marqueeState = -1;
            }
         }

         if(this.marqueeState == -1) {
            if(this.marqueeX + this.marquee.lineWidth > GameCanvas.screenWidth) {
               this.marqueeX -= 8;
            } else {
               this.marqueeState = -20;
            }
         }

         GameCanvas.instance.drawTiledBackground(g, "tou5", 0, this.marqueeY, GameCanvas.screenWidth, this.marquee.lineHeight);
         this.marquee.draw(g, 0xFFFFFF, this.marqueeX, this.marqueeY, false);
         if(this.marqueeState <= -10) {
            --this.marqueeState;
            if(this.marqueeState < -20) {
               this.marquee = null;
            }
         } else if(this.marqueeState < 0 && this.marqueeX + this.marquee.lineWidth <= GameCanvas.screenWidth) {
            this.marqueeState = -10;
         }
      }

      if(this.layers.size() == 0) {
         int titleY = this.marquee != null?this.marquee.lineHeight:0;
         if(this.title != null) {
            this.title.draw(g, 0, 1, titleY + 1, false);
         }

         if(this.messenger.unreadCount > 0 && this.loggedIn) {
            if(GameCanvas.tickCount % 8 > 3) {
               GameCanvas.instance.drawIcon(g, GameCanvas.screenWidth - 20, titleY, 23);
            } else {
               GameCanvas.instance.drawIcon(g, GameCanvas.screenWidth - 20, titleY, 42);
            }
         }
      }

      if(this.pluginCountdown >= 0) {
         int x = GameCanvas.tickCount % 60 - 30 > 0?GameCanvas.screenWidth - 64 - (GameCanvas.tickCount % 60 - 30) * 2:GameCanvas.screenWidth - 64 - 60 + GameCanvas.tickCount % 60 * 2;
         int bob = GameCanvas.tickCount % 6 - 3;
         g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         g.drawImage(GameCanvas.getCachedImage("deplugin"), x, 30 + bob, Graphics.TOP | Graphics.LEFT);
         int seconds;
         int minutes;
         if((minutes = (seconds = this.pluginCountdown / 10) / 60) > 0) {
            GameCanvas.instance.drawNumber(g, x - 1, 70 + bob, new StringBuffer().append("").append(minutes).toString(), 2, 2);
         }

         GameCanvas.instance.drawNumber(g, x + 31, 70 + bob, new StringBuffer().append("").append(seconds % 60).toString(), 2, 2);
         --this.pluginCountdown;
      }

   }

   public final byte handleCommands(Vector commands) {
      int index = 0;
      while(index < commands.size()) {
         Object entry = commands.elementAt(index);
         byte result = 0;
         if(!entry.getClass().isArray()) {
            result = this.handleCommand((String)entry);
         }

         if(result != 0) {
            if(commands.size() > index) {
               commands.removeElementAt(index);
            }

            if(result < 0) {
               return result;
            }

            continue;
         }

         ++index;
      }

      return 0;
   }

   public final byte handleCommand(final String command) {
      if(command.startsWith("chl")) {
         int channel = command.charAt(3) - 48;
         int action;
         if((action = command.charAt(4) - 48) == 1) {
            ChatChannels.enabled[channel] = true;
         } else if(action == 2) {
            ChatChannels.enabled[channel] = false;
         }

         GameCanvas.tempSettings.put("channelSet", GameCanvas.buildChannelMenu());
         GameCanvas.sendMessage("\u001cchannelSet");
         GameCanvas.saveChannelStates();
         return (byte)1;
      }

      if(command.startsWith("<r>")) {
         return (byte)0;
      }

      if(command.startsWith("<faces>") && GameCanvas.textInput != null) {
         GameCanvas.setCurrentDisplayable(GameCanvas.textInput);
      }

      if(command.startsWith("<chatgoods>") && GameCanvas.textInput != null) {
         GameCanvas.setCurrentDisplayable(GameCanvas.textInput.currentForm);
         if(command.length() > 11) {
            StringUtil.tokenize(command, 11, "|");
            TextInputCanvas.goodsKeyword = StringUtil.nextToken();
            TextInputCanvas.goodsId = StringUtil.nextToken();
            TextInputCanvas.goodsName = StringUtil.nextToken();
            GameCanvas.textInput.fields[0].setString(new StringBuffer().append(GameCanvas.textInput.fields[0].getString()).append(TextInputCanvas.goodsKeyword).toString());
         }
      }

      if(command.startsWith("<a>")) {
         return (byte)0;
      }

      if(command.startsWith("map ")) {
         return this.pilot == null?(byte)1:this.pilot.handleMapCommand(command);
      }

      if(command.startsWith("<msg")) {
         this.showChannelMessage(command);
      } else if(command.startsWith("<cnt>")) {
         GameCanvas.waitTicks = -1;
         GameCanvas.inputLocked = false;
         TransitionScreen.dismiss();
      } else if(command.startsWith("<pmg")) {
         if(!GameCanvas.blockInput && GameMap.waitCountdown <= 0) {
            GameCanvas.waitTicks = -1;
            GameCanvas.inputLocked = false;
            return this.showPopup(command);
         }

         return (byte)0;
      } else if(command.startsWith("<qmsg")) {
         GameCanvas.waitTicks = -1;
         this.showQuickMessage(this.quickMessagePanel, command, true);
      } else if(command.startsWith("<lucky")) {
         GameCanvas.waitTicks = -1;
         this.showLucky(command);
      } else if(command.startsWith("<menu")) {
         GameCanvas.waitTicks = -1;
         GameCanvas.inputLocked = false;
         this.showMenu(command, true);
      } else if(command.startsWith("<sell")) {
         this.shop = new ShopPanel();
         if(command.startsWith("(tou:", 5)) {
            this.shop.header = command.substring(5, command.indexOf(")", 5) + 1);
         } else {
            this.shop.header = "";
         }

         this.shop.parse(command);
      } else if(command.startsWith("<pop")) {
         MenuPanel.goBack(null, command.charAt(5));
      } else if(command.startsWith("<input")) {
         GameCanvas.waitTicks = -1;
         GameCanvas.textInput = new TextInputCanvas();
         GameCanvas.textInput.showTemplate(command);
      } else if(command.startsWith("<smg")) {
         this.addMarquee(command, '1');
      } else if(command.startsWith("<pilot>")) {
         if(command.startsWith("delete", 7)) {
            this.layers.removeElement(this.pilot);
            this.pilot = null;
         } else if(command.startsWith("menu:", 7)) {
            this.pilotMenu = command.substring(12);
         }
      } else if(command.startsWith("<title")) {
         this.title = new RichTextLayout();
         this.title.layout(command.substring(command.indexOf(">") + 1), 0, 1000, '9', '0');
      } else if(command.startsWith("<table(cells:")) {
         CellMenu cellMenu;
         if((cellMenu = new CellMenu()).parse(command)) {
            this.layers.addElement(cellMenu);
         }

         return (byte)1;
      } else if(command.startsWith("<note>")) {
         if(command.length() < 8) {
            GameCanvas.instance.pendingMessages.removeAllElements();
         } else {
            StringUtil.tokenize(command, 6, "\u001d");
            String note;
            while((note = StringUtil.nextToken()) != null) {
               GameCanvas.instance.pendingMessages.addElement(note);
            }

            GameCanvas.instance.pendingMessages.trimToSize();
         }
      } else if(command.startsWith("<cid")) {
         GameCanvas.sessionId = command.substring(5);
         GameCanvas.sessionKey = 0;

         for(int index = 0; index < GameCanvas.sessionId.length(); ++index) {
            GameCanvas.sessionKey += GameCanvas.sessionId.charAt(index);
         }
      } else if(command.startsWith("<login")) {
         String loginId = null;
         int start = command.indexOf(62) + 1;
         int separator;
         if((separator = command.indexOf(124, start)) > 0) {
            loginId = command.substring(separator + 1);
            GameCanvas.loginTarget = command.substring(start, separator);
         } else {
            GameCanvas.loginTarget = command.substring(start);
         }

         if(this.layers.size() > 0) {
            this.layers.removeAllElements();
            this.popupShown = false;
         }

         this.chatMode = 0;
         this.messenger.state = 0;
         GameCanvas.sessionActive = false;
         GameCanvas.lastLoginId = loginId;
         GameCanvas.loginProgress = 133;
         GameCanvas.sendLogin();
         return (byte)-1;
      } else if(command.startsWith("<cover")) {
         GameCanvas.networkThread = null;
         this.title = null;
         System.gc();
         GameCanvas.instance.mainScreen = new CoverScreen();
         GameCanvas.currentScreen = GameCanvas.instance.mainScreen;
      } else if(command.startsWith("<quitgame")) {
         GameCanvas.stopped = true;
      } else if(command.startsWith("<ua>finish")) {
         GameCanvas.messageQueue.addElement("<r>finish_getua");
         if(!this.loggedIn) {
            this.layers.removeAllElements();
            this.popupShown = false;
            GameCanvas.waitTicks = -1;
         }

         if(command.endsWith("_0")) {
            GameCanvas.messageQueue.addElement("<pmg>\u8054\u7f51\u6d4b\u8bd5\u6210\u529f");
            GameCanvas.settings.put("ua_finish", "yes");
         }

         return (byte)-1;
      } else if(command.startsWith("<jump>timeout")) {
         return (byte)1;
      } else if(command.startsWith("<photo")) {
         GameCanvas.waitTicks = -1;
         (new PhotoUploader()).startCamera();
      } else if(command.startsWith("<clrp")) {
         GameCanvas.resourceCache.remove(command.substring(6));
      } else if(command.startsWith("<clr")) {
         this.messenger.state = 0;
         this.chatMode = 0;
      } else if(command.startsWith("<cach")) {
         int separator;
         if((separator = command.indexOf(58, 7)) > 0) {
            String key = command.substring(7, separator);
            String value = command.substring(separator + 1);
            if('e' == command.charAt(5)) {
               GameCanvas.settings.put(key, value);
            } else {
               GameCanvas.tempSettings.put(key, value);
            }
         } else {
            GameCanvas.sendMessage(new StringBuffer().append("\u001c").append(command.substring(7)).toString());
         }
      } else if(command.startsWith("<log_suc")) {
         this.loggedIn = true;
         if(!(GameCanvas.currentScreen instanceof GameMap)) {
            GameCanvas.instance.mainScreen = null;
            GameCanvas.currentScreen = new GameMap();
         }

         System.gc();
         return (byte)-1;
      } else if(command.startsWith("<newproxy")) {
         GameCanvas.settings.put("newproxy", command);
      } else if(command.startsWith("<newacc")) {
         int separator = command.indexOf(":");
         String user = command.substring(8, separator);
         String password = command.substring(separator + 1);
         GameCanvas.settings.put("usr", user);
         GameCanvas.settings.put("pwd", password);
         GameCanvas.saveSettings();
      } else if(command.startsWith("<setv>")) {
         if(command.length() > 6) {
            GameCanvas.settings.put("ver", command.substring(6));
         }

         GameCanvas.saveSettings();
      } else if(command.startsWith("<down>")) {
         GameCanvas.networkThread = null;

         try {
            GameCanvas.midlet.platformRequest(command.substring(6));
         } catch (ConnectionNotFoundException e) {
            ;
         }

         GameCanvas.stopped = true;
      } else if(command.startsWith("<netstop")) {
         GameCanvas.networkThread = null;
         GameCanvas.waitTicks = -1;
      } else if(command.startsWith("<sms(")) {
         (new Thread() {
            public final void run() {
               ChatScreen.runSms(ChatScreen.this, command);
            }
         }).start();
      } else if(command.startsWith("<echo>")) {
         GameCanvas.sendMessage(command.substring(6));
      } else if(command.startsWith("<setting")) {
         if(command.charAt(8) >= '0' && command.charAt(8) < '5') {
            int mode = command.charAt(8) - 48;
            String[] modeNames = new String[]{"\u7f51\u7edcA", "\u7f51\u7edcB", "\u9ad8\u901f1", "\u9ad8\u901f2", "\u8bbe\u7f6e\u8bf4\u660e"};
            if(mode == 4) {
               GameCanvas.messageQueue.addElement("<pmg>\u9ad8\u901f1\uff1a\u6700\u5e38\u7528\u6700\u5feb\u7684\u7f51\u7edc\u8fde\u63a5\u65b9\u5f0f\uff0c\u63a8\u8350\u6240\u6709\u624b\u673a\u7528\u6237\u4f7f\u7528\u3002\u001a\u9ad8\u901f2\uff1a\u4ec5nokia6020\u7c7b\u7684\u673a\u578b\u53ef\u4ee5\u9009\u7528\u001a\u7f51\u7edcA\uff1a\u8f83\u4e3a\u9002\u5408\u5317\u4eac\u5730\u533a\u4f7f\u7528\u7684\u6162\u901f\u7f51\u7edc\u001a\u7f51\u7edcB\uff1a\u8f83\u4e3a\u9002\u5408\u5e7f\u4e1c\u6c5f\u6d59\u7b49\u5730\u7528\u6237\u4f7f\u7528\u7684\u6162\u901f\u7f51\u7edc\u001a\u63a8\u8350\u5c1d\u8bd5\u987a\u5e8f \u9ad8\u901f1>\u7f51\u7edcA>\u7f51\u7edcB>\u9ad8\u901f2\uff0c\u6a21\u62df\u5668\u7528\u6237\u5efa\u8bae\u9009\u7528\u7f51\u7edcB\u8fde\u63a5\u3002");
            } else {
               GameCanvas.connectionMode = mode;
               GameCanvas.messageQueue.addElement(new StringBuffer().append("<pmg(x:\u001b)>\u4f60\u9009\u62e9\u4e86").append(modeNames[GameCanvas.connectionMode]).append("\uff0c\u5982\u679c\u6b64\u8fde\u63a5\u65e0\u6cd5\u8fdb\u5165\u6e38\u620f\uff0c\u8bf7\u518d\u5c1d\u8bd5\u5176\u4ed6\u8fde\u63a5\u65b9\u5f0f\u3002").toString());
            }

            GameCanvas.settings.put("setting", new StringBuffer().append("").append(GameCanvas.connectionMode).toString());
            GameCanvas.saveSettings();
         }
      } else if(command.startsWith("<im")) {
         return this.messenger.handleCommand(command);
      } else if(command.startsWith("sell")) {
         return this.shop.handleCommand(command);
      } else if(command.startsWith("<setStarKey>")) {
         GameCanvas.settings.put("setStarKey", command.substring(12));
         GameCanvas.saveSettings();
      } else if(command.startsWith("<getua>")) {
         String url = null;
         if(command.length() > 10) {
            url = command.substring(9);
         }

         requestClientUa(command.charAt(7) - 48, url);
      } else if(command.startsWith("<wapcz>")) {
         Vector urls = new Vector();
         StringUtil.tokenize(command, 7, "|");
         boolean first = true;
         String url;

         while((url = StringUtil.nextToken()) != null) {
            // only the first address carries the user name
            if(first) {
               url = new StringBuffer().append(url).append("&tdusrname=").append(StringUtil.urlEncode((String)GameCanvas.settings.getAndTouch("usr", GameCanvas.tickCount))).toString();
            }

            urls.addElement(url);
            first = false;
         }

         GameCanvas.waitTicks = 60;
         new RequestTask(urls, "cz", 0, 0L);
      } else if(command.startsWith("<mp>")) {
         return openPilot(command.substring(4));
      } else if(command.startsWith("<wg>")) {
         if(command.length() > 4) {
            this.pluginCountdown = Integer.parseInt(command.substring(4)) * 10;
         } else {
            this.pluginCountdown = -1;
         }
      } else if(command.startsWith("<channel>")) {
         this.channels.setChannels(command.substring(9));
      } else if(command.startsWith("<autoConn>")) {
         if(command.length() < 12) {
            this.autoConnect = null;
         } else {
            this.autoConnect = new String[3];
            StringUtil.tokenize(command, 10, ",");

            for(int index = 0; index < 3; ++index) {
               this.autoConnect[index] = StringUtil.nextToken();
            }
         }
      } else {
         Object layer;
         if(command.startsWith("<page")) {
            OptionMenu page = new OptionMenu(GameCanvas.display);
            layer = page;
            page.parse(command);
         } else {
            if(command.startsWith("<id4login>")) {
               GameCanvas.lastLoginId = command.substring(10);
               return (byte)1;
            }

            if(!command.startsWith("<card")) {
               return (byte)1;
            }

            layer = new CardListScreen(command);
            if(GameCanvas.currentScreen instanceof GameMap) {
               ((CardListScreen)layer).player = ((GameMap)GameCanvas.currentScreen).player;
            }
         }

         this.layers.addElement(layer);
      }

      return (byte)1;
   }

   private static byte openPilot(String text) {
      MapPilot mapPilot;
      (mapPilot = new MapPilot()).parse(text);
      GameCanvas.gameView.layers.removeElement(GameCanvas.gameView.pilot);
      GameCanvas.gameView.layers.addElement(GameCanvas.gameView.pilot = mapPilot);
      return (byte)1;
   }

   private static void requestClientUa(int mode, String url) {
      Vector urls = new Vector();
      if(url != null) {
         urls.addElement(url);
      } else {
         String baseUrl = "http://wap.portal.example/td/idxkd.jsp";
         String version;
         String fullUrl;
         if((version = GameCanvas.getVersionString(null)).length() < 30) {
            fullUrl = new StringBuffer().append(baseUrl).append("?ver=").append(version).toString();
         } else {
            fullUrl = new StringBuffer().append(baseUrl).append("?ver=0").toString();
         }

         urls.addElement(fullUrl);
      }

      new RequestTask(urls, "CLIENTUA", mode, 120000L);
   }

   public final byte showChannelMessage(String message) {
      String text = message.substring(findHeaderEnd(message) + 1);
      int tagIndex;
      if((tagIndex = message.indexOf("(im:")) > 0 && tagIndex < message.indexOf(">")) {
         this.messenger.handleTag(message, true);
      } else if(this.messenger.state > 0 && this.chatMode > 0) {
         this.addMarquee(message, '9');
      }

      int channel = this.channels.channelOf(message);
      String goodsInfo = null;
      String senderName = null;
      String goodsId = null;
      if(this.channels.keys != null) {
         message.indexOf("(id:");
         if(message.indexOf("(goodsid:") != -1) {
            String goods;
            int separator = (goods = message.substring(message.indexOf("id:") + 3, message.indexOf(")", message.indexOf("id:")))).indexOf("|");
            goodsId = goods.substring(0, separator);
            goodsInfo = goods.substring(separator + 1);
         }

         if(message.indexOf("(name:") != -1) {
            senderName = message.substring(message.indexOf("name:") + 5, message.indexOf(")", message.indexOf("name:")));
         }

         if(channel == -1 || ChatChannels.enabled[channel]) {
            this.broadcastPanel.appendItems(text, '9', GameCanvas.screenWidth);
            if(!this.broadcastActive) {
               this.broadcastPanel.top = GameCanvas.screenHeight;
               this.broadcastPanel.bottom = GameCanvas.screenHeight;
               this.broadcastPanel.width = GameCanvas.screenWidth;
               this.broadcastPanel.x = 0;
               this.broadcastActive = true;
            }
         }
      }

      if(channel != -1) {
         this.channels.addMessage(text, '9', GameCanvas.screenWidth - 16, channel, goodsInfo, senderName, goodsId);
      }

      int height = 0;

      for(int line = 0; line < (this.broadcastPanel.items.size() > 6?6:this.broadcastPanel.items.size()); ++line) {
         height += ((RichTextLayout)this.broadcastPanel.items.elementAt(line)).lineHeight;
      }

      this.broadcastPanel.top = GameCanvas.screenHeight - height;
      return (byte)1;
   }

   public final void showQuickMessage(MenuPanel panel, String message, boolean show) {
      int headerEnd = findHeaderEnd(message);

      for(int pos = 5; pos > 0 && pos < headerEnd; pos = message.indexOf(41, pos) + 1) {
         if(message.startsWith("(c:", pos)) {
            String commandList = message.substring(pos + 3, message.indexOf(41, pos));
            Vector commandItems = new Vector();
            StringUtil.tokenize(commandList, 0, "|[");
            String item;

            while((item = StringUtil.nextToken()) != null) {
               commandItems.addElement(item);
            }

            if(commandItems.size() > 0) {
               panel.commands = new String[commandItems.size()];
               commandItems.copyInto(panel.commands);
            }
         } else if(message.startsWith("(x:", pos)) {
            panel.prefix = message.substring(pos + 3, message.indexOf(41, pos));
         } else if(message.startsWith("(clr)", pos)) {
            panel.items.removeAllElements();
            panel.contentHeight = 0;
            panel.top = 0;
            panel.bottom = 0;
            panel.commands = null;
            panel.softKeys = null;
            panel.subMenu = null;
            panel.firstIndex = 0;
            panel.lastIndex = 0;
            this.messenger.state = 0;
            this.chatMode = 0;
         } else if(message.startsWith("(im:", pos)) {
            this.messenger.handleTag(message, true);
         }
      }

      int oldCount = panel.items.size();
      panel.contentHeight += panel.appendItems(message.substring(headerEnd + 1), '0', GameCanvas.screenWidth - 10);
      panel.bottom = GameCanvas.screenHeight - 21;
      if(panel.commands != null) {
         if(panel.commands.length == 2) {
            panel.softKeys = new String[4];
            int split = panel.commands[0].indexOf(93);
            panel.softKeys[0] = panel.commands[0].substring(1, split);
            panel.softKeys[1] = panel.commands[0].substring(split + 1);
            int secondSplit = panel.commands[1].indexOf(93);
            panel.softKeys[2] = panel.commands[1].substring(1, secondSplit);
            panel.softKeys[3] = panel.commands[1].substring(secondSplit + 1);
            panel.commands = null;
         } else {
            panel.softKeys = new String[4];
            panel.softKeys[0] = "";
            panel.softKeys[1] = "\u83dc\u5355";
            panel.softKeys[2] = "";
            panel.softKeys[3] = "\u8fd4\u56de";
         }
      }

      panel.x = 15;
      panel.width = GameCanvas.screenWidth - 10;
      // keep the scroll position unless the panel was showing its last line
      if(panel.lastIndex > 0 && panel.lastIndex != oldCount - 1) {
         return;
      }

      panel.lastIndex = panel.items.size() - 1;
      panel.firstIndex = panel.lastIndex;
      int space = panel.bottom - panel.top;
      panel.backgroundName = "tou7";

      while(panel.firstIndex > 0 && (space -= ((RichTextLayout)panel.items.elementAt(panel.firstIndex)).lineHeight) > GameCanvas.lineHeight) {
         panel.firstIndex--;
      }

      if(show && !this.layers.contains(panel)) {
         this.layers.addElement(panel);
      }
   }

   public final byte showPopup(String message) {
      if(this.popupShown) {
         return (byte)0;
      }

      MenuPanel panel = new MenuPanel(2);
      int headerEnd = findHeaderEnd(message);
      boolean keepPosition = false;

      for(int pos = 4; pos > 0 && pos < headerEnd; pos = message.indexOf(41, pos) + 1) {
         if(message.startsWith("(c:", pos)) {
            String keys;
            int split;
            if((split = (keys = message.substring(pos + 3, message.indexOf(41, pos))).indexOf(124)) > 0) {
               if(split < keys.length() - 1 && keys.charAt(split + 1) != '[') {
                  split = keys.indexOf(124, split + 1);
               }

               panel.softKeys = parseSoftKeys(keys.substring(0, split), keys.substring(split + 1));
            } else {
               panel.softKeys = parseSoftKeys(keys, "");
            }
         } else if(message.startsWith("(i)", pos)) {
            panel.type = 4;
            panel.state = 0;
            panel.kind = 0;
         } else if(message.startsWith("(x:", pos)) {
            panel.prefix = message.substring(pos + 3, message.indexOf(41, pos));
         } else if(message.startsWith("(g:", pos)) {
            panel.grade = message.charAt(pos + 3);
         } else if(message.startsWith("(im:", pos)) {
            this.messenger.handleTag(message, true);
         } else if(message.startsWith("(_)", pos)) {
            keepPosition = true;
         } else if(message.startsWith("(t:", pos)) {
            panel.align = message.charAt(pos + 3);
         } else if(message.startsWith("(a)", pos)) {
            panel.dirty = true;
         } else if(message.startsWith("(w)", pos)) {
            panel.animating = true;
            panel.frameCounter = 0;
         } else if(message.startsWith("(tou:", pos)) {
            panel.backgroundName = message.substring(pos + 5, message.indexOf(")", pos));
            if(!"3".equals(panel.backgroundName) && !"5".equals(panel.backgroundName) && !"7".equals(panel.backgroundName)) {
               panel.backgroundName = null;
            } else {
               panel.backgroundName = new StringBuffer().append("tou").append(panel.backgroundName).toString();
            }
         } else if(message.startsWith("(u)", pos)) {
            panel.hasArrows = true;
         } else if(message.startsWith("(l:", pos)) {
            panel.backTarget = message.substring(pos + 3, message.indexOf(41, pos));
         } else if(message.startsWith("(r:", pos)) {
            panel.forwardTarget = message.substring(pos + 3, message.indexOf(41, pos));
         } else if(message.startsWith("(cc:", pos)) {
            String commandList = message.substring(pos + 4, message.indexOf(41, pos));
            Vector commandItems = new Vector();
            StringUtil.tokenize(commandList, 0, "|[");
            String item;

            while((item = StringUtil.nextToken()) != null) {
               commandItems.addElement(item);
            }

            if(commandItems.size() > 0) {
               panel.commands = new String[commandItems.size()];
               commandItems.copyInto(panel.commands);
            }

            panel.softKeys = parseSoftKeys("[]{ok}\u64cd\u4f5c", "[cl]{del}\u8fd4\u56de");
         }
      }

      if(panel.grade == '\0') {
         GameCanvas.menuStack.removeAllElements();
      } else if(panel.grade == 'X') {
         panel.grade = '\0';
      } else {
         GameCanvas.pushMenu(message, panel.grade);
      }

      panel.x = 18;
      panel.width = GameCanvas.screenWidth - panel.x * 2;
      int separator = message.indexOf(29, headerEnd);
      int channel = this.channels.channelOf(message);
      if(separator > -1) {
         panel.header = new RichTextLayout();
         String headerText = message.substring(headerEnd + 1, separator);
         panel.header.layout(headerText, 0, 10000, '0', '0');
         panel.headerHeight = panel.header.lineHeight + 5;
         panel.contentHeight += panel.headerHeight;
         if(channel != -1) {
            this.channels.addMessage(headerText, '9', GameCanvas.screenWidth - 16, channel, null, "a", null);
         }

         headerEnd = separator;
      } else {
         panel.header = null;
         panel.kind = 1;
      }

      String body = message.substring(headerEnd + 1);
      panel.contentHeight += panel.appendItems(body, '0', panel.width);
      if(channel != -1) {
         this.channels.addMessage(body, '9', GameCanvas.screenWidth - 16, channel, null, "a", null);
      }

      panel.bottom = GameCanvas.screenHeight - 35;
      if(panel.type == 4) {
         panel.top = 8;
         if(panel.softKeys == null) {
            panel.softKeys = parseSoftKeys("[\u001b]\u7ee7\u7eed", null);
         }
      } else {
         if(panel.contentHeight > GameCanvas.lineHeight * 3) {
            panel.top = panel.bottom - panel.contentHeight;
         } else {
            panel.top = panel.bottom - GameCanvas.lineHeight * 3;
            if(panel.header != null) {
               panel.top -= panel.headerHeight;
            }
         }

         int spare = GameCanvas.screenHeight - 35 - (panel.bottom - panel.top);
         if(panel.softKeys == null) {
            panel.title = "\u6309 5 \u952e\u7ee7\u7eed";
            spare -= GameCanvas.lineHeight;
         }

         if(!keepPosition && spare > 0) {
            panel.top -= spare / 2;
            panel.bottom -= spare / 2;
         }

         if(keepPosition && panel.title != null && panel.bottom > GameCanvas.screenHeight - 2 * GameCanvas.lineHeight - 5) {
            panel.top -= panel.bottom - (GameCanvas.screenHeight - 2 * GameCanvas.lineHeight - 5);
            panel.bottom = GameCanvas.screenHeight - 2 * GameCanvas.lineHeight - 5;
         }

         int minHeight = 3 * GameCanvas.lineHeight;
         if(panel.header != null) {
            minHeight += panel.header.lineHeight;
         }

         if(panel.softKeys == null) {
            minHeight += GameCanvas.lineHeight;
         }

         if(panel.bottom - panel.top < minHeight) {
            panel.top = panel.bottom - minHeight;
         } else {
            panel.top = panel.bottom - panel.contentHeight;
         }

         if(panel.top < 10) {
            panel.top = 10;
         }
      }

      this.popupShown = true;
      this.layers.addElement(panel);
      return (byte)1;
   }

   private void showLucky(String message) {
      ScrollPanel panel = new ScrollPanel();
      int headerEnd = findHeaderEnd(message);

      for(int pos = 6; pos > 0 && pos < headerEnd; pos = message.indexOf(")", pos) + 1) {
         if(message.startsWith("(tou:", pos)) {
            panel.backgroundName = message.substring(pos + 5, message.indexOf(")", pos));
            if(!"3".equals(panel.backgroundName) && !"5".equals(panel.backgroundName) && !"7".equals(panel.backgroundName)) {
               panel.backgroundName = null;
            } else {
               panel.backgroundName = new StringBuffer().append("tou").append(panel.backgroundName).toString();
            }
         }
      }

      int textStart = headerEnd + 1;
      int separator;
      if((separator = message.indexOf(29)) == -1) {
         separator = textStart;
      }

      panel.titleItem = new RichTextLayout();
      panel.titleItem.layout(message.substring(headerEnd + 1, separator), 0, 1000, '0', '0');
      StringUtil.tokenize(message, separator + 1, "|");
      String item;

      while((item = StringUtil.nextToken()) != null) {
         RichTextLayout entry;
         (entry = new RichTextLayout()).layout(item, 0, 1000, '0', '0');
         if(entry.lineHeight < 30) {
            entry.lineHeight = 30;
         }

         panel.items.addElement(entry);
      }

      this.layers.addElement(panel);
   }

   public final MenuPanel showMenu(String message, boolean show) {
      MenuPanel panel = new MenuPanel(3);
      int headerEnd = findHeaderEnd(message);
      boolean noNumbers = false;
      boolean shuffle = false;

      for(int pos = 5; pos > 0 && pos < headerEnd; pos = message.indexOf(")", pos) + 1) {
         if(message.startsWith("(c:", pos)) {
            String commandList = message.substring(pos + 3, message.indexOf(41, pos));
            Vector commandItems = new Vector();
            StringUtil.tokenize(commandList, 0, "|[");
            String item;

            while((item = StringUtil.nextToken()) != null) {
               commandItems.addElement(item);
            }

            if(commandItems.size() > 0) {
               panel.commands = new String[commandItems.size()];
               commandItems.copyInto(panel.commands);
            }
         } else if(message.startsWith("(x:", pos)) {
            panel.prefix = message.substring(pos + 3, message.indexOf(41, pos));
         } else if(message.startsWith("(sel:", pos)) {
            panel.selectedIndex = Integer.parseInt(message.substring(pos + 5, message.indexOf(")", pos)));
         } else if(message.startsWith("(g:", pos)) {
            panel.grade = message.charAt(pos + 3);
         } else if(message.startsWith("(s)", pos)) {
            panel.type = 31;
            panel.width = 0;
            panel.x = 17;
            panel.kind = 1;
            panel.state = 0;
         } else if(message.startsWith("(b)", pos)) {
            panel.secure = true;
            panel.state = 0;
         } else if(message.startsWith("(c)", pos)) {
            panel.locked = true;
            panel.state = 0;
         } else if(message.startsWith("(nonum)", pos)) {
            noNumbers = true;
         } else if(message.startsWith("(ran)", pos)) {
            shuffle = true;
         } else if(message.startsWith("(bg)", pos)) {
            panel.state = -1;
            panel.kind = 0;
         } else if(message.startsWith("(u)", pos)) {
            panel.hasArrows = true;
         } else if(message.startsWith("(t:", pos)) {
            panel.align = message.charAt(pos + 3);
         } else if(message.startsWith("(tou:", pos)) {
            panel.backgroundName = message.substring(pos + 5, message.indexOf(")", pos));
            if(!"3".equals(panel.backgroundName) && !"5".equals(panel.backgroundName) && !"7".equals(panel.backgroundName)) {
               panel.backgroundName = null;
            } else {
               panel.backgroundName = new StringBuffer().append("tou").append(panel.backgroundName).toString();
            }
         } else if(message.startsWith("(l:", pos)) {
            panel.backTarget = message.substring(pos + 3, message.indexOf(41, pos));
         } else if(message.startsWith("(r:", pos)) {
            panel.forwardTarget = message.substring(pos + 3, message.indexOf(41, pos));
         }
      }

      if(panel.grade == '\0') {
         if(show) {
            GameCanvas.menuStack.removeAllElements();
         }
      } else if(panel.grade == 'X') {
         panel.grade = '\0';
      } else {
         GameCanvas.pushMenu(message, panel.grade);
      }

      panel.x = 20;
      int itemsStart = headerEnd + 1;
      if(!message.startsWith("|[", headerEnd + 1)) {
         if((itemsStart = message.indexOf("|[", itemsStart)) == -1) {
            itemsStart = message.length();
         }
         panel.width = GameCanvas.screenWidth - panel.x * 2;
         int separator;
         if((separator = message.indexOf(29)) == -1) {
            separator = itemsStart;
         }

         panel.header = new RichTextLayout();
         panel.header.layout(message.substring(headerEnd + 1, separator), 0, 1000, '0', '0');
         if(panel.header.lineHeight < 20) {
            panel.header.lineHeight = 20;
         }

         panel.headerHeight = panel.header.lineHeight + 5;
         panel.contentHeight += panel.headerHeight;
         if(separator != itemsStart) {
            panel.contentHeight += panel.appendItems(message.substring(separator + 1, itemsStart), '0', panel.width);
         }

         panel.fixedCount = panel.items.size();
         panel.firstIndex = panel.fixedCount;
      }

      StringUtil.tokenize(message, itemsStart + 1, "|[");
      panel.itemCounter = 1;
      String item;

      while((item = StringUtil.nextToken()) != null) {
         RichTextLayout entry = new RichTextLayout();
         int close = item.indexOf("]");
         entry.text = item.substring(1, close);
         String label = item.substring(close + 1);
         if(!noNumbers && !shuffle) {
            // a tenth item that is also the last one is numbered 0
            if(StringUtil.source.indexOf(StringUtil.delimiter, StringUtil.position - 1) == -1 && panel.itemCounter == 10) {
               label = new StringBuffer().append("0.").append(label).toString();
            } else {
               label = new StringBuffer().append(panel.itemCounter).append(".").append(label).toString();
            }

            panel.itemCounter++;
         }

         entry.layout(label, 0, 1000, '0', '0');
         if(entry.lineHeight < 20) {
            entry.lineHeight = 20;
         }

         panel.contentHeight += entry.lineHeight;
         panel.items.addElement(entry);
         if(panel.width < entry.lineWidth) {
            panel.width = entry.lineWidth;
         }
      }

      if(panel.contentHeight < 80 && panel.type != 31) {
         panel.contentHeight = 80;
      }

      if(shuffle) {
         // swap a frame-dependent item into the first item slot
         int pick = GameCanvas.tickCount % (panel.items.size() - panel.fixedCount) + panel.fixedCount;
         Object picked = panel.items.elementAt(pick);
         panel.items.setElementAt(panel.items.elementAt(panel.fixedCount), pick);
         panel.items.setElementAt(picked, panel.fixedCount);
      }

      if(panel.width > GameCanvas.screenWidth - panel.x * 2) {
         panel.width = GameCanvas.screenWidth - panel.x * 2;
      }

      panel.top = 10;
      panel.bottom = panel.top + panel.contentHeight + 5;
      if(panel.bottom < 60) {
         panel.bottom = 60;
      }

      if(panel.bottom > GameCanvas.screenHeight - 30) {
         panel.bottom = GameCanvas.screenHeight - 30;
      }

      panel.softKeys = parseSoftKeys("[]{ok}\u786e\u5b9a", "[]{del}\u8fd4\u56de");
      if(panel.commands != null) {
         panel.softKeys[1] = "\u64cd\u4f5c";
      }

      if(panel.secure) {
         panel.softKeys = parseSoftKeys("[]{ok}\u786e\u5b9a", "[\u001bback]{del}\u8fd4\u56de");
      }

      if(panel.state == 0) {
         panel.kind = 1;
      }

      if(panel.type == 31) {
         panel.bottom = GameCanvas.screenHeight - 35;
         panel.x = 18;
         panel.top = panel.bottom - panel.contentHeight;
      }

      if(show) {
         this.layers.addElement(panel);
      }

      return panel;
   }

   private void addMarquee(String message, char color) {
      RichTextLayout line = new RichTextLayout();
      String text = message.substring(message.indexOf(">") + 1);
      line.layout(text, 0, 100000, color, color);
      int channel;
      if((channel = this.channels.channelOf(message)) != -1) {
         this.channels.addMessage(text, '9', GameCanvas.screenWidth - 16, channel, null, null, null);
      }

      this.marqueeQueue.addElement(line);
      if(this.marqueeQueue.size() > 10) {
         this.marqueeQueue.removeElementAt(0);
      }
   }

   // Splits "[action]{id}label" specs into action and label slots for the left and right soft keys.
   public static String[] parseSoftKeys(String left, String right) {
      String[] keys = new String[4];
      int close;
      if(left != null && (close = left.indexOf(93)) > 0 && close < left.length()) {
         keys[0] = left.substring(1, close);
         String rest;
         int brace;
         if((brace = (rest = left.substring(close + 1)).indexOf(125)) > 0) {
            keys[1] = rest.substring(brace + 1);
         } else {
            keys[1] = rest;
         }
      }

      int rightClose;
      if(right != null && (rightClose = right.indexOf(93)) > 0 && rightClose < right.length()) {
         keys[2] = right.substring(1, rightClose);
         String rest;
         int brace;
         if((brace = (rest = right.substring(rightClose + 1)).indexOf(125)) > 0) {
            keys[3] = rest.substring(brace + 1);
         } else {
            keys[3] = rest;
         }
      }

      return keys;
   }

   public static String[] parseSoftKeyPair(String spec) {
      int separator;
      if((separator = spec.indexOf(124)) > 0) {
         return parseSoftKeys(spec.substring(0, separator), spec.substring(separator + 1));
      }

      return parseSoftKeys(spec, "");
   }

   private static void sendSms(String command) {
      String replyPrefix = "sms10 ";
      int count = 1;
      int headerEnd = command.indexOf(62);

      for(int pos = 4; pos >= 0 && pos < headerEnd; pos = command.indexOf(41, pos) + 1) {
         if(command.startsWith("(x:", pos)) {
            replyPrefix = command.substring(pos + 3, command.indexOf(41, pos));
         } else if(command.startsWith("(", pos)) {
            count = Integer.parseInt(command.substring(pos + 1, command.indexOf(41, pos)));
         }
      }

      int separator = command.indexOf(58, headerEnd);
      String number = command.substring(headerEnd + 1, separator);
      String text = command.substring(separator + 1);
      int sent = 0;

      for(int attempt = 0; attempt < count; ++attempt) {
         MessageConnection connection = null;

         try {
            TextMessage message;
            (message = (TextMessage)(connection = (MessageConnection)Connector.open(new StringBuffer().append("sms://").append(number).toString())).newMessage("text")).setPayloadText(text);
            connection.send(message);
            connection.close();
            // the emulator platform is not counted as a sent message
            if(!"j2me".equals(System.getProperty("microedition.platform"))) {
               ++sent;
            }
         } catch (SecurityException e) {
            GameCanvas.messageQueue.addElement("<pmg>\u8bf7\u6ce8\u610f\uff0c\u60a8\u9009\u62e9\u4e86\u4e0d\u53d1\u9001\u77ed\u4fe1\uff0c\u90e8\u5206\u624b\u673a\u5728\u9000\u51fa\u6e38\u620f\u4e4b\u524d\uff0c\u65e0\u6cd5\u518d\u6b21\u7528\u77ed\u4fe1\u6362\u53d6\u91d1\u5e01\u3002\u91cd\u65b0\u8fdb\u5165\u6e38\u620f\u4e4b\u540e\u53ef\u6b63\u5e38\u6362\u53d6\u3002");
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if(connection != null) {
               try {
                  connection.close();
               } catch (IOException e) {
                  ;
               }
            }
         }
      }

      GameCanvas.sendMessage(new StringBuffer().append(replyPrefix).append(sent).append("/").append(count).toString());
   }

   // Index of the '>' closing the header tag, skipping over one nested tag.
   private static int findHeaderEnd(String text) {
      int close = text.indexOf(62);
      int nestedOpen;
      if((nestedOpen = text.indexOf(60, 1)) >= 0 && nestedOpen <= close) {
         int outerClose;
         if((outerClose = text.indexOf(62, close + 1)) > close) {
            return outerClose;
         }

         return close;
      }

      return close;
   }

   private void cycleChatMode() {
      if(!this.loggedIn) {
         return;
      }

      ++this.chatMode;
      if(this.chatMode > 2) {
         this.chatMode = 0;
      }

      if(this.chatMode == 1 && this.channels.names == null) {
         ++this.chatMode;
      }

      if(this.chatMode != 1) {
         this.layers.removeElement(this.channels);
      }

      if(this.chatMode != 2) {
         this.messenger.close();
      }

      if(this.chatMode == 1) {
         this.channels.selectedLines[ChatChannels.current] = this.channels.counts[ChatChannels.current] - 1;
         this.channels.messageCount = this.channels.messages[ChatChannels.current].size();
         this.channels.topLines[ChatChannels.current] = this.channels.messageCount - (GameCanvas.screenHeight - 20 - this.channels.headerHeight) / (GameCanvas.lineHeight < 20?20:GameCanvas.lineHeight);
         this.layers.addElement(this.channels);
         if(this.channels.topLines[ChatChannels.current] < 0) {
            this.channels.topLines[ChatChannels.current] = 0;
         }

         if(this.channels.cursor < 0) {
            this.channels.cursor = 0;
         }

         this.channels.footer.clipWidth = GameCanvas.screenWidth;
         this.channels.footer.layout(new StringBuffer().append("<").append(this.channels.names[ChatChannels.current]).append(">\u6309\u5de6\u53f3\u7ffb\u9875,\u63090\u6362\u9891\u9053").toString(), 0, 1000, '1', '1');
         this.broadcastPanel.items.removeAllElements();
      }

      if(this.chatMode == 2) {
         this.messenger.openChatList();
      }
   }

   public static void runSms(ChatScreen screen, String command) {
      sendSms(command);
   }
}
