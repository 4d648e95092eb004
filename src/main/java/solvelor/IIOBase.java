package solvelor;

import java.util.Map;

/**
 * An interface for all input-output objects.
 * 
 *
 */
public interface IIOBase extends IEntityBase, ITaggableEntityBase, IAnnotatableEntityBase {

    /**
     * Within one experiment a device's name and manufacturer are unique, as insertExternalDevice
     * enforces.
     */
    public abstract ExternalDevice getExternalDevice();
    
    public abstract Map<String, Object> getDeviceParameters();
    
	public abstract void setDeviceParameters(Map<String, Object> deviceParameters);
	
	public abstract String getUnits();
	
	/**
	 * 
	 * Validate the IIOBase object.
	 * 
	 * @return the ValidationResult object describing the validation failures.
	 */
	@Override
	public abstract ValidationResult validate();
	
	public abstract SerializedObject tohdf5();


}
