/*
 * Replaces the material applied on target objects in two phases: add validates each request and
 * records one pair per target, and execute then applies every recorded pair at once. add reads the
 * replacement id from the operation JSON and checks access on the target. It then looks up the
 * apply info already on that target and pairs the new material reference with the old applied
 * material. Core pairs and covering pairs go into separate lists. execute sends each non-empty
 * list in one bulk factory call, core first. So every add must come before execute, and nothing in
 * this class empties the lists.
 */
package com.lanvebex.engineeringmaterial.content.authoring;

import com.lanvebex.engineeringmaterial.content.tools.MaterialServices;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.material.itf.IMatApplyFactory;
import com.lanvebex.platform.model.material.itf.IMatApplyInfoCore;
import com.lanvebex.platform.model.material.itf.IMatApplyInfoCoveringInLayer;
import com.lanvebex.platform.model.material.itf.IMatSupportCore;
import com.lanvebex.platform.model.material.itf.IMatSupportCovering;
import com.lanvebex.platform.model.material.services.MaterialBrowseProvider;
import com.lanvebex.platform.model.services.util.Pair;

import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class MaterialReplaceOperation implements IMaterialOperation {
	static final XLogger _log = XLoggerFactory	.getXLogger(MaterialReplaceOperation.class);
	/**
	 * The type string that getType returns; the web service matches it case-insensitively to group
	 * changes into one instance of this operation.
	 */
	static final String replace = "replace";
	static final String with = "with";
	static final String materialref = "materialref";
	static final String physicalid = "physicalid";
	static final String is_partial = "is_partial";

	
	/**
	 * Each pair is (replacement material reference, material currently applied); add appends to it
	 * for core context and execute passes the list unchanged to the factory.
	 */
	List<Pair<INavBusObject, INavBusObject>> _core_inputs = new ArrayList<Pair<INavBusObject, INavBusObject>>();
	/**
	 * Same pair layout as the core list, but the old material is the one in the single covering
	 * layer that createCoveringInput resolved.
	 */
	List<Pair<INavBusObject, INavBusObject>> _covering_inputs = new ArrayList<Pair<INavBusObject, INavBusObject>>();
	MaterialAuthoringServices _authorSrvs = new MaterialAuthoringServices();
	
	@Override
	public String getType() {
		return replace;
	}

	// *************************************************
	// operation JSON looks like :
	// {
	//  "type": "replace",
	//  "with": {
	//    "materialref": {
	//      "physicalid": "23172417-15995329"
	//    }
	//  },
	//  "is_partial": false
	// }
	// *************************************************
	
	@Override
	public void add(Context context, String objectId, String materialRefId, MaterialContext materialContext, JsonObject operation) throws Exception {
		_log.entry("MaterialReplaceOperation.add");
		long       startTime = System.currentTimeMillis();
		
		// Keys are checked outside-in (with, materialref, physicalid), so a malformed request
		// throws IllegalArgumentException before any database object is built.
		if (!operation.containsKey(with)) throw new IllegalArgumentException("MaterialReplaceOperation.add wrong input parameters missing \"" + with + "\" tag ");
		JsonObject withObject = operation.getJsonObject(with);
		if (!withObject.containsKey(materialref)) throw new IllegalArgumentException("MaterialReplaceOperation.add wrong input parameters missing \"" + materialref + "\" tag ");
		JsonObject materialrefObject = withObject.getJsonObject(materialref);
		if (!materialrefObject.containsKey(physicalid)) throw new IllegalArgumentException("MaterialReplaceOperation.add wrong input parameters missing \"" + physicalid + "\" tag ");

		BusinessObject obj = new BusinessObject(objectId);
		// The access check runs before any material lookup, and a refusal raises
		// CommonWebException carrying both the object id and the material id.
		if (!obj.checkAccess(context, (short) 1)) throw new CommonWebException(CommonWebException.insertDoCreateFailed_ErrorCode, new String[] {objectId, materialRefId}, "no right access");
		// is_partial is optional and defaults to false; it decides whether the full or the partial
		// applied-material maps are searched.
		boolean isPartial = false;
		if (operation.containsKey(is_partial)) isPartial = operation.getBoolean(is_partial);
		
		String with_id = materialrefObject.getString(physicalid);
		// Any context other than Core takes the covering branch.
		if (materialContext == MaterialContext.Core) {
			Pair<INavBusObject, INavBusObject> inputParams = createCoreInput(context, objectId, materialRefId, with_id, isPartial);
			_core_inputs.add(inputParams);
		}
		else {
			Pair<INavBusObject, INavBusObject> inputParams = createCoveringInput(context, objectId, materialRefId, with_id, isPartial);
			_covering_inputs.add(inputParams);			
		}
		
		long elapsedTime = System.currentTimeMillis() - startTime;
		_log.trace("end MaterialReplaceOperation.add in {} milliseconds" , elapsedTime);
	}

	@Override
	public void execute(Context context) throws Exception {
		_log.entry("MaterialReplaceOperation.execute");
		long       startTime = System.currentTimeMillis();
		// An empty list is skipped, so a batch holding only covering replacements makes a single
		// factory call.
		IMatApplyFactory factory = MaterialBrowseProvider.getMatApplyFactory();
		if (!_core_inputs.isEmpty()) factory.replaceMaterialCoreOnAppliedMaterial_bulk(context, _core_inputs);		
		if (!_covering_inputs.isEmpty()) factory.replaceMaterialCoveringOnAppliedMaterial_bulk(context, _covering_inputs);
		long elapsedTime = System.currentTimeMillis() - startTime;
		_log.trace("end MaterialReplaceOperation.execute in {} milliseconds" , elapsedTime);
	}

	/**
	 * Builds a single-element parent list for objectId and finds the core apply info matching
	 * materialRefId in the full or partial map. It returns (new material, old applied material),
	 * and a failed lookup throws so nothing is appended by add.
	 */
	private Pair<INavBusObject, INavBusObject> createCoreInput(Context context, String objectId, String materialRefId, String with_id, boolean isPartial) throws Exception {
		_log.entry("MaterialReplaceOperation.createCoreInput");
		IMatApplyInfoCore  materialApply   = null;
		List<String> parents = new ArrayList<String>(); 
		parents.add(objectId);
		if (!isPartial) {
			Map<IMatSupportCore, List<Optional<IMatApplyInfoCore>>> supportMap = _authorSrvs.getCoreMaterialAppliedOnItems(context, parents);
			materialApply = MaterialServices.retreiveApplyInfoCoreFromSupportMap(materialRefId, supportMap);			
		}
		else {
			Map<String, Map<IMatSupportCore, List<Optional<IMatApplyInfoCore>>>> supportMap =  _authorSrvs.getPartialCoreMaterialAppliedOnItems(context, parents);
			materialApply = MaterialServices.retreiveApplyInfoCoreFromPartialSupportMap(materialRefId, supportMap);
		}
		// A missing apply info and an apply info with no applied material both end in the same
		// generic Exception, after an error log.
		if (materialApply == null) {
			_log.error(" error MaterialReplaceOperation.createCoreInput failed to retreive IMatApplyInfoCore");
			throw new Exception("MaterialReplaceOperation.createCoreInput failed");
		}
		Optional<INavBusObject> previous_applied = materialApply.GetAppliedMaterial();
		if (!previous_applied.isPresent()) {
			_log.error(" error MaterialReplaceOperation.createCoreInput failed to retreive appliedMaterial");
			throw new Exception("MaterialReplaceOperation.createCoreInput failed");
		}
		// Pair order matters: the replacement goes first and the previous material second, which
		// is the order the bulk replace call receives.
		INavBusObject materialRef = MaterialServices.convertToNavBusObject(context, with_id); 
		return  new Pair<INavBusObject, INavBusObject>(materialRef, previous_applied.get());
	}
	
	/**
	 * Like createCoreInput, but the lookup yields the covering apply info together with a layer
	 * index. That index picks which of the ordered applied materials is being replaced.
	 */
	private Pair<INavBusObject, INavBusObject> createCoveringInput(Context context, String objectId, String materialRefId, String with_id, boolean isPartial) throws Exception {
		_log.entry("MaterialReplaceOperation.createCoveringInput");
		Pair<IMatApplyInfoCoveringInLayer, Integer> materialApply  = null;
		List<String> parents = new ArrayList<String>(); 
		parents.add(objectId);
		if (!isPartial) {
			Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>> supportMap = _authorSrvs.getCoveringMaterialAppliedOnItems(context, parents);
			materialApply = MaterialServices.retreiveApplyInfoCoveringInLayerFromSupportMap(materialRefId, supportMap);		
		}
		else {
			Map<String, Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>>> supportMap =  _authorSrvs.getPartialCoveringMaterialAppliedOnItems(context, parents);
			materialApply = MaterialServices.retreiveApplyInfoCoveringInLayerFromPartialSupportMap(materialRefId, supportMap);
		}
		if (materialApply == null) {
			_log.error(" error MaterialReplaceOperation.createCoveringInput failed to retreive IMatApplyInfoCore");
			throw new Exception("MaterialReplaceOperation.createCoveringInput failed");
		}
		List<Optional<INavBusObject>> previous_applied_arr = materialApply.getKey().GetOrderedAppliedMaterial();
		if (previous_applied_arr == null || previous_applied_arr.isEmpty()) {
			_log.error(" error MaterialReplaceOperation.createCoveringInput failed to retreive appliedMaterial");
			throw new Exception("MaterialReplaceOperation.createCoveringInput failed");
		}
		int index = materialApply.getValue();
		// The index must fall inside the ordered list; for example, with 3 layers, index 3 is
		// rejected with an exception.
		if (index >= previous_applied_arr.size()) {
			_log.error(" error MaterialReplaceOperation.createCoveringInput failed wrong IMatApplyInfoCoveringInLayer index");
			throw new Exception("MaterialReplaceOperation.createCoveringInput failed");			
		}
		// A layer slot can hold an empty Optional, which is treated the same as having no applied
		// material.
		Optional<INavBusObject> previous_applied = previous_applied_arr.get(index);
		if (!previous_applied.isPresent()) {
			_log.error(" error MaterialReplaceOperation.createCoveringInput failed to retreive appliedMaterial");
			throw new Exception("MaterialReplaceOperation.createCoveringInput failed");
		}
		INavBusObject materialRef = MaterialServices.convertToNavBusObject(context, with_id); 
		return  new Pair<INavBusObject, INavBusObject>(materialRef, previous_applied.get());
	}	
}
