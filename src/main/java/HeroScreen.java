/*
 * Runs the hero menu inside GameCanvas. render paints either a sliding list of seven entries or
 * one of seven pages: stats, equipment, skills, formations, bag, quests and party. update reads
 * the GameCanvas key flags each frame and changes the player's gear, skill levels, bag contents,
 * gold, chosen formation and party slots. Both methods branch on the same fields, so whatever
 * update sets in one frame is what the next paint shows. Each key that is handled calls
 * GameCanvas.clearKeys, so one press acts once. A message raised on a page blocks that page's
 * input until it is dismissed.
 */
import javax.microedition.lcdui.Graphics;

// 英雄菜单：
// 属性、装备、技能、顿悟、背包、任务、队伍
public final class HeroScreen {
  /**
   * The screen is a small state machine. inMainPanel picks the sliding menu or a page, and
   * menuIndex picks the page. On the bag page, onTabBar, popupOpen and inAction pick which layer
   * takes input. update and render must agree on these flags every frame.
   */
  private GameCanvas canvas;

  /**
   * Up and down wrap this value through 0..6 while the menu is shown, and render and update use
   * the same value to pick the page. Every Back from a page sets it to 0, so the menu reopens on
   * its first entry rather than the page just left.
   */
  private int menuIndex = 0; // 主菜单选项：0状态,1装备,2技能,3顿悟,4背包,5任务,6队伍
  private boolean inMainPanel = true; // 是否显示主菜单
  /**
   * update adds 8 per frame while the value is below 90, giving 0, 8, 16 … 88, 96, so it settles
   * at 96. Only reset sets it back to 0, so the slide plays once per HeroScreen and not on each
   * return to the menu.
   */
  private int slideOffset = 0; // 主菜单滑出动画：0~90
  /**
   * This is a position in partyIds, not a hero id. Every getter call passes partyIds[heroIndex],
   * and spriteIds is indexed by that id. Left and right wrap it over 0..partyIds.length-1, and it
   * keeps its value across pages, so the hero picked on one page stays picked on the next.
   */
  private int heroIndex = 0; // 当前选中的英雄索引
  /**
   * Entering any page from the menu sets this to 0, so the equipment page starts on the worn
   * column, the bag on its first tab and the quest page on the main story.
   */
  private int subTab = 0; // 子标签页：背包的当前分页、装备的左右侧、任务的主/支线
  /**
   * Index of the first visible row. The list entry under the cursor is always cursorIndex +
   * scrollOffset, and every list on every page uses that sum.
   */
  private int scrollOffset = 0; // 滚动位置
  /**
   * The slot picked here is passed both to listEquipment, which builds the candidate list, and to
   * setEquipment. Leaving the page does not clear it, so the equipment page reopens on the last
   * slot used.
   */
  private int equipSlot = 0; // 装备栏位：0武器,1衣服,2鞋子,3项链,4戒指
  /**
   * Row within the visible window, from 0 to the window size minus one; the window holds 5, 6, 4
   * or 2 rows depending on the page.
   */
  private int cursorIndex = 0; // 列表选中项
  /**
   * Entering the bag sets this true. drawInventory also sets it true when the open tab's list is
   * null, so an empty tab hands input back to the tab bar on the next frame.
   */
  private boolean onTabBar = false; // 是否在背包分页栏上选择
  private boolean showMessage = false; // 是否有提示框
  private boolean inAction = false; // 是否显示操作界面（装备/使用/合成）
  private boolean popupOpen = false; // 是否显示通用弹框（如使用/出售/取消）
  private int popupCursor = 0; // 弹框光标
  /**
   * Rebuilt every time a bag popup opens: three options, or two on the materials tab. popupCursor
   * is clamped to this length, so it never wraps.
   */
  private String[] popupItems = null; // 弹框选项
  private String[] storyLines = null; // 主线文本行（自动换行）
  private String message; // 消息内容
  private Effect heroSprite = null; // 当前英雄精灵
  /**
   * Filled from bag.indexOfMaterial when a recipe's detail view opens. A value of -1 means the
   * material was not found, and both drawInventory and the craft step check for it before indexing
   * bag.materials.
   */
  private int[] materialSlots = {0, 0}; // 合成所需材料的背包索引
  /**
   * Indexed by hero id, the value read out of partyIds. The number picks both the .sprite and the
   * .png file under /spr/.
   */
  private int[] spriteIds = {31, 26, 32, 25}; // 英雄精灵文件号
  /**
   * Index meanings as set in reset: 0 chapterId of at least 4; 1 some matching skill of hero 0 at
   * max level; 2 no matching skill of hero 0 below max; 3 every formation unlocked; 4 clearCount
   * of at least 5; 5, 6 and 7 hero 0 at level 20, 30 and 40. Code here only sets flags to true.
   */
  private boolean[] achievementFlags = {false, false, false, false, false, false, false, false}; // 人物成就标志

  /**
   * canvas must already have player and chapterId ready, because reset reads both straight away.
   */
  HeroScreen(GameCanvas canvas) {
    this.canvas = canvas;
    // reset is the only place that loads storyLines and resets slideOffset, so both are set once
    // per HeroScreen object.
    reset();
  }

  // 重置英雄界面状态
  private void reset() {
    // Starts the screen on the main menu with the slide at 0. heroIndex is left untouched here, so
    // the sprite loaded below is for whichever hero the field already points at, which is 0 on
    // construction.
    slideOffset = 0;
    scrollOffset = 0;
    cursorIndex = 0;
    subTab = 0;
    inMainPanel = true;
    inAction = false;
    try {
      // The text file index is chapterId - 1, and lines wrap at width 180. If reading fails for any
      // reason, a one-element array takes its place, so drawQuests can loop over it without a null
      // check.
      storyLines = RandomUtil.wrapText(RandomUtil.readText("/say/" + 127 + ".say", canvas.chapterId - 1), 180); // 读取主线文本
    } catch (Exception e) {
      // On failure the quest page still gets one empty line to draw.
      storyLines = new String[1];
      storyLines[0] = "";
    }
    // Loads the sprite of the selected hero. Each time the selected hero changes, update rebuilds
    // this object the same way, because the sprite files differ per hero id.
    heroSprite = new Effect("/spr/" + spriteIds[canvas.player.partyIds[this.heroIndex]] + ".sprite", "/spr/" + spriteIds[canvas.player.partyIds[this.heroIndex]] + ".png");
    heroSprite.setAction(0); // 初始化当前选中的英雄精灵

    new Effect(GameCanvas.getSpriteFiles(0)[0], GameCanvas.getSpriteFiles(0)[1]);
    // ItemInfo is set up here, before drawInventory starts calling ItemInfo.describe for item
    // descriptions.
    ItemInfo.init(0);

    // 刷新成就标志集
    if (canvas.chapterId >= 4) {
      achievementFlags[0] = true;
    }
    // Only skills of hero id 0 whose id matches BattleField.skillIds[0] at the same slot are
    // counted. For example, with one matching skill at max and one below max, flag 1 is set and
    // flag 2 is not. If no slot matches at all, hasUnfinishedSkill stays false and flag 2 is set.
    boolean hasUnfinishedSkill = false;
    for (int si = 0; si < canvas.player.skillLevels[0].length; si++) {
      if (canvas.player.skills[0][si] != null && canvas.player.skills[0][si].id == BattleField.skillIds[0][si]) {
        if (canvas.player.skills[0][si].level >= canvas.player.skills[0][si].maxLevel) {
          achievementFlags[1] = true;
        } else {
          hasUnfinishedSkill = true;
        }
      }
    }
    if (!hasUnfinishedSkill) {
      achievementFlags[2] = true;
    }
    // drawInsight unlocks formation i once hero 0 reaches level 10*i, so this tests the last
    // formation. With 5 formations, level 40 is needed.
    if (canvas.player.getLevel(0) >= 10 * (canvas.player.specials.length - 1)) {
      achievementFlags[3] = true;
    }
    if (canvas.player.clearCount >= 5) {
      achievementFlags[4] = true;
    }
    if (canvas.player.getLevel(0) >= 20) {
      achievementFlags[5] = true;
    } // 等级20
    if (canvas.player.getLevel(0) >= 30) {
      achievementFlags[6] = true;
    } // 等级30
    if (canvas.player.getLevel(0) >= 40) {
      achievementFlags[7] = true;
    } // 等级40
  }

  // 渲染：主菜单或子面板
  public final void render(Graphics g) {
    // The menu draws only rows whose index is at least 8 - slideOffset/10. At slideOffset 0 or 16
    // no row shows; at 24 only row 6 shows; at 72 rows 1 to 6 show; from 80 all seven show. The
    // rows appear from the bottom up.
    if (inMainPanel) {
      for (int i = 0; i < 7; i++) {
        if (i >= 8 - slideOffset / 10) {
          // The selected row is pushed 20 px to the right, with its disc at x 30 instead of 10.
          // This only happens after the slide passes 90, so no row is highlighted while rows are
          // still appearing.
          if (i == menuIndex && slideOffset >= 90) {
            g.setColor(0);
            g.fillArc(30, 30 + i * 20, 17, 17, 0, 360);
            // The drawRegion source x is i * 22, so the menu labels are cut from menuLabelStrip as
            // 22-pixel-wide cells in row order.
            RandomUtil.drawRegion(g, canvas.menuLabelStrip, 35, 30 + i * 20, i * 22, 0, 22, 12, Graphics.TOP | Graphics.LEFT);
          } else {
            g.setColor(0);
            g.fillArc(10, 30 + i * 20, 17, 17, 0, 360);
            RandomUtil.drawRegion(g, canvas.menuLabelStrip, 20, 30 + i * 20, i * 22, 0, 22, 12, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
      // Returning here skips the message box; messages are only raised while a page is open.
      return;
    } else {
      // Page 0, the stats page, is drawn inline; every other page has its own draw method.
      switch (menuIndex) {
        case 0:
          g.setColor(0xF5BC6C);
          g.fillRect(0, 0, 240, 320);

          g.setColor(0x2E71CC);

          // Hero ids 0 to 3 each have a fixed name; any other id draws no name.
          if (canvas.player.partyIds[heroIndex] == 0) {
            g.drawString("莫小雷", 30, 0, 0);
          } else if (canvas.player.partyIds[heroIndex] == 1) {
            g.drawString("李天启", 30, 0, 0);
          } else if (canvas.player.partyIds[heroIndex] == 2) {
            g.drawString("黄月瑛", 30, 0, 0);
          } else if (canvas.player.partyIds[heroIndex] == 3) {
            g.drawString("张玮", 30, 0, 0);
          }
          g.drawString("1", 5, 10, 0);
          g.drawString("3", 103, 10, 0);
          RandomUtil.drawText(g, "<", 10, 10, 0, -1, 0);
          RandomUtil.drawText(g, ">", 95, 10, 0, -1, 0);
          RandomUtil.drawText(g, "等级", 30, 22, 0, -1, 0);
          g.setColor(0x2E71CC);
          g.drawString("" + canvas.player.getLevel(canvas.player.partyIds[heroIndex]), 80, 25, 0);
          // statLabels 0 to 2 label the HP, MP and experience rows drawn at y 40, 57 and 74.
          // Labels 3 to 7 are used below for the five combat rows.
          for (int i = 0; i < 3; i++) {
            g.setColor(255, 0, 0);
            g.drawString(canvas.statLabels[i], 20, 40 + i * 17, 0);
          }
          g.setColor(0x2E71CC);
          g.drawString("" + canvas.player.getHp(canvas.player.partyIds[heroIndex]) + "/" + canvas.player.getMaxHp(canvas.player.partyIds[heroIndex]), 80, 40, 0);
          g.drawString("" + canvas.player.getMp(canvas.player.partyIds[heroIndex]) + "/" + canvas.player.getMaxMp(canvas.player.partyIds[heroIndex]), 80, 57, 0);
          // The third line is labelled 经验 (statLabels[2]): exp against the exp of the next level.
          g.drawString("" + canvas.player.getExp(canvas.player.partyIds[heroIndex]) + "/" + canvas.player.getNextExp(canvas.player.partyIds[heroIndex]), 80, 74, 0);
          // Drawn as five percent per level: a bonusLevel of 3 shows "15%".
          if (canvas.player.bonusLevel != 0) {
            g.setColor(0);
            g.drawString(5 * canvas.player.bonusLevel + "%", 200, 140, 0);
          }
          // update is called from render, so the sprite advances once per paint, whether or not
          // input changed.
          heroSprite.draw(g, 190, 280);
          heroSprite.update();
          for (int i = 0; i < 5; i++) {
            g.setColor(255, 0, 0);
            // Row y is 120 + i*18 - 30, giving 90, 108, 126, 144 and 162. Each value below is
            // drawn 2 px lower, at 92, 110, 128, 146 and 164.
            g.drawString(canvas.statLabels[i + 3], 13, 120 + i * 18 - 30, 0);
          }
          g.setColor(0x2E71CC);
          g.drawString("" + canvas.player.getAttack(canvas.player.partyIds[heroIndex]), 60, 92, 0);
          g.drawString("" + canvas.player.getDefense(canvas.player.partyIds[heroIndex]), 60, 110, 0);
          g.drawString("" + canvas.player.getCritRate(canvas.player.partyIds[heroIndex]), 60, 128, 0);
          g.drawString("" + canvas.player.getEvasion(canvas.player.partyIds[heroIndex]), 60, 146, 0);
          // courage is a single value on player, not per hero, so it is the same for every hero
          // shown.
          g.drawString("" + canvas.player.courage, 60, 164, 0);
          g.drawImage(canvas.moneyImage, 70, 295, 0);
          RandomUtil.drawNumber(g, "" + canvas.player.gold, canvas.goldDigits, 90, 300, Graphics.TOP | Graphics.LEFT);
          RandomUtil.drawText(g, "返回", 200, 290, -1, 0, 0);
          GameCanvas.drawFrame(g, 0, 0, 240, 320);
          break;
        case 1:
          drawEquipment(g);
          break;
        case 2:
          drawSkills(g);
          break;
        case 3:
          drawInsight(g);
          break;
        case 4:
          drawInventory(g);
          break;
        case 5:
          drawQuests(g);
          break;
        case 6:
          drawTeam(g);
          break;
      }
    }
    // Drawn last so the box sits over whatever page is open.
    if (showMessage) {
      canvas.drawMessageBox(g, null, null, message);
    }
  }

  // 更新：消息/动画；主菜单；子面板
  public final void update() {
    // The main-menu keys form one else-if chain, so at most one of up, down, confirm or Back acts
    // per frame.
    if (inMainPanel) {
      // 主菜单滑出动画
      if (slideOffset < 90) {
        slideOffset += 8;
      }

      if (GameCanvas.upHeld) {
        GameCanvas.clearKeys();
        menuIndex--;
        if (menuIndex < 0) {
          menuIndex = 6;
        }
      } else if (GameCanvas.downHeld) {
        GameCanvas.clearKeys();
        menuIndex++;
        if (menuIndex > 6) {
          menuIndex = 0;
        }
      } else if (GameCanvas.active) {
        // The page is opened with the cursor, scroll and sub-tab all at 0 and no bag action in
        // progress. This leaves no stale list position from an earlier visit, which matters
        // because list lengths may have changed since then.
        GameCanvas.clearKeys();
        subTab = 0;
        switch (menuIndex) {
          case 0:
            // The sprite is rebuilt here because the equipment, skills and bag pages change
            // heroIndex without reloading it. This keeps the stats page showing the right hero.
            heroSprite = new Effect("/spr/" + spriteIds[canvas.player.partyIds[this.heroIndex]] + ".sprite", "/spr/" + spriteIds[canvas.player.partyIds[this.heroIndex]] + ".png");
            heroSprite.setAction(0);
            break;
          case 1:
            // listEquipment runs before the equipment page first draws, and again whenever the slot
            // or the hero changes on that page.
            canvas.player.listEquipment(equipSlot, canvas.player.partyIds[heroIndex]);
            break;
          case 4:
            // The bag opens with input on the tab bar, not in the item list.
            onTabBar = true;
            break;
        }
        scrollOffset = 0;
        cursorIndex = 0;
        subTab = 0;
        inMainPanel = false;
        inAction = false;
      } else if (GameCanvas.backKey) {
        GameCanvas.clearKeys();
        // The sprite is dropped before control goes back through setScene.
        heroSprite = null;
        // Back from the main menu leaves the hero screen for the scene numbered 11.
        canvas.setScene(11);
      }
    } else {
      // 消息框显示：任意选择/确认关闭
      if (showMessage) {
        if (GameCanvas.active || GameCanvas.keyConfirm) {
          GameCanvas.clearKeys();
          showMessage = false;
          message = null;
        }
        // While the message shows, the open page ignores all other input.
        return;
      }
      
      switch (menuIndex) {
        case 0:
          // Switching hero needs more than one member. With three members and heroIndex 0, left
          // goes to 2 and right goes to 1. Each switch reloads the sprite.
          if (canvas.player.partyIds.length > 1) {
            if (GameCanvas.leftHeld) {
              GameCanvas.clearKeys();
              heroIndex--;
              if (heroIndex < 0) {
                heroIndex = canvas.player.partyIds.length - 1;
              }
              heroSprite = new Effect("/spr/" + spriteIds[canvas.player.partyIds[this.heroIndex]] + ".sprite", "/spr/" + spriteIds[canvas.player.partyIds[this.heroIndex]] + ".png");
              heroSprite.setAction(0);
            } else if (GameCanvas.rightHeld) {
              GameCanvas.clearKeys();
              heroIndex++;
              if (heroIndex > canvas.player.partyIds.length - 1) {
                heroIndex = 0;
              }
              heroSprite = new Effect("/spr/" + spriteIds[canvas.player.partyIds[this.heroIndex]] + ".sprite", "/spr/" + spriteIds[canvas.player.partyIds[this.heroIndex]] + ".png");
              heroSprite.setAction(0);
            }
          }            
          // Back from the stats page returns to the menu with the first entry selected.
          if (GameCanvas.backKey) {
            GameCanvas.clearKeys();
            inMainPanel = true;
            menuIndex = 0;
          }
          break;
        case 1:
          // In the worn column, up and down wrap over the five slots 0..4. Each move rebuilds the
          // candidate list, since it depends on the slot.
          if (subTab == 0) {
            if (GameCanvas.upHeld) {
              GameCanvas.clearKeys();
              equipSlot--;
              if (equipSlot < 0) {
                equipSlot = 4;
              }
              canvas.player.listEquipment(equipSlot, canvas.player.partyIds[heroIndex]);
              cursorIndex = 0;
              scrollOffset = 0;
            } else if (GameCanvas.downHeld) {
              GameCanvas.clearKeys();
              equipSlot++;
              if (equipSlot > 4) {
                equipSlot = 0;
              }
              canvas.player.listEquipment(equipSlot, canvas.player.partyIds[heroIndex]);
              cursorIndex = 0;
              scrollOffset = 0;
            } else if (GameCanvas.active) {
              // Confirm in the worn column takes off the item in the current slot.
              GameCanvas.clearKeys();
              // An itemId of -1 marks an empty slot. equips is indexed by
              // player.heroIndex(id), not by the partyIds position.
              if (canvas.player.equips[canvas.player.heroIndex(canvas.player.partyIds[heroIndex])][equipSlot].itemId == -1) {
                // Nothing to remove: the slot is empty, so only a message is shown.
                message = "无装备可以卸下";
                showMessage = true;
              } else {
                // The values -1, -1 clear the slot. Relisting afterwards updates the candidate
                // column, since the item just removed may now appear in it.
                canvas.player.setEquipment(canvas.player.partyIds[heroIndex], equipSlot, -1, -1);
                canvas.player.listEquipment(equipSlot, canvas.player.partyIds[heroIndex]);
                message = "卸下装备成功";
                showMessage = true;
              }
            }
          } else {
            // Up at the top visible row scrolls the window back by one instead. At row 0 with
            // scrollOffset 0 nothing changes.
            if (GameCanvas.upHeld) {
              GameCanvas.clearKeys();
              if (cursorIndex == 0) {
                if (scrollOffset == 0) {
                  cursorIndex = 0;
                } else {
                  scrollOffset--;
                }
              } else {
                cursorIndex--;
              }
            } else if (GameCanvas.downHeld) {
              // The window is at most 5 rows. For example, with 7 candidates the cursor goes down
              // to row 4, then scrollOffset climbs to 2, where 4 + 2 = 6 is the last entry.
              GameCanvas.clearKeys();
              int visibleCount = 0;
              if (canvas.player.equipList != null) {
                visibleCount = canvas.player.equipList.length > 5 ? 5 : canvas.player.equipList.length;
              }
              if (cursorIndex >= visibleCount - 1) {
                cursorIndex = visibleCount - 1;
                if (canvas.player.equipList != null && (cursorIndex + scrollOffset) < canvas.player.equipList.length - 1) {
                  scrollOffset++;
                }
              } else {
                cursorIndex++;
              }
            } else if (GameCanvas.active) {
              // The same job and level checks guard equipping from the bag's preview view. The job
              // check applies only to items of kind 0.
              GameCanvas.clearKeys();
              if (canvas.player.equipList[cursorIndex + scrollOffset].kind == 0 && canvas.player.equipList[cursorIndex + scrollOffset].jobReq != canvas.player.getJob(canvas.player.partyIds[heroIndex])) {
                message = "当前主角不能装备";
                showMessage = true;
              } else if (canvas.player.equipList[cursorIndex + scrollOffset].levelReq > canvas.player.getLevel(canvas.player.partyIds[heroIndex])) {
                message = "主角等级未达到";
                showMessage = true;
              } else {
                // The item is equipped into the slot chosen in the left column, using both itemId
                // and subId of the candidate. Afterwards the candidate list is rebuilt and focus
                // goes back to the worn column.
                canvas.player.setEquipment(canvas.player.partyIds[heroIndex], equipSlot, canvas.player.equipList[cursorIndex + scrollOffset].itemId, canvas.player.equipList[cursorIndex + scrollOffset].subId);
                canvas.player.listEquipment(equipSlot, canvas.player.partyIds[heroIndex]);
                subTab = 0;
                cursorIndex = 0;
                scrollOffset = 0;
                message = "装备成功";
                showMessage = true;
              }
            }
          }
          if (GameCanvas.key1Held) {
            GameCanvas.clearKeys();
            // Switching columns is only allowed when equipList is non-null.
            if (canvas.player.equipList != null) {
              // Two columns, so key 1 and key 3 both just flip subTab between 0 and 1. Either way
              // the candidate list starts again at its top.
              subTab--;
              if (subTab < 0) {
                subTab = 1;
              }
              cursorIndex = 0;
              scrollOffset = 0;
            }
          } else if (GameCanvas.key3Held) {
            GameCanvas.clearKeys();
            if (canvas.player.equipList != null) {
              subTab++;
              if (subTab > 1) {
                subTab = 0;
              }
              cursorIndex = 0;
              scrollOffset = 0;
            }
          } else if (GameCanvas.leftHeld) {
            // The candidate list depends on the hero, so it is rebuilt and focus goes back to the
            // worn column of the same slot.
            GameCanvas.clearKeys();
            heroIndex--;
            if (heroIndex < 0) {
              heroIndex = canvas.player.partyIds.length - 1;
            }
            cursorIndex = 0;
            scrollOffset = 0;
            subTab = 0;
            canvas.player.listEquipment(equipSlot, canvas.player.partyIds[heroIndex]);
          } else if (GameCanvas.rightHeld) {
            GameCanvas.clearKeys();
            heroIndex++;
            if (heroIndex > canvas.player.partyIds.length - 1) {
              heroIndex = 0;
            }
            cursorIndex = 0;
            scrollOffset = 0;
            subTab = 0;
            canvas.player.listEquipment(equipSlot, canvas.player.partyIds[heroIndex]);
          } else if (GameCanvas.backKey) {
            GameCanvas.clearKeys();
            inMainPanel = true;
            menuIndex = 0;
          }
          break;
        case 2:
          handleSkillInput();
          break;
        case 3:
          // Formation list navigation, using the same up rule as the other lists.
          if (GameCanvas.upHeld) {
            GameCanvas.clearKeys();
            if (cursorIndex == 0) {
              if (scrollOffset == 0) {
                cursorIndex = 0;
              } else {
                scrollOffset--;
              }
            } else {
              cursorIndex--;
            }
          } else if (GameCanvas.downHeld) {
            // The window is 6 rows here, against 5 for equipment and skills and 4 for bag items.
            GameCanvas.clearKeys();
            int visibleCount = 0;
            if (canvas.player.specials != null) {
              visibleCount = (canvas.player.specials.length > 6) ? 6 : canvas.player.specials.length;
            }
            if (cursorIndex < visibleCount - 1) {
              cursorIndex++;
            } else {
              cursorIndex = visibleCount - 1;
              if ((canvas.player.specials != null) && ((cursorIndex + scrollOffset) < canvas.player.specials.length - 1)) {
                scrollOffset++;
              }
            }
          } else if (GameCanvas.keyConfirm || GameCanvas.active) {
            GameCanvas.clearKeys();
            // Formation i is unlocked once hero id 0 is at level 10*i, whichever hero is selected.
            // Index 0 is open at any level; index 2 needs level 20. The chosen index is stored in
            // specialIndex, whose name and cost drawInsight shows at the top.
            if (canvas.player.getLevel(0) >= 10 * (cursorIndex + scrollOffset)) {
              canvas.player.specialIndex = cursorIndex + scrollOffset;
            } else {
              message = "还未得到此阵法";
              showMessage = true;
            }
          } else if (GameCanvas.backKey) {
            GameCanvas.clearKeys();
            inMainPanel = true;
            menuIndex = 0;
          }
          break;
        case 4:
          handleBagInput();
          break;
        case 5:
          // Key 1 and key 3 toggle between the main and side quest views. The cursor is not reset
          // on a toggle.
          if (GameCanvas.key1Held) {
            GameCanvas.clearKeys();
            subTab--;
            if (subTab < 0) {
              subTab = 1;
            }
          } else if (GameCanvas.key3Held) {
            GameCanvas.clearKeys();
            subTab++;
            if (subTab > 1) {
              subTab = 0;
            }
          }
          if (GameCanvas.backKey) {
            GameCanvas.clearKeys();
            inMainPanel = true;
            menuIndex = 0;
            cursorIndex = 0;
            scrollOffset = 0;
          }
          // In the side-quest view the cursor moves from 0 to takenTasks.length - 1 without
          // scrolling. With no taken tasks, down keeps both the cursor and the scroll at 0.
          if (subTab == 1) {
            if (GameCanvas.upHeld) {
              GameCanvas.clearKeys();
              cursorIndex--;
              if (cursorIndex < 0) {
                cursorIndex = 0;
              }
            }
            if (GameCanvas.downHeld) {
              GameCanvas.clearKeys();
              if (canvas.takenTasks == null) {
                cursorIndex = 0;
                scrollOffset = 0;
              } else if (cursorIndex < canvas.takenTasks.length - 1) {
                cursorIndex++;
              }
            }
          }
          break;
        case 6:
          // The party list shows two cards at a time.
          if (GameCanvas.upHeld) {
            GameCanvas.clearKeys();
            if (cursorIndex == 0) {
              if (scrollOffset == 0) {
                cursorIndex = 0;
              } else {
                scrollOffset--;
              }
            } else {
              cursorIndex--;
            }
          } else if (GameCanvas.downHeld) {
            GameCanvas.clearKeys();
            // For example, with 4 members the cursor stops at row 1 and scrollOffset goes up to 2,
            // where 1 + 2 = 3 is the last member.
            int visibleCount = canvas.player.partyIds.length > 2 ? 2 : canvas.player.partyIds.length;
            if (cursorIndex >= visibleCount - 1) {
              cursorIndex = visibleCount - 1;
              if ((cursorIndex + scrollOffset) < canvas.player.partyIds.length - 1) {
                scrollOffset++;
              }
            } else {
              cursorIndex++;
            }
          } else if (GameCanvas.keyConfirm || GameCanvas.active) {
            GameCanvas.clearKeys();
            // The position passed is a partyIds index. A result of 0 changes partySlots and is
            // shown only through the 出战 or 休息 label on the next paint.
            int joinResult = joinOrLeaveParty(cursorIndex + scrollOffset);
            if (joinResult == 1) {
              message = "超过最大人数";
              showMessage = true;
            } else if (joinResult == 2) {
              message = "主角不能离开队伍";
              showMessage = true;
            } else if (joinResult == 3) {
              message = "要战斗必有一人活";
              showMessage = true;
            }
          } else if (GameCanvas.backKey) {
            GameCanvas.clearKeys();
            inMainPanel = true;
            menuIndex = 0;
          }
          break;
      }
    }
  }

  // 绘制：装备页（当前穿戴 vs 背包候选）
  private void drawEquipment(Graphics g) {
    // Left column: the five worn slots. Right column: up to five candidates from equipList. subTab
    // picks which column is highlighted in white and which holds the brackets. The hero name is
    // drawn between arrows labelled 1 and 3.
    g.setColor(0xF5BC6C);
    g.fillRect(0, 0, 240, 320);
    g.setColor(0x2E71CC);
    g.drawString("1", 30, 15, 0);
    g.drawString("3", 185, 15, 0);
    RandomUtil.drawText(g, "<", 35, 15, 0, -1, 0);
    RandomUtil.drawText(g, ">", 175, 15, 0, -1, 0);

    g.setColor(0x2E71CC);
    if (canvas.player.partyIds[heroIndex] == 0) {
        g.drawString("莫小雷", 50, 10, 0);
      } else if (canvas.player.partyIds[heroIndex] == 1) {
        g.drawString("李天启", 50, 10, 0);
      } else if (canvas.player.partyIds[heroIndex] == 2) {
        g.drawString("黄月瑛", 50, 10, 0);
      } else if (canvas.player.partyIds[heroIndex] ==3) {
        g.drawString("张玮", 50, 10, 0);
      }
    String[] slotNames = new String[]{"武器(无)", "衣服(无)", "鞋子(无)", "项链(无)", "戒指(无)"};
    g.setColor(0);
    // Worn items are read from the row player.heroIndex(id). A null slot is skipped entirely, with
    // no name box or placeholder.
    if (canvas.player.equips != null) {
      for (int i = 0; i < 5; i++) {
        if (canvas.player.equips[canvas.player.heroIndex(canvas.player.partyIds[heroIndex])][i] != null) {
          boolean isSelected = false;
          if (subTab == 0 && equipSlot == i) {
            isSelected = true;
          }
          if (canvas.player.equips[canvas.player.heroIndex(canvas.player.partyIds[heroIndex])][i].itemId != -1) {
            if (canvas.player.equips[canvas.player.heroIndex(canvas.player.partyIds[heroIndex])][i].kind == 0) {
              // Slot rows sit at 123 + i*18 - 40, which is 83, 101 and so on up to 155. An empty
              // slot, with itemId -1, shows its placeholder from slotNames instead.
              canvas.drawNameBox(g, null, canvas.player.equips[canvas.player.heroIndex(canvas.player.partyIds[heroIndex])][i].name, 10, 123 + i * 18 - 40, 60, isSelected);
            } else {
              canvas.drawNameBox(g, null, canvas.player.equips[canvas.player.heroIndex(canvas.player.partyIds[heroIndex])][i].name, 10, 123 + i * 18 - 40, 60, isSelected);
            }
          } else {
            canvas.drawNameBox(g, canvas.iconFrame, slotNames[i], 10, 123 + i * 18 - 40, 60, isSelected);
          }
        }
      }
    }
    g.drawLine(150, 30, 150, 60);
    g.drawLine(0, 61, 240, 61);
    if (subTab == 0) {
      g.setColor(0xffffff);
      g.drawString("已装备", 5, 40, 0);
      g.setColor(0);
      g.drawString("未装备", 180, 40, 0);
      // The bracket y is 110 + 18*equipSlot - 30 = 80 + 18*slot, which is 3 px above that slot's
      // name box.
      canvas.drawSelectionBrackets(g, 5, 110 + 18 * equipSlot - 30, 85);
    } else {
      g.setColor(0);
      g.drawString("已装备", 5, 40, 0);
      g.setColor(0xffffff);
      g.drawString("未装备", 180, 40, 0);
      // The bracket y is 132 + 20*cursorIndex - 55 = 77 + 20*row. Candidate boxes sit at 138 +
      // 20*i - 60 = 78 + 20*row.
      canvas.drawSelectionBrackets(g, 90, 132 + 20 * cursorIndex - 35 - 20, 85);
    }
    int visibleCount = 0;
    if (canvas.player.equipList != null) {
      visibleCount = canvas.player.equipList.length > 5 ? 5 : canvas.player.equipList.length;
    }
    g.setColor(0);
    if (canvas.player.equipList != null) {
      // Rows are read from scrollOffset onward and labelled "name X count". visibleCount caps the
      // loop at five.
      for (int i = 0; i < visibleCount; i++) {
        boolean isSelected = false;
        if (subTab == 1 && cursorIndex == i) {
          isSelected = true;
        }
        if (canvas.player.equipList[i + scrollOffset].kind == 0) {
          canvas.drawNameBox(g, null, canvas.player.equipList[i + scrollOffset].name + "X" + canvas.player.equipList[i + scrollOffset].count, 90, 138 + i * 20 - 60, 60, isSelected);
        } else {
          canvas.drawNameBox(g, null, canvas.player.equipList[i + scrollOffset].name + "X" + canvas.player.equipList[i + scrollOffset].count, 90, 138 + i * 20 - 60, 60, isSelected);
        }
      }
    }
    g.drawImage(canvas.moneyImage, 86, 287, 0);
    RandomUtil.drawNumber(g, "" + canvas.player.gold, canvas.goldDigits, 113, 292, Graphics.TOP | Graphics.LEFT);
    RandomUtil.drawText(g, "返回", 200, 290, -1, 0, 0);
  }

  // 绘制：技能页（学习/升级）
  private void drawSkills(Graphics g) {
    // The skill list is indexed directly by hero id (skills[partyIds[heroIndex]]), while equips
    // goes through player.heroIndex. The header shows the level and the remaining potential points
    // that learning spends.
    g.setColor(0xF5BC6C);
    g.fillRect(0, 0, 240, 320);
    g.setColor(0x2E71CC);
    g.drawString("1", 30, 10, 0);
    g.drawString("3", 185, 10, 0);
    RandomUtil.drawText(g, "<", 35, 10, 0, -1, 0);
    RandomUtil.drawText(g, ">", 175, 10, 0, -1, 0);
    g.setColor(0x2E71CC);
    if (canvas.player.partyIds[heroIndex] == 0) {
        g.drawString("莫小雷", 50, 10, 0);
      } else if (canvas.player.partyIds[heroIndex] == 1) {
        g.drawString("李天启", 50, 10, 0);
      } else if (canvas.player.partyIds[heroIndex] == 2) {
        g.drawString("黄月瑛", 50, 10, 0);
      } else if (canvas.player.partyIds[heroIndex] == 3) {
        g.drawString("张玮", 50, 10, 0);
      }
    RandomUtil.drawText(g, "等级", 5, 30, 0, -1, 0);
    g.setColor(0x2E71CC);
    g.drawString("" + this.canvas.player.getLevel(this.canvas.player.partyIds[heroIndex]), 40, 30, 0);
    RandomUtil.drawText(g, "潜能点", 5, 48, 0, -1, 0);
    g.setColor(0x2E71CC);
    g.drawString("" + this.canvas.player.getPoints(this.canvas.player.partyIds[heroIndex]), 70, 49, 0);
    int visibleCount = 0;
    // The window is up to 5 skills of the selected hero.
    if (canvas.player.skills[canvas.player.partyIds[heroIndex]] != null) {
      visibleCount = (canvas.player.skills[canvas.player.partyIds[heroIndex]].length > 5) ? 5 : canvas.player.skills[canvas.player.partyIds[heroIndex]].length;
    }
    g.setColor(0);
    if (canvas.player.skills != null) {
      for (int i = 0; i < visibleCount; i++) {
        boolean isSelected = false;
        if (cursorIndex == i) {
          isSelected = true;
        }
        // The level shown is level + 1, so an unlearned skill (level -1) shows 0 and a newly
        // learned one shows 1. Rows sit at 72 + 20*i, the same y the bracket uses.
        canvas.drawDualNameBox(g, null, canvas.player.skills[canvas.player.partyIds[heroIndex]][i + scrollOffset].nameText,
          "" + (canvas.player.skills[canvas.player.partyIds[heroIndex]][i + scrollOffset].level + 1), 26, 112 + i * 20 - 40, 70, isSelected);
      }
      // The scroll bar gets the absolute index and the full skill count, not just the window.
      GameCanvas.drawScrollBar(g, cursorIndex + scrollOffset, canvas.player.skills[canvas.player.partyIds[heroIndex]].length, 220, 105, 8, 60);
    }
    canvas.drawSelectionBrackets(g, 27, 112 + 20 * cursorIndex - 40, 135);
    g.setColor(0xffffff);
    g.drawLine(0, 67, 240, 67);
    GameCanvas.drawFilledBox(g, 0, 271, 240, 16);
    g.drawImage(canvas.moneyImage, 70, 295, 0);
    RandomUtil.drawNumber(g, "" + canvas.player.gold, canvas.goldDigits, 90, 300, Graphics.TOP | Graphics.LEFT);
    RandomUtil.drawText(g, "确定", 5, 290, -1, 0, 0);
    RandomUtil.drawText(g, "返回", 200, 290, -1, 0, 0);
    GameCanvas.drawFrame(g, 0, 0, 240, 320);
  }

 // 技能页输入
  private void handleSkillInput() {
    // Up, down, confirm, left, right and Back form one chain, so one action is taken per frame.
    if (GameCanvas.upHeld) {
      GameCanvas.clearKeys();
      if (cursorIndex == 0) {
        if (scrollOffset == 0) {
          cursorIndex = 0;
        } else {
          scrollOffset--;
        }
      } else {
        cursorIndex--;
      }
    } else if (GameCanvas.downHeld) {
      GameCanvas.clearKeys();
      int visibleCount = 0;
      if (canvas.player.skills[canvas.player.partyIds[heroIndex]] != null) {
        visibleCount = canvas.player.skills[canvas.player.partyIds[heroIndex]].length > 5 ? 5 : canvas.player.skills[canvas.player.partyIds[heroIndex]].length;
      }
      // Same window logic as the equipment list, with a cap of 5.
      if (cursorIndex >= visibleCount - 1) {
        cursorIndex = visibleCount - 1;
        if ((canvas.player.skills[canvas.player.partyIds[heroIndex]] != null)
            && ((cursorIndex + scrollOffset) < canvas.player.skills[canvas.player.partyIds[heroIndex]].length - 1)) {
          scrollOffset++;
        }
      } else {
        cursorIndex++;
      }
    } else if (GameCanvas.keyConfirm || GameCanvas.active) {
      GameCanvas.clearKeys();
      // A level of -1 means the skill is unlearned. Learning and upgrading both cost one potential
      // point. Learning writes 0 into skillLevels; upgrading adds 1.
      if (canvas.player.skills[canvas.player.partyIds[heroIndex]][cursorIndex + scrollOffset].level == -1) {
        if (canvas.player.getPoints(canvas.player.partyIds[heroIndex]) <= 0) {
          message = "潜能点不够";
          showMessage = true;
        } else if (canvas.player.getLevel(canvas.player.partyIds[heroIndex]) < canvas.player.skills[canvas.player.partyIds[heroIndex]][cursorIndex + scrollOffset].learnLevel) {
          message = "未达到可学习等级";
          showMessage = true;
        } else {
          // The point is spent before the level changes. Both are saved on player for the selected
          // hero id.
          canvas.player.setPoints(canvas.player.partyIds[heroIndex], canvas.player.getPoints(canvas.player.partyIds[heroIndex]) - 1);
          canvas.player.skillLevels[canvas.player.partyIds[heroIndex]][cursorIndex + scrollOffset] = 0;
          // The write goes to skillLevels while the checks and the list read skills[][].level, so
          // refreshSkills runs straight after the write.
          canvas.player.refreshSkills(canvas.player.partyIds[heroIndex]);
          // Achievement flags 1 and 2 track only hero id 0, so they are rechecked only when that
          // hero's skills change, using the same loop as reset.
          if (canvas.player.partyIds[heroIndex] == 0) {
            boolean hasUnfinishedSkill = false;
            for (int j = 0; j < canvas.player.skillLevels[0].length; j++) {
              if (canvas.player.skills[0][j] != null && canvas.player.skills[0][j].id == BattleField.skillIds[0][j]) {
                if (canvas.player.skills[0][j].level >= canvas.player.skills[0][j].maxLevel) {
                  achievementFlags[1] = true;
                } else {
                  hasUnfinishedSkill = true;
                }
              }
            }
            if (!hasUnfinishedSkill) {
              achievementFlags[2] = true;
            }
          }
        }
      } else {
        // The checks run in order: points, then learn level, then max level. So a maxed skill with
        // no points left reports 潜能点不够, not 已达到最大等级.
        if (canvas.player.getPoints(canvas.player.partyIds[heroIndex]) <= 0) {
          message = "潜能点不够";
          showMessage = true;
        } else if (canvas.player.getLevel(canvas.player.partyIds[heroIndex]) < canvas.player.skills[canvas.player.partyIds[heroIndex]][cursorIndex + scrollOffset].learnLevel) {
          message = "未达到可学习等级";
          showMessage = true;
        } else if (canvas.player.skills[canvas.player.partyIds[heroIndex]][cursorIndex + scrollOffset].level >= canvas.player.skills[canvas.player.partyIds[heroIndex]][cursorIndex + scrollOffset].maxLevel) {
          message = "已达到最大等级";
          showMessage = true;
        } else {
          canvas.player.setPoints(canvas.player.partyIds[heroIndex], canvas.player.getPoints(canvas.player.partyIds[heroIndex]) - 1);
          canvas.player.skillLevels[canvas.player.partyIds[heroIndex]][cursorIndex + scrollOffset]++;
          canvas.player.refreshSkills(canvas.player.partyIds[heroIndex]);
          if (canvas.player.partyIds[heroIndex] == 0) {
            boolean hasUnfinishedSkill = false;
            for (int j = 0; j < canvas.player.skillLevels[0].length; j++) {
              if (canvas.player.skills[0][j] != null && canvas.player.skills[0][j].id == BattleField.skillIds[0][j]) {
                if (canvas.player.skills[0][j].level >= canvas.player.skills[0][j].maxLevel) {
                  achievementFlags[1] = true;
                } else {
                  hasUnfinishedSkill = true;
                }
              }
            }
            if (!hasUnfinishedSkill) {
              achievementFlags[2] = true;
            }
          }
        }
      }
    } else if (GameCanvas.leftHeld) {
      // Each hero has a different skill list, so switching hero puts the cursor and scroll back to
      // the top.
      GameCanvas.clearKeys();
      heroIndex--;
      if (heroIndex < 0) {
        heroIndex = canvas.player.partyIds.length - 1;
      }
      cursorIndex = 0;
      scrollOffset = 0;
    } else if (GameCanvas.rightHeld) {
      GameCanvas.clearKeys();
      heroIndex++;
      if (heroIndex > canvas.player.partyIds.length - 1) {
        heroIndex = 0;
      }
      cursorIndex = 0;
      scrollOffset = 0;
    } else if (GameCanvas.backKey) {
      // Back returns to the menu without resetting cursor or scroll; entering a page from the menu
      // resets them.
      GameCanvas.clearKeys();
      inMainPanel = true;
      menuIndex = 0;
    }
  }

 // 绘制：顿悟（阵法解锁）
  private void drawInsight(Graphics g) {
    // Lists the formations in rows 25 px apart from y 32, each marked 已领悟 or 未领悟. The rule for
    // that mark is the level test update uses before saving specialIndex.
    g.setColor(0xF5BC6C);
    g.fillRect(0, 0, 240, 320);
    g.setColor(0x2E71CC);
    g.setColor(0);
    // specials must be non-null and specialIndex a valid index whenever this page draws.
    g.drawString(canvas.player.specials[canvas.player.specialIndex].name, 20, 10, 0);
    g.setColor(0);
    // The header shows specialPower against the selected formation's cost.
    g.drawString(canvas.player.specialPower + "/" + canvas.player.specials[canvas.player.specialIndex].cost, 90, 10, 0);
    int visibleCount = 0;
    if (canvas.player.specials != null) {
      visibleCount = (canvas.player.specials.length > 6) ? 6 : canvas.player.specials.length;
    }
    g.setColor(0);
    if (canvas.player.specials != null) {
      for (int i = 0; i < visibleCount; i++) {
        boolean isSelected = false;
        if (cursorIndex == i) {
          isSelected = true;
        }
        // Unlocked means hero id 0 is at level 10 * (absolute index) or higher, so the third
        // formation (index 2) shows as learned from level 20.
        if (canvas.player.getLevel(0) >= 10 * (i + scrollOffset)) {
          canvas.drawDualNameBox(g, null, canvas.player.specials[i + scrollOffset].name, "已领悟", 26, 32 + i * 25, 60, isSelected);
        } else {
          canvas.drawDualNameBox(g, null, canvas.player.specials[i + scrollOffset].name, "未领悟", 26, 32 + i * 25, 60, isSelected);
        }
      }
      // The scroll bar runs at x 225 and is fed the absolute index and the full formation count.
      GameCanvas.drawScrollBar(g, cursorIndex + scrollOffset, canvas.player.specials.length, 225, 47, 8, 90);
    }
    canvas.drawSelectionBrackets(g, 22, 32 + 25 * cursorIndex, 160);
    g.drawImage(canvas.moneyImage, 70, 295, 0);
    RandomUtil.drawNumber(g, "" + canvas.player.gold, canvas.goldDigits, 90, 300, Graphics.TOP | Graphics.LEFT);
    RandomUtil.drawText(g, "确定", 5, 290, -1, 0, 0);
    RandomUtil.drawText(g, "返回", 200, 290, -1, 0, 0);
    GameCanvas.drawFrame(g, 0, 0, 240, 320);
  }

  // 绘制：背包（子分页）
  private void drawInventory(Graphics g) {
    // Draws the five tab labels, then the open tab's list, then at most one overlay: the popup box
    // or a full-page action view. Later draws cover earlier ones, so an action view hides the list
    // fully.
    g.setColor(0xF5BC6C);
    g.fillRect(0, 0, 240, 320);
    // Tabs 0 and 1 sit at x 5 and 47, and tabs 2 to 4 at 100, 142 and 184. The open tab uses
    // selectedTabLabels through drawText; the others use tabLabels in black.
    for (int i = 0; i < 2; i++) {
      if (subTab == i) {
        RandomUtil.drawText(g, canvas.selectedTabLabels[i], 5 + i * 42, 13, 0, -1, 0);
      } else {
        g.setColor(0);
        g.drawString(canvas.tabLabels[i], 5 + i * 42, 13, 0);
      }
    }
    for (int i = 0; i < 3; i++) {
      if (subTab == i + 2) {
        RandomUtil.drawText(g, canvas.selectedTabLabels[i + 2], 100 + i * 42, 13, 0, -1, 0);
      } else {
        g.setColor(0);
        g.drawString(canvas.tabLabels[i + 2], 100 + i * 42, 13, 0);
      }
    }
    g.setColor(0);
    g.drawLine(0, 38, 240, 38);
    g.setColor(0xF5BC6C);
    g.fillRect(0, 239, 240, 32);
    g.fillRect(0, 239, 240, 16);
    // Each tab shows up to 4 rows at y 39 + 30*i. Below them, a scrolling text box at y 270 shows
    // the description of the item at the cursor.
    switch (subTab) {
      case 0:
        g.setColor(0);
        if (canvas.player.bag.equipItems != null) {
          int visibleCount = canvas.player.bag.equipItems.length > 4 ? 4 : canvas.player.bag.equipItems.length;
          for (int i = 0; i < visibleCount; i++) {
            boolean isSelected = false;
            // The row highlight appears only in list mode; on the tab bar or in an action view no
            // row is marked.
            if (cursorIndex == i && !onTabBar && !inAction) {
              isSelected = true;
            }
            // Rows past the end of the list are skipped, which matters when scrollOffset plus the
            // window would go past the last item.
            if (i + scrollOffset < canvas.player.bag.equipItems.length) {
              canvas.drawNameBox(g, null, canvas.player.bag.equipItems[i + scrollOffset].name + "X" + canvas.player.bag.equipItems[i + scrollOffset].count, 40, 39 + i * 30, 60, isSelected);
            }
          }
          GameCanvas.drawScrollBar(g, cursorIndex + scrollOffset, canvas.player.bag.equipItems.length, 230, 40, 8, 120);
          // Equipment is described by itemId; the other tabs pass their id field to
          // ItemInfo.describe.
          canvas.drawScrollingText(g, 0, ItemInfo.describe(canvas.player.bag.equipItems[cursorIndex + scrollOffset].itemId), 30, 270, 190, 30);
        }
        break;
      case 1:
        g.setColor(0);
        if (canvas.player.bag.useItems != null) {
          int visibleCount = (canvas.player.bag.useItems.length > 4) ? 4 : canvas.player.bag.useItems.length;
          for (int i = 0; i < visibleCount; i++) {
            boolean isSelected = false;
            if (cursorIndex == i && !onTabBar && !inAction) {
              isSelected = true;
            }
            if (i + scrollOffset < canvas.player.bag.useItems.length) {
              if (canvas.player.bag.useItems[i + scrollOffset].type == 4) {
                canvas.drawNameBox(g, null, canvas.player.bag.useItems[i + scrollOffset].name + "X" + canvas.player.bag.useItems[i + scrollOffset].count, 40, 39 + i * 30, 60, isSelected);
              } else {
                canvas.drawNameBox(g, null, canvas.player.bag.useItems[i + scrollOffset].name + "X" + canvas.player.bag.useItems[i + scrollOffset].count, 40, 39 + i * 30, 60, isSelected);
              }
            }
          }
          GameCanvas.drawScrollBar(g, cursorIndex + scrollOffset, canvas.player.bag.useItems.length, 230, 40, 8, 120);
          canvas.drawScrollingText(g, 0, ItemInfo.describe(canvas.player.bag.useItems[cursorIndex + scrollOffset].id), 30, 270, 190, 30);
        }
        break;
      case 2:
        g.setColor(0);
        if (canvas.player.bag.relicItems != null) {
          int visibleCount = (canvas.player.bag.relicItems.length > 4) ? 4 : canvas.player.bag.relicItems.length;
          for (int i = 0; i < visibleCount; i++) {
            boolean isSelected = false;
            if (cursorIndex == i && !onTabBar && !inAction) {
              isSelected = true;
            }
            if (i + scrollOffset < canvas.player.bag.relicItems.length) {
              canvas.drawNameBox(g, null, canvas.player.bag.relicItems[i + scrollOffset].name + "X" + canvas.player.bag.relicItems[i + scrollOffset].count, 40, 39 + i * 30, 60, isSelected);
            }
          }
          GameCanvas.drawScrollBar(g, cursorIndex + scrollOffset, canvas.player.bag.relicItems.length, 230, 40, 8, 120);
          canvas.drawScrollingText(g, 0, ItemInfo.describe(canvas.player.bag.relicItems[cursorIndex + scrollOffset].id), 30, 270, 190, 30);
        }
        break;
      case 3:
        g.setColor(0);
        if (canvas.player.bag.recipes != null) {
          int visibleCount = (canvas.player.bag.recipes.length > 4) ? 4 : canvas.player.bag.recipes.length;
          for (int i = 0; i < visibleCount; i++) {
            boolean isSelected = false;
            if (cursorIndex == i && !onTabBar && !inAction) {
              isSelected = true;
            }
            if (i + scrollOffset < canvas.player.bag.recipes.length) {
              canvas.drawNameBox(g, null, canvas.player.bag.recipes[i + scrollOffset].name + "X" + canvas.player.bag.recipes[i + scrollOffset].count, 40, 39 + i * 30, 60, isSelected);
            }
          }
          GameCanvas.drawScrollBar(g, cursorIndex + scrollOffset, canvas.player.bag.recipes.length, 230, 40, 8, 120);
          canvas.drawScrollingText(g, 0, ItemInfo.describe(canvas.player.bag.recipes[cursorIndex + scrollOffset].id), 30, 270, 190, 30);
        }
        break;
      case 4:
        g.setColor(0);
        if (canvas.player.bag.materials != null) {
          int visibleCount = (canvas.player.bag.materials.length > 4) ? 4 : canvas.player.bag.materials.length;
          for (int i = 0; i < visibleCount; i++) {
            boolean isSelected = false;
            if (cursorIndex == i && !onTabBar && !inAction) {
              isSelected = true;
            }
            if (i + scrollOffset < canvas.player.bag.materials.length) {
              canvas.drawNameBox(g, null, canvas.player.bag.materials[i + scrollOffset].name + "X" + canvas.player.bag.materials[i + scrollOffset].count, 40, 39 + i * 30, 60, isSelected);
            }
          }
          GameCanvas.drawScrollBar(g, cursorIndex + scrollOffset, canvas.player.bag.materials.length, 230, 40, 8, 120);
          canvas.drawScrollingText(g, 0, ItemInfo.describe(canvas.player.bag.materials[cursorIndex + scrollOffset].id), 30, 270, 190, 30);
        }
        break;
    }
    // Brackets are drawn only in list mode. When the open tab has no list, this paint sets
    // onTabBar, so input returns to the tabs on the next update.
    if (!onTabBar && !inAction) {
      if (subTab == 0) {
        if (canvas.player.bag.equipItems != null) {
          canvas.drawSelectionBrackets(g, 35, 38 + 30 * cursorIndex, 100);
        } else {
          onTabBar = true;
        }
      } else if (subTab == 1) {
        if (canvas.player.bag.useItems != null) {
          canvas.drawSelectionBrackets(g, 15 + cursorIndex + 20, 38 + 30 * cursorIndex, 100);
        } else {
          onTabBar = true;
        }
      } else if (subTab == 2) {
        if (canvas.player.bag.relicItems != null) {
          canvas.drawSelectionBrackets(g, 15 + cursorIndex + 20, 38 + 30 * cursorIndex, 100);
        } else {
          onTabBar = true;
        }
      } else if (subTab == 3) {
        if (canvas.player.bag.recipes != null) {
          canvas.drawSelectionBrackets(g, 15 + cursorIndex + 20, 38 + 30 * cursorIndex, 100);
        } else {
          onTabBar = true;
        }
      } else if (subTab == 4) {
        if (canvas.player.bag.materials != null) {
          canvas.drawSelectionBrackets(g, 15 + cursorIndex + 20, 38 + 30 * cursorIndex, 100);
        } else {
          onTabBar = true;
        }
      }
    }
    // All four branches make the same call, so the popup looks the same on every tab. It lists
    // popupItems with popupCursor marked.
    if (popupOpen) {
      if (subTab == 0) {
        canvas.drawMenuBox(g, null, null, popupItems.length, popupCursor, null, popupItems);
      } else if (subTab == 1) {
        canvas.drawMenuBox(g, null, null, popupItems.length, popupCursor, null, popupItems);
      } else if (subTab == 3) {
        canvas.drawMenuBox(g, null, null, popupItems.length, popupCursor, null, popupItems);
      } else {
        canvas.drawMenuBox(g, null, null, popupItems.length, popupCursor, null, popupItems);
      }
    }
    // Action views repaint the whole screen over the list. There are three kinds: an equip preview
    // (tab 0), a use view (tab 1) and a crafting view (tab 3).
    if (inAction) {
      if (subTab == 0) {
        g.setColor(0xF5BC6C);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x2E71CC);
        g.drawString("1", 29, 30, 0);
        g.drawString("3", 81, 30, 0);
        RandomUtil.drawText(g, "<", 37, 30, 0, -1, 0);
        RandomUtil.drawText(g, ">", 72, 30, 0, -1, 0);
        g.setColor(0x2E71CC);
        if (canvas.player.partyIds[heroIndex] == 0) {
          g.drawString("莫小雷", 20, 5, 0);
        } else if (canvas.player.partyIds[heroIndex] == 1) {
          g.drawString("李天启", 20, 5, 0);
        } else if (canvas.player.partyIds[heroIndex] == 2) {
          g.drawString("黄月瑛", 20, 5, 0);
        } else if (canvas.player.partyIds[heroIndex] == 3) {
          g.drawString("张玮", 20, 5, 0);
        }
        g.setColor(0xF5BC6C);
        g.fillRect(0, 265, 240, 160);
        // The five combat stats of the selected hero sit at y 60 to 140; labels come from
        // statLabels 3 to 7 and values are drawn at x 70.
        for (int i = 0; i < 5; i++) {
          g.setColor(255, 0, 0);
          g.drawString(canvas.statLabels[i + 3], 30, 60 + i * 20, 0);
        }
        g.setColor(0x2E71CC);
        RandomUtil.drawText(g, "" + canvas.player.getAttack(canvas.player.partyIds[heroIndex]), 70, 60, 0, -1, 0);
        RandomUtil.drawText(g, "" + canvas.player.getDefense(canvas.player.partyIds[heroIndex]), 70, 80, 0, -1, 0);
        RandomUtil.drawText(g, "" + canvas.player.getCritRate(canvas.player.partyIds[heroIndex]), 70, 100, 0, -1, 0);
        RandomUtil.drawText(g, "" + canvas.player.getEvasion(canvas.player.partyIds[heroIndex]), 70, 120, 0, -1, 0);
        RandomUtil.drawText(g, "" + canvas.player.courage, 70, 140, 0, -1, 0);
        String bannerText = null;
        // The banner uses the same job and level checks as the equip confirm in handleBagInput, so
        // it tells whether confirm will succeed.
        if (canvas.player.bag.equipItems[cursorIndex + scrollOffset].kind == 0 && canvas.player.bag.equipItems[cursorIndex + scrollOffset].jobReq != canvas.player.getJob(canvas.player.partyIds[heroIndex])) {
          bannerText = "当前主角不能装备";
        } else if (canvas.player.bag.equipItems[cursorIndex + scrollOffset].levelReq > canvas.player.getLevel(canvas.player.partyIds[heroIndex])) {
          bannerText = "主角等级未达到";
        } else {
          // previewEquipment and recalcEquipment are called on every paint of the preview, before
          // the preview values are read.
          canvas.player.previewEquipment(canvas.player.partyIds[heroIndex], canvas.player.bag.equipItems[cursorIndex + scrollOffset].kind,
              canvas.player.bag.equipItems[cursorIndex + scrollOffset].itemId, canvas.player.bag.equipItems[cursorIndex + scrollOffset].subId);
          canvas.player.recalcEquipment(canvas.player.partyIds[heroIndex], canvas.player.bag.equipItems[cursorIndex + scrollOffset].kind,
              canvas.player.bag.equipItems[cursorIndex + scrollOffset].itemId, canvas.player.bag.equipItems[cursorIndex + scrollOffset].subId);
          // Each delta is the preview value minus the current one. For example, attack 50 with a
          // preview of 58 draws "+8", a preview of 45 draws "-5", and no change draws "0".
          int deltaAtk = canvas.player.previewAttack(canvas.player.partyIds[heroIndex], canvas.player.bag.equipItems[cursorIndex + scrollOffset].kind,
              canvas.player.bag.equipItems[cursorIndex + scrollOffset].itemId, canvas.player.bag.equipItems[cursorIndex + scrollOffset].subId) - canvas.player.getAttack(canvas.player.partyIds[heroIndex]);
          int deltaDef = canvas.player.previewDefense(canvas.player.partyIds[heroIndex], canvas.player.bag.equipItems[cursorIndex + scrollOffset].kind,
              canvas.player.bag.equipItems[cursorIndex + scrollOffset].itemId, canvas.player.bag.equipItems[cursorIndex + scrollOffset].subId) - canvas.player.getDefense(canvas.player.partyIds[heroIndex]);
          int deltaCrit = canvas.player.previewCritRate(canvas.player.partyIds[heroIndex], canvas.player.bag.equipItems[cursorIndex + scrollOffset].kind,
              canvas.player.bag.equipItems[cursorIndex + scrollOffset].itemId, canvas.player.bag.equipItems[cursorIndex + scrollOffset].subId) - canvas.player.getCritRate(canvas.player.partyIds[heroIndex]);
          int deltaEvasion = canvas.player.previewEvasion(canvas.player.partyIds[heroIndex], canvas.player.bag.equipItems[cursorIndex + scrollOffset].kind,
              canvas.player.bag.equipItems[cursorIndex + scrollOffset].itemId, canvas.player.bag.equipItems[cursorIndex + scrollOffset].subId) - canvas.player.getEvasion(canvas.player.partyIds[heroIndex]);
          if (deltaAtk > 0) {
            RandomUtil.drawNumber(g, "+" + deltaAtk, canvas.previewDigits, 108, 60, Graphics.TOP | Graphics.LEFT);
          } else {
            RandomUtil.drawNumber(g, "" + deltaAtk, canvas.previewDigits, 108, 60, Graphics.TOP | Graphics.LEFT);
          }
          if (deltaDef > 0) {
            RandomUtil.drawNumber(g, "+" + deltaDef, canvas.previewDigits, 108, 80, Graphics.TOP | Graphics.LEFT);
          } else {
            RandomUtil.drawNumber(g, "" + deltaDef, canvas.previewDigits, 108, 80, Graphics.TOP | Graphics.LEFT);
          }
          if (deltaCrit > 0) {
            RandomUtil.drawNumber(g, "+" + deltaCrit, canvas.previewDigits, 108, 100, Graphics.TOP | Graphics.LEFT);
          } else {
            RandomUtil.drawNumber(g, "" + deltaCrit, canvas.previewDigits, 108, 100, Graphics.TOP | Graphics.LEFT);
          }
          if (deltaEvasion > 0) {
            RandomUtil.drawNumber(g, "+" + deltaEvasion, canvas.previewDigits, 108, 120, Graphics.TOP | Graphics.LEFT);
          } else {
            RandomUtil.drawNumber(g, "" + deltaEvasion, canvas.previewDigits, 108, 120, Graphics.TOP | Graphics.LEFT);
          }
          bannerText = "可以装备";
        }
        // The banner is centred on x 120 at y 270, where the list views show item descriptions.
        RandomUtil.drawOutlinedText(g, bannerText, 120, 270, 0xEE7217, 0xFFE25C, Graphics.TOP | Graphics.HCENTER);
      } else if (subTab == 1) {
        // The use view shows the hero's current stats and the item's description. Left and right
        // in handleBagInput change which hero the item will go to.
        g.setColor(0xF5BC6C);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x2E71CC);
        g.drawString("1", 29, 30, 0);
        g.drawString("3", 81, 30, 0);
        RandomUtil.drawText(g, "<", 37, 30, 0, -1, 0);
        RandomUtil.drawText(g, ">", 72, 30, 0, -1, 0);
        g.setColor(0x2E71CC);
        if (canvas.player.partyIds[heroIndex] == 0) {
          g.drawString("莫小雷", 20, 5, 0);
        } else if (canvas.player.partyIds[heroIndex] == 1) {
          g.drawString("李天启", 20, 5, 0);
        } else if (canvas.player.partyIds[heroIndex] == 2) {
          g.drawString("黄月瑛", 20, 5, 0);
        } else if (canvas.player.partyIds[heroIndex] == 3) {
          g.drawString("张玮", 20, 5, 0);
        }
        for (int i = 0; i < 5; i++) {
          g.setColor(255, 0, 0);
          g.drawString(canvas.statLabels[i + 3], 30, 60 + i * 20, 0);
        }
        g.setColor(0x2E71CC);
        g.drawString("" + canvas.player.getAttack(canvas.player.partyIds[heroIndex]), 70, 60, 0);
        g.drawString("" + canvas.player.getDefense(canvas.player.partyIds[heroIndex]), 70, 80, 0);
        g.drawString("" + canvas.player.getCritRate(canvas.player.partyIds[heroIndex]), 70, 100, 0);
        g.drawString("" + canvas.player.getEvasion(canvas.player.partyIds[heroIndex]), 70, 120, 0);
        g.drawString("" + canvas.player.courage, 70, 140, 0);
        canvas.drawScrollingText(g, 0, ItemInfo.describe(canvas.player.bag.useItems[cursorIndex + scrollOffset].id), 30, 270, 190, 30);
      } else if (subTab == 3) {
        g.setColor(0xF5BC6C);
        g.fillRect(0, 0, 240, 320);
        // Crafting needs one of each of the recipe's two materials plus one point of courage. Each
        // row shows what the bag holds against that need.
        if (canvas.player.bag.recipes != null) {
          g.setColor(0);
          g.drawString(canvas.player.bag.recipes[cursorIndex + scrollOffset].name, 40, 5, 0);
          g.drawString("材料", 50, 58, 0);
          g.drawString("数量", 130, 58, 0);
          if (materialSlots[0] != -1) {
            g.drawString(canvas.player.bag.materials[materialSlots[0]].name, 50, 111, 0);
            g.drawString("" + canvas.player.bag.materials[materialSlots[0]].count + "/1", 130, 111, 0);
          } else {
            // When a material is not in the bag, its name is taken from ItemInfo.materialNames at
            // its id minus 16. For example, a matA of 18 reads materialNames[2], shown with "0/1".
            g.drawString(ItemInfo.materialNames[canvas.player.bag.recipes[cursorIndex + scrollOffset].matA - 16], 50, 111, 0);
            g.drawString("0/1", 130, 111, 0);
          }
          if (materialSlots[1] != -1) {
            g.drawString(canvas.player.bag.materials[materialSlots[1]].name, 50, 164, 0);
            g.drawString("" + canvas.player.bag.materials[materialSlots[1]].count + "/1", 130, 164, 0);
          } else {
            g.drawString(ItemInfo.materialNames[canvas.player.bag.recipes[cursorIndex + scrollOffset].matB - 16], 50, 164, 0);
            g.drawString("0/1", 130, 164, 0);
          }
          // Courage is shown against the one point a craft uses.
          g.drawString("胆魄值", 50, 217, 0);
          g.drawString("" + canvas.player.courage + "/1", 130, 217, 0);
          canvas.drawScrollingText(g, 0, ItemInfo.describe(canvas.player.bag.recipes[cursorIndex + scrollOffset].id), 10, 270, 180, 30);
        }
      }
    }
    // Drawn after any overlay, so gold and the Back label stay visible on every bag view.
    g.drawImage(canvas.moneyImage, 60, 290, 0);
    RandomUtil.drawNumber(g, "" + canvas.player.gold, canvas.goldDigits, 80, 300, Graphics.TOP | Graphics.LEFT);
    RandomUtil.drawText(g, "返回", 200, 290, -1, 0, 0);
    GameCanvas.drawFrame(g, 0, 0, 240, 320);
  }

  // 背包输入
  private void handleBagInput() {
      // While onTabBar is true, keys act on the tab bar. The five tabs wrap in both directions,
      // and each switch puts the list back at the top.
      if (onTabBar) {
        if (GameCanvas.key1Held) {
          GameCanvas.clearKeys();
          subTab--;
          if (subTab < 0) {
            subTab = 4;
          }
          scrollOffset = 0;
          cursorIndex = 0;
        } else if (GameCanvas.key3Held) {
          GameCanvas.clearKeys();
          subTab++;
          if (subTab > 4) {
            subTab = 0;
          }
          scrollOffset = 0;
          cursorIndex = 0;
        } else if (GameCanvas.active) {
          // The tab bar is left only when the open tab has a list, so confirm on an empty tab does
          // nothing.
          GameCanvas.clearKeys();
          switch (subTab) {
            case 0:
              if (canvas.player.bag.equipItems != null) {
                onTabBar = false;
              }
              break;
            case 1:
              if (canvas.player.bag.useItems != null) {
                onTabBar = false;
              }
              break;
            case 2:
              if (canvas.player.bag.relicItems != null) {
                onTabBar = false;
              }
              break;
            case 3:
              if (canvas.player.bag.recipes != null) {
                onTabBar = false;
              }
              break;
            case 4:
              if (canvas.player.bag.materials != null) {
                onTabBar = false;
              }
              break;
          }
        } else if (GameCanvas.backKey) {
          // Back from the tab bar leaves the bag for the main menu, with the list position
          // cleared.
          GameCanvas.clearKeys();
          inMainPanel = true;
          menuIndex = 0;
          scrollOffset = 0;
          cursorIndex = 0;
        }
      } else {
        // Each tab has up to three input layers, checked in this order: an open popup, then an
        // action view, then the list. Only one layer acts per frame.
        switch (subTab) {
          case 0:
            if (popupOpen) {
              // The popup cursor stops at the ends instead of wrapping.
              if (GameCanvas.upHeld) {
                GameCanvas.clearKeys();
                popupCursor--;
                if (popupCursor < 0) {
                  popupCursor = 0;
                }
              } else if (GameCanvas.downHeld) {
                GameCanvas.clearKeys();
                popupCursor++;
                if (popupCursor > popupItems.length - 1) {
                  popupCursor = popupItems.length - 1;
                }
              } else if (GameCanvas.active) {
                GameCanvas.clearKeys();
                // Option 0 opens the equip preview; option 1 sells one; option 2 closes the popup.
                if (popupCursor == 0) {
                  popupOpen = false;
                  inAction = true;
                } else if (popupCursor == 1) {
                  // Selling pays half the price, rounded down by the shift: a price of 25 pays 12.
                  // Equipment is removed by list index with reduceStack, while other tabs remove
                  // by item id with removeStack.
                  canvas.player.gold += (canvas.player.bag.equipItems[cursorIndex + scrollOffset].price >> 1);
                  canvas.player.bag.reduceStack(cursorIndex + scrollOffset, 1);
                  popupOpen = false;
                  // The cursor goes back to the top, since the sold stack may have gone and the
                  // list may be shorter.
                  cursorIndex = 0;
                  scrollOffset = 0;
                } else if (popupCursor == 2) {
                  popupOpen = false;
                  inAction = false;
                }
              }
            } else if (inAction) {
              if (GameCanvas.active) {
                GameCanvas.clearKeys();
                // The same checks as the preview banner. On success the item's kind is used as the
                // slot number for setEquipment.
                if (canvas.player.bag.equipItems[cursorIndex + scrollOffset].kind == 0 && canvas.player.bag.equipItems[cursorIndex + scrollOffset].jobReq != canvas.player.getJob(canvas.player.partyIds[heroIndex])) {
                  message = "当前主角不能装备";
                  showMessage = true;
                } else if (canvas.player.bag.equipItems[cursorIndex + scrollOffset].levelReq > canvas.player.getLevel(canvas.player.partyIds[heroIndex])) {
                  message = "主角等级未达到";
                  showMessage = true;
                } else {
                  canvas.player.setEquipment(canvas.player.partyIds[heroIndex], canvas.player.bag.equipItems[cursorIndex + scrollOffset].kind, canvas.player.bag.equipItems[cursorIndex + scrollOffset].itemId, canvas.player.bag.equipItems[cursorIndex + scrollOffset].subId);
                  inAction = false;
                  cursorIndex = 0;
                  scrollOffset = 0;
                }
              } else if (GameCanvas.leftHeld) {
                // Changing hero in the preview makes the next paint recompute every delta for the
                // new hero.
                GameCanvas.clearKeys();
                heroIndex--;
                if (heroIndex < 0) {
                  heroIndex = canvas.player.partyIds.length - 1;
                }
              } else if (GameCanvas.rightHeld) {
                GameCanvas.clearKeys();
                heroIndex++;
                if (heroIndex > canvas.player.partyIds.length - 1) {
                  heroIndex = 0;
                }
              } else if (GameCanvas.backKey) {
                GameCanvas.clearKeys();
                // Back leaves the preview for the list; the popup was already closed when the
                // preview opened.
                inAction = false;
              }
            } else {
              // Movement and confirm are both checked in this frame. Confirm opens the
              // three-option popup with its cursor on the first option.
              if (canvas.player.bag.equipItems != null) {
                moveCursor(canvas.player.bag.equipItems.length);
              }
              if (GameCanvas.active) {
                GameCanvas.clearKeys();
                popupOpen = true;
                popupItems = new String[3];
                popupItems[0] = "装备";
                popupItems[1] = "出售";
                popupItems[2] = "取消";
                popupCursor = 0;
              } else if (GameCanvas.backKey) {
                GameCanvas.clearKeys();
                onTabBar = true;
              }
            }
            break;
          case 1:
            if (popupOpen) {
              if (GameCanvas.upHeld) {
                GameCanvas.clearKeys();
                popupCursor--;
                if (popupCursor < 0) {
                  popupCursor = 0;
                }
              } else if (GameCanvas.downHeld) {
                GameCanvas.clearKeys();
                popupCursor++;
                if (popupCursor > popupItems.length - 1) {
                  popupCursor = popupItems.length - 1;
                }
              } else if (GameCanvas.active) {
                GameCanvas.clearKeys();
                // Option 0 opens the use view, where confirm applies the item.
                if (popupCursor == 0) {
                  popupOpen = false;
                  inAction = true;
                } else if (popupCursor == 1) {
                  // Sells one for half the price, for example a price of 9 pays 4. The stack is
                  // found by item id.
                  canvas.player.gold += (canvas.player.bag.useItems[cursorIndex + scrollOffset].price >> 1);
                  canvas.player.bag.removeStack(canvas.player.bag.useItems[cursorIndex + scrollOffset].id, 1);
                  popupOpen = false;
                  cursorIndex = 0;
                  scrollOffset = 0;
                } else if (popupCursor == 2) {
                  popupOpen = false;
                  inAction = false;
                }
              }
            } else if (inAction) {
              if (GameCanvas.active) {
                GameCanvas.clearKeys();
                // scope 为 0：只作用于当前英雄；否则作用于全队
                if (canvas.player.bag.useItems[cursorIndex + scrollOffset].scope == 0) {
                  // Types 0 and 1 need the hero to have HP above 0. Types 2 and 3 can be used at
                  // any HP. Any other type shows 不能使用 and nothing is used. useItem gets the party
                  // position heroIndex, not the hero id.
                  if (canvas.player.bag.useItems[cursorIndex + scrollOffset].type == 0) {
                    if (canvas.player.getHp(canvas.player.partyIds[heroIndex]) > 0) {
                      canvas.player.useItem(canvas.player.bag.useItems[cursorIndex + scrollOffset], heroIndex);
                      canvas.player.bag.removeStack(canvas.player.bag.useItems[cursorIndex + scrollOffset].id, 1);
                      inAction = false;
                      cursorIndex = 0;
                      scrollOffset = 0;
                    } else {
                      message = "不能使用";
                      showMessage = true;
                    }
                  } else if (canvas.player.bag.useItems[cursorIndex + scrollOffset].type == 1) {
                    if (canvas.player.getHp(canvas.player.partyIds[heroIndex]) > 0) {
                      canvas.player.useItem(canvas.player.bag.useItems[cursorIndex + scrollOffset], heroIndex);
                      canvas.player.bag.removeStack(canvas.player.bag.useItems[cursorIndex + scrollOffset].id, 1);
                      inAction = false;
                      cursorIndex = 0;
                      scrollOffset = 0;
                    } else {
                      message = "不能使用";
                      showMessage = true;
                    }
                  } else if (canvas.player.bag.useItems[cursorIndex + scrollOffset].type == 2) {
                    canvas.player.useItem(canvas.player.bag.useItems[cursorIndex + scrollOffset], heroIndex);
                    canvas.player.bag.removeStack(canvas.player.bag.useItems[cursorIndex + scrollOffset].id, 1);
                    inAction = false;
                    cursorIndex = 0;
                    scrollOffset = 0;
                  } else if (canvas.player.bag.useItems[cursorIndex + scrollOffset].type == 3) {
                    canvas.player.useItem(canvas.player.bag.useItems[cursorIndex + scrollOffset], heroIndex);
                    canvas.player.bag.removeStack(canvas.player.bag.useItems[cursorIndex + scrollOffset].id, 1);
                    inAction = false;
                    cursorIndex = 0;
                    scrollOffset = 0;
                  } else {
                    message = "不能使用";
                    showMessage = true;
                  }
                } else {
                  // Party-wide items go to every member whose HP is above 0, passed by party
                  // position ti. Only one item is taken from the stack however many members it
                  // reached.
                  if (canvas.player.bag.useItems[cursorIndex + scrollOffset].type == 0) {
                    for (int ti = 0; ti < canvas.player.partyIds.length; ti++) {
                      if (canvas.player.getHp(canvas.player.partyIds[ti]) > 0) {
                        canvas.player.useItem(canvas.player.bag.useItems[cursorIndex + scrollOffset], ti);
                      }
                    }
                    canvas.player.bag.removeStack(canvas.player.bag.useItems[cursorIndex + scrollOffset].id, 1);
                    inAction = false;
                    cursorIndex = 0;
                    scrollOffset = 0;
                  } else if (canvas.player.bag.useItems[cursorIndex + scrollOffset].type == 1) {
                    for (int ti = 0; ti < canvas.player.partyIds.length; ti++) {
                      if (canvas.player.getHp(canvas.player.partyIds[ti]) > 0) {
                        canvas.player.useItem(canvas.player.bag.useItems[cursorIndex + scrollOffset], ti);
                      }
                    }
                    canvas.player.bag.removeStack(canvas.player.bag.useItems[cursorIndex + scrollOffset].id, 1);
                    inAction = false;
                    cursorIndex = 0;
                    scrollOffset = 0;
                  } else if (canvas.player.bag.useItems[cursorIndex + scrollOffset].type == 2) {
                    for (int ti = 0; ti < canvas.player.partyIds.length; ti++) {
                      if (canvas.player.getHp(canvas.player.partyIds[ti]) > 0) {
                        canvas.player.useItem(canvas.player.bag.useItems[cursorIndex + scrollOffset], ti);
                      }
                    }
                    canvas.player.bag.removeStack(canvas.player.bag.useItems[cursorIndex + scrollOffset].id, 1);
                    inAction = false;
                    cursorIndex = 0;
                    scrollOffset = 0;
                  } else if (canvas.player.bag.useItems[cursorIndex + scrollOffset].type == 3) {
                    for (int ti = 0; ti < canvas.player.partyIds.length; ti++) {
                      if (canvas.player.getHp(canvas.player.partyIds[ti]) > 0) {
                        canvas.player.useItem(canvas.player.bag.useItems[cursorIndex + scrollOffset], ti);
                      }
                    }
                    canvas.player.bag.removeStack(canvas.player.bag.useItems[cursorIndex + scrollOffset].id, 1);
                    inAction = false;
                    cursorIndex = 0;
                    scrollOffset = 0;
                  } else {
                    message = "不能使用";
                    showMessage = true;
                  }
                }
              } else if (GameCanvas.leftHeld) {
                GameCanvas.clearKeys();
                heroIndex--;
                if (heroIndex < 0) {
                  heroIndex = canvas.player.partyIds.length - 1;
                }
              } else if (GameCanvas.rightHeld) {
                GameCanvas.clearKeys();
                heroIndex++;
                if (heroIndex > canvas.player.partyIds.length - 1) {
                  heroIndex = 0;
                }
              } else if (GameCanvas.backKey) {
                GameCanvas.clearKeys();
                inAction = false;
              }
            } else {
              if (canvas.player.bag.useItems != null) {
                moveCursor(canvas.player.bag.useItems.length);
              }
              if (GameCanvas.active) {
                GameCanvas.clearKeys();
                popupOpen = true;
                popupItems = new String[3];
                popupItems[0] = "使用";
                popupItems[1] = "出售";
                popupItems[2] = "取消";
                popupCursor = 0;
              } else if (GameCanvas.backKey) {
                GameCanvas.clearKeys();
                onTabBar = true;
              }
            }
            break;
          case 2:
            // Relic popups support cursor movement only; confirm is not handled on this tab.
            if (popupOpen) {
              if (GameCanvas.upHeld) {
                GameCanvas.clearKeys();
                popupCursor--;
                if (popupCursor < 0) {
                  popupCursor = 0;
                }
              } else if (GameCanvas.downHeld) {
                GameCanvas.clearKeys();
                popupCursor++;
                if (popupCursor > popupItems.length - 1) {
                  popupCursor = popupItems.length - 1;
                }
              }
            } else {
              // Relics have no action; the cursor moves and Back returns to the tab bar.
              if (canvas.player.bag.relicItems != null) {
                moveCursor(canvas.player.bag.relicItems.length);
              }
              if (GameCanvas.backKey) {
                GameCanvas.clearKeys();
                onTabBar = true;
              }
            }
            break;
          case 3:
            if (popupOpen) {
              if (GameCanvas.upHeld) {
                GameCanvas.clearKeys();
                popupCursor--;
                if (popupCursor < 0) {
                  popupCursor = 0;
                }
              } else if (GameCanvas.downHeld) {
                GameCanvas.clearKeys();
                popupCursor++;
                if (popupCursor > popupItems.length - 1) {
                  popupCursor = popupItems.length - 1;
                }
              } else if (GameCanvas.active) {
                GameCanvas.clearKeys();
                // Option 0 finds both recipe materials in the bag and opens the crafting view.
                // restartScroll makes the recipe description start scrolling from the beginning.
                if (popupCursor == 0) {
                  popupOpen = false;
                  materialSlots[0] = canvas.player.bag.indexOfMaterial(canvas.player.bag.recipes[cursorIndex + scrollOffset].matA);
                  materialSlots[1] = canvas.player.bag.indexOfMaterial(canvas.player.bag.recipes[cursorIndex + scrollOffset].matB);
                  inAction = true;
                  canvas.restartScroll = true;
                } else if (popupCursor == 1) {
                  // Selling a recipe pays half its price and removes one by id.
                  canvas.player.gold += (canvas.player.bag.recipes[cursorIndex + scrollOffset].price >> 1);
                  canvas.player.bag.removeStack(canvas.player.bag.recipes[cursorIndex + scrollOffset].id, 1);
                  popupOpen = false;
                  cursorIndex = 0;
                  scrollOffset = 0;
                } else if (popupCursor == 2) {
                  popupOpen = false;
                  inAction = false;
                }
              }
            } else if (inAction) {
              if (GameCanvas.active) {
                GameCanvas.clearKeys();
                // A craft needs both materials found, at least one of each, and courage of at
                // least 1. Missing materials are checked before courage, so with neither the
                // message is 材料不够.
                if (materialSlots[0] >= 0 && materialSlots[1] >= 0) {
                  if (canvas.player.bag.materials[materialSlots[0]].count >= 1 && canvas.player.bag.materials[materialSlots[1]].count >= 1) {
                    if (canvas.player.courage < 1) {
                      message = "胆魄值不够";
                      showMessage = true;
                    } else {
                      // A value from between(1, 5) goes to addItem as its second argument.
                      int roll = RandomUtil.between(1, 5);
                      // The product is added first, then one of each material, one courage point
                      // and the recipe itself are taken. The cursor then goes back to the top,
                      // since the recipe stack may have gone.
                      canvas.player.bag.addItem(canvas.player.bag.recipes[cursorIndex + scrollOffset].productId, roll, 1);
                      canvas.player.bag.removeStack(canvas.player.bag.recipes[cursorIndex + scrollOffset].matA, 1);
                      canvas.player.bag.removeStack(canvas.player.bag.recipes[cursorIndex + scrollOffset].matB, 1);
                      canvas.player.courage--;
                      canvas.player.bag.removeStack(canvas.player.bag.recipes[cursorIndex + scrollOffset].id, 1);
                      inAction = false;
                      cursorIndex = 0;
                      scrollOffset = 0;
                      message = "合成成功";
                      showMessage = true;
                    }
                  } else {
                    message = "材料不够";
                    showMessage = true;
                  }
                } else {
                  message = "材料不够";
                  showMessage = true;
                }
              } else if (GameCanvas.backKey) {
                GameCanvas.clearKeys();
                inAction = false;
              }
            } else {
              if (canvas.player.bag.recipes != null) {
                moveCursor(canvas.player.bag.recipes.length);
              }
              if (GameCanvas.active) {
                GameCanvas.clearKeys();
                popupOpen = true;
                popupItems = new String[3];
                popupItems[0] = "合成";
                popupItems[1] = "出售";
                popupItems[2] = "取消";
                popupCursor = 0;
              } else if (GameCanvas.backKey) {
                GameCanvas.clearKeys();
                onTabBar = true;
              }
            }
            break;
          case 4:
            // The materials popup has two options, so popupCursor runs over 0..1 here.
            if (popupOpen) {
              if (GameCanvas.upHeld) {
                GameCanvas.clearKeys();
                popupCursor--;
                if (popupCursor < 0) {
                  popupCursor = 0;
                }
              } else if (GameCanvas.downHeld) {
                GameCanvas.clearKeys();
                popupCursor++;
                if (popupCursor > popupItems.length - 1) {
                  popupCursor = popupItems.length - 1;
                }
              } else if (GameCanvas.active) {
                GameCanvas.clearKeys();
                // On materials the first option sells for half price; any other option just closes
                // the popup.
                if (popupCursor == 0) {
                  // Half price again: a price of 7 pays 3.
                  canvas.player.gold += (canvas.player.bag.materials[cursorIndex + scrollOffset].price >> 1);
                  canvas.player.bag.removeStack(canvas.player.bag.materials[cursorIndex + scrollOffset].id, 1);
                  popupOpen = false;
                  cursorIndex = 0;
                  scrollOffset = 0;
                } else {
                  popupOpen = false;
                }
              }
            } else {
              if (canvas.player.bag.materials != null) {
                moveCursor(canvas.player.bag.materials.length);
              }
              if (GameCanvas.active) {
                GameCanvas.clearKeys();
                // Materials can only be sold: option 0 sells, option 1 cancels.
                popupOpen = true;
                popupItems = new String[2];
                popupItems[0] = "出售";
                popupItems[1] = "取消";
                popupCursor = 0;
              } else if (GameCanvas.backKey) {
                GameCanvas.clearKeys();
                onTabBar = true;
              }
            }
            break;
        }
      }
  }

  // 统一光标移动（用于物品列表）
  private void moveCursor(int itemCount) {
    // Used by every bag tab, with a 4-row window. Up at the top row scrolls back one; for example,
    // row 0 with scrollOffset 2 becomes scrollOffset 1.
    if (GameCanvas.upHeld) {
      System.out.println("具体UI");
      GameCanvas.clearKeys();
      if (cursorIndex == 0) {
        if (scrollOffset == 0) {
          cursorIndex = 0;
        } else {
          scrollOffset--;
        }
      } else {
        cursorIndex--;
      }
      // restartScroll makes drawScrollingText restart its scroll after every move.
      canvas.restartScroll = true;
    } else if (GameCanvas.downHeld) {
      // For example, with 6 items the cursor goes down to row 3, then scrollOffset rises to 2,
      // where 3 + 2 = 5 is the last item.
      GameCanvas.clearKeys();
      int visibleCount = (itemCount > 4) ? 4 : itemCount;
      if (cursorIndex >= visibleCount - 1) {
        cursorIndex = visibleCount - 1;
        if ((cursorIndex + scrollOffset) < itemCount - 1) {
          scrollOffset++;
        }
      } else {
        cursorIndex++;
      }
      canvas.restartScroll = true;
    }
  }

  // 绘制：任务页（主线/支线）
  private void drawQuests(Graphics g) {
    // The main tab prints the wrapped story lines; the side tab lists taken side quests and shows
    // the selected one's text below. The active tab label is drawn in white.
    g.setColor(0xF5BC6C);
    g.fillRect(0, 0, 240, 320);
    if (subTab == 0) {
      g.setColor(0xffffff);
      g.drawString("主线任务", 20, 9, 0);
      g.setColor(0);
      g.drawString("支线任务", 90, 9, 0);
    } else {
      g.setColor(0);
      g.drawString("主线任务", 20, 9, 0);
      g.setColor(0xffffff);
      g.drawString("支线任务", 90, 9, 0);
    }

    g.setColor(0);
    g.drawLine(0, 35, 240, 35);
    if (subTab == 0) {
      g.setColor(0);
      // Lines are 30 px apart from y 40, and all of them are drawn with no window.
      for (int i = 0; i < storyLines.length; i++) {
        g.drawString(storyLines[i], 20, 40 + i * 30, 0);
      }
    } else if (subTab == 1) {
      // takenTasks rows hold a task index at [0] that selects the entry in canvas.tasks. The row
      // under the cursor is red; the others are green when done and black when not.
      if (canvas.takenTasks != null) {
        for (int i = 0; i < canvas.takenTasks.length; i++) {
          if (cursorIndex == i) {
            g.setColor(0xff0000);
          } else {
            if (canvas.tasks[canvas.takenTasks[i + scrollOffset][0]].done == false) {
              g.setColor(0);
            } else {
              g.setColor(0x00ff00);
            }
          }
          g.drawString(canvas.tasks[canvas.takenTasks[i + scrollOffset][0]].title, 20, 40 + i * 25, 0);
        }
        // The scrolling box shows the task text, then "。", then the status text from getTaskStatus
        // for the same task.
        canvas.drawScrollingText(g, 0, canvas.tasks[canvas.takenTasks[cursorIndex + scrollOffset][0]].text + "。" + canvas.getTaskStatus(canvas.takenTasks[cursorIndex + scrollOffset][0]), 19, 247, 205, 30);
      }
    }
    g.drawImage(canvas.moneyImage, 60, 290, 0);
    RandomUtil.drawNumber(g, "" + canvas.player.gold, canvas.goldDigits, 80, 300, Graphics.TOP | Graphics.LEFT);
    RandomUtil.drawText(g, "返回", 200, 290, -1, 0, 0);
    GameCanvas.drawFrame(g, 0, 0, 240, 320);
  }

  // 绘制：队伍页（出战/休息）
  private void drawTeam(Graphics g) {
    // Shows up to two member cards 90 px apart, at y 17 and 107. The card under the cursor is
    // filled; the other is framed. Each card has the hero's name and a 出战 or 休息 label.
    g.setColor(0xF5BC6C);
    g.fillRect(0, 0, 240, 320);
    int visibleCount = canvas.player.partyIds.length >= 2 ? 2 : canvas.player.partyIds.length;
    // The up and down arrows only appear when there is more than one member, since with one member
    // there is nothing to move to.
    if (visibleCount > 1) {
      RandomUtil.drawText(g, "↑", 80, 3, 0, -1, 0);
      RandomUtil.drawText(g, "↓", 80, 170, 0, -1, 0);
    }
    for (int i = 0; i < visibleCount; i++) {
      if (cursorIndex == i) {
        g.setColor(0x545484);
        g.fillRect(17, 47 + i * 90 - 30, 140, 60);
      } else {
        GameCanvas.drawFrame(g, 17, 47 + i * 90 - 30, 140, 60);
      }
      g.setColor(255, 0, 0);
      if (canvas.player.partyIds[i + scrollOffset] == 0) {
        g.drawString("莫小雷", 20, 25 + i * 90, 0);
      } else if (canvas.player.partyIds[i + scrollOffset] == 1) {
        g.drawString("李天启", 20, 25 + i * 90, 0);
      } else if (canvas.player.partyIds[i + scrollOffset] == 2) {
        g.drawString("黄月瑛", 20, 25 + i * 90, 0);
      } else if (canvas.player.partyIds[i + scrollOffset] == 3) {
        g.drawString("张玮", 20, 25 + i * 90, 0);
      }
      // A member counts as fighting when their id appears anywhere in partySlots.
      if (partySlotOf(canvas.player.partyIds[i + scrollOffset]) != -1) {
        RandomUtil.drawText(g, "出战", 105, 25 + i * 90, 0, -1, 0);
      } else {
        RandomUtil.drawText(g, "休息", 105, 25 + i * 90, 0, -1, 0);
      }
    }
    g.drawImage(canvas.moneyImage, 60, 290, 0);
    RandomUtil.drawNumber(g, "" + canvas.player.gold, canvas.goldDigits, 80, 300, Graphics.TOP | Graphics.LEFT);

    RandomUtil.drawText(g, "确定", 5, 290, -1, 0, 0);
    RandomUtil.drawText(g, "返回", 200, 290, -1, 0, 0);
    GameCanvas.drawFrame(g, 0, 0, 240, 320);

  }

  // 加入/离开队伍（position 是 partyIds 索引）
  // 返回：0=成功，1=队伍已满，2=主角不可操作，3=要战斗必有一人活
  private int joinOrLeaveParty(int position) {
    // indexOfId is the member's partySlots index, or -1 when not seated.
    int indexOfId = -1;
    // Looks up the seat of the hero at this partyIds position.
    if (partySlotOf(canvas.player.partyIds[position]) != -1) {
      indexOfId = partySlotOf(canvas.player.partyIds[position]);
    }

    int activeAllies = 0;
    int activeCount = 0;
    // activeCount counts seated slots (value 0 or more); activeAllies counts those seated heroes
    // with HP above 0. The hero about to leave is included in both counts.
    for (int i = 0; i < canvas.player.partySlots.length; i++) {
      if (canvas.player.partySlots[i] >= 0) {
        activeCount++;
        if (canvas.player.getHp(canvas.player.partySlots[i]) > 0) {
          activeAllies++;
        }
      }
    }

    int result = -1;

    // An unseated hero joins only while fewer than 3 slots are filled, taking the first negative
    // slot. With slots [0, 2, -1], hero 3 goes into slot 2.
    if (indexOfId == -1) {
      if (activeCount < 3) {
        // 队伍未满且该英雄未上场：尝试加入到第一个空槽位
        for (int i = 0; i < canvas.player.partySlots.length; i++) {	
          if (canvas.player.partySlots[i] < 0) {
            canvas.player.partySlots[i] = canvas.player.partyIds[position];
            result = 0;
            return result;
          }
        }
      } else {
        // 上限
        result = 1;
      }
    } else if (indexOfId == 0) {
      // 主角不能离开队伍
      result = 2;
    } else {
      // Leaving needs more than one living seated member. For example, slots [0, 2] with both
      // alive gives activeAllies 2, so hero 2's slot becomes -1. If hero 0 is the only one alive,
      // the result is 3.
      if (activeAllies > 1) {
        canvas.player.partySlots[indexOfId] = -1;
        result = 0;
      } else {
        // 至少要留一名存活队员
        result = 3;
      }
    }

    return result;
  }

  // 根据英雄编号，查找此英雄在 partySlots 的槽位索引（-1 表示未上阵）
  private int partySlotOf(int heroId) {
    // Returns the first matching slot, so a hero seated twice would report the lower index.
    for (int i = 0; i < canvas.player.partySlots.length; i++) {
      if (canvas.player.partySlots[i] == heroId) {
        return i;
      }
    }
    return -1;
  }
}
