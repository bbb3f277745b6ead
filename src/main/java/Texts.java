/**
 * The titles of the help chapters, parallel to Level.helpTexts.
 */
public final class Texts
{
	/** Title of help chapter i. */
	public static final String[] titles = {
		"操作说明", "战斗说明", "英雄菜单", "商店与客栈"
	};
	
	private Texts() {
	}
}
