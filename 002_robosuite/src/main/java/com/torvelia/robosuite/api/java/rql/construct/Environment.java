package com.torvelia.robosuite.api.java.rql.construct;

import java.io.Serializable;

/**
 * Any object that can be placed in a robot environment must implement this
 * interface. It extends <code>Serializable</code> so that environments can
 * be streamed.
 *
 **/
public interface Environment extends Serializable {
}
