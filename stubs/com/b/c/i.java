/*
 * Stand-in for the user thesaurus file of the thesaurus library behind com.b.c (renamed names
 * kept): the user's own entries in MyThes text form, read from a file if one is given and exists;
 * without a file it holds no entries.
 */
package com.b.c;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class i extends k {

  public i() {
  }

  public i(String path) throws IOException {
    if (new File(path).exists()) {
      read(new FileInputStream(path));
    }
  }
}
