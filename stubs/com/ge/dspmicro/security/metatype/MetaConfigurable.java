// Stand-in for the container's API, which no registry serves.
package com.ge.dspmicro.security.metatype;

import aQute.bnd.annotation.metatype.Configurable;

import java.util.Dictionary;

/**
 * Typed configuration views.
 */
public class MetaConfigurable {

    /** Hands on to bnd's Configurable; the flag is not used by this stand-in. */
    public static <T> T createConfigurable(Class<T> type, Dictionary<?, ?> properties, boolean flag) {
        return Configurable.createConfigurable(type, properties);
    }
}
