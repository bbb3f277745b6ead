/**
 * One side quest as it stands: built from its TaskTable row at the stored state, with the
 * progress carried in amount. State 0 is offered, 1 under way; a state past the TaskTable chain
 * is done.
 */
public final class Role {

	int taskId;
	int step;
	int status;
	int amount;
	int kind;
	int target;
	int targetNpc;
	int giverMap;
	int giverNpc;
	int goal;
	/** The state that finishes the task (GameCanvas sets counts to it). */
	int count;
	/**
	 * The task's script, run when its giver is talked to: the giver's text for this step, then
	 * END 4 on this task: at step 0 mode 0 (one state on: taken; task 1 also fights layer 0),
	 * for task 2 mode 1 (fights layer 1; the battle takes it), after that mode 2 (to count: done).
	 */
	int[][] script;
	boolean done;
	boolean found;
	boolean alerted;
	String title;
	String text;

	public Role(int taskId, int state, int amount) {
		int[][] chain = TaskTable.steps[taskId];
		int[] row = chain[state < chain.length ? state : chain.length - 1];
		this.taskId = taskId;
		this.step = state;
		this.status = state;
		this.amount = amount;
		this.kind = row[0];
		this.target = row[1];
		this.targetNpc = row[2];
		this.giverMap = row[3];
		this.giverNpc = row[4];
		this.goal = row[5];
		this.count = chain.length;
		this.script = new int[][] { { 1, giverNpc, row[6], 0 }, { 0, 4, taskId, state != 0 ? 2 : taskId == 2 ? 1 : 0 } };
		this.done = state >= chain.length;
		this.found = kind == 5 && amount > 0;
		this.alerted = state == 1 && amount >= goal;
		this.title = TaskTable.titles[taskId];
		this.text = TaskTable.texts[taskId];
	}
}
