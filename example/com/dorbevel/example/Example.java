/*
 * Calls each component once as a server would: loads and writes back an rmi-server file, makes a
 * proxy with BCEL, classifies two SQL errors, then configures, launches and stops the JEM
 * listeners of a message-driven bean home. Run from the project folder (see README).
 */
package com.dorbevel.example;

import com.dorbevel.security.User;
import com.dorbevel.server.Application;
import com.dorbevel.server.deployment.SecurityIdentity;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.MessageDrivenHome;
import com.dorbevel.server.ejb.deployment.EJBDeployment;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.XMLJEMDeploymentConfig;
import com.dorbevel.server.ejb.deployment.XMLJEMServerConfig;
import com.dorbevel.server.jem.JEMServerExtension;
import com.dorbevel.server.rmi.XMLRMIServerConfig;
import com.dorbevel.sql.BCELProxyBuilder;
import com.dorbevel.sql.BCELProxyClassLoader;
import com.dorbevel.sql.BCELProxyFactory;
import com.dorbevel.sql.DbUtil;
import com.dorbevel.util.ThreadPool;

import java.io.File;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

/**
 * Shows in one run how the parts fit: the rmi-server document read and written back, a BCEL proxy
 * built by ForwardingBuilder, and a JEM extension whose listener count releases main.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    System.out.println("== rmi-server settings, read and written back");
    // No parent document is passed, so this settings object stands alone.
    XMLRMIServerConfig rmi = new XMLRMIServerConfig(null);
    rmi.init(new File("example/rmi-server.xml").toURI().toURL());
    // The writer keeps its own buffer over System.out, so the flush is needed or the document
    // could print after later lines; it is not closed, since that would close System.out as well.
    PrintWriter out = new PrintWriter(System.out);
    rmi.writeConfig(out);
    out.flush();
    System.out.println("cluster password: " + rmi.getClusterPassword());

    System.out.println("== proxy made with BCEL");
    BCELProxyFactory factory = new BCELProxyFactory(new BCELProxyClassLoader(Example.class.getClassLoader()));
    // Only this object reaches the proxy, through instantiate; the delegate class passed next is
    // ignored by ForwardingBuilder, which always extends Forwarder.
    Supplier delegate = () -> "hello from the delegate";
    Supplier proxy = (Supplier) factory.createProxy("ExampleSupplierProxy", delegate.getClass(),
                                                    new ForwardingBuilder(new Class[] { Supplier.class }, delegate));
    System.out.println(proxy.getClass().getName() + ".get() returns: " + proxy.get());

    System.out.println("== fatal SQL errors");
    // The arguments are reason, SQLState and vendor code; the two calls differ in state and code,
    // so the printed booleans show how oracleFatalError tells them apart.
    System.out.println("code 3113 fatal: " + DbUtil.oracleFatalError(new SQLException("end of file", "08006", 3113), null));
    System.out.println("code 942 fatal: " + DbUtil.oracleFatalError(new SQLException("no such table", "42000", 942), null));

    System.out.println("== JEM listeners of a message-driven bean home");
    // Because the identity names runner, createRunAsUsers maps the caller clerk to a User named
    // runner rather than clerk.
    XMLJEMDeploymentConfig bean = new XMLJEMDeploymentConfig("OrderBean", "jem/Orders", new SecurityIdentity("runner"),
                                                             Collections.singletonMap("clerk", new User("clerk")));
    EJBPackage ejbPackage = new EJBPackage(new XMLJEMServerConfig("orderbus", "jdbc/OrderDS", 1),
                                           Collections.singletonMap("OrderBean", bean), new EJBDeployment(new File("orders-ejb.jar")));
    // JEMServerListener reports a failing server to this log, so such failures print on the
    // console.
    Application application = new Application("orders", System.out);
    // ThreadPool threads are daemons, so listeners still running cannot keep the JVM alive once
    // main returns.
    MessageDrivenHome home = new MessageDrivenHome(new EJBContainer(application), ejbPackage, new ThreadPool());
    // One count: the first time the overridden counter reaches zero releases main.
    final CountDownLatch started = new CountDownLatch(1);
    JEMServerExtension jem = new JEMServerExtension(home, new User("jemadmin")) {
      public synchronized int decrementJEMServerListenerThreadCount() {
        int left = super.decrementJEMServerListenerThreadCount();
        // A later zero does nothing more, since the latch is already open; the super result is
        // returned unchanged.
        if (left == 0) started.countDown();
        return left;
      }
    };
    jem.setConfig();
    jem.launchJEMThreads();
    // Blocks main until the counter has reported zero, so destroy runs only after that.
    started.await();
    jem.destroy();
  }

  /**
   * Builds proxies whose superclass, Forwarder, holds the delegate, and whose methods call the
   * same method on it.
   */
  public static class ForwardingBuilder implements BCELProxyBuilder {
    private final Class[] interfaces;
    private final Object delegate;

    /**
     * The array is kept, not copied, so later changes to it change what getProxyInterfaces
     * returns.
     */
    public ForwardingBuilder(Class[] interfaces, Object delegate) {
      this.interfaces = interfaces;
      this.delegate = delegate;
    }

    public Class getProxySuperClass(Class delegateClass) {
      return Forwarder.class;
    }

    public Class[] getProxyInterfaces(Class delegateClass) {
      return interfaces;
    }

    /**
     * Generates this(Object arg) that calls superClass(Object) with arg, so superClass needs a
     * constructor taking one Object, as Forwarder has; instantiate relies on this public
     * one-argument signature.
     */
    public MethodGen buildConstructor(String proxyClassName, Class superClass, ConstantPoolGen constantPool,
                                      InstructionFactory instructionFactory) {
      InstructionList code = new InstructionList();
      code.append(InstructionFactory.createLoad(Type.OBJECT, 0));
      code.append(InstructionFactory.createLoad(Type.OBJECT, 1));
      code.append(instructionFactory.createInvoke(superClass.getName(), "<init>", Type.VOID,
                                                  new Type[] { Type.OBJECT }, Const.INVOKESPECIAL));
      code.append(InstructionFactory.createReturn(Type.VOID));
      return new MethodGen(Const.ACC_PUBLIC, Type.VOID, new Type[] { Type.OBJECT }, null, "<init>",
                           proxyClassName, code, constantPool);
    }

    public MethodGen buildMethod(String proxyClassName, Class interf, java.lang.reflect.Method method,
                                 ConstantPoolGen constantPool, InstructionFactory instructionFactory) {
      // Parameter and return types are copied from the interface method, so the generated method
      // has the same descriptor and implements it.
      Type[] argTypes = Type.getTypes(method.getParameterTypes());
      Type returnType = Type.getType(method.getReturnType());
      InstructionList code = new InstructionList();
      code.append(InstructionFactory.createLoad(Type.OBJECT, 0));
      // Reads Forwarder.delegate, typed Object, from this.
      code.append(instructionFactory.createGetField(Forwarder.class.getName(), "delegate", Type.OBJECT));
      // The cast lets invokeinterface accept the Object field as interf.
      code.append(instructionFactory.createCheckCast(new ObjectType(interf.getName())));
      // Slot 0 holds this; long and double take two slots, so for (long, int) the long loads from
      // slot 1 and the int from slot 3.
      int slot = 1;
      for (int i = 0; i < argTypes.length; i++) {
        code.append(InstructionFactory.createLoad(argTypes[i], slot));
        slot += argTypes[i].getSize();
      }
      code.append(instructionFactory.createInvoke(interf.getName(), method.getName(), returnType, argTypes,
                                                  Const.INVOKEINTERFACE));
      // For Supplier.get this yields areturn; a void method gets a plain return.
      code.append(InstructionFactory.createReturn(returnType));
      return new MethodGen(Const.ACC_PUBLIC, returnType, argTypes, null, method.getName(), proxyClassName, code,
                           constantPool);
    }

    /**
     * Any failure, such as a missing (Object) constructor, becomes an InstantiationException
     * carrying only the original exception's text.
     */
    public Object instantiate(Class proxyClass) throws InstantiationException {
      try {
        return proxyClass.getConstructor(Object.class).newInstance(delegate);
      } catch (Exception e) {
        throw new InstantiationException(e.toString());
      }
    }
  }

  /**
   * Public, so the generated subclass, defined by another class loader and thus in another runtime
   * package, can call the constructor and read the field.
   */
  public static class Forwarder {
    public final Object delegate;

    public Forwarder(Object delegate) {
      this.delegate = delegate;
    }
  }
}
