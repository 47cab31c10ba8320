/*
 * Stand-in for the content repository's client library: the client.
 */
package com.seldevia.fc.client;

import java.util.ArrayList;
import java.util.List;

import com.seldevia.fc.client.impl.StandInSettings;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfAttr;
import com.seldevia.fc.common.IDfId;

/**
 * The client: session managers and business objects. Module, service, type and aspect classes come
 * from the BOF registry (see StandInSettings) and are instantiated by name when first asked for.
 */
public class DfClient implements IDfClient
{
    private static final DfClient s_instance = new DfClient(true);

    public DfClient() throws DfException
    {
    }

    private DfClient(boolean shared)
    {
    }

    public static IDfClient getInstance()
    {
        return s_instance;
    }

    public static IDfClient getLocalClient() throws DfException
    {
        return s_instance;
    }

    public IDfSessionManager newSessionManager()
    {
        return new DfSessionManager();
    }

    public Object newModule(String docbase, String moduleName, IDfSessionManager sessionManager) throws DfServiceException
    {
        String className = StandInSettings.get().getRegisteredClass("module", moduleName);
        if (className == null)
        {
            throw new DfServiceException("DM_VEL_MODULE_NOT_FOUND: no module " + moduleName + " is registered");
        }
        try
        {
            Object module = Docbase.newInstance(className, "module " + moduleName);
            if (module instanceof DfSingleDocbaseModule)
            {
                ((DfSingleDocbaseModule) module).init(sessionManager, docbase);
            }
            return module;
        }
        catch (DfException e)
        {
            DfServiceException se = new DfServiceException(e.getMessage());
            se.initCause(e);
            throw se;
        }
    }

    public Object newService(String serviceName, IDfSessionManager sessionManager) throws DfException
    {
        String className = StandInSettings.get().getRegisteredClass("service", serviceName);
        if (className == null)
        {
            throw new DfServiceException("DM_VEL_SERVICE_NOT_FOUND: no service " + serviceName + " is registered");
        }
        Object service = Docbase.newInstance(className, "service " + serviceName);
        if (service instanceof DfService)
        {
            ((DfService) service).setSessionManager(sessionManager);
        }
        return service;
    }

    public String getDocbaseNameFromId(IDfId id) throws DfException
    {
        String name = Docbase.nameOfId(id.getId());
        if (name == null)
        {
            throw DfException.withId("DM_API_E_BAD_ID", "No docbase of the id " + id.getId());
        }
        return name;
    }

    /**
     * In this stub the client config holds only local_path, read from dfc.local_path or else the
     * JVM's temporary folder, not the full set of attributes of the library's client config
     * object.
     */
    public IDfPersistentObject getClientConfig() throws DfException
    {
        List<AttrDef> attrs = new ArrayList<AttrDef>();
        attrs.add(new AttrDef("local_path", IDfAttr.DM_STRING, 255, false));
        TypeDef type = new TypeDef("dm_client_config", null, "00", attrs);
        ObjState state = new ObjState(null, type, "0000000000000000", false);
        String path = StandInSettings.get().getString("dfc.local_path", "");
        state.m_single.put("local_path", path.isEmpty() ? System.getProperty("java.io.tmpdir") : path);
        DfPersistentObject config = new DfPersistentObject();
        config.attach(state);
        return config;
    }
}
