// Stand-in for Fabric API's Event: listeners kept in the order they register, called through the
// invoker. clearAll lets the stand-in game start a new game in the same JVM with no old listeners.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private static final List<Event<?>> ALL = new ArrayList<>();

    private final List<T> listeners = new ArrayList<>();
    private final Function<List<T>, T> invokerFactory;

    /** invokerFactory makes one listener that calls all of the given ones in order. */
    public Event(Function<List<T>, T> invokerFactory) {
        this.invokerFactory = invokerFactory;
        ALL.add(this);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invokerFactory.apply(List.copyOf(listeners));
    }

    /**
     * Fabric API's Event offers no way to remove listeners.
     */
    public static void clearAll() {
        ALL.forEach(event -> event.listeners.clear());
    }
}
