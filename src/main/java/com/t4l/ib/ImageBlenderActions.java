/*
 * Builds and holds the Swing actions for the image editing application: file handling, importing,
 * sharing, editing, color swatches, zoom, painting and selection tools, shape transforms and the
 * layers panel. Each one is made through the inherited makeAction from a key and an icon path
 * under ib/resources, or null. Construction hands the menu-icon flag and the delegate listener to
 * ActionList first, then every field initializer runs top to bottom, so all final action fields
 * exist once the constructor returns. makeEditMenu turns some of these shared actions into an Edit
 * menu, adding preferences only off the Mac, and the filter fields start null because nothing here
 * creates them.
 */
package com.t4l.ib;

import com.t4l.Tech4Learning;
import com.t4l.util.ActionList;

import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenu;

/**
 * Every action is a public field, so callers reach an action directly by its field; adding an
 * action means adding a field here with its own makeAction call.
 */
public class ImageBlenderActions extends ActionList
{

	/**
	 * Both arguments go unchanged to ActionList. Java runs this class's field initializers only
	 * after that call returns, in the order they appear in the file, so every makeAction call
	 * below runs against an already constructed ActionList and actions are created in declaration
	 * order.
	 */
	public ImageBlenderActions(boolean aUsingMenuIcons,ActionListener aDelegateActionListener)
	{
		super(aUsingMenuIcons,aDelegateActionListener);
	}

	/**
	 * Constant slash-separated location rooted at the full package path com/t4l/ib and written
	 * without a file extension, unlike the icon paths in this class, which start at ib/ and name a
	 * .png file.
	 */
	public String getResourceFilePath()
	{
		return "com/t4l/ib/resources/actionlist";
	}
	/**
	 * No copy is kept here, so each call goes back to Tech4Learning.getIcon with the same
	 * ib/resources form the action icon paths use.
	 */
	public ImageIcon getPopupArrowIcon()
	{
		return Tech4Learning.getIcon("ib/resources/popupArrow.png");
	}

	/////////////////////////////////////////////////////////
	//
	// Actions
	//
	/////////////////////////////////////////////////////////

	public final AbstractAction newImage = makeAction("newImage","ib/resources/new.png");
	/**
	 * In every makeAction call in this class the key string equals the field's own name, and the
	 * second argument is either an icon path in the ib/resources form or null.
	 */
	public final AbstractAction openImage = makeAction("openImage","ib/resources/open.png");
	public final AbstractAction openTemplate = makeAction("openTemplate","ib/resources/toolbarTemplate.png");
	public final AbstractAction importImage = makeAction("importImage","ib/resources/toolImage.png");
	
	/**
	 * Import variants, each with its own toolbar icon, kept as separate actions so each can be
	 * enabled or handled on its own.
	 */
	public final AbstractAction openP4LImage = makeAction("openP4LImage","ib/resources/frame_pics4learning.png");
	public final AbstractAction importImageCamera = makeAction("importImageCamera","ib/resources/toolbarFrameCamera.png");
	public final AbstractAction importImageiPhoto = makeAction("importImageiPhoto","ib/resources/toolbariPhoto.png");
	public final AbstractAction importImageScanner = makeAction("importImageScanner","ib/resources/toolbarScanner.png");
	
	/**
	 * cropImage, saveImageAsTemplate, printAll and saveAsHTML pass null where their neighbors pass
	 * an icon path.
	 */
	public final AbstractAction cropImage = makeAction("cropImage",null);
	public final AbstractAction saveImage = makeAction("saveImage","ib/resources/save.png");
	public final AbstractAction saveImageAsTemplate = makeAction("saveImageAsTemplate",null);
	public final AbstractAction exportImage = makeAction("exportImage","ib/resources/toolbarExportPicture.png");
	public final AbstractAction print = makeAction("print","ib/resources/print.png");
	public final AbstractAction printAll = makeAction("printAll",null);
	/**
	 * pageOptions reuses print.png, so it and print show the same icon wherever icons are
	 * displayed.
	 */
	public final AbstractAction pageOptions = makeAction("pageOptions","ib/resources/print.png");
	public final AbstractAction saveAsHTML = makeAction("saveAsHTML",null);
	
	/**
	 * show and showDefault share toolbarShow.png but stay two actions with different keys, so
	 * enabling one does not enable the other.
	 */
	public final AbstractAction show = makeAction("show","ib/resources/toolbarShow.png");
	public final AbstractAction showDefault = makeAction("showDefault","ib/resources/toolbarShow.png");
	public final AbstractAction showSettings = makeAction("showSettings","ib/resources/toolbarShowSettings.png");
	public final AbstractAction share = makeAction("share","ib/resources/toolbarShare.png");
	public final AbstractAction shareCurrentlyOpened = makeAction("shareCurrentlyOpened","ib/resources/toolbarOpenPictures.png");
	public final AbstractAction shareFromFolder = makeAction("shareFromFolder","ib/resources/toolbarFromFolder.png");

	/**
	 * Clipboard and history actions that makeEditMenu reads; redo, delete, duplicate, selectAll
	 * and unselect, which that menu also needs, are declared further down.
	 */
	public final AbstractAction copy = makeAction("copy","ib/resources/copy.png");
	public final AbstractAction cut = makeAction("cut","ib/resources/cut.png");
	public final AbstractAction paste = makeAction("paste","ib/resources/paste.png");
	public final AbstractAction undo = makeAction("undo","ib/resources/undo.png");
	public final AbstractAction revert = makeAction("revert","ib/resources/toolbarRevert.png");
	public final AbstractAction size = makeAction("size","ib/resources/toolbarImageSize.png");
	public final AbstractAction clear = makeAction("clear","ib/resources/toolbarClear.png");

	/////////////////////////////////////////////////////////
	//
	// Menu Actions
	//
	/////////////////////////////////////////////////////////

	public JMenu makeEditMenu()
	{
		// Passes true for each of the seven flags.
		return makeEditMenu(true,true,true,true,true,true,true);
	}
	
	/**
	 * Builds a new JMenu on each call from the shared action fields, holding the inherited
	 * synchronizationLock for the whole build so it cannot interleave with other code locking the
	 * same object. Items come in a fixed order: undo, redo, a separator, then cut, copy, paste,
	 * delete, duplicate, select all and unselect.
	 */
	public JMenu makeEditMenu(boolean includeUndo,boolean includeRedo,boolean includeClipboard,boolean includeDelete,boolean includeDuplicate,boolean includeSelect,boolean includeSettings)
	{
		synchronized(synchronizationLock)
		{
			JMenu result = new JMenu("Edit");

			result.add(makeMenuItem(undo,false));
			result.add(makeMenuItem(redo,false));
			result.addSeparator();
			result.add(makeMenuItem(cut,false));
			result.add(makeMenuItem(copy,false));
			result.add(makeMenuItem(paste,false));
			result.add(makeMenuItem(delete,false));
			result.add(makeMenuItem(duplicate,false));
			result.add(makeMenuItem(selectAll,false));
			result.add(makeMenuItem(unselect,false));

			// usingMac is inherited; off the Mac a separator and the preferences item close the
			// menu, and preferences is the only item here built with true as makeMenuItem's second
			// argument.
			if(!usingMac)
			{
				result.addSeparator();
				result.add(makeMenuItem(preferences,true));
			}

			return result;
		}
	}
	
	/**
	 * Declared below makeEditMenu yet read by it; that works because every field initializer
	 * finishes during construction, before any caller holds the object and can call the method.
	 */
	public final AbstractAction closeImage = makeAction("closeImage",null);
	public final AbstractAction delete = makeAction("delete",null);
	public final AbstractAction exit = makeAction("exit",null);
	public final AbstractAction duplicate = makeAction("duplicate",null);
	public final AbstractAction preferences = makeAction("preferences",null);
	public final AbstractAction proxyPreferences = makeAction("proxyPreferences",null);
	public final AbstractAction redo = makeAction("redo",null);
	public final AbstractAction saveImageAs = makeAction("saveImageAs",null);
	public final AbstractAction selectAll = makeAction("selectAll",null);
	public final AbstractAction unselect = makeAction("unselect",null);
	public final AbstractAction showLayers = makeAction("showLayers",null);

	/////////////////////////////////////////////////////////
	//
	// Actions
	//
	/////////////////////////////////////////////////////////

	public final AbstractAction setBackground = makeAction("setBackground",null);
	/**
	 * changeColorSwatches uses widget_button.png, as zoomSettings does, while the named palettes
	 * point at color_swatch images; both complementary actions and the load and save actions reuse
	 * color_swatch_primary.png.
	 */
	public final AbstractAction changeColorSwatches = makeAction("changeColorSwatches","ib/resources/widget_button.png");
	public final AbstractAction changeColorSwatchesPrimary = makeAction("changeColorSwatchesPrimary","ib/resources/color_swatch_primary.png");
	public final AbstractAction changeColorSwatchesAutumn = makeAction("changeColorSwatchesAutumn","ib/resources/color_swatch_autumn.png");
	public final AbstractAction changeColorSwatchesPastels = makeAction("changeColorSwatchesPastels","ib/resources/color_swatch_pastels.png");
	public final AbstractAction changeColorSwatchesGrass = makeAction("changeColorSwatchesGrass","ib/resources/color_swatch_grass.png");
	public final AbstractAction changeColorSwatchesDirt = makeAction("changeColorSwatchesDirt","ib/resources/color_swatch_dirt.png");
	public final AbstractAction changeColorSwatchesWater = makeAction("changeColorSwatchesWater","ib/resources/color_swatch_sky.png");
	public final AbstractAction changeColorSwatchesSky = makeAction("changeColorSwatchesSky","ib/resources/color_swatch_sky.png");
	public final AbstractAction changeColorSwatchesFire = makeAction("changeColorSwatchesFire","ib/resources/color_swatch_fire.png");
	public final AbstractAction changeColorSwatchesComplementaryCurrent = makeAction("changeColorSwatchesComplementaryCurrent","ib/resources/color_swatch_primary.png");
	public final AbstractAction changeColorSwatchesComplementaryImage = makeAction("changeColorSwatchesComplementaryImage","ib/resources/color_swatch_primary.png");
	public final AbstractAction changeColorLoadSwatches = makeAction("changeColorLoadSwatches","ib/resources/color_swatch_primary.png");
	public final AbstractAction changeColorSaveSwatches = makeAction("changeColorSaveSwatches","ib/resources/color_swatch_primary.png");
	
	public final AbstractAction zoomSettings = makeAction("zoomSettings","ib/resources/widget_button.png");
	/**
	 * zoomInButton and zoomOutButton share magnify.png, and the three zoomTo actions below get a
	 * null icon path.
	 */
	public final AbstractAction zoomInButton = makeAction("zoomInButton","ib/resources/magnify.png");
	public final AbstractAction zoomOutButton = makeAction("zoomOutButton","ib/resources/magnify.png");
	public final AbstractAction zoomToFit = makeAction("zoomToFit",null);
	public final AbstractAction zoomToEverything = makeAction("zoomToEverything",null);
	public final AbstractAction zoomToActualSize = makeAction("zoomToActualSize",null);

	/**
	 * Most tool icons come from the icons32x32 folder; gradientTool and eyedropperTool load theirs
	 * from ib/resources directly.
	 */
	public final AbstractAction arrowTool = makeAction("arrowTool","ib/resources/icons32x32/arrow.png");
	public final AbstractAction selectionTool = makeAction("selectionTool","ib/resources/icons32x32/toolPaintSelection.png");
	public final AbstractAction magnifyTool = makeAction("magnifyTool","ib/resources/icons32x32/toolMagnify.png");
	public final AbstractAction handTool = makeAction("handTool","ib/resources/icons32x32/hand.png");

	public final AbstractAction lineTool = makeAction("lineTool","ib/resources/icons32x32/paintLine.png");
	public final AbstractAction brushTool = makeAction("brushTool","ib/resources/icons32x32/paintBrush.png");
	public final AbstractAction shapesTool = makeAction("shapesTool","ib/resources/icons32x32/paintObjects.png");
	public final AbstractAction gradientTool = makeAction("gradientTool","ib/resources/paintGradient.png");
	public final AbstractAction airbrushTool = makeAction("airbrushTool","ib/resources/icons32x32/paintAirbrush.png");
	public final AbstractAction floodTool = makeAction("floodTool","ib/resources/icons32x32/paintFlood.png");
	public final AbstractAction cloneTool = makeAction("cloneTool","ib/resources/icons32x32/paintClone.png");
	public final AbstractAction gooTool = makeAction("gooTool","ib/resources/icons32x32/paintGoo.png");
	public final AbstractAction blenderTool = makeAction("blenderTool","ib/resources/icons32x32/paintBlender.png");
	public final AbstractAction effectsTool = makeAction("effectsTool","ib/resources/icons32x32/paintEffects.png");
	public final AbstractAction eraserTool = makeAction("eraserTool","ib/resources/icons32x32/paintEraser.png");
	public final AbstractAction eyedropperTool = makeAction("eyedropperTool","ib/resources/widgetEyedropper.png");

	public final AbstractAction textTool = makeAction("textTool","ib/resources/icons32x32/toolText.png");

	/**
	 * importTool uses the 32x32 icon set while addImage and its file, library and P4L variants use
	 * icons straight under ib/resources.
	 */
	public final AbstractAction importTool = makeAction("importTool","ib/resources/icons32x32/toolImage.png");
	public final AbstractAction addImage = makeAction("addImage","ib/resources/image_popout.png");
	public final AbstractAction addImageFile = makeAction("addImageFile","ib/resources/frame_file.png");
	public final AbstractAction addImageLibrary = makeAction("addImageLibrary","ib/resources/toolbarLibrary.png");
	public final AbstractAction addP4LImage = makeAction("addP4LImage","ib/resources/frame_pics4learning.png");

	/**
	 * One action per selection shape, each with its own icon.
	 */
	public final AbstractAction selectionRect = makeAction("selectionRect","ib/resources/selectionRect.png");
	public final AbstractAction selectionOval = makeAction("selectionOval","ib/resources/selectionOval.png");
	public final AbstractAction selectionLasso = makeAction("selectionLasso","ib/resources/selectionLasso.png");
	public final AbstractAction selectionWand = makeAction("selectionWand","ib/resources/selectionWand.png");

	/**
	 * Shape transform actions, each with an icon named after the transform.
	 */
	public final AbstractAction shapeFlipHorizontal = makeAction("shapeFlipHorizontal","ib/resources/shape_flip_horizontal.png");
	public final AbstractAction shapeFlipVertical = makeAction("shapeFlipVertical","ib/resources/shape_flip_vertical.png");
	public final AbstractAction shapeRotateCW = makeAction("shapeRotateCW","ib/resources/shape_rotate_cw.png");
	public final AbstractAction shapeRotateCCW = makeAction("shapeRotateCCW","ib/resources/shape_rotate_ccw.png");
	public final AbstractAction shapeScale = makeAction("shapeScale","ib/resources/shape_scale.png");
	public final AbstractAction shapeRotate = makeAction("shapeRotate","ib/resources/shape_rotate.png");
	public final AbstractAction shapeSkew = makeAction("shapeSkew","ib/resources/shape_skew.png");
	public final AbstractAction shapeDistort = makeAction("shapeDistort","ib/resources/shape_distort.png");
	public final AbstractAction shapePerpsective = makeAction("shapePerpsective","ib/resources/shape_perspective.png");

	/////////////////////////////////////////////////////////
	//
	// Filters
	//
	/////////////////////////////////////////////////////////

	////////////////////
	public AbstractAction fxColoredPencil = null;
	/**
	 * The filter actions are not final and start as null; nothing in this class assigns them, so
	 * they stay null until other code sets them and any reader must allow for null. The separator
	 * lines split them into five groups.
	 */
	public AbstractAction fxCrosshatch = null;
	public AbstractAction fxGraphicPen = null;
	public AbstractAction fxMosaic = null;
	public AbstractAction fxOilPaint = null;
	public AbstractAction fxPastels = null;
	public AbstractAction fxStainedGlass = null;
	public AbstractAction fxStipple = null;
	public AbstractAction fxScribble = null;
	public AbstractAction fxWaterColor = null;

	////////////////////
	public AbstractAction fxBevel = null;
	public AbstractAction fxCool3D = null;
	public AbstractAction fxCoolEdge = null;
	public AbstractAction fxExplode = null;
	public AbstractAction fxJumble = null;
	public AbstractAction fxPageCurl = null;
	public AbstractAction fxPinch = null;
	public AbstractAction fxRipple = null;
	public AbstractAction fxScatter = null;
	public AbstractAction fxSwirl = null;

	////////////////////
	public AbstractAction fxAutoEnhance = null;
	public AbstractAction fxBrightness = null;
	public AbstractAction fxHSL = null;
	public AbstractAction fxLevels = null;
	public AbstractAction fxRemoveNoise = null;
	public AbstractAction fxSharpen = null;
	public AbstractAction fxSoften = null;

	////////////////////
	public AbstractAction fxBlur = null;
	public AbstractAction fxDuotone = null;
	public AbstractAction fxGrayscale = null;
	public AbstractAction fxLensFlare = null;
	public AbstractAction fxMotionBlur = null;
	public AbstractAction fxNegative = null;
	public AbstractAction fxRedEyeReduction = null;
	public AbstractAction fxSepia = null;
	public AbstractAction fxSolarize = null;

	////////////////////
	public AbstractAction fxBlockPrint = null;
	public AbstractAction fxEdge = null;
	public AbstractAction fxEmboss = null;
	public AbstractAction fxNoise = null;
	public AbstractAction fxSeamless = null;
	public AbstractAction fxTexture = null;
	public AbstractAction fxThreshold = null;

	/////////////////////////////////////////////////////////
	//
	// Layers panel
	//
	/////////////////////////////////////////////////////////

	public final AbstractAction lpDelete = makeAction("lpDelete","ib/resources/layers/lpDelete.png");
	/**
	 * Layers panel actions load icons from ib/resources/layers, except lpGlue, which loads
	 * flip_vert.png from ib/resources.
	 */
	public final AbstractAction lpDuplicate = makeAction("lpDuplicate","ib/resources/layers/lpDuplicate.png");
	public final AbstractAction lpNew = makeAction("lpNew","ib/resources/layers/lpNew.png");
	public final AbstractAction lpGlue = makeAction("lpGlue","ib/resources/flip_vert.png");
}
