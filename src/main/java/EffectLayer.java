/**
 * The goods of one shop, by shop index: 0..2 the town merchants (weapons, armour and trinkets,
 * items), 3 the battle shop. A shop of shopType 2 sells equipment from equips, any other sells
 * items from items; each has one list per tab, titled by tabNames[shopIndex]. tabs is the list the
 * shop sells from.
 */
public final class EffectLayer {

	static String[][] tabNames = {
		{ "武器" },
		{ "防具", "饰品" },
		{ "药品", "材料", "道具", "配方" },
		{ "药品" } };

	static final int[] SHOP_TYPES = { 2, 2, 1, 0 };

	/** Ids on sale by shop and tab: item ids, or equipment ids in an equipment shop. */
	static final int[][][] GOODS = {
		{ { 45, 47, 49, 51 } },
		{ { 53, 54, 57, 58 }, { 61, 63 } },
		{ { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 }, { 16, 17, 18, 19, 20 }, { 14 }, { 37, 38, 39, 40 } },
		{ { 0, 1, 2, 3, 4, 5, 9 } } };

	int shopType;
	Action[][] items;
	EffectEntry[][] equips;
	Object[][] tabs;

	public EffectLayer(int shopIndex) {
		int[][] goods = GOODS[shopIndex];
		shopType = SHOP_TYPES[shopIndex];
		if (shopType == 2) {
			equips = new EffectEntry[goods.length][];
			for (int t = 0; t < goods.length; t++) {
				equips[t] = new EffectEntry[goods[t].length];
				for (int i = 0; i < goods[t].length; i++) {
					equips[t][i] = new EffectEntry(goods[t][i], 0, 1);
				}
			}
			tabs = equips;
		} else {
			items = new Action[goods.length][];
			for (int t = 0; t < goods.length; t++) {
				items[t] = new Action[goods[t].length];
				for (int i = 0; i < goods[t].length; i++) {
					items[t][i] = new Action(goods[t][i], 1);
				}
			}
			tabs = items;
		}
	}
}
