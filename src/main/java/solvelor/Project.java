package solvelor;

import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.ManyToMany;
import com.objy.db.app.OneToMany;
import com.objy.db.app.OneToOne;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooObj;
import com.objy.db.util.ooMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Project extends PurposeAndNotesEntity {
	private String name;
	@SuppressWarnings("unused")
	private ToManyRelationship experiments;
	private static ManyToMany experiments_Relationship() { return new ManyToMany("experiments", "solvelor.Experiment", "projects", (byte)3, (byte)2, true, false, (byte)0); }
	@SuppressWarnings("unused")
	private ToManyRelationship analysisRecords;
	private static OneToMany analysisRecords_Relationship() { return new OneToMany("analysisRecords", "solvelor.AnalysisRecord", "project", (byte)1, (byte)2, true, false, (byte)0); }

	// <user_uuid> maps to map[<analysis_record_name, analysis_record>]
	private ToOneRelationship analysisRecordsMap;
	private static OneToOne analysisRecordsMap_Relationship() {
		return new OneToOne("analysisRecordsMap", "com.objy.db.util.ooMap", null, (byte)3, (byte)3, true, false, (byte)0);
	}

	private ToManyRelationship getExperimentsRelationship() {
		fetch();
		return experiments;
	}

	private ToOneRelationship getAnalysisRecordsMapRelationship() {
		fetch(); 
		return analysisRecordsMap;
	}

	@SuppressWarnings("unused")
	private ToManyRelationship getAnalysisRecordsRelationship() {
		fetch();
		return analysisRecords;
	}

	private Project(ooObj scope, User owner, String name, String purpose, DateTime start, DateTime end) {
		super(scope, owner, purpose, start, end);

		// This is checked after the superclass constructor has run; a null or empty name aborts
		// construction.
		if (name == null || name.isEmpty())
			throw new SolvelorException("Project requires a name.");
		setName(name);
	}

	/**
	 * Create an Experiment timeline element for the Project.
	 * @param purpose Experiment purpose
	 * @param start Local, date/time that the Experiment started
	 * @return The newly created Experiment
	 */
	public Experiment insertExperiment(String purpose, DateTime start) { return insertExperiment(purpose, start, null); }
	
	/**
	 * Create an Experiment timeline element for the Project.
	 * @param purpose Experiment purpose
	 * @param start Local, date/time that the Experiment started
	 * @param end Optional, local, date/time that the Experiment ended
	 * @return The newly created Experiment
	 */
	public Experiment insertExperiment(final String purpose, final DateTime start, final DateTime end) {
		// This is checked before any transaction opens, so an offline context fails without
		// touching the database.
		if (!getContext().isOnline()) {
			throw new OfflineInsertException();
		}
		
		return writeTransactionWrapped(new Callable<Experiment>() { @Override public Experiment call() throws Exception {
			return Experiment.insertExperiment(getContainer(), getContext().currentAuthenticatedUser(), Project.this, purpose, start, end);
		}});
	}

	public void addExperiment(final Experiment e) {
		writeTransactionWrapped(new Runnable() { @Override public void run() {
			// The exception is thrown inside the write transaction, so that transaction is
			// aborted. An experiment already linked is not added twice.
			if(e == null || !e.isValid()) {
				throw new SolvelorException("Source is not valid");
			}
			if(!getExperimentsRelationship().includes(e)) {
				getExperimentsRelationship().add(e);
			}
		}});	
	}

	public String getName() {
		return transactionWrapped(new Callable<String>() {
            @Override
            public String call() throws Exception{
                fetch();
                return name;
            }
		        
		});
	}

	public void setName(final String newName) {
		transactionWrapped(new Runnable() { public void run() {
			// The object is marked modified before the field changes.
			markModified();
			name = newName;
		}});	
	}
	
	/**
	 * Purpose precedes name here but follows it in the constructor.
	 */
	static Project insertProject(ooObj scope, User owner, String purpose, String name, DateTime start, DateTime end) { 
		return new Project(scope, owner, name, purpose, start, end);
	}
	

	public String toString() {
		return super.toString() + "Name: " + getName() + "\n";
	}
	
	// Analysis Records
	
	/**
	 * Insert a new Analysis Record using the given Epochs as inputs
	 * 
	 * @param name
	 * @param epochs
	 * @see AnalysisRecord
	 */
    public AnalysisRecord insertAnalysisRecord(String name, Epoch[] epochs, String entryFunction, Map<String, Object> parameters, String scmURL, String scmRevision) {
        return insertAnalysisRecord(name, Iterators.forArray(epochs), entryFunction, parameters, scmURL, scmRevision);
    }
    AnalysisRecord insertAnalysisRecord(String name, Set<Epoch> epochs, String entryFunction, Map<String, Object> parameters, String scmURL, String scmRevision) {
        return insertAnalysisRecord(name, epochs.iterator(), entryFunction, parameters, scmURL, scmRevision);
    }
    @Deprecated
    public AnalysisRecord insertAnalysisRecord(String name, Epoch[] epochs, String entryFunction, Map<String, Object> parameters, String scmURL, int scmRevision) {
        // The int revision is stored as its decimal string.
        return insertAnalysisRecord(name, Iterators.forArray(epochs), entryFunction, parameters, scmURL, String.valueOf(scmRevision));
    }
    
    /**
	 * Insert a new Analysis Record using the given Iterator<Epoch> as inputs.
	 * 
	 * @param name - the name of the new analysisRecord.
	 * @param epochs - an iterator returning the epoch or epochGroup inputs
	 * @param entryFunction - the analysis function
	 * @param parameters - a map containing function parameters
	 * @param scmURL - the optional version control system URL, or null
	 * @param scmRevision - the optional revision, or null
	 * @return the new AnalysisRecord
	 * @throws SolvelorException if an AnalysisRecord with this name is already defined by the current user.
	 */
	public AnalysisRecord insertAnalysisRecord(final String name, final Iterator<Epoch> epochs, final String entryFunction, final Map<String, Object> parameters, final String scmURL, final String scmRevision) {
	    // The duplicate check covers only the current user's names and runs in its own transaction
	    // before the write. Two users may hold records of the same name.
	    if(getMyAnalysisRecordNamesSet(getContext().currentAuthenticatedUser()).contains(name)) {
	        throw new SolvelorException("AnalysisRecord with given name already exists!");
	    }
	    return writeTransactionWrapped(new Callable<AnalysisRecord>() { @Override public AnalysisRecord call() throws Exception {
			
			// The record lives in the current user's default container, not in the project's.
			AnalysisRecord a = new AnalysisRecord(getContext().currentAuthenticatedUser().getUserDB().getDefaultContainer(), getContext().currentAuthenticatedUser(), name, epochs, entryFunction, parameters, scmURL, scmRevision);

			addToDistributedAssociationMap(a);
			// getAnalysisRecordsooMap has just ensured the current user's inner map, so this
			// lookup finds it; the record is keyed by its own name.
			addObjectToMap((ooMap) getAnalysisRecordsooMap().lookup(getContext().currentAuthenticatedUser().getUuid()), a.getName(), a);
			
			return a;
		}});
	}

	protected void addToDistributedAssociationMap(final AnalysisRecord a) {
		transactionWrapped(new Runnable() { @Override public void run() {
			Map<Project, Set<AnalysisRecord>> agMap = getContext().currentAuthenticatedUser().getAnalysisRecordsAssociationMap();
			// The two actions link and unlink the record and a project as the association set
			// changes.
			AssociationSetManager<Project, AnalysisRecord> asm = new AssociationSetManager<Project, AnalysisRecord>(Project.this, agMap, new Action<Project> () {@Override public void operate(Project in) { a.addProject(in); }}, new Action<Project> () {@Override public void operate(Project in) { a.removeProject(in); }});
			asm.add(a);
		}});
	}
	
	/**
	 * Return all the Analysis Records in this Project associated with the given
	 * name.
	 * 
	 * @param name
	 * @return
	 */
	public AnalysisRecord[] getAnalysisRecords(String name) {
		return getAnalysisRecordSet(name).toArray(new AnalysisRecord[0]);
	}

	/**
	 * For each user, a missing inner map is built from that user's association set and stored. A
	 * user with no record of this name throws on lookup and is skipped, so the set holds at most
	 * one record per user.
	 */
	protected Set<AnalysisRecord> getAnalysisRecordSet(final String name) {
	    return transactionWrapped(new Callable<Set<AnalysisRecord>>() { @Override public Set<AnalysisRecord> call() {
		    // For every user, get their analysis records that match name.
		    Set<AnalysisRecord> s = new HashSet<AnalysisRecord>();
	        ooMap userToMap = getAnalysisRecordsooMap();

		    Iterator<User> i = getContext().getUsersIterator();
		    while (i.hasNext()) {
		        User u = i.next();
		        ooMap m2;
		        try {
				    m2 = (ooMap) userToMap.lookup(u.getUuid());
		        } catch (ObjyRuntimeException e) {
		            m2 = addAllAnalysisRecordsForUser(u);
				    userToMap.add(m2, u.getUuid());
		        }
		        try {
		            String key = (String) m2.keys().next();
		        
		            // See if there is an analysis record that
					// matches this name; if so add it to s.
					s.add((AnalysisRecord)m2.lookup(name));
		        } catch (ObjyRuntimeException ex) {
		            // pass
		        }
		    }
		    return s;
	    }});
	}
	
	/**
	 * Get the current user's version of the given Analysis Record.
	 * @param name
	 * @return the object or null if not found.
	 */
	public AnalysisRecord getMyAnalysisRecord(final String name) {
	    return transactionWrapped(new Callable<AnalysisRecord>() { @Override public AnalysisRecord call() throws Exception{
            // get the nameToAnalysisRecord map for user and look for analysis record with 'name'
            ooMap nameToAnalysisRecord = (ooMap) getAnalysisRecordsooMap().lookup(getContext().currentAuthenticatedUser().getUuid());
            // An unknown name returns null instead of letting lookup throw.
            if (!nameToAnalysisRecord.isMember(name)) {
                return null;
            }
            return (AnalysisRecord) nameToAnalysisRecord.lookup(name);
	    }});
	}

	protected Set<AnalysisRecord> getAnalysisRecordSet() {
		return transactionWrapped(new Callable<Set<AnalysisRecord>>() { @Override public Set<AnalysisRecord> call() throws Exception{
			return (Set<AnalysisRecord>) setFromToManyRelationship(getAnalysisRecordsRelationship());
		}});
	}
	
	/**
	 * Returns an iterable containing all analysis records owned by all users.
	 * 
	 * @return iterable giving all AnalysisRecords
	 */
	public Iterable<AnalysisRecord> getAnalysisRecordIterable() {
	    // Names are gathered across all users, then each name is resolved across all users, so a
	    // name shared by two users yields both records.
	    return getAnalysisRecordIterable(getAnalysisRecordNamesSet());
	}
	
    private Iterable<AnalysisRecord> getAnalysisRecordIterable(Set<String> names) {
        return Iterables.concat(new NamedDistributedAssociationIterable(names, new NamedDistributedAssociationFunc<AnalysisRecord>() {
            @Override
            public Iterable<AnalysisRecord> get(String name) {
                return getAnalysisRecordSet(name);
            }
        }));
    }
	/**
	 * Returns an iterable giving all AnalysisRecords for the Project.  
	 * AnalysisRecords returned are owned by the current authenticated user.
	 * 
	 * @return iterable giving all AnalysisRecords for the Project and the current user.
	 */
    public Iterable<AnalysisRecord> getMyAnalysisRecordIterable() {
        return getMyAnalysisRecordIterable(getMyAnalysisRecordNamesSet(getContext().currentAuthenticatedUser()));
    }
    
	/**
	 * Each step calls getMyAnalysisRecord in its own transaction, while the name set is fixed when
	 * the iterable is created.
	 */
	private Iterable<AnalysisRecord> getMyAnalysisRecordIterable(final Set<String> names) {
	    return new Iterable<AnalysisRecord>() {
            @Override
            public Iterator<AnalysisRecord> iterator() {
                return new NamedAssociationIterator<AnalysisRecord>(names.iterator(), new NamedAssociationGetter<AnalysisRecord>() {
                    @Override
                    public AnalysisRecord get(String name) {
                        return getMyAnalysisRecord(name);
                    }
                });
            }
        };
	}
	
	protected Set<AnalysisRecord> getMyAnalysisRecordSet() {
	    return transactionWrapped(new Callable<Set<AnalysisRecord>>() { @Override public Set<AnalysisRecord> call() throws Exception{
            return getAnalysisRecordSet(getContext().currentAuthenticatedUser());
	    }});
	}
	
	/**
	 * INTERNAL API
	 * 
	 * @param user
	 * @return all AnalysisRecords in this Project owned by the specified User
	 */
    protected Set<AnalysisRecord> getAnalysisRecordSet(User user) {
        Set<AnalysisRecord> result = new HashSet<AnalysisRecord>();
        // A new set is returned, empty when the user has no entry for this project, so callers may
        // change it freely.
        Set<?> s = user.getAnalysisRecordsAssociationMap().get(this);
        if(s == null || s.isEmpty()) {
            return result;
        }
        result.addAll((Set<AnalysisRecord>)s);
        return result;
    }
    

    
	@Override
	public ValidationResult validate() {
		return transactionWrapped(new Callable<ValidationResult>() { @Override public ValidationResult call() throws Exception{

			ValidationResult m = Project.super.validate();
			if(getName() == null || getName().isEmpty())
				m.put("Name", getName());
			
			return m;
		}});
	}
	
	/**
	 * Get all the experiments for this Project sorted in ascending StartTime order.
	 * @return
	 */
	public Experiment[] getExperiments() {
		return getExperimentList().toArray(new Experiment[0]);
	}
	
	protected List<Experiment> getExperimentList() {
		return transactionWrapped(new Callable<List<Experiment>>() { @Override public List<Experiment> call() throws Exception{
			List<Experiment> result = new LinkedList<Experiment>(setFromToManyRelationship(getExperimentsRelationship()));
			// The list is sorted by start time and returned read-only.
			Collections.sort(result, TimelineElement.startTimeComparator());
			return Collections.unmodifiableList(result);
			
		}});
	}
	
	/**
	 * Get all the Experiments for a Project that occur on the day of <tt>start</tt>
	 * @param start
	 * @return all the Experiments for a Project that start between midnight on <tt>start</tt> 
	 * and midnight on the following day
	 * @see #getExperiments(int, int, int, String)
	 */
	public Experiment[] getExperiments(DateTime start) {
		
		// The time is truncated to midnight in start's own zone; the list method works from that
		// day's midnight either way.
		DateTime startDate = start.toDateMidnight().toDateTime();
		return getExperimentList(startDate).toArray(new Experiment[0]);
	}
	
	/**
	 * Get all the Experiments for a Project that occur on the given day
	 * @param year
	 * @param month
	 * @param day
	 * @param timezone An <a href="http://joda-time.sourceforge.net/timezones.html">http://joda-time.sourceforge.net/timezones.html</a>
	 * @return all the Experiments for a Project that start between midnight on the given day and midnight on the following day
	 * @see #getExperiments(DateTime)
	 */
	public Experiment[] getExperiments(int year, int month, int day, String timezone) {
		// month runs from 1 to 12, and an unknown zone ID makes DateTimeZone.forID throw.
		DateTime start = new DateTime(year, month, day, 0, 0, 0, 0, DateTimeZone.forID(timezone));
		return getExperimentList(start).toArray(new Experiment[0]);
	} 
		
	/**
	 * PQL test on experiments relationship
	 * @param pql PQL test on the experiments objects
	 * @return List of Experiments matching the pql test
	 */
	List<Experiment> getExperimentList(final String pql) {
		return transactionWrapped(new Callable<List<Experiment>>() { @Override public List<Experiment> call() throws Exception{
			Iterator<Experiment> iter = getExperimentsRelationship().scan(pql);
			List<Experiment> result = new LinkedList<Experiment>();
			while (iter.hasNext())
				result.add(iter.next());

			return Collections.unmodifiableList(result);
		}});
	}
	
	/**
	 * The window is half-open, from midnight of start's day up to the next midnight. A start of
	 * 15:30 matches experiments from 00:00 that day up to, but not including, 00:00 the following
	 * day.
	 */
	List<Experiment> getExperimentList(final DateTime start) {
		final DateMidnight startMidnight = start.toDateMidnight();
		// plusDays runs before toDateMidnight, so the end stays at the next local midnight even on
		// a day of 23 or 25 hours.
		final DateMidnight endMidnight = start.plusDays(1).toDateMidnight();
		return transactionWrapped(new Callable<List<Experiment>>() { @Override public List<Experiment> call() throws Exception{
			
			Iterator<Experiment> iter = getExperimentsRelationship().iterator();
			List<Experiment> result = new LinkedList<Experiment>();
			while (iter.hasNext()) {
				Experiment e = iter.next();
				DateTime experimentStart = e.getStartTime();
				if (!experimentStart.isBefore(startMidnight) && experimentStart.isBefore(endMidnight))
					result.add(e);
			}
			Collections.sort(result, TimelineElement.startTimeComparator());
			return Collections.unmodifiableList(result);
		}});
	}
	
	/**
	 * Remove the given empty Project. Throws an SolvelorException if the Project is not empty.
	 * TODO: resolve/make consistent "empty" definition (Project.isEmpty()) 
	 */
	@Override
	public void delete() {
		// Emptiness counts only experiments, so analysis records do not block deletion.
		if (isEmpty()) {
			deleteObject();
		} else {
			throw new SolvelorException("Only empty projects can be deleted.");
		}
	}
	
	/**
	 * 
	 * A Project is "empty" if it has no associated Experiments
	 * TODO: resolve/make consistent "empty" definition (Project.isEmpty()) 
	 * 
	 * @return true if the Project is empty
	 */
	public boolean isEmpty() {
		return getExperimentList().isEmpty();
	}


	@Override
	protected void accept(SolvelorVisitor v, boolean followAllLinks) {
		super.accept(v, followAllLinks);
		if(followAllLinks) {
			// Experiments are pushed in start-time order, then analysis records from the
			// relationship.
			for(Experiment e : getExperiments()) {
				v.push(e);
			}
			for(AnalysisRecord a : getAnalysisRecordSet()) {
				v.push(a);
			}
		}
	}

	@Override
	public String getSerializedLocation() {
		// Name and UUID together keep the location distinct when two projects share a name.
		return "/Project_" + getName() + "_" + getUuid();
	}
	
	@Override
	public SerializedObject tohdf5() {
		SerializedObject s = super.tohdf5();
		Map<String, Object> projectData = new HashMap<String, Object>();
		projectData.put("name", getName());
		s.addToObjectDataset(projectData);

		
		return s;
	}
	
    /**
     * INTERNAL API
     * @return The map of analysis records
     */
    protected ooMap getAnalysisRecordsooMap() {
        // This runs as a write transaction even for readers. It forms the outer map on first use
        // and always leaves an entry for the current user, so later lookups by that user's UUID
        // find it.
        return writeTransactionWrapped(new Callable<ooMap>() { @Override public ooMap call() throws Exception { 
            if(!getAnalysisRecordsMapRelationship().exists()) {
                ooMap m = new ooMap();
                cluster(m);
                getAnalysisRecordsMapRelationship().form(m);
            }
            
            ooMap userToMap = (ooMap) getAnalysisRecordsMapRelationship().get();
            User current = getContext().currentAuthenticatedUser();
            ooMap nameToAnalysisRecord = null;
            try {
                nameToAnalysisRecord = (ooMap) userToMap.lookup(current.getUuid());
            } catch (ObjyRuntimeException e2) {
                // add it
                nameToAnalysisRecord = addAllAnalysisRecordsForUser(current);
                userToMap.add(nameToAnalysisRecord, current.getUuid());
            } // try to lookup nameToAnalysisRecord
            return userToMap;
        }});
    }
    private ooMap addAllAnalysisRecordsForUser(User u) {
        ooMap m = new ooMap();
        // The inner map is clustered in the user's database and keyed by record name.
        u.getUserDB().cluster(m);
        for(AnalysisRecord a : getAnalysisRecordSet(u)) {
            m.add(a, a.getName());
        } 
        return m;
    }
    
    /**
     * Gets the names of all AnalysisRecords this project associated with the
     * current authenticated user. The names are sorted lexicographically.
     */
    public String[] getMyAnalysisRecordNames() {
        List<String> names = new ArrayList<String>(getMyAnalysisRecordNamesSet(getContext().currentAuthenticatedUser()));
        Collections.sort(names);
        return names.toArray(new String[0]);
    }

    /**
     * INTERNAL API
     * 
     * @return set of Analysis Record names for <tt>user</tt>
     */
	Set<String> getMyAnalysisRecordNamesSet(final User u) {
	    return transactionWrapped(new Callable<Set<String>>() { @Override public Set<String> call() throws Exception{
	        Set<String> names = new HashSet<String>();
	        String userUUID = u.getUuid();
	        // When u is the current user, this branch is never taken, because
	        // getAnalysisRecordsooMap creates that user's entry. For other users it means they
	        // have no records.
	        if(!getAnalysisRecordsooMap().isMember(userUUID)) {
	            return names;
	        }
	        Iterator<String> i = ((ooMap)getAnalysisRecordsooMap().lookup(userUUID)).keys();
	        while(i.hasNext()) {
	            names.add(i.next());
	        }
	        return names;
	    }});
	}
    
    /**
     * INTERNAL API
     * 
     * @return sorted Analysis Record names of all users in this Project
     */
	public String[] getAnalysisRecordNames() {
		List<String> names = new ArrayList<String>(getAnalysisRecordNamesSet());
		Collections.sort(names);
		return names.toArray(new String[] {});
	}

    /**
     * INTERNAL API
     * @return Analysis Record names of all users in this Project
     */
    Set<String> getAnalysisRecordNamesSet() {
        // This is a union over all users, so a name used by several users appears once.
        return transactionWrapped(new Callable<Set<String>>() { @Override public Set<String> call() throws Exception{
            Set<String> names = new HashSet<String>();
            Iterator<User> i = getContext().getUsersIterator();
            while (i.hasNext()) {
                User u = i.next();
                names.addAll(getMyAnalysisRecordNamesSet(u));
            }
            return names;
        }});
    }
}
