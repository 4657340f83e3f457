/*
 * Four string fields, each serialized under its XmlElement name; Lombok generates the getters and
 * a constructor taking key, name, fullName and avatarUrl in that order.
 */
package com.norvonex.confluence.handy.macros.rest.entity;

import javax.xml.bind.annotation.XmlElement;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A Confluence user as the REST resources show it.
 */
@Getter
@AllArgsConstructor
public class UserRestEntity {

    @XmlElement(name = "key")
    private String key;

    @XmlElement(name = "name")
    private String name;

    @XmlElement(name = "fullName")
    private String fullName;

    @XmlElement(name = "avatarUrl")
    private String avatarUrl;
}
