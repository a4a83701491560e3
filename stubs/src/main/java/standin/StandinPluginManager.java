// Stand-in for the host server, written for this project.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Plug-ins by name, and the @EventHandler methods of registered listeners in priority order. */
class StandinPluginManager implements PluginManager {

    private record Handler(Plugin plugin, Object listener, Method method, Class<?> eventType,
                           EventPriority priority, boolean ignoreCancelled) {}

    private final StandinServer server;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    StandinPluginManager(StandinServer server) { this.server = server; }

    void addPlugin(Plugin plugin) { plugins.put(plugin.getName().toLowerCase(), plugin); }

    @Override
    public Plugin getPlugin(String name) { return plugins.get(name.toLowerCase()); }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        List<Handler> all = new ArrayList<>(handlers);
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            all.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], eh.priority(), eh.ignoreCancelled()));
        }
        // A stable sort keeps registration order within one priority.
        all.sort(Comparator.comparing(Handler::priority));
        handlers.clear();
        handlers.addAll(all);
    }

    @Override
    public void callEvent(Event event) {
        // Only the synchronous rule is checked here; Bukkit also throws when an asynchronous event
        // is fired on the main thread.
        if (!event.isAsynchronous()) server.requireMainThread(event.getEventName());
        for (Handler h : handlers) {
            if (!h.eventType.isInstance(event) || !h.plugin.isEnabled()) continue;
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                h.plugin.getLogger().severe("Could not pass event " + event.getEventName() + " to "
                        + h.plugin.getName() + ": " + StandinServer.describe(e.getCause()));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
