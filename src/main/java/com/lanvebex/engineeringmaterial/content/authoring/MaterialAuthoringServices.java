/*
 * Finds the core and covering materials applied on items given by physical ids, or on occurrences
 * given as paths of connections. Ids become nav buses and then MatNavBusContainers, the support
 * factory creates supports for all containers in one bulk call, only the present supports are
 * kept, and the apply services return, per support, a list of apply infos. The partial variants
 * first map each item to its VPMRepInstance connection ids through getRepInstFromItems and run the
 * per-item query on those ids. Public attribute values per pid and single-id support checks are
 * also offered. The only shared state is a static dictionary used to resolve the relation class.
 */
package com.lanvebex.engineeringmaterial.content.authoring;

import com.lanvebex.engineeringmaterial.content.tools.MaterialServices;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.platform.model.itf.IAttributesAccess;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.material.MatNavBusContainer;
import com.lanvebex.platform.model.material.itf.IMatApplyInfoCore;
import com.lanvebex.platform.model.material.itf.IMatApplyInfoCoveringInLayer;
import com.lanvebex.platform.model.material.itf.IMatSupportCore;
import com.lanvebex.platform.model.material.itf.IMatSupportCovering;
import com.lanvebex.platform.model.material.services.MaterialBrowseProvider;
import com.lanvebex.platform.model.services.BrowseServicesProvider;
import com.lanvebex.platform.model.services.MdExpandBaseServicesProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class MaterialAuthoringServices {

  private final static XLogger _log = XLoggerFactory.getXLogger(MaterialAuthoringServices.class);

  /**
   * Shared by all instances and used here only to resolve the VPMRepInstance relation class.
   */
  private static final IPLMDictionaryPublicItf _dico = new IPLMDictionaryPublicFactory().getDictionary();

  /**
   * Returns null, not an empty map, for an empty pid list, and callers test for that null; each
   * container maps to an Optional that is empty when the factory created no core support for it.
   */
  private final Map<MatNavBusContainer, Optional<IMatSupportCore>> convertListOfPIDToMatSupportCore(Context ctx, List<String> pids) throws Exception
  {
    _log.entry("convertListOfPIDToMatSupportCore");
    
    long startTime = System.currentTimeMillis();
    if(pids.isEmpty()) {
      _log.error("-> FAILED bad inputs - empty pid List");
      return null;
    }
    List<INavBus> navBuses = MaterialServices.convertToNavBuses(ctx, pids);
    List<MatNavBusContainer> support_containers = MaterialServices.convertToNavBusContainers(navBuses);      
    // One bulk call creates the supports for all containers together.
    Map<MatNavBusContainer, Optional<IMatSupportCore>>  support_core_from_pid = MaterialBrowseProvider.getMatSupportFactory().createSupportCore_bulk_(ctx, support_containers);

    long endTime = System.currentTimeMillis() - startTime;
    _log.trace("end convertListOfPIDToMatSupportCore in {} milliseconds", endTime);

    return support_core_from_pid;
    
  }
  
  /**
   * Covering counterpart of the core conversion, with the same null result for an empty pid list.
   */
  private final Map<MatNavBusContainer, Optional<IMatSupportCovering>> convertListOfPIDToMatSupportCovering(Context ctx, List<String> pids) throws Exception
  {
    _log.entry("convertListOfPIDToMatSupportCovering");
    
    long startTime = System.currentTimeMillis();
    if(pids.isEmpty()) {
      _log.error("-> FAILED bad inputs - empty pid List");
      return null;
    }
    List<INavBus> navBuses = MaterialServices.convertToNavBuses(ctx, pids);
    List<MatNavBusContainer> support_containers = MaterialServices.convertToNavBusContainers(navBuses);      
    Map<MatNavBusContainer, Optional<IMatSupportCovering>>  support_covering_from_pid = MaterialBrowseProvider.getMatSupportFactory().createSupportCovering_bulk(ctx, support_containers);

    long endTime = System.currentTimeMillis() - startTime;
    _log.trace("end convertListOfPIDToMatSupportCovering in {} milliseconds", endTime);

    return support_covering_from_pid;
    
  }
  
  /**
   * Each inner connection list is turned into one container as a whole path, with no pid
   * conversion, so the factory receives one container per path.
   */
  private final Map<MatNavBusContainer, Optional<IMatSupportCovering>> convertOccurencesToMatSupportCovering(Context ctx, List<List<INavBusConnection>> navOccurrences) throws Exception
  {
    _log.entry("convertInstancePathToMatSupportCovering");
    
    long startTime = System.currentTimeMillis();
    if(navOccurrences.isEmpty()) {
      _log.error("-> FAILED bad inputs - empty pid List");
      return null;
    }
    List<MatNavBusContainer> support_containers = new ArrayList<>();
    for (List<INavBusConnection> iNavBusConnections : navOccurrences) {
      support_containers.add(new MatNavBusContainer(iNavBusConnections));
    }      
    Map<MatNavBusContainer, Optional<IMatSupportCovering>>  support_covering_from_occurences = MaterialBrowseProvider.getMatSupportFactory().createSupportCovering_bulk(ctx, support_containers);

    long endTime = System.currentTimeMillis() - startTime;
    _log.trace("end convertInstancePathToMatSupportCovering in {} milliseconds", endTime);

    return support_covering_from_occurences;
    
  }
  
  
  /**
   * Returns, per pid, a map of public attribute names to values; a null list yields an empty map.
   * For example, objects A, B and A2 where A2 has the same pid as A give two entries, A's values
   * and B's, because a pid already seen is skipped.
   */
  public final Map<String, Map<String, String>> getReferencePublicInformations(Context ctx, List<INavBusObject> navbuses) throws Exception
  {
    _log.entry("getReferencePublicInformations");
    long startTime = System.currentTimeMillis();
    Map<String, Map<String, String>> ref_public_values = new HashMap<>(); 
    if(navbuses == null) {
      return ref_public_values;
    }
    IAttributesAccess attributes_access = BrowseServicesProvider.getAttributesAccessServices();
    for (INavBusObject navBusObject : navbuses) {    
      String pid = MaterialServices.getNavBusPid(navBusObject);
      // The first object seen for a pid wins; later objects with the same pid are not read.
      if(ref_public_values.containsKey(pid))
        continue;
      
      Map<String, String> property_values = new HashMap<>();
      Map<IPLMDictionaryPublicAttributeItf, String> pairs =  attributes_access.getAllNavBusPublicAttributes(ctx, navBusObject);
      for (Map.Entry<IPLMDictionaryPublicAttributeItf, String> pair : pairs.entrySet()) {
        IPLMDictionaryPublicAttributeItf item = pair.getKey();
        // Values are keyed by the attribute's name, so two attributes with the same name keep only
        // the value put last.
        String key = item.getName();
        String value = pair.getValue();        
        property_values.put(key, value);
      }
      ref_public_values.put(pid, property_values);
    }
    long endTime = System.currentTimeMillis() - startTime;
    _log.trace("end getReferencePublicInformations in {} milliseconds", endTime);
    return ref_public_values;
  }

  /**
   * Returns null for an empty pid list; items for which no core support exists are dropped
   * silently, so the result only holds supports that were created.
   */
  public final Map<IMatSupportCore, List<Optional<IMatApplyInfoCore>>> getCoreMaterialAppliedOnItems(Context ctx, List<String> pids) throws Exception
  {
    _log.entry("getCoreMaterialAppliedOnItems");
    
    long startTime = System.currentTimeMillis();
    // Convert physicalIds into IMatSupportCore
    Map<MatNavBusContainer, Optional<IMatSupportCore>>  support_category_core = convertListOfPIDToMatSupportCore(ctx, pids);
    // An empty pid list converts to null, and is returned as null.
    if(support_category_core == null)
      return null;

    List<IMatSupportCore> supportCoreList = new ArrayList<>(); 
    // Keeps only present supports, so the bulk query never receives empty Optionals.
    support_category_core.values().forEach( mat_support ->   {if(mat_support.isPresent()) supportCoreList.add(mat_support.get());});
     
    // Retreive the mat_category_applied from IMatSupportCore list 
    Map<IMatSupportCore, List<Optional<IMatApplyInfoCore>>> applied_mat_core_lst = 
        MaterialBrowseProvider.getMatApplyServices().queryMaterialCoreFromSupportWithInfo_bulk(ctx,supportCoreList);

    long endTime = System.currentTimeMillis() - startTime;
    _log.trace("end getCoreMaterialAppliedOnItems in {} milliseconds", endTime);
    
    return applied_mat_core_lst;
  }

  /**
   * Result is keyed by the item pid and holds the core materials found on that item's rep
   * instances; items with no rep instances get no entry.
   */
  public final Map<String, Map<IMatSupportCore, List<Optional<IMatApplyInfoCore>>>> getPartialCoreMaterialAppliedOnItems(Context ctx, List<String> pids) throws Exception
  {
    _log.entry("getPartialCoreMaterialAppliedOnItems");
    
    long startTime = System.currentTimeMillis();
    Map<String, Map<IMatSupportCore, List<Optional<IMatApplyInfoCore>>>> mapOfMatInfoCore = new HashMap<>();
    
    Map<String, List<String>> mapOfRepInst = getRepInstFromItems(ctx, pids);
    if(mapOfRepInst != null && mapOfRepInst.size() != 0) {
      mapOfRepInst.forEach((key, value) -> {
        if (!value.isEmpty()) {
          try {
              // Any exception for one item is dropped, so that item is simply absent from the
              // result while the others are still filled.
              Map<IMatSupportCore, List<Optional<IMatApplyInfoCore>>> matInfoCores = this.getCoreMaterialAppliedOnItems(ctx, value);
              mapOfMatInfoCore.put(key, matInfoCores);
          } catch (Exception e) {
          }
        };
      });
    }


    long endTime = System.currentTimeMillis() - startTime;
    _log.trace("end getPartialCoreMaterialAppliedOnItems in {} milliseconds", endTime);
    return mapOfMatInfoCore;
  }
  
  /**
   * Expands VPMRepInstance connections from the objects found for the pids and maps each object's
   * pid to its connection pids; it never returns null.
   */
  public final Map<String, List<String>> getRepInstFromItems(Context ctx, List<String> pids) throws Exception
  {
    _log.entry("getRepInstFromItems");

    long startTime = System.currentTimeMillis();
    Map<String, List<String>> mapOfRepInst = new HashMap<>();
    
    List<INavBusObject> busObjects = MaterialServices.filterToNavBusObjects(ctx, pids);
    // No matching objects means no expand call and an empty map.
    if(busObjects.isEmpty())
      return mapOfRepInst;
    
    Map<INavBusObject, List<INavBusConnection>> mapOfConnections = MdExpandBaseServicesProvider.getMdExpandBaseServices()
        .getConnectionsFrom(ctx, busObjects, _dico.getRelationClass(ctx, "VPMRepInstance"));
    if(mapOfConnections != null && !mapOfConnections.isEmpty()) {
      mapOfConnections.forEach((key, value) -> {
      // Objects without connections get no entry, so every value in the result is a non-empty
      // list.
      if (!value.isEmpty()) {
        String pid = MaterialServices.getNavBusPid(key);
        List<String> cnxPids = new ArrayList<>();
        value.forEach(cnx -> cnxPids.add(MaterialServices.getNavCnxPid(cnx)));        
        mapOfRepInst.put(pid, cnxPids);
      }
      });
    }
    
    long endTime = System.currentTimeMillis() - startTime;
    _log.trace("end getRepInstFromItems in {} milliseconds", endTime);
    return mapOfRepInst;
  }

  
  /**
   * Unlike the core version, an empty conversion result also returns null and logs an error, not
   * just an empty pid list.
   */
  public final Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>> getCoveringMaterialAppliedOnItems(Context ctx, List<String> pids) throws Exception
  {
    _log.entry("getCoveringMaterialAppliedOnItems");
    
    long startTime = System.currentTimeMillis();
    // Convert physicalIds into IMatSupportCovering
    Map<MatNavBusContainer, Optional<IMatSupportCovering>>  support_cat_covering = convertListOfPIDToMatSupportCovering(ctx, pids);

    // An empty or null (empty pid list) conversion result is returned as null rather than as an empty map.
    if(support_cat_covering == null || support_cat_covering.isEmpty()) {
      _log.error("-> FAILED to convert to MatSupportCore");
      return null;
    }
    
    List<IMatSupportCovering> supportcoveringList = new ArrayList<>(); 
    // Keeps only present supports before the bulk query.
    support_cat_covering.values().forEach( mat_support ->   {if(mat_support.isPresent()) supportcoveringList.add(mat_support.get());});
    
    // Retreive the mat_category_applied from IMatSupportCovering list 
    Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>> applied_mat_covering_lst = 
        MaterialBrowseProvider.getMatApplyServices().queryMaterialCoveringInLayerFromSupportWithInfo_bulk(ctx,supportcoveringList);

    long endTime = System.currentTimeMillis() - startTime;
    _log.trace("end getCoveringMaterialAppliedOnItems in {} milliseconds", endTime);
    
    return applied_mat_covering_lst;
  }
  
  
  /**
   * Covering counterpart of getPartialCoreMaterialAppliedOnItems. It relies on getRepInstFromItems
   * returning a non-null map, which it always does.
   */
  public final Map<String, Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>>> getPartialCoveringMaterialAppliedOnItems(Context ctx, List<String> pids) throws Exception
  {
    _log.entry("getPartialCoveringMaterialAppliedOnItems");
    
    long startTime = System.currentTimeMillis();
    Map<String, Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>>> mapOfMatInfoCovering = new HashMap<>();
    
    Map<String, List<String>> mapOfRepInst = getRepInstFromItems(ctx, pids);
    
    // Exceptions per item are dropped, leaving that item out; a null result from
    // getCoveringMaterialAppliedOnItems is stored as that item's value.
    mapOfRepInst.forEach((key, value) -> {
        if (!value.isEmpty()) {
          try {
            Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>> matInfoCoverings = this.getCoveringMaterialAppliedOnItems(ctx, value);
            mapOfMatInfoCovering.put(key, matInfoCoverings);
          } catch (Exception e) {
          }
        };
      });
    
    long endTime = System.currentTimeMillis() - startTime;
    _log.trace("end getPartialCoveringMaterialAppliedOnItems in {} milliseconds", endTime);
    
    return mapOfMatInfoCovering;
  }
  
  
  /**
   * Builds the full path and every suffix that drops leading connections, so a path of n
   * connections gives n lists; for [c1, c2, c3] the result is [c1, c2, c3], [c2, c3], [c3]. An
   * empty path gives null. The suffixes are subList views backed by the input list, so that list
   * must not be changed structurally while they are in use.
   */
  private final List<List<INavBusConnection>> computeAllContextPathFromOccurrence(List<INavBusConnection> occurrence) {
    _log.entry("computeAllContextPathFromOccurrence");
    
    long startTime = System.currentTimeMillis();
    if(occurrence.isEmpty()) {
      return null;
    }
    _log.debug("  -> occurence {}", MaterialServices.getNavCnxsPids(occurrence));
    
    List<List<INavBusConnection>> occurrence_context = new ArrayList<>();
    occurrence_context.add(occurrence);
    // Starts at 1 because index 0, the full path, was added just above.
    for (int i=1; i< occurrence.size() ;i++) {
      List<INavBusConnection> path = occurrence.subList(i, occurrence.size());
      occurrence_context.add(path);
    }
    _log.debug("  -> Find {} occurrence context", occurrence_context.size());
    for (int i=0; i< occurrence_context.size() ;i++) {
      _log.debug("    + {} context {}", i, MaterialServices.getNavCnxsPids(occurrence_context.get(i)));
    }
    
    long endTime = System.currentTimeMillis() - startTime;
    _log.trace("end computeAllContextPathFromOccurrence in {} milliseconds", endTime);
    return occurrence_context;
  }
  
  
  /**
   * Each pid path is converted to connections and queried on its own; the result is keyed by the
   * input list itself, so duplicate paths overwrite each other and the key lists must not be
   * changed afterwards, since a List's hash depends on its contents.
   */
  public final Map<List<String>, Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>>> getCoveringMaterialAppliedOnOccurrences(Context ctx, List<List<String>> path_occurrences) throws Exception
  {
    _log.entry("getCoveringMaterialAppliedOnOccurrences");
    
    long startTime = System.currentTimeMillis();
    
    Map<List<String>, Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>>> covering_material_occurrence = new HashMap<>();
    for (List<String> occurrence_path : path_occurrences) {
      // Convert physicalIds into connections
      List<INavBusConnection> occurrence = MaterialServices.convertToNavCnxs(ctx, occurrence_path);
      
      // This is null when the converted connection list is empty.
      Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>> material_occurence = getCoveringMaterialAppliedOnOccurrence(ctx, occurrence);
      covering_material_occurrence.put(occurrence_path, material_occurence);
    }
    
    long endTime = System.currentTimeMillis() - startTime;
    _log.trace("end getCoveringMaterialAppliedOnOccurrences in {} milliseconds", endTime);
    
    
    
    return covering_material_occurrence;
  }

  
  /**
   * Supports are created for the full occurrence path and for each shorter suffix, and all of them
   * are queried together, so the result can hold materials found on any of these context paths; an
   * empty occurrence gives null.
   */
  public final Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>> getCoveringMaterialAppliedOnOccurrence(Context ctx, List<INavBusConnection> occurrence) throws Exception
  {
    _log.entry("getCoveringMaterialAppliedOnOccurrence");
    
    long startTime = System.currentTimeMillis();
    if(occurrence.isEmpty()) {
      return null;
    }
    
    List<List<INavBusConnection>> context_paths = computeAllContextPathFromOccurrence(occurrence);
    
    Map<MatNavBusContainer, Optional<IMatSupportCovering>>  support_covering = convertOccurencesToMatSupportCovering(ctx, context_paths);
    
    List<IMatSupportCovering> supportCoveringList = new ArrayList<>(); 
    support_covering.values().forEach( mat_support ->   {if(mat_support.isPresent()) supportCoveringList.add(mat_support.get());});
        
    // Retreive the mat_category_applied from IMatSupportCovering list 
    Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>> applied_mat_covering_lst = 
        MaterialBrowseProvider.getMatApplyServices().queryMaterialCoveringInLayerFromSupportWithInfo_bulk(ctx,supportCoveringList);
    
    long endTime = System.currentTimeMillis() - startTime;
    _log.trace("end getCoveringMaterialAppliedOnOccurrence in {} milliseconds", endTime);
    
    return applied_mat_covering_lst;
  }
  
  /**
   * True when the factory can create a core support for the single object with this pid.
   */
  public boolean isRefAllowedForCoreMaterialSupport(Context ctx, String pid) throws Exception 
  {
    return MaterialBrowseProvider.getMatSupportFactory()
        .createSupportCore(ctx,
            MaterialServices.convertToMatNavBusContainer(MaterialServices.convertToNavBusObject(ctx, pid)))
        .isPresent();
  }
  
  /**
   * True when the factory can create a covering support for the single object with this pid.
   */
  public boolean isRefAllowedForCoveringMaterialSupport(Context ctx, String pid) throws Exception 
  {
    return MaterialBrowseProvider.getMatSupportFactory()
        .createSupportCovering(ctx,
            MaterialServices.convertToMatNavBusContainer(MaterialServices.convertToNavBusObject(ctx, pid)))
        .isPresent();
  }
  
}
