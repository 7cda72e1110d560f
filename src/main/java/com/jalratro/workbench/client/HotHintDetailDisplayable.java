/*
 * A single callback through which HotHintBasicParser.showDetail hands over the raw field value.
 */
package com.jalratro.workbench.client;

/**
 * Opens the full screen of the object a hot hint is about.
 */
public interface HotHintDetailDisplayable {
  void display(Object fieldValue);
}
