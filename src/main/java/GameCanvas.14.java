import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean busy=false;
    private int cursor=0;
    private int selected;
    public int currentLevel;
    private String[] menuItems;
    static int selectedIndex=-1;
    private static int subState=-1;
    private static int blinkTick=0;
    
    static boolean backKey=false;
    static  boolean gameOver=false;
    
    static boolean debugMode=false;
    
    private int spriteCount;
    
    private static int eventCount;
    private Sprite player2;

    private Sprite[] sprites;

    private Effect2[] effects2;
    public static Font font;
    public static int charWidth=0;
    
    private int pendingIndex;

    
    private String[] labels2;
    
    private int scrollY;
    
    private int countdown;
    private int round;
    private int counter;
    private int colCount;
    private Effect battle;
    private int itemsPerPage;

    private int bufferX;
    private int tileSize;
    BattleField player;
    
    private ShopScreen aboutPanel;
    
    public static int ignoreInput=0;
    
    private HeroScreen battle2;
   
    static int levelIndex = 0;
    public Image backgroundImage;
    private ItemList itemList;

    private int mapX;

    private int listIndex;
    private boolean animating2;
    private int actionCount;
    private boolean flagJ;
    private int animTicks;
    private int animSubTicks;
    private String[] enemyNames;
    private String bgmName;
    

    private int animCount;
    private boolean effectActive;

    private int actionCount2;

    private int actionType;
    private int actionCursor;

    private String[] choiceLabels;
    private String choicePrompt;
    
    Role[] effects;
   
    private int[][] counts;
    public int[][] encounterTable;
      
    private String[] dialogLines;

    // 0: confirm prompt, 1: success, 2: failure
    private int purchaseState;
    
	public int difficulty;
	
	private int gameSpeed;
	
	/**
	 * The length of 12 fixes the layout of the stored record. The array is static, so every canvas
	 * shares it.
	 */
	private static int[] cooldowns ={0,0,0,0,0,0,0,0,0,0,0,0};
	
	private static final int[] levelGoals  = {1,1,1,1,1,1,1,1,1,1,1,1};
    boolean specialUnlocked;

    private void lockOnSprite(int id) {
        if (!flagJ) {
            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i] != null && sprites[i].id == id) {
                    // Pixel position is turned into a tile index. For example, x = 48 with
                    // tileSize 16 gives 3. If no sprite has this id, the previous values stay.
                    animTicks = sprites[i].x / tileSize;
                    animSubTicks = sprites[i].y / tileSize;
                    break;
                }
            }
            // flagJ makes this run once. Later calls return without doing anything until flagJ is
            // cleared.
            flagJ = true;
            player2.scaleX = 16;
            player2.scaleY = 16;
            busy = true;
            return;
        }
    }

    public final void setScene(int scene) {
        blinkTick = 0;
        switch (scene) {
            case 11:
                if (battle2 != null) {
                    battle2 = null;
                }
                busy = false;
                break;
            case 12:
                battle2 = new HeroScreen(this);
                break;
            case 13:
                resetStage();
                pendingIndex = 0;
                selected = 0;
                break;
            case 14:
                enemyNames = null;
                if (bgmName != null) {
                    // The pending text is wrapped at 144 px and then cleared, so each message is
                    // shown once.
                    enemyNames = RandomUtil.wrapText(bgmName, 144);
                }
                bgmName = null;
                busy = false;
                break;
            case 15:
                listIndex = 0;
                itemList = null;
                itemList = new ItemList(mapX);
                break;
            case 16:
                scrollY = 0;
                labels2 = null;
                // The script path is built from actionCount2. For example, 2 loads
                // "/say/story2.say". scrollY is reset so the new text starts below the visible
                // area.
                labels2 = RandomUtil.wrapText(RandomUtil.readText(new StringBuffer().append("/say/story").append(actionCount2).append(".say").toString(), 0), 220);
                busy = false;
                break;
            case 17:
                busy = false;
                break;
            case 18:
                enemyNames = null;
                if (bgmName != null) {
                    enemyNames = RandomUtil.wrapText(bgmName, 144);
                }
                bgmName = null;
                break;
            case 19:
                busy = false;
                bgmName = null;
                // At index 11, before specialUnlocked is set, a fixed prompt replaces the count
                // text.
                if (levelIndex == 11) {
                    if (!specialUnlocked) {
                        bgmName = "\u5173\u5361\u6fc0\u6d3b\u524d\uff0c\u590d\u6d3b\u529f\u80fd\u514d\u8d39\u4f53\u9a8c\uff0c\u786e\u5b9a\u590d\u6d3b\uff1f\uff1f\uff1f";
                    } else {
                        bgmName = new StringBuffer().append(purchaseTexts[levelIndex]).append(cooldowns[levelIndex]).append("\u6761\u3002").toString();
                    }
                } else {
                    bgmName = new StringBuffer().append(purchaseTexts[levelIndex]).append(cooldowns[levelIndex]).append("\u6761\u3002").toString();
                }
                dialogLines = null;
                dialogLines = RandomUtil.wrapText(bgmName, 210);
                // levelGoals holds 1 everywhere, so any stored count of at least one skips the
                // confirm prompt and shows success at once. levelIndex must stay within 0 to 11 to
                // fit both 12-slot arrays.
                if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                    purchaseState = 1;
                    break;
                }
                purchaseState = 0;
                break;
            case 30:
                ignoreInput = 0;
                aboutPanel = new ShopScreen(this, null, backgroundImage, player2.tileX);
                break;
            default:
                break;
        }
        // subState is assigned only after the switch, so every case above runs while the old scene
        // is still current.
        subState = scene;
    }

    private void moveSprite(int id, int x, int y) {
        // Unlike lockOnSprite, this does not stop at the first match. Every sprite sharing the id
        // is moved.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null && sprites[i].id == id) {
                sprites[i].x = x;
                sprites[i].y = y;
            }
        }
        // The step counter advances whether or not any sprite matched.
        if (animating2) {
            actionCount++;
        }
    }

    private void openChoice(int actionType) {
        this.actionType = actionType;
        actionCursor = 0;
        choiceLabels = null;
        choicePrompt = null;
        switch (actionType) {
            case 0:
                choicePrompt = null;
                choiceLabels = new String[2];
                choiceLabels[0] = "\u6211\u7b54\u5e94\u4f60";
                choiceLabels[1] = "\u8fd8\u662f\u7b97\u4e86";
                break;
            case 1:
                choicePrompt = null;
                choiceLabels = new String[2];
                choiceLabels[0] = "\u5927\u7237\u9976\u547d";
                choiceLabels[1] = "\u7eb3\u547d\u6765";
                break;
            case 2:
                choicePrompt = null;
                choiceLabels = new String[2];
                choiceLabels[0] = "\u522b\u5440";
                choiceLabels[1] = "\u8c01\u6015\u8c01";
                break;
            case 3:
                choicePrompt = null;
                choiceLabels = new String[2];
                choiceLabels[0] = "\u6211\u8981\u4f4f\u5e97";
                choiceLabels[1] = "\u6ca1\u4e8b\uff0c\u6211\u5c31\u770b\u770b";
                break;
            default:
                break;
        }
        // Scene 17 clears busy. An unknown actionType leaves choiceLabels null.
        setScene(17);
    }

    private void resetAnimation() {
        animCount = 0;
        effectActive = false;
    }

    private void drawSubtitles(Graphics graphics) {
        // Scene 16 must have loaded the subtitles before this is drawn.
        if (labels2 == null) {
            throw new NullPointerException("\u5b57\u5e55\u6ca1\u6709\u52a0\u8f7d\u8fdb\u6765");
        }
        RandomUtil.resetClip(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(0, 20, 240, 270);
        graphics.setColor(16777215);
        for (int i = 0; i < labels2.length; i++) {
            // Line i starts at y = 295 + 22 * i and moves up as scrollY grows. The clip from y 20
            // to 290 hides lines outside the text band.
            graphics.drawString(labels2[i], 120, 295 + i * 22 - scrollY, 17);
        }
        RandomUtil.resetClip(graphics);
        graphics.setColor(16711680);
        // Visible for 4 ticks, hidden for 4. blinkTick is reset on every scene change.
        if (blinkTick / 4 % 2 == 0) {
            graphics.drawString("\u63090\u952e\u8df3\u8fc7", 120, 298, 17);
        }
    }

    private void advanceStory() {
        switch (actionCount2) {
            case 0:
                resetAnimation();
                actionCount++;
                // subState is set directly instead of through setScene, so blinkTick and battle2
                // are left as they are. Values above 3 do nothing.
                subState = 11;
                return;
            case 1:
                resetAnimation();
                actionCount++;
                subState = 11;
                return;
            case 2:
                resetAnimation();
                actionCount++;
                subState = 11;
                return;
            case 3:
                switchState(2);
                break;
            default:
                break;
        }
    }

    public final void drawMenuBox(Graphics graphics, Image image, Image[] images, int count, int selection, String title, String[] options) {
        // Width comes from the last option, which must be the longest. For example, 4 characters
        // with charWidth 12 give (4 + 2) * 12 = 72 px.
        int boxWidth = (options[options.length - 1].length() + 2) * charWidth;
        // With count 2 and no title: listHeight = 80, box height 90, top = 160 - 40 + 5 = 125. The
        // box is centred on (120, 160) of the 240x320 screen.
        int listHeight = count * 25 + 30;
        int top = 160 - listHeight / 2 + 5;
        int titleHeight = 10;
        if (title != null) {
            titleHeight = 25;
        }
        int boxHeight = listHeight + titleHeight;
        graphics.setColor(16104556);
        graphics.fillRect(120 - boxWidth / 2, 160 - boxHeight / 2, boxWidth, boxHeight);
        graphics.setColor(0);
        graphics.drawRect(120 - boxWidth / 2, 160 - boxHeight / 2, boxWidth, boxHeight);
        // selection must be a valid index into options. The selected option is drawn outlined and
        // skipped in the plain loop below.
        RandomUtil.drawOutlinedString(graphics, options[selection], 120, top + 25 * selection + titleHeight, 15626775, 16769628, 17);
        if (title != null) {
            graphics.setColor(0);
            graphics.drawString(title, 120, top, 17);
        }
        for (int i = 0; i < count; i++) {
            if (selection != i) {
                graphics.setColor(0);
                graphics.drawString(options[i], 120, top + 25 * i + titleHeight, 17);
            }
        }
    }

    public final void drawMessageBox(Graphics graphics, Image image, Image[] images, String text) {
        // The box is a fixed 40 px high at y 140, and its width follows the text length.
        int boxWidth = (text.length() + 2) * charWidth;
        graphics.setColor(16104556);
        graphics.fillRect(120 - boxWidth / 2, 140, boxWidth, 40);
        graphics.setColor(0);
        graphics.drawRect(120 - boxWidth / 2, 140, boxWidth, 40);
        RandomUtil.drawOutlinedString(graphics, text, 120, 150, 738435, 2749401, 17);
    }

    private int findTaskAt(int npc) {
        if (effects == null) {
            return -1;
        }
        for (int i = 0; i < effects.length; i++) {
            if (!effects[i].done) {
                // A kind-5 task that is not found yet matches on its target map and NPC. Every
                // other unfinished task matches on its giver. Either way, the step must still be
                // inside its TaskTable.steps chain.
                if (!effects[i].found && effects[i].kind == 5) {
                    if (effects[i].target == currentLevel && effects[i].targetNpc == npc && effects[i].step < TaskTable.steps[effects[i].taskId].length) {
                        return i;
                    }
                } else if (effects[i].giverMap == currentLevel && effects[i].giverNpc == npc && effects[i].step < TaskTable.steps[effects[i].taskId].length) {
                    return i;
                }
            }
        }
        // -1 means no task here, also when effects has not been built yet.
        return -1;
    }

    private void rebuildTasks() {
        // Progress from the previous effects array is copied back into counts[i][2] before the
        // array is rebuilt. Without this, every task would restart from its old stored amount. The
        // old array is indexed by the same positions as counts.
        for (int i = 0; i < counts.length; i++) {
            if (effects != null && effects[i] != null) {
                counts[i][2] = effects[i].amount;
            }
        }
        effects = new Role[counts.length];
        for (int i = 0; i < counts.length; i++) {
            effects[i] = new Role(i, counts[i][0], counts[i][2]);
            // Called only for its side effect of refreshing amount from the bag for item and
            // equipment tasks. The returned text is dropped.
            getTaskStatus(i);
        }
    }

    // Stores value under key, appending a new row when the key is not present yet
    private void setEncounter(int key, int value) {
        if (encounterTable == null) {
            encounterTable = new int[1][2];
            encounterTable[0][0] = key;
            encounterTable[0][1] = value;
            return;
        }
        int found = 0;
        for (int i = 0; i < encounterTable.length; i++) {
            if (encounterTable[i][0] == key) {
                encounterTable[i][1] = value;
                found = 1;
                break;
            }
        }
        if (found == 0) {
            int[][] copy = new int[encounterTable.length][2];
            for (int i = 0; i < copy.length; i++) {
                System.arraycopy(encounterTable[i], 0, copy[i], 0, 2);
            }
            // On a miss the table grows by one row, keeping the old rows in order and putting the
            // new pair last. For example, with keys {3, 7}, setEncounter(5, 2) gives three rows
            // with {5, 2} at index 2. An existing key is overwritten in place, so keys stay
            // unique.
            encounterTable = new int[copy.length + 1][2];
            for (int i = 0; i < copy.length; i++) {
                System.arraycopy(copy[i], 0, encounterTable[i], 0, 2);
            }
            encounterTable[copy.length][0] = key;
            encounterTable[copy.length][1] = value;
        }
    }

    public final String getTaskStatus(int index) {
        String status = null;
        if (!effects[index].done) {
            switch (effects[index].kind) {
                case 0:
                    status = new StringBuffer().append("\u5df2\u6709").append(player.money).append("\u94b1").toString();
                    break;
                case 1:
                    status = new StringBuffer().append("\u5df2\u6740").append(effects[index].amount).append("\u4e2a").toString();
                    break;
                case 2:
                    // For kinds 2 and 3 this method writes amount as well as returning text, so
                    // the count always reflects the current bag contents. Kinds with no case here
                    // return null.
                    if (player.bag.items != null) {
                        if (player.bag.indexOfItem(effects[index].target) >= 0) {
                            effects[index].amount = player.bag.items[player.bag.indexOfItem(effects[index].target)].count;
                        } else {
                            effects[index].amount = 0;
                        }
                    } else {
                        effects[index].amount = 0;
                    }
                    status = new StringBuffer().append("\u5df2\u6709").append(effects[index].amount).append("\u4e2a").toString();
                    break;
                case 3:
                    if (player.bag.equipment != null) {
                        if (player.bag.indexOfEquipment(effects[index].target, 0) >= 0) {
                            effects[index].amount = player.bag.equipment[player.bag.indexOfEquipment(effects[index].target, 0)].owned;
                        } else {
                            effects[index].amount = 0;
                        }
                    } else {
                        effects[index].amount = 0;
                    }
                    status = new StringBuffer().append("\u5df2\u6709").append(effects[index].amount).append("\u4e2a").toString();
                    break;
                case 5:
                    status = "\u672a\u627e\u5230";
                    break;
                case 6:
                    status = "\u672a\u5b8c\u6210";
                    break;
                default:
                    break;
            }
        } else {
            status = "\u5df2\u5b8c\u6210";
        }
        return status;
    }

    private void drawResult(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16104556);
        graphics.fillRect(0, 0, 240, 320);
        drawFrame(graphics, 0, 0, 240, 320);
        // State 0 draws dialogLines, which exist only after scene 19 has run.
        if (purchaseState == 0) {
            graphics.setColor(2820611);
            for (int i = 0; i < dialogLines.length; i++) {
                RandomUtil.drawShadowedString(graphics, dialogLines[i], 120, i * 22, 15303187, 0, 17);
            }
            graphics.setColor(0);
            // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, placing the two softkey labels in
            // the lower corners.
            RandomUtil.drawShadowedString(graphics, "\u786e\u5b9a", 5, 305, 1525021, 7535032, 36);
            RandomUtil.drawShadowedString(graphics, "\u53d6\u6d88", 225, 305, 1525021, 7535032, 40);
        }
        if (purchaseState == 1) {
            if (levelIndex == 0) {
                RandomUtil.drawShadowedString(graphics, "\u5df2\u6210\u529f\u5f00\u542f\u98de\u884c", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 1) {
                RandomUtil.drawShadowedString(graphics, "\u5f00\u542f\u5999\u624b\u7a7a\u7a7a\u6210\u529f", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 2) {
                RandomUtil.drawShadowedString(graphics, "\u5f00\u542f\u53cc\u500d\u7ecf\u9a8c\u6210\u529f", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 3) {
                RandomUtil.drawShadowedString(graphics, "\u5f00\u542f\u53cc\u500d\u91d1\u94b1\u6210\u529f", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 4) {
                RandomUtil.drawShadowedString(graphics, "\u5f00\u542f\u56db\u500d\u7ecf\u9a8c\u6210\u529f", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 5) {
                RandomUtil.drawShadowedString(graphics, "\u8d2d\u4e70\u91d1\u94b1\u6210\u529f", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 6) {
                RandomUtil.drawShadowedString(graphics, "\u5f00\u542f\u5373\u65f6\u5b58\u6863\u6210\u529f", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 7) {
                RandomUtil.drawShadowedString(graphics, "\u6e38\u620f\u6fc0\u6d3b\u6210\u529f", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 8) {
                RandomUtil.drawShadowedString(graphics, "\u6210\u529f\u5f97\u5230\u6b8b\u5251\u6d88\u606f", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 9) {
                RandomUtil.drawShadowedString(graphics, "\u6e38\u620f\u6fc0\u6d3b\u6210\u529f", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 10) {
                RandomUtil.drawShadowedString(graphics, "\u6210\u529f\u4f7f\u7528\u7834", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 11) {
                RandomUtil.drawShadowedString(graphics, "\u6210\u529f\u590d\u6d3b\u6240\u6709\u4eba", 120, 140, 15303187, 0, 17);
            }
            RandomUtil.drawShadowedString(graphics, "\u786e\u5b9a", 15, 310, 1525021, 7535032, 36);
        }
        if (purchaseState == 2) {
            if (levelIndex == 0) {
                RandomUtil.drawShadowedString(graphics, "\u5f00\u542f\u5931\u8d25", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 1) {
                RandomUtil.drawShadowedString(graphics, "\u5f00\u542f\u5931\u8d25", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 2) {
                RandomUtil.drawShadowedString(graphics, "\u5f00\u542f\u5931\u8d25", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 3) {
                RandomUtil.drawShadowedString(graphics, "\u5f00\u542f\u5931\u8d25", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 4) {
                RandomUtil.drawShadowedString(graphics, "\u5f00\u542f\u5931\u8d25", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 5) {
                RandomUtil.drawShadowedString(graphics, "\u8d2d\u4e70\u5931\u8d25", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 6) {
                RandomUtil.drawShadowedString(graphics, "\u5f00\u542f\u5931\u8d25", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 7) {
                RandomUtil.drawShadowedString(graphics, "\u6e38\u620f\u6fc0\u6d3b\u5931\u8d25", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 8) {
                RandomUtil.drawShadowedString(graphics, "\u6ca1\u6709\u5f97\u5230\u6b8b\u5251\u6d88\u606f", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 9) {
                RandomUtil.drawShadowedString(graphics, "\u6e38\u620f\u6fc0\u6d3b\u5931\u8d25", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 10) {
                RandomUtil.drawShadowedString(graphics, "\u4f7f\u7528\u7834\u5931\u8d25", 120, 140, 15303187, 0, 17);
            }
            if (levelIndex == 11) {
                RandomUtil.drawShadowedString(graphics, "\u590d\u6d3b\u961f\u53cb\u5931\u8d25", 120, 140, 15303187, 0, 17);
            }
            RandomUtil.drawShadowedString(graphics, "\u786e\u5b9a", 15, 310, 1525021, 7535032, 36);
        }
    }

    private void loadRecords() {
        try {
            RecordStore store;
            // Only record id 1 is used, the first id a new store hands out. When the store is
            // empty or the read throws, the fields keep their current values.
            if ((store = RecordStore.openRecordStore("sms", true)).getNumRecords() > 0) {
                ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dataIn = new DataInputStream(stream);
                // The record is read in the same order saveRecords writes it: one int per
                // cooldowns slot (12), then gameSpeed, difficulty and specialUnlocked. Changing
                // either side without the other shifts every later field.
                for (int i = 0; i < cooldowns.length; i++) {
                    cooldowns[i] = dataIn.readInt();
                }
                gameSpeed = dataIn.readInt();
                difficulty = dataIn.readInt();
                specialUnlocked = dataIn.readBoolean();
                dataIn.close();
                stream.close();
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            System.out.println("Can't load Role RMS");
            return;
        }
    }

    private void saveRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("sms", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(stream);
            for (int i = 0; i < cooldowns.length; i++) {
                dataOut.writeInt(cooldowns[i]);
            }
            dataOut.writeInt(gameSpeed);
            dataOut.writeInt(difficulty);
            dataOut.writeBoolean(specialUnlocked);
            byte[] bytes = stream.toByteArray();
            // Record 1 is overwritten once it exists. Otherwise addRecord creates it, so the store
            // only ever holds this single record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }
            dataOut.close();
            stream.close();
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }
}
