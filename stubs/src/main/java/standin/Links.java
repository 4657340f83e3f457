// Stand-in for Confluence's links: wiki link text to links, links to storage format and view, images of storage format.
package standin;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.migration.LinkResolver;
import com.atlassian.confluence.content.render.xhtml.migration.UrlResourceIdentifier;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.AttachmentContainerResourceIdentifier;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.AttachmentResourceIdentifier;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.BlogPostResourceIdentifier;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.PageResourceIdentifier;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.ResourceIdentifier;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.xhtml.api.EmbeddedImage;
import com.atlassian.confluence.xhtml.api.Link;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class Links implements LinkResolver {
    private static final Pattern BLOG = Pattern.compile("/(\\d{4})/(\\d{2})/(\\d{2})/(.+)");

    /**
     * The wiki link forms: [alias|]target, where target is a URL, [SPACE:]Title of a page, or
     * [SPACE:]/yyyy/mm/dd/Title of a blog post; either followed by ^file, or ^file alone for the content
     * being rendered, is an attachment of it.
     */
    public Link resolve(String linkText, PageContext pageContext) {
        String target = linkText.trim();
        if (target.startsWith("[") && target.endsWith("]")) {
            target = target.substring(1, target.length() - 1);
        }
        if (target.contains("|")) {
            target = target.substring(target.indexOf('|') + 1);
        }
        if (target.contains("://") || target.startsWith("mailto:")) {
            UrlResourceIdentifier url = new UrlResourceIdentifier(target);
            return () -> url;
        }
        int caret = target.indexOf('^');
        if (caret >= 0) {
            AttachmentContainerResourceIdentifier container = caret == 0 ? current(pageContext)
                    : (AttachmentContainerResourceIdentifier) resolve(target.substring(0, caret), pageContext).getDestinationResourceIdentifier();
            AttachmentResourceIdentifier attachment = new AttachmentResourceIdentifier(container, target.substring(caret + 1));
            return () -> attachment;
        }
        // Wiki markup's [~username] profile links and #anchor suffixes get no special handling in
        // this stub; such text is taken as a page title, whereas Confluence resolves them to a
        // user or an anchor.
        String spaceKey = null;
        int colon = target.indexOf(':');
        if (colon > 0) {
            spaceKey = target.substring(0, colon);
            target = target.substring(colon + 1);
        }
        Matcher blog = BLOG.matcher(target);
        ResourceIdentifier resource = blog.matches()
                ? new BlogPostResourceIdentifier(spaceKey, blog.group(4), new GregorianCalendar(Integer.parseInt(blog.group(1)),
                Integer.parseInt(blog.group(2)) - 1, Integer.parseInt(blog.group(3))))
                : new PageResourceIdentifier(spaceKey, target);
        return () -> resource;
    }

    /** The page or blog post being rendered, as the container of "^file" links. */
    private static AttachmentContainerResourceIdentifier current(PageContext pageContext) {
        ContentEntityObject entity = pageContext == null ? null : pageContext.getEntity();
        if (entity instanceof BlogPost) {
            Calendar day = Calendar.getInstance();
            day.setTime(entity.getCreationDate());
            return new BlogPostResourceIdentifier(pageContext.getSpaceKey(), entity.getTitle(), day);
        }
        return entity == null ? null : new PageResourceIdentifier(pageContext.getSpaceKey(), entity.getTitle());
    }

    /** A URL link as storage format. */
    public static String toStorage(Link link) {
        String url = ((UrlResourceIdentifier) link.getDestinationResourceIdentifier()).getUrl();
        return "<a href=\"" + Storage.escape(url) + "\">" + Storage.escape(url) + "</a>";
    }

    /** A link as a user sees it: an anchor to the page or blog post, or to # when there is none. */
    public static String toView(Link link, ConversionContext context) {
        ResourceIdentifier resource = link.getDestinationResourceIdentifier();
        if (resource instanceof UrlResourceIdentifier) {
            return toStorage(link);
        }
        ContentEntityObject target = find(resource, context == null ? null : context.getSpaceKey());
        String title = resource instanceof PageResourceIdentifier ? ((PageResourceIdentifier) resource).getTitle()
                : resource instanceof BlogPostResourceIdentifier ? ((BlogPostResourceIdentifier) resource).getTitle() : "";
        return "<a href=\"" + Storage.escape(target == null ? "#" : target.getUrlPath()) + "\">" + Storage.escape(title) + "</a>";
    }

    /** The page or blog post an identifier points at, in its own space or else the given one. */
    static ContentEntityObject find(ResourceIdentifier resource, String spaceKey) {
        Contents contents = Host.get().contents();
        if (resource instanceof PageResourceIdentifier) {
            PageResourceIdentifier page = (PageResourceIdentifier) resource;
            String key = page.getSpaceKey() != null ? page.getSpaceKey() : spaceKey;
            return key == null ? null : contents.findPage(key, page.getTitle());
        }
        if (resource instanceof BlogPostResourceIdentifier) {
            BlogPostResourceIdentifier post = (BlogPostResourceIdentifier) resource;
            String key = post.getSpaceKey() != null ? post.getSpaceKey() : spaceKey;
            LocalDate day = post.getPostingDay() == null ? null : LocalDate.of(post.getPostingDay().get(Calendar.YEAR),
                    post.getPostingDay().get(Calendar.MONTH) + 1, post.getPostingDay().get(Calendar.DAY_OF_MONTH));
            for (ContentEntityObject content : contents.all()) {
                if (content instanceof BlogPost && post.getTitle().equals(content.getTitle())
                        && ((BlogPost) content).getSpaceKey().equals(key) && (day == null
                        || day.equals(content.getCreationDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate()))) {
                    return content;
                }
            }
        }
        return null;
    }

    /** Reads an ac:image: an attachment (on the current content, or on a page or blog post) or a URL. */
    public static EmbeddedImage readImage(XMLEventReader reader) throws XhtmlException {
        try {
            String fileName = null;
            AttachmentContainerResourceIdentifier container = null;
            while (reader.hasNext()) {
                XMLEvent event = reader.nextEvent();
                if (!event.isStartElement()) {
                    continue;
                }
                StartElement element = event.asStartElement();
                switch (element.getName().getLocalPart()) {
                    case "url" -> {
                        UrlResourceIdentifier url = new UrlResourceIdentifier(attribute(element, "value"));
                        return () -> url;
                    }
                    case "attachment" -> fileName = attribute(element, "filename");
                    case "page" -> container = new PageResourceIdentifier(attribute(element, "space-key"),
                            attribute(element, "content-title"));
                    // The ri:posting-day attribute of ri:blog-post, which storage format uses to
                    // name a blog post's day, is not read here; the identifier always gets a null
                    // day, so find matches a post of that title and space from any day.
                    case "blog-post" -> container = new BlogPostResourceIdentifier(attribute(element, "space-key"),
                            attribute(element, "content-title"), null);
                    default -> { }
                }
            }
            if (fileName == null) {
                throw new XhtmlException("The image names no attachment or URL");
            }
            AttachmentResourceIdentifier attachment = new AttachmentResourceIdentifier(container, fileName);
            return () -> attachment;
        } catch (XMLStreamException e) {
            throw new XhtmlException(e);
        }
    }

    private static String attribute(StartElement element, String name) {
        var attribute = element.getAttributeByName(new javax.xml.namespace.QName("http://atlassian.com/resource/identifier", name, "ri"));
        return attribute == null ? null : attribute.getValue();
    }
}
