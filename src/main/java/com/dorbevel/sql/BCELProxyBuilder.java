/*
 * The caller's part of a proxy: BCELProxyFactory asks it for the superclass and interfaces, the
 * constructor and each interface method's body, and lets it make the instance.
 */
package com.dorbevel.sql;

import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.MethodGen;

public interface BCELProxyBuilder {

  /**
   * May return null, in which case the proxy extends java.lang.Object.
   */
  Class getProxySuperClass(Class delegateClass);

  Class[] getProxyInterfaces(Class delegateClass);

  MethodGen buildConstructor(String proxyClassName, Class superClass, ConstantPoolGen constantPool,
                             InstructionFactory instructionFactory);

  MethodGen buildMethod(String proxyClassName, Class interf, java.lang.reflect.Method method,
                        ConstantPoolGen constantPool, InstructionFactory instructionFactory);

  Object instantiate(Class proxyClass) throws InstantiationException;
}
