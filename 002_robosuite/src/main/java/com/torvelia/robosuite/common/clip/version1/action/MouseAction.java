/*
 * Declares the mouse event data an element action exposes: button, modifiers, and client, screen
 * and offset coordinates.
 */
package com.torvelia.robosuite.common.clip.version1.action;

public interface MouseAction extends ElementAction, EventDerivedAction, ContextProvidingAction {
  MouseButton getButton();

  int getClientX();

  int getClientY();

  ModifierKey getModifier();

  int getScreenX();

  int getScreenY();

  int getOffsetX();

  int getOffsetY();
}
