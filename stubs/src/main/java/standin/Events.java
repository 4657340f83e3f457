// Stand-in for the Atlassian event system: hands each published event to the registered listeners' @EventListener methods.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Events implements com.atlassian.event.api.EventPublisher {
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    /** The plugin that registered each listener: its methods run with that plugin as the current one. */
    private final java.util.Map<Object, Plugin> owners = new java.util.concurrent.ConcurrentHashMap<>();

    public void register(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            if (Plugin.current() != null) {
                owners.put(listener, Plugin.current());
            }
        }
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
        owners.remove(listener);
    }

    public void unregisterAll() {
        listeners.clear();
        owners.clear();
    }

    /** Calls, in the publishing thread, every listener method whose one parameter accepts the event. */
    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(com.atlassian.event.api.EventListener.class)
                        && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
                    Plugin plugin = owners.get(listener);
                    try {
                        if (plugin == null) {
                            method.invoke(listener, event);
                        } else {
                            plugin.call(() -> method.invoke(listener, event));
                        }
                    } catch (InvocationTargetException e) {
                        System.err.println("standin: listener " + method + " failed: " + e.getCause());
                        e.getCause().printStackTrace();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
