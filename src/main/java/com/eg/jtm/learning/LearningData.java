package com.eg.jtm.learning;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of learning.xml: the methods learned as worth tracing, per class. After a restart MethodTagClassVisitor does not tag them.
 */
@XmlRootElement(name = "learning")
@XmlAccessorType(XmlAccessType.FIELD)
public class LearningData {

    @XmlElement(name = "class")
    private List<LearnedClass> classes = new ArrayList<LearnedClass>();

    // className -> LearnedClass, the shape of InstrumentationTransformer.learnedData
    public HashMap<String, LearnedClass> getClassMap() {
        HashMap<String, LearnedClass> map = new HashMap<String, LearnedClass>();
        for (LearnedClass lClass : classes) {
            map.put(lClass.getName(), lClass);
        }
        return map;
    }

    // Adds className.method+desc; false when it was already learned.
    boolean add(String className, String method, String desc) {
        LearnedClass lClass = find(className);
        if (lClass == null) {
            lClass = new LearnedClass(className);
            classes.add(lClass);
        }
        return lClass.add(method, desc);
    }

    boolean contains(String className, String method, String desc) {
        LearnedClass lClass = find(className);
        return lClass != null && lClass.contains(method, desc);
    }

    private LearnedClass find(String className) {
        for (LearnedClass lClass : classes) {
            if (className.equals(lClass.getName())) {
                return lClass;
            }
        }
        return null;
    }
}
