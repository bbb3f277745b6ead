/**
 * One actor of a cut-scene script (BattleField.units): where it stands, which way it faces,
 * whether it is shown, and its script state.
 */
public final class Unit {
	int x;
	int y;
	int dir;
	boolean visible = true;
	int state;
}
