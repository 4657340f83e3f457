/*
 * Builds this plugin's Spring context. The component scan picks up the plugin's own classes, and
 * the methods here give them host services to be injected with. Almost every bean is imported from
 * the OSGi service registry by its interface, one lookup per method. One bean is fetched through
 * SAL's ComponentLocator instead. The cloud migration listener is built from three of these beans
 * and then exported back to OSGi as a DiscoverableListener. Spring resolves method parameters by
 * type, so the order of the methods in the class does not decide the order in which beans are
 * created.
 */
package com.norvonex.confluence.handy.macros.spring;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.TransactionalAnnotationProcessor;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.api.service.content.template.ContentTemplateService;
import com.atlassian.confluence.api.service.datetime.DateFormatService;
import com.atlassian.confluence.api.service.people.PersonService;
import com.atlassian.confluence.api.service.permissions.ContentRestrictionService;
import com.atlassian.confluence.api.service.permissions.OperationService;
import com.atlassian.confluence.content.render.xhtml.RenderedContentCleaner;
import com.atlassian.confluence.content.render.xhtml.XMLEventFactoryProvider;
import com.atlassian.confluence.content.render.xhtml.XmlEventReaderFactory;
import com.atlassian.confluence.content.render.xhtml.XmlOutputFactory;
import com.atlassian.confluence.content.render.xhtml.XmlStreamWriterTemplate;
import com.atlassian.confluence.content.render.xhtml.editor.EditorConverter;
import com.atlassian.confluence.content.render.xhtml.storage.time.TimeModelDecorator;
import com.atlassian.confluence.content.render.xhtml.transformers.FragmentTransformer;
import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.DataSourceFactory;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.DraftManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugins.osgi.javaconfig.ExportOptions;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.usersettings.UserSettingsService;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.webresource.api.WebResourceManager;
import com.norvonex.confluence.handy.macros.migration.HandyMacrosCloudMigrationListener;
import com.norvonex.confluence.handy.macros.migration.ao.CloudMigrationDAO;

import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

import static com.atlassian.plugins.osgi.javaconfig.OsgiServices.exportOsgiService;
import static com.atlassian.plugins.osgi.javaconfig.OsgiServices.importOsgiService;

/**
 * Declares the class as a source of bean definitions and scans the whole plugin package. Classes
 * found by that scan can then take any bean declared below as a dependency.
 */
@Configuration
@ComponentScan("com.norvonex.confluence.handy.macros")
public class SpringBeans {
    /**
     * Spring supplies the three arguments by type. The TransactionTemplate and UserAccessor come
     * from the imports later in this class, and the DAO is resolved from the context.
     */
    @Bean
    public HandyMacrosCloudMigrationListener handyMacrosCloudMigrationListener(TransactionTemplate transactionTemplate,
                                                                                CloudMigrationDAO cloudMigrationDAO,
                                                                                UserAccessor userAccessor) {
        // Beans default to singleton scope, so this listener is built once per context, and this
        // same instance is the one the export below publishes.
        return new HandyMacrosCloudMigrationListener(transactionTemplate, cloudMigrationDAO, userAccessor);
    }

    /**
     * Returns a factory rather than a registration. Spring calls the factory while it builds the
     * context, and the ServiceRegistration it yields is the listener's entry in the OSGi service
     * registry.
     */
    @Bean
    public FactoryBean<ServiceRegistration> exportHandyMacrosCloudMigrationListener(HandyMacrosCloudMigrationListener handyListener) {
        // Exports only under the DiscoverableListener interface. A registry lookup by that
        // interface finds this listener; a lookup by its concrete class does not match this
        // export.
        return exportOsgiService(handyListener, ExportOptions.as(DiscoverableListener.class));
    }

    /**
     * Spring names the bean after the method, so the bean is called dateLozengeDecorator, not
     * after its type. Any injection point that selects by name must use that name.
     */
    @Bean
    public TimeModelDecorator dateLozengeDecorator() {
        // Unlike the other host beans, this one is not proxied through an OSGi import. SAL's
        // static lookup runs once, when the bean is created, and the bean holds whatever instance
        // that lookup returned.
        return ComponentLocator.getComponent(TimeModelDecorator.class);
    }

    /**
     * The ActiveObjects argument is the imported bean declared further down. Spring resolves it by
     * type, so its position later in the class does not matter.
     */
    @Bean
    public TransactionalAnnotationProcessor transactionalAnnotationProcessor(ActiveObjects activeObjects) {
        // The processor is built around the same ActiveObjects import that the plugin's other
        // classes are injected with, so both work with one ActiveObjects instance.
        return new TransactionalAnnotationProcessor(activeObjects);
    }

    /**
     * The bean is named settingsManager although its type is GlobalSettingsManager; by-name
     * injection must use settingsManager.
     */
    @Bean
    public GlobalSettingsManager settingsManager() {
        // Imported from the host by interface. The same pattern repeats down to the end of the
        // class: each bean refers to the host's service instead of constructing one, and takes its
        // method's name as its bean name.
        return importOsgiService(GlobalSettingsManager.class);
    }

    @Bean
    public ActiveObjects activeObjects() {
        // This is the instance handed to the transactional processor above, so both use the one
        // ActiveObjects import.
        return importOsgiService(ActiveObjects.class);
    }

    @Bean
    public ApplicationProperties applicationProperties() {
        return importOsgiService(ApplicationProperties.class);
    }

    @Bean
    public BandanaManager bandanaManager() {
        return importOsgiService(BandanaManager.class);
    }

    /**
     * The suppression only silences an IDE autowiring inspection and has no runtime effect. The
     * empty destroyMethod turns off Spring's inferred destroy callback, so closing this plugin's
     * context does not call a close or shutdown method on a cache manager that belongs to the
     * host.
     */
    @SuppressWarnings("SpringJavaAutowiringInspection")
    @Bean(destroyMethod = "")
    public CacheManager cacheManager() {
        return importOsgiService(CacheManager.class);
    }

    @Bean
    public CommentManager commentManager() {
        return importOsgiService(CommentManager.class);
    }

    @Bean
    public ContentService contentService() {
        return importOsgiService(ContentService.class);
    }

    @Bean
    public ContentPropertyService contentPropertyService() {
        return importOsgiService(ContentPropertyService.class);
    }

    @Bean
    public ConfluenceIndexer confluenceIndexer() {
        return importOsgiService(ConfluenceIndexer.class);
    }

    @Bean
    public ConfluenceSidManager confluenceSidManager() {
        return importOsgiService(ConfluenceSidManager.class);
    }

    @Bean
    public ContentTemplateService contentTemplateService() {
        return importOsgiService(ContentTemplateService.class);
    }

    @Bean
    public ConfluenceAccessManager confluenceAccessManager() {
        return importOsgiService(ConfluenceAccessManager.class);
    }

    @Bean
    public ContentRestrictionService contentRestrictionService() {
        return importOsgiService(ContentRestrictionService.class);
    }

    @Bean
    public ContentEntityManager contentEntityManager() {
        return importOsgiService(ContentEntityManager.class);
    }

    @Bean
    public DateFormatService dateFormatService() {
        return importOsgiService(DateFormatService.class);
    }

    @Bean
    public DataSourceFactory dataSourceFactory() {
        return importOsgiService(DataSourceFactory.class);
    }

    @Bean
    public DraftManager draftManager() {
        return importOsgiService(DraftManager.class);
    }

    /**
     * The bean is named editConverter, not editorConverter, and any lookup by name has to use this
     * spelling.
     */
    @Bean
    public EditorConverter editConverter() {
        return importOsgiService(EditorConverter.class);
    }

    @Bean
    public EventPublisher eventPublisher() {
        return importOsgiService(EventPublisher.class);
    }

    @Bean
    public FragmentTransformer fragmentTransformer() {
        return importOsgiService(FragmentTransformer.class);
    }

    @Bean
    public FormatSettingsManager formatSettingsManager() {
        return importOsgiService(FormatSettingsManager.class);
    }

    @Bean
    public I18NBeanFactory i18NBeanFactory() {
        return importOsgiService(I18NBeanFactory.class);
    }

    @Bean
    public LabelManager labelManager() {
        return importOsgiService(LabelManager.class);
    }

    @Bean
    public LocaleManager localeManager() {
        return importOsgiService(LocaleManager.class);
    }

    @Bean
    public LicenseService licenseService() {
        return importOsgiService(LicenseService.class);
    }

    @Bean
    public LocalNotificationService localNotificationService() {
        return importOsgiService(LocalNotificationService.class);
    }

    @Bean
    public MultiQueueTaskManager multiQueueTaskManager() {
        return importOsgiService(MultiQueueTaskManager.class);
    }

    @Bean
    public OperationService operationService() {
        return importOsgiService(OperationService.class);
    }

    @Bean
    public PageManager pageManager() {
        return importOsgiService(PageManager.class);
    }

    @Bean
    public PersonService personService() {
        return importOsgiService(PersonService.class);
    }

    @Bean
    public PluginAccessor pluginAccessor() {
        return importOsgiService(PluginAccessor.class);
    }

    @Bean
    public PermissionManager permissionManager() {
        return importOsgiService(PermissionManager.class);
    }

    @Bean
    public PageTemplateManager pageTemplateManager() {
        return importOsgiService(PageTemplateManager.class);
    }

    @Bean
    public PluginLicenseManager pluginLicenseManager() {
        return importOsgiService(PluginLicenseManager.class);
    }

    @Bean
    public PluginSettingsFactory pluginSettingsFactory() {
        return importOsgiService(PluginSettingsFactory.class);
    }

    @Bean
    public PredefinedSearchBuilder predefinedSearchBuilder() {
        return importOsgiService(PredefinedSearchBuilder.class);
    }

    @Bean
    public RenderedContentCleaner renderedContentCleaner() {
        return importOsgiService(RenderedContentCleaner.class);
    }

    @Bean
    public SpaceManager spaceManager() {
        return importOsgiService(SpaceManager.class);
    }

    @Bean
    public SpaceService spaceService() {
        return importOsgiService(SpaceService.class);
    }

    @Bean
    public SearchManager searchManager() {
        return importOsgiService(SearchManager.class);
    }

    @Bean
    public SpacePermissionManager spacePermissionManager() {
        return importOsgiService(SpacePermissionManager.class);
    }

    @Bean
    public TransactionTemplate transactionTemplate() {
        // This import is also one of the three arguments to the migration listener at the top of
        // the class, matched by type.
        return importOsgiService(TransactionTemplate.class);
    }

    @Bean
    public UserAccessor userAccessor() {
        // Passed to the migration listener together with the transaction template. Removing this
        // bean would leave that constructor argument unresolved and stop the context from
        // starting.
        return importOsgiService(UserAccessor.class);
    }

    @Bean
    public UserSettingsService userSettingsService() {
        return importOsgiService(UserSettingsService.class);
    }

    @Bean
    public VelocityHelperService velocityHelperService() {
        return importOsgiService(VelocityHelperService.class);
    }

    @Bean
    public WebResourceManager webResourceManager() {
        return importOsgiService(WebResourceManager.class);
    }

    @Bean
    public WikiStyleRenderer wikiStyleRenderer() {
        return importOsgiService(WikiStyleRenderer.class);
    }

    @Bean
    public XhtmlContent xhtmlContent() {
        return importOsgiService(XhtmlContent.class);
    }

    @Bean
    public XmlEventReaderFactory xmlEventReaderFactory() {
        // This and the other XML factory and writer beans down to the end of the class are plain
        // imports. Each one exposes the host's instance to the scanned classes, and none is built
        // or configured here.
        return importOsgiService(XmlEventReaderFactory.class);
    }

    @Bean
    public XmlStreamWriterTemplate xmlStreamWriterTemplate() {
        return importOsgiService(XmlStreamWriterTemplate.class);
    }

    @Bean
    public XMLEventFactoryProvider xmlEventFactoryProvider() {
        return importOsgiService(XMLEventFactoryProvider.class);
    }

    @Bean
    public XmlOutputFactory xmlOutputFactory() {
        // Last of the imports. Adding another host service follows the same shape: one @Bean
        // method returning importOsgiService for the interface, named as injection by name should
        // see it.
        return importOsgiService(XmlOutputFactory.class);
    }
}
