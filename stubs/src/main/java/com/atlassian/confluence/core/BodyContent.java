// Stand-in for Confluence: the body of a piece of content, in storage format.
package com.atlassian.confluence.core;

import java.io.Serializable;

public class BodyContent implements Serializable, Cloneable {
    private String body;

    public BodyContent() {
        this("");
    }

    public BodyContent(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public BodyContent clone() {
        return new BodyContent(body);
    }
}
