/*
 * Serves material authoring and read requests as JSON strings. The two post methods run
 * postAuthoringMaterial inside a DBTransaction subclass. That method turns every change into an
 * IMaterialOperation, calls add for each change and then execute for each operation. It then
 * rebuilds a read request for the touched references and returns the output of
 * getAppliedCoreMaterial or getAppliedCoveringMaterial. The read methods collect the
 * applied-material maps, gather every material reference from them, fetch public information for
 * those references in one call, and convert the whole result to JSON. The support-information
 * methods report, for each id, whether it may carry core or covering material.
 */
package com.lanvebex.engineeringmaterial.content.authoring;

import com.lanvebex.content.utilities.ContentCommonUtilities;
import com.lanvebex.engineeringmaterial.content.tools.MaterialServices;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.material.itf.IMatApplyInfoCore;
import com.lanvebex.platform.model.material.itf.IMatApplyInfoCoveringInLayer;
import com.lanvebex.platform.model.material.itf.IMatSupportCore;
import com.lanvebex.platform.model.material.itf.IMatSupportCovering;
import com.lanvebex.platform.model.services.util.Pair;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class MaterialWebServiceImpl {

	/**
	 * JSON keys shared by request parsing and response building; as_bulk and with_partials are
	 * optional request flags.
	 */
	final static String materialref = "materialref";
	final static String operation = "operation";
	final static String physicalid = "physicalid";
	final static String type = "type";
	final static String changes = "changes";
	final static String core = "core";
	final static String covering = "covering";
	final static String as_bulk = "as_bulk";
	final static String references = "references";
	final static String with_partials = "with_partials";
	
	final static String supportAccessAvailable = "supportAccessAvailable";
	
	static final XLogger _log = XLoggerFactory	.getXLogger(MaterialWebServiceImpl.class);

	public final String postAppliedCoreMaterial(final Context context, final String iJsonInput) throws Exception {

		// The work lives in onExecute, and the string that execute(context) returns is passed back
		// as the response.
		return new DBTransaction() {

			@Override
			String onExecute() throws Exception {
				return postAuthoringMaterial(context, iJsonInput, IMaterialOperation.MaterialContext.Core);
			}

		}.execute(context);

	}

	public final String postAppliedCoveringMaterial(final Context context, final String iJsonInput) throws Exception {

		// Same as the core entry point except for the Covering context, which reaches every add
		// call and selects the covering read-back at the end.
		return new DBTransaction() {

			@Override
			String onExecute() throws Exception {
				return postAuthoringMaterial(context, iJsonInput, IMaterialOperation.MaterialContext.Covering);
			}

		}.execute(context);

	}	
	
	// *************************************************
	// input JSON looks like :
	// {
	//  "references": [
	//    {
	//      "physicalid": "24541845-15995329",
	//      "changes": [
	//        {
	//          "materialref": {
	//            "physicalid": "23172417-15995329"
	//          },
	//          "operation": {
	//            "type": "add"
	//          }
	//        }
	//      ]
	//    }
	//  ]
	//}
	// *************************************************
	private final String postAuthoringMaterial(Context context, String iJsonInput, IMaterialOperation.MaterialContext materialContext ) throws Exception  {
			
		// references must be a non-empty array, otherwise an IllegalArgumentException with no
		// message is thrown.
		JsonObject inputJson = ContentCommonUtilities.readJsonObjectFromString(context, iJsonInput);
		JsonArray references = inputJson.getJsonArray(MaterialWebServiceImpl.references);
		if (null == references || references.size() == 0) throw new IllegalArgumentException();
		// as_bulk defaults to true. Then changes of the same type share one operation instance
		// across all references, so three replace changes on two references form one instance and
		// at most one bulk call per context. With false, every change gets its own instance.
		boolean executeAsBulk = true;
		if (inputJson.containsKey(as_bulk)) {
			executeAsBulk = inputJson.getBoolean(as_bulk);
		}
		
		// The set removes duplicate reference ids; because it is a HashSet, the read-back order
		// need not follow the input order.
		Set<String>               physicalIds = new HashSet<String>();
		Set<String>               partialWithMaterial = new HashSet<String>();
		List<IMaterialOperation>  operations = new  ArrayList<IMaterialOperation>();
		
		for (int i = 0; i <references.size(); ++i) {
			JsonObject refObject = references.getJsonObject(i);
			String physicalId = refObject.getString(physicalid);
			physicalIds.add(physicalId);
			
			JsonArray changes = refObject.getJsonArray(MaterialWebServiceImpl.changes);
			for (int j = 0; j <changes.size(); ++j) {
				JsonObject changeObject = changes.getJsonObject(j);
				if (!changeObject.containsKey(MaterialWebServiceImpl.materialref) || !changeObject.containsKey(MaterialWebServiceImpl.operation)) {
					throw new Exception("MaterialWebServiceImpl/postAuthoringMaterial missing materialref or operation inputs");
				}
				JsonObject materialrefObject = changeObject.getJsonObject(MaterialWebServiceImpl.materialref);
				JsonObject operationObject = changeObject.getJsonObject(MaterialWebServiceImpl.operation);				
				if (!materialrefObject.containsKey(physicalid) || !operationObject.containsKey(type)) {
					throw new Exception("MaterialWebServiceImpl/postAuthoringMaterial wrong formated materialref or operation inputs");
				}
				
				String operationType = operationObject.getString(type);
				IMaterialOperation currentOperation = null;
				if (executeAsBulk) {
					// Operations are matched by a linear, case-insensitive comparison of
					// operationType against getType.
					Optional<IMaterialOperation> operation = operations.stream().filter(op -> 0 == operationType.compareToIgnoreCase(op.getType())).findFirst();
					if (operation.isPresent()) {
						currentOperation = operation.get();
					}
				}
				if (currentOperation == null) {
					currentOperation = MaterialAuthoringOperation.instanciate(operationType);
					operations.add(currentOperation);
				}
				// Only the inner operation object is passed on, so operation-specific keys such as
				// with and is_partial must sit inside "operation".
				currentOperation.add(context, physicalId, materialrefObject.getString(physicalid), materialContext, operationObject);
			}	
		}
		

		// Execution starts only after every change has been added, so a validation or lookup
		// failure in any add stops the request before any replacement is sent. Operations run in
		// the order their type first appeared.
		for (IMaterialOperation operation : operations) {
			operation.execute(context);
		}	
		
		// Builds a request of the shape {"references": [ids], "with_partials": flag} that the read
		// methods expect; with_partials is copied only when the input had it.
		String toJsonString = "";
		if (!physicalIds.isEmpty() || !partialWithMaterial.isEmpty()) {
			JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
			if (!physicalIds.isEmpty()) {
				JsonArrayBuilder objectsArray = Json.createArrayBuilder();
				for (String str : physicalIds) {
					objectsArray.add(str);
				}
				objectBuilder.add(MaterialWebServiceImpl.references, objectsArray);
				if (inputJson.containsKey(with_partials)) {
					objectBuilder.add(with_partials, inputJson.getBoolean(with_partials));
				}

			}		
			JsonObject objectReq = objectBuilder.build();
			toJsonString = objectReq.toString();
		}
		// Each reference entry added its id to physicalIds, so the set is non-empty here and a
		// read-back always runs.
		String jsonResponse = "";
		if (!toJsonString.isEmpty()) {
			if (materialContext == IMaterialOperation.MaterialContext.Core) {
				jsonResponse = getAppliedCoreMaterial(context, toJsonString);
			}
			else {
				jsonResponse = getAppliedCoveringMaterial(context, toJsonString);
			}
		}

		return jsonResponse;
	}

	/**
	 * Here references is an array of plain id strings, not objects. The result has one
	 * {physicalid, supportAccessAvailable} entry per id, in input order, and duplicates are kept.
	 */
	public final String getCoreSupportInformation(final Context context, final String iJsonInput) throws Exception {
		JsonObject inputJson = ContentCommonUtilities.readJsonObjectFromString(context, iJsonInput);
		JsonArray references = inputJson.getJsonArray(MaterialWebServiceImpl.references);
		if (null == references || references.size() == 0) throw new IllegalArgumentException();
		
		List<String> supportIds = new ArrayList<String>();
		int nbr = references.size();
		for (int i = 0; i <nbr; ++i) {
			supportIds.add(references.getString(i));
		}
		
		JsonArrayBuilder objectsArray = Json.createArrayBuilder();
		MaterialAuthoringServices authorSrvs = new MaterialAuthoringServices();
		for (String id : supportIds) {
			JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
			objectBuilder.add(physicalid, id);
			boolean supportAccessAvailable = authorSrvs.isRefAllowedForCoreMaterialSupport(context, id);
			objectBuilder.add(MaterialWebServiceImpl.supportAccessAvailable, supportAccessAvailable);
			objectsArray.add(objectBuilder);
		}
		JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
		objectBuilder.add(MaterialWebServiceImpl.references, objectsArray);
		JsonObject objectReq = objectBuilder.build();

		return objectReq.toString();
	}

	/**
	 * Same as getCoreSupportInformation but asks whether each id is allowed as a covering material
	 * support.
	 */
	public final String getCoveringSupportInformation(final Context context, final String iJsonInput) throws Exception {
		JsonObject inputJson = ContentCommonUtilities.readJsonObjectFromString(context, iJsonInput);
		JsonArray references = inputJson.getJsonArray(MaterialWebServiceImpl.references);
		if (null == references || references.size() == 0) throw new IllegalArgumentException();
		
		List<String> supportIds = new ArrayList<String>();
		int nbr = references.size();
		for (int i = 0; i <nbr; ++i) {
			supportIds.add(references.getString(i));
		}
		
		JsonArrayBuilder objectsArray = Json.createArrayBuilder();
		MaterialAuthoringServices authorSrvs = new MaterialAuthoringServices();
		for (String id : supportIds) {
			JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
			objectBuilder.add(physicalid, id);
			boolean supportAccessAvailable = authorSrvs.isRefAllowedForCoveringMaterialSupport(context, id);
			objectBuilder.add(MaterialWebServiceImpl.supportAccessAvailable, supportAccessAvailable);
			objectsArray.add(objectBuilder);
		}
		JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
		objectBuilder.add(MaterialWebServiceImpl.references, objectsArray);
		JsonObject objectReq = objectBuilder.build();

		return objectReq.toString();
	}

	/**
	 * The full core map is always queried, and the partial map only when with_partials is true.
	 * Otherwise the partial map stays null and goes to the converter as null.
	 */
	public final String getAppliedCoreMaterial(Context context, String iJsonInput) throws Exception  {
		JsonObject inputJson = ContentCommonUtilities.readJsonObjectFromString(context, iJsonInput);
		JsonArray references = inputJson.getJsonArray(MaterialWebServiceImpl.references);
		if (null == references || references.size() == 0) throw new IllegalArgumentException();
		
		List<String> supportIds = new ArrayList<String>();
		int nbr = references.size();
		for (int i = 0; i <nbr; ++i) {
			supportIds.add(references.getString(i));
		}
		MaterialAuthoringServices authorSrvs = new MaterialAuthoringServices();
		Map<IMatSupportCore, List<Optional<IMatApplyInfoCore>>> nFullMaterialForSupport = null;
		Map<String, Map<IMatSupportCore, List<Optional<IMatApplyInfoCore>>>> nPartialMaterialForSupport =null;
		List<INavBusObject> materialRefs = new ArrayList<INavBusObject>();
		nFullMaterialForSupport = authorSrvs.getCoreMaterialAppliedOnItems(context, supportIds);
		if (nFullMaterialForSupport != null) materialRefs.addAll(MaterialServices.retreiveCoreMaterialRefFromSupportMap(nFullMaterialForSupport));
		if (inputJson.containsKey(with_partials) && (true == inputJson.getBoolean(with_partials) )) {
			nPartialMaterialForSupport =  authorSrvs.getPartialCoreMaterialAppliedOnItems(context, supportIds);
			if (nPartialMaterialForSupport != null) materialRefs.addAll(MaterialServices.retreiveCorePartialMaterialRefWithSupportFromSupportMap(nPartialMaterialForSupport));
		}
		
		// References from both maps are gathered first, so a single call fetches public
		// information for all of them.
		Map<String, Map<String,String>> material_public_infos = authorSrvs.getReferencePublicInformations(context, materialRefs);
		JsonObject objectReq = MaterialServices.convertCoreMaterialMapToJson(nFullMaterialForSupport, nPartialMaterialForSupport, material_public_infos);
		
		return objectReq.toString();
	}

	/**
	 * Accepts references, occurrences or both, and throws only when neither is a non-empty array.
	 * Partial covering data is fetched only for references and only when with_partials is true.
	 */
	public final String getAppliedCoveringMaterial(Context context, String iJsonInput) throws Exception  {
		JsonObject inputJson = ContentCommonUtilities.readJsonObjectFromString(context, iJsonInput);
		JsonArray references = inputJson.getJsonArray(MaterialWebServiceImpl.references);
		// occurrences is an array of string arrays; each inner array is read as one list of ids
		// and used as a key of the occurrence map.
		JsonArray occurrences = inputJson.getJsonArray("occurrences");
		if ((null == references || references.size() == 0) && (null == occurrences || occurrences.size() == 0)) throw new IllegalArgumentException();
		
		MaterialAuthoringServices authorSrvs = new MaterialAuthoringServices();
		List<INavBusObject> materialRefs = new ArrayList<INavBusObject>();
		Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>> nFullMaterialForSupport = null;
		Map<List<String>, Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>>> nFullMaterialForOccurrence = null;
		Map<String, Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>>> nPartialMaterialForSupport = null;
		if (references != null) {
			List<String> supportIds = new ArrayList<String>();
			int nbr = references.size();
			for (int i = 0; i <nbr; ++i) {
				supportIds.add(references.getString(i));
			}
			nFullMaterialForSupport = authorSrvs.getCoveringMaterialAppliedOnItems(context, supportIds);
			if (nFullMaterialForSupport != null) materialRefs.addAll(MaterialServices.retreiveCoverMaterialRefWithContextFromSupportMap(nFullMaterialForSupport));
			if (inputJson.containsKey(with_partials) && (true == inputJson.getBoolean(with_partials) )) {
				nPartialMaterialForSupport =  authorSrvs.getPartialCoveringMaterialAppliedOnItems(context, supportIds);
				if (nPartialMaterialForSupport != null) materialRefs.addAll(MaterialServices.retreiveCoveringPartialMaterialRefWithSupportFromSupportMap(nPartialMaterialForSupport));
			}
		}
		if (occurrences != null && !occurrences.isEmpty()) {
			List<List<String>> nOccurences = new ArrayList<List<String>> ();
			for (int i = 0; i < occurrences.size(); ++i) {
				JsonArray role = occurrences.getJsonArray(i);
				List<String> currentOccs = new  ArrayList<String> ();
				for (int j = 0; j < role.size(); ++j) {
					currentOccs.add(role.getString(j));
				}
				nOccurences.add(currentOccs);
			}
			
			// Occurrence results stay in their own map, keyed by the id list, and reach the
			// converter apart from the per-support maps.
			nFullMaterialForOccurrence = authorSrvs.getCoveringMaterialAppliedOnOccurrences(context, nOccurences);
			if (nFullMaterialForOccurrence != null) materialRefs.addAll(MaterialServices.retreiveCoverMaterialRefWithContextFromSupportOccMap(nFullMaterialForOccurrence));
					
		}
			
		// Material references from the full, partial and occurrence maps are all collected before
		// this lookup, so one call covers every map passed to the converter.
		Map<String, Map<String,String>> material_public_infos = authorSrvs.getReferencePublicInformations(context, materialRefs);
		JsonObject objectReq = MaterialServices.convertCoveringMaterialMapToJson( nFullMaterialForSupport,  nPartialMaterialForSupport, nFullMaterialForOccurrence, material_public_infos);
		
		return objectReq.toString();
	}
	
	
	
}
