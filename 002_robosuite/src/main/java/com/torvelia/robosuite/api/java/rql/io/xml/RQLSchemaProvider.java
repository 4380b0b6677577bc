/*
 * Holds one fixed instance of each RQL DTD schema, versions 1.2 to 1.13, and lets callers look one
 * up by public ID, get the newest, or list them all. Each schema extends a shared base class. That
 * base loads the schema's DTD bytes when it is built and builds the XML header and DOCTYPE from
 * the subclass's identifiers. It answers supports() by checking an object against three lists kept
 * per version: attribute types, construct classes, and ping-response properties or attributes. The
 * ping lists are shared arrays, and several versions point to the same one. All three lists are
 * empty for 1.13, so that version accepts every object.
 */
package com.torvelia.robosuite.api.java.rql.io.xml;

import com.torvelia.robosuite.api.java.rql.construct.AttributeType;
import com.torvelia.robosuite.api.java.rql.construct.MultiplexingConnectionRequest;
import com.torvelia.robosuite.api.java.rql.construct.MultiplexingConnectionResponse;
import com.torvelia.robosuite.api.java.rql.construct.MultiplexingRQLConstruct;
import com.torvelia.robosuite.api.java.rql.construct.MultiplexingVirtualConnectionClosed;
import com.torvelia.robosuite.api.java.rql.construct.RepositoryRobotLibrary;
import com.torvelia.robosuite.api.java.rql.construct.ShutdownRequest;
import com.torvelia.robosuite.api.java.util.ObjectUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Only static members are used; the private constructor below stops anyone from creating an
 * instance.
 */
public final class RQLSchemaProvider {

	/**
	 * Each subclass supplies the resource name, public and system IDs, and the ping list. It can
	 * also override the class and attribute-type lists, which default to empty.
	 */
	private static abstract class AbstractDTDRQLSchema implements RQLSchema {
		
		/**
		 * Shared empty defaults. With these, the matching loops in supports() run zero times and
		 * fall through to true.
		 */
		private static final Class[] _NO_CLASSES = new Class[0];
		private static final AttributeType[] _NO_ATTRIBUTE_TYPES = new AttributeType[0];
				
		/**
		 * The DTD is read once per schema object. Because each version is built once, into a
		 * static field, each DTD is read once per class load.
		 */
		private final byte[] _bytes;
		
		/**
		 * This calls the abstract getResourceName() before the subclass's own fields are set. An
		 * override must therefore return a constant and must not read instance fields, or it would
		 * see null.
		 */
		public AbstractDTDRQLSchema() {
			_bytes = ObjectUtil.loadResource(this.getClass(),getResourceName());			
		}
		
		protected abstract String getResourceName();
		
		/**
		 * For 1.13 this gives <!DOCTYPE rql PUBLIC "id" "url">, with the two values taken from
		 * getPublicID() and getSystemID().
		 */
		public String getDocType() {
			return "<!DOCTYPE rql PUBLIC \""+getPublicID()+"\" \""+getSystemID()+"\">";
		}

		public String getEncoding() {
			return "UTF-8";
		}
		
		/**
		 * Each call wraps the same byte array in a new stream, so every caller reads the DTD from
		 * the start, and callers don't share a read position.
		 */
		public InputStream getInputStream() {
			return new ByteArrayInputStream(_bytes);
		}

		/**
		 * Only one of the three lists is checked, chosen by the object's type. An AttributeType is
		 * checked only against the attribute-type list, and never against the class list. Null is
		 * treated as supported.
		 */
		public boolean supports(Object object) {
			
			if (object == null) {				
				return true;				
			}
			
			if (object instanceof AttributeType) {
				
				final AttributeType[] unsupportedAttributeTypes = getUnsupportedAttributeTypes();
				if (unsupportedAttributeTypes.length > 0) {
					for (int a=0; a<unsupportedAttributeTypes.length; a++) {
						// AttributeType entries are compared by identity. Only the exact constant
						// listed, such as AttributeType.SESSION for 1.2, makes the result false.
						if (unsupportedAttributeTypes[a] == object) {
							return false;
						}
					}
				}
				
			} else if (object instanceof UnsupportedBySchema) {
				
				UnsupportedBySchema potentialUnsupported = (UnsupportedBySchema) object;
				UnsupportedBySchema[] unsupported = getUnsupportedProperties();
				for (int i=0; i<unsupported.length; i++) {
					// The match uses equals(), which checks the class as well as the names. So new
					// UnsupportedProperty("ping-response","status") does not match the
					// UnsupportedAttribute entry with the same two names.
					if (unsupported[i].equals(potentialUnsupported)) {
						return false;
					}
				}
				
			} else {
				
				final Class[] unsupportedClasses = getUnsupportedClasses();
				if (unsupportedClasses.length > 0) {
					// The class must match exactly. A subclass of a listed class, such as one
					// extending ShutdownRequest, is still reported as supported.
					Class cl = object.getClass();
					for (int a=0; a<unsupportedClasses.length; a++) {
						if (cl.equals(unsupportedClasses[a])) {
							return false;
						}
					}
				}				
			}
			
			// Reached when the object is not null and matched nothing in the list chosen for its
			// type.
			return true;
		}
		
		/**
		 * Every subclass must return an array, never null, because supports() reads its length. An
		 * empty array means no ping restrictions.
		 */
		protected abstract UnsupportedBySchema[] getUnsupportedProperties();
		protected Class[] getUnsupportedClasses() {
			return _NO_CLASSES;
		}
		protected AttributeType[] getUnsupportedAttributeTypes() {
			return _NO_ATTRIBUTE_TYPES;
		}				
		
		/**
		 * With the fixed encoding this gives <?xml version="1.0" encoding="UTF-8"?>.
		 */
		public String getXMLHeader() {
			return "<?xml version=\"1.0\" encoding=\""+getEncoding()+"\"?>";
		}		
	}
	
	/**
	 * Version 1.2 has the longest attribute-type list, and it is the only version that rejects
	 * SESSION.
	 */
	private static class Version1_2RQLSchema extends AbstractDTDRQLSchema {

		private static final AttributeType[] _UNSUPPORTED_ATTRIBUTE_TYPES =
		new AttributeType[] {
			AttributeType.SESSION,
			AttributeType.COOKIES,
			AttributeType.CHANGES,
			AttributeType.ACTION
		};
		
		/**
		 * The same six classes appear in every version from 1.2 to 1.7. 1.8 keeps two of them, and
		 * 1.9 onward keeps none.
		 */
		private static final Class[] _UNSUPPORTED_CLASSES =
		new Class[] {
			MultiplexingConnectionRequest.class,
			MultiplexingConnectionResponse.class,
			MultiplexingRQLConstruct.class,
			MultiplexingVirtualConnectionClosed.class,
			RepositoryRobotLibrary.class,
			ShutdownRequest.class
		};
		
		protected String getResourceName() {
			return "robot-query-language_1_2.dtd";
		}
		
		public String getPublicID() {
			return "-//Kapow Technologies//RoboSuite Robot Query Language 1.2//EN";
		}

		public String getSystemID() {
			return "http://www.torvelia.com/robosuite/rql/dtd/robot-query-language_1_2.dtd";
		}
		
		protected AttributeType[] getUnsupportedAttributeTypes() {
			return _UNSUPPORTED_ATTRIBUTE_TYPES;
		}
		
		protected Class[] getUnsupportedClasses() {
			return _UNSUPPORTED_CLASSES;
		}
		
		/**
		 * 1.2 and 1.3 use the six-entry ping list. The older versions 1.4 to 1.9 use the longer
		 * eleven-entry list.
		 */
		protected UnsupportedBySchema[] getUnsupportedProperties() {
			return PING_VERSION_3;
		}
	}
	
	/**
	 * Versions 1.3 and 1.4 share the same attribute-type list: CHANGES, ACTION and COOKIES.
	 */
	private static class Version1_3RQLSchema extends AbstractDTDRQLSchema {
		
		private static final AttributeType[] _UNSUPPORTED_ATTRIBUTE_TYPES =
		new AttributeType[] {
			AttributeType.CHANGES,
			AttributeType.ACTION,
			AttributeType.COOKIES						
		};
		
		private static final Class[] _UNSUPPORTED_CLASSES =
		new Class[] {
			MultiplexingConnectionRequest.class,
			MultiplexingConnectionResponse.class,
			MultiplexingRQLConstruct.class,
			MultiplexingVirtualConnectionClosed.class,
			RepositoryRobotLibrary.class,
			ShutdownRequest.class
		};
		
		protected String getResourceName() {
			return "robot-query-language_1_3.dtd";
		}
		
		public String getPublicID() {
			return "-//Kapow Technologies//DTD RoboSuite Robot Query Language 1.3//EN";
		}

		public String getSystemID() {
			return "http://www.torvelia.com/robosuite/rql/dtd/robot-query-language_1_3.dtd";
		}

		protected AttributeType[] getUnsupportedAttributeTypes() {
			return _UNSUPPORTED_ATTRIBUTE_TYPES;
		}
		
		protected Class[] getUnsupportedClasses() {
			return _UNSUPPORTED_CLASSES;
		}

		protected UnsupportedBySchema[] getUnsupportedProperties() {
			return PING_VERSION_3;
		}
	}
	
	/**
	 * From this version to 1.9, the ping list is the eleven-entry PING_VERSION_2_3.
	 */
	private static class Version1_4RQLSchema extends AbstractDTDRQLSchema {
		
		private static final AttributeType[] _UNSUPPORTED_ATTRIBUTE_TYPES =
		new AttributeType[] {
			AttributeType.CHANGES,
			AttributeType.ACTION,
			AttributeType.COOKIES						
		};
		
		private static final Class[] _UNSUPPORTED_CLASSES =
		new Class[] {
			MultiplexingConnectionRequest.class,
			MultiplexingConnectionResponse.class,
			MultiplexingRQLConstruct.class,
			MultiplexingVirtualConnectionClosed.class,
			RepositoryRobotLibrary.class,
			ShutdownRequest.class
		};
		
		protected String getResourceName() {
			return "robot-query-language_1_4.dtd";
		}
		
		public String getPublicID() {
			return "-//Kapow Technologies//DTD RoboSuite Robot Query Language 1.4//EN";
		}

		public String getSystemID() {
			return "http://www.torvelia.com/robosuite/rql/dtd/robot-query-language_1_4.dtd";
		}

		protected AttributeType[] getUnsupportedAttributeTypes() {
			return _UNSUPPORTED_ATTRIBUTE_TYPES;
		}
		
		protected Class[] getUnsupportedClasses() {
			return _UNSUPPORTED_CLASSES;
		}

		protected UnsupportedBySchema[] getUnsupportedProperties() {
			return PING_VERSION_2_3;
		}
	}
	
	/**
	 * Version 1.5 drops COOKIES from the unsupported attribute types, leaving CHANGES and ACTION.
	 */
	private static class Version1_5RQLSchema extends AbstractDTDRQLSchema {
		
		private static final AttributeType[] _UNSUPPORTED_ATTRIBUTE_TYPES =
		new AttributeType[] {
			AttributeType.CHANGES,
			AttributeType.ACTION							
		};
		
		private static final Class[] _UNSUPPORTED_CLASSES =
		new Class[] {
			MultiplexingConnectionRequest.class,
			MultiplexingConnectionResponse.class,
			MultiplexingRQLConstruct.class,
			MultiplexingVirtualConnectionClosed.class,
			RepositoryRobotLibrary.class,
			ShutdownRequest.class
		};
		
		protected String getResourceName() {
			return "robot-query-language_1_5.dtd";
		}
		
		public String getPublicID() {
			return "-//Kapow Technologies//DTD RoboSuite Robot Query Language 1.5//EN";
		}

		public String getSystemID() {
			return "http://www.torvelia.com/robosuite/rql/dtd/robot-query-language_1_5.dtd";
		}

		protected AttributeType[] getUnsupportedAttributeTypes() {
			return _UNSUPPORTED_ATTRIBUTE_TYPES;
		}
		
		protected Class[] getUnsupportedClasses() {
			return _UNSUPPORTED_CLASSES;
		}

		protected UnsupportedBySchema[] getUnsupportedProperties() {
			return PING_VERSION_2_3;
		}
	}
	
	/**
	 * From 1.6 on, no version overrides getUnsupportedAttributeTypes(), so every AttributeType is
	 * accepted.
	 */
	private static class Version1_6RQLSchema extends AbstractDTDRQLSchema {
		
		private static final Class[] _UNSUPPORTED_CLASSES =
		new Class[] {
			MultiplexingConnectionRequest.class,
			MultiplexingConnectionResponse.class,
			MultiplexingRQLConstruct.class,
			MultiplexingVirtualConnectionClosed.class,
			RepositoryRobotLibrary.class,
			ShutdownRequest.class
		};
		
		protected String getResourceName() {
			return "robot-query-language_1_6.dtd";
		}
		
		public String getPublicID() {
			return "-//Kapow Technologies//DTD RoboSuite Robot Query Language 1.6//EN";
		}

		public String getSystemID() {
			return "http://www.torvelia.com/robosuite/rql/dtd/robot-query-language_1_6.dtd";
		}

		protected Class[] getUnsupportedClasses() {
			return _UNSUPPORTED_CLASSES;
		}

		protected UnsupportedBySchema[] getUnsupportedProperties() {
			return PING_VERSION_2_3;
		}
	}
	
	private static class Version1_7RQLSchema extends AbstractDTDRQLSchema {
		
		private static final Class[] _UNSUPPORTED_CLASSES =
		new Class[] {
			MultiplexingConnectionRequest.class,
			MultiplexingConnectionResponse.class,
			MultiplexingRQLConstruct.class,
			MultiplexingVirtualConnectionClosed.class,
			RepositoryRobotLibrary.class,
			ShutdownRequest.class
		};
		
		protected String getResourceName() {
			return "robot-query-language_1_7.dtd";
		}
		
		public String getPublicID() {
			return "-//Kapow Technologies//DTD RoboSuite Robot Query Language 1.7//EN";
		}

		public String getSystemID() {
			return "http://www.torvelia.com/robosuite/rql/dtd/robot-query-language_1_7.dtd";
		}

		protected Class[] getUnsupportedClasses() {
			return _UNSUPPORTED_CLASSES;
		}

		protected UnsupportedBySchema[] getUnsupportedProperties() {
			return PING_VERSION_2_3;
		}
	}
	
	/**
	 * Only RepositoryRobotLibrary and ShutdownRequest are rejected here; the multiplexing
	 * constructs are accepted from this version on.
	 */
	private static class Version1_8RQLSchema extends AbstractDTDRQLSchema {
		private static final Class[] _UNSUPPORTED_CLASSES =
			new Class[] {
				RepositoryRobotLibrary.class,
				ShutdownRequest.class
			};
		
		protected String getResourceName() {
			return "robot-query-language_1_8.dtd";
		}
		
		public String getPublicID() {
			return "-//Kapow Technologies//DTD RoboSuite Robot Query Language 1.8//EN";
		}

		public String getSystemID() {
			return "http://www.torvelia.com/robosuite/rql/dtd/robot-query-language_1_8.dtd";
		}

		protected Class[] getUnsupportedClasses() {
			return _UNSUPPORTED_CLASSES;
		}

		protected UnsupportedBySchema[] getUnsupportedProperties() {
			return PING_VERSION_2_3;
		}
	}
	
	/**
	 * From 1.9 on, the class list is the empty default. The only restrictions left come from the
	 * ping list.
	 */
	private static class Version1_9RQLSchema extends AbstractDTDRQLSchema {
		protected String getResourceName() {
			return "robot-query-language_1_9.dtd";
		}
		
		public String getPublicID() {
			return "-//Kapow Technologies//DTD RoboSuite Robot Query Language 1.9//EN";
		}

		public String getSystemID() {
			return "http://www.torvelia.com/robosuite/rql/dtd/robot-query-language_1_9.dtd";
		}

		protected UnsupportedBySchema[] getUnsupportedProperties() {
			return PING_VERSION_2_3;
		}
	}
	
	/**
	 * Versions 1.10 and 1.11 drop back to the six-entry ping list, which accepts the first five
	 * ping-response properties.
	 */
	private static class Version1_10RQLSchema extends AbstractDTDRQLSchema {
		protected String getResourceName() {
			return "robot-query-language_1_10.dtd";
		}
		
		public String getPublicID() {
			return "-//Kapow Technologies//DTD RoboSuite Robot Query Language 1.10//EN";
		}

		public String getSystemID() {
			return "http://www.torvelia.com/robosuite/rql/dtd/robot-query-language_1_10.dtd";
		}

		protected UnsupportedBySchema[] getUnsupportedProperties() {
			return PING_VERSION_3;
		}
	}
	
	private static class Version1_11RQLSchema extends AbstractDTDRQLSchema {
		protected String getResourceName() {
			return "robot-query-language_1_11.dtd";
		}
		
		public String getPublicID() {
			return "-//Kapow Technologies//DTD RoboSuite Robot Query Language 1.11//EN";
		}

		public String getSystemID() {
			return "http://www.torvelia.com/robosuite/rql/dtd/robot-query-language_1_11.dtd";
		}

		protected UnsupportedBySchema[] getUnsupportedProperties() {
			return PING_VERSION_3;
		}
	}

	/**
	 * Version 1.12 rejects only the four properties in PING_VERSION_4.
	 */
	private static class Version1_12RQLSchema extends AbstractDTDRQLSchema {
		protected String getResourceName() {
			return "robot-query-language_1_12.dtd";
		}
		
		public String getPublicID() {
			return "-//Kapow Technologies//DTD RoboSuite Robot Query Language 1.12//EN";
		}

		public String getSystemID() {
			return "http://www.torvelia.com/robosuite/rql/dtd/robot-query-language_1_12.dtd";
		}

		protected UnsupportedBySchema[] getUnsupportedProperties() {
			return PING_VERSION_4;
		}
	}

	/**
	 * With all three lists empty, supports() returns true for every object in this version.
	 */
	private static class Version1_13RQLSchema extends AbstractDTDRQLSchema {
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
			return PING_VERSION_5;
		}
	}

	/**
	 * Created during class initialization, so every DTD resource is loaded as soon as this class
	 * is first used.
	 */
	private static final RQLSchema _VERSION_1_2_RQL_SCHEMA = new Version1_2RQLSchema();
	private static final RQLSchema _VERSION_1_3_RQL_SCHEMA = new Version1_3RQLSchema();
	private static final RQLSchema _VERSION_1_4_RQL_SCHEMA = new Version1_4RQLSchema();
	private static final RQLSchema _VERSION_1_5_RQL_SCHEMA = new Version1_5RQLSchema();
	private static final RQLSchema _VERSION_1_6_RQL_SCHEMA = new Version1_6RQLSchema();
	private static final RQLSchema _VERSION_1_7_RQL_SCHEMA = new Version1_7RQLSchema();
	private static final RQLSchema _VERSION_1_8_RQL_SCHEMA = new Version1_8RQLSchema();
	private static final RQLSchema _VERSION_1_9_RQL_SCHEMA = new Version1_9RQLSchema();
	private static final RQLSchema _VERSION_1_10_RQL_SCHEMA = new Version1_10RQLSchema();
	private static final RQLSchema _VERSION_1_11_RQL_SCHEMA = new Version1_11RQLSchema();
	private static final RQLSchema _VERSION_1_12_RQL_SCHEMA = new Version1_12RQLSchema();
	private static final RQLSchema _VERSION_1_13_RQL_SCHEMA = new Version1_13RQLSchema();

	/**
	 * Newest first. Every schema instance must be listed here, or findByPublicID cannot return it.
	 * Wrapping the list makes it read-only for the callers of getSchemas().
	 */
	private static final List _SCHEMAS = Collections.unmodifiableList(
		Arrays.asList(
			new RQLSchema[] {	
				_VERSION_1_13_RQL_SCHEMA,
				_VERSION_1_12_RQL_SCHEMA,
				_VERSION_1_11_RQL_SCHEMA,
				_VERSION_1_10_RQL_SCHEMA,
				_VERSION_1_9_RQL_SCHEMA,
				_VERSION_1_8_RQL_SCHEMA,				
				_VERSION_1_7_RQL_SCHEMA,
				_VERSION_1_6_RQL_SCHEMA,
				_VERSION_1_5_RQL_SCHEMA,
				_VERSION_1_4_RQL_SCHEMA,
				_VERSION_1_3_RQL_SCHEMA,
				_VERSION_1_2_RQL_SCHEMA				
			}
		));
		
	/**
	 * Scans in list order and returns the first schema whose public ID equals the argument. An
	 * unknown ID or null matches nothing, because String.equals(null) is false, and so returns the
	 * 1.13 schema.
	 */
	public static RQLSchema findByPublicID(String publicID) {
		for (Iterator i=_SCHEMAS.iterator(); i.hasNext();) {
			RQLSchema schema = (RQLSchema) i.next();
			if (schema.getPublicID().equals(publicID)) {
				return schema;
			}
		}
		return latestSchema();
	}
	
	/**
	 * Set by hand. When a newer version is added, update this method along with the head of
	 * _SCHEMAS.
	 */
	public static RQLSchema latestSchema() {
		return _VERSION_1_13_RQL_SCHEMA;
	}
	
	/**
	 * Returns the shared read-only list, newest first. Calling add or remove on it throws
	 * UnsupportedOperationException.
	 */
	public static List getSchemas() {
		return _SCHEMAS;
	}

	/**
	 * Eleven entries: ten ping-response properties plus status as an attribute. These arrays are
	 * declared after the schema instances. That order works because they are read only when
	 * supports() runs, not while the schemas are built.
	 */
	private static final UnsupportedBySchema[] PING_VERSION_2_3 =
	new UnsupportedBySchema[] {
		new UnsupportedProperty("ping-response","max-concurrent-robots"),
		new UnsupportedProperty("ping-response","max-queue-size"),
		new UnsupportedProperty("ping-response","instance-id"),
		new UnsupportedProperty("ping-response","execution-ids"),
		new UnsupportedProperty("ping-response","queued-ids"),
		new UnsupportedProperty("ping-response","license-type"),
		new UnsupportedAttribute("ping-response","status"),
		new UnsupportedProperty("ping-response","uptime"),
		new UnsupportedProperty("ping-response","commandLine"),
		new UnsupportedProperty("ping-response","max-jvm-mem"),
		new UnsupportedProperty("ping-response","cpu-count")						
	};
	
	/**
	 * Six ping-response properties, all of which also appear in PING_VERSION_2_3.
	 */
	private static final UnsupportedBySchema[] PING_VERSION_3 =
	new UnsupportedBySchema[] {
		new UnsupportedProperty("ping-response","queued-ids"),
		new UnsupportedProperty("ping-response","license-type"),
		new UnsupportedProperty("ping-response","uptime"),
		new UnsupportedProperty("ping-response","commandLine"),
		new UnsupportedProperty("ping-response","max-jvm-mem"),
		new UnsupportedProperty("ping-response","cpu-count")
	};

	/**
	 * The last four entries of PING_VERSION_3.
	 */
	private static final UnsupportedBySchema[] PING_VERSION_4 =
	new UnsupportedBySchema[] {
		new UnsupportedProperty("ping-response","uptime"),
		new UnsupportedProperty("ping-response","commandLine"),
		new UnsupportedProperty("ping-response","max-jvm-mem"),
		new UnsupportedProperty("ping-response","cpu-count")
	};

	/**
	 * Empty, so supports() finds no ping restriction for 1.13.
	 */
	private static final UnsupportedBySchema[] PING_VERSION_5 =
		new UnsupportedBySchema[] {};

	/**
	 * Never called, so no instance of this class can be created.
	 */
	private RQLSchemaProvider() {
		// not to be instantiated
	}	
}
