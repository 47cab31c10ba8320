/*
 * Removes from an entity map each entity whose last path element is one character long or appears,
 * ignoring case, in a stop list read from a UTF-8 classpath text file, and moves it to the trash
 * collection. The stop list is static state shared by all instances and is reloaded lazily from
 * filter: at most once every 30 seconds the file's modification time is checked, and the file is
 * parsed again only when that time has grown. If the file cannot be found when the class loads,
 * the list stays empty and only the single-character rule applies.
 */
package com.seldevia.cis.yvv.internal.entity.luxid;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.shared.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Drop Stop Entities from the final result.
 */
class FilterDropStopEntities implements Filter {

    private static final String STOP_ENTITIES_FILE_NAME = "luxid/StopEntities.txt";

    private static final String ENCODING = "utf-8";

    /**
     * 30 seconds in milliseconds, the minimum gap between two checks of the file's modification
     * time.
     */
    private static final long STOP_ENTITIES_AUTO_CHECK_DELAY = 30L * 1000L;

    private static final File STOP_ENTITIES_FILE = initStopEntitiesFile();

    private static long s_stopEntitiesLastCheckTime;

    private static long s_stopEntitieslastModifiedTime;

    /**
     * Starts empty so filtering works before the first load, and is only ever replaced as a whole
     * by a reload.
     */
    private static Set<String> s_stopEntities = Collections.emptySet();

    /**
     * Discard entities that are known to be stop Entit(ies), or whose last path element is a single character.
     * 
     * @see Filter#filter(Map, Collection)
     */
    @Override
    public void filter(Map<EntityId, EditableEntity> entities, Collection<EditableEntity> trash) {
        try {
            // A failed reload is logged and the previously loaded list stays in use, so filtering
            // still goes ahead.
            reloadStopEntitiesIfNeeded();
        } catch (IOException ioex) {
            Logger.logError(this, "Cannot reload stop entities", ioex);
        }
        Iterator<EditableEntity> entityIterator = entities.values().iterator();
        while (entityIterator.hasNext()) {
            EditableEntity entity = entityIterator.next();
            String lastPathElement = entity.getLastPathElement();
            // Stop entries are stored lower-cased with the English locale, so the element is
            // lowered the same way; for example "Inc" matches a file line "INC".
            if (lastPathElement.length() == 1 || s_stopEntities.contains(lastPathElement.toLowerCase(Locale.ENGLISH))) {
                entityIterator.remove();
                trash.add(entity);
                if (Logger.DETAILED_LOGS_ENABLED && Logger.isDebugEnabled(Filter.class))
                    Logger.logDebug(Filter.class, "Dropping " + entity.getPath() + " detected as a stop entity");
            }
        }
    }

    private static File initStopEntitiesFile() {
        File stopEntitiesFile = null;
        try {
            stopEntitiesFile = FileUtil.getFileFromClasspath(STOP_ENTITIES_FILE_NAME);
        } catch (FileNotFoundException fnfe) {
            Logger.logError(Filter.class, "Cannot find stop entities", fnfe);
        }
        return stopEntitiesFile;
    }

    /**
     * Periodically reload the list of Stop Entities when the file has changed.
     * 
     * @throws IOException
     *             if the stop entities file cannot be read.
     */
    private static synchronized void reloadStopEntitiesIfNeeded() throws IOException {
        // the stop entities file could not be found at class initialization
        if (STOP_ENTITIES_FILE == null) {
            return;
        }
        long time = System.currentTimeMillis();
        // Both timestamps start at zero, so the first call always checks the file and loads it.
        if (time - s_stopEntitiesLastCheckTime >= STOP_ENTITIES_AUTO_CHECK_DELAY) {
            s_stopEntitiesLastCheckTime = time;
            long lastModifiedTime = STOP_ENTITIES_FILE.lastModified();
            if (lastModifiedTime > s_stopEntitieslastModifiedTime) {
                s_stopEntitieslastModifiedTime = lastModifiedTime;
                s_stopEntities = loadStopEntities(STOP_ENTITIES_FILE);
            }
        }
    }

    private static Set<String> loadStopEntities(File stopEntitiesFile) throws IOException {
        if (Logger.isDebugEnabled(Filter.class))
            Logger.logDebug(Filter.class, "Loading stop entities from " + stopEntitiesFile.getAbsolutePath());
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(stopEntitiesFile), ENCODING));
        try {
            return parseStopEntities(reader);
        } finally {
            reader.close();
        }
    }

    private static Set<String> parseStopEntities(BufferedReader reader) throws IOException {
        Set<String> stopEntities = new HashSet<String>();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            // Lines that are blank after trimming, or that start with '#', are skipped.
            if (line.length() != 0 && line.charAt(0) != '#') {
                stopEntities.add(line.toLowerCase(Locale.ENGLISH));
            }
        }
        return Collections.unmodifiableSet(stopEntities);
    }

}
