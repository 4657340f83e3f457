/*
 * Response body for a created task: its numeric id under "id" and its rendered markup under
 * "view".
 */
package com.norvonex.confluence.handy.macros.rest.task.entity;

import javax.xml.bind.annotation.XmlElement;

public class TaskRestEntity {
    @XmlElement(name = "id")
    private Integer id;

    @XmlElement(name = "view")
    private String view;

    public TaskRestEntity(Integer id, String view) {
        this.id = id;
        this.view = view;
    }
}
