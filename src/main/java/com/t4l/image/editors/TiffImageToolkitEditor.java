/*
 * Provides the TIFF export settings editor, which holds print width, height, units, resolution and
 * constrain-proportions state. It shows that state in a lazily created SimplePanel and stores it
 * in PreferenceManager.roaming. setPaintable records the source's size and resolution. updatePanel
 * then loads saved preferences, or defaults derived from that size, into the editor fields and the
 * panel's controls. User edits go through SimplePanelChangeListener and SimplePanelItemListener,
 * which write back into the editor's package-level fields while validateInput enforces size limits
 * per resolution. getSettings writes the state back to preferences, and calculateFileSize
 * estimates the output size from it at three bytes per pixel.
 */
package com.t4l.image.editors;

import com.t4l.awt.Paintable;
import com.t4l.editor.Editor;
import com.t4l.image.ImageToolkit;
import com.t4l.image.TiffImageToolkit;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FloatPanel;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.event.ChangeListener;

/**
 * Editor for TiffImageToolkit. You can get a simple editor panel by invoking
 * getSimplePanel().
 */
public class TiffImageToolkitEditor extends AbstractToolkitEditor {

  /**
   * Dots-per-inch values the resolution item listener stores in printres, assigned to list
   * positions 0 to 3 in descending order.
   */
  protected final static int RESOLUTION_HIGHEST_DPI = 600;

  protected final static int RESOLUTION_HIGH_DPI = 300;

  protected final static int RESOLUTION_MED_DPI = 150;

  protected final static int RESOLUTION_LOW_DPI = 72;

  protected final static int RESOLUTION_HIGHEST_DPCM = 200;

  protected final static int RESOLUTION_HIGH_DPCM = 120;

  protected final static int RESOLUTION_MED_DPCM = 60;

  protected final static int RESOLUTION_LOW_DPCM = 28;

  /**
   * Positions in the resolution combo box, from finest to coarsest; limitResolution relies on a
   * smaller index meaning a finer resolution.
   */
  protected final static int RESOLUTION_HIGHEST_INDEX = 0;

  protected final static int RESOLUTION_HIGH_INDEX = 1;

  protected final static int RESOLUTION_MED_INDEX = 2;

  protected final static int RESOLUTION_LOW_INDEX = 3;

  /**
   * Largest print width and height, in inches, allowed at each DPI; validateInput checks the
   * dialog's width and height against them.
   */
  protected final static double RESOLUTION_HIGHEST_DPI_MAX_WIDTH = 10.11;

  protected final static double RESOLUTION_HIGHEST_DPI_MAX_HEIGHT = 8.33;

  protected final static double RESOLUTION_HIGH_DPI_MAX_WIDTH = 21.11;

  protected final static double RESOLUTION_HIGH_DPI_MAX_HEIGHT = 15.83;

  protected final static double RESOLUTION_MED_DPI_MAX_WIDTH = 43.11;

  protected final static double RESOLUTION_MED_DPI_MAX_HEIGHT = 32.33;

  protected final static double RESOLUTION_LOW_DPI_MAX_WIDTH = 91.11;

  protected final static double RESOLUTION_LOW_DPI_MAX_HEIGHT = 68.33;

  /**
   * Centimetre limits, checked by validateInput when the units box shows CMS.
   */
  protected final static double RESOLUTION_HIGHEST_DPCM_MAX_WIDTH = 32.68;

  protected final static double RESOLUTION_HIGHEST_DPCM_MAX_HEIGHT = 24.51;

  protected final static double RESOLUTION_HIGH_DPCM_MAX_WIDTH = 54.68;

  protected final static double RESOLUTION_HIGH_DPCM_MAX_HEIGHT = 41.14;

  protected final static double RESOLUTION_MED_DPCM_MAX_WIDTH = 109.68;

  protected final static double RESOLUTION_MED_DPCM_MAX_HEIGHT = 102.41;

  protected final static double RESOLUTION_LOW_DPCM_MAX_WIDTH = 234.68;

  protected final static double RESOLUTION_LOW_DPCM_MAX_HEIGHT = 228.41;

  // Localized STRINGS

  String TITLE = "TIF";

  String DESC = ImageToolkitEditor.strings.getString(
          "ImageToolkitEditor.TIFFDescription");

  String PRINTING = ImageToolkitEditor.strings.getString(
          "ImageToolkitEditor.PrintingSizeLabel");

  String WIDTHLABEL = ImageToolkitEditor.strings.getString(
          "ImageToolkitEditor.WidthLabel");

  String HEIGHTLABEL = ImageToolkitEditor.strings.getString(
          "ImageToolkitEditor.HeightLabel");

  String UNITS = ImageToolkitEditor.strings.getString(
          "ImageToolkitEditor.UnitsLabel");

  /**
   * INCHES and CMS are both the units box items and the values the listeners and validateInput
   * compare with ==, so dimunits matches them only when it holds these same instances.
   */
  String INCHES = ImageToolkitEditor.strings.getString(
          "ImageToolkitEditor.InchesLabel");

  String CMS = ImageToolkitEditor.strings.getString(
          "ImageToolkitEditor.CentimeterLabel");

  String DPI = ImageToolkitEditor.strings.getString(
          "ImageToolkitEditor.DotsPerInchLabel");

  String DPCM = ImageToolkitEditor.strings.getString(
          "ImageToolkitEditor.DotsPerCentimeterLabel");

  String RESOLTION = ImageToolkitEditor.strings.getString(
          "ImageToolkitEditor.ResolutionLabel");

  String CONSTRAIN = ImageToolkitEditor.strings.getString(
          "ImageToolkitEditor.ConstrainProportionsLabel");

  /**
   * Shown in the panel's red error area by validateInput and limitResolution when showError is
   * true.
   */
  protected final String DIMENSIONS_TOO_SMALL = ImageToolkitEditor.strings.
          getString("ImageToolkitEditor.DimensionsTooSmallError");

  protected final String DIMENSIONS_TOO_LARGE = ImageToolkitEditor.strings.
          getString("ImageToolkitEditor.DimensionsTooLargeError");

  protected final String DIMENSIONS_TOO_LARGE_FOR_RES = ImageToolkitEditor.
          strings.getString("ImageToolkitEditor.DimensionsTooLargeForResError");

  ImageToolkit toolkit;

  /**
   * Saved by getSettings under the preview key; updatePanel does not read it back.
   */
  boolean previewMode = false;

  Paintable paintable = null;

  /**
   * Shared by both size fields; shows up to three fractional digits.
   */
  DecimalFormat formatter = new DecimalFormat("#.###");

  /**
   * Upper bound the change listener clamps typed width and height to; the size fields are built
   * with the same 3000 limit.
   */
  int maxWidth = 3000;

  int maxHeight = 3000;

  /**
   * Creates a TiffImageToolkitEditor with TiffImageToolkit
   *
   * @param toolkit TiffImageToolkit
   */
  public TiffImageToolkitEditor(ImageToolkit toolkit) {
    this.toolkit = toolkit;
  }

  public Object clone() throws CloneNotSupportedException {
    // A fresh editor that shares the toolkit; print state, paintable and panel are not carried
    // over.
    return new TiffImageToolkitEditor(toolkit);
  }

  public String getTitle() {
    return TITLE;
  }

  public String getDescription() {
    return DESC;
  }

  public void setToolkit(ImageToolkit toolkit) {
    this.toolkit = toolkit;
  }

  public ImageToolkit getToolkit() {
    return toolkit;
  }

  /**
   * A negative value means unset; updatePanel replaces it with orgResolution.
   */
  double printres = -1;

  /**
   * Print width and height are in the unit named by dimunits; the units listener rescales them
   * when that unit changes.
   */
  double printwidth;

  double printheight;

  /**
   * When true, editing one dimension recomputes the other from orgHeight / orgWidth.
   */
  boolean proportions = true;

  String dimunits;

  String resunits;

  /**
   * Guard shared by both listeners and updatePanel: while it is true, listener callbacks return at
   * once, so programmatic updates to the controls are not treated as user edits.
   */
  boolean adjustingValues = false;

  SimplePanel simplePanel;

  /**
   * Zero until setPaintable supplies a size; updatePanel then substitutes 612 × 792.
   */
  double orgHeight = 0;

  double orgWidth = 0;

  /**
   * Used only when printres is negative after the preferences are read.
   */
  double orgResolution = 72;

  // INNER PANEL CLASS //
  static class SimplePanel extends JPanel {

    FloatPanel widthField;

    FloatPanel heightField;

    JComboBox resolutions;

    /**
     * Resolution labels for inches and for centimetres, in the index order of the
     * RESOLUTION_*_INDEX constants.
     */
    String[] standardRes;

    String[] metricRes;

    JComboBox units;

    JCheckBox constrain;

    JTextArea description;

    JSeparator separator;

    /**
     * Red, read-only text area that validateInput fills and the listeners clear at the start of
     * each event.
     */
    JTextArea errorMessage;

    boolean showDescription;

    ChangeListener changeListener;

    ItemListener itemListener;

    final TiffImageToolkitEditor editor;

    public boolean isShowDescription() {
      return showDescription;
    }

    public void setShowDescription(boolean showDescription) {
      this.showDescription = showDescription;
      // The description and its separator are shown or hidden together.
      description.setVisible(showDescription);
      separator.setVisible(showDescription);

    }

    protected void setErrorMessage(String message) {
      errorMessage.setText(message);

    }

    /**
     * Used to validate the dialog input.
     * @param showError if true an error message will be displayed for any invalid entries
     * @return true if any changes were necessary
     */
    protected boolean validateInput(boolean showError) {
      // The typed values are read once here; the size ladder below rereads the fields, because the
      // too-small branch may already have restored them.
      float newWidth = widthField.getFloat();
      float newHeight = heightField.getFloat();
      boolean madeChange = false;
      // A width below 0.1 or a height below 0.01 puts the last accepted printwidth and printheight
      // back into the fields.
      if ((newWidth < 0.1) || (newHeight < 0.01)) {
        widthField.setFloat((float) editor.printwidth);
        heightField.setFloat((float) editor.printheight);
        if (showError) {
          setErrorMessage(editor.DIMENSIONS_TOO_SMALL);
        }
        madeChange = true;
      }
      // Above the coarsest limit the entry is rejected; otherwise the first limit crossed caps the
      // resolution; e.g. a 30 in width exceeds 21.11 but not 43.11, so the resolution is capped at
      // index 2 (150 DPI).
      if (units.getSelectedItem() == editor.INCHES) {
        if ((newWidth > RESOLUTION_LOW_DPI_MAX_WIDTH) || (newHeight > RESOLUTION_LOW_DPI_MAX_HEIGHT)) {
          heightField.setFloat((float) editor.printheight);
          widthField.setFloat((float) editor.printwidth);
          if (showError) {
            setErrorMessage(editor.DIMENSIONS_TOO_LARGE);
          }
          madeChange = true;
        }
        else if ((widthField.getFloat() > RESOLUTION_MED_DPI_MAX_WIDTH) ||
                 (heightField.getFloat() > RESOLUTION_MED_DPI_MAX_HEIGHT)) {
          // With the short-circuit, limitResolution runs only if the too-small branch made no
          // change.
          madeChange = madeChange ||
              limitResolution(RESOLUTION_LOW_INDEX, showError);
        }
        else if ((widthField.getFloat() > RESOLUTION_HIGH_DPI_MAX_WIDTH) ||
                 (heightField.getFloat() > RESOLUTION_HIGH_DPI_MAX_HEIGHT)) {
          madeChange = madeChange ||
              limitResolution(RESOLUTION_MED_INDEX, showError);
        }
        else if ((widthField.getFloat() > RESOLUTION_HIGHEST_DPI_MAX_WIDTH) ||
                 (heightField.getFloat() > RESOLUTION_HIGHEST_DPI_MAX_HEIGHT)) {
          madeChange = madeChange ||
              limitResolution(RESOLUTION_HIGH_INDEX, showError);
        }
      }
      else if (units.getSelectedItem() == editor.CMS) {
        // The same ladder, using the centimetre limits.
        if ((newWidth > RESOLUTION_LOW_DPCM_MAX_WIDTH) || (newHeight > RESOLUTION_LOW_DPCM_MAX_HEIGHT)) {
          heightField.setFloat((float) editor.printheight);
          widthField.setFloat((float) editor.printwidth);
          if (showError) {
            setErrorMessage(editor.DIMENSIONS_TOO_LARGE);
          }
          madeChange = true;
        }
        else if ((widthField.getFloat() > RESOLUTION_MED_DPCM_MAX_WIDTH) ||
                 (heightField.getFloat() > RESOLUTION_MED_DPCM_MAX_HEIGHT)) {
          madeChange = madeChange ||
              limitResolution(RESOLUTION_LOW_INDEX, showError);
        }
        else if ((widthField.getFloat() > RESOLUTION_HIGH_DPCM_MAX_WIDTH) ||
                 (heightField.getFloat() > RESOLUTION_HIGH_DPCM_MAX_HEIGHT)) {
          madeChange = madeChange ||
              limitResolution(RESOLUTION_MED_INDEX, showError);
        }
        else if ((widthField.getFloat() > RESOLUTION_HIGHEST_DPCM_MAX_WIDTH) ||
                 (heightField.getFloat() > RESOLUTION_HIGHEST_DPCM_MAX_HEIGHT)) {
          madeChange = madeChange ||
              limitResolution(RESOLUTION_HIGH_INDEX, showError);
        }

      }
      return madeChange;
    }

    private boolean limitResolution(int maximumResolutionIndex,
                                    boolean showError) {
      // Only a selection finer than the cap is lowered; e.g. with the cap at index 2, a selection
      // of 0 or 1 becomes 2, and 3 stays.
      if (resolutions.getSelectedIndex() < maximumResolutionIndex) {
        if (showError) {
          setErrorMessage(editor.DIMENSIONS_TOO_LARGE_FOR_RES);
        }
        // This fires the item listener, which returns at once when the caller holds
        // adjustingValues, as both listeners do.
        resolutions.setSelectedIndex(maximumResolutionIndex);
        return true;
      }
      return false;
    }

    final void addComboBoxItems(JComboBox b, String[] s) {
      // Replacing the items clears the selection, so callers save and restore the selected index
      // around this call.
      b.removeAllItems();
      for (int i = 0; i < s.length; i++) {
        b.addItem(s[i]);
      }

    }

    public SimplePanel(TiffImageToolkitEditor editor) {
      super(new java.awt.GridBagLayout());
      this.editor = editor;

      // The 3000 upper bound matches editor.maxWidth and maxHeight.
      widthField = new FloatPanel(8, 0.0f, 3000f);
      heightField = new FloatPanel(8, 0.0f, 3000f);
      resolutions = new JComboBox();

      // Labels in index order 0 to 3, matching RESOLUTION_*_INDEX and the DPI values the item
      // listener assigns.
      standardRes = new String[] {
          new StringBuffer("600 ").append(editor.DPI).toString(),
          new StringBuffer("300 ").append(editor.DPI).toString(),
          new StringBuffer("150 ").append(editor.DPI).toString(),
          new StringBuffer("72 ").append(editor.DPI).toString()};
      metricRes = new String[] {
          new StringBuffer("200 ").append(editor.DPCM).toString(),
          new StringBuffer("120 ").append(editor.DPCM).toString(),
          new StringBuffer("60 ").append(editor.DPCM).toString(),
          new StringBuffer("28 ").append(editor.DPCM).toString()};
      units = new JComboBox();
      constrain = new JCheckBox(editor.CONSTRAIN);
      errorMessage = new JTextArea();
      showDescription = true;
      changeListener = new SimplePanelChangeListener(this);
      itemListener = new SimplePanelItemListener(this);

      JLabel printingLabel = new JLabel(editor.PRINTING);
      JLabel unitsLabel = new JLabel(editor.UNITS);
      JLabel widthLabel = new JLabel(editor.WIDTHLABEL);
      JLabel heightLabel = new JLabel(editor.HEIGHTLABEL);
      // Items are added before the listener is attached, so filling the box fires no listener.
      units.addItem(editor.INCHES);
      units.addItem(editor.CMS);
      units.addItemListener(itemListener);
      // The initial state is set before the change listener is attached to the box.
      constrain.setSelected(editor.proportions);
      JLabel resolutionLabel = new JLabel(editor.RESOLTION);
      addComboBoxItems(resolutions, standardRes);
      resolutions.addItemListener(itemListener);
      widthField.setNumberFormat(editor.formatter);
      heightField.setNumberFormat(editor.formatter);
      widthField.addChangeListener(changeListener);
      heightField.addChangeListener(changeListener);
      constrain.addChangeListener(changeListener);
      description = new JTextArea(editor.DESC);
      description.setLineWrap(true);
      description.setWrapStyleWord(true);
      description.setOpaque(false);
      description.setEditable(false);
      Font font = new Font("Dialog", Font.PLAIN, 12);
      // The font size comes from the dialog.font.size preference, with 12 as the default.
      font = font.deriveFont(PreferenceManager.roaming.getFloat("dialog.font.size",
              12.0f));
      description.setFont(font);

      errorMessage.setLineWrap(true);
      errorMessage.setWrapStyleWord(true);
      errorMessage.setOpaque(false);
      errorMessage.setEditable(false);
      font = new Font("Dialog", Font.PLAIN, 12);
      font = font.deriveFont(PreferenceManager.roaming.getFloat("dialog.font.size",
              12.0f));
      errorMessage.setFont(font);
      errorMessage.setForeground(Color.RED);
      Insets normalInsets = Editor.normalInsets;
      Insets separatorInsets = new Insets(5, 0, 15, 0);
      separator = new JSeparator(javax.swing.SwingConstants.HORIZONTAL);
      // Rows 0 and 1 hold the description and separator across both columns; after that, labels
      // sit right-aligned in column 0 and their controls left-aligned in column 1.
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = gbc.WEST;
      gbc.fill = gbc.HORIZONTAL;
      gbc.gridheight = 1;
      gbc.gridwidth = 2;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = normalInsets;
      gbc.ipadx = 0;
      gbc.ipady = 0;
      gbc.weightx = 1;
      gbc.weighty = 0;
      add(description, gbc);
      gbc.insets = separatorInsets;
      ++gbc.gridy;
      add(separator, gbc);
      gbc.gridx = 0;
      ++gbc.gridy;
      gbc.weightx = 0;
      gbc.weighty = 0;
      gbc.insets = normalInsets;
      gbc.anchor = gbc.WEST;
      gbc.fill = gbc.NONE;
      add(printingLabel, gbc);
      gbc.gridwidth = 1;
      ++gbc.gridy;
      gbc.anchor = gbc.EAST;
      add(unitsLabel, gbc);
      gbc.gridx = 1;
      gbc.anchor = gbc.WEST;
      add(units, gbc);
      gbc.gridx = 0;
      ++gbc.gridy;
      gbc.anchor = gbc.EAST;
      add(widthLabel, gbc);
      gbc.gridx = 1;
      gbc.anchor = gbc.WEST;
      add(widthField, gbc);
      gbc.anchor = gbc.EAST;
      gbc.gridx = 0;
      ++gbc.gridy;
      add(heightLabel, gbc);
      ++gbc.gridx;
      gbc.anchor = gbc.WEST;
      add(heightField, gbc);
      gbc.gridx = 0;
      ++gbc.gridy;
      gbc.anchor = gbc.EAST;
      add(resolutionLabel, gbc);
      gbc.gridx = 1;
      gbc.anchor = gbc.WEST;
      add(resolutions, gbc);
      gbc.gridx = 0;
      ++gbc.gridy;
      gbc.gridwidth = 2;
      add(constrain, gbc);
      gbc.gridx = 0;
      ++gbc.gridy;
      gbc.weightx = 1.0;
      gbc.weighty = 0;
      gbc.anchor = gbc.WEST;
      gbc.fill = gbc.HORIZONTAL;
      add(errorMessage, gbc);
      gbc.gridx = 0;
      gbc.anchor = gbc.CENTER;
      ++gbc.gridy;
      gbc.weighty = 1.0;
      add(new JPanel(), gbc); // filler taking up the remaining vertical space
      units.setToolTipText(ImageToolkitEditor.strings.getString(
              "TiffImageToolkitEditor.UnitsTip"));
      widthField.setToolTipText(ImageToolkitEditor.strings.getString(
              "TiffImageToolkitEditor.WidthTip"));
      heightField.setToolTipText(ImageToolkitEditor.strings.getString(
              "TiffImageToolkitEditor.HeightTip"));
      resolutions.setToolTipText(ImageToolkitEditor.strings.getString(
              "TiffImageToolkitEditor.ResolutionTip"));
      constrain.setToolTipText(ImageToolkitEditor.strings.getString(
              "TiffImageToolkitEditor.ContrainTip"));
    }

    public void updatePanel() {
      // Held for the whole refresh, so setting fields and selections here does not run the
      // listeners.
      editor.adjustingValues = true;
      if (editor.orgWidth == 0) {
        editor.orgWidth = 612; //8.5 by default inches
      }
      if (editor.orgHeight == 0) {
        editor.orgHeight = 792; //11 inches by default
      }
      editor.printres = PreferenceManager.roaming.getFloat(new StringBuffer(
              "tiffimagetoolkit.").append(TiffImageToolkit.TIFF_RESOLUTION).
              toString(), 72f);
      // With no saved width, the default is pixel width over resolution, e.g. 612 / 72 = 8.5,
      // giving the source size in inches.
      editor.printwidth = PreferenceManager.roaming.getFloat(new StringBuffer(
              "tiffimagetoolkit.").append(TiffImageToolkit.TIFF_WIDTH).toString(),
              (float) (editor.orgWidth / editor.printres));
      editor.printheight = PreferenceManager.roaming.getFloat(new StringBuffer(
              "tiffimagetoolkit.").append(TiffImageToolkit.TIFF_HEIGHT).
              toString(),
              (float) (editor.orgHeight / editor.printres));
      editor.dimunits = PreferenceManager.roaming.getString(new StringBuffer(
              "tiffimagetoolkit.").append(TiffImageToolkit.TIFF_DIMENSION_UNIT).
              toString(), editor.INCHES);
      editor.resunits = PreferenceManager.roaming.getString(new StringBuffer(
              "tiffimagetoolkit.").append(TiffImageToolkit.TIFF_RESOLUTION_UNIT).
              toString(), editor.INCHES);
      editor.proportions = PreferenceManager.roaming.getBoolean("tiffimagetoolkit.contrainproportions",
              true);

      widthField.setFloat((float) editor.printwidth);
      heightField.setFloat((float) editor.printheight);
      // Falls back to the source resolution when the stored value is negative.
      if (editor.printres < 0) {
        editor.printres = editor.orgResolution;
      }

      // Any value other than 150, 300 or 600, such as 96, selects the lowest entry (index 3),
      // while printres keeps its value.
      switch ((int) editor.printres) {
        case RESOLUTION_MED_DPI:
          resolutions.setSelectedIndex(RESOLUTION_MED_INDEX);
          break;
        case RESOLUTION_HIGH_DPI:
          resolutions.setSelectedIndex(RESOLUTION_HIGH_INDEX);
          break;
        case RESOLUTION_HIGHEST_DPI:
          resolutions.setSelectedIndex(RESOLUTION_HIGHEST_INDEX);
          break;
        default:
          resolutions.setSelectedIndex(RESOLUTION_LOW_INDEX);
      }
      units.setSelectedItem(editor.dimunits);
      // Saved before the list is swapped for the current unit, then restored, because the swap
      // clears the selection.
      int selindex = resolutions.getSelectedIndex();

      if (editor.dimunits == editor.INCHES) {
        addComboBoxItems(resolutions, standardRes);
      }
      else if (editor.dimunits == editor.CMS) {
        addComboBoxItems(resolutions, metricRes);
      }
      resolutions.setSelectedIndex(selindex);
      constrain.setSelected(editor.proportions);
      editor.adjustingValues = false;
    }

  }

  /**
   * Tests whether the current file type matches this editor's title.
   *
   * @return true if the file type is this editor's title
   */
  public boolean shouldShow() {
    Object obj = getFileType();

    return ( ( (String) obj).equals(getTitle()));
  }

  public JPanel getPanel() {
    // Created once and shared with getSimplePanel, so both methods return the same instance.
    if (simplePanel == null) {
      simplePanel = new SimplePanel(this);
    }
    return simplePanel;
  }

  public JPanel getSimplePanel() {
    if (simplePanel == null) {
      simplePanel = new SimplePanel(this);
    }
    // Hides the description on the shared panel; getPanel does not show it again.
    simplePanel.setShowDescription(false);
    return simplePanel;
  }

  public void updatePanel() {
    // getPanel or getSimplePanel must have been called first, because simplePanel is created only
    // there.
    simplePanel.updatePanel();
  }

  public Object getSettings() {
    // Each value is stored under a "tiffimagetoolkit." key; updatePanel reads the same keys back,
    // except the preview flag.
    PreferenceManager.roaming.setBoolean(new StringBuffer("tiffimagetoolkit.").
                                         append(TiffImageToolkit.TIFF_PREVIEW).
                                         toString(), previewMode);
    PreferenceManager.roaming.setFloat(new StringBuffer("tiffimagetoolkit.").
                                       append(TiffImageToolkit.TIFF_WIDTH).
                                       toString(), (float) printwidth);
    PreferenceManager.roaming.setFloat(new StringBuffer("tiffimagetoolkit.").
                                       append(TiffImageToolkit.TIFF_HEIGHT).
                                       toString(), (float) printheight);
    PreferenceManager.roaming.setString(new StringBuffer("tiffimagetoolkit.").
            append(TiffImageToolkit.TIFF_DIMENSION_UNIT).
            toString(), dimunits);
    PreferenceManager.roaming.setFloat(new StringBuffer("tiffimagetoolkit.").
                                       append(TiffImageToolkit.TIFF_RESOLUTION).
                                       toString(), (float) printres);
    PreferenceManager.roaming.setString(new StringBuffer("tiffimagetoolkit.").
                                        append(TiffImageToolkit.
                                               TIFF_RESOLUTION_UNIT).
                                        toString(), resunits);
    PreferenceManager.roaming.setBoolean(
            "tiffimagetoolkit.contrainproportions", proportions);

    // The returned value is the common key prefix, not the settings themselves.
    return "tiffimagetoolkit";
  }

  /**
   * Sets whether the TIFF is to be written as a preview.
   * @param mode boolean true if this is to be a preview
   */
  public void setPreviewMode(boolean mode) {
    previewMode = mode;

  }

  /**
   * Sets the paintable and takes its width and height (and, for a
   * VisualCanvas, its resolution) as the original values.
   * @param paintable Paintable
   */
  public void setPaintable(Paintable paintable) {
    this.paintable = paintable;
    // A null paintable leaves the previous original size and resolution in place.
    if (paintable != null) {
      orgWidth = paintable.getWidth();
      orgHeight = paintable.getHeight();
      if (paintable instanceof VisualCanvas) {
        // The canvas resolution is truncated to a whole number.
        orgResolution = (int) ( ( (VisualCanvas) paintable).getResolution());
      }
    }
  }

  /**
   * Calculates the size of the written file.
   *
   * @return int
   */
  public int calculateFileSize() {
    float width = (float) printwidth;
    float height = (float) printheight;
    float dpi = (float) printres;
    float cdepth = 3f; // assumes 3 bytes per pixel
    // Centimetres are converted to inches; the resolution is already stored in dots per inch.
    if (dimunits.equals(TiffImageToolkit.TIFF_UNIT_CM)) {
      width = (float) (printwidth * 0.393700787);
      height = (float) (printheight * 0.393700787);
      dpi = (float) printres;
    }
    // e.g. 8.5 × 11 in at 72 DPI gives 612 × 792 pixels, and at 3 bytes each the result is
    // 1,454,112.
    float pixWidth = width * dpi;
    float pixHeight = height * dpi;
    float fileSize = pixWidth * pixHeight * cdepth;
    // The cast drops the fractional part of the product.
    return (int) fileSize;
  }

}
