package com.t4l.tree;

import com.t4l.awt.SerializableShape;
import com.t4l.doc.Selectable;
import com.t4l.error.ErrorManager;
import com.t4l.io.ResourceManager;
import com.t4l.io.TempFileResourceManager;
import com.t4l.util.CollectionFactory;
import com.t4l.util.Nameable;
import com.t4l.util.Strings;
import com.t4l.xml.XMLSerializable;
import com.t4l.xml.XMLShell;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.Component;
import java.awt.Shape;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

/**
 * SelectableObjects are simple objects which have a map property list and
 * unique ID numbers.  Subclasses must implement the clone() method
 * so that copies of the object may be made, the getXMLObjectType() method
 * so that the object can identify itself in XML, and equals().
 */

public abstract class SelectableObject implements Selectable, XMLSerializable, Nameable {	
	private static final String BUNDLE_NAME = "com.t4l.tree.resources.messages";//$NON-NLS-1$
	
	public static final Strings strings = Strings.getStrings(BUNDLE_NAME);

	public static final String NAME_KEY = "name";

	/**
	 * Resets the shared strings object to the default locale on every call, so this affects any
	 * other user of the same object.
	 */
	public static String getDefaultName() {
		SelectableObject.strings.setLocale(Locale.getDefault());
		return SelectableObject.strings.get("SelectableObject.DefaultObjectName"); //$NON-NLS-1$
	}
	
	
	public void loadKeys(XMLTag tag, Hashtable resources) {
		if (table == null)
			table = CollectionFactory.getHashMap();
		loadKeys(tag, resources, table);
	}
	
	/**
	 * Useful method for loading the key and value pairs of an object.
	 * 
	 * @param tag		the XMLTag describing the SelectableObject's properties
	 * @param resources	a map of resources to use when decoding an object
	 * @param destination	the property map to load the contents of the keys
	 * into
	 */
	public static void loadKeys(XMLTag tag, Map resources, Map destination) {
		// Children are read in pairs: a "key" tag followed by its value tag. The index moves
		// forward inside the loop to consume the value, and tags before a key are ignored.
		for (int index = 0; index < tag.getTagCount(); index++) {
			XMLTag child = tag.getTag(index);
			
			if (child.getName().equalsIgnoreCase("key")){
				String keyName = child.getValue();
				index++;
				
				if (index >= tag.getTagCount()) {
					System.err.println("There was a dangling key "+'"'+keyName+'"'+" with no value following it.");
					continue;
				} else
					child = tag.getTag(index);
			
				if (child.getName().equalsIgnoreCase("key")) {
					System.err.println("There were two keys in a row in the XML data structure.  The first key "+'"'+keyName+'"'+" will be ignored.");
					// Steps back so the second key is read as the start of the next pair on the
					// following pass.
					index--;
				} else if (!child.getName().equalsIgnoreCase("child")) {
					// values tagged as "child" are skipped
					try {
						Object obj = XMLUtils.decode(child, resources);
						if (obj != null) {
							// Loaded names lose a trailing ".snippet" and then a trailing
							// ".button". For example, "Intro.snippet" becomes "Intro", and
							// "a.snippet.button" becomes "a".
							if (keyName.equals("name")) {
								String s = obj.toString();
								if (s.endsWith(".snippet"))
									s = s.substring(0, s.length()-".snippet".length());
								if (s.endsWith(".button"))
									s = s.substring(0, s.length()-".button".length());
								obj = s;
							}
							// Keys go into destination exactly as written in the XML. They are not
							// lowercased here, unlike keys set through setValue.
							destination.put(keyName, obj);
						} else if (!keyName.equalsIgnoreCase("large_preview"))
							System.err.println("Was unable to decode <"+keyName+"> "+child.getValue()+" </"+keyName+">.  This property was not loaded.");
					}
					catch (Exception e) {
						System.err.println("An error occurred while parsing the following:");
						XMLUtils.println(System.err, child, "\t");
						ErrorManager.println(e);
					}
				}
			}
		}
	}	
	
	/**
	 * Useful method for outputting the key and value pairs of a SelectableObject.
	 * 
	 * @param out		the output stream to write to
	 * @param offset	the string to prepend to each element written
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		out.println(offset+"<type>"+getXMLObjectType()+"</type>");
		
		if (table == null) return;
		synchronized (table) {
			Set set = table.keySet();
			Iterator iter = set.iterator();
			
			outputTable(out, offset, rm, iter);
		}
	}
	
	/**
	 * Gets the value of the key identified; does nothing special, simply
	 * as a SelectableObject's getValue().
	 * 
	 * @param key	the key to de-reference
	 * @return		the value of the key
	 */
	public Object getTransientValue(String key) {
		return getValue(key);
	}
	
	/**
	 * Sets each key and value pair in the map as a transient property.
	 * 
	 * @param map	the map containing the transient properties
	 */
	public void setTransientValues(Map map) {
		Iterator i = map.keySet().iterator();
		
		while (i.hasNext()) {
			String obj = i.next().toString();
			if (obj != null)
				setTransientValue(obj, map.get(obj));
		}
	}
	
	/**
	 * Returns a map of all of the transient properties this object has.  Note
	 * that the values in the map are not COPIES, but are the same
	 * objects.
	 * 
	 * @return		a map containing all the transient properties this has.
	 */	
	public Map getTransientValues() {
		Map newTable = CollectionFactory.getHashMap();
		if (transientProperties == null) return newTable;
		
		for (int index = 0; index < transientProperties.size(); index++) {
			String key = (transientProperties.get(index)).toString();
			if (key != null) {
				Object v = getValue(key);
				if (v != null)
					newTable.put(key, v);			
			}
		}		
		
		return newTable;
	}
	
	/**
	 * Returns true if the key identified is a transient key -- i.e. it
	 * will <b>not</b> be written when this object is output as XML.
	 * 
	 * @param key	the key to check
	 * @return		true if key is a transient key, false otherwise
	 */
	public boolean isTransientKey(String key) {
		if (transientProperties == null)
			return false;
		
		return transientProperties.contains(key.toLowerCase());
	}
	
	/**
	 * Sets the transiency of key.  If newState is true, then the key is
	 * marked as being transient; otherwise, it is marked as not being
	 * transient.  If setTransient() returns false, then the key was already
	 * in the state specified.
	 * 
	 * @param key		the key to change the transient status of
	 * @param newState	the new transient status of the key
	 * @return			true if the key's transiency status was changed
	 */
	public boolean setTransient(String key, boolean newState) {
		// Keys are lowercased here, as in setValue and isTransientKey, so transiency checks ignore
		// case.
		key = key.toLowerCase();
		
		if (newState) {
			if (transientProperties == null)
				transientProperties = new Vector();
			if (transientProperties.contains(key))
				return false;
		
			transientProperties.add(key);
			return true;
		} else {
			if (transientProperties == null)
				return false;
			if (transientProperties.contains(key)) {
				transientProperties.remove(key);
				return true;
			} else
				return false;
		}
	}	
	
	/**
	 * Sets the value of a transient property -- i.e. a property which
	 * will not be written when this object is output as XML.
	 * 
	 * @param key	the property key to set the value of
	 * @param value	the new value to assign to the key
	 * @return		true if the value assigned was not <tt>equals</tt> to
	 * the original value, false otherwise
	 */
	public boolean setTransientValue(String key, Object value) {
		// Marks the key transient before storing the value, so the value is left out of any XML
		// output.
		if (transientProperties == null)
			transientProperties = new Vector();
		
		key = key.toLowerCase();
		
		if (!transientProperties.contains(key))
			transientProperties.add(key);
		
		return setValue(key, value);
	}	
	
	/**
	 * Writes each non-transient entry as a <key> tag followed by its encoded value. A
	 * VectorSelectableNode in the same tree as this node is written as <number>ID</number>
	 * instead, so the node itself is not nested in the output.
	 */
	protected void outputTable(PrintStream out, String offset, ResourceManager rm,
		Iterator keys) {
		VectorSelectableNode root = null;
		
		if (this instanceof VectorSelectableNode)
			root = (VectorSelectableNode)((VectorSelectableNode)this).getRoot();
			
		while (keys.hasNext()) {
			// Assumes every table key is a String; any other key type throws ClassCastException.
			String key = (String)keys.next();
			Object value = table.get(key);
			
			if (transientProperties != null)
				if (transientProperties.contains(key.toLowerCase()))
					continue;

			String text = null;
			boolean handled = false;
			
			// nodes in the same tree are written as references to their id
			if (value instanceof VectorSelectableNode && root != null
					&& ((VectorSelectableNode)value).getRoot() == root) {
				handled = true;
				text = offset+"<key>"+key+"</key>\n"+offset+"<number>"+((VectorSelectableNode)value).getID()+"</number>";
			}
			if (!handled)
				text = offset+"<key>"+key+"</key>\n"+offset+XMLUtils.encode(value, rm);

			out.println(text);
		}
	}

	
	/** The listeners to notify when property values change */
	private transient Vector listeners = null;
	
	/** The next number to assign as a unique id to a node */
	private static long uniqueCtr = 1;
	
	/** The table of property values */
	protected Map table = null;

	/** Whether or not this object is indicated */
	protected boolean indicated = false;
	
	/** Whether or not this object is selected */
	protected boolean selected = false;
	
	/** The id of this object */
	protected long uniqueID = uniqueCtr++;

	/** The list of transient property keys */
	private transient Vector transientProperties;

	protected void writeObjectData(ObjectOutputStream out)
	throws IOException {
		out.writeFloat(version);

		out.writeLong(uniqueID);
		out.writeBoolean(selected);
		out.writeBoolean(indicated);
		if (table == null)
			table = CollectionFactory.getHashMap();
		synchronized (table) {
			writeObjectMapData(out, table, true);
		}
	}

	/**
	 * Splits the map into persistent and transient values. Null keys or values are dropped, and a
	 * transient value is kept only when it is Serializable and not an AWT Component. Values that
	 * are not serializable are wrapped: a Shape as a SerializableShape, anything else as XML text
	 * plus a temp-file resource manager in an XMLShell.
	 */
	protected void writeObjectMapData(ObjectOutputStream out, Map map, boolean addTransient) throws IOException {
		Map values = CollectionFactory.getHashMap();
		Map transientValues = CollectionFactory.getHashMap();

		Set keys = map.keySet();
		Iterator it = keys.iterator();

		while (it.hasNext()) {
			Object key = it.next();
			Object value = map.get(key);

			if (key == null || value == null) continue;

			// The key is compared as stored, with no lowercasing. Keys set through setValue are
			// already lowercase.
			if (transientProperties != null && transientProperties.contains(key)) {
				if (addTransient)
					if (value instanceof Serializable && !(value instanceof Component))
						transientValues.put(key, value);
				continue;
			}

			// A node stored under "link" is written as its ID (a Long), not as the node itself.
			// The read side does not turn it back into a node.
			if (key.equals("link") && value instanceof VectorSelectableNode)
				value = new Long(((VectorSelectableNode)value).getID());

			if (value instanceof Serializable) {
				values.put(key, value);
			} else if (value instanceof Shape) {
				values.put(key, new SerializableShape((Shape)value));
			} else {
				TempFileResourceManager srm = new TempFileResourceManager();
				values.put(key, new XMLShell(XMLUtils.encode(value, srm), srm));
			}
		}

		out.writeObject(values);
		// The transient map is written only when addTransient is true. readObjectData always reads
		// it, so writeObjectData must pass true.
		if (addTransient)
			out.writeObject(transientValues);
	}

	private void findNodes(String src, Object v) {
		if (v instanceof VectorSelectableNode)
			System.out.println(src+" -> "+v.getClass().getName());
		else if (v instanceof Map) {
			Map map = (Map)v;
			Iterator i = map.keySet().iterator();
			while (i.hasNext()) {
				Object key = i.next();
				Object child = map.get(key);
				findNodes(src+" ... \""+key+"\"", child);
			}
		} else if (v instanceof List) {
			Iterator i = ((List)v).iterator();

			int counter = 0;
			while (i.hasNext()) {
				Object key = i.next();
				findNodes(src+" (list["+counter+"]", key);
				counter++;
			}
		}
	}

	/**
	 * Reads the layout written by writeObjectData in the same order: version float, ID, selected,
	 * indicated, property map, transient map. The version read is discarded.
	 */
	protected void readObjectData(ObjectInputStream in)
	throws IOException, ClassNotFoundException {
		in.readFloat();

		uniqueID = in.readLong();
		selected = in.readBoolean();
		indicated = in.readBoolean();
		table = (Map)in.readObject();

		// Runs before the transient map is applied, so only the main table has XMLShell values
		// decoded back into objects; transient values are restored as they were stored.
		resolveReferences();

		Map transients = (Map)in.readObject();
		int size = transients.size();
		int count = 0;

		Iterator i = transients.keySet().iterator();
		try {
			// The count guard stops after size entries even if the iterator keeps going; a
			// NoSuchElementException from a map that shrank is logged with both counts and the
			// remaining entries are skipped.
			while (i.hasNext() && count < size) {
				count++;
				Object obj = i.next();
				if (obj instanceof String) {
					String key = (String)obj;
					// Each restored transient key is lowercased and marked transient again, and it
					// fires a property change event like any other setValue.
					setTransientValue(key, transients.get(key));
				} else {
					if (obj == null) {
						System.err.println("Transient key was null");
						throw new NullPointerException();
					} else {
						System.err.println("Transient key was a "+obj.getClass().getName()+":\n"+obj);
						throw new ClassCastException();
					}
				}
			}
		} catch (NoSuchElementException e) {
			System.err.println("x="+count+" size="+size);
			ErrorManager.println(e);
		}
	}
	
	private void resolveReferences() {
		Set set = null;
		
		synchronized (table) {

		set = table.keySet();
		Iterator iterator = set.iterator();
		
		while (iterator.hasNext()) {
			Object key = iterator.next();
			Object value = null;

			value = table.get(key);			
			
			// values stored as XML text are decoded back into objects
			if (value instanceof XMLShell) {
				XMLShell xml = (XMLShell)value;
				String text = xml.getText().trim();
				text = text.substring(text.indexOf("<")+1);
				String type = text.substring(0, text.indexOf(">"));
				text = text.substring(text.indexOf(">")+1);
				text = text.substring(0, text.indexOf("</"+type+">"));
				// Replacing the value of an existing key during keySet iteration does not change
				// the map's structure, so the iteration stays valid.
				table.put(key, XMLUtils.decode(type, text, xml.getTable()));
			}
			
		}
		
		}
	}
	
	/**
	 * Indicates if two objects are equal.  Subclasses must define this
	 * themselves; valuesEqual() may be used to compare their properties.
	 * 
	 * @param obj	the object to be compared against
	 * @return		true if the objects are equivalent.
	 */
	public abstract boolean equals(Object obj);
	
	/**
	 * Counts subtract the number of transient keys, including transient keys that have no value,
	 * so the counts only approximate the non-transient entries. Both objects' transient lists are
	 * created as a side effect. An entry whose value is null throws on equals.
	 */
	public boolean valuesEqual(SelectableObject obj,
	boolean transientValuesMustAlsoBeEqual) {
		if (transientProperties == null)
			transientProperties = new Vector();
		if (obj.transientProperties == null)
			obj.transientProperties = new Vector();
		
		int myCount = 0;
		int theirCount = 0;
		
		// If this object has no table while obj has a non-empty one, the counts differ and the
		// method returns false before it reaches the synchronized block, which would otherwise
		// lock on null.
		if (table != null)
			myCount = table.size()-transientProperties.size();
		if (obj.table != null)
			theirCount = obj.table.size()-obj.transientProperties.size();
		
		if (myCount != theirCount)
			return false;
		else if (myCount == 0)
			return true;

		synchronized (table) {
		
		Set set = table.keySet();
		Iterator iterator = set.iterator();
		
		while (iterator.hasNext()) {
			Object key = iterator.next();
			
			if (!transientValuesMustAlsoBeEqual && isTransientKey(key.toString()))
				continue;
			
			if (!obj.table.containsKey(key))
				return false;
			
			if (!table.get(key).equals(obj.table.get(key)))
				return false;
		}
		
		return true;
		
		}
	}	
	
	/**
	 * Sets whether or not this object is selected.  Subclasses should
	 * override this if they wish to adjust their presentation.
	 * 
	 * @param value		true if the object is selected, false otherwise
	 */
	public void setSelected(boolean value) {
		selected = value;
	}
	
	/**
	 * Sets whether or not this object is indicated.  Subclasses should
	 * override this if they wish to adjust their presentation.
	 * 
	 * @param value		true if the object is indicated, false otherwise
	 */
	public void setIndicated(boolean value) {
		indicated = value;
	}
	
	/**
	 * Gets whether or not this object is selected.  Subclases should
	 * override this if they wish to adjust their presentation.
	 *
	 * @return			true if the object is selected, false otherwise
	 */
	public boolean isSelected() {
		return selected;
	}
	
	/**
	 * Gets whether or not this object is indicated.  Subclases should
	 * override this if they wish to adjust their presentation.
	 *
	 * @return			true if the object is indicated, false otherwise
	 */
	public boolean isIndicated() {
		return indicated;
	}
	
	/**
	 * Clones this object.
	 * 
	 * @return	a copy of this object	
	 */
	public abstract Object clone();
	
	/**
	 * Returns the object in string form - by default, the name propery.
	 * 
	 * @return		a string representation of the object	
	 */
	public String toString() {
		Object obj = getValue("name");
		if (obj == null)
			return ""+getUniqueID();
		else
			return obj.toString();
	}
	
	/**
	 * Copies another node's property values and transient keys into this node.
	 * The property values themselves are shared, not duplicated.
	 * 
	 * @param other		the node to copy property values of
	 */
	public void assignValues(SelectableObject other) {
		// A new map is always created, so the old table is never shared with other. The values
		// themselves are the same objects as in other.
		table = CollectionFactory.getHashMap();
		
		if (other.table != null)
			synchronized (table) {
				table.putAll(other.table);
			}
		
		transientProperties = new Vector();
		if (other.transientProperties != null)
			transientProperties.addAll(other.transientProperties);
	}
	
	/**
	 * Each node will have a unique id number assigned to it.
	 *
	 * @return				the node's unique id number
	 */
	public long getUniqueID() {
		return uniqueID;
	}
	
	/**
	 * The nodes will be stored in an XML form; this means that they should identify
	 * themselves appropriately.  Override this method to return the appropriate tag
     * which identifies the type of selectable object this is.  Subclasses must define
     * this themselves.
	 *
	 * @return		the XML type identifier tag for the class
	 */
	public abstract String getXMLObjectType();

	/**
	 * Sets a property value.  If the value assigned is "<tt>null</tt>",
	 * the property is removed.  If the values assigned are not equivalent to the original
	 * values, the property update is "committed," and an event is fired
	 * indicating that the property has changed.
	 * 
	 * @param key		the key of the property to change
	 * @param obj		the new properties value
	 */   
	public boolean setValue(String key, Object obj) {
		if (table == null)
			table = CollectionFactory.getHashMap();
		
		key = key.toLowerCase();
		boolean changed = false;
		Object oldValue = null;
		
		synchronized (table) {
		
		if (obj == null) {
			if (table.containsKey(key)) {
				oldValue = table.get(key);
				changed = true;
			}
			table.remove(key);
		} else {
			oldValue = table.get(key);
			
			if (oldValue == null)
				changed = true;
			else if (oldValue instanceof SelectableObject && obj instanceof SelectableObject)
				changed = oldValue != obj;
			else
				changed = !oldValue.equals(obj);
			
			table.put(key, obj);
		}
		
		}
		
		// Listeners are notified outside the table lock, so a listener that calls back into this
		// object does not run while the lock is held.
		if (changed)
			firePropertyChanged(key, oldValue, obj);
		
		return changed;
	}
	
	/**
	 * Removes the PropertyChangeListener <tt>l</tt> from the list of listeners
	 * to be notified when the value of a property is committed.
	 *
	 * @param l			a PropertyChangeListener to be notified of committed
	 * property changes
	 * @see addPropertyChangeListener
	 */
	public void removePropertyChangeListener(PropertyChangeListener l) {
		if (listeners == null)
			return;
		listeners.remove(l);
	}
	
	/**
	 * Adds the PropertyChangeListener <tt>l</tt> to the list of listeners
	 * to be notified when the value of the a property is committed.
	 *
	 * @param l			a PropertyChangeListener to be notified of committed
	 * property changes
	 * @see removePropertyChangeListener
	 */
	public void addPropertyChangeListener(PropertyChangeListener l) {
		if (listeners == null)
			listeners = new Vector();
		
		if (!listeners.contains(l))
			listeners.add(l);
	}
	
	/**
	 * Broadcasts a PropertyChangeEvent to all listeners on the listener
	 * list.
	 *
	 * @param key		the key of the property that was changed
	 * @param oldValue	the previous value of the property
	 * @param newValue	the new value of the property
	 */
	protected void firePropertyChanged(String key, Object oldValue, Object newValue) {
		if (listeners == null)
			return;
		
		// A listener that throws is reported and skipped, so the remaining listeners are still
		// notified.
		for (int i = 0; i < listeners.size(); i++) {
			PropertyChangeListener l = (PropertyChangeListener)listeners.get(i);
			try {
				PropertyChangeEvent event = new PropertyChangeEvent(this, key, oldValue, newValue);
				l.propertyChange(event);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * De-references a property key on this node.
	 *
	 * @param key		the key of the property to de-reference
	 * @return			the value of the property, or null if the key is not set
	 */
	public Object getValue(String key) {
		if (table == null)
			return null;
		key = key.toLowerCase();
		
		return table.get(key);
	}
	
	/**
	 * Matching is case-sensitive on stored keys, which are lowercase when set through setValue.
	 * Returns null when there is no table at all.
	 */
	public Hashtable getFamily(String keyPrefix) {
		if (table == null)
			return null;
		Hashtable family = new Hashtable();
		
		synchronized (table) {
			Set keys = table.keySet();
			Iterator i = keys.iterator();
			
			while (i.hasNext()) {
				String key = i.next().toString();
				if (key.startsWith(keyPrefix))
					family.put(key, table.get(key));
			}
			
			return family;
		}
	}
	
	/**
	 * Gets the name of the node - this is tantamount to getValue("name");
	 */
	public String getName() {
		// Throws ClassCastException if a non-String value was stored under "name".
		String name = (String)getValue(NAME_KEY);
		if (name == null)
			return getDefaultName();
		else
			return name;
	}
	
	/**
	 * Sets the name of the node.
	 *
	 * @param name		the new name of the node
	 */
	public boolean setName(String name) {
		setValue(NAME_KEY, name);
		return true;
	}
	
	/**
	 * Indicates that the name of the node may be changed.
	 *
	 * @return			true
	 */
	public boolean isRenameable() {
		return true;
	}
	
	private static final float version = 1.0f;
}
