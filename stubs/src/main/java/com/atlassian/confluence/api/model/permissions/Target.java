// Stand-in for the Confluence Java API: what an operation is done on.
package com.atlassian.confluence.api.model.permissions;

public class Target {
    private final Object modelObject;

    private Target(Object modelObject) {
        this.modelObject = modelObject;
    }

    public static Target forModelObject(Object modelObject) {
        return new Target(modelObject);
    }

    public Object getModelObject() {
        return modelObject;
    }
}
