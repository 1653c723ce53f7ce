/*
 * Turns a message-driven bean home's deployment data into a shared configuration table and starts
 * listener tasks on the home's thread pool, each with its own JEMServerCommon object. Calls are
 * expected in this order: the constructor, then setConfig, which fills the Hashtable with security
 * identities, bus name, application name, data source and thread counts, then launchJEMThreads,
 * which reads the counts back, builds each server object by reflection and hands it with a
 * JEMServerListener to the pool. A counter set at launch and lowered through a synchronized method
 * marks when all listeners have reported in, and destroy shuts down every server object that was
 * recorded.
 */
package com.dorbevel.server.jem;

import com.dorbevel.security.User;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.deployment.SecurityIdentity;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.MessageDrivenHome;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.XMLJEMDeploymentConfig;
import com.dorbevel.server.ejb.deployment.XMLJEMServerConfig;
import com.dorbevel.util.ThreadPool;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

/**
 * JEMServerExtension
 * This module creates JEMServerCommon objects and launches the JEM server
 * listener threads for a message-driven bean home in OC4J.
 *
 */

public class JEMServerExtension 
{ 
  //String Constants to be used for JEM Servers (matching and sched)
  static final String JEM_SERV_MATCHING="JEM Matching  Server ";
  /**
   * Prefix for the subject string of scheduling listeners; a number shared with the matching
   * listeners is appended to it.
   */
  static final String JEM_SERV_EXECUTION="JEM Execution Server ";
  static int JEM_SERV_THRNUM_MAX = 5;
  static int JEM_SERV_MATCH_THRNUM = 1;
  static int JEM_SERV_SCHED_THRNUM = 1;

  /**
   * Source of everything this class reads: the thread pool, the EJB package with its server and
   * deployment configuration, and the container's application.
   */
  MessageDrivenHome MDBHome;
  protected User jemServerExtensionUser;
  private ThreadPool threadPool;
  private boolean alive = true;
  /**
   * Holds one server object for each listener launched, in launch order. destroy walks it, so an
   * object missing from here is never destroyed.
   */
  LinkedList ListServerListeners; //Objects in this list are of type JEMServerInterface

  //Hashtable of configuration parameters,keys are names and values are either strings or Objects
  Hashtable Config;

  /**
   * This is used to determine the absolute start of a JEM server.
   * decrementJEMServerListenerThreadCount = NumJEMMatchThreads + NumJEMSchedThreads;
   * The servers are considered started when this count has reached 0.
   */
  int decrementJEMServerListenerThreadCount;


  /**
   * Both collections are created before MDBHome is used. If the home is null or getThreadPool
   * throws, the object still exists with empty collections and a null threadPool. The error is
   * logged only when debugging is on.
   */
  public JEMServerExtension( MessageDrivenHome mdbhome, User jemsrvuser )
  {
    try { 
      ListServerListeners = new LinkedList();
      Config = new Hashtable();
      MDBHome = mdbhome;
      jemServerExtensionUser = jemsrvuser;
      threadPool = MDBHome.getThreadPool();
    }
    catch (Exception e) {
      // The exception is swallowed either way, so callers get no sign that setup failed.
      if(ApplicationServer.DEBUG){
        log("JEMServerExtension: Init",e);
      }
    }

    if(ApplicationServer.DEBUG)  { log("JEMServerExtension(): end"); }
  }

  /**
   * Must run before launchJEMThreads, which reads the thread counts from Config. Without them
   * Integer.parseInt gets null, and launching stops with only a log line. The table also carries
   * this object itself, so the server objects built from it can reach back here.
   */
  public void setConfig() 
  {
    if(ApplicationServer.DEBUG)  { log("JEMServerExtension: setConfig: begin"); }

    //set instance of this class in the Config table
    Config.put("JEMserverextension",this);

    //Set the deployed JEMApplication objects in the Config hashtable
    JEMApplication jemapplication = MDBHome.getDeployedJEMApplication();
    // Security identities are added to this same JEMApplication object below, after it is already
    // in the table.
    Config.put("JEMapplication",jemapplication);

    //Set the JEM Security Identity Objects into the JEMApplication object.
    Map jemDeployments = getJEMDeployments();
    // A null map means no deployments, and no identities are set up.
    if (jemDeployments!=null) {
    	Iterator iterator = jemDeployments.values().iterator();
      
    	while(iterator.hasNext()) {
    		XMLJEMDeploymentConfig jemDeplConfig = 
    				(XMLJEMDeploymentConfig)iterator.next();

    		//Parameters needed for JemSecurityIdentity constructor.
    		String ejbJARName = getEJBJARName();
    		// The JAR name above is the same on every pass, since it comes from the home's module
    		// path and not from the deployment entry.
    		String ejbName = jemDeplConfig.getEJBName();
    		String ejbLocation = jemDeplConfig.getEJBLocation();
    		SecurityIdentity securityIdentity = 
    			jemDeplConfig.getSecurityIdentity();
    		// Holds the callers for this deployment entry. A null value here, or a null security
    		// identity, makes the entry skipped with no error.
    		Map pushedByIdentities = jemDeplConfig.getCalledBy();
      
    		//Skip if securityIdentity or pushedByIdentities is not defined.
    		if (securityIdentity == null || pushedByIdentities == null) {
    			if(ApplicationServer.DEBUG) {
    				log("JEMServerExtension: setConfig: !securityIdentity || "+
    						"!pushedByIdentities; skip");
    			}
          
    			continue;
    		}
      
    		//ejbUseName is the EJB location if it is defined. Otherwise
    		//ejbUseName is the EJB name.
    		String ejbUseName = ejbName;
    		// Example: name "OrderBean" with location "ejb/Orders" gives "ejb/Orders"; with no
    		// location it stays "OrderBean".
    		if (ejbLocation != null) {
        		ejbUseName = ejbLocation;
        }

    		//Create a JEMSecurityIdentity object, run-as users and set up
    		//the JEM Security Identity object.
    		JEMSecurityIdentity jemSecurityIdentity = 
    			new JEMSecurityIdentity(MDBHome, ejbJARName, ejbUseName, 
    					null, 0, securityIdentity, pushedByIdentities);
    		// Run-as users are created before the identity is added to the application, so the
    		// application only ever gets identities already set up.
    		jemSecurityIdentity.createRunAsUsers(MDBHome);
    		jemapplication.addJEMSecurityIdentity(jemSecurityIdentity);
    	}
    }

    //Set Data Bus queue name in the Config hashtable
    String databusname = getDatabusName();
    // The key is left out for a null or empty name, so readers of the table must allow for it
    // being absent.
    if( databusname != null && !databusname.equals("") ){
      Config.put("JEMdfbusname", databusname);
    }

    //Set the Application Group in the Config hashtable
    Config.put("JEMappgroupname", getApplicationName());

    //Set the number of Matching Threads that will need to be launched.
    Config.put("JEMmatthrnum", getSchedulingThreadCount());

    //Set the number of Scheduling Threads that will need to be launched.
    //By default, this value will be 1.
    boolean schedthr_flag = 
      System.getProperty("oracle.aurora.jem.scheduling.threads","false").equalsIgnoreCase("true");
    // The system property is compared without regard to case. Only "true" makes the scheduling
    // count follow the configuration; any other value or no property gives the string "1".
    if (schedthr_flag) {
      Config.put("JEMschedthrnum",getSchedulingThreadCount());
    }
    else { 
    	// Stored as a String because launchJEMThreads casts the value to String before parsing it.
    	Config.put("JEMschedthrnum","1");
    }

    //get datasource location from the JEM server configuration and set it into hashtable
    String dsname = getDataSourceLocation();
    // An empty location is still stored here, unlike the bus name, which is dropped when empty.
    if( dsname != null ){
       Config.put("JEMdsname", dsname);
    }
    if(ApplicationServer.DEBUG)  { log("JEMServerExtension: setConfig: end"); }
  }

  /**
   * Launch JEM Matching Listeners (Receivers) and Scheduling Listeners
   *
   */
  public void launchJEMThreads ()
  {
    // Counts across both loops, so each listener gets a different server number. With 2 matching
    // and 1 scheduling listener the matching ones get 0 and 1 and the scheduling one gets 2.
    int jemserverNum = 0; //NumFor all servers.
    if(ApplicationServer.DEBUG)  { log("JEMServerExtension(): launchJEMThreads; begin"); }

    //Create Listener Threads for JEM
    try {
      //Get information from config parameters
      int matthrnum = Integer.parseInt((String)Config.get("JEMmatthrnum"));
      // The countdown starts at the total number of listeners, so "JEM Server started" is logged
      // only after each of them has called decrementJEMServerListenerThreadCount once.
      int schedthrnum = Integer.parseInt((String)Config.get("JEMschedthrnum"));
      //Initialize the decrement JEM Server Listener Thread count
      decrementJEMServerListenerThreadCount = matthrnum + schedthrnum;

      //Launch required Matching Threads
      for(int ii=0;ii<matthrnum;ii++){
        //Create Array of String Arguments to be sent to created Threads
        String[] args = new String[4];
        // Gives names such as "<jar::app>ThrMQ-0"; the index restarts at 0 in each loop, while the
        // server number does not.
        args[0] = "<" + this.getJEMServerName() + ">" + "ThrMQ-"
                    + (new Integer(ii)).toString(); //Thread Name
        args[1] = "matchtpc"; //CmdLine to launchedConcurrentServer
        args[2] = JEM_SERV_MATCHING + (new Integer(jemserverNum)).toString(); //subject of Server
        // Post-increment: the argument gets the current number, which is the same one used in the
        // subject just above, and the counter moves on for the next listener.
        args[3] = (new Integer(jemserverNum++)).toString(); //ServerNum

        JEMServerInterface srvcommon;

        //Create a JEMServerCommon class Object
        srvcommon = getOrCreateJEMServerCommon(Config);

        //Print some nice message the first time
        if(ii==0){
          // Written only for the first matching listener, so the configuration reaches the
          // application log once per launch.
          log("JEM Server for application "+getApplicationName()+" is starting...");
          
          //write the JEM configuration to the OC4J application log
          logOC4JLog(srvcommon.getJEMConfigString());
        }

        //Create the Listener Threads
        if(ApplicationServer.DEBUG)  { log("JEMServerExtension: launchJEMThreads: ThreadName="+args[0]); }
        // Each listener gets its own server object, and that object is recorded before the task is
        // handed to the pool.
        JEMServerListener JEMthrMat = new JEMServerListener(MDBHome, 
        							getJEMServerExtensionUser(), srvcommon, args);

        //Put the created JEMServerCommon class objects into a list
        ListServerListeners.add(srvcommon);

        //Launch one Matching Thread
        threadPool.launch(JEMthrMat);
      }

      //Launch required Scheduling Threads
      for(int jj=0;jj<schedthrnum;jj++){
        //Create Array of String Arguments to be sent to created Threads
        String[] args = new String[4];
        // Same naming as the matching loop, with "ThrSQ-" marking scheduling listeners.
        args[0] = "<" + this.getJEMServerName() + ">" + "ThrSQ-"
                        + (new Integer(jj)).toString(); //Thread Name
        args[1] = "schedtpc"; //CmdLine to launchedConcurrentServer
        args[2] = JEM_SERV_EXECUTION + (new Integer(jemserverNum)).toString(); //subject of Server
        args[3] = (new Integer(jemserverNum++)).toString(); //ServerNum

        JEMServerInterface srvcommon;

        //Create a JEMServerCommon class Object
        srvcommon = getOrCreateJEMServerCommon(Config);

        //Create the Listener Threads
        if(ApplicationServer.DEBUG)  { log("JEMServerExtension: launchJEMThreads: ThreadName="+args[0]); }
        JEMServerListener JEMthrSched = new JEMServerListener(MDBHome, 
        							getJEMServerExtensionUser(),  srvcommon, args);

        //Put the created JEMServerCommon class objects into a list
        ListServerListeners.add(srvcommon);

        //Launch one Scheduling Thread
        threadPool.launch(JEMthrSched);
      }
    }
    catch(Exception exc){
      // A failure part way through leaves the listeners launched so far running and recorded in
      // the list; the rest are not started.
      log("Error is launching JEM Server: " + exc.getMessage());
    }

    if(ApplicationServer.DEBUG)  { log("JEMServerExtension: launchJEMThreads; end"); }
  }


  //Destroys all JEMServerCommon objects created by launchJEMThreads.
  public void destroy ()
  {
    ListIterator liter = null;
    if (ApplicationServer.DEBUG) {log("JEMServerExtension: destroy; begin"); }

    //Call destroy on each JEMServerCommon object
    liter = ListServerListeners.listIterator(0);//Want one iterator for entire list.
    // Used only in debug messages to number the objects being destroyed.
    int ii=0;

    while(liter.hasNext()) {
      if (ApplicationServer.DEBUG) 
      {  log("JEMServerExtension: destroy:inside for:"+(new Integer(ii)).toString()); }

      // Each object is destroyed inside its own try, so one failure is logged and the loop still
      // reaches the rest.
      try {
        JEMServerInterface srvcommon = (JEMServerInterface)liter.next();
        // The list is not cleared afterwards, so a second call to destroy calls destroy(true)
        // again on the same objects.
        srvcommon.destroy(true);
      }
      catch (Exception exc) 
      {
        log("Error in destroying JEM Server: "+ exc.getMessage());
      }
      ++ii;
    }

    if (ApplicationServer.DEBUG) { log("JEMServerExtension: destroy; end"); }
  }

  public User getJEMServerExtensionUser() {
    return jemServerExtensionUser;
  }

  //=========== Helper Functions ===============

  /**
   * isClass is used to check the existance of a class.
   *
   * @param   String classname - name of the class 
   * @return boolean class_present, true if the class exists, else false
   */
  public static boolean isClass(String className) 
  {
    boolean is_flag = false;
    try 
    {
      // Passing true runs the class's static initializers. Only ClassNotFoundException is caught,
      // so a class that is found but fails to link or initialize throws an Error instead of
      // returning false.
      Class.forName(className, true, Thread.currentThread().getContextClassLoader());
      is_flag = true;
    }
    catch (ClassNotFoundException e) { }
    if(ApplicationServer.DEBUG) System.out.println("JEMServerExtension: isClass; ret="+(new Boolean(is_flag).toString()));
    return is_flag;
  }
  
  
  /**
   * getOrCreateJEMServerCommon creates an instance of
   * oracle.aurora.jem.JEMServerCommon through the context classloader,
   * using its constructor that takes a Hashtable.
   *
   * @param   Hashtable handleconfig - hashtable of JEM Server configuration parameters
   * @return  JEMServerInterface - the new JEMServerCommon object
   * @exception throws InstantiationException if could not instantiate the class or
   * class could not be found.
   */
  public JEMServerInterface getOrCreateJEMServerCommon(Hashtable handleconfig) throws InstantiationException
  {
    // Always builds a new instance; nothing is looked up or reused.
    JEMServerInterface jemServerCommon = null;

    try 
    {
      // Loaded through the thread's context class loader, so the class must be visible to
      // whichever loader the calling thread carries.
      Class ServerCommonClass = Class.forName("oracle.aurora.jem.JEMServerCommon", true, Thread.currentThread().getContextClassLoader());
      Constructor jemServerCommonConst = ServerCommonClass.getConstructor( Hashtable.class );
      // The configuration table is passed on directly, so every server object built here gets the
      // same Hashtable as this class.
      jemServerCommon = (JEMServerInterface)jemServerCommonConst.newInstance( handleconfig );

    }
    catch (InstantiationException e) 
    {
      if (ApplicationServer.DEBUG) System.out.println("JEMServerExtension: getOrCreateJEMServerCommon; exc=could not instantiate oracle.aurora.jem.JEMServerCommon");
      throw new InstantiationException("could not instantiate oracle.aurora.jem.JEMServerCommon");
    }
    catch (ClassNotFoundException e) 
    {
      if (ApplicationServer.DEBUG) System.out.println("JEMServerExtension: getOrCreateJEMServerCommon; exc=could not find the class: oracle.aurora.jem.JEMServerCommon");
      throw new InstantiationException("could not find the class: oracle.aurora.jem.JEMServerCommon");
    }
    catch (IllegalAccessException e) {
      if (ApplicationServer.DEBUG) System.out.println("JEMServerExtension: getOrCreateJEMServerCommon; exc=could not access oracle.aurora.jem.JEMServerCommon");
      throw new InstantiationException("could not access oracle.aurora.jem.JEMServerCommon");
    }
    catch (NoSuchMethodException e) 
    {
      if (ApplicationServer.DEBUG) System.out.println("JEMServerExtension: getOrCreateJEMServerCommon; exc=could not find the Constructor for oracle.aurora.jem.JEMServerCommon");
      throw new InstantiationException("could not find the Constructor for oracle.aurora.jem.JEMServerCommon");
    }
    catch (InvocationTargetException e) 
    {
      if (ApplicationServer.DEBUG) System.out.println("JEMServerExtension: getOrCreateJEMServerCommon; exc=invocation target exception");
      // Every reflection failure is turned into an InstantiationException that carries only a
      // message, so callers handle a single checked exception type.
      throw new InstantiationException("invocation target exception");
    }

    return jemServerCommon;
  }

  /**
   * @return String server name is composed of    <ejbJARFileName>::<appGroupName>
   */
  public String getJEMServerName() { return getEJBJARName() + "::" + getApplicationName(); }

  public String getEJBJARName() {
    // The module path serves as the JAR name in server names, thread names and security
    // identities.
    return MDBHome.getEJBPackage().getDeployment().getModule().getPath();
  }

  public Application getApplication() {
    EJBContainer container = MDBHome.getContainer();
    return container.getApplication();
  }

  public String getApplicationName() {
    return getApplication().getName();
  }

    /**
     * Get Data Bus queue name from the JEM server configuration.
     */
  public String getDatabusName() 
  {
    EJBPackage ejbpackage = MDBHome.getEJBPackage();
    XMLJEMServerConfig jemServerConfig = ejbpackage.getXMLJEMServerConfig();
    // These getters go through the same chain each call: home, EJB package, server configuration.
    return jemServerConfig.getDatabusName();
  }

  /**
   * Get data source location from the JEM server configuration
   */
  public String getDataSourceLocation() 
  {
    EJBPackage ejbpackage = MDBHome.getEJBPackage();
    XMLJEMServerConfig jemServerConfig = ejbpackage.getXMLJEMServerConfig();
     return jemServerConfig.getDataSourceLocation();
  }

  /**
   * Get scheduling thread count. Set it to <code>1</code>, if the
   * configured value is zero or negative.
   */
  public String getSchedulingThreadCount() 
  {
    EJBPackage ejbpackage = MDBHome.getEJBPackage();
    XMLJEMServerConfig jemServerConfig = ejbpackage.getXMLJEMServerConfig();
    int count = jemServerConfig.getSchedulingThreadCount(); 
    // Example: a configured 0 or -3 gives "1"; 4 gives "4". It is returned as a String because
    // Config stores the thread counts as strings.
    if (count <= 0) count = 1;
    return (new Integer(count).toString());
  }

  /**
   * Get XMLJEMServerConfig object from EJBPackage
   */
  public XMLJEMServerConfig getXMLJEMServerConfig() 
  {
    EJBPackage ejbpackage = MDBHome.getEJBPackage();
    return ejbpackage.getXMLJEMServerConfig();
  }

  /**
   * Get the jem deployments
   * 
   * @return java.util.Map of XMLJEMDeploymentConfig objects
   */
  public java.util.Map getJEMDeployments()
  {
    EJBPackage ejbpackage = MDBHome.getEJBPackage();
    return ejbpackage.getJEMDeployments();
  }

  /**
   * Get the JEMApplication representing the JEM MDB deployment
   *
   * @return JEMApplication
   */
  public JEMApplication getDeployedJEMApplication()
  {
    return MDBHome.getDeployedJEMApplication();
  }

  public void log( String msg )
  {
    System.out.println( msg );
  } 

  public void log( String msg, Throwable error )
  {
    // Only the message is printed, with no stack trace; an exception with no message prints
    // "null".
    System.out.println( msg + ": " + error.getMessage() );
  } 

  //logs into OC4J Application.log
  public void logOC4JLog( String msg )
  {
    // Goes to the application's own log through the container, unlike log, which writes to
    // standard output.
    MDBHome.getContainer().getApplication().log(msg);
  } 

  //log into OC4J Application.log
  public void logOC4JLog( String msg, Throwable error )
  {
    MDBHome.getContainer().getApplication().log(msg + ": " + error.getMessage());
  } 

  /**
   * Synchronized because several listener threads can lower the count at once. Without the lock
   * two of them could read the same value and the count would never reach exactly 0.
   */
  public synchronized int decrementJEMServerListenerThreadCount() {
    if(ApplicationServer.DEBUG)  { log("decrementJEMServerListenerThreadCount: begin"); }
    this.decrementJEMServerListenerThreadCount--;
    // "JEM Server started" is logged only when the count passes through exactly 0; further calls
    // take it below zero and log nothing.
    if (decrementJEMServerListenerThreadCount == 0) { log("JEM Server started"); }
    if(ApplicationServer.DEBUG)  { log("decrementJEMServerListenerThreadCount: end"); }
    return decrementJEMServerListenerThreadCount;
    
  }

  /**
   * Support methods for debugging
   */
  public void Print(String trctxt){
    // Prints only when debugging is on.
    if (ApplicationServer.DEBUG)  { log("Print:"+trctxt); }
  }

}
