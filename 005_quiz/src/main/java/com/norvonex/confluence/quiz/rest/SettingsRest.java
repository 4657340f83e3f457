/*
 * REST resource under the settings path: administrators store which groups and users get the
 * plugin's CREATE permission and which are coauthors, and any caller can ask two yes/no questions.
 * Both POST endpoints share the isConfluenceAdmin gate, which reads the user bound to the current
 * request thread. A caller who fails the gate gets 403 and nothing is written. The GET endpoints
 * have no gate and return a bare boolean as the JSON body.
 */
package com.norvonex.confluence.quiz.rest;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.norvonex.confluence.quiz.ao.entity.settings.AbstractPermission;
import com.norvonex.confluence.quiz.ao.service.settings.CQPermissionService;
import com.norvonex.confluence.quiz.ao.service.settings.CoauthorService;
import com.norvonex.confluence.quiz.manager.CQPermissionHelper;
import com.norvonex.confluence.quiz.manager.LicenseManager;

import java.util.List;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("settings")
public class SettingsRest {

    private static final Logger log = LoggerFactory.getLogger(SettingsRest.class);

    /**
     * Collaborators are injected through the constructor and assigned once there.
     */
    private CQPermissionService cqPermissionService;
    private CoauthorService coauthorService;
    private PermissionManager permissionManager;
    private CQPermissionHelper cqPermissionHelper;
    private LicenseManager licenseManager;

    public SettingsRest(CQPermissionService cqPermissionService,
                        CoauthorService coauthorService,
                        PermissionManager permissionManager,
                        CQPermissionHelper cqPermissionHelper,
                        LicenseManager licenseManager) {
        this.cqPermissionService = cqPermissionService;
        this.permissionManager = permissionManager;
        this.coauthorService = coauthorService;
        this.cqPermissionHelper = cqPermissionHelper;
        this.licenseManager = licenseManager;
    }

    @POST
    @Path("permissions")
    @XsrfProtectionExcluded
    @Produces({MediaType.APPLICATION_JSON})
    public Response setGlobalPermissions(@FormParam("groups") List<String> groups,
                                         @FormParam("users") List<String> users) {
        // The groups and users lists come from repeated form fields of those names.
        if (isConfluenceAdmin()){
            // The two lists are stored in separate calls, groups first and then users, both at the
            // CREATE level.
            cqPermissionService.setGroups(groups, AbstractPermission.CREATE);
            cqPermissionService.setUsers(users, AbstractPermission.CREATE);
            return Response.ok().build();
        }
        else {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
    }


    @POST
    @Path("coauthors")
    @XsrfProtectionExcluded
    @Produces({MediaType.APPLICATION_JSON})
    public Response setCoauthors(@FormParam("groups") List<String> groups,
                                 @FormParam("users") List<String> users) {
        if (isConfluenceAdmin()) {
            // Unlike permissions, coauthor groups and users are handed over together in a single
            // call.
            coauthorService.setCoauthors(groups, users);
            return Response.ok().build();
        } else {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
    }

    @GET
    @Path("check-user-access-to-cq-entities")
    @XsrfProtectionExcluded
    @Produces({MediaType.APPLICATION_JSON})
    public Response checkUserAccessToCQEntities() {
        // No admin check here, so any caller may ask. The helper's boolean is returned directly as
        // the response entity.
        return Response.ok(cqPermissionHelper.isUserHasAccessToCQEntities()).build();
    }

    @GET
    @Path("check-dc-license")
    @XsrfProtectionExcluded
    @Produces({MediaType.APPLICATION_JSON})
    public Response checkDcLicense() {
        return Response.ok(licenseManager.isDataCenter()).build();
    }

    private boolean isConfluenceAdmin(){
        // The user comes from the thread-local set for this request, so the check only means
        // something while handling a request. What happens for an anonymous caller is decided by
        // the permission manager.
        return permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.get());
    }

}
