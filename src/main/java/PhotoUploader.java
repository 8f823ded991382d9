/*
 * Captures a camera snapshot, has the user name it, lets them pick a network and posts it over
 * HTTP. startCamera shows a viewfinder form, and commandAction then routes each command by its
 * label. showNameForm and showNetworkForm each build a fresh form and record the screen in stage,
 * which decides where back leads. Sending builds the payload from stored credentials, the name and
 * the snapshot. run then posts it on its own thread and either reports success or reopens the
 * network form for a retry.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class PhotoUploader implements CommandListener, Runnable {
    /**
     * Encoded upload body. Once built, it is reused by every later send, including retries after a
     * failed post.
     */
    public byte[] payload;
    public TextField nameField;
    public byte[] snapshotData;
    public Form form;
    public int networkIndex;
    public ChoiceGroup networkChoice;
    public Player player;
    public VideoControl videoControl = null;
    public String photoName;
    /**
     * Which screen is showing: 0 is the camera, 1 is name entry and 2 is network choice. Only 2
     * changes what back does.
     */
    public byte stage;

    /**
     * Realizes a video capture player and shows its viewfinder with capture and back commands. An
     * exception returns to the game screen with a queued message.
     */
    public final void startCamera() {
        try {
            this.player = Manager.createPlayer("capture://video");
            this.player.realize();
            this.videoControl = (VideoControl) this.player.getControl("VideoControl");
            if (this.videoControl != null) {
                this.form = new Form("拍照");
                // Mode 0 is VideoControl.USE_GUI_PRIMITIVE, so the control comes back as an Item
                // that can be appended to the form.
                Item videoItem = (Item) this.videoControl.initDisplayMode(0, null);
                videoItem.setLayout(3);
                this.form.append(videoItem);
                this.form.addCommand(new Command("拍照", 4, 1));
                this.form.addCommand(new Command("返回", 2, 1));
                this.form.setCommandListener(this);
                GameCanvas.setCurrentDisplayable(this.form);
                this.player.start();
            }
            this.videoControl.setVisible(true);
        } catch (Exception e) {
            GameCanvas.setCurrentDisplayable(GameCanvas.instance);
            GameCanvas.messageQueue.addElement("<pmg>调用照像功能失败");
        }
        this.stage = 0;
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        // Each show method replaces form, so commands from an older form are ignored.
        if (displayable == this.form) {
            if ("返回".equals(cmd.getLabel())) {
                // Back from the network screen returns to naming and keeps the entered name. From
                // the camera or naming screen it closes the player and leaves.
                if (this.stage == 2) {
                    this.showNameForm("请为照片命名(4~16字)", this.photoName);
                } else {
                    this.player.close();
                    GameCanvas.setCurrentDisplayable(GameCanvas.instance);
                    GameCanvas.waitTicks = -1;
                }
            } else if ("拍照".equals(cmd.getLabel())) {
                try {
                    // Captures a 160 by 120 PNG. The player stays open behind the naming and
                    // network forms until a send or a back from naming closes it.
                    this.snapshotData = this.videoControl.getSnapshot(
                            "encoding=png&width=160&height=120");
                    this.showNameForm("请为照片命名(4~16字)", this.photoName);
                } catch (MediaException e) {
                    this.player.close();
                    GameCanvas.setCurrentDisplayable(GameCanvas.instance);
                    GameCanvas.messageQueue.addElement("<pmg>对不起，拍照失败");
                }
            } else if ("确定".equals(cmd.getLabel())) {
                this.photoName = this.nameField.getString();
                // The field caps input at 16 characters, so only the lower bound of 4 needs
                // checking here.
                if (this.photoName.length() < 4) {
                    this.showNameForm("您输入的名字太短了(4~16字)！！！", this.photoName);
                } else {
                    this.showNetworkForm("请选择网络连接", 0, false);
                }
            } else if ("发送".equals(cmd.getLabel())) {
                // Stored for run, which uses index 0 to go through the gateway and any other index
                // to connect directly.
                this.networkIndex = this.networkChoice.getSelectedIndex();
                this.player.close();
                // A retry after a failed post arrives with payload already set and skips
                // rebuilding.
                if (this.payload == null) {
                    this.buildPayload();
                }
                if (this.payload != null) {
                    GameCanvas.waitTicks = 60;
                    // Network I/O runs on its own thread so this callback returns at once. run
                    // later swaps the screen on success or failure.
                    new Thread(this).start();
                } else {
                    GameCanvas.waitTicks = -1;
                    GameCanvas.messageQueue.addElement("<pmg>准备数据出现错误");
                }
                GameCanvas.setCurrentDisplayable(GameCanvas.instance);
            } else if ("放弃".equals(cmd.getLabel())) {
                GameCanvas.waitTicks = -1;
                GameCanvas.setCurrentDisplayable(GameCanvas.instance);
            }
        }
    }

    private void showNameForm(String label, String existingName) {
        this.form = new Form("");
        // Max size 16 with constraint 0, TextField.ANY, so any text of up to 16 characters is
        // accepted.
        this.nameField = new TextField(label, "", 16, 0);
        if (existingName != null) {
            this.nameField.setString(existingName);
        }
        this.form.append(this.nameField);
        this.form.addCommand(new Command("确定", 4, 1));
        this.form.addCommand(new Command("返回", 2, 1));
        this.form.setCommandListener(this);
        GameCanvas.setCurrentDisplayable(this.form);
        this.stage = 1;
    }

    private void showNetworkForm(String label, int selectedNet, boolean showDiscard) {
        this.form = new Form("");
        String[] networks = {"网络A", "网络B"};
        // Type 1 is Choice.EXCLUSIVE, so one network is selected at a time.
        this.networkChoice = new ChoiceGroup(label, 1, networks, null);
        // Preselects the given network, so a retry opens on the choice that just failed.
        this.networkChoice.setSelectedIndex(0, selectedNet == 0);
        this.networkChoice.setSelectedIndex(1, selectedNet == 1);
        this.form.append(this.networkChoice);
        this.form.addCommand(new Command("发送", 4, 1));
        // The retry form offers give up instead of back. Give up returns to the game screen
        // without touching the player.
        if (showDiscard) {
            this.form.addCommand(new Command("放弃", 2, 1));
        } else {
            this.form.addCommand(new Command("返回", 2, 1));
        }
        this.form.setCommandListener(this);
        GameCanvas.setCurrentDisplayable(this.form);
        this.stage = 2;
    }

    public final void run() {
        String uploadUrl = (String) GameCanvas.settings.getAndTouch("photo", GameCanvas.tickCount);
        String xOnlineHost = null;
        // Searching from index 8 skips the scheme's slashes, and substring(7) drops the
        // seven-character scheme. If the host part is four characters followed by /p, slashIdx is
        // 11, the host is characters 7 to 10 and the path is /p.
        int slashIdx = uploadUrl.indexOf("/", 8);
        if (slashIdx > 0) {
            xOnlineHost = uploadUrl.substring(7, slashIdx);
        } else {
            xOnlineHost = uploadUrl.substring(7);
        }
        // Network 0 goes through the WAP gateway with the real host in X-Online-Host
        String gatewayUrl = new StringBuffer().append("http://").append(GameCanvas.appProperty("Heart-Gateway", "10.0.0.172:80"))
                .append(slashIdx > 0 ? uploadUrl.substring(slashIdx) : "").toString();

        OutputStream outputStream = null;
        HttpConnection httpConn = null;
        GameCanvas.waitTicks = 60;

        try {
            if (this.networkIndex == 0) {
                // The third argument requests timeout exceptions, which land in the catch and
                // reopen the network form.
                httpConn = (HttpConnection) Connector.open(gatewayUrl, Connector.READ_WRITE, true);
                httpConn.setRequestProperty("X-Online-Host", xOnlineHost);
            } else {
                httpConn = (HttpConnection) Connector.open(uploadUrl, Connector.READ_WRITE, true);
            }
            configureRequest(httpConn);
            httpConn.setRequestProperty("Content-Length",
                    new StringBuffer().append("").append(this.payload.length).toString());
            outputStream = httpConn.openOutputStream();
            outputStream.write(this.payload);
            outputStream.close();
            // Reading the response code completes the request. Any 2xx code counts as success.
            int responseCode = httpConn.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                GameCanvas.setCurrentDisplayable(GameCanvas.instance);
                GameCanvas.waitTicks = -1;
                GameCanvas.messageQueue.addElement("<pmg>照片发送成功");
            } else {
                this.showNetworkForm("发送失败，请重新选择网络", this.networkIndex, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.showNetworkForm("发送失败，请重新选择网络", this.networkIndex, true);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e2) {
                // ignore
            }
            try {
                if (httpConn != null) {
                    httpConn.close();
                }
            } catch (Exception e2) {
                // ignore
            }
        }
    }

    /**
     * Sends a raw binary POST, asks for the connection to be closed and for no caching.
     */
    private static void configureRequest(HttpConnection conn) throws IOException {
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "close");
        conn.setRequestProperty("Pragma", "no-cache");
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        conn.setRequestProperty("accept", "text/plain");
    }

    /**
     * Layout: UTF-8 user name, 0x1D, UTF-8 password, 0x1A, UTF-8 photo name, a zero byte, two
     * length bytes and then the PNG bytes. The whole array then goes through
     * GameCanvas.encryptBytes.
     */
    private void buildPayload() {
        String usr = (String) GameCanvas.settings.getAndTouch("usr", GameCanvas.tickCount);
        String pwd = (String) GameCanvas.settings.getAndTouch("pwd", GameCanvas.tickCount);
        // Without both stored credentials, payload stays null and the send command reports a data
        // error instead of sending.
        if (usr != null && pwd != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                bos.write(usr.getBytes("UTF-8"));
                bos.write(0x1D);
                bos.write(pwd.getBytes("UTF-8"));
                bos.write(0x1A);
                bos.write(this.photoName.getBytes("UTF-8"));
                bos.write(0);
                // Snapshot length as two bytes, low byte first. A 1000-byte image is written as
                // 0xE8 then 0x03.
                bos.write(this.snapshotData.length & 0xFF);
                bos.write((this.snapshotData.length >> 8) & 0xFF);
                bos.write(this.snapshotData);
                this.payload = bos.toByteArray();
                // payload is assigned before this call, so it holds whatever the call leaves in
                // the array.
                GameCanvas.encryptBytes(this.payload);
            } catch (Exception e) {
                this.payload = null;
            }
        } else {
            this.payload = null;
        }
    }
}
