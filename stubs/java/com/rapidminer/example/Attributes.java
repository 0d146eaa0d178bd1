// Stand-in for the host program RapidMiner Studio (com.rapidminer.example.Attributes).
package com.rapidminer.example;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/** The attributes of an example set, in column order, each with its role. */
public class Attributes implements Iterable<Attribute> {

    private final List<AttributeRole> roles = new ArrayList<>();

    /** Adds a regular attribute. */
    public void addRegular(Attribute attribute) {
        roles.add(new AttributeRole(attribute, null));
    }

    /** Adds an attribute with a special role such as "label". */
    public void setSpecialAttribute(Attribute attribute, String specialName) {
        roles.add(new AttributeRole(attribute, specialName));
    }

    /** All attributes, regular and special. */
    public AttributeIterator allAttributes() {
        return new AttributeIterator(all(true));
    }

    /** The regular attributes. */
    @Override
    public AttributeIterator iterator() {
        return new AttributeIterator(all(false));
    }

    /** The role of an attribute of this set, or null. */
    public AttributeRole getRole(Attribute attribute) {
        for (AttributeRole r : roles) {
            if (r.getAttribute() == attribute) {
                return r;
            }
        }
        return null;
    }

    /** The attribute of this name, or null. */
    public Attribute get(String name) {
        for (AttributeRole r : roles) {
            if (r.getAttribute().getName().equals(name)) {
                return r.getAttribute();
            }
        }
        return null;
    }

    /** Number of all attributes. */
    public int allSize() {
        return roles.size();
    }

    private List<Attribute> all(boolean special) {
        List<Attribute> out = new ArrayList<>();
        for (AttributeRole r : roles) {
            if (special || r.getSpecialName() == null) {
                out.add(r.getAttribute());
            }
        }
        return out;
    }

    /** Iterator over attributes; public so that it can be driven by reflection. */
    public static final class AttributeIterator implements Iterator<Attribute> {
        private final List<Attribute> list;
        private int next;

        AttributeIterator(List<Attribute> list) {
            this.list = list;
        }

        @Override
        public boolean hasNext() {
            return next < list.size();
        }

        @Override
        public Attribute next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return list.get(next++);
        }
    }
}
