/*
 * Reads a resource named /text/<fileName>.txt and splits its content on '|' into an array of
 * strings.
 */
package com.tt.j2me.helper.framework;

import java.io.InputStream;
import java.util.Vector;

public final class TextLoader
{
  public TextLoader()
  {

  }

  public final String[] loadStrings(String fileName)
  {
    String path = "/text/" + fileName + ".txt";
    InputStream in = this.getClass().getResourceAsStream(path);

    StringBuffer buffer = new StringBuffer();
    try
    {
      while(true)
      {
        // Each byte is cast straight to a char, so only single-byte characters come through
        // unchanged.
        int chars = in.read();
        if(chars == -1) break;
        buffer.append((char)chars);
      }
    }
    catch(Exception e)
    {
      // Any read failure returns null, including a missing resource, where in is null.
      return null;
    }
    finally
    {
      try
      {
        in.close();
      }
      catch(Exception e)
      {
      }
    }

    return split(buffer.toString(), "|");
  }

  /**
   * Splits on every occurrence of separator, and the remaining tail is always added. For example,
   * "a||b" gives ["a","","b"] and "" gives [""].
   */
  public static String[] split(String original, String separator)
  {
  	Vector nodes = new Vector();

    // Parse nodes into vector
    int index = original.indexOf(separator);

    while(index >= 0)
    {
    	nodes.addElement(original.substring(0, index));
      original = original.substring(index + separator.length());
      index = original.indexOf(separator);
    }

    nodes.addElement(original);

    // Create split string array
    String[] result = new String[ nodes.size() ];

    if(nodes.size() > 0)
    {
    	nodes.copyInto(result);
    }

    return result;
  }

}
