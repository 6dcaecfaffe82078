/*
 * Applies materials to supports in bulk. add checks the caller's access on the support, turns the
 * support and material pids into a pair, and queues it by context, Core or Covering. execute sends
 * each non-empty queue to the platform's apply factory in one call. The queues are instance state
 * that execute does not clear, so a second execute on the same instance submits all earlier pairs
 * again.
 */
package com.lanvebex.engineeringmaterial.content.authoring;

import com.lanvebex.engineeringmaterial.content.tools.MaterialServices;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.material.itf.IMatApplyFactory;
import com.lanvebex.platform.model.material.itf.IMatSupportCore;
import com.lanvebex.platform.model.material.itf.IMatSupportCovering;
import com.lanvebex.platform.model.material.services.MaterialBrowseProvider;
import com.lanvebex.platform.model.services.util.Pair;

import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import matrix.db.BusinessObject;
import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class MaterialApplyOperation implements IMaterialOperation{

    static final XLogger _log = XLoggerFactory.getXLogger(MaterialApplyOperation.class);
    static final String apply = "apply";

    /**
     * Pending inputs, each pairing the material's navigation object with the support wrapped for
     * its context. Filled by add and read by execute.
     */
    List<Pair<INavBusObject, IMatSupportCore>> _core_inputs = new ArrayList<>();
    List<Pair<INavBusObject, IMatSupportCovering>> _covering_inputs = new ArrayList<>();
    
    @Override
    public String getType() {
        return apply;
    }

    @Override
    public void add(Context i_context, String i_SupportPid, String i_MaterialPid, MaterialContext materialContext,
            JsonObject jsonObject) throws Exception {
        _log.entry("MaterialApplyOperation.add");
        long start_milli = System.currentTimeMillis(); 
        //check accessRight
        BusinessObject supportObject = new BusinessObject(i_SupportPid);
        // Both access checks must pass. If either fails, nothing is queued and a
        // CommonWebException carrying both pids is thrown.
        boolean resourceObjModify = supportObject.checkAccess(i_context, (short)1);
        boolean resourceObjCreateChild = supportObject.checkAccess(i_context, (short)22);
        if(!resourceObjModify || !resourceObjCreateChild){
        	throw new CommonWebException(CommonWebException.insertDoCreateFailed_ErrorCode, new String[]{i_SupportPid,i_MaterialPid}, "no right access");
        }
    	
        // Any context other than Core, that is Covering, goes to the covering queue.
        if (materialContext == MaterialContext.Core) {
            Pair<INavBusObject, IMatSupportCore> input = createCoreInput(i_context, i_SupportPid, i_MaterialPid);
            _core_inputs.add(input);
        } else {
        	Pair<INavBusObject,IMatSupportCovering> input = createCoveringInput(i_context,i_SupportPid, i_MaterialPid);
        	_covering_inputs.add(input);
        }
        long stop_milli = System.currentTimeMillis();

        long delayMilli = stop_milli - start_milli;
        _log.trace("end MaterialApplyOperation.add in {} milliseconds", delayMilli);
    }

    @Override
    public void execute(Context i_context) throws Exception {
        _log.entry("MaterialApplyOperation.execute");
        long start_milli = System.currentTimeMillis(); 
        IMatApplyFactory matApplyF = MaterialBrowseProvider.getMatApplyFactory();
        
        //apply collected inputs
        if(!_core_inputs.isEmpty()) {
        	matApplyF.applyMaterialCoreOnSupport_bulk(i_context, _core_inputs);
        }
        
        if(!_covering_inputs.isEmpty()) {
            matApplyF.applyMaterialCoveringOnSupport_bulk(i_context, _covering_inputs);
        }
        
        long stop_milli = System.currentTimeMillis();

        long delayMilli = stop_milli - start_milli;
        _log.trace("end MaterialApplyOperation.execute in {} milliseconds", delayMilli);
        
    }

    /**
     * Wraps the support as a material container and asks the support factory for a core support;
     * an empty result is logged and raised as an exception. The material pid is converted only
     * after the support succeeds, and the returned pair puts the material first, then the support.
     */
    private Pair<INavBusObject, IMatSupportCore> createCoreInput(Context i_context, String i_SupportPid, String i_MaterialPid) throws Exception {
        _log.entry("MaterialApplyOperation.createCoreInput");
        Optional<IMatSupportCore> oSupportCore = MaterialBrowseProvider.getMatSupportFactory().createSupportCore(i_context,
                MaterialServices.convertToMatNavBusContainer(MaterialServices.convertToNavBusObject(i_context, i_SupportPid)));

        if (!oSupportCore.isPresent()) {
            _log.error("MaterialApplyOperation/createCoreInput -> creation of IMatSupportCore failed for pid {}", i_SupportPid);
            throw new Exception("MaterialApplyOperation.createCoreInput failed");
        }

        INavBusObject materialBusObject = MaterialServices.convertToNavBusObject(i_context, i_MaterialPid);
        Pair<INavBusObject, IMatSupportCore> input = new Pair<INavBusObject, IMatSupportCore>(materialBusObject, oSupportCore.get());

        return input;
    }

    /**
     * Same steps as createCoreInput, but builds a covering support for the covering queue.
     */
    private Pair<INavBusObject, IMatSupportCovering> createCoveringInput(Context i_context, String i_SupportPid, String i_MaterialPid) throws Exception {
        _log.entry("MaterialApplyOperation.createCoveringInput");
        Optional<IMatSupportCovering> oSupportCovering = MaterialBrowseProvider.getMatSupportFactory().createSupportCovering(i_context,
                MaterialServices.convertToMatNavBusContainer(MaterialServices.convertToNavBusObject(i_context, i_SupportPid)));

        if (!oSupportCovering.isPresent()) {
            _log.error("MaterialApplyOperation/createCoveringInput -> creation of IMatSupportCovering failed for pid {}", i_SupportPid);
            throw new Exception("MaterialApplyOperation.createCoveringInput failed");
        }

        INavBusObject materialBusObject = MaterialServices.convertToNavBusObject(i_context, i_MaterialPid);        
        Pair<INavBusObject,IMatSupportCovering> input = new Pair<INavBusObject,IMatSupportCovering>(materialBusObject, oSupportCovering.get());
        
        return input;
    }

}
