package lannotec;

/**
 * The argument and value checks the compiled Kotlin-style code calls.
 */
final class NullChecks {

    private NullChecks() {
    }

    static void checkNotNullParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    static void checkParameterNotNull(Object value, String name) {
        checkNotNullParameter(value, name);
    }

    static void checkNotNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " must not be null");
        }
    }

    static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
