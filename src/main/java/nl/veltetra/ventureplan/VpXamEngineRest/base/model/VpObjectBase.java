/*
 * Shared base for subject objects: it loads a subject's answers through VentureplanModelFactory
 * and flattens them into a map keyed by lower-cased tag, which subclasses' getAnswerMap builds on.
 * Subclasses supply getSubjectId and getContextId, and the answer list is fetched once and then
 * reused for later calls on the same instance. Long-text answers are read from files in a
 * two-level folder tree derived from the file name, and set answers are grouped into lists of row
 * maps by recursive processing. save hands the new answers and this object to SubjectProcessor.
 */
package nl.veltetra.ventureplan.VpXamEngineRest.base.model;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import nl.veltetra.ventureplan.VpXamEngineRest.base.SubjectProcessor;
import nl.veltetra.ventureplan.VpXamEngineRest.base.VentureplanModelFactory;
import nl.veltetra.ventureplan.VpXamEngineRest.base.VentureplanObject;
import nl.veltetra.xam.base.model.ModelException;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.ExceptionUtil;
import nl.knowledgeplaza.util.FileUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.StringUtil;

import org.apache.log4j.Logger;

abstract public class VpObjectBase implements VentureplanObject {
	private static final long	serialVersionUID	= 1L;
	private static Logger		log4j				= Log4jUtil.createLogger();
	/**
	 * Per-instance cache; null means not yet loaded. Nothing here clears it, so once filled, later
	 * calls return the same list even for a different pUserId or pMetaId, and save does not
	 * refresh it.
	 */
	protected List<XamAnswer>	iAnswer				= null;
	protected VentureplanModelFactory iVMF					= new VentureplanModelFactory();

	@Override
	public List<XamAnswer> getAnswers(Integer pUserId, Integer pMetaId) throws ModelException {
		if (iAnswer != null) {
			return iAnswer;
		}
		// A null subject id means the object has no stored subject yet, so blank answers are
		// requested instead, still passing that null id.
		if (getSubjectId() == null) {
			// We have a new object. Get empty answers.
			iAnswer = iVMF.getNewAnswers(getSubjectId(), getContextId(), pUserId, pMetaId);
			return iAnswer;
		}
		iAnswer = iVMF.getAnswers(getSubjectId(), getContextId(), pUserId, pMetaId);
		return iAnswer;
	}

	/**
	 * Answers are written in list order, so when two answers share a lower-cased tag the later one
	 * wins.
	 */
	protected void getAnswerMapBase(Integer pUserId, Map<String, Object> pMap, Integer pMetaId) throws ModelException {
		// Add answers
		for (XamAnswer answer : getAnswers(pUserId, pMetaId)) {
			// Add basic answers
			processAnswer(pUserId, pMap, answer);
		}
	}

	/**
	 * Writes one answer into pMap under its lower-cased tag, choosing the value shape by the
	 * answer's base type. Later answers with the same tag overwrite earlier ones.
	 */
	private void processAnswer(Integer pUserId, Map<String, Object> pMap, XamAnswer answer) throws ModelException {
		if (answer.getBase() == null) {
			// No base? No pretty results!
			pMap.put(answer.getTag().toLowerCase(), answer.getAnswerText());
			return;
		}
		switch (answer.getBase()) {
			case "txt" :
				pMap.put(answer.getTag().toLowerCase(), answer.getAnswerText());
				break;
			case "ltxt" :
				// The name is the intake answer file plus the fixed "_xam_intake_answer" suffix;
				// DD_TEXT_FILE_PATH is used as the base folder as is.
				String filename = answer.getIntakeAnswerFile() + "_xam_intake_answer";
				String basePath = ConfigurationProperties.get().get("DD_TEXT_FILE_PATH");
				File lPath = getTextFile(basePath, filename);
				String lContent = "";
				// A missing file is not an error: the tag still gets an entry, holding the empty
				// string.
				if (!lPath.exists()) {
					// File does not exists yet, be lenient
					if (log4j.isDebugEnabled()) {
						log4j.debug("File does not exist: " + lPath.getAbsolutePath());
					}
				} else {
					try {
						if (log4j.isDebugEnabled()) {
							log4j.debug("Actually reading " + lPath.getAbsolutePath());
						}
						lContent = FileUtil.readIntoString(lPath);
					} catch (FileNotFoundException e) {
						log4j.error(ExceptionUtil.describe(e));
					} catch (IOException e) {
						// Any other read failure aborts the whole map build.
						throw new ModelException(e);
					}
				}
				pMap.put(answer.getTag().toLowerCase(), lContent);
				break;
			case "date" :
				pMap.put(answer.getTag().toLowerCase(), answer.getAnswerDate());
				break;
			case "sel" :
				// A TreeMap gives a sorted key order, "id" then "text".
				Map<String, Object> lSelAnswer = new TreeMap<>();
				lSelAnswer.put("id", answer.getAnswerNumber());
				lSelAnswer.put("text", answer.getAnswerText());
				pMap.put(answer.getTag().toLowerCase(), lSelAnswer);
				break;
			case "num" :
				pMap.put(answer.getTag().toLowerCase(), answer.getAnswerNumber());
				break;
			case "set" :
				List<Map<String, Object>> lVals = new ArrayList<>();
				// Set rows are the answers of the member questions whose set id is this question.
				List<XamAnswer> lSetAnswer = getSetAnswers(answer.getQuestionId(), pUserId);
				// Prepare set-result
				Map<Integer, Map<String, Object>> lTmpSet = new HashMap<>();
				// With no set answers the tag gets no entry in pMap at all, not even an empty
				// list.
				if (lSetAnswer == null) {
					break;
				}
				for (XamAnswer sa : lSetAnswer) {
					Map<String, Object> lSetVal = null;
					// Member answers are grouped by set sequence, and each row map is filled by
					// the same processAnswer, so a set nested in a set becomes a list inside a
					// row.
					if (lTmpSet.containsKey(sa.getSetSequence())) {
						lSetVal = lTmpSet.get(sa.getSetSequence());
					} else {
						lSetVal = new TreeMap<>();
						lTmpSet.put(sa.getSetSequence(), lSetVal);
					}
					processAnswer(pUserId, lSetVal, sa);
				}
				// Now build the actual set-structure
				for (Map.Entry<Integer, Map<String, Object>> entry : lTmpSet.entrySet()) {
					Map<String, Object> val = entry.getValue();
					val.put("row", entry.getKey());
					lVals.add(val);
				}
				// Unlike every other branch, the set's own tag is used without lower-casing.
				pMap.put(answer.getTag(), lVals);
				break;
			default :
				// unknown base? Add text!
				pMap.put(answer.getTag().toLowerCase(), answer.getAnswerText());
		}
	}

	private List<XamAnswer> getSetAnswers(Integer pQuestionId, Integer pUserId) throws ModelException {
		return iVMF.getAnswers(getSubjectId(), getContextId(), pUserId, pQuestionId, null);
	}

	@Override
	public Integer save(Map<String, Object> pNewAnswers, Integer pUserId) throws ModelException {
		SubjectProcessor lSP = new SubjectProcessor();
		lSP.updateAnswer(this, pNewAnswers, pUserId);
		return lSP.saveSubject(this, getContextId(), pUserId);
	}

	@Override
	public File getTextFile(String pBaseFolder, String pFilename) {
		String lFilenameEssence = determineFilenameEssence(pFilename);
		// Precondition: the essence must have at least 3 characters, otherwise
		// IllegalArgumentException.
		if (lFilenameEssence.length() < 3) {
			throw new IllegalArgumentException("Filename essenence length must be >= 3: " + pFilename);
		}
		String lPathname = pBaseFolder + lFilenameEssence.substring(0, 1) + File.separator + lFilenameEssence
				.substring(1, 2) + File.separator + pFilename;
		File lPath = new File(lPathname);
		return lPath;
	}

	private String determineFilenameEssence(String filename) {
		// Lower-cases first, so the filter alphabet needs only lower-case letters and digits.
		return StringUtil.filter(filename.toLowerCase(), "abcdefghijklmnopqrtsuvwxyz1234567890");
	}

}
