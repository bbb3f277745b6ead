import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The bag's add and lookup and the hero stat reads, called the way the battle, shop, quest and
 * hero screens call them.
 */
public class BattleFieldTest
{
	@Test
	public void bagAddsStacksAndFindsThem() {
		BattleField field = new BattleField();
		Inventory bag = field.bag;
		// Battle reward and shop buy: addItem(id, n) stacks on one row, capped at 99.
		bag.addItem(17, 2);
		bag.addItem(17, 3);
		int i = bag.indexOfItem(17);
		assertEquals(5, bag.items[i].count);
		assertEquals("兽皮", bag.items[i].name);
		bag.addItem(17, 200);
		assertEquals(99, bag.items[bag.indexOfItem(17)].count);
		// 17 is a material: the craft page finds it in materials.
		assertEquals(17, bag.materials[bag.indexOfMaterial(17)].id);
		// Selling the last ones removes the stack.
		bag.removeStack(17, 99);
		assertEquals(-1, bag.indexOfItem(17));
		assertEquals(-1, bag.indexOfMaterial(17));
		assertEquals(-1, bag.indexOfItem(30));
	}

	@Test
	public void equipmentGoesToEquipItemsWithItsQuality() {
		Inventory bag = new BattleField().bag;
		assertNull(bag.equipItems);
		// The shop adds at quality 0, crafting (addItem with a roll) at the rolled quality.
		bag.addEquip(45, 2);
		bag.addItem(45, 3, 1);
		assertEquals(2, bag.equipItems[bag.indexOfEquipment(45, 0)].count);
		assertEquals(1, bag.equipItems[bag.indexOfEquipment(45, 3)].count);
		assertEquals(-1, bag.indexOfEquipment(46, 0));
		assertEquals(-1, bag.indexOfItem(45));
		bag.reduceStack(bag.indexOfEquipment(45, 0), 2);
		assertEquals(-1, bag.indexOfEquipment(45, 0));
	}

	@Test
	public void statsGrowWithLevelAndEquipment() {
		BattleField field = new BattleField();
		int attack = field.getAttack(0);
		int life = field.getMaxHp(0);
		field.setLevel(0, 3);
		// The level-up panel shows levels gained times the per-level columns (13 attack, 15 life).
		assertEquals(attack + 2 * field.stats[0][13], field.getAttack(0));
		assertEquals(life + 2 * field.stats[0][15], field.getMaxHp(0));
		// Wearing a weapon from the bag adds its attack, as the equip preview said it would.
		field.bag.addEquip(45, 1);
		int before = field.getAttack(0);
		int preview = field.previewAttack(0, 0, 45, 0);
		field.setEquipment(0, 0, 45, 0);
		assertEquals(preview, field.getAttack(0));
		assertEquals(before + field.equips[field.heroIndex(0)][0].attack, field.getAttack(0));
		assertNull(field.bag.equipItems);
		// Taking it off puts it back in the bag.
		field.setEquipment(0, 0, -1, -1);
		assertEquals(before, field.getAttack(0));
		assertEquals(1, field.bag.equipItems[field.bag.indexOfEquipment(45, 0)].count);
	}

	@Test
	public void hpStaysWithinItsMaximum() {
		BattleField field = new BattleField();
		field.setHp(1, 10);
		assertEquals(10, field.getHp(1));
		// 金创药 (item 0) restores 30% of max hp for the hero at that team position.
		field.useItem(new Action(0, 1), 1);
		assertEquals(10 + field.getMaxHp(1) * 30 / 100, field.getHp(1));
		field.setHp(1, field.getMaxHp(1) + 50);
		assertEquals(field.getMaxHp(1), field.getHp(1));
	}
}
