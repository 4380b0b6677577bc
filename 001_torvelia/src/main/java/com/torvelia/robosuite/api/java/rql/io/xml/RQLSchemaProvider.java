/*
 * Keeps four DTD-based RQL schema versions in an array, newest first, and looks them up by public
 * identifier, falling back to the newest. Each schema loads its DTD bytes once when it is built,
 * which happens during static initialization. It builds its DOCTYPE and XML header strings from
 * its identifiers. supports() checks an object against per-version lists of unsupported
 * properties, classes and attribute types. Older versions list more unsupported items, and the
 * newest overrides none of the lists, so it accepts every object.
 */
package com.torvelia.robosuite.api.java.rql.io.xml;

import com.torvelia.robosuite.api.java.rql.construct.AttributeType;
import com.torvelia.robosuite.api.java.rql.construct.Database;
import com.torvelia.robosuite.api.java.rql.construct.DatabaseEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.ScheduleRequest;
import com.torvelia.robosuite.api.java.util.ObjectUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Provides API-defined XML schemas for RobotQuery Language XML.
 */
public final class RQLSchemaProvider {

    /**
     * Set of XML schemas supported by this API.
     * Sorted with newest schema first.
     */
    private static final RQLSchema[] _SCHEMAS = new RQLSchema[]{
            new Version1_15RQLSchema(),
            new Version1_14RQLSchema(),
            new Version1_13RQLSchema(),
            new Version1_12RQLSchema()};

    /**
     * Unmodifiable List of all known RQL schemas.
     * Sorted with newest schema first.
     */
    private static final List<RQLSchema> _SCHEMA_LIST = Collections.unmodifiableList(Arrays.asList(_SCHEMAS));

    /**
     * Schema 1.14 has no "schedule" property on "rql" and no "port" on "ping-response".
     */
    private static final UnsupportedBySchema[] PROPERTIES_UNSUPPORTED_DTD_1_14 = {
            new UnsupportedProperty("rql", "schedule"),
            new UnsupportedProperty("ping-response", "port")
    };

    /**
     * Compared by exact class in supports(), so a subclass of a listed class is not rejected.
     */
    private static final Class[] CLASSES_UNSUPPORTED_DTD_1_14 = {
            ScheduleRequest.class
    };

    /**
     * Schema 1.13 adds four more "ping-response" properties to the 1.14 list.
     */
    private static final UnsupportedBySchema[] PROPERTIES_UNSUPPORTED_DTD_1_13 = {
            new UnsupportedProperty("rql", "schedule"),
            new UnsupportedProperty("ping-response", "port"),
            new UnsupportedProperty("ping-response", "memory-usage-above-threshold"),
            new UnsupportedProperty("ping-response", "settings-id"),
            new UnsupportedProperty("ping-response", "kcu-points")
    };

    /**
     * Schema 1.13 also rejects the database construct classes that 1.14 accepts.
     */
    private static final Class[] CLASSES_UNSUPPORTED_DTD_1_13 = {
            ScheduleRequest.class,
            DatabaseEnvironment.class,
            Database.class
    };

    /**
     * Schema 1.12 extends the 1.13 list with four more "ping-response" properties, such as
     * "uptime" and "cpu-count".
     */
    private static final UnsupportedBySchema[] PROPERTIES_UNSUPPORTED_DTD_1_12 = {
            new UnsupportedProperty("rql", "schedule"),
            new UnsupportedProperty("ping-response", "port"),
            new UnsupportedProperty("ping-response", "memory-usage-above-threshold"),
            new UnsupportedProperty("ping-response", "settings-id"),
            new UnsupportedProperty("ping-response", "kcu-points"),
            new UnsupportedProperty("ping-response", "uptime"),
            new UnsupportedProperty("ping-response", "commandLine"),
            new UnsupportedProperty("ping-response", "max-jvm-mem"),
            new UnsupportedProperty("ping-response", "cpu-count")
    };

    /**
     * Holds the same classes as the 1.13 list, so both versions reject the same classes.
     */
    private static final Class[] CLASSES_UNSUPPORTED_DTD_1_12 = {
            ScheduleRequest.class,
            DatabaseEnvironment.class,
            Database.class
    };

    /**
     * Returns the <code>RQLSchema</code> with the given public identifier,
     * or the latest schema provided by this class, if no schema with the
     * given ID could be found.
     *
     * @param publicID public identifier.
     * @return <code>RQLSchema</code>
     */
    public static RQLSchema findByPublicID(final String publicID) {
        // Scans newest first and calls equals on each schema's ID. A null or unknown publicID
        // therefore matches nothing and falls through to the newest schema, 1.15, while the 1.13
        // public ID returns the 1.13 schema.
        for (RQLSchema schema : _SCHEMAS) {
            if (schema.getPublicID().equals(publicID)) {
                return schema;
            }
        }
        // We couldn't find it, so we just return the latest schema available.
        return latestSchema();
    }

    /**
     * @return The latest <code>RQLSchema</code> provided by this class.
     */
    public static RQLSchema latestSchema() {
        // Index 0 is the newest only because the array is ordered that way, so a new version must
        // be placed first.
        return _SCHEMAS[0];
    }

    /**
     * @return A <code>List</code> of <code>RQLSchema</code> objects
     * provided by this class.
     */
    public static List getSchemas() {
        // The list is unmodifiable, so callers calling add or remove get
        // UnsupportedOperationException.
        return _SCHEMA_LIST;
    }

    /**
     * Class cannot be instantiated.
     */
    private RQLSchemaProvider() {
        super();
    }

    /**
     * Generic DTD schema.
     */
    private static abstract class AbstractDTDRQLSchema implements RQLSchema {

        /**
         * Shared empty arrays returned by the default getters, so schemas without restrictions
         * allocate nothing.
         */
        private static final Class[] _NO_CLASSES = new Class[0];
        private static final AttributeType[] _NO_ATTRIBUTE_TYPES = new AttributeType[0];
        private static final UnsupportedProperty[] _NO_PROPERTIES = new UnsupportedProperty[0];

        private final byte[] _bytes;

        private AbstractDTDRQLSchema() {
            super();
            // getResourceName() is called from this constructor before subclass fields are set.
            // Overrides must therefore return a constant, as the four shown here do.
            _bytes = ObjectUtil.loadResource(getClass(), getResourceName());
        }

        /**
         * @return Resource holding the DTD schema.
         */
        protected abstract String getResourceName();

        public String getDocType() {
            // For example, this gives <!DOCTYPE rql PUBLIC "<public ID>" "<system ID>"> with this
            // schema's two identifiers.
            return "<!DOCTYPE rql PUBLIC \"" + getPublicID() + "\" \"" + getSystemID() + "\">";
        }

        public String getEncoding() {
            return "UTF-8";
        }

        public InputStream getInputStream() {
            // A new stream over the same cached bytes is made on each call, so every caller starts
            // reading at position 0.
            return new ByteArrayInputStream(_bytes);
        }

        /**
         * @return The XML header for this schema specification.
         */
        public String getXMLHeader() {
            // With the fixed encoding this yields <?xml version="1.0" encoding="UTF-8"?>.
            return "<?xml version=\"1.0\" encoding=\"" + getEncoding() + "\"?>";
        }

        public boolean supports(Object object) {
            if (object == null) {
                // null counts as supported by every schema.
                return true;
            }
            // Attribute types are matched by identity. None of the four schemas overrides
            // getUnsupportedAttributeTypes(), so every AttributeType passes.
            if (object instanceof AttributeType) {
                AttributeType[] unsupportedAttributeTypes = getUnsupportedAttributeTypes();
                if (unsupportedAttributeTypes.length > 0) {
                    for (AttributeType unsupportedAttributeType : unsupportedAttributeTypes) {
                        if (unsupportedAttributeType == object) {
                            return false;
                        }
                    }
                }
            } else if (object instanceof UnsupportedBySchema) {
                UnsupportedBySchema potentialUnsupported = (UnsupportedBySchema) object;
                UnsupportedBySchema[] unsupported = getUnsupportedProperties();
                for (UnsupportedBySchema unsupportedProperty : unsupported) {
                    // Matched by equals, not identity. On 1.14, a ("ping-response", "port") entry
                    // returns false, while ("ping-response", "uptime") returns true. On 1.12, both
                    // return false.
                    if (unsupportedProperty.equals(potentialUnsupported)) {
                        return false;
                    }
                }
                return true;
            } else {
                // Any other object is judged by its runtime class. A ScheduleRequest returns false
                // on 1.12 to 1.14 and true on 1.15.
                Class[] unsupportedClasses = getUnsupportedClasses();
                if (unsupportedClasses.length > 0) {
                    Class cl = object.getClass();
                    for (Class unsupportedClass : unsupportedClasses) {
                        if (cl.equals(unsupportedClass)) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }

        /**
         * @return List of <code>UnsupportedBySchema</code> objects not supported
         * by this schema. By default, this method returns an empty array.
         */
        protected UnsupportedBySchema[] getUnsupportedProperties() {
            return _NO_PROPERTIES;
        }

        /**
         * @return List of <code>Class</code> objects not supported by this
         * schema. By default, this method returns an empty array.
         */
        protected Class[] getUnsupportedClasses() {
            return _NO_CLASSES;
        }

        /**
         * @return List of <code>AttributeType</code> objects not supported by
         * this schema. By default, this method returns an empty array.
         */
        protected AttributeType[] getUnsupportedAttributeTypes() {
            return _NO_ATTRIBUTE_TYPES;
        }

    }

    /**
     * RQL schema for version 1.12.
     */
    private static class Version1_12RQLSchema extends AbstractDTDRQLSchema {

        /**
         * The constructor is private, but the enclosing class can still call it, so only the
         * shared instance in _SCHEMAS exists.
         */
        private Version1_12RQLSchema() {
            super();
        }

        protected String getResourceName() {
            return "robot-query-language_1_12.dtd";
        }

        public String getPublicID() {
            return "-//Kapow Technologies//DTD RoboSuite Robot Query Language 1.12//EN";
        }

        public String getSystemID() {
            return "http://www.torvelia.com/robosuite/rql/dtd/robot-query-language_1_12.dtd";
        }

        /**
         * These are the largest lists, making 1.12 the most restrictive schema.
         */
        protected UnsupportedBySchema[] getUnsupportedProperties() {
            return PROPERTIES_UNSUPPORTED_DTD_1_12;
        }

        protected Class[] getUnsupportedClasses() {
            return CLASSES_UNSUPPORTED_DTD_1_12;
        }

    }

    /**
     * RQL schema for version 1.13.
     */
    private static class Version1_13RQLSchema extends AbstractDTDRQLSchema {

        private Version1_13RQLSchema() {
            super();
        }

        protected String getResourceName() {
            return "robot-query-language_1_13.dtd";
        }

        public String getPublicID() {
            return "-//Kapow Technologies//DTD RoboSuite Robot Query Language 1.13//EN";
        }

        public String getSystemID() {
            return "http://www.torvelia.com/robosuite/rql/dtd/robot-query-language_1_13.dtd";
        }

        protected UnsupportedBySchema[] getUnsupportedProperties() {
            return PROPERTIES_UNSUPPORTED_DTD_1_13;
        }

        protected Class[] getUnsupportedClasses() {
            return CLASSES_UNSUPPORTED_DTD_1_13;
        }

    }

    /**
     * RQL schema for version 1.14.
     */
    private static class Version1_14RQLSchema extends AbstractDTDRQLSchema {

        private Version1_14RQLSchema() {
            super();
        }

        protected String getResourceName() {
            return "robot-query-language_1_14.dtd";
        }

        public String getPublicID() {
            return "-//Kapow Technologies//DTD RoboSuite Robot Query Language 1.14//EN";
        }

        public String getSystemID() {
            return "http://www.torvelia.com/robosuite/rql/dtd/robot-query-language_1_14.dtd";
        }

        protected UnsupportedBySchema[] getUnsupportedProperties() {
            return PROPERTIES_UNSUPPORTED_DTD_1_14;
        }

        protected Class[] getUnsupportedClasses() {
            return CLASSES_UNSUPPORTED_DTD_1_14;
        }

    }

    /**
     * RQL schema for version 1.15.
     */
    private static class Version1_15RQLSchema extends AbstractDTDRQLSchema {

        private Version1_15RQLSchema() {
            super();
        }

        /**
         * 1.15 overrides none of the unsupported-item getters, so supports() returns true for
         * every object.
         */
        protected String getResourceName() {
            return "robot-query-language_1_15.dtd";
        }

        public String getPublicID() {
            return "-//Kapow Technologies//DTD RoboSuite Robot Query Language 1.15//EN";
        }

        public String getSystemID() {
            return "http://www.torvelia.com/robosuite/rql/dtd/robot-query-language_1_15.dtd";
        }

    }

}
