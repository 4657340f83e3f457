/*
 * Finds, for one quiz, each user's latest undeleted quiz state when that state is in status 0 or
 * 1, or in status 2 with attempts above zero and REVIEW bound to 0. It uses raw SQL against the
 * quiz state table, quoted to suit the current database.
 */
package com.norvonex.confluence.quiz.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.spi.DataSourceProvider;
import com.norvonex.confluence.quiz.ao.DBDependent;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;
import com.norvonex.confluence.quiz.utils.SqlStringBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DefaultQuizStateEntityDao extends DBDependent implements QuizStateEntityDao {
    private final ActiveObjects ao;

    public DefaultQuizStateEntityDao(ActiveObjects ao, DataSourceProvider dataSourceProvider) {
        super(dataSourceProvider);
        this.ao = ao;
    }

    @Override
    public List<QuizStateEntity> getStatesWithAttemptsByQuizId(Long quizId) {
        // A null quiz id returns an empty list without querying.
        if (quizId == null) {
            return new ArrayList<>();
        }
        // The inner query takes the highest ID per user among rows whose DELETED is null or false,
        // so only each user's newest state is considered.
        final String nestedSql = SqlStringBuilder.sqlBuilder()
                .select("MAX(`ID`)")
                .from("`AO_DDE40E_TEST_STATE`")
                .where("`QUIZ_ID` = ?").and("(`DELETED` IS NULL OR " +
                        "`DELETED` = ?)")
                .groupBy("`USER_ID`").build();

        final String sql = SqlStringBuilder.sqlBuilder()
                .select("*")
                .from("`AO_DDE40E_TEST_STATE`")
                .where("`ID`")
                .in(nestedSql).and(
                        "((`STATUS` = ? " +
                                "OR `STATUS` = ?) " +
                                "OR (`STATUS` = ? AND `ATTEMPTS` > ? AND `REVIEW` = ?))"
                )
                .build().replaceAll("`", getQuotes());

        // Bound values follow placeholder order: the quiz id and false for the inner query, then
        // statuses 0, 1 and 2, attempts 0 and review 0.
        QuizStateEntity[] quizStateEntities = ao.findWithSQL(QuizStateEntity.class, "ID", sql, quizId, false, 0,
                1, 2, 0, 0);
        return Stream.of(quizStateEntities).collect(Collectors.toList());
    }
}
