/*
 * Rewrites class bytecode with ASM visitors for the agent's transaction types. A static table maps
 * each type key to a visitor factory. instrument looks up the factory for the requested key, gives
 * the visitor the writer, class name, major version, class loader and properties, and may wrap it
 * in a learning-mode tagging visitor before running the class reader through it.
 * instrumentWithLearning ignores the table and picks a JDBC visitor or a servlet/JMS visitor
 * instead. Inside their try blocks, both methods return the input bytes unchanged whenever no
 * visitor is built or the visit throws.
 */
package com.eg.agent;

import com.eg.agent.visitor.factory.AsyncFactory;
import com.eg.agent.visitor.factory.EhcacheFactory;
import com.eg.agent.visitor.factory.EjbFactory;
import com.eg.agent.visitor.factory.EjbHideFactory;
import com.eg.agent.visitor.factory.EmailFactory;
import com.eg.agent.visitor.factory.GenericServletFactory;
import com.eg.agent.visitor.factory.HttpFactory;
import com.eg.agent.visitor.factory.HttpServletFactory;
import com.eg.agent.visitor.factory.IBatisFactory;
import com.eg.agent.visitor.factory.IbmMqFactory;
import com.eg.agent.visitor.factory.JmsEntryFactory;
import com.eg.agent.visitor.factory.JsfFactory;
import com.eg.agent.visitor.factory.JspFactory;
import com.eg.agent.visitor.factory.LdapFactory;
import com.eg.agent.visitor.factory.MongoDbFactory;
import com.eg.agent.visitor.factory.MuleFactory;
import com.eg.agent.visitor.factory.PojoFactory;
import com.eg.agent.visitor.factory.RedisFactory;
import com.eg.agent.visitor.factory.RequestDispatcherFactory;
import com.eg.agent.visitor.factory.RmiFactory;
import com.eg.agent.visitor.factory.RuntimeFactory;
import com.eg.agent.visitor.factory.SapJcoFactory;
import com.eg.agent.visitor.factory.SpringDispatcherFactory;
import com.eg.agent.visitor.factory.Struts2Factory;
import com.eg.agent.visitor.factory.StrutsFactory;
import com.eg.agent.visitor.factory.ThreadFactory;
import com.eg.agent.visitor.factory.VisitorFactory;
import com.eg.agent.visitor.factory.WebServiceFactory;
import com.eg.agent.visitor.factory.WriterFactory;
import com.eg.agent.visitor.BaseAgentVisitor;
import com.eg.agent.visitor.JdbcMethodClassVisitor;
import com.eg.agent.visitor.SafeClassWriter;
import com.eg.agent.visitor.ServletJmsClassVisitor;
import com.eg.agent.adapter.MethodTagClassVisitor;
import com.eg.btm.Log;
import com.eg.jtm.learning.LearningConfig;
import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.ClassWriter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * Class to help with instrumentation. It is not instantiated; all methods are static.
 * 
 * The static initializer registers the visitor factories per transaction type, the types
 * that may be tagged in learning mode and the supported instrumentation types.
 * 
 */
public final class InstrumentationHelper {
    /**
     * Lists the types that get learning-mode method tagging in instrument. Every entry maps a key
     * to itself, so only the presence of a key is tested.
     */
    private static final HashMap<String, String> typeAliases = new HashMap();
    /**
     * Keys are exact, case-sensitive strings such as "SAP JCO" or "iBatis", and a key missing here
     * makes instrument return the class unchanged. Some keys share a factory class and differ only
     * by constructor argument, such as the LDAP entries. Others use the same factory class under
     * two names, such as RUNTIME and WAITFOR.
     */
    private static final HashMap<String, VisitorFactory> visitorFactories = new HashMap();
    public static final HashMap<String, String> supportedTypes = new HashMap<String, String>();

    static {
        try {
            InstrumentationHelper.visitorFactories.put("GENERICSERVLET", new GenericServletFactory());
            InstrumentationHelper.visitorFactories.put("HTTPSERVLET", new HttpServletFactory());
            // The Jakarta keys reuse the factory classes of their plain counterparts, built with
            // the argument 1.
            InstrumentationHelper.visitorFactories.put("JAKARTA_GENERICSERVLET", new GenericServletFactory(1));
            InstrumentationHelper.visitorFactories.put("JAKARTA_HTTPSERVLET", new HttpServletFactory(1));
            InstrumentationHelper.visitorFactories.put("JSP", new JspFactory());
            InstrumentationHelper.visitorFactories.put("JSF", new JsfFactory());
            InstrumentationHelper.visitorFactories.put("JakartaJSF", new JsfFactory(1));
            InstrumentationHelper.visitorFactories.put("STRUTS", new StrutsFactory());
            InstrumentationHelper.visitorFactories.put("STRUTS2", new Struts2Factory());
            InstrumentationHelper.visitorFactories.put("SpringDispatcher", new SpringDispatcherFactory());
            InstrumentationHelper.visitorFactories.put("THREAD", new ThreadFactory());
            InstrumentationHelper.visitorFactories.put("RUNTIME", new RuntimeFactory());
            InstrumentationHelper.visitorFactories.put("WAITFOR", new RuntimeFactory());
            InstrumentationHelper.visitorFactories.put("HTTP", new HttpFactory());
            InstrumentationHelper.visitorFactories.put("WEBSERVICE", new WebServiceFactory());
            InstrumentationHelper.visitorFactories.put("WEBSERVICE_ENTRY", new WebServiceFactory());
            InstrumentationHelper.visitorFactories.put("POJO", new PojoFactory());
            InstrumentationHelper.visitorFactories.put("EMAIL", new EmailFactory());
            InstrumentationHelper.visitorFactories.put("IBMMQ", new IbmMqFactory());
            InstrumentationHelper.visitorFactories.put("SAP JCO", new SapJcoFactory());
            InstrumentationHelper.visitorFactories.put("LDAP1", new LdapFactory(1));
            InstrumentationHelper.visitorFactories.put("LDAP2", new LdapFactory(2));
            InstrumentationHelper.visitorFactories.put("LDAP3", new LdapFactory(3));
            InstrumentationHelper.visitorFactories.put("LDAP4", new LdapFactory(4));
            InstrumentationHelper.visitorFactories.put("RMI", new RmiFactory());
            InstrumentationHelper.visitorFactories.put("EJB", new EjbFactory());
            InstrumentationHelper.visitorFactories.put("EJB_HIDE", new EjbHideFactory());
            InstrumentationHelper.visitorFactories.put("MULE", new MuleFactory());
            InstrumentationHelper.visitorFactories.put("MONGODB", new MongoDbFactory());
            InstrumentationHelper.visitorFactories.put("REDIS", new RedisFactory());
            InstrumentationHelper.visitorFactories.put("JMS_ENTRY", new JmsEntryFactory());
            InstrumentationHelper.visitorFactories.put("iBatis", new IBatisFactory());
            InstrumentationHelper.visitorFactories.put("JspWriter", new WriterFactory(0));
            InstrumentationHelper.visitorFactories.put("JakartaJspWriter", new WriterFactory(0));
            InstrumentationHelper.visitorFactories.put("JspContext", new WriterFactory(false));
            InstrumentationHelper.visitorFactories.put("JakartaJspContext", new WriterFactory(true));
            InstrumentationHelper.visitorFactories.put("PrintWriter", new WriterFactory(2));
            InstrumentationHelper.visitorFactories.put("OutputStream", new WriterFactory(3));
            InstrumentationHelper.visitorFactories.put("RequestDispatcher", new RequestDispatcherFactory());
            InstrumentationHelper.visitorFactories.put("JakartaRequestDispatcher", new RequestDispatcherFactory(1));
            InstrumentationHelper.visitorFactories.put("Runnable", new AsyncFactory(1));
            InstrumentationHelper.visitorFactories.put("Callable", new AsyncFactory(2));
            InstrumentationHelper.visitorFactories.put("Executor", new AsyncFactory(4));
            InstrumentationHelper.visitorFactories.put("ASYNC_CONTEXT", new AsyncFactory(5));
            //for Ehcache
            InstrumentationHelper.visitorFactories.put("EHCACHE", new EhcacheFactory());
            
            // Only these five types are wrapped in MethodTagClassVisitor. Any other type is
            // instrumented without tagging even when learning mode is on.
            InstrumentationHelper.typeAliases.put("HTTPSERVLET", "HTTPSERVLET");
            InstrumentationHelper.typeAliases.put("STRUTS", "STRUTS");
            InstrumentationHelper.typeAliases.put("STRUTS2", "STRUTS2");
            InstrumentationHelper.typeAliases.put("JSP", "JSP");
            InstrumentationHelper.typeAliases.put("POJO", "POJO");
            
            InstrumentationHelper.supportedTypes.put("HTTPSERVLET", "HTTPSERVLET");
            InstrumentationHelper.supportedTypes.put("JSP", "JSP");
            InstrumentationHelper.supportedTypes.put("GENERICSERVLET", "GENERICSERVLET");
            
        } catch (ClassReadException e) {

        }
    }

    private InstrumentationHelper() {
    }

    /**
     * Calls instrument with a null property list. A ClassReadException from it becomes a null
     * result instead of the original bytes, and any other return value is passed through as is.
     */
    public static byte[] transform(final String className, final byte[] interceptedClass, final String bTransactionConfig, final ClassLoader classLoader) {
        byte[] transformedByteCode = null;
        try {
            transformedByteCode = instrument(className, interceptedClass,null, bTransactionConfig, classLoader);
        } catch (ClassReadException e) {
            transformedByteCode = null;
        }
        return transformedByteCode;
    }

    /**
     * Reads the unsigned 16-bit value at byte offset 6, which the class-file format defines as the
     * major version, and returns 0 if that read raises ClassReadException. For example, a class
     * compiled for Java 8 yields 52.
     */
    private static int getClassMajorVersion(final ClassReader cr) {
    	int classMajorVersion=0;
        try {
        	classMajorVersion=cr.readUnsignedShort(6);
        } catch (ClassReadException e) {
        	classMajorVersion=0;
        }
        return classMajorVersion;
    }

    /**
     * Returns rewritten bytes only when the factory for bTransactionConfig produced a visitor and
     * the reader finished visiting with it. A null bTransactionConfig throws NullPointerException
     * at the first check, outside any try block.
     */
    public static byte[] instrument(final String className, final byte[] interceptedClass, final ArrayList allProps, final String bTransactionConfig, final ClassLoader classloader) {

        // A POJO request returns the class untouched if POJO is not a learning alias, or if
        // ClassFilter.isPojo reports true for this class name.
        if (bTransactionConfig.equals("POJO")) {
            if (!InstrumentationHelper.typeAliases.containsKey("POJO")) {
                return interceptedClass;
            }
            if(ClassFilter.isPojo(className)){
            	return interceptedClass;
            }
        }

        ClassVisitor cv = null;
        final ClassReader cr = new ClassReader(interceptedClass);
        // These defaults apply to major version 50 or lower. A class of major 51 or newer switches
        // the writer flag to 2 and the accept flag to 12.
        int readerFlag = 1;
        int visitorFlag = 8;
        int majorVersion = getClassMajorVersion(cr);
       
        // Class files newer than Java 6 use different writer and reader flags
        if (majorVersion > 50) {
            readerFlag = 2;
            visitorFlag = 12;
        }
        BaseAgentVisitor baseCv;
        boolean bVisit = false;
        // The writer is built from the reader first so it can be handed to the visitor. The bytes
        // taken here are never returned: a visit attempt replaces them in the finally block, and
        // no visit means the original is returned.
        ClassWriter cw = new SafeClassWriter(cr,classloader, readerFlag);
        byte[] restoredBytes=cw.toByteArray();
        try {
        	try {
        		// An unknown key makes get return null, and the resulting NullPointerException
        		// lands in this catch along with any failure in createVisitor.
        		baseCv = InstrumentationHelper.visitorFactories.get(bTransactionConfig).createVisitor();
        	} catch (Exception e) {
        		return interceptedClass; // Returning as is
        	}
        	if (baseCv != null) {
                baseCv.setClassWriter(cw);
                baseCv.setClassName(className);
                baseCv.setMajorVersion(majorVersion);
                baseCv.setClassLoader(classloader);
                baseCv.setProperties(allProps);
                // The same learned-value map goes to the base visitor and to the tagging wrapper,
                // and the reader drives the wrapper.
                if (LearningConfig.isLearningMode() && typeAliases.containsKey(bTransactionConfig)) {
                	HashMap learnedVals = InstrumentationTransformer.getLearnedValues(className);
                    baseCv.setLearnedValues(learnedVals, bTransactionConfig);
                    cv = new MethodTagClassVisitor(baseCv, learnedVals, bTransactionConfig);
                } else {
                    cv = baseCv;
                }
            }
            if (cv != null) {
                try {
                	// bVisit becomes true only after accept returns normally. If the visit fails
                	// partway, the partly written output is taken in finally but then discarded.
                	cr.accept(cv, visitorFlag);
                    bVisit = true;
                } catch (Exception e) {
                    Log.agentLogger.warn("Unable to inject the bytecode for the class : {} : {} due to the exception : {}", new Object[]{className,bTransactionConfig, e.getMessage()});
                    bVisit = false;
                } finally {
                	restoredBytes=cw.toByteArray();
                }
            }
        	// This branch is also reached when the factory returned null, because cv stays null
        	// and no visit happens.
        	if (!bVisit) {
                return interceptedClass;
            }
        	return restoredBytes;
        } catch (Exception e) {
            Log.agentLogger.error("InstrumentationHelper - className {} : {} ", className, e);
            return interceptedClass;
        }
    }

    /**
     * JDBC-path classes get JdbcMethodClassVisitor, and every other class gets a
     * ServletJmsClassVisitor built with the rules and the servletJmsTomcat list. Rewritten bytes
     * are returned only after a complete visit; otherwise interceptedClass is returned.
     */
    public static byte[] instrumentWithLearning(final String className, final byte[] interceptedClass, final ArrayList servletJmsTomcat, final ArrayList rules, final ClassLoader classLoader) {

       
        ClassVisitor cv = null;
        ClassWriter cw = null;
        MethodTagClassVisitor mcv = null;
        final ClassReader cr = new ClassReader(interceptedClass);
        int readerFlag = 1;
        int visitorFlag = 8;
        int majorVersion = getClassMajorVersion(cr);

        if (majorVersion > 50) {
            readerFlag = 2;
            visitorFlag = 12;
        }
        ClassVisitor baseCv;
        boolean bVisit = false;
        boolean flag=false;
        cw = new SafeClassWriter(cr,classLoader, readerFlag);
        byte[] restoredBytes=cw.toByteArray();
        try {

        	// The JDBC check comes first, so a JDBC-path class never gets servlet/JMS handling or
        	// POJO tagging.
        	if(ClassFilter.isJdbcPath(className)){
        		cv = new JdbcMethodClassVisitor(cw,className,servletJmsTomcat,majorVersion);
        	}else{	
        		boolean pojo=false;
        		// isPojo is consulted only when isNotInIncludeList returns true; otherwise pojo
        		// stays false.
        		if(ClassFilter.isNotInIncludeList(className)){
        			pojo=ClassFilter.isPojo(className);
        		}
	        	if (LearningConfig.isLearningMode()) {
	        		HashMap poInstrumentationVals = InstrumentationTransformer.getLearnedValues(className);
	        		 baseCv = new ServletJmsClassVisitor(cw,className, rules, servletJmsTomcat, poInstrumentationVals,pojo, classLoader,majorVersion);
	        		 // The flag is read right after construction, before the reader has visited
	        		 // anything, so it can only reflect state set by the constructor.
	        		 boolean pojoFlag = ((ServletJmsClassVisitor)baseCv).getPojoFlag();
	        		 cv = baseCv;
	        		 // POJO tagging is added only when the visitor reports its POJO flag and
	        		 // isPojo did not already mark the class. Setting flag then sends the accept
	        		 // call to the wrapper, which was built around cv.
	        		 if (pojoFlag && !pojo) {
	        			 mcv = new MethodTagClassVisitor(cv, poInstrumentationVals, "POJO");
	        			 flag=true;
	        		}else{
	        			 cv = baseCv;
	        		}
	        	}else{
	        		cv = new ServletJmsClassVisitor(cw,className, rules, servletJmsTomcat, null,pojo, classLoader,majorVersion);
	        	}
        	}
        	if (cv != null) {
                try {        
                		if(flag && mcv!=null){
                			   cr.accept(mcv, visitorFlag);
                			   bVisit = true;	
                		}else{
                			  cr.accept(cv, visitorFlag);
                			  bVisit = true;
                		 }
                } catch (Exception e) {
                    Log.agentLogger.warn("Unable to inject the bytecode for the class : {}  due to the exception : {}", new Object[]{className, e.getMessage()});
                    bVisit = false;
                } finally {
                	restoredBytes=cw.toByteArray();
                }
                
            }
            if (!bVisit) {
                return interceptedClass;
            }
            return restoredBytes;
            
        } catch (Exception e) {
            // This catch also covers failures while building a visitor, such as in the
            // ServletJmsClassVisitor constructor.
            Log.agentLogger.error("InstrumentationHelper - className : {} : {}", className, e);
            return interceptedClass;
        }
    }
}
