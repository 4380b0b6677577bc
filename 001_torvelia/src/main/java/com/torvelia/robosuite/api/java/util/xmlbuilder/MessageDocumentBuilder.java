/*
 * Assembles repository request and response XML. create makes a document typed with the latest
 * repository DTD and a root of the given tag. It then runs each top-level builder against that
 * root in argument order. The element and elements helpers construct the builder tree that callers
 * pass in.
 */
package com.torvelia.robosuite.api.java.util.xmlbuilder;

import com.torvelia.robosuite.api.java.repository.io.xml.RepositoryDTD;
import com.torvelia.robosuite.api.java.util.DOMUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

import org.w3c.dom.Document;

public class MessageDocumentBuilder {
  public static Document create(String tag, AbstractBuilder... builders) {
    RepositoryDTD latestDTD = RepositoryDTD.getLatest();
    Document document =
        DOMUtil.newDocument(latestDTD.getPublicID(), latestDTD.getSystemID(), tag);

    Arrays.stream(builders)
        .map(builder -> builder.set(document, document.getDocumentElement()))
        .forEach((AbstractBuilder b) -> b.build());

    return document;
  }

  public static Document createRequest(AbstractBuilder... builders) {
    return create("repository-request", builders);
  }

  public static Document createResponse(AbstractBuilder... builders) {
    return create("repository-response", builders);
  }

  /**
   * Returns a raw CombinedBuilder; the transform is applied at once, so later changes to the
   * collection aren't seen.
   */
  public static <T> CombinedBuilder elements(
      Collection<T> dataCollection, Function<T, AbstractBuilder> transform) {
    return new CombinedBuilder<T>(dataCollection, transform);
  }

  public static ElementBuilder element(String tag, AbstractBuilder... builders) {
    return new ElementBuilder(tag, Arrays.asList(builders));
  }

  public static ElementBuilder element(String tag) {
    return new ElementBuilder(tag);
  }
}
