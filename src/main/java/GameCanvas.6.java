import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean busy = false;
    private boolean animating2;
    private boolean hasSave;
    private int actionCursor;
    static boolean debugMode;
    static boolean active, backKey, downHeld, keyConfirm, keyLeft, gameOver;
    private static boolean anyKeyHeld = false;
    private static boolean key0Held = false;
    private boolean musicOn;
    BattleField player;
    public int currentLevel;
    private int logticks;
    /**
     * Neither -1 nor any other unhandled value matches a case in the loop, so such a state only
     * repaints. levelIndex indexes difficultyNames.
     */
    static int selectedIndex = -1, levelIndex = 0;
    private static int subState = -1;
    private static int blinkTick = 0;
    private int textOffset;
    private int pickDir;
    private static int eventCount;
    private int invOffset;
    private int invWidth;
    private int animFrame;
    private int labelIndex;
    private boolean flagF;
    private boolean flagG;
    private int[] charIndices;
    private String[] menuItems;
    private void loadPage(int page, int item) {
        // A page is ignored while the text scene (sub-state 10) is already showing, so a second
        // request cannot replace the open text.
        if (subState == 10) return;
        flagG = true;
        charIndices = new int[2];
        charIndices[0] = 0;
        charIndices[1] = 0;
        menuItems = null;

        labelIndex = page;

        try {
            // Pages 50 to 52 take eventTexts 0 to 2 directly. Page 53 uses eventTexts[item + 3].
            // Every other page reads entry item from "/say/<page>.say". All text is wrapped at
            // width 192.
            if (page >= 50 && page <= 52) {
                menuItems = RandomUtil.wrapText(Level.eventTexts[page - 50], 192);
            } else if (page == 53) {
                // flagF is set only for item 0 of page 53 and is cleared for every other item of
                // that page.
                if (item == 0)
                    flagF = true;
                else flagF = false;
                menuItems = RandomUtil.wrapText(Level.eventTexts[item + 3], 192);
            } else {
                menuItems = RandomUtil.wrapText(RandomUtil.readText("/say/" + page + ".say", item), 192);
            }
        } catch (Exception ex) {
            // Any failure to read or wrap the text leaves a single empty line, so menuItems is
            // never null once this method returns.
            menuItems = new String[1]; menuItems[0] = "";
        }

        blinkTick = 0;
        textOffset = 0;
        // While busy is set, sub-state 10 in the loop skips advanceText and updateGame. Something
        // else must clear it before the text can advance.
        busy = true;
        setScene(10);
    }
    private String[] labels = null;
    private int selected;
    private String[] animLines;
    private int scrollY;
    private int scrollOffset;
    /**
     * The order matches levelIndex 0 to 2 on the difficulty screen.
     */
    private static final String[] difficultyNames = {"简单","普通", "困难"};
    private String[] menuItems2;
    private static boolean dialogOpen = false;
    private BattleCanvas dialog;
    private boolean introDone;
    private iApp midlet;
    private ItemList itemList;
    private Effect2[] effects2;
    private Stage stage;
    public static int gameMode = 0;
    private static Image[] images2 = null;
    private int choiceIndex2;
    private int cursor2;
    private int itemsPerPage;
    private boolean canScroll;
    private int chapterIndex;
    private int pageCount;
    private int pageIndex;
    private SubScreen subScreen;
    public static int subScreenState = 0;
    private Battle battle2;
    private int listIndex;
    private int actionCount;
    private int actionType;
    private String[] choiceLabels;
    private String choicePrompt;

    /**
     * Game loop with two clocks: a 100 ms tick that counts logticks and a 50 ms frame that handles
     * input and drawing. Any exception from one frame is swallowed and the loop keeps running, so
     * a bad state can repeat every frame without being reported.
     */
    public final void run()  {
        long lastFrame = 0L;
        long lastTick = 0L;

        while(true) {
            Thread.yield();
            try {
                if(System.currentTimeMillis() - lastTick >= 100L) {
                    lastTick = System.currentTimeMillis();
                    logticks++;
                    // logticks counts 100 ms ticks and stays within 0 to 999.
                    if(logticks > 999) logticks = 0;
                }
                if (System.currentTimeMillis() - lastFrame >= 50L) {
                    lastFrame = System.currentTimeMillis();
                    GameCanvas canvas = this;
                    // While a dialog is open no state is updated. Only music 0 is kept playing,
                    // while repainting continues below.
                    if(dialogOpen) canvas.playMusic(0);
                    else {
                        switch (selectedIndex) {
                            case 0:
                                GameCanvas title = canvas;
                                // The title reacts only once Backdrop.loadStep reaches 20. Confirm
                                // turns music on and back turns it off, and either one ends
                                // Backdrop.waiting.
                                if (Backdrop.loadStep == 20) {
                                    if (active) {
                                        clearKeys();
                                        title.musicOn = true;
                                        Backdrop.waiting = false;
                                        System.out.println("DDDD  " + title.musicOn);
                                        title.playMusic(5);
                                    }
                                    if (backKey) {
                                        clearKeys();
                                        title.musicOn = false;
                                        Backdrop.waiting = false;
                                    }
                                }
                                break;
                            case 1:
                                GameCanvas prompt = canvas;
                                // Both keys lead to state 2. The key only decides whether music is
                                // on.
                                if (active) {
                                    clearKeys();
                                    prompt.musicOn = true;
                                    prompt.switchState(2);
                                }
                                if (backKey) {
                                    clearKeys();
                                    prompt.musicOn = false;
                                    prompt.switchState(2);
                                }   
                                break;
                            case 2:
                                canvas.initMenuData();
                                break;
                            case 3:
                                canvas.update();
                                break;
                            case 7:
                                canvas.enterMap();
                                break;
                            case 8: {
                                GameCanvas game = canvas;
                                canvas.playMusic(1);
                                switch (subState) {
                                    case 10:
                                        // Text and game updates are held while loadPage has marked
                                        // the canvas busy.
                                        if (!busy) {
                                            game.advanceText();
                                            game.updateGame();
                                        }
                                        break;
                                    case 11:
                                        game.updateGame();
                                        break;
                                    case 12:
                                        game.battle2.update();
                                        break;
                                    case 13:
                                        GameCanvas menu = game;
                                        // choiceIndex2 selects the pause sub-screen: 0 is the
                                        // list, 1 is the music notice, 2 is save confirm, 3 is
                                        // load confirm, 5 is chapter text, and 10 and 11 are
                                        // result notices.
                                        if (game.choiceIndex2 == 0) {
                                            if (keyLeft) {
                                                clearKeys();
                                                menu.selected--;
                                                // Menu selection wraps at both ends of menuItems2.
                                                if (menu.selected < 0)
                                                    menu.selected = menu.menuItems2.length - 1;
                                            }
                                            if (downHeld) {
                                                clearKeys();
                                                menu.selected++;
                                                if (menu.selected > menu.menuItems2.length - 1)
                                                    menu.selected = 0;
                                            }

                                            if (backKey) {
                                                clearKeys();
                                                menu.setScene(11);
                                            }
                                            if (active || keyConfirm) {
                                                clearKeys();
                                                switch (menu.selected) {
                                                    case 0:
                                                        menu.setScene(11);
                                                        break;
                                                    case 1:
                                                        menu.choiceIndex2 = 2;
                                                        break;
                                                    case 2:
                                                        menu.choiceIndex2 = 3;
                                                        break;
                                                    case 3:
                                                        menu.chapterIndex = 0;
                                                        // The chapter view always opens at chapter 0,
                                                        // wrapped at width 180.
                                                        menu.labels = RandomUtil.wrapText(Level.chapterTexts[menu.chapterIndex], 180);
                                                        menu.resetPaging();
                                                        menu.choiceIndex2 = 5;
                                                        break;
                                                    case 4:
                                                        if (menu.musicOn)
                                                            menu.musicOn = false;
                                                        else
                                                            menu.musicOn = true;
                                                        menu.choiceIndex2 = 1;
                                                        break;
                                                    case 5:
                                                        // Sub-state 103 has no case in the sub-state switch,
                                                        // so nothing is updated for it in this loop. Its
                                                        // image is loaded once on first use.
                                                        subState = 103;
                                                        if (images2[0] == null)
                                                            images2[0] = RandomUtil.loadImage("/menu/m0.png");
                                                        break;
                                                }
                                            }
                                        } else if (game.choiceIndex2 == 1) {
                                            if (keyConfirm | active) {
                                                clearKeys();
                                                menu.choiceIndex2 = 0;
                                            }
                                        } else if (game.choiceIndex2 == 2) {
                                            if (active) {
                                                clearKeys();
                                                menu.saveGame();
                                                // checkSave refreshes hasSave so that a later load
                                                // in this session sees the new save. Notice 10
                                                // follows.
                                                menu.checkSave();
                                                menu.choiceIndex2 = 10;
                                            } else if (backKey) {
                                                clearKeys();
                                                menu.choiceIndex2 = 0;
                                            }
                                        } else if (game.choiceIndex2 == 3) {
                                            if (active) {
                                                clearKeys();
                                                // Loading resets the game first, then loads the save
                                                // and rebuilds role, tables and tasks before
                                                // entering the map state 7. Without a save, notice
                                                // 11 is shown instead.
                                                if (menu.hasSave) {
                                                    menu.resetGame();
                                                    menu.loadGame();
                                                    menu.loadRole();
                                                    menu.buildTables();
                                                    menu.rebuildTasks();
                                                    menu.switchState(7);
                                                } else
                                                    menu.choiceIndex2 = 11;
                                            } else if (backKey) {
                                                clearKeys();
                                                menu.choiceIndex2 = 0;
                                            }
                                        } else if (game.choiceIndex2 == 10 || game.choiceIndex2 == 11) {
                                            // Notices 10 and 11 are dismissed by any key and
                                            // return to the main pause list.
                                            if (anyKeyHeld) {
                                                clearKeys();
                                                menu.choiceIndex2 = 0;
                                            }
                                        } else if (game.choiceIndex2 == 5) {
                                            /* turn pages, switch chapters or go back */
                                            if (menu.canScroll) {
                                              if (active) {
                                                clearKeys();
                                                menu.pageIndex++;
                                                // Pages wrap back to 0 after the last one. The last
                                                // page index is (lines - 1) / itemsPerPage, so 10
                                                // lines at 4 per page gives pages 0 to 2.
                                                if (menu.pageIndex > (menu.labels.length - 1) / menu.itemsPerPage)
                                                    menu.pageIndex = 0;
                                              }
                                            }
                                            // Because of the else-if chain, only one of previous
                                            // chapter (gameOver), next chapter (debugMode) or back
                                            // is acted on per frame. Page turning above can still
                                            // happen in the same frame.
                                            if (gameOver) {
                                              clearKeys();
                                              menu.chapterIndex--;
                                              //below the first chapter, wrap to the last one
                                              if (menu.chapterIndex < 0)
                                                    menu.chapterIndex = Level.chapterTexts.length - 1;
                                              menu.labels = RandomUtil.wrapText(Level.chapterTexts[menu.chapterIndex], 180);
                                              menu.resetPaging();
                                            }else if(debugMode){
                                              clearKeys();
                                              menu.chapterIndex++;
                                              if (menu.chapterIndex > Level.chapterTexts.length - 1)
                                                menu.chapterIndex = 0;
                                              menu.labels = RandomUtil.wrapText(Level.chapterTexts[menu.chapterIndex], 180);
                                              menu.resetPaging();
                                            }else if (backKey) {
                                                clearKeys();
                                                menu.choiceIndex2 = 0;
                                            }
                                        }
                                        break;
                                    case 14:
                                        game.updateScript();
                                        break;
                                    case 15:
                                        GameCanvas inventory = game;
                                        if (keyConfirm) {
                                            clearKeys();
                                            // Column 0 of the item's itemTable row selects the
                                            // reward kind: 0 is money, 1 is stat points and 2 is a
                                            // skill. Column 1 holds the sub-kind, and
                                            // entries[listIndex][1] holds the amount.
                                            if(BattleField.itemTable[inventory.itemList.entries[inventory.listIndex][0]][0] == 0){
                                                if(BattleField.itemTable[inventory.itemList.entries[inventory.listIndex][0]][1] == 0){
                                                    // For money of sub-kind 0 each unit is worth 100,
                                                    // and for sub-kind 1 it is worth 200. For example,
                                                    // an amount of 3 of sub-kind 1 adds 600. Any other
                                                    // money sub-kind adds nothing.
                                                    inventory.player.money += inventory.itemList.entries[inventory.listIndex][1] * 100;
                                                }else if(BattleField.itemTable[inventory.itemList.entries[inventory.listIndex][0]][1] == 1){
                                                    inventory.player.money += inventory.itemList.entries[inventory.listIndex][1] * 200;
                                                }
                                            }else if(BattleField.itemTable[inventory.itemList.entries[inventory.listIndex][0]][0] == 1){
                                                inventory.player.stats.addPoints(BattleField.itemTable[inventory.itemList.entries[inventory.listIndex][0]][1], inventory.itemList.entries[inventory.listIndex][1]);
                                            }else if(BattleField.itemTable[inventory.itemList.entries[inventory.listIndex][0]][0] == 2){
                                                inventory.player.stats.addSkill(BattleField.itemTable[inventory.itemList.entries[inventory.listIndex][0]][1], 0, inventory.itemList.entries[inventory.listIndex][1]);
                                            }
                                            // One reward is granted per confirm press. After the
                                            // last name the list closes to scene 11.
                                            inventory.listIndex++;
                                            if(inventory.listIndex > inventory.itemList.names.length - 1) {
                                                inventory.setScene(11);
                                            }
                                        }
                                        break;
                                    case 16:
                                        GameCanvas credits = game;
                                        game.scrollY += 2;
                                        // Credits scroll 2 pixels per 50 ms frame and end once
                                        // scrollY passes lines * 22 + 280. For example, 10 lines
                                        // end after 251 frames, about 12.5 seconds. Key 0 ends
                                        // them at once.
                                        if (credits.scrollY > credits.animLines.length * 22 + 320 - 40) {
                                            credits.scrollY = 0;
                                            credits.onContinue();
                                        }
                                        if (key0Held) {
                                            clearKeys();
                                            credits.onContinue();
                                        }
                                        break;
                                    case 17:
                                        GameCanvas shop = game;
                                        boolean leaveThisPage = false;
                                        if (keyLeft) {
                                            clearKeys();
                                            shop.actionCursor--;
                                            if (shop.actionCursor < 0)
                                                shop.actionCursor = 0;
                                        }
                                        if (downHeld) {
                                            clearKeys();
                                            shop.actionCursor++;
                                            // The shop cursor clamps at both ends rather than
                                            // wrapping like the pause menu.
                                            if (shop.actionCursor > shop.choiceLabels.length - 1)
                                                shop.actionCursor = shop.choiceLabels.length - 1;
                                        }
                                        if (keyConfirm || active) {
                                            clearKeys();
                                            // actionType picks how far actionCount moves for each
                                            // cursor choice. Type 0 moves 1 or 4, type 1 moves 1
                                            // or 3, and type 2 moves 1 or 2.
                                            switch (shop.actionType) {
                                                case 0:
                                                    if (shop.actionCursor == 0) {
                                                        shop.actionCount++;
                                                    } else {
                                                        shop.actionCount += 4;
                                                    }
                                                    leaveThisPage = true;
                                                    break;
                                                case 1:
                                                    if (shop.actionCursor == 0) {
                                                        // Buying costs 100 and is allowed when money is
                                                        // exactly 100. When the player cannot pay,
                                                        // actionCount moves by 3, the same as declining.
                                                        if (shop.player.money - 100 >= 0) {
                                                            shop.player.money -= 100;
                                                            shop.actionCount++;
                                                        } else
                                                            shop.actionCount += 3;
                                                    } else if (shop.actionCursor == 1) {
                                                        shop.actionCount += 3;
                                                    }
                                                    leaveThisPage = true;
                                                    break;
                                                case 2:
                                                    if (shop.actionCursor == 0) {
                                                        shop.actionCount++;
                                                    } else if (shop.actionCursor == 1) {
                                                        shop.actionCount+=2;
                                                    }
                                                    leaveThisPage = true;
                                                    break;
                                                case 3:
                                                    if(shop.actionCursor == 0){
                                                        // The paid branch needs strictly more than 1000
                                                        // money and stat 0 of at least 20. With stat 0 below
                                                        // 20 the same page 53 opens free of charge. Only a
                                                        // stat-qualified player who is short of money gets
                                                        // the message.
                                                        if(shop.player.money > 1000 && shop.player.getStat(0) >= 20){
                                                            shop.player.money -= 1000;
                                                            shop.loadPage(53,1);
                                                        }else if(shop.player.getStat(0) < 20){
                                                            shop.loadPage(53,1);
                                                        }
                                                        else{
                                                            shop.showMessage("身上钱不够！");
                                                        }
                                                    }else{
                                                        // Cursor 0 of action type 3 leaves the page open.
                                                        // Any page opened by loadPage switches the scene
                                                        // itself.
                                                        leaveThisPage = true;
                                                    }
                                                    break;
                                            }
                                        }
                                        /* leave this page */
                                        if (leaveThisPage) {
                                            // Leaving clears the choice text and sets sub-state 11
                                            // directly, without going through setScene.
                                            shop.choiceLabels = null;
                                            shop.choicePrompt = null;
                                            subState = 11;
                                        }
                                        break;
                                    case 19:
                                        game.updateLevelState();
                                        break;
                                    case 30:
                                        GameCanvas sub = game;
                                        // subScreenState 1 is the sub-screen's signal that it is
                                        // done. The sub-screen is released and dropped, and the
                                        // flag is reset before returning to sub-state 11.
                                        if (subScreenState == 0) {
                                            sub.subScreen.update();
                                        } else if (subScreenState == 1) {
                                            subScreenState = 0;
                                            sub.subScreen.release();
                                            sub.subScreen = null;
                                            subState = 11;
                                        }
                                        break;
                                    case 31:
                                        GameCanvas pending = game;
                                        // Same completion signal as sub-state 30, but here the
                                        // scene is changed through setScene(11). This case falls
                                        // through into default, which only breaks.
                                        if (subScreenState != 0) {
                                            if (subScreenState == 1) {
                                                subScreenState = 0;
                                                pending.setScene(11);
                                            }
                                        }
                                    default:
                                        break;
                                }
                                break;
                            }
                            default:
                                break;
                            case 43:
                                GameCanvas intro = canvas;
                                canvas.requestRepaint();
                                intro.requestRepaint();
                                // Frame -1, the difficulty screen, shows intro text 0 behind it.
                                if (intro.animFrame == -1) {
                                    intro.animLines = RandomUtil.wrapText(Level.introTexts[0], 208);
                                } else {
                                    intro.animLines = RandomUtil.wrapText(Level.introTexts[intro.animFrame], 208);
                                }
                                intro.requestRepaint();
                                intro.requestRepaint();
                                intro.requestRepaint();
                                intro.requestRepaint();
                                intro.requestRepaint();
                                intro.requestRepaint();
                                intro.requestRepaint();
                                intro.requestRepaint();
                                intro.switchState(44);
                                break;  
                            case 44: {
                                GameCanvas introView = canvas;
                                canvas.playMusic(1);
                                // animFrame of -1 is the difficulty choice. levelIndex wraps over
                                // the three difficultyNames, and confirm starts intro page 0.
                                if (introView.animFrame == -1) {
                                    if (keyLeft) {
                                        clearKeys();
                                        levelIndex--;
                                        if (levelIndex < 0) {
                                            levelIndex = difficultyNames.length - 1;
                                        }
                                    } else if (downHeld) {
                                        clearKeys();
                                        levelIndex++;
                                        if (levelIndex > difficultyNames.length - 1) {
                                            levelIndex = 0;
                                        }
                                    } else if (keyConfirm) {
                                        clearKeys();
                                        introView.animFrame=0;
                                    }   
                                } else {
                                    introView.scrollY += 2;
                                    // Each intro page ends once scrollY passes lines * 22 + 200.
                                    // For example, 8 lines take 189 frames at 2 pixels each. Pages
                                    // run from 0 to 3, and finishing page 3 sets introDone and
                                    // enters state 7.
                                    if (introView.scrollY > introView.animLines.length * 22 + 200) {
                                        introView.scrollY = 0;
                                        if (introView.animFrame == 0) {
                                            introView.animFrame = 1;
                                            introView.animLines = RandomUtil.wrapText(Level.introTexts[introView.animFrame], 208);
                                        } else if (introView.animFrame == 1) {
                                            introView.animFrame = 2;
                                            introView.animLines = RandomUtil.wrapText(Level.introTexts[introView.animFrame], 208);
                                        } else if (introView.animFrame == 2) {
                                            introView.animFrame = 3;
                                            introView.animLines = RandomUtil.wrapText(Level.introTexts[introView.animFrame], 208);
                                        } else if (introView.animFrame == 3) {
                                            introView.introDone = true;
                                            introView.switchState(7);
                                        }
                                    }
                                    // Key 0 skips to the next intro page using the same sequence
                                    // as the timed advance.
                                    if (key0Held) {
                                        clearKeys();
                                        introView.scrollY = 0;
                                        if (introView.animFrame == 0) {
                                            introView.animFrame = 1;
                                            introView.animLines = RandomUtil.wrapText(Level.introTexts[introView.animFrame], 208);
                                        } else if (introView.animFrame == 1) {
                                            introView.animFrame = 2;
                                            introView.animLines = RandomUtil.wrapText(Level.introTexts[introView.animFrame], 208);
                                        } else if (introView.animFrame == 2) {
                                            introView.animFrame = 3;
                                            introView.animLines = RandomUtil.wrapText(Level.introTexts[introView.animFrame], 208);
                                        } else if (introView.animFrame == 3) {
                                            introView.introDone = true;
                                            introView.switchState(7);
                                        }   
                                    }
                                }   
                                break;
                            }
                            case 45:
                                canvas.updateOverlay();
                                break;
                            case 46: {
                                GameCanvas battleView = canvas;
                                canvas.playMusic(2);
                                // The battle view updates its dialog in sub-state 11 and the level
                                // state in sub-state 19. Any other sub-state only plays music.
                                if (subState == 11) {
                                    battleView.dialog.update();
                                } else if (subState == 19) {
                                    battleView.updateLevelState();
                                }
                            }   
                            break;
                            case 47: 
                                canvas.updatePopup();
                                break;
                        }
                    }
                    // This is true unless the state is 8 with sub-state 11, so every other screen
                    // always queues a repaint. In sub-state 11 a frame is drawn only while
                    // animating2 is false, and serviceRepaints then paints it synchronously before
                    // the next tick.
                    if (selectedIndex == 8 && subState != 11 || selectedIndex != 8) {
                        canvas.repaint();
                    } else if (!canvas.animating2) {
                        canvas.repaint();
                        canvas.serviceRepaints();
                    }   
                    // blinkTick counts frames within 0 to 999. loadPage resets it to 0 when text
                    // opens.
                    if (++blinkTick > 999)
                        blinkTick = 0;
                }
            }
            catch (Exception ex) {
            }
        }
    }

}
