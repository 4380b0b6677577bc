package com.torvelia.robosuite.api.java.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;

/**
 * An odd assortment of object-related utility methods, including generation of
 * hash code values for various Java types, including primitive arrays, as well
 * as for <code>null</code> values.
 *
 */
public class ObjectUtil {
	
	/**
	 * The Debug log for this class.
	 */
	private static final Debug _DEBUG = Debug.getDebug(ObjectUtil.class);

	/**
	 * An initial value for a <code>hashCode</code>, to begin
	 * testing from an odd number.
	 */
	public static final int HASH_SEED = 17;
	/**
	 * The same 17/37 pair as HashCodeUtil.
	 */
	private static final int PRIME = 37;
	
	/**
	 * Compares two <code>Object</code>s for equality.  A <code>null</code>
	 * object is only equal to another <code>null</code> object; otherwise
	 * the objects are compared with <code>equals</code>.
     *
	 */
	public static boolean equal(Object object1, Object object2) {
		// Two nulls are equal. Otherwise object1.equals decides, so an asymmetric equals makes the
		// argument order matter.
		return (object1 == null ? object2 == null : object1.equals(object2));
    }
	
	/**
	 * @see java.lang.Object#hashCode()
	 */
	public static int hashCode(Object x) {
		return x != null ? x.hashCode() : 0;
	}

	/**
	 * @see java.lang.Boolean#hashCode()
	 */
	public static int hashCode(boolean x) {
		return x ? 1 : 0;
	}

	/**
	 * @see java.lang.Byte#hashCode()
	 */
	public static int hashCode(byte x) {
		return (int) x;
	}

	/**
	 * @see java.lang.Character#hashCode()
	 */
	public static int hashCode(char x) {
		return (int) x;
	}
	
	/**
	 * @see java.lang.Integer#hashCode()
	 */
	public static int hashCode(int x) {
		return x;
	}

	/**
	 * @see java.lang.Long#hashCode()
	 */
	public static int hashCode(long x) {
		return (int) (x >>> 32 ^ (x & 0xFFFFFFFF));
	}

	/**
	 * @see java.lang.Float#hashCode()
	 */
	public static int hashCode(float x) {
		return hashCode ( x == 0.0f ? 0 : Float.floatToIntBits ( x ) );
	}
	
	/**
	 * @see java.lang.Double#hashCode()
	 */
	public static int hashCode(double x) {
		return hashCode ( x == 0.0 ? 0 : Double.doubleToLongBits ( x ) );
	}
	
	/**
	 * Given a boolean array, computes a hash value for that array.
	 * 
	 * @param x The boolean array.
	 * 
	 * @return A computed hashcode.
	 */
	public static int hashCode(boolean[] x) {
		// null and empty arrays both give HASH_SEED.
		int result = HASH_SEED;
		if (x != null) {
            for (int i = 0; i < x.length; ++i) {
                result = PRIME * result + hashCode(x[i]);
            }
		}
		return result;
    }
	
	/**
	 * Given a byte array, computes a hash value for that array.
	 * 
	 * @param x The byte array.
	 * 
	 * @return A computed hashcode.
	 */
	public static int hashCode(byte[] x) {
		int result = HASH_SEED;
		if (x != null) {
            for (int i = 0; i < x.length; ++i) {
                result = PRIME * result + hashCode(x[i]);
            }
		}
		return result;
    }
	
	/**
	 * Given a char array, computes a hash value for that array.
	 * 
	 * @param x The char array.
	 * 
	 * @return A computed hashcode.
	 */
	public static int hashCode(char[] x) {
		int result = HASH_SEED;
		if (x != null) {
            for (int i = 0; i < x.length; ++i) {
                result = PRIME * result + hashCode(x[i]);
            }
		}
		return result;
    }
	
	/**
	 * Given a int array, computes a hash value for that array.
	 * 
	 * @param x The int array.
	 * 
	 * @return A computed hashcode.
	 */
	public static int hashCode(int[] x) {
		int result = HASH_SEED;
		if (x != null) {
            for (int i = 0; i < x.length; ++i) {
                result = PRIME * result + hashCode(x[i]);
            }
		}
		return result;
    }
	
	/**
	 * Given a long array, computes a hash value for that array.
	 * 
	 * @param x The long array.
	 * 
	 * @return A computed hashcode.
	 */
	public static int hashCode(long[] x) {
		int result = HASH_SEED;
		if (x != null) {
            for (int i = 0; i < x.length; ++i) {
                result = PRIME * result + hashCode(x[i]);
            }
		}
		return result;
    }
	
	/**
	 * Given a float array, computes a hash value for that array.
	 * 
	 * @param x The float array.
	 * 
	 * @return A computed hashcode.
	 */
	public static int hashCode(float[] x) {
		int result = HASH_SEED;
		if (x != null) {
            for (int i = 0; i < x.length; ++i) {
                result = PRIME * result + hashCode(x[i]);
            }
		}
		return result;
    }
	
	/**
	 * Given a double array, computes a hash value for that array.
	 * 
	 * @param x The double array.
	 * 
	 * @return A computed hashcode.
	 */
	public static int hashCode(double[] x) {
		int result = HASH_SEED;
		if (x != null) {
            for (int i = 0; i < x.length; ++i) {
                result = PRIME * result + hashCode(x[i]);
            }
		}
		return result;
    }
	
	/**
	 * Given a array of objects, computes a hash value for that array.
	 * 
	 * @param x The object array.
	 * 
	 * @return A computed hashcode.
	 */
	public static int hashCode(Object[] x) {
		int result = HASH_SEED;
		if (x != null) {
            for (int i = 0; i < x.length; ++i) {
                result = PRIME * result + hashCode(x[i]);
            }
		}
		return result;
    }
	
	public static String getShortClassName(Object o) {
		// "java.util.HashMap" gives "HashMap". Nested classes keep their '$', as in "Map$Entry". A
		// null argument throws NullPointerException.
		String fullyQualifiedName = o.getClass().getName();
		int i = fullyQualifiedName.lastIndexOf('.');
		return (i == -1 || i >= fullyQualifiedName.length() - 1) ? fullyQualifiedName : fullyQualifiedName.substring(i + 1);
	}
	
	/**
	 * Loads a named resource into memory, reading it as a stream obtained
	 * from the given root class.
     *
	 * @param root The root class for the resource.
	 * @param name The name of the resource.
     *
	 * @return The resource data in a byte stream.
     *
	 * @throws MissingResourceException If the resource cannot be found, or if an
	 * IOException occurs while trying to load or close the resource.
     *
	 */
	public static byte[] loadResource(Class root, String name) {

		// A relative name resolves against root's package; a name with a leading '/' resolves from
		// the classpath root.
		InputStream in = root.getResourceAsStream(name);
		if (in == null) 
			throw new MissingResourceException("Could not find the resource: " + name, root.getName(), name);
	
		ByteArrayOutputStream out = new ByteArrayOutputStream();
	
		try {
			StreamUtil.copyStream(in, out);
		} catch (IOException e) {
			if(_DEBUG.isOn()) {
				_DEBUG.log("Unable to load the resource \"" + name + "\".", e);
			}
			// The IOException itself appears only in the debug log, not in the thrown exception.
			throw new MissingResourceException("Unable to load the resource: " + name, root.getName(), name);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// An exception thrown from finally replaces any exception already propagating from
				// the try or catch block.
				throw new MissingResourceException("Error when closing resource stream for the resource \"" + name + "\".",
				  root.getName(), name);
			}
		}
		
		return out.toByteArray();
	}
}
