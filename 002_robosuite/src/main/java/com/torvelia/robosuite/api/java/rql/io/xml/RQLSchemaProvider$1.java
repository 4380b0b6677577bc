package com.torvelia.robosuite.api.java.rql.io.xml;

/**
 * Declares no members and is package-private.
 */
class RQLSchemaProvider$1 {
}
