package com.norvonex.confluence.plugin.tablefilter.ao.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.plugin.tablefilter.ao.entity.InsertMacroSettings;

import java.util.Objects;
import java.util.stream.Stream;

import net.java.ao.DBParam;
import net.java.ao.Query;

/**
 * Insert-macro rules: a GLOBAL row turns inserting off, an ANONYMOUS row denies anonymous users, a
 * PERSONAL row is a user's own opt-out, and GROUP and USER rows list who may insert.
 */
public class DefaultInsertMacroSettingsService implements InsertMacroSettingsService {

    /**
     * These numbers are what the TYPE column holds, so changing one reinterprets every row already
     * stored.
     */
    public static final Integer GLOBAL_TYPE = 0;
    public static final Integer ANONYMOUS_TYPE = 1;
    public static final Integer PERSONAL_TYPE = 2;
    public static final Integer GROUP_TYPE = 3;
    public static final Integer USER_TYPE = 4;

    private ActiveObjects ao;

    public DefaultInsertMacroSettingsService(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public InsertMacroSettings[] find(Integer type) {
        // Only the type is matched in SQL; TYPE is the column name AO derives from getType and
        // setType.
        return ao.find(InsertMacroSettings.class, Query.select().where("TYPE = ?", type));
    }

    /**
     * Keys are compared in Java, so a rule stored without a key is found with a null key.
     */
    @Override
    public InsertMacroSettings[] find(String key, Integer type) {
        return Stream.of(find(type)).filter(s -> Objects.equals(key, s.getKey())).toArray(InsertMacroSettings[]::new);
    }

    /**
     * Adds the rule unless it is already stored.
     */
    @Override
    public void set(String key, Integer type) {
        // Check then create: calling set twice in a row keeps a single row for the key and type.
        if (find(key, type).length == 0) {
            // KEY and TYPE are the AO column names for getKey and getType; the key may be null.
            ao.create(InsertMacroSettings.class, new DBParam("KEY", key), new DBParam("TYPE", type));
        }
    }

    @Override
    public void remove(String key, Integer type) {
        // Deletes every row that matches, so duplicate rules for the same key and type all go at
        // once.
        ao.delete(find(key, type));
    }
}
