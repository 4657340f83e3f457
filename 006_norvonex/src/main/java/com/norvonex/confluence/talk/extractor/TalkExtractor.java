/*
 * Builds Confluence search index fields for pages that contain talk comments. It gathers talk ids
 * from "talk" macros and from suggestion markers in the page body, and loads each comment through
 * TalkManager. For every comment it adds reply text, a last-update day and the participants as
 * fields. In a background thread it stores the page's comments through TalkActualPageService, and
 * it marks the page reportable when it has comments or resolved entries. The CQL handlers in this
 * package query the field names defined here.
 */
package com.norvonex.confluence.talk.extractor;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.entity.Reply;
import com.norvonex.confluence.talk.manager.TalkManager;
import com.norvonex.confluence.talk.manager.TalkUserHelper;
import com.norvonex.confluence.talk.service.TalkActualPageService;
import com.norvonex.confluence.talk.service.TalkResolvedPageService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import static com.atlassian.confluence.plugins.index.api.FieldDescriptor.Index.ANALYZED;
import static com.atlassian.confluence.plugins.index.api.FieldDescriptor.Store.NO;

@Component
public class TalkExtractor implements Extractor2 {

    /**
     * The field names below must match those used by TalkTextCQLHandler, TalkUserCQLHandler and
     * TalkUpdatedCQLHandler, or queries find nothing.
     */
    public static final String TEXT_FIELD = "talk";
    public static final String USER_FIELD = "talkUser";
    public static final String UPDATED_FIELD = "talkUpdated";
    public static final String REPORTABLE_FIELD = "talkReportable";
    private static final Logger log = LoggerFactory.getLogger(TalkExtractor.class);

    private XhtmlContent xhtmlContent;
    private TalkManager talkManager;
    private TalkUserHelper userHelper;
    private TalkActualPageService talkActualPageService;
    private TalkResolvedPageService talkResolvedPageService;
    private TransactionTemplate transactionTemplate;


    public TalkExtractor(XhtmlContent xhtmlContent,
                         TalkManager talkManager,
                         TalkUserHelper userHelper,
                         TalkActualPageService talkActualPageService,
                         TalkResolvedPageService talkResolvedPageService,
                         TransactionTemplate transactionTemplate) {
        this.xhtmlContent = xhtmlContent;
        this.talkManager = talkManager;
        this.userHelper = userHelper;
        this.talkActualPageService = talkActualPageService;
        this.talkResolvedPageService = talkResolvedPageService;
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public Collection<FieldDescriptor> extractFields(final Object searchable) {
        final List<FieldDescriptor> fieldDescriptors = new ArrayList<>();

        // Searchables other than pages get an empty field list.
        if (searchable instanceof final AbstractPage page) {
            final Set<String> ids = new HashSet<>();
            try {
                // Only macros named "talk" count, and their "id" parameter is collected. The ids
                // set merges an id found in both the macro and a suggestion marker.
                xhtmlContent.handleMacroDefinitions(page.getBodyAsString(), new DefaultConversionContext(page.toPageContext()), new MacroDefinitionHandler() {
                    @Override
                    public void handle(MacroDefinition macroDefinition) {
                        if ("talk".equals(macroDefinition.getName()))
                            ids.add((String) macroDefinition.getParameters().get("id"));
                    }
                });

                SuggestionVisitor visitor = new SuggestionVisitor();
                xhtmlContent.handleXhtmlElements(
                        page.getBodyAsString(),
                        new DefaultConversionContext(page.toPageContext()),
                        new ArrayList<>(Collections.singletonList(visitor)));
                ids.addAll(visitor.getIds());

                // The fields are added to fieldDescriptors as a side effect, and the returned
                // comments feed both the background store and the reportable check.
                Set<Comment> comments = addFields(ids, fieldDescriptors, page);


                // A new thread is started for each extracted page, and extraction returns without
                // waiting for it. The store runs inside its own transaction through the
                // TransactionTemplate.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        transactionTemplate.execute(new TransactionCallback<Object>() {
                            @Override
                            public Object doInTransaction() {
                                talkActualPageService.set(page.getId(), comments);
                                return null;
                            }
                        });
                    }
                }).start();

                // A page is flagged reportable if at least one comment loaded, or if the
                // resolved-page service returns a non-empty array for this page id.
                if (!comments.isEmpty() || talkResolvedPageService.get(page.getId(), "").length > 0) {
                    fieldDescriptors.add(new FieldDescriptor(REPORTABLE_FIELD, "true", NO, ANALYZED));
                }

            } catch (Exception e) {
                // Any failure is logged, and the fields added before it are still returned, so a
                // page can be indexed partially.
                log.error("Unable to index Talk comments", e);
            }
        }

        return fieldDescriptors;
    }

    @Override
    public StringBuilder extractText(final Object searchable) {
        // No free text is contributed; all talk content goes through the named fields.
        return new StringBuilder(0);
    }

    /**
     * Each id is loaded on its own. A failing id is logged and skipped while the remaining ids
     * continue, so one bad comment does not drop the others.
     */
    private Set<Comment> addFields(Set<String> ids, List<FieldDescriptor> fieldDescriptors, AbstractPage page) {
        Set<ConfluenceUser> talkParticipants = new HashSet<>();
        Set<Comment> comments = new LinkedHashSet<>();
        for (String talkId : ids) {
            try {
                Comment comment = talkManager.getComment(page, talkId);
                comments.add(comment);

                // The last update is written as an eight-digit year-month-day string in the JVM
                // default time zone, one value per comment. A page with three comments therefore
                // gets three talkUpdated values.
                String updated = new SimpleDateFormat("yyyyMMdd").format(new Date(comment.getLastUpdate()));
                fieldDescriptors.add(new FieldDescriptor(UPDATED_FIELD, updated, NO, ANALYZED));

                for (Reply reply : comment.getReplies()) {
                    fieldDescriptors.add(new FieldDescriptor(TEXT_FIELD, reply.getText(), NO, ANALYZED));
                    // Participants go into a set, so a user who replied several times is indexed
                    // once.
                    talkParticipants.add(userHelper.getUser(reply.getUserKey()));
                }
            } catch (Exception e) {
                log.error("Unable to get Talk comment " + talkId + " from page " + page.getId(), e);
            }
        }

        // Users that could not be resolved come back null and are skipped. Each remaining user
        // adds two talkUser values, the username and the full name, so a search by either matches.
        for (ConfluenceUser user : talkParticipants) {
            if (user != null) {
                fieldDescriptors.add(new FieldDescriptor(USER_FIELD, user.getName(), NO, ANALYZED));
                fieldDescriptors.add(new FieldDescriptor(USER_FIELD, user.getFullName(), NO, ANALYZED));
            }
        }
        return comments;
    }
}
