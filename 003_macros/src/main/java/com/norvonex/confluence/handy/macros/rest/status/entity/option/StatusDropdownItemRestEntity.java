/*
 * Dropdown item of type "link" whose href stays the inherited empty string.
 */
package com.norvonex.confluence.handy.macros.rest.status.entity.option;

public class StatusDropdownItemRestEntity extends DropdownItemRestEntity {

    public StatusDropdownItemRestEntity(String content) {
        // Defaults to a non-interactive item.
        this(content, false);
    }

    public StatusDropdownItemRestEntity(String content, boolean interactive) {
        this.content = content;
        this.interactive = interactive;
        // Replaces the inherited empty type.
        this.type = "link";
    }
}
