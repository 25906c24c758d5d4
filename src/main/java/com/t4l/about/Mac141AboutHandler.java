package com.t4l.about;

import com.apple.eawt.ApplicationAdapter;

/**
 * This wrapper class for AboutHandler should only be loaded
 * on MacOS, where the com.apple.eawt classes are available.
 */
public class Mac141AboutHandler {
  /**
   * Static, so the last handler constructed is the one every registered listener calls.
   */
  static AboutDialogHandler p = null;

  public Mac141AboutHandler(AboutDialogHandler adh) throws Error {
    com.apple.eawt.Application.getApplication().addAboutMenuItem();
    com.apple.eawt.Application.getApplication().setEnabledAboutMenu(true);
    com.apple.eawt.Application.getApplication().addApplicationListener(new ApplicationAdapter() {
      public void handleAbout(com.apple.eawt.ApplicationEvent e) {
        // A frame handler that is not foremost leaves the event unhandled, so the about request is
        // left for another handler.
        if (p instanceof FrameAboutHandler && !((FrameAboutHandler) p).isForemost())
          return;
        p.aboutDialogRequested();
        e.setHandled(true);
      }
    });
    // Assigned after the listener is added; an about event arriving in between would see p as
    // null.
    p = adh;
  }
}
