/*
 * Stores an owner class and a resource name, and on each load reads that resource into a fresh
 * Properties, closing the stream whether or not parsing succeeds.
 */
package com.ellefen.ddcloudutil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads a properties file found as a resource next to a class.
 */
public class ResourceProperties
{
  private final Class<?> owner;
  private final String name;

  /**
   * name is resolved as Class.getResourceAsStream resolves it: relative to the package of owner
   * unless it starts with '/'.
   */
  public ResourceProperties(Class<?> owner, String name)
  {
    this.owner = owner;
    this.name = name;
  }

  /**
   * Reads the resource anew on each call. A missing resource is an IOException.
   */
  public Properties load() throws IOException
  {
    final InputStream in = this.owner.getResourceAsStream(this.name);
    // getResourceAsStream returns null rather than throwing when nothing is found.
    if (in == null)
    {
      throw new IOException("Resource not found: " + this.name + " (relative to "
          + this.owner.getName() + ")");
    }
    try (InputStream stream = in)
    {
      final Properties properties = new Properties();
      // Properties.load(InputStream) reads the bytes as ISO 8859-1, with Unicode escapes standing
      // for other chars.
      properties.load(stream);
      return properties;
    }
  }
}
