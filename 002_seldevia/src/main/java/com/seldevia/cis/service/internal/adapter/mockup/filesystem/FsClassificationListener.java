/*
 * Adds no members of its own; it only narrows the mass classifier's listener type.
 */
package com.seldevia.cis.service.internal.adapter.mockup.filesystem;

import com.seldevia.cis.yvv.classification.MassClassifier;

interface FsClassificationListener extends MassClassifier.ClassificationListener {
}
