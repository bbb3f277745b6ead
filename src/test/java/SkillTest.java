import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Skill's level-scaled values, cost and cost label, which the battle's skill costs rest on.
 */
public class SkillTest
{
	@Test
	public void listedIdWithY2Above15GrowsByY2Minus15() {
		// 疾风斩: X 120 (+10 a level), cost X2 8, Y2 20; id 0 is listed, so the rate is 20 - 15 = 5.
		assertEquals(20, ItemInfo.rawTable[0][9]);
		Skill s = new Skill(0, 3);
		assertEquals("疾风斩", s.nameText);
		assertEquals(150, s.nowX);
		assertEquals(8 * 115 / 100, s.cost);
		assertEquals("消耗9真气", s.d_name);
	}
	
	@Test
	public void otherIdsGrowByY2() {
		// 破甲击 (id 2, not listed): X 110 (+8), Y 20 (+2), X2 15, Y2 10.
		Skill s = new Skill(2, 3);
		assertEquals(134, s.nowX);
		assertEquals(26, s.nowY);
		assertEquals(19, s.cost);
		// 重锤击 (id 18) is listed but its Y2 is 15, not above it, so the full rate applies.
		assertEquals(15, ItemInfo.rawTable[18][9]);
		assertEquals(10 * 160 / 100, new Skill(18, 4).cost);
	}
	
	@Test
	public void refreshFollowsTheLevel() {
		// 连环斩 (id 1, listed): X 80 (+6), X2 12, Y2 25, so the rate is 10 a level.
		Skill s = new Skill(1, 0);
		assertEquals(12, s.cost);
		s.level = 5;
		s.refresh();
		assertEquals(110, s.nowX);
		assertEquals(18, s.cost);
		assertEquals("消耗18真气", s.d_name);
		// Level -1 (not learned) uses the base value.
		s.level = -1;
		s.refresh();
		assertEquals(80, s.nowX);
	}
	
	@Test
	public void rageCostIsFlatAndFreeSkillsHaveNoLabel() {
		Skill s = new Skill(5, 2);
		assertEquals(1, s.magicType);
		assertEquals(60, s.cost);
		assertEquals("消耗60怒气", s.d_name);
		Skill bite = new Skill(24, 0);
		assertEquals(0, bite.cost);
		assertEquals("", bite.d_name);
		// id -1, an empty slot, reads a blank row of the full width
		Skill none = new Skill(-1, 0);
		assertEquals(0, none.cost);
		assertEquals(0, none.length);
	}
}
