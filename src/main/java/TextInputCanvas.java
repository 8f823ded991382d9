/*
 * Builds an LCDUI Form or TextBox from a template string, sends the entered text back to the game
 * as a message, and also works as a canvas for picking face tags. showTemplate parses the header
 * options and field labels, then displays the result. commandAction sanitizes and joins what was
 * typed and sends it after the stored prefix, or queues an insert menu. paint and keyPressed let
 * the user append a {face} tag to the first field. The prefix, the mode flags and the last
 * template persist on the instance between calls.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInputCanvas extends Canvas implements CommandListener {
    /**
     * Text placed before the user's input in every sent message; it keeps the last (x:...) option
     * seen.
     */
    public String prefix;
    /**
     * Set from outside. When the sent text contains goodsKeyword, the id and name are appended as
     * a {goods} tag and all three values are cleared.
     */
    public static String goodsName;
    public static String goodsKeyword;
    public static String goodsId;
    public Displayable currentForm;
    public TextField[] fields;
    /**
     * Set true by the (@) option and never reset in this class, so it carries over to later
     * templates on this instance; boxMode behaves the same way.
     */
    public boolean insertMode;
    /**
     * Face picker page, 0 or 1; it selects which nine entries of GameCanvas.faceNames keys 1 to 9
     * map to.
     */
    public int page;
    public boolean boxMode;
    /**
     * Kept so that a rejected numeric entry can rebuild the same input screen.
     */
    public String lastTemplate;
    public boolean numericOnly = false;

    public TextInputCanvas() {
        this.prefix = "";
        GameCanvas.pointerDown = null;
    }

    public final void showTemplate(final String template) {
        // A character 6 from 1 to 8 gives that many fields and options start at 7; any other
        // character gives one field and options start at 6.
        this.fields = new TextField[(this.lastTemplate = template).charAt(6) > '0' && template.charAt(6) < '9' ? (template.charAt(6) - '0') : 1];
        // Character 62 is the '>' that ends the header, and options are read only before it.
        final int headerEnd = template.indexOf(62);
        for (int i = 0; i < this.fields.length; ++i) {
            this.fields[i] = new TextField("", "", 500, TextField.ANY);
        }
        final char countChar = template.charAt(6);
        int pos = 7;
        if (countChar <= '0' || countChar >= '9') {
            pos = 6;
        }
        int maxSize = 32;
        String title = "";
        String footer = null;
        this.numericOnly = false;
        boolean phoneOnly = false;
        // Each pass handles one parenthesized option, then jumps past its closing parenthesis,
        // character 41. For example, the header (20-1)(t:Name) limits field 1 to 20 characters and
        // sets the title to Name.
        while (pos >= 0 && pos < headerEnd) {
            if (template.startsWith("(x:", pos)) {
                this.prefix = template.substring(pos + 3, template.indexOf(41, pos));
            } else if (template.startsWith("(t:", pos)) {
                title = template.substring(pos + 3, template.indexOf(41, pos));
            } else if (template.startsWith("(@)", pos)) {
                this.insertMode = true;
            } else if (template.startsWith("(num", pos)) {
                // (num) or (num-k) applies to field 0 or field k, and also makes the TextBox
                // numeric in box mode.
                this.fields[parseIndex(template, pos)].setConstraints(TextField.NUMERIC);
                this.numericOnly = true;
            } else if (template.startsWith("(phone", pos)) {
                this.fields[parseIndex(template, pos)].setConstraints(TextField.PHONENUMBER);
                phoneOnly = true;
            } else if (template.startsWith("(box)", pos)) {
                this.boxMode = true;
            } else if (template.startsWith("(", pos)) {
                int numberEnd;
                // The size ends at a '-' (character 45) if one comes before the ')', otherwise at
                // the ')'.
                if ((numberEnd = template.indexOf(45, pos)) < 0 || numberEnd > template.indexOf(41, pos)) {
                    numberEnd = template.indexOf(41, pos);
                }
                final int size = Integer.parseInt(template.substring(pos + 1, numberEnd));
                this.fields[parseIndex(template, pos)].setMaxSize(size);
                // The last size option seen also sizes the TextBox in box mode; without any size
                // option it stays 32.
                maxSize = size;
            }
            pos = template.indexOf(41, pos) + 1;
        }

        if (!this.boxMode) {
            String body = template;
            int separator;
            // Character 31 splits off footer text shown after the fields. The rest of the body
            // after the header is split into one token per field by character 30.
            if ((separator = template.indexOf(31, headerEnd)) > 0) {
                footer = template.substring(separator + 1);
                body = template.substring(0, separator);
            }
            StringUtil.tokenize(body, headerEnd + 1, "\u001e");
            int fieldIndex = 0;
            String token;
            while ((token = StringUtil.nextToken()) != null) {
                int labelEnd;
                // Character 29 separates a label from preset text. A token without it is only a
                // label, and tokens beyond the field count are ignored.
                if ((labelEnd = token.indexOf(29)) > 0) {
                    this.fields[fieldIndex].setLabel(token.substring(0, labelEnd));
                    final int constraints = this.fields[fieldIndex].getConstraints();
                    // Constraints are lifted while presetting so that setString does not reject
                    // text that breaks them. Restoring them empties the field if the text is
                    // invalid under them, as MIDP specifies.
                    this.fields[fieldIndex].setConstraints(TextField.ANY);
                    this.fields[fieldIndex].setString(token.substring(labelEnd + 1));
                    this.fields[fieldIndex].setConstraints(constraints);
                } else {
                    this.fields[fieldIndex].setLabel(token);
                }
                ++fieldIndex;
                if (fieldIndex == this.fields.length) {
                    break;
                }
            }

            final Form form = new Form(title);
            for (int j = 0; j < this.fields.length; ++j) {
                form.append(this.fields[j]);
            }
            if (footer != null) {
                form.append(footer);
            }
            this.currentForm = form;
        } else {
            final TextBox box = new TextBox(title, "", maxSize, TextField.ANY);
            // Phone constraints win when both phone and numeric options appear.
            if (phoneOnly) {
                box.setConstraints(TextField.PHONENUMBER);
            } else if (this.numericOnly) {
                box.setConstraints(TextField.NUMERIC);
            }
            final String body = template.substring(headerEnd + 1);
            int labelEnd;
            // In box mode the whole body after the header is one label, optionally followed by
            // preset text after character 29.
            if ((labelEnd = body.indexOf(29)) > 0) {
                box.setTitle(body.substring(0, labelEnd));
                box.setString(body.substring(labelEnd + 1));
            } else {
                box.setTitle(body);
            }
            this.currentForm = box;
        }
        // commandAction tells the commands apart by these labels, so both places must use
        // identical strings.
        this.currentForm.addCommand(new Command("确定", Command.OK, 1));
        if (this.insertMode) {
            this.currentForm.addCommand(new Command("插入", Command.BACK, 2));
        } else {
            this.currentForm.addCommand(new Command("返回", Command.BACK, 2));
        }
        this.currentForm.setCommandListener(this);
        GameCanvas.setCurrentDisplayable(this.currentForm);
    }

    private static int parseIndex(final String s, int pos) {
        // Reads the single character before the option's ')' as the field index when a '-'
        // precedes it, so indexes run 0 to 9; anything else gives 0.
        pos = s.indexOf(41, pos) - 1;
        if (s.charAt(pos) >= '0' && s.charAt(pos) <= '9' && s.charAt(pos - 1) == '-') {
            return s.charAt(pos) - '0';
        }
        return 0;
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        // Events from any other displayable are ignored.
        if (displayable == this.currentForm) {
            String text;
            if (this.boxMode) {
                text = sanitize(((TextBox) this.currentForm).getString());
            } else {
                // the values of several fields are joined with the record separator
                text = sanitize(this.fields[0].getString());
                for (int i = 1; i < this.fields.length; ++i) {
                    text = text + '\u001e' + sanitize(this.fields[i].getString());
                }
            }
            if ("确定".equals(command.getLabel())) {
                GameCanvas.setCurrentDisplayable(GameCanvas.instance);
                // An empty reply under a prefix starting with chatfb sends nothing.
                if ("".equals(text) && this.prefix.startsWith("chatfb")) {
                    return;
                }
                // Numeric entry must start with a digit. Otherwise the screen is rebuilt from the
                // last template, which creates fresh fields and discards what was typed.
                if (this.numericOnly && text.length() > 0 && (text.charAt(0) < '0' || text.charAt(0) > '9')) {
                    this.showTemplate(this.lastTemplate);
                    return;
                }
                String message = this.prefix + text;
                // A message with no prefix and no text is sent as ? instead.
                if ("".equals(message)) {
                    GameCanvas.sendMessage("?");
                    return;
                }
                // The goods tag is appended once, and the static goods values are then cleared so
                // later messages do not repeat it.
                if (goodsKeyword != null && message.indexOf(goodsKeyword) != -1) {
                    message = message + "{goods}" + goodsId + "|" + goodsName;
                    goodsKeyword = null;
                    goodsId = null;
                    goodsName = null;
                }
                GameCanvas.textInput = null;
                GameCanvas.sendMessage(message);
                return;
            }
            if ("插入".equals(command.getLabel())) {
                GameCanvas.setCurrentDisplayable(GameCanvas.instance);
                // Both branches queue a menu for GameCanvas. The hasgoods variant is used when the
                // text already contains goodsKeyword.
                if (goodsKeyword == null || text.indexOf(goodsKeyword) == -1) {
                    GameCanvas.messageQueue.addElement("<menu>选择指令集:|[chatgoods 物品]物品|[chatgoods 宠物]宠物|[chatgoods 坐骑]坐骑|[chatgoods 表情]表情");
                    return;
                }
                GameCanvas.messageQueue.addElement("<menu>选择指令集:|[chatgoods hasgoods]物品|[chatgoods hasgoods]宠物|[chatgoods hasgoods]坐骑|[chatgoods 表情]表情");
                return;
            }
            if ("返回".equals(command.getLabel())) {
                GameCanvas.setCurrentDisplayable(GameCanvas.instance);
                GameCanvas.textInput = null;
                // Sends the prefix, character 29 and back, so the game gets a cancel marker for
                // this prompt.
                GameCanvas.sendMessage(this.prefix + '\u001d' + "back");
            }
        }
    }

    // Removes control characters and unbalanced braces; unknown {tags} become {:-D}.
    private static String sanitize(final String str) {
        final StringBuffer sb = new StringBuffer(str);
        // Each '{' position is pushed, and each '}' pops the most recent one, so nested tags are
        // checked innermost first.
        final Vector<Integer> openBraces = new Vector<Integer>();
        int i = 0;
        while (i < sb.length()) {
            if (sb.charAt(i) == '\n' || sb.charAt(i) == '\r' || sb.charAt(i) < '\u0020') {
                sb.deleteCharAt(i);
                // i steps back so that the increment below revisits the character that now sits at
                // this index.
                --i;
            } else if (sb.charAt(i) == '{') {
                openBraces.addElement(new Integer(i));
            } else if (sb.charAt(i) == '}') {
                if (openBraces.size() == 0) {
                    sb.deleteCharAt(i);
                    --i;
                } else {
                    final int openPos = openBraces.lastElement();
                    openBraces.removeElementAt(openBraces.size() - 1);
                    // The text between the braces is compared with GameCanvas.faceNames; a match
                    // leaves the tag untouched.
                    final String tag = sb.toString().substring(openPos + 1, i);
                    int known = 0;
                    for (int j = 0; j < GameCanvas.faceNames.length; ++j) {
                        if (tag.equals(GameCanvas.faceNames[j])) {
                            known = 1;
                            break;
                        }
                    }
                    if (known == 0) {
                        sb.delete(openPos, i + 1);
                        String replacement = "{:-D}";
                        sb.insert(openPos, replacement);
                        // i skips past the inserted text so its braces are not scanned again, and
                        // stacked positions stay valid because they lie before openPos. For
                        // example, a{zz} becomes a{:-D} when zz is not a face name.
                        i = openPos + replacement.length();
                        continue;
                    }
                }
            }
            ++i;
        }
        // Leftover '{' are removed from the last back to the first, so each stored position still
        // points at its brace.
        while (openBraces.size() > 0) {
            sb.deleteCharAt(openBraces.lastElement());
            openBraces.removeElementAt(openBraces.size() - 1);
        }
        return sb.toString();
    }

    public final void paint(final Graphics graphics) {
        // Clears a fixed 240 by 320 area before drawing the picker box centered on the canvas.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 240, 320);
        final int boxHeight = (100 > this.getHeight()) ? this.getHeight() : 100;
        // The box is at most 100 high, and below its title bar the rest splits into three rows:
        // height 100 with font height 14 gives rows of (100 - 14 - 8) / 3 = 26.
        final int rowHeight = (boxHeight - GameCanvas.fontHeight - 8) / 3;
        final int left = (this.getWidth() - 100) / 2;
        final int top = (this.getHeight() - boxHeight) / 2;
        // Screens at least 208 wide get a 130-wide frame that reaches 15 pixels past each side of
        // the 100-wide grid area.
        if (GameCanvas.screenWidth >= 208) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(left - 15, top, 130, boxHeight);
            graphics.setColor(0);
            graphics.drawRect(left - 15, top, 129, boxHeight - 1);
            graphics.fillRect(left + 2 - 15, top + 2, 126, GameCanvas.fontHeight);
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(left, top, 100, boxHeight);
            graphics.setColor(0);
            graphics.drawRect(left, top, 99, boxHeight - 1);
            graphics.fillRect(left + 2, top + 2, 96, GameCanvas.fontHeight);
        }
        graphics.setColor(0xFFFFFF);
        graphics.setFont(GameCanvas.font);
        graphics.drawString("按数字键选择", this.getWidth() / 2, top + 2, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0);
        // 3x3 grid of icons, one for each key 1-9
        int y = top + 4 + GameCanvas.fontHeight;
        for (int i = 0; i < 3; ++i) {
            int x = left + 2;
            for (int j = 0; j < 3; ++j) {
                // Each cell is 33 wide: 10 for its key digit, then 23 for the icon, and the clip
                // keeps drawing inside the cell.
                graphics.setClip(x, y, 33, rowHeight);
                graphics.drawString(j + i * 3 + 1 + "", x, y, Graphics.TOP | Graphics.LEFT);
                x += 10;
                // The icon index is page * 9 plus the cell number, matching the face that
                // keyPressed appends.
                GameCanvas.instance.drawIcon(graphics, x, y, this.page * 9 + (i * 3 + j));
                x += 23;
            }
            y += rowHeight;
        }
        GameCanvas.instance.drawSign(graphics, left + 2, top + boxHeight - 11, 0);
        GameCanvas.instance.drawSign(graphics, left + 87, top + boxHeight - 11, 1);
    }

    public final void keyPressed(final int keyCode) {
        if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
            // KEY_NUM1 to KEY_NUM9 are consecutive codes, giving offsets 0 to 8; on page 1, key 3
            // appends faceNames[11].
            String text = this.fields[0].getString() + "{" + GameCanvas.faceNames[keyCode - Canvas.KEY_NUM1 + this.page * 9] + "}";
            // A tag that would exceed the first field's maximum size is dropped, but the form is
            // still shown again.
            if (text.length() <= this.fields[0].getMaxSize()) {
                this.fields[0].setString(text);
            }
            GameCanvas.setCurrentDisplayable(this.currentForm);
            return;
        }
        // These codes go back to the form without inserting anything.
        if (keyCode == -6 || keyCode == -7) {
            GameCanvas.setCurrentDisplayable(this.currentForm);
            return;
        }
        // Keys 4 and 6 and codes -3 and -4 flip between the two pages.
        if (keyCode == -3 || keyCode == Canvas.KEY_NUM4 || keyCode == -4 || keyCode == Canvas.KEY_NUM6) {
            this.page = 1 - this.page;
            this.repaint();
        }
    }
}
