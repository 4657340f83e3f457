/*
 * Builds the plugin's Spring context. A component scan picks up the plugin's own beans, most @Bean
 * methods bring in one host service as an OSGi import, and two beans are built locally.
 * TalkManager and TalkExtractor come from the scan and are passed into the export methods as
 * arguments, so Spring has to create them before it can publish them. The scanned components
 * receive the imported services through their constructors. For example, the reply listeners take
 * PageManager, NotificationManager, SettingsManager, TransactionTemplate and
 * LocalNotificationService this way.
 */
package com.norvonex.confluence.talk.util;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.TransactionalAnnotationProcessor;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.compat.api.service.accessmode.impl.DefaultAccessModeCompatService;
import com.atlassian.confluence.content.render.xhtml.XMLEventFactoryProvider;
import com.atlassian.confluence.content.render.xhtml.XmlEventReaderFactory;
import com.atlassian.confluence.content.render.xhtml.XmlOutputFactory;
import com.atlassian.confluence.content.render.xhtml.transformers.FragmentTransformationErrorHandler;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.webresource.ConfluenceWebResourceManager;
import com.atlassian.confluence.plugins.highlight.SelectionStorageFormatModifier;
import com.atlassian.confluence.plugins.highlight.service.MarkSelectionModifier;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugins.osgi.javaconfig.ExportOptions;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.GroupManager;
import com.norvonex.confluence.talk.extractor.TalkExtractor;
import com.norvonex.confluence.talk.manager.TalkManager;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Spring wiring for the plugin: components under com.norvonex.confluence.talk are found by
 * scanning, host services are imported from OSGi, and two of the plugin's own beans are exported
 * back to the host.
 */
@Configuration
@ComponentScan("com.norvonex.confluence.talk")
public class JavaConfiguration {
    /**
     * Publishes the scanned TalkManager bean as an OSGi service under the TalkManager interface,
     * so other bundles can look it up by that type. Spring manages the returned FactoryBean, and
     * the FactoryBean carries out the registration.
     */
    @Bean
    public FactoryBean exportTalkManager(TalkManager talkManager) {
        final ExportOptions exportOptions = ExportOptions.as(TalkManager.class);
        return OsgiServices.exportOsgiService(talkManager, exportOptions);
    }

    /**
     * Uses the same export pattern, but the service type is Extractor2 rather than the bean's own
     * class. Consumers of that interface see the talk extractor only as an Extractor2, and this
     * registration is not made under TalkExtractor.
     */
    @Bean
    public FactoryBean exportTalkExtractor(TalkExtractor talkExtractor) {
        final ExportOptions exportOptions = ExportOptions.as(Extractor2.class);
        return OsgiServices.exportOsgiService(talkExtractor, exportOptions);
    }

    /**
     * The empty destroyMethod turns off Spring's inferred destroy method. Closing this context
     * therefore does not call a close or shutdown method on the host's CacheManager. Every other
     * bean here keeps the default inference.
     */
    @Bean(destroyMethod = "")
    public CacheManager cacheManager() {
        // Each method of this shape hands Spring an OSGi import for one interface, which the
        // scanned components then receive through their constructors.
        return OsgiServices.importOsgiService(CacheManager.class);
    }

    @Bean
    public PluginLicenseManager pluginLicenseManager() {
        return OsgiServices.importOsgiService(PluginLicenseManager.class);
    }

    /**
     * Besides being injectable, this import is the constructor argument of
     * transactionalAnnotationProcessor below.
     */
    @Bean
    public ActiveObjects activeObjects() {
        return OsgiServices.importOsgiService(ActiveObjects.class);
    }

    @Bean
    public BandanaManager bandanaManager() {
        return OsgiServices.importOsgiService(BandanaManager.class);
    }

    @Bean
    public TransactionTemplate transactionTemplate() {
        // TalkWorkboxManager uses this to open a transaction on its background notification
        // thread.
        return OsgiServices.importOsgiService(TransactionTemplate.class);
    }

    @Bean
    public WikiStyleRenderer wikiStyleRenderer() {
        return OsgiServices.importOsgiService(WikiStyleRenderer.class);
    }

    @Bean
    public PermissionManager permissionManager() {
        return OsgiServices.importOsgiService(PermissionManager.class);
    }

    @Bean
    public SpacePermissionManager spacePermissionManager() {
        return OsgiServices.importOsgiService(SpacePermissionManager.class);
    }

    @Bean
    public GroupManager groupManager() {
        return OsgiServices.importOsgiService(GroupManager.class);
    }

    @Bean
    public UserAccessor userAccessor() {
        return OsgiServices.importOsgiService(UserAccessor.class);
    }

    /**
     * TalkWorkboxManager reads the global base URL from this to build absolute workbox links.
     */
    @Bean
    public SettingsManager settingsManager() {
        return OsgiServices.importOsgiService(SettingsManager.class);
    }

    @Bean
    public SpaceManager spaceManager() {
        return OsgiServices.importOsgiService(SpaceManager.class);
    }

    @Bean
    public FormatSettingsManager formatSettingsManager() {
        return OsgiServices.importOsgiService(FormatSettingsManager.class);
    }

    @Bean
    public LocaleManager localeManager() {
        return OsgiServices.importOsgiService(LocaleManager.class);
    }

    @Bean
    public XhtmlContent xhtmlContent() {
        return OsgiServices.importOsgiService(XhtmlContent.class);
    }

    /**
     * TalkWatcherManager checks and adds page watches through this.
     */
    @Bean
    public NotificationManager notificationManager() {
        return OsgiServices.importOsgiService(NotificationManager.class);
    }

    /**
     * Both reply listeners resolve the page from an event's entity id through this.
     */
    @Bean
    public PageManager pageManager() {
        return OsgiServices.importOsgiService(PageManager.class);
    }

    @Bean
    public ContentPropertyManager contentPropertyManager() {
        return OsgiServices.importOsgiService(ContentPropertyManager.class);
    }

    @Bean
    public MultiQueueTaskManager multiQueueTaskManager() {
        return OsgiServices.importOsgiService(MultiQueueTaskManager.class);
    }

    @Bean
    public I18NBeanFactory i18NBeanFactory() {
        return OsgiServices.importOsgiService(I18NBeanFactory.class);
    }

    @Bean
    public XmlOutputFactory xmlOutputFactory() {
        return OsgiServices.importOsgiService(XmlOutputFactory.class);
    }

    @Bean
    public XmlEventReaderFactory xmlEventReaderFactory() {
        return OsgiServices.importOsgiService(XmlEventReaderFactory.class);
    }

    @Bean
    public FragmentTransformationErrorHandler fragmentTransformationErrorHandler() {
        return OsgiServices.importOsgiService(FragmentTransformationErrorHandler.class);
    }

    @Bean
    public XMLEventFactoryProvider xmlEventFactoryProvider() {
        return OsgiServices.importOsgiService(XMLEventFactoryProvider.class);
    }

    @Bean
    public SearchManager searchManager() {
        return OsgiServices.importOsgiService(SearchManager.class);
    }

    @Bean
    public I18nResolver i18nResolver() {
        return OsgiServices.importOsgiService(I18nResolver.class);
    }

    @Bean
    public PluginAccessor pluginAccessor() {
        return OsgiServices.importOsgiService(PluginAccessor.class);
    }

    @Bean
    public PredefinedSearchBuilder predefinedSearchBuilder() {
        return OsgiServices.importOsgiService(PredefinedSearchBuilder.class);
    }

    /**
     * This is the host's event bus, which is separate from TalkEventPublisher, the publisher the
     * reply listeners register with.
     */
    @Bean
    public EventPublisher eventPublisher() {
        return OsgiServices.importOsgiService(EventPublisher.class);
    }

    @Bean
    public ConfluenceIndexer confluenceIndexer() {
        return OsgiServices.importOsgiService(ConfluenceIndexer.class);
    }

    /**
     * Built here rather than imported. Spring injects the activeObjects() import as the
     * constructor argument, so that import is resolved first.
     */
    @Bean
    public TransactionalAnnotationProcessor transactionalAnnotationProcessor(ActiveObjects activeObjects) {
        return new TransactionalAnnotationProcessor(activeObjects);
    }

    /**
     * Also created with new instead of imported, so this context holds its own instance.
     */
    @Bean
    public AccessModeCompatService accessModeCompatService() {
        return new DefaultAccessModeCompatService();
    }

    @Bean
    public ConfluenceWebResourceManager confluenceWebResourceManager() {
        return OsgiServices.importOsgiService(ConfluenceWebResourceManager.class);
    }

    /**
     * Receives TalkWorkboxManager's createOrUpdate calls, one per permitted watcher.
     */
    @Bean
    public LocalNotificationService localNotificationService() {
        return OsgiServices.importOsgiService(LocalNotificationService.class);
    }

    @Bean
    public MarkSelectionModifier markSelectionModifier() {
        return OsgiServices.importOsgiService(MarkSelectionModifier.class);
    }

    @Bean
    public SelectionStorageFormatModifier selectionStorageFormatModifier() {
        return OsgiServices.importOsgiService(SelectionStorageFormatModifier.class);
    }
}
