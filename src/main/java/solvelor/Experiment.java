package solvelor;

import com.objy.db.app.Iterator;
import com.objy.db.app.ManyToMany;
import com.objy.db.app.OneToMany;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ooContObj;
import com.objy.db.app.ooDBObj;
import com.objy.db.app.ooObj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

/**
 * Experiment
 * 
 * Groups projects, sources, external devices and epoch groups.
 * 
 */
public class Experiment extends PurposeAndNotesEntity {			

	// the name of the container in the experiment database where experiments are stored
	protected static final String EXPERIMENT_CONTAINER = "experiment";		
	protected ToManyRelationship projects;
	protected ToManyRelationship sources;
	protected ToManyRelationship externalDevices;
	protected ToManyRelationship epochGroups; // one-to-many	
	private boolean curated;		
 	
	
	protected Experiment(ooObj scope, User theOwner, String purpose, DateTime start, DateTime end) {
		super(scope, theOwner, purpose, start, end);

	}	
	
	
	// package reachable constructor
	protected static Experiment insertExperiment(ooObj scope, User theOwner, Project p, String purpose, DateTime start, DateTime end){		
		
	        		
		Experiment result = new Experiment(scope, theOwner, purpose, start, end);		
				
		// Create a new DB for the experiment
		ooDBObj expDB = result.getContext().dbUtils().newDB(result.getUuid(), null );
		// The experiment's own database is named by its UUID, which getExperimentDB relies on to
		// find it again; the object is then moved into that database's experiment container.
		result.move(Experiment.container(expDB));
		
		// A null project is skipped here, unlike addProject, which throws; an already linked
		// project is not added twice.
		if (p != null && !result.getProjectsRelationship().includes(p)) {
			result.getProjectsRelationship().add(p);			
		}								
		    			
		return result;
		
	}	
	
	
	// Returns the container in the experiment db that holds experiments, creating it if needed
	//
	// called as the experiment database is created
	
	
	protected static ooContObj container(final ooDBObj db){
		
		// Transactionally access the containing database
		return transactionWrappedReturn(db.getSession(), new Callable<ooContObj>() {
		    
			@Override
		    public ooContObj call() throws Exception {
				
				if (!db.hasContainer(EXPERIMENT_CONTAINER) ) {
					ooContObj container = new ooContObj();
					db.addContainer( container, 0, EXPERIMENT_CONTAINER, 100, 50  );      
					
				} 

				return db.lookupContainer(EXPERIMENT_CONTAINER);
				
		}}, false);
	}
				
	
	/**
	 * The inverse side is named "experiments" on Project. That name must match the relationship
	 * declared there.
	 */
	private static ManyToMany projects_Relationship() {
		return new ManyToMany("projects", "solvelor.Project", "experiments", (byte) 1, (byte) 2, false, false, (byte) 0);
	}	
				
	
	
	
	private static ManyToMany sources_Relationship() {
		return new ManyToMany("sources", "solvelor.Source", "experiments", (byte) 1, (byte) 2, false, false, (byte) 0);
	}	
	
	
	/**
	 * Devices point back through their "experiment" relationship, so each device belongs to
	 * exactly one experiment.
	 */
	private static OneToMany externalDevices_Relationship() {		
		return new OneToMany("externalDevices", "solvelor.ExternalDevice", "experiment", (byte) 1, (byte) 2, true, false, (byte) 0);
	}	
	
	
	private static OneToMany epochGroups_Relationship() {
		return new OneToMany("epochGroups", "solvelor.EpochGroup", "experiment", (byte) 1, (byte) 2, true, false, (byte) 0);
	}	
		
		
	
	
	/**
	 * Persistent fields must be fetched before they are read.
	 */
	private ToManyRelationship getProjectsRelationship() {
		fetch();
		return projects;
	}

	private ToManyRelationship getSourcesRelationship() {
		fetch();
		return sources;
	}		
		
	private ToManyRelationship getExternalDevicesRelationship() {
		fetch();
		return externalDevices;
	}
	
	
	private ToManyRelationship getEpochGroupsRelationship() {
		fetch();
		return epochGroups;
	}	
		
	
	
	public ExternalDevice[] getExternalDevices(){
		
		return ExternalDevice.setToArray(getExternalDeviceSet());
		
	}
	
	protected Set<ExternalDevice> getExternalDeviceSet(){
		  
		  return transactionWrapped(new Callable<Set<ExternalDevice>>() {
			   
				    public Set<ExternalDevice> call() throws Exception {
				    	
				    	// Returns null rather than an empty set when the relationship is absent;
				    	// setToArray turns that null into an empty array.
				    	if (!getExternalDevicesRelationship().exists()) return null;
				    	
				    	return setFromToManyRelationship(getExternalDevicesRelationship());
				    	


				    	
			    }});

		  
		}
	
	
	
	
	public void addProject(final Project p) {
		
		
		this.writeTransactionWrapped(new Runnable() {
			public void run(){
				
				if (p == null || !p.isValid()) {
					throw new SolvelorException("Project is not valid");
				} else if (!getProjectsRelationship().includes(p)) {
					getProjectsRelationship().add(p);			
				}	
				
			}});		
		
	}
	

	
	public void addSource(final Source s) {
		

		this.writeTransactionWrapped(new Runnable() {
			public void run(){
				
				if (s == null || !s.isValid()) {
					
					throw new SolvelorException("Source is not valid");
					
				} else if (!getSourcesRelationship().includes(s)) {
					
					getSourcesRelationship().add(s);			
					
				}	
				
			}});		
		
	}
	

	
	
	public Source[] getSources(){
		
		return getSourceSet().toArray(new Source[0]);
		
		
	}
	
	protected Set<Source> getSourceSet(){
  
	
		// important - return this in an unmodifiable state
		  return transactionWrapped(new Callable<Set<Source>>() {
			 
				    public Set<Source> call() throws Exception {
				    
					// important - return this in an unmodifiable state
					return Collections.unmodifiableSet(setFromToManyRelationship(getSourcesRelationship()));
					
			    }});

		  
		}	
	
	
	
	
	public Source[] getSources(String label){
		
		return getSourceSet(label).toArray(new Source[0]);
		
		
	}
	
	
	protected Set<Source> getSourceSet(final String label){
	
		// important - return this in an unmodifiable state
		  return transactionWrapped(new Callable<Set<Source>>() {
			 
				    public Set<Source> call() throws Exception {
				    
				    	java.util.Iterator<EntityBase> itr = getSourcesRelationship().iterator();
				    	Set<Source> s = new HashSet<Source>();
				    	
				    	while (itr.hasNext()) {
				    		Source next = (Source) itr.next();
				    		
				    		// A null label matches no source.
				    		if (label != null && label.equals(next.getLabel())) s.add(next);
				    	}
				    	
				    	// important - return this in an unmodifiable state
				    	return Collections.unmodifiableSet(s);
					
			    }});

		  
		} 	
	
	
	

	

	

	
	
	public synchronized boolean isCurated() {
		
		
		return transactionWrapped(new Callable<Boolean>() {
			 
		    public Boolean call() throws Exception {

		    	fetch();
		    	return curated;
		    	
			
	    }}).booleanValue();
		
	}


	
	public void setCurated(final boolean value) {
		
		
		transactionWrapped(new Runnable() {
			 
		    public void run()  {

				// The object is marked modified before the field is changed, so the new value is
				// written.
				markModified();    			
		    	curated = value;
		    	

			
	    }});
		
		
	}
	
	
	protected void setCuratedWithoutAuthentication(final boolean value) {
		
		
		transactionWrapped(new Runnable() {
			 
		    public void run() {

				// Differs from setCurated only in the false passed to markModified.
				markModified(false);    			
		    	curated = value;
			
	    }});

		
	}	
	
	
	public Source insertSource(final String label) {

		// Inserts are refused while offline, before any transaction is opened.
		if (!getContext().isOnline()) throw new OfflineInsertException();
		
	    return transactionWrapped(new Callable<Source>() {
		    
	        public Source call() throws Exception {
	        	
	        	return Source.insertSource( 
						getContext().dbUtils().getSourcesContainer(),
						getContext().currentAuthenticatedUser(),
		                Experiment.this,
		                label
		                );
		      
	        	
	        }}); 

		
		
	}
	

		
	
	
	/**
	 * Insert an EpochGroup into a Source context
	 * 
	 * @param source
	 * @param label
	 * @param start
	 * @return epochGroup a new EpochGroup instance associated with the experiment and Source
	 */		
	public EpochGroup insertEpochGroup(Source source,  String label, DateTime start) {
		return insertEpochGroup(source, label, start, null);
	}
		
	
	public EpochGroup insertEpochGroup(final Source source, final String label, final DateTime start, final DateTime end) {
	
		return writeTransactionWrapped(new Callable<EpochGroup>() {

			public EpochGroup call() throws Exception {
			
				// The experiment is registered with the source's parent root before the group is
				// created, in the same write transaction.
				source.getParentRoot().addExperiment(Experiment.this);
				return EpochGroup.insertEpochGroup(getContext().currentAuthenticatedUser(),
		                 Experiment.this,
		                 source,
		                 label,
		                 start,
		                 end);
						
							      
		        	
		       
			}});  
    

	}
	

	
	
	public Project[] getProjects() {
		
		return getProjectSet().toArray(new Project[0]);

	}	
	

	
	protected Set<Project> getProjectSet() {
		

		// transaction wrapping the following code in a single step
		  return transactionWrapped(new Callable<Set<Project>>() {
			    public Set<Project> call() throws Exception {
			    	
			    	// code executed in a transaction			    
			    	Set<Project> result = new HashSet<Project>();
					for (Object o : getProjectsRelationship().toArray()) {
						result.add((Project)o);
					}
					return result;
			    }});

		  
		}	
	
	
	/**
	 * Convenience method to return an external device with the given name
	 * and manufacturer. If an external device exists with
	 * the corresponding name and manufacturer, that instance will be
	 * returned. Otherwise, a new instance will be created.
	 * 
	 * @param devName
	 * @param devManufacturer
	 * @return the existing or newly inserted ExternalDevice
	 */
	public ExternalDevice externalDevice(String devName, String devManufacturer){		
		
		ExternalDevice result = getExternalDevice(devName, devManufacturer);
		
		if (result == null) {
			result = insertExternalDevice(devName, devManufacturer);
		}
		
		return result;
		
	}

	/**
	 * Create a new external device with the given name and manufacturer.
	 * 
	 * @param devName
	 *            Name of the device
	 * @param devManufacturer
	 *            Device manufacturer
	 * @throws OfflineInsertException
	 * 
	 * @return A new instance of ExternalDevice
	 */
	public ExternalDevice insertExternalDevice(final String devName, final String devManufacturer) {

        if (!DataContext.currentContext().isOnline()) {
            throw new OfflineInsertException();
        }

		return writeTransactionWrapped(new Callable<ExternalDevice>() {
		
			public ExternalDevice call() throws Exception {
				
			    // Make sure no devices with this name and manufacturer exist
			    java.util.Iterator<EntityBase> itr = getExternalDevicesRelationship().iterator();
			    while (itr.hasNext()) {
			        // deviceMatches never matches a null name or manufacturer, so devices with a
			        // null field are never caught as duplicates.
			        if (deviceMatches((ExternalDevice) itr.next(), devName, devManufacturer)) {
			            throw new SolvelorException("External device "+devName+"("+devManufacturer+") already exists.");
			        }
			    }
				
			    return ExternalDevice.insertExternalDevice(getContext().currentAuthenticatedUser(), Experiment.this, devName, devManufacturer);
			      
				
			}});  
		

	}
	

	   /**
	    * Return the external device with the given name and manufacturer or null
	    * if the device does not exist.
	    * 
	    * @param devName
	    * @param devManufacturer
	    * @return The corresponding ExternalDevice instance or null
	    */
	   
	   public ExternalDevice getExternalDevice(final String devName, final String devManufacturer){
		   
		   return transactionWrapped(new Callable<ExternalDevice>() {
				 
			    public ExternalDevice call() throws Exception {
			    	   // Look up the device with this name and manufacturer
			    	// code executed in a transaction
			    	java.util.Iterator<EntityBase> itr = getExternalDevicesRelationship().iterator();
			    	  while (itr.hasNext()) {
			    		  ExternalDevice next = (ExternalDevice) itr.next();
			    		  if (deviceMatches(next, devName, devManufacturer)) {
			    			  return next;
			    		  }
			    	  }
			    	 
			    	  return null;
				    	            
			    }});

			   
	   }
	   
	/**
	 * A device matches only when both arguments are non-null and equal to its name and
	 * manufacturer. With either argument null, externalDevice never finds an existing device and
	 * always inserts a new one.
	 */
	private static boolean deviceMatches(ExternalDevice d, String devName, String devManufacturer) {
		return devName != null && devName.equals(d.getName())
				&& devManufacturer != null && devManufacturer.equals(d.getManufacturer());
	}

  /**
   * provides the container in the experiment, creating it if needed
   * 
   * @param protocolID
   * @return the container named by protocolID in the experiment database
   */
	ooContObj epochContainerForProtocolID(String protocolID) {
		return epochContainerForProtocolID(protocolID, true);
	}
	
	
	// obtains the container, creating it if needed
	protected ooContObj epochContainerForProtocolID(final String protocolID, final boolean create) {
		

		return transactionWrapped(new Callable<ooContObj>() {

			public ooContObj call() throws Exception {
				
				ooContObj result = null;
		        
				ooDBObj experimentDB = getContainer().getDB(); 
				
		        if(!experimentDB.hasContainer(protocolID)) {
		        	// With create false, a missing container yields null instead of being made.
		        	if (!create) return null;
		        	// Adding a container needs write access, so the context is upgraded before
		        	// addContainer.
		        	getContext().upgradeToReadWrite();
					result = new ooContObj();   		    	
		        	experimentDB.addContainer(result, 0, protocolID, 0, 0);
		        	
		        } else {
		        	result = experimentDB.lookupContainer(protocolID);
						
		        }
		        
		        return result;
				

	} });		        	
	
			       
			      
			        		    	
	}
	
	

	
	   /**
	    * Get the list of all epochGroups in the experiment
	    * @return All epoch groups
	    */
		public EpochGroup[] getEpochGroups(){
			
          	  ArrayList<EpochGroup> l = new ArrayList<EpochGroup>(getEpochGroupSet());
      		
        	  // Sorted by start time, so the array order is stable even though it comes from a
        	  // HashSet.
        	  Collections.sort(l, TimelineElement.startTimeComparator());
			
			  return l.toArray(new EpochGroup[0]);


		}		
		
		
		protected Set<EpochGroup> getEpochGroupSet() {
			

			// transaction wrapping the following code in a single step
			  return transactionWrapped(new Callable<Set<EpochGroup>>() {
				    public Set<EpochGroup> call() throws Exception {
				    	
				    	// code executed in a transaction
				    	return setFromToManyRelationship(getEpochGroupsRelationship());
				    

				    }});

			  
		}


		
		
		protected Set<EpochGroup> getAllEpochGroups(){
			
			HashSet<EpochGroup> result = new HashSet<EpochGroup>();
			
			// Each top-level group is added together with all of its children. The set removes any
			// group reached twice.
			for (EpochGroup g : this.getEpochGroupSet()) {
				result.add(g);	
				result.addAll(g.getAllChildren());
			}
			
			return result;
			
		}

		
		
	   /**
	    * Get an array of all EpochGroups with a give label  
	    * 
	    * @param label
	    * @return The filtered list
	    */
	   public EpochGroup[] getEpochGroups(String label){
	      

      	  ArrayList<EpochGroup> l = new ArrayList<EpochGroup>(getEpochGroupSet(label));
  		
    	  Collections.sort(l, TimelineElement.startTimeComparator());
		
		  return l.toArray(new EpochGroup[0]);

		  
		  
	   }
	   
	   
	   
		protected Set<EpochGroup> getEpochGroupSet(final String label) {
			

		  return transactionWrapped(new Callable<Set<EpochGroup>>() {
			    public Set<EpochGroup> call() throws Exception {
			    	
			    	java.util.Iterator<EntityBase> itr = getEpochGroupsRelationship().iterator();
			    	Set<EpochGroup> s = new HashSet<EpochGroup>();
	    	
			    	while (itr.hasNext()){
			    	EpochGroup next = (EpochGroup) itr.next();
			    		
			    		// Matches by exact label; groups whose label differs are left out.
			    		if (next.getLabel().equals(label)) s.add(next);

			    	}
			    	
			    	return s;

			    }});

			  
		}	   
	   


		/**
		 * get an iterator over all epochs of the experiment's epoch groups
		 * @return the epoch iterator
		 */
		public java.util.Iterator<Epoch> getEpochs() {
			
				return getEpochIterable().iterator();
			  			 
		}
	   
		/*
		 * get iterable object
		 */
		public Iterable<Epoch> getEpochIterable() {
			
			return new Iterable<Epoch>() {
								
				public java.util.Iterator<Epoch> iterator() {
					
					
					/**
					 * Chains the epoch iterators of each epoch group in turn.
					 */
					class ExperimentEpochIterator implements java.util.Iterator<Epoch> {
						
						List<java.util.Iterator> iterators=null;
						java.util.Iterator<java.util.Iterator> listIterator=null;
						java.util.Iterator<Epoch> currentIterator=null;
										
						public ExperimentEpochIterator(Set<EpochGroup> groups) {
							
							iterators = new LinkedList<java.util.Iterator>();
							
							for (EpochGroup g : groups) {
								iterators.add(g.getEpochSet().iterator());
							}
							
							// an iterator over the iterators
							listIterator = iterators.iterator();
							
							if (listIterator.hasNext())
								currentIterator = listIterator.next();
							
						}
						
						public boolean hasNext() {
							
							// if there is no current iterator, there are no groups
							if (currentIterator == null) return false;
														
							// while the current iterator says no, try for another
							while (!currentIterator.hasNext() && listIterator.hasNext())
									currentIterator =  listIterator.next();
							
							return currentIterator.hasNext();
							
						}

						
						public Epoch next() {
							
							// Calling hasNext first moves on to the next non-empty group before
							// taking an element.
							if (!hasNext()) throw new NoSuchElementException();
							return currentIterator.next();
							
						}

						
						public void remove() {							
							  throw new UnsupportedOperationException();	
						}
						
					}
					
																																														
					// Includes nested children as well as top-level groups. Each group's epoch set
					// iterator is taken once, when this iterator is built.
					return new ExperimentEpochIterator(getAllEpochGroups());
					
		  }}; 
		  
				}
		
		
		public String toString() {
			
			String s = super.toString();
			
			// Get all of the source names with multiples after them
			List<Source> sources = new ArrayList<Source>(this.getSourceSet());
			
			// check for any sources
			if (!sources.isEmpty()) {				
				Collections.sort(sources);
				
				s+="Sources: ";
				
				// Counts sources per label. For example, labels "a", "a", "b" print as "a (2)" and
				// "b", one per line.
				Map<String, Integer> sourceMap = new HashMap<String, Integer>();
				
				Integer number=null;
				for (Source src: sources) {
					if (sourceMap.containsKey(src.getLabel())) {
						number = sourceMap.get(src.getLabel()) + 1;
					} else {
						number = 1;
					}
						sourceMap.put(src.getLabel(), number);
				}
					
					// Print them out with their counts
					for (String key: sourceMap.keySet()){
						String dups="";
						if (sourceMap.get(key) > 1)
							dups = " (" + sourceMap.get(key) + ")";
						
						s+=key + dups+ "\n";
					}

			}
			
			return s;
		
			}



	@Override
	public void delete() {
		this.deleteObject();
	}

	@Override
	protected void accept(SolvelorVisitor v, boolean followAllLinks) {
		super.accept(v, followAllLinks);
			
		// Only top-level epoch groups are pushed; the visitor reaches their children from there.
		for (Project p : this.getProjects()) {
			v.push(p);
		}
		
		for (Source s : this.getSources()) {
			v.push(s);
		}
		
		for (ExternalDevice ed : this.getExternalDevices()) {
			v.push(ed);
		}
		
		for (EpochGroup eg : this.getEpochGroups()) {
			v.push(eg);			
		}
	}
	
	@Override
	public String getSerializedLocation() {
		// Device paths nest under this path, for example "/Experiment_<uuid>/Amp_<uuid>".
		return "/Experiment_" + this.getUuid();
	}
	
	@Override
	public SerializedObject tohdf5() {
		SerializedObject s = super.tohdf5();
		s.addAttribute(this.getProjects(), "projects");
		s.addAttribute(this.getExternalDevices(), "devices");
				
		return s;
	}

	ooDBObj getExperimentDB(){
		// Finds the database by the UUID it was named with in insertExperiment.
		return getContext().getFD().lookupDB(getUuid());
	}
	
}
