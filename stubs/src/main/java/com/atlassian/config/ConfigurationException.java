// Stand-in for atlassian-config: the host's configuration could not be read.
package com.atlassian.config;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
