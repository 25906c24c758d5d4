/*
 * Builds a Swing panel that browses image effects in two levels: the top level lists five category
 * folders, and opening one fills the same list with that category's effect labels. The actions are
 * created once on the frame's shared ImageBlenderActions and reused by each panel, and labels are
 * built from those actions' name, icon and tooltip. Changing the list selection runs
 * updateButtonsRunnable, which turns the Apply button into Open for folders and enables Edit only
 * when the filter has an editor. Applying an effect runs applyEffectRunnable on a new thread. It
 * filters each unlocked selected member and performs all the resulting changes as one
 * CombinedAction, so they undo together.
 */
package com.t4l.ib;

import com.t4l.Misc;
import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.plaf.ListCellRendererUI;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.ImageFilterUtilities;
import com.t4l.raster.filters.editors.FilterDialog;
import com.t4l.swing.DragList;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.SortedListModel;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ChangeImageAction;
import com.t4l.visual.action.ReplaceMemberAction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel that lists the effect categories (Artistic, Distort, ...) and the
 * effects inside them, with buttons to open a category, apply an effect
 * or edit its settings.
 */
public class ImageBlenderEffectsPanel extends JPanel 
{
	///Artistic Effects
	protected String ARTISTIC = "Artistic";
	
	///Distort Effects
	protected String DISTORT = "Distort";
	
	///Enhance Effects
	protected String ENHANCE = "Enhance"; 
	
	///Photographic Effects
	protected String PHOTOGRAPHIC = "Photographic";
	
	///Stylize
	protected String STYLIZE = "Stylize"; 
	
	/**
	 * Text of the button that opens the filter's dialog; it is enabled only for effects whose
	 * filter returns an editor.
	 */
	protected String EDITEFFECT = "Edit...";
	
	protected String APPLYEFFECT = "Apply";
	
	/**
	 * Label the apply button shows while a category folder is selected, because pressing it then
	 * opens the folder instead of filtering.
	 */
	protected String OPENEFFECT = "Open";
	/**
	 * updateLabel matches categories with ==, so callers must pass these exact String fields, or
	 * getText of a category label, which hands back the String given to its constructor.
	 */
	protected String HOME = "home";
	
	/**
	 * Frame this panel works for. getActions casts it to ImageBlenderFrame, and getTargetMember
	 * casts its canvas panel to ImageBlenderPreview.
	 */
	ApplicationFrame af;
	
	DocumentManager doc;
	/**
	 * Read only by getTargetMember; applying and editing effects read af.getSelectionModel()
	 * instead.
	 */
	SelectionModel selectionModel;
	
	///Create a rounded border
	RoundedBorder roundedBorder;
	/**
	 * Light orange used for the rounded border, the toolbar and the tinted inner panels.
	 */
	Color bkgnd;
	
	/**
	 * Single-selection list of labels; it is cleared and refilled by updateLabel on each
	 * navigation.
	 */
	DragList list;
	/**
	 * Holds the labels currently shown; ComparableJLabel compares them by upper-cased text.
	 */
	protected SortedListModel model;
	JButton editEffect;
	JButton applyEffect;
	/**
	 * Shared actions taken from the frame in initActions; labels read their name, icon and tooltip
	 * from them.
	 */
	ImageBlenderActions actions;
	
	/**
	 * Icon edge in pixels that updateLabel reapplies to each newly filled list; 0 or less leaves
	 * icons at their natural size.
	 */
	protected int DEFAULT_ICON_SIZE = 0;
	JButton homeButton;
	JButton backButton;
	/**
	 * Shows the open category's name; it is blank at the top level because updateLabel sets its
	 * text to null there.
	 */
	JLabel currentLabel = new JLabel("");
	
	///Current directory 
	protected String currentDirectory = "";
	/**
	 * Folder labels for the top level; listeners recognise them by identity, and their text is the
	 * category String they open.
	 */
	protected ComparableJLabel fxCategoryArtistic;
	protected ComparableJLabel fxCategoryDistort;
	protected ComparableJLabel fxCategoryEnhance;
	protected ComparableJLabel fxCategoryPhotographic;
	protected ComparableJLabel fxCategoryStylize;
    
    ///Artistic Effects
	protected ComparableJLabel fxColoredPencil;
	protected ComparableJLabel fxCrosshatch;
    protected ComparableJLabel fxGraphicPen;
    protected ComparableJLabel fxMosaic;
    protected ComparableJLabel fxOilPaint;
    protected ComparableJLabel fxPastels;
    protected ComparableJLabel fxScribble;
    protected ComparableJLabel fxWaterColor;
    
    ///Distort Effects
    protected ComparableJLabel fxBevel;
    protected ComparableJLabel fxCool3D;
	protected ComparableJLabel fxCoolEdge;
	protected ComparableJLabel fxExplode;
	protected ComparableJLabel fxJumble;
	protected ComparableJLabel fxPageCurl;
	protected ComparableJLabel fxPinch;
	protected ComparableJLabel fxRipple;
	protected ComparableJLabel fxScatter;
	protected ComparableJLabel fxSwirl;
	
	///Enhance Effects
	protected ComparableJLabel fxAutoEnhance;
	protected ComparableJLabel fxBrightness;
	protected ComparableJLabel fxHue;
    protected ComparableJLabel fxLevels;
    protected ComparableJLabel fxRemoveNoise;
    protected ComparableJLabel fxSharpen;
    protected ComparableJLabel fxSoften;
    
    ///Photographic Effects
	protected ComparableJLabel fxBlur;
	protected ComparableJLabel fxDuotone;
	protected ComparableJLabel fxGrayscale;
    protected ComparableJLabel fxLensFlare;
    protected ComparableJLabel fxMotionBlur;
    protected ComparableJLabel fxNegative;
    protected ComparableJLabel fxRedEyeReduction;
    protected ComparableJLabel fxSepia;
    protected ComparableJLabel fxSolarize;
    
    ///Stylize Effects
    protected ComparableJLabel fxBlockPrint;
    protected ComparableJLabel fxEdge;
    protected ComparableJLabel fxEmboss;
    protected ComparableJLabel fxNoise ;
    protected ComparableJLabel fxSeamless;
    protected ComparableJLabel fxTexture;
    protected ComparableJLabel fxThreshold;
    
    /**
     * Chosen by platform in init and read in initActions, so init must set it before initActions
     * runs.
     */
    URL folderIconUrl;
	
	/**
	 * Hook that subclasses can override; when it returns false, the toolbar and category label are
	 * built and updated but never added to the layout.
	 */
	public boolean showNavigationControls() {
		return true;
	}
	
	/**
	 * Stores only the frame; init is not run, so no components or actions are built by this
	 * constructor.
	 */
	public ImageBlenderEffectsPanel(ApplicationFrame af) {
		this.af = af;
	}
	
	/**
	 * Stores the collaborators, then builds the whole UI; init needs af to already be set, because
	 * getActions reads it.
	 */
	public ImageBlenderEffectsPanel(ApplicationFrame af, DocumentManager doc, SelectionModel selectionModel) {
		this.af = af;
		this.doc = doc;
		this.selectionModel = selectionModel;
		init();
	}
	
	/**
	 * If enabled, refreshes the buttons; otherwise clears the selection and disables the buttons.
	 * @param b Enabled or Disabled
	 */
	public void setEnabled(boolean b) {
		// When true is passed, the buttons follow the current selection instead of simply being
		// switched on, so nothing is enabled if no row is selected.
		list.setEnabled(b);
		if (b) {
			updateButtonsRunnable.run();
		}
		else {
			list.clearSelection();
			applyEffect.setEnabled(b);
			editEffect.setEnabled(b);
		}
	}
	
	protected void init() {
		// The folder icon is picked from a Mac or Windows resource depending on Misc.usingMac.
		if (Misc.usingMac) 
			folderIconUrl = ImageBlenderEffectsPanel.class.getResource("resources/mac_folder32.png");
		else
			folderIconUrl = ImageBlenderEffectsPanel.class.getResource("resources/win_folder32.png");
		
		
		bkgnd = ImageBlender.LIGHT_ORANGE;
		roundedBorder = new RoundedBorder(bkgnd);
		setBorder(roundedBorder);
		
		// The panel holds one inner panel whose weights of 1.0 and BOTH fill let it take all the
		// space inside the rounded border.
		JPanel realContents = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		setLayout(new GridBagLayout());
		add(realContents, c);
		setPreferredSize(new Dimension(200, 200));
		///Icons for Home and Back Button
		ImageIcon homeIcon = ImageUtilities.getIcon(ImageBlenderEffectsPanel.class.getResource("resources/buttonHome.png"));
		ImageIcon backIcon = ImageUtilities.getIcon(ImageBlenderEffectsPanel.class.getResource("resources/buttonBackArrow.png"));
		backButton = new JButton(backIcon);
		homeButton = new JButton(homeIcon);
		// Home, Back, Edit and Apply all share one listener, which tells them apart by event
		// source.
		backButton.addActionListener(actionListener);
		homeButton.addActionListener(actionListener);
		
		// The toolbar can't be dragged off, and the non-opaque buttons let its orange background
		// show through.
		JToolBar weeToolbar = new JToolBar();
		weeToolbar.setFloatable(false);
		weeToolbar.setBackground(bkgnd);
		homeButton.setOpaque(false);
		backButton.setOpaque(false);
		weeToolbar.add(homeButton);
		weeToolbar.add(backButton);
		MiscAWT.tintPanel(weeToolbar, bkgnd);
		
		model = new SortedListModel();
		list = new DragList(model);
		list.setCellRenderer(new ListCellRendererUI());
		list.setVisibleRowCount(4);
		// The selection listener below ignores the adjusting flag, so it still refreshes the
		// buttons on every selection change.
		list.setValueIsAdjusting(true);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addMouseListener(mouseListener);
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				updateButtonsRunnable.run();
			}
		});
		
		// This must come after the model, the list and the home and back buttons exist, because
		// initActions ends with updateLabel(null), which fills the model and enables or disables
		// those buttons.
		initActions();		
		JScrollPane scrollingList = new JScrollPane(list);
		editEffect = new JButton(EDITEFFECT);
		applyEffect = new JButton(APPLYEFFECT);
		// Both buttons start disabled until a row is selected and updateButtonsRunnable decides.
		applyEffect.setEnabled(false);
		editEffect.setEnabled(false);
		
		editEffect.addActionListener(actionListener);
		applyEffect.addActionListener(actionListener);
		// Grid layout. Row 0 holds the toolbar in column 0 and the category label in column 1,
		// which takes the spare width. Row 1 holds the scrolling list across both columns, filling
		// both ways. Row 2 holds the centred button strip.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 3, 0);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		if (showNavigationControls()) {
			realContents.add(weeToolbar, gbc);
		}
		gbc.gridx++;
		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		
		if (showNavigationControls())
			realContents.add(currentLabel, gbc);
		
		gbc.insets = new Insets(3, 5, 3, 5);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridwidth = 2;
		gbc.weightx = 1.0;
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weighty = 1.0;
		realContents.add(scrollingList, gbc);
		
		// GridLayout(1, 0) puts the buttons in one row of equal-width cells.
		JPanel weepanel = new JPanel(new GridLayout(1, 0));
		weepanel.add(applyEffect);
		weepanel.add(editEffect);
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridy = 2;
		gbc.weighty = 0.0;
		realContents.add(weepanel, gbc);
		// Tints realContents with the background colour after every child has been added.
		MiscAWT.tintPanel(realContents, bkgnd);
	}
	
    /**
     * Throws ClassCastException if the frame isn't an ImageBlenderFrame; the actions live on the
     * frame so that every panel shares them.
     */
    protected ImageBlenderActions getActions() {
    	return ((ImageBlenderFrame)af).actions;
    }
	
	/**
	 * Builds the five folder labels, makes sure the shared effect actions exist, wraps each shown
	 * action in a label, and finally shows the top level.
	 */
	protected void initActions() {
		ImageIcon folder = new ImageIcon(ImageUtilities.getBufferedImage(folderIconUrl));
		fxCategoryArtistic = new ComparableJLabel(this, ARTISTIC, folder, JLabel.LEADING);
		fxCategoryDistort = new ComparableJLabel(this, DISTORT, folder, JLabel.LEADING);
		fxCategoryEnhance = new ComparableJLabel(this, ENHANCE, folder, JLabel.LEADING);
		fxCategoryPhotographic = new ComparableJLabel(this, PHOTOGRAPHIC, folder, JLabel.LEADING);
		fxCategoryStylize = new ComparableJLabel(this, STYLIZE, folder, JLabel.LEADING);
		
		// actions.fxMosaic acts as the marker that the whole set was made, so a second panel on
		// the same frame skips creation and only builds new labels around the existing actions.
		actions = getActions();
		
		//the actions are only created if they don't exist yet
        if (actions.fxMosaic == null) {
        	
        	//Making the Actions
        	
        	//For ArtisticEffects
        	actions.fxColoredPencil = actions.makeAction("fxColoredPencil", "ib/resources/ib3_effect_icons/artistic/fxColoredPencil.jpg");
        	actions.fxCrosshatch = actions.makeAction("fxCrosshatch", "ib/resources/ib3_effect_icons/artistic/fxCrosshatch.jpg");
        	actions.fxGraphicPen = actions.makeAction("fxGraphicPen", "ib/resources/ib3_effect_icons/artistic/fxGraphicPen.jpg");
        	actions.fxMosaic = actions.makeAction("fxMosaic", "ib/resources/ib3_effect_icons/artistic/fxMosaic.jpg");
        	actions.fxOilPaint = actions.makeAction("fxOilPaint", "ib/resources/ib3_effect_icons/artistic/fxOilPaint.jpg");
        	actions.fxPastels = actions.makeAction("fxPastels", "ib/resources/ib3_effect_icons/artistic/fxPastels.jpg");
        	actions.fxStainedGlass = actions.makeAction("fxStainedGlass", "ib/resources/ib3_effect_icons/artistic/fxStainedGlass.jpg");
        	actions.fxStipple = actions.makeAction("fxStipple", "ib/resources/ib3_effect_icons/artistic/fxStipple.jpg");
        	actions.fxScribble = actions.makeAction("fxScribble", "ib/resources/ib3_effect_icons/artistic/fxScribble.jpg");
        	actions.fxWaterColor = actions.makeAction("fxWaterColor", "ib/resources/ib3_effect_icons/artistic/fxWaterColor.jpg");
        	
        	//For DistortEffects
        	actions.fxBevel = actions.makeAction("fxBevel", "ib/resources/ib3_effect_icons/distort/fxBevel.jpg");
        	actions.fxCool3D = actions.makeAction("fxCool3D", "ib/resources/ib3_effect_icons/distort/fxCool3D.png");
        	actions.fxCoolEdge = actions.makeAction("fxCoolEdge", "ib/resources/ib3_effect_icons/distort/fxCoolEdge.png");
        	actions.fxExplode = actions.makeAction("fxExplode", "ib/resources/ib3_effect_icons/distort/fxExplode.jpg");
        	actions.fxJumble = actions.makeAction("fxJumble", "ib/resources/ib3_effect_icons/distort/fxJumble.jpg");
        	actions.fxPageCurl = actions.makeAction("fxPageCurl", "ib/resources/ib3_effect_icons/distort/fxPageCurl.png");
        	actions.fxPinch = actions.makeAction("fxPinch", "ib/resources/ib3_effect_icons/distort/fxPinch.jpg");
        	actions.fxRipple = actions.makeAction("fxRipple", "ib/resources/ib3_effect_icons/distort/fxRipple.jpg");
        	actions.fxScatter = actions.makeAction("fxScatter", "ib/resources/ib3_effect_icons/distort/fxScatter.jpg");
        	actions.fxSwirl = actions.makeAction("fxSwirl", "ib/resources/ib3_effect_icons/distort/fxSwirl.jpg");
        	
        	//For EnhanceEffects
        	actions.fxAutoEnhance = actions.makeAction("fxAutoEnhance", "ib/resources/ib3_effect_icons/enhance/fxAutoEnhance.jpg");
        	actions.fxBrightness = actions.makeAction("fxBrightness", "ib/resources/ib3_effect_icons/enhance/fxBrightness.jpg");
        	// The hue/saturation action is stored as fxHSL but uses the fxHue icon, and its label
        	// is kept in the fxHue field.
        	actions.fxHSL = actions.makeAction("fxHSL", "ib/resources/ib3_effect_icons/enhance/fxHue.jpg");
        	actions.fxLevels = actions.makeAction("fxLevels", "ib/resources/ib3_effect_icons/enhance/fxLevels.jpg");
        	actions.fxRemoveNoise = actions.makeAction("fxRemoveNoise", "ib/resources/ib3_effect_icons/enhance/fxRemoveNoise.jpg");
        	actions.fxSharpen = actions.makeAction("fxSharpen", "ib/resources/ib3_effect_icons/enhance/fxSharpen.jpg");
        	actions.fxSoften = actions.makeAction("fxSoften", "ib/resources/ib3_effect_icons/enhance/fxSoften.jpg");

        	//For Photographic Effects
        	actions.fxBlur = actions.makeAction("fxBlur", "ib/resources/ib3_effect_icons/photo/fxBlur.jpg");
        	actions.fxDuotone = actions.makeAction("fxDuotone", "ib/resources/ib3_effect_icons/photo/fxDuotone.jpg");
        	actions.fxGrayscale = actions.makeAction("fxGrayscale", "ib/resources/ib3_effect_icons/photo/fxGrayscale.jpg");
        	actions.fxLensFlare = actions.makeAction("fxLensFlare", "ib/resources/ib3_effect_icons/photo/fxLensFlare.jpg");
        	actions.fxMotionBlur = actions.makeAction("fxMotionBlur", "ib/resources/ib3_effect_icons/photo/fxMotionBlur.jpg");
        	actions.fxNegative = actions.makeAction("fxNegative", "ib/resources/ib3_effect_icons/photo/fxNegative.jpg");
        	actions.fxRedEyeReduction = actions.makeAction("fxRedEyeReduction", "ib/resources/ib3_effect_icons/photo/fxRedEye.jpg");
        	actions.fxSepia = actions.makeAction("fxSepia", "ib/resources/ib3_effect_icons/photo/fxSepia.jpg");
        	actions.fxSolarize = actions.makeAction("fxSolarize", "ib/resources/ib3_effect_icons/photo/fxSolarize.jpg");
        	
        	//For Stylize Effects
        	actions.fxBlockPrint = actions.makeAction("fxBlockPrint", "ib/resources/ib3_effect_icons/stylize/fxBlockPrint.jpg");
        	actions.fxEdge = actions.makeAction("fxEdge", "ib/resources/ib3_effect_icons/stylize/fxEdge.jpg");
        	actions.fxEmboss = actions.makeAction("fxEmboss", "ib/resources/ib3_effect_icons/stylize/fxEmboss.jpg");
        	actions.fxNoise = actions.makeAction("fxNoise", "ib/resources/ib3_effect_icons/stylize/fxNoise.jpg");
        	actions.fxSeamless = actions.makeAction("fxSeamless", "ib/resources/ib3_effect_icons/stylize/fxSeamless.jpg");
        	actions.fxTexture = actions.makeAction("fxTexture", "ib/resources/ib3_effect_icons/stylize/fxTexture.jpg");
        	actions.fxThreshold = actions.makeAction("fxThreshold", "ib/resources/ib3_effect_icons/stylize/fxThreshold.jpg");
        					
        }
        
        //For Artistic Effects
        fxColoredPencil = createLabel(actions.fxColoredPencil);
        fxCrosshatch = createLabel(actions.fxCrosshatch);
        fxGraphicPen = createLabel(actions.fxGraphicPen);
        fxMosaic = createLabel(actions.fxMosaic);
        fxOilPaint = createLabel(actions.fxOilPaint);
        fxPastels = createLabel(actions.fxPastels);
        fxScribble = createLabel(actions.fxScribble);
        fxWaterColor = createLabel(actions.fxWaterColor);
        
        //For Distort Effects
        fxBevel = createLabel(actions.fxBevel);
        fxCool3D = createLabel(actions.fxCool3D);
        fxCoolEdge = createLabel(actions.fxCoolEdge);
        fxExplode = createLabel(actions.fxExplode);
        fxJumble = createLabel(actions.fxJumble);
        fxPageCurl = createLabel(actions.fxPageCurl);
        fxPinch = createLabel(actions.fxPinch);
        fxRipple = createLabel(actions.fxRipple);
        fxScatter = createLabel(actions.fxScatter);
        fxSwirl = createLabel(actions.fxSwirl);
        
        //For Enhance Effects
        fxAutoEnhance = createLabel(actions.fxAutoEnhance);
        fxBrightness = createLabel(actions.fxBrightness);
        // The label field is named fxHue, but it wraps the fxHSL action, so its name and filter
        // lookup use "fxHSL".
        fxHue = createLabel(actions.fxHSL);
        fxLevels = createLabel(actions.fxLevels);
        fxRemoveNoise = createLabel(actions.fxRemoveNoise);
        fxSharpen = createLabel(actions.fxSharpen);
        fxSoften = createLabel(actions.fxSoften);
        
        //For Photographic Effects
        fxBlur = createLabel(actions.fxBlur);
        fxDuotone = createLabel(actions.fxDuotone);
        fxGrayscale = createLabel(actions.fxGrayscale);
        fxLensFlare = createLabel(actions.fxLensFlare);
        fxMotionBlur = createLabel(actions.fxMotionBlur);
        fxNegative = createLabel(actions.fxNegative);
        fxRedEyeReduction = createLabel(actions.fxRedEyeReduction);
        fxSepia = createLabel(actions.fxSepia);
        fxSolarize = createLabel(actions.fxSolarize);
        
        //For Stylize Effects
        fxBlockPrint = createLabel(actions.fxBlockPrint);
        fxEdge = createLabel(actions.fxEdge);
        fxEmboss = createLabel(actions.fxEmboss);
        fxNoise = createLabel(actions.fxNoise);
        fxSeamless = createLabel(actions.fxSeamless);
        fxTexture = createLabel(actions.fxTexture);
        fxThreshold = createLabel(actions.fxThreshold);
        // null selects the top level, so the panel opens showing the five folders with Home and
        // Back disabled.
        updateLabel(null);
	}
	
	/**
	 * Field initializers run before the constructor body, so this border already exists when init
	 * calls createLabel, even though it is declared below initActions.
	 */
	Border labelBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
	
	/**
	 * The label's name is set to the raw "resource name" value, and the listeners pass that name
	 * to ImageFilterUtilities.getImageFilter; only the visible text is localized. "SmallIcon" and
	 * "ShortDescription" are the keys behind Swing's Action.SMALL_ICON and SHORT_DESCRIPTION.
	 */
	protected ComparableJLabel createLabel(AbstractAction action) {
		String name = (String)action.getValue("resource name");
		String localized = ImageFilterUtilities.getLocalizedName(name);
		ComparableJLabel label = new ComparableJLabel(this);
    	label.setText(localized);
    	label.setIcon((Icon)action.getValue("SmallIcon"));
    	label.setToolTipText((String)action.getValue("ShortDescription"));
    	label.setHorizontalAlignment(JLabel.LEADING);
    	label.setName(name);
    	label.setBorder(labelBorder);
    	return label;
	
	}
	
    /**
     * JLabel that can be ordered by its text and that keeps a reference to the panel that created
     * it.
     */
    public static class ComparableJLabel extends JLabel implements Comparable {
        final ImageBlenderEffectsPanel owner;

        public ComparableJLabel(ImageBlenderEffectsPanel panel, String text, ImageIcon icon, int horizontalAlignment)
        {
            super(text, icon, horizontalAlignment);
            owner = panel;
        }    
        public ComparableJLabel(ImageBlenderEffectsPanel panel)
        {
            owner = panel;
        }    
        
		/**
		 * Compares upper-cased texts, so case is ignored; for example, "oil paint" against
		 * "Mosaic" compares "OIL PAINT" with "MOSAIC" and returns a positive value. A non-JLabel
		 * argument throws ClassCastException.
		 */
		public int compareTo(Object obj) {
			if (!(obj instanceof JLabel))
				throw new ClassCastException("A Label object expected.");
			
			String objtxt = ((JLabel)obj).getText().toUpperCase();
			String mytxt = getText().toUpperCase();
			return mytxt.compareTo(objtxt);
		}
    }
	
	/**
	 * Refills the list for one level. null or HOME adds the five folders, a category String adds
	 * its effects, and any other value leaves the list empty. It then reapplies the icon size,
	 * records the level, and updates the label and the navigation buttons.
	 */
	protected void updateLabel(String category)
	{
		//Empties out whatever is showing in the list
		model.removeAllElements();
		list.clearSelection();

		int p = 0;
		//null or HOME shows the category folders
		if (category == null || category == HOME)
		{
			// With null or HOME, none of the category tests below can match, so only the folders
			// are added.
			model.add(fxCategoryArtistic);
			model.add(fxCategoryDistort);
			model.add(fxCategoryEnhance);
			model.add(fxCategoryPhotographic);
			model.add(fxCategoryStylize);
		}
		if (category == ARTISTIC) {
			model.add(fxColoredPencil);
			model.add(fxCrosshatch);
			model.add(fxGraphicPen);
			model.add(fxMosaic);
			model.add(fxOilPaint);
			model.add(fxPastels);
			model.add(fxScribble);
			model.add(fxWaterColor);
		}
		else if (category == DISTORT) {
			model.add(fxBevel);
			model.add(fxCool3D);
			model.add(fxCoolEdge);
			model.add(fxExplode);
			model.add(fxJumble);
			model.add(fxPageCurl);
			model.add(fxPinch);
			model.add(fxRipple);
			model.add(fxScatter);
			model.add(fxSwirl);
		}
		else if (category == ENHANCE) {
			model.add(fxAutoEnhance);
			model.add(fxBrightness);
			model.add(fxHue);
			model.add(fxLevels);
			model.add(fxRemoveNoise);
			model.add(fxSharpen);
			model.add(fxSoften);
		}
		else if(category == PHOTOGRAPHIC) {
			model.add(fxBlur);
			model.add(fxDuotone);
			model.add(fxGrayscale);
			model.add(fxLensFlare);
			model.add(fxMotionBlur);
			model.add(fxNegative);
			model.add(fxRedEyeReduction);
			model.add(fxSepia);
			model.add(fxSolarize);
		}
		else if(category == STYLIZE) {
			model.add(fxBlockPrint);
			model.add(fxEdge);
			model.add(fxEmboss);
			model.add(fxNoise);
			model.add(fxSeamless);
			model.add(fxTexture);
			model.add(fxThreshold);
		}
		// New entries are labels whose icons may still be full-size, so the stored icon size is
		// applied again here.
		setListIconSize(DEFAULT_ICON_SIZE);
		// Set to null at the top level, which blanks currentLabel and marks that there is no
		// folder to go back from.
		currentDirectory = category;
		currentLabel.setText(currentDirectory);
		
		// Home and Back are enabled only inside a category; for example, after
		// updateLabel(DISTORT) both are on, and after updateLabel(null) both are off.
		boolean test = currentDirectory != null;
		homeButton.setEnabled(test);
		backButton.setEnabled(test);
	}
	
	/**
	 * Derives a font of the given point size from the list's current font, keeping its family and
	 * style.
	 */
	public void setListFontSize(float size) {
		list.setFont(list.getFont().deriveFont(size));
	}
	
	/**
	 * Stores the size and, if it is positive, replaces each listed label's icon with a square
	 * scaled copy. For example, 16 turns a 32x32 folder icon into 16x16. Each icon must be an
	 * ImageIcon, or the cast fails.
	 */
	public void setListIconSize(int size) {
		DEFAULT_ICON_SIZE = size;
		if (DEFAULT_ICON_SIZE > 0) {
			int count = list.getModel().getSize();
			for (int i = 0; i < count; i++) {
				JLabel item = (JLabel)list.getModel().getElementAt(i);
				Image image = ((ImageIcon)item.getIcon()).getImage();
				ImageIcon icon = new ImageIcon(image.getScaledInstance(DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE, Image.SCALE_FAST));
				item.setIcon(icon);
			}
		}
	}
	
	/**
	 * Prefers the preview panel's painter member. Only when the frame has no canvas panel does it
	 * fall back to the leading selection, returning null if that isn't a VisualMember.
	 */
	public VisualMember getTargetMember() {
		ImageBlenderPreview vcp = (ImageBlenderPreview)af.getVisualCanvasPanel();
		if (vcp != null)
			return vcp.getPainterMember();
		Object m = selectionModel.getLeadingSelection();
		if (m instanceof VisualMember)
			return (VisualMember)m;
		return null;
	}
	
	/**
	 * Handles the back, home, edit and apply buttons.
	 */
	ActionListener actionListener = new ActionListener() {
		// There is only one level below the top, so Back and Home both return to the category
		// folders.
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if(src == backButton) {
				if(currentDirectory != null) {
					updateLabel(null);
				}
			}
			else if(src == homeButton) {
				updateLabel(null);
			}
			else if (src == editEffect) {
				// Edit path: take the unlocked selected members, drop the parents of image
				// selections, render what remains into one image, and show the filter dialog on
				// it. A result of 1 then applies the effect on a new thread.
				int index = list.getSelectedIndex();
				if (index >= 0) {
					prepForFilter();
					Object[] mems = af.getSelectionModel().getSelection();
					mems = Action.isolateUnlockedObjects(mems);
					mems = filter(mems);
					// An empty selection, or one made only of locked members, opens no dialog.
					if (mems.length <= 0) {
						return;
					}
			    	BufferedImage b = MiscAWT.paint(mems, null, false, true, true);
					JLabel al = (JLabel)model.getElementAt(index);
					ImageFilter filter = ImageFilterUtilities.getImageFilter(al.getName());
					// applyEffectRunnable looks the filter up again by label name, so the dialog's
					// settings reach the applied filter only if getImageFilter returns the same
					// instance.
					int res = FilterDialog.showDialog(af, b, filter);
					// The preview image is used only by the dialog, so its resources are flushed
					// straight after it closes.
					b.flush();
					if (res == 1) {
						Thread t = new Thread(applyEffectRunnable);
						t.start();
					}
				}
			}
			else if (src == applyEffect) {
				// Apply path: a selected folder opens that category, and any other label starts
				// applyEffectRunnable on a new thread, so filtering runs off the event thread.
				Object []ob = list.getSelectedValues();
				if (ob.length > 1) return;
				Object obj = ob[0];
				if(obj == fxCategoryArtistic) {
					updateLabel(fxCategoryArtistic.getText());
				}
				else if(obj == fxCategoryDistort) {
					updateLabel(fxCategoryDistort.getText());
				}
				else if(obj == fxCategoryEnhance) {
					updateLabel(fxCategoryEnhance.getText());
				}
				else if(obj == fxCategoryPhotographic) {
					updateLabel(fxCategoryPhotographic.getText());
				}
				else if(obj == fxCategoryStylize) {
					updateLabel(fxCategoryStylize.getText());
				}
				else {
					Thread t = new Thread(applyEffectRunnable);
					t.start();
				}
			
	      	  } 
	}};
	
	/**
	 * Removes every member that is the parent of an ImageSelection in the array.
	 */
	private Object[] filter(Object[] t) {
		int size = t.length;
		for (int i = 0; i < t.length; i++) {
			if (t[i] instanceof ImageSelection) {
				// The parent is cast to VisualMember, and each slot holding that exact object is
				// nulled and counted.
				VisualMember m = (VisualMember)((VisualMember)t[i]).getParent();
				for (int j = 0; j < t.length; j++) {
					if (m == t[j]) {
						t[j] = null;
						size--;
					}
				}
			}
		}
		// Compacts the array only when something was removed, keeping the original order of the
		// survivors.
		if (size == t.length) return t;
		Object []v = new Object[size];
		int ctr = 0;
		for (int i = 0; i < t.length; i++) {
			if (t[i] != null) {
				v[ctr++] = t[i];
			}
		}
		return v;
	}

	
	/**
	 * Called before an effect is applied or edited; does nothing here.
	 */
	protected void prepForFilter() {
	}
	
	///Applies the selected effect to the selected members
	Runnable applyEffectRunnable = new Runnable() {
		
		// Runs on a worker thread. It reads the selected label's filter, gathers the unlocked
		// selected members, filters each one under a feedback monitor, and performs the collected
		// actions as one CombinedAction.
		public void run() { 
			prepForFilter();
			int index = list.getSelectedIndex();
			if (index < 0) return;
			
			JLabel al = (JLabel)model.getElementAt(index);
			ImageFilter filter = ImageFilterUtilities.getImageFilter(al.getName());
	    	
	    	// Returns early on an empty selection, and again if locking or parent removal leaves
	    	// nothing to filter.
	    	Object []mems = af.getSelectionModel().getSelection();
	    	if (mems.length <= 0) return;
	    	mems = Action.isolateUnlockedObjects(mems);
	    	mems = filter(mems);
	    	if (mems.length <= 0) return;
	    	
	    	// One timestamp key is shared by every ChangeImageAction made in this run.
	    	Object key = new Long(System.currentTimeMillis());
	    	FeedbackMonitor pm = af.showFeedbackMonitor("Applying Effect: " + ImageFilterUtilities.getLocalizedName(filter.getName()), "Effect");
	    	pm.setNote(ImageFilterUtilities.getLocalizedName(filter.getName()));
	    	pm.clearStatus();
	    	
	    	// The monitor is indeterminate, and its maximum is set to the member count; the loop
	    	// below doesn't advance it.
	    	pm.setIndeterminate(true);
	    	pm.setMaximum(mems.length); 

			// Pauses 25 ms before filtering starts; an interrupt only yields the thread instead of
			// aborting.
			try { 
				Thread.sleep(25L);
			} 
			catch (InterruptedException ie) { 
				Thread.yield(); 
			}
			
			try {
		    	// One slot per member; skipped, locked or failed members leave their slot null.
		    	Action []actions = new Action[mems.length];
				for (int i = 0; i < mems.length; i++) {
						if (mems[i] instanceof VisualMember) {
							VisualMember member = (VisualMember)mems[i];
							if (member.isLocked()) continue;
					    	
					    	try {
					    		Action action = null;
					    		// A VisualImage whose transform is only a translation is filtered
					    		// in place on its own buffer. The ChangeImageAction is created
					    		// before the pixels change, and it is undone right away if the
					    		// user cancels.
					    		if (member instanceof VisualImage && member.isTranslationTransform()) {
					    			VisualImage vi = (VisualImage)member;
									BufferedImage bi = vi.getBufferedImage();
									if (OSTricks.usingTiger) {
										ImageUtilities.prepImageForTiger(bi);
									}
					    			// Images only 1 pixel wide or tall are skipped; for example, a
					    			// 1x50 image is left unchanged and adds no action.
					    			if (bi.getWidth() > 1 && bi.getHeight() > 1) {
					    				action = new ChangeImageAction(af.getDocumentEditor(), vi, key);
										// The filter is reset before and after each member, so
										// state from one image doesn't carry over to the next.
										filter.reset();
					    				filter.filter(bi);
					    				filter.reset();
					    				if (pm.isCancelled()) {
					    					action.undoAction();
					    					throw new UserCancelledException("User cancelled filter operation");
					    				}
					    				vi.changeBufferedImage(bi);
					    			}
					    		}
					    		else {
									// Any other member is rendered to a bitmap with its shadow
									// turned off, so the shadow isn't baked into the pixels, and
									// the flag is restored right after painting.
									boolean hs = member.isShadowActive();
									member.setShadowActive(false);
					    			BufferedImage bi = MiscAWT.paint(new Object[]{member}, null, false, false, true);
									member.setShadowActive(hs);
					    			if (bi.getWidth() > 1 && bi.getHeight() > 1) {
					    				filter.reset();
					    				filter.filter(bi);
					    				filter.reset();
					    				if (pm.isCancelled()) {
					    					throw new UserCancelledException("User cancelled filter operation");
					    				}
					    				VisualImage vi;
					    				// An ImageSelection is replaced by a new ImageSelection
					    				// whose shape is the old shape moved by the old transform.
					    				// Other members become a plain VisualImage.
					    				if (member instanceof ImageSelection) {
					    					//keep the old selection's shape, transformed into place
							    			vi = new ImageSelection(bi);
					    					ImageSelection oldShape = (ImageSelection)member;
					    					((ImageSelection)vi).setShape(oldShape.getTransform().createTransformedShape(oldShape.getShape()));
					    				}
					    				else {
							    			vi = new VisualImage(bi);
					    				}
										// The replacement takes the old bounds, and when the
										// shadow was on, it also copies all five shadow settings
										// so the result looks placed the same way.
										vi.setShadowActive(hs);
					    				vi.setBounds(member.getBounds());
										if (hs) {
											vi.setShadowAlpha(member.getShadowAlpha());
											vi.setShadowColor(member.getShadowColor());
											vi.setShadowDiffusion(member.getShadowDiffusion());
											vi.setShadowOffset(member.getShadowOffset());
											vi.setShadowTheta(member.getShadowTheta());
										}
						    			// The replacement isn't performed here;
						    			// ReplaceMemberAction only runs later, inside the combined
						    			// action.
						    			action = new ReplaceMemberAction(af.getDocumentEditor(), member, vi);
					    			}
					    		}
								actions[i] = action;
			    		 } catch (UserCancelledException uce) {
			    		 	for (int k = 0; k < i; k++) {
			    		 		if (actions[k] instanceof ChangeImageAction)
			    		 			actions[k].undoAction();
			    		 	}
			    		 	throw uce;
			    		 } catch (Exception ex) {
			    		 	ex.printStackTrace();
			    		 }
					}
				}
				// The combined action is performed only when the first slot holds an action;
				// updateButtonsRunnable is attached to it as a hook before the action manager
				// performs it.
				if (actions.length > 0 && actions[0] != null) {
					CombinedAction ca = new CombinedAction(actions);
					ca.addActionHook(updateButtonsRunnable);
					af.getDocumentEditor().getActionManager().perform(ca);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				// The monitor is closed whether filtering finished, failed or was cancelled.
				pm.finish();
			}
			updateButtonsRunnable.run();
		}
	};
	/**
	 * Sets the buttons from the selection. With no selection both are off. A folder sets Apply to
	 * Open with Edit off. An effect sets Apply with Edit on only if its filter has an editor.
	 */
	Runnable updateButtonsRunnable = new Runnable() {
		public void run() {
			Object obj = list.getSelectedValue();
			if (obj == null) {
				applyEffect.setEnabled(false);
				editEffect.setEnabled(false);
				return;
			}
			if (obj == fxCategoryArtistic || obj == fxCategoryDistort ||
				obj == fxCategoryEnhance || obj == fxCategoryPhotographic || obj == fxCategoryStylize) {
				applyEffect.setEnabled(true);
				applyEffect.setText(OPENEFFECT);
				editEffect.setEnabled(false);
			}
			else {
				JLabel al = (JLabel)obj;
				ImageFilter filter = ImageFilterUtilities.getImageFilter(al.getName());
				applyEffect.setEnabled(true);
				applyEffect.setText(APPLYEFFECT);
				editEffect.setEnabled(filter.getEditor() != null);
			}
		}
	};
	
	/**
	 * A double-click acts like the apply button on the single selected row: folders open, and
	 * effects start applyEffectRunnable on a new thread.
	 */
	MouseListener mouseListener = new MouseAdapter() {

		public void mouseClicked(MouseEvent e) {
			Object []ob = list.getSelectedValues();
			// Clicks are ignored unless exactly one row is selected.
			if (ob.length != 1) return;
			if(e.getClickCount() == 2) {			//if mouse has been double clicked
				Object obj = ob[0];
				if(obj == fxCategoryArtistic) {
					updateLabel(fxCategoryArtistic.getText());
				}
				else if(obj == fxCategoryDistort) {
					updateLabel(fxCategoryDistort.getText());
				}
				else if(obj == fxCategoryEnhance) {
					updateLabel(fxCategoryEnhance.getText());
				}
				else if(obj == fxCategoryPhotographic) {
					updateLabel(fxCategoryPhotographic.getText());
				}
				else if(obj == fxCategoryStylize) {
					updateLabel(fxCategoryStylize.getText());
				}
				else {
					Thread t = new Thread(applyEffectRunnable);
					t.start();
				}
			}
		}
	};
}
