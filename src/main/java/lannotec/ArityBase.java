package lannotec;

/**
 * Base of the function objects; it keeps the number of arguments their invoke takes.
 */
abstract class ArityBase {
    private final int arity;

    ArityBase(int arity) {
        this.arity = arity;
    }

    public int getArity() {
        return arity;
    }
}
