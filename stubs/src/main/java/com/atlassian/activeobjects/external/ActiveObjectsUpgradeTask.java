// Stand-in for the ActiveObjects plugin API: a plugin's step that brings its AO data to a model version.
package com.atlassian.activeobjects.external;

public interface ActiveObjectsUpgradeTask {
    /** The model version the data has after this task ran. */
    ModelVersion getModelVersion();

    /** Runs the task; {@code currentVersion} is the model version stored before it. */
    void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}
