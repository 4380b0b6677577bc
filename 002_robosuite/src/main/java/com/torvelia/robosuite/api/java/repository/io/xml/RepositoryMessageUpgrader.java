/*
 * Converts a message between an older DTD version and the latest: upgrade moves it forward,
 * downgrade moves it back.
 */
package com.torvelia.robosuite.api.java.repository.io.xml;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

public interface RepositoryMessageUpgrader {

    public abstract Document upgrade(Document document) throws TransformerException, IOException;

    public abstract Document downgrade(Document document) throws TransformerException, IOException;

}
