/*
 * Runs as the Active Objects upgrade to model version 4. It first migrates the schema of four
 * tables, then pages through every comment row and writes a type value onto each comment and onto
 * the matching actual-page and resolved-page rows. The type is chosen the same way for every row:
 * TASK when a task entity references the talk id, otherwise SUGGESTION or TALK from the row's own
 * suggestion data. For each batch of up to 50 comments, the task lookup is built once and shared
 * by the three table updates.
 */
package com.norvonex.confluence.talk.ao.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.norvonex.confluence.talk.ao.entity.TalkActualPage;
import com.norvonex.confluence.talk.ao.entity.TalkComment;
import com.norvonex.confluence.talk.ao.entity.TalkResolvedPage;
import com.norvonex.confluence.talk.ao.entity.TaskEntity;
import com.norvonex.confluence.talk.entity.EntityType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddCommentTypeUpgradeTask implements ActiveObjectsUpgradeTask {
    private final Logger log = LoggerFactory.getLogger(AddCommentTypeUpgradeTask.class);
    /**
     * Batch size for comment paging; it also caps the bind placeholders in each IN clause at 50.
     */
    private static final int LIMIT = 50;

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("4");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.warn("Add talk type migration started");
        // The schema migration must run before the data pass so that the type columns written
        // below exist.
        ao.migrate(TalkComment.class, TalkActualPage.class, TalkResolvedPage.class, TaskEntity.class);
        migrateEntities(ao);
        log.warn("Add talk type migration finished");
    }

    private void migrateTalkActualPages(List<String> talkIds, ActiveObjects ao, Map<String, TaskEntity> taskByCommentId) {

        // One "?" per talk id, e.g. three ids give "TALK_ID IN (?, ?, ?)" with the ids bound in
        // list order.
        TalkActualPage[] entities = ao.find(TalkActualPage.class, Query.select().where(
                "TALK_ID IN (" + talkIds.stream().map(v -> "?").collect(Collectors.joining(", ")) +")", talkIds.toArray()
        ));

        for (TalkActualPage entity : entities) {
            // A task takes precedence: a row whose talk id has a task becomes TASK even when its
            // suggestion flag is true, and a null flag counts as false.
            if (taskByCommentId.get(entity.getTalkId()) == null) {
                if (Boolean.TRUE.equals(entity.getSuggestion())) {
                    entity.setType(EntityType.SUGGESTION.getValue());
                } else {
                    entity.setType(EntityType.TALK.getValue());
                }
            } else {
                entity.setType(EntityType.TASK.getValue());
            }
            entity.save();
        }
    }


    private void migrateEntities(ActiveObjects ao) {
        log.warn("TalkComment migration started");
        int offset = 0;
        int countEntities = 0;
        TalkComment[] entities;
        // Offset paging ordered by ID stops once a batch holds fewer than LIMIT rows, e.g. 120
        // comments are read as 50, 50 and 20. An exactly full last batch leads to one more query
        // that returns nothing, and the empty check below skips all work for it.
        do {
            entities = ao.find(TalkComment.class, Query.select()
                    .limit(LIMIT)
                    .offset(offset)
                    .order("ID ASC"));
            final List<String> talkIds = Arrays.stream(entities).map(TalkComment::getTalkId).collect(Collectors.toList());

            if (!talkIds.isEmpty()) {
                Map<String, TaskEntity> taskByCommentId = getTaskByCommentId(talkIds, ao);
                for (TalkComment entity : entities) {
                    if (taskByCommentId.get(entity.getTalkId()) == null) {
                        if (Boolean.TRUE.equals(entity.getSuggestion())) {
                            entity.setType(EntityType.SUGGESTION.getValue());
                        } else {
                            entity.setType(EntityType.TALK.getValue());
                        }
                    } else {
                        entity.setType(EntityType.TASK.getValue());
                    }
                    entity.save();
                }
                // Reusing the same task map gives the page rows the same type as their comment.
                migrateTalkActualPages(talkIds, ao, taskByCommentId);
                migrateTalkResolvedPages(talkIds, ao, taskByCommentId);

                offset = offset + LIMIT;
                countEntities = countEntities + entities.length;
                log.warn("TalkComment migration progress " + countEntities);
            }

        } while (entities.length == LIMIT);
        log.warn("TalkComment migration finished");
    }

    /**
     * Maps each comment id to a task. When several tasks share a comment id, the merge keeps the
     * higher ID, e.g. tasks 7 and 12 on one comment leave task 12. The callers only check whether
     * a key is present.
     */
    private Map<String, TaskEntity> getTaskByCommentId(List<String> talkIds, ActiveObjects ao) {
        TaskEntity[] tasks = ao.find(TaskEntity.class, Query.select().where(
                "COMMENT_ID IN ("
                        + talkIds.stream()
                                .map(v -> "?")
                                .collect(Collectors.joining(", "))
                        + ")",
                talkIds.toArray()
        ));
        return Arrays.stream(tasks).collect(Collectors.toMap(
                TaskEntity::getCommentId,
                Function.identity(),
                (first, second) -> {
                    // keep the task with the greatest ID
                    if (first.getID() > second.getID()) {
                        return first;
                    }
                    return second;
                }
        ));
    }

    private void migrateTalkResolvedPages(List<String> talkIds, ActiveObjects ao, Map<String, TaskEntity> taskByCommentId) {
        TalkResolvedPage[] entities = ao.find(TalkResolvedPage.class, Query.select().where(
                "TALK_ID IN (" + talkIds.stream().map(v -> "?").collect(Collectors.joining(", ")) +")", talkIds.toArray()
        ));

        for (TalkResolvedPage entity : entities) {
            if (taskByCommentId.get(entity.getTalkId()) == null) {
                // Here the suggestion is inferred from the status: null or -1 means no suggestion,
                // matching the -1 that Comment substitutes for a missing status.
                if (entity.getSuggestionStatus() == null || entity.getSuggestionStatus() == -1) {
                    entity.setType(EntityType.TALK.getValue());
                } else {
                    entity.setType(EntityType.SUGGESTION.getValue());
                }
            } else {
                entity.setType(EntityType.TASK.getValue());
            }
            entity.save();
        }
    }

}
