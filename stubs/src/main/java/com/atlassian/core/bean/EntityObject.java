// Stand-in for the Atlassian core API: base of the host's persistent objects.
package com.atlassian.core.bean;

import java.io.Serializable;
import java.util.Date;

public class EntityObject implements Cloneable, Serializable {
    private long id;
    private Date creationDate;
    private Date lastModificationDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((EntityObject) o).id == id && id != 0;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
