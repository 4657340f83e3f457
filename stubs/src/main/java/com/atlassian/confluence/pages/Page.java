// Stand-in for Confluence: a page of a space, in the page tree.
package com.atlassian.confluence.pages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Page extends AbstractPage {
    public static final String CONTENT_TYPE = "page";

    private Page parent;
    private List<Page> children = new ArrayList<>();
    private Integer position;

    @Override
    public String getType() {
        return CONTENT_TYPE;
    }

    public Page getParent() {
        return parent;
    }

    public void setParent(Page parent) {
        this.parent = parent;
    }

    public void setParentPage(Page parent) {
        setParent(parent);
    }

    public void addChild(Page child) {
        if (children.stream().noneMatch(c -> c == child)) {
            children.add(child);
        }
    }

    public List<Page> getChildren() {
        return children;
    }

    public List<Page> getSortedChildren() {
        List<Page> sorted = new ArrayList<>(children);
        sorted.sort(Comparator.comparing((Page p) -> p.position == null ? Integer.MAX_VALUE : p.position)
                .thenComparing(Page::getTitle));
        return sorted;
    }

    public List<Page> getAncestors() {
        List<Page> ancestors = new ArrayList<>();
        for (Page p = parent; p != null; p = p.getParent()) {
            ancestors.add(0, p);
        }
        return ancestors;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    @Override
    public Object clone() {
        Page copy = (Page) super.clone();
        copy.children = new ArrayList<>(children);
        return copy;
    }
}
