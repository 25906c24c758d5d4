/*
 * Sets up the effects list for a Pixie frame: it builds the effect actions on the frame's shared
 * action set, wraps each one in a label and fills the list model with them. Filter actions reuse
 * existing actions if the frame already has them, and sounds on the frame are stopped before any
 * filter is prepared. The list always shows the same eighteen effects, whatever directory is
 * passed in.
 */
package com.t4l.ib.pixie;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.ImageBlenderActions;
import com.t4l.ib.ImageBlenderEffectsPanel;

import java.util.Vector;

public class PixieEffectsPanel extends ImageBlenderEffectsPanel {

  ApplicationFrame af;
  DocumentManager doc;
  SelectionModel selectionModel;
  ImageBlenderActions actions;

  /**
   * The fields are set before init() runs, because prepForFilter and getActions read af and cast
   * it to PixieFrame.
   */
  public PixieEffectsPanel(ApplicationFrame af, DocumentManager doc, SelectionModel selectionModel) {

    super(af);
    this.af = af;
    this.doc = doc;
    this.selectionModel = selectionModel;

    init();
  }

  /**
   * Casting to PixieFrame means this panel works only inside a PixieFrame. Sounds are stopped
   * before the superclass prepares the filter.
   */
  protected void prepForFilter() {

    ((PixieFrame) af).stopSounds();
    super.prepForFilter();

  }

  /**
   * Hands back the frame's own action set, so all panels of one frame share the same action
   * objects.
   */
  protected ImageBlenderActions getActions() {

    return ((PixieFrame) af).actions;

  }

  /**
   * A null fxMosaic is the signal that no effect action exists yet, so the actions are made once
   * per action set and reused afterwards. The labels, though, are made again on every call.
   */
  protected void initActions() {

    actions = getActions();

    if (actions.fxMosaic == null) {

      // Create the effects actions
      actions.fxMosaic = actions.makeAction("fxMosaic", "ib/resources/ib3_effect_icons/artistic/fxMosaic.jpg");
      actions.fxOilPaint = actions.makeAction("fxOilPaint", "ib/resources/ib3_effect_icons/artistic/fxOilPaint.jpg");

      actions.fxCool3D = actions.makeAction("fxCool3D", "ib/resources/ib3_effect_icons/distort/fxCool3D.png");
      actions.fxCoolEdge = actions.makeAction("fxCoolEdge", "ib/resources/ib3_effect_icons/distort/fxCoolEdge.png");

      actions.fxWaterColor = actions.makeAction("fxWaterColor", "ib/resources/ib3_effect_icons/artistic/fxWaterColor.jpg");
      actions.fxExplode = actions.makeAction("fxExplode", "ib/resources/ib3_effect_icons/distort/fxExplode.jpg");
      actions.fxPageCurl = actions.makeAction("fxPageCurl", "ib/resources/ib3_effect_icons/distort/fxPageCurl.png");
      actions.fxPinch = actions.makeAction("fxPinch", "ib/resources/ib3_effect_icons/distort/fxPinch.jpg");
      actions.fxRipple = actions.makeAction("fxRipple", "ib/resources/ib3_effect_icons/distort/fxRipple.jpg");
      actions.fxSwirl = actions.makeAction("fxSwirl", "ib/resources/ib3_effect_icons/distort/fxSwirl.jpg");

      actions.fxBlur = actions.makeAction("fxBlur", "ib/resources/ib3_effect_icons/photo/fxBlur.jpg");
      actions.fxBrightness = actions.makeAction("fxBrightness", "ib/resources/ib3_effect_icons/enhance/fxBrightness.jpg");      
      // The HSL action uses the hue icon and is later shown through the fxHue label.
      actions.fxHSL = actions.makeAction("fxHSL", "ib/resources/ib3_effect_icons/enhance/fxHue.jpg");
      actions.fxGrayscale = actions.makeAction("fxGrayscale", "ib/resources/ib3_effect_icons/photo/fxGrayscale.jpg");
      actions.fxLensFlare = actions.makeAction("fxLensFlare", "ib/resources/ib3_effect_icons/photo/fxLensFlare.jpg");
      actions.fxMotionBlur = actions.makeAction("fxMotionBlur", "ib/resources/ib3_effect_icons/photo/fxMotionBlur.jpg");
      actions.fxRedEyeReduction = actions.makeAction("fxRedEyeReduction", "ib/resources/ib3_effect_icons/photo/fxRedEye.jpg");
      actions.fxSepia = actions.makeAction("fxSepia", "ib/resources/ib3_effect_icons/photo/fxSepia.jpg");

    }

    // Create labels
    fxMosaic = createLabel(actions.fxMosaic);
    fxOilPaint = createLabel(actions.fxOilPaint);
    fxWaterColor = createLabel(actions.fxWaterColor);
    fxCool3D = createLabel(actions.fxCool3D);
    fxCoolEdge = createLabel(actions.fxCoolEdge);
    fxExplode = createLabel(actions.fxExplode);
    fxPageCurl = createLabel(actions.fxPageCurl);
    fxPinch = createLabel(actions.fxPinch);
    fxRipple = createLabel(actions.fxRipple);
    fxSwirl = createLabel(actions.fxSwirl);
    fxBrightness = createLabel(actions.fxBrightness);
    fxHue = createLabel(actions.fxHSL);
    fxBlur = createLabel(actions.fxBlur);
    fxGrayscale = createLabel(actions.fxGrayscale);
    fxLensFlare = createLabel(actions.fxLensFlare);
    fxMotionBlur = createLabel(actions.fxMotionBlur);
    fxRedEyeReduction = createLabel(actions.fxRedEyeReduction);
    fxSepia = createLabel(actions.fxSepia);

    // Passing null fills the list and records no directory.
    updateLabel(null);

  }

  public boolean showNavigationControls() {

    return false;

  }

  /**
   * The directory is only stored; it does not change which labels are listed. The model is cleared
   * and refilled with eighteen labels in a fixed order: the artistic and distort effects, then
   * brightness and hue, then the photo effects.
   */
  protected void updateLabel(String directory) {

    int p=0;

    try {

      Vector elements = new Vector();

      elements.add(fxMosaic);
      elements.add(fxOilPaint);

      elements.add(fxWaterColor);

      elements.add(fxCool3D);
      elements.add(fxCoolEdge);
      elements.add(fxExplode);
      elements.add(fxPageCurl);
      elements.add(fxPinch);
      elements.add(fxRipple);
      elements.add(fxSwirl);
     
      elements.add(fxBrightness);
      elements.add(fxHue);
      
      elements.add(fxBlur);
      elements.add(fxGrayscale);
      elements.add(fxLensFlare);
      elements.add(fxMotionBlur);
      elements.add(fxRedEyeReduction);
      elements.add(fxSepia);

      // Clearing first means a second call replaces the entries rather than adding duplicates.
      model.removeAllElements();
      model.addAll(elements.toArray());

    }

    catch (Exception e) {
      e.printStackTrace();
    }

    // The icon size is reset on each refresh, whether or not filling the list succeeded.
    this.setListIconSize(DEFAULT_ICON_SIZE);

    currentDirectory = directory;

  }

}
