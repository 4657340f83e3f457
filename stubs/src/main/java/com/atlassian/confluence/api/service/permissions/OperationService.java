// Stand-in for the Confluence Java API: what the current user may do on a target.
package com.atlassian.confluence.api.service.permissions;

import com.atlassian.confluence.api.model.permissions.OperationCheckResult;
import com.atlassian.confluence.api.model.permissions.Target;

import java.util.List;

public interface OperationService {
    List<OperationCheckResult> getAvailableOperations(Target target);
}
