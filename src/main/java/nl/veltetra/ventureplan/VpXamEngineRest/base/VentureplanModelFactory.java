/*
 * Reads and writes venture-plan and XAM questionnaire data in a relational database through pooled
 * JDBC connections. Each public method borrows a connection from the pool named in configuration,
 * builds SQL with :name placeholders, runs it through NamedParameterStatement and maps the rows
 * onto model objects with ResultSetMapper. A finally block hands the connection back to the pool
 * in every method. Methods that write, or call database functions that may write, commit
 * explicitly and roll back on a non-zero function result. SQLExceptions are rethrown as
 * ModelException or OperationException with the failing ids in the message.
 */
package nl.veltetra.ventureplan.VpXamEngineRest.base;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import nl.veltetra.ventureplan.VpXamEngineRest.MapperResult;
import nl.veltetra.ventureplan.VpXamEngineRest.StatementGenerator;
import nl.veltetra.ventureplan.VpXamEngineRest.base.model.VpFase;
import nl.veltetra.ventureplan.VpXamEngineRest.base.model.VpOrganisation;
import nl.veltetra.ventureplan.VpXamEngineRest.base.model.VpProject;
import nl.veltetra.ventureplan.VpXamEngineRest.base.model.XamAnswer;
import nl.veltetra.ventureplan.VpXamEngineRest.base.model.XamContext;
import nl.veltetra.xam.base.model.ModelException;
import nl.veltetra.xam.base.model.NamedSetValue;
import nl.veltetra.xam.base.util.ResultSetMapper;
import nl.veltetra.xam.engine.OperationException;
import nl.veltetra.xam.engine.sql.JdbcBase;
import nl.veltetra.xam.engine.sql.NamedParameterStatement;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.pool.JdbcConnectionPoolFactory;

import org.apache.log4j.Logger;

/**
 * Holds no per-request state, so one instance can serve many calls; all shared state is the pool
 * name and pool inherited from JdbcBase.
 */
public class VentureplanModelFactory extends JdbcBase
{
  private static final long serialVersionUID = 1L;
  /**
   * Used for info-level SQL dumps and debug-level parameter traces.
   */
  private static Logger log4j = Log4jUtil.createLogger(); 

  /**
   * Binds the pool fields inherited from JdbcBase, which getConnection and returnConnection use in
   * every method.
   */
  public VentureplanModelFactory()
  {
    // Reads the pool name from the xam.jdbcPoolName configuration key.
    iJdbcPool = ConfigurationProperties.get().get("xam.jdbcPoolName");
    iJdbcConnectionPool =
        JdbcConnectionPoolFactory.getConnectionPool(iJdbcPool);
  }
  
  /**
   * Looks up a single context row by id.
   */
  public XamContext getContext(int pContextId) throws ModelException
  {
    ResultSetMapper<XamContext> lMapper = new ResultSetMapper<XamContext>();
    ResultSet resultSet = null;
    Connection connection = getConnection();
    try
    {
      String lSql = "select c.* " + 
    "data_context_id " + 
    "from xam_context c " + 
    "where c.context_id=:context_id";
      NamedParameterStatement lStmt =
          new NamedParameterStatement(connection, lSql);
      lStmt.setInt("context_id", pContextId);
      resultSet = lStmt.executeQuery();

      List<XamContext> pojoList = lMapper.mapRersultSetToObject(resultSet, XamContext.class);
      // Both a null and an empty mapper result count as not found; the 404 status lets a REST
      // layer turn this into a not-found response rather than a server error.
      if (pojoList == null || pojoList.size() == 0)
      {
        ModelException e = new ModelException("Context not found, id="+pContextId);
        e.setStatusCode(404);
        throw e;
      }
      
      // Only the first mapped row is returned if several match.
      return pojoList.get(0);
    }
    catch (SQLException e)
    {
      throw new ModelException("Could not get context: " + pContextId, e);
    }
    finally
    {
      returnConnection(connection);
    }
  }

  /**
   * Lists organisations using SQL that StatementGenerator builds from the caller's mapper results
   * for the vp_organisation table.
   */
  public List<VpOrganisation> listOrganisation(LinkedList<MapperResult> pResultList)
      throws ModelException
  {
    List<VpOrganisation> lRetVal = new ArrayList<VpOrganisation>();
    ResultSetMapper<VpOrganisation> lMapper = new ResultSetMapper<VpOrganisation>();
    ResultSet resultSet = null;
    StatementGenerator stmt = new StatementGenerator();
    String lSql = stmt.generate(pResultList, "vp_organisation");
    Connection connection = getConnection();
    try
    {
      // No parameters are bound, so whatever placeholders the generated SQL contains stay unset;
      // the statement must be complete as generated.
      NamedParameterStatement lStmt = new NamedParameterStatement(connection, lSql);
      resultSet = lStmt.executeQuery();
      // The empty list set above is replaced by the mapper's result.
      lRetVal = lMapper.mapRersultSetToObject(resultSet, VpOrganisation.class);
    }
    catch (SQLException e)
    {
      throw new ModelException("Could not get object: " + pResultList, e);
    }
    finally
    {
      returnConnection(connection);
    }
    return lRetVal;
  }

  /**
   * Works the same way as listOrganisation, but generates its SQL for vp_project and maps rows to
   * VpProject.
   */
  public List<VpProject> listProject(LinkedList<MapperResult> pResultList)
      throws ModelException
  {
    List<VpProject> lRetVal = new ArrayList<VpProject>();
    ResultSetMapper<VpProject> lMapper = new ResultSetMapper<VpProject>();
    ResultSet resultSet = null;
    StatementGenerator stmt = new StatementGenerator();
    String lSql = stmt.generate(pResultList, "vp_project");
    Connection connection = getConnection();
    try
    {
      NamedParameterStatement lStmt = new NamedParameterStatement(connection, lSql);
      resultSet = lStmt.executeQuery();
      lRetVal = lMapper.mapRersultSetToObject(resultSet, VpProject.class);
    }
    catch (SQLException e)
    {
      throw new ModelException("Could not get object: " + pResultList, e);
    }
    finally
    {
      returnConnection(connection);
    }
    return lRetVal;
  }
  
  /**
   * Fetches one phase by id and throws ModelException when no row matches.
   */
  public VpFase getFase(Integer pFaseId)
      throws ModelException
  {
    List<VpFase> lRetVal = new ArrayList<VpFase>();
    ResultSetMapper<VpFase> lMapper = new ResultSetMapper<VpFase>();
    ResultSet resultSet = null;
    String lSql = "SELECT * FROM vp_fase WHERE fase_id=:fase_id";
    Connection connection = getConnection();
    try
    {
      NamedParameterStatement lStmt = new NamedParameterStatement(connection, lSql);
      lStmt.setObject("fase_id", pFaseId);
      resultSet = lStmt.executeQuery();
      lRetVal = lMapper.mapRersultSetToObject(resultSet, VpFase.class);
      // The not-found ModelException is thrown inside the try, so it leaves through the finally
      // block and the connection is still returned.
      if (lRetVal.isEmpty())
        throw new ModelException("Fase "+pFaseId+"not found");
    }
    catch (SQLException e)
    {
      throw new ModelException("Could not get fase: " + pFaseId, e);
    }
    finally
    {
      returnConnection(connection);
    }
    return lRetVal.get(0);
  }
  
  /**
   * Convenience overload that asks for answers outside any set by passing a null set id.
   */
  public List<XamAnswer> getAnswers(Integer pSubjectId, Integer pContextId, Integer pUserId, Integer pMetaId)
    throws ModelException
  {
    return getAnswers(pSubjectId, pContextId, pUserId, null, pMetaId);
  }

  /**
   * Returns one row per question of the context, with the subject's current answer when one
   * exists, and a computed default value for each question.
   */
  public List<XamAnswer> getAnswers(Integer pSubjectId, Integer pContextId, Integer pUserId, Integer pSetId, Integer pMetaId)
    throws ModelException
  {
    ResultSetMapper<XamAnswer> lMapper = new ResultSetMapper<XamAnswer>();
    ResultSet resultSet = null;
    Connection connection = getConnection();
    try
    {
      // The tag falls back to q_ plus the question id, so question 42 without a tag gets q_42.
      String lSql = "select cq.question_id, ia.intake_answer_id, ia.answer_text, ia.answer_number, ia.answer_date, ia.intake_answer_file ,\r\n" + 
    "       nvl(t.tag::text,'q_'||cq.question_id) tag,\r\n" + 
    "       qt.questiontype_base\r\n" + 
    ",\tCASE \r\n" + 
    "\twhen qt.questiontype_id = QTAUTONUMBER() then xam_intakes.getautonumber(replace(dt.DISPLAYTYPE_FORMAT,'{SUBJECT_ID}',:subject_id::varchar))\r\n" + 
    "\tELSE \r\n" + 
      "";
        // Without a meta id, the default comes only from GETDEFAULTVALUE. With one, the meta
        // field's default_value wins and GETDEFAULTVALUE is the fallback. In both branches every #
        // in the result becomes %.
        if (pMetaId == null)
          lSql += "\t\treplace(xam_intakes.GETDEFAULTVALUE(cq.DEFAULT_VALUE,:context_id::numeric,:subject_id::numeric,:user_id::numeric), '#', '%')\r\n";
        else
          lSql += "\t\tnvl(amf.default_value::text,replace(xam_intakes.GETDEFAULTVALUE(cq.DEFAULT_VALUE,:context_id::numeric,:subject_id::numeric,:user_id::numeric), '#', '%'))\r\n";
    lSql += "\tEND DEFAULT_VALUE,\r\n" + 
    "\tcq.set_id, ia.set_sequence\r\n" + 
    "from xam_context_question cq " + 
    "    join xam_displaytype dt on dt.displaytype_id=cq.displaytype_id\r\n" + 
    "     join xam_questiontype qt on dt.questiontype_id = qt.questiontype_id\r\n" + 
    "     join xam_question q ON cq.question_id=q.question_id\r\n";
    // This is an inner join, so with a meta id only questions listed for that api meta are
    // returned. The meta_id placeholder exists only in this branch, which is why it is bound
    // conditionally below.
    if (pMetaId != null)
      lSql += " join xam_api_meta_fields amf ON q.question_id=amf.question_id AND amf.api_meta_id=:meta_id";
    lSql += "     left join xam_tag t on t.tag_id = cq.tag_id\r\n" + 
    "     left join xam_intake_answer_actual ia on ia.subject_id=:subject_id and cq.question_id=ia.question_id\r\n" + 
    "\t  AND ia.set_id is not distinct from cq.set_id\r\n" + 
    "where cq.context_id = :context_id AND cq.set_id is not distinct from :set_id::numeric";
    // Logs the full SQL text at info level on every call.
    log4j.info("SQL:\r\n"+lSql);
      NamedParameterStatement lStmt =
          new NamedParameterStatement(connection, lSql);
      // Every placeholder the text always contains is bound, even when the value is null.
      lStmt.setObject("subject_id", pSubjectId);
      lStmt.setObject("context_id", pContextId);
      lStmt.setObject("user_id", pUserId);
      lStmt.setObject("set_id", pSetId);
      if (pMetaId != null)
        lStmt.setObject("meta_id", pMetaId);
      resultSet = lStmt.executeQuery();
      List<XamAnswer> pojoList = lMapper.mapRersultSetToObject(resultSet, XamAnswer.class);
      return pojoList;
    }
    catch (SQLException e)
    {
      throw new ModelException("Could not get Answers for subject: " + pSubjectId + ", context: "+ pContextId, e);
    }
    finally
    {
      returnConnection(connection);
    }
  }

  /**
   * Returns the answers stored for one intake, taking the context and subject from the intake row
   * instead of from parameters.
   */
  public List<XamAnswer> getIntakeAnswers(Integer pIntakeId, Integer pUserId)
    throws ModelException
  {
    ResultSetMapper<XamAnswer> lMapper = new ResultSetMapper<XamAnswer>();
    ResultSet resultSet = null;
    Connection connection = getConnection();
    try
    {
      String lSql = "select cq.question_id, ia.intake_answer_id, ia.answer_text, ia.answer_number, ia.answer_date, ia.intake_answer_file ,\r\n" + 
    "       nvl(t.tag::text,'q_'||cq.question_id) tag,\r\n" + 
    "       qt.questiontype_base\r\n" + 
    ",\tCASE \r\n" + 
    "\twhen qt.questiontype_id = QTAUTONUMBER() then xam_intakes.getautonumber(replace(dt.DISPLAYTYPE_FORMAT,'{SUBJECT_ID}',i.subject_id::varchar))\r\n" + 
    "\tELSE \r\n" + 
      "";
        // Same default-value rule as getAnswers without a meta id, but context and subject come
        // from the joined intake row; only user_id is a parameter.
        lSql += "\t\treplace(xam_intakes.GETDEFAULTVALUE(cq.DEFAULT_VALUE,i.context_id::numeric,i.subject_id::numeric,:user_id::numeric), '#', '%')\r\n";
    lSql += "\tEND DEFAULT_VALUE,\r\n" + 
    "\tcq.set_id, ia.set_sequence\r\n" + 
    "from xam_intake i\r\n" + 
        "\tJOIN xam_context_question cq ON cq.context_id=i.context_id\r\n" + 
    "   join xam_displaytype dt on dt.displaytype_id=cq.displaytype_id\r\n" + 
    "   join xam_questiontype qt on dt.questiontype_id = qt.questiontype_id\r\n" + 
    "   join xam_question q ON cq.question_id=q.question_id\r\n";
    lSql += "   left join xam_tag t on t.tag_id = cq.tag_id\r\n" + 
    "   join xam_intake_answer ia on ia.intake_id=i.intake_id and cq.question_id=ia.question_id\r\n" + 
    "\tAND ia.set_id is not distinct from cq.set_id\r\n" + 
    "where i.intake_id = :intake_id ";
    log4j.info("SQL:\r\n"+lSql);
      NamedParameterStatement lStmt =
          new NamedParameterStatement(connection, lSql);
      // Only intake_id and user_id occur as placeholders, so only these two are bound.
      lStmt.setObject("intake_id", pIntakeId);
      lStmt.setObject("user_id", pUserId);
      resultSet = lStmt.executeQuery();
      List<XamAnswer> pojoList = lMapper.mapRersultSetToObject(resultSet, XamAnswer.class);
      return pojoList;
    }
    catch (SQLException e)
    {
      throw new ModelException("Could not get Answers for intake: " + pIntakeId, e);
    }
    finally
    {
      returnConnection(connection);
    }
  }

  /**
   * Returns the questions of a context with their default values but no answer columns, for a
   * subject that has not answered yet.
   */
  public List<XamAnswer> getNewAnswers(Integer pSubjectId, Integer pContextId, Integer pUserId, Integer pMetaId)
    throws ModelException
  {
    ResultSetMapper<XamAnswer> lMapper = new ResultSetMapper<XamAnswer>();
    ResultSet resultSet = null;
    Connection connection = getConnection();
    try
    {
      String lSql = "select \r\n" + 
    " cq.question_id,\r\n" + 
    "       nvl(t.tag::text,'q_'||cq.question_id) tag,\r\n" + 
    "       qt.questiontype_base\r\n" + 
    ",\tCASE \r\n" + 
    "\twhen qt.questiontype_id = QTAUTONUMBER() then xam_intakes.getautonumber(replace(dt.DISPLAYTYPE_FORMAT,'{SUBJECT_ID}',:subject_id::varchar))\r\n" + 
    "\tELSE \r\n" + 
      "";
        // Same default-value choice as in getAnswers: the meta field default, when present, takes
        // precedence over GETDEFAULTVALUE.
        if (pMetaId == null)
          lSql += "\t\treplace(xam_intakes.GETDEFAULTVALUE(cq.DEFAULT_VALUE,:context_id::numeric,:subject_id::numeric,:user_id::numeric), '#', '%')\r\n";
        else
          lSql += "\t\tnvl(amf.default_value::text,replace(xam_intakes.GETDEFAULTVALUE(cq.DEFAULT_VALUE,:context_id::numeric,:subject_id::numeric,:user_id::numeric), '#', '%'))\r\n";
    lSql += "\tEND DEFAULT_VALUE" + 
    " from xam_context_question cq " + 
    "    join xam_displaytype dt on dt.displaytype_id=cq.displaytype_id\r\n" + 
    "     join xam_questiontype qt on dt.questiontype_id = qt.questiontype_id\r\n" + 
    "     join xam_question q ON cq.question_id=q.question_id\r\n";
    // With a meta id only questions in that api meta are kept; the meta_id placeholder exists only
    // then.
    if (pMetaId != null)
      lSql += " join xam_api_meta_fields amf ON q.question_id=amf.question_id AND amf.api_meta_id=:meta_id";
    lSql += "     left join xam_tag t on t.tag_id = cq.tag_id\r\n" + 
    "where cq.context_id = :context_id";
      NamedParameterStatement lStmt =
          new NamedParameterStatement(connection, lSql);
      lStmt.setObject("subject_id", pSubjectId);
      // context_id and user_id go through setInt while subject_id goes through setObject.
      lStmt.setInt("context_id", pContextId);
      lStmt.setInt("user_id", pUserId);
      if (pMetaId != null)
        lStmt.setObject("meta_id", pMetaId);
      resultSet = lStmt.executeQuery();

      List<XamAnswer> pojoList = lMapper.mapRersultSetToObject(resultSet, XamAnswer.class);
      return pojoList;
    }
    catch (SQLException e)
    {
      throw new ModelException("Could not get Answers for subject: " + pSubjectId + ", context: "+ pContextId, e);
    }
    finally
    {
      returnConnection(connection);
    }
  }
    
    /**
     * Loads the choice values of a question whose options come from a named-set query. The
     * question's query definition is checked first, then the values are produced by a database
     * function.
     */
    public List<NamedSetValue> getNamedSetValues(Integer pQuestionId, Integer pSubjectId, Integer pUserId)
    throws SQLException, ModelException
  {
    ResultSetMapper<NamedSetValue> lMapper = new ResultSetMapper<NamedSetValue>();
    ResultSet resultSet = null;
    ResultSet resultSetType = null;
    // Finds the query linked to the question through xam_questionquery.
    String lSqlType = "SELECT q.query_text, q.query_TYPE, q.query_id\r\n" +
  "  FROM xam_query q, xam_questionquery qq\r\n" +
  " WHERE q.query_id = qq.query_id AND qq.question_id = :question_id" ;
    Integer lNdsId = null;
    Connection connection = getConnection();
    try
    {
    NamedParameterStatement lStmtType = new NamedParameterStatement(connection, lSqlType);
    lStmtType.setInt("question_id", pQuestionId);
    resultSetType = lStmtType.executeQuery();
    // A question with no linked query is rejected before any values are fetched.
    if (!resultSetType.next())
        throw new ModelException("invallid named set definition for question: " + pQuestionId);
    lNdsId = resultSetType.getInt("QUERY_ID");
    // Only query type 1 is accepted; any other type ends in ModelException. Only the first linked
    // query row is checked.
    if (resultSetType.getInt("QUERY_TYPE") != 1)
        throw new ModelException("named set definition from JSON not supported (for now)");

    // The language argument of getvalues is fixed to nl; the function's res_id and res_value
    // columns are mapped onto NamedSetValue.
    String lSql = "SELECT res_id, res_value FROM xam_queries.getvalues(:question_id::numeric, :subject_id::numeric, :user_id::numeric, 'nl')";
    if (log4j.isDebugEnabled())
    {
        log4j.debug("question_id: " + pQuestionId);
        log4j.debug("subject_id: " + pSubjectId);
        log4j.debug("user_id: " + pUserId);
    }
    NamedParameterStatement lStmt = new NamedParameterStatement(connection, lSql);
    lStmt.setObject("question_id", pQuestionId);
    lStmt.setObject("subject_id", pSubjectId);
    lStmt.setObject("user_id", pUserId);
    resultSet = lStmt.executeQuery();

    List<NamedSetValue> pojoList = lMapper.mapRersultSetToObject(resultSet, NamedSetValue.class);
      return pojoList;
    }
    catch (SQLException e)
    {
      throw new ModelException("Could not get named set values for question: " + pQuestionId, e);
    }
    finally
    {
      returnConnection(connection);
    }
  }
  
  /**
   * Maps a user name to its ug_id, considering only rows with is_active 1 and type 0.
   */
  public Integer getUserID(String pUsername) throws OperationException
  {
    ResultSet resultSet = null;
    Connection connection = getConnection();
    String lSql = "select u.ug_id from gen_ug u where u.ug_name=:username and u.is_active=1 and u.type=0";
    try
    {
      NamedParameterStatement lStmt = new NamedParameterStatement(connection, lSql);
      lStmt.setString("username", pUsername);
      resultSet = lStmt.executeQuery();
      // The result of next() is not checked; with no matching row the following getInt is expected
      // to raise SQLException, which the catch reports as user not found.
      resultSet.next();
      // JDBC getInt yields 0 for a SQL NULL column.
      return resultSet.getInt("UG_ID");
    }
    catch (SQLException e)
    {
      throw new OperationException("user not found", e);
    }
    finally
    {
      returnConnection(connection);
    }
  }
  
  /**
   * Resolves the internal subject id for a subject type and an external id.
   */
  public Integer getSubjectId(String pSubjectType, Integer pExtId) throws ModelException
  {
    ResultSet resultSet = null;
    Connection connection = getConnection();
    String lSql = "select * from xam_subject s where s.type=:subject_type AND s.ext_id=:ext_id";
    try
    {
      NamedParameterStatement lStmt = new NamedParameterStatement(connection, lSql);
      lStmt.setString("subject_type", pSubjectType);
      lStmt.setObject("ext_id", pExtId);
      resultSet = lStmt.executeQuery();
      // As in getUserID, a missing row is expected to surface as an SQLException from getInt and
      // is reported as subject not found.
      resultSet.next();
      return resultSet.getInt("subject_id");
    }
    catch (SQLException e)
    {
      throw new ModelException("subject not found: " +pSubjectType+","+pExtId, e);
    }
    finally
    {
      returnConnection(connection);
    }
  }
  
  /**
   * Creates an organisation through the vp_organisations.add database function and returns the new
   * id.
   */
  public Integer createOrganisation() throws ModelException
  {
    ResultSet resultSet = null;
    Connection connection = getConnection();
    String lSql = "select p_id, p_result from vp_organisations.add()";
    try
    {
      NamedParameterStatement lStmt = new NamedParameterStatement(connection, lSql);
      resultSet = lStmt.executeQuery();
      resultSet.next();
      // The function reports failure through p_result rather than an SQL error; any non-zero value
      // rolls the transaction back and is put in the exception message.
      if (resultSet.getInt("p_result") != 0)
      {
        connection.rollback();
        throw new ModelException("vp_organisations.add result: "+ resultSet.getInt("p_result"));
      }
      // The commit is explicit, so the new organisation exists for other connections only after
      // this line.
      connection.commit();
      return resultSet.getInt("p_id");
    }
    catch (SQLException e)
    {
      throw new ModelException("organisation not created!", e);
    }
    finally
    {
      returnConnection(connection);
    }
  }
  
  /**
   * Creates a project, links it to pOrgId and pFondsId, and commits these steps together, so a
   * failed update leaves no project without an organisation.
   */
  public Integer createProject(Integer pOrgId, Integer pFondsId) throws ModelException
  {
    ResultSet resultSet = null;
    Integer projId = null;
    Connection connection = getConnection();
    String lSql = "select p_id, p_result from vp_projects.add()";
    try
    {
      NamedParameterStatement lStmt = new NamedParameterStatement(connection, lSql);
      resultSet = lStmt.executeQuery();
      // The add function is expected to return exactly one row with p_id and p_result.
      resultSet.next();
      if (resultSet.getInt("p_result") != 0)
      {
        connection.rollback();
        throw new ModelException("vp_organisations.add result: "+ resultSet.getInt("p_result"));
      }
      // The new id is read before the two updates because both are keyed on it.
      projId = resultSet.getInt("p_id");
      
      // The ::numeric casts convert the bound Integer ids to the column type; a null org id stores
      // null.
      lSql = "UPDATE vp_project SET org_id=:org_id::numeric where proj_id=:proj_id::numeric";
      lStmt = new NamedParameterStatement(connection, lSql);
      lStmt.setObject("org_id", pOrgId);
      lStmt.setObject("proj_id", projId);
      lStmt.executeUpdate();

      lSql = "UPDATE vp_project SET fonds_id=:fonds_id::numeric where proj_id=:proj_id::numeric";
      lStmt = new NamedParameterStatement(connection, lSql);
      lStmt.setObject("fonds_id", pFondsId);
      lStmt.setObject("proj_id", projId);
      lStmt.executeUpdate();
      // Only here are the add and both updates committed, as one transaction.
      connection.commit();

      return projId;
      
    }
    catch (SQLException e)
    {
      throw new ModelException("organisation not created!", e);
    }
    finally
    {
      returnConnection(connection);
    }
  }

    /**
     * Calls create_file_pointer for an intake answer and returns the pointer it yields.
     */
    public Integer getFilepointer(Integer pIntakeAnswerId) throws OperationException
  {
    ResultSet resultSet = null;
    Connection connection = getConnection();
    String lSql = "select p_file_pointer FILE_POINTER from xam_intakes.create_file_pointer(:intake_answer_id)";
    try
    {
      NamedParameterStatement lStmt = new NamedParameterStatement(connection, lSql);
      lStmt.setObject("intake_answer_id", pIntakeAnswerId);
      resultSet = lStmt.executeQuery();
      resultSet.next();
      // Commits after running the function so any rows it wrote are kept; the value is read from
      // the result set after the commit.
      connection.commit();
      return resultSet.getInt("FILE_POINTER");
    }
    catch (SQLException e)
    {
      throw new OperationException("filepointer not found", e);
    }
    finally
    {
      returnConnection(connection);
    }
  }
  
    /**
     * Finds the api meta id for an api definition and fonds.
     */
    public Integer getMetaId(Integer pApiDefId, Integer pFondsId) throws OperationException
  {
    ResultSet resultSet = null;
    Connection connection = getConnection();
    String lSql = "SELECT\r\n" +
  "am.api_meta_id\r\n" +
  "FROM xam_api_def ad\r\n" +
  "JOIN xam_api_meta am ON ad.api_def_id=am.api_def_id AND am.fonds_id IS NOT DISTINCT FROM :fonds_id\r\n" +
  "WHERE ad.api_def_id=:api_def_id";
    try
    {
      NamedParameterStatement lStmt = new NamedParameterStatement(connection, lSql);
      lStmt.setObject("fonds_id", pFondsId);
      lStmt.setObject("api_def_id", pApiDefId);
      if (log4j.isDebugEnabled())
      {
        log4j.debug("fonds_id: "+pFondsId);
        log4j.debug("api_def_id"+pApiDefId);
      }
      resultSet = lStmt.executeQuery();
      // Only the first matching meta row is used; with no row, getInt is expected to raise
      // SQLException, reported as api_meta_id not found.
      resultSet.next();
      connection.commit();
      return resultSet.getInt("API_META_ID");
    }
    catch (SQLException e)
    {
      throw new OperationException("api_meta_id not found", e);
    }
    finally
    {
      returnConnection(connection);
    }
  }
  
    /**
     * Check if given organisation is assigned to project with given fonds id.
     * @param pOrgId id of organisation which has project assigned
     * @param pFondsId id of fonds
     * @return true if there is project assigned with given fonds id
     * @throws OperationException 
     */
  public boolean fondsExistsInProject(Integer pOrgId, Integer pFondsId) throws OperationException
  {
    ResultSet resultSet = null;
    Connection connection = getConnection();
    // Counts non-deleted projects with this organisation and fonds; a count query always returns
    // one row, so next() always has a row to read.
    String lSql = "SELECT count(*) fondscnt FROM vp_project p" +
        " WHERE p.deleted=0" +
        " AND p.org_id=:org_id" +
        " AND p.fonds_id=:fonds_id";

    try
    {
      NamedParameterStatement lStmt = new NamedParameterStatement(connection, lSql);
      lStmt.setObject("fonds_id", pFondsId);
      lStmt.setObject("org_id", pOrgId);
      if (log4j.isDebugEnabled())
      {
        log4j.debug("fonds_id: "+pFondsId);
        log4j.debug("org_id: "+pOrgId);
      }
      resultSet = lStmt.executeQuery();
      resultSet.next();
      // Commits even though this is a read, ending the transaction before the connection returns
      // to the pool.
      connection.commit();
      return resultSet.getInt("fondscnt") > 0;
    }
    catch (SQLException e)
    {
      throw new OperationException("error getting fonds from project", e);
    }
    finally
    {
      returnConnection(connection);
    }
  }

  /**
   * Check if given fonds id exists in table vp_fonds
   * @param pFondsId id of fonds
   * @return true if a non-deleted fonds with given fonds id exists
   * @throws OperationException 
   */
  public boolean fondsExists(Integer pFondsId) throws OperationException
  {
    ResultSet resultSet = null;
    Connection connection = getConnection();
    // count(*) always yields one row, so the unchecked next() is sound here, and a missing fonds
    // gives 0 and thus false.
    String lSql = "SELECT count(*) fondscnt FROM vp_fonds f" +
        " WHERE f.deleted=0" +
        " AND f.fonds_id=:fonds_id";
    try
    {
      NamedParameterStatement lStmt = new NamedParameterStatement(connection, lSql);
      lStmt.setObject("fonds_id", pFondsId);
      if (log4j.isDebugEnabled())
      {
        log4j.debug("fonds_id: "+pFondsId);
      }
      resultSet = lStmt.executeQuery();
      resultSet.next();
      connection.commit();
      return resultSet.getInt("fondscnt") > 0;
    }
    catch (SQLException e)
    {
      throw new OperationException("error getting fonds", e);
    }
    finally
    {
      returnConnection(connection);
    }
  }

    /**
     * Sets the real creation date on a project's history rows whose proj_status is 1000.
     */
    public void setProjectRealCreateDate(Integer pProjId, Date pCreateDate) throws OperationException
  {
    Connection connection = getConnection();
    // No row count is checked, so a project without a status-1000 history row is left unchanged
    // and no error is raised.
    String lSql = "UPDATE vp_project_history ph\r\n" +
    "SET true_date = :createdate\r\n" +
    "WHERE ph.proj_id=:proj_id\r\n" +
    "AND ph.proj_status=1000";

    try
    {
      NamedParameterStatement lStmt = new NamedParameterStatement(connection, lSql);
      lStmt.setObject("proj_id", pProjId);
      // The java.sql.Date is bound as is; a null date writes null into true_date.
      lStmt.setObject("createdate", pCreateDate);
      lStmt.executeUpdate();
      connection.commit();
    }
    catch (SQLException e)
    {
      throw new OperationException("error updating create date of project "+pProjId, e);
    }
    finally
    {
      returnConnection(connection);
    }
  }
}
