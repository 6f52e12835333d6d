/**
 * Abstract SeedSourceBase subclass that adds an int position field and an empty constructor.
 */
abstract class AbstractSeedSource extends SeedSourceBase {

	int position;

	public AbstractSeedSource() {
	}
}
