package com.seldevia.ci;

/**
 * An event of the CI module (CiEventCoordinator.newEvent): the type of the object it is about and
 * its named parameters.
 */
public interface ICiEvent
{
    String getObjectType();

    void addParameter(String strKey, String strValue);
}
