/*
 * Collects applied-material removals and then deletes them in bulk. Each add checks rights on the
 * object, looks up the applied-material info that matches the material reference, either on the
 * object itself or, when the json flag is_partial is true, on its rep instances, and queues it in
 * the core or covering list according to the material context. execute then deletes each non-empty
 * list with one bulk call, so one instance gathers a batch and add must precede execute. The
 * queued lists are not cleared by execute.
 */
package com.lanvebex.engineeringmaterial.content.authoring;

import com.lanvebex.engineeringmaterial.content.tools.MaterialServices;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.material.itf.IMatApplyInfoCore;
import com.lanvebex.platform.model.material.itf.IMatApplyInfoCoveringInLayer;
import com.lanvebex.platform.model.material.itf.IMatApplyServices;
import com.lanvebex.platform.model.material.itf.IMatSupportCore;
import com.lanvebex.platform.model.material.itf.IMatSupportCovering;
import com.lanvebex.platform.model.material.services.MaterialBrowseProvider;
import com.lanvebex.platform.model.services.util.Pair;

import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import matrix.db.BusinessObject;
import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class MaterialRemoveOperation implements IMaterialOperation {

  static final XLogger _log = XLoggerFactory.getXLogger(MaterialRemoveOperation.class);

  /**
   * Type name returned by getType.
   */
  static final String remove = "remove";
  static final String with= "with";                    
  static final String materialref = "materialref" ;        
  static final String physicalid = "physicalid" ;          
  static final String is_partial = "is_partial";

  /**
   * Filled by add and read by execute; an entry is added only after its lookup succeeds.
   */
  List<IMatApplyInfoCore> _core_inputs = new ArrayList<>();
  List<IMatApplyInfoCoveringInLayer> _covering_inputs = new ArrayList<>();
  
  /**
   * Each operation owns its own services instance, used only for the lookups in add.
   */
  MaterialAuthoringServices _authorSrvs = new MaterialAuthoringServices();
  
  public MaterialRemoveOperation() {}

  @Override
  public String getType() {
    return remove;
  }

  @Override
  public void add(Context ctx,  String physicalId, String materialRef, MaterialContext materialContext, JsonObject json) throws Exception {
    _log.entry("MaterialRemoveOperation.add");

    long startTime = System.currentTimeMillis();    
    // Test access right
    // check if we have access to the object
    BusinessObject busobj = new BusinessObject(physicalId);
    // Both access checks must pass before anything is looked up or queued.
    boolean write_access = busobj.checkAccess(ctx, (short) 1);
    boolean delete_access = busobj.checkAccess(ctx, (short) 24);
    if (!delete_access  || !write_access )
    {
      // On failure nothing is queued, and the exception carries the id and material reference as
      // arguments.
      throw new CommonWebException(CommonWebException.insertDoCreateFailed_ErrorCode,
              new String[]{ physicalId ,materialRef }, "no right access");
    }
    
    boolean partial = false;
    // A missing is_partial key means non-partial; a present key must hold a JSON boolean, or
    // getBoolean throws ClassCastException.
    if(json.containsKey(is_partial))
      partial = json.getBoolean(is_partial);
  

    // Any context other than Core, including null, takes the covering branch.
    if(materialContext == MaterialContext.Core) {
      IMatApplyInfoCore input = createCoreInput(ctx, physicalId, materialRef, partial);     
       _core_inputs.add(input);
    }
    else {
      IMatApplyInfoCoveringInLayer input = createCoveringInput(ctx, physicalId, materialRef, partial);     
      _covering_inputs.add(input);
    }

    long endTime = System.currentTimeMillis() - startTime;
    _log.trace("end MaterialRemoveOperation.add in {} milliseconds", endTime);

  }

  @Override
  public void execute(Context ctx) throws Exception {
    _log.entry("MaterialRemoveOperation.execute");
    
    long startTime = System.currentTimeMillis();    
    IMatApplyServices mat_apply_services = MaterialBrowseProvider.getMatApplyServices(); 
    
    // Empty lists are skipped, so no bulk delete is issued with nothing to delete.
    if(!_core_inputs.isEmpty())
      mat_apply_services.deleteAppliedMaterialCore_bulk(ctx, _core_inputs);
    
    if(!_covering_inputs.isEmpty())
      mat_apply_services.deleteAppliedMaterialCoveringInLayer_bulk(ctx, _covering_inputs);
    
    long endTime = System.currentTimeMillis() - startTime;
    _log.trace("end MaterialRemoveOperation.execute in {} milliseconds", endTime);
  }

  /**
   * Wraps the pid in a one-element list so that the bulk lookups can be reused. Non-partial
   * searches the item itself, and partial searches its rep instances. A null match throws, so add
   * fails and the queue is left unchanged.
   */
  private IMatApplyInfoCore createCoreInput(Context ctx, String pid, String matRef, boolean is_partial) throws Exception 
  {
    _log.entry("MaterialRemoveOperation.createCoreInput");
    IMatApplyInfoCore input = null;
    
    List<String> lst = new ArrayList<>();
    lst.add(pid);
    
    // Retreive the mat_category_applied from IMatSupportCore list 
    if(!is_partial) {
      Map<IMatSupportCore, List<Optional<IMatApplyInfoCore>>> mats_info_from_pid =  _authorSrvs.getCoreMaterialAppliedOnItems(ctx, lst);
      input = MaterialServices.retreiveApplyInfoCoreFromSupportMap(matRef, mats_info_from_pid);
    }
    else {
      Map<String, Map<IMatSupportCore, List<Optional<IMatApplyInfoCore>>>> partial_mats_info_from_pid =   
    _authorSrvs.getPartialCoreMaterialAppliedOnItems(ctx, lst);
      input = MaterialServices.retreiveApplyInfoCoreFromPartialSupportMap(matRef, partial_mats_info_from_pid);
      
    }
    
    if(input == null) {
      _log.error(" error MaterialRemoveOperation.createCoreInput failed to retreive IMatApplyInfoCore");
      throw new Exception("MaterialRemoveOperation.createCoreInput failed");
    }
  
    return input;
  }
  
  /**
   * The lookup returns a pair whose key is the apply info; the Integer part is not used here. A
   * null pair and a null key both throw, so add queues nothing.
   */
  private IMatApplyInfoCoveringInLayer createCoveringInput(Context ctx, String pid, String matRef, boolean is_partial) throws Exception 
  {
    _log.entry("MaterialRemoveOperation.createCoveringInput");
    Pair<IMatApplyInfoCoveringInLayer, Integer> pair = null;
    
    List<String> lst = new ArrayList<>();
    lst.add(pid);
    
    // Retreive the mat_category_applied from IMatSupportCovering list 
    if(!is_partial) {
      Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>> mats_info_from_pid =  _authorSrvs.getCoveringMaterialAppliedOnItems(ctx, lst);
      pair = MaterialServices.retreiveApplyInfoCoveringInLayerFromSupportMap(matRef, mats_info_from_pid);
    }
    else {
      Map<String, Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>>> partial_mats_info_from_pid =   
    _authorSrvs.getPartialCoveringMaterialAppliedOnItems(ctx, lst);
    pair = MaterialServices.retreiveApplyInfoCoveringInLayerFromPartialSupportMap(matRef, partial_mats_info_from_pid);
      
    }
    
    if(pair == null) {
      _log.error(" error MaterialRemoveOperation.createCoveringInput failed to retreive IMatApplyInfoCore");
      throw new Exception("MaterialRemoveOperation.createCoveringInput failed");
    }

    IMatApplyInfoCoveringInLayer input = pair.getKey();
    if(input == null) {
      _log.error(" error MaterialRemoveOperation.createCoveringInput failed to retreive IMatApplyInfoCore");
      throw new Exception("MaterialRemoveOperation.createCoveringInput failed");
    }
  
    return input;
  }

}
