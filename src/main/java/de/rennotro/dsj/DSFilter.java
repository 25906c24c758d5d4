package de.rennotro.dsj;

/**
 * This class represents a DirectShow filter. It is
 * a wrapper for a IBaseFilter pointer.
 *
 */
public class DSFilter {

	/**
	 * Filter info
	 */
	DSFilterInfo filterInfo;

	/**
	 * filter pins
	 */
	DSPin[] myPins;

	/**
	 * pointer to filtergraph
	 */
	long graphPointer = -1;



	/**
	 * internal construcor
	 */
	DSFilter() {}

	/**
	 * internal construcor
	 */
	DSFilter(DSFiltergraph graph, String name) {
		this.filterInfo = new DSFilterInfo(name, null);
		this.graphPointer = graph.getPointer();
	}

	/**
	 * internal construcor
	 */
	DSFilter(DSFiltergraph graph, DSFilterInfo info) {
		this.filterInfo = info;
		this.graphPointer = graph.getPointer();
	}
	
	
	
	/**
	 * filter pointer, returned by getID()
	 */
	long filterPointer = -1;

	/**
	 * The third argument is stored as the graph pointer. None of these constructors sets
	 * filterPointer, so getID() returns -1 until it is assigned.
	 */
	DSFilter(String name, String source, long pointer) {
		this.filterInfo = new DSFilterInfo(name, source);
		this.graphPointer = pointer;
	}

	/**
	 * get the filter info (device name etc.)
	 * @return DSFilterInfo
	 */
	public DSFilterInfo getFilterInfo() {
		return this.filterInfo;
	}

	/**
	 * getName
	 * @return name of filter, or "unknown" if it can't be read
	 */
	public String getName() {
		// Any exception while reading the name is swallowed, so toString() and the sink checks
		// never throw from here.
		try {
			return filterInfo.getName();
		} catch (Exception e) {	
			return "unknown";
		}
	}

	/**
	 * connect a pin of this filter to a pin of a downstream filter.
	 *
	 * @param inSource DSPin this pin should be connected
	 * @param outSource DSPin to be connected
	 * @param direct passed on to the native connect call
	 * @return boolean whether connection took place and was successful
	 * @throws DSJException if the connection fails
	 *
	 */
	public boolean connectDownstream (DSPin inSource, DSPin outSource, boolean direct) throws DSJException {

		// The direct flag is passed as use_intermediate, and the type argument is always -1.
		boolean success = connectDownstreamPin(graphPointer, filterInfo.getName(), inSource.getName(),
		                                       -1, outSource.getFilter().getName(), outSource.getName(),
		                                       direct);

		// A failed connect throws instead of returning false, so a normal return always yields
		// true.
		if (!success)
			throw new DSJException (getFilterInfo().getName()+": cant connect downstream", -16);

		// The connection can change the downstream filter's pins, so its cached pin list and
		// filter info are cleared to be read again on next access.
		outSource.getFilter().reset();

		return success;
	}

	/**
	 * disconnect the given pin of this filter
	 * @param targetDownstream DSPin
	 */
	public void disconnect (DSPin targetDownstream) {
		disconnectPin(graphPointer, filterInfo.getName(), targetDownstream.getName());
	}

	/**
	 * helper: reset the filter info etc. (to have it readin again on next access)
	 */
	private void reset() {
		myPins = null;
		filterInfo.reset();
	}

	/**
	 * read the pins of this filter (input and/or output)
	 * @return DSPin[]
	 */
	public DSPin[] getPins() {
		if (myPins==null) {
			// Only the first call queries the graph. Later calls return the cached array until
			// reset() clears it.
			myPins = new DSPin[filterInfo.getPins(graphPointer).length];
			for (int i=0; i < myPins.length; i++)
				myPins[i] = new DSPin(this, filterInfo.getPins()[i]);
		}
		return myPins;
	}

	/**
	 * read the pin with the given name
	 * @param name String name of requested pin as returned by DSPin.getName()
	 * @return DSPin or null if no pin with the given name exists for this filter
	 */
	public DSPin getPin(String name) {
		// Calling getPins() in the loop condition fills myPins before it is indexed directly. The
		// first pin whose name matches exactly (case-sensitive) is returned.
		for (int i=0; i < getPins().length; i++)
			if (myPins[i].getPinInfo().getName().equals(name))
				return myPins[i];

		return null;
	}

	/**
	 * return the upstream pins of this filter
	 * @return DSPin[]
	 */
	public DSPin[] getInputs() {
		// Unlike getPins(), this builds new DSPin objects on every call and does not use the
		// cached myPins.
		DSPin[] inputs = new DSPin[filterInfo.getUpstreamPins(graphPointer).length];
		for (int i=0; i < inputs.length; i++)
			inputs[i]= new DSPin(this, filterInfo.getUpstreamPins(graphPointer)[i]);

		return inputs;
	}

	/**
	 * return the downstream pins of this filter
	 * @return DSPin[]
	 */
	public DSPin[] getOutputs() {
		DSPin[] outputs = new DSPin[filterInfo.getDownstreamPins(graphPointer).length];
		for (int i=0; i < outputs.length; i++)
			outputs[i]= new DSPin(this, filterInfo.getDownstreamPins(graphPointer)[i]);

		return outputs;
	}


	/**
	 * get the nth pin found with the given direction
	 * @param direction pin direction
	 * @param nthFound nth pin returned if more than one in the direction given is found
	 * @return DSPin or null if there is no such pin
	 */
	public DSPin getPin (int direction, int nthFound) {
		int found = 0;
		// nthFound counts from zero. For example, nthFound 1 returns the second pin with that
		// direction. A negative value never matches and yields null.
		for (int i=0; i < getPins().length; i++) {
			if (getPins()[i].getDirection() == direction) {
				if (found == nthFound)
					return getPins()[i];
				else found++;
			}
		}
		return null;
	}

	/**
	 * set a filter parameter; values for "src" are passed as file argument
	 * @param key String
	 * @param value String
	 */
	public void setParameter (String key, String value) {
		// Only a key equal to "src", ignoring case, has its value converted with
		// DSGraph.getFileArgument. All other keys pass the value unchanged.
		DSFiltergraph.setFilterParameter(graphPointer, filterInfo.getName(), key,
		                                 key.equalsIgnoreCase("src")?DSGraph.getFileArgument(value):value);
	}

	/**
	 * tries to render the given pin
	 * @param p DSPin, must be a downstream pin
	 * @return boolean
	 */
	public boolean renderPin (DSPin p) throws DSJException {
		// Only direction 0 is accepted here as a downstream pin. Any other direction throws with
		// code -1005.
		if (p.getDirection()!=0) throw new DSJException("renderPin("+p+"): not a downstream pin", -1005);
		return nativeRenderPin(graphPointer, filterInfo.getName(), p.getName());
	}

	/**
	 * show the property page of this filter
	 */
	public void showPropertiesDialog() {
		// Filters whose name contains "dsj_Sink" are skipped, so no property page is shown for
		// them.
		if (getName().indexOf("dsj_Sink")>=0)
			return;

		showFilterPropertyPage(graphPointer, filterInfo.getName());
	}

	/**
	 * dump the connections of this filter in the graph
	 */
	public void dumpConnections() {
		if (getName().indexOf("dsj_Sink")>=0)
			return;

		dumpFilterInGraph(graphPointer, getName());
	}

	public String toString() {
		return this.getName();
	}

	public long getID() {
		return this.filterPointer;
	}

	/**
	 * JNI interface
	 */
	native boolean connectDownstreamPin (long FilterGraph, String this_filterName, String this_pinName,
	                                     int type, String downstream_filter, String downstream_pin,
	                                     boolean use_intermediate);
	native boolean disconnectPin (long FilterGraph, String this_filterName, String this_pinName);


	native boolean nativeRenderPin (long FilterGraph, String this_filterName, String this_pinName );
	native boolean showFilterPropertyPage (long FilterGraph, String name );
	native void dumpFilterInGraph (long FilterGraph, String name );


	/**
	 * a pin of a filter
	 */
	public class DSPin {
		private DSFilterInfo.DSPinInfo pinInfo;
		private DSFilter filter;
		private int preferredFormat = -1;

		DSPin (DSFilter f, DSFilterInfo.DSPinInfo info) {
			this.filter = f;
			this.pinInfo = info;
			// Each pin starts with the filter's preferred format. setPreferredFormat changes only
			// this pin.
			this.preferredFormat = this.pinInfo.getFilterInfo().getPreferredFormat();
		}

		/**
		 * set the index of the preferred format
		 * @param formatPos formatPos
		 */
		public void setPreferredFormat(int formatPos) {
			this.preferredFormat = formatPos;
		}

		public DSFilterInfo.DSPinInfo getPinInfo() {
			return this.pinInfo;
		}

		public int getDirection() {
			return this.pinInfo.getDirection();
		}

		public String getName() {
			return this.pinInfo.getName();
		}

		public DSFilter getFilter() {
			return this.filter;
		}

		public String toString() {
			return new String ("DSPin, ID: "+ getName() +", on "+ getFilter().getName() +", dir.: "+ getDirection());
		}

		public DSPin connectedTo() {
			return null;
		}
	}

}
