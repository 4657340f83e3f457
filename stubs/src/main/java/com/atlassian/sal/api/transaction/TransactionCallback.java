// Stand-in for the SAL API: work to run inside a transaction.
package com.atlassian.sal.api.transaction;

@FunctionalInterface
public interface TransactionCallback<T> {
    T doInTransaction();
}
