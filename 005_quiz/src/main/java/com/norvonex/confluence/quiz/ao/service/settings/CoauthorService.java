/*
 * Declares one coauthor list of groups and users, set together in one call and read either
 * combined or split by kind.
 */
package com.norvonex.confluence.quiz.ao.service.settings;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.quiz.ao.entity.settings.Coauthor;

import java.util.List;

@Transactional
public interface CoauthorService {
    void setCoauthors(List<String> groups, List<String> users);

    Coauthor[] getCoauthors();

    Coauthor[] getCoauthorGroups();

    Coauthor[] getCoauthorUsers();
}
