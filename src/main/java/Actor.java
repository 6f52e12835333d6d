/**
 * An entity that a Component2 computes a value for.
 */
class Actor {
}
