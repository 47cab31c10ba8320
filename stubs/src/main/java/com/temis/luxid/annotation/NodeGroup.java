/*
 * Stand-in for the entity-extraction server's client library: the server's group of processing
 * nodes and its annotation plans.
 */
package com.temis.luxid.annotation;

import java.io.IOException;

import org.apache.vinci.transport.BaseClient;
import org.apache.vinci.transport.ServiceException;
import org.apache.vinci.transport.VinciFrame;
import org.apache.vinci.transport.vns.VNSConstants;

/**
 * A group of processing nodes of the server. Its annotation plans are the Vinci services that the
 * server's naming service knows.
 */
public class NodeGroup
{
    private final AnnotationServer m_server;

    NodeGroup(AnnotationServer server)
    {
        m_server = server;
    }

    /**
     * Returns the number of processors the licence allows to work at once.
     */
    public int allowedProcessors()
    {
        return AnnotationServerSettings.getAllowedProcessors();
    }

    /**
     * Returns the number of processors of the server's machine.
     */
    public int availableProcessors()
    {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Returns the annotation plan of the given name.
     *
     * @param name the plan name
     * @return the plan
     * @throws AnnotationServerException if the server does not serve this plan
     */
    public AnnotationPlan getAnnotationPlan(String name) throws AnnotationServerException
    {
        VinciFrame query = new VinciFrame();
        query.fadd("vinci:COMMAND", VNSConstants.RESOLVE_COMMAND);
        query.fadd("SERVICE", name);
        VinciFrame answer;
        try {
            answer = BaseClient.rpc(query, m_server.getVNSHost(), m_server.getVNSPort());
        } catch (IOException e) {
            throw new AnnotationServerException("Cannot reach the naming service of the annotation server", e);
        } catch (ServiceException e) {
            throw new AnnotationServerException("Unknown annotation plan " + name, e);
        }
        String error = answer.fgetString("vinci:ERROR");
        if (error != null) {
            throw new AnnotationServerException("Unknown annotation plan " + name + ": " + error, null);
        }
        return new AnnotationPlan(name);
    }
}
