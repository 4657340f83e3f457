/*
 * Records which talks have been resolved on a page, and lists those records filtered by a category
 * label. set inserts at most one TalkResolvedPage row per page and talk pair, copying its TYPE
 * from a TalkComment with the same talk id. get always orders by descending ID and picks a WHERE
 * clause on PAGE_ID, TYPE and SUGGESTION_STATUS according to the label.
 */
package com.norvonex.confluence.talk.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.talk.ao.entity.TalkComment;
import com.norvonex.confluence.talk.ao.entity.TalkResolvedPage;
import com.norvonex.confluence.talk.entity.EntityType;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class DefaultTalkResolvedPageService implements TalkResolvedPageService {

    private ActiveObjects ao;

    public DefaultTalkResolvedPageService(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public void set(Long pageId, String talkId, Integer suggestionStatus) {
        // limit(1) is enough because only whether a row exists is checked.
        TalkResolvedPage[] entities = this.ao.find(TalkResolvedPage.class,
                Query.select().where(
                        "PAGE_ID = ? AND TALK_ID = ?", pageId, talkId
                ).limit(1)
        );

        if (entities.length == 0) {
            TalkComment[] comments = this.ao.find(TalkComment.class, Query.select().where("TALK_ID = ?", talkId));
            // With no TalkComment for this talk nothing is stored, since TYPE is taken from the
            // first comment found.
            if (comments.length > 0) {
                this.ao.create(TalkResolvedPage.class,
                        new DBParam("PAGE_ID", pageId),
                        new DBParam("TALK_ID", talkId),
                        new DBParam("SUGGESTION_STATUS", suggestionStatus),
                        new DBParam("TYPE", comments[0].getType())
                );
            }

        }
    }

    @Override
    public TalkResolvedPage[] get(Long pageId, String type) {
        // The order is set once here; each branch below only adds the WHERE clause to this query.
        Query query = Query.select().order("ID DESC");

        // Both labels keep talk-type rows whose status is null or -1, so a talk stored with status
        // 1 does not appear here.
        if ("Inline comments".equals(type) || "Discussions".equals(type)) {
            query = query.where(
                    "PAGE_ID = ? AND (SUGGESTION_STATUS IS NULL OR SUGGESTION_STATUS = ?) AND TYPE = ?",
                    pageId,
                    -1,
                    EntityType.TALK.getValue()
            );
        } else if ("Suggestions".equals(type)) {
            // Suggestion rows count only with status 1 or 2; a suggestion with a null status is
            // left out.
            query = query.where(
                    "PAGE_ID = ? AND (SUGGESTION_STATUS = ? OR SUGGESTION_STATUS = ?) AND TYPE = ?",
                    pageId,
                    1,
                    2,
                    EntityType.SUGGESTION.getValue()
            );
        } else if ("Inline comments and suggestions".equals(type) || "Discussions and suggestions".equals(type)) {
            // Talks and suggestions of any status, but no tasks.
            query = query.where(
                    "PAGE_ID = ?  AND (TYPE = ? OR TYPE = ?)",
                    pageId,
                    EntityType.TALK.getValue(),
                    EntityType.SUGGESTION.getValue()
            );
        } else if ("Tasks".equals(type)) {
            query = query.where(
                    "PAGE_ID = ?  AND TYPE = ?",
                    pageId,
                    EntityType.TASK.getValue()
            );
        } else if ("All".equals(type)){
            // Limited to the three known types, so a row with any other TYPE is left out, unlike
            // the fallback below.
            query = query.where(
                    "PAGE_ID = ?  AND (TYPE = ? OR TYPE = ? OR TYPE = ?)",
                    pageId,
                    EntityType.TASK.getValue(),
                    EntityType.SUGGESTION.getValue(),
                    EntityType.TALK.getValue()
            );
        } else {
            // Any other label, including null, returns every row of the page whatever its type or
            // status.
            query = query.where("PAGE_ID = ?", pageId);
        }

        return this.ao.find(TalkResolvedPage.class, query);
    }

}
