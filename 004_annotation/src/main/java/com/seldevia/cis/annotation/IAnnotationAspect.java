package com.seldevia.cis.annotation;

/**
 * The interface of the annotation aspect (AnnotationAspect); the built code calls nothing through it.
 */
public interface IAnnotationAspect {
}
