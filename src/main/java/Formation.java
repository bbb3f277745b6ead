/**
 * One formation (阵法): the party special that fires when the gauge (BattleField.specialPower)
 * passes cost. targetType: 0 hits every enemy at power percent of hero 0's attack, 1 heals living
 * heroes power percent of max hp, 2 sets every hero's attack bonus to power, 4 heals every hero,
 * 8 puts a random status on every enemy for duration turns. effectIds[0]/effectFrames[0] pick the
 * animation played on each target.
 */
public final class Formation {

	/** One row per formation: cost, targetType, power, duration, effect id, effect frame. */
	static final int[][] TABLE = {
		{ 10, 0, 150, 0, 24, 0 },
		{ 12, 1, 30, 0, 24, 1 },
		{ 14, 8, 0, 3, 24, 2 },
		{ 16, 2, 20, 0, 24, 0 },
		{ 18, 4, 50, 0, 24, 1 },
		{ 20, 0, 250, 0, 24, 2 } };

	static final String[] NAMES = { "白马阵", "长蛇阵", "诛邪阵", "鹤翼阵", "背水阵", "冲方阵" };

	String name;
	int cost;
	int targetType;
	int power;
	int duration;
	int[] effectIds;
	int[] effectFrames;

	public Formation(int id) {
		int[] row = TABLE[id];
		this.name = NAMES[id];
		this.cost = row[0];
		this.targetType = row[1];
		this.power = row[2];
		this.duration = row[3];
		this.effectIds = new int[] { row[4] };
		this.effectFrames = new int[] { row[5] };
	}
}
