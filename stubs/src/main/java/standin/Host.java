// Stand-in for Confluence: the host application, its services and its installed plugins.
package standin;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.support.GenericApplicationContext;

public class Host {
    private static volatile Host current;

    final GenericApplicationContext context = new GenericApplicationContext();
    final List<Plugin> plugins = new ArrayList<>();
    final Path mailDir;
    final Users users;
    final Contents contents;
    final Permissions permissions;
    final Bandana bandana;
    final Renderer renderer;
    final EditorFormat editorFormat;
    final Events events;
    final javax.sql.DataSource database = standin.ao.Ao.newDatabase();
    final Licences licences = new Licences();
    final Scheduler scheduler = new Scheduler();
    final Workbox workbox = new Workbox();
    final CloudMigration migration = new CloudMigration(this);
    final Blueprints blueprints = new Blueprints(this);
    final Index index;
    final List<Exported> exported = new java.util.concurrent.CopyOnWriteArrayList<>();
    private Web web;

    static {
        QuartzJobs.install();
    }

    /** A service a plugin offers to the host and the other plugins. */
    public record Exported(Plugin plugin, Object service, Class<?>[] interfaces) {
    }

    private Host(Path usersFile, Path mailDir) throws Exception {
        current = this;
        this.mailDir = mailDir;
        users = new Users(usersFile);
        events = new Events();
        permissions = new Permissions(users);
        contents = new Contents(users, permissions, events);
        bandana = new Bandana();
        renderer = new Renderer(this);
        editorFormat = new EditorFormat(this);
        index = new Index(this);
        register("userAccessor", users, "groupManager", "personService");
        register("eventPublisher", events);
        register("permissionManager", permissions, "contentPermissionManager", "spacePermissionManager",
                "confluenceAccessManager");
        register("pageManager", contents, "spaceManager", "notificationManager", "contentEntityManager", "commentManager",
                "draftManager");
        register("bandanaManager", bandana);
        register("searchManager", index, "predefinedSearchBuilder", "confluenceIndexer");
        register("editorFormatService", editorFormat, "formatConverter", "editorManager");
        register("xmlEventReaderFactory", new XmlReaders());
        register("mergerManager", new Merge());
        register("htmlDiffer", new HtmlDiffer());
        register("pluginLicenseManager", licences);
        register("multiQueueTaskManager", new Mail(), "taskManager", "dataSourceFactory", "mailServerManager");
        register("localNotificationService", workbox);
        register("cacheManager", new Caches());
        register("pluginSettingsFactory", new Settings(bandana));
        register("i18nResolver", new com.atlassian.sal.api.message.I18nResolver() {
            public String getText(String key) {
                return I18n.current().getText(key);
            }

            public String getText(String key, java.io.Serializable... arguments) {
                return I18n.current().getText(key, arguments);
            }
        });
        register("transactionTemplate", (com.atlassian.sal.api.transaction.TransactionTemplate) index::inTransaction);
        register("pluginAccessor", new PluginModules(this));
        register("contentPropertyManager", new ContentProperties());
        register("xmlOutputFactory", new com.atlassian.confluence.content.render.xhtml.ConfluenceXmlOutputFactory(
                javax.xml.stream.XMLOutputFactory.newInstance()));
        register("fragmentTransformer", new com.atlassian.confluence.content.render.xhtml.transformers.DefaultFragmentTransformer(
                java.util.List.of(), (com.atlassian.confluence.content.render.xhtml.XmlOutputFactory) context.getBeanFactory().getBean("xmlOutputFactory"),
                null, null, events));
        register("fragmentTransformationErrorHandler", new com.atlassian.confluence.content.render.xhtml.transformers.FragmentTransformationErrorHandler() { });
        register("confluenceWebResourceManager", new com.atlassian.confluence.plugin.webresource.ConfluenceWebResourceManager() { });
        register("markSelectionModifier", new Highlights(), "selectionStorageFormatModifier");
        ApiContents api = new ApiContents(contents, permissions);
        register("contentService", api, "contentRestrictionService", "operationService", "pageTemplateManager");
        register("spaceService", api.new Spaces());
        register("contentPropertyService", api.new Properties());
        register("contentTemplateService", api.new Templates());
        register("xhtmlMigrationLinkResolver", new Links());
        register("webResourceManager", new WebResources(), "webResourceUrlProvider");
        register("velocityHelperService", (com.atlassian.confluence.plugin.services.VelocityHelperService) Velocity::render);
        // Always reports HSQL as the database type, whatever database the data source is, where
        // Confluence reports the type of the database it runs on.
        register("dataSourceProvider", (com.atlassian.activeobjects.spi.DataSourceProvider) () -> com.atlassian.activeobjects.spi.DatabaseType.HSQL);
        register("xhtmlContent", new Xhtml(this), "wikiStyleRenderer", "xmlEventFactoryProvider", "xmlStreamWriterTemplate",
                "renderedContentCleaner", "editorConverter");
        register("attachmentManager", new Attachments(contents), "fileUploadManager");
        Site site = new Site(this);
        register("settingsManager", site, "localeManager", "i18NBeanFactory", "documentationBeanFactory",
                "licenseService", "accessModeCompatService", "formatSettingsManager", "labelManager", "soyTemplateRenderer",
                "globalSettingsManager", "confluenceSidManager", "dateFormatService", "accessModeService", "applicationProperties",
                "userSettingsService");
        register("timeModelDecorator", (com.atlassian.confluence.content.render.xhtml.storage.time.TimeModelDecorator) site::decorate);
        register("contentBlueprintManager", blueprints, "blueprintWebItemService");
        register("trustedRequestFactory", new TrustedRequests());
        Conversion.register(this);
        DrawIo.serve();
        register("customContentManager", new CustomContents(contents));
        register("requestFactory", new Requests());
        register("importExportManager", new Exports(this));
        register("bootstrapManager", (com.atlassian.confluence.setup.BootstrapManager) () -> "");
        // A fixed server id for every host, where each Confluence installation has its own.
        bandana.setValue(com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext.GLOBAL_CONTEXT,
                "confluence.server.id", "STAN-DIN0-HOST-0001");
    }

    /** The running host. */
    public static Host get() {
        return current;
    }

    /** Registers a host service under its bean name, as Confluence names it, and its other names. */
    public void register(String name, Object service, String... aliases) {
        ConfigurableListableBeanFactory factory = context.getBeanFactory();
        factory.registerSingleton(name, service);
        for (String alias : aliases) {
            factory.registerAlias(name, alias);
        }
    }

    /** The host service of that bean name, or null. */
    public Object component(String name) {
        return context.containsBean(name) ? context.getBean(name) : null;
    }

    public <T> T service(Class<T> type) {
        return context.getBean(type);
    }

    public Scheduler scheduler() {
        return scheduler;
    }

    public Workbox workbox() {
        return workbox;
    }

    public CloudMigration migration() {
        return migration;
    }

    public Licences licences() {
        return licences;
    }

    /** Offers a plugin's service under the given interfaces, as a plugin's OSGi export does. */
    public org.osgi.framework.ServiceRegistration<?> export(Object service, Class<?>[] interfaces) {
        Exported export = new Exported(Plugin.current(), service, interfaces);
        exported.add(export);
        return new org.osgi.framework.ServiceRegistration<Object>() {
            public org.osgi.framework.ServiceReference<Object> getReference() {
                // Gives null rather than a ServiceReference as OSGi does, so a caller cannot look
                // the service up or read its properties through this registration.
                return null;
            }

            // Ignores the properties, where OSGi updates the registered service's properties and
            // notifies listeners.
            public void setProperties(java.util.Dictionary<String, ?> properties) {
            }

            // Removing an export that is already gone does nothing here, where OSGi throws
            // IllegalStateException when a registration is unregistered twice.
            public void unregister() {
                exported.remove(export);
            }
        };
    }

    /** The services plugins offer under an interface. */
    @SuppressWarnings("unchecked")
    public <T> List<T> exported(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Exported export : exported) {
            if (java.util.Arrays.asList(export.interfaces()).contains(type)) {
                found.add((T) export.service());
            }
        }
        return found;
    }

    public List<Plugin> plugins() {
        return plugins;
    }

    public Plugin plugin(String key) {
        return plugins.stream().filter(p -> p.key.equals(key)).findFirst().orElse(null);
    }

    public <T> List<T> modules(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Plugin plugin : plugins) {
            found.addAll(plugin.modules(type));
        }
        return found;
    }

    public Users users() {
        return users;
    }

    public Contents contents() {
        return contents;
    }

    public Permissions permissions() {
        return permissions;
    }

    public Index index() {
        return index;
    }

    public Renderer renderer() {
        return renderer;
    }

    /** The host's database, which the plugins' ActiveObjects tables live in. */
    public javax.sql.DataSource database() {
        return database;
    }

    public Path mailDir() {
        return mailDir;
    }

    Web web() {
        return web;
    }

    public int port() {
        return web.port();
    }

    public String baseUrl() {
        return "http://localhost:" + port();
    }

    /**
     * Starts a host with the given plugins installed and serves it on localhost.
     *
     * @param port 0 for any free port
     * @param pluginRoots folders or jars holding an atlassian-plugin.xml
     * @param beforePlugins work on the host before the plugins start, e.g. laying test data, or null
     */
    public static Host start(int port, Path usersFile, Path mailDir, List<URL> pluginRoots, Consumer<Host> beforePlugins)
            throws Exception {
        if (mailDir == null) {
            mailDir = Files.createTempDirectory("standin-outbox");
        }
        Files.createDirectories(mailDir);
        Host host = new Host(usersFile, mailDir);
        host.context.refresh();
        if (beforePlugins != null) {
            beforePlugins.accept(host);
        }
        for (URL root : pluginRoots) {
            host.plugins.add(PluginLoader.load(root, host.context));
        }
        host.plugins.sort(Comparator.comparing(p -> p.key));
        if (host.plugin(standin.evernote.EvernoteServer.PLUGIN_KEY) != null) {
            standin.evernote.EvernoteServer.shared();
        }
        for (Plugin plugin : host.plugins) {
            PluginLoader.start(plugin);
        }
        host.web = new Web(host, port);
        host.web.start();
        return host;
    }

    /** Starts a host with every plugin on the class path, as the start command does. */
    public static void main(String[] args) throws Exception {
        String users = System.getProperty("standin.users");
        String mail = System.getProperty("standin.mail");
        Host host = start(Integer.getInteger("standin.port", 8090), users == null ? null : Paths.get(users),
                mail == null ? Paths.get("outbox") : Paths.get(mail),
                PluginLoader.findPluginRoots(Host.class.getClassLoader()), null);
        System.out.println("Confluence stand-in serving " + host.plugins + " at " + host.baseUrl()
                + " (mail outbox " + host.mailDir.toAbsolutePath() + ")");
    }

    public void stop() throws Exception {
        web.stop();
        scheduler.stop();
        for (Plugin plugin : plugins) {
            plugin.context.close();
        }
        context.close();
        standin.ao.Ao.shutdown(database);
        if (current == this) {
            current = null;
        }
    }
}
