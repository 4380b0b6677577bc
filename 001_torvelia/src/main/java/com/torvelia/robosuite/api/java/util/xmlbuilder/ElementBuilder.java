/*
 * Builds one DOM element from a tag, child builders, attributes, optional Base64 CDATA and text,
 * then appends it to the parent given through set. Setters return this for chaining, and nothing
 * touches the document until build.
 */
package com.torvelia.robosuite.api.java.util.xmlbuilder;

import com.torvelia.robosuite.api.java.util.Base64Encoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class ElementBuilder extends AbstractBuilder {

  private Element element;

  private String tag;
  private List<AbstractBuilder> builders;
  private Map<String, String> attrs;
  private byte[] data;
  private String text;
  private boolean skipIfNoData;

  ElementBuilder(String tag) {
    this.tag = tag;
    this.builders = new ArrayList<>();
    this.attrs = new HashMap<>();
  }

  ElementBuilder(String tag, List<AbstractBuilder> builders) {
    this.tag = tag;
    this.builders = builders;
    this.attrs = new HashMap<>();
  }

  public ElementBuilder attr(String key, String value) {
    // Null values are dropped, so optional attributes can be passed without checks; a repeated key
    // keeps the last value.
    if (value != null) {
      this.attrs.put(key, value);
    }

    return this;
  }

  public ElementBuilder cdataSection(byte[] bytes) {
    this.data = bytes;
    return this;
  }

  public ElementBuilder text(String text) {
    this.text = text;
    return this;
  }

  public ElementBuilder skipIfNoData() {
    this.skipIfNoData = true;
    return this;
  }

  @Override
  void build() {
    // With skipIfNoData, the element is left out entirely when neither bytes nor text were set;
    // attributes and children alone don't keep it.
    if (skipIfNoData && data == null && text == null) {
      return;
    }

    this.element = document.createElement(tag);

    // Children are built before this element is attached to its parent, each appending itself to
    // this element.
    builders
        .stream()
        .map(b -> b.set(document, this.element))
        .forEach((AbstractBuilder b) -> b.build());

    attrs.entrySet().stream().forEach(e -> this.element.setAttribute(e.getKey(), e.getValue()));

    if (this.data != null) {
      this.element.appendChild(document.createCDATASection(Base64Encoder.encode(this.data)));
    }

    if (this.text != null) {
      this.element.appendChild(document.createTextNode(this.text));
    }

    parent.appendChild(this.element);
  }
}
