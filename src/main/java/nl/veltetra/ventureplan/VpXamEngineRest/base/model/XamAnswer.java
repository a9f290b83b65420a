package nl.veltetra.ventureplan.VpXamEngineRest.base.model;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import nl.veltetra.ventureplan.VpXamEngineRest.base.VentureplanModelFactory;
import nl.veltetra.xam.base.ModelFactory;
import nl.veltetra.xam.base.model.ModelException;
import nl.veltetra.xam.base.model.NamedSetValue;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

@Entity
@Table(name = "xam_intake_answer_actual")
public class XamAnswer {
    private static Logger             log4j    = Log4jUtil.createLogger();

    @Id
    @Column(name = "intake_answer_id")
    private             int           intakeAnswerId;
    
    @Column(name = "question_id")
    private             int           questionId;
    
    @Column(name = "answer_text")
    private             String        answerText;
    
    @Column(name = "answer_number")
    private             BigDecimal    answerNumber;
    
    @Column(name = "answer_date")
    private             Date          answerDate;

    @Column(name = "tag")
    private             String        tag;
    
    @Column(name = "questiontype_base")
    private             String        base;
    
    @Column(name = "set_id")
    private             Integer       setId;
    
    @Column(name = "set_sequence")
    private             Integer       setSequence;
    
    @Column(name = "default_value")
    private             String        defaultValue;
    
    @Column(name = "intake_answer_file")
    private             Integer       intakeAnswerFile;
    
    /**
     * Set to true by setNewValue, so any call to it, even with null, marks the answer as changed.
     */
    @Transient
    private             boolean       dirty    = false;

    @Transient
    private             String        newValue = null;

    @Transient
    private             String        newValueElse = null;
    
    /**
     * Passed as the subject to the named-set lookup in getSelAnswerElse; null looks up without a
     * subject.
     */
    @Transient
    private             Integer       iSubjectId     = null;

    @Transient
    private             ModelFactory          iMF = new ModelFactory();

    @Transient
    private             VentureplanModelFactory iVMF = new VentureplanModelFactory();
    

	
	/**
	 * @return the intakeAnswerId
	 */
	public int getIntakeAnswerId() {
		return intakeAnswerId;
	}
	/**
	 * @param pIntakeAnswerId the intakeAnswerId to set
	 */
	public void setIntakeAnswerId(int pIntakeAnswerId) {
		this.intakeAnswerId = pIntakeAnswerId;
	}
	/**
	 * @return the questionId
	 */
	public int getQuestionId() {
		return questionId;
	}
	/**
	 * @param pQuestionId the questionId to set
	 */
	public void setQuestionId(int pQuestionId) {
		this.questionId = pQuestionId;
	}
	/**
	 * @return the answerText
	 */
	public String getAnswerText() {
		return answerText;
	}
	/**
	 * @param pAnswerText the answerText to set
	 */
	public void setAnswerText(String pAnswerText) {
		this.answerText = pAnswerText;
	}
	/**
	 * @return the answerNumber
	 */
	public BigDecimal getAnswerNumber() {
		return answerNumber;
	}
	/**
	 * @param pAnswerNumber the answerNumber to set
	 */
	public void setAnswerNumber(BigDecimal pAnswerNumber) {
		this.answerNumber = pAnswerNumber;
	}
	/**
	 * @return the answerDate
	 */
	public Date getAnswerDate() {
		return answerDate;
	}
	/**
	 * @param pAnswerDate the answerDate to set
	 */
	public void setAnswerDate(Date pAnswerDate) {
		this.answerDate = pAnswerDate;
	}
	
	/**
	 * @return the tag
	 */
	public String getTag() {
		// Throws NullPointerException when the tag column is null; callers get the tag in lower
		// case, whatever case is stored.
		return tag.toLowerCase();
	}
	/**
	 * @param pTag the tag to set
	 */
	public void setTag(String pTag) {
		this.tag = pTag;
	}
	/**
	 * @return the base
	 */
	public String getBase() {
		return base;
	}
	/**
	 * @param pBase the base to set
	 */
	public void setBase(String pBase) {
		this.base = pBase;
	}
	/**
	 * @return the setId
	 */
	public Integer getSetId() {
		return setId;
	}
	/**
	 * @param pSetId the setId to set
	 */
	public void setSetId(Integer pSetId) {
		this.setId = pSetId;
	}
	/**
	 * @return the defaultValue
	 */
	public String getDefaultValue() {
		return defaultValue;
	}
	/**
	 * @param pDefaultValue the defaultValue to set
	 */
	public void setDefaultValue(String pDefaultValue) {
		this.defaultValue = pDefaultValue;
	}
	/**
	 * @return the dirty
	 */
	public boolean isDirty() {
		return dirty;
	}
	/**
	 * @param pDirty the dirty to set
	 */
	public void setDirty(boolean pDirty) {
		this.dirty = pDirty;
	}
	/**
	 * @return the newValue
	 */
	public String getNewValue() {
		return newValue;
	}
	/**
	 * @param pNewValue the newValue to set
	 */
	public void setNewValue(String pNewValue) {
		// Flagged before storing, so a value equal to the current answer still counts as an edit.
		this.dirty = true; 
		this.newValue = pNewValue;
	}
	
	
	
	/**
	 * @return the newValueElse
	 */
	public String getNewValueElse() {
		return newValueElse;
	}
	
	/**
	 * @param pNewValueElse the newValueElse to set
	 */
	public void setNewValueElse(String pNewValueElse) {
		// Unlike setNewValue, this does not set dirty.
		this.newValueElse = pNewValueElse;
	}
	
	/**
	 * @return the iSubject
	 */
	public Integer getSubjectId() {
		return iSubjectId;
	}
	/**
	 * @param pSubjectId the iSubject to set
	 */
	public void setISubject(Integer pSubjectId) {
		this.iSubjectId = pSubjectId;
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
	 * Returns the new answer for the ELSE value field when it needs to overwritten
	 * @return
	 * @throws ModelException
	 */
	public String getNewAnswerElse() throws ModelException {
		// Only "sel" answers produce an ELSE value; txt, num, date and any other base return null.
		String retVal = null;
		
		// A switch on a null string would throw NullPointerException, so a missing base is handled
		// here first.
		if (this.base == null)
		{
			return null;
		}
		
		switch(this.base)
		{
			case "txt":
				break;
			case "num":
				break;
			case "date":
				break;
			case "sel":
				retVal = getSelAnswerElse();
				break;
		}
		return retVal;
		
	}

	
	
	/**
	 * Gets the new answer for the ELSE value field, when it needs to overwritten
	 * @return
	 * @throws ModelException 
	 */
	private String getSelAnswerElse() throws ModelException {
		
		log4j.info("getSelAnswerElse called: question_id=" + this.questionId + ", new value=" + this.getNewValue());
		
		// An empty or absent new value clears the ELSE value instead of looking anything up.
		if ((this.getNewValue() == null) || (this.getNewValue().isEmpty()))
		{
			return null;
		}
		else
		{
			// An explicitly set ELSE value wins over the named-set lookup.
			if (getNewValueElse() != null)
			{
				return getNewValueElse();
			}
			try
			{
				// For sel questions the new value is the id of a named-set entry, e.g. "12"
				// selects the entry whose id is 12.
				Integer lNewAnswerNum = Integer.parseInt(getNewValue());
				Integer lSubjectId = null;
				if (iSubjectId != null)
				{
					lSubjectId = iSubjectId;
				}
				// Named-set values are looked up per question and, when known, per subject.
				List<NamedSetValue> lVals = iVMF.getNamedSetValues(this.questionId, lSubjectId, null);  
				
				if (lVals != null)
				{
					Optional<NamedSetValue> lVal = lVals.stream()
							.filter( val -> val.getId().equals(lNewAnswerNum) )
							.findFirst();
					
					if (lVal.isPresent())
					{
						return lVal.get().getValue();
					}
				}
			}
			catch (NumberFormatException e)
			{
				// A non-numeric new value such as "abc" is reported as a model error rather than
				// returning null.
				throw new ModelException("New value not a integer");
			}
			catch (SQLException e)
			{
				throw new ModelException(e);
			}
		}
		
		// nothing found, fall back to the else value
		return getNewValueElse();
	}
	
	
	@Override
	public String toString() {
		// newValueElse, setSequence and the subject id are not included in the output.
		return "Answer [intakeAnswerId=" + this.intakeAnswerId + ", questionId=" + questionId + ", answerText=" + answerText
				+ ", answerNumber=" + answerNumber + ", answerDate=" + answerDate + ", tag=" + tag + ", base=" + base
				+ ", setId=" + setId + ", defaultValue=" + defaultValue + ", dirty=" + dirty + ", newValue=" + newValue
				+ "]";
	}
	/**
	 * @return the intakeAnswerFile
	 */
	public Integer getIntakeAnswerFile() {
		return intakeAnswerFile;
	}
	/**
	 * @param pIntakeAnswerFile the intakeAnswerFile to set
	 */
	public void setIntakeAnswerFile(Integer pIntakeAnswerFile) {
		this.intakeAnswerFile = pIntakeAnswerFile;
	}

}
