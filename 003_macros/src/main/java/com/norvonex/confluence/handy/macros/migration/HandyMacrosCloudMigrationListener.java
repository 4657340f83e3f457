/*
 * Exports the app's stored data through the cloud migration gateway when an app migration starts.
 * onStartAppMigration first uploads a statistics record, then status sets, statuses, macro maps
 * and macros in pages of CHUNK_SIZE rows. Each page is serialized to JSON with Jackson and stored
 * under a label that encodes its offset range, and an empty marker whose label carries the number
 * of data chunks sent comes last. Before upload, server page ids in macro maps and macros are
 * swapped for cloud page ids from the gateway, and personal status set names gain the owner's
 * account id. Database reads run inside TransactionTemplate, and uploads and id lookups are
 * retried through a fresh BackOffStrategyService per call.
 */
package com.norvonex.confluence.handy.macros.migration;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvonex.confluence.handy.macros.migration.ao.CloudMigrationDAO;
import com.norvonex.confluence.handy.macros.migration.dto.MigrationDataChunk;
import com.norvonex.confluence.handy.macros.migration.dto.MigrationDataStatistics;
import com.norvonex.confluence.handy.macros.migration.dto.MigrationMacro;
import com.norvonex.confluence.handy.macros.migration.dto.MigrationMacroMap;
import com.norvonex.confluence.handy.macros.migration.dto.MigrationStatus;
import com.norvonex.confluence.handy.macros.migration.dto.MigrationStatusSet;
import com.norvonex.confluence.handy.macros.migration.dto.MigrationStatusSetWithUser;
import com.norvonex.confluence.handy.macros.util.CollectionUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class HandyMacrosCloudMigrationListener implements DiscoverableListener {
    /**
     * Rows requested per DAO page, also reported in the statistics record, and the loop in
     * getAndSendData stops on the first page shorter than this. For example, 1200 rows are read as
     * 500, 500 and 200 and sent as three chunks, while exactly 1000 rows give 500, 500 and an
     * empty third page that is still uploaded and counted.
     */
    private static final int CHUNK_SIZE = 500;

    private final TransactionTemplate transactionTemplate;
    private final CloudMigrationDAO cloudMigrationDAO;
    /**
     * Built here rather than injected; every chunk body, the statistics record included, is
     * serialized with this default-configured mapper.
     */
    private final ObjectMapper objectMapper;
    private final UserAccessor userAccessor;

    public HandyMacrosCloudMigrationListener(
            TransactionTemplate transactionTemplate,
            CloudMigrationDAO cloudMigrationDAO,
            UserAccessor userAccessor) {
        this.transactionTemplate = transactionTemplate;
        this.cloudMigrationDAO = cloudMigrationDAO;
        this.userAccessor = userAccessor;
        this.objectMapper = new ObjectMapper();
    }

    /**
     * The steps run in a fixed order, and sentChunks adds up only the data chunks of the four
     * kinds, not the statistics record or the final marker. A CloudMigrationFailedException thrown
     * by any data provider leaves getAndSendData and lands in the catch below, so the remaining
     * kinds and the chunk marker are skipped and the method still returns normally after logging.
     */
    @Override
    public void onStartAppMigration(
            AppCloudMigrationGateway gateway,
            String transferId,
            MigrationDetailsV1 migrationDetails
    ) {
        log.warn("The Handy Macros migration has started. (transferID = {})", transferId);

        try {
            // 0. get data statistics
            log.warn("getAndSendMigrationDataStatistics");
            getAndSendMigrationDataStatistics(transferId, gateway);

            // 1. add status sets data
            log.warn("getAndSendStatusSets");
            int sentChunks = getAndSendStatusSets(transferId, gateway);

            // 2. add statuses data
            log.warn("getAndSendStatuses");
            sentChunks += getAndSendStatuses(transferId, gateway);

            // 3. add macro maps data
            log.warn("getAndSendMacroMaps");
            sentChunks += getAndSendMacroMaps(transferId, gateway);

            // 4. add various macro data
            log.warn("getAndSendMacros");
            sentChunks += getAndSendMacros(transferId, gateway);

            log.warn("sendChunkStatistics");
            // Sent after all data so that the count in its label covers every chunk uploaded
            // before it.
            sendChunkStatistics(transferId, gateway, sentChunks);

            log.warn("The Handy Macros migration has finished successfully. (transferID = {})", transferId);

        } catch (Throwable throwable) {
            log.error("The Handy Macros migration has failed. (transferID = {})", transferId, throwable);
        }
    }

    @Override
    public String getCloudAppKey() {
        // The same key is returned for the cloud side as for the server side below.
        return "com.norvonex.confluence.handy.macros";
    }

    @Override
    public String getServerAppKey() {
        return "com.norvonex.confluence.handy.macros";
    }

    @Override
    public Set<AccessScope> getDataAccessScopes() {
        // A new mutable HashSet is built on each call.
        return Stream.of(
                AccessScope.APP_DATA_UGC,
                AccessScope.APP_DATA_OTHER,
                AccessScope.PRODUCT_DATA_UGC,
                AccessScope.PRODUCT_DATA_OTHER,
                AccessScope.MIGRATION_TRACING_IDENTITY,
                AccessScope.MIGRATION_TRACING_PRODUCT
        ).collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Each count runs in its own transaction, so the four numbers are not read as one snapshot. If
     * the upload still fails after its retries, the error is only logged and the data steps go on.
     */
    private void getAndSendMigrationDataStatistics(
            String transferId,
            AppCloudMigrationGateway gateway
    ) {
        final String label = "data_statistics";

        int macroMaps = transactionTemplate.execute(cloudMigrationDAO::countMigrationMacrosMaps);
        int statusSets = transactionTemplate.execute(cloudMigrationDAO::countMigrationStatusSets);
        int statuses = transactionTemplate.execute(cloudMigrationDAO::countMigrationStatuses);
        int macros = transactionTemplate.execute(cloudMigrationDAO::countMigrationMacros);

        MigrationDataStatistics statistics = new MigrationDataStatistics(
                macroMaps, statusSets, statuses, macros, CHUNK_SIZE
        );

        try {
            createAppDataChunk(transferId, gateway, label, statistics);
        } catch (IOException e) {
            log.error("Couldn't send migration data statistics.");
        }
    }

    /**
     * Statuses are uploaded exactly as the DAO returns them; no id mapping is applied.
     */
    private int getAndSendStatuses(String transferId, AppCloudMigrationGateway gateway) {
        return getAndSendData(transferId, "statuses_%d-%d", gateway, offset -> {
            try {
                Collection<MigrationStatus> migrationStatuses = transactionTemplate.execute(
                        () -> cloudMigrationDAO.getMigrationStatuses(offset, CHUNK_SIZE)
                );

                // The size is the number of rows read for this offset, which getAndSendData uses
                // both for the label range and for deciding whether another page follows.
                return new MigrationDataChunk(migrationStatuses.size(), migrationStatuses);
            } catch (Throwable throwable) {
                log.error("Could not get and send data ", throwable);
                // Any failure, including a failed gateway lookup, is rethrown unchecked so that it
                // escapes getAndSendData and stops the whole migration in onStartAppMigration.
                throw new CloudMigrationFailedException("Something went wrong", throwable);
            }
        });
    }

    private int getAndSendStatusSets(String transferId, AppCloudMigrationGateway gateway) {
        return getAndSendData(transferId, "status-sets_%d-%d", gateway, offset -> {
            try {
                Collection<MigrationStatusSetWithUser> migrationStatusSetWithUsers = transactionTemplate.execute(
                        () -> cloudMigrationDAO.getMigrationStatusSets(offset, CHUNK_SIZE)
                );

                log.warn("MigrationStatusSetWithUser = {}", migrationStatusSetWithUsers.toString());

                // Renames owned sets and strips the owner key, so only id and name are uploaded.
                Collection<MigrationStatusSet> preparedMigrationStatusSets =
                        getPreparedMigrationStatusSets(transferId, gateway, migrationStatusSetWithUsers);

                log.warn(
                        "MigrationStatusSet = {}, size = {}, offset = {}.",
                        preparedMigrationStatusSets.toString(),
                        migrationStatusSetWithUsers.size(),
                        offset
                );

                // The count comes from the fetched rows rather than the prepared list, so the
                // offset moves by rows read from the database.
                return new MigrationDataChunk(migrationStatusSetWithUsers.size(), preparedMigrationStatusSets);
            } catch (Throwable throwable) {
                log.error("Could not get and send data ", throwable);
                throw new CloudMigrationFailedException("Something went wrong", throwable);
            }
        });
    }

    private int getAndSendMacroMaps(String transferId, AppCloudMigrationGateway gateway) {
        // Macro maps are rewritten in place so that each page id refers to the cloud page before
        // upload.
        return getAndSendData(transferId, "macro-maps_%d-%d", gateway, offset -> {
            try {
                Collection<MigrationMacroMap> migrationMacroMaps = transactionTemplate.execute(
                        () -> cloudMigrationDAO.getMigrationMacroMaps(offset, CHUNK_SIZE)
                );
                log.warn("BEFORE - MigrationMacroMap = {}", migrationMacroMaps.toString());

                Collection<MigrationMacroMap> preparedMigrationMacroMaps =
                        getPreparedMigrationMacroMaps(transferId, gateway, migrationMacroMaps);
                log.warn("AFTER - MigrationMacroMap = {}, size = {}, offset = {}",
                        preparedMigrationMacroMaps.toString(), migrationMacroMaps.size(), offset);

                return new MigrationDataChunk(migrationMacroMaps.size(), preparedMigrationMacroMaps);
            } catch (Throwable throwable) {
                log.error("Could not get and send data ", throwable);
                throw new CloudMigrationFailedException("Something went wrong", throwable);
            }
        });
    }

    private int getAndSendMacros(String transferId, AppCloudMigrationGateway gateway) {
        // Same flow as the macro maps, applied to the page id of each macro row.
        return getAndSendData(transferId, "macros_%d-%d", gateway, offset -> {
            try {
                Collection<MigrationMacro> migrationMacros = transactionTemplate.execute(
                        () -> cloudMigrationDAO.getMigrationMacros(offset, CHUNK_SIZE)
                );
                log.warn("BEFORE - MigrationMacro = {}", migrationMacros.toString());

                Collection<MigrationMacro> preparedMigrationMacros =
                        getPreparedMigrationMacros(transferId, gateway, migrationMacros);
                // The prepared list has one entry per input row, because the mapping step never
                // drops an element.
                log.warn("AFTER - MigrationMacro = {}, size = {}, offset = {}",
                        preparedMigrationMacros.toString(), preparedMigrationMacros.size(), offset);

                return new MigrationDataChunk(migrationMacros.size(), preparedMigrationMacros);
            } catch (Throwable throwable) {
                log.error("Could not get and send data ", throwable);
                throw new CloudMigrationFailedException("Something went wrong", throwable);
            }
        });
    }

    /**
     * Collects the distinct server page ids of this page, resolves them in one mapping request in
     * the confluence:page namespace, and then sets the cloud id on each input object itself. For
     * example, a row on page 12345 mapped to "987" leaves with 987, and a row whose page has no
     * mapping leaves with -1.
     */
    private Collection<MigrationMacroMap> getPreparedMigrationMacroMaps(
            String transferId,
            AppCloudMigrationGateway gateway,
            Collection<MigrationMacroMap> migrationMacroMaps) {
        Collection<Long> serverConfluencePageId = migrationMacroMaps
                .stream()
                .map(MigrationMacroMap::getConfluencePageId)
                .collect(Collectors.toSet());
        log.warn("ServerConfluencePageIds = {}", serverConfluencePageId);

        Map<String, String> cloudPageIdByServerPageId = getMappingByIdWithBackoff(
                gateway,
                transferId,
                "confluence:page",
                getUniqStringPageIds(serverConfluencePageId)
        );

        log.warn("cloudPageIdByServerPageId = {}", cloudPageIdByServerPageId);

        return migrationMacroMaps
                .stream()
                .map(migrationMacroMap -> {
                    String rawServerConfluencePageId = Long.toString(migrationMacroMap.getConfluencePageId());
                    // Gateway keys are decimal strings, so the lookup uses the same Long.toString
                    // form that getUniqStringPageIds produced.
                    String rawCloudConfluencePageId = cloudPageIdByServerPageId.get(rawServerConfluencePageId);

                    if (rawCloudConfluencePageId == null) {
                        migrationMacroMap.setConfluencePageId(-1L);
                        return migrationMacroMap;
                    }

                    // A non-numeric cloud id makes parseLong throw; the provider catch turns that
                    // into CloudMigrationFailedException and ends the run.
                    long cloudConfluencePageId = Long.parseLong(rawCloudConfluencePageId);
                    migrationMacroMap.setConfluencePageId(cloudConfluencePageId);
                    return migrationMacroMap;
                })
                .collect(Collectors.toList());
    }

    /**
     * Only sets with an owner user key are renamed, to "<name> personal (<accountId>)". Keys are
     * looked up as "confluence.userkey/<key>" in the identity:user namespace, and the returned map
     * is keyed by those same prefixed strings.
     */
    private Collection<MigrationStatusSet> getPreparedMigrationStatusSets(
            String transferId,
            AppCloudMigrationGateway gateway,
            Collection<MigrationStatusSetWithUser> migrationStatusSetWithUsers
    ) {
        String queryPrefix = "confluence.userkey/";

        Set<String> userKeys = migrationStatusSetWithUsers.stream()
                .map(MigrationStatusSetWithUser::getOwnerUserKey)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(userKey -> queryPrefix + userKey)
                .collect(Collectors.toSet());
        log.warn("userKeys = {}", userKeys);

        // When no set in this page has an owner, this is an empty map and no gateway call is made;
        // getUserAccountId is then never reached, because only owned sets call it.
        Map<String, String> userAccountIdByPrefixAndUserKey = getMappingByIdWithBackoff(
                gateway,
                transferId,
                "identity:user",
                userKeys
        );

        log.warn("userAccountIdByPrefixAndUserKey = {}", mapToString(userAccountIdByPrefixAndUserKey));

        // peek mutates each set before it is mapped, and it runs because collect consumes the
        // stream.
        return migrationStatusSetWithUsers.stream()
                .peek(migrationStatusSetWithUser -> {
                    migrationStatusSetWithUser.getOwnerUserKey().ifPresent(
                            userKey -> {
                                String selectorUserKey = queryPrefix + userKey;
                                // Misses are resolved through a fallback and written back into the
                                // same map, so an owner who appears several times in one page is
                                // resolved only once.
                                String userAccountId = getUserAccountId(
                                        transferId,
                                        gateway,
                                        userAccountIdByPrefixAndUserKey,
                                        selectorUserKey
                                );
                                migrationStatusSetWithUser.setName(
                                        String.format("%s personal (%s)", migrationStatusSetWithUser.getName(),
                                                userAccountId));
                            }
                    );
                })
                .map(set -> new MigrationStatusSet(set.getId(), set.getName()))
                .collect(Collectors.toList());
    }

    /**
     * Same flow as getPreparedMigrationMacroMaps, working on each macro's page id; unmapped pages
     * become -1.
     */
    private Collection<MigrationMacro> getPreparedMigrationMacros(
            String transferId,
            AppCloudMigrationGateway gateway,
            Collection<MigrationMacro> migrationMacros
    ) {
        Collection<Long> serverConfluencePageId = migrationMacros
                .stream()
                .map(MigrationMacro::getPageId)
                .collect(Collectors.toSet());
        log.warn("ServerConfluencePageIds = {}", serverConfluencePageId);

        Map<String, String> cloudPageIdByServerPageId = getMappingByIdWithBackoff(
                gateway,
                transferId,
                "confluence:page",
                getUniqStringPageIds(serverConfluencePageId)
        );
        log.warn("cloudPageIdByServerPageId = {}", cloudPageIdByServerPageId);

        return migrationMacros
                .stream()
                .map(migrationMacro -> {
                    String rawServerConfluencePageId = Long.toString(migrationMacro.getPageId());
                    String rawCloudConfluencePageId = cloudPageIdByServerPageId.get(rawServerConfluencePageId);

                    if (rawCloudConfluencePageId == null) {
                        migrationMacro.setPageId(-1L);
                        return migrationMacro;
                    }

                    long cloudConfluencePageId = Long.parseLong(rawCloudConfluencePageId);
                    migrationMacro.setPageId(cloudConfluencePageId);
                    return migrationMacro;
                })
                .collect(Collectors.toList());
    }

    /**
     * The marker's label is "chunks_N" and its body is one zero byte. This upload is not retried:
     * an IOException is only logged, and any other exception reaches the catch in
     * onStartAppMigration.
     */
    private void sendChunkStatistics(String transferId, AppCloudMigrationGateway gateway, int countChunks) {
        final String label = String.format("chunks_%d", countChunks);
        try {
            OutputStream appDataStream = gateway.createAppData(transferId, label);
            appDataStream.write(0);
            appDataStream.close();
        } catch (IOException e) {
            log.error("Cannot send a chunk statistic.");
        }
    }

    /**
     * Fetches pages from offset 0, uploads each one under labelPattern filled with the offset
     * range, and returns how many uploads succeeded. For example, with 1200 statuses the labels
     * are statuses_0-500, statuses_500-1000 and statuses_1000-1200, and the result is 3.
     */
    private int getAndSendData(
            String transferId,
            String labelPattern,
            AppCloudMigrationGateway gateway,
            Function<Integer, MigrationDataChunk> dataProvider) {
        int offset = 0;
        int sentChunks = 0;
        boolean allChunksSent = false;
        while (!allChunksSent) {
            MigrationDataChunk dataChunk = dataProvider.apply(offset);
            int chunkSize = dataChunk.getSize();
            String chunkLabel = String.format(labelPattern, offset, offset + chunkSize);
            log.warn("Chunk = {}", chunkLabel);

            try {
                createAppDataChunk(transferId, gateway, chunkLabel, dataChunk.getData());
                // offset and the counter move only after a successful upload. If a full page fails
                // after its retries, the next iteration asks the provider for the same offset
                // again; a short page that fails is logged and the loop ends without it.
                offset += chunkSize;
                ++sentChunks;
            } catch (IOException e) {
                log.error("Couldn't send chunk {}", chunkLabel);
            }

            // A short or empty page means the DAO has no more rows at or past this offset.
            if (chunkSize != CHUNK_SIZE) {
                allChunksSent = true;
            }
        }
        return sentChunks;
    }

    private void createAppDataChunk(
            String transferId,
            AppCloudMigrationGateway gateway,
            String chunkLabel,
            Object data
    ) throws IOException {
        // Each upload gets its own retry budget. When the budget runs out this method throws an
        // IOException, so callers do not count the chunk as sent.
        BackOffStrategyService backoff = new BackOffStrategyService();
        while (backoff.shouldRetry()) {
            try {
                OutputStream appDataStream = gateway.createAppData(transferId, chunkLabel);
                // The whole chunk is written as one JSON document under this label.
                appDataStream.write(objectMapper.writeValueAsBytes(data));
                appDataStream.close();
                // Marks the strategy as done before leaving, so shouldRetry would also end the
                // loop without the return.
                backoff.doNotRetry();

                log.warn("Data sent. Chunk = {}", chunkLabel);
                return;
            } catch (Throwable throwable) {
                log.error("Couldn't send app's data.", throwable);
                // Any Throwable, a serialization error included, uses up one attempt from this
                // call's budget.
                backoff.errorOccurred();
            }
        }
        // Reached only when the strategy allows no further attempts and no upload has succeeded.
        throw new IOException(String.format("Couldn't send app's data. Chunk = %s", chunkLabel));
    }

    /**
     * Returns the account id for selectorUserKey from the prepared map. On a miss it loads the
     * server user by bare key and asks the gateway for the mapping of "email/<email>". The result,
     * or "unknown accountID" when either step finds nothing, is stored back into the map for the
     * rest of this page.
     */
    private String getUserAccountId(
            String transferId,
            AppCloudMigrationGateway gateway,
            Map<String, String> userAccountIdByPrefixAndUserKey,
            String selectorUserKey
    ) {
        return userAccountIdByPrefixAndUserKey.computeIfAbsent(
                selectorUserKey,
                // the selector is "confluence.userkey/<user key>", the user lookup needs the bare key
                key -> Optional.ofNullable(userAccessor.getUserByKey(new UserKey(key.substring(key.indexOf('/') + 1))))
                        .map(user -> {
                            // Reaching this point means the user-key mapping held no entry for
                            // this owner, even though the server user exists.
                            log.error(
                                    "HANDY MACROS - MIGRATION. Could not get user account id BY USERKEY for user key=" +
                                            "{}, full name={}, email={}, transferId={}.",
                                    user.getKey().getStringValue(),
                                    user.getFullName(),
                                    user.getEmail(),
                                    transferId
                            );

                            String selectorEmail = "email/" + user.getEmail();
                            // A lookup that still fails after its retries throws
                            // CloudMigrationFailedException. That exception leaves the stream in
                            // getPreparedMigrationStatusSets and aborts the migration through the
                            // provider catch.
                            Map<String, String> accountIdByEmail = getMappingByIdWithBackoff(
                                    gateway,
                                    transferId,
                                    "identity:user",
                                    Collections.singleton(selectorEmail)
                            );

                            String emailAccountId = accountIdByEmail.get(selectorEmail);

                            if (emailAccountId == null) {
                                log.error(
                                        "HANDY MACROS - MIGRATION. Could not get user account id BY EMAIL for " +
                                                "user key={}, full name={}, email={}, transferId={}.",
                                        user.getKey().getStringValue(),
                                        user.getFullName(),
                                        user.getEmail(),
                                        transferId
                                );
                                // This placeholder is cached and ends up inside the set name, so
                                // an unresolved owner gives "<name> personal (unknown accountID)".
                                return "unknown accountID";
                            }
                            return emailAccountId;
                        })
                        .orElseGet(() -> {
                            log.error(
                                    "HANDY MACROS - MIGRATION. Could not get CONFLUENCE user BY USERKEY key={}, " +
                                            "selectorUserKey={}, transferId={}.",
                                    key,
                                    selectorUserKey,
                                    transferId
                            );
                            return "unknown accountID";
                        }));
    }

    /**
     * An empty id set returns an empty immutable map without calling the gateway. Otherwise the
     * whole batched lookup is repeated on any failure, and each attempt starts with a fresh result
     * map. Once the strategy stops allowing retries, an unchecked exception is thrown.
     */
    private Map<String, String> getMappingByIdWithBackoff(
            AppCloudMigrationGateway gateway,
            String transferId,
            String namespace,
            Set<String> ids) {
        if (ids.isEmpty()) {
            return Collections.emptyMap();
        }
        BackOffStrategyService backoff = new BackOffStrategyService();
        while (backoff.shouldRetry()) {
            try {
                return getBatchedMappingById(gateway, transferId, namespace, ids);
            } catch (Throwable throwable) {
                log.error("Couldn't get mappings (transferId={}, namespace={}).", transferId, namespace, throwable);
                backoff.errorOccurred();
            }
        }
        throw new CloudMigrationFailedException(
                String.format("Couldn't get mappings (transferId=%s, namespace=%s).", transferId, namespace));
    }

    /**
     * Requests the mappings in batches of at most 100 identifiers.
     */
    private Map<String, String> getBatchedMappingById(
            AppCloudMigrationGateway gateway,
            String transferId,
            String namespace,
            Set<String> ids) {
        // Splitting keeps each gateway request within the batch limit, and every batch result is
        // merged into one map keyed by the original ids.
        List<Collection<String>> batches = CollectionUtil.splitCollection(ids, 100);
        // The capacity of twice the id count means one entry per id stays under the default 0.75
        // load factor without a resize.
        Map<String, String> mappingsById = new HashMap<>(ids.size() * 2);

        for (Collection<String> batch : batches) {
            // Each batch is copied into a HashSet because the gateway call takes a Set.
            mappingsById.putAll(gateway.getMappingById(transferId, namespace, new HashSet<>(batch)));
        }

        return mappingsById;
    }

    /**
     * Converts ids to decimal strings and drops duplicates, matching the string keys the mapping
     * lookups use.
     */
    private Set<String> getUniqStringPageIds(Collection<Long> confluencePageIds) {
        return confluencePageIds.stream()
                .map(Object::toString)
                .collect(Collectors.toSet());
    }

    /**
     * Formats the map as "{k1=v1, k2=v2}" in key-set iteration order for logging.
     */
    private String mapToString(Map<String, String> map) {
        return map.keySet().stream()
                .map(key -> key + "=" + map.get(key))
                .collect(Collectors.joining(", ", "{", "}"));
    }
}
