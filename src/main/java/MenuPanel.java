/*
 * Shows a scrollable menu or text panel built from RichTextLayout rows, with an optional header,
 * title bar, soft-key labels and one nested subMenu. appendItems fills the rows and contentHeight.
 * Each draw call works out which rows fit between top and bottom, and records firstIndex,
 * lastIndex, listTopY, visibleItems and the arrow positions. keyPressed, pointerPressed and
 * scrollList read those values to move the selection or the page, so draw must run before input is
 * handled. A chosen entry is sent through GameCanvas.sendMessage or queued as a menu string on
 * GameCanvas.messageQueue, and the panel then usually removes itself from
 * GameCanvas.gameView.layers.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuPanel implements Renderable {
  /**
   * RichTextLayout rows. The first fixedCount rows stay pinned at the top and the rest scroll.
   */
  public Vector items;
  public int x;
  /**
   * Lower y limit of the list area. bottom - top is the viewport height that the drawing, paging
   * and arrow logic all compare against.
   */
  public int bottom;
  public int width;
  /**
   * Header alignment: 'c' centres it, 'l' aligns it left, 'r' aligns it right, and 'm' (or any
   * other value) keeps x and width unchanged.
   */
  public char align;
  public int headerHeight;
  public boolean secure;
  public String prefix;
  public int type;
  public String title;
  public String backTarget;
  public String forwardTarget;
  /**
   * Index into items of the first scrolling row that draw shows; draw never starts scrolling rows
   * below fixedCount.
   */
  public int firstIndex;
  /**
   * Index into items of the last row fully drawn on the previous frame; set to the last item while
   * rows are being revealed.
   */
  public int lastIndex;
  /**
   * Counts only selectable rows, so the selected row is items[selectedIndex + fixedCount].
   */
  public int selectedIndex;
  public String backgroundName;
  public String[] softKeys;
  public MenuPanel subMenu;
  public RichTextLayout header;
  /**
   * Menu level letter, compared in goBack with the letter after "(g:" in stacked menu strings;
   * buildMenuLink writes grade + 1 into child menus.
   */
  public char grade;
  /**
   * Makes sure headerHeight is added to top only once, however many times draw runs.
   */
  public boolean scrolled;
  /**
   * While set, rows in animState 1 or 2 keep their state between frames, and keyPressed spends the
   * next key just on clearing it.
   */
  public boolean dirty;
  public boolean animating;
  /**
   * Starts at 2 and is reset to 0 after each reveal step, so the test in draw passes on every
   * frame and one more row appears per frame.
   */
  public int frameCounter;
  public int visibleCount;
  public static Animation sprite;
  public int fixedCount;
  public int top;
  /**
   * Running total of the line heights added by appendItems; scrolling and the arrows are enabled
   * only when it exceeds bottom - top.
   */
  public int contentHeight;
  /**
   * Height drawn on the last frame; the RIGHT key divides it by the font height to estimate rows
   * per page.
   */
  public int drawnHeight;
  public String[] commands;
  /**
   * Frame style: -1 draws no frame, -3 tiles "tou5", 100 fills a solid box, and any other value
   * draws a button frame.
   */
  public int state;
  public byte kind;
  /**
   * -1000 means "not drawn"; pointerPressed checks for values of 0 or more before hit-testing.
   */
  public int listTopY;
  public int upArrowY;
  public int downArrowY;
  /**
   * Grows to the largest visible row range that scrollList has seen, and never shrinks.
   */
  public int pageSize;
  public boolean hasArrows;
  public int itemCounter;
  /**
   * Number of scrolling rows fully drawn on the last frame; pointerPressed hit-tests only that
   * many.
   */
  public int visibleItems;
  public boolean locked;

  /**
   * mode becomes type: 3 and 31 are selectable lists, 2 is a popup closed by most keys, and 5
   * ignores the soft-key touch areas.
   */
  public MenuPanel(int mode) {
    this.dirty = false;
    this.animating = false;
    this.frameCounter = 2;
    this.prefix = "";
    this.type = mode;
    this.header = null;
    this.align = 'm';
    this.scrolled = false;
    this.width = GameCanvas.screenWidth - 20;
    this.backgroundName = null;
    this.items = new Vector();
  }

  /**
   * Paints the background, the header and frame, the fixed and scrolling rows, the title bar, the
   * scroll signs, the soft keys and finally the subMenu. It also stores the layout values that
   * input handling relies on.
   */
  public final void draw(Graphics g) {
    if (this.backgroundName != null) {
      GameCanvas.instance.drawTiledBackground(g, this.backgroundName, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    if (this.header != null) {
      this.header.animState = 0;
      // Without the scrolled guard, every frame would push the list down by another headerHeight.
      if (!this.scrolled) {
        this.top += this.headerHeight;
        this.scrolled = true;
      }

      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      int drawW = this.width;
      int drawX = this.x;
      // Worked example: with width 200 and a header lineWidth of 120, 'c' draws at x + 40 clipped
      // to 200, while 'r' draws at x + 80 clipped to 120.
      switch (this.align) {
        case 'c':
          drawW = this.width;
          drawX = this.x + (this.width - this.header.lineWidth) / 2;
          break;
        case 'l':
          drawW = this.header.lineWidth;
          drawX = this.x;
          break;
        case 'm':
        default:
          break;
        case 'r':
          drawW = this.header.lineWidth;
          drawX = this.x + (this.width - this.header.lineWidth);
      }

      // When a header is present the frame grows upward by headerHeight + 4 so it encloses the
      // header too.
      if (this.state != -1 && this.state != -3) {
        GameCanvas.instance.drawButton(g, this.x - 15, this.top - this.headerHeight - 4, this.width + 30, this.bottom - this.top + this.headerHeight + 4);
      }

      if (this.hasArrows) {
        // tickCount % 4 makes both arrows shift 0–3 pixels in a repeating cycle.
        int offset = GameCanvas.tickCount % 4;
        GameCanvas.instance.drawArrow(g, 30 + offset, this.top - this.headerHeight, 0);
        GameCanvas.instance.drawArrow(g, GameCanvas.screenWidth - (30 + offset) - 15, this.top - this.headerHeight, 1);
      }

      // A header wider than the panel is clipped to the panel and drawn at x, with the last draw
      // argument set to true only in this case.
      if (this.header.lineWidth > this.width) {
        this.header.clipWidth = this.width;
        this.header.draw(g, 0xFFFFFF, this.x, this.top - this.headerHeight, true);
      } else {
        this.header.clipWidth = drawW;
        this.header.draw(g, 0xFFFFFF, drawX, this.top - this.headerHeight, false);
      }
    }

    if (this.state == 100) {
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(0x584D1F);
      g.fillRect(this.x - 5, this.top - 2, this.width + 10, this.bottom - this.top + 2);
      g.setColor(0xFEFA99);
      g.drawRect(this.x - 5, this.top - 2, this.width + 10, this.bottom - this.top + 2);
    } else if (this.state == -3) {
      GameCanvas.instance.drawTiledBackground(g, "tou5", this.x, this.top - 2, this.width, this.bottom - this.top + 2);
    } else if (this.state != -1 && this.header == null) {
      GameCanvas.instance.drawButton(g, this.x - 15, this.top - 2, this.width + 30, this.bottom - this.top + 4);
    }

    this.drawnHeight = 0;
    int idx;
    int i;
    RichTextLayout item;
    if (this.animating) {
      // Reveal one more item each frame until the panel is full
      ++this.frameCounter;
      // Step: add one more row while rows remain, and stop the animation once every row is
      // visible.
      if (this.frameCounter >= 0) {
        if (this.visibleCount < this.items.size()) {
          if (this.drawnHeight <= this.bottom - this.top) {
            ++this.visibleCount;
          }
        } else {
          this.animating = false;
        }

        this.frameCounter = 0;
      }

      // Rows being revealed are drawn with animState 1 and a visibleWidth of 1000.
      for(i = 0; i < this.visibleCount; ++i) {
        item = (RichTextLayout)this.items.elementAt(i);
        item.animState = 1;
        item.visibleWidth = 1000;
        item.clipWidth = this.width;
        if (this.drawnHeight + item.lineHeight > this.bottom - this.top) {
          // the panel is full: the rest scroll in as usual
          this.animating = false;
          break;
        }

        // The last argument is true only for the selected row of a type 3 list whose text is wider
        // than the panel.
        item.draw(g, 0, this.x, this.top + this.drawnHeight, i == this.selectedIndex + this.fixedCount && this.type == 3 && item.lineWidth > this.width);
        this.drawnHeight += item.lineHeight;
      }

      this.lastIndex = this.items.size() - 1;
    } else {
      // Reset so that a touch can't hit-test against a stale list position before the fixed rows
      // are laid out.
      this.listTopY = -1000;

      // Pinned rows are drawn from top on every frame, whatever the scroll position.
      for(i = 0; i < this.fixedCount; ++i) {
        item = (RichTextLayout)this.items.elementAt(i);
        g.setClip(this.x, this.top, this.width, this.bottom - this.top);
        item.draw(g, 0xFFFFFF, this.x, this.top + this.drawnHeight, item.lineWidth > item.clipWidth);
        this.drawnHeight += item.lineHeight;
      }

      // Scrolling rows start here; pointerPressed measures tapped rows from this y.
      this.listTopY = this.top + this.drawnHeight;
      idx = i;
      // Worked example: the first scrolling row is max(fixedCount, firstIndex), so with fixedCount
      // 2 and firstIndex 0 drawing starts at item 2.
      if (i < this.firstIndex) {
        idx = this.firstIndex;
      }

      boolean contentNeedsLayout = false;
      this.visibleItems = 0;

      boolean exactFit = false;
      // Every row that fits leaves drawnHeight within the viewport, so the loop ends only through
      // one of the two breaks. visibleItems also counts the row that triggers the overflow break.
      for(; this.drawnHeight <= this.bottom - this.top; ++idx) {
        if (idx == this.items.size()) {
          exactFit = true;
          break;
        }

        ++this.visibleItems;
        item = (RichTextLayout)this.items.elementAt(idx);
        // Without dirty, any leftover reveal states are cleared at once.
        if (!this.dirty) {
          item.animState = 0;
        }

        if (item.animState == 1) {
          contentNeedsLayout = true;
        }

        // Only the first pending row (state 2) in a frame is promoted to state 1, and only if no
        // row before it is still in state 1, so rows appear one per frame.
        if (item.animState == 2 && !contentNeedsLayout) {
          contentNeedsLayout = true;
          item.animState = 1;
        }

        // Worked example: with a viewport of 100 and rows 30 high, three rows are drawn (90), and
        // the fourth is counted and then rejected here.
        if (this.top + this.drawnHeight + item.lineHeight > this.bottom) {
          break;
        }

        g.setClip(this.x, this.top, this.width, this.bottom - this.top);
        // Selectable lists highlight the selected row behind its text.
        if (idx == this.selectedIndex + this.fixedCount && (this.type == 3 || this.type == 31)) {
          g.setColor(0xA98ECE);
          g.fillRect(this.x, this.top + this.drawnHeight, this.width, item.lineHeight);
        }

        item.clipWidth = this.width;
        item.draw(g, 0, this.x, this.top + this.drawnHeight, idx == this.selectedIndex + this.fixedCount && this.type == 3 && item.lineWidth > item.clipWidth);
        this.drawnHeight += item.lineHeight;
        this.lastIndex = idx;
      }

      // Takes back the count for the row rejected by the overflow break; in the example above
      // visibleItems drops from 4 to 3.
      if (!exactFit) {
        --this.visibleItems;
      }

      // dirty is cleared only when a frame finds no visible row still in state 1 or 2.
      if (!contentNeedsLayout) {
        this.dirty = false;
      }
    }

    // The title bar sits just below bottom. The sprite is looked up on the first frame and drawn
    // from the next frame on.
    if (this.title != null) {
      GameCanvas.instance.drawButton(g, this.x - 15, this.bottom + 5, this.width + 30, GameCanvas.fontHeight + 6);
      g.setColor(0xD85F7E);
      g.fillRect(this.x, this.bottom + 8, this.width, GameCanvas.fontHeight);
      g.setColor(0xFFFFFF);
      g.drawString(this.title, GameCanvas.screenWidth / 2, this.bottom + 8, Graphics.TOP | Graphics.HCENTER);
      if (sprite == null) {
        sprite = SpriteLoader.lookup(203);
      } else {
        sprite.drawSequence(g, (int[])null, GameCanvas.screenWidth - 33, this.bottom + 20, 1, GameCanvas.tickCount);
      }
    }

    this.upArrowY = -1000;
    this.downArrowY = -1000;
    // Scroll signs appear only for content taller than the viewport, never for type 6, and never
    // while rows are being revealed. Their y positions are kept for touch input.
    if (this.contentHeight > this.bottom - this.top && this.type != 6) {
      idx = GameCanvas.tickCount % 4;
      if (!this.animating) {
        // Rows are hidden above only when firstIndex has moved past the pinned rows.
        if (this.firstIndex > this.fixedCount) {
          this.upArrowY = this.top + 0 - idx + 3;
          GameCanvas.instance.drawSign(g, this.width, this.upArrowY, 2);
        }

        if (this.lastIndex < this.items.size() - 1) {
          this.downArrowY = this.bottom - 12 + idx;
          GameCanvas.instance.drawSign(g, this.width, this.downArrowY, 3);
        }
      }
    }

    if (this.softKeys != null) {
      // softKeys holds label and command pairs: [1] and [3] are shown, while [0] and [2] are what
      // activate sends.
      GameCanvas.instance.drawSoftKeys(g, this.softKeys[1], this.softKeys[3], this.kind == 2);
    }

    // Drawn last so the nested menu appears on top of this panel.
    if (this.subMenu != null) {
      this.subMenu.draw(g);
    }

  }

  /**
   * Always returns -1000. A key that arrives while dirty or animating only ends that state and
   * does nothing else.
   */
  public final int keyPressed(int keyCode) {
    int action = GameCanvas.mapKeyCode(keyCode);
    if (this.dirty) {
      this.dirty = false;
      return -1000;
    } else if (this.animating) {
      this.animating = false;
      return -1000;
    } else {
      if (this.subMenu != null) {
        // With a subMenu open, the right soft key (-7) closes it, the left soft key (-6) or FIRE
        // confirms it, and any other key scrolls it.
        if (keyCode == -7) {
          this.subMenu = null;
        } else if (keyCode != -6 && action != Canvas.FIRE) {
          this.scrollList(this.subMenu, action);
        } else {
          // The message is prefix, then the selected row's text for type 3 panels, then the chosen
          // option's text. The panel closes after sending it.
          String prefix = this.prefix;
          if (this.type == 3) {
            RichTextLayout item = (RichTextLayout)this.items.elementAt(this.selectedIndex + this.fixedCount);
            prefix = prefix + item.text;
          }

          RichTextLayout option = (RichTextLayout)this.subMenu.items.elementAt(this.subMenu.selectedIndex + this.subMenu.fixedCount);
          option.text = expandMacros(option.text);
          GameCanvas.sendMessage(prefix + option.text);
          this.subMenu = null;
          GameCanvas.gameView.popupShown = false;
          GameCanvas.gameView.layers.removeElement(this);
        }
      } else if (this.type == 3 || this.type == 31) {
        if (keyCode == -7) {
          // goBack runs only when the panel is unlocked and either not secure or above grade 'a';
          // the panel is removed in every case.
          if (!this.locked && (!this.secure || this.secure && this.grade > 'a')) {
            goBack(this, this.grade);
          }

          GameCanvas.gameView.layers.removeElement(this);
        } else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
          int idx;
          // KEY_NUM1..KEY_NUM9 map to indices 0..8. KEY_NUM0 gives -1, which selectItem rejects,
          // except when itemCounter is 11, where it maps to index 9.
          if (this.itemCounter == 11 && keyCode == Canvas.KEY_NUM0) {
            idx = 9;
          } else {
            idx = keyCode - Canvas.KEY_NUM1;
          }

          this.selectItem(idx);
        } else if (keyCode != -6 && action != Canvas.FIRE) {
          this.scrollList(this, action);
        } else {
          // A locked panel sets CoverScreen.mode to 0 and a 60-tick wait before the selection is
          // carried out.
          if (this.locked) {
            CoverScreen.mode = 0;
            GameCanvas.waitTicks = 60;
          }

          this.selectItem(this.selectedIndex);
        }
      } else if (action == Canvas.UP) {
        // Non-list panels scroll by one row, and only when the content overflows.
        if (this.contentHeight > this.bottom - this.top && this.firstIndex > 0) {
          --this.firstIndex;
        }
      } else if (action == Canvas.DOWN) {
        if (this.contentHeight > this.bottom - this.top && this.lastIndex < this.items.size() - 1) {
          ++this.firstIndex;
        }
      } else if (action == Canvas.LEFT) {
        if (this.firstIndex > 0) {
          int pageHeight = 0;

          // Walk back from the first visible item until a page worth of height is collected
          for(this.lastIndex = this.firstIndex - 1; this.lastIndex >= 0; --this.lastIndex) {
            pageHeight += ((RichTextLayout)this.items.elementAt(this.lastIndex)).lineHeight;
            if (pageHeight > this.bottom - this.top) {
              this.firstIndex = this.lastIndex + 1;
              break;
            }

            if (this.lastIndex == 0) {
              this.firstIndex = 0;
            }
          }
        } else if (this.backTarget != null) {
          GameCanvas.sendMessage(this.backTarget);
          this.backTarget = null;
          GameCanvas.gameView.layers.removeElement(this);
          GameCanvas.gameView.popupShown = false;
        }
      } else if (action == Canvas.RIGHT) {
        if (this.lastIndex < this.items.size() - 1) {
          // Worked example: with 20 items, drawnHeight 100 and a font height of 20, about 5 rows
          // fit. Any start past 15 is pulled back to 16.
          this.firstIndex = this.lastIndex + 1;
          if (this.firstIndex > this.items.size() - this.drawnHeight / GameCanvas.fontHeight) {
            this.firstIndex = this.items.size() - this.drawnHeight / GameCanvas.fontHeight + 1;
          }
        } else if (this.forwardTarget != null) {
          GameCanvas.sendMessage(this.forwardTarget);
          this.backTarget = null;
          GameCanvas.gameView.layers.removeElement(this);
          GameCanvas.gameView.popupShown = false;
        }
      } else if (this.softKeys == null && this.type == 2) {
        if (this.grade > 0) {
          goBack(this, this.grade);
        }

        GameCanvas.gameView.layers.removeElement(this);
        GameCanvas.gameView.popupShown = false;
      } else if (this.softKeys != null) {
        // The left soft key opens an options subMenu when commands exist, or activates softKeys[0]
        // otherwise; the right soft key activates softKeys[2].
        if (this.softKeys[1] != null && keyCode == -6) {
          if (this.commands != null) {
            this.subMenu = GameCanvas.gameView.showMenu(this.buildOptionsString(), false);
          } else {
            this.activate(this.prefix + this.softKeys[0]);
          }
        } else if (this.softKeys[3] != null && keyCode == -7) {
          this.activate(this.prefix + this.softKeys[2]);
        }
      }

      return -1000;
    }
  }

  /**
   * A non-null point is a fresh tap handled by screen area. A null point means a check for a long
   * press on GameCanvas.pointerDown.
   */
  public final int[] pointerPressed(int[] point) {
    int offsetY;
    int i;
    RichTextLayout item;
    if (point != null) {
      // When arrows are shown, a 30×35 area above the top-left corner follows backTarget and the
      // matching area on the right follows forwardTarget.
      if (this.hasArrows && GameCanvas.isInRect(point, this.x, this.top - 35, 30, 35)) {
        if (this.backTarget != null) {
          GameCanvas.sendMessage(this.backTarget);
          this.backTarget = null;
          GameCanvas.gameView.layers.removeElement(this);
          GameCanvas.gameView.popupShown = false;
        }

        return null;
      }

      if (this.hasArrows && GameCanvas.isInRect(point, this.x + this.width - 30, this.top - 35, 30, 35)) {
        if (this.forwardTarget != null) {
          GameCanvas.sendMessage(this.forwardTarget);
          this.backTarget = null;
          GameCanvas.gameView.layers.removeElement(this);
          GameCanvas.gameView.popupShown = false;
        }

        return null;
      }

      // The soft-key areas are turned into the -6 and -7 key codes, except for type 5 panels.
      if (GameCanvas.isInLeftButton(point) && this.type != 5) {
        GameCanvas.pointerDown = null;
        this.keyPressed(-6);
        return null;
      }

      if (GameCanvas.isInRightButton(point) && this.type != 5) {
        GameCanvas.pointerDown = null;
        this.keyPressed(-7);
        return null;
      }

      // Touches near the drawn scroll signs page up or down by replaying LEFT or RIGHT through
      // keyPressed.
      if (this.upArrowY >= 0 && GameCanvas.isInRect(point, 200, this.upArrowY - 10, 40, 28)) {
        this.keyPressed(GameCanvas.instance.getKeyCode(Canvas.LEFT));
        GameCanvas.pointerDown = null;
        return null;
      }

      if (this.downArrowY >= 0 && GameCanvas.isInRect(point, 200, this.downArrowY - 10, 40, 38)) {
        this.keyPressed(GameCanvas.instance.getKeyCode(Canvas.RIGHT));
        GameCanvas.pointerDown = null;
        return null;
      }

      // Any other tap on a type 2 popup is handled as KEY_NUM5 by keyPressed.
      if (this.type == 2 && this.subMenu == null) {
        this.keyPressed(Canvas.KEY_NUM5);
        return null;
      }

      // Rows are hit-tested in this panel only for types 3 and 31 after draw has set listTopY;
      // otherwise only an open subMenu's rows are tested.
      if (this.type != 3 && this.type != 31 || this.listTopY < 0 || this.subMenu != null) {
        if (this.subMenu != null) {
          offsetY = 0;

          for(i = 0; i < this.subMenu.items.size(); ++i) {
            item = (RichTextLayout)this.subMenu.items.elementAt(i);
            if (GameCanvas.isInRect(point, 0, this.subMenu.listTopY + offsetY, this.subMenu.width, item.lineHeight)) {
              // The first tap on a row selects it, and a second tap on the same row confirms it as
              // the left soft key.
              if (this.subMenu.selectedIndex != i) {
                this.subMenu.selectedIndex = i;
              } else {
                this.keyPressed(-6);
              }

              return null;
            }

            offsetY += item.lineHeight;
          }
        }
      } else {
        offsetY = 0;
        // n - i equals firstIndex + n - 2·fixedCount. Example: fixedCount 1, firstIndex 4 and the
        // second scrolling row (n = 2) give selectedIndex 4, which is item 5.
        i = this.fixedCount * 2 - this.firstIndex;

        for(int n = this.fixedCount; n < this.fixedCount + this.visibleItems; ++n) {
          item = (RichTextLayout)this.items.elementAt(n);
          if (GameCanvas.isInRect(point, 0, this.listTopY + offsetY, GameCanvas.screenWidth, item.lineHeight)) {
            if (this.selectedIndex != n - i) {
              this.selectedIndex = n - i;
            } else {
              this.keyPressed(-6);
            }

            return null;
          }

          offsetY += item.lineHeight;
        }
      }

      if (GameCanvas.handleKeypadTouch(this)) {
        return null;
      }

      return null;
    } else {
      if (GameCanvas.pointerDown != null) {
        // A long press on an item activates it
        if (this.type != 3 && this.type != 31 || this.listTopY < 0 || this.subMenu != null) {
          if (this.subMenu != null) {
            offsetY = 0;

            for(i = 0; i < this.subMenu.items.size(); ++i) {
              item = (RichTextLayout)this.subMenu.items.elementAt(i);
              if (GameCanvas.isInRect(GameCanvas.pointerDown, 0, this.subMenu.listTopY + offsetY, this.subMenu.width, item.lineHeight) && GameCanvas.pointerHeldTicks > 7) {
                this.keyPressed(-6);
                GameCanvas.pointerDown = null;
                return null;
              }

              offsetY += item.lineHeight;
            }
          }
        } else {
          offsetY = 0;

          for(i = this.fixedCount; i < this.items.size(); ++i) {
            item = (RichTextLayout)this.items.elementAt(i);
            if (GameCanvas.isInRect(GameCanvas.pointerDown, 0, this.listTopY + offsetY, GameCanvas.screenWidth, item.lineHeight) && GameCanvas.pointerHeldTicks > 7) {
              this.keyPressed(-6);
              GameCanvas.pointerDown = null;
              return null;
            }

            offsetY += item.lineHeight;
          }
        }

        return null;
      } else {
        return point;
      }
    }
  }

  /**
   * Moves selection and paging on panel, which is either this panel or its subMenu. The back and
   * forward targets are always taken from this panel.
   */
  private void scrollList(MenuPanel panel, int action) {
    int range = panel.lastIndex - panel.firstIndex + 1;
    if (panel.pageSize < range) {
      panel.pageSize = range;
    }

    // UP and DOWN wrap around: above the first selectable row comes the last, and below the last
    // comes the first.
    if (action == Canvas.UP) {
      if (panel.selectedIndex > 0) {
        --panel.selectedIndex;
      } else {
        panel.selectedIndex = panel.items.size() - panel.fixedCount - 1;
      }
    } else if (action == Canvas.DOWN) {
      if (panel.selectedIndex < panel.items.size() - panel.fixedCount - 1) {
        ++panel.selectedIndex;
      } else {
        panel.selectedIndex = 0;
      }
    } else if (action == Canvas.LEFT) {
      // LEFT moves the window and the selection back by pageSize, clamped to the pinned rows and
      // to selection 0. On the first page it follows backTarget instead.
      if (panel.firstIndex > panel.fixedCount) {
        panel.firstIndex -= panel.pageSize;
        panel.lastIndex -= panel.pageSize;
        panel.selectedIndex -= panel.pageSize;
        if (panel.firstIndex < panel.fixedCount) {
          panel.firstIndex = panel.fixedCount;
        }

        if (panel.selectedIndex < 0) {
          panel.selectedIndex = 0;
        }
      } else if (this.backTarget != null) {
        GameCanvas.sendMessage(this.backTarget);
        this.backTarget = null;
        GameCanvas.gameView.layers.removeElement(this);
      }
    } else if (action == Canvas.RIGHT) {
      if (panel.lastIndex < panel.items.size() - 1) {
        panel.firstIndex += panel.pageSize;
        panel.lastIndex += panel.pageSize;
        panel.selectedIndex += panel.pageSize;
        // Worked example: 10 items with firstIndex pushed to 12 gives over -3, pulling firstIndex
        // back to 9, the last item.
        int over = panel.items.size() - 1 - panel.firstIndex;
        if (over < 0) {
          panel.firstIndex += over;
        }

        // Keeps the selection on the last selectable row when a page step runs past the end.
        over = panel.items.size() - 1 - panel.fixedCount - panel.selectedIndex;
        if (over < 0) {
          panel.selectedIndex += over;
        }
      } else if (this.forwardTarget != null) {
        GameCanvas.sendMessage(this.forwardTarget);
        this.backTarget = null;
        GameCanvas.gameView.layers.removeElement(this);
      }
    }

    // Keep the selection inside the visible window
    while(panel.firstIndex > panel.selectedIndex + panel.fixedCount) {
      --panel.firstIndex;
    }

    // lastIndex itself is left unchanged. The window's start advances until lastIndex + shift
    // reaches the selected row, and draw recomputes lastIndex on the next frame. Example:
    // lastIndex 6 and a selected item 8 advance firstIndex by 2.
    int shift = 0;

    while(panel.lastIndex + shift < panel.selectedIndex + panel.fixedCount) {
      ++panel.firstIndex;
      ++shift;
    }

  }

  /**
   * n is relative to the selectable rows; a value outside them is ignored.
   */
  private void selectItem(int n) {
    if (n >= 0 && n + this.fixedCount < this.items.size()) {
      this.selectedIndex = n;
      RichTextLayout selected = (RichTextLayout)this.items.elementAt(this.selectedIndex + this.fixedCount);
      selected.text = expandMacros(selected.text);
      // A character 24 after position 0 in the encoded text marks a row that opens a menu instead
      // of sending its text.
      int idx = selected.encodedText.indexOf(24);
      if (idx > 0) {
        if (this.commands == null) {
          this.buildMenuLink(selected, idx);
          GameCanvas.gameView.layers.removeElement(this);
        } else {
          StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
          char code = selected.encodedText.charAt(idx + 1);
          int k;
          // 'z' right after the marker lists every command.
          if (code == 'z') {
            for(k = 0; k < this.commands.length; ++k) {
              sb.append('|');
              sb.append(this.commands[k]);
            }
          } else {
            // Each following character picks an option: '0'-'9' then 'a'.. for 10 and up
            for(k = idx + 1; k < selected.encodedText.length(); ++k) {
              char ch = selected.encodedText.charAt(k);
              char val;
              if (ch >= 'a') {
                val = (char)((char)(ch - 97) + 10);
              } else {
                val = (char)(ch - 48);
              }

              // Because char arithmetic is unsigned, characters outside 0-9 and a-z give values of
              // 36 or more and are skipped.
              if (val >= 0 && val < '$') {
                sb.append('|');
                sb.append(this.commands[val]);
              }
            }
          }

          this.subMenu = GameCanvas.gameView.showMenu(sb.toString(), false);
        }
      } else if (this.secure) {
        String cmdToSend;
        if (selected.text.charAt(0) == '1') {
          cmdToSend = selected.text.substring(1);
          GameCanvas.loginTarget = cmdToSend;
          GameCanvas.lastLoginId = this.prefix;
          GameCanvas.loginProgress = 133;
          GameCanvas.sendLogin();
          GameCanvas.gameView.layers.removeElement(this);
        } else if (selected.text.charAt(0) == 28) {
          cmdToSend = selected.text;
          GameCanvas.sendMessage(cmdToSend);
          GameCanvas.gameView.layers.removeElement(this);
        }
      } else {
        String toSend;
        // An empty prefix plus text sends nothing, but the panel still closes.
        if ((toSend = new StringBuffer().append(this.prefix).append(selected.text).toString()).length() > 0) {
          GameCanvas.sendMessage(toSend);
        }

        GameCanvas.gameView.layers.removeElement(this);
      }

    }
  }

  /**
   * Example: commands {"A","B"} give "<menu(s)(nonum)>|A|B".
   */
  private String buildOptionsString() {
    StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");

    for(int i = 0; i < this.commands.length; ++i) {
      sb.append('|');
      sb.append(this.commands[i]);
    }

    return sb.toString();
  }

  private void activate(String cmd) {
    String toSend;
    // A command consisting of a single escape character goes back through the menu stack instead
    // of being sent.
    if (cmd.equals("\u001b")) {
      goBack(this, this.grade);
    } else if ((toSend = expandMacros(cmd)).length() > 0) {
      GameCanvas.sendMessage(toSend);
    }

    if (this.type == 2 || this.type == 4) {
      GameCanvas.gameView.popupShown = false;
    }

    GameCanvas.gameView.layers.removeElement(this);
  }

  /**
   * Everything from the first "mps" to the end is replaced by each dataCache value followed by a
   * comma. Example: "x mps y" with values a and b becomes "x a,b,".
   */
  private static String expandMacros(String input) {
    int idx;
    if ((idx = input.indexOf("mps")) > -1) {
      StringBuffer sb = new StringBuffer(input.substring(0, idx));
      Enumeration entries = GameCanvas.dataCache.elements();

      while(entries.hasMoreElements()) {
        sb.append((String)entries.nextElement());
        sb.append(",");
      }

      input = sb.toString();
    }

    return input;
  }

  /**
   * Discards stacked menus whose "(g:" letter is at or above grade. The first menu below that
   * level, or the first one without a "(g:" tag, is queued again and pushed back. Example: grade
   * 'b' drops "(g:c)" and stops at "(g:a)".
   */
  public static void goBack(MenuPanel panel, char grade) {
    String command = null;

    // Pop stacked menus whose level is at or above the given grade
    while(!GameCanvas.menuStack.empty()) {
      command = (String)GameCanvas.menuStack.pop();
      int start;
      if ((start = command.indexOf("(g:")) < 0) {
        break;
      }

      char stackedGrade = command.charAt(start + 3);
      if (stackedGrade < grade) {
        break;
      }

      command = null;
    }

    if (command != null) {
      GameCanvas.messageQueue.addElement(command);
      GameCanvas.menuStack.push(command);
      // For grades 'c', 'e' and so on up to 'w', a "?" is also sent, except from a secure panel.
      if (grade > 'a' && grade < 'y' && (grade - 97) % 2 == 0) {
        if (panel == null) {
          GameCanvas.sendMessage("?");
        } else if (!panel.secure) {
          GameCanvas.sendMessage(panel.prefix + "?");
        }
      }

    } else {
      // With nothing left on the stack, "?" is sent and input is unlocked.
      if (panel != null) {
        GameCanvas.sendMessage(panel.prefix + "?");
      } else {
        GameCanvas.sendMessage("?");
      }

      GameCanvas.inputLocked = false;
    }
  }

  private void buildMenuLink(RichTextLayout item, int markerIdx) {
    // An 's' after the marker queues a "<r>select" command built from the tag up to the next '|',
    // then prefix and the row text.
    if (item.encodedText.charAt(markerIdx + 1) == 's') {
      int tagEnd = item.encodedText.indexOf("|", markerIdx + 2);
      String tag;
      if (tagEnd == -1) {
        tag = item.encodedText.substring(markerIdx + 2).trim();
      } else {
        tag = item.encodedText.substring(markerIdx + 2, tagEnd);
      }

      String cmd = "<r>select" + tag + ",";
      if (this.prefix != null) {
        cmd = cmd + this.prefix;
      }

      cmd = cmd + item.text;
      GameCanvas.messageQueue.addElement(cmd);
    } else {
      // Otherwise a child menu string is built: its level is grade + 1, its background keeps the
      // name after its first three characters, and its header is the text between the first '.'
      // and the marker.
      StringBuffer sb = new StringBuffer("<menu");
      if (this.grade >= 'a') {
        sb.append("(g:");
        sb.append((char)(this.grade + 1));
        sb.append(")");
      }

      if (this.backgroundName != null) {
        sb.append("(tou:");
        sb.append(this.backgroundName.substring(3));
        sb.append(")");
      }

      String headerText = null;
      sb.append(">");
      headerText = item.encodedText.substring(item.encodedText.indexOf(".") + 1, markerIdx);
      sb.append(headerText);
      int end = item.encodedText.indexOf(";", markerIdx + 1);
      if (end < 0) {
        item.encodedText.length();
      }

      String raw = item.encodedText.substring(markerIdx + 1);
      String[] parts = StringUtil.split(raw, ";");

      for(int i = 0; i < parts.length; ++i) {
        if (parts[i].length() > 0) {
          char param = parts[i].charAt(0);
          parts[i] = parts[i].trim();
          // The first character is read before trimming. Example: the part "ab" adds
          // "|[<prefix><text> a]" followed by the label for 'a', then the same for 'b'.
          if (param >= 'a' && param < 's') {
            // Each letter is an entry whose label comes from the settings or the default tag names
            for(int j = 0; j < parts[i].length(); ++j) {
              char opt = parts[i].charAt(j);
              String label;
              // A missing or empty setting falls back to tagNames indexed by the letter's offset
              // from 'a'.
              if ((label = (String)GameCanvas.tempSettings.getAndTouch("" + opt, GameCanvas.tickCount)) == null || label.equals("")) {
                label = GameCanvas.tagNames[opt - 97];
              }

              sb.append("|[");
              if (this.prefix != null) {
                sb.append(this.prefix);
              }

              sb.append(item.text);
              sb.append(" ");
              sb.append(opt);
              sb.append("]");
              sb.append(label);
            }
          } else {
            // Other parts carry their own entry: the characters between the first one and ']'
            // become the key, and the text after ']' becomes the label.
            int endq = parts[i].indexOf("]");
            sb.append("|[");
            if (this.prefix != null) {
              sb.append(this.prefix);
            }

            sb.append(item.text);
            sb.append(" ");
            sb.append(parts[i].substring(1, endq));
            sb.append("]");
            sb.append(parts[i].substring(endq + 1));
          }
        }
      }

      GameCanvas.messageQueue.addElement(sb.toString());
    }

  }

  /**
   * Lays out text into as many rows as it needs, carrying the style from one row to the next
   * through RichTextLayout.currentStyle. It returns the height added, which is also added to
   * contentHeight. Rows added while dirty start in state 2 so that draw reveals them one per
   * frame.
   */
  public final int appendItems(String text, char style, int maxWidth) {
    int height = 0;
    int offset = 0;
    char currentStyle = style;

    while(offset < text.length()) {
      RichTextLayout item;
      offset = (item = new RichTextLayout()).layout(text, offset, maxWidth, currentStyle, style);
      currentStyle = RichTextLayout.currentStyle;
      height += item.lineHeight;
      this.contentHeight += item.lineHeight;
      if (this.dirty) {
        item.animState = 2;
      }

      this.items.addElement(item);
    }

    return height;
  }

  /**
   * Returns 0 without reading commands.
   */
  public final byte handleCommands(Vector commands) {
    return 0;
  }
}
