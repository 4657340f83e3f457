/*
 * Holds a status set for REST exchange with mutable name, owner, parent, view type and width, and
 * a fixed isEmpty flag. Equality and hashing use only the id, while natural ordering compares
 * names ignoring case, so two sets with different ids but equal names sort as equal.
 */
package com.norvonex.confluence.handy.macros.rest.status.entity;

import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;

import lombok.Getter;
import lombok.Setter;

public class StatusSetRestEntity implements Comparable<StatusSetRestEntity> {

    @Getter
    @Setter
    @XmlElement(name = "id")
    private int id;

    @Getter
    @Setter
    @XmlElement(name = "name")
    private String name;

    @Getter
    @Setter
    @XmlElement(name = "owner")
    private String owner;

    @Getter
    @Setter
    @XmlElement(name = "parent")
    private Integer parent;

    /**
     * Final with only a getter, so it is fixed at construction and may be null.
     */
    @Getter
    @XmlElement(name = "isEmpty")
    private final Boolean isEmpty;

    @Getter
    @Setter
    @XmlElement(name = "viewType")
    private Integer viewType;

    @Getter
    @Setter
    @XmlElement(name = "width")
    private Integer width;

    /**
     * Builds a placeholder with the name "unknown", view type 0 and every other optional field
     * null.
     */
    public StatusSetRestEntity(final int id) {
        this(id, "unknown", null, null, null, 0, null);
    }

    public StatusSetRestEntity(final int id, final String name, final String owner, final Integer parent, final Boolean isEmpty, final Integer viewType, Integer width) {
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.parent = parent;
        this.isEmpty = isEmpty;
        // A null view type becomes 0, so the getter returns null only if the setter later stores
        // null.
        this.viewType = viewType == null ? 0 : viewType;
        this.width = width;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StatusSetRestEntity that = (StatusSetRestEntity) o;

        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public int compareTo(StatusSetRestEntity entity) {
        // Throws NullPointerException when either name is null, which the placeholder constructor
        // avoids by setting "unknown".
        return this.name.compareToIgnoreCase(entity.name);
    }
}
