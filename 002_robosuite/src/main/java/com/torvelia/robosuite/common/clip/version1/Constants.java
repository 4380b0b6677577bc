/*
 * Keeps string keys for clip descriptor attributes as static constants; the private constructor
 * stops anyone from creating instances, so the class is used only through these fields.
 */
package com.torvelia.robosuite.common.clip.version1;

public final class Constants {
    
    private Constants() {}

    // clip descriptor attributes
    public static final String CLIP_DESCRIPTOR_LOCATION_KEY       = "com.torvelia.robosuite.ClipDescriptor.Location";
    public static final String PROPERTY_CONTROL_ATTRIBUTE_KEY    = "com.torvelia.robosuite.ClipDescriptor.PrpropertyControl";
    public static final String PROFILE_CONTROL_ATTRIBUTE_KEY     = "com.torvelia.robosuite.ClipDescriptor.ProfileControl";
    
}
