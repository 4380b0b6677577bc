package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;
import com.torvelia.robosuite.common.clip.version1.WindowName;

/**
 * Keys with printable characters pressed on the keyboard over a web page
 * element.
 */
public final class KeypressAction extends AbstractContextProvidingElementAction implements EventDerivedAction {
  /**
   * Holds the key code, modifier state and selection bounds at the moment of the keypress. Two
   * actions are equal only if all four match, on top of the inherited state.
   */
  private static final long serialVersionUID = -4351241545802745952L;
  private final char _keyCode;
  private final ModifierKey _modifierKey;
  private final int _selectionStart;
  private final int _selectionEnd;

  /**
   * Create a keypress.
   *
   * @param timestamp
   *          time event happened, in milliseconds as per
   *          <code>System.currentTimeMillis()</code>.
   * @param context
   *          context information about the press as a whole.
   * @param windowName
   *          name of the window where the keypress occurred.
   * @param elementID
   *          ID of the element which was being pressed on, or
   *          {@link AbstractElementAction#UNKNOWN_ELEMENT_ID} if the ID is
   *          unknown.
   * @param srcElementID
   *          ID of the deepest HTML element which was targeted by the keypress,
   *          or {@link AbstractElementAction#UNKNOWN_ELEMENT_ID} if the ID is
   *          unknown.
   * @param keyCode
   *          <code>char</code> containing the key code, or <code>0</code> to
   *          indicate that there is no key code.
   * @param modifierKey
   *          state of modifier keys at the time of the keypress.
   * @param selectionStart
   *          starting location of selection at the time of keypress.  Set to
   *          the caret position if there is no selection.
   * @param selectionEnd
   *          ending location of selection at the time of keypress. Set to the
   *          caret position if there is no selection.
   */
  public KeypressAction(final long timestamp,
                        final ActionContext context,
                        final WindowName windowName,
                        final String elementID,
                        final String srcElementID,
                        final char keyCode,
                        final ModifierKey modifierKey,
                        final int selectionStart,
                        final int selectionEnd) {
    super(timestamp, context, windowName, elementID, srcElementID);
    _keyCode = keyCode;
    _modifierKey = modifierKey;
    _selectionStart = selectionStart;
    // Equal start and end mean a bare caret with nothing selected. For example, start 4 and end 4
    // is a caret at 4.
    _selectionEnd = selectionEnd;
  }

  /**
   * Get the name of the action.
   *
   * @return the name of the action; never <code>null</code>.
   */
  public String getName() {
    return "Press Key";
  }

  /**
   * Get the name of the DOM event type.
   *
   * @return the name of the event type; never <code>null</code>.
   */
  public String getEventType() {
    return "keypress";
  }

  /**
   * Get the key code.
   *
   * @return a <code>char</code> containing the key code, or <code>0</code> if
   *         no key code was specifically set.
   */
  public char getKeyCode() {
    return _keyCode;
  }

  /**
   * Get the modifier used during the press.
   *
   * @return the modifier key state at the time of the keypress.
   */
  public ModifierKey getModifier() {
    return _modifierKey;
  }

  /**
   * Get the starting position of the selection.
   *
   * @return the starting position of the selection, or same as caret position if there is no selection.
   */
  public int getSelectionStart() {
    return _selectionStart;
  }

  /**
   * Get the ending position of the selection.
   *
   * @return the ending position of the selection, or same as caret position if there is no selection.
   */
  public int getSelectionEnd() {
    return _selectionEnd;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(final Object obj) {
    if (!super.equals(obj)) {
      return false;
    }
    // The cast assumes super.equals returned false for anything that is not a KeypressAction.
    // Otherwise this line throws ClassCastException.
    final KeypressAction other = (KeypressAction) obj;
    return getKeyCode() == other.getKeyCode() &&
        EqualsUtil.equal(getModifier(), other.getModifier()) &&
        getSelectionStart() == other.getSelectionStart() &&
        getSelectionEnd() == other.getSelectionEnd();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // Every field compared in equals is folded in with multiplier 37, so equal actions hash alike.
    // Any field added to equals must be added here too.
    int hash = super.hashCode();
    hash = 37 * hash + HashCodeUtil.hashCode(getKeyCode());
    hash = 37 * hash + HashCodeUtil.hashCode(getModifier());
    hash = 37 * hash + HashCodeUtil.hashCode(getSelectionStart());
    hash = 37 * hash + HashCodeUtil.hashCode(getSelectionEnd());
    return hash;
  }
}
