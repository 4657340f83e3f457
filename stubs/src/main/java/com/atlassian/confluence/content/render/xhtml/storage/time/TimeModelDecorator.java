// Stand-in for Confluence: sets the CSS classes of a date by how it stands to today.
package com.atlassian.confluence.content.render.xhtml.storage.time;

import com.atlassian.confluence.content.render.xhtml.model.time.Time;

public interface TimeModelDecorator {
    void decorate(Time time);
}
