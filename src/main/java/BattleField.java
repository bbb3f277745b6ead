/**
 * The party and save data: the four heroes' state, the bag, gold, the formations, the party, and
 * the actors of cut-scene scripts. Hero arguments are hero ids 0..3 (0 莫小雷, 1 李天启, 2 黄月瑛,
 * 3 张玮). Per-hero state lives in heroStats, one row per hero, which the save stores as it is.
 */
public final class BattleField {

	/** Reward rows for ItemList entries: {kind, sub}; kind 0 money (sub 0 ×100, sub 1 ×200), 1 potential points for hero sub, 2 a skill level for hero sub. */
	static int[][] itemTable = {
		{ 0, 0 }, { 0, 1 },
		{ 1, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 },
		{ 2, 0 }, { 2, 1 }, { 2, 2 }, { 2, 3 } };

	/** Skill ids by hero and slot. */
	static int[][] skillIds = {
		{ 0, 1, 2, 3, 4, 5 },
		{ 6, 7, 8, 9, 10, 11 },
		{ 12, 13, 14, 15, 16, 17 },
		{ 18, 19, 20, 21, 22, 23 } };

	/** Where the player enters the next map: {x, y, dir}. */
	static int[] spawn = new int[3];

	/** Columns of a heroStats row; the five worn slots follow from EQUIP as {itemId, subId} pairs. */
	static final int ID = 0;
	static final int LEVEL = 1;
	static final int EXP = 2;
	static final int HP = 3;
	static final int MP = 4;
	static final int SP = 5;
	static final int POINTS = 6;
	static final int EQUIP = 7;
	static final int SLOTS = 5;

	/**
	 * Base stats by hero: 0 hp, 1 mp, 2 attack, 3 defense, 4 crit rate, 5 evasion, 6 accuracy,
	 * 7 job, 8 max spirit, 9 crit, 10 evasion and 11 accuracy gained per 10 levels, 12 exp scale,
	 * and per level 13 attack, 14 defense, 15 life, 16 qi.
	 */
	static final int[][] BASE_STATS = {
		{ 120, 40, 14, 6, 5, 5, 5, 0, 100, 1, 1, 1, 20, 4, 2, 24, 8 },
		{ 140, 30, 16, 8, 6, 3, 6, 1, 100, 1, 0, 1, 22, 5, 3, 28, 6 },
		{ 90, 70, 10, 4, 4, 8, 5, 2, 100, 0, 1, 1, 18, 3, 1, 18, 14 },
		{ 110, 50, 12, 5, 8, 6, 7, 3, 100, 1, 1, 1, 20, 4, 2, 22, 10 } };

	static final String[] HERO_NAMES = { "莫小雷", "李天启", "黄月瑛", "张玮" };

	int gold = 100;
	int exp;
	int playerLevel;
	int hp;
	int mp;
	int atk;
	int def;
	int speed;
	int luck;
	int courage;
	int bonusLevel;
	int clearCount;

	int[] unlockedSkills = new int[0];

	/** Hero ids in the team, in team order. */
	int[] partyIds = { 0, 1, 2, 3 };
	/** Hero ids seated for battle; -1 is an empty seat. */
	int[] partySlots = { 0, -1, -1 };

	/** One row per hero: id, level, exp, hp, mp, spirit, points, worn equipment pairs. */
	int[][] heroStats;
	/** Skill level by hero and slot; -1 is not learned. */
	int[][] skillLevels;
	/** Base stats by hero (BASE_STATS). */
	int[][] stats = BASE_STATS;
	/** Hero names by id. */
	String[] names = HERO_NAMES;

	Inventory bag = new Inventory();
	Skill[][] skills;
	EffectEntry[][] equips;
	EffectEntry[] equipList;

	Formation[] specials;
	int specialIndex;
	int specialPower;

	int hitCount;
	int captureCount;
	int capturedTotal;

	Unit[] units = new Unit[2];
	Camera camera = new Camera();
	int mode;
	/** Cut-scene events: 0 not started, 1 triggered, 2 completed. */
	int[] events = new int[4];

	/** The equipment being previewed (previewEquipment) and the stats it gives (recalcEquipment). */
	private int[] previewKey = { -1, -1, -1, -1 };
	private int[] previewStats = new int[4];

	public BattleField() {
		heroStats = new int[HERO_NAMES.length][EQUIP + 2 * SLOTS];
		skillLevels = new int[HERO_NAMES.length][];
		for (int h = 0; h < heroStats.length; h++) {
			heroStats[h][ID] = h;
			heroStats[h][LEVEL] = 1;
			for (int s = 0; s < SLOTS; s++) {
				heroStats[h][EQUIP + 2 * s] = -1;
			}
			skillLevels[h] = new int[skillIds[h].length];
			for (int i = 0; i < skillLevels[h].length; i++) {
				skillLevels[h][i] = i == 0 ? 0 : -1;
			}
		}
		specials = new Formation[Formation.NAMES.length];
		for (int i = 0; i < specials.length; i++) {
			specials[i] = new Formation(i);
		}
		for (int i = 0; i < units.length; i++) {
			units[i] = new Unit();
		}
		bag.addItem(0, 3);
		for (int h = 0; h < heroStats.length; h++) {
			loadEquipment(h);
			loadSkills(h);
			heroStats[h][HP] = getMaxHp(h);
			heroStats[h][MP] = getMaxMp(h);
		}
	}

	/** Row of hero id in heroStats and equips, or -1. */
	public int heroIndex(int id) {
		for (int i = 0; i < heroStats.length; i++) {
			if (heroStats[i][ID] == id) {
				return i;
			}
		}
		return -1;
	}

	/** Rebuilds hero id's worn equipment from its heroStats row (after a load). */
	public void loadEquipment(int id) {
		int row = heroIndex(id);
		if (equips == null) {
			equips = new EffectEntry[heroStats.length][SLOTS];
		}
		for (int s = 0; s < SLOTS; s++) {
			equips[row][s] = new EffectEntry(heroStats[row][EQUIP + 2 * s], heroStats[row][EQUIP + 2 * s + 1], 1);
			equips[row][s].kind = s;
		}
	}

	/** Rebuilds hero id's skills from its skill levels. */
	public void loadSkills(int id) {
		refreshSkills(id);
	}

	/** Keeps every hero's hp, mp and spirit within their maxima and rebuilds the bag's lists. */
	public void refresh() {
		for (int i = 0; i < heroStats.length; i++) {
			int id = heroStats[i][ID];
			setHp(id, getHp(id));
			setMp(id, getMp(id));
			setSp(id, getSp(id));
		}
		bag.rebuild();
	}

	/** Rebuilds skills[id] from skillLevels[id]. */
	public void refreshSkills(int id) {
		if (skills == null) {
			skills = new Skill[skillIds.length][];
		}
		skills[id] = new Skill[skillIds[id].length];
		for (int i = 0; i < skills[id].length; i++) {
			skills[id][i] = new Skill(skillIds[id][i], skillLevels[id][i]);
		}
	}

	private int get(int id, int col) {
		return heroStats[heroIndex(id)][col];
	}

	private void set(int id, int col, int value) {
		heroStats[heroIndex(id)][col] = value;
	}

	private static int clamp(int value, int max) {
		return value < 0 ? 0 : (value > max ? max : value);
	}

	public int getLevel(int id) {
		return get(id, LEVEL);
	}

	public void setLevel(int id, int level) {
		set(id, LEVEL, level);
	}

	public int getExp(int id) {
		return get(id, EXP);
	}

	public void setExp(int id, int exp) {
		set(id, EXP, exp);
	}

	/** Exp needed from 0 to pass the current level. */
	public int getNextExp(int id) {
		int level = getLevel(id);
		return stats[id][12] * level * level;
	}

	public int getPoints(int id) {
		return get(id, POINTS);
	}

	public void setPoints(int id, int points) {
		set(id, POINTS, points);
	}

	/** Adds n potential points to hero id (a chest reward). */
	public void addPoints(int id, int n) {
		setPoints(id, getPoints(id) + n);
	}

	/** Raises hero id's skill in slot by levels; a skill not learned yet (-1) is learned first. */
	public void addSkill(int id, int slot, int levels) {
		skillLevels[id][slot] += levels;
		refreshSkills(id);
	}

	public int getHp(int id) {
		return get(id, HP);
	}

	public void setHp(int id, int hp) {
		set(id, HP, clamp(hp, getMaxHp(id)));
	}

	public int getMaxHp(int id) {
		return stats[id][0] + (getLevel(id) - 1) * stats[id][15];
	}

	public int getMp(int id) {
		return get(id, MP);
	}

	public void setMp(int id, int mp) {
		set(id, MP, clamp(mp, getMaxMp(id)));
	}

	public int getMaxMp(int id) {
		return stats[id][1] + (getLevel(id) - 1) * stats[id][16];
	}

	/** Spirit (怒气), 0..getMaxSp. */
	public int getSp(int id) {
		return get(id, SP);
	}

	public void setSp(int id, int sp) {
		set(id, SP, clamp(sp, getMaxSp(id)));
	}

	public int getMaxSp(int id) {
		return stats[id][8];
	}

	public int getJob(int id) {
		return stats[id][7];
	}

	/** Sum of one bonus over the worn equipment: 0 attack, 1 defense, 2 crit rate, 3 evasion. */
	private int worn(int id, int bonus) {
		int row = heroIndex(id);
		int sum = 0;
		for (int s = 0; s < SLOTS; s++) {
			sum += bonusOf(equips[row][s], bonus);
		}
		return sum;
	}

	private static int bonusOf(EffectEntry e, int bonus) {
		if (e == null || e.itemId < 0) {
			return 0;
		}
		return bonus == 0 ? e.attack : bonus == 1 ? e.defense : bonus == 2 ? e.critRate : e.evasion;
	}

	/** Stat without equipment: 0 attack, 1 defense, 2 crit rate, 3 evasion. */
	private int bare(int id, int stat) {
		int level = getLevel(id);
		switch (stat) {
		case 0:
			return stats[id][2] + (level - 1) * stats[id][13];
		case 1:
			return stats[id][3] + (level - 1) * stats[id][14];
		case 2:
			return stats[id][4] + level / 10 * stats[id][9];
		default:
			return stats[id][5] + level / 10 * stats[id][10];
		}
	}

	public int getAttack(int id) {
		return bare(id, 0) + worn(id, 0);
	}

	/** Lowest attack roll, 90% of attack. */
	public int getMinAttack(int id) {
		return getAttack(id) * 90 / 100;
	}

	/** Highest attack roll, 110% of attack. */
	public int getMaxAttack(int id) {
		return getAttack(id) * 110 / 100;
	}

	public int getDefense(int id) {
		return bare(id, 1) + worn(id, 1);
	}

	/** Crit chance in percent. */
	public int getCritRate(int id) {
		return bare(id, 2) + worn(id, 2);
	}

	/** Evasion in percent. */
	public int getEvasion(int id) {
		return bare(id, 3) + worn(id, 3);
	}

	/** Accuracy in percent; subtracted from the target's evasion. */
	public int getAccuracy(int id) {
		return stats[id][6] + getLevel(id) / 10 * stats[id][11];
	}

	/** Fills equipList with the bag's equipment for slot, for hero id's equipment page. */
	public void listEquipment(int slot, int id) {
		int n = 0;
		EffectEntry[] all = bag.equipItems;
		for (int i = 0; all != null && i < all.length; i++) {
			if (all[i].kind == slot) {
				n++;
			}
		}
		equipList = null;
		if (n > 0) {
			equipList = new EffectEntry[n];
			n = 0;
			for (int i = 0; i < all.length; i++) {
				if (all[i].kind == slot) {
					equipList[n++] = all[i];
				}
			}
		}
	}

	/**
	 * Wears equipment itemId/subId from the bag in slot of hero id; itemId -1 only takes off. What
	 * was worn there goes back to the bag.
	 */
	public void setEquipment(int id, int slot, int itemId, int subId) {
		int row = heroIndex(id);
		int oldId = heroStats[row][EQUIP + 2 * slot];
		if (oldId >= 0) {
			bag.addEquip(oldId, heroStats[row][EQUIP + 2 * slot + 1], 1);
		}
		if (itemId >= 0) {
			bag.reduceStack(bag.indexOfEquipment(itemId, subId), 1);
		}
		heroStats[row][EQUIP + 2 * slot] = itemId;
		heroStats[row][EQUIP + 2 * slot + 1] = itemId >= 0 ? subId : 0;
		loadEquipment(id);
		listEquipment(slot, id);
	}

	/** Picks the equipment to preview on hero id in slot kind. */
	public void previewEquipment(int id, int kind, int itemId, int subId) {
		previewKey[0] = id;
		previewKey[1] = kind;
		previewKey[2] = itemId;
		previewKey[3] = subId;
	}

	/** Works out hero id's attack, defense, crit rate and evasion with the previewed equipment worn. */
	public void recalcEquipment(int id, int kind, int itemId, int subId) {
		previewEquipment(id, kind, itemId, subId);
		EffectEntry candidate = new EffectEntry(itemId, subId, 1);
		EffectEntry current = equips[heroIndex(id)][kind];
		for (int b = 0; b < previewStats.length; b++) {
			previewStats[b] = bare(id, b) + worn(id, b) - bonusOf(current, b) + bonusOf(candidate, b);
		}
	}

	private int preview(int id, int kind, int itemId, int subId, int bonus) {
		if (previewKey[0] != id || previewKey[1] != kind || previewKey[2] != itemId || previewKey[3] != subId) {
			recalcEquipment(id, kind, itemId, subId);
		}
		return previewStats[bonus];
	}

	public int previewAttack(int id, int kind, int itemId, int subId) {
		return preview(id, kind, itemId, subId, 0);
	}

	public int previewDefense(int id, int kind, int itemId, int subId) {
		return preview(id, kind, itemId, subId, 1);
	}

	public int previewCritRate(int id, int kind, int itemId, int subId) {
		return preview(id, kind, itemId, subId, 2);
	}

	public int previewEvasion(int id, int kind, int itemId, int subId) {
		return preview(id, kind, itemId, subId, 3);
	}

	/**
	 * Uses item on the hero at team position pos. effectType 0 restores hp and 1 mp (percent of
	 * max plus amount), 2 revives with hpPercent of max hp, 3 adds hpPercent to spirit.
	 */
	public void useItem(Action item, int pos) {
		int id = partyIds[pos];
		if (item.category == 4) {
			return;
		}
		switch (item.effectType) {
		case 0:
			setHp(id, getHp(id) + getMaxHp(id) * item.hpPercent / 100 + item.hpAmount);
			break;
		case 1:
			setMp(id, getMp(id) + getMaxMp(id) * item.mpPercent / 100 + item.mpAmount);
			break;
		case 2:
			if (getHp(id) <= 0) {
				setHp(id, getMaxHp(id) * item.hpPercent / 100);
			}
			break;
		case 3:
			setSp(id, getSp(id) + item.hpPercent);
			break;
		default:
			break;
		}
	}

	/** Adds actor n to the script's actors, growing the list as needed. */
	public void addUnit(int n) {
		if (n >= units.length) {
			Unit[] grown = new Unit[n + 1];
			System.arraycopy(units, 0, grown, 0, units.length);
			units = grown;
		}
		units[n] = new Unit();
	}

	public void placeUnit(Unit unit, int x, int y, int dir) {
		unit.x = x;
		unit.y = y;
		unit.dir = dir;
	}

	public void setPosition(int n, int x, int y) {
		units[n].x = x;
		units[n].y = y;
	}

	public void setVisible(int n, boolean visible) {
		units[n].visible = visible;
	}

	public void setEntityState(Unit unit, int state) {
		unit.state = state;
	}

	/** Back to state 0, shown. */
	public void resetUnit(Unit unit) {
		unit.state = 0;
		unit.visible = true;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void triggerEvent(int n) {
		events[n] = 1;
	}

	public void completeEvent(int n) {
		events[n] = 2;
	}
}
