/*
 * Stores a device, identified by name and manufacturer, as a persistent object in its experiment's
 * own database and links it to one Experiment through a many-to-one relationship whose inverse is
 * the experiment's externalDevices. The constructor is private, so new devices come from
 * insertExternalDevice, which places the object in the container from container(), sets both
 * fields, then forms the link. Getters call fetch() inside a transaction before reading a field,
 * and setters call markModified() before assigning. Sorting helpers order devices by name, then by
 * manufacturer.
 */
package solvelor;

import com.objy.db.app.ManyToOne;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooContObj;
import com.objy.db.app.ooDBObj;
import com.objy.db.app.ooObj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * An ExternalDevice, identified by name and manufacturer, belonging to an experiment.
 * 
 */
public class ExternalDevice extends AnnotatableEntityBase {
	

	// the name of the container in the experiment database where external devices are stored
	private static final String EXTERNAL_DEVICE_CONTAINER = "externalDevice_container";

	private String name;
	private String manufacturer;
	private ToOneRelationship experiment; // many-to-one	
	
			
	private ExternalDevice(ooObj scope, User owner) {
		super(scope, owner);
	}
	
	// creates the external device and links it to the experiment
	static ExternalDevice insertExternalDevice(final User owner, final Experiment experiment, final String name, final String manufacturer ) {
		

		// The device is created directly in the external-device container of the experiment's
		// database, which container() makes on first use.
		ExternalDevice result = new ExternalDevice(ExternalDevice.container(experiment.getExperimentDB()), owner) ;
		result.setName(name);
		result.setManufacturer(manufacturer);	
		// The link is formed last, so name and manufacturer are already set when Experiment scans
		// its externalDevices relationship for matches on those two values.
		result.getExperimentRelationship().form(experiment);
		
		return result;
		
	}
	
	

	private static ManyToOne experiment_Relationship() {
			return new ManyToOne("experiment", "solvelor.Experiment", "externalDevices", (byte) 1, (byte) 2, false, false, (byte) 0);
	}

	
	public String getName() {
		
		return transactionWrapped(new Callable<String>() {
			 
			    public String call() throws Exception {

			    	fetch();
			    	return name;
			    	
				
		    }});

	}
	
	private void setName(final String value){
		
	
		transactionWrapped( new Runnable() {

			public void run() {
				markModified();
				name = value;
	
			}});

	}
	
	
	static ooContObj container(ooDBObj db) {

		// Runs on the database's own session; the container is added only when missing and then
		// looked up by name, so repeated calls return the same container.
		return transactionWrappedReturn(db.getSession(), new Callable<ooContObj>() {
		    public ooContObj call() throws Exception {
		    	if(!db.hasContainer(EXTERNAL_DEVICE_CONTAINER)) {
		    		ooContObj container = new ooContObj();
		    		db.addContainer(container, 0, EXTERNAL_DEVICE_CONTAINER, 100, 50);
		    	}
		    	
		    	return db.lookupContainer(EXTERNAL_DEVICE_CONTAINER);
		    }}, false);

		 
 
	}	
	

	
	public String getManufacturer() {
		
		return transactionWrapped(new Callable<String>() {
			 
		    public String call() throws Exception {

		    	fetch();
		    	return manufacturer;
		    	
			
	    }});
		
	}
	
	
	private void setManufacturer(final String value) {
		
		transactionWrapped(new Runnable() {
			 
		    public void run() {

				markModified();    			
		    	manufacturer = value;
		    	

		}});

	}
	
	public Experiment getExperiment() {
		
		return transactionWrapped(new Callable<Experiment>() {
			 
			    public Experiment call() throws Exception {

		        	// Returns null when no experiment is linked instead of calling get() on an
		        	// empty relationship.
		        	if (!getExperimentRelationship().exists()) return null;
			    		
			    	return (Experiment) getExperimentRelationship().get();
				
		    }});
		
	}
	
	private ToOneRelationship getExperimentRelationship() {
		fetch();
		return experiment;
	}
	


	@Override
	public ValidationResult validate() {
		ValidationResult m = super.validate();
		
		// A null or empty name is recorded under the "Name" key, with the current value.
		if(this.getName() == null || this.getName().isEmpty()) {
		      m.put("Name", this.getName());
		}
		if(this.getManufacturer() == null || this.getManufacturer().isEmpty()) {
			m.put("Manufacturer", this.getManufacturer());
		}
		return m;
	}
	
	
	@Override
	public String toString() {
		
		return super.toString() + "Device name: " + this.getName() + " Manufacturer: " + this.getManufacturer() + "\n";
		
	}
		

	
	/**
	 * A comparator that compares ExternalDevices based on name and manufacturer.
	 * 
	 * @return the comparator
	 */
	static Comparator<? extends ExternalDevice> nameComparator() {
		
		return new Comparator<ExternalDevice>() {

            @Override
            public int compare(ExternalDevice o, ExternalDevice o1) {
                // Name decides first and manufacturer only breaks ties, so ("Amp", "B") sorts
                // before ("Amp", "C").
                int byName = o.getName().compareTo(o1.getName());
                return byName != 0 ? byName : o.getManufacturer().compareTo(o1.getManufacturer());
            }
        };
		
	}
	
	protected static ExternalDevice[] setToArray(Set<ExternalDevice> s) {
		    
		    // A null set, which Experiment.getExternalDeviceSet returns when its relationship does
		    // not exist, becomes an empty array.
		    if (s == null) return new  ExternalDevice[0] ;
		    
			  ArrayList<ExternalDevice> l = new ArrayList<ExternalDevice>(s);
				// The cast is needed because nameComparator is declared with a wildcard type.
				Collections.sort(l, (Comparator<ExternalDevice>) ExternalDevice.nameComparator());
						  
				return l.toArray(new ExternalDevice[0]);
					  

	}	
	
	
	@Override
	protected void accept(SolvelorVisitor v, boolean followAllLinks){
		
		super.accept(v,followAllLinks);
		
		// follow links up
		v.push(this.getExperiment());
	
			
	}

	@Override
	public String getSerializedLocation() {
		// Nests under the experiment's path, giving "/Experiment_" plus the experiment UUID, then
		// "/", the device name, "_" and the device UUID.
		return this.getExperiment().getSerializedLocation() + "/" + this.getName() + "_" + this.getUuid();
	}
		
}
