// Stand-in for SAL: the application's properties (the plugins call none of its members).
package com.atlassian.sal.api;

public interface ApplicationProperties {
}
