/*
 * Maps "type#action" names to fresh operation instances for organisations and projects, passing
 * the stored properties to each. Only getOperation produces operations; the fixed getters and
 * listOperations return null. Properties must be set before operations are requested, or the
 * operations receive null.
 */
package nl.veltetra.ventureplan.dataset;

import java.util.List;

import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;
import nl.veltetra.xam.engine.XamEngine;
import nl.veltetra.xam.engine.logging.ProcessLogManager;
import nl.veltetra.xam.engine.logging.ProcessLogger;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;

import org.apache.log4j.Logger;

public class VPDataset implements Dataset
{
    // For logging the PROCESS
    private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(XamEngine.class);
    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * Stays null until setProperties is called, and each operation created receives whatever value
     * is current.
     */
    private Properties iProperties = null;

    public Operation getCreate () throws OperationException
    {
        return null;
    }

    public Operation getRead () throws OperationException
    {
        return null;
    }

    public Operation getUpdate () throws OperationException
    {
        return null;
    }

    public Operation getDelete () throws OperationException
    {
        return null;
    }

    public Operation getList () throws OperationException
    {
        return null;
    }

    public List<String> listOperations ()
    {
        return null;
    }

    @Override
    public Operation getOperation (String pOperation) throws OperationException
    {
        Operation lRet = null;

        // A null name throws NullPointerException here, because a switch on a String rejects null.
        switch (pOperation)
        {
        // Create and update both yield the same class, and nothing here tells the instance which
        // one was requested, so its mode has to be set separately.
        case "vp_organisation#create":
            lRet = new OrganisationUpdateOperation();
            lRet.setProperties(this.iProperties);

            break;

        case "vp_organisation#update":
            lRet = new OrganisationUpdateOperation();
            lRet.setProperties(this.iProperties);

            break;

        case "vp_organisation#read":
            lRet = new OrganisationReadOperation();
            lRet.setProperties(this.iProperties);

            break;

        case "vp_organisation#list":
            lRet = new OrganisationListOperation();
            lRet.setProperties(this.iProperties);

            break;
        // As with organisations, create and update share one class, so the mode must be set
        // separately.
        case "vp_project#create":
            lRet = new ProjectUpdateOperation();
            lRet.setProperties(this.iProperties);

            break;

        case "vp_project#update":
            lRet = new ProjectUpdateOperation();
            lRet.setProperties(this.iProperties);

            break;

        case "vp_project#read":
            lRet = new ProjectReadOperation();
            lRet.setProperties(this.iProperties);

            break;

        case "vp_project#list":
            lRet = new ProjectListOperation();
            lRet.setProperties(this.iProperties);

            break;

        }
        // An unrecognised name matches no case and returns null, not an exception.
        return lRet;
    }

    public void setProperties (Properties pProperties)
    {
        this.iProperties = pProperties;
    }

    public String getDescription ()
    {
        return "Dataset for VP objects";
    }

    public String getDocumentation ()
    {
        return null;
    }


}
