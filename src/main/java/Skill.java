/**
 * Skill stats are read from ItemInfo tables by id, and the cost and label are derived from level.
 */
public final class Skill
{
	private String name = null;
	
	private int[] d_ik;
	
	int id;
	
	int level;
	
	int length;
	
	int magicType;
	
	int magicPoint;
	
	int time;
	
	private int X;
	
	private int Y;
	
	private int X_FY;
	
	private int Y_FY;
	
	private int X2;
	
	private int Y2;
	
	int success;
	
	int kk;
	
	int nowX;
	
	int nowY;
	
	int cost;
	
	int needsNum;
	
	int[] using;
	
	int[] needs;
	
	String nameText;
	
	String d_name;
	
	/**
	 * 0 when the skill aims at the other side (effect kind kk 0, an attack), 1 when it aims at
	 * its own side. The other battle names are the fields above: the cost type is magicType, the
	 * cost label d_name, power and status value nowX and nowY, the target count length, the hit
	 * count needsNum, the hit animations using and needs, the effect kind kk, the status type
	 * success, the highest level magicPoint and the level needed to learn it time.
	 */
	int targetType;
	
	Skill(final int id, final int level) {
		this.d_ik = new int[24];
		this.name = null;
		this.id = 0;
		this.level = 0;
		this.length = 0;
		this.magicType = 0;
		this.magicPoint = 0;
		this.time = 0;
		this.X = 0;
		this.Y = 0;
		this.X_FY = 0;
		this.Y_FY = 0;
		this.X2 = 0;
		this.Y2 = 0;
		this.success = 0;
		this.kk = 0;
		this.nowX = 0;
		this.nowY = 0;
		this.cost = 0;
		this.needsNum = 0;
		this.nameText = null;
		this.d_name = null;
		this.using = null;
		this.needs = null;
		this.id = id;
		this.level = level;
		if (id >= 0) {
			final int graphicID = id;
			this.name = ItemInfo.skillNames[graphicID];
			this.d_ik = ItemInfo.rawTable[graphicID];
		}
		// The raw row must hold at least 24 values. Indices 0 to 10 and 12 to 13 are single
		// fields, index 11 is unused, and 14 to 23 are pairs.
		this.parseRawData();
	}
	
	private void parseRawData() {
		int n = 0;
		this.nameText = this.name;
		final int[] d_ik = this.d_ik;
		final int n2 = n;
		++n;
		this.length = d_ik[n2];
		final int[] d_ik2 = this.d_ik;
		final int n3 = n;
		++n;
		this.magicType = d_ik2[n3];
		final int[] d_ik3 = this.d_ik;
		final int n4 = n;
		++n;
		this.magicPoint = d_ik3[n4];
		final int[] d_ik4 = this.d_ik;
		final int n5 = n;
		++n;
		this.time = d_ik4[n5];
		final int[] d_ik5 = this.d_ik;
		final int n6 = n;
		++n;
		this.X = d_ik5[n6];
		final int[] d_ik6 = this.d_ik;
		final int n7 = n;
		++n;
		this.Y = d_ik6[n7];
		final int[] d_ik7 = this.d_ik;
		final int n8 = n;
		++n;
		this.X2 = d_ik7[n8];
		final int[] d_ik8 = this.d_ik;
		final int n9 = n;
		++n;
		this.X_FY = d_ik8[n9];
		final int[] d_ik9 = this.d_ik;
		final int n10 = n;
		++n;
		this.Y_FY = d_ik9[n10];
		final int[] d_ik10 = this.d_ik;
		final int n11 = n;
		++n;
		this.Y2 = d_ik10[n11];
		final int[] d_ik11 = this.d_ik;
		final int n12 = n;
		++n;
		this.success = d_ik11[n12];
		// index 11 is skipped
		++n;
		final int[] d_ik12 = this.d_ik;
		final int n13 = n;
		++n;
		this.kk = d_ik12[n13];
		final int[] d_ik13 = this.d_ik;
		final int n14 = n;
		++n;
		this.needsNum = d_ik13[n14];
		if (this.kk == 0) {
			this.targetType = 0;
		}
		else {
			this.targetType = 1;
		}
		this.using = new int[5];
		this.needs = new int[5];
		// using and needs are interleaved in the row: using[i] is at 14 + 2i and needs[i] at 15 +
		// 2i.
		for (int i = 0; i < 5; ++i) {
			this.using[i] = this.d_ik[n++];
			this.needs[i] = this.d_ik[n++];
		}
		// The raw row is not needed once parsed, so the reference is dropped.
		this.d_ik = null;
		this.refresh();
	}
	
	/**
	 * Recomputes the level-scaled values, cost and cost label. Call it after changing level.
	 */
	public final void refresh() {
		if (this.level >= 0) {
			// For example, X 10 with X_FY 2 at level 3 gives nowX 16. A negative level uses the
			// base value.
			this.nowX = this.X + this.level * this.X_FY;
		}
		else {
			this.nowX = this.X;
		}
		if (this.level >= 0) {
			this.nowY = this.Y + this.level * this.Y_FY;
		}
		else {
			this.nowY = this.Y;
		}
		this.cost = 0;
		if (this.magicType == 0) {
			if (this.id == 0 || this.id == 1 || this.id == 6 || this.id == 7 || this.id == 12 || this.id == 13 || this.id == 18 || this.id == 19) {
				// For the listed ids the per-level rate is lowered by 15 when Y2 is above 15. With
				// X2 20, Y2 25 and level 2, the cost is 20 * 120 / 100 = 24 instead of 30. The
				// division truncates.
				if (this.Y2 - 15 > 0) {
					this.cost += this.X2 * (100 + (this.Y2 - 15) * this.level) / 100;
					System.out.println("消耗蓝");
				}
				else {
					this.cost += this.X2 * (100 + this.Y2 * this.level) / 100;
				}
			}
			else {
				this.cost += this.X2 * (100 + this.Y2 * this.level) / 100;
			}
		}
		else if (this.magicType == 1) {
			// magicType 1 has a flat cost. Any other type leaves cost at 0 and d_name empty.
			this.cost += this.X2;
		}
		this.d_name = "";
		if (this.magicType == 0) {
			this.d_name = new StringBuffer().append(this.d_name).append("消耗").append(this.cost).append("真气").toString();
		}
		else if (this.magicType == 1) {
			this.d_name = new StringBuffer().append(this.d_name).append("消耗").append(this.cost).append("怒气").toString();
		}
	}
}
