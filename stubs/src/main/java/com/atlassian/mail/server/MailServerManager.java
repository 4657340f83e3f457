// Stand-in for the Atlassian mail library: the configured mail servers.
package com.atlassian.mail.server;

public interface MailServerManager {
    boolean isDefaultSMTPMailServerDefined();
}
