package solvelor;

import com.objy.db.app.ManyToMany;
import com.objy.db.app.ManyToOne;
import com.objy.db.app.OneToMany;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooObj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/** Represents a source of data, which can be an experiment subject, equipment such as sensors,
 * or processing software -- anything that produces or supports the production of data (sources can both be "data acquisition" things or "data processing"
 * things, and a Source may have both).
 */
public class Source extends AnnotatableEntityBase implements Comparable<Source> {
    
    /**
     * These relationship fields are read only through getters that call fetch() first, so the
     * persisted state is loaded before use.
     */
    protected ToManyRelationship experiments;
    protected ToOneRelationship parent;
    protected ToManyRelationship children;
    protected ToManyRelationship epochGroups;
    private String label;

    /**
     * Instances are created only through the static insertSource factories.
     */
    private Source(ooObj scope, User owner) {
        super(scope, owner);
    }

    static Source insertSource(ooObj scope, User owner, String label) {
        
        Source s = new Source(scope, owner);
        s.setLabel(label);
        return s;
        
    }

    static Source insertSource(ooObj scope,
                                 User owner,
                                 Experiment experiment,
                                 String label) {
    
        Source s = new Source(scope, owner);        
        s.getExperimentsRelationship().add(experiment);
        s.setLabel(label);
        return s;
    }
    
    static Source insertSource(ooObj scope,
                                 User owner,
                                 Source parent,
                                 String label) {
    
        Source s = new Source(scope, owner);        
        // Forming the parent side pairs with the children relationship declared as its inverse
        // below.
        s.getParentRelationship().form(parent);
        s.setLabel(label);
        return s;
    }
    
    
    /**
     * The string arguments name this field, the target class and the inverse field on that class.
     * They must match the actual field and class names.
     */
    private static ManyToOne parent_Relationship() {
        return new ManyToOne("parent", "solvelor.Source", "children", (byte)1, (byte)2, false, false, (byte)0);
    }
    
    private static OneToMany children_Relationship() { 
        return new OneToMany("children", "solvelor.Source", "parent", (byte)1, (byte)2, true, false, (byte)0);
    }
    
    private static OneToMany epochGroups_Relationship() {
        return new OneToMany("epochGroups", "solvelor.EpochGroup", "source", (byte)1, (byte)2, true, false, (byte)0);
    }
    
    private static ManyToMany experiments_Relationship() {
        return new ManyToMany("experiments", "solvelor.Experiment", "sources", (byte)1, (byte)2, false, false, (byte)0);
    }
    
    
    

    private ToOneRelationship getParentRelationship() {
        fetch();
        return parent;
    }
    
    @Override
    public int compareTo(Source otherSource) {
        // Ordering uses labels only, and a null label compares as the text "null". Sources with
        // equal labels compare as 0, so a sorted set keeps only one of them.
        String thisLabel = getLabel();
        String otherLabel = otherSource.getLabel();
        thisLabel = thisLabel == null ? "null" : thisLabel;
        otherLabel = otherLabel == null ? "null" : otherLabel;
        return thisLabel.compareTo(otherLabel);
    }

    /**
     * Retrieve all children in the hierarchy below this Source.
     * @return a Set of all children in the hierarchy below this Source.
     */
    protected Set<Source> getAllChildren() {
        // Recurses depth-first through every descendant, each level inside its own wrapped
        // transaction. The result never includes this Source.
        return transactionWrapped(new Callable<Set<Source>>() {
            @Override
            public Set<Source> call() throws Exception {
                HashSet<Source> result = new HashSet<Source>(getChildrenSet());
                for (Source s : getChildrenSet()) {
                    result.addAll(s.getAllChildren());
                }
                return result;
            }  
        });
    }

    /**
     * Retrieve all child sources in the hierarchy with no child sources.
     * @return an array of the leaf sources in the hierarchy below this Source.
     */
    public Source[] getChildLeafDescendants() {
        return getLeafSet().toArray(new Source[0]);
    }
    
    /**
     * Leaves are taken from the descendants only, so a Source with no children returns an empty
     * set, not itself.
     */
    protected Set<Source> getLeafSet() {
        HashSet<Source> result = new HashSet<Source>();
        for (Source child : getAllChildren()) {
            if (!child.hasChildren()) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * Check if Source has child sources.
     * @return true if this Source has children, false otherwise.
     */
    protected boolean hasChildren() {
        return transactionWrapped(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Checks only for a first element instead of building the full child set.
                return getChildrenRelationship().iterator().hasNext();
            }
        });
    }

    /**
     * Associates Experiment e with this Source.
     * @param e an Experiment
     */
    public void addExperiment(final Experiment e) {
        // A null, invalid or already linked Experiment is ignored without error.
        writeTransactionWrapped(new Runnable() {
            @Override
            public void run() {
                // Only add Experiment if it's not null, it's valid and not already in the experiments relationship
                if (e != null && e.isValid() && !getExperimentsRelationship().contains(e)) {

                    getExperimentsRelationship().add(e);

                }
            }
        });
    }
    
    /**
     * Get all the children of this Source
     * @return an array of child Sources 
     */
    public Source[] getChildren() {
        return getChildrenSet().toArray(new Source[0]);
    }

    protected Set<Source> getChildrenSet() {
        return transactionWrapped(new Callable<Set<Source>>() {
            @Override
            public Set<Source> call() throws Exception {
                return Collections.unmodifiableSet(setFromToManyRelationship(getChildrenRelationship()));
            }
        });
    }

    public Source[] getChildren(final String label) {
        return getChildrenSet(label).toArray(new Source[0]);
    }

    /**
     * Get children of this Source with a given label
     * @param label
     * @return a Set of Sources
     */
    protected Set<Source> getChildrenSet(final String label) {
        return transactionWrapped(new Callable<Set<Source>>() {
            @Override
            public Set<Source> call() throws Exception {
                // The label is escaped into a quoted predicate string.
                return Collections.unmodifiableSet(setFromToManyRelationship(getChildrenRelationship(), "label == '" + escapePredicateString(label) + "'"));
            }
        });
    }

    /**
     * Get the EpochGroups of this Source
     * @return an array of EpochGroups
     */
    public EpochGroup[] getEpochGroups() {
        return getEpochGroupList().toArray(new EpochGroup[0]);
    }

    protected List<EpochGroup> getEpochGroupList() {
        return transactionWrapped(new Callable<List<EpochGroup>>() {
            @Override
            public List<EpochGroup> call() throws Exception {
                List<EpochGroup> result = new ArrayList<EpochGroup>(setFromToManyRelationship(getEpochGroupsRelationship()));
                // Results are ordered by start time, not by label.
                Collections.sort(result, TimelineElement.startTimeComparator());
                return Collections.unmodifiableList(result);
            }
        });
    }

    /**
     * Get the EpochGroups of this Source that have a label that is equal to the user-specified label
     * @param label A label of an EpochGroup associated with this Source
     * @return an array of EpochGroups of this Source
     */
    public EpochGroup[] getEpochGroups(final String label) {
        return getEpochGroupList(label).toArray(new EpochGroup[0]);
    }

    protected List<EpochGroup> getEpochGroupList(final String label) {
        return transactionWrapped(new Callable<List<EpochGroup>>() {
            @Override
            public List<EpochGroup> call() throws Exception {
                List<EpochGroup> result = new ArrayList<EpochGroup>(setFromToManyRelationship(getEpochGroupsRelationship(), "label == '" + escapePredicateString(label) + "'"));
                Collections.sort(result, TimelineElement.startTimeComparator());
                return Collections.unmodifiableList(result);
            }
        });
    }

    /**
     * Backslashes must be escaped first. Otherwise the backslashes added before quotes would be
     * doubled. For example, O'Brien becomes O\'Brien and a\b becomes a\\b. A null label returns
     * null, which string concatenation turns into the predicate text 'null'.
     */
    private static String escapePredicateString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
    }

    private ToManyRelationship getChildrenRelationship() {
        fetch();
        return children;
    }

    private ToManyRelationship getEpochGroupsRelationship() {
        fetch();
        return epochGroups;
    }

    private ToManyRelationship getExperimentsRelationship() {
        fetch();
        return experiments;
    }
    
    
    /**
     * String label
     * @return label
     */
    public String getLabel() {
        return transactionWrapped(new Callable<String>() {
            @Override
            public String call() throws Exception {
                fetch();
                return label;
            }        
        });
    }

    /**
     * Set label
     * @param value - The new label
     */
    public void setLabel(final String value) {
        transactionWrapped(new Runnable() {
            @Override
            public void run() {           
                // The object is marked modified before the field is written so the change is
                // persisted.
                markModified();
                label = value;
            }
        });
    }

    /**
     * Get the parent of this Source
     * @return the parent Source
     */
    public Source getParent() {
        return transactionWrapped(new Callable<Source>() {
            @Override
            public Source call() throws Exception {
                // A root Source has no parent link and returns null instead of failing on get().
                if (!getParentRelationship().exists()) {
                    return null;
                }
                return (Source)getParentRelationship().get();
            }
        });
    }

    /**
     * Get the Experiments of this Source
     * @return an array of Experiments
     */
    public Experiment[] getExperiments() {        
        return getExperimentList().toArray(new Experiment[0]);
    }

    protected List<Experiment> getExperimentList() {
        return transactionWrapped(new Callable<List<Experiment>>() {
            @Override
            public List<Experiment> call() throws Exception {
                Set<Experiment> s = setFromToManyRelationship(getExperimentsRelationship());
                // With no direct Experiment links, the list falls back to the Experiments of this
                // Source's EpochGroups.
                if (s.isEmpty()) {
                    /* fall back on aggregate from epoch groups */
                    s = new HashSet<Experiment>();
                    List<EpochGroup> egs = getEpochGroupList();
                    for (EpochGroup eg : egs) {
                        Experiment ex = eg.getExperiment();
                        s.add(ex);
                    }
                }
                
                List<Experiment> result = new ArrayList<Experiment>(s);
                Collections.sort(result, TimelineElement.startTimeComparator());
                return Collections.unmodifiableList(result);
            }
        });
    }

    /**
     * Get the Experiments of this Source and all its child Sources
     * @return an array of Experiments
     */
    public Experiment[] getAllExperiments() {
        return getAllExperimentSet().toArray(new Experiment[0]);
    }

    protected Set<Experiment> getAllExperimentSet() {
        return transactionWrapped(new Callable<Set<Experiment>>() {
            @Override
            public Set<Experiment> call() throws Exception {
                Set<Experiment> result = new HashSet<Experiment>(getExperimentList());

                // Walks descendants breadth-first. An invalid child is skipped together with its
                // whole subtree.
                ArrayList<Source> childrenStack = new ArrayList<Source>(getChildrenSet());
                while (!childrenStack.isEmpty()) {
                    Source child = childrenStack.remove(0);
                    if (child.isValid()) {
                        childrenStack.addAll(child.getChildrenSet());
                        result.addAll(child.getExperimentList());
                    }
                }

                return Collections.unmodifiableSet(result);
            }
        });
        
    }

    /**
     * Insert a child Source
     * @param label - A string associated with the child Source
     * @return The new child Source
     */
    public Source insertSource(final String label) {
        // Offline contexts are rejected before any transaction is opened.
        if(!DataContext.currentContext().isOnline())
            throw new OfflineInsertException();
        
        return transactionWrapped(new Callable<Source>() {
            @Override
            public Source call() throws Exception {
                DataContext c = DataContext.getContextForSession(Source.super.getSession());
                // The new child goes into the session's sources container and is owned by the
                // current authenticated user.
                return Source.insertSource(c.dbUtils().getSourcesContainer(), getContext().currentAuthenticatedUser(), Source.this, label);                
            }
        });   
    }

    /**
     * Get all EpochGroups of this Source and all its child Sources
     * @return an array of EpochGroups
     */
    public EpochGroup[] getAllEpochGroups() {
        return getAllEpochGroupSet().toArray(new EpochGroup[0]);        
    }

    protected Set<EpochGroup> getAllEpochGroupSet() {
        return transactionWrapped(new Callable<Set<EpochGroup>>() {
            @Override
            public Set<EpochGroup> call() throws Exception {
                Set<EpochGroup> result = new HashSet<EpochGroup>(getEpochGroupsInclusiveList());

                // Breadth-first walk over all descendants, gathering each one's inclusive
                // EpochGroups.
                LinkedList<Source> children = new LinkedList<Source>(getChildrenSet());
                while (!children.isEmpty()) {
                    Source child = children.removeFirst();
                    result.addAll(child.getEpochGroupsInclusiveList());
                    children.addAll(child.getChildrenSet());
                }

                return Collections.unmodifiableSet(result);
            }
        });
        
    }

    @Override
    public ValidationResult validate() {
       
        
        return transactionWrapped(new Callable<ValidationResult>() {
            @Override
            public ValidationResult call() throws Exception {
                ValidationResult m = Source.super.validate();
                // A null or empty label is recorded under "Label" in the validation result.
                if (getLabel() == null || getLabel().isEmpty()) {
                    m.put("Label", getLabel());
                }
                
                return m;
            }
            
        });
    }

    @Override
    public String toString() {
        String s = super.toString();
        if (getLabel() != null)
            s += "Source: " + getLabel() + "\n";
        return s;
    }
    
    /**
     * Climbs recursively to the topmost ancestor and returns this Source when it has no parent.
     */
    public Source getParentRoot(){
    	if(getParent() == null)
    		return this;
    	else 
    		return getParent().getParentRoot();
    }
    
    protected void accept(SolvelorVisitor v, boolean followAllLinks){ 
        super.accept(v, followAllLinks);
        // Children, Experiments and EpochGroups are visited only when all links are followed. The
        // parent is always pushed, and it is null for a root.
        if(followAllLinks){
            for(Source s: getChildren())
                v.push(s);
            for(Experiment e: getExperiments())
                v.push(e);
            for(EpochGroup eg: getEpochGroups())
                v.push(eg);
        }
        v.push(getParent());
    }
    
    /**
     * Builds nested paths from the root, for example "/Source_mouse_U1/retina_U2".
     */
    public String getSerializedLocation(){
        if(getParent() != null)
            return getParent().getSerializedLocation() + "/" + getLabel() + "_" + getUuid();
        else
            return "/Source_" + getLabel() + "_" + getUuid();           
    }
    
    public SerializedObject tohdf5(){
        SerializedObject s = super.tohdf5();
        Map sourceData = new HashMap();
            
        sourceData.put("label", getLabel());
        
        s.addToObjectDataset(sourceData);
        // No Experiments adds no attribute, and a single Experiment is stored as one path string
        // instead of an array.
        s.addAttribute(getExperiments(), "experiments");
        return s;
    }

    
    /**
     * @return All the epoch groups down the chain + the epoch groups of this source
     */
    protected Set<EpochGroup> getEpochGroupsInclusiveList() {
        
        // Includes nested child EpochGroups only when their Source has this Source's UUID.
        Set<EpochGroup> result = new HashSet<EpochGroup>();
        for (EpochGroup eg : getEpochGroupList()) {
            result.add(eg);
            //Keep the child EpochGroups whose Source is this Source
            Set<EpochGroup> children =  eg.getAllChildren();
            for(EpochGroup child: children)
                if(child.getSource().getUuid().equals(getUuid()))
                    result.add(child);
        }
        
        return result;
    }

    /** Delete the Source, but only if there are no EpochGroups or Experiments referencing this Source. */
    @Override
    public void delete() {
        // Deletion is refused while any EpochGroup or Experiment still refers to this Source.
        if(getEpochGroupList().isEmpty() && getExperimentList().isEmpty())
            deleteObject();
        else
            throw new SolvelorException("Source has EpochGroup and/or Experiment relationships");
    }
}
