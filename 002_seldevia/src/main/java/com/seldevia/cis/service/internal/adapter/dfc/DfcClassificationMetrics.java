package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.ci.IDocset;
import com.seldevia.ci.util.DocbaseUtil;
import com.seldevia.com.DfClientX;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLoginInfo;
import com.seldevia.fc.common.IDfLoginInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * These methods return metrics that can be used to either analyze existing confidence
 * scenarios or design new ones. Results includes both statistics, which size is
 * independent of the the docbase size (look "list" / "chart" parameters), and lists
 * of objects
 */
public class DfcClassificationMetrics
{
   /**
    * Index 0 takes the category name and a docset clause. Indexes 1 and 2 take a status, the
    * category name and a docset clause. The trailing placeholder is either an empty string or "
    * and child_id in (...)".
    */
   private static final String[] QUERIES_SCAN_CATEGORY =
   {
      "select count(*) from dm_category_assign where parent_id in (select r_object_id from dm_category where object_name = '%1$s')%2$s",
      "select count(*) from dm_category_assign where assign_status='%1$s' and parent_id in (select r_object_id from dm_category where object_name = '%2$s')%3$s",
      "select object_name from dm_document where r_object_id in (" +
         "select child_id from dm_category_assign where assign_status='%1$s' " +
         "and parent_id in (select r_object_id from dm_category where object_name = '%2$s')%3$s)",
   };
   /**
    * Every entry takes the docset's "select r_object_id ..." query as %1$s. Index 2 also takes the
    * inclusive bounds of a per-document assignment count.
    */
   private static final String[] QUERIES_SCAN_DOCSET =
   {
      "select object_name from dm_category where r_object_id in (select parent_id from dm_category_assign where child_id in (%1$s))",
      "select count(*) from dm_document where r_object_id in (select child_id from dm_category_assign where child_id in (%1$s))",
      "select count(*) from dm_document where r_object_id in (select child_id from dm_category_assign where child_id in (%1$s) group by child_id having count(*) between %2$s and %3$s)",
      "select count(*) from dm_category_assign where child_id in (%1$s)",
      "select count(*) from dm_category_assign where child_id in (%1$s) and assign_status='assigned_auto'",
      "select count(*) from dm_category_assign where child_id in (%1$s) and assign_status='pending_assign'",
   };
   private static final String[] QUERIES_SCAN_DOC =
   {
      "select count(*) from dm_category_assign where assign_status = '%1$s' and child_id in (select r_object_id from dm_document where object_name = '%2$s')",
      "select dm_category.object_name, dm_category_assign.relevance, dm_category_assign.assign_status from dm_category_assign, dm_category where parent_id = dm_category.r_object_id and child_id in (select r_object_id from dm_document where object_name = '%1$s')",
   };
   /**
    * Same filter as QUERIES_SCAN_DOCSET[2], but it returns ids and names instead of a count.
    */
   private static final String[] QUERIES_SCAN_DOCSET_CHART =
   {
      "select r_object_id, object_name from dm_document where "
         +"r_object_id in (select child_id from dm_category_assign where child_id in (%1$s) group by child_id having count(*) between %2$s and %3$s)",
   };
   private static final String SCAN_SEPARATOR = "--------------------------------------------------------";

   private final IDfSessionManager m_sessionManager;
   private final String m_repoName;

   public static void main(String[] args) throws Exception
   {
      System.out.println(SCAN_SEPARATOR);

      final Arguments arguments = parseArgs(args);
      final DfcClassificationMetrics metrics = new DfcClassificationMetrics(
         (String) arguments.getArg(Arguments.ARG_REPO),
         (String) arguments.getArg(Arguments.ARG_LOGIN),
         (String) arguments.getArg(Arguments.ARG_PWD)
      );

      // main dispatch logic
      switch ((Arguments.Action)arguments.getArg(Arguments.ARG_ACTION))
      {
         case SCAN_CATEGORY:
            metrics.scanCategory(
               (String)arguments.getArg(Arguments.ARG_CATEGORY),
               (String)arguments.getArg(Arguments.ARG_DOCSET),
               (Boolean)arguments.getArg(Arguments.ARG_LIST));
            break;

         case SCAN_DOCSET:
            metrics.scanDocset(
               (String)arguments.getArg(Arguments.ARG_DOCSET),
               (Boolean)arguments.getArg(Arguments.ARG_LIST),
               (Boolean)arguments.getArg(Arguments.ARG_CHART));
            break;

         case SCAN_DOC:
            metrics.scanDoc(
               (String)arguments.getArg(Arguments.ARG_DOC),
               (Boolean)arguments.getArg(Arguments.ARG_LIST));
            break;
      }
   }

   /**
    * Parse the arguments and return an object that holds the details of what to do.
    * @param args array of Strings (command-line arguments)
    * @return Arguments object
    * @throws Exception
    */
   private static Arguments parseArgs(String[] args) throws Exception
   {
      Arguments arguments = new Arguments();
      // These defaults let main unbox ARG_LIST and ARG_CHART as Boolean without meeting null.
      arguments.setArg(Arguments.ARG_LIST, false);
      arguments.setArg(Arguments.ARG_CHART, false);

      try
      {
         // Unknown tokens are ignored. A repeated option or action word replaces the earlier
         // value.
         for (int i = 0; i < args.length; i++)
         {
            String arg = args[i];

            if (arg.equalsIgnoreCase("scanCategory"))
            {
               arguments.setArg(Arguments.ARG_ACTION, Arguments.Action.SCAN_CATEGORY);
               System.out.println("Scan category");
            }
            else if (arg.equalsIgnoreCase("scanDocset"))
            {
               arguments.setArg(Arguments.ARG_ACTION, Arguments.Action.SCAN_DOCSET);
               System.out.println("Scan docset");
            }
            else if (arg.equalsIgnoreCase("scanDoc"))
            {
               arguments.setArg(Arguments.ARG_ACTION, Arguments.Action.SCAN_DOC);
               System.out.println("Scan doc");
            }
            else if (arg.equalsIgnoreCase("-category"))
            {
               // ++i consumes the next token as this option's value and skips it in the loop.
               arguments.setArg(Arguments.ARG_CATEGORY, args[++i]);
               System.out.println(" category=[" + arguments.getArg(Arguments.ARG_CATEGORY) + "]");
            }
            else if (arg.equalsIgnoreCase("-docset"))
            {
               arguments.setArg(Arguments.ARG_DOCSET, args[++i]);
               System.out.println(" docset=[" + arguments.getArg(Arguments.ARG_DOCSET) + "]");
            }
            else if (arg.equalsIgnoreCase("-doc"))
            {
               arguments.setArg(Arguments.ARG_DOC, args[++i]);
               System.out.println(" doc=[" + arguments.getArg(Arguments.ARG_DOC) + "]");
            }
            else if (arg.equalsIgnoreCase("-list"))
            {
               arguments.setArg(Arguments.ARG_LIST, true);
               System.out.println(" list");
            }
            else if (arg.equalsIgnoreCase("-chart"))
            {
               arguments.setArg(Arguments.ARG_CHART, true);
               System.out.println(" chart");
            }
            else if (arg.equalsIgnoreCase("-repo"))
            {
               arguments.setArg(Arguments.ARG_REPO, args[++i]);
               System.out.println(" repo=[" + arguments.getArg(Arguments.ARG_REPO) + "]");
            }
            else if (arg.equalsIgnoreCase("-login"))
            {
               arguments.setArg(Arguments.ARG_LOGIN, args[++i]);
               System.out.println(" login=[" + arguments.getArg(Arguments.ARG_LOGIN) + "]");
            }
            else if (arg.equalsIgnoreCase("-pwd"))
            {
               arguments.setArg(Arguments.ARG_PWD, args[++i]);
               System.out.println(" pwd=[" + arguments.getArg(Arguments.ARG_PWD) + "]");
            }
         }
         System.out.println();

         // check mandatory arguments
         if (arguments.getArg(Arguments.ARG_ACTION) == null
             ||(arguments.getArg(Arguments.ARG_ACTION) == Arguments.Action.SCAN_CATEGORY && arguments.getArg(Arguments.ARG_CATEGORY) == null)
             ||(arguments.getArg(Arguments.ARG_ACTION) == Arguments.Action.SCAN_DOCSET && arguments.getArg(Arguments.ARG_DOCSET) == null)
             ||(arguments.getArg(Arguments.ARG_ACTION) == Arguments.Action.SCAN_DOC && arguments.getArg(Arguments.ARG_DOC) == null)
             ||(arguments.getArg(Arguments.ARG_REPO) == null)
             ||(arguments.getArg(Arguments.ARG_LOGIN) == null)
             ||(arguments.getArg(Arguments.ARG_PWD) == null))
         {
            throw new IllegalArgumentException("Invalid argument");
         }

         return arguments;
      }
      catch (IllegalArgumentException e)
      {
         printUsage();
         throw e;
      }
   }

   /**
    * Print usage instructions
    */
   private static void printUsage()
   {
      System.out.println("Parameters: (each line below defines a command, one command at a time)");
      System.out.println("scanCategory -category <category name> [-docset <docset name>] [-list] (docbaseLoginPwd) : analyzes metrics for a category (may limit the analysis to a docset)");
      System.out.println("scanDocset -docset <docset name> [-list/-chart] (docbaseLoginPwd) : analyzes metrics for a docset");
      System.out.println("scanDoc -doc <doc name> [-list] (docbaseLoginPwd) : analyzes metrics for a document");
      System.out.println("where");
      System.out.println("(docbaseLoginPwd) means -repo <repoName> -login <login> -pwd <pwd>");
   }

   /**
    * Private constructor, don't use
    * @param repoName docbase name
    * @param login login for the docbase
    * @param pwd password for the docbase
    * @throws DfException any Dfc exception encountered
    */
   private DfcClassificationMetrics(
      final String repoName, final String login, final String pwd)
      throws DfException
   {
      // Only the identity is registered here; no session is opened until the first query, so bad
      // credentials surface then.
      final IDfClient client = new DfClientX().getLocalClient();
      final IDfSessionManager sessionManager = client.newSessionManager();
      final IDfLoginInfo loginInfo = new DfLoginInfo();
      loginInfo.setUser(login);
      loginInfo.setPassword(pwd);
      sessionManager.setIdentity(repoName, loginInfo);
      m_sessionManager = sessionManager;
      m_repoName = repoName;
   }

   /**
    * Scan a category
    * @param catName a category name
    * @param docSetName an optional docset name
    * @param list if true, print lists of documents
    * @throws DfException whatever could go wrong, will probably go wrong
    */
   private void scanCategory(
      final String catName, final String docSetName, final boolean list)
      throws DfException
   {
      String docSetQuery = getDocSetQuery(docSetName);
      docSetQuery = (docSetQuery == null)
         ? "" : " and child_id in (" + docSetQuery + ")"; //$NON-NLS-1$ //$NON-NLS-2$

      // number of category assignments
      runQuery(
         "Number of documents assigned",
         QUERIES_SCAN_CATEGORY[0], escapeQuotes(catName), docSetQuery);
      // number of assigned_auto assignments
      runQuery(
         "Number of documents assigned with status assigned_auto",
         QUERIES_SCAN_CATEGORY[1], "assigned_auto", escapeQuotes(catName), docSetQuery);
      // number of pending_assign assignments
      runQuery(
         "Number of documents assigned with status pending_assign",
         QUERIES_SCAN_CATEGORY[1], "pending_assign", escapeQuotes(catName), docSetQuery);
      if (list)
      {
         // list of assigned_auto assignments
         runQuery(
            "List of documents assigned with status assigned_auto",
            QUERIES_SCAN_CATEGORY[2], "assigned_auto", escapeQuotes(catName), docSetQuery);
         // list of pending_assign assignments
         runQuery(
            "List of documents assigned with status pending_assign",
            QUERIES_SCAN_CATEGORY[2], "pending_assign", escapeQuotes(catName), docSetQuery);
      }
   }

   /**
    * Scan a docset
    * @param docSetName a docset name
    * @param list if true, print lists of documents
    * @param chart if true, print data suitable for a chart
    * @throws DfException whatever could go wrong, will go wrong
    */
   private void scanDocset(
      final String docSetName, final boolean list, boolean chart)
      throws DfException
   {
      final String docSetQuery = getDocSetQuery(docSetName);
      if (docSetQuery == null)
      {
         System.err.println("Aborted because no docset query is found");
         return;
      }

      // number of assignments in the docset
      runQuery("Nb of assignments: ", QUERIES_SCAN_DOCSET[3], docSetQuery);
      // number of assigned_auto assignments in the docset
      runQuery(
         "Nb of assignments with status 'assigned_auto':",
         QUERIES_SCAN_DOCSET[4], docSetQuery);
      // number of pending_assign assignments in the docset
      runQuery(
         "Nb of assignments with status 'pending_assign':",
         QUERIES_SCAN_DOCSET[5], docSetQuery);
      if (list)
      {
         // list all categories assigned to the docset docs
         runQuery("List of categories assigned to docset docs", QUERIES_SCAN_DOCSET[0],
            docSetQuery);
      }

      // get total number of assigned documents in the docset
      final String nbDocs = runQuery(
         chart ? null : "Number of documents assigned to at least one category",
         QUERIES_SCAN_DOCSET[1], docSetQuery);
      final int totalAssignedDocsCount = Integer.parseInt(nbDocs);
      // if no docs are assigned, then that's it
      if (totalAssignedDocsCount == 0)
         return;

      // scan ranges of category counts, starting with [1-2000] and growing each
      // range by 1.5, until almost all assigned documents are covered
      System.out.println("Analyzing the distribution of the number of docs per number of assigned categories:");
      final long time = System.currentTimeMillis();

      // Ranges are contiguous and disjoint: [1,2000], [2001,5000], [5001,9500], [9501,16250] and
      // so on, each 1.5 times wider than the last, so every assigned document falls in exactly one
      // range.
      int minCatAssignCount = 1;
      int rangeCatAssignCount = 2000;
      float cumulativeDocsRatio = 0;
      do
      {
         final int maxCatAssignCount = minCatAssignCount + rangeCatAssignCount - 1;
         cumulativeDocsRatio += printAssignedDocsDistribution(
            docSetQuery, totalAssignedDocsCount,
            minCatAssignCount, maxCatAssignCount,
            list, chart);
         minCatAssignCount = maxCatAssignCount + 1;
         rangeCatAssignCount = (int)(rangeCatAssignCount * 1.5);
      }
      while (cumulativeDocsRatio < 0.9999);
      // Time covers the whole distribution scan, including any listing queries.
      System.out.println("  (time=" + (System.currentTimeMillis()-time)/1000 + " s)");
    }

   /**
    * Print details about a document
    * @param docName the name of the document to analyze
    * @param list if true, print lists of results
    * @throws DfException whatever could go wrong, will probably go wrong
    */
   private void scanDoc(final String docName, boolean list) throws DfException
   {
      // number of assigned_auto assignments to this document
      runQuery(
         "Number of categories assigned to doc with status assigned_auto",
         QUERIES_SCAN_DOC[0], "assigned_auto", escapeQuotes(docName));
      // number of pending_assign assignments
      runQuery(
         "Number of categories assigned to doc with status pending_assign",
         QUERIES_SCAN_DOC[0], "pending_assign", escapeQuotes(docName));
      if (list)
      {
         // list all categories assigned to the doc
         runQuery("List of categories assigned to doc", QUERIES_SCAN_DOC[1], escapeQuotes(docName));
      }
   }

   /**
    * Escape single quotes so that a value can be used inside a DQL string literal
    * @param value the value to escape, may be null
    * @return the escaped value, or null if the value is null
    */
   private static String escapeQuotes(final String value)
   {
      return value == null ? null : value.replace("'", "''");
   }

   /**
    * Return the query that defines a docset
    * @param docSetName docset name
    * @return the query that defines the docset or null if the docset does not exist
    * @throws DfException docset syntax not supported
    */
   private String getDocSetQuery(final String docSetName)
      throws DfException
   {
      // A null name gives no filter: scanCategory then runs over the whole repository, and
      // scanDocset aborts.
      if (docSetName == null) // null docset is OK but means no need to get a query
         return null;

      System.out.print("  loading the docset [" + docSetName + "]...");
      IDfSession session = m_sessionManager.getSession(m_repoName);
      try
      {
         // The name is escaped because it is placed inside a DQL string literal.
         final IDocset docSet = (IDocset)session.getObjectByQualification(
            "dm_docset where object_name ='" + escapeQuotes(docSetName) + "'");
         if (docSet == null)
         {
            System.out.println("  docset not found");
            return null;
         }
         final String docSetDQLQuery = DocbaseUtil.getDocsetQueryAsString(docSet);
         System.out.println("done\n");
         // The prefix makes the result a query returning object ids, so it can be placed inside
         // the "child_id in (...)" clauses.
         return "select r_object_id " + docSetDQLQuery;
      }
      finally
      {
         // Released in finally so the session goes back to the manager even when the lookup
         // throws.
         m_sessionManager.release(session);
      }
   }

   /**
    * Run a query and print its result
    * @param title the title of the query result (or null if no result should be printed)
    * @param query the DQL query to run (see source of this class for syntax examples)
    * @param params the query arguments (see source of this class for examples)
    * @return the value of the last attribute in the last result row, or null if there is no row
    * @throws DfException any unrecoverable DFC exception encountered
    */
   private String runQuery(
      final String title, String query, final Object... params)
      throws DfException
   {
      // Placeholders are positional (%1$s, %2$s...), and values are inserted verbatim into the
      // DQL. Callers must escape any name that lands inside quotes.
      query = String.format(query, params);
      if (title != null)
         System.out.println(title + ":");

      // Overwritten for every column of every row, so it ends as the last column of the last row.
      // For the count(*) queries that is the single count; it stays null when there is no row.
      String value = null; // returns a value that may be reused for the next query
      final IDfQuery dfQuery = new DfQuery();
      dfQuery.setDQL(query);
      IDfSession session = m_sessionManager.getSession(m_repoName);
      try
      {
         final long time = System.currentTimeMillis();
         final IDfCollection queryResults = dfQuery.execute(
            session, 3);
         try
         {
            while(queryResults.next())
            {
               final StringBuilder result = new StringBuilder();
               result.append("  ");
               for (int i = 0; i < queryResults.getAttrCount(); i++)
               {
                  value = queryResults.getValueAt(i).asString();
                  if (i != 0)
                     result.append(" | ");
                  result.append(value);
               }
               if (title != null)
                  System.out.println(result);
            }
            // Elapsed time is whole seconds, so a query under one second shows 0 s.
            if (title != null)
               System.out.println("  (time=" + (System.currentTimeMillis()-time)/1000 + " s)");
         }
         finally
         {
            queryResults.close();
         }
      }
      finally
      {
         m_sessionManager.release(session);
      }
      if (title != null)
         System.out.println();
      return value;
   }

   /**
    * Print statistics of an assigned category count.
    * @param docSetQuery the query that defines the docset of assigned documents
    * @param totalAssignedDocsCount total count of assigned docs in the docset
    * @param minCatAssignCount minimum category assignment count
    * @param maxCatAssignCount maximum category assignment count
    * @param list if true, list the documents of each printed range
    * @param chart if true, print statistics in a charting format
    * @return the ratio of the count of docs assigned to [minCatAssignCount, maxCatAssignCount]
    * categories to totalAssignedDocsCount
    * @throws DfException if a object storage/retrieval problem occurs
    */
   private float printAssignedDocsDistribution(
      final String docSetQuery, final int totalAssignedDocsCount,
      final int minCatAssignCount, final int maxCatAssignCount,
      final boolean list, final boolean chart)
      throws DfException
   {
      // Recursive calls keep min <= max because halves are only made from ranges at least two
      // wide.
      assert minCatAssignCount <= maxCatAssignCount;

      final String nbDocs = runQuery(
         null,
         QUERIES_SCAN_DOCSET[2], docSetQuery, Integer.toString(minCatAssignCount),
         Integer.toString(maxCatAssignCount));
      final int assignedDocsCount = Integer.parseInt(nbDocs);

      // no docs assigned to that range, no need to print anything
      if (assignedDocsCount == 0)
         return 0;

      // Example: 150 of 1000 assigned documents gives 0.15, which is above 0.1, so the range is
      // split.
      final float ratio = 1.0f * assignedDocsCount / totalAssignedDocsCount;

      // print the range if it holds at most 10% of the documents or a single
      // category count; otherwise split it in two halves and scan each of them
      if (ratio <= 0.1 || maxCatAssignCount == minCatAssignCount)
      {
         // Chart lines hold just "count docs" or "[min,max] docs" for easy parsing.
         if (chart)
         {
            final String msgChart = " "
               + (maxCatAssignCount == minCatAssignCount
                  ? Integer.valueOf(minCatAssignCount)
                  : "[" + minCatAssignCount + "," + maxCatAssignCount + "]")
               + " "
               + assignedDocsCount;
            System.out.println(msgChart);
         }
         else
         {
            final String msg = "  number of documents assigned to "
               + (maxCatAssignCount == minCatAssignCount
                  ? Integer.valueOf(minCatAssignCount)
                  : "[" + minCatAssignCount + "," + maxCatAssignCount + "]")
               + " category(ies): " + assignedDocsCount;
            System.out.println(msg);
            if (list)
            {
               final String title =
                  "  List of documents assigned to [" + minCatAssignCount + ',' + maxCatAssignCount + "] categories";
               // Integers are passed here rather than strings; %s formats both the same way.
               runQuery(
                  title,
                  QUERIES_SCAN_DOCSET_CHART[0], docSetQuery, minCatAssignCount, maxCatAssignCount);
            }
         }
      }
      else
      {
         // Example: [1,2000] splits into [1,1000] and [1001,2000], and [3,5] into [3,3] and [4,5].
         // A one-wide range is printed above, so halfRange is never 0 here.
         final int halfRange = (maxCatAssignCount-minCatAssignCount+1)/2;
         // Each half is measured against the docset total. A half is therefore printed once it
         // holds at most 10% of all assigned documents. The halves' ratios are
         // dropped; only this range's ratio is returned to the caller.
         printAssignedDocsDistribution(
            docSetQuery, totalAssignedDocsCount,
            minCatAssignCount, minCatAssignCount+halfRange-1,
            list, chart);
         printAssignedDocsDistribution(
            docSetQuery, totalAssignedDocsCount,
            minCatAssignCount+halfRange, maxCatAssignCount,
            list, chart);
      }
      return ratio;
   }

   /**
    * This class contains arguments for running the scans
    */
   private static class Arguments
   {
      /** Type of action */
      static enum Action { SCAN_CATEGORY, SCAN_DOCSET, SCAN_DOC }

      // argument names
      static final String ARG_ACTION = "action";
      static final String ARG_CATEGORY = "category";
      static final String ARG_DOCSET = "docset";
      static final String ARG_DOC = "doc";
      static final String ARG_LIST = "list";
      static final String ARG_CHART = "chart";
      static final String ARG_REPO = "repo";
      static final String ARG_LOGIN = "login";
      static final String ARG_PWD = "pwd";

      private final Map<String, Object> m_args = new HashMap<String, Object>();

      Arguments () { }
      void setArg(final String name, final Object value)
      {
         m_args.put(name, value);
      }
      Object getArg(final String name)
      {
         return m_args.get(name);
      }
   }
}
