/**
 * Stand-in for the carrier's SMS billing service. The game asks it to send a paid SMS
 * (setData with the number and the item name, then execute) and reads the outcome from
 * succeeded. This stand-in sends nothing and charges nothing: every purchase answers unpaid,
 * so succeeded stays false. Only a test can mark a purchase paid, through its own call to
 * markPaidForTest.
 */
public final class Dialog {

	/** Outcome of the last purchase; false means unpaid. */
	public static boolean succeeded = false;

	private static Dialog instance;

	private static boolean paidForTest = false;

	private String key;
	private String name;

	private Dialog() {
	}

	public static Dialog getInstance() {
		if (instance == null) {
			instance = new Dialog();
		}
		return instance;
	}

	/** The SMS number and the name of the item being bought. */
	public void setData(String key, String name) {
		this.key = key;
		this.name = name;
	}

	/** Asks for the payment; no SMS is sent, so it answers unpaid unless a test marked it paid. */
	public void execute() {
		succeeded = paidForTest;
	}

	/** Ends the purchase; the next one starts unpaid. */
	public void finish() {
		succeeded = false;
		key = null;
		name = null;
		paidForTest = false;
	}

	/** For tests only: makes the next execute answer paid. */
	static void markPaidForTest() {
		paidForTest = true;
	}
}
