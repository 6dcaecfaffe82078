/*
 * Creates IMaterialOperation instances by operation name, using a shared static map from names to
 * classes that is filled from a properties resource on first use. instanciate loads the map while
 * it is empty, rejects unknown names and returns a new instance of the mapped class. Loading reads
 * the resource through a class loader, resolves each property value with Class.forName and accepts
 * only classes assignable to IMaterialOperation.
 */
package com.lanvebex.engineeringmaterial.content.authoring;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class MaterialAuthoringOperation {
  
  protected static final XLogger _log = XLoggerFactory.getXLogger(MaterialAuthoringOperation.class);
  static final String kSeparator = File.separator;
  
  static final String kMaterial = "Material";
    
	static final String kConfigFileName = "authoringOperations_Configuration.properties";
	
	/**
	 * Maps operation names to implementation classes and is shared by every caller; it is filled
	 * only by initalizeConfigurationMap.
	 */
	static Map<String, Class<IMaterialOperation>> _mapConfig = new HashMap<>();
  
  public static final IMaterialOperation instanciate(String op) throws Exception {
    _log.entry("MaterialAuthoringOperation.instanciate");
    long startTime = System.currentTimeMillis();
    
    // Loading happens only while the map is empty, so a resource with no entries is read again on
    // every call.
    if(_mapConfig.isEmpty())
      initalizeConfigurationMap(kMaterial + kSeparator + kConfigFileName);
  
    // An unknown operation name throws a ClassNotFoundException with no message.
    if(!_mapConfig.containsKey(op))
      throw new ClassNotFoundException();
    
    // newInstance needs an accessible no-argument constructor, and each call returns a new object,
    // so queued state in one operation is not seen by another.
    IMaterialOperation mat_op = _mapConfig.get(op).newInstance();
    
    long endTime = System.currentTimeMillis() - startTime;
    _log.trace("end MaterialAuthoringOperation.instanciate in {} milliseconds", endTime);
    return mat_op;
}
  
  private static void initalizeConfigurationMap(String  fileConfig) throws IOException, ClassNotFoundException {
		Properties props = new Properties();
		try {
		  ClassLoader classLoader = MaterialAuthoringServices.class.getClassLoader();
			try (InputStream config = classLoader.getResourceAsStream(fileConfig)) {
				props.load(config);
			}
			
			for (Object k : props.keySet()) {
					// Class.forName throws ClassNotFoundException for a name it cannot resolve
					// rather than returning null.
					Class<?> myClass = Class.forName(props.getProperty((String) k));					
					///check configuration
					if(myClass != null) {						
						if (IMaterialOperation.class.isAssignableFrom(myClass)) {
							Class<IMaterialOperation> mycl = (Class<IMaterialOperation>)myClass;	
							_mapConfig.put((String) k, mycl);
						} else {
								// A class that does not implement IMaterialOperation fails the
								// whole load.
								throw new ClassNotFoundException();
						}
					} else {
								throw new ClassNotFoundException();	
					}					
			  }
		} catch (java.io.IOException ex) {
		  ex.printStackTrace();
		  // The IOException is printed and then rethrown to the caller of instanciate.
		  throw ex;
		}
	}
  
}
