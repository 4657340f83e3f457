/*
 * Exposes the plugin's REST calls under the service path, turning form or query parameters into
 * calls on injected managers and services. Guarded endpoints check the caller through
 * PermissionHelper first: view rights to cache export HTML, edit rights to change macro
 * parameters, delete export data or insert macros, and admin rights for settings and instance
 * cleaning. The save endpoints share one pattern, mapping request fields to macro parameter names
 * and passing them to MacroManager.updateParams with the page id, macro name and macro id.
 * Instance cleaning runs as a POST that starts a background thread and a GET that reads its
 * status.
 */
package com.norvonex.confluence.plugin.tablefilter.rest;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.importexport.DefaultExportContext;
import com.atlassian.confluence.importexport.ImportExportException;
import com.atlassian.confluence.importexport.ImportExportManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.util.ProgressMeter;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.user.User;
import com.norvonex.confluence.plugin.tablefilter.ao.service.DefaultInsertMacroSettingsService;
import com.norvonex.confluence.plugin.tablefilter.ao.service.InsertMacroSettingsService;
import com.norvonex.confluence.plugin.tablefilter.ao.service.SettingsService;
import com.norvonex.confluence.plugin.tablefilter.ao.service.TFACExportService;
import com.norvonex.confluence.plugin.tablefilter.cache.CleanerCache;
import com.norvonex.confluence.plugin.tablefilter.cache.ExportCache;
import com.norvonex.confluence.plugin.tablefilter.manager.InstanceCleaner;
import com.norvonex.confluence.plugin.tablefilter.manager.LicenseManager;
import com.norvonex.confluence.plugin.tablefilter.manager.MacroManager;
import com.norvonex.confluence.plugin.tablefilter.manager.PageUpdater;
import com.norvonex.confluence.plugin.tablefilter.manager.PermissionHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AnonymousAllowed
@Path("service")
public class RestService {
    private static final Logger log = LoggerFactory.getLogger(RestService.class);

    /**
     * Receives export HTML together with the caller's user name, table id and page id from export.
     */
    private ExportCache cache;
    private MacroManager macroManager;
    private SettingsService settingsService;
    private PermissionHelper permissionHelper;
    private LicenseManager licenseManager;
    private WebResourceManager webResourceManager;
    private InstanceCleaner instanceCleaner;
    private CleanerCache cleanerCache;
    private ImportExportManager importExportManager;
    private PageUpdater pageUpdater;
    private InsertMacroSettingsService insertMacroSettingsService;
    /**
     * Stores export HTML per page and table id, with a hash, for the multi-page export calls.
     */
    private TFACExportService exportService;

    public RestService(ExportCache cache, MacroManager macroManager, SettingsService settingsService,
                       PermissionHelper permissionHelper, LicenseManager licenseManager,
                       WebResourceManager webResourceManager, InstanceCleaner instanceCleaner,
                       CleanerCache cleanerCache, ImportExportManager importExportManager,
                       PageUpdater pageUpdater, InsertMacroSettingsService insertMacroSettingsService,
                       TFACExportService exportService) {
        this.cache = cache;
        this.macroManager = macroManager;
        this.settingsService = settingsService;
        this.permissionHelper = permissionHelper;
        this.licenseManager = licenseManager;
        this.webResourceManager = webResourceManager;
        this.instanceCleaner = instanceCleaner;
        this.cleanerCache = cleanerCache;
        this.importExportManager = importExportManager;
        this.pageUpdater = pageUpdater;
        this.insertMacroSettingsService = insertMacroSettingsService;
        this.exportService = exportService;
    }

    /**
     * Caches table HTML sent from a page for the current user. The three lists are parallel: entry
     * i of ids, pageIds and htmls describes one table, so pageIds and htmls must be at least as
     * long as ids or the loop throws IndexOutOfBoundsException; with no ids nothing is cached.
     */
    @ReadOnlyAccessAllowed
    @POST
    @Path("export")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response export(@FormParam("pageIds") List<Long> pageIds,
                           @FormParam("ids") List<String> ids, @FormParam("htmls") List<String> htmls) {

        // Read once before the loop; every cached entry is filed under this user name.
        String userName = AuthenticatedUserThreadLocal.getUsername();
        for (int i = 0; i < ids.size(); i++) {
            // Entries on pages the caller cannot view are skipped silently, and the response is
            // still 200.
            if (permissionHelper.canView(pageIds.get(i))) {
                cache.addHtml(userName, ids.get(i), pageIds.get(i), htmls.get(i));
            }
        }

        return Response.ok().build();
    }

    /**
     * Stores one table's HTML with its hash through the export service when the caller can view
     * the page; like export it answers 200 even when the check fails and nothing is stored.
     */
    @ReadOnlyAccessAllowed
    @POST
    @Path("export/multi-page")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response exportMultiplePages(@FormParam("pageId") Long pageId,
                                        @FormParam("id") String id,
                                        @FormParam("html") String html,
                                        @FormParam("hash") Integer hash) {
        if (permissionHelper.canView(pageId)) {
            exportService.set(pageId, id, html, hash);
        }
        return Response.ok().build();
    }

    /**
     * Removes stored export HTML for one table; unlike storing, removal needs edit rights, and a
     * failed check still returns 200.
     */
    @ReadOnlyAccessAllowed
    @DELETE
    @Path("export/multi-page")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteExportMultiplePages(@FormParam("pageId") Long pageId,
                                              @FormParam("id") String id) {
        if (permissionHelper.canEdit(pageId)) {
            exportService.delete(pageId, id);
        }
        return Response.ok().build();
    }

    /**
     * Rewrites the parameters of the table-filter macro with the given id on the page.
     * Long.valueOf throws NumberFormatException for a missing or non-numeric pageId before any
     * check runs.
     */
    @POST
    @Path("save-tf")
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveTF(@FormParam("pageId") String pageId,
                           @FormParam("id") String id,
                           @FormParam("column") String column,
                           @FormParam("userfilter") String userfilter,
                           @FormParam("numberfilter") String numberfilter,
                           @FormParam("datefilter") String datefilter,
                           @FormParam("iconfilter") String iconfilter,
                           @FormParam("globalfilter") String globalfilter,
                           @FormParam("columnhider") String columnhider,
                           @FormParam("defaults") String defaults,
                           @FormParam("width") String width,
                           @FormParam("inverse") String inverse,
                           @FormParam("order") String order,
                           @FormParam("labels") String labels,
                           @FormParam("datepattern") String datepattern
                           ) throws Exception {

        // Edit rights are checked before anything is written; a failure returns 403 and leaves the
        // macro untouched.
        if (!permissionHelper.canEdit(Long.valueOf(pageId))) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Several request fields are renamed on the way in: globalfilter to globalFilter,
        // columnhider to hideColumns, defaults to default and width to cell-width; the rest keep
        // their names, and absent fields go in as null values.
        Map<String, String> params = new HashMap<String, String>(8);
        params.put("column",column);
        params.put("userfilter",userfilter);
        params.put("numberfilter",numberfilter);
        params.put("datefilter",datefilter);
        params.put("iconfilter",iconfilter);
        params.put("globalFilter",globalfilter);
        params.put("hideColumns",columnhider);
        params.put("default", defaults);
        params.put("cell-width", width);
        params.put("inverse", inverse);
        params.put("order", order);
        params.put("labels", labels);
        params.put("datepattern", datepattern);

        // The macro name table-filter and the id select which macro on the page receives the map.
        macroManager.updateParams(pageId, "table-filter", id, params);
        return Response.ok().build();

    }

    /**
     * Same flow as saveTF for the pivot-table macro; showRawData is stored under the lower-case
     * key showrawdata.
     */
    @POST
    @Path("save-pivot")
    @Produces(MediaType.APPLICATION_JSON)
    public Response savePivot(@FormParam("pageId") String pageId,
                              @FormParam("id") String id,
                              @FormParam("column") String column,
                              @FormParam("row") String row,
                              @FormParam("aggregation") String aggregation,
                              @FormParam("type") String type,
                              @FormParam("showRawData") String showRawData,
                              @FormParam("version") String version) throws Exception {

        if (!permissionHelper.canEdit(Long.valueOf(pageId))) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        Map<String, String> params = new HashMap<String, String>(4);
        params.put("column", column);
        params.put("row", row);
        params.put("aggregation", aggregation);
        params.put("type", type);
        params.put("showrawdata", showRawData);
        params.put("version", version);

        macroManager.updateParams(pageId, "pivot-table", id, params);
        return Response.ok().build();
    }

    /**
     * Same flow for the table-chart macro: height and width become tfc-height and tfc-width,
     * lineSettings becomes line-settings, and innerLabels and is3D are stored under lower-case
     * keys.
     */
    @POST
    @Path("save-chart")
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveChart(@FormParam("pageId") String pageId,
                              @FormParam("id") String id,
                              @FormParam("column") String column,
                              @FormParam("aggregation") String aggregation,
                              @FormParam("type") String type,
                              @FormParam("height") String height,
                              @FormParam("width") String width,
                              @FormParam("hide") String hide,
                              @FormParam("version") String version,
                              @FormParam("colors") String colors,
                              @FormParam("pieKeys") String pieKeys,
                              @FormParam("interpolation") String interpolation,
                              @FormParam("lineSettings") String lineSettings,
                              @FormParam("innerLabels") String innerLabels,
                              @FormParam("is3D") Boolean is3D) throws Exception {

        if (!permissionHelper.canEdit(Long.valueOf(pageId))) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        Map<String, String> params = new HashMap<String, String>(5);
        params.put("column", column);
        params.put("aggregation", aggregation);
        params.put("type", type);
        params.put("tfc-height", height);
        params.put("tfc-width", width);
        params.put("hide", hide);
        params.put("version", version);
        params.put("colors", colors);
        params.put("pieKeys", pieKeys);
        params.put("interpolation", interpolation);
        params.put("line-settings", lineSettings);
        params.put("innerlabels", innerLabels);
        // The condition unboxes is3D, so a request without it throws NullPointerException; true is
        // stored as the text true and false as an empty string.
        params.put("is3d", is3D ? is3D.toString() : "");


        macroManager.updateParams(pageId, "table-chart", id, params);
        return Response.ok().build();
    }

    /**
     * Updates only the datepattern parameter of a table-chart macro, passing a one-entry map to
     * the same updateParams call that saveChart uses.
     */
    @POST
    @Path("save-chart/dateformat")
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveChartDateFormat(@FormParam("pageId") String pageId,
                                        @FormParam("id") String id,
                                        @FormParam("dateformat") String dateformat) throws Exception {

        if (!permissionHelper.canEdit(Long.valueOf(pageId))) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        Map<String, String> params = new HashMap<String, String>(5);
        params.put("datepattern", dateformat);

        macroManager.updateParams(pageId, "table-chart", id, params);
        return Response.ok().build();
    }

    /**
     * Saves the feature-discovery version for the current user name, which is the only input this
     * call uses.
     */
    @POST
    @Path("fd")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response setFeatureDiscoveryVersion() {
        settingsService.saveFDVersion(AuthenticatedUserThreadLocal.getUsername());
        return Response.ok().build();
    }

    /**
     * Admin-only switch; the enable field is passed on unchanged, as a string, to
     * setGoogleAnalyticsAccess.
     */
    @POST
    @Path("settings-g-a/enable")
    @Produces(MediaType.APPLICATION_JSON)
    public Response enableGoogleAnalytics(@FormParam("enable") String type) {
        if (!permissionHelper.isAdmin()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        settingsService.setGoogleAnalyticsAccess(type);
        return Response.ok().build();
    }

    /**
     * Returns the result of licenseManager.isActive() as the JSON body, e.g. true or false.
     */
    @XsrfProtectionExcluded
    @GET
    @Path("license")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLicense() {
        return Response.ok(licenseManager.isActive()).build();
    }

    /**
     * Returns the tags that load the web resource with the given key, with URLs built in
     * UrlMode.AUTO, as plain text.
     */
    @XsrfProtectionExcluded
    @GET
    @Path("load-resource")
    @Produces(MediaType.TEXT_PLAIN)
    public Response loadResource(@QueryParam("key") String key) {
        return Response.ok(webResourceManager.getResourceTags(key, UrlMode.AUTO)).build();
    }

    /**
     * Starts instance cleaning for admins, optionally after a full XML backup with attachments,
     * and returns the backup path, or an empty string when no backup was asked for.
     */
    @POST
    @Path("clean-confluence")
    @Produces(MediaType.TEXT_PLAIN)
    public Response cleanConfluence(@FormParam("backup") Boolean backup) {
        if (!permissionHelper.isAdmin()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // backup data
        String tempPath = "";
        // backup is unboxed here, so the form field must be present; a null value throws
        // NullPointerException.
        if (backup) {
            DefaultExportContext backupInstance = DefaultExportContext.getXmlBackupInstance();
            backupInstance.setExportAttachments(true);
            try {
                // The export runs inside the request, so the response waits for the whole backup
                // to finish.
                tempPath = importExportManager.exportAs(backupInstance, new ProgressMeter());
            } catch (ImportExportException e) {
                // A failed backup returns 500 before the cleaning thread is created, so cleaning
                // never starts without the requested backup.
                log.error("Failed to create backup", e);
                return Response.serverError().build();
            }
        }

        // clean Confluence
        final User user = AuthenticatedUserThreadLocal.getUser();
        // Cleaning runs on a new thread, so the response returns at once; progress is read back
        // through getCleaningStatus.
        new Thread(new Runnable() {
            @Override
            public void run() {
                instanceCleaner.clean(user);
            }
        }).start();

        return Response.ok(tempPath).build();
    }

    /**
     * Admin-only poll that returns whatever CleanerCache currently holds for the cleaning started
     * by cleanConfluence.
     */
    @GET
    @Path("clean-confluence")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCleaningStatus() {
        if (!permissionHelper.isAdmin()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        return Response.ok(cleanerCache.get()).build();
    }


    /**
     * Admins may add an entry of any type with any key; other logged-in users may add only
     * PERSONAL_TYPE entries. For PERSONAL_TYPE the posted key is discarded in favour of the
     * caller's own user key, so a non-admin can only affect their own entry. A missing type throws
     * NullPointerException at type.equals.
     */
    @POST
    @Path("insert-macro-permission/add")
    @Produces(MediaType.APPLICATION_JSON)
    public Response addInsertMacroPermission(@FormParam("type") Integer type, @FormParam("key") String key) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (!permissionHelper.isAdmin()
                && !(type.equals(DefaultInsertMacroSettingsService.PERSONAL_TYPE) && user != null)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        if (type.equals(DefaultInsertMacroSettingsService.PERSONAL_TYPE)) {
            // Replaces the posted key for admins too, e.g. an admin posting PERSONAL_TYPE with
            // another user's key still changes their own entry.
            key = user.getKey().getStringValue();
        }
        insertMacroSettingsService.set(key, type);
        return Response.ok().build();
    }

    /**
     * Mirrors addInsertMacroPermission with the same permission rule and key replacement, then
     * removes the entry instead of setting it.
     */
    @POST
    @Path("insert-macro-permission/remove")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeInsertMacroPermission(@FormParam("type") Integer type, @FormParam("key") String key) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (!permissionHelper.isAdmin()
                && !(type.equals(DefaultInsertMacroSettingsService.PERSONAL_TYPE) && user != null)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        if (type.equals(DefaultInsertMacroSettingsService.PERSONAL_TYPE)) {
            key = user.getKey().getStringValue();
        }
        insertMacroSettingsService.remove(key, type);
        return Response.ok().build();
    }

    /**
     * Inserts a macro into a page for users with edit rights. The page version, container fields
     * and the two numbers are passed unchanged to PageUpdater.insertMacro, and a false result from
     * it becomes a 500 response.
     */
    @POST
    @Path("insert")
    @Produces(MediaType.APPLICATION_JSON)
    public Response insert(@FormParam("pageId") Long pageId,
                           @FormParam("pageVersion") Integer pageVersion,
                           @FormParam("macroName") String macroName,
                           @FormParam("containerType") String containerType,
                           @FormParam("container") String container,
                           @FormParam("number") Integer number,
                           @FormParam("tableNumber") Integer tableNumber
    ) throws XMLStreamException, CloneNotSupportedException {

        if (!permissionHelper.canEdit(pageId)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        if (pageUpdater.insertMacro(pageId, pageVersion, macroName, containerType, container, number, tableNumber)) {
            return Response.ok().build();
        } else {
            return Response.serverError().build();
        }
    }
}
