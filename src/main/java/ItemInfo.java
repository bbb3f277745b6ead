/**
 * The skill rows Skill is built from, the names of every item, equipment and material, and the
 * description texts the bag, the shops and the battle menus show.
 *
 * Skill ids: hero h (0 莫小雷, 1 李天启, 2 黄月瑛, 3 张玮) owns ids 6h to 6h + 5, one per skill slot;
 * ids 24 to 29 are enemy attacks. A skill row holds 24 values in the layout Skill documents:
 * {targets (targetCount), cost type (costType: 0 真气, 1 怒气, 2 free), highest level (maxLevel),
 * level to learn (learnLevel), basePower, baseStatusValue, baseCost, powerPerLevel,
 * statusValuePerLevel, cost percent per level (costRate), status type (statusType: 1 stun, 2 burn,
 * 3 silence, 4 defense cut), unused,
 * effect kind (effectKind: 0 attack, 1 heal, 2 attack up, 3 crit up, 4 heal the fallen too, 5 clear,
 * 7 heal bonus), hits (hitTimes), then (animation sprite, action) for each hit}.
 *
 * Item ids are one range for everything the bag holds: 0 to 13 use items, 14 and 15 relics, 16
 * to 36 materials, 37 to 44 recipes and 45 to 64 equipment.
 */
public final class ItemInfo
{
	/** Skill name by skill id. */
	public static final String[] skillNames = {
		"疾风斩", "连环斩", "破甲击", "横扫千军", "战意", "天雷破",
		"烈焰枪", "回马枪", "震山击", "百鸟朝凤", "必杀心法", "龙胆枪",
		"回春术", "寒冰箭", "甘霖术", "还魂术", "八卦护阵", "天火焚城",
		"重锤击", "怒吼", "清心诀", "裂地斩", "狂暴", "霸王举鼎",
		"撕咬", "猛扑", "横扫", "毒刺", "乱箭", "重击"
	};
	
	/** Skill row by skill id (layout above). */
	public static final int[][] rawTable = {
		// 莫小雷
		{1, 0, 9, 1, 120, 0, 8, 10, 0, 20, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{1, 0, 9, 3, 80, 0, 12, 6, 0, 25, 0, 0, 0, 2, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0},
		{1, 0, 9, 6, 110, 20, 15, 8, 2, 10, 4, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{5, 0, 9, 10, 90, 0, 25, 6, 0, 10, 0, 0, 0, 1, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{3, 0, 9, 15, 20, 0, 20, 2, 0, 10, 0, 0, 2, 1, 4, 1, 0, 0, 0, 0, 0, 0, 0, 0},
		{5, 1, 4, 20, 180, 2, 60, 15, 0, 0, 1, 0, 0, 3, 4, 2, 4, 2, 4, 2, 0, 0, 0, 0},
		// 李天启
		{1, 0, 9, 1, 110, 2, 10, 10, 0, 18, 2, 0, 0, 1, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0},
		{1, 0, 9, 3, 75, 0, 12, 6, 0, 30, 0, 0, 0, 2, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0},
		{2, 0, 9, 6, 100, 2, 18, 8, 0, 10, 1, 0, 0, 1, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{5, 0, 9, 10, 95, 0, 28, 6, 0, 10, 0, 0, 0, 1, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0},
		{3, 0, 9, 15, 15, 3, 22, 2, 0, 10, 0, 0, 3, 1, 4, 1, 0, 0, 0, 0, 0, 0, 0, 0},
		{1, 1, 4, 20, 260, 0, 50, 20, 0, 0, 0, 0, 0, 3, 2, 0, 2, 1, 2, 2, 0, 0, 0, 0},
		// 黄月瑛
		{1, 0, 9, 1, 30, 0, 12, 3, 0, 20, 0, 0, 1, 1, 4, 1, 0, 0, 0, 0, 0, 0, 0, 0},
		{1, 0, 9, 3, 100, 2, 10, 8, 0, 16, 3, 0, 0, 1, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0},
		{3, 0, 9, 6, 20, 0, 25, 2, 0, 10, 0, 0, 1, 1, 4, 1, 0, 0, 0, 0, 0, 0, 0, 0},
		{1, 0, 9, 10, 30, 0, 35, 3, 0, 10, 0, 0, 4, 1, 4, 1, 0, 0, 0, 0, 0, 0, 0, 0},
		{3, 0, 9, 15, 10, 3, 30, 1, 0, 10, 0, 0, 7, 1, 4, 1, 0, 0, 0, 0, 0, 0, 0, 0},
		{5, 1, 4, 20, 150, 3, 60, 12, 0, 0, 2, 0, 0, 1, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0},
		// 张玮
		{1, 0, 9, 1, 130, 2, 10, 10, 0, 15, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{1, 0, 9, 3, 85, 0, 12, 7, 0, 22, 0, 0, 0, 2, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0},
		{3, 0, 9, 6, 0, 0, 20, 0, 0, 10, 0, 0, 5, 1, 4, 1, 0, 0, 0, 0, 0, 0, 0, 0},
		{5, 0, 9, 10, 100, 0, 30, 7, 0, 10, 0, 0, 0, 1, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{3, 0, 9, 15, 25, 0, 25, 3, 0, 10, 0, 0, 2, 1, 4, 1, 0, 0, 0, 0, 0, 0, 0, 0},
		{1, 1, 4, 20, 300, 2, 60, 20, 0, 0, 1, 0, 0, 2, 1, 2, 1, 2, 0, 0, 0, 0, 0, 0},
		// enemies
		{1, 2, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{1, 2, 0, 0, 130, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{3, 2, 0, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0, 1, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{1, 2, 0, 0, 110, 20, 0, 0, 0, 0, 4, 0, 0, 1, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0},
		{3, 2, 0, 0, 90, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0},
		{1, 2, 0, 0, 160, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0}
	};
	
	/** Name by item id. */
	public static final String[] itemNames = {
		"金创药", "止血散", "还魂丹", "回气丹", "醒神散", "怒气丸", "续命膏",
		"聚气丹", "九转还魂丹", "清心丸", "雪莲膏", "人参果", "天香玉露", "龙涎丸",
		"青铜令牌", "传国玉玺",
		"铁矿石", "兽皮", "木材", "麻布", "牛角", "铜矿石", "丝绸", "狼牙", "鹰羽", "虎骨",
		"犀角", "玄铁", "寒铁", "赤铜", "蛟筋", "凤羽", "龙鳞", "陨铁", "金砂", "灵石", "玉髓",
		"青锋剑谱", "亮银枪谱", "羽扇图", "开山斧谱", "皮甲图", "锁子甲图", "快靴图", "护身符图",
		"青锋剑", "龙泉剑", "亮银枪", "虎头枪", "羽扇", "七星扇", "开山斧", "宣花斧",
		"布衣", "皮甲", "锁子甲", "明光铠",
		"草鞋", "布靴", "快靴", "踏云靴",
		"玉坠", "护身符",
		"铜戒", "玉扳指"
	};
	
	/** Description by item id, parallel to itemNames. */
	private static final String[] itemTexts = {
		"军中常备的伤药，恢复一名同伴少量生命。",
		"止血的药散，恢复一名同伴中量生命。",
		"救急的丹药，救起一名倒下的同伴。",
		"调息用的丹药，恢复一名同伴少量真气。",
		"醒脑的药散，解除一名同伴的沉默。",
		"服下热血上涌，增加一名同伴的怒气。",
		"名贵的药膏，恢复一名同伴全部生命。",
		"凝神聚气的丹药，恢复一名同伴全部真气。",
		"传说中的灵丹，救起倒下的同伴并恢复全部生命和真气。",
		"清凉的药丸，解除一名同伴的灼烧。",
		"天山雪莲制成，恢复全队生命。",
		"千年人参果，恢复一名同伴大量生命。",
		"天香玉露，恢复全队的真气。",
		"龙涎制成的药丸，解除一名同伴的眩晕、灼烧和沉默。",
		"军中通行的青铜令牌，持此可出入营寨。",
		"传国玉玺，受命于天，既寿永昌。",
		"打造兵器的铁矿石。",
		"野兽的皮，可以缝制护甲。",
		"结实的木材，可以做兵器的柄。",
		"粗麻织成的布。",
		"坚硬的牛角。",
		"冶炼青铜用的铜矿石。",
		"上好的丝绸，轻薄柔韧。",
		"狼的尖牙。",
		"苍鹰的羽毛，可以做箭羽。",
		"猛虎的骨头，十分坚硬。",
		"犀牛的角，可以制成护符。",
		"沉重的玄铁，是打造神兵的好材料。",
		"极北之地的寒铁。",
		"赤红的铜块，坚韧耐用。",
		"蛟龙的筋，极有韧性。",
		"罕见的凤羽，据说能辟邪。",
		"传说中的龙鳞，刀枪不入。",
		"天外落下的陨铁。",
		"闪亮的金砂。",
		"蕴含灵气的石头。",
		"温润的玉髓。",
		"青锋剑的打造图谱，集齐材料即可合成。",
		"亮银枪的打造图谱，集齐材料即可合成。",
		"羽扇的制作图样，集齐材料即可合成。",
		"开山斧的打造图谱，集齐材料即可合成。",
		"皮甲的制作图样，集齐材料即可合成。",
		"锁子甲的打造图样，集齐材料即可合成。",
		"快靴的制作图样，集齐材料即可合成。",
		"护身符的制作图样，集齐材料即可合成。",
		"寒光闪闪的长剑，莫小雷专用。",
		"名剑龙泉，削铁如泥，莫小雷专用。",
		"银光闪亮的长枪，李天启专用。",
		"枪头铸成虎头的重枪，李天启专用。",
		"羽毛制成的扇子，黄月瑛专用。",
		"绣着北斗七星的宝扇，黄月瑛专用。",
		"开山裂石的大斧，张玮专用。",
		"斧面刻着花纹的重斧，张玮专用。",
		"普通的布衣。",
		"兽皮缝制的护甲。",
		"铁环相扣的锁子甲。",
		"将军穿的明光铠，防御极高。",
		"草编的鞋子。",
		"布做的靴子，走路轻便。",
		"军中信使穿的快靴。",
		"穿上如踏云而行。",
		"小巧的玉坠，可以佩戴在胸前。",
		"求来的护身符，可保平安。",
		"铜打的戒指。",
		"温润的玉扳指。"
	};
	
	/** Name of material id m at [m - 16]; built by init. */
	public static String[] materialNames = null;
	
	/** The first material id. */
	private static final int FIRST_MATERIAL = 16;
	
	/** The material count (ids 16 to 36). */
	private static final int MATERIAL_COUNT = 21;
	
	private ItemInfo() {
	}
	
	/**
	 * Builds materialNames from the item names, filling entries from index from onwards; 0 fills them all.
	 */
	public static void init(final int from) {
		if (materialNames == null) {
			materialNames = new String[MATERIAL_COUNT];
		}
		for (int i = from; i < MATERIAL_COUNT; ++i) {
			materialNames[i] = itemNames[FIRST_MATERIAL + i];
		}
	}
	
	/**
	 * The description of an item, equipment, material or recipe by item id; "" for an id with
	 * no text.
	 */
	public static String describe(final int itemId) {
		if (itemId < 0 || itemId >= itemTexts.length) {
			return "";
		}
		return itemTexts[itemId];
	}
	
	/**
	 * The description of a skill at its current level: whom it reaches, how strong it is and
	 * the status it brings.
	 */
	public static String describe(final Skill s) {
		final StringBuffer text = new StringBuffer();
		if (s.effectKind == 0) {
			if (s.targetCount >= 5) {
				text.append("攻击全体敌人");
			}
			else if (s.targetCount > 1) {
				text.append("攻击").append(s.targetCount).append("个敌人");
			}
			else {
				text.append("攻击一个敌人");
			}
			text.append("，造成").append(s.power).append("%的伤害");
			if (s.hitTimes > 1) {
				text.append("，连击").append(s.hitTimes).append("次");
			}
			if (s.statusType == 1) {
				text.append("，可能使其眩晕").append(s.statusValue).append("回合");
			}
			else if (s.statusType == 2) {
				text.append("，可能使其灼烧").append(s.statusValue).append("回合");
			}
			else if (s.statusType == 3) {
				text.append("，可能使其沉默").append(s.statusValue).append("回合");
			}
			else if (s.statusType == 4) {
				text.append("，可能降低其防御").append(s.statusValue).append("%");
			}
		}
		else {
			String who;
			if (s.targetCount > 1) {
				who = "全队";
			}
			else {
				who = "一名同伴";
			}
			if (s.effectKind == 1) {
				text.append("恢复").append(who).append(s.power).append("%的生命");
			}
			else if (s.effectKind == 2) {
				text.append("提升").append(who).append(s.power).append("%的攻击");
			}
			else if (s.effectKind == 3) {
				text.append("提升").append(who).append(s.power).append("%的暴击，持续").append(s.statusValue).append("回合");
			}
			else if (s.effectKind == 4) {
				text.append("恢复").append(who).append(s.power).append("%的生命，倒下的同伴也能救起");
			}
			else if (s.effectKind == 5) {
				text.append("清除").append(who).append("身上的状态");
			}
			else if (s.effectKind == 7) {
				text.append("提升").append(who).append(s.power).append("%的治疗效果，持续").append(s.statusValue).append("回合");
			}
		}
		text.append("。");
		return text.toString();
	}
}
