/*
 * Listens for actions and clears the thumbnails of any canvas whose components an action touched
 * after that canvas's last thumbnail was taken. The event source is expected to be the Action
 * itself, and other sources are ignored.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ThumbnailActionListener implements ActionListener
{
    public void actionPerformed(ActionEvent e)
    {
        Object action = e.getSource();

        if (action instanceof Action) {
            Action a = (Action)action;

            // Objects to check in order to clear a Thumbnail
            Object[] objects = a.getChangedObjects(false);
            
            for (int i = 0; i < objects.length; i++) {
                VisualCanvas c = null;
                
                if (objects[i] instanceof VisualComponent)
                    c = ((VisualComponent)objects[i]).getCanvas();
                else if (objects[i] instanceof VisualCanvasGroup) {
                }
                    
                if (c != null) {
                    
                    // clear thumbnails made before the action last started
                    long tActionPerformed = a.getLastStarted();
                    long tThumbnailMade = c.getLastThumbnailMade();
                    
                    // Clears only when the action started strictly later: a start of 500 against a
                    // thumbnail made at 400 clears, while a thumbnail made at 500 or 600 is kept.
                    if (tActionPerformed > tThumbnailMade)
                        c.clearThumbnails();
                }
            }
        }
    }

}
