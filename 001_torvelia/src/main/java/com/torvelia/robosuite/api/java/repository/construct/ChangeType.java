/*
 * Kind of change a ChangeEntry records: the content changed, or the file was deleted.
 */
package com.torvelia.robosuite.api.java.repository.construct;

public enum ChangeType {
    CHANGE, DELETE
}
