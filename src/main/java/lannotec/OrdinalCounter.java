/*
 * Holds the shared counter that ContainerType's constructor increments to index its constants.
 */
package lannotec;

final class OrdinalCounter {
    public static int counter = 0;
    public static final OrdinalCounter instance = new OrdinalCounter();

    private OrdinalCounter() {
    }
}
