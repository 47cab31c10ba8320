/*
 * Callback contract for listeners of annotation events and docset refreshes.
 */
package com.seldevia.cis.service.listening;

public interface AnnotationListener
{
	public boolean needsPreviousAnnotations();
	public boolean needsNewAnnotations();
	public void reportDocsetRefreshed(String p_docsetName);
}
