/*
 * Turns a wiki-style link into the Attachment it names, in the context of the content being
 * rendered. The link is resolved by the container's migration link resolver. When it points to an
 * attachment, the container page or blog post is looked up by space and title and checked for VIEW
 * permission for the thread's current user before the file is fetched by name.
 */
package com.norvonex.confluence.plugin.tablefilter.manager;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.migration.LinkResolver;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.AttachmentResourceIdentifier;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.BlogPostResourceIdentifier;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.PageResourceIdentifier;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.ResourceIdentifier;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.Link;
import com.atlassian.spring.container.LazyComponentReference;

public class WikiLinkResolver {

  private PageManager pageManager;

  /**
   * Both collaborators are looked up by bean name on first use rather than passed to the
   * constructor.
   */
  private LazyComponentReference<LinkResolver> xhtmlMigrationLinkResolver = new LazyComponentReference<>("xhtmlMigrationLinkResolver");

  private LazyComponentReference<PermissionManager> permissionManager = new LazyComponentReference<>("permissionManager");

  public WikiLinkResolver(PageManager pageManager) {
    this.pageManager = pageManager;
  }

  public Attachment getAttachment(String wikiLink, ConversionContext context) {
    Link link = xhtmlMigrationLinkResolver.get().resolve(wikiLink, context.getPageContext());

    if (link.getDestinationResourceIdentifier() instanceof AttachmentResourceIdentifier) {
      AttachmentResourceIdentifier ri = (AttachmentResourceIdentifier) link.getDestinationResourceIdentifier();
      String name = ri.getFilename();

      AbstractPage page = getAbstractPage(context, ri.getAttachmentContainerResourceIdentifier());
      // An unknown container, or one the user cannot view, gives null instead of an attachment.
      if (page == null || !permissionManager.get().hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, page)) {
        return null;
      }
      return page.getAttachmentNamed(name);
    }
    // For any destination that is not an attachment, the whole link text is used unchanged as an
    // attachment name on the entity being rendered.
    return context.getEntity().getAttachmentNamed(wikiLink);
  }

  private AbstractPage getAbstractPage(ConversionContext context, ResourceIdentifier ri) {
    // The identifier's space key wins over the context's; with none, the title is looked up in the
    // space being rendered. Containers that are neither pages nor blog posts give null.
    String spaceKey = context.getSpaceKey();
    if (ri instanceof PageResourceIdentifier) {
      PageResourceIdentifier pri = (PageResourceIdentifier) ri;
      if (pri.getSpaceKey() != null) {
        spaceKey = pri.getSpaceKey();
      }
      return pageManager.getPage(spaceKey, pri.getTitle());
    } else if (ri instanceof BlogPostResourceIdentifier) {
      BlogPostResourceIdentifier bri = (BlogPostResourceIdentifier) ri;
      if (bri.getSpaceKey() != null) {
        spaceKey = bri.getSpaceKey();
      }
      return pageManager.getBlogPost(spaceKey, bri.getTitle(), bri.getPostingDay());
    } else {
      return null;
    }
  }

}
