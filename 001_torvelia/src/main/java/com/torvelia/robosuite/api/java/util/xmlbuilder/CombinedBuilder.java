/*
 * Wraps many builders as one, so a collection of items can become sibling elements under a single
 * parent.
 */
package com.torvelia.robosuite.api.java.util.xmlbuilder;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class CombinedBuilder<T> extends AbstractBuilder {

  List<AbstractBuilder> builders;

  CombinedBuilder(Collection<T> dataCollection, Function<T, AbstractBuilder> transform) {
    // The transform runs here, once per item, before any document exists.
    this.builders = dataCollection.stream().map(transform).collect(Collectors.toList());
  }

  @Override
  void build() {
    builders
        .stream()
        .map(builder -> builder.set(document, parent))
        .forEach((AbstractBuilder builder) -> builder.build());
  }
}
