package com.norvonex.confluence.extra.cipe.model;

/**
 * Represents Confluence space in global settings.
 *
 */
public class CipeSpace {
    /**
     * The state is expected to hold DefaultCipeSettingsManager's ENABLE or DISABLE string. It is
     * not checked here, and any other value is read as disabled.
     */
    private String state;
    private String key;
    private String name;

    /**
     * Constructor.
     *
     * @param state The stored value in bandana
     * @param key The key of the related space
     * @param name The name of the related space
     */
    public CipeSpace(String state, String key, String name) {
        this.state = state;
        this.key = key;
        this.name = name;
    }

    public String getState() {
        return state;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /**
     * Sets the CIPE state.
     *
     * @param state The new state
     */
    public void setState(String state) {
        this.state = state;
    }
}
