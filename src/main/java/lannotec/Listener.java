package lannotec;

public interface Listener<P, R> {
    R invoke(P value);
}
