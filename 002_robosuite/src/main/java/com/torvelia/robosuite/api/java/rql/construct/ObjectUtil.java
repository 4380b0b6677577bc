/*
 * Turns an object's class name into a short form by dropping the package prefix.
 */
package com.torvelia.robosuite.api.java.rql.construct;

class ObjectUtil {
    public static String getShortClassName(Object o) {
        String fullyQualifiedName = o.getClass().getName();
        int dotIndex = fullyQualifiedName.lastIndexOf('.');
        // For example, java.lang.String gives String. A nested class such as a.B$C gives B$C. A
        // name with no dot, or one ending in a dot, is returned whole.
        return (dotIndex != -1 && dotIndex < fullyQualifiedName.length() - 1 ?
                fullyQualifiedName.substring(dotIndex + 1) :
                fullyQualifiedName
               );
    }
}
