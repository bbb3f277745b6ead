/**
 * The text tables of the title menu, the settings page, shop and inn greetings, the paged help,
 * the opening story and the loading tips. Texts.titles holds the help chapter titles, parallel
 * to helpTexts.
 */
public final class Level
{
	/** The title carousel, in the order of its cases: new game, continue, help, about, settings, more games, exit. */
	public static final String[] menuLabels = {
		"新游戏", "继续游戏", "帮助", "关于", "设置", "更多游戏", "退出"
	};
	
	/** Settings page labels; 开 or 关 follows each. */
	public static final String[] optionLabels = {
		"音乐："
	};
	
	/** 0 to 2: what the merchants of choices 50 to 52 say; 3: the innkeeper's offer; 4: the night's rest. */
	public static final String[] eventTexts = {
		"客官里面请！小店货真价实，童叟无欺，看看有什么需要的。",
		"哟，客官又来了！今天新到了一批货，您慢慢挑。",
		"兵荒马乱的年头，多备些东西防身总是好的。客官请看。",
		"客官一路辛苦了！小店住一晚一千两，二十级以下的客官分文不取。要住店吗？",
		"一夜好眠，全队的生命和真气都恢复了。"
	};
	
	/** The paged help, one chapter per entry; the chapter titles are Texts.titles. */
	public static final String[] helpTexts = {
		"方向键或2、4、6、8键移动人物。\n5键或确定键与人物对话、打开宝箱。\n左软键确定，右软键返回。\n菜单中按1键、3键切换分页。\n看剧情时按0键跳过。",
		"战斗为回合制，每回合为每位出战的同伴选择攻击、技能或物品。\n技能消耗真气或怒气。真气可以用丹药恢复，怒气在战斗中积累。\n敌人全部倒下即获胜，可以得到经验、金钱和掉落的物品。",
		"英雄菜单中可以查看状态、更换装备、学习技能、领悟阵法、整理背包、查看任务和调整队伍。\n状态页列出每位队员的生命、法术、经验、攻击、防御、暴击、闪避和胆魄。\n升级获得潜能点，用潜能点学习和提升技能。潜能点不够或等级未达到时不能学习，技能达到最大等级后不能再提升。\n每位队员有武器、衣服、鞋子、项链、戒指五个装备位。装备有等级和职业的限制，主角等级未达到时不能装备。\n出战的队员最多三人，主角不能离开队伍，出战的队员中至少要有一人活着。\n集齐配方和材料可以合成装备。",
		"城镇里的商人出售装备和药品，金钱不足时无法购买。\n不需要的物品可以在背包中出售，价格是原价的一半。\n在客栈住宿可以恢复全队的生命和真气。"
	};
	
	/** The four pages of the opening story. */
	public static final String[] introTexts = {
		"大学生莫小雷在博物馆里看到一面古铜镜，镜面忽然泛起白光。等他醒来时，已身在一片陌生的山林之中。",
		"原来他回到了东汉末年。曹操大军南下，刘备携百姓南逃，当阳长坂一带烽烟四起，流民遍野。",
		"危难之中，莫小雷结识了少年枪客李天启、才女黄月瑛和力士张玮，几人结伴而行，决心护送百姓脱险。",
		"血染征袍透甲红，当阳谁敢与争锋。莫小雷他们能否阻挡曹军的脚步，历史又将怎样改写？"
	};
	
	/** Loading tips; one is picked at random. */
	public static final String[] tips = {
		"按5键与人物对话，宝箱也要走到跟前按5键打开。",
		"升级获得的潜能点可以在英雄菜单中学习技能。",
		"技能等级越高威力越大，消耗的真气也越多。",
		"怒气在战斗中积累，攒够了就能施展强力的绝招。",
		"集齐配方和两种材料，就能在背包中合成装备。",
		"出战的同伴最多三人，队伍中至少要有一人活着。",
		"在客栈住宿可以恢复全队的生命和真气。",
		"装备有等级和职业的限制，买之前先看清楚。"
	};
	
	private Level() {
	}
}
