package com.seldevia.cis.yvv.internal.classification.details;

import com.seldevia.cis.yvv.taxo.Node;

/**
 * Marker interface that does not contain methods, it only provides the (implicit) association between a Node and its
 * ClassificationDetails.
 *
 * @param <T> the Node that can be associated with this type of ClassificationDetails
 */
public interface InternalClassificationDetails<T extends Node>
{
}
