package com.t4l.qt;

import com.t4l.UserCancelledException;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FloatSlider;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.vr.QTVRInstance;

/**
 * Implementation of QTMovieAdjuster for QTVR files.
 * This class allows the user to configure a rotating VR
 * scene as though it were a QuickTime movie.<br/><br/>
 *
 * The user can pick the following:<br/>
 *
 * <ul>
 * <li>The number of frames per second to import
 * <li>A starting angle for the scene to start.
 * <li>How long one loop around the scene lasts.
 * <li>How many loops to generate.
 * <li>The direction of the spinning.
 * </ul>
 **/
public class QTVRAdjuster implements QTMovieAdjuster
{

    /**
     * The QTVR Instance.
     **/
    QTVRInstance qtvr;

    /**
     * A flag that tells us which way
     * we are going.
     **/
    int magnification = 1;

    /**
     * The simple Dialog.
     **/
    VRDialog vrDialog = null;

    /**
     * How much to offset the pan
     * angle by prior to applying
     * any of our changes?
     **/
    float startingAngle = 0;

    /**
     * How many seconds to spend going around the loop
     * once.
     **/
    float period = 60;

    /**
     * How many loops to generate?
     **/
    int loopCount = 1;

    /**
     * How many frames per second?
     **/
    int fps = 24;

    /**
     * The constructor.
     **/
    public QTVRAdjuster(QTVRInstance i)
    {
        qtvr = i;
    }

    /**
     * Shows the settings dialog first, so the frame count reflects the user's choices; a cancel
     * throws UserCancelledException out of this method before any times are built.
     */
    public List getInterestingTimes(int ts, int duration)
    {
        doDialog(null);

        Vector times = new Vector();

        int timeInterval = ts;
        
        // Period is stored in seconds, so this is frames per second times total seconds: 24 fps, 2
        // loops, 60 s gives 2880 frames.
        float maxI = fps * loopCount * period;

        // The bound is a float, so a fractional frame count is rounded up; 47.5 still yields 48
        // entries.
        for (int i = 0; i < maxI; ++i)
        {
            // Adds half before the int cast to round to the nearest time unit: with ts 600 and 24
            // fps, frame 1 maps to 25.
            int time = (int) (i * (float) timeInterval / fps + 0.5f);

            times.add(new Integer(time));
        }

        return times;
    }

    /**
     * The pan angle is a linear function of progress through the movie, so the same time value
     * always gives the same view.
     */
    public void adjustMovie(MovieController ctlr, Movie m, int curTimeValue, int maxTimeValue,
                            int timeScale) throws Exception
    {
        float thisPercent = (curTimeValue) / (float) maxTimeValue;

        // Progress 0.5 with 2 loops and rightward spin gives 360 degrees; magnification of -1
        // mirrors the sweep for leftward spin.
        float pan = (thisPercent * 360) * loopCount * magnification;

        // The starting offset is added after scaling, so it shifts every frame equally and is not
        // multiplied by the loop count.
        pan += startingAngle;

        qtvr.setPanAngle(pan);

        // Redraws the movie so the new pan angle is visible before the frame is captured.
        m.update();
    }

    protected void finalize()
    {
        if (vrDialog != null)
        {
            vrDialog.dispose();
        }
    }

    /**
     * The dialog is built once and reused, so a later call shows the previous choices; the frame
     * passed on later calls is ignored.
     */
    public void doDialog(JFrame fram)
    {
        if (vrDialog == null)
        {
            vrDialog = new VRDialog(this,fram);
        }
        // The dialog is modal, so this blocks until OK or Cancel closes it.
        vrDialog.show();
    }

    /**
     * Frames are reported as fully opaque.
     */
    public int getMinimumAlpha() {
        return 255;
    }

    /**
     * Modal settings dialog that copies the chosen values into the parent adjuster only when OK is
     * pressed.
     */
    static class VRDialog extends JDialog
    {

        /**
         * Use this slider to control the overall FPS of the animation.
         **/
        FloatSlider fpsSlider;

        /**
         * Use this slider to pick the starting angle.
         **/
        FloatSlider angleSlider;

        /**
         * How many minutes to go around the loop once.
         **/
        FloatSlider periodSlider;

        /**
         * How many times to go around the loop?
         **/
        JComboBox loopCount;

        /**
         * Use this button to control which direction the
         * animation is going in.
         **/
        JRadioButton rightRadio;

        /**
         * Use this button to control which direction the
         * animation is going in.
         **/
        JRadioButton leftRadio;

        /**
         * Use this button to let the dialog know
         * that they're done with the dialog.
         **/
        JButton okButton;

        /**
         * Use this button if you really want to cancel the thing
         **/
        JButton cancelButton;

        /**
         * A flag so I can know if i am cancelled.
         **/
        boolean cancelled = false;

        /**
         * The FPS Label.
         **/
        JLabel fpsLabel = new JLabel("24 Frames Per Second");

        /**
         * The angle label.
         **/
        JLabel angleLabel = new JLabel("0 Degrees");

        /**
         * The period label.
         **/
        JLabel periodLabel = new JLabel("1 Minute Per Loop");

        /**
         * The parent adjuster
         **/
        final QTVRAdjuster adjuster;

        /**
         * The constructor.
         *
         * @param parent The parent adjuster.
         * @param frm The frame above me.
         **/
        public VRDialog(QTVRAdjuster parent, JFrame frm)
        {
            super(frm, "QuickTime Object", true);

            adjuster = parent;

            // Each slider updates its label only when the value actually changes, so setting the
            // current value again leaves the label untouched.
            fpsSlider = new FloatSlider(SwingConstants.HORIZONTAL, 1, 30, 24)
            {
                public void setValue(int i)
                {
                    if (i != getValue())
                    {
                        // Singular wording for exactly one frame.
                        if (i == 1)
                        {
                            fpsLabel.setText("1 Frame Per Second");
                        } else
                        {
                            fpsLabel.setText(i + " Frames Per Second");
                        }
                        super.setValue(i);
                    }
                }
            };

            angleSlider = new FloatSlider(SwingConstants.HORIZONTAL, 0, 360, 0)
            {
                public void setValue(int i)
                {
                    if (i != getValue())
                    {
                        angleLabel.setText(i + " Degrees");
                        super.setValue(i);
                    }
                }
            };

            // The slider works in whole minutes from 1 to 10; the adjuster and preferences store
            // seconds.
            periodSlider = new FloatSlider(SwingConstants.HORIZONTAL, 1, 10, 1)
            {
                public void setValue(int i)
                {
                    if (i != getValue())
                    {
                        if (i == 1)
                        {
                            periodLabel.setText("1 Minute Per Loop");
                        } else
                        {
                            periodLabel.setText(i + " Minutes Per Loop");
                        }
                        super.setValue(i);
                    }
                }
            };

            loopCount = new JComboBox();

            rightRadio = new JRadioButton("Right");

            leftRadio = new JRadioButton("Left");

            okButton = new JButton("OK");

            cancelButton = new JButton("Cancel");

            JPanel contents = new JPanel(new GridBagLayout());

            JTextArea areaText = new JTextArea("The file you are importing is not actually a movie; it is"
                                              + " a QuickTime object.  " + "The following controls will import this"
                                              + " object like a movie:", 2, 2);
            areaText.setEditable(false);
            areaText.setOpaque(false);
            areaText.setLineWrap(true);
            areaText.setWrapStyleWord(true);

            fpsLabel.setFont(fpsLabel.getFont().deriveFont(12.0f));

            // Uses the fps label's font as the base for all three labels so they match.
            periodLabel.setFont(fpsLabel.getFont().deriveFont(12.0f));

            angleLabel.setFont(fpsLabel.getFont().deriveFont(12.0f));

            GridBagConstraints constraints = new GridBagConstraints();

            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.weightx = 1;
            constraints.weighty = 0;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(4, 4, 4, 4);
            constraints.anchor = GridBagConstraints.CENTER;
            constraints.gridwidth = 2;
            contents.add(areaText, constraints);
            constraints.anchor = GridBagConstraints.EAST;
            constraints.gridwidth = 1;
            constraints.weightx = 0;
            constraints.fill = GridBagConstraints.NONE;
            // Each slider row is followed by its value label in the next row, so the left-hand
            // captions skip a row to line up with the sliders.
            constraints.gridy++;
            JLabel intervalLbl = new JLabel("Frames Per Second:");
            areaText.setFont(intervalLbl.getFont());
            contents.add(intervalLbl, constraints);

            constraints.gridy++;
            constraints.gridy++;

            contents.add(new JLabel("Starting Angle:"), constraints);

            constraints.gridy++;
            constraints.gridy++;

            contents.add(new JLabel("Loop Duration:"), constraints);

            constraints.gridy++;
            constraints.gridy++;

            contents.add(new JLabel("Total Loops:"), constraints);

            // Loop count and direction have no value label, so this caption advances only one row.
            constraints.gridy++;

            contents.add(new JLabel("Direction:"), constraints);

            constraints.gridx = 1;

            constraints.gridy = 1;
            constraints.anchor = GridBagConstraints.WEST;
            contents.add(fpsSlider, constraints);
            constraints.gridy++;
            contents.add(fpsLabel, constraints);
            constraints.gridy++;
            contents.add(angleSlider, constraints);
            constraints.gridy++;
            contents.add(angleLabel, constraints);
            constraints.gridy++;
            contents.add(periodSlider, constraints);
            constraints.gridy++;
            contents.add(periodLabel, constraints);
            constraints.gridy++;
            contents.add(loopCount, constraints);
            constraints.gridy++;

            JPanel buttons = new JPanel(new FlowLayout());

            buttons.add(leftRadio);
            buttons.add(rightRadio);
            contents.add(buttons, constraints);

            constraints.gridx = 0;
            constraints.gridy++;

            constraints.gridwidth = 2;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1;
            constraints.weighty = 0;

            buttons = new JPanel(new FlowLayout());

            buttons.add(okButton);
            buttons.add(cancelButton);

            contents.add(buttons, constraints);

            Dimension medValue = new Dimension(100, 20);
            fpsSlider.setMinimumSize(medValue);
            angleSlider.setMinimumSize(medValue);
            periodSlider.setMinimumSize(medValue);
            fpsSlider.setPreferredSize(medValue);
            angleSlider.setPreferredSize(medValue);
            periodSlider.setPreferredSize(medValue);

            // Items are 1 to 10, so selected index plus one equals the loop count.
            for (int i = 0; i < 10; ++i)
            {
                loopCount.addItem("" + (i + 1));
            }

            okButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    QTVRAdjuster adjust = adjuster;

                    adjust.startingAngle = angleSlider.getValue();

                    adjust.loopCount = loopCount.getSelectedIndex() + 1;

                    // Minutes from the slider become seconds, the unit getInterestingTimes
                    // expects.
                    adjust.period = (float) periodSlider.getValue() * 60;

                    adjust.fps = fpsSlider.getValue();

                    if (rightRadio.isSelected())
                    {
                        adjust.magnification = 1;
                    } else
                    {
                        adjust.magnification = -1;
                    }

                    // Period is saved in seconds and divided back into minutes when the dialog is
                    // built.
                    PreferenceManager.roaming.setBoolean("com.qt.QTVRAdjuster.directionIsRight", rightRadio.isSelected());
                    PreferenceManager.roaming.setInt("com.qt.QTVRAdjuster.periodValue", 60 * periodSlider.getValue());
                    PreferenceManager.roaming.setInt("com.qt.QTVRAdjuster.angleValue", angleSlider.getValue());
                    PreferenceManager.roaming.setInt("com.qt.QTVRAdjuster.fpsValue", fpsSlider.getValue());
                    cancelled = false;
                    dispose();
                }
            }
                             );
            cancelButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    // The flag is checked after the modal show returns, so cancelling surfaces as
                    // an exception from show.
                    cancelled = true;
                    dispose();
                }
            }
                                          );

            // Grouping makes the two radios mutually exclusive, so selecting one deselects the
            // other.
            ButtonGroup group = new ButtonGroup();

            group.add(rightRadio);

            group.add(leftRadio);

            // Right is the default direction; the saved preference below may override it.
            rightRadio.setSelected(true);

            setContentPane(contents);

            okButton.setDefaultCapable(true);
            getRootPane().setDefaultButton(okButton);

            setLocationRelativeTo(null);

            /**
             * Preferences fetch
             **/
            rightRadio.setSelected(PreferenceManager.roaming.getBoolean("com.qt.QTVRAdjuster.directionIsRight",
                true));

            // The stored value is in seconds; integer division back to minutes means 90 would
            // restore as 1.
            periodSlider.setValue(PreferenceManager.roaming.getInt("com.qt.QTVRAdjuster.periodValue", 60) / 60);

            angleSlider.setValue(PreferenceManager.roaming.getInt("com.qt.QTVRAdjuster.angleValue", 0));

            fpsSlider.setValue(PreferenceManager.roaming.getInt("com.qt.QTVRAdjuster.fpsValue", 24));

            // Sizes the dialog after the final values are set, so labels have their final text.
            pack();
        }

        /**
         * Because the dialog is modal, this returns only after it closes, then turns a cancel into
         * UserCancelledException.
         */
        public void show()
        {
            cancelled = true;
            super.show();

            if (cancelled)
            {
                throw new UserCancelledException();
            }
        }

    }

}
