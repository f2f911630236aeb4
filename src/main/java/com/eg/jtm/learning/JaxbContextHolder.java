package com.eg.jtm.learning;

import com.eg.btm.Log;
import com.eg.btm.LogPaths;

import java.io.File;
import java.util.HashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Static holder for the lazily created JAXBContext used for learning data.
 */
public class JaxbContextHolder {

    // JAXBContext can be shared by multiple threads.
    private static JAXBContext jaxbContext;
    private static String configPath;

    static {
        try {
            jaxbContext = null;
            configPath = null;
        }
        catch (ConfigException e) {
            
        }
    }

    private static final String LEARNING_FILE_NAME = "learning.xml";

    private JaxbContextHolder() {
    }

    // Returns common instance of JAXBContext.
    private static JAXBContext getJaxbContext() {
        try {
            // configPath is set only after the context exists; if newInstance fails both stay null
            // and the next call tries again.
            if (jaxbContext == null) {
                synchronized (JaxbContextHolder.class) {
                    if (jaxbContext == null) {
                        jaxbContext = JAXBContext.newInstance(LearningData.class);
                        // learningFile appends learning.xml to this path directly, with no
                        // separator added.
                        configPath = System.getProperty("EG_LOG_HOME") + LogPaths.getInstance().resolveSubfolder();
                    }
                }
            }
        } catch (JAXBException e) {
            Log.logger.error("Exception while getting JAXBContext {}", e);
        }

        return jaxbContext;
    }

    // learning.xml in the BTM log folder; null when no JAXBContext could be made.
    private static File learningFile() {
        // A null context means no path either, so load falls back to an empty LearningData and
        // save does nothing.
        if (getJaxbContext() == null) {
            return null;
        }
        return new File(configPath + LEARNING_FILE_NAME);
    }

    // Reads learning.xml; an empty LearningData when there is none yet or it cannot be read.
    static synchronized LearningData load() {
        File file = learningFile();
        try {
            if (file != null && file.isFile()) {
                return (LearningData) getJaxbContext().createUnmarshaller().unmarshal(file);
            }
        } catch (Exception e) {
            Log.logger.error("Exception while reading {} {}", file, e);
        }
        return new LearningData();
    }

    /**
     * Synchronized on the class together with load, so within this JVM a read never overlaps a
     * write; write errors are only logged.
     */
    static synchronized void save(LearningData data) {
        File file = learningFile();
        if (file == null) {
            return;
        }
        try {
            file.getParentFile().mkdirs();
            Marshaller marshaller = getJaxbContext().createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(data, file);
        } catch (Exception e) {
            Log.logger.error("Exception while writing {} {}", file, e);
        }
    }

    // className -> LearnedClass from learning.xml for InstrumentationTransformer.learnedData; null outside learning mode.
    public static HashMap<String, LearnedClass> loadLearnedData() {
        // Outside learning mode learning.xml is not read at all.
        if (!LearningConfig.isLearningMode()) {
            return null;
        }
        return load().getClassMap();
    }
}
