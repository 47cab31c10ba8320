/*
 * Creates, checks and drops three database tables for annotations and document status through DQL:
 * each table is built with EXECUTE EXEC_SQL, indexed, registered with the docbase and then opened
 * to the admin group given at construction. Each table is described by a RegisteredTable holding
 * its SQL name, DQL name, columns and optional indexes, and createTable runs the four statements
 * in that fixed order. When any step fails, a SELECT over the registered name decides whether the
 * table already exists, in which case the error is dropped. Docstatus date columns take their SQL
 * type from the database vendor named in dm_docbase_config.
 */
package com.seldevia.ci.imp;

import com.seldevia.ci.util.DocbaseUtil;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;

import java.util.ArrayList;
import java.util.List;

public class RegisteredTableCreator {
  /**
   * The same alias names the count column in the DQL and reads it back with getInt.
   */
  private static final String TABLE_NUMBER = "table_number";

  private final String m_adminGroup;

  public RegisteredTableCreator(String adminGroup) {
    m_adminGroup = adminGroup;
  }

  /**
   * Annotation tables come first; an exception there leaves dm_docstatus uncreated.
   */
  public void createTables(IDfSession session) throws DfException {
    createAnnotationTables(session);
    createDocstatusTable(session);
  }

  /**
   * Maps r_dbms_name case-insensitively, e.g. "oracle" gives DATE and "sqlserver" gives DATETIME;
   * an unknown vendor throws before any docstatus SQL runs.
   */
  private String lookupDatabaseDateType(IDfSession session) throws DfException {
    IDfSysObject object = (IDfSysObject) session.getObjectByQualification("dm_docbase_config");
    if (object == null) {
      throw new DfException("Failed to fetch object dm_docbase_config");
    }

    String database = object.getString("r_dbms_name");
    if (database == null) {
      throw new DfException("Database type from dm_docbase_config.r_dbms_name is null");
    }

    if (database.equalsIgnoreCase("SQLServer")) {
      return "DATETIME";
    } else if (database.equalsIgnoreCase("Sybase")) {
      return "DATETIME";
    } else if (database.equalsIgnoreCase("Oracle")) {
      return "DATE";
    } else if (database.equalsIgnoreCase("DB2")) {
      return "TIMESTAMP ";
    } else {
      throw new DfException("SQL date type unknown for database " + database);
    }
  }

  /**
   * Check that the indexing tables are present and registered with the docbase (version 1 layout).
   *
   * @param session - IDfSession
   * @return <code>true</code> if tables are present, <code>false</code> otherwise
   * @throws DfException any error from docbase
   */
  public boolean checkTablesArePresentAndRegisteredV1(IDfSession session) throws DfException {
    // True only when exactly two matching rows exist, so one missing table gives 1; dm_docstatus
    // is not part of this check.
    String dql = "SELECT count(*) AS " + TABLE_NUMBER
      + " FROM dm_registered WHERE object_name"
      + " IN ('dm_annotation','dm_object_annotations')";
    if (Logger.isDebugEnabled(this)) {
      Logger.logDebug(this, dql);
    }
    IDfClientX clientx = new DfClientX();
    IDfQuery query = clientx.getQuery();
    query.setDQL(dql);
    IDfCollection collection = query.execute(session, 3);
    try {
      // A count(*) query returns one row, so the result of next() is not checked.
      collection.next();
      return collection.getInt(TABLE_NUMBER) == 2;
    } finally {
      // The collection is closed even if getInt throws.
      collection.close();
    }
  }

  private void createDocstatusTable(IDfSession session) throws DfException {
    String dateType = lookupDatabaseDateType(session);

    List<RegisteredTableColumn> columns = new ArrayList<RegisteredTableColumn>();
    // The three key columns form a composite primary key; no indexes are passed, so
    // runCreateIndexes returns at once for this table.
    columns.add(new RegisteredTableColumn("st_object_id", "CHAR(16)", true, true));
    columns.add(new RegisteredTableColumn("st_docset_id", "CHAR(16)", true, true));
    columns.add(new RegisteredTableColumn("st_mode", "SMALLINT", true, true));
    columns.add(new RegisteredTableColumn("st_last_modified", dateType, true, false));
    columns.add(new RegisteredTableColumn("st_date", dateType, true, false));

    RegisteredTable table = new RegisteredTable("dm_docstatus", "dm_dbo.dm_docstatus", columns, null);
    createTable(session, table);
  }

  private void createAnnotationTables(IDfSession session) throws DfException {
    createAnnotationValueTable(session);
    createObjectAnnotationTable(session);
  }

  private void createAnnotationValueTable(IDfSession session) throws DfException {
    String annType = String.format("VARCHAR(%d)", 200);
    String valueType = String.format("VARCHAR(%d)", 50);

    List<RegisteredTableColumn> columns = new ArrayList<RegisteredTableColumn>();
    columns.add(new RegisteredTableColumn("ann_id", "INTEGER", true, true));
    columns.add(new RegisteredTableColumn("ann_type", valueType, true, false));
    columns.add(new RegisteredTableColumn("ann_value", annType, true, false));

    List<RegisteredTableIndex> indexes = new ArrayList<RegisteredTableIndex>();
    // Produces the index dm_ann_value_index.
    indexes.add(new RegisteredTableIndex(new String[]{"ann_value"}));

    RegisteredTable table = new RegisteredTable("dm_annotation", "dm_dbo.dm_annotation", columns, indexes);
    createTable(session, table);
  }

  private void createObjectAnnotationTable(IDfSession session) throws DfException {
    List<RegisteredTableColumn> columns = new ArrayList<RegisteredTableColumn>();
    columns.add(new RegisteredTableColumn("ann_object_id", "CHAR(16)", true, true));
    columns.add(new RegisteredTableColumn("ann_index", "SMALLINT", true, true));
    columns.add(new RegisteredTableColumn("ann_chronicle_id", "CHAR(16)", true, false));
    columns.add(new RegisteredTableColumn("ann_confidence", "SMALLINT", true, false));
    columns.add(new RegisteredTableColumn("ann_id", "INTEGER", true, false));

    List<RegisteredTableIndex> indexes = new ArrayList<RegisteredTableIndex>();
    indexes.add(new RegisteredTableIndex(new String[]{"ann_chronicle_id"}));
    // Produces dm_ann_id_ann_object_id_index on (ann_id, ann_object_id); the primary key is
    // (ann_object_id, ann_index).
    indexes.add(new RegisteredTableIndex(new String[]{"ann_id", "ann_object_id"}));

    RegisteredTable table =
      new RegisteredTable("dm_object_annotations", "dm_dbo.dm_object_annotations", columns, indexes);
    createTable(session, table);
  }

  private void createTable(IDfSession session, RegisteredTable table) throws DfException {
    Logger.logInfo(this, "Creating table " + table.m_sqlName);
    try {
      // Create table and indexes, then register, then grant access
      // runSelect will test if table is correct
      runCreateTable(session, table);
      runCreateIndexes(session, table);
      runRegisterTable(session, table);
      runGrantAccess(session, table);
      Logger.logInfo(this, "Table created");
    } catch (DfException e) {
      try {
        runSelect(session, table);
        // Ok if correct table responds to the select.
        Logger.logInfo(this, "Table already exists");
      } catch (DfException ee) {
        // The select failure is chained onto the original error, which is the one rethrown.
        e.setNextException(ee);
        Logger.logError(this, "Creation failed", e);
        throw e;
      }
    }
  }

  private void runCreateTable(IDfSession session, RegisteredTable table) throws DfException {
    StringBuilder builder = new StringBuilder();
    builder.append("EXECUTE EXEC_SQL WITH QUERY = '");
    builder.append("CREATE TABLE ").append(table.m_sqlName).append(" (");

    // Each column ends with a comma, which also separates the last column from the PRIMARY KEY
    // clause, e.g. CREATE TABLE dm_docstatus (st_object_id CHAR(16) NOT NULL,...,PRIMARY KEY
    // (st_object_id,st_docset_id,st_mode)).
    for (RegisteredTableColumn column : table.m_columns) {
      builder.append(column.m_name);
      builder.append(' ');
      builder.append(column.m_type);
      if (column.m_notNull) {
        builder.append(" NOT NULL");
      }
      builder.append(',');
    }

    boolean firstKey = true;
    builder.append("PRIMARY KEY (");
    // Key columns appear in declaration order, comma-separated with no leading comma.
    for (RegisteredTableColumn column : table.m_columns) {
      if (column.m_key) {
        if (firstKey) {
          firstKey = false;
        } else {
          builder.append(',');
        }
        builder.append(column.m_name);
      }
    }
    builder.append("))'");

    DocbaseUtil.runDql(builder.toString(), session);
  }

  private void runCreateIndexes(IDfSession session, RegisteredTable table) throws DfException {
    if (table.m_indexes == null) {
      return;
    }

    for (RegisteredTableIndex index : table.m_indexes) {
      StringBuilder builder = new StringBuilder("EXECUTE EXEC_SQL WITH QUERY = '");
      builder.append("CREATE INDEX ");
      // The index name is "dm_" plus each column followed by an underscore, then "index"; the
      // column list repeats the same columns in order.
      builder.append("dm_");
      for (String column : index.m_columns) {
        builder.append(column).append('_');
      }
      builder.append("index");
      builder.append(" ON ");
      builder.append(table.m_sqlName);
      builder.append('(');

      for (int i = 0; i < index.m_columns.length; i++) {
        if (i != 0) {
          builder.append(',');
        }
        builder.append(index.m_columns[i]);
      }

      builder.append(')');
      builder.append("'");

      DocbaseUtil.runDql(builder.toString(), session);
    }
  }

  private void runRegisterTable(IDfSession session, RegisteredTable table) throws DfException {
    StringBuilder builder = new StringBuilder("REGISTER TABLE ");
    builder.append(table.m_dqlName);
    builder.append('(');
    // Only the first column goes into the statement, e.g. REGISTER TABLE
    // dm_dbo.dm_docstatus(st_object_id CHAR(16)); an empty column list throws
    // IndexOutOfBoundsException here.
    RegisteredTableColumn column = table.m_columns.get(0);
    builder.append(column.m_name);
    builder.append(' ');
    builder.append(column.m_type);
    builder.append(')');

    DocbaseUtil.runDql(builder.toString(), session);
  }

  private void runGrantAccess(IDfSession session, RegisteredTable table) throws DfException {
    // The dm_registered row is matched by the SQL name, not the DQL name used for registration.
    String dql = String.format(
        "UPDATE dm_registered OBJECTS SET group_name = '%s',SET group_table_permit = 15,SET world_table_permit = 15 WHERE object_name = '%s'",
        m_adminGroup, table.m_sqlName);
    DocbaseUtil.runDql(dql, session);
  }

  private void runSelect(IDfSession session, RegisteredTable table) throws DfException {
    // Lists every column by name against the DQL name; rows are not read, only whether the query
    // throws matters.
    StringBuilder builder = new StringBuilder("SELECT ");

    boolean first = true;
    for (RegisteredTableColumn column : table.m_columns) {
      if (!first) {
        builder.append(',');
      }
      first = false;

      builder.append(column.m_name);
    }

    builder.append(" FROM ");
    builder.append(table.m_dqlName);

    DocbaseUtil.runDql(builder.toString(), session);
  }

  public void dropTables(IDfSession session) throws DfException {
    // Tables are dropped in reverse of creation order.
    dropTable(session, "dm_object_annotations");
    dropTable(session, "dm_annotation");
    dropTable(session, "dm_docstatus");
  }

  private static void dropTable(IDfSession session, String name) throws DfException {
    String unregister = String.format("UNREGISTER TABLE %s", name);
    String drop = String.format("EXECUTE EXEC_SQL WITH QUERY = 'DROP TABLE %s'", name);

    // Unregister runs before the drop; if either throws, the remaining tables are not touched.
    DocbaseUtil.runDql(unregister, session);
    DocbaseUtil.runDql(drop, session);
  }

  private static class RegisteredTable {
    /**
     * Used in EXEC_SQL statements and the grant's WHERE clause; m_dqlName serves registration and
     * the existence select.
     */
    private final String m_sqlName;
    private final String m_dqlName;
    private final List<RegisteredTableColumn> m_columns;
    private final List<RegisteredTableIndex> m_indexes;

    private RegisteredTable(String sqlName, String dqlName,
                            List<RegisteredTableColumn> columns, List<RegisteredTableIndex> indexes) {
      m_sqlName = sqlName;
      m_dqlName = dqlName;
      m_columns = columns;
      m_indexes = indexes;
    }
  }

  private static class RegisteredTableColumn {
    private final String m_name;
    private final String m_type;
    /**
     * m_notNull appends NOT NULL; m_key puts the column in the primary key.
     */
    private final boolean m_notNull;
    private final boolean m_key;

    private RegisteredTableColumn(String name, String type, boolean notNull, boolean key) {
      m_name = name;
      m_type = type;
      m_notNull = notNull;
      m_key = key;
    }
  }

  private static class RegisteredTableIndex {
    private final String[] m_columns;

    private RegisteredTableIndex(String[] columns) {
      m_columns = columns;
    }
  }

}
