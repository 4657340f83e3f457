package com.norvonex.confluence.evernote.managers.note;

import com.atlassian.confluence.content.render.xhtml.XMLEventFactoryProvider;
import com.atlassian.confluence.content.render.xhtml.XmlEventReaderFactory;
import com.atlassian.confluence.content.render.xhtml.XmlOutputFactory;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang3.StringUtils;

public class MarkupTransformer {
	
	/**
	 * Group 1 is everything after "<div" up to "</div>", including the div's attributes and ">".
	 * Group 2 is the text before the checkbox and group 3 the text after it. Without DOTALL, "."
	 * never crosses a newline.
	 */
	private static final Pattern TASK_INCOMPLETE = Pattern.compile("<div((.*?)<en-todo></en-todo>(.*?))</div>");
	private static final Pattern TASK_COMPLETE = Pattern.compile("<div((.*?)<en-todo checked=\"true\"></en-todo>(.*?))</div>");
	/**
	 * The negative lookahead checks each character, so "<img alt='x'/>" is removed while "<img
	 * src='a'/>" is kept.
	 */
	private static final String IMG_EMPTY = "<img((?!src).)*/>";
	
	private XmlEventReaderFactory eventReaderFactory;
	private XmlOutputFactory outputFactory;
	private XMLEventFactory eventFactory;
	
	public MarkupTransformer(XmlEventReaderFactory eventReaderFactory, XmlOutputFactory outputFactory, XMLEventFactoryProvider eventFactoryProvider) {
		this.eventReaderFactory = eventReaderFactory;
		this.outputFactory = outputFactory;
		this.eventFactory = eventFactoryProvider.getXmlEventFactory();
	}
	
	/**
	 * XML predefines only five entities, and &nbsp; is not one of them. The pattern has no regex
	 * metacharacters, so it matches literally.
	 */
	public String replaceNBSP(String document) {
		return document.replaceAll("&nbsp;", " ");
	}
	
	public String removeEmptyImg(String document) {
		return document.replaceAll(IMG_EMPTY, "");
	}
	
	/**
	 * Both matchers scan the original document, while replacements accumulate in result:
	 * incomplete tasks first, then checked ones.
	 */
	public String convertTasks(String document) {
		
		String result = document;
		Matcher matcherIncomplete = TASK_INCOMPLETE.matcher(document);
		result = convertTodoItem(matcherIncomplete, "<li>", result);
		Matcher matcherComplete = TASK_COMPLETE.matcher(document);
		return convertTodoItem(matcherComplete, "<li class=\"checked\">", result);
	}
	
	/**
	 * Every element whose local name is oldTag is renamed to newTag with its attributes kept; all
	 * other events are copied unchanged. The writer must be flushed and closed before the
	 * StringWriter holds the full output.
	 */
	public String replace(String document, String oldTag, String newTag) throws XMLStreamException {
		XMLEventReader eventReader = eventReaderFactory.createXmlEventReader(new StringReader(document));
		StringWriter result = new StringWriter();
		XMLEventWriter eventWriter = outputFactory.createXMLEventWriter(result);
		
		while (eventReader.hasNext()) {
			XMLEvent event = eventReader.nextEvent();
			if (isStartTag(event, oldTag)) {
				eventWriter.add(createStartTag(newTag, event.asStartElement().getAttributes()));
			} else if (isEndTag(event, oldTag)) {
				eventWriter.add(createEndTag(newTag));
			} else {
				eventWriter.add(event);
			}
		}
		eventWriter.flush();
		eventWriter.close();
		return result.toString();
	}
	
	private String convertTodoItem(Matcher matcher, String li, String source) {
		while (matcher.find()) {
			
			String replaceableBody = matcher.group(1).substring(matcher.group(1).indexOf(">") + 1);
			// When the match began at an outer div, only the content after the last nested "<div"
			// and its ">" is replaced, keeping outer markup intact.
			if (matcher.group(1).lastIndexOf("<div") >= 0) {
				replaceableBody = matcher.group(1).substring(matcher.group(1).lastIndexOf("<div") + 4);
				replaceableBody = replaceableBody.substring(replaceableBody.indexOf(">") + 1);
			}
			
			String body = matcher.group(2).substring(matcher.group(2).indexOf(">") + 1);
			// An empty body has no nested div to skip.
			if (!StringUtils.isEmpty(body) && body.lastIndexOf("<div") >= 0) {
				body = body.substring(body.lastIndexOf("<div") + 4);
				body = body.substring(body.indexOf(">") + 1);
			}
			// zero-width space between the text before and after the checkbox
			body = body + "&#8203;" + matcher.group(3);
			// Pattern.quote matches the text literally and quoteReplacement keeps "$" or "\" in
			// the body from acting as group references. Only the first occurrence in source is
			// replaced.
			source = source.replaceFirst(Pattern.quote(replaceableBody), Matcher.quoteReplacement("<ul class=\"inline-task-list\">" + li + body + "</li></ul>"));
		}
		return source;
	}
	
	/**
	 * Empty prefix and namespace URI produce an unqualified element.
	 */
	private XMLEvent createEndTag(String tagName) {
		return eventFactory.createEndElement("", "", tagName);
	}
	
	/**
	 * Passing null namespaces declares none on the new element.
	 */
	private XMLEvent createStartTag(String tagName, Iterator attributes) {
		return eventFactory.createStartElement("", "", tagName, attributes, null);
	}
	
	private boolean isEndTag(XMLEvent tag, String tagName) {
		return tag.isEndElement() && tag.asEndElement().getName().getLocalPart().equals(tagName);
	}
	
	private boolean isStartTag(XMLEvent tag, String tagName) {
		return tag.isStartElement() && tag.asStartElement().getName().getLocalPart().equals(tagName);
	}
}
