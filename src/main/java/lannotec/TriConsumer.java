package lannotec;

public interface TriConsumer<P1, P2, P3, R> {
    R invoke(P1 first, P2 second, P3 third);
}
