/*
 * Holds an animation as a tree whose first child is a VisualCanvasGroup, with canvases that serve
 * as frames, and whose remaining children are AudioTracks. The frame, size, length, time-scale and
 * paint methods all delegate to that group, which is kept in the final field group. While strict
 * rules are on, which is the default when no value is stored, a list-data listener registered by
 * each constructor re-runs proofTreeIntegrity on every list event and throws when the layout
 * breaks. Instances come from an existing group, from an audio-track count, from a copy of another
 * instance, or from XML child tags of type chapter or audiotrack.
 */
package com.t4l.visual.animation;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.audio.AudioTrack;
import com.t4l.doc.Assignable;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.xml.XMLTag;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.TreeNode;

public class VisualTreeAnimation extends VectorSelectableNode implements Animation, Assignable {
    public static Dimension playbackImageSize=null;
    /**
     * Taken from child 0 at construction; because it is final, assign copies state into it instead
     * of replacing it, so outside references to it stay valid.
     */
    final VisualCanvasGroup group;
    /**
     * All three events run the same check, so an exception from it propagates out of whichever
     * list change fired the event.
     */
    ListDataListener listDataListener=new ListDataListener() {
		public void contentsChanged(ListDataEvent e) {
			proofTreeIntegrity();
		}
		public void intervalAdded(ListDataEvent e) {
			proofTreeIntegrity();
		}
		public void intervalRemoved(ListDataEvent e) {
			proofTreeIntegrity();
		}
	};
    static final String FIRST_CHILD_ERROR="The first element of a VisualTreeAnimation must always be a VisualCanvasGroup.  Removing this object is not allowed; if you wish to replace it, instead use VisualCanvasGroup.assign().  Other objects might have already made a pointer to this object, so redefining the existing group is better than replacing it.";
	public static final String STRICT_RULES_KEY="enforce order";

	/**
	 * Does nothing when strict rules are off. Otherwise it fails on an empty tree, on a first
	 * child that is not a group (printing its class first), and on any later child that is not an
	 * AudioTrack; for example [group, track, group] fails at index 2.
	 */
	private void proofTreeIntegrity() {
		if (!isStrictRules()) {
			return;
		}
		if (getRealChildCount()==0) {
			throw new RuntimeException(FIRST_CHILD_ERROR);
		}
		Object firstChild=getChildAt(0);
		if (!(firstChild instanceof VisualCanvasGroup)) {
			System.err.println("firstChild.getClass().getName() = "+firstChild.getClass().getName());
			throw new RuntimeException(FIRST_CHILD_ERROR);
		}
		for (int i=1; i<getRealChildCount(); i++) {
			Object child=getChildAt(i);
			if (!(child instanceof AudioTrack)) {
				throw new RuntimeException("getChildAt("+i+") was an object of type "+child.getClass().getName()+".  Every element of this tree except the first node must be an AudioTrack.");
			}
		}
	}

	public void setStrictRules(boolean b) {
		// Only stores the flag; turning strict rules back on does not re-check the current
		// children.
		setValue(STRICT_RULES_KEY,new Boolean(b));
	}

	public boolean isStrictRules() {
		Boolean b=(Boolean)getValue(STRICT_RULES_KEY);
		if (b==null) {
			return true;
		}
		return b.booleanValue();
	}

	public VisualTreeAnimation(VisualCanvasGroup vcg) {
        super();
        this.group=vcg;
        add(this.group);
		addListDataListener(listDataListener);
		// The only constructor that runs the check directly after building the tree.
		proofTreeIntegrity();
    }

	/**
	 * For example, a count of 2 builds [group, track, track]; the listener is registered only
	 * after these adds, so they are not checked.
	 */
	public VisualTreeAnimation(int audioTrackCount) {
		super();
		this.group=new VisualCanvasGroup(true);
		add(this.group);
		for (int i=0; i<audioTrackCount; i++) {
			add(new AudioTrack());
		}
		addListDataListener(listDataListener);
	}

    public void assign(Object obj) {
		assign(obj,true);
	}

    /**
     * Copies the stored values and the group first, then trims trailing children or appends empty
     * tracks until the child counts match, and finally assigns each track from index 1. For
     * example, with 4 children here and 2 in the source, indices 3 and 2 are removed and then
     * track 1 is assigned. A non-animation argument throws IllegalArgumentException.
     */
    public void assign(Object obj, boolean cloneChildren) {
        if (!(obj instanceof VisualTreeAnimation)) {
            throw new IllegalArgumentException("Object of class "+obj.getClass().getName()+".");
        }
        VisualTreeAnimation t=(VisualTreeAnimation)obj;
        assignValues(t);
        group.assign(t.group, cloneChildren);
        // Children are removed from the end, so the group at index 0 is kept.
        while (getChildCount()>t.getChildCount()) {
            remove(getChildCount()-1);
        }
        while (getChildCount()<t.getChildCount()) {
            add(new AudioTrack());
        }
        for (int i=1; i<getChildCount(); i++) {
            AudioTrack track=(AudioTrack)getChildAt(i);
            AudioTrack otherTrack=(AudioTrack)t.getChildAt(i);
            track.assign(otherTrack, cloneChildren);
        }
	}

	public void addCanvas(VisualCanvas vc) {
		group.add(vc);
	}

	/**
	 * Clone constructor
	 */
    public VisualTreeAnimation(VisualTreeAnimation other) {
        super();
        // Each child is cloned, and the first clone becomes group; the children are added in one
        // addAll call before the listener is registered.
        Vector children=new Vector();
        for (int i=0; i<other.getRealChildCount(); i++) {
            children.add(((VectorSelectableNode)other.getChildAt(i)).clone());
        }
        group=(VisualCanvasGroup)children.get(0);
        addAll(-1, children);
		addListDataListener(listDataListener);
    }

	public VisualTreeAnimation(XMLTag xml, Hashtable resources, FeedbackMonitor pm) {
        super();
        loadKeys(xml, resources);
		addListDataListener(listDataListener);
        // When the monitor is determinate, progress is set to this tag's offset from the XML root,
        // but only while that offset is below the monitor's maximum.
        if (pm!=null && !pm.isIndeterminate()) {
            int k=XMLTag.getOffsetFromRoot(xml);
            if (k<pm.getMaximum()) {
                pm.setProgress(k);
            }
        }
        Vector kiddos=new Vector();
        for (int i=0; i<xml.getTagCount(); i++) {
			if (pm!=null && pm.isCancelled()) {
				throw new UserCancelledException();
			}
            XMLTag t=xml.getTag(i);
            // Tags not named "child" (in any letter case) are skipped, and cancellation is checked
            // before each tag is read.
            if (t.getName().toLowerCase().equals("child")) {
                String type=t.getTag("type").getValue();
                if (type.equalsIgnoreCase("chapter")) {
                    // Chapters are built with the image filter stored under the global filter key
                    // by loadKeys.
                    kiddos.add(new VisualCanvasGroup(t, resources, null, false, pm, (ImageFilter)getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY)));
                } else if (type.equalsIgnoreCase("audiotrack")) {
					AudioTrack audio=new AudioTrack(t, resources, pm);
                    kiddos.add(audio);
                } else {
                    throw new IllegalArgumentException("Unexpected child type in the this animation: \""+type+"\"");
                }
            }
        }
        // The listener is already registered here, so when the strict check runs, it fails unless
        // the first child tag was a chapter.
        addAll(-1,kiddos);
        group=(VisualCanvasGroup)getChildAt(0);
		if (pm!=null && pm.isCancelled()) {
			throw new UserCancelledException();
		}
    }

	public boolean canAdjustFps() {
		return false;
	}

    /**
     * A group is accepted only while child 0 is not already a group; audio tracks are always
     * accepted, and anything else is refused.
     */
    public boolean canAcceptChild(TreeNode node) {
        if (node instanceof VisualCanvasGroup) {
            if (getChildAt(0) instanceof VisualCanvasGroup) {
                return false;
            } else {
                return true;
            }
        } else if (node instanceof AudioTrack) {
			return true;
		}
        return false;
    }

	public AudioTrack getAudioTrack(int index) {
		// Shifted by one because child 0 is the group, so audio track 0 is child 1.
		return (AudioTrack)getChildAt(index+1);
	}

	public int getAudioTrackCount() {
		return getRealChildCount()-1;
	}

	public BufferedImage getBufferedImage(int frame) {
		return null;
	}

	public Object getFrame(int i) {
        return getCanvas(i);
    }

    public VisualCanvas getCanvas(int i) {
        return group.getCanvas(i);
    }

    public int getFrameCount() {
        return group.getCanvasCount();
    }

    public int getFrameLength(int which,int denominator) {
        // Rounded to the nearest whole unit: a duration of 0.0425 with a denominator of 600 gives
        // 25.5 + 0.5, which truncates to 26.
        return (int)((group.getCanvas(which).getDuration()*denominator)+0.5);
    }

    public int getHeight() {
        return group.getHeight();
    }

    public double getLength() {
        return group.getDuration();
    }

    public int getPreferredTimeScale() {
        return group.getPreferredTimeScale();
    }

    public int getWidth() {
        return group.getWidth();
    }

    public boolean isFrameAlphaEnabled(int frame) {
		return true;
    }

    /**
     * The canvas is painted with both flags true and then cached, and the whole canvas is reported
     * as the changed area.
     */
    public Rectangle[] paint(Graphics2D g, int i) {
        VisualCanvas c=getCanvas(i);
        c.paint(g, true, true);
		c.cache();
        return new Rectangle[] {
                new Rectangle(0,0,c.getWidth(),c.getHeight())
            };
    }

    public void setFps(int i) {
		// Consistent with canAdjustFps returning false, so callers must check that method first.
		throw new UnsupportedOperationException();
    }

    public boolean getAllowsChildren() {
        return true;
    }

    public Object clone() {
        return new VisualTreeAnimation(this);
    }

	/**
	 * The type name used for this object in XML.
	 */
	public String getXMLObjectType() {
		return "movie";
	}
}
