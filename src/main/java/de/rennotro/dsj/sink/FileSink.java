package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSJException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**Sink description class for filesinks. Provides common methods for setting audio and video encoders, 
 * the multiplexer and the filewriter component.<br/>
 * A filesink can be created for a given type (MP4, MKV, OGG) via {@link #forType(int, String)}, 
 * from a module entry of the XML setup via {@link #fromXML(String, String)} or directly from a path.
 * 
 * <p>Audio and video encoders can be set explicitly after Sink creation.</p> 
 * 
 * @see #forType(int, String)
 */

public class FileSink extends Sink {
	
	/** AudioEncoder filter */
	DSFilterInfo audioEncoder = DSFilterInfo.doNotRender();
	/** VideoEncoder filter */
	DSFilterInfo videoEncoder = DSFilterInfo.doNotRender();
	/** Multiplexer filter */
	DSFilterInfo muxer = DSFilterInfo.doNotRender();
	/** FileWriter filter */
	DSFilterInfo writer = new DSFilterInfo("File Writer", "{8596E5F0-0DA5-11D0-BD21-00A0C911CE86}");
	/** Base path for file writer */
	String path;
	/** Flag for presenting the video locally */
	public static final int DISPLAY_LOCAL = 1;
	/** Flag for showing codec specific dialogs */
	public static final int SHOW_DIALOGS = 2;
	/** Flag for repackaging streams without transcoding */
	public static final int NO_TRANSCODE = 4;

	// Types
	
	/** MP4 filesink type id. Used in {@link FileSink#forType(int, String)} to retrieve a filesink for MP4 multiplexer */
	public static final int MP4 = 0;
	/** OGG filesink type id. Used in {@link FileSink#forType(int, String)} to retrieve a filesink for OGG multiplexer */
	public static final int OGG = 1;
	/** MKV filesink type id. Used in {@link FileSink#forType(int, String)} to retrieve a filesink for MKV (matroska) multiplexer */
	public static final int MKV = 2;
	
	/**
	 * Basic constructor for a filesink with explicitly provided base path for the filewriter.
	 * @param path base path of filesink
	 */
	public FileSink(String path) {
		this.path = path;
		// Marks this description as a file sink for code that switches on majorType.
		majorType = FILE;
	}
	
	/**
	 * Create a FileSink from a module entry in the "sinkmodules" section of the XML setup.
	 * Encoders, multiplexer and file writer are taken from the module's "clsid" attributes, if present.
	 * 
	 * @param name  module name (compared case-insensitively)
	 * @param path  base path for file writer
	 * 
	 * @return configured <code>FileSink</code> or <b>null</b> if no module of that name exists
	 */
	public static FileSink fromXML(String name, String path) {
		Node module = null;
		// Assumes the setup has a "modules" element with a "sinkmodules" child; if either is
		// missing, item(0) returns null and the cast chain throws NullPointerException.
		NodeList modules = ((Element)((Element)DSEnvironment.getXMLSetup().getDocumentElement()
				.getElementsByTagName("modules").item(0)).getElementsByTagName("sinkmodules").item(0))
				.getElementsByTagName("module");
		for(int i = 0; i < modules.getLength(); i++) {
			// Only the first module whose name matches case-insensitively is used.
			if(((Element)modules.item(i)).getAttribute("name").equalsIgnoreCase(name)) {
				module = modules.item(i);
				break;
			}
		}
		if(module == null) return null;
		FileSink out = new FileSink(path);
		Node audioNode = ((Element)module).getElementsByTagName("audioencoder").item(0);
		// A missing child element keeps the field's default; an element present without a clsid
		// attribute passes an empty string to filterInfoForCLSID.
		if(audioNode != null) out.setAudioEncoder(DSFilterInfo.filterInfoForCLSID(((Element)audioNode).getAttribute("clsid")));
		Node videoNode = ((Element)module).getElementsByTagName("videoencoder").item(0);
		if(videoNode != null) out.setVideoEncoder(DSFilterInfo.filterInfoForCLSID(((Element)videoNode).getAttribute("clsid")));
		Node muxerNode = ((Element)module).getElementsByTagName("muxer").item(0);
		if(muxerNode != null) out.setMultiplexer(DSFilterInfo.filterInfoForCLSID(((Element)muxerNode).getAttribute("clsid")));
		Node writerNode = ((Element)module).getElementsByTagName("filewriter").item(0);
		if(writerNode != null) out.setFileWriter(DSFilterInfo.filterInfoForCLSID(((Element)writerNode).getAttribute("clsid")));
		return out;
	}
	
	/**
	 * Create a predefined type of FileSink. Encoders will be auto configured. Unavailable filters (3ivX for MP4, 
	 * the Ogg filters or the matroska muxer) will cause a <code>DSJException</code>.<p/>
	 * The returned <code>FileSink</code>'s path property is set to <code>path</code>, except for matroska,
	 * in which case the path's extension is changed to '.mkv' if it does not contain ".mkv" already. 
	 * 
	 * @param type	sink type (e.g. {@link #MP4}, {@link #MKV}, ...)
	 * @param path  explicit base path for file writer 
	 * 
	 * @return autoconfigured <code>FileSink</code> for given type, <b>null</b> for unknown types
	 * @throws DSJException if required filters were not found. 
	 */
	public static FileSink forType(int type, String path) throws DSJException {
		FileSink out = null;
		DSFilterInfo muxer = null;
		DSFilterInfo audioEnc = null;
		DSFilterInfo videoEnc = null;
		switch(type) {
		case MP4:
			out = new FileSink(path);
			// Each lookup throws before the next filter is set, so a partly configured sink is
			// never returned.
			if((muxer = DSFilterInfo.filterInfoForName("3ivx D4 Media Muxer")) == null) throw new DSJException("MP4Sink, 3ivX filters not found", -10);
			out.setMultiplexer(muxer);
			if((audioEnc = DSFilterInfo.filterInfoForName("3ivx D4 Audio Encoder")) == null) throw new DSJException("MP4Sink, 3ivX filters not found", -10);
			out.setAudioEncoder(audioEnc);
			if((videoEnc = DSFilterInfo.filterInfoForName("3ivx D4 Video Encoder")) == null) throw new DSJException("MP4Sink, 3ivX filters not found", -10);
			out.setVideoEncoder(videoEnc);
			break;
		case OGG: 
			out = new FileSink(path);
			if((muxer = DSFilterInfo.filterInfoForCLSID("{1F3EFFE4-0E70-47C7-9C48-05EB99E20011}")) == null) throw new DSJException("OggSink, filters not found", -10);
			out.setMultiplexer(muxer);
			if((audioEnc = DSFilterInfo.filterInfoForCLSID("{5C94FE86-B93B-467F-BFC3-BD6C91416F9B}")) == null) throw new DSJException("OggSink, filters not found", -10);
			out.setAudioEncoder(audioEnc);
			if((videoEnc = DSFilterInfo.filterInfoForCLSID("{5C769985-C3E1-4F95-BEE7-1101C465F5FC}")) == null) throw new DSJException("OggSink, filters not found", -10);
			out.setVideoEncoder(videoEnc);
			// The Ogg sink replaces the default File Writer with doNotRender, so the graph gets no
			// separate writer filter.
			out.setFileWriter(null);
			break;
		case MKV:
			// The extension check looks for ".mkv" anywhere in the path; otherwise the file name's
			// extension is replaced, so "c:/cap.v1/out.avi" becomes "c:/cap.v1/out.mkv". A file name
			// without an extension gets ".mkv" appended.
			int dot = path.lastIndexOf('.');
			if(dot < Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'))) dot = -1;
			out = new FileSink(path.indexOf(".mkv") < 0 ? (dot < 0 ? path : path.substring(0, dot)) + ".mkv" : path);
			if((muxer = DSFilterInfo.filterInfoForCLSID("{1E1299A2-9D42-4F12-8791-D79E376F4143}")) == null) throw new DSJException("MKVSink, filters not found", -10);
			out.setMultiplexer(muxer);
			// Matroska sets only the muxer and marks the sink as repackaging; the encoders stay at
			// doNotRender, so streams are muxed as they arrive.
			out.flags |= NO_TRANSCODE;
			break;
		}
		// Type ids other than MP4, OGG and MKV fall through the switch and return null rather than
		// throwing.
		return out;
	}

	/**
	 * Configuration for repackaging. Disables audio and video encoders and sets the {@link #NO_TRANSCODE} flag.
	 */
	void setRepackageMode() {
		// Uses the setters so both encoders read doNotRender; the muxer and writer are left as
		// they are.
		setAudioEncoder(DSFilterInfo.doNotRender());
		setVideoEncoder(DSFilterInfo.doNotRender());
		flags |= NO_TRANSCODE;
	}
	
	/** 
	 * Sets the audio encoder. <b>null</b> disables audio encoding.
	 * 
	 * @param encoder   explicitly given audio encoder filter to be included in the graph 
	 */
	public void setAudioEncoder(DSFilterInfo encoder) {
		// Null is normalized to doNotRender, so the field is never null and callers can rely on a
		// filter info being present.
		audioEncoder = encoder == null ? DSFilterInfo.doNotRender() : encoder;
	}
	
	/** 
	 * Sets the video encoder. <b>null</b> disables video encoding.
	 * 
	 * @param encoder   explicitly given video encoder filter to be included in the graph 
	 */
	public void setVideoEncoder(DSFilterInfo encoder) {
		videoEncoder = encoder == null ? DSFilterInfo.doNotRender() : encoder;
	}

    /** 
     * Explicitly sets the muxing filter. <b>null</b> means no multiplexer. 
     *   
     * @param muxer   explicitly given multiplexer-filter 
     */
	public void setMultiplexer(DSFilterInfo muxer) {
		this.muxer = muxer == null ? DSFilterInfo.doNotRender() : muxer;
	}

	/**
	 * Sets an alternative file writing filter. <b>null</b> means no file writer.
	 * 
	 * @param writer   alternative filewriter filter to be used
	 */
    public void setFileWriter(DSFilterInfo writer) {
		this.writer = writer == null ? DSFilterInfo.doNotRender() : writer;
	}
    
    /**
     * Show codec specific dialogs for the encoders.
     */
    public void enableCodecDialogs() { flags |= SHOW_DIALOGS; }

}
