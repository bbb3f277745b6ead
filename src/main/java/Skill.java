/**
 * Skill stats are read from ItemInfo tables by id, and the cost and label are derived from level.
 */
public final class Skill
{
	private String name = null;
	
	private int[] row;
	
	int id;
	
	int level;
	
	int targetCount;
	
	int costType;
	
	int maxLevel;
	
	int learnLevel;
	
	private int basePower;
	
	private int baseStatusValue;
	
	private int powerPerLevel;
	
	private int statusValuePerLevel;
	
	private int baseCost;
	
	private int costRate;
	
	int statusType;
	
	int effectKind;
	
	int power;
	
	int statusValue;
	
	int cost;
	
	int hitTimes;
	
	int[] animIds;
	
	int[] animIndices;
	
	String nameText;
	
	String costLabel;
	
	/**
	 * 0 when the skill aims at the other side (effect kind 0, an attack), 1 when it aims at
	 * its own side.
	 */
	int targetType;
	
	Skill(final int id, final int level) {
		this.row = new int[24];
		this.name = null;
		this.id = 0;
		this.level = 0;
		this.targetCount = 0;
		this.costType = 0;
		this.maxLevel = 0;
		this.learnLevel = 0;
		this.basePower = 0;
		this.baseStatusValue = 0;
		this.powerPerLevel = 0;
		this.statusValuePerLevel = 0;
		this.baseCost = 0;
		this.costRate = 0;
		this.statusType = 0;
		this.effectKind = 0;
		this.power = 0;
		this.statusValue = 0;
		this.cost = 0;
		this.hitTimes = 0;
		this.nameText = null;
		this.costLabel = null;
		this.animIds = null;
		this.animIndices = null;
		this.id = id;
		this.level = level;
		if (id >= 0) {
			this.name = ItemInfo.skillNames[id];
			this.row = ItemInfo.rawTable[id];
		}
		// The raw row must hold at least 24 values. Indices 0 to 10 and 12 to 13 are single
		// fields, index 11 is unused, and 14 to 23 are pairs.
		this.parseRawData();
	}
	
	private void parseRawData() {
		int n = 0;
		this.nameText = this.name;
		this.targetCount = this.row[n++];
		this.costType = this.row[n++];
		this.maxLevel = this.row[n++];
		this.learnLevel = this.row[n++];
		this.basePower = this.row[n++];
		this.baseStatusValue = this.row[n++];
		this.baseCost = this.row[n++];
		this.powerPerLevel = this.row[n++];
		this.statusValuePerLevel = this.row[n++];
		this.costRate = this.row[n++];
		this.statusType = this.row[n++];
		// index 11 is skipped
		++n;
		this.effectKind = this.row[n++];
		this.hitTimes = this.row[n++];
		if (this.effectKind == 0) {
			this.targetType = 0;
		}
		else {
			this.targetType = 1;
		}
		this.animIds = new int[5];
		this.animIndices = new int[5];
		// animIds and animIndices are interleaved in the row: animIds[i] is at 14 + 2i and
		// animIndices[i] at 15 + 2i.
		for (int i = 0; i < 5; ++i) {
			this.animIds[i] = this.row[n++];
			this.animIndices[i] = this.row[n++];
		}
		// The raw row is not needed once parsed, so the reference is dropped.
		this.row = null;
		this.refresh();
	}
	
	/**
	 * Recomputes the level-scaled values, cost and cost label. Call it after changing level.
	 */
	public final void refresh() {
		if (this.level >= 0) {
			// For example, basePower 10 with powerPerLevel 2 at level 3 gives power 16. A negative level uses the
			// base value.
			this.power = this.basePower + this.level * this.powerPerLevel;
		}
		else {
			this.power = this.basePower;
		}
		if (this.level >= 0) {
			this.statusValue = this.baseStatusValue + this.level * this.statusValuePerLevel;
		}
		else {
			this.statusValue = this.baseStatusValue;
		}
		this.cost = 0;
		if (this.costType == 0) {
			if (this.id == 0 || this.id == 1 || this.id == 6 || this.id == 7 || this.id == 12 || this.id == 13 || this.id == 18 || this.id == 19) {
				// For the listed ids the per-level rate is lowered by 15 when costRate is above 15. With
				// baseCost 20, costRate 25 and level 2, the cost is 20 * 120 / 100 = 24 instead of 30. The
				// division truncates.
				if (this.costRate - 15 > 0) {
					this.cost += this.baseCost * (100 + (this.costRate - 15) * this.level) / 100;
					System.out.println("消耗蓝");
				}
				else {
					this.cost += this.baseCost * (100 + this.costRate * this.level) / 100;
				}
			}
			else {
				this.cost += this.baseCost * (100 + this.costRate * this.level) / 100;
			}
		}
		else if (this.costType == 1) {
			// costType 1 has a flat cost. Any other type leaves cost at 0 and costLabel empty.
			this.cost += this.baseCost;
		}
		this.costLabel = "";
		if (this.costType == 0) {
			this.costLabel = new StringBuffer().append(this.costLabel).append("消耗").append(this.cost).append("真气").toString();
		}
		else if (this.costType == 1) {
			this.costLabel = new StringBuffer().append(this.costLabel).append("消耗").append(this.cost).append("怒气").toString();
		}
	}
}
