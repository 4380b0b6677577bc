/*
 * Records a window's navigation history position, namely the current index and the number of
 * items. The window name comes from the base class.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.common.clip.version1.WindowName;

public final class HistoryChanged extends AbstractWindowChange {
    private static final long serialVersionUID = 5551458118332314798L;

    private final int _historyIndex;
    private final int _numHistoryItems;

    public HistoryChanged(WindowName windowName, int historyIndex, int numHistoryItems) {
        super(windowName);
        _historyIndex = historyIndex;
        _numHistoryItems = numHistoryItems;
    }

    public int getHistoryIndex() {
        return _historyIndex;
    }

    public int getNumHistoryItems() {
        return _numHistoryItems;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so an instance of any other class never equals a
        // HistoryChanged.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        HistoryChanged that = (HistoryChanged) o;

        return (_historyIndex == that._historyIndex)
                && (_numHistoryItems == that._numHistoryItems);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Uses the multiplier 31 rather than 37. With base hash h, index 2 and 5 items, the result
        // is (31*h + 2)*31 + 5, which is 961h + 67.
        result = 31 * result + _historyIndex;
        result = 31 * result + _numHistoryItems;
        return result;
    }
}
