package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.ci.CiTestRepository;
import com.seldevia.ci.ICiManager;
import com.seldevia.ci.IDocset;
import com.seldevia.ci.IDocsetRun;
import com.seldevia.ci.tools.ImportFromTef;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.server.APIContentFactory;
import com.seldevia.cis.service.server.CISServer;
import com.seldevia.cis.service.server.CISServerFactory;
import com.seldevia.cis.service.server.CISServerStatus;
import com.seldevia.cis.service.server.ContentFactoryBuilder;
import com.seldevia.cis.service.server.NullServerListener;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.tools.EnableCi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test helper: a CIS server on a fresh stand-in repository, wired as CISServerLauncher wires it
 * (settings of cis.properties with a free port and temporary folders), given its repository user
 * by the CI module when the repository is enabled; and the repository work of an administrator
 * (TEF import, documents, docsets, runs) through the CI module and the repository client.
 */
public final class DfcServerFixture
{
    public static final String ADMIN_PATH = "/System/Applications/CI";

    public final CISProperties m_properties;
    public final int m_port;
    public final CISServer m_server;
    public final IDfSessionManager m_sessionMgr;
    public IDfId m_europe;
    public IDfId m_asia;
    public IDfId m_ocean;

    /**
     * @param settings further cis.properties settings, name and value in turn
     */
    public DfcServerFixture(String... settings) throws Exception
    {
        CiTestRepository.useFreshRepository(false);
        File folder = newServerFolder();
        m_port = freePort();
        m_properties = ContentFactoryBuilder.createProperties(
            ContentFactoryBuilder.ContentRepositoryType.DOCUMENTUM_REPOSITORY);
        set(ServerProperty.SERVER_PORT.getName(), Integer.toString(m_port));
        set(ServerProperty.CREDENTIALS_DIR.getName(), newFolder(folder, "credentials"));
        set(ServerProperty.DOCUMENT_EXCLUSION_DIR.getName(), newFolder(folder, "docexclusion"));
        for (int i = 0; i < settings.length; i += 2)
        {
            set(settings[i], settings[i + 1]);
        }
        APIContentFactory contentFactory = ContentFactoryBuilder.createContentFactory(
            ContentFactoryBuilder.ContentRepositoryType.DOCUMENTUM_REPOSITORY, m_properties);
        m_server = CISServerFactory.create(contentFactory, m_properties, new NullServerListener());
        m_server.start();
        m_sessionMgr = CiTestRepository.newSessionManager();
    }

    /**
     * Enables the repository for CI with this server as production and development server and
     * sets the server's repository user, as the administration console does; waits for the
     * server to start.
     */
    public DfcServerFixture enable() throws Exception
    {
        String host = "localhost:" + m_port;
        EnableCi.main(new String[] {"-Docbase:" + CiTestRepository.DOCBASE, "-UserName:" + CiTestRepository.USER,
            "-Password:" + CiTestRepository.PASSWORD, "-ProdHost:" + host, "-DevHost:" + host,
            "-SystemUser:" + CiTestRepository.USER, "-SystemPassword:" + CiTestRepository.PASSWORD});
        for (int i = 0; i < 200 && m_server.status() != CISServerStatus.STARTED; i++)
        {
            Thread.sleep(50);
        }
        if (m_server.status() != CISServerStatus.STARTED)
        {
            throw new IllegalStateException("server not started: " + m_server.status());
        }
        return this;
    }

    /**
     * The taxonomy "Places" (places.tef.xml, synchronized) and a docset "Docs" of three documents
     * in /Docs: europe.txt (France), asia.txt (Japan), ocean.txt (Pacific, Japan).
     * @return the docset's run
     */
    public IDocsetRun createPlacesDocset() throws Exception
    {
        importTaxonomy("places.tef.xml", "Places");
        m_europe = createDocument("/Docs", "europe.txt", "A week in France, then two days in Germany.");
        m_asia = createDocument("/Docs", "asia.txt", "Trade between Japan and China.");
        m_ocean = createDocument("/Docs", "ocean.txt", "Sailing across the Pacific, far from Japan.");
        return createDocset("Docs", "select r_object_id from dm_document where folder('/Docs')");
    }

    /**
     * @return the categories of the document's active assignments, by name
     */
    public List<String> categories(IDfId document) throws DfException
    {
        return query("select c.object_name from dm_category c, dm_category_assign a where a.parent_id=c.r_object_id"
            + " and a.child_id='" + document.getId() + "' and a.assign_type='active' order by c.object_name");
    }

    /**
     * @return the sorted values of a repeating attribute of an object
     */
    public List<String> values(IDfId id, String attribute) throws DfException
    {
        IDfSysObject object = (IDfSysObject) session().getObject(id);
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < object.getValueCount(attribute); i++)
        {
            values.add(object.getRepeatingString(attribute, i));
        }
        Collections.sort(values);
        return values;
    }

    public void stop()
    {
        m_server.stop();
    }

    public ICiManager ciManager() throws DfException
    {
        return CiTestRepository.newCiManager(m_sessionMgr);
    }

    public IDfSession session() throws DfException
    {
        return m_sessionMgr.getSession(CiTestRepository.DOCBASE);
    }

    /**
     * Imports a TEF file of src/test/resources/dfc with the TEF import tool and has the server
     * take its taxonomy snapshot (the CI module's synchronizer).
     * @return the id of the taxonomy
     */
    public IDfId importTaxonomy(String tefFile, String taxonomy) throws Exception
    {
        File file = new File(DfcServerFixture.class.getResource("/dfc/" + tefFile).toURI());
        ImportFromTef.main(CiTestRepository.args("-TefFile:" + file.getPath()));
        IDfId id = session().getObjectByQualification("dm_taxonomy where object_name='" + taxonomy + "'").getObjectId();
        ICiManager ciManager = ciManager();
        try
        {
            ciManager.getSynchronizer().processTaxonomy(id, "production");
        }
        finally
        {
            ciManager.release();
        }
        String snapshot = ADMIN_PATH + "/TaxonomySnapshots/taxonomy_" + id.getId() + "_PRODUCTION.xml";
        for (int i = 0; i < 200 && session().getObjectByPath(snapshot) == null; i++)
        {
            Thread.sleep(50);
        }
        return id;
    }

    /**
     * @return the id of a new text document in the folder (created if missing)
     */
    public IDfId createDocument(String folderPath, String name, String text) throws DfException
    {
        IDfSession session = session();
        if (session.getFolderByPath(folderPath) == null)
        {
            IDfFolder folder = (IDfFolder) session.newObject("dm_cabinet");
            folder.setObjectName(folderPath.substring(1));
            folder.save();
        }
        IDfSysObject document = (IDfSysObject) session.newObject("dm_document");
        document.setObjectName(name);
        document.link(folderPath);
        setContent(document, text, "crtext");
        return document.getObjectId();
    }

    public void setContent(IDfSysObject object, String text, String format) throws DfException
    {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.writeBytes(text.getBytes(StandardCharsets.UTF_8));
        object.setContentType(format);
        object.setContent(content);
        object.save();
    }

    /**
     * Puts a file into one of the CI administration folders (docset configurations, metadata
     * extraction rules).
     */
    public void putAdminFile(String folder, String name, String text) throws DfException
    {
        IDfSysObject object = (IDfSysObject) session().getObjectByPath(ADMIN_PATH + "/" + folder + "/" + name);
        if (object == null)
        {
            object = (IDfSysObject) session().newObject("dm_document");
            object.setObjectName(name);
            object.link(ADMIN_PATH + "/" + folder);
        }
        setContent(object, text, "xml");
    }

    /**
     * A docset of the documents the query selects, in the docset folder, with its production run
     * (not run yet, not scheduled).
     * @return the run
     */
    public IDocsetRun createDocset(String name, String query) throws DfException
    {
        IDocset docset = (IDocset) session().newObject("dm_docset");
        docset.setObjectName(name);
        docset.setQueueBound(false);
        docset.setQuery(query, "dql");
        docset.link(ADMIN_PATH + "/DocumentSets");
        docset.save();
        ICiManager ciManager = ciManager();
        try
        {
            return ciManager.getDocProcessor().createProductionRun(name + " run", docset.getObjectId(),
                CiTestRepository.USER, false, false, false);
        }
        finally
        {
            ciManager.release();
        }
    }

    /**
     * Runs the docset now, as the CI module does (the run updated with "run now", then the
     * docset synchronized with the server), and waits for the run to complete.
     * @return the run as the server left it
     */
    public IDocsetRun runDocset(IDocsetRun run) throws Exception
    {
        ICiManager ciManager = ciManager();
        try
        {
            IDocsetRun updated = ciManager.getDocProcessor().updateRun(run, CiTestRepository.USER, true, false, true, false);
            return waitForRun(updated.getObjectId());
        }
        finally
        {
            ciManager.release();
        }
    }

    /**
     * Waits for the run to complete or fail.
     */
    public IDocsetRun waitForRun(IDfId runId) throws Exception
    {
        ICiManager ciManager = ciManager();
        try
        {
            for (int i = 0; i < 400 && !ciManager.getDocProcessor().isComplete(runId)
                && !"failed".equals(((IDocsetRun) session().getObject(runId)).getRunStatus()); i++)
            {
                Thread.sleep(50);
            }
        }
        finally
        {
            ciManager.release();
        }
        IDocsetRun run = (IDocsetRun) session().getObject(runId);
        run.fetch(null);
        return run;
    }

    /**
     * @return the first column of each row of a query
     */
    public List<String> query(String dql) throws DfException
    {
        List<String> values = new ArrayList<String>();
        IDfQuery query = new DfQuery();
        query.setDQL(dql);
        IDfCollection collection = query.execute(session(), IDfQuery.DF_READ_QUERY);
        try
        {
            while (collection.next())
            {
                values.add(collection.getValueAt(0).asString());
            }
        }
        finally
        {
            collection.close();
        }
        return values;
    }

    /**
     * Waits a little for a query to return no row.
     * @return whether it returns none
     */
    public boolean awaitEmpty(String dql) throws Exception
    {
        for (int i = 0; i < 100 && !query(dql).isEmpty(); i++)
        {
            Thread.sleep(50);
        }
        return query(dql).isEmpty();
    }

    private void set(String name, String value)
    {
        m_properties.setProperty_FOR_TESTS_ONLY(name, value);
    }

    private static String newFolder(File parent, String name)
    {
        File folder = new File(parent, name);
        folder.mkdirs();
        return folder.getPath();
    }

    /**
     * @return a new folder for a server's credentials and crash journal, removed when the tests
     *         end (the crash journal outlives the server: the crash controller is static)
     */
    public static File newServerFolder() throws IOException
    {
        final File folder = Files.createTempDirectory("cis-server").toFile();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(folder)));
        return folder;
    }

    private static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                delete(child);
            }
        }
        file.delete();
    }

    public static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }
}
