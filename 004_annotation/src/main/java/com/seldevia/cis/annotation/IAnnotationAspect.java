package com.seldevia.cis.annotation;

public interface IAnnotationAspect {

  void forceAnnotationReturnState(boolean force);

}
