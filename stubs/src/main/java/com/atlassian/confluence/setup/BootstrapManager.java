// Stand-in for Confluence: what the host knows from its start-up.
package com.atlassian.confluence.setup;

public interface BootstrapManager {
    String getWebAppContextPath();
}
