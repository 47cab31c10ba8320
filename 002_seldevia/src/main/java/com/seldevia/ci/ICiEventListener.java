package com.seldevia.ci;

/**
 * A listener registered with CiEventCoordinator; it gets an event only while it is ready to process.
 */
public interface ICiEventListener
{
    boolean isReadyToProcess();

    void process(ICiEvent oEvent);
}
