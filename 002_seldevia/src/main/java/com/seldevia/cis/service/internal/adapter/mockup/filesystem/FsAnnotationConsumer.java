/*
 * Prints annotations to standard output instead of storing them. consumeAnnotations writes one
 * line per annotation using its string form and ignores the document handle and the listener
 * collection. removeAnnotations ignores all its arguments and prints only a fixed marker line.
 */
package com.seldevia.cis.service.internal.adapter.mockup.filesystem;

import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.annotation.Annotation;
import com.seldevia.cis.service.internal.content.annotation.AnnotationConsumer;
import com.seldevia.cis.service.listening.AnnotationListener;

import java.util.Collection;

/**
 * This implementation writes the extracted entities to the standard output.
 */
class FsAnnotationConsumer implements AnnotationConsumer {

    public void consumeAnnotations(DocHandle docHandle,
                                            Collection<Annotation> entities,
                                            Collection<AnnotationListener> entityIds)
            {
        // An empty collection prints nothing, and a null one fails with a NullPointerException in
        // the loop.
        for (Annotation annotation : entities) {
            //write the entity on the std-out. Simplest method for now.
            System.out.println("FsAnnotationConsumer.consumeAnnotations annotation=" + annotation);
        }
    }

    public void removeAnnotations(DocHandle docHandle, Collection<AnnotationListener> annotationEntityIds) {
        System.out.println("FsAnnotationConsumer.removeAnnotations");
    }
}
