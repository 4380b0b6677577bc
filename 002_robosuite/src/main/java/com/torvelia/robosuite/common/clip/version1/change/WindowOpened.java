/*
 * Describes a newly opened window with its initial content, the event subscriptions to install and
 * an optional features string. It extends the window-change base for the name. It also implements
 * the window-content view, so it can be handled like a document replacement. The subscription list
 * is copied when the object is built and exposed read-only.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;
import com.torvelia.robosuite.common.clip.version1.WindowName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WindowOpened
    extends AbstractWindowChange
    implements WindowContentChange {

    private static final long serialVersionUID = -323626090048799410L;

    private final Content _content;
    private final List _eventSubscriptions;
    private final String _features;

    public WindowOpened (WindowName windowName, Content content, List eventSubscriptions, String features) {
        super(windowName);
        _content = content;
        // The copy means later edits to the caller's list do not alter this change. A null list
        // throws NullPointerException from the ArrayList constructor.
        _eventSubscriptions = Collections.unmodifiableList(new ArrayList(eventSubscriptions));
        _features = features;
    }

    public Content getContent () {
        return _content;
    }

    public List getEventSubscriptions () {
        return _eventSubscriptions;
    }

    public String getFeatures () {
        return _features;
    }

    public boolean equals (Object obj) {
        // The base check must accept obj before the cast. Features may be null and are compared
        // null-safely, while content is compared with its own equals.
        if (!super.equals(obj)) {
            return false;
        }

        WindowOpened other = (WindowOpened) obj;
        return
                getContent().equals(other.getContent()) &&
                        getEventSubscriptions().equals(other.getEventSubscriptions()) &&
                        EqualsUtil.equal(getFeatures(), other.getFeatures());
    }

    public int hashCode () {
        int hash = super.hashCode();
        hash = 37 * hash + HashCodeUtil.hashCode(getContent());
        hash = 37 * hash + HashCodeUtil.hashCode(getEventSubscriptions());
        hash = 37 * hash + HashCodeUtil.hashCode(getFeatures());
        return hash;
    }
}
