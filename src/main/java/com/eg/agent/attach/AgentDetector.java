/*
 * Decides, from the classes already loaded when the agent attaches, whether the JVM runs a
 * recognised server (NON_OSGI), a supported OSGi container (OSGI) or neither, in which case mode
 * stays STANDALONE. detectContainer takes the Instrumentation's loaded-class array and first hands
 * any class whose name is a key of the static detectors map to its ServerDetector. Only if no
 * detector reports a match does it scan class loaders for the Equinox or Felix loader names. That
 * scan records osgiType on the instance, and resolveContainerType later reads it, so
 * resolveContainerType gives a useful answer only after detectContainer has run.
 */
package com.eg.agent.attach;

import com.eg.btm.Log;

import java.lang.instrument.Instrumentation;
import java.util.HashMap;

/**
 * Detects the server or OSGI container the agent is attached to
 * and decides whether it runs in STANDALONE, NON_OSGI or OSGI mode.
 */
public class AgentDetector {

    /**
     * Keyed by fully qualified class name; both Tomcat keys get their own TomcatDetector, and the
     * Spring Boot name argument is used only in that detector's log message.
     */
    private static final HashMap<String, ServerDetector> detectors;
    /**
     * Built from the class name, e.g. "[com.eg.agent.attach.AgentDetector]".
     */
    private static final String logPrefix;
    static {
        try {
            detectors = new HashMap<String, ServerDetector>();
            logPrefix = "[" + AgentDetector.class.getName() + "]";
            detectors.put("org.apache.catalina.startup.Bootstrap", new TomcatDetector());
            detectors.put("org.apache.catalina.startup.Tomcat", new TomcatDetector());
            detectors.put("org.jboss.modules.Module", new JBossDetector());
            detectors.put("org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory",new SpringBootDetector("Tomcat"));
            detectors.put("org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory",new SpringBootDetector("Jetty"));
            detectors.put("org.springframework.boot.web.embedded.undertow.UndertowServletWebServerFactory",new SpringBootDetector("Undertow"));
        } catch ( PatchConfigException ex) { throw ex; }
    }

    // default standalone mode
    private AttachServerType mode = AttachServerType.STANDALONE;
    /**
     * Set as soon as a matching loader is seen, even if the GlassFish check then rejects it, so it
     * can read EQUINOX or FELIX while mode is still STANDALONE.
     */
    private OsgiType osgiType = OsgiType.UNKNOWN ;
    /**
     * Becomes true when detectContainer starts, whatever that call finds.
     */
    private boolean scanDone = false;
    /**
     * Compared against the loader's class toString, which reads "class " plus the name, hence
     * contains rather than equals.
     */
    private static final String FELIX_LOADER_CLASS = "org.apache.felix.framework.BundleWiringImpl$BundleClassLoader";
    /**
     * Compared against the loader object's own toString, not its class name.
     */
    private static final String EQUINOX_LOADER_CLASS = "org.eclipse.osgi.internal.loader.EquinoxClassLoader";

    public AgentDetector() {
    }


    /**
     * Returns true when a detector matched or a supported OSGi container was found; otherwise
     * returns false and leaves mode unchanged.
     */
    public boolean detectContainer(Instrumentation inst) {

        boolean detected = false;

        // scan to do only at startup
        this.scanDone = true;

        // A snapshot taken at this moment; classes loaded later are not seen by this call.
        Class classes[] = inst.getAllLoadedClasses();
        int size = classes.length;
        Log.log.info("{} - No.of classes loaded already {}", logPrefix, size);

        // those in detectors list are clear indicators
        detected = matchDetectors(classes);

        // A detector match takes precedence, and the OSGi scan is skipped entirely.
        if (detected) {
            this.mode = AttachServerType.NON_OSGI;
            this.mode.markScanned(true);
        } else {
            /*detection of Equinox/ Felix OSGI containers */
            int containerType = detectOsgiContainer(classes);
            // detectOsgiContainer returns only 0, 1 or 2, so this test covers every non-zero
            // result.
            if (containerType == 1 || containerType == 2) {
                detected = true;
                this.mode = AttachServerType.OSGI;
                this.mode.markScanned(true);
            }
        }
        return detected;
    }

    /**
     * Detection of OSGI container: returns 1 for Equinox, 2 for Felix,
     * 0 if none is found or the server type is not supported for dynamic attach.
     */
    private final int detectOsgiContainer(Class[] classes){

        int equinoxORFelixContainer = 0;
        for (int i = 0; i < classes.length; i++) {
            Class clazz = classes[i];
            try {
                String className = clazz.getName();
                if (className != null) {
                    // Classes from the bootstrap loader report a null loader and are skipped.
                    ClassLoader cl = clazz.getClassLoader();
                    if (cl != null) {
                        Log.log.debug("[isSupportedOSGI] - className - {}, its class loader {} ",className,cl);
                        /*---------Equinox detection-----------------*/
                        if( (cl.toString() != null) &&
                                (cl.toString().contains(EQUINOX_LOADER_CLASS)) ) {
                            Log.log.info("{} - Found Equinox OSGI container !!!",logPrefix);
                            osgiType = OsgiType.EQUINOX ;
                            equinoxORFelixContainer = 1;
                        }
                        /*---------Felix detection-----------------*/
                        if(cl.getClass().toString().contains(FELIX_LOADER_CLASS)){
                            Log.log.info("{} - Found Felix OSGI container !!!",logPrefix);
                            osgiType = OsgiType.FELIX;
                            equinoxORFelixContainer = 2;
                        }
                        // The loop stops at the first matching loader even when the server is
                        // rejected, so later loaders are never checked.
                        if(equinoxORFelixContainer > 0){
                            // check if GlassFish server
                            boolean s = isGlassFishServer(osgiType);
                            if(s){
                                Log.log.info("{} - Sample Agent supports this server type for dynamic attach !!!",logPrefix);
                            }
                            if(!s){
                                Log.log.warn("{} - Sample Agent doesn't supports this server type for dynamic attach !!!",logPrefix);
                                equinoxORFelixContainer=0;
                            }
                            // stop at the first container found
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // ignore and continue
                Log.log.warn("{}- Exception due to {}",logPrefix,e);
            }
        }
        return equinoxORFelixContainer;
    }


    /**
     * Walks the classes in array order and stops at the first class whose detector reports true. A
     * key whose detector says false does not stop the scan, and an exception on one class is
     * logged and skipped.
     */
    private final boolean matchDetectors(Class classes[]) {
        boolean detected = false;
        for (int i = 0; i < classes.length; i++) {
            Class clazz = classes[i];
            try {
                String className = clazz.getName();
                if (className != null) {
                    detected = matchDetector(className, clazz);
                    if (detected) {
                        break;
                    }
                }
            } catch (Exception e) {
                // ignore and continue
                Log.log.warn("{}- Exception due to {}",logPrefix,e);
            }
        }
        return detected;
    }

    /**
     * onClassSeen runs before isDetected so that a detector such as JBossDetector holds the class
     * and can reach its loader. A PatchConfigException counts as no match; other exceptions reach
     * matchDetectors' catch.
     */
    private final boolean matchDetector(String className, Class clazz) {
        try {
            if (detectors.containsKey(className)) {
                ServerDetector serverDetector = detectors.get(className);
                serverDetector.onClassSeen(clazz);
                return serverDetector.isDetected();
            }
            return false;
        } catch (PatchConfigException patchException) {
            return false;
        }
    }

    public AttachServerType getMode() {
        return mode;
    }

    public OsgiType getOsgiType() {
        return osgiType;
    }

    /**
     * True once detectContainer has been entered, even if nothing was detected.
     */
    public boolean isScanned() {
        return scanDone;
    }

    /*
    Decide container type in Felix or Equinox container case
     */
    public int resolveContainerType(ClassLoader cl )  {
        // resulting container type
        int containerType = 0;

        // Uses the osgiType recorded by detectOsgiContainer; if it is still UNKNOWN, neither
        // branch runs and the result is 0.
        OsgiType osgiType = getOsgiType();

        // For a Felix bundle loader this reads "class
        // org.apache.felix.framework.BundleWiringImpl$BundleClassLoader".
        String s = cl.getClass().toString();
        if(osgiType == OsgiType.FELIX){
            if(s.contains(FELIX_LOADER_CLASS)){
                boolean  load = AgentLoadCheck.isFelixLoaderPatched(cl) ;
                // The result is 5 when AgentLoadCheck reports the loader patched and 10 when it
                // does not; it stays 0 if the loader's class does not match the recorded OSGi
                // type.
                if(load){ // loader already patched
                    containerType = 5;
                } else {  // loader not patched
                    containerType = 10;
                }
            }
        } else if(osgiType == OsgiType.EQUINOX){
            if(s.contains(EQUINOX_LOADER_CLASS)){
                boolean load = AgentLoadCheck.isEquinoxLoaderPatched(cl);
                if(load){
                    containerType = 5;
                } else {
                    containerType = 10;
                }
            }
        }

        // In the 0 case, checkAgentLoaded is called only so its outcome can be logged; the
        // returned value stays 0.
        if( containerType == 0 ) {
            Log.log.debug("patchDone is 0 , {} & osgiType is {} ", cl, osgiType);
            try {
                boolean agentBeLoaded = AgentLoadCheck.checkAgentLoaded(cl);
                Log.log.debug("patchDone is 0 , {} & osgiType is {} & agentBeLoaded {} ", cl, osgiType, agentBeLoaded);
            } catch (ClassNotFoundException e) {
                Log.log.debug("patchDone is 0  ClassNotFoundException , {} & osgiType is {} & agentBeLoaded {} ,e is {} ", cl, osgiType, e);
            }
        }

        return containerType;
    }

    private final boolean isGlassFishServer(OsgiType osgiType){
        boolean s = false;
        final String GLASSFISH_ASMAIN_COMMAND = "com.sun.enterprise.glassfish.bootstrap.ASMain";
        // This property holds the main class followed by its arguments; when it is absent the
        // method returns false.
        String command = System.getProperty("sun.java.command");
        if(command != null) {
            // For example, "com.sun.enterprise.glassfish.bootstrap.ASMain -domain x" passes this
            // test after trimming.
            if(command.trim().startsWith(GLASSFISH_ASMAIN_COMMAND)) {
                s=true;
            }
        }
       return s;
    }

}
