/**
 * Abstract base: subclasses implement update() and compute(Actor); index is an int slot.
 */
abstract class Component2 extends SeedSourceBase {
	abstract void update();

	abstract int compute(Actor actor);

	public Component2() {
	}

	int index;
}
