// Stand-in for the Create Content plugin: the items of the create dialog of a space.
package com.atlassian.confluence.plugins.createcontent.rest;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.DocumentationBean;
import com.atlassian.confluence.util.i18n.I18NBean;

import java.util.List;

public interface BlueprintWebItemService {
    /** One item per blueprint the user may create in the space, each with getBlueprintModuleCompleteKey and getContentBlueprintId. */
    List getCreateContentWebItems(Space space, I18NBean i18nBean, DocumentationBean documentationBean, ConfluenceUser user);
}
