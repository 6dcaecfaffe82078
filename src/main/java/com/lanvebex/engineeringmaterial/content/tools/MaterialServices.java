/*
 * Static helpers that resolve material supports to bus objects, turn physical ids into navigation
 * objects and wrappers, and serialize core and covering material assignments to JSON. A support
 * has either a direct reference or an instance path. The from end of the path's first connection
 * is the aggregating reference, and its to end is the pointing reference. The JSON converters walk
 * three inputs: a map keyed by support, a partial map keyed by aggregating-reference pid, and, for
 * coverings, a map keyed by occurrence pid lists. Each emitted pid goes into one shared list,
 * which becomes "references_infos" enriched from refInfos. The lookup methods search the same map
 * shapes by material pid, ignoring case.
 */
package com.lanvebex.engineeringmaterial.content.tools;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.IOxidService;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.material.MatNavBusContainer;
import com.lanvebex.platform.model.material.itf.IMatApplyInfoCore;
import com.lanvebex.platform.model.material.itf.IMatApplyInfoCoveringInLayer;
import com.lanvebex.platform.model.material.itf.IMatSupportCore;
import com.lanvebex.platform.model.material.itf.IMatSupportCovering;
import com.lanvebex.platform.model.product.PrdNavBusContainer;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.platform.model.services.util.Pair;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import matrix.db.Context;

/**
 * The class holds no state. Every collection that a conversion fills, such as the list of exported
 * pids, is created inside a public method and passed down to the private helpers.
 */
public class MaterialServices {

   /**
    * Key names written into the JSON built below. The same key can mean different things:
    * "physicalid" holds a single pid for references but an array of pids for occurrences.
    */
   static final String kReferences = "references";
   static final String kOccurrences = "occurrences";
   static final String kContext =  "context";
   static final String kPhysicalId = "physicalid";
   static final String kCoreMaterial = "corematerial";
   static final String kCoveringMaterial = "coveringmaterial";
   static final String kPartial = "partial";
   static final String kSupport = "support";
   static final String kMaterialRef = "materialref";
   
   /**
    * Key for the penetrating-link flag inside a "partial" object.
    */
   static final String kIsPenetrating = "is_penetrating";
   static final String kReferences_infos = "references_infos";
   
   static final String dsc_matref_ref_Core = "dsc_matref_ref_Core";
   static final String dsc_matref_ref_Covering = "dsc_matref_ref_Covering";
   
   /**
    * Compared case-insensitively with the kind string of a resolved oxid, to decide whether a pid
    * names a connection or a business object.
    */
   private static final String connection = "connection";
	private static final String businessobject = "businessobject";

	/**
	 * Returns the direct reference when the support has one. Otherwise it returns the from end of
	 * the first connection in its instance path, and null when neither exists. Example: for path
	 * [c1 from A to B, c2 from B to C] the result is A.
	 */
	public static INavBusObject getMatSupportCoreAggregatingReference(IMatSupportCore supportCore) {
		INavBusObject ref = null;
		Optional<INavBusObject> ref_optional = supportCore.getReference();
		if (ref_optional.isPresent()) {
			ref = ref_optional.get();
		} else {
			Optional<List<INavBusConnection>> instancePath = supportCore.getPathOfInstances();
			if (instancePath.isPresent() && !instancePath.get().isEmpty()) {
				ref = instancePath.get().get(0).getFrom();
			}
		}
		return ref;
	}
	
	/**
	 * The mirror of the aggregating lookup, except that a support given by direct reference yields
	 * null. Only an instance path produces a value, its first connection's to end: for path [c1
	 * from A to B, ...] the result is B. Callers that pass the result straight to getNavBusPid
	 * therefore need supports given by instance path.
	 */
	public static INavBusObject getPointingReferenceByMatSupportCore(IMatSupportCore supportCore) {
		INavBusObject ref = null;
		Optional<INavBusObject> ref_optional = supportCore.getReference();
		if (ref_optional.isPresent()) {
			ref = null;
		} else {
			Optional<List<INavBusConnection>> instancePath = supportCore.getPathOfInstances();
			if (instancePath.isPresent() && !instancePath.get().isEmpty()) {
				ref = instancePath.get().get(0).getTo();
			}
		}
		return ref;
	}
	
	/**
	 * Same rule as the core variant: null for a directly referenced support, else the to end of
	 * the first instance connection, else null for an empty or absent path.
	 */
	public static INavBusObject getPointingReferenceByMatSupportCovering(IMatSupportCovering supportCovering) {
		INavBusObject ref = null;
		Optional<INavBusObject> ref_optional = supportCovering.getReference();
		if (ref_optional.isPresent()) {
			ref = null;
		} else {
			Optional<List<INavBusConnection>> instancePath = supportCovering.getPathOfInstances();
			if (instancePath.isPresent() && !instancePath.get().isEmpty()) {
				ref = instancePath.get().get(0).getTo();
			}
		}
		return ref;
	}

	/**
	 * Direct reference first, then the from end of the first instance connection, else null.
	 * convertSupportToContext and the covering converters rely on this for the support's context
	 * pid.
	 */
	public static INavBusObject getMatSupportCoveringAggregatingReference(IMatSupportCovering supportCovering) {
		INavBusObject ref = null;
		Optional<INavBusObject> ref_optional = supportCovering.getReference();
		if (ref_optional.isPresent()) {
			ref = ref_optional.get();
		} else {
			Optional<List<INavBusConnection>> instancePath = supportCovering.getPathOfInstances();
			if (instancePath.isPresent() && !instancePath.get().isEmpty()) {
				ref = instancePath.get().get(0).getFrom();
			}
		}
		return ref;
	}

	/**
	 * The cast requires the bus object to implement IOxIdentifiable; any other object raises
	 * ClassCastException.
	 */
	public static String getNavBusPid(INavBusObject navBusObject) {
		return ((IOxIdentifiable)navBusObject).getOxid().getPhysicalid();
	}
	
	public static String getNavCnxPid(INavBusConnection navBusCnx) {
		return ((IOxIdentifiable)navBusCnx).getOxid().getPhysicalid();
	}
	
	/**
	 * Gives an empty string rather than null when the apply info carries no material. That empty
	 * string is then written into the JSON and recorded as an exported pid.
	 */
	public static String getMatInfoCorePid(IMatApplyInfoCore applyInfoCore) throws CommonWebException {
		Optional<INavBusObject> opt_pid = applyInfoCore.GetMaterial();
		if (!opt_pid.isPresent()) {
			return "";
		} else {
			return getNavBusPid(opt_pid.get());
		}
	}
	
	/**
	 * Same as the previous overload, but an absent Optional also gives an empty string.
	 */
	public static String getMatInfoCorePid(Optional<IMatApplyInfoCore> matOptComp) throws CommonWebException {
		if (!matOptComp.isPresent()) {
			return "";
		}
		
		Optional<INavBusObject> opt_pid = matOptComp.get().GetMaterial();
		if (!opt_pid.isPresent()) {
			return "";
		} else {
			return getNavBusPid(opt_pid.get());
		}
	}
	
	public static List<String> getNavBusPids(List<INavBusObject> busObjects) {
		List<String> results = new ArrayList<String>();
		
		for (INavBusObject bus : busObjects) {
			results.add(getNavBusPid(bus));
		}
		return results;
	}
	
	public static List<String> getNavCnxsPids(List<INavBusConnection> busCnxs) {
		List<String> results = new ArrayList<String>();
		
		for (INavBusConnection bus : busCnxs) {
			results.add(getNavCnxPid(bus));
		}
		return results;
	}
	
	/**
	 * Flattens every present material of every apply info into one list, following the map's
	 * iteration order. Duplicates are kept, null lists and absent Optionals are skipped, and a
	 * null or empty map gives an empty list.
	 */
	public static List<INavBusObject> retreiveCoreMaterialRefFromSupportMap(Map<IMatSupportCore, List<Optional<IMatApplyInfoCore>>> supportMap){
		List<INavBusObject> materialList = new ArrayList<INavBusObject>();
		if (supportMap == null || supportMap.size() == 0) {
			return materialList;
		}
		
		supportMap.values().forEach(infoList -> {
			
			if (infoList != null) {
				infoList.forEach(optInfo -> {
					if (optInfo.isPresent()) {
						try {
							IMatApplyInfoCore coreInfos = optInfo.get();
							Optional<INavBusObject> optMat = coreInfos.GetMaterial();
							if (optMat.isPresent()) {
								materialList.add(optMat.get());
							}
						} catch (Exception e) {
							// The lambda cannot throw a checked exception, so any failure of
							// GetMaterial leaves as an unchecked one.
							throw new RuntimeException("retreiveCoreMaterialRefFromSupportMap failed to retreive material");
						}
					}
				});
			}
		});
		
		return materialList;
	}
	
	/**
	 * The outer map must not be null. Inner null maps contribute nothing because the callee
	 * returns an empty list for them. Results of the inner maps are concatenated without removing
	 * duplicates.
	 */
	public static List<INavBusObject> retreivePartialCoreMaterialRefFromSupportMap(Map<String, Map<IMatSupportCore, List<Optional<IMatApplyInfoCore>>>> supportInstanceMap){
		List<INavBusObject> materialList = new ArrayList<INavBusObject>();
		
		supportInstanceMap.values().forEach(value -> {
			materialList.addAll(retreiveCoreMaterialRefFromSupportMap(value));
		});
		
		return materialList;
		
	}
	
	/**
	 * Collects the present materials of every covering apply info in layer order. Each material is
	 * kept once, at its first appearance, by an equals-based contains check. Example: infos [M1,
	 * M2] and [M2, M3] give [M1, M2, M3].
	 */
	public static List<INavBusObject> retreiveCoverMaterialRefFromSupportMap(Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>> support){
		
		List<INavBusObject> materialList = new ArrayList<INavBusObject>();
		
		if (support == null || support.isEmpty()) {
			return materialList;
		}
		
		support.values().forEach(infoList -> {
			if (infoList != null) {
				infoList.forEach(optInfo -> {
					if (optInfo.isPresent()) {
						try {
							List<Optional<INavBusObject>> optMatList = optInfo.get().GetOrderedMaterialCovering();
							if (optMatList != null && !optMatList.isEmpty()) {
								optMatList.forEach(matOpt -> {
									if (matOpt.isPresent()) {
										if (!materialList.contains(matOpt.get())) {
											materialList.add(matOpt.get());
										}
									}
								});
							}
														
						} catch (Exception e) {
							throw new RuntimeException("retreiveCoverMaterialRefFromSupportMap failed to retreive material");
						}
					}
				});
			}
		});
		
		return materialList;
	}
	
	/**
	 * Occurrence keys are ignored; only the inner maps are read. Their results are appended one
	 * after another, so a material shared by two occurrences can appear twice.
	 */
	public static List<INavBusObject> retreiveCoverMaterialRefWithContextFromSupportOccMap(Map<List<String>, Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>>> supportOccMap){
		List<INavBusObject> contextList = new ArrayList<INavBusObject>();
		
		if (supportOccMap == null || supportOccMap.size() == 0) {
			return contextList;
		}
		
		supportOccMap.forEach((key, value) -> contextList.addAll(retreiveCoverMaterialRefWithContextFromSupportMap(value)));
		
		return contextList;
	}

	/**
	 * For each apply info, the new materials are appended first, followed by the support's
	 * aggregating reference, if it is not already listed. Example: with M1 already listed and
	 * layers [M1, empty, M2], M2 is added and then context C. If every material was already
	 * listed, that info adds no context. The inner map must not be null.
	 */
	public static List<INavBusObject> retreiveCoverMaterialRefWithContextFromSupportMap(Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>> supportMap){
		
		List<INavBusObject> contextAndMaterialList = new ArrayList<INavBusObject>();
	
		supportMap.forEach((mCovering, value) -> {
			if (value != null) {
				value.forEach(optInfo -> {
					if (optInfo.isPresent()) {
						try {
							// Reset for each apply info, so a context is added only because of
							// materials that this info contributed.
							boolean foundMaterial = false;
							
							List<Optional<INavBusObject>> listMatOpts = optInfo.get().GetOrderedMaterialCovering();
							for (Optional<INavBusObject> matOpt : listMatOpts) {
								if (matOpt.isPresent()) {
									if (!contextAndMaterialList.contains(matOpt.get())) {
										contextAndMaterialList.add(matOpt.get());
										foundMaterial = true;
									}
								}
							}

							// add the reference
							if (foundMaterial) {
								// A failure here is rethrown, then caught by the outer catch and
								// replaced by its message.
								try {
									INavBusObject mCtx = getMatSupportCoveringAggregatingReference(mCovering);
									if (!contextAndMaterialList.contains(mCtx)) {
										contextAndMaterialList.add(mCtx);
									}
								} catch (Exception e) {
									throw new RuntimeException("retreiveCoverMaterialRefWithContextFromSupportMap failed to retreive context");
								}
							}
							
						} catch (Exception e) {
							throw new RuntimeException("retreiveCoverMaterialRefFromSupportMap failed to retreive material");
						}
					}
				});
			}
		});
		
		return contextAndMaterialList;
	}
	
	/**
	 * For each inner map, the pointing references of all its supports are added first, without
	 * duplicates. The map's core materials follow, appended without a duplicate check. A support
	 * given by direct reference contributes null, and the contains check lets null in at most
	 * once.
	 */
	public static List<INavBusObject> retreiveCorePartialMaterialRefWithSupportFromSupportMap(Map<String, Map<IMatSupportCore, List<Optional<IMatApplyInfoCore>>>> supportInstanceMap){
		List<INavBusObject> supportAndMaterialList = new ArrayList<INavBusObject>();
		
		if (supportInstanceMap == null || supportInstanceMap.size() == 0) {
			return supportAndMaterialList;
		}
		
		supportInstanceMap.values().forEach(supportMap -> {
			if (supportMap != null) {
				supportMap.keySet().forEach(mCore -> {
					try {
						// The pointing reference, not the aggregating one: for an instance-path
						// support this is the to end of the first connection.
						INavBusObject mCtx = getPointingReferenceByMatSupportCore(mCore);
						if (!supportAndMaterialList.contains(mCtx)) {
							supportAndMaterialList.add(mCtx);
						}
					} catch (Exception e) {
						throw new RuntimeException("retreiveCoverMaterialRefWithContextFromSupportMap failed to retreive context");
					}
				});
				
				supportAndMaterialList.addAll(retreiveCoreMaterialRefFromSupportMap(supportMap));
			}
		});
		
		return supportAndMaterialList;
		
		
	}
	
	/**
	 * Same layout as the core variant. Here the materials are deduplicated within each inner map
	 * by retreiveCoverMaterialRefFromSupportMap, but not against the supports or other inner maps
	 * already in the list.
	 */
	public static List<INavBusObject> retreiveCoveringPartialMaterialRefWithSupportFromSupportMap(Map<String, Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>>> supportInstanceMap){
		List<INavBusObject> supportAndMaterialList = new ArrayList<INavBusObject>();
		if (supportInstanceMap == null || supportInstanceMap.isEmpty()) {
			return supportAndMaterialList;
		}
		
		supportInstanceMap.values().forEach(supportMap -> {
			if (supportMap != null) {
				supportMap.keySet().forEach(mCovering -> {
					try {
						INavBusObject mCtx = getPointingReferenceByMatSupportCovering(mCovering);
						if (!supportAndMaterialList.contains(mCtx)) {
							supportAndMaterialList.add(mCtx);
						}
					} catch (Exception e) {
						throw new RuntimeException("retreiveCoverMaterialRefWithContextFromSupportMap failed to retreive context");
					}
				});
				
				supportAndMaterialList.addAll(retreiveCoverMaterialRefFromSupportMap(supportMap));
			}
		});

		return supportAndMaterialList;
		
	}
	
	/**
	 * Resolves each pid to an oxid and builds a connection or a business object from its kind,
	 * keeping input order. Pids of any other kind are skipped without error, so the result can be
	 * shorter than the input.
	 */
	public static List<INavBus> convertToNavBuses(Context ctx, List<String> pids) throws Exception {
		List<INavBus> result = new ArrayList<INavBus>();
		IOxidService idServ = IdentificationServicesProvider.getOxidService();
		INavBusProvider navBusProvider = NavigationServicesProvider.getNavBusProvider();
		for (String pid : pids) {
			Oxid oxid = idServ.getOxidFromPid(ctx, pid);
			String type = oxid.getKind().toMqlObj();
			
			if (type.equalsIgnoreCase( connection )) {
				result.add(navBusProvider.createNavBusConnection(ctx, oxid));
			} else if (type.equalsIgnoreCase( businessobject )) {
				result.add(navBusProvider.createNavBusObject(ctx, oxid));
			}
		}
		
		return result;
	}
	
	/**
	 * Single-pid form of the conversion above. Any kind other than connection or business object
	 * raises an exception instead of being skipped.
	 */
	public static INavBus convertToNavBus(Context ctx, String pid) throws Exception {
		
		IOxidService idServ = IdentificationServicesProvider.getOxidService();
		INavBusProvider navBusProvider = NavigationServicesProvider.getNavBusProvider();
		
		Oxid oxid = idServ.getOxidFromPid(ctx, pid);
		String type = oxid.getKind().toMqlObj();
		
		if (type.equalsIgnoreCase( connection )) {
			return navBusProvider.createNavBusConnection(ctx, oxid);
		} else if (type.equalsIgnoreCase( businessobject )) {
			return navBusProvider.createNavBusObject(ctx, oxid);
		} else {
			throw new Exception("oxid type not managed");
		}
	}
	
	/**
	 * Accepts only business-object pids; a connection pid raises an exception.
	 */
	public static INavBusObject convertToNavBusObject(Context ctx, String pid) throws Exception {
		IOxidService idServ = IdentificationServicesProvider.getOxidService();
		INavBusProvider navBusProvider = NavigationServicesProvider.getNavBusProvider();
		Oxid oxid = idServ.getOxidFromPid(ctx, pid);
		String type = oxid.getKind().toMqlObj();
		
		if (type.equalsIgnoreCase( businessobject )) {
			return navBusProvider.createNavBusObject(ctx, oxid);
		} else {
			throw new Exception("oxid type not managed");
		}
		
	}
	
	/**
	 * Like convertToNavBuses, but it keeps only business objects and drops every other kind. The
	 * result order follows the input order.
	 */
	public static List<INavBusObject> filterToNavBusObjects(Context ctx, List<String> pids) throws Exception {
		List<INavBusObject> result = new ArrayList<INavBusObject>();
		IOxidService idServ = IdentificationServicesProvider.getOxidService();
		INavBusProvider navBusProvider = NavigationServicesProvider.getNavBusProvider();
		for (int index = 0; index < pids.size(); index++) {
			Oxid oxid = idServ.getOxidFromPid(ctx, pids.get(index));
			String type = oxid.getKind().toMqlObj();
			
			if (type.equalsIgnoreCase( businessobject )) {
				result.add(navBusProvider.createNavBusObject(ctx, oxid));
			}
		}
		
		return result;
	}
	
	/**
	 * Performs no kind check: every pid is handed to createNavBusConnection, whatever kind its
	 * oxid reports.
	 */
	public static List<INavBusConnection> convertToNavCnxs(Context ctx, List<String> pids) throws Exception {
		List<INavBusConnection> result = new ArrayList<INavBusConnection>();
		IOxidService idServ = IdentificationServicesProvider.getOxidService();
		INavBusProvider navBusProvider = NavigationServicesProvider.getNavBusProvider();
		for (int index = 0; index < pids.size(); index++) {
			Oxid oxid = idServ.getOxidFromPid(ctx, pids.get(index));
			result.add(navBusProvider.createNavBusConnection(ctx, oxid));
		}
		return result;
	}
	
	/**
	 * Copies the arguments into a mutable list in the given order. Order matters because the
	 * support lookups read only the first connection. Example: buildInstancePath(c1, c2) gives
	 * [c1, c2], and c1 decides both the aggregating and the pointing reference.
	 */
	public static List<INavBusConnection> buildInstancePath(INavBusConnection... busCnxs) {
		List<INavBusConnection> result = new ArrayList<INavBusConnection>();
		for (INavBusConnection cnx : busCnxs) {
			result.add(cnx);
		}
		return result;
	}
	
	/**
	 * The lambda cannot throw a checked exception. Elements that are neither kind are therefore
	 * skipped there and detected afterwards by comparing sizes, so one such element fails the
	 * whole list.
	 */
	public static List<MatNavBusContainer> convertToNavBusContainers(List<INavBus> bus) throws Exception {
		List<MatNavBusContainer> result = new ArrayList<MatNavBusContainer>();
		
		bus.forEach(b -> {
			if (b instanceof INavBusObject) {
				result.add(new MatNavBusContainer((INavBusObject) b));
			} else if (b instanceof INavBusConnection) {
				result.add(new MatNavBusContainer((INavBusConnection) b));
			}
		});
		
		if (result.size() != bus.size()) {
			throw new Exception("problem during NavBusContainer conversion");
		}
		return result;
	}
	
	/**
	 * Wraps a business object or a connection. Any other INavBus implementation raises an
	 * exception.
	 */
	public static PrdNavBusContainer convertToPrdNavBusContainer(INavBus bus) throws Exception {

		if (bus instanceof INavBusObject) {
			return new PrdNavBusContainer((INavBusObject) bus);
		} else if (bus instanceof INavBusConnection) {
			return new PrdNavBusContainer((INavBusConnection) bus);
		}

		throw new Exception("problem during NavBusContainer conversion");
	}
	
	/**
	 * Same dispatch as the product wrapper, producing the material container instead.
	 */
	public static MatNavBusContainer convertToMatNavBusContainer(INavBus bus) throws Exception {

		if (bus instanceof INavBusObject) {
			return new MatNavBusContainer((INavBusObject) bus);
		} else if (bus instanceof INavBusConnection) {
			return new MatNavBusContainer((INavBusConnection) bus);
		}

		throw new Exception("problem during NavBusContainer conversion");
	}
	
	/**
	 * The context is the from end of the first connection, which matches the aggregating-reference
	 * rule for instance paths. An empty list gives null, and a null list raises
	 * NullPointerException.
	 */
	public static INavBusObject retreiveContextFromOccurrence(List<INavBusConnection> sortedOccurrenceNavBusObject) {
		if (sortedOccurrenceNavBusObject.isEmpty()) {
			return null;
		}
		
		
		return sortedOccurrenceNavBusObject.get(0).getFrom();
	}
	
	/**
	 * Builds {"physicalid": pid} for the apply info's material and records that pid once in
	 * refExportedPid. An info without material gives an empty pid, which is recorded as well.
	 */
	private static JsonObjectBuilder convertCoreRefMaterial(IMatApplyInfoCore material, Map<String, Map<String, String>> refInfos, List<String> refExportedPid) throws RuntimeException {
		if (material == null) {
			throw new RuntimeException("convertCoreRefMaterial null material input");
		}
		
		String pid = null;
		try {
			pid = getMatInfoCorePid(material);
		} catch (CommonWebException e) {
			// The checked exception is printed and then wrapped, because callers run inside
			// lambdas that cannot propagate it.
			e.printStackTrace();
			throw new RuntimeException("convertCoreMaterialMapToJson failed to accessing  support infos");
		}
		JsonObjectBuilder jsonbuilder = Json.createObjectBuilder();		
		jsonbuilder.add(kPhysicalId, pid);
		addReferenceInList(pid, refExportedPid);
		
		return jsonbuilder;
	}
	
	/**
	 * Produces one {"physicalid": pid} builder per present material, in layer order, skipping
	 * absent slots. Each pid is recorded once in refExportedPid. A null list from
	 * GetOrderedMaterialCovering would raise NullPointerException at forEach.
	 */
	private static List<JsonObjectBuilder> convertCoveringRefMaterial(IMatApplyInfoCoveringInLayer material, Map<String, Map<String, String>> refInfos, List<String> refExportedPid) throws RuntimeException {
		if (material == null) {
			throw new RuntimeException("convertCoveringRefMaterial null material input");
		}
		List<JsonObjectBuilder> resultJsons = new ArrayList<JsonObjectBuilder>();
		
		List<Optional<INavBusObject>> matOpts = null;
		try {
			matOpts = material.GetOrderedMaterialCovering();
		} catch (CommonWebException e) {
			e.printStackTrace();
			throw new RuntimeException("convertCoreMaterialMapToJson failed to accessing  support infos");
		}
		
		matOpts.forEach(matOpt -> {
			if (matOpt.isPresent()) {
				JsonObjectBuilder jsonbuilder = Json.createObjectBuilder();	
				String pid = getNavBusPid(matOpt.get());
				jsonbuilder.add(kPhysicalId, pid);
				addReferenceInList(pid, refExportedPid);
				resultJsons.add(jsonbuilder);

			}
		});	
		
		return resultJsons;
	}
	
	/**
	 * Keeps refExportedPid free of duplicates and in first-insertion order. That order is the
	 * order of "references_infos". Each call scans the list linearly.
	 */
	private static void addReferenceInList(String pid, List<String> refExportedPid) {
		if (refExportedPid.contains(pid)) {
			return;
		}
		refExportedPid.add(pid);
	}
	
	
	/**
	 * Shape produced: {"physicalid": material, "partial": {"support": {"physicalid": supportPid},
	 * "is_penetrating": flag}}. The material pid is recorded before the support pid. The support
	 * is the pointing reference, so theQualifier must be given by instance path.
	 */
	private static JsonObjectBuilder convertPartialCoreRefMaterial(IMatApplyInfoCore subMaterial, IMatSupportCore theQualifier, Map<String, Map<String, String>> refInfos, List<String> refExportedPid) throws RuntimeException, CommonWebException {
		if (subMaterial == null || theQualifier == null) {
			throw new RuntimeException("convertPartialCoreRefMaterial null material input");
		}
		JsonObjectBuilder jsonbuilder = convertCoreRefMaterial(subMaterial, refInfos, refExportedPid);
		JsonObjectBuilder partialBuilder = Json.createObjectBuilder();	
		JsonObjectBuilder supportBuilder = Json.createObjectBuilder();	
		
		INavBusObject support = getPointingReferenceByMatSupportCore(theQualifier);
		String supportPid = getNavBusPid(support);
		supportBuilder.add(kPhysicalId, supportPid);
		addReferenceInList(supportPid, refExportedPid);

		partialBuilder.add(kSupport, supportBuilder);
		// The flag comes from the material's apply info, not from the support.
		partialBuilder.add(kIsPenetrating, subMaterial.HasPenetratingLink());
		
		jsonbuilder.add(kPartial, partialBuilder);
		
		return jsonbuilder;
	}
	
	/**
	 * Produces one entry per present layer material, each carrying the same "partial" object with
	 * the support pid and penetrating flag. The support pid is recorded before the material pids,
	 * the reverse of the core variant.
	 */
	private static List<JsonObjectBuilder> convertPartialCoveringRefMaterial(IMatApplyInfoCoveringInLayer subMaterial, IMatSupportCovering theQualifier, Map<String, Map<String, String>> refInfos, List<String> refExportedPid) throws RuntimeException, CommonWebException {
		if (subMaterial == null || theQualifier == null) {
			throw new RuntimeException("convertPartialCoveringRefMaterial null material input");
		}
		
		JsonObjectBuilder supportBuilder = Json.createObjectBuilder();	
		INavBusObject support = getPointingReferenceByMatSupportCovering(theQualifier);
		String supportPid = getNavBusPid(support);
		supportBuilder.add(kPhysicalId, supportPid);
		addReferenceInList(supportPid, refExportedPid);

		JsonObjectBuilder partialBuilder = Json.createObjectBuilder();	
		
		partialBuilder.add(kSupport, supportBuilder);
		partialBuilder.add(kIsPenetrating, subMaterial.HasPenetratingLink());
		// Built once and shared by every entry. The built JsonObject is immutable, so sharing it
		// does not let one entry change another.
		JsonObject partial = partialBuilder.build();
		
		List<JsonObjectBuilder> matJsons = new ArrayList<JsonObjectBuilder>();
	    List<Optional<INavBusObject>> materialListOpt = subMaterial.GetOrderedMaterialCovering();
	    materialListOpt.forEach(opt -> { 
	    	if (opt.isPresent()) {
	    		JsonObjectBuilder jsonbuilder = Json.createObjectBuilder();	
	    		String pid = getNavBusPid(opt.get());
			    jsonbuilder.add(kPhysicalId, pid);
			    addReferenceInList(pid, refExportedPid);
			    jsonbuilder.add(kPartial, partial);
			    matJsons.add(jsonbuilder);
	    	}
	    });
	    
	    return matJsons;
		
	}
	
	/**
	 * Emits one object per exported pid, in list order. Each starts with its physicalid and then
	 * receives every key and value stored for that pid in infos. Pids without an entry get only
	 * their id. infos must not be null when the list is non-empty.
	 */
	public static JsonArrayBuilder convertExportedRefs(List<String> exportedPIDs, Map<String, Map<String, String>> infos) {
		
		JsonArrayBuilder jsonbuilder = Json.createArrayBuilder();	
		exportedPIDs.forEach(pid -> { 
			
	    	JsonObjectBuilder obj = Json.createObjectBuilder();
	    	obj.add(kPhysicalId, pid);

	    	if (infos.containsKey(pid)) {
	    		infos.get(pid).forEach( (k,v) -> {
		    		obj.add(k, v);
		    	});
	    	}
	    	jsonbuilder.add(obj);
	    });
		
		return jsonbuilder;
	}
	
	/**
	 * Output shape: {"references": [{"physicalid": refPid, "corematerial": [...]}],
	 * "references_infos": [...]}, each key omitted when empty. Example: support S with reference R
	 * and infos [M1, absent], plus supportInstanceMap {R: {Q: [M2]}}. This gives corematerial
	 * [{M1}, {M2 with partial support P}], where P is Q's pointing reference, and exported pids
	 * [M1, M2, P].
	 */
	public static JsonObject convertCoreMaterialMapToJson(Map<IMatSupportCore, List<Optional<IMatApplyInfoCore>>> supportMap, Map<String, Map<IMatSupportCore, List<Optional<IMatApplyInfoCore>>>> supportInstanceMap, Map<String, Map<String, String>> refInfos) throws RuntimeException {
		
	    JsonObjectBuilder jsonbuilder = Json.createObjectBuilder();	
	    List<JsonObjectBuilder> refObjects = new ArrayList<JsonObjectBuilder>();
	    List<String> refExportedPid = new ArrayList<String>();
	    		
	    // An empty or null map is not an error: only "references_infos" could be produced, and it
	    // stays empty too.
	    if (supportMap == null || supportMap.isEmpty()) {
	    	
	    } else {    
		    supportMap.forEach( (k,v) -> {
		    	 // Every key is resolved through its aggregating reference. A support with neither
		    	 // a reference nor an instance path gives null, and getNavBusPid then fails.
		    	 String pid = getNavBusPid(getMatSupportCoreAggregatingReference(k));
		    	 
		    	 List<JsonObjectBuilder> jsonBuilderList = new ArrayList<JsonObjectBuilder>();
		    	 if (v == null || v.isEmpty()) {
		    		 
		    	 } else {
                     for (Optional<IMatApplyInfoCore> matInfoOpt : v) {
                    	 if (matInfoOpt.isPresent()) {
                    	    jsonBuilderList.add(convertCoreRefMaterial(matInfoOpt.get(), refInfos, refExportedPid));
                     	 }
                    }
		    	 }
				
				//  add partial materials
				if (supportInstanceMap != null) {
					
					// Partial materials are attached only under references that also appear in
					// supportMap. Entries of supportInstanceMap whose pid matches no key are never
					// emitted.
					if (supportInstanceMap.containsKey(pid)) {
						Map<IMatSupportCore, List<Optional<IMatApplyInfoCore>>> partialQualifiers = supportInstanceMap.get(pid);
						if (partialQualifiers == null || partialQualifiers.isEmpty()) {}
						else {
							partialQualifiers.forEach((qualifier, subMaterials) -> {
								if (subMaterials != null) {
								  for (Optional<IMatApplyInfoCore> matInfoOpt : subMaterials) {
					                if (matInfoOpt.isPresent()) {
					               
					                    try {
											jsonBuilderList.add(convertPartialCoreRefMaterial(matInfoOpt.get(), qualifier, refInfos, refExportedPid));
										} catch (Exception e) {
											e.printStackTrace();
											// The exception has already been printed. It is
											// rethrown unchecked because this code runs inside a
											// forEach lambda.
											throw new RuntimeException("convertCoreMaterialMapToJson failed to convert partial material");
										}
					                }
					              }
								}
						   });
						}
					}
				}
		    	      
		    	// References with neither direct nor partial materials produce no entry at all.
		    	if (!jsonBuilderList.isEmpty()) {
				    JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
				    objectBuilder.add(kPhysicalId, pid);

				    JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
				    jsonBuilderList.forEach(jsonbuilderItem -> {
				    	arrayBuilder.add(jsonbuilderItem);
				    });
				    objectBuilder.add(kCoreMaterial, arrayBuilder);
				    refObjects.add(objectBuilder);
		    	}
		    });
	    }
	    
	    if (!refObjects.isEmpty()) {
		    JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
		    refObjects.forEach(jsonbuilderItem -> {
		    	arrayBuilder.add(jsonbuilderItem);
		    });
		    jsonbuilder.add(kReferences, arrayBuilder);
		    
	    }
	    
	    // add references informations
        if (!refExportedPid.isEmpty()) {	    		
		    // refInfos must be non-null here; it supplies the extra fields for each exported pid.
		    JsonArrayBuilder arrayBuilder = convertExportedRefs(refExportedPid, refInfos);
		    jsonbuilder.add(kReferences_infos, arrayBuilder);   
	    }

	    return jsonbuilder.build();
	}
	
	/**
	 * Builds {"physicalid": contextPid} from the support's aggregating reference and records the
	 * pid. For occurrence supports this is the from end of their first instance connection.
	 */
	private static JsonObjectBuilder convertSupportToContext(IMatSupportCovering support, List<String> refExportedPid) {
		String contextPID = getNavBusPid(getMatSupportCoveringAggregatingReference(support));
		addReferenceInList(contextPID, refExportedPid);

		JsonObjectBuilder builder = Json.createObjectBuilder();
		builder.add(kPhysicalId, contextPID);
		
		return builder;
	}
	
	/**
	 * Converts one apply info alone, without recording exported pids. Each present material gets
	 * its refInfos fields merged in, and "partial" is set to the boolean true only when the info
	 * has a penetrating link. Example: layers [M1, empty] with a penetrating link give
	 * [{"physicalid": M1, ..., "partial": true}]. refInfos must not be null.
	 */
	public static JsonArrayBuilder convertIMatApplyInfoCoveringInLayerToJson(final IMatApplyInfoCoveringInLayer material, Map<String, Map<String, String>> refInfos) throws CommonWebException {

    	JsonArrayBuilder jsonbuilder = Json.createArrayBuilder();
    
    	boolean hasPenetratingLink = material.HasPenetratingLink();
    	List<Optional<INavBusObject>> listMat = material.GetOrderedMaterialCovering();
    	
    	if (listMat != null && !listMat.isEmpty()) {
    		listMat.forEach(elem -> {
    	    	if (elem.isPresent()) {
    	    		JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
    	    		String uuid = getNavBusPid(elem.get());
    	    		objectBuilder.add(kPhysicalId, uuid);
    	    		
    	    		if (refInfos.containsKey(uuid)) {
    	    			refInfos.get(uuid).forEach((k,v) -> {
    	    				objectBuilder.add(k, v);
    	    		    });
    	    		}
    	    		
    	    		if (hasPenetratingLink) {
    	    			objectBuilder.add(kPartial, hasPenetratingLink);
    	    		}
    	    		jsonbuilder.add(objectBuilder);
    	    	}
    	    });
    	}
  
    	return jsonbuilder;
    }
	
	/**
	 * Builds "references" from supportMap and its partial entries, and "occurrences" from
	 * supportOccMap, and adds "references_infos" last. Support and material pids from both
	 * sections go into one shared, duplicate-free list. Any support breaking its section's rule
	 * aborts the whole conversion: supportMap keys need a direct reference, supportOccMap keys an
	 * instance path.
	 */
	public static JsonObject convertCoveringMaterialMapToJson(Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>> supportMap, Map<String, Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>>> supportInstanceMap, Map<List<String>, Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>>> supportOccMap, Map<String, Map<String, String>> refInfos) throws RuntimeException {
		
	    JsonObjectBuilder jsonbuilder = Json.createObjectBuilder();	
	    List<String> refExportedPid = new ArrayList<String>();

	    // REFERENCES
	    if (supportMap == null || supportMap.isEmpty()) {
	    	
	    } else {    
	    	
	    	List<JsonObjectBuilder> refObjects = new ArrayList<JsonObjectBuilder>();
	
		    supportMap.forEach( (k,v) -> {
		    	
		    	 // only supports given by reference are accepted
		    	 if (k.getReference().isPresent()) {
			    	 // The reference is present here, so the aggregating lookup returns it
			    	 // directly and the pid is the reference's own.
			    	 String pid = getNavBusPid(getMatSupportCoveringAggregatingReference(k));
			    	 
			    	 List<JsonObjectBuilder> jsonBuilderList = new ArrayList<JsonObjectBuilder>();
			    	 if (v == null || v.isEmpty()) {
			    		 
			    	 } else {
	                     for (Optional<IMatApplyInfoCoveringInLayer> matInfoOpt : v) {
	
	                    	 if (matInfoOpt.isPresent()) {
		                    	 List<JsonObjectBuilder> matJsons = convertCoveringRefMaterial(matInfoOpt.get(), refInfos, refExportedPid);
		                    	 if (!matJsons.isEmpty()) {
		                    	     jsonBuilderList.addAll(matJsons);
		                     	 }
	                    	 }  
	                    }
			    	 }
			    	 
					//  add partial materials
					if (supportInstanceMap != null) {
						
						// Partial entries are looked up by the same reference pid, as in the core
						// converter, and appended after the direct covering materials.
						if (supportInstanceMap.containsKey(pid)) {
							Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>> partialQualifiers = supportInstanceMap.get(pid);
							if (partialQualifiers == null || partialQualifiers.isEmpty()) {}
							else {
								partialQualifiers.forEach((qualifier, subMaterials) -> {
									if (subMaterials != null && !subMaterials.isEmpty()) {
									  for (Optional<IMatApplyInfoCoveringInLayer> matInfoOpt : subMaterials) {
						                if (matInfoOpt.isPresent()) {
						               
						                    try {
						                    	List<JsonObjectBuilder> matJsons = convertPartialCoveringRefMaterial(matInfoOpt.get(), qualifier, refInfos, refExportedPid);
						                    	if (!matJsons.isEmpty()) {
						                    	    jsonBuilderList.addAll(matJsons);
						                    	}
											} catch (Exception e) {
												e.printStackTrace();
												// The message names the core converter although the
												// failure happened in the covering one.
												throw new RuntimeException("convertCoreMaterialMapToJson failed to convert partial material");
											}
						                }
						              }
									}
							   });
							}
						}
					}
			    	      
			    	if (!jsonBuilderList.isEmpty()) {
					    JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
					    objectBuilder.add(kPhysicalId, pid);
	
					    JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
					    jsonBuilderList.forEach(jsonbuilderItem -> {
					    	arrayBuilder.add(jsonbuilderItem);
					    });
					    objectBuilder.add(kCoveringMaterial, arrayBuilder);
					    refObjects.add(objectBuilder);
			    	}
		    	 } else {
		    		 // A single key without a direct reference aborts the conversion, including
		    		 // any references already built.
		    		 throw new RuntimeException("convertCoveringMaterialMapToJson wrong input data, no covering support reference");
		    	 }
			    
		    });
		    
		    if (!refObjects.isEmpty()) {
			    JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
			    refObjects.forEach(jsonbuilderItem -> {
			    	arrayBuilder.add(jsonbuilderItem);
			    });
			    jsonbuilder.add(kReferences, arrayBuilder);
		    }

	    }
	    
	    
	    // OCCURRENCES 	    
	    if (supportOccMap == null || supportOccMap.isEmpty()) {
	    	
	    } else {    
	    	
	    	// Each occurrence object holds the occurrence's pid list under "physicalid" and a list
	    	// of {"context", "materialref"} objects under "coveringmaterial".
	    	List<JsonObjectBuilder> occObjects = new ArrayList<JsonObjectBuilder>();
	    	
	    	// occ
		    supportOccMap.forEach( (occ,v) -> {
		    	
		    	// coverings
		    	if (v == null || v.isEmpty()) {
		    		
		    	} else {
		    		List<JsonObjectBuilder> ctxBuilderList = new ArrayList<JsonObjectBuilder>();
			    	 
		    		// context
			    	v.forEach( (mc, value) -> {
			    		
			    		// supports of occurrences must have an instance path
			    		if (!mc.getPathOfInstances().isPresent()) {
			    			// The covering's context is derived from this instance path, so a
			    			// support without one cannot be placed under an occurrence.
			    			throw new RuntimeException("convertCoveringMaterialMapToJson wrong input data, no occurrences");
			    		}
			    		
			    		// ctx material list
			    		List<JsonObjectBuilder> matJs = new ArrayList<JsonObjectBuilder>();
	                    
			    		if (value != null && !value.isEmpty()) {
		                    for (Optional<IMatApplyInfoCoveringInLayer> matI : value) {
		                    	if (matI.isPresent()) {
		                    	   List<JsonObjectBuilder> matOptsJsons = convertCoveringRefMaterial(matI.get(), refInfos, refExportedPid);
		                    	   if (!matOptsJsons.isEmpty()) {
		                    		   matJs.addAll(matOptsJsons);
	                  	       }
		                        }
		                    }
			    		}
	                    
	                    
	                    // material list json
		    	        if (!matJs.isEmpty()) {
		    	    	    // add the context of thoses materials
		    	    	    JsonObjectBuilder context = Json.createObjectBuilder();	
		    	    	    // Called only when the support has materials, so contexts without
		    	    	    // materials are neither written nor recorded. Their pid is recorded
		    	    	    // after their materials' pids.
		    	    	    JsonObjectBuilder supportObjectBuilder = convertSupportToContext(mc, refExportedPid);	
		    	    	    
		    	    	    context.add(kContext, supportObjectBuilder);
		    	    	 
		    	    	    JsonArrayBuilder arrayBuilderRef = Json.createArrayBuilder();
		    	    	    matJs.forEach(jsonbuilderItem -> {
		    		           arrayBuilderRef.add(jsonbuilderItem);
		    		        });
		    	    	    context.add(kMaterialRef, arrayBuilderRef);
		    	    	
			    	    	ctxBuilderList.add(context);
		    	        }
			    	});
			    	
			    	if (!ctxBuilderList.isEmpty()) {
			    		JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
					    JsonArrayBuilder arrayBuilderPids = Json.createArrayBuilder();
					    // The occurrence key is written as a JSON array of pids, in list order.
					    occ.forEach(elem -> {
					    	arrayBuilderPids.add(elem);
					    });
					    objectBuilder.add(kPhysicalId, arrayBuilderPids);
					    
					    JsonArrayBuilder arrayBuilderCtx = Json.createArrayBuilder();
					    ctxBuilderList.forEach(jsonbuilderItem -> {
					    	arrayBuilderCtx.add(jsonbuilderItem);
					    });
					    objectBuilder.add(kCoveringMaterial, arrayBuilderCtx);
					    occObjects.add(objectBuilder);
			    	}
		    	}
		    });
		    
		    if (!occObjects.isEmpty()) {
		    	JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
			    occObjects.forEach(jsonbuilderItem -> {
			    	arrayBuilder.add(jsonbuilderItem);
			    });
			    jsonbuilder.add(kOccurrences, arrayBuilder);
		    }
	    }
	    
	    // add references informations
	    if (!refExportedPid.isEmpty()) {	    		
		    JsonArrayBuilder arrayBuilder = convertExportedRefs(refExportedPid, refInfos);
		    jsonbuilder.add(kReferences_infos, arrayBuilder);   
	    }


	    return jsonbuilder.build();
	}

	/**
	 * Returns the first apply info whose material pid matches, ignoring case, in the map's
	 * iteration order, or null if none does. Example: "abc" matches a material with pid "ABC". An
	 * empty pid gives null at once; a null pid or map raises NullPointerException.
	 */
	public static IMatApplyInfoCore retreiveApplyInfoCoreFromSupportMap(String materialPid, Map<IMatSupportCore, List<Optional<IMatApplyInfoCore>>> supportMap) {
		if (materialPid.isEmpty()) {
			return null;
		}
		
		for (List<Optional<IMatApplyInfoCore>> infoList : supportMap.values()) {
			
			if (infoList != null) {
				for (Optional<IMatApplyInfoCore> optInfo : infoList) {
					if (optInfo.isPresent()) {
						try {
							IMatApplyInfoCore coreInfo = optInfo.get();
							Optional<INavBusObject> optMat = coreInfo.GetMaterial();
							if (optMat.isPresent()) {
								String pid = getNavBusPid(optMat.get());
								if (pid.compareToIgnoreCase(materialPid) == 0) {
									return coreInfo;
								}
							}
						} catch (Exception e) {
							throw new RuntimeException("retreiveApplyInfoCoreFromSupportMap failed to retreive IMatApplyInfoCore");
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Searches each inner map in turn and stops at the first hit, so with duplicates the result
	 * depends on the outer map's iteration order.
	 */
	public static IMatApplyInfoCore retreiveApplyInfoCoreFromPartialSupportMap(String materialPid, Map<String, Map<IMatSupportCore, List<Optional<IMatApplyInfoCore>>>> supportInstanceMap) {
		
		if (materialPid.isEmpty()) {
			return null;
		}
		
		IMatApplyInfoCore result = null;
		
		for (Map<IMatSupportCore, List<Optional<IMatApplyInfoCore>>> valueMap: supportInstanceMap.values()) {
			
			result = retreiveApplyInfoCoreFromSupportMap(materialPid, valueMap);		
			if (result != null) {
				break;
			}
		}
		
		return result;
	}

	/**
	 * Returns the apply info holding the matching material and the material's index in the ordered
	 * layer list, or null. The index counts absent slots: searching M2 in [empty, M1, M2] gives
	 * index 2. The pid comparison ignores case, and an empty pid gives null.
	 */
	public static Pair<IMatApplyInfoCoveringInLayer, Integer> retreiveApplyInfoCoveringInLayerFromSupportMap(String materialPid, Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>> supportMap) {
		if (materialPid.isEmpty()) {
			return null;
		}
		
		for (List<Optional<IMatApplyInfoCoveringInLayer>> info: supportMap.values()) {
			if (info == null) {
				continue;
			}
			
			for (Optional<IMatApplyInfoCoveringInLayer> infoOpt : info) {
				if (infoOpt.isPresent()) {
					try {
						List<Optional<INavBusObject>> matListOpts = infoOpt.get().GetOrderedMaterialCovering();
	
						if (matListOpts != null && !matListOpts.isEmpty()) {
							for (int i = 0; i < matListOpts.size(); i++) {
								Optional<INavBusObject> matOpt = matListOpts.get(i);
								
								if (matOpt.isPresent() && getNavBusPid(matOpt.get()).compareToIgnoreCase(materialPid) == 0) {
									// The Integer is the layer position, so callers can tell which
									// layer of the covering stack holds the material.
									return new Pair<IMatApplyInfoCoveringInLayer, Integer>(infoOpt.get(), i);
								}
							}
						}
					} catch (Exception e) {
						throw new RuntimeException("retreiveCoverMaterialRefFromSupportMap failed to retreive material");
					}
				}	
			}
		}

		return null;
	}


	/**
	 * Stops at the first inner map that yields a pair. Inner maps must be non-null because the
	 * callee iterates their values.
	 */
	public static Pair<IMatApplyInfoCoveringInLayer, Integer> retreiveApplyInfoCoveringInLayerFromPartialSupportMap(String materialPid, Map<String, Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>>> supportInstanceMap) {
		if (materialPid.isEmpty()) {
			return null;
		}
		
		Pair<IMatApplyInfoCoveringInLayer, Integer> result = null;
		
		for (Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>> valueMap: supportInstanceMap.values()) {
			
			result = retreiveApplyInfoCoveringInLayerFromSupportMap(materialPid, valueMap);
			if (result != null) {
				break;
			}
		}
		
		return result;

	}

	/**
	 * Resolves the id to an oxid and returns its type string. Resolution failures propagate to the
	 * caller.
	 */
	public static String retreiveTypeInfo(Context ctx, String id) throws Exception {
		IOxidService idServ = IdentificationServicesProvider.getOxidService();
		Oxid oxid = idServ.getOxidFromPid(ctx, id);
		
		return oxid.getType();
		
	}
}
