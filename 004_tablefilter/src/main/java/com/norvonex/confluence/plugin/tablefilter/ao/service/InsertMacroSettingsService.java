/*
 * Insert-macro permission rows, found, added and removed by an integer type, or by key and type.
 */
package com.norvonex.confluence.plugin.tablefilter.ao.service;

import com.norvonex.confluence.plugin.tablefilter.ao.entity.InsertMacroSettings;

public interface InsertMacroSettingsService {
    InsertMacroSettings[] find(Integer type);

    InsertMacroSettings[] find(String key, Integer type);

    void set(String key, Integer type);

    void remove(String key, Integer type);
}
