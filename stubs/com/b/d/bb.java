/*
 * Stand-in for the user dictionary type of the spell checking library behind com.b.d (renamed
 * names kept): a lexicon kept in a text file, one word per line after a "#LID" header line.
 * Words added or removed are written back to the file at once.
 */
package com.b.d;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

public class bb extends v {

  private final File file;
  private String header = "#LID 0";

  public bb(String path) throws IOException {
    file = new File(path).getAbsoluteFile();
    if (file.exists()) {
      java.util.List<String> lines = java.nio.file.Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
      if (!lines.isEmpty() && lines.get(0).startsWith("#LID")) {
        header = lines.get(0).trim();
      }
      read(new FileInputStream(file));
    }
  }

  @Override
  public void c(String word) {
    if (words.add(word)) {
      save();
    }
  }

  @Override
  public void b(String word) {
    if (words.remove(word)) {
      save();
    }
  }

  private void save() {
    try {
      PrintWriter out = new PrintWriter(file, "UTF-8");
      try {
        out.println(header);
        for (String word : words) {
          out.println(word);
        }
      } finally {
        out.close();
      }
    } catch (IOException e) {
      throw new IllegalStateException("Cannot write the user dictionary " + file, e);
    }
  }

  /**
   * Two user dictionaries are equal when they are kept in the same file.
   */
  @Override
  public boolean equals(Object other) {
    return other instanceof bb && ((bb) other).file.equals(file);
  }

  @Override
  public int hashCode() {
    return file.hashCode();
  }
}
