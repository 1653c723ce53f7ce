/*
 * Generates proxy classes at runtime with BCEL and loads them through a BCELProxyClassLoader.
 * createProxy first asks the loader for a class already defined under the requested name. Only on
 * a miss does the BCELProxyBuilder choose superclass, interfaces, constructor and method bodies;
 * these are assembled in a ClassGen, serialised to class-file bytes and defined in the loader. On
 * either path the builder instantiates the class.
 */
package com.dorbevel.sql;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;

public class BCELProxyFactory {
  /**
   * Class-file magic number; the JVM rejects class bytes that do not begin with it.
   */
  private final static int JAVA_CAFE_BABE = 0xcafebabe;
  private BCELProxyClassLoader m_loader;

  public BCELProxyFactory(BCELProxyClassLoader loader) {
    m_loader = loader;
  }

  public Object createProxy(String proxyClassName, Class delegateClass, BCELProxyBuilder builder) throws InstantiationException {
    // Holding the loader's lock makes lookup and define one step, so two threads asking for the
    // same name cannot both define it.
    synchronized(m_loader) {
      Class proxyClass = m_loader.getBCELProxyClass(proxyClassName);

      if (proxyClass == null) {

        Class superClass     = builder.getProxySuperClass(delegateClass);
        Class[] interfaces   = builder.getProxyInterfaces(delegateClass);

        // Lock on this factory's Class object, so generation is serialised across all factory
        // instances whatever their loader.
        synchronized(BCELProxyFactory.class) {

          // The builder supplied no superclass.
          if (superClass == null) {
            superClass = Object.class;
          }

          // The empty string is passed as the source file name; the class is public and implements
          // every interface the builder returned.
          ClassGen classGenerator = new ClassGen(proxyClassName, superClass.getName(),
                                                 "", Constants.ACC_PUBLIC, getInterfaceNames(interfaces));
          ConstantPoolGen constantPool = classGenerator.getConstantPool();
          InstructionFactory instructionFactory = new InstructionFactory(classGenerator);

          addConstructor(proxyClassName, superClass, constantPool, instructionFactory, classGenerator, builder);
          addMethods(proxyClassName, superClass, interfaces, constantPool, instructionFactory, classGenerator, builder);

          try {
            byte[] classData = getBytes(classGenerator);

            proxyClass = m_loader.defineClass(proxyClassName, classData);
          } catch (IOException e) {
            throw new InstantiationException(e.toString());
          }
        }
      }

      return builder.instantiate(proxyClass);
    }
  }

  /**
   * Debug attributes are stripped, and max stack and locals must be computed before getMethod so
   * the emitted code carries correct limits.
   */
  private void addConstructor(String proxyClassName, Class superClass, ConstantPoolGen constantPool,
                              InstructionFactory insFactory, ClassGen classGenerator, BCELProxyBuilder builder) {
    MethodGen constructorGen = builder.buildConstructor(proxyClassName, superClass, constantPool, insFactory);

    constructorGen.stripAttributes(true);
    constructorGen.setMaxStack();
    constructorGen.setMaxLocals();

    classGenerator.addMethod(constructorGen.getMethod());
  }

  private void addMethods(String proxyClassName, Class superClass, Class[] interfaces, ConstantPoolGen constantPool,
                          InstructionFactory instructionFactory, ClassGen classGenerator, BCELProxyBuilder builder) {
    for (int i = 0; i < interfaces.length; i++) {
      addInterfaceMethods(proxyClassName, superClass, interfaces[i], constantPool, instructionFactory, classGenerator, builder);
    }
  }

  /**
   * getMethod on the superclass finds only public methods, so only those are treated as already
   * implemented and skipped. A method reached through two interfaces is generated once, matched by
   * name and signature, and built from the first interface in array order.
   */
  private void addInterfaceMethods(String proxyClassName, Class superClass, Class interf, ConstantPoolGen constantPool,
                                   InstructionFactory instructionFactory, ClassGen classGenerator, BCELProxyBuilder builder) {
    java.lang.reflect.Method[] methods = interf.getMethods();

    for (int i = 0; i < methods.length; i++) {
      try {
        superClass.getMethod(methods[i].getName(), methods[i].getParameterTypes());

        // The superclass implements the method already.
        continue;
      } catch (NoSuchMethodException e) {
      }

      if (classGenerator.containsMethod(methods[i].getName(), Type.getSignature(methods[i])) != null) {
        // We've already added this method
        continue;
      }

      MethodGen methodGen = builder.buildMethod(proxyClassName, interf, methods[i], constantPool, instructionFactory);

      methodGen.stripAttributes(true);
      methodGen.setMaxStack();
      methodGen.setMaxLocals();
      classGenerator.addMethod(methodGen.getMethod());
    }
  }

  private String[] getInterfaceNames(Class[] interfaces) {
    String[] interfaceNames = new String[interfaces.length];

    for (int i = 0; i < interfaces.length; i++) {
      interfaceNames[i] = interfaces[i].getName();
    }

    return interfaceNames;
  }

  /**
   * Writes the class file by hand in the JVM's fixed order: magic, minor and major version,
   * constant pool, access flags, this and super class indexes, interfaces, fields, methods,
   * attributes.
   */
  private byte[] getBytes(ClassGen cg) throws IOException {
    int[] interfaces = cg.getInterfaces();
    Field[] fields = cg.getFields();
    Method[] methods = cg.getMethods();
    Attribute[] attributes = cg.getAttributes();
    ConstantPool constant_pool = cg.getConstantPool().getFinalConstantPool();
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

    try {
      DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream);

      try {
        // Magic number
        outputStream.writeInt(JAVA_CAFE_BABE);

        // Version
        outputStream.writeShort(cg.getMinor());
        outputStream.writeShort(cg.getMajor());

        //constant pool
        constant_pool.dump(outputStream);
  
        // Class information
        outputStream.writeShort(cg.getAccessFlags());
        outputStream.writeShort(cg.getClassNameIndex());
        outputStream.writeShort(cg.getSuperclassNameIndex());
  
        //interfaces
        outputStream.writeShort(interfaces.length);
        for(int i = 0; i < interfaces.length; i++)
          outputStream.writeShort(interfaces[i]); 
  
        //fields
        outputStream.writeShort(fields.length);
        for(int i=0; i < fields.length; i++)
          fields[i].dump(outputStream);
  
        //methods
        outputStream.writeShort(methods.length);
        for(int i=0; i < methods.length; i++)
          methods[i].dump(outputStream); 

        // Attributes
        if(attributes != null) {
          outputStream.writeShort(attributes.length);
          for(int i = 0; i < attributes.length; i++)
            attributes[i].dump(outputStream);
        }
        else
          outputStream.writeShort(0);
      }
      finally {
        // Closing flushes the data stream; the bytes are read only after both streams are closed.
        outputStream.close();
      }
    }
    finally {
      byteArrayOutputStream.close();
    }

    return byteArrayOutputStream.toByteArray();
  }
}
