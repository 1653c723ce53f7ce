/*
 * Holds the proxy classes that BCELProxyFactory generates. Classes it did not define itself are
 * asked of the parent as usual. BCELProxyFactory holds this loader's lock around lookup and
 * define, so no locking is done here.
 */
package com.dorbevel.sql;

public class BCELProxyClassLoader extends ClassLoader {

  public BCELProxyClassLoader(ClassLoader parent) {
    super(parent);
  }

  public Class defineClass(String name, byte[] data) {
    return defineClass(name, data, 0, data.length);
  }

  /**
   * Returns null unless this loader itself defined the class, so a class only loaded through it
   * from the parent is not taken for a proxy.
   */
  public Class getBCELProxyClass(String name) {
    Class c = findLoadedClass(name);
    return (c != null && c.getClassLoader() == this) ? c : null;
  }
}
