/*
 * Reads and changes talk replies through ReplyDao and ActiveObjects. Single replies are looked up
 * by talk id plus reply id. Deletion only sets a flag, editing replaces the text, and liking
 * toggles one liker row per user and reply.
 */
package com.norvonex.confluence.talk.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.talk.ao.dao.ReplyDao;
import com.norvonex.confluence.talk.ao.dao.TalkReplyLikerDao;
import com.norvonex.confluence.talk.ao.entity.TalkReply;
import com.norvonex.confluence.talk.ao.entity.TalkReplyLiker;

import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class DefaultReplyService implements ReplyService {

    private ReplyDao replyDao;
    private ActiveObjects ao;


    private TalkReplyLikerDao talkReplyLikerDao;

    public DefaultReplyService(ReplyDao replyDao, ActiveObjects ao, TalkReplyLikerDao talkReplyLikerDao) {
        this.replyDao = replyDao;
        this.ao = ao;
        this.talkReplyLikerDao = talkReplyLikerDao;
    }


    @Override
    public boolean deleteReply(String talkId, Integer replyId) {
        TalkReply reply = replyDao.getReply(talkId, replyId);
        // Suggestion replies are never deleted here, and a null suggestion flag counts as not a
        // suggestion. The reply is only marked deleted and saved; its row stays.
        if (reply != null && (reply.getSuggestion() == null || !reply.getSuggestion())) {
            reply.setDeleted(true);
            reply.save();
            return true;
        }
        return false;
    }

    @Override
    public Boolean likeReply(String talkId, Integer replyId, String userKey) {
        Boolean isLiked = false;
        Query query;
        TalkReply reply = replyDao.getReply(talkId, replyId);
        if (reply != null) {
            TalkReplyLiker[] likers;
            // Looks up this user's liker row by the reply's database ID; with limit 1, at most one
            // row is found and later removed.
            query = Query.select().where("TALK_REPLY_ID = ? AND USER_KEY = ?", reply.getID(), userKey).limit(1);
            likers = ao.find(TalkReplyLiker.class, query);
            // No row means the user is liking, so a row is created and true is returned; an
            // existing row means an unlike, so it is deleted and false is returned.
            if (likers.length == 0) {
                talkReplyLikerDao.create(userKey, reply);
                isLiked = true;
            } else {
                ao.delete(likers);
            }
            return isLiked;
        }
        // null rather than false tells the caller the reply does not exist.
        return null;
    }

    @Override
    public int getTalkRepliesCount(String talkId) {
        return replyDao.getRepliesCountByTalkId(talkId);
    }

    @Override
    public boolean updateReply(String talkId, Integer replyId, String text) {
        TalkReply reply = replyDao.getReply(talkId, replyId);
        if (reply != null) {
            reply.setText(text);
            reply.save();
            return true;
        }
        return false;
    }

    @Override
    public TalkReply[] getTalkReplies(String talkId) {
        return replyDao.getRepliesByTalkId(talkId);
    }

    @Override
    public TalkReply getReply(String talkId, Integer replyId) {
        return replyDao.getReply(talkId, replyId);
    }
}
