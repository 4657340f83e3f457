// Stand-in for Confluence's custom content: the plugins' content types (content-type modules) and their objects.
package standin;

import com.atlassian.confluence.content.ContentType;
import com.atlassian.confluence.content.CustomContentEntityObject;
import com.atlassian.confluence.content.CustomContentManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionDelegate;
import com.atlassian.user.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

public class CustomContents implements CustomContentManager {
    private final Map<String, ContentType> types = new ConcurrentHashMap<>();
    private final Contents contents;

    static {
        PluginLoader.MODULES.put("content-type", CustomContents::contentType);
    }

    public CustomContents(Contents contents) {
        this.contents = contents;
    }

    /** A content-type module: its class is the ContentType; its objects are known by "pluginKey:moduleKey". */
    private static void contentType(Plugin plugin, Element element) {
        ContentType type = (ContentType) plugin.create(plugin.loadClass(element.getAttribute("class")));
        String key = plugin.key + ":" + element.getAttribute("key");
        plugin.modules.put(element.getAttribute("key"), type);
        Host.get().service(CustomContents.class).types.put(key, type);
    }

    public CustomContentEntityObject newPluginContentEntityObject(String contentModuleKey) {
        if (!types.containsKey(contentModuleKey)) {
            throw new IllegalArgumentException("No content type " + contentModuleKey);
        }
        CustomContentEntityObject content = new CustomContentEntityObject();
        content.setPluginModuleKey(contentModuleKey);
        return content;
    }

    public void saveContentEntity(CustomContentEntityObject obj, SaveContext saveContext) {
        contents.saveContentEntity(obj, null, saveContext);
    }

    public CustomContentEntityObject getById(long id) {
        ContentEntityObject content = contents.getById(id);
        return content instanceof CustomContentEntityObject && !content.isDeleted() ? (CustomContentEntityObject) content : null;
    }

    public ContentType typeOf(CustomContentEntityObject content) {
        return types.get(content.getPluginModuleKey());
    }

    /** Whether the search index takes the content: custom content (and its attachments) only as its type's adapter says. */
    public boolean isIndexable(ContentEntityObject content) {
        ContentEntityObject owner = content instanceof Attachment ? ((Attachment) content).getContainer() : content;
        if (!(owner instanceof CustomContentEntityObject)) {
            return true;
        }
        ContentType type = typeOf((CustomContentEntityObject) owner);
        return type != null && type.getContentAdapter().isIndexable((CustomContentEntityObject) owner, true);
    }

    /** What the content type's permission delegate allows. */
    @SuppressWarnings("unchecked")
    public boolean hasPermission(User user, Permission permission, CustomContentEntityObject content) {
        ContentType type = typeOf(content);
        if (type == null) {
            return false;
        }
        PermissionDelegate<Object> delegate = type.getPermissionDelegate();
        if (permission == Permission.VIEW) {
            return delegate.canView(user, content);
        }
        if (permission == Permission.EDIT) {
            return delegate.canEdit(user, content);
        }
        if (permission == Permission.REMOVE) {
            return delegate.canRemove(user, content);
        }
        if (permission == Permission.EXPORT) {
            return delegate.canExport(user, content);
        }
        if (permission == Permission.SET_PERMISSIONS) {
            return delegate.canSetPermissions(user, content);
        }
        return delegate.canAdminister(user, content);
    }
}
