// Stand-in for the Atlassian cache service: named in-memory caches with expiry, size bound and loaders.
package standin;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CachedReference;
import com.atlassian.cache.Supplier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Caches implements CacheManager {
    private final Map<String, Named<?, ?>> caches = new ConcurrentHashMap<>();

    public <K, V> Cache<K, V> getCache(String name) {
        return getCache(name, null, null);
    }

    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> new Named<>(n, loader, settings));
    }

    public <V> CachedReference<V> getCachedReference(String name, Supplier<V> supplier, CacheSettings settings) {
        Cache<String, V> cache = getCache("reference:" + name, key -> supplier.get(), settings);
        return new CachedReference<>() {
            public V get() {
                return cache.get(name);
            }

            public void reset() {
                cache.remove(name);
            }
        };
    }

    private static final class Entry<V> {
        final V value;
        final long written = System.currentTimeMillis();
        long accessed = written;

        Entry(V value) {
            this.value = value;
        }
    }

    private static final class Named<K, V> implements Cache<K, V> {
        private final String name;
        private final CacheLoader<K, V> loader;
        private final CacheSettings settings;
        private final LinkedHashMap<K, Entry<V>> entries = new LinkedHashMap<>(16, 0.75f, true);

        Named(String name, CacheLoader<K, V> loader, CacheSettings settings) {
            this.name = name;
            this.loader = loader;
            this.settings = settings;
        }

        public String getName() {
            return name;
        }

        public synchronized V get(K key) {
            expire();
            Entry<V> entry = entries.get(key);
            if (entry == null) {
                if (loader == null) {
                    return null;
                }
                V value = loader.load(key);
                if (value != null) {
                    put(key, value);
                }
                return value;
            }
            entry.accessed = System.currentTimeMillis();
            return entry.value;
        }

        public synchronized void put(K key, V value) {
            entries.put(key, new Entry<>(value));
            Integer max = settings == null ? null : settings.getMaxEntries();
            for (Iterator<K> eldest = entries.keySet().iterator(); max != null && entries.size() > max; ) {
                eldest.next();
                eldest.remove();
            }
        }

        public synchronized boolean containsKey(K key) {
            expire();
            return entries.containsKey(key);
        }

        public synchronized void remove(K key) {
            entries.remove(key);
        }

        public synchronized void removeAll() {
            entries.clear();
        }

        public synchronized Collection<K> getKeys() {
            expire();
            return new ArrayList<>(entries.keySet());
        }

        private void expire() {
            if (settings == null) {
                return;
            }
            long now = System.currentTimeMillis();
            entries.values().removeIf(e -> (settings.getExpireAfterWrite() != null && now - e.written > settings.getExpireAfterWrite())
                    || (settings.getExpireAfterAccess() != null && now - e.accessed > settings.getExpireAfterAccess()));
        }
    }
}
