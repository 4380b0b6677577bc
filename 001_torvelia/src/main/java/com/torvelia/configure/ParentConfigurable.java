package com.torvelia.configure;

import java.io.IOException;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Base class for {@link Configurable}'s that has other {@link Configurable}'s
 * as children.
 * 
 */
public abstract class ParentConfigurable extends Configurable {
	/**
	 * The children of this configurable
	 */
	protected final List<Configurable> _configurables;

	/**
	 * Parse a parent configurable
	 * 
	 * @param configurationFile
	 *            the configurationFile that this configurable is part of
	 * @param e
	 *            the node to be parsed
	 */
	public ParentConfigurable(final ConfigurationFile configurationFile,
			final Element e) throws ClassNotFoundException, IOException {
		super(configurationFile, e);
		// The children are parsed from the same element after the superclass has set up this
		// configurable.
		_configurables = _configurationFile.parseConfigurables(e);
	}

	@Override
	public List<Configurable> getChildren() {
		return _configurables;
	}

	/**
	 * Get a configurable by it's "key" from this configurable's knowledge (and
	 * its children's knowledge)
	 * 
	 * @param key
	 *            the key of the sought for configurable
	 * @return the requested configurable or null, if the configurable is not
	 *         found.
	 */
	@Override
	public Configurable getConfigurable(final String key) {
		// The search is depth first, checking this node before its children in order, so the first
		// match in document order wins. key must not be null.
		if (key.equals(_key)) {
			return this;
		} else {
			for (final Configurable configurable : _configurables) {
				final Configurable r = configurable.getConfigurable(key);
				if (r != null) {
					return r;
				}
			}
			return null;
		}
	}

	@Override
	public void printHelp(final String postfix) {
		super.printHelp(postfix);
		for (final Configurable configurable : _configurables) {
			// Help passes children the placeholder "N", while markdown passes "<N>". Both are
			// combined with the postfix through getPostfix.
			configurable.printHelp(getPostfix(postfix, "N"));
		}
	}

	@Override
	public void printMarkdown(final String postfix) {
		super.printMarkdown(postfix);
		for (final Configurable configurable : _configurables) {
			configurable.printMarkdown(getPostfix(postfix, "<N>"));
		}
	}

}
