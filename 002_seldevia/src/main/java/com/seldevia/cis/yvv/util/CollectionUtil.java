package com.seldevia.cis.yvv.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtil {

    /**
     * @return the elements of all the given collections, in one list
     */
    public static <T> List<T> listFlat(final Collection<? extends Collection<? extends T>> collections) {
        final List<T> flat = new ArrayList<T>();
        for (final Collection<? extends T> collection : collections) {
            flat.addAll(collection);
        }
        return flat;
    }
}
