/*
 * Base for mouse actions on an element: beside the context, window and element IDs it stores the
 * button, the modifier key and three coordinate pairs for client, screen and offset. Click,
 * double-click and context-menu actions build on it by passing their values through and adding a
 * name and an event type. equals and hashCode chain up through the parents and then add all eight
 * mouse fields in one fixed order.
 */
package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;
import com.torvelia.robosuite.common.clip.version1.WindowName;

abstract class AbstractMouseAction extends AbstractContextProvidingElementAction
                                   implements MouseAction {

    // fields

    private static final long serialVersionUID = 4443257630741094841L;

    private final MouseButton _button;
    /**
     * Coordinates are stored as given, with no range check, so negative values pass through
     * unchanged.
     */
    private final int         _clientX;
    private final int         _clientY;
    private final ModifierKey _modifierKey;
    private final int         _screenX;
    private final int         _screenY;
    /**
     * Subclass constructors name the matching parameters mouseX and mouseY and pass them into this
     * pair.
     */
    private final int         _offsetX;
    private final int         _offsetY;

    // constructors

    protected AbstractMouseAction(long timestamp,
                                  ActionContext context,
                                  WindowName windowName,
                                  String elementID,
                                  String srcElementID,
                                  MouseButton button,
                                  int clientX,
                                  int clientY,
                                  ModifierKey modifierKey,
                                  int screenX,
                                  int screenY,
                                  int offsetX,
                                  int offsetY) {
        super(timestamp, context, windowName, elementID, srcElementID);
        _button      = button;
        _clientX     = clientX;
        _clientY     = clientY;
        _modifierKey = modifierKey;
        _screenX     = screenX;
        _screenY     = screenY;
        _offsetX     = offsetX;
        _offsetY     = offsetY;
    }

    // methods

    public MouseButton getButton() {
        return _button;
    }

    public int getClientX() {
        return _clientX;
    }

    public int getClientY() {
        return _clientY;
    }

    public ModifierKey getModifier() {
        return _modifierKey;
    }

    public int getScreenX() {
        return _screenX;
    }

    public int getScreenY() {
        return _screenY;
    }

    public int getOffsetX() {
        return _offsetX;
    }

    public int getOffsetY() {
        return _offsetY;
    }

    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        // Fields are read through the MouseAction getters, so the other object is compared by its
        // interface rather than by its private fields.
        MouseAction other = (MouseAction)obj;
        // Button and modifier are compared with ==, so equality needs the very same MouseButton
        // and ModifierKey instances, not merely equal ones.
        return getButton()   == other.getButton()   &&
               getClientX()  == other.getClientX()  &&
               getClientY()  == other.getClientY()  &&
               getModifier() == other.getModifier() &&
               getScreenX()  == other.getScreenX()  &&
               getScreenY()  == other.getScreenY()  &&
               getOffsetX()  == other.getOffsetX()  &&
               getOffsetY()  == other.getOffsetY();
    }

    public int hashCode() {
        int hash = super.hashCode();
        // Fields follow the order equals checks; from parent hash h, after the button the value is
        // 37*h plus the button's hash, and each later field repeats that step.
        hash = 37*hash + HashCodeUtil.hashCode(getButton());
        hash = 37*hash + HashCodeUtil.hashCode(getClientX());
        hash = 37*hash + HashCodeUtil.hashCode(getClientY());
        hash = 37*hash + HashCodeUtil.hashCode(getModifier());
        hash = 37*hash + HashCodeUtil.hashCode(getScreenX());
        hash = 37*hash + HashCodeUtil.hashCode(getScreenY());
        hash = 37*hash + HashCodeUtil.hashCode(getOffsetX());
        hash = 37*hash + HashCodeUtil.hashCode(getOffsetY());
        return hash;
    }

}
