/*
 * Lets a file chooser show directories and files whose lower-cased names end in one of the given
 * extensions, which the constructor normalises once.
 */
package com.jalratro.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter for the given file name extensions (with or without the dot, any case).
 */
public class ExtensionFileFilter extends FileFilter {
  private final String[] extensions;
  private final String description;

  public ExtensionFileFilter(String[] extensions, String description) {
    this.extensions = new String[extensions.length];
    for (int i = 0; i < extensions.length; i++) {
      String e = extensions[i].toLowerCase();
      // "txt" and ".TXT" both become ".txt", so "Notes.TXT" matches while a file named "xtxt" does
      // not.
      this.extensions[i] = e.startsWith(".") ? e : "." + e;
    }
    this.description = description;
  }

  public boolean accept(File file) {
    if (file.isDirectory()) {
      // Directories always pass so the user can still browse into them.
      return true;
    }
    String name = file.getName().toLowerCase();
    for (String extension : extensions) {
      if (name.endsWith(extension)) {
        return true;
      }
    }
    return false;
  }

  public String getDescription() {
    return description;
  }
}
