/**
 * One menu entry. The drawn line is prefix + " " + name: the option and its target. MenuModel
 * orders entries by key.
 */
final class Config {
	/** The user id sent with error reports. */
	static int userId;
	int key;
	int width;
	int flags;
	String prefix;
	String name;
	int x;
	String text;
	int level;
	int mode;

	/**
	 * Stores each value in the field of its parameter's name. textA and textB have no field.
	 */
	final void configure(int level, int flags, int width, int x, int check, String textA, String text, int key,
			String name, int mode, String textB, String prefix) {
		// Nothing is checked: null names and texts are stored as given.
		this.level = level;
		this.flags = flags;
		this.width = width;
		this.x = x;
		this.text = text;
		this.key = key;
		this.name = name;
		this.mode = mode;
		this.prefix = prefix;
	}
}
