/*
 * Deployment kinds reported in analytics, picked from the license's Data Center flag.
 */
package com.norvonex.confluence.handy.macros.tracking;

public enum DeploymentType {

    SERVER,
    DATA_CENTER

}
