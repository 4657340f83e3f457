/*
 * Keeps the list of talks present on each page and queries it by kind and by archive state. set
 * replaces a page's rows with one row per given comment. get builds a filtered query joined to the
 * resolution table on talk id and returns the matching page rows in ID order.
 */
package com.norvonex.confluence.talk.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.talk.ao.entity.TalkActualPage;
import com.norvonex.confluence.talk.ao.entity.TalkCommentResolution;
import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.entity.EntityType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class DefaultTalkActualPageService implements TalkActualPageService {

    private ActiveObjects ao;

    public DefaultTalkActualPageService(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public void set(Long pageId, Set<Comment> comments) {
        // get with an empty type and a null archived flag applies neither filter, so this deletes
        // every row get can find for the page before the new rows are written.
        ao.delete(get(pageId, "", null));
        for (Comment comment : comments) {
            ao.create(TalkActualPage.class,
                    new DBParam("PAGE_ID", pageId),
                    new DBParam("TALK_ID", comment.getId()),
                    new DBParam("SUGGESTION", comment.getSuggestion()),
                    new DBParam("TYPE", comment.getType()));
        }
    }

    @Override
    public TalkActualPage[] get(Long pageId, String type, Boolean archived) {

        // Because of the join, only page rows that have a resolution row with the same talk id are
        // returned; the aliases let the where clause name columns of each table.
        Query query = Query.select()
                .alias(TalkActualPage.class, "talkPage")
                .alias(TalkCommentResolution.class, "talkResolution")
                .join(TalkCommentResolution.class,
                        "talkPage.TALK_ID = talkResolution.TALK_ID")
                .order("ID ASC");
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("talkPage.PAGE_ID = ?");

        // Parameters are added in the same order as their ? placeholders are appended; changing
        // one without the other shifts every binding.
        List<Object> params = new ArrayList<Object>();
        params.add(pageId);
        // Type labels map to stored types: the two plain comment labels select TALK, the two "and
        // suggestions" labels add SUGGESTION, "Suggestions" and "Tasks" each pick one type, and
        // "All" takes all three; any other value adds no type filter.
        if ("Inline comments".equals(type) || "Discussions".equals(type)) {
            queryBuilder.append(" AND (talkPage.TYPE = ?)");
            params.add(EntityType.TALK.getValue());
        } else if ("Inline comments and suggestions".equals(type) || "Discussions and suggestions".equals(type)) {
            queryBuilder.append(" AND (talkPage.TYPE = ? OR talkPage.TYPE = ?)");
            params.add(EntityType.TALK.getValue());
            params.add(EntityType.SUGGESTION.getValue());
        } else if ("Suggestions".equals(type)) {
            queryBuilder.append(" AND talkPage.TYPE = ?");
            params.add(EntityType.SUGGESTION.getValue());
        } else if ("Tasks".equals(type)) {
            queryBuilder.append(" AND talkPage.TYPE = ?");
            params.add(EntityType.TASK.getValue());
        } else if ("All".equals(type)) {
            queryBuilder.append(" AND (talkPage.TYPE = ? OR talkPage.TYPE = ? OR talkPage.TYPE = ?)");
            params.add(EntityType.TALK.getValue());
            params.add(EntityType.SUGGESTION.getValue());
            params.add(EntityType.TASK.getValue());
        }
        // A null archived flag skips this filter; false also counts rows whose ARCHIVED is null as
        // unarchived, so talks with no flag set appear among unarchived talks.
        if (archived != null) {
            if (archived) {
                queryBuilder.append(" AND talkResolution.ARCHIVED = ?");
                params.add(Boolean.TRUE);
            } else {
                queryBuilder.append(" AND (talkResolution.ARCHIVED IS NULL OR talkResolution.ARCHIVED = ?)");
                params.add(Boolean.FALSE);
            }
        }
        return ao.find(TalkActualPage.class, query.where(queryBuilder.toString(), params.toArray()));
    }

}
