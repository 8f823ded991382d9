/*
 * Runs a turn-based battle view. handleCommands takes server command strings and either updates
 * menu, target and roster state at once or turns "<r>act" commands into ServerMessage actions in a
 * queue. draw runs every frame and advances those actions, then paints sprites, floating texts,
 * HP/MP bars, speech bubbles, the five-slot command menu, a turn countdown and the round number.
 * Key and pointer input move the menu or the target cursor and send the chosen command through
 * GameCanvas.sendMessage; nextTurn then decides whether the player or the pet chooses next. The
 * static roster and grid geometry are shared with the static helpers findPerson, positionOf,
 * playEffect and drawCharacters.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements Renderable {
	/**
	 * Set to 6 by a new-round action; draw counts it down once per frame in manual mode, reopens
	 * the menu when it reaches 0, then parks it at -1 so it stops counting.
	 */
	public byte turnDelay; // 回合切换延迟
	public Image bubbleTipImage; // 气泡尖角
	/**
	 * Compared with spriteId for target filter 6 and for pointer hits; filter 0 looks for the
	 * sprite whose id is ownerId + 3.
	 */
	public int ownerId; // 你的角色id
	/**
	 * ServerMessage items; draw runs every one each frame through runAction and drops it once
	 * runAction returns nonzero.
	 */
	public Vector actions; // 动作队列
	/**
	 * Static so the static helpers can search it; each new BattleScreen replaces it with an empty
	 * vector.
	 */
	public static Vector characters; // 角色队列
	/**
	 * FloatingText items; draw removes one when its drawAndAdvance returns true.
	 */
	public Vector effects; // 冒泡队列 , 伤害特效队列
	public boolean drawBars; // 决定是否画血条
	/**
	 * -1 hides the menu; 0 to 4 picks a row of menuLabels and a slot in drawMenuBar.
	 */
	public byte menuIndex = -1; // 菜单索引
	/**
	 * -1 means no target choice is open; any other value is a filter code understood by
	 * matchesFilter and by the pointer hit test.
	 */
	public byte targetMode; // 选中目标的方式
	/**
	 * Counted down by draw once every 10 ticks; when it drops below zero the target selection is
	 * cleared.
	 */
	public int countdown = 25; // 回合倒计时
	/**
	 * Byte index into characters, so it can only address the first 127 entries.
	 */
	public byte selectedIndex; // 选中的目标队列索引
	public byte round = 1; // 回合
	public Image background; // 背景
	public int width, height;
	/**
	 * Set by "<r>shut1"; while true, LEFT and RIGHT skip menu slot 1.
	 */
	public boolean skillsSealed;
	/**
	 * True when the "<r>user" command carries '0'.
	 */
	public boolean canAct; // 自己能攻击
	/**
	 * While true, draw shows the last label of the current menu row, which is the pet wording for
	 * rows 0 and 1.
	 */
	public boolean petMode; // 当前操作的是宠物
	/**
	 * Digit taken from "<r>ownpet"; any value above 0 routes menu choices to the pet commands.
	 */
	public int ownPet;
	public String skillName; // 技能名
	public String petSkillName;
	public String itemName; // 物品名
	/**
	 * Command prefix ending in a space; the chosen target's spriteId is appended before sending.
	 */
	public String pendingAction; // 待处理的行动，如攻击
	public boolean fightEnded;
	public Image autoImage;
	public Image bloodImage;
	public Image menuImage;
	/**
	 * Origin of the 22 by 26 grid, centring the leftover pixels; set by the constructor and read
	 * by positionOf.
	 */
	public static int offsetX, offsetY;
	/**
	 * Pixel size of one grid cell, from integer division of the screen size.
	 */
	public static int cellWidth, cellHeight;
	/**
	 * The star key cycles this through 0, 1 and 2.
	 */
	public static byte displayMode = 0; // 战斗数据显示模式
	/**
	 * One row per menuIndex; rows 0 and 1 hold a player and a pet label, the single-entry rows
	 * serve both because length - 1 is 0.
	 */
	public String menuLabels[][] = { { "\u666e\u901a\u653b\u51fb", "\u5ba0\u7269\u653b\u51fb" },
			{ "\u4f7f\u7528\u6280\u80fd", "\u5ba0\u7269\u6280\u80fd" }, { "\u4f7f\u7528\u7269\u54c1" },
			{ "\u9632\u5fa1" }, { "\u9003\u8dd1" } }; // 菜单的命令
	public static boolean skipEffectDownloads = false;

	/**
	 * Forces a 240 by 320 layout and derives the grid: cellWidth 240 / 22 = 10, cellHeight 320 /
	 * 26 = 12, offsetX (240 - 220) >> 1 = 10, offsetY (320 - 312) >> 1 = 4.
	 */
	public BattleScreen() {
		GameCanvas.gameView.chatMode = 0;
		GameCanvas.screenWidth = 240;
		GameCanvas.screenHeight = 320;
		width = GameCanvas.screenWidth;
		height = GameCanvas.screenHeight;
		bubbleTipImage = GameCanvas.loadImage("sa");
		cellWidth = width / 22;
		cellHeight = height / 26;
		offsetX = (width - cellWidth * 22) >> 1;
		offsetY = (height - cellHeight * 26) >> 1;
		// -1 marks shake and pause as inactive, while "<r>quake" and action 'q' write frame
		// counts.
		GameCanvas.shakeFrames = GameCanvas.pauseFrames = -1;
		GameCanvas.shakeX = GameCanvas.shakeY = 0;

		// 清除聊天框
		for (int i = 0; i < GameCanvas.messageQueue.size(); i++) {
			// Matching entries are blanked in place rather than removed, so the loop index stays
			// aligned with the vector.
			String str = (String) GameCanvas.messageQueue.elementAt(i);
			if (str.startsWith("<pmg")) {
				GameCanvas.messageQueue.setElementAt("", i);
			}
		}
		characters = new Vector();
		actions = new Vector();
		effects = new Vector();
		targetMode = -1;
		autoImage = GameCanvas.loadImage("auto");
		bloodImage = GameCanvas.loadImage("blood");
		menuImage = GameCanvas.loadImage("fmenu");
		// 清空原有的面板
		GameCanvas.gameView.layers.removeAllElements();
		GameCanvas.gameView.popupShown = false;
		GameCanvas.inputLocked = false;
		TransitionScreen.dismiss();
	}

	/**
	 * Returns -1000 on every path. Key -6 acts as confirm and -7 as cancel, the codes
	 * pointerPressed sends for the left and right soft buttons.
	 */
	public final int keyPressed(int key) {
		if (key == -1000) {
			return -1000;
		}
		if (key == Canvas.KEY_STAR) {
			displayMode = (byte) ((displayMode + 1) % 3);
			return -1000;
		}
		// For keys other than 0 to 9 this falls outside 0..9, so none of the digit branches fire.
		int digit = key - Canvas.KEY_NUM0;
		int mappedKey = GameCanvas.mapKeyCode(key);
		// Snapshot taken before any toggle so the menu and target branches judge by the state this
		// press started with.
		boolean autoBattleOn = GameCanvas.autoBattle;
		if (digit == 1 || digit == 3) {
			// Keys 1 and 3 send control character 28, then "f", then the digit; key 7 below sends
			// character 28 and the digit.
			GameCanvas.sendMessage("" + (char) 28 + "f" + digit);
		} else if (digit == 7) {
			GameCanvas.sendMessage("" + (char) 28 + digit);
		} else if (digit == 9) {
			GameCanvas.sendMessage("f9");
			// The local flag flips before the server answers; switching off hides the menu and
			// bars until a "<r>fight" or "<r>fmenu" reopens them.
			GameCanvas.autoBattle = !GameCanvas.autoBattle;
			GameCanvas.gameView.showPopup("<msg>\u6b63\u5728"
					+ (GameCanvas.autoBattle ? "\u6253\u5f00" : "\u5173\u95ed")
					+ "\u81ea\u52a8\u6218\u6597\uff0c\u8bf7\u7b49\u5f85");
			if (!GameCanvas.autoBattle) {
				menuIndex = -1;
				drawBars = false;
			}
		} else if (menuIndex >= 0 && !autoBattleOn) {
			// With skills sealed, stepping left from slot 2 takes an extra step so slot 1 is
			// passed over: 2 goes to 0. Below 0 wraps to 4.
			if (mappedKey == Canvas.LEFT) {
				if (skillsSealed && menuIndex == 2) {
					--menuIndex;
				}
				--menuIndex;
				menuIndex = menuIndex < 0 ? 4 : menuIndex;
			} else if (mappedKey == Canvas.RIGHT) {
				// With skills sealed, stepping right from slot 0 lands on 2; any value past 4
				// wraps to 0.
				if (skillsSealed && menuIndex == 0) {
					menuIndex += 2;
				} else {
					++menuIndex;
				}
				menuIndex = menuIndex > 4 ? 0 : menuIndex;
			} else if ((mappedKey == Canvas.FIRE) || (key == -6)) {

				// When canAct or petMode is set, the pet commands run only if ownPet is above 0,
				// and the branch always ends by pushing "<r>fmenu" and returning, so the player
				// commands below run only when neither flag is set.
				if (canAct || petMode) {
					if (ownPet > 0) {
						if (menuIndex == 0) {
							targetMode = 2;
							drawBars = true;
							selectedIndex = 0;
							pendingAction = "peta ";
							selectTarget(targetMode, true); // 选择怪
						} else if (menuIndex == 2) {
							if (itemName == null) {
								GameCanvas.gameView
										.handleCommand("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
							} else {
								// A value stored in tempSettings under the pet's item name is
								// preferred; otherwise the raw name is opened as a menu.
								if (GameCanvas.tempSettings.getAndTouch(
										itemName, GameCanvas.tickCount) != null) {
									GameCanvas.gameView
											.showMenu(
													(String) GameCanvas.tempSettings
															.getAndTouch(
																	itemName,
																	GameCanvas.tickCount),
													true);
								} else
									GameCanvas.gameView.showMenu(
											itemName, true);
							}
						} else if (menuIndex == 1) {
							if (petSkillName == null) {
								GameCanvas.gameView
										.handleCommand("<pmg(g:z)>\u4f60\u7684\u5ba0\u7269\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd\u3002");
							} else {
								if (GameCanvas.tempSettings.getAndTouch(
										petSkillName, GameCanvas.tickCount) != null) {
									GameCanvas.gameView
											.showMenu(
													(String) GameCanvas.tempSettings
															.getAndTouch(
																	petSkillName,
																	GameCanvas.tickCount),
													true);
								} else
									GameCanvas.gameView.showMenu(
											petSkillName, true);
							}
						} else if (menuIndex == 4) {
							// 逃跑
							GameCanvas.sendMessage("pete");
							menuIndex = -1;
							nextTurn();
						} else if (menuIndex == 3) {
							// 宠物防御
							GameCanvas.sendMessage("petr");
							nextTurn();
						}
						// Any pet choice closes the menu; the target choice or nextTurn decides
						// what opens next.
						menuIndex = -1;
					}
					// The pushed "<r>fmenu" is what the cancel key later puts back on
					// messageQueue, and handleCommand turns it back into menuIndex 0.
					GameCanvas.pushMenu("<r>fmenu", 'a');
					return -1000;
				}
				if (menuIndex == 2) {
					if (itemName == null) {
						GameCanvas.gameView
								.handleCommand("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
					} else {
						GameCanvas.gameView.showMenu(itemName, true);
					}
					menuIndex = -1;
				} else if (menuIndex == 1) {
					if (skillName == null) {
						GameCanvas.gameView
								.handleCommand("<pmg(g:z)>\u4f60\u5f53\u524d\u6ca1\u6709\u53ef\u7528\u7684\u6218\u6597\u6280\u80fd\u3002");
					} else {
						if (GameCanvas.tempSettings.getAndTouch(
								skillName, GameCanvas.tickCount) != null) {
							GameCanvas.gameView
									.showMenu(
											(String) GameCanvas.tempSettings
													.getAndTouch(
															skillName,
															GameCanvas.tickCount),
											true);
						} else
							GameCanvas.gameView
									.showMenu(skillName, true);
					}
					menuIndex = -1;
				} else if (menuIndex == 4) {
					// 逃跑
					GameCanvas.sendMessage("escape");
					nextTurn();
				} else if (menuIndex == 3) {
					// 防御
					GameCanvas.sendMessage("recovery");
					nextTurn();
				} else if (menuIndex == 0) {
					// 普通攻击
					targetMode = 2;
					drawBars = true;
					selectedIndex = 0;
					pendingAction = "attack ";
					selectTarget(targetMode, true); // 选择怪
					menuIndex = -1;
				}
				GameCanvas.pushMenu("<r>fmenu", 'a');
			}
		} else if (targetMode >= 0 && !autoBattleOn) { // 选择状态
			// Sends the pending prefix plus the target id, for example "attack " and id 12 give
			// "attack 12". menuStack is emptied so a later cancel has no menu to restore.
			if (mappedKey == Canvas.FIRE || (key == -6)) { // 确定目标，发送指令
				SpriteLoader target = (SpriteLoader) characters
						.elementAt(selectedIndex);
				GameCanvas.sendMessage(pendingAction + target.spriteId);
				clearSelection(); // 清空选择
				drawBars = false;
				GameCanvas.menuStack.removeAllElements();
				nextTurn();
			} else if (mappedKey == Canvas.UP) {
				selectTarget(targetMode, false);
			} else if (mappedKey == Canvas.DOWN) {
				selectTarget(targetMode, true);
			} else if (key == -7) { // 取消选择
				drawBars = false;
				clearSelection();
				// Puts the top of menuStack back on the message queue; for "<r>fmenu" that reopens
				// the command menu.
				GameCanvas.messageQueue.addElement(GameCanvas.menuStack.peek());
				pendingAction = "";
				menuIndex = 0;
			}
		}
		return -1000;
	}

	/**
	 * Always returns null. A null point means no new press, and the long-press check runs instead.
	 */
	public final int[] pointerPressed(int[] point) {
		if (point != null) {
			if (GameCanvas.isInLeftButton(point)) {
				keyPressed(-6);
				return null;
			}
			if (GameCanvas.isInRightButton(point)) {
				keyPressed(-7);
				return null;
			}
			// 查看有没有选中菜单
			if (menuIndex != -1) {
				// With width 240 the first 34-pixel square starts at x 37 and the row sits at y
				// 240. The first tap on a slot selects it; a second tap on the same slot confirms.
				int x = width / 2 - 86 + 3, y = GameCanvas.screenHeight * 3 / 4;
				for (int i = 0; i < 5; ++i) {
					if (GameCanvas.isInRect(point, x + i * 34, y, 34, 34)) {
						if (menuIndex != i) {
							menuIndex = (byte) i;
						} else {
							keyPressed(-6);
						}
						return null;
					}
				}
			}
			// 查看点中谁了
			if (targetMode >= 0 && !GameCanvas.autoBattle) {
				Animation anim = null;
				// Hit boxes are 40 pixels wide around homeX + 8 and as tall as the sprite's
				// animation above homeY; graphic 54 supplies the height when the sprite's own
				// graphic is not loaded.
				for (int i = 0; i < characters.size(); ++i) {
					int targetKind = 10000;
					SpriteLoader node = (SpriteLoader) characters.elementAt(i);
					anim = null;
					// 获取已装入的动画图片组
					if (node.graphicId != -1) {
						anim = SpriteLoader.lookup(node.graphicId);
					}
					if (anim == null) {
						// 默认人物动画
						anim = SpriteLoader.lookup(54);
					}
					if (GameCanvas.isInRect(point,
							node.homeX + 8 - 20, node.homeY
									- anim.height, 40, anim.height)) {
						// Classifies the tapped sprite: alive ally gives 1 unless the mode is 6,
						// alive enemy 2, own sprite 6, downed ally 7. A tap counts only when this
						// equals targetMode, so other modes such as 3 or 4 never match a tap.
						if (node.side == 0 && !node.downed && targetMode != 6) {
							targetKind = 1;
						} else if (node.side == 1 && node.downed == false) {
							targetKind = 2;
						} else if (node.spriteId == ownerId) {
							targetKind = 6;
						} else if ((node.side == 0) && node.downed) {
							targetKind = 7;
						}
						// The first tap moves the marker to the tapped sprite; tapping the marked
						// sprite again confirms through the fire key path.
						if (targetKind == targetMode) {
							if (selectedIndex != i) {
								((SpriteLoader) characters
										.elementAt(selectedIndex)).selected = false;
								selectedIndex = (byte) i;
								((SpriteLoader) characters
										.elementAt(selectedIndex)).selected = true;
							} else {
								keyPressed(-6);
							}
							return null;
						}
					}
				}
			}
			// 切换自动战斗
			if (GameCanvas.autoBattle
					&& GameCanvas.isInRect(point, GameCanvas.screenWidth / 2 - 52,
							GameCanvas.fontHeight, 104, 13)) {
				// The tapped strip is where draw places autoImage, so tapping it toggles auto
				// battle as key 9 would.
				keyPressed(Canvas.KEY_NUM9);
				return null;
			} else {
				// 触控小键盘
				if (GameCanvas.handleKeypadTouch(this)) {
					return null;
				}
			}
		} else {
			// 长按菜单按钮
			if (GameCanvas.pointerDown != null && menuIndex != -1) {
				int x = width / 2 - 86 + 3, y = GameCanvas.screenHeight * 3 / 4;
				for (int i = 0; i < 5; ++i) {
					if (GameCanvas.isInRect(GameCanvas.pointerDown, x + i * 34,
							y, 34, 34) && GameCanvas.pointerHeldTicks > 7) {
						keyPressed(-6);
						GameCanvas.pointerDown = null;
						return null;
					}
				}
			}
		}
		return null;
	}

	// 遍历队列，处理所有消息
	public final byte handleCommands(Vector commands) {
		// Result codes: 0 leaves the item and moves on; positive removes it and rechecks the same
		// index, which now holds the next item; -2 stops and leaves the item queued; other
		// negatives remove it and stop. Array items always count as 0. Returns 0 after a full
		// pass.
		byte over = 0;
		for (int i = 0; i < commands.size();) {
			Object item = commands.elementAt(i);
			byte result = 0;
			if (!item.getClass().isArray()) {
				result = handleCommand((String) item);
			}
			if (result != 0) {
				if (commands.size() > i && result != -2) {
					commands.removeElementAt(i);
				}
				// 负数时中断遍历
				if (result < 0) {
					return result;
				}
			} else {
				i++;
			}
		}
		return over;
	}

	// 绘制战斗界面
	public final void draw(Graphics g) {

		// Per frame, in order: clear, round-start delay, background, queued actions, sprites,
		// floating texts, bars, menu label, bubbles, then either the auto-battle banner or the
		// countdown, menu and prompts.
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		// 执行回合结束，准备下一回合
		if (turnDelay > 0 && ((!GameCanvas.autoBattle))) {
			// Counts only in manual mode, so in auto battle the menu is never reopened by this
			// delay.
			turnDelay--;

			if (turnDelay == 0) {
				// 如果是手动战斗
				menuIndex = 0;
				countdown = 25;
				drawBars = true;

				turnDelay = -1;
			}
		}
		g.setClip(0, 0, width, height);
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		int actionCount = actions.size();
		// 画战场
		g
				.setClip(0, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight);

		// Every sprite is marked visible before the actions run; playEffect clears the flag on an
		// actor whose animation it is drawing, so drawCharacters skips it for this frame.
		for (int i = 0; i < characters.size(); ++i) {
			((SpriteLoader) characters.elementAt(i)).active = true;
		}
		// 角色
		byte[] results = new byte[actionCount];
		// Results are gathered first and removals done from the end, so earlier indexes stay valid
		// while items are taken out.
		for (int i = 0; i < actionCount; i++) {
			results[i] = runAction(g, (ServerMessage) actions.elementAt(i));
		}
		for (int i = actionCount - 1; i >= 0; --i) {
			if (results[i] != 0) {
				actions.removeElementAt(i);
			}
		}
		drawCharacters(g, characters);

		// 冒泡和浮动文字
		for (int i = effects.size() - 1; i >= 0; i--) {
			// Walked from the end so removing the current item does not shift the ones still to
			// visit.
			FloatingText node = (FloatingText) effects.elementAt(i);

			// 更新移动内容
			if (node.drawAndAdvance(g, GameCanvas.tickCount))
				effects.removeElementAt(i);
		}

		// 画血条
		for (int i = 0; i < characters.size(); ++i) {
			SpriteLoader node = (SpriteLoader) characters.elementAt(i);
			// Bars sit 8 pixels left of the sprite's anchor, at its y.
			int x = node.x - 8, y = node.y;
			// damageTaken keeps adding up while hitTimer runs and drops to 0 once the 15-tick
			// timer set by addHpEffect expires.
			if (node.hitTimer > 0) {
				node.hitTimer--;
			} else {
				node.damageTaken = 0;
			}
			if (drawBars) {
				// 画血条边框
				g.setClip(x - 1, y, 22, 7);
				g.drawImage(bloodImage, x - 1, y, Graphics.TOP | Graphics.LEFT);

				if (node.direction == 1) {
					// Fill width is (hp + 4) / 5 pixels, so hp 100 gives 20 and hp 1 gives 1.
					// Direction 1 fills from the left edge; otherwise the fill is anchored at the
					// right, starting at x + 20 - width. The clip shows the filled part of
					// bloodImage drawn 22 pixels to the left.
					g.setClip(x + 1, y + 1, (node.hp + 4) / 5,
							2);
				} else {
					g.setClip(x + (20 - (node.hp + 4) / 5), y + 1,
							(node.hp + 4) / 5, 2);
				}
				g.drawImage(bloodImage, x - 22, y, Graphics.TOP | Graphics.LEFT);

				g.setColor(0x0000ff);
				if (node.direction == 1) {
					// The MP bar uses the same scale and anchoring, 3 pixels below the HP bar.
					g.setClip(x + 1, y + 4, (node.mp + 4)
							/ 5, 2);
				} else {
					g.setClip(x + (20 - (node.mp + 4) / 5), y + 4,
							(node.mp + 4) / 5, 2);
				}
				g.drawImage(bloodImage, x - 22, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Shows the name of the highlighted command, with a black copy one pixel down-right acting
		// as shadow.
		if (menuIndex >= 0) {
			int j = 0;
			if (petMode) {
				// 选择宠物菜单
				j = menuLabels[menuIndex].length - 1;
			}
			g.setClip(0, 0, width, height);
			g.setColor(0);
			g.drawString(menuLabels[menuIndex][j], width >> 1,
					height / 4, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0xffffff);
			g.drawString(menuLabels[menuIndex][j], (width >> 1) - 1,
					height / 4 - 1, Graphics.TOP | Graphics.HCENTER);
		}
		// 绘制气球
		for (int i = 0; i < characters.size(); ++i) { // 遍历人物数组
			SpriteLoader node = (SpriteLoader) characters.elementAt(i);
			int y = node.y - 16;
			// A bubble shows while bubbleTicks is positive, centred over the sprite unless
			// "<r>emotion" pinned it. For example a width-100 bubble at x 220 is pulled back to
			// 240 - 100 - 9 = 131.
			if ((node.bubbles != null) && (node.bubbleTicks > 0)) {
				int bubbleWidth = node.bubbles[0].lineWidth;
				int x = node.x - bubbleWidth / 2 + 8;
				if (node.bubbleX > -1) {
					x = node.bubbleX;
					y = node.bubbleY;
				}
				if (x < 5)
					x = 5;
				if (x > GameCanvas.screenWidth - bubbleWidth - 9)
					x = GameCanvas.screenWidth - bubbleWidth - 9;
				node.bubbleTicks--;
				g.setClip(0, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight);
				// A one-line bubble is its line height tall; a two-line bubble is a fixed 40
				// pixels.
				int bubbleHeight = (node.bubbles[1] == null) ? node.bubbles[0].lineHeight
						: 40;
				g.setColor(0xffffff);
				g.fillRoundRect(x - 4, y - node.spriteHeight - 0 - bubbleHeight - 4,
						bubbleWidth + 8, bubbleHeight + 4, 8, 8);
				g.setColor(0);
				g.drawRoundRect(x - 4, y - node.spriteHeight - 0 - bubbleHeight - 4,
						bubbleWidth + 8, bubbleHeight + 4, 8, 8);
				int decalage = 0;
				// Draws at most two lines, each placed below the last by that line's height.
				for (int j = 0; (j < 2) && (node.bubbles[j] != null); j++) {
					node.bubbles[j].draw(g, 0xffffff, x, y - node.spriteHeight
							- 0 - bubbleHeight + decalage, false);
					decalage += node.bubbles[j].lineHeight;
				}
				// 气泡尖角，限制在气泡范围内
				int xCoord;
				// The tip follows the sprite but is clamped to stay 20 pixels inside each bubble
				// edge.
				if ((xCoord = node.x + 8) < x + 20) {
					xCoord = x + 20;
				} else if (xCoord > x + bubbleWidth - 20) {
					xCoord = x + bubbleWidth - 20;
				}
				g.drawImage(bubbleTipImage, xCoord, y - node.spriteHeight - 0, Graphics.TOP | Graphics.HCENTER);

			} else {
				// Expired bubbles release their text so the next "<r>emotion" starts fresh.
				node.bubbles = null;
			}
		}

		// 自动战斗
		if (GameCanvas.autoBattle) {
			// In auto battle only the banner is drawn, and the method returns before the
			// countdown, menu and prompts.
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.drawImage(autoImage, GameCanvas.screenWidth / 2 - 52,
					GameCanvas.fontHeight, Graphics.TOP | Graphics.LEFT);
			return;
		}
		// 手动战斗绘制菜单
		if (countdown >= 0) {

			// 回合倒计时
			GameCanvas.instance.drawIcon(g, width / 2 - 17, height - 16,
					36 + GameCanvas.tickCount % 4);
			// The icon cycles through frames 36 to 39 with the tick count; dropping from 25 to -1
			// takes 26 decrements, about 260 ticks.
			GameCanvas.instance.drawNumber(g, width / 2, height - 13, String
					.valueOf(countdown), 0, -1);

			if (GameCanvas.tickCount % 10 == 0) {

				--countdown;
			}
			// 倒计时到后，取消所有选择
			if (countdown < 0) {
				// Once time runs out, any open target choice is closed.
				clearSelection();
			}
		}

		// The menu bar is drawn only for a valid slot, with the confirm soft key; the pet prompt
		// shows while a pet choice is due.
		if ((menuIndex >= 0) && (menuIndex <= 4)) {
			drawMenuBar(g, width / 2 - 80, GameCanvas.screenHeight * 3 / 4,
					menuIndex);
			// 软键位
			GameCanvas.instance.drawSoftKeys(g, "\u786e\u5b9a", null, false);
			if (ownPet > 0 && (canAct || petMode)) {
				GameCanvas.drawText(g, 0, 0, "\u9009\u62e9\u5ba0\u7269\u7684\u52a8\u4f5c", 0xffffff,
						Graphics.TOP | Graphics.LEFT);
			}
		}

		// 目标选择
		if (targetMode >= 0) {
			GameCanvas.instance.drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de", false);
		}
		// The choose-target prompt shows for modes 2 and 11 only, though any mode shows the soft
		// keys.
		if (targetMode == 2 || targetMode == 0xb) {
			GameCanvas.drawText(g, 0, 0, "\u8bf7\u9009\u62e9\u76ee\u6807", 0xffffff,
					Graphics.TOP | Graphics.LEFT);
		}
		// 回合数
		String str = "\u7b2c" + round + "\u56de\u5408";
		// The round label is centred with the font width, using the counter raised by action '9'.
		GameCanvas.drawText(g,
				(GameCanvas.screenWidth - GameCanvas.font.stringWidth(str)) / 2,
				0, str, 0xffffff, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the 160 by 32 bar, then the highlight frame for the slot at x + slot * 32, then that
	 * slot's label, cut from menuImage in 25-pixel cells. For slot 2 the label clip starts at x +
	 * 68 and the image is drawn at x + 68 - 50, so the third cell shows.
	 */
	private void drawMenuBar(Graphics g, int x, int y, int slot) {
		g.setClip(x, y, 160, 32);
		g.drawImage(GameCanvas.getCachedImage("tou7"), x, y, Graphics.TOP | Graphics.LEFT);
		g.drawImage(menuImage, x - 40, y - 16, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 240, 320);
		g.setClip(x + slot * 32 - 3, y - 3, 40, 40);
		g.drawImage(menuImage, (x + slot * 32) - 3, y - 16, 0);
		g.setClip(x + slot * 32 + 4, y - 16, 25, 13);
		g.drawImage(menuImage, (x + slot * 32 + 4) - slot * 25, y - 16, 0);
		g.setClip(0, 0, width, height);
	}

	/**
	 * Returns 1 when handled, 0 when unknown or not yet applicable so it stays queued, and -2
	 * after switching screens.
	 */
	private byte handleCommand(String command) {
		ServerMessage action;
		// A battle action stops input: bars, menu and countdown are hidden and the parsed message
		// is stamped with the current tick.
		if (command.startsWith("<r>act")) {
			drawBars = false;
			GameCanvas.waitTicks = -1;
			menuIndex = -1;
			countdown = -1;
			action = new ServerMessage();
			action.parse(command, GameCanvas.tickCount);
			actions.addElement(action);
			if (targetMode != -1) {
				clearSelection();
			}
			return 1;
		} else if (command.equals("<r>fight")) {
			// A new turn restores the countdown and, in manual mode, opens the menu at slot 0.
			countdown = 25;
			if (!GameCanvas.autoBattle) {
				menuIndex = 0;
				drawBars = true;
			}
			return 1;
		} else if (command.startsWith("<r>fmenu")) {
			if (!GameCanvas.autoBattle) {
				menuIndex = 0;
				drawBars = true;
			}
			GameCanvas.menuStack.removeAllElements();
			return 1;
		} else if (command.startsWith("<r>cnt")) {
			// Unlocks input and ends any wait or transition screen.
			GameCanvas.inputLocked = false;
			GameCanvas.waitTicks = -1;
			TransitionScreen.dismiss();
			return 1;
		} else if (command.startsWith("<r>select")) {
			// The filter code sits between the 9-character "<r>select" and the first comma, so
			// "<r>select2,attack" gives mode 2 and the prefix "attack ".
			targetMode = Byte.parseByte(command.substring(9, command
					.indexOf(",")));
			// Mode 8 takes the text from index 11, right after a one-digit code and comma, and
			// sends it at once against the first character without waiting for a choice.
			if (targetMode == 8) {
				this.pendingAction = command.substring(11) + " ";
				drawBars = true;
				// 默认选择第一个
				selectedIndex = 0;
				SpriteLoader target = (SpriteLoader) characters
						.elementAt(selectedIndex);
				GameCanvas.sendMessage(pendingAction + target.spriteId);
				clearSelection();
				drawBars = false;
				GameCanvas.menuStack.removeAllElements();
				nextTurn();
			} else {
				int comma;
				// Without a comma the text after index 11 is used; otherwise everything after the
				// first comma.
				if ((comma = command.indexOf(",")) == -1) {
					this.pendingAction = command.substring(11) + " ";
				} else {
					this.pendingAction = command.substring(comma + 1) + " ";
				}
				drawBars = true;
				selectedIndex = 0;
				// The search starts at index 1 and reaches index 0 last. If nothing passes the
				// filter, the menu reopens and a notice is queued.
				if (selectTarget(targetMode, true) == null) {
					// 没有合适的攻击对象
					menuIndex = 0;
					pendingAction = null;
					GameCanvas.messageQueue.addElement("<pmg>\u6ca1\u6709\u5408\u9002\u7684\u5bf9\u8c61");
				}
			}
			return 1;
		} else if (command.startsWith("<r>step")) {
			// The id follows "<r>step "; the sprite moves 16 pixels from home, right for direction
			// 1 and left for direction 0.
			SpriteLoader person = findPerson(Integer.parseInt(command.substring(8)));
			if (person != null) {
				person.x = person.homeX + 16 * (person.direction * 2 - 1);
			}
			return 1;
		} else if (command.startsWith("<r>lm")) {
			// hp
			StringUtil.tokenize(command, 6, ",");
			// Tokens after the 6-character "<r>lm " are id, hp and mp; unknown ids are ignored.
			SpriteLoader person = findPerson(Integer.parseInt(StringUtil.nextToken()));
			if (person != null) {
				person.hp = Integer.parseInt(StringUtil.nextToken());
				person.mp = Integer.parseInt(StringUtil.nextToken());
			}
			return 1;
		} else if (command.startsWith("<r>auto")) {
			// Character 8 is the flag after "<r>auto "; '1' also closes the menu and any target
			// choice.
			if (command.charAt(8) == '1') {
				// 自动战斗
				GameCanvas.autoBattle = true;
				GameCanvas.gameView.showChannelMessage("<msg>\u5f00\u59cb\u81ea\u52a8\u6218\u6597");
				menuIndex = -1;
				targetMode = -1;
				clearSelection();
			} else {
				// 手动战斗
				GameCanvas.autoBattle = false;
				GameCanvas.gameView.showChannelMessage("<msg>\u81ea\u52a8\u6218\u6597\u5df2\u7ecf\u5173\u95ed");
			}
			return 1;
		} else if (command.startsWith("<r>walk")
				|| command.startsWith("<r>follow")) {
			// Leaves the battle for a new map screen; -2 makes handleCommands stop and leave this
			// command in the queue.
			GameCanvas.currentScreen = new GameMap();
			GameMap.player = null;
			System.gc();
			return -2;
		} else if (command.startsWith("<r>person")) {
			// Appends a new sprite built by parsePerson to the roster.
			characters.addElement(parsePerson(command));
			return 1;
		} else if (command.startsWith("<r>skill")) {
			// 技能
			if (command.length() < 10) {
				// 无技能
				this.skillName = null;
			} else {
				// Anything after "<r>skill " is kept as the skill menu name; a bare command clears
				// it.
				this.skillName = command.substring("<r>skill ".length());
			}
			return 1;
		} else if (command.startsWith("<r>item")) {
			// 物品
			if (command.length() < 9) {
				// 无物品
				this.itemName = null;
			} else {
				// Same pattern as skills, after the 8-character "<r>item ".
				this.itemName = command.substring("<r>item ".length());
			}
			return 1;
		} else if (command.startsWith("<r>ownpet")) {
			// 是否有宠物
			this.ownPet = command.charAt("<r>ownpet".length()) - 48;
			// Subtracting 48, the code of '0', turns the digit character into its number.
			return 1;
		} else if (command.startsWith("<r>user")) {
			// Only '0' right after "<r>user" lets the player act.
			canAct = command.charAt("<r>user".length()) == '0';
			return 1;
		} else if (command.startsWith("<r>peti")) {
			if (command.length() >= "<r>peti ".length()) {
				command.substring(7);
			}
			return 1;
		} else if (command.startsWith("<r>pets")) {
			// 宠物技能
			if (command.length() < "<r>pets ".length()) {
				// Shorter than "<r>pets " means the pet has no skill menu.
				this.petSkillName = null;
			} else {
				this.petSkillName = command.substring("<r>pets ".length());
			}
			return 1;
		} else if (command.startsWith("<r>endfight")) {
			// Stops action '9' from arming the next round delay.
			this.fightEnded = true;
			return 1;
		} else if (command.startsWith("<r>quake")) { // 战斗画面抖动暂停
			// Tokens after "<r>quake " give pause frames, then shake frames.
			StringUtil.tokenize(command, 9, ",");
			GameCanvas.pauseFrames = Integer.parseInt(StringUtil.nextToken());
			GameCanvas.shakeFrames = Integer.parseInt(StringUtil.nextToken());
			return 1;
		} else if (command.startsWith("<r>dXYZ")) {
			// Tokens after "<r>dXYZ " are id, grid x, grid y and an optional standing animation;
			// the grid point is turned into screen pixels for the new home.
			StringUtil.tokenize(command, 8, ",");
			SpriteLoader person = findPerson(Integer.parseInt(StringUtil.nextToken()));
			int gridX = Integer.parseInt(StringUtil.nextToken());
			int gridY = Integer.parseInt(StringUtil.nextToken());
			if (person != null) {
				person.homeX = positionOf(gridX, gridY)[0];
				person.homeY = positionOf(gridX, gridY)[1];
				try {
					// When the fourth token does not parse, side 0 stands with animation 6 and the
					// other side with 4.
					person.defaultAnim = Integer.parseInt(StringUtil.nextToken());
				} catch (NumberFormatException e) {
					// 站立动作
					person.defaultAnim = (person.side == 0) ? 6 : 4;
				}
			}
			return 1;
		} else if (command.startsWith("<r>emotion")) {
			StringUtil.tokenize(command, 11, ",");
			SpriteLoader person = findPerson(Integer.parseInt(StringUtil.nextToken()));
			// Returning 0 keeps the command queued, so an emotion for a sprite not yet added is
			// retried on later passes.
			if (person == null) {
				return 0;
			}
			person.bubbleTicks = Integer.parseInt(StringUtil.nextToken());
			person.addBubble(StringUtil.nextToken());
			// A final "n" pins the bubble at the sprite's current spot instead of following it.
			if ("n".equals(StringUtil.nextToken())) {
				person.bubbleX = person.x - (person.bubbles[0].lineWidth) / 2 + 8;
				person.bubbleY = person.y - 16;
			}
			return 1;
		} else if (command.startsWith("<r>shut")) {
			String shut = command.substring("<r>shut".length());
			if (shut.equals("1")) {
				// Only the exact suffix "1" seals skills; any other suffix unseals them.
				skillsSealed = true;
			} else {
				skillsSealed = false;
			}
			return 1;
		} else {
			return 0;
		}
	}

	// 下一个玩家下某指令
	private void nextTurn() {
		// After the player acts, the pet chooses next with the menu at slot 0; after a pet choice
		// petMode is cleared; otherwise an owned pet gets the menu.
		if (canAct) {
			// 自己
			pendingAction = null;
			menuIndex = 0;
			petMode = true;
		} else if (petMode) {
			// 宠物
			petMode = false;
		} else if (ownPet > 0) {
			// 下一个宠物
			pendingAction = null;
			menuIndex = 0;
			petMode = true;
		}
	}

	/**
	 * Reads a roster entry. Character 10 of the command gives the side and character 12 the
	 * facing; fields start at index 15.
	 */
	private static SpriteLoader parsePerson(String command) {
		SpriteLoader person = new SpriteLoader();
		person.active = true;
		// Fields: name, frame count, that many animation values, then id, hp, mp, downed flag, x
		// and y. With a frame count of 2, the id is tokens[4] and y is tokens[9].
		String tokens[] = StringUtil.split(command.substring(15), ",");
		// 名称
		String name = tokens[0];
		// Empty animation tokens leave their slot at 0.
		int frameCount = Integer.parseInt(tokens[1]);
		person.animParams = new int[frameCount];
		for (int i = 0; i < frameCount; i++) {
			if (tokens[i + 2] != null && tokens[i + 2].length() > 0)
				person.animParams[i] = Integer.parseInt(tokens[i + 2]);
		}
		int firstFrame = person.animParams[0];
		// The first value is always the graphic id; values above 12 also drop the animation
		// parameter array.
		if (firstFrame > 12) {
			person.animParams = null;
		}
		person.graphicId = (short) firstFrame;
		if (SpriteLoader.lookup(person.graphicId) != null) {
			person.spriteHeight = SpriteLoader.lookup(person.graphicId).height;
		}
		person.spriteWidth = 32; // 宽度
		// Ids are kept as short, and findPerson matches on them.
		person.spriteId = (short) Integer.parseInt(tokens[2 + frameCount]);
		person.hp = Integer.parseInt(tokens[3 + frameCount]);
		person.mp = Integer.parseInt(tokens[4 + frameCount]);
		person.downed = "1".equals(tokens[5 + frameCount]);

		byte positionGiven = 0;
		String xStr = tokens[6 + frameCount];
		String yStr = tokens[7 + frameCount];
		// Empty or "0" coordinates count as missing; only a present y marks the position as given,
		// so a missing x with a present y keeps homeX at 0.
		if (xStr != null && !"".equals(xStr) && !"0".equals(xStr)) {
			person.homeX = Integer.parseInt(xStr);
		}
		if (yStr != null && !"".equals(yStr) && !"0".equals(yStr)) {
			person.homeY = Integer.parseInt(yStr);
			positionGiven = 1;
		}
		person.setName(name, 1000);
		// A leading colon on the first name line is stripped before display.
		if (person.nameLines[0].startsWith(":")) {
			person.nameLines[0] = person.nameLines[0].substring(1);
		}
		// 人物朝向
		person.direction = (byte) (command.charAt(12) - '0');
		// Side, facing animation and screen placement are set only when the position was given.
		if (positionGiven != 0) {
			// 阵营
			if (command.charAt(10) == '0') {
				person.side = 0;
			} else {
				person.side = 1;
			}
			// Facing 0 stands with animation 1 and facing 1 with 3; this becomes the default the
			// 'r' action returns to.
			if (person.direction == 0) {
				person.animState = 1;
			} else {
				person.animState = 3;
			}
			person.defaultAnim = person.animState;
			Animation anim = SpriteLoader.lookup(person.graphicId);
			if (anim != null) {
				person.spriteHeight = anim.height;
			} else {
				person.spriteHeight = 40;
			}
			// Grid cell (3, 10) centres at (45, 130); x adds 16 - 8, giving 53, and y adds half of
			// a 40-pixel height rounded up, giving 150. These pixels replace the grid values as
			// home.
			person.x = positionOf(person.homeX, person.homeY)[0]
					+ person.spriteWidth / 2 - 8;
			person.y = positionOf(person.homeX, person.homeY)[1]
					+ (person.spriteHeight + 1) / 2;

			person.homeX = person.x;
			person.homeY = person.y;
		}
		return person;
	}

	/**
	 * Draws every visible sprite with its name above, its animation, a selection marker and a
	 * coloured name when selected.
	 */
	private static void drawCharacters(Graphics g, Vector list) {
		for (int i = 0; i < list.size(); i++) {
			SpriteLoader person = (SpriteLoader) list.elementAt(i);
			int x = person.x;
			final int y = person.y;
			// Sprites hidden this frame by playEffect are skipped, so the effect frame replaces
			// them.
			if (person.active) {
				// 昵称
				if (!GameCanvas.hideBattleNames) {
					g.setClip(0, 0, GameCanvas.screenWidth,
							GameCanvas.screenHeight);
					g.setColor(0);
					g.drawString(person.nameLines[0], x + 1, person.y
							- person.spriteHeight - GameCanvas.fontHeight + 1,
							Graphics.TOP | Graphics.HCENTER);
					g.setColor(0xffffff);
					g.drawString(person.nameLines[0], x, person.y
							- person.spriteHeight - GameCanvas.fontHeight, Graphics.TOP | Graphics.HCENTER);
				}
				// 画怪物/人物
				Animation anim = null;
				// Sprites whose graphic is not loaded show only their name.
				if (person.graphicId != -1) {
					anim = SpriteLoader.lookup(person.graphicId);
				}
				if (anim == null)
					continue;
				// 动作状态
				if (person.downed) {
					// Downed sprites with id below 20 use animation 14 and others 13.
					if (person.spriteId < 20) {
						person.animState = 14;
					} else {
						person.animState = 13;
					}
				}
				person.spriteHeight = anim.height;
				anim.drawSequence(g, person.animParams, x, y, person.animState,
						GameCanvas.tickCount);

				// The marker sits 20 pixels ahead of the sprite in its facing direction.
				if (person.direction == 1) {
					x += 20;
				} else {
					x -= 20;
				}

				int icon = 0;
				// 选中标记
				int screenY = y - person.spriteHeight / 2;
				// Marker icon 40 or 41 follows side and facing, and allied markers are drawn 10
				// pixels further right.
				if (person.selected) {
					screenY -= 2;
					if (person.side == 0) {// 我的
						if (person.direction == 1) {
							icon = 40;
							GameCanvas.instance.drawIcon(g, x + 10, screenY,
									icon);
						} else {
							icon = 41;
							GameCanvas.instance.drawIcon(g, x + 10, screenY,
									icon);
						}
					} else { // 敌人
						if (person.direction == 0) {
							icon = 41;
							GameCanvas.instance.drawIcon(g, x, screenY, icon);
						} else {
							icon = 40;
							GameCanvas.instance.drawIcon(g, x, screenY, icon);
						}
					}
				}
				// The selected sprite's name is drawn again in its name colour over a black
				// shadow.
				if (person.selected) {
					int nameX = person.x;
					int nameY = person.y - person.spriteHeight
							- GameCanvas.fontHeight;
					GameCanvas.drawText(g, nameX + 1, nameY + 1, person.nameLines[0],
							0, Graphics.TOP | Graphics.HCENTER);
					GameCanvas.drawText(g, nameX, nameY, person.nameLines[0],
							person.nameColors[0], Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
	}

	// 选择目标，如，怪物、谁
	private SpriteLoader selectTarget(int filter, boolean isNext) {
		// Clears every mark, then searches from the neighbour of selectedIndex in the given
		// direction, wraps round and checks selectedIndex itself last. With 5 sprites and index 3,
		// a forward search tries 4, 0, 1, 2, 3. Returns the marked sprite, or null when none
		// passes.
		SpriteLoader character = null;
		int charactersCount;

		// Mode 8 never goes through the search; handleCommand sends it at once.
		if (filter == 8) {
			return null;
		}
		// 清除所有人的选中状态
		charactersCount = characters.size();
		for (int i = 0; i < charactersCount; ++i) {
			character = (SpriteLoader) characters.elementAt(i);
			character.selected = false;
		}
		if (filter == 8) {

			character = (SpriteLoader) characters.elementAt(selectedIndex);
			int next = selectedIndex + 1;

			if (next < charactersCount) {
				character = (SpriteLoader) characters.elementAt(next);
				selectedIndex = (byte) next;
				character.selected = true;
				return character;
			} else if (0 <= selectedIndex) { // 处理边界
				character = (SpriteLoader) characters.elementAt(0);
				selectedIndex = 0;
				character.selected = true;
				return character;
			}
		}
		// The first loop covers the indexes after the current one; the second wraps from 0 back to
		// the current one.
		if (isNext) {
			// 向后选择
			for (int i = selectedIndex + 1; i < charactersCount; ++i) {
				character = (SpriteLoader) characters.elementAt(i);
				if (matchesFilter(filter, character)) {
					selectedIndex = (byte) i;
					character.selected = true;
					return character;
				}
			}
			for (int i = 0; i <= selectedIndex; ++i) {
				character = (SpriteLoader) characters.elementAt(i);
				if (matchesFilter(filter, character)) {
					selectedIndex = (byte) i;
					character.selected = true;
					return character;
				}
			}
		} else {
			// 向前选择
			for (int i = selectedIndex - 1; i >= 0; --i) {
				// The backward search mirrors the forward one: indexes before the current one,
				// then from the end back to it.
				character = (SpriteLoader) characters.elementAt(i);
				if (matchesFilter(filter, character)) {
					selectedIndex = (byte) i;
					character.selected = true;
					return character;
				}
			}
			for (int i = charactersCount - 1; i >= selectedIndex; --i) {
				character = (SpriteLoader) characters.elementAt(i);
				if (matchesFilter(filter, character)) {
					selectedIndex = (byte) i;
					character.selected = true;
					return character;
				}
			}
		}
		// 没有可用的目标
		return null;
	}

	/**
	 * Codes 1 and 3 accept alive allies, 2 and 4 alive enemies, 5 anyone alive, 7 and 9 downed
	 * allies or enemies, 10 and 11 whole sides, 12 everyone, 6 the player and 0 the pet id ownerId
	 * + 3. Unknown codes accept nobody.
	 */
	private boolean matchesFilter(int filter, SpriteLoader character) {
		switch (filter) {
		case 12: // 全体
			return true;
		case 11: // 全体敌人
			if (character.side == 1)
				return true;
			break;
		case 10: // 全体同盟
			if (character.side == 0)
				return true;
			break;
		case 9: // 全体倒下的敌人
			if (character.side == 1 && character.downed)
				return true;
			break;
		case 7: // 全体倒下的同盟
			if (character.side == 0 && character.downed)
				return true;
			break;
		case 6: // 自己
			if (character.spriteId == ownerId)
				return true;
			break;
		case 5: // 全体
			if (!character.downed)
				return true;
			break;
		case 4: // 全体敌方
			if (character.side == 1 && !character.downed)
				return true;
			break;
		case 3: // 全体同盟
			if (character.side == 0 && !character.downed)
				return true;
			break;
		case 2: // 全体敌人
			if (character.side == 1 && !character.downed)
				return true;
			break;
		case 1: // 全体同盟
			if (character.side == 0 && !character.downed)
				return true;
			break;
		case 0: // 宠物
			if (character.spriteId == ownerId + 3)
				return true;
			break;
		default:
		}
		return false;
	}

	/**
	 * Advances one queued action for the current tick. Returns 0 to keep it, 1 when done, and 2
	 * for the new-round action. Actions wait until their start tick.
	 */
	private byte runAction(Graphics g, ServerMessage action) {
		if (GameCanvas.tickCount >= action.startTime) {
			int elapsed = GameCanvas.tickCount - action.startTime;
			SpriteLoader actor, target;
			// A self action: the actor steps 8 pixels forward for two ticks, its texts spawn once
			// each because the fields are then nulled, and from tick 4 it is held 16 pixels off
			// home.
			if (action.type == '0') {
				actor = findPerson(action.actorId);
				if (elapsed < 2) {
					// 开始冲动作
					actor.x += (actor.direction == 1 ? -8 : 8);
				}
				if (action.hpText != null) {
					// hp冒泡
					addHpEffect(actor, action);
				}
				if (action.mpText != null) {
					addTextEffect(actor, action);
				}
				if (action.text != null) {
					addSpeech(actor, action);
				}
				if (elapsed >= 4) {
					// 开始复位
					actor.x = actor.homeX + (actor.direction * 2 - 1) * 16;
					actor.y = actor.homeY;
				}
				// With an animation sequence the action ends when playEffect reports it finished;
				// without one it ends after two ticks.
				if (action.actorSequence != -1) {
					if (playEffect(g, action, actor.x, actor.y, actor.x,
							actor.y, action.startTime, GameCanvas.tickCount) > 0) {
						return 1;
					}
				} else if (elapsed >= 2) {
					return 1;
				}
			} else if (action.type == '1') {
				SpriteLoader user = findPerson(action.actorId);
				target = findPerson(action.targetId);
				// Closes a quarter of the gap each tick for four ticks; a 40-pixel gap shrinks by
				// 10, then 7, and so on. It then stands 4 pixels before the target on its side's
				// approach.
				if (elapsed < 4) {
					user.x += (target.x - user.x) / 4;
					user.y += (target.y - user.y) / 4;
				} else {
					if (user.side == 0) {
						user.x = target.x - 4;
					} else {
						user.x = target.x + 4;
					}
					user.y = target.y;
				}
				if (action.text != null) {
					addBanner(user, action);
				}
				// On tick 5 the user jumps back beside home and the action ends.
				if (elapsed > 4) {
					// 开始后退
					user.x = user.homeX + (user.side * -2 + 1) * 16;
					user.y = user.homeY;
					return 1;
				}
			} else if (action.type == '2') {
				SpriteLoader user = findPerson(action.actorId);
				if (action.text != null) {
					addSpeech(user, action);
				}
				// Damage text appears only after two ticks, once the user's text has shown.
				if (elapsed > 2 && action.hpText != null) {
					addHpEffect(user, action);
				}
				if (action.mpText != null) {
					addTextEffect(user, action);
				}
				if (playEffect(g, action, user.x, user.y, user.x, user.y,
						action.startTime, GameCanvas.tickCount) > 0) {
					return 1;
				}
			} else if (action.type == '3') {
				SpriteLoader user = findPerson(action.actorId);
				int sx = user.x, sy = user.y; // 来源坐标
				int dx, dy; // 目标坐标
				// Target id -1 sends the effect to the user's own screen edge and 0 to the far
				// edge, both along the middle row.
				if (action.targetId == -1) {
					dx = (user.side == 0 ? 32 : width - 32);
					sy = dy = height / 2;
				} else if (action.targetId == 0) {
					dx = (user.side == 0 ? width - 32 : 32);
					sy = dy = height / 2;
				} else {
					target = findPerson(action.targetId);
					dx = target.x;
					dy = target.y;
				}
				if (action.text != null) {
					addBanner(user, action);
				}
				if (playEffect(g, action, sx, sy, dx, dy,
						action.startTime, GameCanvas.tickCount) > 0) {
					return 1;
				}
			} else if (action.type == '4') { // 倒下
				// Downed and standing states only flip flags; drawCharacters picks the matching
				// animation.
				target = findPerson(action.actorId);
				target.downed = true;
				return 1;
			} else if (action.type == '5') { // 站起
				target = findPerson(action.actorId);
				target.downed = false;
				if (target.direction == 0) {
					target.animState = 1;
				} else {
					target.animState = 3;
				}
				return 1;
			} else if (action.type == '6') {
				target = findPerson(action.actorId);
				if (target != null) {
					target.x = target.homeX + 16 * (target.side * 2 - 1);
				}
				return 1;
			} else if (action.type == '7') {
				// Title and chat actions end at once; their text is handed to the effect list or
				// message queue.
				addTitle(action);
				action.text = null;
				return 1;
			} else if (action.type == '8') {
				GameCanvas.messageQueue.addElement(action.text);
				action.text = null;
				return 1;
			} else if (action.type == '9') {
				// 新的回合
				round++;
				// 重置角色位置
				int n = characters.size();
				for (int i = 0; i < n; i++) {
					SpriteLoader node = (SpriteLoader) characters.elementAt(i);
					node.x = node.homeX;
					node.y = node.homeY;
				}
				if (!fightEnded) {
					// Unless the fight has ended, the menu returns after six manual frames; "eft "
					// tells the server the round start was shown.
					turnDelay = 6;
					drawBars = true;
				}
				GameCanvas.sendMessage("eft ");
				return 2;
			} else if (action.type == 'a') {
				// 全屏平铺效果
				int columns = GameCanvas.screenWidth / action.tileSize;
				int rows = GameCanvas.screenHeight / action.tileSize;
				// Tiles fill the screen centred, for example a 40-pixel tile gives 6 by 8 tiles
				// with no margin. Each tile plays the effect at its lower-left corner, and the
				// action ends when any tile reports it finished.
				int initX = (GameCanvas.screenWidth - columns * action.tileSize) >> 1;
				int initY = (GameCanvas.screenHeight - rows * action.tileSize) >> 1;
				int finished = 0;
				for (int i = 0; i < columns; i++) {
					for (int j = 0; j < rows; j++) {
						finished |= playEffect(g, action, initX + i
								* action.tileSize, initY + j
								* action.tileSize + action.tileSize,
								initX + i * action.tileSize, initY + j
										* action.tileSize + action.tileSize,
								action.startTime, GameCanvas.tickCount);
					}
				}
				if (finished > 0) {
					return 1;
				}
			} else if (action.type == 'b') {
				// On the start tick the grid position is turned into pixels once and stored back
				// in the action, so later ticks use pixels.
				if (GameCanvas.tickCount == action.startTime) {
					// 格子坐标转化为屏幕坐标
					int[] point = positionOf(action.gridX, action.gridY);
					action.gridX = point[0];
					action.gridY = point[1];
				}
				if (playEffect(g, action, action.gridX, action.gridY,
						action.gridX, action.gridY, action.startTime,
						GameCanvas.tickCount) > 0) {
					return 1;
				}
			} else if (action.type == 'c') {
				return 1;
			} else if (action.type == 's') {
				int[] pos = positionOf(action.gridX, action.gridY);
				addCenterText(action, pos[0], pos[1]);
				return 1;
			} else if (action.type == 'z') {
				findPerson(action.actorId);
				int separator;
				if ((separator = action.text.indexOf("\36")) > 0) {
					action.text.substring(0, separator);
					Integer.parseInt(action.text.substring(separator + 1), 16);
				}
				return 1;
			} else if (action.type == 'x') {
				target = findPerson(action.actorId);
				int[] dest = positionOf(action.gridX, action.gridY);
				Animation anim = SpriteLoader.lookup(target.graphicId);
				if (anim != null) {
					target.spriteHeight = anim.height;
				} else {
					target.spriteWidth = 0;
					target.spriteHeight = 0;
				}
				dest[0] = dest[0] + target.spriteWidth / 2 - 8;
				dest[1] = dest[1] + (target.spriteHeight + 1) / 2;
				// The step is fixed on the start tick by integer division, and the remainder is
				// made up by snapping on arrival: moving 70 to 100 in 4 ticks steps 7 per tick to
				// 98, then snaps to 100.
				if (action.startTime == GameCanvas.tickCount) {
					// 每帧移动量
					target.stepX = (dest[0] - target.x) / action.duration;
					target.stepY = (dest[1] - target.y) / action.duration;
				}

				// Lower-case facings map u, d and r to animation 4 and l to 2; anything else is
				// read as a number.
				if (action.facing.charAt(0) >= 'a'
						&& action.facing.charAt(0) <= 'z') {
					// 朝向 lrud
					if (anim != null) {
						switch (action.facing.charAt(0)) {
						case 'u':
							target.animState = 4;
							break;
						case 'd':
							target.animState = 4;
							break;
						case 'l':
							target.animState = 2;
							break;
						case 'r':
							target.animState = 4;
							break;
						}
					}
				} else {
					target.animState = (byte) Integer
							.parseInt(action.facing);
				}
				if (GameCanvas.tickCount >= action.startTime
						+ action.duration) {
					// 已经到达地点
					target.x = dest[0];
					target.y = dest[1];
					// On arrival animations 6 and 5 turn into standing 1 and 3; any other
					// animation steps down by one.
					if (target.animState == 6) {
						target.animState = 1;
					} else if (target.animState == 5) {
						target.animState = 3;
					} else {
						target.animState--;
					}
					return 1;
				} else {
					target.x += target.stepX;
					target.y += target.stepY;
				}
			} else if (action.type == 'r') {
				// 回到原位
				Vector targetList = new Vector();
				targetList.removeAllElements();
				// A non-negative actor id returns one sprite home; otherwise every character does,
				// all on the same timing.
				if (action.actorId > -1) {
					target = findPerson(action.actorId);
					targetList.addElement(target);
				} else {
					targetList = characters;
				}
				for (int i = 0; i < targetList.size(); i++) {
					SpriteLoader sprite = (SpriteLoader) targetList
							.elementAt(i);
					if (action.startTime == GameCanvas.tickCount) {
						// 每帧移动量
						sprite.stepX = (sprite.homeX - sprite.x)
								/ action.duration;
						sprite.stepY = (sprite.homeY - sprite.y)
								/ action.duration;
						if (SpriteLoader.lookup(sprite.graphicId) != null) {
							if (sprite.side == 0) {
								sprite.animState = 1;
							} else {
								sprite.animState = 3;
							}
						}
					}
					if (GameCanvas.tickCount >= action.startTime
							+ action.duration) {
						// 已经到达地点
						sprite.x = sprite.homeX;
						sprite.y = sprite.homeY;
						sprite.animState = (byte) sprite.defaultAnim;
						// All sprites arrive on the same tick, so the action ends when the last
						// one in the list has been placed.
						if (i == targetList.size() - 1) {
							return 1;
						}
					} else {
						sprite.x += sprite.stepX;
						sprite.y += sprite.stepY;
					}
				}
			} else if (action.type == 'y') {
				target = findPerson(action.actorId);
				// Spawns the damage and text numbers; both fields are nulled after use, so later
				// ticks add nothing.
				if (action.hpText != null) {
					addHpEffect(target, action);
				}
				if (action.mpText != null) {
					addTextEffect(target, action);
				}
			} else if (action.type == 'q') {
				// 战斗画面抖动
				GameCanvas.pauseFrames = 0;
				// The shake length travels in gridX, with no pause.
				GameCanvas.shakeFrames = action.gridX;
				return 1;
			} else if (action.type == 'e') {
				// Re-queues the text as an emotion command so handleCommand builds the bubble.
				GameCanvas.messageQueue.addElement("<r>emotion "
						+ action.text);
				return 1;
			}

		}
		return 0;
	}

	/**
	 * Returns -1 before the start, 1 once the longer of the actor and effect sequences has passed,
	 * and 0 while drawing. With no sequence the effect lasts 4 ticks.
	 */
	private static byte playEffect(Graphics g, ServerMessage action, int sx,
			int sy, int dx, int dy, int startTime, int currentTime) {
		int elapsed = currentTime - startTime;
		if (elapsed < 0)
			return -1;
		int totalFrames = 4;
		int actionFrames = 0;
		int effectFrames = 0;
		SpriteLoader actor = null;
		Animation actionSprite = null;
		Animation effectSprite = null;
		if (action.actorSequence != -1
				&& (actionSprite = SpriteLoader.lookup((actor = findPerson(action.actorId)).graphicId)) != null) {
			actionFrames = actionSprite.sequences[action.actorSequence].length;
		}
		if (action.effectGraphicId != -1
				&& (effectSprite = SpriteLoader.lookup(action.effectGraphicId)) != null) {
			effectFrames = effectSprite.sequences[action.effectSequence].length;
		}
		if (actionFrames > 0 || effectFrames > 0) {
			totalFrames = actionFrames > effectFrames ? actionFrames : effectFrames;
		}
		// Position eases from source to destination: for 0 to 120 over 4 frames it is 30, 40, 60
		// and then 120 for the last two frames.
		if (elapsed > totalFrames)
			return 1;
		int curX, curY;
		if (elapsed != totalFrames) {
			curX = (dx - sx) / (totalFrames - elapsed) + sx;
			curY = (dy - sy) / (totalFrames - elapsed) + sy;
		} else {
			curX = dx;
			curY = dy;
		}
		if (actionSprite != null && actionFrames > elapsed) {
			// 角色当前帧
			if (action.actorSequence == 5) {
				System.out.println("\u6218\u6597");
			}

			// The actor is drawn at the eased position in its action sequence and hidden from
			// drawCharacters for this frame.
			actionSprite.drawSequence(g, actor.animParams, curX, curY,
					action.actorSequence, elapsed);
			// 隐藏角色
			actor.active = false;
		}
		if (effectSprite != null && effectFrames > elapsed) {
			if (action.effectSequence == 5) {
				System.out.println("\u5149\u6548\uff01");
			}
			// 光效当前帧
			effectSprite.drawSequence(g, null, curX, curY, action.effectSequence,
					elapsed);
		}
		return 0;
	}

	/**
	 * Text such as "-35|1" gives number "-35" on arc 1; without the bar the arc is random from 0
	 * to 2.
	 */
	private void addHpEffect(SpriteLoader actor, ServerMessage action) {
		int position;
		FloatingText effect;
		effect = new FloatingText();
		effect.digitRow = 2;
		if ((position = action.hpText.indexOf('|')) == -1) {
			effect.numberText = action.hpText;
			effect.arcIndex = (byte) (Math.abs(GameCanvas.random.nextInt()) % 3);
		} else {
			effect.numberText = action.hpText.substring(0, position);
			effect.arcIndex = Byte.parseByte(action.hpText.substring(position + 1,
					action.hpText.length()));
		}
		effect.step = 0;
		effect.reverse = actor.side == 0;
		effect.x = actor.x - 8;
		effect.y = actor.y - actor.spriteHeight - 8;
		effect.targetY = effect.y - 4;
		effect.targetX = effect.x;
		effect.easing = 2;
		effects.addElement(effect);
		action.hpText = null;
		// Starts the 15-tick window during which draw keeps damageTaken.
		actor.hitTimer = 15;
		if (effect.numberText.charAt(0) == '+') {
			effect.numberText = effect.numberText.substring(1);
		}
		// A leading plus is dropped before parsing, so "+20" adds 20 and "-35" adds -35 to the
		// running total.
		actor.damageTaken += Integer.parseInt(effect.numberText);
	}

	/**
	 * Same placement as addHpEffect but uses digit row 1 and does not touch the damage total.
	 */
	private void addTextEffect(SpriteLoader actor, ServerMessage action) {
		FloatingText effect;
		int separator;
		effect = new FloatingText();
		effect.digitRow = 1;
		if ((separator = action.mpText.indexOf('|')) == -1) {
			effect.numberText = action.mpText;
			effect.arcIndex = (byte) (Math.abs(GameCanvas.random.nextInt()) % 3);
		} else {
			effect.numberText = action.mpText.substring(0, separator);
			effect.arcIndex = Byte.parseByte(action.mpText.substring(separator + 1,
					action.mpText.length()));
		}
		effect.step = 0;
		effect.reverse = actor.side == 0;
		effect.x = actor.x - 8;
		effect.y = actor.y - actor.spriteHeight - 8;
		effect.targetY = effect.y - 4;
		effect.targetX = effect.x;
		effect.easing = 2;
		effects.addElement(effect);
		action.mpText = null;
	}

	private void addSpeech(SpriteLoader actor, ServerMessage action) {
		FloatingText effect;
		effect = new FloatingText();
		effect.label = action.text;
		effect.measureWidth();
		// Allied speech starts at the left edge; enemy speech ends 10 pixels from the right.
		if (actor.side == 0) {
			effect.x = 0;
		} else {
			effect.x = GameCanvas.screenWidth - effect.labelWidth - 10;
		}
		effect.y = actor.y - actor.spriteHeight;
		effect.step = 4;
		effects.addElement(effect);
		action.text = null;
	}

	private void addBanner(SpriteLoader actor, ServerMessage action) {
		FloatingText effect;
		effect = new FloatingText();
		effect.label = action.text;
		effect.measureWidth();
		// Banners slide across the middle third: on a 240-wide screen from 80 to 160 for allies
		// and back for enemies.
		if (actor.side == 0) {
			effect.x = width / 3;
			effect.targetX = width / 3 * 2;
		} else {
			effect.x = width / 3 * 2;
			effect.targetX = width / 3;
		}
		effect.easing = 3;
		effect.step = 4;
		effects.addElement(effect);
		action.text = null;
	}

	// 格子位置转化为坐标
	private static int[] positionOf(int gridX, int gridY) {
		// Negative gridX anchors on sprite id gridY: -1 its middle, -2 its feet, other values half
		// its height below the feet. 0 to 21 gives a cell centre, 22 to 43 a cell corner with
		// gridY reduced by 26, and anything else (0, 0).
		int[] p = new int[2];
		if (gridX < 0) {
			// 某人身上
			SpriteLoader sprite = findPerson(gridY);
			p[0] = sprite.x;
			if (gridX == -1) { // 身体中央
				p[1] = sprite.y - sprite.spriteHeight / 2;
			} else if (gridX == -2) { // 脚下
				p[1] = sprite.y - 0;
			} else {
				p[1] = sprite.y + sprite.spriteHeight / 2;
			}
		} else if (gridX < 22) {
			// 格子中央
			p[0] = offsetX + cellWidth * gridX + (cellWidth >> 1);
			p[1] = offsetY + cellHeight * gridY + (cellHeight >> 1);
		} else if (gridX < 44) {
			// Cell corners: gridX 25 and gridY 30 give (10 + 30, 4 + 48) = (40, 52).
			p[0] = offsetX + cellWidth * (gridX - 22);
			p[1] = offsetY + cellHeight * (gridY - 26);
		}
		return p;
	}

	/**
	 * Centres the text at a quarter of the screen height; its step comes from the action's
	 * duration rather than the fixed 4 used elsewhere.
	 */
	private void addTitle(ServerMessage action) {
		FloatingText effect;
		effect = new FloatingText();
		effect.label = action.text;
		effect.measureWidth();
		effect.x = width / 2 - effect.labelWidth / 2;
		effect.targetX = effect.x;
		effect.y = height / 4;
		effect.targetY = effect.y;
		effect.easing = 0;
		effect.step = action.duration;
		effects.addElement(effect);
		action.text = null;
	}

	/**
	 * Centres the text on the given point using the measured width and half the font height.
	 */
	private void addCenterText(ServerMessage action, int x, int y) {
		FloatingText effect;
		effect = new FloatingText();
		effect.label = action.text;
		effect.measureWidth();
		effect.x = x - (effect.labelWidth >> 1);
		effect.y = y - (GameCanvas.fontHeight >> 1);
		effect.targetX = effect.x;
		effect.targetY = effect.y;
		effect.easing = 0;
		effect.step = 4;
		effects.addElement(effect);
		action.text = null;
	}

	// 根据ID查找某人
	private static SpriteLoader findPerson(int id) {
		// Linear search returning the first sprite with that id, or null when none matches.
		SpriteLoader character = null;
		int n = characters.size();
		for (int i = 0; i < n; i++) {
			character = (SpriteLoader) characters.elementAt(i);
			if (id == character.spriteId) {
				return character;
			}
		}
		return null;
	}

	/**
	 * Closes the target choice and unmarks every sprite; selectedIndex is left as it was.
	 */
	private void clearSelection() {
		targetMode = -1;
		SpriteLoader character = null;
		int charactersCount = characters.size();
		for (int i = 0; i < charactersCount; ++i) {
			character = (SpriteLoader) characters.elementAt(i);
			character.selected = false;
		}
	}

}
