// Stand-in for Confluence's Quartz 1 job support: the base of a plugin's job module (<job> run by a <trigger>).
package com.atlassian.quartz.jobs;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public abstract class AbstractJob implements Job {
    public final void execute(JobExecutionContext context) throws JobExecutionException {
        doExecute(context);
    }

    protected abstract void doExecute(JobExecutionContext context) throws JobExecutionException;
}
