// Stand-in for SAL: per-user settings (the plugins call none of its members).
package com.atlassian.sal.api.usersettings;

public interface UserSettingsService {
}
