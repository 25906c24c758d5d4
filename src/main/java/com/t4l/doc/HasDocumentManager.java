package com.t4l.doc;

/**
 * Something, usually a window, that holds open documents.
 */
public interface HasDocumentManager {

   /**
    * RecentDocumentMenu calls this on every use rather than keeping the result.
    */
   public DocumentManager getDocumentManager();

}
