/*
 * Base for builders that append XML nodes; set must supply the document and parent element before
 * build runs.
 */
package com.torvelia.robosuite.api.java.util.xmlbuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractBuilder {

  Document document;
  Element parent;

  public AbstractBuilder set(Document document, Element parent) {
    this.document = document;
    this.parent = parent;

    return this;
  }

  abstract void build();
}
