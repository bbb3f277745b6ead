import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Skill's level-scaled values, cost and cost label, which the battle's skill costs rest on.
 */
public class SkillTest
{
	@Test
	public void listedIdWithCostRateAbove15GrowsByCostRateMinus15() {
		// 疾风斩: basePower 120 (+10 a level), baseCost 8, costRate 20; id 0 is listed, so the rate is 20 - 15 = 5.
		assertEquals(20, ItemInfo.rawTable[0][9]);
		Skill s = new Skill(0, 3);
		assertEquals("疾风斩", s.nameText);
		assertEquals(150, s.power);
		assertEquals(8 * 115 / 100, s.cost);
		assertEquals("消耗9真气", s.costLabel);
	}
	
	@Test
	public void otherIdsGrowByCostRate() {
		// 破甲击 (id 2, not listed): basePower 110 (+8), baseStatusValue 20 (+2), baseCost 15, costRate 10.
		Skill s = new Skill(2, 3);
		assertEquals(134, s.power);
		assertEquals(26, s.statusValue);
		assertEquals(19, s.cost);
		// 重锤击 (id 18) is listed but its costRate is 15, not above it, so the full rate applies.
		assertEquals(15, ItemInfo.rawTable[18][9]);
		assertEquals(10 * 160 / 100, new Skill(18, 4).cost);
	}
	
	@Test
	public void refreshFollowsTheLevel() {
		// 连环斩 (id 1, listed): basePower 80 (+6), baseCost 12, costRate 25, so the rate is 10 a level.
		Skill s = new Skill(1, 0);
		assertEquals(12, s.cost);
		s.level = 5;
		s.refresh();
		assertEquals(110, s.power);
		assertEquals(18, s.cost);
		assertEquals("消耗18真气", s.costLabel);
		// Level -1 (not learned) uses the base value.
		s.level = -1;
		s.refresh();
		assertEquals(80, s.power);
	}
	
	@Test
	public void rageCostIsFlatAndFreeSkillsHaveNoLabel() {
		Skill s = new Skill(5, 2);
		assertEquals(1, s.costType);
		assertEquals(60, s.cost);
		assertEquals("消耗60怒气", s.costLabel);
		Skill bite = new Skill(24, 0);
		assertEquals(0, bite.cost);
		assertEquals("", bite.costLabel);
		// id -1, an empty slot, reads a blank row of the full width
		Skill none = new Skill(-1, 0);
		assertEquals(0, none.cost);
		assertEquals(0, none.targetCount);
	}
}
