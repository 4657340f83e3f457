// Stand-in for the Atlassian core API: a queued piece of work.
package com.atlassian.core.task;

public interface Task {
    void execute() throws Exception;
}
