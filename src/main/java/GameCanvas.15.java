import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    public static boolean busy = false;
    static int selectedIndex = -1;
    static boolean active = false;
    static boolean backKey = false;
    static boolean debugMode = false;

    private Sprite sprite;
    private Effect2[] effects;
    private boolean bonusOn;
    private Effect effect;
    private String mapName;
    private int effectTimer;
    private int actorIndex;
    private int frameIndex;
    BattleField battleField;
    int delay;
    private boolean animating2;
    private int actionCount;
    public static boolean stageCleared = false;
    private String[] dialogLines;
    private int dialogType;
    static int levelIndex = 0;
    public int difficulty;
    private int gameSpeed;
    private Dialog dialog2;
    private String dataKey;
    private String dataName;

    // Purchases made per level, and the count each level needs.
    private static int[] cooldowns = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static final int[] levelGoals = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

    boolean specialUnlocked;

    private static String[] newStringPair() {
        String[] stringPair;
        return stringPair = (new String[] { "", "" });
    }

    // Sends the request for the current level and applies its reward on success.
    private void updateStage() {
        if (levelIndex == 10 && !Dialog.succeeded) {
            dataName = newStringPair()[0];
            dataKey = newStringPair()[1];

            dialog2 = Dialog.getInstance();
            dialog2.setData(dataKey, dataName);
            dialog2.execute();

            if (!Dialog.succeeded)
                dialogType = 2;

            if (Dialog.succeeded) {
                cooldowns[levelIndex]++;
                if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                    cooldowns[levelIndex] = 0;
                    stageCleared = true;
                    battleField.gold += 1000;
                    dialogType = 1;
                }

                dialogLines = null;
                dialogLines = RandomUtil.wrapText(purchaseMessages[levelIndex]
                        + cooldowns[levelIndex] + "条。",
                        210);

                saveRole();
                dialog2.finish();
            }
        }

        if (levelIndex == 11 && !Dialog.succeeded) {
            if (!specialUnlocked) {
                dialogType = 1;
                dialog2.finish();
            } else {
                dataName = newStringPair()[0];
                dataKey = newStringPair()[1];

                dialog2 = Dialog.getInstance();
                dialog2.setData(dataKey, dataName);
                dialog2.execute();

                if (!Dialog.succeeded)
                    dialogType = 2;

                if (Dialog.succeeded) {
                    cooldowns[levelIndex]++;
                    if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                        cooldowns[levelIndex] = 0;
                        battleField.gold += 2000;
                        dialogType = 1;
                    }

                    dialogLines = null;
                    dialogLines = RandomUtil.wrapText(purchaseMessages[levelIndex]
                            + cooldowns[levelIndex] + "条。",
                            210);

                    saveRole();
                    dialog2.finish();
                }
            }
        }
        if (levelIndex == 0 && !Dialog.succeeded) {
            dataName = newStringPair()[0];
            dataKey = newStringPair()[1];

            dialog2 = Dialog.getInstance();
            dialog2.setData(dataKey, dataName);
            dialog2.execute();

            if (!Dialog.succeeded)
                dialogType = 2;

            if (Dialog.succeeded) {
                cooldowns[levelIndex]++;
                if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                    dialogType = 1;
                }

                dialogLines = null;
                dialogLines = RandomUtil.wrapText(purchaseMessages[levelIndex]
                        + cooldowns[levelIndex] + "条。",
                        210);

                saveRole();
                dialog2.finish();
            }
        }
        if (levelIndex == 1 && !Dialog.succeeded) {
            dialog2 = Dialog.getInstance();
            dialog2.setData(dataKey, dataName);
            dialog2.execute();

            if (!Dialog.succeeded)
                dialogType = 2;

            if (Dialog.succeeded) {
                cooldowns[levelIndex]++;
                if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                    dialogType = 1;
                }

                dialogLines = null;
                dialogLines = RandomUtil.wrapText(purchaseMessages[levelIndex]
                        + cooldowns[levelIndex] + "条。",
                        210);

                saveRole();
                dialog2.finish();
            }
        }
        if (levelIndex == 2 && !Dialog.succeeded) {
            dataName = newStringPair()[0];
            dataKey = newStringPair()[1];

            dialog2 = Dialog.getInstance();
            dialog2.setData(dataKey, dataName);
            dialog2.execute();

            if (!Dialog.succeeded)
                dialogType = 2;

            if (Dialog.succeeded) {
                cooldowns[levelIndex]++;
                if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                    difficulty = 2;
                    dialogType = 1;
                }

                dialogLines = null;
                dialogLines = RandomUtil.wrapText(purchaseMessages[levelIndex]
                        + cooldowns[levelIndex] + "条。",
                        210);

                saveRole();
                dialog2.finish();
            }
        }
        if (levelIndex == 3 && !Dialog.succeeded) {
            dialog2 = Dialog.getInstance();
            dialog2.setData(dataKey, dataName);
            dialog2.execute();

            if (!Dialog.succeeded)
                dialogType = 2;

            if (Dialog.succeeded) {
                cooldowns[levelIndex]++;
                if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                    gameSpeed = 2;
                    dialogType = 1;
                }

                dialogLines = null;
                dialogLines = RandomUtil.wrapText(purchaseMessages[levelIndex]
                        + cooldowns[levelIndex] + "条。",
                        210);

                saveRole();
                dialog2.finish();
            }
        }
        if (levelIndex == 4 && !Dialog.succeeded) {
            dialog2 = Dialog.getInstance();
            dialog2.setData(dataKey, dataName);
            dialog2.execute();

            if (!Dialog.succeeded)
                dialogType = 2;

            if (Dialog.succeeded) {
                cooldowns[levelIndex]++;
                if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                    difficulty = 4;
                    dialogType = 1;
                }

                dialogLines = null;
                dialogLines = RandomUtil.wrapText(purchaseMessages[levelIndex]
                        + cooldowns[levelIndex] + "条。",
                        210);

                saveRole();
                dialog2.finish();
            }
        }
        if (levelIndex == 5 && !Dialog.succeeded) {
            dataName = newStringPair()[0];
            dataKey = newStringPair()[1];

            dialog2 = Dialog.getInstance();
            dialog2.setData(dataKey, dataName);
            dialog2.execute();

            if (!Dialog.succeeded)
                dialogType = 2;

            if (Dialog.succeeded) {
                cooldowns[levelIndex]++;
                if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                    battleField.gold += 5000;
                    cooldowns[levelIndex] = 0;
                    dialogType = 1;
                }

                dialogLines = null;
                dialogLines = RandomUtil.wrapText(purchaseMessages[levelIndex]
                        + cooldowns[levelIndex] + "条。",
                        210);

                saveRole();
                dialog2.finish();
            }
        }
        if (levelIndex == 6 && !Dialog.succeeded) {
            dialog2 = Dialog.getInstance();
            dialog2.setData(dataKey, dataName);
            dialog2.execute();

            if (!Dialog.succeeded)
                dialogType = 2;

            if (Dialog.succeeded) {
                cooldowns[levelIndex]++;
                if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                    dialogType = 1;
                }

                dialogLines = null;
                dialogLines = RandomUtil.wrapText(purchaseMessages[levelIndex]
                        + cooldowns[levelIndex] + "条。",
                        210);

                saveRole();
                dialog2.finish();
            }
        }
        if (levelIndex == 7 && !Dialog.succeeded) {
            dataName = newStringPair()[0];
            dataKey = newStringPair()[1];

            dialog2 = Dialog.getInstance();
            dialog2.setData(dataKey, dataName);
            dialog2.execute();

            if (!Dialog.succeeded)
                dialogType = 2;

            if (Dialog.succeeded) {
                cooldowns[levelIndex]++;
                if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                    specialUnlocked = true;
                    dialogType = 1;
                }

                dialogLines = null;
                dialogLines = RandomUtil.wrapText(purchaseMessages[levelIndex]
                        + cooldowns[levelIndex] + "条。",
                        210);

                saveRole();
                dialog2.finish();
            }
        }

        if (levelIndex == 9 && !Dialog.succeeded) {
            dialog2 = Dialog.getInstance();
            dialog2.setData(dataKey, dataName);
            dialog2.execute();

            if (!Dialog.succeeded)
                dialogType = 2;

            if (Dialog.succeeded) {
                cooldowns[levelIndex]++;
                if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                    dialogType = 1;
                }

                dialogLines = null;
                dialogLines = RandomUtil.wrapText(purchaseMessages[levelIndex]
                        + cooldowns[levelIndex] + "条。",
                        210);

                saveRole();
                dialog2.finish();
            }
        }

        if (levelIndex == 8 && !Dialog.succeeded) {
            dialog2 = Dialog.getInstance();
            dialog2.setData(dataKey, dataName);
            dialog2.execute();

            if (!Dialog.succeeded)
                dialogType = 2;

            if (Dialog.succeeded) {
                cooldowns[levelIndex]++;
                if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                    dialogType = 1;
                }

                dialogLines = null;
                dialogLines = RandomUtil.wrapText(purchaseMessages[levelIndex]
                        + cooldowns[levelIndex] + "条。",
                        210);

                saveRole();
                dialog2.finish();
            }
        }
    }

    private void updateLevelState() {
        if (levelIndex == 10) {
            if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                dialogType = 1;
            }
            if (active) {
                clearKeys();
                if (dialogType == 2)
                    setScene(11);
                if (dialogType == 1)
                    setScene(11);
                if (dialogType == 0
                        && cooldowns[levelIndex] < levelGoals[levelIndex]) {
                    updateStage();
                }
            }
            if (GameCanvas.backKey) {
                clearKeys();
                if (dialogType == 0)
                    setScene(11);
            }
        }

        if (levelIndex == 0) {
            if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                dialogType = 1;
            }
            if (active) {
                clearKeys();
                if (dialogType == 2) {
                    clearKeys();

                    setScene(11);
                }
                if (dialogType == 1) {
                    if (!bonusOn) {
                        if (effect.mode != sprite.mode) {
                            effect.setMode(sprite.mode);
                        }
                        bonusOn = true;
                    }
                    setScene(11);
                }
                if (dialogType == 0
                        && cooldowns[levelIndex] < levelGoals[levelIndex]) {
                    updateStage();
                }
            }
            if (GameCanvas.backKey) {
                clearKeys();
                if (dialogType == 0)
                    setScene(11);
            }
        }

        if (levelIndex == 1) {
            if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                dialogType = 1;
            }
            if (active) {
                clearKeys();
                if (dialogType == 2)
                    setScene(11);
                if (dialogType == 1)
                    setScene(11);
                if (dialogType == 0
                        && cooldowns[levelIndex] < levelGoals[levelIndex]) {
                    updateStage();
                }
            }
            if (GameCanvas.backKey) {
                clearKeys();
                if (dialogType == 0)
                    setScene(11);
            }
        }
        if (levelIndex == 2) {
            if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                dialogType = 1;
            }
            if (active) {
                clearKeys();
                if (dialogType == 2)
                    setScene(13);
                if (dialogType == 1)
                    setScene(13);
                if (dialogType == 0
                        && cooldowns[levelIndex] < levelGoals[levelIndex]) {
                    updateStage();
                }
            }
            if (GameCanvas.backKey) {
                clearKeys();
                if (dialogType == 0)
                    setScene(13);
            }
        }
        if (levelIndex == 3) {
            if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                dialogType = 1;
            }
            if (active) {
                clearKeys();
                if (dialogType == 2)
                    setScene(13);
                if (dialogType == 1)
                    setScene(13);
                if (dialogType == 0
                        && cooldowns[levelIndex] < levelGoals[levelIndex]) {
                    updateStage();
                }
            }
            if (GameCanvas.backKey) {
                clearKeys();
                if (dialogType == 0)
                    setScene(13);
            }
        }
        if (levelIndex == 4) {
            if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                dialogType = 1;
            }
            if (active) {
                clearKeys();
                if (dialogType == 2)
                    setScene(13);
                if (dialogType == 1)
                    setScene(13);
                if (dialogType == 0
                        && cooldowns[levelIndex] < levelGoals[levelIndex]) {
                    updateStage();
                }
            }
            if (GameCanvas.backKey) {
                clearKeys();
                if (dialogType == 0)
                    setScene(13);
            }
        }
        if (levelIndex == 5) {
            if (active) {
                clearKeys();
                if (dialogType == 2)
                    setScene(delay);
                if (dialogType == 1)
                    setScene(delay);
                if (dialogType == 0
                        && cooldowns[levelIndex] < levelGoals[levelIndex]) {
                    updateStage();
                }
            }
            if (GameCanvas.backKey) {
                clearKeys();
                if (dialogType == 0)
                    setScene(delay);
            }
        }
        if (levelIndex == 6) {
            if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                setScene(13);
            }
            if (active) {
                clearKeys();
                if (dialogType == 2)
                    setScene(13);
                if (dialogType == 1)
                    setScene(13);
                if (dialogType == 0
                        && cooldowns[levelIndex] < levelGoals[levelIndex]) {
                    updateStage();
                }
            }
            if (GameCanvas.backKey) {
                clearKeys();
                if (dialogType == 0)
                    setScene(13);
            }
        }

        if (levelIndex == 7 || levelIndex == 9) {
            if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                dialogType = 1;
            }
            if (active) {
                clearKeys();
                if (dialogType == 2) {
                    animating2 = false;
                    GameCanvas.busy = false;
                    actionCount = 0;
                    switchState(2);
                }

                if (dialogType == 1) {
                    actionCount++;
                    setScene(11);
                }
                if (dialogType == 0
                        && cooldowns[levelIndex] < levelGoals[levelIndex]) {
                    updateStage();
                }
            }
            if (GameCanvas.backKey) {
                clearKeys();
                if (dialogType == 0) {
                    animating2 = false;
                    GameCanvas.busy = false;
                    actionCount = 0;
                    switchState(2);
                }
            }
        }

        if (levelIndex == 8) {
            if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                dialogType = 1;
            }
            if (active) {
                clearKeys();
                if (dialogType == 2) {
                    animating2 = false;
                    GameCanvas.busy = false;
                    actionCount = 0;
                    switchState(2);
                }

                if (dialogType == 1) {
                    actionCount++;
                    setScene(11);
                }
                if (dialogType == 0
                        && cooldowns[levelIndex] < levelGoals[levelIndex]) {
                    updateStage();
                }
            }
            if (GameCanvas.backKey) {
                clearKeys();
                if (dialogType == 0) {
                    animating2 = false;
                    GameCanvas.busy = false;
                    actionCount = 0;
                    switchState(2);
                }
            }
        }

        if (levelIndex == 11) {
            if (cooldowns[levelIndex] >= levelGoals[levelIndex]) {
                dialogType = 1;
            }
            if (active) {
                clearKeys();
                if (dialogType == 2)
                    switchState(2);
                if (dialogType == 1)
                    setScene(11);
                if (dialogType == 0
                        && cooldowns[levelIndex] < levelGoals[levelIndex]) {
                    updateStage();
                }
            }
            if (GameCanvas.backKey) {
                clearKeys();
                if (dialogType == 0)
                    switchState(2);
            }
        }
    }
}
