/*
 * Describes a parameter that exists only for documentation: applying it changes nothing, and
 * extracting it writes only its documented properties.
 */
package com.torvelia.configure.preflight;

import com.torvelia.configure.Configurable;
import com.torvelia.configure.ConfigurationFile;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents documentation only additional parameters
 *
 */
public class AdditionalParameter extends Configurable {
    public AdditionalParameter(final ConfigurationFile configurationFile, final Element e) throws IOException {
        super(configurationFile, e);
    }

    /**
     * Nothing is written into the target document for this parameter.
     */
    @Override
    public void applyTo(final Node root, final String postfix) {

    }

    @Override
    public void doExtractFrom(final Node root, final String postfix, final Writer output) throws IOException {
        documentProperties(output, postfix);
    }
}
