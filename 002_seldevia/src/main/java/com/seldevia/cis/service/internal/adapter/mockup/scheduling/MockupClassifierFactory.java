/*
 * Supplies a new MockupClassifier on every create call, so classifiers share no instance state.
 */
package com.seldevia.cis.service.internal.adapter.mockup.scheduling;

import com.seldevia.cis.yvv.classification.Classifier;
import com.seldevia.cis.yvv.classification.ClassifierFactory;

public class MockupClassifierFactory
  implements ClassifierFactory {

  public Classifier create() {
    return new MockupClassifier();
  }

}
