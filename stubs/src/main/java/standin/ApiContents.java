// Stand-in for Confluence's Java API services: content, spaces, content properties, restrictions, templates and operations, as the current user may see them.
package standin;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentBody;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.content.template.ContentTemplate;
import com.atlassian.confluence.api.model.content.template.ContentTemplateId;
import com.atlassian.confluence.api.model.link.Link;
import com.atlassian.confluence.api.model.link.LinkType;
import com.atlassian.confluence.api.model.permissions.OperationCheckResult;
import com.atlassian.confluence.api.model.permissions.OperationKey;
import com.atlassian.confluence.api.model.permissions.Target;
import com.atlassian.confluence.api.model.validation.ValidationError;
import com.atlassian.confluence.api.model.validation.ValidationResult;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.api.service.content.template.ContentTemplateService;
import com.atlassian.confluence.api.service.exceptions.BadRequestException;
import com.atlassian.confluence.api.service.exceptions.ConflictException;
import com.atlassian.confluence.api.service.exceptions.NotFoundException;
import com.atlassian.confluence.api.service.exceptions.PermissionException;
import com.atlassian.confluence.api.service.permissions.ContentRestrictionService;
import com.atlassian.confluence.api.service.permissions.OperationService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public class ApiContents implements ContentService, ContentRestrictionService, OperationService, PageTemplateManager {
    private final Contents contents;
    private final Permissions permissions;
    /** Content properties by content id and key. */
    private final Map<Long, Map<String, JsonContentProperty>> properties = new ConcurrentHashMap<>();

    ApiContents(Contents contents, Permissions permissions) {
        this.contents = contents;
        this.permissions = permissions;
    }

    /** The API model of a piece of content (of any version): a historical version has the id of its latest. */
    public Content toContent(ContentEntityObject ceo) {
        ContentEntityObject latest = ceo.getLatestVersion();
        ContentStatus status = ceo.isDeleted() ? ContentStatus.TRASHED : ceo.isDraft() ? ContentStatus.DRAFT
                : ceo.isLatestVersion() ? ContentStatus.CURRENT : ContentStatus.HISTORICAL;
        List<Content> ancestors = new ArrayList<>();
        if (latest instanceof Page) {
            for (Page ancestor : ((Page) latest).getAncestors()) {
                ancestors.add(Content.builder(ContentType.PAGE, ContentId.of(ancestor.getId())).title(ancestor.getTitle()).build());
            }
        }
        Map<LinkType, Link> links = new ConcurrentHashMap<>();
        links.put(LinkType.WEB_UI, new Link(LinkType.WEB_UI, latest.getUrlPath()));
        if (ceo instanceof Attachment) {
            links.put(LinkType.DOWNLOAD, new Link(LinkType.DOWNLOAD, ((Attachment) ceo).getDownloadPath()));
        }
        Content.ContentBuilder builder = Content.builder(ContentType.valueOf(ceo.getType()), ContentId.of(latest.getId()))
                .title(ceo.getTitle()).status(status).ancestors(ancestors).links(links)
                .version(Version.builder().number(ceo.getVersion()).message(ceo.getVersionComment()).build());
        SpaceContentEntityObject owner = spaceOwner(ceo);
        if (owner != null && owner.getSpace() != null) {
            builder.space(toSpace(owner.getSpace()));
        }
        if (ceo.getBodyAsString() != null) {
            builder.body(ContentBody.contentBodyBuilder().representation(ContentRepresentation.STORAGE).value(ceo.getBodyAsString()).build());
        }
        return builder.build();
    }

    private static SpaceContentEntityObject spaceOwner(ContentEntityObject ceo) {
        ContentEntityObject owner = ceo instanceof Comment ? ((Comment) ceo).getContainer()
                : ceo instanceof Attachment ? ((Attachment) ceo).getContainer() : ceo;
        return owner instanceof SpaceContentEntityObject ? (SpaceContentEntityObject) owner.getLatestVersion() : null;
    }

    public Space toSpace(com.atlassian.confluence.spaces.Space space) {
        return new Space(space.getKey(), space.getName(), Map.of(LinkType.WEB_UI, new Link(LinkType.WEB_UI, space.getUrlPath())));
    }

    private boolean mayView(ContentEntityObject ceo) {
        return permissions.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, ceo.getLatestVersion());
    }

    private ContentEntityObject entity(ContentId id) {
        ContentEntityObject ceo = contents.getById(id.asLong());
        return ceo == null ? null : ceo.getLatestVersion();
    }

    /**
     * Expansions are ignored here: every Content this finder returns carries its space, ancestors,
     * version and storage body, whereas Confluence fills only the expanded fields and leaves the
     * others collapsed.
     */
    public ContentFinder find(Expansion... expansions) {
        return new Finder();
    }

    /** Finds the latest versions (or one version) of content the current user may view. */
    private final class Finder implements ContentFinder {
        private final List<Predicate<ContentEntityObject>> criteria = new ArrayList<>();
        private List<ContentStatus> statuses = List.of(ContentStatus.CURRENT);
        private ContentId id;
        private Integer version;

        public ContentFinder withStatus(ContentStatus... statuses) {
            this.statuses = Arrays.asList(statuses);
            return this;
        }

        public ContentFinder withAnyStatus() {
            statuses = null;
            return this;
        }

        public ContentFinder withId(ContentId id) {
            this.id = id;
            return this;
        }

        public ContentFinder withIdAndVersion(ContentId id, int version) {
            this.id = id;
            this.version = version;
            return this;
        }

        public ContentFinder withType(ContentType type) {
            criteria.add(ceo -> ContentType.valueOf(ceo.getType()).equals(type));
            return this;
        }

        public ContentFinder withSpace(Space... spaces) {
            criteria.add(ceo -> {
                SpaceContentEntityObject owner = spaceOwner(ceo);
                return owner != null && owner.getSpace() != null
                        && Arrays.stream(spaces).anyMatch(s -> s.getKey().equals(owner.getSpace().getKey()));
            });
            return this;
        }

        public ContentFinder withTitle(String title) {
            criteria.add(ceo -> title.equals(ceo.getTitle()));
            return this;
        }

        public ContentFinder withCreatedDate(LocalDate date) {
            criteria.add(ceo -> ceo.getCreationDate() != null
                    && date.equals(ceo.getCreationDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate()));
            return this;
        }

        public ContentFinder withContainer(Content container) {
            criteria.add(ceo -> {
                ContentEntityObject of = ceo instanceof Attachment ? ((Attachment) ceo).getContainer()
                        : ceo instanceof Comment ? ((Comment) ceo).getContainer() : null;
                return of != null && of.getLatestVersion().getId() == container.getId().asLong();
            });
            return this;
        }

        public Optional<Content> fetch() {
            List<ContentEntityObject> candidates = new ArrayList<>();
            if (id != null) {
                ContentEntityObject latest = entity(id);
                if (latest != null) {
                    candidates.addAll(version == null ? List.of(latest) : contents.versionsOf(latest));
                }
            } else {
                candidates.addAll(contents.all());
            }
            for (ContentEntityObject ceo : candidates) {
                Content content = toContent(ceo);
                if ((version == null || ceo.getVersion() == version) && (statuses == null || statuses.contains(content.getStatus()))
                        && criteria.stream().allMatch(c -> c.test(ceo)) && mayView(ceo)) {
                    return Optional.of(content);
                }
            }
            return Optional.empty();
        }
    }

    /** Saves a new version of content: the version number must be the next one; title and storage body are taken. */
    public Content update(Content content) {
        ContentEntityObject ceo = entity(content.getId());
        if (ceo == null || !mayView(ceo)) {
            throw new NotFoundException("No content with id " + content.getId());
        }
        if (!permissions.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, ceo)) {
            throw new PermissionException("Not permitted to update content " + content.getId());
        }
        if (content.getVersion() == null || content.getVersion().getNumber() != ceo.getVersion() + 1) {
            throw new ConflictException("Version must be incremented on update. Current version is: " + ceo.getVersion());
        }
        ContentBody body = content.getBody().get(ContentRepresentation.STORAGE);
        contents.update(ceo, content.getTitle(), body == null ? ceo.getBodyAsString() : body.getValue(), content.getVersion().getMessage());
        return toContent(ceo);
    }

    /** Valid for content the current user may view; otherwise the error says whether the content exists. */
    public Validator validator() {
        return id -> {
            ContentEntityObject ceo = entity(id);
            String error = ceo == null ? "No content with id " + id : mayView(ceo) ? null : "Not permitted to view content " + id;
            return new ValidationResult() {
                public boolean isValid() {
                    return error == null;
                }

                public Iterable<ValidationError> getErrors() {
                    return error == null ? List.of() : List.of(() -> () -> error);
                }
            };
        };
    }

    /** Read and update of content as the permissions give them; of a space, viewing and administering it. */
    public List<OperationCheckResult> getAvailableOperations(Target target) {
        Object object = target.getModelObject();
        Object on = object instanceof Content ? entity(((Content) object).getId())
                : object instanceof Space ? contents.getSpace(((Space) object).getKey()) : null;
        List<OperationCheckResult> operations = new ArrayList<>();
        if (on != null && permissions.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, on)) {
            operations.add(() -> OperationKey.READ);
            Permission update = on instanceof com.atlassian.confluence.spaces.Space ? Permission.ADMINISTER : Permission.EDIT;
            if (permissions.hasPermission(AuthenticatedUserThreadLocal.get(), update, on)) {
                operations.add(() -> OperationKey.UPDATE);
            }
        }
        return operations;
    }

    /** The stand-in has no page templates. */
    public PageTemplate getPageTemplate(long id) {
        return null;
    }

    /** Spaces the current user may view. */
    public final class Spaces implements SpaceService {
        /**
         * As with content, expansions are ignored in this stub, and each fetched Space carries
         * only its key, name and web UI link, whatever was asked for.
         */
        public SpaceFinder find(Expansion... expansions) {
            return new SpaceFinder() {
                private final List<String> keys = new ArrayList<>();

                public SpaceFinder withKeys(String... spaceKeys) {
                    keys.addAll(Arrays.asList(spaceKeys));
                    return this;
                }

                public Optional<Space> fetch() {
                    return contents.getAllSpaces().stream()
                            .filter(space -> keys.isEmpty() || keys.contains(space.getKey()))
                            .filter(space -> permissions.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, space))
                            .findFirst().map(ApiContents.this::toSpace);
                }
            };
        }
    }

    /** Content templates: the stand-in has none. */
    public final class Templates implements ContentTemplateService {
        public TemplateFinder find(Expansion... expansions) {
            return new TemplateFinder() {
                public TemplateFinder withId(ContentTemplateId id) {
                    return this;
                }

                public ContentTemplate fetchOrNull() {
                    return null;
                }
            };
        }
    }

    /** JSON properties on content the current user may view; changing them needs edit permission, and a new version number. */
    public final class Properties implements ContentPropertyService {
        /**
         * Expansions are ignored in this stub, so a fetched property always comes with its full
         * content and version, unlike Confluence, where the content and version of a property are
         * filled only when expanded.
         */
        public ContentPropertyFinder find(Expansion... expansions) {
            return new ContentPropertyFinder() {
                private ContentId contentId;
                private String key;

                public ContentPropertyFinder withContentId(ContentId id) {
                    contentId = id;
                    return this;
                }

                public ContentPropertyFinder withPropertyKey(String propertyKey) {
                    key = propertyKey;
                    return this;
                }

                public Optional<JsonContentProperty> fetch() {
                    ContentEntityObject ceo = entity(contentId);
                    if (ceo == null || !mayView(ceo)) {
                        return Optional.empty();
                    }
                    return Optional.ofNullable(properties.getOrDefault(ceo.getId(), Map.of()).get(key));
                }
            };
        }

        public JsonContentProperty create(JsonContentProperty property) {
            ContentEntityObject ceo = editable(property);
            Map<String, JsonContentProperty> of = properties.computeIfAbsent(ceo.getId(), id -> new ConcurrentHashMap<>());
            if (of.containsKey(property.getKey())) {
                throw new ConflictException("Content " + ceo.getId() + " already has a property " + property.getKey());
            }
            return put(of, ceo, property, 1);
        }

        public JsonContentProperty update(JsonContentProperty property) {
            ContentEntityObject ceo = editable(property);
            Map<String, JsonContentProperty> of = properties.computeIfAbsent(ceo.getId(), id -> new ConcurrentHashMap<>());
            JsonContentProperty current = of.get(property.getKey());
            if (current == null) {
                throw new NotFoundException("Content " + ceo.getId() + " has no property " + property.getKey());
            }
            if (property.getVersion() == null || property.getVersion().getNumber() != current.getVersion().getNumber() + 1) {
                throw new ConflictException("Version must be incremented on update. Current version is: " + current.getVersion().getNumber());
            }
            return put(of, ceo, property, property.getVersion().getNumber());
        }

        public void delete(JsonContentProperty property) {
            ContentEntityObject ceo = editable(property);
            if (properties.getOrDefault(ceo.getId(), Map.of()).remove(property.getKey()) == null) {
                throw new NotFoundException("Content " + ceo.getId() + " has no property " + property.getKey());
            }
        }

        private ContentEntityObject editable(JsonContentProperty property) {
            if (property.getContent() == null || property.getKey() == null) {
                throw new BadRequestException("A content property needs content and a key");
            }
            ContentEntityObject ceo = entity(property.getContent().getId());
            if (ceo == null || !mayView(ceo)) {
                throw new NotFoundException("No content with id " + property.getContent().getId());
            }
            if (!permissions.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, ceo)) {
                throw new PermissionException("Not permitted to change the properties of content " + ceo.getId());
            }
            return ceo;
        }

        private JsonContentProperty put(Map<String, JsonContentProperty> of, ContentEntityObject ceo, JsonContentProperty property,
                                        int version) {
            JsonContentProperty stored = JsonContentProperty.builder().content(toContent(ceo)).key(property.getKey())
                    .value(property.getValue()).version(Version.builder().number(version).build()).build();
            of.put(property.getKey(), stored);
            return stored;
        }
    }
}
