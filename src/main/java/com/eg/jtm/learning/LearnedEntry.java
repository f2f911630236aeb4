package com.eg.jtm.learning;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One learned method of a class in learning.xml: the method name (key) and the descriptors learned under that name (value).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LearnedEntry {

    @XmlAttribute(name = "name")
    private String key;

    @XmlElement(name = "desc")
    private ArrayList<String> value = new ArrayList<String>();

    public LearnedEntry() {
    }

    LearnedEntry(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public ArrayList<String> getValue() {
        return value;
    }
}
