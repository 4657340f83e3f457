/*
 * Lets CQL search the "talkUser" field, which TalkExtractor fills with each participant's username
 * and full name. Both query forms end in a text query on the name.
 */
package com.norvonex.confluence.talk.extractor;

import com.atlassian.confluence.plugins.cql.spi.fields.AbstractUserFieldHandler;
import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.TextFieldQuery;
import com.atlassian.sal.api.user.UserKey;

public class TalkUserCQLHandler extends AbstractUserFieldHandler {

    public TalkUserCQLHandler() {
        super("talkUser", null);
    }

    @Override
    protected String getIndexFieldName() {
        return "talkUser";
    }

    @Override
    protected SearchQuery createUserQuery(final String userName) {
        return new TextFieldQuery("talkUser", userName, BooleanOperator.AND);
    }

    @Override
    public SearchQuery createUserQuery(UserKey userKey, final String userName) {
        // The user key is ignored and only the name is searched, because the index stores names
        // rather than keys.
        return createUserQuery(userName);
    }
}
