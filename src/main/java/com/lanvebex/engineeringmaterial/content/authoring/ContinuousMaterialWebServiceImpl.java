/*
 * Creates or edits engineering items that carry a continuous quantity (a mass or a volume) from
 * JSON requests, and can apply a core material to each new item. Each public entry point wraps its
 * work in a DBTransaction, so a failure on any item aborts the whole batch when that transaction
 * was started here. postContinuousMaterial either creates a VPMReference with the quantity
 * interface (createItem) or adds that interface to an existing object (extendItem). Both it and
 * editContinuousMaterial then write the converted value through modifyItem. The dictionary handle
 * and the reference type are looked up lazily into instance fields and reused by later calls on
 * the same instance.
 */
package com.lanvebex.engineeringmaterial.content.authoring;

import com.lanvebex.content.authoring.ContentAuthoringServices;
import com.lanvebex.content.utilities.ContentCommonUtilities;
import com.lanvebex.engineeringmaterial.content.tools.MaterialServices;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.product.services.ProductBrowseProvider;
import com.lanvebex.platform.model.services.BrowseServicesProvider;
import com.lanvebex.platform.model.services.MdContinuousQuantityServicesProvider;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MqlUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ContinuousMaterialWebServiceImpl {

    static final XLogger       _log       = XLoggerFactory.getXLogger(ContinuousMaterialWebServiceImpl.class);

    // names and types
    private static final String items = "items";
    private static final String quantity = "quantity";
    private static final String name     = "name";
    private static final String value    = "value";
    private static final String unit     = "unit";
    
    private static final String DELFmiContQuantity_Volume = "DELFmiContQuantity_Volume";
    private static final String DELFmiContQuantity_Mass = "DELFmiContQuantity_Mass";
    
    private static final String fetchPublicAttributes = "fetch_public_attributes";
    
    private static final String kReferences_infos = "references_infos";
    private static final String kReferences = "references";
    
    private static final String physicalid = "physicalid";
    private static final String materialref = "materialref";
    private static final String dsc_matref_ref_Core = "dsc_matref_ref_Core";
    private static final String apply = "apply";
    
    private static final String MaterialUsageExtension = "MaterialUsageExtension";
    
    private static final String XEngineer = "XEngineer";
    private static final String reference       = "reference";
    
    /**
     * Lazily filled: _dico and _vpmRefType are fetched on first need by createItem, postEngItem or
     * the material type check, then reused.
     */
    IPLMDictionaryPublicClassItf _vpmRefType = null;
    IPLMDictionaryPublicInterfaceItf volumeExtension = null;
    IPLMDictionaryPublicInterfaceItf massExtension = null;
    IPLMDictionaryPublicItf _dico = null;
    IKweValueFactory                     _kweValFact = null;

    /**
     * Maps the request's quantity name to the interface added to the object. Keys match exactly,
     * so "MASS" resolves to DELFmiContQuantity_Mass while "Mass" or "LENGTH" is rejected by
     * retreiveExtension.
     */
    final Map<String, String> delFmiInterfacesMap = Collections.unmodifiableMap(new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
        
        {
            put("MASS", DELFmiContQuantity_Mass);
            put("VOLUME", DELFmiContQuantity_Volume);
        }
    });
    
    
    /**
     * Expects {"items":[{"quantity":{"name","value","unit"}, optional
     * "materialref":{"physicalid"}, optional "reference":{"physicalid"}}], optional
     * "fetch_public_attributes":bool}. Returns {"references":[{"physicalid":...}]} in item order,
     * plus "references_infos" when public attributes are requested. Items are processed one by
     * one, and a thrown error leaves the rollback to the enclosing DBTransaction.
     */
    public final String postContinuousMaterial(Context i_context, String is_input) throws Exception {
        return new DBTransaction() {
            String onExecute() throws Exception {
                JsonObject inputJson = ContentCommonUtilities.readJsonObjectFromString(i_context, is_input);

                JsonArray items = inputJson.getJsonArray(ContinuousMaterialWebServiceImpl.items);
                // An absent key and an empty array are rejected the same way, before any object is
                // created.
                if (items == null || items.size() == 0) {
                    throw new IllegalArgumentException("Wrong input. Missing \"items\".");
                }

                JsonArrayBuilder resp = Json.createArrayBuilder();

                // The two lists grow in step, one entry per item, so index i in both refers to the
                // same object when convertExportedRefs matches attributes back to pids.
                List<String> resourcesPids = new ArrayList<>();
                List<INavBusObject> resourcesObjs = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    JsonObject item = items.getJsonObject(i);

                    if (!item.containsKey(quantity)) {
                        throw new IllegalArgumentException("Wrong input. Missing \"quantity\".");
                    }
                    JsonObject quantityObj = item.getJsonObject(quantity);
                    // Apply Material part
                    String materialPid = "";
                    // The material is validated before anything is created for this item, so an
                    // item with an unsupported material fails without creating its object.
                    if (item.containsKey(materialref)) {
                        JsonObject materialObj = item.getJsonObject(materialref);
                        if (!materialObj.containsKey(physicalid)) {
                            throw new IllegalArgumentException("Wrong input. Missing \"physicalid\".");
                        }
                        materialPid = materialObj.getString(physicalid);

                        // check type of material
                        if (_dico == null) {
                            _dico = (new IPLMDictionaryPublicFactory()).getDictionary();
                        }
                        String materialType = MaterialServices.retreiveTypeInfo(i_context, materialPid);
                        // Only materials whose type derives from dsc_matref_ref_Core are accepted.
                        // Any other type raises an UnsupportedOperationException whose text comes
                        // from the XEngineer resource bundle in the session language.
                        if (!_dico.isKindOfType(i_context, materialType, dsc_matref_ref_Core)) {
                            String str = EnoviaResourceBundle.getProperty(i_context, XEngineer, "XEngineer.Material.Message.OnlyCoreSupport",
                                    i_context.getSession().getLanguage());
                            throw new UnsupportedOperationException(str);
                        }
                    }
                    // it exists a base reference to extend
                    String referencePid = "";
                    if (item.containsKey(reference)) {
                        JsonObject referenceObj = item.getJsonObject(reference);
                        if (!referenceObj.containsKey(physicalid)) {
                            throw new IllegalArgumentException("Wrong input. Missing \"physicalid\".");
                        }
                        referencePid = referenceObj.getString(physicalid);
                    }

                    INavBusObject resource = null;
                    // Without a "reference" a new object is created. With one, the quantity
                    // interface is added to the existing object, and its pid is what ends up in
                    // the response.
                    if (referencePid.isEmpty()) {
                        resource = createItem(i_context, quantityObj, null);
                    } else {
                        resource = extendItem(i_context, referencePid, quantityObj, null);
                    }
                    resourcesObjs.add(resource);
                    String resPid = MaterialServices.getNavBusPid(resource);
                    resourcesPids.add(resPid);

                    // The value is written in a separate step even for new objects, because
                    // createItem and extendItem only attach the interface. modifyItem also
                    // converts the value from the given unit and checks modify access.
                    modifyItem(i_context, resPid, quantityObj);

                    JsonObjectBuilder refNav = Json.createObjectBuilder();
                    refNav.add(physicalid, resPid);

                    // apply material on ECO / EngItem
                    if (!materialPid.isEmpty()) {
                        IMaterialOperation applyOperation = MaterialAuthoringOperation.instanciate(apply);
                        applyOperation.add(i_context, resPid, materialPid, IMaterialOperation.MaterialContext.Core, null);
                        applyOperation.execute(i_context);
                    }

                    resp.add(refNav);
                }

                // Defaults to false. Only when true are public attributes collected, after the
                // loop, for all processed objects.
                boolean fetch_public_attributes = false;
                if (inputJson.containsKey(fetchPublicAttributes)) {
                    fetch_public_attributes = inputJson.getBoolean(fetchPublicAttributes);
                }

                JsonArrayBuilder publicInformations = null;
                if (fetch_public_attributes) {
                    Map<String, Map<String, String>> resourcesInformations = new MaterialAuthoringServices().getReferencePublicInformations(i_context, resourcesObjs);
                    publicInformations = MaterialServices.convertExportedRefs(resourcesPids, resourcesInformations);
                }

                JsonObjectBuilder resourceBuilder = Json.createObjectBuilder()
                                                        .add(kReferences, resp);
                if (publicInformations != null) {
                    resourceBuilder.add(kReferences_infos, publicInformations);
                }

                return resourceBuilder.build().toString();
            }
        }.execute(i_context);
    }

    /**
     * Updates existing objects only. Each item carries its pid at top level beside "quantity", and
     * no interface is added, so the object must already hold exactly one continuous quantity
     * interface (see modifyItem). The response has the same shape as postContinuousMaterial's and
     * echoes the given pids.
     */
    public final String editContinuousMaterial(Context i_context, String is_input) throws Exception {
        return new DBTransaction() {
            String onExecute() throws Exception {
                JsonObject inputJson = ContentCommonUtilities.readJsonObjectFromString(i_context, is_input);

                JsonArray items = inputJson.getJsonArray(ContinuousMaterialWebServiceImpl.items);
                if (items == null || items.size() == 0) {
                    throw new IllegalArgumentException("Wrong input. Missing \"items\".");
                }

                JsonArrayBuilder resp = Json.createArrayBuilder();

                List<String> resourcesPids = new ArrayList<>();
                List<INavBusObject> resourcesObjs = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    JsonObject item = items.getJsonObject(i);

                    if (!item.containsKey(quantity)) {
                        throw new IllegalArgumentException("Wrong input. Missing \"quantity\".");
                    }
                    if (!item.containsKey(physicalid)) {
                        throw new IllegalArgumentException("Wrong input. Missing \"physicalid\".");
                    }

                    String resourcePid = item.getString(physicalid);
                    resourcesPids.add(resourcePid);

                    JsonObject itemQuantity = item.getJsonObject(quantity);

                    // modifyItem resolves and returns the navigation object, which is reused below
                    // for the public attribute fetch.
                    INavBusObject resource = modifyItem(i_context, resourcePid, itemQuantity);
                    resourcesObjs.add(resource);

                    JsonObjectBuilder refNav = Json.createObjectBuilder();
                    refNav.add(physicalid, resourcePid);

                    resp.add(refNav);
                }

                boolean fetch_public_attributes = false;
                if (inputJson.containsKey(fetchPublicAttributes)) {
                    fetch_public_attributes = inputJson.getBoolean(fetchPublicAttributes);
                }

                JsonArrayBuilder publicInformations = null;
                if (fetch_public_attributes) {
                    Map<String, Map<String, String>> resourcesInformations = new MaterialAuthoringServices().getReferencePublicInformations(i_context, resourcesObjs);
                    publicInformations = MaterialServices.convertExportedRefs(resourcesPids, resourcesInformations);
                }

                JsonObjectBuilder resourceBuilder = Json.createObjectBuilder()
                                                        .add(kReferences, resp);
                if (publicInformations != null) {
                    resourceBuilder.add(kReferences_infos, publicInformations);
                }

                return resourceBuilder.build().toString();
            }
        }.execute(i_context);
    }

    /**
     * Builds a new VPMReference carrying the single quantity interface chosen from corpus "name";
     * the quantity value itself is not set here. A null attributesDico is replaced by an empty
     * table.
     */
    private INavBusObject createItem(Context context, JsonObject corpus, Hashtable<IPLMDictionaryPublicAttributeItf, IKweValue> attributesDico) throws Exception {
        _log.entry("ContinuousMaterialWebServiceImpl.createItem");
        _log.debug("inputs : {} corpus : {}", corpus);
        if (!corpus.containsKey(name) || !corpus.containsKey(value) || !corpus.containsKey(unit)) {
            throw new IllegalArgumentException("Wrong input. Missing quantity arguments name value or unit.");
        }
        
        long start_milli = System.currentTimeMillis();
        
        // Fails with IllegalArgumentException for any name other than MASS or VOLUME, before any
        // object is created.
        String typeQuantity = retreiveExtension(context, corpus.getString(name));

        if (_dico == null) {
            _dico = (new IPLMDictionaryPublicFactory()).getDictionary();
        }

        // create
        List<IPLMDictionaryPublicInterfaceItf> interfaces = new ArrayList<>();
        if (_vpmRefType == null) {
            _vpmRefType = _dico.getClass(context, "VPMReference");
        }
        if (_dico == null) {
            _dico = (new IPLMDictionaryPublicFactory()).getDictionary();
        }
        interfaces.add(_dico.getInterface(context, typeQuantity));

        if(attributesDico==null){
        	attributesDico = new Hashtable<IPLMDictionaryPublicAttributeItf, IKweValue>();
        }

        // Creation runs between beginUserfact and endUserfact, and the finally block closes the
        // user fact even when creation throws.
        LWCServices.beginUserfact(context, "CREATION", "");
        INavBusObject resource;
        try {
            resource = ProductBrowseProvider.getReferenceFactory().createProductReferenceFromType(context,
                null,
                _vpmRefType,
                interfaces,
                attributesDico,
                null);
        } finally {
            LWCServices.endUserfact(context);
        }
        
        long stop_milli = System.currentTimeMillis();

        long delayMilli = stop_milli - start_milli;
        _log.trace("end ContinuousMaterialWebServiceImpl.createItem in {} milliseconds", delayMilli);

        return resource;
    }
    
    /**
     * Attaches the quantity interface to an existing object by MQL and returns its navigation
     * object. Unlike createItem it does not check for value or unit, leaving that to modifyItem,
     * which the caller runs next.
     */
    private INavBusObject extendItem(Context context, String referencePid, JsonObject corpus, Hashtable<IPLMDictionaryPublicAttributeItf, IKweValue> attributesDico)
            throws Exception {                
        _log.entry("ContinuousMaterialWebServiceImpl.extendItem");
        _log.debug("inputs : {} corpus : {}", corpus);

        long start_milli = System.currentTimeMillis();
        
        String typeQuantity = retreiveExtension(context, corpus.getString(name));
        //add extension to bus.
        // The pid and interface name are passed as $1/$2 arguments, not concatenated into the
        // command.
        MqlUtil.mqlCommand(context, "modify bus $1 add interface $2", new String[] { referencePid,typeQuantity});
        
        INavBusObject bus =  MaterialServices.convertToNavBusObject(context,referencePid);
        
        long stop_milli = System.currentTimeMillis();

        long delayMilli = stop_milli - start_milli;
        _log.trace("end ContinuousMaterialWebServiceImpl.extendItem in {} milliseconds", delayMilli);
                
        return bus;
    }
    
    /**
     * Converts the requested value and writes it onto the object's single continuous quantity
     * interface, returning the object's navigation handle.
     */
    private INavBusObject modifyItem(Context context, String resourcePid, JsonObject corpus) throws Exception {
        _log.entry("ContinuousMaterialWebServiceImpl.modifyItem");
        _log.debug("inputs : {} corpus : {}", corpus);
        if (!corpus.containsKey(name) || !corpus.containsKey(value) || !corpus.containsKey(unit)) {
            throw new IllegalArgumentException("Wrong input. Missing quantity arguments name value or unit.");
        }

        long start_milli = System.currentTimeMillis();
        
        String quantityType = corpus.getString(name); // Mass / Volume
        String value =  corpus.getString(ContinuousMaterialWebServiceImpl.value);
        String unit = corpus.getString(ContinuousMaterialWebServiceImpl.unit);

        // Conversion happens before the access check, so a malformed value fails with
        // NumberFormatException even on an object the user cannot modify.
        double quantityValue = convertQuantityToMks(context, quantityType, value, unit);
        INavBusObject resource =  MaterialServices.convertToNavBusObject(context,resourcePid);
        
        // can you modify this object ?
        BusinessObject bus = new BusinessObject(resourcePid);
        //modify access
        boolean resourceObjModify = bus.checkAccess(context, (short)1);
        if(!resourceObjModify){
        	throw new CommonWebException(CommonWebException.notModifiableAttribute_ErrorCode, new String[]{resourcePid}, "no right access");
        }
 
        //check which type of quantity
        List<IPLMDictionaryPublicInterfaceItf> interfaces = BrowseServicesProvider.getAttributesAccessServices().getAssociatedInterfaces(context, resource);
        List<IPLMDictionaryPublicInterfaceItf> continuousQuantityInterfaces= new ArrayList<IPLMDictionaryPublicInterfaceItf>();
        for(IPLMDictionaryPublicInterfaceItf anInterface : interfaces){
        	String anInterfaceName= anInterface.getName();
        	if(anInterfaceName.equals(DELFmiContQuantity_Volume) || anInterfaceName.equals(DELFmiContQuantity_Mass) || anInterfaceName.equals(MaterialUsageExtension)){
        		continuousQuantityInterfaces.add(anInterface);
        	}
        }
        
        // Zero matches and more than one match are both errors, so the branch below always sees
        // exactly one interface.
        if(continuousQuantityInterfaces.isEmpty()){
        	throw new RuntimeException("Missing continous quantity interface.");
        } else if(continuousQuantityInterfaces.size()>1){
        	throw new MatrixException("Cannot have more than one continous quantity interface on object.");
        }
        
        String aContinuousQuantityInterfaceName = continuousQuantityInterfaces.get(0).getName();
   
        // The requested name must agree with the interface present. VOLUME on
        // DELFmiContQuantity_Volume, or MASS on DELFmiContQuantity_Mass, goes through setQuantity.
        // VOLUME on MaterialUsageExtension writes the DeclaredQuantity attribute instead. MASS on
        // MaterialUsageExtension, or MASS on a volume object, falls through to the error.
        if(quantityType.equals("MASS") && aContinuousQuantityInterfaceName.equals(DELFmiContQuantity_Mass)){
        	MdContinuousQuantityServicesProvider.getMdContinuousQuantityServices().setQuantity(context, resource, quantityValue);
        } else if(quantityType.equals("VOLUME") && aContinuousQuantityInterfaceName.equals(DELFmiContQuantity_Volume)){
        	MdContinuousQuantityServicesProvider.getMdContinuousQuantityServices().setQuantity(context, resource, quantityValue);
        } else if(quantityType.equals("VOLUME") && aContinuousQuantityInterfaceName.equals(MaterialUsageExtension)){
        	DomainObject dobj = DomainObject.newInstance(context, resourcePid);
        	// The attribute is stored as text, so the converted double is written via
        	// Double.toString, e.g. 0.002 becomes "0.002".
        	dobj.setAttributeValue(context, "MaterialUsageExtension.DeclaredQuantity", Double.toString(quantityValue));
        }else {
        	throw new RuntimeException("Wrong quantity interface type.");
        }
              
        long stop_milli = System.currentTimeMillis();

        long delayMilli = stop_milli - start_milli;
        _log.trace("end ContinuousMaterialWebServiceImpl.modifyItem in {} milliseconds", delayMilli);
        
        return resource;
    }

    /**
     * The context argument is not used; the result depends only on delFmiInterfacesMap.
     */
    private String retreiveExtension(Context context, String quantityType) throws Exception {
        
        if (!delFmiInterfacesMap.containsKey(quantityType)) {
            throw new IllegalArgumentException(quantityType + " not supported");
        }
        
        return delFmiInterfacesMap.get(quantityType);
    }
    
    /**
     * Parses value as a double (e.g. "2.5" becomes 2.5), then delegates conversion for the given
     * quantity type and unit to ContentAuthoringServices.convertValue. A non-numeric value throws
     * NumberFormatException.
     */
    private double convertQuantityToMks(Context context, String quantityType, String value, String unit) throws Exception {
        ContentAuthoringServices caS = new ContentAuthoringServices();
        double doubleValue = Double.parseDouble(value);
        
        return caS.convertValue(context, doubleValue, quantityType, unit, null);
    }
    
    /**
     * Sets a core material quantity on an engineering item and returns the item's pid, creating a
     * bare item first when i_pid is null. i_value becomes the "quantity" field of a
     * {"references":[{"physicalid":pid}],"quantity":...} request passed to
     * setCoreMaterialOnReferences.
     */
    public final String postOldQuantityEngItem(Context i_context, String i_value, String i_pid) throws Exception{
        return new DBTransaction() {
            String onExecute() throws Exception {
                // postEngItem opens its own DBTransaction, but because a transaction is already
                // active here, it neither starts nor commits one. The created item therefore
                // shares this transaction and is rolled back with it.
                String enoid = i_pid != null ? i_pid :
                                                ContinuousMaterialWebServiceImpl.this.postEngItem(i_context);
                
                ContentAuthoringServices caS = new ContentAuthoringServices();
                String quantityInputs = Json.createObjectBuilder()
                .add(kReferences,Json.createArrayBuilder().add(Json.createObjectBuilder().add(physicalid, enoid)))
                .add(quantity,i_value).build().toString(); 
                caS.setCoreMaterialOnReferences(i_context, quantityInputs);
                return enoid;
            }
        }.execute(i_context);
    }

    /**
     * Creates a VPMReference with no interfaces and no attributes, inside the same user-fact
     * bracket as createItem, and returns its pid.
     */
    public final String postEngItem(Context i_context) throws Exception{
        return new DBTransaction() {
            String onExecute() throws Exception {
                if (_dico == null) {
                    _dico = (new IPLMDictionaryPublicFactory()).getDictionary();
                }
                // create
                if (_vpmRefType == null) {
                    _vpmRefType = _dico.getClass(i_context, "VPMReference");
                }
                LWCServices.beginUserfact(i_context, "CREATION", "");
                INavBusObject resource;
                try {
                    resource = ProductBrowseProvider.getReferenceFactory()
                		.createProductReferenceFromType(i_context, null,
                                _vpmRefType, new ArrayList<>(), new Hashtable<>(), null);
                } finally {
                    LWCServices.endUserfact(i_context);
                }
                String enoid = MaterialServices.getNavBusPid(resource);
                return enoid;
            }
        }.execute(i_context);

    }
}
