/*
 * Answers permission questions by combining Confluence's permission manager, access manager and
 * operation service, for a user given in the call or for the thread's authenticated user. Content
 * ids are resolved through the content manager into page content or a template. When neither is
 * found, a legacy draft with that id is checked instead. The content-id checks first refuse anyone
 * without Confluence use permission, and then treat a null id as allowed. Owner strings are read
 * as global, space-level or user-level, and the level decides which check applies.
 */
package com.norvonex.confluence.handy.macros.service.impl;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.template.ContentTemplate;
import com.atlassian.confluence.api.model.permissions.OperationKey;
import com.atlassian.confluence.api.model.permissions.Target;
import com.atlassian.confluence.api.service.permissions.OperationService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.DraftManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.User;
import com.norvonex.confluence.handy.macros.macro.reminder.dto.ConfluenceContent;
import com.norvonex.confluence.handy.macros.manager.ConfluenceContentManager;
import com.norvonex.confluence.handy.macros.manager.ConfluenceSpaceManager;
import com.norvonex.confluence.handy.macros.service.HandyPermissionService;
import com.norvonex.confluence.handy.macros.util.ConfigLevels;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

@Component
@RequiredArgsConstructor
public class DefaultHandyPermissionService implements HandyPermissionService {
    private final DraftManager draftManager;
    private final OperationService operationService;
    private final PermissionManager permissionManager;
    private final ConfluenceSpaceManager confluenceSpaceManager;
    private final ConfluenceAccessManager confluenceAccessManager;
    private final ConfluenceContentManager confluenceContentManager;


    @Override
    public boolean isOwnerPermitted(String owner) {

        // owner is dereferenced at once, so it must not be null. "global" is allowed only for
        // Confluence administrators.
        if (owner.equals("global")) {
            return isCurrentUserConfluenceAdmin();
        }
        // A space owner is allowed when the current user has the UPDATE operation on that space.
        // An unknown space key gives false.
        if (owner.startsWith("space:")) {
            String spaceKey = ConfigLevels.splitOwnerAndGetKey(owner);
            return confluenceSpaceManager.getSpaceByKey(spaceKey)
                    .map(space -> operationService.getAvailableOperations(Target.forModelObject(space)))
                    .map(operationCheckResults -> operationCheckResults.stream().anyMatch(operationCheckResult -> OperationKey.UPDATE.equals(operationCheckResult.getOperationKey())))
                    .orElse(FALSE);
        } else {
            // Any other owner is treated as a user owner: the key that ConfigLevels extracts must
            // equal the current user's key string.
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            String userKey = ConfigLevels.splitOwnerAndGetKey(owner);
            return user.getKey().getStringValue().equals(userKey);
        }
    }

    @Override
    public boolean isConfluenceAdmin(User user) {
        return permissionManager.isConfluenceAdministrator(user);
    }

    @Override
    public boolean hasUseConfluencePermission(User user) {

        return confluenceAccessManager.getUserAccessStatus(user).canUseConfluence();
    }

    @Override
    public boolean isCurrentUserWithoutConfluenceUsePermission() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return !confluenceAccessManager.getUserAccessStatus(user).canUseConfluence();
    }

    @Override
    public boolean hasEntityEditPermission(User user, @Nullable ContentEntityObject ceo) {
        // Operator precedence makes this null || (latest && canUse && EDIT). A null entity is
        // therefore allowed without any check, while an older version of an entity is always
        // refused.
        return ceo == null || ceo.isLatestVersion() && hasUseConfluencePermission(user) && hasPermission(user, Permission.EDIT, ceo);
    }

    @Override
    public boolean hasCurrentUserEntityEditPermission(@Nullable ContentEntityObject ceo) {
        return hasEntityEditPermission(AuthenticatedUserThreadLocal.get(), ceo);
    }

    @Override
    public boolean hasCurrentUserEntityReadPermission(@Nullable ContentEntityObject ceo) {
        // Unlike the edit check, reading needs neither the latest version nor a version check. A
        // null entity passes as long as the user may use Confluence.
        return hasPageReadPermission(AuthenticatedUserThreadLocal.get(), ceo);
    }

    @Override
    public boolean hasCurrentUserContentEditPermission(@Nullable Content content) {
        // The use-permission check comes before the null check. A null Content gives false here,
        // whereas a null id in the Long overload gives true.
        if (isCurrentUserWithoutConfluenceUsePermission()) {
            return FALSE;
        }
        if (Objects.isNull(content)) {
            return FALSE;
        }
        return hasUpdatePermission(content);
    }

    @Override
    public boolean hasCurrentUserContentEditPermission(@Nullable Long contentId) {
        if (isCurrentUserWithoutConfluenceUsePermission()) {
            return FALSE;
        }
        // A null id counts as allowed, but only after the use-permission check has passed.
        if (Objects.isNull(contentId)) {
            return TRUE;
        }

        // Found content or a template goes to the wrapper edit check. orElseGet defers the legacy
        // draft lookup, so it runs only when the id resolves to nothing.
        return confluenceContentManager.getConfluenceContent(contentId)
                .map(this::hasCurrentUserConfluenceContentEditPermission)
                .orElseGet(tryToFindLegacyDraftAndCheckEditPermission(contentId));
    }

    @Override
    public boolean hasCurrentUserContentReadPermission(@Nullable Long contentId) {
        if (isCurrentUserWithoutConfluenceUsePermission()) {
            return FALSE;
        }
        if (Objects.isNull(contentId)) {
            return TRUE;
        }
        // Same path as the Long edit check, but with view checks and a VIEW check on the legacy
        // draft.
        return confluenceContentManager.getConfluenceContent(contentId)
                .map(this::hasCurrentUserConfluenceContentReadPermission)
                .orElseGet(tryToFindLegacyDraftAndCheckReadPermission(contentId));
    }

    @Override
    public boolean hasCurrentUserSpaceReadPermission(String spaceKey) {
        // Readability is taken to mean the space manager returns the space. No separate permission
        // call is made here.
        return confluenceSpaceManager.getSpaceByKey(spaceKey).isPresent();
    }

    @Override
    public boolean hasCurrentUserConfluenceContentReadPermission(ConfluenceContent confluenceContent) {
        Optional<Content> contentOptional = confluenceContent.getContentOptional();
        Optional<ContentTemplate> contentTemplateOptional = confluenceContent.getContentTemplateOptional();

        // When the wrapper holds page content, it counts as readable with no further check.
        // Otherwise a template must be present and pass the template view check, and an empty
        // wrapper gives false.
        return contentOptional.map(content -> TRUE)
                .orElseGet(() -> contentTemplateOptional.isPresent() && hasCurrentUserContentTemplateViewPermission(contentTemplateOptional.get()));
    }

    @Override
    public boolean hasCurrentUserConfluenceContentEditPermission(ConfluenceContent confluenceContent) {
        Optional<Content> abstractPageOptional = confluenceContent.getContentOptional();
        Optional<ContentTemplate> contentTemplateOptional = confluenceContent.getContentTemplateOptional();

        // Page content goes to the Content edit overload, which applies the use-permission check
        // again. Otherwise the template edit check decides, and an empty wrapper gives false.
        return abstractPageOptional.map(this::hasCurrentUserContentEditPermission)
                .orElseGet(() -> contentTemplateOptional.isPresent() && hasCurrentUserContentTemplateEditPermission(contentTemplateOptional.get()));
    }

    private boolean isCurrentUserConfluenceAdmin() {
        return isConfluenceAdmin(AuthenticatedUserThreadLocal.get());
    }

    private boolean hasPageReadPermission(User user, @Nullable ContentEntityObject ceo) {
        // Both use permission and VIEW are needed. hasPermission lets a null entity through.
        return hasUseConfluencePermission(user) && hasPermission(user, Permission.VIEW, ceo);
    }

    private boolean hasPermission(User user, Permission permission, @Nullable ContentEntityObject ceo) {
        // A null entity short-circuits to true, so the permission manager only ever sees a
        // non-null entity here.
        return ceo == null || permissionManager.hasPermission(user, permission, ceo);
    }

    private boolean hasCurrentUserContentTemplateEditPermission(ContentTemplate contentTemplate) {
        // A template with no space is global, and only administrators may edit it. A space
        // template needs UPDATE on its space.
        if (isGlobalTemplate(contentTemplate)) {
            return isCurrentUserConfluenceAdmin();
        }
        return contentTemplate.space()
                .map(space -> operationService.getAvailableOperations(Target.forModelObject(space)))
                .map(operationCheckResults -> operationCheckResults.stream().anyMatch(operationCheckResult -> OperationKey.UPDATE.equals(operationCheckResult.getOperationKey())))
                .orElse(FALSE);
    }

    private boolean hasCurrentUserContentTemplateViewPermission(ContentTemplate contentTemplate) {
        // Same split as the edit check, but a space template needs only READ on its space. The
        // space test is done inline rather than through isGlobalTemplate.
        if (!contentTemplate.space().isPresent()) {
            return isCurrentUserConfluenceAdmin();
        }
        return contentTemplate.space()
                .map(space -> operationService.getAvailableOperations(Target.forModelObject(space)))
                .map(operationCheckResults -> operationCheckResults.stream().anyMatch(operationCheckResult -> OperationKey.READ.equals(operationCheckResult.getOperationKey())))
                .orElse(FALSE);
    }

    private boolean hasUpdatePermission(Content content) {
        // Edit rights on content mean that UPDATE is among the operations the operation service
        // lists for the current user on that content.
        return operationService.getAvailableOperations(Target.forModelObject(content)).stream()
                .anyMatch(operationCheckResult -> OperationKey.UPDATE.equals(operationCheckResult.getOperationKey()));
    }

    /**
     * Returned as a Supplier so the draft is fetched only when orElseGet needs it. The EDIT check
     * is then made on whatever getDraft returns for the id.
     */
    private Supplier<Boolean> tryToFindLegacyDraftAndCheckEditPermission(Long contentId) {
        return () -> {
            ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
            Draft draft = draftManager.getDraft(contentId);
            return permissionManager.hasPermission(currentUser, Permission.EDIT, draft);
        };
    }

    /**
     * Read counterpart of the legacy draft fallback. It checks VIEW on the draft found for the id.
     */
    private Supplier<Boolean> tryToFindLegacyDraftAndCheckReadPermission(Long contentId) {
        return () -> {
            ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
            Draft draft = draftManager.getDraft(contentId);
            return permissionManager.hasPermission(currentUser, Permission.VIEW, draft);
        };
    }

    /**
     * A template counts as global when it has no space.
     */
    private boolean isGlobalTemplate(ContentTemplate contentTemplate) {
        return !contentTemplate.space().isPresent();
    }
}
