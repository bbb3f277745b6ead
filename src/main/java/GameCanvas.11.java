import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that loads tile maps, keeps key state in static flags, plays background music and stores
 * progress in the "wwtw" record store.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static boolean busy = false;
    private int cursor = 0;
    private boolean musicOn;
    public int currentLevel;
    private String[] menuItems;
    static int selectedIndex = -1;
    private static int subState = -1;
    private static int blinkTick = 0;

    // key state flags
    static boolean softLeftHeld = false;
    static boolean backKey = false;
    static boolean keyConfirm = false;
    static boolean upHeld = false;
    static boolean downHeld = false;
    static boolean leftHeld = false;
    static boolean rightHeld = false;
    private static boolean anyKeyHeld = false;
    private static boolean key0Held = false;
    static boolean key1Held = false;
    static boolean key3Held = false;
    private static boolean key9Held = false;

    private static int eventCount;
    private Effect battle;
    private Effect2[] effects2;
    public static int charWidth = 0;
    static int coins = 0;
    private static Image[] images2 = null;
    private int fadeLevel;
    private static boolean dialogOpen = false;
    private static boolean resumeMusic = false;
    private boolean bonusOn;
    private Sprite player2;
    private static final int[][] viewMap = {
        { 9, 8, 7},
        { 1, 2, 5, 6},
        { 0, 3, 4},
        { 12, 11, 10}
    };

    private int scrollX;
    private int scrollY;
    private Image tilesetImage;
    private int tilesetCount;
    private Image background2;
    private Image backgroundTile;
    private Graphics bufferGraphics;
    private Graphics bufferGraphics2;

    private int mapCols;
    private int mapRows;
    private int cellW;
    private int cellH;
    private int layerCount;

    private byte[][][] layers;
    private byte[][][] altLayers;
    private int[][] collisionMap;

    private boolean mapLoading;
    private int tileCols;
    private int tileRows;

    private static Player bgmPlayer;
    private static int currentTrack = -1;

    private boolean primaryRowsMissing;
    private boolean secondaryRowsMissing;
    private boolean hasSave;

    BattleField player;

    private boolean[][] flags;
    private boolean inputLocked;
    private boolean autoStart;
    private boolean animating2;
    public int chapterId;
    private int actionCount2;
    private int[][] counts;

    /**
     * Reads a map resource: a header of names, four size bytes, then layerCount blocks and
     * layerCount - 1 further blocks of mapCols * mapRows bytes each, stored row by row. The last
     * name and the last block of the first group form the collision layer, and the other names are
     * tilesets. Any failure is printed and ends the load partway.
     */
    private void loadMap(String path) {
        // This method sets mapLoading but never clears it.
        this.mapLoading = true;
        this.layerCount = 0;

        try {
            StringBuffer buffer = new StringBuffer();
            byte[] oneByte = new byte[1];
            String[] names = new String[6];
            boolean inName = false;
            InputStream in = this.getClass().getResourceAsStream(path);
            // The header scan is capped at half the bytes available and stops earlier at '^'.
            int headerLength = in.available() / 2;

            // Header: names enclosed in '$' ... '#', terminated by '^'
            for(int pos = 0; pos < headerLength; ++pos) {
                in.read(oneByte);
                String ch = new String(oneByte);
                if(ch.equals("^")) {
                    break;
                }

                // '#' is tested before the append and '$' after it, so neither marker ends up in a
                // name. Only six names fit in names.
                if(ch.equals("#")) {
                    inName = false;
                    names[this.layerCount++] = buffer.toString();
                    buffer = new StringBuffer();
                }

                if(inName) {
                    buffer.append(ch);
                }

                if(ch.equals("$")) {
                    inName = true;
                    buffer = new StringBuffer();
                }
            }

            // At least one name is needed. With none, the size is negative and the throw lands in
            // the catch before any map array is assigned.
            String[] tilesetNames = new String[this.layerCount - 1];

            for(int index = 0; index < tilesetNames.length; ++index) {
                tilesetNames[index] = names[index];
            }

            // Each size is one unsigned byte, so columns, rows and cell sizes run from 0 to 255. A
            // cell size of 0 makes the division below throw.
            this.mapCols = in.read();
            this.mapRows = in.read();
            this.cellW = in.read();
            this.cellH = in.read();

            // last entry of the first block is the collision layer
            byte[][] layerData = new byte[this.layerCount][this.mapCols * this.mapRows];

            for(int index = 0; index < layerData.length; ++index) {
                in.read(layerData[index]);
            }

            byte[][] altLayerData = new byte[this.layerCount - 1][this.mapCols * this.mapRows];

            for(int index = 0; index < altLayerData.length; ++index) {
                in.read(altLayerData[index]);
            }

            in.close();
            this.layers = new byte[this.layerCount - 1][this.mapCols][this.mapRows];
            this.altLayers = new byte[this.layerCount - 1][this.mapCols][this.mapRows];
            this.collisionMap = new int[this.mapCols][this.mapRows];

            // Bytes are stored row by row but indexed [col][row]. With mapCols 10, offset 23 goes
            // to col 3, row 2.
            for(int layer = 0; layer < this.layers.length; ++layer) {
                int offset = 0;

                for(int row = 0; row < this.mapRows; ++row) {
                    for(int col = 0; col < this.mapCols; ++col) {
                        this.layers[layer][col][row] = layerData[layer][offset++];
                    }
                }
            }

            for(int layer = 0; layer < this.altLayers.length; ++layer) {
                int offset = 0;

                for(int row = 0; row < this.mapRows; ++row) {
                    for(int col = 0; col < this.mapCols; ++col) {
                        this.altLayers[layer][col][row] = altLayerData[layer][offset++];
                    }
                }
            }

            int offset = 0;

            for(int row = 0; row < this.mapRows; ++row) {
                for(int col = 0; col < this.mapCols; ++col) {
                    // Collision values come from signed bytes, so stored bytes above 127 read as
                    // negative ints.
                    this.collisionMap[col][row] = layerData[this.layerCount - 1][offset++];
                }
            }

            this.scrollX = 0;
            this.scrollY = 0;
            // One extra column covers a partly visible cell, so 240 / 16 = 15 gives 16. A cell
            // wider than 240 gives 0 and no extra column.
            if(240 / this.cellW == 0) {
                this.tileCols = 240 / this.cellW;
            } else {
                this.tileCols = 240 / this.cellW + 1;
            }

            // Rows work the same way: 320 / 16 = 20 gives 21.
            if(320 / this.cellH == 0) {
                this.tileRows = 320 / this.cellH;
            } else {
                this.tileRows = 320 / this.cellH + 1;
            }

            if(this.background2 == null) {
                // Addition binds before the shift, so the width is (tileCols + 1) * 16. With 16
                // columns and 21 rows that is 272 by 352. Both buffers are created only once, so
                // later maps keep the first map's sizes.
                this.background2 = Image.createImage(this.tileCols + 1 << 4, this.tileRows + 1 << 4);
            }

            if(this.backgroundTile == null) {
                this.backgroundTile = Image.createImage(this.tileCols + 1 << 4, this.cellH);
            }

            this.bufferGraphics = this.background2.getGraphics();
            this.bufferGraphics2 = this.backgroundTile.getGraphics();
            // This must run before tilesetCount is set, since it zeroes tilesetCount and drops the
            // old tileset image.
            this.unloadMap();
            this.tilesetCount = tilesetNames.length;
            // Only the first tileset name is loaded as an image.
            this.tilesetImage = ImageLoader.load("/map/" + tilesetNames[0] + ".png");
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unloadMap() {
        tilesetImage = null;
        tilesetCount = 0;
        System.gc();
    }

    /**
     * While a dialog is open, only 5 or -5 does anything: it closes the dialog and turns music
     * back on only if resumeMusic was set. While busy, presses are ignored.
     */
    public final void keyPressed(int keyCode) {
        if(dialogOpen) {
            if(keyCode == 53 || keyCode == -5) {
                dialogOpen = false;
                if(resumeMusic) {
                    this.musicOn = true;
                    resumeMusic = false;
                } else {
                    this.musicOn = false;
                }
            }

        } else {
            if(!busy) {
                anyKeyHeld = true;
                switch(keyCode) {
                case -22:
                case -11:
                case -7:
                case 22:
                    backKey = true;
                    break;
                case -21:
                case -6:
                case 21:
                    softLeftHeld = true;
                    break;
                case -5:
                case 53:
                    keyConfirm = true;
                    break;
                case -4:
                case 54:
                    // Directions are ignored during animation, autostart or locked input, except
                    // in subState 17, which always takes them. Keys 2, 4, 6 and 8 act as
                    // directions.
                    if(!this.animating2 && !this.autoStart && !this.inputLocked || subState == 17) {
                        rightHeld = true;
                    }
                    break;
                case -3:
                case 52:
                    if(!this.animating2 && !this.autoStart && !this.inputLocked || subState == 17) {
                        leftHeld = true;
                    }
                    break;
                case -2:
                case 56:
                    if(!this.animating2 && !this.autoStart && !this.inputLocked || subState == 17) {
                        downHeld = true;
                    }
                    break;
                case -1:
                case 50:
                    if(!this.animating2 && !this.autoStart && !this.inputLocked || subState == 17) {
                        upHeld = true;
                    }
                    break;
                case 48:
                    key0Held = true;
                    break;
                case 49:
                    key1Held = true;
                    break;
                case 51:
                    key3Held = true;
                    break;
                case 57:
                    key9Held = true;
                    break;
                default:
                    break;
                }
            }

        }
    }

    /**
     * Releases clear their flags even while busy or while a dialog is open, so a key pressed
     * before either never stays held. anyKeyHeld drops on any release, even with other keys still
     * down.
     */
    public final void keyReleased(int keyCode) {
        anyKeyHeld = false;
        switch(keyCode) {
        case -22:
        case -11:
        case -7:
        case 22:
            backKey = false;
            break;
        case -21:
        case -6:
        case 21:
            softLeftHeld = false;
            break;
        case -5:
        case 53:
            keyConfirm = false;
            break;
        case -4:
        case 54:
            rightHeld = false;
            break;
        case -3:
        case 52:
            leftHeld = false;
            break;
        case -2:
        case 56:
            downHeld = false;
            break;
        case -1:
        case 50:
            upHeld = false;
            break;
        case 48:
            key0Held = false;
            break;
        case 49:
            key1Held = false;
            break;
        case 51:
            key3Held = false;
            break;
        case 57:
            key9Held = false;
            break;
        default:
            break;
        }

    }

    public static void clearKeys() {
        softLeftHeld = false;
        backKey = false;
        keyConfirm = false;
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        anyKeyHeld = false;
        key0Held = false;
        key1Held = false;
        key3Held = false;
        key9Held = false;
    }

    // track 111 stops the current music; 400 = started, 300 = prefetched
    private void playMusic(int track) {
        // With music on, track 111 stops the player, and a request for the track already playing
        // does nothing. With music off, every call stops and drops the player. Tracks 0, 1 and 2
        // load the same file.
        if(this.musicOn) {
            try {
                if(track == 111 && bgmPlayer != null) {
                    // After close the state is CLOSED, so the deallocate below runs only for a
                    // player that was prefetched but never started.
                    if(bgmPlayer.getState() == 400) {
                        bgmPlayer.stop();
                        bgmPlayer.close();
                    }

                    if(bgmPlayer.getState() == 300) {
                        bgmPlayer.deallocate();
                    }

                    currentTrack = -1;
                    return;
                }
            } catch (Exception e) {
                System.out.println("e");
                e.printStackTrace();
            }

            if(currentTrack != track) {
                try {
                    if(bgmPlayer != null && currentTrack != -1) {
                        if(bgmPlayer.getState() == 400) {
                            bgmPlayer.stop();
                            bgmPlayer.close();
                        }

                        if(bgmPlayer.getState() == 300) {
                            bgmPlayer.deallocate();
                            bgmPlayer.close();
                        }
                    }

                    switch(track) {
                    case 0:
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/game.mid"), "audio/midi");
                        break;
                    case 1:
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/game.mid"), "audio/midi");
                        break;
                    case 2:
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/game.mid"), "audio/midi");
                        break;
                    case 5:
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/Mobile/sound1.mid"), "audio/midi");
                        break;
                    default:
                        break;
                    }

                    if(bgmPlayer != null) {
                        bgmPlayer.realize();
                        bgmPlayer.prefetch();
                        // The loop count has to be set before start. Track 5 plays once and the
                        // others loop without end.
                        if(track == 5) {
                            bgmPlayer.setLoopCount(1);
                        } else {
                            bgmPlayer.setLoopCount(-1);
                        }

                        bgmPlayer.start();
                    }

                    currentTrack = track;
                } catch (Exception e) {
                    System.out.println("@@eeee@@");
                    e.printStackTrace();
                    // Resetting currentTrack lets the next call with the same track try again.
                    currentTrack = -1;
                }
            }
        } else {
            try {
                if(bgmPlayer != null) {
                    if(bgmPlayer.getState() == 400) {
                        bgmPlayer.stop();
                        bgmPlayer.close();
                    }

                    if(bgmPlayer.getState() == 300) {
                        bgmPlayer.deallocate();
                    }

                    // Clearing currentTrack makes the next call with music on create a new player.
                    currentTrack = -1;
                    bgmPlayer = null;
                }

            } catch (Exception e) {
                System.out.println("@@eee2@@");
                e.printStackTrace();
            }
        }
    }

    private void loadGame() {
        try {
            RecordStore store;
            // Opening with create set makes an empty store on first use, which then reads as no
            // save. Record 1 is the one saveGame writes.
            if((store = RecordStore.openRecordStore("wwtw", true)).getNumRecords() > 0) {
                ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream in = new DataInputStream(bytes);
                this.player.unlockedItems = new int[in.readInt()];

                for(int i = 0; i < this.player.unlockedItems.length; ++i) {
                    this.player.unlockedItems[i] = in.readInt();
                }

                this.player.unlockedSkills = new int[in.readInt()];

                for(int i = 0; i < this.player.unlockedSkills.length; ++i) {
                    this.player.unlockedSkills[i] = in.readInt();
                }

                BattleField.partyOrder = new int[3];

                for(int i = 0; i < BattleField.partyOrder.length; ++i) {
                    BattleField.partyOrder[i] = in.readInt();
                }

                this.player.itemStacks = new int[in.readInt()][];

                for(int i = 0; i < this.player.itemStacks.length; ++i) {
                    this.player.itemStacks[i] = new int[in.readInt()];

                    for(int j = 0; j < this.player.itemStacks[i].length; ++j) {
                        this.player.itemStacks[i][j] = in.readInt();
                    }
                }

                this.player.equipSlots = new int[in.readInt()][];

                for(int i = 0; i < this.player.equipSlots.length; ++i) {
                    this.player.equipSlots[i] = new int[in.readInt()];

                    for(int j = 0; j < this.player.equipSlots[i].length; ++j) {
                        this.player.equipSlots[i][j] = in.readInt();
                    }
                }

                // Each flag says whether its block of rows follows; when it is set, nothing is
                // read and the current rows stay as they are.
                this.primaryRowsMissing = in.readBoolean();
                this.secondaryRowsMissing = in.readBoolean();
                if(!this.primaryRowsMissing) {
                    this.player.achievementFlags.primaryRows = new int[in.readInt()][];

                    for(int i = 0; i < this.player.achievementFlags.primaryRows.length; ++i) {
                        this.player.achievementFlags.primaryRows[i] = new int[in.readInt()];

                        for(int j = 0; j < this.player.achievementFlags.primaryRows[i].length; ++j) {
                            this.player.achievementFlags.primaryRows[i][j] = in.readInt();
                        }
                    }
                }

                if(!this.secondaryRowsMissing) {
                    this.player.achievementFlags.secondaryRows = new int[in.readInt()][];

                    for(int i = 0; i < this.player.achievementFlags.secondaryRows.length; ++i) {
                        this.player.achievementFlags.secondaryRows[i] = new int[in.readInt()];

                        for(int j = 0; j < this.player.achievementFlags.secondaryRows[i].length; ++j) {
                            this.player.achievementFlags.secondaryRows[i][j] = in.readInt();
                        }
                    }
                }

                // The flag grid is a fixed 49 by 14 with no stored size, matching the loop in
                // saveGame.
                this.flags = new boolean[49][14];

                for(int i = 0; i < this.flags.length; ++i) {
                    for(int j = 0; j < this.flags[i].length; ++j) {
                        this.flags[i][j] = in.readBoolean();
                    }
                }

                this.currentLevel = in.readInt();
                this.player.gold = in.readInt();
                this.player.exp = in.readInt();
                this.player.playerLevel = in.readInt();
                this.player.hp = in.readInt();
                this.player.mp = in.readInt();
                this.player.atk = in.readInt();
                this.chapterId = in.readInt();
                this.bonusOn = in.readBoolean();

                // counts is filled into the array it already has, with no stored sizes, so it must
                // exist and have the same shape as when the record was written.
                for(int i = 0; i < this.counts.length; ++i) {
                    for(int j = 0; j < this.counts[i].length; ++j) {
                        this.counts[i][j] = in.readInt();
                    }
                }

                this.player.def = in.readInt();
                coins = in.readInt();
                this.player.speed = in.readInt();
                this.player.luck = in.readInt();
                in.close();
                bytes.close();
            }

            store.closeRecordStore();
        } catch (Exception e) {
            // Any failure is dropped silently. Fields already read keep their new values, the rest
            // keep their old ones, and the store is not closed on that path.
            ;
        }
    }

    /**
     * Starts a new game with a new BattleField and all flags cleared. counts, coins and bonusOn
     * are left as they are.
     */
    private void resetGame() {
        this.fadeLevel = 1;
        this.chapterId = 0;
        this.actionCount2 = 0;
        this.currentLevel = 0;
        this.flags = new boolean[49][14];

        for(int i = 0; i < this.flags.length; ++i) {
            for(int j = 0; j < this.flags[i].length; ++j) {
                this.flags[i][j] = false;
            }
        }

        this.player = new BattleField();
        System.gc();
    }

    private void saveGame() {
        try {
            this.syncPlayerPosition();
            // A null array is recorded as missing so loadGame knows whether its rows follow.
            this.primaryRowsMissing = this.player.achievementFlags.primaryRows == null;
            this.secondaryRowsMissing = this.player.achievementFlags.secondaryRows == null;
            RecordStore store = RecordStore.openRecordStore("wwtw", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // This write order is the whole record layout and carries no version marker; loadGame
            // reads the same fields in the same order, so any change here must be made there too.
            out.writeInt(this.player.unlockedItems.length);

            for(int i = 0; i < this.player.unlockedItems.length; ++i) {
                out.writeInt(this.player.unlockedItems[i]);
            }

            out.writeInt(this.player.unlockedSkills.length);

            for(int i = 0; i < this.player.unlockedSkills.length; ++i) {
                out.writeInt(this.player.unlockedSkills[i]);
            }

            // partyOrder is written with no length prefix, and loadGame always reads back exactly
            // three entries, so it must hold three values here or every later field in the record
            // shifts.
            for(int i = 0; i < BattleField.partyOrder.length; ++i) {
                out.writeInt(BattleField.partyOrder[i]);
            }

            out.writeInt(this.player.itemStacks.length);

            for(int i = 0; i < this.player.itemStacks.length; ++i) {
                out.writeInt(this.player.itemStacks[i].length);

                for(int j = 0; j < this.player.itemStacks[i].length; ++j) {
                    out.writeInt(this.player.itemStacks[i][j]);
                }
            }

            out.writeInt(this.player.equipSlots.length);

            for(int i = 0; i < this.player.equipSlots.length; ++i) {
                out.writeInt(this.player.equipSlots[i].length);

                for(int j = 0; j < this.player.equipSlots[i].length; ++j) {
                    out.writeInt(this.player.equipSlots[i][j]);
                }
            }

            out.writeBoolean(this.primaryRowsMissing);
            out.writeBoolean(this.secondaryRowsMissing);
            if(!this.primaryRowsMissing) {
                out.writeInt(this.player.achievementFlags.primaryRows.length);

                for(int i = 0; i < this.player.achievementFlags.primaryRows.length; ++i) {
                    out.writeInt(this.player.achievementFlags.primaryRows[i].length);

                    for(int j = 0; j < this.player.achievementFlags.primaryRows[i].length; ++j) {
                        out.writeInt(this.player.achievementFlags.primaryRows[i][j]);
                    }
                }
            }

            if(!this.secondaryRowsMissing) {
                out.writeInt(this.player.achievementFlags.secondaryRows.length);

                for(int i = 0; i < this.player.achievementFlags.secondaryRows.length; ++i) {
                    out.writeInt(this.player.achievementFlags.secondaryRows[i].length);

                    for(int j = 0; j < this.player.achievementFlags.secondaryRows[i].length; ++j) {
                        out.writeInt(this.player.achievementFlags.secondaryRows[i][j]);
                    }
                }
            }

            for(int i = 0; i < this.flags.length; ++i) {
                for(int j = 0; j < this.flags[i].length; ++j) {
                    out.writeBoolean(this.flags[i][j]);
                }
            }

            out.writeInt(this.currentLevel);
            out.writeInt(this.player.gold);
            out.writeInt(this.player.exp);
            out.writeInt(this.player.playerLevel);
            out.writeInt(this.player.hp);
            out.writeInt(this.player.mp);
            out.writeInt(this.player.atk);
            out.writeInt(this.chapterId);
            out.writeBoolean(this.bonusOn);

            for(int i = 0; i < this.counts.length; ++i) {
                for(int j = 0; j < this.counts[i].length; ++j) {
                    out.writeInt(this.counts[i][j]);
                }
            }

            out.writeInt(this.player.def);
            out.writeInt(coins);
            out.writeInt(this.player.speed);
            out.writeInt(this.player.luck);
            byte[] data = bytes.toByteArray();
            // A fresh store gives its first added record id 1, the id that setRecord and loadGame
            // use.
            if(store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }

            out.close();
            bytes.close();
            store.closeRecordStore();
        } catch (Exception e) {
            ;
        }
    }

    /**
     * hasSave is true when the store holds any record. The first call creates an empty store.
     */
    private void checkSave() {
        try {
            RecordStore store;
            if((store = RecordStore.openRecordStore("wwtw", true)).getNumRecords() > 0) {
                this.hasSave = true;
            } else {
                this.hasSave = false;
            }

            store.closeRecordStore();
        } catch (Exception e) {
            ;
        }
    }
}
