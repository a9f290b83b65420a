/*
 * Stores a subject's form answers in the database as an intake, then runs the database routines
 * that follow from it. updateAnswer copies request values onto the subject's answer objects and
 * keeps large texts in a shared map. saveSubject then creates the subject if needed, opens an
 * intake, stages the changed answers in XAM_TMP_ANSWER, processes the intake, writes the kept
 * large texts to files, links the intake and evaluates rules. Large texts reach disk only when
 * updateAnswer runs on the same instance before saveSubject. Each database step borrows a pooled
 * connection, commits its own work and returns the connection in a finally block.
 */
package nl.veltetra.ventureplan.VpXamEngineRest.base;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import nl.veltetra.XAMEngineRest.RestUtils;
import nl.veltetra.ventureplan.VpXamEngineRest.base.model.XamAnswer;
import nl.veltetra.xam.base.model.ModelException;
import nl.veltetra.xam.engine.OperationException;
import nl.veltetra.xam.engine.XamEngine;
import nl.veltetra.xam.engine.sql.JdbcBase;
import nl.veltetra.xam.engine.sql.NamedParameterStatement;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.FileUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.pool.JdbcConnectionPoolFactory;

import org.apache.log4j.Logger;

public class SubjectProcessor extends JdbcBase {

	XamEngine iXE = null;
	
	private static Logger log4j = Log4jUtil.createLogger();
	
	/**
	 * Maps question id to the raw text of an "ltxt" answer. updateAnswer fills it, and
	 * saveLargeText reads it once the intake answers exist.
	 */
	private Map<Integer,String> iLargeTexts = null; 
	/**
	 * Sets the inherited pool fields from the configured pool name, so later getConnection and
	 * returnConnection calls use that pool.
	 */
	public SubjectProcessor() {
		
		this.iJdbcPool = ConfigurationProperties.get().get("xam.jdbcPoolName");
		
		this.iJdbcConnectionPool =
		JdbcConnectionPoolFactory.getConnectionPool(
			this.iJdbcPool);

		iLargeTexts = new HashMap<>();
		iXE = new XamEngine();
	}
	
	/**
	 * The steps run in a fixed order. The intake needs a subject id, processing needs the staged
	 * answers, and large texts are matched against the intake's stored answers. OperationException
	 * from the staging or processing steps is rethrown as ModelException. The return value is
	 * always 0.
	 */
	public int saveSubject(VentureplanObject pSubject, Integer pContextId, Integer pUserId) throws ModelException {
		
		try {
			// A subject without an id is created in the database first, because createIntake
			// passes getSubjectId to the intake call.
			if (pSubject.getSubjectId() == null) {
				log4j.info("Create db object for :" + pSubject);
				pSubject.create();				
			}
			
			Integer lIntakeId = createIntake(pSubject, pUserId);
			saveAnswers(pSubject, lIntakeId, pContextId, pUserId); 

			process(lIntakeId, pUserId);
			saveLargeText(pSubject, lIntakeId, pUserId);
				
			setExtIntake( pSubject, lIntakeId);
			runRules(pSubject, lIntakeId, pUserId);
				
		} catch (OperationException e) {
			log4j.error("Error saving subject", e);
			throw new ModelException(e);
		}
		
		return 0;
	}

	/**
	 * For each kept large text, finds the first intake answer with the same question id and asks
	 * for that answer's file pointer. It writes the text to a file named
	 * "<pointer>_xam_intake_answer", placed by the subject under DD_TEXT_FILE_PATH. For example,
	 * pointer 42 gives "42_xam_intake_answer". Texts whose question has no intake answer are
	 * skipped.
	 */
	private void saveLargeText(VentureplanObject pSubject, Integer pIntakeId, Integer pUserId) throws ModelException {
		VentureplanModelFactory lVMF = new VentureplanModelFactory();
		List<XamAnswer> answers = lVMF.getIntakeAnswers(pIntakeId, pUserId);
		for (Map.Entry<Integer,String> text : iLargeTexts.entrySet()) {
			Optional<XamAnswer> lPossibleAnswer = answers.stream().filter( a -> a.getQuestionId() == text.getKey().intValue()).findFirst();
			if (lPossibleAnswer.isPresent()) {

				try {
					Integer filePointer  = lVMF.getFilepointer( lPossibleAnswer.get().getIntakeAnswerId());
					
					String filename =  filePointer +"_xam_intake_answer";
					String basePath = ConfigurationProperties.get().get("DD_TEXT_FILE_PATH");
					File lPath = pSubject.getTextFile( basePath, filename);
					
					// Creates any missing directories on the path so that the write can open the
					// file.
					lPath.getParentFile().mkdirs();
					FileUtil.writeToFile(lPath, false, text.getValue());
				} catch (OperationException e) {
					throw new ModelException(e);
				}
				
			}
		}

	}

	/**
	 * Calls ext_set_intake with the context id, the subject's getID value (not its subject id) and
	 * the intake id. P_RESULT is read from the first row only to be logged.
	 */
	private void setExtIntake(VentureplanObject pSubject, Integer pIntakeId) throws ModelException {
		String lSql = "SELECT P_RESULT FROM xam_forms.ext_set_intake(:context_id::numeric,:p_id::numeric,:intake_id::numeric)";
		ResultSet resultSet = null;
		Connection connection = getConnection();
		try (NamedParameterStatement lStmt = new NamedParameterStatement(connection, lSql)) {
			lStmt.setObject("intake_id", pIntakeId);
			lStmt.setObject("context_id", pSubject.getContextId());
			lStmt.setObject("p_id", pSubject.getID());
			resultSet = lStmt.executeQuery();
			resultSet.next(); 

			log4j.info("result: "+resultSet.getInt("P_RESULT"));
			connection.commit();
			
		} catch (SQLException e) {
			throw new ModelException("Error in executing set ext id", e);
		} finally {
			returnConnection(connection);
		}

		
	}
	/**
	 * Evaluates rules for the intake and the subject, with the last two arguments passed as null.
	 * As in the other calls, P_RESULT is only logged.
	 */
	private void runRules(VentureplanObject pSubject, Integer pIntakeId, Integer pUserId) throws ModelException {
		String lSql = 
		"SELECT P_RESULT FROM xam_rules.evaluate(:intake_id::numeric,\r\n"
		+ "\t\t\t\t\t\t\t\t\t\t\t\t:subject_id::numeric,\r\n"
		+ "\t\t\t\t\t\t\t\t\t\t\t\tnull::numeric, \r\n"
		+ "\t\t\t\t\t\t\t\t\t\t\t\tnull::numeric)";
		ResultSet resultSet = null;
		Connection connection = getConnection();
		try (NamedParameterStatement lStmt = new NamedParameterStatement(connection, lSql)) {
			lStmt.setObject("intake_id", pIntakeId);
			lStmt.setObject("subject_id", pSubject.getSubjectId());
			resultSet = lStmt.executeQuery();
			resultSet.next(); 

			log4j.info("result: "+resultSet.getInt("P_RESULT"));
			connection.commit();
			
		} catch (SQLException e) {
			throw new ModelException("Error in executing rules", e);
		} finally {
			returnConnection(connection);
		}

		
	}
	/**
	 * Calls INTAKEADDEDIT with a null first argument, the subject's context and subject id, and
	 * the subject id looked up for the user as "USER". It returns P_INTAKE_ID from the first row
	 * after committing.
	 */
	private Integer createIntake(VentureplanObject pSubject, Integer pUserId) throws ModelException {
		String lSql = 
"SELECT P_INTAKE_ID, P_RESULT FROM xam_intakes.INTAKEADDEDIT(null,\r\n"
+ "\t\t\t\t\t:context_id::numeric, \r\n"
+ "\t\t\t\t\t:subject_id::numeric, \r\n"
+ "\t\t\t\t\t:curr_subject_id::numeric, \r\n"
+ "\t\t\t\t\tNULL,\r\n"
+ "\t\t\t\t\t0)";
		ResultSet resultSet = null;
		Connection connection = getConnection();
		VentureplanModelFactory lVMF =new VentureplanModelFactory();
		try (NamedParameterStatement lStmt = new NamedParameterStatement(connection, lSql)) {
			lStmt.setObject("context_id", pSubject.getContextId());
			lStmt.setObject("subject_id", pSubject.getSubjectId());
			lStmt.setObject("curr_subject_id", lVMF.getSubjectId("USER",pUserId));
			resultSet = lStmt.executeQuery();
			resultSet.next(); 

			log4j.info("result: "+resultSet.getInt("P_RESULT"));
			log4j.info("IntakeId: "+resultSet.getInt("P_INTAKE_ID"));
			connection.commit();
			return resultSet.getInt("P_INTAKE_ID");
			
		} catch (SQLException e) {
			throw new ModelException("Error in processing", e);
		} finally {
			returnConnection(connection);
		}

	}

	/**
	 * Stages only dirty answers, each with a null set sequence, and writes them all in one batch.
	 * A question id of 0 throws before anything is written, so none of that subject's answers are
	 * stored. ModelException from getAnswers is wrapped as OperationException.
	 */
	private void saveAnswers(VentureplanObject pSubject, Integer pIntakeId, Integer pContextId, Integer pUserId) throws OperationException {
		List<TmpAnswer> lTmpAnswers = new ArrayList<>();
		
		try {
			for (XamAnswer lAnswer : pSubject.getAnswers(pUserId, null)) {
				if (lAnswer.getQuestionId() == 0) {
					throw new OperationException("question id 0 for answer: "+ lAnswer);
				}
				
				log4j.info("-- field id: "+lAnswer.getQuestionId());
				log4j.info("-- is dirty: "+lAnswer.isDirty());

				if (lAnswer.isDirty()) {
					String answer = lAnswer.getNewValue();
					String answerElse = lAnswer.getNewAnswerElse();
					log4j.info("!!!NEW ANSWER tag: "+lAnswer.getTag()+"="+answer+"["+answerElse+"]");
					
					TmpAnswer lTmpAnswer = new TmpAnswer(pIntakeId, answer, answerElse, null,lAnswer.getQuestionId());
					
					lTmpAnswers.add(lTmpAnswer);
				}
			}
			createTmpAnswers( lTmpAnswers);
		} catch (ModelException e) {
			throw new OperationException(e);
		}
	}
	
	/**
	 * Runs process_intake on the staged answers of the intake, with two zero arguments, and
	 * returns its P_RESULT. saveSubject does not use that value.
	 */
	private int process(Integer pIntakeId, Integer pUserID) throws OperationException {
		ResultSet resultSet = null;
		Connection connection = getConnection();
		String lSql = 
		"select P_RESULT FROM xam_intakes.process_intake(:intake_id::numeric,0, 0)";
		try (NamedParameterStatement lStmt = new NamedParameterStatement(connection, lSql)) {
			lStmt.setInt("intake_id", pIntakeId);
			resultSet = lStmt.executeQuery();
			resultSet.next(); 

			log4j.info("result: "+resultSet.getInt("P_RESULT"));
			connection.commit();
			return resultSet.getInt("P_RESULT");
			
		} catch (SQLException e) {
			throw new OperationException("Error in processing", e);
		} finally {
			returnConnection(connection);
		}
	}

	/**
	 * All rows go through one reused statement as a single batch with one commit, so an
	 * SQLException stores none of them. answer_else takes answerElse when kp_util.is_empty returns
	 * 0 for it. Otherwise it takes the second "^^" element of answer. For example, answer
	 * "3^^other" stores "3" as the answer and, in the fallback case, "other" as answer_else.
	 */
	private void createTmpAnswers(List<TmpAnswer> pAnswers) throws OperationException {
		Connection connection = getConnection();
		
		// answers may hold "value^^else" pairs; both parts are cut to 256 characters
		String lSql = "INSERT INTO XAM_TMP_ANSWER\r\n"
				+ "\t(intake_id, answer, answer_else, set_sequence, question_id)\r\n"
				+ "VALUES \r\n"
				+ "\t(\t\r\n"
				+ "\t\t:intake_id,\r\n"
				+ "\t\tkp_util.list_element(substr(:answer,1,256), 1,'^^'),\r\n"
				+ "\t\tcase when kp_util.is_empty(:answerElse) = 0 \r\n"
				+ "\t\t\tthen substr(:answerElse,1,256)\r\n"
				+ "\t\t\telse kp_util.list_element(substr(:answer,1,256), 2,'^^')\r\n"
				+ "\t\tend,\r\n"
				+ "\t\t:set_sequence, \r\n"
				+ "\t\t:question_id\r\n"
				+ "\t)";

		try (NamedParameterStatement lStmt = new NamedParameterStatement(connection, lSql)) {
			
			for (TmpAnswer lTmpAnswer : pAnswers) {
				
				lStmt.setInt("intake_id", lTmpAnswer.getIntakeId());
				lStmt.setString("answer", lTmpAnswer.getAnswer());
				lStmt.setString("answerElse", lTmpAnswer.getAnswerElse());
				lStmt.setObject("set_sequence", lTmpAnswer.getSetSequence());
				lStmt.setInt("question_id", lTmpAnswer.getQuestionId());
				
				lStmt.addBatch();
			}
			lStmt.executeBatch();
			connection.commit();
			
		} catch (SQLException e) {
			throw new OperationException("Could not create answer" , e);
		} finally {
			returnConnection(connection);
		}
	}

	/**
	 * Returns UG_ID from the first row of gen_ug with exactly this name, is_active 1 and type 0.
	 */
	public Integer getUserID(String pUsername) throws OperationException {
		ResultSet resultSet = null;
		Connection connection = getConnection();
		String lSql = "select u.ug_id from gen_ug u where u.ug_name=:username and u.is_active=1 and u.type=0";
		try (NamedParameterStatement lStmt = new NamedParameterStatement(connection, lSql)) {
			lStmt.setString("username", pUsername);
			resultSet = lStmt.executeQuery();
			resultSet.next(); 


			return resultSet.getInt("UG_ID");
			
		} catch (SQLException e) {
			throw new OperationException("user not found", e);
		} finally {
			returnConnection(connection);

		}
	}

	/**
	 * Applies a request body, keyed by answer tag, to the subject's answers fetched for its meta
	 * id. It only sets new values. Whether an answer counts as dirty, and so is saved, is decided
	 * by the answer objects.
	 */
	public void updateAnswer(VentureplanObject pSubject, Map<String, Object> pBody, Integer pUserId) throws ModelException {
		List<XamAnswer> lAnswers =  pSubject.getAnswers(pUserId,pSubject.getMeta());

		
		// For a new subject, every answer with a non-null default starts with it, even an empty
		// one. Values in the body then override these defaults.
		if( pSubject.getSubjectId() == null) {
			for (XamAnswer lAnswer : lAnswers) {
				if (lAnswer.getDefaultValue() != null) {
					lAnswer.setNewValue( lAnswer.getDefaultValue() );

				}
			}
		}
		for (XamAnswer lAnswer : lAnswers) {
			log4j.info("Updating TAG="+lAnswer.getTag() + " has anser "+pBody.containsKey(lAnswer.getTag()));
			// A tag missing from the body gets its default only when nothing is stored yet as a
			// date, number or text and the default is non-empty. Otherwise the answer is left as
			// it is.
			if (!pBody.containsKey(lAnswer.getTag())) {
				if (	lAnswer.getAnswerDate() == null && 
						lAnswer.getAnswerNumber() == null && 
						lAnswer.getAnswerText() == null && 
						lAnswer.getDefaultValue() != null && 
						!lAnswer.getDefaultValue().isEmpty()) {
					log4j.info("SET DEFAULT value to "+lAnswer.getDefaultValue());
					lAnswer.setNewValue(lAnswer.getDefaultValue());
				}
				
				continue;
			}
			
			log4j.info("Updating TAG="+lAnswer.getTag());

			Object lNewAnswer = pBody.get(lAnswer.getTag());
			// The key "<tag>_txt" holds the accompanying free text. It is read here but only used
			// for plain "sel" values.
			Object lNewAnswerElse = pBody.get(lAnswer.getTag()+"_txt");
			
			// An answer without a base is stored as a string, and a null in the body clears it to
			// "". This happens before the null check below.
			if (null == lAnswer.getBase()) {
				log4j.debug("setting answer object with unkown base: "+ lNewAnswer);
				if (lNewAnswer == null) {
					lAnswer.setNewValue("");
				} else {
					lAnswer.setNewValue(lNewAnswer.toString());				
				}
				continue;
			}
			
			// Answers with base "set" are never changed from the body.
			if ( lAnswer.getBase().equals("set") ) continue;
			
			log4j.debug("setting answer object: "+ lNewAnswer);
			// For typed bases, an explicit null in the body leaves the current value unchanged.
			if ( lNewAnswer==null ) continue;
			
			
			// A base not listed below is ignored without an error.
			switch(lAnswer.getBase()) {
				case "date" : lAnswer.setNewValue(RestUtils.convertFromIsoDate(lNewAnswer.toString())); break;
			
				case "num" : lAnswer.setNewValue(lNewAnswer.toString()); break;
				
				// A plain value sets the answer, with "<tag>_txt" as the else text. A map supplies
				// both parts from "id" and "text": {"id":5,"text":"other"} gives value "5" and
				// else text "other". A map value without "id" throws NullPointerException.
				case "sel" : 
					if ( ! (lNewAnswer instanceof Map)) {
						lAnswer.setNewValue(lNewAnswer.toString());
						if (lNewAnswerElse != null) {
							lAnswer.setNewValueElse(lNewAnswerElse.toString());						
						}
					} else {
						@SuppressWarnings("unchecked")
						Map<String,Object> sub = (Map<String, Object>) lNewAnswer;
						Object subAnswer = sub.get("id");
						Object subAnswerElse = sub.get("text");
						
						lAnswer.setNewValue(subAnswer.toString());
						if (subAnswerElse != null) {
							lAnswer.setNewValueElse(subAnswerElse.toString());
						}
						
					}
					
					break;
	
				case "txt" : lAnswer.setNewValue(lNewAnswer.toString()); break;
				
				// large texts are also written to a file after the intake is processed
				case "ltxt" : lAnswer.setNewValue(lNewAnswer.toString()); iLargeTexts.put(lAnswer.getQuestionId(), lNewAnswer.toString()); break;
			}
		}
		
	}
	
    /**
     * Row for XAM_TMP_ANSWER staged by saveAnswers and written by createTmpAnswers.
     */
    public class TmpAnswer {

		private Integer intakeId;
		
		private String answer;
		
		private String answerElse;
		
		/**
		 * saveAnswers always passes null here, and createTmpAnswers binds it with setObject.
		 */
		private Integer setSequence; 
		
		private Integer questionId;

		public TmpAnswer(Integer pIntakeId, String pAnswer, String pAnswerElse, Integer pSetSequence, Integer pQuestionId) {
			intakeId		=	pIntakeId;
			answer			=	pAnswer;
			answerElse 		=	pAnswerElse;
			setSequence 	=	pSetSequence;
			questionId 		= 	pQuestionId;
		}

		/**
		 * @return the intakeId
		 */
		public Integer getIntakeId() {
			return intakeId;
		}

		/**
		 * @param pIntakeId the intakeId to set
		 */
		public void setIntakeId(Integer pIntakeId) {
			this.intakeId = pIntakeId;
		}

		/**
		 * @return the answer
		 */
		public String getAnswer() {
			return answer;
		}

		/**
		 * @param pAnswer the answer to set
		 */
		public void setAnswer(String pAnswer) {
			this.answer = pAnswer;
		}

		/**
		 * @return the answerElse
		 */
		public String getAnswerElse() {
			return answerElse;
		}

		/**
		 * @param pAnswerElse the answerElse to set
		 */
		public void setAnswerElse(String pAnswerElse) {
			this.answerElse = pAnswerElse;
		}

		/**
		 * @return the setSequence
		 */
		public Integer getSetSequence() {
			return setSequence;
		}

		/**
		 * @param pSetSequence the setSequence to set
		 */
		public void setSetSequence(Integer pSetSequence) {
			this.setSequence = pSetSequence;
		}

		/**
		 * @return the questionId
		 */
		public Integer getQuestionId() {
			return questionId;
		}

		/**
		 * @param pQuestionId the questionId to set
		 */
		public void setQuestionId(Integer pQuestionId) {
			this.questionId = pQuestionId;
		}
	}
	
}
