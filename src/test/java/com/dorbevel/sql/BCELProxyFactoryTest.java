/*
 * Tests BCELProxyFactory, which generates a proxy class with the given name and loads it through a
 * BCELProxyClassLoader over the test's loader, using a ForwardingBuilder to choose the superclass,
 * build the constructor, add methods for the listed interfaces and create the instance. The tests
 * check forwarding, reuse of a generated class by name, which interface methods are generated, and
 * a builder that supplies no superclass.
 */
package com.dorbevel.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbevel.example.Example.ForwardingBuilder;

import java.io.Serializable;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;
import org.junit.Test;

public class BCELProxyFactoryTest {

  /**
   * One method with an object and an int argument, so forwarding is checked for both.
   */
  public interface Greeter {
    String greet(String who, int times);
  }

  /**
   * Redeclares toString, which Object already declares as public.
   */
  public interface Named {
    String name();

    String toString();
  }

  /**
   * Declares the same name() signature as Named, so a proxy for both reaches it twice.
   */
  public interface AlsoNamed {
    String name();
  }

  /**
   * Implements all three interfaces so any of them can be forwarded to it.
   */
  static class Delegate implements Greeter, Named, AlsoNamed {
    public String greet(String who, int times) { return times + "x hello " + who; }
    public String name() { return "delegate"; }
    public String toString() { return "the delegate"; }
  }

  private final BCELProxyFactory factory = new BCELProxyFactory(new BCELProxyClassLoader(getClass().getClassLoader()));

  @Test
  public void proxyForwardsToItsDelegateAndItsClassIsReusedByName() throws Exception {
    Object proxy = factory.createProxy("test.GreeterProxy", Delegate.class,
                                       new ForwardingBuilder(new Class[] { Greeter.class }, new Delegate()));
    // The proxy's greet passes both arguments to the delegate and returns its result.
    assertEquals("2x hello ann", ((Greeter) proxy).greet("ann", 2));

    Object again = factory.createProxy("test.GreeterProxy", Delegate.class,
                                       new ForwardingBuilder(new Class[] { Greeter.class }, new Delegate()));
    // A second request under the same name reuses the class already loaded but gives a new
    // instance.
    assertSame(proxy.getClass(), again.getClass());
    assertTrue(proxy != again);
  }

  @Test
  public void methodRules() throws Exception {
    // toString is public in the superclass: not generated, so the proxy keeps Object's.
    // name is reached through both interfaces: generated once, or the class would not load.
    Object proxy = factory.createProxy("test.NamedProxy", Delegate.class,
                                       new ForwardingBuilder(new Class[] { Named.class, AlsoNamed.class }, new Delegate()));
    assertEquals("delegate", ((AlsoNamed) proxy).name());
    // The default Object toString starts with the generated class name and "@".
    assertTrue(proxy.toString().startsWith("test.NamedProxy@"));

    // Serializable has no methods, so a null delegate leaves nothing to forward.
    ForwardingBuilder noSuperClass = new ForwardingBuilder(new Class[] { Serializable.class }, null) {
      public Class getProxySuperClass(Class delegateClass) {
        return null;
      }

      // Constructor body: load this, call the superclass no-arg constructor and return; the
      // factory must pass a non-null superClass even though getProxySuperClass returned null.
      public MethodGen buildConstructor(String proxyClassName, Class superClass, ConstantPoolGen constantPool,
                                        InstructionFactory instructionFactory) {
        InstructionList code = new InstructionList();
        code.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        code.append(instructionFactory.createInvoke(superClass.getName(), "<init>", Type.VOID, Type.NO_ARGS,
                                                    Const.INVOKESPECIAL));
        code.append(InstructionFactory.createReturn(Type.VOID));
        return new MethodGen(Const.ACC_PUBLIC, Type.VOID, Type.NO_ARGS, null, "<init>", proxyClassName, code,
                             constantPool);
      }

      // Creates the proxy through its public no-arg constructor, reporting an access failure as
      // InstantiationException.
      public Object instantiate(Class proxyClass) throws InstantiationException {
        try {
          return proxyClass.newInstance();
        } catch (IllegalAccessException e) {
          throw new InstantiationException(e.toString());
        }
      }
    };
    Object plain = factory.createProxy("test.PlainProxy", Delegate.class, noSuperClass);
    // With no superclass given, the proxy extends Object and still implements the listed
    // interface.
    assertSame(Object.class, plain.getClass().getSuperclass());
    assertTrue(plain instanceof Serializable);
  }
}
