/*
 * Stand-in for the entity-extraction server: the server program. It runs a Vinci naming service
 * and, for each annotation plan, a Vinci analysis-engine service, on this machine's loopback.
 */
package com.temis.luxid.annotation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.uima.UIMAFramework;
import org.apache.uima.adapter.vinci.VinciAnalysisEngineService_impl;
import org.apache.uima.adapter.vinci.util.Descriptor;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.util.XMLInputSource;
import org.apache.vinci.debug.Debug;
import org.apache.vinci.transport.BaseServer;
import org.apache.vinci.transport.VinciServer;
import org.apache.vinci.transport.context.VinciContext;
import org.apache.vinci.transport.vns.service.VNS;

/**
 * The annotation server: a Vinci naming service (VNS) on the port of the setting vns.port, and
 * one Vinci service per annotation plan of the setting annotation_plans, each running
 * {@link DictionaryAnnotator} on the dictionary of the setting dictionary. Everything listens on
 * the loopback address only. Run it with {@link #main(String[])}, or start and stop it from a
 * program.
 */
public class AnnotationServerStandIn
{
    private static final String ANNOTATOR_DESCRIPTOR = "com/temis/luxid/annotation/DictionaryAnnotator.xml";
    private static final String HOST = "localhost";
    private static final int LISTEN_BACKLOG = 50;

    private BaseServer m_namingServer;
    private final List<VinciServer> m_planServers = new ArrayList<VinciServer>();
    private File m_descriptorDir;

    /**
     * Starts the server and serves until the program is ended.
     */
    public static void main(String[] args) throws Exception
    {
        AnnotationServerStandIn server = new AnnotationServerStandIn();
        server.start();
        System.out.println("Annotation server ready: naming service on " + HOST + ":"
            + AnnotationServerSettings.getVNSPort() + ", plans " + String.join(",", AnnotationServerSettings.getAnnotationPlans()));
        synchronized (server) {
            for (;;) {
                server.wait();
            }
        }
    }

    /**
     * Starts the naming service and the services of the annotation plans.
     *
     * @throws Exception if a service cannot be started
     */
    public synchronized void start() throws Exception
    {
        Debug.setLogMessages(false);
        final int vnsPort = AnnotationServerSettings.getVNSPort();
        VNS namingService = new VNS(vnsPort) {
            @Override
            public void cleanExit()
            {
                // The naming service keeps its registrations in memory only: no files to save
            }
        };
        m_namingServer = new BaseServer(namingService) {
            @Override
            protected ServerSocket createServerSocket(int port) throws IOException
            {
                return new ServerSocket(port, LISTEN_BACKLOG, InetAddress.getLoopbackAddress());
            }
        };
        m_namingServer.startServing(vnsPort);

        m_descriptorDir = File.createTempFile("annotation-server", "");
        if (!m_descriptorDir.delete() || !m_descriptorDir.mkdir()) {
            throw new IOException("Cannot create the folder " + m_descriptorDir);
        }
        m_descriptorDir.deleteOnExit();
        try {
            for (String plan : AnnotationServerSettings.getAnnotationPlans()) {
                startPlan(plan, vnsPort);
            }
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    /**
     * Stops the services of the annotation plans and the naming service.
     */
    public synchronized void stop()
    {
        for (VinciServer planServer : m_planServers) {
            planServer.shutdownServing();
        }
        m_planServers.clear();
        if (m_namingServer != null) {
            m_namingServer.shutdownServing();
            m_namingServer = null;
        }
    }

    private void startPlan(String plan, int vnsPort) throws Exception
    {
        // The analysis engine: the annotator's descriptor with the plan's name and dictionary
        AnalysisEngineDescription annotator = UIMAFramework.getXMLParser().parseAnalysisEngineDescription(
            new XMLInputSource(AnnotationServerStandIn.class.getClassLoader().getResource(ANNOTATOR_DESCRIPTOR)));
        annotator.getMetaData().setName(plan);
        annotator.getMetaData().getConfigurationParameterSettings().setParameterValue(
            DictionaryAnnotator.PARAM_DICTIONARY, AnnotationServerSettings.getDictionary());
        File annotatorFile = new File(m_descriptorDir, plan + ".xml");
        annotatorFile.deleteOnExit();
        OutputStream out = new FileOutputStream(annotatorFile);
        try {
            annotator.toXML(out);
        } finally {
            out.close();
        }

        // The Vinci service deployment of the engine
        File deploymentFile = new File(m_descriptorDir, plan + "_deployment.xml");
        deploymentFile.deleteOnExit();
        Writer writer = new OutputStreamWriter(new FileOutputStream(deploymentFile), "UTF-8");
        try {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<deployment name=\"" + plan + "\">\n"
                + "  <service name=\"" + plan + "\" provider=\"vinci\">\n"
                + "    <parameter name=\"resourceSpecifierPath\" value=\"" + annotatorFile.getAbsolutePath() + "\"/>\n"
                + "    <parameter name=\"numInstances\" value=\"" + AnnotationServerSettings.getAllowedProcessors() + "\"/>\n"
                + "    <parameter name=\"serverSocketTimeout\" value=\"0\"/>\n"
                + "  </service>\n"
                + "</deployment>\n");
        } finally {
            writer.close();
        }

        VinciAnalysisEngineService_impl service = new VinciAnalysisEngineService_impl(deploymentFile.toURI().toString());
        Descriptor deployment = service.getDescriptor();
        VinciServer planServer = new VinciServer(plan, HOST, service) {
            @Override
            protected ServerSocket createServerSocket(int port) throws IOException
            {
                return new ServerSocket(port, LISTEN_BACKLOG, InetAddress.getLoopbackAddress());
            }
        };
        planServer.setContext(new VinciContext(HOST, vnsPort));
        planServer.setSocketTimeout(deployment.getServerSocketTimeout());
        planServer.setThreadPoolSize(deployment.getThreadPoolMinSize(), deployment.getThreadPoolMaxSize());
        planServer.startServing();
        m_planServers.add(planServer);
    }
}
