/*
 * Keeps the String hashCode of each evaluation support entitlement number in a set held in Bandana
 * storage under one fixed key, with a cached reference in front of it. Every read goes through the
 * cached set. storeLicense adds to that same set and then writes it back. Since only hash codes
 * are kept, two different numbers with equal hash codes count as one.
 */
package com.norvonex.confluence.handy.macros.license.dao.impl;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.cache.CachedReference;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.norvonex.confluence.handy.macros.license.dao.LicenseDao;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class DefaultLicenseDao implements LicenseDao {
    public static final String LICENSE_STORE_KEY = "com.atlassian.confluence.plugins.confluence-inline:build";

    private final BandanaManager bandanaManager;
    private final BandanaContext bandanaContext;
    private final CachedReference<Set<Integer>> licenseCache;

    public DefaultLicenseDao(BandanaManager bandanaManager, CacheManager cacheManager) {
        this.bandanaManager = bandanaManager;

        this.bandanaContext = new ConfluenceBandanaContext();

        // The reference is named after this class and fills itself from getAllLicensesFromStore
        // when empty. It is remote and replicated by copy, so each cluster node holds its own copy
        // of the set.
        this.licenseCache = cacheManager.getCachedReference(
                getClass().getName(),
                this::getAllLicensesFromStore,
                new CacheSettingsBuilder()
                        .remote()
                        .replicateViaCopy()
                        .maxEntries(20)
                        .build());
    }

    @Override
    public boolean isLicenseStored(String sen) {
        // The lookup is by hash code, so the caller must pass a non-null number.
        return this.getAllLicenses().contains(sen.hashCode());
    }

    @Override
    public void storeLicense(String sen) {
        Set<Integer> licenseCache = this.getAllLicenses();
        // Adds to the set returned by the cache and then persists that whole set under the store
        // key.
        licenseCache.add(sen.hashCode());
        this.bandanaManager.setValue(this.bandanaContext, LICENSE_STORE_KEY, licenseCache);
    }

    @Override
    public int getEvalSenNumber() {
        return this.getAllLicenses().size();
    }

    private Set<Integer> getAllLicensesFromStore() {
        // The stored value is cast unchecked to a set of integers; nothing else here writes to
        // this key.
        Set<Integer> licenseStore = (Set<Integer>) this.bandanaManager
                .getValue(this.bandanaContext, LICENSE_STORE_KEY);

        // On first use nothing is stored, so an empty set is written straight away, which makes
        // later reads find a value and the evaluation count start at zero.
        if (Objects.isNull(licenseStore)) {
            // Need to create set of eval licenses
            licenseStore = new HashSet<>();
            this.bandanaManager.setValue(this.bandanaContext, LICENSE_STORE_KEY, licenseStore);
        }

        return licenseStore;
    }

    private Set<Integer> getAllLicenses() {
        return this.licenseCache.get();
    }
}
