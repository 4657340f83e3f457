/*
 * Classifies StAX events from page storage markup by element name, and for macro elements also by
 * their name attribute. The groups include text blocks, list items, images, macros, list
 * terminators, line breaks, links and macro bodies. All sets are filled once in the constructor
 * and never changed afterwards, so callers only query the predicates. Several predicates call
 * asStartElement or asEndElement without checking the event kind first, so callers must pass the
 * matching kind.
 */
package com.norvonex.confluence.talk.transformer;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.events.XMLEvent;

import org.springframework.stereotype.Component;

import static com.atlassian.confluence.content.render.xhtml.storage.inlinetask.StorageInlineTaskConstants.TASK_BODY_ELEMENT;
import static com.atlassian.confluence.content.render.xhtml.storage.inlinetask.StorageInlineTaskConstants.TASK_LIST_ELEMENT;
import static com.atlassian.confluence.content.render.xhtml.storage.macro.StorageMacroConstants.MACRO_ELEMENT;
import static com.atlassian.confluence.content.render.xhtml.storage.macro.StorageMacroConstants.NAME_ATTRIBUTE;
import static com.atlassian.confluence.content.render.xhtml.storage.macro.StorageMacroConstants.PLAIN_TEXT_BODY_PARAMETER_ELEMENT;
import static com.atlassian.confluence.content.render.xhtml.storage.macro.StorageMacroConstants.RICH_TEXT_BODY_PARAMETER_ELEMENT;

@Component
public class ElementsSet {
    private static final String NS_XHTML = "http://www.w3.org/1999/xhtml";

    private Set<QName> elements = new HashSet<QName>();                  //h1-h6 p td th pre div
    private Set<QName> lists = new HashSet<QName>();                     // inline task, li
    private Set<QName> macrosToComment = new HashSet<QName>();           //images
    private Set<QName> macros = new HashSet<QName>();                    //macro elements (macro, structured-macro)
    private Set<QName> listTerminators = new HashSet<QName>();           // ol, ul, table, p, task-list
    private Set<QName> lineBreaks = new HashSet<QName>();                // br
    private Set<QName> skipElements = new HashSet<QName>();             // skipped elements (links)
    private Set<QName> macroBody = new HashSet<QName>();                // plain text and rich text macro body
    private Set<String> macrosNotAllowed = new HashSet<String>();        //macros in which the selection cannot be made
    private Set<String> includeMacrosNames = new HashSet<String>();      //include macros (normal and excerpt)

    /**
     * Shared by elements and the two p predicates; listTerminators holds its own equal QName for
     * p, so a p start event counts both as a text block and as a list terminator.
     */
    private QName pElement = new QName(NS_XHTML, "p");

    public ElementsSet() {
        for (Integer i = 1; i <= 6; i++) {
            elements.add(new QName(NS_XHTML, "h" + i));
        }
        elements.add(pElement);
        elements.add(new QName(NS_XHTML, "td"));
        elements.add(new QName(NS_XHTML, "th"));
        elements.add(new QName(NS_XHTML, "pre"));
        // Images go into macrosToComment rather than elements, so they are tracked apart from text
        // blocks; only image tags in the content namespace qualify.
        macrosToComment.add(new QName("http://atlassian.com/content", "image"));
        elements.add(new QName(NS_XHTML, "div"));

        lists.add(TASK_BODY_ELEMENT); // inline task body
        lists.add(new QName(NS_XHTML, "li"));

        macros.add(MACRO_ELEMENT);
        macros.add(new QName("http://atlassian.com/content", "structured-macro"));

        listTerminators.add(new QName(NS_XHTML, "ol"));
        listTerminators.add(new QName(NS_XHTML, "ul"));
        listTerminators.add(new QName(NS_XHTML, "table"));
        listTerminators.add(new QName(NS_XHTML, "p"));
        listTerminators.add(TASK_LIST_ELEMENT);

        lineBreaks.add(new QName(NS_XHTML, "br"));

        skipElements.add(new QName(NS_XHTML, "a"));

        // These names are matched against a macro's name attribute, not its element name;
        // single-cite also has its own predicate below, so it matches both.
        macrosNotAllowed.add("report-list");
        macrosNotAllowed.add("report-table");
        macrosNotAllowed.add("report-block");
        macrosNotAllowed.add("task-report");
        macrosNotAllowed.add("list-option");
        macrosNotAllowed.add("single-cite");

        includeMacrosNames.add("include");
        includeMacrosNames.add("excerpt-include");

        macroBody.add(PLAIN_TEXT_BODY_PARAMETER_ELEMENT);
        macroBody.add(RICH_TEXT_BODY_PARAMETER_ELEMENT);
    }

    public boolean isStartEventPElement(XMLEvent event) {
        return event.isStartElement() && pElement.equals(event.asStartElement().getName());
    }

    public boolean isEndEventPElement(XMLEvent event) {
        // There is no kind check here, so the event must already be known to be an end element.
        return pElement.equals(event.asEndElement().getName());
    }

    public boolean isStartEventElement(XMLEvent event) {
        // Expects a start element; div, td, th, pre and headings all count, not only p.
        return elements.contains(event.asStartElement().getName());
    }

    public boolean isEndEventElement(XMLEvent event) {
        return elements.contains(event.asEndElement().getName());
    }

    public boolean isStartEventList(XMLEvent event) {
        return lists.contains(event.asStartElement().getName());
    }

    public boolean isEndEventList(XMLEvent event) {
        return event.isEndElement() && lists.contains(event.asEndElement().getName());
    }

    public boolean isStartEventMacro(XMLEvent event) {
        // Despite the name, this tests the image set, so it is true only for image elements, not
        // for macros.
        return macrosToComment.contains(event.asStartElement().getName());
    }

    public boolean isEndEventMacro(XMLEvent event) {
        return event.isEndElement() && macrosToComment.contains(event.asEndElement().getName());
    }

    public boolean isStartEventIncludeMacro(XMLEvent event) {
        // Because of the &&, the name attribute is read only for macro or structured-macro
        // elements; both include and excerpt-include names match.
        return macros.contains(event.asStartElement().getName()) && includeMacrosNames.contains(
                event.asStartElement().getAttributeByName(NAME_ATTRIBUTE).getValue()
        );
    }

    public boolean isStartEventListTerminators(XMLEvent event) {
        // Unlike most start predicates here, this one checks the event kind first, so any event
        // can be passed.
        return event.isStartElement() && listTerminators.contains(event.asStartElement().getName());
    }

    public boolean isLineBreak(XMLEvent event) {
        // Expects a start element; br is the only name in the set.
        return lineBreaks.contains(event.asStartElement().getName());
    }

    public boolean isStartEventSkipElement(XMLEvent event) {
        return skipElements.contains(event.asStartElement().getName());
    }

    public boolean isStartEventMacroNotAllowedElement(XMLEvent event) {
        // Matches the report-list, report-table, report-block, task-report, list-option and
        // single-cite macro names listed in the constructor.
        return macros.contains(event.asStartElement().getName()) &&  macrosNotAllowed.contains(
                event.asStartElement().getAttributeByName(NAME_ATTRIBUTE).getValue()
        );
    }

    public boolean isStartEventExcerptMacro(XMLEvent event) {
        // This is an exact, case-sensitive match on the name excerpt; multiexcerpt has its own
        // predicate.
        return macros.contains(event.asStartElement().getName()) &&  "excerpt".equals(
                event.asStartElement().getAttributeByName(NAME_ATTRIBUTE).getValue()
        );
    }

    public boolean isStartEventMultiExcerptMacro(XMLEvent event) {
        return macros.contains(event.asStartElement().getName()) &&  "multiexcerpt".equals(
                event.asStartElement().getAttributeByName(NAME_ATTRIBUTE).getValue()
        );
    }

    public boolean isStartEventSingleCiteMacro(XMLEvent event) {
        return macros.contains(event.asStartElement().getName()) && "single-cite".equals(
                event.asStartElement().getAttributeByName(NAME_ATTRIBUTE).getValue()
        );
    }

    public boolean isEndEventCommonMacro(XMLEvent event) {
        // Any macro end tag matches, whatever the macro's name, since end events carry no
        // attributes.
        return event.isEndElement() && macros.contains(event.asEndElement().getName());
    }

    public boolean isEndEventMacroBody(XMLEvent event) {
        // Fires at the end of either a plain-text or a rich-text macro body; the start predicate
        // below covers only the plain-text body.
        return event.isEndElement() && macroBody.contains(event.asEndElement().getName());
    }

    public boolean isStartPlainTextBodyEvent(XMLEvent event) {
        return event.isStartElement() && PLAIN_TEXT_BODY_PARAMETER_ELEMENT.equals(event.asStartElement().getName());
    }
}
