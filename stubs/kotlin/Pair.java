/*
 * Stand-in for kotlin-stdlib's kotlin.Pair, which kotlin/collections/CollectionsKt.zip returns.
 * The real stdlib can't be on the classpath (see README): this holds the two values, no more.
 */
package kotlin;

import java.util.Objects;

/**
 * No toString here, unlike kotlin.Pair, which prints (first, second).
 */
public final class Pair<A, B> {
    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair && Objects.equals(first, ((Pair<?, ?>) o).first)
                && Objects.equals(second, ((Pair<?, ?>) o).second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
