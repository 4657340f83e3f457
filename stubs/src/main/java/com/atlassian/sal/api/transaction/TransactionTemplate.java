// Stand-in for the SAL API: the host service that runs a callback inside a transaction.
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {
    <T> T execute(TransactionCallback<T> action);
}
