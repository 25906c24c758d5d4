/*
 * Wraps an animated GIF as a visual member that plays itself and keeps decoded frames on disk
 * rather than in memory. Loading decodes each frame with Gif, draws it over the previous frame's
 * result, writes that full image to a cache file through MiscAWT.cache, and stores the frame's
 * delay in milliseconds. start hands AnimatorThread to ActionManager.scheduleTimedRunnable with
 * 25; each run moves frameIndex on once the current frame's delay has passed and asks for a
 * repaint. getCurrentImage and paint then read the file for that index back. Serialization writes
 * the cache file paths, not pixels, so those files must still exist when the object is read back.
 */
package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.gif.Gif;
import com.t4l.html.HTMLUtils;
import com.t4l.html.StyleSheetManager;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Hashtable;

public class VisualGIFAnimationMember extends VisualAnimationMember{
	/**
	 * One cache file per frame, holding the fully drawn frame, indexed in step with delays; assign
	 * shares this array with the source member.
	 */
	File[] cachedImages;
	/**
	 * Per-frame delay in milliseconds: the GIF delay in hundredths of a second times 10, so a
	 * stored 5 becomes 50.
	 */
	int[] delays;
	private int imageWidth;
	private int imageHeight;

	/**
	 * Frames are decoded before setBounds, because extractGIFImages is what sets imageWidth and
	 * imageHeight.
	 */
	public VisualGIFAnimationMember(Repaintable frame,File file,Cancellable cancel){
		setRepaintable(frame);
		setOriginalFile(file);
		extractGIFImages(file,cancel);
		setBounds(new Rectangle2D.Float(0,0,imageWidth,imageHeight));
	}

	/**
	 * assign first shares the source's arrays, then this constructor replaces them with new
	 * arrays, so later changes to delays (for example by setFps) do not reach the source.
	 */
	public VisualGIFAnimationMember(VisualGIFAnimationMember source){
		frame = source.getRepaintable();
		assign(source);
		imageWidth = source.imageWidth;
		imageHeight = source.imageHeight;

		int count = source.getFrameCount();;
		cachedImages = new File[count];
		delays = new int[count];
		for(int i=0;i<count;i++){
			cachedImages[i] = source.cachedImages[i].getAbsoluteFile();
			delays[i] = source.delays[i];
		}
	}

	/**
	 * Cancellation is checked both before loading and after decoding, and the bounds default to
	 * the image size only when the XML supplied none.
	 */
	public VisualGIFAnimationMember(XMLTag tag, Hashtable resourceTable, FeedbackMonitor monitor) {
		if(monitor != null && monitor.isCancelled()){
			throw new UserCancelledException();
		}
		loadKeys(tag, resourceTable);
		boolean wasLocked = isLocked();
		setLocked(false);

		URL url = (URL) getValue("animation");
		// Any URL scheme other than file is rejected, since frames are decoded from a local File.
		if(url.toString().startsWith("file:") == false){
			// only file URLs can be read here
			throw new RuntimeException("I couldn't read an image file.  It's possible that the machine this file was written " +
					"on supports file formats that this machine doesn't support.  See the help files for more details.");
		} else {
			File file = new File(url.getFile());
			setOriginalFile(file);
			extractGIFImages(file, monitor);
			if(getValue("bounds") == null){
				Rectangle2D r = new Rectangle2D.Double(0,0,imageWidth,imageHeight);
				setBounds(r);
			}
		}

		setLocked(wasLocked);
		if(monitor != null && monitor.isCancelled()){
			throw new UserCancelledException();
		}
	}

	public boolean isAutoplay(){
		return true;
	}

	public boolean isShowingControls(){
		return false;
	}

	public void exportHTML (BufferedWriter writer,String offset, ResourceManager rm, StyleSheetManager style, java.awt.Dimension d)throws java.io.IOException {
		String lf = "\r\n";
		Dimension dim = d;
		ResourceWriter resourceWriter = new FileResourceWriter(getOriginalFile());

		Rectangle2D r = getBounds();
		r = MiscAWT.round(r);

		// The alt text is the member's name when it has one; otherwise, or when the name equals
		// the resource name, it is the resource name without its first six characters.
		String objName = nameExtension("anim", "gif");
		String sourceName = rm.addUniqueResource(objName,resourceWriter);
		String altTag = sourceName.substring(6);
		if(getName() != null){
			altTag = getName();
		}
		if(altTag.equals(sourceName)){
			altTag = sourceName.substring(6);
		}
		altTag = HTMLUtils.encode(altTag);
		VisualCanvas canvas = getCanvas();
		Rectangle2D c = canvas.getBounds();

		// Outside a table the div is placed as percentages of the canvas: a member at y=50 on a
		// 200-high canvas gives top 25.
		String ptop = HTMLUtils.formatDouble((100*(r.getY()/c.getHeight())));
		String pleft = HTMLUtils.formatDouble((100*(r.getX()/c.getWidth())));
		String pwidth = HTMLUtils.formatDouble((100*(r.getWidth()/c.getWidth())));
		String pheight = HTMLUtils.formatDouble((100*(r.getHeight()/c.getHeight())));


		VisualTable parentTable = getParentTable(this);
		boolean inTable = parentTable != null;
		String tableClass = "";
		if(inTable){
			tableClass = new StringBuffer("class=\"table").append(parentTable.getID()).append("\"").toString();
		}
		String bgcss = "";

		Color ccolor = (Color)getValue("cell background");
		if(ccolor != null){
			bgcss = new StringBuffer(" background-color:#")
			.append(MiscAWT.RGBtoHex(ccolor))
			.append(";")
			.toString();
		}
		String styleTop = "0";
		String styleLeft = "0";
		String styleWidth = "100";
		String styleHeight = "100";


		// Inside a table the div uses the integer cell values, and the img is sized as a
		// percentage of the member's cell. The leftover space is split by the alignment factors:
		// width 50 in a 200-wide cell gives 25%, and hAlign 0.5 gives left 0.5*(100-25)=37.5.
		if(inTable){
			Rectangle2D memberTableBounds = parentTable.getMemberCellBounds(this, true);
			ptop = ((Integer)getTransientValue("table.cell.top")).toString();
			pleft = ((Integer)getTransientValue("table.cell.left")).toString();
			pwidth = ((Integer)getTransientValue("table.cell.width")).toString();
			pheight = ((Integer)getTransientValue("table.cell.height")).toString();

			styleWidth = HTMLUtils.formatDouble((100*(r.getWidth()/memberTableBounds.getWidth())),inTable);
			styleHeight = HTMLUtils.formatDouble((100*(r.getHeight()/memberTableBounds.getHeight())),inTable);

			float hAlign = 0.5f;
			float vAlign = 0.5f;
			if(getValue("tableVAlign") != null){
				vAlign = ((Number)getValue("tableVAlign")).floatValue();
			}
			if(getValue("tableHAlign") != null){
				hAlign = ((Number)getValue("tableHAlign")).floatValue();
			}
			styleTop = HTMLUtils.formatDouble(
					vAlign * (100 - (100*(r.getHeight()/memberTableBounds.getHeight()))), true
			);

			styleLeft = HTMLUtils.formatDouble(
					hAlign * (100 - (100*(r.getWidth()/memberTableBounds.getWidth()))), true
			);
		}

		writer.write(lf);
		writer.write(
				new StringBuffer(String.valueOf(offset))
				.append("<div id=\"image.")
				.append(getID())
				.append("\" ")
				.append(tableClass)
				.append(" style=\"")
				.append(bgcss)
				.append("position:absolute; top:")
				.append(ptop)
				.append("%; left:")
				.append(pleft)
				.append("%; width:")
				.append(pwidth)
				.append("%; height:")
				.append(pheight)
				.append("%;\">")
				.toString()
				);

		writer.write(lf);
		Object link = getLink();
		String linkType = getLinkType();
		// When there is a link, the anchor wraps the img element.
		if(link != null){
			String anchor = HTMLUtils.formatLinking(link, linkType, rm);
			if(anchor != null){
				writer.write(anchor);
			}
		}

		//
		// write the img contents
		//
		writer.write(
				new StringBuffer("<img")
				.append(" id=\"").append(getID()).append("\"")
				.append(" name=\"").append(sourceName).append("\"")
				.append(" src=\"").append(sourceName).append("\"")
				.append(" alt=\"").append(altTag).append("\"")
				.append(" style=\"position:absolute;width:").append(styleWidth)
				.append("%;height:").append(styleHeight)
				.append("%;top:").append(styleTop)
				.append("%;left:").append(styleLeft)
				.append("%;\" ")
				.append(" border=\"0\">")
				.toString()
				);
		if(link != null){
			writer.write("</a>");
		}

		writer.write(lf);
		writer.write("</div>");
		writer.write(lf);
	}


	/**
	 * A missing file is turned into an unchecked exception, so callers such as the constructors
	 * need no throws clause.
	 */
	public void extractGIFImages(File f, Cancellable cancellable){
		try {
			extractGIFImages(new FileInputStream(f),cancellable);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("I couldn't read an image file.", e);
		}
	}

	/**
	 * Any decode failure is rethrown unless the operation was cancelled. After a cancel, uncache
	 * still runs before UserCancelledException is thrown.
	 */
	public void extractGIFImages(InputStream in, Cancellable cancellable){
		imageWidth = 0;
		imageHeight = 0;

		BufferedImage bi;
		try {
			Gif gif = new Gif(in);
			gif.getGifColorTable();
			int loops = gif.getLoopCount();
			// A loop count of 0 in a GIF means repeat forever, so looping is turned on; any other
			// count leaves the current looping setting unchanged.
			if(loops== 0){
				setLooping(true);
			}
			Dimension d = gif.getSize();
			imageWidth = d.width;
			imageHeight = d.height;

			int count = gif.getFrameCount();
			cachedImages = new File[count];
			delays = new int[count];
			BufferedImage lastFrame = null;
			// Each frame is drawn on top of the previous result, so frames that update only part
			// of the picture are still stored as complete images.
			for(int i=0;i<count;i++){
				if(cancellable != null && cancellable.isCancelled()){
					throw new UserCancelledException();
				}
				delays[i] = 10*gif.getFrameAt(i).getDelay();
				bi = gif.renderFrame(i, lastFrame,false);
				cachedImages[i] = MiscAWT.cache(bi);
				lastFrame = bi;
			}
		}
		catch(Exception e){
			e.printStackTrace();
			if(cancellable == null || cancellable.isCancelled() == false){
				throw new RuntimeException("I couldn't read an image file.", e);
			}
		}
		uncache();
		if(cancellable != null && cancellable.isCancelled()){
			throw new UserCancelledException();
		}
	}

	public boolean canAdjustFps(){
		return false;
	}

	public void pause(){
		// Both paused flags are set, so start resumes and the controls offer play; start clears them.
		isPaused = true;
		setPaused(true);
	}

	/**
	 * The isPaused field is cleared first; the isPaused() call then checks the inherited paused
	 * state. If it was set, playback just resumes; otherwise it restarts at frame 0 and is
	 * scheduled only when there is a repaint target.
	 */
	public void start(){
		setRunning(true);
		isPaused = false;
		if(isPaused() == true){
			setPaused(false);
		} else {
			frameIndex = 0;
			if(frame != null) {
				// runnable is transient, so after deserialization it is null until it is recreated
				// here or in stop.
				if(runnable == null){
					runnable = new AnimatorThread();
				}
				ActionManager.scheduleTimedRunnable(runnable,25);
			}
		}
	}

	public void stop(){
		setRunning(false);

		// A runnable is created if needed so stopRunnable always receives an object, even on a
		// deserialized member that never started.
		if(runnable == null){
			runnable = new AnimatorThread();
		}
		ActionManager.stopRunnable(runnable);
	}

	/**
	 * The frame files and delays are shared by reference, not copied, so both members read the
	 * same cache files.
	 */
	public void assign(Object obj){
		super.assignMember((VisualMember)obj,false);

		if(obj instanceof VisualGIFAnimationMember){
			VisualGIFAnimationMember other = (VisualGIFAnimationMember) obj;
			setOriginalFile(other.getOriginalFile());
			cachedImages = other.cachedImages;
			imageWidth = other.imageWidth;
			imageHeight = other.imageHeight;
			delays = other.delays;
		}
	}

	public Object clone(){
		return new VisualGIFAnimationMember(this);
	}

	public boolean isFrameAlphaEnabled(int frame){
		return true;
	}

	public int getFrameCount(){
		return cachedImages.length;
	}

	/**
	 * Converts a delay from milliseconds to the given time scale. The division is done in integers
	 * before adding .5, so 33 ms at 600 gives 19800/1000=19.
	 */
	public int getFrameLength(int which, int timescale){
		return (int)(delays[which]*timescale/getPreferredTimeScale()+.5);
	}

	public int getPreferredTimeScale(){
		return 1000;
	}

	/**
	 * Total duration in seconds: ten frames of 100 ms give 1.0.
	 */
	public double getLength(){
		double length = 0.0;
		for(int i=0;i<getFrameCount();i++){
			length += getFrameLength(i,getPreferredTimeScale());
		}
		length /= getPreferredTimeScale();
		return length;
	}

	/**
	 * The graphics are shifted so the member's bounds origin sits at (0,0), then shifted back. The
	 * returned dirty rectangle is in member coordinates, and null means the frame could not be
	 * read.
	 */
	public Rectangle[] paint(Graphics2D g,int frame){
		try {
			BufferedImage bi = MiscAWT.uncache(null,cachedImages[frame], null);
			if(bi == null){
				return null;
			}
			Rectangle2D r = getBounds(false, true);
			g.translate(((-r.getX())),((-r.getY())));

			drawImage(g, bi, r, null);

			g.translate(r.getX(),r.getY());
			return new Rectangle[]{new Rectangle(0,0,getWidth(),getHeight())};

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Every frame gets the same integer delay, so 30 fps gives 33 ms; fps 0 throws
	 * ArithmeticException.
	 */
	public void setFps(int fps){
		int index = 0;
		while(index < delays.length){
			delays[index] = 1000 / fps;
			index ++;
		}
	}

	int frameIndex = 0;
	transient BufferedImage currentImage;
	transient int lastIndex = -1;

	transient boolean isPaused = false;
	transient AnimatorThread runnable = new AnimatorThread();
	/**
	 * Each run does nothing until more time than the current frame's delay has passed since
	 * lastCall; a lastCall of 0 means this is the first run, which only sets the starting time.
	 * Past the last frame, it wraps to 0 when looping and otherwise calls stop.
	 */
	class AnimatorThread implements Runnable {
		public void run(){
			if(frame == null){
				return;
			}
			if(!isVisible()){
				return;
			}
			if(lastCall == 0){
				lastCall = System.currentTimeMillis();
			}
			if((System.currentTimeMillis() - lastCall) <= delays[frameIndex]){
				return;
			}

			if(isPaused){
				return;
			}
			frameIndex++;
			lastCall = System.currentTimeMillis();
			needToRepaint();
			if(frameIndex >= getFrameCount()){
				if(isLooping()){
					frameIndex = 0;
				} else {
					stop();
				}
				return;
			}
			return;
		}
	}
	transient long lastCall = 0;

	/**
	 * frameIndex is wrapped to 0 when it runs past the end. The decoded image is reused while the
	 * index is unchanged, and if reading fails the previous image is returned.
	 */
	public BufferedImage getCurrentImage(){
		if(frameIndex >= cachedImages.length){
			frameIndex = 0;
		}
		if(frameIndex == lastIndex && currentImage != null){
			return currentImage;
		}
		try {
			currentImage = MiscAWT.uncache(currentImage,cachedImages[frameIndex], null);
			lastIndex = frameIndex;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return currentImage;
	}

	/**
	 * The version is written first; readObject reads it and discards it.
	 */
	private static final float version = 1.1f;
	private void writeObject(ObjectOutputStream out) throws IOException{
		out.writeFloat(version);
		super.writeObjectData(out);
		out.writeObject(cachedImages);
		out.writeObject(delays);
		out.writeInt(imageWidth);
		out.writeInt(imageHeight);
		out.writeObject(getOriginalFile());
	}
	/**
	 * Fields are read in the same order writeObject writes them. Reading fails if any cached frame
	 * file no longer exists.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
		in.readFloat();
		super.readObjectData(in);
		cachedImages = (File[])in.readObject();
		delays = (int[])in.readObject();
		imageWidth = in.readInt();
		imageHeight = in.readInt();
		setOriginalFile((File)in.readObject());
		for(int i=0;i<cachedImages.length;i++){
			if(cachedImages[i].exists() == false){
				throw new RuntimeException("Cached files are missing.");
			}
		}
	}

	/**
	 * Whole seconds elapsed before the current frame, truncated: two 400 ms frames at index 2 give
	 * 0.8, returned as 0.
	 */
	public int getCurrentTime() {
		double time = 0;
		for(int i=0;i<frameIndex;i++){
			time += (double)getFrameLength(i,getPreferredTimeScale());
		}
		time /= (double)getPreferredTimeScale();
		return (int)time;
	}

	public BufferedImage getMediaTypeImage() {
		return null;
	}

	public AudioTrack getAudioTrack(int trackNumber) {
		return null;
	}

	public int getAudioTrackCount() {
		return 0;
	}

	public boolean isShadowActive() {
		return false;
	}
	public void setShadowActive(boolean isActive) {
	}
	public void setShadowAlpha(float shadowAlpha) {
	}
	public void setShadowColor(Color shadowColor) {
	}
	public void setShadowDiffusion(float shadowDiffusion) {
	}
	public void setShadowOffset(float shadowOffset) {
	}
	public void setShadowTheta(float shadowTheta) {
	}

	public void setTime(int time) {

	}


}
