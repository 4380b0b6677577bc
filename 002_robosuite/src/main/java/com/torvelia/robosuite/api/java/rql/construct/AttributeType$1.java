/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.torvelia.robosuite.api.java.rql.construct;

class AttributeType$1 { }
