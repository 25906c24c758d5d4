/*
 * Paints the selected objects into the main image and removes them, recording both steps as one
 * combined action. A small panel offers a single Glue button that calls glue() and drops repeated
 * clicks. The editor shows only when the canvas has no active mode and every selected object is
 * accepted. Main and background images are never accepted.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.OSTricks;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.awt.ShadowIcon;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.pixie.Pixie;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.action.ChangeImageAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class PxGlueEditor extends Editor
{
	/**
	 * Used as the Glue button's text. It is declared above simplePanel because field initializers
	 * run in textual order, and the panel reads it while being built.
	 */
	String GLUE = "Glue";
	
	static class SimplePanel extends JPanel
	{
		final PxGlueEditor editor;
		JButton button;
		
		public SimplePanel(PxGlueEditor editor)
		{
			super(new GridBagLayout());
			this.editor = editor;
			last = 0;
			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// ignore clicks that come within 500 ms of the last one
					if (last - e.getWhen() > -500) {
						return;
					}
					last = e.getWhen();
					try {
						editor.glue();
					} catch (LockedException ex) {
						ex.printStackTrace();
					}
				}
			};
			
			// The Class object is cached in a static field, so the lookup happens at most once
			// across all instances. A missing class becomes a NoClassDefFoundError.
			Class blenderClass = PxGlueEditor.blenderClass;
			if (blenderClass == null) {
				try {
					blenderClass = Class.forName("com.t4l.ib.ImageBlender");
				}
				catch (ClassNotFoundException ex) {
					throw new NoClassDefFoundError(ex.getMessage());
				}
				PxGlueEditor.blenderClass = blenderClass;
			}

			// The relative path is resolved against the package of the class that was looked up.
			ImageIcon icon = ImageUtilities.getIcon(blenderClass.getResource("resources/buttonGlue.png"));
			button = new JButton(editor.GLUE, icon);
			button.setFont(PxGlueEditor.preferedFont);
			button.setHorizontalAlignment(SwingConstants.LEADING);
			button.setHorizontalTextPosition(SwingConstants.TRAILING);
			button.setOpaque(false);
			JToolBar weeToolbar = new JToolBar();
			weeToolbar.setFloatable(false);
			weeToolbar.setBackground(ImageBlender.LIGHT_ORANGE);
			weeToolbar.add(button);
			MiscAWT.tintPanel(weeToolbar, ImageBlender.LIGHT_ORANGE);
			button.addActionListener(actionListener);

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.weighty = 1.0;
			// With fill NONE and a WEST anchor, the toolbar keeps its natural size at the left
			// edge, even though weightx is 1.0.
			c.fill = GridBagConstraints.NONE;
			c.insets = PxGlueEditor.normalInsets;
			c.anchor = GridBagConstraints.WEST;		
			add(weeToolbar, c);
			
			button.setBorderPainted(false);
			button.setRolloverIcon(new ShadowIcon(button.getIcon(), 0.3F));
			button.setPressedIcon(new ShadowIcon(button.getIcon(), 0.6F));
		}
		
		ActionListener actionListener;
		long last;		
	}
	
	/**
	 * Built during field initialization, before the constructor body runs, so frame is still null
	 * here. The panel only reads GLUE.
	 */
	SimplePanel simplePanel = new SimplePanel(this);
	ApplicationFrame frame;

	public PxGlueEditor(ApplicationFrame f)
	{
		super(f.getSelectionModel());
		this.frame = f;
	}

	public boolean shouldShow()
	{
		VisualCanvasPanel vcp= frame.getVisualCanvasPanel();
		
		// Only show up if the canvas isn't in the middle of a mode
		if (vcp.getMode() == VisualCanvasPanel.NO_MODE) {
			// An empty selection passes this loop, so the editor shows with nothing selected as
			// long as the canvas has no mode.
			Object[] obj = getSelectionModel().getSelection();
			for (int i = 0; i < obj.length; i++)
			{
				if (!acceptsObject(obj[i])) {
					return false;
				}
			}
			return true;
		}
		
		return false;
	}

	public void glue() throws LockedException
	{
		Object[] obj = getSelectionModel().getSelection();
		// With nothing selected, no action is created or performed.
		if (obj.length < 1) {
			return;
		}
		VisualImage mainImage = Pixie.getMainImage(frame.getCanvas());
		
		// Created before anything is drawn onto the main image, then combined below with the
		// removal.
		ChangeImageAction action = new ChangeImageAction(frame.getDocumentEditor(), mainImage, null);

		BufferedImage bi = mainImage.getBufferedImage();
		
		if (OSTricks.usingTiger) {
			ImageUtilities.prepImageForTiger(bi);
		}

		Graphics2D g = bi.createGraphics();
		g.setRenderingHints(VisualComponent.qualityHints);

		VisualCanvas c =  frame.getCanvas();
		// Objects are painted in the order sortChildren returns, so later entries draw over
		// earlier ones.
		obj = c.sortChildren(obj);
		ArrayList painted = new ArrayList();
		
		for (int i = 0; i < obj.length; i++)
		{
			// Locked objects and objects that cannot be painted are skipped here, and only
			// painted objects are passed to the RemoveAction below.
			if (!((VisualComponent)obj[i]).isLocked() && obj[i] instanceof Paintable) {
				((Paintable)obj[i]).paint(g, false);
				painted.add(obj[i]);
			}
		}
		
		g.dispose();

		mainImage.setBufferedImage(bi);
		
		// The image change and the removal of the painted objects are performed together as one
		// action. This still happens when nothing was painted.
		CombinedAction ca = new CombinedAction(action, new RemoveAction(frame.getDocumentEditor(), painted.toArray()));
		frame.getDocumentEditor().getActionManager().perform(ca);
	}
	
	public boolean acceptsObject(Object obj)
	{
		if (Pixie.isMainImage(obj) || Pixie.isBackgroundImage(obj)) {
			return false;
		} else {
			return true;
		}
	}	
	
	public JPanel getPanel()
	{
		return simplePanel;
	}
	
	/**
	 * The panel holds no per-selection state, so there is nothing to refresh.
	 */
	public void updatePanel()
	{
	}
	
	static Class blenderClass;

}
