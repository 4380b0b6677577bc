package com.torvelia.robosuite.api.java.util;

public class PathUtil {

	/**
	 * Relative path filename resolution for applications.<br/>
	 * Example: If your context is <code>xyz/abc/def.java</code> and you name your resource 
	 * <code>lmn/pqr.txt</code> then your full resource path is 
	 * <code>/xyz/abc/lmn/pqr.txt</code>.  A name starting with <code>/</code>
	 * is returned unchanged.
	 *
	 * @param    context context to use to resolve name from root
	 * @param    name    location of file from which to resolve name
	 * @return  the resolved name
	 */
	public static final String resolveName(String context, String name) {
		if (name == null) 
			throw new NullPointerException();
		// A null or empty context, or an absolute name, returns name unchanged. A null name always
		// throws.
		if (context == null || context.length() == 0 || name.startsWith("/"))
			return name;
		
		StringBuffer buf = new StringBuffer(context);
		int i = context.lastIndexOf('/');
		
		// A context whose only slash is the leading one is kept whole as a directory: "/abc" with
		// "n.txt" gives "/abc/n.txt".
		if (i == 0) {
			buf.append('/');
		} else if (i != -1) {
			// The last segment is dropped: "xyz/abc/def.java" becomes "xyz/abc/".
			buf.setLength(i + 1);
			if (context.charAt(0) != '/') {
				// a relative context needs to have a slash in front
				buf.insert(0, '/');
			}
		} else {
			// A context without any slash is treated as a directory: "abc" with "n.txt" gives
			// "/abc/n.txt".
			buf.insert(0, '/');
			buf.append('/');
		}
		
		buf.append(name);
		return buf.toString();
	}
	
	/**
	 * Protects this class from instantiation.
	 */
	private PathUtil() {
		// no-op
	}
}
