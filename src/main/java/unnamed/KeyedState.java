package unnamed;

import java.util.Objects;

/**
 * Immutable pair of a key (node id or type entry) and a state; equal when both parts are equal.
 */
public final class KeyedState<K, S> {
    public final K key;
    public final S state;

    public KeyedState(K key, S state) {
        this.key = key;
        this.state = state;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeyedState)) return false;
        KeyedState<?, ?> other = (KeyedState<?, ?>) o;
        return Objects.equals(key, other.key) && Objects.equals(state, other.state);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, state);
    }
}
