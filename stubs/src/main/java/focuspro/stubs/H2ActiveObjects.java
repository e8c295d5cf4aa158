/* Stand-in for the host's ActiveObjects service: AO core over an in-memory H2 database. */
package focuspro.stubs;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

import net.java.ao.DBParam;
import net.java.ao.DefaultSchemaConfiguration;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.Transaction;
import net.java.ao.db.H2DatabaseProvider;
import net.java.ao.schema.Case;
import net.java.ao.schema.DefaultIndexNameConverter;
import net.java.ao.schema.DefaultSequenceNameConverter;
import net.java.ao.schema.DefaultTriggerNameConverter;
import net.java.ao.schema.DefaultUniqueNameConverter;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableAnnotationTableNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.EntityInfoResolverFactory;
import net.java.ao.schema.info.SimpleEntityInfoResolverFactory;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Serves the ActiveObjects calls through AO's EntityManager over a named in-memory H2 database,
 * which H2 keeps open until the JVM exits. Each call's SQLException comes back as an
 * IllegalStateException. A per-thread flag lets a nested executeInTransaction run inside the outer
 * transaction rather than open its own.
 */
public class H2ActiveObjects implements ActiveObjects {
    private final EntityManager entityManager;
    private final ThreadLocal<Boolean> inTransaction = ThreadLocal.withInitial(() -> false);

    /**
     * @param databaseName the name of a new in-memory database, kept while the JVM runs
     */
    public H2ActiveObjects(String databaseName) {
        JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL("jdbc:h2:mem:" + databaseName + ";DB_CLOSE_DELAY=-1");
        entityManager = new EntityManager(new H2DatabaseProvider(new H2DataSource(h2)), new Configuration());
    }

    /**
     * Runs the tasks in ascending model version, as the host does on install and upgrade.
     */
    public void upgrade(List<ActiveObjectsUpgradeTask> tasks) {
        // Each task is handed model version 0 as the current one, as on a fresh install, unlike
        // the host, which passes the version already stored for the plugin.
        tasks.stream()
                .sorted(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion))
                .forEach(task -> task.upgrade(ModelVersion.valueOf("0"), this));
    }

    @Override
    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entities) {
        run(() -> {
            entityManager.migrate(entities);
            return null;
        });
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return run(() -> entityManager.find(type, query));
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        return run(() -> entityManager.create(type, params));
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        run(() -> {
            entityManager.delete(entities);
            return null;
        });
    }

    /**
     * A nested call joins the transaction already running on this thread.
     */
    @Override
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        if (inTransaction.get()) {
            return callback.doInTransaction();
        }
        inTransaction.set(true);
        try {
            return run(() -> new Transaction<T>(entityManager) {
                @Override
                protected T run() {
                    return callback.doInTransaction();
                }
            }.execute());
        } finally {
            inTransaction.set(false);
        }
    }

    private interface SqlCall<T> {
        T call() throws SQLException;
    }

    private static <T> T run(SqlCall<T> call) {
        try {
            return call.call();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Configuration implements EntityManagerConfiguration, NameConverters {
        /**
         * Table names get no AO_ prefix with a per-plugin hash, unlike the host's ActiveObjects,
         * so tables here are named after the entity alone.
         */
        private final TableNameConverter annotatedNames =
                new TableAnnotationTableNameConverter(new UnderscoreTableNameConverter(Case.UPPER));
        /** Upper case, as H2 stores unquoted names, so that a second migrate finds the tables. */
        private final TableNameConverter tableNameConverter =
                type -> annotatedNames.getName(type).toUpperCase(java.util.Locale.ROOT);
        private final FieldNameConverter fieldNameConverter = new UnderscoreFieldNameConverter(Case.UPPER);

        @Override
        public boolean useWeakCache() {
            return false;
        }

        @Override
        public NameConverters getNameConverters() {
            return this;
        }

        @Override
        public SchemaConfiguration getSchemaConfiguration() {
            return new DefaultSchemaConfiguration();
        }

        @Override
        public EntityInfoResolverFactory getEntityInfoResolverFactory() {
            return new SimpleEntityInfoResolverFactory();
        }

        @Override
        public TableNameConverter getTableNameConverter() {
            return tableNameConverter;
        }

        @Override
        public FieldNameConverter getFieldNameConverter() {
            return fieldNameConverter;
        }

        @Override
        public SequenceNameConverter getSequenceNameConverter() {
            return new DefaultSequenceNameConverter();
        }

        @Override
        public TriggerNameConverter getTriggerNameConverter() {
            return new DefaultTriggerNameConverter();
        }

        @Override
        public IndexNameConverter getIndexNameConverter() {
            return new DefaultIndexNameConverter();
        }

        @Override
        public UniqueNameConverter getUniqueNameConverter() {
            return new DefaultUniqueNameConverter();
        }
    }

    private static class H2DataSource implements DisposableDataSource {
        private final JdbcDataSource delegate;

        H2DataSource(JdbcDataSource delegate) {
            this.delegate = delegate;
        }

        @Override
        public void dispose() {
        }

        @Override
        public Connection getConnection() throws SQLException {
            return delegate.getConnection();
        }

        @Override
        public Connection getConnection(String username, String password) throws SQLException {
            return delegate.getConnection(username, password);
        }

        @Override
        public PrintWriter getLogWriter() {
            return delegate.getLogWriter();
        }

        @Override
        public void setLogWriter(PrintWriter out) {
            delegate.setLogWriter(out);
        }

        @Override
        public void setLoginTimeout(int seconds) {
            delegate.setLoginTimeout(seconds);
        }

        @Override
        public int getLoginTimeout() {
            return delegate.getLoginTimeout();
        }

        @Override
        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            throw new SQLFeatureNotSupportedException();
        }

        @Override
        public <T> T unwrap(Class<T> type) throws SQLException {
            return delegate.unwrap(type);
        }

        @Override
        public boolean isWrapperFor(Class<?> type) throws SQLException {
            return delegate.isWrapperFor(type);
        }
    }
}
