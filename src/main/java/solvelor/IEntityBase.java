/*
 * Declares what every entity offers: validation, permission checks, key-value properties, an
 * owner, a completion state, attached resources, a UUID and URI, and deletion. It extends IooObj,
 * so implementers are also persistent objects of the database library.
 */
package solvelor;

import com.objy.db.iapp.IooObj;

import java.net.URI;
import java.util.Map;

/**
 * An interface for objects within the Solvelor data model.
 * 
 */
public interface IEntityBase extends IooObj{


	/**
	 * Validate that the entity contains all the necessary and valid properties.
	 * 
	 * @return the ValidationResult object describing the validation failures.
	 */
	public abstract ValidationResult validate();

	
	/**
	 * Returns a flag, whereas checkRead and checkWrite declare UserAccessException instead.
	 */
	public abstract boolean canRead();

	public abstract boolean canWrite();
	
	public abstract void  checkWrite() throws UserAccessException;
	
	public abstract void  checkRead() throws UserAccessException;
	
	/**
	 * Maps each key to an array of values, unlike getMyProperties, which maps each key to a single
	 * value.
	 */
	public Map<String, Object[]> getProperties();

	public Map<String, Object> getMyProperties();

	public void addProperty(String key, Object value);
	
	public void addProperty(char key, Object value);

	public void removeProperty(String key);
	
	public User getOwner();
	
	public boolean isIncomplete();

	public void complete();

	public String[] getResourceNames();

	public Resource getResource(String name);

	public Iterable<Resource> getResourcesIterable();
	
	public String getUuid();

	public Resource addResource(String uti, String name,
			byte[] data);

	public Resource addResource(String uti, String path);

	public Resource addResource(String path);

	public void addResource(Resource resource);

	public void removeResource(Resource resource);
	
	@Override
	public abstract String toString();
	public abstract void help();
	public abstract URI getURI();
	public abstract String getURIString();
	
	public abstract Object[] getProperty(String key);
	public abstract Object getMyProperty(String key);
	public abstract void delete();	
	
	

}
