/*
 * Scheduled Quartz job that asks TFACExportService to delete unused export data. The deletion runs
 * inside a SAL transaction, so each run's work shares a single transaction, and the callback's
 * null return is discarded.
 */
package com.norvonex.confluence.plugin.tablefilter.job;

import com.atlassian.quartz.jobs.AbstractJob;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.norvonex.confluence.plugin.tablefilter.ao.service.TFACExportService;

import org.quartz.JobExecutionContext;

public class ExportCleanerJob extends AbstractJob {
    private TransactionTemplate transactionTemplate;
    private TFACExportService exportService;

    public ExportCleanerJob(TFACExportService exportService, TransactionTemplate transactionTemplate) {
        this.exportService = exportService;
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public void doExecute(JobExecutionContext jobExecutionContext) {
        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                exportService.deleteUnused();
                return null;
            }
        });
    }
}
