/*
 * Contract for one conversion step that maps a repository document to a newly built document.
 */
package com.torvelia.robosuite.api.java.repository.io.xml;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

public interface RepositoryMessageTransformer {

  public abstract Document transform(Document document) throws TransformerException, IOException;

}
