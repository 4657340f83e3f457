// Stand-in for the Create Content plugin: pages made from blueprints.
package com.atlassian.confluence.plugins.createcontent.actions;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.spaces.Space;

public interface BlueprintManager {
    /** The blueprint's index page in the space, made on first call, under the space's home page. */
    Page createAndPinIndexPage(ContentBlueprint blueprint, Space space);
}
