/*
 * Stand-ins for small host services kept in memory: SAL plugin settings, SAL transactions,
 * Confluence content properties, and UPM's licence manager, which never has a licence.
 */
package focuspro.stubs;

import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps each service's state in a concurrent collection inside its own instance, so nothing
 * outlives that instance.
 */
final class MemoryServices {
    private MemoryServices() {
    }

    static class Settings implements PluginSettingsFactory, PluginSettings {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public PluginSettings createGlobalSettings() {
            return this;
        }

        @Override
        public Object get(String key) {
            return values.get(key);
        }

        @Override
        public Object put(String key, Object value) {
            // Any value type is stored here, whereas SAL's PluginSettings accepts only String,
            // List, Map and Properties values, with null meaning removal.
            return value == null ? values.remove(key) : values.put(key, value);
        }

        @Override
        public Object remove(String key) {
            return values.remove(key);
        }
    }

    /** Runs each callback one at a time. */
    static class Transactions implements TransactionTemplate {
        @Override
        public synchronized <T> T execute(TransactionCallback<T> callback) {
            // A callback that throws leaves its earlier changes in place, while a real transaction
            // template rolls them back.
            return callback.doInTransaction();
        }
    }

    static class ContentProperties implements ContentPropertyService {
        private final List<JsonContentProperty> properties = new CopyOnWriteArrayList<>();

        @Override
        public JsonContentProperty create(JsonContentProperty property) {
            properties.add(property);
            return property;
        }

        @Override
        public void delete(JsonContentProperty property) {
            properties.remove(property);
        }

        @Override
        public ContentPropertyFinder find() {
            return new ContentPropertyFinder() {
                private ContentId contentId;
                private String key;

                @Override
                public ContentPropertyFinder withContentId(ContentId contentId) {
                    this.contentId = contentId;
                    return this;
                }

                @Override
                public ContentPropertyFinder withPropertyKey(String key) {
                    this.key = key;
                    return this;
                }

                @Override
                public JsonContentProperty fetchOrNull() {
                    return properties.stream()
                            .filter(p -> p.getContent().getId().equals(contentId) && p.getKey().equals(key))
                            .findFirst().orElse(null);
                }
            };
        }
    }

    /** UPM without a licence for the plugin: it always answers "no licence". */
    static final class NoLicense implements PluginLicenseManager {
        @Override
        public Option<PluginLicense> getLicense() {
            return Option.none();
        }
    }
}
