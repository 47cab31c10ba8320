package com.seldevia.cis.yvv.internal.taxo.impl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A class containing intermediate representation of the content being scanned.
 * It is a sparse array, consisting of an array of linked lists. The array is
 * indexed by the atom index, and the linked list at a given index, if present,
 * contains the positions where the atom occurs.
 */
public class HitArray {

    /**
     * List of hits.
     */
    private final List<Integer>[] m_hitArray;

    /**
     * Construct an empty hit array
     * 
     * @param size
     *            the total number of elements in the array.
     */
    public HitArray(int size) {
        // Every slot starts null. A list is created only on the first hit, so null means the atom
        // never occurred, and callers must test for null rather than for an empty list.
        m_hitArray = new List[size];
    }

    /**
     * Get the hit list at a given index.
     * 
     * @param index
     *            the desired index
     * @return the hit list at the given index, or null if there are no
     *         occurrence of the corresponding string
     */
    public List<Integer> getHitListAtIndex(int index) {
        // Returns the stored list itself, so adding to it changes this array. An index outside
        // 0..size-1 throws ArrayIndexOutOfBoundsException.
        return m_hitArray[index];
    }

    /**
     * Add a hit at a given index
     * 
     * @param index
     *            the index at which to add the hit
     * @param wordPosition
     *            the position of the word; positions must be added in
     *            non-decreasing order
     */
    public void addHit(int index, int wordPosition) {
        List<Integer> hitList = m_hitArray[index];
        if (hitList == null) {
            hitList = new LinkedList<Integer>();
            m_hitArray[index] = hitList;
        }
        // Checked only when assertions are enabled. The message is built only when the check
        // fails, and the list is then non-empty, so get(size-1) is valid there. Equal positions
        // pass, so one position may be recorded twice.
        assert (hitList.size() == 0)
                || (wordPosition >= hitList.get(hitList.size() - 1)) : "Invalid smaller position "
                + wordPosition + " (last hit was at position "
                + hitList.get(hitList.size() - 1) + ")";
        hitList.add(wordPosition);
    }

    @Override
    public String toString() {
        return toString(null, true);
    }

    /**
     * Produces a string representation of this HitArray.
     * 
     * @param taxoSupportData
     *            used to get a nicer description of the entities corresponding
     *            to the HitArray indices. Passing null is OK, and will just
     *            result in a less readable version.
     * @param detailed
     *            Specify whether the full list of hits shall be represented
     * @return a String description of this HitArray
     */
    public String toString(TaxoSupportData taxoSupportData, boolean detailed) {
        Collection<InternalAtom> atoms = new ArrayList<InternalAtom>();

        if (taxoSupportData != null) {
            atoms.addAll(taxoSupportData.getKeywordMap().values());
            atoms.addAll(taxoSupportData.getKeywordStemMap().values());
            atoms.addAll(taxoSupportData.getPhrases());
            atoms.addAll(taxoSupportData.getPhraseStems());
            atoms.addAll(taxoSupportData.getPatternMap().values());
        }

        StringBuilder sBuilder = new StringBuilder(200);
        // Example output: "total size=3 - non null entries are:\n  [1](keyword: foo): { 4, 9 }".
        sBuilder.append("total size=").append(m_hitArray.length).append(" - ");
        boolean nonNullEntriesFound = false;
        for (int i = 0; i < m_hitArray.length; i++) {
            List<Integer> hitList = m_hitArray[i];
            if (hitList != null) {
                // The flag is set only at the end of an entry, so this header appears once, before
                // the first non-null entry.
                if (!nonNullEntriesFound) {
                    sBuilder.append("non null entries are:");
                }
                sBuilder.append("\n").append("  [").append(i).append("]");
                if (taxoSupportData != null) {
                    // getString returns null when no atom has this index, and "null" is then
                    // printed.
                    sBuilder.append("(").append(getString(i, atoms)).append(
                            ")");
                }
                sBuilder.append(": { ");

                if (detailed) {
                    boolean listFirst = true;
                    for (Iterator<Integer> iter = hitList.iterator(); iter
                            .hasNext();) {
                        if (!listFirst) {
                            sBuilder.append(", ");
                        }
                        sBuilder.append(iter.next());
                        listFirst = false;
                    }
                } else {
                    sBuilder.append(hitList.size()).append(" occurence(s)");
                }

                sBuilder.append(" }");
                nonNullEntriesFound = true;
            }
        }
        if (!nonNullEntriesFound) {
            sBuilder.append("all entries are null");
        }
        return sBuilder.toString();
    }

    /**
     * Used for printing purpose to get a nicer description of a hit array
     */
    private static String getString(int entityIndex,
            Collection<InternalAtom> atoms) {
        // Linear scan over all atoms for every entry; the first atom with a matching index wins.
        for (Iterator<InternalAtom> iter = atoms.iterator(); iter.hasNext();) {
            InternalAtom atom = iter.next();
            if (atom.getAtomIndex() == entityIndex) {
                return atom.toStringWithoutIndex();
            }
        }
        return null;
    }

    /**
     * Reads a hit array in the format produced by {@link #write(DataOutputStream)}.
     * 
     * @param in
     * @throws IOException
     * 
     */
    public HitArray(DataInputStream in) throws IOException {
        // Reads index, count and hits until the -1 marker. A stream ending before the marker
        // throws EOFException, and an index outside the declared size throws
        // ArrayIndexOutOfBoundsException.
        this(in.readInt());
        while (true) {
            int hitsIndex = in.readInt();
            // -1 can never be an array index, so it serves as the end marker.
            if (hitsIndex == -1) {
                break;
            }

            // Hits are restored in written order without the ordering check of addHit.
            List<Integer> hitList = new LinkedList<Integer>();

            int hitListSize = in.readInt();
            for (int i = 0; i < hitListSize; i++) {
                hitList.add(in.readInt());
            }

            m_hitArray[hitsIndex] = hitList;
        }
    }

    /**
     * Writes the size, then each non-null entry as index, hit count and hits,
     * terminated by -1.
     * 
     * @param out
     * @throws IOException
     */
    public void write(DataOutputStream out) throws IOException {
        // Example: size 3 with only index 1 holding hits 4 and 9 writes the ints 3, 1, 2, 4, 9,
        // -1.
        out.writeInt(m_hitArray.length);

        for (int i = 0; i < m_hitArray.length; i++) {
            List<Integer> hits = m_hitArray[i];
            if (hits != null) {
                // Entries go out in ascending index order and null slots are skipped. A non-null
                // empty list is written with count 0 and read back as an empty, non-null list.
                out.writeInt(i);
                out.writeInt(hits.size());
                for (Iterator<Integer> iter = hits.iterator(); iter.hasNext();) {
                    out.writeInt(iter.next());
                }
            }
        }

        out.writeInt(-1);
    }
}
