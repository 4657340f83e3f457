// Stand-in for the ActiveObjects plugin: one plugin's AO service, handing on to activeobjects-core on the host's HSQLDB.
package standin.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.sal.api.transaction.TransactionCallback;
import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.DefaultPolymorphicTypeMapper;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.Transaction;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.db.HSQLDatabaseProvider;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.CachingEntityInfoResolverFactory;
import net.java.ao.schema.info.EntityInfoResolverFactory;
import org.hsqldb.jdbc.JDBCDataSource;

import javax.sql.DataSource;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * The ActiveObjects service of one plugin: tables {@code AO_<prefix>_<NAME>} in the host's database.
 * On first use (or {@link #init()}) it runs the plugin's upgrade tasks newer than the stored model
 * version, in order, then migrates all the plugin's entities. Model versions are kept per prefix in
 * the host table {@code STANDIN_AO_MODEL}.
 */
public final class Ao implements ActiveObjects {
    private static final String MODEL_TABLE = "STANDIN_AO_MODEL";

    private final DataSource db;
    private final String prefix;
    private final Class<? extends RawEntity<?>>[] entities;
    private final Supplier<List<ActiveObjectsUpgradeTask>> upgradeTasks;
    private final EntityManager em;
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
    private volatile boolean ready;
    private boolean initialising;

    @SuppressWarnings("unchecked")
    private Ao(DataSource db, String prefix, List<Class<? extends RawEntity<?>>> entities,
               Supplier<List<ActiveObjectsUpgradeTask>> upgradeTasks) {
        this.db = db;
        this.prefix = prefix.toUpperCase(Locale.ROOT);
        this.entities = entities.toArray(new Class[0]);
        this.upgradeTasks = upgradeTasks;
        String tablePrefix = "AO_" + this.prefix + "_";
        NameConverters names = new AtlassianNames(new AtlassianTableNameConverter(name -> tablePrefix + name));
        SchemaConfiguration schema = (table, caseSensitive) -> table.toUpperCase(Locale.ROOT).startsWith(tablePrefix);
        EntityManagerConfiguration config = new EntityManagerConfiguration() {
            public boolean useWeakCache() {
                return false;
            }

            public NameConverters getNameConverters() {
                return names;
            }

            public SchemaConfiguration getSchemaConfiguration() {
                return schema;
            }

            public EntityInfoResolverFactory getEntityInfoResolverFactory() {
                return new CachingEntityInfoResolverFactory();
            }
        };
        this.em = new EntityManager(new HSQLDatabaseProvider(undisposable(db)), config);
        em.setPolymorphicTypeMapper(new DefaultPolymorphicTypeMapper(this.entities));
    }

    /**
     * The AO service of one plugin.
     *
     * @param prefix the bare table prefix, e.g. {@code DDE40E} for tables {@code AO_DDE40E_...}
     * @param upgradeTasks asked once, at initialisation
     */
    public static Ao create(DataSource db, String prefix, List<Class<? extends RawEntity<?>>> entities,
                            Supplier<List<ActiveObjectsUpgradeTask>> upgradeTasks) {
        return new Ao(db, prefix, entities, upgradeTasks);
    }

    /** A fresh, empty in-memory HSQLDB database; one per host. */
    public static DataSource newDatabase() {
        JDBCDataSource ds = new JDBCDataSource();
        ds.setUrl("jdbc:hsqldb:mem:standin" + UUID.randomUUID().toString().replace("-", "") + ";hsqldb.tx=mvcc");
        ds.setUser("SA");
        ds.setPassword("");
        return ds;
    }

    /** Drops a database made by {@link #newDatabase()} when its host stops. */
    public static void shutdown(DataSource db) {
        try (Connection c = db.getConnection(); Statement s = c.createStatement()) {
            s.execute("SHUTDOWN");
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    /** The stored model version of a prefix; 0 when none is stored. */
    public static int getModelVersion(DataSource db, String prefix) {
        // The plugin keeps model versions in SAL plugin settings. Here they live in a table of the
        // host database, so SHUTDOWN of that database loses them along with the entity tables.
        try (Connection c = modelTable(db);
             PreparedStatement s = c.prepareStatement("SELECT VERSION FROM " + MODEL_TABLE + " WHERE PREFIX = ?")) {
            s.setString(1, prefix.toUpperCase(Locale.ROOT));
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? r.getInt(1) : 0;
            }
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    /** Stores the model version of a prefix, e.g. for a test that lays down data of an older shape. */
    public static void setModelVersion(DataSource db, String prefix, int version) {
        try (Connection c = modelTable(db);
             PreparedStatement del = c.prepareStatement("DELETE FROM " + MODEL_TABLE + " WHERE PREFIX = ?");
             PreparedStatement ins = c.prepareStatement("INSERT INTO " + MODEL_TABLE + " (PREFIX, VERSION) VALUES (?, ?)")) {
            del.setString(1, prefix.toUpperCase(Locale.ROOT));
            del.executeUpdate();
            ins.setString(1, prefix.toUpperCase(Locale.ROOT));
            ins.setInt(2, version);
            ins.executeUpdate();
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    private static Connection modelTable(DataSource db) throws SQLException {
        Connection c = db.getConnection();
        try (Statement s = c.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS " + MODEL_TABLE
                    + " (PREFIX VARCHAR(255) PRIMARY KEY, VERSION INTEGER NOT NULL)");
        } catch (SQLException e) {
            c.close();
            throw e;
        }
        return c;
    }

    /**
     * Runs the pending upgrade tasks and migrates the plugin's entities, once. Called by every other
     * method; a call from inside an upgrade task returns at once.
     */
    public void init() {
        if (ready) {
            return;
        }
        // Unlike the ActiveObjects plugin, which initialises in the background once the owning
        // plugin is enabled, this runs on the first caller's thread and holds the lock throughout,
        // so other callers wait. A failure leaves ready false, and the next call tries again.
        synchronized (this) {
            if (ready || initialising) {
                return;
            }
            initialising = true;
            try {
                ModelVersion stored = ModelVersion.valueOf(getModelVersion(db, prefix));
                List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>(upgradeTasks == null ? List.of() : upgradeTasks.get());
                tasks.sort(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion));
                for (ActiveObjectsUpgradeTask task : tasks) {
                    if (task.getModelVersion().isNewerThan(stored)) {
                        task.upgrade(stored, this);
                        stored = task.getModelVersion();
                        setModelVersion(db, prefix, Integer.parseInt(stored.toString()));
                    }
                }
                em.migrate(entities);
                setModelVersion(db, prefix, Integer.parseInt(stored.toString()));
                ready = true;
            } catch (SQLException e) {
                throw new ActiveObjectsException(e);
            } finally {
                initialising = false;
            }
        }
    }

    public EntityManager getEntityManager() {
        return em;
    }

    @Override
    public void migrate(Class<? extends RawEntity<?>>... types) {
        run(() -> {
            em.migrate(types);
            return null;
        });
    }

    @Override
    public void migrateDestructively(Class<? extends RawEntity<?>>... types) {
        run(() -> {
            em.migrateDestructively(types);
            return null;
        });
    }

    @Override
    public void flushAll() {
        init();
        em.flushAll();
    }

    @Override
    public void flush(RawEntity<?>... entities) {
        init();
        em.flush(entities);
    }

    @Override
    public <T extends RawEntity<K>, K> T[] get(Class<T> type, K... keys) {
        return run(() -> em.get(type, keys));
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        return run(() -> em.get(type, key));
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        return run(() -> em.create(type, params));
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        run(() -> {
            em.delete(entities);
            return null;
        });
    }

    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        return run(() -> em.deleteWithSQL(type, criteria, parameters));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return run(() -> em.find(type));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        return run(() -> em.find(type, criteria, parameters));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return run(() -> em.find(type, query));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] findWithSQL(Class<T> type, String keyField, String sql, Object... parameters) {
        return run(() -> em.findWithSQL(type, keyField, sql, parameters));
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> callback) {
        run(() -> {
            em.stream(type, callback);
            return null;
        });
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> callback) {
        run(() -> {
            em.stream(type, query, callback);
            return null;
        });
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type) {
        return run(() -> em.count(type));
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        return run(() -> em.count(type, criteria, parameters));
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        return run(() -> em.count(type, query));
    }

    /** One JDBC transaction; a nested call joins the outer one. */
    @Override
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        init();
        if (inTransaction.get() != null) {
            return callback.doInTransaction();
        }
        // The plugin hands the callback to SAL's TransactionTemplate and the host's transaction.
        // Here it gets a JDBC transaction of its own on the entity manager, and only a nested call
        // on the same thread joins it.
        inTransaction.set(Boolean.TRUE);
        try {
            return new Transaction<T>(em) {
                @Override
                protected T run() {
                    return callback.doInTransaction();
                }
            }.execute();
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        } finally {
            inTransaction.remove();
        }
    }

    private interface Sql<T> {
        T run() throws SQLException;
    }

    private <T> T run(Sql<T> work) {
        init();
        try {
            return work.run();
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    /** The host's database as activeobjects-core wants it; disposing it is left to the host. */
    private static DisposableDataSource undisposable(DataSource db) {
        return (DisposableDataSource) Proxy.newProxyInstance(Ao.class.getClassLoader(),
                new Class<?>[]{DisposableDataSource.class}, (proxy, method, args) -> {
                    if (method.getName().equals("dispose")) {
                        return null;
                    }
                    try {
                        return method.invoke(db, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    private static final class AtlassianNames implements NameConverters {
        private final TableNameConverter tables;
        private final FieldNameConverter fields = new AtlassianFieldNameConverter();
        private final SequenceNameConverter sequences = new AtlassianSequenceNameConverter();
        private final TriggerNameConverter triggers = new AtlassianTriggerNameConverter();
        private final IndexNameConverter indexes = new AtlassianIndexNameConverter();
        private final UniqueNameConverter uniques = new AtlassianUniqueNameConverter();

        AtlassianNames(TableNameConverter tables) {
            this.tables = tables;
        }

        public TableNameConverter getTableNameConverter() {
            return tables;
        }

        public FieldNameConverter getFieldNameConverter() {
            return fields;
        }

        public SequenceNameConverter getSequenceNameConverter() {
            return sequences;
        }

        public TriggerNameConverter getTriggerNameConverter() {
            return triggers;
        }

        public IndexNameConverter getIndexNameConverter() {
            return indexes;
        }

        public UniqueNameConverter getUniqueNameConverter() {
            return uniques;
        }
    }
}
