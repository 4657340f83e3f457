// Stand-in for the Confluence Java API: an operation the current user may do on a target.
package com.atlassian.confluence.api.model.permissions;

public interface OperationCheckResult {
    OperationKey getOperationKey();
}
