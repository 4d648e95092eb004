package solvelor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Tool to convert a package object into a more basic java object.
 * These objects make it much easier for the Matlab and Java frontends
 * to convert the objects into their native type.
 * */
public class SerializedObject {
	protected HashMap<String, Object> dataset;
	protected HashMap<String, String> dataset_details;
	protected ArrayList<MetaData> attributes;
	protected ArrayList<MetaData> datasets;
	protected EntityBase self;
	
	/**
	 * Every entity gets the same two details, its serialized location and name, which front ends
	 * use to place the data.
	 */
	SerializedObject(EntityBase object){
		this.self = object;
		this.dataset = new HashMap<String, Object>();
		this.dataset_details = new HashMap<String, String>();
		this.dataset_details.put("Location", self.getSerializedLocation());
		this.dataset_details.put("Name", self.getSerializedName());
		this.attributes = new ArrayList<MetaData>();
		this.datasets = new ArrayList<MetaData>();
	}
	
	/**
	 * The basic data
	 * @return complies a map of data
	 * */
	public Map getObjectDataset(){
		// Returns the internal map itself, so changes a caller makes show up in this object.
		return dataset;
	}
	
	public Map getObjectDatasetDetails(){
		return dataset_details;
	}

	/**
	 * Any extra data that you wish to include. It will be located next to the attribute map
	 * @return the array list of data
	 */
    public MetaData[] getDatasets(){
		// Returns a fresh array, so changing it does not alter the stored list.
		return datasets.toArray(new MetaData[datasets.size()]);
	}
    
    /**
	 * @return an array of attribute maps
	 */
    public MetaData[] getAttributes(){
    	
		return attributes.toArray(new MetaData[attributes.size()]);
	}
    
    /**
     * Unlike getAttributes, this hands out the live list so subclasses can edit it in place.
     */
    protected ArrayList<MetaData> getAttributesList(){
    	
		return attributes;
	}

	/**
	 * Add data to the object dataset 
	 * @param data A map instance with Strings for keys and any primitive type and String for values
	 * */
	@SuppressWarnings("unchecked")
	protected void addToObjectDataset(Map<String, Object> data){
		
		// Each value goes through clean first. Values that clean to null, such as empty arrays,
		// maps or sets, are dropped and never stored under their key.
		for(String s: data.keySet()){
			Object value = data.get(s);
			
			value = clean(value);
			
			if(value != null)
				dataset.put(s, value);
		}	
	}
	
	/**
	 * Add data to the array of datasets
	 * @param data coverts to a map
	 * */
	protected void addDataset(Object data, String name){
		// A null value is ignored and no dataset is recorded.
		if(data == null)
			return;
		
	
		Map details = new HashMap();
		
		details.put("Location", self.getSerializedLocation());
		details.put("Name", name);
		
		// For NumericData, clean itself adds the samples as a separate dataset under this name,
		// and what comes back is that dataset's path string.
		data = clean(data, name);
		
		
		if(data != null)
			datasets.add(new MetaData(data, details));
	}
	
	/**
	 * Add data to an attribute list 
	 * @param data to create a map from
	 * */
	protected void addAttribute(Object data, String name){
		if(data == null)
			return;
		
		Map details = new HashMap();
		
		// Attributes record the owning entity's location and type rather than a location of their
		// own.
		details.put("AttachedTo", self.getSerializedLocation());
		details.put("AttachType", self.getSerializedType());
		details.put("Name", name);
		
		data = clean(data, name);
		
		if(data != null)
			attributes.add(new MetaData(data, details));
	}
	
	/**
	 * With no name, a NumericData value gets a random dataset name.
	 */
	private Object clean(Object data){
		return clean(data,  null);
	}
	
	@SuppressWarnings("unchecked")
	private Object clean(Object data, Object name){
		// Arrays of length 0 become null and arrays of length 1 are unwrapped, so callers may
		// receive a scalar where they passed an array. Primitive arrays are not Object[] and are
		// returned unchanged at the end.
		if (data instanceof Object[]) {
			if(((Object[]) data).length == 0) {
				return null;
			} else if(((Object[]) data).length == 1){
				return clean(((Object[])data)[0], name); //Don't return a lists with one item if we can return the object itself
			}

			// Non-null elements are packed to the front and their slots at the end stay null. For
			// example, [a, null, b] gives [locA, locB, null], and an array of only nulls gives
			// null.
			if(data instanceof EntityBase[] ){
				String[] s = new String[((EntityBase[]) data).length];
				int i = 0;
				for(EntityBase e: (EntityBase[]) data){
					if(e != null){
						s[i] = e.getSerializedLocation();
						i++;
					}
				}
				return (s[0] == null) ? null : s;
			}else if(data instanceof DateTime[]){
				String[] s = new String[((DateTime[]) data).length];
				int i = 0;
				for(DateTime e: (DateTime[]) data){
					if(e != null){
						s[i] = e.toString();
						i++;
					}
				}
				return (s[0] == null) ? null : s;
			}

			return data;
		} else if(data instanceof Map){
			if(((Map)data).isEmpty()) {
				return null;
			} 
			
			Map newData = new HashMap();
			for(Object o: ((Map) data).keySet())
				newData.put(o, clean(((Map)data).get(o), o));
			
			return newData;
		} else if(data instanceof Set){
			if(((Set)data).size() == 0) {
				return null;
			} else if(((Set)data).size() == 1){
				return clean(((Set)data).iterator().next(), name); //Don't return a lists with one item if we can return the object itself
			}
			
			Iterator i = ((Set)data).iterator();
			Object first = i.next();
			
			
			// Null elements after the first are skipped. If the first element is null, the set
			// falls through and is returned unchanged.
			if(first instanceof EntityBase){
				ArrayList<String> list = new ArrayList<String>();
				list.add(((EntityBase)first).getSerializedLocation());
				
				while(i.hasNext()){
					EntityBase eb = (EntityBase)i.next();
					if(eb == null)
						continue;
					list.add(eb.getSerializedLocation());
				}
				return list.isEmpty() ? null : list.toArray(new String[0]);

			} else if (first instanceof DateTime){
				ArrayList<String> list = new ArrayList<String>();
				list.add(((DateTime)first).toString());
				
				while(i.hasNext()){
					DateTime eb = (DateTime)i.next();
					if(eb == null)
						continue;
					list.add(eb.toString());
				}
				return list.isEmpty() ? null : list.toArray(new String[0]);
			} else {
				return data;
			}
				
		} else if(data instanceof EntityBase){
			return ((EntityBase) data).getSerializedLocation();
		} else if(data instanceof NumericData){
			String datasetName = null;
			if(name == null)
				datasetName = "NumericData_" + (int) (Math.random()*10E6);
			else
				datasetName  = name.toString();
			NumericData ndata = (NumericData) data;
			// The sample width picks the primitive array type. An integer width other than 2, 4 or
			// 8 bytes, or any other data format, throws.
			if(ndata.getDataFormat() == NumericDataFormat.FloatingPointDataType){
				if(ndata.getSampleBytes() == 8){
					double[] array = ndata.getDoubleData();
					addDataset(array, datasetName);
				} else if(ndata.getSampleBytes() == 4){
					float[] array = ndata.getFloatData();
					addDataset(array, datasetName);
				}
			} else if(ndata.getDataFormat() == NumericDataFormat.IntegerDataType){
				if(ndata.getSampleBytes() == 4){
					int[] array = ndata.getIntData();
					addDataset(array, datasetName);
				} else if(ndata.getSampleBytes() == 8){
					long[] array = ndata.getUnsignedIntData();
					addDataset(array, datasetName);
				} else if(ndata.getSampleBytes() == 2){
					short[] array = ndata.getShortIntData();
					addDataset(array, datasetName);
				} else {
					throw new SolvelorException("Unsupported integer size");
				}
			} else {
				throw new SolvelorException("Unsupported NumericDataType in HDF5 export");
			}
			// Joins the owner location and the dataset name with exactly one slash, for example
			// "/Source_a_U1" + "/" + "raw".
			return self.getSerializedLocation().endsWith("/") ? (self.getSerializedLocation() + datasetName) : self.getSerializedLocation() + "/" + datasetName;
		}
		return data;
	}
	

	
	
	@SuppressWarnings("unchecked")
	public String toString(){
		// Map values print as key: value pairs, arrays print element by element, and anything else
		// prints through its own toString.
		String s = "Data: \n";
		for(String key: dataset.keySet()){
			s += "\t" + key + ": " + dataset.get(key) + "\n";
		}
		
		if(attributes.size() > 0)
			s += "Attributes:\n";
		for(MetaData m: attributes){
			if(m.data instanceof Map){
				Map data = (Map) m.data;
				for(Object o: data.keySet()){
					s+= "\t " + o + ": " + data.get(o);
				}
			} else if(m.data instanceof Object[]){
				Object[] data = (Object[])m.data;
				for(Object o: data){
					s+= "\t " + o;
				}
				
			} else {
				s+= m.data;
			}
		}
		
		if(datasets.size() > 0)
			s += "Extra Datasets:\n";
		for(MetaData m: datasets){
			if(m.data instanceof Map){
				Map data = (Map) m.data;
				for(Object o: data.keySet()){
					s+= "\t " + o + ": " + data.get(o);
				}
			} else if(m.data instanceof Object[]){
				Object[] data = (Object[])m.data;
				for(Object o: data){
					s+= "\t " + o;
				}
				
			} else {
				s+= m.data;
			}
		}
		
		return s;
	}
}
