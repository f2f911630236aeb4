/*
 * Holds, for one class name, entries that each pair a method name with its learned descriptor
 * strings, mapped field by field to XML by JAXB. Both add and contains find the entry by a linear
 * scan on the method name, and only add creates a missing one.
 */
package com.eg.jtm.learning;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The learned methods of one class (internal name, e.g. com/x/Foo) in learning.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LearnedClass {

    @XmlAttribute(name = "name")
    private String name;

    @XmlElement(name = "method")
    private List<LearnedEntry> entries = new ArrayList<LearnedEntry>();

    /**
     * JAXB needs this public no-argument constructor to unmarshal the element.
     */
    public LearnedClass() {
    }

    LearnedClass(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<LearnedEntry> getEntries() {
        return entries;
    }

    // Adds method+desc; false when it was already learned.
    boolean add(String method, String desc) {
        // A null method throws NullPointerException in find; otherwise a missing entry is created
        // even before the descriptor is checked.
        LearnedEntry entry = find(method);
        if (entry == null) {
            entry = new LearnedEntry(method);
            entries.add(entry);
        }
        // Calling add("run", "()V") twice returns true and then false, leaving one descriptor
        // under one entry.
        if (entry.getValue().contains(desc)) {
            return false;
        }
        // ArrayList.add always returns true, so true here means a new descriptor was stored.
        return entry.getValue().add(desc);
    }

    boolean contains(String method, String desc) {
        LearnedEntry entry = find(method);
        return entry != null && entry.getValue().contains(desc);
    }

    private LearnedEntry find(String method) {
        for (LearnedEntry entry : entries) {
            if (method.equals(entry.getKey())) {
                return entry;
            }
        }
        return null;
    }
}
