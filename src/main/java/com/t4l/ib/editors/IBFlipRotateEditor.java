package com.t4l.ib.editors;

import com.t4l.awt.ShadowIcon;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.window.WindowManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Combines a flip editor and a rotatable editor into one compound editor and builds a panel from
 * buttons taken out of each sub-editor's panel. When WindowManager.usingMac is set, copies of the
 * buttons go straight into a GridBag grid, and each copy forwards clicks to its original.
 * Otherwise the original buttons are moved into a non-floating JToolBar. getPanel schedules a
 * one-time background job that sets init and then queues updatePanel on the Swing event thread;
 * updatePanel does nothing until init is set.
 */
public class IBFlipRotateEditor extends CompoundObjectEditor{

	public IBFlipRotateEditor(ApplicationFrame f) {
		this(new IBFlipEditor(f), new IBRotatableEditor(f));
	}
	
	public IBFlipRotateEditor(IBFlipEditor e1, IBRotatableEditor e2) {
		super(e1,e2);
	}

	/**
	 * Walks comp depth first. A container's non-button children are recursed into during the loop,
	 * and its own buttons are placed afterwards. So for a panel holding button A and a toolbar
	 * with B and C, the result is B, C, A. Each placed button advances the caller's c.gridx, so
	 * the buttons line up in row c.gridy.
	 */
	private void addButtons(JPanel t, JComponent comp, GridBagConstraints c) {
		if (c == null) return;
		Vector buttons = null;
		for (int i=0; i<comp.getComponentCount(); i++) {
			JComponent child = (JComponent)comp.getComponent(i);
			if (child instanceof JButton) {
				if (buttons == null) {
					buttons = new Vector();
				}
				buttons.add(child);
			} else {
				addButtons(t, child, c);
			}
		}
		if (buttons != null) {
			for (int i=0; i<buttons.size(); i++) {
				JButton orig = (JButton)buttons.get(i);
				// The copy takes the text and icon. Rollover and pressed icons are ShadowIcon
				// variants of that icon, with the pressed one using the larger factor.
				JButton b = new JButton(orig.getText(), orig.getIcon());
				b.setOpaque(false);
				b.setRolloverIcon(new ShadowIcon(b.getIcon(), 0.3f));
				b.setPressedIcon(new ShadowIcon(b.getIcon(), 0.6f));
				b.setBorderPainted(false);
				
				// Forwarding through doClick makes the original's listeners run with the original
				// as the event source. This matters because listeners such as SimplePanel's
				// compare the source by identity.
				b.addActionListener(new DelegateActionListener(orig));
				t.add(b,c);
				b.setBorder(new EmptyBorder(0,0,0,0));
				c.gridx++;
			}
		}
	}
	
	class DelegateActionListener implements ActionListener {
		JButton button;
		public DelegateActionListener(JButton b) {
			button = b;
		}
		public void actionPerformed(ActionEvent e) {
			button.doClick();
		}
	}
	
	/**
	 * Adds the original buttons rather than copies. Since an AWT component has only one parent,
	 * each button is moved out of the sub-editor's panel.
	 */
	private void addButtons(JToolBar t, JComponent c) {
		if (c == null) return;
		Vector buttons = null;
		for (int i=0; i<c.getComponentCount(); i++) {
			JComponent child = (JComponent)c.getComponent(i);
			if (child instanceof JButton) {
				if (buttons == null) {
					buttons = new Vector();
				}
				buttons.add(child);
			} else {
				addButtons(t, child);
			}
		}
		if (buttons != null) {
			for (int i=0; i<buttons.size(); i++) {
				JButton b = (JButton)buttons.get(i);
				t.add(b);
			}
		}
	}
	
	/**
	 * Builds two rows: Rotate in row 0 and Flip in row 1, with labels in column 0 and controls
	 * from column 1. Which entry is the flip editor is decided by checking whether array[0] is an
	 * IBFlipEditor.
	 */
	protected JPanel createPanel(Editor[] array) {
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 1;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		c.insets = normalInsets;
		
		p.add(new JLabel("Rotate:"), c);
		c.gridy++;
		p.add(new JLabel("Flip:"), c);
		c.gridx = 1;
		c.gridy = 0;
		
		Editor flipEditor;
		Editor rotateEditor;
		if (array[0] instanceof IBFlipEditor) {
			flipEditor = array[0];
			rotateEditor = array[1];
		} else {
			flipEditor = array[1];
			rotateEditor = array[0];
		}
		
		// After the buttons, a transparent filler with weightx 1 takes the spare width, which
		// keeps the buttons packed to the left.
		if (WindowManager.usingMac) {
			c.weightx = 0;
			JPanel panel = rotateEditor.getPanel();
			addButtons(p, panel, c);
			c.weightx = 1;
			JPanel fluff = new JPanel();
			fluff.setOpaque(false);
			p.add(fluff, c);
		} else {
			JToolBar t = new JToolBar();
			t.setFloatable(false);
			JPanel panel = rotateEditor.getPanel();
			addButtons(t, panel);
			p.add(t,c);
			c.weightx = 1;
			JPanel fluff = new JPanel();
			fluff.setOpaque(false);
			p.add(fluff, c);
		}
		
		// Moves to the Flip row and restarts at column 1, because the Mac path has advanced gridx
		// past the rotate buttons.
		c.gridy++;
		c.gridx = 1;
		
		if (WindowManager.usingMac) {
			c.weightx = 0;
			JPanel panel = flipEditor.getPanel();
			addButtons(p, panel, c);
			c.weightx = 1;
			JPanel fluff = new JPanel();
			fluff.setOpaque(false);
			p.add(fluff, c);
		} else {
			JToolBar t = new JToolBar();
			t.setFloatable(false);
			JPanel panel = flipEditor.getPanel();
			addButtons(t, panel);
			p.add(t,c);
		}

		return p;
	}
	
	/**
	 * Builds a single full-width Rotate/Flip label, then places the buttons of every editor in
	 * array order on one indented row below it.
	 */
	protected JPanel createPanel2(Editor[] array) {
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = normalInsets;

		p.add(new JLabel("Rotate/Flip:"), c);
		c.gridy++;
		c.gridwidth = 1;
		c.insets = indentInsets;
		if (WindowManager.usingMac) {
			c.weightx = 0;
			for (int i=0; i< array.length; i++) {
				JPanel panel = array[i].getPanel();
				addButtons(p, panel, c);
			}
			c.weightx = 1;
			JPanel fluff = new JPanel();
			fluff.setOpaque(false);
			p.add(fluff, c);
		} else {
			JToolBar t = new JToolBar();
			t.setFloatable(false);
			for (int i=0; i< array.length; i++) {
				JPanel panel = array[i].getPanel();
				addButtons(t, panel);
			}
			p.add(t,c);
			return p;
		}
		
		return p;
	}
	
	/**
	 * job ensures the delayed update is scheduled at most once, and init gates updatePanel until
	 * that job has run.
	 */
	Job job = null;
	boolean init = false;
	
	/**
	 * Returns the superclass panel at once. Only the first call, while init is false and no job
	 * exists, queues the background job.
	 */
	public JPanel getPanel() {
		if (!init && job == null) {
			job = new Job() {
				public void run() {
					try {
						// Waits 10 ms before enabling updates. If the sleep is interrupted, it
						// yields instead.
						Thread.sleep(10);
					} catch (Exception e) {
						Thread.yield();
					}
					init = true;
					// updatePanel is posted to the Swing event thread because the job itself runs
					// on a background thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							IBFlipRotateEditor.this.updatePanel();
						}
					});
				}
				
				public int getPriority() {return 50;}
				
			};
			JobManager.background.addJob(job);
		}
		return super.getPanel();
	}
	
	public void updatePanel() {
		// Calls made before the job sets init are dropped, so the job's own posted call is the
		// first one that reaches the superclass.
		if (!init) return;
		super.updatePanel();
	}
	
}
