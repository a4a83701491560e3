// Stand-in for the host's API (Bukkit), written for this project: only the members that are called.
package org.bukkit.event;

public abstract class Event {

    private final boolean async;

    public Event() { this(false); }

    /** An asynchronous event is fired off the main thread; all others only on it. */
    public Event(boolean isAsync) { this.async = isAsync; }

    public final boolean isAsynchronous() { return async; }

    public String getEventName() { return getClass().getSimpleName(); }
}
