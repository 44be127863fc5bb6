/*
 * Stand-in for the main thesaurus file of the thesaurus library behind com.b.c (renamed names
 * kept): a thesaurus file in MyThes text form read from a stream or a file.
 */
package com.b.c;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class b_2 extends k {

  public b_2(InputStream in) throws IOException {
    read(in);
  }

  public b_2(String path) throws IOException {
    read(new FileInputStream(path));
  }
}
