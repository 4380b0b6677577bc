/*
 * Reads one repository message using the server resolver, so any listed DTD version parses, and
 * upgrades it with the upgrader chosen by its doctype's system ID. The chosen upgrader is kept so
 * the caller can later call downgrade on it; a reader handles a single document.
 */
package com.torvelia.robosuite.api.java.repository.io.xml;

import com.torvelia.robosuite.api.java.util.DOMUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class RepositoryMessageReader {

    private RepositoryMessageUpgrader _upgrader;

    public Document readDocument(InputStream inputStream)
        throws IOException, InvalidPublicIdException, TransformerException {

            Document document = DOMUtil.parseDocument(new InputSource(inputStream), RepositoryDTD.SERVER_ENTITY_RESOLVER );

            if (_upgrader != null) {
                throw new IllegalStateException("You may only call readDocument() once.");
            } else {
                _upgrader = RepositoryMessageUpgraderFactory.getUpgrader(document);

                Document upgraded = _upgrader.upgrade(document);

                return upgraded;
            }
        }

    /**
     * Null until readDocument has picked an upgrader.
     */
    public RepositoryMessageUpgrader getUpgrader() {
        return _upgrader;
    }

}
