/*
 * Describes a choice among several node property tuples, each named by an identifier. The
 * constructor checks the tuples, sorts a copy by descending property count, maps each identifier
 * to its position in that sorted array, and ORs together the property type flags of all tuples.
 * Lookups by node scan the tuples in sorted order, so a tuple with more properties is tried before
 * a simpler one it may overlap. GenericFormat instances read the tuples and the index directly.
 */
package com.dallator.edf.format;

import com.dallator.util.SystemToolkit;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.w3c.dom.Node;

public class GenericFormatDescriptor extends FormatDescriptor {

    /* Sorts tuples by descending property count */
    static final class TupleComparator implements Comparator {

        /**
         * Given counts 3 and 1, the result is 1 - 3 = -2, so the tuple with 3 properties sorts
         * first.
         */
        public int compare(Object o1, Object o2) {
            NodePropertyTuple tuple1 = (NodePropertyTuple)o1;
            NodePropertyTuple tuple2 = (NodePropertyTuple)o2;
            return tuple2.getPropertyCount() - tuple1.getPropertyCount();
        }

    }

    private static final Comparator tupleComparator = new TupleComparator();

    final NodePropertyTuple[] tuples;
    final HashMap identifierIndex;
    final int propertyTypes;
    
    private int hashCache;

    public GenericFormatDescriptor(NodePropertyTuple[] tuples) {
        validateTuples(tuples, "propertyTuples");
        // Sorting a clone leaves the caller's array in its order. Arrays.sort on objects is
        // stable, so tuples with equal counts keep their given order.
        this.tuples = sortTuples(tuples);
        identifierIndex = buildIdentifierIndex();
        propertyTypes = computePropertyTypes();
    }

    public GenericFormat getGenericFormat(String identifier) {
        if (identifier == null) {
            return (GenericFormat)getUndefinedFormat();
        } else if (identifierIndex.containsKey(identifier)) {
            return new GenericFormat(this, identifier);
        } else {
            // An identifier missing from the index yields an empty format rather than null.
            return (GenericFormat)getEmptyFormat();
        }
    }

    public int getNodePropertyTypes() {
        return propertyTypes;
    }

    public Format getEmptyFormat() {
        return new GenericFormat(this);
    }

    public Format getUndefinedFormat() {
        return new GenericFormat(this, null);
    }

    /**
     * The first tuple to match wins, which is the one with the most properties. When none matches,
     * the result is null, not an empty format.
     */
    public Format getFormat(Node node) {
        NodePropertyTuple tuple;
        for (int i = 0, length = tuples.length; i < length; i++) {
            tuple = tuples[i];
            if (tuple.isFormatted(node)) {
                return new GenericFormat(this, tuple.getIdentifier());
            } 
        }
        return null;
    }

    public Format getFormat(String identifier) {
        return getGenericFormat(identifier);
    }

    public boolean isSameFormat(Node node) {
        NodePropertyTuple tuple;
        for (int i = 0, length = tuples.length; i < length; i++) {
            tuple = tuples[i];
            if (tuple.isFormatted(node)) {
                return true;
            } 
        }
        return false;
    }

    /**
     * Every tuple is removed, since the node's current format is not looked up first.
     */
    public void removeFormat(Node node) {
        int length = tuples.length;
        for (int i = 0; i < length; i++) {
            tuples[i].removeFormat(node);
        }
    }

    private void validateTuples(NodePropertyTuple[] tuples, String name) {
        if (tuples == null) {
             // Null, empty and null-holding arrays are rejected, so later code may index tuples[0]
             // and call methods on each entry.
             throw new RuntimeException(name + " may not be null");
        }
        int length = tuples.length;
         if (length == 0) {
             throw new RuntimeException(name + " may not be empty");
         }
        for (int i = 0; i < length; i++) {
            if (tuples[i] == null) {
                throw new RuntimeException(name + " may not have null entries");
            }
        }
    }

    private NodePropertyTuple[] sortTuples(NodePropertyTuple[] tuples) {
        tuples = tuples.clone();
        Arrays.sort(tuples, tupleComparator);
        return tuples;
    }
    
    private HashMap buildIdentifierIndex() {
        int length = tuples.length;
        // Four tuples, for example, give an initial capacity of ceil(4 * 1.25) = 5.
        int size = (int)Math.ceil(length * 1.25f);
        HashMap index = new HashMap(size, 0.75f);
        NodePropertyTuple tuple;
        for (int i = 0; i < length; i++) {
            tuple = tuples[i];
            // If two tuples share an identifier, the later put overwrites the earlier, so the
            // index points to the one further along in sorted order.
            index.put(tuple.getIdentifier(), new Integer(i));
        }
        return index;
    }
    
    private int computePropertyTypes() {
        int result = 0;
        int length = tuples.length;
        for (int i = 0; i < length; i++) {
            // Each tuple contributes its bit flags, and the union tells callers which kinds of
            // node property this descriptor may touch.
            result |= tuples[i].getNodePropertyTypes();
        }
        return result;
    }

    public boolean equals(Object o) {
        return (o == this ||
                    o instanceof GenericFormatDescriptor &&
                    SystemToolkit.arrayEquals(tuples, ((GenericFormatDescriptor)o).tuples));
    }

    public int hashCode() {
        // Zero marks the hash as not yet computed, so a real hash of 0 is stored as 1 to keep it
        // from being recomputed on every call.
        if (hashCache == 0) {
            int hash = 0;
            for (int i = 0; i < tuples.length; i++) {
                hash = hash * 31 + tuples[i].hashCode();
            }
            if (hash == 0) {
                hash = 1;
            }
            hashCache = hash;
        }
        return hashCache;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(SystemToolkit.getSimpleClassName(getClass()));
        buffer.append("[");
        int length = tuples.length;
        // The constructor rejects empty arrays, so tuples[0] always exists here.
        buffer.append(tuples[0]);
        for (int i = 1; i < length; i++) {
            buffer.append(", ");
            buffer.append(tuples[i]);
        }
        buffer.append("]");
        return buffer.toString();
    }
    
}
